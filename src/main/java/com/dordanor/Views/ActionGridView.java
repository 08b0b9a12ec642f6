/*
 * Shows a bottom panel with a title and a non-scrolling grid of action buttons that act on the
 * photos chosen through a PhotoSelector, and builds the common actions: save, share, edit details,
 * collage, video, delete and print. Callers pass items to setActionItems and report selection
 * counts through setNumberOfSelectedItems, which switches the grid's enabled look and refreshes
 * the share title. A tap asks the selector for the selected photos and hands them to the item's
 * listener. Outside share mode, a grid longer than two rows is cut to two rows, with a "More" cell
 * that expands it. After items change, the view waits for RecyclerView animations to end and then
 * calls the selector's onGridSizeChanged.
 */
package com.dordanor.Views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.print.PrintHelper;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Account.AccountView;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.CollageController;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.Algo;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Metadata.Controllers.BaseController;
import com.dordanor.Metadata.Controllers.MultiPhotoDetailsController;
import com.dordanor.Metadata.Controllers.PhotoDetailsController;
import com.dordanor.SlideshowVideoController;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.PrintUtils;
import com.dordanor.Utilities.ShareUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class ActionGridView extends LinearLayout {

    /**
     * Padding in dp around any title view; setTitleView converts it to pixels.
     */
    private final static float TITLE_PAD_DP = 5f;
    /**
     * Starting column count; mSpanCount begins here, and setColumnCount changes both it and the
     * layout manager.
     */
    private static final int DEFAULT_COL_COUNT = 3;

    public interface ActionItemClickListener {
        void performAction(List<AnnotatedQuad> quads);
    }

    /**
     * Callback the grid uses to read the current selection and to report deletes and size changes;
     * within this class only getSelectedPhotos, onDelete and onGridSizeChanged are called.
     */
    public interface PhotoSelector {
        void onSelectionChanged();
        List<AnnotatedQuad> getSelectedPhotos();
        void onDelete(List<AnnotatedQuad> quads);
        List<ActionItem> buildActionButtons();

        void onGridSizeChanged();

        void reload();
    }

    /**
     * One grid cell: a label, an icon, an optional lock type for the badge, and a listener.
     * mEnabled belongs to the item and only decides whether the listener runs; the print action
     * clears it while printing is in progress.
     */
    public static class ActionItem {
        private boolean mEnabled = true;
        private String mText;
        private Drawable mDrawable;
        private AccountView.LockType mLockType;
        private ActionItemClickListener mClickListener;

        public ActionItem(String text, Drawable drawable, ActionItemClickListener clickListener, AccountView.LockType lockType) {
            mText = text;
            mDrawable = drawable;
            mLockType = lockType;
            mClickListener = clickListener;
        }

        /**
         * With no lock type, this item's cell never shows a lock badge.
         */
        public ActionItem(String text, Drawable drawable, ActionItemClickListener clickListener) {
            this(text, drawable, clickListener, null);
        }
    }

    private RecyclerView mRecycler;
    /**
     * Grid-wide enabled flag. It only picks the colors of cells, the badge image and a Label
     * title; it does not block clicks.
     */
    private boolean mEnabled;
    private List<ActionItem> mActionItems;
    /**
     * Columns per row. It also sets the short-mode limit of mSpanCount * 2 cells.
     */
    private int mSpanCount = DEFAULT_COL_COUNT;
    private View mTitleView;
    private PhotoSelector mPhotoSelector;
    /**
     * Set by setShareMode. While true, the grid shows every item with no "More" cell, and the
     * title follows the selection count. Nothing in this class sets it back to false.
     */
    private boolean isShareMode = false;

    public ActionGridView(Context context, PhotoSelector photoSelector) {
        super(context);

        mPhotoSelector = photoSelector;
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // 10 dp of padding on all sides of the panel.
        int pad = UIUtils.dpToPxi(10f, getContext());
        setPadding(pad, pad, pad, pad);

        mRecycler = new RecyclerView(getContext());
        // Layout stays active so adapter changes are laid out, and vertical scrolling is turned
        // off, so the grid never scrolls. It wraps its content, and the parent LinearLayout takes
        // its height from the full set of rows.
        mRecycler.suppressLayout(false);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), DEFAULT_COL_COUNT) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        mRecycler.setLayoutManager(layoutManager);
        // Index 0 puts the grid first; a title added later at index 0 goes above it.
        addView(mRecycler, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Adapter adapter = new Adapter();
        // Stable ids let RecyclerView match cells across notify calls. getItemId returns the
        // position, so ids follow positions, not items.
        adapter.setHasStableIds(true);
        mRecycler.setAdapter(adapter);

        mActionItems = new ArrayList<>();

        // Layout changes of this panel, such as a title swap or the grid growing, animate over 600
        // ms. The appearing and disappearing animators are null, so added or removed children show
        // at once and only the shifting of the other children is animated.
        LayoutTransition transition = new LayoutTransition();
        transition.setAnimator(LayoutTransition.APPEARING, null);
        transition.setAnimator(LayoutTransition.DISAPPEARING, null);
        transition.setDuration(600);
        setLayoutTransition(transition);
    }

    /**
     * Rebinds every cell, for example after item text or icons change outside setActionItems.
     */
    public void refresh() {
        if (mRecycler != null) {
            Adapter a = (Adapter)mRecycler.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cells are not rebound here; the short-mode cut uses the new value at the next getItemCount
     * or bind.
     */
    public void setColumnCount(int spanCount) {
        mSpanCount = spanCount;
        Objects.requireNonNull(((GridLayoutManager) mRecycler.getLayoutManager())).setSpanCount(spanCount);
    }

    /**
     * The same-object check avoids removing and re-adding the current title. A null title just
     * removes the old one.
     */
    public void setTitleView(View title) {
        if (mTitleView == title) {
            return;
        }

        if (mTitleView != null) {
            removeView(mTitleView);
        }

        mTitleView = title;
        if (title != null) {
            int pad = UIUtils.dpToPxi(TITLE_PAD_DP, getContext());
            mTitleView.setPadding(pad, pad, pad, pad);
            addView(mTitleView, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        requestLayout();
    }

    public void setShareMode(final BaseMainActivity activity, boolean isAdvancedShare, boolean showEmail) {
        setShareMode(activity, null, isAdvancedShare, showEmail);
    }

    /**
     * Replaces the current items with the share targets from ShareUtils and switches to share
     * mode, so all of them show at once. The title is built from the current selection count, or
     * from 0 when there is no selector.
     */
    public void setShareMode(final BaseMainActivity activity, ShareUtils.ShareProvider provider, boolean isAdvancedShare, boolean showEmail) {
        List<ActionItem> items = ShareUtils.createShareActionItems(activity,  null, provider, isAdvancedShare, showEmail);
        setActionItems(items);
        isShareMode = true;
        int selectedCount = mPhotoSelector != null ? mPhotoSelector.getSelectedPhotos().size() : 0;
        setTitleView(ShareUtils.getShareTitleView(provider, getContext(), selectedCount));
    }

    /**
     * The items are copied, so later changes to the caller's list do not reach the grid. The
     * notifications come from the two counts. Going from 4 to 6 items changes positions 0-3 and
     * inserts 2 at position 4. Going from 6 to 4 removes 2 at position 4 and changes 0-3. Equal
     * counts remove nothing and change every position.
     */
    public void setActionItems(List<ActionItem> actionItems) {
        int oldItemCount = mActionItems.size();
        int newItemCount = actionItems.size();
        mActionItems.clear();
        mActionItems.addAll(actionItems);

        RecyclerView.Adapter adapter = mRecycler.getAdapter();
        if (adapter == null) {
            return;
        }

        if (oldItemCount < newItemCount) {
            adapter.notifyItemRangeChanged(0, oldItemCount);
            adapter.notifyItemRangeInserted(oldItemCount, actionItems.size() - oldItemCount);
        } else {
            adapter.notifyItemRangeRemoved(newItemCount, oldItemCount - newItemCount);
            adapter.notifyItemRangeChanged(0, newItemCount);
        }
        // The posted runnable runs on a later pass of the current thread's looper, after the
        // notify calls have started any animations, and then waits for those animations to end.
        requestLayout();
        new Handler().post(waitForAnimationsToFinishRunnable);
    }

    public void setNumberOfSelectedItems(int nbSelected) {
        setNumberOfSelectedItems(null, nbSelected);
    }

    /**
     * A count of zero disables the grid, greying the cells and the title. The share title is
     * rebuilt only in share mode.
     */
    public void setNumberOfSelectedItems(ShareUtils.ShareProvider provider, int nbSelected) {
        setEnabled(nbSelected != 0);
        if (isShareMode) {
            setTitleView(ShareUtils.getShareTitleView(provider, getContext(), nbSelected));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // notifyDataSetChanged rebinds every cell, so each one picks up the new colors and badge
        // image.
        mEnabled = enabled;
        if (mRecycler.getAdapter() != null) {
            mRecycler.getAdapter().notifyDataSetChanged();
        }
        // Only a Label title is recolored; other title views keep their look.
        if (mTitleView instanceof Label) {
            ((Label) mTitleView).setColor(enabled ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.TEXT_SECONDARY);
        }
    }

    /**
     * The selection check comes first, so an empty selection shows the alert even for a disabled
     * item. With a selection, the listener runs only if it exists and the item's own mEnabled is
     * true; the grid-wide flag is not checked here.
     */
    private void onItemClicked(ActionItem actionItem) {
        List<AnnotatedQuad> photos = (mPhotoSelector != null) ? mPhotoSelector.getSelectedPhotos() : null;
        if ((photos == null) || (photos.size() == 0)) {
            showNoSelectionAlert();
            return;
        }

        if ((actionItem.mClickListener != null) && (actionItem.mEnabled)) {
            actionItem.mClickListener.performAction(photos);
        }
    }

    /**
     * Uses whichever activity is current, not this view's context.
     */
    private static void showNoSelectionAlert() {
        PopupMessageController.showAutoDisappearingMessage(BaseActivity.getCurrentActivity(), null, "Select photos to continue");
    }
    /**
     * Posted rather than called directly, so the check runs after the pending layout and after
     * animations have started.
     */
    private Runnable waitForAnimationsToFinishRunnable = new Runnable() {
        @Override
        public void run() {
            waitForAnimationsToFinish();
        }
    };

    /**
     * While items are still animating, the animator's isRunning(listener) registers a one-time
     * callback for when they end. That callback posts this check again, so an animation that
     * starts in the meantime is waited for too. Only when nothing is animating does the selector
     * get onGridSizeChanged.
     */
    private void waitForAnimationsToFinish() {
        if (mRecycler.isAnimating()) {
            mRecycler.getItemAnimator().isRunning(animationFinishedListener);
        } else {
            onRecyclerViewAnimationsFinished();
        }
    }

    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener animationFinishedListener = new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
        @Override
        public void onAnimationsFinished() {
            new Handler().post(waitForAnimationsToFinishRunnable);
        }
    };

    /**
     * Called once the grid has stopped animating, so the selector sees the settled size.
     */
    private void onRecyclerViewAnimationsFinished() {
        if (mPhotoSelector != null) {
            mPhotoSelector.onGridSizeChanged();
        }
    }

    /**
     * Holds the text, icon and badge views of one inflated action_item cell.
     */
    private class ActionItemViewHolder extends RecyclerView.ViewHolder {
        private Label mText;
        private ImageView mIcon;
        private ImageView mBadge;

        public ActionItemViewHolder(View view) {
            super(view);

            mText = view.findViewById(R.id.text);
            mIcon = view.findViewById(R.id.icon);
            mBadge = view.findViewById(R.id.badge);
        }

        /**
         * An enabled cell gets a primary icon tint and body-colored text; a disabled cell gets the
         * secondary color for both.
         */
        public void setEnabled(boolean enabled) {
            if (enabled) {
                mIcon.setColorFilter(StyleGuide.COLOR.PRIMARY);
                mText.setColor(StyleGuide.COLOR.TEXT_BODY);
            }
            else {
                mIcon.setColorFilter(StyleGuide.COLOR.TEXT_SECONDARY);
                mText.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
            }
        }

        /**
         * The badge shows only when the item has a lock type and AccountView.checkLocks reports it
         * for this context. Its image follows the grid-wide mEnabled, not the item's own flag.
         */
        public void updateLockBadge(AccountView.LockType lockType) {
            if ((lockType == null) || (!AccountView.checkLocks(lockType, getContext()))) {
                mBadge.setVisibility(GONE);
            }
            else {
                mBadge.setVisibility(VISIBLE);
                mBadge.setImageDrawable(IconFactory.getIconDrawable(mEnabled ? "action/lock_circle_menu" : "action/lock_circle_disabled"));
            }
        }
    }

    private class Adapter extends RecyclerView.Adapter<ActionItemViewHolder> {

        LayoutInflater mInflater;
        /**
         * Starts true, so a long list opens collapsed. The "More" tap sets it to false, and
         * nothing sets it back for this adapter.
         */
        private boolean isShortMode = true;

        Adapter() {
            super();
            mInflater = LayoutInflater.from(getContext());
        }

        @Override
        public ActionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.action_item, parent, false);
            return new ActionItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ActionItemViewHolder holder, int position) {
            // With the default 3 columns this is 6 cells.
            int totalCountForShortMode = mSpanCount * 2;

            // Example: with 3 columns and 8 items outside share mode, getItemCount returns 6, and
            // position 5 shows "More" instead of the sixth item. With 6 or fewer items, no cell is
            // replaced.
            if (!isShareMode && isShortMode && mActionItems.size() > totalCountForShortMode && position == (totalCountForShortMode - 1)) {//mActionItems > 2 Rows of icons
                holder.mText.setText(StringsLocalizer.localize("More"));
                holder.mIcon.setImageDrawable(IconFactory.getIconDrawable("menu/share/more_share"));
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Expanding: position 5 rebinds as its real item, and items 6 and 7 (8 - 6
                        // = 2) are inserted after it. The grid then waits for those animations
                        // before reporting its new size.
                        isShortMode = false;
                        notifyItemChanged(totalCountForShortMode - 1);//because it changes from type More to a regular one, so it will also animate
                        notifyItemRangeInserted(totalCountForShortMode, mActionItems.size() - totalCountForShortMode);
                        new Handler().post(waitForAnimationsToFinishRunnable);
                    }
                });
                holder.setEnabled(mEnabled);
                return;
            }

            // Every field of a normal cell is rebound, because holders are recycled and may still
            // carry another item's text, icon, badge or click listener.
            final ActionItem item = mActionItems.get(position);

            holder.mText.setText(item.mText);
            holder.mIcon.setImageDrawable(item.mDrawable);
            holder.updateLockBadge(item.mLockType);

            holder.setEnabled(mEnabled);

            // The listener captures the item bound here, so a tap acts on that item.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            int count = (mActionItems != null) ? mActionItems.size() : 0;
            // In share mode or after expanding, all items show. Otherwise at most mSpanCount * 2
            // cells show, and the last one is "More" when there are more items than that.
            return (isShareMode || !isShortMode || count <= mSpanCount * 2) ? count : mSpanCount * 2;//show only the first 2 rows with the More item
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Builds the panel with a centered "Choose an action" title, the grid background, and bottom
     * gravity for a FrameLayout parent. The selector must not be null here: its current selection
     * count sets the starting enabled state, so the panel starts greyed when nothing is selected.
     * No items are added; callers still call setActionItems.
     */
    public static ActionGridView createActionGridView(Context context, PhotoSelector photoSelector) {
        ActionGridView actionGridView = new ActionGridView(context, photoSelector);

        Label titleLabel = new Label(context);
        titleLabel.setText(StringsLocalizer.localize("Choose an action"));
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setStyle(StyleGuide.Style.ITEM);
        titleLabel.setColor(StyleGuide.COLOR.PRIMARY);
        actionGridView.setTitleView(titleLabel);

        actionGridView.setBackgroundResource(R.drawable.action_grid_bg);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        actionGridView.setLayoutParams(layoutParams);

        actionGridView.setNumberOfSelectedItems(photoSelector.getSelectedPhotos().size());

        return actionGridView;
    }

    public static ActionItem createActionItem(String text, String drawableIconPrefix, ActionItemClickListener clickListener) {
        return createActionItem(text, drawableIconPrefix, clickListener, null);
    }

    /**
     * Localizes the label and looks up the icon by name. The lock type only controls the badge,
     * not whether the listener runs.
     */
    public static ActionItem createActionItem(String text, String drawableIconPrefix, ActionItemClickListener clickListener, AccountView.LockType lockType) {
        return new ActionItem(StringsLocalizer.Localize(text), IconFactory.getIconDrawable(drawableIconPrefix), clickListener, lockType);
    }

    /**
     * When the SAVE lock applies, saving moves into a runnable handed to the account screen;
     * otherwise the photos are saved at once. Passing LockType.SAVE also makes the cell show the
     * lock badge.
     */
    public static ActionItem createSaveAction(final BaseMainActivity activity) {
        return new ActionItem(StringsLocalizer.Localize("Save"), IconFactory.getIconDrawable("menu/save"), new ActionItemClickListener() {
            @Override
            public void performAction(final List<AnnotatedQuad> quads) {
                if (AccountView.checkLocks(AccountView.LockType.SAVE, activity)) {
                    activity.gotoAccountController("CAMERAROLL", true, new Runnable() {
                        @Override
                        public void run() {
                            PhotoUtils.savePhotos(activity, quads);
                        }
                    });
                    return;
                }
                PhotoUtils.savePhotos(activity, quads);
            }
        }, AccountView.LockType.SAVE);
    }

    /**
     * Replaces the given grid's items with share targets (not advanced, email shown). When the
     * SHARE lock applies, the switch waits on the account screen, as in the save action.
     */
    public static ActionItem createShareAction(final BaseMainActivity activity, final ActionGridView actionGridView) {
        return createActionItem("Share", "menu/share", new ActionItemClickListener() {
            @Override
            public void performAction(final List<AnnotatedQuad> quads) {
                if (AccountView.checkLocks(AccountView.LockType.SHARE, activity)) {
                    activity.gotoAccountController("SHARE", true, new Runnable() {
                        @Override
                        public void run() {
                            actionGridView.setShareMode(activity, false, true);
                        }
                    });
                    return;
                }
                actionGridView.setShareMode(activity, false, true);
            }
        }, AccountView.LockType.SHARE);
    }

    public static ActionItem createEditDetailsAction(final BaseMainActivity activity) {
        return new ActionItem(StringsLocalizer.Localize("Edit"), IconFactory.getIconDrawable("menu/edit_details"), new ActionItemClickListener() {
            @Override
            public void performAction(final List<AnnotatedQuad> photos) {
                // model goes to the details controller. modelCopy is a snapshot taken right after
                // setModel and is used to spot edits to a single photo.
                final NSDictionary model = new NSDictionary();
                final NSDictionary modelCopy = new NSDictionary();

                final boolean isSinglePhoto = (photos.size() == 1);
                PhotoDetailsController c;

                // For a single photo, model gets that photo's metadata keys, and the controller
                // also gets its thumbnail bitmap.
                if (isSinglePhoto) {
                    AnnotatedQuad quad = photos.get(0);
                    model.putAll(quad.getMetadata());

                    c = new PhotoDetailsController();
                    c.show(activity.getSupportFragmentManager(), "DETAILS");
                    c.setPhoto(activity, Algo.loadBitmap(quad.getExtractedThumbFile()));
                }
                else {
                    // For several photos, model holds only the "Models" and "Thumbs" arrays, one
                    // entry per photo in selection order.
                    c = new MultiPhotoDetailsController();
                    c.show(activity.getSupportFragmentManager(), "DETAILS");
                    NSArray metaDatum = new NSArray(photos.size());
                    NSArray thumbFiles = new NSArray(photos.size());

                    for (int i = 0; i < photos.size(); i++) {
                        metaDatum.setValue(i, photos.get(i).getMetadata());
                        thumbFiles.setValue(i, photos.get(i).getExtractedThumbFile());
                    }

                    model.put("Models", metaDatum);
                    model.put("Thumbs", thumbFiles);
                }

                c.setModel(model, false);
                modelCopy.putAll(model);

                c.setAfterPopupListener(new BaseController.AfterPopListener() {
                    @Override
                    public void onAfterPop() {
                        try {
                            // The arrays are dropped so only metadata fields remain. For several
                            // photos, model then starts empty, so any key left was set in the
                            // dialog. For one photo, the fields are compared with the snapshot.
                            model.remove("Models");
                            model.remove("Thumbs");

                            if (isSinglePhoto ? !MetadataUtils.isEqual(model, modelCopy) : !model.isEmpty()) {

                                for(AnnotatedQuad quad : photos) {

                                    // Load the whole quads
                                    List<AnnotatedQuad> wholeQuads = new ArrayList<>();
                                    // Each quad file stores several photos. The whole list is
                                    // loaded so the entry at getInnerPhotoIndex can be updated and
                                    // the file rewritten with all its other entries kept.
                                    AnnotatedQuad.quadsFromFile(new File(quad.getQuadFile()), wholeQuads, null);
                                    wholeQuads.get(quad.getInnerPhotoIndex()).getMetadata().putAll(model);

                                    // Save
                                    quad.getMetadata().putAll(model);
                                    AnnotatedQuad.saveQuadsToFile(new File(quad.getQuadFile()), wholeQuads);
                                }
                                PopupMessageController.showAutoDisappearingMessage(activity, "main/done", "Details saved");
                            }
                        } catch (Exception e) {
                            Log.d("DetailsEdit", e.toString());
                        }
                    }
                });
            }
        });
    }

    public static ActionItem createCollageAction(final BaseMainActivity activity) {
        return new ActionItem(StringsLocalizer.Localize("Collage"), IconFactory.getIconDrawable("menu/share/collage_share"), new ActionItemClickListener() {
            @Override
            public void performAction(List<AnnotatedQuad> quads) {

                // File names are gathered before the count check.
                List<String> photoFileNames = new LinkedList<>();
                for(AnnotatedQuad quad : quads) {
                    photoFileNames.add(quad.getExtractedFile());
                }
                // A collage needs 2 to 6 photos; selecting 7, for example, shows the dialog and
                // stops.
                if (quads.size() < 2 || quads.size() > 6) {
                    String message = String.format(StringsLocalizer.Localize("Please select %d-%d photos for collages"), 2, 6);
                    PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "DIALOG", "main/collage", "Photo collage", message, null, "Close", null);
                    return;
                }
                CollageController.afterCollagePhotoSelect(activity, photoFileNames);
            }
        });

    }

    public static ActionItem createVideoSlideshowAction(final BaseMainActivity activity) {
        return new ActionItem(StringsLocalizer.Localize("Video"), IconFactory.getIconDrawable("menu/share/video_share"), new ActionItemClickListener() {
            @Override
            public void performAction(List<AnnotatedQuad> quads) {

                final List<String> photoFileNames = new LinkedList<>();
                for(AnnotatedQuad quad : quads) {
                    photoFileNames.add(quad.getExtractedFile());
                }
                // A video slideshow needs 5 to 100 photos.
                if (quads.size() < 5 || quads.size() > 100) {
                    String message = String.format(StringsLocalizer.Localize("Please select %d-%d photos for video slideshows"), 5, 100);
                    PopupMessageController.show(activity, "main/movie", "Video slideshow", message, null, "Close", null);
                    return;
                }
                // The SLIDESHOW lock only matters above 20 photos: 21 locked photos go through the
                // account screen, while 20 are made directly.
                if (AccountView.checkLocks(AccountView.LockType.SLIDESHOW, activity) && quads.size() > 20) {
                    activity.gotoAccountController("SLIDESHOW", true, new Runnable() {
                        @Override
                        public void run() {
                            SlideshowVideoController.createSlideshow(activity, photoFileNames);
                        }
                    });
                    return;
                }
                SlideshowVideoController.createSlideshow(activity, photoFileNames);
            }
        });
    }

    public static ActionItem createDeleteAction(final BaseActivity activity, final PhotoSelector photoSelector) {
        return new ActionItem(StringsLocalizer.Localize("Delete"), IconFactory.getIconDrawable("menu/delete"), new ActionItemClickListener() {
            @Override
            public void performAction(final List<AnnotatedQuad> photos) {

                int numPhotos = photos.size();
                String mainTitle = (numPhotos == 1) ? "Delete this photo?" : "Delete photos?";
                // The backup warning shows when the account is upgraded, or logged in and not
                // expired; otherwise infoText is null.
                boolean isShowWarnings = CloudUploader.getInstance().isUpgraded() ||
                        (CloudUploader.isLoggedIn() && !CloudUploader.isExpired());

                String infoText = (!isShowWarnings) ? null :
                        (numPhotos == 1) ? "The backup copy of this photo will also be deleted." :
                                "The backup copy of these photos will also be deleted.";

                // Example: 3 photos gives the button label "Delete 3 photos".
                String posLabel = (numPhotos == 1) ? StringsLocalizer.localize("Delete photo") : String.format(StringsLocalizer.localize("Delete %d photos"), photos.size());

                PopupMessageController.show(activity, "main/delete", mainTitle, infoText, posLabel, "Cancel", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion happens only when the confirm button is tapped; afterwards the
                        // selector gets the same list through onDelete.
                        Library.deletePhotos(photos);
                        PopupMessageController.showAutoDisappearingMessage(BaseActivity.getCurrentActivity(), "main/done", "Deleted");
                        photoSelector.onDelete(photos);
                    }
                });
            }
        });

    }

    /**
     * The listener is attached after construction because it refers to the item itself.
     */
    public static ActionItem createPrintAction(AppCompatActivity activity) {
        ActionItem actionItem = new ActionItem(StringsLocalizer.localize("Print"), IconFactory.getIconDrawable("menu/share/print_share"), null);
        actionItem.mClickListener = new ActionItemClickListener() {
            @Override
            public void performAction(List<AnnotatedQuad> photos) {
                // Clearing the item's flag makes later taps skip this listener until printing
                // finishes.
                actionItem.mEnabled = false;
                EventLogger.logEvent("PRINT_TAP");
                LoadingFragment.showLoading(activity.getSupportFragmentManager());
                final List<String> photoFileNames = new LinkedList<>();
                for (AnnotatedQuad quad : photos) {
                    photoFileNames.add(quad.getExtractedFile());
                }
                // Files are downloaded first; the loading overlay stays up until the download
                // callback.
                CloudUploader.getInstance().downloadAllFiles(photoFileNames, new CloudUploader.MultiFileDownloadCallback() {
                    @Override
                    public void afterDownload(List<String> files) {
                        List<Bitmap> photosList = new LinkedList<>();
                        // Each bitmap is loaded from its requested path, in selection order.
                        for (String fileName : photoFileNames) {
                            photosList.add(LocalBitmapLoader.loadBitmapFromPath(fileName, 0));
                        }
                        LoadingFragment.closeLoading(activity.getSupportFragmentManager());
                        PrintUtils.print(activity, photosList, new PrintHelper.OnPrintFinishCallback() {
                            @Override
                            public void onFinish() {
                                // The item is enabled again only when the print helper reports
                                // that it has finished.
                                actionItem.mEnabled = true;
                            }
                        });
                    }
                });
            }
        };
        return actionItem;
    }

}
