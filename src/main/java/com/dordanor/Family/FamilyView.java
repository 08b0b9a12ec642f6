/*
 * Builds the photo-website screen as a vertical stack: a toolbar, with one memo view below it that
 * is swapped as the site's state changes. init calls reloadPortal, which shows a loading memo and
 * fetches the portal on a worker thread. It then shows either the creation form (generateInitMemo)
 * or the site details page (generateSiteDetailsMemo). Each edit (create, delete, PIN, theme) sends
 * a command to the same endpoint off the main thread and posts the rebuilt memo back through
 * mMainThreadHandler. Memos are JSON strings that NataliTaliMemo turns into views; their tagged
 * actions come back through its listener.
 */
package com.dordanor.Family;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dordanor.Account.AccountView;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.io.File;

import org.json.JSONObject;

public class FamilyView extends LinearLayout{

    /**
     * Created in init on the thread that builds the view; worker threads post UI rebuilds through
     * it.
     */
    Handler mMainThreadHandler=null;
    /**
     * Cover image path that getMemoTopSection places at the top of every memo; init sets it before
     * the first memo is built.
     */
    String mBgImg = null;
    /**
     * Index, 0 to 2, of the onboarding page currently in front; animateOnboard advances it modulo
     * 3.
     */
    int mOnboardPage = 0;
    /**
     * JSON array of two cells for the details memo's STATS table. Null means the stats must be
     * computed again, and reloadPortal forces that.
     */
    String mUserStats = null;
    /**
     * The single memo shown under the toolbar; replaceMemo keeps this field and the child list in
     * step.
     */
    View mCurMemo = null;
    Toolbar mToolbar;
    CloudUploader mCloudUploader;

    public FamilyView(Context context, CloudUploader cloudUploader) {
        super(context);
        mCloudUploader = cloudUploader;
        this.setOrientation(LinearLayout.VERTICAL);
        init();
    }

    /**
     * Returns the leading JSON items (cover image, then a large space) with a trailing comma and
     * space. Callers splice it directly before their own first item inside a Scroll array.
     */
    String getMemoTopSection() {
        return String.format("{ \"Type\" : \"Image\", \"Image\" : \"%s\", \"MaxHeight\" : 0.26 }, { \"Type\" : \"BigSpace\" }, ", mBgImg);
    }

    /**
     * Hides and removes the previous memo before adding the new one, so at most one memo sits
     * below the toolbar.
     */
    void replaceMemo(View newMemo) {
        if (mCurMemo != null) {
            if (mCurMemo instanceof NataliTaliMemo) {
                ((NataliTaliMemo)mCurMemo).setHiding();
            }
            removeView(mCurMemo);
        }

        mCurMemo = newMemo;
        // Zero height with weight 17 makes the memo take all vertical space left by the
        // wrap_content toolbar.
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        pm.weight = 17;

        mCurMemo.setLayoutParams(pm);

        addView(mCurMemo);
    }

    /**
     * Requires the view's context to be a FragmentActivity, whose fragment manager hosts the
     * loading overlay.
     */
    void showProgress() {
        FragmentActivity activity = (FragmentActivity) getContext();
        LoadingFragment.showLoading(activity.getSupportFragmentManager());
    }

    void closeProgress() {
        FragmentActivity activity = (FragmentActivity) getContext();
        LoadingFragment.closeLoading(activity.getSupportFragmentManager());
    }

    /**
     * Hides the keyboard, then creates the portal on a worker thread. If the reply has a URL, a
     * second update command carries the typed title, and the reply to that update drives the
     * details memo.
     */
    void generateFamilySite(String title) {
        JSONObject family = new JSONObject();
        try {
            // hide keyboard
            mCurMemo.clearFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            // ---------------------------------

            showProgress();
            new Thread(new Runnable() {
                public void run() {
                    JSONObject family = new JSONObject();
                    try {
                        // The create reply is reused as the update request: copied, its Portal
                        // object given the title, and its Command switched.
                        family = Grease.executeCommand("api/family", "CreateFamilyPortal");
                        EventLogger.logEvent("FAMILYSITE_GENERATE_SITE");
                        closeProgress();
                        // With no URL in the reply, nothing further is shown; the progress overlay
                        // has already been closed.
                        if (!family.isNull("URL")) {
                            final JSONObject urlDic = new JSONObject(family.toString());
                            urlDic.getJSONObject("Portal").put("Title", title);
                            urlDic.put("Command", "UpdateFamilyPortal");
                            final JSONObject urlDic2 = Grease.executeCommand("api/family", urlDic);
                            mMainThreadHandler.post(new Runnable() {
                                public void run() {
                                    generateSiteDetailsMemo(urlDic2);
                                }
                            });
                        }
                    }catch (Exception e) {
                        // Any failure, including a reply without a Portal object, closes the
                        // overlay and shows the exception message.
                        closeProgress();
                        PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getMessage());
                    }
                }
            }).start();
        }catch (Exception e) {

        }
    }

    void generateInitMemo() {
        // Format arguments: the cover section, the stored user mail for the MAIL field, and an
        // empty title. The memo enables CREATE only when both editors are non-empty.
        String lMemo = String.format("{ \"Scroll\" : [%s{ \"Type\" : \"Text\", \"Text\" : \"<h3>Your photo gallery website is a tap away</h3>Create a photo website showcasing all the memories you scanned with the app.\" },{ \"Type\" : \"MidSpace\" },{ \"Type\" : \"TextField\", \"Align\" : \"Left\", \"Placeholder\" : \"Enter your email\", \"Text\" : \"%s\", \"Tag\" : \"MAIL\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"TextField\", \"Align\" : \"Left\", \"Placeholder\" : \"Give your website a title\", \"Text\" : \"%s\", \"Tag\" : \"TITLE\" },{ \"Type\" : \"BigSpace\"},{ \"Type\" : \"ActionButton\", \"Text\" : \"Create now\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\", \"Tag\" : \"CREATE\" },{ \"Type\" : \"BigSpace\"},{ \"Type\" : \"Text\", \"Text\" : \"Please note: Anyone with your website link will be able to access and view it. If you want to ensure only the right people access it, you can add a password.\", \"Color\" : \"TEXT_SECONDARY\" }, { \"Type\" : \"BigSpace\"}] }", getMemoTopSection(), NataliTaliMemo.safeString(CloudUploader.getUserMail()), "");
        NataliTaliMemo memo = new NataliTaliMemo(getContext(), lMemo, new NataliTaliMemo.OnActionListener() {
            public void onAction(String action) {
                // Reads mCurMemo when the action fires, which is this memo while it is shown.
                View vv = mCurMemo;
                final NataliTaliMemo curMemo = (NataliTaliMemo)vv;

                // The typed mail is saved through AccountView first. The site is created only in
                // the callback passed to it, using the title read from the form at that moment.
                if (action.equalsIgnoreCase("CREATE")) {
                    // update new mail
                    final String newMail = curMemo.getTextFromTextField("MAIL");
                    AccountView.changeUserMail((FragmentActivity) getContext(), mCloudUploader, newMail, new Runnable() {
                        @Override
                        public void run() {
                            generateFamilySite(curMemo.getTextFromTextField("TITLE"));
                        }
                    });
                }
            }
        });
        EventLogger.logEvent("PHOTOSITE_SHOW_INTRO");
        replaceMemo(memo);
    }

    /**
     * Counts albums and their thumbnails off the main thread. On the main thread it formats them
     * into mUserStats, rebuilds the details memo with the same details, and re-enables the clicks
     * that generateSiteDetailsMemo disabled. For example, three albums with 5, 0 and 7 thumbnails
     * give 3 albums and 12 photos.
     */
    void refreshUserStatsWithDetails(final JSONObject details) {
        new Thread(new Runnable() {
            public void run() {

                File[] albums = Library.getDefault().listAlbums(false);
                // A null listing counts as no albums, so both stats become 0.
                if (albums == null)
                    albums = new File[0];
                int numAlbums = albums.length;
                int numPhotos = 0;

                for (int i=0; i<albums.length; i++)
                {
                    numPhotos += Album.listThumbnails(albums[i]).size();
                }

                final int albumsScanned = numAlbums;
                final int photosScanned = numPhotos;

                mMainThreadHandler.post(new Runnable() {
                    public void run() {
                        mUserStats = String.format("[\"<h3>%d</h3>%s\", \"<h3>%d</h3>%s\"]", albumsScanned, StringsLocalizer.Localize("Albums"),photosScanned, StringsLocalizer.Localize("Photos"));
                        generateSiteDetailsMemo(details);
                        setClickable(true);
                    }
                });
            }
        }).start();
    }

    /**
     * Removal sends the stored details back with Portal.Active set to 0. reloadPortal treats
     * anything other than Active 1 as no site, which is why the creation form follows.
     */
    void deleteSite(final JSONObject details) {
        showProgress();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Parsing a copy from the string leaves the caller's details object unchanged.
                    JSONObject param = new JSONObject(details.toString());
                    param.getJSONObject("Portal").put("Active", 0);
                    param.put("Command", "UpdateFamilyPortal");
                    Grease.executeCommand("api/family", param);

                    EventLogger.logEvent("FAMILYSITE_DELETE_SITE");
                    closeProgress();

                    mMainThreadHandler.post(new Runnable() {
                        public void run() {
                            generateInitMemo();
                        }
                    });

                }catch (Exception e) {
                    closeProgress();

                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getLocalizedMessage());
                }
            }
        }).start();
    }
    /**
     * Sends an update with Portal.PIN replaced (null becomes an empty string) and rebuilds the
     * details memo from the server's reply.
     */
    void replacePin(final JSONObject details, final String newPin) {
        showProgress();
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject param = new JSONObject(details.toString());
                    param.getJSONObject("Portal").put("PIN", newPin == null ? "" : newPin);
                    param.put("Command", "UpdateFamilyPortal");
                    final JSONObject urlDic = Grease.executeCommand("api/family", param);

                    EventLogger.logEvent("FAMILYSITE_REPLACE_PIN");
                    closeProgress();

                    mMainThreadHandler.post(new Runnable() {
                        public void run() {
                            generateSiteDetailsMemo(urlDic);
                        }
                    });

                }catch (Exception e) {
                    closeProgress();

                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Current four-character display: digits followed by '*' padding. The watcher rewrites it and
     * Save reads it.
     */
    CharSequence mPinText;
    /**
     * Shows a dialog with a PIN editor starting as four asterisks. Save sends the digits only when
     * all four were entered, Clear sends an empty PIN, and Cancel sends nothing.
     */
    void editPin(final JSONObject details) {
        AlertDialog.Builder lBuilder = new AlertDialog.Builder(getContext());
        lBuilder.setTitle(StringsLocalizer.localize("Add password protection"));
        lBuilder.setMessage(StringsLocalizer.localize("Select a 4-digit password to limit access to your photo website"));

        final PinCodeEditor input = new PinCodeEditor(getContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setTypeface(Typeface.MONOSPACE);
        input.setTextSize(40);
        input.setText("****");
        input.setCursorVisible(false);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setGravity(Gravity.CENTER);
        // Starts as the editor's own text, so its first value is '****'.
        mPinText = input.getText();
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The setText call below fires this watcher again; the flag makes that nested call
                // return at once.
                if(mIgnoreTextChanges)
                    return;
                mIgnoreTextChanges = true;
                StringBuilder inPin;
                // Length 5 or more means a character was added to the four-character display, so
                // the new text minus asterisks is used. A shorter length means a deletion, so the
                // last digit of the previous PIN is dropped. For example, '12**' plus a typed 3
                // gives '12**3', stripped to '123' and padded to '123*'; deleting from '123*'
                // gives '12**'.
                if(input.getText().length() >= 5) {
                    inPin = new StringBuilder(s.toString().replaceAll("[*]", ""));
                } else {
                    inPin = new StringBuilder(mPinText.toString().replaceAll("[*]", ""));
                    if(inPin.length() >= 1) {
                        inPin.deleteCharAt(inPin.length()-1);
                    }
                }
                while(inPin.length() < 4) {
                    inPin.append("*");
                }
                // Keeps only the first four characters, so a fifth typed digit, as in '12345',
                // leaves '1234'.
                mPinText = inPin.substring(0, 4);
                input.setText(mPinText);
                mIgnoreTextChanges = false;
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        input.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        lBuilder.setView(input);

        lBuilder.setPositiveButton(StringsLocalizer.localize("Save"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Fewer than four digits closes the dialog without any update.
                String pin = (mPinText.toString()).replaceAll("[*]", "");
                if(pin.length() == 4) {
                    replacePin(details, pin);
                }
            }
        });
        lBuilder.setNegativeButton(StringsLocalizer.localize("Cancel"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        lBuilder.setNeutralButton(StringsLocalizer.localize("Clear"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clear removes password protection by sending an empty PIN.
                replacePin(details, "");
            }
        });

        lBuilder.show();
        // The editor gets focus and the soft keyboard is requested 350 ms after the dialog is
        // shown.
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                input.setFocusableInTouchMode(true);
                input.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 350);
    }

    /**
     * Moves the selection to the end whenever it changes, so typed digits land after the existing
     * text and keep their order once the watcher strips the asterisks.
     */
    private class PinCodeEditor extends EditText {
        public PinCodeEditor(Context context) {
            super(context);
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            setSelection(getText().length());
        }
    }
    /**
     * Set while the watcher rewrites the editor, so the change event caused by that rewrite is
     * ignored.
     */
    boolean mIgnoreTextChanges;

    /**
     * Follows the same update pattern as replacePin but sets Portal.Theme, with null becoming an
     * empty string.
     */
    void replaceTheme(final JSONObject details, final String newTheme) {
        showProgress();
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject param = new JSONObject(details.toString());
                    param.getJSONObject("Portal").put("Theme", newTheme == null ? "" : newTheme);
                    param.put("Command", "UpdateFamilyPortal");
                    final JSONObject urlDic = Grease.executeCommand("api/family", param);

                    EventLogger.logEvent("FAMILYSITE_REPLACE_THEME");

                    closeProgress();

                    mMainThreadHandler.post(new Runnable() {
                        public void run() {
                            generateSiteDetailsMemo(urlDic);
                        }
                    });

                }catch (Exception e) {

                    closeProgress();

                    PopupMessageDialogFragment.showErrorMessage((Activity) getContext(), e.getLocalizedMessage());
                }
            }
        }).start();
    }
    void generateSiteDetailsMemo(final JSONObject details) {
        try {
            // On the first call after a reload, shows '-' placeholders, disables clicks and starts
            // counting. The counting thread calls back into this method after setting mUserStats,
            // so the second pass skips this block.
            if (mUserStats == null) {
                mUserStats = String.format("[\"<h>-</h>%s\", \"<h>-</h>%s\"]", StringsLocalizer.localize("Albums"), StringsLocalizer.localize("Photos"));
                setClickable(false);
                refreshUserStatsWithDetails(details);
            }

            String url = details.optString("URL", "").replaceAll("https://me.test", "https://metest");
            String pinText = details.getJSONObject("Portal").optString("PIN", "");
            if (pinText.length() == 0) {
                pinText = StringsLocalizer.localize("No password");
            }
            // The theme defaults to 'No theme' and is shown without its file extension; the
            // unmodified value goes to the theme editor.
            final String theme = details.getJSONObject("Portal").optString("Theme", "No theme");

            // Format arguments in order: top section, link text, stats array, password label and
            // value, then theme label and theme name.
            String memo = String.format("{ \"Scroll\" : [%s{ \"Type\" : \"Text\", \"Text\" : \"SHARE YOUR PHOTO WEBSITE:\" },{ \"Type\" : \"SmallSpace\"},{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h3\", \"Tag\" : \"LINK\" },{ \"Type\" : \"SmallSpace\"},{ \"Type\" : \"ActionButton\", \"Text\" : \"Share\", \"Icon\" : \"menu/share\", \"Tag\" : \"SHARE\" },{ \"Type\" : \"SmallSpace\"},{ \"Type\" : \"Seperator\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"YOUR WEBSITE STATS:\" }, { \"Type\" : \"SmallSpace\"},{ \"Type\" : \"Table\", \"ExtraSideMargins\" : \"YES\", \"Tag\" : \"STATS\", \"Align\" : \"Center\", \"Texts\" : %s },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Seperator\" },{ \"Type\" : \"Button\", \"Text\" : \"<item>%s</item><brs>%s\", \"Action\" : \"Edit\", \"Tag\" : \"EDIT_PIN\" },{ \"Type\" : \"Seperator\" }, { \"Type\" : \"Button\", \"Text\" : \"<item>%s</item><brs>%s\", \"Action\" : \"Edit\", \"Tag\" : \"WEBSITE_THEME\" },{ \"Type\" : \"Seperator\" }, { \"Type\" : \"Button\", \"Text\" : \"Remove website\", \"Tag\" : \"DELETE_SITE\" },{ \"Type\" : \"BigSpace\"} ] }", getMemoTopSection(), url.replaceAll("https://", ""), mUserStats, StringsLocalizer.localize("Password protection"), pinText, StringsLocalizer.localize("Website theme"), FileUtils.removeExtension(theme));

            final String finalUrl = url;
            // DELETE_SITE asks for confirmation first. EDIT_PIN and WEBSITE_THEME open editors
            // that end in an update command. SHARE sends the URL as plain text, and LINK opens it
            // in a browser.
            NataliTaliMemo memoView = new NataliTaliMemo(getContext(), memo, new NataliTaliMemo.OnActionListener() {
                public void onAction(String action) {
                    if (action.equalsIgnoreCase("DELETE_SITE")) {
                        PopupMessageDialogFragment.show(
                                ((FragmentActivity) getContext()).getSupportFragmentManager(),
                                action,
                                "main/delete",
                                "Remove website?",
                                "Once removed, your photo website will no longer be available to the people you shared it with.",
                                "Remove anyway",
                                "Cancel",
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        deleteSite(details);
                                    }
                                },
                                null);

                    } else if (action.equalsIgnoreCase("EDIT_PIN")) {
                        editPin(details);

                    } else if (action.equalsIgnoreCase("WEBSITE_THEME")) {
                        FamilyWebsiteThemeController editor = new FamilyWebsiteThemeController(theme, new FamilyWebsiteThemeController.OnThemeChangedCallback() {
                            @Override
                            public void OnThemeChanged(String newTheme) {
                                replaceTheme(details, newTheme);
                            }
                        });
                        FragmentActivity activity = (FragmentActivity) getContext();
                        editor.show(activity.getSupportFragmentManager(), FamilyWebsiteThemeController.FAMILY_THEME_FRAGMENT_TAG);
                    } else if (action.equalsIgnoreCase("SHARE")) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, finalUrl);
                        sendIntent.setType("text/plain");
                        // Wraps the send intent in a chooser with an empty title.
                        getContext().startActivity(Intent.createChooser(sendIntent, ""));

                    } else if (action.equalsIgnoreCase("LINK")) {
                        Uri uriUrl = Uri.parse(finalUrl);
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                        // A new-task flag is added because the view's context starts the browser
                        // activity.
                        launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(launchBrowser);
                    }
                }
            });

            replaceMemo(memoView);

        }catch (Exception e) {

        }
    }

    void generateLoadingMemo() {
        // Placeholder memo with only the cover and a Loading text and no action listener, shown
        // while reloadPortal waits on the server.
        String memo = String.format("{ \"Scroll\" : [%s{ \"Type\" : \"Text\", \"Text\" : \"Loading...\", \"Style\" : \"h3\" },{ \"Type\" : \"BigSpace\"} ] }", getMemoTopSection());
        NataliTaliMemo memoView = new NataliTaliMemo(getContext(), memo, null);
        replaceMemo(memoView);
    }

    /**
     * After 2.5 s, fades in the next of three pages, tagged by a base value plus the page index,
     * over 600 ms. When the fade ends it hides the previous page and schedules itself again. It
     * stops once the next page's tag is not found in the current memo.
     */
    void animateOnboard() {
        (new Handler()).postDelayed(new Runnable(){
            @Override
            public void run(){
                // Cycles 0, 1, 2 and back to 0.
                int nextPage = (mOnboardPage + 1) % 3;
                final View prevPage = mCurMemo.findViewWithTag(new Integer(0xDEAD + mOnboardPage));
                View page = mCurMemo.findViewWithTag(new Integer(0xDEAD + nextPage));
                if (page == null) {
                    return;
                }
                page.setVisibility(View.VISIBLE);
                ((FrameLayout)mCurMemo).bringChildToFront(page);
                mOnboardPage = nextPage;
                page.setAlpha(0.0f);
                page.animate().setDuration(600).alpha(1.0f).withEndAction(new Runnable() {
                    public void run() {
                        prevPage.setVisibility(View.INVISIBLE);
                        animateOnboard();
                    }
                });
            }
        }, 2500);
    }

    /**
     * Clears the cached stats so the next details memo recounts them, shows the loading memo, and
     * fetches the portal on a worker thread.
     */
    public void reloadPortal() {
        mUserStats = null;
        Library.getDefaultUserPrefs();

        generateLoadingMemo();

        new Thread(new Runnable() {
            public void run() {

                JSONObject portal = new JSONObject();
                // A failed fetch or a missing Portal leaves active at 0, which leads to the
                // creation form.
                int active = 0;
                try {
                    portal = Grease.executeCommand("api/family", "GetFamilyPortal");
                    active = portal.getJSONObject("Portal").optInt("Active", 0);
                }catch (Exception e) {

                }
                try {
                    final int isActive = active;
                    final JSONObject portalDetails = portal;

                    mMainThreadHandler.post(new Runnable() {
                        public void run() {
                            // Only Active equal to 1 counts as an existing site.
                            if (isActive == 1) {
                                generateSiteDetailsMemo(portalDetails);

                            }else {
                                generateInitMemo();
                            }
                        }
                    });
                }catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * Requires the context to be a BaseMainActivity for the default toolbar setup.
     */
    private Toolbar generateToolbar() {
        Toolbar toolbar = new Toolbar(getContext());
        BaseMainActivity.initializeDefaultToolbar((BaseMainActivity) getContext(), (Toolbar)toolbar, "Photo website");
        toolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);

        DrawableView dv = DrawableView.createWithIcon(getContext(), "item/controllers/close", Color.WHITE);
        int p = UIUtils.dpToPxi(4, getContext());
        dv.setPadding(p, p, p, p);
        dv.setClickable(true);
        dv.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Finds the hosting dialog by FamilyController's tag, so the close button works
                // only while that fragment is shown under FAMILY_FRAGMENT_TAG.
                DialogFragment frag = ((DialogFragment)((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(FamilyController.FAMILY_FRAGMENT_TAG));
                frag.dismiss();
            }
        });

        toolbar.setTitle(StringsLocalizer.localize("Photo website"), Color.WHITE);
        toolbar.setLeftViews(dv);

        LinearLayout.LayoutParams toolbarLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        toolbar.setLayoutParams(toolbarLayoutParams);

        return toolbar;
    }

    void init() {
        setClickable(true);
        // Must exist before reloadPortal runs, because its worker thread posts results through
        // this handler.
        mMainThreadHandler = new Handler();

        // Added first, so the toolbar stays above each memo that replaceMemo appends.
        addView(mToolbar = generateToolbar());
        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        // Set before reloadPortal so the loading memo's top section already has the cover image.
        mBgImg = "Images/family_site_cover.png";
        reloadPortal();
    }
}
