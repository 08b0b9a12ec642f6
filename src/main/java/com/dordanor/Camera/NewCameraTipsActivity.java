/*
 * Shows a step-by-step tips dialog, one tip per step, driven by the camera_new_tips.json asset.
 * The asset holds a "Title" format and a "Tips" array. mStep indexes that array. onCreateView
 * parses the asset, wires the controls and calls loadStep. The forward listener and onBack change
 * mStep and call loadStep again, which rebuilds the page for the new index. Going past the last
 * tip dismisses the dialog.
 */
package com.dordanor.Camera;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dordanor.Application;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorButton;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;

import java.util.LinkedList;
import java.util.List;

import lib.photomyne.miniappsbase.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCameraTipsActivity extends DordanorDialogFragment {

	/**
	 * Asset file name; it must hold a "Tips" array or the dialog closes itself on creation.
	 */
	private static final String TIPS_ASSET = "camera_new_tips.json";

	/**
	 * Zero-based index into mTipsArr for the tip on screen.
	 */
	private int mStep = 0;
	/**
	 * Step label format from the asset's "Title", filled with the one-based step number.
	 */
	private String mStepStr;
	private JSONArray mTipsArr;
	/**
	 * Views added for the current step through the assets provider, kept so the next loadStep can
	 * remove them.
	 */
	private List<View> mStepSpecificViews = new LinkedList<>();

	private ImageView mBgImage;
	private TextView mTitleView;
	private Label mStepView;
	private ImageView mBackBtn;
	private DordanorButton mBeginBtn;
	private DrawableView mContinueArrow;
	private ConstraintLayout mContainer;

	public NewCameraTipsActivity() {
		super();
	}

	public NewCameraTipsActivity(DialogInterface.OnDismissListener onDismissListener) {
		super();
		setOnDismissListener(onDismissListener);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.camera_new_tip, container, false);

		mContainer = v.findViewById(R.id.container);

		// load tips json
		final String json = AssetsUtils.loadJsonFromAssets(Application.get(), TIPS_ASSET);

		try {
			// A missing asset becomes an empty object, so getJSONArray throws, mTipsArr stays null
			// and the dialog is dismissed below.
			final JSONObject jsonObj = json != null ? new JSONObject(json) : new JSONObject();
			mStepStr = jsonObj.optString("Title");
			mTipsArr = jsonObj.getJSONArray("Tips");

		} catch (JSONException je) {
			Log.w("NewCameraTipsActivity", " Unable to load tips json: " + je.getMessage());
			je.printStackTrace();
		}

		// With no tips there is nothing to show, so the dialog closes and no view is returned.
		if (mTipsArr == null) {
			dismiss();
			return null;
		}

		mBgImage = v.findViewById(R.id.background);
		mStepView = v.findViewById(R.id.step);
		mTitleView = v.findViewById(R.id.title);
		mBeginBtn = v.findViewById(R.id.beginBtn);
		mBeginBtn.setText(StringsLocalizer.localize("Let's begin"));
		mBeginBtn.setElevation(getResources().getDimension(R.dimen.elevation_tip_btn));
		mContinueArrow = v.findViewById(R.id.next_arrow);
		mContinueArrow.setDrawable(IconFactory.getIconDrawable("navigation/top_bar/continue"));
		// One listener serves both the arrow and the begin button; only one of them is visible at
		// a time, chosen in loadStep.
		View.OnClickListener nextListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mStep++;
				// On the last step (index length - 1) a tap moves the index past the end, which
				// closes the dialog instead of loading a step.
				if (mStep >= mTipsArr.length())
					NewCameraTipsActivity.this.dismiss();
				else loadStep();
			}
		};
		mContinueArrow.setOnClickListener(nextListener);
		mBeginBtn.setOnClickListener(nextListener);
		mBackBtn = v.findViewById(R.id.back);
		mBackBtn.setImageDrawable(IconFactory.getIconDrawable("navigation/back"));
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NewCameraTipsActivity.this.onBack();
			}
		});

		loadStep();

		return v;
	}

	private void loadStep() {
		// Removes the previous step's extra views first; otherwise views from every visited step
		// would pile up in mContainer.
		for (View v : mStepSpecificViews)
			mContainer.removeView(v);
		mStepSpecificViews.clear();
		// There is no earlier step on the first one, so the back button is hidden there.
		mBackBtn.setVisibility(mStep == 0 ? View.GONE : View.VISIBLE);
		final JSONObject obj = mTipsArr.optJSONObject(mStep);
		// A missing or non-object entry leaves the screen as it is after the cleanup above.
		if (obj == null) return;

		mBgImage.setImageResource(AssetsUtils.getDrawableIdFromName(getContext(), obj.optString("Image")));

		// ------- prepare texts ------------

		// update step title
		mStepView.setText(StringsLocalizer.localize(mStepStr, mStep + 1));

		// update title
		final String title = obj.optString("Text", "");
		final String titleArg = obj.optString("TextArg", "");
		updateTitle(StringsLocalizer.localize(title, titleArg));

		// On the last tip the begin button replaces the arrow; for example, with 3 tips this
		// happens at mStep 2.
		if (mStep == mTipsArr.length() - 1) {
			mBeginBtn.setVisibility(View.VISIBLE);
			mContinueArrow.setVisibility(View.GONE);
		}
		else {
			mBeginBtn.setVisibility(View.GONE);
			mContinueArrow.setVisibility(View.VISIBLE);
		}

		// The provider may add views to mContainer and must record them in mStepSpecificViews so
		// they are removed on the next step.
		Application.get().getAssetsProvider().setUpCameraTipStage(Application.get(), mStep, mContainer, mStepSpecificViews);
	}

	/**
	 * Passes the text through the localizer once more, rewrites <b> tags as <r> and formats the
	 * result in the "h2" style.
	 */
	private void updateTitle(String str) {
		str = StringsLocalizer.localize(str);
		str = str.replaceAll("<b>", "<r>");
		str = str.replaceAll("</b>", "</r>");
		CharSequence text = StyleGuide.formatString(Application.get(), str, "h2", 0);

		mTitleView.setText(text);
	}

	/**
	 * Steps back one tip when possible; on step 0 it changes nothing, and it returns true in every
	 * case.
	 */
	@Override
	protected boolean onBack() {
		if (mStep > 0) {
			mStep--;
			loadStep();
		}
		return true;
	}
}
