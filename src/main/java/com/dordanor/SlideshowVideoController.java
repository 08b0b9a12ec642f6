/*
 * Plays a slideshow video from a URL, with an overlay panel of save, share, close and play
 * buttons, and also starts new slideshows through a cloud call. createView builds the screen,
 * starts playback and registers this controller as the playback listener, so pause and completion
 * show the panel and resume hides it. Saving goes through the base controller's permission request
 * first, and only onGrantedPermissions starts saveInternal, which streams the video to external
 * storage on a worker thread while a loading dialog reports progress. The static createSlideshow
 * shows a mail prompt or a confirm dialog, then afterSlideshowEnterMail sends the photo names on a
 * worker thread and confirms on the UI thread.
 */
package com.dordanor;

import android.Manifest;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.MediaController;

import androidx.appcompat.app.AlertDialog;

import com.dordanor.Account.AccountView;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.DordanorVideoView;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONArray;

public class SlideshowVideoController extends Controller  implements DordanorVideoView.MediaPlaybackListener{

    private DordanorVideoView videoView;
    private Uri mVideoUrl;
    private Label mSaveTxtView, mShareTxtView;
    private View mButtonsPanel;

    public static final int MIN_PHOTOS = 5;
    public static final int MAX_PHOTOS = 100;
    public static final int MAX_UNREGISTERED_PHOTOS = 20;

    /**
     * The URL string is parsed once here and reused for playback, sharing and downloading.
     */
    public SlideshowVideoController(BaseActivity activity, String videoUrl) {
        super(activity);
        setScreenOverlay(false);
        mVideoUrl = Uri.parse(videoUrl);
    }



    @Override
    protected View createView() {
        BaseActivity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        ViewGroup root = activity.getControllerStack().getContainerView();
        View view = inflater.inflate(R.layout.slideshow_video, root, false);


        // Bottom padding equal to the navigation bar height keeps the button panel above the
        // system navigation bar.
        view.setPadding(0, 0, 0, UIUtils.getNavBarHeight(activity));

        mButtonsPanel = view.findViewById(R.id.buttonPanel);
        View shareBtn = mButtonsPanel.findViewById(R.id.share);
        View saveBtn = mButtonsPanel.findViewById(R.id.save);

        // One listener is attached to both labels. The labels are assigned further down, but the
        // listener only reads them at draw time, after createView has returned. As soon as either
        // label wraps to a second line, the listener detaches itself and strips the text from both
        // buttons, leaving icons only. Returning false cancels that draw pass so the panel is
        // drawn again after the relayout; returning true lets drawing go on while both labels fit
        // on one line.
        ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                //We want to disable text if it two lines or more.
                if (mSaveTxtView.getLineCount() > 1 || mShareTxtView.getLineCount() > 1){
                    mShareTxtView.getViewTreeObserver().removeOnPreDrawListener(this);
                    mSaveTxtView.getViewTreeObserver().removeOnPreDrawListener(this);
                    removeTextFromButtons();
                    return false;
                }
                return true;
            }
        };

        mSaveTxtView = saveBtn.findViewById(R.id.text);
        mSaveTxtView.setText(StringsLocalizer.Localize("Save"));
        mSaveTxtView.setCompoundDrawablesWithIntrinsicBounds(IconFactory.getIconDrawable("action/save_album", Color.WHITE), null, null, null);

        mSaveTxtView.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);

        //Enable the ripple effect
        saveBtn.setBackground(new RippleDrawable(
                ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK),
                activity.getDrawable(R.drawable.colored_rounded_rectangle),
                null));

        // A save click only logs and asks for permission; the download itself starts in
        // onGrantedPermissions.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        mShareTxtView = shareBtn.findViewById(R.id.text);
        mShareTxtView.setText(StringsLocalizer.Localize("Share"));
        mShareTxtView.setCompoundDrawablesWithIntrinsicBounds(IconFactory.getIconDrawable("action/share_photo", Color.WHITE), null, null, null);

        mShareTxtView.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);

        //Enable the ripple effect
        shareBtn.setBackground(new RippleDrawable(
                ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK),
                activity.getDrawable(R.drawable.colored_rounded_rectangle),
                null));

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        videoView =  view.findViewById(R.id.video_view);
        // The controller is anchored to the video view and padded by the navigation bar height so
        // its controls are not hidden under the system bar.
        MediaController mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView);
        mediaController.setPadding(0,0,0, UIUtils.getNavBarHeight(activity));
        videoView.setMediaController(mediaController);

        videoView.setVideoURI(mVideoUrl);
        videoView.start();
        videoView.setMediaPlaybackListener(this);
        Label closeBtn = mButtonsPanel.findViewById(R.id.close);
        closeBtn.setText(StringsLocalizer.Localize("Close"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("VIDEOLINK_CLOSE");
                // Close logs the event and pops this controller off the controller stack.
                getControllerStack().pop();
            }
        });
        DrawableView playBtn =  mButtonsPanel.findViewById(R.id.play);
        playBtn.setDrawable(IconFactory.getIconDrawable("elements/play_movie", Color.WHITE));
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("VIDEOLINK_PLAY");
                // Play only calls start on the existing view; the URI set in createView is not set
                // again.
                videoView.start();
            }
        });
        return view;
    }

    /**
     * Clearing the text and the drawable padding leaves only the left icon with no gap after it;
     * invalidate and requestLayout make the panel measure and draw the narrower labels again.
     */
    private void removeTextFromButtons() {
        mSaveTxtView.setText("");
        mSaveTxtView.setCompoundDrawablePadding(0);
        mShareTxtView.setText("");
        mShareTxtView.setCompoundDrawablePadding(0);
        mButtonsPanel.invalidate();
        mButtonsPanel.requestLayout();
    }

    /**
     * Left empty so opening the screen asks for nothing; save calls the base version directly when
     * the user taps the button.
     */
    @Override
    protected void requestPermissionsIfNeeded() {
        //Don't ask until save button is pressed.
    }

    /**
     * The video URL is sent as plain text through the system chooser, not the video file; a null
     * chooser title keeps the platform's default title.
     */
    private void share() {

        EventLogger.logEvent("VIDEOLINK_SHARE");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mVideoUrl.toString());
        sendIntent.setType("text/plain");
        getActivity().startActivity(Intent.createChooser(sendIntent, null));
    }

    private void save() {

        EventLogger.logEvent("VIDEOLINK_SAVE");
        super.requestPermissionsIfNeeded();
    }

    /**
     * Runs only after storage write permission is granted. The Handler is created on the calling
     * thread, so the error dialog and the dismiss posted from the worker run back on that thread.
     */
    private void saveInternal() {

        final LoadingFragment loadingFragment = new LoadingFragment();
        final Album.ProgressListener progressListener = loadingFragment.getProgressListener();
        final Handler handler = new Handler();
        final Thread saveToGalleryThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    // The target folder "Saved Videos" sits at the root of external storage and is
                    // created together with any missing parents.
                    File dir = new File(Environment.getExternalStorageDirectory(), "Saved Videos");
                    if(!dir.exists()){
                        dir.mkdirs();
                    }
                    // The file name is the last path segment of the URL, so a URL ending in
                    // /abc/clip.mp4 is saved as Saved Videos/clip.mp4, and saving the same URL
                    // again writes over that file.
                    File file = new File(dir, mVideoUrl.getLastPathSegment());


                    FileOutputStream output = new FileOutputStream(file);

                    URL url = new URL(mVideoUrl.toString());
                    URLConnection connection = url.openConnection();
                    InputStream input = connection.getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
                    // Progress is the number of bytes read so far divided by the reported content
                    // length, so 1,048,576 of 4,194,304 bytes reports 0.25. total is a float so
                    // the division is not integer division.
                    int videoLength = connection.getContentLength();
                    byte data[] = new byte[4096];
                    float total = 0;
                    int count;
                    // The stream is copied in 4096-byte chunks until read returns -1 at the end of
                    // the stream. Each chunk reports progress from this worker thread.
                    while ((count = bufferedInputStream.read(data)) != -1) {
                        output.write(data, 0, count);
                        total += count;

                        progressListener.onProgress(Album.ProgressListener.ProgressStage.SAVING, total / videoLength);


                    }
                    output.flush();
                    output.close();
                } catch (final IOException e) {
                    // On failure the error is logged and an alert is posted to the Handler's
                    // thread, since a dialog has to be built there. Execution then goes on to the
                    // dismiss step below.
                    Log.w("SlideshowVideo", "Video saving failed " + e.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(StringsLocalizer.localize("Video saving failed: ") + e.getLocalizedMessage())
                                    .setPositiveButton(StringsLocalizer.Localize("OK") ,null)
                                    .show();
                            }
                    });
                }

                // Thread.interrupted reads and clears the flag. The worker is interrupted only by
                // the back listener, and in that case the loading dialog is not dismissed here.
                if (!Thread.interrupted()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingFragment.dismiss();
                            }
                        });
                    }


                }
            });

        // The loading dialog is set up and shown before the worker starts. setBackDisabled(false)
        // lets a back press reach the listener, which interrupts the worker.
        loadingFragment.setText(StringsLocalizer.Localize("Saving video to device..."));
        loadingFragment.setBackDisabled(false);
            loadingFragment.setBackListener(new LoadingFragment.BackListener() {
                @Override
                public void onBack() {
                    saveToGalleryThread.interrupt();
                }
            });
            loadingFragment.show(getActivity().getSupportFragmentManager(), "SAVING");

        saveToGalleryThread.start();
        }

    @Override
    public String[] requiredPermissions(){

        // Write access is needed because saveInternal creates a folder and a file under the
        // external storage root.
        return  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    public void onGrantedPermissions(boolean viaDialog) {
        // The base handling runs first, then the download starts; the same path runs whether or
        // not the grant came through a dialog.
        super.onGrantedPermissions(viaDialog);
        saveInternal();
    }

    @Override
    public void onVideoPause() {
        toggleButtonView(true);
    }

    @Override
    public void onVideoResume() {
        toggleButtonView(false);
    }

    @Override
    public void onVideoCompletion() {
        toggleButtonView(true);
    }

    private void toggleButtonView(boolean show){
        // The panel is shown when playback pauses or completes and removed while the video plays;
        // GONE also takes it out of layout.
        mButtonsPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * If the stored mail comes back empty, a mail prompt is shown whose callback dismisses the
     * prompt by its tag and then carries on. Otherwise a confirm dialog shows the address, and its
     * create button carries on. Both paths end in afterSlideshowEnterMail with the same photo
     * list.
     */
    public static void createSlideshow(final BaseMainActivity activity, final List<String> photoFileNames) {
        String mail = NataliTaliMemo.safeString(CloudUploader.getUserMail());

        if (mail.isEmpty()) {
            EventLogger.logEvent("SLIDESHOW_SHOW_ENTER_MAIL");

            AccountView.showMailPromptPopup(
                    activity,
                    CloudUploader.getInstance(),
                    "main/movie",
                    "Your slideshow is in the works",
                    "We’ll email it to you once it’s ready so you can watch and share it.",
                    "Close",
                    new Runnable() {
                        @Override
                        public void run() {
                            PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                            afterSlideshowEnterMail(activity, photoFileNames);
                        }
                    }
            );
            return;
        }

        // The address is wrapped in underline tags before it is put into the localized sentence.
        mail = String.format("<u>%s</u>", mail);

        String text = String.format(StringsLocalizer.localize("Once it’s ready we’ll email %@ so you can watch and share it."), mail);

        PopupMessageDialogFragment.show(
                activity.getSupportFragmentManager(),
                "DIALOG",
                "main/movie",
                "Create a video slideshow",
                text,
                "Create slideshow",
                "Close",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        afterSlideshowEnterMail(activity, photoFileNames);
                    }
                }
        );
    }

    /**
     * Each photo path becomes "parent folder/file name" with every ".jpg" removed, so
     * /storage/pics/Album1/IMG_01.jpg is sent as "Album1/IMG_01". The match is case-sensitive, so
     * ".JPG" is kept.
     */
    private static void afterSlideshowEnterMail(final BaseMainActivity activity, final List<String> photoFileNames) {

        EventLogger.logEvent("SLIDESHOW_START_PREPARE", photoFileNames.size());

        JSONArray photosToSend = new JSONArray();

        for (int i = 0; i < photoFileNames.size(); i++) {
            File originalFile = new File(photoFileNames.get(i));

            // parent folder name / file name without the .jpg extension
            String photoName = originalFile.getParentFile().getName() + "/" + originalFile.getName().replace(".jpg", "");

            photosToSend.put(photoName);
        }

        final CloudUploader cloudUploader = CloudUploader.getInstance();

        // The mail is read again because this also runs right after the mail prompt. If it is
        // still empty, the sentence addresses the user as "you".
        String mail = NataliTaliMemo.safeString(CloudUploader.getUserMail());
        if (mail.isEmpty()) {
            mail = "you";
        } else {
            mail = String.format("<u>%s</u>", mail);
        }

        final String text = String.format(StringsLocalizer.localize("Once it’s ready we’ll email %@ so you can watch and share it."), mail);

        // generateSlideshow runs on a worker thread. If it returns false the thread ends with no
        // message. On success the confirmation is shown through runOnUiThread, because fragment
        // transactions need the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                final boolean ok = cloudUploader.generateSlideshow(photosToSend);
                if (!ok) {
                    return;
                }

                EventLogger.logEvent("SLIDESHOW_PREPARE_OK");

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PopupMessageDialogFragment.show(
                                activity.getSupportFragmentManager(),
                                "SLIDESHOW_PREPARE_OK",
                                "main/movie",
                                "Your slideshow is in the works",
                                text,
                                null,
                                "Close",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "SLIDESHOW_PREPARE_OK");
                                    }
                                }
                        );
                    }
                });
            }
        }).start();
    }
}
