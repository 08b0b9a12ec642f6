/*
 * Decides whether a data-protection consent form is due, shows it and records acceptance.
 * needToShowGDPRForm checks the user's detected country against a fixed list and looks for a
 * stored acceptance flag. showGDPRForm loads the form text from assets and shows it as a
 * full-screen popup under a fixed tag, so only one copy is shown at a time. An "AGREE" action
 * stores the flag through markAccept and runs the caller's callback, while "MORE" opens a second
 * memo on top of the form.
 */
package com.dordanor;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;

import java.util.HashMap;

public class GDPRForms {

    /**
     * Replaces the <GDPR_TERMS_LINK> placeholder in the form text loaded by getGDPRForm.
     */
    public static String GDPR_TERMS_LINK = "https://app.example/eu-gdpr";
    /**
     * The same tag lets showGDPRForm detect a form already showing and lets the action handler
     * find the form to dismiss it.
     */
    public static String GDPR_POPUP_TAG = "GDPR";

    static public void showGDPRInner(final AppCompatActivity context)
    {
        EventLogger.logEvent("GDPR_INNER");

        String text = AssetsUtils.loadJsonFromAssets(context, "memos/gdpr_inner.json");
        NataliTaliMemo nataliTaliMemo = new NataliTaliMemo(context, text, null);

        PopupMessageDialogFragment.showFullScreen(context.getSupportFragmentManager(), nataliTaliMemo, "GDPR_INNER");
    }

    static public String getGDPRForm()
    {
        HashMap<String, String> substituteMap = new HashMap<>();
        substituteMap.put("<GDPR_TERMS_LINK>", GDPR_TERMS_LINK);
        return AssetsUtils.loadJsonFromAssets(Application.get(),"memos/gdpr.json", substituteMap);
    }

    static public void markAccept()
    {
        // Stores GDPR_ACCEPT as 1 and flushes both the prefs and the event log at once, so
        // needToShowGDPRForm returns false from then on.
        UserPrefs userPrefs = Library.getDefaultUserPrefs();
        userPrefs.put("GDPR_ACCEPT", 1);
        userPrefs.flush();

        EventLogger.logEvent("GDPR_ACCEPT", "Ver", "A");
        EventLogger.flush();
    }

    static public void showGDPRForm(final AppCompatActivity context, final boolean takePhotoWhenAgree, final Runnable acceptCallback)
    {
        FragmentManager fm = context.getSupportFragmentManager();
        if (fm.findFragmentByTag(GDPR_POPUP_TAG) != null)
            return;

        String text = getGDPRForm();

        EventLogger.logEvent("GDPR_SHOW");

        NataliTaliMemo nataliTaliMemo = new NataliTaliMemo(context, text,  new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                // "MORE" leaves the form open; every other action dismisses it, and only "AGREE"
                // (in any letter case) counts as acceptance.
                if (action.equalsIgnoreCase("MORE"))
                {
                    showGDPRInner(context);
                    return;
                }

                Fragment f = context.getSupportFragmentManager().findFragmentByTag(GDPR_POPUP_TAG);
                if (f != null)
                    ((PopupMessageDialogFragment)f).dismiss();

                if (action.equalsIgnoreCase("AGREE"))
                {
                    markAccept();
                    if (acceptCallback != null)
                        acceptCallback.run();
                }
            }
        });

        PopupMessageDialogFragment.showFullScreen(context.getSupportFragmentManager(), nataliTaliMemo,GDPR_POPUP_TAG );

    }


    static public boolean isGDPRCountry(Context context)
    {
        String currentCountry = StringsLocalizer.findUserCountry(context);

        String countryList[] = {"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",  "DE", "GR", "HU", "IL", "IE", "IT",
                "LV", "LT", "LU", "MT", "NL", "PL",  "PT", "RO", "SK", "SI", "ES", "SE", "GB"};

        boolean found = false;
        for (String country : countryList) {
            // Compares country codes regardless of case; the loop keeps going after a match, but
            // the result is the same.
            if (country.compareToIgnoreCase(currentCountry) == 0)
                found = true;
        }
        return found;
    }

    static public boolean needToShowGDPRForm(CloudUploader cloudUploader)
    {
        if (!isGDPRCountry(cloudUploader.getContext()))
            return false;

        UserPrefs userPrefs = Library.getDefaultUserPrefs();
        int agree = userPrefs.getInt("GDPR_ACCEPT", 0);
        // Any stored value other than 1, including the default 0, means the form is still due.
        if (agree != 1)
            return true;

        return false;
    }

}
