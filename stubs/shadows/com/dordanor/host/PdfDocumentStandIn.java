/*
 * Keeps each document as a list of pages in a static map under a handle counted up from 1.
 * nativeStartPage adds a white bitmap sized to the content rect and returns a raster canvas over
 * it. nativeWriteTo then writes object 1 as the catalog, 2 as the page tree, and three objects per
 * page: page, image and placement stream. nativeClose drops the entry.
 */
package com.dordanor.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the native side of the platform's PDF writer (android.graphics.pdf.PdfDocument, by
 * Skia's PDF backend), which the host's native graphics lack. As there, a page is drawn in its
 * content rect's own coordinates, clipped to it; here on a bitmap through the real native canvas.
 * writeTo puts each page into the PDF as a JPEG image placed at its content rect. Registered for
 * every test in robolectric.properties.
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

    private static class Page {
        final int mWidth;
        final int mHeight;
        final Rect mContent;
        final Bitmap mBitmap;

        Page(int width, int height, Rect content) {
            mWidth = width;
            mHeight = height;
            mContent = content;
            mBitmap = Bitmap.createBitmap(Math.max(1, content.width()), Math.max(1, content.height()), Bitmap.Config.ARGB_8888);
            mBitmap.eraseColor(Color.WHITE);
        }
    }

    private static final Map<Long, List<Page>> sDocuments = new HashMap<>();
    private static long sLastDocument;

    @Implementation
    protected long nativeCreateDocument() {
        synchronized (sDocuments) {
            sDocuments.put(++sLastDocument, new ArrayList<Page>());
            return sLastDocument;
        }
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight, int contentLeft, int contentTop,
                                          int contentRight, int contentBottom) {
        Page page = new Page(pageWidth, pageHeight, new Rect(contentLeft, contentTop, contentRight, contentBottom));
        synchronized (sDocuments) {
            sDocuments.get(document).add(page);
        }
        // The page's canvas owns this native canvas and frees it when the page is finished.
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ReflectionHelpers.ClassParameter.from(long.class, page.mBitmap.getNativeInstance()));
    }

    /**
     * The platform's native side ends the page's PDF content here; this one does nothing, and the
     * drawn bitmap is only encoded later in writeTo.
     */
    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<Page> pages;
        synchronized (sDocuments) {
            pages = sDocuments.get(document);
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++)
            kids.append(3 + 3 * i).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            int image = 4 + 3 * i;
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.mWidth + " " + page.mHeight + "] /Resources << /XObject << /Im"
                    + i + " " + image + " 0 R >> >> /Contents " + (image + 1) + " 0 R >>");
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            page.mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            offsets.add(pdf.size());
            write(pdf, image + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + page.mBitmap.getWidth() + " /Height " + page.mBitmap.getHeight()
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>\nstream\n");
            jpeg.writeTo(pdf);
            write(pdf, "\nendstream\nendobj\n");
            String place = "q " + page.mContent.width() + " 0 0 " + page.mContent.height() + " " + page.mContent.left + " "
                    + (page.mHeight - page.mContent.bottom) + " cm /Im" + i + " Do Q";
            object(pdf, offsets, "<< /Length " + place.length() + " >>\nstream\n" + place + "\nendstream");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets)
            write(pdf, String.format("%010d 00000 n \n", offset));
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    @Implementation
    protected void nativeClose(long document) {
        synchronized (sDocuments) {
            sDocuments.remove(document);
        }
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
        offsets.add(pdf.size());
        write(pdf, (offsets.size()) + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
