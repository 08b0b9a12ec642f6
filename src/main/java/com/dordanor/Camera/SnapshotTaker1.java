/*
 * Drives a device camera through the legacy android.hardware.Camera API to show a live preview on
 * a TextureView and to capture one JPEG at a time into a file with an EXIF orientation tag. open
 * picks the first back-facing camera, the largest picture size and a preview size of close aspect
 * ratio, then starts the preview. A capture fires only once both mFocusLocked and
 * mRequestedCapture are true: prepareCapture sets the first and takePicture sets the second, in
 * either order, and each calls executeCapture. After a picture, resetCamera clears the flags and
 * restarts continuous-focus preview while the JPEG is saved in the background and reported through
 * mCallbacks.
 */
package com.dordanor.Camera;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Promise;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class SnapshotTaker1 extends SnapshotTaker {

    /**
     * Largest allowed gap between a preview size's width/height ratio and the full-resolution
     * ratio; e.g. 4000x3000 gives 1.333, so 1920x1440 (1.333) qualifies and 1920x1080 (1.778) does
     * not.
     */
    private static final float PREVIEW_RATIO_DIFF = 0.1f;

    /**
     * Display rotation in degrees, one of 0, 90, 180 or 270, fixed at construction.
     */
    private final int mDisplayOrientation;
    /**
     * Sensor mounting angle read in open; combined with the display and screen rotations to choose
     * the EXIF tag.
     */
    private int mSensorOrientation;

    private int mCameraId;
    private Camera mCamera;

    private Handler mHandler;

    /**
     * Set while a takePicture call is in flight, so abortCapture refuses to reset the camera under
     * it.
     */
    private boolean mCaptureInProgress;
    private boolean mFocusLocked;
    private boolean mRequestedCapture;
    /**
     * When set, prepareCapture skips autofocus and locks focus at once.
     */
    private boolean mNegative;

    /**
     * Largest supported picture size; sets both the picture size and the ratio preview sizes must
     * match.
     */
    private Camera.Size mFullResSize;

    private SurfaceTexture mPreviewSurface;

    protected SnapshotTaker1(TextureView textureView, boolean isNegative, Callbacks callbacks) {
        super(textureView, callbacks);

        // A Handler built without a Looper binds to the constructing thread's Looper, so every
        // posted callback runs on that thread.
        mHandler = new Handler();

        mPreviewSurface = textureView.getSurfaceTexture();
        mNegative = isNegative;

        // The TextureView's context must be an Activity, or this cast throws.
        Activity activity = (Activity) textureView.getContext();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                mDisplayOrientation = 0;
                break;
            case Surface.ROTATION_90:
                mDisplayOrientation = 90;
                break;
            case Surface.ROTATION_180:
                mDisplayOrientation = 180;
                break;
            case Surface.ROTATION_270:
                mDisplayOrientation = 270;
                break;
            // Any other rotation value is treated as 0.
            default:
                mDisplayOrientation = 0;
        }
    }

    @Override
    public boolean open(int desiredPreviewWidth, int desiredPreviewHeight, CameraPosition position) {
        // Every step shares one try, so any exception, including a null preview size from
        // calculatePreviewSizeByRatio, makes open return false.
        boolean success=true;
        try {
            mCaptureInProgress = false;
            mFocusLocked = false;
            mRequestedCapture = false;

            mCamera = Camera.open(mCameraId = findBestCameraId());
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, cameraInfo);
            mSensorOrientation = cameraInfo.orientation;

            // Must run before calculatePreviewSizeByRatio, which reads mFullResSize.
            updateFullResSize();
            Camera.Size previewSize = calculatePreviewSizeByRatio(mCamera);

            mCamera.setPreviewTexture(mPreviewSurface);

            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            parameters.setPictureSize(mFullResSize.width, mFullResSize.height);

            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

            // Swaps the reported size when the chosen preview is landscape but the desired view is
            // portrait; e.g. preview 1280x720 with desired 720x1280 reports 720x1280.
            if (previewSize.width>previewSize.height && mDesiredPreviewHeight>mDesiredPreviewWidth)
                mCallbacks.onPreviewSizeChanged(previewSize.height, previewSize.width,0);
            else
                mCallbacks.onPreviewSizeChanged(previewSize.width, previewSize.height,0);

            // Parameters are applied before startPreview so the preview starts with the chosen
            // size, focus and flash.
            mCamera.setParameters(parameters);
            mCamera.startPreview();

            applyScreenRotation(mCameraId, mCamera);

            mCamera.enableShutterSound(false);

            // Posted rather than called, so onCaptureStarted runs after open has returned.
            mHandler.post(new Runnable() {
                public void run(){
                    mCallbacks.onCaptureStarted();
                }
            });
        }
        catch (Exception e) {
            success=false;
        }
        return success;
    }

    /**
     * Keeps the supported size with most pixels; the strict comparison keeps the first of equal
     * sizes. An empty list leaves mFullResSize null, and a failure returns false with mFullResSize
     * unchanged.
     */
    private boolean updateFullResSize(){
        try{
            Camera.Parameters params = mCamera.getParameters();

            long maxPixels = 0;
            Camera.Size fullResSize = null;

            List<Camera.Size> sizes = params.getSupportedPictureSizes();

            for (Camera.Size size: sizes) {
                long pixels = size.width * size.height;

                if (pixels > maxPixels) {
                    maxPixels = pixels;
                    fullResSize = size;
                }
            }

            mFullResSize = fullResSize;

            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps preview sizes within PREVIEW_RATIO_DIFF of the full-resolution ratio, largest area
     * first, and returns the first whose area fits the desired area, else the smallest match. E.g.
     * desired 1080x1920 is 2,073,600 pixels; among 1920x1440, 1440x1080 and 640x480 it picks
     * 1440x1080. With no matches, get(-1) throws and null is returned.
     */
    private Camera.Size calculatePreviewSizeByRatio(Camera camera) {

        try{
            Camera.Parameters params = camera.getParameters();

            List<Camera.Size> sizes = params.getSupportedPreviewSizes();

            float fullResRatio = (float) mFullResSize.width / mFullResSize.height;

            List<Camera.Size> matchingRatioSizes = new ArrayList<>();
            for (Camera.Size size : sizes) {
                if (Math.abs(fullResRatio - ((float) size.width / size.height)) <= PREVIEW_RATIO_DIFF) {
                    matchingRatioSizes.add(size);
                }
            }

            Collections.sort(matchingRatioSizes, new CompareSizesByArea(false));

            // Find bestPreviewSize if exists
            Camera.Size bestPreviewSize = null;
            int targetSquareResolution = (int) (mDesiredPreviewWidth * mDesiredPreviewHeight);
            for (Camera.Size size : matchingRatioSizes) {
                if ((size.width * size.height) <= targetSquareResolution) {
                    bestPreviewSize = size;
                    break;
                }
            }

            if (bestPreviewSize == null) { // Get the smallest one
                bestPreviewSize = matchingRatioSizes.get(matchingRatioSizes.size() - 1);
            }

            return bestPreviewSize;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Returns the index of the first back-facing camera, or 0 when none is found.
     */
    private int findBestCameraId() {
        int cameraId = 0; // Use the first available back facing camera possible
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Each teardown step has its own try so one failure, or a null mCamera, does not skip the
     * later steps.
     */
    @Override
    protected void close(CameraError cameraError) {
        try {mCamera.setPreviewCallbackWithBuffer(null); mCamera.cancelAutoFocus();}catch(Exception e){}
        try {mCamera.stopPreview();}catch(Exception e){}

        try {mCamera.release();}catch(Exception e){}
        mCamera = null;
    }

    /**
     * Returns true once focusing has begun, not once it finishes. The autofocus result is ignored:
     * focus is marked locked and capture attempted even when focusing fails, with the work posted
     * to mHandler.
     */
    @Override
    public boolean prepareCapture()
    {
        try{
            if (mNegative) {
                mFocusLocked = true;
                executeCapture();
            }
            else{
                Camera.Parameters params = mCamera.getParameters();
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mCamera.setParameters(params);

                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mFocusLocked = true;
                                executeCapture();
                            }
                        });
                    }
                });
            }

            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Fires now only if focus is already locked; otherwise the pending focus callback fires it.
     */
    @Override
    public void takePicture() {
        mRequestedCapture = true;
        executeCapture();
    }

    /**
     * Refuses while a picture is in flight; otherwise drops any pending request and focus lock and
     * restarts preview.
     */
    @Override
    public boolean abortCapture()
    {
        if (mCaptureInProgress) return false;

        resetCamera();
        return true;
    }

    /**
     * Whichever of prepareCapture or takePicture arrives second passes this check and starts the
     * capture.
     */
    private void executeCapture() {
        if (!mFocusLocked || !mRequestedCapture) {
            return;
        }

        mCaptureInProgress = true;
        try {
            // No raw callback is given; the screen rotation is sampled now and carried in the
            // JPEGCallback.
            mCamera.takePicture(
                    new Camera.ShutterCallback() {
                        @Override
                        public void onShutter() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCallbacks.onShutterClick();
                                }
                            });

                        }
                    },
                    null,
                    new JPEGCallback(getScreenRotation())
            );
        } catch (Exception e) {
            // Clears the gates so a new capture can be requested after a failed start.
            resetCamera();
        }

    }

    /**
     * Preview stops after a picture is taken, so startPreview restarts it; the flash is restored
     * as torch or off to match isFlashOn.
     */
    private void resetCamera() {
        mCaptureInProgress = false;
        mFocusLocked = false;
        mRequestedCapture = false;

        try{mCamera.cancelAutoFocus();}catch(Exception e){}
        try{
            Camera.Parameters params = mCamera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            params.setFlashMode(isFlashOn() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
        }catch(Exception e){}

        try{mCamera.startPreview();}catch(Exception e){}
    }

    /**
     * Only acts on a change; resetCamera is what pushes the new flash mode into the camera
     * parameters.
     */
    @Override
    public void setFlashOn(boolean on)
    {
        if (isFlashOn() != on) {
            super.setFlashOn(on);
            resetCamera();
        }
    }

    /**
     * Back camera: sensor 90 with display 0 gives 90, display 90 gives 0. Front camera: sensor 270
     * with display 0 gives 270, then 90 after mirror compensation.
     */
    private void applyScreenRotation(int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = mDisplayOrientation;
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }


    /**
     * Saves one captured JPEG; mOrientation holds the screen rotation sampled when the capture
     * started.
     */
    private class JPEGCallback implements Camera.PictureCallback{

        private int mOrientation;

        public JPEGCallback(int orientation)
        {
            mOrientation = orientation;
        }

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {

            // newPictureFile is asked for on the handler thread, then the write moves to a
            // background task.
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    final File file = mCallbacks.newPictureFile();
                    Promise.runAsync(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Writing to a temporary file and renaming it makes the target
                                // file appear only after its data and EXIF tag are written.
                                File tempFile = FileUtils.tempForFile(file);
                                FileOutputStream os = new FileOutputStream(tempFile);
                                os.write(data);
                                os.close();

                                // An EXIF failure is only logged; the picture is still renamed and
                                // reported.
                                try {
                                    ExifInterface exif = new ExifInterface(tempFile.getAbsolutePath());
                                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(getExifRotation()));
                                    exif.saveAttributes();
                                } catch (Exception e) {
                                    Log.d("EXIF", "Failed updating EXIF");
                                    e.printStackTrace();
                                }

                                tempFile.renameTo(file);
                            } catch (Exception e) {
                                // Pass the failure on to the error callback
                                throw new RuntimeException(e);
                            }
                        }
                    }).onSuccess(new Promise.SuccessCallback<Object>() {
                        @Override
                        public void onSuccess(Object result) {
                            mCallbacks.onSnapshotTaken(file);
                        }
                    }).onError(new Promise.Callback<Object>() {
                        @Override
                        public void run() {
                            mCallbacks.onError(CameraError.SAVE);
                        }
                    });
                }
            });

            // Runs at once on the camera callback, so preview resumes while the file is still
            // being saved.
            resetCamera();
        }

        /**
         * Sums sensor angle, inverse display rotation and sampled screen rotation modulo 360; e.g.
         * sensor 90, display 0 and rotation 0 give 90 + 360 + 0 = 450, then 90, so
         * ORIENTATION_ROTATE_90. Any other result gives ORIENTATION_NORMAL.
         */
        private int getExifRotation() {
            int orientation = mSensorOrientation + (360 - mDisplayOrientation) + mOrientation;
            orientation %= 360;
            switch (orientation) {
                case 90:
                    return ExifInterface.ORIENTATION_ROTATE_90;
                case 180:
                    return ExifInterface.ORIENTATION_ROTATE_180;
                case 270:
                    return ExifInterface.ORIENTATION_ROTATE_270;
            }

            return ExifInterface.ORIENTATION_NORMAL;
        }
    }



    /**
     * Orders sizes by pixel area, computed in long so large sizes cannot overflow; false gives
     * largest first.
     */
    private static class CompareSizesByArea implements Comparator<Camera.Size> {

        private boolean mAscending;

        public CompareSizesByArea(boolean ascending) {
            mAscending = ascending;
        }

        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            return Long.signum(
                    (long) lhs.width * lhs.height - (long) rhs.width * rhs.height)
                    * (mAscending ? 1 : -1);
        }

    }

}
