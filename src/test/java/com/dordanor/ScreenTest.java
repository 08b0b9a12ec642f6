package com.dordanor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dordanor.Camera.ShutterButton;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Views.Toolbar;
import com.dordanor.base.R;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Helpers for the tests of the first run, the side menu and its pages, web pages and deep links:
 * the album's menu button, dialogs by tag, the intents the app sends, deep links as the system
 * delivers them, the demo camera's shutter and the server stand-in's state.
 */
public abstract class ScreenTest extends AppTest {

    /**
     * The cloud client is a process-wide singleton that caches the events that happened to the
     * user; a new device has none.
     */
    @Before
    public void newUser() throws Exception {
        Field events = CloudUploader.class.getDeclaredField("mEvents");
        events.setAccessible(true);
        events.set(CloudUploader.getInstance(), null);
    }

    /**
     * Taps the album's menu button (the toolbar's left button).
     */
    protected static void openSideMenu(BaseMainActivity activity) {
        tap(((Toolbar) activity.findViewById(R.id.toolbar)).getLeftView());
    }

    protected static Fragment dialog(BaseMainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Closes the dialog with the given tag, as its close button does.
     */
    protected static void close(BaseMainActivity activity, String tag) {
        ((DialogFragment) dialog(activity, tag)).dismiss();
        run(500);
    }

    protected static Intent nextIntent(BaseMainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Hands a link to the running main activity as the system does for a singleTop activity.
     */
    protected static void openLink(BaseMainActivity activity, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Application.getDeeplinkScheme() + link));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        run(1500);
    }

    /**
     * The visible TextView with the given text inside the given view.
     */
    protected static View findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().trim().equals(text))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    protected static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown())
            return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    protected static <T extends View> T findView(Class<T> type) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            T found = findView(roots.get(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Holds the camera's shutter down for a second, as a user taking a photo does.
     */
    protected static void holdShutter() {
        ShutterButton shutter = findView(ShutterButton.class);
        long now = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shutter.getWidth() / 2f, shutter.getHeight() / 2f, 0));
        run(1000);
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, shutter.getWidth() / 2f, shutter.getHeight() / 2f, 0));
    }

    /**
     * A page of the server stand-in, read at the address the app uses.
     */
    protected static JSONObject serverPage(String path) throws Exception {
        try (InputStream in = new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url) + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
