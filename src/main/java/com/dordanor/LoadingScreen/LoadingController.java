/*
 * Shows a progress overlay on a controller stack while an album is processed in the background,
 * and lets back cancel that work. fixAlbum pushes a LoadingController, runs Album.fixAlbum with
 * the controller's progress listener inside an asynchronous Promise, then reparses the album
 * directory. Success or error pops the overlay. Progress reports are posted through a Handler and
 * turned into localized stage-and-percent text on the label. Cancellation travels through the
 * Promise: its cancel callback sets the flag the listener returns from shouldCancel, and onBack
 * cancels a promise attached with setPromise.
 */
package com.dordanor.LoadingScreen;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.io.File;
import java.text.NumberFormat;

public class LoadingController extends Controller {

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the controller, and label updates run there.
     */
    private Handler mHandler = new Handler();

    public interface BackListener {
        void onBack();
    }
    public LoadingController(BaseActivity activity) {
        super(activity);
        // The screen stays awake and the controller is marked as an overlay while processing runs.
        setStatusBarColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        setKeepScreenOn(true);
        setScreenOverlay(true);
    }

    public static Promise<Album> fixAlbum(
            final File albumDir,
            final ControllerStack controllerStack,
            final boolean negative,
            final boolean justOne,
            boolean attachCancelListener) {

        // The activity comes from the container view's context, which must be a BaseActivity.
        final BaseActivity activity = (BaseActivity)controllerStack.getContainerView().getContext();
        final LoadingController loadingController = new LoadingController(activity);
        // Pushed before the work starts, so the overlay is already up while it runs.
        controllerStack.push(loadingController, ControllerStack.fadeTransition());
        final ProgressListener progressListener = loadingController.getProgressListener();

        Promise<Album> promise = new Promise<Album>(Promise.SUPPORTS_RUNNING_CANCELLATION | Promise.THROW_EXCEPTION) {
            @Override
            protected Album execute() {
                Album.fixAlbum(activity, albumDir, CloudUploader.getInstance(), negative, justOne, progressListener);
                // The result is a freshly parsed Album for the same directory, built after fixing
                // finished.
                return Album.parseDirectory(albumDir);
            }
        }.runAsync()
                .onError(new Promise.ErrorCallback<Album>() {
                    @Override
                    public void onError(Throwable error) {
                        Log.e("LoadingController", String.valueOf(error.getLocalizedMessage()));
                        error.printStackTrace();
                        // Error and success both pop the overlay; the cancel callback below does
                        // not pop it.
                        controllerStack.pop();
                    }
                })
                .onSuccess(new Promise.SuccessCallback<Album>() {
                    @Override
                    public void onSuccess(Album result) {
                        controllerStack.pop();
                    }
                })
                .onCanceled(new Promise.Callback<Album>() {
                    @Override
                    public void run() {
                        // Only raises the flag reported by shouldCancel; the running work decides
                        // when to stop.
                        progressListener.cancel();
                    }
                });
        // Without this the controller holds no promise, so onBack cannot cancel the work.
        if (attachCancelListener) {
            loadingController.setPromise(promise);
        }
        return promise;
    }

    public static Promise<Album> fixAlbum(
            final Album album,
            final ControllerStack controllerStack,
            final boolean negative,
            final boolean justOne,
            boolean attachCancelListener) {

        Promise<Album> promise;
        // An album that needs no fixing gets an already-resolved promise, and no overlay is
        // pushed.
        if (!album.getNeedsFixing()) {
            promise =  Promise.successPromise(album);
            return promise;
        }
        return fixAlbum(album.getFile(),controllerStack,negative,justOne,attachCancelListener);
    }
    /**
     * Kept so text set before createView runs is shown once the label exists.
     */
    private CharSequence mLastTitle = StringsLocalizer.Localize("Processing...");
    private Label mLabel;
    private ProgressListener mProgressListener = new ProgressListener();
    private Promise mPromise;
    private boolean mBackDisabled = false;
    private BackListener mBackListener;

    @Override
    protected View createView() {
        final BaseActivity activity = getActivity();
        final LayoutInflater inflater = activity.getLayoutInflater();
        final ControllerStack controllerStack = activity.getControllerStack();
        final ViewGroup container = controllerStack.getContainerView();
        View view = inflater.inflate(R.layout.loading_controller, container, false);
        view.setBackgroundColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        // A clickable view consumes touches, so they do not reach the views beneath the overlay.
        view.setClickable(true);
        mLabel = (Label)view.findViewById(R.id.label);
        mLabel.setText(mLastTitle);
        view.findViewById(R.id.container).setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        return view;
    }

    @Override
    public void willAppear() {
        super.willAppear();

        // Copies toolbar visibility and navigation bar colour from the controller the stack
        // returns for -2, which must exist when this appears.
        final Controller controllerBelow = getControllerStack().getController(-2);
        setToolbarVisible(controllerBelow.getToolbarVisible());
        setNavigationBarColor(controllerBelow.getNavigationBarColor());
    }

    public void setText(CharSequence text) {
        mLastTitle = text;
        if (mLabel != null) {
            mLabel.setText(text);
        }
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    public ProgressListener getProgressListener() {
        return mProgressListener;
    }

    public Promise getPromise()
    {
        return mPromise;
    }

    public void setPromise(Promise promise)
    {
        mPromise = promise;
    }

    public boolean isBackDisabled() {
        return mBackDisabled;
    }

    public void setBackDisabled(boolean disable) {
        mBackDisabled = disable;
    }

    public BackListener getBackListener() {
        return mBackListener;
    }

    public void setBackListener(BackListener listener) {
        mBackListener = listener;
    }

    @Override
    public boolean onBack() {
        // While disabled, back is consumed and nothing is cancelled.
        if (mBackDisabled)
            return true;

        if (mPromise != null) {
            // Cleared after cancelling, so a repeated back does not cancel the same promise again.
            mPromise.cancel();
            mPromise = null;
        }
        boolean res = super.onBack();
        // The listener runs only when the base class did not handle back.
        if (!res && mBackListener != null)
            mBackListener.onBack();
        return res;
    }

    private class ProgressListener implements Album.ProgressListener {
        private NumberFormat mNumberFormat;
        private boolean mCancelled;

        private ProgressListener() {
            mNumberFormat = NumberFormat.getNumberInstance();
        }

        @Override
        public void onProgress(final ProgressStage stage, final float prec) {
            // Progress may arrive from the Promise's background execution, so the text change is
            // posted to the handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String format = "";
                    // A stage other than these three leaves the format empty, so the label is
                    // cleared.
                    switch (stage) {
                        case DETECTION:
                            format = StringsLocalizer.Localize("Detecting") + " %s%%...";
                            break;
                        case CROPPING:
                            format = StringsLocalizer.Localize("Cropping") + " %s%%...";
                            break;
                        case SAVING:
                            format = StringsLocalizer.Localize("Saving") + " %s%%...";
                            break;
                    }
                    // prec is a fraction: 0.427 gives (int) 42.7 = 42, formatted for the default
                    // locale, and CROPPING then shows "Cropping 42%..."; %% prints a literal
                    // percent sign.
                    setText(String.format(format, mNumberFormat.format((int) (prec*100.0f))));
                }
            });
        }

        @Override
        public boolean shouldCancel() {
            return mCancelled;
        }

        public void cancel() {
            mCancelled = true;
        }
    }
}
