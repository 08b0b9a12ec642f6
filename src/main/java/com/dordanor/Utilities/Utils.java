/*
 * Static helpers for an Android app that open outside screens (support chat, support email, store
 * listings, system settings, subscription management), run a rate-us flow and a full-screen
 * promotion for a companion app, parse query-style strings and fetch install attribution data. The
 * rate-us flow keeps its state in the default UserPrefs under two timestamps. showRateUsPopup asks
 * shouldShowRateUs, stores the show time and then calls giveUsFeedback. The answer handler in
 * giveUsFeedback stores the response time and then either opens this app's store listing or offers
 * a chat that ends in openIntercom. Most helpers take the calling Activity because they start
 * intents or show dialog fragments through its fragment manager.
 */
package com.dordanor.Utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static members; the private constructor below blocks instances.
 */
public class Utils
{
	public static final String BACKLIGHT_URL = "promo.example/backlight";

	private static final long MINUTE = 60 * 1000;
	/**
	 * 24 * 60 * 60,000 = 86,400,000 ms, the unit for both rate-us waits in shouldShowRateUs.
	 */
	public static final long DAY = 24 * 60 * MINUTE;

	/**
	 * Package id of the companion app, used both for the installed check and for its store
	 * listing.
	 */
	private static final String DORDANOR_PACKAGE_ID = "com.dordanor";


	private Utils() { }

	/**
	 * Registers the current cloud user with the Intercom SDK and only then shows the messenger, so
	 * the conversation is tied to that user id. If the package lookup fails, the version attribute
	 * is sent as null.
	 */
	public static void openIntercom()
	{
		String uid = CloudUploader.getInstance().getUserId();
		String email = CloudUploader.getUserMail();
		String packageName = com.dordanor.Application.get().getPackageName();
		String version = null;

		try
		{
			PackageInfo pInfo = com.dordanor.Application.get().getPackageManager().getPackageInfo(packageName, 0);
			version = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		// Per-user attributes from the cloud layer are added after the app and version attributes.
		Map<String, Object> userDictionary = CloudUploader.getUserDictionary();

		UserAttributes userAttributes = new UserAttributes.Builder()
				.withUserId(uid)
				.withEmail(email)
				.withCustomAttribute("app", com.dordanor.Application.getInternalAppName())
				.withCustomAttribute("version", version)
				.withCustomAttributes(userDictionary)
				.build();

		Registration registration = Registration.create().withUserId(uid);

		// The email goes into the registration only when it is non-empty, while the attributes
		// carry it either way.
		if (!TextUtils.isEmpty(email))
		{
			registration.withEmail(email);
		}

		registration.withUserAttributes(userAttributes);

		Intercom.client().registerIdentifiedUser(registration);

		// Launch the Intercom Messenger
		Intercom.client().displayMessenger();
	}

	/**
	 * Logs the display with its origin, builds a memo from the rate_us asset and shows it in a
	 * dialog tagged RATEUS. The listener needs the dialog reference to dismiss it, so the fragment
	 * is created before the memo.
	 */
	public static void giveUsFeedback(final AppCompatActivity activity, String origin)
	{
		EventLogger.logEvent("RATE_US_SHOWN", "Origin", origin);

		String json = AssetsUtils.loadJsonFromAssets(activity, "memos/rate_us.json");


		final PopupMessageDialogFragment dialogFragment = new PopupMessageDialogFragment();
		NataliTaliMemo memo = new NataliTaliMemo(activity, json, new NataliTaliMemo.OnActionListener()
		{
			@Override
			public void onAction(String action)
			{
				dialogFragment.dismiss();

				UserPrefs prefs = Library.getDefaultUserPrefs();
				// Only Yes and No store LastRateUsResponse, which starts the seven-day wait in
				// shouldShowRateUs; any other action just closes the dialog. Yes opens this app's
				// store listing, and No shows a follow-up popup whose button starts a chat.
				if (action.equalsIgnoreCase("Yes"))
				{
					EventLogger.logEvent("RATE_US_REVIEW");
					prefs.put("LastRateUsResponse", System.currentTimeMillis());
					openAppOnPlayStore(activity, com.dordanor.Application.get().getPackageName());
				}
				else if (action.equalsIgnoreCase("No"))
				{
					EventLogger.logEvent("RATE_US_NO");
					prefs.put("LastRateUsResponse", System.currentTimeMillis());
					PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "main/talk_to_us",
													"How can we improve?",
													"Your opinion is important to us. Please tell us why you’re not happy with the app.",
													"Chat with us", "Close", new View.OnClickListener()
													{
														@Override
														public void onClick(View v)
														{
															EventLogger.logEvent("RATE_US_CHAT");
															openIntercom();
														}
													});
				}

				// Runs for every action, including ones that changed nothing.
				prefs.flush();
			}
		});

		PopupMessageDialogFragment.showWithMemo(dialogFragment, activity.getSupportFragmentManager(), memo, "RATEUS");
	}



	/**
	 * Opens a chooser for an email to support whose body is one bracketed line of locale, device
	 * model, OS release, user id and app version, for example [en_US ModelX 13 u42 1.0]. The
	 * message/rfc822 type makes the chooser offer mail apps.
	 */
	public static void sendMailToSupport(Activity activity)
	{
		String appVersion = "", locale = "";
		String uid = CloudUploader.getInstance().getUserId();

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("message/rfc822");

		// A failure here keeps the fields filled so far and leaves the rest empty; the email is
		// still offered.
		try
		{
			String packageName = activity.getPackageName();
			appVersion = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
			Locale currentLocale = activity.getResources().getConfiguration().locale;
			locale = currentLocale.toString();
		}
		catch (Exception e)
		{
			// keep whatever was gathered so far
		}

		String info = String.format("[%s %s %s %s %s]", locale, Build.MODEL, Build.VERSION.RELEASE, uid, appVersion);

		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"Dordanor support <helpdesk@contact.example>"});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[Dordanor]");
		sendIntent.putExtra(Intent.EXTRA_TEXT, info);

		activity.startActivity(Intent.createChooser(sendIntent, "Send Email"));
	}

	/**
	 * Example: last shown 30 hours ago and last answered 3 days ago; the first check passes (30 h
	 * is at least 24 h) but the second fails (3 days is under 7), so the result is false.
	 */
	static public boolean shouldShowRateUs()
	{
		UserPrefs prefs = Library.getDefaultUserPrefs();
		long lastShow = System.currentTimeMillis() - prefs.getLong("LastRateUs");
		// At least one day must pass since the popup was last shown, regardless of the answer
		// given.
		if (lastShow < DAY)
		{
			return false;
		}

		long timeFromLastResponse = System.currentTimeMillis() - prefs.getLong("LastRateUsResponse");
		// After a Yes or No answer, wait at least seven days.
		if (timeFromLastResponse < 7 * DAY)
		{
			return false;
		}

		return true;
	}

	/**
	 * The show time is stored and flushed before the popup opens, so even a popup closed without
	 * an answer blocks the next one for a day.
	 */
	public static void showRateUsPopup(AppCompatActivity context, String source)
	{
		if (!shouldShowRateUs())
		{
			return;
		}

		UserPrefs prefs = Library.getDefaultUserPrefs();
		prefs.put("LastRateUs", System.currentTimeMillis());
		prefs.flush();
		giveUsFeedback(context, source);
	}

	public static boolean isDordanorInstalled()
	{
		return isPackageInstalled(DORDANOR_PACKAGE_ID);
	}

	/**
	 * Only NameNotFoundException is mapped to false; any package the package manager knows gives
	 * true.
	 */
	public static boolean isPackageInstalled(String identifier)
	{
		try
		{
			Application.get().getPackageManager().getPackageInfo(identifier, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Starts a VIEW intent on the companion app's own scheme; openDordanorPromotionPage calls it
	 * only after isDordanorInstalled returned true.
	 */
	public static void openDordanor(Activity context)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("dordanor://"));

		context.startActivity(intent);
	}

	/**
	 * Tries the store app's scheme first and falls back to the web listing when no activity
	 * handles that scheme.
	 */
	public static void openAppOnPlayStore(Activity activity, String identifier)
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + identifier)));
		}
		catch (ActivityNotFoundException e)
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=" + identifier)));
		}
	}

	public static void openDordanorOnPlayStore(Activity activity)
	{
		openAppOnPlayStore(activity, DORDANOR_PACKAGE_ID);
	}

	/**
	 * Picks the open or download wording from whether the companion app is installed, fills the
	 * promo memo template with it and shows it full screen. It then builds a header with the promo
	 * image and a close button and attaches it to the dialog. The install state is read once, so
	 * the DOWNLOAD action follows the state at display time.
	 */
	public static void openDordanorPromotionPage(final FragmentActivity activity)
	{
		final boolean isDordanorInstalled = Utils.isDordanorInstalled();

		String description = isDordanorInstalled ? "Open Dordanor’s photo scanner app to quickly scan paper photographs, save and share them with the people you care about." :
				"Download Dordanor’s free photo scanner app to quickly scan paper photographs, save and share them with the people you care about.";
		String buttonTxt = isDordanorInstalled ? "Open the app" : "Download the app";

		String jsonStr = AssetsUtils.loadJsonFromAssets(activity, "memos/dordanor_promo.json", description, buttonTxt);

		NataliTaliMemo memo = new NataliTaliMemo(activity, jsonStr, new NataliTaliMemo.OnActionListener()
		{
			@Override
			public void onAction(String action)
			{
				if (action.equalsIgnoreCase("DOWNLOAD"))
				{
					if (isDordanorInstalled)
					{
						Utils.openDordanor(activity);
					}
					else
					{
						Utils.openDordanorOnPlayStore(activity);
					}
				}
			}
		});

		final PopupMessageDialogFragment dialogFragment = PopupMessageDialogFragment.showFullScreen(activity.getSupportFragmentManager(), memo, "DORDANOR_PROMO");

		// Inflated with the memo only to get layout params (attach is false); setHeaderView below
		// adds it to the dialog.
		FrameLayout header = (FrameLayout)LayoutInflater.from(activity).inflate(R.layout.slidingimage_withshade, memo, false);
		((ImageView)header.findViewById(R.id.image)).setImageResource(R.drawable.promote_dordanor_image);

		// Close button in the header's top-left corner, padded by default_margin and drawn inside
		// a translucent black circle; tapping it just dismisses the dialog.
		DrawableView close = new DrawableView(activity);
		close.setDrawable(IconFactory.getIconDrawable("navigation/close_circle", Color.WHITE));
		int padding = (int)activity.getResources().getDimension(R.dimen.default_margin);
		close.setPadding(padding, padding, padding, padding);
		close.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
		close.addCircleAround(StyleGuide.COLOR.BLACK_TRANSPARENT);
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialogFragment.dismiss();
			}
		});
		header.addView(close);

		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);

		// When the image is shorter than two thirds of the screen height, the memo gets vertical
		// padding of a tenth of the screen. For example, a 2000 px screen and a 1000 px image give
		// 1000 < 1333, so the memo gets 200 px at top and bottom.
		if (activity.getDrawable(R.drawable.promote_dordanor_image).getIntrinsicHeight() < (size.y / 1.5))
		{
			Log.d("DordanorPromotion", "Adjusting padding of promotion page");
			int memoPadding = size.y / 10;
			memo.setPadding(0, memoPadding, 0, memoPadding);
		}

		// Height 0 with weight 1 makes the header fill the space the LinearLayout has left over.
		LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
		header.setLayoutParams(headerLp);
		dialogFragment.setHeaderView(header);
	}


	/**
	 * Shows the mail prompt. On success the callback closes the prompt by its MAIL_PROMPT tag,
	 * logs the origin when one is given and shows a short confirmation.
	 */
	public static void registerMail(final AppCompatActivity activity, final String origin)
	{
		AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(), "main/mail_register", "Sign up for updates", "", "Cancel", new Runnable()
		{
			@Override
			public void run()
			{
				PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");

				if (origin != null)
				{
					EventLogger.logEvent("MAIL_REGISTERED", "Origin", origin);
				}
				PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Great!");
			}
		});
	}

	/**
	 * Opens this app's system details page, where the user can change its permissions.
	 */
	public static void goToPermissionPage(Activity activity)
	{
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}

	/**
	 * FLAG_SECURE keeps this window out of screenshots and screen recordings; passing false clears
	 * it again.
	 */
	public static void disableScreenshots(Activity activity, boolean disable)
	{
		if (disable)
			activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
		else
			activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
	}

	public static void goToManageSubscription(Context context)
	{
		Intent manageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getSubscriptionUrl()));
		context.startActivity(manageIntent);
	}

	/**
	 * Builds the store's subscription management page address for this app's package.
	 */
	public static String getSubscriptionUrl()
	{

		return "https://play.google.com/store/account/subscriptions?package=" + com.dordanor.Application.get().getPackageName();
	}

	/**
	 * Splits on & and then on =, keeping only pairs with exactly one =, and URL-decodes the value
	 * but not the key. For example, a=1&b=x%20y&c&d=1=2 gives {a=1, b=x y}. A repeated key keeps
	 * its last value, and a value that fails to decode is skipped. A null input throws before the
	 * map is created, so the result is null.
	 */
	public static Map<String,String> mapFromUrlString(String urlString)
	{
		Map<String, String> map = null;
		try
		{
			String [] pairs = urlString.split("[&]");

			map = new HashMap<String, String>();

			for (String pair : pairs)
			{
				String[] keyValue = pair.split("=");
				if (keyValue.length == 2)
				{
					try
					{
						String value = URLDecoder.decode(keyValue[1], "UTF-8");
						map.put(keyValue[0], value);
					}
					catch (Exception e)
					{
						// just ignore
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Fetches JSON from the link on a background Promise, sending the x-dordanor-get-data header.
	 * On success it stores the Campaign value as the install attribution; network or JSON failures
	 * only reach the error log.
	 */
	public static void downloadInstallData(String link)
	{
		EventLogger.debugEvent("downloadInstallData", link);

		final String req = link;
		Log.d("InstallData", "Downloading link data from " + link);

		new Promise<JSONObject>()
		{
			@Override
			protected JSONObject execute() throws Throwable
			{
				URL url = new URL(req);
				URLConnection connection = url.openConnection();
				connection.setRequestProperty("x-dordanor-get-data", "YES");

				StringBuilder sb = new StringBuilder();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) > 0)
				{
					sb.append(new String(buffer, 0, read, "UTF-8"));
				}

				return new JSONObject(sb.toString());
			}
		}.runAsync().onSuccess(new Promise.SuccessCallback<JSONObject>()
		{
			@Override
			public void onSuccess(JSONObject data)
			{
				Log.i("InstallData", "Got link data: " + data.toString());

				String campaign = data.optString("Campaign");
				if (campaign != null)
				{
					CloudUploader.getInstance().setInstallAttribution(campaign);
				}

				data.optString("Path");
			}
		}).onError(new Promise.Callback<JSONObject>()
		{
			@Override
			public void run()
			{
				Log.e("InstallData", "Failed getting install data for " + req);
			}
		});
	}
}
