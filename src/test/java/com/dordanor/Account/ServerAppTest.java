package com.dordanor.Account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dordanor.AppTest;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.Grease;
import com.dordanor.Views.Toolbar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

/**
 * Helpers for the jobs that talk to the server stand-in: users made through the client as the
 * app makes them, the fields of the app's forms found by their tags, and the server's outbox.
 */
public abstract class ServerAppTest extends AppTest {

    protected static String newMail(String job) {
        return job + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /**
     * An account made on another device, as the app's "Your details" form makes one: that device's
     * user takes the mail, the names and the password; the device then forgets it.
     */
    protected static void makeUser(String mail, String password, String firstName, JSONObject moreDetails) throws Exception {
        CloudUploader cloud = CloudUploader.getInstance();
        if (mail != null)
            cloud.tryChangeUserMail(mail);
        // The caller's object is changed in place: FirstName, and Password when given, are added
        // to it.
        JSONObject details = moreDetails != null ? moreDetails : new JSONObject();
        details.put("FirstName", firstName);
        if (password != null)
            details.put("Password", password);
        // The details go to the server for this device's current user.
        cloud.updateUserDetails(details);
        // Logs out so the app starts logged out and the test has to log in to the account.
        cloud.logout();
    }

    /** A store purchase of the monthly plan, as Play hands it back after paying. */
    protected static String monthlyPurchase() {
        // The SKU is read from the app's resources so it matches the product the app sells;
        // purchaseTime is now, in milliseconds.
        return "{\"productId\":\"" + RuntimeEnvironment.getApplication().getString(com.dordanor.base.R.string.sku_monthly)
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"autoRenewing\":true}";
    }

    /**
     * As makeUser, for a user who paid for the monthly plan on that device: the test's own
     * purchase, as the store stand-in never takes one.
     */
    protected static void makePaidUser(String mail, String password, String firstName) throws Exception {
        CloudUploader cloud = CloudUploader.getInstance();
        cloud.tryChangeUserMail(mail);
        // The plan is set on the server while this device's user still holds the mail, before
        // makeUser logs out.
        Grease.executeCommand("api/user", "UpdateUserPlan", "Purchase", monthlyPurchase());
        makeUser(null, password, firstName, null);
    }

    /** The server's record of this device's user. */
    protected static JSONObject serverUser() throws Exception {
        // Sending no details changes nothing, and the answer carries the user record.
        return Grease.executeCommand("api/user", "UpdateUserDetails", "Details", new JSONObject()).getJSONObject("User");
    }

    /** Taps the visible text that contains the given part (e.g. a row's title above its value). */
    protected static void tapContaining(String part) {
        // Taps the first matching text, in the order textsOnScreen gives, using the full text.
        for (String text : textsOnScreen()) {
            if (text.contains(part)) {
                tap(text);
                return;
            }
        }
        throw new AssertionError("Not on screen: " + part + "; on screen: " + textsOnScreen());
    }

    /** The visible view of the given class carrying the tag, top window first. */
    protected static <T extends View> T withTag(Class<T> type, String tag) {
        List<T> found = views(type);
        // Searched from the end, so when a form behind a dialog has the same tag, the view of the
        // top window wins.
        for (int i = found.size() - 1; i >= 0; i--) {
            if (tag.equals(found.get(i).getTag()))
                return found.get(i);
        }
        throw new AssertionError("No " + type.getSimpleName() + " tagged " + tag + "; on screen: " + textsOnScreen());
    }

    /** Types into the form field of the given tag, as keys: deletes what it holds, then types. */
    protected static void type(String tag, String text) {
        EditText field = withTag(EditText.class, tag);
        // Deletes one character at a time, like backspace. A field left holding only asterisks
        // counts as empty. The limit of 100 deletes keeps a field that refills itself from looping
        // forever.
        for (int i = 0; i < 100 && field.getText().toString().replace("*", "").length() > 0; i++)
            field.getText().delete(field.length() - 1, field.length());
        field.append(text);
    }

    /** Taps the button beside the form field of the given tag (its arrow). */
    protected static void submit(String tag) {
        View field = withTag(View.class, tag);
        // A text field's button is a clickable sibling in the same row with the same tag; any
        // other tagged view is tapped itself.
        if (field instanceof EditText) {
            ViewGroup row = (ViewGroup) field.getParent();
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                if (child != field && tag.equals(child.getTag()) && child.isClickable()) {
                    tap(child);
                    return;
                }
            }
            throw new AssertionError("No button beside " + tag);
        }
        tap(field);
    }

    /** Taps the right-hand button of the toolbar titled so (e.g. its done mark). */
    protected static void tapToolbarRight(String title) {
        for (Toolbar toolbar : views(Toolbar.class)) {
            // Only an exact match with the centre title counts.
            if (toolbar.getCenterView() instanceof TextView && ((TextView) toolbar.getCenterView()).getText().toString().equals(title)) {
                tap(toolbar.getRightView());
                return;
            }
        }
        throw new AssertionError("No toolbar " + title);
    }

    /** The mails and SMS the server has "sent" to the address, oldest first. */
    protected static JSONArray outbox(String to) throws Exception {
        // The whole outbox is fetched, and only messages whose "To" matches the address exactly
        // are kept.
        JSONArray all = new JSONObject(get("outbox")).getJSONArray("Messages");
        JSONArray mine = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("To").equals(to))
                mine.put(all.getJSONObject(i));
        }
        return mine;
    }

    protected static String lastMessage(String to) throws Exception {
        JSONArray messages = outbox(to);
        // With no message for the address the index is -1, so getJSONObject throws.
        return messages.getJSONObject(messages.length() - 1).getString("Body");
    }
}
