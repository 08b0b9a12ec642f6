// Stands in for Play services' Mobile Vision Frame: the image a detector looks at.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap mBitmap;

    private Frame() {
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            mFrame.mBitmap = bitmap;
            return this;
        }

        public Frame build() {
            // Builds even with no bitmap, unlike Mobile Vision, which throws.
            return mFrame;
        }
    }
}
