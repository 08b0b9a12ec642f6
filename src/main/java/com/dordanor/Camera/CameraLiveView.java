/*
 * Lays out the camera screen and keeps the small state behind the shutter hint. The toolbar sits
 * at the top and the fixed-height bottom strip at the bottom; the preview, flash overlay and
 * film-strip masks share the live area between them. Shutter touches reach the Callback through
 * onShutterDown and onShutterUp. Snapshots reported through onSnapshotTaken mark the press as
 * successful, so the delayed hint from scheduleShutterHint stays hidden. Any child added from
 * outside, such as the fancy animation view, is measured and laid out over the whole view.
 */
package com.dordanor.Camera;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.VideoView;
import com.dordanor.base.R;

/**
 * The camera screen of CameraController: the live preview (or, in the onboarding demo, a video
 * standing in for it) between a toolbar with Close and Done and the bottom strip with the shutter,
 * thumbnail and import. The shutter is press-and-hold: touching it prepares and requests the
 * capture, releasing it aborts a capture that has not happened yet.
 */
public class CameraLiveView extends BaseLayout {

    /**
     * Implemented by the screen's owner. prepareCapture gates takePicture: a false return skips
     * the shot, though the press still counts as down, so releasing it still calls abortCapture.
     * The result of abortCapture is ignored here.
     */
    public interface Callback {
        void takePicture();

        boolean prepareCapture();

        boolean abortCapture();

        void changedFullScreen();

        void onSnapshotTaken();
    }

    /**
     * The strip is measured at exactly this height. The live area gets the rest: a 2000 px view
     * with no padding, a 150 px toolbar and this strip at density 3 (336 px) leaves 1514 px.
     */
    private static final float STRIP_HEIGHT_DP = 112;
    private static final float HINT_MARGIN_DP = 8;
    private static final float HINT_ARROW_DP = 24;
    private static final float BACKLIGHT_MARGIN_DP = 12;
    private static final float DONE_PADDING_DP = 8;
    private static final float DONE_CORNER_DP = 3;
    /**
     * Each side mask takes this share of the width. A 1080 px view gives round(162.0) = 162 px per
     * side, leaving 756 px of film visible.
     */
    private static final float NEGATIVE_STRIP_FRACTION = 0.15f;
    /**
     * How long after a press without a shot the hint reappears; only scheduleShutterHint posts it.
     */
    private static final long SHUTTER_HINT_DELAY = 2000;
    private static final long SHUTTER_ANIMATION_DURATION = 320;
    private static final long ROTATION_DURATION = 300;
    private static final long FADE_DURATION = 200;

    /**
     * Its type depends on demoMode. The cast to PortraitTextureView in the constructor happens
     * only on the non-demo path.
     */
    private final View mTextureView;
    private final Toolbar mToolbar;
    private final DrawableView mCloseButton;
    private final Label mDoneButton;
    private Label mDemoStageLabel;
    private final BottomStripView mBottomStrip;
    private final LinearLayout mHint;
    private final Label mBacklightLabel;
    private final View mShutterOverlay;
    /**
     * Both masks stay null unless negativeMode is on without demoMode. onMeasure and onLayout test
     * only the left one, so the two are always created together.
     */
    private View mLeftFilmStrip;
    private View mRightFilmStrip;
    private final ObjectAnimator mShutterAnimation;
    private CameraFancyAnimationView mFancyAnimView;

    private Callback mCallback;
    /**
     * True between a shutter touch-down that was accepted and its release. While the last shot is
     * still animating, a touch-down is ignored and this stays false, so the matching release is
     * ignored too.
     */
    private boolean mShutterDown;
    /**
     * Reset on each accepted touch-down and set by onSnapshotTaken; the hint runnable reads it to
     * tell a failed press from a successful one.
     */
    private boolean mShotSinceTouch;

    /**
     * The state is read when the runnable fires, not when it is posted. A new press or a shot in
     * the meantime still suppresses the hint even if the callback was not removed.
     */
    private final Runnable mShowHintRunnable = new Runnable() {
        @Override
        public void run() {
            // Only a press that ended without a shot earns the reminder
            if (!mShutterDown && !mShotSinceTouch) {
                showShutterHint();
            }
        }
    };

    /**
     * The order of addView sets the drawing order: preview, masks, flash, toolbar, strip, hint,
     * backlight label. Views added later by others draw above all of them.
     */
    public CameraLiveView(BaseActivity ctx, boolean demoMode, boolean negativeMode) {
        super(ctx);

        // preview
        if (demoMode) {
            mTextureView = new VideoView(ctx);
        } else {
            mTextureView = new PortraitTextureView(ctx);
        }
        addView(mTextureView);

        // In demo mode the preview is a VideoView, so the negative treatment is applied only to
        // the live PortraitTextureView.
        if (negativeMode && !demoMode) {
            // Shows the negative as a positive, and masks the film's sides
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                    -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
                    0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
                    0.0f, 0.0f, -1.0f, 0.0f, 205.0f,
                    0.0f, 0.0f, 0.0f, 1.0f, 0.0f
            })));
            ((PortraitTextureView) mTextureView).setLayerPaint(paint);

            mLeftFilmStrip = new View(ctx);
            mLeftFilmStrip.setBackgroundColor(StyleGuide.COLOR.BLACK_TRANSPARENT);
            addView(mLeftFilmStrip);
            mRightFilmStrip = new View(ctx);
            mRightFilmStrip.setBackgroundColor(StyleGuide.COLOR.BLACK_TRANSPARENT);
            addView(mRightFilmStrip);
        }

        // shutter flash
        mShutterOverlay = new View(ctx);
        mShutterOverlay.setBackgroundColor(Color.WHITE);
        mShutterOverlay.setAlpha(0f);
        addView(mShutterOverlay);
        // Alpha runs 0 → 1 → 0 linearly over 320 ms, so the flash peaks at 160 ms.
        mShutterAnimation = ObjectAnimator.ofFloat(mShutterOverlay, "alpha", 0f, 1f, 0f);
        mShutterAnimation.setInterpolator(new LinearInterpolator());
        mShutterAnimation.setDuration(SHUTTER_ANIMATION_DURATION);

        // toolbar
        mToolbar = new Toolbar(ctx);
        mToolbar.setBackgroundColor(Color.WHITE);
        mCloseButton = DrawableView.createCloseButton(ctx, StyleGuide.COLOR.TITLE);
        mToolbar.setLeftView(mCloseButton);

        mDoneButton = new Label(ctx);
        mDoneButton.setStyle(StyleGuide.Style.ITEM);
        mDoneButton.setColor(Color.WHITE);
        mDoneButton.setGravity(Gravity.CENTER);
        mDoneButton.setText(StringsLocalizer.localize("Done"));
        GradientDrawable doneBackground = new GradientDrawable();
        doneBackground.setColor(StyleGuide.COLOR.PRIMARY);
        doneBackground.setCornerRadius(UIUtils.dpToPx(DONE_CORNER_DP, ctx));
        mDoneButton.setBackground(doneBackground);
        // The same padding p serves the Done button and the backlight label, twice as wide
        // horizontally as vertically.
        int p = UIUtils.dpToPxi(DONE_PADDING_DP, ctx);
        mDoneButton.setPadding(2 * p, p, 2 * p, p);
        mDoneButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mToolbar.setRightView(mDoneButton);

        // Hidden until setDemoStage gives it a valid stage.
        if (demoMode) {
            mDemoStageLabel = new Label(ctx);
            mDemoStageLabel.setStyle(StyleGuide.Style.H5);
            mDemoStageLabel.setColor(StyleGuide.COLOR.PRIMARY);
            mDemoStageLabel.setVisibility(View.INVISIBLE);
            mToolbar.setCenterView(mDemoStageLabel);
        }
        addView(mToolbar);

        // bottom strip; the demo has nothing to import
        mBottomStrip = new BottomStripView(ctx, demoMode);
        addView(mBottomStrip);
        // Both touch phases go through this view's own methods, which keep mShutterDown consistent
        // before the Callback is called.
        mBottomStrip.getCaptureButton().setInteractionListener(new ShutterButton.InteractionListener() {
            @Override
            public void onTouchDown() {
                onShutterDown();
            }

            @Override
            public void onTouchUp() {
                onShutterUp();
            }
        });

        // shutter hint
        mHint = new LinearLayout(ctx);
        mHint.setOrientation(LinearLayout.VERTICAL);
        mHint.setGravity(Gravity.CENTER_HORIZONTAL);
        Label hintLabel = new Label(ctx);
        hintLabel.setStyle(StyleGuide.Style.ITEM);
        hintLabel.setColor(Color.WHITE);
        hintLabel.setGravity(Gravity.CENTER);
        hintLabel.setShadowLayer(UIUtils.dpToPx(2, ctx), 0, 0, Color.BLACK);
        hintLabel.setText(StringsLocalizer.localize("Tap and hold to take photo."));
        mHint.addView(hintLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        DrawableView hintArrow = new DrawableView(ctx);
        hintArrow.setDrawable(IconFactory.getIconDrawable("camera/arrow_down", Color.WHITE));
        int arrowSize = UIUtils.dpToPxi(HINT_ARROW_DP, ctx);
        mHint.addView(hintArrow, new LinearLayout.LayoutParams(arrowSize, arrowSize));
        // Starts transparent. The alpha checks in the shutter methods rely on this to skip
        // needless fades.
        mHint.setAlpha(0f);
        addView(mHint);

        // backlight indication
        mBacklightLabel = new Label(ctx);
        mBacklightLabel.setStyle(StyleGuide.Style.ITEM);
        mBacklightLabel.setColor(Color.WHITE);
        mBacklightLabel.setGravity(Gravity.CENTER);
        mBacklightLabel.setText(StringsLocalizer.localize("Backlight detected"));
        GradientDrawable backlightBackground = new GradientDrawable();
        backlightBackground.setColor(StyleGuide.COLOR.BLACK_TRANSPARENT);
        backlightBackground.setCornerRadius(UIUtils.dpToPx(DONE_CORNER_DP, ctx));
        mBacklightLabel.setBackground(backlightBackground);
        mBacklightLabel.setPadding(2 * p, p, 2 * p, p);
        // Hidden until onBacklightDetected(false) fades it in.
        mBacklightLabel.setAlpha(0f);
        addView(mBacklightLabel);
    }

    //region accessors

    public BottomStripView getBottomStrip() {
        return mBottomStrip;
    }

    public View getDoneButton() {
        return mDoneButton;
    }

    public View getCloseButton() {
        return mCloseButton;
    }

    public View getHint() {
        return mHint;
    }

    public View getToolbar() {
        return mToolbar;
    }

    /**
     * A PortraitTextureView, or in demo mode the VideoView playing the demo.
     */
    public View getTextureView() {
        return mTextureView;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setFancyAnimView(CameraFancyAnimationView fancyAnimView) {
        mFancyAnimView = fancyAnimView;
    }

    /**
     * Screen bounds of the whole preview picture, parts of which may lie under the bars.
     */
    public Rect getPreviewRect() {
        // The texture may be taller than the live area and overflow under the bars, so this rect
        // can extend past getLiveRect. The fancy animation fits the photo in this rect and clips
        // it to the live one.
        int[] location = new int[2];
        mTextureView.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + mTextureView.getWidth(), location[1] + mTextureView.getHeight());
    }

    /**
     * Screen bounds of the visible live area, between the toolbar and the bottom strip.
     */
    public Rect getLiveRect() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Built from the toolbar's bottom and the strip's top in this view's coordinates, then
        // shifted to screen coordinates.
        Rect rect = new Rect(0, mToolbar.getBottom(), getWidth(), mBottomStrip.getTop());
        rect.offset(location[0], location[1]);
        return rect;
    }

    //endregion

    //region shutter

    private void onShutterDown() {
        // No new shot while the last one is still flying into the thumbnail
        if (mFancyAnimView != null && mFancyAnimView.isAnimRunning()) {
            // mShutterDown is left false here, so onShutterUp also does nothing for this press.
            return;
        }
        mShutterDown = true;
        mShotSinceTouch = false;
        // A press cancels any pending hint, and a visible hint fades out.
        removeCallbacks(mShowHintRunnable);
        if (mHint.getAlpha() > 0f) {
            alphaAnimation(mHint, 0f).start();
        }
        // takePicture is requested only when the capture could be prepared.
        if (mCallback != null && mCallback.prepareCapture()) {
            mCallback.takePicture();
        }
    }

    private void onShutterUp() {
        // Ignores releases of presses that were never accepted.
        if (!mShutterDown) {
            return;
        }
        mShutterDown = false;
        if (mCallback != null) {
            mCallback.abortCapture();
        }
    }

    public void performShutterAnimation() {
        // Cancelling first restarts the flash from zero when shots come in quick succession.
        mShutterAnimation.cancel();
        mShutterAnimation.start();
    }

    public void onSnapshotTaken() {
        // Keeps the pending hint from appearing after this successful press.
        mShotSinceTouch = true;
        removeCallbacks(mShowHintRunnable);
        if (mHint.getAlpha() > 0f) {
            alphaAnimation(mHint, 0f).start();
        }
        if (mCallback != null) {
            mCallback.onSnapshotTaken();
        }
    }

    public void showShutterHint() {
        alphaAnimation(mHint, 1f).start();
    }

    /**
     * Shows the hint again a little after a press that ended without a shot.
     */
    public void scheduleShutterHint() {
        // Removing first keeps only one pending hint; repeated calls push it back by another two
        // seconds.
        removeCallbacks(mShowHintRunnable);
        postDelayed(mShowHintRunnable, SHUTTER_HINT_DELAY);
    }

    //endregion

    //region controls

    public void showDoneButton() {
        mDoneButton.animate().cancel();
        mDoneButton.setVisibility(View.VISIBLE);
        mDoneButton.animate().alpha(1f).setDuration(FADE_DURATION).start();
    }

    public void hideDoneButton() {
        mDoneButton.animate().cancel();
        mDoneButton.setAlpha(0f);
        mDoneButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The taker's report (false) shows the backlight indication; a snapshot (true) clears it, as
     * the indication is about the frame before the shot.
     */
    public void onBacklightDetected(boolean snapshotTaken) {
        // A fade in progress has an intermediate alpha, so it is restarted toward the target. A
        // label already at the target is left alone.
        float alpha = snapshotTaken ? 0f : 1f;
        if (mBacklightLabel.getAlpha() != alpha) {
            alphaAnimation(mBacklightLabel, alpha).start();
        }
    }

    /**
     * Turns the buttons and the thumbnail against the device orientation (in degrees) so they
     * stay upright for the user.
     */
    public void setRotation(int orientation, boolean animated) {
        rotateControl(mCloseButton, orientation, animated);
        rotateControl(mDoneButton, orientation, animated);
        rotateControl(mBottomStrip.getSavedPictureView(), orientation, animated);
        rotateControl(mBacklightLabel, orientation, animated);
    }

    /**
     * Targets are the negative orientation, brought to within 180° of the current angle. For
     * example, current 0 and orientation 270 give −270; the difference of −270 is below −180, so
     * 360 is added and the view turns to 90. Rotations are not normalized afterwards, so stored
     * angles can drift past ±180.
     */
    private void rotateControl(View view, int orientation, boolean animated) {
        float current = view.getRotation();
        float target = -orientation;
        // Turn the short way round, e.g. from 90 to -180 through 180
        while (target - current > 180) {
            target -= 360;
        }
        while (target - current < -180) {
            target += 360;
        }
        // Cancelling first makes a new orientation replace a turn still running instead of queuing
        // after it.
        view.animate().cancel();
        if (animated) {
            view.animate().rotation(target).setDuration(ROTATION_DURATION).start();
        } else {
            view.setRotation(target);
        }
    }

    /**
     * Shows "Demo - part n/count" in the toolbar while the stage is one of several.
     */
    public void setDemoStage(int demoStage) {
        if (mDemoStageLabel == null) {
            return;
        }
        // For example, stage 0 with a count of 3 shows "Demo - part 1/3". Stages outside 0 to
        // count−1, or a count of one, hide the label.
        int stageCount = getResources().getInteger(R.integer.demoStageCount);
        if (stageCount <= 1 || demoStage < 0 || demoStage >= stageCount) {
            mDemoStageLabel.setVisibility(View.INVISIBLE);
        } else {
            mDemoStageLabel.setVisibility(View.VISIBLE);
            mDemoStageLabel.setText(StringsLocalizer.localize("Demo - part %d/%d", demoStage + 1, stageCount));
        }
        // The label's width changes with its text, so the toolbar is laid out again.
        mToolbar.requestLayout();
    }

    //endregion

    //region layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The spec sizes are taken whatever their mode, so this view always fills what its parent
        // offers.
        setMeasuredDimension(width, height);

        int toolbarHeight = mToolbar.getDefaultHeight();
        int stripHeight = UIUtils.dpToPxi(STRIP_HEIGHT_DP, getContext());
        // Clamped so a view shorter than the bars gives a zero-height live area instead of a
        // negative spec.
        int liveHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom() - toolbarHeight - stripHeight);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        mToolbar.measure(exactWidth, MeasureSpec.makeMeasureSpec(toolbarHeight, MeasureSpec.EXACTLY));
        mBottomStrip.measure(exactWidth, MeasureSpec.makeMeasureSpec(stripHeight, MeasureSpec.EXACTLY));
        // The portrait texture takes its height from the sensor's aspect; the demo video fills the
        // live area
        mTextureView.measure(exactWidth, MeasureSpec.makeMeasureSpec(liveHeight, MeasureSpec.EXACTLY));
        mShutterOverlay.measure(exactWidth, MeasureSpec.makeMeasureSpec(liveHeight, MeasureSpec.EXACTLY));
        // The hint and the backlight label take their natural size, at most the full width.
        mHint.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), unspecified);
        mBacklightLabel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), unspecified);
        if (mLeftFilmStrip != null) {
            int filmStripSpec = MeasureSpec.makeMeasureSpec(Math.round(width * NEGATIVE_STRIP_FRACTION), MeasureSpec.EXACTLY);
            int liveSpec = MeasureSpec.makeMeasureSpec(liveHeight, MeasureSpec.EXACTLY);
            mLeftFilmStrip.measure(filmStripSpec, liveSpec);
            mRightFilmStrip.measure(filmStripSpec, liveSpec);
        }

        // Anything else (the fancy animation) covers the whole view
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // Any child that isOwnChild does not recognise is measured to the full view, padding
        // included.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isOwnChild(child)) {
                child.measure(exactWidth, exactHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // Only vertical padding is honoured; every child spans from 0 to the full width.
        int toolbarTop = getPaddingTop();
        int liveTop = toolbarTop + mToolbar.getMeasuredHeight();
        // The strip is anchored to the bottom padding, so any rounding in the toolbar height shows
        // up in the live area.
        int stripTop = height - getPaddingBottom() - mBottomStrip.getMeasuredHeight();
        int liveHeight = Math.max(0, stripTop - liveTop);

        mToolbar.layout(0, toolbarTop, width, liveTop);
        mBottomStrip.layout(0, stripTop, width, stripTop + mBottomStrip.getMeasuredHeight());

        // The preview is centred on the live area; what overflows it lies under the bars
        int textureHeight = mTextureView.getMeasuredHeight();
        // A texture taller than the live area gets a negative offset. With a live height of 1500
        // and a texture of 1920, the top lies 210 px above liveTop and 210 px of the picture lies
        // under each bar.
        int textureTop = liveTop + (liveHeight - textureHeight) / 2;
        mTextureView.layout(0, textureTop, width, textureTop + textureHeight);
        // The flash covers only the live area, not the part of the preview hidden under the bars.
        mShutterOverlay.layout(0, liveTop, width, liveTop + liveHeight);
        if (mLeftFilmStrip != null) {
            mLeftFilmStrip.layout(0, liveTop, mLeftFilmStrip.getMeasuredWidth(), liveTop + liveHeight);
            mRightFilmStrip.layout(width - mRightFilmStrip.getMeasuredWidth(), liveTop, width, liveTop + liveHeight);
        }

        // The hint points down at the shutter
        int hintMargin = UIUtils.dpToPxi(HINT_MARGIN_DP, getContext());
        int hintWidth = mHint.getMeasuredWidth();
        int hintHeight = mHint.getMeasuredHeight();
        int hintLeft = (width - hintWidth) / 2;
        // Sits a margin above the strip, horizontally centred, so its arrow points at the shutter.
        int hintTop = stripTop - hintMargin - hintHeight;
        mHint.layout(hintLeft, hintTop, hintLeft + hintWidth, hintTop + hintHeight);

        int backlightMargin = UIUtils.dpToPxi(BACKLIGHT_MARGIN_DP, getContext());
        int backlightWidth = mBacklightLabel.getMeasuredWidth();
        int backlightLeft = (width - backlightWidth) / 2;
        // Sits a margin below the toolbar, horizontally centred.
        int backlightTop = liveTop + backlightMargin;
        mBacklightLabel.layout(backlightLeft, backlightTop, backlightLeft + backlightWidth, backlightTop + mBacklightLabel.getMeasuredHeight());

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Outside children get this view's full bounds, matching their full-size measure in
            // onMeasure.
            if (!isOwnChild(child)) {
                child.layout(0, 0, width, height);
            }
        }
    }

    /**
     * Null film strips never match, since a child passed in is never null.
     */
    private boolean isOwnChild(View child) {
        return child == mTextureView || child == mToolbar || child == mBottomStrip || child == mHint ||
                child == mBacklightLabel || child == mShutterOverlay || child == mLeftFilmStrip || child == mRightFilmStrip;
    }

    //endregion
}
