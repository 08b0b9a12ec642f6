/*
 * A Help & Support side-menu page that builds its memo from the help_support asset template and
 * routes the memo's action strings to app features. getMemoJson picks the language and forms a
 * localized FAQ address. Only when the library has album files does it load the video memo as an
 * extra fragment. It then fills the template's three placeholders. The action listener maps each
 * action name, compared case-insensitively, to a deep link, the tips screen, a clipboard copy,
 * mail, chat or subscription management.
 */
package com.dordanor.SideMenu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.base.R;

import java.io.File;
import java.util.HashMap;

public class HelpAndSupportFragment extends SideMenuBaseFragment {

    public HelpAndSupportFragment() {
        super(null);
    }

    public HelpAndSupportFragment(SideMenuCallbacks callback) {
        super(callback);
    }

    @Override
    protected View getTitleView() {
        return getDefaultTitleLabel("Help & Support");
    }

    @Override
    protected String getMemoJson() {
        String lang = StringsLocalizer.getLang();
        // A null or empty language falls back to "en". It is then lowercased, so "FR" becomes "fr"
        // in both the FAQ path and the <LANG> value.
        if (lang == null || lang.length() == 0) {
            lang = "en";
        }

        lang = lang.toLowerCase();
        String faqSuffix = getContext().getString(R.string.faq_suffix);
        String faqLink = String.format("https://www.vendor.example/faq/%s/%s", lang, faqSuffix);

        // With no album files, <VIDEO> gets an empty value. Otherwise the value starts with ", "
        // so the loaded video memo follows the preceding template entry.
        String videoMemo = "";
        File[] files = Library.getDefault().listAlbumFiles();
        if (files != null && files.length != 0) {
            // add video memo only if album files exist
            videoMemo = ", " + AssetsUtils.loadJsonFromAssets(getContext(), "memos/video_memo.json",
                    "howto_video.mp4",
                    "howto_subtitles.json");
        }

        // The keys are the placeholder tokens handed to the asset loader together with their
        // replacement values.
        HashMap<String, String> maps = new HashMap<>();
        maps.put("<LANG>", lang);
        maps.put("<FAQ_URL>", faqLink);
        maps.put("<VIDEO>", videoMemo);

        return AssetsUtils.loadJsonFromAssets(requireActivity(), "memos/help_support.json", maps);
    }

    @Override
    protected NataliTaliMemo.OnActionListener getMemoActionListener() {
        return new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                // requireActivity throws IllegalStateException if the page is no longer attached
                // when an action arrives.
                BaseActivity baseActivity = (BaseActivity)requireActivity();
                // Action names that match none of the branches below are ignored.
                if (action.equalsIgnoreCase("MOVIE")) {
                    Application app = ((Application)baseActivity.getApplication());
                    app.startDeepLink(baseActivity, Application.getDeeplinkScheme() + "demo");
                    // Only MOVIE and COUPON close the side menu after starting their deep link.
                    // The other actions leave it open.
                    mCallback.dismiss();
                }
                else if (action.equalsIgnoreCase("TIPS")) {
                    Application.get().showCameraBlockerTips(baseActivity, null, true);
                }
                else if (action.equalsIgnoreCase("COUPON")) {
                    Application app = ((Application)baseActivity.getApplication());
                    app.startDeepLink(baseActivity, Application.getDeeplinkScheme() + "redeem");
                    mCallback.dismiss();
                }
                else if (action.equalsIgnoreCase("CLIPBOARD")) {
                    ClipboardManager clipboard = (ClipboardManager) baseActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip label is the app's unlocalized name, and the clip text is the app
                    // data string from EventLogger.
                    ClipData clip = ClipData.newPlainText(Application.get().getUnLocalizedName(), EventLogger.getAppData());
                    clipboard.setPrimaryClip(clip);
                    PopupMessageDialogFragment.showAutoDisappearingMessage(baseActivity, null, "Details copied to clipboard");
                }
                else if (action.equalsIgnoreCase("MAIL")) {
                    Utils.sendMailToSupport(baseActivity);
                }
                else if (action.equalsIgnoreCase("CHAT")) {
                    Utils.openIntercom();
                }
                else if (action.equalsIgnoreCase("MANAGE")) {
                    EventLogger.logEvent("MANAGE_SUBSCRIPTION_SHOW");
                    Utils.goToManageSubscription(baseActivity);
                }
            }
        };
    }
}
