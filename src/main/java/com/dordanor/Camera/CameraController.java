/*
 * Runs a full-screen camera screen that captures photos, or imports JPEGs chosen in a document
 * picker, into an album folder and feeds each new file to an AlbumProcessor. onResume and
 * onGrantedPermissions call startCamera, which builds a SnapshotTaker once the preview surface
 * exists. CameraLiveView's callback then drives prepareCapture and takePicture, and
 * SnapshotTaker.Callbacks reports each saved file back to this controller. The mTakingPicture flag
 * blocks overlapping captures. mCanCancel turns false after the first photo, and from then on
 * back, done and thumbnail taps finish processing instead of discarding the screen. setAlbumFile
 * must be called before the first willAppear, because init builds the processor from that file. In
 * demo mode a SnapshotTakerDemo plays a video instead of opening the camera.
 */
package com.dordanor.Camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.dordanor.Album.BaseAlbumController;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.FileUtils;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.VideoView;
import com.dordanor.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class CameraController extends Controller {
    /**
     * Plays only the shutter click in onShutterClick; mShutterSoundId stays 0 if the constructor
     * fails to load the asset.
     */
    private SoundPool mSoundPool = new SoundPool.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()).build();
    private int mShutterSoundId;
    private CameraLiveView mPreviewView;
    private SnapshotTaker mSnapshotTaker;
    /**
     * Makes sure onGrantedPermissions schedules the shutter tutorial at most once; playDemoVideo
     * also sets it so the two schedules don't both fire.
     */
    private boolean mAlreadyShowedTip;
    private File mAlbumFile;
    private BaseAlbumController mAlbumController;
    /**
     * Set when every permission is denied; afterPop then shows a plain notice.
     */
    private boolean mDeniedPermission;
    /**
     * Set when the permission request cannot proceed; afterPop then offers to open system
     * settings.
     */
    private boolean mBlockedPermission;
    private AlbumProcessor mAlbumProcessor;
    private LoadingFragment mLoadingFragment = new LoadingFragment();
    /**
     * True until the first photo starts an album fix; while true, back pops without processing and
     * the done and thumbnail taps are ignored.
     */
    private boolean mCanCancel = true;
    private int mCapturedPreviewSize;
    private boolean mTakingPicture;
    private boolean mNegativeMode;
    private boolean mJustOneMode;
    private boolean mSlidesMode;
    /**
     * When true, the next willDisappear leaves the camera running and clears the flag.
     */
    private boolean mDontStopCamera;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the
     * controller.
     */
    private Handler mMainThreadHandler;
    private boolean mDemoMode;
    private int mDemoStage;
    private CameraFancyAnimationView mCameraFancyAnimationView;
    private static final int INTENT_RESULT_IMPORT_PHOTOS = 475;

    public boolean isFancyAnimRunning() {
        return mCameraFancyAnimationView.isAnimRunning();
    }

    /**
     * Copies the content stream into a temporary file beside the destination and renames it
     * afterwards, so the destination name only appears once the copy is complete. newPictureFile
     * also bumps the persisted ShotsCount, so imports count as shots.
     */
    private File importOneFile(Uri data) throws Exception {
        InputStream input = getActivity().getContentResolver().openInputStream(data);
        File destFile = mSnapshotTakerCallbacks.newPictureFile();
        File tempFile = FileUtils.tempForFile(destFile);
        OutputStream output = new FileOutputStream(tempFile);
        try {

            // Copies in 1 KB chunks until read reports no more bytes.
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
            }
        } finally {
            output.close();
        }
        // The rename happens only after the stream is closed, so a partly written file never
        // carries the final name.
        tempFile.renameTo(destFile);
        EventLogger.logEvent("IMPORT_PHOTO");
        return destFile;
    }

    /**
     * Imports each URI in order on the calling thread; an exception from any item stops the loop
     * and propagates, but files already copied stay in the album. Imported files skip
     * onSnapshotTaken, so no thumbnail or animation is shown for them.
     */
    private void importMany(@NonNull ClipData clipData) throws Exception {
        for (int i = 0; i < clipData.getItemCount(); i++) {
            importOneFile(clipData.getItemAt(i).getUri());
        }
        // Runs the fix and done() on the handler's thread after the current work, which finishes
        // processing and leaves the screen.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mAlbumProcessor.fixAlbum();
                done();
            }
        });

    }

    /**
     * Returns true only when this request code's import succeeded; other request codes return
     * false so the caller can route them elsewhere.
     */
    public boolean onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == INTENT_RESULT_IMPORT_PHOTOS) {
            // Re-enables the import button that the click handler disabled, whether or not a
            // result came back.
            mPreviewView.getBottomStrip().getImportButton().setEnabled(true);
            if (data == null) {
                return false;
            }
            try {
                // A multi-selection arrives as ClipData and a single pick as getData; a single
                // file goes through onSnapshotTaken exactly like a captured shot.
                if (data.getClipData() != null) {
                    importMany(data.getClipData());
                } else if (data.getData() != null) {
                    File newFile = importOneFile(data.getData());
                    mSnapshotTakerCallbacks.onSnapshotTaken(newFile);
                } else {
                    return false;
                }
            } catch (Exception e) {
                PopupMessageDialogFragment.showErrorMessage(getActivity(), e.getLocalizedMessage());
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Opens the system document picker limited to JPEGs with multiple selection allowed; the
     * result comes back through onActivityResult with INTENT_RESULT_IMPORT_PHOTOS.
     */
    private void importPhotos() {
        Intent openDocumentIntent = new Intent();
        openDocumentIntent.setType("image/jpeg");

        openDocumentIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        openDocumentIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg"});
        openDocumentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        getActivity().startActivityForResult(Intent.createChooser(openDocumentIntent, "Select Picture"), INTENT_RESULT_IMPORT_PHOTOS);
    }

    /**
     * Reports success when there is no taker to abort; otherwise it releases the capture lock and
     * returns the taker's own result.
     */
    private boolean abortCapture() {
        if (mSnapshotTaker == null) {
            return true;
        }
        setTakingPicture(false);
        return mSnapshotTaker.abortCapture();

    }

    public boolean isTakingPicture() {
        return mTakingPicture;
    }

    /**
     * Acts only on a real change, so calling it with false twice schedules the shutter hint once;
     * each end of a capture schedules the hint again.
     */
    private void setTakingPicture(boolean takingPicture) {
        if (mTakingPicture != takingPicture) {
            mTakingPicture = takingPicture;
            if (!mTakingPicture) {
                mPreviewView.scheduleShutterHint();
            }
        }
    }

    @Override
    protected View createView() {
        // The fancy animation view is only created when the FancyAnim preference is set or in demo
        // mode, so mCameraFancyAnimationView may be null elsewhere.
        mPreviewView = new CameraLiveView(getActivity(), mDemoMode, mNegativeMode);
        mCapturedPreviewSize = mPreviewView.getBottomStrip().getPreviewSize();
        boolean demoMode = mDemoMode;
        final boolean showFancyAnimation = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false) ||
                demoMode;//Enable fancy anim in demo mode
        // Pushes the content below the window's top inset.
        mPreviewView.setPadding(0, UIUtils.getWindowTopMargin(getActivity()), 0, 0);

        if (showFancyAnimation) {
            mCameraFancyAnimationView = new CameraFancyAnimationView(getActivity(), mDemoMode, mDemoStage);
            mPreviewView.setFancyAnimView(mCameraFancyAnimationView);
            mPreviewView.addView(mCameraFancyAnimationView);
        }

        // Captured so the anonymous callback's abortCapture can reach the outer method, which its
        // own same-named method would otherwise shadow.
        final CameraController controller = this;

        mPreviewView.setCallback(new CameraLiveView.Callback() {
            @Override
            public void takePicture() {
                mSnapshotTaker.takePicture();
            }

            @Override
            public boolean prepareCapture() {
                // Refuses while a capture is running or before the taker exists; on success it
                // sets the lock so a second tap is rejected until onSnapshotTaken, onError or
                // abort clears it.
                if (!mTakingPicture && mSnapshotTaker != null && mSnapshotTaker.prepareCapture()) {
                    setTakingPicture(true);
                    return true;
                }
                return false;
            }

            @Override
            public boolean abortCapture() {
                return controller.abortCapture();
            }

            @Override
            public void changedFullScreen() {

            }

            @Override
            public void onSnapshotTaken() {

            }
        });

        mPreviewView.getBottomStrip().getImportButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to prevent launching the picker twice; onActivityResult re-enables it.
                v.setEnabled(false);
                importPhotos();
            }
        });

        mPreviewView.getDoneButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done only works after the first photo has started processing.
                if (!mCanCancel) {
                    done();
                }
            }
        });

        mPreviewView.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });

        mPreviewView.getBottomStrip().getSavedPictureView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the thumbnail finishes only after the first photo and never in demo
                // mode.
                if (!mCanCancel && !mDemoMode) {
                    done();
                }
            }
        });

        mPreviewView.addOnSizeChangedListener(new BaseLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(BaseLayout view, int w, int h, int oldw, int oldh) {
            }
        });
        return mPreviewView;
    }

    /**
     * Runs after every snapshot; locking mCanCancel means back now finishes processing rather than
     * discarding the captured photos.
     */
    private void startAlbumFix() {
        mAlbumProcessor.fixAlbum();
        mPreviewView.showDoneButton();
        mCanCancel = false;

    }

    @Override
    public String[] requiredPermissions() {
        return new String[] { Manifest.permission.CAMERA };
    }

    private void showCameraTutorial() {
        mPreviewView.showShutterHint();
    }

    private SnapshotTaker.Callbacks mSnapshotTakerCallbacks = new SnapshotTaker.Callbacks() {
        @Override
        public void onCaptureStarted() {
            // When capture starts, fades in the bottom strip and toolbar and fades out the hint.
            mPreviewView.alphaAnimation(mPreviewView.getBottomStrip(), 1.0f).start();
            mPreviewView.alphaAnimation(mPreviewView.getToolbar(), 1.0f).start();
            mPreviewView.alphaAnimation(mPreviewView.getHint(), 0.0f).start();
        }

        @Override
        public void onCaptureEnded() {
        }

        @Override
        public void onError(SnapshotTaker.CameraError error) {
            // Releases the capture lock so the user can try again.
            setTakingPicture(false);
            EventLogger.debugLog("Capture error: " + error.toString());
        }

        @Override
        public void onPreviewSizeChanged(int height, int width, int orientation) {
            ((PortraitTextureView) mPreviewView.getTextureView()).setTextureSize(height, width);
        }

        @Override
        public void onBacklightDetected() {
            if (mPreviewView != null) {
                mPreviewView.onBacklightDetected(/*backLightDetected=*/false);
            }
        }

        @Override
        public File newPictureFile() {
            // Increments and flushes the persisted ShotsCount unless in demo mode, then allocates
            // a new file in the album folder. For example, a stored count of 19 becomes 20 here,
            // and onSnapshotTaken then logs the 20 milestone.
            int shotsCount = Library.getDefaultUserPrefs().getInt("ShotsCount", 0);
            if (!mDemoMode) {
                Library.getDefaultUserPrefs().put("ShotsCount", shotsCount + 1);
                Library.getDefaultUserPrefs().flush();
            }
            Log.d("dev", String.format("shots count: %d", Library.getDefaultUserPrefs().getInt("ShotsCount", 0)));
            return Library.newPhotoFile(mAlbumFile);
        }

        @Override
        public void onSnapshotTaken(final File file) {
            // Builds the thumbnail off the main thread, scaled to the larger side of the
            // saved-picture view, then shows it and, if enabled, animates the photo from the
            // preview into the thumbnail.
            final SavedPictureView savedPictureView = mPreviewView.getBottomStrip().getSavedPictureView();
            final Promise<Bitmap> thumbBitmapPromise = new Promise<Bitmap>() {
                @Override
                protected Bitmap execute() {
                    final Bitmap bigThumbnailBp = UIUtils.createScaledBitmapFromPath(file.getAbsolutePath(), Math.max(savedPictureView.getHeight(), savedPictureView.getWidth()));
                    return bigThumbnailBp;
                }
            };
            thumbBitmapPromise.runAsync().onSuccess(new Promise.SuccessCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    savedPictureView.setBitmap(bitmap);
                    boolean showFancyAnimation = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false) || mDemoMode;//Enable fancy anim in demo mode
                    if (mPreviewView != null) {
                        mPreviewView.onBacklightDetected(/*backLightDetected=*/true);
                    }
                    if (mCameraFancyAnimationView != null && showFancyAnimation) {
                        View thumbView = mPreviewView.findViewById(BottomStripView.THUMB_VIEW_ID);

                        // Screen coordinates of the thumbnail; for example p = (40, 1800) with a
                        // 120×120 view gives Rect(40, 1800, 160, 1920) as the animation target.
                        int p[] = new int[2];
                        thumbView.getLocationOnScreen(p);
                        mCameraFancyAnimationView.setPhoto(file.getAbsolutePath(), getWindowLayout(), mPreviewView.getPreviewRect(), mPreviewView.getLiveRect(),
                                new Rect(p[0], p[1], p[0] + thumbView.getWidth(), p[1] + thumbView.getHeight()), mPreviewView.getTextureView());
                    }
                }
            }).onError(new Promise.Callback<Bitmap>() {
                @Override
                public void run() {
                    getPromise().getError().printStackTrace();
                }
            });
            // The album fix starts right away rather than waiting for the thumbnail promise.
            startAlbumFix();
            String fileName = file.getParentFile().getName() + "/" + file.getName();
            if (mDemoMode) {
                // The stage is logged 1-based: stage 0 logs ONBOARD_TAKE_PHOTO_STAGE_1.
                EventLogger.logEvent("ONBOARD_TAKE_PHOTO_STAGE_" + (mDemoStage + 1));
            } else {
                EventLogger.logEvent("TAKE_PHOTO", "Shot", fileName);
            }
            int cameraShotsCount = Library.getDefaultUserPrefs().getInt("ShotsCount", 0);
            // Milestone events fire only at exactly 20, 50 or 100 shots; demo shots never move the
            // count.
            if (cameraShotsCount == 20 || cameraShotsCount == 50 || cameraShotsCount == 100) {
                EventLogger.logEvent(String.format(Locale.ENGLISH, "TAKE_PHTO_%d", cameraShotsCount));
            }


            // Releases the capture lock last, after the album fix has been queued.
            setTakingPicture(false);
        }

        @Override
        public void onShutterClick() {
            // Plays at full left and right volume with priority 1, no loop and normal rate.
            mSoundPool.play(mShutterSoundId, 1, 1, 1, 0, 1);
            mPreviewView.performShutterAnimation();
            mPreviewView.onSnapshotTaken();
        }
    };

    /**
     * onProgress updates the loading dialog, and onTerminated closes it and moves the user to the
     * processed album.
     */
    private final AlbumProcessor.Callbacks mProcessorCallbacks = new AlbumProcessor.Callbacks() {
        @Override
        public void onProgress(String message) {
            mLoadingFragment.setText(message);
        }

        @SuppressLint("CommitTransaction")
        @Override
        public void onTerminated(Album process) {
            if (mLoadingFragment.isVisible()) {
                // Allows dismissal even after the activity has saved its state.
                mLoadingFragment.dismissAllowingStateLoss();
            }


            ControllerStack stack = getControllerStack();
            // A missing stack means this controller has already been removed, so there is nowhere
            // to navigate.
            if (stack == null) {
                return;
            }

            // When opened from an existing album, that album is reloaded and the stack is popped
            // back to it; otherwise a new album controller is created for the processed album's
            // file.
            if (mAlbumController != null) {
                mAlbumController.reloadAlbum(process);
                stack.popTo(mAlbumController);
                mAlbumController.showAlbumSavedPopup(false);
            } else {
                BaseMainActivity activity = (BaseMainActivity) getActivity();
                BaseAlbumController controller = activity.createAlbumController(process.getFile());

                // if we are the top, replace with fade transition
                if (isTopController()) {
                    stack.replace(controller, ControllerStack.fadeTransition());
                } else {
                    // otherwise replace this controller together with the one above it
                    stack.replaceN(2, controller, ControllerStack.fadeTransition());
                }
                controller.showAlbumSavedPopup(true);
            }
        }
    };

    /**
     * Reads the negative, just-one and slides shooting modes from resources; if the shutter sound
     * fails to load, the error is only logged and the camera runs silently.
     */
    public CameraController(BaseActivity activity, boolean demoMode) {
        super(activity);
        mMainThreadHandler = new Handler();
        mDemoMode = demoMode;
        mNegativeMode = getActivity().getResources().getBoolean(R.bool.shootingNegative);
        mJustOneMode = getActivity().getResources().getBoolean(R.bool.shootingJustOne);
        mSlidesMode = getActivity().getResources().getBoolean(R.bool.shootingSlides);
        setKeepScreenOn(true);
        setNavigationBarColor(Color.BLACK);
        setStatusBarColor(Color.WHITE);
        mLoadingFragment.setBackDisabled(true);

        try {
            mShutterSoundId = mSoundPool.load(activity.getAssets().openFd("shutter.wav"), 1);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Failed loading shutter sound: " + e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing while a running taker exists; a paused one is replaced by a fresh instance in
     * normal mode. The demo taker is created at once over the VideoView, while the real camera
     * waits until the preview surface texture exists.
     */
    private void startCamera() {
        if (mSnapshotTaker != null && !mSnapshotTaker.isPaused()) {
            return;
        }
        if (mDemoMode) {
            mSnapshotTaker = new SnapshotTakerDemo((VideoView)mPreviewView.getTextureView(), mSnapshotTakerCallbacks);
        } else {
            Runnable startupSequence = new Runnable() {
                @Override
                public void run() {
                    mSnapshotTaker = SnapshotTaker.newSnapshotTaker((PortraitTextureView) mPreviewView.getTextureView(), mNegativeMode, mSlidesMode, mSnapshotTakerCallbacks);
                    mSnapshotTaker.resume(mPreviewView.getWidth(), mPreviewView.getHeight(), SnapshotTaker.CameraPosition.BACK);
                }
            };

            TextureView textureView = (PortraitTextureView) mPreviewView.getTextureView();
            if (textureView.getSurfaceTexture() != null) {
                startupSequence.run();
            } else {
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        // Posting defers the startup until after the surface callback returns.
                        new Handler().post(startupSequence);
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        // Returning true tells TextureView to release the surface texture itself.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    }
                });

            }
        }
    }

    @Override
    public void willDisappear() {
        // The flag skips exactly one pause and is then cleared.
        if (mDontStopCamera) {
            mDontStopCamera = false;
            super.willDisappear();
            return;
        }


        if (mSnapshotTaker != null) {
            mSnapshotTaker.pause();
        }
        try {
            // Sustained performance mode exists only from API 24; any failure toggling it is
            // ignored.
            if (Build.VERSION.SDK_INT >= 24) {
                getActivity().getWindow().setSustainedPerformanceMode(false);
            }
        } catch (Exception e) {

        }
        super.willDisappear();
    }

    /**
     * Runs on every willAppear. Orientation is forced to 0 in demo mode. Setup that must happen
     * once (hiding done, the white background, the hidden hint and the AlbumProcessor) is limited
     * to the first appearance, and mAlbumFile must already be set.
     */
    public void init() {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                getActivity().getWindow().setSustainedPerformanceMode(true);
            }
        } catch (Exception e) {

        }

        int orientation = getOrientation();
        if (mDemoMode) {
            orientation = 0;
        }
        mPreviewView.setRotation(orientation, false);
        if (mSnapshotTaker != null) {
            mSnapshotTaker.setScreenRotation(orientation);
        }


        if (!isReappearing()) {
            mPreviewView.hideDoneButton();
            this.getView().setBackgroundColor(Color.WHITE);
            mPreviewView.getHint().setAlpha(0.0f);
            if (mAlbumProcessor != null) {
                // A processor left over on a first appearance means this instance is being reused,
                // which is rejected.
                throw new RuntimeException("Reusing an existing camera controller");
            }
            mAlbumProcessor = new AlbumProcessor(mAlbumFile.getAbsolutePath(), CloudUploader.getInstance(), mNegativeMode, mJustOneMode, mProcessorCallbacks);

        }
    }

    @Override
    public void willAppear() {
        super.willAppear();
        EventLogger.logEvent("OPEN_CAMERA");
        init();
    }

    @Override
    public void onPause() {
        // Pausing here makes the next startCamera build a new taker.
        if (mSnapshotTaker != null) {
            mSnapshotTaker.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    public void setAlbumFile(File file) {
        mAlbumFile = file;
    }

    public void setAlbumController(BaseAlbumController albumController) {
        mAlbumController = albumController;
    }

    private void done() {
        // The dialog is shown only when fixes are still pending, and the isAdded check keeps
        // repeated taps from adding it twice; terminate later leads to onTerminated.
        if (mAlbumProcessor.hasPendingFixes() && !mLoadingFragment.isAdded()) {
            mLoadingFragment.show(getActivity().getSupportFragmentManager(), "CAMERA_FIXING");
        }
        mAlbumProcessor.terminate();
    }

    /**
     * Always consumes back so performBack decides between leaving and finishing.
     */
    @Override
    public boolean onBack() {
        performBack();
        return true;

    }

    /**
     * Before the first photo this just leaves the screen; afterwards it finishes processing and
     * lets onTerminated navigate.
     */
    public void performBack() {
        if (mCanCancel) {
            getControllerStack().pop();
        } else {
            done();
        }

    }

    @Override
    public void onOrientationChanged(int oldOrientation, int newOrientation) {
        super.onOrientationChanged(oldOrientation, newOrientation);

        if (mSnapshotTaker != null) {
            mSnapshotTaker.setScreenRotation(newOrientation);
        }

        // The rotation is animated only while the screen is visible.
        mPreviewView.setRotation(newOrientation, isVisible());
        if (mCameraFancyAnimationView != null) {
            mCameraFancyAnimationView.setOrientation(newOrientation);
        }
    }

    @Override
    public void onDeniedPermissions(boolean all) {
        super.onDeniedPermissions(all);
        // Only a full denial closes the screen.
        if (all) {
            mDeniedPermission = true;
            performBack();
        }
    }

    @Override
    protected boolean showPermissionDeniedDialog() {
        // Suppresses the base dialog; afterPop shows this screen's own message instead.
        return false;
    }

    @Override
    public void afterPop() {
        super.afterPop();
        // A full denial takes precedence over a blocked request when both flags are set.
        if (mDeniedPermission) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(StringsLocalizer.Localize("Please grant the app permissions in order to continue"))
                    .setPositiveButton(StringsLocalizer.Localize("OK"), null)
                    .show();
        } else if (mBlockedPermission) {
            String message = StringsLocalizer.Localize("Please grant the app permissions in order to continue");
            new AlertDialog.Builder(getActivity()).setMessage(message)
                    .setPositiveButton(StringsLocalizer.Localize("OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().openSystemSettings();
                        }
                    })
                    .setNegativeButton(StringsLocalizer.Localize("Close"), null)
                    .show();
        }
    }

    @Override
    protected void requestPermissionsIfNeeded() {
        // The runnable runs when the activity cannot complete the request; it marks the permission
        // as blocked so afterPop offers system settings.
        getActivity().requestPermissionsIfNeeded(this, new Runnable() {
            @Override
            public void run() {
                mBlockedPermission = true;
                performBack();
            }
        });
    }

    public void onGrantedPermissions(boolean forced) {
        super.onGrantedPermissions(forced);
        // Forces a fresh layout so the preview has real dimensions before startCamera passes them
        // to resume.
        mPreviewView.requestLayout();
        mPreviewView.postInvalidateOnAnimation();
        startCamera();
        if (!mAlreadyShowedTip && !mDemoMode) {
            mAlreadyShowedTip = true;
            // Shows the shutter tutorial once, 500 ms after the grant, never in demo mode.
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCameraTutorial();
                }
            }, 500);
        }
    }

    /**
     * createView reads mDemoStage, so a stage set before the view exists still reaches the fancy
     * view through its constructor.
     */
    public void setDemoStage(int demoStage) {
        mDemoStage = demoStage;
        mPreviewView.setDemoStage(demoStage);
        if (mCameraFancyAnimationView != null) {
            mCameraFancyAnimationView.setDemoStage(demoStage);
        }
    }

    public void prepareDemoVideo(String videoPath, Runnable endRunnable) {
        // The demo methods cast to SnapshotTakerDemo, so they apply only in demo mode after
        // startCamera has run; the fancy view used here always exists in demo mode.
        SnapshotTakerDemo snapshotTaker = (SnapshotTakerDemo)mSnapshotTaker;
        snapshotTaker.setupVideo(videoPath);
        mCameraFancyAnimationView.setEndRunnable(endRunnable);
    }

    public void playDemoVideo() {
        SnapshotTakerDemo snapshotTaker = (SnapshotTakerDemo)mSnapshotTaker;
        snapshotTaker.playVideo();
        mAlreadyShowedTip = true;
        // Shows the tutorial 3 seconds into the demo video; setting mAlreadyShowedTip stops
        // onGrantedPermissions from scheduling another.
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showCameraTutorial();
            }
        }, 3000);
    }

    public void stopDemoVideo() {
        SnapshotTakerDemo snapshotTaker = (SnapshotTakerDemo)mSnapshotTaker;
        snapshotTaker.stopDemoVideo();
    }

}
