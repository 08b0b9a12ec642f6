/*
 * Wraps a native quad detector: the network asset is resolved to a file path, loaded into the
 * native code, and then used by detectQuads on bitmaps.
 */
package com.dordanor.Core;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.Semaphore;

public final class QuadsCNN
{
	/**
	 * Lets only one thread at a time resolve or copy the network file.
	 */
	static private final Semaphore gCopyLock = new Semaphore(1);

	public static native void setupQSML();

	public static native Quad[] detectQuads(Bitmap bitmap, int targetMMPX, int minContoursSidePixels);

	public static native boolean loadNetwork(String filename);

	public static native void unloadNetwork();

	static public boolean loadNetworkIfNeeded(Context context, String assetName)
	{
		// A null path means the asset is unavailable, so the method returns false without calling
		// the native loader.
		String copiedPath = copyNetworkFileIfNeeded( context, assetName);
		if (null==copiedPath)
		{
			return false;
		}
		return QuadsCNN.loadNetwork(copiedPath);
	}

	static public String copyNetworkFileIfNeeded(Context context, String assetName)
	{
		gCopyLock.acquireUninterruptibly();
		String path = FileUtils.pathForAsset(assetName, context);
		gCopyLock.release();

		return path;
	}
};
