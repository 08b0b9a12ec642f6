// Stands in for Play services' GoogleSignInApi: reads the answer of the sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInApi {

    /** The account the sign-in screen answered with; none when the user backed out. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(SignInHubActivity.EXTRA_ID))
            return new GoogleSignInResult(null);

        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_NAME),
                data.getStringExtra(SignInHubActivity.EXTRA_MAIL), data.getStringExtra(SignInHubActivity.EXTRA_ID_TOKEN)));
    }
}
