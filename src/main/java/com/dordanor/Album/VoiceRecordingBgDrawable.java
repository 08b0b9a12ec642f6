/*
 * Paints VoiceRecordingView's round button: a filled primary-colour disc, a white icon chosen by
 * state, and a stroked ring around it. setIndicatorState stores the state and, when asked, starts
 * an ObjectAnimator on the "animationPhase" property, which calls setAnimationPhase on every
 * frame. draw reads that phase to pulse the ring in any state other than Syncing and Off, or to
 * spin the sync icon in Syncing. setHasAudio chooses between the play and record icons in the Off
 * state.
 */
package com.dordanor.Album;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

/** Background and indicator drawable for the {@link VoiceRecordingView}. */
public class VoiceRecordingBgDrawable extends Drawable
{
    /**
     * These factors are applied to the shorter side of the bounds. With 100 px bounds the disc
     * radius is 40, the ring radius is 47 minus the stroke width, and a full pulse adds 2 px.
     */
    private static final float STROKE_SCALE_FACTOR = .47f;
    private static final float SOLID_SCALE_FACTOR = .4f;
    /**
     * The intrinsic size is the record icon's size times 1.2, which leaves room for the ring
     * outside the icon.
     */
    private static final float SCALE_FACTOR = 1.2f;
    private static final float ANIM_SCALE = .02f;
    /**
     * Milliseconds for each direction of the reversing pulse, so one full grow-and-shrink takes
     * 1400 ms.
     */
    private static final int ANIMATION_DURATION = 700;


    /**
     * These icons are built once; the sync icon is fetched on every draw instead.
     */
    private final IconFactory.IconDrawable mRecordDrawable = IconFactory.getIconDrawable("elements/record_audio", Color.WHITE);
    private final IconFactory.IconDrawable mPlayDrawable = IconFactory.getIconDrawable("elements/play_audio", Color.WHITE);
    private final IconFactory.IconDrawable mStopDrawable = IconFactory.getIconDrawable("elements/stop_audio", Color.WHITE);


    private final Paint mPaint;
    private final Paint mSolidPaint;

    private float mAnimationPhase;
    private VoiceRecordingView.State mState;
    private boolean mHasRecording;

    private ObjectAnimator mAnimator;

    /**
     * The stroke is 2 dp, converted for the context's density, so the ring keeps the same physical
     * width on any screen.
     */
    @SuppressWarnings("WeakerAccess")
    public VoiceRecordingBgDrawable(Context context) {
        mState = VoiceRecordingView.State.Off;
        mHasRecording = false;
        mAnimationPhase = 0f;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(StyleGuide.COLOR.PRIMARY);
        mPaint.setStrokeWidth(UIUtils.dpToPx(2f, context));

        mSolidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSolidPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mSolidPaint.setColor(StyleGuide.COLOR.PRIMARY);
    }

    /** {@inheritDoc} */
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());

        float desiredSize = size*SOLID_SCALE_FACTOR;
        // Drawing order: disc, then icon, then ring, so the ring is drawn last over the icon.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), desiredSize, mSolidPaint);

        float animScale = 0f;
        IconFactory.IconDrawable indicator = null;
        switch (mState)
        {
            // Every state other than Syncing and Off shows the stop icon and a ring that grows
            // with the phase.
            default:
                animScale = mAnimationPhase*ANIM_SCALE;
                indicator = mStopDrawable;
                break;
            case Syncing:
                indicator = IconFactory.getIconDrawable("main/sync", Color.WHITE);
                // Maps the 0..1 phase to degrees, so a phase of 0.25 turns the icon 90 degrees.
                indicator.setRotationDeg((int) (mAnimationPhase*360));
                break;
            case Off:
                if (mHasRecording)
                    indicator = mPlayDrawable;
                else
                    indicator = mRecordDrawable;
                break;
        }
        float desiredRadius = size*(animScale + STROKE_SCALE_FACTOR) - mPaint.getStrokeWidth();

        UIUtils.scaleInRect(getBounds(), indicator, UIUtils.ScaleType.Center);
        indicator.draw(canvas);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), desiredRadius, mPaint);
    }

    /** {@inheritDoc} */
    @Override
    public void setAlpha(int alpha) {
        // Not supported.
    }

    /** {@inheritDoc} */
    @Override
    public void setColorFilter(ColorFilter cf) {
        // Not supported.
    }

    /** {@inheritDoc} */
    @Override
    public int getOpacity() {
        // Reported as translucent because the area outside the circles stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    /** {@inheritDoc} */
    @Override
    public int getIntrinsicWidth() {
        return Math.round(mRecordDrawable.getIntrinsicWidth()*SCALE_FACTOR);
    }

    /** {@inheritDoc} */
    @Override
    public int getIntrinsicHeight() {
        return Math.round(mRecordDrawable.getIntrinsicHeight()*SCALE_FACTOR);
    }

    /** Returns the current animation phase in the range of 0.0 to 1.0. */
    @SuppressWarnings("WeakerAccess")  // Used by ObjectAnimator.
    public float getAnimationPhase() {
        return mAnimationPhase;
    }

    /** Sets the current animation phase in the range of 0.0 to 1.0, invalidating the Drawable in
     *  the process. This method is public for the sake of the animation system only.
     */
    @SuppressWarnings("WeakerAccess")  // Used by ObjectAnimator.
    public void setAnimationPhase(float phase) {
        // Clamps the value to the range 0 to 1 and redraws only when the value changes.
        float clampedPhase = Math.max(0f, Math.min(1f, phase));
        if (mAnimationPhase != clampedPhase) {
            mAnimationPhase = clampedPhase;
            invalidateSelf();
        }
    }


    /** Sets whether or not the Drawable should render the recording availability state,
     *  invalidating the Drawable in the process if necessary.
     */
    public void setHasAudio(boolean hasAudio) {
        if (mHasRecording != hasAudio) {
            mHasRecording = hasAudio;
            invalidateSelf();
        }
    }

    /** Sets the current indicator state. */
    public void setIndicatorState(VoiceRecordingView.State state, boolean animated) {
        // Setting the same state again does nothing and leaves any running animation alone.
        if (mState != state) {
            // Cancels any running animation first, so two animators never drive the phase at once.
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
            mState = state;
            if (animated) {
                // For states other than Recording, Playing and Syncing, the animator keeps its
                // defaults and runs from 0 to 1 once.
                ObjectAnimator animator = ObjectAnimator.ofFloat(this, "animationPhase", 0f, 1f);
                if (VoiceRecordingView.State.Recording == mState || VoiceRecordingView.State.Playing == mState)
                {
                    animator.setDuration(ANIMATION_DURATION);
                    animator.setRepeatMode(ValueAnimator.REVERSE);
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                }
                else if (VoiceRecordingView.State.Syncing == mState)
                {
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setRepeatMode(ValueAnimator.RESTART);
                    animator.setDuration(3000);
                    animator.setInterpolator(new LinearInterpolator());
                }
                mAnimator = animator;
                animator.start();
            } else {
                // Without animation the phase keeps its last value, and draw uses it as it stands.
                invalidateSelf();
            }
        }
    }
}
