/*
 * Places each child at an explicit rectangle kept in its per-view entry, not at a position
 * computed from layout params. Callers assign frames directly through setFrame or animate them
 * through frameAnimation, whose animator drives an adapter that calls back into setFrame on each
 * step. onMeasure sizes every child exactly to its frame and onLayout puts it there, while an
 * optional fixed size replaces the parent's measure spec for the layout itself. A size change
 * first runs recalculateFrames(w, h) so a subclass can reassign frames for the new size.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class AbsoluteLayout extends BaseLayout {
    private int mFixedHeight;
    private int mFixedWidth;
    private List<OnSizeChangedListener> mSizeChangedListeners;

    /**
     * ObjectAnimator.ofMultiInt with property "frame" calls setFrame(int, int, int, int) on this
     * adapter by reflection, and each call is forwarded to the owning layout's setFrame for the
     * adapter's view, so every animation step goes through the same remeasure and relayout checks.
     */
    private static final class AnimationAdapter<T extends BaseLayout> extends BaseLayout.AnimationAdapter<T> {
        public AnimationAdapter(T layout, View view) {
            super(layout, view);
        }

        public void setFrame(int left, int top, int right, int bottom) {
            ((AbsoluteLayout) getLayout()).setFrame(getView(), left, top, right, bottom);
        }
    }

    @Override
    protected BaseLayout.AnimationAdapter<?> newAnimationAdapter(View view) {
        return new AnimationAdapter<>(this, view);
    }

    private static final class ViewEntry extends BaseLayout.ViewEntry {
        /**
         * The child's rectangle in this layout's coordinates; it starts as an empty Rect, so a
         * child whose frame was never set is measured and laid out at zero size.
         */
        Rect frame;

        private ViewEntry() {
            super();
            this.frame = new Rect();
        }
    }

    @Override
    protected BaseLayout.ViewEntry newViewEntry() {
        return new ViewEntry();
    }

    public AbsoluteLayout(Context context) {
        this(context, (AttributeSet) null);
    }

    public AbsoluteLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public AbsoluteLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.mSizeChangedListeners = new ArrayList<>();
        // -1 means no fixed size, and onMeasure then passes the parent's spec through unchanged.
        this.mFixedWidth = -1;
        this.mFixedHeight = -1;
    }

    /**
     * Remeasures only when forced or when the new size differs from the child's measured size, and
     * relays out when remeasured or when the top-left corner moved. Example: measured 100x50 at
     * (0,0,100,50), new frame (10,0,110,50): the size is the same, so there is no measure, but
     * left changed, so layout runs.
     */
    public void setFrame(View view, int left, int top, int right, int bottom, boolean forceLayout) {
        boolean layoutChanged;
        Rect frame = ((ViewEntry) entryForView(view)).frame;
        if (frame == null) {
            return;
        }
        // The old origin has to be read before frame.set overwrites it, because the move check
        // below compares against it.
        int prevLeft = frame.left;
        int prevTop = frame.top;
        frame.set(left, top, right, bottom);
        int w = frame.width();
        int h = frame.height();
        if (forceLayout || w != view.getMeasuredWidth() || h != view.getMeasuredHeight()) {
            layoutChanged = true;
        } else {
            layoutChanged = false;
        }
        if (layoutChanged) {
            // The child gets exactly the frame's width and height.
            view.measure(View.MeasureSpec.makeMeasureSpec(frame.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(frame.height(), View.MeasureSpec.EXACTLY));
        }
        if (layoutChanged || left != prevLeft || top != prevTop) {
            view.layout(frame.left, frame.top, frame.right, frame.bottom);
        }
    }

    public void setFrame(View view, int left, int top, int right, int bottom) {
        setFrame(view, left, top, right, bottom, false);
    }

    public void setFrame(View view, Rect frame) {
        setFrame(view, frame.left, frame.top, frame.right, frame.bottom);
    }

    public ObjectAnimator frameAnimation(View view, Rect destValue) {
        ViewEntry entry = (ViewEntry) entryForView(view);
        // Returns null when the target equals the stored frame, so no animator is created and
        // callers must handle null.
        if (entry != null && destValue.equals(entry.frame)) {
            return null;
        }
        return frameAnimation(view, destValue.left, destValue.top, destValue.right, destValue.bottom);
    }

    public ObjectAnimator frameAnimation(final View view, final int left, final int top, final int right, final int bottom) {
        final AbsoluteLayout self = this;
        return createAnimatorForView("frame", view, new BaseLayout.AnimatorCreator() {
            @Override
            public ObjectAnimator createForView(View view2) {
                // Row 0 is the start taken from the view's current bounds when the animator is
                // built, and row 1 is the target; ofMultiInt interpolates all four coordinates
                // between the two rows.
                int[][] values = (int[][]) Array.newInstance(Integer.TYPE, 2, 4);
                values[0][0] = view2.getLeft();
                values[0][1] = view2.getTop();
                values[0][2] = view2.getRight();
                values[0][3] = view2.getBottom();
                values[1][0] = left;
                values[1][1] = top;
                values[1][2] = right;
                values[1][3] = bottom;
                ObjectAnimator animator = ObjectAnimator.ofMultiInt(new AnimationAdapter<>(self, view2), "frame", values);
                UIUtils.retainAnimatorTarget(animator);
                return animator;
            }
        });
    }

    public ObjectAnimator getFrameAnimation(View view) {
        return getAnimationForKey(view, "frame");
    }

    public void setFixedSize(int width, int height) {
        // Any negative value becomes -1, so for example -5 and -1 compare equal below and do not
        // trigger a needless requestLayout.
        if (width < 0) {
            width = -1;
        }
        if (height < 0) {
            height = -1;
        }
        // Layout is requested only when a dimension actually changes.
        if (this.mFixedWidth != width || this.mFixedHeight != height) {
            this.mFixedWidth = width;
            this.mFixedHeight = height;
            requestLayout();
        }
    }

    public int getFixedWidth() {
        return this.mFixedWidth;
    }

    public int getFixedHeight() {
        return this.mFixedHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fixedWidthSpec;
        int fixedHeightSpec;
        // A fixed dimension overrides the parent's constraint: mFixedWidth 200 yields an exact
        // spec of 200 whatever the parent offered.
        if (this.mFixedWidth >= 0) {
            fixedWidthSpec = View.MeasureSpec.makeMeasureSpec(this.mFixedWidth, View.MeasureSpec.EXACTLY);
        } else {
            fixedWidthSpec = widthMeasureSpec;
        }
        if (this.mFixedHeight >= 0) {
            fixedHeightSpec = View.MeasureSpec.makeMeasureSpec(this.mFixedHeight, View.MeasureSpec.EXACTLY);
        } else {
            fixedHeightSpec = heightMeasureSpec;
        }
        super.onMeasure(fixedWidthSpec, fixedHeightSpec);
        int numChildren = getChildCount();
        for (int i = 0; i < numChildren; i++) {
            View child = getChildAt(i);
            Rect frame = ((ViewEntry) entryForView(child)).frame;
            // Children's own size preferences are ignored; each one gets exactly its frame's width
            // and height.
            child.measure(View.MeasureSpec.makeMeasureSpec(frame.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(frame.height(), View.MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int numChildren = getChildCount();
        for (int i = 0; i < numChildren; i++) {
            View child = getChildAt(i);
            Rect frame = ((ViewEntry) entryForView(child)).frame;
            // The bounds passed to onLayout go unused; frames are already in this layout's
            // coordinates.
            child.layout(frame.left, frame.top, frame.right, frame.bottom);
        }
    }

    // Hook for subclasses to position their children for the given size.
    protected void recalculateFrames(int width, int height) {
    }

    public void recalculateFrames() {
        // Recomputes frames for the current width and height, for callers whose frame inputs
        // changed without a resize.
        recalculateFrames(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Frames are recalculated for the new size before the superclass handles the change.
        recalculateFrames(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
