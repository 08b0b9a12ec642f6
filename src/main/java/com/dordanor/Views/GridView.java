/*
 * Shows adapter-supplied square cells in a vertically scrolling grid and lets the user drag a
 * group of cells to a new place. Every cell, the optional header, the adapter's footer and the
 * drop indicator are children of one absolute-layout content view. recalculateFrames sizes that
 * view, works out which indexes fall in a window of rows around the scroll offset, binds or reuses
 * views for them and parks the rest, hidden, in per-type caches. Measuring, size changes, scrolls
 * that change the window, reload, and the start and end of a drag all run through that pass. A
 * drag runs startDrag, then setDragMovement for each move, then endDrag, which hands the moved
 * indexes to Adapter.moveItems and re-keys the bound views to match.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import androidx.core.view.GestureDetectorCompat;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionSet;
import androidx.transition.TransitionValues;

import com.dordanor.Application;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A ScrollView whose single child is mContentView; cell geometry is computed in content
 * coordinates, which begin inside the scroll view's padding, so frames never include the outer
 * padding.
 */
public class GridView extends ScrollView {

    /**
     * Used for the drop indicator and the cell shifts around it, and copied into
     * mTransitionDuration once a drag has started.
     */
    private static final int TRANSITION_DURATION = 100;    // milliseconds
    /**
     * Gap between neighbouring cells; the constructor converts it to pixels and stores it through
     * setItemPadding.
     */
    private static final float GRID_PADDING = 3.0f;         // dp
    /**
     * Returned by getPositionForView for a view that is not currently mapped to an index; the same
     * value a cached ItemView holds as its position.
     */
    public static final int POSITION_NONE = -1;
    /**
     * Cells shrink to this fraction of the item size when selection scaling is on or during a
     * drag; scaleFrame insets each side by half the lost size, and the drop indicator uses the
     * same inset.
     */
    private static final float DOWN_SCALE = 0.9f;

    /**
     * Appear and disappear animations that only stretch or squash a view horizontally between zero
     * and full width; no animator is built when there are no end values.
     */
    private static final androidx.transition.Visibility horizontalBlowTransition = new androidx.transition.Visibility() {
        @Override
        public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
            if (endValues == null) {
                return null;
            }
            return ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat(SCALE_X, 0f, 1f));
        }

        @Override
        public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
            if (endValues == null) {
                return null;
            }
            return ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat(SCALE_X, 1f, 0f));
        }
    };

    /**
     * Runs the horizontal stretch together with a bounds change, both lasting TRANSITION_DURATION
     * milliseconds.
     */
    private static final Transition mDropIndicatorTransition =
            new TransitionSet().setOrdering(TransitionSet.ORDERING_TOGETHER)
                    .addTransition(horizontalBlowTransition)
                    .addTransition(new ChangeBounds())
                    .setDuration(TRANSITION_DURATION);

    /**
     * Supplies the cells. Only the view factory and the count must be given; the defaults give one
     * view type, no footer, zero heights and a moveItems that ignores the request.
     */
    public static abstract class Adapter {
        /**
         * itemView is a hidden view of the same type taken from the cache, or null when none is
         * free; the returned view must not be null because the grid sets its position and type
         * straight away.
         */
        public abstract ItemView getItemView(GridView gridView, int index, ItemView itemView, ViewGroup parent);
        public abstract int getItemCount(GridView gridView);
        /**
         * Called twice for each newly bound index, once to pick the cache and once to tag the
         * view, so it must return the same type for an index each time; the type keys
         * mCachedItemViews.
         */
        public int getItemViewType(GridView gridView, int index) {
            return 0;
        }

        public View getFooterView(GridView gridView) {
            return null;
        }

        public int getFooterHeight(GridView gridView) {
            return 0;
        }

        public int getHeaderHeight(GridView gridView) {
            return 0;
        }

        /**
         * After a drop, fromIndexes holds the dragged positions sorted ascending, and dropIndex is
         * the insertion point in the list as it would be with those items taken out, already
         * capped at the count minus the dragged count.
         */
        public void moveItems(List<Integer> fromIndexes, int dropIndex) {}
    }

    /**
     * onScroll sees every scroll change; endScroll comes once a scroll settles with no finger
     * down; scrollHeader receives a vertical delta and returns what is left, and each listener
     * gets the remainder of the one before.
     */
    public interface OnScrollListener {
        void endScroll();
        void onScroll(GridView view, int l, int t, int oldl, int oldt);
        int scrollHeader(int yDiff);
    }

    /**
     * Where scrollToPosition places the target cell in the viewport.
     */
    public enum ScrollPosition {
        Top,
        Bottom,
        Center
    }

    /**
     * Base for every cell. It takes exactly the size the content layout gives it and carries the
     * adapter index and view type the grid assigned; the position is -1 while the view sits in the
     * cache.
     */
    public static abstract class ItemView extends BaseLayout {
        public ItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);

            setBackground(null);
            setWillNotDraw(true);
            setTouchIndicator(TOUCH_INDICATOR_DARK_ABOVE);
        }

        public ItemView(Context context) {
            this(context, null);
        };

        public ItemView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
            this(context, attrs, defStyleAttr, 0);
        }

        public int getPosition() {
            return mPosition;
        }

        private void setPosition(int position) {
            mPosition = position;
        }

        private int getType() {
            return mType;
        }

        private void setType(int type) {
            mType = type;
        }

        public GridView getGridView() {
            // Assumes the view hangs under a GridView's content view; the cast fails for any other
            // parent chain.
            return (GridView) getParent().getParent();
        }

        /**
         * Called when the grid caches the view and again from clear, so state tied to a bound item
         * should be released here.
         */
        public void onRecycled() {

        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            // Uses the spec sizes whatever their mode, so a cell is exactly its frame.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        private int mPosition = -1;
        private int mType = 0;
    }

    /**
     * Cell that shows one bitmap filling its square with aspect-fill cropping, or a shared
     * bordered placeholder when there is none. Each bitmap shown holds one count on its BitmapRef,
     * taken in setBitmapRef and given back by the cleanup handler.
     */
    public static class ThumbView extends ItemView {

        public ThumbView(Context context) {
            this(context, null);
        }

        public ThumbView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
            this(context, attrs, defStyleAttr, 0);
        }

        public ThumbView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);

            mDrawableView = new DrawableView(context);
            mDrawableView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mDrawableView.setScaleType(UIUtils.ScaleType.AspectFill);
            mDrawableView.setCleanupHandler(new DrawableView.CleanupHandler() {
                @Override
                public void onDrawableCleared(Drawable drawable, Object userData) {
                    // Only bitmaps set through setBitmap carry their BitmapRef as user data; the
                    // placeholder has none, so nothing is decremented for it.
                    if(userData instanceof BitmapRef)
                        ((BitmapRef)userData).decrement();
                }
            });
            mDrawableView.getAnimator().setInterpolator(new DecelerateInterpolator());
            addView(mDrawableView);

            setWillNotDraw(true);
            // Starts out showing the placeholder.
            setBitmapRef(null, false);
        }

        /**
         * Left empty here; the grid calls it with the number of dragged items on the top card when
         * a drag starts, and with -1 when the drag ends.
         */
        public void showCounter(int counter) {

        }

        public DrawableView getDrawableView() {
            return mDrawableView;
        }

        public void setBitmapRef(BitmapRef bitmapRef, boolean animate) {
            // The count is taken before the bitmap goes in; a null ref, or a ref whose increment
            // returns no bitmap, falls back to the placeholder.
            Bitmap bitmap = (bitmapRef == null) ? null : bitmapRef.increment();

            if (bitmap != null)
                mDrawableView.setBitmap(bitmap, animate, bitmapRef);
            else
                mDrawableView.setDrawable(createPlaceholderDrawable());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            mDrawableView.layout(0, 0, getWidth(), getHeight());
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mDrawableView.measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        @Override
        public void onRecycled() {
            // Swaps in the placeholder and drops the click listener, so a reused cell keeps
            // nothing from the item it showed before.
            setBitmapRef(null, false);
            setOnClickListener(null);
            setClickable(false);
            super.onRecycled();
        }

        private static Drawable createPlaceholderDrawable() {
            // Returns one static drawable, so every placeholder cell draws the same instance.
            return sPlaceholderDrawable;
        }

        private static final Drawable sPlaceholderDrawable = BorderDrawable.create(Application.get(), StyleGuide.COLOR.BACKGROUND_LIGHT, StyleGuide.COLOR.SEPARATOR, 15);

        private DrawableView mDrawableView;
        /**
         * Border background shared by every dragged cell; every GridView constructor sets its
         * border width to 2 dp.
         */
        public static final BorderDrawable sMovingItemBG = BorderDrawable.create(Application.get(), 0, -1, 15);
    }

    public GridView(Context context) {
        this(context, null);
    }

    public GridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Clipping is off so cells that are rotated, scaled or dragged can draw past their bounds and
     * into the padding.
     */
    public GridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setClipToPadding(false);
        setClipChildren(false);
        setWillNotDraw(true);

        // A ScrollView takes one direct child, so every cell, the header, the footer and the drop
        // indicator are added to this layout instead.
        mContentView = new AbsoluteLayout(context);
        mContentView.setWillNotDraw(true);
        addView(mContentView);

        // 3 dp between cells and 14 dp around the grid, both in pixels.
        setItemPadding(UIUtils.dpToPxi(GRID_PADDING, getContext()));
        int padding = UIUtils.dpToPxi(14.0f, context);
        setPadding(padding, padding, padding, padding);
        // The field starts at 12 as a dp value; field initializers run before this body, so it is
        // converted to pixels here once.
        mDropIndicatorWidth = (int) UIUtils.dpToPx(mDropIndicatorWidth, getContext());
        ThumbView.sMovingItemBG.setBorderWidth((int)UIUtils.dpToPx(2.0f, getContext()));

        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    public final int getColumnCount() {
        return mColumnCount;
    }

    /**
     * Clamped to 1 because getItemSize, frameForIndex and calcRowCount divide by the column count.
     */
    public final void setColumnCount(int columnCount) {
        columnCount = Math.max(columnCount, 1);
        if(mColumnCount != columnCount) {
            mColumnCount = columnCount;
            requestLayout();
        }
    }

    /** @deprecated Use getItemPadding() instead */
    @Deprecated
    public final int getPadding() {
        return mPadding;
    }

    public final int getItemPadding() {
        return mPadding;
    }

    /**
     * Sets the gap between cells, not the view's own padding; a change triggers a new layout.
     */
    public final void setItemPadding(int padding) {
        if(mPadding != padding) {
            mPadding = padding;
            requestLayout();
        }
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Only a different adapter reloads; after the data of the same adapter changes, call reload.
     */
    public void setAdapter(Adapter adapter) {
        if(mAdapter != adapter) {
            mAdapter = adapter;
            reload();
        }
    }

    /**
     * Rebinds every visible cell and re-reads the item count, header height, footer view and
     * footer height.
     */
    public void reload() {
        reloadVisibleItems();
    }

    /**
     * Setting the shared range to empty makes recycleItemsNotInRange cache every visible cell that
     * is not being dragged; the remaining visible views and all cached views are then detached, so
     * the next layout asks the adapter for fresh views with nothing to reuse.
     */
    public void clear() {
        IRange range = mStartRange;
        range.set(0, 0);
        recycleItemsNotInRange(range);

        for(ItemView itemView : mVisibleItemViews.values()) {
            itemView.onRecycled();
            mContentView.removeView(itemView);
            mVisibleItemViews.remove(itemView);
        }

        mVisibleItemViews.clear();

        for(List<ItemView> itemViews : mCachedItemViews.values()) {
            for(ItemView itemView : itemViews) {
                itemView.onRecycled();
                mContentView.removeView(itemView);
            }
            itemViews.clear();
        }

        mCachedItemViews.clear();
    }

    /**
     * Splits the width left after the outer padding and the column gaps evenly; e.g. 1080 px wide,
     * 42 px padding each side, 9 px gaps and 3 columns give (1080 - 84 - 18) / 3 = 326, with any
     * remainder dropped. It reads the measured width, so it only has meaning after measure.
     */
    public int getItemSize() {
        int columns = mColumnCount;
        int padding = mPadding;
        return (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - (padding * Math.max((columns - 1), 0))) / columns;
    }

    /**
     * Extra space below the last row, counted in getContentHeight; the footer is pinned below it.
     */
    public void setExtraPadding(int padding) {
        mExtraPadding = padding;
        recalculateFrames();
    }

    public int getContentHeight() {
        return getBaseContentHeight() + mExtraPadding;
    }

    /**
     * Rows of cells plus a gap between rows, then header and footer each with one more gap. E.g. 7
     * items in 3 columns make 3 rows: 3 × 326 + 2 × 9 = 996, and a 120 px header brings it to
     * 1125.
     */
    public int getBaseContentHeight() {
        int rows = calcRowCount();
        if(rows == 0)
            return 0;

        int padding = mPadding;
        int height = (rows * getItemSize()) + (Math.max((rows - 1), 0) * padding);

        if(mHeaderHeight > 0)
            height += mHeaderHeight + padding;

        if(mFooterHeight > 0)
            height += mFooterHeight + padding;

        return height;
    }

    /**
     * Lays out again with animation, so cells ease to or from the down-scaled frames after the
     * selection or the scaling flag has changed.
     */
    public void scaleOnSelection() {
        recalculateFrames(true);
    }

    private void recalculateFrames() {
        recalculateFrames(false);
    }

    /**
     * The content height is set first so the scroll range matches the new frames; then the window
     * of indexes around the scroll offset is laid out, everything outside it is cached, and the
     * header and footer are placed.
     */
    private void recalculateFrames(boolean animate) {
        int contentHeight = getContentHeight();
        mContentView.setFixedSize(LayoutParams.MATCH_PARENT, Math.max(contentHeight, 0));

        IRange range = mStartRange;
        getVisibleRangeAtOffset(getScrollY(), range);
        layoutItemsInRange(range, animate);
        recycleInvisibleItems();

        if(mHeaderView != null) {
            final int top = Math.min(mHeaderMargin, mHeaderHeight);
            // The header keeps mHeaderMargin inside its reserved height at both ends: with a 120
            // px height and a 10 px margin it spans 10 to 110. When the margin reaches half the
            // height, the bottom clamps to the top and the header gets no height.
            mContentView.setFrame(mHeaderView, 0, top, mContentView.getWidth(), Math.max(top, mHeaderHeight - mHeaderMargin));
        }

        if(mFooterView != null)
            mContentView.setFrame(mFooterView, 0, contentHeight - mFooterHeight, mContentView.getWidth(), contentHeight);

        // A requested animation reset applies to one layout pass only.
        mResetAnimations = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Frames depend on the measured width through getItemSize, so they are redone after every
        // measure.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        recalculateFrames();
    }

    @Override
    protected final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        IRange oldRange = mStartRange;
        IRange newRange = mEndRange;
        getVisibleRangeAtOffset(oldt, oldRange);
        getVisibleRangeAtOffset(t, newRange);

        if(!oldRange.equals(newRange))
            recalculateFrames();

        for(OnScrollListener onScrollListener : mOnScrollListeners)
            onScrollListener.onScroll(this, l, t, oldl, oldt);

        // The viewport bottom in content coordinates is the height plus t; the scroll counts as
        // still running while it moves 2 px or more and is neither at the top nor at the end. E.g.
        // height 1000, content 3000, t 1500: 2500 is short of 3000, so a 5 px step returns here.
        if (Math.abs(t - oldt) >= 2 && getBottom() + t - getTop() < getContentHeight() && t != 0)        // consider the end of a fling if the diff is 1px
            return;

        // Past that point the scroll has settled; endScroll fires only without a finger down,
        // since lifting the finger reports it from checkTouchEvent.
        if(!mCurrentlyTouching)
            for(OnScrollListener onScrollListener : mOnScrollListeners)
                onScrollListener.endScroll();

        // Clears the flag set in fling, so the next finger lift reports endScroll again.
        mCurrentlyFling = false;
    }

    /**
     * Only indexes that currently have a bound view; null for cached or never-bound positions.
     */
    public final ItemView getItemViewAtPosition(int position) {
        return mVisibleItemViews.get(position);
    }

    /**
     * Linear search of the bound views.
     */
    public int getPositionForView(ItemView view) {
        for(Map.Entry<Integer, ItemView> entry : mVisibleItemViews.entrySet())
            if (entry.getValue() == view)
                return entry.getKey();
        return POSITION_NONE;
    }

    /**
     * The frame is in content coordinates, and the content view's screen location already includes
     * the scroll offset and the outer padding, so one offset gives screen coordinates.
     */
    public void getScreenRectForPosition(int position, Rect result) {
        frameForIndex(position, result);

        int[] loc = new int[2];
        mContentView.getLocationOnScreen(loc);

        result.offset(loc[0], loc[1]);
    }

    /**
     * Goes through mRectPool, so any frame a caller holds there is overwritten.
     */
    public void getScreenRectForPosition(int position, RectF result) {
        Rect r = mRectPool;
        getScreenRectForPosition(position, r);
        result.set(r);
    }

    /**
     * yPos first puts the cell's top at the viewport top, then shifts by the chosen placement. Top
     * leaves one item gap above the cell; Bottom ends the cell one gap above the bottom padding;
     * Center shifts up by half the spare height, e.g. 337 px for a 1000 px view and a 326 px cell.
     * ScrollView clamps the target to its scroll range.
     */
    public void scrollToPosition(int position, ScrollPosition scrollPosition, boolean smooth) {
        Rect frame = mRectPool;
        frameForIndex(position, frame);
        int yPos = frame.top + mContentView.getTop();
        switch (scrollPosition) {
            case Bottom:
                // getPadding returns the item gap, not the view's padding.
                yPos -= (getHeight() - (frame.height() + getPadding()) - getPaddingBottom());
                break;
            case Center:
                yPos -= ((getHeight() - frame.height()) / 2);
                break;
            case Top:
                yPos -= getPadding();
        }

        if (smooth)
            smoothScrollTo(getScrollX(), yPos);
        else
            scrollTo(getScrollX(), yPos);
    }

    /**
     * Rows are filled left to right, so index 7 in 3 columns is row 2.
     */
    public int rowForPosition(int position) {
        return position / getColumnCount();
    }

    /**
     * Uses the minimum window, which starts one row above the first row in view and adds a row
     * during a drag, so cells just outside the viewport can count as visible. It overwrites
     * mStartRange.
     */
    public boolean getPositionVisible(int position) {
        IRange range = mStartRange;     // not strictly true, but we don't use the value outside of the function
        getMinimumVisibleRangeAtOffset(getScrollY(), range);
        return range.contains(position);
    }

    /**
     * Binds a view for the position if none is bound, puts it at its unscaled frame and returns
     * the share of its height on screen: 163 of 326 px visible gives 0.5, and a cell fully off
     * screen gives 0. Both rect pools are overwritten.
     */
    public float getVisibleAreaOfPosition(int position) {
        Rect screenRect = mRectPool;
        Rect frameRect = mRectPool2;
        ItemView view = fetchItemViewAtIndex(position);
        frameForIndex(position, frameRect);
        mContentView.setFrame(view, frameRect);
        return (view.getGlobalVisibleRect(screenRect)) ? ((float)screenRect.height() / (float)frameRect.height()) : 0;
    }

    /**
     * Maps a point in view coordinates to an index: the y offset below the padding and header is
     * split into row pitches, the x offset into item widths. E.g. scroll 0, y 500, top padding 42,
     * 326 px cells and 9 px gaps give row floor(458 / 335) = 1; x 400 gives column floor(358 /
     * 326) = 1, so index 4 in 3 columns.
     */
    private int getItemIndexForPosition(float x, float y) {
        int yPos = (int) (getScrollY() + y);
        int columnCount = getColumnCount();
        int itemSize = getItemSize();
        int yIndex = (int) Math.floor((float) Math.max(yPos - getPaddingTop() - headerOffset(), 0) / ((float) itemSize + getPadding()));
        int xIndex = (int) Math.floor((float) (x - getPaddingStart()) / (float) itemSize);
        int index = columnCount * yIndex + xIndex;
        return index;
    }

    /**
     * Starts one row before the row at the offset and spans as many rows as the height needs, plus
     * one row during a drag. E.g. offset 1000, top padding 42, no header, 335 px pitch, 1000 px
     * height, 3 columns: row floor(958 / 335) = 2, so position 3; ceil(2.98) = 3 rows give 9
     * items, 12 while dragging. The position can be negative near the top.
     */
    private final void getMinimumVisibleRangeAtOffset(int offset, IRange result) {
        int itemsPerRow = mColumnCount;
        int itemSize = getItemSize();
        int top = Math.max(offset - getPaddingTop() - mHeaderHeight, 0);
        int height = getHeight();
        float rowPadding = (float) (itemSize + mPadding);
        int firstVisibleRow = (int) Math.floor((float) top / rowPadding);
        int firstVisibleIndex = (firstVisibleRow - 1) * itemsPerRow;
        int visibleItemCount = (int) Math.ceil((float) height / rowPadding) *
                itemsPerRow + (isDragActive ? itemsPerRow : 0);
        result.setPosition(firstVisibleIndex);
        result.setLength(visibleItemCount);
    }

    /**
     * Widens the window by five rows of items and by the number of dragged items, since those
     * leave their slots and pull later items forward, then caps it with the item count.
     */
    private final void getVisibleRangeAtOffset(int offset, IRange result) {
        getMinimumVisibleRangeAtOffset(offset, result);
        result.expandBy(mColumnCount * 5);
        result.expandBy(mMovingItemViews.size());
        result.capTo(mItemCount);
    }

    /**
     * Gives every index in the range a frame, skipping dragged items so the rest close up. Views
     * are fetched by their real index but framed at that index minus the dragged items before it.
     */
    private final void layoutItemsInRange(IRange range, boolean animate) {
        Rect frame = mRectPool;
        float scaleFactor = DOWN_SCALE;

        // Cells shrink only when scaling is on and something is selected or being dragged.
        if (!isScalingOnSelection || (!isDragActive && getSelectedIndexes().size() <= 0))
            scaleFactor = 1.0f;

        Set<Integer> orderedKeys = new HashSet<>(mMovingItemViews.keySet());
        int removedViewsCount = 0;

        for (Integer index: mMovingItemViews.keySet()) {
            if (index < range.getPosition()) {
                removedViewsCount++;  // moving views above the range take no slot in the grid
                orderedKeys.remove(index);
            }
        }

        int rangeEnd = range.getMax();
        for (int idx = range.getPosition(); idx < rangeEnd; ++idx) {
            // Check if we also need to skip for moving views, in case they are in the range
            if (orderedKeys.contains(idx)) {
                // E.g. dragged {2, 5} in range 0 to 9: indexes 0 and 1 keep their slots, 3 and 4
                // move to slots 2 and 3, and 6 to slot 4.
                removedViewsCount++;
                orderedKeys.remove(idx);
                continue;
            }

            // Calculate index decrement
            int idx2 = idx - removedViewsCount;

            // Get frame for index
            frameForIndex(idx2, frame);

            // Try to fetch view and add to content view
            ItemView view = fetchItemViewAtIndex(idx);

            scaleFrame(frame, scaleFactor);

            boolean layout = true;

            // Check if we need to move the frame to make room for the drop indicator
            if (this.isDragActive && !isDragScrolling &&
                    mDropIndicatorPosition != null && mDropIndicatorPosition.y == rowForPosition(idx2))
            {
                // While a drag is not scrolling the grid, cells in the indicator's row part around
                // it: three gaps left for slots before the insertion point, three gaps right from
                // it on, e.g. 27 px with 9 px gaps.
                int move = getPadding() * (idx2 < (mDropIndicatorPosition.y * mColumnCount + mDropIndicatorPosition.x) ? -3 : 3);

                // At either end of a row the indicator has no gap to share, so the shift doubles.
                if(mDropIndicatorPosition.x == 0 || mDropIndicatorPosition.x == mColumnCount)
                    move *= 2;

                frame.left += move;
                frame.right += move;

                // A shift that is already animating is left alone unless a reset was requested, so
                // repeated drag moves do not restart it.
                if (mContentView.getFrameAnimation(view) == null || mResetAnimations) {
                    ObjectAnimator animator = mContentView.frameAnimation(view, frame);
                    if (animator != null) {
                        animator.setDuration(TRANSITION_DURATION);
                        animator.start();
                    }
                }

                // The shifted frame is already handled; the normal layout below would undo it.
                layout = false;
            }

            if(layout) {
                // A view never laid out has left and right both 0; it gets no move animation, only
                // the fade-in below.
                boolean firstLayout = (view.getLeft() + view.getRight() == 0);

                if(animate && !firstLayout) {
                    if (mContentView.getFrameAnimation(view) == null || mResetAnimations) {
                        ObjectAnimator animator = mContentView.frameAnimation(view, frame);
                        if (animator != null) {
                            // Zero keeps the animator's own default duration; during a drag it is
                            // TRANSITION_DURATION.
                            long transitionDuration = mTransitionDuration;
                            if(transitionDuration > 0)
                                animator.setDuration(transitionDuration);

                            UIUtils.retainAnimatorTarget(animator);
                            animator.start();
                        }
                    }

                    // The rotation, drawable padding and alpha steps undo what a drag put on a
                    // cell, so dropped cards turn back into plain cells.
                    if(view.getRotation() != 0.0f)
                    {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0.0f);
                        UIUtils.retainAnimatorTarget(animator);
                        animator.start();
                    }

                    if (view instanceof ThumbView) {
                        ThumbView thumbView = (ThumbView)view;
                        DrawableView drawableView = thumbView.getDrawableView();

                        if (drawableView.getPaddingLeft() != 0) {
                            ObjectAnimator animator = ObjectAnimator.ofMultiInt(drawableView, "padding",
                                    new int[][]{
                                            {
                                                    view.getPaddingLeft(),
                                                    view.getPaddingTop(),
                                                    view.getPaddingRight(),
                                                    view.getPaddingBottom(),
                                            },
                                            {
                                                    0,
                                                    0,
                                                    0,
                                                    0,
                                            },
                                    });
                            UIUtils.retainAnimatorTarget(animator);
                            animator.start();
                        }
                    }

                    if(view.getAlpha() != 1.0f) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1.0f);
                        UIUtils.retainAnimatorTarget(animator);
                        animator.start();
                    }
                } else {
                    // Without animation, a frame animation that is still running wins over the new
                    // frame unless a reset cancels it.
                    ObjectAnimator animator = mContentView.getFrameAnimation(view);
                    if (mResetAnimations && animator != null) {
                        animator.cancel();
                        animator = null;
                    }

                    if (animator == null) {
                        mContentView.setFrame(view, frame);

                        // New cells start transparent and fade in after a delay as long as the
                        // fade itself.
                        if(firstLayout) {
                            view.setAlpha(0f);
                            animator = ObjectAnimator.ofFloat(view, "alpha", 1f);
                            UIUtils.retainAnimatorTarget(animator);
                            animator.setStartDelay(animator.getDuration());
                            animator.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Insets all four sides by half the size the scale removes; the float shift is truncated back
     * into the int rect. E.g. 326 px and 0.9 give 16.3, so each side moves 16 px. A factor of 1
     * leaves the frame as is.
     */
    private void scaleFrame(Rect frame, float scaleFactor) {
        if (scaleFactor == 1.0f) {
            return;
        }

        float diff = (float) getItemSize() * (1.0f - scaleFactor) / 2.0f;
        frame.top += diff;
        frame.bottom -= diff;
        frame.left += diff;
        frame.right -= diff;
    }

    /**
     * Stacks all dragged cells into one scaled card frame centred on the drag point, converted to
     * content coordinates by adding the scroll offset and removing the padding. The cast means
     * every dragged cell must be a ThumbView.
     */
    private void layoutMovingItems(boolean animate) {
        int padding = getItemSize() / 2;
        List<Integer> orderedKeys = new ArrayList<>(mMovingItemViews.keySet());
        Collections.sort(orderedKeys, Collections.reverseOrder());
        int viewScrollY = getScrollY() - getPaddingTop();
        int viewScrollX = getPaddingStart();
        int itemCount = 0;
        int rotation = 0;

        Rect frame = mRectPool;
        frame.top = mDragPoint.y + viewScrollY - padding;
        frame.left = mDragPoint.x - viewScrollX - padding;
        frame.bottom = mDragPoint.y + viewScrollY + padding;
        frame.right = mDragPoint.x - viewScrollX + padding;

        scaleFrame(frame, DOWN_SCALE);
        int borderWidth = (int)UIUtils.dpToPx(2.0f, getContext());

        // Highest index first. On drag start the first card shows the count, the next two tilt by
        // 15 and 30 degrees and any further cards fade out; on later moves the cards jump to the
        // frame unless one is still animating.
        for (Integer k : orderedKeys) {
            ThumbView view = (ThumbView) mMovingItemViews.get(k);
            view.setSelected(false);
            DrawableView drawableView = view.getDrawableView();
            drawableView.setClipToPadding(true);
            drawableView.setBackground(ThumbView.sMovingItemBG);

            if (!animate) {
                if (mContentView.getFrameAnimation(view) == null) {
                    mContentView.setFrame(view, frame);
                    drawableView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
                }
            } else {
                if (itemCount > 2) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0.0f);
                    UIUtils.retainAnimatorTarget(animator);
                    animator.start();
                } else if(rotation == 0) {
                    view.showCounter(orderedKeys.size());
                } else {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0.0f, rotation);
                    UIUtils.retainAnimatorTarget(animator);
                    animator.start();
                }

                ObjectAnimator frameAnimator = mContentView.frameAnimation(view, frame);
                if (frameAnimator != null)
                    frameAnimator.start();

                // Add some space for the border in the padding
                ObjectAnimator animator = ObjectAnimator.ofMultiInt(drawableView, "padding",
                        new int[][]{
                                {
                                        drawableView.getPaddingLeft(),
                                        drawableView.getPaddingTop(),
                                        drawableView.getPaddingRight(),
                                        drawableView.getPaddingBottom(),
                                },
                                {
                                        borderWidth,
                                        borderWidth,
                                        borderWidth,
                                        borderWidth,
                                },
                        });
                UIUtils.retainAnimatorTarget(animator);
                animator.start();
            }

            itemCount++;
            rotation += 15;
        }

        // Raised in ascending order, so the highest index, the card carrying the counter, ends on
        // top.
        Collections.sort(orderedKeys);
        for(Integer k : orderedKeys)
            mMovingItemViews.get(k).bringToFront();
    }

    /**
     * In dp until the constructor turns it into pixels.
     */
    private int mDropIndicatorWidth = 12;
    /**
     * Turns a point into an insertion index among the items that are not dragged and keeps the
     * indicator state in step. A point within a quarter cell of an item's centre counts as over
     * that item: the indicator scales out and -1 comes back. Otherwise a point right of centre
     * inserts after the item.
     */
    private int calculateDropIndicatorIdx(int x, int y) {
        int itemSize = getItemSize();
        int yIndex = (int) Math.max(getScrollY() + y - getPaddingTop() - headerOffset(), 0)/ (getPadding() + itemSize);
        int relX = x - getPaddingStart();
        int xIndex = relX / (getPadding() + itemSize);

        int idx = yIndex * mColumnCount + xIndex;

        // A column equal to mColumnCount means the point is in the right padding, so the last cell
        // of the row is used.
        if(xIndex == mColumnCount) {
            idx--;
        }

        Rect center = new Rect();
        frameForIndex(idx, center);
        int cx = (center.left + center.right) / 2;

        int itemCount = mAdapter.getItemCount(this) - mMovingItemViews.size();
        // E.g. with 326 px cells, a point less than 81 px from the centre is over the item.
        if(idx < itemCount && Math.abs(cx - relX) < itemSize / 4) {
            final View indicator = mDropIndicator;

            if (indicator != null) {
                indicator.animate().scaleX(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mContentView.removeView(indicator);
                    }
                }).setDuration(TRANSITION_DURATION).start();
            }

            mDropIndicator = null;
            mDropIndicatorPosition = null;

            return -1;
        }

        if(relX > cx)
            idx++;

        // Capped so the end of the list is the furthest insertion point.
        idx = Math.min(idx, itemCount);

        int row = idx / mColumnCount;
        int col = idx - row * mColumnCount;

        // Insertion after a row's last cell stays on that row with column mColumnCount; e.g. right
        // of index 5 in 3 columns gives 6, which becomes row 1 column 3 instead of row 2 column 0.
        if(col == 0 && relX > cx) {
            row--;
            col = mColumnCount;
        }

        // Only a new slot builds a new indicator; it goes in at child index 0 so it draws behind
        // the cells, and the old one scales out and is removed.
        if(mDropIndicatorPosition == null || !mDropIndicatorPosition.equals(col, row)) {
            View prevIndicator = mDropIndicator;
            mDropIndicator = new View(getContext());
            mDropIndicator.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
            mContentView.addView(mDropIndicator, 0);

            if(prevIndicator != null) {
                final View indicator = prevIndicator;
                indicator.animate().scaleX(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mContentView.removeView(indicator);
                    }
                }).setDuration(TRANSITION_DURATION).start();
            }

            mDropIndicatorPosition = new Point(col, row);
        }

        return idx;
    }

    /**
     * Part of the last touch delta that did not reach the scroll view; added to the next touch
     * delta.
     */
    private int mLastHeaderMove = 0;
    /**
     * Lets the listeners spend vertical movement on the header. An upward move that would pass the
     * top first scrolls exactly to the top and offers only the rest; e.g. scroll 30 and delta -50
     * scroll to 0 and offer -20. What the listeners hand back is scrolled normally; if they keep
     * all of it, the call returns true without scrolling further.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if(mCurrentlyTouching)
            deltaY += mLastHeaderMove;
        mLastHeaderMove = 0;

        int headerDeltaY = deltaY;
        if(deltaY < 0 && getScrollY() > 0) {
            if(getScrollY() + deltaY > 0)
                return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            headerDeltaY = deltaY + getScrollY();
            super.overScrollBy(deltaX, -getScrollY(), scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }

        for(OnScrollListener onScrollListener : mOnScrollListeners)
            headerDeltaY = onScrollListener.scrollHeader(headerDeltaY);

        // Saved only while touching, so fling deltas never carry over.
        if(mCurrentlyTouching)
            mLastHeaderMove = deltaY - headerDeltaY;

        if(headerDeltaY == 0)
            return true;

        return super.overScrollBy(deltaX, headerDeltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * Places the indicator for the current drag point and returns whether it appeared, moved or
     * went away, which tells the caller to relayout the cells around it.
     */
    private boolean layoutDropIndicator() {
        Point prevIndicatorPos = mDropIndicatorPosition;
        int idx = calculateDropIndicatorIdx(mDragPoint.x, mDragPoint.y);
        if(mDropIndicatorPosition == null && prevIndicatorPos != null)
            return true;

        if(mDropIndicatorPosition == null || mDropIndicatorPosition.equals(prevIndicatorPos))
            return false;

        Rect indicatorRect = mRectPool;

        // For the slot after a row's last cell, the bar ends at the right edge of that cell.
        if(mDropIndicatorPosition.x == mColumnCount) {
            frameForIndex(idx - 1, indicatorRect);
        } else {
            frameForIndex(idx, indicatorRect);
            // Otherwise the bar is centred on the gap before the cell; e.g. a 36 px bar and a 9 px
            // gap end 13 px inside the cell's left edge and start 23 px before it. At column 0
            // there is no gap on the left, so it moves right by (36 + 9) / 2 = 22 px.
            indicatorRect.right = indicatorRect.left + (mDropIndicatorWidth - getPadding()) / 2;
            if(mDropIndicatorPosition.x == 0)
                indicatorRect.right += (mDropIndicatorWidth + getPadding()) / 2;
        }

        indicatorRect.left = indicatorRect.right - mDropIndicatorWidth;
        // Matches the inset of the shrunken cells, so the bar is as tall as they are.
        int indicatorGap = (int)((getItemSize() * (1.0f - DOWN_SCALE)) / 2.0f);
        indicatorRect.top += indicatorGap;
        indicatorRect.bottom -= indicatorGap;

        mContentView.setFrame(mDropIndicator, indicatorRect);

        // Grows from zero to full width.
        mDropIndicator.setScaleX(0);
        ObjectAnimator animator = ObjectAnimator.ofFloat(mDropIndicator, "scaleX", 1.0f);
        UIUtils.retainAnimatorTarget(animator);
        animator.setDuration(TRANSITION_DURATION);
        animator.start();

        return true;
    }

    /**
     * Returns the bound view for an index, or binds one: the last cached view of the adapter's
     * type, or null, goes to the adapter, and the result is tagged, attached if needed and shown.
     * Cached views stay children of the content view, which is why the parent is checked before
     * adding.
     */
    private ItemView fetchItemViewAtIndex(int index) {
        ItemView view = mVisibleItemViews.get(index);

        if(view != null) {
            view.setPosition(index);
            return view;
        }

        int type = mAdapter.getItemViewType(this, index);
        List<ItemView> views = mCachedItemViews.get(type);

        if(views != null) {
            int viewCount = views.size();
            if(viewCount > 0) {
                view = views.get(viewCount - 1);
                views.remove(viewCount - 1);
            }
        }

        ItemView itemView = mAdapter.getItemView(this, index, view, this);
        itemView.setPosition(index);
        itemView.setType(mAdapter.getItemViewType(this, index));

        if(itemView.getParent() != mContentView)
            mContentView.addView(itemView);
        mVisibleItemViews.put(index, itemView);
        itemView.setVisibility(VISIBLE);

        return itemView;
    }

    /**
     * The header's height and its gap, which the rows sit below; 0 without a header.
     */
    private int headerOffset() {
        return (mHeaderView != null && mHeaderHeight > 0) ? (mHeaderHeight + mPadding) : 0;
    }

    /**
     * Cell frame in content coordinates, without scaling or outer padding. E.g. index 4 in 3
     * columns with 326 px cells and 9 px gaps is row 1, column 1: left and top 335, right and
     * bottom 661, with the header offset added to top and bottom.
     */
    private final void frameForIndex(int index, Rect result) {
        int itemSize = getItemSize();
        int gridPadding = mPadding;
        int columns = mColumnCount;

        int y = index / columns;    // row number
        int x = index % columns;   // column number

        int rowOffset = y * (itemSize + gridPadding);
        int colOffset = x * (itemSize + gridPadding);

        int top = rowOffset + headerOffset();
        int bottom = top + itemSize;
        int left = colOffset;
        int right = left + itemSize;

        result.top = top;
        result.bottom = bottom;
        result.left = left;
        result.right = right;
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * The margin is stored first, since reload and recalculateFrames read it for the new header.
     */
    public void setHeaderView(final View view, int margin) {
        mHeaderMargin = margin;
        setHeaderView(view);
    }

    /**
     * Replacing a header swaps the views at once and leaves its height to the next reload;
     * removing one shrinks it over an animation that reloads on every tick.
     */
    public void setHeaderView(final View view) {
        final View prevHeaderView = mHeaderView;

        if (view == prevHeaderView)
            return;

        if (prevHeaderView != null) {
            if (view == null) {
                // Each tick writes the height into the layout params, which reloadVisibleItems
                // then reads as an exact height without adding margins; at 1 px the view goes. If
                // another header has been set meanwhile, the old view is just removed.
                ValueAnimator animator = ValueAnimator.ofInt(mHeaderHeight, 1);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (!prevHeaderView.equals(mHeaderView)) {
                            mContentView.removeView(prevHeaderView);
                            return;
                        }

                        Integer height = (Integer) animation.getAnimatedValue();

                        if (height == 1) {
                            mContentView.removeView(prevHeaderView);
                            mHeaderView = null;
                        } else {
                            prevHeaderView.getLayoutParams().height = height;
                        }

                        reload();
                    }
                });
                animator.start();
                return;
            }

            mContentView.removeView(prevHeaderView);
        }

        mHeaderView = view;

        if (mHeaderView != null) {
            mContentView.addView(mHeaderView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public View getFooterView() {
        return mFooterView;
    }

    /**
     * Swaps the footer child; its height comes separately from the adapter.
     */
    private void setFooterView(View view) {
        View footerView = mFooterView;

        if(view == footerView)
            return;

        if(footerView != null)
            mContentView.removeView(footerView);

        footerView = view;
        mFooterView = view;

        if(footerView != null)
            mContentView.addView(footerView);
    }

    /**
     * Every visible cell except dragged ones is cached first, so each is rebound when
     * recalculateFrames lays it out again.
     */
    private void reloadVisibleItems() {
        final IRange indexSet = mStartRange;

        indexSet.set(0,0);
        recycleItemsNotInRange(indexSet);

        if(mAdapter != null) {
            mItemCount = mAdapter.getItemCount(this);

            int headerHeight = 0;
            if (mHeaderView != null) {
                // A height fixed in the layout params, as during the removal animation, is used as
                // is; otherwise the header takes its natural height plus its margin above and
                // below.
                boolean heightSpecifiedInLayout = (mHeaderView.getLayoutParams().height >= 0);
                int heightSpec = heightSpecifiedInLayout ?
                        MeasureSpec.makeMeasureSpec(mHeaderView.getLayoutParams().height, MeasureSpec.EXACTLY) :
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                mHeaderView.measure(MeasureSpec.makeMeasureSpec(mContentView.getWidth(), MeasureSpec.AT_MOST), heightSpec);
                headerHeight = mHeaderView.getMeasuredHeight() + (heightSpecifiedInLayout ? 0 : (mHeaderMargin * 2));
            }

            mHeaderHeight = headerHeight;

            View footerView = mAdapter.getFooterView(this);
            setFooterView(footerView);

            // Negative footer heights count as none.
            mFooterHeight = Math.max(0, mAdapter.getFooterHeight(this));
        } else {
            // Without an adapter everything resets; the header goes through its removal animation
            // while its reserved height is already 0.
            mItemCount = 0;
            setHeaderView(null);
            mHeaderHeight = 0;
            setFooterView(null);
            mFooterHeight = 0;
        }

        recalculateFrames();
    }

    /**
     * Dragged cells are kept even outside the range because they float at the finger.
     */
    private void recycleItemsNotInRange(IRange range) {
        Iterator<Map.Entry<Integer, ItemView>> iterator = mVisibleItemViews.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<Integer, ItemView> entry = iterator.next();
            int index = entry.getKey();

            if(!range.contains(index) && !mMovingItemViews.containsKey(index)) {
                enqueueUnusedItemView(entry.getValue());
                iterator.remove();
            }
        }
    }

    /**
     * Recomputes the window at the current scroll offset and caches everything outside it.
     */
    private void recycleInvisibleItems() {
        IRange range = mStartRange;     // not strictly true, but we don't use the value outside of the function
        getVisibleRangeAtOffset(getScrollY(), range);
        recycleItemsNotInRange(range);
    }

    /**
     * Cached views are hidden rather than removed, so reuse only needs them shown again. The list
     * per type is used as a stack: the last cached view is the first reused.
     */
    private void enqueueUnusedItemView(ItemView view) {
        view.setVisibility(GONE);
        view.setPosition(-1);
        view.onRecycled();

        List<ItemView> cachedViews = mCachedItemViews.get(view.getType());

        if(cachedViews == null) {
            cachedViews = new ArrayList<>();
            mCachedItemViews.put(view.getType(), cachedViews);
        }

        cachedViews.add(view);
    }

    /**
     * Ceiling division: 7 items in 3 columns give 3 rows, and 0 items give 0.
     */
    private int calcRowCount() {
        return mItemCount / mColumnCount + ((mItemCount % mColumnCount != 0) ? 1 : 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recalculateFrames();
    }

    /**
     * A listener is added once; the order of adding is the order in which scrollHeader passes
     * deltas along.
     */
    public void addOnScrollListener(OnScrollListener onScrollListener) {
        if(!mOnScrollListeners.contains(onScrollListener))
            mOnScrollListeners.add(onScrollListener);
    }

    public void removeOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListeners.remove(onScrollListener);
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Read-only, but backed by the live map, so it changes with layout.
     */
    public Collection<ItemView> getVisibleItemViews() {
        return Collections.unmodifiableCollection(mVisibleItemViews.values());
    }

    /**
     * The live set: callers add indexes to mark them, and startDrag drags them and then empties
     * it.
     */
    public Set<Integer> getSelectedIndexes() {
        return mSelectedIndexes;
    }

    /**
     * Takes effect on the next layout, e.g. through scaleOnSelection.
     */
    public void setScalingOnSelection(boolean scalingOnSelection) {
        isScalingOnSelection = scalingOnSelection;
    }

    /**
     * After the drag starts, the same event is sent through as a move; with a drag active, this
     * grid intercepts it. The caller's action is put back afterwards since the event object is
     * theirs.
     */
    public void startDrag(MotionEvent event) {
        startDrag((int)event.getX(), (int)event.getY());
        int action = event.getAction();
        event.setAction(MotionEvent.ACTION_MOVE);
        dispatchTouchEvent(event);
        event.setAction(action);
    }

    /**
     * Drags the touched cell together with any selected ones. The first frames use the animator
     * default duration; TRANSITION_DURATION is set only afterwards, for the moves that follow.
     */
    private void startDrag(int x, int y) {
        int idx = getItemIndexForPosition(x, y);

        // A point past the last item starts nothing.
        if(idx >= mAdapter.getItemCount(this))
            return;

        isDragActive = true;
        mDragPoint = new Point(x, y);

        for (Integer index: mSelectedIndexes)
            mMovingItemViews.put(index, fetchItemViewAtIndex(index));

        mSelectedIndexes.clear();
        mMovingItemViews.put(idx, fetchItemViewAtIndex(idx));

        layoutMovingItems(true);
        layoutDropIndicator();
        recalculateFrames(true);
        mTransitionDuration = TRANSITION_DURATION;
    }

    /**
     * Scrolls when the finger is within 40 percent of a cell of the top or bottom padding, by an
     * eighth of a cell per event; e.g. 326 px cells give a 130 px zone and 40 px steps. The card
     * follows the finger, and scrolling stops counting once the first or last non-dragged item is
     * in view.
     */
    public void setDragMovement(MotionEvent event) {
        int scrollMargin = (int)(getItemSize() * 0.4);
        int step = getItemSize() / 8;
        isDragScrolling = true;

        if (event.getY() < getPaddingTop() + scrollMargin) {
            smoothScrollBy(0, -step);
        } else if (event.getY() > getHeight() - getPaddingBottom() - scrollMargin) {
            smoothScrollBy(0, step);
        } else {
            isDragScrolling = false;
        }

        if (isDragScrolling || (event.getX() != mDragPoint.x || event.getY() != mDragPoint.y)) {
            mDragPoint = new Point((int) event.getX(), (int) event.getY());
            layoutMovingItems(false);

            boolean boundIsVisible = getPositionVisible(0) || getPositionVisible(mItemCount - mMovingItemViews.size() - 1);

            isDragScrolling = isDragScrolling && !boundIsVisible;

            // While scrolling, the indicator is hidden; otherwise a changed indicator resets the
            // running shifts and relays out the cells around it.
            if (isDragScrolling) {
                if(mDropIndicator != null)
                    mDropIndicator.setVisibility(View.GONE);
            } else if (layoutDropIndicator()) {
                mResetAnimations = true;
                recalculateFrames(true);
            }
        }
    }

    /**
     * Drops the dragged cells where the release point falls, or puts them back when it is over an
     * item.
     */
    public void endDrag(MotionEvent event) {
        int idx = calculateDropIndicatorIdx((int) event.getX(), (int) event.getY());
        mTransitionDuration = 0;

        if (idx >= 0) {
            List<Integer> moveIndexes = Arrays.asList(mMovingItemViews.keySet().toArray(new Integer[1]));
            Collections.sort(moveIndexes);

            Log.d("Reorder", "Moving " + moveIndexes + " to " + idx);

            // Clamped to the last place the remaining items leave.
            int moveOffset = Math.min(mAdapter.getItemCount(this) - moveIndexes.size(), idx);
            mAdapter.moveItems(moveIndexes, moveOffset);

            // Views are re-keyed to match the adapter's new order without rebinding. A kept key
            // loses one for each dragged index below it; keys from the drop offset on also move up
            // by the dragged count; dragged views fill from the offset in ascending order. E.g.
            // dragging {1, 4} to 2 among 0 to 5: 0 stays, 2 becomes 1, 3 becomes 4, 5 stays, and 1
            // and 4 become 2 and 3.
            List<Integer> orderedKeys = Arrays.asList(mVisibleItemViews.keySet().toArray(new Integer[1]));
            Collections.sort(orderedKeys);

            Map<Integer, ItemView> newVisibles = new HashMap<>();
            int decrement = 0;

            for(Integer k : orderedKeys) {
                if(moveIndexes.contains(k))
                    continue;

                while(decrement < moveIndexes.size() && moveIndexes.get(decrement) < k)
                    decrement++;

                int newK = k - decrement;

                if(newK < moveOffset) {
                    newVisibles.put(newK, mVisibleItemViews.get(k));
                    Log.d("Reorder", "New visible Item <dropIndex " + newK + " / " + mVisibleItemViews.get(k));
                } else {
                    newVisibles.put((k + moveIndexes.size()) - decrement, mVisibleItemViews.get(k));
                    Log.d("Reorder", "New visible Item >dropIndex " + ((k + moveIndexes.size()) - decrement) + " / " + mVisibleItemViews.get(k));
                }
            }

            int incrDropIdx = 0;
            for(Integer k : moveIndexes) {
                ItemView view = mVisibleItemViews.get(k);

                // A running frame animation is stopped so the final animated layout can move the
                // card from where it is into its new cell.
                ObjectAnimator animator = mContentView.getFrameAnimation(view);
                if(animator != null)
                    animator.cancel();

                ((ThumbView)view).showCounter(-1);

                int newK = moveOffset + incrDropIdx++;
                newVisibles.put(newK, view);
                Log.d("Reorder", "New visible Item (moved) " + newK + " / " + view);
            }

            mVisibleItemViews.clear();
            mVisibleItemViews.putAll(newVisibles);
        } else {
            for(ItemView view : mMovingItemViews.values())
                ((ThumbView)view).showCounter(-1);
        }

        // Ends the drag; the animated relayout then brings the rotation, padding and alpha of the
        // former cards back.
        mMovingItemViews.clear();
        isDragActive = false;
        isDragScrolling = false;
        if(mDropIndicator != null)
            mDropIndicator.setVisibility(View.GONE);
        mSelectedIndexes.clear();
        mResetAnimations = true;
        recalculateFrames(true);
    }

    public boolean isDragActive() {
        return isDragActive;
    }

    /**
     * Tracks whether a finger is down. Lifting it ends the scroll for the listeners unless a fling
     * took over, in which case onScrollChanged reports it once the fling settles.
     */
    private void checkTouchEvent(MotionEvent e) {
        switch(e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentlyTouching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mCurrentlyTouching = false;
                if(!mCurrentlyFling)
                    for(OnScrollListener onScrollListener : mOnScrollListeners)
                        onScrollListener.endScroll();
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Multi-touch goes straight to ScrollView, without the gesture detector or touch tracking.
        if(e.getPointerCount() > 1)
            return super.onTouchEvent(e);

        if(mGestureDetector != null)
            mGestureDetector.onTouchEvent(e);
        checkTouchEvent(e);
        return super.onTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if(e.getPointerCount() > 1)
            return super.onInterceptTouchEvent(e);

        // During a drag, every single-pointer event stops here, so cells receive none.
        if (isDragActive())
            return true;
        if(mGestureDetector != null)
            mGestureDetector.onTouchEvent(e);
        checkTouchEvent(e);
        return super.onInterceptTouchEvent(e);
    };

    @Override
    public boolean canScrollVertically(int direction) {
        // Reports scrolling as possible in both directions, whatever the offset.
        return true;
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
        // Makes the finger lift skip endScroll until the fling settles.
        mCurrentlyFling = true;
    }

    /**
     * The detector sees each single-pointer event on both the intercept path and the touch path.
     */
    public void setGestureDetector(GestureDetectorCompat detector) {
        mGestureDetector = detector;
    }

    private Adapter mAdapter;
    /**
     * Count read from the adapter at reload; layout and row math use this copy.
     */
    private int mItemCount = 0;
    private int mColumnCount = 3;
    private int mPadding = 0;

    private int mExtraPadding;

    private Set<Integer> mSelectedIndexes = new HashSet<>();

    /**
     * Hidden views waiting for reuse, one stack per view type.
     */
    private Map<Integer, List<ItemView>> mCachedItemViews = new HashMap<>();
    /**
     * Bound cells keyed by adapter index; after a drop, endDrag reorders the keys.
     */
    private Map<Integer, ItemView> mVisibleItemViews = new HashMap<>();
    /**
     * Height reserved for the header, margins included.
     */
    private int mHeaderHeight;
    private View mHeaderView;
    private int mFooterHeight;
    private View mFooterView;
    private AbsoluteLayout mContentView;
    /**
     * Cells being dragged, keyed by their index before the drop.
     */
    private Map<Integer, ItemView> mMovingItemViews = new HashMap<>();
    private View mDropIndicator = null;
    /**
     * Slot of the drop indicator: y is the row and x the column it stands before, where
     * mColumnCount means after the row's last cell; null when no slot is shown.
     */
    private Point mDropIndicatorPosition = null;
    /**
     * Last drag point in this view's coordinates.
     */
    private Point mDragPoint = null;
    /**
     * Scratch ranges, overwritten by most layout helpers.
     */
    private IRange mStartRange = new IRange();
    private IRange mEndRange = new IRange();
    /**
     * Scratch rects shared by several methods, so a value held in one does not survive a call to
     * another.
     */
    private Rect mRectPool = new Rect(), mRectPool2 = new Rect();

    private List<OnScrollListener> mOnScrollListeners = new ArrayList<>();

    private int mHeaderMargin = 0;
    private boolean isDragActive = false;
    private boolean isDragScrolling = false;
    private boolean isScalingOnSelection = false;
    private boolean mCurrentlyTouching;
    private boolean mCurrentlyFling;

    /**
     * Makes the next layout pass restart or cancel frame animations already running.
     */
    private boolean mResetAnimations = false;
    /**
     * Duration for animated frame moves; 0 keeps the animator default.
     */
    private long mTransitionDuration = 0;

    private GestureDetectorCompat mGestureDetector = null;
}
