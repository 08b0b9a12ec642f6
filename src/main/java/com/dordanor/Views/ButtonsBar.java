/*
 * A horizontal bar of icon buttons at the bottom of the screen. The constructor sets a 56dp height
 * with bottom gravity and the caller's bottom margin, and draws a single white line along the top.
 * addButtonToToolbar appends one weighted container per icon, and removeAllToolbarButtons clears
 * them.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dordanor.Utilities.IconFactory;

public class ButtonsBar extends LinearLayout {
    public void removeAllToolbarButtons()
    {
        // Walks from the last child down, so removing a view never shifts the index of a child not
        // yet visited.
        for(int i = getChildCount()-1; i >= 0; i--)
            removeView(getChildAt(i));
    }

    public ButtonsBar( Context context, int bottomMargin) {
        super(context);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, UIUtils.dpToPxi(56, context));
        params.gravity = Gravity.BOTTOM;
        params.setMargins(0, 0, 0, bottomMargin);
        setLayoutParams(params);

        // The fill is transparent, so only a 1 px top line is painted, indented 14dp from each
        // side.
        BorderDrawable bd = BorderDrawable.create(context, Color.TRANSPARENT, Color.WHITE, BorderDrawable.BORDER_TOP);
        bd.setBorderWidth(1);
        int inset = UIUtils.dpToPxi(14, context);
        bd.inset(inset, 0, inset, 0);
        setBackground(bd);
    }

    public View addButtonToToolbar(String icon) {
        return addButtonToToolbar(icon, false);
    }

    public View addButtonToToolbar(String icon, boolean locked) {
        DrawableView dv = DrawableView.createWithIcon(getContext(), icon, Color.WHITE );

        // A locked button keeps its icon and overlays a small lock icon offset by negative margins
        // of 17dp and 7dp. The cast expects createWithIcon to hold an IconDrawable.
        if (locked == true) {

            IconFactory.IconDrawable centerDrawable = (IconFactory.IconDrawable)dv.getDrawable();
            centerDrawable.setScaleType(UIUtils.ScaleType.Center);

            IconFactory.IconDrawable topDrawable = IconFactory.getIconDrawable("action/lock_album_small", StyleGuide.COLOR.PRIMARY);
            topDrawable.setScaleType(UIUtils.ScaleType.TopLeft);
            CompositeDrawable drawable = new CompositeDrawable(dv.getDrawable(), topDrawable);
            drawable.marginsForDrawable(topDrawable).set(-UIUtils.dpToPxi(17, getContext()), -UIUtils.dpToPxi(7, getContext()));
            dv.setDrawable(drawable);
        }

        int height = UIUtils.dpToPxi(56, getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.CENTER);
        dv.setLayoutParams(params);
        dv.setBackground(StyleGuide.createTouchIndicator(false));

        // Each container has weight 1, so the containers split the bar's spare width evenly. The
        // inner view is returned so the caller can attach click handling.
        FrameLayout container = new FrameLayout( getContext() );
        LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params2.weight = 1;
        container.setLayoutParams(params2);
        container.addView(dv);

        addView(container);

        return dv;
    }
}
