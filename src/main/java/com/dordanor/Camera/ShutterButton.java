/*
 * A fixed-size view that draws a ring around an inner disc and turns the touch stream into one
 * onTouchDown and one onTouchUp per gesture on its InteractionListener. mTouching links the two:
 * it is set on down and cleared on up or cancel, and onDraw reads it to shrink the disc while the
 * button is held.
 */
package com.dordanor.Camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

/**
 * Round shutter: a ring around a filled disc that shrinks while the button is held. The shutter is
 * press-and-hold, so it reports the touch going down and coming up rather than clicks.
 */
public class ShutterButton extends View {

    private static final float SIZE_DP = 72;
    private static final float RING_WIDTH_DP = 4;
    private static final float RING_GAP_DP = 4;
    private static final float PRESSED_SCALE = 0.85f;

    public interface InteractionListener {
        void onTouchDown();

        void onTouchUp();
    }

    private InteractionListener mInteractionListener;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDiscPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True from ACTION_DOWN until the matching up or cancel; it keeps an up with no earlier down
     * from reaching the listener.
     */
    private boolean mTouching;

    public ShutterButton(Context context) {
        this(context, null);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(UIUtils.dpToPx(RING_WIDTH_DP, context));
        mRingPaint.setColor(StyleGuide.COLOR.PRIMARY);
        mDiscPaint.setStyle(Paint.Style.FILL);
        mDiscPaint.setColor(StyleGuide.COLOR.PRIMARY);

        setClickable(true);
    }

    public void setInteractionListener(InteractionListener listener) {
        mInteractionListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps 72 dp unless the parent's spec is exact, or is an at-most limit
        // smaller than that.
        int size = UIUtils.dpToPxi(SIZE_DP, getContext());
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button returns false and so does not take the gesture.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouching = true;
                setPressed(true);
                invalidate();
                if (mInteractionListener != null) {
                    mInteractionListener.onTouchDown();
                }
                // Returning true on down is what makes the view receive the rest of the gesture.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The gesture is followed to its end even when the finger slides off the button,
                // so every down gets exactly one up
                if (mTouching) {
                    mTouching = false;
                    setPressed(false);
                    invalidate();
                    // Only a real release counts as a click; a cancel still ends the hold and
                    // calls onTouchUp.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                    if (mInteractionListener != null) {
                        mInteractionListener.onTouchUp();
                    }
                }
                return true;
        }
        // Other actions, such as moves, are consumed so that the gesture keeps coming here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ringWidth = mRingPaint.getStrokeWidth();
        // The ring's stroke is centred on its radius, so half the width comes off to keep it
        // inside the view. At density 1 a 72 px view gives an outer radius of 34 and a disc radius
        // of 34 - 2 - 4 = 28, or 23.8 while held.
        float outerRadius = Math.min(getWidth(), getHeight()) / 2f - ringWidth / 2f;
        float discRadius = outerRadius - ringWidth / 2f - UIUtils.dpToPx(RING_GAP_DP, getContext());
        if (mTouching) {
            discRadius *= PRESSED_SCALE;
        }

        // A disabled button draws both shapes at 96 of 255.
        int alpha = isEnabled() ? 255 : 96;
        mRingPaint.setAlpha(alpha);
        mDiscPaint.setAlpha(alpha);

        canvas.drawCircle(cx, cy, outerRadius, mRingPaint);
        canvas.drawCircle(cx, cy, discRadius, mDiscPaint);
    }
}
