/*
 * Hosts the side menu as a dialog fragment whose toolbar is shared by the page fragments shown in
 * its fragment_container. It adds the main page on first creation. Pages report back through
 * SideMenuCallbacks to set the toolbar title and left icon and to raise the toolbar once content
 * scrolls. Both the close button and back go through onBack, which pops a stacked page if there is
 * one and otherwise dismisses the dialog.
 */
package com.dordanor.SideMenu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.base.R;

public class SideMenuActivity extends DordanorDialogFragment implements SideMenuBaseFragment.SideMenuCallbacks{

    public static final String TAG_SIDEMENU = "SideMenu";
    private Toolbar mToolbar;

    public SideMenuActivity() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.side_menu, container, false);

        mToolbar =  rootView.findViewById(R.id.toolbar);
        DrawableView closeButton = DrawableView.createCloseButton(inflater.getContext(), StyleGuide.COLOR.TITLE);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        closeButton.setFadeOut(true);
        mToolbar.setElevation(0.0f);
        mToolbar.setLeftView(closeButton);

        // Runs only on a fresh creation. After recreation the child fragment manager restores the
        // existing page, and adding another here would stack a second main page.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, new SideMenuMainFragment(this));
            ft.commit();
        }


        return rootView;
    }

    @Override
    protected boolean onBack() {
        int numOfStack = getChildFragmentManager().getBackStackEntryCount();
        if (numOfStack > 0) {
            getChildFragmentManager().popBackStack();
        }
        else {
            // This is DialogFragment.dismiss, which also satisfies SideMenuCallbacks.dismiss for
            // the pages.
            dismiss();
        }
        // Every back event is reported as handled.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void updateToolbar(View titleView, boolean showBackButton) {
        // animate toolbar changes
        TransitionManager.beginDelayedTransition(mToolbar, new Fade());
        mToolbar.setCenterView(titleView);

        // The left view is the DrawableView set in onCreateView. showBackButton is true for any
        // page whose isTopFragment returns false.
        IconFactory.IconDrawable backDrawable = IconFactory.getIconDrawable(showBackButton ? "navigation/back" : "item/controllers/close", StyleGuide.COLOR.TITLE);
        ((DrawableView)mToolbar.getLeftView()).setDrawable(backDrawable, true);
    }

    @Override
    public void onVerticalScroll(int scrollY) {
        // The toolbar is flat while the content is at its top and gets 20 elevation once it is
        // scrolled.
        mToolbar.setElevation(scrollY == 0 ? 0.0f : 20.0f);

    }

    @Override
    public void onDismiss(DialogInterface di) {
        super.onDismiss(di);
    }
}
