/*
 * Hosts an AccountView in a dialog fragment and relays origin settings, activity results, back
 * presses and purchase requests to it, using a Google sign-in client built in the constructor and
 * a Facebook callback manager passed in. Origin settings are held in fields while no view exists,
 * applied in onCreateView, and kept across recreation through the saved-state bundle. When a
 * purchase or a switch to one-time is requested with no view shown, a hidden AccountView is built,
 * a background thread polls it until it can buy, and the action then runs on the UI thread.
 */
package com.dordanor.Account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;

public class AccountController extends DordanorDialogFragment {
    public static final String ACCOUNT_FRAGMENT_TAG = "ACCOUNT";
    private CloudUploader mCloudUploader;
    private String mOrigin;
    private boolean mStartWithBenefits;
    private boolean mStartWithLogin;
    /**
     * An AccountView never attached to the dialog, made by buy or startSwitchToOneTime when no
     * view is shown; onActivityResult hands it one result and then clears it.
     */
    private AccountView mHiddenView;
    private CallbackManager mFBCallbackManager;
    private GoogleSignInClient mGoogleApiClient;

    public AccountController(BaseActivity ctx, CallbackManager fbCallbackManager){
        mCloudUploader = CloudUploader.getInstance();
        mFBCallbackManager = fbCallbackManager;

        // connect with google API
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestIdToken("YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .build();

        // The client asks for email, account id and an ID token, and is shared by every
        // AccountView this controller creates.
        mGoogleApiClient = GoogleSignIn.getClient(ctx, options);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog that the system recreated opens on the page it showed before.
        if (savedInstanceState != null)
            setOrigin(savedInstanceState.getString("Origin"), savedInstanceState.getBoolean("StartWithBenefits"), savedInstanceState.getBoolean("StartWithLogin"));
        AccountView view = new AccountView(getContext(), mCloudUploader, mFBCallbackManager,false, mGoogleApiClient);
        // Origin flags stored by setOrigin are applied only when an origin string was stored, so
        // the two booleans alone have no effect.
        if (mOrigin != null){
            view.setOrigin(mOrigin, mStartWithBenefits, mStartWithLogin);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView.
        outState.putString("Origin", mOrigin);
        outState.putBoolean("StartWithBenefits", mStartWithBenefits);
        outState.putBoolean("StartWithLogin", mStartWithLogin);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The shown view takes precedence; with no view and no hidden view the result is dropped.
        if (getView() != null) {
            AccountView view = (AccountView) getView();
            view.onActivityResult(requestCode, resultCode, data);
        }
        else if (mHiddenView != null) {
            mHiddenView.onActivityResult(requestCode, resultCode, data);
            // Clearing the hidden view means it serves a single result, and a later purchase
            // request without a shown view builds a new one.
            mHiddenView = null;
        }
    }

    //change status bar color to content background color
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // finally change the color
        window.setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
    }

    public void onStart() {
        super.onStart();

        // The cast holds because onCreateView returns an AccountView.
        Log.d("dev",  "account appear with origin: " + ((AccountView) getView()).getOrigin());
    }

    public void onStop() {
        ((AccountView) getView()).onDestroy();
        Log.d("dev",  "account disappear");
        super.onStop();
    }

    public void setOrigin(String origin, boolean startWithBenefits, boolean startWithLogin) {
        // Before the view exists the values wait in fields; afterwards they go straight to the
        // view and the fields are left unchanged.
        if (getView() == null) {
            mOrigin = origin;
            mStartWithBenefits = startWithBenefits;
            mStartWithLogin = startWithLogin;
        }
        else
            ((AccountView) getView()).setOrigin(origin, startWithBenefits, startWithLogin);
    }

    public boolean onBack() {
        return ((AccountView) getView()).onBackButton();
    }

    public void buy(final Activity context, final String productSKU) {
        if (getView() == null) {
            // Each call here builds a fresh hidden view and replaces any earlier one, whereas
            // startSwitchToOneTime reuses an existing one.
            mHiddenView = new AccountView(context, mCloudUploader, mFBCallbackManager,false, mGoogleApiClient);
            if (mOrigin != null)
                mHiddenView.setOrigin(mOrigin, mStartWithBenefits, mStartWithLogin);

            // wait till view is prepared and then buy
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checks readiness every 100 ms with no time limit; a view that becomes
                        // ready after 350 ms is seen on the fifth check, after four sleeps.
                        while (!mHiddenView.canBuy()) {
                            Thread.sleep(100);
                        }

                        // The purchase is posted to the activity's UI thread because the view must
                        // be touched there, not on this polling thread.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mHiddenView.doBuy(productSKU);
                            }
                        });
                    }
                    catch (Exception e) {}
                }
            });
            thread.start();
        }
        else
            ((AccountView)getView()).doBuy(productSKU);
    }

    public void startSwitchToOneTime(final Activity context) {
        final AccountView view = ((AccountView)getView());
        if (view == null){
            // An existing hidden view is reused, so its pending state is kept.
            if (mHiddenView == null) {
                mHiddenView = new AccountView(context, mCloudUploader, mFBCallbackManager,false, mGoogleApiClient);
                if (mOrigin != null)
                    mHiddenView.setOrigin(mOrigin, mStartWithBenefits, mStartWithLogin);
            }

            // wait till view is prepared and then switch
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The switch waits on the same canBuy readiness as a purchase.
                        while (!mHiddenView.canBuy()) {
                            Thread.sleep(100);
                        }

                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mHiddenView.startSwitchToOnetime();
                            }
                        });
                    }
                    catch (Exception e) {}
                }
            });
            thread.start();
        }
        else
            view.startSwitchToOnetime();
    }
}
