/*
 * Builds the share menu for selected photos and carries out whichever share the user picks.
 * createShareActionItems returns grid items whose click handlers first pass an optional lock
 * check, then either delegate to a ShareProvider or follow the default path. The default path
 * rejects empty selections and selections spanning more than ten albums. It sends up to five
 * photos as files, after downloading any that are missing. Larger selections get a share link from
 * CloudUploader on a background thread behind a cancellable loading screen. Each share opens a
 * system chooser, and IntentChosenBroadcast logs the chosen app and tells the current activity an
 * export succeeded.
 */
package com.dordanor.Utilities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.GDPRForms;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ShareUtils {

	/**
	 * Upper bound on distinct album ids among the selected photos; the alert text in shareToApp
	 * states the same limit of 10 in words, so both must change together.
	 */
	private static final int MAX_ALBUMS_PER_SHARE = 10;
	/**
	 * Selections of this size or smaller are sent as image files, larger ones need a generated
	 * link, and the GDPR notice in getShareTitleView appears only above this count.
	 */
	private static final int MAX_PHOTOS_FOR_DIRECT_SHARE = 5;

	/**
	 * Preference key that saveSharedOnPrefs sets to true whenever a save or share begins.
	 */
	public static final String PREF_SHARED = "SharedPicture";
	/**
	 * Sentinel passed in place of a real package name; shareUsingIntent and directShare compare
	 * against it case-insensitively and turn the intent into a mailto email instead of calling
	 * setPackage.
	 */
	public static final String PACKAGE_EMAIL = "send_as_email";

	private ShareUtils()
	{
	}

	//-----------------------------------------------------------------------------------------------------------------
	public interface ShareProvider {
		/**
		 * A supplied provider replaces the default behaviour: isSaveAllowed decides whether Save
		 * is offered, save receives the selection, shareToApp receives only the target description
		 * and not the photos, and getShareTitle supplies the header text.
		 */
		boolean isSaveAllowed();
		void save(List<AnnotatedQuad> selectedPhotos);

		void shareToApp(final String packageName, final boolean html, final String mimeType, final String category);

		String getShareTitle(int selectedPhotosCount);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public static List<ActionGridView.ActionItem> createShareActionItems(final BaseMainActivity activity, final Album album, final ShareProvider shareProvider, final boolean createCollage, final boolean checkLocks) {
		// Items are added in display order: Save (only with no provider or a provider that allows
		// saving), Email (only when some app handles message/rfc822), Print, Collage and Slideshow
		// (only with createCollage, and Slideshow never in the mini app), then More. With
		// checkLocks each gated item carries its lock type, and if the lock check returns true its
		// Runnable goes to gotoAccountController instead of running at once.
		final List<ActionGridView.ActionItem> actions = new LinkedList<>();

		if (shareProvider == null || shareProvider.isSaveAllowed()) {
			actions.add(ActionGridView.createActionItem(
				"Save",
				"menu/share/save_share",
				new ActionGridView.ActionItemClickListener() {
					@Override
					public void performAction(final List<AnnotatedQuad> selectedQuads) {
						Runnable action = new Runnable() {
							@Override
							public void run() {
								// Save checks the selection itself because the provider's save
								// receives the list directly; Email and More reach an
								// empty-selection check only on the default path inside
								// shareToApp.
								if (selectedQuads != null && selectedQuads.size() > 0) {
									ShareUtils.saveSharedOnPrefs();

									if (shareProvider != null) {
										shareProvider.save(selectedQuads);
									} else {
										PhotoUtils.savePhotos(activity, selectedQuads);
									}
								} else {
									ShareUtils.showNoSelectionAlert(activity);
								}
							}
						};

						if (checkLocks && AccountView.checkLocks(AccountView.LockType.SAVE, activity))
							activity.gotoAccountController("CAMERAROLL", true, action);
						else
							action.run();
					}
				},
				checkLocks ? AccountView.LockType.SAVE : null));
		}

		if (ShareUtils.isMailClientPresent(activity)) {
			actions.add(ActionGridView.createActionItem(
				"Email",
				"menu/share/mail_share",
				new ActionGridView.ActionItemClickListener() {
					@Override
					public void performAction(final List<AnnotatedQuad> selectedQuads) {
						Runnable action = new Runnable() {
							@Override
							public void run() {
								// Email passes the sentinel target, so the default path builds a
								// mailto intent; with a provider the sentinel is forwarded
								// unchanged.
								ShareUtils.shareToApp(shareProvider, activity, album, selectedQuads, ShareUtils.PACKAGE_EMAIL, false, null, null);
								EventLogger.logEvent("SHARE_MAIL", selectedQuads.size());
							}
						};

						if (checkLocks && AccountView.checkLocks(AccountView.LockType.SHARE, activity))
							activity.gotoAccountController("SHARE", true, action);
						else
							action.run();
					}
				},
				checkLocks ? AccountView.LockType.SHARE : null));
		}

		//Print action
		actions.add(ActionGridView.createPrintAction(activity));

		if (createCollage) {
			actions.add(ActionGridView.createCollageAction(activity));

			if (!Application.get().isMiniApp())
				actions.add(ActionGridView.createVideoSlideshowAction(activity));
		}

		actions.add(ActionGridView.createActionItem(
			"More",
			"menu/share/more_share",
			new ActionGridView.ActionItemClickListener() {
				@Override
				public void performAction(final List<AnnotatedQuad> selectedQuads) {
					Runnable action = new Runnable() {
						@Override
						public void run() {
							// A null package leaves the chooser open to every app that accepts the
							// intent.
							ShareUtils.shareToApp(shareProvider, activity, album, selectedQuads, null, false, null, null);
							EventLogger.logEvent("SHARE_UNKNOWN", selectedQuads.size());
						}
					};

					if (checkLocks && AccountView.checkLocks(AccountView.LockType.SHARE, activity))
						activity.gotoAccountController("SHARE", true, action);
					else
						action.run();
				}
			},
			checkLocks ? AccountView.LockType.SHARE : null));

		return actions;
	}

	//-----------------------------------------------------------------------------------------------------------------
	private static boolean isPackageInstalled(Activity context, String packagename) {
		try {
			PackageManager pm = context.getPackageManager();
			pm.getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Asks the package manager for activities that accept ACTION_SEND with the email MIME type; an
	 * empty result hides the Email item.
	 */
	private static boolean isMailClientPresent(Activity context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");

		PackageManager packageManager = context.getPackageManager();
		List list = packageManager.queryIntentActivities(intent, 0);

		boolean mailClientPresent = true;

		if (list.size() == 0) {
			mailClientPresent = false;
		}

		return mailClientPresent;
	}

	//-----------------------------------------------------------------------------------------------------------------
	public static void shareToApp(final ShareProvider shareProvider, final BaseMainActivity activity, final Album album, final List<AnnotatedQuad> selectedPhotos, final String packageName, final boolean html, final String mimeType, final String category) {
		// The shared flag is recorded before delegating, so it is set even if the user later
		// cancels or the share fails.
		saveSharedOnPrefs();

		//If we have a share provider, act through that, otherwise use the general shareToApp
		//Locks are taken care of by the caller
		if (shareProvider != null)
			shareProvider.shareToApp(packageName, html, mimeType, category);
		else
			shareToApp(activity, album, selectedPhotos, packageName, html, mimeType, category);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public static void shareToApp(final BaseMainActivity activity, final Album album, final List<AnnotatedQuad> selectedPhotos, final String packageName, final boolean html, final String mimeType, final String category) {
		// Example: photos from albums A, A and B give a set of two ids and proceed, while eleven
		// distinct album ids show the alert instead.
		if (selectedPhotos != null && selectedPhotos.size() > 0) {
			//Limit the number of distinct albums the selected photos may come from
			final HashSet<String> albumIds = new HashSet<>();
			for (AnnotatedQuad quad : selectedPhotos) {
				albumIds.add(quad.getAlbumId());
			}

			if (albumIds.size() <= MAX_ALBUMS_PER_SHARE) {
				// The SharePerformer runs only on the link path; the direct file path ignores it
				// and uses packageName alone.
				performShare(activity, album, selectedPhotos.toArray(new AnnotatedQuad[]{}), html,
						new SharePerformer() {
							@Override
							public void doShare(JSONObject shareData, Spanned html) {
								shareUsingIntent(activity, shareData, html, packageName, mimeType, category);
							}
						}, packageName);
			} else {
				//Too many albums selected
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(StringsLocalizer.localize("Too much of a good thing"));
				builder.setMessage(StringsLocalizer.Localize("You can share from up to 10 albums at a time."));
				builder.setPositiveButton(StringsLocalizer.Localize("OK"), null);

				AlertDialog alert = builder.create();
				alert.show();
			}
		} else  {
			showNoSelectionAlert(activity);
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	private static void performShare(final BaseMainActivity activity, final Album album, final AnnotatedQuad[] selectedPhotos, final boolean html, final SharePerformer sharePerformer, final String packageName) {
		// Example: 4 photos are shared as files; 6 photos in the mini app show a popup asking for
		// fewer; 6 photos in the full app go through a generated link.
		if (selectedPhotos.length <= MAX_PHOTOS_FOR_DIRECT_SHARE) {
			onDirectSharePhotos(activity, selectedPhotos, packageName);
		} else if (Application.get().isMiniApp()) {
			//Cannot share using moments in the mini-app, ask for less photos
			String message = StringsLocalizer.localize("Select up to %d photos", MAX_PHOTOS_FOR_DIRECT_SHARE);
			String buttonText = "Cancel";

			PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "main/share", "Share", message, null, buttonText, null);
		} else {
			// The no-argument Handler binds to the looper of the thread calling performShare, so
			// the posted result runs back on that thread rather than on the worker.
			final Handler handler = new Handler();
			final LoadingFragment loadingFragment = new LoadingFragment();

			// Local variables captured by the anonymous classes must be effectively final, so the
			// cancel flag lives in a mutable holder shared by the back listener and the posted
			// result.
			final class State {
				boolean cancelled = false;
			}
			final State state = new State();

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs on the worker thread; shareData is null when generation failed, and the
					// HTML field is converted only when html was requested.
					final JSONObject shareData = CloudUploader.getInstance().generateShare(album, selectedPhotos, html);
					final Spanned htmlText = (shareData != null && html) ? UIUtils.htmlToSpanned(shareData.optString("HTML")) : null;

					// If the back listener interrupted the worker before this check, nothing is
					// posted, so no chooser opens after a cancellation.
					if (!Thread.interrupted()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								loadingFragment.dismissAllowingStateLoss();

								if (shareData != null) {
									sharePerformer.doShare(shareData, htmlText);
								} else if (!state.cancelled) {
									Toast.makeText(activity, StringsLocalizer.Localize("Share failed"), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}, "ShareThread");
			thread.setDaemon(true);

			loadingFragment.setText(StringsLocalizer.Localize("Preparing a link with your photos..."));
			// Back stays enabled so the user can cancel; the listener marks the state cancelled
			// and interrupts the worker.
			loadingFragment.setBackDisabled(false);
			loadingFragment.setBackListener(new LoadingFragment.BackListener() {
				@Override
				public void onBack() {
					state.cancelled = true;
					thread.interrupt();
				}
			});
			loadingFragment.show(activity.getSupportFragmentManager(), "PREPARING");

			thread.start();
		}
	}

	/**
	 * Callback used only by the link path, receiving the generated share data and the optional
	 * Spanned HTML body.
	 */
	private interface SharePerformer {
		void doShare(JSONObject shareData, Spanned htmlText);
	}

	//-----------------------------------------------------------------------------------------------------------------
	private static void shareUsingIntent(Activity activity, JSONObject shareData, Spanned html, String packageName, String mimeType, String category) {
		// With HTML the rich body is sent as email; otherwise the URL field is sent as plain text
		// or the caller's MIME type. The email sentinel then forces mailto data and message/rfc822
		// over any earlier type, while any other package name restricts the intent to that app.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, StringsLocalizer.Localize("Invite to my Dordanor moments"));

		if (html != null) {
			sendIntent.putExtra(Intent.EXTRA_TEXT, html);
			sendIntent.setType("message/rfc822");
		} else {
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareData.optString("URL"));
			sendIntent.setType(mimeType == null ? "text/plain" : mimeType);
		}

		if (packageName != null) {
			if (packageName.equalsIgnoreCase(ShareUtils.PACKAGE_EMAIL)) {
				sendIntent.setData(Uri.parse("mailto:"));
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
				sendIntent.setType("message/rfc822");
			} else {
				sendIntent.setPackage(packageName);
			}
		}

		if (category != null) {
			sendIntent.addCategory(category);
		}

		// On API 22 and newer the chooser gets an IntentSender for IntentChosenBroadcast so the
		// chosen app can be logged; older versions only log an event and get no callback. Request
		// code 0 with FLAG_UPDATE_CURRENT means every share reuses one pending intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			Intent listener = new Intent(activity, IntentChosenBroadcast.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, listener, PendingIntent.FLAG_UPDATE_CURRENT);

			activity.startActivity(Intent.createChooser(sendIntent, null, pendingIntent.getIntentSender()));
		} else {
			EventLogger.logEvent("SHARE_PHOTOS_API21");
			activity.startActivity(Intent.createChooser(sendIntent, null));
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	public static class IntentChosenBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any exception while reading EXTRA_CHOSEN_COMPONENT, including a missing component,
			// leaves the logged target as "Unknown".
			String packageName = "Unknown";

			try {
				ComponentName componentName = (ComponentName)intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
				packageName = componentName.getPackageName();
			} catch (Exception e) {
			}

			// The event name comes from getEventName, so a subclass can log under another name
			// while reusing this receiver.
			EventLogger.logEvent(getEventName(), "Target", packageName);

			// Notify the current activity of the export on the main thread
			Promise.inMainThread(new Runnable() {
				@Override
				public void run() {
					((BaseMainActivity)BaseActivity.getCurrentActivity()).onSuccessfulExport(true);
				}
			});
		}

		protected String getEventName() {
			return "SHARE_PHOTOS";
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	private static void onDirectSharePhotos(final BaseMainActivity activity, final AnnotatedQuad[] selectedPhotos, final String packageName) {
		// This first pass only decides whether to show a loading screen, shown only when at least
		// one full-size extracted file is missing locally; downloadAllFiles still receives every
		// name.
		List<String> fileNames = new ArrayList<>();
		boolean missingFiles = false;

		for (AnnotatedQuad quad : selectedPhotos) {
			final String extractedFileName = quad.getExtractedFile();
			fileNames.add(extractedFileName);

			File extractedFile = new File(extractedFileName);
			if (!extractedFile.exists()) {
				missingFiles = true;
			}
		}

		if (missingFiles)
			LoadingFragment.showLoading(activity.getSupportFragmentManager());

		CloudUploader.getInstance().downloadAllFiles(fileNames, new CloudUploader.MultiFileDownloadCallback() {
			@Override
			public void afterDownload(List<String> fileNames) {
				// closeLoading is called even when no loading screen was shown.
				LoadingFragment.closeLoading(activity.getSupportFragmentManager());

				List<String> filesTarget = new ArrayList<>();
				// Picks, per photo and in selection order, the best file now on disk: the full
				// extracted file, else thumb2, else the thumb file, which is added without an
				// existence check.
				for (AnnotatedQuad quad : selectedPhotos) {
					final String extractedFileName = quad.getExtractedFile();
					File extractedFile = new File(extractedFileName);

					if (extractedFile.exists()) {
						filesTarget.add(quad.getExtractedFile());
					} else {
						File extractedFile2 = new File(quad.getExtractedThumb2File());

						if (extractedFile2.exists()) {
							filesTarget.add(quad.getExtractedThumb2File());
						} else {
							filesTarget.add(quad.getExtractedThumbFile());
						}
					}
				}

				directShare(activity, filesTarget, packageName);
			}
		});
	}

	//-----------------------------------------------------------------------------------------------------------------
	private static void directShare(Activity activity, List<String> fileNames, String packageName) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		try {
			ArrayList<Uri> imagesUris = new ArrayList<>();
			String shareMessage = Application.get().getAssetsProvider().getShareText();

			for (String fileName : fileNames) {
				// Each path becomes a content URI through the app's FileProvider with authority
				// "<package>.provider"; a path outside the provider's configured roots makes
				// getUriForFile throw, and the catch below then logs a warning and shares nothing.
				Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", new File(fileName));
				imagesUris.add(uri);
			}

			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imagesUris);
			// Lets the receiving app read the content URIs; without this grant the target could
			// not open the files.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// The share text from the assets provider travels with the images; the type stays
			// image/jpeg unless the email sentinel switches it to message/rfc822.
			intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			intent.setType("image/jpeg");

			if (packageName != null) {
				if (packageName.equalsIgnoreCase(ShareUtils.PACKAGE_EMAIL)) {
					intent.setData(Uri.parse("mailto:"));
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});

					intent.setType("message/rfc822");
				} else {
					intent.setPackage(packageName);
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				Intent listener = new Intent(activity, IntentChosenBroadcast.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, listener, PendingIntent.FLAG_UPDATE_CURRENT);

				activity.startActivity(Intent.createChooser(intent, null, pendingIntent.getIntentSender()));
			} else {
				EventLogger.logEvent("SHARE_EXTRACTED_API21");
				activity.startActivity(Intent.createChooser(intent, null));
			}
		} catch(Exception e) {
			Log.w("ShareUtils", "Error sharing: " + e.getMessage());
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	private static void showNoSelectionAlert(final Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(StringsLocalizer.Localize("Please select the photos you\u2019d like to share first"));
		builder.setPositiveButton(StringsLocalizer.Localize("OK"), null);

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	//-----------------------------------------------------------------------------------------------------------------
	public static View getShareTitleView(ShareProvider shareProvider, final Context context, int selectedPhotosCount) {
		// The title turns to the secondary text colour when nothing is selected. Example: 7 photos
		// in a GDPR country in the full app add a second Text entry with the notice and an
		// underlined "Learn more" linked to GDPR_TERMS_LINK, while 3 photos close the array right
		// after the title.
		String color = "PRIMARY";
		String description = "";

		if (selectedPhotosCount == 0)
			color = "TEXT_SECONDARY";

		String json = "{ \"Scroll\" : [ { \"Type\" : \"Text\", \"Text\" : \"" + (shareProvider != null ? shareProvider.getShareTitle(selectedPhotosCount) : getShareTitle(selectedPhotosCount)) + "\", \"Style\" : \"item\", \"TextColor\" : \"" + color + "\" } ";

		if (!Application.get().isMiniApp() && GDPRForms.isGDPRCountry(context) && selectedPhotosCount > MAX_PHOTOS_FOR_DIRECT_SHARE) {
			description = String.format("%s <u>%s</u>", StringsLocalizer.localize("Please note: Anyone with your shared photos link will be able to access and view your photos."), StringsLocalizer.localize("Learn more"));

			json += String.format(",  { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Link\" : \"%s\", \"Style\" : \"s\" } ] }", description, GDPRForms.GDPR_TERMS_LINK);
		} else {
			json += "] }";
		}

		NataliTaliMemo memo = new NataliTaliMemo(context, json, null);
		memo.setBackgroundColor(Color.WHITE);

		return memo;
	}

	public static String getShareTitle(int selectedPhotosCount) {
		// Example: 0 gives "Choose how to share", 1 gives "Share photo via", 4 gives "Share 4
		// photos via"; negative counts also keep the first title.
		String title = StringsLocalizer.Localize("Choose how to share");
		if (selectedPhotosCount > 1) {
			title = StringsLocalizer.localize("Share %d photos via", selectedPhotosCount);
		} else if (selectedPhotosCount > 0) {
			title = StringsLocalizer.Localize("Share photo via");
		}

		return title;
	}

	//-----------------------------------------------------------------------------------------------------------------
	public static void saveSharedOnPrefs() {
		Library.getDefaultUserPrefs().put(PREF_SHARED, true);
		Library.getDefaultUserPrefs().flush();
	}
}
