/*
 * Builds a purchase screen that lists subscription and one-time plans and lets the user pick and
 * buy one. The constructor stores the SKU list and picks a "most popular" SKU, then init()
 * inflates the layout, adds one row per SKU (or a single wide button when there is only one), and
 * attaches the memo section below. The caller must then call loadPrices, which fetches Play
 * billing details on a worker thread and posts populateButtons to the main thread to fill in the
 * rows. Selection lives in mSelectedSku and is changed by tapping a row. Buying is delegated to
 * the BenefitsProvider. The static fillUnsubscribeMode builds a separate memo JSON string for
 * users who already have a plan.
 */
package com.dordanor.Account;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.VisibilityAwareImageView;
import com.dordanor.base.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NewBenefitsScreen extends FrameLayout {
	/**
	 * Read from a string resource when the class loads, so Application.get() must already be
	 * usable by then; compared against product ids to detect the one-time plan.
	 */
	public static final String SKU_ONETIME = Application.get().getString(R.string.sku_onetime);
	/**
	 * Host callbacks: doBuy receives the chosen SKU from the Continue button or a second tap on a
	 * selected row, getOrigin steers which assets and texts are shown, and doAction receives memo
	 * actions.
	 */
	public interface BenefitsProvider {
		void doBuy(String sku);
		String getOrigin();
		void doAction(String action);
	}

    /**
     * Inserted one by one as bullet entries into the JSON built by fillUnsubscribeMode.
     */
    public static final String[] BENEFITS_BULLETS = {"Unlimited scanning, sharing, and saving",
            "Unlimited B&W photo colorization",
            "Photo access on other devices",
            "Unlimited backup",
            "Photo ZIP transfer to PC or Mac",
            "Free up space on your device",
            "Photos saved in best quality"};

    /**
     * JSON fragment with a trailing comma, substituted for the <ONBOARD> placeholder of the
     * benefits memo in mini-app onboarding; it offers only the Skip entry.
     */
    private static final String ONBOARD_SKIP = "{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Align\" : \"CENTER\", \"Text\" : \"Skip\", \"Style\" : \"b\", \"Tag\" : \"DO_ONBOARD_SKIP\" }, { \"Type\" : \"MidSpace\" },";
    /**
     * Same as ONBOARD_SKIP but also offers a login entry before Skip; used for onboarding outside
     * the mini app.
     */
    private static final String ONBOARD_BULLET = "{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Align\" : \"CENTER\", \"Text\" : \"Have a Dordanor account?<br><a>Log in</a>\", \"Tag\" : \"DO_ONBOARD_LOGIN\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Align\" : \"CENTER\", \"Text\" : \"Skip\", \"Style\" : \"b\", \"Tag\" : \"DO_ONBOARD_SKIP\" }, { \"Type\" : \"MidSpace\" },";
    private static final String TERMS_GENERAL = "Subscription Terms: After free trial (if offered), the subscription automatically renews unless turned off in Account Settings at least 24h before current period ends. Payment is charged to your iTunes account. Unused portion of free trial (if offered) is forfeited after purchase.";
    private static final String TERMS_ONE_TIME = "This plan is <b>valid for 5 years</b>, and supports up to <b>20k photos</b>.";

    private final BenefitsProvider mBenefitsProvider;

    /**
     * Row holders keyed by SKU; filled only when there is more than one SKU, so in single-SKU mode
     * updateSelected has nothing to style.
     */
    private HashMap<String, SkuViewHolder> mSkuViews = new HashMap<>();
    /**
     * Filled by loadPrices on its worker thread, then read by populateButtons on the main thread.
     */
    private ArrayList<SkuInfo> mSkuInfos = new ArrayList<>();
    private String mSelectedSku;
    private ArrayList<String> mSKUs;
    /**
     * Stays null when the requested index is out of range, and then no row gets the popular label.
     */
    private String mMostPopularSku;

    private int mImgIndex = 0;

	public NewBenefitsScreen(Context context, final BenefitsProvider benefitsProvider, ArrayList<String> skus, int popularLabelIndex) {
        super(context);
        mBenefitsProvider = benefitsProvider;
        mSKUs = skus;
        // Guards the lookup, so an index of -1 or past the end leaves no popular SKU instead of
        // throwing.
        if(popularLabelIndex >= 0 &&popularLabelIndex < mSKUs.size()){
            mMostPopularSku = mSKUs.get(popularLabelIndex);
        }
		init();
	}

    public NewBenefitsScreen(Context context, final BenefitsProvider benefitsProvider, ArrayList<String> skus) {
        // Defaults to the second-to-last SKU: with 3 SKUs the index is 1; with 1 SKU it is 0.
        this(context, benefitsProvider, skus, skus.size() > 1 ? skus.size() - 2 : 0);
    }

    /**
     * Decides between the single-SKU layout and the per-SKU rows by the size of the SKU list, not
     * by how many prices are later returned.
     */
    private void init(){
        Context context = getContext();

        final boolean singleSku = mSKUs.size() == 1;

        LayoutInflater.from(context).inflate(R.layout.benefits, this, true);

        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        // Shared by the arrow and the "Read more" label; animates scrollY to the scroll view's
        // bottom edge over 600 ms.
        View.OnClickListener scrollDown = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScrollView sv = (ScrollView) findViewById(R.id.scroll_view);
                ObjectAnimator anim = ObjectAnimator.ofInt(sv, "scrollY", sv.getBottom());
                anim.setDuration(600);
                anim.start();
            }
        };
        ImageView arrow = (ImageView) findViewById(R.id.arrow);
        arrow.setImageDrawable(IconFactory.getIconDrawable("camera/arrow_down", StyleGuide.COLOR.PRIMARY));
        arrow.setOnClickListener(scrollDown);
        Label readmore = (Label) findViewById(R.id.read_more);
        readmore.setText(StringsLocalizer.localize("Read more"));
        readmore.setOnClickListener(scrollDown);

        // The origin picks the assets provider, which supplies the animated images and the default
        // title.
        BenefitsAssetsProvider assetsProvider = Application.get().getAssetsProvider().getBenefitsAssetsProvider(mBenefitsProvider.getOrigin());

        assetsProvider.setImagesAnimation(((VisibilityAwareImageView)findViewById(R.id.image)));

        TextView title = ((TextView) findViewById(R.id.title));
        String titleStr;
        // An expired account replaces the origin-specific title with a fixed renewal message.
        if(CloudUploader.isExpired()){
            titleStr = "Your account has expired. Renew it to access all features.";
        }else{
            titleStr = assetsProvider.getTitle();
        }
        // After localizing, <br> becomes a newline, and the "h2" style is applied only when the
        // title has no <h2> tag of its own.
        title.setText(StyleGuide.formatString(Application.get(),
                StringsLocalizer.localize(titleStr)
                        .replace("<br>", "\n")
                ,titleStr.contains("<h2>") ? "" : "h2", 0));

        final LinearLayout buttonPanel = (LinearLayout) findViewById(R.id.buttonPanel);

        // With one SKU there are no selectable rows; the side padding is doubled and the title and
        // Continue button get extra margins to fill the space.
        if(singleSku){
            LinearLayout container = (LinearLayout) findViewById(R.id.container);
            container.setPadding(container.getPaddingLeft() * 2,
                    container.getPaddingTop(),
                    container.getPaddingRight() * 2,
                    container.getPaddingBottom());
            ((LinearLayout.LayoutParams)title.getLayoutParams()).topMargin = (int)getContext().getResources().getDimension(R.dimen.double_default_margin);
            Label confirm = (Label) findViewById(R.id.confirm);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)confirm.getLayoutParams();
            lp.setMarginStart((int)getResources().getDimension(R.dimen.double_default_margin));
            lp.setMarginEnd((int)getResources().getDimension(R.dimen.double_default_margin));
            confirm.setLayoutParams(lp);
        }else {
            for (final String sku : mSKUs) {
                // Each row is inflated without attaching so it can be reordered before it is added
                // to the panel.
                ViewGroup buttonHolder = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.single_benefit, buttonPanel, false);
                // Reverse the child order for right-to-left languages
                if (StyleGuide.isRTLLanguage()) {
                    // Removing the child at i and appending it, from last to first, reverses the
                    // order: A,B,C becomes A,B,C then A,C,B then C,B,A. Inner LinearLayouts are
                    // also right-aligned.
                    for (int i = buttonHolder.getChildCount() - 1; i >= 0; i--) {
                        View v = buttonHolder.getChildAt(i);
                        if (v instanceof LinearLayout)
                            ((LinearLayout) v).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        buttonHolder.removeViewAt(i);
                        buttonHolder.addView(v);
                    }

                }
                buttonPanel.addView(buttonHolder);
                mSkuViews.put(sku, new SkuViewHolder(buttonHolder));
                // The first tap on a row only selects it; a tap on the row that is already
                // selected starts the purchase.
                buttonHolder.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.w("MIRO", "SkuView clicked");
                        if(mSelectedSku != null && mSelectedSku.equals(sku)){
                            mBenefitsProvider.doBuy(sku);
                        }else{
                            mSelectedSku = sku;
                            updateSelected();
                        }
                    }
                });
            }
        }
        Label confirm = (Label) findViewById(R.id.confirm);
        confirm.setText(StringsLocalizer.localize("Continue"));
        confirm.setBackground(UIUtils.createButtonBackground(getContext()));
        // With one SKU it buys that SKU directly; otherwise it buys the selection, and does
        // nothing while nothing is selected.
        confirm.setOnClickListener( new OnClickListener(){
            @Override
            public void onClick(View view) {
                if(mSKUs.size() == 1){
                    mBenefitsProvider.doBuy(mSKUs.get(0));
                }else if(mSelectedSku != null){
                    mBenefitsProvider.doBuy(mSelectedSku);
                }
            }
        });

        // The memo is built from the JSON returned by getFoldMemo, and its actions are forwarded
        // to the provider.
        NataliTaliMemo memoView = new NataliTaliMemo(context, getFoldMemo(), new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                mBenefitsProvider.doAction(action);
            }
        });
        ((LinearLayout)findViewById(R.id.fold)).addView(memoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Fills the <ONBOARD> and <TERMS> placeholders of the benefits memo asset. Example: a
     * non-mini-app onboarding origin with the one-time SKU plus others gets the login and Skip
     * fragment, and the general terms followed by the one-time terms.
     */
    private String getFoldMemo(){
        String bullets = "";
        // Onboarding content is added only when the origin contains "ONBOARD"; any other origin,
        // or a null one, leaves the placeholder empty.
        if(mBenefitsProvider.getOrigin() != null && mBenefitsProvider.getOrigin().contains("ONBOARD")) {
            if (Application.get().isMiniApp()) {
                bullets += ONBOARD_SKIP;
            }else{
                bullets += ONBOARD_BULLET;
            }
        }
        String termsOfUse = TERMS_GENERAL;
        // The one-time terms apply only outside the mini app and only when the one-time SKU is
        // offered.
        if(!Application.get().isMiniApp() && mSKUs != null && mSKUs.contains(SKU_ONETIME)){
            // Bold tags are swapped for <bs> tags after localizing and converting digits.
            String onetime_plan = fixOnetimeLength(TERMS_ONE_TIME).replaceAll("<b>", "<bs>").replaceAll("</b>", "</bs>");
            // With other plans listed, the general terms are kept and the one-time terms are
            // appended; if the one-time plan is the only SKU, its terms replace the general ones.
            if(mSKUs.size() > 1){
                termsOfUse = StringsLocalizer.localize(TERMS_GENERAL) + "<br><br>" + StringsLocalizer.localize("One-Time plan") + ": " + onetime_plan;
            }else{
                termsOfUse = onetime_plan;
            }
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("<ONBOARD>", bullets);
        map.put("<TERMS>", termsOfUse);
        return AssetsUtils.loadJsonFromAssets(getContext(),"memos/benefits_explained.json", map);
    }

    /**
     * Must be called after construction to fill the rows. The billing calls block, so they run on
     * a new thread. An exception is only printed, and populateButtons is not posted in that case.
     */
    public void loadPrices(final IInAppBillingService inAppBillingService) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared first so that calling again does not duplicate entries.
                    mSkuInfos.clear();
                    Bundle skuBundle = new Bundle();
                    skuBundle.putStringArrayList("ITEM_ID_LIST", mSKUs);
                    // The same SKU bundle is queried twice, once as subscriptions and once as
                    // in-app products, so each SKU is found under whichever type it has.
                    Bundle result = inAppBillingService.getSkuDetails(3, getContext().getPackageName(), "subs", skuBundle);

                    if (result.getInt("RESPONSE_CODE") == 0) {
                        String packageName = getContext().getPackageName();

                        ArrayList<String> skus = result.getStringArrayList("DETAILS_LIST");
                        Bundle result3 = inAppBillingService.getSkuDetails(3, packageName, "inapp", skuBundle);
                        if(result3.getInt("RESPONSE_CODE") == 0){
                            ArrayList<String> result3List = result3.getStringArrayList("DETAILS_LIST");
                            if(result3List != null) {
                                // In-app details are appended to the subscription list, or used
                                // alone when the subscription query returned no list.
                                if(skus != null) {
                                    skus.addAll(result3List);
                                }else{
                                    skus = result3.getStringArrayList("DETAILS_LIST");
                                }
                            }
                        }
                        if(skus != null){
                            for (String skuString : skus) {
                                JSONObject skuJson = new JSONObject(skuString);
                                String key = skuJson.getString("productId");
                                double price = 0.0;

                                // Micros are millionths of the currency unit: 4990000 becomes
                                // 4.99, which is formatted with the SKU's currency in the device's
                                // locale.
                                price = Double.parseDouble(skuJson.getString("price_amount_micros")) / 1000000.0d;
                                Currency currency = Currency.getInstance(skuJson.getString("price_currency_code"));
                                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
                                format.setCurrency(currency);
                                String priceString = format.format(price);
                                int trialLength = 0;
                                // Only these trial periods are recognized: P1W is 7 days, P52W1D
                                // is 52*7+1 = 365, P4W2D is 4*7+2 = 30, and P3D is 3; any other
                                // period leaves the trial at 0.
                                if(!"".equals(skuJson.optString("freeTrialPeriod"))){
                                    String free = skuJson.getString("freeTrialPeriod").toUpperCase();
                                    if(free.contains("P1W")){
                                        trialLength = 7;
                                    }else if(free.contains("P52W1D")){
                                        trialLength = 365;
                                    } else if(free.contains("P4W2D")){
                                        trialLength = 30;
                                    }else if(free.contains("P3D")){
                                        trialLength = 3;
                                    }
                                }
                                SkuInfo info = new SkuInfo();
                                info.mFreeTrialDays = trialLength;
                                info.mKey = key;
                                info.mPrice = priceString;
                                // In-app products get the "One-time" title and no period.
                                // Subscriptions keep their period for populateButtons, and an
                                // unrecognized period leaves the title null.
                                if(skuJson.getString("type").equalsIgnoreCase("inapp")){
                                    info.mTitle = StringsLocalizer.localize("One-time");
                                }else {
                                    String period = skuJson.getString("subscriptionPeriod");
                                    info.mPeriod = period;
                                    if (period.contains("P1W")) {
                                        info.mTitle = StringsLocalizer.localize("Weekly");
                                    } else if (period.contains("P1M")) {
                                        info.mTitle = StringsLocalizer.localize("Monthly");
                                    } else if (period.contains("P3M")) {
                                        info.mTitle = StringsLocalizer.localize("3 months");
                                    } else if (period.contains("P6M")) {
                                        info.mTitle = StringsLocalizer.localize("6 months");
                                    } else if (period.contains("P1Y")) {
                                        info.mTitle = StringsLocalizer.localize("Yearly");
                                    } else {
                                        Log.w("BenefitScreen", "Unknown period for SKU : " + skuJson.toString(3));
                                    }
                                }
                                mSkuInfos.add(info);
                            }
                        }
                    }
                    // View updates must run on the UI thread. This is posted even when a response
                    // code is non-zero, so the buttons are refreshed with whatever was gathered.
                    // The main looper takes it: a View.post from this thread is lost when the view
                    // gets attached meanwhile.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            populateButtons();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

	/**
	 * The branch depends on how many price entries came back. One entry fills the shared subtitle
	 * and the Continue text; otherwise each row is filled from its entry.
	 */
	private void populateButtons(){
        if(mSkuInfos.size() == 1){
            SkuInfo info = mSkuInfos.get(0);
            TextView subtitle = (TextView) findViewById(R.id.subtitle);
            String price = info.mPrice;
            // The period suffix is appended only for subscriptions: a monthly "$4.99" becomes
            // "$4.99/month". One-time products have no period and show the bare price.
            if(info.mPeriod != null){
                if(info.mPeriod.contains("P1W")){
                    price += StringsLocalizer.localize("/week");
                }else if(info.mPeriod.contains("P1M")){
                    price += StringsLocalizer.localize("/month");
                }else if(info.mPeriod.contains("P3M")){
                    price += StringsLocalizer.localize("/3 months");
                }else if(info.mPeriod.contains("P6M")){
                    price += StringsLocalizer.localize("/6 months");
                }else if(info.mPeriod.contains("P1Y")){
                    price += StringsLocalizer.localize("/year");
                }
            }
            String auto_renew = StringsLocalizer.localize("Plan auto-renews for {PRICE} until canceled");
            // For the one-time SKU, the auto-renew sentence is replaced by a bold no-renewal line
            // plus a sentence chosen by whether the origin is "TO_ONETIME".
            if(info.mKey.equals(SKU_ONETIME)){
                StringBuilder sb = new StringBuilder();
                sb.append("<b>");
                sb.append(StringsLocalizer.localize("One-time payment, no auto renewal."));
                sb.append("</b><br>");
                if("TO_ONETIME".equals(mBenefitsProvider.getOrigin())) {
                    sb.append(fixOnetimeLength("A single payment of {PRICE} and that’s it. Valid for 5 years. This is much cheaper than your current plan."));

                }else{
                    sb.append(fixOnetimeLength("A single payment of {PRICE} and that’s it. Valid for 5 years. It’s the best value plan currently offered."));
                }
                auto_renew = sb.toString();
            }
            String rawMessage = auto_renew;
            // The price is wrapped in <r> tags before StyleGuide.formatString renders the markup.
            rawMessage = rawMessage.replace("{PRICE}", "<r>" + price + "</r>");


            subtitle.setText(StyleGuide.formatString(getContext(), rawMessage));
            subtitle.setVisibility(VISIBLE);

            // With a trial, the Continue button shows the trial offer instead of "Continue".
            if(info.mFreeTrialDays > 0){
                String freeTrial = StringsLocalizer.localize("Try {DAYS} days free").replace("{DAYS}", String.valueOf(info.mFreeTrialDays));
                ((Label)findViewById(R.id.confirm)).setText(freeTrial);
            }
        }else {

            for (SkuInfo info : mSkuInfos) {
                // Entries are matched to rows by product id; one with no row is logged and
                // skipped.
                SkuViewHolder holder = mSkuViews.get(info.mKey);
                if (holder == null) {
                    Log.w("BenefitScreen", "Got SKU info with no view! " + info.mKey);
                    continue;
                }
                String subtitle = "";
                // The one-time subtitle takes priority over any trial text; otherwise a trial of 7
                // days reads as "Try for 7 days free".
                if (info.mKey.equals(SKU_ONETIME)) {
                    subtitle = fixOnetimeLength("Valid for " + getOnetimeLength()+" years");
                } else if (info.mFreeTrialDays > 0) {
                    subtitle = StringsLocalizer.localize("Try for {DAYS} days free").replace("{DAYS}", String.valueOf(info.mFreeTrialDays));
                }
                holder.mTitle.setText(info.mTitle);
                holder.mSubtitle.setText(subtitle);
                holder.mPrice.setText(info.mPrice);

                if (info.mKey.equals(mMostPopularSku)) {
                    holder.mPopularLabel.setText(StringsLocalizer.localize("Most popular"));
                    holder.mPopularLabel.setVisibility(VISIBLE);
                    // Russian text gets the smaller S style on the popular label.
                    if(Locale.getDefault().getLanguage().equalsIgnoreCase("ru")){
                        holder.mPopularLabel.setStyle(StyleGuide.Style.S);
                    }
                    // Finding the popular SKU selects it, replacing any selection made before the
                    // prices arrived.
                    mSelectedSku = mMostPopularSku;
                }
            }
            // Without a popular match, the first returned entry is selected so Continue always has
            // a target once prices exist.
            if (mSelectedSku == null && !mSkuInfos.isEmpty()) {
                mSelectedSku = mSkuInfos.get(0).mKey;
            }
            updateSelected();
        }
	}

	/**
	 * Restyles every row from mSelectedSku: the selected row gets the checked icon, primary tint,
	 * gradient price background, white price text and raised elevation; every other row gets the
	 * unchecked, flat look.
	 */
	private void updateSelected(){
        for(Map.Entry<String, SkuViewHolder> entry : mSkuViews.entrySet()){
            boolean selected = entry.getKey().equals(mSelectedSku);
            SkuViewHolder information = entry.getValue();
            int icon_tint = selected ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.ELEMENT;
            String icon = selected ? "item/controllers/checkbox_select_all_selected" : "item/controllers/checkbox_select_all";
            IconFactory.IconDrawable iIcon = IconFactory.getIconDrawable(icon, icon_tint);
            information.mSelected.setImageDrawable(iIcon);
            information.mPrice.setBackground(getContext().getDrawable(selected ? R.drawable.gradient_btn_bg : R.drawable.white_btn_bg));
            information.mPrice.setColor(selected ? Color.WHITE : StyleGuide.COLOR.TEXT_SECONDARY);
            information.mPrice.setTextColor(selected ? Color.WHITE : StyleGuide.COLOR.TEXT_SECONDARY);
            information.mTitle.setColor(selected ? StyleGuide.COLOR.TITLE : StyleGuide.COLOR.TEXT_SECONDARY);
            information.mSubtitle.setColor(selected ? StyleGuide.COLOR.TEXT_BODY : StyleGuide.COLOR.TEXT_SECONDARY);
            information.mRawView.setElevation(selected ? getContext().getResources().getDimension(R.dimen.elevation_dragged) : 0);
            information.mPrice.invalidate();
            information.mTitle.invalidate();
            information.mRawView.invalidate();

        }
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int height = getMeasuredHeight();
		View screen = findViewById(R.id.screen);
		screen.getLayoutParams().height = height;
		screen.findViewById(R.id.container).setMinimumHeight(height * 2 / 3);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Price details for one product, built by loadPrices; mPeriod stays null for one-time
	 * products, and mFreeTrialDays stays 0 without a recognized trial.
	 */
	public static class SkuInfo {
		public String mKey;
		public String mPrice;
		public String mTitle;
		public String mPeriod;
        public int mFreeTrialDays = 0;

	}

	/**
	 * Caches the views of one inflated SKU row so populateButtons and updateSelected can update
	 * them without repeated lookups.
	 */
	private static class SkuViewHolder {
		private View mRawView;
		private ImageView mSelected;
		private Label mPopularLabel;
		private Label mTitle;
		private Label mSubtitle;
		private Label mPrice;

		public SkuViewHolder(View rawView) {
			mRawView = rawView;
			mSelected = (ImageView) rawView.findViewById(R.id.selected);
			mPopularLabel = (Label) rawView.findViewById(R.id.popular);
			mTitle = (Label) rawView.findViewById(R.id.title);
			mSubtitle = (Label) rawView.findViewById(R.id.subtitle);
			mPrice = (Label) rawView.findViewById(R.id.price);
		}
	}

	/**
	 * Supplied per origin by the application's assets provider; gives the screen its image
	 * animation and its default title.
	 */
	public interface BenefitsAssetsProvider{
	    void setImagesAnimation(VisibilityAwareImageView view);
	    String getTitle();
    }

    /**
     * Builds the memo JSON for an existing plan: a framed bullet list from BENEFITS_BULLETS, then
     * a billing footer. The default footer has a manage-subscription button plus the general terms
     * and policy links.
     */
    public static String fillUnsubscribeMode(){
        CloudUploader.getInstance();
        String backupSKU = CloudUploader.getBackupSKU();
        String billing_bottom = String.format("{ \"Type\" : \"Button\", \"Text\" : \"Manage my subscription\", \"Align\" : \"Center\", \"Style\" : \"u\", \"Color\" : \"PRIMARY\", \"Tag\" : \"DO_UNSUBSCRIBE\" },{\"Type\" : \"SmallSpace\"}, { \"Type\" : \"Button\", \"TextColor\" : \"ELEMENT\", \"Text\" : \"<s>%s <u>%s</u> | <u>%s</u></s>\", \"Align\" : \"Center\", \"Tag\" : \"TERMS\" }, { \"Type\" : \"SmallSpace\" } ", StringsLocalizer.localize(TERMS_GENERAL), StringsLocalizer.localize("Privacy Policy"), StringsLocalizer.localize("Terms of use"));
        if(backupSKU != null){
            backupSKU = backupSKU.toUpperCase();
            // A backup SKU whose upper-cased name contains ONETIME, ONE_TIME or UPGRADE_TO_FULL
            // gets the one-time footer instead, which has no manage button and shows the five-year
            // terms and a charge notice.
            if(backupSKU.contains("ONETIME") || backupSKU.contains("ONE_TIME") || backupSKU.contains("UPGRADE_TO_FULL")){
                billing_bottom = String.format("{ \"Type\" : \"Seperator\", \"Small\" : \"YES\" }, {\"Type\" : \"SmallSpace\"}, { \"Type\" : \"Button\", \"TextColor\" : \"ELEMENT\", \"Text\" : \"<s>%s %s <u>%s</u> | <u>%s</u></s>\", \"Align\" : \"Center\", \"Tag\" : \"TERMS\" }, { \"Type\" : \"SmallSpace\" },",
                        fixOnetimeLength("This plan is <b>valid for 5 years</b>, and supports up to <b>20k photos</b>.").replaceAll("<b>", "<bs>").replaceAll("</b>", "</bs>"),
                        StringsLocalizer.localize("This will be charged to your credit card through your AppStore account."),
                        StringsLocalizer.localize("Privacy Policy"), StringsLocalizer.localize("Terms of use"));
            }
        }
        String bullets = "{ \"Type\" : \"SmallSpace\" }, ";
        for(String sku_benefits : BENEFITS_BULLETS) {
            // Each pass rewraps the text built so far, so the bullets keep their order and each
            // ends with a comma, ahead of the closing MidSpace entry of the frame.
            bullets = String.format("%s { \"Type\" : \"Button\", \"SmallIcon\" : \"YES\", \"Style\" : \"\", \"Align\" : \"LEFT\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"elements/bullet\", \"Text\" : \"%s\", \"Color\" : \"TEXT_BODY\" }, ", bullets, sku_benefits);
        }

        String result = String.format("{ \"Scroll\" : [ { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Style\" : \"h3\", \"Text\" : \"Your account includes\" }, { \"Type\" : \"MidSpace\" },{ \"Type\" : \"Frame\", \"Frame\" : [ %s { \"Type\" : \"MidSpace\" } ] }, { \"Type\" : \"BigSpace\" }, %s ] }", bullets, billing_bottom);

        return result;
    }

    /**
     * Localizes the text first and then converts its digits to the locale's digits, so numbers
     * such as the five-year length show in the local script.
     */
    public static String fixOnetimeLength(String original) {
        return StringsLocalizer.toLocalDigits(StringsLocalizer.localize(original));
    }

    /**
     * Used only for the one-time row's subtitle; kept in step with the "5 years" wording in the
     * fixed texts.
     */
    public static int getOnetimeLength() {
        return 5;
    }
}
