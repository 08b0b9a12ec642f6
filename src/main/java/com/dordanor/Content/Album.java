/*
 * Turns an album directory of scanned shots into an ordered list of extracted photos, and repairs
 * the directory when photos are out of step. Each shot is a .jpg whose detected photos are stored
 * in a matching _quads.txt file. Each detected photo has its own cropped "inner" image and
 * thumbnail. fixAlbum runs the repair in order: detection for shots without quads, building the
 * ordered quad list, finding missing crops while deleting stray files, downloading shots and
 * cropping, then a second detection pass. An Album instance holds the parsed quads, the directory,
 * a needs-fixing flag and the metadata.txt dictionary, which getters and setters read and edit in
 * memory until resaveMetadata writes it.
 */
package com.dordanor.Content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Core.Algo;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.QuadsCNN;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Album {
    /**
     * Shared by all detection worker threads. runDetectionForShots resets it, and each finished
     * shot adds one to it, giving the numerator of the DETECTION progress fraction.
     */
    static int _detectionProgress = 0;

    private List<AnnotatedQuad> mQuads;
    private File mFile;
    /**
     * Set by parseDirectory when some shot lacks detections or some extracted photo is missing.
     */
    private boolean mNeedsFixing;
    /**
     * Loaded from metadata.txt. loadMetadata returns an empty dictionary on failure, so this is
     * non-null after construction.
     */
    private NSDictionary mDetails;
    /**
     * Albums whose Year is at or below this sort as undated. A missing Year reads as 0 through
     * getInt, so it also counts as undated.
     */
    private final static short MIN_YEAR = 0;

    /**
     * Metadata is read from the directory at once, so file must be non-null.
     */
    public Album(List<AnnotatedQuad> photos, File file, boolean needsFixing) {
        mQuads = photos;
        mFile = file;
        mNeedsFixing = needsFixing;
        reloadMetadata();
    }

    /**
     * Returns the quads whose cropped files are missing. As a side effect, it deletes every
     * candidate file in fileList that no shot or quad accounts for, so paths must be absolute and
     * all in the album directory.
     */
    public static List<AnnotatedQuad> checkForMissingAndRedundantExtractedPhotos(List<String> fileList, List<AnnotatedQuad> photosForAlbum) {
        List<AnnotatedQuad> missingPhotos = new ArrayList<AnnotatedQuad>();
        List<String> unreferencedFiles = new ArrayList<String>();

        //create list of unreferenced files (all files other than extracted photos and their thumbnails)
        List<String> shotList = getShotsForAlbum(fileList);

        for (String file : fileList) {
            // Bookkeeping, audio, upload-marker and temp files are never deletion candidates. A
            // .jpg is a candidate only if it contains "inner". For example, "Photo3.jpg" is kept
            // out, while "Photo3_inner_0.jpg" stays a candidate until a quad claims it.
            if (!file.endsWith("metadata.txt") &&
                    !file.endsWith("reorder.txt") &&
                    !(file.endsWith(".jpg") && !file.contains("inner")) &&
                    !file.endsWith(".uploaded") &&
                    !file.endsWith(".deleted") &&
                    !file.endsWith(".tmp") &&
                    !file.endsWith(".m4a") &&
                    !file.contains("soundtrack")) {
                unreferencedFiles.add(file);
            }
        }

        // Each shot's own side files (thumbnail, detections, ground truth, potential detections)
        // are taken off the deletion list.
        for (String s : shotList) {
            unreferencedFiles.remove(s);
            unreferencedFiles.remove(s.replaceAll(".jpg", "_thumb.jpg"));
            unreferencedFiles.remove(s.replaceAll(".jpg", "_quads.txt"));
            unreferencedFiles.remove(s.replaceAll(".jpg", "_GT.txt"));
            unreferencedFiles.remove(s.replaceAll(".jpg", "_potential_quads.txt"));
        }

        for (AnnotatedQuad q : photosForAlbum) {
            // If the shot itself is absent locally, only the cropped thumbnail is required. If the
            // shot is present, both the full crop and its thumbnail must exist, or the quad is
            // reported missing.
            if (!fileList.contains(q.getShotFile().getAbsolutePath())) {
                if (!fileList.contains(q.getExtractedThumbFile())) {
                    missingPhotos.add(q);
                }
            } else {
                if (!fileList.contains(q.getExtractedFile()) || !fileList.contains(q.getExtractedThumbFile())) {
                    missingPhotos.add(q);
                }
            }

            // Files named by a quad are spared whether or not that quad was reported missing.
            unreferencedFiles.remove(q.getExtractedFile());
            unreferencedFiles.remove(q.getExtractedThumbFile());
            unreferencedFiles.remove(q.getExtractedThumb2File());
        }

        // Anything still unclaimed is deleted, with the recursive flag set.
        for (String s : unreferencedFiles) {
            FileUtils.deleteFile(new File(s), true);
        }

        return missingPhotos;
    }

    /**
     * Makes sure each quad's shot is on disk, downloading it if needed, then crops every given
     * quad from its shot and saves all sizes. It blocks until the downloads report back, and it
     * can be cancelled between quads.
     */
    public static void cropMissingExtractedPhotos(List<AnnotatedQuad> allQuads, final CloudUploader cloudUploader, boolean isNegative, boolean detectJustOne, ProgressListener progressListener) {

        //get all missing shots
        final ArrayList<String> shotsToDownload = new ArrayList<String>();

        for (int i = 0; i < allQuads.size(); i++) {
            String shotFile = allQuads.get(i).getShotFile().getAbsolutePath();
            if (!new File(shotFile).exists()) {
                if (!shotsToDownload.contains(shotFile)) {
                    shotsToDownload.add(shotFile);

                    // Each absent shot is requested once. The callback removes the path under a
                    // lock on the list whether or not the download succeeded, so failed downloads
                    // also end the wait below.
                    cloudUploader.downloadFile(shotFile, null, false, new CloudUploader.FileDownloadCallback() {
                        @Override
                        public void afterDownload(String path, boolean isOperationSuccess) {
                            synchronized (shotsToDownload) {
                                shotsToDownload.remove(path);
                            }
                        }
                    });
                }
            }
        }

        long startTime = SystemClock.uptimeMillis();

        // Polls until every download callback has removed its path.
        while (shotsToDownload.size() > 0) {
            try {
                Thread.currentThread().wait(100);
            } catch (Exception e) {
            }
        }

        // The decoded shot is cached across consecutive quads with the same shot path. Quads of
        // one shot reuse it only when they sit next to each other in the list, otherwise the shot
        // is decoded again.
        String prevShotPath = "";
        Bitmap bm = null;
        int orientation = 0;

        for (int i = 0; i < allQuads.size(); i++) {
            AnnotatedQuad q = allQuads.get(i);
            String shotPath = q.getShotFile().getAbsolutePath();

            // Before another shot is decoded, the previous bitmap is recycled to bound memory to
            // one full-size shot.
            if (bm == null || !shotPath.equals(prevShotPath)) {
                if (bm != null) {
                    bm.recycle();
                    Application.gc();
                }

                // A shot that is still absent (for example, after a failed download) is skipped
                // for this quad, with no progress reported.
                if (!new File(shotPath).exists()) {
                    continue;
                }

                bm = TurboJpeg.decodeFile(shotPath);
                orientation = 0;
                try {
                    ExifInterface exif = new ExifInterface(shotPath);
                    // A missing or non-numeric EXIF orientation tag leaves orientation at 0.
                    orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                } catch (Exception e) {
                }
            }

            if (bm != null) {
                try {
                    q.cropAndSaveAllSizes(bm, orientation, q.getColorAdjuster(), q.getIntRotation(), q.getExtractedThumbFile(), false, isNegative);
                } catch (Exception e) {
                    Log.e("devlog", String.format("error cropping: %s", e.toString()));
                }
            }

            if (progressListener != null) {
                // Progress is (i+1)/n. For example, the third of four quads reports 0.75.
                // Cancellation is checked after each quad.
                progressListener.onProgress(ProgressListener.ProgressStage.CROPPING, (i + 1.0f) / allQuads.size());
                if (progressListener.shouldCancel()) {
                    break;
                }
            }

            prevShotPath = shotPath;
        }

        Log.v("devlog", String.format("cropMissingExtractedPhotos took %.2f.", (SystemClock.uptimeMillis() - startTime) / 1000f));
    }

    /**
     * Parses every shot's _quads.txt into tmpList. Quads named in reorder.txt are placed first, in
     * that file's order. Each remaining quad is inserted next to the first quad already placed
     * from the same shot, or appended if none is.
     */
    public static List<AnnotatedQuad> getPhotosForAlbum(List<String> fileList) {
        List<String> shotList = getShotsForAlbum(fileList);
        List<AnnotatedQuad> retVal = new ArrayList<AnnotatedQuad>();

        List<AnnotatedQuad> tmpList = new ArrayList<AnnotatedQuad>();

        NSArray reorder = null;
        if (fileList.size() > 0) {
            try {
                // reorder.txt is looked up next to the first listed file, so every path is assumed
                // to share one directory.
                File f = new File(new File(fileList.get(0)).getParentFile(), "reorder.txt");
                if (f.exists()) {
                    reorder = (NSArray) PropertyListParser.parse(f);
                }
            } catch (Exception ignored) {
            }
        }

        for (int i = 0; i < shotList.size(); i++) {
            // A detections file that fails to parse is logged, and that shot adds no quads.
            String file = shotList.get(i).replaceAll(".jpg", "_quads.txt");

            try {
                AnnotatedQuad.quadsFromFile(new File(file), tmpList, null);
            } catch (Exception e) {
                Log.d("devlog", e.toString());
            }
        }

        if (reorder != null) {
            for (int i = 0; i < reorder.count(); i++) {
                try {
                    String reorderPhotoStr = reorder.objectAtIndex(i).toString();
                    // Entries have the form "<shot>_<index>": "Photo3_1" claims the quad with
                    // inner index 1 of Photo3.jpg. Entries with any other number of parts are
                    // skipped, and each entry claims at most one quad.
                    String[] split = reorderPhotoStr.split("_");
                    if (split.length == 2) {
                        File f = new File(new File(fileList.get(0)).getParentFile(), split[0] + ".jpg");
                        int photoIndex = Integer.parseInt(split[1]);

                        for (int j = 0; j < tmpList.size(); j++) {
                            AnnotatedQuad q = tmpList.get(j);
                            if (q.getShotFile().compareTo(f) == 0 && q.getInnerPhotoIndex() == photoIndex) {
                                retVal.add(q);
                                tmpList.remove(j);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        // For example, with retVal [A0, B0] and leftovers [A1, C0], A1 goes before A0, giving [A1,
        // A0, B0], and C0 has no shot match so it is appended.
        while (tmpList.size() > 0) {
            AnnotatedQuad q = tmpList.get(0);
            tmpList.remove(0);

            String shotFile = q.getShotFile().getAbsolutePath();
            //look for insertion point
            boolean found = false;
            for (int i = 0; i < retVal.size(); i++) {
                AnnotatedQuad tomb = retVal.get(i);
                String tombShotFile = tomb.getShotFile().getAbsolutePath();
                if (shotFile.compareTo(tombShotFile) == 0) {
                    retVal.add(i, q);
                    found = true;
                    break;
                }
            }

            if (!found) {
                retVal.add(q);
            }
        }

        return retVal;
    }

    /**
     * Matches names such as "Photo12_quads.txt". Group 1 is the shot's base name.
     */
    private static final Pattern PATTERN_QUAD = Pattern.compile("([Pp]hoto\\d+)_quads.txt$");

    /**
     * Returns the detection files whose shot .jpg exists beside them. It returns null for a null
     * path or when listing fails.
     */
    static File[] listQuadFiles(File albumPath) {
        if (albumPath == null) {
            return null;
        }

        return albumPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                Matcher matcher = PATTERN_QUAD.matcher(file.getName());
                if (matcher.matches()) {
                    String shotPath = matcher.group(1) + ".jpg";
                    return new File(file.getParent(), shotPath).exists();
                }
                return false;
            }
        });
    }

    /**
     * Derives shot paths from detection files (excluding potential ones) and from non-inner .jpg
     * files with "_thumb" stripped, so "Photo2_thumb.jpg" and "Photo2_quads.txt" both yield
     * Photo2.jpg once. The result is sorted by Library.getPhotoId, ascending.
     */
    public static List<String> getShotsForAlbum(List<String> fileList) {
        List<String> shotList = new ArrayList<String>();

        for (String file : fileList) {
            if (file.contains("_quads.txt") && !file.contains("potential")) {
                String shotFile = file.replaceAll("_quads.txt", ".jpg");
                if (!shotList.contains(shotFile)) {
                    shotList.add(shotFile);
                }
            }

            if (file.endsWith(".jpg") && !file.contains("inner")) {
                String shotFile = file.replaceAll("_thumb", "");
                if (!shotList.contains(shotFile)) {
                    shotList.add(shotFile);
                }
            }
        }

        Collections.sort(shotList, new Comparator<String>() {
            @Override
            public int compare(String s, String s2) {
                return Library.getPhotoId(s) < Library.getPhotoId(s2) ? -1 : 1;
            }
        });

        return shotList;
    }

    /**
     * A shot is a .jpg that is neither inner nor a thumbnail. Presence of _quads.txt is checked on
     * disk, not in fileList, so calling this again with the same list after detection reflects the
     * newly written files.
     */
    static List<String> checkForShotsWithMissingDetections(List<String> fileList) {
        List<String> shotsWithoutDetection = new ArrayList<String>();
        for (String file : fileList) {
            if (file.endsWith(".jpg") && !file.contains("inner") && !file.contains("thumb")) {
                String quadsFile = file.replaceAll(".jpg", "_quads.txt");
                if (!new File(quadsFile).exists()) {
                    shotsWithoutDetection.add(file);
                }
            }
        }

        return shotsWithoutDetection;
    }

    /**
     * Runs Algo.processPhoto on every listed shot and blocks until all tasks end. The network is
     * loaded before any task is queued.
     */
    public static void runDetectionForShots(Context context, List<String> shotsWithoutDetection, final boolean negative, final boolean detectJustOne, final ProgressListener listener) {
        QuadsCNN.loadNetworkIfNeeded(context, context.getString(R.string.algo_file_name));

        // At most two shots are processed at once, fewer on a single-core device.
        ExecutorService threadPool = Executors.newFixedThreadPool(Math.min(2, Runtime.getRuntime().availableProcessors()));
        _detectionProgress  = 0;
        final double DEFAULT_AUTOTINT = Application.get().defaultAutoTintLevel();
        final int shotCount = shotsWithoutDetection.size();

        for (int i = 0; i < shotsWithoutDetection.size(); i++) {

            final File f = new File(shotsWithoutDetection.get(i));

            threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    // Cancellation is checked before each task starts. Tasks already running
                    // finish.
                    if (listener != null && listener.shouldCancel()) {
                        return;
                    }

                    Algo.ProcessingInfo processingInfo = new Algo.ProcessingInfo();

                    Algo.processPhoto(f, processingInfo, negative, detectJustOne, DEFAULT_AUTOTINT);

                    EventLogger.logEvent("CNN_TIME", processingInfo.CNNTime / (double)1000);

                    _detectionProgress++;

                    if (listener != null && !listener.shouldCancel()) {
                        // Reports shots done over shots queued. For example, 3 done of 6 reports
                        // 0.5.
                        listener.onProgress(ProgressListener.ProgressStage.DETECTION, (float) _detectionProgress / shotCount);
                    }
                }
            });
        }

        // No more tasks are accepted. The loop then waits in one-minute slices until all queued
        // tasks have ended, ignoring interrupts.
        threadPool.shutdown();
        while (!threadPool.isTerminated()) {
            try {
                threadPool.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Repairs the album in full. Each time detection reduces the number of shots lacking quads,
     * the whole procedure restarts with a fresh listing. When a detection pass makes no progress,
     * the remaining steps run with those shots still undetected, so the recursion stops.
     */
    public static void fixAlbum(Context context, File albumPath, final CloudUploader cloudUploader, boolean isNegative, boolean detectJustOne, final ProgressListener progressListener) {
        List<String> fileList = new ArrayList<String>();
        try {
            // If listing fails, the NullPointerException is swallowed and the list stays empty.
            for (File f : albumPath.listFiles()) {
                fileList.add(f.getAbsolutePath());
            }
        } catch (Exception e) {
        }

        List<String> shotsWithoutDetection = checkForShotsWithMissingDetections(fileList);
        if (shotsWithoutDetection.size() > 0) {
            runDetectionForShots(context, shotsWithoutDetection, isNegative, detectJustOne, progressListener);

            if (progressListener != null && progressListener.shouldCancel()) {
                return;
            }

            // The recheck reads the disk. For example, 3 shots missing before and 1 after gives 1
            // < 3, so the fix restarts. If 3 are still missing, it continues to cropping.
            if (checkForShotsWithMissingDetections(fileList).size() < shotsWithoutDetection.size()) {
                fixAlbum(context, albumPath, cloudUploader, isNegative, detectJustOne, progressListener); //now try again
                return;
            }
        }

        if (progressListener != null && progressListener.shouldCancel()) {
            return;
        }

        List<AnnotatedQuad> allQuads = getPhotosForAlbum(fileList);

        List<AnnotatedQuad> missingExtractedPhotos = checkForMissingAndRedundantExtractedPhotos(fileList, allQuads);
        // Cropping can download shots into the directory that have no detections yet, so the
        // directory is listed again and a second detection pass follows.
        cropMissingExtractedPhotos(missingExtractedPhotos, cloudUploader, isNegative, detectJustOne, progressListener);

        fileList.clear();
        try {
            for (File f : albumPath.listFiles()) {
                fileList.add(f.getAbsolutePath());
            }
        } catch (Exception e) {
        }
        shotsWithoutDetection = checkForShotsWithMissingDetections(fileList);
        if (shotsWithoutDetection.size() > 0) {
            runDetectionForShots(context, shotsWithoutDetection, isNegative, detectJustOne, progressListener);

            if (progressListener != null && progressListener.shouldCancel()) {
                return;
            }

            if (checkForShotsWithMissingDetections(fileList).size() < shotsWithoutDetection.size()) {
                fixAlbum(context, albumPath, cloudUploader, isNegative, detectJustOne, progressListener); //now try again
                return;
            }
        }
    }

    /**
     * Builds an Album without running detection or cropping. The missing-photo check it calls
     * still deletes unreferenced files from the directory.
     */
    public static Album parseDirectory(File albumPath) {
        /**
         * if the result of this method has needsFixing == true, we need to run the following:
         * 1. the fix algorithm - to make sure all shots have detections
         * 2. check for missing extracted photos
         * 3 crop them
         */

        List<String> fileList = new ArrayList<String>();
        // A failed listing yields an album with no quads and no fix flagged.
        File[] res = albumPath.listFiles();
        boolean needFix = false;
        if (res != null) {
            for (File f : res) {
                fileList.add(f.getAbsolutePath());
            }
        }

        List<AnnotatedQuad> quadList = getPhotosForAlbum(fileList);

        List<String> shotsWithoutDetection = checkForShotsWithMissingDetections(fileList);
        if (shotsWithoutDetection.size() > 0) {
            needFix = true;
        }

        List<AnnotatedQuad> missingExtractedPhotos = checkForMissingAndRedundantExtractedPhotos(fileList, quadList);
        if (missingExtractedPhotos.size() > 0) {
            needFix = true;
        }

        return new Album(quadList, albumPath, needFix);
    }

    /**
     * Returns 0 for a null dictionary or an absent key. A present value must be an NSNumber.
     */
    private static int getInt(NSDictionary nsd, String key) {
        if (nsd == null) {
            return 0;
        }

        return nsd.containsKey(key) ? ((NSNumber) nsd.get(key)).intValue() : 0;
    }

    public List<AnnotatedQuad> getQuads() {
        return mQuads;
    }

    public File getFile() {
        return mFile;
    }

    /**
     * Returns bare names, not paths, of inner thumbnails in the folder, or null on any exception.
     */
    public static ArrayList<String> listThumbnails(File folder) {
        try {
            String[] allFiles = folder.list();
            if (allFiles == null) {
                allFiles = new String[0];
            }

            ArrayList<String> thumbnails = new ArrayList<String>();

            for (String s: allFiles) {
                if (s.endsWith("_thumb.jpg") && s.contains("inner")) {
                    thumbnails.add(s);
                }
            }

            return thumbnails;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A "CoverPhoto" entry of the form "<shot>_<index>" wins if its crop or thumbnail exists, and
     * the full crop path is returned even when only the thumbnail exists. Otherwise, among the
     * first five existing inner thumbnails in pictures, the widest aspect ratio wins. It returns
     * "" when nothing qualifies.
     */
    public static String findCoverPhoto(File albumPath, NSDictionary details, ArrayList<String> pictures) {
        if (details != null) {
            NSString coverPhoto = (NSString) details.get("CoverPhoto");
            if (coverPhoto != null) {
                try {
                    String[] split = coverPhoto.toString().split("_");
                    List<AnnotatedQuad> quads = new ArrayList<AnnotatedQuad>();
                    if (AnnotatedQuad.quadsFromFile(new File(albumPath, split[0] + "_quads.txt"), quads, null)) {
                        String ret = quads.get(Integer.parseInt(split[1])).getExtractedFile();
                        String retThumb = quads.get(Integer.parseInt(split[1])).getExtractedThumbFile();

                        if (FileUtils.pathExists(ret) || FileUtils.pathExists(retThumb)) {
                            return ret;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are read, without decoding pixels.
        options.inJustDecodeBounds = true;

        String coverPhoto = "";
        float bestAspectRatio = 0.0f;
        int checked = 0;

        for (String s : pictures) {
            if (s.endsWith("_thumb.jpg") && s.contains("_inner_")) {
                File f = new File(albumPath, s);
                if (f.exists()) {
                    BitmapFactory.decodeFile(f.getAbsolutePath(), options);

                    // For example, 400x300 gives 1.33, which beats 300x400 at 0.75.
                    float aspectRatio = options.outWidth / (float)options.outHeight;

                    checked++;

                    if (aspectRatio > bestAspectRatio) {
                        coverPhoto = f.getAbsolutePath();
                        bestAspectRatio = aspectRatio;
                    }

                    if (checked >= 5) {
                        break;
                    }
                }
            }
        }

        return coverPhoto;
    }

    /**
     * Passes the thumbnails of up to the first five quads, with the album path prefix removed,
     * because the static overload joins them back onto mFile. The result is File("") when no cover
     * is found.
     */
    public File findCoverPhoto() {
        int maxPics = Math.min(5, mQuads.size());
        ArrayList<String> pictures = new ArrayList<String>();
        try {
            for (int i = 0; i < maxPics; i++) {
                pictures.add(mQuads.get(i).getExtractedThumbFile().replace(mFile.getAbsolutePath(), ""));
            }
        } catch (Exception ignored) {
        }

        return new File(findCoverPhoto(mFile, mDetails, pictures));
    }

    /**
     * Dated albums come first, newest date first, and undated albums follow. Equal dates, and
     * pairs that are both undated, fall back to numeric album id, highest first.
     */
    public static class AlbumComparator implements Comparator<Album> {
        private int compareById(Album a1, Album a2) {
            final long albumId1 = Library.getAlbumNumericId(a1.getFile());
            final long albumId2 = Library.getAlbumNumericId(a2.getFile());
            // Takes the sign of the long difference, so large ids cannot overflow an int result.
            return (int) Math.signum(albumId1 - albumId2);
        }

        @Override
        public int compare(Album a1, Album a2) {
            if (a1.fromYear() <= MIN_YEAR && a2.fromYear() <= MIN_YEAR) {
                // both are unknown - sort by album id
                return compareById(a2, a1);
            } else if (a1.fromYear()<= MIN_YEAR && a2.fromYear() > MIN_YEAR) {
                // a2 known so put a1 (unknown) after it
                return 1;
            } else if (a1.fromYear() > MIN_YEAR && a2.fromYear() <= MIN_YEAR) {
                // a1 known so put it before
                return -1;
            }

            // both have definite dates - sort from new to old
            int year = sortIntForDate(a2.fromYear(), a2.fromMonth(), a2.fromDay()) - sortIntForDate(a1.fromYear(), a1.fromMonth(), a1.fromDay());
            // For example, 2020-05 against 2019-12-31 gives a negative value, so the 2020 album
            // sorts first.
            if (year != 0) {
                return year;
            }

            return compareById(a2, a1);
        }
    }

    /**
     * Packs year << 16 | month << 8 | day, which keeps date order while month and day stay below
     * 256. Parts at or below zero add nothing, so 2020 with unknown month sorts before 2020-01.
     * For example, (2020, 5, 0) gives 2020*65536 + 5*256 = 132384000.
     */
    public static int sortIntForDate(int year, int month, int day) {
        int val = 0;

        if (year > 0) {
            val |= (year << 16);
        }
        if (month > 0) {
            val |= (month << 8);
        }
        if (day > 0) {
            val |= (day);
        }

        return val;
    }

    public boolean getNeedsFixing() {
        return mNeedsFixing;
    }

    /**
     * True only for a present, non-empty Title. metadata must be non-null, and the value must be a
     * string.
     */
    public static boolean hasTitle(NSDictionary metadata) {
        if (!metadata.containsKey("Title")) {
            return false;
        }

        String title = (String) metadata.get("Title").toJavaObject();
        return title.length() > 0;
    }

    /**
     * Writes atomically to metadata.txt, and any write error is swallowed.
     */
    public static void saveMetadata(String photoProjPath, NSDictionary details) {
        try {
            FileUtils.atomicWritePlist(details, new File(photoProjPath, "metadata.txt"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns an empty dictionary when the file is missing, unparsable or not a dictionary.
     */
    public static NSDictionary loadMetadata(String photoProjPath) {
        NSDictionary retVal = new NSDictionary();
        try {
            retVal = (NSDictionary) PropertyListParser.parse(new File(photoProjPath, "metadata.txt"));
        } catch (Exception ignored) {
        }

        return retVal;
    }

    /**
     * Falls back to the localized "Untitled album" text when no non-empty Title is present.
     */
    public static String getTitle(NSDictionary nsd) {
        if (hasTitle(nsd)) {
            return (String) nsd.get("Title").toJavaObject();
        } else {
            return StringsLocalizer.localize("Untitled album");
        }
    }

    /**
     * True only for a positive numeric AudioLength. A non-numeric value gives false.
     */
    public static boolean hasAudio(NSDictionary details) {
        if (!details.containsKey("AudioLength")) {
            return false;
        }

        try {
            return ((NSNumber)details.get("AudioLength")).intValue() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    public boolean hasAudio() {
        return hasAudio(mDetails);
    }

    public String getTitle() {
        return getTitle(mDetails);
    }

    /**
     * A null or empty title removes the key. The change stays in memory until resaveMetadata.
     */
    public void setTitle(String title) {
        if (title == null || title.length() == 0) {
            mDetails.remove("Title");
        } else {
            mDetails.put("Title", title);
        }
    }

    public boolean hasTitle() {
        if (!mDetails.containsKey("Title")) {
            return false;
        }

        String title = (String) mDetails.get("Title").toJavaObject();
        return title.length() > 0;
    }

    public File metadataFile() {
        return new File(getFile(), "metadata.txt");
    }

    public void reloadMetadata() {
        mDetails = loadMetadata(getFile().getAbsolutePath());
    }

    /**
     * mDetails is replaced before saving. A null or empty dictionary deletes metadata.txt instead
     * of writing an empty file.
     */
    public boolean resaveMetadata(NSDictionary details) {
        mDetails = details;
        if (details == null || details.size() <= 0) {
            return FileUtils.deleteFile(metadataFile(), true);
        }

        return FileUtils.atomicWritePlist(mDetails, metadataFile());
    }

    public boolean resaveMetadata() {
        return resaveMetadata(mDetails);
    }

    /**
     * The album id is the directory name.
     */
    public String getId() {
        return getFile().getName();
    }

    /**
     * Reads "name" from each dictionary in the Friends array. A malformed entry stops reading and
     * returns the names gathered so far.
     */
    public static List<String> getFriends(NSDictionary nsd) {
        ArrayList<String> retVal = new ArrayList<String>();

        try {
            if (nsd.containsKey("Friends")) {
                NSArray friends = (NSArray) nsd.get("Friends");
                for (int i = 0; i < friends.count(); i++) {
                    NSDictionary friendDict = (NSDictionary) friends.objectAtIndex(i);
                    retVal.add((String) friendDict.get("name").toJavaObject());
                }
            }
        } catch (Exception ignored) {
        }

        return retVal;
    }

    public NSDictionary metadata() {
        return mDetails;
    }

    public int fromYear() {
        return getInt(mDetails, "Year");
    }

    public int fromMonth() {
        return getInt(mDetails, "Month");
    }

    public int fromDay() {
        return getInt(mDetails, "Day");
    }

    /**
     * Stores each quad's reorder id as an XML plist array in reorder.txt, written atomically,
     * which getPhotosForAlbum reads back to order photos. It returns false for null input or on
     * any failure.
     */
    public boolean saveReorder(List<AnnotatedQuad> quads) {
        if (quads == null) {
            return false;
        }

        File albumReorderFile = new File(mFile.getAbsolutePath(), "/reorder.txt");

        int size = quads.size();
        NSArray retVal = new NSArray(size);
        for (int i = 0; i < size; i++) {
            retVal.setValue(i, new NSString(quads.get(i).getReorderId()));
        }

        boolean retFlag = false;

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            PropertyListParser.saveAsXML(retVal, os);
            retFlag = FileUtils.atomicWriteFile(os.toByteArray(), albumReorderFile);
        } catch (Exception ignored) {
        } finally {
            try {
                os.close();
            } catch (Exception ignored) {
            }
        }

        return retFlag;
    }

    /**
     * Progress values run from 0 to 1 within a stage. shouldCancel is polled between units of
     * work, and long loops stop when it returns true.
     */
    public interface ProgressListener {
        enum ProgressStage {DETECTION, CROPPING, SAVING}

        void onProgress(ProgressStage stage, float progress);

        boolean shouldCancel();
    }
}
