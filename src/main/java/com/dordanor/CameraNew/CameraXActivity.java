/*
 * Runs a full-screen camera screen that shoots or imports JPEG photos into an album folder passed
 * in the launching intent, then post-processes the album and closes. onCreate hosts a
 * CameraXFragment that gets its preview view, toolbar and bottom bar from this activity through
 * the container callbacks. onStart checks the camera permission and binds a CameraX preview and
 * still-capture use case. Each capture is written to a new photo file on a small thread pool,
 * handed to the fragment and followed by AlbumProcessor.fixAlbum; imports from the document picker
 * use the same file path. Done, the thumbnail or a finished multi-import calls processAndFinish,
 * and the processor's onTerminated callback broadcasts BROADCAST_CAMERA_DONE and finishes the
 * activity.
 */
package com.dordanor.CameraNew;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Outline;
import android.graphics.drawable.RippleDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.extensions.ExtensionMode;
import androidx.camera.extensions.ExtensionsManager;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.florent37.viewtooltip.ViewTooltip;
import com.google.common.util.concurrent.ListenableFuture;
import com.dordanor.Application;
import com.dordanor.Camera.AlbumProcessor;
import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the fragment's container, building its views and receiving capture requests, and as the
 * listener for quad post-processing results, which decide whether the activity finishes.
 */
public class CameraXActivity extends AppCompatActivity implements CameraXFragment.CameraXFragmentContainer,
        QuadPostProcessor.QuadProcessingListener {

    /**
     * Local broadcast sent through LocalBroadcastManager both when post-processing succeeds and
     * when the album processor terminates, just before the activity finishes.
     */
    public static final String BROADCAST_CAMERA_DONE = "CameraXActivity.CameraDone";

    /**
     * Size of the capture thread pool, which bounds how many captured images are encoded and
     * written to disk at the same time.
     */
    private static final int CAPTURE_BUF_COUNT = 2;
    /**
     * Generated once when the class loads, so every instance in the process uses the same id.
     */
    private static final int CONTENT_VIEW_ID = View.generateViewId();
    /**
     * Ids used to find and remove the single overlay view and the single permission memo, so
     * neither is added twice.
     */
    private static final int OVERLAY_ID = View.generateViewId();
    private static final int NO_PERMISSION_ID = View.generateViewId();
    /**
     * Intent extra holding the album directory as a serializable File; it must be present, because
     * onCreate builds the album processor from its absolute path.
     */
    public static final String EXTRA_ALBUM_FILE = "AlbumFile";
    /**
     * Preference flag stored once the focus tip dialog has been opened; while it is unset,
     * startCamera shows the focus tooltip.
     */
    public static final String PREF_FOCUS_TIP = "FocusTipShown";

    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult to pick out this
     * activity's own requests.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1662;
    private static final int INTENT_RESULT_IMPORT_PHOTOS = 475;

    private CameraXFragment mFragment;
    private ExecutorService mCaptureExecutor;
    private OrientationEventListener mOrientationListener;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private PreviewView previewView;
    private Preview mPreviewUseCase;
    /**
     * Null until the camera is bound; prepareCapture reports false until then, and the orientation
     * listener skips it.
     */
    private ImageCapture imageCapture;

    private final LoadingFragment mLoadingFragment = new LoadingFragment();
    private File mAlbumFile = null;
    /**
     * Last snapped device orientation in degrees, one of 0, 90, 180 or 270; each sensor event is
     * compared with it, so the fragment and capture rotation update only on a change.
     */
    private int mOrientation = 0;
    /**
     * True once a photo has been saved in this session, and reset by a post-processing result or
     * an error; updateDoneButton derives the Done and close button states from it.
     */
    private boolean isPictureTaken = false;
    /**
     * Read from a boolean resource; when set, the camera holds focus at its closest distance with
     * 2x zoom, captures favour quality, and the bottom bar shows a focus help button instead of
     * Import.
     */
    private boolean isZoomAndMacroShot = false;
    private AlbumProcessor mAlbumProcessor;
    private CameraControl mCameraControl;
    private CameraSelector mCameraSelector;
    private DrawableView mCloseBtn;
    private Label mDoneButton;
    private Label mImportButton;
    private ImageView mFocusBtn;
    private ViewTooltip.TooltipView mFocusTooltip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager has already restored the tagged fragment, so it is
        // reused and only its container reference is reattached; otherwise a fresh fragment is
        // created.
        mFragment = (CameraXFragment) getSupportFragmentManager().findFragmentByTag("CAMERA");

        if (savedInstanceState == null || mFragment == null) {
            mFragment = new CameraXFragment(this);
        } else {
            mFragment.setFragmentContainer(this);
        }

        // The content frame is created only when absent, giving the fragment a container with a
        // known id.
        FrameLayout v = findViewById(CONTENT_VIEW_ID);
        if (v == null) {
            v = new FrameLayout(this);
            v.setId(CONTENT_VIEW_ID);
            setContentView(v);
        }

        // Skips the add when the restored fragment is already attached, which would otherwise put
        // a second copy in the frame.
        if (!mFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(v.getId(), mFragment, "CAMERA").commit();
        }

        isZoomAndMacroShot = Application.get().getResources().getBoolean(R.bool.lockFocus);

        // A failure picking the best camera is logged, and the default back camera is used instead
        // so the screen still opens.
        try {
            mCameraSelector = CameraUtils.getBestCamera();
        } catch (Exception e) {
            EventLogger.logEvent("CAMERA_SELECT_ERR", "Msg", e.getMessage());
            Log.e("CameraXActivity", "Exception selecting camera " + e.getMessage());
            mCameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
        }
        mAlbumFile = (File) getIntent().getSerializableExtra(EXTRA_ALBUM_FILE);

        {
            // Transparent status bar with dark icons and content laid out beneath the system bars;
            // onStart then pads the fragment view by the bar heights.
            Window window = getWindow();
            int statusColor = 0x00000000;
            window.setStatusBarColor(statusColor);
            UIUtils.setLightStatusBar(window, true);
            UIUtils.layoutOverSystemBars(window, true);
        }

        mOrientationListener = new OrientationEventListener(getApplicationContext() ) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Rounds the raw angle to the nearest quarter turn: 100 gives 145 / 90 = 1, so 90;
                // 350 gives 395 / 90 = 4, so 360 % 360 = 0. An unknown reading of -1 gives 44 / 90
                // = 0.
                orientation = (orientation + 45) / 90 * 90 % 360;
                // Turns the device angle into a rotation index counted the other way round: 90
                // gives (360 - 90) % 360 / 90 = 3, 270 gives 1, and 0 gives 360 % 360 / 90 = 0.
                int rotation = (360 - orientation) % 360 / 90;
                if (orientation != mOrientation) {
                    mOrientation = orientation;
                    // For this one unlocalized app name the new orientation is recorded, but
                    // neither the capture rotation nor the fragment is updated.
                    if (Application.get().getUnLocalizedName().equals("Colorize")) return;
                    if (imageCapture != null)
                        imageCapture.setTargetRotation(rotation);
                    mFragment.setOrientation(orientation);
                }
            }
        };

        // Back cannot dismiss the loading dialog, so processing started by processAndFinish runs
        // until onTerminated dismisses it.
        mLoadingFragment.setBackDisabled(true);
        // Resolved asynchronously; startCamera and onStop both wait for it through listeners run
        // on the main thread.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        mAlbumProcessor = new AlbumProcessor(mAlbumFile.getAbsolutePath(), CloudUploader.getInstance(), getResources().getBoolean(R.bool.shootingNegative), getResources().getBoolean(R.bool.shootingJustOne), mProcessorCallbacks);
        mCaptureExecutor = Executors.newFixedThreadPool(CAPTURE_BUF_COUNT);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The listener is enabled only while started, since onStop disables it, and only when the
        // device can detect orientation.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }

        // The fragment view may not exist yet; when it does, padding keeps its content clear of
        // the bars drawn over it, and a tap on the thumbnail ends the session the same way Done
        // does.
        if (mFragment.getView() != null) {
            mFragment.getView().setPadding(0, UIUtils.getStatusBarHeight(), 0, UIUtils.getNavBarHeight(this));
            mFragment.getThumbnailView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    processAndFinish();
                }
            });
        }
        // Runs on every start, so coming back from the permission settings page checks the
        // permission again and rebinds the camera.
        requestCamera();
        EventLogger.logEvent("OPEN_CAMERA");
    }

    @Override
    public void onStop() {
        super.onStop();
        mOrientationListener.disable();
        // Releases the camera while stopped; the listener runs once the provider future has
        // resolved, and startCamera binds again on the next start.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraProviderFuture.get().unbindAll();
                } catch (ExecutionException | InterruptedException e) {
                    Log.w("CameraXActivity", "Error unbinding camera : " + e.getMessage());
                    EventLogger.debugEvent("CAMERA_X_UNBIND_ERR", "MSG", e.getMessage());
                }
            }
        }, ContextCompat.getMainExecutor(Application.get()));
    }

    @Override
    protected void onDestroy() {
        mFragment = null;
        super.onDestroy();
    }

    @Override
    public void finish() {
        // shutdown lets tasks already submitted finish but accepts no new ones; the null field is
        // what the capture callback checks to drop late images.
        if (mCaptureExecutor != null) {
            mCaptureExecutor.shutdown();
            mCaptureExecutor = null;
        }
        super.finish();
        // A fade transition replaces the default exit animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Ends the session through the album processor; the activity finishes in the processor's
     * onTerminated callback, not here. The loading dialog is shown only when fixes are pending,
     * and the isAdded check keeps a second call, such as Done after a thumbnail tap, from showing
     * it twice.
     */
    private void processAndFinish() {
        if (mAlbumProcessor.hasPendingFixes() && !mLoadingFragment.isAdded()) {
            mLoadingFragment.show(getSupportFragmentManager(), "CAMERA_FIXING");
        }
        mAlbumProcessor.terminate();
    }

    private void requestCamera() {
        // When the permission is already granted the camera starts at once and film strips are
        // shown; otherwise the system dialog answers through onRequestPermissionsResult.
        int status = ActivityCompat.checkSelfPermission(Application.get(), Manifest.permission.CAMERA);
        if (status == PackageManager.PERMISSION_GRANTED) {
            startCamera();
            CameraUtils.showHideFilmStrips(mFragment.getView(), true);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull final String permissions[],
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            boolean success;
            // One result is expected because one permission was requested; an empty array, which
            // Android returns when the request is interrupted, counts as denied.
            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
                success = true;
            } else {
                EventLogger.logEvent("CAMERAX_NO_PERMISSION");
                showNoPermissionMemo();
                success = false;
            }
            // Film strips are shown on success and hidden on denial.
            CameraUtils.showHideFilmStrips(mFragment.getView(), success);
        }
    }

    /**
     * Replaces the preview with a memo asking for the camera permission; its action opens the
     * app's permission settings. previewView must already exist from createPreviewView, since the
     * memo goes into its parent. While a memo is shown, later calls return at the id check.
     */
    public void showNoPermissionMemo() {
        HashMap<String, String> placeholders = new HashMap<>();
        if (findViewById(NO_PERMISSION_ID) != null) return;

        Log.d("CamDebug", "showNoPermissionMemo ");
        ViewGroup parent = (ViewGroup) previewView.getParent();
        previewView.setVisibility(View.GONE);
        // The placeholders replace tokens in the memo JSON loaded from assets, and {APP} in the
        // localized text becomes the app's localized name.
        placeholders.put("<ICON>", Application.get().getAssetsProvider().getMainAppIcon());
        placeholders.put("<TEXT>", StringsLocalizer.localize("<h5>Enable camera</h5><br><br>To enjoy the {APP} magic you need to enable its access to your camera.").replace("{APP}", Application.getLocalizedName()));

        View twView =  new NataliTaliMemo(this, AssetsUtils.loadJsonFromAssets(Application.get(), "memos/permission_missing.json", placeholders), new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                Utils.goToPermissionPage(CameraXActivity.this);
            }
        });
        twView.setId(NO_PERMISSION_ID);
        parent.addView(twView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Fragment camera controls stay off until startCamera turns them back on.
        mFragment.setCameraEnabled(false);
    }

    /**
     * Removes a memo left from an earlier denial, turns the fragment camera back on, and rebinds
     * use cases once the provider future resolves; unbinding first drops any earlier binding so
     * the new use cases replace it.
     */
    private void startCamera() {
        View twView = findViewById(NO_PERMISSION_ID);
        if (twView != null) {
            ViewGroup viewGroup = (ViewGroup) twView.getParent();
            viewGroup.removeView(twView);
        }
        mFragment.setCameraEnabled(true);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    cameraProvider.unbindAll();
                    bindCameraPreview(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    // A provider failure only shows a toast; the preview stays invisible because
                    // bindCameraPreview never ran.
                    Toast.makeText(Application.get(), "Error starting camera " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, ContextCompat.getMainExecutor(this));

        // The tooltip appears on each start until the focus help button has been tapped once, and
        // only in lock-focus mode, the one mode where mFocusBtn is created.
        boolean shouldShowFocusTip = !Library.getDefaultUserPrefs().getBoolean(PREF_FOCUS_TIP, false);
        if (isZoomAndMacroShot && shouldShowFocusTip) {
            mFocusTooltip = UIUtils.animateToolTip(mFocusBtn, ViewTooltip.Position.TOP, StringsLocalizer.localize("Can't focus?"));
        }
    }

    /**
     * Builds a preview and a still-capture use case and binds them to this activity's lifecycle,
     * so CameraX opens and closes the camera with it, then applies camera options. Runs on the
     * main thread from startCamera's listener and blocks there while waiting for the extensions
     * manager.
     */
    private void bindCameraPreview(@NonNull ProcessCameraProvider cameraProvider) throws ExecutionException, InterruptedException {
        previewView.setVisibility(View.VISIBLE);
        // COMPATIBLE makes PreviewView render through a TextureView instead of a SurfaceView.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // The down event must be claimed for the matching up event to arrive; focus
                    // starts on release, at the point where the finger lifted.
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The metering point factory maps view coordinates to sensor coordinates;
                        // mCameraControl is set by setCameraOptions at the end of this same
                        // method, before the main thread handles any touch.
                        MeteringPoint point = previewView.getMeteringPointFactory().createPoint(event.getX(), event.getY());
                        FocusMeteringAction focusMeteringAction = new FocusMeteringAction.Builder(point)
                                .build();
                        final ListenableFuture<FocusMeteringResult> result = mCameraControl.startFocusAndMetering(focusMeteringAction);
                        result.addListener(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The focus result is only logged; a failed focus leaves the
                                    // capture flow unchanged.
                                    Log.d("CamDebug", "Focus result " + result.get().isFocusSuccessful());
                                } catch (ExecutionException | InterruptedException e) {
                                    Log.w("CameraXActivity", "Error focusing camera " + e.getMessage());
                                }
                            }
                        }, ContextCompat.getMainExecutor(CameraXActivity.this));
                        return true;
                    default:
                        return false;
                }
            }
        });
        mPreviewUseCase = new Preview.Builder().build();
        mPreviewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
        ImageCapture.Builder builder = new ImageCapture.Builder();
        // Lock-focus mode favours image quality over capture latency.
        if (isZoomAndMacroShot) {
            builder.setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY);
        }
        // HDR availability for the chosen camera is only reported as an event; no extension is
        // applied to the bound camera.
        boolean supported = ExtensionsManager.getInstanceAsync(this, cameraProvider).get().isExtensionAvailable(mCameraSelector, ExtensionMode.HDR);
        EventLogger.logEvent("HDR_EXTENSION", "Supported", supported);

        // Asks CameraX for the largest available output size; setCameraToMaxResolution later logs
        // when the attached size differs from the largest JPEG size.
        builder.setResolutionSelector(new ResolutionSelector.Builder().setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY).build());
        imageCapture = builder.build();

        List<UseCase> useCases = new LinkedList<>();
        // Only use cases that are not already bound are passed to bindToLifecycle.
        if (!cameraProvider.isBound(mPreviewUseCase)) {
            useCases.add(mPreviewUseCase);
        }
        if (!cameraProvider.isBound(imageCapture)) {
            useCases.add(imageCapture);
        }
        Camera camera =
                cameraProvider.bindToLifecycle(this, mCameraSelector,
                        useCases.toArray(new UseCase[0]));
        setCameraOptions(camera);
    }

    /**
     * Stores the camera control used by tap-to-focus, checks the resolution, and in lock-focus
     * mode sets fixed closest focus and 2x zoom; outside that mode an empty option set is applied.
     */
    private void setCameraOptions(Camera camera) {
        mCameraControl = camera.getCameraControl();
        CaptureRequestOptions.Builder builder = new CaptureRequestOptions.Builder();
        Camera2CameraInfo camInfo = Camera2CameraInfo.from(camera.getCameraInfo());
        setCameraToMaxResolution(camInfo);
        if (isZoomAndMacroShot) {
            // requireNonNull throws when the characteristic is missing, which leaves this method
            // before any option is applied.
            int[] capabilities = Objects.requireNonNull(camInfo.getCameraCharacteristic(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES));

            boolean manualFocusSupported = false;
            for (int capability : capabilities) {
                // MANUAL_SENSOR is the capability required before the lens distance is set
                // directly.
                if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                    manualFocusSupported = true;
                    break;
                }
            }
            EventLogger.logEvent("MANUAL_FOCUS_SUPPORT", "Supported", manualFocusSupported);
            if (manualFocusSupported) {
                Float minFocusDistance = camInfo.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                if (minFocusDistance != null) {
                    // Autofocus is switched off and the lens held at
                    // LENS_INFO_MINIMUM_FOCUS_DISTANCE, which camera2 gives in diopters, so it is
                    // the closest focus the lens reaches; when the value is null autofocus stays
                    // on.
                    builder.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                    builder.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, minFocusDistance);
                }
            }
            // Zoom is applied in lock-focus mode even when manual focus is unsupported.
            mCameraControl.setZoomRatio(2);
        }

        // Camera2 interop applies the raw request keys on top of CameraX's own settings.
        Camera2CameraControl camera2CameraControl = Camera2CameraControl.from(mCameraControl);
        camera2CameraControl.addCaptureRequestOptions(builder.build());
    }

    /**
     * Finds the JPEG output size with the largest pixel area and logs an event when CameraX
     * attached another size; nothing here changes the camera configuration. Example: from
     * 4000x3000 (12,000,000 px) and 4032x2268 (9,144,576 px) the first is kept, because the
     * second's area difference is negative.
     */
    private void setCameraToMaxResolution(Camera2CameraInfo camInfo) {
        try {
            // A missing map, an empty size array or missing resolution info throws inside the try
            // and ends in the failure event.
            StreamConfigurationMap scalerMap = camInfo.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] outputSizes = scalerMap.getOutputSizes(ImageFormat.JPEG);
            Size maxRes = outputSizes[0];
            for (Size size : outputSizes) {
                Log.d("CamDebug", "Available camera resolution " + size.getWidth() + "x" + size.getHeight());
                // Only a strictly larger area replaces the current maximum, so among sizes of
                // equal area the first listed is kept.
                int areaDiff = size.getWidth() * size.getHeight() - maxRes.getWidth() * maxRes.getHeight();
                if (areaDiff > 0) {
                    Log.d("CamDebug", "Updating max resolution to " + size.getWidth() + "x" + size.getHeight());
                    maxRes = size;
                }
            }
            // The highest resolution is requested when the use case is built; a camera that
            // attached another one is logged.
            Size suggestedSize = imageCapture.getResolutionInfo().getResolution();
            if (!suggestedSize.equals(maxRes)) {
                EventLogger.logEvent("MANUAL_RESOLUTION", "Original", suggestedSize.getWidth() + "x" + suggestedSize.getHeight(), "Manual", maxRes.getWidth() + "x" + maxRes.getHeight());
            }
        } catch (Exception e) {
            Log.w("CameraXActivity", "Unable to manually set camera resolution: " + e.getMessage());
            EventLogger.logEvent("MANUAL_RESOLUTION_FAILED", "Reason", e.getMessage());
        }
    }

    /**
     * Opens the system document picker for JPEG files; multiple selection depends on a resource
     * flag, and the Import button stays disabled until onActivityResult turns it back on.
     */
    private void importPhotos() {
        Intent intent = new Intent();
        intent.setType("image/jpeg");

        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, Application.get().getResources().getBoolean(R.bool.allowImportMultiple));
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), INTENT_RESULT_IMPORT_PHOTOS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INTENT_RESULT_IMPORT_PHOTOS) {
            // Turned back on before any early return, so a cancelled or failed pick leaves the
            // button usable.
            mImportButton.setEnabled(true);
            // A cancelled picker returns no intent, which is logged as an import failure.
            if (data == null) {
                EventLogger.logEvent("IMPORT_FAILED", "Reason", "Result intent missing");
                return;
            }
            try {
                // Multiple selections arrive as ClipData and are imported on a background thread;
                // a single selection arrives as the data Uri and is copied on the main thread.
                if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    importMany(clipData);
                } else {
                    if (data.getData() == null) {
                        EventLogger.logEvent("IMPORT_FAILED", "Reason", "No data in result intent");

                        return;
                    }
                    File photo = importOneFile(data.getData());
                    // Imported photos skip the capture animation.
                    onPictureSaved(photo, false);
                }
            } catch (Exception e) {
                // Any exception during a single import shows its localized message in an error
                // popup.
                EventLogger.logEvent("IMPORT_FAILED", "Reason", "Exception", "Message", e.getMessage());
                PopupMessageDialogFragment.showErrorMessage(this, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Copies the content at the Uri into a new photo file of the album through a temporary file,
     * so the photo path holds a complete copy only after the rename. Each call counts as a shot,
     * because newPictureFile increments the persisted counter.
     */
    private File importOneFile(Uri uri) throws Exception {
        InputStream inputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            // swallow
        }
        // A FileNotFoundException and a null stream from the resolver both end here as a general
        // import failure.
        if (inputStream == null) {
            throw new Exception("Unable to import file: " + uri);
        }
        File photo = newPictureFile();
        File tmpFile = FileUtils.tempForFile(photo);
        try (OutputStream outputStream = new FileOutputStream(tmpFile)) {
            int count;
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns 0 or -1 at the end of the stream.
            while ((count = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, count);
            }
        }
        // A failed rename leaves the temporary file in place and reports failure.
        if (!tmpFile.renameTo(photo)) {
            throw new Exception("Unable to import photo");
        }
        EventLogger.logEvent("IMPORT_PHOTO");
        return photo;
    }

    /**
     * Shows the loading dialog, imports each picked item on a new thread and skips items that fail
     * without reporting them; afterwards the album is fixed and the session ended on the main
     * thread, so a multi-import always closes the camera.
     */
    private void importMany(ClipData clipData) {
        mLoadingFragment.show(getSupportFragmentManager(), "CAMERA_IMPORT");
        new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    try {
                        importOneFile(clipData.getItemAt(i).getUri());
                    } catch (Exception e) {
                        // ignore
                    }
                }
                ContextCompat.getMainExecutor(CameraXActivity.this).execute(new Runnable() {
                    @Override
                    public void run() {
                        mAlbumProcessor.fixAlbum();
                        processAndFinish();
                    }
                });
            }
        }).start();
    }

    /**
     * Increments and flushes the persisted ShotsCount before asking the library for a new file in
     * the album, so the counter counts imports as well as captures.
     */
    public File newPictureFile() {
        int shotsCount = Library.getDefaultUserPrefs().getInt("ShotsCount", 0);
        ++shotsCount;
        Library.getDefaultUserPrefs().put("ShotsCount", shotsCount);
        Library.getDefaultUserPrefs().flush();

        Log.d("DordanorCamera", String.format("shots count: %d", shotsCount));

        return Library.newPhotoFile(mAlbumFile);
    }

    /**
     * Once a picture exists, close is greyed and disabled, leaving Done, which processes the
     * album, as the way out; before that Done is disabled.
     */
    private void updateDoneButton() {
        mDoneButton.setEnabled(isPictureTaken);
        mCloseBtn.setDrawable(IconFactory.getIconDrawable("item/controllers/close", isPictureTaken ? StyleGuide.COLOR.SEPARATOR : StyleGuide.COLOR.TITLE));
        mCloseBtn.setEnabled(!isPictureTaken);
    }
    @Override
    public View createPreviewView() {
        // Starts invisible; bindCameraPreview shows it once the camera is bound, and
        // showNoPermissionMemo hides it.
        previewView = new PreviewView(this);
        previewView.setVisibility(View.INVISIBLE);
        return previewView;
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {

        ViewGroup.LayoutParams vgp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        DrawableView closeButton = DrawableView.createCloseButton(this, StyleGuide.COLOR.TITLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close finishes directly, without album processing; updateDoneButton disables it
                // once a photo exists.
                finish();
            }
        });
        closeButton.setLayoutParams(vgp);
        mCloseBtn = closeButton;
        DrawableView helpButton = new DrawableView(this);
        helpButton.setDrawable(IconFactory.getIconDrawable("menu/help", StyleGuide.COLOR.TITLE));
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CameraTipsDialog().show(getSupportFragmentManager(), "CAMERA_TIPS");
            }
        });
        helpButton.setLayoutParams(vgp);

        View leftSpace = new View(this);
        leftSpace.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.dpToPxi(20, this), ViewGroup.LayoutParams.MATCH_PARENT));

        View rightSpace = new View(this);
        rightSpace.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.dpToPxi(20, this), ViewGroup.LayoutParams.MATCH_PARENT));
        ArrayList<View> leftViews = new ArrayList<View>();
        leftViews.add(closeButton);
        leftViews.add(leftSpace);
        leftViews.add(helpButton);
        leftViews.add(rightSpace);

        mDoneButton = new Label(this);
        mDoneButton.setText(StringsLocalizer.localize("Done"));
        mDoneButton.setStyle(StyleGuide.Style.ITEM);
        mDoneButton.setColor(Color.WHITE);
        mDoneButton.setGravity(Gravity.CENTER);
        mDoneButton.setEnabled(false);
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK), ContextCompat.getDrawable(this, R.drawable.colored_rounded_rectangle), null);
        ripple.setTintList(getResources().getColorStateList(R.color.button_bg, null));
        mDoneButton.setBackground(ripple);
        // Padding is twice as wide as tall: with p = 8 dp, 16 dp left and right and 8 dp top and
        // bottom.
        final int p = UIUtils.dpToPxi(8, this);
        mDoneButton.setPadding(2 * p, p, 2 * p, p);

        // A rounded 3 dp outline, with clipping on, trims the ripple background to the button's
        // corners.
        mDoneButton.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                float rounding = UIUtils.dpToPx(3, view.getContext());
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), rounding);
            }
        });
        mDoneButton.setClipToOutline(true);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processAndFinish();
            }
        });
        toolbar.setLeftViews(leftViews);
        toolbar.setRightView(mDoneButton);
    }

    @Override
    public void setupBottomBarLeftBtn(ViewGroup bottomBar) {
        FrameLayout barLeft = bottomBar.findViewById(R.id.bar_left);
        if (isZoomAndMacroShot) {
            mFocusBtn = new ImageView(bottomBar.getContext());
            mFocusBtn.setImageDrawable(IconFactory.getIconDrawable("action/focus"));
            mFocusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventLogger.logEvent("CAMERA_FOCUS_SHOWN");

                    // A tap removes the tooltip, opens the focus tip memo and stores
                    // PREF_FOCUS_TIP, so the tooltip no longer appears on later starts.
                    clearFocusTooltip();
                    PopupMessageDialogFragment memoDialog = new PopupMessageDialogFragment();
                    // The text depends on which shooting-mode resource is set; with neither set,
                    // the memo's text placeholder is empty.
                    String text = Application.get().getResources().getBoolean(R.bool.shootingNegative) ? "Tap the negative inside the camera screen to help the camera focus." :
                                Application.get().getResources().getBoolean(R.bool.shootingSlides) ? "Tap the slide inside the camera screen to help the camera focus." : "";
                    HashMap<String, String> vars = new HashMap<>();
                    vars.put("<TEXT>", text);
                    NataliTaliMemo twView =  new NataliTaliMemo(CameraXActivity.this, AssetsUtils.loadJsonFromAssets(CameraXActivity.this, "memos/focus_tip.json", vars), new NataliTaliMemo.OnActionListener() {
                        @Override
                        public void onAction(String tag) {
                            memoDialog.dismissAllowingStateLoss();
                        }
                    });
                    PopupMessageDialogFragment.showWithMemo(memoDialog, getSupportFragmentManager(), twView, "FOCUS_TIP");
                    Library.getDefaultUserPrefs().put(PREF_FOCUS_TIP, true);
                    Library.getDefaultUserPrefs().flush();
                }
            });
            barLeft.addView(mFocusBtn, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        } else if (Application.get().getResources().getBoolean(R.bool.allowImport)) {
            mImportButton = new Label(bottomBar.getContext());
            mImportButton.setGravity(Gravity.CENTER);
            mImportButton.setStyle(StyleGuide.Style.ITEM);
            mImportButton.setColor(StyleGuide.COLOR.TITLE);
            mImportButton.setText(StringsLocalizer.localize("Import"));
            mImportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once so repeated taps cannot open several pickers;
                    // onActivityResult turns it back on.
                    v.setEnabled(false);
                    importPhotos();
                }
            });
            mImportButton.setBackground(UIUtils.createRippleBackground(null));
            barLeft.addView(mImportButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    @Override
    public QuadPostProcessor getPostProcessor() {
        return Application.get().getQuadPostProcessor(this, true);
    }

    /**
     * Success broadcasts BROADCAST_CAMERA_DONE and finishes; failure sets isPictureTaken false,
     * which turns close back on and disables Done. Both paths close the fragment's animation and
     * remove any overlay.
     */
    @Override
    public void onPostProcessingCompleted(boolean success) {
        isPictureTaken = success;
        updateDoneButton();
        mFragment.closeFancyAnim();
        setOverlayView(null);
        if (success) {
            LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(BROADCAST_CAMERA_DONE));
            finish();
        }
    }

    /**
     * Holds at most one overlay: any previous one is removed before the new view goes over the
     * content. Screenshots are disabled while an overlay is present and allowed again when v is
     * null.
     */
    @Override
    public void setOverlayView(View v) {
        Utils.disableScreenshots(this, v != null);

        View oldV = findViewById(OVERLAY_ID);
        if (oldV != null) {
            ViewGroup container = (ViewGroup) oldV.getParent();
            container.removeView(oldV);
        }
        if (v != null) {
            v.setId(OVERLAY_ID);
            addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void showError(final AnnotatedQuad quad) {
        mFragment.closeFancyAnim();
        isPictureTaken = false;
        updateDoneButton();
        Library.deletePhotos(Collections.singletonList(quad));
        QuadPostProcessor.showGenericError(this);
    }

    @Override
    public boolean prepareCapture() {
        if (imageCapture == null) {
            return false;
        }
        if (!mAlbumFile.exists())
            return mAlbumFile.mkdirs();
        return true;
    }

    /**
     * Hands a saved photo to the fragment, fixes the album and updates counters. With the
     * FancyAnim preference on, the camera is unbound and a one-shot local receiver rebinds preview
     * and capture when the resume broadcast arrives; the receiver unregisters itself first, so a
     * second broadcast does nothing.
     */
    private void onPictureSaved(final File targetFile, boolean shouldAnimate) {
        if (Library.getDefaultUserPrefs().getBoolean("FancyAnim", false)) {
            try {
                cameraProviderFuture.get().unbindAll();
                LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.w("CameraXActivity", "Resuming camera");
                        LocalBroadcastManager.getInstance(CameraXActivity.this).unregisterReceiver(this);
                        try {
                            Camera camera =  cameraProviderFuture.get().bindToLifecycle(CameraXActivity.this, CameraUtils.getBestCamera(), mPreviewUseCase, imageCapture);
                            // Options are applied again because the rebind yields a new Camera,
                            // whose control mCameraControl must follow.
                            setCameraOptions(camera);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }, new IntentFilter("CameraFancyAnimationView.CameraResume"));
            } catch (Exception e) {
                // ignore
            }
        }
        // newPictureFile has already counted this photo, so the tip shows for the first two
        // photos, at counts 1 and 2.
        int shotsCount = Library.getDefaultUserPrefs().getInt("ShotsCount", 0);
        boolean shouldShowShootingTip = shotsCount <= 2 &&
                (Application.get().getResources().getBoolean(R.bool.shootingNegative) ||
                        Application.get().getResources().getBoolean(R.bool.shootingSlides));

        final Runnable autoMessage = shouldShowShootingTip ? new Runnable() {
            @Override
            public void run() {
                PopupMessageDialogFragment.showAutoDisappearingMessage(CameraXActivity.this, null,
                        "<b>Great!</b><br>Scan another");
            }
        } : null;

        // The message runnable goes to the fragment along with the file; null means no message.
        mFragment.onPictureTaken(targetFile, autoMessage, shouldAnimate);
        mAlbumProcessor.fixAlbum();
        isPictureTaken = true;
        updateDoneButton();
        EventLogger.logEvent("TAKE_PHOTO", "Shot", targetFile.getParentFile().getName() + "/" + targetFile.getName());
        // Each milestone is logged once: the 20th photo logs TAKE_PHTO_20.
        if (shotsCount == 20 || shotsCount == 50 || shotsCount == 100) {
            EventLogger.logEvent(String.format(Locale.ENGLISH, "TAKE_PHTO_%d", shotsCount));
        }
    }

    /**
     * Does nothing when no tooltip is showing; otherwise removes it at once and drops the
     * reference.
     */
    public void clearFocusTooltip() {
        if (mFocusTooltip != null) {
            mFocusTooltip.clearAnimation();
            mFocusTooltip.removeNow();
            mFocusTooltip = null;
        }
    }

    /**
     * Token of the latest capture request, its start time in milliseconds, with 0 meaning none is
     * in flight; callbacks and delayed runs compare their own token with it and drop their work
     * when it has changed.
     */
    private long mCaptureStart;

    @Override
    public void capture() {
        final long previousCaptureStart = mCaptureStart;
        final long thisCaptureStart = System.currentTimeMillis();
        mCaptureStart = thisCaptureStart;
        if (previousCaptureStart != 0) {
            // a capture is already running: wait briefly and only shoot if no newer capture replaced this one
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (thisCaptureStart != mCaptureStart) return;
                    takePicture(thisCaptureStart);
                }
            }, 250);
        } else {
            takePicture(thisCaptureStart);
        }
    }

    /**
     * Captures into memory with callbacks on the main thread; a current image goes to the capture
     * executor to be written to a new photo file, and onPictureSaved runs on success.
     */
    public void takePicture(final long thisCaptureStart) {
        final long requestTime = System.currentTimeMillis();
        imageCapture.takePicture(ContextCompat.getMainExecutor(this), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(final ImageProxy imageProxy) {
                // Stale images are closed before returning, since an open ImageProxy keeps one of
                // CameraX's limited image buffers.
                if (thisCaptureStart != mCaptureStart) {
                    imageProxy.close();
                    return;
                }
                if (mCaptureExecutor == null) {
                    imageProxy.close();
                    return;
                }
                // Clearing mCaptureStart here, on the main thread, lets the next
                // capture() fire straight away instead of taking the 250 ms delay
                // path.
                mCaptureStart = 0;
                clearFocusTooltip();
                long now = System.currentTimeMillis();
                // Total measures from the capture request, including any 250 ms wait; Focus
                // measures from the takePicture call.
                EventLogger.debugEvent("CAMX_CAPTURE_TIME", "Total", now - thisCaptureStart, "Focus", now - requestTime);
                // The file is reserved, and the shot counter incremented, on the main thread
                // before the write starts.
                final File targetFile = newPictureFile();

                Promise<File> promise = new Promise<File>() {

                    @Override
                    protected File execute() {
                        try {
                            Log.d("CaptureDebug", String.format("new capture %d %d", imageProxy.getWidth(), imageProxy.getHeight()));
                            targetFile.getParentFile().mkdirs();
                            // The proxy is closed in finally whether the write succeeds or throws.
                            byte[] image = PhotoUtils.getImageBytes(imageProxy);
                            if (image == null) {
                                fail(new RuntimeException("Invalid image format : " + imageProxy.getFormat()));
                            }
                            FileUtils.atomicWriteFile(image, targetFile);
                        } finally {
                            imageProxy.close();
                        }
                        return targetFile;
                    }
                }.onSuccess(new Promise.SuccessCallback<File>() {
                    @Override
                    public void onSuccess(File value) {
                        // Passes true so a captured photo plays the fragment's animation, unlike
                        // an import.
                        onPictureSaved(targetFile, true);
                    }
                }).onError(new Promise.Callback<File>() {
                    @Override
                    public void run() {
                        // Write errors are only printed; no file reaches the fragment.
                        getPromise().getError().printStackTrace();
                    }
                });

                // The capture pool has CAPTURE_BUF_COUNT threads, so at most two images are
                // encoded and written at once. finish() shuts this executor down and nulls it, so
                // a capture arriving after finish() is closed and dropped above.
                mCaptureExecutor.submit(promise);
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // The token is cleared only when no newer capture has replaced it, so a newer
                // request keeps its token.
                if (thisCaptureStart == mCaptureStart) {
                    mCaptureStart = 0;
                }
                abortCapture();
                Log.w("CameraXActivity", "Error capturing image : " + exception.getMessage());
            }
        });
    }

    @Override
    public void abortCapture() {
        --mCaptureStart;
    }

    @Override
    public void onBackPressed() {
        if (findViewById(OVERLAY_ID) != null) {
            View bv = findViewById(UIUtils.BACK_VIEW_ID);
            if (bv != null) {
                bv.performClick();
                return;
            }
        }
        if (mFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean isDemoMode() {
        return false;
    }

    /**
     * Initialized with the instance, before onCreate passes it to the AlbumProcessor; onTerminated
     * is where the processAndFinish path ends.
     */
    private final AlbumProcessor.Callbacks mProcessorCallbacks = new AlbumProcessor.Callbacks() {
        @Override
        public void onProgress(String message) {
            // Progress text goes into the loading dialog, shown by processAndFinish or importMany.
            mLoadingFragment.setText(message);
        }

        @Override
        public void onTerminated(Album album) {
            // Dismissing with state loss allowed keeps the dismissal from throwing if the activity
            // state has already been saved.
            if (mLoadingFragment.isVisible()) {
                mLoadingFragment.dismissAllowingStateLoss();
            }
            Log.d("CamDebug", "Broadcasting process done");
            LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(BROADCAST_CAMERA_DONE));
            CameraXActivity.this.finish();
        }
    };

}
