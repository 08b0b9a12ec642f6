// Stands in for the phone's print service in the host, Robolectric, which has none (its PrintManager
// logs "print not available" and drops the job). As the system's print dialog does, on the main
// thread, it starts the app's document, has it laid out for A4 paper at 300 dpi in colour with the
// margins the app asks for, written to a PDF file (target/print/<job name>-<n>.pdf), and finishes the
// job, which tells the app that printing ended.
// Named in robolectric.properties.
package com.dordanor.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(PrintManager.class)
public class PrintSpoolerStandIn {

    private static int sJobs;
    private static File sLastDocument;
    private static int sLastPageCount;

    /** The PDF file of the last job written, or null. */
    public static File lastDocument() {
        return sLastDocument;
    }

    /** The number of pages the document of the last job written laid out. */
    public static int lastPageCount() {
        return sLastPageCount;
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        new Handler(Looper.getMainLooper()).post(() -> spool(printJobName, documentAdapter, attributes));
        // Always null, where the platform with a print service returns a PrintJob, so callers get
        // no job to query or cancel.
        return null;
    }

    private static void spool(String name, PrintDocumentAdapter document, PrintAttributes asked) {
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("300dpi", "300 dpi", 300, 300))
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMinMargins(asked != null && asked.getMinMargins() != null ? asked.getMinMargins() : PrintAttributes.Margins.NO_MARGINS)
                .build();
        CancellationSignal cancellation = new CancellationSignal();
        PrintDocumentInfo[] layout = new PrintDocumentInfo[1];
        boolean[] written = new boolean[1];
        String[] failure = new String[1];
        File pdf = new File("target/print", name + "-" + (++sJobs) + ".pdf");
        pdf.getParentFile().mkdirs();
        document.onStart();
        document.onLayout(null, attributes, cancellation, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                layout[0] = info;
            }
        }, new Bundle());
        if (layout[0] != null) {
            try (ParcelFileDescriptor out = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                document.onWrite(new PageRange[] { PageRange.ALL_PAGES }, out, cancellation, new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = true;
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        failure[0] = String.valueOf(error);
                    }
                });
            } catch (IOException e) {
                failure[0] = e.toString();
            }
        }
        if (written[0] && failure[0] == null) {
            sLastDocument = pdf;
            sLastPageCount = layout[0].getPageCount();
            System.out.println("Printed: " + pdf.getAbsolutePath() + ", pages: " + sLastPageCount);
        } else {
            System.out.println("Print failed: " + (failure[0] != null ? failure[0] : "nothing written"));
        }
        document.onFinish();
    }
}
