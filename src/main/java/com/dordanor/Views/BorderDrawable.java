/*
 * Paints a rectangle with a solid fill and edge lines picked by a bit mask, or a filled and
 * outlined rounded box, plus an optional badge. The setters store a value and call invalidateSelf
 * so the next draw uses it. draw paints the plain fill over the full bounds, then places the
 * edges, the rounded box and the badge inside the bounds shrunk by the four insets. One Paint
 * serves every step, so its color, style and width change during each draw.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BorderDrawable extends Drawable {

    /**
     * Edge flags are single bits meant to be combined with |, so BORDER_ALL is 15, and
     * BORDER_RIGHT_SMALL adds a shortened right edge.
     */
    public static final int BORDER_LEFT = 1;
    public static final int BORDER_TOP = 2;
    public static final int BORDER_RIGHT = 4;
    public static final int BORDER_RIGHT_SMALL = 16;
    public static final int BORDER_BOTTOM = 8;
    public static final int BORDER_ALL = (BORDER_LEFT | BORDER_TOP | BORDER_RIGHT | BORDER_BOTTOM);
    /**
     * draw compares this with == and does not test it as a bit. 32 alone gives the rounded box,
     * while 34 (32 | BORDER_TOP) takes the edge branch and draws only the top edge.
     */
    public static final int BORDER_ALL_ROUNDED = 32;

    public static final float CORNER = 8.0f;
    public static final float BORDER_DP = 1.0f;

    private final Paint mPaint;
    private int mFillColor;
    private int mStrokeColor;
    private int mBorder;
    private float mCornerRadius;
    /**
     * Stroke width for the rounded box only, one dp times density, for example 3.0 px at density
     * 3; edge lines use the paint's width instead.
     */
    private float mBorderWidth;
    private Drawable mBadge;
    /**
     * Pixels cut from each side of the bounds before the edges, the rounded box and the badge are
     * placed; the plain fill ignores them.
     */
    private int mInsetLeft;
    private int mInsetRight;
    private int mInsetTop;
    private int mInsetBottom;

    public BorderDrawable(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillColor = Color.WHITE;
        mStrokeColor = StyleGuide.COLOR.SEPARATOR;
        mBorder = BORDER_ALL;
        mPaint.setStrokeWidth(UIUtils.dpToPx(BORDER_DP, context));
        mPaint.setStyle(Paint.Style.FILL);
        mCornerRadius = UIUtils.dpToPx(CORNER, context);
        mBorderWidth = BORDER_DP * context.getResources().getDisplayMetrics().density;
    }

    public void addBadge(Drawable drawable) {
        mBadge = drawable;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final int border = getBorder();

        // Plain fill; the rounded style paints its own fill below
        if(Color.alpha(mFillColor) > 0 && border != BORDER_ALL_ROUNDED) {
            mPaint.setColor(mFillColor);
            canvas.drawRect(bounds, mPaint);
        }

        final int left = bounds.left + mInsetLeft;
        final int top = bounds.top + mInsetTop;
        final int right = bounds.right - mInsetRight;
        final int bottom = bounds.bottom - mInsetBottom;
        final int visibleHeight = bottom - top;
        // One fifth of the inset height, truncated. A visible height of 48 px gives 9, so the
        // short right edge runs from top+9 to bottom-9.
        final int rightShiftVisibility = (int) (visibleHeight * .2);

        if (Color.alpha(mStrokeColor) > 0) {

            // Whole pixels from the paint's width, so a width of 1.5 px draws 1 px edges.
            final int borderWidth = getBorderWidth();
            mPaint.setColor(mStrokeColor);

            // Rounded rectangle
            if (border == BORDER_ALL_ROUNDED) {

                // Overwrites the width given to setBorderWidth, so after a rounded draw
                // getBorderWidth reports mBorderWidth truncated.
                mPaint.setStrokeWidth(mBorderWidth);

                // The rounded fill is painted here, inside the stroke-alpha check, so with a fully
                // transparent stroke color the rounded style paints no fill at all.
                mPaint.setColor(mFillColor);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(left, top, right, bottom, mCornerRadius, mCornerRadius, mPaint);

                mPaint.setColor(mStrokeColor);
                mPaint.setStyle(Paint.Style.STROKE);
                // A stroke straddles its path, so the path is pulled in by half the width on each
                // side to keep the whole stroke inside the box; at 3 px each side moves in 1.5 px.
                canvas.drawRoundRect(left + (mBorderWidth / 2), top + (mBorderWidth / 2), right - (mBorderWidth / 2), bottom - (mBorderWidth / 2), mCornerRadius, mCornerRadius, mPaint);
            }
            else {

                // Left border
                if ((border & BORDER_LEFT) != 0) {
                    canvas.drawRect(left, top, left + borderWidth, bottom, mPaint);
                }

                // Top border
                if ((border & BORDER_TOP) != 0) {
                    canvas.drawRect(left, top, right, top + borderWidth, mPaint);
                }

                // Right border
                if ((border & BORDER_RIGHT) != 0) {
                    canvas.drawRect(right - borderWidth, top, right, bottom, mPaint);
                }

                // Shortened right border, trimmed by 20% of the height at each end
                if ((border & BORDER_RIGHT_SMALL) != 0) {
                    canvas.drawRect(right - borderWidth, top+rightShiftVisibility, right, bottom-rightShiftVisibility, mPaint);
                }

                // Bottom border
                if ((border & BORDER_BOTTOM) != 0) {
                    canvas.drawRect(left, bottom - borderWidth, right, bottom, mPaint);
                }
            }
        }

        // The badge takes its intrinsic size from the top inset edge and sits against the right
        // inset edge unless mirrored. save and restore keep the mirroring scale from affecting
        // later drawing.
        if (mBadge != null) {
            canvas.save();
            if (StyleGuide.isRTLLanguage()) {
                // For right-to-left languages the badge rect sits left of the left edge, and the x
                // scale of -1 about the left edge flips it to the mirrored position.
                mBadge.setBounds(left - mBadge.getIntrinsicWidth(), top, left, top + mBadge.getIntrinsicHeight());
                canvas.scale(-1, 1, left, 0);
            }
            else {
                mBadge.setBounds(right - mBadge.getIntrinsicWidth(), top, right, top + mBadge.getIntrinsicHeight());
            }
            mBadge.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    /**
     * Looks only at the fill and stroke alphas. Both at 0 gives TRANSPARENT, both at 255 gives
     * OPAQUE, and any other mix gives TRANSLUCENT.
     */
    @Override
    public int getOpacity() {

        final int fillAlpha = Color.alpha(mFillColor);
        final int strokeAlpha = Color.alpha(mStrokeColor);

        if (fillAlpha == 0 && strokeAlpha == 0) {
            return PixelFormat.TRANSPARENT;
        }

        if (fillAlpha == 255 && strokeAlpha == 255) {
            return PixelFormat.OPAQUE;
        }

        return PixelFormat.TRANSLUCENT;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
        invalidateSelf();
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        mStrokeColor = strokeColor;
        invalidateSelf();
    }

    public int getBorder() {
        return mBorder;
    }

    public void setBorder(int border) {
        mBorder = border;
        invalidateSelf();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        invalidateSelf();
    }

    public int getBorderWidth() {
        return (int) mPaint.getStrokeWidth();
    }

    public void setBorderWidth(int value) {
        mPaint.setStrokeWidth(value);
        invalidateSelf();
    }

    public int getInsetLeft() {
        return mInsetLeft;
    }

    public int getInsetRight() {
        return mInsetRight;
    }

    public int getInsetTop() {
        return mInsetTop;
    }

    public int getInsetBottom() {
        return mInsetBottom;
    }

    /**
     * Arguments come in left, top, right, bottom order and are taken in pixels.
     */
    public void inset(int left, int top, int right, int bottom) {
        mInsetLeft = left;
        mInsetTop = top;
        mInsetRight = right;
        mInsetBottom = bottom;
        invalidateSelf();
    }

    public static BorderDrawable create(Context context, int fillColor, int strokeColor, int border) {
        final BorderDrawable drawable = new BorderDrawable(context);
        drawable.setFillColor(fillColor);
        drawable.setStrokeColor(strokeColor);
        drawable.setBorder(border);
        return drawable;
    }
}
