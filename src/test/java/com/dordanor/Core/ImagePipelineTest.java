/*
 * Exercises the image engine without driving screens. It covers Album.fixAlbum detecting and
 * cutting a photo out of a generated shot, and the same call stopping when its listener asks to
 * cancel. It also covers a zero-saturation ColorAdjuster applied through
 * AnnotatedQuad.cropFromBitmap, and AutoDetectBW judging a bitmap of four colour bands against its
 * grey copy.
 */
package com.dordanor.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dordanor.AppTest;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The image pipeline: photos cut out of a shot, filters, black-and-white detection.
 */
public class ImagePipelineTest extends AppTest {

    @Test
    public void fixAlbumCutsThePhotoOutOfTheShot() {
        File albumDir = Library.getDefault().newAlbumFile();
        // The 300..900 by 250..650 rectangle gives a 600 by 400 photo, and the size checks below
        // allow 8 pixels of slack.
        File shot = makeShot(albumDir, Color.rgb(200, 60, 40), new Rect(300, 250, 900, 650));
        AnnotatedQuad photo = fixedAlbum(albumDir).getQuads().get(0);

        // Detection leaves its result beside the shot, in a file named with _quads.txt in place of
        // .jpg. The same naming rule lets the cancel below prove that no such file was written.
        assertTrue(new File(shot.getPath().replace(".jpg", "_quads.txt")).exists());
        // Written and read back by TurboJpeg
        Bitmap extracted = TurboJpeg.decodeFile(photo.getExtractedFile());
        assertEquals(600, extracted.getWidth(), 8);
        assertEquals(400, extracted.getHeight(), 8);
        // (300, 200) is the centre of a 600 by 400 result. Strong red and weak blue there mean the
        // red rectangle was cut out, not the background.
        int center = extracted.getPixel(300, 200);
        assertTrue(Integer.toHexString(center), Color.red(center) > 150 && Color.blue(center) < 100);

        // A fix cancelled by the user, as the loading screen's back does, leaves the next shot
        // without detection and returns.
        File next = makeShot(albumDir, Color.rgb(40, 90, 200), new Rect(300, 250, 900, 650));
        // The listener answers true to every shouldCancel poll, so the new blue shot never gets a
        // quads file. onProgress is left empty.
        Album.fixAlbum(RuntimeEnvironment.getApplication(), albumDir, CloudUploader.getInstance(), false, true, new Album.ProgressListener() {
            public void onProgress(ProgressStage stage, float progress) { }
            public boolean shouldCancel() { return true; }
        });
        assertFalse(new File(next.getPath().replace(".jpg", "_quads.txt")).exists());
    }

    @Test
    public void blackAndWhiteFilterTurnsThePhotoGrey() {
        AnnotatedQuad photo = albumWithPhotos(Color.rgb(200, 60, 40)).getQuads().get(0);
        Bitmap shotThumb = BitmapFactory.decodeFile(photo.getShotThumbFile());
        // As the filters strip makes its "B & W" preview
        ColorAdjuster blackAndWhite = new ColorAdjuster();
        // Only saturation changes. A fresh ColorAdjuster is the unfiltered baseline, and both
        // crops share every other argument, so the two centres compare like for like.
        blackAndWhite.Saturation = 0.0d;
        Bitmap original = photo.cropFromBitmap(shotThumb, 0, new ColorAdjuster(), photo.getIntRotation(), 200, 0, false);
        Bitmap filtered = photo.cropFromBitmap(shotThumb, 0, blackAndWhite, photo.getIntRotation(), 200, 0, false);

        int before = original.getPixel(original.getWidth() / 2, original.getHeight() / 2);
        int after = filtered.getPixel(filtered.getWidth() / 2, filtered.getHeight() / 2);
        // The baseline centre must have red minus blue above 100 (200 - 40 = 160 for the drawn
        // colour). After the filter the two channels must agree within 8, which means a grey.
        assertTrue(Integer.toHexString(before), Color.red(before) - Color.blue(before) > 100);
        assertTrue(Integer.toHexString(after), Math.abs(Color.red(after) - Color.blue(after)) < 8);
    }

    @Test
    public void autoDetectBWTellsGreyFromColour() {
        Bitmap colour = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(colour);
        Paint paint = new Paint();
        // Four 50-pixel-wide bands of distinct colours fill the 200 by 100 bitmap.
        int[] colours = { Color.rgb(200, 60, 40), Color.rgb(40, 90, 200), Color.rgb(60, 170, 70), Color.rgb(230, 210, 80) };
        for (int i = 0; i < colours.length; i++) {
            paint.setColor(colours[i]);
            canvas.drawRect(50 * i, 0, 50 * i + 50, 100, paint);
        }
        Bitmap grey = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                int p = colour.getPixel(x, y);
                // Luma uses weights of 3, 6 and 1 tenths. For example, red (200, 60, 40) becomes
                // (600 + 360 + 40) / 10 = 100, and every grey pixel has three equal channels.
                int l = (Color.red(p) * 3 + Color.green(p) * 6 + Color.blue(p)) / 10;
                grey.setPixel(x, y, Color.rgb(l, l, l));
            }
        }
        // detectIsBW answers 0 for colour and 1 for black and white.
        assertEquals(0, AutoDetectBW.detectIsBW(colour));
        assertEquals(1, AutoDetectBW.detectIsBW(grey));
    }
}
