package com.dordanor.Camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Camera preview surface for the portrait camera screen: its height follows its width so the
 * picture keeps the sensor's aspect ratio, turned to portrait (a 1440x1080 sensor size gives a
 * view 4/3 as tall as it is wide).
 */
public class PortraitTextureView extends TextureView {

    private int mTextureWidth;
    private int mTextureHeight;

    public PortraitTextureView(Context context) {
        this(context, null);
    }

    public PortraitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the preview size in either orientation. The camera's buffer keeps the sensor's
     * landscape size; the view is laid out in portrait.
     */
    public void setTextureSize(int width, int height) {
        // Non-positive sizes are ignored and the previous size is kept.
        if (width <= 0 || height <= 0) {
            return;
        }
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);

        SurfaceTexture surfaceTexture = getSurfaceTexture();
        if (surfaceTexture != null) {
            // The buffer takes the long side as its width, matching the landscape camera output.
            surfaceTexture.setDefaultBufferSize(longSide, shortSide);
        }

        // A layout is requested only when the portrait size actually changes, so repeated calls
        // with the same size cost nothing.
        if (mTextureWidth != shortSide || mTextureHeight != longSide) {
            mTextureWidth = shortSide;
            mTextureHeight = longSide;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Until the camera reports its size the view takes what it is given
        if (mTextureWidth > 0 && mTextureHeight > 0 && width > 0) {
            // Height = width * long / short. For example, width 1080 with a 1080x1440 texture
            // gives 1440.
            height = Math.round((float) width * mTextureHeight / mTextureWidth);
        }
        setMeasuredDimension(width, height);
    }
}
