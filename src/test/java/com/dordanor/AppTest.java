package com.dordanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Core.Algo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's tests: a fresh device (empty library) for every test, the app started as a
 * user starts it (the manifest's launcher activity), and helpers to run the looper, read and tap
 * what is on screen, and make shots of photos lying on a page.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The library is a process-wide singleton whose folder belongs to the first test; every test
     * gets an empty one in its own storage.
     */
    @Before
    public void newDevice() throws Exception {
        // Loads the host's native graphics on the test's thread, before any of the app's threads
        // can race to load it.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Field library = Library.class.getDeclaredField("sDefaultLibrary");
        library.setAccessible(true);
        Constructor<Library> constructor = Library.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        library.set(null, constructor.newInstance(RuntimeEnvironment.getApplication()));
        Algo.loadDependenciesIfNeeded();
    }

    /**
     * Marks the onboarding as finished, as after a first run, so the app starts on the album.
     */
    protected static void finishOnboarding() {
        Library.getDefaultUserPrefs().put("FinishedOnBoarding", true);
        Library.getDefaultUserPrefs().flush();
    }

    /**
     * Starts the launcher activity of the manifest and lets it settle.
     */
    protected static BaseMainActivity startApp() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(context, info.activityInfo.name);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            BaseMainActivity activity = (BaseMainActivity) Robolectric.buildActivity(activityClass, launcher).setup().get();
            run(1500);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the main looper and the app's threads run for about the given time.
     */
    protected static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Runs until the condition holds, or fails after the given time.
     */
    protected static void runUntil(String what, long millis, java.util.function.BooleanSupplier condition) {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100)
            run(100);
        if (!condition.getAsBoolean())
            throw new AssertionError("Timed out waiting for " + what + "; on screen: " + textsOnScreen());
    }

    protected static List<View> windows() {
        List<View> roots = new ArrayList<>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View view = WindowManagerGlobal.getInstance().getRootView(name);
            if (view.isShown())
                roots.add(view);
        }
        return roots;
    }

    /**
     * The visible texts of every window, the top window last.
     */
    protected static List<String> textsOnScreen() {
        List<String> texts = new ArrayList<>();
        for (View root : windows())
            collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0)
            texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    protected static boolean onScreen(String text) {
        return findText(text) != null;
    }

    /**
     * The visible TextView whose text is the given one (ignoring case), top window first.
     */
    protected static View findText(String text) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = findText(roots.get(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Taps the visible text (or its first clickable parent) and lets the app run.
     */
    protected static void tap(String text) {
        View target = findText(text);
        if (target == null)
            throw new AssertionError("Not on screen: " + text + "; on screen: " + textsOnScreen());
        tap(target);
    }

    protected static void tap(View target) {
        while (!target.isClickable() && target.getParent() instanceof View)
            target = (View) target.getParent();
        target.performClick();
        run(800);
    }

    /**
     * Writes a shot into the album: a light page with a photo of the given colour lying on it at
     * the given place, as the camera would save it.
     */
    protected static File makeShot(File albumDir, int color, Rect photo) {
        albumDir.mkdirs();
        Bitmap page = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.rgb(240, 238, 232));
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(photo, paint);
        File shot = new File(Library.newPhotoFile(albumDir).getAbsolutePath());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return shot;
    }

    /**
     * A new album holding one photo per given colour, cut out of its shots by the image pipeline.
     */
    protected static Album albumWithPhotos(int... colors) {
        File albumDir = Library.getDefault().newAlbumFile();
        for (int i = 0; i < colors.length; i++) {
            makeShot(albumDir, colors[i], new Rect(300 + 20 * i, 250, 1100 + 20 * i, 850));
            run(5); // shots are named by the clock
        }
        Album.fixAlbum(RuntimeEnvironment.getApplication(), albumDir, CloudUploader.getInstance(), false, true, null);
        return Album.parseDirectory(albumDir);
    }
}
