/*
 * Builds three JSON-style layout strings for NataliTaliMemo (the account profile screen, a
 * referral-code popup and a settings list) and handles the action tags those layouts emit. Profile
 * card tags go through doAction into performChangeUserDetails, which sends only changed values to
 * CloudUploader.updateUserDetailsAsync and then shows a "Saved" popup and advances the card deck.
 * Coupon redemption calls the server on a background thread and returns to the UI thread to show
 * success or map the error reason to a message. Each settings toggle confirms in a dialog, writes
 * a preference and rebuilds the whole list through getSettingsGUI, so the On/Off labels always
 * reread stored values.
 */
package com.dordanor.Account;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dd.plist.NSDictionary;
import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.Algo;
import com.dordanor.Family.FamilyController;
import com.dordanor.GDPRForms;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Metadata.Controllers.PlacePickerController;
import com.dordanor.PushMessages.MyFirebaseMessagingService;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static helpers and no fields; all state read or written here lives in CloudUploader, the
 * "Cloud" and default UserPrefs, and the NataliTaliMemo passed in.
 */
public class UserProfile {

    /**
     * Looks up key s and runs its string form through StringsLocalizer.toLocalDigits; a missing
     * key yields "-", so the stats row still renders when the server dictionary lacks a count.
     */
    public static String formatNumber(NSDictionary dict, String s) {
        String res = "-";
        if (!dict.containsKey(s)) return res;
        res = StringsLocalizer.toLocalDigits(dict.get(s).toString());
        return res;
    }

    /**
     * Assembles the profile screen from four parts: a top cell whose content depends on login and
     * expiry state, a deck of question cards, a settings button group and a two-button stats row.
     * Fragments are concatenated as text with String.format, so any value inserted must not break
     * the JSON quoting.
     */
    public static String fillProfileMemo(CloudUploader u, NSDictionary dict) {
        UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");

        String message = String.format(StringsLocalizer.localize("Hi %@"),NataliTaliMemo.safeString(u.getUserDisplayName()));
        // Display names of zero or one character get a plain localized greeting instead of the
        // personalized one.
        if(u.getUserDisplayName().length() <= 1)
            message = StringsLocalizer.localize("Hello");

        String freeTrailString = StringsLocalizer.localize("the free app");
        String innerMessage = "You have:";
        String subInnerMessage = "This is a limited version of Dordanor’s utility on one device. Use it for basic scanning before deciding if you want to upgrade.";
        String upgradeString = "Upgrade now to full service";

        // Default top cell, offering an upgrade. It survives only when the user is not logged in,
        // or is expired but has no expire date; the later branches replace it otherwise. It ends
        // with a comma, which the final clean-up at the end of the method removes.
        String topCell = String.format("{ \"Type\" : \"SmallSpace\" }," +
                                " { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s\", \"Style\" : \"h3\" }," +
                                " { \"Type\" : \"MidSpace\" }," +
                                " { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s <b>%s</b>\" }," +
                                " { \"Type\" : \"MidSpace\" },"+
                                " { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s\" }," +
                                " { \"Type\" : \"MidSpace\" },"+
                                " { \"Type\" : \"ActionButton\", \"FullWidth\" : \"YES\", \"Text\" : \"%s\", \"Tag\" : \"DO_UPGRADE\" },", message, StringsLocalizer.localize(innerMessage), freeTrailString,StringsLocalizer.localize(subInnerMessage),StringsLocalizer.localize(upgradeString));


        String settingsCells = "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Text\" : \"Settings\", \"Style\" : \"item\", \"TextColor\" : \"TITLE\", \"Tag\" : \"DO_SETTINGS\", \"Arrow\" : \"YES\" },"+
                " { \"Type\" : \"Seperator\", \"Padding\" : \"NO\", \"Margins\" : \"YES\" },"+
                " { \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Text\" : \"Your details\", \"Style\" : \"item\", \"TextColor\" : \"TITLE\", \"Tag\" : \"DO_EDIT_PROFILE\", \"Arrow\" : \"YES\" }";

        // Appends the photo website button after the first two settings buttons; this fragment has
        // no trailing comma because it is placed directly before a closing bracket.
        settingsCells = String.format("%s, { \"Type\" : \"Seperator\", \"Padding\" : \"NO\", \"Margins\" : \"YES\" }, { \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"Text\" : \"%s\",  \"Style\" : \"item\", \"TextColor\" : \"TITLE\", \"Tag\" : \"PHOTOSITE\", \"Arrow\" : \"YES\" }", settingsCells,"Your photo website");

        String img = "koala.png";
        // Active-plan branch: logged in and not expired. Here the top cell lists plan benefits, a
        // renewal note and optionally the one-time plan offer.
        if(CloudUploader.isLoggedIn() && !CloudUploader.isExpired()) {

            DateFormat justDate = SimpleDateFormat.getDateInstance();

            boolean freeTrial = u.isFreeTrial();
            Date expireDate = CloudUploader.getBackupPlanExpireDate(); // Can be null.

            String benefits = "{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Seperator\", \"Text\" : \"this includes\" }, ";
            String[] benefitsCells = com.dordanor.Account.NewBenefitsScreen.BENEFITS_BULLETS;
            // Emits at most four bullet rows: the first three entries of BENEFITS_BULLETS, then a
            // fourth row whose text is replaced by an underlined "See full list" link, after which
            // the loop stops. With a five-entry array, rows 0 to 2 keep their text and row 3 is
            // the link; an array shorter than four shows every entry and no link.
            for(int i = 0;i < benefitsCells.length;i++) {
                String cil = benefitsCells[i];
                if(i == 3) {
                    cil = String.format("<u>%s</u>" , StringsLocalizer.localize("See full list"));
                }
                benefits = String.format("%s { \"Type\" : \"SmallSpace\" }, { \"Type\" : \"Text\", \"Align\" : \"LEFT\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"elements/bullet\", \"Text\" : \"%s\", \"Color\" : \"TEXT_BODY\", \"Tag\" : \"DO_VIEW_SUBSCRIPTION\" },", benefits,cil);
                if(i == 3)
                    break;
            }

            // Header icon: panda for a free trial, bear for any other active plan; logged-out
            // users keep koala.
            if (freeTrial)
                img = "panda.png";
            else img = "bear.png";

            String accountType = "a Dordanor account";
            if (freeTrial)
                accountType = "a free trial account";

            // Rebuilds the top cell without the upgrade button; the benefits fragment already ends
            // with a comma, so more cells can follow.
            topCell = String.format("{ \"Type\" : \"SmallSpace\" }," +
                                " { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s\", \"Style\" : \"h3\" }," +
                                " { \"Type\" : \"MidSpace\" }," +
                                " { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s <b>%s</b>\", \"Tag\" : \"\" }," +
                                " %s", message,StringsLocalizer.localize(innerMessage),StringsLocalizer.localize(accountType), benefits);


            // Without an expire date no note is shown, only a large spacer.
            if (expireDate != null) {
                String b = justDate.format(expireDate);
                b = String.format("<bs>%s</bs>", b);
                String note = String.format(StringsLocalizer.localize("Please note: Your account will renew on %@"), b);

                // The checks run in order and each later match overwrites the note, so precedence
                // is one-time plan, then cancelled, then free trial, then billing issue, then the
                // default renewal text.
                if (u.isBackupBillingIssue())
                    note = String.format(StringsLocalizer.localize("Please note: We tried to renew your subscription on %@, but your payment didn’t go through."), b);
                if (freeTrial)
                    note = String.format(StringsLocalizer.localize("Please note: Your free trial ends on %@"), b);
                if(u.isBackupCancelled())
                    note = String.format(StringsLocalizer.localize("Please note: Your account will expire on %@ unless you renew it."), b);

                if(u.isOnetimePlan())
                    note = String.format(StringsLocalizer.localize("Please note: Your account is active until %@."), b);

                topCell = String.format("%s { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"<s>%s <u>%s</u></s>\", \"Align\" : \"LEFT\", \"Tag\" : \"DO_VIEW_SUBSCRIPTION\" },"+
                        " { \"Type\" : \"BigSpace\" },", topCell, note, StringsLocalizer.localize("More info"));
            } else {
                topCell = String.format("%s { \"Type\" : \"BigSpace\" },", topCell);
            }

            // Every plan except a one-time plan gets a button offering the one-time plan.
            if(!u.isOnetimePlan())
            {
                topCell = String.format("%s %s", topCell,String.format("{ \"Type\" : \"ActionButton\", \"FullWidth\" : \"YES\", \"Text\" : \"Learn about our one-time plan\",  \"Tag\" : \"DO_SWITCH_ONETIME\" },"));
            }
        }


        String topIcon = img;
        // Expired-account branch. It only rewrites the top cell when an expire date exists.
        // Otherwise the default upgrade cell and the koala icon from the start of the method
        // remain, because the active branch was skipped.
        if(CloudUploader.isLoggedIn() && CloudUploader.isExpired()) {

            DateFormat justDate = SimpleDateFormat.getDateInstance();

            Date expireDate = CloudUploader.getBackupPlanExpireDate(); // Can be null.
            if (expireDate != null) {
                String b = justDate.format(expireDate);
                String expiredMessage = String.format(StringsLocalizer.localize("Your Dordanor account expired on %@"), b);

                topCell = String.format("{ \"Type\" : \"SmallSpace\" }," +
                                " { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s\", \"Style\" : \"h3\" }," +
                                " { \"Type\" : \"MidSpace\" }," +
                                " { \"Type\" : \"Text\", \"Color\" : \"TITLE\", \"Text\" : \"%s <b>%s</b>\" }," +
                                " { \"Type\" : \"MidSpace\" },"+
                                " { \"Type\" : \"Text\", \"Color\" : \"PRIMARY\", \"Text\" : \"%s\" }, "+
                                " { \"Type\" : \"BigSpace\" },"+
                                "{ \"Type\" : \"ActionButton\", \"FullWidth\" : \"YES\", \"Text\" : \"%s\", \"Tag\" : \"DO_UPGRADE\" },", message, StringsLocalizer.localize(innerMessage), freeTrailString, expiredMessage,StringsLocalizer.localize("Renew your account"));
                topIcon = "koala.png";
            }
        }


         boolean hasPhoto = false;
         // A stored user photo replaces whichever animal icon was chosen, and the circle behind it
         // becomes white instead of the primary colour.
         if (CloudUploader.getUserPhoto().length() > 0) {
             topIcon = CloudUploader.getUserPhoto();
             hasPhoto = true;
         }

         // Prepends the avatar cell, tagged DO_PICK_PHOTO, so it is always the first element of
         // the top frame regardless of which branch built the rest.
         topCell = String.format("{ \"Type\" : \"Icon\", \"IconRefSize\" : 45, \"Tag\" : \"DO_PICK_PHOTO\", \"CircleColor\" : \"%s\", \"Icon\" : \"%s\", \"SideIcon\" : \"Actions/edit_profile_pic\",  \"SideIconColor\" : \"title\" }, %s", (hasPhoto ? "WHITE" : "PRIMARY"), topIcon, topCell);

        // Card order here is the order the deck shows and the order moveToNextCard steps through.
        // The Tag values are the strings doAction dispatches on, and the four place cards read the
        // PROFILE_*_NAME keys that showPlacePickerForType saves.
        ArrayList<String> cards = new ArrayList<String>();
        cards.add(String.format("{ \"Type\" : \"Card\", \"Text\" : \"What’s your first name?<br>So we don’t sound too formal in messages\", \"Placeholder\" : \"Enter your first name\", \"BackgroundColor\" : \"#77cdd9\", \"TextIcon\" : \"balloon\", \"BottomIcon\" : \"balloon_bottom\", \"Tag\" : \"CARD_FIRST_NAME\", \"EditorText\" : \"%s\" }", NataliTaliMemo.safeString(u.getUserFirstName())));
        cards.add(String.format("{ \"Type\" : \"Card\", \"Text\" : \"What’s your last name?<br>Make your profile more complete\", \"Placeholder\" : \"Enter your last name\", \"BackgroundColor\" : \"#77cdd9\", \"TextIcon\" : \"balloon\", \"BottomIcon\" : \"balloon_bottom\", \"Tag\" : \"CARD_LAST_NAME\", \"EditorText\" : \"%s\" }", NataliTaliMemo.safeString(u.getUserLastName())));
        cards.add(String.format("{ \"Type\" : \"Card\", \"Text\" : \"What’s your email address?<br>To make sure you receive important info\", \"Placeholder\" : \"Enter your e-mail\", \"BackgroundColor\" : \"#77c3c0\", \"TextIcon\" : \"email\", \"Tag\" : \"CARD_MAIL\", \"EditorText\" : \"%s\" }", u.getUserMail()));
        cards.add(String.format("{ \"Type\" : \"Card\", \"Text\" : \"What high school did you go to?<br>So we can show photos from there\", \"Placeholder\" : \"Enter school name\", \"BackgroundColor\" : \"#2b536c\", \"TextIcon\" : \"books\", \"Tag\" : \"CARD_HIGHSCHOOL\", \"PreventEditing\" : \"YES\", \"EditorText\" : \"%s\" }", NataliTaliMemo.safeString(prefs.getString("PROFILE_HIGHSCHOOL_NAME", ""))));
        cards.add(String.format("{ \"Type\" : \"Card\", \"Text\" : \"What college/university did you go to?<br>So we can show you photos from there\", \"Placeholder\" : \"Enter college/university name\", \"BackgroundColor\" : \"#2b536c\", \"TextIcon\" : \"books\", \"Tag\" : \"CARD_UNIVERSITY\", \"PreventEditing\" : \"YES\", \"EditorText\" : \"%s\" }", NataliTaliMemo.safeString(prefs.getString("PROFILE_UNIVERSITY_NAME", ""))));
        cards.add(String.format("{ \"Type\" : \"Card\", \"Text\" : \"What is your hometown?<br>So we can show photos from there\", \"Placeholder\" : \"Enter city name\", \"BackgroundColor\" : \"#8fb1da\", \"TextIcon\" : \"moon\", \"Tag\" : \"CARD_HOMETOWN\", \"BottomIcon\" : \"neighborhood\", \"PreventEditing\" : \"YES\", \"EditorText\" : \"%s\" }", NataliTaliMemo.safeString(prefs.getString("PROFILE_HOMETOWN_NAME", ""))));
        cards.add(String.format("{ \"Type\" : \"Card\", \"Text\" : \"What is your current city or town?<br>So we can show photos from there\", \"Placeholder\" : \"Enter city name\", \"BackgroundColor\" : \"#8fb1da\", \"TextIcon\" : \"moon\", \"Tag\" : \"CARD_CURRENT_TOWN\", \"BottomIcon\" : \"neighborhood\", \"PreventEditing\" : \"YES\", \"EditorText\" : \"%s\" }", NataliTaliMemo.safeString(prefs.getString("PROFILE_CURRENT_TOWN_NAME", ""))));

        // Joins the cards with ", " so the list carries no trailing comma; there is always at
        // least one card, so get(0) cannot fail.
        String deckCell = cards.get(0);
        for(int i = 1;i < cards.size(); i++) {
            deckCell = String.format("%s, %s", deckCell, cards.get(i));
        }

        String statsCell = "{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"SEPARATOR\", \"IconOnTop\" : \"YES\", \"NoSideMargins\" : \"YES\", \"BorderPartial\" : \"YES\", \"Buttons\" : [ { \"Type\" : \"Button\", \"Text\" : \"<h3>%s</h3><color=text_secondary>%s</color>\", \"BgColor\" : \"WHITE\" }," +
                "{ \"Type\" : \"Button\", \"Text\" : \"<h3>%s</h3><color=text_secondary>%s</color>\", \"BgColor\" : \"WHITE\" } ] }";

        // Fills both buttons of the stats row, each with a count over a label. Only the photos
        // label is coloured through StyleGuide; the albums label is plain localized text.
        statsCell = String.format(statsCell,formatNumber(dict, "PhotosCount"),StyleGuide.formatString(Application.get(), StringsLocalizer.localize("Photos created"),StyleGuide.COLOR.PRIMARY),formatNumber(dict, "AlbumsCount"),StringsLocalizer.localize("Albums created"));

        // Wraps everything in one Scroll: a frame holding a big spacer and the top cell, then the
        // deck frame, the settings frame and the stats frame, separated by spacers.
        String jsonCode = String.format("{  \"Scroll\" : [{ \"Type\" : \"MidSpace\" },"+
                        "{ \"Type\" : \"Frame\", \"Frame\" : [ { \"Type\" : \"BigSpace\" }, %s ] }, %s"+
                        "{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Frame\", \"Frame\" : [ %s ] }, { \"Type\" : \"MidSpace\" },"+
                        "{ \"Type\" : \"Frame\", \"Frame\" : [ { \"Type\" : \"MidSpace\" }, %s, { \"Type\" : \"MidSpace\" } ] }, { \"Type\" : \"BigSpace\" } ] }", topCell,

                String.format("{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"Frame\", \"Frame\" : [ { \"Type\" : \"Deck\", \"InnerShadow\" : \"NO\", \"Cards\" : [ %s ] } ] },",deckCell)
                , settingsCells, statsCell
        );
        // The top cell ends with a comma and is placed right before " ]", so the text contains "},
        // ]". This replace removes that trailing comma so the closing bracket follows the last
        // real cell. It only matches a comma followed by exactly one space and a bracket.
        jsonCode = jsonCode.replace(", ]", "]");

        return jsonCode;
    }

    /**
     * Hides the keyboard, shows an auto-disappearing "Saved" popup, and after 2500 ms advances the
     * memo to its next card. Both Handlers use the calling thread's Looper, so this must be called
     * from the UI thread.
     */
    static void showSavedAndMoveToNext(final AppCompatActivity activity, final NataliTaliMemo memo, boolean backToSubscription) {

        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(memo.getWindowToken(),0);

        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            public void run() {
                PopupMessageDialogFragment.showAutoDisappearingMessage(activity,"main/done","Saved");
            }
        });

        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                memo.moveToNextCard();
            }
        },2500);
    }

    /**
     * Returns true only when at least one changed value was sent. Returns false when nothing
     * changed, or when the GDPR form had to be shown first; in that case the form reruns this
     * method with the same arguments once it completes.
     */
    static boolean performChangeUserDetails(final AppCompatActivity activity, JSONObject dict,final CloudUploader u,final NataliTaliMemo memo) {

        if (GDPRForms.needToShowGDPRForm(u)) {
            GDPRForms.showGDPRForm(activity, true, new Runnable() {
                @Override
                public void run() {
                    performChangeUserDetails(activity, dict, u, memo);
                }
            });

            return false;
        }

        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(memo.getWindowToken(),0);

        // Set when an existing first name or an already stored PROFILE_ value is being
        // overwritten, as opposed to filled in for the first time.
        boolean backToSubscription = false;
        UserPrefs prefs = Library.getDefaultUserPrefs("Cloud");

        JSONObject toChange = new JSONObject();
        try {

            String firstName = dict.optString("FirstName", "");
            String lastName = dict.optString("LastName", "");

            // A name is sent only if it is non-empty and differs ignoring case. Typing "bob" when
            // the stored name is "Bob" changes nothing; an empty field never clears a stored name.
            if (firstName.length() > 0 && !firstName.equalsIgnoreCase(u.getUserFirstName())) {
                if (u.getUserFirstName().length() > 0)
                    backToSubscription = true;

                toChange.put("FirstName", firstName);
            }

            if (lastName.length() > 0 && !lastName.equalsIgnoreCase(u.getUserLastName())) {
                toChange.put("LastName", lastName);
            }

            // Every key starting with PROFILE_ is forwarded unchanged. This is how
            // showPlacePickerForType passes its PROFILE_<TYPE>_NAME and PROFILE_<TYPE>_ID pair;
            // other keys in dict are ignored.
            Iterator<String> keys = dict.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (k.startsWith("PROFILE_")) {
                    toChange.put(k, dict.get(k));
                    if (prefs.contains(k))
                        backToSubscription = true;
                }
            }
        }
        catch (Exception ex) {
        }
        // No changed key means no update call and no "Saved" popup; the caller treats false as
        // "just move to the next card".
        if (!toChange.keys().hasNext())
            return false;

        // The update is handed off asynchronously, so the "Saved" popup appears before the server
        // has answered.
        u.updateUserDetailsAsync(toChange);
        showSavedAndMoveToNext(activity, memo, backToSubscription);
        return true;
    }

    /**
     * Opens a place picker and saves the chosen place only if its Places "types" list contains
     * type, compared ignoring case. On a mismatch it shows errorMessageSearch and leaves the
     * picker open so the user can search again.
     */
    static void showPlacePickerForType(final AppCompatActivity activity, final String type, final String errorMessageSearch, final CloudUploader u, final String typeName,final NataliTaliMemo memo) {
        final PlacePickerController ppc = new PlacePickerController();
        ppc.show(activity.getSupportFragmentManager(), type);
        // An empty NSDictionary model is set right after show, so the picker starts with no
        // preselected place.
        ppc.setModel(new NSDictionary(), true);
        ppc.setPlaceSelectionListener(new PlacePickerController.PlaceSelectionListener() {
            @Override
            public void onPlaceSelection(JSONObject o) {
                try {
                    JSONObject dataDict = new JSONObject();
                    JSONArray types = o.getJSONArray("types");
                    boolean found = false;
                    for (int k = 0; k < types.length(); k++) {
                        if (types.getString(k).equalsIgnoreCase(type)) {
                            found = true;
                        }
                    }

                    if (!found) {
                        PopupMessageDialogFragment.showErrorMessage(activity,errorMessageSearch);
                        return;
                    }

                    // The picker is dismissed only after the type check passed and a "name" was
                    // read; a missing key throws into the empty catch with the picker still open.
                    String placeDesc = o.getString("name");
                    ppc.dismiss();

                    // Writes the place name into the matching card field so the deck shows it
                    // immediately, without waiting for the server.
                    memo.setTextOnTextField("CARD_"+typeName, placeDesc);
                    // For typeName "HOMETOWN" this builds PROFILE_HOMETOWN_NAME and
                    // PROFILE_HOMETOWN_ID. The NAME key is the same pref key fillProfileMemo reads
                    // to prefill the card.
                    dataDict.put(String.format("PROFILE_%s_NAME",typeName), placeDesc);
                    dataDict.put(String.format("PROFILE_%s_ID",typeName), o.getString("place_id"));

                    performChangeUserDetails(activity,dataDict,u,memo);
                }
                catch(Exception ex) {};

                // Runs after a save attempt or after any exception in the block above, but not
                // after a failed type check, because that path returns early.
                EventLogger.logEvent("ACCOUNT_PROFILE_FILL_CARD", "Card", typeName);
            }
        });

    }

    /**
     * Handles one action tag from the profile memo. The checks are independent ifs, so a tag is
     * tested against every case; it always returns true, and exceptions from any handler are
     * swallowed.
     */
    public static boolean doAction(final AppCompatActivity activity, final String s, final NataliTaliMemo memo, final CloudUploader u) {

        try {
            if (s.equalsIgnoreCase("PHOTOSITE"))
                FamilyController.createPhotosite(activity, u);

            String alteredCommand = s;
            // The place cards are not typed into directly. An empty field turns the tag into its
            // _FIELD form, which opens the picker below; a filled field just advances the deck.
            // For example, an empty CARD_HOMETOWN becomes CARD_HOMETOWN_FIELD and opens a picker
            // limited to "locality".
            if (alteredCommand.equalsIgnoreCase("CARD_HIGHSCHOOL") ||
                    alteredCommand.equalsIgnoreCase("CARD_HOMETOWN") ||
                    alteredCommand.equalsIgnoreCase("CARD_CURRENT_TOWN") ||
                    alteredCommand.equalsIgnoreCase("CARD_UNIVERSITY")) {
                String text = memo.getTextFromTextField(alteredCommand);
                if (text.length() == 0) {
                    alteredCommand += "_FIELD";
                } else {
                    memo.moveToNextCard();
                }
            }

            if (alteredCommand.equalsIgnoreCase("CARD_UNIVERSITY_FIELD")) {
                showPlacePickerForType(activity, "university", "Sorry, that’s not a college or university name. Try adding the word ‘college’ or ‘university’ in your search.", u, "UNIVERSITY",memo);
            }
            if (alteredCommand.equalsIgnoreCase("CARD_HIGHSCHOOL_FIELD")) {
                showPlacePickerForType(activity, "school", "Sorry, that’s not a school name. Try adding the word ‘school’ in your search.", u, "HIGHSCHOOL",memo);
            }
            if (alteredCommand.equalsIgnoreCase("CARD_HOMETOWN_FIELD")) {
                showPlacePickerForType(activity, "locality", "Sorry, that’s not a city", u, "HOMETOWN",memo);
            }
            if (alteredCommand.equalsIgnoreCase("CARD_CURRENT_TOWN_FIELD")) {
                showPlacePickerForType(activity, "locality", "Sorry, that’s not a city", u, "CURRENT_TOWN",memo);
            }

            // Name cards save their text. If nothing was sent (unchanged, empty or GDPR form
            // pending), the deck still advances so the user is not stuck on the card.
            if (s.equalsIgnoreCase("CARD_FIRST_NAME")) {
                JSONObject dataDict = new JSONObject();
                dataDict.put("FirstName", memo.getTextFromTextField("CARD_FIRST_NAME"));
                if (performChangeUserDetails(activity, dataDict, u, memo)) {
                    EventLogger.logEvent("ACCOUNT_PROFILE_FILL_CARD", "Card", "FIRST_NAME");
                }
                else
                    memo.moveToNextCard();
            }
            if (s.equalsIgnoreCase("CARD_LAST_NAME")) {
                JSONObject dataDict = new JSONObject();
                dataDict.put("LastName", memo.getTextFromTextField("CARD_LAST_NAME"));
                if (performChangeUserDetails(activity, dataDict, u, memo)) {
                    EventLogger.logEvent("ACCOUNT_PROFILE_FILL_CARD", "Card", "LAST_NAME");
                }
                else
                    memo.moveToNextCard();
            }

            if (s.equalsIgnoreCase("CARD_MAIL")) {
                String toMail = memo.getTextFromTextField("CARD_MAIL");
                // Whether a mail existed before decides the backToSubscription flag passed on
                // after saving.
                boolean hadMail = CloudUploader.getUserMail().length() > 0;

                if (toMail != null) {
                    // A non-empty, changed address goes through AccountView.changeUserMail. The
                    // "Saved" popup and the event are only produced from its callback; an
                    // unchanged or empty address just advances the deck.
                    if (toMail.length() > 0 && !toMail.equalsIgnoreCase(u.getUserMail())) {

                        final boolean backToSubscription = hadMail;
                        AccountView.changeUserMail(activity, u, toMail, new Runnable() {
                            @Override
                            public void run() {
                                showSavedAndMoveToNext(activity, memo, backToSubscription);

                                EventLogger.logEvent("ACCOUNT_PROFILE_FILL_CARD", "Card", "MAIL");
                            }
                        });
                    }
                    else
                        memo.moveToNextCard();
                }
            }
        }
        catch(Exception ex) {};

        return true;
    }

    /**
     * Maps a failed redemption to a message. The reason is read from Details.Reason in the JSON
     * body of a Grease.GreaseException; any other exception, or a body without those fields,
     * counts as "UNKNOWN" and shows the exception's localized message.
     */
    private static void handleCouponError(FragmentActivity activity,Exception ex,String coupon) {
        String reason = "UNKNOWN";

        if (ex instanceof Grease.GreaseException) {
            JSONObject resJson = ((Grease.GreaseException) ex).getResJSON();
            if (resJson != null) {
                JSONObject details = resJson.optJSONObject("Details");
                if (details != null)
                    reason = details.optString("Reason", "UNKNOWN");
            }
        }

        // The failure is logged with the code and reason before any dialog is shown, including for
        // UNKNOWN.
        EventLogger.logEvent("COUPON_REDEEM_FAILED", "Code", coupon, "Reason", reason);

        if (reason.equalsIgnoreCase("INVALID_COUPON")) {
            PopupMessageDialogFragment.showErrorMessage(activity, "The code you entered is invalid. Please double-check its spelling.");
        } else if (reason.equalsIgnoreCase("COUPON_FINISHED")) {
            PopupMessageDialogFragment.showErrorMessage(activity, "Looks like this code has expired. Sorry.");
        } else if (reason.equalsIgnoreCase("ALREADY_USED_BY_USER")) {
            PopupMessageDialogFragment.showErrorMessage(activity, "This code has already been used on this device.");
        } else if (reason.equalsIgnoreCase("ALREADY_SUBSCRIBED")) {
            // An already subscribed user is offered a button that opens the store's subscription
            // management through AccountView.goToPlayStore.
            PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "DIALOG", "main/coupon", "Subscribed by accident?", "Looks like you already have a subscription account, so codes won't apply. If you subscribed by accident and still wish to use a code, cancel your subscription first and then apply the code here again.", "Manage my subscription", "Close", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountView.goToPlayStore(activity);
                }
            });
        } else {
            PopupMessageDialogFragment.showErrorMessage(activity, ex.getLocalizedMessage());
        }

    }

    /**
     * Redeems a code in three steps: update the user's mail through AccountView.changeUserMail,
     * then call redeemCoupon on a new background thread, then return to the UI thread to close the
     * loading screen and show the result. An empty code returns before any of this, without a
     * message.
     */
    private static void doRedeemCoupon(final FragmentActivity activity, final CloudUploader u, final String coupon, final String mail) {
        if (coupon.length() == 0)
            return;

        AccountView.changeUserMail(activity, u, mail, new Runnable() {
            @Override
            public void run() {
                LoadingFragment.showLoading(activity.getSupportFragmentManager());
                EventLogger.logEvent("COUPON_TRY_REDEEM", "Code", coupon);

                // redeemCoupon runs off the UI thread; every UI call afterwards goes through
                // runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String type = u.redeemCoupon(coupon);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingFragment.closeLoading(activity.getSupportFragmentManager());
                                    // On success the entry popup is dismissed by its tag and
                                    // replaced with a confirmation popup.
                                    PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(),"COUPON_POPUP");

                                    PopupMessageDialogFragment.show(activity.getSupportFragmentManager(),"COUPON_SUCCESS_POPUP","main/coupon","","Code applied successfully!","Done",null,new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // The Done button routes by the returned coupon type:
                                            // FREE_TRIAL_YEAR or DISCOUNT opens the account
                                            // controller with true, any type containing
                                            // FREE_SUBSCRIPTION opens it with false, and other
                                            // types only close the popup. Both routes cast the
                                            // activity, so it must be a BaseMainActivity.
                                            if (type.equalsIgnoreCase("FREE_TRIAL_YEAR") || type.equalsIgnoreCase("DISCOUNT") ) {
                                                    ((BaseMainActivity)activity).gotoAccountController("COUPON",true,null);
                                            }
                                            if (type.contains("FREE_SUBSCRIPTION")) {
                                                ((BaseMainActivity) activity).gotoAccountController("COUPON", false, null);
                                            }
                                        }
                                    },null,null);


                                    EventLogger.logEvent("COUPON_REDEEM_SUCCESS", "Code", coupon);
                                }
                            });
                        }
                        catch (final Exception ex) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingFragment.closeLoading(activity.getSupportFragmentManager());
                                    // Errors are handled on the UI thread after the loading screen
                                    // closes; the entry popup stays open, so the user can correct
                                    // the code.
                                    handleCouponError((FragmentActivity)activity, ex, coupon);
                                }
                            });
                        }
                    }
                }).start();


            }
        });
    }

    /**
     * Shows the referral-code popup, prefilled with the user's mail and with a code pulled from
     * the install attribution string when one is present.
     */
    public static void showRedeemCouponPopup(final FragmentActivity activity) {

        final CloudUploader u = CloudUploader.getInstance();
        String installAttribution = u.getInstallAttribution();

        String coupon = "";

        // A do-while(false) block so each failed step can break out and leave coupon empty.
        do {
            if (installAttribution == null)
                break;

            try {
                // Takes the text after the first "coupon_", upper-cased. From
                // "x=coupon_spring24&m=ad" this gives "SPRING24&M=AD".
                int lastId = installAttribution.indexOf("coupon_");
                if (lastId < 0)
                    break;
                lastId += "coupon_".length();

                coupon = installAttribution.substring(lastId).toUpperCase();
            } catch (Exception ex) {};

            try {
                // Cuts at the first character that is not an ASCII letter or digit, so
                // "SPRING24&M=AD" becomes "SPRING24".
                Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
                Matcher matcher = pattern.matcher(coupon);

                if (matcher.find()) {
                    coupon = coupon.substring(0, matcher.start());
                }

            } catch (Exception ex) {};

        } while (false);

        String gui = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"main/coupon\" },"+
                "{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"Referral code\", \"Style\" : \"h5\" },"+
                "{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"If you have a referral code, please enter it along with your email below. (Codes won’t apply if you have a subscription account).\" },"+
                "{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"TextField\", \"Align\" : \"CENTER\", \"Placeholder\" : \"Enter referral code\", \"Text\" : \"%s\", \"Tag\" : \"COUPON\" },"+
                "{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Align\" : \"CENTER\", \"Placeholder\" : \"Enter your email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },"+
                "{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\", \"Tag\" : \"OK\" },"+
                "{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"Cancel\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" },"+
                "{ \"Type\" : \"BigSpace\" } ] }";

        // The code and mail are inserted into the layout as plain text inside JSON string values.
        gui = String.format(gui,coupon,NataliTaliMemo.safeString(u.getUserMail()));

        EventLogger.logEvent("COUPON_SHOW_POPUP");

        NataliTaliMemo.OnActionListenerWithData listener = new NataliTaliMemo.OnActionListenerWithData() {
            @Override
            public void doActionWithData(NataliTaliMemo memo, String s) {
                // OK reads both fields and starts redemption; every other tag, such as CANCEL,
                // closes the popup.
                if (s.equalsIgnoreCase("OK")) {
                    String mail = memo.getTextFromTextField("MAIL");
                    String coupon = memo.getTextFromTextField("COUPON");

                    doRedeemCoupon(activity, u, coupon, mail);
                } else {
                    PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "COUPON_POPUP");
                }
            }
        };


        NataliTaliMemo memo = new NataliTaliMemo(activity, gui, listener);
        PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), memo, "COUPON_POPUP");
    }

    /**
     * Builds the settings list fresh from stored values each time it is called; every toggle
     * rebuilds it after saving, so labels never go stale.
     */
    private static String getSettingsGUI(CloudUploader u) {

        boolean addFancyAnim = Library.getDefaultUserPrefs().getBoolean("FancyAnim",false);

        String OnOff = "On";
        if(MyFirebaseMessagingService.getPushDisabled())
            OnOff = "Off";

        // The Action text shows the current state: "On" unless push notifications are disabled.
        String pushCell = String.format("{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Push notifications\", \"Action\" : \"%s\", \"Tag\" : \"PUSH\" },",OnOff);

        OnOff = "On";
        if(!CloudUploader.getBackupOnCell())
            OnOff = "Off";

        String cellDataCell = String.format("{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Use cellular data to back up your photos.\", \"Action\" : \"%s\", \"Tag\" : \"CELL_DATA\" },",OnOff);

        String onOffFancyAnim = addFancyAnim ? "On" : "Off";

        OnOff = "On";
        // Auto filter is stored inverted: NoAutoFilter equal to 1 shows "Off", and any other
        // value, including the default 0, shows "On".
        int noAutoFilter = Library.getDefaultUserPrefs().getInt("NoAutoFilter",0);
        if(noAutoFilter == 1)
            OnOff = "Off";

        String animCell = String.format("{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Photo cropping animation\", \"Action\" : \"%s\", \"Tag\" : \"ANIM\" }, { \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Automatic photo filter\", \"Action\" : \"%s\", \"Tag\" : \"FILTER\" },",onOffFancyAnim,OnOff);

        String onOff = "On";
        // Any non-zero AlwaysSaveWithMeta shows "Off"; only 0 or a missing value shows "On".
        int addMeta = Library.getDefaultUserPrefs().getInt("AlwaysSaveWithMeta",0);
        if(addMeta != 0)
            onOff = "Off";

        String addPdfCell = String.format("{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Saving photo details\", \"Action\" : \"%s\", \"Tag\" : \"ADDMETA\" },",onOff);

        onOff = "On";
        // Cloud-only shows "On" only while CloudUploader reports it active.
        if(!CloudUploader.getCloudOnly())
            onOff = "Off";

        String cloudOnlyCell = String.format("{ \"Type\" : \"Button\", \"ExtraSideMargins\" : \"YES\", \"Color\" : \"TITLE\", \"ExtraHigh\" : \"YES\", \"Style\" : \"item\", \"Text\" : \"Free up space on this device\", \"Action\" : \"%s\", \"Tag\" : \"CLOUDONLY\" }",onOff);

        // Every cell except the last ends with a comma, so the joined list closes without a
        // trailing comma.
        String memo = String.format("{ \"Scroll\" : [ %s %s %s %s %s] }",pushCell,cellDataCell,animCell,addPdfCell,cloudOnlyCell);
        return memo;
    }

    /**
     * Confirms and then flips the FancyAnim boolean, whose default is false. The state is read
     * once, when the dialog opens, and the click writes its opposite.
     */
    private static void switchFancyAnimOnOff(final FragmentManager fragmentManager, final NataliTaliMemo memo, final CloudUploader u) {
        final boolean fancyAnimOn = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);

        PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/photo_cropping_animation", "Want to see the magic?", "Photo cropping animation shows you real-time photo detection and cropping as you scan.", fancyAnimOn ? "Turn off" : "Turn on", "Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Library.getDefaultUserPrefs().put("FancyAnim", !fancyAnimOn);
                memo.refreshContent(UserProfile.getSettingsGUI(u));

            }
        });
    }

    private static void switchPushOnOff(final FragmentManager fragmentManager, final NataliTaliMemo memo, final CloudUploader u) {
        // true means pushes are currently enabled, so passing it to setPushDisabled on click
        // inverts the setting.
        final boolean pushOnOff = !MyFirebaseMessagingService.getPushDisabled();

        PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/megaphone", "Dordanor notifications", "Get instant tips, updates and special offers for the best Dordanor experience.", pushOnOff ? "Turn off" : "Turn on", "Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFirebaseMessagingService.setPushDisabled(pushOnOff);
                memo.refreshContent(UserProfile.getSettingsGUI(u));

            }
        });
    }

    private static void switchShowMetaPopupOnOff(final FragmentManager fragmentManager, final NataliTaliMemo memo, final CloudUploader u) {
        int alwaysSaveWithMeta = Library.getDefaultUserPrefs().getInt("AlwaysSaveWithMeta",0);
        // Values other than 1 are treated as 0. The click writes 1 - addMeta, so a stored 1
        // becomes 0 and any other value becomes 1; the button reads "Turn on" when the stored
        // value is 1, matching the "Off" label in the list.
        final int addMeta = alwaysSaveWithMeta == 1 ? 1 : 0;

        PopupMessageDialogFragment.show(fragmentManager,"DIALOG","main/save_with_metadata","Saving photos with details","Turn this on if you want to manually control this setting each time you save photos. Turn this off if you want the app to automatically save photos with their details.",addMeta == 1 ? "Turn on" : "Turn off","Close",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Library.getDefaultUserPrefs().put("AlwaysSaveWithMeta",(1 - addMeta));
                memo.refreshContent(UserProfile.getSettingsGUI(u));
            }
        },null);
    }

    private static void switchAutoFilterOnOff(final FragmentManager fragmentManager, final NataliTaliMemo memo, final CloudUploader u) {
        final int noAutoFilter = Library.getDefaultUserPrefs().getInt("NoAutoFilter",0);

        PopupMessageDialogFragment.show(fragmentManager,"DIALOG","main/filter","Automatic photo filter","By default, the app applies an enhancement filter to your scanned photos. Choose this option if you want to disable this automatic setting.",noAutoFilter == 1 ? "Turn on" : "Turn off","Close",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged only when the filter is being turned off, going from 0 to 1.
                if (noAutoFilter == 0)
                    EventLogger.logEvent("ACCOUNT_TURN_OFF_AUTO_FILTER");
                Library.getDefaultUserPrefs().put("NoAutoFilter",(1 - noAutoFilter));
                memo.refreshContent(UserProfile.getSettingsGUI(u));

                // Rereads the saved value and pushes it into Algo so the scanning code follows the
                // new setting immediately.
                Algo.setNoAutoFilter(Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0) == 1);
            }
        },null);
    }

    /**
     * Reads the cellular-backup flag once when the dialog opens; confirming stores its opposite
     * and rebuilds the list.
     */
    private static void switchCellDataOnOff(final FragmentManager fragmentManager, final NataliTaliMemo memo, final CloudUploader u) {
        final boolean cellData = CloudUploader.getBackupOnCell();

        PopupMessageDialogFragment.show(fragmentManager,"DIALOG","main/device","Cellular data backup","Use cellular data to back up your photos.", cellData ? "Turn off" : "Turn on", "Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudUploader.setBackupOnCell(!cellData);

                memo.refreshContent(UserProfile.getSettingsGUI(u));
            }
        });


    }

    /**
     * If cloud-only mode is already active, this only shows an information dialog. Otherwise it
     * computes the possible saving in the background and offers activation. context must be an
     * Activity, and a BaseMainActivity when the user needs to be sent to the account screen.
     */
    public static void cloudOnly(final FragmentManager fragmentManager, final NataliTaliMemo memo, final Context context, final CloudUploader u) {
        if(CloudUploader.getCloudOnly()) {
            PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/cloud_freespace", "Free up space on this device", "The space saving process has been activated on this device, and is working in the background. Please note that deleting a photo in the app will result in the deletion of its backup copy as well.", null,"Close",null);
        }
        else {
            LoadingFragment.showLoading(fragmentManager);

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // Integer division turns bytes into whole megabytes, rounding down: 5,000,000
                    // bytes shows as 4 MB.
                    final long mbSaved = Library.getDefault().calcCloudOnlyStorageSaving()/1048576;
                    try {
                        // Pauses for half a second before building the message; an interrupted
                        // sleep is ignored.
                        Thread.sleep(500);
                    }catch(Exception ex) {}

                    final String msg = String.format("%s<br><br>%s", StringsLocalizer.localize("Photos are compressed to reduce storage use on this device. They remain backed up in full size on the cloud. Deleting a photo in the app will result in the deletion of its backup copy as well."), StringsLocalizer.localize("You can save: %dMB", Long.valueOf(mbSaved)));

                    LoadingFragment.closeLoading(fragmentManager);

                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            PopupMessageDialogFragment.show(fragmentManager, "DIALOG", "main/cloud_freespace", "Free up space on this device", msg, "Activate space saving process", "Close", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Activation needs a logged-in, unexpired account. Anyone else
                                    // is routed to the account controller with the "FREESPACE"
                                    // source instead.
                                    if (!CloudUploader.isLoggedIn() || CloudUploader.isExpired()) {
                                        ((BaseMainActivity) context).gotoAccountController("FREESPACE", true, null);
                                        return;
                                    }

                                    // After activation the list is rebuilt, so the cloud-only row
                                    // now reads "On" and the next tap shows the information dialog
                                    // instead.
                                    u.activateCloudOnly();
                                    memo.refreshContent(UserProfile.getSettingsGUI(u));

                                    EventLogger.logEvent("ACCOUNT_CLOUD_ONLY");
                                }
                            });

                        }});
                }})).start();
        }
    }

    /**
     * Creates the settings memo and routes each tag to its toggle handler; tags not listed are
     * ignored. Each handler receives the same memo so it can refresh the list in place.
     */
    public static NataliTaliMemo createSettingsMemo(final FragmentManager fragmentManager,final Context context,final CloudUploader u) {

        EventLogger.logEvent("ACCOUNT_SHOW_SETTINGS");

        NataliTaliMemo.OnActionListenerWithData listener = new NataliTaliMemo.OnActionListenerWithData() {
            @Override
            public void doActionWithData(NataliTaliMemo memo, String action) {

                if (action.equalsIgnoreCase("ANIM")) {
                    switchFancyAnimOnOff(fragmentManager,memo,u);
                }
                else if(action.equalsIgnoreCase("ADDMETA")) {
                    switchShowMetaPopupOnOff(fragmentManager,memo,u);
                }
                else if(action.equalsIgnoreCase("FILTER")) {
                    switchAutoFilterOnOff(fragmentManager,memo,u);
                }
                else if(action.equalsIgnoreCase("PUSH")) {
                    switchPushOnOff(fragmentManager,memo,u);
                }
                else if(action.equalsIgnoreCase("CELL_DATA")) {
                    switchCellDataOnOff(fragmentManager,memo,u);
                }
                else if(action.equalsIgnoreCase("CLOUDONLY")) {
                    cloudOnly(fragmentManager,memo,context,u);
                }
            }
        };

        NataliTaliMemo memo = new NataliTaliMemo(context, UserProfile.getSettingsGUI(u),listener);
        return memo;
    }
}
