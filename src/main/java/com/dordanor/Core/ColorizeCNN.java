/*
 * Checks device memory, finds the .obb file holding the colorization network in the app's OBB
 * directory, and passes its path to native code that loads the network and colorizes bitmaps.
 * loadNetworkIfNeeded runs its checks in order: memory, file presence, an optional version code
 * taken from the file name, then minimum size. Only after all of them pass does it call
 * loadNetwork, and it returns the first failing RESULT. copyNetworkFileIfNeeded runs one caller at
 * a time under a one-permit semaphore, looks up the same file and reports its presence to native
 * code through setNetworkCopied.
 */
package com.dordanor.Core;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

public final class ColorizeCNN {
	/**
	 * 512 * 1024 * 1024 = 536,870,912 bytes, compared against ActivityManager.MemoryInfo.totalMem,
	 * the device's total RAM.
	 */
	public static final long MIN_MEM = 1024 * 1024 * 512;
	/**
	 * Files shorter than 100,000,000 bytes are rejected as NETWORK_TOO_SMALL before any native
	 * load is tried.
	 */
	public static final long MIN_NETWORK_SIZE = 100000000L;
	public enum RESULT {
		SUCCESS,
		LOAD_FAILURE,
		INSUFFICIENT_MEMORY,
		FILE_NOT_FOUND,
		NETWORK_TOO_SMALL
	};

	/**
	 * Used only by copyNetworkFileIfNeeded, which acquires it uninterruptibly and releases it in
	 * its finally block.
	 */
	private static final Semaphore gCopyLock = new Semaphore(1);

	public static native boolean loadNetwork(String networkPath);
	public static native void unloadNetwork();
	public static native int colorize(Bitmap bitmap);

	public static boolean isMemorySupported(Context context) {
		return getDeviceMemory(context) >= MIN_MEM;
	}

	public static long getDeviceMemory(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.totalMem;
	}

	public static File getLocalNetworkFile(final Context context) {
		File mediaDir = context.getObbDir();
		File[] foundFiles = mediaDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				name = name.toLowerCase();
				// Matches names that start with main and end with the package name plus .obb,
				// ignoring case on both sides.
				return name.startsWith("main") && name.endsWith(context.getPackageName().toLowerCase() + ".obb");
			}
		});
		// listFiles returns null when the directory cannot be listed, and that case is treated the
		// same as no match.
		if (foundFiles == null || foundFiles.length == 0)
			return null;
		// If several files match, the first in listFiles order wins, and File.listFiles does not
		// guarantee any order.
		return foundFiles[0];
	}

	public static RESULT loadNetworkIfNeeded(Context context, AtomicLong outVersionCode) {
		// Check memory is enough
		RESULT result = RESULT.SUCCESS;
		if (!isMemorySupported(context)) {
			return RESULT.INSUFFICIENT_MEMORY;
		}

		// Check network file exists
		File localFile = getLocalNetworkFile(context);
		if (localFile == null || !localFile.exists()) {
			return RESULT.FILE_NOT_FOUND;
		}

		// Extract the version code
		if (outVersionCode != null) {
			try {
				// For a name such as main.123.<package>.obb, dropping five characters leaves
				// 123.<package>.obb, and the text before the next dot gives 123. A name without
				// that dot makes substring throw, which is caught below and leaves outVersionCode
				// unchanged.
				String mainObbCaption = localFile.getName().toLowerCase().substring(5);
				int dotPos = mainObbCaption.indexOf(".");
				String versionCodeStr = mainObbCaption.substring(0, dotPos);
				long versionCode = Long.parseLong(versionCodeStr);
				outVersionCode.set(versionCode);
			}
			catch (Exception ex)
			{
				/// Failing to extract the version code is not fatal, so we log and eat any exception
				/// that we get.
				Log.w("ColorizeCNN", "Unable to extract version code from network file: " + ex.getMessage());
			}
		}

		// Check network is of a valid size
		if (localFile.length() < MIN_NETWORK_SIZE) {
			return RESULT.NETWORK_TOO_SMALL;
		}

		// Native code is told the file is present before the load is tried, so this flag stays set
		// even when loadNetwork then fails.
		setNetworkCopied(true);

		// load the network
		if (!loadNetwork(localFile.getAbsolutePath())) {
			result = RESULT.LOAD_FAILURE;
		}

		return result;
	}

	public static String copyNetworkFileIfNeeded(Context context) {
		// Only one caller at a time may check the network file
		gCopyLock.acquireUninterruptibly();
		try {
			String result = null;

			File localFile = getLocalNetworkFile(context);
			setNetworkCopied(localFile != null && localFile.exists());
			if (localFile != null) {
				result = localFile.getAbsolutePath();
			}

			return result;
		} finally {
			gCopyLock.release();
		}
	}

	private static native void setNetworkCopied(boolean copied);
}
