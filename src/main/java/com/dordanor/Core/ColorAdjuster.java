/*
 * Holds a set of image color-adjustment settings and hands the pixel work to native code. The
 * static block sets up the native side and reads the curve point limit before any instance exists.
 * Each instance carries scalar settings plus one main curve and three per-channel curves, each
 * backed by a fixed array of reusable points. loadFromNSDictionary and toNSDictionary move these
 * settings to and from a property-list dictionary using matching keys. A network file is copied
 * from the app assets into the cache under a lock, its copied state is reported to native code,
 * and its path is then handed to loadNetwork.
 */
package com.dordanor.Core;

import android.content.Context;
import android.graphics.Bitmap;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.concurrent.Semaphore;

public final class ColorAdjuster
{
	/**
	 * Filled once from native code by the static block below, after it has run _setupNative.
	 * Every CurvesControlPoints array is sized by this value, so it can't change for the life of
	 * the process.
	 */
	public static final int MAX_CURVES_CONTROL_POINTS;

	/**
	 * Binary semaphore with one permit, so only one thread at a time runs the asset copy and the
	 * native setNetworkCopied call in copyNetworkFileIfNeeded.
	 */
	private static final Semaphore gCopyLock = new Semaphore(1);

	public static final class Point
	{
		public double x;
		public double y;
	}

	public static final class RGBAColor implements Cloneable
	{
		public double r;
		public double g;
		public double b;
		public double a;

		@Override
		public RGBAColor clone()
		{
			try
			{
				return (RGBAColor)super.clone();
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}

	/**
	 * Fixed-capacity list of curve points: the array always holds MAX_CURVES_CONTROL_POINTS
	 * allocated points, and mSize marks how many of them are in use.
	 */
	public static final class CurvesControlPoints
	{
		private int mSize;
		private final Point[] mPoints = new Point[MAX_CURVES_CONTROL_POINTS];

		public CurvesControlPoints()
		{
			for (int i = 0; i < mPoints.length; i++)
				mPoints[i] = new Point();
		}

		public int size()
		{
			return mSize;
		}

		/**
		 * Returns the stored Point itself rather than a copy, so deserializePoint writes straight
		 * into the curve.
		 */
		public Point get(int i)
		{
			if (i < 0 || i >= mSize)
				throw new IndexOutOfBoundsException();

			return mPoints[i];
		}

		/**
		 * Clamps to the capacity: with a limit of 16, a size of 20 becomes 16. A negative size is
		 * kept as is, so get then rejects every index.
		 */
		public void setSize(int size)
		{
			mSize = Math.min(MAX_CURVES_CONTROL_POINTS, size);
		}
	}

	public static boolean loadNetworkIfNeeded(final Context context)
	{
		final String strPath = copyNetworkFileIfNeeded(context);

		// Yields false without calling into native code when the copy step returned no path.
		return strPath == null ? false : loadNetwork(strPath);
	}

	public static String copyNetworkFileIfNeeded(final Context context)
	{
		gCopyLock.acquireUninterruptibly();
		// Reuses the cached copy when one already exists and otherwise copies the asset first;
		// null means the copy failed, and that result is what gets reported to native code.
		final String strRet = FileUtils.pathForAsset("TintDensenet.bin", context);
		setNetworkCopied(strRet != null);
		gCopyLock.release();

		return strRet;
	}

	private static native void _setupNative();

	/**
	 * Must run before any other native method of this class, including getMaxCurvesControlPoints.
	 */
	static 
	{
		_setupNative();
		// Assigned only here; instances can't be built before class initialization ends, so every
		// CurvesControlPoints array is sized with this final value.
		MAX_CURVES_CONTROL_POINTS = getMaxCurvesControlPoints();
	}

	public static native int getMaxCurvesControlPoints();

	public static native boolean loadNetwork(final String strNetworkPath);

	public static native void unloadNetwork();

	private static native void setNetworkCopied(final boolean bCopied);

	/**
	 * Every curve object, each with its own full point array, is allocated before reset() runs.
	 */
	public ColorAdjuster()
	{
		AutoTint = new RGBAColor();
		CurvesControlPoints_2 = new CurvesControlPoints();
		CurvesControlPointsRGB = new CurvesControlPoints[3];
		for (int i = 0; i < CurvesControlPointsRGB.length; i++)
			CurvesControlPointsRGB[i] = new CurvesControlPoints();

		reset();
	}

	public native void reset();

	/**
	 * Returns a native long; calcAutoExposureAndContrast, apply and unlockBitmap each take a long
	 * pNativeInstance.
	 */
	public native long lockBitmap(final Bitmap bitmap);

	public native boolean calcAutoExposureAndContrast(final long pNativeInstance);

	private native boolean apply(final long pNativeInstance, final boolean bApplyTint, final int argbColor);

	/**
	 * Always passes false for bApplyTint.
	 */
	public boolean apply(final long pNativeInstance, final int argbColor)
	{
		return apply(pNativeInstance, false, argbColor);
	}

	public native boolean unlockBitmap(final long pNativeInstance);

	/**
	 * Overwrites pointObj in place; X and Y must both be present as NSNumber values.
	 */
	void deserializePoint(final NSDictionary pointDict, final Point pointObj)
	{
		pointObj.x = ((NSNumber)pointDict.objectForKey("X")).doubleValue();
		pointObj.y = ((NSNumber)pointDict.objectForKey("Y")).doubleValue();
	}

	private NSDictionary serializePoint(final Point pointObj)
	{
		NSDictionary retDict = new NSDictionary();

		retDict.put("X", new NSNumber(pointObj.x));
		retDict.put("Y", new NSNumber(pointObj.y));

		return retDict;
	}

	public void loadFromNSDictionary(final NSDictionary options)
	{
		// Starts from reset(), so anything the dictionary doesn't set keeps its reset value; a
		// null dictionary only resets.
		reset();

	    if (options != null)
	    {
			// Each scalar key must be present as an NSNumber, since the cast result is unboxed
			// directly.
			AutoBrightness = ((NSNumber)options.objectForKey("AutoBrightness")).doubleValue();
			AutoContrast = ((NSNumber)options.objectForKey("AutoContrast")).doubleValue();
			AutoLevel = ((NSNumber)options.objectForKey("AutoLevel")).doubleValue();
			AutoTintLevel = ((NSNumber)options.objectForKey("AutoTintLevel")).doubleValue();

			Contrast = ((NSNumber)options.objectForKey("Contrast")).doubleValue();
			Brightness = ((NSNumber)options.objectForKey("Brightness")).doubleValue();
			RangeStart = ((NSNumber)options.objectForKey("RangeStart")).doubleValue();
			RangeEnd = ((NSNumber)options.objectForKey("RangeEnd")).doubleValue();
			Gamma = ((NSNumber)options.objectForKey("Gamma")).doubleValue();

			Highlights = ((NSNumber)options.objectForKey("Highlights")).doubleValue();
			Shadows = ((NSNumber)options.objectForKey("Shadows")).doubleValue();
			Saturation = ((NSNumber)options.objectForKey("Saturation")).doubleValue();
			WhiteBalance = ((NSNumber)options.objectForKey("WhiteBalance")).doubleValue();
			Tint = ((NSNumber)options.objectForKey("Tint")).doubleValue();
			Vibrance = ((NSNumber)options.objectForKey("Vibrance")).doubleValue();

			OffsetRed = ((NSNumber)options.objectForKey("OffsetRed")).doubleValue();
			OffsetGreen = ((NSNumber)options.objectForKey("OffsetGreen")).doubleValue();
			OffsetBlue = ((NSNumber)options.objectForKey("OffsetBlue")).doubleValue();

			final NSDictionary curvesDict = (NSDictionary)options.objectForKey("Curves");
			if (curvesDict != null)
			{
				int iPointCount = ((NSNumber)curvesDict.objectForKey("ControlPointsCount")).intValue();
				// A count of zero or one above the limit skips this curve, which then keeps its
				// reset state. For a count in range, the size is set first because get rejects
				// indexes past the current size.
				if (iPointCount > 0 && iPointCount <= MAX_CURVES_CONTROL_POINTS)
				{
					CurvesControlPoints_2.setSize(iPointCount);
					for (int i = 0; i < iPointCount; i++)
						deserializePoint((NSDictionary)curvesDict.objectForKey(String.format("Point%d", i)), CurvesControlPoints_2.get(i));
				}

				for (int c = 0; c < 3; c++)
				{
					// Channel c's points are keyed by the channel digit followed by the point
					// index: c = 1, i = 12 gives PointRGB112. Since c is always a single digit,
					// the keys don't collide.
					iPointCount = ((NSNumber)curvesDict.objectForKey(String.format("ControlPointsRGBCount%d", c))).intValue();
					if (iPointCount > 0 && iPointCount <= MAX_CURVES_CONTROL_POINTS)
					{
						CurvesControlPointsRGB[c].setSize(iPointCount);
						for (int i = 0; i < iPointCount; i++)
							deserializePoint((NSDictionary)curvesDict.objectForKey(String.format("PointRGB%d%d", c, i)), CurvesControlPointsRGB[c].get(i));
					}
				}
			}
	    }
	}

	public NSDictionary toNSDictionary()
	{
	    NSDictionary options = new NSDictionary();
	    NSDictionary curvesDict = new NSDictionary();

		// Counts and points use the same keys that loadFromNSDictionary reads. A curve of size 0
		// writes only its count, and loading then skips that curve.
		curvesDict.put("ControlPointsCount", new NSNumber(CurvesControlPoints_2.size()));
		for (int i = 0; i < CurvesControlPoints_2.size(); i++) 
		{
	        final Point point = CurvesControlPoints_2.get(i);
	        curvesDict.put(String.format("Point%d", i), serializePoint(point));
	    }

	    for (int c = 0; c < 3; c++)
	    {
			curvesDict.put(String.format("ControlPointsRGBCount%d", c), new NSNumber(CurvesControlPointsRGB[c].size()));

			for (int i = 0; i < CurvesControlPointsRGB[c].size(); i++)
			{
		        final Point point = CurvesControlPointsRGB[c].get(i);
		        curvesDict.put(String.format("PointRGB%d%d", c, i), serializePoint(point));
		    }
	    }

	 	options.put("AutoContrast", new NSNumber(AutoContrast));
	    options.put("AutoBrightness", new NSNumber(AutoBrightness));
	    options.put("AutoLevel", new NSNumber(AutoLevel));
	    options.put("AutoTintLevel", new NSNumber(AutoTintLevel));

	    options.put("Contrast", new NSNumber(Contrast));
	    options.put("Brightness", new NSNumber(Brightness));
	    options.put("RangeStart", new NSNumber(RangeStart));
	    options.put("RangeEnd", new NSNumber(RangeEnd));
	    options.put("Gamma", new NSNumber(Gamma));

	    options.put("Highlights", new NSNumber(Highlights));
	    options.put("Shadows", new NSNumber(Shadows));
	    options.put("Saturation", new NSNumber(Saturation));
	    options.put("WhiteBalance", new NSNumber(WhiteBalance));
	    options.put("Tint", new NSNumber(Tint));
	    options.put("Vibrance", new NSNumber(Vibrance));

	    options.put("OffsetRed", new NSNumber(OffsetRed));
	    options.put("OffsetGreen", new NSNumber(OffsetGreen));
	    options.put("OffsetBlue", new NSNumber(OffsetBlue));

	    options.put("Curves", curvesDict);

	    return options;
	}

	public double AutoContrast;
	public double AutoBrightness;
	public double AutoLevel;
	public double AutoTintLevel;
	public RGBAColor AutoTint;
	public double Vibrance;
	public double Contrast;
	public double Brightness;
	public double RangeStart;
	public double RangeEnd;
	public double Gamma;
	public double Highlights;
	public double Shadows;
	public double Saturation;
	public double WhiteBalance;
	public double Tint;
	/**
	 * Main curve, stored under the Point%d keys.
	 */
	public CurvesControlPoints CurvesControlPoints_2;
	/**
	 * Three per-channel curves, indexed 0 to 2 as c in the ControlPointsRGBCount and PointRGB
	 * keys.
	 */
	public CurvesControlPoints[] CurvesControlPointsRGB;
	public double OffsetRed;
	public double OffsetGreen;
	public double OffsetBlue;
}
