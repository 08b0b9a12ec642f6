/*
 * Opens the back or front camera through Camera2 and shows a center-cropped preview on a
 * TextureView. It saves full-resolution JPEG stills to files supplied by the callbacks. open picks
 * a camera and preview size, then asks the system to open it. CameraCallbacks.onOpened builds the
 * image reader and preview request, and SessionStateCallbacks starts the repeating preview once
 * the session is configured. takePicture sends a still request whose JPEG arrives in the
 * ImageReader listener, which writes it on a two-thread executor. mCaptureRequestsCounter and
 * mPrecaptureStarted are shared across these threads to limit pending stills and to decide whether
 * an arriving image is kept or dropped.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Promise;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SnapshotTaker2 extends SnapshotTaker
{
    /**
     * Caps pending still requests and sizes both the ImageReader queue and the write pool, so all
     * three stay in step.
     */
    private final static int CAPTURE_BUF_COUNT = 2;
    /**
     * Largest allowed gap between a preview size's width/height ratio and the full-resolution JPEG
     * ratio, e.g. 1.333 against 1.4 passes but 1.333 against 1.778 does not.
     */
    private static final float PREVIEW_RATIO_DIFF = 0.1f;

    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CaptureCallback();
    private CameraCallbacks mCameraCallbacks = new CameraCallbacks();
    private SessionStateCallbacks mSessionStateCallbacks = new SessionStateCallbacks();
    private ImageReader mImageReader;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private Surface mPreviewSurface;
    /**
     * Arms the image listener: while false, images that arrive are closed and dropped.
     */
    private boolean mPrecaptureStarted;
    private Context mContext;
    private android.util.Size mFullResSize;
    private ExecutorService mCaptureExecutor;
    /**
     * Still requests sent but not yet completed or failed; prepareCapture compares it against
     * CAPTURE_BUF_COUNT.
     */
    private AtomicInteger mCaptureRequestsCounter = new AtomicInteger(0);
    /**
     * Set after the first failed session configuration so the swapped-dimension retry happens at
     * most once per open.
     */
    private boolean mSwappedDimensions;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private android.util.Size mPreviewSize;
    private boolean mNegative;
    private boolean mIsSlides;

    protected SnapshotTaker2(TextureView previewView, boolean isNegative, boolean isSlides, Callbacks callbacks)
    {
        super(previewView, callbacks);
        mNegative = isNegative;
        mIsSlides = isSlides;
        mContext = previewView.getContext();
        // The preview surface wraps the view's SurfaceTexture at construction, so the texture must
        // already exist when this object is built.
        mPreviewSurface = new Surface(previewView.getSurfaceTexture());
    }

    public void takePicture()
    {
        executeCapture();
    }

    private void executeCapture()
    {
        // The counter increment sits inside this log call, so removing the log line would also
        // stop counting pending captures.
        Log.w("ALEX", "executeCapture " + mCaptureRequestsCounter.incrementAndGet());
        try
        {
            // Arms the image listener before the request is sent so the resulting JPEG is not
            // dropped.
            mPrecaptureStarted = true;

            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            CameraCharacteristics characteristics = getCameraManager().getCameraCharacteristics(mCameraDevice.getId());

            builder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            // Copying the preview's crop region makes the saved JPEG show the same centered area
            // as the preview. mPreviewRequestBuilder must therefore exist, which it does only
            // after onOpened.
            builder.set(CaptureRequest.SCALER_CROP_REGION, mPreviewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
            builder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            builder.addTarget(mImageReader.getSurface());

            // Orientation
            int rotation = getScreenRotation();
            // getScreenRotation's value is passed as the device orientation in degrees and rounded
            // inside getJpegOrientation.
            builder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(characteristics, rotation));

            mCaptureSession.capture(builder.build(), mCaptureCallback, mBackgroundHandler);
        }
        catch (Exception e)
        {
            // Undoes the increment from the log call, since no capture callback will fire for a
            // request that was never sent.
            mCaptureRequestsCounter.decrementAndGet();
            Log.e("SnapshotTaker2", "Exception while capturing " + e.getMessage());
            e.printStackTrace();
        }
    }

    public boolean prepareCapture()
    {
        Log.w("Alex", "Prepare capture " + mCaptureRequestsCounter.get());

        // True while fewer than two stills are pending. For example, it returns false after two
        // takePicture calls until one of them completes or fails.
        return (mCaptureRequestsCounter.get() < CAPTURE_BUF_COUNT);
    }

    @Override
    public boolean abortCapture()
    {
        // Only disarms the image listener; requests already sent still complete, and their images
        // are closed and dropped.
        mPrecaptureStarted = false;

        return true;
    }

    @Override
    protected boolean open(int desiredPreviewWidth, int desiredPreviewHeight, CameraPosition cameraPosition)
    {
        String bestCamera = findBestCamera(cameraPosition);
        mCaptureExecutor = Executors.newFixedThreadPool(CAPTURE_BUF_COUNT);
        // Resets the one-time swapped-dimension retry for this open.
        mSwappedDimensions = false;

        if (bestCamera == null)
        {
            reportError(CameraError.DEVICE);
        }

        try
        {
            // Preview settings
            mDesiredPreviewWidth = desiredPreviewWidth;
            mDesiredPreviewHeight = desiredPreviewHeight;

            if (calculatePreviewSize(bestCamera))
            {
                // Opening is asynchronous: success continues in CameraCallbacks.onOpened on
                // mHandler, so a true return only means the request was made.
                getCameraManager().openCamera(bestCamera, mCameraCallbacks, mHandler);
            }
            else
            {
                reportError(CameraError.DEVICE);
                return false;
            }
        }
        catch (SecurityException e)
        {
            reportError(CameraError.DEVICE);
            return false;
        }
        catch (Exception e)
        {
            reportError(CameraError.DEVICE);
            return false;
        }
        return true;
    }

    private void reportError(final CameraError err)
    {
        // Posts to mHandler so onError runs on that handler's thread, no matter which thread found
        // the error.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mCallbacks.onError(err);
            }
        });
    }

    /**
     * Runs both in open and again in onOpened. Each run recomputes mFullResSize and mPreviewSize
     * and posts a new onPreviewSizeChanged.
     */
    private boolean calculatePreviewSize(String bestCamera)
    {
        if (!updateFullResSize(bestCamera))
        {
            return false;
        }

        Size size = calculatePreviewSizeByRatio(bestCamera);
        if (size == null)
        {
            return false;
        }

        int orientation = 0;
        try
        {
            CameraCharacteristics characteristics = getCameraManager().getCameraCharacteristics(bestCamera);
            // The sensor orientation is passed along with the size so the listener can rotate the
            // preview. If the lookup fails it stays 0.
            orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        }
        catch (Exception e)
        {
            // Do nothing
        }

        mPreviewSize = size;
        final int finalOrientation = orientation;
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mCallbacks.onPreviewSizeChanged(mPreviewSize.getWidth(),
                                                mPreviewSize.getHeight(),
                                                finalOrientation);
            }
        });
        return true;
    }

    /**
     * Keeps SurfaceTexture output sizes whose aspect ratio is within PREVIEW_RATIO_DIFF of the
     * full-resolution JPEG size. Among those it returns the largest whose area does not exceed the
     * desired preview area, falling back to the smallest kept size. Example with full resolution
     * 4000x3000 (1.333) and a 1280x720 request (921600): 1920x1080 is dropped for its ratio,
     * 1440x1080 (1555200) is too large, and 640x480 (307200) is chosen.
     */
    private android.util.Size calculatePreviewSizeByRatio(String bestCamera)
    {
        try
        {
            CameraCharacteristics characteristics = getCameraManager().getCameraCharacteristics(bestCamera);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            android.util.Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
            float fullResRatio = (((float) mFullResSize.getWidth()) / ((float) mFullResSize.getHeight()));

            ArrayList<android.util.Size> optionalSizes = new ArrayList<>();
            for (android.util.Size size : sizes)
            {
                float ratio = (((float) size.getWidth()) / ((float) size.getHeight()));
                float ratioDiff = Math.abs(fullResRatio - ratio);
                if (ratioDiff <= PREVIEW_RATIO_DIFF)
                {
                    optionalSizes.add(size);
                }
            }

            // Sorting largest first lets the loop below stop at the first size that fits, which is
            // the largest that fits.
            Collections.sort(optionalSizes, new CompareSizesByArea(false));
            android.util.Size selectedSize = null;
            int requestedArea = mDesiredPreviewWidth * mDesiredPreviewHeight;

            for (android.util.Size size : optionalSizes)
            {
                int area = size.getWidth() * size.getHeight();
                if (area <= requestedArea)
                {
                    selectedSize = size;
                    break;
                }
            }

            if (selectedSize == null)
            {
                // No kept size fits the requested area, so the smallest kept one is used. If none
                // were kept at all, get(-1) throws and the catch returns null.
                selectedSize = optionalSizes.get(optionalSizes.size() - 1);
            }
            return selectedSize;
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Returns the horizontal field of view in radians as 2·atan(sensorWidth / (2·focalLength)),
     * using the first listed focal length. For example, a 6.17 mm sensor at 4.25 mm gives
     * 2·atan(0.726) ≈ 1.26. When no focal length is listed it returns a fixed 1.1.
     */
    private float getHFOV(CameraCharacteristics chars)
    {
        SizeF sensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

        if (focalLengths != null && focalLengths.length > 0)
        {
            return (float) (2 * Math.atan(sensorSize.getWidth() / (focalLengths[0] * 2)));
        }
        else
        {
            return 1.1f;
        }
    }

    /**
     * Looks at cameras facing the requested way, or reporting no facing. It returns the first such
     * camera unless a later one has both a larger active array and a narrower field of view. It
     * returns null when none match or when any lookup throws.
     */
    private String findBestCamera(CameraPosition cameraPosition)
    {
        try
        {
            String bestCamera = null;
            long bestSize = 0;
            float bestFOV = 100.0f;

            CameraManager cameraManager = getCameraManager();
            for (String id: cameraManager.getCameraIdList())
            {
                CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);

                Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing.equals(Integer.valueOf(cameraPosition.getFacing())))
                {
                    Rect sensorRect = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    long size = sensorRect.width() * sensorRect.height();
                    float fov = getHFOV(chars);

                    Log.d("robin", String.format("camera %s: %dx%d field:%f", id,
                            sensorRect.width(), sensorRect.height(), fov));

                    // bestSize is 0 only until the first match, so the first matching camera is
                    // always taken and the initial bestFOV is never compared.
                    if (bestSize == 0 || (size > bestSize && fov < bestFOV))
                    {
                        bestSize = size;
                        bestCamera = id;
                        bestFOV = fov;
                    }
                }
            }
            return bestCamera;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private CameraManager getCameraManager()
    {
        return (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Stores the largest JPEG output size by area, used as the still capture size. An empty size
     * list leaves largest null, the dereference throws, and the method returns false.
     */
    private boolean updateFullResSize(String camera)
    {
        try
        {
            CameraManager cameraManager = getCameraManager();
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camera);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            android.util.Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
            android.util.Size largest = null;
            long largestArea = 0;

            for (android.util.Size size : sizes)
            {
                long area = size.getHeight() * size.getWidth();
                if (area > largestArea)
                {
                    largest = size;
                    largestArea = area;
                }
            }

            mFullResSize = new android.util.Size(largest.getWidth(), largest.getHeight());

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The reader holds at most CAPTURE_BUF_COUNT JPEG images at full resolution, and its listener
     * runs on mHandler.
     */
    private boolean setupImageReader(String camera)
    {
        mImageReader = ImageReader.newInstance(mFullResSize.getWidth(),
                                               mFullResSize.getHeight(),
                                               ImageFormat.JPEG,
                                               CAPTURE_BUF_COUNT);

        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
        {
            @Override
            public void onImageAvailable(ImageReader reader)
            {
                // acquireLatestImage discards any older queued images, so when two stills arrive
                // together only the newer one may be written.
                final Image img = reader.acquireLatestImage();

                if (!mPrecaptureStarted)
                {
                    if (img != null)
                    {
                        img.close();
                    }
                    return;
                }

                // The file is requested on the listener thread before the write is handed to the
                // pool.
                final File targetFile = mCallbacks.newPictureFile();

                Promise<File> promise = new Promise<File>()
                {
                    @Override
                    protected File execute()
                    {
                        try
                        {
                            Log.d("robin", String.format("new capture %d %d", img.getWidth(), img.getHeight()));
                            // Disarms the listener once this image is being written and no other
                            // capture is in flight, so later frames are discarded until the next
                            // executeCapture.
                            if (mCaptureRequestsCounter.get() == 0)
                            {
                                mPrecaptureStarted = false;
                            }

                            targetFile.getParentFile().mkdirs();

                            // A JPEG image has one plane holding the whole compressed file, so its
                            // bytes are copied out before the image is closed in finally.
                            ByteBuffer buffer = img.getPlanes()[0].getBuffer();

                            byte[] bytes = new byte[buffer.remaining()];
                            buffer.get(bytes);

                            FileUtils.atomicWriteFile(bytes, targetFile);
                        }
                        catch (Exception e)
                        {
                            throw e;
                        }
                        finally
                        {
                            img.close();
                        }

                        // Reached only when the write succeeded. An exception skips this return
                        // and goes to the promise's error callback.
                        return targetFile;
                    }
                }.onSuccess(new Promise.SuccessCallback<File>()
                       {
                           @Override
                           public void onSuccess(File result)
                           {
                               // Both callbacks run only after the file is fully written.
                               mCallbacks.onShutterClick();
                               mCallbacks.onSnapshotTaken(targetFile);
                           }
                       })
                       .onError(new Promise.Callback<File>()
                       {
                           @Override
                           public void run()
                           {
                               getPromise().getError().printStackTrace();
                           }
                       });

                // The write runs on the capture pool so the listener thread can take the next
                // image. After close shuts the pool down, this submit throws.
                mCaptureExecutor.submit(promise);
            }
        }, mHandler);

        return true;
    }

    /**
     * Returns the clockwise JPEG rotation that makes the saved image upright. For example, with
     * device orientation 100 and sensor 90, the device rounds to 90, giving (90+90+360)%360 = 180
     * on a back camera. On a front camera it is negated to -90, giving (90-90+360)%360 = 0. An
     * unknown orientation gives 0.
     */
    private int getJpegOrientation(CameraCharacteristics c, int deviceOrientation)
    {
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN)
        {
            return 0;
        }

        // Round device orientation to a multiple of 90
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;

        // Reverse device orientation for front-facing camera
        boolean facingFront = (c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT);
        if (facingFront)
        {
            deviceOrientation = -deviceOrientation;
        }

        // Calculate desired JPEG orientation relative to camera orientation to make
        // the image upright relative to the device orientation
        final int sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);
        int jpegOrientation = (sensorOrientation + deviceOrientation + 360) % 360;

        return jpegOrientation;
    }

    private boolean setupCaptureRequests(CameraDevice camera)
    {
        try
        {
            // Setup Preview
            mPreviewRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);

            mBackgroundThread = new HandlerThread("HandlerThread");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                       CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);

            CameraCharacteristics chars = getCameraManager().getCameraCharacteristics(camera.getId());

            boolean manualSensor = false;
            for (int c : chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES))
            {
                if (c == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
                {
                    manualSensor = true;
                }
            }

            // With manual sensor control, autofocus is turned off and the lens is held at its
            // minimum-focus-distance value, the closest it can focus. Otherwise continuous-picture
            // autofocus stays on.
            if (manualSensor)
            {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                           CameraMetadata.CONTROL_AF_MODE_OFF);

                float minFocus = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, minFocus);
            }

            // Crops the centered half-width, half-height part of the active array, a 2x digital
            // zoom. For example, 4000x3000 gives width 2000 and height 1500 and the rect (1000,
            // 750, 3000, 2250).
            Rect sensorRect = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            int width = Math.round(sensorRect.width() * 0.5f);
            int height = Math.round(sensorRect.height() * 0.5f);
            Rect rect = new Rect((sensorRect.width() - width)/2, (sensorRect.height() - height)/2,
                                 (sensorRect.width() + width)/2, (sensorRect.height() + height)/2);

            mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Registers both the JPEG reader surface and the preview surface. Stills can only target
     * surfaces listed here. The result comes back in SessionStateCallbacks on the background
     * thread.
     */
    private void setupCaptureSession()
    {
        try
        {
            ArrayList<Surface> surfaces = new ArrayList<Surface>();
            surfaces.add(mImageReader.getSurface());
            surfaces.add(mPreviewSurface);

            mCameraDevice.createCaptureSession(surfaces, mSessionStateCallbacks, mBackgroundHandler);
        }
        catch (Exception e)
        {
            close(CameraError.DEVICE);
        }
    }

    /**
     * Tears down in a fixed order: the write pool, then the listener notification, then session,
     * reader and device, then the background thread. Each close is wrapped so a null or failing
     * step does not skip the rest. Submitted file writes still finish after shutdown.
     */
    protected void close(CameraError error)
    {
        if (mCaptureExecutor != null)
        {
            mCaptureExecutor.shutdown();
            mCaptureExecutor = null;
        }

        // onCaptureEnded is sent when a device was open; otherwise the given error, if any, is
        // reported. A second call with everything already null and a null error sends nothing.
        if (mCameraDevice != null)
        {
            mCallbacks.onCaptureEnded();
        }
        else if (error != null)
        {
            mCallbacks.onError(error);
        }

        try
        {
            mCaptureSession.close();
        }
        catch (Exception ignored)
        {
        }
        mCaptureSession = null;

        try
        {
            mImageReader.close();
        }
        catch (Exception ignored)
        {
        }
        mImageReader = null;

        try
        {
            mCameraDevice.close();
        }
        catch (Exception ignored)
        {
        }
        mCameraDevice = null;

        if (mBackgroundThread != null)
        {
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
        }
    }

    private void activatePreview()
    {
        try
        {
            // Disarms the image listener whenever preview restarts, so a failed or aborted still
            // cannot leave it armed.
            mPrecaptureStarted = false;
            mCaptureSession.setRepeatingRequest(
                    mPreviewRequestBuilder.build(),
                    new CameraCaptureSession.CaptureCallback()
                    {
                        @Override
                        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                                       TotalCaptureResult result)
                        {

                        }

                        @Override
                        public void onCaptureFailed(CameraCaptureSession session,
                                                    CaptureRequest request,
                                                    CaptureFailure failure)
                        {

                            super.onCaptureFailed(session, request, failure);
                            Log.w("SnapshotTaker2", "Preview capture failed!");
                            // A failed preview frame re-sends the whole repeating request rather
                            // than ignoring the failure.
                            activatePreview();
                        }
                    },
                    mHandler);
        }
        catch (Exception e)
        {
            Log.w("SnapshotTaker2", "Activate preview error " + e.getMessage());
            close(CameraError.DEVICE);
        }
    }

    private static class CompareSizesByArea implements Comparator<android.util.Size>
    {
        private boolean mAscending;

        public CompareSizesByArea(boolean inAscending)
        {
            mAscending = inAscending;
        }

        @Override
        public int compare(android.util.Size lhs, android.util.Size rhs)
        {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                               (long) rhs.getWidth() * rhs.getHeight()) * (mAscending ? 1 : -1);
        }
    }

    private class CameraCallbacks extends CameraDevice.StateCallback
    {
        @Override
        public void onClosed(CameraDevice camera)
        {
            // Runs when the device reports itself closed. Passing null reports no error, only
            // onCaptureEnded if a device was still stored.
            close(null);
        }

        @Override
        public void onOpened(CameraDevice camera)
        {
            final String cameraId = camera.getId();

            // The preview size is recomputed with the opened camera's id before the session is
            // built from it.
            if ((!setupImageReader(cameraId)) ||
                (!calculatePreviewSize(cameraId)) ||
                (!setupCaptureRequests(camera)))
            {
                // mCameraDevice is still unset at this point, so close reports the error instead
                // of onCaptureEnded, and the camera must be closed here directly.
                close(CameraError.DEVICE);
                camera.close();
                return;
            }

            mCameraDevice = camera;
            setupCaptureSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera)
        {
            close(CameraError.DEVICE);
        }

        @Override
        public void onError(CameraDevice camera, int error)
        {
            // Clearing the field first makes close report the error instead of onCaptureEnded, and
            // keeps close from closing the device twice.
            mCameraDevice = null;
            close(CameraError.DEVICE);
            camera.close();
        }
    }

    private class SessionStateCallbacks extends CameraCaptureSession.StateCallback
    {
        @Override
        public void onActive(CameraCaptureSession session)
        {
            mCallbacks.onCaptureStarted();
        }

        @Override
        public void onConfigured(CameraCaptureSession session)
        {
            // The session is stored before preview starts because activatePreview and
            // executeCapture both read it.
            mCaptureSession = session;
            activatePreview();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session)
        {
            // On the first configuration failure the preview width and height are swapped and
            // configuration is tried once more. A second failure closes with a device error.
            if (!mSwappedDimensions)
            {
                mSwappedDimensions = true;
                mPreviewSize = new android.util.Size(mPreviewSize.getHeight(), mPreviewSize.getWidth());
                // new Handler() binds to the current thread's looper, the background thread that
                // delivers session callbacks, so the retry runs there.
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mCallbacks.onPreviewSizeChanged(mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                                                        0);

                        setupCaptureSession();
                    }
                });
            }
            else
            {
                // Stored so close can close the failed session along with the other resources.
                mCaptureSession = session;
                close(CameraError.DEVICE);
            }
        }
    }

    private class CaptureCallback extends CameraCaptureSession.CaptureCallback
    {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result)
        {
            mCaptureRequestsCounter.decrementAndGet();
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session,
                                    CaptureRequest request, CaptureFailure failure)
        {
            try
            {
                // Every failure frees a slot in the pending count. Failures with other reasons do
                // only that, while REASON_ERROR also aborts the rest and restarts preview.
                mCaptureRequestsCounter.decrementAndGet();

                if (failure.getReason() == 0) // 0 is CaptureFailure.REASON_ERROR
                {
                    Log.w("SnapshotTaker2", "Capture failed. aborting all captures");
                    mCaptureSession.abortCaptures();
                    activatePreview();
                }
            }
            catch (CameraAccessException e)
            {
                Log.w("SnapshotTaker2", "AbortCaptures exception " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
