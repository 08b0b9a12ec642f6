/*
 * Shows camera tips as swipeable pages in a ViewPager, read from the camera_tips.json asset. Each
 * page is a NataliTaliMemo built from the memos/tip_memo.json template, filled with that tip's
 * title, text and media. A DotsView below the pager marks the current page, and a close button
 * dismisses the dialog. If the asset can't be loaded or parsed, the dialog dismisses itself but
 * still returns its inflated view.
 */
package com.dordanor.CameraNew;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraTipsDialog extends DordanorDialogFragment {



	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.camera_tips_layout, container, false);
		final Context ctx = inflater.getContext();

		final HashMap<String, String> hashMap = new HashMap<>();
		// Pairs the <BACKLIGHT_TIP> key with a localized sentence; the map is passed to the loader
		// along with the asset name.
		hashMap.put("<BACKLIGHT_TIP>", StringsLocalizer.localize("Create a backlight source on your computer with %@", "<b>studio.example/backlight</b>"));
		final String json = AssetsUtils.loadJsonFromAssets(getActivity(), "camera_tips.json", hashMap);

		// Dismisses without state loss on failure, yet still returns the view, because
		// onCreateView must return a view.
		if (json == null) {
			Log.w("CameraTipsDialog", "Unable to load tips json!");
			dismissAllowingStateLoss();
			return v;
		}
		// load tips json
		final JSONArray arr;
		final String titleFormat;
		try {
			final JSONObject jsonObj = new JSONObject(json);

			arr = jsonObj.getJSONArray("Tips");
			titleFormat = jsonObj.getString("Title");
		}
		catch (JSONException e) {
			Log.w("CameraTipsDialog", "Unable to load tips json! Exception:" + e.getMessage());
			dismissAllowingStateLoss();
			return v;
		}

		final ViewPager pager = v.findViewById(R.id.pager);
		// Pages are created lazily from the parsed array, one per tip.
		final PagerAdapter pagerAdapter = new PagerAdapter(){

			@Override
			public int getCount() {
				return arr.length();
			}

			@NonNull
			@Override
			public Object instantiateItem(@NonNull ViewGroup collection, int position) {
				final JSONObject obj = arr.optJSONObject(position);
				// An entry that isn't an object falls through to a memo built from an empty
				// string.
				String json = "";
				if (obj != null) {
					// Page heading is the shared title format filled with the one-based page
					// number, so position 0 shows 1.
					final String title = StringsLocalizer.localize(titleFormat, position + 1);
					String tip = obj.optString("Tip", "");
					// When a tip has its own title, the text is wrapped as an h5 heading, line
					// breaks and the localized tip; without one, the raw tip text is used.
					if (!obj.isNull("Title")) {
						final String tipTitle = StringsLocalizer.localize(obj.optString("Title"));
						tip = String.format("<h5>%s</h5><br><brs>%s", tipTitle, StringsLocalizer.localize(tip));
					}
					String mediaType = "Video";
					// Video is used unless the "Video" key is missing or null, in which case
					// "Image" is used as both the key and the media type.
					if (obj.isNull("Video")) mediaType = "Image";
					final String media = obj.optString(mediaType);
					final String captions = obj.optString("Captions");

					// Template arguments in order: heading, tip text, media type twice, media
					// value, captions.
					json = AssetsUtils.loadJsonFromAssets(ctx,
							"memos/tip_memo.json",
							title, tip, mediaType, mediaType, media, captions);

				}
				// Memo actions are ignored on these pages.
				final NataliTaliMemo memo = new NataliTaliMemo(ctx, json, new NataliTaliMemo.OnActionListener() {
					@Override
					public void onAction(String actionTag) {

					}
				});

				int margin = (int) ctx.getResources().getDimension(R.dimen.default_margin);
				// Only the horizontal padding is set to default_margin; the memo's own top and
				// bottom padding is kept.
				memo.setPadding(margin, memo.getPaddingTop(), margin, memo.getPaddingBottom());

				((ViewPager) collection).addView(memo, 0);

				return memo;
			}

			@Override
			public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view) {
				((ViewPager) collection).removeView((View) view);
			}

			@Override
			public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
				// Each page object is the view itself, so the check is an identity comparison.
				return view == object;
			}
		};
		pager.setAdapter(pagerAdapter);

		// dots
		final DotsView dotsView = v.findViewById(R.id.dots);
		dotsView.setDotsCount(arr.length());
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Sets the field directly and redraws; before any page change the field is 0, so
				// the first dot is highlighted.
				dotsView.mSelectedDot = position;
				dotsView.invalidate();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// close button
		ImageView closeButton = v.findViewById(R.id.close_button);
		closeButton.setImageDrawable(IconFactory.getIconDrawable("item/controllers/close", StyleGuide.COLOR.TITLE));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		// Animations are overridden before super.onActivityCreated runs.
		overrideAnimations(R.style.fadeSlideBottomAnimations);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		final Dialog dialog = getDialog();
		final Window window = dialog != null ? dialog.getWindow() : null;
		if (window != null) window.setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
	}

	/**
	 * Draws a horizontal row of dots, one per page, filling the dot at index mSelectedDot in the
	 * primary color.
	 */
	public static class DotsView extends View {

		private Paint mDotPaint, mSelectedDotPaint;
		private int mDotsCount, mSelectedDot;

		public DotsView(Context context) {
			super(context);
			init();
		}

		public DotsView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public DotsView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			init();
		}

		private void init() {
			mSelectedDotPaint = new Paint();
			mSelectedDotPaint.setColor(StyleGuide.COLOR.PRIMARY);
			mDotPaint = new Paint();
			mDotPaint.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
		}

		public void setDotsCount(int count) {
			mDotsCount = count;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float radius = UIUtils.dpToPx(8.0F, getContext());
			// Centres the row. With width 300 px, radius 16 px and 3 dots: xOffset = (300 - 64) /
			// 2 + 16 = 134. The dots then land at x 118, 150 and 182, so the middle dot sits at
			// width / 2.
			float xOffset = ((float) getWidth() - (2 * radius * (mDotsCount - 1))) / 2 + radius;
			int y = getHeight() / 2;

			for (int i = 0; i < mDotsCount; i++) {
				// Each dot has half the step radius and is drawn one radius up and left of the
				// running offset; a count of 0 draws nothing.
				canvas.drawCircle(xOffset - radius, y - radius, radius / 2f, (i == mSelectedDot) ? mSelectedDotPaint : mDotPaint);
				xOffset += radius * 2;
			}
		}
	}
}
