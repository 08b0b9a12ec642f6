// Stands in for the Facebook SDK's LoginManager. Login opens the stand-in Facebook screen
// (LoginActivity), which answers with the identity handed to setSignInIdentity, or backs out.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {
    static final String EXTRA_ID = "id";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_MAIL = "mail";
    static final String EXTRA_TOKEN = "token";

    private static LoginManager sInstance;

    /** The Facebook user who signs in on the login screen: id, name, mail, token; null backs out. */
    static volatile String[] sIdentity;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null)
            sInstance = new LoginManager();
        return sInstance;
    }

    /**
     * Sets who signs in on the Facebook screen from now on: the user's id, name, mail and token
     * (the token is also the user's token_for_business). A null id means nobody does, so logins
     * are cancelled.
     */
    public static void setSignInIdentity(String id, String name, String mail, String token) {
        sIdentity = id == null ? null : new String[] { id, name, mail, token };
    }

    /** The stand-in keeps no session between logins, so there is nothing to sign out of. */
    public void logOut() {
    }

    /**
     * Opens the Facebook screen for a result. The permissions are not looked at: the stand-in
     * screen gives the whole identity it holds.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    /** The callback gets the outcome of the login screen's result, once the activity hands it on. */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_TOKEN)) {
                            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                                    data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_NAME),
                                    data.getStringExtra(EXTRA_MAIL))));
                        } else {
                            // Any other result, an error included, becomes onCancel here; the SDK
                            // reports login errors through onError.
                            callback.onCancel();
                        }
                    }
                });
    }
}
