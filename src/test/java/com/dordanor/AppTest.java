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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Core.Algo;
import com.dordanor.host.CameraStandIn;
import com.dordanor.host.PrintSpoolerStandIn;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.iid.FirebaseInstanceId;

import io.intercom.android.sdk.Intercom;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Base of the app's tests: a fresh device (empty library) for every test, the app started as a
 * user starts it (the manifest's launcher activity), and helpers to run the looper, find, read and
 * tap what is on screen, make shots of photos lying on a page and read the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A new device for every test. The tests share one process, so what the app and the stand-ins
     * keep in statics belongs to the test that made it: the library and its folder, the events the
     * cloud client cached, the folders the file provider resolved, the current activity, the engine's
     * filter flag, the push token, the support chat's user, the Facebook and Google users, the
     * camera's pages and the last printed document.
     */
    @Before
    public void newDevice() {
        // Loads the host's native graphics on the test's thread and has it set up its JNI constants
        // there (a copy into a buffer does), before two of the app's threads can race to: the host
        // sets them up through one unguarded global and aborts the process if they do.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // A new Library on the application context, so prefs and albums of earlier tests are not
        // seen.
        ReflectionHelpers.setStaticField(Library.class, "sDefaultLibrary", ReflectionHelpers.callConstructor(Library.class,
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication())));
        // Events the cloud client cached are dropped, so it does not reuse them.
        ReflectionHelpers.setField(CloudUploader.getInstance(), "mEvents", null);
        // FileProvider caches its path mapping per authority; cleared, it resolves this test's
        // folders anew.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // An empty reference, not null, so get() on it yields null.
        ReflectionHelpers.setStaticField(BaseActivity.class, "sCurrentActivity", new WeakReference<BaseActivity>(null));
        ReflectionHelpers.setStaticField(FirebaseInstanceId.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Intercom.class, "sClient", null);
        ReflectionHelpers.setStaticField(CameraStandIn.class, "sCaptures", 0);
        ReflectionHelpers.setStaticField(PrintSpoolerStandIn.class, "sLastDocument", null);
        System.clearProperty("camera.images");
        LoginManager.setSignInIdentity(null, null, null, null);
        GoogleSignIn.setSignInIdentity(null, null, null, null);
        Algo.setNoAutoFilter(false);
        // Loaded after the filter flag is reset.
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
     * The launcher activity of the manifest, built but not yet created.
     */
    @SuppressWarnings("unchecked")
    protected static ActivityController<? extends Activity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The first launcher activity of the app's own package; get(0) throws if there is none.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Named explicitly so the built activity gets the same intent a launch from the home
        // screen carries.
        launcher.setClassName(context, info.activityInfo.name);
        try {
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), launcher);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the launcher activity of the manifest and lets it settle.
     */
    protected static BaseMainActivity startApp() {
        // setup() runs create, start, postCreate, resume and visible.
        BaseMainActivity activity = (BaseMainActivity) launch().setup().get();
        run(1500);
        return activity;
    }

    /**
     * Lets the main looper and the app's threads run for about the given time.
     */
    protected static void run(long millis) {
        // Steps of 50 ms, rounding up: run(5) is one step, run(120) three, 150 ms; run(0) does
        // nothing.
        for (long t = 0; t < millis; t += 50) {
            try {
                // Real sleep lets the app's own threads work while the paused main looper's clock
                // is moved by the same step.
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
        // Checked every 100 ms and once more after the last step, so a condition that turns true
        // at the very end still passes; 3000 ms means at most 30 rounds.
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100)
            run(100);
        if (!condition.getAsBoolean())
            throw new AssertionError("Timed out waiting for " + what + "; on screen: " + textsOnScreen());
    }

    protected static List<View> windows() {
        List<View> roots = new ArrayList<>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View view = WindowManagerGlobal.getInstance().getRootView(name);
            // Roots of dismissed windows that are no longer shown are left out.
            if (view.isShown())
                roots.add(view);
        }
        return roots;
    }

    /**
     * The shown views of the given type in every window, the top window last.
     */
    protected static <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View root : windows())
            collect(root, type, found);
        return found;
    }

    /**
     * The shown views of the given type in the view, in drawing order.
     */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A hidden view hides its whole subtree, so it is not walked.
        if (!view.isShown())
            return;
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /**
     * The visible texts of every window, the top window last.
     */
    protected static List<String> textsOnScreen() {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(TextView.class)) {
            // Blank texts are left out, and the rest trimmed.
            if (view.getText().toString().trim().length() > 0)
                texts.add(view.getText().toString().trim());
        }
        return texts;
    }

    protected static boolean onScreen(String text) {
        // The whole text must match, ignoring case; screenContains matches a part.
        return findText(text) != null;
    }

    /** Whether some visible text on screen contains the given part. */
    protected static boolean screenContains(String part) {
        for (String text : textsOnScreen()) {
            if (text.contains(part))
                return true;
        }
        return false;
    }

    protected static void waitFor(String text) {
        runUntil(text, 15000, () -> screenContains(text));
    }

    /**
     * The visible TextView whose text is the given one (ignoring case), top window first.
     */
    protected static View findText(String text) {
        List<View> roots = windows();
        // Windows come bottom first, so they are walked backwards: a dialog's button wins over the
        // same text behind it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = findText(roots.get(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The visible TextView in the view whose text is the given one (ignoring case), the last drawn
     * first.
     */
    protected static View findText(View root, String text) {
        List<TextView> views = views(root, TextView.class);
        // Last drawn first, so the topmost of equal texts is the one found.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).getText().toString().trim().equalsIgnoreCase(text))
                return views.get(i);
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
        // Climbs to the nearest clickable ancestor; with none, the root gets the click.
        while (!target.isClickable() && target.getParent() instanceof View)
            target = (View) target.getParent();
        target.performClick();
        run(800);
    }

    /**
     * Holds a finger on the view for the given time, then lifts it.
     */
    protected static void press(View view, long millis) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        run(millis);
        // The lift keeps the press's down time and comes millis after it, so the hold's length is
        // seen.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + millis, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    /**
     * Lets the app run for about the given time, drawing its windows every 50 ms as the display
     * would, which also drives the animations that wait for frames; the top window's frame stays
     * in screen.
     */
    protected static void frames(long millis) {
        for (long t = 0; t < millis; t += 50) {
            run(50);
            for (View root : windows()) {
                // Reused while the size stays; with several windows the last one drawn, the top,
                // is what it holds.
                if (screen == null || screen.getWidth() != root.getWidth() || screen.getHeight() != root.getHeight())
                    screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(screen));
            }
        }
    }

    protected static Bitmap screen;

    /**
     * Sends a touch to the top window at points of the screen: one pointer per (x, y) pair.
     */
    protected static void touch(int action, float... xy) {
        List<View> roots = windows();
        View window = roots.get(roots.size() - 1);
        int[] origin = new int[2];
        window.getLocationOnScreen(origin);
        // One pointer per pair; a trailing odd value is ignored: 5 values make 2 pointers.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Screen points made local to the top window.
            coords[i].x = xy[2 * i] - origin[0];
            coords[i].y = xy[2 * i + 1] - origin[1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
        // A frame after every touch drives what waits for frames.
        frames(50);
    }

    /**
     * A one-finger drag in steps, then the finger lifted.
     */
    protected static void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Six equal steps: 0 to 600 passes 100, 200, … 600.
        for (int i = 1; i <= 6; i++)
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 6, y0 + (y1 - y0) * i / 6);
        touch(MotionEvent.ACTION_UP, x1, y1);
        frames(500);
    }

    /**
     * Writes a shot into the album: a light page with a photo of the given colour lying on it at
     * the given place, as the camera would save it; more, if given, is drawn on the page after it.
     */
    protected static File makeShot(File albumDir, int color, Rect photo, Consumer<Canvas> more) {
        albumDir.mkdirs();
        // A 1600×1200 page; a 300–1100 by 250–850 rect is an 800×600 photo inside it.
        Bitmap page = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.rgb(240, 238, 232));
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(photo, paint);
        // Drawn after the photo, so it lies on top of it.
        more.accept(canvas);
        File shot = new File(Library.newPhotoFile(albumDir).getAbsolutePath());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // Saved as a JPEG at quality 90.
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // run(5) is one 50 ms step, so the next shot gets a later name.
        run(5); // shots are named by the clock
        return shot;
    }

    protected static File makeShot(File albumDir, int color, Rect photo) {
        return makeShot(albumDir, color, photo, canvas -> { });
    }

    /**
     * The album of the shots, its photos cut out of them by the image pipeline.
     */
    protected static Album fixedAlbum(File albumDir) {
        // Runs the app's album fix on the shots, then the folder is read afresh for the result.
        Album.fixAlbum(RuntimeEnvironment.getApplication(), albumDir, CloudUploader.getInstance(), false, true, null);
        return Album.parseDirectory(albumDir);
    }

    /**
     * A new album holding one photo per given colour, cut out of its shots by the image pipeline.
     */
    protected static Album albumWithPhotos(int... colors) {
        File albumDir = Library.getDefault().newAlbumFile();
        for (int i = 0; i < colors.length; i++)
            makeShot(albumDir, colors[i], new Rect(300 + 20 * i, 250, 1100 + 20 * i, 850));
        return fixedAlbum(albumDir);
    }

    /**
     * A GET of the server (the app's server_url) or of a full address it gave.
     */
    protected static String get(String pathOrUrl) throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(com.dordanor.base.R.string.server_url);
        // A path is added to server_url; anything starting with "http" is taken whole.
        URL url = new URL(pathOrUrl.startsWith("http") ? pathOrUrl : server + pathOrUrl);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
