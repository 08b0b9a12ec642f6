// Stands in for Firebase's FirebaseInstanceId: the app's push token, made once and then kept
// for the life of the process.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static FirebaseInstanceId sInstance;

    private String mToken;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null)
            sInstance = new FirebaseInstanceId();
        return sInstance;
    }

    /** A random token in the shape of an FCM one: an 11-character instance id, a colon, a key. */
    public synchronized String getToken() {
        // Never null here; Firebase returns null until a token is available.
        if (mToken == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder token = new StringBuilder();
            for (int i = 0; i < 11 + 1 + 140; i++)
                token.append(i == 11 ? ':' : TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
            mToken = token.toString();
        }
        return mToken;
    }
}
