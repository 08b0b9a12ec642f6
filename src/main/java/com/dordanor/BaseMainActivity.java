package com.dordanor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import com.dordanor.Account.AccountController;
import com.dordanor.Account.UserProfile;
import com.dordanor.Album.BaseAlbumController;
import com.dordanor.Camera.CameraController;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Library;
import com.dordanor.Core.Algo;
import com.dordanor.Core.AutoRotateCNN;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.OnBoarding.OnBoardingController;
import com.dordanor.SideMenu.SideMenuActivity;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.Toolbar;
import com.facebook.CallbackManager;

import java.io.File;

/**
 * The launcher activity of every app: pushes the first screen (onboarding on a first run, else the
 * starting controller), opens the account and side menu dialogs, routes deep links and hands
 * activity results on to the screens that started them.
 */
public abstract class BaseMainActivity extends BaseActivity
{
    private CallbackManager mFBCallbackManager;
    private AccountController mHiddenAccountController;

    public abstract Controller getStartingController();

    public abstract BaseAlbumController createAlbumController(File albumFile);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mFBCallbackManager = CallbackManager.Factory.create();
        // An open account dialog that the system recreates, after a rotation or a process
        // restart, is built with this activity and its Facebook callback manager.
        getSupportFragmentManager().setFragmentFactory(new FragmentFactory()
        {
            @Override
            public Fragment instantiate(ClassLoader classLoader, String className)
            {
                if (className.equals(AccountController.class.getName()))
                    return new AccountController(BaseMainActivity.this, mFBCallbackManager);
                return super.instantiate(classLoader, className);
            }
        });
        super.onCreate(savedInstanceState);
        // The automatic photo filter setting is kept in the prefs; the engine starts from it.
        Algo.setNoAutoFilter(Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0) == 1);

        // The native libraries were loaded by BaseActivity; the networks load off the main thread.
        Promise.runAsync(new Runnable()
        {
            @Override
            public void run()
            {
                AutoRotateCNN.loadNetworkIfNeeded(BaseMainActivity.this);
                ColorAdjuster.loadNetworkIfNeeded(BaseMainActivity.this);
            }
        });

        if (Library.getDefaultUserPrefs().getBoolean("FinishedOnBoarding", false))
            getControllerStack().push(getStartingController(), ControllerStack.fadeTransition(), false);
        else
            getControllerStack().push(new OnBoardingController(this, mFBCallbackManager), ControllerStack.fadeTransition(), false);

        if (getIntent() != null && getIntent().getData() != null)
            handleDeepLink(getIntent().getData().toString());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (intent.getData() != null)
            handleDeepLink(intent.getData().toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mFBCallbackManager.onActivityResult(requestCode, resultCode, data);

        AccountController account = (AccountController) getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG);
        if (account != null)
            account.onActivityResult(requestCode, resultCode, data);
        else if (mHiddenAccountController != null)
            mHiddenAccountController.onActivityResult(requestCode, resultCode, data);

        for (int i = getControllerStack().size() - 1; i >= 0; i--)
        {
            Controller controller = getControllerStack().getController(i);
            if (controller instanceof OnBoardingController)
                ((OnBoardingController) controller).onActivityResult(requestCode, resultCode, data);
            else if (controller instanceof CameraController)
                ((CameraController) controller).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens the account dialog. onDone runs when the dialog closes and the user may now do what was
     * locked (upgraded, or logged in with a plan that has not expired).
     */
    public void gotoAccountController(String origin, boolean startWithBenefits, final Runnable onDone)
    {
        showAccountController(origin, startWithBenefits, false, onDone);
    }

    private void showAccountController(String origin, boolean startWithBenefits, boolean startWithLogin, final Runnable onDone)
    {
        // An open account dialog (e.g. its settings asking for an upgrade) switches to the new origin.
        AccountController open = (AccountController) getSupportFragmentManager().findFragmentByTag(AccountController.ACCOUNT_FRAGMENT_TAG);
        if (open != null)
        {
            open.setOrigin(origin, startWithBenefits, startWithLogin);
            return;
        }

        AccountController controller = new AccountController(this, mFBCallbackManager);
        controller.setOrigin(origin, startWithBenefits, startWithLogin);
        controller.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                boolean unlocked = CloudUploader.getInstance().isUpgraded() || (CloudUploader.isLoggedIn() && !CloudUploader.isExpired());
                if (onDone != null && unlocked)
                    onDone.run();
            }
        });
        controller.show(getSupportFragmentManager(), AccountController.ACCOUNT_FRAGMENT_TAG);
    }

    public static void openSideMenu(BaseActivity activity)
    {
        new SideMenuActivity().show(activity.getSupportFragmentManager(), SideMenuActivity.TAG_SIDEMENU);
    }

    public static void initializeDefaultToolbar(BaseMainActivity activity, Toolbar toolbar, String title)
    {
        toolbar.setDefaultPadding(false);
        toolbar.setTitle(StringsLocalizer.Localize(title), Color.WHITE);
    }

    /**
     * Called after photos were saved (false) or shared (true); returns whether the rate-us popup
     * was shown.
     */
    public boolean onSuccessfulExport(boolean shared)
    {
        if (!Utils.shouldShowRateUs())
            return false;
        Utils.showRateUsPopup(this, shared ? "Share" : "Save");
        return true;
    }

    public void closeTutorial()
    {
        OnBoardingController onBoarding = findOnBoardingController();
        if (onBoarding != null)
            onBoarding.close();
    }

    private OnBoardingController findOnBoardingController()
    {
        for (int i = getControllerStack().size() - 1; i >= 0; i--)
        {
            if (getControllerStack().getController(i) instanceof OnBoardingController)
                return (OnBoardingController) getControllerStack().getController(i);
        }
        return null;
    }

    /**
     * Routes "<scheme>login", "settings", "profile", "subscribe?ORIGIN", "demo", "redeem",
     * "switchToOneTime" and "onboardpurchaseskip"; returns whether the link was known.
     */
    public boolean handleDeepLink(String url)
    {
        Uri uri = Uri.parse(url);
        String link = uri.getHost() == null ? "" : uri.getHost();

        switch (link)
        {
            case "login":
                showAccountController("LOGIN", false, true, null);
                return true;
            case "settings":
                gotoAccountController("SETTINGS", false, null);
                return true;
            case "profile":
                gotoAccountController("PROFILE", false, null);
                return true;
            case "subscribe":
                gotoAccountController(uri.getQuery() == null ? "SUBSCRIBE" : uri.getQuery(), true, null);
                return true;
            case "demo":
                OnBoardingController demo = new OnBoardingController(this, mFBCallbackManager);
                demo.startWithDemo();
                getControllerStack().push(demo, ControllerStack.fadeTransition());
                return true;
            case "redeem":
                UserProfile.showRedeemCouponPopup(this);
                return true;
            case "switchToOneTime":
                mHiddenAccountController = new AccountController(this, mFBCallbackManager);
                mHiddenAccountController.setOrigin("TO_ONETIME", true, false);
                mHiddenAccountController.startSwitchToOneTime(this);
                return true;
            case "onboardpurchaseskip":
                OnBoardingController onBoarding = findOnBoardingController();
                if (onBoarding != null)
                    onBoarding.skip();
                return true;
            default:
                return false;
        }
    }
}
