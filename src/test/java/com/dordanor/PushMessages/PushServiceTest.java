/*
 * Starts the messaging service with a new-token intent, and reads the server's push registry
 * through get("push") to see whether the token is a key under Tokens. registered does that lookup
 * both before and after notifications are turned off in the settings, and again for a token that
 * arrives while they are off.
 */
package com.dordanor.PushMessages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dordanor.BaseMainActivity;
import com.dordanor.ScreenTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The push service: a new token is registered with the server, and turning the notifications
 * off in the settings unregisters it.
 */
public class PushServiceTest extends ScreenTest {

    private static boolean registered(String token) throws Exception {
        return new JSONObject(get("push")).getJSONObject("Tokens").has(token);
    }

    @Test
    public void newTokenIsRegisteredAndTheSettingUnregistersIt() throws Exception {
        finishOnboarding();
        BaseMainActivity activity = startApp();
        // The nanoTime suffix keeps the token unique, so a token left registered by an earlier run
        // cannot satisfy the checks.
        String token = "push-token-" + System.nanoTime();
        Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
        Robolectric.buildService(MyFirebaseMessagingService.class, newToken).create().startCommand(0, 1);
        assertTrue(registered(token));

        openLink(activity, "settings");
        tap("Push notifications");
        tap("Turn off");
        // Unregistering is polled for up to 5 seconds. The lambda cannot throw the checked
        // exception of registered, so it wraps that exception in an AssertionError.
        runUntil("the token to be unregistered", 5000, () -> {
            try {
                return !registered(token);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(MyFirebaseMessagingService.getPushDisabled());

        // While notifications are off a new token is not registered
        String next = token + "-2";
        // putExtra replaces the token on the same intent, so this delivery differs from the first
        // only by its token.
        Robolectric.buildService(MyFirebaseMessagingService.class, newToken.putExtra("token", next)).create().startCommand(0, 1);
        assertFalse(registered(next));
    }
}
