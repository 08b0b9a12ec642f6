package com.dordanor.SingleShot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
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
 * Opens a photo of an album as a user does: the app started on the album, a grid cell tapped.
 * The host does not draw on its own, so frames() lets the looper run and draws the windows the
 * way the display would, which also drives the viewer's animations.
 */
public abstract class PhotoTest extends AppTest {

    static final int RED = Color.rgb(210, 30, 30), BLUE = Color.rgb(30, 30, 210), GREEN = Color.rgb(30, 190, 30);

    protected BaseMainActivity activity;
    protected ExtractedPhotoView viewer;
    protected static Bitmap screen;

    /**
     * An album of two-toned photos (left and right half of each photo in its pair of colours),
     * cut out of their shots by the image pipeline.
     */
    protected static Album twoToneAlbum(int... leftRightColors) {
        File albumDir = Library.getDefault().newAlbumFile();
        for (int i = 0; i + 1 < leftRightColors.length; i += 2) {
            Paint paint = new Paint();
            paint.setColor(leftRightColors[i + 1]);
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
            if (cell.getGridView().getPositionForView(cell) == index)
                tap(cell);
        }
        frames(1000);
        viewer = views(ExtractedPhotoView.class).get(0);
        runUntil("the full photo", 5000, () -> { frames(50); return viewer.mPhoto == viewer.mFullResPhoto; });
        return viewer;
    }

    /**
     * A button of the viewer's bottom bar; a slide's bar holds rotate, flip, crop, filters, more.
     */
    protected View toolbarButton(int index) {
        return ((ViewGroup) viewer.mToolbar.getChildAt(index)).getChildAt(0);
    }

    /**
     * Lets the app run for about the given time, drawing a frame every 50 ms.
     */
    protected static void frames(long millis) {
        for (long t = 0; t < millis; t += 50) {
            run(50);
            for (View root : windows()) {
                if (screen == null || screen.getWidth() != root.getWidth() || screen.getHeight() != root.getHeight())
                    screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(screen));
            }
        }
    }

    /**
     * Sends a touch to the activity's window: one pointer per (x, y) pair.
     */
    protected void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        frames(50);
    }

    /**
     * A one-finger drag in steps, then the finger lifted.
     */
    protected void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 6; i++)
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 6, y0 + (y1 - y0) * i / 6);
        touch(MotionEvent.ACTION_UP, x1, y1);
        frames(500);
    }

    /**
     * The quads of the photo's shot as its _quads.txt holds them now.
     */
    protected static List<AnnotatedQuad> quadsOnDisk(AnnotatedQuad photo) {
        List<AnnotatedQuad> quads = new ArrayList<>();
        AnnotatedQuad.quadsFromFile(new File(photo.getQuadFile()), quads, null);
        return quads;
    }

    protected static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }
}
