/*
 * Lets the user edit a comma-separated list of names in the inherited search box, with the box
 * pre-filled from the "Friends" entries of mData. Each keystroke updates the suggestions: the
 * fragment after the last comma comes first, followed by names from m_people that contain it and
 * are not already typed. Picking a suggestion replaces that trailing fragment. Saving splits the
 * text into unique trimmed names and writes them back to mData as "Friends" dictionaries, each
 * holding a "name" key.
 */
package com.dordanor.Metadata.Controllers;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;

import java.util.HashSet;
import java.util.Set;

public class PeoplePickerController extends AbstractPickerController<String> {

    /**
     * Separates names in the box; used both to split the whole text and to find the fragment being
     * typed after the last one.
     */
    public static final char DELIM = ',';
    /**
     * Source of suggested names; null means only the typed fragment is suggested. onSaveData
     * replaces it with the entered names.
     */
    Set<String> m_people;

    /**
     * The given set is held by reference, so onSearchCleared clears the caller's set too.
     */
    public void setPeople(Set<String> people) {
        m_people = people;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Spannable title = StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Add names"), "screen_title", -1);
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        titleView.setText(title);

        searchBox.setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StyleGuide.TEXT_SCALE * 13);
        searchBox.setHint(StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Add names, separated with commas"), "", StyleGuide.COLOR.TEXT_SECONDARY));
        searchBox.setCompoundDrawablesRelativeWithIntrinsicBounds(IconFactory.getIconDrawable("item/field/search", StyleGuide.COLOR.TEXT_SECONDARY), null, null, null);

        // The multi-line flag makes the view wrap long lists, while the raw type below leaves it
        // out for the keyboard, so the keyboard shows a Next key instead of a newline key.
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        searchBox.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Next, text such as "Ann" becomes "Ann, " and the event is consumed. If the
                // box is empty or already ends with a comma, only the cursor moves, and false lets
                // the default Next handling run.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    String txt = searchBox.getText().toString();
                    if (txt.length() == 0 || txt.trim().endsWith(String.valueOf(DELIM))) {
                        // nothing to separate; just move the cursor to the end
                        searchBox.setSelection(searchBox.getText().length());
                    } else {
                        // add another comma and keep editing
                        searchBox.setText(txt + ", ");
                        searchBox.setSelection(searchBox.getText().length());
                        return true;
                    }
                }
                return false;
            }
        });

        // Two stored names give "Ann, Bob, ", leaving the cursor after a separator ready for the
        // next name. If "Friends" is missing or an entry has the wrong type, the exception is
        // thrown before setText, so the box keeps its previous text.
        try {
            StringBuilder builder = new StringBuilder();
            NSArray ar = (NSArray) mData.get("Friends");
            for (int i = 0; i < ar.count(); i++) {
                NSDictionary dict = (NSDictionary) ar.objectAtIndex(i);
                builder.append(dict.get("name").toString());
                builder.append(", ");
            }
            searchBox.setText(builder.toString());
            searchBox.setSelection(searchBox.getText().length());
        } catch (Exception ignored) {
            // missing or malformed names are ignored
        }

        return view;
    }

    @Override
    public void onItemClicked(int position) {
        String name = m_adapter.getItem(position);
        Editable query = searchBox.getText();
        // Only the text after the last comma is replaced. "Ann, Bo" with "Bob" picked gives
        // lastIndexOf 3, so characters from 4 on become " Bob, ", giving "Ann, Bob, ". With no
        // comma the index is -1, so the whole text is replaced.
        query.replace(query.toString().lastIndexOf(DELIM) + 1, query.length(), " " + name + ", ");
        searchBox.setSelection(searchBox.getText().length());     // move selection to end
    }

    @Override
    public void updateSuggestions(Editable query) {
        // A null query resets the box. The fragment then becomes empty, so every unused name from
        // m_people is offered.
        if (query == null) {
            searchBox.setText ( "" );
            searchBox.setSelection(searchBox.getText().length());     // move selection to end
            searchBox.requestFocus();
        }

        m_suggestions.clear();

        // The trimmed fragment after the last comma is offered first, so a name missing from
        // m_people can still be picked.
        String latest = (query != null) ? query.toString().substring(query.toString().lastIndexOf(DELIM) + 1) : "";
        latest = latest.trim();

        if(!latest.isEmpty()) {
            m_suggestions.add(latest);
        }

        String lowerCentered = latest.toLowerCase();

        // avoid adding duplicates
        String allText = searchBox.getText().toString().trim();
        // The fragment being typed is also a token, so a person whose name equals it exactly,
        // ignoring case, is not listed twice.
        String[] tokens = allText.split(String.valueOf(DELIM));
        Set<String> alreadyUsed = new HashSet<>();
        for(String token : tokens) {
            alreadyUsed.add(token.trim().toLowerCase());
        }

        if (m_people != null) {
            for (String suggestion : m_people) {
                if(!alreadyUsed.contains(suggestion.toLowerCase())) {
                    // Matching is a case-insensitive substring test: "an" matches "Ann" and
                    // "Dana".
                    if (!lowerCentered.isEmpty() && !suggestion.toLowerCase().contains(lowerCentered))
                        continue;
                    m_suggestions.add(suggestion);
                }
            }
        }

        m_adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveData() {
        // For "Ann, Bob, ann, " the whole-text trim and split give "Ann", " Bob", " ann", and each
        // token is trimmed again. The set is case-sensitive, so "Ann" and "ann" are both kept.
        // Stored order follows HashSet iteration, not typing order.
        String allText = searchBox.getText().toString().trim();
        String[] tokens = allText.split(String.valueOf(DELIM));
        m_people = new HashSet<>();
        for(String token : tokens) {
            if(!token.trim().equals("")) {
                m_people.add(token.trim());
            }
        }
        Object[] people = m_people.toArray();
        // Each name becomes its own dictionary, keyed "name", at index i.
        NSArray friends = new NSArray(people.length);
        for (int i=0 ; i<people.length ; i++) {
            NSDictionary d = new NSDictionary();
            d.put("name", people[i]);
            friends.setValue(i, d);
        }
        mData.put("Friends", friends);
    }

    @Override
    protected void onSearchCleared() {
        if (m_people != null) {
            m_people.clear();
        }
    }
}
