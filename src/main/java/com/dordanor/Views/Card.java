/*
 * Builds one card from a JSON description: a header and subtext, an input field and two images. It
 * inflates a layout and rewires it for right-to-left languages. The constructor parses the JSON
 * and then calls createView, so the views exist before any other method runs. User input leaves
 * through OnCardActionListener, labelled with the card's Tag. animateIn and animateOut drive
 * setAnimationPhase to slide the content sideways and the icons vertically, and calculateHeight
 * measures the views once to size the card.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import org.json.JSONObject;

public class Card {
    private final String mEditorText;
    private Context mContext;
    private OnCardActionListener mOnCardActionListener;
    private View mCardView;
    private int mBackgroundColor;
    private String mHeaderText;
    private String mSubText;
    private String mHint;
    private TextView mHeaderTextView;
    private TextView mSubTextView;
    private EditText mEditText;
    private ImageView mBottomIconView;
    private ImageView mTextIconView;
    private int mBottomIcon;
    private int mTextIcon;
    private String mTag;
    private boolean isEditable;
    /**
     * Cached result of calculateHeight; 0 means the card has not been measured yet.
     */
    private int mCalculatedHeight = 0;

    public interface OnCardActionListener {
        public void onAction(String tag, String text);
    }

    public Card(Context context, JSONObject jsonObject, OnCardActionListener onCardActionListener) {
        mContext = context;
        mOnCardActionListener = onCardActionListener;

        // A missing key defaults to "white". Color.parseColor throws IllegalArgumentException for
        // a color string it does not recognise.
        mBackgroundColor = Color.parseColor(jsonObject.optString("BackgroundColor", "white"));
        mHint = StringsLocalizer.localize(jsonObject.optString("Placeholder"));
        mEditorText = jsonObject.optString("EditorText");

        String cardText = StringsLocalizer.localize(jsonObject.optString("Text"));
        // Text "Welcome<br>Tap below" gives the header "Welcome" and the subtext "Tap below".
        // Anything after a second <br> is dropped, and with no <br> mSubText stays null.
        String[] cardTextComp = cardText.split("<br>");
        if (cardTextComp.length > 0)
            mHeaderText = cardTextComp[0];

        if (cardTextComp.length > 1)
            mSubText = cardTextComp[1];

        // Icon names are looked up as drawable resources in the app package, and a missing or
        // unknown name yields 0.
        mBottomIcon = mContext.getResources().getIdentifier(jsonObject.optString("BottomIcon"), "drawable", mContext.getPackageName());
        mTextIcon = mContext.getResources().getIdentifier(jsonObject.optString("TextIcon"), "drawable", mContext.getPackageName());

        // Editing is blocked only when PreventEditing reads YES in any letter case; an absent key
        // leaves the field editable.
        isEditable = !jsonObject.optString("PreventEditing").toUpperCase().equals("YES");

        mTag = jsonObject.optString("Tag");
        createView();
    }

    public String getTag() {
        return mTag;
    }

    /**
     * Both editor accessors rely on createView having run, which the constructor ensures.
     */
    public void setEditorText(String text) {
        mEditText.setText(text);
    }

    public String getEditorText() {
        return mEditText.getText().toString();
    }

    /**
     * Each call inflates a fresh layout and points every view field at it, so calling it again
     * detaches the fields from any view already shown.
     */
    public View createView() {
        ConstraintLayout rootView = (ConstraintLayout) LayoutInflater.from(mContext).inflate(R.layout.card_view, null, false);

        mHeaderTextView = ((TextView) rootView.findViewById(R.id.text));
        mHeaderTextView.setText(StyleGuide.Style.ITEM.apply(mHeaderText, Color.WHITE));

        mSubTextView = ((TextView) rootView.findViewById(R.id.subtext));
        mSubTextView.setText(StyleGuide.Style.REGULAR.apply(mSubText, Color.WHITE));

        mEditText = ((EditText) rootView.findViewById(R.id.edit));
        mEditText.setBackground( BorderDrawable.create(mContext, Color.WHITE, Color.WHITE, BorderDrawable.BORDER_ALL_ROUNDED));
        mEditText.setHint(mHint);
        mEditText.setHintTextColor(StyleGuide.COLOR.TEXT_SECONDARY);
        mEditText.setTextColor(StyleGuide.COLOR.TEXT_ACCENT);
        mEditText.setText(mEditorText);
        mEditText.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f*StyleGuide.TEXT_SCALE);
        IconFactory.getIconDrawable("navigation/top_bar/continue").setTint(StyleGuide.COLOR.PRIMARY);

        // Only mEditText receives this listener in this class. A click therefore reports the tag
        // "NAME" as "NAME_FIELD", together with the current text.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCardActionListener != null) {
                    String tag = mTag;
                    if (v == mEditText)
                        tag += "_FIELD";

                    mOnCardActionListener.onAction(tag, mEditText.getText().toString());
                }
            }
        };

        // A read-only field cannot take focus or bring up a keyboard, so it acts as a button that
        // raises the _FIELD action.
        if (!isEditable) {
            mEditText.setFocusableInTouchMode( false );
            mEditText.setFocusable( false );
            mEditText.setOnClickListener(onClickListener);
        }

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key fires the plain tag. Returning false leaves the event unconsumed,
                // so the system still runs its default Done handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && mOnCardActionListener != null) {
                    mOnCardActionListener.onAction(mTag, mEditText.getText().toString());
                }
                return false;
            }
        });

        mBottomIconView = (ImageView)rootView.findViewById(R.id.bottomIcon);
        mBottomIconView.setImageResource(mBottomIcon);

        mTextIconView = (ImageView)rootView.findViewById(R.id.textIcon);
        mTextIconView.setImageResource(mTextIcon);

        mCardView = rootView;
        mCardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // For RTL, the end margin moves to the left side and the text icon is anchored to the
        // parent's left. The header and subtext are then laid between that icon and the edit
        // field's right edge.
        if (StyleGuide.isRTLLanguage()) {
            ConstraintLayout.LayoutParams textIconLayout = (ConstraintLayout.LayoutParams) mTextIconView.getLayoutParams();
            textIconLayout.leftMargin = textIconLayout.getMarginEnd();
            textIconLayout.setMarginEnd(0);
            mTextIconView.setLayoutParams(textIconLayout);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(rootView);
            constraintSet.clear(R.id.textIcon, ConstraintSet.END);
            constraintSet.connect(R.id.textIcon, ConstraintSet.LEFT, rootView.getId(), ConstraintSet.LEFT, 0);
            constraintSet.clear(R.id.text, ConstraintSet.END);
            constraintSet.connect(R.id.text, ConstraintSet.LEFT, R.id.textIcon, ConstraintSet.RIGHT, 0);
            constraintSet.clear(R.id.text, ConstraintSet.START);
            constraintSet.connect(R.id.text, ConstraintSet.RIGHT, R.id.edit, ConstraintSet.RIGHT, 0);
            constraintSet.clear(R.id.subtext, ConstraintSet.END);
            constraintSet.connect(R.id.subtext, ConstraintSet.LEFT, R.id.textIcon, ConstraintSet.RIGHT, 0);
            constraintSet.clear(R.id.subtext, ConstraintSet.START);
            constraintSet.connect(R.id.subtext, ConstraintSet.RIGHT, R.id.edit, ConstraintSet.RIGHT, 0);
            constraintSet.applyTo(rootView);
        }

        return rootView;
    }

    public View getView() {
        if (mCardView == null)
            createView();

        return mCardView;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * ObjectAnimator calls setAnimationPhase through the property name "animationPhase". Out runs
     * from 0 to -1 and in runs from 1 to 0, so content enters from one side and leaves toward the
     * other.
     */
    public Animator animateOut() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "animationPhase", 0.f, -1.f);
        return animator;
    }

    public Animator animateIn() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "animationPhase", 1.f, 0.f);
        return animator;
    }

    /**
     * Phase scales the parent's size. At width 400 and phase 0.5 the texts and field shift 200 px,
     * with the direction negated in RTL, while the text icon rises and the bottom icon drops by
     * half the height. Phase 0 removes every offset, and with no parent nothing moves.
     */
    public void setAnimationPhase(float phase) {
        View backgroundView = ((View)mCardView.getParent());
        if (backgroundView == null)
            return;

        int width = backgroundView.getWidth();
        int height = backgroundView.getHeight();
        float absPhase = Math.abs(phase);

        if (StyleGuide.isRTLLanguage())
            width *= -1;

        mHeaderTextView.setTranslationX(width * phase);
        mSubTextView.setTranslationX(width * phase);
        mEditText.setTranslationX(width * phase);

        mTextIconView.setTranslationY(-absPhase * height);
        mBottomIconView.setTranslationY(absPhase * height);

        getView().setVisibility(View.VISIBLE);
    }

    /**
     * Once a positive height is cached, later calls return it whatever width they pass.
     */
    public int calculateHeight(int width) {
        int height;

        if (mCalculatedHeight > 0) {
            return mCalculatedHeight;
        }

        getView();

        // Bottom icon view height
        height = 0;
        // The height is the bottom icon plus its vertical margins, then the edit field plus its
        // margins, then the taller of the text icon column and the header-plus-subtext column.
        mBottomIconView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        height += mBottomIconView.getMeasuredHeight();
        ConstraintLayout.LayoutParams bottomIconViewLP = (ConstraintLayout.LayoutParams) mBottomIconView.getLayoutParams();
        height += bottomIconViewLP.bottomMargin + bottomIconViewLP.topMargin;


        // Edittext height
        mEditText.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        height += mEditText.getMeasuredHeight();
        ConstraintLayout.LayoutParams editTextLP = (ConstraintLayout.LayoutParams) mEditText.getLayoutParams();
        height += editTextLP.bottomMargin + editTextLP.topMargin;

        int marginLeft = editTextLP.getMarginStart();

        // Text views
        mTextIconView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ConstraintLayout.LayoutParams textIconLP = (ConstraintLayout.LayoutParams) mTextIconView.getLayoutParams();
        // The text width is what remains beside the icon. For example, width 360, icon 48, icon
        // margins of 8 and 8 and a field start margin of 16 give 280.
        int textViewWidth = width - mTextIconView.getMeasuredWidth() - textIconLP.getMarginEnd() - textIconLP.getMarginStart() - marginLeft;

        mHeaderTextView.measure(View.MeasureSpec.makeMeasureSpec(textViewWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mSubTextView.measure(View.MeasureSpec.makeMeasureSpec(textViewWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int textIconHeight = mTextIconView.getMeasuredHeight();
        textIconLP = (ConstraintLayout.LayoutParams) mTextIconView.getLayoutParams();
        textIconHeight += textIconLP.bottomMargin + textIconLP.topMargin;

        int textHeight = mHeaderTextView.getMeasuredHeight();
        ConstraintLayout.LayoutParams headerTextLP = (ConstraintLayout.LayoutParams) mHeaderTextView.getLayoutParams();
        textHeight += headerTextLP.bottomMargin + headerTextLP.topMargin;
        textHeight += mSubTextView.getMeasuredHeight();
        ConstraintLayout.LayoutParams subTextLP = (ConstraintLayout.LayoutParams) mSubTextView.getLayoutParams();
        textHeight += subTextLP.bottomMargin + subTextLP.topMargin;

        height += Math.max(textIconHeight, textHeight);

        mCalculatedHeight = height;

        return height;
    }
}
