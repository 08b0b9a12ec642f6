package com.dordanor.SingleShot;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.AppTest;
import com.dordanor.BaseMainActivity;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Views.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens a photo of an album as a user does: the app started on the album, a grid cell tapped;
 * frames() drives the viewer's animations.
 */
public abstract class PhotoTest extends AppTest {

    /**
     * Each channel differs by 180 between any two of these colours, far beyond the tolerance of
     * near(), so none can pass for another.
     */
    static final int RED = Color.rgb(210, 30, 30), BLUE = Color.rgb(30, 30, 210), GREEN = Color.rgb(30, 190, 30);

    protected BaseMainActivity activity;
    protected ExtractedPhotoView viewer;

    /**
     * An album of two-toned photos (left and right half of each photo in its pair of colours),
     * cut out of their shots by the image pipeline.
     */
    protected static Album twoToneAlbum(int... leftRightColors) {
        File albumDir = Library.getDefault().newAlbumFile();
        // Colours are taken in pairs, one photo each; an odd last colour is ignored.
        for (int i = 0; i + 1 < leftRightColors.length; i += 2) {
            Paint paint = new Paint();
            paint.setColor(leftRightColors[i + 1]);
            // The photo's rectangle is x 300 to 1100, y 250 to 850; its right half, from x 700, is
            // painted in the second colour of the pair.
            makeShot(albumDir, leftRightColors[i], new Rect(300, 250, 1100, 850), page -> page.drawRect(700, 250, 1100, 850, paint));
        }
        return fixedAlbum(albumDir);
    }

    /**
     * Starts the app on the album and taps the grid cell of the given photo.
     */
    protected ExtractedPhotoView openPhoto(int index) {
        finishOnboarding();
        activity = startApp();
        List<GridView.ThumbView> cells = views(GridView.ThumbView.class);
        for (GridView.ThumbView cell : cells) {
            // Only a cell on screen can be tapped; if no cell has that position, nothing is
            // tapped.
            if (cell.getGridView().getPositionForView(cell) == index)
                tap(cell);
        }
        frames(1000);
        viewer = views(ExtractedPhotoView.class).get(0);
        // The viewer first shows a smaller bitmap; pixel checks wait until the full-resolution one
        // has replaced it.
        runUntil("the full photo", 5000, () -> { frames(50); return viewer.mPhoto == viewer.mFullResPhoto; });
        return viewer;
    }

    /**
     * A button of the viewer's bottom bar; a slide's bar holds rotate, flip, crop, filters, more.
     */
    protected View toolbarButton(int index) {
        // Each item of the bar is a group whose first child is the button itself.
        return ((ViewGroup) viewer.mToolbar.getChildAt(index)).getChildAt(0);
    }

    /**
     * The quads of the photo's shot as its _quads.txt holds them now.
     */
    protected static List<AnnotatedQuad> quadsOnDisk(AnnotatedQuad photo) {
        List<AnnotatedQuad> quads = new ArrayList<>();
        AnnotatedQuad.quadsFromFile(new File(photo.getQuadFile()), quads, null);
        return quads;
    }

    /**
     * Every channel must be within 39; for example, (180, 60, 10) is near RED (210, 30, 30), with
     * differences of 30, 30 and 20.
     */
    protected static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }
}
