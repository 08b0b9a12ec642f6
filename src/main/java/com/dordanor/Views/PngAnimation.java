/*
 * An ImageView that plays a sprite strip: the drawable holds mTotalFrames equal frames side by
 * side, and setFrameMatrix maps one frame's slice into the padded view area through the image
 * matrix. A java.util.Timer ticks every duration/frames milliseconds and posts incrementFrame to
 * the main looper, which advances the frame and wraps it. Attaching the view or making it VISIBLE
 * starts the timer, and detaching or hiding it stops the timer. Layout changes recompute the
 * target rectangle and reapply the current frame.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dordanor.base.R;

import java.util.Timer;
import java.util.TimerTask;

public class PngAnimation extends ImageView
{
    private static final int DEFAULT_FRAME_COUNT = 32;
    private static final int DEFAULT_ANIMATION_DURATION = 1000;

    private int mCurrentFrame = 0;
    private int mTotalFrames = DEFAULT_FRAME_COUNT;
    private int mAnimationDuration = DEFAULT_ANIMATION_DURATION;

    private Timer mTimer;
    private Handler mHandler;
    private float mFrameWidth;
    private int mDrawableHeight;
    private RectF mViewRect;
    private boolean isAnimationRunning = false;

    public PngAnimation( Context context )
    {
        super( context );
        init();
    }

    public PngAnimation(Context context, AttributeSet attrs ) {
        this(context, attrs, 0);
    }

    public PngAnimation(Context context, AttributeSet attrs, int defStyleAttr )
    {
        this(context, attrs, defStyleAttr, 0);
    }

    public PngAnimation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.PngAnimation, defStyleAttr, defStyleRes);

        try
        {
            // The defaults give 32 frames over 1000 ms, which the timer turns into a 31 ms tick by
            // integer division, about 992 ms per cycle.
            this.mTotalFrames = typedArray.getInt( R.styleable.PngAnimation_numOfFrames, DEFAULT_FRAME_COUNT );
            this.mAnimationDuration = typedArray.getInt( R.styleable.PngAnimation_animationDuration, DEFAULT_ANIMATION_DURATION );
        }
        finally
        {
            typedArray.recycle();
        }

        this.init();
    }

    protected void init()
    {
        this.setScaleType(ScaleType.MATRIX);

        // A main-looper handler is created even without a drawable, since the Timer callbacks and
        // invalidate rely on it.
        this.mHandler = new Handler( Looper.getMainLooper() );

        // Without a drawable set before init runs there is no strip to measure. E.g. a 3200
        // px wide strip with 32 frames gives 100 px per frame.
        if (this.getDrawable() == null)
        {
            return;
        }
        this.mFrameWidth = (float) this.getDrawable().getIntrinsicWidth() / (float) this.mTotalFrames;
        this.mDrawableHeight = this.getDrawable().getIntrinsicHeight();

        this.setFrameMatrix(0);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        this.startAnimation();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        this.stopAnimation();

        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);

        if (visibility == VISIBLE)
        {
            this.startAnimation();
        }
        else
        {
            this.stopAnimation();
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams lp)
    {
        // Size the width to the aspect ratio of a single frame
        if ((this.getDrawable() != null) && (lp.height > 0))
        {
            // For example, a 100 px frame, a 200 px tall drawable and a 50 px height give a width
            // of 25 px.
            lp.width = (int) (this.mFrameWidth * lp.height / this.getDrawable().getIntrinsicHeight());
        }

        this.setFrameMatrix(this.mCurrentFrame);

        super.setLayoutParams(lp);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {

        // setFrame runs during layout with the new bounds, so the target rectangle is rebuilt here
        // before the frame is redrawn.
        final boolean res = super.setFrame(l, t, r, b);

        // Triggers when the view resizes
        this.calculateViewRect();
        this.setFrameMatrix(this.mCurrentFrame);

        return res;
    }

    private void calculateViewRect() {
        // The rectangle starts at 0,0 and excludes padding because ImageView draws its content
        // offset by the left and top padding.
        final int viewWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        final int viewHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        this.mViewRect = new RectF( 0, 0, viewWidth, viewHeight );
    }

    private void startAnimation()
    {
        // Attaching and setVisibility(VISIBLE) can both call this; the flag keeps a second Timer
        // from being scheduled.
        if (this.isAnimationRunning == true)
        {
            return;
        }

        this.isAnimationRunning = true;

        // A fresh Timer is needed on every start because a cancelled Timer cannot schedule new
        // tasks.
        this.mTimer = new Timer();
        this.mTimer.scheduleAtFixedRate(
                new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // run executes on the Timer's own thread, so the frame change is handed to
                        // the main thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                incrementFrame();
                            }
                        });
                    }
                },
                0,
                this.mAnimationDuration / this.mTotalFrames
        );
    }

    public void stopAnimation()
    {
        // mTimer is null until the first start.
        if (this.mTimer != null)
        {
            this.mTimer.cancel();
        }

        this.isAnimationRunning = false;
    }

    /**
     * Runs on the main thread, posted from the Timer thread.
     */
    private void incrementFrame()
    {
        this.mCurrentFrame++;

        // With 32 frames, frame 31 is followed by frame 0.
        if (this.mCurrentFrame >= this.mTotalFrames)
        {
            this.mCurrentFrame = 0;
        }

        this.setFrameMatrix(this.mCurrentFrame);
    }

    private void setFrameMatrix(int frameNumber)
    {
        // If the View dimensions are unknown for some reason
        if (this.mViewRect == null)
        {
            this.calculateViewRect();
        }

        Matrix m = this.getImageMatrix();
        float horizontalOffset = frameNumber * this.mFrameWidth;
        // CENTER keeps the frame's aspect ratio and centres it; with 100 px frames, frame 3 maps
        // the slice from x 300 to x 400.
        m.setRectToRect(
                new RectF(horizontalOffset, 0, horizontalOffset + this.mFrameWidth, mDrawableHeight),
                mViewRect,
                Matrix.ScaleToFit.CENTER
        );

        this.setImageMatrix(m);

        // invalidate must run on the main thread, so it is posted to the main thread's handler.
        this.mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                invalidate();
            }
        });
    }
}
