/*
 * Drives the app through ScreenTest's helpers to check the web dialog tagged WEBVIEW: the terms
 * page opened from the first screen, an asset page opened through the app's deep-link scheme, a
 * mailto link and a non-web scheme handed to other apps as intents, and a photo-site URL rewritten
 * to its webview form. It also checks the GDPR form shown before a purchase when the SIM country
 * is set to fr.
 */
package com.dordanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/**
 * Web pages in the app's web dialog, and the GDPR form.
 */
public class WebPagesTest extends ScreenTest {

    /**
     * Fails with a ClassCastException if the dialog is not a WebViewController, and with a
     * NullPointerException if no WEBVIEW dialog is open, as happens once it closes.
     */
    private static WebView webView(BaseMainActivity activity) {
        return ((WebViewController) dialog(activity, "WEBVIEW")).getWebView();
    }

    @Test
    public void termsOfUseFromTheFirstPage() {
        BaseMainActivity activity = startApp();
        tap(findText("By entering I agree to the terms of use and acknowledge the use of some diagnostic information anonymously"));
        assertEquals("https://app.example/terms-of-use", shadowOf(webView(activity)).getLastLoadedUrl());
        // Agreeing closes the web dialog and leads on to the onboarding screen.
        tap("I agree");
        assertNull(dialog(activity, "WEBVIEW"));
        assertTrue(onScreen("Light up your slide"));
    }

    @Test
    public void assetPagesAndLinksOutOfAPage() {
        finishOnboarding();
        BaseMainActivity activity = startApp();
        // showUrl gives true when the page opens in the dialog; a path under assets/ is served
        // from the bundled file.
        assertTrue(WebViewController.showUrl(activity, Application.getDeeplinkScheme() + "assets/licenses.json"));
        // Gives the dialog time to open and load before its web view is read.
        run(800);
        // The asset is loaded as data with a base URL, so the test compares the file's text rather
        // than a loaded URL.
        assertEquals(FileUtils.loadStringAsset("licenses.json", activity), shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data);

        // A mail link in the page goes to the mail app and closes the page
        WebView page = webView(activity);
        WebResourceRequest mailLink = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("mailto:helpdesk@contact.example"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // True means the web view client takes the link over instead of loading it in the page.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, mailLink));
        assertEquals("mailto:helpdesk@contact.example", nextIntent(activity).getDataString());
        // The dialog closes after a delay, so time is run on before checking that it is gone.
        run(500);
        assertNull(dialog(activity, "WEBVIEW"));

        // Other schemes are not web pages
        assertFalse(WebViewController.showUrl(activity, "market://details?id=com.dordanor"));
        // showUrl gave false above and sent the URL out as an intent instead.
        assertEquals("market://details?id=com.dordanor", nextIntent(activity).getDataString());
        // Pages of the photo site are asked for in their web view form
        WebViewController.showUrl(activity, "https://photoapp.example/help/");
        run(800);
        // The trailing slash is dropped and webview=true is added as a query parameter.
        assertEquals("https://photoapp.example/help?webview=true", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void gdprFormBeforeAPurchase() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country decides whether the GDPR form appears; the test expects it with fr.
        shadowOf(telephony).setSimCountryIso("fr");
        finishOnboarding();
        BaseMainActivity activity = startApp();
        openSideMenu(activity);
        tap("Upgrade for unlimited slide scanning");
        // Continue buys the plan the store's prices select
        waitFor("$29.99");
        tap("Continue");
        assertTrue(onScreen("Your privacy matters to us"));

        tap("What do we collect?");
        assertTrue(dialog(activity, "GDPR_INNER") != null);
        close(activity, "GDPR_INNER");
        tap("Read the full terms");
        // The full terms open outside the app, as an intent carrying the GDPR terms link.
        assertEquals(GDPRForms.GDPR_TERMS_LINK, nextIntent(activity).getDataString());

        tap("I agree");
        assertNull(dialog(activity, GDPRForms.GDPR_POPUP_TAG));
        // Agreeing is stored as 1 under GDPR_ACCEPT in the default user preferences; 0 is only the
        // fallback for a missing value.
        assertEquals(1, Library.getDefaultUserPrefs().getInt("GDPR_ACCEPT", 0));
    }
}
