// Stands in for Play services' GoogleSignInAccount: the signed-in user as the sign-in screen
// gave it; there is no photo.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String mDisplayName;
    private final String mEmail;
    private final String mIdToken;

    GoogleSignInAccount(String displayName, String email, String idToken) {
        mDisplayName = displayName;
        mEmail = email;
        mIdToken = idToken;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public Uri getPhotoUrl() {
        // Always null here, unlike Play services, which gives the user's profile photo URL when
        // there is one.
        return null;
    }

    /** The first word of the display name. */
    public String getGivenName() {
        if (mDisplayName == null)
            return null;
        int space = mDisplayName.indexOf(' ');
        return space < 0 ? mDisplayName : mDisplayName.substring(0, space);
    }

    /** The display name after its first word, or null for a one-word name. */
    public String getFamilyName() {
        if (mDisplayName == null)
            return null;
        int space = mDisplayName.indexOf(' ');
        return space < 0 ? null : mDisplayName.substring(space + 1).trim();
    }
}
