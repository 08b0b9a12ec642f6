// Stands in for Play services' GoogleSignInOptions: what a Google sign-in asks for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /** The user's id and basic profile (the name). */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder(true).build();

    final boolean mProfile;
    final boolean mEmail;
    final String mServerClientId;

    private GoogleSignInOptions(Builder builder) {
        mProfile = builder.mProfile;
        mEmail = builder.mEmail;
        mServerClientId = builder.mServerClientId;
    }

    public static final class Builder {
        private final boolean mProfile;
        private boolean mEmail;
        private String mServerClientId;

        private Builder(boolean profile) {
            mProfile = profile;
        }

        public Builder(GoogleSignInOptions options) {
            mProfile = options.mProfile;
            mEmail = options.mEmail;
            mServerClientId = options.mServerClientId;
        }

        /** The account id is always given, so this adds nothing. */
        public Builder requestId() {
            return this;
        }

        public Builder requestEmail() {
            mEmail = true;
            return this;
        }

        /** Asks for an ID token for the given server client id. */
        public Builder requestIdToken(String serverClientId) {
            // Null or empty is kept here; Play services rejects an empty server client id.
            mServerClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
