// Stands in for the Facebook SDK's AccessToken: the token a login gives, with the profile the
// stand-in Graph API answers for it.
package com.facebook;

public final class AccessToken {
    final String mToken;
    final String mUserId;
    final String mName;
    final String mEmail;

    public AccessToken(String token, String userId, String name, String email) {
        mToken = token;
        mUserId = userId;
        mName = name;
        mEmail = email;
    }

    /** Like the SDK, the token itself is left out. */
    @Override
    public String toString() {
        return "{AccessToken token:ACCESS_TOKEN_REMOVED userId:" + mUserId + "}";
    }
}
