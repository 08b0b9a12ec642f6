/*
 * Drives the photo viewer's More menu on albums built by twoToneAlbum and checks the results on
 * disk or in the intents the app sends. It covers details written into the photo's quads metadata,
 * a place chosen from the search answer, deletion and which photo shows next, and the album cover.
 * It also covers saving to the device's pictures folder with and without details, sharing, and
 * printing for users with a partner campaign. Each test builds its album before calling openPhoto,
 * and frames is run between steps so menus and dialogs are up before the next tap.
 */
package com.dordanor.SingleShot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dordanor.Album.BaseAlbumController;
import com.dordanor.Application;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.MultiSelect.ShareSelectionController;
import com.dordanor.base.R;
import com.dordanor.host.PrintSpoolerStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The photo's "More" menu and the photo's details.
 */
public class PhotoMenuTest extends PhotoTest {

    /**
     * Taps the toolbar's More button, waits for the menu, taps the item and waits again. Any
     * dialog the item opens is therefore showing when this returns.
     */
    void more(String item) {
        tap(toolbarButton(4));
        frames(500);
        tap(item);
        frames(500);
    }

    /**
     * Looks up a dialog fragment of the details editor by its tag, such as TITLE, DATE, NAMES,
     * LOCATION or DETAILS.
     */
    Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Appends one character at a time, unlike setText, so each keystroke passes through the
     * field's filters. The month check below relies on that.
     */
    void type(EditText field, String text) {
        for (char c : text.toCharArray())
            field.append(String.valueOf(c));
    }

    @Test
    public void detailsDescriptionDateAndPeopleAreSavedWithThePhoto() {
        twoToneAlbum(RED, GREEN, BLUE, BLUE);
        openPhoto(1);
        AnnotatedQuad photo = viewer.mAllPhotos.get(1);
        more("Edit details");

        tap("Add a description");
        type((EditText) fragment("TITLE").getView().findViewById(R.id.text), "Grandma's garden");
        tap(fragment("TITLE").getView().findViewById(R.id.save));

        tap("Add a date");
        View date = fragment("DATE").getView();
        type((EditText) date.findViewById(R.id.year), "1975");
        // Typing 13 keeps the 1 and drops the 3, since 13 is no month. The field therefore reads 1
        // and the saved Month is 1.
        type((EditText) date.findViewById(R.id.month), "13");
        type((EditText) date.findViewById(R.id.day), "4");
        assertEquals("1", ((EditText) date.findViewById(R.id.month)).getText().toString());
        tap(date.findViewById(R.id.save));

        tap("Tag people");
        // Two comma-separated names give two entries in Friends.
        type((EditText) fragment("NAMES").getView().findViewById(R.id.search_box), "Ann, Bob");
        tap(fragment("NAMES").getView().findViewById(R.id.save));

        // Nothing is checked on disk before the details dialog's SAVE is tapped. quadsOnDisk then
        // reads the photo's quads file back.
        tap(fragment("DETAILS").getView().findViewWithTag("SAVE"));
        frames(500);

        NSDictionary info = quadsOnDisk(photo).get(0).getMetadata();
        assertEquals("Grandma's garden", info.get("Title").toString());
        assertEquals(1975, ((NSNumber) info.get("Year")).intValue());
        assertEquals(1, ((NSNumber) info.get("Month")).intValue());
        assertEquals(4, ((NSNumber) info.get("Day")).intValue());
        assertEquals(2, ((NSArray) info.get("Friends")).count());
    }

    @Test
    public void placeIsPickedFromTheServersAnswerToTheTypedText() {
        twoToneAlbum(RED, GREEN, BLUE, BLUE);
        openPhoto(0);
        AnnotatedQuad photo = viewer.mAllPhotos.get(0);
        more("Edit details");
        tap("Add a place");
        EditText search = fragment("LOCATION").getView().findViewById(R.id.search_box);
        // An unknown name gets the empty answer first. The field is then cleared and a prefix
        // typed. Each wait advances 100 ms of frames per poll, for up to 10 seconds.
        type(search, "atlantis");
        runUntil("the answer", 10000, () -> { frames(100); return onScreen("No places found"); });
        search.setText("");
        type(search, "jerus");
        runUntil("the places", 10000, () -> { frames(100); return onScreen("Jerusalem, Israel"); });
        ListView list = fragment("LOCATION").getView().findViewById(R.id.list);
        // The prefix answers with two places. The first row is picked, and its short name shows in
        // the details.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        frames(500);
        assertTrue(onScreen("Jerusalem"));
        tap(fragment("DETAILS").getView().findViewWithTag("SAVE"));
        frames(500);

        // The place is stored as a dictionary holding the short name and the full description.
        NSDictionary place = (NSDictionary) quadsOnDisk(photo).get(0).getMetadata().get("Place");
        assertEquals("Jerusalem", place.get("name").toString());
        assertEquals("Jerusalem, Israel", place.get("description").toString());
    }

    @Test
    public void deleteRemovesThePhotoAndShowsTheNextOneOrThePreviousOneAtTheEnd() {
        // Each pair of colours makes one two-tone photo, so six colours give three photos: red,
        // blue and green. Photo 1 is the blue one.
        Album album = twoToneAlbum(RED, RED, BLUE, BLUE, GREEN, GREEN);
        openPhoto(1);
        AnnotatedQuad blue = viewer.mAllPhotos.get(1);
        delete();
        List<AnnotatedQuad> left = Album.parseDirectory(blue.getAlbumFile()).getQuads();
        assertEquals(2, left.size());
        // The remaining quads keep their order and equal the first and third photos as built. The
        // blue photo's extracted file is removed too.
        assertEquals(album.getQuads().get(0), left.get(0));
        assertEquals(album.getQuads().get(2), left.get(1));
        assertFalse(new File(blue.getExtractedFile()).exists());
        // Deleting a middle photo keeps index 1, which is now the green photo. The pixel 200 rows
        // down the middle of the screen shows its colour.
        assertEquals(1, viewer.getPhotoIndex());
        assertTrue(near(screen.getPixel(screen.getWidth() / 2, 200), GREEN));

        delete();
        // Deleting the last photo in the list steps back to index 0, the red one.
        assertEquals(0, viewer.getPhotoIndex());
        assertTrue(near(screen.getPixel(screen.getWidth() / 2, 200), RED));

        // With no photos left, the viewer closes and the album controller is on top.
        delete();
        assertEquals(0, Album.parseDirectory(blue.getAlbumFile()).getQuads().size());
        assertTrue(activity.getControllerStack().getTopController() instanceof BaseAlbumController);
    }

    /**
     * Picks the menu item, confirms it and waits two seconds for the removal and the viewer's
     * move.
     */
    void delete() {
        more("Delete photo");
        tap("Delete");
        frames(2000);
    }

    @Test
    public void setAsAlbumCoverWritesTheAlbumsMetadata() {
        twoToneAlbum(RED, RED, BLUE, BLUE);
        openPhoto(1);
        AnnotatedQuad photo = viewer.mAllPhotos.get(1);
        more("Set as album cover");
        // The album's CoverPhoto metadata holds the photo's reorder id as a string.
        assertEquals(photo.getReorderId(), Album.parseDirectory(photo.getAlbumFile()).metadata().get("CoverPhoto").toString());
    }

    @Test
    public void saveWritesThePhotoToTheDevicesPicturesWithItsDetailsIfAsked() {
        // The storage permission is granted before the save, so no permission prompt interrupts
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Album album = twoToneAlbum(RED, RED, BLUE, BLUE);
        List<AnnotatedQuad> quads = quadsOnDisk(album.getQuads().get(1));
        // A title is written into the second photo's quads file before the viewer opens, so the
        // save with details has text to add.
        quads.get(0).getMetadata().put("Title", "Lake Tahoe");
        AnnotatedQuad.saveQuadsToFile(new File(album.getQuads().get(1).getQuadFile()), quads);
        File folder = new File(Environment.getExternalStorageDirectory(), Application.get().getSaveFolderName());

        openPhoto(0);
        more("Save to device");
        // The saved copy keeps the extracted file's name inside the app's save folder.
        File saved = new File(folder, new File(album.getQuads().get(0).getExtractedFile()).getName());
        runUntil("the saved photo", 5000, () -> { frames(100); return saved.exists(); });
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        assertTrue(near(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), RED));

        waitFor("Yes, rate the app"); // the rate-us memo that a save brings up
        tap("Yes, rate the app");
        // Swiping from x 250 to x 50 moves the viewer on to the second photo, the titled blue one.
        drag(250, 200, 50, 200);
        frames(1000);
        more("Save to device");
        tap("Save with added details");
        // The copy with details has _with_meta before .jpg. It is taller than the photo itself
        // because of the added details, while its centre is still the blue photo.
        File withDetails = new File(folder, new File(album.getQuads().get(1).getExtractedFile()).getName().replace(".jpg", "_with_meta.jpg"));
        runUntil("the saved photo", 5000, () -> { frames(100); return withDetails.exists(); });
        Bitmap framed = BitmapFactory.decodeFile(withDetails.getPath());
        Bitmap photo = BitmapFactory.decodeFile(album.getQuads().get(1).getExtractedFile());
        assertTrue(framed.getHeight() > photo.getHeight());
        assertTrue(near(framed.getPixel(framed.getWidth() / 2, framed.getHeight() / 2), BLUE));
    }

    @Test
    public void shareOffersThePhotoToOtherApps() {
        twoToneAlbum(RED, RED, BLUE, BLUE);
        openPhoto(1);
        AnnotatedQuad photo = viewer.mAllPhotos.get(1);
        tap(toolbarButton(4));
        frames(500);
        // Without a partner campaign, the More menu has no print entry.
        assertFalse(onScreen("Print this photo"));
        tap("Share");
        frames(1500);
        ShareSelectionController share = (ShareSelectionController) activity.getControllerStack().getTopController();
        // Share opens the selection controller with only this photo selected.
        assertEquals(Collections.singletonList(photo), share.getSelectedPhotos());
        tap("More");
        frames(500);
        // The More button starts a chooser whose inner intent sends multiple streams. Here there
        // is exactly one, named after the photo's extracted file.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        Intent inner = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, inner.getAction());
        ArrayList<Uri> streams = inner.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertEquals(new File(photo.getExtractedFile()).getName(), streams.get(0).getLastPathSegment());
    }

    @Test
    public void printIsOfferedToPartnerUsers() {
        // The partner campaign is stored and flushed before the album is built, so the viewer
        // opened afterwards sees it.
        Library.getDefaultUserPrefs("Cloud").put("AppsFlyerCampaign", "hp_scan");
        Library.getDefaultUserPrefs("Cloud").flush();
        twoToneAlbum(RED, RED, BLUE, BLUE);
        openPhoto(1);
        // The top-right buttons: print, colorize and (for slides) share.
        assertEquals(3, ((ViewGroup) viewer.findViewById(android.R.id.edit).getParent()).getChildCount());
        more("Print this photo");
        // The job is polled for up to 5 seconds, and the single photo must print as one page.
        runUntil("the print job", 5000, () -> PrintSpoolerStandIn.lastDocument() != null);
        assertEquals(1, PrintSpoolerStandIn.lastPageCount());
    }
}
