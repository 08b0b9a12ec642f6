/*
 * Base for search-and-pick dialogs: a search box sits above a list whose rows come from
 * m_suggestions. Each edit of the search box cancels any pending refresh. It then either calls
 * updateSuggestions at once or, when isDelayedAutocomplete is true, schedules it on a Timer 1500
 * ms later and posts it back through mHandler to the thread that built the handler. Subclasses
 * fill m_suggestions in updateSuggestions, notify m_adapter and handle row taps in onItemClicked.
 * onCreateView must run before onStart, which uses searchBox.
 */
package com.dordanor.Metadata.Controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

abstract public class AbstractPickerController<T> extends BaseController  {
    /**
     * Backing list for m_adapter; it is created in onCreateView before createAdapter runs, so the
     * adapter wraps this same list.
     */
    protected ArrayList<T> m_suggestions;
    protected ArrayAdapter<T> m_adapter;
    protected TextView emptyView;
    protected EditText searchBox;
    private static final int AUTOCOMPLETE_DELAY = 1500;
    private Timer mTimer;
    protected Handler mHandler;
    /**
     * Pending delayed refresh, kept so the next edit can cancel it and only the refresh for the
     * latest text runs.
     */
    private TimerTask mUpdateSuggestionsTask;

    @Override
    public void onStart() {
        super.onStart();
        // Created here unless the text watcher already created it for a text change before onStart.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // Created on this thread so that timer callbacks, which run on the Timer's own thread, can
        // hand updateSuggestions back here.
        mHandler = new Handler();
        // Places the cursor after any existing text before the keyboard is shown.
        searchBox.setSelection(searchBox.getText().length());
        UIUtils.showKeyboard(searchBox, 500);
    }

    abstract public void onItemClicked(int index);

    /**
     * Overridable row factory; it is called after m_suggestions exists, so a custom adapter should
     * wrap that list to stay in step with updateSuggestions.
     */
    protected ArrayAdapter<T> createAdapter(Context context) {
        return new ArrayAdapter<>(context, R.layout.picker_line, m_suggestions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.fragment_picker, null, false);
        addButtonsToView(rv);

        m_suggestions = new ArrayList<>();
        ListView v = rv.findViewById(R.id.list);
        m_adapter = createAdapter(v.getContext());
        m_adapter.notifyDataSetChanged();
        v.setAdapter(m_adapter);
        v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onItemClicked(i);
            }
        });
        emptyView = rv.findViewById(R.id.empty);
        v.setEmptyView(emptyView);
        searchBox = rv.findViewById(R.id.search_box);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mUpdateSuggestionsTask!=null) {
                    mUpdateSuggestionsTask.cancel();
                }

                mUpdateSuggestionsTask = new TimerTask() {
                    @Override
                    public void run() {
                        final Runnable runnable = new Runnable() {
                            public void run() {
                                // Reads the box again when the timer fires, so the refresh uses
                                // the text as it stands after the delay rather than the text at
                                // scheduling time.
                                updateSuggestions(searchBox.getText());
                            }
                        };

                        // The TimerTask runs on the Timer thread; posting moves the update onto
                        // the handler's thread, where views may be touched.
                        mHandler.post(runnable);
                    }
                };

                if (isDelayedAutocomplete()) {
                    // Text can change before onStart has created the timer and handler, so both
                    // are created here on demand.
                    if (mTimer == null) {
                        mTimer = new Timer();
                    }
                    if (mHandler == null) {
                        mHandler = new Handler();
                    }
                    mTimer.schedule(mUpdateSuggestionsTask, AUTOCOMPLETE_DELAY);
                } else {
                    // Immediate mode: refresh synchronously on every edit.
                    updateSuggestions(editable);
                }

            }
        });

        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Hides the soft keyboard as soon as the search box loses focus.
                if (!hasFocus) {
                    InputMethodManager imm =  (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        // Initial fill with a null text, so updateSuggestions implementations must accept null.
        updateSuggestions(null);

        rv.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also fires the watcher above, so a refresh for empty text
                // runs, or is scheduled, before onSearchCleared.
                searchBox.setText("");
                onSearchCleared();
            }
        });
        return rv;

    }

    protected void onSearchCleared() {

    }

    protected boolean isDelayedAutocomplete() {
       return false;
    }

    /**
     * Focuses the search box and forces the soft keyboard open.
     */
    public void didAppear() {
        searchBox.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) searchBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchBox, InputMethodManager.SHOW_FORCED);

    }

    /**
     * Closes the keyboard from whichever view in the activity has focus and does nothing else, so
     * navigation is left to the caller.
     */
    public void performBack() {
        View view = getActivity().getCurrentFocus();
        if (view != null)  {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    abstract public void updateSuggestions(Editable text);


}
