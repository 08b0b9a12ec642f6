// Stands in for Play services' GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {
    private final Activity mActivity;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        mActivity = activity;
        mOptions = options;
    }

    /** The stand-in keeps no signed-in account between sign-ins, so there is nothing to forget. */
    public void signOut() {
    }

    /** The intent of the sign-in screen, telling it what these options ask for. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(mActivity, SignInHubActivity.class);
        intent.putExtra(SignInHubActivity.EXTRA_REQUEST_PROFILE, mOptions.mProfile);
        intent.putExtra(SignInHubActivity.EXTRA_REQUEST_EMAIL, mOptions.mEmail);
        intent.putExtra(SignInHubActivity.EXTRA_SERVER_CLIENT_ID, mOptions.mServerClientId);
        return intent;
    }
}
