// Stands in for the Intercom SDK's Registration: who the support chat is for.
package io.intercom.android.sdk.identity;

import io.intercom.android.sdk.UserAttributes;

public class Registration {
    private String mUserId;
    private String mEmail;
    private UserAttributes mAttributes;

    private Registration() {
    }

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        mUserId = userId;
        return this;
    }

    public Registration withEmail(String email) {
        mEmail = email;
        return this;
    }

    public Registration withUserAttributes(UserAttributes attributes) {
        mAttributes = attributes;
        return this;
    }

    @Override
    public String toString() {
        return "{user_id:" + mUserId + " email:" + mEmail + " attributes:" + mAttributes + "}";
    }
}
