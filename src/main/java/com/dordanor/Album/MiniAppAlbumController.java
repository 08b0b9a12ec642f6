/*
 * Opens the app's single album and shows either its photo grid or, when the album has no photos,
 * an empty-state panel with a looping how-to video, subtitles and a "Start scanning" button. The
 * constructor finds the first album, or creates one, on a background thread, then posts back to
 * the creating thread to reload it, and afterAlbumLoaded decides which view is visible. A top card
 * from the cloud uploader becomes the grid header and, for an empty album, also the first child of
 * the empty panel. Network refreshes of the cards are throttled to one per 3 seconds. Visibility
 * and pause/resume callbacks pause and resume the video, keeping its position in mSeekTime.
 */
package com.dordanor.Album;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.ConfirmBar;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.TopCardView;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lib.photomyne.miniappsbase.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the top-card container so that it can pass itself to UIUtils.createTopCard when
 * building each card.
 */
public abstract class MiniAppAlbumController
        extends BaseAlbumController
        implements UIUtils.TopCardContainer {

    // Handler on the creating thread, so we can post to it from a background thread
    private final Handler mHandler = new Handler();

    /**
     * Wall-clock millis of the last top-card refresh; it starts at 0, so the first
     * fetchNewTopCards call always goes to the network.
     */
    private long mLastTopCardsUpdate;

    // Video
    private VideoView mVideoView;
    /**
     * Video position in milliseconds, saved by stopEmptyVideo and restored by startEmptyVideo, so
     * playback resumes where it paused instead of restarting.
     */
    private int mSeekTime = 0;
    /**
     * Empty-state panel; updateTopCard may insert a TopCardView as its child at index 0.
     */
    private LinearLayout mEmptyView;

    // Logo
    private View mLogoView;

    public MiniAppAlbumController(BaseActivity activity) {
        super(activity, null);

        // We want to load album from background, since this operation can be timeconsuming
        // We get list of albums, if there are none, we create a new one
        // When done, return back to mHandler, so we can open this album...
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File[] albumFiles = Library.getDefault().listAlbums(true);
                if (albumFiles != null && albumFiles.length > 0) { // We just get first one
                    // mAlbumPath is written here on the worker thread and is read by reloadAlbum
                    // only after the post below.
                    mAlbumPath = albumFiles[0];
                } else {
                    mAlbumPath = Library.getDefault().newAlbumFile();
                }
                // The Handler was created with the controller, so it is bound to the constructing
                // thread's Looper and reloadAlbum runs there rather than on the worker.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reloadAlbum(null);
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public View createView() {
        LinearLayout content = (LinearLayout) super.createView();
        // When the base class builds no content, none of the logo, empty panel or top-card setup
        // happens.
        if (content == null) {
            return null;
        }
        Context context = content.getContext();

        // Attach logo
        mLogoView = new DrawableView(context);
        ((DrawableView) mLogoView).setDrawable(context.getDrawable(R.drawable.app_logo));
        mToolbar.setCenterView(mLogoView);

        // Inflated with attachToRoot false so the layout params built below are the ones used when
        // it is added to content.
        mEmptyView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.empty_album, content, false);

        Label label = mEmptyView.findViewById(com.dordanor.base.R.id.confirm);
        label.setText(StringsLocalizer.localize("Start scanning"));
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTakePhoto();
            }
        });

        mVideoView = mEmptyView.findViewById(R.id.video);
        // Clips the video to a rectangle with 5dp rounded corners that follows the view's current
        // size.
        mVideoView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIUtils.dpToPxi(5, view.getContext()));
            }
        });
        mVideoView.setClipToOutline(true);


        String videoPath = FileUtils.pathForAsset("Images/howto_video.mp4", getActivity());
        mVideoView.setVideoURI(Uri.parse("file://" + videoPath));


        String jsonString = AssetsUtils.loadJsonFromAssets(getActivity(), "howto_subtitles.json");
        JSONArray jsonArray = null;
        try {
            // If parsing fails, jsonArray stays null and is still passed on to
            // addSubtitlesToVideo.
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            Log.w("MiniAppAlbumController", "Error loading subtitles for howto video: " + e.getMessage());
        }

        UIUtils.addSubtitlesToVideo(mEmptyView, jsonArray);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is enabled only once the player is prepared, because the MediaPlayer is
                // handed over at that point.
                mp.setLooping(true);
            }
        });
        // Playback starts while the panel is still hidden; afterAlbumLoaded later shows the panel
        // or pauses the video.
        mVideoView.start();
        mEmptyView.setVisibility(View.GONE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A bottom margin equal to the navigation bar height keeps the panel's content above the
        // bar.
        params.bottomMargin = UIUtils.getNavBarHeight(this.getActivity());
        content.addView(mEmptyView, params);

        getHeaderView().setVisibility(View.GONE);

        fetchNewTopCards();

        getGridView().setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The toolbar is flat only at the top of the grid, for example elevation 0 at
                // scrollY 0 and 20 at scrollY 150.
                mToolbar.setElevation(scrollY == 0 ? 0f : 20f);
            }
        });
        return content;
    }

    @Override
    public void didAppear() {
        super.didAppear();
        fetchNewTopCards();
    }

    /**
     * If the last refresh began less than 3 seconds ago, the cached card is re-rendered without a
     * request. For example, didAppear 1000 ms after createView gives 1000 < 3000. The timestamp is
     * set before the request so calls in that window start no second one, and it is set again on
     * success.
     */
    private void fetchNewTopCards() {
        long time = System.currentTimeMillis();
        if (time - mLastTopCardsUpdate < 3000) {
            updateTopCard();
        } else {
            mLastTopCardsUpdate = time;
            CloudUploader.getInstance().refreshTopCards().onSuccess(new Promise.SuccessCallback() {
                @Override
                public void onSuccess(Object param) {
                    mLastTopCardsUpdate = System.currentTimeMillis();
                    updateTopCard();
                }
            });
        }
    }

    @Override
    public void updateTopCard() {
        JSONObject cardJSON = CloudUploader.getInstance().getNextTopCard();
        View mTopCard = UIUtils.createTopCard(cardJSON, (BaseMainActivity) getActivity(), this);
        Context context = getActivity();
        if (mTopCard != null) {
            mTopCard.setBackground(context.getDrawable(R.drawable.topcard_bg));
        }

        GridView grid = getGridView();
        View currentView = grid.getHeaderView();
        if (cardJSON != null) {
            String cardIdentifier = cardJSON.optString("Identifier", "Unknown");
            // A creation event is logged only when the header is not already a TopCardView with
            // the same key, so re-rendering an unchanged card does not log it twice.
            if (currentView == null || !(currentView instanceof TopCardView) || !((TopCardView) currentView).getKey().equals(cardIdentifier)) {
                EventLogger.logEvent("TOP_CARD_CREATED", "CardIdentifier", cardJSON.optString("Identifier", "Unknown"));
            }
        }

        grid.setHeaderView(mTopCard, (int) context.getResources().getDimension(R.dimen.album_title_padding));
        getGridView().reload();

        // Animates the removal and insertion of the card in the empty panel.
        TransitionManager.beginDelayedTransition(mEmptyView);
        // Any earlier card is removed first so the panel holds at most one top card.
        View view = mEmptyView.getChildAt(0);
        if (view instanceof TopCardView) {
            mEmptyView.removeViewAt(0);
        }

        if ((mAnnotatedQuads == null || mAnnotatedQuads.size() == 0) && mTopCard != null) {
            // A second view is created because the first one now belongs to the grid header, and
            // an Android view can have only one parent.
            mTopCard = UIUtils.createTopCard(cardJSON, (BaseMainActivity) getActivity(), this);
            if (mTopCard != null) {
                mTopCard.setBackground(context.getDrawable(R.drawable.topcard_bg));
            }
            mEmptyView.addView(mTopCard, 0);
        }
    }

    @Override
    protected void afterAlbumLoaded() {
        if (mAnnotatedQuads.size() == 0) {
            onSelectPhotos(false);
            mAlbumView.setVisibility(View.GONE);
            mOptionsLabel.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            startEmptyVideo();
        } else {
            mEmptyView.setVisibility(View.GONE);
            stopEmptyVideo();
            mAlbumView.setVisibility(View.VISIBLE);
            mOptionsLabel.setVisibility(View.VISIBLE);
            super.afterAlbumLoaded();
        }
    }

    @Override
    protected DrawableView createToolBarLeftButton() {
        BaseActivity mActivity = getActivity();
        DrawableView drawableButton = DrawableView.createWithIcon(mActivity, "navigation/hamburger", StyleGuide.COLOR.TITLE);
        drawableButton.setBackground(StyleGuide.createTouchIndicator(true));
        int padding = UIUtils.dpToPxi(4, mActivity);
        drawableButton.setPadding(padding, padding, padding, padding);
        drawableButton.setClickable(true);
        drawableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseMainActivity.openSideMenu(mActivity);
            }
        });
        return drawableButton;
    }

    @Override
    protected void onShowOtherOptions() {
        if (mAlbum == null) {
            return;
        }

        EventLogger.logEvent("ALBUM_OPTIONS");

        String jsonString = AssetsUtils.loadJsonFromAssets(getActivity(), "album_menu_actions.json");
        if (jsonString == null) {
            Log.w("AlbumController", "Unable to load json for album menu");
            return;
        }

        NataliTaliMemo memoView = new NataliTaliMemo(getActivity(), jsonString, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String actionName) {

                // The controller stack is popped before any action runs, including for action
                // names matched by none of the checks below.
                getActivity().getControllerStack().pop();

                if (actionName.equalsIgnoreCase("REORDER")) {
                    onPhotoReorder();
                }

                if (actionName.equalsIgnoreCase("DELETE_PHOTOS")) {
                    // Enters selection mode with a confirm bar that needs at least one selected
                    // photo.
                    onSelectPhotos(true, new DeleteConfirmActionProvider(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    final List<AnnotatedQuad> photos = getSelectedPhotos();
                                    int deleteCount = photos.size();
                                    String title = deleteCount == 1 ? "Delete this photo?"
                                            : "Delete photos?";
                                    // The backup warning appears only for upgraded users or
                                    // logged-in users whose account has not expired; otherwise the
                                    // popup has no message. For example, three photos give "Delete
                                    // photos?" and a "Delete 3 photos" button.
                                    String message = CloudUploader.getInstance().isUpgraded()
                                            || (CloudUploader.isLoggedIn() && !CloudUploader.isExpired())
                                            ? deleteCount == 1
                                            ? "The backup copy of this photo will also be deleted."
                                            : "The backup copy of these photos will also be deleted."
                                            : null;
                                    String deleteButtonTitle = deleteCount == 1
                                            ? StringsLocalizer.localize("Delete photo")
                                            : String.format(StringsLocalizer.localize("Delete %d photos"), photos.size());
                                    PopupMessageController.show(BaseActivity.getCurrentActivity(), "main/delete",
                                            title, message, deleteButtonTitle, "Cancel",
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Photos are removed from the library first;
                                                    // onDelete then updates this controller with the
                                                    // same list.
                                                    Library.deletePhotos(photos);

                                                    PopupMessageController.showAutoDisappearingMessage(BaseActivity.getCurrentActivity(),
                                                            "main/done", "Deleted");
                                                    MiniAppAlbumController.this.onDelete(photos);
                                                }
                                            }
                                    );
                                }
                            }, 1));
                }

                if (actionName.equalsIgnoreCase("DORDANOR")) {
                    Utils.openDordanorPromotionPage(getActivity());
                }
            }
        });
        PopupMessageController.showFromBottom(getActivity(), memoView);
    }

    @Override
    public void onSelectPhotos(boolean selecting, ConfirmBar.ConfirmActionProvider actionProvider) {
        super.onSelectPhotos(selecting, actionProvider);
        if (!selecting) {
            mToolbar.setCenterView(mLogoView);
        }

        View headerView = getGridView() != null ? getGridView().getHeaderView() : null;
        if (headerView != null) { // Make disabled if selecting
            headerView.setForeground(selecting ? new ColorDrawable(0xAAFFFFFF) : null);
            headerView.setEnabled(!selecting);
        }
    }

    @Override
    public void willDisappear() {
        super.willDisappear();
        // Saves the video position before the controller disappears.
        stopEmptyVideo();
    }

    @Override
    public void willAppear() {
        super.willAppear();
        // Seeks to the saved position and resumes playback whether or not the empty panel is
        // visible.
        startEmptyVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing with the activity keeps the position for onResume.
        stopEmptyVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        startEmptyVideo();
    }

    /**
     * Seek and start come as a pair so playback resumes from mSeekTime.
     */
    private void startEmptyVideo() {
        mVideoView.seekTo(mSeekTime);
        mVideoView.start();
    }

    private void stopEmptyVideo() {
        // The position is read before pause so the next start continues from this point.
        mSeekTime = mVideoView.getCurrentPosition();
        mVideoView.pause();
    }

    @Override
    public List<ActionGridView.ActionItem> buildActionButtons() {
        BaseMainActivity mBaseMainActivity = (BaseMainActivity) getActivity();

        ArrayList<ActionGridView.ActionItem> items = new ArrayList<>();

        items.add(new ActionGridView.ActionItem(StringsLocalizer.Localize("Reorder"), IconFactory.getIconDrawable(
                "menu/reorder"), new ActionGridView.ActionItemClickListener() {
            @Override
            public void performAction(List<AnnotatedQuad> selectedPhotos) {
                onPhotoReorder();
            }
        }));

        items.add(ActionGridView.createDeleteAction(mBaseMainActivity, this));
        return items;
    }

    @Override
    public boolean allowDefaultPopups() {
        return true;
    }

    /**
     * Confirm bar for deleting selected photos, built with the minimum selection count it is
     * given; here that is always 1.
     */
    private static class DeleteConfirmActionProvider extends ConfirmBar.MinMaxConfirmActionProvider {

        private DeleteConfirmActionProvider(View.OnClickListener listener, int minLimit) {
            super(listener, minLimit);
        }

        @Override
        public String getConfirmText(int size) {
            return size == 1 ? StringsLocalizer.localize("Delete photo")
                    : String.format(StringsLocalizer.localize("Delete %d photos"), size);
        }

    }

}
