/*
 * Saves the extracted photos of a list of quads into a folder on external storage, optionally
 * redrawing each one onto a white card with its title, date, place and friends printed beneath.
 * saveQuads asks for write-storage permission and then calls saveQuadsWithPermissions, which may
 * first show a popup whose choice sets mSaveWithMetadata and calls back into
 * saveQuadsWithPermissions. Each quad is then saved on its own asynchronous Promise through
 * saveQuad, which downloads a missing file and then either copies it or re-encodes it. The joined
 * promise drives a loading screen and, on success, a media scan of the computed paths.
 */
package com.dordanor.Album;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.PermissionsRequester;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QuadsSaver
{
    BaseMainActivity mContext;
    /**
     * Set as soon as the popup is shown, so later calls on this instance, including the re-entry
     * from the popup's own buttons, skip it.
     */
    boolean mAddMetadataPopupAlreadyShown;
    /**
     * Turned on by the ADDMETA choice or the AlwaysSaveWithMeta preference and never reset to
     * false here, so it stays on for every later save by this instance.
     */
    boolean           mSaveWithMetadata;

    public QuadsSaver(BaseMainActivity context)
    {
        mContext = context;
    }

    /**
     * Counts only the four keys that savePhotoWithMetadata prints; a dictionary holding other keys
     * alone still returns false.
     */
    private boolean quadHasMetadata(NSDictionary metadata)
    {
        if (metadata == null)
        {
            return false;
        }

        return (metadata.containsKey("Title") ||
                metadata.containsKey("Year") ||
                metadata.containsKey("Place") ||
                metadata.containsKey("Friends"));
    }

    /**
     * The checks run in order: a popup already shown, then the preference, which also turns
     * mSaveWithMetadata on as a side effect, then a scan for any quad with details. An empty list
     * returns false.
     */
    private boolean needToShowAddMetadataPopup(List<AnnotatedQuad> quads)
    {
        if (mAddMetadataPopupAlreadyShown)
            return false;

        if (Library.getDefaultUserPrefs().getInt("AlwaysSaveWithMeta", 0) == 1)
        {
            mSaveWithMetadata = true;
            return false;
        }

        for (AnnotatedQuad quad: quads)
        {
            if (quadHasMetadata(quad.getMetadata()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the photo with a border on a white card, lays the caption out under it, and adds the
     * app logo at the bottom right. It writes a JPEG whose name swaps ".jpg" for "_with_meta.jpg",
     * so photo.jpg becomes photo_with_meta.jpg; saveQuadsWithPermissions applies the same
     * substitution to the paths it scans.
     */
    boolean savePhotoWithMetadata(Bitmap bitmap, String path, NSDictionary allData)
    {
        int bitmapW = bitmap.getWidth();
        int bitmapH = bitmap.getHeight();
        String resultPath = path.replace(".jpg", "_with_meta.jpg");

        // Font size is a twentieth of the shorter side, for example 60 px for a 1200x1600 photo.
        float textSize = Math.min(bitmapH, bitmapW)/20.0f;

        String dateString = Formatter.formatDate(allData);
        // The date line appears only when a Year key is present, whatever formatDate returns.
        if (!allData.containsKey("Year"))
            dateString = null;

        String title = "";
        if (allData.containsKey("Title"))
        {
            title = allData.get("Title").toString();
        }
        int titleLen = title.length();

        String metaInfo = title;

        if (dateString != null)
        {
            if (title.length() > 0)
                metaInfo = String.format("%s\n%s", title, dateString);
            else
                metaInfo = dateString;
        }

        // When the place has both a name and a description, the description wins because it is
        // read last.
        String place = null;
        if (allData.containsKey("Place"))
        {
            NSDictionary placeData = (NSDictionary) allData.get("Place");
            if (placeData.containsKey("name"))
            {
                place = placeData.get("name").toString();
            }
            if (placeData.containsKey("description"))
            {
                place = placeData.get("description").toString();
            }
        }
        // With a date, the place joins the date line after a "・" separator, giving
        // "Trip\n1999・Paris"; otherwise it goes on a line of its own.
        if (place != null)
        {
            if (dateString != null)
                metaInfo = String.format("%s・%s", metaInfo, place);
            else
            if (metaInfo.length() > 0)
                metaInfo = String.format("%s\n%s", metaInfo, place);
            else
                metaInfo = place;
        }

        String friends = null;
        if (allData.containsKey("Friends"))
        {
            // Each friend entry must be a dictionary with a string "name"; the line reads as the
            // localized "With" followed by the names joined by commas.
            NSArray fArray = (NSArray) allData.get("Friends");
            if (fArray.count() > 0)
            {
                String name = (String) ((NSDictionary) fArray.objectAtIndex(0)).get("name").toJavaObject();
                friends = StringsLocalizer.localize("With") + " " + name;

                for (int i = 1; i < fArray.count(); ++i)
                {
                    name = (String) ((NSDictionary) fArray.objectAtIndex(i)).get("name").toJavaObject();
                    friends = String.format("%s, %s", friends, name);
                }
            }
        }
        if (friends != null)
        {
            if (metaInfo.length() > 0)
                metaInfo = String.format("%s\n%s", metaInfo, friends);
            else
                metaInfo = friends;
        }

        // The body colour covers the whole caption, the title colour then covers its first
        // titleLen characters (none when there is no title), and the friends line, always appended
        // last, is drawn at three quarters of the size.
        SpannableStringBuilder text = new SpannableStringBuilder(metaInfo );
        text.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT, 0.0f, StyleGuide.COLOR.TEXT_BODY, textSize, 0.5f*textSize), 0, metaInfo.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT, 0.0f, StyleGuide.COLOR.TITLE, textSize, 0.5f*textSize), 0, titleLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (friends != null)
        {
            text.setSpan(new StyleGuide.CustomTypefaceSpan(StyleGuide.TYPEFACE.DEFAULT, 0.0f, StyleGuide.COLOR.TEXT_BODY, 0.75f*textSize, 0.5f*textSize), text.length() - friends.length(), text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Worked for 1200x1600: pad is 18 px and px is 54 px, so the logo is 67.5 px high, the
        // card is 1236 px wide, and the text wraps at 1128 px.
        double pad = Math.min(bitmapW, bitmapH)*(double)0.015f;
        double px = pad*3.0;

        double logoH = px * 1.25;
        Drawable appLogo = mContext.getDrawable(R.drawable.app_logo);
        double logoW = logoH * appLogo.getIntrinsicWidth()/appLogo.getIntrinsicHeight();

        int resultW = (int)(bitmapW + 2.0*pad);
        TextPaint tPaint = new TextPaint();
        StaticLayout staticLayout = new StaticLayout(text, tPaint, (int)(resultW - 2.0*px), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        int layoutHeight = staticLayout.getHeight();
        // The height allows pad above the photo, a gap of px before the text, and 2px below it,
        // which holds the logo's 1.25px plus its bottom pad. The 1200x1600 example gives 1780 px
        // plus the text height.
        int resultH = (int)(bitmapH + 3.0*px + pad + layoutHeight);

        Bitmap bitmapResult = Bitmap.createBitmap(resultW, resultH, Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);

        // DST_OVER paints white only behind what is already there, so on the fresh transparent
        // bitmap it fills the whole card.
        canvasResult.drawColor(0xFFFFFFFF, PorterDuff.Mode.DST_OVER);

        canvasResult.drawBitmap(bitmap, new Rect(0,0, bitmapW, bitmapH),
                new Rect((int)pad,(int)pad, (int)(bitmapW + pad), (int)(bitmapH + pad)),new Paint());

        appLogo.setBounds((int)(resultW - px - logoW),(int)(resultH - pad - logoH), (int)(resultW - px), (int)(resultH - pad));
        appLogo.draw(canvasResult);
        // Moves the origin to px below the photo so the layout, which draws at its own origin,
        // lands in the caption area.
        canvasResult.translate((int) px, (int) (pad + bitmapH + px));
        staticLayout.draw(canvasResult);

        // Caption cards are encoded at quality 90. Only the card is recycled here; the caller
        // still owns and recycles the source bitmap.
        boolean resultOK = TurboJpeg.encodeFile(bitmapResult, resultPath, 90);
        bitmapResult.recycle();
        return resultOK;
    }

    /**
     * The button tags ADDMETA and NOMETA come back as the action string; both dismiss the popup by
     * its "ADDMETADATA" tag and then start the save again.
     */
    private void showAddMetadataPopup(final List<AnnotatedQuad> quads)
    {
        Handler handler = new Handler();
        mAddMetadataPopupAlreadyShown = true;

        NataliTaliMemo memo = new NataliTaliMemo(mContext, "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"Icon\", \"Icon\" : \"main/save\" }," +
                "{ \"Type\" : \"MidSpace\" }," +
                "{ \"Type\" : \"Text\", \"Text\" : \"How photos with details should be saved?\", \"Style\" : \"h3\" }," +
                "{ \"Type\" : \"MidSpace\" }," +
                "{ \"Type\" : \"ButtonsTable\", \"ExtraSideMargins\" : \"YES\", \"BorderColor\" : \"SEPARATOR\", \"Vertical\" : \"YES\", " +
                "\"Buttons\" : [" +
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save with added details\", \"Icon\" : \"item/metadata\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"ADDMETA\" }," +
                "{ \"Type\" : \"Button\", \"ExtraHigh\" : \"YES\", \"IconColor\" : \"PRIMARY\", \"Text\" : \"Save without details\", \"Icon\" : \"item/no_metadata\", \"Color\" : \"text_body\", \"BgColor\" : \"WHITE\", \"Style\" : \"item\", \"Tag\" : \"NOMETA\" }" +
                " ] }," +
                "{ \"Type\" : \"MidSpace\" }," +
                " { \"Type\" : \"Text\", \"Text\" : \"You can always change it later in Settings\" }," +
                " { \"Type\" : \"BigSpace\" } ] }",

                new NataliTaliMemo.OnActionListener() {
                    @Override
                    public void onAction(String action) {
                        PopupMessageDialogFragment.dismiss(mContext.getSupportFragmentManager(), "ADDMETADATA");

                        if (action.equalsIgnoreCase("ADDMETA"))
                        {
                            EventLogger.logEvent("SHARE_SAVEMETA_ON");
                            mSaveWithMetadata = true;
                            // Re-entry saves at once, because mAddMetadataPopupAlreadyShown is
                            // already true.
                            saveQuadsWithPermissions(quads);
                        }
                        if (action.equalsIgnoreCase("NOMETA"))
                        {
                            EventLogger.logEvent("SHARE_SAVEMETA_OFF");
                            saveQuadsWithPermissions(quads);
                        }
                    }
                });

        PopupMessageDialogFragment.showWithMemo(mContext.getSupportFragmentManager(), memo, "ADDMETADATA");
        EventLogger.logEvent("SHARE_SAVEMETA_POPUP");
    }

    /**
     * Either hands off to the popup and returns, or starts one asynchronous save per quad and
     * joins them behind a loading screen.
     */
    public void saveQuadsWithPermissions(final List<AnnotatedQuad> quads)
    {
        if (needToShowAddMetadataPopup(quads))
        {
            showAddMetadataPopup(quads);
            return;
        }

        List<Promise> promises = new ArrayList<>();
        final List<String> paths = new ArrayList<>();

        for (final AnnotatedQuad quad : quads)
        {
            // A photo saved with its details is written under the name savePhotoWithMetadata gives it.
            paths.add(mSaveWithMetadata && quadHasMetadata(quad.getMetadata()) ? pathForSavedQuad(quad).replace(".jpg", "_with_meta.jpg") : pathForSavedQuad(quad));

            Promise<Boolean> promise = new Promise<Boolean>()
            {
                @Override
                protected Boolean execute() {
                    return saveQuad(quad);
                }
            }.runAsync();

            promises.add(promise);
        }

        final Promise<Boolean> promise = Promise.join(promises).onSuccess(new Promise.SuccessCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean result)
            {
                // On joint success, SaveCount is bumped, the files are handed to the media scanner
                // so other apps can see them, and the number of files is logged.
                Library.getDefaultUserPrefs().increment("SaveCount", 1);
                MediaScannerConnection.scanFile(mContext, paths.toArray(new String[0]), null, null);
                EventLogger.logEvent("SHARE_CAMERA_ROLL", paths.size());
            }
        });

        showSaveLoaderForPromise(promise);
    }

    /**
     * Entry point. If permission is denied nothing is saved, and the shouldTryAgain flag is
     * ignored.
     */
    public void saveQuads(final List<AnnotatedQuad> quads)
    {
        mContext.requestPermissionsIfNeeded(new PermissionsRequester() {

            @Override
            public String[] requiredPermissions() {
                return new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }

            @Override
            public void onGrantedPermissions(boolean shouldTryAgain) {
                saveQuadsWithPermissions(quads);
            }

            @Override
            public void onDeniedPermissions(boolean shouldShowDialog)
            {

            }
        });
    }

    /**
     * Shows a "Saving..." loader whose back action cancels the joined promise. When the promise
     * completes, it swaps the loader for a "Saved" message.
     */
    private void showSaveLoaderForPromise(final Promise promise)
    {
        final LoadingFragment loadingFragment = new LoadingFragment();
        final String title = StringsLocalizer.Localize("Saving...");
        final String finishTitle = StringsLocalizer.Localize("Saved");
        loadingFragment.setText(title);
        loadingFragment.setBackDisabled(false);

        loadingFragment.setBackListener(new LoadingFragment.BackListener()
        {
            @Override
            public void onBack()
            {
                promise.cancel();
            }
        });

        final long startTime = System.currentTimeMillis();
        loadingFragment.show(mContext.getSupportFragmentManager(), "SAVING");
        // Keeps the loader up for at least one second: a save that ends after 400 ms dismisses it
        // 600 ms later. The "Saved" message follows 300 ms after that, and its success then calls
        // onSuccessfulExport(false), whose result is ignored.
        promise.onCompletion(new Promise.Callback<Boolean>()
        {
            @Override
            public void run()
            {
                long elapsedTime = System.currentTimeMillis() - startTime ;

                final Handler handler = new Handler();
                final Runnable r = new Runnable()
                {
                    public void run()
                    {
                        loadingFragment.dismiss();

                        if (finishTitle != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    PopupMessageDialogFragment.showAutoDisappearingMessage(mContext, "main/done", finishTitle).onSuccess(new Promise.SuccessCallback()
                                    {
                                        @Override
                                        public void onSuccess(Object result)
                                        {
                                            if (mContext.onSuccessfulExport(false)) {

                                            }
                                        }
                                    });
                                }
                            }, 300);
                        }
                    }
                };

                // If working for less than 1s, show loading screen for at least 1s
                if (elapsedTime >= 1000)
                {
                    r.run();
                }
                else
                {
                    new Handler().postDelayed(r, 1000 - elapsedTime);
                }
            }
        });
    }

    /**
     * Keeps the extracted file's name and places it in the app's save folder under the external
     * storage root, so ".../abc.jpg" maps to "<external root>/<save folder>/abc.jpg".
     */
    public String pathForSavedQuad(AnnotatedQuad quad)
    {
        File dir = new File(Environment.getExternalStorageDirectory(), Application.get().getSaveFolderName());
        File thumb = new File(quad.getExtractedFile());
        File target = new File(dir, thumb.getName());

        return target.getAbsolutePath();
    }

    public boolean saveQuadToPublicStorage(AnnotatedQuad quad, boolean copyFileIfPossible)
    {
        if (quad == null)
        {
            return false;
        }

        File target = new File(pathForSavedQuad(quad));

        File dir = target.getParentFile();
        // The result of mkdirs is ignored; the existence check after it accepts a folder that was
        // already there.
        dir.mkdirs();

        if (!dir.exists())
        {
            return false;
        }

        File thumb = new File(quad.getExtractedFile());

        boolean saveMetadata = mSaveWithMetadata && quadHasMetadata(quad.getMetadata());

        // A byte-for-byte copy is used only when the caller allows it and no caption is needed.
        // Otherwise the photo is decoded and re-encoded, at quality 70 when plain or 90 through
        // savePhotoWithMetadata.
        if (copyFileIfPossible && !saveMetadata)
        {
            return FileUtils.atomicCopyFile(thumb, target);
        }
        else
        {
            Bitmap bitmap = TurboJpeg.decodeFile(thumb);

            boolean result;

            if (saveMetadata)
            {
                result = savePhotoWithMetadata(bitmap, target.getAbsolutePath(), quad.getMetadata());
            }
            else
            {
                result = TurboJpeg.encodeFile(bitmap, target.getAbsolutePath(), 70);
            }

            // Freed only after encoding has finished, because both branches draw from it.
            bitmap.recycle();

            return result;
        }
    }

    /**
     * Runs on the asynchronous promise, so the download here blocks only that task. When
     * checkLocks returns true for SAVE_FULL_RES, copying is refused and the photo is re-encoded at
     * quality 70 instead.
     */
    private boolean saveQuad(AnnotatedQuad quad)
    {
        String url = quad.getExtractedFile();

        boolean fileExistsLocally = FileUtils.pathExists(url);
        boolean saveFullResLocked = AccountView.checkLocks(AccountView.LockType.SAVE_FULL_RES, mContext);

        if (!fileExistsLocally)
        {
            fileExistsLocally = CloudUploader.getInstance().downloadFileSync(url, null, false);
        }

        if (fileExistsLocally)
        {
            return saveQuadToPublicStorage(quad, !saveFullResLocked);
        }

        return false;
    }
}
