/*
 * Photo-details editor for several photos at once. mData holds the shared edit fields, an array of
 * per-photo dictionaries under KEY_MODELS and thumbnail paths under KEY_THUMBS. Each summary
 * getter returns the superclass value when it is non-null. Otherwise it gathers the distinct
 * non-empty values across the photos, and formatMultiLine turns them into a bulleted list ending
 * in "..." when some photo has no value. clearField empties a key both in the shared data and in
 * every photo, and addCoverToMemo shows the thumbnails as a static three-column grid.
 */
package com.dordanor.Metadata.Controllers;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MultiPhotoDetailsController extends PhotoDetailsController {

    /**
     * Key of an NSArray of per-photo NSDictionary models.
     */
    public static final String KEY_MODELS = "Models";
    /**
     * Key of an NSArray of thumbnail file paths, one string per grid cell.
     */
    public static final String KEY_THUMBS = "Thumbs";

    protected  @Override
    String getSubHeader() {
        // Returns a JSON fragment of two items, a left-aligned text and a mid space, ending in a
        // comma, with the localized notice put in place of %s.
        return String.format("{\n" +
                "      \"Type\": \"Text\",\n" +
                "      \"Text\": \"%s\",\n" +
                "      \"Align\": \"Left\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"Type\": \"MidSpace\"\n" +
                "    },\n",
                StringsLocalizer.localize("Your changes will override existing details"));
    }

    @Override
    protected String getLocation() {
        // A non-null value from the shared data wins; the per-photo summary is built only when it
        // is null.
        String tmp = super.getLocation();
        if (tmp != null) {
            return tmp;
        }

        List<String> values = new LinkedList<>();
        NSArray models = (NSArray) mData.get(KEY_MODELS);
        // No models gives an empty string here, while getDescription returns null in the same
        // case.
        if (models == null) {
            return "";
        }
        // Set when any photo has no location, so the list ends in "..." to show it is incomplete;
        // e.g. locations A, empty, A give one bullet for A followed by "...".
        boolean ellipsis = false;
        for (int i=0; i<models.count(); i++) {
            String value = MetadataUtils.getLocation((NSDictionary) models.objectAtIndex(i));
            if (value==null || value.length() == 0) {
                ellipsis = true;
            } else if (!values.contains(value)) {
                values.add(value);
            }
        }

        return formatMultiLine(values, ellipsis);
    }

    @Override
    protected String getPeople() {
        String tmp = super.getPeople();
        if (tmp != null) {
            return tmp;
        }
        List<String> values = new LinkedList<>();
        NSArray models = (NSArray) mData.get(KEY_MODELS);
        if (models == null) {
            return "";
        }

        boolean ellipsis = false;
        for (int i=0; i<models.count(); i++) {
            Set<String> people = MetadataUtils.getPeople((NSDictionary) models.objectAtIndex(i));
            if (people == null || people.size() == 0) {
                ellipsis = true;
            } else {
                // Each photo's people set becomes one string, so two photos count as equal only
                // when peopleSetToString yields the same text.
                String value = peopleSetToString(people);
                if (!values.contains(value)) {
                    values.add(value);
                }
            }
        }

        return formatMultiLine(values, ellipsis);
    }

    @Override
    protected String getDescription() {
        String tmp = super.getDescription();
        if (tmp != null) {
            return tmp;
        }
        List<String> values = new LinkedList<>();
        NSArray models = (NSArray) mData.get(KEY_MODELS);
        if (models == null) {
            return null;
        }

        boolean ellipsis = false;
        for (int i=0; i<models.count(); i++) {
            // Calls the single-photo getDescription(NSDictionary) overload, not this method.
            String value = getDescription((NSDictionary) models.objectAtIndex(i));
            if (value==null || value.length() == 0) {
                ellipsis = true;
            } else if (!values.contains(value)) {
                values.add(value);
            }
        }

        return formatMultiLine(values, ellipsis);
    }

    @Override
    protected String getDate() {
        String v = super.getDate();
        if (v != null) {
            return v;
        }

        List<String> values = new LinkedList<>();
        NSArray models = (NSArray) mData.get(KEY_MODELS);
        if (models == null) {
            return "";
        }

        boolean ellipsis = false;
        for (int i=0; i<models.count(); i++) {
            // Calls the single-photo getDate(NSDictionary) overload, not this method.
            String d = getDate((NSDictionary) models.objectAtIndex(i));
            if (d==null || d.length() == 0) {
                ellipsis = true;
            } else {
                if (!values.contains(d)) {
                    values.add(d);
                }
            }
        }

        return formatMultiLine(values, ellipsis);
    }

    @Override
    protected void clearField(String key) {
        // The shared value becomes an empty string rather than being removed, while each photo
        // loses the key entirely.
        mData.put(key, "");
        NSArray models = (NSArray) mData.get(KEY_MODELS);
        if (models == null) {
            return;
        }

        for (int i=0; i<models.count(); i++) {
            ((NSDictionary) models.objectAtIndex(i)).remove(key);
        }
    }

    @Override
    protected void addCoverToMemo(NataliTaliMemo memo) {
            NSArray arr = (NSArray) mData.get(KEY_THUMBS);
            if (arr == null) {
                return;
            }

            // Screen height in pixels; a quarter of it is passed to the memo along with the grid,
            // e.g. 2400 gives 600.
            int h = getActivity().getResources().getDisplayMetrics().heightPixels;

            RecyclerView gridView = new RecyclerView(getActivity());
            gridView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
            gridView.setAdapter(new Adapter(arr));
            // Frozen layout and fixed size keep the grid from scrolling or laying out again inside
            // the memo.
            gridView.setLayoutFrozen(true);
            gridView.setHasFixedSize(true);
            // Half the grid padding goes on every side of a cell, so two neighbouring cells end up
            // a full grid_padding apart; e.g. 8 px padding gives 4 px per side.
            final int itemOffset = (int) getActivity().getResources().getDimension(R.dimen.grid_padding) / 2;
            gridView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.set(itemOffset, itemOffset, itemOffset, itemOffset);
                }
            });
            gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            memo.addCustomView(gridView, true, true, h/4, false);
    }


    /**
     * Returns null for no values. Each value becomes a "· " line; with ellipsis the trailing
     * separator stays and "..." follows on its own line, otherwise the final character is removed
     * to drop the last newline, e.g. A and B give "· A", newline, "· B".
     */
    private String formatMultiLine(List<String> values, boolean ellipsis) {
        if (values == null || values.size() == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (String train: values) {
            builder.append("· ").append(train).append(System.lineSeparator());
        }
        if (ellipsis) {
            builder.append("...");
        } else {
            builder.delete(builder.length() - 1, builder.length());
        }
        return builder.toString();
    }


    /**
     * Thumbnail cell whose height is forced to its measured width, which makes each grid cell
     * square.
     */
    private class SquareDrawableView extends DrawableView {
        public SquareDrawableView(Context context) {
            super(context);
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {
        private final LocalBitmapLoader mBitmapLoader;
        private final NSArray mThumbs;

        private Adapter(NSArray thumbs ) {
            // Decodes thumbnails with a short side of one third of the screen width, the width of
            // one of the three columns.
            mBitmapLoader = new LocalBitmapLoader(getClass().getName());
            mBitmapLoader.setShortAxisSize(getActivity().getResources().getDisplayMetrics().widthPixels/3 );
            mBitmapLoader.setDefaultMaxSize();
            mThumbs = thumbs;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            DrawableView resultView = new SquareDrawableView(parent.getContext());
            resultView.setScaleType(UIUtils.ScaleType.AspectFill);
            // When the view drops a drawable whose tag is a BitmapRef, that reference's count is
            // decremented so the bitmap can be released.
            resultView.setCleanupHandler(new DrawableView.CleanupHandler() {
                @Override
                public void onDrawableCleared(Drawable previousDrawable, Object tag) {
                    if (tag instanceof BitmapRef) {
                        ((BitmapRef)tag).decrement();
                    }
                }
            });
            resultView.getAnimator().setInterpolator(new DecelerateInterpolator());

            return new ViewHolder(resultView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            DrawableView thumbView = (DrawableView) holder.itemView;
            String path = (String) mThumbs.objectAtIndex(position).toJavaObject();
            // The path tag lets the asynchronous callback tell whether this recycled view still
            // shows the same photo.
            thumbView.setTag(path);
            BitmapRef thumb = mBitmapLoader.load(path, new LocalBitmapLoader.OnBitmapLoaded() {
                @Override
                public void onBitmapLoaded(String path, BitmapRef bitmapRef) {
                    // Ignores a late result for a path the view no longer shows after being
                    // rebound.
                    if (thumbView.getTag().equals(path)) {
                        thumbView.setBitmapRef(bitmapRef, true);
                    }
                }
            });
            // Sets whatever load returned right away; the callback may later replace it with the
            // loaded bitmap.
            thumbView.setBitmapRef(thumb, false);


        }

        @Override
        public int getItemCount() {
            // One cell per thumbnail path.
            return mThumbs.count();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    @Override
    protected String getHeader() {
        return "What is the story of these photos?";
    }

    @Override
    protected String getTitle() {
        return "Edit details";
    }
}
