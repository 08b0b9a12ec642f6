/*
 * Builds a scrollable Android screen from a JSON description. The constructor parses the root
 * object, and init turns each entry of its "Scroll" array into a view through createItem, which
 * picks a create method from the entry's case-insensitive "Type". The views are stacked in a
 * vertical LinearLayout inside a ScrollView. Optional "Title", "Top" and "Bottom" keys add a title
 * bar and nested instances pinned to the edges, and onLayout then moves the scroll view's edges
 * around them. Views that report to the caller carry their action string as the view tag, and one
 * shared OnClickListener forwards that tag to the OnActionListener. Editable fields are kept in
 * one list that drives focus, keyboard handling, text lookup by tag and the enabled state of one
 * action button.
 */
package com.dordanor.Views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.WebViewController;
import com.dordanor.base.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RelativeLayout that owns the scroll view, the item list and any title, top or bottom views.
 * All building happens on the thread that constructs it; background threads only load bitmaps and
 * post the results back through a Handler.
 */
public class NataliTaliMemo extends RelativeLayout {
    /**
     * Scales the dp sizes of the spacer items: BigSpace is 32 * 0.7 = 22.4, which Math.round turns
     * into 22 dp.
     */
    private static final float SPACE_SCALE = 0.7f;
    /**
     * Base margin in dp, turned into pixels in init: at density 2.0 it gives 30 px for both
     * mTextMargin and mControlsMargin.
     */
    private static final float CONTROLS_MARGIN = 15.0f;

    /**
     * Left and right padding of the scroll view in pixels. It is kept in a field so that
     * refreshContent and setScrollViewHorzPadding can apply it again.
     */
    private int mScrollViewHorzPadding = 0;
    ScrollView mScrollView;
    LinearLayout mTableView;
    float mScreenDensity;
    int mTextMargin, mControlsMargin;
    /**
     * Set by setHiding. While true, afterKeyboardHide returns at once, so a back key, a Done
     * action or a later call does not reset focus.
     */
    boolean mHiding;
    /**
     * The last deck built by createCardsView. moveToNextCard and setTextOnTextField act only on
     * it, and getTextFromTextField asks it before the plain fields.
     */
    CardsPagerView mCardsView;
    boolean mSmallTextMargins;
    /**
     * The editor that has focus, or null. The focus listener clears it on focus loss and checks it
     * again 100 ms later to see whether another editor took over.
     */
    View mFocusedView;
    boolean mAnimInProgress;
    boolean mLoadingAsset;
    /**
     * The single button whose alpha and clickability follow the editors. The last ActionButton
     * with EnabledOnlyWhenEditorsNotEmpty replaces any earlier one.
     */
    DordanorButton mButtonToEnableDisable;
    /**
     * Editable fields only, in creation order. createEditText creates the list on first use, so it
     * stays null when the content has no editable field.
     */
    ArrayList<EditText> mTextEditors;
    /**
     * Created by the first phone field and shared by all later ones. getSelectedCountryCode reads
     * from it, so a phone field must exist before that call.
     */
    CountryCodePickerController mCountryCodePicker;
    /**
     * Built once in the constructor and handed to every item that reports clicks. refreshContent
     * and createCardsView reuse it.
     */
    View.OnClickListener mOnClickListener;
    boolean mBlockAnim;
    /**
     * Set by addTitleBar. onLayout adds its height to the top edge of the scroll view.
     */
    View mTitleView;
    /**
     * Nested instances built from "Top" and "Bottom". onLayout reads their heights and edges to
     * place the scroll view between them.
     */
    View mTopView;
    View mBottomView;
    /**
     * Set by addCustomView. It turns on the scroll-offset adjustment in the top-aligned branch of
     * onLayout.
     */
    boolean mApplyStrangeScrollFix;
    /**
     * Chosen once in the constructor. onLayout picks its branch from it, and refreshContent passes
     * it on to init.
     */
    VerticalAlignment mVerticalAlignment;
    /**
     * Set by addTitleBar, together with the bar colour, for the two public getters.
     */
    boolean mHasToolbar;
    int mToolbarColor;

    /**
     * ALIGN_TO_CENTER is chosen whenever the root has a non-null "CenterVertically", whatever its
     * value.
     */
    private enum VerticalAlignment {ALIGN_TO_TOP, ALIGN_TO_CENTER}
    ;
    /**
     * stringToAlignment maps only "Left" (any case) to ALIGN_TO_LEFT. Every other string, "Right"
     * included, gives ALIGN_TO_CENTER.
     */
    private enum HorizontalAlignment {ALIGN_TO_LEFT, ALIGN_TO_CENTER};

    /**
     * Holds type strings that outside code can share. createItem compares CARDS_PAGER with "Type"
     * ignoring case, so "deck" also matches.
     */
    public static class ViewTypes {
        public static final String CARDS_PAGER = "Deck";

        private ViewTypes() {}
    }

    /**
     * Receives the tag string of the clicked view, such as "CLOSE" or "SAVE" from the title bar or
     * the Tag of an item.
     */
    public interface OnActionListener {
        void onAction(String action);
    }

    /**
     * A listener variant that also gets the instance that raised the action. The shared click
     * listener calls doActionWithData directly, so the sender is known there.
     */
    public static abstract class OnActionListenerWithData implements OnActionListener {
        public abstract void doActionWithData(NataliTaliMemo sender, String data);
        @Override
        public void onAction(String action) {
            // This path is taken only when the listener is called through the plain interface,
            // where no sender is known, so null is passed.
            doActionWithData(null, action);
        }
    }

    /**
     * Builds the whole tree from json. An empty string is logged and returns before anything is
     * added, leaving a bare RelativeLayout. Any exception later is caught at the end, and the
     * views added up to that point stay in place.
     */
    public NataliTaliMemo(Context context, String json, final OnActionListener clickListener) {
        super(context);

        if (TextUtils.isEmpty(json)) {
            Log.d("memo", "bad json: Empty!");
            return;
        }

        try {
            JSONObject n = new JSONObject(json);
            // isNull is true for a missing key and for JSON null, so even "CenterVertically": "NO"
            // selects centering.
            mVerticalAlignment = n.isNull("CenterVertically") ? VerticalAlignment.ALIGN_TO_TOP : VerticalAlignment.ALIGN_TO_CENTER;
            // Must be read before init, because init halves mTextMargin when this flag is set.
            mSmallTextMargins = n.isNull("SmallTextMargins") ? false : stringToBoolean(n.getString("SmallTextMargins"));

            // One listener for every tagged view. It reads the tag at click time and casts it to
            // String, so tags given to clickable views must be Strings.
            mOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // Each nested Top or Bottom instance builds its own listener, so a click
                        // there reports that nested instance as the sender, not the outer one.
                        if (clickListener instanceof OnActionListenerWithData) {
                            ((OnActionListenerWithData)clickListener).doActionWithData(NataliTaliMemo.this, (String) v.getTag());
                        }
                        else {
                            clickListener.onAction((String) v.getTag());
                        }
                    }
                }
            };

            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // "Scroll" is required. If it is missing, getJSONArray throws before init runs, and
            // the catch below leaves the instance with no scroll view.
            init(mVerticalAlignment, n.getJSONArray("Scroll"), mOnClickListener);

            // Set before the next call; only the touch and click handlers of the editors clear it
            // again.
            mBlockAnim = true;
            // Called once at start-up: it makes every editor non-focusable, clears focus in the
            // table, schedules touch focus to come back when there are two or more editors, and
            // sets the first alpha of the enable/disable button.
            afterKeyboardHide();

            // Defaults for the title: close button shown, primary colour on, save button hidden,
            // text centered.
            if (!n.isNull("Title")) {
                JSONObject t = n.getJSONObject("Title");
                // stringToBoolean accepts only "YES" (any case), so "ShowClose": "true" hides the
                // close button.
                boolean showClose = t.isNull("ShowClose") ? true : stringToBoolean(t.getString("ShowClose"));
                boolean primaryColor = t.isNull("PrimaryColor") ? true : stringToBoolean(t.getString("PrimaryColor"));
                boolean saveButton = t.isNull("ShowSave") ? false : stringToBoolean(t.getString("ShowSave"));
                HorizontalAlignment align = t.isNull("Align") ? HorizontalAlignment.ALIGN_TO_CENTER : stringToAlignment(t.getString("Align"));
                // The title is added after init because addTitleBar replaces the layout params of
                // the scroll view that init created.
                addTitleBar(t.getString("Text"), primaryColor, showClose, saveButton, align == HorizontalAlignment.ALIGN_TO_LEFT, mOnClickListener);
            }
            if (!n.isNull("Bottom")) {
                // The bottom items are wrapped as {"Scroll": [...]} so that a nested instance
                // builds them with the same listener. The wrapper has no Title, Top or Bottom, so
                // nesting stops at one level.
                JSONObject scroll = new JSONObject();

                scroll.put("Scroll", n.getJSONArray("Bottom"));

                NataliTaliMemo bottomView = new NataliTaliMemo(context, scroll.toString(), clickListener);
                bottomView.setId(View.generateViewId());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (!n.isNull("BottomBg")) {
                    // "BottomBg" is a colour string resolved by StyleGuide; without it the nested
                    // view keeps the BACKGROUND_LIGHT that its own init set.
                    bottomView.setBackgroundColor(stringToColor(n.getString("BottomBg")));
                }
                // Pinned to the bottom edge. In top-aligned mode onLayout also ends the scroll
                // view at this view's top.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                bottomView.setLayoutParams(layoutParams);
                NataliTaliMemo.this.addView(bottomView);
                mBottomView = bottomView;
            }
            if (!n.isNull("Top")) {
                JSONObject scroll = new JSONObject();

                scroll.put("Scroll", n.getJSONArray("Top"));

                // Built the same way as the bottom view, from a wrapped copy of the "Top" array.
                NataliTaliMemo topView = new NataliTaliMemo(context, scroll.toString(), clickListener);
                topView.setId(View.generateViewId());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (!n.isNull("TopBg")) {
                    topView.setBackgroundColor(stringToColor(n.getString("TopBg")));
                }
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                topView.setLayoutParams(layoutParams);
                NataliTaliMemo.this.addView(topView);
                mTopView = topView;

                // A second id replaces the first. The BELOW rule below reads getId() after this
                // line, so it refers to this later id.
                topView.setId(View.generateViewId());
            }

            // Places the scroll view under the top view during RelativeLayout's own layout pass.
            // In top-aligned mode onLayout may push it further down.
            if (mTopView != null) {
                RelativeLayout.LayoutParams scrollViewLayoutParams = (LayoutParams) mScrollView.getLayoutParams();
                scrollViewLayoutParams.addRule(RelativeLayout.BELOW, mTopView.getId());
            }
        }
        catch (Exception e) {
            // The whole json is logged with the exception so that the failing input can be seen in
            // the log.
            Log.d("memo", "bad json: \n" + e.toString() + ":" + json);
            e.printStackTrace();
        }
    }

    /**
     * Runs RelativeLayout's normal layout first, then moves the scroll view's edges directly with
     * setTop and setBottom. These values last only until the next layout pass.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Top mode: topY is the top view's height plus the title height, but never less than the
        // top the scroll view already got. Example: top view 100 px and a 56 dp title at density 2
        // (112 px) give 212. If the rule placed the scroll view at 100, it moves to 212.
        if (mVerticalAlignment == VerticalAlignment.ALIGN_TO_TOP) {
            int topY = mTopView != null ? mTopView.getHeight() : 0;
            if (mTitleView != null) {
                topY += mTitleView.getHeight();
            }
            if (topY < mScrollView.getTop()) {
                topY = mScrollView.getTop();
            }
            // The scroll offset and old top are read before setTop changes the position, so the
            // check below can compare them.
            int currentPos = mScrollView.getScrollY();
            int currentTop = mScrollView.getTop();
            mScrollView.setTop(topY);

            // Runs only when the view is scrolled, its top actually moved and addCustomView has
            // been called. Example: scrolled to 300 with topY 212, it scrolls to 512.
            if (0 != currentPos && currentTop != topY && mApplyStrangeScrollFix) {
                mScrollView.scrollTo(0, currentPos + topY);
            }

            if (mBottomView != null) {
                // Ends the scroll view where the bottom view starts, so the last items are not
                // drawn under it.
                mScrollView.setBottom(mBottomView.getTop());
            }

            // Keeps content drawn inside the padding area while it scrolls.
            mScrollView.setClipToPadding(false);
        }

        // Centre mode: these coordinates are relative to the inner centred RelativeLayout that
        // init puts around the scroll view. The free height is this view's inner height minus the
        // top and bottom views.
        if (mVerticalAlignment == VerticalAlignment.ALIGN_TO_CENTER) {
            int totalHeight = (b - t - getPaddingTop() - getPaddingBottom());

            if (mBottomView != null) {
                totalHeight -= mBottomView.getHeight();
            }
            if (mTopView != null) {
                totalHeight -= mTopView.getHeight();
            }

            int height = mScrollView.getHeight();

            int top = 0;
            if (mTopView != null) {
                top += mTopView.getHeight();
            }

            // Example: inner height 1000, bottom view 100 and no top view give 900. With a 500 px
            // scroll view, delta = (900 - 500) / 2 = 200, so the edges become 200 and 700. With a
            // 50 px top view, totalHeight is 850, delta = 175 + 50 = 225, and the bottom is 225 +
            // 500 + 50 = 775.
            int delta = (totalHeight - height);
            delta = delta / 2;
            delta += top;

            // When the content is as tall as the free space or taller, delta is not positive and
            // the position from the normal layout stays.
            if (delta > 0) {
                mScrollView.setTop(delta);
                mScrollView.setBottom(mScrollView.getTop() + height + top);
            }
        }
    }

    /**
     * Rebuilds only the item list from a new json "Scroll" array. The existing scroll view is
     * reused, because init creates one only when none exists. Title, Top and Bottom are not read
     * again. Errors are logged; if parsing fails before init, the old items remain.
     */
    public void refreshContent(String json) {
        try {
            JSONObject n = new JSONObject(json);
            // Top and bottom padding are saved, then applied again with the current horizontal
            // padding, so a change made through setScrollViewHorzPadding carries over.
            int oldTop = mScrollView.getPaddingTop();
            int oldBottom = mScrollView.getPaddingBottom();
            // Editors created by the old content are removed from mTextEditors here, because
            // init does not clear that list.
            if (mTextEditors != null) {
                mTextEditors.clear();
            }
            init(mVerticalAlignment, n.getJSONArray("Scroll"), mOnClickListener);
            mScrollView.setPadding(mScrollViewHorzPadding, oldTop, mScrollViewHorzPadding, oldBottom);
            // Marks the view to be laid out again, so onLayout repositions the scroll view around
            // the new content.
            forceLayout();
        }
        catch (Exception e) {
            Log.d("memo", "" + e.toString());;
        }
    }

    private int stringToColor(String s) {
        return StyleGuide.stringToColor(s);
    }

    /**
     * Returns the untinted icon when color is "none" in any case. Otherwise it tints with the
     * parsed colour. A null color throws NullPointerException.
     */
    private Drawable iconWithColor(String iconName, String color) {
        return (color.equalsIgnoreCase("none") ? IconFactory.getIconDrawable(iconName) : IconFactory.getIconDrawable(iconName, stringToColor(color)));
    }

    private HorizontalAlignment stringToAlignment(String alignString) {
        return alignString.equalsIgnoreCase("Left") ? HorizontalAlignment.ALIGN_TO_LEFT : HorizontalAlignment.ALIGN_TO_CENTER;
    }

    /**
     * Only "YES" in any case is true. "true", "1" or the "" that optString gives for a missing key
     * are all false.
     */
    private boolean stringToBoolean(String value) {
        return (value.equalsIgnoreCase("YES") ? true : false);
    }

    /**
     * Maps one JSON item to a view by its case-insensitive "Type". Unknown types, and Text items
     * with empty text, return null, and callers skip null. Keys read with getString are required:
     * a missing one throws, and in init that ends the loop for all later items. backgroundColor
     * reaches only labelled separators, so their label covers the line in the colour around it.
     */
    private View createItem(JSONObject item, int backgroundColor, final View.OnClickListener clickListener) throws Exception {

        String type = item.getString("Type");
        View view = null;

        if (type.equalsIgnoreCase("EmailField")) {
            String placeHolder = item.getString("Placeholder");
            String text = item.isNull("Text") ? "" : item.getString("Text");
            // optString with a null fallback makes both icons optional; createEmailField uses
            // their presence to choose margins and extra views.
            String icon = item.optString("Icon", null);
            String leftIcon = item.optString("LeftIcon", null);
            String tag = item.getString("Tag");
            HorizontalAlignment align = item.isNull("Align") ? HorizontalAlignment.ALIGN_TO_LEFT : stringToAlignment(item.getString("Align"));

            view = createEmailField(placeHolder, text, icon, leftIcon, tag, align, clickListener);
        }
        else if (type.equalsIgnoreCase("frame")) {
            // Frames build their children by calling createItem again, so frames can nest.
            view = createFrame(item, clickListener);
        }
        else if (type.equalsIgnoreCase("OTPField")) {
            String placeHolder = item.getString("Placeholder");
            String text = item.isNull("Text") ? "" : item.getString("Text");
            // The OTP field requires "Icon" (getString); without it the item throws.
            String icon = item.getString("Icon");
            String tag = item.getString("Tag");

            view = createOTPField(placeHolder, text, icon, tag, clickListener);
        }
        else if (type.equalsIgnoreCase("PhoneField")) {
            String placeHolder = item.getString("Placeholder");
            String text = item.isNull("Text") ? "" : item.getString("Text");
            String icon = item.optString("Icon", null);
            String tag = item.getString("Tag");

            view = createPhoneNumberField(placeHolder, text, icon, tag, clickListener);
        }
        else if (type.equalsIgnoreCase("TextField")) {
            String placeHolder = item.getString("Placeholder");
            String text = item.isNull("Text") ? "" : item.getString("Text");
            String tag = item.getString("Tag");
            boolean editable = item.isNull("Editable") ? true : stringToBoolean(item.getString("Editable"));
            HorizontalAlignment align = item.isNull("Align") ? HorizontalAlignment.ALIGN_TO_LEFT : stringToAlignment(item.getString("Align"));
            // The name is resolved by reflection in createTextField; an unknown name is ignored
            // there.
            String imeOption = item.optString("ImeOption", null);

            view = createTextField(placeHolder, text, tag, editable, align, imeOption);
        }
        else if (type.equalsIgnoreCase("Text")) {
            String text = item.getString("Text");
            String style = item.isNull("Style") ? "" : item.getString("Style");
            // A colour of 0 means "unset", and the code falls back to "TextColor". If both are
            // missing, 0 is passed on to formatString.
            int color = item.isNull("Color") ? 0 : stringToColor(item.getString("Color"));
            String linkUrl = item.isNull("Link") ? null : item.getString("Link");
            if (color == 0) {
                color = item.isNull("TextColor") ? 0 : stringToColor(item.getString("TextColor"));
            }
            HorizontalAlignment align = item.isNull("Align") ? HorizontalAlignment.ALIGN_TO_CENTER : stringToAlignment(item.getString("Align"));
            // Text becomes clickable through the shared listener only when it has a Tag. A "Link"
            // replaces that listener with one that opens the URL through an ACTION_VIEW intent.
            boolean hasTag = !item.isNull("Tag");
            String tag = item.isNull("Tag") ? "" : item.getString("Tag");
            String iconName = item.optString("Icon", null);
            int iconColor = item.isNull("IconColor") ? 0 : stringToColor(item.getString("IconColor"));
            boolean withPadding = item.isNull("Padding") ? false : stringToBoolean(item.getString("Padding"));

            View.OnClickListener clickListenerToUse = hasTag ? clickListener : null;
            if (linkUrl != null) {
                final String url = linkUrl;
                clickListenerToUse = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            Log.d("memo", e.toString());
                        }
                    }
                };
            }

            // Empty text gives no view, so an item with "Text": "" leaves no gap.
            if (text != null && text.length() != 0) {
                view = createClickableText(text, style, color, align, tag, clickListenerToUse, iconName, iconColor, withPadding);
            }
        }
        else if (type.equalsIgnoreCase("Seperator") || type.equalsIgnoreCase("Separator")) {
            String text = item.isNull("Text") ? null : item.getString("Text");
            // "Padding" defaults to true, which makes the separator 20 dp tall with the line in
            // its middle; false makes it 1 dp.
            boolean padding = item.isNull("Padding") ? true : stringToBoolean(item.getString("Padding"));
            boolean margins = item.isNull("Margins") ? false : stringToBoolean(item.getString("Margins"));
            boolean small = item.isNull("Small") ? false : stringToBoolean(item.getString("Small"));
            int color = item.isNull("Color") ? StyleGuide.COLOR.SEPARATOR : stringToColor(item.getString("Color"));

            view = createLineSeperator(text, padding, margins, small, color, backgroundColor);
        }
        else if (type.equalsIgnoreCase("HugeSpace")) {
            // After scaling and rounding the spacer sizes are 29, 22, 13 and 7 dp for Huge, Big,
            // Mid and Small.
            view = createSpace(Math.round(42 * SPACE_SCALE));
        }
        else if (type.equalsIgnoreCase("BigSpace")) {
            view = createSpace(Math.round(32 * SPACE_SCALE));
        }
        else if (type.equalsIgnoreCase("MidSpace")) {
            view = createSpace(Math.round(18 * SPACE_SCALE));
        }
        else if (type.equalsIgnoreCase("SmallSpace")) {
            view = createSpace(Math.round(10 * SPACE_SCALE));
        }
        else if (type.equalsIgnoreCase("Image")) {
            String name = item.getString("Image");
            String icon = item.optString("Icon", null);
            // optString with "" makes a missing WithBorder or KeepRatio read as false.
            boolean withBorder = stringToBoolean(item.optString("WithBorder", ""));
            // A fraction of the screen height used as a cap in layoutImageOrVideo; 0 means no cap.
            float maxHeight = (float) item.optDouble("MaxHeight", 0);
            boolean keepRatio = stringToBoolean(item.optString("KeepRatio", ""));
            String tag = item.isNull("Tag") ? "" : item.getString("Tag");
            view = createImage(name, withBorder, icon, maxHeight, keepRatio, tag);
        }
        else if (type.equalsIgnoreCase("Video")) {
            view = createVideo(item);
        }
        else if (type.equalsIgnoreCase("Icon")) {
            view = createIcon(item);
        }
        else if (type.equalsIgnoreCase("Table")) {
            ArrayList<String> list = new ArrayList<String>();
            JSONArray s = item.getJSONArray("Texts");
            for (int y = 0; y < s.length(); y++) {
                list.add(s.getString(y));
            }
            HorizontalAlignment align = item.isNull("Align") ? HorizontalAlignment.ALIGN_TO_LEFT : stringToAlignment(item.getString("Align"));
            boolean extraSideMargins = item.isNull("ExtraSideMargins") ? false : stringToBoolean(item.getString("ExtraSideMargins"));
            view = createTable(list, align, extraSideMargins);
        }
        else if (type.equalsIgnoreCase("ButtonsTable")) {
            view = createButtonsTable(item, clickListener);
        }
        else if (type.equalsIgnoreCase("Bullet")) {
            String icon = item.isNull("Icon") ? null : item.getString("Icon");
            // The two-argument stringToColor returns 0 for an unparsable value; createBullet then
            // tints the icon with PRIMARY.
            int c = item.isNull("Color") ? 0 : StyleGuide.stringToColor(item.getString("Color"), 0);
            // Without a Tag, createBullet leaves the bullet not clickable.
            String tag = item.optString("Tag", null);

            view = createBullet(icon, item.getString("Text"), c, tag, clickListener);
        }
        else if (type.equalsIgnoreCase("ActionButton")) {
            // When set, this button becomes mButtonToEnableDisable and is dimmed while any editor
            // is empty.
            boolean onlyWhenEditorsNotEmpty = item.isNull("EnabledOnlyWhenEditorsNotEmpty") ? false : stringToBoolean(item.getString("EnabledOnlyWhenEditorsNotEmpty"));
            boolean isFullWidth = item.isNull("FullWidth") ? false : stringToBoolean(item.getString("FullWidth"));
            int color = item.isNull("Color") ? StyleGuide.COLOR.PRIMARY : stringToColor(item.getString("Color"));
            String imageName = item.isNull("Icon") ? null : item.getString("Icon");
            // Both default to the string "WHITE". An IconColor of "none" leaves the icon untinted
            // through iconWithColor.
            String imageColor = item.optString("IconColor", "WHITE");
            String centerTextColor = item.optString("TextColor", "WHITE");

            view = createActionBtn(item.getString("Text"), centerTextColor, item.getString("Tag"), onlyWhenEditorsNotEmpty, isFullWidth, color, imageName, imageColor, clickListener);
        }
        else if (type.equalsIgnoreCase("StaticTextField")) {
            String icon = item.isNull("Icon") ? null : item.getString("Icon");
            String placeholder = item.isNull("Placeholder") ? null : item.getString("Placeholder");
            String text = item.isNull("Text") ? null : item.getString("Text");
            String tag = item.isNull("Tag") ? "" : item.getString("Tag");
            // An empty TagForClear keeps the clear icon in the layout but hides it.
            String tagForClear = item.isNull("TagForClear") ? "" : item.getString("TagForClear");

            view = createStaticTextField(icon, placeholder, text, tag, tagForClear, clickListener);
        }
        else if (type.equalsIgnoreCase("Button")) {
            String icon = item.isNull("Icon") ? null : item.getString("Icon");
            String webImage = item.isNull("WebImage") ? null : item.getString("WebImage");
            boolean inverse = item.isNull("InverseColors") ? false : stringToBoolean(item.getString("InverseColors"));
            String action = item.isNull("Action") ? null : item.getString("Action");
            String link = item.isNull("Link") ? null : item.getString("Link");
            int iconColor = item.isNull("IconColor") ? 0 : stringToColor(item.getString("IconColor"));
            // "Color" sets the text colour, but a "TextColor" present through optString takes
            // precedence.
            int textColor = item.isNull("Color") ? StyleGuide.COLOR.TEXT_BODY : stringToColor(item.getString("Color"));
            if (item.optString("TextColor", null) != null) {
                textColor = stringToColor(item.getString("TextColor"));
            }
            String tag = item.isNull("Tag") ? "" : item.getString("Tag");
            HorizontalAlignment align = item.isNull("Align") ? HorizontalAlignment.ALIGN_TO_LEFT : stringToAlignment(item.getString("Align"));
            boolean extraHigh = item.isNull("ExtraHigh") ? false : stringToBoolean(item.getString("ExtraHigh"));
            boolean extraSideMargins = item.isNull("ExtraSideMargins") ? false : stringToBoolean(item.getString("ExtraSideMargins"));
            boolean iconOnRight = item.isNull("IconOnRight") ? false : stringToBoolean(item.getString("IconOnRight"));
            boolean iconOnTop = item.isNull("IconOnTop") ? false : stringToBoolean(item.getString("IconOnTop"));
            boolean arrow = item.isNull("Arrow") ? false : stringToBoolean(item.getString("Arrow"));
            String style = item.isNull("Style") ? "" : item.getString("Style");
            String badge = item.isNull("Badge") ? null : item.getString("Badge");

            // Inverse buttons become extra high unless "ExtraHigh" is given explicitly, even as
            // "NO".
            if (inverse && item.isNull("ExtraHigh")) {
                extraHigh = true;
            }

            // Priority is Action, then Link, then a general button, so an item with both Action
            // and Link ignores the Link.
            if (action != null) {
                view = createTwoComponentsButton(icon, item.getString("Text"), textColor, tag, style, action, extraHigh, extraSideMargins, clickListener);
            }
            else if (link != null) {
                // externalByDefault is false only when "External" is not true and the link starts
                // with one of the two fixed https prefixes. Those links open through
                // WebViewController; every other link opens through an ACTION_VIEW intent.
                boolean externalByDefault = !item.optBoolean("External", false) && (link.startsWith("https://www.vendor.example") || link.startsWith("https://vendor.example")) ? false : true;
                view = createLinkButton(icon, item.getString("Text"), textColor, iconColor, align, style, link, extraHigh, externalByDefault);
            }
            else {
                view = createGeneralButton(icon, webImage, item.getString("Text"), align, tag, iconColor, textColor, style, inverse, extraHigh, extraSideMargins, iconOnRight, iconOnTop, badge, arrow, clickListener);
            }
        }
        else if (type.equalsIgnoreCase(ViewTypes.CARDS_PAGER)) {
            // "Cards" is required; the deck becomes mCardsView.
            view = createCardsView(item.getJSONArray("Cards"));
        }

        return view;
    }

    /**
     * Creates the scroll view on the first call only, replaces the item list each time and fills
     * it from json. The constructor and refreshContent call it, and mSmallTextMargins must be set
     * before the call.
     */
    private void init(VerticalAlignment verticalAlignment, JSONArray json, View.OnClickListener clickListener) {

        // Density converts every dp value in this class to pixels.
        mScreenDensity = getContext().getResources().getDisplayMetrics().density;

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Both margins start from CONTROLS_MARGIN; only the text margin is halved for small text
        // margins, e.g. 30 px becomes 15 px at density 2.
        mTextMargin = (int)(CONTROLS_MARGIN * mScreenDensity);
        mControlsMargin = (int)(CONTROLS_MARGIN * mScreenDensity);
        if (mSmallTextMargins) {
            mTextMargin /= 2;
        }

        this.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        RelativeLayout parent = this;

        // Centre mode wraps the scroll view in a full-size RelativeLayout with centre gravity;
        // onLayout then sets the edges relative to this wrapper.
        if (verticalAlignment == VerticalAlignment.ALIGN_TO_CENTER) {
            parent = new RelativeLayout(getContext());
            parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parent.setGravity(Gravity.CENTER);
            this.addView(parent);
        }

        // Created once, so a later refreshContent keeps the scroll listener and padding already
        // set on it.
        if (mScrollView == null) {
            ScrollView scrollView = new ScrollView(getContext());

            // WRAP_CONTENT height lets centre mode measure how tall the content is; addTitleBar
            // later replaces these params with MATCH_PARENT ones.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollView.setPadding(mScrollViewHorzPadding, 0, mScrollViewHorzPadding, 0);
            mScrollView = scrollView;
            mScrollView.setLayoutParams(layoutParams);
            parent.addView(mScrollView);
            mScrollView.setForegroundGravity(Gravity.CENTER);
        }

        // A ScrollView accepts only one direct child and throws IllegalStateException on a second,
        // so the old list must be removed first.
        if (mTableView != null) {
            mScrollView.removeView(mTableView);
        }

        LinearLayout tableView = new LinearLayout(getContext());
        tableView.setOrientation(LinearLayout.VERTICAL);
        // FrameLayout params because ScrollView is a FrameLayout subclass.
        tableView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mScrollView.addView(tableView);

        // Lets the scroll view shrink its area for the soft keyboard instead of being covered by
        // it.
        mScrollView.setScrollContainer(true);

        // No clipping, so elevation shadows stay visible
        tableView.setClipChildren(false);
        tableView.setClipToPadding(false);
        tableView.setClipToOutline(false);
        mScrollView.setClipChildren(false);
        mScrollView.setClipToPadding(false);
        mScrollView.setClipToOutline(false);
        NataliTaliMemo.this.setClipChildren(false);
        NataliTaliMemo.this.setClipToPadding(false);
        NataliTaliMemo.this.setClipToOutline(false);

        // From here addCustomView and getTableHeight work on this new list.
        mTableView = tableView;

        try {
            // An exception in any item stops the loop; items already added stay, later ones are
            // never built.
            for (int x = 0; x < json.length(); x++) {
                JSONObject item = json.getJSONObject(x);

                // Top-level separators get BACKGROUND_LIGHT behind their label, matching the
                // background set above.
                View view = createItem(item, StyleGuide.COLOR.BACKGROUND_LIGHT, clickListener);
                if (view != null) {
                    mTableView.addView(view);
                }
            }
        }
        catch (Exception e) {
            Log.d("memo", "invalid json:" + e.toString());
            Log.d("memo", json.toString());
            e.printStackTrace();
        }
    }

    /**
     * Needs a phone field built earlier, because only createPhoneNumberField creates the picker.
     */
    public String getSelectedCountryCode() {
        return (mCountryCodePicker.getSelectedCode());
    }

    /**
     * Does nothing without a deck. Focus is cleared first through the clearFocus override, which
     * makes every editor non-focusable before the card changes.
     */
    public void moveToNextCard() {
        if (mCardsView != null) {
            clearFocus();
            mCardsView.nextCard();
        }
    }

    /**
     * Only editors inside the deck are reached; plain text fields keep their text.
     */
    public void setTextOnTextField(String tag, String text) {
        if (mCardsView != null) {
            mCardsView.setEditorText(tag, text);
        }
    }

    /**
     * Looks in the deck first, then in mTextEditors by case-insensitive tag, then in the view tree
     * by exact tag. When no editable field was ever created, it returns null without searching the
     * tree. Returns null when nothing matches.
     */
    public String getTextFromTextField(String tag) {
        String ret = null;

        if (mCardsView != null) {
            ret = mCardsView.getEditorText(tag);
            if (ret != null) {
                return (ret);
            }
        }

        if (mTextEditors == null) {
            return null;
        }

        TextView editText = null;
        // The loop does not stop at a match, so when several editors share a tag, the last one
        // wins.
        for (int n = 0; n < mTextEditors.size(); n++) {
            if (((String) mTextEditors.get(n).getTag()).equalsIgnoreCase(tag)) {
                editText = mTextEditors.get(n);
            }
        }

        if (editText == null) {
            // findViewWithTag compares with equals, so the case must match here. It also finds
            // non-editable fields, which are not in mTextEditors, and casts the found view to
            // TextView.
            editText = findViewWithTag(tag);
        }

        if (editText != null) {
            ret = editText.getText().toString();
        }

        return ret;
    }

    /**
     * Builds a TextView from localized, styled text. Clickable text gets 8 dp of vertical padding
     * to make a larger touch area. withPadding doubles the side padding: 30 px becomes 60 px at
     * density 2, or 15 px becomes 30 px with small margins.
     */
    View createClickableText(String text, String style, int color, HorizontalAlignment align, String tag, View.OnClickListener clickListener, String imageName, int imageColor, boolean withPadding) {
        String s = StringsLocalizer.Localize(text);
        int vertPadding = clickListener != null ? (int) (8 * mScreenDensity) : 0;

        int hpadding = mTextMargin;
        if (withPadding) {
            hpadding *= 2;
        }

        TextView textView = new TextView(getContext());
        textView.setGravity(align == HorizontalAlignment.ALIGN_TO_CENTER ? Gravity.CENTER : Gravity.LEFT);
        textView.setText(StyleGuide.formatString(getContext(), s, style, color));
        textView.setPadding(hpadding, vertPadding, hpadding, vertPadding);
        // In right-to-left languages, left alignment becomes right gravity.
        if (align == HorizontalAlignment.ALIGN_TO_LEFT && StyleGuide.isRTLLanguage()) {
            textView.setGravity(Gravity.RIGHT);
        }

        // The first three characters of "abc  " are covered by a CenteredImageSpan showing the
        // icon, and the two spaces separate it from the text. The text is formatted again and
        // joined after it.
        if (imageName != null) {
            Drawable d = getTintedDrawable(imageName, imageColor);
            SpannableString spannableString = new SpannableString("abc  ");
            spannableString.setSpan(new CenteredImageSpan(d), 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            CharSequence concat = TextUtils.concat(spannableString, StyleGuide.formatString(getContext(), s, style, color));
            textView.setText(concat);
        }

        // Tag and listener are set only for clickable text, so plain text never reports clicks.
        if (clickListener != null) {

            textView.setTag(tag);
            textView.setClickable(true);
            textView.setOnClickListener(clickListener);
        }

        return textView;
    }

    /**
     * Converts dp to pixels by truncation: 22 dp at density 2.625 is 57.75, which becomes 57 px.
     * setWillNotDraw skips drawing because the view is only a gap.
     */
    View createSpace(int spaceSize) {
        View view = new View(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(spaceSize * mScreenDensity)));
        view.setWillNotDraw(true);
        return (view);
    }

    /**
     * Loads an icon from one of three sources: an http URL on a background thread, a ".png"
     * drawable resource by name, or an IconFactory icon tinted with Color. It returns null if any
     * step throws on the calling thread.
     */
    View createIcon(JSONObject item) throws Exception {
        ImageView imageView = new ImageView(getContext());
        int margin1 = (int) (10 * mScreenDensity);
        int color = item.isNull("Color") ? StyleGuide.COLOR.PRIMARY : stringToColor(item.getString("Color"));
        int bgColor = item.isNull("BgColor") ? 0 : stringToColor(item.getString("BgColor"));
        boolean bigMargins = stringToBoolean(item.optString("BigMargins", ""));
        String imageName = item.optString("Icon", "");
        imageView.setBackgroundColor(bgColor);

        int iconCircleColor = item.isNull("CircleColor") ? 0 : stringToColor(item.getString("CircleColor"));
        // IconRefSize is in dp and sets both the downloaded bitmap's side and the circle's height.
        // CircleColor enlarges it by 10%: 40 * 1.1 is cast back to 44 by the compound assignment.
        int circleRadius = item.optInt("IconRefSize", 0);
        if (iconCircleColor != 0) {
            circleRadius *= 1.1;
        }

        // Top and bottom padding are 10 dp each, or 30 dp each with BigMargins.
        int topBottomMargins = bigMargins ? margin1 * 3 : margin1;

        try {
            if (imageName.toLowerCase().startsWith("http")){
                // The Handler binds to the calling thread, which builds views here, so the posted
                // code updates the ImageView on the UI thread while decoding runs off it.
                final Handler handler = new Handler();
                final int iconSize = circleRadius;
                final ImageView finalImageView = imageView;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Log.d("memo", "start load");
                            Bitmap bmp = BitmapFactory.decodeStream(new URL(imageName).openStream());
                            // The bitmap is scaled to an IconRefSize dp square before getclip cuts
                            // it into a circle.
                            bmp = Bitmap.createScaledBitmap(bmp, (int) (iconSize * mScreenDensity), (int) (iconSize * mScreenDensity), true);
                            final Bitmap webBmpClipped = getclip(bmp);
                            handler.post(new Runnable() {
                                public void run() {
                                    finalImageView.setImageBitmap(webBmpClipped);
                                    Log.d("memo", "end load");
                                }
                            });
                        }
                        catch (Exception e) {
                            Log.e("Error", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            else if (imageName.endsWith(".png")) {
                // "name.png" becomes the drawable resource "name" in this package. getIdentifier
                // returns 0 when no such resource exists.
                String resourceName = imageName.replace(".png", "");
                imageView.setImageResource(getContext().getResources().getIdentifier(resourceName, "drawable", getContext().getPackageName()));
                // The height wraps the drawable plus the top and bottom padding set below.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            else {
                Drawable tintedDrawable = getTintedDrawable(imageName, color);
                imageView.setImageDrawable(tintedDrawable);
                if (color != 0) {
                    tintedDrawable.setTint(color);
                }
                // The height is the drawable's minimum height plus padding on both sides: a 48 px
                // icon with 20 px margins gives 88 px.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  tintedDrawable.getMinimumHeight() + topBottomMargins * 2));
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setPadding(mControlsMargin, topBottomMargins, mControlsMargin, topBottomMargins);

            // A coloured circle replaces the background, and the height becomes the circle size
            // plus the padding: 44 dp at density 2 is 88 px, plus 40 px, giving 128 px.
            if (iconCircleColor != 0) {
                imageView.setBackground(new ColorCircleDrawable(iconCircleColor));
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (circleRadius * mScreenDensity) + topBottomMargins * 2));
            }
        }
        catch (Exception e) {
            Log.d("memo", e.toString());
            return null;
        }


        return imageView;
    }

    /**
     * A plain separator line. It is 20 dp tall, or 1 dp without padding, and SeperatorView draws
     * the line at half that height. The margins are applied as padding, which SeperatorView
     * respects only when small is false.
     */
    View createLineSeperator(boolean padding, boolean margins, boolean small, int color) {
        SeperatorView seperatorView = new SeperatorView(getContext(), false, small, color);
        int height = (int)((padding ? 20 : 1) * mScreenDensity);
        seperatorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        if (margins) {
            seperatorView.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        }
        return seperatorView;
    }

    /**
     * With text, the line is drawn across a 25 dp frame, and a centred 20 dp label with bgColor
     * behind it covers the line under the words. padding, margins and small are ignored in this
     * case.
     */
    View createLineSeperator(String text, boolean padding, boolean margins, boolean small, int color, int bgColor) {
        if (text == null) {
            return (createLineSeperator(padding, margins, small, color));
        }

        String s = StringsLocalizer.Localize(text);
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(25 * mScreenDensity)));

        SeperatorView seperatorView = new SeperatorView(getContext(), false, false, color);
        seperatorView.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(25 * mScreenDensity)));
        frameLayout.addView(seperatorView);

        TextView textView = new TextView(getContext());
        textView.setText(StyleGuide.formatString(getContext(), s, "", StyleGuide.COLOR.TEXT_SECONDARY));
        FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int)(20 * mScreenDensity));
        textViewParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(textViewParams);
        textView.setPadding((int)(10 * mScreenDensity), 0, (int)(10 * mScreenDensity), 0);
        textView.setBackgroundColor(bgColor);
        frameLayout.addView(textView);

        return frameLayout;
    }

    /**
     * Reads a video item, resolves the asset to a file path and builds the player. The aspect
     * ratio comes from the file's metadata: 1920 by 1080 gives 1080 / 1920 = 0.5625. isVideo is
     * true, so layoutImageOrVideo also resizes the video and captions.
     */
    private View createVideo(JSONObject item) throws Exception {
        String name = item.getString("Video");
        String icon = item.optString("Icon", null);
        boolean withBorder = stringToBoolean(item.optString("WithBorder", ""));
        float maxHeight = (float) item.optDouble("MaxHeight", 0);
        boolean keepRatio = stringToBoolean(item.optString("KeepRatio", ""));
        String tag = item.isNull("Tag") ? "" : item.getString("Tag");
        // An empty string means no captions, which createVideo treats like null.
        String captions = !item.isNull("Captions") ? item.getString("Captions") : "";

        String videoPath = FileUtils.pathForAsset(name, getContext());
        View videoView = createVideo(videoPath, captions);

        // Get video aspect ratio
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(videoPath);
        int videoWidth = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int videoHeight = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        metaRetriever.release();

        videoView.setTag(tag);

        return layoutImageOrVideo(videoView, videoHeight / (float)videoWidth, true, withBorder, icon, maxHeight);
    }

    /**
     * @param captions An asset file name with the captions JSON file, or null if no subtitles wanted
     */
    private View createVideo(String videoPath, String captions) {
        // Inflated without a root, so the layout params come later from layoutImageOrVideo. The
        // layout must contain views with ids video and captions.
        ViewGroup videoView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.video_with_subtitles, null);
        VideoView video = videoView.findViewById(R.id.video);

        // The outline rounds the video's corners to 5 dp, and clipToOutline makes the clip take
        // effect.
        video.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIUtils.dpToPxi(5, view.getContext()));
            }
        });
        video.setClipToOutline(true);
        video.setVideoURI(Uri.parse("file://" + videoPath));
        // Once prepared, the video loops and starts playing on its own.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });

        // The captions JSON is loaded from assets. A parse error is logged and the video is still
        // returned without subtitles.
        if (captions != null && !TextUtils.isEmpty(captions)) {
            String captionsText = AssetsUtils.loadJsonFromAssets(getContext(), captions);
            try {
                UIUtils.addSubtitlesToVideo(videoView, new JSONArray(captionsText));
            } catch (JSONException e) {
                Log.w("NataliTaliMemo", "Error loading subtitles for video: " + e.getMessage());
            }
        }

        return videoView;
    }

    /**
     * Names ending in ".mp4" become a video without captions, and since isVideo is false here, the
     * video width is not recomputed. Other names try an absolute file, then an asset, then an http
     * download. Returns null only when the video path or the layout step throws.
     */
    View createImage(String name, boolean withBorder, String icon, float maxHeight, boolean keepRatio, String tag) {
        if (name.endsWith(".mp4")) {
            try {
                String videoPath = FileUtils.pathForAsset(name, getContext());
                View videoView = createVideo(videoPath, null);

                // Get video aspect ratio
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(videoPath);
                int videoWidth = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int videoHeight = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                metaRetriever.release();

                videoView.setTag(tag);

                return layoutImageOrVideo(videoView, videoHeight / (float)videoWidth, false, withBorder, icon, maxHeight);
            }
            catch (Exception e) {
            }
        }
        else {
            Bitmap b = null;

            try {
                File file = new File(name);
                // Relative names skip file decoding and go on to the asset lookup.
                if (file.isAbsolute()) {
                    b = BitmapFactory.decodeFile(name);
                }
            } catch (Exception e) {
                b = null;
            }

            if (b == null) {
                try {
                    String assetName = name;
                    // A name without .png or .jpg gets ".jpg" added: "intro" opens "intro.jpg",
                    // "pic.jpeg" opens "pic.jpeg.jpg".
                    if (!assetName.endsWith(".png") && !assetName.endsWith(".jpg")) {
                        assetName = assetName + ".jpg";
                    }
                    InputStream is = getContext().getAssets().open(assetName);
                    b = BitmapFactory.decodeStream(is);

                    is.close();
                } catch (Exception e) {
                }
            }

            try {
                // Without a bitmap the ratio is 1, so the view is laid out square; the download
                // below does not change that height.
                float ratio = (b != null) ? b.getHeight() / (float) b.getWidth() : 1;
                // The target width is the display width minus two margins: 1080 - 2 * 45 = 990 px.
                // A 1600 by 900 bitmap (ratio 0.5625) is scaled to 990 by 556.
                final int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels - mControlsMargin * 2;

                View img;
                // WithBorder selects BorderedImageView, which draws the white frame; otherwise a
                // DrawableView clipped to its outline and padding is used.
                if (withBorder) {
                    img = new BorderedImageView(getContext(), withBorder);
                    img.setPadding(mControlsMargin, 0, mControlsMargin, 0);
                    if (b != null) {
                        ((BorderedImageView) img).setBitmap(Bitmap.createScaledBitmap(b, screenWidth, (int) ((screenWidth) * ratio), true));
                    }
                } else {
                    img = new DrawableView(getContext());

                    img.setClipToOutline(true);
                    img.setPadding(mControlsMargin, 0, mControlsMargin, 0);
                    ((DrawableView) img).setClipToPadding(true);
                    if (b != null) {
                        ((DrawableView) img).setBitmap(Bitmap.createScaledBitmap(b, screenWidth, (int) (((screenWidth)) * ratio), true));
                    }
                    ((DrawableView) img).setScaleType(UIUtils.ScaleType.AspectFill);
                    // KeepRatio switches the scale type from AspectFill to AspectFit.
                    if (keepRatio) {
                        ((DrawableView) img).setScaleType(UIUtils.ScaleType.AspectFit);
                    }
                }

                final View finalImg = img;
                // Only when nothing was found locally and the name is an http URL. The separator
                // colour fills the view until the download arrives.
                if (b == null && name.toLowerCase().startsWith("http")) {
                    img.setBackgroundColor(StyleGuide.COLOR.SEPARATOR);
                    final Handler handler = new Handler();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                final Bitmap bmp = BitmapFactory.decodeStream(new URL(name).openStream());
                                float ratio = bmp.getHeight() / (float) bmp.getWidth();
                                final Bitmap bmpScaled = Bitmap.createScaledBitmap(bmp, screenWidth, (int) ((screenWidth) * ratio), true);

                                handler.post(new Runnable() {
                                    public void run() {
                                        // Runs on the UI thread. It clears the placeholder and
                                        // branches on the actual view class to hand over the
                                        // scaled bitmap.
                                        finalImg.setBackground(null);
                                        if (finalImg instanceof DrawableView) {
                                            ((DrawableView) finalImg).setBitmap(bmpScaled);
                                            ((DrawableView) finalImg).setScaleType(UIUtils.ScaleType.AspectFill);
                                        }
                                        else if (finalImg instanceof ImageView) {
                                            ((ImageView) finalImg).setImageBitmap(bmpScaled);
                                            ((ImageView) finalImg).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }
                                        else if (finalImg instanceof BorderedImageView) {
                                            ((BorderedImageView) finalImg).setBitmap(bmpScaled);
                                            finalImg.invalidate();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("Error", e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                // The tag is set on the image itself, not on the wrapper that layoutImageOrVideo
                // returns when an icon is given.
                img.setTag(tag);

                return layoutImageOrVideo(img, ratio, false, withBorder, icon, maxHeight);

            }
            catch (Exception e) {
                return null;
            }
        }

        // Reached only when the ".mp4" branch throws.
        return null;
    }

    /**
     * The height is (screen width - 2 margins) * aspect ratio, capped at MaxHeight * screen
     * height. Example: 1080 px and 45 px margins give 990; ratio 0.75 gives 742; MaxHeight 0.3 on
     * a 2000 px screen caps it at 600. Views without a border get a top margin.
     */
    private View layoutImageOrVideo(View img, float aspectRatio, boolean isVideo, boolean withBorder, String icon, float maxHeight) {
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        int screenWidthWithoutPadding = screenWidth;
        screenWidthWithoutPadding -= mControlsMargin * 2;
        int imgHeight = (int) ((screenWidthWithoutPadding) * aspectRatio);

        if (maxHeight > 0) {
            int maxHeightPx = (int) (getContext().getResources().getDisplayMetrics().heightPixels * maxHeight);
            if (imgHeight > maxHeightPx) {
                imgHeight = maxHeightPx;
            }
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imgHeight);

        if (!withBorder) {
            lp.setMargins(0, mControlsMargin, 0, 0);
        }

        img.setLayoutParams(lp);

        // The video width is derived back from the capped height: 600 / 0.75 = 800 px, so a capped
        // video keeps its shape inside the wider row.
        if (isVideo) {
            // Update video and captions widths
            int videoWidth = (int) (imgHeight / aspectRatio);
            img.findViewById(R.id.video).getLayoutParams().width = videoWidth;
            img.findViewById(R.id.captions).getLayoutParams().width = videoWidth;
        }

        // An icon puts the view into a RelativeLayout that is half an icon plus two margins
        // taller. The circular icon is aligned to the bottom centre, so it overlaps the lower edge
        // of the image.
        if (icon != null) {
            Drawable tintedDrawable = getTintedDrawable(icon, 0);

            ImageView imageView = new ImageView(getContext());
            imageView.setImageDrawable(tintedDrawable);
            imageView.setScaleType(ImageView.ScaleType.CENTER);

            // The circle is 1.5 times the drawable's larger side, but at least 60 dp: a 48 px icon
            // gives 72 px, raised to 120 px at density 2.
            int imageSize = (int)(Math.max(tintedDrawable.getIntrinsicWidth(), tintedDrawable.getIntrinsicHeight()) * 1.5);
            int minSize = (int)(60 * mScreenDensity);
            if (imageSize < minSize) {
                imageSize = minSize;
            }

            // All eight radii are half the size, which turns the rounded rect into a circle.
            float radii[] = new float[8];
            radii[0] = imageSize / 2;
            radii[1] = imageSize / 2;
            radii[2] = imageSize / 2;
            radii[3] = imageSize / 2;
            radii[4] = imageSize / 2;
            radii[5] = imageSize / 2;
            radii[6] = imageSize / 2;
            radii[7] = imageSize / 2;

            ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
            shapeDrawable.getPaint().setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            imageView.setBackground(shapeDrawable);

            RelativeLayout relativeLayout = new RelativeLayout(getContext());
            relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgHeight + imageSize / 2 + mControlsMargin * 2));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageSize, imageSize);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            imageView.setLayoutParams(params);

            relativeLayout.addView(img);
            relativeLayout.addView(imageView);

            return relativeLayout;
        }

        return img;
    }

    /**
     * Reuses createGeneralButton with the fixed tag "__", because that method makes the row
     * non-clickable when the tag is empty. A colour of 0 falls back to TEXT_BODY. Internal links
     * need an AppCompatActivity context; a failed cast or launch is caught and logged.
     */
    View createLinkButton(String icon, String text, int color, int iconColor, HorizontalAlignment align, String style, final String url, boolean extraHigh, final boolean isExternal) {
        return createGeneralButton(icon, null, text, align, "__", iconColor, color == 0 ? StyleGuide.COLOR.TEXT_BODY : color, style, false, extraHigh, false, false, false, null, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isExternal) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getContext().startActivity(intent);
                    }
                    else {
                        WebViewController.showUrl((AppCompatActivity) getContext(), url);
                    }
                }
                catch (Exception e) {
                    Log.d("memo", e.toString());
                }
            }
        });
    }

    View createCardsView(JSONArray json) {
        // Card actions are turned into a click on a throwaway View tagged with the action, so they
        // reach the caller through the same path as other clicks. The data argument is dropped.
        CardsPagerView cardsView = new CardsPagerView(getContext(), json, new Card.OnCardActionListener() {
            @Override
            public void onAction(String action, String data) {
                if (mOnClickListener != null) {
                    View fakeView = new View(getContext());
                    fakeView.setTag(action);
                    mOnClickListener.onClick(fakeView);
                }
            }
        });
        mCardsView = cardsView;

        // A negative elevation gives the deck a lower Z than siblings left at the default of zero,
        // so those are drawn above it.
        cardsView.setElevation(-100);

        return cardsView;
    }

    /**
     * Enables the tracked button only when every registered editor has text; otherwise it is shown
     * at half alpha and made non-clickable. With no editors it stays enabled. Text changes, editor
     * actions, afterKeyboardHide and the button's own creation call it.
     */
    void enableDisableButton() {
        if (mButtonToEnableDisable == null) {
            return;
        }

        boolean enable = true;
        if (mTextEditors != null) {
            for (EditText editText : mTextEditors) {
                if (editText.getText().length() == 0) {
                    enable = false;
                }
            }
        }

        // If the button comes before the editors in the JSON, this first check sees fewer editors;
        // later text changes and afterKeyboardHide bring it up to date.
        mButtonToEnableDisable.setAlpha(enable ? 1f : 0.5f);
        mButtonToEnableDisable.setClickable(enable);
    }

    /**
     * Wraps a DordanorButton in a horizontal row so that it can be centred with a minimum width of
     * 180 dp. Full-width buttons get 6 dp padding and a rippled gradient background with 5 dp
     * corners.
     */
    View createActionBtn (String text, String textColor, String tag, boolean enableOnlyWhenEditorsAreNotEmpty, boolean isFullWidth, int color, final String imageName, String imageColor, final View.OnClickListener clickListener) {
        String s = StringsLocalizer.Localize(text);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        if (isFullWidth) {
            linearLayout.setPadding((int)(6 * mScreenDensity), 0, (int)(6 * mScreenDensity), (int)(6 * mScreenDensity));
        }

        DordanorButton button = new DordanorButton(getContext());
        int width = isFullWidth ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        button.setAllCaps(false);
        // The same colour string sets the button colour and the colour of the formatted text.
        button.setColor(stringToColor(textColor));
        button.setText(StyleGuide.formatString(getContext(), s, stringToColor(textColor)));
        button.setLayoutParams(layoutParams);

        button.setClickable(true);
        button.setOnClickListener(clickListener);
        button.setTag(tag);
        button.setMinimumWidth((int)(180 * mScreenDensity));

        if (imageName != null) {
            Drawable drawable = iconWithColor(imageName, imageColor);
            button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            // Two spaces separate the leading icon from the text.
            button.setText("  " + button.getText());
        }

        if (isFullWidth) {
            // mutate keeps the corner radius change from reaching other drawables loaded from the
            // same resource.
            GradientDrawable gradientDrawable = (GradientDrawable) getContext().getDrawable(R.drawable.gradient_btn_bg).mutate();
            gradientDrawable.setCornerRadius(5 * mScreenDensity);
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK), gradientDrawable, null));
        }

        // Registers this button as the single tracked one, replacing any earlier one, and sets its
        // first state at once.
        if (enableOnlyWhenEditorsAreNotEmpty) {
            mButtonToEnableDisable = button;
            enableDisableButton();
        }

        button.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.BUTTON_RAISED, getContext()));

        button.setClipToOutline(false);
        // Without the state list animator, pressing the button does not animate its elevation, so
        // the raised shadow stays fixed.
        button.setStateListAnimator(null);

        // The row does not clip, so the button's shadow can draw outside the button.
        linearLayout.setClipChildren(false);
        linearLayout.setClipToOutline(false);
        linearLayout.setClipToPadding(false);

        linearLayout.addView(button);

        return linearLayout;
    }

    /**
     * Does not call super. It makes every registered editor non-focusable instead, and the editor
     * click listener turns touch focus back on.
     */
    @Override
    public void clearFocus() {
        if (mTextEditors != null) {
            for (EditText e : mTextEditors) {
                e.setFocusable(false);
                e.setFocusableInTouchMode(false);
            }
        }
    }

    /**
     * Hides the keyboard, clears editor focus and sets mHiding, so every later afterKeyboardHide
     * call returns at once.
     */
    public void setHiding() {
        ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
        mHiding = true;
    }

    /**
     * Resets state after the keyboard closes: forgets the focused editor, calls animateYTo(0),
     * makes every editor non-focusable and clears focus in the table. Then it refreshes the
     * tracked button.
     */
    void afterKeyboardHide() {
        if (mHiding) return;

        mFocusedView = null;
        animateYTo(0);
        if (mTextEditors != null) {
            for (EditText e : mTextEditors) {
                e.setFocusable(false);
                e.setFocusableInTouchMode(false);
            }
        }
        mTableView.clearFocus();

        // Re-enable touch focus after a short delay
        if (mTextEditors != null && mTextEditors.size() > 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (EditText e : mTextEditors) {
                        e.setFocusableInTouchMode(true);
                    }
                }
            }, 100);
        }

        enableDisableButton();
    }

    /**
     * An EditText whose hooks run the focus and keyboard logic of the enclosing view; OTP mode
     * also keeps the caret at the end.
     */
    private class EditTextBackEvent extends EditText {
        private boolean mOTPMode;

        public EditTextBackEvent(Context context) {
            super(context);
        }

        public void setOTPMode() {
            mOTPMode = true;
        }

        /**
         * Finds the field's window position without the current translationY and adds 50 dp. If
         * that falls below half the root height, the negative difference goes to animateYTo.
         * Example: root 2000 and y 1300 at density 2 give 1400, so -400 is passed.
         */
        public void makeSureEditTextIsVisible() {
            Rect r = new Rect();
            int[] pos = new int[2];
            int h = getRootView().getHeight();
            getLocationInWindow(pos);

            pos[1] -= (int)getTranslationY();

            pos[1] += (int)(50 * mScreenDensity);

            int deltaY = h/2 - pos[1];
            if (deltaY < 0) {
                animateYTo(deltaY);
            }
        }

        public boolean onTouchEvent (MotionEvent event) {
            // A finger lift opens the way for movement and runs the visibility check.
            if (event.getAction() == event.ACTION_UP) {
                mBlockAnim = false;
                makeSureEditTextIsVisible();
            }
            return super.onTouchEvent(event);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // The back-key release is seen here before the IME handles it. afterKeyboardHide is
            // posted, so it runs after the current event has been handled.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                new Handler().post(new Runnable() {
                    public void run() {
                        afterKeyboardHide();
                    }
                });
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            // In OTP mode every selection change moves the caret back to the end, so typing and
            // deleting always act on the last character.
            if (mOTPMode) {
                setSelection(getText().length());
            }
        }
    }

    private static class SeperatorView extends View {
        public SeperatorView(Context context, boolean drawInTop, boolean drawSmall, int color) {
            super(context);
            // Color.TRANSPARENT is 0, so callers that pass it get the SEPARATOR colour as well.
            if (color == 0) {
                color = StyleGuide.COLOR.SEPARATOR;
            }

            mLineOnTop = drawInTop;
            mSmall = drawSmall;
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setColor(color);
            mBorderPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 1);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int y = mLineOnTop ? 0 : getHeight() / 2;
            if (mSmall) {
                // On a 900 px wide view the line runs from 297 to 594.
                canvas.drawLine((int)(getWidth() * 0.33), y, (int)(getWidth() * 0.66), y, mBorderPaint);
            }
            else {
                canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, mBorderPaint);
            }
        }
        private boolean mSmall;
        private boolean mLineOnTop;
        private Paint mBorderPaint;
    }

    /**
     * A view that stretches a bitmap into its padded area and draws a white 5 dp frame on top, or
     * no frame when drawBorder is false.
     */
    private static class BorderedImageView extends View {
        private Paint mBorderPaint;
        private int mBorderWidth;
        private Bitmap mBitmap;

        public BorderedImageView(Context context, boolean drawBorder) {
            super(context);

            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setColor(Color.WHITE);
            // 5 dp at density 2 gives a 10 px stroke.
            mBorderWidth = (int)(5 * getResources().getDisplayMetrics().density);
            if (!drawBorder) {
                mBorderWidth = 0;
            }
            mBorderPaint.setStrokeWidth(mBorderWidth);
        }

        /**
         * Does not redraw by itself; the download callback calls invalidate after setting the
         * bitmap.
         */
        public void setBitmap(Bitmap bmp) {
            mBitmap = bmp;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Without mBitmap only the border is drawn. The bitmap is stretched into the padded
            // area, and the stroke is inset by half its width so it stays inside.
            RectF rect = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, null, rect, null);
            }

            canvas.drawRect(getPaddingLeft() + mBorderWidth / 2, getPaddingTop() + mBorderWidth / 2, getWidth() - getPaddingRight() - mBorderWidth / 2, getHeight() - getPaddingBottom() - mBorderWidth / 2, mBorderPaint);
        }
    }

    EditText createEditText(String placeholder, String text, String tag, boolean editable) {
        // Uses the default border mask value that BorderDrawable receives.
        return createEditText(placeholder, text, tag, editable, 32);
    }

    /**
     * The shared factory for editors. It sets a localized hint, text in accent colour, a single
     * line and a 13 dp semi-bold font, and the editor starts non-focusable. Editable ones join
     * mTextEditors and gain focus through their click listener. Every editor refreshes the tracked
     * button when its text changes.
     */
    EditText createEditText(String placeholder, String text, String tag, boolean editable, int borderMask) {
        String s2 = null;
        if (placeholder != null) {
            s2 = StringsLocalizer.localize(placeholder);
        }

        // EditTextBackEvent supplies the touch, back-key and OTP hooks used by the rest of the
        // class.
        final EditText editText = new EditTextBackEvent(getContext());

        editText.setBackground(BorderDrawable.create(getContext(), Color.WHITE, StyleGuide.COLOR.SEPARATOR, borderMask));

        editText.setHint(StyleGuide.formatString(getContext(), s2, "", StyleGuide.COLOR.TEXT_SECONDARY));
        editText.setSingleLine();
        editText.setPadding((int)(10 * mScreenDensity), 0, 0, 0);
        editText.setText(StyleGuide.formatString(getContext(), text, "", StyleGuide.COLOR.TEXT_ACCENT));
        editText.setClickable(editable);
        editText.setTag(tag);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StyleGuide.TEXT_SCALE * 13);

        // Starting non-focusable keeps a tap from raising the keyboard before the click listener
        // runs. The click listener turns touch focus on and shows the keyboard itself.
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);

        // Read-only editors hide the cursor and are not registered, so enableDisableButton does
        // not count them.
        if (!editable) {
            editText.setCursorVisible(false);
        }
        else {
            if (mTextEditors == null) mTextEditors = new ArrayList<EditText>();
            mTextEditors.add(editText);
            // A click turns touch focus on, requests focus and asks for the keyboard with
            // SHOW_IMPLICIT.
            editText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mBlockAnim = false;
                    v.setFocusableInTouchMode(true);
                    v.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }


        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                enableDisableButton();
            }
        });


        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done resets focus and layout through afterKeyboardHide. Returning false lets the
                // default editor action run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    afterKeyboardHide();
                }

                enableDisableButton();

                return false;
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // On focus loss, the reset waits 100 ms and is skipped if another editor gained
                // focus and set mFocusedView in the meantime.
                if (!hasFocus) {
                    mFocusedView = null;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mFocusedView == null) {
                                animateYTo(0);
                            }
                        }
                    }, 100);
                }
                else {
                    ((EditTextBackEvent)v).makeSureEditTextIsVisible();
                    mFocusedView = v;
                }
            }
        });

        return editText;
    }

    /**
     * A 50 dp tall editor inside a row padded by the control margin.
     */
    View createTextField(String placeholder, String text, String tag, boolean editable, HorizontalAlignment align, String imeOption) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(mControlsMargin, 0, mControlsMargin, 0);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(50 * mScreenDensity));
        EditText editText = createEditText(placeholder, text, tag, editable);
        editText.setLayoutParams(layoutParams);

        editText.setPadding((int)(10 * mScreenDensity), 0, (int)(10 * mScreenDensity), 0);

        // The option is a field name of EditorInfo: "ime_action_done" is uppercased to
        // IME_ACTION_DONE. Names that do not resolve are ignored without an error.
        if (imeOption != null) {
            try {
                // The option is given by the name of an EditorInfo constant
                Field f = EditorInfo.class.getField(imeOption.toUpperCase());
                int n = f.getInt(null);
                editText.setImeOptions(n);
            }
            catch (Exception e) {
            }
        }

        if (align == HorizontalAlignment.ALIGN_TO_CENTER) {
            editText.setGravity(Gravity.CENTER);
            editText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }

        // Some tags switch the field's behaviour: PASSWORD masks the text, MAIL sets email input,
        // COUPON asks for capitals in ASCII. COUPON's setImeOptions replaces any option applied
        // above.
        if (tag != null) {
            if (tag.equalsIgnoreCase("PASSWORD")) {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            if (tag.equalsIgnoreCase("MAIL")) {
                editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
            if (tag.equalsIgnoreCase("COUPON")) {
                editText.setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII);
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        }

        linearLayout.addView(editText);

        return linearLayout;
    }

    /**
     * A row with a country-code label, a weighted number editor and an optional action icon,
     * clipped to a rounded rectangle with a 1 dp border.
     */
    View createPhoneNumberField(String placeHolder, final String text, String icon, String tag, final View.OnClickListener listener) {
        final float cornerRadius = mScreenDensity * StyleGuide.CORNER_RADIUS_SMALL;
        final Paint borderPaint = new Paint();
        borderPaint.setColor(StyleGuide.COLOR.SEPARATOR);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(mScreenDensity * 1);
        final Path clipPath = new Path();

        LinearLayout linearLayout = new LinearLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {
                clipPath.reset();
                // The clip and the border are inset by mControlsMargin to match the row's padding,
                // so the rounded shape fits around the children. The border is drawn after
                // restore, so the clip does not cut it.
                clipPath.addRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(), cornerRadius, cornerRadius, Path.Direction.CW);
                clipPath.close();

                canvas.save();
                canvas.clipPath(clipPath);
                super.draw(canvas);
                canvas.restore();

                canvas.drawRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(), cornerRadius, cornerRadius, borderPaint);
            }
        };

        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(mControlsMargin, 0, mControlsMargin, 0);

        // Width 0 with weight 1 gives the editor all the width that the label and icon leave.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, (int)(50 * mScreenDensity));
        layoutParams.weight = 1f;
        EditText editText = createEditText(placeHolder, text, tag, true, 0);
        editText.setLayoutParams(layoutParams);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_PHONE);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setPadding((int)(10 * mScreenDensity), 0, (int)(10 * mScreenDensity), 0);

        // Replaces the background built in createEditText; mask 14 is what the editor gets in this
        // row.
        editText.setBackground(BorderDrawable.create(getContext(), Color.WHITE, StyleGuide.COLOR.SEPARATOR, 14));

        // Replaces createEditText's editor action listener. Done hides the keyboard and reports a
        // click with the editor as the view, so its tag becomes the action. afterKeyboardHide does
        // not run here.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    listener.onClick(v);
                    handled = true;
                }

                return handled;
            }
        });

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams2.weight = 0f;
        Label prefix = new Label(getContext());
        prefix.setLayoutParams(layoutParams2);
        prefix.setGravity(Gravity.CENTER);
        prefix.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        prefix.setBackground(BorderDrawable.create(getContext(), Color.WHITE, StyleGuide.COLOR.SEPARATOR, 27));
        // "+1 " is only the starting text; setCountryCodeLabel below binds the label to the
        // picker.
        prefix.setText(StyleGuide.formatString(getContext(), "+1 "));
        prefix.setClickable(true);
        prefix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                // The picker is shown through the support fragment manager, so the context must be
                // a FragmentActivity.
                mCountryCodePicker.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "COUNTRY");
            }
        });

        // One picker is shared, and each phone field rebinds its label to the newest one.
        if (mCountryCodePicker == null) {
            mCountryCodePicker = new CountryCodePickerController();
        }
        mCountryCodePicker.setCountryCodeLabel((Activity) getContext(), prefix);
        // For text of two or more characters, the code returned by findCountryCodeOfNumber is
        // removed from the front by its length: a two-character code leaves the text from index 2.
        if (text.length() > 1) {
            String locale = mCountryCodePicker.findCountryCodeOfNumber(text);
            if (locale != null) {
                editText.setText(StyleGuide.formatString(getContext(), text.substring(locale.length()), "", StyleGuide.COLOR.TEXT_ACCENT));
            }
        }

        linearLayout.addView(prefix);
        linearLayout.addView(editText);

        if (icon != null) {
            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams((int) (50 * mScreenDensity), ViewGroup.LayoutParams.MATCH_PARENT);
            imageLayoutParams.gravity = Gravity.END;
            imageLayoutParams.weight = 0f;

            ImageView imageView = new ImageView(getContext());
            imageView.setImageDrawable(getTintedDrawable(icon, Color.WHITE));
            // The icon carries the editor's tag, so tapping it reports the same action as pressing
            // Done.
            imageView.setTag(tag);
            imageView.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setLayoutParams(imageLayoutParams);
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    listener.onClick(v);
                }
            });
            linearLayout.addView(imageView);
        }

        return linearLayout;
    }

    /**
     * Builds the side icon of a field. A left icon is 60 dp, TITLE-tinted on a bordered white
     * background; a right icon is 50 dp, white on PRIMARY. It stretches from the top to the
     * editor's bottom, so the editor needs its id before this call. A null listener leaves it not
     * clickable.
     */
    ImageView createIconForTextField(final EditText editText, String icon, String tag, boolean left, final View.OnClickListener listener) {
        Drawable tintedDrawable = getTintedDrawable(icon, left ? StyleGuide.COLOR.TITLE : Color.WHITE);

        int size = left ? 60 : 50;
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams((int) (size * mScreenDensity), RelativeLayout.LayoutParams.MATCH_PARENT);
        imageLayoutParams.addRule(left ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imageLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, editText.getId());

        ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(tintedDrawable);
        imageView.setTag(tag);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setBackgroundColor(left ? Color.WHITE : StyleGuide.COLOR.PRIMARY);
        if (left) {
            // For left icons the plain white background set above is replaced by a bordered one.
            imageView.setBackground(BorderDrawable.create(getContext(), Color.WHITE, StyleGuide.COLOR.SEPARATOR, 11));
        }
        if (listener != null) {
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    listener.onClick(v);
                }
            });
        }

        return imageView;
    }

    /**
     * A six-character one-time code field: monospace 30 sp text on a '*' pattern with a hidden
     * cursor, an action icon on the right and Done reporting the tag as a click.
     */
    View createOTPField(String placeHolder, final String text, String icon, String tag, final View.OnClickListener listener) {
        final float cornerRadius = mScreenDensity * StyleGuide.CORNER_RADIUS_SMALL;
        final Paint borderPaint = new Paint();
        borderPaint.setColor(StyleGuide.COLOR.SEPARATOR);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(mScreenDensity * 1);
        final Path clipPath = new Path();
        RelativeLayout linearLayout = new RelativeLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {
                clipPath.reset();
                clipPath.addRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(), cornerRadius, cornerRadius, Path.Direction.CW);
                clipPath.close();

                canvas.save();
                canvas.clipPath(clipPath);
                super.draw(canvas);
                canvas.restore();

                canvas.drawRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(), cornerRadius, cornerRadius, borderPaint);
            }
        };
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.setPadding(mControlsMargin, 0, mControlsMargin, 0);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (50 * mScreenDensity));
        if (icon != null) {
            // The 50 dp right margin keeps room for the icon so it does not cover the editor.
            layoutParams.setMargins(0, 0, (int) (50 * mScreenDensity), 0);
        }
        EditText editText = createEditText(placeHolder, text, tag, true, 0);
        ((EditTextBackEvent)editText).setOTPMode();
        // The icon's ALIGN_BOTTOM rule needs this id.
        editText.setId(View.generateViewId());
        editText.setLayoutParams(layoutParams);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_NUMBER);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setTypeface(Typeface.MONOSPACE);
        editText.setTextSize(30);
        editText.setText("******");
        editText.setCursorVisible(false);
        editText.setGravity(Gravity.CENTER);

        // Keeps the code at six characters, padding the rest with '*'
        editText.addTextChangedListener(new TextWatcher() {
            CharSequence mOTPText;
            boolean mIgnoreTextChanges;

            {
                mOTPText = editText.getText();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mIgnoreTextChanges) {
                    return;
                }

                // The flag stops the setText call below from running this code again.
                mIgnoreTextChanges = true;
                StringBuilder sb = new StringBuilder();
                // A length of 7 or more means a digit was added to the six-character text. '*' is
                // stripped and the rest is kept: with the caret held at the end, "12****" plus "3"
                // gives "123". Otherwise a character was deleted, and the last digit of the
                // previous value is dropped: "123***" gives "12".
                if (editText.getText().length() >= 7) {
                    sb = new StringBuilder(s.toString().replaceAll("[*]", ""));
                }
                else {
                    sb = new StringBuilder(mOTPText.toString().replaceAll("[*]", ""));
                    if (sb.length() >= 1) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                }
                // Padding and the cut to six keep the pattern fixed: "12" becomes "12****", and a
                // paste that leaves "1234567" becomes "123456".
                while (sb.length() < 6) {
                    sb.append('*');
                }
                mOTPText = sb.substring(0, 6);
                editText.setText(mOTPText);
                mIgnoreTextChanges = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    listener.onClick(v);
                    handled = true;
                }
                return handled;
            }
        });

        // The icon is added before the editor; in a RelativeLayout later children draw on top.
        ImageView icon1 = createIconForTextField(editText, icon, tag, false, listener);
        linearLayout.addView(icon1);
        linearLayout.addView(editText);

        return linearLayout;
    }

    /**
     * An email editor with an optional action icon on the right and a decorative icon on the left,
     * clipped to a rounded rectangle. The editor's side margins are set only when "Icon" is
     * present: 60 dp on the left when a left icon also exists, 50 dp on the right.
     */
    View createEmailField(String placeHolder, String text, String icon, String leftIcon, String tag, HorizontalAlignment align, View.OnClickListener listener) {
        final float cornerRadius = mScreenDensity * StyleGuide.CORNER_RADIUS_SMALL;
        final Paint borderPaint = new Paint();
        borderPaint.setColor(StyleGuide.COLOR.SEPARATOR);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(mScreenDensity * 1);
        final Path clipPath = new Path();
        RelativeLayout linearLayout = new RelativeLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {
                clipPath.reset();
                clipPath.addRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(), cornerRadius, cornerRadius, Path.Direction.CW);
                clipPath.close();

                canvas.save();
                canvas.clipPath(clipPath);
                super.draw(canvas);
                canvas.restore();

                canvas.drawRoundRect(mControlsMargin, 0, canvas.getWidth() - mControlsMargin, canvas.getHeight(), cornerRadius, cornerRadius, borderPaint);
            }
        };
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.setPadding(mControlsMargin, 0, mControlsMargin, 0);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(50 * mScreenDensity));
        if (icon != null) {
            layoutParams.setMargins(leftIcon != null ? (int)(60 * mScreenDensity) : 0, 0, (int)(50 * mScreenDensity), 0);
        }
        EditText editText = createEditText(placeHolder, text, tag, true, 0);
        editText.setId(View.generateViewId());
        editText.setLayoutParams(layoutParams);
        editText.setPadding((int)(10 * mScreenDensity), 0, (int)(10 * mScreenDensity), 0);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        if (align == HorizontalAlignment.ALIGN_TO_CENTER) {
            editText.setGravity(Gravity.CENTER);
        }

        // The keyboard shows Done only when there is an action icon, but the listener below
        // handles Done in either case.
        if (icon != null) {
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    listener.onClick(v);
                    handled = true;
                }
                return handled;
            }
        });

        if (icon != null) {
            linearLayout.addView(createIconForTextField(editText, icon, tag, false, listener));
        }
        if (leftIcon != null) {
            // With a left icon the editor gets border mask 4 instead of the 0 from createEditText.
            editText.setBackground(BorderDrawable.create(getContext(), Color.WHITE, StyleGuide.COLOR.SEPARATOR, 4));
            linearLayout.addView(createIconForTextField(editText, leftIcon, tag, true, null));
        }

        linearLayout.addView(editText);

        return linearLayout;
    }

    public int getTableHeight() {
        // Returns 0 until the list has been measured.
        return mTableView.getMeasuredHeight();
    }

    /**
     * A bullet row: a 50 dp icon column and a transparent Button holding the text. In
     * right-to-left languages the order is reversed and the text takes the spare width. Without a
     * tag the row is not clickable. Any exception gives null.
     */
    View createBullet(String imageName, String text, int color, String tag, View.OnClickListener clickListener) {

        try {
            // A colour of 0 tints the icon with PRIMARY, while the text is still formatted with 0.
            Drawable tintedDrawable = getTintedDrawable(imageName, color == 0 ? StyleGuide.COLOR.PRIMARY : color);

            text = StringsLocalizer.Localize(text);
            // The first "<br>" ends a heading: "Title<br>Body" becomes "<h3>Title</h3>Body".
            if (text.contains("<br>")) {
                text = "<h3>" + text.replaceFirst("<br>", "</h3>");
            }

            final LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setPadding(mControlsMargin, 0, mControlsMargin, 0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.START;

            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams((int) (50 * mScreenDensity), ViewGroup.LayoutParams.WRAP_CONTENT);
            imageLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            ImageView imageView = new ImageView(getContext());
            imageView.setImageDrawable(tintedDrawable);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setLayoutParams(imageLayoutParams);

            Button button = new Button(getContext());
            button.setLinkTextColor(StyleGuide.COLOR.TEXT_BODY);

            button.setAllCaps(false);
            button.setPadding(mControlsMargin, 0, mControlsMargin * 2, 0);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setText(StyleGuide.formatString(getContext(), text, "", color));
            button.setLayoutParams(layoutParams);
            button.setGravity(Gravity.TOP | Gravity.START);

            if (StyleGuide.isRTLLanguage()) {
                imageLayoutParams.gravity = Gravity.START;
                layoutParams.weight = 1;
                linearLayout.addView(button);
                linearLayout.addView(imageView);
                button.setPadding(mControlsMargin * 2, 0, mControlsMargin, 0);
            }
            else {
                linearLayout.addView(imageView);
                linearLayout.addView(button);
            }

            if (tag != null) {
                button.setClickable(true);
                button.setOnClickListener(clickListener);
                button.setTag(tag);
            }

            return linearLayout;
        }
        catch (Exception e) {
            Log.d("memo", e.toString());
            return null;
        }
    }

    /**
     * Lays out buttons or text fields side by side, or stacked when Vertical is set, with equal
     * weights inside a rounded clip and an optional border. Each entry is handled on its own, and
     * an entry whose keys or views fail is skipped with continue.
     */
    View createButtonsTable(JSONObject item, final View.OnClickListener listener) throws Exception {
        JSONArray buttonsArray = null;
        buttonsArray = item.getJSONArray("Buttons");
        int borderColor = item.isNull("BorderColor") ? Color.TRANSPARENT : StyleGuide.stringToColor(item.getString("BorderColor"), Color.TRANSPARENT);
        boolean withSpacers = item.isNull("WithSpaces") ? false : stringToBoolean(item.getString("WithSpaces"));
        boolean wideMargins = item.isNull("WideMargins") ? false : stringToBoolean(item.getString("WideMargins"));
        boolean noSideMargins = item.isNull("NoSideMargins") ? false : stringToBoolean(item.getString("NoSideMargins"));
        boolean vertical = item.isNull("Vertical") ? false : stringToBoolean(item.getString("Vertical"));
        // Any non-null "IconOnTop" value, even "NO", puts icons above the text.
        boolean iconOnTop = !item.isNull("IconOnTop");
        boolean borderPartial = item.isNull("BorderPartial") ? false : stringToBoolean(item.getString("BorderPartial"));

        // Margins start at one control margin, double with WideMargins and become 0 with
        // NoSideMargins, which takes precedence: 30, 60 or 0 px at density 2.
        int margins = mControlsMargin;
        if (wideMargins) {
            margins *= 2;
        }
        if (noSideMargins) {
            margins = 0;
        }
        float radius = mScreenDensity * StyleGuide.CORNER_RADIUS_SMALL;

        final float cornerRadius = radius;
        final Paint borderPaint = new Paint();
        // With a partial border the outer outline is transparent, and only the per-item masks
        // below draw dividers.
        borderPaint.setColor(borderPartial ? Color.TRANSPARENT : borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(mScreenDensity * 1);
        final Path clipPath = new Path();
        final int margins2 = margins;
        LinearLayout masterLinear = new LinearLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {
                clipPath.reset();
                clipPath.addRoundRect(margins2, 0, canvas.getWidth() - margins2, canvas.getHeight(), cornerRadius, cornerRadius, Path.Direction.CW);
                clipPath.close();

                canvas.save();
                canvas.clipPath(clipPath);
                super.draw(canvas);
                canvas.restore();

                canvas.drawRoundRect(margins2, 0, canvas.getWidth() - margins2, canvas.getHeight(), cornerRadius, cornerRadius, borderPaint);
            }
        };
        masterLinear.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        masterLinear.setPadding(margins, 0, margins, 0);
        masterLinear.setBackgroundColor(Color.TRANSPARENT);
        masterLinear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Width 0 with weight 33 each gives every entry an equal share: three entries take a third
        // each.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);

        layoutParams.gravity = Gravity.CENTER;
        layoutParams.weight = 33;

        if (vertical) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.weight = 33;
        }

        for (int n = 0; n < buttonsArray.length(); n++) {

            // The first entry gets mask 15 and later ones 13 when vertical or 14 when horizontal;
            // partial borders use 0 for the first entry, then 2 or 1.
            int borderMask = 15;
            if (buttonsArray.length() > 1 && n > 0) {
                borderMask = vertical ? 13 : 14;
            }
            if (borderPartial) {
                borderMask = (buttonsArray.length() > 1 && n > 0) ? (vertical ? 2 : 1) : 0;
            }

            // The method's item parameter is reused for the current entry from here on.
            item = null;
            boolean isTextField = false;

            try {
                item = buttonsArray.getJSONObject(n);
                String type = item.getString("Type");
                isTextField = type.equalsIgnoreCase("TextField");
            }
            catch (Exception e) {
                continue;
            }

            if (isTextField) {
                String text = ""; boolean editable; String placeholder; String tag;
                try {
                    text = !item.isNull("Text") ? item.getString("Text") : "";
                    editable = item.isNull("Editable") ? true : stringToBoolean(item.getString("Editable"));
                    placeholder = item.getString("Placeholder");
                    tag = item.getString("Tag");
                }
                catch (Exception e) {
                    continue;
                }

                EditText editText = null;
                try {
                    editText = createEditText(placeholder, text, tag, editable, borderMask);
                }
                catch (Exception e) {
                    continue;
                }

                try {
                    editText.setGravity(Gravity.CENTER);
                }
                catch (Exception e) {
                    continue;
                }

                HorizontalAlignment align = null;
                LinearLayout.LayoutParams layoutParams2 = null;
                try {
                    align = item.isNull("Align") ? HorizontalAlignment.ALIGN_TO_CENTER : stringToAlignment(item.getString("Align"));
                    editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    layoutParams2 = new LinearLayout.LayoutParams(0, (int) (50 * mScreenDensity));
                }
                catch (Exception e) {
                    continue;
                }

                try {
                    layoutParams2.gravity = Gravity.CENTER;
                    layoutParams2.weight = 33;

                    if (align == HorizontalAlignment.ALIGN_TO_LEFT) {
                        editText.setPadding(mTextMargin, 0, mTextMargin, 0);
                        editText.setGravity(StyleGuide.isRTLLanguage() ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        editText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                    }

                    editText.setLayoutParams(layoutParams2);
                    masterLinear.addView(editText);
                }
                catch (Exception e) {
                    continue;
                }
            }
            else {

                String tag; int bgColor; int color; int iconColor; boolean extraHigh;
                try {

                    tag = item.isNull("Tag") ? "" : item.getString("Tag");
                    bgColor = item.isNull("BgColor") ? 0 : stringToColor(item.getString("BgColor"));
                    color = item.isNull("Color") ? 0 : stringToColor(item.getString("Color"));
                    // IconColor defaults to the text colour, so one "Color" tints both.
                    iconColor = item.isNull("IconColor") ? color : stringToColor(item.getString("IconColor"));
                    extraHigh = item.isNull("ExtraHigh") ? false : stringToBoolean(item.getString("ExtraHigh"));
                }
                catch (Exception e) {
                    continue;
                }

                Button buttonView = null;
                try {
                    buttonView = new Button(getContext());

                    if (!item.isNull("Icon")) {
                        Drawable tintedDrawable = getTintedDrawable(item.getString("Icon"), iconColor);
                        if (!iconOnTop) {
                            buttonView.setCompoundDrawablesWithIntrinsicBounds(tintedDrawable, null, null, null);

                            if (StyleGuide.isRTLLanguage()) {
                                buttonView.setCompoundDrawablesWithIntrinsicBounds(null, null, tintedDrawable, null);
                            }

                            // Side padding is two margins with text, a quarter margin for an icon
                            // alone (60 or 7 px at 30 px margins). ExtraHigh adds 1.5 margins of
                            // vertical padding, and vertical tables halve the side padding.
                            int pad = (!item.isNull("Text")) ? mControlsMargin * 2 : (int) (mControlsMargin / 4);
                            int verticalPad = 0;
                            if (extraHigh) {
                                verticalPad += mControlsMargin * 1.5;
                            }

                            if (vertical) {
                                pad /= 2;
                                buttonView.setCompoundDrawablePadding((int) (15 * mScreenDensity));
                            }

                            buttonView.setPadding(pad, verticalPad, pad, verticalPad);

                            // An icon without text moves above the empty text so that it sits
                            // centred.
                            if (item.isNull("Text")) {
                                buttonView.setCompoundDrawablesWithIntrinsicBounds(null, tintedDrawable, null, null);
                            }
                        }
                        else {
                            int vPad = (int) (32 * mScreenDensity);
                            buttonView.setCompoundDrawablePadding((int) (10 * mScreenDensity));
                            buttonView.setCompoundDrawablesWithIntrinsicBounds(null, tintedDrawable, null, null);
                            buttonView.setPadding((int) (10 * mScreenDensity), vPad, (int) (10 * mScreenDensity), vPad);
                        }
                    }

                    // A border colour of 0, which includes the TRANSPARENT default, gives a plain
                    // background. Any other colour gives a BorderDrawable with the mask, an
                    // optional 5 dp inset and an optional badge.
                    if (borderColor == 0) {
                        buttonView.setBackgroundColor(bgColor);
                    }
                    else {
                        BorderDrawable drawable = BorderDrawable.create(getContext(), bgColor, borderColor, borderMask);

                        if (borderPartial) {
                            drawable.inset(0, (int) (5 * mScreenDensity), 0, (int) (5 * mScreenDensity));
                        }

                        String badge = item.isNull("Badge") ? null : item.getString("Badge");
                        if (badge != null) {
                            Drawable drawable1 = getTintedDrawable(badge, 0);
                            drawable.addBadge(drawable1);
                        }
                        buttonView.setBackground(drawable);
                    }

                    buttonView.setAllCaps(false);

                    if (!item.isNull("Text")) {
                        buttonView.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize(item.getString("Text")), "", color));
                    }
                    int gravity = StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT;
                    buttonView.setGravity(vertical ? gravity | Gravity.CENTER_VERTICAL : Gravity.CENTER);
                    buttonView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                    buttonView.setLayoutParams(layoutParams);
                    buttonView.setTag(tag);
                    buttonView.setClickable(true);

                    // A "Link" opens through an ACTION_VIEW intent instead of reporting the tag.
                    if (!item.isNull("Link")) {
                        final String linkUrl = item.getString("Link");
                        buttonView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(linkUrl));
                                    getContext().startActivity(intent);
                                } catch (Exception e) {
                                    Log.d("memo", e.toString());
                                }
                            }
                        });
                    }
                    else {
                        buttonView.setOnClickListener(listener);
                    }
                }
                catch (Exception e) {
                    continue;
                }

                try {
                    masterLinear.addView(buttonView);

                    // Without spacers the entry is finished. With spacers its background becomes a
                    // rounded 2 dp shape in bgColor, replacing any border drawable.
                    if (!withSpacers) {
                        continue;
                    }

                    float radius2 = mScreenDensity * 2;

                    float radius3[] = new float[8];
                    radius3[0] = radius2;
                    radius3[1] = radius2;
                    radius3[2] = radius2;
                    radius3[3] = radius2;
                    radius3[4] = radius2;
                    radius3[5] = radius2;
                    radius3[6] = radius2;
                    radius3[7] = radius2;

                    ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radius3, null, null));
                    shapeDrawable.getPaint().setColor(bgColor);
                    buttonView.setBackground(shapeDrawable);


                    int count = buttonsArray.length();
                    // A transparent spacer half a margin wide, with weight 1, follows every entry
                    // except the last by index.
                    if (n < count - 1) {
                        int width = mControlsMargin / 2;
                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
                        layoutParams2.gravity = Gravity.CENTER;
                        layoutParams2.weight = 1;

                        View spaceView = new View(getContext());
                        spaceView.setBackgroundColor(Color.TRANSPARENT);
                        spaceView.setLayoutParams(layoutParams2);
                        masterLinear.addView(spaceView);
                    }
                }
                catch (Exception e) {
                }
            }
        }

        return masterLinear;
    }

    /**
     * A card. A full BACKGROUND_LIGHT fill is drawn first, then a rounded rectangle in BgColor
     * (white by default) with an optional shadow, and the children are clipped to that rectangle.
     * Children are built through createItem with white behind separator labels, and their
     * exceptions reach the caller.
     */
    View createFrame(JSONObject item, View.OnClickListener clickListener) throws Exception {
        int margins = mControlsMargin;
        // 1 dp on top and 3 dp below leave room for the shadow, which falls 1 dp downward.
        int marginTop = (int) (1 * mScreenDensity);
        int marginBottom = (int) (3 * mScreenDensity);
        final int margins3 = margins;
        final int marginsTop = marginTop;
        final int marginsBottom = marginBottom;
        float radius = mScreenDensity * StyleGuide.CORNER_RADIUS_SMALL;
        int color = item.isNull("BgColor") ? Color.WHITE : stringToColor(item.getString("BgColor"));

        final float cornerRadius = radius;
        final int borderColor = color;
        final Paint bgPaint = new Paint();
        bgPaint.setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        bgPaint.setStyle(Paint.Style.FILL);
        final Paint borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.FILL);

        boolean shadow = item.isNull("Shadow") ? true : stringToBoolean(item.getString("Shadow"));
        if (shadow) {
            // A 1 dp blur moved 1 dp down in black with alpha 0x3F, about 25%.
            borderPaint.setShadowLayer(1f * mScreenDensity, 0, 1f * mScreenDensity, 0x3F000000);
        }
        final Path clipPath = new Path();

        LinearLayout masterLinear = new LinearLayout(getContext()) {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), bgPaint);
                canvas.drawRoundRect(margins3, marginsTop, canvas.getWidth() - margins3, canvas.getHeight() - marginsBottom, cornerRadius, cornerRadius, borderPaint);

                clipPath.reset();
                clipPath.addRoundRect(margins3, marginsTop, canvas.getWidth() - margins3, canvas.getHeight() - marginsBottom, cornerRadius, cornerRadius, Path.Direction.CW);
                clipPath.close();

                canvas.save();
                canvas.clipPath(clipPath);
                super.draw(canvas);
                canvas.restore();
            }
        };
        masterLinear.setOrientation(LinearLayout.VERTICAL);
        masterLinear.setPadding(margins, marginTop, margins, marginBottom);
        masterLinear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        JSONArray items = item.getJSONArray("Frame");
        for (int n = 0; n < items.length(); n++) {

            View view = null;
            JSONObject item2 = items.getJSONObject(n);

            view = createItem(item2, Color.WHITE, clickListener);
            if (view != null) {
                masterLinear.addView(view);
            }
        }

        // A software layer is used because setShadowLayer on shapes is drawn only in software on
        // older Android versions with hardware acceleration.
        masterLinear.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The white background is drawn by super.draw inside the rounded clip, so it fills only
        // the card shape.
        masterLinear.setBackgroundColor(Color.WHITE);
        masterLinear.setClipToOutline(true);
        masterLinear.setClipChildren(true);

        return (masterLinear);
    }

    /**
     * Builds a single row of transparent, localized text buttons with weight 33 each, aligned
     * left, right or centred. ExtraSideMargins adds 90 dp on both sides.
     */
    View createTable(ArrayList<String> texts, HorizontalAlignment align, boolean extraSideMargins) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = (new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layoutParams.gravity = StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT;
        if (extraSideMargins) {
            linearLayout.setPadding((int)(90 * mScreenDensity), 0, (int)(90 * mScreenDensity), 0);
        }

        layoutParams.weight = 33;

        for (int n = 0; n < texts.size(); n++) {
            String s = texts.get(n);
            s = StringsLocalizer.Localize(s);

            Button button = new Button(getContext());
            button.setAllCaps(false);
            button.setPadding(mControlsMargin, 0, mControlsMargin, mControlsMargin);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize(s)));
            button.setLayoutParams(layoutParams);
            button.setGravity(Gravity.CENTER_VERTICAL);
            if (align == HorizontalAlignment.ALIGN_TO_CENTER) {
                button.setGravity(Gravity.CENTER);
            }
            else {
                button.setGravity(StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT);
            }

            linearLayout.addView(button);
        }

        return linearLayout;
    }

    /**
     * A row with an optional left icon, a title button filling the row and an action label on the
     * right in bold primary colour. Both buttons carry the same tag and listener, so a tap
     * anywhere reports one action.
     */
    View createTwoComponentsButton(String imageName, String text, int color, final String tag, String style, String action, boolean extraHigh, boolean extraSideMargins, final View.OnClickListener listener) {
        int margins = extraHigh ? (int)(10 * mScreenDensity) : (int)(1 * mScreenDensity);
        int marginH = extraSideMargins ? mControlsMargin * 2 : mControlsMargin;
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setPadding(marginH, margins, marginH, margins);

        if (imageName != null) {
            try {
                int width = (int) (30 * mScreenDensity);
                Drawable tintedDrawable = getTintedDrawable(imageName, StyleGuide.COLOR.PRIMARY);

                width = Math.max(tintedDrawable.getMinimumWidth(), width);

                RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(width + mControlsMargin * 2, RelativeLayout.LayoutParams.MATCH_PARENT);
                imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                ImageView imageView = new ImageView(getContext());
                imageView.setImageDrawable(tintedDrawable);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setLayoutParams(imageLayoutParams);

                relativeLayout.addView(imageView);
            } catch (Exception e) {
            }
        }

        text = StringsLocalizer.Localize(text);
        action = StringsLocalizer.Localize(action);

        String titleString = text;
        // One trailing period is removed from the title: "Email." becomes "Email".
        if (titleString.endsWith(".")) {
            titleString = titleString.substring(0, titleString.length() - 1);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams2.addRule(!StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);

        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(StyleGuide.isRTLLanguage() ? mControlsMargin : 0, 0, StyleGuide.isRTLLanguage() ? 0 : mControlsMargin, 0);
        button.setText(StyleGuide.formatString(getContext(), titleString, style, color));
        button.setLayoutParams(layoutParams);
        button.setGravity(Gravity.CENTER_VERTICAL);
        if (StyleGuide.isRTLLanguage()) {
            button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
        relativeLayout.addView(button);

        Button button2 = new Button(getContext());
        button2.setAllCaps(false);
        button2.setBackgroundColor(Color.TRANSPARENT);
        button2.setPadding(0, 0, 0, 0);
        button2.setText(StyleGuide.formatString(getContext(), action, "b", StyleGuide.COLOR.PRIMARY));
        button2.setLayoutParams(layoutParams2);
        button2.setGravity((StyleGuide.isRTLLanguage() ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        relativeLayout.addView(button2);

        // The id is given after adding, but before the rule that keeps the title to the left of
        // the action, or to the right in right-to-left languages.
        button2.setId(View.generateViewId());

        layoutParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.RIGHT_OF : RelativeLayout.LEFT_OF, button2.getId());
        layoutParams2.addRule(RelativeLayout.ALIGN_TOP, button.getId());
        layoutParams2.addRule(RelativeLayout.ALIGN_BOTTOM, button.getId());

        button2.setTag(tag);
        button2.setClickable(true);
        button2.setOnClickListener(listener);

        button.setTag(tag);
        button.setClickable(true);
        button.setOnClickListener(listener);

        return relativeLayout;
    }

    /**
     * Cuts a bitmap into a circle. An opaque circle is drawn first, then SRC_IN keeps only the
     * bitmap pixels inside it. The radius is half the width, so a square input gives a full
     * circle, and the corners of the ARGB_8888 result are transparent.
     */
    static Bitmap getclip(Bitmap bmp) {
        Bitmap clippedBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(clippedBitmap);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bmp.getWidth()/2, bmp.getHeight()/2, bmp.getWidth()/2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);

        return clippedBitmap;
    }

    /**
     * A clickable row built around a transparent Button that holds the text. The row, not the
     * button, carries the tag and the listener. The icon can sit in a left column, inline before
     * centred text, or on the right or top; a web image can replace the left-column icon after
     * download. A badge wraps the row in a FrameLayout and returns early. Any exception gives
     * null.
     */
    View createGeneralButton(String icon, final String webImage, String text, HorizontalAlignment align, String tag, int iconColor, int textColor, String style, boolean inverse, boolean extraHigh, boolean extraSideMargins, boolean iconOnRight, boolean iconOnTop, String badge, boolean arrow, View.OnClickListener clickListener) {
        try {
            // ExtraHigh adds 16 dp of padding above and below.
            int margins = extraHigh ? (int)(16 * mScreenDensity) : 0;

            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setBackgroundColor(inverse ? StyleGuide.COLOR.PRIMARY : Color.TRANSPARENT);
            linearLayout.setPadding(0, margins, 0, margins);
            linearLayout.setHorizontalGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;

            text = StringsLocalizer.Localize(text);

            int margins2 = mControlsMargin;
            if (extraSideMargins) {
                margins2 *= 2;
            }
            Button button = new Button(getContext());
            button.setAllCaps(false);
            button.setPadding(StyleGuide.isRTLLanguage() ? margins2 : 0, 0, StyleGuide.isRTLLanguage() ? 0 : margins2, 0);
            button.setBackgroundColor(Color.TRANSPARENT);
            // Text with a link (<a>) gets no explicit color
            int textColorFinal = inverse ? Color.WHITE : textColor;
            textColorFinal = text.contains("<a>") ? 0 : textColorFinal;
            button.setText(StyleGuide.formatString(getContext(), text, style, textColorFinal));
            button.setLayoutParams(layoutParams);
            button.setGravity(align == HorizontalAlignment.ALIGN_TO_LEFT ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
            if (align == HorizontalAlignment.ALIGN_TO_LEFT && StyleGuide.isRTLLanguage()) {
                button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            button.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);

            // The left-column icon is used only when the icon is not on the right or top and the
            // text is not centred.
            if (icon != null && !iconOnRight && !iconOnTop && align != HorizontalAlignment.ALIGN_TO_CENTER) {
                Drawable tintedDrawable = getTintedDrawable(icon, inverse ? Color.WHITE : StyleGuide.COLOR.PRIMARY);
                if (iconColor != 0) {
                    tintedDrawable.setTint(iconColor);
                }
                int width = (int)(30 * mScreenDensity);
                width = Math.max(tintedDrawable.getMinimumWidth(), width);
                // Column width is the larger of the icon and 30 dp, plus two margins: at density 2
                // a 48 px icon gives max(48, 60) + 60 = 120 px.
                width = (mControlsMargin * 2) + width;
                LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);

                ImageView imageView = new ImageView(getContext());
                imageView.setImageDrawable(tintedDrawable);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setLayoutParams(imageLayoutParams);

                // In right-to-left languages the icon follows the text, and the text takes the
                // spare width.
                if (StyleGuide.isRTLLanguage()) {
                    layoutParams.weight = 1;
                    linearLayout.addView(button);
                    linearLayout.addView(imageView);
                }
                else {
                    linearLayout.addView(imageView);
                    linearLayout.addView(button);
                }

                // The downloaded image is scaled to a square of the column width without its
                // margins, then cut to a circle.
                final int width2 = width - mControlsMargin * 2;
                final Handler handler = new Handler();
                final ImageView ImageView2 = imageView;
                if (webImage != null && webImage.length() > 0) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bitmap bmp = BitmapFactory.decodeStream(new URL(webImage).openStream());
                                bmp = Bitmap.createScaledBitmap(bmp, width2, width2, true);
                                final Bitmap clip = getclip(bmp);
                                handler.post(new Runnable() {
                                    public void run() {
                                        ImageView2.setImageBitmap(clip);
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("Error", e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                }
            }
            else {
                // Without a left column the whole row gets the side margins.
                linearLayout.setPadding(mControlsMargin, margins, mControlsMargin, margins);
                linearLayout.addView(button);
            }

            // Centred text gets the icon inline through an ImageSpan over "abc", which replaces
            // the button text. iconColor is not applied on this path.
            if (icon != null && !iconOnRight && !iconOnTop && align == HorizontalAlignment.ALIGN_TO_CENTER) {
                linearLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                Drawable drawable = getTintedDrawable(icon, StyleGuide.COLOR.PRIMARY);
                SpannableString spannableString = new SpannableString("abc  ");
                spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                CharSequence concat = TextUtils.concat(spannableString, StyleGuide.formatString(getContext(), text, style, inverse ? Color.WHITE : textColor));
                button.setText(concat);
                linearLayout.setPadding(mControlsMargin, (int) (5 * mScreenDensity), mControlsMargin, (int) (5 * mScreenDensity));
            }

            // The button itself is not clickable, so taps fall through to the row, which has the
            // tag and the ripple.
            button.setClickable(false);
            linearLayout.setTag(tag);
            linearLayout.setClickable(true);
            linearLayout.setOnClickListener(clickListener);
            // The row's current background becomes the ripple content, and the BACKGROUND_LIGHT
            // mask keeps the ripple inside the row.
            linearLayout.setBackground(new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK), linearLayout.getBackground(), new ColorDrawable(StyleGuide.COLOR.BACKGROUND_LIGHT)));

            // An icon on the right goes on the left in right-to-left languages; an icon on top
            // centres the text under it.
            if (iconOnRight || iconOnTop) {

                Drawable drawable = getTintedDrawable(icon, inverse ? Color.WHITE : StyleGuide.COLOR.PRIMARY);
                button.setPadding(0, 0, 0, 0);

                if (iconOnRight) {
                    button.setCompoundDrawablePadding(mControlsMargin);
                    if (StyleGuide.isRTLLanguage()) {
                        button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    }
                    else {
                        button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    }
                }
                else {
                    button.setGravity(Gravity.CENTER);
                    button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    button.setCompoundDrawablePadding((int) (8 * mScreenDensity));
                }
            }

            // The arrow replaces any compound icon set above and points with the text direction.
            if (arrow) {
                button.setCompoundDrawablePadding(0);
                if (icon == null) {
                    button.setPadding(0, 0, 0, 0);
                }

                if (StyleGuide.isRTLLanguage()) {
                    button.setCompoundDrawablesWithIntrinsicBounds(getTintedDrawable("action/arrow_left", inverse ? Color.WHITE : StyleGuide.COLOR.PRIMARY), null, null, null);
                }
                else {
                    button.setCompoundDrawablesWithIntrinsicBounds(null, null, getTintedDrawable("action/arrow_right", inverse ? Color.WHITE : StyleGuide.COLOR.PRIMARY), null);
                }
            }

            if (badge != null) {
                FrameLayout frameLayout = new FrameLayout(getContext());
                ImageView imageView = new ImageView(getContext());
                Drawable drawable = getTintedDrawable(badge, 0);
                imageView.setImageDrawable(drawable);
                imageView.setPadding(0, (int)(-2 * mScreenDensity), (int)(-2 * mScreenDensity), 0);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

                frameLayout.addView(linearLayout);
                frameLayout.addView(imageView);

                if (StyleGuide.isRTLLanguage()) {
                    ((IconFactory.IconDrawable)drawable).setFlipHorz(true);
                    imageView.setPadding((int)(-2 * mScreenDensity), (int)(-2 * mScreenDensity), 0, 0);
                    imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
                }

                return frameLayout;
            }

            // An empty tag leaves the row not clickable. createLinkButton passes "__" so that its
            // rows stay clickable.
            if (tag.length() == 0) {
                linearLayout.setClickable(false);
            }
            // Only the path without a badge gets this elevation.
            linearLayout.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.BUTTON_RAISED, getContext()));

            return linearLayout;
        }
        catch (Exception e) {
            Log.d("memo", e.toString());
            return null;
        }
    }

    /**
     * A read-only field: a square icon, a button showing the placeholder or the text, and, when
     * text exists, a clear icon that reports TagForClear. A 10 dp separator row follows. A
     * failure, such as a null icon, gives null.
     */
    View createStaticTextField(String icon, String placeholder, String text, String tag, String tagForClear, View.OnClickListener listener) {
        try {
            RelativeLayout relativeLayout = new RelativeLayout(getContext());
            relativeLayout.setBackgroundColor(Color.WHITE);
            relativeLayout.setPadding(0, 0, 0, 0);

            Drawable tintedDrawable = getTintedDrawable(icon, StyleGuide.COLOR.ELEMENT);
            int width = (int) (40 * mScreenDensity);
            width = Math.max(tintedDrawable.getMinimumWidth(), width);
            // The icon square is the larger of the icon and 40 dp, plus two margins: 80 + 60 = 140
            // px at density 2.
            width = (mControlsMargin * 2) + width;

            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(width, width);
            imageLayoutParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
            imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            ImageView imageView = new ImageView(getContext());
            imageView.setPadding(0, 0, 0, 0);
            imageView.setImageDrawable(tintedDrawable);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setLayoutParams(imageLayoutParams);
            relativeLayout.addView(imageView);

            imageView.setId(View.generateViewId());


            String placeholderText = StringsLocalizer.Localize(placeholder);
            Button button = new Button(getContext());
            button.setAllCaps(false);
            button.setPadding(StyleGuide.isRTLLanguage() ? mControlsMargin : 0, 0, StyleGuide.isRTLLanguage() ? 0 : mControlsMargin, 0);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setGravity(Gravity.CENTER_VERTICAL);
            button.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            relativeLayout.addView(button);

            button.setTag(tag);
            button.setClickable(true);
            button.setOnClickListener(listener);

            // Width 0 with side rules stretches the button between the icon and either the far
            // edge or the clear icon.
            RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, imageView.getId());
            buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

            // Without text the placeholder is shown in ELEMENT colour and the button reaches the
            // edge.
            if (text == null || text.length() == 0) {
                buttonLayoutParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
                button.setText(StyleGuide.formatString(getContext(), placeholderText, "", StyleGuide.COLOR.ELEMENT));
            }
            else {
                Drawable clearDrawable = getTintedDrawable("item/field/cancel", StyleGuide.COLOR.ELEMENT);
                int width2 = (int) (30 * mScreenDensity);
                width2 = Math.max(clearDrawable.getMinimumWidth(), width2);
                width2 = (mControlsMargin * 2) + width2;

                RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(width2, width2);
                imageViewLayoutParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
                imageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                ImageView clearImageView = new ImageView(getContext());
                clearImageView.setImageDrawable(clearDrawable);
                clearImageView.setScaleType(ImageView.ScaleType.CENTER);
                clearImageView.setLayoutParams(imageViewLayoutParams);
                clearImageView.setId(View.generateViewId());
                relativeLayout.addView(clearImageView);
                clearImageView.setClickable(true);
                clearImageView.setTag(tagForClear);
                clearImageView.setOnClickListener(listener);

                buttonLayoutParams.addRule(StyleGuide.isRTLLanguage() ? RelativeLayout.RIGHT_OF : RelativeLayout.LEFT_OF, clearImageView.getId());

                // INVISIBLE hides the clear icon but keeps its space, so the text does not move.
                if (tagForClear.equalsIgnoreCase("")) {
                    clearImageView.setVisibility(View.INVISIBLE);
                }

                button.setText(StyleGuide.formatString(getContext(), text, "", StyleGuide.COLOR.TEXT_ACCENT));
            }


            button.setLayoutParams(buttonLayoutParams);

            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams masterLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            relativeLayout.setLayoutParams(masterLayoutParams);

            linearLayout.addView(relativeLayout);

            SeperatorView seperator = new SeperatorView(getContext(), true, false, Color.TRANSPARENT);
            seperator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (10 * mScreenDensity)));
            linearLayout.addView(seperator);

            return linearLayout;
        }
        catch (Exception e) {
            Log.d("memo", e.toString());
            return null;
        }
    }

    public void addCustomView(View view, boolean sidePadding, boolean addSpace, int height, boolean atBottom) {
        addCustomView(view, sidePadding, addSpace, height, atBottom, false);
    }

    public void setOnScrollListener (View.OnScrollChangeListener listener) {
        // The scroll listener is set only on API 23 and later, where setOnScrollChangeListener
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mScrollView != null) {
                mScrollView.setOnScrollChangeListener(listener);
            }
        }
    }

    public int getViewScrollY() {
        if (mScrollView != null) {
            return mScrollView.getScrollY();
        }

        return 0;
    }

    public void setScrollViewHorzPadding(int horzPadding) {
        // Stored so that refreshContent applies the same padding after a rebuild.
        mScrollViewHorzPadding = horzPadding;

        if (mScrollView != null) {
            mScrollView.setPadding(horzPadding, mScrollView.getPaddingTop(), horzPadding, mScrollView.getPaddingBottom());
        }
    }

    /**
     * Inserts a caller's view into the list with a fixed height in pixels, at the top or the
     * bottom. A space added with a top view is inserted at index 0 after it, so the space ends
     * above the view. The separator is always appended at the end of the list.
     */
    public void addCustomView(View view, boolean sidePadding, boolean addSpace, int height, boolean atBottom, boolean withSeperator) {
        if (sidePadding) {
            view.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        }

        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        // Turns on the scroll-offset adjustment in onLayout.
        mApplyStrangeScrollFix = true;

        if (!atBottom) {
            mTableView.addView(view, 0);
            if (addSpace) {
                View spaceView = new View(getContext());
                spaceView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mControlsMargin));
                mTableView.addView(spaceView, 0);
            }
        } else {
            mTableView.addView(view);
        }

        if (withSeperator) {
            SeperatorView seperator = new SeperatorView(getContext(), true, false, Color.TRANSPARENT);
            seperator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (10 * mScreenDensity)));
            mTableView.addView(seperator);
        }
    }

    /**
     * Adds a 56 dp bar pinned to the top, raised to app-bar elevation. Its close and save icons
     * report "CLOSE" and "SAVE" through the listener. The title is not clickable; it is centred
     * with 60 dp side padding when an icon shows and 5 dp otherwise. Errors are logged and leave
     * the screen without a bar.
     */
    private void addTitleBar(String text, boolean primaryColor, boolean showClose, boolean showSave, boolean alignToLeft, View.OnClickListener clickListener) {
        try {
            FrameLayout layout = new FrameLayout(getContext());
            int height = UIUtils.dpToPxi(56, getContext());

            mHasToolbar = true;

            mToolbarColor = primaryColor ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.BACKGROUND_LIGHT;
            layout.setBackgroundColor(mToolbarColor);
            layout.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.APP_BAR, getContext()));

            FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            if (showClose) {
                Drawable closeIcon = getTintedDrawable("item/controllers/close", primaryColor ? Color.WHITE :StyleGuide.COLOR.TITLE);
                int width1 = Math.max(closeIcon.getMinimumWidth(), (int)(30 * mScreenDensity));
                width1 += mControlsMargin * 2;
                FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(width1, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
                ImageView imageView = new ImageView(getContext());
                imageView.setPadding(0, 0, 0, 0);
                imageView.setImageDrawable(closeIcon);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setLayoutParams(imageLayoutParams);
                layout.addView(imageView);
                imageView.setTag("CLOSE");
                imageView.setClickable(true);
                imageView.setOnClickListener(clickListener);
            }
            if (showSave) {
                Drawable saveIcon = getTintedDrawable("navigation/top_bar/done_stroke", primaryColor ? Color.WHITE : StyleGuide.COLOR.TITLE);
                int width2 = Math.max(saveIcon.getMinimumWidth(), (int)(30 * mScreenDensity));
                width2 += mControlsMargin * 2;
                FrameLayout.LayoutParams imageLayoutParams2 = new FrameLayout.LayoutParams(width2, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
                ImageView imageView2 = new ImageView(getContext());
                imageView2.setPadding(0, 0, 0, 0);
                imageView2.setImageDrawable(saveIcon);
                imageView2.setScaleType(ImageView.ScaleType.CENTER);
                imageView2.setLayoutParams(imageLayoutParams2);
                layout.addView(imageView2);
                imageView2.setTag("SAVE");
                imageView2.setClickable(true);
                imageView2.setOnClickListener(clickListener);
            }

            text = StringsLocalizer.Localize(text);

            final Button button = new Button(getContext());
            button.setAllCaps(false);
            button.setPadding(0, 0, 0, 0);
            button.setBackgroundColor(Color.TRANSPARENT);

            int extraPadding = (int)(5 * mScreenDensity);
            if (showClose || showSave) {
                extraPadding = (int)(60 * mScreenDensity);
            }

            button.setPadding(extraPadding, 0, extraPadding, 0);
            button.setSingleLine();
            SpannableString str = new SpannableString(text);
            StyleGuide.Style.SCREEN_TITLE.apply(str, primaryColor ? Color.WHITE : StyleGuide.COLOR.TITLE);
            button.setText(str);
            button.setLayoutParams(buttonLayoutParams);
            button.setGravity(Gravity.CENTER);
            button.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            button.setClickable(false);

            // Left alignment applies only without a close button, since that button takes the left
            // edge; the title gets 15 dp left and 24 dp top padding.
            if (alignToLeft && !showClose) {
                button.setPadding((int)(15 * mScreenDensity), (int)(24 * mScreenDensity), extraPadding, 0);
                button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                button.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));
            }

            // The title goes in at index 0, so the icons added earlier draw above it.
            layout.addView(button, 0);

            // A light bar gets a 1 dp separator at its bottom edge to set it apart from the
            // content.
            if (!primaryColor) {
                View seperator = new View(getContext());
                seperator.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * mScreenDensity), Gravity.BOTTOM));
                seperator.setBackgroundColor(StyleGuide.COLOR.SEPARATOR);
                layout.addView(seperator);
            }

            layout.setId(View.generateViewId());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layout.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams scrollViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The new params drop every earlier rule, the BELOW rule for a top view included;
            // onLayout then moves the scroll view below the title and any top view.
            mScrollView.setLayoutParams(scrollViewLayoutParams);

            mTitleView = layout;

            addView(layout);
        }
        catch (Exception e) {
            Log.d("memo", e.toString());
        }
    }

    public int getToolbarColor() {
        return (mToolbarColor);
    }

    public boolean hasToolbar() {
        return (mHasToolbar);
    }

    public void scrollToBottom() {
        // Posted so that the scroll runs after layout changes still pending.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(mScrollView.FOCUS_DOWN);
            }
        });
    }

    public void scrollToTop() {
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Searches only inside the scroll view, so title, top and bottom views are not found.
     */
    public View findInnerViewWithTag(Object tag) {
        return (mScrollView.findViewWithTag(tag));
    }

    /**
     * Gets an icon from IconFactory, tints it unless color is 0, and sets its bounds to its
     * intrinsic size. CenteredImageSpan reads those bounds for its width and position.
     */
    Drawable getTintedDrawable(String imageName, int color) {
        Drawable tintedDrawable = IconFactory.getIconDrawable(imageName);

        if (color != 0) {
            tintedDrawable.setTint(color);
        }

        int height = tintedDrawable.getIntrinsicHeight();

        tintedDrawable.setBounds(0, 0, tintedDrawable.getIntrinsicWidth(), height);
        return tintedDrawable;
    }

    //This class makes sure that the image is always centered to the text.
    //This way, when there is a small text and a tall image, the text will be centralized inside the image.
    public class CenteredImageSpan extends ImageSpan {
        /**
         * Kept separately so that getSize and draw read the same drawable and its bounds.
         */
        private Drawable mDrawableRef;
        public CenteredImageSpan(Drawable b) {
            super(b);
            mDrawableRef = b;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
            Rect rect = mDrawableRef.getBounds();

            if (fontMetricsInt != null) {
                Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
                fontMetricsInt.ascent = pfm.ascent;
                fontMetricsInt.descent = pfm.descent;
                fontMetricsInt.top = pfm.top;
                fontMetricsInt.bottom = pfm.bottom;
            }

            return rect.right;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable drawable = mDrawableRef;
            canvas.save();

            int height=drawable.getIntrinsicHeight();
            int dh1 = paint.getFontMetricsInt().ascent;
            int dh2 = paint.getFontMetricsInt().descent;

            int transY1 = bottom - drawable.getBounds().bottom;
            int transY = transY1 + (height - dh2 + dh1)/2;

            canvas.translate(x, transY + (int)(0.1 * dh1));

            drawable.draw(canvas);
            canvas.restore();
        }

    }

    /**
     * Null becomes an empty string, and each double quote gets a backslash: a"b becomes a\"b.
     * Backslashes already in the text are left as they are.
     */
    public static String safeString(String s) {

        if (s == null) return "";

        s = s.replace("\"", "\\\"");
        return s;
    }

    void animateYTo(int newY) {
    }
}
