package com.dordanor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dordanor.Camera.ShutterButton;
import com.dordanor.Views.Toolbar;
import com.dordanor.base.R;

/**
 * Helpers for the tests of the first run, the side menu and its pages, web pages and deep links:
 * the album's menu button, dialogs by tag, the intents the app sends, deep links as the system
 * delivers them and the demo camera's shutter.
 */
public abstract class ScreenTest extends AppTest {

    /**
     * Taps the album's menu button (the toolbar's left button).
     */
    protected static void openSideMenu(BaseMainActivity activity) {
        // The menu button is the toolbar's left view.
        tap(((Toolbar) activity.findViewById(R.id.toolbar)).getLeftView());
    }

    protected static Fragment dialog(BaseMainActivity activity, String tag) {
        // Answers null when no fragment has the tag.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Closes the dialog with the given tag, as its close button does.
     */
    protected static void close(BaseMainActivity activity, String tag) {
        ((DialogFragment) dialog(activity, tag)).dismiss();
        // Gives the dismissal time to finish before the next step.
        run(500);
    }

    protected static Intent nextIntent(BaseMainActivity activity) {
        // Each call takes the next started activity off the queue, or null if none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Hands a link to the running main activity as the system does for a singleTop activity.
     */
    protected static void openLink(BaseMainActivity activity, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Application.getDeeplinkScheme() + link));
        // Delivers through onNewIntent to this instance, as a singleTop activity gets it, without
        // creating a new activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        // Gives the link's screen time to open.
        run(1500);
    }

    /**
     * Holds the camera's shutter down for a second, as a user taking a photo does.
     */
    protected static void holdShutter() {
        // Held for 1000 ms, longer than the 300 ms press the camera test uses.
        press(views(ShutterButton.class).get(0), 1000);
    }
}
