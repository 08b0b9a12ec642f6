/*
 * Grid adapter that shows one thumbnail per AnnotatedQuad in a list it holds by reference. It
 * reuses recycled thumb views and fills each from a LocalBitmapLoader: first with whatever the
 * load call returns at once, then again when the asynchronous callback delivers the bitmap.
 */
package com.dordanor.Content;

import android.view.ViewGroup;

import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Views.GridView;

import java.util.List;

public class SimpleGridViewAdapter<T extends GridView.ThumbView> extends GridView.Adapter {
	private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(getClass().getName());

	private List<AnnotatedQuad> mQuads;

	public SimpleGridViewAdapter(List<AnnotatedQuad> quads) {
		mQuads = quads;
	}

	public List<AnnotatedQuad> getQuads() {
		return mQuads;
	}

	/**
	 * Replaces the list reference only; the grid is not told to refresh here.
	 */
	public void setQuads(List<AnnotatedQuad> quads) {
		mQuads = quads;
	}

	@Override
	public int getItemCount(GridView gridView) {
		return mQuads.size();
	}

	@Override
	public GridView.ItemView getItemView(GridView parent, final int position, GridView.ItemView recycledView, ViewGroup viewFactory) {
		AnnotatedQuad quad = mQuads.get(position);
		quad.getExtractedFile();
		String thumb = quad.getExtractedThumbFile();
		quad.getExtractedThumb2File();

		@SuppressWarnings("unchecked")
		final T thumbView = (T)(recycledView != null ? recycledView : newThumbView(viewFactory));

		// The callback captures position and applies the bitmap only if the view still shows that
		// position, so a recycled view never shows another item's image; the reference returned
		// now is set with false, the loaded one with true.
		BitmapRef ref = mBitmapLoader.load(thumb, new LocalBitmapLoader.OnBitmapLoaded() {
			@Override
			public void onBitmapLoaded(String file, BitmapRef bitmapRef) {
				// skip if the view was recycled for another position meanwhile
				if (thumbView.getPosition() == position) {
					thumbView.setBitmapRef(bitmapRef, true);
				}
			}
		});
		thumbView.setBitmapRef(ref, false);
		return thumbView;
	}

	protected T newThumbView(ViewGroup viewFactory) {
		// Subclasses whose T is narrower than ThumbView override this; otherwise the unchecked
		// cast relies on T being ThumbView itself.
		return (T)new GridView.ThumbView(viewFactory.getContext());
	}

}
