/*
 * Keeps the device's Firebase push token in default user preferences and mirrors it to the
 * backend. onNewToken feeds updateToken, which saves the token and registers it through
 * CloudUploader unless push is disabled. It unregisters the previous token when that token changed
 * or when push is off. setPushDisabled stores the "PushDisabled" flag that both paths read. On a
 * background task it then either unregisters the stored token or fetches the current token and
 * runs updateToken again.
 */
package com.dordanor.PushMessages;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.Promise;

import java.util.Objects;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TOKEN_KEY = "FCMToken";
    private static final String PUSH_DISABLED_KEY = "PushDisabled";

    public static void updateToken(String token) {
        Algo.loadDependenciesIfNeeded();
        UserPrefs prefs = Library.getDefaultUserPrefs();
        // The previous token is read before it is overwritten, because the unregister decision
        // below compares against it.
        String oldToken = prefs.getString(TOKEN_KEY);
        prefs.put(TOKEN_KEY, token);
        prefs.flush();

        Log.d("pushdbg", "Push token updated");
        boolean disabledPush = getPushDisabled();
        // Null or empty tokens are stored but never registered. A registration failure is logged
        // and swallowed, so the unregister step below still runs.
        if (token != null && token.length() > 0 && !disabledPush) {
            try {
                CloudUploader.getInstance().registerFCMToken(token);
            } catch (Exception e) {
                Log.d("pushdbg", "Error registering FCM token: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // With stored "A" and new "B" while push is enabled, B is registered and A is
        // unregistered. With stored "A" and new "A", the token is only registered. While push is
        // disabled, the old token is unregistered whatever its value.
        if (disabledPush || (oldToken != null && oldToken.length() > 0 && !Objects.equals(oldToken, token))) {
            try {
                Grease.executeCommand("api/push", "UnregisterApnsToken", "ApnsToken", oldToken);
            } catch (Exception e) {
                Log.d("pushdbg", "Error unregistering push token: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        updateToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    public static void setPushDisabled(boolean disabled) {
        UserPrefs prefs = Library.getDefaultUserPrefs();
        prefs.put(PUSH_DISABLED_KEY, disabled);
        prefs.flush();

        Log.d("pushdbg", "Push token disabled: " + disabled);

        if (disabled) {
            // Only a non-empty stored token is unregistered. The token itself stays in
            // preferences.
            final String token = prefs.getString(TOKEN_KEY);
            if (token != null && token.length() > 0) {
                Promise.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Grease.executeCommand("api/push", "UnregisterApnsToken", "ApnsToken", token);
                        } catch (Exception e) {
                            Log.d("pushdbg", "Error unregistering push token: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            Promise.runAsync(new Runnable() {
                @Override
                public void run() {
                    // If the token is unchanged, updateToken only registers it again. A null
                    // result skips registration.
                    updateToken(FirebaseInstanceId.getInstance().getToken());
                }
            });
        }

        EventLogger.logEvent("TOGGLE_PUSH", "Value", disabled);
    }

    public static boolean getPushDisabled() {
        return Library.getDefaultUserPrefs().getBoolean(PUSH_DISABLED_KEY);
    }
}
