/*
 * Builds a collage JPEG from local photo paths. Layout templates are read from a JSON asset when
 * the controller is constructed and sorted by descending cell count. createCollage picks the
 * largest layout that fits the photo count and swaps in thumbnail files where they exist. It then
 * renders: each photo is cropped around detected faces, drawn into its frame, and a watermark is
 * drawn in a strip below. afterCollagePhotoSelect drives this from the UI: it shows a loading
 * screen, waits for downloads, renders on a worker thread, and then pushes a share screen back on
 * the main thread.
 */
package com.dordanor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.util.SparseArray;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.SingleShot.ShareSinglePhotoController;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.UIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollageController extends Controller {

    public static final int MAX_PHOTOS = 6;
    public static final int MIN_PHOTOS = 2;

    /**
     * When true, every outer edge except the bottom gets a full spaceBetween gap. Set it with
     * setBorderPadding before calling createCollage.
     */
    private boolean isBorderPadded = true;

    /**
     * Kept sorted by descending cell count, so selectBestLayout can return the first match.
     */
    private List<Layout> mLayouts;

    /**
     * Reads and parses the layout asset synchronously. afterCollagePhotoSelect therefore
     * constructs this on a worker thread.
     */
    public CollageController(BaseActivity activity) {
        super(activity);
        loadLayouts();
    }

    /**
     * The caller's list is changed in place, because validatePhotos may replace entries with
     * thumbnail paths. Returns null when no layout fits the photo count or when rendering fails.
     */
    public String createCollage(List<String> photos, Size size) {
        Layout layout = selectBestLayout(photos.size());
        if (layout == null) {
            return null;
        }
        validatePhotos(photos);
        return layout.renderWithPhotosNew(getActivity(), photos, size, isBorderPadded);
    }

    /**
     * Prefers a "_thumb2.jpg" variant whenever it exists, for example "/a/b.jpg" becomes
     * "/a/b_thumb2.jpg". If there is no such variant and the original file is missing, it tries
     * "/a/b_thumb.jpg". Otherwise the entry is left unchanged.
     */
    private void validatePhotos(List<String> photos) {
        for (int photoInd = 0; photoInd < photos.size(); photoInd++) {
            String photo = photos.get(photoInd);
            // The pattern is a literal, case-sensitive ".jpg", and every occurrence in the path is
            // replaced.
            String thumb2 = photo.replaceAll("\\.jpg", "_thumb2.jpg");
            if ((new File(thumb2)).exists()) {
                photos.set(photoInd, thumb2);
                continue;
            }
            if (!(new File(photo)).exists()) {
                // Assumes the path ends in a four-character extension, which substring strips
                // before the suffix is added.
                String thumb1 = photo.substring(0, photo.length() - 4) + "_thumb.jpg";
                if ((new File(thumb1)).exists()) {
                    photos.set(photoInd, thumb1);
                }
            }
        }
    }

    /**
     * Because the list is sorted by descending count, this returns the layout with the most cells
     * not exceeding photosCount. For example, with counts 6, 4, 2 and five photos it returns the
     * 4-cell layout, and with one photo it returns null. Extra photos are dropped later in
     * rendering.
     */
    private Layout selectBestLayout(int photosCount) {
        for (Layout layout : mLayouts) {
            if (layout.getPhotosCount() <= photosCount) {
                return layout;
            }
        }
        return null;
    }

    /**
     * Lines are joined without newlines, which JSON parsing tolerates. Any read, parse or
     * orientation error is logged and swallowed, keeping whatever layouts were added before the
     * failure.
     */
    private void loadLayouts() {
        StringBuilder json = new StringBuilder();
        try {
            InputStream inputStream = getActivity().getAssets().open("collages.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            reader.close();

            JSONObject jsonObject = new JSONObject(json.toString());
            JSONArray array = jsonObject.getJSONArray("layouts");
            int length = array != null ? array.length() : 0;
            mLayouts = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                mLayouts.add(i, Layout.fromJson(array.getJSONObject(i)));
            }
            Collections.sort(mLayouts, new Comparator<Layout>() {
                @Override
                public int compare(Layout l1, Layout l2) {
                    // Subtraction gives a descending order; cell counts are small, so it cannot
                    // overflow.
                    return l2.getPhotosCount() - l1.getPhotosCount();
                }
            });
        } catch (Exception e) {
            Log.e("CollageController", "Error loading layouts " + e.getLocalizedMessage());
        }
    }

    public void setBorderPadding(boolean isBorderPadded) {
        this.isBorderPadded = isBorderPadded;
    }


    /**
     * LANDSCAPE stacks lines as full-width rows whose "size" is a percentage of the height, with
     * cells splitting the width. PORTRAIT swaps the axes, so lines become columns.
     */
    private enum Orientation {PORTRAIT, LANDSCAPE};

    /**
     * Wraps one raw layout object holding "orientation" and "lines", where each line is {"size":
     * percent, "cells": [percent, ...]}. The JSON is re-read on every call rather than parsed
     * once.
     */
    private static class Layout {

        private Orientation mOrientation;
        private JSONObject mObject;

        private static Layout fromJson(JSONObject object) {
            Layout layout = new Layout();
            // Defaults to LANDSCAPE when the key is absent. Any other value must match an enum
            // name exactly, or valueOf throws to loadLayouts.
            layout.mOrientation = Orientation.valueOf(object.optString("orientation", "LANDSCAPE"));
            layout.mObject = object;
            return layout;
        }

        /**
         * Sums the cell counts of all lines. A malformed layout counts as 0, so it sorts last and
         * fits any photo count.
         */
        public int getPhotosCount() {
            try {
                JSONArray lines = mObject.getJSONArray("lines");
                int photosInCollage = 0;
                for (int l = 0; l < lines.length(); l++) {
                    JSONArray cells = lines.getJSONObject(l).getJSONArray("cells");
                    photosInCollage += cells.length();
                }
                return photosInCollage;
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Produces one entry per (photo, cell) pair with the absolute aspect-ratio difference,
         * sorted ascending. For example, with 1000x700 landscape, a 50% line and a 50% cell give a
         * 500x350 cell of ratio 1.43; a 4000x3000 photo (1.33) then differs by about 0.10. A JSON
         * error stops the loops and returns the entries collected so far.
         */
        private List<RatioDiffHolder> calculateRatiosDiff(List<String> photos, Size size) {
            List<RatioDiffHolder> diffs = new ArrayList<>();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image header is read to fill outWidth and outHeight, so no pixels are
            // allocated. The same options object is reused for each photo.
            options.inJustDecodeBounds = true;
            boolean isLandscape = mOrientation == Orientation.LANDSCAPE;
            try {
                for (String photo : photos) {
                    BitmapFactory.decodeFile(photo, options);
                    float photoRatio = (float) options.outWidth / options.outHeight;
                    JSONArray jLines = mObject.getJSONArray("lines");
                    int linesCount = jLines.length();
                    for (int l = 0; l < linesCount; l++) {
                        JSONObject jLine = jLines.getJSONObject(l);
                        double lineSize = jLine.getDouble("size");
                        int lineWidth = size.getWidth();
                        int lineHeight = size.getHeight();
                        if (isLandscape) {
                            lineHeight = (int) (lineHeight * lineSize / 100);
                        } else {
                            lineWidth = (int) (lineWidth * lineSize / 100);
                        }

                        JSONArray jCells = jLine.getJSONArray("cells");
                        int cellsCount = jCells.length();
                        for (int c = 0; c < cellsCount; c++) {
                            double cellSize = jCells.getDouble(c);
                            int cellWidth, cellHeight;
                            if (isLandscape) {
                                cellWidth = (int) (lineWidth * cellSize / 100);
                                cellHeight = lineHeight;
                            } else {
                                cellHeight = (int) (lineHeight * cellSize / 100);
                                cellWidth = lineWidth;
                            }
                            float cellRatio = (float) cellWidth / cellHeight;
                            RatioDiffHolder diffHolder = new RatioDiffHolder();
                            diffHolder.cell = new Pair<>(l, c);
                            diffHolder.photo = photo;
                            diffHolder.ratioDiff = Math.abs(cellRatio - photoRatio);
                            diffs.add(diffHolder);
                        }
                    }
                }
            } catch (JSONException ignore) {
            }
            Collections.sort(diffs, new Comparator<RatioDiffHolder>() {
                @Override
                public int compare(RatioDiffHolder r1, RatioDiffHolder r2) {
                    // Scaling by 100 and truncating makes differences under 0.01 compare as equal.
                    return (int) (100 * (r1.ratioDiff - r2.ratioDiff));
                }
            });
            return diffs;
        }

        /**
         * With 1000x700, spaceBetween is 14 and the watermark strip is 100, giving a 1000x800
         * canvas. Each frame is cut from the layout percentages, and frames and photos are paired
         * by sorted ratio. The result is written to a fixed cache file whose path is returned, or
         * null on any failure.
         */
        public String renderWithPhotosNew(Activity activity, List<String> photos, Size size, boolean addBorder) {
            List<Pair<String, Float>> photosWithRatio = new ArrayList<>();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            for (String photo : photos) {
                BitmapFactory.decodeFile(photo, options);
                float photoRatio = (float) options.outWidth / options.outHeight;
                photosWithRatio.add(new Pair<>(photo, photoRatio));
            }
            List<Pair<Rect, Float>> framesWithRatio = new ArrayList<>();
            int height = size.getHeight();
            int width = size.getWidth();

            // The gap is 2% of the shorter side. The watermark strip adds 10% of the longer side
            // below the photo area.
            int spaceBetween = (int) (Math.min(height, width) * .02);
            int reservedSpaceForWatermark = (int) (Math.max(width, height) * .1);

            Bitmap collageBitmap = Bitmap.createBitmap(width, height + reservedSpaceForWatermark, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(collageBitmap);
            canvas.drawColor(Color.WHITE);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            p.setDither(true);

            int photo_left = 0;
            int photo_top = 0;
            int photo_right, photo_bottom, line_width, line_height, cell_width, cell_height;
            boolean drawInLandscape = mOrientation == Orientation.LANDSCAPE;
            try {
                JSONArray jLines = mObject.getJSONArray("lines");
                int linesCount = jLines.length();
                for (int l = 0; l < linesCount; l++) {
                    JSONObject jLine = jLines.getJSONObject(l);
                    double lineSize = jLine.getDouble("size");
                    line_width = width;
                    line_height = height;
                    if (drawInLandscape) {
                        line_height = (int) (height * lineSize / 100);
                    } else {
                        line_width = (int) (width * lineSize / 100);
                    }

                    JSONArray jCells = jLine.getJSONArray("cells");
                    int cellsCount = jCells.length();
                    for (int c = 0; c < cellsCount; c++) {
                        double cellSize = jCells.getDouble(c);
                        cell_width = line_width;
                        cell_height = line_height;
                        if (drawInLandscape) {
                            cell_width = (int) (line_width * cellSize / 100);
                        } else {
                            cell_height = (int) (line_height * cellSize / 100);
                        }
                        float cellRatio = (float) cell_width / cell_height;

                        photo_right = photo_left + cell_width;
                        photo_bottom = photo_top + cell_height;

                        // The full cell rectangle is taken before gaps are cut. cellRatio above
                        // also comes from this uncut size.
                        Rect frame = new Rect(photo_left, photo_top, photo_right, photo_bottom);

                        // The bottom edge gets no outer border; the watermark strip sits below it.
                        if (drawInLandscape) {
                            // Outer edges get a full spaceBetween only when addBorder is true,
                            // while inner edges always do. Each inner edge then gives back half a
                            // gap, so neighbours end up exactly spaceBetween apart. Trace for two
                            // 50% rows of two 50% cells with a border: the first cell goes
                            // 0,0,500,350 → 14,14,486,336 → 14,14,493,343, and its right neighbour
                            // starts at 507.
                            frame.left += addBorder || cellsCount > 1 && c != 0 ? spaceBetween : 0;
                            frame.right -= addBorder || cellsCount > 1 && c != cellsCount - 1 ?
                                    spaceBetween : 0;
                            frame.top += addBorder || linesCount > 1 && l != 0 ? spaceBetween : 0;
                            frame.bottom -= linesCount > 1 && l != linesCount - 1 ?
                                    spaceBetween : 0;
                            if (cellsCount > 1) {
                                if (c > 0) {
                                    frame.left -= spaceBetween / 2;
                                }
                                if (c < cellsCount - 1) {
                                    frame.right += spaceBetween / 2;
                                }
                            }
                            if (linesCount > 1) {
                                if (l > 0) {
                                    frame.top -= spaceBetween / 2;
                                }
                                if (l < linesCount - 1) {
                                    frame.bottom += spaceBetween / 2;
                                }
                            }
                        } else {
                            // Same rules as the landscape branch with axes swapped: lines are
                            // columns, so line gaps are horizontal and cell gaps are vertical.
                            frame.left += addBorder || linesCount > 1 && l != 0 ? spaceBetween : 0;
                            frame.right -= addBorder || linesCount > 1 && l != linesCount - 1 ?
                                    spaceBetween : 0;
                            frame.top += addBorder || cellsCount > 1 && c != 0 ? spaceBetween : 0;
                            frame.bottom -= cellsCount > 1 && c != cellsCount - 1 ?
                                    spaceBetween : 0;
                            if (cellsCount > 1) {
                                if (c > 0) {
                                    frame.top -= spaceBetween / 2;
                                }
                                if (c < cellsCount - 1) {
                                    frame.bottom += spaceBetween / 2;
                                }
                            }
                            if (linesCount > 1) {
                                if (l > 0) {
                                    frame.left -= spaceBetween / 2;
                                }
                                if (l < linesCount - 1) {
                                    frame.right += spaceBetween / 2;
                                }
                            }
                        }
                        framesWithRatio.add(new Pair<>(frame, cellRatio));

                        // The cursor moves along the line after each cell. After each line it
                        // moves to the next row (or column) and resets to 0.
                        if (drawInLandscape) {
                            photo_left = photo_right;
                        } else {
                            photo_top = photo_bottom;
                        }
                    }
                    if (drawInLandscape) {
                        photo_top += line_height;
                        photo_left = 0;
                    } else {
                        photo_left += line_width;
                        photo_top = 0;
                    }
                }

                // Photos and frames are matched by their aspect ratio order.
                Collections.sort(framesWithRatio, new Comparator<Pair<Rect, Float>>() {
                    @Override
                    public int compare(Pair<Rect, Float> f1, Pair<Rect, Float> f2) {
                        // Ratios closer than 0.01 count as equal here, and in the photo sort
                        // below.
                        return (int) (100 * (f1.second - f2.second));
                    }
                });
                Collections.sort(photosWithRatio, new Comparator<Pair<String, Float>>() {
                           @Override
                           public int compare(Pair<String, Float> p1, Pair<String, Float> p2) {
                               return (int) (100 * (p1.second - p2.second));
                           }
                       });

                // The i-th narrowest photo fills the i-th narrowest frame. Only as many photos as
                // frames are drawn, so surplus photos at the wide end of the sort are left out.
                // The photo list must have at least as many entries as there are frames.
                for (int i = 0; i < framesWithRatio.size(); i++) {
                    // Each photo is decoded at full size, drawn scaled into its frame, and
                    // recycled before the next one loads.
                    Bitmap bitmap = BitmapFactory.decodeFile(photosWithRatio.get(i).first);
                    canvas.drawBitmap(
                            bitmap,
                            cropBitmapToRatio(
                                    activity,
                                    bitmap,
                                    framesWithRatio.get(i).second
                            ),
                            framesWithRatio.get(i).first,
                            p);
                    bitmap.recycle();
                }

                InputStream inputStream = activity.getAssets().open("created_with_dordanor.png");
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                // The watermark is 40% of the strip's height with its width scaled to keep its
                // aspect. Its top sits at 30% into the strip, so it is vertically centred (730 to
                // 770 for a 100-pixel strip) and right-aligned with an 8dp margin.
                int watermarkHeight = (int) (reservedSpaceForWatermark * 0.4);
                int watermarkWidth = (watermarkHeight * bitmap.getWidth() / bitmap.getHeight());

                Bitmap watermarkBitmap = Bitmap.createScaledBitmap(
                        bitmap, watermarkWidth, watermarkHeight, true);

                canvas.drawBitmap(
                        watermarkBitmap,
                        width - watermarkBitmap.getWidth() - UIUtils.dpToPx(8, activity),
                        (float) (height + 0.3 * reservedSpaceForWatermark),
                        p);

                bitmap.recycle();
                watermarkBitmap.recycle();

                // The file name is fixed, so each render overwrites the previous collage. The JPEG
                // is written at quality 85.
                File collage = new File(activity.getExternalCacheDir(), "collage_new.jpg");
                Log.w("JSMITH", "Saved collage : " + collage.getAbsolutePath());
                FileOutputStream fos = new FileOutputStream(collage);
                collageBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.flush();
                fos.close();
                collageBitmap.recycle();
                return collage.getAbsolutePath();
            } catch (Exception e) {
                Log.w("CollageController", "Failed creating Collage : " + e.getLocalizedMessage());
                return null;
            }
        }
    }

    /**
     * cell holds (line index, cell index), and ratioDiff is the absolute difference between cell
     * and photo aspect ratios.
     */
    private static class RatioDiffHolder {
        private Pair<Integer, Integer> cell;
        private String photo;
        private float ratioDiff;

        @Override
        public String toString() {
            return ratioDiff + " / " + cell + " / " + photo;
        }
    }

    /**
     * Must be called on a thread with a Looper, typically the main thread, because the no-argument
     * Handler binds to the caller's looper. Downloading happens first; then decoding, face
     * detection and compression run on a new thread at a 1000x700 photo area. Finally the result
     * is posted back to update the UI.
     */
    public static void afterCollagePhotoSelect(BaseMainActivity activity, List<String> photosLocalPath) {
        final Handler mainThread = new Handler();
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        LoadingFragment.showLoading(fragmentManager);
        CloudUploader.getInstance().downloadAllFiles(photosLocalPath, new CloudUploader.MultiFileDownloadCallback() {
            @Override
            public void afterDownload(List<String> cloudIds) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("jdoe", "collage download done. start creating");
                        final String collage = new CollageController(activity)
                                .createCollage(photosLocalPath, new Size(1000, 700));
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("jdoe", "collage created");
                                LoadingFragment.closeLoading(fragmentManager);
                                // On failure the loading screen just closes and no share screen is
                                // pushed.
                                if (collage != null) {
                                    EventLogger.logEvent(
                                            "COLLAGE_SHOW_SHARE",
                                            photosLocalPath.size());
                                    activity.getControllerStack().push(
                                            new ShareSinglePhotoController(activity, collage, "COLLAGE",
                                                    StringsLocalizer.localize("Share collage via")),
                                            activity.getControllerStack().fadeSlideBottomTransition());
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Returns the largest source rectangle with the requested width/height ratio. It is centred on
     * the bounding box of all detected faces, or on the bitmap centre when none are found, and
     * clamped to stay inside the bitmap. Example: a 4000x3000 bitmap, ratio 0.7 and a face centre
     * at x=3500 give width 2100, offset 3500-1050=2450, clamped to 4000-2100=1900, so the result
     * is 1900,0,4000,3000.
     */
    private static Rect cropBitmapToRatio(Context context, Bitmap bitmap, Float ratio) {

        Point point = new Point(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int targetWidth = bitmap.getWidth(), targetHeight = bitmap.getHeight();

        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        // A new detector is built per photo and released right after detection.
        FaceDetector detector = new FaceDetector.Builder(context).build();
        SparseArray<Face> faces = detector.detect(frame);

        if (faces.size() > 0) {
            int x0 = targetWidth, y0 = targetHeight, x1 = 0, y1 = 0;
            for (int index = 0; index < faces.size(); index++) {
                Face face = faces.valueAt(index);
                x0 = (int) Math.min(x0, face.getPosition().x);
                y0 = (int) Math.min(y0, face.getPosition().y);
                x1 = (int) Math.max(x1, face.getPosition().x + face.getWidth());
                y1 = (int) Math.max(y1, face.getPosition().y + face.getHeight());
            }
            point.x = (x0 + x1) / 2;
            point.y = (y0 + y1) / 2;
        }
        detector.release();

        float imageRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        Rect srcRect = new Rect();
        srcRect.left = 0;
        srcRect.top = 0;
        // A wider image keeps its full height and has its width trimmed. A narrower (or equal) one
        // keeps its full width and has its height trimmed.
        if (imageRatio > ratio) {
            targetWidth = (int) (ratio * targetHeight);
            int leftOffset = Math.max(0, point.x - targetWidth / 2);
            srcRect.left = Math.min(leftOffset, bitmap.getWidth() - targetWidth);
        } else {
            targetHeight = (int) (targetWidth / ratio);
            int topOffset = Math.max(0, point.y - targetHeight / 2);
            srcRect.top = Math.min(topOffset, bitmap.getHeight() - targetHeight);
        }
        srcRect.right = srcRect.left + targetWidth;
        srcRect.bottom = srcRect.top + targetHeight;
        return srcRect;
    }
}
