package com.dordanor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.dordanor.Account.NewBenefitsScreen;
import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.VisibilityAwareImageView;
import com.dordanor.base.R;

import java.util.List;

/**
 * Base of every app: holds the singleton that the whole tree reaches through get(), and the
 * per-app hooks (names, SKUs, assets, deep link scheme) that each app overrides.
 */
public abstract class Application extends android.app.Application
{
    /**
     * Texts, images and camera tip stages that differ from app to app.
     */
    public interface AssetsProvider
    {
        NewBenefitsScreen.BenefitsAssetsProvider getBenefitsAssetsProvider(String origin);
        String getSideMenuUpgradeTitle(boolean paying);
        String getBackupPlanString();
        void setUpCameraTipStage(Context context, int stage, ConstraintLayout cameraStagesLayout, List<View> views);
        String getShareText();
        String getMainAppIcon();
        String getSwitchToOneTimeString();

        default void setBenefitsImagesAnimation(VisibilityAwareImageView imageView, String imageSrc)
        {
            imageView.setImageBitmap(AssetsUtils.loadImageFromAssets(imageView.getContext(), imageSrc));
        }

        default String[] getBenefitsBullets()
        {
            return new String[0];
        }

        default String[] getBenefitsList()
        {
            return new String[0];
        }
    }

    /**
     * Null until onCreate runs, so get() called before that returns null.
     */
    private static Application sInstance;
    private AssetsProvider mAssetsProvider;

    public static Application get()
    {
        return sInstance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Static initializers (Library, StyleGuide, GridView) read get(), so it is set first.
        sInstance = this;
        StringsLocalizer.Init(this);
    }

    public static void gc()
    {
        // Only asks the VM to collect; it may do nothing.
        System.gc();
    }

    /**
     * The scheme with its separator, e.g. "slidescan://"; callers append the link's path.
     */
    public static String getDeeplinkScheme()
    {
        return get().getDeeplinkSchemeName() + "://";
    }

    public static String getLocalizedName()
    {
        return StringsLocalizer.Localize(get().getUnLocalizedName());
    }

    public static String getInternalAppName()
    {
        return get().getDeeplinkSchemeName();
    }

    public static int getDimension(int resId)
    {
        // The fraction is dropped, e.g. 12.75 px becomes 12.
        return (int) get().getResources().getDimension(resId);
    }

    public boolean isMiniApp()
    {
        return false;
    }

    public AssetsProvider getAssetsProvider()
    {
        // Created on the first call and the same provider is returned afterwards.
        if (mAssetsProvider == null)
            mAssetsProvider = createAssetsProvider();
        return mAssetsProvider;
    }

    protected abstract AssetsProvider createAssetsProvider();

    protected abstract Class getMainActivityClass();

    protected abstract String getDeeplinkSchemeName();

    public abstract String getUnLocalizedName();

    public abstract String getSaveFolderName();

    public abstract double defaultAutoTintLevel();

    public abstract String findSKUtoBuy(String key, boolean onboard);

    public String[] getMultiSkuList()
    {
        // By default the monthly and one-time SKUs from resources; apps with other plans override
        // this.
        return new String[] { getString(R.string.sku_monthly), getString(R.string.sku_onetime) };
    }

    public boolean showCameraBlockerTips(BaseActivity baseActivity, DialogInterface.OnDismissListener dismissListener)
    {
        // Same as the three-argument form with forceShow false.
        return showCameraBlockerTips(baseActivity, dismissListener, false);
    }

    /**
     * Apps without camera tips show nothing; returns whether the tips were shown.
     */
    public boolean showCameraBlockerTips(BaseActivity baseActivity, DialogInterface.OnDismissListener dismissListener, boolean forceShow)
    {
        return false;
    }

    /**
     * A link opened from inside the main activity is handled in place; from anywhere else the main
     * activity is started with it.
     */
    public void startDeepLink(Activity activity, String url)
    {
        // Handling in place keeps the screens already on the main activity's stack.
        if (activity instanceof BaseMainActivity)
        {
            ((BaseMainActivity) activity).handleDeepLink(url);
            return;
        }
        // The intent names the main activity class explicitly, so the link goes to it even without
        // an intent filter match.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), this, getMainActivityClass());
        // If the main activity is already in the task, CLEAR_TOP finishes the activities above it
        // and SINGLE_TOP hands the link to that instance through onNewIntent instead of creating
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Apps without a camera surprise return null.
     */
    public View getCameraSurpriseButton(FragmentActivity activity)
    {
        return null;
    }

    /**
     * Apps without post processing of the detected photos return null.
     */
    public QuadPostProcessor getQuadPostProcessor(QuadPostProcessor.QuadProcessingListener listener, boolean showPostProcessingView)
    {
        return null;
    }
}
