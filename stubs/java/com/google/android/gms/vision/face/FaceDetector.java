// Stands in for Play services' Mobile Vision FaceDetector, whose trained detector is not available
// here: a face is taken to be a patch of skin tone in the frame.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {
    private static final int MAX_FACES = 16;
    /** Cells along the frame's shorter side, and the fewest cells a face covers. */
    private static final int GRID = 64;
    private static final int MIN_CELLS = 4;

    private FaceDetector() {
    }

    /**
     * Finds the faces in the frame's bitmap: the bitmap is looked at on a grid of cells, a cell
     * whose centre has a skin tone (the usual RGB skin rule) is marked, and each connected patch
     * of at least MIN_CELLS marked cells is a face, boxed by its cells.
     */
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        int cell = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / GRID);
        int cols = bitmap.getWidth() / cell;
        int rows = bitmap.getHeight() / cell;
        boolean[] skin = new boolean[cols * rows];
        for (int i = 0; i < skin.length; i++)
            skin[i] = isSkin(bitmap.getPixel((i % cols) * cell + cell / 2, (i / cols) * cell + cell / 2));

        int[] patch = new int[skin.length];
        for (int start = 0; start < skin.length && faces.size() < MAX_FACES; start++) {
            if (!skin[start])
                continue;
            int left = cols, top = rows, right = 0, bottom = 0, size = 0, pending = 0;
            skin[start] = false;
            patch[pending++] = start;
            while (pending > 0) {
                int i = patch[--pending];
                int x = i % cols, y = i / cols;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
                size++;
                int[] neighbours = { x > 0 ? i - 1 : -1, x < cols - 1 ? i + 1 : -1, y > 0 ? i - cols : -1, y < rows - 1 ? i + cols : -1 };
                for (int n : neighbours) {
                    if (n >= 0 && skin[n]) {
                        skin[n] = false;
                        patch[pending++] = n;
                    }
                }
            }
            // Keys here are 0, 1, 2 in detection order; Mobile Vision keys each face by its id.
            if (size >= MIN_CELLS)
                faces.put(faces.size(), new Face(new PointF(left * cell, top * cell), (right - left + 1) * cell, (bottom - top + 1) * cell));
        }
        return faces;
    }

    private static boolean isSkin(int pixel) {
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15 && r - g > 15;
    }

    /** Nothing is held between frames. */
    public void release() {
    }

    public static class Builder {

        /**
         * The context is ignored here; Mobile Vision uses it to load its detector.
         */
        public Builder(Context context) {
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
