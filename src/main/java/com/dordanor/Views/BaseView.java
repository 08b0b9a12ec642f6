/*
 * Plain View that can draw an optional touch indicator drawable in dispatchDraw, keeping the
 * drawable's bounds, state, hotspot and animation callbacks in step with the view.
 * setTouchIndicator chooses the drawable and whether it is drawn before or after
 * super.dispatchDraw, using the same style bits as BaseLayout. Unlike the layout, this view sets
 * the drawable's bounds as soon as the drawable is assigned.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class BaseView extends View
{
    //region constants

    public static final int TOUCH_INDICATOR_NONE = 0;
    public static final int TOUCH_INDICATOR_LIGHT_BELOW = 0x01;
    public static final int TOUCH_INDICATOR_LIGHT_ABOVE = 0x03;
    public static final int TOUCH_INDICATOR_DARK_BELOW = 0x05;
    public static final int TOUCH_INDICATOR_DARK_ABOVE = 0x07;

    //endregion

    //region members

    private Drawable mTouchIndicatorDrawable;
    private boolean mTouchIndicatorForeground = false;

    /**
     * Sends the drawable's redraw requests to invalidate and posts its scheduled frames on a
     * Handler with the drawable as the token, so unscheduling removes only that drawable's posts.
     */
    private final Drawable.Callback mDrawableCallback = new Drawable.Callback()
    {
        private final Handler mHandler = new Handler();

        @Override
        public void invalidateDrawable(Drawable who)
        {
            invalidate();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when)
        {
            mHandler.postAtTime(what, who, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what)
        {
            mHandler.removeCallbacks(what, who);
        }
    };

    //endregion

    //region constructors

    public BaseView(Context context)
    {
        this(context, null);
    }

    public BaseView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        this(context, attrs, defStyleAttr, 0);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //endregion

    //region view lifecycle

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // View.draw calls dispatchDraw after onDraw, so both positions draw over this view's own
        // onDraw output. The flag only orders the indicator against whatever super.dispatchDraw
        // draws.
        if (mTouchIndicatorDrawable != null && !mTouchIndicatorForeground)
        {
            mTouchIndicatorDrawable.draw(canvas);
        }

        super.dispatchDraw(canvas);

        if (mTouchIndicatorDrawable != null && mTouchIndicatorForeground)
        {
            mTouchIndicatorDrawable.draw(canvas);
        }
    }

    @Override
    public void drawableHotspotChanged(float x, float y)
    {
        super.drawableHotspotChanged(x, y);

        if (mTouchIndicatorDrawable != null)
        {
            // Keeps a hotspot-aware indicator centred on the touch point.
            mTouchIndicatorDrawable.setHotspot(x, y);
        }
    }

    @Override
    public void jumpDrawablesToCurrentState()
    {
        super.jumpDrawablesToCurrentState();

        if (mTouchIndicatorDrawable != null)
        {
            mTouchIndicatorDrawable.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        if (mTouchIndicatorDrawable != null)
        {
            if (mTouchIndicatorDrawable.isStateful())
            {
                // Only a stateful indicator follows the view's drawable state.
                mTouchIndicatorDrawable.setState(getDrawableState());
            }
        }
    }

    //endregion

    //region properties

    public void setTouchIndicator(int style)
    {
        if (style == TOUCH_INDICATOR_NONE)
        {
            setTouchIndicatorDrawable(null);
        }
        else
        {
            // Bit 0x02 selects drawing after super.dispatchDraw, and bit 0x04 is passed to
            // StyleGuide.createTouchIndicator. Example: LIGHT_ABOVE, 0x03, draws after
            // super.dispatchDraw and passes false. NONE removes the drawable and leaves the flag
            // as it was.
            mTouchIndicatorForeground = (style & 0x02) != 0;
            setTouchIndicatorDrawable(StyleGuide.createTouchIndicator((style & 0x04) != 0));
        }
    }

    public Drawable getTouchIndicatorDrawable()
    {
        return mTouchIndicatorDrawable;
    }

    public void setTouchIndicatorDrawable(Drawable drawable)
    {
        mTouchIndicatorDrawable = drawable;

        if (drawable != null)
        {
            drawable.setCallback(mDrawableCallback);
            // Bounds are set at once from the current size. Before the first layout this size is
            // 0x0, and onSizeChanged then corrects it.
            drawable.setBounds(0, 0, getWidth(), getHeight());

            if (mTouchIndicatorDrawable.isStateful())
            {
                mTouchIndicatorDrawable.setState(getDrawableState());
            }
        }

        requestLayout();
        invalidate();
    }

    //endregion

    //region override base api

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mTouchIndicatorDrawable != null)
        {
            // Keeps the indicator covering the full view after each resize.
            mTouchIndicatorDrawable.setBounds(0, 0, w, h);
        }
    }

    //endregion
}
