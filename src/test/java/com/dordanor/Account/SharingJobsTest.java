/*
 * Robolectric tests of what the share sheet and profile produce: a collage bitmap, printed PDF
 * pages, a mailed zip link and a family website. Images are checked by sampling colours, not exact
 * pixels: pixelsOf counts samples dominated by one channel, isSkin tests a skin tone, and
 * shotWithFace makes photos carrying a skin-toned face for the collage test to find.
 */
package com.dordanor.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.MultiSelect.BaseMultiSelectController;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.host.PrintSpoolerStandIn;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The jobs of the share sheet and the profile: collage, print, send to my computer and the family
 * photo website, from the program's start against the server stand-in.
 */
public class SharingJobsTest extends ServerAppTest {

    /** Counts the pixels of the region whose strongest channel is the colour's. */
    static int pixelsOf(Bitmap bitmap, int channel, int left, int top, int right, int bottom) {
        // Samples every fourth pixel in each direction, so the count is roughly a sixteenth of the
        // matching area.
        int count = 0;
        for (int y = top; y < bottom; y += 4) {
            for (int x = left; x < right; x += 4) {
                int p = bitmap.getPixel(x, y);
                int[] rgb = { Color.red(p), Color.green(p), Color.blue(p) };
                // A sample counts when its channel is over 120 and more than twice each other
                // channel: (255,0,0) counts for red, while (200,120,0) fails since 200 is not
                // above 240.
                if (rgb[channel] > 120 && rgb[channel] > 2 * rgb[(channel + 1) % 3] && rgb[channel] > 2 * rgb[(channel + 2) % 3])
                    count++;
            }
        }
        return count;
    }

    /**
     * Passes isSkin: 226 exceeds 172 and 138, 226-138 is 88 and 226-172 is 54, both above 15.
     */
    static final int SKIN = Color.rgb(226, 172, 138);

    /** The usual RGB skin rule; the photo filters shift the face's tone a little. */
    static boolean isSkin(int p) {
        int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
        // All six tests must hold; the margins of 15 leave room for the filters' tone shift.
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15 && r - g > 15;
    }

    /** A photo of the colour with a face at its left edge, lying on a page, as the camera saves it. */
    static void shotWithFace(File albumDir, int color) {
        Paint paint = new Paint();
        paint.setColor(SKIN);
        // The oval sits inside the page rectangle, 20 px from its left edge.
        makeShot(albumDir, color, new Rect(300, 250, 1100, 850), page -> page.drawOval(new RectF(320, 480, 400, 580), paint));
    }

    @Test
    public void collageOfThreePhotosKeepsTheFacesAndHasTheWatermark() throws Exception {
        finishOnboarding();
        File albumDir = Library.getDefault().newAlbumFile();
        for (int color : new int[] { Color.DKGRAY, Color.GREEN, Color.BLUE })
            shotWithFace(albumDir, color);
        Album album = fixedAlbum(albumDir);
        // One photo is only on the server, as after a restore.
        File remote = new File(album.getQuads().get(1).getExtractedFile());
        // Uploads the file under its folder and file name, then deletes the local copy, so the
        // collage must fetch it from the server.
        Grease.executeCommand("api/files", "UploadFile", "Key", remote.getParentFile().getName() + "/" + remote.getName(),
                "Data", Base64.getEncoder().encodeToString(Files.readAllBytes(remote.toPath())));
        assertTrue(remote.delete());
        BaseMainActivity activity = startApp();
        tap("Share");
        assertFalse("no slideshow in a mini app", onScreen("Video"));
        List<BaseMultiSelectController.ThumbView> thumbs = AccountJobsTest.thumbs();
        for (int i = 0; i < 3; i++)
            tap(thumbs.get(i));
        tap("Collage");
        waitFor("Share collage via");
        assertTrue("fetched from the server", remote.exists());

        File collage = new File(activity.getExternalCacheDir(), "collage_new.jpg");
        Bitmap bitmap = BitmapFactory.decodeFile(collage.getAbsolutePath());
        // The collage is written as a 1000 by 800 JPEG in the external cache.
        assertEquals(1000, bitmap.getWidth());
        assertEquals(800, bitmap.getHeight());
        // The layout's three frames (a column, then two above each other), each with its photo's face.
        for (Rect frame : new Rect[] { new Rect(14, 14, 593, 699), new Rect(607, 14, 986, 341), new Rect(607, 357, 986, 699) }) {
            int skin = 0;
            // Samples every second pixel; over 150 skin samples in a frame count as that photo's
            // face.
            for (int y = frame.top; y < frame.bottom; y += 2) {
                for (int x = frame.left; x < frame.right; x += 2)
                    skin += isSkin(bitmap.getPixel(x, y)) ? 1 : 0;
            }
            assertTrue("face in " + frame + ": " + skin, skin > 150);
        }
        int watermark = 0;
        // Scans row 750 from x 700 to 999; more than 100 of these 300 pixels with red below 160
        // mark the watermark.
        for (int x = 700; x < 1000; x++) {
            if (Color.red(bitmap.getPixel(x, 750)) < 160)
                watermark++;
        }
        assertTrue("watermark " + watermark, watermark > 100);
    }

    @Test
    public void printWritesAPageForEachPhoto() throws Exception {
        finishOnboarding();
        albumWithPhotos(Color.RED, Color.BLUE);
        startApp();
        tap("Share");
        for (BaseMultiSelectController.ThumbView thumb : AccountJobsTest.thumbs())
            tap(thumb);
        tap("Print");
        // The host's print service lays the document out and writes it, then finishes the job.
        runUntil("print job", 5000, () -> PrintSpoolerStandIn.lastDocument() != null);
        assertEquals(2, PrintSpoolerStandIn.lastPageCount());
        File pdf = PrintSpoolerStandIn.lastDocument();
        // One page per photo, each showing its photo.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // Each match ends where an image stream's bytes begin and captures their length from the
        // dictionary.
        Matcher image = Pattern.compile("/Subtype /Image .*?/Length (\\d+) >>\nstream\n").matcher(text);
        // Expects the red photo's page first, then the blue one's (channels 0 and 2).
        for (int channel : new int[] { 0, 2 }) {
            assertTrue(image.find());
            byte[] jpeg = text.substring(image.end(), image.end() + Integer.parseInt(image.group(1))).getBytes(StandardCharsets.ISO_8859_1);
            Bitmap page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertTrue("page colour " + channel, pixelsOf(page, channel, 0, 0, page.getWidth(), page.getHeight()) > 1000);
        }
        // A third image would mean an extra page.
        assertFalse(image.find());
        // The job was finished, so Print can be used again.
        tap("Print");
        // A document different from the first proves the first job was finished.
        runUntil("second print job", 5000, () -> !pdf.equals(PrintSpoolerStandIn.lastDocument()));
    }

    @Test
    public void sendToMyComputerMailsAZipLinkOfTwoPhotos() throws Exception {
        finishOnboarding();
        Album album = albumWithPhotos(Color.RED, Color.BLUE);
        BaseMainActivity activity = startApp();
        String mail = newMail("zip");

        // Locked for a user who has not paid.
        PhotoUtils.shareToZip(activity, album, album.getQuads());
        run(500);
        tap("Send to my computer");
        waitFor("$4.99/month");
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG)).dismiss();

        // Recording a monthly purchase directly marks the user as paid, so the second attempt
        // reaches the mail form.
        CloudUploader.getInstance().updateUserPlan(monthlyPurchase());
        PhotoUtils.shareToZip(activity, album, album.getQuads());
        run(500);
        tap("Send to my computer");
        waitFor("Where to save your photos?");
        type("MAIL", mail);
        submit("MAIL");
        waitFor("Check your email inbox on your computer");

        // Captures the zip link from the mail body, a URL whose path contains /z/.
        Matcher link = Pattern.compile("href=\"(http[^\"]+/z/\\w+)\"").matcher(lastMessage(mail));
        assertTrue(link.find());
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new URL(link.group(1)).openStream())) {
            // Every entry must decode as a bitmap; the loop counts them.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; entries++)
                assertTrue(entry.getName(), BitmapFactory.decodeStream(zip) != null);
        }
        assertEquals(2, entries);
    }

    static JSONObject portal() throws Exception {
        return Grease.executeCommand("api/family", "GetFamilyPortal");
    }

    @Test
    public void familyWebsiteIsCreatedProtectedThemedAndRemoved() throws Exception {
        finishOnboarding();
        BaseMainActivity activity = startApp();
        Application.get().startDeepLink(activity, Application.getDeeplinkScheme() + "profile");
        run(1000);
        tap("Your photo website");
        waitFor("Your photo gallery website is a tap away");
        type("MAIL", newMail("family"));
        type("TITLE", "Our slides");
        tap("Create now");
        waitFor("SHARE YOUR PHOTO WEBSITE:");
        String url = portal().getString("URL");

        tap("Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share chooser wraps the real intent, whose text must be the site's URL.
        assertEquals(url, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // The URL is shown without its scheme; tapping it opens a view intent for the full URL.
        tap(url.replace("https://", ""));
        assertEquals(Uri.parse(url), shadowOf(activity).getNextStartedActivity().getData());

        tapContaining("Password protection");
        // The PIN field is found by its masked text, and digits are appended one at a time like
        // key presses.
        EditText pin = (EditText) findText("****");
        for (char digit : "4711".toCharArray())
            pin.append(String.valueOf(digit));
        tap("Save");
        waitFor("4711");

        tapContaining("Website theme");
        tap("Garden");
        tapToolbarRight("Website theme");
        waitFor("Garden");

        JSONObject site = portal().getJSONObject("Portal");
        assertEquals("Our slides", site.getString("Title"));
        assertEquals("4711", site.getString("PIN"));
        assertEquals("Garden.jpg", site.getString("Theme"));
        // Fetching the site with the PIN as a query parameter must return the page with its title.
        assertTrue(get(url + "?pin=4711").contains("Our slides"));

        tap("Remove website");
        tap("Remove anyway");
        waitFor("Your photo gallery website is a tap away");
        // Removal leaves the portal record on the server but marks it inactive.
        assertEquals(0, portal().getJSONObject("Portal").getInt("Active"));
    }
}
