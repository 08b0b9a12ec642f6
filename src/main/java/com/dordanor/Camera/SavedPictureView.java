/*
 * Draws up to two bitmaps inside a rounded-rectangle clip. setBitmap moves the current bitmap to
 * mPreviousBitmap and runs an animator whose phase, from 0 to 1, scales the new bitmap from half
 * size to full over the old one. The old bitmap is dropped once the phase reaches 1. onDraw lays
 * down the backdrop (the previous bitmap or the empty colour), then the scaled current bitmap,
 * then the border outside the clip; drawBitmap does the centre-crop fit for both bitmaps.
 */
package com.dordanor.Camera;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

/**
 * Thumbnail of the last shot: the bitmap fills a rounded square with a white border; before the
 * first shot the square shows the empty colour. A new bitmap grows in over the previous one.
 */
public class SavedPictureView extends View {

    /**
     * Corner radius as a fraction of the view's shorter side.
     */
    public static final float CORNER_FRACTION = 0.2f;
    private static final float BORDER_DP = 2;
    private static final long ANIMATION_DURATION = 250;
    private static final float ANIMATION_START_SCALE = 0.5f;

    private Bitmap mBitmap;
    private Bitmap mPreviousBitmap;
    private int mEmptyColor = StyleGuide.COLOR.SEPARATOR;
    /**
     * Phase 1 means no animation is in progress; the new bitmap's scale is 0.5 + 0.5 * phase.
     */
    private float mAnimationPhase = 1f;
    private ValueAnimator mAnimator;

    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public SavedPictureView(Context context) {
        this(context, null);
    }

    public SavedPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(UIUtils.dpToPx(BORDER_DP, context));
        mFillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Shows the bitmap, growing it in from the centre over the previous one.
     */
    public void setBitmap(Bitmap bitmap) {
        // Cancelling leaves the phase where it was; the bitmap that was still growing becomes the
        // backdrop and is drawn at full size under the new one.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mPreviousBitmap = mBitmap;
        mBitmap = bitmap;
        // Set at once so that a frame drawn before the first update already shows the new bitmap
        // at half size.
        mAnimationPhase = 0f;

        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnimationPhase = (float) animation.getAnimatedValue();
                if (mAnimationPhase >= 1f) {
                    // At full size the new bitmap covers the whole clip, so the old one is no
                    // longer needed for drawing.
                    mPreviousBitmap = null;
                }
                invalidate();
            }
        });
        mAnimator.start();
        invalidate();
    }

    public void setBitmapWithoutAnimation(Bitmap bitmap) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mPreviousBitmap = null;
        mBitmap = bitmap;
        mAnimationPhase = 1f;
        invalidate();
    }

    public void setEmptyColor(int color) {
        mEmptyColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }

        // Half the border width is inset so the stroke lands inside the view; the corner radius is
        // 20% of the shorter side, which is 20 px for a 100 px view.
        float inset = mBorderPaint.getStrokeWidth() / 2f;
        mRect.set(inset, inset, width - inset, height - inset);
        float radius = Math.min(width, height) * CORNER_FRACTION;

        canvas.save();
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        canvas.clipPath(mClipPath);

        // The backdrop is the previous bitmap while one exists; otherwise it is the empty colour
        // whenever there is no bitmap yet, or when a first bitmap is still growing and would leave
        // the corners bare.
        if (mPreviousBitmap != null) {
            drawBitmap(canvas, mPreviousBitmap, 1f);
        } else if (mBitmap == null || mAnimationPhase < 1f) {
            mFillPaint.setColor(mEmptyColor);
            canvas.drawRect(mRect, mFillPaint);
        }
        if (mBitmap != null) {
            // At phase 0.5 the scale is 0.5 + 0.5 * 0.5 = 0.75.
            float scale = ANIMATION_START_SCALE + (1f - ANIMATION_START_SCALE) * mAnimationPhase;
            drawBitmap(canvas, mBitmap, scale);
        }
        canvas.restore();

        // Drawn after restore so the clip does not cut the stroke.
        canvas.drawRoundRect(mRect, radius, radius, mBorderPaint);
    }

    /**
     * Draws the bitmap filling the view (cropping the longer side), scaled about the centre.
     */
    private void drawBitmap(Canvas canvas, Bitmap bitmap, float scale) {
        // Taking the larger ratio makes the bitmap cover the rectangle: a 400 by 300 bitmap in a
        // 96 px square gets max(0.24, 0.32) = 0.32, which makes it 128 by 96, with 16 px cut off
        // each side.
        float fill = Math.max(mRect.width() / bitmap.getWidth(), mRect.height() / bitmap.getHeight()) * scale;
        mMatrix.reset();
        // The post calls apply in order: move the bitmap's centre to the origin, scale about that
        // point, then move it to the rectangle's centre.
        mMatrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        mMatrix.postScale(fill, fill);
        mMatrix.postTranslate(mRect.centerX(), mRect.centerY());
        canvas.drawBitmap(bitmap, mMatrix, mBitmapPaint);
    }
}
