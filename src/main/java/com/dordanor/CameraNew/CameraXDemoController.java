/*
 * Runs a scripted camera demo: a bundled video plays in place of the live preview, and holding the
 * shutter copies a matching bundled JPEG into a cache album as if it were a captured photo. The
 * controller builds its view through a CameraXFragment and passes its own appear/disappear events
 * to that fragment's onStart and onStop. The fragment calls back through the container interface
 * for the preview view, the toolbar and every capture decision. mSeekTo, mTookPhoto and
 * mCaptureStart carry state between these callbacks. prepareVideo and playVideo need createView to
 * have run first, because mVideoView only exists once the fragment asks for the preview view.
 */
package com.dordanor.CameraNew;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class CameraXDemoController extends Controller implements CameraXFragment.CameraXFragmentContainer {

    /**
     * Stays -1 until setDemoStage is called; capture logs mDemoStage + 1, so a capture before any
     * stage is set logs stage 0.
     */
    private int mDemoStage = -1;
    private final int mDemoStageCount;
    private Label mDemoStageLabel;
    private String mVideoPath;
    private VideoView mVideoView;
    private int mSeekTo;
    private final CameraXFragment mFragment;
    private final File demoAlbumFile;

    /**
     * Resumes at mSeekTo. When starting from 0 it plays briefly and then pauses, so the first
     * frame is visible without the clip running. When resuming from a saved position it keeps
     * playing.
     */
    private final MediaPlayer.OnPreparedListener mVideoPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mp) {
            mp.seekTo(mSeekTo);
            mp.start();

            if (mSeekTo == 0) {
                // Small delay before pausing as no frame is shown if not running
                mVideoView.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            mp.pause();
                        } catch (IllegalStateException e) {
                            Log.w(CameraXDemoController.class.getSimpleName(), "Can't pause media player " + e.getMessage());
                        }
                    }
                }, 100);
            }
        }
    };

    public CameraXDemoController(BaseActivity activity) {
        super(activity);

        mDemoStageCount = Application.get().getResources().getInteger(R.integer.demoStageCount);

        mSeekTo = 0;
        mFragment = new CameraXFragment(this);

        // Demo photos are written into this cache subdirectory. A failure to create it is only
        // logged, and the later file copy then fails inside capture.
        demoAlbumFile = new File(activity.getCacheDir().getAbsolutePath() + "/album_demo/");

        if (!demoAlbumFile.exists() && !demoAlbumFile.mkdirs()) {
            Log.w(getClass().getSimpleName(), "Unable to create demo album directory");
        }
    }

    @Override
    public void willAppear() {
        super.willAppear();
        mFragment.onStart();
    }

    @Override
    public void willDisappear() {
        super.willDisappear();
        mFragment.onStop();
    }

    @Override
    protected View createView() {
        View view = mFragment.onCreateView(LayoutInflater.from(getActivity()), null, null);
        view.setPadding(0, UIUtils.getStatusBarHeight(), 0, UIUtils.getNavBarHeight(getActivity()));
        return view;
    }

    public boolean isFancyAnimRunning() {
        // Returns false before createView has built the fragment's views, because
        // mCameraFancyAnimationView is still null then.
        return mFragment.mCameraFancyAnimationView != null && mFragment.mCameraFancyAnimationView.isAnimRunning();
    }

    /**
     * The label shows a one-based part number only when there is more than one stage and the stage
     * is in range; for example stage 0 of 3 reads "Demo - part 1/3". Stage 3 of 3 hides it. The
     * fancy view receives the raw stage in both cases.
     */
    public void setDemoStage(int stage) {
        mDemoStage = stage;
        if (mDemoStageCount <= 1 || stage >= mDemoStageCount) {
            if (mDemoStageLabel != null) {
                mDemoStageLabel.setVisibility(View.INVISIBLE);
            }
        } else {
            mDemoStage = stage;
            if (mDemoStageLabel != null) {
                mDemoStageLabel.setVisibility(View.VISIBLE);
                mDemoStageLabel.setText(StringsLocalizer.localize("Demo - part %d/%d", mDemoStage + 1, mDemoStageCount));
            }
        }

        if (mFragment.mCameraFancyAnimationView != null) {
            mFragment.mCameraFancyAnimationView.setDemoStage(stage);
        }
    }

    /**
     * Resets the resume position and mTookPhoto, so each new video allows exactly one capture.
     * mVideoPath is updated even when the asset cannot be resolved; in that case the previous
     * video stays loaded.
     */
    public void prepareVideo(String filename) {
        mSeekTo = 0;
        mVideoPath = filename;

        String videoPath = FileUtils.pathForAsset(filename, getActivity());

        mFragment.animateShutterHint(false);
        mTookPhoto = false;

        if (videoPath == null) {
            return;
        }

        // Setting the URI starts preparation, which ends in mVideoPreparedListener showing the
        // first frame.
        mVideoView.setVideoURI(Uri.parse("file://" + videoPath));
    }

    public void stopVideo() {
        mVideoView.stopPlayback();
    }

    /**
     * The hold-to-capture hint appears 3000 ms after start, the same threshold prepareCapture uses
     * to allow a capture.
     */
    public void playVideo() {
        mVideoView.start();
        mVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFragment.animateShutterHint(true);
            }
        }, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The saved position is used by the prepared listener on the next prepare, which then
        // keeps playing instead of pausing.
        mSeekTo = mVideoView.getCurrentPosition();
    }

    //
    // CameraXFragment.CameraXFragmentContainer implementation
    //

    @Override
    public View createPreviewView() {
        mVideoView = new VideoView(getActivity());

        // Loops from 3000 ms rather than from 0, so repeats stay inside the part where capture is
        // allowed. SEEK_CLOSEST (API 26+) seeks to the exact frame instead of the nearest sync
        // frame.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mp.seekTo(3000, MediaPlayer.SEEK_CLOSEST);
                } else {
                    mVideoView.seekTo(3000);
                }
                mp.start();

            }
        });
        mVideoView.setOnPreparedListener(mVideoPreparedListener);
        return mVideoView;
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {
        mDemoStageLabel = new Label(getActivity());
        mDemoStageLabel.setStyle(StyleGuide.Style.H5);
        mDemoStageLabel.setColor(StyleGuide.COLOR.PRIMARY);
        toolbar.setCenterView(mDemoStageLabel);
    }

    @Override
    public void setupBottomBarLeftBtn(ViewGroup bar) {
    }

    private boolean mTookPhoto = false;

    @Override
    public boolean prepareCapture() {
        if (!mVideoView.isPlaying()) {
            return false;
        }
        if (mTookPhoto) {
            return false;
        }

        return mVideoView.getCurrentPosition() > 3000;
    }

    /**
     * Time of the latest shutter press; abortCapture sets it to 0 on release.
     */
    private long mCaptureStart;

    @Override
    public void capture() {
        final long captureStart = System.currentTimeMillis();
        mCaptureStart = captureStart;

        mVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCaptureStart == 0 || System.currentTimeMillis() - mCaptureStart < 600) {
                    return;
                }
                if (captureStart != mCaptureStart) {
                    return;
                }
                mTookPhoto = true;
                // The photo asset shares the video's name with a .jpg extension.
                final String picAssetPath = mVideoPath.replace(".mp4", ".jpg");

                final File picFile = Library.newPhotoFile(demoAlbumFile);
                try (InputStream is = getActivity().getAssets().open(picAssetPath)) {
                    // The bytes go to a temp file first and are renamed afterwards, so picFile
                    // only appears once fully written.
                    File tempFile = FileUtils.tempForFile(picFile);
                    try (OutputStream os = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) > 0) {
                            os.write(buffer, 0, bytesRead);
                        }
                    }

                    if (!tempFile.renameTo(picFile)) {
                        Log.e("CameraXDemoController", "Unable to save picture to : " + picFile);
                    }
                } catch (Exception e) {
                    Log.e("CameraXDemoController", "Unable to take demo photo.", e);
                    // mTookPhoto is already true here, so after a failed copy no further capture
                    // is allowed until prepareVideo resets it.
                    return;
                }

                mVideoView.pause();
                mSeekTo = 0;

                // After a 400 ms pause the fragment animates the photo with fromCamera true; its
                // end runnable broadcasts CameraDone.
                mVideoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFragment.onPictureTaken(picFile, new Runnable() {
                            @Override
                            public void run() {
                                LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent("CameraXActivity.CameraDone"));
                            }
                        }, true);
                        // Detection runs on a separate thread, using the same shooting flags as
                        // the resources.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean shootingNegative = Application.get().getResources().getBoolean(R.bool.shootingNegative);
                                boolean shootingJustOne = Application.get().getResources().getBoolean(R.bool.shootingJustOne);
                                Album.runDetectionForShots(Application.get(), Collections.singletonList(picFile.getAbsolutePath()), shootingNegative, shootingJustOne, null);
                            }
                        }).start();
                    }
                }, 400);
            }
        }, 650);

        EventLogger.logEvent("ONBOARD_TAKE_PHOTO_STAGE_" + (mDemoStage + 1));
    }

    @Override
    public void abortCapture() {
        mCaptureStart = 0;
    }

    @Override
    public QuadPostProcessor getPostProcessor() {
        // Returning null makes the fragment skip setQuadPostProcessor on the fancy view.
        return null;
    }


    @Override
    public boolean isDemoMode() {
        return true;
    }

}
