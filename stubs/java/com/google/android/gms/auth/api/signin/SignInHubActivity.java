// Stands in for Play services' Google sign-in screen: it signs in the identity handed to
// GoogleSignIn.setSignInIdentity and closes, or backs out when there is none.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    static final String EXTRA_REQUEST_PROFILE = "requestProfile";
    static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_ID = "id";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_MAIL = "mail";
    static final String EXTRA_ID_TOKEN = "idToken";

    /** Answers with the account id and only what the request asked for: an ID token only for a server client id. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] identity = GoogleSignIn.sIdentity;
        if (identity == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent request = getIntent();
            Intent data = new Intent();
            data.putExtra(EXTRA_ID, identity[0]);
            if (request.getBooleanExtra(EXTRA_REQUEST_PROFILE, false))
                data.putExtra(EXTRA_NAME, identity[1]);
            if (request.getBooleanExtra(EXTRA_REQUEST_EMAIL, false))
                data.putExtra(EXTRA_MAIL, identity[2]);
            if (request.getStringExtra(EXTRA_SERVER_CLIENT_ID) != null)
                data.putExtra(EXTRA_ID_TOKEN, identity[3]);
            setResult(RESULT_OK, data);
        }
        // Closes at once with no screen shown; the real sign-in screen lets the user pick an
        // account.
        finish();
    }
}
