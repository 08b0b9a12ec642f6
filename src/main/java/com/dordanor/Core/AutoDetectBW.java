package com.dordanor.Core;

import android.graphics.Bitmap;

/**
 * Tells black-and-white and single-toned (for example sepia) photos from colour ones.
 */
public final class AutoDetectBW
{
	/**
	 * Samples per side of the grid the photo is read on.
	 */
	private static final int GRID_SIZE = 64;

	/**
	 * Chroma, in 0..255 units, below which colours count as the same tone: above JPEG noise and a
	 * scan's slight casts, below the spread of hues in a colour photo, faded ones included.
	 */
	private static final double TONE_SPREAD = 7.0;

	/**
	 * Share of the samples that may lean the opposite way of the photo's tone.
	 */
	private static final double MAX_OPPOSITE_SHARE = 0.02;

	private AutoDetectBW()
	{
	}

	/**
	 * Returns 1 when the photo is black and white or single-toned, else 0. Each sample's chroma
	 * (Cb, Cr) is measured against the photo's mean tone: in a single-toned photo the chroma of
	 * every sample lies along that one tone, stronger or weaker with the brightness.
	 */
	public static int detectIsBW(final Bitmap bitmap)
	{
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		// Bitmaps smaller than the grid are sampled at every pixel. An empty bitmap gives count 0
		// and counts as colour.
		final int cols = Math.min(GRID_SIZE, width);
		final int rows = Math.min(GRID_SIZE, height);
		final int count = cols * rows;
		if (count == 0)
			return 0;

		final double[] cb = new double[count];
		final double[] cr = new double[count];
		double meanCb = 0;
		double meanCr = 0;
		for (int row = 0, i = 0; row < rows; row++)
		{
			// Each sample is taken at a cell centre, so it stays below height, e.g. height 1000
			// with 64 rows gives y=7 for row 0.
			final int y = (int)((row + 0.5) * height / rows);
			for (int col = 0; col < cols; col++, i++)
			{
				final int p = bitmap.getPixel((int)((col + 0.5) * width / cols), y);
				final int r = (p >> 16) & 0xff;
				final int g = (p >> 8) & 0xff;
				final int b = p & 0xff;
				final double luma = 0.299 * r + 0.587 * g + 0.114 * b;
				// A grey pixel (r=g=b) has luma r, so cb and cr are 0.
				cb[i] = 0.564 * (b - luma);
				cr[i] = 0.713 * (r - luma);
				meanCb += cb[i] / count;
				meanCr += cr[i] / count;
			}
		}

		final double meanLength = Math.hypot(meanCb, meanCr);
		if (meanLength < TONE_SPREAD)
		{
			// No overall tone: a black-and-white photo has no chroma anywhere.
			double sum = 0;
			for (int i = 0; i < count; i++)
				sum += cb[i] * cb[i] + cr[i] * cr[i];
			return Math.sqrt(sum / count) < TONE_SPREAD ? 1 : 0;
		}

		// Chroma across the tone's direction, and the samples leaning against it.
		final double toneCb = meanCb / meanLength;
		// meanLength is at least TONE_SPREAD here, so the division never meets zero.
		final double toneCr = meanCr / meanLength;
		double across = 0;
		int opposite = 0;
		for (int i = 0; i < count; i++)
		{
			final double along = cb[i] * toneCb + cr[i] * toneCr;
			// side is the chroma perpendicular to the tone. A single-toned photo keeps it near
			// zero.
			final double side = cr[i] * toneCb - cb[i] * toneCr;
			across += side * side;
			if (along < -TONE_SPREAD)
				opposite++;
		}

		// Over a full 64 x 64 grid, at most 81 of 4096 samples may lean against the tone.
		return Math.sqrt(across / count) < TONE_SPREAD && opposite <= MAX_OPPOSITE_SHARE * count ? 1 : 0;
	}
}
