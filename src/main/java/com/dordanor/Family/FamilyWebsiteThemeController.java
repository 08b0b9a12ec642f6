/*
 * Shows a full-screen dialog where the user picks a tiled background pattern for a website theme,
 * and reports the choice through a callback. onCreateView builds a toolbar with back and done
 * buttons, a preview image and a horizontal list. The list's adapter loads every image under the
 * Patterns asset folder and enlarges each one. Tapping a thumbnail tiles that pattern behind the
 * preview and records its file name in mSelectedTheme, which the adapter also reads to highlight
 * the starting choice. Done dismisses the dialog and then passes mSelectedTheme to the callback,
 * while back only dismisses it.
 */
package com.dordanor.Family;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.BaseActivity;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class FamilyWebsiteThemeController extends DordanorDialogFragment {

    /**
     * The dialog must be shown under this tag, because performBack finds the fragment to dismiss
     * by it.
     */
    public static final String FAMILY_THEME_FRAGMENT_TAG = "THEME";
    private DrawableView mDrawableView;
    /**
     * Asset file name of the chosen pattern, extension included; it is compared case-insensitively
     * with list entries and handed to the callback on save.
     */
    private String mSelectedTheme;
    /**
     * Pixel inset applied on all four sides of the selected thumbnail's image, computed from 5 dp
     * in onCreateView.
     */
    private int mSelectedPadding;

    /**
     * Integer factor each pattern bitmap is enlarged by, without filtering; a 16 x 16 tile becomes
     * 64 x 64.
     */
    private static final int PATTERN_SCALE = 4;

    public interface OnThemeChangedCallback {
        void OnThemeChanged(String themeName);
    }

    private OnThemeChangedCallback mCallback;

    public FamilyWebsiteThemeController (String selectedTheme, OnThemeChangedCallback callback) {
        mCallback = callback;
        mSelectedTheme = selectedTheme;
    }

    /**
     * Leaves callback and selected theme null: save then reports nothing, and no thumbnail starts
     * highlighted because no file name equals null.
     */
    public FamilyWebsiteThemeController () {
    }

    void performBack()
    {
        // Looks the dialog up by tag in the hosting activity's fragment manager, so the context
        // must be a FragmentActivity and the dialog must have been shown with
        // FAMILY_THEME_FRAGMENT_TAG.
        FragmentManager fragMan = ((FragmentActivity) this.getContext()).getSupportFragmentManager();
        DialogFragment df = (DialogFragment) fragMan.findFragmentByTag(FAMILY_THEME_FRAGMENT_TAG);
        df.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Computed before the adapter binds any row, since onBindViewHolder reads it for the
        // selected inset.
        mSelectedPadding = UIUtils.dpToPxi(5, getContext());

        Context context = this.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.family_website_theme, null);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setDefaultPadding();
        toolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
        toolbar.setIncludeStatusBar(true);
        toolbar.setTitle(StringsLocalizer.localize("Website theme"), -1);
        DrawableView backButton = DrawableView.createBackButton(getActivity(), true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });
        toolbar.setLeftView(backButton);
        DrawableView done = new DrawableView.DrawableViewAction(context);
        final Drawable drawable = IconFactory.getIconDrawable("navigation/top_bar/done_stroke", -1);
        done.setDrawable(drawable);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then reports; save reads only mCallback and mSelectedTheme, so
                // the order does not change what is reported.
                performBack();
                save();
            }
        });
        toolbar.setRightView(done);

        mDrawableView = v.findViewById(R.id.picture);
        Drawable defaultDrawable = null;

        // The preview starts with a fixed bundled photo; if the asset cannot be opened, the
        // exception is dropped and the drawable stays null.
        try {
            InputStream defaultBg = getActivity().getAssets().open("Images/photo_site_theme_3.png");
            defaultDrawable = Drawable.createFromStream(defaultBg, null);
        }
        catch (IOException e) {

        }

        mDrawableView.setDrawable(defaultDrawable );
        // Pattern choices later set this view's background, which is drawn behind its drawable.
        mDrawableView.setScaleType(UIUtils.ScaleType.AspectFillTop);


        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter lists, decodes and scales all pattern assets in its constructor, on the
        // calling thread, before the view is returned.
        PatternAdapter adapter = new PatternAdapter((BaseActivity)getActivity());

        recyclerView.setAdapter(adapter);

        return v;
    }

    private void save() {
        if(mCallback != null)
        {
            mCallback.OnThemeChanged(mSelectedTheme);
        }
    }

    private class Pattern {
        private String mFullName;
        private String mDisplayName;
        private Bitmap mBitmap;

        /**
         * Keeps the asset name with extension for matching and saving, and a name without it for
         * the label.
         */
        private Pattern(String name, Bitmap bmp) {
            mFullName = name;
            mDisplayName = FileUtils.removeExtension(name);
            // Scaling without filtering keeps pattern pixels sharp; the source bitmap is recycled
            // right after, so the caller must not use it again.
            Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * PATTERN_SCALE, bmp.getHeight() * PATTERN_SCALE, false);
            bmp.recycle();

            mBitmap = scaledBmp;
        }
    }

    private class PatternAdapter extends RecyclerView.Adapter<PatternViewHolder> {
        private static final String PATTERNS_PATH = "Patterns";
        private BaseActivity mActivity;

        private List<Pattern> mPatterns;

        /**
         * Adapter row of the highlighted pattern, or NO_POSITION until a row matches
         * mSelectedTheme or is tapped.
         */
        private int selectedPos = RecyclerView.NO_POSITION;


        public PatternAdapter(BaseActivity activity) {
            mActivity = activity;
            mPatterns = new LinkedList <>();


            AssetManager assetManager = activity.getAssets();

            try {
                String[] patterns = assetManager.list(PATTERNS_PATH);

                // A null listing leaves the adapter empty.
                if (patterns == null)
                {
                    return;
                }

                for (String pattern: patterns) {
                    // A file named Classic.jpg in any letter case goes to index 0 and leads the
                    // strip; other files keep their listing order.
                    if (pattern.equalsIgnoreCase("Classic.jpg") )
                    {
                        ///special treatment for this bitmap, add at beginning
                        mPatterns.add(0, new Pattern(pattern, BitmapFactory.decodeStream(assetManager.open(PATTERNS_PATH + "/" + pattern))));
                    }
                    else
                    {
                        mPatterns.add(new Pattern(pattern, BitmapFactory.decodeStream(assetManager.open(PATTERNS_PATH + "/" + pattern))));
                    }

                }


            } catch (IOException e) {
                // An IOException ends the loop; patterns loaded before it stay in the list.
                Log.w("PatternAdapter", "Exception loading pattern: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        @Override
        public PatternViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mActivity).inflate(R.layout.pattern_thumb, parent, false);

            return (new PatternViewHolder(v));
        }

        @Override
        public void onBindViewHolder(final PatternViewHolder holder, final int position) {
            final Pattern p = mPatterns.get(position);

            holder.img.setImageBitmap(p.mBitmap);
            holder.name.setText(p.mDisplayName);

            // The starting highlight is found lazily when the matching row is first bound, and
            // only while nothing is selected, so it does not override a later tap.
            if(selectedPos == RecyclerView.NO_POSITION && p.mFullName.equalsIgnoreCase(mSelectedTheme))
            {
                selectedPos = position;
            }


            holder.itemView.setSelected(selectedPos == position);

            // Views are recycled, so the inset is set on every bind: mSelectedPadding for the
            // selected row, 0 for all others.
            int padding = holder.itemView.isSelected() ? mSelectedPadding : 0;
            holder.img.setPadding(padding,padding,padding,padding);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebinding the old and new rows moves the highlight and inset from one to the
                    // other.
                    notifyItemChanged(selectedPos);
                    // Uses the holder's current layout position rather than the captured position,
                    // which RecyclerView does not keep current after items move.
                    selectedPos = holder.getLayoutPosition();
                    notifyItemChanged(selectedPos);

                    BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), p.mBitmap);

                    // Repeating in both directions lets the enlarged tile fill the whole preview
                    // background.
                    drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    mDrawableView.setBackground(drawable);

                    // Only recorded here; the callback receives it when Done is pressed.
                    mSelectedTheme = p.mFullName;
                }
            });

        }

        @Override
        public int getItemCount() {
            return mPatterns.size();
        }
    }

    private class PatternViewHolder extends RecyclerView.ViewHolder {
        public ImageView img;
        public Label name;

        public PatternViewHolder(View view) {
            super(view);
            img = (ImageView)view.findViewById(R.id.pattern);
            name = (Label)view.findViewById(R.id.name);
        }
    }
}
