/*
 * Runs a quad through a subclass-defined processing step while keeping an overlay view on screen,
 * then reports the outcome to a listener. processQuad resets per-run state, installs the
 * processing view and starts polling on the main thread for the quad's extracted image file. Once
 * a file exists, the bitmap load and processInternal run on a new background thread. The result is
 * then posted back to the main thread, where the listener gets the post-processed view, a
 * completion call or an error. Subclasses supply the views and the processing step, and may read
 * mPhotoMargins for the current run.
 */
package com.dordanor.Camera;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.StringsLocalizer;

import java.io.File;
import java.util.Arrays;

public abstract class QuadPostProcessor {

    /**
     * Caps failed bitmap loads per run, which at 50ms apart gives about five seconds of load
     * retries; the existence polling is not counted against it.
     */
    private static final int MAX_LOAD_ATTEMPTS = 100;

    /**
     * Bound to the main looper, so every retry and every result callback to the listener runs on
     * the UI thread.
     */
    private final Handler mMainHandler;
    private final boolean mShouldShowPostProcessingView;

    protected final QuadProcessingListener mQuadProcessingListener;
    protected int[] mPhotoMargins;
    /**
     * Counts null bitmap loads for the current run; only processQuad resets it.
     */
    private int mFailedLoads;

    /**
     * A null overlay clears what is shown, and showError receives the processed quad; in this
     * class completion is only ever reported as true.
     */
    public interface QuadProcessingListener {
        void setOverlayView(View overlayView);
        void showError(AnnotatedQuad quad);
        void onPostProcessingCompleted(boolean succeeded);
    }

    public QuadPostProcessor(QuadProcessingListener quadProcessingListener, boolean shouldShowPostProcessingView) {
        mMainHandler = new Handler(Looper.getMainLooper());

        mShouldShowPostProcessingView = shouldShowPostProcessingView;
        mQuadProcessingListener = quadProcessingListener;
    }

    protected abstract View getProcessingView(boolean replaceAnnotated);
    protected abstract View getPostProcessedView(AnnotatedQuad quad);
    /**
     * Called on the background thread only after a bitmap loaded; its result chooses between the
     * post-processed view and the error path.
     */
    protected abstract boolean processInternal(AnnotatedQuad quad);

    public void processQuad(final AnnotatedQuad originalQuad, final AnnotatedQuad processedQuad, boolean replaceAnnotated) {
        processQuad(originalQuad, null, processedQuad, replaceAnnotated);
    }

    /**
     * Margins, the failure counter and the processing overlay are all set before work starts, so
     * subclasses and the retry logic see fresh state.
     */
    public void processQuad(final AnnotatedQuad originalQuad, int[] photoMargins, final AnnotatedQuad processedQuad, boolean replaceAnnotated) {
        if (photoMargins != null) {
            Log.w("SHAY", "Processing quad with margins : " + Arrays.toString(photoMargins));
        }

        mPhotoMargins = photoMargins;
        mFailedLoads = 0;
        View view = getProcessingView(replaceAnnotated);
        mQuadProcessingListener.setOverlayView(view);

        actuallyProcessQuad(originalQuad, processedQuad);
    }

    /**
     * Polls every 50ms with no upper limit until the extracted file or its thumbnail exists; only
     * then does a load thread start.
     */
    private void actuallyProcessQuad(final AnnotatedQuad quad, final AnnotatedQuad processedQuad)   {
        final File f = new File(quad.getExtractedFile());
        // The thumbnail path comes from string substitution of every ".jpg", for example /x/q.jpg
        // becomes /x/q_thumb2.jpg.
        final File f2 = new File(quad.getExtractedFile().replace(".jpg", "_thumb2.jpg"));
        if (!f.exists() && !f2.exists()) {
            // Extracted file is not available yet. Try again in another 50ms
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    actuallyProcessQuad(quad, processedQuad);
                }
            }, 50);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The thumbnail is preferred when present. A null load means the file is not
                // readable yet, so the whole check is retried after 50ms; a file that still can't
                // be read after MAX_LOAD_ATTEMPTS is reported as a failure.
                Bitmap annotatedBitmap = f2.exists() ? Algo.loadBitmap(f2) : Algo.loadBitmap(f);
                if (annotatedBitmap == null && ++mFailedLoads < MAX_LOAD_ATTEMPTS) {
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actuallyProcessQuad(quad, processedQuad);
                        }
                    }, 50);
                    return;
                }
                // Reached either with a loaded bitmap or after the attempt limit; with a null
                // bitmap processInternal is skipped, and the bitmap itself is only checked, never
                // passed on.
                final boolean processSuccess = annotatedBitmap != null && processInternal(quad);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (processSuccess) {
                            // A null post-processed view means there is nothing to show, so
                            // completion is signalled at once; otherwise the completion call is
                            // left to that view's handling.
                            if (mShouldShowPostProcessingView) {
                                View processedView = getPostProcessedView(quad);
                                mQuadProcessingListener.setOverlayView(processedView);
                                if (processedView == null) {
                                    mQuadProcessingListener.onPostProcessingCompleted(true);
                                }
                            } else {
                                mQuadProcessingListener.setOverlayView(null);
                                mQuadProcessingListener.onPostProcessingCompleted(true);
                            }
                        } else {
                            // Failure clears the overlay and reports the processed quad, not the
                            // original one.
                            mQuadProcessingListener.setOverlayView(null);
                            mQuadProcessingListener.showError(processedQuad);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Shows a dialog with a localized message and an OK button that only dismisses it.
     */
    public static void showGenericError(Context context) {
        new AlertDialog.Builder(context).setMessage(StringsLocalizer.localize("Something went wrong, please try again later."))
                .setPositiveButton(StringsLocalizer.Localize("OK"), null).show();
    }
}
