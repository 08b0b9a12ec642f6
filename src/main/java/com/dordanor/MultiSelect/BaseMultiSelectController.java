/*
 * Builds a full-screen photo picker: a toolbar with a close button and an optional select-all
 * toggle sits over a grid of thumbnails, and tapping a thumbnail toggles its checkbox and dims it
 * with an overlay. Selection state lives in the grid's set of selected indexes; thumbnails only
 * mirror it, and the adapter re-applies it whenever a view is bound. setQuads must run before
 * createView, because the adapter is built from the stored list. Any initial selection is applied
 * once, in willAppear. Subclasses plug in through createAdapter, onSelectionChanged and
 * isSelectAllEnabled.
 */
package com.dordanor.MultiSelect;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.SimpleGridViewAdapter;
import com.dordanor.Controller;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BaseMultiSelectController extends Controller {
    private static final int TITLE_COLOR = Color.WHITE;

    private Toolbar mToolbar;
    private LinearLayout mContentLayout;
    private DrawableView mSelectAllButton;
    private GridView mGridView;
    private SimpleGridViewAdapter<ThumbView> mAdapter;
    /**
     * Photo list handed to the adapter in createView; the values in the grid's selected-index set
     * are positions in this list.
     */
    private List<AnnotatedQuad> mQuads;
    /**
     * Selection to apply when the screen first appears; willAppear reads it and the posted
     * runnable then sets it to null so it is not reapplied.
     */
    private Collection<Integer> mInitialSelection;
    /**
     * Read by createView when it builds the toolbar; setTitle changes it before or after the
     * toolbar exists.
     */
    private String mTitle = StringsLocalizer.Localize("SAVE PHOTOS");

    /**
     * Shared by every thumbnail: flips the tapped view with animation, then mirrors the change
     * into the grid's set at the view's position.
     */
    private final View.OnClickListener mThumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ThumbView v = (ThumbView) view;
            boolean selected = !v.isSelected();
            v.setSelected(selected, true);

            int pos = v.getPosition();
            if (selected)
                mGridView.getSelectedIndexes().add(pos);
            else
                mGridView.getSelectedIndexes().remove(pos);

            // The set is updated first so the icon and the subclass hook both read the new state.
            updateSelectAllIcon();
            onSelectionChanged();
        }
    };

    protected class Adapter extends SimpleGridViewAdapter<ThumbView> {
        public Adapter(List<AnnotatedQuad> quads) {
            super(quads);
        }

        @Override
        public GridView.ItemView getItemView(GridView gridView, int position, GridView.ItemView view, ViewGroup parent) {
            ThumbView tv = (ThumbView) super.getItemView(gridView, position, view, parent);
            // A recycled view may still show an old state, so it is reset from the set here; the
            // one-argument setSelected does not animate.
            tv.setSelected(gridView.getSelectedIndexes().contains(position));
            tv.setOnClickListener(mThumbClickListener);
            tv.setClickable(true);

            return tv;
        }

        @Override
        protected ThumbView newThumbView(ViewGroup parent) {
            return new ThumbView(parent.getContext());
        }
    }

    public BaseMultiSelectController(@NonNull BaseActivity activity) {
        super(activity);
    }

    @NonNull
    @Override
    protected View createView() {
        BaseActivity activity = getActivity();
        FrameLayout root = new FrameLayout(activity);
        // Bottom padding keeps the content and any bar pinned to the bottom clear of the
        // navigation bar.
        root.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));

        // Content container below the toolbar
        mContentLayout = new LinearLayout(activity);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams containerLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Pushes the content below the toolbar, which is added later to the same FrameLayout and
        // so draws on top of it.
        containerLP.topMargin = Toolbar.heightForOrientation(0, true, activity);
        mContentLayout.setLayoutParams(containerLP);
        mContentLayout.setBackgroundColor(Color.WHITE);
        root.addView(mContentLayout);

        // GridView
        mGridView = new GridView(activity);
        // Zero height with weight 1 lets the grid take all the vertical space left in the linear
        // layout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        mGridView.setLayoutParams(layoutParams);
        // mQuads must already be set; the adapter is also kept in mAdapter for getAdapter.
        SimpleGridViewAdapter<ThumbView> adapter = mAdapter = createAdapter(mQuads);
        mGridView.setAdapter(adapter);
        mGridView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mGridView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mContentLayout.addView(mGridView);

        // Toolbar
        mToolbar = new Toolbar(activity);
        FrameLayout.LayoutParams toolbarLP = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        toolbarLP.gravity = Gravity.TOP;
        mToolbar.setLayoutParams(toolbarLP);
        mToolbar.setDefaultPadding();
        mToolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
        setStatusBarColor(StyleGuide.COLOR.PRIMARY);
        mToolbar.setIncludeStatusBar(true);
        mToolbar.setTitle(mTitle, TITLE_COLOR);

        DrawableView leftView = DrawableView.createCloseButton(activity, TITLE_COLOR);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });
        mToolbar.setLeftView(leftView);
        root.addView(mToolbar);

        // When a subclass returns false, no button is built, mSelectAllButton stays null and
        // updateSelectAllIcon returns early.
        if (isSelectAllEnabled())  {
            mSelectAllButton = new DrawableView(activity);
            // Sets the starting icon before the button goes into the toolbar.
            updateSelectAllIcon();
            mSelectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelectAll();
                }
            });
            ObjectAnimator animator = mSelectAllButton.getAnimator();
            animator.setDuration(100);
            animator.setInterpolator(new DecelerateInterpolator());
            mToolbar.setRightView(mSelectAllButton);

            // Widens the tap area around the small icon.
            mToolbar.setTouchMargin(mSelectAllButton, new BaseLayout.TouchMargin(activity, 5));
        }

        return root;
    }

    public void setTitle(String title) {
        mTitle = title;
        if (mToolbar != null)
            mToolbar.setTitle(mTitle, TITLE_COLOR);
    }

    @Override
    public void willAppear() {
        super.willAppear();

        // Rebinds items before the initial selection is applied.
        mGridView.reload();

        if (mInitialSelection != null && !mInitialSelection.isEmpty()) {
            Set<Integer> selected = mGridView.getSelectedIndexes();
            selected.clear();
            selected.addAll(mInitialSelection);
            // The smallest selected index becomes the scroll target; a selection of {7, 2, 5}
            // centres position 2.
            final int minSelected = Collections.min(mInitialSelection);

            // Scrolling and animating are posted to this thread's looper, so they run after
            // willAppear returns.
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    mGridView.scrollToPosition(minSelected, GridView.ScrollPosition.Center, false);
                    // Only on-screen views animate here; the others take their state from the set
                    // when the adapter binds them.
                    for (GridView.ItemView itemView : mGridView.getVisibleItemViews()) {
                        if (mInitialSelection.contains(itemView.getPosition())) {
                            ((ThumbView) itemView).setSelected(true, true);
                        }
                    }
                    mInitialSelection = null;
                }
            });

            // Listeners hear of the new selection right away, before the posted scroll runs.
            onSelectionChanged();
            updateSelectAllIcon();
        }
    }

    public void toggleSelectAll() {
        if (mGridView == null) {
            createView();
        }
        Set<Integer> selected = mGridView.getSelectedIndexes();
        // Selects everything unless every quad is already selected: with 2 of 5 selected all 5 get
        // selected, and with 5 of 5 the set is cleared.
        boolean select = (selected.size() != mQuads.size());

        if (select) {
            for (int i = 0; i < mQuads.size(); i++)
                selected.add(i);
        } else {
            selected.clear();
        }

        updateSelectAllIcon();

        // Visible thumbnails animate to the new state; off-screen ones are reset when they are
        // bound.
        for (GridView.ItemView itemView : mGridView.getVisibleItemViews()) {
            ((ThumbView) itemView).setSelected(select, true);
        }

        onSelectionChanged();
    }

    private void updateSelectAllIcon() {
        if (!isSelectAllEnabled())
            return;
        // Uses the selected variant only when the set size equals the quad count, so 4 of 4
        // appends _selected. An empty list with an empty set also counts as all selected.
        IconFactory.IconDrawable iconSelectAll = IconFactory.getIconDrawable("item/controllers/checkbox_select_all" +
                (mGridView.getSelectedIndexes().size() == mQuads.size() ? "_selected" : ""), TITLE_COLOR);
        mSelectAllButton.setDrawable(iconSelectAll, true);
    }

    /** Utility methods */
    public GridView getGridView() { return mGridView; }

    public Toolbar getToolbar() { return mToolbar; }

    public LinearLayout getContentLayout() { return mContentLayout; }

    /**
     * Needs createView to have run, because mGridView is created there.
     */
    public Set<Integer> getSelectedIndexes() { return mGridView.getSelectedIndexes(); }

    public List<AnnotatedQuad> getQuads() { return mQuads; }

    /**
     * Stores both values for the next createView and willAppear; an adapter that already exists is
     * not rebuilt here.
     */
    public void setQuads(List<AnnotatedQuad> quads, Collection<Integer> initialSelection) {
        mQuads = quads;
        mInitialSelection = initialSelection;
    }

    public List<AnnotatedQuad> getSelectedQuads() {
        // Walks the quad list in order, so the result follows list order, not tap order, and any
        // index past the end is skipped.
        Set<Integer> selection = mGridView.getSelectedIndexes();
        List<AnnotatedQuad> result = new ArrayList<>(selection.size());
        for (int i = 0; i < mQuads.size(); i++) {
            if (selection.contains(i))
                result.add(mQuads.get(i));
        }
        return result;
    }

    /** Subclass override points */
    @NonNull
    protected SimpleGridViewAdapter<ThumbView> createAdapter(List<AnnotatedQuad> quads) {
        return new Adapter(quads);
    }

    @Nullable
    protected View createBottomView() {
        return null;
    }

    /**
     * Called after each tap, each select-all toggle and the initial selection.
     */
    protected void onSelectionChanged() {
    }

    protected boolean isSelectAllEnabled() {
        return true;
    }

    protected SimpleGridViewAdapter<ThumbView> getAdapter() {
        return mAdapter;
    }

    /**
     * Grid thumbnail with a checkbox at the top right, a dimming overlay shown while selected and
     * an optional number at the top left.
     */
    public static class ThumbView extends GridView.ThumbView {
        private final DrawableView mSelectedView;
        private final View mOverlayView;
        /**
         * Own selection flag, kept apart from View's built-in selected state and returned by
         * isSelected.
         */
        private boolean mSelected;
        private Label mCounterView;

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

            // Overlay view
            mOverlayView = new View(context);
            mOverlayView.setBackgroundColor(context.getResources().getColor(R.color.black_transparent));
            // Starts invisible; setSelected fades it to full alpha when the thumbnail is selected.
            mOverlayView.setAlpha(0f);
            addView(mOverlayView);

            // Selection indicator
            mSelectedView = new DrawableView(context);
            mSelectedView.setDrawable(IconFactory.getIconDrawable("item/controllers/checkbox_off", Color.WHITE));
            mSelectedView.setFadeOut(true);
            ObjectAnimator animator = mSelectedView.getAnimator();
            // The overlay fade reuses this duration, so both animations run together.
            animator.setDuration(150);
            animator.setInterpolator(new DecelerateInterpolator());
            addView(mSelectedView);

            // Style
            setTouchIndicator(0);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            int width = getWidth();
            int height = getHeight();

            int padding = UIUtils.dpToPxi(8, getContext());
            // Pins the checkbox to the top-right corner, inset by 8dp. For a 200px-wide thumb with
            // 16px padding and a 40px square checkbox, it spans x 144 to 184 and y 16 to 56.
            mSelectedView.layout(width - padding - mSelectedView.getMeasuredWidth(), padding,
                    width - padding, padding + mSelectedView.getMeasuredHeight());

            if (mCounterView != null) {
                mCounterView.layout(padding, padding, padding + mCounterView.getMeasuredWidth(),
                        padding + mCounterView.getMeasuredHeight());
            }

            mOverlayView.layout(0, 0, width, height);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            mSelectedView.measureToFit();
            // The overlay is measured exactly to the thumbnail's size so that it covers all of it.
            mOverlayView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        @Override
        public boolean isSelected() {
            return mSelected;
        }

        public void setSelectionMode(boolean selectionMode) {
            mSelectedView.setVisibility(selectionMode ? VISIBLE : GONE);
        }

        public void setSelected(boolean selected, boolean animate) {
            // An unchanged value does nothing, so repeated calls neither restart animations nor
            // reload icons.
            if (mSelected != selected) {
                mSelected = selected;
                String iconName = "item/controllers/" + (selected ? "checkbox_on" : "checkbox_off");
                mSelectedView.setDrawable(IconFactory.getIconDrawable(iconName, Color.WHITE), animate);

                if (animate) {
                    // Fades the overlay to 1 or 0 alongside the checkbox icon change.
                    mOverlayView.animate()
                        .alpha(selected ? 1f : 0)
                        .setDuration(mSelectedView.getAnimator().getDuration())
                        .setInterpolator(new DecelerateInterpolator());
                } else {
                    mOverlayView.setAlpha(selected ? 1f : 0);
                }
            }
        }

        @Override
        public void setSelected(boolean selected) {
            // Routes the framework's one-argument setter to the non-animated path.
            setSelected(selected, false);
        }

        @Override
        public void showCounter(int index) {
            // A negative index removes the counter and brings back the checkbox.
            if (index < 0) {
                mSelectedView.setVisibility(VISIBLE);
                if (mCounterView != null) {
                    removeView(mCounterView);
                    mCounterView = null;
                }
            } else {
                // A non-negative index hides the checkbox and shows the number instead; 3 appears
                // as "3" on the counter circle.
                String counterIconName = "item/counter_circle";
                IconFactory.IconDrawable counterIcon = IconFactory.getIconDrawable(counterIconName, false);

                mSelectedView.setVisibility(GONE);
                // A new label is created on every call, replacing any one already present.
                if (mCounterView != null)
                    removeView(mCounterView);
                mCounterView = new Label(getContext());
                mCounterView.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
                mCounterView.setColor(Color.WHITE);
                mCounterView.setText(String.valueOf(index));
                mCounterView.setGravity(Gravity.CENTER);
                mCounterView.setBackground(counterIcon);
                addView(mCounterView);

                // Measured here without limits because onMeasure does not measure the counter,
                // while onLayout reads its measured size.
                int measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                mCounterView.measure(measureSpec, measureSpec);
            }
        }
    }
}
