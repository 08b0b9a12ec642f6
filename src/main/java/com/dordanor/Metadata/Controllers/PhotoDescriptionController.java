/*
 * Edits the single free-text "Title" value of mData in an EditText whose screen heading is given
 * by setTitle. setTitle must be called before the view is created. The field is pre-filled from
 * mData, focused, and the keyboard is requested on start. The text is written back to "Title" only
 * when the data is saved.
 */
package com.dordanor.Metadata.Controllers;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

public class PhotoDescriptionController extends BaseController {

    /**
     * Heading text formatted into the title view; it must be set before onCreateView.
     */
    private String mTitle;
    private EditText  mEditText;

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root parameters are not applied here.
        View view = inflater.inflate(R.layout.fragment_photo_description, null, false);

        addButtonsToView(view);

        ImageView icon = (ImageView)view.findViewById(R.id.desc_icon);
        Drawable iconDrawable = IconFactory.getIconDrawable("item/field/description", StyleGuide.COLOR.TEXT_SECONDARY);
        icon.setImageDrawable(iconDrawable);

        Spannable title = StyleGuide.formatString(getActivity(), mTitle, "screen_title", -1);
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        titleView.setText(title);

        mEditText = (EditText)view.findViewById(R.id.text);
        mEditText.setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StyleGuide.TEXT_SCALE * 13);

        // Pre-fills only when "Title" exists. The stored value is cast to String, so a non-string
        // value there would throw.
        if (mData.containsKey("Title")) {
            String currentTitle = (String)mData.get("Title").toJavaObject();
            Spannable text = StyleGuide.formatString(getActivity(), currentTitle, "", StyleGuide.COLOR.TEXT_ACCENT);
            mEditText.setText(text);
        }

        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // When focus leaves the field the keyboard is hidden, so it does not linger over
                // other views.
                if (!b) {
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing only empties the field; mData changes only on save.
                mEditText.setText("");
            }
        });

        mEditText.requestFocus();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The keyboard is requested on every start; the field already has focus from onCreateView.
        UIUtils.showKeyboard(mEditText, 500);
    }

    @Override
    protected void onSaveData() {
        super.onSaveData();
        // Plain text is stored, so styling spans from formatString are dropped. An empty field
        // stores "" rather than removing the key.
        mData.put("Title", mEditText.getText().toString());
    }
}
