/*
 * Row of EditText fields, one per code position, with a thin separator after every third field
 * except the last. The view listens to every field. Each text change re-runs the enabling rule, so
 * only fields up to and including the first empty one are editable. Entering text moves focus to
 * the next field, and pressing delete on an empty field moves focus back and clears the previous
 * one. getCode joins the fields' text, and isComplete compares its length with the code length.
 */
package com.dordanor.Views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dordanor.base.R;

import java.util.ArrayList;
import java.util.List;

public class PinCodeView extends LinearLayout implements TextWatcher, View.OnKeyListener {
	private static final int DEFAULT_LENGTH = 6;

	private List<EditText> mDigits;
	/**
	 * Read by init during construction; field initializers run before the constructor body, so
	 * init sees 6 here.
	 */
	private int mCodeLength = DEFAULT_LENGTH;

	public PinCodeView(Context context) {
		super(context);

		init();
	}

	public PinCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public PinCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init();
	}

	private void init() {
		mDigits = new ArrayList<>(mCodeLength);

		setGravity(Gravity.CENTER);

		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		for(int i=0;i<mCodeLength;i++) {
			EditText digit = (EditText)inflater.inflate(R.layout.pin_digit, this, false);
			digit.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
			digit.addTextChangedListener(this);
			digit.setOnKeyListener(this);
			addView(digit);
			mDigits.add(digit);

			// With six fields, i = 2 gets a separator (2 % 3 == 2), while i = 5 is the last field
			// and takes IME_ACTION_DONE instead. The result is one separator, between the third
			// and fourth fields.
			if (i == mCodeLength - 1) {
				digit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			} else if (i % 3 == 2) {
				View separator = new View(context);
				separator.setBackgroundColor(StyleGuide.COLOR.SEPARATOR);
				// Zero width with weight 0.5 gives the separator a share of the leftover
				// horizontal space.
				separator.setLayoutParams(new LayoutParams(0, (int)context.getResources().getDimension(R.dimen.separator_height), 0.5f));
				addView(separator);
			}
		}

		updateEnabled();
	}

	private void updateEnabled() {
		boolean enabled = true;
		for(EditText digit : mDigits) {
			digit.setEnabled(enabled);

			// Each field is enabled before its own text is checked, so the first empty field stays
			// editable. For texts "1", "", "", fields 0 and 1 are enabled and field 2 onward are
			// disabled.
			if (digit.getText().length() == 0) {
				enabled = false;
			}
		}
	}

	public String getCode() {
		StringBuilder result = new StringBuilder();
		for(EditText digit : mDigits) {
			result.append(digit.getText());
		}

		return result.toString();
	}

	public boolean isComplete() {
		// Counts characters, not fields, so it is true only when the joined text is exactly
		// mCodeLength long.
		return getCode().length() == mCodeLength;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		updateEnabled();

		// Clearing a field only refreshes enabling; focus moves forward only when text is entered.
		if (s.length() == 0) {
			return;
		}

		for(int i=0;i<mDigits.size();i++) {
			// An identity comparison finds the field whose Editable changed. Its successor gets
			// focus with its text selected, so new input replaces it. The last field has no
			// successor and keeps focus.
			if (mDigits.get(i).getEditableText() == s) {
				if (i+1 < mDigits.size()) {
					EditText digitNext = mDigits.get(i+1);
					digitNext.requestFocus();
					digitNext.setSelection(0, digitNext.length());
					break;
				}
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (!(v instanceof EditText)) {
			return false;
		}

		if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
			int index = mDigits.indexOf((EditText)v);
			// Acts only when the field is already empty and is not the first. Clearing the
			// previous field triggers afterTextChanged, which disables every field after it.
			if (index > 0 && ((EditText)v).length() == 0) {
				EditText digit = mDigits.get(index - 1);
				digit.requestFocus();
				digit.setText("");
			}
		}

		// Always false, so the key still reaches the field's normal handling.
		return false;
	}
}
