/*
 * Configures the SlideScan app for the shared mini-app framework: save folder, names, main
 * activity, assets provider, deeplink scheme, default tint level and which store SKU to offer.
 */
package com.dordanor.slidescan;

import com.dordanor.Application;
import com.dordanor.Content.Library;
import com.dordanor.MiniAppApplication;

public class SlideScanApplication extends MiniAppApplication
{

    @Override
    public String getSaveFolderName()
    {
        return "SlideScan Scans";
    }

    @Override
    public String getUnLocalizedName()
    {
        return "SlideScan";
    }

    @Override
    protected Class getMainActivityClass() {
        return SlideScanMainActivity.class;
    }

    @Override
    protected Application.AssetsProvider createAssetsProvider() {
        return new SlideScanAssetsProvider();
    }

    /**
     * Keys containing TO_ONETIME or DEFAULT_SCREEN_ONETIME get the one-time SKU. Any other key
     * reads an A/B-test preference, chosen by onboard (true reads ANDROID_ONBOARD_SKU), and falls
     * back to the monthly SKU when that preference is unset.
     */
    @Override
    public String findSKUtoBuy(String key, boolean onboard) {

        if (key.contains("TO_ONETIME") || key.contains("DEFAULT_SCREEN_ONETIME")){
            return getString(R.string.sku_onetime);
        } else {
            return Library.getABTestsPrefs().getString(onboard ? "ANDROID_ONBOARD_SKU" : "ANDROID_BENEFITS_SKU",
                    getString(R.string.sku_monthly));
        }
    }

    @Override
    protected String getDeeplinkSchemeName() {
        return "slidescan";
    }

    @Override
    public double defaultAutoTintLevel() {
        return 1f;
    }
}
