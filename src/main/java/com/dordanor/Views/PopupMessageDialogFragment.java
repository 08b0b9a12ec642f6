/*
 * Shows a popup message in a dialog fragment. The dialog window fills the screen with a
 * transparent background, and a panel inside it is sized and placed according to mode flags.
 * Static factories store the icon, texts, listeners or a ready NataliTaliMemo in private fields
 * and then show the fragment. onCreateView later builds the view from those fields, generating
 * memo JSON when no memo was supplied. Taps and memo actions close through one closer listener
 * that finishes mHidePromise, if any, and then dismisses. Auto-disappearing messages schedule
 * their own dismissal after three seconds, and errors can also go through a plain AlertDialog.
 */
package com.dordanor.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dordanor.BaseActivity;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

public class PopupMessageDialogFragment extends DordanorDialogFragment
{
    public static final String DEFAULT_FRAGMENT_TAG = "DIALOG";

    private String mIconName, mCaption, mText, mOkText, mCancelText, mLink;
    /**
     * Only mTouchToClose starts as true; the three layout-mode flags and mMakeSmall default to
     * false, so the centered panel is used unless a factory sets a flag.
     */
    private boolean mMakeSmall, mFullScreenPopup, mShowFromBottom, mShowAsTip, mTouchToClose = true;
    private OnClickListener mOkListener, mCancelListener;
    /**
     * Content view of the panel; either supplied by a factory or generated from the text fields on
     * the first createDialogView call.
     */
    private NataliTaliMemo mMemo;
    private View mHeaderView;
    private int mTipBottomPadding;
    /**
     * Set only by showAutoDisappearingMessage; its presence also makes onStop dismiss the popup.
     */
    private Promise<Object> mHidePromise;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The closer finishes the hide promise before dismissing, so anyone waiting on an
        // auto-disappearing message is released when the user closes it early.
        return createDialogView(inflater.getContext(), new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mHidePromise != null)
                    mHidePromise.finish(null);

                dismiss();
            }
        });
    }

    /**
     * Wraps the panel in a transparent, clickable FrameLayout that fills the window, so the
     * panel's own layout params and gravity decide where it appears. The branch taken follows
     * mFullScreenPopup, mShowFromBottom and mShowAsTip, with the tip mode checked before the
     * bottom mode.
     */
    private View createDialogView(Context context, final OnClickListener closer)
    {
        float scale = context.getResources().getDisplayMetrics().density;

        // Keeps the panel above the navigation bar; it stays 0 when the activity is not a
        // BaseActivity.
        int bottomPadding = 0;
        if (getActivity() instanceof BaseActivity)
        {
            bottomPadding = ( (BaseActivity) getActivity() ).getWindowLayout().getNavigationHeight();
        }

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setPadding(0, 0, 0, bottomPadding);
        frameLayout.setBackgroundColor(0x00000000);
        frameLayout.setClickable(true);
        LinearLayout layout;
        // Centered card mode, used when none of the three mode flags is set.
        if (!mFullScreenPopup && !mShowFromBottom && !mShowAsTip)
        {
            layout = new PopupMessageController.LayoutWithRounded(getActivity(), false);
            layout.setGravity(Gravity.CENTER);

            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            // 15 dp converted to pixels, e.g. density 2.0 gives 30 px of side padding.
            int padding = (int)(15 * scale);
            layout.setPadding(padding, 0, padding, 0);

            boolean tablet = UIUtils.isTablet(context);
            // Small popups and tablets replace the side padding with a fraction of the screen
            // width. For example, a 1080 px wide screen with fraction 0.25 gives 270 px on each
            // side, and a small popup on a tablet uses 0.35, which gives 378 px.
            if (mMakeSmall || tablet)
            {
                float widthFraction = 0.25f;
                if (tablet && mMakeSmall)
                    widthFraction = 0.35f;

                int thinPatding = (int) ((float) context.getResources().getDisplayMetrics().widthPixels * widthFraction);
                layout.setPadding(thinPatding, 0, thinPatding, 0);
            }

            layout.setLayoutParams(params);
            layout.setBackground(null);
        }
        else if (mShowAsTip)
        {
            layout = new PopupMessageController.LayoutWithRounded(context, true);
            layout.setGravity(Gravity.CENTER);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;

            // Tip mode pads each side by 15% of the screen width, and pads the bottom by
            // mTipBottomPadding.
            int padding = (int)(((float)context.getResources().getDisplayMetrics().widthPixels) * 0.15f);
            layout.setPadding(padding, 0, padding, mTipBottomPadding);

            layout.setLayoutParams(params);
            layout.setBackground(null);
        }
        else if (mShowFromBottom)
        {
            layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;

            layout.setLayoutParams(params);
            layout.setBackgroundResource(R.drawable.action_grid_bg);
        }
        else
        {
            layout = new LinearLayout(context);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            // Full-screen mode drops the navigation-bar padding set above so the panel covers the
            // whole window.
            frameLayout.setPadding(0, 0,0,0);

            params.gravity = Gravity.CENTER;

            layout.setLayoutParams(params);
            layout.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        }

        frameLayout.addView(layout);
        layout.setTag("Panel");

        if (mMemo == null)
        {
            // OK-button fragment of the memo JSON; its trailing comma lets it sit directly before
            // the BigSpace entry in the template.
            String json = String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"OK\" },", mOkText);

            if (mOkListener == null && mOkText == null)
                json = "";

            // Without OK text there is no OK button, even if an OK listener was given.
            if (mOkText == null)
                json = "";

            String linkPart = "";
            if (mLink != null)
                linkPart = ", \"Link\" : \"" + mLink + "\"";

            // Placeholders in order are icon name, caption part, message text, link part, OK part
            // and cancel text, matching the String.format call below.
            String styles = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                    "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\" }," +
                    "%s" +
                    "{ \"Type\" : \"MidSpace\" }," +
                    "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Padding\" : \"YES\" %s }," +
                    "{ \"Type\" : \"SmallSpace\" }, %s" +
                    "{ \"Type\" : \"BigSpace\" }," +
                    "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }, " +
                    "{ \"Type\" : \"BigSpace\" } ] }";
            String iconStyle = "{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\" },";
            // The caption heading is added only for a non-empty caption; otherwise the icon is
            // followed directly by the MidSpace.
            String iconPart = mCaption != null && mCaption.length() > 0 ? String.format(iconStyle, NataliTaliMemo.safeString(mCaption)) : "";

            json = String.format(styles, mIconName, iconPart, NataliTaliMemo.safeString(mText), linkPart, json, NataliTaliMemo.safeString(mCancelText));

            mMemo = new NataliTaliMemo(context, json, new NataliTaliMemo.OnActionListener()
            {
                @Override
                public void onAction(String action)
                {
                    // Closing runs first for every action; an action other than OK or CANCEL only
                    // closes the popup. Tags are compared ignoring case, and the listeners receive
                    // a null view.
                    closer.onClick(null);
                    if (action.equalsIgnoreCase("OK") && mOkListener != null)
                    {
                        mOkListener.onClick(null);
                    }

                    if (action.equalsIgnoreCase("CANCEL") && mCancelListener != null)
                    {
                        mCancelListener.onClick(null);
                    }
                }
            });
        }

        layout.addView(mMemo);

        // A header view turns the panel vertical and is inserted above the memo, and the memo is
        // then stretched to the panel's width.
        if (mHeaderView != null)
        {
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(mHeaderView, 0);
            mMemo.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    )
            );
        }

        mMemo.setBackground(null);

        // Clicks that reach the frame close the popup; with touch-to-close off, the clickable
        // frame still takes the taps without closing.
        if (mTouchToClose)
           frameLayout.setOnClickListener(closer);

        return frameLayout;
    }

    public void setHeaderView(View headerView)
    {
        mHeaderView = headerView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Stretches the dialog window to full screen and clears its background, leaving all
        // visible styling to the views built in createDialogView.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);

        ColorDrawable cd = new ColorDrawable(0x00000000);
        getDialog().getWindow().setBackgroundDrawable(cd);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        return dialog;
    }

    /**
     * The show overloads chain toward the full one, filling in DEFAULT_FRAGMENT_TAG, a null cancel
     * listener and a null link as needed.
     */
    public static PopupMessageDialogFragment show(FragmentManager fm, String iconName, String caption, String text, String okText, String cancelText, OnClickListener okListener)
    {
        return show(fm, DEFAULT_FRAGMENT_TAG, iconName, caption, text, okText, cancelText, okListener);
    }

    public static PopupMessageDialogFragment show(FragmentManager fm, String tag, String iconName, String caption, String text, String okText, String cancelText, OnClickListener okListener)
    {
        return show(fm, tag, iconName, caption, text, okText, cancelText, okListener, null);
    }

    public static PopupMessageDialogFragment show(FragmentManager fm, String iconName, String caption, String text, String okText, String cancelText, OnClickListener okListener, OnClickListener cancelListener)
    {
        return show(fm, DEFAULT_FRAGMENT_TAG, iconName, caption, text, okText, cancelText, okListener, cancelListener);
    }

    public static PopupMessageDialogFragment show(FragmentManager fm, String tag, String iconName, String caption, String text, String okText, String cancelText, OnClickListener okListener, OnClickListener cancelListener)
    {
        return show(fm, tag, iconName, caption, text, okText, cancelText, okListener, cancelListener, null);
    }

    /**
     * Sets up the fields without showing anything; the caller must call show on the result.
     */
    public static PopupMessageDialogFragment create(String iconName, String caption, String text, String okText, String cancelText, OnClickListener okListener, OnClickListener cancelListener, String link)
    {
        PopupMessageDialogFragment popup = new PopupMessageDialogFragment();

        popup.mIconName = iconName;
        popup.mCaption = caption;
        popup.mText = text;
        popup.mOkText = okText;
        popup.mCancelText = cancelText;
        popup.mOkListener = okListener;
        popup.mCancelListener = cancelListener;
        popup.mLink = link;

        return popup;
    }

    /**
     * Any exception from show is logged and swallowed, so the fragment is returned even when it
     * was not shown.
     */
    public static PopupMessageDialogFragment show(FragmentManager fm, String tag, String iconName, String caption, String text, String okText, String cancelText, OnClickListener okListener, OnClickListener cancelListener, String link)
    {
        PopupMessageDialogFragment popup = create(iconName, caption, text, okText, cancelText, okListener, cancelListener, link);

        try
        {
            popup.show(fm, tag);
        }
        catch (Exception e)
        {
            Log.d("devuser", "Popup show failed: " + e.toString());
            e.printStackTrace();
        }
        return popup;
    }

    public static PopupMessageDialogFragment showWithMemo(FragmentManager fm, NataliTaliMemo memo, String tag)
    {
        PopupMessageDialogFragment popup = new PopupMessageDialogFragment();
        return showWithMemo(popup, fm, memo, tag);
    }

    /**
     * Uses the given memo as content and the full-screen panel branch.
     */
    public static PopupMessageDialogFragment showFullScreen(FragmentManager fm, NataliTaliMemo memo, String tag)
    {
        PopupMessageDialogFragment popup = new PopupMessageDialogFragment();
        popup.mFullScreenPopup = true;
        popup.mMemo = memo;

        try
        {
            popup.show(fm, tag);
        }
        catch (Exception e)
        {
            Log.d("devuser", e.toString());
            e.printStackTrace();
        }
        return popup;
    }

    /**
     * Does nothing when no fragment is registered under the tag.
     */
    public static void dismiss(FragmentManager fm, String tag)
    {
        DialogFragment popup = (DialogFragment) fm.findFragmentByTag(tag);
        if (popup != null)
            popup.dismiss();
    }

    /**
     * Lets a caller preconfigure the popup, for example with setHeaderView, before showing it with
     * the given memo.
     */
    public static PopupMessageDialogFragment showWithMemo(PopupMessageDialogFragment popup, FragmentManager fm, NataliTaliMemo memo, String tag)
    {
        popup.mMemo = memo;

        try
        {
            popup.show(fm, tag);
        }
        catch (Exception e)
        {
            Log.d("devuser", e.toString());
            e.printStackTrace();
        }
        return popup;
    }

    /**
     * Runs on the UI thread, so it can be called from any thread. A null or empty message becomes
     * "Unknown Error" before localization.
     */
    static public void showErrorMessage(final Activity activity, String errorMessage)
    {
        final String msg = errorMessage == null || errorMessage.length() <= 0 ? "Unknown Error" : errorMessage;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(StringsLocalizer.Localize(msg));
                builder.setCancelable(true).setPositiveButton(StringsLocalizer.localize("OK"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();

                alert.show();
            }
        });
    }

    /**
     * Defaults to closing on touch.
     */
    static public Promise showAutoDisappearingMessage(AppCompatActivity activity, String iconName, String text)
    {
        return showAutoDisappearingMessage(activity, iconName, text, true);
    }

    /**
     * Builds a compact memo with an optional icon above the text and shows it in small mode. The
     * returned promise is finished after 3000 ms, on a user tap, or when the fragment stops.
     */
    static public Promise showAutoDisappearingMessage(AppCompatActivity activity, String iconName, String text, boolean touchToClose)
    {
        final PopupMessageDialogFragment fragment = new PopupMessageDialogFragment();
        String json;
        if (iconName != null)
        {
            json = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                    "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\"}," +
                    "{ \"Type\" : \"SmallSpace\" }," +
                    "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"}," +
                    "{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"SmallSpace\" } ] }";

             json = String.format(json, iconName, text);
        }
        else
        {
            json = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                    "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"}," +
                    "{ \"Type\" : \"BigSpace\" } ] }";
             json = String.format(json, text);
        }

        fragment.mMemo = new NataliTaliMemo(activity, json, null);
        fragment.mMakeSmall = true;
        fragment.mTouchToClose = touchToClose;

        try
        {
            fragment.show(activity.getSupportFragmentManager(), DEFAULT_FRAGMENT_TAG);
        }
        catch (Exception e)
        {
            Log.d("devuser", e.toString());
            e.printStackTrace();
        }

        // The timer dismisses with state loss allowed, so firing after the activity saved its
        // state does not fail.
        fragment.mHidePromise = Promise.runLater(3000L, new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("PopupMessageDialog", "Auto dismissing fragment");
                fragment.dismissAllowingStateLoss();
            }
        });

        return fragment.mHidePromise;
    }

    @Override
    public void onStop()
    {
        // Auto-disappearing popups are finished and removed when the fragment stops; other popups
        // are unaffected.
        if (mHidePromise != null)
        {
            mHidePromise.finish(null);
            dismissAllowingStateLoss();
        }

        super.onStop();
    }

    @Override
    protected boolean hasFrame()
    {
        return true;
    }
}
