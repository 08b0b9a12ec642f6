/*
 * Robolectric tests that drive the album home screen as a user would, through AppTest's helpers:
 * each test first builds an album on disk from coloured shots, then starts the launcher activity,
 * then taps on-screen texts and grid cells and checks the screen, the controller stack, the
 * album's files and the prefs. The field mActivity is shared by the local helpers, so
 * albumWithPhotos must run before the app starts and startAlbum (or startApp) before
 * albumController, cell or accountOrigin are used. Grid positions and photo colours follow the
 * order of the colours passed to albumWithPhotos.
 */
package com.dordanor.Album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dordanor.Account.AccountController;
import com.dordanor.Account.AccountView;
import com.dordanor.AppTest;
import com.dordanor.BaseMainActivity;
import com.dordanor.Camera.CameraController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.MultiSelect.DragAndDropSelectionController;
import com.dordanor.SingleShot.ExtractedPhotoController;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.GridView;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.Views.TopCardView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The album grid, the home screen, and every job it offers, from the app's start on an album of
 * photos cut out of shots by the image pipeline.
 */
public class AlbumTest extends AppTest {

    /**
     * Set by startAlbum, or directly by the tests that start the app another way; albumController,
     * cell and accountOrigin read it, so they fail if it is still null.
     */
    private BaseMainActivity mActivity;

    /**
     * Starts the app on the album; the rate-us popup, shown at most once a day, is kept for its
     * own test.
     */
    private BaseAlbumController startAlbum() {
        // Must come before startApp, or the launcher activity opens the onboarding instead of the
        // album.
        finishOnboarding();
        // Written before the activity is created, when the app has not yet checked it;
        // rateUsIsOfferedOnceWhenTheAlbumReappears skips this helper, so there the key stays
        // unset.
        Library.getDefaultUserPrefs().put("LastRateUs", System.currentTimeMillis());
        // startApp also lets the looper run for 1.5 s before returning.
        mActivity = startApp();
        return albumController();
    }

    private BaseAlbumController albumController() {
        // The album controller is the bottom of the stack, so index 0 still finds it while popups
        // and other controllers are pushed above it.
        return (BaseAlbumController) mActivity.getControllerStack().getController(0);
    }

    private GridView.ThumbView cell(int position) {
        // A cell's drawable bitmap stays null until its thumbnail has loaded, so tests poll it
        // with runUntil before reading pixels.
        return (GridView.ThumbView) albumController().getGridView().getItemViewAtPosition(position);
    }

    /**
     * Reorder ids make orders comparable between the controller's in-memory list and a fresh parse
     * of the album directory.
     */
    private static List<String> order(List<AnnotatedQuad> quads) {
        List<String> ids = new ArrayList<>();
        for (AnnotatedQuad quad : quads)
            ids.add(quad.getReorderId());
        return ids;
    }

    private static File saveFolder() {
        // The folder the Save action writes to; the locked-user test checks it was never created.
        return new File(Environment.getExternalStorageDirectory(), "SlideScan Scans");
    }

    private String accountOrigin() {
        // Null when no account screen is shown; otherwise the origin the account view was opened
        // with, which names the action that sent the user there.
        Fragment account = mActivity.getSupportFragmentManager().findFragmentByTag("ACCOUNT");
        return account == null ? null : ((AccountView) account.getView()).getOrigin();
    }

    /**
     * A touch on the grid at the centre of a cell, shifted right for moves, so a drop lands after
     * that cell.
     */
    private static void touch(GridView grid, int action, int position) {
        // Filled with the cell's screen coordinates; the grid's on-screen origin is then
        // subtracted to get the grid-local coordinates the event needs.
        Rect cell = new Rect();
        grid.getScreenRectForPosition(position, cell);
        int[] origin = new int[2];
        grid.getLocationOnScreen(origin);
        // Example: a 300 px wide cell centred at 400 with the grid at origin 0 gives x = 400 for a
        // down and 400 + 100 = 500 for a move or up.
        int x = cell.centerX() - origin[0] + (action == MotionEvent.ACTION_DOWN ? 0 : cell.width() / 3);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the long press comes from the test waiting
        // between the down and the move.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, cell.centerY() - origin[1], 0);
        grid.dispatchTouchEvent(event);
        // The event is returned to the pool only after the grid has handled it.
        event.recycle();
    }

    @Test
    public void gridShowsThePhotosOfTheAlbum() {
        // Each shot's photo is shifted 20 px further right, so two distinct cut-outs result, one
        // per colour.
        albumWithPhotos(Color.RED, Color.BLUE);
        startAlbum();

        // Thumbnails load off the test's thread, so the test polls instead of reading right after
        // the start.
        runUntil("thumbnails", 3000, () -> cell(1).getDrawableView().getBitmap() != null);
        Bitmap red = cell(0).getDrawableView().getBitmap();
        Bitmap blue = cell(1).getDrawableView().getBitmap();
        // Reads only the centre pixel and checks only the colour's own channel.
        assertTrue(Color.red(red.getPixel(red.getWidth() / 2, red.getHeight() / 2)) > 200);
        assertTrue(Color.blue(blue.getPixel(blue.getWidth() / 2, blue.getHeight() / 2)) > 200);
        // There is a third cell position beyond the two photos, and it shows no bitmap.
        assertNull(cell(2).getDrawableView().getBitmap());
        assertTrue(onScreen("Manage"));
        // The empty-album prompt must not show when the album has photos.
        assertFalse(onScreen("Start scanning"));
    }

    @Test
    public void albumThatNeedsFixingIsFixedWithItsLoadingScreen() throws Exception {
        // Shots the camera saved, not yet through detection.
        File albumDir = Library.getDefault().newAlbumFile();
        // Raw shots only: the album still needs detection when the app starts.
        makeShot(albumDir, Color.RED, new Rect(300, 250, 1100, 850));
        makeShot(albumDir, Color.BLUE, new Rect(320, 250, 1120, 850));
        finishOnboarding();

        // The screens the app pushes are watched from its creation on.
        ActivityController<? extends Activity> start = launch().create();
        mActivity = (BaseMainActivity) start.get();
        final List<Controller> pushed = new ArrayList<>();
        mActivity.getControllerStack().addNavigationObserver(new ControllerStack.SimpleNavigationObserver() {
            @Override
            public void beforePush(Controller from, Controller to, ControllerStack.Transition transition) {
                pushed.add(to);
            }
        });
        // The rest of the lifecycle that setup would have run in one call.
        start.start().postCreate(null).resume().visible();

        // Detection on full shots is slow, hence 10 s; one photo per shot gives two quads.
        runUntil("the fixed album", 10000, () -> albumController().mAnnotatedQuads != null && albumController().mAnnotatedQuads.size() == 2);
        // The first push is the loading screen, not the album itself.
        assertTrue(pushed.toString(), pushed.get(0) instanceof LoadingController);
        assertFalse(albumController().getAlbum().getNeedsFixing());
        assertTrue(onScreen("Manage"));
        assertFalse(onScreen("Start scanning"));
        runUntil("thumbnails", 3000, () -> cell(1).getDrawableView().getBitmap() != null);
    }

    @Test
    public void tappingAPhotoOpensItAndACellWithoutBitmapExplainsMissingPhotos() {
        Album album = albumWithPhotos(Color.RED, Color.BLUE);
        // The second photo's shot and cut-outs are on no device and not on the server either.
        AnnotatedQuad lost = album.getQuads().get(1);
        for (String path : Arrays.asList(lost.getShotFile().getPath(), lost.getShotThumbFile(), lost.getExtractedFile(), lost.getExtractedThumbFile(), lost.getExtractedThumb2File()))
            new File(path).delete();
        startAlbum();
        runUntil("thumbnails", 5000, () -> cell(0).getDrawableView().getBitmap() != null);

        // A cell with no bitmap opens a popup instead of the photo.
        tap(cell(1));
        assertTrue(onScreen("Missing photos?"));
        assertTrue(mActivity.getControllerStack().getTopController() instanceof PopupMessageController);
        tap("Close");

        // A cell with a bitmap opens the single-photo screen.
        tap(cell(0));
        assertTrue(mActivity.getControllerStack().getTopController() instanceof ExtractedPhotoController);
    }

    @Test
    public void manageSelectsPhotosWithCheckMarksAndOffersTheActionGrid() {
        albumWithPhotos(Color.RED, Color.BLUE, Color.GREEN);
        BaseAlbumController album = startAlbum();

        tap("Manage");
        // Gives the action grid time to appear before its texts are checked.
        run(2000);
        assertTrue(onScreen("Choose an action"));
        assertTrue(onScreen("Reorder"));
        // Nothing selected yet: the action grid answers with its own hint.
        tap("Delete");
        assertTrue(onScreen("Select photos to continue"));

        tap(cell(1));
        assertTrue(cell(1).isSelected());
        assertTrue(onScreen("1 photo selected"));
        // The toolbar's right view selects every photo; the header counts 3.
        tap(album.mToolbar.getRightView());
        assertTrue(onScreen("3 photos selected"));
        assertTrue(cell(0).isSelected() && cell(2).isSelected());
        assertEquals(3, album.getSelectedPhotos().size());
        // Select all again clears the selection.
        tap(album.mToolbar.getRightView());
        assertTrue(onScreen("0 photos selected"));
        assertFalse(cell(0).isSelected());

        // The left view leaves manage mode and brings back the Options button.
        tap(album.mToolbar.getLeftView());
        run(2000);
        assertFalse(onScreen("Choose an action"));
        assertTrue(onScreen("Options"));
    }

    @Test
    public void deleteAsksThenRemovesThePhotosAndReloadsTheFixedAlbum() {
        Album album = albumWithPhotos(Color.RED, Color.BLUE, Color.GREEN);
        // Kept from before the start so their files can be checked after the delete.
        List<AnnotatedQuad> quads = album.getQuads();
        startAlbum();

        tap("Options");
        tap("Delete photos");
        run(2000);
        // Delete mode opens with nothing selected and this prompt.
        assertTrue(onScreen("Select at least 1 photo"));
        tap(cell(0));
        tap(cell(2));
        // The button label counts the selection; the confirmation dialog repeats the same label.
        tap("Delete 2 photos");
        assertTrue(onScreen("Delete photos?"));
        tap("Delete 2 photos");
        run(1000);

        // Only the middle photo is left, compared by reorder id.
        assertEquals(Arrays.asList(quads.get(1).getReorderId()), order(albumController().mAnnotatedQuads));
        // The controller's list matches a new parse of the directory, so the deletion reached the
        // disk.
        assertEquals(order(albumController().mAnnotatedQuads), order(Album.parseDirectory(album.getFile()).getQuads()));
        assertFalse(new File(quads.get(0).getExtractedFile()).exists());
        assertTrue(new File(quads.get(1).getExtractedFile()).exists());
        // Only one photo is left, so the second cell has no bitmap.
        assertNull(cell(1).getDrawableView().getBitmap());
    }

    @Test
    public void dragAndDropReorderIsSavedAndShownAfterReload() throws Exception {
        Album album = albumWithPhotos(Color.RED, Color.BLUE, Color.GREEN);
        List<String> before = order(album.getQuads());
        startAlbum();

        tap("Options");
        tap("Reorder photos");
        run(1500);
        assertTrue(onScreen("Select photos, long tap & drag"));
        // The drag grid belongs to the pushed reorder controller, not the album's own grid.
        GridView grid = views(mActivity.getControllerStack().getTopController().getView(), GridView.class).get(0);
        // Down on cell 0, then move and up past cell 2's centre, drops the first photo after the
        // third.
        touch(grid, MotionEvent.ACTION_DOWN, 0);
        run(1000); // a long press starts the drag
        touch(grid, MotionEvent.ACTION_MOVE, 2);
        run(300);
        touch(grid, MotionEvent.ACTION_UP, 2);
        run(1000);
        tap("Save");
        run(1500);

        // From ids [a, b, c] the drag gives [b, c, a].
        List<String> expected = Arrays.asList(before.get(1), before.get(2), before.get(0));
        assertTrue(onScreen("Saved"));
        // The new order is kept in reorder.txt in the album folder.
        assertTrue(Files.readString(new File(album.getFile(), "reorder.txt").toPath()).contains(before.get(0)));
        assertEquals(expected, order(Album.parseDirectory(album.getFile()).getQuads()));
        assertEquals(expected, order(albumController().mAnnotatedQuads));
        // Saving pops the reorder controller off the stack.
        assertFalse(mActivity.getControllerStack().getTopController() instanceof DragAndDropSelectionController);
    }

    @Test
    public void optionsMenuListsTheAlbumActionsAndOpensTheScannerPromotion() {
        albumWithPhotos(Color.RED, Color.BLUE);
        startAlbum();

        tap("Options");
        assertTrue(onScreen("Reorder photos"));
        assertTrue(onScreen("Delete photos"));
        tap("Scan paper photos with Dordanor");
        // The promotion's button opens the store through an ACTION_VIEW intent with a market
        // address.
        tap("Download the app");

        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id="));
    }

    @Test
    public void savingSelectedPhotosAsksOnceAboutDetailsAndWritesTheSaveFolder() throws Exception {
        Album album = albumWithPhotos(Color.RED, Color.BLUE);
        // The first photo has a description, as the details screen writes it.
        AnnotatedQuad described = album.getQuads().get(0);
        List<AnnotatedQuad> shotQuads = new ArrayList<>();
        // Reads every quad of the first photo's shot, sets a title on its first quad and writes
        // the file back.
        AnnotatedQuad.quadsFromFile(new File(described.getQuadFile()), shotQuads, null);
        shotQuads.get(0).getMetadata().put("Title", "Grandma at the beach");
        AnnotatedQuad.saveQuadsToFile(new File(described.getQuadFile()), shotQuads);
        // Without these permissions the save into external storage would not reach the folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        BaseAlbumController controller = startAlbum();

        tap("Share");
        run(2000);
        // Selects both photos before saving.
        tap(controller.mToolbar.getRightView());
        tap("Save");
        assertTrue(onScreen("How photos with details should be saved?"));
        tap("Save with added details");
        runUntil("Saved", 5000, () -> onScreen("Saved"));

        String[] saved = saveFolder().list();
        // Sorted so the comparison does not depend on the order the folder is listed in.
        Arrays.sort(saved);
        String first = new File(described.getExtractedFile()).getName();
        String second = new File(album.getQuads().get(1).getExtractedFile()).getName();
        // Only the photo with details gets the _with_meta suffix; the other keeps its name.
        assertArrayEquals(new String[]{first.replace(".jpg", "_with_meta.jpg"), second}, saved);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(saveFolder(), saved[0]).getAbsolutePath()));
        // One save action counts once, though it wrote two photos.
        assertEquals(1, Library.getDefaultUserPrefs().getInt("SaveCount", 0));
    }

    @Test
    public void sharingSendsUpToFivePhotosThroughTheFileProvider() throws Exception {
        // Six photos, one over the limit of five.
        Album album = albumWithPhotos(Color.RED, Color.BLUE, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.YELLOW);
        BaseAlbumController controller = startAlbum();

        tap("Share");
        run(2000);
        assertTrue(onScreen("Choose how to share"));
        tap("More");
        // With no selection, More answers with a hint and sends nothing.
        assertTrue(onScreen("Select photos to continue"));

        // Six photos are more than the mini app shares directly.
        tap(controller.mToolbar.getRightView());
        tap("More");
        assertTrue(onScreen("Select up to 5 photos"));
        // Nothing is sent when the selection is over the limit.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        tap("Cancel");

        // The second select-all tap clears the selection, as in the manage test.
        tap(controller.mToolbar.getRightView());
        tap(cell(0));
        tap(cell(2));
        assertTrue(onScreen("Share 2 photos via"));
        tap("More");

        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("SlideScan"));
        // The uris follow the selection order: i = 0 maps to photo 0 and i = 1 to photo 2.
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (int i = 0; i < 2; i++) {
            File photo = new File(album.getQuads().get(i * 2).getExtractedFile());
            assertEquals("com.dordanor.slidescan.provider", uris.get(i).getAuthority());
            // Reading through the content resolver checks the file provider serves each photo's
            // exact bytes.
            try (InputStream in = mActivity.getContentResolver().openInputStream(uris.get(i))) {
                assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
            }
        }
    }

    @Test
    public void topCardComesFromTheServerAndClosingItMovesToTheNextCard() throws Exception {
        albumWithPhotos(Color.RED, Color.BLUE);
        BaseAlbumController album = startAlbum();

        // The header is only replaced once the server's answer has arrived, hence the poll.
        runUntil("the top card", 3000, () -> album.getGridView().getHeaderView() instanceof TopCardView);
        TopCardView card = (TopCardView) album.getGridView().getHeaderView();
        assertEquals("BACKUP", card.getKey());
        assertTrue(onScreen("Keep your scans safe: back them up and reach them from any device."));

        // Child index 2 of the card is the view the test taps to close it.
        tap(card.getChildAt(2)); // its close button
        runUntil("the next card", 3000, () -> onScreen("Add your e-mail so we can send you your photo links."));
        assertFalse(onScreen("Keep your scans safe: back them up and reach them from any device."));
        // The server no longer lists the closed card, so closing it reached the server.
        assertFalse(Grease.executeCommand("api/cards", "GetTopCards").toString().contains("BACKUP"));

        tap(album.getGridView().getHeaderView()); // its link, the app's own: the profile
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG));
    }

    @Test
    public void rateUsIsOfferedOnceWhenTheAlbumReappears() {
        albumWithPhotos(Color.RED, Color.BLUE);
        // startApp directly, so LastRateUs stays unset and the popup may show.
        finishOnboarding();
        mActivity = startApp();
        // Not offered on the first appearance of the album.
        assertFalse(onScreen("Enjoying SlideScan?"));

        tap("Options");
        // Backing out of Options makes the album reappear, which is when the popup is offered.
        mActivity.onBackPressed();
        run(1500);
        assertTrue(onScreen("Enjoying SlideScan?"));
        tap("Yes, rate the app");
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("market://details?id=com.dordanor.slidescan", store.getDataString());
        // Answering stores the time of the response.
        assertTrue(Library.getDefaultUserPrefs().getLong("LastRateUsResponse") > 0);

        tap("Options");
        mActivity.onBackPressed();
        run(1500);
        // Once answered, the popup is not offered again on the next reappearance.
        assertFalse(onScreen("Enjoying SlideScan?"));
    }

    @Test
    public void slidesSavedPopupAfterTheCameraReturnsToTheAlbum() {
        Album album = albumWithPhotos(Color.RED, Color.BLUE);
        BaseAlbumController controller = startAlbum();

        // What CameraController does when its album processor has finished.
        controller.reloadAlbum(album);
        controller.showAlbumSavedPopup(false);
        // The popup shows within 0.6 s and is gone again about 4 s later.
        run(600);
        assertTrue(onScreen("Slides saved!"));
        run(4000);
        assertFalse(onScreen("Slides saved!"));
    }

    @Test
    public void lockedUserIsSentToTheAccountWithTheCallersOrigin() {
        albumWithPhotos(Color.RED, Color.BLUE);
        // Past the mini app's blocker of 10 shots, on a plan that locks adding after a day.
        Library.getDefaultUserPrefs().put("ShotsCount", 11);
        // Seconds, 86400 per day: a first launch 3 days ago is past the lock of 1 day.
        Library.getDefaultUserPrefs().put("FirstLaunchDate", iOSTime.getTimestampDouble() - 3 * 86400.0);
        Library.getABTestsPrefs().put("LOCK_ADD_AFTER_DAYS", 1);
        // Granted so a failed save cannot come from missing permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        BaseAlbumController album = startAlbum();

        tap("Add");
        // Add opens the account screen with NEWALBUM as origin instead of the camera.
        assertEquals("NEWALBUM", accountOrigin());
        ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ACCOUNT")).dismiss();
        run(800);
        // Dismissing the account screen does not go on to the camera.
        assertFalse(mActivity.getControllerStack().getTopController() instanceof CameraController);

        tap("Share");
        run(2000);
        tap(album.mToolbar.getRightView());
        tap("Save");
        // Save sends the user to the account screen with CAMERAROLL as origin.
        assertEquals("CAMERAROLL", accountOrigin());
        ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ACCOUNT")).dismiss();
        run(800);
        tap("More");
        // More sends the user to the account screen with SHARE as origin.
        assertEquals("SHARE", accountOrigin());

        // None of the blocked actions ran: nothing saved, nothing sent, and the user is still not
        // upgraded or logged in.
        assertFalse(saveFolder().exists());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertFalse(CloudUploader.getInstance().isUpgraded());
        assertFalse(CloudUploader.isLoggedIn());
    }
}
