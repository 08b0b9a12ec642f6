/*
 * Draws a stroked arc whose look is driven by a small state machine. setIndicatorState cancels any
 * running animator, records the new state and starts the matching animation. Each animator's
 * update listener writes the start angle, sweep or fade into fields that draw reads on the next
 * frame. Processing spins a fixed quarter arc with no end. Finishing runs one timed animator that
 * grows the sweep to a full circle and then fades it, and its end listener returns the state to
 * Off.
 */
package com.dordanor.Camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Capture progress ring. Processing spins an open arc while a shot is being taken; Finishing
 * closes the arc into a full ring and fades it out, after which the state returns to Off by
 * itself. The state may be read from any thread.
 */
public class CaptureIndicatorDrawable extends Drawable {

    public enum State {
        Off,
        Processing,
        Finishing
    }

    private static final float SIZE_DP = 56;
    private static final float STROKE_DP = 4;
    private static final float PROCESSING_SWEEP = 90f;
    private static final long SPIN_DURATION = 800;
    private static final long CLOSE_DURATION = 300;
    private static final long FADE_DURATION = 200;

    /**
     * Volatile so a reader on another thread sees each write made by setIndicatorState or by the
     * finish animator's end listener.
     */
    private volatile State mState = State.Off;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private final float mDensity = Resources.getSystem().getDisplayMetrics().density;
    /**
     * The animator that currently owns the ring; the finish end listener compares against it to
     * tell a natural end from a cancel.
     */
    private ValueAnimator mAnimator;
    private float mStartAngle;
    private float mSweep;
    /**
     * Alpha set from outside through setAlpha; draw multiplies it with mRingAlpha, which only the
     * finish animation lowers.
     */
    private int mAlpha = 255;
    private int mRingAlpha = 255;

    public CaptureIndicatorDrawable() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(STROKE_DP * mDensity);
        mPaint.setColor(Color.WHITE);
    }

    public State getIndicatorState() {
        return mState;
    }

    /**
     * Without animation Finishing is over at once, so the state goes straight to Off.
     */
    public void setIndicatorState(State state, boolean animate) {
        State previous = mState;
        // The field is cleared before cancel because cancel calls onAnimationEnd at once; if the
        // field were still set, the finish listener would take itself as current and force the
        // state back to Off over the new one.
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
        // A cancelled fade can leave the ring partly transparent, so each new state starts opaque.
        mRingAlpha = 255;

        switch (state) {
            case Off:
                // Off keeps the old angle and sweep; draw returns early in this state, so they
                // need no reset.
                mState = State.Off;
                break;
            case Processing:
                mState = State.Processing;
                mSweep = PROCESSING_SWEEP;
                // Without animation the arc stays still at 90 degrees, from whatever angle the
                // last spin reached.
                startSpin(animate);
                break;
            case Finishing:
                if (animate) {
                    mState = State.Finishing;
                    // The ring closes from the spinning arc, or from nothing
                    startFinish(previous == State.Processing ? PROCESSING_SWEEP : 0f);
                } else {
                    mState = State.Off;
                }
                break;
        }
        invalidateSelf();
    }

    private void startSpin(boolean animate) {
        if (!animate) {
            return;
        }
        // One turn every 800 ms with a linear interpolator and infinite repeat, so the arc turns
        // at a constant speed with no pause at the wrap from 360 back to 0.
        mAnimator = ValueAnimator.ofFloat(0f, 360f);
        mAnimator.setDuration(SPIN_DURATION);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mStartAngle = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        mAnimator.start();
    }

    private void startFinish(final float startSweep) {
        // A single animator covers both phases: its fraction times 500 ms gives the elapsed time;
        // the first 300 ms close the ring and the last 200 ms fade it.
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CLOSE_DURATION + FADE_DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float elapsed = animation.getAnimatedFraction() * (CLOSE_DURATION + FADE_DURATION);
                if (elapsed <= CLOSE_DURATION) {
                    // Linear growth from the start sweep to 360; starting from 90, at 150 ms
                    // elapsed the sweep is 90 + 270 * 150 / 300 = 225.
                    mSweep = startSweep + (360f - startSweep) * elapsed / CLOSE_DURATION;
                    mRingAlpha = 255;
                } else {
                    mSweep = 360f;
                    // Fade from 255 to 0; at 400 ms elapsed the alpha is round(255 * (1 - 100 /
                    // 200)) = 128.
                    mRingAlpha = Math.round(255 * (1f - (elapsed - CLOSE_DURATION) / FADE_DURATION));
                }
                invalidateSelf();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancel from a newer state change has already set the state
                if (mAnimator == animator) {
                    mAnimator = null;
                    mState = State.Off;
                    mRingAlpha = 255;
                    invalidateSelf();
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mState == State.Off) {
            return;
        }
        Rect bounds = getBounds();
        // Half the stroke is inset so the stroke stays inside the bounds; with bounds of 100 by 80
        // and an 8 px stroke, the arc's square is 72 px, centred.
        float inset = mPaint.getStrokeWidth() / 2f;
        float size = Math.min(bounds.width(), bounds.height()) - 2 * inset;
        if (size <= 0) {
            return;
        }
        mArcRect.set(bounds.exactCenterX() - size / 2f, bounds.exactCenterY() - size / 2f,
                bounds.exactCenterX() + size / 2f, bounds.exactCenterY() + size / 2f);
        // Both alphas are on a 0 to 255 scale, and dividing by 255 keeps the product in range; for
        // example 128 * 128 / 255 = 64.
        mPaint.setAlpha(mAlpha * mRingAlpha / 255);
        // Canvas angles start at three o'clock, so subtracting 90 puts angle 0 at the top, and the
        // arc runs clockwise from there.
        canvas.drawArc(mArcRect, mStartAngle - 90f, mSweep, false, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // 56 dp at a density of 2 gives 112 px; the density comes from the system display metrics,
        // not from a Context.
        return Math.round(SIZE_DP * mDensity);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(SIZE_DP * mDensity);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the ring is anti-aliased, can fade, and leaves the area around it
        // empty.
        return PixelFormat.TRANSLUCENT;
    }
}
