/*
 * Shows a card with an icon, a block of formatted text and a close button, and measures and
 * positions all three by hand instead of relying on a parent layout. The warning flag, the current
 * text and the icon's drawable type all feed updateColors, which rebuilds the background, the text
 * spans and the icon tint, then requests a new layout. Any setter that changes one of these inputs
 * goes through updateColors, so the next measure pass sees the new icon size and text height.
 * Pressing close logs an event, deletes the card by its key through the cloud uploader and asks
 * the attached container to refresh.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.base.R;

public class TopCardView extends BaseLayout {

    private static final float PAD_X_DP = 15;
    private static final float PAD_Y_DP = 8;

    private final DrawableView mIconView;
    private final TextView mTextView;
    private final DrawableView mCloseBtn;
    private boolean mIsWarning;
    private String mKey;
    private String mLink;
    private CharSequence mText;
    private UIUtils.TopCardContainer mTopCardContainer;

    public TopCardView(Context context) {
        this(context, null);
    }

    public TopCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TopCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mIconView = new DrawableView(context);
        mIconView.setScaleType(UIUtils.ScaleType.AspectFit);
        addView(mIconView);

        mTextView = new TextView(context);
        addView(mTextView);

        // The close icon starts out tinted with the secondary text color; updateColors only
        // retints IconDrawable instances held by the icon view, so this tint is never changed.
        IconFactory.IconDrawable closeDrawable = IconFactory.getIconDrawable("action/close_top_card", StyleGuide.COLOR.TEXT_SECONDARY);
        mCloseBtn = new DrawableView(context);
        mCloseBtn.setDrawable(closeDrawable);
        int phi = UIUtils.dpToPxi(12f, context);
        mCloseBtn.setPadding(phi, phi, phi, phi);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // These rules only hold if the layout honors them; onLayout below places the button itself
        // at the top-right corner.
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        mCloseBtn.setLayoutParams(lp);
        addView(mCloseBtn);

        setClipToPadding(false);

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getKey supplies "Unknown" when no key was set, so the delete call never receives
                // null.
                EventLogger.logEvent("TOP_CARD_SKIPPED");
                CloudUploader.getInstance().deleteTopCard(getKey());
                if (mTopCardContainer != null) {
                    mTopCardContainer.updateTopCard();
                }
            }
        });

        if (StyleGuide.isRTLLanguage()) {
            mTextView.setGravity(Gravity.RIGHT);
        }

        setWarning(false);
        int hPad = UIUtils.dpToPxi(23f, context);
        int vPad = UIUtils.dpToPxi(23f, context);
        // The same 23dp is used on all four sides, which sets the padding that onMeasure and
        // onLayout read back.
        setPadding(hPad, vPad, hPad, vPad);

        setElevation(Application.get().getResources().getDimension(R.dimen.topcard_elevation));
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /**
     * A BitmapDrawable gets the larger 72dp size, and any other drawable gets 42dp. Swapping the
     * drawable therefore changes the measured size, which is why updateColors ends by requesting a
     * layout.
     */
    private int getIconSize() {
        boolean isRoundBitmap = mIconView.getDrawable() instanceof BitmapDrawable;

        float iconSizeDp = isRoundBitmap ? 72f : 42f;
        return UIUtils.dpToPxi(iconSizeDp, getContext());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Context context = getContext();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();

        int iconSize = getIconSize();
        int spec = MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY);
        mIconView.measure(spec, spec);

        int noSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The close button is measured unconstrained, so its size is its drawable plus the 12dp
        // padding set in the constructor.
        mCloseBtn.measure(noSpec, noSpec);

        int xPad = UIUtils.dpToPxi(PAD_X_DP, context);
        // The text gets whatever width is left on the row. For example, with width 1080, icon 126,
        // left padding 69, close button 120 and xPad 45, the result is 1080-126-69-120-90 = 675
        // px, used as an AT_MOST limit.
        int textWidth = width - mIconView.getMeasuredWidth() - paddingLeft - mCloseBtn.getMeasuredWidth() - 2 * xPad;
        int textSpec = MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mTextView.measure(textSpec, heightSpec);

        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int height;
        if (modeHeight == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {

            // When the height is not fixed by the parent, the card is as tall as the taller of the
            // icon and the text, plus the top and bottom padding.
            int wordsHeight = Math.max(mIconView.getMeasuredHeight(), mTextView.getMeasuredHeight()) + paddingTop + paddingBottom;
            height = wordsHeight;
        }

        setMeasuredDimension(width, height);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int xPad = UIUtils.dpToPxi(PAD_X_DP, getContext());
        int xTextStart;

        // This left-side placement is kept for left-to-right text; the RTL branch lays the icon
        // out again against the right padding.
        mIconView.layout(paddingLeft, paddingTop, paddingLeft + mIconView.getMeasuredWidth(), paddingTop + mIconView.getMeasuredHeight());

        if (StyleGuide.isRTLLanguage()) {
            mIconView.layout(width - paddingRight - mIconView.getMeasuredWidth(), paddingTop, width - paddingRight,
                    paddingTop + mIconView.getMeasuredHeight());


            // In RTL the text ends xPad to the left of the icon, so its start is found by
            // subtracting the text's measured width.
            xTextStart = mIconView.getLeft() - xPad - mTextView.getMeasuredWidth();
        } else {
            xTextStart = mIconView.getRight() + xPad;
        }

        // place text
        mTextView.layout(xTextStart, paddingTop, xTextStart + mTextView.getMeasuredWidth(),
                paddingTop + mTextView.getMeasuredHeight());

        // The close button ignores padding and sits flush against the top-right corner of the
        // card.
        mCloseBtn.layout(width - mCloseBtn.getMeasuredWidth(), 0, width, mCloseBtn.getMeasuredHeight());

    }

    public void setBitmap(Bitmap bitmap) {
        mIconView.setBitmap(bitmap);
        // The oval outline, together with clip-to-outline, crops the bitmap icon to a circle the
        // size of the view.
        mIconView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        mIconView.setClipToOutline(true);
        updateColors();
    }

    public void setIconDrawable(Drawable drawable) {
        mIconView.setDrawable(drawable);
        // Clearing the outline provider undoes the circular crop that setBitmap applied.
        mIconView.setOutlineProvider(null);
        updateColors();
    }

    public void setWarning(boolean isWarning) {
        // The colors are only rebuilt when the flag actually changes.
        if (mIsWarning != isWarning) {
            mIsWarning = isWarning;
            updateColors();
        }
    }

    /**
     * The text must not be null, because toString is called on it. The replaceAll calls use
     * regular expressions, although these patterns contain no special characters. Every h3 opening
     * tag becomes the title color and item markup, and every closing tag also appends a brs tag,
     * all for StyleGuide.formatString to read.
     */
    public void setText(CharSequence text) {
        String repStr = "<h3>";
        String newVal = "<color=title><item>";
        String unBreakableStr = text.toString().replaceAll(repStr, newVal);
        repStr = "</h3>";
        newVal = "</item></color><brs>";
        unBreakableStr = unBreakableStr.toString().replaceAll(repStr, newVal);

        if (mText != unBreakableStr) {
            mText = unBreakableStr;
            updateColors();
        }
    }

    private void updateColors() {
        final boolean warning = mIsWarning;
        setBackgroundColor(warning ? StyleGuide.COLOR.PRIMARY : Color.WHITE);

        setTouchIndicator(warning ? 0x03 : 0x07);

        // In a warning, the text is formatted with white as its color; otherwise it is passed 0.
        Spannable text = StyleGuide.formatString(getContext(), mText, warning ? Color.WHITE : 0);
        // In the mini app, outside the warning state, body-colored spans are switched to the
        // secondary text color.
        if (!warning && Application.get().isMiniApp()) {

            for (StyleGuide.CustomTypefaceSpan span1 : text.getSpans(0, text.length(), StyleGuide.CustomTypefaceSpan.class)) {
                if (span1.getColor() == StyleGuide.COLOR.TEXT_BODY) {
                    span1.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
                }
            }
        }
        mTextView.setText(text);

        Drawable drawable = mIconView.getDrawable();
        // Only IconDrawable icons are tinted and aspect-fit; any other drawable, such as a bitmap,
        // is aspect-filled into its square.
        if (drawable instanceof IconFactory.IconDrawable) {
            drawable.setTint(warning ? Color.WHITE : StyleGuide.COLOR.PRIMARY);
            mIconView.setScaleType(UIUtils.ScaleType.AspectFit);
        } else {
            mIconView.setScaleType(UIUtils.ScaleType.AspectFill);
        }

        requestLayout();
    }

    /**
     * Falls back to "Unknown" when no key was set.
     */
    public String getKey() {
        return mKey == null ? "Unknown" : mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public void setTopCardContainer(UIUtils.TopCardContainer container) {
        mTopCardContainer = container;
    }

    //-----------------------------------------------------------
    // Overrides
    //-----------------------------------------------------------

    @Override
    public void setEnabled(boolean enabled) {
        // The close button is enabled and disabled along with the card, so a disabled card cannot
        // be dismissed.
        super.setEnabled(enabled);
        mCloseBtn.setEnabled(enabled);
    }

}
