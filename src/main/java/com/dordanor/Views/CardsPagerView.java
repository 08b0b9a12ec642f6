/*
 * Shows one card at a time from a JSON array, switching cards with an animated transition and
 * blending the container's background between the two cards' colors. The constructor builds the
 * cards and adds a localized Skip label only when there are at least two cards. It then shows card
 * 0 without animation. Each nextCard call advances the index cyclically and runs updateView, which
 * animates the old card out and the new one in. mCurCard holds the card on screen and changes only
 * when a transition ends, while onMeasure fixes the height to the tallest card.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dordanor.Utilities.StringsLocalizer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class CardsPagerView extends FrameLayout {

    /**
     * Built by setCards from the JSON array. It stays null when the constructor gets no array, and
     * then updateView does nothing.
     */
    private List<Card> mCards;
    private int mCurrentCardIndex;
    private Card.OnCardActionListener mOnCardActionListener;
    /**
     * The card whose view is on screen. It is null until the first updateView, which is why that
     * call skips the animation.
     */
    private Card mCurCard;
    private Label nextBtn;

    public CardsPagerView(Context context) {
        this(context, null, null);
    }
    public CardsPagerView(Context context, JSONArray cards, Card.OnCardActionListener onCardActionListener) {
        super(context);

        // Must be stored before setCards, because each Card is constructed with this listener.
        mOnCardActionListener = onCardActionListener;
        setCards(cards);

        if(cards != null && cards.length() > 1) {
            nextBtn = new Label(context);
            nextBtn.setColor(Color.WHITE);
            nextBtn.setStyle(StyleGuide.Style.REGULAR);
            nextBtn.setText(StringsLocalizer.localize("Skip"));
            int padding = (int)UIUtils.dpToPx(10, getContext());
            nextBtn.setPadding(padding, padding, padding, padding);

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // RTL layouts pin the label to the bottom-left with a left margin, and others use
            // bottom-end with an end margin.
            if(StyleGuide.isRTLLanguage()) {
                lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                lp.leftMargin = padding;
            } else {
                lp.gravity = Gravity.BOTTOM | Gravity.END;
                lp.setMarginEnd(padding);
            }

            lp.bottomMargin = padding;
            nextBtn.setLayoutParams(lp);
            nextBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextCard();
                }
            });
            addView(nextBtn);
        }
        mCurrentCardIndex = 0;
        updateView();
    }


    /**
     * Tag matching ignores case, and every matching card is updated, not just the first.
     */
    public void setEditorText(String tag, String text) {
        for (Card c : mCards) {
            if(c.getTag().equalsIgnoreCase(tag) ) {
                c.setEditorText(text);
            }
        }
    }

    /**
     * Returns the text of the first card whose tag matches ignoring case, or null when none does.
     */
    public String getEditorText(String tag) {
        for (Card c : mCards) {
            if(c.getTag().equalsIgnoreCase(tag) ) {
                return c.getEditorText();
            }
        }
        return null;
    }

    public void nextCard() {
        // Wraps around: with 3 cards, index 2 becomes 3 and 3 % 3 gives 0.
        mCurrentCardIndex++;
        mCurrentCardIndex %= mCards.size();
        updateView();
    }

    public void setCards(JSONArray cards) {
        if (cards == null) {
            return;
        }

        int sz = cards.length();
        mCards = new ArrayList<Card>(sz);
        for (int i = 0; i < sz; i++) {
            mCards.add(new Card(getContext(), cards.optJSONObject(i), mOnCardActionListener));
        }
    }

    /**
     * Tallest card at the given width, or 0 with no cards; for example, cards of 200 and 350 px
     * give 350.
     */
    private int calculateHeight(int width) {
        int maxHeight = 0;
        if (mCards == null) {
            return maxHeight;
        }

        for (Card c : mCards) {
            int h = c.calculateHeight(width);
            maxHeight = Math.max(maxHeight, h);
        }
        return maxHeight;
    }

    private void updateView() {
        if (mCards == null || mCards.size() == 0) {
            return;
        }

        Card card = mCards.get(mCurrentCardIndex);
        // Inserted at index 0 so it is drawn beneath the Skip label and the outgoing card.
        addView(card.getView(), 0);

        if(mCurCard == null) {
            mCurCard = card;
            setBackgroundColor(mCurCard.getBackgroundColor());
            invalidate();
            requestLayout();
            return;
        }

        // Skip is disabled during the transition, so another nextCard cannot start a second
        // animation before mCurCard is replaced.
        if(nextBtn != null) {
            nextBtn.setEnabled(false);
        }

        card.setAnimationPhase(1f);
        card.getView().setVisibility(INVISIBLE);
        AnimatorSet set = new AnimatorSet();
        List<Animator> animators = new LinkedList<>();
        animators.add(mCurCard.animateOut());
        animators.add(card.animateIn());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The outgoing view is removed only here, after the animations finish, and the new
                // card becomes current.
                if(mCurCard != null) {
                    removeView(mCurCard.getView());
                }
                mCurCard = card;
                if(nextBtn != null) {
                    nextBtn.setEnabled(true);
                }
                invalidate();
                requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Drives setBackgroundColor through the backgroundColor property, interpolating each ARGB
        // channel from the old card's color to the new one within the same 300 ms set.
        Animator a = ObjectAnimator
                .ofObject(this, "backgroundColor", new ArgbEvaluator(),
                        mCurCard.getBackgroundColor(), card.getBackgroundColor());
        animators.add(a);

        set.setDuration(300);
        set.playTogether(animators);
        set.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced, exactly, to the tallest card at the offered width, so switching
        // cards never changes the pager's size and the parent's height spec is ignored.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(calculateHeight(MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.EXACTLY));
    }
}
