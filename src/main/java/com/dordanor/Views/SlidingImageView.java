/*
 * Pans an image horizontally back and forth inside the view, one small step per draw. Each onDraw
 * moves the source offset x by X_DELTA in the current direction. setFrameMatrix then maps a window
 * of the image starting at x onto the view's padded area and posts an invalidate, which triggers
 * the next onDraw; the loop keeps going while a drawable is set. setFrame recomputes the target
 * rect on every layout, so the mapping follows size changes.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class SlidingImageView extends AppCompatImageView
{
    /**
     * Step per frame, in image source pixels.
     */
    private static final float X_DELTA = 0.2f;
    private RectF mViewRect;
    /**
     * x is the left edge of the visible source window; flag true means x is increasing.
     */
    float x;
    boolean flag;

    public SlidingImageView(Context context)
    {
        super(context);
        x = 0;
        flag = true;
        init();
    }

    public SlidingImageView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        x = 0;
        flag = true;
        init();
    }

    private void init()
    {
        this.setScaleType(ImageView.ScaleType.MATRIX);
        calculateViewRect();
        setFrameMatrix(0);
        this.setAdjustViewBounds(false);
        this.setCropToPadding(true);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        incrementFrame();
    }

    @Override
    public void setImageResource(int resId)
    {
        super.setImageResource(resId);
        // A new image restarts at the left edge, but the current direction is kept.
        x = 0;
        setFrameMatrix(x);
    }

    private void incrementFrame()
    {
        // nothing to slide without an image
        if (getDrawable() == null)
            return;

        if(flag)
        {
            // Reverses once the window's right edge passes the image width. For a 400x200 view and
            // a 1000x300 image, the window measures 400*300/200 = 600, so the direction flips once
            // x exceeds 400.
            if((x + (mViewRect.right * getDrawable().getIntrinsicHeight()  / mViewRect.bottom)) > getDrawable().getIntrinsicWidth())
            {
                flag = false;
            }
            else
            {
                x += X_DELTA;
            }
        }
        else
        {
            // The step is applied before the check, so x can dip to about -0.2 before it turns
            // back.
            if(x < 0)
                flag = true;
            else
                x -= X_DELTA;
        }
        setFrameMatrix(x);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        calculateViewRect();

        setFrameMatrix(x);
        return changed;
    }

    private void calculateViewRect() {
        final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        mViewRect = new RectF(0, 0, viewWidth, viewHeight);
    }

    private void setFrameMatrix(float x)
    {
        if (getDrawable() == null)
        {
            return;
        }

        if (mViewRect == null)
        {
            calculateViewRect();
        }

        // Rewrites the current image matrix so the source rect from x, one view-width wide and the
        // full image height, maps to the view rect, aligned to its start.
        Matrix matrix = getImageMatrix();
        RectF src = new RectF(x, 0,
                (mViewRect.right + x),
                getDrawable().getIntrinsicHeight());
        matrix.setRectToRect(src, mViewRect, Matrix.ScaleToFit.START);

        setImageMatrix(matrix);

        // Posting the invalidate schedules the next onDraw, which keeps the animation running.
        this.post(new Runnable() {
            @Override
            public void run() {
                SlidingImageView.this.invalidate();
            }
        });
    }
}
