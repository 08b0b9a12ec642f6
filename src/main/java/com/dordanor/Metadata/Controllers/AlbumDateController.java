/*
 * Dialog for entering a photo date or, for albums, a From and To date range, each as separate day,
 * month and year fields. onCreateView reads the values from mData, showing missing keys as empty
 * fields, labels the fields and attaches a DateValidator to each that refuses out-of-range typing.
 * The To row is shown only when mIsAlbum is set. onSaveData, run by the done button from
 * BaseController, parses each field, expands two-digit years and writes the numbers back to mData,
 * with 0 for an empty field.
 */
package com.dordanor.Metadata.Controllers;

import android.os.Bundle;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dordanor.Metadata.DateValidator;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AlbumDateController extends BaseController {


    private EditText mYearView;
    private EditText mMonthView;
    private EditText mDayView;

    private EditText mToYearView;
    private EditText mToMonthView;
    private EditText mToDayView;

    /**
     * Styles a date field and shows val, leaving the field empty for 0, so 0 means "not set" both
     * when loading and when saving.
     */
    void fillEditor(EditText editor, int val) {
        editor.setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);
        editor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StyleGuide.TEXT_SCALE*13);
        if (val != 0) editor.setText(String.format(Locale.getDefault(),"%d", val));
    }

    /**
     * Reads an integer from the model; an absent key yields 0, the same value an empty field
     * saves, while a present key must hold an NSNumber.
     */
    private static int getInt(NSDictionary dict, String key) {
        return dict.containsKey(key) ? ((NSNumber) dict.get(key)).intValue() : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.fragment_photo_date, null, false);
        addButtonsToView(rv);

        Spannable s = StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Add a date"), "screen_title", -1);
        ((TextView)rv.findViewById(android.R.id.title)).setText(s);
        // The From row is always shown; for a single photo its heading is an empty string.
        View fromTo = rv.findViewById(R.id.from);

        String label = mIsAlbum ? StringsLocalizer.localize("From") : "";
        ((TextView) fromTo.findViewById(R.id.title)).
                setText(StyleGuide.formatString(getActivity(), label, "Item", StyleGuide.COLOR.TITLE));

        ((TextView) fromTo.findViewById(R.id.label_day)).setText(StringsLocalizer.Localize("Day"));
        ((TextView) fromTo.findViewById(R.id.label_month)).setText(StringsLocalizer.Localize("Month"));
        ((TextView) fromTo.findViewById(R.id.label_year)).setText(StringsLocalizer.Localize("Year"));



        // Shared upper bound for both year fields: the current calendar year at the moment the
        // view is built.
        final Calendar cal = new GregorianCalendar();
        mYearView = fromTo.findViewById(R.id.year);
        fillEditor(mYearView, getInt(mData, "Year"));
        mYearView.addTextChangedListener(new DateValidator() {
            @Override
            public void setVal(int v) {

            }

            @Override
            public boolean validate(int v) {
                // Every prefix of a valid year passes while it is typed, e.g. 1, 19, 198, 1985; a
                // year above the current one is refused and the previous text restored.
                return v >=0 && v<=cal.get(Calendar.YEAR);
            }
        });

        mMonthView = fromTo.findViewById(R.id.month);
        fillEditor(mMonthView, getInt(mData, "Month"));
        mMonthView.addTextChangedListener(new DateValidator() {
            @Override
            public void setVal(int v) {

            }

            @Override
            public boolean validate(int v) {
                // Typing 1 then 3 gives 13, which fails, so the field goes back to 1.
                return v >=0 && v <= 12;
            }
        });
        mDayView = fromTo.findViewById(R.id.day);
        fillEditor(mDayView, getInt(mData, "Day"));
        mDayView.addTextChangedListener(new DateValidator() {
            @Override
            public void setVal(int v) {

            }

            @Override
            public boolean validate(int v) {
                // Checks only the range 0 to 31, not the chosen month, so a day of 31 is accepted
                // for month 2.
                return v >=0 && v <= 31;
            }
        });

        // Album mode shows the To row, with its own validators and the keys ToYear, ToMonth and
        // ToDay.
        if (mIsAlbum) {
            View to = rv.findViewById(R.id.to);
            to.setVisibility(View.VISIBLE);

            ((TextView) to.findViewById(R.id.title)).
                    setText(StyleGuide.formatString(getActivity(), StringsLocalizer.localize("To"), "Item", StyleGuide.COLOR.TITLE));
            mToYearView = to.findViewById(R.id.year);
            fillEditor(mToYearView, getInt(mData, "ToYear"));
            mToYearView.addTextChangedListener(new DateValidator() {
                @Override
                public void setVal(int v) {

                }

                @Override
                public boolean validate(int v) {
                    return v >=0 && v<=cal.get(Calendar.YEAR);
                }
            });

            mToMonthView = to.findViewById(R.id.month);
            fillEditor(mToMonthView, getInt(mData, "ToMonth"));
            mToMonthView.addTextChangedListener(new DateValidator() {
                @Override
                public void setVal(int v) {

                }

                @Override
                public boolean validate(int v) {
                    return v >=0 && v <= 12;
                }
            });
            mToDayView = to.findViewById(R.id.day);
            fillEditor(mToDayView, getInt(mData, "ToDay"));
            mToDayView.addTextChangedListener(new DateValidator() {
                @Override
                public void setVal(int v) {

                }

                @Override
                public boolean validate(int v) {
                    return v >=0 && v <= 31;
                }
            });

            ((TextView) to.findViewById(R.id.label_day)).setText(StringsLocalizer.Localize("Day"));
            ((TextView) to.findViewById(R.id.label_month)).setText(StringsLocalizer.Localize("Month"));
            ((TextView) to.findViewById(R.id.label_year)).setText(StringsLocalizer.Localize("Year"));

        }

        // The English hint is chosen by mode and then localized.
        String hint = mIsAlbum ? "Feel free to add a date range to your album" : "Feel free to add a year or the full date to your photo";
        ((TextView) rv.findViewById(R.id.hintLabel)).
                setText(StyleGuide.formatString(getActivity(), StringsLocalizer.Localize(hint), "", StyleGuide.COLOR.TEXT_SECONDARY));
        return rv;
    }

    @Override
    protected void onSaveData() {
        // Years go through correctYear, so a typed 85 is stored as 1985.
        mData.put("Year", Integer.valueOf(correctYear(AlbumDateController.parseIntField(mYearView))));
        mData.put("Month", Integer.valueOf(AlbumDateController.parseIntField(mMonthView)));
        mData.put("Day", Integer.valueOf(AlbumDateController.parseIntField(mDayView)));

        if (mIsAlbum) {
            mData.put("ToYear", Integer.valueOf(correctYear(AlbumDateController.parseIntField(mToYearView))));
            mData.put("ToMonth", Integer.valueOf(AlbumDateController.parseIntField(mToMonthView)));
            mData.put("ToDay", Integer.valueOf(AlbumDateController.parseIntField(mToDayView)));
        }
        super.onSaveData();
    }

    /**
     * Empty text counts as 0; otherwise the digits are parsed as they stand.
     */
    private static int parseIntField(EditText editText) {
        String s = editText.getText().toString();
        if (s.length() == 0) return 0;
        return Integer.parseInt(s);
    }


    // Expands two-digit years entered by the user to full years
    int correctYear(int year) {
        // 0 means no year and is kept unchanged.
        if (year == 0) return 0;
        // One- and two-digit years: 21 to 99 become 1921 to 1999 and 1 to 20 become 2001 to 2020,
        // e.g. 85 gives 1985 and 7 gives 2007; three- and four-digit values pass through
        // unchanged.
        if (year < 100) {
            if (year > 20) {
                year = 1900 + year;
            } else {
                year = 2000 + year;
            }
        }
        return year;
    }
}
