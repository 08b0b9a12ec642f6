/*
 * Encodes and decodes JPEGs through the native jpeg-turbo library, which is loaded when the class
 * is initialized. Decoding follows open, decode, close on one instance: open binds mHandle and the
 * image size that decode uses to allocate its ARGB_8888 target.
 */
package com.dordanor.Core;

import android.graphics.Bitmap;

import java.io.File;

public class TurboJpeg {

	private volatile long mHandle = 0;
	private volatile int mWidth;
	private volatile int mHeight;

	static {
		System.loadLibrary("jpeg-turbo");
	}

	public static Bitmap decodeFile(String filePath) {
		return decodeFile(new File(filePath));
	}

	public static Bitmap decodeFile(File imageFile) {
		// A null or missing file returns null, and close runs only after open has succeeded.
		if (imageFile == null || !imageFile.exists()) {
			return null;
		}
		Bitmap bmp = null;
		TurboJpeg turboJpeg = new TurboJpeg();
		if (turboJpeg.open(imageFile.getAbsolutePath())) {
			bmp = turboJpeg.decode();
			turboJpeg.close();
		}
		return bmp;
	}

	public static native boolean encodeFile(Bitmap bitmap, String filePath, int quality);

	public Bitmap decode() {
		// Without an open handle there is nothing to decode, so null is returned; the boolean from
		// decodeNative is ignored.
		if (mHandle == 0) {
			return null;
		}
		Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		bmp.setPremultiplied(true);
		decodeNative(bmp);
		return bmp;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	private native boolean decodeNative(Bitmap bitmap);

	public native boolean open(String filePath);

	public native void close();
}
