// Stands in for Play services' Mobile Vision FaceDetector: the faces are found by the
// platform's android.media.FaceDetector.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {
    private static final int MAX_FACES = 16;

    private FaceDetector() {
    }

    /**
     * Finds the faces in the frame's bitmap. The platform detector takes an RGB_565 bitmap of even
     * width and gives each face's eye midpoint and eye distance; the box is taken as two eye
     * distances wide and two and a half high, with the eyes one eye distance below its top.
     */
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth() & ~1;
        if (width == 0 || bitmap.getHeight() == 0)
            return faces;

        Bitmap rgb565 = bitmap.copy(Bitmap.Config.RGB_565, false);
        if (rgb565.getWidth() != width)
            rgb565 = Bitmap.createBitmap(rgb565, 0, 0, width, rgb565.getHeight());

        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(width, rgb565.getHeight(), MAX_FACES).findFaces(rgb565, found);
        rgb565.recycle();

        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            found[i].getMidPoint(mid);
            float eyes = found[i].eyesDistance();
            faces.put(i, new Face(new PointF(mid.x - eyes, mid.y - eyes), 2 * eyes, 2.5f * eyes));
        }
        return faces;
    }

    /** Nothing is held between frames, since a platform detector is made for each frame's size. */
    public void release() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
