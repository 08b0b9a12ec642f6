// Stands in for the Facebook SDK's CallbackManagerImpl: the request-code to callback table
// behind CallbackManager.
package com.facebook.internal;

import android.content.Intent;
import android.util.SparseArray;

import com.facebook.CallbackManager;

public class CallbackManagerImpl implements CallbackManager {

    /** Request code of the Facebook login screen (0xface, as in the SDK). */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final SparseArray<Callback> mCallbacks = new SparseArray<>();

    /** A later registration for the same request code replaces the earlier one. */
    public void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = mCallbacks.get(requestCode);
        if (callback == null)
            return false;

        callback.onActivityResult(resultCode, data);
        return true;
    }
}
