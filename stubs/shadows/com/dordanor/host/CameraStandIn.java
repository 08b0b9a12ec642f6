// Stands in for the phone's camera in the host, Robolectric: android.hardware.Camera, the Camera1 API
// that SnapshotTaker.newSnapshotTaker picks here (Robolectric's camera2 service lists no camera).
// Robolectric's own ShadowCamera lists no camera, no picture sizes, never finishes focusing and
// takes empty pictures; this one describes one back camera, focuses at once, and a capture delivers
// the JPEG of the next image file named by the system property camera.images (paths separated by
// ';', in turn), by default the demo photos in the app's assets. Named in robolectric.properties.
package com.dordanor.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    private static final String DEFAULT_IMAGES = "asset:DemoPhone.jpg;asset:DemoPhone2.jpg";

    private static int sCaptures;

    @RealObject
    private Camera mCamera;

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        cameraInfo.orientation = 0;
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("picture-size-values") == null) {
            parameters.set("picture-size-values", "1600x1200,1280x960");
            parameters.set("preview-size-values", "1280x960,640x480");
        }
        return parameters;
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).post(() -> invokeAutoFocusCallback(true, mCamera));
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] picture = nextPicture();
        // Focus and capture callbacks always run on the main looper here, while the real Camera
        // delivers them on the looper of the thread that called open.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null)
                shutter.onShutter();
            if (jpeg != null)
                jpeg.onPictureTaken(picture, mCamera);
        });
    }

    private static byte[] nextPicture() {
        String[] images = System.getProperty("camera.images", DEFAULT_IMAGES).split(";");
        String image = images[sCaptures++ % images.length].trim();
        try (InputStream in = image.startsWith("asset:")
                ? RuntimeEnvironment.getApplication().getAssets().open(image.substring("asset:".length()))
                : new FileInputStream(image)) {
            byte[] bytes = in.readAllBytes();
            if (bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8)
                return bytes;
            // Not a JPEG (a PNG, say): the camera hands over JPEG
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("camera.images: cannot read " + image, e);
        }
    }
}
