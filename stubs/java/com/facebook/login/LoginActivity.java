// Stands in for the Facebook login screen: it signs in the identity handed to
// LoginManager.setSignInIdentity and closes, or backs out when there is none.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] identity = LoginManager.sIdentity;
        if (identity == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra(LoginManager.EXTRA_ID, identity[0]);
            data.putExtra(LoginManager.EXTRA_NAME, identity[1]);
            data.putExtra(LoginManager.EXTRA_MAIL, identity[2]);
            data.putExtra(LoginManager.EXTRA_TOKEN, identity[3]);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
