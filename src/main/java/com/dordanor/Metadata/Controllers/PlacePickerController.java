/*
 * Lets the user search places on the server and pick one. Each call to updateSuggestions takes a
 * new number in mQueryNumber. An empty text clears the list at once; otherwise a Promise runs the
 * blocking SearchPlaces command through Grease. The success and error callbacks change
 * m_suggestions, and through it the adapter built in createAdapter, only if their number is still
 * the latest and the fragment is attached. onItemClicked reads the picked place back from the
 * adapter, writes it into mData and then notifies the listener or closes.
 */
package com.dordanor.Metadata.Controllers;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dd.plist.NSDictionary;
import com.dordanor.Cloud.Grease;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker for a place: after a pause in typing, the text is looked up on the server, which answers
 * places with "name", "description", "place_id" and "types". Picking one stores it in the model as
 * "Place" ({name, description}) and hands the server's place object to the listener; without a
 * listener the picker closes.
 */
public class PlacePickerController extends AbstractPickerController<JSONObject> {

    public interface PlaceSelectionListener {
        void onPlaceSelection(JSONObject place);
    }


    /**
     * When null, picking a place dismisses the picker; when set, closing is left to the listener.
     */
    private PlaceSelectionListener mPlaceSelectionListener;
    /**
     * Numbers the lookups so that an answer to an older text is dropped.
     */
    private int mQueryNumber;

    public PlacePickerController() {
    }

    public void setPlaceSelectionListener(PlaceSelectionListener listener) {
        mPlaceSelectionListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base view must hold a TextView with the id android.R.id.title; the search box is
        // then restyled in the semi-bold face at 13 dp times TEXT_SCALE, with a secondary-colour
        // hint and a search icon at its start.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Spannable title = StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Add a place"), "screen_title", -1);
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setText(title);

        searchBox.setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StyleGuide.TEXT_SCALE * 13);
        searchBox.setHint(StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Search for a place"), "", StyleGuide.COLOR.TEXT_SECONDARY));
        searchBox.setCompoundDrawablesRelativeWithIntrinsicBounds(IconFactory.getIconDrawable("item/field/search", StyleGuide.COLOR.TEXT_SECONDARY), null, null, null);

        return view;
    }

    /**
     * Lists each place by its description, or by its name when it has none.
     */
    @Override
    protected ArrayAdapter<JSONObject> createAdapter(Context context) {
        // Backed by m_suggestions, so changing that list and calling notifyDataSetChanged
        // refreshes the rows. {"name":"Paris","description":"Paris, France"} shows "Paris,
        // France", a place with only a name shows "Paris", and a place with neither shows an empty
        // line.
        return new ArrayAdapter<JSONObject>(context, R.layout.picker_line, m_suggestions) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                JSONObject place = getItem(position);
                view.setText(place.optString("description", place.optString("name")));
                return view;
            }
        };
    }

    /**
     * Every lookup is a server call, so typing is debounced.
     */
    @Override
    protected boolean isDelayedAutocomplete() {
        return true;
    }

    /**
     * The place is chosen from the list; back just closes.
     */
    @Override
    protected boolean usesDoneButton() {
        return false;
    }

    @Override
    public void updateSuggestions(Editable text) {
        final String query = text == null ? "" : text.toString().trim();
        // Typing "Pa" then "Par" numbers the lookups 1 and 2; if the answer for 1 arrives after 2
        // was issued, it is dropped. An empty query also takes a number, so answers still pending
        // for older text are ignored after the list is cleared.
        final int queryNumber = ++mQueryNumber;

        if (query.isEmpty()) {
            m_suggestions.clear();
            m_adapter.notifyDataSetChanged();
            return;
        }

        new Promise<List<JSONObject>>() {
            @Override
            protected List<JSONObject> execute() throws Throwable {
                JSONObject result = Grease.executeCommand("api/places", "SearchPlaces", "Query", query);
                List<JSONObject> places = new ArrayList<>();
                // A reply without "Places" gives an empty list, and entries that are not JSON
                // objects are skipped.
                JSONArray array = result.optJSONArray("Places");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject place = array.optJSONObject(i);
                        if (place != null) {
                            places.add(place);
                        }
                    }
                }
                return places;
            }
        }.onSuccess(new Promise.SuccessCallback<List<JSONObject>>() {
            @Override
            public void onSuccess(List<JSONObject> places) {
                // The answer can arrive after the fragment is detached, when its views and
                // localized texts should no longer be touched.
                if (queryNumber != mQueryNumber || !isAdded()) {
                    return;
                }
                m_suggestions.clear();
                m_suggestions.addAll(places);
                m_adapter.notifyDataSetChanged();
                // The empty message is set only for an empty answer; a non-empty answer leaves the
                // previous text in place.
                if (places.isEmpty()) {
                    emptyView.setText(StringsLocalizer.Localize("No places found"));
                }
            }
        }).onError(new Promise.Callback<List<JSONObject>>() {
            @Override
            public void run() {
                // Logged before the staleness check, so every failed lookup shows in the log even
                // when its result is discarded.
                Log.w("PlacePickerController", "Place search failed: " + getPromise().getError());
                if (queryNumber != mQueryNumber || !isAdded()) {
                    return;
                }
                m_suggestions.clear();
                m_adapter.notifyDataSetChanged();
                emptyView.setText(StringsLocalizer.Localize("Something went wrong, please try again later."));
            }
        }).runAsync();
    }

    @Override
    public void onItemClicked(int index) {
        JSONObject place = m_adapter.getItem(index);
        if (place == null) {
            return;
        }

        // Without a model nothing is stored, but the listener is still called. Only the name and a
        // non-empty description are stored; place_id and types reach only the listener.
        if (mData != null) {
            NSDictionary placeData = new NSDictionary();
            placeData.put(MetadataUtils.KEY_PLACE_NAME, place.optString("name"));
            String description = place.optString("description");
            if (!description.isEmpty()) {
                placeData.put("description", description);
            }
            mData.put(MetadataUtils.KEY_PLACE, placeData);
        }

        if (mPlaceSelectionListener != null) {
            mPlaceSelectionListener.onPlaceSelection(place);
        } else {
            dismiss();
        }
    }
}
