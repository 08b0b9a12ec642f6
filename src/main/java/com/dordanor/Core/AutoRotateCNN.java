/*
 * Prepares the native rotation network. Loading goes ahead only when the heap limit exceeds
 * MIN_MEM. The network asset is then resolved to a file path under a one-permit semaphore, and the
 * native side is told whether that worked before the network is loaded from the path.
 */
package com.dordanor.Core;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.Semaphore;

public final class AutoRotateCNN {
    /**
     * 4096 * 32 * 1024 is 134,217,728 bytes (128 MiB); isSupported needs strictly more heap than
     * this.
     */
    public static final long MIN_MEM = 4096 * 32 * 1024;

    private static final Semaphore gCopyLock = new Semaphore(1);

    public static boolean isSupported() {
        return (Runtime.getRuntime().maxMemory() > MIN_MEM);
    }

    public static boolean loadNetworkIfNeeded(Context context) {
        if (!isSupported()) return false;

        String path = copyNetworkFileIfNeeded(context);
        if (path != null) {
            return loadNetwork(path);
        } else {
            return false;
        }
    }

    public static String copyNetworkFileIfNeeded(Context context) {
        gCopyLock.acquireUninterruptibly();
        final String assetName = "RotationDensenet.bin";
        String path = FileUtils.pathForAsset(assetName, context);
        setNetworkCopied(path != null);
        gCopyLock.release();
        return path;
    }

    public static native boolean loadNetwork(String netfile);

    public static native int detectOrientation(Bitmap img, int disableHack);

    private static native void setNetworkCopied(boolean copied);

    public static native void unloadNetwork();
}
