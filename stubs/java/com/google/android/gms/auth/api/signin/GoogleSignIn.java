// Stands in for Play services' GoogleSignIn. The stand-in sign-in screen (SignInHubActivity)
// answers with the identity handed to setSignInIdentity, or backs out when there is none.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {

    /** The Google user who signs in on the sign-in screen: id, name, mail, token; null backs out. */
    static volatile String[] sIdentity;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * Sets who signs in on the Google screen from now on: the user's id, display name, mail and ID
     * token. A null id means nobody does, so sign-ins are cancelled.
     */
    public static void setSignInIdentity(String id, String name, String mail, String token) {
        sIdentity = id == null ? null : new String[] { id, name, mail, token };
    }
}
