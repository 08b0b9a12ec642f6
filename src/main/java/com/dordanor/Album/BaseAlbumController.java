/*
 * Shows one album directory as a photo grid and runs the actions offered from its header. The
 * constructor builds the view at once. willAppear decides whether to parse the directory again or
 * just redraw the grid, and reloadAlbum parses in the background through a chain of promises
 * before afterAlbumLoaded fills the adapter. Cloud-sync broadcasts are listened for only between
 * beforePush and beforePop; each one reposts updateSyncState, which may block the screen with a
 * loading dialog. Select mode is shared between onSelectPhotos, onBack and onSelectionChanged, and
 * it swaps the toolbar buttons.
 */
package com.dordanor.Album;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Camera.CameraController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.MultiSelect.DragAndDropSelectionController;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.Label;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.SyncIndicator;
import com.dordanor.Views.Toolbar;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base controller for one album screen; subclasses supply the left toolbar button, the options
 * action and the saved popup.
 */
public abstract class BaseAlbumController extends Controller implements ActionGridView.PhotoSelector, HeaderView.ActionCallbacks {

    /**
     * Directory the album is parsed from; its name is matched against the cloud upload status, and
     * if it disappears the stack is popped to the root.
     */
    protected File mAlbumPath;
    protected AlbumView mAlbumView;
    protected GridViewAdapter mAdapter;

    /**
     * Set only inside promise callbacks, so it stays null until the first load succeeds.
     */
    protected Album mAlbum;
    /**
     * Same list that is handed to the adapter; selected adapter indexes are resolved against it in
     * getSelectedPhotos.
     */
    protected List<AnnotatedQuad> mAnnotatedQuads;
    /**
     * Set by markReloadNeeded and consumed, being reset to false, the next time willAppear runs
     * after another controller pops.
     */
    private boolean shouldReload = false;
    /**
     * While true, back leaves select mode instead of leaving the screen, and selection changes
     * update the toolbar title.
     */
    private boolean isSelectMode = false;
    /**
     * Holds a reference back to this controller; it is registered in beforePush and unregistered
     * in beforePop.
     */
    private SyncListener mSyncListener = new SyncListener(this);
    private final LoadingFragment mLoadingFragment;
    private final Handler mHandler = new Handler();
    protected Toolbar mToolbar;
    protected Label mOptionsLabel;
    private DrawableView mBackBtn;
    private DrawableView mCloseBtn;
    private DrawableView mSelectAllBtn;
    /**
     * Last promise in the load chain; later loads are queued after it, and it is cancelled once
     * the controller is popped.
     */
    private Promise<Album> mAlbumPromise;

    /**
     * Creates the adapter before calling getView, because createView attaches mAdapter to the grid
     * and would otherwise attach null.
     */
    public BaseAlbumController(final BaseActivity activity,  File filesDir) {
        super(activity);
        mAlbumPath = filesDir;
        mLoadingFragment = new LoadingFragment();
        // The restore dialog cannot be dismissed with back; it is dismissed from updateSyncState
        // once the album is no longer in sync.
        mLoadingFragment.setBackDisabled(true);
        mLoadingFragment.setText(StringsLocalizer.Localize("Restoring album..."));

        mAdapter = new GridViewAdapter(activity);
        mAdapter.setAlbumController(this);
        mAdapter.setPhotoSelector(this);
        setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        setToolbarVisible(false);

        getView();
    }

    @Override
    public View createView() {
        final BaseActivity activity = getActivity();
        // Inflated with no parent, so the layout params come from the controller framework when
        // the view is attached.
        LinearLayout container = (LinearLayout)LayoutInflater.from(activity).inflate( R.layout.single_album, (ViewGroup)null, false );

        mToolbar = container.findViewById(R.id.toolbar);
        mToolbar.setDefaultPadding();
        // swallow clicks on the toolbar
        mToolbar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mToolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        mToolbar.setElevation(0);
        mToolbar.setIncludeStatusBar(true);
        mToolbar.getLayoutParams().height = mToolbar.getDefaultHeight();
        // Both the back and close buttons are created here and kept, so onSelectPhotos can swap
        // between them without rebuilding them.
        mBackBtn = createToolBarLeftButton();
        mToolbar.setLeftView(mBackBtn);
        mCloseBtn = DrawableView.createCloseButton(activity, StyleGuide.COLOR.PRIMARY);
        mCloseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectPhotos(false);
            }
        });
        mOptionsLabel = createToolbarRightButton();
        mToolbar.setRightView(mOptionsLabel);
        // Shown only in select mode; its icon is switched between checked and unchecked by
        // updateSelectAllBtn.
        mSelectAllBtn = DrawableView.createWithIcon(activity, "item/controllers/checkbox_select_all", StyleGuide.COLOR.PRIMARY);
        mSelectAllBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAllPhotos();
            }
        });

        mAlbumView = (AlbumView)container.findViewById(R.id.album_view);
        // init must run before the callbacks and adapter are set, since the grid and header come
        // from the album view.
        mAlbumView.init();
        mAlbumView.setActionCallbacks(this);

        mAlbumView.getGridView().setAdapter(mAdapter);

        return container;
    }

    public Album getAlbum() {
        return mAlbum;
    }

    protected GridView getGridView() {
        return mAlbumView.getGridView();
    }

    protected HeaderView getHeaderView() {
        return mAlbumView.getHeaderView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws lock indicators each time the screen resumes, since account state may have
        // changed while it was away.
        mAlbumView.refreshLocks();
    }

    @Override
    public void willAppear() {
        super.willAppear();
        // Resets any horizontal offset left on the view by a transition.
        getView().setTranslationX(0);
        final int windowWidth = getWindowLayout().getWidth();
        
        // Thumbnails are sized to one more column than the grid shows; with a 1080 px window and 3
        // columns that is 1080 / 4 = 270 px.
        mAdapter.getBitmapLoader().setShortAxisSize(windowWidth / (getGridView().getColumnCount() + 1));
        // A non-null popping controller means the screen is reappearing after a controller above
        // it was removed; null means it is appearing for the first time, which triggers a full
        // load.
        final Controller topController = getControllerStack().getPoppingController();
        if (topController != null) {
            boolean shouldRefreshGrid = false;

            // Returning from a single-photo screen may have changed the photo, so the grid is
            // redrawn and the details refreshed; other controllers only cause a redraw when a
            // reload was requested.
            if (topController instanceof ExtractedPhotoController) {
                shouldRefreshGrid = true;
            }
            if (shouldReload) {
                shouldRefreshGrid = true;
                shouldReload = false;
            }
            if (shouldRefreshGrid) {
                getGridView().reload();
            }

            if (topController instanceof ExtractedPhotoController) {
                refreshDetails();
            }
        } else {
            // First appearance: parse the album directory from disk.
            reloadAlbum(null);
        }
        mAlbumView.refreshLocks();

        boolean hasCameraController = false;
        // Checks every controller on the stack, so a camera anywhere on it suppresses the rate-us
        // popup.
        for (int i=0; i<getControllerStack().size(); i++) {
            if (getControllerStack().getController(i) instanceof CameraController) {
                hasCameraController = true;
            }
        }

        if (!hasCameraController) {
            // True when no album has loaded yet or the album is empty; the popup is skipped only
            // when this holds in a mini app.
            boolean shouldRateUs = mAnnotatedQuads == null || mAnnotatedQuads.size() == 0;
            if(!(Application.get().isMiniApp() && shouldRateUs)) {
                Utils.showRateUsPopup(getActivity(), "Album");
            }
        }
    }

    @Override
    public void beforePush() {
        super.beforePush();

        // listen for cloud sync broadcasts
        IntentFilter filter = new IntentFilter();
        // These action strings must match those broadcast by the uploader for the listener to
        // fire.
        filter.addAction("CloudUploader.ALBUM_SYNC_END");
        filter.addAction("CloudUploader.ALBUM_SYNC_START");
        filter.addAction("CloudUploader.UPLOAD_PROGRESS");
        filter.addAction("CloudUploader.UPLOAD_DONE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSyncListener, filter);
    }

    @Override
    public void beforePop() {
        super.beforePop();

        // Pairs with the registration in beforePush; without it the receiver would keep this
        // controller alive and keep posting updates.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSyncListener);
    }

    @Override
    public void afterPop() {
        super.afterPop();

        // Frees thumbnail bitmaps once the screen is gone; the next appearance reloads them.
        mAdapter.getBitmapLoader().recycleAllBitmaps();

        if (mAlbumPromise != null) {
            // Cancels the last queued load so its callbacks do not run against a popped
            // controller.
            mAlbumPromise.cancel();
            mAlbumPromise = null;
        }
    }

    @Override
    public void willDisappear() {
        if (mAlbumView != null) {
            // Gives the album view a chance to close any open state before the screen leaves.
            mAlbumView.onBackPressed();
        }
        super.willDisappear();
    }

    @Override
    public void onToolbarBack() {
        if (mAlbumView != null) {
            mAlbumView.onBackPressed();
        }
        // performBack runs whatever the album view returned, so the toolbar back always leaves the
        // screen.
        performBack();
    }

    @Override
    public boolean onBack() {
        // Select mode is cleared first; after that the album view can consume back, and only then
        // does the base controller handle it.
        if (isSelectMode) {
            onSelectPhotos(false);
            return true;
        }

        if (mAlbumView != null && mAlbumView.onBackPressed()) {
            return true;
        }
        return super.onBack();
    }

    public void markReloadNeeded() {
        shouldReload = true;
    }

    /**
     * Passing a non-null album skips disk parsing and shows that album directly; passing null
     * parses mAlbumPath on the background promise.
     */
    public void reloadAlbum(final Album preloadedAlbum) {
        final File path = mAlbumPath;
        final ControllerStack stack = getControllerStack();
        mAlbumView.showLoadingView(true);
        // Captured so the success callback can check whether this controller is still on the
        // stack.
        final BaseAlbumController me = this;

        Promise<Album> prom = new Promise<Album>() {
            @Override
            protected Album execute() {
                return preloadedAlbum != null ? preloadedAlbum : Album.parseDirectory(path);
            }
        }.onSuccess(new Promise.SuccessCallback<Album>() {
            @Override
            public void onSuccess(Album album) {
                // Drops the result if the controller was popped while parsing, so views of a
                // removed screen are not touched.
                if (!stack.contains(me)) {
                    return;
                }
                mAlbum = album;
                mAnnotatedQuads = album.getQuads();

                afterAlbumLoaded();
                getView().requestLayout();
                // These resource flags only pass through to the repair step.
                boolean shootingNegative = getActivity().getResources().getBoolean(R.bool.shootingNegative);
                boolean shootingJustOne = getActivity().getResources().getBoolean(R.bool.shootingJustOne);
                // An album flagged as needing fixing is repaired after it is displayed, and the
                // repaired album is shown once the repair succeeds.
                if (mAlbum.getNeedsFixing()) {
                    LoadingController.fixAlbum(mAlbum, getControllerStack(), shootingNegative, shootingJustOne, false).onSuccess(new Promise.SuccessCallback<Album>() {
                        @Override
                        public void onSuccess(Album result) {
                            mAlbum = result;
                            mAnnotatedQuads = result.getQuads();
                            afterAlbumLoaded();
                        }
                    });
                }
            }
        });

        // Chains the new load after any earlier one, so two loads never finish out of order and
        // the newest result is applied last; the first load starts on its own.
        if (mAlbumPromise != null) {
            mAlbumPromise.then(prom);
        } else {
            prom.runAsync();
        }
        mAlbumPromise = prom;
    }

    /**
     * Shared ending for every load and repair: hides the spinner, gives the adapter the quads,
     * resets the selection display, redraws, then refreshes details and sync state.
     */
    protected void afterAlbumLoaded()
    {
        mAlbumView.showLoadingView(false);
        mAdapter.setPhotos(mAnnotatedQuads);
        // Recomputes the selected count against the new photo list.
        onSelectionChanged();
        if (getGridView() != null) {
            getGridView().reload();
        }
        refreshDetails();
        updateSyncState(false);
    }

    /**
     * Posted to the handler, so it runs later on that handler's looper rather than inside a
     * broadcast or promise callback.
     */
    private void updateSyncState(final boolean animate) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CloudUploader uploader = CloudUploader.getInstance();

                // A null stack means the controller is no longer attached, so nothing is updated.
                if (getControllerStack() == null)
                    return;

                // A user who is logged out or whose login has expired gets a not-registered
                // indicator and no blocker.
                if (!CloudUploader.isLoggedIn() || CloudUploader.isExpired()) {
                    getHeaderView().getSyncView().setState(SyncIndicator.State.NotRegistered, animate);
                    return;
                }

                // The album directory was removed, for example by a sync, so the stack is popped
                // back to its first controller.
                if (!mAlbumPath.exists()) {
                    getControllerStack().popTo(0);
                    return;
                }

                JSONObject syncState = uploader.getUploadStatus();
                String currentAlbumName = mAlbumPath.getName();

                // While the uploader reports this album in sync, the restore dialog blocks the
                // screen; otherwise any shown dialog is dismissed.
                boolean inSync = CloudUploader.isAlbumInSync(currentAlbumName, syncState);
                if (inSync) {
                    showSyncBlocker();
                } else {
                    if (mLoadingFragment.isAdded()) {
                        mLoadingFragment.dismiss();
                    }
                }
                // The indicator shows in-progress when the album is in sync or appears as a key
                // under "Albums" in the upload status, and finished otherwise.
                JSONObject albums = syncState.optJSONObject("Albums");
                if (albums != null) {
                    Iterator<String> it = albums.keys();
                    while (it.hasNext()) {
                        String n = it.next();
                        if (n.equals(currentAlbumName)) {
                            inSync = true;
                            break;
                        }
                    }
                }
                getHeaderView().getSyncView().setState(inSync ? SyncIndicator.State.InProgress : SyncIndicator.State.Finished, animate);
            }
        });
    }

    /**
     * Shows the blocker at most once: skipped when already added or when the camera is on top, and
     * it first pops any controllers above this one.
     */
    private void showSyncBlocker() {
        ControllerStack stack = getControllerStack();
        Controller top = stack.getTopController();
        if (!mLoadingFragment.isAdded() && !(top instanceof CameraController)) {
            stack.popTo(this, ControllerStack.fadeTransition());
            mLoadingFragment.show(getActivity().getSupportFragmentManager(), "loading");
        }
    }

    @Override
    public void onSelectPhotos(boolean select) {
        onSelectPhotos(select, null);
    }

    /**
     * A null provider uses the album view's normal selection bar; a provider puts the bar in
     * confirm mode with that provider's texts and action.
     */
    public void onSelectPhotos(boolean select, ConfirmBar.ConfirmActionProvider actionProvider) {
        isSelectMode = select;
        mAdapter.setSelectMode(isSelectMode);
        if (actionProvider == null) {
            mAlbumView.onSelectPhotos(select, this);
        } else {
            mAlbumView.setConfirmModeSelection(actionProvider);
        }

        // The grid is redrawn so cells pick up the adapter's select mode.
        mAlbumView.getGridView().reload();

        if (select) {
            onSelectionChanged();
            mToolbar.setLeftView(mCloseBtn);
            mToolbar.setRightView(mSelectAllBtn);
            // The center view is cleared so the selection title set by onSelectionChanged can
            // show.
            mToolbar.setCenterView(null);
        } else {
            mToolbar.setLeftView(mBackBtn);
            mToolbar.setRightView(mOptionsLabel);
        }
    }

    @Override
    public void onTakePhoto() {
        BaseMainActivity activity = (BaseMainActivity)getActivity();
        // When the album lock applies, the account screen opens and this method is called again
        // from its callback, so the lock is checked a second time.
        if (AccountView.checkLocks(AccountView.LockType.ADD_ALBUM, activity)) {
            activity.gotoAccountController("NEWALBUM", true, new Runnable() {
                @Override
                public void run() {
                    onTakePhoto();
                }
            });
            return;
        }

        Application app = Application.get();
        // When the blocker tips are shown, the camera opens once they are dismissed; when they are
        // not shown, it opens at once.
        if (!app.showCameraBlockerTips(activity, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                openCamera();
            }
        })) {
            openCamera();
        }
    }

    private void openCamera() {
        // The camera gets this album's directory and this controller, so its photos land in this
        // album.
        CameraController cameraController = new CameraController(getActivity(), false);
        cameraController.setAlbumFile(mAlbumPath);
        cameraController.setAlbumController(this);
        getControllerStack().push(cameraController, ControllerStack.fadeTransition());
    }

    @Override
    public void onSharePhotos() {
        // Enters select mode first, then switches the action grid to sharing.
        onSelectPhotos(true);
        mAlbumView.getActionGridView().setShareMode((BaseMainActivity)getActivity(), true, true);
    }

    @Override
    public void onPhotoReorder() {
        EventLogger.logEvent("ALBUM_REORDER_SHOW");

        // Current selection is passed along so the reorder screen can start with it.
        List<Integer> indices = mAdapter.getSelectedIndexes();

        DragAndDropSelectionController controller = new DragAndDropSelectionController(getActivity());
        // A copy of the quads is given so the reorder screen does not change the album's own list.
        controller.setQuads(new ArrayList<>(getAlbum().getQuads()), indices);
        controller.setCallback(new DragAndDropSelectionController.Callback() {
            @Override
            public void onPhotosDropped(List<AnnotatedQuad> photos) {
                EventLogger.logEvent("ALBUM_REORDER_SAVE");
                // Saves the new order, then parses the album again so the grid shows it.
                mAlbum.saveReorder(photos);
                reloadAlbum(null);
                // Waits 100 ms before the confirmation popup, after the reload has been started.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", "Saved");
                    }
                }, 100);
            }
        });
        getControllerStack().push(controller, getControllerStack().fadeSlideBottomTransition());
    }

    @Override
    public void selectAllPhotos() {
        EventLogger.logEvent("SELECT_ALL_PHOTOS");
        // The button icon reflects isAllSelected afterwards, rather than assuming the call
        // selected everything.
        mAdapter.selectAll();
        getGridView().reload();
        updateSelectAllBtn(mAdapter.isAllSelected());
        onSelectionChanged();
    }

    private void updateSelectAllBtn(boolean isAllSelected) {
        mSelectAllBtn.setDrawable(IconFactory.getIconDrawable(isAllSelected ? "item/controllers/checkbox_select_all_selected" : "item/controllers/checkbox_select_all", StyleGuide.COLOR.PRIMARY));
        mSelectAllBtn.requestLayout();
    }

    @Override
    public void onSave() {
        final BaseMainActivity activity = (BaseMainActivity)getActivity();
        // Same lock-and-retry pattern as onTakePhoto, using the save lock.
        if (AccountView.checkLocks(AccountView.LockType.SAVE, activity)) {
            activity.gotoAccountController("CAMERAROLL", true, new Runnable() {
                @Override
                public void run() {
                    onSave();
                }
            });
            return;
        }

        OnClickListener saveClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the selection when the confirm button is pressed, not when the bar is
                // opened.
                PhotoUtils.savePhotos(activity, getSelectedPhotos());
            }
        };

        onSelectPhotos(true, new ConfirmBar.MinMaxConfirmActionProvider(saveClick, 1) {
            @Override
            public String getEmptyText(int count) {
                return StringsLocalizer.Localize("Select photos to save");
            }

            @Override
            public String getConfirmText(int count) {
                // A count of 3 gives "Save 3 photos"; a count of 1 gives "Save 1 photo".
                return count > 1 ? String.format(StringsLocalizer.Localize("Save %d photos"), count) : StringsLocalizer.Localize("Save 1 photo");
            }
        });
    }

    public void onEditOriginals(String title) {

    }

    @Override
    public void onEditDetails() {

    }

    protected Label createToolbarRightButton() {
        final BaseActivity activity = getActivity();
        Label btn = new Label(activity);
        btn.setText(StringsLocalizer.localize("Options"));
        btn.setColor(StyleGuide.COLOR.TITLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowOtherOptions();
            }
        });
        return btn;
    }

    protected abstract DrawableView createToolBarLeftButton();

    protected abstract void onShowOtherOptions();

    @Override
    public List<AnnotatedQuad> getSelectedPhotos() {
        // Indexes refer to mAnnotatedQuads, so they must come from the same list the adapter was
        // given in afterAlbumLoaded; the result keeps the order of the indexes.
        List<Integer> indices = mAdapter.getSelectedIndexes();

        List<AnnotatedQuad> photos = new LinkedList<>();
        for (int i : indices) {
            photos.add(mAnnotatedQuads.get(i));
        }
        return photos;
    }

    @Override
    public void onSelectionChanged() {
        List<Integer> indices = mAdapter.getSelectedIndexes();
        // A null index list counts as zero selected.
        int count = indices != null ? indices.size() : 0;
        mAlbumView.setNumberOfSelectedItems(count);

        if (isSelectMode) {
            String message;
            // Only a count of exactly 1 uses the singular; 0 gives "0 photos selected".
            if (count == 1) {
                message = StringsLocalizer.Localize("1 photo selected");
            } else {
                message = String.format(StringsLocalizer.Localize("%d photos selected"), count);
            }
            mToolbar.setTitle(message, StyleGuide.COLOR.PRIMARY);
            updateSelectAllBtn(mAdapter.isAllSelected());
        }
    }

    @Override
    public void onGridSizeChanged() {
    }

    @Override
    public void reload() {
        reloadAlbum(null);
    }

    @Override
    public void onDelete(List<AnnotatedQuad> photos) {
        // Removes the photos from the adapter's list at once, before the directory is repaired and
        // parsed again.
        mAdapter.getPhotos().removeAll(photos);

        // Repairs the album on disk after the deletion; the reload that follows shows the repaired
        // result.
        Album.fixAlbum(getActivity(), mAlbumPath, CloudUploader.getInstance(),
                getActivity().getResources().getBoolean(R.bool.shootingNegative),
                getActivity().getResources().getBoolean(R.bool.shootingJustOne),
                null);

        reloadAlbum(null);
    }

    protected void refreshDetails() {
    }

    public abstract void showAlbumSavedPopup(boolean saved);


    /**
     * Static so it holds this controller only through the field below; every received action leads
     * to the same animated sync refresh.
     */
    private static class SyncListener extends BroadcastReceiver {

        public BaseAlbumController mAlbumController;

        public SyncListener(BaseAlbumController albumController) {
            mAlbumController = albumController;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The broadcast's contents are ignored; updateSyncState reads the uploader's current
            // status itself.
            if (mAlbumController != null)
                mAlbumController.updateSyncState(true);
        }
    }
}
