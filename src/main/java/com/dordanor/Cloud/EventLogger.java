/*
 * Collects analytics events and support details in shared static state guarded by the class
 * monitor. logEvent turns its varargs into a Bundle through toBundle and putValue, then logs it.
 * It passes the event to the Facebook logger once setContext has created one and appends a JSON
 * record to the pending array, and afterwards asks CloudUploader to record the name. flush swaps
 * the pending array for an empty one under the lock and sends the taken batch outside it.
 * getAppData reads the screen last set by startScreen.
 */
package com.dordanor.Cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dordanor.Application;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Analytics: every event goes to the log with its parameters, to the Facebook app events logger,
 * and to the server with the next flush(); the names also mark what occurred to the user (see
 * CloudUploader.eventOccuredToUser). Parameters are key/value pairs of strings, numbers and
 * booleans; a lone value is logged under "Value".
 */
public class EventLogger {

    private static final String TAG = "EventLogger";
    private static final String DEBUG_TAG = "EventLoggerDebug";

    private static AppEventsLogger sFBLogger;
    private static String sCurrentScreen = "";
    /**
     * Events waiting for the next flush; flush replaces the array rather than clearing it, so
     * events logged while a batch is being sent land in the new array.
     */
    private static JSONArray sPendingEvents = new JSONArray();

    private EventLogger() {
    }

    /**
     * Called by every activity when it starts.
     */
    public static synchronized void setContext(Context context) {
        // Only the first call creates the logger, from the application context so that no single
        // activity is held by it; later calls do nothing.
        if (sFBLogger == null)
            sFBLogger = AppEventsLogger.newLogger(context.getApplicationContext());
    }

    /**
     * Null until an activity has started.
     */
    public static synchronized AppEventsLogger getFBLogger() {
        return sFBLogger;
    }

    public static void logEvent(String name, Object... params) {
        // For example logEvent("Share", "Target", "Mail", "Count", 3) gives Target="Mail" (string)
        // and Count=3 (int), while logEvent("Open", 5) gives Value=5.
        Bundle bundle = toBundle(params);
        Log.i(TAG, name + (bundle.isEmpty() ? "" : " " + bundle));

        // Events logged before any setContext skip the Facebook logger but still join the pending
        // batch.
        synchronized (EventLogger.class) {
            if (sFBLogger != null)
                sFBLogger.logEvent(name, bundle);

            // The bundle's values are boxed Integer, Long, Double, Boolean or String, all of which
            // JSONObject accepts; an exception here only leaves this event out of the batch.
            try {
                JSONObject event = new JSONObject();
                event.put("Name", name);
                event.put("Time", System.currentTimeMillis());
                JSONObject jsonParams = new JSONObject();
                for (String key : bundle.keySet()) {
                    jsonParams.put(key, bundle.get(key));
                }
                event.put("Params", jsonParams);
                sPendingEvents.put(event);
            } catch (Exception e) {
            }
        }

        // Runs outside the lock, and a failure is only logged, so the event has still been logged
        // and queued.
        try {
            CloudUploader.getInstance().recordEvent(name);
        } catch (Exception e) {
            Log.w(TAG, "event not recorded for the user: " + e);
        }
    }

    /**
     * Goes to the log only.
     */
    public static void debugEvent(String name, Object... params) {
        Log.d(DEBUG_TAG, name + " " + toBundle(params));
    }

    public static void debugLog(String message) {
        Log.d(DEBUG_TAG, message);
    }

    public static synchronized void startScreen(String screenName) {
        sCurrentScreen = screenName;
        Log.i(TAG, "Screen: " + screenName);
    }

    /**
     * Sends what was logged since the last flush.
     */
    public static void flush() {
        JSONArray events;
        synchronized (EventLogger.class) {
            if (sFBLogger != null)
                sFBLogger.flush();
            // Taking and replacing the array under the lock means no event is both sent in this
            // batch and kept for the next; a failed send is only logged and the taken events are
            // not put back.
            events = sPendingEvents;
            sPendingEvents = new JSONArray();
        }
        // With nothing pending, no server call is made.
        if (events.length() == 0)
            return;
        try {
            CloudUploader.getInstance().sendEvents(events);
        } catch (Exception e) {
            Log.w(TAG, "events not sent: " + e);
        }
    }

    /**
     * A text for support: the app and its version, the device, the system, the user and the screen.
     */
    public static String getAppData() {
        StringBuilder text = new StringBuilder();
        Context context = Application.get();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            text.append("App: ").append(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .append(' ').append(info.versionName).append(" (").append(info.versionCode).append(")\n");
        } catch (Exception e) {
            text.append("App: ").append(context.getPackageName()).append('\n');
        }
        text.append("Package: ").append(context.getPackageName()).append('\n');
        text.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        text.append("OS: Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");

        CloudUploader cloud = CloudUploader.getInstance();
        String userId = cloud.getUserId();
        // An empty user id is shown as "not registered".
        text.append("User: ").append(userId.length() > 0 ? userId : "not registered").append('\n');
        text.append("Logged in: ").append(CloudUploader.isLoggedIn() ? "yes" : "no");
        if (CloudUploader.isLoggedIn()) {
            String sku = CloudUploader.getBackupSKU();
            text.append(", plan: ").append(sku != null ? sku : "none");
            if (CloudUploader.isExpired())
                text.append(" (expired)");
        }
        text.append('\n');
        synchronized (EventLogger.class) {
            text.append("Screen: ").append(sCurrentScreen).append('\n');
        }
        return text.toString();
    }

    /**
     * Reads params as key/value pairs, with the key taken through String.valueOf. An odd trailing
     * item is ignored: ("A", 1, "B") gives only A=1. A single item goes under "Value", and null or
     * no items give an empty bundle.
     */
    private static Bundle toBundle(Object[] params) {
        Bundle bundle = new Bundle();
        if (params == null)
            return bundle;
        if (params.length == 1) {
            putValue(bundle, "Value", params[0]);
            return bundle;
        }
        for (int i = 0; i + 1 < params.length; i += 2) {
            putValue(bundle, String.valueOf(params[i]), params[i + 1]);
        }
        return bundle;
    }

    /**
     * Integer and Long keep their type, other Numbers such as Float or Short become double, and
     * anything else, null included, is stored as its String.valueOf text ("null" for null).
     */
    private static void putValue(Bundle bundle, String key, Object value) {
        if (value instanceof Integer)
            bundle.putInt(key, (Integer) value);
        else if (value instanceof Long)
            bundle.putLong(key, (Long) value);
        else if (value instanceof Number)
            bundle.putDouble(key, ((Number) value).doubleValue());
        else if (value instanceof Boolean)
            bundle.putBoolean(key, (Boolean) value);
        else
            bundle.putString(key, String.valueOf(value));
    }
}
