/*
 * Multi-select picker with a confirm bar at the bottom: the bar's label follows the selection
 * count, and tapping it passes the selected quads, in list order, to a handler. The bar texts come
 * from three editable strings, read each time the bar asks for text.
 */
package com.dordanor.MultiSelect;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.UIUtils;

import java.util.List;
import java.util.Set;

public class MultiSelectController extends BaseMultiSelectController {
    public interface ConfirmationHandler {
        void onSelectionConfirmed(List<AnnotatedQuad> selected);
    }

    private ConfirmationHandler mConfirmationHandler;

    private String mConfirmationTitleSingular = StringsLocalizer.Localize("Save 1 photo");
    private String mConfirmationTitle = StringsLocalizer.Localize("Save %d photos");
    private String mEmptySelectionTitle = StringsLocalizer.Localize("0 photos selected");

    private ConfirmBar mConfirmBar;

    public MultiSelectController(@NonNull BaseActivity activity) {
        super(activity);
    }

    @Nullable
    @Override
    protected View createView() {
        FrameLayout root = (FrameLayout) super.createView();
        if (root == null)
            return null;

        final BaseActivity activity = getActivity();
        final Context context = activity;
        // An 80dp bar height, also used as the extra grid padding and the bounce distance.
        int bottomBarHeight = UIUtils.dpToPxi(80, context);

        mConfirmBar = new ConfirmBar(context);
        ConfirmBar bottomView = mConfirmBar;
        FrameLayout.LayoutParams paramsConfirm = new FrameLayout.LayoutParams(-1, bottomBarHeight);
        paramsConfirm.gravity = Gravity.BOTTOM;
        bottomView.setLayoutParams(paramsConfirm);
        root.addView(bottomView);

        View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen is not closed here; only the handler is notified.
                if (mConfirmationHandler != null)
                    mConfirmationHandler.onSelectionConfirmed(getSelectedQuads());
            }
        };

        mConfirmBar.setProvider(new ConfirmBar.MinMaxConfirmActionProvider(confirmListener, 0) {
            @Override
            public String getEmptyText(int selected) {
                return mEmptySelectionTitle;
            }

            // Counts above one use the formatted plural, so 3 gives "Save 3 photos"; any count of
            // one or less gets the singular string.
            @Override
            public String getConfirmText(int selected) {
                if (selected > 1)
                    return String.format(mConfirmationTitle, selected);
                else
                    return mConfirmationTitleSingular;
            }
        });

        // Grid padding matches the bar height, since the bar is laid over the bottom of the grid.
        getGridView().setExtraPadding(bottomBarHeight);
        UIUtils.bounceAnimationFromBottom(mConfirmBar, bottomBarHeight, 750);

        return root;
    }

    @Override
    protected void onSelectionChanged() {
        // Replaces the base no-op and needs createView to have run, because mConfirmBar is created
        // there.
        Set<Integer> selected = getSelectedIndexes();
        mConfirmBar.update(selected.size());
    }

    public String getConfirmationTitle() {
        return mConfirmationTitle;
    }

    /**
     * Passed to String.format with the count, so a %d places the number; the change shows the next
     * time the bar asks for text.
     */
    public void setConfirmationTitle(String confirmationTitle) {
        mConfirmationTitle = confirmationTitle;
    }

    public String getEmptySelectionTitle() {
        return mEmptySelectionTitle;
    }

    public void setEmptySelectionTitle(String emptySelectionTitle) {
        mEmptySelectionTitle = emptySelectionTitle;
    }

    public String getConfirmationTitleSingular() {
        return mConfirmationTitleSingular;
    }

    public void setConfirmationTitleSingular(String confirmationTitleSingular) {
        mConfirmationTitleSingular = confirmationTitleSingular;
    }

    public ConfirmationHandler getConfirmationHandler() {
        return mConfirmationHandler;
    }

    public void setConfirmationHandler(ConfirmationHandler confirmationHandler) {
        mConfirmationHandler = confirmationHandler;
    }
}
