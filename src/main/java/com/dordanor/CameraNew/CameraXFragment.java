/*
 * Camera screen UI that a container fills in. It inflates the camera layout, hosts the preview
 * view the container supplies, and connects the shutter button to the container's prepareCapture,
 * capture and abortCapture. After a capture it gives feedback: an indicator, a shutter sound, a
 * flash overlay, and either a plain thumbnail update or a fly-to-thumbnail animation. The
 * container must be set before onCreateView, which calls it for the preview, toolbar, bottom bar,
 * demo mode and post processor. onStart reads views built in onCreateView, so the view has to be
 * created first.
 */
package com.dordanor.CameraNew;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.dordanor.Application;
import com.dordanor.Camera.CameraFancyAnimationView;
import com.dordanor.Camera.CaptureIndicatorDrawable;
import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.Camera.SavedPictureView;
import com.dordanor.Camera.ShutterButton;
import com.dordanor.Content.Library;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.io.IOException;

public class CameraXFragment extends Fragment {

    public interface CameraXFragmentContainer {
        View createPreviewView();

        void setupToolbar(Toolbar toolbar);

        void setupBottomBarLeftBtn(ViewGroup bottomBar);

        // if false, then the shutter should be pressed again after a period of time.
        boolean prepareCapture();

        void capture();

        void abortCapture();

        QuadPostProcessor getPostProcessor();

        boolean isDemoMode();
    }

    private ConstraintLayout mContentLayout;
    private SavedPictureView mThumbnail;
    private ShutterButton mShutterButton;
    private ViewGroup mBottomBar;
    private Toolbar mToolbar;
    /**
     * Package-visible so the demo controller can query it. It stays null unless the FancyAnim
     * preference or demo mode was on when the view was built.
     */
    CameraFancyAnimationView mCameraFancyAnimationView;
    private FrameLayout mPreviewContainer;
    private MediaPlayer mShutterSoundPlayer;
    private ObjectAnimator mShutterAnimation;
    private ViewGroup mHintContainer;
    private ImageView mCaptureIndicator;
    /**
     * Only created in demo mode, otherwise null. It is started and stopped solely by
     * animateShutterHint.
     */
    private ObjectAnimator mDemoShutterAnimation;

    private final CaptureIndicatorDrawable mCaptureIndicatorDrawable = new CaptureIndicatorDrawable();

    private CameraXFragmentContainer mFragmentContainer;

    /**
     * A no-argument constructor is needed for the framework to recreate the fragment; the
     * container is then supplied through setFragmentContainer.
     */
    public CameraXFragment() {
    }

    public CameraXFragment(CameraXFragmentContainer fragmentContainer) {
        mFragmentContainer = fragmentContainer;
    }

    public void setFragmentContainer(CameraXFragmentContainer container) {
        mFragmentContainer = container;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // The sound is loaded on every onStart and released in onStop. A load failure is only
            // logged, and onPictureTaken checks for a null player before playing.
            AssetFileDescriptor afd = Application.get().getAssets().openFd("shutter.wav");
            mShutterSoundPlayer = new MediaPlayer();
            mShutterSoundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mShutterSoundPlayer.setLooping(false);
            mShutterSoundPlayer.prepare();
        } catch (IOException e) {
            Log.w("CameraXFragment", "Unable to load shutter sounds " + e.getMessage());
            e.printStackTrace();
        }

        if (getActivity() != null && getActivity().getDisplay() != null) {
            Point size = new Point();
            getActivity().getDisplay().getRealSize(size);
            // Width over height of the full display. A 1080x2400 screen gives 0.45 and keeps the
            // default layout. A 1200x1600 screen gives 0.75, so the preview is stretched down to
            // the content bottom behind a bottom bar at alpha 30 of 255, with a translucent
            // empty-thumbnail color.
            float screenRatio = (float) size.x / (float) size.y;

            mThumbnail.setEmptyColor(StyleGuide.COLOR.SEPARATOR);

            if (screenRatio > 0.7) {
                mBottomBar.getBackground().setAlpha(30);

                ConstraintSet set = new ConstraintSet();
                set.clone(mContentLayout);
                // The bottom constraint and the dimension ratio are removed before the new bottom
                // link, so the preview's height comes from the two anchors rather than the ratio.
                set.clear(R.id.preview_container, ConstraintSet.BOTTOM);
                set.setDimensionRatio(R.id.preview_container, null);
                set.connect(R.id.preview_container, ConstraintSet.BOTTOM, R.id.content, ConstraintSet.BOTTOM, 0);
                set.applyTo(mContentLayout);

                mThumbnail.setEmptyColor(StyleGuide.COLOR.BLACK_TRANSPARENT);
            }
        }
    }

    @Override
    public void onStop() {
        if (mShutterSoundPlayer != null) {
            mShutterSoundPlayer.release();
            mShutterSoundPlayer = null;
        }
        super.onStop();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();

        mContentLayout = (ConstraintLayout) inflater.inflate(R.layout.camera_activity, container, false);

        mPreviewContainer = mContentLayout.findViewById(R.id.preview_container);
        // The container's preview gets a fixed id and fills the preview container.
        View previewView = mFragmentContainer.createPreviewView();
        previewView.setId(CameraUtils.PREVIEW_ID);
        mPreviewContainer.addView(previewView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mToolbar = mContentLayout.findViewById(R.id.toolbar);
        mToolbar.setElevation(0);
        mFragmentContainer.setupToolbar(mToolbar);

        mBottomBar = mContentLayout.findViewById(R.id.bottom_bar);
        // Must run before setupHint, which builds the demo pulse on mShutterButton found here.
        setupBottomStrip(mBottomBar);

        mHintContainer = mContentLayout.findViewById(R.id.hint);
        setupHint();

        mCaptureIndicator = mContentLayout.findViewById(R.id.captureIndicatior);
        mCaptureIndicator.setImageDrawable(mCaptureIndicatorDrawable);

        if (context.getResources().getBoolean(R.bool.shootingNegative)) {
            CameraUtils.setupNegativeMode(mContentLayout);
        }

        // Added after the other children, so the fancy view draws on top of the content layout.
        setupFancyAnim();

        // Flash overlay fades 0 to 1 to 0 over 320 ms, started per photo in onPictureTaken.
        mShutterAnimation = ObjectAnimator.ofFloat(mContentLayout.findViewById(R.id.shutterOverlay), "alpha", 0.0f, 1.0f, 0.0f);
        mShutterAnimation.setInterpolator(new LinearInterpolator());
        mShutterAnimation.setDuration(320);

        return mContentLayout;
    }

    /**
     * Outside demo mode, an app-supplied button takes the thumbnail's place and layout. mThumbnail
     * still points at the detached view, and onPictureTaken skips decoding when it has no parent.
     */
    private void setupBottomStrip(ViewGroup bottomBar) {
        mShutterButton = bottomBar.findViewById(R.id.shutter);
        mThumbnail = bottomBar.findViewById(R.id.thumbnail);

        if (!mFragmentContainer.isDemoMode()) {
            View customButton = Application.get().getCameraSurpriseButton(getActivity());
            if (customButton != null) {
                bottomBar.addView(customButton, mThumbnail.getLayoutParams());
                bottomBar.removeView(mThumbnail);
            }
        }

        mShutterButton.setInteractionListener(new ShutterButton.InteractionListener() {
            @Override
            public void onTouchDown() {
                // If the container is not ready, the press only logs, and the user must release
                // and press again.
                animateShutterHint(false);
                if (mFragmentContainer.prepareCapture()) {
                    mFragmentContainer.capture();

                    mCaptureIndicatorDrawable.setIndicatorState(CaptureIndicatorDrawable.State.Processing, true);
                } else {
                    Log.w("CameraXFragment", "Capture not prepared");
                }
            }

            @Override
            public void onTouchUp() {

                // Runs on every release, whether or not capture started, so the container can drop
                // a pending capture; the hint then returns.
                mFragmentContainer.abortCapture();

                animateShutterHint(true);
                mCaptureIndicatorDrawable.setIndicatorState(CaptureIndicatorDrawable.State.Off, true);
            }
        });

        mFragmentContainer.setupBottomBarLeftBtn(bottomBar);
    }

    private void setupHint() {
        // Dark-to-transparent gradient from the bottom up, behind the hint text, which starts
        // invisible.
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x50000000, 0x00000000});

        mHintContainer.setAlpha(0);
        mHintContainer.setBackground(gradient);

        Label hintLabel = mHintContainer.findViewById(R.id.hintLabel);
        hintLabel.setText(StringsLocalizer.Localize("Tap and hold to take photo."));

        DrawableView hintArrow = mHintContainer.findViewById(R.id.hintArrow);
        hintArrow.setDrawable(IconFactory.getIconDrawable("camera/arrow_down", Color.WHITE));

        // The arrow bobs down by two thirds of its bottom padding and back once a second, for as
        // long as the view lives.
        PropertyValuesHolder pvhTranslate = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, 0.666f * hintArrow.getPaddingBottom());
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(hintArrow, pvhTranslate);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        objectAnimator.setDuration(1000);
        objectAnimator.start();

        // The pulse is only built here; animateShutterHint(true) starts it.
        if (mFragmentContainer.isDemoMode()) {
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.1f);
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.1f);
            mDemoShutterAnimation = ObjectAnimator.ofPropertyValuesHolder(mShutterButton, pvhScaleX, pvhScaleY);
            mDemoShutterAnimation.setRepeatCount(ObjectAnimator.INFINITE);
            mDemoShutterAnimation.setRepeatMode(ObjectAnimator.REVERSE);
            mDemoShutterAnimation.setDuration(800);
        }
    }

    private void setupFancyAnim() {
        // The same pref-or-demo condition is checked again in onPictureTaken to pick between the
        // fancy and the plain path.
        boolean fancyAnim = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);
        boolean demoMode = mFragmentContainer.isDemoMode();
        if (fancyAnim || demoMode) {
            mCameraFancyAnimationView = new CameraFancyAnimationView(Application.get(), mFragmentContainer.isDemoMode());
            mContentLayout.addView(mCameraFancyAnimationView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            QuadPostProcessor postProcessor = mFragmentContainer.getPostProcessor();
            if (postProcessor != null) {
                mCameraFancyAnimationView.setQuadPostProcessor(postProcessor);
            }
        }
    }

    public void closeFancyAnim() {
        if (mCameraFancyAnimationView != null) {
            mCameraFancyAnimationView.close();
        }
    }

    /**
     * fromCamera turns on the indicator, sound and flash; without it only the thumbnail or fancy
     * handoff happens. endRunnable runs after the thumbnail is set, but not on error.
     */
    public void onPictureTaken(final File pictureFile, final Runnable endRunnable, final boolean fromCamera) {
        if (fromCamera) {
            mCaptureIndicatorDrawable.setIndicatorState(CaptureIndicatorDrawable.State.Finishing, true);

            if (mShutterSoundPlayer != null) {
                mShutterSoundPlayer.start();
            }

            if (mShutterAnimation != null) {
                mShutterAnimation.start();
            }
        }

        new Promise<Bitmap>() {

            @Override
            protected Bitmap execute() {
                // Decodes the photo scaled to the thumbnail's larger side; a 120x96 thumbnail
                // yields 120. A detached thumbnail yields a null bitmap.
                int height = mThumbnail.getMeasuredHeight();
                int width = mThumbnail.getMeasuredWidth();
                Bitmap bitmap = null;
                if (mThumbnail.getParent() != null) {
                    bitmap = UIUtils.createScaledBitmapFromPath(pictureFile.getAbsolutePath(), Math.max(height, width));
                }

                boolean fancyAnim = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);
                boolean demoMode = mFragmentContainer.isDemoMode();
                if ((fancyAnim || demoMode) && fromCamera) {
                    try {
                        // Polls every 50 ms until the indicator leaves Finishing, then waits 100
                        // ms more, so the fancy animation starts after the indicator's finish. An
                        // interrupt ends the wait early.
                        while (mCaptureIndicatorDrawable.getIndicatorState() == CaptureIndicatorDrawable.State.Finishing) {
                            Thread.sleep(50);
                        }
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                }
                return bitmap;
            }
        }
                .runAsync()
                .onSuccess(new Promise.SuccessCallback<Bitmap>() {
                    @Override
                    public void onSuccess(final Bitmap bitmap) {
                        boolean fancyAnim = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);
                        boolean demoMode = mFragmentContainer.isDemoMode();
                        // Without the fancy view, the thumbnail is set directly and endRunnable
                        // runs right after.
                        if (mCameraFancyAnimationView != null && (fancyAnim || demoMode)) {
                            // Get sizes relative to the content layout, so we can later animate in the correct coordinates based on the state of the CameraView
                            final int[] pos = new int[2];
                            // imageRect is the preview's screen bounds clipped vertically between
                            // the toolbar bottom and the bottom bar top. contentRect is the band
                            // between the bars, and thumbnailRect is the thumbnail's screen
                            // bounds.
                            mPreviewContainer.getLocationOnScreen(pos);
                            Rect imageRect = new Rect(
                                    pos[0],
                                    Math.max(pos[1], mToolbar.getBottom()),
                                    pos[0] + mPreviewContainer.getWidth(),
                                    Math.min(pos[1] + mPreviewContainer.getHeight(), mBottomBar.getTop()));
                            Rect contentRect = new Rect(
                                    0,
                                    mToolbar.getBottom(),
                                    mPreviewContainer.getWidth(),
                                    mBottomBar.getTop());

                            mThumbnail.getLocationOnScreen(pos);
                            Rect thumbnailRect = new Rect(
                                    pos[0],
                                    pos[1],
                                    pos[0] + mThumbnail.getWidth(),
                                    pos[1] + mThumbnail.getHeight());

                            mCameraFancyAnimationView.getLocationOnScreen(pos);
                            // All three rects are shifted by the fancy view's screen top into its
                            // coordinates; with that top at 80 px, a thumbnail at screen y 2000
                            // lands at 1920.
                            int offset = -pos[1];
                            imageRect.offset(0, offset);
                            contentRect.offset(0, offset);
                            thumbnailRect.offset(0, offset);
                            // On this path the thumbnail update and endRunnable are handed to the
                            // fancy view instead of running here.
                            mCameraFancyAnimationView.setEndRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    mThumbnail.setBitmapWithoutAnimation(bitmap);
                                    if (endRunnable != null) {
                                        endRunnable.run();
                                    }
                                }
                            });
                            mCameraFancyAnimationView.setPhoto(pictureFile.getAbsolutePath(), imageRect, contentRect, thumbnailRect, mPreviewContainer);
                        } else {
                            mThumbnail.setBitmap(bitmap);
                            if (endRunnable != null) {
                                endRunnable.run();
                            }
                        }
                    }
                })
                .onError(new Promise.Callback<Bitmap>() {
                    @Override
                    public void run() {
                        // On error endRunnable is not called, so a caller waiting on it (such as
                        // the demo's CameraDone broadcast) gets no signal.
                        Log.w("CameraXFragment", "Error taking picture: " + getPromise().getError().getMessage());
                        //noinspection ConstantConditions
                        getPromise().getError().printStackTrace();
                    }
                });
    }

    /**
     * Acts only when the current alpha differs from the target. Showing also starts the demo
     * pulse; hiding cancels it and resets the button's scale to 1, which cancel alone would not
     * do.
     */
    public void animateShutterHint(boolean show) {
        float alpha = show ? 1.0f : 0.0f;
        if (mHintContainer.getAlpha() != alpha) {
            mHintContainer.animate()
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(300)
                    .alpha(alpha)
                    .start();

            if (mDemoShutterAnimation != null) {
                if (show) {
                    mDemoShutterAnimation.start();
                } else {
                    mDemoShutterAnimation.cancel();
                    mShutterButton.setScaleX(1.0f);
                    mShutterButton.setScaleY(1.0f);
                }
            }
        }
    }

    public View getThumbnailView() {
        return mThumbnail;
    }

    /**
     * Returns true to consume Back while the fancy animation runs, false otherwise.
     */
    public boolean onBackPressed() {
        if (mCameraFancyAnimationView != null && mCameraFancyAnimationView.isAnimRunning()) {
            return true;
        }

        return false;
    }

    public void setOrientation(int orientation) {
        if (mCameraFancyAnimationView != null) {
            mCameraFancyAnimationView.setOrientation(orientation);
        }
        // Counter-rotated so the indicator stays upright: orientation 90 rotates it by -90.
        mCaptureIndicator.setRotation(-orientation);
    }

    public void setCameraEnabled(boolean enabled) {
        mShutterButton.setEnabled(enabled);
    }
}
