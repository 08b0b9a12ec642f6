/*
 * Abstract ViewGroup that keeps a ViewEntry for each child, keyed by the child's identity hash.
 * The entry is created in onViewAdded and dropped in onViewRemoved. Each entry holds keyed
 * property animators, so starting a transform, background or rotation animation on a child cancels
 * the one already running under that key. An entry can also hold a TouchMargin that lets the child
 * catch touches in an enlarged area around it, and dispatchTouchEvent offers each event to these
 * margins, topmost child first, before normal dispatch. The layout also draws an optional touch
 * indicator below or above its children, keeps an optional foreground view on top and sized to the
 * whole layout, and notifies size listeners.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dordanor.BaseActivity;
import com.dordanor.ControllerStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseLayout extends ViewGroup
{
    //region interfaces and classes

    public interface OnSizeChangedListener<T extends BaseLayout>
    {
        void onSizeChanged(T view, int w, int h, int oldw, int oldh);
    }

    /**
     * createAnimatorForView calls this only after cancelling any animator stored under the same
     * key, so the creator can read the view's current property values as start values.
     */
    protected interface AnimatorCreator
    {
        ObjectAnimator createForView(View view);
    }

    /**
     * Target object for the multi-value transform animator: ObjectAnimator.ofMultiFloat with
     * property "transform" calls setTransform with five floats on each frame, and this class
     * forwards them to the wrapped view.
     */
    protected static class AnimationAdapter<T extends BaseLayout>
    {
        private T mLayout;
        private View mView;

        public AnimationAdapter(T layout, View view)
        {
            mLayout = layout;
            mView = view;
        }

        /**
         * The argument order must match the columns filled in transformAnimation: translation X,
         * translation Y, alpha, scale X, scale Y.
         */
        public void setTransform(float tx, float ty, float alpha, float sx, float sy)
        {
            mView.setTranslationX(tx);
            mView.setTranslationY(ty);
            mView.setAlpha(alpha);
            mView.setScaleX(sx);
            mView.setScaleY(sy);
        }

        public T getLayout()
        {
            return mLayout;
        }

        public void setLayout(T layout)
        {
            mLayout = layout;
        }

        public View getView()
        {
            return mView;
        }

        public void setView(View view)
        {
            mView = view;
        }
    }

    /**
     * Bookkeeping for one child, owned by the layout. One instance exists for each current child
     * and is discarded when that child is removed.
     */
    protected static class ViewEntry
    {
        /**
         * Holds at most one animator per key; putting a new animator under an existing key
         * replaces the old entry.
         */
        private Map<String, Animator> mAnimators = new HashMap<>();
        private TouchMargin mTouchMargin;

        public void setAnimator(Animator animator, final String key)
        {
            animator.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animator) { }

                @Override
                public void onAnimationEnd(Animator animator)
                {
                    // Removes the entry only if it still holds this animator, so an older animator
                    // that ends after a replacement was stored never evicts the newer one.
                    // Cancelling a running animator also reaches onAnimationEnd, so cancelled
                    // animators are cleared as well.
                    if (animator == mAnimators.get(key))
                    {
                        mAnimators.remove(key);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animator) { }

                @Override
                public void onAnimationCancel(Animator animator) { }
            });

            mAnimators.put(key, animator);
        }

        public Animator getAnimator(String key)
        {
            return mAnimators.get(key);
        }

        public TouchMargin getTouchMargin()
        {
            return mTouchMargin;
        }

        public void setTouchMargin(TouchMargin touchMargin)
        {
            mTouchMargin = touchMargin;
        }
    }

    /**
     * Enlarges a child's touch area. mBounds is the delegate's frame in the parent's coordinates,
     * pushed out by the four outsets. A DOWN inside it captures the gesture for the delegate, even
     * when the touch lands outside the child itself.
     */
    public static class TouchMargin
    {
        private View mDelegateView;
        private Rect mBounds = new Rect();
        private int mOutsetLeft;
        private int mOutsetTop;
        private int mOutsetRight;
        private int mOutsetBottom;
        private Rect mSlopBounds = new Rect();
        /**
         * Set on DOWN when the touch falls inside mBounds, and kept for the rest of the gesture
         * until a CANCEL or the next DOWN.
         */
        private boolean mDelegateTargeted;

        public TouchMargin()
        {
            // No-op
        }

        /**
         * The single margin is converted with UIUtils.dpToPxi and used for all four sides. No
         * bounds are computed until a delegate view is set.
         */
        public TouchMargin(Context context, float margin)
        {
            int margini = UIUtils.dpToPxi(margin, context);
            setOutsets(margini, margini, margini, margini);
        }

        public int getOutsetLeft()
        {
            return mOutsetLeft;
        }

        public void setOutsetLeft(int outsetLeft)
        {
            mOutsetLeft = outsetLeft;
            updateBounds();
        }

        public int getOutsetTop()
        {
            return mOutsetTop;
        }

        public void setOutsetTop(int outsetTop)
        {
            mOutsetTop = outsetTop;
            updateBounds();
        }

        public int getOutsetRight()
        {
            return mOutsetRight;
        }

        public void setOutsetRight(int outsetRight)
        {
            mOutsetRight = outsetRight;
            updateBounds();
        }

        public int getOutsetBottom()
        {
            return mOutsetBottom;
        }

        public void setOutsetBottom(int outsetBottom)
        {
            mOutsetBottom = outsetBottom;
            updateBounds();
        }

        public void setOutsets(int left, int top, int right, int bottom)
        {
            mOutsetLeft = left;
            mOutsetTop = top;
            mOutsetRight = right;
            mOutsetBottom = bottom;
            updateBounds();
        }

        private Rect getBounds()
        {
            return mBounds;
        }

        /**
         * Without a delegate there is no frame to grow, so the bounds stay unchanged until
         * setDelegateView. Example: a delegate at left 100, top 50, right 140, bottom 90 with
         * outsets of 12 gives bounds 88,38 to 152,102, and the slop bounds become the same
         * rectangle.
         */
        private void updateBounds()
        {
            if (mDelegateView == null) return;
            mBounds.set(mDelegateView.getLeft() - mOutsetLeft,
                    mDelegateView.getTop() - mOutsetTop,
                    mDelegateView.getRight() + mOutsetRight,
                    mDelegateView.getBottom() + mOutsetBottom);
            mSlopBounds.set(mBounds);
        }

        /**
         * Re-reads the frame on every layout change of the delegate, so the bounds follow it when
         * it moves or resizes. Each call registers one more listener on the view.
         */
        private void setDelegateView(View delegateView)
        {
            if ((mDelegateView = delegateView) != null)
            {
                //noinspection Convert2Lambda
                mDelegateView.addOnLayoutChangeListener(new OnLayoutChangeListener()
                {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                    {
                        updateBounds();
                    }
                });

                updateBounds();
            }
        }

        /**
         * The event coordinates must be in the parent's space, the same space as the delegate's
         * left and top. Returns true only when the delegate was targeted and consumed the event.
         */
        public boolean dispatchTouchEvent(MotionEvent event)
        {
            int x = (int)event.getX();
            int y = (int)event.getY();
            // Moves the event to the delegate's center unless a move/up left the slop bounds
            boolean sendToCenter = true;

            // A fully transparent delegate never takes events, including through its margin.
            if (mDelegateView.getAlpha() <= 0f)
            {
                return false;
            }

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // Each DOWN decides again whether this gesture belongs to the delegate.
                    mDelegateTargeted = mBounds.contains(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // A move or up targets the delegate only if the down landed inside the
                    // bounds.
                    if (mDelegateTargeted)
                    {
                        mDelegateTargeted = true;
                        // Inside the slop bounds the event is moved to the delegate's centre so it
                        // lands within the view. Outside them, it is passed on with the parent
                        // coordinates unchanged.
                        sendToCenter = mSlopBounds.contains(x, y);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mDelegateTargeted = false;
                    break;
            }

            if (mDelegateTargeted)
            {
                View delegate = this.mDelegateView;

                if (sendToCenter)
                {
                    // setLocation changes the shared event in place. If the delegate does not
                    // consume it, later margins and the normal dispatch see the centre
                    // coordinates.
                    event.setLocation(delegate.getWidth() / 2, delegate.getHeight() / 2);
                }

                return delegate.dispatchTouchEvent(event);
            }

            return false;
        }
    }

    //endregion

    //region constants

    private static final boolean SHOW_TOUCH_PADDING = false;

    //endregion

    //region members

    private Map<Integer, ViewEntry> mEntriesMap = new HashMap<>();
    /**
     * Holds raw-typed listeners. addOnSizeChangedListener keeps each listener at most once, and
     * onSizeChanged calls them in the order they were added.
     */
    private List<OnSizeChangedListener> mSizeChangedListeners = new ArrayList<>();
    private Drawable mTouchIndicatorDrawable;
    /**
     * Set by setTouchIndicator: true draws the indicator after the children, false draws it before
     * them.
     */
    private boolean mTouchIndicatorForeground = false;
    /**
     * Extra child that is sized to cover the whole layout and is kept last in drawing order.
     */
    private View mForegroundView;
    private Paint mTouchPaddingPaint;

    /**
     * Routes the indicator drawable's redraw and scheduling requests to this view. The drawable is
     * the Handler token, so unscheduleDrawable removes only the posts made for that drawable.
     */
    private final Drawable.Callback mDrawableCallback = new Drawable.Callback()
    {
        // Bound to the looper of the thread that constructs the view.
        private final Handler mHandler = new Handler();

        @Override
        public void invalidateDrawable(Drawable who)
        {
            invalidate();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when)
        {
            mHandler.postAtTime(what, who, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what)
        {
            mHandler.removeCallbacks(what, who);
        }
    };

    //endregion

    //region view lifecycle

    public BaseLayout(Context context)
    {
        this(context, null);
    }

    public BaseLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public BaseLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        this(context, attrs, defStyleAttr, 0);
    }

    public BaseLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        //noinspection Convert2Lambda
        addOnLayoutChangeListener(new OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                final int width = v.getWidth();
                final int height = v.getHeight();

                if (mForegroundView != null)
                {
                    mForegroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    mForegroundView.layout(0, 0, width, height);
                }

                if (mTouchIndicatorDrawable != null)
                {
                    mTouchIndicatorDrawable.setBounds(0, 0, width, height);
                }
            }
        });
    }

    //endregion

    //region properties

    public Drawable getTouchIndicatorDrawable()
    {
        return mTouchIndicatorDrawable;
    }

    /**
     * Bounds are not set here; they come from onSizeChanged and the layout-change listener. A
     * stateful drawable gets the view's current state at once rather than waiting for the next
     * state change.
     */
    public void setTouchIndicatorDrawable(Drawable drawable)
    {
        mTouchIndicatorDrawable = drawable;

        if (drawable != null)
        {
            drawable.setCallback(mDrawableCallback);

            if (mTouchIndicatorDrawable.isStateful())
            {
                mTouchIndicatorDrawable.setState(getDrawableState());
            }
        }

        requestLayout();
        invalidate();
    }

    public View getForegroundView()
    {
        return mForegroundView;
    }

    /**
     * Passing the current view again does nothing. Passing null only removes the old foreground
     * view.
     */
    public void setForegroundView(View foregroundView)
    {
        if (mForegroundView != foregroundView)
        {
            if (mForegroundView != null)
            {
                super.removeView(mForegroundView);
            }

            if (foregroundView != null)
            {
                super.addView(foregroundView);
            }

            mForegroundView = foregroundView;
            requestLayout();
        }
    }

    //endregion

    //region children

    @Override
    public void addView(View view, int index, LayoutParams params)
    {
        super.addView(view, index, params);

        // A newly added child would sit above the foreground view in index order, so the
        // foreground view is brought back to the top after each add.
        if (mForegroundView != null)
        {
            bringChildToFront(mForegroundView);
        }
    }

    //endregion

    //region animation

    public ObjectAnimator transformAnimation(View view, final float tx, final float ty, final float alpha, final float sx, final float sy)
    {
        // Returns null when the view is not a child. The returned animator is not started. Values
        // are read inside the creator, after the previous transform animator was cancelled, so the
        // animation starts from the view's current state.
        return createAnimatorForView("transform", view, new AnimatorCreator()
        {
            @Override
            public ObjectAnimator createForView(View view)
            {
                // Row 0 holds the start values and row 1 the end values. The columns are tx, ty,
                // alpha, sx, sy, in the order setTransform expects.
                float[][] values = new float[2][5];
                values[0][0] = view.getTranslationX();
                values[0][1]= view.getTranslationY();
                values[0][2] = view.getAlpha();
                values[0][3] = view.getScaleX();
                values[0][4] = view.getScaleY();
                values[1][0] = tx;
                values[1][1] = ty;
                values[1][2] = alpha;
                values[1][3] = sx;
                values[1][4] = sy;

                @SuppressWarnings("rawtypes")
                ObjectAnimator anim = ObjectAnimator.ofMultiFloat(newAnimationAdapter(view), "transform", values);
                UIUtils.retainAnimatorTarget(anim);
                return anim;
            }
        });
    }

    /**
     * Looks up key "transform", under which transformAnimation stores its animator.
     */
    public ObjectAnimator getTransformAnimation(View view)
    {
        return getAnimationForKey(view, "transform");
    }

    /**
     * Shares the "transform" key, so it cancels any running transform. Translation and scale
     * animate to their present values, so only alpha changes.
     */
    public ObjectAnimator alphaAnimation(View view, float to)
    {
        return transformAnimation(view, view.getTranslationX(), view.getTranslationY(), to, view.getScaleX(), view.getScaleY());
    }

    public ObjectAnimator backgroundColorAnimation(View view, final int to)
    {
        return createAnimatorForView("background", view, new AnimatorCreator()
        {
            @Override
            public ObjectAnimator createForView(View view)
            {
                Drawable d = view.getBackground();
                int from;
                // Only a ColorDrawable background supplies a start colour. Otherwise the start is
                // the target colour with alpha cleared, so the colour fades in; for example, a
                // target of 0xFF2080C0 starts from 0x002080C0.
                if (d != null && d instanceof ColorDrawable)
                {
                    from = ((ColorDrawable)d).getColor();
                }
                else
                {
                    from = to & 0x00ffffff;
                }
                // ofArgb interpolates each ARGB channel and drives setBackgroundColor.
                return ObjectAnimator.ofArgb(view, "backgroundColor", from, to);
            }
        });
    }

    public ObjectAnimator getBackgroundColorAnimation(View view)
    {
        return getAnimationForKey(view, "background");
    }

    public ObjectAnimator rotationAnimation(View v, final float rotation)
    {
        return createAnimatorForView("rotation", v, new AnimatorCreator()
        {
            @Override
            public ObjectAnimator createForView(View view)
            {
                return ObjectAnimator.ofFloat(view, "rotation", view.getRotation(), rotation);
            }
        });
    }

    public ObjectAnimator getRotationAnimation(View v)
    {
        return getAnimationForKey(v, "rotation");
    }

    protected AnimationAdapter<?> newAnimationAdapter(View view)
    {
        return new AnimationAdapter<BaseLayout>(this, view);
    }

    /**
     * Returns null when the view is not a child or nothing is stored under the key. Animators are
     * removed once they end, so those also read as null.
     */
    protected ObjectAnimator getAnimationForKey(View view, String key)
    {
        ViewEntry entry = entryForView(view);

        if (entry != null)
        {
            return (ObjectAnimator)entry.getAnimator(key);
        }

        return null;
    }

    /**
     * Returns null for a view with no entry, meaning a view that is not a child of this layout.
     * The previous animator under the key is cancelled before the creator runs. The new one is
     * stored but not started, so the caller must start it.
     */
    protected ObjectAnimator createAnimatorForView(String key, View view, AnimatorCreator creator)
    {
        ViewEntry entry = entryForView(view);

        if (entry == null)
        {
            return null;
        }

        ObjectAnimator existingAnim = (ObjectAnimator)entry.getAnimator(key);

        if (existingAnim != null)
        {
            existingAnim.cancel();
        }

        ObjectAnimator anim = creator.createForView(view);
        entry.setAnimator(anim, key);

        return anim;
    }

    //endregion

    //region listeners

    public void addOnSizeChangedListener(OnSizeChangedListener listener)
    {
        if (mSizeChangedListeners.contains(listener))
            return;

        mSizeChangedListeners.add(listener);
    }

    public void removeOnSizeChangedListener(OnSizeChangedListener listener)
    {
        mSizeChangedListeners.remove(listener);
    }

    //endregion

    //region base api

    protected ViewEntry newViewEntry()
    {
        // A subclass can return a ViewEntry subtype; entryForView casts the entry to whatever type
        // the caller expects.
        return new ViewEntry();
    }

    /**
     * Entries are keyed by System.identityHashCode, so lookup goes by object identity rather than
     * equals. A view that was never added returns null.
     */
    protected <T extends ViewEntry> T entryForView(View view)
    {
        //noinspection unchecked
        return (T)mEntriesMap.get(System.identityHashCode(view));
    }

    @Override
    public void onViewAdded(View child)
    {
        super.onViewAdded(child);
        // Each added child gets a fresh entry, replacing any entry stored under the same key.
        mEntriesMap.put(System.identityHashCode(child), newViewEntry());
    }

    @Override
    public void onViewRemoved(View child)
    {
        super.onViewRemoved(child);
        // Discards the child's animators and touch margin from the map. Running animators are not
        // cancelled here.
        mEntriesMap.remove(System.identityHashCode(child));
    }

    public TouchMargin getTouchMargin(View view)
    {
        ViewEntry entry = entryForView(view);
        return entry == null ? null : entry.getTouchMargin();
    }

    public void setTouchMargin(View view, TouchMargin touchMargin)
    {
        ViewEntry entry = entryForView(view);
        if (entry != null)
        {
            if (touchMargin != null)
            {
                // Attaching the margin makes it compute its bounds from the child's frame and
                // follow the child's later layout changes. A null margin clears the margin, and a
                // view that is not a child is ignored.
                touchMargin.setDelegateView(view);
            }

            entry.setTouchMargin(touchMargin);
        }
    }

    public void measureToFit()
    {
        // UNSPECIFIED with size 0 puts no constraint on either dimension, so the layout measures
        // to the size its content asks for.
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
    }

    public WindowLayout getViewWindowLayout()
    {
        ViewParent parent = getParent();

        // Walks up the parent chain and returns null when no WindowLayout ancestor exists.
        while (parent != null && !(parent instanceof WindowLayout))
        {
            parent = parent.getParent();
        }

        return (WindowLayout)parent;
    }

    public ControllerStack getControllerStack()
    {
        WindowLayout windowLayout = getViewWindowLayout();

        if (windowLayout != null)
        {
            Context context = windowLayout.getContext();

            // Returns null unless a window layout exists and its context is a BaseActivity.
            if (context instanceof BaseActivity)
            {
                return ((BaseActivity)context).getControllerStack();
            }
        }

        return null;
    }

    //endregion

    //region override base api

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mTouchIndicatorDrawable != null)
        {
            mTouchIndicatorDrawable.setBounds(0, 0, w, h);
        }

        // Each listener receives this layout as its view argument, with the indicator already
        // resized to 0,0,w,h.
        for (OnSizeChangedListener listener : mSizeChangedListeners)
        {
            //noinspection unchecked
            listener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Give the views a chance to fudge their margins.
        for (int i = getChildCount() - 1; i >= 0; --i)
        {
            TouchMargin touchMargin = getTouchMargin(getChildAt(i));
            if (touchMargin != null && touchMargin.dispatchTouchEvent(event))
            {
                return true;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Unless foreground mode is set, the indicator is drawn before the children, so it appears
        // beneath them.
        if (mTouchIndicatorDrawable != null && !mTouchIndicatorForeground)
        {
            mTouchIndicatorDrawable.draw(canvas);
        }

        super.dispatchDraw(canvas);

        if (mTouchIndicatorDrawable != null && mTouchIndicatorForeground)
        {
            mTouchIndicatorDrawable.draw(canvas);
        }
    }

    @Override
    public void drawableHotspotChanged(float x, float y)
    {
        super.drawableHotspotChanged(x, y);

        if (mTouchIndicatorDrawable != null)
        {
            // Forwards the touch hotspot so a hotspot-aware indicator, such as a RippleDrawable,
            // follows the finger.
            mTouchIndicatorDrawable.setHotspot(x, y);
        }
    }

    @Override
    public void jumpDrawablesToCurrentState()
    {
        super.jumpDrawablesToCurrentState();

        if (mTouchIndicatorDrawable != null)
        {
            // Finishes any state-change animation of the indicator at once, matching the
            // children's drawables.
            mTouchIndicatorDrawable.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        if (mTouchIndicatorDrawable != null)
        {
            if (mTouchIndicatorDrawable.isStateful())
            {
                // Only a stateful indicator follows the view's pressed, focused and similar
                // states.
                mTouchIndicatorDrawable.setState(getDrawableState());
            }
        }
    }

    //endregion

    //region touch

    public static final int TOUCH_INDICATOR_NONE = 0;
    public static final int TOUCH_INDICATOR_LIGHT_BELOW = 0x01;
    public static final int TOUCH_INDICATOR_LIGHT_ABOVE = 0x03;
    public static final int TOUCH_INDICATOR_DARK_BELOW = 0x05;
    public static final int TOUCH_INDICATOR_DARK_ABOVE = 0x07;

    public void setTouchIndicator(int style)
    {
        if (style == TOUCH_INDICATOR_NONE)
        {
            setTouchIndicatorDrawable(null);
        }
        else
        {
            // Bit 0x02 selects foreground drawing, and bit 0x04 is passed to
            // StyleGuide.createTouchIndicator; bit 0x01 only makes the style non-zero. Example:
            // DARK_ABOVE, 0x07, draws above the children and passes true, while LIGHT_BELOW, 0x01,
            // draws below them and passes false. NONE removes the drawable and leaves the
            // foreground flag unchanged.
            mTouchIndicatorForeground = (style & 0x02) != 0;
            setTouchIndicatorDrawable(StyleGuide.createTouchIndicator((style & 0x04) != 0));
        }
    }

    //endregion
}
