/*
 * Lays out an album header with a title, a tag description below it, and a sync indicator aligned
 * to the description's bottom at the trailing edge. Measuring records the full content height as
 * mMaxHeight, which getMaxHeight exposes. Layout accepts any height down to 0, clamps child
 * bottoms to that height and hides any child whose top no longer fits. At height 0 the header
 * stops clipping and shows a shadow below its edge instead. Taps on the texts and the sync
 * indicator go to callbacks.
 */
package com.dordanor.Album;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dordanor.BaseMainActivity;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.BaseLayout;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.SyncIndicator;
import com.dordanor.Views.UIUtils;

public class HeaderView extends BaseLayout {

    /**
     * Used both as the gap beside the sync indicator and as the side margin of the texts.
     */
    private static final float SYNC_PAD_DP = 14f;
    private static final float TEXT_PAD_DP = 2;
    /**
     * Space above the title; doubled, it is the total vertical padding counted in mMaxHeight.
     */
    private static final float VERTICAL_PAD = 11.2f;

    private final Label mFullTitleLabel;
    private final TextView mDescriptionLabel;
    private final SyncIndicator mSyncView;
    private final View mShadowView;
    /**
     * Content height from the last measure pass; it is 0 before the first pass.
     */
    private int mMaxHeight;
    private ActionCallbacks mActionCallbacks;

    public interface ActionCallbacks {
        void onSelectPhotos(boolean addPlus);
        void onTakePhoto();
        void onSave();
        void onPhotoReorder();
        void onEditDetails();
        void onToolbarBack();
        void selectAllPhotos();
        void onSharePhotos();
    }

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        setClipToPadding(true);
        setClipToOutline(true);
        setClipChildren(true);
        setWillNotDraw(true);

        mFullTitleLabel = new Label(context);
        mFullTitleLabel.setStyle(StyleGuide.Style.H5);
        mFullTitleLabel.setColor(StyleGuide.COLOR.TITLE);
        mFullTitleLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both texts open detail editing, so setActionCallbacks must be called before the
                // first tap.
                mActionCallbacks.onEditDetails();
            }
        });
        addView(mFullTitleLabel);

        mDescriptionLabel = new TextView(context);
        mDescriptionLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mActionCallbacks.onEditDetails();
            }
        });
        addView(mDescriptionLabel);

        mSyncView = new SyncIndicator(context);
        // The hosting context must be a BaseMainActivity, because subscribing casts it to call
        // gotoAccountController.
        mSyncView.setSubscribeCallback(new SyncIndicator.SubscribeCallback() {
            @Override
            public void onSubscribe() {
                ((BaseMainActivity) getContext()).gotoAccountController("CLOUD_ICON", true, null);
            }
        });
        addView(mSyncView);

        // The shadow stays a child only while the header is collapsed; onLayout removes it and
        // adds it back.
        mShadowView = UIUtils.createShadowView(context, GradientDrawable.Orientation.TOP_BOTTOM);
        addView(mShadowView);
    }

    public void setActionCallbacks(ActionCallbacks actionCallbacks) {
        mActionCallbacks = actionCallbacks;
    }

    public boolean onBackPressed() {
        // Never consumes the back press.
        return false;
    }

    public int getMinHeight() {
        return 0;
    }

    public int getMaxHeight() {
        // A gone header takes no space; otherwise this returns the height from the last measure
        // pass.
        if (this.getVisibility() == GONE) return 0;
        return mMaxHeight;
    }

    public void setText(String fullTitle, Spannable textWithTags, boolean hasNonDefaultTags, boolean showRecordIndication) {
        // The title gets the record icon when showRecordIndication is set, otherwise the edit icon
        // when hasNonDefaultTags is set, otherwise no icon.
        IconFactory.IconDrawable editIcon = hasNonDefaultTags ? IconFactory.getIconDrawable("action/edit_album", StyleGuide.COLOR.TITLE) : null;
        IconFactory.IconDrawable recordIcon = showRecordIndication ? IconFactory.getIconDrawable("action/record_indication_album", StyleGuide.COLOR.TITLE) : editIcon;

        UIUtils.addDrawableToText(mFullTitleLabel, fullTitle, recordIcon);
        mDescriptionLabel.setText(textWithTags);

        // New text changes mMaxHeight, so a fresh measure is requested.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Context context = getContext();
        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (mShadowView != null) {
            mShadowView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UIUtils.dpToPxi(3, context), MeasureSpec.EXACTLY));
        }

        mSyncView.measureToFit();

        int syncPadPx = UIUtils.dpToPxi(SYNC_PAD_DP, getContext());
        int endPadPx = UIUtils.dpToPxi(SYNC_PAD_DP, context);
        // The width minus three side pads and the indicator. For example, at 3x density 14 dp is
        // 42 px, so a 1080 px header with a 90 px indicator gives 1080 - 42 - 90 - 84 = 864 px.
        int labelMaxWidth = width - syncPadPx - mSyncView.getMeasuredWidth() - endPadPx * 2;
        mFullTitleLabel.measure(MeasureSpec.makeMeasureSpec(labelMaxWidth, MeasureSpec.AT_MOST),  MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mDescriptionLabel.measure(MeasureSpec.makeMeasureSpec(labelMaxWidth, MeasureSpec.AT_MOST),  MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Adds the title, the description, the 2 dp gap and 22.4 dp of top plus bottom padding,
        // converted in one step.
        mMaxHeight = mFullTitleLabel.getMeasuredHeight() + mDescriptionLabel.getMeasuredHeight()
                + UIUtils.dpToPxi(TEXT_PAD_DP, context)
                + UIUtils.dpToPxi(VERTICAL_PAD * 2, context);
        // AT_MOST keeps the header from growing past its content even when the parent offers more
        // space.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        Context context = getContext();

        // When collapsed to 0, clipping is turned off so the shadow, laid out just below the
        // bottom edge, can draw outside the bounds. Any other height clips again and drops the
        // shadow.
        if (height == getMinHeight()) {
            if (mShadowView != null) {
                setClipToOutline(false);
                setClipToPadding(false);
                setClipChildren(false);
                if (mShadowView.getParent() == null) {
                    addView(mShadowView);
                }
                mShadowView.layout(0, height, width, height + mShadowView.getMeasuredHeight());
            }
        }
        else {
            setClipToPadding(true);
            setClipChildren(true);
            setClipToOutline(true);
            removeView(mShadowView);
        }

        int padPx = UIUtils.dpToPxi(SYNC_PAD_DP, context);
        int leftPadPx = UIUtils.dpToPxi(SYNC_PAD_DP, getContext());

        int labelTopPx = UIUtils.dpToPxi(VERTICAL_PAD, context);
        int labelTopBottom = labelTopPx + mFullTitleLabel.getMeasuredHeight();
        // Bottoms are clamped to the current height, so a partly collapsed header cuts the text
        // off at its edge.
        mFullTitleLabel.layout(leftPadPx, labelTopPx, leftPadPx + mFullTitleLabel.getMeasuredWidth(), Math.min(labelTopBottom, height));

        int textTopPx = labelTopBottom + UIUtils.dpToPxi(TEXT_PAD_DP, context);
        int textLabelBottom = textTopPx + mDescriptionLabel.getMeasuredHeight();
        mDescriptionLabel.layout(mFullTitleLabel.getLeft(), textTopPx, mFullTitleLabel.getLeft() + mDescriptionLabel.getMeasuredWidth(), Math.min(textLabelBottom, height));

        // The indicator sits at the right pad, with its bottom aligned to the description's
        // bottom.
        mSyncView.layout(width - padPx - mSyncView.getMeasuredWidth(), textTopPx + mDescriptionLabel.getMeasuredHeight() - mSyncView.getMeasuredHeight(), width - padPx, textTopPx + mDescriptionLabel.getMeasuredHeight());

        // A child whose top is at or below the current height is set to GONE; at height 0 the
        // title and description are always hidden, since both start below the top padding.
        updateVisibilityForView(mFullTitleLabel, height);
        updateVisibilityForView(mDescriptionLabel, height);
        updateVisibilityForView(mSyncView, height);

        // Right-to-left languages lay both texts out again, right-aligned against the indicator's
        // side gap and with unclamped bottoms. The indicator keeps its right-side place, and
        // visibility stays as computed in the pass above.
        if (StyleGuide.isRTLLanguage()) {
            int position = width - padPx * 2 - mSyncView.getMeasuredWidth();
            mFullTitleLabel.layout(position - mFullTitleLabel.getMeasuredWidth(), labelTopPx, position, labelTopPx + mFullTitleLabel.getMeasuredHeight());
            mDescriptionLabel.layout(position - mDescriptionLabel.getMeasuredWidth(), textTopPx, position, textTopPx + mDescriptionLabel.getMeasuredHeight());
        }
    }

    public boolean shouldShowShortTitle() {
        // True once the title no longer fits the current height, as decided during onLayout.
        return mFullTitleLabel.getVisibility() == GONE;
    }

    private void updateVisibilityForView(View view, int headerViewBottom) {
        int visible = view.getTop() < headerViewBottom ? VISIBLE : GONE;
        view.setVisibility(visible);
    }

    public SyncIndicator getSyncView() {
        return mSyncView;
    }
}
