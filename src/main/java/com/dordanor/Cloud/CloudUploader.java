package com.dordanor.Cloud;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Application;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Promise;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The app's client of the company's server: the user's account and plan, the backup of the
 * library, downloads of backed-up files, shares, coupons, push tokens and top cards.
 *
 * The user's state is kept in the "Cloud" user prefs, so the getters answer without the network.
 * The blocking calls go through Grease and must run off the main thread; the async calls run on a
 * worker and call back on the main thread. While logged in with an active plan, the library is
 * backed up in the background and restored after a login; albums being restored are announced with
 * ALBUM_SYNC_START/END, uploads with UPLOAD_PROGRESS/DONE.
 */
public class CloudUploader {

    public static final String ALBUM_SYNC_START = "CloudUploader.ALBUM_SYNC_START";
    public static final String ALBUM_SYNC_END = "CloudUploader.ALBUM_SYNC_END";
    public static final String UPLOAD_PROGRESS = "CloudUploader.UPLOAD_PROGRESS";
    public static final String UPLOAD_DONE = "CloudUploader.UPLOAD_DONE";

    public enum LoginResult {
        LOGIN_OK,
        LOGIN_ERROR_BAD_PASSWORD,
        LOGIN_ERROR_BAD_OTP,
        LOGIN_ERROR_NO_CLOUD,
        LOGIN_ERROR_BLOCKED,
        LOGIN_ERROR_UNKNOWN_FB_ID,
        LOGIN_ERROR_FB_MAIL_IN_USE,
        LOGIN_ERROR_UNKNOWN_GOOGLE_ID
    }

    public enum ChangeMailResult {
        OK,
        MAIL_EXISTS_WITH_PASSWORD,
        MAIL_EXISTS_NO_PASSWORD,
        MAIL_ASSOCIATED_WITH_FB
    }

    public enum ChangePhoneResult {
        OK,
        PHONE_EXISTS
    }

    public interface FileDownloadCallback {
        void afterDownload(String file, boolean success);
    }

    public interface MultiFileDownloadCallback {
        /**
         * fileNames are the requested paths that are on the device after the download.
         */
        void afterDownload(List<String> fileNames);
    }

    private static final String TAG = "CloudUploader";

    private static final String USER_ENDPOINT = "api/user";
    private static final String FILES_ENDPOINT = "api/files";
    private static final String SHARE_ENDPOINT = "api/share";
    private static final String PUSH_ENDPOINT = "api/push";
    private static final String CARDS_ENDPOINT = "api/cards";

    private static final String KEY_SESSION = "Session";
    private static final String KEY_USER_ID = "UserId";
    private static final String KEY_LOGGED_IN = "LoggedIn";
    private static final String KEY_MAIL = "UserMail";
    private static final String KEY_FIRST_NAME = "UserFirstName";
    private static final String KEY_LAST_NAME = "UserLastName";
    private static final String KEY_FB_NAME = "UserFBName";
    private static final String KEY_PHONE = "UserPhone";
    private static final String KEY_PHOTO = "UserPhoto";
    private static final String KEY_CREATED = "UserCreated";
    private static final String KEY_SKU = "BackupSKU";
    private static final String KEY_PLAN_START = "BackupPlanStart";
    private static final String KEY_PLAN_EXPIRE = "BackupPlanExpire";
    private static final String KEY_FREE_TRIAL = "FreeTrial";
    private static final String KEY_CANCELLED = "BackupCancelled";
    private static final String KEY_BILLING_ISSUE = "BackupBillingIssue";
    private static final String KEY_PENDING_PURCHASE = "PendingPurchase";
    private static final String KEY_RESTORE_DONE = "RestoreDone";
    private static final String KEY_CLOUD_ONLY = "CloudOnly";
    private static final String KEY_BACKUP_ON_CELL = "BackupOnCell";
    private static final String KEY_INSTALL_ATTRIBUTION = "InstallAttribution";
    private static final String KEY_EVENTS = "EventsOccurred";
    private static final String KEY_TOP_CARDS = "TopCards";
    private static final String KEY_PROFILE_KEYS = "ProfileKeys";
    private static final String PROFILE_PREFIX = "PROFILE_";

    /** The user's keys, dropped on logout; the device's settings (cellular backup, attribution) stay. */
    private static final String[] USER_KEYS = { KEY_SESSION, KEY_USER_ID, KEY_LOGGED_IN, KEY_MAIL, KEY_FIRST_NAME,
            KEY_LAST_NAME, KEY_FB_NAME, KEY_PHONE, KEY_PHOTO, KEY_CREATED, KEY_SKU, KEY_PLAN_START, KEY_PLAN_EXPIRE,
            KEY_FREE_TRIAL, KEY_CANCELLED, KEY_BILLING_ISSUE, KEY_PENDING_PURCHASE, KEY_RESTORE_DONE, KEY_CLOUD_ONLY,
            KEY_EVENTS, KEY_TOP_CARDS, KEY_PROFILE_KEYS };

    /** Per album directory: the files the server holds, by name, with the size and time they had. */
    private static final String UPLOADED_MARKER = "files.uploaded";
    private static final String ALBUM_PREFIX = "album_";
    private static final long SYNC_FIRST_DELAY_MS = 5000;
    private static final long SYNC_INTERVAL_MS = 60000;

    private static CloudUploader sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread keeps the async server calls in the order they were made.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(daemonThreads("CloudWorker"));
    /**
     * Up to three downloads run at once. All these threads are daemons, so they never keep the
     * process alive.
     */
    private final ExecutorService mDownloads = Executors.newFixedThreadPool(3, daemonThreads("CloudDownload"));
    /**
     * A single thread, so backup passes, restores and the logout cleanup never overlap.
     */
    private final ScheduledExecutorService mSync = Executors.newSingleThreadScheduledExecutor(daemonThreads("CloudSync"));
    /** Held while a session is made or dropped; taken before mStateLock, never after. */
    private final Object mSessionLock = new Object();
    /** Held while several of the user's keys change together. */
    private final Object mStateLock = new Object();
    /**
     * Guards the read-modify-write of the album marker files. Java monitors are reentrant, so
     * loadMarker can be called while it is held.
     */
    private final Object mMarkerLock = new Object();
    /**
     * Path -> callbacks waiting for that path. An entry exists exactly while its download is
     * queued or running.
     */
    private final Map<String, List<FileDownloadCallback>> mDownloadsInFlight = new HashMap<String, List<FileDownloadCallback>>();
    /**
     * Cache of KEY_EVENTS, read and changed only under mStateLock; null means it is read again
     * from the prefs.
     */
    private Set<String> mEvents;
    /**
     * Always replaced whole and never changed after it is published, so readers need no lock.
     */
    private volatile JSONObject mUploadStatus = new JSONObject();

    private final Runnable mSyncRunnable = new Runnable() {
        @Override
        public void run() {
            runSync();
        }
    };

    /**
     * Synchronized, so two threads cannot make two instances, each with its own sync schedule.
     */
    public static synchronized CloudUploader getInstance() {
        if (sInstance == null) {
            sInstance = new CloudUploader();
        }
        return sInstance;
    }

    private CloudUploader() {
        // First pass 5 s after creation, then 60 s after each pass ends. runSync catches
        // everything, because a pass that threw would stop every later one.
        mSync.scheduleWithFixedDelay(mSyncRunnable, SYNC_FIRST_DELAY_MS, SYNC_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private static ThreadFactory daemonThreads(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    private static UserPrefs prefs() {
        return Library.getDefaultUserPrefs("Cloud");
    }

    public Context getContext() {
        return Application.get();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // The user's state, answered from the prefs

    public static boolean isLoggedIn() {
        return prefs().getBoolean(KEY_LOGGED_IN, false);
    }

    /**
     * Logged in without an active plan: the plan ran out, or there never was one.
     */
    public static boolean isExpired() {
        // Logged out counts as not expired.
        return isLoggedIn() && !isPlanActive();
    }

    /**
     * A plan was bought and has not run out.
     */
    public static boolean isUpgraded() {
        // Unlike isExpired, this does not require being logged in.
        return isPlanActive();
    }

    private static boolean isPlanActive() {
        if (getBackupSKU() == null)
            return false;
        Date expire = getBackupPlanExpireDate();
        // A plan with no stored end never runs out.
        return expire == null || expire.after(new Date());
    }

    public static boolean isOnetimePlan() {
        String sku = getBackupSKU();
        if (sku == null)
            return false;
        // Upper-cased with Locale.ENGLISH, so the device language cannot change the letters (as
        // the Turkish dotted i would).
        sku = sku.toUpperCase(Locale.ENGLISH);
        return sku.contains("ONETIME") || sku.contains("ONE_TIME");
    }

    public boolean isFreeTrial() {
        return prefs().getBoolean(KEY_FREE_TRIAL, false);
    }

    public boolean isBackupCancelled() {
        return prefs().getBoolean(KEY_CANCELLED, false);
    }

    public boolean isBackupBillingIssue() {
        return prefs().getBoolean(KEY_BILLING_ISSUE, false);
    }

    public static String getBackupSKU() {
        return prefs().getString(KEY_SKU, null);
    }

    /**
     * The start of the plan; without a plan, the day the account was made (or today, before the
     * device ever reached the server).
     */
    public static Date getBackupPlanStart() {
        Date start = prefs().getDate(KEY_PLAN_START, null);
        if (start == null)
            start = prefs().getDate(KEY_CREATED, null);
        return start != null ? start : new Date();
    }

    /**
     * Null for a plan without an end, or when there is no plan.
     */
    public static Date getBackupPlanExpireDate() {
        return prefs().getDate(KEY_PLAN_EXPIRE, null);
    }

    public static String getUserMail() {
        return prefs().getString(KEY_MAIL, "");
    }

    public static String getUserFirstName() {
        return prefs().getString(KEY_FIRST_NAME, "");
    }

    public static String getUserLastName() {
        return prefs().getString(KEY_LAST_NAME, "");
    }

    public static String getUserFBName() {
        return prefs().getString(KEY_FB_NAME, "");
    }

    /**
     * A photo URL, or "" when the user has none.
     */
    public static String getUserPhoto() {
        return prefs().getString(KEY_PHOTO, "");
    }

    public String getUserPhone() {
        return prefs().getString(KEY_PHONE, "");
    }

    /**
     * The server's id of this user, or "" before the device first reached the server.
     */
    public String getUserId() {
        return prefs().getString(KEY_USER_ID, "");
    }

    /**
     * First and last name; else the Facebook name, the part of the mail before '@' or the phone.
     */
    public String getUserDisplayName() {
        // Trimming covers a missing first or last name; with both missing the result is "" and the
        // next source is tried.
        String name = (getUserFirstName() + " " + getUserLastName()).trim();
        if (name.length() == 0)
            name = getUserFBName();
        if (name.length() == 0 && getUserMail().contains("@"))
            name = getUserMail().substring(0, getUserMail().indexOf('@'));
        if (name.length() == 0)
            name = getUserPhone();
        return name;
    }

    /**
     * The user's attributes for the support chat.
     */
    public static Map<String, Object> getUserDictionary() {
        Map<String, Object> dictionary = new HashMap<String, Object>();
        dictionary.put("logged_in", isLoggedIn());
        dictionary.put("expired", isExpired());
        dictionary.put("upgraded", isUpgraded());
        dictionary.put("onetime_plan", isOnetimePlan());
        dictionary.put("cloud_only", getCloudOnly());
        if (getBackupSKU() != null)
            dictionary.put("plan", getBackupSKU());
        if (getBackupPlanExpireDate() != null)
            dictionary.put("plan_expire", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(getBackupPlanExpireDate()));
        String name = (getUserFirstName() + " " + getUserLastName()).trim();
        if (name.length() > 0)
            dictionary.put("name", name);
        return dictionary;
    }

    public static boolean getCloudOnly() {
        return prefs().getBoolean(KEY_CLOUD_ONLY, false);
    }

    public static boolean getBackupOnCell() {
        return prefs().getBoolean(KEY_BACKUP_ON_CELL, false);
    }

    public static void setBackupOnCell(boolean backupOnCell) {
        prefs().put(KEY_BACKUP_ON_CELL, backupOnCell);
        prefs().flush();
    }

    /**
     * Keeps only small copies of the backed-up photos on this device; the next backup pass removes
     * the full-size files the server holds.
     */
    public void activateCloudOnly() {
        prefs().put(KEY_CLOUD_ONLY, true);
        prefs().flush();
        // Queued on the sync thread, so the pass runs after any pass already in progress.
        mSync.execute(mSyncRunnable);
    }

    public String getInstallAttribution() {
        return prefs().getString(KEY_INSTALL_ATTRIBUTION, null);
    }

    public void setInstallAttribution(final String attribution) {
        prefs().put(KEY_INSTALL_ATTRIBUTION, attribution);
        prefs().flush();
        runOnWorker("SetInstallAttribution", USER_ENDPOINT, "Attribution", attribution);
    }

    /**
     * Whether the event was already logged for this user (by EventLogger, on any device).
     */
    public boolean eventOccuredToUser(String eventName) {
        synchronized (mStateLock) {
            // loadEvents fills mEvents lazily, so it is only called with mStateLock held.
            return loadEvents().contains(eventName);
        }
    }

    /**
     * Called by EventLogger for every event it logs.
     */
    void recordEvent(String eventName) {
        synchronized (mStateLock) {
            Set<String> events = loadEvents();
            // A name already present is a no-op, so the prefs are only written for new events.
            if (events.add(eventName))
                prefs().put(KEY_EVENTS, new JSONArray(events).toString());
        }
    }

    private Set<String> loadEvents() {
        if (mEvents == null) {
            mEvents = new LinkedHashSet<String>();
            try {
                JSONArray stored = new JSONArray(prefs().getString(KEY_EVENTS, "[]"));
                for (int i = 0; i < stored.length(); i++) {
                    mEvents.add(stored.getString(i));
                }
            } catch (JSONException e) {
            }
        }
        return mEvents;
    }

    /**
     * Sends logged events ({Name, Params, Time}) to the server on the worker.
     */
    void sendEvents(final JSONArray events) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed send is only logged; these events are not sent again.
                    Grease.executeCommand(USER_ENDPOINT, "LogEvents", "Events", events);
                } catch (Exception e) {
                    Log.d(TAG, "events not sent: " + e.getMessage());
                }
            }
        });
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Session

    /**
     * The session of this device with the server. A device without one is registered first, as a
     * user that is not logged in.
     */
    String getSessionToken() throws Exception {
        // Concurrent first callers wait here, and the later ones find the stored session instead
        // of registering the device twice.
        synchronized (mSessionLock) {
            String session = prefs().getString(KEY_SESSION, null);
            if (session != null)
                return session;

            JSONObject params = new JSONObject();
            params.put("Command", "RegisterDevice");
            JSONObject res = Grease.post(USER_ENDPOINT, params, null);
            session = res.getString("Session");
            prefs().put(KEY_SESSION, session);
            applyUser(res.getJSONObject("User"));
            prefs().flush();
            return session;
        }
    }

    /**
     * The server no longer knows this session: the user is no longer logged in on this device.
     */
    void sessionLost(String session) {
        synchronized (mSessionLock) {
            // Only the session that failed is dropped. If a login replaced it meanwhile, the new
            // user stays.
            if (session != null && session.equals(prefs().getString(KEY_SESSION, null))) {
                Log.w(TAG, "session lost");
                clearUser();
            }
        }
    }

    private void startSession(JSONObject res) throws JSONException {
        synchronized (mStateLock) {
            // A purchase the server has not heard of yet is still sent, for the user now logged in.
            String pendingPurchase = prefs().getString(KEY_PENDING_PURCHASE, null);
            // clearUser removes KEY_PENDING_PURCHASE with the other user keys, so it is read first
            // and put back.
            clearUser();
            prefs().put(KEY_PENDING_PURCHASE, pendingPurchase);
            prefs().put(KEY_SESSION, res.getString("Session"));
            applyUser(res.getJSONObject("User"));
            prefs().put(KEY_LOGGED_IN, true);
            // The new user's albums are restored on the next pass.
            prefs().put(KEY_RESTORE_DONE, false);
            prefs().flush();
        }
        // Starts a pass at once, rather than waiting up to a minute.
        mSync.execute(mSyncRunnable);
    }

    private void clearUser() {
        synchronized (mStateLock) {
            UserPrefs prefs = prefs();
            try {
                // The profile keys are removed before their list, which is itself one of
                // USER_KEYS.
                JSONArray profileKeys = new JSONArray(prefs.getString(KEY_PROFILE_KEYS, "[]"));
                for (int i = 0; i < profileKeys.length(); i++) {
                    prefs.remove(profileKeys.getString(i));
                }
            } catch (JSONException e) {
            }
            for (String key : USER_KEYS) {
                prefs.remove(key);
            }
            // The next loadEvents reads the now empty prefs, so no events from the previous user
            // are left in memory.
            mEvents = null;
            prefs.flush();
        }
    }

    /**
     * Takes the server's record of the user:
     * {Id, Mail, FirstName, LastName, FBName, Phone, Photo, Created, Plan{SKU, Start, Expire, FreeTrial,
     * Cancelled, BillingIssue}, Profile{PROFILE_*}, Events[]}; times are in ms since 1970.
     */
    private void applyUser(JSONObject user) throws JSONException {
        synchronized (mStateLock) {
            UserPrefs prefs = prefs();
            prefs.put(KEY_USER_ID, text(user, "Id"));
            prefs.put(KEY_MAIL, text(user, "Mail"));
            prefs.put(KEY_FIRST_NAME, text(user, "FirstName"));
            prefs.put(KEY_LAST_NAME, text(user, "LastName"));
            prefs.put(KEY_FB_NAME, text(user, "FBName"));
            prefs.put(KEY_PHONE, text(user, "Phone"));
            prefs.put(KEY_PHOTO, text(user, "Photo"));
            // A missing or null Created keeps the date already stored.
            if (!user.isNull("Created"))
                prefs.put(KEY_CREATED, new Date(user.getLong("Created")));

            JSONObject plan = user.optJSONObject("Plan");
            if (plan != null) {
                prefs.put(KEY_SKU, text(plan, "SKU"));
                prefs.put(KEY_PLAN_START, new Date(plan.getLong("Start")));
                if (plan.isNull("Expire"))
                    prefs.remove(KEY_PLAN_EXPIRE);
                else
                    prefs.put(KEY_PLAN_EXPIRE, new Date(plan.getLong("Expire")));
                // Missing flags count as false.
                prefs.put(KEY_FREE_TRIAL, plan.optBoolean("FreeTrial"));
                prefs.put(KEY_CANCELLED, plan.optBoolean("Cancelled"));
                prefs.put(KEY_BILLING_ISSUE, plan.optBoolean("BillingIssue"));
            } else if (!prefs.hasKey(KEY_PENDING_PURCHASE)) {
                // A purchase the server has not heard of yet keeps the plan recorded locally.
                prefs.remove(KEY_SKU);
                prefs.remove(KEY_PLAN_START);
                prefs.remove(KEY_PLAN_EXPIRE);
                prefs.remove(KEY_FREE_TRIAL);
                prefs.remove(KEY_CANCELLED);
                prefs.remove(KEY_BILLING_ISSUE);
            }

            JSONObject profile = user.optJSONObject("Profile");
            if (profile != null) {
                Iterator<String> keys = profile.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each profile key is recorded, so clearUser can remove it at logout.
                    putProfileValue(key, text(profile, key));
                }
            }

            JSONArray events = user.optJSONArray("Events");
            if (events != null) {
                // Events are merged with those already known; none are ever removed here.
                Set<String> known = loadEvents();
                for (int i = 0; i < events.length(); i++) {
                    known.add(events.getString(i));
                }
                prefs.put(KEY_EVENTS, new JSONArray(known).toString());
            }
        }
    }

    private void putProfileValue(String key, String value) throws JSONException {
        UserPrefs prefs = prefs();
        prefs.put(key, value);
        // The list is searched first, so each key appears in it once.
        JSONArray profileKeys = new JSONArray(prefs.getString(KEY_PROFILE_KEYS, "[]"));
        for (int i = 0; i < profileKeys.length(); i++) {
            if (profileKeys.getString(i).equals(key))
                return;
        }
        profileKeys.put(key);
        prefs.put(KEY_PROFILE_KEYS, profileKeys.toString());
    }

    private static String text(JSONObject object, String key) {
        // optString would give the text "null" for a JSON null; a null or missing value gives ""
        // instead.
        return object.isNull(key) ? "" : object.optString(key, "");
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Account: blocking calls

    /**
     * Logs in with one of: mail and password, a Facebook business token, a Google id token, or a
     * phone and the code sent to it. A purchase, if given, is recorded for the user. On
     * LOGIN_ERROR_NO_CLOUD, outUserTemporary receives {"User":{"RealExtractedCount":n}}. A refusal
     * with another reason (e.g. an unknown mail) is thrown.
     */
    public LoginResult tryLogin(String mail, String password, String fbBusinessToken, String googleIdToken,
                                String phone, String otp, String purchaseInfo, JSONObject outUserTemporary) throws Exception {
        JSONObject params = new JSONObject();
        params.put("Command", "Login");
        // putOpt leaves out null values, so only the credentials given are sent.
        params.putOpt("Mail", mail);
        params.putOpt("Password", password);
        params.putOpt("FBBusinessToken", fbBusinessToken);
        params.putOpt("GoogleIdToken", googleIdToken);
        params.putOpt("Phone", phone);
        params.putOpt("OTP", otp);
        params.putOpt("Purchase", purchaseInfo);

        try {
            // The local user is replaced only after the server accepts the login.
            startSession(Grease.executeCommand(USER_ENDPOINT, params));
            return LoginResult.LOGIN_OK;
        } catch (Grease.GreaseException e) {
            String reason = e.getReason();
            if (reason.equals("BAD_PASSWORD"))
                return LoginResult.LOGIN_ERROR_BAD_PASSWORD;
            if (reason.equals("BAD_OTP"))
                return LoginResult.LOGIN_ERROR_BAD_OTP;
            if (reason.equals("BLOCKED"))
                return LoginResult.LOGIN_ERROR_BLOCKED;
            if (reason.equals("UNKNOWN_FB_ID"))
                return LoginResult.LOGIN_ERROR_UNKNOWN_FB_ID;
            if (reason.equals("FB_MAIL_IN_USE"))
                return LoginResult.LOGIN_ERROR_FB_MAIL_IN_USE;
            if (reason.equals("UNKNOWN_GOOGLE_ID"))
                return LoginResult.LOGIN_ERROR_UNKNOWN_GOOGLE_ID;
            if (reason.equals("NO_CLOUD")) {
                JSONObject user = e.getResJSON().getJSONObject("Details").optJSONObject("User");
                if (outUserTemporary != null && user != null)
                    outUserTemporary.put("User", user);
                return LoginResult.LOGIN_ERROR_NO_CLOUD;
            }
            throw e;
        }
    }

    public boolean checkEmailExists(String mail) throws Exception {
        return Grease.executeCommand(USER_ENDPOINT, "CheckEmailExists", "Mail", mail).getBoolean("Exists");
    }

    /**
     * Gives this user the mail, unless another user has it.
     */
    public ChangeMailResult tryChangeUserMail(String mail) throws Exception {
        try {
            applyUser(Grease.executeCommand(USER_ENDPOINT, "ChangeMail", "Mail", mail).getJSONObject("User"));
            prefs().flush();
            return ChangeMailResult.OK;
        } catch (Grease.GreaseException e) {
            String reason = e.getReason();
            if (reason.equals("MAIL_EXISTS_WITH_PASSWORD"))
                return ChangeMailResult.MAIL_EXISTS_WITH_PASSWORD;
            if (reason.equals("MAIL_EXISTS_NO_PASSWORD"))
                return ChangeMailResult.MAIL_EXISTS_NO_PASSWORD;
            if (reason.equals("MAIL_ASSOCIATED_WITH_FB"))
                return ChangeMailResult.MAIL_ASSOCIATED_WITH_FB;
            throw e;
        }
    }

    /**
     * Gives this user the phone (as formatted by formatPhoneNumber), unless another user has it.
     */
    public ChangePhoneResult tryChangeUserPhone(String formattedPhone) throws Exception {
        try {
            applyUser(Grease.executeCommand(USER_ENDPOINT, "ChangePhone", "Phone", formattedPhone).getJSONObject("User"));
            prefs().flush();
            return ChangePhoneResult.OK;
        } catch (Grease.GreaseException e) {
            if (e.getReason().equals("PHONE_EXISTS"))
                return ChangePhoneResult.PHONE_EXISTS;
            throw e;
        }
    }

    /**
     * The number in international form (+<country><number>) when it is a valid number of the
     * country (an ISO code such as "US"); otherwise the digits as entered.
     */
    public String formatPhoneNumber(String phone, String countryCode) {
        // A missing country is taken as "US".
        String country = countryCode != null ? countryCode.toUpperCase(Locale.ENGLISH) : "US";
        try {
            // E.164 gives "+<country><number>", and null when the number is not valid for the
            // country.
            String formatted = PhoneNumberUtils.formatNumberToE164(phone, country);
            if (formatted != null)
                return formatted;
        } catch (Exception e) {
        }
        // The fallback keeps the dialable characters of the number as entered.
        return PhoneNumberUtils.normalizeNumber(phone);
    }

    /**
     * Has a login code sent to the phone. Returns the formatted phone, or null when no account has
     * this phone.
     */
    public String requestOTP(String phone, String countryCode) throws Exception {
        try {
            return Grease.executeCommand(USER_ENDPOINT, "RequestOTP", "Phone", formatPhoneNumber(phone, countryCode)).getString("Phone");
        } catch (Grease.GreaseException e) {
            if (e.getReason().equals("UNKNOWN_PHONE"))
                return null;
            throw e;
        }
    }

    /**
     * Has a new password sent to the mail; an unknown mail is refused.
     */
    public void resetPassword(String mail) throws Exception {
        Grease.executeCommand(USER_ENDPOINT, "ResetPassword", "Mail", mail);
    }

    /**
     * Ends the session and forgets the user on this device. The albums the server holds in full
     * are removed from the device (they come back at the next login); the others stay.
     */
    public void logout() throws Exception {
        try {
            // The logout is sent with the current session. A failure is only logged; the user is
            // forgotten on the device regardless.
            Grease.post(USER_ENDPOINT, new JSONObject().put("Command", "Logout"), prefs().getString(KEY_SESSION, null));
        } catch (Exception e) {
            Log.w(TAG, "logout not sent: " + e.getMessage());
        }

        // Runs on the sync thread so that it never overlaps a backup pass.
        mSync.submit(new Runnable() {
            @Override
            public void run() {
                // Checked on the sync thread, after any pass in progress has finished with the
                // albums.
                if (isLoggedIn())
                    removeBackedUpAlbums();
                // Lock order: mSessionLock first, then clearUser takes mStateLock.
                synchronized (mSessionLock) {
                    clearUser();
                }
                mUploadStatus = new JSONObject();
            }
        }).get();
    }

    /**
     * Sends the details and takes the server's record back. Keys: FirstName, LastName, Password,
     * FBName, UserMail, FBBusinessToken and PROFILE_*.
     */
    public void updateUserDetails(JSONObject details) throws Exception {
        // The names change on the device even when the server call below throws.
        applyDetailsLocally(details);
        // The server's record then overrides what was set locally.
        applyUser(Grease.executeCommand(USER_ENDPOINT, "UpdateUserDetails", "Details", details).getJSONObject("User"));
        prefs().flush();
    }

    /**
     * The names and profile values take effect on the device at once; the server is told on the
     * worker.
     */
    public void updateUserDetailsAsync(final JSONObject details) {
        try {
            // A local JSON error is ignored; the server is still told.
            applyDetailsLocally(details);
        } catch (JSONException e) {
        }
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    updateUserDetails(details);
                } catch (Exception e) {
                    Log.w(TAG, "user details not sent: " + e.getMessage());
                }
            }
        });
    }

    private void applyDetailsLocally(JSONObject details) throws JSONException {
        synchronized (mStateLock) {
            UserPrefs prefs = prefs();
            if (details.has("FirstName"))
                prefs.put(KEY_FIRST_NAME, text(details, "FirstName"));
            if (details.has("LastName"))
                prefs.put(KEY_LAST_NAME, text(details, "LastName"));
            if (details.has("FBName"))
                prefs.put(KEY_FB_NAME, text(details, "FBName"));
            Iterator<String> keys = details.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith(PROFILE_PREFIX))
                    putProfileValue(key, text(details, key));
            }
        }
    }

    public void setUserPhoto(String url) {
        prefs().put(KEY_PHOTO, url);
        runOnWorker("SetUserPhoto", USER_ENDPOINT, "URL", url);
    }

    public void registerGoogleToken(String googleIdToken) {
        runOnWorker("RegisterGoogleToken", USER_ENDPOINT, "GoogleIdToken", googleIdToken);
    }

    public void registerFCMToken(String token) throws Exception {
        Grease.executeCommand(PUSH_ENDPOINT, "RegisterPushToken", "Token", token);
    }

    /**
     * Records a purchase (the store's JSON, at least {"productId": sku}): the plan takes effect on
     * the device at once and this device's user is logged in with it; the server is told on the
     * worker (and again on the next sync until it has it) and its record of the plan replaces the
     * local one.
     */
    public void updateUserPlan(String purchaseInfo) {
        try {
            JSONObject purchase = new JSONObject(purchaseInfo);
            UserPrefs prefs = prefs();
            // The purchase stays pending until the server accepts it: runSync sends it again on
            // each pass, and applyUser keeps the local plan meanwhile.
            prefs.put(KEY_PENDING_PURCHASE, purchaseInfo);
            prefs.put(KEY_SKU, purchase.getString("productId"));
            // purchaseTime is in ms since 1970; without it the plan starts now.
            prefs.put(KEY_PLAN_START, new Date(purchase.optLong("purchaseTime", System.currentTimeMillis())));
            // The local plan has no end until the server's record gives one.
            prefs.remove(KEY_PLAN_EXPIRE);
            prefs.put(KEY_FREE_TRIAL, false);
            prefs.put(KEY_CANCELLED, false);
            prefs.put(KEY_BILLING_ISSUE, false);
            prefs.put(KEY_LOGGED_IN, true);
            prefs.flush();
        } catch (JSONException e) {
            Log.e(TAG, "unreadable purchase: " + purchaseInfo);
            return;
        }
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                sendPendingPurchase();
                mSync.execute(mSyncRunnable);
            }
        });
    }

    /**
     * Synchronized, so the worker and the sync thread never send the same purchase at once.
     */
    private synchronized void sendPendingPurchase() {
        String purchase = prefs().getString(KEY_PENDING_PURCHASE, null);
        if (purchase == null)
            return;
        try {
            JSONObject res = Grease.executeCommand(USER_ENDPOINT, "UpdateUserPlan", "Purchase", purchase);
            // Removed before applyUser, so if the server's record has no Plan, the local plan is
            // now dropped.
            prefs().remove(KEY_PENDING_PURCHASE);
            applyUser(res.getJSONObject("User"));
            prefs().flush();
        } catch (Exception e) {
            // Still pending, so it is retried on the next pass.
            Log.w(TAG, "purchase not sent yet: " + e.getMessage());
        }
    }

    /**
     * Returns the kind of the coupon (FREE_TRIAL_YEAR, DISCOUNT, FREE_SUBSCRIPTION...). A refused
     * coupon throws a GreaseException whose reason is INVALID_COUPON, COUPON_FINISHED,
     * ALREADY_USED_BY_USER or ALREADY_SUBSCRIBED.
     */
    public String redeemCoupon(String coupon) throws Exception {
        JSONObject res = Grease.executeCommand(USER_ENDPOINT, "RedeemCoupon", "Coupon", coupon);
        String type = res.getString("Type");
        // The plans offered afterwards depend on these.
        UserPrefs defaults = Library.getDefaultUserPrefs();
        if (type.equalsIgnoreCase("FREE_TRIAL_YEAR"))
            defaults.put("FreeTrialYear", 1);
        else if (type.equalsIgnoreCase("DISCOUNT"))
            defaults.put("SpecialPlan", 1);
        applyUser(res.getJSONObject("User"));
        prefs().flush();
        return type;
    }

    /**
     * Sent once. A failure is only logged, and any local change already made stays.
     */
    private void runOnWorker(final String command, final String endpoint, final String key, final String value) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Grease.executeCommand(endpoint, command, key, value);
                } catch (Exception e) {
                    Log.w(TAG, command + " not sent: " + e.getMessage());
                }
            }
        });
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Top cards

    /**
     * Fetches the cards the server has for this user; the promise succeeds with them.
     */
    public Promise<JSONArray> refreshTopCards() {
        return new Promise<JSONArray>() {
            @Override
            protected JSONArray execute() throws Throwable {
                JSONArray cards = Grease.executeCommand(CARDS_ENDPOINT, "GetTopCards").getJSONArray("Cards");
                // A link without a scheme is a deep link of this app.
                for (int i = 0; i < cards.length(); i++) {
                    JSONObject card = cards.getJSONObject(i);
                    String link = text(card, "Link");
                    // For example, "settings" becomes the app's deep-link scheme followed by
                    // "settings".
                    if (link.length() > 0 && !link.contains("://"))
                        card.put("Link", Application.getDeeplinkScheme() + link);
                }
                // Stored, so getNextTopCard answers without the network.
                prefs().put(KEY_TOP_CARDS, cards.toString());
                return cards;
            }
        }.runAsync();
    }

    /**
     * The card to show: {Identifier, Text, Link, Icon, Warning}, or null when there is none.
     */
    public JSONObject getNextTopCard() {
        try {
            JSONArray cards = new JSONArray(prefs().getString(KEY_TOP_CARDS, "[]"));
            return cards.length() > 0 ? cards.getJSONObject(0) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The card is gone from the device at once, and from the server for good.
     */
    public void deleteTopCard(String identifier) {
        try {
            JSONArray cards = new JSONArray(prefs().getString(KEY_TOP_CARDS, "[]"));
            JSONArray kept = new JSONArray();
            for (int i = 0; i < cards.length(); i++) {
                // Every card with this identifier is removed.
                if (!text(cards.getJSONObject(i), "Identifier").equals(identifier))
                    kept.put(cards.getJSONObject(i));
            }
            prefs().put(KEY_TOP_CARDS, kept.toString());
        } catch (JSONException e) {
        }
        runOnWorker("DeleteTopCard", CARDS_ENDPOINT, "Identifier", identifier);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Shares

    /**
     * Makes a link to the photos: {"URL"} and, when html is true, {"HTML"} to send by mail. The
     * photos the server does not hold yet are uploaded first. Null on failure. Blocking.
     */
    public JSONObject generateShare(Album album, AnnotatedQuad[] photos, boolean html) {
        try {
            List<File> files = new ArrayList<File>();
            for (AnnotatedQuad quad : photos) {
                files.add(new File(quad.getExtractedFile()));
            }
            JSONObject params = new JSONObject();
            params.put("Command", "GenerateShare");
            // Without an album, the id is the directory of the first photo; an empty photo list
            // then fails and the method returns null.
            params.put("AlbumId", album != null ? album.getId() : files.get(0).getParentFile().getName());
            params.put("Title", album != null && album.getTitle() != null ? album.getTitle() : "");
            params.put("Photos", uploadAndName(files));
            params.put("HTML", html);
            return Grease.executeCommand(SHARE_ENDPOINT, params);
        } catch (Exception e) {
            Log.e(TAG, "share failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Has the server mail a link to a zip of the photos; bodyTemplate holds "%@" where the link
     * goes. Returns {"URL"}, or null on failure. Blocking.
     */
    public JSONObject generateDownloadZipURL(String albumId, List<AnnotatedQuad> photos, String mail, String bodyTemplate, String subject) {
        try {
            List<File> files = new ArrayList<File>();
            for (AnnotatedQuad quad : photos) {
                files.add(new File(quad.getExtractedFile()));
            }
            JSONObject params = new JSONObject();
            params.put("Command", "GenerateDownloadZipURL");
            params.put("AlbumId", albumId);
            params.put("Photos", uploadAndName(files));
            params.put("Mail", mail);
            params.put("Body", bodyTemplate);
            params.put("Subject", subject);
            return Grease.executeCommand(SHARE_ENDPOINT, params);
        } catch (Exception e) {
            Log.e(TAG, "zip link failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Asks for a video slideshow of the photos ("<album dir>/<photo name without .jpg>"), to be
     * mailed to the user. Blocking.
     */
    public boolean generateSlideshow(JSONArray photoNames) {
        try {
            List<File> files = new ArrayList<File>();
            for (int i = 0; i < photoNames.length(); i++) {
                files.add(new File(Library.getDefault().getPath(), photoNames.getString(i) + ".jpg"));
            }
            Grease.executeCommand(SHARE_ENDPOINT, "GenerateSlideshow", "Photos", uploadAndName(files), "Mail", getUserMail());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "slideshow failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Uploads those of the files that are on the device and not yet on the server; returns the
     * server's names of all of them.
     */
    private JSONArray uploadAndName(List<File> files) throws Exception {
        JSONArray names = new JSONArray();
        for (File file : files) {
            // A file missing on the device is not uploaded, but its name is still sent.
            if (file.exists() && !isUploaded(loadMarker(file.getParentFile()), file))
                upload(file, null);
            names.put(keyForFile(file));
        }
        return names;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Files

    /**
     * The server's name of a library file: "<album dir>/<file name>".
     */
    static String keyForFile(File file) {
        // For example, "album_x/shot.jpg".
        return file.getParentFile().getName() + "/" + file.getName();
    }

    /**
     * Brings the file from the server unless it is on the device (or overwrite is set). cloudKey is
     * the server's name of it, null for the file's own. The callback, which may be null, gets the
     * path as given and whether the file is now on the device, on the main thread.
     */
    public void downloadFile(final String localPath, final String cloudKey, final boolean overwrite, FileDownloadCallback callback) {
        // When the file is already there, the callback is still posted to the main thread, never
        // called directly.
        if (!overwrite && new File(localPath).exists()) {
            deliver(callback, localPath, true);
            return;
        }

        // One download per path; callers asking again meanwhile wait for the same one.
        synchronized (mDownloadsInFlight) {
            List<FileDownloadCallback> waiting = mDownloadsInFlight.get(localPath);
            if (waiting != null) {
                if (callback != null)
                    waiting.add(callback);
                return;
            }
            waiting = new ArrayList<FileDownloadCallback>();
            if (callback != null)
                waiting.add(callback);
            // Registered before the task is queued, so a second caller finds the entry and waits.
            mDownloadsInFlight.put(localPath, waiting);
        }

        mDownloads.execute(new Runnable() {
            @Override
            public void run() {
                // Only the first caller's cloudKey and overwrite take effect; callers who joined
                // later get its result.
                boolean success = downloadFileSync(localPath, cloudKey, overwrite);
                List<FileDownloadCallback> waiting;
                synchronized (mDownloadsInFlight) {
                    // Removed before delivery, so a request made after this point starts a new
                    // download.
                    waiting = mDownloadsInFlight.remove(localPath);
                }
                for (FileDownloadCallback cb : waiting) {
                    deliver(cb, localPath, success);
                }
            }
        });
    }

    private void deliver(final FileDownloadCallback callback, final String path, final boolean success) {
        if (callback == null)
            return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.afterDownload(path, success);
            }
        });
    }

    /**
     * As downloadFile, on the calling thread; true when the file is on the device afterwards.
     */
    public boolean downloadFileSync(String localPath, String cloudKey, boolean overwrite) {
        File file = new File(localPath);
        if (!overwrite && file.exists())
            return true;
        try {
            String key = cloudKey != null ? cloudKey : keyForFile(file);
            JSONObject res = Grease.executeCommand(FILES_ENDPOINT, "DownloadFile", "Key", key);
            writeFile(file, Base64.decode(res.getString("Data"), Base64.DEFAULT));
            // Marked with its new size and time, so backup does not send it back to the server.
            markUploaded(file, false);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "download of " + localPath + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Downloads the files missing on the device, then calls back on the main thread with those of
     * the paths that are on the device.
     */
    public void downloadAllFiles(final List<String> localPaths, final MultiFileDownloadCallback callback) {
        // Copied, so the caller can change its list while the download runs.
        final List<String> paths = new ArrayList<String>(localPaths);
        boolean allLocal = true;
        for (String path : paths) {
            // When every path is already local, the callback gets all of them without a network
            // call.
            allLocal &= new File(path).exists();
        }
        if (allLocal) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.afterDownload(paths);
                }
            });
            return;
        }

        mDownloads.execute(new Runnable() {
            @Override
            public void run() {
                final List<String> local = new ArrayList<String>();
                for (String path : paths) {
                    // The files are fetched one after another on a single download thread.
                    if (downloadFileSync(path, null, false))
                        local.add(path);
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.afterDownload(local);
                    }
                });
            }
        });
    }

    /**
     * Those of the file names in the album directory that the server holds; none when it cannot be
     * asked. Blocking.
     */
    public Collection<String> filesExistsOnS3(ArrayList<String> fileNames, String albumDirName) {
        List<String> existing = new ArrayList<String>();
        try {
            JSONArray keys = new JSONArray();
            for (String name : fileNames) {
                keys.put(albumDirName + "/" + name);
            }
            JSONArray found = Grease.executeCommand(FILES_ENDPOINT, "FilesExist", "Keys", keys).getJSONArray("Existing");
            for (int i = 0; i < found.length(); i++) {
                String key = found.getString(i);
                // "album_x/name" becomes "name"; a key without '/' is kept whole.
                existing.add(key.substring(key.indexOf('/') + 1));
            }
        } catch (Exception e) {
            Log.e(TAG, "files check failed: " + e.getMessage());
        }
        return existing;
    }

    /**
     * Copies a file on the server ("<album dir>/<file name>" keys). Blocking.
     */
    public void copyFile(String srcKey, String dstKey) {
        try {
            Grease.executeCommand(FILES_ENDPOINT, "CopyFile", "From", srcKey, "To", dstKey);
        } catch (Exception e) {
            Log.e(TAG, "copy of " + srcKey + " failed: " + e.getMessage());
        }
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        if (!FileUtils.atomicWriteFile(data, file))
            throw new IOException("cannot write " + file);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Backup and restore

    /**
     * {"Albums": {<album dir>: {"BytesLeft", "Restoring"}}, "BytesLeft": bytes still to back up}; the
     * top "BytesLeft" is absent when the backup is complete.
     */
    public JSONObject getUploadStatus() {
        try {
            // A deep copy, so callers cannot alter the published status.
            return new JSONObject(mUploadStatus.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Whether the album is being restored from the server, so its screen must wait.
     */
    public static boolean isAlbumInSync(String albumDirName, JSONObject status) {
        JSONObject albums = status != null ? status.optJSONObject("Albums") : null;
        JSONObject album = albums != null ? albums.optJSONObject(albumDirName) : null;
        return album != null && album.optBoolean("Restoring", false);
    }

    private void runSync() {
        try {
            if (!isLoggedIn())
                return;
            // Sent before the session and plan checks, so a purchase still reaches the server when
            // it is the first plan.
            sendPendingPurchase();
            String session = prefs().getString(KEY_SESSION, null);
            // No pass runs without a session or an active plan, or on a cellular-only network
            // unless the user allows it.
            if (session == null || !isPlanActive() || isCellularBlocked())
                return;
            if (!prefs().getBoolean(KEY_RESTORE_DONE, false)) {
                restore(session);
                // Set only when restore returned normally; a failed restore is repeated in full on
                // the next pass.
                prefs().put(KEY_RESTORE_DONE, true);
                prefs().flush();
            }
            backup(session);
        } catch (Throwable t) {
            Log.w(TAG, "sync stopped: " + t);
        } finally {
            // Cleared however the pass ends, so no stale progress is reported afterwards.
            mUploadStatus = new JSONObject();
        }
    }

    private boolean isCellularBlocked() {
        if (getBackupOnCell())
            return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // Blocked only when the network has cellular and no Wi-Fi. With no active network,
            // caps is null and the pass goes on.
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    && !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Brings back the albums the server holds: everything but the full-size photos and the voice
     * captions, which are downloaded when they are opened.
     */
    private void restore(String session) throws Exception {
        JSONObject files = Grease.post(FILES_ENDPOINT, new JSONObject().put("Command", "ListFiles"), session).getJSONObject("Files");
        Map<String, List<String>> albums = new LinkedHashMap<String, List<String>>();
        Iterator<String> keys = files.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            int slash = key.indexOf('/');
            // Only keys of the form "album_.../<name>" are restored; a key starting with '/' is
            // skipped.
            if (slash <= 0 || !key.startsWith(ALBUM_PREFIX))
                continue;
            String dir = key.substring(0, slash);
            if (!albums.containsKey(dir))
                albums.put(dir, new ArrayList<String>());
            albums.get(dir).add(key.substring(slash + 1));
        }

        File root = Library.getDefault().getPath();
        for (Map.Entry<String, List<String>> album : albums.entrySet()) {
            String dir = album.getKey();
            File albumDir = new File(root, dir);
            JSONObject albumStatus = new JSONObject().put("Restoring", true);
            // One album at a time is marked Restoring; the status carries no total.
            setStatus(new JSONObject().put(dir, albumStatus), 0);
            broadcast(ALBUM_SYNC_START);
            try {
                albumDir.mkdirs();
                for (String name : album.getValue()) {
                    File file = new File(albumDir, name);
                    if (file.exists()) {
                        // A local file the same size as the server's copy is marked held. Any
                        // other size stays unmarked, so backup uploads the device's version.
                        if (file.length() == files.getLong(dir + "/" + name))
                            markUploaded(file, false);
                    } else if (isFullSize(name) || name.endsWith(".m4a")) {
                        // Recorded as RemoteOnly with size -1, so removeDeletedFiles does not
                        // treat the missing file as deleted. A later download replaces the entry.
                        markRemoteOnly(file);
                    } else {
                        JSONObject res = Grease.post(FILES_ENDPOINT, new JSONObject().put("Command", "DownloadFile")
                                .put("Key", dir + "/" + name), session);
                        writeFile(file, Base64.decode(res.getString("Data"), Base64.DEFAULT));
                        markUploaded(file, false);
                    }
                }
            } finally {
                setStatus(new JSONObject(), 0);
                broadcast(ALBUM_SYNC_END);
            }
        }
    }

    /**
     * Uploads the album files the server does not hold in their current form, removes from the
     * server the files deleted on the device, and in cloud-only mode removes the backed-up full-size
     * photos from the device.
     */
    private void backup(String session) throws Exception {
        File[] albums = Library.getDefault().listAlbums(false);
        Map<File, List<File>> pending = new LinkedHashMap<File, List<File>>();
        JSONObject albumsStatus = new JSONObject();
        long bytesLeft = 0;
        for (File album : albums) {
            JSONObject marker = loadMarker(album);
            List<File> toUpload = new ArrayList<File>();
            long albumBytes = 0;
            for (File file : listBackupFiles(album)) {
                // Not uploaded: there is no marker entry, or the size or time has changed since it
                // was sent.
                if (!isUploaded(marker, file)) {
                    toUpload.add(file);
                    albumBytes += file.length();
                }
            }
            if (toUpload.size() > 0) {
                pending.put(album, toUpload);
                albumsStatus.put(album.getName(), new JSONObject().put("BytesLeft", albumBytes));
                bytesLeft += albumBytes;
            }
        }

        if (pending.size() > 0) {
            setStatus(albumsStatus, bytesLeft);
            broadcast(UPLOAD_PROGRESS);
            for (Map.Entry<File, List<File>> album : pending.entrySet()) {
                String name = album.getKey().getName();
                long albumBytes = albumsStatus.getJSONObject(name).getLong("BytesLeft");
                for (File file : album.getValue()) {
                    // A logout or another login ends the pass.
                    if (!session.equals(prefs().getString(KEY_SESSION, null)))
                        return;
                    // A file removed since the listing has length 0; it is skipped and subtracts
                    // nothing.
                    long size = file.length();
                    if (file.exists())
                        upload(file, session);
                    bytesLeft -= size;
                    albumBytes -= size;
                    // Clamped at 0, since files can grow between the listing and the upload.
                    albumsStatus.put(name, new JSONObject().put("BytesLeft", Math.max(albumBytes, 0)));
                    setStatus(albumsStatus, bytesLeft);
                    broadcast(UPLOAD_PROGRESS);
                }
                // A finished album leaves the status.
                albumsStatus.remove(name);
            }
            setStatus(new JSONObject(), 0);
            broadcast(UPLOAD_DONE);
        }

        // Runs on every pass, even when there was nothing to upload.
        for (File album : albums) {
            removeDeletedFiles(album, session);
            if (getCloudOnly())
                freeSpace(album);
        }
    }

    private void upload(File file, String session) throws Exception {
        // Size and time are read before the data. If the file changes during the upload, the
        // marker no longer matches and the next pass sends it again.
        long size = file.length();
        long modified = file.lastModified();
        JSONObject params = new JSONObject();
        params.put("Command", "UploadFile");
        params.put("Key", keyForFile(file));
        // NO_WRAP keeps the Base64 on one line inside the JSON.
        params.put("Data", Base64.encodeToString(Grease.readFile(file), Base64.NO_WRAP));
        if (session != null)
            Grease.post(FILES_ENDPOINT, params, session);
        else
            Grease.executeCommand(FILES_ENDPOINT, params);
        markUploaded(file, size, modified, false);
    }

    private void removeDeletedFiles(File album, String session) throws Exception {
        synchronized (mMarkerLock) {
            JSONObject marker = loadMarker(album);
            JSONArray deleted = new JSONArray();
            Iterator<String> names = marker.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Gone from the device and not removed on purpose (RemoteOnly) means the user
                // deleted it.
                if (!new File(album, name).exists() && !marker.getJSONObject(name).optBoolean("RemoteOnly"))
                    deleted.put(album.getName() + "/" + name);
            }
            if (deleted.length() == 0)
                return;
            // Marker entries are dropped only after the server has accepted the delete.
            Grease.post(FILES_ENDPOINT, new JSONObject().put("Command", "DeleteFiles").put("Keys", deleted), session);
            for (int i = 0; i < deleted.length(); i++) {
                String key = deleted.getString(i);
                marker.remove(key.substring(key.indexOf('/') + 1));
            }
            saveMarker(album, marker);
        }
    }

    private void freeSpace(File album) throws Exception {
        synchronized (mMarkerLock) {
            JSONObject marker = loadMarker(album);
            boolean changed = false;
            for (File file : listBackupFiles(album)) {
                // Only full-size photos whose marker matches are removed. When the delete fails,
                // the entry stays as it was.
                if (isFullSize(file.getName()) && isUploaded(marker, file) && file.delete()) {
                    // RemoteOnly, so removeDeletedFiles does not delete the server's copy.
                    marker.getJSONObject(file.getName()).put("RemoteOnly", true);
                    changed = true;
                }
            }
            if (changed)
                saveMarker(album, marker);
        }
    }

    /**
     * Removes the albums whose every file the server holds.
     */
    private void removeBackedUpAlbums() {
        try {
            for (File album : Library.getDefault().listAlbums(false)) {
                // An album that was never backed up is always kept.
                if (!new File(album, UPLOADED_MARKER).exists())
                    continue;
                JSONObject marker = loadMarker(album);
                boolean backedUp = true;
                for (File file : listBackupFiles(album)) {
                    // An album with no listed files counts as backed up; files that are only on
                    // the server are not listed.
                    backedUp &= isUploaded(marker, file);
                }
                if (backedUp)
                    FileUtils.deleteFile(album, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "clearing albums failed: " + e);
        }
    }

    /**
     * A shot or a cropped photo in full size (not a thumbnail).
     */
    private static boolean isFullSize(String name) {
        // For example, "a.jpg" is full size and "a_thumb.jpg" is not.
        return name.endsWith(".jpg") && !name.contains("_thumb");
    }

    private static List<File> listBackupFiles(File album) {
        List<File> files = new ArrayList<File>();
        File[] children = album.listFiles();
        if (children == null)
            return files;
        for (File file : children) {
            String name = file.getName();
            // Leaves out the marker "files.uploaded" and the .deleted and .tmp files.
            if (file.isFile() && !name.endsWith(".uploaded") && !name.endsWith(".deleted")
                    && !name.endsWith(".tmp"))
                files.add(file);
        }
        return files;
    }

    private JSONObject loadMarker(File album) {
        synchronized (mMarkerLock) {
            try {
                String marker = FileUtils.loadString(new File(album, UPLOADED_MARKER));
                // A missing or unreadable marker reads as empty, as if the server held nothing.
                return marker == null ? new JSONObject() : new JSONObject(marker);
            } catch (Exception e) {
                return new JSONObject();
            }
        }
    }

    /**
     * Callers hold mMarkerLock, so a load-change-save cannot lose another thread's entry.
     */
    private void saveMarker(File album, JSONObject marker) throws IOException {
        if (!FileUtils.storeString(marker.toString(), new File(album, UPLOADED_MARKER)))
            throw new IOException("cannot write the marker of " + album);
    }

    private static boolean isUploaded(JSONObject marker, File file) {
        JSONObject entry = marker.optJSONObject(file.getName());
        // Size and time must both match. The -1 of a RemoteOnly entry never matches a file on the
        // device.
        return entry != null && entry.optLong("Size") == file.length() && entry.optLong("Modified") == file.lastModified();
    }

    private void markUploaded(File file, boolean remoteOnly) throws Exception {
        markUploaded(file, file.length(), file.lastModified(), remoteOnly);
    }

    private void markRemoteOnly(File file) throws Exception {
        markUploaded(file, -1, -1, true);
    }

    private void markUploaded(File file, long size, long modified, boolean remoteOnly) throws Exception {
        synchronized (mMarkerLock) {
            File album = file.getParentFile();
            JSONObject marker = loadMarker(album);
            marker.put(file.getName(), new JSONObject().put("Size", size).put("Modified", modified).put("RemoteOnly", remoteOnly));
            saveMarker(album, marker);
        }
    }

    private void setStatus(JSONObject albums, long bytesLeft) throws JSONException {
        JSONObject status = new JSONObject();
        // Copied, because backup keeps changing albumsStatus after publishing it.
        status.put("Albums", new JSONObject(albums.toString()));
        // Left out at 0 or below, which is how a complete backup is signalled.
        if (bytesLeft > 0)
            status.put("BytesLeft", bytesLeft);
        mUploadStatus = status;
    }

    private void broadcast(String action) {
        // A local broadcast, which reaches only receivers in this process.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(action));
    }
}
