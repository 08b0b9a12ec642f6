/*
 * Lays out the camera screen's white bottom strip: a shutter button in the center, a square
 * saved-picture thumbnail against the right padding edge and an "Import" label at the left padding
 * edge. onMeasure gives the thumbnail an exact square of getPreviewSize() and gives the label that
 * same height at its natural width. onLayout then centers both vertically and keeps the label from
 * reaching the shutter.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.Application;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

public class BottomStripView extends ViewGroup {

	private static final float PADDING_DP = 20;
	private static final float PREVIEW_SIZE_DP = 48;
	private static final float FLASH_SIZE_DP = 30;
	/**
	 * Generated once when the class loads, so every strip gives its thumbnail the same id for
	 * lookups elsewhere.
	 */
	public static int THUMB_VIEW_ID = View.generateViewId();


	private ShutterButton mCaptureButton;
	private Label mImportButton;

	private SavedPictureView mSavedPictureView;

	public BottomStripView(Context context, boolean needsRebuish) {
		super(context);

		// padding
		int padding = UIUtils.dpToPxi(PADDING_DP, context);
		setPadding(padding, 0, padding, 0);

		// capture button
		mCaptureButton = new ShutterButton(context);
		addView(mCaptureButton);

		// saved picture button
		mSavedPictureView = new SavedPictureView(context);
		mSavedPictureView.setId(THUMB_VIEW_ID);
		addView(mSavedPictureView);

		// mImportButton
		mImportButton = new Label(context);
		mImportButton.setStyle(StyleGuide.Style.ITEM);
		mImportButton.setColor(StyleGuide.COLOR.TITLE);
		mImportButton.setGravity(Gravity.CENTER);
		mImportButton.setText(StringsLocalizer.localize("Import"));
		addView(mImportButton);
		// INVISIBLE rather than GONE keeps the label measured and laid out, only not drawn or
		// clickable.
		if (needsRebuish || Application.get().isMiniApp()) {
			getImportButton().setVisibility(View.INVISIBLE);
		}

		// General
		setBackgroundColor(Color.WHITE);
		setClipToPadding(false);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// mCaptureButton
		mCaptureButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// mSavedPictureView
		int previewSize = getPreviewSize();
		mSavedPictureView.measure(MeasureSpec.makeMeasureSpec(previewSize, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(previewSize, MeasureSpec.EXACTLY));
		// Width is left unspecified here because onLayout caps the label's right edge afterwards.
		mImportButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(previewSize, MeasureSpec.EXACTLY));
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getWidth();
		int height = getHeight();

		// Layout mCaptureButton at center
		UIUtils.layoutCenterInParent(mCaptureButton);

		// Layout mSavedPictureView
		int width1 = mSavedPictureView.getMeasuredWidth();
		int height1 = mSavedPictureView.getMeasuredHeight();
		int left1 = width - getPaddingRight() - width1;
		// For example, a 300 px strip and a 144 px thumbnail give a top of 78.
		float top1 = (float)(height - height1) / 2;
		mSavedPictureView.layout(left1, Math.round(top1), left1 + width1, Math.round(top1) + height1);

		// Layout mImportButton
		int left2 = getPaddingLeft();
		// Reuses the thumbnail height because the label was measured to that same height.
		float top2 = (float)(height - height1) / 2;
		// The right edge is the smaller of the label's natural end and the shutter's left minus
		// the left padding. With padding 60, width 400 and shutter left 420, the label ends at
		// 360, so a long translation is cut off.
		mImportButton.layout(left2, Math.round(top2), Math.min(left2 + mImportButton.getMeasuredWidth(), mCaptureButton.getLeft() - getPaddingLeft()), Math.round(top2) + height1);
	}

	public ShutterButton getCaptureButton() {
		return mCaptureButton;
	}

	public SavedPictureView getSavedPictureView() {
		return mSavedPictureView;
	}

	public Label getImportButton() {
		return mImportButton;
	}


	public int getPreviewSize() {
		return UIUtils.dpToPxi(PREVIEW_SIZE_DP, getContext());
	}

}
