package com.dordanor.Camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Utilities.Promise;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Overlay that shows a fresh shot where the preview was, holds it for a moment, then flies it into
 * the thumbnail. When the flight ends it runs the end runnable and broadcasts CAMERA_RESUME, so a
 * camera that was stopped for the animation can start again. With a QuadPostProcessor the first
 * photo detected on the shot is then handed to it.
 */
public class CameraFancyAnimationView extends View {

    /**
     * Sent through LocalBroadcastManager, so only receivers registered there in this process get
     * it.
     */
    public static final String CAMERA_RESUME = "CameraFancyAnimationView.CameraResume";

    /**
     * Times in ms. The hold is how long the shot stays in place before flying; the demo holds it
     * longer.
     */
    private static final long HOLD_DURATION = 400;
    private static final long DEMO_HOLD_DURATION = 1200;
    private static final long FLY_DURATION = 500;
    /**
     * Caps the short side of the decoded bitmap in pixels.
     */
    private static final int MAX_PHOTO_SIDE = 1600;
    private static final long QUADS_POLL_INTERVAL = 100;

    private final boolean mDemoMode;
    private int mDemoStage;
    private int mOrientation;
    private Runnable mEndRunnable;
    private QuadPostProcessor mQuadPostProcessor;
    private WindowLayout mWindowLayout;

    private boolean mAnimRunning;
    private Promise<Bitmap> mLoadPromise;
    private ValueAnimator mAnimator;
    private Bitmap mBitmap;
    private float mProgress;
    /**
     * close() clears only this handler; the quads poll uses mQuadsHandler and keeps running
     * through close().
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Handler mQuadsHandler = new Handler(Looper.getMainLooper());

    private final RectF mStartRect = new RectF();
    private final RectF mClipStartRect = new RectF();
    private final RectF mEndRect = new RectF();
    private final RectF mCurrentRect = new RectF();
    private final RectF mCurrentClip = new RectF();
    private final Path mClipPath = new Path();
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public CameraFancyAnimationView(BaseActivity activity, boolean demoMode, int demoStage) {
        super(activity);
        mDemoMode = demoMode;
        mDemoStage = demoStage;
        // Stays hidden until a photo has been decoded.
        setVisibility(INVISIBLE);
    }

    public CameraFancyAnimationView(Context context, boolean demoMode) {
        super(context);
        mDemoMode = demoMode;
        setVisibility(INVISIBLE);
    }

    public boolean isAnimRunning() {
        return mAnimRunning;
    }

    public void setEndRunnable(Runnable endRunnable) {
        mEndRunnable = endRunnable;
    }

    /**
     * Device orientation in degrees; the photo is turned by the opposite angle so it stays upright
     * for the user, like the rotated camera controls.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        invalidate();
    }

    /**
     * A new demo stage starts without the previous stage's photo.
     */
    public void setDemoStage(int demoStage) {
        // Setting the same stage again keeps the current photo.
        if (mDemoStage != demoStage) {
            mDemoStage = demoStage;
            close();
        }
    }

    public void setQuadPostProcessor(QuadPostProcessor quadPostProcessor) {
        mQuadPostProcessor = quadPostProcessor;
    }

    /**
     * Rects are in screen coordinates: where the preview shows the picture, the part of it that is
     * visible between the bars, and the thumbnail. Touches on the window are held off until the
     * animation ends.
     */
    public void setPhoto(String path, WindowLayout windowLayout, Rect previewRect, Rect liveRect, Rect thumbRect, View textureView) {
        // Screen rects become view rects by subtracting this view's screen origin, e.g. a view at
        // (0, 80) turns a top of 200 into 120.
        int[] location = new int[2];
        getLocationOnScreen(location);
        Rect photoRect = new Rect(previewRect);
        Rect clipRect = new Rect(liveRect);
        Rect endRect = new Rect(thumbRect);
        photoRect.offset(-location[0], -location[1]);
        clipRect.offset(-location[0], -location[1]);
        endRect.offset(-location[0], -location[1]);

        start(path, photoRect, clipRect, endRect, windowLayout);
    }

    /**
     * Rects are in this view's coordinates: the preview's visible picture, the content area between
     * the bars, and the thumbnail.
     */
    public void setPhoto(String path, Rect imageRect, Rect contentRect, Rect thumbnailRect, View previewContainer) {
        start(path, imageRect, contentRect, thumbnailRect, null);
    }

    /**
     * Stops any animation and hides the photo. An interrupted flight still lets the camera resume;
     * the end runnable runs only for a flight that completed.
     */
    public void close() {
        // Read before reset() clears it.
        boolean wasRunning = mAnimRunning;
        mHandler.removeCallbacksAndMessages(null);
        if (mLoadPromise != null) {
            mLoadPromise.cancel();
            mLoadPromise = null;
        }
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            // Cleared before cancel(): cancel() fires onAnimationEnd, which then sees a different
            // animator and skips finish().
            mAnimator = null;
            animator.cancel();
        }
        reset();
        if (wasRunning) {
            sendCameraResume();
        }
    }

    private void start(final String path, Rect photoRect, Rect clipRect, Rect endRect, WindowLayout windowLayout) {
        // A new shot ends the previous one; if that one was still running, the camera gets a
        // resume.
        close();
        // Set before decoding starts, so isAnimRunning already blocks the shutter while the bitmap
        // loads.
        mAnimRunning = true;
        mWindowLayout = windowLayout;
        if (mWindowLayout != null) {
            mWindowLayout.setTouchesDisabled(true);
        }

        // E.g. a 1080x1920 preview gives 1080, while 1800x2400 is capped to 1600. Math.max(1, ...)
        // keeps an empty rect from asking for a 0 px bitmap.
        final int shortSide = Math.min(MAX_PHOTO_SIDE, Math.min(photoRect.width(), photoRect.height()));
        final RectF photoArea = new RectF(photoRect);
        mClipStartRect.set(clipRect);
        mEndRect.set(endRect);

        mLoadPromise = new Promise<Bitmap>() {
            @Override
            protected Bitmap execute() throws Throwable {
                return UIUtils.createScaledBitmapFromPath(path, Math.max(1, shortSide));
            }
        };
        // Captured so the callbacks can tell that close() or a newer start() has replaced this
        // load; such results are dropped.
        final Promise<Bitmap> loadPromise = mLoadPromise;
        mLoadPromise.onSuccess(new Promise.SuccessCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (mLoadPromise != loadPromise) {
                    return;
                }
                mLoadPromise = null;
                // A photo that cannot be decoded skips the animation, but finish() still resumes
                // the camera and runs the end runnable.
                if (bitmap == null) {
                    finish(path);
                    return;
                }
                animatePhoto(bitmap, photoArea, path);
            }
        }).onError(new Promise.Callback<Bitmap>() {
            @Override
            public void run() {
                if (mLoadPromise != loadPromise) {
                    return;
                }
                mLoadPromise = null;
                // A failed load ends the same way as an undecodable photo.
                finish(path);
            }
        }).runAsync();
    }

    private void animatePhoto(Bitmap bitmap, RectF photoArea, final String path) {
        mBitmap = bitmap;

        // The photo starts fitted in the preview area, as the preview showed it
        float shownWidth = isTurnedSideways() ? bitmap.getHeight() : bitmap.getWidth();
        float shownHeight = isTurnedSideways() ? bitmap.getWidth() : bitmap.getHeight();
        // E.g. a 1000x1500 shown photo in a 1080x1440 area: fit = min(1.08, 0.96) = 0.96, giving
        // 960x1440 centred with 60 px on each side.
        float fit = Math.min(photoArea.width() / shownWidth, photoArea.height() / shownHeight);
        float width = shownWidth * fit;
        float height = shownHeight * fit;
        mStartRect.set(photoArea.centerX() - width / 2f, photoArea.centerY() - height / 2f,
                photoArea.centerX() + width / 2f, photoArea.centerY() + height / 2f);

        mProgress = 0f;
        setVisibility(VISIBLE);
        invalidate();

        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // The start delay is the hold; progress stays 0 until the flight starts.
        animator.setStartDelay(mDemoMode ? DEMO_HOLD_DURATION : HOLD_DURATION);
        animator.setDuration(FLY_DURATION);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // close() clears mAnimator before cancelling, so only a completed flight gets here
                if (mAnimator == animator) {
                    mAnimator = null;
                    finish(path);
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void finish(String path) {
        // Reset first, so the end runnable and resume receivers already see isAnimRunning false
        // and touches enabled.
        reset();
        sendCameraResume();
        if (mEndRunnable != null) {
            mEndRunnable.run();
        }
        // Also reached when decoding failed, so the post processor still gets the shot.
        if (mQuadPostProcessor != null) {
            postProcessWhenDetected(new File(path));
        }
    }

    private void reset() {
        mAnimRunning = false;
        mBitmap = null;
        mProgress = 0f;
        setVisibility(INVISIBLE);
        if (mWindowLayout != null) {
            mWindowLayout.setTouchesDisabled(false);
            mWindowLayout = null;
        }
    }

    private void sendCameraResume() {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(CAMERA_RESUME));
    }

    /**
     * Waits for the detection to write the shot's quads file, then hands its first photo to the
     * post processor.
     */
    private void postProcessWhenDetected(final File shotFile) {
        // "a/shot.jpg" becomes "a/shot_quads.txt"; a name not ending in ".jpg" keeps it whole,
        // e.g. "shot.png_quads.txt".
        final File quadsFile = new File(shotFile.getParent(), shotFile.getName().replaceFirst("\\.jpg$", "") + "_quads.txt");
        mQuadsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mQuadPostProcessor == null) {
                    return;
                }
                List<AnnotatedQuad> quads = new ArrayList<>();
                // Polls every QUADS_POLL_INTERVAL until the file exists and parses. Only clearing
                // the post processor stops it earlier.
                if (!quadsFile.exists() || !AnnotatedQuad.quadsFromFile(quadsFile, quads, null)) {
                    mQuadsHandler.postDelayed(this, QUADS_POLL_INTERVAL);
                    return;
                }
                // An empty list ends polling without processing anything.
                if (!quads.isEmpty()) {
                    mQuadPostProcessor.processQuad(quads.get(0), quads.get(0), false);
                }
            }
        }, QUADS_POLL_INTERVAL);
    }

    private boolean isTurnedSideways() {
        // 90 and 270 swap width and height; -90 % 180 is -90 in Java, so negative angles work too.
        return mOrientation % 180 != 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Bitmap bitmap = mBitmap;
        if (bitmap == null) {
            return;
        }

        float t = mProgress;
        // At t = 0 the current rect equals the fitted start rect; at t = 1 it is the thumbnail.
        lerp(mStartRect, mEndRect, t, mCurrentRect);
        // Held photos stay within the live area; in flight the clip opens up to the whole view
        mCurrentClip.set(0, 0, getWidth(), getHeight());
        // Passing mCurrentClip as both `to` and `out` works because set() gets all four values
        // before it writes.
        lerp(mClipStartRect, mCurrentClip, t, mCurrentClip);
        // The corners round in proportion to t: square while held, and the thumbnail's rounding on
        // arrival.
        float radius = Math.min(mEndRect.width(), mEndRect.height()) * SavedPictureView.CORNER_FRACTION * t;

        canvas.save();
        canvas.clipRect(mCurrentClip);
        mClipPath.reset();
        mClipPath.addRoundRect(mCurrentRect, radius, radius, Path.Direction.CW);
        canvas.clipPath(mClipPath);

        // Fills the current rect, turned against the device orientation
        float shownWidth = isTurnedSideways() ? bitmap.getHeight() : bitmap.getWidth();
        float shownHeight = isTurnedSideways() ? bitmap.getWidth() : bitmap.getHeight();
        // max() fills the rect and crops the overflow. At t = 0 the rect has the photo's own
        // aspect, so nothing is cropped there.
        float scale = Math.max(mCurrentRect.width() / shownWidth, mCurrentRect.height() / shownHeight);
        canvas.translate(mCurrentRect.centerX(), mCurrentRect.centerY());
        canvas.rotate(-mOrientation);
        canvas.scale(scale, scale);
        // Drawn centred on the origin, so the rotation and scale turn about the rect's centre.
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, mBitmapPaint);
        canvas.restore();
    }

    private static void lerp(RectF from, RectF to, float t, RectF out) {
        out.set(from.left + (to.left - from.left) * t,
                from.top + (to.top - from.top) * t,
                from.right + (to.right - from.right) * t,
                from.bottom + (to.bottom - from.bottom) * t);
    }
}
