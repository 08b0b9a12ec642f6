package com.dordanor.Views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled circle of one color, centred in the bounds, with a diameter equal to the shorter side
 * of the bounds. It has no intrinsic size, so the view it backs decides how big it is.
 */
public class ColorCircleDrawable extends Drawable {

    private final Paint mPaint;
    private final int mColor;
    /**
     * Kept apart from the paint's alpha, which is this value times the color's own alpha, so
     * getAlpha returns what was set.
     */
    private int mAlpha = 255;

    public ColorCircleDrawable(int color) {
        mColor = color;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // For example, bounds of 30x20 give a radius of 10. Exact centres keep odd sizes centred
        // on a half pixel.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mPaint);
    }

    /**
     * The alpha multiplies the color's own alpha, so a half transparent color stays half
     * transparent at full drawable alpha.
     */
    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        // For example, a color with alpha 128 at drawable alpha 128 paints at 128 * 128 / 255 =
        // 64.
        mPaint.setAlpha(Color.alpha(mColor) * alpha / 255);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The corners outside the circle are always transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
