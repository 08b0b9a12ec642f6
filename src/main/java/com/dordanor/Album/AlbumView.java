/*
 * Lays out a scrolling photo grid under a header that collapses, with one bottom bar picked in
 * priority order: the selection action grid, then the confirm bar, then the default footer holding
 * Add, Share and Manage. Placement is done by hand in onMeasure and onLayout, and each bottom
 * bar's translationY is added into its layout box. Every slide animation therefore calls
 * requestLayout on each frame. scrollHeader spends scroll deltas on collapsing the header, grid
 * scrolls hide the bottom bar, and endScroll brings it back. init must run before the first
 * measure pass, because onMeasure and onLayout use the children it looks up.
 */
package com.dordanor.Album;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordanor.Account.AccountView;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.GridView;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

public class AlbumView extends BaseLayout implements GridView.OnScrollListener {
    private FrameLayout mLoadingFrame;
    private GridView mGridView;
    private HeaderView mHeaderView;
    private LinearLayout mFooterView;
    private LayerDrawable mFooterBg;
    private ActionGridView mButtonsView;
    private ConfirmBar mConfirmBar;

    /**
     * Footer clicks call this with no null check, so it must be set before any footer action can
     * be tapped.
     */
    private HeaderView.ActionCallbacks mActionCallbacks;

    /**
     * Pixels the header is collapsed by. scrollHeader clamps it between 0 and the header's
     * measured height minus its minimum height, and onLayout subtracts it from the header's
     * maximum height.
     */
    private int mHeaderYScroll = 0;
    /**
     * In dp, converted to pixels on each layout pass.
     */
    private static final float GRID_PADDING = 3;
    /**
     * Starts true. showHideBottom returns early while the requested state matches, so a stream of
     * scroll events starts the hide animation only once.
     */
    private boolean isBottomViewShown = true;
    private static final int ACTION_ITEMS_ANIMATION_DURATION = 1200;
    /**
     * Used as the start delay for the selection bars and as the footer's slide time. The footer's
     * return is delayed by 1200 ms and lasts 500 ms, so it ends at 1700 ms, the same moment an
     * outgoing bar finishes (500 ms delay plus 1200 ms).
     */
    private static final int SHORT_ANIMATION_DURATION = 500;

    public void setActionCallbacks(HeaderView.ActionCallbacks actionCallbacks) {
        mActionCallbacks = actionCallbacks;
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The other three constructors all chain to this one, so child clipping is turned off
        // whichever constructor is used.
        setClipChildren(false);
    }

    public AlbumView(Context context) {
        this(context, null);
    }

    public AlbumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public void init() {
        Context context = getContext();
        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mGridView = findViewById(R.id.grid);
        mGridView.addOnScrollListener(this);
        mGridView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mGridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);

        mLoadingFrame = findViewById(R.id.loadingFrame);
        mLoadingFrame.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mHeaderView = findViewById(R.id.header);
        mFooterView = findViewById(R.id.footer);
        // mutate() stops the colour change below from reaching other drawables loaded from the
        // same resource. If the resource gives null, the footer keeps its inflated background.
        mFooterBg = (LayerDrawable)context.getDrawable(R.drawable.action_grid_bg);
        if (mFooterBg != null) {
            mFooterBg.mutate();
            GradientDrawable rect = (GradientDrawable)mFooterBg.findDrawableByLayerId(R.id.rect);
            rect.setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            mFooterView.setBackground(mFooterBg);
        }

        // Only Add carries a lock type, so it is the only footer action that can show a lock
        // badge. Share and Manage pass null and log an event before calling back, and Manage asks
        // the callbacks to enter selection mode.
        initFooterAction((ViewGroup)mFooterView.findViewById(R.id.add), "menu/add_scan", StringsLocalizer.localize("Add"), new OnClickListener() {
            @Override
            public void onClick(View view) { mActionCallbacks.onTakePhoto(); }
        }, AccountView.LockType.ADD_ALBUM);
        initFooterAction((ViewGroup)mFooterView.findViewById(R.id.share), "menu/share", StringsLocalizer.localize("Share"), new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("ALBUM_SHARE_TAP");
                mActionCallbacks.onSharePhotos();
            }
        }, null);
        initFooterAction((ViewGroup)mFooterView.findViewById(R.id.manage), "menu/manage", StringsLocalizer.localize("Manage"), new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("ALBUM_MANAGE_TAP");
                mActionCallbacks.onSelectPhotos(true);
            }
        }, null);

        UIUtils.applyRectOutlineProvider(this);
    }

    /**
     * Shows the badge as a lock icon on a white oval when checkLocks reports the lock for this
     * type; otherwise the badge is GONE and takes no space.
     */
    private void refreshActionLocks(ViewGroup actionVG, AccountView.LockType lt) {
        ImageView badge = actionVG.findViewById(R.id.badge);
        if (AccountView.checkLocks(lt, actionVG.getContext())) {
            ShapeDrawable background = new ShapeDrawable(new OvalShape());
            background.getPaint().setColor(Color.WHITE);
            badge.setBackground(background);
            badge.setImageDrawable(IconFactory.getIconDrawable("action/lock_circle_menu"));
            badge.setVisibility(VISIBLE);
        }
        else {
            badge.setVisibility(GONE);
        }
    }

    /**
     * Builds one footer button: a square icon sized to album_action_btn_height with 15 dp padding
     * and a white glyph, then the label, the click handler and the lock badge, in that order.
     */
    private void initFooterAction(ViewGroup actionVG, String iconPath, String text, OnClickListener ocl, AccountView.LockType lt) {
        ImageView icon = actionVG.findViewById(R.id.icon);
        icon.setBackground((GradientDrawable)getContext().getDrawable(R.drawable.album_footer_btn_bg));
        icon.setImageDrawable(IconFactory.getIconDrawable(iconPath, Color.WHITE));
        int p = UIUtils.dpToPxi(15, getContext());
        icon.setPadding(p, p, p, p);
        int height = (int)getResources().getDimension(R.dimen.album_action_btn_height);
        icon.getLayoutParams().height = height;
        icon.getLayoutParams().width = height;

        Label label = actionVG.findViewById(R.id.text);
        label.setText(text);

        actionVG.setOnClickListener(ocl);

        refreshActionLocks(actionVG, lt);
    }

    /**
     * Re-checks only Add, the one footer action set up with a lock type, and asks the action grid
     * to refresh itself when one is showing.
     */
    public void refreshLocks() {
        refreshActionLocks((ViewGroup)mFooterView.findViewById(R.id.add), AccountView.LockType.ADD_ALBUM);
        if (mButtonsView != null) {
            mButtonsView.refresh();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sets this view's size, then each child is measured again. The grid and the loading
        // frame fill the whole area. The header, footer and action grid get full width and an
        // unspecified height, so they report their natural heights. The confirm bar gets a fixed
        // bottom_bar_height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        mGridView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

        mHeaderView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mFooterView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mLoadingFrame.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

        if (mButtonsView != null) {
            mButtonsView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if (mConfirmBar != null) {
            int barHeight = (int)getContext().getResources().getDimension(R.dimen.bottom_bar_height);
            mConfirmBar.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;

        int navBarHeight = UIUtils.getNavBarHeight((BaseActivity)getContext());
        // Header height is its maximum less the collapse, never below its minimum. With max 300
        // and min 120, a collapse of 100 gives 200, and a collapse of 250 gives 120 instead of 50.
        mHeaderView.layout(0, 0, w, Math.max(mHeaderView.getMaxHeight() - mHeaderYScroll, mHeaderView.getMinHeight()));
        // Uses the same priority as showHideBottom. It reads measured height, not translation, so
        // the grid's bottom edge stays where the bar rests even while the bar is slid away.
        int footerHeight = 0;
        if (mButtonsView != null)
            footerHeight = mButtonsView.getMeasuredHeight();
        else if (mConfirmBar != null)
            footerHeight = mConfirmBar.getMeasuredHeight();
        else
            footerHeight = mFooterView.getMeasuredHeight();

        // The grid runs from the header's bottom to above the bar and the navigation bar. With h
        // 2000, a 200 px bar and a 100 px nav bar, its bottom is 1700.
        mGridView.layout(0, mHeaderView.getBottom(), w, h - footerHeight - navBarHeight);
        Context context = getContext();
        int padding = UIUtils.dpToPxi(14, context);
        mGridView.setItemPadding(UIUtils.dpToPxi(GRID_PADDING, context));
        mGridView.setPadding(padding, 0, padding, padding);

        // The loading frame covers the whole view, header included. showLoadingView decides
        // whether it is visible.
        mLoadingFrame.layout(0, 0, w, h);
        mLoadingFrame.requestLayout();

        if (mFooterView != null) {
            int footerTop = h - mFooterView.getMeasuredHeight() - navBarHeight;
            // When the grid's content fits its visible height and it cannot scroll further down,
            // the footer gets a flat background colour. setBackgroundColor replaces the layered
            // drawable, so the else branch puts mFooterBg back whenever the grid overflows.
            if (mGridView.getContentHeight() <= (mGridView.getBottom() - mGridView.getTop()) &&
                    !mGridView.canScrollVertically(1 /* down */)) {
                mFooterView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            }
            else
                mFooterView.setBackground(mFooterBg);
            // Adds translationY to the footer's layout box, so the per-frame requestLayout calls
            // from the footer animations move its bounds too.
            mFooterView.layout(0, (int) (footerTop + mFooterView.getTranslationY()), w, (int) (h - navBarHeight + mFooterView.getTranslationY()));
        }
        if (mButtonsView != null) {
            mButtonsView.layout(0, (int)(h - mButtonsView.getMeasuredHeight() - navBarHeight + mButtonsView.getTranslationY()), w, (int)(h - navBarHeight + mButtonsView.getTranslationY()));
        }
        if (mConfirmBar != null) {
            mConfirmBar.layout(0, (int)(h - mConfirmBar.getMeasuredHeight() - navBarHeight + mConfirmBar.getTranslationY()), w, (int)(h - navBarHeight + mConfirmBar.getTranslationY()));
        }
    }

    /**
     * Scrolls the grid first and then this view itself. The null check lets the call through
     * before init has run.
     */
    public void scrollTo(int x, int y) {
        if (mGridView != null) {
            mGridView.scrollTo(x, y);
        }

        super.scrollTo(x,y);
    }

    public HeaderView getHeaderView() {
        return mHeaderView;
    }

    public GridView getGridView() { return mGridView; }

    public ActionGridView getActionGridView() { return mButtonsView; }

    /**
     * INVISIBLE keeps the grid's measured space while loading. Hiding the frame uses GONE, which
     * drops it from drawing and touch.
     */
    public void showLoadingView(boolean aShow) {
        if (aShow) {
            mGridView.setVisibility(View.INVISIBLE);
            mLoadingFrame.setVisibility(View.VISIBLE);
        }
        else {
            mGridView.setVisibility(View.VISIBLE);
            mLoadingFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScroll(final GridView gv, int firstVisibleItem, int visibleItemCount, int totalItemCount, int dir) {
        requestLayout();
        showHideBottom(false);
    }

    /**
     * Applies deltaY to the header collapse and returns the part it could not absorb, for the
     * caller to scroll the grid with. Zero returns 0, and a GONE header returns the whole delta.
     * With a maximum of 180 and a current collapse of 150, +50 clamps to 180 and returns 20. From
     * 150, a delta of -200 clamps to 0 and returns -50.
     */
    public int scrollHeader(int deltaY) {
        if (deltaY == 0)
            return 0;

        if (mHeaderView.getVisibility() == GONE) {
            return deltaY;
        }

        showHideBottom(false);
        int maximumYScroll = mHeaderView.getMeasuredHeight() - mHeaderView.getMinHeight();
        int headerYScroll = mHeaderYScroll + deltaY;
        mHeaderYScroll = headerYScroll;

        int remainder = 0;
        if (mHeaderYScroll < 0) {
            remainder = mHeaderYScroll;
            mHeaderYScroll = 0;
        }

        if (mHeaderYScroll > maximumYScroll) {
            remainder = mHeaderYScroll - maximumYScroll;
            mHeaderYScroll = maximumYScroll;
        }

        requestLayout();

        return remainder;
    }

    public void endScroll() {
        showHideBottom(true);
    }

    /**
     * Slides whichever bottom bar has priority by its current height over 400 ms, or back to 0,
     * and requests layout on each frame and at the end so onLayout follows the translation.
     */
    private void showHideBottom(boolean aShow) {
        if (isBottomViewShown == aShow) {
            return;
        }

        isBottomViewShown = aShow;

        View bottomView = mButtonsView;
        if (bottomView == null) {
            bottomView = mConfirmBar;
            if (bottomView == null)
                bottomView = mFooterView;
        }

        if (bottomView == null) {
            return;
        }

        if (aShow) {
            // Show buttons
            bottomView.animate()
                    .setDuration(400)
                    .translationY(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            requestLayout();
                        }
                    })
                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            requestLayout();
                        }
                    })
                    .start();
        } else {
            bottomView.animate()
                    .setDuration(400)
                    .translationY(bottomView.getHeight()) // Hide buttons
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            requestLayout();
                        }
                    })
                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            requestLayout();
                        }
                    })
                    .start();
        }
    }

    /**
     * Reports the press as handled only when the header consumes it.
     */
    public boolean onBackPressed() {
        return mHeaderView != null && mHeaderView.onBackPressed();
    }

    /**
     * The footer slides away while any previous confirm bar is removed at once. The new bar is
     * measured before it is added, so its height is known for starting it off-screen. It starts at
     * a count of 0 and bounces up after a 500 ms delay.
     */
    public void setConfirmModeSelection(ConfirmBar.ConfirmActionProvider provider) {
        animateFooter(false);
        if (mConfirmBar != null)
            removeView(mConfirmBar);

        mConfirmBar = new ConfirmBar(getContext());
        int barHeight = (int)getContext().getResources().getDimension(R.dimen.bottom_bar_height);
        mConfirmBar.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));
        mConfirmBar.setTranslationY(mConfirmBar.getMeasuredHeight());
        mConfirmBar.setProvider(provider);
        addView(mConfirmBar);
        mConfirmBar.update(0);

        ObjectAnimator anim = ObjectAnimator.ofFloat(mConfirmBar, "translationY", mConfirmBar.getMeasuredHeight(), 0);
        anim.setDuration(ACTION_ITEMS_ANIMATION_DURATION);
        anim.setInterpolator(new UIUtils.DordanorBounceInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                requestLayout();
            }
        });
        anim.setStartDelay(SHORT_ANIMATION_DURATION);
        anim.start();
    }

    /**
     * true swaps in a new action grid built from photoSelector, which starts off-screen and
     * bounces in. false brings the footer back and slides out whichever of the action grid and
     * confirm bar exist.
     */
    public void onSelectPhotos(boolean aShow, ActionGridView.PhotoSelector photoSelector) {
        if (aShow) {
            animateFooter(false);

            if (mButtonsView != null)
                removeView(mButtonsView);

            mButtonsView = ActionGridView.createActionGridView(getContext(), photoSelector);
            mButtonsView.setActionItems(photoSelector.buildActionButtons());
            mButtonsView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mButtonsView.setTranslationY(mButtonsView.getMeasuredHeight());
            addView(mButtonsView);

            ObjectAnimator anim = ObjectAnimator.ofFloat(mButtonsView, "translationY", mButtonsView.getMeasuredHeight(), 0);
            anim.setDuration(ACTION_ITEMS_ANIMATION_DURATION);
            anim.setInterpolator(new UIUtils.DordanorBounceInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    requestLayout();
                }
            });
            anim.setStartDelay(SHORT_ANIMATION_DURATION);
            anim.start();
        }
        else {
            animateFooter(true);

            if (mButtonsView != null) {
                // The bar is captured here so the end listener removes this exact view. The field
                // is cleared only if it still points to it, which keeps a replacement created
                // during the 1700 ms slide-out.
                final ActionGridView oldButtonsView = mButtonsView;
                ObjectAnimator anim = ObjectAnimator.ofFloat(oldButtonsView, "translationY", 0, oldButtonsView.getMeasuredHeight());
                anim.setDuration(ACTION_ITEMS_ANIMATION_DURATION);
                anim.setInterpolator(new LinearInterpolator());
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        requestLayout();
                    }
                });
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeView(oldButtonsView);
                        if (oldButtonsView.equals(mButtonsView)) {
                            mButtonsView = null;
                        }
                    }
                });
                anim.setStartDelay(SHORT_ANIMATION_DURATION);
                anim.start();
            }

            if (mConfirmBar != null) {
                final ConfirmBar oldConfirmBar = mConfirmBar;
                ObjectAnimator anim = ObjectAnimator.ofFloat(oldConfirmBar, "translationY", 0, oldConfirmBar.getMeasuredHeight());
                anim.setDuration(ACTION_ITEMS_ANIMATION_DURATION);
                anim.setInterpolator(new LinearInterpolator());
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        requestLayout();
                    }
                });
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeView(oldConfirmBar);
                        if (oldConfirmBar.equals(mConfirmBar)) {
                            mConfirmBar = null;
                        }
                    }
                });
                anim.setStartDelay(SHORT_ANIMATION_DURATION);
                anim.start();
            }
        }
    }

    /**
     * Animates from the footer's current translation to 0 or to its measured height. Showing is
     * delayed 1200 ms so the footer rises while an outgoing selection bar finishes sliding out.
     */
    private void animateFooter(boolean toShow) {
        if (mFooterView == null)
            return;

        ObjectAnimator anim = ObjectAnimator.ofFloat(mFooterView, "translationY", toShow ? 0 : mFooterView.getMeasuredHeight());
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(SHORT_ANIMATION_DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                requestLayout();
            }
        });
        if (toShow)
            anim.setStartDelay(ACTION_ITEMS_ANIMATION_DURATION);
        anim.start();
    }

    /**
     * Sends the count to both the action grid and the confirm bar, whichever of them exist, since
     * both can be attached at once.
     */
    public void setNumberOfSelectedItems(int aNumberOfItems) {
        if (mButtonsView != null)
            mButtonsView.setNumberOfSelectedItems(aNumberOfItems);

        if (mConfirmBar != null)
            mConfirmBar.update(aNumberOfItems);
    }
}
