/*
 * Draws a list of drawables stacked in list order within one set of bounds, so later entries paint
 * over earlier ones. On each draw, icon drawables are scaled into the bounds by their own scale
 * type, while others fill the bounds. Any per-drawable Margins from marginsForDrawable then shift
 * the edges. Margins live in a map keyed by drawable, which is cleared whenever the list is
 * replaced, and changing a Margins invalidates this drawable.
 */
package com.dordanor.Views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.dordanor.Utilities.IconFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CompositeDrawable extends Drawable {

	/**
	 * Reused for every child on every draw to avoid allocating a Rect per frame; setBounds copies
	 * its values.
	 */
	private Rect mAllPurposeRect = new Rect();
	private List<Drawable> mDrawableList;
	/**
	 * Looked up by drawable object; marginsForDrawable creates entries lazily.
	 */
	private final HashMap<Drawable, Margins> mMargins = new HashMap<>();
	public CompositeDrawable(List<Drawable> drawableList) {
		mDrawableList = drawableList;
	}

	public CompositeDrawable() {
		this((List<Drawable>)null);
	}

	public CompositeDrawable(Drawable... drawables) {
		this(drawables == null ? null : Arrays.asList(drawables));
	}

	public List<Drawable> getDrawableList() {
		return mDrawableList;
	}

	public void setDrawableList(List<Drawable> drawableList) {
		mDrawableList = drawableList;
		// Margins belong to the previous drawables, so they are dropped with the old list.
		mMargins.clear();
		invalidateSelf();
	}

	public void setDrawables(Drawable... drawables) {
		setDrawableList(Arrays.asList(drawables));
	}

	@Override
	public void draw(Canvas canvas) {
		if (mDrawableList != null) {
			final Rect bounds = getBounds();
			for (Drawable d : mDrawableList) {
				final Rect rect = mAllPurposeRect;
				if (d instanceof IconFactory.IconDrawable)
				{
					final IconFactory.IconDrawable id = ((IconFactory.IconDrawable) d);
					// Starts from the icon's intrinsic size, then scaleInRect fits it into the
					// bounds according to the icon's scale type.
					rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					UIUtils.scaleInRect(bounds.left, bounds.top, bounds.right, bounds.bottom, rect,
							id.getScaleType());
				}
				else {
					rect.set(bounds);
				}
				final Margins margins = mMargins.get(d);
				// Each value is added to its edge. Margins of 4, 4, -4, -4 inset the child by 4 on
				// every side, while positive right or bottom values push those edges outward.
				if (margins != null) {
					rect.left += margins.getLeft();
					rect.top += margins.getTop();
					rect.right += margins.getRight();
					rect.bottom += margins.getBottom();
				}
				d.setBounds(rect);
				d.draw(canvas);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// Forwarded to the children present now and not stored here, so drawables in a later list
		// keep their own alpha.
		if (mDrawableList != null)
			for (Drawable d : mDrawableList)
				d.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		if (mDrawableList != null)
			for (Drawable d : mDrawableList)
				d.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Always translucent, whatever the children report.
		return PixelFormat.TRANSLUCENT;
	}

	public List<Drawable> getDrawables() {
		return mDrawableList == null ? null : Collections.unmodifiableList(mDrawableList);
	}

	@Override
	public int getIntrinsicWidth() {
		// Largest child intrinsic width. A null or empty list gives 0, and children reporting -1
		// for no size never go below the starting 0.
		if (mDrawableList == null)
			return 0;
		int result = 0;
		for (Drawable d : mDrawableList)
			result = Math.max(d.getIntrinsicWidth(), result);
		return result;
	}

	@Override
	public int getIntrinsicHeight() {
		if (mDrawableList == null)
			return 0;
		int result = 0;
		for (Drawable d : mDrawableList)
			result = Math.max(d.getIntrinsicHeight(), result);
		return result;
	}

	@Override
	public int getMinimumWidth() {
		if (mDrawableList == null)
			return 0;
		int result = 0;
		for (Drawable d : mDrawableList)
			result = Math.max(d.getMinimumWidth(), result);
		return result;
	}

	@Override
	public int getMinimumHeight() {
		if (mDrawableList == null)
			return 0;
		int result = 0;
		for (Drawable d : mDrawableList)
			result = Math.max(d.getMinimumHeight(), result);
		return result;
	}

	/**
	 * Returns the stored Margins for this drawable or stores a new zeroed one, so callers can
	 * adjust it in place and see the change on the next draw.
	 */
	public Margins marginsForDrawable(Drawable d) {
		Margins margins = mMargins.get(d);
		if (margins == null) {
			margins = new Margins();
			mMargins.put(d, margins);
		}
		return margins;
	}

	/**
	 * Inner (non-static) class, so each change can call invalidateSelf on the owning drawable.
	 */
	public class Margins {
		private int mLeft;
		private int mTop;
		private int mRight;
		private int mBottom;

		public Margins(int left, int top, int right, int bottom) {
			mLeft = left;
			mTop = top;
			mRight = right;
			mBottom = bottom;
		}

		public Margins() {
			this(0, 0, 0, 0);
		}

		public int getLeft() {
			return mLeft;
		}

		public void setLeft(int left) {
			set(left, mTop, mRight, mBottom);
		}

		public int getTop() {
			return mTop;
		}

		public void setTop(int top) {
			set(mLeft, top, mRight, mBottom);
		}

		public int getRight() {
			return mRight;
		}

		public void setRight(int right) {
			set(mLeft, mTop, right, mBottom);
		}

		public int getBottom() {
			return mBottom;
		}

		public void setBottom(int bottom) {
			set(mLeft, mTop, mRight, bottom);
		}

		/**
		 * Every setter funnels here so that any change triggers a redraw; the constructors set the
		 * fields without invalidating.
		 */
		public void set(int left, int top, int right, int bottom) {
			mLeft = left;
			mTop = top;
			mRight = right;
			mBottom = bottom;
			invalidateSelf();
		}

		public void set(int leftRight, int topBottom) {
			set(leftRight, topBottom, leftRight, topBottom);
		}

		public void set(int leftRightTopBottom) {
			set(leftRightTopBottom, leftRightTopBottom, leftRightTopBottom, leftRightTopBottom);
		}
	}
}
