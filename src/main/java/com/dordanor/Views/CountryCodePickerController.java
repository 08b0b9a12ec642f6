/*
 * Shows a dialog that lets the user pick a country dialing code from the JSON asset
 * "country_codes.json", and keeps a caller-supplied label showing the chosen flag and "+code". The
 * asset is parsed once into a map keyed by region code. setCountryCodeLabel binds the label and
 * fills it from the SIM or network country, falling back to US. onCreateView stacks a toolbar, a
 * search field and a list in a FrameLayout; each edit re-filters the list, and tapping a row
 * updates the label and dismisses the dialog. findCountryCodeOfNumber needs loadData (or
 * setCountryCodeLabel) to have run first, because the map is null until then.
 */
package com.dordanor.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.dordanor.Utilities.StringsLocalizer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryCodePickerController extends DordanorDialogFragment {
    private Label mCountryCodeLabel;
    private RecyclerView mRecyclerView;
    private FrameLayout mFrameLayout;
    private Toolbar mToolbar;
    private float mScreenDensity;
    /**
     * Rows the adapter shows, in display order; created in onCreateView, so createFilteredList can
     * only run after that.
     */
    private ArrayList<JSONObject> mFilteredList;
    /**
     * Null until loadData runs; each value holds a "code" array and an optional "flag", and
     * createFilteredList writes "localname" and "key" into these same objects.
     */
    private JSONObject mAllCountries;
    /**
     * Stores the key exactly as passed to updateCountryCodeLabel, so it may be lower case, e.g.
     * "de" from guessUserCountry.
     */
    private String mSelectedCode;

    /**
     * Returns the first country whose first dialing code prefixes the number, in the map's key
     * iteration order, so overlapping prefixes depend on that order; e.g. "+4915..." with code
     * ["49"] returns "+49" and updates the label. Entries without a "code" array are skipped by
     * the catch, and null means no match.
     */
    public String findCountryCodeOfNumber(String str) {
        Iterator<String> it = mAllCountries.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                JSONObject jsonObject = mAllCountries.getJSONObject(key);
                JSONArray codes = jsonObject.getJSONArray("code");
                String code = String.format("+%s", codes.getString(0));

                if (str.startsWith(code)) {
                    updateCountryCodeLabel(key);
                    return code;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public void loadData(Activity activity) {
        // Already loaded (even if empty), so setCountryCodeLabel and onCreateView together read
        // the asset only once.
        if (mAllCountries != null) {
            return;
        }

        String json = null;
        StringBuilder text = new StringBuilder();
        // Set before reading so that on any read or parse failure the map stays empty rather than
        // null, and later calls do not retry.
        mAllCountries = new JSONObject();
        try {
            InputStream is = activity.getAssets().open("country_codes.json");
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined without newlines, which JSON parsing tolerates.
                text.append(line);
            }
            br.close();
            json = text.toString();
            mAllCountries = new JSONObject(json);


        } catch (Exception ex) {
        }
    }

    public void setCountryCodeLabel(Activity activity, Label countryCodeLabel) {
        mCountryCodeLabel = countryCodeLabel;
        loadData(activity);
        // Passing null makes updateCountryCodeLabel guess the country from the device.
        updateCountryCodeLabel(null);
    }

    /**
     * Keeps countries whose localized name starts with the filter, ignoring case; e.g. "ge" in
     * English keeps "Germany" and "Georgia" but not "Nigeria". An empty filter keeps every
     * country.
     */
    private void createFilteredList(String filter) {
        JSONObject item;
        String countryName;
        String upperCaseText = filter.toUpperCase();
        mFilteredList.clear();

        Iterator<String> it = mAllCountries.keys();
        Locale loc = getResources().getConfiguration().locale;
        while (it.hasNext()) {
            String key = it.next();
            try {
                // Locale.Builder rejects keys that are not valid region codes; the catch then
                // drops that entry.
                countryName = new Locale.Builder().setRegion(key).build().getDisplayCountry(loc);
                item = mAllCountries.getJSONObject(key);
                // These fields are read later by CodeView for the row text and by the click
                // handler to know which key was chosen.
                item.put("localname", countryName);
                item.put("key", key);
                String upperCaseCountryName = countryName.toUpperCase();

                boolean shouldAdd = upperCaseCountryName.startsWith(upperCaseText);
                if (shouldAdd) {
                    mFilteredList.add(item);
                }
            } catch (Exception e) {

            }
        }

        // Sorts by localized name so the list reads alphabetically in the user's language,
        // whatever order the JSON keys come in.
        Collections.sort(mFilteredList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                String first = o1.optString("localname", "");
                String second = o2.optString("localname", "");
                return first.compareToIgnoreCase(second);
            }
        });
        // Needs the adapter already set; onCreateView sets it before its first call here.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private LinearLayout createSearchField() {
        EditText editText;
        int padding = (int)(15 * mScreenDensity);

        LinearLayout reView = new LinearLayout(getContext());
        reView.setOrientation(LinearLayout.HORIZONTAL);
        reView.setPadding(padding, 0, padding, 0);

        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
                0,
                (int)(50 * mScreenDensity));
        // Zero width with weight 1 lets the text field take whatever width the 50dp search icon
        // leaves.
        editTextParams.weight = 1.0f;
        editText = new EditText(getContext());
        editText.setSingleLine();
        editText.setPadding(
                (int)(10 * mScreenDensity),
                0,
                0, 0);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        editText.setLayoutParams(editTextParams);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit rebuilds the whole list from the full map.
                createFilteredList(editText.getText().toString());
            }
        });

        ImageView imageView;
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                (int)(50 * mScreenDensity),
                LinearLayout.LayoutParams.MATCH_PARENT);
        imageViewParams.gravity = Gravity.END;
        imageViewParams.weight = 0;
        imageView = new ImageView(getContext());
        imageView.setImageResource(android.R.drawable.ic_menu_search);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setLayoutParams(imageViewParams);

        reView.addView(editText);
        reView.addView(imageView);

        return reView;
    }

    public String getSelectedCode() {
        return mSelectedCode;
    }

    private void updateCountryCodeLabel(String key) {
        String dialingCode = "";

        try {
            // A null key comes from setCountryCodeLabel; row clicks pass the entry's stored key.
            if (key == null) {
                key = guessUserCountry();
            }
            // Upper-cased because guessUserCountry returns lower-case codes while the map is
            // looked up by upper-case key.
            JSONObject countryInfo = mAllCountries.optJSONObject(key.toUpperCase());
            if (countryInfo == null) {
                // Unknown keys show the US entry; if that is missing too, the outer catch leaves
                // the label unchanged.
                countryInfo = mAllCountries.getJSONObject("US");
            }
            String flag = countryInfo.optString("flag", "");

            try {
                JSONArray codes = countryInfo.getJSONArray("code");
                // Only the first code is shown; e.g. code ["49"] with a flag gives "flag +49".
                // Without a code array the label ends in a bare "+".
                dialingCode = codes.getString(0);
            } catch (Exception e) {
            }

            mSelectedCode = key;

            mCountryCodeLabel.setText(flag + " +" + dialingCode);
        } catch (Exception e) {

        }
    }

    /**
     * Prefers the SIM country, then the network country, which is skipped on CDMA phones; anything
     * else yields "US". When the fragment is not attached, getActivity is null, the catch runs and
     * "US" is returned.
     */
    private String guessUserCountry() {
        TelephonyManager tm = null;

        try {
            tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);

            String simCountry = tm.getSimCountryIso();
            // Accepts only two-letter ISO codes, the form the map's keys use.
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) { }

        return "US";
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // The translucent-status flag must be cleared for setStatusBarColor to take effect on the
        // dialog's window.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(StyleGuide.COLOR.PRIMARY);

    }

    private void performBack() {
        dismiss();
    }

    /**
     * Only wraps the row view; the row's own CodeView keeps the bound country.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One list row: flag and localized name, with a separator under it; mCountry lets the click
     * handler read the bound entry.
     */
    static class CodeView extends Label {
        JSONObject mCountry;
        Paint mPaint;

        public CodeView(Context context) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            // Right-to-left languages align the row text to the right.
            if (StyleGuide.isRTLLanguage()) {
                setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }
            mPaint = new Paint();
            mPaint.setColor(StyleGuide.COLOR.SEPARATOR);
            mPaint.setStrokeWidth(1);
            mPaint.setPathEffect(null);
        }

        public void setCountry(JSONObject country) {
            mCountry = country;

            setText(country.optString("flag", "") + " " + country.optString("localname", ""));
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Drawn after the children so the separator sits on top of the text.
            super.dispatchDraw(canvas);

            // Separator line along the bottom edge
            canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, mPaint);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout.LayoutParams layoutParamsContent;
        FrameLayout.LayoutParams layoutParams;
        LinearLayout searchField;
        Activity activity = this.getActivity();

        // Pixel sizes below are dp values times this density; e.g. 50dp at density 2 is 100px.
        mScreenDensity = getResources().getDisplayMetrics().density;

        mFilteredList = new ArrayList<>();
        loadData(getActivity());

        searchField = createSearchField();
        layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (int)(50 * mScreenDensity));
        // Leaves 56dp at the top for the toolbar, which is laid over the same FrameLayout.
        layoutParams.topMargin = UIUtils.dpToPxi(56, getContext());
        searchField.setLayoutParams(layoutParams);
        searchField.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator)mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        layoutParamsContent = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The list starts below toolbar and search field; at density 2 that is 112 + 100 = 212px.
        layoutParamsContent.topMargin = UIUtils.dpToPxi(56, getContext()) + layoutParams.height;
        mRecyclerView.setLayoutParams(layoutParamsContent);
        mRecyclerView.setPadding(0, 0, 0, 0);
        mRecyclerView.setClipToPadding(false);

        mRecyclerView.setAdapter(new RecyclerView.Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ViewHolder vh;
                CodeView codeView = new CodeView(activity);
                codeView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, (int)(50 * mScreenDensity)));
                codeView.setPadding((int)(15 * mScreenDensity), 0, (int)(15 * mScreenDensity), 0);
                vh = new ViewHolder(codeView);
                codeView.setClickable(true);
                // Reads mCountry at click time, so a recycled row reports the country it currently
                // shows.
                codeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CodeView v = ((CodeView)(view));
                        JSONObject jso = v.mCountry;

                        // Updates the caller's label and mSelectedCode before closing.
                        updateCountryCodeLabel(jso.optString("key"));
                        performBack();
                    }
                });

                return vh;
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                JSONObject item = mFilteredList.get(position);
                ((CodeView)holder.itemView).setCountry(item);
            }

            @Override
            public int getItemCount() {
                return mFilteredList.size();
            }
        });
        // An empty filter fills the list with every country on first display.
        createFilteredList("");

        mRecyclerView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        mFrameLayout = new FrameLayout(activity);
        mFrameLayout.addView(mRecyclerView);
        mFrameLayout.addView(searchField);

        mFrameLayout.setClipChildren(false);
        mFrameLayout.setClipToPadding(false);
        layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        mToolbar = new Toolbar(activity);
        setupToolbar();
        // Added last so the toolbar is drawn above the list and search field.
        mFrameLayout.addView(mToolbar);

        return mFrameLayout;
    }

    private void setupToolbar() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP;
        mToolbar.setLayoutParams(layoutParams);
        mToolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
        mToolbar.setTitle(StringsLocalizer.localize("Country code"), Color.WHITE);

        DrawableView imageView = DrawableView.createCloseButton(getContext(), Color.WHITE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performBack();
            }
        });
        // The close button dismisses like a row tap but leaves the label and selection unchanged.
        mToolbar.setLeftView(imageView);
    }
}
