package com.dordanor.Camera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import java.io.File;

/**
 * Base of the camera back ends: keeps the callbacks, the main-thread handler, the desired preview
 * size, the flash and screen rotation settings, and the paused state. Subclasses open and close
 * the device and run the capture.
 */
public abstract class SnapshotTaker {

    public enum CameraError {
        SAVE,
        DEVICE
    }

    public enum CameraPosition {
        BACK(CameraMetadata.LENS_FACING_BACK),
        FRONT(CameraMetadata.LENS_FACING_FRONT);

        private final int mFacing;

        CameraPosition(int facing) {
            mFacing = facing;
        }

        /**
         * The matching CameraCharacteristics.LENS_FACING value.
         */
        public int getFacing() {
            return mFacing;
        }
    }

    public interface Callbacks {
        void onCaptureStarted();

        void onCaptureEnded();

        void onError(CameraError error);

        void onPreviewSizeChanged(int width, int height, int sensorOrientation);

        void onBacklightDetected();

        /**
         * The taker writes the shot to this file and hands the same file to onSnapshotTaken.
         */
        File newPictureFile();

        void onSnapshotTaken(File file);

        void onShutterClick();
    }

    protected final Callbacks mCallbacks;
    protected final Handler mHandler;
    protected final View mPreviewView;
    protected int mDesiredPreviewWidth;
    protected int mDesiredPreviewHeight;

    private boolean mPaused;
    private boolean mFlashOn;
    private int mScreenRotation;

    protected SnapshotTaker(View previewView, Callbacks callbacks) {
        mPreviewView = previewView;
        mCallbacks = callbacks;
        // Bound to the main looper, so whatever a subclass posts here runs on the main thread,
        // whatever thread built the taker.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Picks the Camera2 back end when a back camera reports a full or limited hardware level, and
     * the Camera1 back end otherwise (legacy devices, or no usable Camera2 back camera).
     */
    public static SnapshotTaker newSnapshotTaker(TextureView textureView, boolean negative, boolean slides, Callbacks callbacks) {
        // Camera2 is chosen once, when the taker is made; the negative and slides flags only reach
        // the Camera2 back end.
        if (hasUsableCamera2(textureView.getContext())) {
            return new SnapshotTaker2(textureView, negative, slides, callbacks);
        }
        return new SnapshotTaker1(textureView, negative, callbacks);
    }

    private static boolean hasUsableCamera2(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return false;
            }
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics chars = manager.getCameraCharacteristics(id);
                Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                // Front cameras, and cameras that do not report a facing, play no part in the
                // choice.
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                Integer level = chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // The first back camera at FULL, LIMITED or LEVEL_3 is enough. LEGACY and any
                // other level keep looking, and end in Camera1.
                if (level != null && (level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                        level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ||
                        level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // No camera service or no access: fall back to Camera1
        }
        return false;
    }

    /**
     * Opens the camera with the given preview size. Failures are reported by open itself.
     */
    public void resume(int desiredPreviewWidth, int desiredPreviewHeight, CameraPosition position) {
        mDesiredPreviewWidth = desiredPreviewWidth;
        mDesiredPreviewHeight = desiredPreviewHeight;
        // mPaused is cleared before open, so a pause that follows will close the device even when
        // open fails.
        mPaused = false;
        open(desiredPreviewWidth, desiredPreviewHeight, position);
    }

    /**
     * Closes the camera; a paused taker is replaced rather than resumed by its owner.
     */
    public void pause() {
        // A second pause does nothing, so close runs once per resume; null says the close is not
        // caused by an error.
        if (!mPaused) {
            mPaused = true;
            close(null);
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void setScreenRotation(int degrees) {
        mScreenRotation = degrees;
    }

    public int getScreenRotation() {
        return mScreenRotation;
    }

    public void setFlashOn(boolean on) {
        mFlashOn = on;
    }

    public boolean isFlashOn() {
        return mFlashOn;
    }

    /**
     * resume ignores the result; a back end reports its own failures.
     */
    protected abstract boolean open(int desiredPreviewWidth, int desiredPreviewHeight, CameraPosition position);

    /**
     * Releases the device; a non-null error is the reason for closing.
     */
    protected abstract void close(CameraError error);

    /**
     * Called on shutter press; false refuses the capture.
     */
    public abstract boolean prepareCapture();

    public abstract void takePicture();

    /**
     * Called on shutter release; false when the capture can no longer be stopped.
     */
    public abstract boolean abortCapture();
}
