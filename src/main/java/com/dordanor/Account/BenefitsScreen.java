/*
 * Shows a full-screen upgrade offer whose title and image come from the provider's origin name,
 * looked up in ORIGIN_STRINGS, and whose benefit bullets come from the assets provider. The
 * purchase controls only work after loadPrices runs. It queries the billing service on a worker
 * thread, turns each returned JSON entry into a SkuInfo in mSkuInfos, and posts back to the UI
 * thread to set the call-to-action text and raise mPricesLoaded. Until that flag is set, the
 * confirm and pricing-options listeners do nothing. After that, confirm either buys the first SKU
 * directly or opens a PurchaseDialog over mSkuInfos. fillUnsubscribeMode separately builds a JSON
 * layout description for an account page.
 */
package com.dordanor.Account;

import android.os.Bundle;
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

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.vending.billing.IInAppBillingService;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorButton;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.VisibilityAwareImageView;
import com.dordanor.base.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONObject;

public class BenefitsScreen extends FrameLayout {
	private static final String TAG_LOG = "BenefitScreen";
	private final BenefitsProvider mBenefitsProvider;
	private final FragmentManager mFragmentManager;
	/**
	 * SKU ids in caller order. The same list is sent to the billing query, and its first entry is
	 * bought directly for one-time origins.
	 */
	private final ArrayList<String> mSKUs;
	/**
	 * Preferred entry in mSkuInfos for the call-to-action text. The post in loadPrices uses it
	 * only when more than one SkuInfo loaded and the index is in range; otherwise it uses the
	 * first.
	 */
	private final int mSelectedSkuIndex;

	/**
	 * Set only inside the runnable posted from loadPrices and read by click listeners, so both the
	 * write and the reads happen on the UI thread.
	 */
	private boolean mPricesLoaded = false;
	private DordanorButton mConfirmBtn;

	/**
	 * Filled by the loadPrices worker thread: subscription results first, then one-time products,
	 * in the order the billing service returns them.
	 */
	private final ArrayList<SkuInfo> mSkuInfos = new ArrayList<>();

	public BenefitsScreen(FragmentActivity context, BenefitsProvider benefitsProvider, ArrayList<String> skus, int selectedSkuIdx) {
		super(context);
		mBenefitsProvider = benefitsProvider;
		mSKUs = skus;
		mSelectedSkuIndex = selectedSkuIdx;
		// The context must be a FragmentActivity because dialogs are shown through its support
		// fragment manager. init runs after every field is assigned because its listeners capture
		// them.
		mFragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.benefits_new, this, true);
		setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

		// Null when the origin names no constant; title and image then fall back to the defaults
		// below.
		final ORIGIN_STRINGS origStr = ORIGIN_STRINGS.get(mBenefitsProvider.getOrigin());

		TextView titleText = findViewById(R.id.title);
		String title = origStr != null ? origStr.getTitle() : "Unlock all premium features";

		// Account state overrides the origin title. Expired is checked last, so an account that is
		// both upgraded and expired sees the renew message.
		if (CloudUploader.isUpgraded()) title = "Upgrade to get even more";
		if (CloudUploader.isExpired())  title = "Please renew your account";

		// "<br>" becomes a newline after localizing. The h2 style is applied only when the
		// untranslated title has no "<h2>" of its own, so NEWDEVICE keeps its inline heading and
		// plain text after it.
		CharSequence titleTxt = StyleGuide.formatString(Application.get(), StringsLocalizer.localize(title).replace("<br>", "\n"), title.contains("<h2>") ? "" : "h2", 0);
		titleText.setText(titleTxt);

		ImageView imageView = findViewById(R.id.image);
		final String imageSrc = origStr != null ? origStr.getImage() : "Images/benefits_default_screen_1.jpg";
		Application.get().getAssetsProvider().setBenefitsImagesAnimation((VisibilityAwareImageView) imageView, imageSrc);

		mConfirmBtn = findViewById(R.id.confirm);
		mConfirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks before prices arrive are ignored; the button stays enabled but inert.
				if (!mPricesLoaded) return;

				EventLogger.logEvent("SUBSCRIBE_BENEFITS2_STAGE2");

				// One-time origins skip the dialog and buy the first SKU id passed to the
				// constructor, not an entry from mSkuInfos.
				if (origStr == ORIGIN_STRINGS.DEFAULT_SCREEN_ONETIME || origStr == ORIGIN_STRINGS.TO_ONETIME) {
					mBenefitsProvider.doBuy(mSKUs.get(0));
				} else {
					PurchaseDialog dialog = new PurchaseDialog(mBenefitsProvider, mSkuInfos, mSelectedSkuIndex);
					dialog.show(mFragmentManager, "PURCHASE");
				}
			}
		});

		LinearLayout bulletsPanel = findViewById(R.id.bullet_panel);

		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT. One params object is shared by every bullet
		// line, giving each a top margin of default_margin.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.setMargins(0, (int) Application.get().getResources().getDimension(R.dimen.default_margin), 0, 0);

		final String[] bullets = Application.get().getAssetsProvider().getBenefitsBullets();

		for (String bullet : bullets) {
			String text = StringsLocalizer.localize(bullet);

			int brPos = text.indexOf("<br>");

			// Text before the first "<br>" is wrapped in r tags, e.g. "Scan fast<br>Any album"
			// becomes "<r>Scan fast</r><br>Any album". A bullet that starts with or lacks "<br>"
			// is left as is.
			if (brPos > 0 ) {
				text = "<r>" + text.substring(0, brPos) + "</r>" + text.substring(brPos);
			}

			TextView line = new TextView(getContext());
			line.setText(StyleGuide.formatString(getContext(), text));
			line.setGravity(Gravity.CENTER);
			line.setLayoutParams(params);

			bulletsPanel.addView(line);
		}

		Label pricingOptions = findViewById(R.id.pricing_options);
		pricingOptions.setText(StringsLocalizer.localize("Pricing options"));
		pricingOptions.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mPricesLoaded) return;

				EventLogger.logEvent("SUBSCRIBE_BENEFITS2_PRICING_OPTIONS");

				PurchaseDialog dialog = new PurchaseDialog(mBenefitsProvider, mSkuInfos, mSelectedSkuIndex, true);
				dialog.show(mFragmentManager, "PURCHASE");
			}
		});

		// With a single SKU there is nothing to compare, so the pricing-options link is hidden.
		if (mSKUs.size() == 1) {
			pricingOptions.setVisibility(View.GONE);
		}

		// The prefix match covers both the ONBOARD and ONBOARD_AGAIN origins.
		if (mBenefitsProvider.getOrigin().startsWith("ONBOARD")) {
			final Label skipButton = findViewById(R.id.skip);

			skipButton.setVisibility(View.VISIBLE);
			skipButton.setText(StringsLocalizer.localize("Skip"));

			skipButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mBenefitsProvider.doAction("DO_ONBOARD_SKIP");
				}
			});

			// The login panel appears only outside the mini app, and the whole panel is the click
			// target.
			if (!Application.get().isMiniApp()) {
				final View logInPanel = findViewById(R.id.login_container);

				logInPanel.setVisibility(VISIBLE);

				((Label) logInPanel.findViewById(R.id.have_account)).setText(StringsLocalizer.localize("Already have an account?"));
				((Label) logInPanel.findViewById(R.id.login)).setText(StringsLocalizer.localize("Log in"));

				logInPanel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mBenefitsProvider.doAction("DO_ONBOARD_LOGIN");
					}
				});
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int height = getMeasuredHeight();
		// Pins the screen child to this view's measured height and gives the container at least
		// two thirds of it, e.g. 1800 px gives a minimum of 1200. The second super.onMeasure then
		// measures the children with these values.
		View screen = findViewById(R.id.screen);
		ViewGroup.LayoutParams lp = screen.getLayoutParams();
		lp.height = height;

		View container = screen.findViewById(R.id.container);
		container.setMinimumHeight(height * 2/3);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Callbacks to the host. doBuy receives a SKU id. doAction receives tags such as
	 * "DO_ONBOARD_SKIP" or "DO_ONBOARD_LOGIN". getOrigin names the entry point and is matched
	 * against ORIGIN_STRINGS constant names.
	 */
	public interface BenefitsProvider {
		void doBuy(String sku);
		void doAction(String action);
		String getOrigin();
	}

	/**
	 * One priced product built by loadPrices. mPrice is in currency units, and mPriceStr is
	 * formatted for the default locale in the SKU's currency. mPeriod is set only for
	 * subscriptions. mTitle stays null when a subscription period matches none of the known codes.
	 * toString leaves out mPriceStr.
	 */
	public static class SkuInfo {
		public String mKey;
		public int mFreeTrialDays = 0;
		public double mPrice;
		public String mPriceStr;
		public String mTitle;
		public String mPeriod;
		@Override
		public String toString() {
			return "SkuInfo{" +
					"mKey='" + mKey + '\'' +
					", mFreeTrialDays=" + mFreeTrialDays +
					", mPrice='" + mPrice + '\'' +
					", mTitle='" + mTitle + '\'' +
					", mPeriod='" + mPeriod + '\'' +
					'}';
		}

	}

	/**
	 * Does nothing when the layout has no scroll_view.
	 */
	public void scrollToTop() {
		ScrollView scroll = (ScrollView) findViewById(R.id.scroll_view);
		if (scroll != null) {
			scroll.scrollTo(0, 0);
		}
	}

	/**
	 * Each call starts a new thread that calls the billing service synchronously. View changes
	 * from it go through post, except the replaced click listener.
	 */
	public void loadPrices(final IInAppBillingService inAppsService) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Cleared first so repeated calls do not duplicate entries.
					mSkuInfos.clear();

					Bundle skuQuerySet = new Bundle();
					skuQuerySet.putStringArrayList("ITEM_ID_LIST", mSKUs);

					Log.w("BenefitsScreen", "Loading SKUs " + skuQuerySet);

					// Subscriptions are queried first. RESPONSE_CODE zero means success; any other
					// value takes the error branch and no product is priced.
					Bundle skuDetailsInfo = inAppsService.getSkuDetails(3, getContext().getPackageName(), "subs", skuQuerySet);
					int response = skuDetailsInfo.getInt("RESPONSE_CODE");
					if (response == 0) {
						ArrayList<String> skuDetails = skuDetailsInfo.getStringArrayList("DETAILS_LIST");

						// The same id list is queried again as one-time products, so each SKU is
						// found under whichever type it has. A failure here is ignored and the
						// subscription results are kept.
						Bundle inAppSkuDetailsInfo = inAppsService.getSkuDetails(3, getContext().getPackageName(), "inapp", skuQuerySet);
						if (inAppSkuDetailsInfo.getInt("RESPONSE_CODE") == 0) {
							ArrayList<String> inAppSkuDetails = inAppSkuDetailsInfo.getStringArrayList("DETAILS_LIST");
							if (inAppSkuDetails != null) {
								if (skuDetails != null) {
									skuDetails.addAll(inAppSkuDetails);
								} else {
									skuDetails = inAppSkuDetailsInfo.getStringArrayList("DETAILS_LIST");
								}
							}
						}

						if (skuDetails != null) {
							for (String skuString : skuDetails) {
								JSONObject sku = new JSONObject(skuString);

								String sku_key = sku.getString("productId");
								String priceStr = sku.getString("price_amount_micros");
								// Billing prices are in micro-units, e.g. "4990000" becomes 4.99.
								double price = Double.parseDouble(priceStr) / 1e6;

								String currencyStr = sku.getString("price_currency_code");
								Currency currency = Currency.getInstance(currencyStr);
								NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
								numberFormat.setCurrency(currency);

								int freeTrialDays = 0;
								// Trial length is an ISO 8601 period matched by substring, e.g.
								// "P1W" gives 7 days and "P3D" gives 3. Any other code leaves 0
								// days, which later selects "Start now".
								if (!"".equals(sku.optString("freeTrialPeriod"))) {
									final String freeTrialPeriod = sku.getString("freeTrialPeriod").toUpperCase();

									if (freeTrialPeriod.contains("P1W")) {
										freeTrialDays = 7;
									} else if (freeTrialPeriod.contains("P52W1D")) {
										freeTrialDays = 365;
									} else if (freeTrialPeriod.contains("P4W2D")) {
										freeTrialDays = 30;
									} else if (freeTrialPeriod.contains("P3D")) {
										freeTrialDays = 3;
									}
								}

								SkuInfo skuInfo = new SkuInfo();

								skuInfo.mFreeTrialDays = freeTrialDays;
								skuInfo.mKey = sku_key;
								skuInfo.mPrice = price;
								skuInfo.mPriceStr = numberFormat.format(price);

								// One-time products get a fixed title and no period. Subscriptions
								// are titled by their period code, e.g. "P1M" gives "Monthly".
								if (sku.getString("type").equalsIgnoreCase("inapp")) {
									skuInfo.mTitle = StringsLocalizer.localize("One-time");
								} else {
									String period = sku.getString("subscriptionPeriod");
									skuInfo.mPeriod = period;

									if (period.contains("P1W")) {
										skuInfo.mTitle = StringsLocalizer.localize("Weekly");
									} else if (period.contains("P1M")) {
										skuInfo.mTitle = StringsLocalizer.localize("Monthly");
									} else if (period.contains("P3M")) {
										skuInfo.mTitle = StringsLocalizer.localize("3 months");
									} else if (period.contains("P6M")) {
										skuInfo.mTitle = StringsLocalizer.localize("6 months");
									} else if (period.contains("P1Y")) {
										skuInfo.mTitle = StringsLocalizer.localize("Yearly");
									} else {
										Log.w(TAG_LOG, "Unknown period for SKU : " + sku.toString(3));
									}
								}

								mSkuInfos.add(skuInfo);
							}
						}
					} else {
						Log.w("BenefitsScreen", "Unable to load SKU info " + response);
						// On failure the confirm listener is replaced by one that shows an error
						// popup without checking mPricesLoaded, so the button still responds. Its
						// label is changed through post so the view is touched on the UI thread.
						mConfirmBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								PopupMessageDialogFragment.showErrorMessage((FragmentActivity) getContext(),
										StringsLocalizer.localize("Unable to complete request, please try again later."));
							}
						});
						BenefitsScreen.this.post(new Runnable() {
							@Override
							public void run() {
								mConfirmBtn.setText(StringsLocalizer.localize("Start now"));
							}
						});
					}

					// If no entries loaded, or an exception stopped the loop, this never runs.
					// mPricesLoaded then stays false and confirm and pricing options remain inert.
					if (mSkuInfos.size() > 0) {
						BenefitsScreen.this.post(new Runnable() {
							@Override
							public void run() {
								SkuInfo skuInfo = mSkuInfos.get(0);

								// With three SkuInfos, index 1 picks the second. Index 5, or a
								// single SkuInfo, picks the first.
								if (mSkuInfos.size() != 1 &&
										mSelectedSkuIndex >= 0 && mSelectedSkuIndex < mSkuInfos.size()) {
									skuInfo = mSkuInfos.get(mSelectedSkuIndex);
								}

								final ORIGIN_STRINGS origin = ORIGIN_STRINGS.get(mBenefitsProvider.getOrigin());
								if (origin == ORIGIN_STRINGS.DEFAULT_SCREEN_ONETIME || origin == ORIGIN_STRINGS.TO_ONETIME) {
									TextView textView = findViewById(R.id.text);
									String price = "<h4><r>" + skuInfo.mPriceStr + "</r></h4>";

									// The template is shortened by fixOnetimeLength before {PRICE}
									// is replaced with the price in h4 and r tags.
									final String text = PurchaseDialog.fixOnetimeLength(origin == ORIGIN_STRINGS.DEFAULT_SCREEN_ONETIME
											? "A single payment of {PRICE} and that\u2019s it. Valid for 5 years. It\u2019s the best value plan currently offered."
											: "A single payment of {PRICE} and that\u2019s it. Valid for 5 years. This is much cheaper than your current plan.")
											.replace("{PRICE}", price);

									textView.setText(StyleGuide.formatString(getContext(), text));
									textView.setVisibility(VISIBLE);
								}

								String ctaText = "Start now";
								if (skuInfo.mFreeTrialDays > 0) {
									ctaText = "Start your free trial";
								}

								// An A/B test value overrides the trial-based text; an empty
								// stored value keeps it.
								String val = Library.getABTestsPrefs().getString("BENEFITS_CTA", ctaText);

								if (val.length() > 0) {
									ctaText = val;
								}

								mConfirmBtn.setText(StringsLocalizer.localize(ctaText));

								// Set only after the label is updated, so clicks act on the loaded
								// prices.
								mPricesLoaded = true;
							}
						});
					}
				} catch (Exception e) {
					// Any failure is only printed, whether a billing RemoteException, a missing
					// JSON key or an unknown currency code. Entries added before the failure stay
					// in mSkuInfos.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns a JSON layout string: a Scroll array holding a heading, then a Frame listing each
	 * benefit as a bullet button, then the footer built in sb.
	 */
	public static String fillUnsubscribeMode() {
		StringBuilder sb = new StringBuilder();

		final String string1 = "{ \"Type\" : \"Button\", \"Text\" : \"Manage my subscription\", \"Align\" : \"Center\", \"Style\" : \"u\", \"Color\" : \"PRIMARY\", \"Tag\" : \"DO_UNSUBSCRIBE\" },{\"Type\" : \"SmallSpace\"}";

		String sku = CloudUploader.getBackupSKU();

		String string2;
		// A backup SKU whose upper-cased id contains ONETIME, ONE_TIME or UPGRADE_TO_FULL counts
		// as one-time. A null SKU takes the subscription branch, which includes the manage button
		// and subscription terms.
		if (sku != null && (sku.toUpperCase().contains("ONETIME") || sku.toUpperCase().contains("ONE_TIME") || sku.toUpperCase().contains("UPGRADE_TO_FULL"))) {
			// One-time purchases have no subscription to manage
			string2 = String.format("{ \"Type\" : \"Seperator\", \"Small\" : \"YES\" }, {\"Type\" : \"SmallSpace\"}, { \"Type\" : \"Button\", \"TextColor\" : \"ELEMENT\", \"Text\" : \"<s><u>%s</u> | <u>%s</u></s>\", \"Align\" : \"Center\", \"Tag\" : \"TERMS\" }, { \"Type\" : \"SmallSpace\" },",
					StringsLocalizer.localize("Privacy Policy"), StringsLocalizer.localize("Terms of use"));
		} else {
			sb.append(string1);
			sb.append(", ");
			string2 = String.format("{ \"Type\" : \"Button\", \"TextColor\" : \"ELEMENT\", \"Text\" : \"<s>%s <u>%s</u> | <u>%s</u></s>\", \"Align\" : \"Center\", \"Tag\" : \"TERMS\" }, { \"Type\" : \"SmallSpace\" } ",
					StringsLocalizer.localize("Subscription Terms: After free trial (if offered), the subscription automatically renews unless turned off in Account Settings at least 24h before current period ends. Payment is charged to your iTunes account. Unused portion of free trial (if offered) is forfeited after purchase."),
					StringsLocalizer.localize("Privacy Policy"), StringsLocalizer.localize("Terms of use"));
		}

		sb.append(string2);

		String[] coordinates = Application.get().getAssetsProvider().getBenefitsList();
		StringBuilder sbList = new StringBuilder();
		sbList.append("{ \"Type\" : \"SmallSpace\" }, ");
		// Each benefit string is inserted raw into a quoted Text value, so it must not contain
		// double quotes or backslashes. Each entry ends in ", " so the Frame's trailing MidSpace
		// can follow it.
		for (final String coordName : coordinates) {
			final String newLine = "{ \"Type\" : \"Button\", \"SmallIcon\" : \"YES\", \"Style\" : \"\", \"Align\" : \"LEFT\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"elements/bullet\", \"Text\" : \"%s\", \"Color\" : \"TEXT_BODY\" }, ";
			String tmp = String.format(newLine, coordName);
			sbList.append(tmp);
		}

 		String toFillRaw = "{ \"Scroll\" : [ { \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Style\" : \"h3\", \"Text\" : \"Your account includes\" }, { \"Type\" : \"MidSpace\" },{ \"Type\" : \"Frame\", \"Frame\" : [ %s { \"Type\" : \"MidSpace\" } ] }, { \"Type\" : \"BigSpace\" }, %s ] }";
		 return String.format(toFillRaw, sbList.toString(), sb.toString());
	}

	public static int getOnetimeLength() {
		return 2;
	}

	/**
	 * Title and image per origin. Constant names must match getOrigin strings exactly because
	 * lookup uses valueOf.
	 */
	public enum ORIGIN_STRINGS {
		SAVEBEST("Upgrade to save photos in print quality", "Images/benefits_savebest.jpg"),
		COLORIZE("Upgrade to colorize B&W photos", "Images/benefits_colorize_1.jpg"),
		SHARE("Upgrade for unlimited photo sharing", "Images/benefits_default_screen_3.jpg"),
		CAMERAROLL("Upgrade for unlimited photo saving", "Images/benefits_cameraroll.jpg"),
		TAB("Unlock all premium features", "Images/benefits_upgrade_button.jpg"),
		SIDEMENU("Unlock all premium features", "Images/benefits_upgrade_button.jpg"),
		CLOUD_ICON("Upgrade for unlimited photo backup", "Images/benefits_cloud_icon.jpg"),
		TO_ONETIME("You can now switch to a much better plan", "Images/benefits_to_onetime.jpg"),
		TO_YEARLY("Psst... You can switch to a much better plan", "Images/benefits_to_onetime.jpg"),
		DEFAULT_SCREEN_ONETIME("Don’t want to commit?<br>This plan is for you", "Images/benefits_default_screen_ontime.jpg"),
		SLIDESHOW("Unlock all premium features", "Images/benefits_slideshow.jpg"),
		SORT("Upgrade to sort your albums", "Images/benefits_sort.jpg"),
		VIEWPHOTO("Upgrade to restore photos scanned a while ago", "Images/benefits_view_photo.jpg"),
		ZIPLOCK("Upgrade to access photos on your computer", "Images/benefits_default_screen_3.jpg"),
		FREESPACE("Unlock all premium features", "Images/benefits_default_screen_3.jpg"),
		ONBOARD("Unlock all premium features", "Images/benefits_cameraroll.jpg"),
		ONBOARD_AGAIN("Unlock all premium features", "Images/benefits_onboard_1.jpg"),
		NEWDEVICE("<h2>Congrats on your new device!</h2>All your Dordanor photos from your previous device have been transferred.<br>To keep them safe and always accessible anytime, anywhere, sign up for a Dordanor account.", "Images/benefits_default_screen_1.jpg"),
		NEWALBUM("Upgrade for unlimited scanning", "Images/benefits_default_screen_1.jpg"),
		SCANBACK("Upgrade for unlimited scanning", "Images/benefits_default_screen_1.jpg"),
		SCREENSHOT("Upgrade instead of taking screenshots", "Images/benefits_screenshot.jpg"),
		WATERMARK("Upgrade to remove the watermark", "Images/benefits_watermark.jpg"),
		AFTERREFUND("Please activate your Dordanor account to access your photos", "Images/benefits_default_screen_1.jpg"),
		LOGIN("Please renew your account", "Images/benefits_default_screen_1.jpg"),
		FATBOY("Please renew your account", "Images/benefits_default_screen_1.jpg");

		private final String mTitle;
		private final String mImage;

		ORIGIN_STRINGS(String title, String image) {
			mTitle = title;
			mImage = image;
		}

		public String getTitle() { return mTitle; }

		public String getImage() {
			return mImage;
		}

		/**
		 * Returns null instead of throwing when no constant has exactly this name.
		 */
		public static ORIGIN_STRINGS get(String origin) {
			ORIGIN_STRINGS str = null;
			try {
				str = ORIGIN_STRINGS.valueOf(origin);
			} catch (IllegalArgumentException e) {
			}
			return str;
		}
	}
}
