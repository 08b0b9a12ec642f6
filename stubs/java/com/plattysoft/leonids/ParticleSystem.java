// Stands in for the Leonids particle library (com.plattysoft.leonids), which no registry serves:
// particles of one drawable emitted from a point of a view and drawn over a parent view.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * As in Leonids, speeds are in dp per millisecond and angles in degrees clockwise from the right
 * (90 is down). A particle moves by speed * t + acceleration * t * t, turns by its rotation speed
 * in degrees per second, and lives timeToLive milliseconds. At most maxParticles are alive at once.
 */
public class ParticleSystem {
    private final ViewGroup mParentView;
    private final Bitmap mImage;
    private final long mTimeToLive;
    private final float mDpToPx;
    private final Random mRandom = new Random();
    private final List<Particle> mPool = new ArrayList<>();
    private final List<Particle> mActive = new ArrayList<>();

    private float mSpeedMin;
    private float mSpeedMax;
    private int mSpeedAngleMin;
    private int mSpeedAngleMax;
    private float mAccelerationX;
    private float mAccelerationY;
    private float mScaleMin = 1;
    private float mScaleMax = 1;
    private int mRotationMin;
    private int mRotationMax;
    private float mRotationSpeed;

    private float mEmitterXMin;
    private float mEmitterXMax;
    private float mEmitterYMin;
    private float mEmitterYMax;
    private int mParticlesPerSecond;
    private long mEmittingTime;
    private int mEmitted;

    public ParticleSystem(ViewGroup parentView, int maxParticles, Drawable drawable, long timeToLive) {
        mParentView = parentView;
        mTimeToLive = timeToLive;
        mDpToPx = parentView.getResources().getDisplayMetrics().density;
        mImage = toBitmap(drawable);
        for (int i = 0; i < maxParticles; i++)
            mPool.add(new Particle());
    }

    /** The particles are drawn over the activity's content view. */
    public ParticleSystem(Activity activity, int maxParticles, Drawable drawable, long timeToLive) {
        this((ViewGroup) activity.findViewById(android.R.id.content), maxParticles, drawable, timeToLive);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap;
    }

    /** A constant acceleration in dp per square millisecond, towards the angle. */
    public ParticleSystem setAcceleration(float acceleration, int angle) {
        double rad = Math.toRadians(angle);
        mAccelerationX = (float) (acceleration * mDpToPx * Math.cos(rad));
        mAccelerationY = (float) (acceleration * mDpToPx * Math.sin(rad));
        return this;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        mSpeedMin = speedMin * mDpToPx;
        mSpeedMax = speedMax * mDpToPx;
        mSpeedAngleMin = minAngle;
        mSpeedAngleMax = maxAngle;
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        mScaleMin = minScale;
        mScaleMax = maxScale;
        return this;
    }

    public ParticleSystem setInitialRotationRange(int minAngle, int maxAngle) {
        mRotationMin = minAngle;
        mRotationMax = maxAngle;
        return this;
    }

    /** Degrees per second. */
    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        mRotationSpeed = rotationSpeed;
        return this;
    }

    /**
     * Emits particlesPerSecond particles for emittingTime milliseconds from the side or centre of
     * the emitter that the gravity names; along a side with no gravity they come from anywhere on
     * it. The particles are drawn over the parent view until the last one dies.
     */
    public void emitWithGravity(View emitter, int gravity, int particlesPerSecond, int emittingTime) {
        // Leonids also emits through oneShot and emit; in this stub, emitWithGravity is the only
        // way to start particles.
        int[] emitterAt = new int[2];
        int[] parentAt = new int[2];
        emitter.getLocationInWindow(emitterAt);
        mParentView.getLocationInWindow(parentAt);
        float left = emitterAt[0] - parentAt[0];
        float top = emitterAt[1] - parentAt[1];

        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT)
            mEmitterXMin = mEmitterXMax = left;
        else if (horizontal == Gravity.RIGHT)
            mEmitterXMin = mEmitterXMax = left + emitter.getWidth();
        else if (horizontal == Gravity.CENTER_HORIZONTAL)
            mEmitterXMin = mEmitterXMax = left + emitter.getWidth() / 2f;
        else {
            mEmitterXMin = left;
            mEmitterXMax = left + emitter.getWidth();
        }

        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vertical == Gravity.TOP)
            mEmitterYMin = mEmitterYMax = top;
        else if (vertical == Gravity.BOTTOM)
            mEmitterYMin = mEmitterYMax = top + emitter.getHeight();
        else if (vertical == Gravity.CENTER_VERTICAL)
            mEmitterYMin = mEmitterYMax = top + emitter.getHeight() / 2f;
        else {
            mEmitterYMin = top;
            mEmitterYMax = top + emitter.getHeight();
        }

        mParticlesPerSecond = particlesPerSecond;
        mEmittingTime = emittingTime;
        mEmitted = 0;

        final ParticleField field = new ParticleField(mParentView.getContext());
        mParentView.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ValueAnimator animator = ValueAnimator.ofFloat(0, emittingTime + mTimeToLive);
        animator.setDuration(emittingTime + mTimeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                update((long) (float) (Float) animation.getAnimatedValue());
                field.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mPool.addAll(mActive);
                mActive.clear();
                mParentView.removeView(field);
            }
        });
        animator.start();
    }

    private void update(long time) {
        while (time < mEmittingTime && !mPool.isEmpty() && mEmitted < time * mParticlesPerSecond / 1000) {
            Particle particle = mPool.remove(mPool.size() - 1);
            particle.start(time);
            mActive.add(particle);
            mEmitted++;
        }

        for (int i = mActive.size() - 1; i >= 0; i--) {
            Particle particle = mActive.get(i);
            if (!particle.update(time))
                mPool.add(mActive.remove(i));
        }
    }

    private float range(float min, float max) {
        return min + mRandom.nextFloat() * (max - min);
    }

    private class Particle {
        private final Matrix mMatrix = new Matrix();
        private long mStart;
        private float mStartX;
        private float mStartY;
        private float mSpeedX;
        private float mSpeedY;
        private float mScale;
        private float mStartRotation;
        private float mX;
        private float mY;
        private float mRotation;

        /** Sets the particle off from a random point of the emitter, centred on it. */
        void start(long time) {
            mStart = time;
            mStartX = range(mEmitterXMin, mEmitterXMax) - mImage.getWidth() / 2f;
            mStartY = range(mEmitterYMin, mEmitterYMax) - mImage.getHeight() / 2f;
            float speed = range(mSpeedMin, mSpeedMax);
            double angle = Math.toRadians(range(mSpeedAngleMin, mSpeedAngleMax));
            mSpeedX = (float) (speed * Math.cos(angle));
            mSpeedY = (float) (speed * Math.sin(angle));
            mScale = range(mScaleMin, mScaleMax);
            mStartRotation = range(mRotationMin, mRotationMax);
            update(time);
        }

        /** False once the particle has lived its time. */
        boolean update(long time) {
            long t = time - mStart;
            if (t > mTimeToLive)
                return false;

            mX = mStartX + mSpeedX * t + mAccelerationX * t * t;
            mY = mStartY + mSpeedY * t + mAccelerationY * t * t;
            mRotation = mStartRotation + mRotationSpeed * t / 1000;
            return true;
        }

        void draw(Canvas canvas) {
            float halfWidth = mImage.getWidth() / 2f;
            float halfHeight = mImage.getHeight() / 2f;
            mMatrix.reset();
            mMatrix.postRotate(mRotation, halfWidth, halfHeight);
            mMatrix.postScale(mScale, mScale, halfWidth, halfHeight);
            mMatrix.postTranslate(mX, mY);
            // A null paint draws every particle at full opacity, whereas Leonids can fade
            // particles out with setFadeOut and alpha modifiers.
            canvas.drawBitmap(mImage, mMatrix, null);
        }
    }

    /** The view the living particles are drawn in, laid over the parent view. */
    private class ParticleField extends View {

        ParticleField(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Particle particle : mActive)
                particle.draw(canvas);
        }
    }
}
