/*
 * Bottom bar that switches between a hint label and a raised confirm button depending on how many
 * items are selected. A ConfirmActionProvider, set through setProvider, decides for a given count
 * whether confirming is allowed and which texts to show. update passes the count to it, sets the
 * text of the label that will show and cross-fades the two labels. MinMaxConfirmActionProvider
 * supplies the rule and hint texts for a minimum and optional maximum photo count, leaving the
 * confirm text to subclasses.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

public class ConfirmBar extends FrameLayout {

	private Label mConfirmLabel;
	private Label mEmptyLabel;
	private ConfirmActionProvider mProvider;

	/* *************************************************************************
	 * Initialization
	 * ************************************************************************/

	public ConfirmBar(Context context) {
		super(context);
		init();
	}

	public ConfirmBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ConfirmBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// White background bordered in the separator color, with height from the bottom bar
		// dimension and bottom gravity so it sits along the parent's bottom edge.
		setBackground(BorderDrawable.create(getContext(), Color.WHITE, StyleGuide.COLOR.SEPARATOR, 2));
		FrameLayout.LayoutParams mainLayout = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				(int)getContext().getResources().getDimension(R.dimen.bottom_bar_height));
		mainLayout.gravity = Gravity.BOTTOM;
		setLayoutParams(mainLayout);
		// Consume all touches so they don't reach views underneath the bar
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch (View v, MotionEvent event) {
				return true;
			}
		});

		int horizPad = (int)getContext().getResources().getDimension(R.dimen.bottom_bar_padding);
		setPadding(horizPad, getPaddingTop(), horizPad, getPaddingBottom());

		// Both labels are centered in the same spot; the alpha cross-fade in updateConfirm decides
		// which one is seen.
		mEmptyLabel = new Label(getContext());
		mEmptyLabel.setStyle(StyleGuide.Style.ITEM);
		mEmptyLabel.setColor(StyleGuide.COLOR.PRIMARY);
		mEmptyLabel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mEmptyLabel.setGravity(Gravity.CENTER);
		addView(mEmptyLabel);

		mConfirmLabel = new Label(getContext());
		mConfirmLabel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mConfirmLabel.setStyle(StyleGuide.Style.H3);
		mConfirmLabel.setColor(Color.WHITE);
		int horizPadding = UIUtils.dpToPxi(40, getContext());
		int vertPadding = UIUtils.dpToPxi(15, getContext());
		mConfirmLabel.setPadding(horizPadding, vertPadding, horizPadding, vertPadding);
		UIUtils.dpToPx(50, getContext());
		mConfirmLabel.setBackground(new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK), getContext().getDrawable(R.drawable.gradient_btn_bg), null));
		// Starts hidden and, further down, unclickable, so only the hint shows until an update
		// activates the button.
		mConfirmLabel.setAlpha(0);
		mConfirmLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The provider is read at click time, so setProvider also replaces the action;
				// with no provider or no callback the click does nothing.
				OnClickListener callback = mProvider == null ? null : mProvider.getCallback();
				if (callback != null) {
					callback.onClick(v);
				}
			}
		});
		mConfirmLabel.setClickable(false);
		mConfirmLabel.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.BUTTON_RAISED, getContext()));
		addView(mConfirmLabel);
	}

	private void setEmptyText(String text) {
		mEmptyLabel.setText(text);
	}

	private void setConfirmText(String text) {
		mConfirmLabel.setText(text);
	}

	public void setProvider(ConfirmActionProvider provider) {
		mProvider = provider;
	}

	/**
	 * setProvider must have been called first. Only the label about to become visible gets new
	 * text, and the other keeps its old text while it fades out.
	 */
	public void update(int selected) {
		boolean active = mProvider.isActive(selected);
		if (active) {
			setConfirmText(mProvider.getConfirmText(selected));
		} else {
			setEmptyText(mProvider.getEmptyText(selected));
		}
		updateConfirm(active);
	}

	private void updateConfirm(boolean active) {
		DecelerateInterpolator interpolator = new DecelerateInterpolator();

		float confirmAlpha = active ? 1 : 0;
		// 100 ms cross-fade: the button fades with deceleration while the hint fades the opposite
		// way with acceleration.
		mConfirmLabel.animate().alpha(confirmAlpha).setDuration(100).setInterpolator(interpolator);
		mEmptyLabel.animate().alpha(1 - confirmAlpha).setDuration(100).setInterpolator(new AccelerateInterpolator());

		// Clickability switches at once rather than after the fade, so a fading-out button stops
		// taking clicks immediately.
		mConfirmLabel.setClickable(active);
	}

	/**
	 * Replaces only the left and right padding, keeping the current top and bottom.
	 */
	public void setConfirmHorizontalPadding(int horizontalPadding) {
		int topPad = mConfirmLabel.getPaddingTop();
		int bottomPad = mConfirmLabel.getPaddingBottom();
		mConfirmLabel.setPadding(horizontalPadding, topPad, horizontalPadding, bottomPad);
	}

	/**
	 * The callback is fixed at construction; subclasses map a selection count to an active state
	 * and the two texts.
	 */
	public abstract static class ConfirmActionProvider {
		private final OnClickListener mCallback;
		protected ConfirmActionProvider(View.OnClickListener callback) {
			mCallback = callback;
		}
		public abstract boolean isActive(int selected);
		public abstract String getEmptyText(int selected);
		public abstract String getConfirmText(int selected);
		public View.OnClickListener getCallback() { return mCallback; }
	}

	public abstract static class MinMaxConfirmActionProvider extends ConfirmActionProvider {
		private final int mMinSelection;
		private final int mMaxSelection;

		/**
		 * Localized once per provider instance; the plural forms take the count through %d.
		 */
		private final String mMissingPhotoSingular = StringsLocalizer.Localize("Select at least 1 photo");
		private final String mSelectSinglePhoto = StringsLocalizer.Localize("Select 1 photo");
		private final String mMissingPhotos = StringsLocalizer.Localize("Select at least %d photos");
		private final String mTooMuchPhotos = StringsLocalizer.Localize("Select up to %d photos");

		protected MinMaxConfirmActionProvider(View.OnClickListener callback, int minSelectedPhotos, int maxSelectedPhotos) {
			super(callback);
			mMinSelection = minSelectedPhotos;
			mMaxSelection = maxSelectedPhotos;
		}

		protected MinMaxConfirmActionProvider(View.OnClickListener callback, int minSelectedPhotos) {
			// A maximum of Integer.MAX_VALUE leaves only the lower bound in effect.
			this(callback, minSelectedPhotos, Integer.MAX_VALUE);
		}

		@Override
		public boolean isActive(int selected) {
			// Both bounds are inclusive: with min 2 and max 5, counts 2 through 5 are active.
			return selected >= mMinSelection && selected <= mMaxSelection;
		}

		@Override
		public String getEmptyText(int selected) {
			// The exact-one rule is checked first: with min and max both 1, a count of 0 or 2
			// gives the single-photo text.
			if(mMaxSelection == 1 && mMinSelection == 1 && selected != 1)
				return mSelectSinglePhoto;
			// Below the minimum, min 3 with 1 selected formats the text with 3, while min 1 uses
			// the singular text.
			if(selected < mMinSelection)
				return mMinSelection > 1 ? String.format(mMissingPhotos, mMinSelection) : mMissingPhotoSingular;
			// Above the maximum, max 5 with 7 selected formats the up-to text with 5.
			if(selected > mMaxSelection)
				return String.format(mTooMuchPhotos, mMaxSelection);
			// Reached only for an in-range count, when update shows the confirm button instead of
			// this text.
			return mMissingPhotoSingular;
		}
	}
}
