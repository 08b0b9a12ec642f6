package com.dordanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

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
        // Must come before startApp, which picks the onboarding or the album as the app starts.
        finishOnboarding();
        BaseMainActivity activity = startApp();
        assertTrue(textsOnScreen().toString(), onScreen("Start scanning"));

        // The how-to video plays its asset, and its subtitles follow the video's position.
        VideoView video = views(VideoView.class).get(0);
        ShadowVideoView player = shadowOf(video);
        // START is the state the shadow records after start(), so the video is already playing.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        try (InputStream asset = activity.getAssets().open("Images/howto_video.mp4")) {
            // The player is given a file path, so the asset must have been copied out to a file
            // byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(Uri.parse(player.getVideoURIString()).getPath()).toPath()));
        }
        assertTrue(onScreen("Place your slide on a bright, white screen"));
        video.seekTo(1500);
        run(300);
        assertTrue(onScreen("Hold your phone above it and tap the shutter"));
    }
}
