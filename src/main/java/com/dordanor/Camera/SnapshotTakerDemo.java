package com.dordanor.Camera;

import android.net.Uri;
import android.os.SystemClock;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Views.VideoView;

import java.io.File;

/**
 * Camera stand-in for the onboarding demo: an asset video plays in place of the live preview, and
 * a held shutter "captures" the still that ships next to the video ("DemoPhone.mp4" comes with
 * "DemoPhone.jpg").
 */
public class SnapshotTakerDemo extends SnapshotTaker {

    /**
     * Shots are refused during the first seconds of a clip, while the phone is still moving in.
     */
    private static final long MIN_PLAY_BEFORE_CAPTURE_MS = 3000;
    /**
     * How long the shutter must be held before the still is taken.
     */
    private static final long HOLD_TO_CAPTURE_MS = 650;

    private final VideoView mVideoView;
    private String mVideoName;
    private boolean mVideoReady;
    private boolean mTookPhoto;
    private boolean mCaptureStarted;
    private long mPlayStartTime;

    private final Runnable mCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            capture();
        }
    };

    public SnapshotTakerDemo(VideoView videoView, Callbacks callbacks) {
        super(videoView, callbacks);
        mVideoView = videoView;
    }

    /**
     * Loads the asset clip, looping, and keeps it paused until playVideo. Each clip allows one
     * shot.
     */
    public void setupVideo(String assetName) {
        // A capture still pending from the previous clip is dropped before the state is reset, or
        // it would run under the new clip's name.
        mHandler.removeCallbacks(mCaptureRunnable);
        mVideoName = assetName;
        mTookPhoto = false;
        mCaptureStarted = false;
        // A zero start time means the clip is not playing, and prepareCapture refuses until
        // playVideo.
        mPlayStartTime = 0;

        String path = FileUtils.pathForAsset(assetName, mVideoView.getContext());
        // Without the asset the clip stays not ready, and playVideo and prepareCapture do nothing.
        if (path == null) {
            mVideoReady = false;
            return;
        }
        mVideoView.setup(Uri.fromFile(new File(path)), true);
        mVideoReady = true;
    }

    public void playVideo() {
        if (!mVideoReady) {
            return;
        }
        mVideoView.resume();
        // uptimeMillis only moves forward, so a change of the wall clock cannot open or close the
        // capture window.
        mPlayStartTime = SystemClock.uptimeMillis();
        mCallbacks.onCaptureStarted();
    }

    public void stopDemoVideo() {
        mHandler.removeCallbacks(mCaptureRunnable);
        mPlayStartTime = 0;
        if (mVideoReady) {
            mVideoReady = false;
            mVideoView.teardown();
        }
    }

    @Override
    protected boolean open(int desiredPreviewWidth, int desiredPreviewHeight, CameraPosition position) {
        return true;
    }

    @Override
    protected void close(CameraError error) {
        mHandler.removeCallbacks(mCaptureRunnable);
        // A clip paused here must go through playVideo again, and wait the full 3 s, before a shot
        // is allowed.
        mVideoView.pause();
        mPlayStartTime = 0;
    }

    @Override
    public boolean prepareCapture() {
        if (!mVideoReady || mTookPhoto || mPlayStartTime == 0 || !mVideoView.isPlaying()) {
            return false;
        }
        // For example, played at 10000 ms and pressed at 12500 ms gives 2500 ms, so the shot is
        // refused; pressed at 13000 ms, it is allowed.
        return SystemClock.uptimeMillis() - mPlayStartTime >= MIN_PLAY_BEFORE_CAPTURE_MS;
    }

    @Override
    public void takePicture() {
        mHandler.removeCallbacks(mCaptureRunnable);
        // Pending runs are cleared first, so repeated presses leave one capture. It fires 650 ms
        // after the press unless abortCapture removes it.
        mHandler.postDelayed(mCaptureRunnable, HOLD_TO_CAPTURE_MS);
    }

    /**
     * Releasing the shutter before the hold time cancels the shot.
     */
    @Override
    public boolean abortCapture() {
        // Once capture has run, the copy is under way and the release can no longer stop it.
        if (mCaptureStarted) {
            return false;
        }
        mHandler.removeCallbacks(mCaptureRunnable);
        return true;
    }

    private void capture() {
        // Set first, so a release from now on is refused until the copy succeeds or fails.
        mCaptureStarted = true;
        mTookPhoto = true;
        mVideoView.pause();
        mPlayStartTime = 0;

        // Every ".mp4" in the name is replaced, which is how the still's asset is found.
        final String photoAsset = mVideoName.replace(".mp4", ".jpg");
        final File targetFile = mCallbacks.newPictureFile();
        // The shutter feedback comes before the copy, which runs on the promise's worker.
        mCallbacks.onShutterClick();

        new Promise<File>() {
            @Override
            protected File execute() throws Throwable {
                String photoPath = FileUtils.pathForAsset(photoAsset, mVideoView.getContext());
                if (photoPath == null) {
                    throw new Exception("Missing demo photo " + photoAsset);
                }
                // Written atomically, so the shot never appears half written
                if (!FileUtils.atomicCopyFile(new File(photoPath), targetFile)) {
                    throw new Exception("Unable to save demo photo to " + targetFile);
                }
                return targetFile;
            }
        }.onSuccess(new Promise.SuccessCallback<File>() {
            @Override
            public void onSuccess(File result) {
                mCaptureStarted = false;
                mCallbacks.onSnapshotTaken(result);
            }
        }).onError(new Promise.Callback<File>() {
            @Override
            public void run() {
                mCaptureStarted = false;
                mCallbacks.onError(CameraError.SAVE);
            }
        }).runAsync();
    }
}
