/*
 * Robolectric tests that drive the app's account flows from launch: the paywall behind a locked
 * share, the plan offers, mail, phone, Facebook and Google login, password reset, log out, profile
 * edits, settings, coupons and the plan switch. Each test seeds users on the server through the
 * client with the ServerAppTest helpers, then taps visible texts, types into tagged fields and
 * waits for texts. Client state is checked through CloudUploader and the default user prefs, and
 * server state through serverUser. Billing is exercised by inspecting the intent-sender request
 * the app starts and feeding a result back with receiveResult.
 */
package com.dordanor.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import androidx.fragment.app.DialogFragment;

import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Library;
import com.dordanor.MultiSelect.BaseMultiSelectController;
import com.dordanor.PushMessages.MyFirebaseMessagingService;
import com.facebook.login.LoginActivity;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInHubActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Random;

/**
 * The account jobs from the program's start against the server stand-in and the billing,
 * Facebook and Google stand-ins.
 */
public class AccountJobsTest extends ServerAppTest {

    /** The store's buy screen, as the billing stand-in's buy intent opens it. */
    static final Intent STORE = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");

    /** The selectable cells of the multi-select grid, in the grid's order. */
    static List<BaseMultiSelectController.ThumbView> thumbs() {
        // views collects every ThumbView on screen, including cells that cannot be selected.
        List<BaseMultiSelectController.ThumbView> thumbs = views(BaseMultiSelectController.ThumbView.class);
        // Keeps only the cells that react to taps, so index 0 is the first selectable photo.
        thumbs.removeIf(thumb -> !thumb.hasOnClickListeners());
        // The view-tree order need not match the grid, so cells are ordered by their position.
        thumbs.sort((a, b) -> a.getPosition() - b.getPosition());
        return thumbs;
    }

    @Test
    public void lockedShareOpensThePaywallAndABuyChangesNothing() {
        // The prefs value is written before startApp so the app reads it at launch; the test
        // relies on it to put Share behind the paywall.
        finishOnboarding();
        albumWithPhotos(Color.RED, Color.BLUE);
        Library.getDefaultUserPrefs().put("ShotsCount", 11);
        BaseMainActivity activity = startApp();

        tap("Share");
        tap(thumbs().get(0));
        tap("More");
        waitFor("$4.99/month");
        // The account dialog is looked up by its fragment tag; its view records which lock opened
        // it, here the share lock.
        AccountController account = (AccountController) activity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG);
        assertEquals("SHARE", ((AccountView) account.getView()).getOrigin());

        tap("Try 7 days free");
        // Holds the last startIntentSenderForResult call; null means no buy flow began, and the
        // message lists the on-screen texts to help find out why.
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(textsOnScreen().toString(), buy);
        assertEquals(AccountView.PURCHASE_REQ_CODE, buy.requestCode);
        // Sending the request records the started activity, which must carry the STORE action.
        buy.send();
        assertEquals(STORE.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // A cancelled result with response code 1 is delivered; run(500) lets the app handle it,
        // after which the user is still not upgraded and the share lock still holds.
        shadowOf(activity).receiveResult(STORE, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        run(500);
        assertFalse(CloudUploader.isUpgraded());
        assertTrue(AccountView.checkLocks(AccountView.LockType.SHARE, activity));
    }

    @Test
    public void sideMenuPaywallOffersBothPlans() {
        finishOnboarding();
        BaseMainActivity activity = startApp();
        BaseMainActivity.openSideMenu(activity);
        // Gives the side menu time to open before its row is tapped.
        run(1000);
        tap("Upgrade for unlimited slide scanning");
        // Waiting for the one-time price first ensures the paywall has rendered before both plans
        // are asserted together.
        waitFor("$29.99");
        assertTrue(onScreen("Monthly") && onScreen("$4.99") && onScreen("Try for 7 days free"));
        assertTrue(onScreen("One-time") && onScreen("Valid for 5 years"));
    }

    /**
     * With onboarding finished, launch lands on the main screen, and the "login" deep link then
     * opens the login screen; the activity is returned so callers can inspect it.
     */
    static BaseMainActivity startOnLogin() {
        finishOnboarding();
        BaseMainActivity activity = startApp();
        Application.get().startDeepLink(activity, Application.getDeeplinkScheme() + "login");
        run(1000);
        return activity;
    }

    /** Logs in on the login screen with the mail and password. */
    static void logInWithMail(String mail, String password) {
        type("LOGIN_MAIL", mail);
        submit("LOGIN_MAIL");
        // The password field appears only after the mail is submitted, so the test must wait for
        // this text before typing.
        waitFor("Forgot your password?");
        type("PASSWORD", password);
        tap("Log in");
    }

    @Test
    public void mailLoginRefusesAWrongPasswordAndShowsTheProfile() throws Exception {
        String mail = newMail("login");
        // makeUser logs the device out after creating the account, so the app starts logged out.
        makeUser(mail, "secret1", "Ada", null);
        BaseMainActivity activity = startOnLogin();

        logInWithMail(mail, "wrong");
        waitFor("Incorrect password");
        tap("OK");
        assertFalse(CloudUploader.isLoggedIn());

        // type deletes what the field holds first, so the wrong password is replaced rather than
        // extended.
        type("PASSWORD", "secret1");
        tap("Log in");
        waitFor("Hi Ada");
        assertTrue(CloudUploader.isLoggedIn());
        // Logged in without a plan: the locks stay.
        assertTrue(AccountView.checkLocks(AccountView.LockType.SEND_ZIP, activity));
    }

    @Test
    public void forgotPasswordMailsANewOne() throws Exception {
        String mail = newMail("forgot");
        makeUser(mail, "lost", "Bob", null);
        startOnLogin();

        type("LOGIN_MAIL", mail);
        submit("LOGIN_MAIL");
        waitFor("Forgot your password?");
        tap("Forgot your password?");
        // A mail the server does not know: its refusal is shown and the loading box goes.
        type("MAIL", newMail("unknown"));
        tap("Send me a new password");
        waitFor("We couldn't find an account with this e-mail.");
        assertFalse("loading box left", onScreen("Processing..."));
        tap("OK");

        type("MAIL", mail);
        tap("Send me a new password");
        waitFor("Email sent");
        // lastMessage returns the newest message to that address; removing the fixed prefix leaves
        // only the new password.
        String password = lastMessage(mail).replace("Your new password is ", "");

        tap("Continue");
        type("PASSWORD", password);
        tap("Log in");
        waitFor("Hi Bob");
    }

    @Test
    public void phoneLoginTakesTheCodeTheServerSent() throws Exception {
        // The suffix lies in 1000000..9999999, e.g. nextInt returning 234 gives "15121001234", so
        // each run uses a fresh number.
        String number = "1512" + (1000000 + new Random().nextInt(9000000));
        // Setting the phone before makeUser (with no mail) ties the created user to this number.
        CloudUploader.getInstance().tryChangeUserPhone("+49" + number);
        makeUser(null, null, "Cy", null);
        startOnLogin();

        tap("🇺🇸 +1");
        tap("🇩🇪 Germany");
        type("LOGIN_PHONE", number);
        submit("LOGIN_PHONE");
        waitFor("A code has been sent to");
        String code = lastMessage("+49" + number).replace("Your login code is ", "");
        // Enters a code that is sure to differ from the real one: "000000", or "111111" when the
        // real code is "000000".
        type("LOGIN_OTP", code.equals("000000") ? "111111" : "000000");
        submit("LOGIN_OTP");
        waitFor("This doesn’t match the code we just sent you.");
        tap("OK");

        type("LOGIN_OTP", code);
        submit("LOGIN_OTP");
        waitFor("Hi Cy");
        assertEquals("+49" + number, CloudUploader.getInstance().getUserPhone());
    }

    /** Hands the result of the sign-in screen the app opened back to the app, as Android does. */
    static void signInOnScreen(BaseMainActivity activity, Class<? extends Activity> screen) {
        // Precondition: the next activity the app started for a result must be the sign-in screen;
        // the assert fails otherwise.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), opened.intent.getComponent().getClassName());
        // Creating the sign-in screen with the app's own intent lets it set its result code and
        // data, which are then delivered back as Android would.
        Activity signIn = Robolectric.buildActivity(screen, opened.intent).create().get();
        shadowOf(activity).receiveResult(opened.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    @Test
    public void facebookLoginThroughItsScreen() throws Exception {
        String token = "fb-" + newMail("fb");
        // The user carries the same token the Facebook sign-in returns below, which lets the
        // server match the login to this user.
        makeUser(newMail("fb"), null, "Dee", new JSONObject().put("FBBusinessToken", token));
        LoginManager.setSignInIdentity("1001", "Dee Fox", null, token);
        BaseMainActivity activity = startOnLogin();

        tap("Facebook");
        signInOnScreen(activity, LoginActivity.class);
        waitFor("Hi Dee");
        assertTrue(CloudUploader.isLoggedIn());
        // The Facebook name reaches the client after the greeting, so the test polls for up to
        // 5000 ms.
        runUntil("FB name sent", 5000, () -> CloudUploader.getUserFBName().equals("Dee Fox"));
    }

    @Test
    public void googleLoginThroughItsScreen() throws Exception {
        String token = "google-" + newMail("g");
        CloudUploader.getInstance().tryChangeUserMail(newMail("google"));
        // Registers the Google token for the device's user, whose mail was set just before;
        // makeUser with no mail keeps that mail.
        Grease.executeCommand("api/user", "RegisterGoogleToken", "GoogleIdToken", token);
        makeUser(null, null, "Eve", null);
        GoogleSignIn.setSignInIdentity("2002", "Eve Gale", "eve@example.com", token);
        BaseMainActivity activity = startOnLogin();

        tap("Google");
        signInOnScreen(activity, SignInHubActivity.class);
        // The greeting shows the full name from the Google identity, and the server stores its
        // last name separately.
        waitFor("Hi Eve Gale");
        assertEquals("Gale", serverUser().getString("LastName"));
    }

    @Test
    public void logOutReturnsToTheLoggedOutState() throws Exception {
        String mail = newMail("logout");
        // makePaidUser records a monthly purchase for the user, so the profile shows a paying plan
        // after login.
        makePaidUser(mail, "pw1", "Hal");
        startOnLogin();
        logInWithMail(mail, "pw1");
        waitFor("Hi Hal");
        assertTrue(CloudUploader.isUpgraded());
        // The profile of a paying user: the plan note and the counts.
        assertTrue(screenContains("Please note: Your account will renew on"));
        assertTrue(screenContains("Photos created"));

        tap("Log out");
        tap("OK, log me out");
        waitFor("Choose one of the login options below");
        assertFalse("loading box left", onScreen("Processing..."));
        assertFalse(CloudUploader.isLoggedIn());
        assertFalse(CloudUploader.isUpgraded());
        // After logout the stored mail is the empty string, not null.
        assertEquals("", CloudUploader.getUserMail());
    }

    @Test
    public void editedFirstNameReachesTheServer() throws Exception {
        finishOnboarding();
        BaseMainActivity activity = startApp();
        Application.get().startDeepLink(activity, Application.getDeeplinkScheme() + "profile");
        run(1000);
        tap("Your details");
        type("FIRST_NAME", "Ivy");
        // The right-hand toolbar button of the details form saves the edit.
        tapToolbarRight("Your details");
        waitFor("Hi Ivy");
        // The upload is asynchronous; the lambda wraps serverUser's checked exceptions in an
        // AssertionError so a failed read fails the test.
        runUntil("name on the server", 5000, () -> {
            try {
                return serverUser().getString("FirstName").equals("Ivy");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void settingsTurnEachOptionAndFreeUpSpaceAsksForAnUpgrade() {
        finishOnboarding();
        BaseMainActivity activity = startApp();
        Application.get().startDeepLink(activity, Application.getDeeplinkScheme() + "settings");
        run(1000);
        // Each pair is a settings row title and the button of the dialog it opens.
        String[][] steps = { { "Push notifications", "Turn off" }, { "Use cellular data to back up your photos", "Turn on" },
                { "Photo cropping animation", "Turn on" }, { "Automatic photo filter", "Turn off" }, { "Saving photo details", "Turn off" } };
        for (String[] step : steps) {
            tap(step[0]);
            tap(step[1]);
        }
        assertTrue(MyFirebaseMessagingService.getPushDisabled());
        assertTrue(CloudUploader.getBackupOnCell());
        assertTrue(Library.getDefaultUserPrefs().getBoolean("FancyAnim", false));
        assertEquals(1, Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0));
        assertEquals(1, Library.getDefaultUserPrefs().getInt("AlwaysSaveWithMeta", 0));

        // Space saving needs a paid plan, so the paywall opens and cloud-only stays off.
        tap("Free up space on this device");
        waitFor("You can save:");
        tap("Activate space saving process");
        waitFor("$4.99/month");
        assertFalse(CloudUploader.getCloudOnly());
    }

    @Test
    public void couponIsRedeemedOnce() throws Exception {
        finishOnboarding();
        BaseMainActivity activity = startApp();
        String mail = newMail("coupon");
        // Runs the redeem flow twice with the same code and mail: the first attempt succeeds and
        // the second is refused on this device.
        for (int attempt = 0; attempt < 2; attempt++) {
            Application.get().startDeepLink(activity, Application.getDeeplinkScheme() + "redeem");
            run(1000);
            type("COUPON", "FREEYEAR");
            type("MAIL", mail);
            tap("Continue");
            waitFor(attempt == 0 ? "Code applied successfully!" : "This code has already been used on this device.");
            tap(attempt == 0 ? "Done" : "OK");
        }
        // The free year is counted once despite two attempts, the mail is stored on the server,
        // and no paid plan is granted.
        assertEquals(1, Library.getDefaultUserPrefs().getInt("FreeTrialYear", 0));
        assertEquals(mail, serverUser().getString("Mail"));
        assertFalse(CloudUploader.isUpgraded());
    }

    @Test
    public void accountInfoOffersTheSwitchToOneTime() throws Exception {
        String mail = newMail("info");
        makePaidUser(mail, "pw2", "Jo");
        BaseMainActivity activity = startOnLogin();
        logInWithMail(mail, "pw2");
        waitFor("Hi Jo");
        ((AccountController) activity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG)).dismiss();
        // The login leaves the account dialog open; it is dismissed first so the side menu can be
        // reached.
        run(500);

        BaseMainActivity.openSideMenu(activity);
        run(1000);
        tap("Hi!\nSee your account info");
        waitFor("You have the Monthly subscription");
        tap("Change to One-Time");
        waitFor("This plan is valid for 5 years");
        tap("Switch to One-Time for $29.99");
        // Tapping the switch starts a buy flow with the purchase request code.
        assertEquals(AccountView.PURCHASE_REQ_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void theLockedShareRunsOnceTheUserHasPaid() {
        finishOnboarding();
        albumWithPhotos(Color.RED);
        Library.getDefaultUserPrefs().put("ShotsCount", 11);
        BaseMainActivity activity = startApp();
        tap("Share");
        tap(thumbs().get(0));

        tap("More");
        waitFor("$4.99/month");
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG)).getDialog().onBackPressed();
        run(500);
        // Closing the paywall with back must start nothing, so the pending share is not run.
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap("More");
        waitFor("$4.99/month");
        tap("Try 7 days free");
        // A successful result (code 0) carrying a monthly purchase upgrades the user, and the
        // share that was waiting then runs.
        shadowOf(activity).receiveResult(STORE, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", monthlyPurchase()));
        run(1000);
        assertTrue(CloudUploader.isUpgraded());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(textsOnScreen().toString(), chooser);
        // The chooser wraps the real share intent in EXTRA_INTENT; sending several files uses
        // ACTION_SEND_MULTIPLE.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
