/*
 * The base for side-menu pages. Each subclass supplies a title view, memo JSON and an action
 * listener, and this class wraps the memo in a light-background frame. On start it tells the host,
 * through SideMenuCallbacks, which title to show and whether a back arrow is needed, and it
 * scrolls the memo to the top. Scroll changes are forwarded so the host can raise its toolbar.
 * openFragment pushes another page onto the back stack with slide animations, and the host's
 * onBack pops it.
 */
package com.dordanor.SideMenu;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

public abstract class SideMenuBaseFragment extends Fragment {
    protected NataliTaliMemo mMemo;

    public interface SideMenuCallbacks {
        public void updateToolbar(View titleView, boolean showBackButton);
        public void onVerticalScroll(int scrollY);
        public void dismiss();
    }

    protected abstract View getTitleView();
    protected abstract String getMemoJson();
    protected abstract NataliTaliMemo.OnActionListener getMemoActionListener();

    protected boolean isTopFragment() {
        // Defaults to false, so every page shows a back button unless a subclass returns true.
        return false;
    }
    protected SideMenuCallbacks mCallback;

    protected Label getDefaultTitleLabel(String title) {
        Label titleLabel = new Label(getActivity());
        titleLabel.setStyle(StyleGuide.Style.ITEM);
        titleLabel.setColor(StyleGuide.COLOR.PRIMARY);
        titleLabel.setText(StringsLocalizer.localize(title));
        return titleLabel;
    }

    public SideMenuBaseFragment(SideMenuCallbacks callback) {
        mCallback = callback;
    }

    /**
     * A page that the system recreated, after a rotation or a process restart, comes without a
     * callback; its host dialog is the callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mCallback == null)
            mCallback = (SideMenuCallbacks) getParentFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Activity activity = getActivity();
        FrameLayout rootView = new FrameLayout(activity);
        rootView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        mMemo = new NataliTaliMemo(activity, getMemoJson(), getMemoActionListener());

        // getDimension returns pixels as a float, and the cast truncates it.
        int sideMargin = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin);
        mMemo.setScrollViewHorzPadding(sideMargin);
        rootView.addView(mMemo);

        // View.OnScrollChangeListener exists only from API 23, so on older devices the toolbar
        // elevation never follows scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMemo.setOnScrollListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    mCallback.onVerticalScroll(scrollY);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // mCallback can be null when neither the constructor nor a parent fragment supplied one.
        if (mCallback != null) {
            mCallback.updateToolbar(getTitleView(), !isTopFragment());
        }
        // Runs on every start, including a return from a pushed page, so the memo always reopens
        // at its first item.
        mMemo.scrollToTop();
    }

    protected void openFragment(Fragment fragment) {
        // This is the manager the page belongs to, which is the host's child manager. The new page
        // therefore replaces this one in the same container.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        // The back-stack entry lets the host's onBack return to this page using the reverse slide
        // animations.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

}
