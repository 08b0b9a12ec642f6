/*
 * Builds the top-level side menu: it fills a JSON memo template from assets with a version line,
 * social buttons and an optional login button, then maps the tags of tapped memo items to deep
 * links, sub-fragments or helper actions. onCreateView first lets the base class build the memo,
 * then adds a profile header whose images, title and click target depend on login state. If the
 * memo holds a view with the promotion tag, a stars image is inserted into the memo and
 * repositioned before every draw so it stays centred on that button while the memo scrolls.
 */
package com.dordanor.SideMenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.HashMap;
import java.util.regex.Matcher;

public class SideMenuMainFragment extends SideMenuBaseFragment{

    /**
     * Memo JSON for a login button followed by a spacer, ending in a comma like the other spliced
     * entries; it replaces the <LOGIN> placeholder only when no user is logged in.
     */
    private static final String LOGIN_BUTTON = "{ \"Type\" : \"Button\", \"Text\" : \"Log in\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"menu/subscription\", \"Tag\" : \"LOGIN\", \"IconColor\": \"TITLE\", \"Style\": \"item\", \"TextColor\": \"TITLE\" }, {\"Type\": \"BigSpace\" },";

    private static final String FACEBOOK_URL = "https://www.facebook.com/ExampleCompanyPage";
    private static final String TWITTER_ID = "0000000000";
    private static final String TWITTER_URL = "https://twitter.com/examplecompanypage";

    /**
     * Public no-argument constructor, as the platform needs to recreate fragments; it hands the
     * base class a null callback.
     */
    public SideMenuMainFragment() { super(null); }

    SideMenuMainFragment(SideMenuCallbacks callback) { super(callback); }

    /**
     * Fills three placeholders in the items template: <VERSION> with the localized app name and
     * version name, plus a bold localized credit line in mini-app mode; <BUTTONS> with the button
     * template, loaded with the social page URL; and <LOGIN> with LOGIN_BUTTON, or an empty string
     * when logged in.
     */
    @Override
    protected String getMemoJson() {
        String memoBuilder;
        String sideMenuButtonJson;
        String loginButtonJson;

        final Activity cachedActivity = requireActivity();
        String version = "";
        // A failure in the package lookup leaves version empty, so <VERSION> is then replaced by
        // nothing.
        try {
            PackageInfo pInfo = cachedActivity.getPackageManager().getPackageInfo(cachedActivity.getPackageName(), 0);
            version = String.format("%s %s", Application.getLocalizedName(), pInfo.versionName);

            if (Application.get().isMiniApp()) {
                version += "<br><b>" +  StringsLocalizer.localize("By Dordanor") + "</b>";
            }

        } catch (Exception e) {
        }

        // The comma and space are appended here so the spliced buttons read as list entries inside
        // the items template.
        sideMenuButtonJson = AssetsUtils.loadJsonFromAssets(cachedActivity, "memos/side_menu_buttons.json", getTwitterPageURL(cachedActivity)) + ", ";

        loginButtonJson = "";
        HashMap<String, String> replacements = new HashMap<>();

        // Example: when logged in, <LOGIN> becomes an empty string and no login item appears; when
        // logged out, the login button and a BigSpace entry are inserted.
        if (!CloudUploader.isLoggedIn() ) {
            loginButtonJson = LOGIN_BUTTON;
        }
        replacements.put("<LOGIN>", loginButtonJson);
        replacements.put("<BUTTONS>", sideMenuButtonJson);
        replacements.put("<VERSION>", version);
        memoBuilder = AssetsUtils.loadJsonFromAssets(cachedActivity, "memos/side_menu_items.json", replacements);

        return memoBuilder;
    }

    /**
     * The listener logs every action string, then compares it case-insensitively with each known
     * tag; the checks are independent ifs, so an action matching none of them, or VERSION, only
     * produces the log event.
     */
    @Override
    protected NataliTaliMemo.OnActionListener getMemoActionListener() {

        return new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String actionString) {
                BaseActivity baseActivity = (BaseActivity) requireActivity();

                EventLogger.logEvent("SIDE_MENU_ITEM_CLICKED", "Item", actionString);

                // Login goes through the login deep link, after which the menu is dismissed
                // through the callback.
                if( actionString.equalsIgnoreCase("LOGIN") ){
                    Application app = (Application) baseActivity.getApplication();
                    app.startDeepLink(baseActivity, Application.getDeeplinkScheme() + "login" );
                    mCallback.dismiss();
                }
                if( actionString.equalsIgnoreCase("HELP") ){
                    openFragment(new HelpAndSupportFragment(mCallback));
                }

                if( actionString.equalsIgnoreCase("FEEDBACK") ){
                    Utils.giveUsFeedback((AppCompatActivity) requireActivity(),"Menu");
                }

                // In mini-app mode settings open inside the menu; otherwise the settings deep link
                // is started and the menu is not dismissed here.
                if( actionString.equalsIgnoreCase("SETTINGS") ){
                    if (Application.get().isMiniApp()) {
                        openFragment(new SettingsFragment(mCallback));
                    }
                    else {
                        Application app = Application.get();
                        app.startDeepLink(baseActivity, Application.getDeeplinkScheme()+"settings");
                    }
                }

                if( actionString.equalsIgnoreCase("LICENSE") ){
                    openFragment(new TermsAndPatentsFragment(mCallback));
                }

                // The URL form depends on whether the Facebook app is installed and how recent it
                // is; see getFacebookPageURL.
                if( actionString.equalsIgnoreCase("FB_PAGE") ){
                    EventLogger.logEvent("VISIT_FB_PAGE");
                    Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getFacebookPageURL(baseActivity)));
                    baseActivity.startActivity(fbIntent);
                }

                if( actionString.equalsIgnoreCase("DORDANOR") ){
                    Utils.openDordanorPromotionPage(getActivity());
                }

                if( actionString.equalsIgnoreCase("SIGNUP") ){
                    Utils.registerMail((AppCompatActivity) getActivity(),"SideMenu");
                }

                if( actionString.equalsIgnoreCase("VERSION") ){
                }
            }
        };
    }

    /**
     * The app logo drawable stands in for a text title.
     */
    @Override
    protected View getTitleView() {
        final DrawableView view = new DrawableView(requireActivity());
        view.setDrawable(requireActivity().getDrawable(R.drawable.app_logo));
        return view;
    }

    /**
     * The base view is cast to FrameLayout, and mMemo must already exist once super.onCreateView
     * returns, since the header and the stars image are added to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mainView = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

        /** Profile header */
        final View header = getProfileHeader(mainView);
        // The header is added as a custom memo view with wrap-content height.
        mMemo.addCustomView(header, false, false, ViewGroup.LayoutParams.WRAP_CONTENT, false);

        /** Decorator for button scroll */
        final View promotionView = mMemo.findViewWithTag("DORDANOR");

        // The promotion button exists only when the memo JSON contains the "DORDANOR" tag.
        if(promotionView != null ) {

            // An ID of 0 means the view has none (View.NO_ID), so one is generated only in that
            // case.
            if (promotionView.getId() == 0) {
                promotionView.setId(View.generateViewId());    // Just make sure we have an ID, else this will fail
            }

            final ImageView img = new ImageView(inflater.getContext());
            img.setImageResource(R.drawable.stars);

            if (mainView != null) {
                // Negative margins equal to the memo's horizontal padding let the image reach past
                // that padding; in right-to-left languages the start rule is swapped for a right
                // alignment and the image is mirrored with scaleX -1.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = -mMemo.getPaddingLeft();
                layoutParams.rightMargin = -mMemo.getPaddingRight();

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                if (StyleGuide.isRTLLanguage()) {
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    img.setScaleX(-1);
                }

                // Inserted at child index 1 rather than appended at the end.
                mMemo.addView(img, 1, layoutParams);
            }

            // Runs on every pre-draw pass and returns true so drawing always proceeds; this is
            // what keeps the image following the button as the memo scrolls.
            mMemo.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    updatePromotionView(img, promotionView);
                    return true;
                }
            });
        }

        return mainView;
    }

    /**
     * Centres img vertically on promotionView, using the button's midpoint minus the memo scroll.
     * Example: top 400, bottom 500, scroll 120 and image height 60 give a centre of 330, so the
     * image spans 300 to 360 with a max height of 60.
     */
    private void updatePromotionView(ImageView img, View promotionView) {
        int fromTop = (int) (promotionView.getTop() + promotionView.getBottom()) / 2;
        fromTop -= mMemo.getViewScrollY();
        img.setTop(fromTop - img.getMeasuredHeight()/2);
        img.setBottom(fromTop + img.getMeasuredHeight()/2);
        img.setMaxHeight(img.getBottom() - img.getTop());
    }

    /**
     * Inflates the header without attaching it, clips its container to a pill shape, and picks
     * images, title and click target from the login state read once while the header is built.
     */
    private View getProfileHeader(ViewGroup parent) {
        final Activity cachedActivity = requireActivity();
        View header = LayoutInflater.from(cachedActivity).inflate(R.layout.side_menu_profile, parent, false);

        View border = header.findViewById(R.id.container);
        border.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // A radius of half the height gives fully rounded ends; a 300x80 container gets a
                // radius of 40.
                outline.setRoundRect(0,0, view.getWidth(), view.getHeight(), (float)view.getHeight()/2);
            }
        });
        border.setClipToOutline(true);

        final ImageView icon = (ImageView) header.findViewById(R.id.icon);
        ImageView background = (ImageView) header.findViewById(R.id.background);
        // Eight dp in pixels: a logged-in icon gets twice that as horizontal padding and once that
        // vertically, a logged-out icon only once that on top.
        int padding =  UIUtils.dpToPxi(8, getActivity());
        String clickUrl;
        final boolean isLoggedIn = CloudUploader.isLoggedIn();
        final String title = Application.get().getAssetsProvider().getSideMenuUpgradeTitle(isLoggedIn);

        if( isLoggedIn ) {
            background.setImageResource(R.drawable.cloud);
            icon.setPadding(padding * 2, padding, padding * 2, padding);
            icon.setImageResource(R.drawable.sidemenu_header_photo);
            clickUrl = Application.getDeeplinkScheme() + "profile";
        }
        else {
            background.setImageResource(R.drawable.flower);
            icon.setImageResource(R.drawable.coconut);
            icon.setPadding(0, padding, 0,0);
            clickUrl = Application.getDeeplinkScheme() + "subscribe?SIDEMENU";
        }

        final TextView textView = header.findViewById(R.id.title);
        textView.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        Spannable str = new SpannableStringBuilder(title);

        // Each match of the bold pattern gets a bold span over the whole match, markup included,
        // before the tags are stripped below.
        Matcher matcher = StyleGuide.PATTERN_B.matcher(str);
        while (matcher.find()) {
            str.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(0), matcher.end(0), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // Strip the markup tags, keeping the spans applied above
        matcher = StyleGuide.PATTERN_TAG.matcher(str);
        // Each removal shifts the later text, so the matcher is reset on the edited text and
        // searches again from the start; spans on the remaining characters move with them.
        while (matcher.find()) {
            ((SpannableStringBuilder)str).replace(matcher.start(), matcher.end(), "");
            matcher.reset(str);
        }
        textView.setText(str);
        textView.setTextColor(StyleGuide.COLOR.TITLE);

        final String finalClickUrl = clickUrl;
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users in mini-app mode get an account popup and the menu stays open;
                // every other case starts the URL chosen above and dismisses the menu.
                if( isLoggedIn && Application.get().isMiniApp() ) {
                    EventLogger.logEvent("SHOW_ACCOUNT");
                    AccountView.showAccountInfoPopup(SideMenuMainFragment.this.requireActivity());
                }
                else {
                    Application app = Application.get();
                    app.startDeepLink(cachedActivity, finalClickUrl );
                    mCallback.dismiss();
                }
            }
        });

        return header;
    }

    private String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else {
                return FACEBOOK_URL;
            }
        } catch (Exception e) {
            return FACEBOOK_URL;
        }
    }

    private String getTwitterPageURL(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.twitter.android", 0);
            return "twitter://user?user_id=" + TWITTER_ID;
        } catch (Exception e) {
            return TWITTER_URL;
        }
    }

    @Override
    protected boolean isTopFragment() {
        return true;
    }

}
