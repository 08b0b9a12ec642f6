// Stands in for Play services' Mobile Vision Face: a face's bounding box in frame pixels.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {
    private final PointF mPosition;
    private final float mWidth;
    private final float mHeight;

    Face(PointF position, float width, float height) {
        mPosition = position;
        mWidth = width;
        mHeight = height;
    }

    /** The top left corner of the face's box. */
    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }
}
