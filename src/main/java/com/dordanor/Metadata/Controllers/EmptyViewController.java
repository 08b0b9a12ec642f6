/*
 * Full-screen controller with no toolbar whose view is only an empty frame, filling its parent, in
 * the light background colour.
 */
package com.dordanor.Metadata.Controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.Views.StyleGuide;

public class EmptyViewController extends Controller {

    public EmptyViewController(BaseActivity activity) {
        super(activity);
        setFullScreen(true);
        setToolbarVisible(false);
    }

    @Override
    protected View createView() {
        // Built in code rather than from a layout; nothing is ever added to the frame.
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frameLayout;
    }
}
