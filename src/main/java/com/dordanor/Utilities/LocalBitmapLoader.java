/*
 * Loads bitmaps from local files or http(s) URLs on a bounded worker pool and caches them by the
 * first path of each request, weighted at four bytes per pixel. load() returns a cached BitmapRef
 * at once when the entry is finished, its files' stat snapshots are unchanged and the ref is
 * valid; otherwise it schedules a decode and delivers the result through OnBitmapLoaded. Each
 * cached entry holds one reference on its BitmapRef, taken in the pool callback and released by
 * the cache's cleanup handler. The static loadBitmapFrom* helpers do the decoding and can be used
 * without a loader instance.
 */
package com.dordanor.Utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;

import com.dordanor.Application;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class LocalBitmapLoader {

    /**
     * Snapshot contract used to decide whether a cached bitmap's source files were touched since
     * it was decoded.
     */
    abstract static class AbstractFileState {
        abstract public boolean saveState();

        abstract public boolean hasChanged();
    }

    /**
     * Remembers the last Os.stat result for one path; a null snapshot stands for a file that could
     * not be stat'ed.
     */
    static class FileState extends AbstractFileState {
        public FileState(String filePath) {
            mPath = filePath;
            saveState();
        }

        public FileState(File file) {
            this(file.getAbsolutePath());
        }

        @Override
        public boolean saveState() {
            try {
                mStat = Os.stat(mPath);
                return true;
            } catch (ErrnoException e) {
                return false;
            }
        }

        /**
         * Compares a fresh stat with the stored one and then stores the fresh one, so a second
         * call returns false unless the file changed again. A file that is missing both times
         * counts as unchanged, and one that appears or disappears counts as changed.
         */
        @Override
        public boolean hasChanged() {
            StructStat newStat = null;
            boolean sameStat;

            try {
                newStat = Os.stat(mPath); // will throw in case the file does not exist
            } catch (ErrnoException e) {
            }

            sameStat = structStatEqual(newStat, mStat);
            mStat = newStat;
            return !sameStat;
        }

        private StructStat mStat;
        private String mPath;


        /**
         * Two nulls or the same object are equal. Otherwise every stat field must match, including
         * st_atime, so an access that updates the access time counts as a change.
         */
        static public boolean structStatEqual(StructStat s1, StructStat s2) {
            if (s1 == s2) return true;

            // one is null but not both
            if (s1 == null && s2 != null ||
                s1 != null && s2 == null)
                return false;

            return
                    (s1.st_dev == s2.st_dev) &&
                    (s1.st_ino == s2.st_ino) &&
                    (s1.st_mode == s2.st_mode) &&
                    (s1.st_nlink == s2.st_nlink) &&
                    (s1.st_uid == s2.st_uid) &&
                    (s1.st_gid == s2.st_gid) &&
                    (s1.st_rdev == s2.st_rdev) &&
                    (s1.st_size == s2.st_size) &&
                    (s1.st_atime == s2.st_atime) &&
                    (s1.st_mtime == s2.st_mtime) &&
                    (s1.st_ctime == s2.st_ctime) &&
                    (s1.st_blksize == s2.st_blksize) &&
                    (s1.st_blocks == s2.st_blocks);
        }
    }

    static class FileStateSet extends AbstractFileState {

        public FileStateSet(String[] filePaths) {
            mFileStates = new FileState[filePaths.length];

            for (int i = 0; i < filePaths.length; i++) {
                mFileStates[i] = new FileState(filePaths[i]);
            }
        }

        public FileStateSet(File[] files) {
            mFileStates = new FileState[files.length];

            for (int i = 0; i < files.length; i++) {
                mFileStates[i] = new FileState(files[i]);
            }
        }

        @Override
        public boolean saveState() {
            boolean changed = false;

            for (FileState fileState : mFileStates) {
                changed = changed || fileState.saveState();
            }
            return changed;
        }

        @Override
        public boolean hasChanged() {
            for (FileState fileState : mFileStates) {
                if (fileState.hasChanged()) {
                    return true;
                }
            }

            return false;
        }

        private FileState[] mFileStates;
    }

    /**
     * Cache value for one key; finished, bitmapRef and fileState are filled together in the pool
     * callback, and until then the entry sits in the cache with weight 0.
     */
    private static class Entry {
        boolean    finished = false;
        boolean    cancelled = false;
        BitmapRef  bitmapRef;
        FileStateSet fileState;
    }

    public interface OnBitmapLoaded {
        public void onBitmapLoaded(String path, BitmapRef bitmapRef);
    }


    /**
     * The default cache limit is 15 * 1024 * 1024 = 15,728,640 weight units, which at four bytes
     * per pixel is about 3.9 million cached pixels. A null worker name gives the thread name
     * "LocalBitmapLoader", and "thumbs" gives "LocalBitmapLoader: thumbs".
     */
    public LocalBitmapLoader(String workerName) {

        mCachedBitmaps.setMaxWeight(15 * 1024 * 1024);
        mCachedBitmaps.setCleanupHandler(new WeightedCache.CleanupHandler<String, Entry>() {
            @Override
            public void cleanup(String key, Entry value, Number weight) {
                // Releases the reference the cache took on this bitmap when the entry leaves the
                // cache.
                if (value.bitmapRef != null) {
                    value.bitmapRef.decrement();
                }
            }
        });

        if (workerName == null) workerName = "";
        else workerName = ": " + workerName;
        mThreadPool.setWorkerName("LocalBitmapLoader" + workerName);
    }

    public LocalBitmapLoader() {
        this(null);

    }

    public void setTaskLimit(int taskLimit) {
        mThreadPool.setTaskLimit(taskLimit);
    }

    public void setCacheSize(long maxCacheWeightInBytes) {
        mCachedBitmaps.setMaxWeight(maxCacheWeightInBytes);
    }

    public void setShortAxisSize(int shortAxisSize) {
        mShortAxis = shortAxisSize;
    }

    public int getShortAxisSize() {
        return mShortAxis;
    }

    /**
     * mMaxSize is compared with a pixel count in resizeBitmap, so these limits are 25,165,824 and
     * 5,242,880 pixels. totalMem is divided by 2^20 with long division to get whole megabytes; a
     * device reporting 3 GB gives 3072 and keeps the larger limit.
     */
    public void setDefaultMaxSize() {
        mMaxSize = 24 * 1024 * 1024L;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) Application.get().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        double totalMegs = mi.totalMem / 0x100000L;

        if (totalMegs < 2048) {
            mMaxSize = 5 * 1024 * 1024L;
        }
    }

    public void setMaxSize(long maxImageSize) {
        mMaxSize = maxImageSize;
    }

    public void clearCache() {
        mCachedBitmaps.clear();
    }

    /**
     * The pool is terminated before bitmaps are recycled and then replaced with a new one, so the
     * loader can schedule work again afterwards. Each entry's bitmapRef is set to null before
     * clear(), so the cleanup handler finds nothing to decrement.
     */
    public void recycleAllBitmaps() {
        mThreadPool.terminate();

        for (Entry entry : mCachedBitmaps.allValues()) {
            BitmapRef bitmapRef = entry.bitmapRef;

            if (bitmapRef != null) {
                Bitmap bitmap = bitmapRef.get();

                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmapRef.set(null);
                }
            }
            entry.bitmapRef = null;
        }

        mCachedBitmaps.clear();
        mThreadPool = new BoundedThreadPool<>();
    }

    public void invalidate(File file) {
        invalidate(file.getAbsolutePath());
    }

    public void invalidate(final String path) {
        mCachedBitmaps.delete(path);
    }

    /**
     * Matching is a plain string prefix test on the cached keys.
     */
    public void invalidateDirectory(final String path) {
        for (String key : mCachedBitmaps.allKeys()) {
            if (key.startsWith(path)) {
                invalidate(key);
            }
        }
    }

    /**
     * paths lists alternatives tried in order, and only paths[0] is the cache key, so requests
     * that share a first path share one entry.
     */
    public BitmapRef load(String[] paths, final OnBitmapLoaded callback) {

        if (paths == null || paths.length <= 0)
            return null;

        final String key = paths[0]; // save for callback
        final String[] copyPaths = paths;

        final Entry value = mCachedBitmaps.get(key);

        // All three checks must pass to skip decoding; a changed file, an unfinished load or an
        // invalid ref falls through and reschedules.
        if (value != null && value.finished) {
            if (!value.fileState.hasChanged()) {
                if (value.bitmapRef != null && value.bitmapRef.isValid()) {
                    return value.bitmapRef;
                }
            }
        }

        // The short axis is copied now so a later setShortAxisSize does not affect this job, while
        // mMaxSize is read when the job runs.
        final int size = mShortAxis;
        // Reusing the existing entry keeps its old bitmapRef available to callers until the new
        // decode replaces it.
        final Entry newEntry = (value != null ? value : new Entry());

        // Inserted with weight 0 so the key is present while the decode runs; updateValue sets the
        // real weight once the bitmap exists.
        mCachedBitmaps.add(key, newEntry, 0);

        mThreadPool.schedule(key, new BoundedThreadPool.Job() {
            @Override
            public Object run() {
                return loadBitmapFromPaths(copyPaths, size, mMaxSize);
            }
        }, new BoundedThreadPool.Callback() {
            @Override
            public void onTicketMarked(BoundedThreadPool.Ticket ticket) {
                int weight = 0;

                if (newEntry.cancelled) {
                    return;
                }

                Bitmap bitmap = (Bitmap) ticket.getResult();

                if (bitmap != null) {
                    // Four bytes per pixel; for example, 1000 x 800 gives a weight of 3,200,000.
                    weight = bitmap.getWidth() * bitmap.getHeight() * 4;
                }

                newEntry.bitmapRef = new BitmapRef(bitmap);
                newEntry.finished = true;
                // The stat snapshot is taken after decoding, so hasChanged later compares against
                // the file as it was when the entry was filled.
                newEntry.fileState = new FileStateSet(copyPaths);

                newEntry.bitmapRef.increment(); // for cache
                mCachedBitmaps.updateValue(key, newEntry, weight);

                if (callback != null) callback.onBitmapLoaded(key, newEntry.bitmapRef);
                newEntry.bitmapRef.decrement(); // remove temp
            }
        });

        // On a cache miss this is null; on a stale hit it is the previous bitmap. The fresh result
        // arrives only through the callback.
        if (value != null)
            return value.bitmapRef;
        else
            return null;
    }

    public BitmapRef load(String path, final OnBitmapLoaded callback) {
        return load(new String[] { path }, callback);
    }

    public BitmapRef load(File[] files, final OnBitmapLoaded callback) {
        if (files == null || files.length <= 0) return null;

        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) paths[i] = files[i].getAbsolutePath();
        return load(paths, callback);
    }

    public BitmapRef load(File file, final OnBitmapLoaded callback) {
        return load(file.getAbsolutePath(), callback);
    }

    /**
     * Returns a finished entry's ref without checking its files or the ref's validity, and never
     * starts a load.
     */
    public BitmapRef get(String path) {
        if (path == null)
            return null;

        Entry value = mCachedBitmaps.get(path);

        if (value != null && value.finished)
            return value.bitmapRef;
        else
            return null;
    }

    public BitmapRef get(String[] paths) {
        if (paths == null || paths.length <= 0) return null;
        return get(paths[0]);
    }

    public BitmapRef get(File file) {
        if (file == null) return null;
        return get(file.getAbsolutePath());
    }

    public BitmapRef get(File[] files) {
        if (files == null || files.length <= 0) return null;
        return get(files[0]);
    }

    public boolean contains(String path) {
        if (path == null)
            return false;

        return mCachedBitmaps.contains(path);
    }

    public boolean contains(File file) {
        if (file == null)
            return false;

        return mCachedBitmaps.contains(file.getAbsolutePath());
    }


    /**
     * With size <= 0 the whole image is decoded, using TurboJpeg for "jpg" or "jpeg" extensions
     * and BitmapFactory otherwise. With size > 0 a scaled decode runs only if the path exists. Any
     * exception gives null.
     */
    public static Bitmap loadBitmapFromPath(String path, int size) {
        if (path == null)
            return null;

        try {
            if (size <= 0) {
                String extension = FileUtils.getExtension(path);
                boolean isJpg = extension.equals("jpg") || extension.equals("jpeg");

                return isJpg ? TurboJpeg.decodeFile(path) : BitmapFactory.decodeFile(path);
            }
            else {
                if (FileUtils.pathExists(path)) {
                    return UIUtils.createScaledBitmapFromPath(path, size);
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * With size <= 0 the URL stream is decoded at full size; otherwise UIUtils does a scaled
     * decode from the URL. Any exception gives null.
     */
    public static Bitmap loadBitmapFromNetwork(String url, int size) {
        if (url == null)
            return null;

        try {
            if (size <= 0) {
                InputStream input = new URL(url).openStream();

                if (input != null) {
                    return BitmapFactory.decodeStream(input);
                }
            }
            else {
                return UIUtils.createScaledBitmapFromPath(url, size, true);
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static Bitmap loadBitmapFromPaths(String[] paths, int size, float maxImageSize) {
        if (paths == null || paths.length == 0) return null;
        Bitmap bitmap = null;

        for (String path : paths) {
            boolean isNetwork = path.toLowerCase().startsWith("https://") || path.toLowerCase().startsWith("http://");

            if (isNetwork) {
                bitmap = loadBitmapFromNetwork(path, size);
            }
            else {
                bitmap = loadBitmapFromPath(path, size);
            }

            if (bitmap != null) {
                if (maxImageSize > 0) {
                    return resizeBitmap(bitmap, maxImageSize);
                }
                else {
                    return bitmap;
                }
            }
        }

        return null;
    }

    /**
     * maxImageSize is a pixel count. A 4000 x 3000 image has 12,000,000 pixels; against 5,242,880
     * the ratio is about 0.437 and both sides are multiplied by it. The source bitmap is recycled
     * once the scaled copy exists.
     */
    private static Bitmap resizeBitmap(Bitmap bitmap, float maxImageSize) {
        int num_pixels = bitmap.getHeight() * bitmap.getWidth();
        if (num_pixels <= maxImageSize) {
            return bitmap;
        }

        float ratio = maxImageSize / num_pixels;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                                                  (int) (bitmap.getWidth() * ratio),
                                                  (int) (bitmap.getHeight() * ratio),
                                                  true);
        bitmap.recycle();
        return scaled;
    }

    public static Bitmap loadBitmapFromPaths(File[] files, int size) {
        return loadBitmapFromPaths(files, size, 0);
    }

    public static Bitmap loadBitmapFromPaths(File[] files, int size, float maxImageSize) {
        if (files == null || files.length <= 0) return null;

        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) paths[i] = files[i].getAbsolutePath();
        return loadBitmapFromPaths(paths, size, maxImageSize);
    }

    private BoundedThreadPool<String> mThreadPool = new BoundedThreadPool<>();
    private WeightedCache<String, Entry> mCachedBitmaps = new WeightedCache<>();
    private int mShortAxis = 0;
    private long mMaxSize = 0;
}
