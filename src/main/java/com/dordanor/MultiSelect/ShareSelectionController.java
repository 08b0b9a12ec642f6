/*
 * A multi-select photo screen that adds a bottom-anchored grid of share buttons on top of the base
 * controller's frame layout. createView builds the grid using the provider from getShareProvider,
 * which returns null here and can be overridden by subclasses. onSelectionChanged keeps the grid's
 * selected-item count in step with the selection. willAppear bounces the grid in once and pads the
 * photo grid by the bar's measured height so its last row is not covered. The grid reads the
 * chosen photos back through getSelectedPhotos.
 */
package com.dordanor.MultiSelect;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.UIUtils;

import java.util.List;

public class ShareSelectionController extends BaseMultiSelectController implements ActionGridView.PhotoSelector {

    private final Album mAlbum;
    protected ActionGridView mButtonsView;
    /**
     * Set on the first willAppear, so the bounce animation and the extra padding run only once per
     * controller, even if the screen appears again.
     */
    private boolean mAlreadyAppeared = false;

    public ShareSelectionController(BaseActivity activity, Album album) {
        super(activity);
        mAlbum = album;
        setTitle(StringsLocalizer.Localize("Share photos"));
    }

    @Override
    protected View createView() {
        BaseMainActivity mainActivity = (BaseMainActivity) getActivity();

        FrameLayout parentView = (FrameLayout) super.createView();
        if (parentView == null) {
            return null;
        }

        mButtonsView = ActionGridView.createActionGridView(mainActivity, this);
        mButtonsView.setShareMode(mainActivity, getShareProvider(), false, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        mButtonsView.setLayoutParams(lp);
        // Runs before the grid is added so the buttons start with the current selection count.
        // mButtonsView must already be assigned at this point, because onSelectionChanged
        // dereferences it.
        onSelectionChanged();

        parentView.addView(mButtonsView);
        parentView.requestLayout();
        getGridView().requestLayout();

        return  parentView;
    }

    @Override
    public void willAppear() {
        super.willAppear();

        if (mAlreadyAppeared) {
            return;
        }

        mAlreadyAppeared = true;

        // Both the bounce distance and the padding come from the measured height. A layout pass
        // must therefore have run since createView, or both values are 0.
        UIUtils.bounceAnimationFromBottom(mButtonsView, mButtonsView.getMeasuredHeight(), getShareGridAnimationDelay());
        getGridView().setExtraPadding(mButtonsView.getMeasuredHeight());
    }

    @Override
    public List<AnnotatedQuad> getSelectedPhotos() {
        return getSelectedQuads();
    }

    @Override
    public void reload() {

    }

    @Override
    public void onGridSizeChanged() {

    }

    @Override
    public void onSelectionChanged() {
        // May only run after createView has assigned mButtonsView.
        mButtonsView.setNumberOfSelectedItems(getShareProvider(), getSelectedIndexes().size());
    }

    @Override
    public void onDelete(List<AnnotatedQuad> quads) {

    }

    @Override
    public List<ActionGridView.ActionItem> buildActionButtons() {
        final BaseMainActivity mainActivity = (BaseMainActivity) getActivity();
        return ShareUtils.createShareActionItems(
                mainActivity,
                null,
                getShareProvider(),
                false, false);
    }

    protected long getShareGridAnimationDelay() {
        return 750;
    }

    protected ShareUtils.ShareProvider getShareProvider() {
        return null;
    }
}
