/*
 * Shows modal popups by pushing a non-opaque controller onto the activity's controller stack; its
 * content is a NataliTaliMemo that the caller either supplies or that is assembled from a JSON
 * layout string. The static helpers fill fields on a new controller and push it with MyTransition,
 * and createView reads those fields to choose a centered rounded card, a full-width bottom sheet,
 * a full-screen panel or a tip with a downward arrow. The panel starts one screen height below its
 * place, and MyTransition slides it up while fading in the dim background, then reverses this on
 * pop. Closing goes through the stack's pop, and once that completes any pending hide promise is
 * finished. showErrorMessage shows a plain AlertDialog instead.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

public class PopupMessageController extends Controller
{
    /**
     * Text inputs for the generated memo. createView reads them only when mMemo is still null.
     */
    String mIconName, mCaption, mText, mOkText;
    String mCancelText, mLink;
    View.OnClickListener mOkListener, mCancelListener;
    boolean mTouchToClose = true;//if true you can press anywhere and it will hide
    boolean mMakeSmall;
    /**
     * Set only by showAutoDisappearingMessage. The closer calls finish(null) on it after its pop
     * completes.
     */
    Promise mHidePromise;
    boolean mFullScreenPopup;
    /**
     * When this is set before createView runs, it is shown as-is and the text fields are ignored.
     * Otherwise createView builds it and keeps it here.
     */
    NataliTaliMemo mMemo;
    boolean mShowFromBottom;
    boolean mShowAsTip;
    /**
     * Bottom padding in pixels for the tip panel. LayoutWithRounded places its arrow at the top of
     * this padding.
     */
    int mTipBottomPadding;
    boolean mDisableBack;

    /**
     * Takes the toolbar visibility from the current top controller, so showing the popup leaves
     * the toolbar as it was. This needs a top controller to already be on the stack.
     */
    public PopupMessageController(BaseActivity activity)
    {
        super(activity);
        setStatusBarColor(StyleGuide.COLOR.POPUP_BACKGROUND);
        setScreenOverlay(true);
        setToolbarVisible(activity.getControllerStack().getTopController().getToolbarVisible());
    }

    /**
     * Makes onBack report the press as handled, so the back button cannot dismiss the popup.
     */
    public void disableBack() {mDisableBack = true;}

    /**
     * Builds a clickable transparent frame that holds one panel, picks the panel's shape and
     * placement from the mode flags, and fills it with the memo. The memo is built here from the
     * text fields when none was supplied.
     */
    @Override
    protected View createView()
    {
        Context context = getActivity().getApplicationContext();
        float scale = context.getResources().getDisplayMetrics().density;
        // Padding the frame by the navigation height keeps bottom-anchored panels above the
        // navigation bar.
        int bottomPadding = getWindowLayout().getNavigationHeight();
        FrameLayout frame = new FrameLayout(context);
        frame.setPadding(0, 0, 0, bottomPadding);
        frame.setBackgroundColor(Color.TRANSPARENT);
        // A clickable frame consumes every touch, so controllers below never receive taps, even
        // when mTouchToClose is false.
        frame.setClickable(true);

        final LinearLayout content;
        // mShowAsTip takes priority over the other flags. Otherwise mShowFromBottom gives a bottom
        // sheet, mFullScreenPopup alone fills the screen, and with no flag set the panel is a
        // centered rounded card.
        if((mFullScreenPopup  || mShowFromBottom) && !mShowAsTip)
        {
            // The outer test already excludes the tip mode, so this is true only for
            // mFullScreenPopup without mShowFromBottom.
            if(!mShowAsTip && !mShowFromBottom)
            {
                content = new LinearLayout(getActivity());
                FrameLayout.LayoutParams contentLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                contentLP.gravity = Gravity.CENTER;
                content.setLayoutParams(contentLP);
                content.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            }
            else
            {
                content = new LinearLayout(getActivity());
                content.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams contentLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                contentLP.gravity = Gravity.BOTTOM;
                content.setLayoutParams(contentLP);
                content.setBackgroundResource(R.drawable.action_grid_bg);
            }

        }
        else
        {
            if(!mShowAsTip)
            {
                // LayoutWithRounded paints its own rounded background inside its padding. For that
                // reason the view background is cleared below, so a second background is not
                // drawn.
                content = new LayoutWithRounded(getActivity(), false);
                content.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams contentLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                contentLP.gravity = Gravity.CENTER;
                // This is a 15 dp side margin. For example, at density 2 it is 30 px on each side.
                int pH = (int) (15 * scale);    //convert to density pixels
                content.setPadding(pH, 0, pH, 0);

                boolean tablet = UIUtils.isTablet(getActivity());
                // A small popup on a phone, or any popup on a tablet, uses 0.25 of the width on
                // each side, and a small popup on a tablet uses 0.35. On a 1080 px wide phone, for
                // example, that is 270 px per side, which leaves 540 px for the card.
                if(mMakeSmall || tablet)
                {
                    float percent = 0.25f;
                    if(tablet && mMakeSmall)
                    {
                        percent = 0.35f;
                    }

                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    int width = metrics.widthPixels;
                    pH = (int) (width * percent); //fraction of the screen width
                    content.setPadding(pH, 0, pH, 0);
                }
                content.setLayoutParams(contentLP);
                content.setBackground(null);
            }
            else
            {
                // The tip card keeps 15% of the width on each side, which is 162 px on a 1080 px
                // screen. Its bottom padding leaves room for the arrow drawn below the rounded
                // rectangle.
                content = new LayoutWithRounded(getActivity(), true);
                content.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams contentLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                contentLP.gravity = Gravity.BOTTOM;
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                int width = metrics.widthPixels;
                int pH = (int) (width * 0.15f); //fraction of the screen width
                content.setPadding(pH, 0, pH, mTipBottomPadding);
                content.setLayoutParams(contentLP);
                content.setBackground(null);
            }
        }
        frame.addView(content);
        // MyTransition looks up this tag so that it animates only the panel and not the whole
        // dimmed frame.
        content.setTag("Panel");
        // Pops whatever controller is on top of the stack, which is this popup while it is
        // showing. After the pop completes, it releases the auto-disappear promise if there is
        // one.
        final View.OnClickListener closer = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getControllerStack().pop().onCompletion(new Promise.Callback()
                {
                    @Override
                    public void run()
                    {
                        if(mHidePromise !=null)
                            mHidePromise.finish(null);
                    }
                });
            }
        };

        if(mMemo==null)
        {
            String okButton = "";
            String cancelButton = "";
            String link = "";

            // A cancel entry tagged CANCEL is always generated. Its text goes through safeString
            // before it is placed in the JSON.
            cancelButton = String.format("{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" }",
                    NataliTaliMemo.safeString(mCancelText));
            // An OK entry exists only when mOkText is non-null, because the next test clears it
            // otherwise. For example, okText null with okListener set gives okButton "" and no OK
            // button. The entry ends with a comma so the cancel entry can follow it.
            if(mOkListener!=null || mOkText!=null)
                okButton = String.format("{ \"Type\" : \"BigSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"OK\" },",
                        mOkText);
            if(mOkText==null)
                okButton = "";
            // The link becomes an extra key on the main text entry, placed right after its Text
            // value.
            if(mLink!=null)
                link = ", \"Link\" : \"" + mLink + "\"";

            String caption = "";
            // The caption is added only when it is non-empty. It brings its own leading SmallSpace
            // and trailing comma so it fits directly after the icon entry.
            if (mCaption != null && mCaption.length()>0)
                caption = String.format("{ \"Type\" : \"SmallSpace\" },"
                    + "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\" },", NataliTaliMemo.safeString(mCaption));

            // Slot order is icon, caption, text, link, okButton, cancelButton. okButton is empty or
            // ends with a comma, so the cancel entry always follows it directly.
            String jsonStr = String.format("{ \"Scroll\" : [ "
                            + "{ \"Type\" : \"BigSpace\" },"
                            + "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\"  },"
                            + "%s"
                            + "{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"%s\" %s },"
                            + "{ \"Type\" : \"SmallSpace\" }, %s{ \"Type\" : \"BigSpace\" },"
                            + "%s, "
                            + "{ \"Type\" : \"BigSpace\" } ] }",
                    mIconName, caption, NataliTaliMemo.safeString(mText), link, okButton, cancelButton);

            // Any action first closes the popup through closer and then calls the matching
            // listener with a null view. So listeners run after the pop has started, and an
            // unknown key only closes.
            mMemo = new NataliTaliMemo(getActivity(), jsonStr, new NataliTaliMemo.OnActionListener() {
                @Override
                public void onAction(String key)
                {
                    closer.onClick(null);
                    if(key.equalsIgnoreCase("OK") && mOkListener!=null)
                        mOkListener.onClick(null);
                    if(key.equalsIgnoreCase("CANCEL") && mCancelListener!=null)
                        mCancelListener.onClick(null);
                }
            });
        }
        // A memo supplied by the caller becomes a child of this panel here, whether it came from
        // show, showAsTip or showFromBottom.
        content.addView(mMemo);
        mMemo.setBackground(null);
        // When enabled, taps that reach the frame, such as taps on the dimmed area around the
        // panel, close the popup.
        if(mTouchToClose)
            frame.setOnClickListener(closer);

        // Starts the panel one screen height below its place, and animateIn brings translationY
        // back to 0.
        content.setTranslationY(getActivity().getResources().getDisplayMetrics().heightPixels);

        return frame;
    }

    /**
     * Returning true consumes the back press. False leaves it to the default handling.
     */
    @Override
    public boolean onBack()
    {
        if(mDisableBack)
            return true;

        return false;
    }

    /**
     * Slides and fades the panel tagged "Panel", falling back to the whole view when no such tag
     * is found, while separately animating the frame's dim background color.
     */
    private static class MyTransition extends ControllerStack.Transition
    {
        @Override
        public void animateIn(View previousView, final View contentView, final ControllerStack.TransitionCallbacks callbacks)
        {
            View panel = contentView.findViewWithTag("Panel");
            if(panel==null)
                panel = contentView;

            // The panel animates from alpha 0 and its off-screen offset to alpha 1 at 0 over 300
            // ms, decelerating. The stack is told the transition is complete only when this ends.
            // The 250 ms background fade therefore finishes first.
            panel.setAlpha(0);
            panel.animate().translationY(0).alpha(1).withEndAction(new Runnable() {
                @Override
                public void run() {
                    callbacks.onComplete();
                }
            }).setInterpolator(new DecelerateInterpolator()).setDuration(300);;

            ObjectAnimator animator = ObjectAnimator.ofArgb(contentView, "backgroundColor", Color.TRANSPARENT, StyleGuide.COLOR.POPUP_BACKGROUND );
            animator.setDuration(250);
            animator.start();
        }

        @Override
        public void animateOut(View previousView, final View contentView, final ControllerStack.TransitionCallbacks callbacks)
        {
            View panel = contentView.findViewWithTag("Panel");
            if(panel==null)
                panel = contentView;

            // This mirrors animateIn. The background fades to transparent over 250 ms while the
            // panel accelerates down and fades out over 300 ms, and completion is reported when
            // the panel animation ends.
            ObjectAnimator animator = ObjectAnimator.ofArgb(contentView, "backgroundColor", StyleGuide.COLOR.POPUP_BACKGROUND, Color.TRANSPARENT);
            animator.setDuration(250);
            animator.start();

            // Dropping by the previous view's height moves the panel fully out of sight before the
            // controller is removed.
            panel.animate().translationY(previousView.getHeight()).alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    callbacks.onComplete();
                }
            }).setInterpolator(new AccelerateInterpolator()).setDuration(300);;
        }
    }

    /**
     * The shorter overloads chain to the nine-argument version, passing null for the missing
     * cancel listener and link.
     */
    public static PopupMessageController show(BaseActivity activity, String iconName,
                                              String caption, String str, String okText,
                                              String cancelText, View.OnClickListener okListener)
    {
        return show(activity, iconName, caption, str, okText, cancelText, okListener, null);
    }

    public static PopupMessageController show(BaseActivity activity, String iconName,
                             String caption, String str, String okText,
                             String cancelText, View.OnClickListener okListener,
                                              View.OnClickListener cancelListener)
    {
        return show(activity, iconName, caption, str, okText, cancelText, okListener, cancelListener, null);
    }
    public static PopupMessageController show(BaseActivity activity, String iconName,
                             String caption, String str, String okText,
                             String cancelText, View.OnClickListener okListener,
                                              View.OnClickListener cancelListener, String link)
    {
        // The fields are set before pushing so they are in place when createView reads them.
        PopupMessageController controller = new PopupMessageController(activity);
        controller.mIconName = iconName;
        controller.mCaption = caption;
        controller.mText = str;
        controller.mOkText = okText;
        controller.mCancelText = cancelText;
        controller.mOkListener = okListener;
        controller.mCancelListener = cancelListener;
        controller.mLink = link;

        try
        {
            // A failed push is logged and swallowed. The controller is still returned, even though
            // it may not be on screen.
            activity.getControllerStack().push(controller, new MyTransition());
        }
        catch (Exception ex)
        {
            Log.d("omer", ex.toString());
            ex.printStackTrace();
        }
        return controller;
    }

    /**
     * Shows a caller-built memo in the centered card. The text fields stay null and are never
     * read.
     */
    public static PopupMessageController show(BaseActivity activity, NataliTaliMemo memo)
    {
        PopupMessageController controller = new PopupMessageController(activity);
        controller.mMemo = memo;

        try
        {
            activity.getControllerStack().push(controller, new MyTransition());
        }
        catch (Exception ex)
        {
            Log.d("omer", ex.toString());
            ex.printStackTrace();
        }

        return controller;
    }

    public interface OnTextPopupListener {
        void onAccept(String newText);
    }

    /**
     * Builds an icon, header, subheader and centered text field that starts with edittext. When
     * cancelText is null, only a BigSpace takes the cancel slot. When okText is null, the OK slot
     * is empty. Both slots end in a comma, so the final BigSpace closes the array correctly.
     */
    public static void presentMessageBoxWithTextFieldAndIcon(final BaseActivity activity, String iconName, String header, String subHeader, String edittext, String placeHolder, String okText, String cancelText, final OnTextPopupListener afterBlock)
    {
        String cancelButton = String.format("{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" },", cancelText);
        if(cancelText==null)
            cancelButton = "{ \"Type\" : \"BigSpace\" },";
        String okButton = String.format("{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"OK\" },", okText);
        if(okText==null)
            okButton = "";

        String jsonStr = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, " +
                        "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\" }," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h5\" }," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"Text\", \"Text\" : \"%s\" }," +
                        "{ \"Type\" : \"SmallSpace\" }," +
                        "{ \"Type\" : \"TextField\", \"Align\" : \"CENTER\", \"Placeholder\" : \"%s\", \"Text\" : \"%s\", \"Tag\" : \"EDITOR\", \"ImeOption\" : \"IME_ACTION_NONE\"}," +
                        "%s" + "  %s" + " { \"Type\" : \"BigSpace\" } ] }", iconName, header, subHeader, placeHolder, NataliTaliMemo.safeString(edittext), okButton, cancelButton);

        final PopupMessageController controller = new PopupMessageController(activity);
        // Every action hides the soft keyboard first. OK passes the current text from the field
        // tagged EDITOR to afterBlock without popping, so the popup stays until something else
        // pops it. Any other key pops the top controller.
        controller.mMemo = new NataliTaliMemo(activity, jsonStr, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String key)
            {
                //hide keyboard
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if(imm!=null)
                    imm.hideSoftInputFromWindow(activity.getWindowLayout().getWindowToken(), 0);

                if(key.equalsIgnoreCase("OK"))
                {
                    String textFromField = controller.mMemo.getTextFromTextField("EDITOR");
                    afterBlock.onAccept(textFromField);
                }
                else
                    activity.getControllerStack().pop();
            }
        });

        try
        {
            activity.getControllerStack().push(controller, new MyTransition());
        }
        catch (Exception ex)
        {
            Log.d("omer", ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Returns the promise of the 3-second timer that hides the popup. The overloads default to no
     * lifecycle listener and to touch-to-dismiss being on.
     */
    public static Promise showAutoDisappearingMessage(BaseActivity activity, String iconName, String text)
    {
            return showAutoDisappearingMessage(activity, iconName, text, null);
    }

    public static Promise showAutoDisappearingMessage(BaseActivity activity, String iconName, String text, LifecycleListener finishedListener)
    {
        return showAutoDisappearingMessage(activity, iconName, text, finishedListener, true);
    }

    public static Promise showAutoDisappearingMessage(BaseActivity activity, String iconName, String text, LifecycleListener finishedListener, boolean touchToDismiss)
    {
        final PopupMessageController controller = new PopupMessageController(activity);

        String jsonStr;
        // Without an icon, the layout drops the icon entry and its spacing and keeps only the text
        // between two BigSpace entries.
        if (iconName != null)
            jsonStr = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                            "{ \"Type\" : \"Icon\", \"Icon\" : \"%s\", \"Color\" : \"POPUP_ICON\"}," +
                            "{ \"Type\" : \"SmallSpace\" }," +
                            "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"}," +
                            "{ \"Type\" : \"BigSpace\" }, " +
                            "{ \"Type\" : \"SmallSpace\" } ] }", iconName, text);
        else
            jsonStr = String.format("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }," +
                    "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"Item\", \"Color\" : \"Title\"}," +
                    "{ \"Type\" : \"BigSpace\" } ] }", text);
        // With a null action listener, this memo raises no actions, so the popup closes only by
        // timer or touch.
        controller.mMemo = new NataliTaliMemo(activity, jsonStr, null);
        // Makes the card narrow, leaving 25% or 35% of the width per side as described in
        // createView.
        controller.mMakeSmall = true;
        controller.mTouchToClose = touchToDismiss;

        try
        {
            activity.getControllerStack().push(controller, new MyTransition());
        }
        catch (Exception ex)
        {
            Log.d("omer", ex.toString());
            ex.printStackTrace();
        }
        // The listener is attached after the push attempt, whether or not the push succeeded.
        if(finishedListener!=null)
            controller.addLifecycleListener(finishedListener);

        final BaseActivity act = activity;
        // After 3000 ms the popup is popped only if it is still the top controller. If it was
        // already closed by touch, or another controller was pushed above it, nothing is popped.
        Promise promise = Promise.runLater(3000, new Runnable() {
            @Override
            public void run() {
                if(act.getControllerStack().getTopController() == controller)
                    act.getControllerStack().pop();
            }
        });


        // Storing the promise lets the touch closer finish it as well.
        controller.mHidePromise = promise;

        return promise;
    }

    /**
     * Shows the memo in a bottom-anchored card with an arrow. tipBottomPadding is kept as bottom
     * padding beneath the card.
     */
    public static void showAsTip(BaseActivity activity, NataliTaliMemo memo, int tipBottomPadding)
    {
        PopupMessageController controller = new PopupMessageController(activity);
        controller.mMemo = memo;
        controller.mShowAsTip = true;
        controller.mTipBottomPadding = tipBottomPadding;

        try
        {
            activity.getControllerStack().push(controller, new MyTransition());
        }
        catch (Exception ex)
        {
            Log.d("omer", ex.toString());
            ex.printStackTrace();
        }

    }

    /**
     * Shows the memo in a full-width panel anchored to the bottom, using the action_grid_bg
     * drawable as its background.
     */
    public static void showFromBottom(BaseActivity activity, NataliTaliMemo memo)
    {
        PopupMessageController controller = new PopupMessageController(activity);
        controller.mMemo = memo;
        controller.mShowFromBottom = true;

        try
        {
            activity.getControllerStack().push(controller, new MyTransition());
        }
        catch (Exception ex)
        {
            Log.d("omer", ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Pushes a controller the caller created and configured itself, for example after calling
     * disableBack. Push failures are logged and this instance is returned anyway.
     */
    public PopupMessageController show()
    {
        try
        {
            getActivity().getControllerStack().push(this, new MyTransition());
        }
        catch (Exception ex)
        {
            Log.d("omer", ex.toString());
            ex.printStackTrace();
        }
        return this;
    }


    /**
     * Not being opaque keeps the controllers below visible behind the dimmed background.
     */
    @Override
    public boolean isOpaque()
    {
        return false;
    }

    /**
     * Pushes any controller with the stack's fadeSlideBottomTransition. This does not create a
     * popup or use MyTransition.
     */
    public static void showFullScreen(BaseActivity activity, Controller controller)
    {
        try
        {
            activity.getControllerStack().push(controller, activity.getControllerStack().fadeSlideBottomTransition());
        }
        catch (Exception ex)
        {
            Log.d("omer", ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * A LinearLayout that paints a rounded light background inside its padding, and when asked, a
     * small triangle hanging from the bottom edge. The padding then acts as a transparent margin
     * around the card.
     */
    public static class LayoutWithRounded extends LinearLayout
    {
        boolean mDrawArrow;
        Paint mPaint;

        LayoutWithRounded(Context context, boolean drawArrow)
        {
            super(context);
            mDrawArrow = drawArrow;
            mPaint = new Paint();
            mPaint.setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        }

        @Override
        protected void dispatchDraw(Canvas canvas)
        {
            // Drawing happens before super.dispatchDraw, so the card and arrow end up behind the
            // children. The corner radius is 10 dp, for example 30 px at density 3.
            float density = getContext().getResources().getDisplayMetrics().density;
            float left = getPaddingLeft();
            float top = getPaddingTop();

            float right = getWidth() - getPaddingRight();
            float bottom = getHeight() - getPaddingBottom();
            float radius = 10 * density;

            canvas.drawRoundRect(left, top, right, bottom, (int)radius, (int)radius, mPaint);

            if(mDrawArrow)
            {
                // The triangle is 20 dp wide and 13.2 dp tall (20 × 0.66), centered horizontally,
                // with its base on the card's bottom edge. At density 3 it is 60 px wide and 39.6
                // px tall, and it stays inside the view only when the bottom padding is at least
                // that tall.
                Path p = new Path();
                float width = 20 * density;
                float pointInX = getWidth() / 2;
                float pointInY = getHeight() - getPaddingBottom();

                p.moveTo(pointInX - width/2, pointInY);
                p.lineTo(pointInX + width/2, pointInY);
                p.lineTo(pointInX, pointInY + width * 0.66f);
                p.close();

                canvas.drawPath(p, mPaint);
            }

            super.dispatchDraw(canvas);
        }
    }

    /**
     * A null or empty error becomes "Unknown Error". The dialog is built on the UI thread of the
     * current activity, so this can be called from any thread. It shows the localized text with a
     * single OK button and can also be cancelled by back or an outside tap.
     */
    public static void showErrorMessage(String error)
    {
        if(error==null || error.length()<=0)
            error = "Unknown Error";

        BaseActivity activity = BaseActivity.getCurrentActivity();
        final String finalError = error;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(StringsLocalizer.Localize(finalError));
                builder.setCancelable(true)
                        .setPositiveButton(StringsLocalizer.localize("OK"), new DialogInterface.OnClickListener() {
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

    public interface onPopupDisappeared {
        void onPopupDisappeared();
    }
}
