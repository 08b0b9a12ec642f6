/*
 * Drives the app from the album into the camera. One test grants the camera permission and writes
 * two page images of known colour and rectangle, which it hands to the camera through a system
 * property. It then walks past the tips, shoots twice and checks the two cut-out photos. The other
 * test leaves the permission ungranted, answers the platform's request with a denial and expects
 * the permission dialog over the album. Both tests call finishOnboarding before startApp, so the
 * app opens on the album rather than on the first-run pages.
 */
package com.dordanor.Camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.dordanor.Album.BaseAlbumController;
import com.dordanor.AppTest;
import com.dordanor.BaseMainActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

/**
 * The camera, reached from the album's "Start scanning": the first-shots tips, captures of the
 * pages the camera stand-in is given, the photos cut from them in the album, and a denied camera.
 */
public class CameraTest extends AppTest {

    @Test
    public void twoShotsOfPagesEndInTheAlbum() {
        File pages = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pages");
        // The red page's photo spans 900 - 300 = 600 by 650 - 250 = 400 pixels, a landscape photo.
        // The blue one below spans 900 - 500 = 400 by 800 - 200 = 600, a portrait one.
        String landscape = makeShot(pages, Color.rgb(200, 60, 40), new Rect(300, 250, 900, 650)).getPath();
        String portrait = makeShot(pages, Color.rgb(40, 90, 200), new Rect(500, 200, 900, 800)).getPath();
        // Both page paths go into one semicolon-separated property, set before the app starts.
        System.setProperty("camera.images", landscape + ";" + portrait);
        finishOnboarding();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BaseMainActivity activity = startApp();

        tap("Start scanning");
        assertTrue(textsOnScreen().toString(), onScreen("Step 1 of 3"));
        // The tips' arrow has no text, so it is found by resource id in the app's package. Two
        // taps go from step 1 to step 3, where "Let's begin" shows.
        int nextArrow = activity.getResources().getIdentifier("next_arrow", "id", activity.getPackageName());
        tap(nextArrow);
        tap(nextArrow);
        tap("Let's begin");
        for (int shot = 0; shot < 2; shot++) {
            // Each shot holds the shutter for 300 ms and then runs the loop for a second, so one
            // capture is handled before the next press.
            press(views(ShutterButton.class).get(0), 300);
            run(1000);
        }
        tap("Done");

        assertTrue(textsOnScreen().toString(), onScreen("Slides saved!"));
        assertEquals(2, Library.getDefaultUserPrefs().getInt("ShotsCount", 0));
        List<AnnotatedQuad> photos = ((BaseAlbumController) activity.getControllerStack().getTopController()).getAlbum().getQuads();
        assertEquals(2, photos.size());
        int red = 0;
        // Photos are told apart by colour, not by order. A red centre means the landscape page, so
        // that photo must be about 600 by 400 within 8 pixels, and the blue one 400 by 600.
        // Exactly one must be red, which rules out both photos coming from the same page.
        for (AnnotatedQuad photo : photos) {
            Bitmap bitmap = BitmapFactory.decodeFile(photo.getExtractedFile());
            boolean isRed = Color.red(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)) > 150;
            red += isRed ? 1 : 0;
            assertEquals(isRed ? 600 : 400, bitmap.getWidth(), 8);
            assertEquals(isRed ? 400 : 600, bitmap.getHeight(), 8);
        }
        assertEquals(1, red);
    }

    @Test
    public void deniedCameraShowsItsDialog() {
        finishOnboarding();
        Library.getDefaultUserPrefs().put("ShotsCount", 3); // no more tips
        BaseMainActivity activity = startApp();
        tap("Start scanning");
        // With three shots counted the tips are skipped, so the tap goes straight to the
        // permission request checked next.
        assertFalse(onScreen("Step 1 of 3"));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
        // The rationale flag is set before the denial arrives, so the result looks like a user who
        // declined once rather than one who chose never to be asked.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        run(800);

        assertTrue(textsOnScreen().toString(), onScreen("Please grant the app permissions in order to continue"));
        // The denial leaves the album as the top controller.
        assertTrue(activity.getControllerStack().getTopController() instanceof BaseAlbumController);
    }

    /**
     * Taps the shown view of the given id, top window first.
     */
    private static void tap(int id) {
        List<View> shown = views(View.class);
        // Keeps only views carrying the id. The last one is taken as the top window's, which
        // relies on views listing later windows last.
        shown.removeIf(view -> view.getId() != id);
        tap(shown.get(shown.size() - 1));
    }
}
