/*
 * Drives the photo viewer through its gestures and its bottom-bar tools on albums built by
 * twoToneAlbum, then checks both the pixels on screen and the shot's files read back from disk.
 * Each test first calls openPhoto, which sets the shared activity and viewer fields that the later
 * steps use. Edits run in the background, so a test waits with runUntil until viewer.mBusy is
 * false before it reads the files. The two-tone layout lets a single pixel sample show which photo
 * is shown, and whether it was turned, mirrored or zoomed.
 */
package com.dordanor.SingleShot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.MotionEvent;

import com.dordanor.Album.BaseAlbumController;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;

import org.junit.Test;

import java.io.File;
import java.util.List;

/**
 * The full-screen photo opened from the album grid: moving between photos, zoom, closing.
 */
public class PhotoViewerTest extends PhotoTest {

    @Test
    public void swipesBetweenPhotosPinchesPansAndSwipesDownToClose() {
        twoToneAlbum(RED, GREEN, BLUE, BLUE);
        openPhoto(0);
        // The samples lie 60 px either side of the centre, so on the fitted first photo they land
        // in its red and green halves.
        int cx = screen.getWidth() / 2, cy = screen.getHeight() / 2, left = cx - 60, right = cx + 60;
        assertTrue(near(screen.getPixel(left, cy), RED) && near(screen.getPixel(right, cy), GREEN));

        // A 200 px swipe to the left moves to index 1, the all-blue photo made from the BLUE, BLUE
        // pair.
        drag(cx + 100, cy, cx - 100, cy);
        assertEquals(1, viewer.getPhotoIndex());
        assertTrue(near(screen.getPixel(left, cy), BLUE));
        drag(cx - 100, cy, cx + 100, cy);
        assertEquals(0, viewer.getPhotoIndex());
        assertTrue(near(screen.getPixel(left, cy), RED));

        // Two fingers spread apart zoom in: the photo then covers the screen above it too.
        assertFalse(near(screen.getPixel(left, 70), RED));
        touch(MotionEvent.ACTION_DOWN, cx - 40, cy);
        // The second finger is pointer index 1, which is encoded in the action's index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 40, cy, cx + 40, cy);
        // The fingers spread from 100 px apart to 240 px apart in eight moves.
        for (int d = 50; d <= 120; d += 10)
            touch(MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 120, cy, cx + 120, cy);
        touch(MotionEvent.ACTION_UP, cx - 120, cy);
        // Lets the zoom settle before the row at y 70 is sampled.
        frames(500);
        assertTrue(near(screen.getPixel(left, 70), RED));

        // One finger pans the zoomed photo: its green half comes under the left of the screen.
        drag(cx + 50, cy, cx - 50, cy);
        assertTrue(near(screen.getPixel(left, cy), GREEN));

        // A tap fits the photo again; a drag down closes it, back to the album.
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        // A down and an up at the same point, with no move between them, counts as a tap.
        touch(MotionEvent.ACTION_UP, cx, cy);
        frames(500);
        assertFalse(near(screen.getPixel(left, 70), RED));
        drag(cx, cy - 100, cx, cy + 120);
        frames(800);
        // Only an album controller on top of the stack proves the viewer is gone.
        assertTrue(activity.getControllerStack().getTopController() instanceof BaseAlbumController);
    }

    @Test
    public void rotateTurnsThePhotoAQuarterAndRewritesItsFiles() {
        twoToneAlbum(RED, GREEN, BLUE, BLUE);
        openPhoto(0);
        AnnotatedQuad before = viewer.mAllPhotos.get(0);
        Bitmap was = BitmapFactory.decodeFile(before.getExtractedFile());

        // Button 0 of a slide's bar is rotate.
        tap(toolbarButton(0));
        runUntil("the rotation", 5000, () -> { frames(50); return !viewer.mBusy; });

        // The quad is read back from _quads.txt rather than from memory, so the saved rotation is
        // what gets checked.
        AnnotatedQuad after = quadsOnDisk(before).get(0);
        assertEquals(90, after.getIntRotation());
        Bitmap now = BitmapFactory.decodeFile(after.getExtractedFile());
        // A quarter turn swaps the extracted image's width and height.
        assertEquals(was.getHeight(), now.getWidth());
        assertEquals(was.getWidth(), now.getHeight());
        // A quarter turn to the left: the photo's right half is now on top.
        assertTrue(near(now.getPixel(now.getWidth() / 2, 10), GREEN) && near(now.getPixel(now.getWidth() / 2, now.getHeight() - 10), RED));
        // The shot area is 800 by 600, so the viewer's bitmap turns tall only after the rotation
        // reaches it too.
        assertTrue(viewer.mPhoto.getHeight() > viewer.mPhoto.getWidth());
    }

    @Test
    public void flipMirrorsTheSlide() {
        twoToneAlbum(RED, GREEN, BLUE, BLUE);
        openPhoto(0);
        AnnotatedQuad before = viewer.mAllPhotos.get(0);

        tap(toolbarButton(1));
        runUntil("the flip", 5000, () -> { frames(50); return !viewer.mBusy; });

        AnnotatedQuad after = quadsOnDisk(before).get(0);
        // Mirroring swaps the first and second corners' x values.
        assertEquals(before.x2, after.x1);
        assertEquals(before.x1, after.x2);
        Bitmap now = BitmapFactory.decodeFile(after.getExtractedFile());
        assertTrue(near(now.getPixel(10, now.getHeight() / 2), GREEN));
        assertTrue(near(now.getPixel(now.getWidth() - 10, now.getHeight() / 2), RED));
    }

    @Test
    public void cropDragsACornerAndASideDoneSavesCancelKeeps() {
        twoToneAlbum(RED, GREEN, BLUE, BLUE);
        openPhoto(0);
        AnnotatedQuad before = viewer.mAllPhotos.get(0);
        String oldFile = before.getExtractedFile();

        ScannedPhotoView editor = openCrop();
        // Holds the corners as x, y pairs in the order 1 to 4, so entries 0 and 1 are corner 1.
        float[] corners = onScreen(editor);
        // Moving corner 1 by (+30, +20) should raise both x1 and y1 and leave corner 3 where it
        // was.
        drag(corners[0], corners[1], corners[0] + 30, corners[1] + 20);
        // Child 1 of the editor's bar is Done.
        tap(((ViewGroup) editor.mToolbar.getChildAt(1)).getChildAt(0));
        runUntil("the editor to close", 5000, () -> { frames(50); return editor.getParent() == null; });

        AnnotatedQuad after = quadsOnDisk(before).get(0);
        assertTrue(after.x1 > before.x1 && after.y1 > before.y1);
        assertEquals(before.x3, after.x3);
        assertTrue(new File(after.getExtractedFile()).exists());
        // Saving a crop writes a new extracted file and removes the previous one.
        assertFalse(new File(oldFile).exists());

        // A side dragged, then Cancel: the shot's quads stay as they were.
        ScannedPhotoView editor2 = openCrop();
        corners = onScreen(editor2);
        // The midpoint between corners 2 and 3 is a side handle, not a corner.
        float midX = (corners[2] + corners[4]) / 2, midY = (corners[3] + corners[5]) / 2;
        drag(midX, midY, midX - 40, midY);
        // Child 0 is Cancel.
        tap(((ViewGroup) editor2.mToolbar.getChildAt(0)).getChildAt(0));
        runUntil("the editor to close", 5000, () -> { frames(50); return editor2.getParent() == null; });
        // An unchanged extracted suffix shows that nothing was saved.
        assertEquals(after.getExtractedShotSuffix(), quadsOnDisk(before).get(0).getExtractedShotSuffix());
    }

    @Test
    public void filterStripAppliesAPresetToThePhoto() {
        twoToneAlbum(RED, GREEN, BLUE, BLUE);
        openPhoto(0);
        AnnotatedQuad photo = viewer.mAllPhotos.get(0);

        tap(toolbarButton(3));
        runUntil("the presets", 5000, () -> { frames(50); return onScreen("B & W"); });
        ViewGroup preset = (ViewGroup) findText("B & W").getParent();
        // The tapped view is the preset's thumbnail, nested two levels inside the label's parent.
        tap(((ViewGroup) preset.getChildAt(0)).getChildAt(0));
        runUntil("the filter", 5000, () -> { frames(50); return !viewer.mBusy; });

        assertEquals(0.0, quadsOnDisk(photo).get(0).getColorAdjuster().Saturation, 0.0);
        Bitmap now = BitmapFactory.decodeFile(photo.getExtractedFile());
        int left = now.getPixel(10, now.getHeight() / 2), right = now.getPixel(now.getWidth() - 10, now.getHeight() / 2);
        // A grey pixel has channels within 8 of each other, so both halves must have lost their
        // colour.
        for (int c : new int[] { left, right })
            assertTrue(Math.abs(Color.red(c) - Color.green(c)) < 8 && Math.abs(Color.green(c) - Color.blue(c)) < 8);
        // The screen sample must match the saved file, so the viewer shows the filtered bitmap.
        assertTrue(near(screen.getPixel(screen.getWidth() / 2 - 60, 200), left));
    }

    @Test
    public void colorizeSendsABlackAndWhitePhotoToTheServerAndInsertsTheResultAfterIt() {
        // The server tints a grey of 90 well apart in red and blue (by about 45), clear of the JPEG's rounding.
        int dark = Color.rgb(90, 90, 90), light = Color.rgb(190, 190, 190);
        Album album = twoToneAlbum(dark, light, RED, GREEN);
        album.saveReorder(album.getQuads());
        // Opens the red and green photo, then swipes right to reach the grey one at index 0.
        openPhoto(1);
        frames(500);
        // The edit button stays hidden on a colour photo and appears only on the black-and-white
        // one.
        assertEquals(View.INVISIBLE, viewer.findViewById(android.R.id.edit).getVisibility());
        drag(100, 200, 300, 200);
        frames(1000);
        assertEquals(0, viewer.getPhotoIndex());
        assertEquals(View.VISIBLE, viewer.findViewById(android.R.id.edit).getVisibility());

        tap(viewer.findViewById(android.R.id.edit));
        tap("Colorize this photo");
        // The colorized copy is inserted after the grey photo, so the album grows to three photos
        // and the viewer moves to index 1.
        runUntil("the colorized photo", 20000, () -> { frames(100); return viewer.mAllPhotos.size() == 3 && viewer.getPhotoIndex() == 1; });
        frames(1000);

        // Parsing the directory again checks the order that was saved, not the viewer's list.
        List<AnnotatedQuad> order = Album.parseDirectory(album.getQuads().get(0).getAlbumFile()).getQuads();
        assertEquals(3, order.size());
        assertEquals(album.getQuads().get(0).getShotFile(), order.get(0).getShotFile());
        assertEquals(album.getQuads().get(1).getShotFile(), order.get(2).getShotFile());
        Bitmap colorized = BitmapFactory.decodeFile(order.get(1).getExtractedFile());
        int c = colorized.getPixel(10, colorized.getHeight() / 2);
        assertTrue(Color.red(c) - Color.blue(c) > 15);
        assertTrue(near(screen.getPixel(screen.getWidth() / 2 - 60, 200), c));
    }

    ScannedPhotoView openCrop() {
        tap(toolbarButton(2));
        frames(1000);
        return viewer.mScannedPhotoView;
    }

    /**
     * The edited quad's corners on screen, as the editor draws them.
     */
    static float[] onScreen(ScannedPhotoView editor) {
        AnnotatedQuad q = editor.mAnchorsQuad;
        float[] points = { q.x1, q.y1, q.x2, q.y2, q.x3, q.y3, q.x4, q.y4 };
        editor.mPhotoMatrix.mapPoints(points);
        return points;
    }
}
