/*
 * A TextWatcher that keeps a numeric field within a range. It records the text before each change.
 * Afterwards it reports 0 for an empty field, passes an accepted number to setVal, or puts the
 * previous text back when validate rejects the number.
 */
package com.dordanor.Metadata;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class DateValidator implements TextWatcher {

    private String oldVal;

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        oldVal = s.toString();
    }

    public abstract void setVal(int v);

    public abstract boolean validate(int v);

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() == 0) { // field cleared
            setVal(0);
        } else {
            int v = Integer.parseInt(s.toString());
            if (validate(v)) {
                setVal(v);
            } else {
                s.replace(0, s.length(), oldVal);
            }
        }
    }
}
