/*
 * Colorizes one photo of a list after the user confirms a popup, then stores the result as a new
 * standalone photo beside the source. colorizeImage only shows the prompt; its confirm handler
 * runs colorizeImageInternal, which pushes a loading screen and then downloads, colorizes and
 * saves on a worker thread. saveStandalonePhoto writes the image, its scaled copies, a quads file
 * and a reorder entry, and the new quad is inserted right after the source in the caller's list.
 * Work on the UI is posted back through mHandler. On success the listener is called or, when there
 * is none, a shareable collage is built and shown.
 */
package com.dordanor.SingleShot;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.ControllerStack;
import com.dordanor.Core.Quad;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ColorizationController {

    public interface OnColorizationDone {
        void onColorizationDone();
    }

    /**
     * Created on the constructing thread, so the worker's posts run on that thread's looper;
     * loading removal, dialogs and listener calls all go through it.
     */
    private Handler mHandler;
    private BaseActivity mActivity;
    /**
     * Optional; when null, a successful result is shown as a collage share screen instead.
     */
    private OnColorizationDone mListener;

    public ColorizationController(BaseActivity activity, OnColorizationDone listener) {
        mActivity = activity;
        mHandler = new Handler();
        mListener = listener;
    }

    /**
     * Nothing is colorized unless the popup's confirm button is tapped, which passes the same list
     * and index on.
     */
    public void colorizeImage(final List<AnnotatedQuad> photosList, final int photoIndex) {
        EventLogger.logEvent("COLORIZE_SHOW_POPUP");

        PopupMessageController.show(
                mActivity,
                "main/colorized",
                StringsLocalizer.localize("Colorize black-and-white photo"),
                StringsLocalizer.localize("Turn this black-and-white photo into a vibrant memory! Tap below to instantly colorize this photo."),
                StringsLocalizer.localize("Colorize this photo"),
                StringsLocalizer.localize("Cancel"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        colorizeImageInternal(photosList, photoIndex);
                    }
                });
    }

    /**
     * Runs from the popup click; everything after pushing the loading screen happens on a new
     * thread.
     */
    private void colorizeImageInternal(final List<AnnotatedQuad> photosList, final int photoIndex) {
        final AnnotatedQuad quad = photosList.get(photoIndex);

        final String filename = quad.getExtractedFile();
        // Use thumb 2 if it exists, otherwise use the original
        final String filenameThumb2 = quad.getExtractedThumb2File();
        final int innerPhotoIndex = quad.getInnerPhotoIndex();

        // The thumb2 path is chosen only if that file exists locally; otherwise the extracted file
        // path is used, and it may be downloaded below.
        final String filenameToUse = new File(filenameThumb2).exists()?filenameThumb2:filename;

        final LoadingController loading = new LoadingController(mActivity);
        loading.setText(StringsLocalizer.localize("Hold on, adding colors...<br>This can take up to 30 seconds.").replaceAll("<br>", "\n"));
        mActivity.getControllerStack().push(loading, ControllerStack.fadeTransition());

        EventLogger.logEvent("COLORIZE_SEND_TO_SERVER");

        new Thread(new Runnable() {
            // Cleared by the download callback; the loop below polls it every 100 ms, so the
            // worker waits until the download reports back, whatever its success flag.
            private boolean downloading = false;
            @Override
            public void run() {
                File shotFile = new File(filenameToUse);

                try {
                    if (!shotFile.exists()) {
                        downloading = true;
                        CloudUploader.getInstance().downloadFile(filenameToUse, null, false, new CloudUploader.FileDownloadCallback() {
                            @Override
                            public void afterDownload(String fileName, boolean success) {
                                downloading = false;
                            }
                        });

                        while (downloading) {
                            Thread.sleep(100);
                        }
                    }

                    File collectionDir = shotFile.getParentFile();
                    // Base name of the source shot without .jpg; the loop then finds the first
                    // free suffix, e.g. for abc.jpg with abc.1.jpg present it tries abc.1, finds
                    // it taken, and settles on abc.2.
                    String dateAndIndex = quad.getShotFile().getName().replace(".jpg", "");

                    int newIndex = 1;
                    String newDateAndIndex;
                    do {
                        newDateAndIndex = String.format(Locale.ENGLISH, "%s.%d", dateAndIndex, newIndex);
                        newIndex++;
                    } while (new File(collectionDir, String.format(Locale.ENGLISH, "%s.jpg", newDateAndIndex)).exists());



                    // A null result removes the loading screen and shows the error dialog before
                    // any file is written.
                    Bitmap colorizedBitmap = Grease.colorize(filenameToUse);

                    if (colorizedBitmap == null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.getControllerStack().remove(loading);
                            }
                        });

                        showError();

                        return;
                    }

                    // Files are written before the list is touched, so an exception while saving
                    // leaves photosList unchanged and ends in the catch path.
                    AnnotatedQuad tempQuad = saveStandalonePhoto(collectionDir, dateAndIndex, newDateAndIndex, innerPhotoIndex, colorizedBitmap);

                    // The new photo lands directly after its source, shifting later entries by
                    // one.
                    photosList.add(photoIndex + 1, tempQuad);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.getControllerStack().remove(loading);
                            EventLogger.logEvent("COLORIZE_SHOW_RESULT");
                            if (mListener != null) {
                                mListener.onColorizationDone();
                            } else {
                                // The collage is built from the colorized bitmap here on the UI
                                // thread.
                                showResultPopup(quad, colorizedBitmap);
                            }
                        }
                    });

                } catch (Exception e) {
                    // Any exception, including an interrupted sleep or a save failure, ends like a
                    // null result: the loading screen is removed and the error shown.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.getControllerStack().remove(loading);
                        }
                    });

                    showError();
                }
            }
        }).start();
    }

    /**
     * Callable from the worker thread because the dialog is built inside a post to mHandler; the
     * event itself is logged on the calling thread.
     */
    private void showError() {
        EventLogger.logEvent("COLORIZE_ERROR");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mActivity)
                        .setMessage(StringsLocalizer.localize("Something went wrong, please try again later."))
                        .setPositiveButton(StringsLocalizer.Localize("OK"), null)
                        .show();
            }
        });
    }

    /**
     * Writes the new photo as newDateAndIndex files next to the source: the full image, a 1000 px
     * thumb, the extracted image with a 256 px thumb, and a 1024 px thumb2 only when the larger
     * side exceeds 1024. For 2000x1500 the scales are 0.5, 0.128 and 0.512, giving 1000x750,
     * 256x192 and 1024x768. The 1000 px scale also enlarges smaller images, e.g. a 500 px wide one
     * becomes 1000 wide.
     */
    private AnnotatedQuad saveStandalonePhoto(File collectionDir, String dateAndIndex, String newDateAndIndex, int innerIndex, Bitmap colorizedBitmap) throws Exception {
        float shotThumbScale = (float) (256.0 / (double) Math.max(colorizedBitmap.getHeight(), colorizedBitmap.getWidth()));
        float colorThumbScale = 1000.0f / Math.max(colorizedBitmap.getHeight(), colorizedBitmap.getWidth());

        Bitmap bmColorThumb = Bitmap.createScaledBitmap(colorizedBitmap, (int) (colorizedBitmap.getWidth() * colorThumbScale), (int) (colorizedBitmap.getHeight() * colorThumbScale), false);

        Bitmap bmShotThumb = Bitmap.createScaledBitmap(colorizedBitmap, (int) (colorizedBitmap.getWidth() * shotThumbScale), (int) (colorizedBitmap.getHeight() * shotThumbScale), false);

        Bitmap bmColorThumb2 = null;
        {
            int maxDim = Math.max(colorizedBitmap.getHeight(), colorizedBitmap.getWidth());
            if (maxDim > 1024) {
                float colorThumb2Scale = (float) (1024.0 / (double) Math.max(colorizedBitmap.getHeight(), colorizedBitmap.getWidth()));
                bmColorThumb2 = Bitmap.createScaledBitmap(colorizedBitmap, (int) (colorizedBitmap.getWidth() * colorThumb2Scale), (int) (colorizedBitmap.getHeight() * colorThumb2Scale), false);
            }
        }

        // Its corners are the four corners of the 1000 px thumb, so the quad covers the whole
        // image at thumb size.
        AnnotatedQuad tempQuad = AnnotatedQuad.fromPoints(0, 0, bmColorThumb.getWidth(), 0, bmColorThumb.getWidth(), bmColorThumb.getHeight(), 0, bmColorThumb.getHeight());

        // Add the new photo to reorder
        File reorderFile = new File(collectionDir, "reorder.txt");
        if (reorderFile.exists()) {
            NSArray reorder = (NSArray) PropertyListParser.parse(reorderFile);

            // Entries are named base_innerIndex; the new newDateAndIndex_0 entry goes right after
            // the source's entry. If reorder.txt is absent or lacks the source entry, the file is
            // left unchanged.
            int baseIndex = reorder.indexOfObject(String.format(Locale.ENGLISH, "%s_%d", dateAndIndex, innerIndex));
            if (baseIndex >= 0) {
                // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
                // inserting.
                List<NSObject> entries = new ArrayList<>(Arrays.asList(reorder.getArray()));
                entries.add(baseIndex + 1, new NSString(String.format("%s_0", newDateAndIndex)));
                reorder = new NSArray(entries.toArray(new NSObject[0]));
                PropertyListParser.saveAsASCII(reorder, reorderFile);
            }
        }

        File shotFile = new File(collectionDir, newDateAndIndex + ".jpg");
        File colorThumbFile = new File(collectionDir, newDateAndIndex + "_thumb.jpg");
        // These names use the suffix from tempQuad, so they can only be built after the quad
        // exists.
        File gracedFile = new File(collectionDir, newDateAndIndex + tempQuad.getExtractedShotSuffix() + ".jpg");
        File extractedShotThumb = new File(collectionDir, newDateAndIndex + tempQuad.getExtractedShotSuffix() + "_thumb.jpg");
        File extractedShotThumb2 = new File(collectionDir, newDateAndIndex + tempQuad.getExtractedShotSuffix() + "_thumb2.jpg");
        File quadsTxtFile = new File(collectionDir, newDateAndIndex + "_quads.txt");

        saveToFile(shotFile, colorizedBitmap);
        saveToFile(colorThumbFile, bmColorThumb);
        saveToFile(gracedFile, colorizedBitmap);
        saveToFile(extractedShotThumb, bmShotThumb);
        if (bmColorThumb2 != null) {
            saveToFile(extractedShotThumb2, bmColorThumb2);
        }

        Quad.serializeToFile(new Quad[]{tempQuad}, false, quadsTxtFile);

        // Update the quad
        tempQuad.setInnerPhotoIndex(0);
        // The returned quad points at the new shot file with inner index 0, matching the _0 entry
        // added to reorder.txt.
        tempQuad.setShotFile(shotFile);
        return tempQuad;
    }

    /**
     * A null path means the collage could not be built, and then no share screen is pushed.
     */
    private void showResultPopup(AnnotatedQuad quad, Bitmap colorizedBitmap) {
        String filePath = createCollage(quad, colorizedBitmap);
        if (filePath == null) return;
        mActivity.getControllerStack().push(new ShareSinglePhotoController(mActivity, filePath, "COLORIZE", StringsLocalizer.localize("Share the magic")), mActivity.getControllerStack().fadeSlideBottomTransition());
    }

    /**
     * Draws the photo on white with a band below it of 10% of its larger side, puts the badge
     * asset in that band at 40% of the band's height near the right edge, and writes collage.jpg
     * to the external cache. For 1000x800: band 100 px, canvas 1000x900, badge 40 px tall with its
     * width kept to aspect ratio, top at 800 + (4 dp + 100) * 0.3. Any failure returns null; the
     * temporary bitmaps are recycled either way, but the input bitmap is not.
     */
    private String createCollage(AnnotatedQuad quad, Bitmap colorizedBitmap) {
//        add photo to a collage
        Bitmap colorizedPhotoButton = null;
        Bitmap scaledPhotoButton = null;
        String filePath = null;
        Bitmap growImage = null;
        if (colorizedBitmap == null) return null;
        int width = colorizedBitmap.getWidth();
        int height = colorizedBitmap.getHeight();
        try {
            int growAreaHeight = (int) (Math.max(width, height) * 0.1);
            int additionalMarginUp = (int) UIUtils.dpToPx(4, mActivity);
            growImage = Bitmap.createBitmap(width, height + growAreaHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(growImage);
            Paint photoPaint = new Paint();
            photoPaint.setAntiAlias(true);
            photoPaint.setFilterBitmap(true);
            photoPaint.setDither(true);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(colorizedBitmap, 0, 0, photoPaint);
//            load the badge image from assets
            AssetManager assetManager = mActivity.getAssets();
            InputStream istr = assetManager.open("Images/colorized_by_dordanor.png");
            colorizedPhotoButton = BitmapFactory.decodeStream(istr);
            istr.close();
            int collageButtonH = (int) (growAreaHeight * 0.4);
            int collageButtonW = colorizedPhotoButton.getWidth() * collageButtonH / colorizedPhotoButton.getHeight();
            scaledPhotoButton =   Bitmap.createScaledBitmap(colorizedPhotoButton, collageButtonW, collageButtonH, true);
            canvas.drawBitmap(scaledPhotoButton, width - scaledPhotoButton.getWidth() - (UIUtils.dpToPx(12, mActivity)), (float) (height + (additionalMarginUp + growAreaHeight) * 0.3), photoPaint);


//            save the picture
            File filename = new File(mActivity.getExternalCacheDir(), "collage.jpg");
            saveToFile(filename, growImage);

            filePath = filename.getAbsolutePath();
        } catch (Exception e) {

        } finally {
            if (growImage != null)
                growImage.recycle();
            if (scaledPhotoButton != null)
                scaledPhotoButton.recycle();
            if (colorizedPhotoButton != null)
                colorizedPhotoButton.recycle();
        }

        return filePath;
    }

    /**
     * Writes JPEG at quality 85, replacing any file already at that path.
     */
    private static void saveToFile(File filename, Bitmap photo) throws Exception {
        FileOutputStream out = new FileOutputStream(filename);
        photo.compress(Bitmap.CompressFormat.JPEG, 85, out);
        out.flush();
        out.close();
    }
}
