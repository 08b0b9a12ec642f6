// Stands in for the AppsFlyer attribution SDK: in-app events are written to the log instead of
// being sent to AppsFlyer.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static AppsFlyerLib sInstance;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (sInstance == null)
            sInstance = new AppsFlyerLib();
        return sInstance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "event " + eventName + (eventValues != null ? " " + eventValues : ""));
    }
}
