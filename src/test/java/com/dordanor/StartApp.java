package com.dordanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the app in its host, Robolectric, as a user starts it: the launcher activity of the
 * manifest, the main looper running and the windows drawn, then the texts on screen printed and a
 * screenshot written. The device's storage is kept between starts in start.data, as the app left
 * it. Not one of the tests: run it with the command in the README. Options (system properties):
 * start.tap = steps, in order, separated by ';': a text to tap, "@x,y" to touch that point of the
 * screenshot, "@x,y>x2,y2" to drag from one point to another; start.seconds = how long the app
 * runs after the last step; start.qualifiers = the device's screen, a phone unless given.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The screen is set before the application and activity are created, so resources resolve
        // for it.
        RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", "w360dp-h640dp-xhdpi"));
        Context context = RuntimeEnvironment.getApplication();
        Path saved = Path.of(System.getProperty("start.data", "target/start-data"));
        Path storage = context.getExternalFilesDir(null).toPath();
        // Storage from the last run is restored; on a first run there is none and the app starts
        // empty.
        copyTree(saved, storage);

        ActivityController<? extends Activity> controller = AppTest.launch();
        System.out.println("Starting " + context.getApplicationContext().getClass().getName() + " and " + controller.get().getClass().getName());
        controller.setup();
        AppTest.frames(3000);

        String taps = System.getProperty("start.tap", "");
        // Empty steps, from ";;", a trailing ';' or no start.tap at all, are skipped.
        for (String text : taps.split(";")) {
            if (text.isEmpty())
                continue;
            View target = AppTest.findText(text);
            // "@" is read as a point only when no text on screen matches it. Split at ',' and '>',
            // two numbers touch a point and four drag; fewer than two throw.
            if (target == null && text.startsWith("@")) {
                String[] points = text.substring(1).split("[,>]");
                System.out.println("Touch: " + text.substring(1));
                float x = Float.parseFloat(points[0].trim()), y = Float.parseFloat(points[1].trim());
                if (points.length == 4) {
                    AppTest.drag(x, y, Float.parseFloat(points[2].trim()), Float.parseFloat(points[3].trim()));
                } else {
                    AppTest.touch(MotionEvent.ACTION_DOWN, x, y);
                    AppTest.touch(MotionEvent.ACTION_UP, x, y);
                }
            } else if (target == null && answerPermissions(controller.get(), text)) {
                System.out.println("Permission dialog: " + text);
            } else if (target == null && (target = findView(text)) != null) {
                System.out.println("Press: " + text);
                AppTest.press(target, 500);
            } else {
                // A step that matches nothing is only reported, and the run goes on.
                System.out.println(target == null ? "Not on screen: " + text : "Tap: " + text);
                if (target != null)
                    AppTest.tap(target);
            }
            AppTest.frames(3000);
        }
        // start.seconds is whole seconds, turned into ms as a long.
        AppTest.frames(Integer.parseInt(System.getProperty("start.seconds", "2")) * 1000L);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // A request that no step answered is printed so that the next run can answer it.
        if (request != null && request != sAnswered)
            System.out.println("Permission dialog: " + String.join(", ", request.requestedPermissions) + " (Allow / Don't allow)");

        System.out.println("Texts on screen:");
        for (View root : AppTest.windows())
            printTexts(root);
        File shot = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
        screenshot(shot);
        System.out.println("Screenshot: " + shot.getAbsolutePath());

        // The activity is taken down and the looper run on, so anything the app writes on the way
        // out is in storage before it is copied back.
        controller.pause().stop().destroy();
        AppTest.run(1000);
        // The old copy is deleted first, so files the app removed do not come back on the next
        // run.
        deleteTree(saved);
        copyTree(storage, saved);
    }

    /**
     * The request last answered; the same request is neither answered twice nor reported again.
     */
    private static ShadowActivity.PermissionsRequest sAnswered;

    /**
     * Answers the app's pending permission request as a user answers the system's dialog, which
     * the host does not draw: "Allow" or "Don't allow".
     */
    private static boolean answerPermissions(Activity activity, String answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        boolean allow = answer.equalsIgnoreCase("Allow");
        if (request == null || request == sAnswered || !(allow || answer.equalsIgnoreCase("Don't allow")))
            return false;
        sAnswered = request;
        // One result per requested permission, all the same answer.
        int[] results = new int[request.requestedPermissions.length];
        for (String permission : request.requestedPermissions) {
            if (allow)
                shadowOf(activity.getApplication()).grantPermissions(permission);
            else // as after a first refusal, the app may ask again
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /**
     * The visible view, top window first, that has no text to tap but is named by its resource id
     * or its class (the tips' "next_arrow", the camera's "ShutterButton").
     */
    private static View findView(String name) {
        List<View> roots = AppTest.windows();
        // The last window is the top one, so the search runs from the end.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = findView(roots.get(i), name);
            if (found != null)
                return found;
        }
        return null;
    }

    private static View findView(View view, String name) {
        if (!view.isShown())
            return null;
        // getIdentifier gives 0 for a name that is no id; then only the class name can match.
        int id = view.getResources().getIdentifier(name, "id", view.getContext().getPackageName());
        if ((id != 0 && view.getId() == id) || view.getClass().getSimpleName().equals(name))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty())
                System.out.println("  " + text.replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void screenshot(File file) throws IOException {
        List<View> roots = AppTest.windows();
        // The first window sets the screenshot's size; all windows are drawn over black in order,
        // each at its position on screen.
        View screen = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : roots) {
            int[] location = new int[2];
            root.getLocationOnScreen(location);
            canvas.save();
            canvas.translate(location[0], location[1]);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path))
            return;
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse order puts each child before its parent, so a directory is empty when it is
            // deleted.
            for (Path each : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(each);
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from))
            return;
        try (Stream<Path> paths = Files.walk(from)) {
            // Natural order puts each directory before its contents, so it exists before they are
            // copied in.
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.naturalOrder())::iterator) {
                // Resolved as a string, which also works when the two trees are on different file
                // systems.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path))
                    Files.createDirectories(target);
                else
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
