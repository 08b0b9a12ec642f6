/*
 * Shows the same progress layout as LoadingController, but as a full-screen dialog fragment for
 * callers that work with a FragmentManager. showLoading and closeLoading add and remove a single
 * instance under a fixed tag. While the fragment is started, the activity window is kept awake,
 * and the dialog ignores outside touches and handles back itself. Progress reports are posted
 * through a Handler and shown as localized percentage text through setText, and cancel raises a
 * flag returned by shouldCancel.
 */
package com.dordanor.LoadingScreen;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dordanor.Content.Album;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.text.NumberFormat;

public class LoadingFragment extends DialogFragment {

    private static final String TAG_LOADING = "Loading";

    /**
     * Kept so text set before onCreateView runs is applied when the label is created.
     */
    private CharSequence mLastTitle = StringsLocalizer.Localize("Processing...");
    private Label mLabel;

    /**
     * Starts true, so back is ignored until setBackDisabled(false) is called.
     */
    private boolean isBackDisabled = true;

    public interface BackListener {
        void onBack();
    }

    private LoadingFragment.BackListener mBackListener = null;

    /**
     * Bound to the looper of the thread that creates the fragment; progress text is updated there.
     */
    private Handler mHandler = new Handler();

    private ProgressListener mProgressListener = new ProgressListener();


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.loading_controller, container, false);
        view.setBackgroundColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        view.setClickable(true);
        mLabel = (Label)view.findViewById(R.id.label);
        mLabel.setText(mLastTitle);
        view.findViewById(R.id.container).setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new Dialog(requireContext(), getTheme()) {

            @Override
            public void onBackPressed() {
                // Back is swallowed while disabled; otherwise a listener, if set, replaces the
                // default cancel.
                if (isBackDisabled) {
                    return;
                }

                if (mBackListener != null) {
                    mBackListener.onBack();
                }
                else {
                    // Dialog.cancel closes the dialog even though onStart marked it not
                    // cancelable, because that flag only governs the default back and
                    // outside-touch handling.
                    cancel();
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is set on the activity's window, not the dialog's, and onStop clears it, so the
        // screen stays on only while the fragment is started.
        requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        // With these settings, closing the dialog by user input goes only through the
        // onBackPressed override.
        dialog.setCancelable(false);
        dialog.takeKeyEvents(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Widened to fill the screen over a transparent window background, so only the layout's
        // own colours are drawn.
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(layoutParams);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onStop() {
        // setFlags with value 0 and the keep-screen-on mask clears just that flag and leaves the
        // others.
        requireActivity().getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    public void setText(CharSequence text) {
        mLastTitle = text;
        if (mLabel != null) {
            mLabel.setText(text);
        }
    }

    public void setBackDisabled(boolean disable) {
        isBackDisabled = disable;
    }

    public void setBackListener(LoadingFragment.BackListener listener) {
        mBackListener = listener;
    }

    public LoadingFragment.ProgressListener getProgressListener() {
        return mProgressListener;
    }

    public class ProgressListener implements Album.ProgressListener {
        private NumberFormat mNumberFormat;
        private boolean mCancelled;

        /**
         * The constructor is private, so the one instance is the field this fragment creates,
         * handed out by getProgressListener.
         */
        private ProgressListener() {
            mNumberFormat = NumberFormat.getNumberInstance();
        }

        @Override
        public void onProgress(final Album.ProgressListener.ProgressStage stage, final float prec) {
            // Posting keeps label changes on the handler's thread even when progress comes from a
            // worker.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String format = "";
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
                    // Example: SAVING at 0.999 gives (int) 99.9 = 99 and the text "Saving 99%...";
                    // an unlisted stage leaves the format empty and the text blank.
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

    /**
     * Does nothing if a loading fragment is already registered under the tag, so repeated calls do
     * not stack dialogs. The fragment is added at once, not in a pending transaction, so a
     * closeLoading that follows finds it however soon the work ends.
     */
    public static void showLoading(FragmentManager fragMan) {
        if (fragMan.findFragmentByTag(TAG_LOADING) != null) {
            return;
        }

        LoadingFragment loadingFragment = new LoadingFragment();
        loadingFragment.showNow(fragMan, TAG_LOADING);
    }

    /**
     * Closes the fragment that showLoading added. Safe to call when nothing is showing, because a
     * missing fragment is ignored.
     */
    public static void closeLoading(FragmentManager fragMan) {
        LoadingFragment loadingFragment = (LoadingFragment) fragMan.findFragmentByTag(TAG_LOADING);
        if (loadingFragment != null) {
            loadingFragment.dismiss();
        }
    }
}
