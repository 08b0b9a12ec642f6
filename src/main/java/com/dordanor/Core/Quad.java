/*
 * Holds the four integer corners of a quadrilateral found in an image, and turns that region into
 * a flat, upright bitmap. The corners are stored in plist dictionaries with corner 4 under _X1/_Y1
 * and corner 3 under _X2/_Y2, and both setters read them back the same way. cropAndSaveAllSizes
 * calls cropFromBitmap, which maps the corners from a working frame whose long side is 1000 into
 * raw bitmap pixels. It then sizes the output from the perspective-corrected ratio, warps it, and
 * applies any color adjustment before the JPEGs are written.
 */
package com.dordanor.Core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;
import java.util.Map;

public class Quad {
    public int x1;
    public int y1;
    public int x2;
    public int y2;
	public int x3;
	public int y3;
	public int x4;
	public int y4;

	/**
	 * Written to the plist as Rotation only when it is non-zero, and neither setter below restores
	 * it.
	 */
	public int _predicted_angle;

	/**
	 * Euclidean distance, for example (0,0) to (3,4) gives 5.
	 */
	public static double distance2D(double x1, double y1, double x2, double y2) {
		return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	public static final class Size {
		public float width;
		public float height;
	}

	/**
	 * A null entry is skipped and its array slot is left unset. Each written quad gets a freshly
	 * constructed ColorAdjuster rather than any adjustment in use. Returns true only when
	 * atomicWriteFile reports success, and any exception is logged and yields false.
	 */
	public static boolean serializeToFile(Quad[] quads, boolean writeColorAdjust, File file) {

		NSArray quads_ns = new NSArray(quads.length);

		for (int i = 0; i < quads.length; i++) {

			Quad q = quads[i];
			if (q == null)
				continue;

			NSDictionary qdict = new NSDictionary();

			qdict.put("X1", q.x1);
			qdict.put("Y1", q.y1);
			qdict.put("X2", q.x2);
			qdict.put("Y2", q.y2);

			// Corner 4 goes under _X1/_Y1 and corner 3 under _X2/_Y2, the same mapping both
			// setters use when reading.
			qdict.put("_X1", q.x4);
			qdict.put("_Y1", q.y4);
			qdict.put("_X2", q.x3);
			qdict.put("_Y2", q.y3);

			if(q._predicted_angle != 0)
				qdict.put("Rotation", q._predicted_angle);

			if (writeColorAdjust) {
				ColorAdjuster ca = new ColorAdjuster();
				qdict.put("ColorAdjust", ca.toNSDictionary());
			}

			quads_ns.setValue(i, qdict);
		}

		NSDictionary dict = new NSDictionary();
		dict.put("Quads", quads_ns);

		boolean ok = false;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			PropertyListParser.saveAsXML(dict, baos);
			byte[] arr = baos.toByteArray();
			ok = FileUtils.atomicWriteFile(arr, file);
		} catch (Exception ex) {
			Log.w("QUAD", "Exception writing quads file: " + ex.getMessage());
		} finally {
			try {
				baos.close();
			} catch (Exception ex) {
			}
		}

		return ok;
	}

	/**
	 * A missing key fails on unboxing with NullPointerException, and a non-Number value throws
	 * ClassCastException; Rotation is not read.
	 */
	public void setPlistDict(Map<String,Object> dict) {
        x1 = ((Number)dict.get("X1")).intValue();
        y1 = ((Number)dict.get("Y1")).intValue();

        x2 = ((Number)dict.get("X2")).intValue();
        y2 = ((Number)dict.get("Y2")).intValue();

		x3 = ((Number)dict.get("_X2")).intValue();
		y3 = ((Number)dict.get("_Y2")).intValue();

		x4 = ((Number)dict.get("_X1")).intValue();
		y4 = ((Number)dict.get("_Y1")).intValue();
	}

	public void setNSDictionary(NSDictionary dict) {

		x1 = ((NSNumber)dict.get("X1")).intValue();
		y1 = ((NSNumber)dict.get("Y1")).intValue();

		x2 = ((NSNumber)dict.get("X2")).intValue();
		y2 = ((NSNumber)dict.get("Y2")).intValue();

		x3 = ((NSNumber)dict.get("_X2")).intValue();
		y3 = ((NSNumber)dict.get("_Y2")).intValue();

		x4 = ((NSNumber)dict.get("_X1")).intValue();
		y4 = ((NSNumber)dict.get("_Y1")).intValue();
	}

	/**
	 * Corners are passed in order 1 to 4 together with the frame width and height in which they
	 * are expressed.
	 */
	public double perspectiveCorrectedAspectRatio(double w, double h) {
		double[] pts = new double[] {
				x1, y1,
				x2, y2,
				x3, y3,
				x4, y4
		};

		return OpenCV.perspectiveCorrectedRatio(pts, 0, w, h);
	}

	/**
	 * The longer side is the longest of the four edges and the other side follows the corrected
	 * ratio. For example, ratio 0.75 and longest edge 400 give 300x400, or 400x300 at 90 or 270.
	 */
	public void perspectiveCorrectedSize(double w, double h, int rotation, Size out) {

		double ratio = this.perspectiveCorrectedAspectRatio(w, h);

		// The four edges in corner order 1-2, 1-4, 2-3 and 3-4; the longest one fixes the long
		// side of the output.
		double dist1 = distance2D(x1, y1, x2, y2);
		double dist2 = distance2D(x1, y1, x4, y4);
		double dist3 = distance2D(x3, y3, x2, y2);
		double dist4 = distance2D(x4, y4, x3, y3);

		double max_dist = Math.max( Math.max(dist1, dist2), Math.max(dist3, dist4) );

		// A ratio above 1 means a landscape result, so the width takes the longest edge, for
		// example ratio 2 and edge 400 give 400x200.
		out.width = (float)(ratio > 1 ? max_dist : ratio * max_dist);
		out.height = (float)(ratio > 1 ? max_dist / ratio : max_dist);

		if (rotation == 90 || rotation == 270) {
			float temp2 = out.width;
			out.width = out.height;
			out.height = temp2;
		}
	}

	public Size perspectiveCorrectedSize(double w, double h, int rotation) {

		Size out = new Size();
		perspectiveCorrectedSize(w, h, rotation, out);

		return out;
	}

	/**
	 * outPath is expected to contain _thumb.jpg: a 256 long-side thumbnail goes there, the full
	 * crop to the name with .jpg in its place, and a 1024 version to _thumb2.jpg when the long
	 * side exceeds 1200. The full crop is capped at 4000 px on its long side and 11 Mpx.
	 */
	public Bitmap cropAndSaveAllSizes(Bitmap srcmap, int exifOrientation, ColorAdjuster ca, int rotation, String outPath, boolean returnCropped, boolean mirror) {

		long start_time = System.currentTimeMillis();

		int maxSideFull = 4000;
		int maxMpx = 11;
		// cropFromBitmap returns null when the corrected size is under one pixel, and then
		// nothing is saved and null is returned.
		Bitmap cropped = cropFromBitmap(srcmap, exifOrientation, ca, rotation, maxSideFull, maxMpx, mirror);
		if (cropped == null) {
			return null;
		}

		int max_side = Math.max(cropped.getWidth(), cropped.getHeight());

		float thumbScale = 256f / (float) max_side;

		// Large crops are scaled in two steps through the 1024 version, for example 3000x2000
		// becomes 1024x682 and then 256x170. The thumbnail size still uses cropped dimensions
		// times thumbScale, so it matches what the direct path would give.
		if(max_side > 1200)
		{
			float thumbScale2 = 1024f / (float) max_side;

			long start_timex = System.currentTimeMillis();

			Bitmap temp2 = Algo.createScaledBitmap(cropped,
                (int) (cropped.getWidth() * thumbScale2),
                (int) (cropped.getHeight() * thumbScale2), true);

			Log.i("QuadTiming", String.format("Scaled thumb2 (time: %.2f)", (System.currentTimeMillis() - start_timex) / 1000.f));

            TurboJpeg.encodeFile(temp2, outPath.replaceAll("_thumb.jpg", "_thumb2.jpg"), 80);

			start_timex = System.currentTimeMillis();

			Bitmap temp = Algo.createScaledBitmap(temp2,
					(int)(cropped.getWidth() * thumbScale),
					(int)(cropped.getHeight() * thumbScale), true);

			Log.i("QuadTiming", String.format("Scaled thumb from thumb2 (time: %.2f)",(System.currentTimeMillis() - start_timex)/1000.f));

			TurboJpeg.encodeFile(temp, outPath, 80);
			temp.recycle();
			temp2.recycle();
		}
		else
		{
			long start_timex = System.currentTimeMillis();

			Bitmap temp = Algo.createScaledBitmap(cropped,
					(int)(cropped.getWidth() * thumbScale),
					(int)(cropped.getHeight() * thumbScale), true);

			Log.i("QuadTiming", String.format("Scaled thumb from full (time: %.2f)",(System.currentTimeMillis() - start_timex)/1000.f));

			TurboJpeg.encodeFile(temp, outPath, 80);
			temp.recycle();
		}

		TurboJpeg.encodeFile(cropped, outPath.replaceAll("_thumb.jpg", ".jpg"), 80);

		float elapsed = (System.currentTimeMillis() - start_time) / 1000.f;
		Log.i("QuadTiming", String.format("Saved new extracted: %d (time: %.2f)", max_side, elapsed));

        // With returnCropped false the bitmap is recycled and null is returned, the same value
        // that signals a crop too small to save.
        if (!returnCropped) {
            cropped.recycle();
            cropped = null;
        }

		Runtime.getRuntime().gc();

		Runtime.getRuntime().runFinalization();

		return cropped;
	}

	/**
	 * Axis-aligned bounds of the four corners, in the same frame as the stored coordinates.
	 */
	public RectF getBoundRect() {
        float l = Math.min(Math.min(x1, x2), Math.min(x3, x4));
        float t = Math.min(Math.min(y1, y2), Math.min(y3, y4));
        float r = Math.max(Math.max(x1, x2), Math.max(x3, x4));
        float b = Math.max(Math.max(y1, y2), Math.max(y3, y4));

		return new RectF(l, t, r, b);
    }

	public Bitmap cropFromBitmap(Bitmap srcMap, int exifOrientation, ColorAdjuster ca, int rotation, int maxSidePx, int maxMpx, boolean mirror) {
		final float maxDim = 1000f;

		int origWidth = srcMap.getWidth();
		int origHeight = srcMap.getHeight();

		// For a 90 or 270 EXIF rotation the displayed width and height are swapped relative to the
		// raw bitmap.
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ||
		    exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			origWidth = srcMap.getHeight();
			origHeight = srcMap.getWidth();
		}

		// For example, a 4000x3000 upright image gives fullScale 0.25 and a 1000x750 working
		// frame.
		float fullScale = maxDim / Math.max(origWidth, origHeight);
		float scaledWidth = origWidth * fullScale;
		float scaledHeight = origHeight * fullScale;

		// The corrected size is measured in the working frame and then divided back to source
		// pixels, for example 500x400 becomes 2000x1600 at scale 0.25.
		Size size = perspectiveCorrectedSize(scaledWidth, scaledHeight, rotation);
		size.width /= fullScale;
		size.height /= fullScale;

		// Maps working-frame coordinates in displayed orientation to raw bitmap pixels using three
		// point pairs. Orientations not handled below, such as flips, leave it as the identity.
		Matrix m1 = new Matrix();

		if (exifOrientation == ExifInterface.ORIENTATION_UNDEFINED || exifOrientation == ExifInterface.ORIENTATION_NORMAL) {
			float src[] = {
					0, 0,
					scaledWidth, 0,
					scaledWidth, scaledHeight
			};

			float dst[] = {
					0,          0,
					origWidth,  0,
					origWidth,  origHeight
			};

			m1.setPolyToPoly(src, 0, dst, 0, 3);
		}

		// The working-frame origin lands on the raw bottom-left, and the working top-right lands
		// on raw (0,0).
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			float src[] = {
					0, 0,
					scaledWidth, 0,
					scaledWidth, scaledHeight
			};

			float dst[] = {
					0,             srcMap.getHeight(),
					0,             0,
					srcMap.getWidth(), 0
			};

			m1.setPolyToPoly(src, 0, dst, 0, 3);
		}

		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			float src[] = {
					0, 0,
					scaledWidth, 0,
					scaledWidth, scaledHeight
			};

			float dst[] = {
					srcMap.getWidth(), 0,
					srcMap.getWidth(), srcMap.getHeight(),

					0,                 srcMap.getHeight()
			};
			m1.setPolyToPoly(src, 0, dst, 0, 3);
		}

		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			float src[] = {
					0, 0,
					scaledWidth, 0,
					scaledWidth, scaledHeight
			};

			float dst[] = {
					srcMap.getWidth(), srcMap.getHeight(),
					0, srcMap.getHeight(),
					0, 0
			};

			m1.setPolyToPoly(src, 0, dst, 0, 3);
		}

		float pts0[] = new float[]{
			x1, y1,
			x2, y2,
			x3, y3,
			x4, y4,
		};

		m1.mapPoints(pts0);

		Quad q_t = new Quad();
		q_t.x1 = (int)pts0[0];
		q_t.y1 = (int)pts0[1];
		q_t.x2 = (int)pts0[2];
		q_t.y2 = (int)pts0[3];
		q_t.x3 = (int)pts0[4];
		q_t.y3 = (int)pts0[5];
		q_t.x4 = (int)pts0[6];
		q_t.y4 = (int)pts0[7];

 		// The long side is capped at maxSidePx and never enlarged, for example 8000x6000 with a
 		// cap of 4000 gives 4000x3000.
 		if (maxSidePx > 0) {
 			float scale = maxSidePx / (float) Math.max(size.width, size.height);
 			if (scale > 1f) {
 				scale = 1f;
 			}

 			size.width *= scale;
 			size.height *= scale;
 		}

		// One Mpx counts as 1024*1024 pixels, and each pass shrinks both sides by 5%. For example,
		// with 11 the limit is 11534336, so 4000x3000 takes one pass to 3800x2850.
		if(maxMpx > 0) {
			int max_np = maxMpx * 1024 * 1024;

			while(size.width * size.height > max_np) {

				size.width *= 0.95f;
				size.height *= 0.95f;
			}
		}

		// Destination corners follow quad order 1 to 4: top-left, top-right, bottom-right,
		// bottom-left.
		float pts1_[] = new float[]{
			0, 0,
			size.width, 0,
			size.width, size.height,
			0, size.height,
		};

		// Corner 1 is sent to the bottom-left, which turns the content. The width and height were
		// already swapped by perspectiveCorrectedSize for 90 and 270, and any other rotation value
		// keeps the unrotated layout.
		if (rotation == 90) {
			pts1_ = new float[]{
				0,				  size.height,
				0,                0,
				size.width,       0,
				size.width,       size.height,
			};
		}
		else if (rotation == 180) {
			pts1_ = new float[]{
				size.width,       size.height,
				0,                size.height,
				0,                0,
				size.width,       0,
			};
		}

		else if (rotation == 270) {
			pts1_ = new float[]{
				size.width,       0,
				size.width,       size.height,
				0,                size.height,
				0,                0,
			};
		}

		// source quad corners followed by destination corners
		float pts0_[] = new float[16];
		System.arraycopy(pts0, 0, pts0_, 0, 8);
		System.arraycopy(pts1_, 0, pts0_, 8, 8);

		// A size under one pixel returns null before any bitmap is allocated.
		if (size.width < 1 || size.height < 1) {
			return null;
		}

		Runtime.getRuntime().runFinalization();
		Runtime.getRuntime().gc();

		Bitmap bitmap = Bitmap.createBitmap(Math.round(size.width), Math.round(size.height), Bitmap.Config.ARGB_8888);
		OpenCV.warpPerspective(srcMap, bitmap, pts0_);

		// The pointer from lockBitmap must be released with unlockBitmap after apply; mirror is
		// passed as 1 or 0.
		if (ca != null) {
			long ts1 = SystemClock.uptimeMillis();
			long ptr = ca.lockBitmap(bitmap);
			ca.apply(ptr, mirror ? 1 : 0);
			ca.unlockBitmap(ptr);
			Log.v("QuadTiming", String.format("Apply color adjustment took %.2f.", ((SystemClock.uptimeMillis() - ts1)/1000.f)));
		}

		return bitmap;
	}

	public String getExtractedShotSuffix() {

		// Corners appear in plist key order 1, 2, 4, 3, for example x1..y4 = 1..8 gives
		// _inner_1-2-3-4-7-8-5-6. Locale.ENGLISH keeps the digits ASCII.
		String str = String.format(Locale.ENGLISH, "_inner_%d-%d-%d-%d-%d-%d-%d-%d", x1, y1, x2, y2, x4, y4, x3, y3);

		return str;
	}
}
