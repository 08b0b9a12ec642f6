/*
 * The first test toggles two settings through their confirm dialogs. It checks the On/Off labels,
 * the stored prefs and the engine's private static flag, read by reflection. It then clears that
 * flag and starts the app again to see it restored from the prefs. The second test taps rows of
 * the terms page and checks the addresses of the view intents they start.
 */
package com.dordanor.SideMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.dordanor.BaseMainActivity;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.Algo;
import com.dordanor.ScreenTest;

import org.junit.Test;

import java.lang.reflect.Field;

/**
 * The settings page (its toggles are written to the prefs) and the terms and licences page of the
 * side menu.
 */
public class SettingsAndTermsTest extends ScreenTest {

    /**
     * The On/Off shown next to an entry of the page.
     */
    private static String stateOf(String entry) {
        // The entry's text and its state are taken to be siblings in one row.
        ViewGroup row = (ViewGroup) findText(entry).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            // The entry's own text view is skipped by identity, and the first other text view in
            // child order is its state. A row without one fails the test.
            if (child != findText(entry) && child instanceof android.widget.TextView)
                return ((android.widget.TextView) child).getText().toString();
        }
        throw new AssertionError("No state next to " + entry);
    }

    private static boolean noAutoFilter() throws Exception {
        // gNoAutoFilter is private and static, so it is read by reflection with a null receiver.
        Field flag = Algo.class.getDeclaredField("gNoAutoFilter");
        flag.setAccessible(true);
        return flag.getBoolean(null);
    }

    @Test
    public void settingsTogglesAreWrittenToThePrefs() throws Exception {
        finishOnboarding();
        BaseMainActivity activity = startApp();
        openSideMenu(activity);
        tap("Settings");
        assertEquals("Off", stateOf("Photo cropping animation"));
        assertEquals("On", stateOf("Automatic photo filter"));

        tap("Photo cropping animation");
        assertTrue(onScreen("Want to see the magic?"));
        // Turning the animation on goes through a confirm dialog, and so does turning the filter
        // off.
        tap("Turn on");
        tap("Automatic photo filter");
        tap("Turn off");

        UserPrefs prefs = Library.getDefaultUserPrefs();
        assertTrue(prefs.getBoolean("FancyAnim", false));
        assertEquals(1, prefs.getInt("NoAutoFilter", 0));
        // Storing the pref also sets the engine's flag right away.
        assertTrue(noAutoFilter());
        assertEquals("On", stateOf("Photo cropping animation"));
        assertEquals("Off", stateOf("Automatic photo filter"));

        // "Cancel" leaves the setting as it is
        tap("Photo cropping animation");
        tap("Cancel");
        assertTrue(prefs.getBoolean("FancyAnim", false));

        // A new process starts the engine from the stored setting
        Algo.setNoAutoFilter(false);
        startApp();
        assertTrue(noAutoFilter());
    }

    @Test
    public void termsPageListsTheLicences() {
        finishOnboarding();
        BaseMainActivity activity = startApp();
        openSideMenu(activity);
        tap("Terms & patents");
        assertTrue(onScreen("ExoPlayer - The Android Open Source Project, Apache License 2.0"));
        tap("dd-plist - Daniel Dreibrodt, MIT License");
        // The licence row and the privacy entry each start a view intent for their page, and
        // nextIntent takes these in the order they were started.
        assertEquals("https://github.com/3breadt/dd-plist", nextIntent(activity).getDataString());
        tap("Privacy policy");
        assertEquals("https://app.example/privacy-policy", nextIntent(activity).getDataString());
    }
}
