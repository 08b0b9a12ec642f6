// Stands in for the Intercom support-chat SDK: it keeps the registered user, and opening the
// messenger only writes to the log, as there is no chat service here.
package io.intercom.android.sdk;

import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static final String TAG = "Intercom";
    private static Intercom sClient;

    private Registration mUser;

    private Intercom() {
    }

    public static synchronized Intercom client() {
        if (sClient == null)
            sClient = new Intercom();
        return sClient;
    }

    public void registerIdentifiedUser(Registration registration) {
        mUser = registration;
    }

    public void displayMessenger() {
        Log.d(TAG, "messenger for " + (mUser != null ? mUser : "an unregistered user"));
    }
}
