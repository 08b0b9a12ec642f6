/*
 * Drives the side menu through its views as a user would, starting past the onboarding. The menu
 * is a dialog fragment that BaseMainActivity.openSideMenu shows under
 * SideMenuActivity.TAG_SIDEMENU, so each check looks it up by that tag. Links leaving the app are
 * checked on the next started intent. The rotation test depends on the fragment manager rebuilding
 * open dialogs, with the account dialog built again through the FragmentFactory that
 * BaseMainActivity installs.
 */
package com.dordanor.SideMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.ScreenTest;
import com.dordanor.Views.Toolbar;
import com.dordanor.base.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * The side menu from the album's menu button: its header, entries and version, each opening what
 * its code opens.
 */
public class SideMenuTest extends ScreenTest {

    /**
     * Looks the menu up by its tag on every call, so it also reaches the dialog rebuilt after a
     * recreate; the toolbar's left view acts as its back button.
     */
    private static void menuBack(BaseMainActivity activity) {
        tap(((Toolbar) dialog(activity, SideMenuActivity.TAG_SIDEMENU).getView().findViewById(R.id.toolbar)).getLeftView());
    }

    @Test
    public void pagesOfTheMenu() {
        finishOnboarding();
        BaseMainActivity activity = startApp();
        openSideMenu(activity);
        assertTrue(onScreen("Upgrade for unlimited slide scanning"));
        assertTrue(textsOnScreen().contains("SlideScan 1.00\nBy Dordanor"));

        tap("Help & Support");
        assertTrue(onScreen("Frequently asked questions"));
        menuBack(activity);
        tap("Settings");
        assertTrue(onScreen("Automatic photo filter"));
        menuBack(activity);
        tap("Terms & patents");
        assertTrue(onScreen("Open-source licenses"));
        menuBack(activity);
        assertTrue(onScreen("Give us feedback"));

        // Back on the menu's own page closes it
        menuBack(activity);
        assertNull(dialog(activity, SideMenuActivity.TAG_SIDEMENU));
    }

    @Test
    public void feedbackPromotionSignUpAndSocialPages() {
        finishOnboarding();
        BaseMainActivity activity = startApp();
        openSideMenu(activity);

        tap("Give us feedback");
        tap("Yes, rate the app");
        assertEquals("market://details?id=com.dordanor.slidescan", nextIntent(activity).getDataString());

        tap("Scan paper photos with Dordanor");
        assertTrue(onScreen("Scan your paper photos too"));
        tap("Download the app");
        assertEquals("market://details?id=com.dordanor", nextIntent(activity).getDataString());
        close(activity, "DORDANOR_PROMO");

        tap("Get news and offers by email");
        EditText mail = views(dialog(activity, "MAIL_PROMPT").getView(), EditText.class).get(0);
        // The nanoTime suffix makes each run's address new, so the later check on the user mail
        // cannot pass on a value left over from before.
        String address = "reader" + System.nanoTime() + "@example.com";
        mail.setText(address);
        // The done action submits the address as the keyboard's done key would, and runUntil waits
        // up to 5000 ms for the thanks to appear.
        mail.onEditorAction(EditorInfo.IME_ACTION_DONE);
        runUntil("the thanks", 5000, () -> onScreen("Great!"));
        assertEquals(address, CloudUploader.getUserMail());

        // The Facebook button is found by its tag, and the Twitter button is taken as its next
        // sibling, so this check depends on that order of the buttons.
        View facebook = dialog(activity, SideMenuActivity.TAG_SIDEMENU).getView().findViewWithTag("FB_PAGE");
        tap(facebook);
        assertEquals("https://www.facebook.com/ExampleCompanyPage", nextIntent(activity).getDataString());
        ViewGroup buttons = (ViewGroup) facebook.getParent();
        tap(buttons.getChildAt(buttons.indexOfChild(facebook) + 1));
        Intent twitter = nextIntent(activity);
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals("https://twitter.com/examplecompanypage", twitter.getDataString());
    }

    @Test
    public void openPagesAndTheAccountDialogComeBackAfterARotation() {
        finishOnboarding();
        // The ActivityController is kept so the activity can be recreated as a rotation does;
        // run(1500) lets the start settle first.
        ActivityController<? extends Activity> app = launch().setup();
        run(1500);
        openSideMenu((BaseMainActivity) app.get());
        tap("Settings");
        // Recreating makes a new activity, so it is fetched again from app.get() before the menu
        // is used.
        app.recreate();
        run(1500);
        BaseMainActivity activity = (BaseMainActivity) app.get();
        assertTrue(onScreen("Automatic photo filter"));
        menuBack(activity);
        assertTrue(onScreen("Give us feedback"));

        tap("Log in");
        assertNull(dialog(activity, SideMenuActivity.TAG_SIDEMENU));
        // The login dialog must survive this recreate; the side menu had already closed when it
        // opened.
        app.recreate();
        run(1500);
        assertTrue(onScreen("Log in to Dordanor"));
    }

    @Test
    public void loginAndHeaderOpenTheAccountDialog() {
        finishOnboarding();
        BaseMainActivity activity = startApp();
        openSideMenu(activity);
        tap("Log in");
        assertNull(dialog(activity, SideMenuActivity.TAG_SIDEMENU));
        assertTrue(onScreen("Log in to Dordanor"));
        close(activity, "ACCOUNT");

        openSideMenu(activity);
        // The header leads to the upgrade page and not to login, which the last two checks tell
        // apart.
        tap("Upgrade for unlimited slide scanning");
        assertNull(dialog(activity, SideMenuActivity.TAG_SIDEMENU));
        assertTrue(onScreen("Unlimited slide scanning"));
        assertFalse(onScreen("Log in to Dordanor"));
    }
}
