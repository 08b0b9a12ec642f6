/*
 * Sends each routed deep link to the running main activity through openLink and checks the screen
 * it opens. Each dialog is closed by its tag, so the next link starts from the album. Finally it
 * cold-starts the main activity with a link as its launch intent.
 */
package com.dordanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.dordanor.Account.AccountView;
import com.dordanor.OnBoarding.OnBoardingController;
import com.dordanor.slidescan.SlideScanMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The links BaseMainActivity.handleDeepLink routes, delivered to the running app as the system
 * delivers them, and a start from a link.
 */
public class DeepLinkTest extends ScreenTest {

    @Test
    public void linksOpenTheirScreens() {
        finishOnboarding();
        BaseMainActivity activity = startApp();

        openLink(activity, "login");
        assertTrue(onScreen("Log in to Dordanor"));
        close(activity, "ACCOUNT");
        openLink(activity, "settings");
        assertTrue(onScreen("Push notifications"));
        close(activity, "ACCOUNT");
        openLink(activity, "profile");
        assertTrue(onScreen("You have: the free app"));
        close(activity, "ACCOUNT");
        // The text after the question mark reaches the account view as its origin.
        openLink(activity, "subscribe?TOPCARD");
        assertTrue(onScreen("Unlimited slide scanning"));
        assertEquals("TOPCARD", views(AccountView.class).get(0).getOrigin());
        close(activity, "ACCOUNT");
        openLink(activity, "redeem");
        assertTrue(onScreen("Referral code"));
        close(activity, "COUPON_POPUP");
        openLink(activity, "switchToOneTime");
        assertTrue(onScreen("Switch to One-Time for $29.99"));
        close(activity, "DIALOG");

        // The demo link pushes the onboarding controller instead of a dialog, so nothing is closed
        // after it.
        openLink(activity, "demo");
        assertTrue(activity.getControllerStack().getTopController() instanceof OnBoardingController);
        assertTrue(onScreen("Light up your slide"));
    }

    @Test
    public void startFromALink() {
        finishOnboarding();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Application.getDeeplinkScheme() + "redeem"));
        // setup() takes the activity through create, start and resume with the link as its intent.
        // The wait then lets both the album and the coupon popup show.
        Robolectric.buildActivity(SlideScanMainActivity.class, link).setup();
        run(1500);
        assertTrue(onScreen("Start scanning"));
        assertTrue(onScreen("Referral code"));
    }
}
