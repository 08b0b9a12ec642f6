package com.dordanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * The app starts as a user starts it: a new install shows the onboarding, a later start the album.
 */
public class StartTest extends AppTest {

    @Test
    public void newInstallStartsWithOnboarding() {
        startApp();
        assertTrue(textsOnScreen().toString(), onScreen("Quick start"));
    }

    @Test
    public void laterStartShowsTheEmptyAlbum() throws Exception {
        finishOnboarding();
        BaseMainActivity activity = startApp();
        assertTrue(textsOnScreen().toString(), onScreen("Start scanning"));

        // The how-to video plays its asset, and its subtitles follow the video's position.
        VideoView video = views(VideoView.class).get(0);
        ShadowVideoView player = shadowOf(video);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        try (InputStream asset = activity.getAssets().open("Images/howto_video.mp4")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(Uri.parse(player.getVideoURIString()).getPath()).toPath()));
        }
        assertTrue(onScreen("Place your slide on a bright, white screen"));
        video.seekTo(1500);
        run(300);
        assertTrue(onScreen("Hold your phone above it and tap the shutter"));
    }

    private static void tilt(Activity activity, float x, float y, float z) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The readings are smoothed, so the phone is held still for a while
        for (int i = 0; i < 50; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build());
        run(1000);
    }

    /**
     * The phone's tilt turns the screens while the app is in front: held on its side it turns
     * them, lying flat it leaves them as they are, and leaving the app ends the sensor polling.
     */
    @Test
    public void phoneTurnsTheScreensWhileTheAppIsInFront() {
        finishOnboarding();
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<? extends Activity> app = launch().setup();
        run(1500);
        Set<Thread> polling = new HashSet<>(Thread.getAllStackTraces().keySet());
        polling.removeAll(before);
        polling.removeIf(thread -> thread.isDaemon() || !thread.getName().startsWith("Timer"));
        assertFalse(polling.isEmpty());

        BaseMainActivity activity = (BaseMainActivity) app.get();
        tilt(activity, 5f, 0f, 8.5f);
        assertEquals(0, activity.getControllerStack().getTopController().getOrientation());
        tilt(activity, 9.81f, 0f, 0f);
        assertEquals(270, activity.getControllerStack().getTopController().getOrientation());

        app.pause();
        run(500);
        for (Thread thread : polling)
            assertFalse(thread.getName(), thread.isAlive());
    }
}
