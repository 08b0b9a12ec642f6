/*
 * Opens the side menu's help page with a prior shot in the album and registered video metadata. It
 * then taps each entry and checks what it produced: the web view address, the tips dialog, the
 * clipboard text, the mail intent, a chat log line and the store link. It also checks that the
 * coupon and demo entries dismiss the side menu before showing their screens. openHelp builds the
 * state both tests start from.
 */
package com.dordanor.SideMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.widget.VideoView;

import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.OnBoarding.OnBoardingController;
import com.dordanor.ScreenTest;
import com.dordanor.WebViewController;
import com.dordanor.slidescan.SlideScanAlbumController;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;

/**
 * The help and support page of the side menu: the how-to video and each of its entries.
 */
public class HelpAndSupportTest extends ScreenTest {

    /**
     * Leaves the side menu open on the help page. The activity it returns is what every later tap
     * and dialog lookup works on.
     */
    private static BaseMainActivity openHelp() {
        finishOnboarding();
        // A user who has scanned before, so the page shows the how-to video
        makeShot(Library.getDefault().newAlbumFile(), Color.RED, new Rect(300, 250, 1100, 850));
        BaseMainActivity activity = startApp();
        // What the device's media framework reads from the clip
        String video = FileUtils.pathForAsset("howto_video.mp4", activity);
        // ShadowMediaMetadataRetriever answers only with metadata registered for a path, so the
        // clip's 160 by 120 size is added before the help page opens.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        openSideMenu(activity);
        tap("Help & Support");
        return activity;
    }

    @Test
    public void entriesOfTheHelpPage() throws Exception {
        BaseMainActivity activity = openHelp();
        // The video view is searched for inside the side menu dialog's own view tree, which is
        // found by its tag.
        assertFalse(views(dialog(activity, SideMenuActivity.TAG_SIDEMENU).getView(), VideoView.class).isEmpty());

        tap("Frequently asked questions");
        // The FAQ entry opens the web view dialog tagged WEBVIEW, and its address is compared
        // exactly.
        assertEquals("https://www.vendor.example/faq/en/slidescan", ((WebViewController) dialog(activity, "WEBVIEW")).getUrl());
        close(activity, "WEBVIEW");

        tap("Scanning tips");
        assertTrue(onScreen("Step 1 of 3"));
        // Scanning tips opens the same three-step tips as the camera, in a dialog tagged
        // BlockerTips.
        close(activity, "BlockerTips");

        tap("Copy my device details");
        assertTrue(onScreen("Details copied to clipboard"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the text of EventLogger.getAppData().
        assertEquals(EventLogger.getAppData(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The user id is read before the taps, so the mail body and the chat call can both be
        // checked for it.
        String user = CloudUploader.getInstance().getUserId();
        tap("Email support");
        // The started activity is a chooser, and the mail intent is carried as its EXTRA_INTENT.
        Intent mail = nextIntent(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("[Dordanor support <helpdesk@contact.example>]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains(user));

        tap("Chat with us");
        // The newest log line under the chat tag records the messenger call. Its text must start
        // with the user id followed by a space.
        ShadowLog.LogItem chat = ShadowLog.getLogsForTag("Intercom").get(ShadowLog.getLogsForTag("Intercom").size() - 1);
        assertTrue(chat.msg, chat.msg.startsWith("messenger for {user_id:" + user + " "));

        tap("Manage my subscription");
        // The subscription entry opens the store's subscriptions page for the app's package.
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.dordanor.slidescan", nextIntent(activity).getDataString());
    }

    @Test
    public void demoAndCouponLeaveTheMenu() {
        BaseMainActivity activity = openHelp();
        tap("Redeem a coupon");
        // The coupon entry dismisses the side menu, so findFragmentByTag finds nothing, and the
        // referral popup shows over the album.
        assertNull(dialog(activity, SideMenuActivity.TAG_SIDEMENU));
        assertTrue(onScreen("Referral code"));
        close(activity, "COUPON_POPUP");

        // The menu is opened again because the coupon entry closed it.
        openSideMenu(activity);
        tap("Help & Support");
        tap("Watch the demo");
        assertNull(dialog(activity, SideMenuActivity.TAG_SIDEMENU));
        assertTrue(activity.getControllerStack().getTopController() instanceof OnBoardingController);
        assertTrue(onScreen("Light up your slide"));
        // The demo alone ends with its own page and goes back to the album
        tap("Skip");
        assertTrue(activity.getControllerStack().getTopController() instanceof SlideScanAlbumController);
    }
}
