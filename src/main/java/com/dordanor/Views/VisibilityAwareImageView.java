/*
 * Image view that forwards both window visibility changes and visibility changes of itself or an
 * ancestor to one optional listener, passing the new visibility value. Both sources report through
 * the same method, so a listener cannot tell which one fired.
 */
package com.dordanor.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class VisibilityAwareImageView extends AppCompatImageView
{
    public interface OnVisibilityChangedListener
    {
        void onVisibilityChanged(int visibility);
    }

    /**
     * Only one listener is kept; setting another replaces it, and null stops notifications.
     */
    private OnVisibilityChangedListener mListener;

    public VisibilityAwareImageView(Context context)
    {
        super(context);
    }

    public VisibilityAwareImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VisibilityAwareImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);

        if (mListener != null)
        {
            mListener.onVisibilityChanged(visibility);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        if (mListener != null)
        {
            mListener.onVisibilityChanged(visibility);
        }
    }

    public void setVisibilityChangedListener(OnVisibilityChangedListener listener)
    {
        mListener = listener;
    }
}
