/*
 * Hosts the account and subscription screens inside a FrameLayout and moves between them as a
 * state machine: changeState builds a NataliTaliMemo from an inline JSON description (or from
 * UserProfile for settings and profile) plus a Toolbar, then swaps them in with an optional
 * animation. User actions arrive as string tags in doAction, which start login, signup,
 * password-reset and profile-edit flows that call CloudUploader on a new thread and post results
 * back through mMainThreadHandler to pick the next state. init binds the in-app billing service,
 * whose AccountServiceConnection loads product details, and doBuy launches purchases whose results
 * return through onActivityResult into afterPurchaseOk. Credentials captured before a purchase are
 * kept in the mPending* fields so the login can be replayed with the purchase data once payment
 * succeeds. Static helpers at the end show mail prompts, terms and the account summary, and decide
 * which features are locked for free users.
 */
package com.dordanor.Account;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.dd.plist.NSDictionary;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.GDPRForms;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The overridden getOrigin, doBuy, doAction and onActivityResult members have no FrameLayout
 * counterpart, so they are this view's side of the BenefitsProvider contract used by the benefits
 * screen; onActivityResult only runs if the host activity forwards its results here.
 */
public class AccountView extends FrameLayout implements NewBenefitsScreen.BenefitsProvider{
    /**
     * Threshold used by isSuperHeavyUser, which compares with a strict greater-than, so a user
     * counts as super heavy from 41 shots upwards.
     */
    static int SUPER_HEAVY_USER_SHOTS_COUNT = 40;
    /**
     * Request code handed to startIntentSenderForResult in doBuy; onActivityResult recognises
     * purchase results only by this value together with non-null data.
     */
    public static final int PURCHASE_REQ_CODE = 0x0000DEAD;
    /**
     * Request code for the Google sign-in activity started in doLoginGoogle; onActivityResult
     * routes results carrying it to performGoogleSignin.
     */
    private static final int INTENT_RESULT_GOOGLE_SIGN_IN = 445;

    /**
     * Each value selects what changeState builds: an inline JSON layout, a UserProfile memo or the
     * benefits screen; onBack maps some of them back to a predecessor state.
     */
    enum States{
        SHOW_BENEFITS,
        LOGIN,
        SIGNUP,
        USER_DETAILS,
        GIVE_PASSWORD,
        SETTINGS,
        GIVE_OTP,
        FORGOT_PASSWORD,
        AFTER_RESET_PASSWORD,
        AFTER_GENERATE_PASSWORD,
        AFTER_SIGNUP,
        SHOW_ACCOUNT,
        EDIT_USER_DETAILS,
        UNSUBSCRIBE,
    };

    /**
     * Picks how changeState brings in the new view; NONE swaps instantly, the others animate and
     * keep mDoingAnim true until the animation ends.
     */
    enum TransitionAnim
    {
        FADE,
        PUSH_IN,
        POP_OUT,
        NONE,
    };

    /**
     * Written by generateToolbar every time a toolbar is built, so it always describes the state
     * most recently entered; when true the toolbar button dismisses the whole "ACCOUNT" dialog
     * fragment instead of stepping back through onBack.
     */
    boolean mBackIsClose;

    /**
     * Receives the billing service binder requested in init, keeps it in mService and refreshes
     * the cached product details whenever the service connects.
     */
    private class AccountServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes canBuy report false until the service reconnects.
            mService = null;
        }

        /**
         * Ensures mProduct matches the SKU that findSKUtoBuy currently returns, fetching details
         * in the background when it does not, and also refreshes mOnetimeProduct during the same
         * fetch.
         */
        public void reloadProduct()
        {
            // The cached product is dropped when its productId differs, ignoring case, from the
            // SKU now chosen; the SKU depends on mOrigin and mOnBoardMode, so a new origin can
            // require a different product.
            if(null != mProduct)
            {
                if(null != mProduct && mProduct.optString("productId", "").compareToIgnoreCase(findSKUtoBuy()) != 0)
                {
                    mProduct = null;
                }
            }

            // A matching product is already cached, so no network query is needed.
            if(null != mProduct)
                return;

            // getSkuDetails is a blocking call on the billing service, so it runs on its own
            // thread; any exception, including a missing service, is only printed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle querySkus = new Bundle();
                        ArrayList<String> skuList = new ArrayList<> ();
                        skuList.add(findSKUtoBuy());
                        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                        // The product type is chosen by substring: a SKU containing "onetime" is
                        // queried as "inapp", anything else as "subs"; the check is
                        // case-sensitive.
                        String type = skuList.get(0).contains("onetime") ? "inapp" : "subs";
                        Bundle skuDetails = mService.getSkuDetails(3,
                                getContext().getPackageName(), type, querySkus);

                        int response = skuDetails.getInt("RESPONSE_CODE");
                        // A response code of 0 is the billing API's success value; on any other
                        // code mProduct stays null and the screen is not reloaded.
                        if (response == 0) {
                            ArrayList<String> responseList
                                    = skuDetails.getStringArrayList("DETAILS_LIST");

                            // Only one SKU is requested, so the list holds at most one entry and
                            // mProduct ends up as that entry's parsed JSON.
                            for (String thisResponse : responseList) {
                                mProduct = new JSONObject(thisResponse);
                            }

                            // View changes must happen on the main thread; the benefits screen is
                            // rebuilt only if the user is still on it, so a late reply does not
                            // pull them back there.
                            mMainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(mCurState == States.SHOW_BENEFITS && null != mProduct)
                                    {
                                        //reload view
                                        changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
                                    }
                                }
                            });
                        }

                        // A second query always fetches the one-time product as "inapp" so
                        // startSwitchToOnetime can show its price; it runs whether or not the
                        // first query succeeded.
                        querySkus = new Bundle();
                        skuList = new ArrayList<> ();
                        skuList.add(NewBenefitsScreen.SKU_ONETIME);
                        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                        skuDetails = mService.getSkuDetails(3,
                                getContext().getPackageName(), "inapp", querySkus);

                        response = skuDetails.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String> responseList
                                    = skuDetails.getStringArrayList("DETAILS_LIST");

                            for (String thisResponse : responseList) {
                                mOnetimeProduct = new JSONObject(thisResponse);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is wrapped first because reloadProduct and loadPrices both call through
            // mService.
            mService = IInAppBillingService.Stub.asInterface(service);
            reloadProduct();

            // If the benefits screen was built before the service connected, it gets its prices
            // now; changeState handles the opposite order.
            if(null != mNewBenefitsScreen)
                mNewBenefitsScreen.loadPrices(mService);
        }
    }

    /**
     * Set only after a Google sign-in that did not log into an existing account;
     * completeSignupAfterPay registers it and changeState uses it to label the signup type.
     * Cleared by clearPendingLogin and on entering LOGIN or SIGNUP.
     */
    String mGoogleToken;
    /**
     * Facebook business token kept the same way as mGoogleToken, for a Facebook login that did not
     * match an existing account; completeSignupAfterPay sends it as "FBBusinessToken".
     */
    String mFBToken;
    /**
     * Holds the profile photo URL from either the Facebook Graph response or the Google account,
     * and is uploaded with setUserPhoto after a successful login or signup.
     */
    String mFBPhoto;
    /**
     * Purchase data of an auto-renewing subscription found by checkExistingInapps; when set, doBuy
     * restores it through afterPurchaseOk instead of opening the store, and every login attempt
     * passes it to tryLogin.
     */
    String mSubscriptionPurchaseInfo;
    /**
     * Tag describing where the screen was opened from; it selects the SKU, toolbar layout, whether
     * several plans are offered, and is attached to analytics events. Defaults to "UNKNOWN", or
     * "ONBOARD" in onboarding mode.
     */
    String mOrigin;
    /**
     * Fixed at construction; in onboarding mode setOrigin always opens the benefits screen, the
     * toolbar never shows a back button and completing signup closes the tutorial instead.
     */
    boolean mOnBoardMode;
    /**
     * Updated by changeState before the new view is built, so code running during or after the
     * transition already sees the target state.
     */
    States mCurState;

    /**
     * Mail address shown in the login, signup, password and detail forms; updated when the user
     * types a mail and cleared on logout.
     */
    String mMail;
    /**
     * Phone number as returned by requestOTP or formatPhoneNumber; shown on the code-entry screen
     * and sent with the code in the "LOGIN_OTP" action.
     */
    String mPhone;

    /**
     * The six pending fields are filled only when a login meets an account without an active plan
     * and the user chooses to activate; afterPurchaseOk replays them into doLogin with the new
     * purchase data. Cleared by clearPendingLogin.
     */
    String mPendingFBToken;
    String mPendingGoogleToken;
    String mPendingLoginMail;
    String mPendingLoginPassword;
    String mPendingLoginPhone;
    String mPendingLoginOTP;
    /**
     * Details of the one-time product, loaded by reloadProduct; while null, startSwitchToOnetime
     * does nothing.
     */
    JSONObject mOnetimeProduct;

    /**
     * True while refreshUserStats counts albums on a background thread; it blocks a second refresh
     * and makes doLogout wait before logging out.
     */
    boolean mRefreshingStats;

    /**
     * Facebook's callback manager, supplied by the host, which must feed it activity results so
     * the callback registered in initFBCallbacks fires.
     */
    CallbackManager mFBCallbackManager;
    FragmentManager mFragmentManager;
    /**
     * True from the moment changeState starts an animated swap until its end action runs; several
     * actions that push a new screen are ignored meanwhile so two transitions cannot overlap.
     */
    boolean mDoingAnim;
    /**
     * Created in init on the constructing thread; background work posts every view change through
     * it.
     */
    Handler mMainThreadHandler;
    /**
     * Toolbar currently on screen, paired with mCurView; both are replaced together when a
     * transition finishes.
     */
    Toolbar mCurBackBtn;
    NataliTaliMemo mCurView;

    /**
     * The benefits screen built for the most recent SHOW_BENEFITS state; kept so
     * onServiceConnected can hand it the billing service once it connects.
     */
    NewBenefitsScreen mNewBenefitsScreen;

    /**
     * A single connection object is used for both bindService and unbindService so onDestroy can
     * release the same binding.
     */
    AccountServiceConnection mServiceConn = new AccountServiceConnection();
    /**
     * Null until the billing service connects and again after it disconnects; canBuy and price
     * loading depend on it.
     */
    IInAppBillingService mService;
    GoogleSignInClient mGoogleApiClient;
    /**
     * Store details for the SKU from findSKUtoBuy, parsed from the billing service's JSON;
     * reloadProduct invalidates it when the SKU changes.
     */
    JSONObject mProduct;
    CloudUploader mCloudUploader;

    /**
     * SKU of the last purchase started in doBuy; read afterwards to build fallback purchase info
     * and to tag analytics, with "UNKNOWN" substituted when it is null.
     */
    String mLastPurchaseSKU;
    /**
     * Holds "AlbumsCount" and "PhotosCount" produced by refreshUserStats for the profile screen.
     */
    NSDictionary mUserStats;

    /**
     * The context is cast to FragmentActivity here and to Activity, BaseActivity and
     * BaseMainActivity elsewhere, so it must be an activity of the app's base type.
     */
    public AccountView(Context context, CloudUploader cloudUploader, CallbackManager fbCallbackMgr, boolean onBoardMode,
                       GoogleSignInClient googleApiClient)
    {
        super(context);
        mCloudUploader = cloudUploader;
        mFBCallbackManager = fbCallbackMgr;
        mOrigin = "UNKNOWN";
        mOnBoardMode = onBoardMode;
        mGoogleApiClient = googleApiClient;
        if(onBoardMode)
            mOrigin = "ONBOARD";

        // The fragment manager is fetched once and reused to find the "ACCOUNT" dialog and to show
        // popups and the loading indicator.
        mFragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        // init must run before any state change because it creates mMainThreadHandler and
        // mUserStats.
        init();
    }

    /**
     * Chooses the first screen; the branches are tested in order and the first match wins. For
     * example, origin "TAB" with shouldShowAccountIfLoggedin true and an active login, without
     * "TO_ONETIME" in the origin, falls to the last branch, which refreshes stats and opens SIGNUP
     * or SHOW_ACCOUNT.
     */
    public void setOrigin(String origin, boolean shouldShowAccountIfLoggedin, boolean forceShowLogin){
        mOrigin = origin;
        // Reload the stored mail so forms built afterwards start from the current account.
        mMail = CloudUploader.getUserMail();
        if(mOnBoardMode) {
            changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
            return;
        }
        else if(origin.equalsIgnoreCase("SETTINGS")) {
            changeState(States.SETTINGS, TransitionAnim.NONE);
            return;
        }
        else if(origin.equalsIgnoreCase("ONBOARD_COMPLETE") && CloudUploader.isLoggedIn()) {
            changeState(States.LOGIN, TransitionAnim.NONE);
            return;
        }
        else if(forceShowLogin)
        {
            changeState(States.LOGIN, TransitionAnim.NONE);
        }
        else if(shouldShowAccountIfLoggedin && (!CloudUploader.isLoggedIn() || CloudUploader.isExpired()))
        {
            changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
        }
        else if(shouldShowAccountIfLoggedin && origin.contains("TO_ONETIME"))
        {
            changeState(States.SHOW_BENEFITS, TransitionAnim.NONE);
        }
        else {
            refreshUserStats();
            // A logged-in, active user with no mail, phone or Facebook name on record is sent to
            // finish registration, except in the mini app.
            if(CloudUploader.isLoggedIn() && !CloudUploader.isExpired() && !isUserSignupComplete(mCloudUploader) && !Application.get().isMiniApp())
                changeState(States.SIGNUP, TransitionAnim.NONE);
            else
                changeState(States.SHOW_ACCOUNT, TransitionAnim.NONE);
        }
    }

    @Override
    public String getOrigin(){
        return mOrigin;
    }

    /**
     * Returns true when the back press was consumed; when the toolbar for the current state is a
     * close button, the whole "ACCOUNT" dialog is dismissed.
     */
    public boolean onBackButton()
    {
        if(mBackIsClose) {
            DialogFragment frag = (DialogFragment) mFragmentManager.findFragmentByTag("ACCOUNT");
            frag.dismiss();
            return true;
        }

        return onBack();
    }

    /**
     * Maps the current state to the screen back leads to; SHOW_ACCOUNT returns false so the caller
     * can handle the press, while states without a mapping, such as SIGNUP or AFTER_SIGNUP,
     * consume it and stay put.
     */
    boolean onBack()
    {
        if(mCurState == States.LOGIN)
        {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        }
        else if(mCurState == States.SHOW_ACCOUNT)
        {
            return false;
        }
        else if(mCurState == States.SETTINGS)
        {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        }
        else if(mCurState == States.FORGOT_PASSWORD)
        {
            changeState(States.GIVE_PASSWORD, TransitionAnim.POP_OUT);
        }
        else if(mCurState == States.GIVE_PASSWORD || mCurState == States.GIVE_OTP)
        {
            changeState(States.LOGIN, TransitionAnim.FADE);
        }
        else if(mCurState == States.USER_DETAILS)
        {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        }
        else if(mCurState == States.SHOW_BENEFITS)
        {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        }
        else if(mCurState == States.UNSUBSCRIBE)
        {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        }
        else if(mCurState == States.EDIT_USER_DETAILS)
        {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
        }

        return true;
    }

    /**
     * Signup counts as complete with any mail or phone, or a Facebook name longer than one
     * character; a one-character name does not count.
     */
    public static boolean isUserSignupComplete(CloudUploader cloudUploader)
    {
        return CloudUploader.getUserMail().length() != 0
                || cloudUploader.getUserPhone().length() != 0
                || CloudUploader.getUserFBName().length() > 1;
    }

    /**
     * Only the length is checked: "12345" passes, "1234" and empty or null fail; digits and
     * formatting are left to formatPhoneNumber.
     */
    public static final boolean isValidPhone(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return target.length() >= 5;
        }
    }

    /**
     * Uses Android's EMAIL_ADDRESS pattern; empty or null input is rejected before matching.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Builds an update holding only changed fields; names are compared ignoring case, so turning
     * "john" into "John" is not sent, and an empty password means no change.
     */
    void performChangeUserDetails(String firstName, String lastName, String passwordChange, boolean showPopupOnError)
    {
        try {
            JSONObject updateUserInfo = new JSONObject();
            if (firstName.length() > 0 && !firstName.equalsIgnoreCase(CloudUploader.getUserFirstName()))
                updateUserInfo.put("FirstName", firstName);

            if (lastName.length() > 0 && !lastName.equalsIgnoreCase(CloudUploader.getUserLastName()))
                updateUserInfo.put("LastName", lastName);

            if(passwordChange.length() > 0)
                updateUserInfo.put("Password", passwordChange);

            // With nothing to change and no popup wanted, it simply goes back; callers passing
            // true, as afterChangeUserDetails does, always reach the upload and the "Saved"
            // message.
            if(updateUserInfo.length() == 0 && !showPopupOnError)
            {
                onBack();
                return;
            }

            // The upload runs asynchronously, so the state changes right away without waiting for
            // the server.
            mCloudUploader.updateUserDetailsAsync(updateUserInfo);
            changeState(States.SHOW_ACCOUNT, TransitionAnim.POP_OUT);
            // The progress indicator opened by afterChangeUserDetails is closed after a 100 ms
            // delay, once the state change has begun, and then the auto-disappearing confirmation
            // is shown.
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    actualCloseProgress();
                    PopupMessageDialogFragment.showAutoDisappearingMessage((AppCompatActivity) (getContext()), "main/done", "Saved");
                }
            }, 100);
        }catch(Exception e){
            Log.d("jdoe", e.toString());
        }
    }

    /**
     * Validates the non-empty mail and phone on the main thread, then on a worker thread formats
     * the phone and attempts each changed value before applying name and password through
     * performChangeUserDetails.
     */
    void afterChangeUserDetails(final String mail, final String firstName, final String lastName, final String passwordChange, final String phone, final String countryCode)
    {
        // Empty fields are allowed and mean "leave unchanged"; only non-empty ones must be valid.
        if(phone.length() > 0 && !isValidPhone(phone))
        {
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                    "Something isn’t quite right with the number you entered. Please try again.");
            return;
        }

        if(mail.length() > 0 && !isValidEmail(mail))
        {
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                    "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String formattedPhone = "";
                    if(phone.length() > 0)
                        formattedPhone = mCloudUploader.formatPhoneNumber(phone, countryCode);

                    CloudUploader.ChangeMailResult mailRes = CloudUploader.ChangeMailResult.OK;
                    CloudUploader.ChangePhoneResult phoneRes = CloudUploader.ChangePhoneResult.OK;
                    // A mail equal to mMail, ignoring case, is not sent; the phone is compared
                    // after formatting so differently typed forms of the stored number are not
                    // resent.
                    if (mail.length() > 0 && !mail.equalsIgnoreCase(mMail))
                        mailRes = mCloudUploader.tryChangeUserMail(mail);

                    if (formattedPhone.length() > 0 && !formattedPhone.equalsIgnoreCase(mCloudUploader.getUserPhone()))
                        phoneRes = mCloudUploader.tryChangeUserPhone(formattedPhone);

                    // Both changes are attempted before either result is inspected; the mail
                    // result is reported first, so a phone change can already have gone through
                    // when a mail error is shown.
                    final CloudUploader.ChangeMailResult changeOkMail = mailRes;
                    final CloudUploader.ChangePhoneResult changeOkPhone = phoneRes;
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            if(changeOkMail != CloudUploader.ChangeMailResult.OK)
                                PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                                        "The e-mail address you provided is already registered. If it's your account you can try to log in with this address.");
                            else if(changeOkPhone != CloudUploader.ChangePhoneResult.OK)
                                PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                                        "The phone number you provided is already registered. If it's your account you can try to log in with this number.");
                            else
                            {
                                performChangeUserDetails(firstName, lastName, passwordChange, true);
                            }
                        }
                    });
                }
                catch(Exception e)
                {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                            e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Works in two passes: with a mail it first saves the mail through changeUserMail, whose
     * success callback calls this method again with null mail; that second pass uploads the names
     * and shows AFTER_SIGNUP. If the mail is refused, the callback never runs and the user stays
     * on the form.
     */
    void afterFillUserDetailsWithPhone(String mail, String firstName, String lastName)
    {
        try {
            if(null != mail && mail.length() > 0)
            {
                changeUserMail((FragmentActivity)getContext(), mCloudUploader, mail, new Runnable() {
                    @Override
                    public void run() {
                        mMail = mail;
                        afterFillUserDetailsWithPhone(null, firstName, lastName);
                    }
                });
                return;
            }

            JSONObject updateUserInfo = new JSONObject();
            updateUserInfo.put("FirstName", firstName);
            updateUserInfo.put("LastName", lastName);
            mCloudUploader.updateUserDetailsAsync(updateUserInfo);

            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        }catch(Exception e){
            Log.d("jdoe", e.toString());
        }
    }

    /**
     * Used by the mail-signup form, where the mail is already stored; it uploads names and
     * password asynchronously and moves on to the completion screen at once.
     */
    void afterFillUserDetails(String mail, String firstName, String lastName, String password)
    {
        try {
            JSONObject updateUserInfo = new JSONObject();
            updateUserInfo.put("FirstName", firstName);
            updateUserInfo.put("LastName", lastName);
            updateUserInfo.put("Password", password);
            mCloudUploader.updateUserDetailsAsync(updateUserInfo);

            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        }catch(Exception e){
            Log.d("jdoe", e.toString());
        }
    }

    /**
     * Shown when the mail belongs to an account without a password, or one linked to Facebook; the
     * second button starts doResetPassword with hadPassword false, which leads to
     * AFTER_GENERATE_PASSWORD.
     */
    void showNoPasswordPopup(final String mail)
    {
        EventLogger.logEvent("ACCOUNT_EMAIL_EXIST_NO_PASSWORD");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                PopupMessageDialogFragment.show(mFragmentManager, "NoPassword",
                        "main/cloud_backup",
                        "Join Dordanor",
                        "Your email is associated with Dordanor on another device.<br><br>" +
                                "Please open the app on that other device to join Dordanor and continue.",
                        "OK. Got it.",
                        "I can’t access my other device", null, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doResetPassword(mail, false);
                            }
                        });
            }
        });
    }

    /**
     * Login by phone: requestOTP returns the number it sent the code to, or null when no account
     * uses it; a non-null result is kept in mPhone and the code-entry screen opens.
     */
    void loginWithPhone(final String phone, final String countryCode)
    {
        if(!isValidPhone(phone))
        {
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                    "Something isn’t quite right with the number you entered. Please try again.");
            return;
        }

        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread because requestOTP is a network call; all view changes
                // are posted back to the main thread.
                try {
                    EventLogger.logEvent("ACCOUNT_REQUEST_OTP", "Country", countryCode);
                    mPhone = mCloudUploader.requestOTP(phone, countryCode);
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();

                            if(mPhone != null)
                                changeState(States.GIVE_OTP, TransitionAnim.FADE);
                            else
                                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(),
                                        "We looked everywhere and couldn't find any accounts associated with this phone number. Please double check the number or maybe you used another method to sign up like your email or Facebook account? Try that.");
                        }
                    });
                }
                catch(Exception e)
                {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                            e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Signup by phone: the formatted number is tried as the account's phone; on OK signup
     * continues, and on PHONE_EXISTS a code is requested so the owner of that number logs in with
     * it instead.
     */
    void gotPhoneNumber(final String phone, final String countryCode)
    {
        if(!isValidPhone(phone))
        {
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                    "Something isn’t quite right with the number you entered. Please try again.");
            return;
        }

        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String formattedPhone = mCloudUploader.formatPhoneNumber(phone, countryCode);
                    // Stored before the attempt so the code-entry screen and the "LOGIN_OTP"
                    // action use the formatted number.
                    mPhone = formattedPhone;
                    CloudUploader.ChangePhoneResult phoneRes;
                    phoneRes = mCloudUploader.tryChangeUserPhone(formattedPhone);
                    if(phoneRes == CloudUploader.ChangePhoneResult.OK)
                    {
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                closeProgress();
                                // A logged-in user only needs to finish registration; otherwise a
                                // plan has to be bought first.
                                if(CloudUploader.isLoggedIn())
                                    completeSignupAfterPay();
                                else
                                    changeState(States.SHOW_BENEFITS, TransitionAnim.FADE);
                            }
                        });
                    }
                    else if(phoneRes == CloudUploader.ChangePhoneResult.PHONE_EXISTS)
                    {
                        mCloudUploader.requestOTP(phone, countryCode);
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                closeProgress();
                                changeState(States.GIVE_OTP, TransitionAnim.FADE);
                            }
                        });
                    }
                }
                catch(Exception e)
                {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                            e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Login by mail: after validation it checks that an account uses the mail and asks for the
     * password; nothing is logged in until "DO_LOGIN".
     */
    void loginWithMail(final String mail)
    {
        if(!isValidEmail(mail))
        {
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                    "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        // Entering the mail already stored for this install shows the expired-account prompt,
        // whose confirm button leads to the plans.
        if(CloudUploader.getUserMail().equalsIgnoreCase(mail))
        {
            PopupMessageDialogFragment.show(((FragmentActivity)getContext()).getSupportFragmentManager(),
                    "AccountExpired",
                    "main/cloud_backup",
                    "Activate your account",
                    "Your account has expired. You would need to upgrade to an account in order to continue.",
                    "Upgrade & activate account",
                    "No thanks, maybe later",
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
                        }
                    });

            return;
        }

        // Stored before the lookup so the password screen shows the address in its read-only
        // field.
        mMail = mail;
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean mailExists = mCloudUploader.checkEmailExists(mail);

                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            if(mailExists)
                                changeState(States.GIVE_PASSWORD, TransitionAnim.FADE);
                            else
                                PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                                        "We looked everywhere and couldn't find any accounts associated with this email. Please double check the address or maybe you used another method to sign up like your phone number or Facebook account? Try that.");
                        }
                    });
                }
                catch(Exception e)
                {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                            e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Signup by mail: tries to attach the mail to the current account and chooses the next step
     * from the result.
     */
    void gotMailAddress(final String mail)
    {
        if(!isValidEmail(mail))
        {
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                    "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        mMail = mail;
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CloudUploader.ChangeMailResult changeRes;
                    changeRes = mCloudUploader.tryChangeUserMail(mMail);
                    final CloudUploader.ChangeMailResult changeOk = changeRes;
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            // OK continues signup like the phone path; an existing account with a
                            // password leads to password entry, while accounts without a password
                            // or tied to Facebook get the no-password popup.
                            if(changeOk == CloudUploader.ChangeMailResult.OK)
                            {
                                //it's available!
                                if(CloudUploader.isLoggedIn())
                                    completeSignupAfterPay();
                                else
                                    changeState(States.SHOW_BENEFITS, TransitionAnim.FADE);
                            }
                            else if(changeOk == CloudUploader.ChangeMailResult.MAIL_EXISTS_WITH_PASSWORD)
                            {
                                changeState(States.GIVE_PASSWORD, TransitionAnim.FADE);
                            }
                            else if(changeOk == CloudUploader.ChangeMailResult.MAIL_EXISTS_NO_PASSWORD)
                            {
                                showNoPasswordPopup(mail);
                            }
                            else if(changeOk == CloudUploader.ChangeMailResult.MAIL_ASSOCIATED_WITH_FB) {
                                showNoPasswordPopup(mail);
                            }
                        }
                    });
                }
                catch(Exception e)
                {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                            e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Always posts, even from the main thread, so the loading fragment is added after the current
     * work finishes.
     */
    public void showProgress()
    {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                LoadingFragment.showLoading(mFragmentManager);
            }
        });
    }

    /**
     * Closes directly when already on the main looper, else posts; this lets worker threads call
     * it safely.
     */
    public void closeProgress()
    {
        if(mMainThreadHandler.getLooper() == Looper.myLooper())
        {
            actualCloseProgress();
        }
        else {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    actualCloseProgress();
                }
            });
        }
    }

    private void actualCloseProgress()
    {
        LoadingFragment.closeLoading(mFragmentManager);
    }

    /**
     * Logs out on a worker thread, first polling every 100 ms until a running stats refresh
     * finishes so the logout does not race with album counting.
     */
    void doLogout() {
        showProgress();
        clearPendingLogin();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while(mRefreshingStats)
                        Thread.sleep(100);

                    mCloudUploader.logout();
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            // After logout the album counts are recomputed and the stored mail
                            // forgotten, then the login screen replaces the profile.
                            refreshUserStats();
                            mMail = "";
                            changeState(States.LOGIN, TransitionAnim.FADE);
                        }
                    });
                }
                catch(Exception e)
                {
                    Log.d("jdoe", e.toString());
                }
            }
        }).start();
    }

    /**
     * The progress shown here is closed by the Facebook callbacks in initFBCallbacks; logging out
     * of Facebook first makes the next login start from a fresh session.
     */
    void doLoginFB()
    {
        showProgress();
        EventLogger.logEvent("LOGIN_FACEBOOK");
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions((Activity)getContext(), Arrays.asList("public_profile"));
    }

    /**
     * Signing out first makes the account chooser appear instead of silently reusing the last
     * account; the result comes back through onActivityResult with INTENT_RESULT_GOOGLE_SIGN_IN.
     */
    void doLoginGoogle()
    {
        EventLogger.logEvent("LOGIN_GOOGLE");
        mGoogleApiClient.signOut();
        Intent signInIntent = mGoogleApiClient.getSignInIntent();
        ((BaseActivity)getContext()).startActivityForResult(signInIntent, INTENT_RESULT_GOOGLE_SIGN_IN);
    }

    /**
     * Handles a login that matched an account without an active plan: it builds the activation
     * message and, if the user agrees, stores the credentials for replay after purchase.
     */
    void doLoginNoCloud(final String mail, final String password, final String fbBusinessToken, final String googleToken, final String phoneNumber, final String otp, JSONObject userTemporary)
    {
        EventLogger.logEvent("ACCOUNT_LOCKED");
        // The count comes from "User"/"RealExtractedCount" in the object tryLogin filled; parse
        // errors keep it at 0.
        int photoCount = 0;
        try {
            if (userTemporary != null) {
                JSONObject userInfo = userTemporary.optJSONObject("User");
                if (userInfo != null)
                    photoCount = userInfo.optInt("RealExtractedCount", 0);
            }
        }catch(Exception e){}

        final String text;
        // More than 5 photos, for example 12, gives the message "Want to access your 12 photos?…";
        // 5 or fewer gives the generic inactive-account text.
        if(photoCount > 5)
        {
            EventLogger.logEvent("ACCOUNT_LOCKED_SHOW_REACTIVATE", "PhotosCount", photoCount);
            text = StringsLocalizer.localize("Want to access your %d photos? Please activate your Dordanor account.", photoCount);
        }
        else
        {
            text = "Looks like you had a Dordanor account in the past, but it's no longer active. Please join Dordanor to access your photos and to enjoy all the extra perks.";
        }

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                PopupMessageDialogFragment.show(mFragmentManager, "ActivateAccount",
                        "main/cloud_backup",
                        "Activate your account",
                        text,
                        "Activate my account",
                        "No thanks, maybe later",
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Saving the credentials and setting the origin to "LOGIN" lets
                                // afterPurchaseOk finish the login with the new purchase; nothing
                                // is saved if the user declines.
                                mPendingLoginMail = mail;
                                mPendingLoginPassword = password;
                                mPendingFBToken = fbBusinessToken;
                                mPendingGoogleToken = googleToken;
                                mPendingLoginPhone = phoneNumber;
                                mPendingLoginOTP = otp;
                                mOrigin = "LOGIN";
                                changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
                            }
                        });
            }
        });
    }

    /**
     * Shared login for every method: unused credentials are null and purchaseInfo, when present,
     * goes with the attempt. The keyboard is hidden first so it does not stay over the next
     * screen.
     */
    void doLogin(final String mail, final String password, final String fbBusinessToken, final String googleToken, final String phoneNumber, final String otp, final String purchaseInfo)
    {
        showProgress();
        mCurView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        EventLogger.logEvent("ACCOUNT_LOGIN_ATTEMPT");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // tryLogin fills this object, and doLoginNoCloud reads the user's photo count
                    // from it.
                    JSONObject userTemporary = new JSONObject();

                    final CloudUploader.LoginResult loginResult = mCloudUploader.tryLogin(mail, password, fbBusinessToken, googleToken, phoneNumber, otp, purchaseInfo, userTemporary);

                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();

                            // LOGIN_OK opens the profile and recounts photos; other results show
                            // an error or the activation prompt, and any result not listed only
                            // closes the progress indicator.
                            if(loginResult == CloudUploader.LoginResult.LOGIN_OK)
                            {
                                changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                                refreshUserStats();
                            }
                            else if(loginResult == CloudUploader.LoginResult.LOGIN_ERROR_BAD_PASSWORD)
                            {
                                EventLogger.logEvent("ACCOUNT_LOGIN_INCORRECT_PASSWORD");
                                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(),
                                        "Incorrect password");
                            }
                            else if(loginResult == CloudUploader.LoginResult.LOGIN_ERROR_BAD_OTP)
                            {
                                EventLogger.logEvent("ACCOUNT_LOGIN_INCORRECT_OTP");
                                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(),
                                        "This doesn’t match the code we just sent you. Please re-check the code in your messages app.");
                            }
                            else if(loginResult == CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD)
                            {
                                //the user exists but the cloud no longer
                                doLoginNoCloud(mail, password, fbBusinessToken, googleToken, phoneNumber, otp, userTemporary);
                            }
                            else if(loginResult == CloudUploader.LoginResult.LOGIN_ERROR_BLOCKED) {
                                EventLogger.logEvent("ACCOUNT_LOGIN_BLOCKED");
                                PopupMessageDialogFragment.showErrorMessage((Activity) getContext(),
                                        "User locked. Too many failed login attempts. Please contact Dordanor support");
                            }
                        }
                    });
                }
                catch(Exception e)
                {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                            e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Asks before logging out; a null "BytesLeft" in the upload status means no backup is running,
     * so the plain warning is enough, otherwise the user is warned that photos may be lost.
     */
    void logout() {
        JSONObject status = mCloudUploader.getUploadStatus();
        OnClickListener pThis = new OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogout();
            }
        };

        if(status.isNull("BytesLeft")) {
            PopupMessageDialogFragment.show(mFragmentManager, "DIALOG",
                    "main/log_out",
                    "Log out?",
                    "If you log out all Dordanor photos on your device will be cleared.<br><br><b>But don’t worry:</b> your photos are secure. You’ll be able to restore them next time you log in to Dordanor.",
                    "OK, log me out",
                    "Close", pThis);
        }
        else
        {
            // In this variant null comes before the listener, so doLogout is wired to a different
            // argument than in the plain dialog, matching the "Log me out anyway" label rather
            // than the first button.
            PopupMessageDialogFragment.show(mFragmentManager, "DIALOG",
                    "main/log_out",
                    "Log out?",
                    "Backup is still in progress. If you log out now you may " +
                            "lose all your Dordanor photos for good.<br><br>Since logging out clears all Dordanor photos from your " +
                            "device, we recommend waiting until backup is complete.",
                    "Wait until backup is complete",
                    "Log me out anyway", null, pThis);
        }
    }

    /**
     * Sends a reset request for the mail; hadPassword decides the confirmation:
     * AFTER_RESET_PASSWORD for a forgotten password, AFTER_GENERATE_PASSWORD when the account
     * never had one.
     */
    void doResetPassword(final String mail, final boolean hadPassword)
    {
        String email = mail;

        if(!isValidEmail(email))
        {
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                    "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mCloudUploader.resetPassword(mail);
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            if(hadPassword)
                                changeState(States.AFTER_RESET_PASSWORD, TransitionAnim.PUSH_IN);
                            else
                                changeState(States.AFTER_GENERATE_PASSWORD, TransitionAnim.PUSH_IN);
                        }
                    });
                }
                catch(Exception e)
                {
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                            e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Chooses the step after a successful payment or an accepted mail or phone; branches are
     * tested in order. For example, a Facebook signup outside onboarding and the mini app uploads
     * the token and photo and shows AFTER_SIGNUP, while an account with only a mail goes to
     * USER_DETAILS for names and password.
     */
    void completeSignupAfterPay()
    {
        if(mOnBoardMode) {
            ((BaseMainActivity) getContext()).closeTutorial();
        }
        else if(Application.get().isMiniApp()){
            // In the mini app there is no further signup; the account dialog is dismissed if
            // present.
            DialogFragment frag = (DialogFragment) mFragmentManager.findFragmentByTag("ACCOUNT");
            if(frag != null)
                frag.dismiss();
        }
        else if(mFBToken != null)
        {
            // A JSONException from put is ignored, so an empty update may be sent.
            JSONObject updateUserInfo = new JSONObject();
            try {
                updateUserInfo.put("FBBusinessToken", mFBToken);
            }catch(Exception e){}

            if(mFBPhoto != null)
                mCloudUploader.setUserPhoto(mFBPhoto);

            mCloudUploader.updateUserDetailsAsync(updateUserInfo);
            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        }
        else if(mGoogleToken != null){
            if(mFBPhoto != null)
                mCloudUploader.setUserPhoto(mFBPhoto);
            mCloudUploader.registerGoogleToken(mGoogleToken);
            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        }
        else if(CloudUploader.getUserMail().length() > 0)
        {
            changeState(States.USER_DETAILS, TransitionAnim.PUSH_IN);
        }
        else if(mCloudUploader.getUserPhone().length() > 0)
        {
            changeState(States.USER_DETAILS, TransitionAnim.PUSH_IN);
        }
        else {
            changeState(States.SIGNUP, TransitionAnim.PUSH_IN);
        }
    }

    /**
     * Runs after a store purchase succeeds or an existing subscription is restored; a pending
     * login is replayed first, checked in this order: mail with password, Facebook token, Google
     * token, phone with code.
     */
    void afterPurchaseOk(String purchaseInfo)
    {
        if(null != mPendingLoginMail && null != mPendingLoginPassword)
        {
            doLogin(mPendingLoginMail, mPendingLoginPassword, null, null, null, null, purchaseInfo);
            return;
        }
        else if(null != mPendingFBToken)
        {
            doLogin(mPendingLoginMail, null, mPendingFBToken, null, null, null, purchaseInfo);
            return;
        }
        else if(null != mPendingGoogleToken){
            doLogin(mPendingLoginMail, null, null, mPendingGoogleToken, null, null, purchaseInfo);
            return;
        }
        else if(null != mPendingLoginPhone && null != mPendingLoginOTP)
        {
            doLogin(null, null, null, null, mPendingLoginPhone, mPendingLoginOTP, purchaseInfo);
            return;
        }

        // Both flags are computed before updateUserPlan, so they describe the account as it was
        // before the new plan is applied.
        boolean needToFinishSignup = CloudUploader.isLoggedIn() && CloudUploader.isExpired();
        if(null == mLastPurchaseSKU)
            mLastPurchaseSKU = "UNKNOWN";

        // Without store data a minimal record is built from the SKU, for example "sku_onetime"
        // gives { "productId" : "SKU_ONETIME" }.
        if(null == purchaseInfo)
            purchaseInfo = "{ \"productId\" : \"" + mLastPurchaseSKU.toUpperCase() + "\" }" ;
        // An active subscriber who just bought a one-time plan is told to cancel the recurring
        // subscription, since both would otherwise stay active.
        boolean needToManageSubscriptions = CloudUploader.isLoggedIn() && !CloudUploader.isExpired() && mLastPurchaseSKU.toUpperCase().contains("ONETIME");
        mCloudUploader.updateUserPlan(purchaseInfo);

        if(needToFinishSignup)
        {
            changeState(States.AFTER_SIGNUP, TransitionAnim.PUSH_IN);
        }
        else if(needToManageSubscriptions)
        {
            PopupMessageDialogFragment.show(mFragmentManager, "DIALOG",
                    Application.get().getAssetsProvider().getMainAppIcon(),
                    "Here’s what to do next",
                    "Please cancel your recurring subscription (to avoid having multiple plans).<br>" +
                            "Simply go to your subscription management section and cancel your recurring subscription. " +
                            "This will leave you with a single (One-Time) active plan.",
                    "Manage your subscriptions",
                    "Close", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.goToManageSubscription(getContext());
                        }
                    });

            // The profile is shown after one second and rebuilt at five seconds if still visible,
            // so it can reflect the plan once the server has updated.
            mMainThreadHandler.postDelayed(new Runnable() {
                public void run() {
                    changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                }
            }, 1000);
            mMainThreadHandler.postDelayed(new Runnable() {
                public void run() {
                    if(mCurState == States.SHOW_ACCOUNT)
                        changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                }
            }, 5000);
        }
        else
            completeSignupAfterPay();
    }

    /**
     * Delegates to the application, which picks the SKU from the origin and onboarding mode;
     * reloadProduct and the "DO_BUY" action rely on it.
     */
    String findSKUtoBuy()
    {
        return Application.get().findSKUtoBuy(mOrigin, mOnBoardMode);
    }

    /**
     * Purchases need the bound billing service, so buying is possible only between connect and
     * disconnect.
     */
    public boolean canBuy()
    {
        return mService != null;
    }

    /**
     * Starts a purchase of the given SKU, or restores the known subscription instead. The GDPR
     * form, when required, is shown first and calls doBuy again with the same SKU once completed.
     */
    @Override
    public void doBuy(final String subscriptionSKU) {
        try {
            if(GDPRForms.needToShowGDPRForm(mCloudUploader)) {
                GDPRForms.showGDPRForm((BaseActivity)getContext(), true,
                                       new Runnable() {
                                           @Override
                                           public void run() {
                                               doBuy(subscriptionSKU);
                                           }
                                       });
            }
            else if(null != mSubscriptionPurchaseInfo)
            {
                EventLogger.logEvent("SUBSCRIBE_RESTORE_PURCHASE", "Origin", mOrigin);
                afterPurchaseOk(mSubscriptionPurchaseInfo);
            }
            else {
                EventLogger.logEvent("SUBSCRIPTION_START_PURCHASE", "Origin", mOrigin, "ProductSKU", subscriptionSKU);
                if(mOrigin.equals("ONBOARD"))
                    EventLogger.logEvent("DORDANOR_POWER_EVENT");

                // The buy intent comes from billing API version 3; any exception, including a null
                // mService, ends in the catch block and is shown as an error popup.
                Bundle buyIntentBundle = mService.getBuyIntent(3, getContext().getPackageName(),
                        subscriptionSKU, "subs", "jdoe");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Remembered before the store opens because onActivityResult and afterPurchaseOk
                // read it to label the purchase.
                mLastPurchaseSKU = subscriptionSKU;
                ((Activity) getContext()).startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQ_CODE, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            }
        }catch(Exception e){
            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                    e.getLocalizedMessage());
        }
    }

    /**
     * Opens the app's store page through a market URI; failure, for example on a device without a
     * store app, is only logged.
     */
    public static void goToPlayStore(Context context)
    {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        }catch(Exception e){
            Log.d("jdoe", e.toString());
        }
    }

    /**
     * Shows a popup offering the one-time plan at its store price; the confirm button buys
     * SKU_ONETIME through doBuy.
     */
    void startSwitchToOnetime()
    {
        EventLogger.logEvent("SUBSCRIBE_START_SWITCH_TO_ONETIME");
        if(null == mOnetimeProduct)
            return;

        String freqStr = NataliTaliMemo.safeString(StringsLocalizer.localize("Switch to One-Time for {PRICE}"));
        String priceStr = "-";
        try
        {
            // Store prices are in micros, so 29990000 becomes 29.99, then formatted with the
            // product's currency in the device locale; any parse failure leaves the price as "-".
            double price = Double.parseDouble(mOnetimeProduct.getString("price_amount_micros")) / 1000000.0f;
            Currency currency = Currency.getInstance(mOnetimeProduct.getString("price_currency_code"));
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(currency);
            priceStr = format.format(price);
        }
        catch (Exception e) {}

        freqStr = freqStr.replace("{PRICE}", StringsLocalizer.toLocalDigits(priceStr));
        // The asset-provided text is localised and the "<bs>" tags are mapped to bold tags for
        // display.
        String text = StringsLocalizer.localize(Application.get().getAssetsProvider().getSwitchToOneTimeString()) + "<brs>";
        text += NewBenefitsScreen.fixOnetimeLength("This plan is <b>valid for 5 years</b>, and supports up to <b>20k photos</b>.");
        text = text.replace("<bs>", "<b>").replace("</bs>", "</b>");
        PopupMessageDialogFragment.show(mFragmentManager, "DIALOG",
                Application.get().getAssetsProvider().getMainAppIcon(),
                "One-time",
                text,
                freqStr,
                "Close", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doBuy(NewBenefitsScreen.SKU_ONETIME);
                    }
                });
    }

    /**
     * Dispatches tags from the memo views; each tag is tested on its own rather than in an else-if
     * chain. Because changeState sets mCurState immediately, a tag that moves to SHOW_ACCOUNT,
     * such as "GO_SHOW_ACCOUNT", is also forwarded to UserProfile by the final check.
     */
    @Override
    public void doAction(String action)
    {
        Log.d("jdoe", "action:"+action);
        // "SAVE" is handled only on the edit screen, where its fields exist; it comes from the
        // toolbar's done button.
        if(action.equalsIgnoreCase("SAVE") && mCurState == States.EDIT_USER_DETAILS)
        {
            afterChangeUserDetails(mCurView.getTextFromTextField("MAIL"),
                                   mCurView.getTextFromTextField("FIRST_NAME"),
                                   mCurView.getTextFromTextField("LAST_NAME"),
                                   mCurView.getTextFromTextField("PASSWORD"),
                                   mCurView.getTextFromTextField("PHONE"),
                                   mCurView.getSelectedCountryCode());
        }

        if(action.equalsIgnoreCase("DO_UNSUBSCRIBE")){
            goToPlayStore(getContext());
        }

        if(action.equalsIgnoreCase("DO_ONBOARD_LOGIN"))
        {
            ((BaseMainActivity)getContext()).handleDeepLink(Application.getDeeplinkScheme() + "login");
            EventLogger.logEvent("ONBOARD_LOGIN");
        }

        if(action.equalsIgnoreCase("DO_ONBOARD_SKIP"))
        {
            ((BaseMainActivity)getContext()).handleDeepLink(Application.getDeeplinkScheme() + "onboardpurchaseskip");
        }

        // Transitions started while another animation is running are ignored here to avoid
        // stacking screens.
        if(action.equalsIgnoreCase("DO_SETTINGS") && !mDoingAnim)
        {
            changeState(States.SETTINGS, TransitionAnim.PUSH_IN);
        }

        if(action.equalsIgnoreCase("DO_UPGRADE") )
        {
            changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
        }

        if(action.equalsIgnoreCase("DO_BUY") ) {
            doBuy(findSKUtoBuy());
        }

        if(action.equalsIgnoreCase("TERMS"))
        {
            showTerms((FragmentActivity)getContext());
        }

        if(action.equalsIgnoreCase("DO_SWITCH_ONETIME")) {
            startSwitchToOnetime();
        }

        if(action.equalsIgnoreCase("SIGNUP_PHONE")) {
            gotPhoneNumber(mCurView.getTextFromTextField("SIGNUP_PHONE"), mCurView.getSelectedCountryCode());
        }
        if(action.equalsIgnoreCase("LOGIN_PHONE")) {
            loginWithPhone(mCurView.getTextFromTextField("LOGIN_PHONE"), mCurView.getSelectedCountryCode());
        }
        if(action.equalsIgnoreCase("LOGIN_MAIL")) {
            loginWithMail(mCurView.getTextFromTextField("LOGIN_MAIL") );
        }
        if(action.equalsIgnoreCase("SIGNUP_MAIL")) {
            gotMailAddress(mCurView.getTextFromTextField("SIGNUP_MAIL") );
        }
        if(action.equalsIgnoreCase("DO_FORGOT_PASSWORD"))
        {
            changeState(States.FORGOT_PASSWORD, TransitionAnim.PUSH_IN);
        }

        if(action.equalsIgnoreCase("DO_SEND_PASSWORD")) {
            doResetPassword(mCurView.getTextFromTextField("MAIL"), true);
        }
        if(action.equalsIgnoreCase("RESET_PASSWORD_CONTINUE"))
        {
            changeState(States.GIVE_PASSWORD, TransitionAnim.FADE);
        }

        if(action.equalsIgnoreCase("GO_SHOW_ACCOUNT"))
        {
            changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
        }

        if(action.equalsIgnoreCase("GO_LOGIN") && !mDoingAnim)
        {
            changeState(States.LOGIN, TransitionAnim.PUSH_IN);
        }

        if(action.equalsIgnoreCase("SUBSCRIBE_BANNER"))
        {
            changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
        }

        if(action.equalsIgnoreCase("DO_VIEW_SUBSCRIPTION") && !mDoingAnim)
        {
            changeState(States.UNSUBSCRIBE, TransitionAnim.PUSH_IN);
        }

        if(action.equalsIgnoreCase("DO_LOGIN"))
        {
            // Password login also sends any restored subscription data so the account can be
            // linked to it.
            doLogin(mCurView.getTextFromTextField("MAIL"), mCurView.getTextFromTextField("PASSWORD"), null, null, null, null, mSubscriptionPurchaseInfo);
        }

        if(action.equalsIgnoreCase("LOGIN_OTP"))
        {
            // The code is paired with the number stored in mPhone by loginWithPhone or
            // gotPhoneNumber.
            doLogin(null, null, null, null, mPhone, mCurView.getTextFromTextField("LOGIN_OTP"), mSubscriptionPurchaseInfo);
        }

        if(action.equalsIgnoreCase("LOGIN_FB"))
        {
            doLoginFB();
        }

        if(action.equalsIgnoreCase("LOGIN_GOOGLE"))
        {
            doLoginGoogle();
        }

        if(action.equalsIgnoreCase("DO_SUBSCRIBE"))
        {
            afterFillUserDetails(mCurView.getTextFromTextField("MAIL"),
                                 mCurView.getTextFromTextField("FIRST_NAME"),
                                 mCurView.getTextFromTextField("LAST_NAME"),
                                 mCurView.getTextFromTextField("PASSWORD"));
        }

        if(action.equalsIgnoreCase("DO_SUBSCRIBE_PHONE"))
        {
            afterFillUserDetailsWithPhone(mCurView.getTextFromTextField("MAIL"),
                    mCurView.getTextFromTextField("FIRST_NAME"),
                    mCurView.getTextFromTextField("LAST_NAME"));
        }

        if(action.equalsIgnoreCase("DO_LOG_OUT"))
        {
            logout();
        }

        if(action.equalsIgnoreCase("DO_EDIT_PROFILE") && !mDoingAnim)
        {
            changeState(States.EDIT_USER_DETAILS, TransitionAnim.PUSH_IN);
        }

        // Closes the whole account dialog from the benefits screen without buying.
        if(action.equalsIgnoreCase("DO_BENEFITS_SKIP"))
        {
            DialogFragment frag = (DialogFragment)mFragmentManager.findFragmentByTag("ACCOUNT");
            frag.dismiss();
        }

        // The profile screen's own buttons are handled by UserProfile, which receives the current
        // memo and uploader.
        if(mCurState == States.SHOW_ACCOUNT)
            UserProfile.doAction((AppCompatActivity)getContext(), action, mCurView, mCloudUploader);
    }

    /**
     * Builds the top bar for a state; as a side effect it sets mBackIsClose, so the left button
     * either steps back or closes the dialog. For example, SHOW_BENEFITS opened from "SIDEMENU"
     * gets a close circle, while from "TAB" it gets a back circle.
     */
    private Toolbar generateToolbar(States state)
    {
        Context context = getContext();
        final Toolbar backBtn = new Toolbar(context);

        boolean isBack = true;
        // Completion and signup screens outside onboarding cannot be backed out of, so they show a
        // close button.
        boolean isRemoveBlock = (state == States.AFTER_RESET_PASSWORD || state == States.AFTER_GENERATE_PASSWORD || state == States.SIGNUP || state == States.AFTER_SIGNUP)
                                && !mOnBoardMode;
        if(isRemoveBlock || mOnBoardMode || state == States.SHOW_ACCOUNT)
            isBack = false;

        if(state == States.SHOW_BENEFITS && !mOrigin.equalsIgnoreCase("TAB")) {
            isBack = false;
        }

        if(state == States.SETTINGS && mOrigin.equalsIgnoreCase("SETTINGS")) {
            isBack = false;
        }
        // The flag is the inverse of isBack and is read by onBackButton for both the toolbar
        // button and the system back key.
        mBackIsClose = !isBack;

        String icon = "navigation/back";
        // Settings keeps the back arrow even when it acts as a close button.
        if(mBackIsClose && state != States.SETTINGS)
            icon = "navigation/close";

        Context iconContext = getContext();
        DrawableView btn = new DrawableView(iconContext);
        // The benefits screen's bar is transparent over its own background, so its icon is white;
        // other screens use the title colour.
        btn.setDrawable(IconFactory.getIconDrawable(icon, state == States.SHOW_BENEFITS ? Color.WHITE : StyleGuide.COLOR.TITLE, 1.0f));
        int padding = UIUtils.dpToPxi(4, getContext());
        btn.setPadding(padding, padding, padding, padding);
        backBtn.setLeftView(btn);

        String titleStr = null;

        int color = StyleGuide.COLOR.TITLE;
        if(state == States.SETTINGS) {
            color = StyleGuide.COLOR.PRIMARY;
            titleStr = "Settings";
        } else if(state == States.SHOW_BENEFITS) {
            btn.setDrawable(IconFactory.getIconDrawable(mBackIsClose ? "navigation/close_circle" : "navigation/back_circle", Color.WHITE, 1.0f));
            btn.addCircleAround(StyleGuide.COLOR.BLACK_TRANSPARENT);
            titleStr = "";
        } else if(state == States.EDIT_USER_DETAILS)
        {
            DrawableView doneBtn = DrawableView.createWithIcon(getContext(), "navigation/top_bar/done_stroke", StyleGuide.COLOR.TITLE);
            backBtn.setRightView(doneBtn);
            doneBtn.setClickable(true);

            doneBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doAction("SAVE");
                }
            });

            titleStr = "Your details";
        }
        else if(state == States.SHOW_ACCOUNT) {
            Context context2 = getContext();
            Button logOutBtn = new Button(context2);
            logOutBtn.setAllCaps(false);
            logOutBtn.setBackgroundColor(Color.TRANSPARENT);
            logOutBtn.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            logOutBtn.setPadding(0, 0, 0, 0);
            logOutBtn.setLayoutParams(new Toolbar.OffsetLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
            backBtn.setRightView(logOutBtn);
            logOutBtn.setClickable(true);

            // A logged-in, active user gets "Log out"; others get "Log in", which is ignored while
            // a transition runs.
            if(CloudUploader.isLoggedIn() && !CloudUploader.isExpired()) {
                logOutBtn.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize("Log out"), "", StyleGuide.COLOR.PRIMARY));
                logOutBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                });
            }
            else
            {
                logOutBtn.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize("Log in"), "", StyleGuide.COLOR.PRIMARY));
                logOutBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mDoingAnim)
                            return;

                        changeState(States.LOGIN, TransitionAnim.PUSH_IN);
                    }
                });
            }

            titleStr = "Profile";
        }

        // States with no title set here, such as LOGIN or SIGNUP, show the app logo in the middle
        // instead of a text label.
        if(null != titleStr){
            Context context2 = getContext();
            TextView label = new TextView(context2);
            label.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize(titleStr), "item", color));
            backBtn.setCenterView(label);
        } else {
            Context context2 = getContext();
            DrawableView btn2 = new DrawableView(context2);
            btn2.setDrawable(getContext().getDrawable(R.drawable.app_logo));
            btn2.setLayoutParams(new Toolbar.OffsetLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0));
            backBtn.setCenterView(btn2);
        }

        backBtn.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        if(state == States.SHOW_BENEFITS)
            backBtn.setBackgroundColor(Color.TRANSPARENT);

        btn.setClickable(true);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButton();
            }
        });

        // Origins starting with "ONBOARD" get a zero-height bar, hiding it; otherwise it is 56 dp
        // high.
        int height = mOrigin.startsWith("ONBOARD") ? 0 : UIUtils.dpToPxi(56, getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        backBtn.setPadding(backBtn.getPaddingLeft(), 0, backBtn.getPaddingRight(), 0);
        backBtn.setLayoutParams(lp);
        backBtn.setElevation(0);
        backBtn.setShouldDisplayElevationShadow(true);

        return backBtn;
    }

    /**
     * Clears the pending replay fields and both social tokens; mFBPhoto is left unchanged.
     */
    void clearPendingLogin()
    {
        mPendingLoginPhone = null;
        mPendingFBToken = null;
        mPendingGoogleToken = null;
        mPendingLoginMail = null;
        mPendingLoginOTP = null;
        mPendingLoginPassword = null;
        mGoogleToken = null;
        mFBToken = null;
    }

    /**
     * Replaces the visible screen with the one for the given state. The toolbar is built first,
     * mCurState is set, the memo is built from JSON or UserProfile, and the old and new views are
     * swapped according to the transition; any exception is printed and may leave the state
     * changed without a new view.
     */
    void changeState(States state, TransitionAnim transition)
    {
        try {
            Log.d("jdoe", String.format("change state to: %s", state.toString()));

            boolean multiplePlans = false;

            // Several plans are offered only on the benefits screen opened from "TAB" or
            // "SIDEMENU"; a user flagged with "FreeTrialYear" or "SpecialPlan" equal to 1 still
            // gets the single plan.
            if(state == States.SHOW_BENEFITS && (mOrigin.equalsIgnoreCase("TAB") || mOrigin.equalsIgnoreCase("SIDEMENU")))
                multiplePlans = true;

            if(multiplePlans) {
                UserPrefs up = Library.getDefaultUserPrefs();
                if(up.getInt("FreeTrialYear", 0) == 1 || up.getInt("SpecialPlan", 0) == 1)
                    multiplePlans = false;
            }


            Toolbar backBtn = generateToolbar(state);
            NataliTaliMemo newView;

            if(mCurView != null) {
                // The outgoing view is marked as hiding before the new one is added.
                mCurView.setHiding();
            }
            mCurState = state;

            // States without a branch below, such as SHOW_BENEFITS, use an empty description; the
            // benefits screen is added on top afterwards.
            String json = "";

            if(state == States.UNSUBSCRIBE) {
                json = NewBenefitsScreen.fillUnsubscribeMode();
            }

            // The signup type is chosen in the order Facebook, Google, phone, then mail, based on
            // which token or number is set.
            if(state == States.AFTER_SIGNUP)
            {
                String signupType = "MAIL";
                if(null != mFBToken)
                    signupType = "FACEBOOK";
                else if(null != mGoogleToken)
                    signupType = "GOOGLE";
                else if(mPhone != null)
                    signupType = "PHONE";
                EventLogger.logEvent("SUBSCRIBE_COMPLETE_WITH_ORIGIN", "Origin", mOrigin, "Type", signupType);

                json = "{ \"CenterVertically\" : \"YES\", " +
                        "\"Scroll\" : " +
                        "[{ \"Type\" : \"Icon\", \"Icon\" : \"main/done\", \"Color\" : \"PRIMARY\"}," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"<h3>Woo-hoo!</h3><br>Thanks for joining Dordanor. You are now an official Photomyner :)\"}," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"GO_SHOW_ACCOUNT\" }";

                json += "] }";
            }

            if(state == States.AFTER_GENERATE_PASSWORD)
            {
                json = "{ \"CenterVertically\" : \"YES\", " +
                        "\"Scroll\" : " +
                        "[{ \"Type\" : \"Icon\", \"Icon\" : \"main/sent_mail\", \"Color\" : \"PRIMARY\"}," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"Activate account\", \"Style\" : \"h3\"}, { \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"We’ve just emailed you a special signup link. Please open it and follow the instructions there.\"}," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"RESET_PASSWORD_CONTINUE\" }";

                json += "] }";
            }

            if(state == States.AFTER_RESET_PASSWORD)
            {
                json = "{ \"CenterVertically\" : \"YES\", " +
                        "\"Scroll\" : " +
                        "[{ \"Type\" : \"Icon\", \"Icon\" : \"main/sent_mail\", \"Color\" : \"PRIMARY\"}," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"<h3>Email sent</h3><br>Check your mailbox\"}," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"ActionButton\", \"Text\" : \"Continue\", \"Tag\" : \"RESET_PASSWORD_CONTINUE\" }";

                json += "] }";
            }

            if(state == States.FORGOT_PASSWORD)
            {
                json = "{ \"CenterVertically\" : \"YES\", " +
                        "\"Scroll\" : " +
                        "[{ \"Type\" : \"Icon\", \"Icon\" : \"main/sent_mail\", \"Color\" : \"PRIMARY\"}," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"Reset password\", \"Style\" : \"H5\"}," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"Enter your email address and we will send you a new password.\"}," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"TextField\", \"Text\" : \"%s\", \"Placeholder\" : \"Enter your email\", \"Tag\" : \"MAIL\" }," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"ActionButton\", \"Text\" : \"Send me a new password\", \"Tag\" : \"DO_SEND_PASSWORD\"  }," +
                        "] }";
                // The mail entered earlier fills the reset form's single %s.
                json = String.format(json, mMail);
            }

            if(state == States.EDIT_USER_DETAILS)
            {
                json = "{ \"Scroll\" : " +
                        "[{ \"Type\" : \"MidSpace\" }," +
                        "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" }," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"TextField\", \"Placeholder\" : \"New password\", \"Tag\" : \"PASSWORD\" }," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Text\" : \"%s\", \"Tag\" : \"PHONE\" }," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"SEPARATOR\", \"Buttons\" : [" +
                        "{ \"Type\" : \"TextField\", \"Align\" : \"LEFT\", \"Placeholder\" : \"Your first name\", \"Text\" : \"%s\", \"Tag\" : \"FIRST_NAME\" }," +
                        "{ \"Type\" : \"TextField\", \"Align\" : \"LEFT\", \"Placeholder\" : \"Your last name\", \"Text\" : \"%s\", \"Tag\" : \"LAST_NAME\" }" +
                        " ] }," +
                        "{ \"Type\" : \"SmallSpace\" }" +
                        "] }";

                // mMail is reloaded from storage first; the four placeholders are filled in order:
                // mail, phone, first name, last name.
                mMail = CloudUploader.getUserMail();
                json = String.format(json, mMail, mCloudUploader.getUserPhone(),
                                           CloudUploader.getUserFirstName(), CloudUploader.getUserLastName());
            }

            if(state == States.USER_DETAILS)
            {
                EventLogger.logEvent("SUBSCRIBE_GIVE_USER_DETAILS", "Origin", mOrigin);

                // Users who signed up by phone still need a mail, entered in an editable field and
                // sent with "DO_SUBSCRIBE_PHONE"; others see their mail read-only and must choose
                // a password.
                if(mCloudUploader.getUserPhone().length() > 0)
                {
                    json = "{ \"Scroll\" : " +
                            "[ {\"Type\" : \"BigSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"One last step...\", \"Style\" : \"h3\"}," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"Enter your details to finish registration\" }, {\"Type\" : \"BigSpace\"}," +
                            "{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" }," +
                            "{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"SmallSpace\" }, " +
                            "{ \"Type\" : \"ButtonsTable\", \"Buttons\" : [" +
                            "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Your first name\", \"Text\" : \"%s\", \"Tag\" : \"FIRST_NAME\" }," +
                            "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Your last name\", \"Text\" : \"%s\", \"Tag\" : \"LAST_NAME\" }" +
                            " ] }," +
                            "{ \"Type\" : \"BigSpace\" }," +
                            "{ \"Type\" : \"ActionButton\", \"Text\" : \"Done\", \"Tag\" : \"DO_SUBSCRIBE_PHONE\" }," +
                            "{ \"Type\" : \"BigSpace\" }" +
                            "] }";

                    json = String.format(json, mMail, CloudUploader.getUserFirstName(), CloudUploader.getUserLastName());
                }
                else
                {
                    json = "{ \"Scroll\" : " +
                            "[ {\"Type\" : \"BigSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"One last step...\", \"Style\" : \"h3\"}," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"Enter your details to finish registration\" }, {\"Type\" : \"BigSpace\"}," +
                            "{ \"Type\" : \"ActionButton\", \"Text\" : \"Subscribe\", \"Tag\" : \"DO_SUBSCRIBE\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\"   }," +
                            "{ \"Type\" : \"MidSpace\" }," +
                            "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\", \"Editable\" : \"FALSE\" }," +
                            "{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Password\", \"Tag\" : \"PASSWORD\" }," +
                            "{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"TextField\", \"Placeholder\" : \"First Name\", \"Tag\" : \"FIRST_NAME\" }," +
                            "{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Last Name\", \"Tag\" : \"LAST_NAME\" }," +
                            "{ \"Type\" : \"BigSpace\" }" +
                            "] }";

                    json = String.format(json, mMail);
                }
            }

            if(state == States.GIVE_PASSWORD)
            {
                EventLogger.logEvent("ACCOUNT_SHOW_LOGIN_GIVEPASSWORD");
                json = "{  \"Scroll\" : " +
                            "[{ \"Type\" : \"BigSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"Log in to Dordanor\", \"Style\" : \"h3\"}," +
                            "{ \"Type\" : \"BigSpace\" }, " +
                            "{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\", \"Editable\" : \"FALSE\" }," +
                            "{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Password\", \"Tag\" : \"PASSWORD\" }," +
                            "{ \"Type\" : \"MidSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"Forgot your password?\", \"Style\" : \"u\", \"Color\" : \"TITLE\", \"Tag\" : \"DO_FORGOT_PASSWORD\" },"+
                            "{ \"Type\" : \"BigSpace\" },"+
                            "{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"ActionButton\", \"Text\" : \"Log in\", \"Tag\" : \"DO_LOGIN\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\" }" +
                            "] }";
                json = String.format(json, mMail);
            }

            if(state == States.GIVE_OTP)
            {
                EventLogger.logEvent("ACCOUNT_SHOW_LOGIN_GIVEOTP");
                json = "{  \"Scroll\" : " +
                        "[{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"Log in to Dordanor\", \"Style\" : \"h3\"}," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"%s<br>%s<br>%s\", \"TextColor\" : \"PRIMARY\" },"+
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"OTPField\", \"Placeholder\" : \"Code\", \"Icon\" : \"navigation/top_bar/continue\", \"Tag\" : \"LOGIN_OTP\" }," +
                        "{ \"Type\" : \"MidSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"Didn't get the code? <u>Learn more</u>\", \"Link\" : \"https://app.example/faq/account-n-backup/how-do-i-log-in-with-phone-number\" }" +
                        "] }";
                // The three %s in one text element become the localised intro, the number from
                // mPhone and the localised hint.
                json = String.format(json, StringsLocalizer.localize("A code has been sent to"), mPhone, StringsLocalizer.localize("Check your messages app."));
            }

            // Entering LOGIN discards any social tokens and pending credentials so a new attempt
            // cannot replay an earlier one.
            if(state == States.LOGIN)
            {
                mFBToken = null;
                mGoogleToken = null;
                mFBPhoto = null;
                clearPendingLogin();
                EventLogger.logEvent("ACCOUNT_SHOW_LOGIN");

                json = "{ \"Scroll\" : " +
                        "[{ \"Type\" : \"BigSpace\" }, " +
                        "{ \"Type\" : \"Text\", \"Text\" : \"Log in to Dordanor\", \"Style\" : \"h3\"}," +
                        "{ \"Type\" : \"SmallSpace\" }, " +
                        "{ \"Type\" : \"Text\", \"Text\" : \"Choose one of the login options below\"}," +
                        "{ \"Type\" : \"BigSpace\" }, " +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Icon\" : \"navigation/top_bar/continue\", \"Tag\" : \"LOGIN_PHONE\" }," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" }," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Your email\", \"LeftIcon\" : \"menu/mail_share\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"%s\", \"Tag\" : \"LOGIN_MAIL\" }," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" }," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"Separator\", \"IconOnTop\" : \"YES\", \"Buttons\" : [" +
                        "{ \"Type\" : \"Button\", \"Text\" : \"Facebook\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/facebook_share\", \"Tag\" : \"LOGIN_FB\" }," +
                        "{ \"Type\" : \"Button\", \"Text\" : \"Google\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/google_login\", \"Tag\" : \"LOGIN_GOOGLE\" }" +
                        " ] }," +
                        "{ \"Type\" : \"BigSpace\" }, " +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"Don't have an account?<br><a>Join Dordanor now</a>\", \"Tag\" : \"SUBSCRIBE_BANNER\" }," +

                        "{ \"Type\" : \"BigSpace\" }" +
                        "] }";

                json = String.format(json, mMail);
            }

            // SIGNUP clears the social tokens and photo but, unlike LOGIN, keeps pending
            // credentials.
            if(state == States.SIGNUP)
            {
                mFBToken = null;
                mGoogleToken = null;
                mFBPhoto = null;

                json = "{ \"Scroll\" : " +
                        "[{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"Finish registration\", \"Style\" : \"h3\"}," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"Please choose a login method to continue\"}," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Your phone number\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"\", \"Tag\" : \"SIGNUP_PHONE\" }," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" }," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Your email\", \"LeftIcon\" : \"menu/mail_share\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"%s\", \"Tag\" : \"SIGNUP_MAIL\" }," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" }," +
                        "{ \"Type\" : \"BigSpace\" }," +
                        "{ \"Type\" : \"ButtonsTable\", \"BorderColor\" : \"Separator\", \"IconOnTop\" : \"YES\", \"Buttons\" : [" +
                        "{ \"Type\" : \"Button\", \"Text\" : \"Facebook\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/facebook_share\", \"Tag\" : \"LOGIN_FB\" }," +
                        "{ \"Type\" : \"Button\", \"Text\" : \"Google\", \"Color\" : \"Title\", \"BgColor\" : \"WHITE\", \"Icon\" : \"menu/google_login\", \"Tag\" : \"LOGIN_GOOGLE\" }" +
                        " ] }," +
                        "{ \"Type\" : \"BigSpace\" } " +
                        "] }";

                json = String.format(json, mMail);
            }

            NataliTaliMemo menuView;

            // Settings come from UserProfile directly; the profile uses a JSON description from
            // UserProfile that includes the counts in mUserStats.
            if(state == States.SETTINGS) {
                menuView = UserProfile.createSettingsMemo(mFragmentManager, getContext(), mCloudUploader);
            } else {
                if(state == States.SHOW_ACCOUNT) {
                    json = UserProfile.fillProfileMemo(mCloudUploader, mUserStats);
                }

                menuView = new NataliTaliMemo(getContext(), json, new NataliTaliMemo.OnActionListener() {
                    @Override
                    public void onAction(String action) {
                        doAction(action);
                    }
                });
            }

            // Scroll-change listeners need API 23; the toolbar gets elevation 20 once the content
            // can scroll up, meaning it is no longer at the top, and 0 at the top.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                menuView.setOnScrollListener(new OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                        if(mCurBackBtn != null && !mDoingAnim) {
                            mCurBackBtn.setElevation(view.canScrollVertically(-1) ? 20 : 0);
                        }
                    }
                });
            }

            if (state == States.SHOW_BENEFITS) {
                if(!mOnBoardMode)
                    EventLogger.logEvent("SUBSCRIBE_SHOW_BENEFITS", "Origin", mOrigin, "HeavyUser", isHeavyUser(mCloudUploader) ? 1 : 0);
                // Index -1 means no highlighted plan; with several plans the second-to-last is
                // featured, for example index 1 of three SKUs, except in the mini app.
                int featuredSkuIndex = -1;
                // Starts a fetch for the product details if the cached product is missing or
                // belongs to another SKU.
                mServiceConn.reloadProduct();

                ArrayList<String> skus = new ArrayList<String>();

                if(multiplePlans)
                {
                    skus.addAll(Arrays.asList(Application.get().getMultiSkuList()));
                    EventLogger.logEvent("SUBSCRIBE_MANY_PLANS_BENEFITS");
                    if(!Application.get().isMiniApp())
                        featuredSkuIndex = skus.size() - 2;
                }
                else
                {
                    skus.add(findSKUtoBuy());
                }

                mNewBenefitsScreen = new NewBenefitsScreen(getContext(), this, skus, featuredSkuIndex);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                mNewBenefitsScreen.setLayoutParams(lp);
                menuView.addView(mNewBenefitsScreen);

                // Prices load now if the service is connected; otherwise onServiceConnected loads
                // them later.
                if(null != mService)
                    mNewBenefitsScreen.loadPrices(mService);
            }

            if(mOnBoardMode)
                menuView.setBackground(null);

            int topPadding = UIUtils.dpToPxi(56, getContext());
            // Other screens are pushed down 56 dp to clear the toolbar; onboarding and the
            // benefits screen start at the top under a hidden or transparent bar.
            menuView.setPadding(0, mOnBoardMode || state == States.SHOW_BENEFITS ? 0 : topPadding, 0, 0);

            // The first screen is added without animation whatever transition was requested, and
            // no swap bookkeeping is needed.
            if(null == mCurView)
            {
                this.addView(menuView);
                this.addView(backBtn);

                mCurView = menuView;
                mCurBackBtn = backBtn;
                return;
            }

            NataliTaliMemo newMenu = menuView;

            // The old toolbar is removed and re-added after the new memo so it stays drawn above
            // it during the animation; it is removed for good when the swap finishes.
            removeView(mCurBackBtn);

            if(transition != TransitionAnim.NONE) {
                backBtn.setAlpha(0);
                backBtn.animate().alpha(1).setDuration(250);
            }
            else
                backBtn.setAlpha(1);

            this.mDoingAnim = true;
            if(null != mCurBackBtn)
                mCurBackBtn.setElevation(0);

            // Swaps at once and clears mDoingAnim, since nothing is animating.
            if(transition == TransitionAnim.NONE)
            {
                this.addView(newMenu);
                this.addView(mCurBackBtn);
                this.addView(backBtn);
                removeView(mCurView);
                removeView(mCurBackBtn);
                mCurView = newMenu;
                mCurBackBtn = backBtn;
                this.mDoingAnim = false;
            }
            else if(transition == TransitionAnim.FADE)
            {
                // The new screen fades in over 400 ms above the old one, which is removed at the
                // end.
                this.addView(newMenu);
                this.addView(mCurBackBtn);
                this.addView(backBtn);
                newMenu.setAlpha(0);
                newMenu.animate().alpha(1).setDuration(400).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(mCurView);
                        removeView(mCurBackBtn);
                        mCurView = newMenu;
                        mCurBackBtn = backBtn;
                        mDoingAnim = false;

                    }
                });
            }
            else if(transition == TransitionAnim.PUSH_IN)
            {
                // The new screen slides in from the right over 250 ms while the old one moves left
                // by a quarter of its width; with a 1080 px width the new one starts at 1080 and
                // the old ends at -270.
                this.addView(newMenu);
                this.addView(mCurBackBtn);
                this.addView(backBtn);
                newMenu.setTranslationX(mCurView.getWidth());
                mCurView.animate().translationX(-mCurView.getWidth() / 4).setDuration(250);
                newMenu.animate().translationX(0).setDuration(250).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(mCurView);
                        removeView(mCurBackBtn);
                        mCurView = newMenu;
                        mCurBackBtn = backBtn;
                        mDoingAnim = false;
                    }
                });
            }
            else if(transition == TransitionAnim.POP_OUT)
            {
                // The new screen is inserted at index 0 so it lies beneath the old one, starts a
                // quarter width to the left and slides into place while the old one slides out to
                // the right.
                this.addView(newMenu, 0);
                this.addView(mCurBackBtn);
                this.addView(backBtn);
                newMenu.setTranslationX(-mCurView.getWidth() / 4);
                newMenu.animate().translationX(0).setDuration(250);
                mCurView.animate().translationX(mCurView.getWidth()).setDuration(250).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(mCurView);
                        removeView(mCurBackBtn);
                        mCurView = newMenu;
                        mCurBackBtn = backBtn;
                        mDoingAnim = false;
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Recounts albums and photos in the background for the profile screen; only one refresh runs
     * at a time.
     */
    public void refreshUserStats(){
        if(mRefreshingStats)
            return;
        mRefreshingStats = true;

        // The old counts are removed before counting so stale values are not kept while the
        // refresh runs.
        mUserStats.remove("AlbumsCount");
        mUserStats.remove("PhotosCount");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // For example, three albums holding 10, 4 and 0 thumbnails give AlbumsCount 3 and
                // PhotosCount 14; a null album list gives zeros.
                File[] albums = Library.getDefault().listAlbums(false);
                int photosCount = 0;
                int albumsCount = 0;
                if(null != albums)
                {
                    for(int i = 0; i < albums.length; i++)
                    {
                        albumsCount++;
                        photosCount += Album.listThumbnails(albums[i]).size();
                    }
                }

                final int albumsCountFinal = albumsCount;
                final int photosCountFinal = photosCount;
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mUserStats.put("AlbumsCount", new Integer(albumsCountFinal));
                        mUserStats.put("PhotosCount", new Integer(photosCountFinal));
                        try {
                            // The profile is rebuilt only if it is showing, so the new numbers
                            // appear; the flag is cleared on the main thread after that.
                            if (mCurState == States.SHOW_ACCOUNT)
                                changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                        }catch(Exception e){

                        }
                        mRefreshingStats = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Registers the Facebook login callback once, from init. On success a Graph request fetches
     * the profile, then a worker thread logs into the cloud with the business token and routes the
     * user by the result.
     */
    void initFBCallbacks()
    {
        LoginManager.getInstance().registerCallback(mFBCallbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d("jdoe", "fb login:"+loginResult.getAccessToken().toString());
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(
                                        JSONObject object,
                                        GraphResponse response) {
                                    final JSONObject jsonRes = response.getJSONObject();
                                    Log.d("jdoe", "fb profile received");

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                final String fbBusinessToken = jsonRes.getString("token_for_business");
                                                String mail = null;
                                                if(!jsonRes.isNull("email"))
                                                    mail = jsonRes.getString("email");
                                                final CloudUploader.LoginResult loginRes = mCloudUploader.tryLogin(mail, null, fbBusinessToken, null, null, null, mSubscriptionPurchaseInfo, null);
                                                final JSONObject newUserDetails = new JSONObject();
                                                newUserDetails.put("FBName", jsonRes.optString("name", ""));

                                                // An unknown Facebook id is an error only on the
                                                // login screen; during signup it means a new
                                                // account, and the Facebook mail is then added to
                                                // the details.
                                                if(mCurState == States.LOGIN && loginRes == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_FB_ID)
                                                {
                                                    closeProgress();
                                                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                                                            "We looked everywhere and couldn't find any accounts associated with this Facebook account. Please double check the account or maybe you used another method to sign up like your email or phone number? Try that.");
                                                    return;
                                                }
                                                else if(loginRes == CloudUploader.LoginResult.LOGIN_ERROR_FB_MAIL_IN_USE)
                                                {
                                                    closeProgress();
                                                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                                                            "The e-mail address you provided is already registered. If it's your account you can try to log in with this address.");
                                                    return;
                                                }
                                                else if(null != mail && loginRes == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_FB_ID)
                                                {
                                                    // The mail is recorded only when Facebook returned
                                                    // one and no account uses this Facebook id.
                                                    newUserDetails.put("UserMail", jsonRes.getString("email"));
                                                }

                                                try
                                                {
                                                    // The photo URL sits at picture.data.url; if any
                                                    // level is missing, mFBPhoto keeps its previous
                                                    // value.
                                                    mFBPhoto = jsonRes.getJSONObject("picture").getJSONObject("data").getString("url");
                                                }
                                                catch(Exception e){}

                                                mMainThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        closeProgress();
                                                        // The Facebook name, and the mail when added, are
                                                        // uploaded whatever the login result.
                                                        mCloudUploader.updateUserDetailsAsync(newUserDetails);

                                                        if(loginRes == CloudUploader.LoginResult.LOGIN_OK)
                                                        {
                                                            if(null != mFBPhoto)
                                                                mCloudUploader.setUserPhoto(mFBPhoto);

                                                            changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                                                        }
                                                        else if(loginRes == CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD)
                                                        {
                                                            //the user exists but the cloud no longer
                                                            doLoginNoCloud(null, null, fbBusinessToken, null, null, null, null);
                                                        }else {
                                                            // A Facebook id with no account continues signup:
                                                            // finish registration when already logged in,
                                                            // otherwise buy a plan first.
                                                            mFBToken = fbBusinessToken;
                                                            if (CloudUploader.isLoggedIn())
                                                                completeSignupAfterPay();
                                                            else
                                                                changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
                                                        }
                                                    }
                                                });
                                            }
                                            catch(Exception e)
                                            {
                                                closeProgress();
                                                PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                                                        e.getLocalizedMessage());
                                            }
                                        }
                                    }).start();
                                }
                            });
                    // The requested fields must include token_for_business, email and picture,
                    // which onCompleted reads.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,token_for_business,email,picture");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    // Closes the progress indicator opened in doLoginFB.
                    closeProgress();
                }

                @Override
                public void onError(FacebookException e) {
                    Log.d("jdoe", "fb login error:"+e.toString());
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                            e.getLocalizedMessage());
                }
            });
    }

    /**
     * Looks for an active auto-renewing subscription in the store; if several are listed, the last
     * one in the list is kept in mSubscriptionPurchaseInfo.
     */
    void checkExistingInapps()
    {
        try {
            Bundle activeSubscriptions = mService.getPurchases(3, getContext().getPackageName(), "subs", null);
            int res = activeSubscriptions.getInt("RESPONSE_CODE");
            Log.d("jdoe", "getPurchases code: "+res);
            if(res == 0)
            {
                ArrayList<String> ownedSkus = activeSubscriptions.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList = activeSubscriptions.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String>  signatureList = activeSubscriptions.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken = activeSubscriptions.getString("INAPP_CONTINUATION_TOKEN");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    JSONObject json = new JSONObject(purchaseData);
                    boolean autoRenewing = json.getBoolean("autoRenewing");

                    if(autoRenewing)
                        mSubscriptionPurchaseInfo = purchaseData;

                    Log.d("jdoe", "purchaseData received, autoRenewing: " + autoRenewing);
                }
            }
        }catch(Exception e){
            Log.d("jdoe", e.toString());
        }
    }

    /**
     * Logs into the cloud with the Google mail and ID token on a worker thread and routes the user
     * the same way as a Facebook login.
     */
    private void performGoogleSignin(GoogleSignInAccount acc)
    {
        final String googleMail = acc.getEmail();
        final String googleToken = acc.getIdToken();
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CloudUploader.LoginResult loginRes = mCloudUploader.tryLogin(googleMail, null, null, googleToken, null, null, mSubscriptionPurchaseInfo, null);

                    if(mCurState == States.LOGIN && loginRes == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_GOOGLE_ID)
                    {
                        closeProgress();
                        PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                                "We looked everywhere and couldn't find any accounts associated with this Google account. " +
                                        "Please double-check your credentials. Perhaps you used a different method to sign up, like your email or phone number? Try that.");
                        return;
                    }
                    else if(null != googleMail && loginRes == CloudUploader.LoginResult.LOGIN_ERROR_UNKNOWN_GOOGLE_ID)
                    {
                        CloudUploader.ChangeMailResult mailChange = mCloudUploader.tryChangeUserMail(googleMail);
                        if(mailChange != CloudUploader.ChangeMailResult.OK)
                        {
                            closeProgress();
                            PopupMessageDialogFragment.showErrorMessage((Activity)getContext(),
                                    "The e-mail address you provided is already registered. If it's your account you can try to log in with this address.");
                            return;
                        }
                    }

                    try
                    {
                        // A null photo URL throws inside this try block, leaving mFBPhoto
                        // unchanged.
                        mFBPhoto = acc.getPhotoUrl().toString();
                    }
                    catch(Exception e){}

                    JSONObject updatedDetails = new JSONObject();
                    updatedDetails.put("FirstName", acc.getGivenName());
                    updatedDetails.put("LastName", acc.getFamilyName());
                    // Unlike the Facebook path, names are saved synchronously on this worker
                    // thread before the result is handled.
                    mCloudUploader.updateUserDetails(updatedDetails);

                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeProgress();
                            if(loginRes == CloudUploader.LoginResult.LOGIN_OK)
                            {
                                if(null != mFBPhoto)
                                    mCloudUploader.setUserPhoto(mFBPhoto);

                                changeState(States.SHOW_ACCOUNT, TransitionAnim.FADE);
                            }
                            else if(loginRes == CloudUploader.LoginResult.LOGIN_ERROR_NO_CLOUD)
                            {
                                //the user exists but the cloud no longer
                                doLoginNoCloud(null, null, null, googleToken, null, null, null);
                            }else {
                                // A Google id with no account continues signup: the token is kept
                                // for completeSignupAfterPay, or the plans are shown when not
                                // logged in.
                                mGoogleToken = googleToken;
                                if (CloudUploader.isLoggedIn())
                                    completeSignupAfterPay();
                                else
                                    changeState(States.SHOW_BENEFITS, TransitionAnim.PUSH_IN);
                            }
                        }
                    });
                } catch(Exception e) {
                    Log.d("jdoe", String.format("exception: %s", e.toString()));
                    closeProgress();
                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(),
                            e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * The host activity must forward its results here; purchase results require non-null data, and
     * Google sign-in results are handled only when they contain an account.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PURCHASE_REQ_CODE && data != null)
        {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.d("jdoe", "activity result:"+responseCode);

            // afterPurchaseOk runs before the analytics calls, so a failure in logging cannot
            // block the account update.
            if (resultCode == Activity.RESULT_OK) {
                EventLogger.logEvent("SUBSCRIPTION_PURCHASED");
                afterPurchaseOk(purchaseData);

                try
                {
                    if(EventLogger.getFBLogger() != null)
                        EventLogger.getFBLogger().logPurchase(new BigDecimal(1), Currency.getInstance("USD"));

                }catch(Exception e){
                    e.printStackTrace();
                }

                try {
                    if(null == mLastPurchaseSKU)
                        mLastPurchaseSKU = "UNKNOWN";

                    // For a one-time SKU the plan length is logged in the event name; a length of
                    // 12 gives "ONETIME_PLAN_12".
                    boolean isOnetime = mLastPurchaseSKU.contains("ONETIME");
                    int onetimeMonths = 0;
                    if(isOnetime) {
                        onetimeMonths = NewBenefitsScreen.getOnetimeLength();
                        EventLogger.logEvent(String.format("ONETIME_PLAN_%d", onetimeMonths));
                    }
                    EventLogger.logEvent("SUBSCRIBE_PURCHASE_DONE", "Origin", mOrigin, "SKU", mLastPurchaseSKU,
                            "HeavyUser", isHeavyUser(mCloudUploader) ? 1 : 0, "IsOnetime", isOnetime, "OnetimeLength", onetimeMonths);
                    AppsFlyerLib.getInstance().trackEvent(getContext(), "SUBSCRIBE_PURCHASE_DONE", null);
                }catch(Exception e){}
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Response code 1 is logged as a user cancel and any other code as a failure with
                // that code.
                if(responseCode == 1)
                {
                    EventLogger.logEvent("SUBSCRIPTION_CANCEL");
                }
                else
                    EventLogger.logEvent("SUBSCRIPTION_FAILED", "Code", responseCode);
            }
        }
        else
            if (requestCode == INTENT_RESULT_GOOGLE_SIGN_IN) {
            // Parses the Google sign-in result; a failed or empty result is ignored without any
            // message.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            GoogleSignInAccount account = null;
            if(null != result && null != result.getSignInAccount()) {
                account = result.getSignInAccount();
                Log.d("jdoe", String.format("Google login: %s", account.getEmail()));
                performGoogleSignin(account);
            }
        }
    }

    /**
     * Sets up shared state in dependency order: the handler, bound to the constructing thread's
     * looper, comes first because later code posts through it.
     */
    void init()
    {
        mMainThreadHandler = new Handler();
        initFBCallbacks();

        // The intent is restricted to the Play Store package so only that app can take the billing
        // binding; the connection calls onServiceConnected when it is ready.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        mMail = CloudUploader.getUserMail();
        this.setClickable(true);
        mUserStats = new NSDictionary();
    }

    /**
     * Releases the billing binding; an exception such as a missing binding is ignored.
     */
    public void onDestroy() {
        try {
            getContext().unbindService(mServiceConn);
        }catch(Exception e){}
    }

    /**
     * Receives a validated mail from showMailPromptPopupWithoutRegisterMail, which does not store
     * it.
     */
    public interface OnMailEnteredListener {
        public void onMailEntered(String newMail);
    }

    /**
     * Shows a popup asking for a mail and saves it to the account through changeUserMail; the
     * optional promptForNothing text becomes a "CANCEL" link, and any other tag just runs
     * afterBlock.
     */
    public static void showMailPromptPopup(final FragmentActivity activity, final CloudUploader cloudUploader, String icon, String title, String message, String promptForNothing, final Runnable afterBlock)
    {
        icon = icon == null ? "main/share" : icon;

        String extra_param = String.format("{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" },", promptForNothing);
        // With no decline text, a plain spacer replaces the "CANCEL" link.
        if(promptForNothing == null)
            extra_param = "{ \"Type\" : \"BigSpace\" },";

        String json = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, "+
                "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\"  },"+
                "{ \"Type\" : \"SmallSpace\" },"+
                "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h3\" },"+
                "{ \"Type\" : \"SmallSpace\" },"+
                "{ \"Type\" : \"Text\", \"Text\" : \"%s\" },"+
                "{ \"Type\" : \"BigSpace\" },"+
                "{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Email\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },"+
                "%s { \"Type\" : \"BigSpace\" } ] }";

        // Five placeholders are filled in order: icon, title, message, stored mail as the field's
        // text, and the extra block.
        json = String.format(json, icon, title, message, CloudUploader.getInstance().getUserMail(), extra_param);

         NataliTaliMemo newMenu = new NataliTaliMemo(activity, json, new NataliTaliMemo.OnActionListenerWithData() {
            @Override
            public void doActionWithData(NataliTaliMemo memo, String action) {
                if(action.compareToIgnoreCase("MAIL") == 0) {
                    changeUserMail(activity, cloudUploader, memo.getTextFromTextField("MAIL"), afterBlock);
                } else if(action.compareToIgnoreCase("CANCEL") == 0) {
                    PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                } else {
                    afterBlock.run();
                }
            }
        });

        PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), newMenu, "MAIL_PROMPT");
    }

    /**
     * Same popup, but the mail is only validated and handed to the listener, not saved; tags other
     * than "MAIL" and "CANCEL" are ignored.
     */
    public static void showMailPromptPopupWithoutRegisterMail(final FragmentActivity activity, final CloudUploader cloudUploader, String icon, String title, String message, String promptForNothing, final OnMailEnteredListener afterBlock)
    {
        icon = icon == null ? "main/share" : icon;

        String extra_param = String.format("{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" },", promptForNothing);
        if(promptForNothing == null)
            extra_param = "{ \"Type\" : \"BigSpace\" },";

        String json = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { "+
                "\"Type\" : \"Icon\", \"Icon\" : \"%s\" },"+
                "{ \"Type\" : \"SmallSpace\" },"+
                "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h3\" },"+
                "{ \"Type\" : \"SmallSpace\" },"+
                "{ \"Type\" : \"Text\", \"Text\" : \"%s\" },"+
                "{ \"Type\" : \"BigSpace\" },"+
                "{ \"Type\" : \"EmailField\", \"Placeholder\" : \"Email\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },"+
                "%s { \"Type\" : \"BigSpace\" } ] }";

        json = String.format(json, icon, title, message, CloudUploader.getInstance().getUserMail(), extra_param);

        NataliTaliMemo newMenu = new NataliTaliMemo(activity, json, new NataliTaliMemo.OnActionListenerWithData() {
            @Override
            public void doActionWithData(NataliTaliMemo memo, String action) {
                if(action.compareToIgnoreCase("MAIL") == 0) {
                    String newMail = memo.getTextFromTextField("MAIL");
                    if(!isValidEmail(newMail))
                    {
                        PopupMessageDialogFragment.showErrorMessage(activity,
                                "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
                        return;
                    }
                    afterBlock.onMailEntered(newMail);
                } else if(action.compareToIgnoreCase("CANCEL") == 0) {
                    PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                }
            }
        });

        PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), newMenu, "MAIL_PROMPT");
    }

    /**
     * Validates the mail, then tries to set it as the account's mail on a worker thread;
     * afterSuccessBlock runs only when the change succeeds.
     */
    public static void changeUserMail(final FragmentActivity activity, final CloudUploader cloudUploader, final String newMail, final Runnable afterSuccessBlock)
    {
        if(!isValidEmail(newMail))
        {
            PopupMessageDialogFragment.showErrorMessage(activity,
                    "Looks like the email you entered isn’t valid. Please make sure it includes (@) and (.com) etc.");
            return;
        }

        LoadingFragment.showLoading(activity.getSupportFragmentManager());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CloudUploader.ChangeMailResult changeOkTemp = cloudUploader.tryChangeUserMail(newMail);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            final CloudUploader.ChangeMailResult changeOk = changeOkTemp;
                            LoadingFragment.closeLoading(activity.getSupportFragmentManager());
                            if(changeOk == CloudUploader.ChangeMailResult.OK) {
                                afterSuccessBlock.run();
                            } else if(Application.get().isMiniApp()) {
                                PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
                                PopupMessageDialogFragment.show(activity.getSupportFragmentManager(),
                                        "main/email",
                                        null,
                                        "Thanks! We’ll use your Dordanor-associated email to send " +
                                                "you updates (this app is also by Dordanor).",
                                        null,
                                        "Close",
                                        null);
                            } else {
                                PopupMessageDialogFragment.showErrorMessage(activity,
                                        "The e-mail address you provided is already registered. If it's your account you can try to log in with this address.");
                            }
                        }
                    });
                } catch(final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            LoadingFragment.closeLoading(activity.getSupportFragmentManager());
                            PopupMessageDialogFragment.showErrorMessage(activity,
                                    e.getLocalizedMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Default shots threshold for the main app when the A/B value "SHOTS_COUNT_BLOCKER" is 0.
     */
    static int LITE_VERSION_SHOTS_BLOCKER = 20;

    /**
     * Default threshold used by checkLocks in the mini app.
     */
    static int MINI_APPS_SHOTS_BLOCKER = 10;

    /**
     * More shots than the threshold makes a heavy user: with no A/B override the threshold is 20,
     * so 21 shots qualify. Unlike checkLocks, this always falls back to the main-app default.
     */
    public static boolean isHeavyUser(CloudUploader cloudUploader)
    {
        UserPrefs up = Library.getDefaultUserPrefs();
        int shotsCount = up.getInt("ShotsCount", 0);
        int blocker = Library.getABTestsPrefs().getInt("SHOTS_COUNT_BLOCKER", 0);
        return shotsCount > (blocker == 0 ? LITE_VERSION_SHOTS_BLOCKER : blocker);
    }

    public static boolean isSuperHeavyUser(CloudUploader cloudUploader)
    {
        UserPrefs up = Library.getDefaultUserPrefs();
        int shotsCount = up.getInt("ShotsCount", 0);
        return shotsCount > SUPER_HEAVY_USER_SHOTS_COUNT;
    }

    /**
     * Features that checkLocks can restrict for users without an active plan.
     */
    public enum LockType
    {
        SAVE,
        FILTERS,
        SHARE,
        ADD_ALBUM,
        SHOW_WATERMARK,
        SEND_ZIP,
        SAVE_FULL_RES,
        FAMILYSITE_OPTIONS,
        FAMILYSITE_CREATE,
        SLIDESHOW,
        SORT
    };

    /**
     * Returns true when the feature is locked. It first logs heavy-use milestones, then unlocks
     * everything for upgraded or active users, and finally applies a rule per lock type.
     */
    public static boolean checkLocks(LockType lockType, Context context)
    {
        CloudUploader callback = CloudUploader.getInstance();

        UserPrefs up = Library.getDefaultUserPrefs();
        int shotsCount = up.getInt("ShotsCount", 0);

        int blocker = Library.getABTestsPrefs().getInt("SHOTS_COUNT_BLOCKER", 0);
        if(blocker == 0)
        {
            if(Application.get().isMiniApp())
            {
                blocker = MINI_APPS_SHOTS_BLOCKER;
            }
            else
            {
                blocker = LITE_VERSION_SHOTS_BLOCKER;
            }
        }

        // With a threshold of 20, counts from 16 to 20 exceed 75 percent and log the approach
        // event, and from 21 the reached event; each is logged only while eventOccuredToUser
        // reports false for it.
        if(shotsCount > blocker) {
            if(!callback.eventOccuredToUser("USER_REACHED_HEAVY"))
                EventLogger.logEvent("USER_REACHED_HEAVY");

        } else if(shotsCount > blocker * 0.75) {
            if(!callback.eventOccuredToUser("USER_APPROACH_HEAVY"))
                EventLogger.logEvent("USER_APPROACH_HEAVY");

        }

        if (callback.isUpgraded()) {
            return false;
        }

        if (CloudUploader.isLoggedIn() && !CloudUploader.isExpired()) {
            return false;
        }

        if(lockType == LockType.SHOW_WATERMARK)
            return true;

        // Full-resolution saving is locked for free users in the main app but not in the mini app.
        if(lockType == LockType.SAVE_FULL_RES)
            return !Application.get().isMiniApp();

        if(lockType == LockType.FILTERS)
            return false;

        // Adding albums is locked only when the A/B day limit is positive, more days than that
        // have passed since first launch, and the user is over the shots threshold; a missing
        // first-launch date counts as now, meaning 0 days.
        if (lockType == LockType.ADD_ALBUM) {
            UserPrefs mainUserPrefs = Library.getDefaultUserPrefs();
            double now = iOSTime.getTimestampDouble();
            double firstLaunch = mainUserPrefs.getDouble("FirstLaunchDate", now);
            // seconds in a day
            double daysSincefirstLaunch = (now - firstLaunch) / 86400.0;
            int dayToLock = Library.getABTestsPrefs().getInt("LOCK_ADD_AFTER_DAYS", 0);
            return dayToLock > 0
                    && daysSincefirstLaunch > dayToLock
                    && shotsCount > blocker;
        }

        // Site options lock only above the threshold; below it the check falls through to the
        // final SORT test and returns false.
        if (lockType == LockType.FAMILYSITE_OPTIONS && shotsCount > blocker)
            return true;
        if (lockType == LockType.FAMILYSITE_CREATE)
            return false;

        if (lockType == LockType.SEND_ZIP)
            return true;

        // Sharing and saving are free up to the threshold; for example, with a threshold of 20,
        // the 21st shot locks them.
        if ((lockType == LockType.SHARE || lockType == LockType.SAVE) && shotsCount > blocker) {
            return true;
        }

        if (lockType == LockType.SLIDESHOW) {
            return true;
        }

        // Of the remaining cases only SORT is locked; other types reaching this point, such as
        // SHARE at or below the threshold, are not.
        return lockType == LockType.SORT;
    }

    /**
     * True when the stored campaign name contains "no_onboard" in any case; read errors count as
     * false.
     */
    public static boolean isAffiliateUser()
    {
        try {
            UserPrefs up = Library.getDefaultUserPrefs("Cloud");
            String camp = up.getString("AppsFlyerCampaign", "");
            if (camp.toLowerCase().contains("no_onboard")) {
                return true;
            }

        }catch(Exception e){}

        return false;
    }

    /**
     * True when the campaign contains "hp_" in any case, or when the uploader reports the
     * "HPAFFILIATE" event for this user.
     */
    public static boolean isHPAffiliate()
    {
        try {
            UserPrefs up = Library.getDefaultUserPrefs("Cloud");
            String camp = up.getString("AppsFlyerCampaign", "");
            if (camp.toLowerCase().contains("hp_")) {
                return true;
            }

            CloudUploader cloud = CloudUploader.getInstance();
            if(null != cloud && cloud.eventOccuredToUser("HPAFFILIATE")) {
                return true;
            }
        }catch(Exception e){}

        return false;
    }

    /**
     * Shows the subscription terms full screen; any action from the memo, including its close
     * button, dismisses the "TERMS" fragment.
     */
    public static void showTerms(final FragmentActivity activity)
    {
        EventLogger.logEvent("SUBSCRIBE_SHOW_TERMS");

        String jsonTemplate = "{ \"Title\" : { \"Text\" : \"Terms\", \"ShowClose\" : \"YES\" }, " +
                                "\"Scroll\" : [{ \"Type\" : \"BigSpace\" }," +
                                         "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Align\" : \"Left\"}," +
                                         "{ \"Type\" : \"BigSpace\" }, " +
                                "{ \"Type\" : \"Seperator\" }," +
                                "{ \"Type\" : \"Button\", \"Style\" : \"item\", \"Color\" : \"TEXT_BODY\", \"Text\" : \"Privacy Policy\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"menu/privacy\", \"Link\" : \"https://app.example/privacy-policy\" }," +
                                "{ \"Type\" : \"Button\", \"Style\" : \"item\", \"Color\" : \"TEXT_BODY\", \"Text\" : \"Terms of Use\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"menu/terms\", \"Link\" : \"https://app.example/terms-of-use\" }" +
                                " ] }";

        // The two localised paragraphs are joined with a space and placed into the single %s of
        // the template.
        String text = StringsLocalizer.localize("The Dordanor account offers the added features above through an auto-renewing subscription. The subscription will be charged to your credit card through your iTunes account. Your subscription will automatically renew unless canceled at least 24-hours before the end of the current period. Account will be charged for renewal within 24-hours prior to the end of the current period. You will not be able to cancel a subscription during the active period. Manage your subscriptions in your account.");
        text += " ";
        text += StringsLocalizer.localize("If offered, if you choose to use our free trial, any unused portion of the free trial period will be forfeited when you purchase a subscription to that publication, where applicable.");

        String json = String.format(jsonTemplate, text);
        NataliTaliMemo menuView = new NataliTaliMemo(activity, json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                DialogFragment frag = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("TERMS");
                frag.dismiss();
            }
        });

        PopupMessageDialogFragment.showFullScreen(activity.getSupportFragmentManager(), menuView, "TERMS");
    }

    /**
     * Fills the "memos/account_summary.json" asset template by replacing the placeholder keys in
     * params, then shows it as the "ACCOUNT_SUMMARY" popup.
     */
    public static void showAccountInfoPopup(final FragmentActivity activity){
        Map<String, String> params = new HashMap<>();
        String plan = StringsLocalizer.localize(CloudUploader.isOnetimePlan() ? "One-Time plan" : "Monthly subscription");
        params.put("<ACCOUNT_TYPE>", StringsLocalizer.localize("You have the %@",
                String.format("<a>%s</a>", plan)));

        params.put("<PLAN_STRING>", Application.get().getAssetsProvider().getBackupPlanString());
        DateFormat df = SimpleDateFormat.getDateInstance();
        params.put("<START_DATE>", "<b>" + StringsLocalizer.localize("Start date:") + "</b> " + df.format(CloudUploader.getBackupPlanStart()) );

        StringBuilder expireDateStr = new StringBuilder();
        // The renewal row is included only when the plan has an expiry date; otherwise the
        // placeholder becomes empty.
        if(CloudUploader.getBackupPlanExpireDate() != null) {
            expireDateStr.append("{ \"Type\" : \"Text\", \"Text\" : \"<b>");
            expireDateStr.append(StringsLocalizer.localize("Next renewal date:") + "</b> " + df.format(CloudUploader.getBackupPlanExpireDate()));
            expireDateStr.append("\" },");
        }
        params.put("<EXPIRE_DATE>", expireDateStr.toString());

        String extra = "{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"Change to One-Time\",  \"Tag\" : \"SWITCH_ONETIME\" },";
        // The switch button is left out for users already on the one-time plan.
        if(CloudUploader.isOnetimePlan())
            extra = "";
        params.put("<BUTTON>", extra);

        final PopupMessageDialogFragment dialogFragment = new PopupMessageDialogFragment();

        String data = AssetsUtils.loadJsonFromAssets(activity,"memos/account_summary.json", params);
        NataliTaliMemo newMenu = new NataliTaliMemo(activity, data, new NataliTaliMemo.OnActionListenerWithData() {
            @Override
            public void doActionWithData(NataliTaliMemo memo, String action) {
                Log.w("RLEE","Tag : "+action);
                if("MANAGE".equalsIgnoreCase(action))
                    Utils.goToManageSubscription(activity);
                else if("CANCEL".equalsIgnoreCase(action))
                    dialogFragment.dismiss();
                else if("SWITCH_ONETIME".equalsIgnoreCase(action)){
                    // The popup is dismissed before the "switchToOneTime" deep link starts so the
                    // link's screen is not covered.
                    dialogFragment.dismiss();
                    Application.get().startDeepLink(activity, Application.getDeeplinkScheme().concat("switchToOneTime"));
                }
            }
        });

        PopupMessageDialogFragment.showWithMemo(dialogFragment,
                activity.getSupportFragmentManager(), newMenu, "ACCOUNT_SUMMARY");

    }
}
