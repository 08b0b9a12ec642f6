package com.dordanor.OnBoarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dordanor.Account.AccountView;
import com.dordanor.BaseMainActivity;
import com.dordanor.Content.Library;
import com.dordanor.ScreenTest;
import com.dordanor.slidescan.SlideScanAlbumController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The onboarding of a first run: the video page, the demo camera with its three tips, the plans
 * page, the GDPR page, then the album; and its skip, back and timed skip.
 */
public class OnBoardingTest extends ScreenTest {

    @Test
    public void firstRunGoesThroughEveryPageToTheAlbum() {
        // A SIM from a GDPR country, so the GDPR page is shown too
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Without this SIM country, the onboarding ends without the GDPR page.
        shadowOf(telephony).setSimCountryIso("de");
        BaseMainActivity activity = startApp();

        tap("Quick start");
        assertTrue(onScreen("Light up your slide"));
        // The demo has three tips: "Light up your slide" is first, and each shot leads to the next
        // one.
        for (String nextTip : new String[] { "Scan it", "That is all there is to it" }) {
            tap("Show me");
            // Waits for the tip to close and the camera to be ready before the shutter is held.
            run(3500);
            holdShutter();
            // Waits up to 8 s, as the demo shot is taken and handled before the next tip shows.
            runUntil(nextTip, 8000, () -> onScreen(nextTip));
        }
        // The demo shots went to the cache, not into the user's album
        assertEquals(2, new File(activity.getCacheDir(), "album_demo").list((dir, name) -> name.matches("Photo\\d+\\.jpg")).length);

        // From the last tip the plans page comes next.
        tap("Start scanning");
        assertTrue(textsOnScreen().toString(), onScreen("Try 7 days free"));
        tap("Skip");
        assertTrue(onScreen("Subscribing is optional"));
        tap("Got it");
        assertTrue(onScreen("Your privacy matters to us"));
        tap("I agree");

        assertTrue(textsOnScreen().toString(), onScreen("Place your slide on a bright, white screen"));
        assertTrue(Library.getDefaultUserPrefs().getBoolean("FinishedOnBoarding", false));
        // The GDPR page stores its consent as 1.
        assertEquals(1, Library.getDefaultUserPrefs().getInt("GDPR_ACCEPT", 0));

        // The next start goes straight to the album
        assertTrue(startApp().getControllerStack().getTopController() instanceof SlideScanAlbumController);
    }

    @Test
    public void backSkipAndTheTimedSkip() {
        BaseMainActivity activity = startApp();
        tap("Quick start");
        // Back from the demo returns to the first page, where "Quick start" shows again.
        activity.onBackPressed();
        run(800);
        assertTrue(onScreen("Quick start"));

        // On the demo page the skip button shows 10 s after the tip's "Show me"
        tap("Quick start");
        assertFalse(onScreen("Skip"));
        // Timed from just before "Show me", so the skip must not show within 8 s.
        long shown = System.currentTimeMillis();
        tap("Show me");
        while (System.currentTimeMillis() - shown < 8000)
            run(100);
        assertFalse(onScreen("Skip"));
        // The skip must show within 4 s more, so it appears between 8 and 12 s after "Show me".
        runUntil("the skip button", 4000, () -> onScreen("Skip"));
        tap("Skip");
        assertTrue(onScreen("Try 7 days free"));

        // "Upgrade now" leaves the plans page open; "Got it" goes on, and outside the GDPR
        // countries that ends the onboarding. The plans page has a skip of its own, which goes
        // through the "onboardpurchaseskip" link.
        tap("Skip");
        tap("Upgrade now");
        assertTrue(onScreen("Try 7 days free"));
        // Looked up inside the account view so the plans page's own skip is tapped and no other
        // "Skip".
        tap(findText(views(AccountView.class).get(0), "Skip"));
        tap("Got it");
        // No SIM country is set here, so "Got it" goes straight to the album.
        assertTrue(textsOnScreen().toString(), onScreen("Place your slide on a bright, white screen"));
        assertTrue(Library.getDefaultUserPrefs().getBoolean("FinishedOnBoarding", false));
    }
}
