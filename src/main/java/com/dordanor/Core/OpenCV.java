package com.dordanor.Core;

import android.graphics.Bitmap;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Bitmap operations over OpenCV. The opencv_java3 library must already be loaded
 * (Algo.loadDependenciesIfNeeded). Pixels move between a Bitmap and a 4-channel Mat (R, G, B, A)
 * through getPixels/setPixels.
 */
public final class OpenCV
{
	public enum Interpolation
	{
		/**
		 * This flag is passed straight to Imgproc.resize.
		 */
		AREA(Imgproc.INTER_AREA);

		private final int mFlag;

		Interpolation(final int flag)
		{
			mFlag = flag;
		}
	}

	/**
	 * Blur radius, in pixels, of the unsharp mask.
	 */
	private static final double UNSHARP_SIGMA = 1.0;

	/**
	 * Focal lengths, in image long sides: the usual one of a phone's main camera (a field of view
	 * of about 65 degrees), and the range an estimate from a quad must fall in to be believed.
	 */
	private static final double DEFAULT_FOCAL = 0.8;
	private static final double MIN_FOCAL = 0.5;
	private static final double MAX_FOCAL = 2.0;

	/**
	 * How much a side pair must converge, as the z part of its vanishing direction per image long
	 * side, for the focal length to be estimated from it.
	 */
	private static final double MIN_CONVERGENCE = 0.05;

	private OpenCV()
	{
	}

	/**
	 * Returns a new ARGB_8888 bitmap of width x height scaled from src.
	 */
	public static Bitmap createScaledBitmap(final Bitmap src, final int width, final int height, final Interpolation interpolation)
	{
		final Mat srcMat = toMat(src, 0, 0, src.getWidth(), src.getHeight());
		final Mat dstMat = new Mat();
		Imgproc.resize(srcMat, dstMat, new Size(width, height), 0, 0, interpolation.mFlag);

		final Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		toBitmap(dstMat, dst);

		srcMat.release();
		dstMat.release();
		return dst;
	}

	/**
	 * Sharpens the bitmap in place: bitmap + amount * (bitmap - blurred bitmap). The bitmap must be
	 * mutable.
	 */
	public static void unsharpMask(final Bitmap bitmap, final int amount)
	{
		final Mat mat = toMat(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
		final Mat blurred = new Mat();
		Imgproc.GaussianBlur(mat, blurred, new Size(0, 0), UNSHARP_SIGMA);
		// With 8-bit channels the result saturates to 0..255, and alpha is sharpened too. Amount 1
		// gives 2·bitmap − blurred.
		Core.addWeighted(mat, 1.0 + amount, blurred, -amount, 0, mat);
		toBitmap(mat, bitmap);

		mat.release();
		blurred.release();
	}

	/**
	 * Warps the quad of src whose corners are pts[0..7] (x, y pairs in the order 1, 2, 3, 4) onto
	 * the corners pts[8..15] of dst, filling the whole of dst, which must be mutable.
	 */
	public static void warpPerspective(final Bitmap src, final Bitmap dst, final float[] pts)
	{
		// Only the part of src under the quad is read, with a margin for the interpolation.
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		// Only pts[0..7], the source corners, bound the crop.
		for (int i = 0; i < 8; i += 2)
		{
			minX = Math.min(minX, pts[i]);
			maxX = Math.max(maxX, pts[i]);
			minY = Math.min(minY, pts[i + 1]);
			maxY = Math.max(maxY, pts[i + 1]);
		}
		// The 2-pixel margin gives INTER_LINEAR its neighbours at the quad's edge. The crop is
		// clamped to the bitmap.
		int left = Math.max(0, (int)Math.floor(minX) - 2);
		int top = Math.max(0, (int)Math.floor(minY) - 2);
		int right = Math.min(src.getWidth(), (int)Math.ceil(maxX) + 2);
		int bottom = Math.min(src.getHeight(), (int)Math.ceil(maxY) + 2);
		// If the quad lies wholly outside src, the crop is empty, so the whole bitmap is read
		// instead.
		if (right <= left || bottom <= top)
		{
			left = 0;
			top = 0;
			right = src.getWidth();
			bottom = src.getHeight();
		}

		final Point[] srcCorners = new Point[4];
		final Point[] dstCorners = new Point[4];
		for (int i = 0; i < 4; i++)
		{
			// The transform works on the cropped Mat, so source corners are shifted to the crop's
			// origin.
			srcCorners[i] = new Point(pts[2 * i] - left, pts[2 * i + 1] - top);
			dstCorners[i] = new Point(pts[8 + 2 * i], pts[8 + 2 * i + 1]);
		}
		final MatOfPoint2f srcQuad = new MatOfPoint2f(srcCorners);
		final MatOfPoint2f dstQuad = new MatOfPoint2f(dstCorners);
		final Mat transform = Imgproc.getPerspectiveTransform(srcQuad, dstQuad);

		final Mat srcMat = toMat(src, left, top, right - left, bottom - top);
		final Mat dstMat = new Mat();
		// BORDER_REPLICATE gives destination pixels that map outside the crop the nearest edge
		// colour, so dst is filled everywhere.
		Imgproc.warpPerspective(srcMat, dstMat, transform, new Size(dst.getWidth(), dst.getHeight()), Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE);
		toBitmap(dstMat, dst);

		srcQuad.release();
		dstQuad.release();
		transform.release();
		srcMat.release();
		dstMat.release();
	}

	/**
	 * Width / height of the rectangle whose picture has the given corners (x, y pairs in the order
	 * top-left, top-right, bottom-right, bottom-left) in a width x height image. Follows Zhang and
	 * He, "Whiteboard scanning and image enhancement", with the principal point at the image centre
	 * and square pixels. A focal length of 0 means unknown: it is then estimated from the quad, or,
	 * when the quad can't tell it (a side pair parallel in the picture, or an implausible estimate),
	 * taken as a phone camera's usual one. When the quad is degenerate, the ratio of its mean side
	 * lengths is returned.
	 */
	public static double perspectiveCorrectedRatio(final double[] corners, final double focal, final double width, final double height)
	{
		final double u0 = width / 2;
		final double v0 = height / 2;
		final double longSide = Math.max(width, height);
		// m1..m4 of the paper: top-left, top-right, bottom-left, bottom-right, centred on the
		// principal point.
		final double[] m1 = { corners[0] - u0, corners[1] - v0, 1 };
		final double[] m2 = { corners[2] - u0, corners[3] - v0, 1 };
		// corners[6..7] is bottom-left, which is m3 in the paper, so m3 and m4 take the corners
		// out of input order.
		final double[] m3 = { corners[6] - u0, corners[7] - v0, 1 };
		final double[] m4 = { corners[4] - u0, corners[5] - v0, 1 };

		final double[] m1m4 = cross(m1, m4);
		final double k2Den = dot(cross(m2, m4), m3);
		final double k3Den = dot(cross(m3, m4), m2);
		// A zero denominator means three corners are collinear, and the quad falls through to the
		// side-length ratio.
		if (k2Den != 0 && k3Den != 0)
		{
			final double k2 = dot(m1m4, m3) / k2Den;
			final double k3 = dot(m1m4, m2) / k3Den;
			final double[] n2 = { k2 * m2[0] - m1[0], k2 * m2[1] - m1[1], k2 * m2[2] - m1[2] };
			final double[] n3 = { k3 * m3[0] - m1[0], k3 * m3[1] - m1[1], k3 * m3[2] - m1[2] };
			final double n2Plane = n2[0] * n2[0] + n2[1] * n2[1];
			final double n3Plane = n3[0] * n3[0] + n3[1] * n3[1];

			double f2 = focal * focal;
			if (focal <= 0)
			{
				// Each side pair must converge enough for its vanishing point to be measured.
				final boolean converging = Math.abs(n2[2]) * longSide >= MIN_CONVERGENCE * Math.sqrt(n2Plane)
					&& Math.abs(n3[2]) * longSide >= MIN_CONVERGENCE * Math.sqrt(n3Plane);
				// This is f² from the two side directions being perpendicular. If either pair
				// barely converges, 0 is used, which then fails the range test.
				f2 = converging ? -(n2[0] * n3[0] + n2[1] * n3[1]) / (n2[2] * n3[2]) : 0;
				final double minFocal = MIN_FOCAL * longSide;
				final double maxFocal = MAX_FOCAL * longSide;
				// The negated test also rejects NaN. For a 4000 x 3000 image, estimates of
				// 2000..8000 px are accepted, else 3200 px is used.
				if (!(f2 >= minFocal * minFocal && f2 <= maxFocal * maxFocal))
					f2 = DEFAULT_FOCAL * DEFAULT_FOCAL * longSide * longSide;
			}

			// This is the ratio of the rectangle's two side vectors once the focal length scales
			// their z parts.
			final double ratio = Math.sqrt((n2Plane + f2 * n2[2] * n2[2]) / (n3Plane + f2 * n3[2] * n3[2]));
			// NaN fails ratio > 0, so it also falls through to the side lengths.
			if (ratio > 0 && !Double.isInfinite(ratio))
				return ratio;
		}

		// Top plus bottom against left plus right, e.g. a square quad gives 1.
		final double sidesWidth = Math.hypot(corners[2] - corners[0], corners[3] - corners[1]) + Math.hypot(corners[4] - corners[6], corners[5] - corners[7]);
		final double sidesHeight = Math.hypot(corners[6] - corners[0], corners[7] - corners[1]) + Math.hypot(corners[4] - corners[2], corners[5] - corners[3]);

		// If all corners coincide, 1.0 is returned.
		return sidesHeight > 0 ? sidesWidth / sidesHeight : 1.0;
	}

	private static double[] cross(final double[] a, final double[] b)
	{
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	private static double dot(final double[] a, final double[] b)
	{
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	/**
	 * The given rectangle of the bitmap as an 8-bit R, G, B, A Mat.
	 */
	private static Mat toMat(final Bitmap bitmap, final int x, final int y, final int width, final int height)
	{
		// The rectangle must lie inside the bitmap, or getPixels throws.
		final int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, x, y, width, height);

		final byte[] rgba = new byte[argb.length * 4];
		for (int i = 0, j = 0; i < argb.length; i++)
		{
			final int p = argb[i];
			rgba[j++] = (byte)(p >> 16);
			rgba[j++] = (byte)(p >> 8);
			rgba[j++] = (byte)p;
			rgba[j++] = (byte)(p >>> 24);
		}

		final Mat mat = new Mat(height, width, CvType.CV_8UC4);
		mat.put(0, 0, rgba);
		return mat;
	}

	/**
	 * Writes an 8-bit R, G, B, A Mat of the bitmap's size into the bitmap.
	 */
	private static void toBitmap(final Mat mat, final Bitmap bitmap)
	{
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		// The mat must be 8-bit, 4-channel and of the bitmap's size, or the copy doesn't line up.
		final byte[] rgba = new byte[width * height * 4];
		mat.get(0, 0, rgba);

		final int[] argb = new int[width * height];
		for (int i = 0, j = 0; i < argb.length; i++, j += 4)
			argb[i] = ((rgba[j + 3] & 0xff) << 24) | ((rgba[j] & 0xff) << 16) | ((rgba[j + 1] & 0xff) << 8) | (rgba[j + 2] & 0xff);

		// setPixels throws on an immutable bitmap.
		bitmap.setPixels(argb, 0, width, 0, 0, width, height);
	}
}
