/*
 * Root layout for an activity that draws its own system-bar backgrounds, a toolbar and a hidden
 * round floating action button, and stretches every other child to its full size. onSizeChanged
 * positions these from the window's bar heights, and onAttachedToWindow makes the system
 * navigation bar transparent. Bar colors can change instantly or animate, the toolbar can slide
 * out above the top edge, and setTouchesDisabled intercepts all touches. Sizing casts the context
 * to Activity, so it must be one.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;

import androidx.annotation.ColorInt;

public class WindowLayout extends AbsoluteLayout {
    
    /**
     * Generated once per process when the class loads, so other code can find the layout and
     * toolbar with findViewById.
     */
    public static final int ID_WINDOW_LAYOUT = View.generateViewId();
    public static final int ID_TOOLBAR = View.generateViewId();

    private View mStatusBackground;
    private View mNavigationBackground;
    private Toolbar mToolbar;
    private boolean mTouchesDisabled = false;
    private DrawableView mFloatingActionButton;

    public WindowLayout(Context context) {
        this(context, null);
    }

    public WindowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WindowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public WindowLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setId(ID_WINDOW_LAYOUT);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The layout paints nothing itself; only its children draw.
        setWillNotDraw(true);
        setBackground(null);

        mStatusBackground = new View(context);
        mStatusBackground.setWillNotDraw(true);
        mStatusBackground.setBackgroundColor(Color.BLACK);
        // Two dp above dialog elevation so the bar backgrounds sit over dialogs and all content;
        // the null outline removes their shadow.
        mStatusBackground.setZ(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.DIALOG + 2, context));
        mStatusBackground.setOutlineProvider(null);
        addView(mStatusBackground);

        mNavigationBackground = new View(context);
        mNavigationBackground.setWillNotDraw(true);
        mNavigationBackground.setBackgroundColor(Color.BLACK);
        mNavigationBackground.setZ(mStatusBackground.getZ());
        mNavigationBackground.setOutlineProvider(null);
        addView(mNavigationBackground);

        mToolbar = new Toolbar(context);
        mToolbar.setId(ID_TOOLBAR);
        mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        addView(mToolbar);

        // Hidden until a caller shows it through getFloatingActionButton.
        mFloatingActionButton = new DrawableView(context);
        mFloatingActionButton.setVisibility(GONE);
        mFloatingActionButton.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.FLOATING_ACTION, context));
        mFloatingActionButton.setBackgroundColor(Color.BLUE);
        mFloatingActionButton.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            }
        });
        addView(mFloatingActionButton);
    }

    public float getOverlayZ() {
        // One unit below the bar backgrounds, so overlays placed here cover content but stay under
        // the bars.
        return mStatusBackground.getZ() - 1;
    }

    public int getStatusBarColor() {
        return UIUtils.getBackgroundColor(mStatusBackground);
    }

    public void setStatusBarColor(@ColorInt int color, boolean animated) {
        setBackgroundColorForView(mStatusBackground, color, animated);
    }

    public int getNavigationColor() {
        return UIUtils.getBackgroundColor(mNavigationBackground);
    }

    public void setNavigationColor(@ColorInt int color, boolean animated) {
        setBackgroundColorForView(mNavigationBackground, color, animated);
    }

    private void setBackgroundColorForView(View view, @ColorInt int color, boolean animated) {
        if(animated) {
            backgroundColorAnimation(view, color).start();
        } else {
            // Cancels any running color animation so it cannot later overwrite the color set
            // immediately.
            ObjectAnimator backgroundAnimator = getBackgroundColorAnimation(view);
            if(backgroundAnimator != null) {
                backgroundAnimator.cancel();
            }
            view.setBackgroundColor(color);
        }
    }

    public boolean getToolbarVisible() {
        // Only a translation of exactly 0 counts as visible, so a toolbar mid-slide reports
        // hidden.
        return mToolbar.getTranslationY() == 0;
    }

    public void setToolbarVisible(boolean visible, boolean animated) {
        // The hidden offset is the larger of the nav bar height and 56 dp plus the status bar;
        // e.g. a 147 px toolbar with a 63 px status bar beats a 126 px nav bar, giving -210.
        final float toolbarTranslationY = visible ? 0 : -getBarsTranslationMaxY();
        if(visible) {
            // Brought to front so the shown toolbar draws over children added after it.
            bringChildToFront(mToolbar);
        }
        if(animated) {
            transformAnimation(mToolbar, 0, toolbarTranslationY, 1, 1, 1).start();
        } else {
            // Cancels a running slide so it cannot finish later and undo this position.
            ObjectAnimator toolbarAnimator = getTransformAnimation(mToolbar);
            if (toolbarAnimator != null) {
                toolbarAnimator.cancel();
            }
            mToolbar.setTranslationY(toolbarTranslationY);
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    private float getBarsTranslationMaxY() {
        Context context = getContext();
        return Math.max(UIUtils.getNavBarHeight((Activity)context), UIUtils.dpToPxi(56, context) + UIUtils.getStatusBarHeight());
    }

    public int getStatusBarHeight() {
        // Heights come from the frames set in onSizeChanged, so both read 0 before the first size
        // pass.
        return mStatusBackground.getHeight();
    }

    public int getNavigationHeight() {
        return mNavigationBackground.getHeight();
    }

    public DrawableView getFloatingActionButton() {
        return mFloatingActionButton;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Activity activity = (Activity)getContext();

        int statusBarHeight = UIUtils.getWindowTopMargin(activity);
        setFrame(mStatusBackground, 0, 0, w, statusBarHeight);

        int navBarHeight = UIUtils.getNavBarHeight(activity);
        setFrame(mNavigationBackground, 0, h - navBarHeight, w, h);

        // The toolbar covers the status bar area plus 56 dp; default padding is restored first so
        // repeated size changes do not keep adding the status bar height to the top padding.
        setFrame(mToolbar, 0, 0, w, statusBarHeight + UIUtils.dpToPxi(56, activity));
        mToolbar.setDefaultPadding();
        mToolbar.setPadding(mToolbar.getPaddingLeft(), mToolbar.getPaddingTop() + statusBarHeight, mToolbar.getPaddingRight(), mToolbar.getPaddingBottom());

        // Height above the navigation bar, used to keep the button clear of it.
        int contentHeight = h - UIUtils.getNavBarHeight(activity);

        int buttonSize = UIUtils.dpToPxi(56, getContext());
        int fabMargin = UIUtils.dpToPxi(16, getContext());

        // Standard 56 dp button with a 16 dp margin, placed above the navigation bar. The last two
        // arguments are right and bottom, not the size.
        setFrame(mFloatingActionButton, w - buttonSize - fabMargin, contentHeight - buttonSize - fabMargin, w - fabMargin, contentHeight - fabMargin);

        // Every other child fills the layout; the four views above are skipped because they were
        // just placed.
        for(int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if(view == mStatusBackground || view == mNavigationBackground || view == mToolbar || view == mFloatingActionButton) {
                continue;
            }
            setFrame(view, 0, 0, w, h);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = UIUtils.getWindowForView(this);

        UIUtils.setBarsAppearance(window, 4);
        // A transparent system navigation bar lets the layout's own navigation background show
        // through.
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // New children fill the current size; before the first layout that is 0 by 0, and
        // onSizeChanged resizes them later.
        setFrame(child, 0, 0, getWidth(), getHeight());
    }

    public boolean isTouchesDisabled() {
        return mTouchesDisabled;
    }

    public void setTouchesDisabled(boolean touchesDisabled) {
        mTouchesDisabled = touchesDisabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, every event is intercepted, so no child receives touches.
        return mTouchesDisabled || super.onInterceptTouchEvent(ev);
    }
}
