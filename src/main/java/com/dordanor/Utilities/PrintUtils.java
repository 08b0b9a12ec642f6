/*
 * Prints a list of bitmaps through Android's print framework, one photo per page. print sets
 * default minimum margins and hands a PrintBitmapAdapter to PrintManager. The framework calls
 * onLayout to learn the page count, then onWrite, which renders each bitmap scaled to fit into a
 * PDF page and streams the PDF to the destination, then onFinish, which logs the job and forwards
 * to the caller's callback. On API 23 only, the adapter zeroes the min margins during layout and
 * instead measures the content rectangle itself, shifting and clipping each drawing into it.
 */
package com.dordanor.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import androidx.print.PrintHelper;

import com.dordanor.Cloud.EventLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Class for printing photos
 */
public class PrintUtils
{
	public static final String PREF_PRINTED = "PrintedPicture";
	private static final String PRINT_JOB_NAME = "Dordanor.Photos";
	/**
	 * False only on API level 23 (M), which switches onLayout and writeBitmap to manual margin
	 * handling.
	 */
	private static final boolean IS_MIN_MARGINS_HANDLING_CORRECT = Build.VERSION.SDK_INT!=Build.VERSION_CODES.M;

	private PrintUtils()
	{
	}

	/**
	 * Copies only the attributes that are set (non-null, or non-zero for the int modes). The
	 * Builder is returned so the caller can override a field before building. Duplex is copied
	 * only on API 23+, where its getter and setter exist.
	 */
	private static PrintAttributes.Builder copyAttributes(PrintAttributes other)
	{
		PrintAttributes.Builder b = new PrintAttributes.Builder();

		if (other.getMediaSize() != null)
		{
			b.setMediaSize(other.getMediaSize());
		}

		if (other.getResolution() != null)
		{
			b.setResolution(other.getResolution());
		}

		if (other.getMinMargins() != null)
		{
			b.setMinMargins(other.getMinMargins());
		}

		if (other.getColorMode() != 0)
		{
			b.setColorMode(other.getColorMode());
		}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && other.getDuplexMode() != 0)
			b.setDuplexMode(other.getDuplexMode());

		return b;
	}

	private static Bitmap convertBitmapForColorMode(Bitmap original, int colorMode)
	{
		// Any mode other than monochrome returns the same instance, which lets writeBitmap tell by
		// reference whether it owns a copy to recycle.
		if (colorMode != PrintAttributes.COLOR_MODE_MONOCHROME)
		{
			return original;
		}

		// COLOR_MODE_MONOCHROME:
		Bitmap grayscale = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(grayscale);
		Paint p = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 maps every pixel to gray while drawing into the new ARGB_8888 bitmap.
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		p.setColorFilter(f);
		c.drawBitmap(original, 0, 0, p);
		// Detaches the canvas from the grayscale bitmap before it is returned.
		c.setBitmap(null);

		return grayscale;
	}

	/**
	 * For example, a 1000x500 image in a 500x500 content rect: FIT gives scale min(0.5, 1.0)=0.5,
	 * so it is drawn at 500x250 and shifted down (500-250)/2=125. FILL gives scale 1.0, so it is
	 * drawn at 1000x500 and shifted left by 250.
	 */
	private static Matrix getMatrix(int imageWidth, int imageHeight, RectF content, int scaleMode)
	{
		// scale the image to fit (or fill) the content rect
		Matrix matrix = new Matrix();

		float scale = content.width() / imageWidth;

		if (scaleMode == PrintHelper.SCALE_MODE_FILL)
		{
			scale = Math.max(scale, content.height() / imageHeight);
		}
		else
		{
			scale = Math.min(scale, content.height() / imageHeight);
		}

		matrix.postScale(scale, scale);

		// Center the content
		final float translateX = (content.width() - imageWidth * scale) / 2;
		final float translateY = (content.height() - imageHeight * scale) / 2;
		matrix.postTranslate(translateX, translateY);
		return matrix;
	}

	// -----

	/**
	 * Prints a list of bitmaps, using the system print manager.
	 *
	 * @param context Context to use
	 * @param bitmaps bitmaps to print
	 */
	public static void print(final Context context, final List<Bitmap> bitmaps)
	{
		print(context, bitmaps, null);
	}

	/**
	 * Prints a list of bitmaps, using the system print manager.
	 *
	 * @param context  context to use
	 * @param bitmaps  bitmaps to print
	 * @param callback a callback for after the printing is ended
	 */
	public static void print(final Context context, final List<Bitmap> bitmaps, final PrintHelper.OnPrintFinishCallback callback)
	{
		final PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

		// Margins are in mils, so 200 means 0.2 inch on each side. The same attributes are the
		// job's initial attributes.
		PrintAttributes printAttributes = new PrintAttributes.Builder()
				.setMinMargins(new PrintAttributes.Margins(200, 200, 200, 200))
				.build();

		// Without a print service nothing is printed, and neither the event nor the caller's
		// callback fires.
		if (printManager != null)
			printManager.print(PRINT_JOB_NAME,
					new PrintBitmapAdapter(context, bitmaps, printAttributes, new PrintHelper.OnPrintFinishCallback()
					{
						@Override
						public void onFinish()
						{
							EventLogger.logEvent("PRINT_SENT", bitmaps.size());

							if (callback != null)
								callback.onFinish();
						}
					}),
					printAttributes);
	}

	public static class PrintBitmapAdapter extends PrintDocumentAdapter
	{

		private final List<Bitmap> photosToPrint;
		private final PrintHelper.OnPrintFinishCallback mCallback;

		private PrintAttributes mAttributes;
		private final Context mContext;

		public PrintBitmapAdapter(Context context, Bitmap bitmap, PrintAttributes attributes, PrintHelper.OnPrintFinishCallback callback)
		{
			this(context, Collections.singletonList(bitmap), attributes, callback);
		}

		public PrintBitmapAdapter(Context context, List<Bitmap> bitmaps, PrintAttributes attributes, PrintHelper.OnPrintFinishCallback callback)
		{
			photosToPrint = bitmaps;
			mCallback = callback;
			mContext = context;
			mAttributes = attributes;
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
		                     LayoutResultCallback callback, Bundle metadata)
		{
			// Stored because onWrite and writeBitmap read the latest attributes rather than those
			// passed to the constructor.
			mAttributes = newAttributes;
			// Min margins are applied manually when drawing
			if(!IS_MIN_MARGINS_HANDLING_CORRECT)
				mAttributes = copyAttributes(mAttributes).setMinMargins(new PrintAttributes.Margins(0,0,0,0)).build();

			PrintDocumentInfo info = new PrintDocumentInfo.Builder(PRINT_JOB_NAME).setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
					.setPageCount(photosToPrint.size())
					.build();

			// Reports a changed layout whenever the attributes differ, so the framework asks for a
			// fresh write.
			callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
		}

		@Override
		public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback)
		{
			PrintAttributes.Builder builder=copyAttributes (mAttributes);
			// Missing or all-zero margins, which on API 23 always follow onLayout, fall back to
			// 200 mils for the PDF being written.
			if(mAttributes.getMinMargins()==null || mAttributes.getMinMargins().equals(new PrintAttributes.Margins(0,0,0,0)))
				builder.setMinMargins(new PrintAttributes.Margins(200, 200, 200, 200));
			PrintedPdfDocument pdfDocument = new PrintedPdfDocument(mContext, builder.build());

			try
			{
				// Bitmap i becomes page i. Cancellation is checked after each page so a cancel
				// stops before the PDF is written.
				for (int i = 0; i < photosToPrint.size(); i++)
				{
					writeBitmap(i, pdfDocument, cancellationSignal);

					if (cancellationSignal.isCanceled())
					{
						callback.onWriteCancelled();
						return;
					}
				}

				// The PDF is written once, after every page is built, and always reported as
				// ALL_PAGES.
				pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
			}
			catch(Throwable e)
			{
				Log.e("PRINT","Error writing printed content",e);
				callback.onWriteFailed(e.getLocalizedMessage());
				return;
			}
			finally
			{
				// Runs on success, failure and cancel, so the document and the descriptor are
				// closed on every path.
				pdfDocument.close();
				if (destination != null)
				{
					try
					{
						destination.close();
					}
					catch (IOException e)
					{
						// Ignore
					}
				}
			}

			// Runs only after a successful write; a caught failure or a cancel returns earlier.
			callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
		}

		public void onFinish()
		{
			if (mCallback != null)
				mCallback.onFinish();
		}

		void writeBitmap(int index, PrintedPdfDocument document, CancellationSignal cancellationSignal)
		{
			Bitmap inputBitmap = photosToPrint.get(index);

			if (cancellationSignal.isCanceled())
				return;

			Bitmap bitmap = convertBitmapForColorMode(inputBitmap, mAttributes.getColorMode());

			if (cancellationSignal.isCanceled())
				return;

			// Page numbers passed to startPage are zero-based, matching the list index.
			PdfDocument.Page page = document.startPage(index);

			final RectF content;
			if(IS_MIN_MARGINS_HANDLING_CORRECT)
			{
				content = new RectF(page.getInfo().getContentRect());
			} else {
				// measure the content rect using a separate document with the current attributes:
				PrintedPdfDocument docMeasure=new PrintedPdfDocument(mContext, mAttributes);
				final PdfDocument.Page pgMeasure = docMeasure.startPage(1);
				content = new RectF(pgMeasure.getInfo().getContentRect());
				docMeasure.finishPage(pgMeasure);
				docMeasure.close();
			}

			Matrix matrix = getMatrix(bitmap.getWidth(), bitmap.getHeight(), content, PrintHelper.SCALE_MODE_FIT);
			if(!IS_MIN_MARGINS_HANDLING_CORRECT)
			{
				// Here the matrix only places the image inside a rect at the origin, so it is
				// shifted to the content rect's corner and clipped to it.
				matrix.postTranslate(content.left, content.top);
				page.getCanvas().clipRect(content);
			}

			page.getCanvas().drawBitmap(bitmap, matrix, null);
			document.finishPage(page);

			if (cancellationSignal.isCanceled())
				return;

			// Only a grayscale copy made by convertBitmapForColorMode is recycled; the caller's
			// bitmap is left untouched.
			if (bitmap != inputBitmap)
			{
				bitmap.recycle();
			}
		}
	}
}
