package com.dordanor.Views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordanor.ControllerStack;
import com.dordanor.Utilities.Promise;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Lays out children in three groups: left views packed from the left padding edge, right views
 * packed from the right padding edge, and center views centered on the full toolbar width, each
 * group spaced by mContentPadding.
 */
public class Toolbar extends BaseLayout {

    public static final float PADDING_TOOLBAR_DP = 14f;
    public static final float PADDING_ITEMS_DP = 10f;
    public static final float HEIGHT_PORTRAIT_DP = 56f;
    public static final float HEIGHT_LANDSCAPE_DP = 48f;
    public static final float HEIGHT_TABLET_DP = 64f;

    private boolean mIncludeStatusBar;
    private List<View> mRightViews = new LinkedList<>();
    private List<View> mLeftViews = new LinkedList<>();
    private List<View> mCenterViews = new LinkedList<>();
    private int mContentPadding;
    private int mTouchOutset = UIUtils.dpToPxi(7f, getContext());
    private Rect mAllPurposeRect = new Rect();

    private boolean mShouldDisplayElevationShadow = false;

    /**
     * Orientation is in degrees, and only 90 and 270 count as landscape. Tablets always use the
     * tablet height whatever the orientation. The status bar height is added on top only when
     * includeStatusBar is set.
     */
    public static int heightForOrientation(int orientation, boolean includeStatusBar, Context context) {
        int height = includeStatusBar ? UIUtils.getStatusBarHeight() : 0;
        if (UIUtils.isTablet(context))
            height += UIUtils.dpToPxi(HEIGHT_TABLET_DP, context);
        else if (orientation == 90 || orientation == 270)
            height += UIUtils.dpToPxi(HEIGHT_LANDSCAPE_DP, context);
        else
            height += UIUtils.dpToPxi(HEIGHT_PORTRAIT_DP, context);

        return height;
    }

    public Toolbar(Context context) {
        this(context, null);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setDefaultPadding();
        // Uses the default height for the configuration at construction time. mIncludeStatusBar is
        // still false here, so the status bar height is not part of this initial height.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getDefaultHeight()));
        setClipToPadding(false);

        float elevation = UIUtils.dpToPx(StyleGuide.ELEVATION_DP.APP_BAR, context);
        setElevation(elevation);
        UIUtils.applyRectOutlineProvider(this);
    }

    /**
     * Obtain the default height for the current configuration
     *
     * @return the default height
     */
    public int getDefaultHeight() {
        Context context = getContext();
        // Maps the Configuration orientation constant onto the degree values heightForOrientation
        // expects: landscape becomes 90 and everything else becomes 0.
        int orientation = context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE ? 90 : 0;
        return heightForOrientation(orientation, getIncludeStatusBar(), context);
    }

    /**
     * Sets the default padding for this toolbar.
     */
    public void setDefaultPadding() {
        this.setDefaultPadding(false);
    }

    /**
     * Sets the default padding for this toolbar.
     *
     * @param includeStatusBarTopPadding True if the toolbar should included a padding equal
     *                                   to the height of the status bar at the top.
     */
    public void setDefaultPadding(boolean includeStatusBarTopPadding) {
        int margin = UIUtils.dpToPxi(PADDING_TOOLBAR_DP, getContext());
        mContentPadding = UIUtils.dpToPxi(PADDING_ITEMS_DP, getContext());
        int topPadding = margin + (includeStatusBarTopPadding ? UIUtils.getStatusBarHeight() : 0);
        setPadding(margin, topPadding, margin, margin);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);

        // The layout request is posted rather than run inline, so padding set during measure or
        // layout only takes effect on a later pass.
        Promise.runLater(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    public boolean getIncludeStatusBar() {
        return mIncludeStatusBar;
    }

    public void setIncludeStatusBar(boolean includeStatusBar) {
        mIncludeStatusBar = includeStatusBar;
        // Changes both the default height and the top offset used in layoutItems, so a new layout
        // pass is needed.
        requestLayout();
    }

    /**
     * The list of views to add to the right side of the toolbar.
     */
    public void setRightViews(List<View> rightViews) {
        setSideViewsList(mRightViews, rightViews);
    }

    /**
     * Sets the right views for the toolbar.
     */
    public void setRightViews(View... views) {
        setRightViews(Arrays.asList(views));
    }

    /**
     * The list of views to add to the left side of the toolbar.
     */
    public void setLeftViews(List<View> leftViews) {
        setSideViewsList(mLeftViews, leftViews);
    }

    /**
     * Sets the left views for the toolbar.
     */
    public void setLeftViews(View... views) {
        setLeftViews(Arrays.asList(views));
    }

    /**
     * The list of views to add to the center of the toolbar.
     */
    public void setCenterViews(List<View> centerViews) {
        setSideViewsList(mCenterViews, centerViews);
    }

    /**
     * Sets the center views for the toolbar.
     */
    public void setCenterViews(View... views) {
        setCenterViews(Arrays.asList(views));
    }

    /**
     * Getter for the right view.
     */
    public View getRightView() {
        return mRightViews.size() > 0 ? mRightViews.get(0) : null;
    }

    /**
     * Sets the right view for the toolbar.
     */
    public void setRightView(View rightView) {
        setSideView(mRightViews, rightView);
    }

    /**
     * Getter for the left view.
     */
    public View getLeftView() {
        return mLeftViews.size() > 0 ? mLeftViews.get(0) : null;
    }

    /**
     * Sets the left view for the toolbar.
     */
    public void setLeftView(View leftView) {
        setSideView(mLeftViews, leftView);
    }

    /**
     * Getter for the center view.
     */
    public View getCenterView() {
        return mCenterViews.size() > 0 ? mCenterViews.get(0) : null;
    }

    /**
     * Sets the center view for the toolbar.
     */
    public void setCenterView(View centerView) {
        setSideView(mCenterViews, centerView);
    }

    /**
     * Helper method for setting a single view to be used a right/left/center view.
     */
    private void setSideView(List<View> destList, View view) {
        List<View> list = null;
        if (view != null) {
            list = new LinkedList<>();
            list.add(view);
        }
        setSideViewsList(destList, list);
    }

    /**
     * Helper method for setting a list of views on one of the sides of the toolbar.
     */
    private void setSideViewsList(List<View> destList, List<View> srcList) {
        // Views are removed and re-added only when the contents actually change. An equal list, or
        // null applied to an already empty side, leaves the children as they are. A null srcList
        // clears the side.
        if ((srcList != null && !destList.equals(srcList)) ||
                (srcList == null && destList.size() != 0)) {
            // remove old views
            for (View view : destList) {
                removeView(view);
            }

            // replace list views with new ones
            destList.clear();
            if (srcList != null) {
                // Copies the source elements into the owned list, so later changes to the caller's
                // list do not change which views the toolbar manages.
                destList.addAll(srcList);

                // add new views
                for (View view : destList) {
                    addView(view);
                }
            }
        }
    }

    /**
     * @return the padding in pixels between items in the toolbar.
     */
    public int getContentPadding() {
        return mContentPadding;
    }

    /**
     * Convenience method for setting the title for a toolbar.
     */
    public void setTitle(String title, int color) {
        View centerView = getCenterView();
        Spannable text = StyleGuide.formatStringForTitle(getContext(), title, color);
        // An existing TextView center view is reused, so its styling is kept. Any other center
        // view is replaced by a new single-line TextView that ellipsizes at the end.
        if (centerView != null && centerView instanceof TextView) {
            TextView tv = (TextView) centerView;
            tv.setText(text);
        } else {
            TextView tv = new TextView(getContext());
            tv.setText(text);
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            setCenterView(tv);
        }
    }

    public void setShouldDisplayElevationShadow(boolean displayElevation) {
        mShouldDisplayElevationShadow = displayElevation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);

        // UNSPECIFIED takes the default height. AT_MOST caps the height at the default height.
        // EXACTLY keeps the parent's size.
        if (mode == MeasureSpec.UNSPECIFIED) {
            heightSize = getDefaultHeight();
        } else if (mode == MeasureSpec.AT_MOST) {
            heightSize = Math.min(heightSize, getDefaultHeight());
        }

        mode = MeasureSpec.getMode(widthMeasureSpec);
        // An unspecified width falls back to the parent's current inner width, which is 0 before
        // the parent has been laid out.
        if (mode == MeasureSpec.UNSPECIFIED) {
            View parent = (View) getParent();
            if (parent != null) {
                widthSize = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            }
        }

        float elevation = mShouldDisplayElevationShadow ? getElevation() : 0;
        // Adds the elevation to the measured height when the shadow is shown, so there is room
        // below the content to draw it.
        setMeasuredDimension(widthSize, (int) (heightSize + elevation));
        measureItems();
    }

    /**
     * Helper method for measuring the child views.
     */
    private void measureItems() {
        // For example, 56dp of height with 14dp top and bottom padding leaves 28dp for items.
        int heightSize = getMeasuredHeight() - getPaddingBottom() - getPaddingTop();

        // Measurement specs. Unspecified is used for a dimension that we do not want to limit.
        int specHeightLimit =
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
        int specUnspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int width = getMeasuredWidth();

        // Measure left/right views
        for (View view : mLeftViews) {
            measureItemView(view, specHeightLimit, specUnspecified, false);
            // Each left or right item uses its width plus one content padding. What remains caps
            // the width of the center items.
            width -= view.getMeasuredWidth() + mContentPadding;
        }
        for (View view : mRightViews) {
            measureItemView(view, specHeightLimit, specUnspecified, false);
            width -= view.getMeasuredWidth() + mContentPadding;
        }


        // Measure center views
        int specWidth;
        // width can be negative when the side items overflow. The spec is still built from that
        // value.
        specWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        for (View view : mCenterViews) {
            measureItemView(view, specHeightLimit, specWidth, false);
            width -= view.getMeasuredWidth() + mContentPadding;
        }
    }

    /**
     * Helper for measuring a single child view
     */
    private void measureItemView(View view, int heightSpec, int widthSpec, boolean useDefaultSpecs) {
        ViewGroup.LayoutParams childLp = view.getLayoutParams();
        // The passed specs are used only for children that have no LayoutParams. Otherwise the
        // child is measured from its LayoutParams against the inner height, and the caller's width
        // spec is ignored. Every caller in this file passes useDefaultSpecs as false.
        if (childLp != null && !useDefaultSpecs) {
            int heightSize = getMeasuredHeight() - getPaddingBottom() - getPaddingTop();
            int childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
            measureChildWithLayoutParams(view, childLp, childHeightSpec);
        } else {
            view.measure(widthSpec, heightSpec);
        }
    }

    private void measureChildWithLayoutParams(View child, ViewGroup.LayoutParams lp, int heightSpec) {
        final int widthMode, heightMode;
        final boolean isActionButton = child instanceof ActionButton;

        // Set the width MeasureSpec to use
        switch (lp.width) {
            // MATCH_PARENT width is measured against the height spec, so such items are sized to
            // the available toolbar height rather than to the toolbar width.
            case ViewGroup.LayoutParams.MATCH_PARENT:
                widthMode = heightSpec;
                break;
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                if (isActionButton) {
                    // Action buttons are measured against the available height.
                    widthMode = heightSpec;
                } else {
                    widthMode = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                }
                break;
            default:
                widthMode = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                break;
        }

        // Set the height MeasureSpec to use
        switch (lp.height) {
            case ViewGroup.LayoutParams.MATCH_PARENT:
                heightMode = heightSpec;
                break;
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                if (isActionButton) {
                    // Action buttons are measured against the available height.
                    heightMode = heightSpec;
                } else {
                    heightMode = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                }
                break;
            default:
                heightMode = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
                break;
        }

        // Set the measure specs on the child, i.e. make the measurement
        child.measure(widthMode, heightMode);
    }

    /**
     * Performs the layout
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the tracked left, right and center lists are positioned. Any other child added
        // directly is not laid out here.
        layoutItems();
    }

    /**
     * Helper for performing the layout operations
     */
    private void layoutItems() {
        int currentLeft = getPaddingLeft();
        int bottom = getHeight() - getPaddingBottom();
        int top = getPaddingTop();
        // The status bar inset is added to the top padding. Items are laid out between this top
        // and the bottom padding edge.
        if (getIncludeStatusBar()) {
            top += UIUtils.getStatusBarHeight();
        }

        for (View view : mLeftViews) {
            int width = view.getMeasuredWidth();
            placeView(currentLeft, top, currentLeft + width, bottom, view);
            currentLeft += width + mContentPadding;
        }

        int currentRight = getWidth() - getPaddingRight();
        for (View view : mRightViews) {
            int width = view.getMeasuredWidth();
            placeView(currentRight - width, top, currentRight, bottom, view);
            currentRight -= width + mContentPadding;
        }

        // Determine the space available for the center views.
        // Note that the padding is subtracted from the available space for all but the
        // last center item. The extra padding is subtracted as it is assumed that the center
        // items are centered about the middle of the toolbar.
        int centerWidth = Math.max((mCenterViews.size() - 1), 0) * mContentPadding;
        for (View view : mCenterViews) {
            centerWidth += view.getMeasuredWidth();
        }
        // Center items are clipped so that they end one content padding before the nearest right
        // item. Each width is capped at centerRight - centerLeft and never grows past its measured
        // width.
        int centerRight = currentRight - mContentPadding;
        int centerLeft = (getWidth() - centerWidth) / 2;
        Rect rect = mAllPurposeRect;
        for (View view : mCenterViews) {
            int width = Math.min(view.getMeasuredWidth(), centerRight - centerLeft);
            rect.set(0, 0, width, view.getMeasuredHeight());
            // Centers the item vertically within the content band at its measured height.
            UIUtils.scaleInRect(centerLeft, top, centerLeft + width, bottom,
                    rect, UIUtils.ScaleType.Center);
            placeView(rect.left, rect.top, rect.right, rect.bottom, view);
            centerLeft += width + mContentPadding;
        }
    }

    private void placeView(int left, int top, int right, int bottom, View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int xOffset = 0, yOffset = 0;
        // OffsetLayoutParams shifts the whole target rectangle after the slot is computed, so the
        // offset does not affect how neighboring items are placed.
        if (lp instanceof OffsetLayoutParams) {
            OffsetLayoutParams fp = (OffsetLayoutParams) lp;
            xOffset = fp.xOffset;
            yOffset = fp.yOffset;
        }
        UIUtils.layoutCenterInRect(left + xOffset, top + yOffset,
                right + xOffset, bottom + yOffset, view);
    }

    /**
     * @return the left position of the center view measured from left side of the view
     */
    public int getCenterViewLeft() {
        int left = getPaddingLeft();
        for (View view : mLeftViews) {
            left += view.getMeasuredWidth() + mContentPadding;
        }
        return left;
    }

    /**
     * @return the right position of the center view measured from left side of the view
     */
    public int getCenterViewRight() {
        // Mirrors the right-side packing in layoutItems. This is based on measured sizes, so it is
        // only meaningful after a measure pass.
        int right = getPaddingRight();
        for (View view : mRightViews) {
            right += view.getMeasuredWidth() + mContentPadding;
        }
        return getMeasuredWidth() - right;
    }

    public int getAvailableCenterWidth() {
        return Math.max(0, getCenterViewRight() - getCenterViewLeft());
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Each child gets a 7dp touch outset on every side. It is applied when the child is added,
        // so views set through the setters get it too.
        TouchMargin margins = new TouchMargin();
        margins.setOutsets(mTouchOutset, mTouchOutset, mTouchOutset, mTouchOutset);
        setTouchMargin(child, margins);
    }

    /**
     * Creates and sets a close button on the left of the toolbar. The close
     * button pops the controller stack when clicked.
     * @return the close button which was set in the left part of the toolbar.
     */
    public View createCloseButton(int color) {
        DrawableView view = DrawableView.createCloseButton(getContext(), color);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only if the toolbar currently has a controller stack. Otherwise the click
                // does nothing.
                ControllerStack stack = getControllerStack();
                if (stack != null) {
                    stack.pop();
                }
            }
        });
        setLeftView(view);
        return view;
    }

    /**
     * These are read-only views over the live lists, so they reflect later setter calls.
     */
    public Collection<View> getLeftViews() {
        return Collections.unmodifiableCollection(mLeftViews);
    }

    public Collection<View> getRightViews() {
        return Collections.unmodifiableCollection(mRightViews);
    }

    public Collection<View> getCenterViews() {
        return Collections.unmodifiableCollection(mCenterViews);
    }

    /**
     * Marks a view whose wrap-content size is measured against the available
     * toolbar height.
     */
    public interface ActionButton {
    }

    /**
     * Layout params that include an offset for x and y coordinates.
     */
    public static class OffsetLayoutParams extends ViewGroup.LayoutParams {
        public int xOffset;
        public int yOffset;

        public OffsetLayoutParams(int width, int height) {
            this(width, height, 0, 0);
        }

        public OffsetLayoutParams(int width, int height, int xOffset, int yOffset) {
            super(width, height);
            this.xOffset = xOffset;
            this.yOffset = yOffset;
        }
    }
}
