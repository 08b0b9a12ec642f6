// Stands in for Play services' GoogleSignInResult.
package com.google.android.gms.auth.api.signin;

/**
 * Keeps only the account: unlike Play services, there is no isSuccess or status.
 */
public class GoogleSignInResult {
    private final GoogleSignInAccount mAccount;

    GoogleSignInResult(GoogleSignInAccount account) {
        mAccount = account;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }
}
