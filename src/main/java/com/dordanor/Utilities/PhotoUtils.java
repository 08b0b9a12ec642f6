/*
 * Saves photos extracted from annotated quads into a folder on external storage, or offers to
 * email a zip download link for them. savePhotos chooses the route by count: one photo goes
 * through a permission-gated single-file copy, and several go either straight to QuadsSaver or to
 * a saving-options popup built from a JSON layout string. The popup's buttons and actions depend
 * on account locks checked once, when it is built. The email route makes the link on a background
 * thread and posts the result back through a Handler created on the calling thread. It also has
 * helpers to trigger a media scan and to read JPEG bytes from a camera frame.
 */
package com.dordanor.Utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageProxy;

import com.dordanor.Account.AccountView;
import com.dordanor.Album.QuadsSaver;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.FileUtils;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.PermissionsRequester;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONObject;

public class PhotoUtils
{
	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private PhotoUtils()
	{
	}

	/**
	 *  Saves photos from the given list: a single photo goes to the shared folder, several ones are saved or shown the saving options
	 * @param quads list of quads to save
	 */
	public static void savePhotos(final BaseMainActivity activity, final List<AnnotatedQuad> quads)
	{
		final int len = quads.size();
		// An empty list returns at once without showing any UI.
		if (len == 0)
			return;
		// Exactly one quad takes the permission-gated copy path. Two or more go to QuadsSaver
		// directly in the mini app, and to the options popup otherwise.
		if (len == 1)
			PhotoUtils.savePhoto(activity, quads.get(0));
		else
		{
			// more than 1:
			if (Application.get().isMiniApp())
				PhotoUtils.actualSavePhotos(activity, quads);
			else
				PhotoUtils.shareToZip(activity, quads);
		}
	}
	
	/**
	 *  Saves the extracted photo of the given quad to the shared folder
	 */
	private static void savePhoto(final BaseActivity activity, AnnotatedQuad quad)
	{
		PhotoUtils.savePhoto(activity , quad.getExtractedFile());
	}
	
	/**
	 *  Saves the actual photo from given photo filename to the shared folder
	 */
	public static void savePhoto(final BaseActivity activity, final String filename)
	{
		// The save runs only from onGrantedPermissions, so nothing is written until the permission
		// flow grants access.
		activity.requestPermissionsIfNeeded(new PermissionsRequester() {
			@Override
			public String[] requiredPermissions() {
				String[] array = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
				return array;
			}

			@Override
			public void onGrantedPermissions(boolean areAllRequestedPermissionsGranted) {
				// Runs the save whatever areAllRequestedPermissionsGranted holds.
				savePhotoWithPermissions(activity, filename);
			}

			// A denial ends the flow silently: no loading screen has been shown yet and no message
			// is displayed.
			@Override
			public void onDeniedPermissions(boolean areAllRequestedPermissionsGranted) {

			}
		});
	}

	/**
	 * Has permissions to read/write external disk - executes it
	 */
	private static void savePhotoWithPermissions(final AppCompatActivity activity, String filename)
	{
		// The loading screen is shown before any disk work, and each branch below dismisses it: a
		// failed mkdirs, a failed download, and both copy outcomes.
		final LoadingFragment loadingFragment = new LoadingFragment();
		loadingFragment.setText(StringsLocalizer.Localize("Saving..."));
		loadingFragment.show(activity.getSupportFragmentManager(), "SAVING");

		// The folder sits under the external storage root and is named by the application's save
		// folder name. It is created with its parents if missing, and a creation failure aborts
		// the save.
		File targetDir = new File(Environment.getExternalStorageDirectory(), Application.get().getSaveFolderName());
		if (!targetDir.exists())
		{
			boolean created = targetDir.mkdirs();
			if (!created)
			{
				Log.e("PhotoUtils", "Error creating targetDir " + targetDir.getAbsolutePath());
				loadingFragment.dismiss();
				return;
			}
		}

		File extractedFile = new File(filename);
		// Whether the file is present locally decides between copying now and downloading it from
		// the cloud first.
		if (!extractedFile.exists())
		{
			// The download is asynchronous, so the copy, dismissal and confirmation all happen
			// inside the callback.
			CloudUploader.getInstance().downloadFile(filename, null, false, new CloudUploader.FileDownloadCallback()
			{
				@Override
				public void afterDownload(String file, boolean success)
				{
					if (success)
					{
						File fileToSave = new File(targetDir, new File(file).getName());
						boolean didCopy = FileUtils.copyFile(extractedFile, fileToSave);

						loadingFragment.dismiss();

						// A failed copy is only logged; the loading screen is already gone and the
						// user sees no message.
						if (didCopy)
						{
							PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Saved");
							// The media scanner broadcast lets gallery apps see the new file.
							sendImageSavedIntent(fileToSave, activity);
						}
						else
							Log.e("PhotoUtils", "Error copying file " + file + " to " + fileToSave);
					}
					else
					{
						Log.e("PhotoUtils", "Error downloading file " + file);
						loadingFragment.dismiss();
					}
				}
			});
		}
		else
		{
			// The copy keeps the base name; for example "/data/x/photo1.jpg" becomes "photo1.jpg"
			// inside the save folder.
			File fileToSave = new File(targetDir, new File(filename).getName());
			boolean didCopy = FileUtils.copyFile(extractedFile, fileToSave);

			loadingFragment.dismiss();

			if (didCopy)
			{
				PopupMessageDialogFragment.showAutoDisappearingMessage(activity, "main/done", "Saved");
				sendImageSavedIntent(fileToSave, activity);
			}
			else
				Log.e("PhotoUtils", "Error copying file " + filename + " to " + fileToSave);
		}
	}

	/**
	 * Shows the saving options for the given quads, without an album
	 */
	public static void shareToZip(final BaseMainActivity activity, final List<AnnotatedQuad> annotatedQuads)
	{
		// A null album makes actualShareToZip send an empty string as the album id.
		shareToZip(activity, null, annotatedQuads);
	}

	/**
	 * Shows the saving options for the given quads: save to this device or send a zip download link by email
	 * @param annotatedQuads list of quads to convert to zip
	 */
	public static void shareToZip(final BaseMainActivity activity, final Album album, final List<AnnotatedQuad> annotatedQuads)
	{
		// Read once here and captured by the listener, so a lock change while the popup is open
		// does not affect the PC action.
		final boolean isPcLock = AccountView.checkLocks(AccountView.LockType.SEND_ZIP, activity);
		// This fragment is spliced into the PC button's JSON object through the second %s. It
		// starts with a comma so it can follow the Tag entry, and it is empty when unlocked.
		final String pcLockBadge = !isPcLock ? "" : ", \"Badge\" : \"action/lock_big\"";

		// When full resolution is locked, the popup offers two local buttons (LOCAL and a badged
		// LOCAL_BEST) instead of a single LOCAL button, and an event is logged each time the popup
		// is built.
		final boolean isFullResLocked = AccountView.checkLocks(AccountView.LockType.SAVE_FULL_RES, activity);
		if (isFullResLocked)
			EventLogger.logEvent("USER_LOCKED_SAVES");
		
		// The first %s takes the local button objects. Each ends with a comma, so they sit before
		// the PC button inside the Buttons array.
		String memoStr = String.format(
				"{ \"Scroll\" : [" +
						" { \"Type\" : \"BigSpace\" }," +
						" { \"Type\" : \"Icon\", \"Icon\" : \"main/save\" }," +
						"{ \"Type\" : \"MidSpace\" }," +
						"{ \"Type\" : \"Text\", \"Text\" : \"Choose one of these saving options\", \"Style\" : \"h3\" }," +
						"{ \"Type\" : \"MidSpace\" }," +
						"{ \"Type\" : \"ButtonsTable\", \"ExtraSideMargins\" : \"YES\", \"BorderColor\" : \"SEPARATOR\", \"Vertical\" : \"YES\", \"Buttons\" : [" +
						"%s" +
						"{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Send to my computer\", \"Icon\" : \"item/pc_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"PC\" %s }" +
						" ] },{ \"Type\" : \"MidSpace\" }," +
						" { \"Type\" : \"Text\", \"Text\" : \"Close\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }," +
						"{ \"Type\" : \"BigSpace\" }" +
						" ] }",
				isFullResLocked ?
						// full res locked
						("{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save in good quality\", \"Icon\" : \"item/good_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL\" },"+
						"{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save in best quality\", \"Icon\" : \"item/best_quality\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL_BEST\", \"Badge\" : \"action/lock_big\" },")
						:
						// full res not locked
						"{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save to this device\", \"Icon\" : \"menu/device\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"LOCAL\" },",
				pcLockBadge );
		
		// A Handler created without a Looper argument binds to the calling thread's Looper; the
		// mail callback posts back onto it.
		final Handler mainThread = new Handler();
		final List<AnnotatedQuad> selectedQuads = annotatedQuads;
		NataliTaliMemo memo = new NataliTaliMemo(activity,
				memoStr, 
				new NataliTaliMemo.OnActionListener() 
				{
					@Override public void onAction(String action) 
					{
						// Every action, including CANCEL, first closes the options popup; CANCEL
						// needs no other handling.
						PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "SAVE_OPTIONS");
						
						if (action.equalsIgnoreCase("PC"))
						{
							// A locked PC option opens the account screen with "ZIPLOCK" and
							// stops; otherwise an email prompt leads to actualShareToZip.
							if (isPcLock)
							{
								activity.gotoAccountController("ZIPLOCK", true, null);
								return;
							}
							
							AccountView.showMailPromptPopupWithoutRegisterMail(
									activity,
									CloudUploader.getInstance(),
									"main/share", "Where to save your photos?", "Enter your email and we\u2019ll send you a special link to save photos to your PC or Mac.", "Cancel",
									new AccountView.OnMailEnteredListener()
									{
										public void onMailEntered(final String mail)
										{
											mainThread.post(
													new Runnable()
													{
														@Override
														public void run()
														{
															PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
															actualShareToZip(activity, album, selectedQuads, mail);
														}
													});
										}
									} );
						}
						// LOCAL_BEST appears only when full resolution is locked. It opens the
						// account screen with "SAVEBEST" and hands over a Runnable that saves the
						// photos.
						if (action.equalsIgnoreCase("LOCAL_BEST"))
						{
							activity.gotoAccountController("SAVEBEST", true, new Runnable() { public void run() 
							{
								actualSavePhotos(activity, selectedQuads);	
							} } );
						}
						// These checks are not else-if, but the tags are distinct, so at most one
						// branch runs for an action.
						if (action.equalsIgnoreCase("LOCAL"))
							actualSavePhotos(activity, selectedQuads);
					}
				});
		
		PopupMessageDialogFragment.showWithMemo(activity.getSupportFragmentManager(), memo, "SAVE_OPTIONS");
	}
	
	/**
	 * All multi-photo saving to the device is delegated to QuadsSaver.
	 */
	private static void actualSavePhotos(BaseMainActivity activity, List<AnnotatedQuad> quadsToSave)
	{
		QuadsSaver quadsSaver = new QuadsSaver(activity);
		quadsSaver.saveQuads(quadsToSave);
	}
	
	private static void actualShareToZip(final BaseActivity activity, final Album album, final List<AnnotatedQuad> selectedQuads, String email)
	{
		final CloudUploader cu = CloudUploader.getInstance();
		
		final Handler h = new Handler();
		final LoadingFragment loadingFragment = new LoadingFragment();
		// A local holder class is used because locals captured by anonymous classes must be
		// effectively final, while this flag has to change.
		class Temp { boolean cancelled = false; }
		final Temp temp = new Temp();
		final String mail = email;
		
		// The link request runs off the calling thread. Its result is either discarded after an
		// interrupt or posted back through h.
		Thread thr = new Thread(new Runnable() { public void run() { 
			// generate the zip download link here
			final String emailBodyText = StringsLocalizer.localize("Hi,<br><br>Here\u2019s your Dordanor photos\u2019 download link. Please make sure you click it on your computer: "+
					"<a href=\"%@\">Download your photos here (zip file)</a>.<br><br><b>Please note</b>: Deleting photos from the app will prevent their download on your computer."+
					"<br><br>***<br><br><b>How to open a zip folder and extract your photo files:</b><br><br>1. Go to your computer's 'Downloads' folder and double-click the ZIP file.<br>"+
					"In Windows or Mac OS X, you can double-click the ZIP file and it will open in a new window. You can then copy the contents to another folder. OS X will create a new folder next to the ZIP file when you double-click it, but may not open it automatically."+
					"<br><br>2. Drag and drop the photo files to your desktop or any other location on your PC or Mac." );
			final String emailSub = StringsLocalizer.localize("Your photos\u2019 download link [open on PC]");
			// An empty album id is sent when no album was given.
			final JSONObject url = cu.generateDownloadZipURL(album != null ? album.getId() : "", selectedQuads, mail, emailBodyText.replace("%s", "%@"), emailSub);
			// Thread.interrupted() also clears the flag. If the back listener interrupted the
			// thread, nothing is posted, so neither this dismissal nor the confirmation happens.
			if (!Thread.interrupted())
				h.post(new Runnable() { public void run() { 
					loadingFragment.dismiss();
					// The confirmation appears only when the response exists and has a non-null
					// "URL"; any other result just closes the loading screen.
					if (url != null && !(url.isNull("URL")))
					{
						PhotoUtils.afterShareZip(activity, selectedQuads.size());
					}
				}});
		} }, "ShareThread");
		// A daemon thread does not keep the process alive if the request is still running.
		thr.setDaemon(true);
		
		loadingFragment.setText(StringsLocalizer.Localize("Preparing a link with your photos..."));
		// Back is enabled so the user can cancel; the listener interrupts the worker thread.
		loadingFragment.setBackDisabled(false);
		loadingFragment.setBackListener(new LoadingFragment.BackListener()
		{
			public void onBack()
			{
				temp.cancelled = true;
				thr.interrupt();
			}
		});
		// Shown before the thread starts, so the dismissal posted from the thread always comes
		// after this show call.
		loadingFragment.show(activity.getSupportFragmentManager(), "PREPARING_LINK");
		thr.start();
	}
	
	private static void afterShareZip(BaseActivity activity, int photosCount)
	{
		// Logs the share together with the number of photos sent.
		EventLogger.logEvent("SHARE_SEND_ZIP", photosCount);

		// successfully sent - show the confirmation:
		String memoStr = String.format("%s<br><br>%s",
				StringsLocalizer.localize("Check your email inbox on your computer - we\u2019ve sent you the link to download your photos."),
				StringsLocalizer.localize("<b>Please note</b>: Deleting photos from the app will prevent their download on your computer."));
		PopupMessageDialogFragment.show(activity.getSupportFragmentManager(), "DIALOG", "main/done", "Done!", memoStr, null, "Close", null);
	}

	public static void sendImageSavedIntent(File contentFile, Activity activity)
	{
		// A MEDIA_SCANNER_SCAN_FILE broadcast with the file's URI asks the system to index the
		// saved image.
		Intent in = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		in.setData(Uri.fromFile(contentFile));
		activity.sendBroadcast(in);
	}

	/**
	 * The JPEG bytes of a captured image, or null when the image is not a JPEG.
	 */
	public static byte[] getImageBytes(ImageProxy image)
	{
		// JPEG frames carry the whole compressed image in their first plane. Other formats return
		// null, so callers must handle null.
		if (image.getFormat() != ImageFormat.JPEG)
			return null;
		ByteBuffer buffer = image.getPlanes()[0].getBuffer();
		// Copies from the buffer's current position to its limit, which also advances the buffer's
		// position.
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}
}
