/*
 * Supplies a grid of album photo thumbnails and pads it with empty cells, so the grid fills whole
 * rows and has at least as many cells as a square of the column count. Each filled cell loads its
 * thumbnail through a shared loader. Depending on the select-mode flag, a tap either opens the
 * photo viewer or toggles that position in a list of selected indexes. The selection holds
 * positions into the current photo list, so setPhotos and setSelectMode both clear it.
 * setAlbumController must be called before a missing thumbnail is drawn or a photo is opened,
 * because both paths read the controller.
 */
package com.dordanor.Album;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.FileUtils;
import com.dordanor.MultiSelect.BaseMultiSelectController;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.BorderDrawable;
import com.dordanor.Views.CompositeDrawable;
import com.dordanor.Views.GridView;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.util.LinkedList;
import java.util.List;

public class GridViewAdapter extends GridView.Adapter{

    /**
     * Null until setPhotos is called; while null, every cell is an empty padding cell.
     */
    private List<AnnotatedQuad> mPhotos;
    private ActionGridView.PhotoSelector mPhotoSelector;
    private BaseActivity mActivity;
    private LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(getClass().getName());
    private BaseAlbumController mAlbumController;
    private boolean isSelectMode = false;
    /**
     * Stores positions into mPhotos rather than photo objects. isAllSelected compares its size
     * with the photo count, so it relies on each position appearing only once.
     */
    private List<Integer> mSelectedIndexes = new LinkedList<>();


    public GridViewAdapter (BaseActivity activity) {
        mActivity = activity;
    }

    /**
     * Works as a toggle: if every photo is already selected, the selection ends empty; otherwise
     * each index from 0 to size - 1 is selected. The all-selected check has to run before the
     * clear, because the clear would make it false. Requires mPhotos to be set.
     */
    public void selectAll(){
        boolean isAllchecked = isAllSelected();

        mSelectedIndexes.clear();

        if(isAllchecked){
            return;
        }

        for(int i = 0 ; i< mPhotos.size() ; i++) {
            mSelectedIndexes.add(i);
        }
    }

    /**
     * A null or empty photo list reports false, so selectAll on an empty list ends with nothing
     * selected.
     */
    public boolean isAllSelected(){
        if(mPhotos != null && mPhotos.size() > 0 && mPhotos.size() == mSelectedIndexes.size()){
            return true;
        }
        else{
            return false;
        }

    }

    @Override
    public int getItemCount(GridView gridView) {
        int columnCount = gridView.getColumnCount();
        int countForRows = mPhotos == null ? 0 : mPhotos.size();
        // Rounds up to a whole row, and a count already on a row boundary gains a full extra row:
        // with 3 columns, 7 photos give 7 + (3 - 1) = 9 and 6 photos give 6 + 3 = 9.
        countForRows += columnCount - countForRows % columnCount;

        // With 3 columns and 2 photos, the rounding gives 3, but the max raises it to 9 cells.
        return Math.max(countForRows, columnCount * columnCount);
    }

    @Override
    public int getItemViewType(GridView gridView, int position) {
        return 0; // Use the same view type for all photos.
    }

    @Override
    public GridView.ItemView getItemView(final GridView gridView, final int position, GridView.ItemView view, ViewGroup parent) {
        BaseMultiSelectController.ThumbView thumbView = (BaseMultiSelectController.ThumbView) view;
        if(thumbView == null) {
            thumbView = new BaseMultiSelectController.ThumbView(parent.getContext());
        }

        // Positions past the end of the photo list are the padding cells added by getItemCount.
        if(mPhotos != null && position < mPhotos.size()) {
            thumbView.setSelectionMode(isSelectMode);

            AnnotatedQuad annotatedQuad = mPhotos.get(position);
            String thumbFile = annotatedQuad.getExtractedThumbFile();
            if(FileUtils.pathExists(thumbFile)) {
                // The loader returns a reference right away and calls back once the bitmap is
                // ready. The callback looks up whichever view shows this position at that moment
                // instead of using thumbView, and it does nothing if that view is not a thumbnail
                // view.
                BitmapRef thumb = mBitmapLoader.load(thumbFile, new LocalBitmapLoader.OnBitmapLoaded() {
                    @Override
                    public void onBitmapLoaded(String filePath, BitmapRef bitmap) {
                        GridView.ItemView itemView = gridView.getItemViewAtPosition(position);
                        if (itemView instanceof GridView.ThumbView) {
                            ((GridView.ThumbView) itemView).setBitmapRef(bitmap, true);
                        }
                    }
                });
                thumbView.setBitmapRef(thumb, false);
            }
            else {
                thumbView.getDrawableView().setDrawable(missingThumbDrawable(), false);
            }
            // Selection is read from the index list on every bind, so a recycled view never keeps
            // the state of its previous position.
            thumbView.setSelected(mSelectedIndexes.contains(position));
            thumbView.setOnClickListener(isSelectMode ? mSelectClickListener : mOpenClickListener);
            thumbView.setClickable(true);
            thumbView.getDrawableView().setScaleType(UIUtils.ScaleType.AspectFill);
        }
        else {
            // Padding cells are reset in full, because a recycled view may still carry a photo's
            // image, selection and click listener.
            thumbView.setSelected(false);
            thumbView.setSelectionMode(false);
            thumbView.setOnClickListener(null);
            thumbView.setClickable(false);
            thumbView.getDrawableView().setDrawable(null, false);
        }

        return thumbView;
    }

    private Drawable missingThumbDrawable() {
        // Placeholder for a photo whose thumbnail file is missing: a centred photo icon over a
        // bordered light background.
        IconFactory.IconDrawable missingThumbIcon = IconFactory.getIconDrawable("item/photo", StyleGuide.COLOR.ELEMENT);
        missingThumbIcon.setScaleType(UIUtils.ScaleType.Center);
        return new CompositeDrawable(
            BorderDrawable.create(mAlbumController.getActivity(), StyleGuide.COLOR.BACKGROUND_LIGHT, StyleGuide.COLOR.SEPARATOR, 15),
            missingThumbIcon);
    }

    @Override
    public int getHeaderHeight(GridView gridView) {
        return UIUtils.dpToPxi(0, mActivity);
    }

    public List<AnnotatedQuad> getPhotos() {
        return mPhotos;
    }
    public void setPhotos(List<AnnotatedQuad> photos) {
        // Old indexes would point at the wrong photos in the new list, so the selection is
        // dropped; the list reference is stored as given.
        mPhotos = photos;
        mSelectedIndexes.clear();
    }

    private View.OnClickListener mOpenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final GridView.ThumbView thumbView = (GridView.ThumbView) view;
            final GridView gridView = thumbView.getGridView();
            if (gridView == null) {
                return;
            }

            final int position = gridView.getPositionForView((GridView.ItemView) view);

            // A cell whose view holds no bitmap shows a help popup about photo sync instead of
            // opening the viewer.
            if (thumbView.getDrawableView().getBitmap() == null) {
                String title = StringsLocalizer.Localize("Missing photos?");
                String message = StringsLocalizer.Localize("This photo wasn't backed up properly.<br>If you used the app on another device, go back to it and make sure photo sync is complete.");
                String helpId = "main/photo_sync";
                PopupMessageController.show(mAlbumController.getActivity(), helpId, title, message, null, StringsLocalizer.Localize("Close"), null);
                return;
            }

            RectF rect = new RectF();
            gridView.getScreenRectForPosition(position, rect);

            ExtractedPhotoController.show(mActivity, mAlbumController.getAlbum(), mPhotos, position, rect,
                    new ExtractedPhotoController.BackListener() {
                        @Override
                        public void onBack(int position, RectF rect) {
                            // On return from the viewer, a cell that is only partly visible
                            // (absolute value below 1) is scrolled into view. Negative values use
                            // Top alignment and others use Bottom, so -0.4 scrolls with Top, 0.6
                            // with Bottom, and 1.0 leaves the grid alone. The rect is then
                            // refilled with the cell's screen position after any scroll.
                            float visiblePercent = gridView.getVisibleAreaOfPosition(position);
                            if (Math.abs(visiblePercent) < 1.0f) {
                                GridView.ScrollPosition scrollPosition = visiblePercent < 0.0f ? GridView.ScrollPosition.Top : GridView.ScrollPosition.Bottom;
                                gridView.scrollToPosition(position, scrollPosition, false);
                            }
                            gridView.getScreenRectForPosition(position, rect);
                        }
                        @Override
                        public void onReloadAlbum() {}
                    });
        }
    };

    private final View.OnClickListener mSelectClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            final BaseMultiSelectController.ThumbView thumbView = (BaseMultiSelectController.ThumbView) view;
            boolean selected = !thumbView.isSelected();
            thumbView.setSelected(selected, true);
            int position = thumbView.getPosition();
            if (selected) {
                mSelectedIndexes.add(position);
            } else {
                // The Integer cast selects remove(Object), which removes the value; remove(int)
                // would instead remove whatever sits at that list index.
                mSelectedIndexes.remove((Integer) position);
            }

            if(mPhotoSelector != null)
                mPhotoSelector.onSelectionChanged();
        }
    };


    public LocalBitmapLoader getBitmapLoader() {
        return mBitmapLoader;
    }

    public BaseAlbumController getAlbumController() {
        return mAlbumController;
    }

    public void setAlbumController(BaseAlbumController albumController) {
        mAlbumController = albumController;
    }

    public void setPhotoSelector(ActionGridView.PhotoSelector photoSelector) {
        mPhotoSelector = photoSelector;
    }

    public void setSelectMode(boolean isSelectMode) {
        // Switching mode in either direction starts from an empty selection. Cells pick up the new
        // click listener only when they are bound again.
        this.isSelectMode = isSelectMode;
        mSelectedIndexes.clear();
    }

    public List<Integer> getSelectedIndexes(){
        // Returns the live list, so callers see later changes, and any edits they make alter the
        // adapter's selection.
        return mSelectedIndexes;
    }
}
