/*
 * Turns a captured photo into files on disk. It decodes the JPEG, writes a 1000-pixel thumbnail,
 * and gets photo outlines (quads) for that thumbnail from the native quad CNN. It then predicts
 * each quad's rotation on two threads, saves the quad list, and crops every inner photo from the
 * full-size bitmap. Every output path is the input path with its extension replaced by a suffix.
 * createScaledBitmap applies the EXIF orientation and the resize used for the thumbnail.
 */
package com.dordanor.Core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class Algo {
    private static final String TAG = "AlgoJava";

    /**
     * Read by processPhoto: when set, the colour-pick level is not applied to crops, and the flag
     * is passed to quad serialization. The field is static and unsynchronized, so a change affects
     * later calls.
     */
    private static boolean gNoAutoFilter = false;
    private static boolean sDependenciesLoaded = false;

    public static void setNoAutoFilter(boolean value) {
        gNoAutoFilter = value;
    }

    public static final int THUMB_SIZE_PHOTO = 1000; // Size for long edge of the thumbnail

    /**
     * Scales the long edge to long_edge while keeping the aspect ratio: 4000x3000 with 1000 gives
     * 1000x750, and a square image takes the else branch. w and h describe the unrotated image;
     * createScaledBitmap swaps them for 90 and 270 degree orientations.
     */
    public static final Bitmap createThumbBitmap(Bitmap bmp, final int long_edge, final int orientation) {
        final float bw = (float)bmp.getWidth();
        final float bh = (float)bmp.getHeight();
        int h, w;

        // Decide whats long
        if(bw > bh) {
            w = long_edge;
            h = Math.round(bh * long_edge / bw);
        } else {
            h = long_edge;
            w = Math.round(bw * long_edge / bh);
        }

        return Algo.createScaledBitmap(bmp, w, h, orientation, true);
    }

    public static Bitmap loadBitmap(final String jpegPath) {
        if (jpegPath == null) return null;
        // The extension test is case-sensitive, so ".JPG" is decoded by BitmapFactory rather than
        // TurboJpeg.
        return jpegPath.endsWith(".jpg") || jpegPath.endsWith(".jpeg") ?
                TurboJpeg.decodeFile(jpegPath) :
                BitmapFactory.decodeFile(jpegPath);
    }

    public static Bitmap loadBitmap(File jpegFile) {
        // Relative paths return null instead of being resolved against the working directory.
        return jpegFile != null && jpegFile.isAbsolute() ? loadBitmap(jpegFile.getAbsolutePath()) : null;
    }

    // Crops the quad, fits it centered into a 96x96 square and runs the rotation CNN on it
    private static void calcExtractedOrientation(Bitmap bigThumb, Quad quad, boolean isSlide) {
        Bitmap inner = quad.cropFromBitmap(bigThumb, 0, null, 0, 192, 1, isSlide);
        float size = 96;
        final Bitmap thumb = Bitmap.createBitmap((int)size, (int)size, Bitmap.Config.ARGB_8888);
        // Scaling by the shorter side makes the crop cover the whole square, with the longer side
        // clipped evenly on both ends. For example, a 192x128 crop scales by 0.75 to 144x96 and is
        // pasted at x = -24.
        double scale = size / (float)Math.min(inner.getWidth(), inner.getHeight());
        int scaled_w = (int)Math.round((inner.getWidth() * scale));
        int scaled_h = (int)Math.round((inner.getHeight() * scale));
        int paste_x = (int)((size - scaled_w)/2);
        int paste_y = (int)((size - scaled_h)/2);

        Canvas thumbC = new Canvas(thumb);
        thumbC.drawBitmap(inner, null, new RectF(paste_x, paste_y, (paste_x + scaled_w), (paste_y + scaled_h)), null);
        long startTime = SystemClock.uptimeMillis();
        int predicted_angle = AutoRotateCNN.detectOrientation(thumb, isSlide ? 1 : 0);
        Log.i(TAG, String.format("AutoRotate CNN took %.2f. Res: %d", (float)(SystemClock.uptimeMillis() - startTime) / 1000.f, predicted_angle));
        // Each pool job writes only its own quad, and processPhoto reads the angles only after the
        // pool has terminated.
        quad._predicted_angle = predicted_angle;
    }

    public static class ProcessingInfo {
        public long CNNTime;
    }

    public static boolean processPhoto(File jpeg, ProcessingInfo pi, boolean isSlide, boolean negativeSlide, double colorPick) {
        final String jpegPath = jpeg.getAbsolutePath();
        final String basePath = FileUtils.removeExtension(jpegPath);
        final String thumbPath = basePath + "_thumb.jpg";
        long startTime = SystemClock.uptimeMillis();

        Log.v(TAG, String.format("Start process shot %s", jpeg));

        // Decode orignal photo
        Bitmap fullBmp = loadBitmap(jpegPath);
        if (fullBmp == null) {
            jpeg.delete();
            return false;
        }

        // Get orientation
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(jpegPath);
            // A missing orientation tag makes parseInt throw, which leaves 0. That value matches
            // no case in createScaledBitmap, so no transform is applied.
            orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        } catch (Exception e) {
            // Nothing
        }

        // Get thumbnail
        final Bitmap thumb = Algo.createThumbBitmap(fullBmp, THUMB_SIZE_PHOTO, orientation);
        Runtime.getRuntime().runFinalization();
        Runtime.getRuntime().gc();
        // fullBmp is recycled on every return from here on, failure or success, because it stays
        // needed until the full-size crops are saved.
        if (thumb == null) {
            fullBmp.recycle();
            return false;
        }
        // If thumbnail save failed, return false
        if (!TurboJpeg.encodeFile(thumb, thumbPath, 80)) {
            fullBmp.recycle();
            return false;
        }

        float dt = (float) (SystemClock.uptimeMillis() - startTime) / 1000f;
        Log.v(TAG, String.format("Time to save thumb: %.2f", dt));

        // Run CNN on thumbnail:
        final String quadPath = basePath + "_quads.txt";
        Log.i(TAG, "Starting CNN");
        startTime = SystemClock.uptimeMillis();
        // The flags go to native code as 1 or 0. Nulls in the returned array are dropped and
        // logged, so the later loops can dereference every quad.
        Quad[] quads = QuadsCNN.detectQuads(thumb, isSlide ? 1 : 0, negativeSlide ? 1 : 0);
        List<Quad> tmpList = new ArrayList<>();
        for (Quad q : quads) {
            if (q != null) {
                tmpList.add(q);
            }
        }
        if (tmpList.size() != quads.length) {
            Log.w("Algo", "Quads from native contains nulls arr/list: " + quads.length + "/" + tmpList.size());
        }
        quads = tmpList.toArray(new Quad[0]);
        long CNNTime = SystemClock.uptimeMillis() - startTime;
        Log.i(TAG, String.format("CNN run took %.2f. Detected %d quads.", (float)CNNTime / 1000.f, quads.length));
        if (pi != null) pi.CNNTime = CNNTime;
        startTime = SystemClock.uptimeMillis();
        // Two worker threads read the shared thumbnail. submit holds any exception from a job in
        // its unused Future, so the other quads still run.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        for(final Quad quad: quads)
        {
            pool.submit(new Runnable() {
                @Override
                public void run() {
                    calcExtractedOrientation(thumb, quad, isSlide);
                }
            });
        }
        pool.shutdown();
        try
        {
            // Waits for every rotation job to finish, up to one hour, before the thumbnail is
            // recycled below.
            pool.awaitTermination(1, TimeUnit.HOURS);
        } catch (Exception ex) {
            Log.d("devlog", "bad");
        }
        dt = (float) (SystemClock.uptimeMillis() - startTime) / 1000f;
        Log.i(TAG, String.format("All AutoRotate took %.2f.", dt));
        thumb.recycle();

        // The quad list is written before any crop, so a failure here returns before any inner
        // photo is saved in this call.
        if (!Quad.serializeToFile(quads, gNoAutoFilter, new File(quadPath))) {
            fullBmp.recycle();
            return false;
        }

        startTime = SystemClock.uptimeMillis();
        // Save all inner photos cropped from the full bitmap
        for (Quad quad : quads) {
            final String innerPath = basePath +
                    String.format(Locale.ENGLISH, "_inner_%d-%d-%d-%d-%d-%d-%d-%d_thumb.jpg", quad.x1, quad.y1, quad.x2, quad.y2, quad.x4, quad.y4, quad.x3, quad.y3);
            final ColorAdjuster colorAdjuster = new ColorAdjuster();
            // A new adjuster is made for each quad; when the auto filter is disabled, its tint
            // level keeps its default.
            if (!gNoAutoFilter) colorAdjuster.AutoTintLevel = colorPick;
            Log.v(TAG, String.format("Saving %s.", innerPath));
            quad.cropAndSaveAllSizes(fullBmp, orientation, colorAdjuster, quad._predicted_angle, innerPath, false, isSlide);
        }

        dt = (float) (SystemClock.uptimeMillis() - startTime) / 1000f;
        Log.v(TAG, String.format("Saving took %.2f.", dt));

        fullBmp.recycle();
        return true;
        }

    public static native boolean writeQuadsJson(final String quadsFile, final String jpegsDir);

    public static native boolean updateInnerPhotos(final String quadsFile, final String jpegsDir);

    /**
     * Applies the EXIF orientation as a matrix, then resizes. For 90 and 270 degrees w and h are
     * swapped, so a 4000x3000 bitmap with ROTATE_90 and a 1000x750 request ends as 750x1000. Any
     * other orientation value, such as transpose or transverse, applies no transform.
     */
    public static Bitmap createScaledBitmap(final Bitmap bmp, final int width, final int height, final int orientation, final boolean unsharp) {
        final Matrix matrix = new Matrix();
        int w = width;
        int h = height;
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                w = height;
                h = width;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                w = height;
                h = width;
                break;
        }

        final float bw = (float)bmp.getWidth();
        final float bh = (float)bmp.getHeight();
        if (!unsharp) {
            // Without unsharp, the matrix does the whole resize: it scales the shorter source side
            // to the shorter target side, which keeps the aspect ratio.
            final float scaleW = Math.min(w, h) / Math.min(bw, bh);
            matrix.postScale(scaleW, scaleW);
        }

        Bitmap result = bmp;
        // With an identity matrix, result is the input object itself, and without unsharp that
        // same object is returned. Callers must not recycle the input while they still use the
        // result.
        if (!matrix.isIdentity())
            result = Bitmap.createBitmap(bmp, 0, 0, (int)bw, (int)bh, matrix, true);

        if (unsharp)
        {
            // Area interpolation resizes to exactly w by h, then unsharpMask runs on the new
            // bitmap with argument 1. The rotated intermediate is recycled unless it is the
            // caller's bitmap.
            Bitmap dst = OpenCV.createScaledBitmap(result, w, h, OpenCV.Interpolation.AREA);
            OpenCV.unsharpMask(dst, 1);
            if(result != bmp) result.recycle();
            result = dst;
        }
        return result;
    }
    
    public static Bitmap createScaledBitmap(final Bitmap bmp, final int width, final int height, final boolean unsharp) {
        return createScaledBitmap(bmp, width, height, ExifInterface.ORIENTATION_NORMAL, unsharp);
    }

    public static boolean loadDependenciesIfNeeded() {
        // The flag is set before loading and is not synchronized. If a load throws, later calls
        // still return false without retrying. Dependencies load before "dordanor".
        if (!sDependenciesLoaded) {
            sDependenciesLoaded = true;
            System.loadLibrary("c++_shared");
            System.loadLibrary("opencv_java3");
            System.loadLibrary("dordanor");
            // Only the call that performed the loading returns true.
            return true;
        }
        return false;
    }
}
