/*
 * Shows a bottom sheet where the user picks one of several purchase options (SKUs) and then starts
 * the purchase through the benefits provider. It opens in one of two modes. The compact mode shows
 * the preselected SKU's price as a title. The list mode shows one radio row per SKU, and the "More
 * billing options" link switches to it. mSelectedSku is the shared state. The constructor sets it,
 * and row taps change it. updateSelected restyles every row and the footer from it. The Continue
 * button, or a second tap on the selected row, passes its key to doBuy and dismisses the sheet.
 */
package com.dordanor.Account;

import android.app.Dialog;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dordanor.Application;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorButton;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PurchaseDialog extends BottomSheetDialogFragment {

    /**
     * Only takes effect when there is more than one SKU; with a single SKU the dialog always opens
     * in compact mode.
     */
    private final boolean mShowMulti;
    private final BenefitsScreen.BenefitsProvider mBenefitsProvider;
    private final ArrayList<BenefitsScreen.SkuInfo> mSkuInfos;
    /**
     * Keyed by mKey and filled only by switchToMultiSKUView. A duplicate key overwrites the
     * earlier holder, so only the last row with that key gets restyled.
     */
    private final HashMap<String,SkuViewHolder> mSkuViews = new HashMap<>();
    /**
     * Set in the constructor, so later code reads its mKey without a null check.
     */
    private BenefitsScreen.SkuInfo mSelectedSku;
    private LinearLayout mContainer;
    private TextView mFooterText;

    /**
     * Delegates with showMulti set to false, so the dialog opens in compact mode.
     */
    public PurchaseDialog(BenefitsScreen.BenefitsProvider benefitsProvider, @NonNull ArrayList<BenefitsScreen.SkuInfo> skuInfos, int defaultIndex) {
        this(benefitsProvider, skuInfos, defaultIndex, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.purchase_dialog, container, false);

        DordanorButton mPurchaseContinue = v.findViewById(R.id.continueBtn);
        mPurchaseContinue.setText(StringsLocalizer.localize("Continue"));
        mPurchaseContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buys whichever SKU is currently selected. dismissAllowingStateLoss avoids the
                // exception a plain dismiss throws once the fragment state has been saved.
                mBenefitsProvider.doBuy(mSelectedSku.mKey);
                dismissAllowingStateLoss();
            }
        });

        Label mMoreOptions = v.findViewById(R.id.more_options);
        mMoreOptions.setText(StringsLocalizer.localize("More billing options"));
        mMoreOptions.setCompoundDrawablesWithIntrinsicBounds(null, null, IconFactory.getIconDrawable("action/arrow_down_small", StyleGuide.COLOR.TEXT_SECONDARY), null);
        mMoreOptions.setCompoundDrawablePadding(Application.getDimension(R.dimen.padding_small));
        mMoreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("SUBSCRIBE_BENEFITS2_MORE_OPTIONS");
                // Rebuilds the container as a list, then pins the sheet's parent to bottom-center
                // so it stays anchored when its height grows.
                switchToMultiSKUView();
                View parentView = getView();
                if (parentView == null) {
                    return;
                }
                // Only CoordinatorLayout parameters carry a gravity field, so any other kind is
                // left unchanged.
                ViewGroup.LayoutParams params = ((View) getView().getParent()).getLayoutParams();
                if (params instanceof CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) params;
                    coordinatorParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                }
            }
        });
        // With a single SKU there is nothing else to offer, so the link is hidden.
        mMoreOptions.setVisibility(mSkuInfos.size() == 1 ? View.GONE : View.VISIBLE);

        mContainer = v.findViewById(R.id.container);

        mFooterText = v.findViewById(R.id.footer_text);

        // In compact mode the title uses the "H5" style. It is built with selected and one both
        // true, so the price is wrapped as highlighted and a free-trial template breaks onto two
        // lines.
        if (mSkuInfos.size() > 1 && mShowMulti) {
            switchToMultiSKUView();
        } else {
            TextView mTitle = v.findViewById(R.id.title);
            mTitle.setText(StyleGuide.formatString(getContext(), getPriceStr(mSelectedSku, true, true), "H5", 0));
            // Upper-casing with Locale.US keeps the "ONETIME" match independent of the device
            // locale's case rules.
            mFooterText.setText(mSelectedSku.mKey.toUpperCase(Locale.US).contains("ONETIME") ? StringsLocalizer.localize("One-time payment, no auto renewal.") : StringsLocalizer.localize("Plan auto-renews until canceled"));
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Either the dialog or its window can be null, so the animation style is set only when
        // both exist.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            Window w = dialog.getWindow();
            if (w != null) {
                w.setWindowAnimations(R.style.PopupDialogAnimation);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * An out-of-range defaultIndex falls back to the first SKU. For example, three SKUs with
     * defaultIndex 5 selects index 0. An empty list throws from get(0).
     */
    public PurchaseDialog(BenefitsScreen.BenefitsProvider benefitsProvider, @NonNull ArrayList<BenefitsScreen.SkuInfo> skuInfos, int defaultIndex, boolean showMulti) {
        super();

        mBenefitsProvider = benefitsProvider;

        mSkuInfos = skuInfos;
        if (skuInfos.size() == 1) {
            mSelectedSku = skuInfos.get(0);
        } else if (defaultIndex < 0 || defaultIndex >= skuInfos.size()) {
            mSelectedSku = skuInfos.get(0);
        } else {
            mSelectedSku = skuInfos.get(defaultIndex);
        }

        mShowMulti = showMulti;
    }

    private void switchToMultiSKUView() {
        // Starting the delayed transition before the views are removed animates the swap from the
        // compact view to the list.
        TransitionManager.beginDelayedTransition(mContainer);
        mContainer.removeAllViews();
        mContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        mContainer.setDividerPadding(Application.getDimension(R.dimen.default_margin));

        // Calculate yearly % OFF

        double monthlyPrice = 0;
        // A value of 0 means no SKU with that period was found. If several SKUs share a period,
        // the last one wins.
        double yearlyPrice = 0;

        for (final BenefitsScreen.SkuInfo info : mSkuInfos) {
            if (info.mPeriod == null)
                continue;

            if (info.mPeriod.contains("P1M"))
                monthlyPrice = info.mPrice;
            else if (info.mPeriod.contains("P1Y"))
                yearlyPrice = info.mPrice;
        }

        for (final BenefitsScreen.SkuInfo info : mSkuInfos) {
            // Inflated against mContainer for its layout parameters but not attached; addView
            // further down adds it.
            LinearLayout skuRaw = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.single_benefit, mContainer, false);

            // Fix RTL by bruteforce
            if (StyleGuide.isRTLLanguage()) {
                // Walking from the last child to the first and moving each one to the end reverses
                // the order. Children A,B,C become A,B,C, then A,C,B, then C,B,A.
                for(int i=skuRaw.getChildCount() - 1;i>=0;i--) {
                    View view = skuRaw.getChildAt(i);

                    if (view instanceof LinearLayout) {
                        ((LinearLayout) view).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }

                    skuRaw.removeViewAt(i);
                    skuRaw.addView(view);
                }
            }

            ImageView selectedIcon = skuRaw.findViewById(R.id.selected);
            selectedIcon.setImageDrawable(IconFactory.getIconDrawable("item/controllers/radio_off", StyleGuide.COLOR.TEXT_SECONDARY));

            Label title = skuRaw.findViewById(R.id.title);
            title.setText(info.mTitle);

            final TextView price = skuRaw.findViewById(R.id.price);
            price.setText(StyleGuide.formatString(getContext(), getPriceStr(info,false,false)));

            if (info.mPeriod != null && info.mPeriod.contains("P1Y")) {
                // Make sure we don't show bad % off
                Label mDiscount = skuRaw.findViewById(R.id.discount);
                if (monthlyPrice != 0 && yearlyPrice != 0) {
                    // Saving relative to twelve monthly payments, truncated by the int cast.
                    // Monthly 10 and yearly 60 give 100 − 6000/120 = 50, so the row shows "50%
                    // off". Values of 10 or less, or 90 or more, leave the label hidden.
                    int off = (int)((double)100 - (100*yearlyPrice / (12*monthlyPrice)));
                    if (off > 10 && off < 90) {
                        mDiscount.setText(StringsLocalizer.localize("{NUMBER}% off").replace("{NUMBER}", String.valueOf(off)));
                        mDiscount.setVisibility(View.VISIBLE);
                    }
                }

            }

            mContainer.addView(skuRaw);

            // Lets updateSelected find this row again to restyle it.
            mSkuViews.put(info.mKey, new SkuViewHolder(skuRaw, info));
            skuRaw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("PurchaseDialog", "SkuView clicked: "+info);
                    // A tap on the row that is already selected confirms the purchase. A tap on
                    // any other row only moves the selection.
                    if (mSelectedSku != null && mSelectedSku.mKey.equals(info.mKey)) {
                        mBenefitsProvider.doBuy(info.mKey);
                        dismissAllowingStateLoss();
                    } else {
                        mSelectedSku = info;
                        updateSelected();
                    }
                }
            });
        }

        // Styles the freshly built rows so the current selection is highlighted from the start.
        updateSelected();
    }

    /**
     * Builds markup that StyleGuide.formatString renders. The price sits in <h4>, and when
     * selected is true it is also wrapped in <r>. When one is true, a free-trial template with
     * <br> is used. A key containing "onetime" in any case takes a separate sentence-style path.
     */
    private String getPriceStr(final BenefitsScreen.SkuInfo info, boolean selected, boolean one) {
        String selectedPre = "<r>";
        String selectedAfter = "</r>";

        if (info.mKey.toLowerCase().contains("onetime")) {
            String priceStr = "<h4>" +(!selected ? "" : selectedPre) + info.mPriceStr + (!selected ? "" : selectedAfter) + "</h4>";
            String text = StringsLocalizer.localize("A single payment of {PRICE} and that’s it.").replace("{PRICE}", priceStr);
            // The footer is passed with its placeholder digit, which fixOnetimeLength swaps for
            // the real length.
            String footer = fixOnetimeLength("Valid for 5 years");
            return text + " " + footer;
        }

        StringBuilder str = new StringBuilder();
        String freeTrialStr;

        str.append("<h4>");
        if (selected) {
            str.append("<r>");
        }

        String mPrice = info.mPriceStr;
        // Japanese puts the period before the price
        if (info.mPeriod != null) {
            String mPeriod = "";

            if (info.mPeriod.contains("P1W")) {
                mPeriod = StringsLocalizer.localize("/week");
            } else if (info.mPeriod.contains("P1M")) {
                mPeriod = StringsLocalizer.localize("/month");
            } else if (info.mPeriod.contains("P3M")) {
                mPeriod = StringsLocalizer.localize("/3 months");
            } else if (info.mPeriod.contains("P6M")) {
                mPeriod = StringsLocalizer.localize("/6 months");
            } else if (info.mPeriod.contains("P1Y")) {
                mPeriod = StringsLocalizer.localize("/year");
            }

            // If getLang fails or returns null, the order falls back to the non-Japanese layout.
            boolean isJapan = false;
            try {
                if (StringsLocalizer.getLang() != null) {
                    isJapan = StringsLocalizer.getLang().startsWith("ja");
                }
            } catch (Exception e) {
                isJapan = false;
            }

            if (isJapan) {
                // For example, "/month" and "¥500" give "/month¥500"; other languages would give
                // "¥500/month".
                mPrice = mPeriod + mPrice;
            } else {
                mPrice = mPrice + mPeriod;
            }
        }
        str.append(mPrice);
        if (selected) {
            str.append("</r>");
        }
        str.append("</h4>");
        // With 7 trial days the result reads "Try 7 days free then <h4>$4.99/month</h4>", with the
        // whole price markup placed inside the template.
        if (info.mFreeTrialDays > 0) {
            freeTrialStr = StringsLocalizer.localize(one ? "Try {DAYS} days free<br>Then {PRICE}" : "Try {DAYS} days free then {PRICE}");
            return freeTrialStr.replace("{DAYS}", String.valueOf(info.mFreeTrialDays)).replace("{PRICE}", str.toString());
        }else{
            return str.toString();
        }
    }

    /**
     * Replaces every "5" character in the localized text with the one-time length, then converts
     * the digits to the local script. With a length of 3, "Valid for 5 years" becomes "Valid for 3
     * years".
     */
    public static String fixOnetimeLength(String fragment) {
        return StringsLocalizer.toLocalDigits(StringsLocalizer.localize(fragment).replaceAll("5", String.valueOf(BenefitsScreen.getOnetimeLength())));
    }

    /**
     * Restyles every row from mSelectedSku: radio icon, title color and price markup. Call it
     * after changing the selection.
     */
    private void updateSelected() {

        for (Map.Entry<String, SkuViewHolder> entry : mSkuViews.entrySet()) {
            boolean isSelected = (mSelectedSku != null && entry.getKey().equals(mSelectedSku.mKey));

            SkuViewHolder vh = entry.getValue();
            int color = isSelected ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.SEPARATOR;
            IconFactory.IconDrawable drawable = IconFactory.getIconDrawable(isSelected ? "item/controllers/radio_on" : "item/controllers/radio_off", color);
            vh.mSelected.setImageDrawable(drawable);
            vh.mTitle.setColor(isSelected ? StyleGuide.COLOR.TITLE : StyleGuide.COLOR.TEXT_SECONDARY);
            // A color of 0 lets the highlighted markup keep its own colors. Unselected rows are
            // flattened to the secondary text color.
            vh.mPrice.setText(StyleGuide.formatString(getContext(), getPriceStr(vh.mInfo, isSelected, false), isSelected ? 0 : StyleGuide.COLOR.TEXT_SECONDARY));
            vh.mPrice.setTextColor(isSelected ? StyleGuide.COLOR.TEXT_BODY : StyleGuide.COLOR.TEXT_SECONDARY);
            vh.mPrice.invalidate();
            vh.mTitle.invalidate();
            vh.mRawView.invalidate();
        }

        // Unlike the loop above, this line reads mSelectedSku without a null check, so it relies
        // on the constructor having set it.
        String footerText = mSelectedSku.mKey.toUpperCase(Locale.US).contains("ONETIME") ? "One-time payment, no auto renewal." : "Plan auto-renews until canceled";
        mFooterText.setText(StringsLocalizer.localize(footerText));
    }

    /**
     * Caches the row's child views so updateSelected does not repeat findViewById on every
     * selection change.
     */
    private static class SkuViewHolder {
        private final BenefitsScreen.SkuInfo mInfo;
        private final View mRawView;
        private final ImageView mSelected;
        private final Label mTitle;
        private final TextView mPrice;

        public SkuViewHolder(View view, @NonNull BenefitsScreen.SkuInfo info) {
            mInfo = info;
            mRawView = view;
            mSelected = view.findViewById(R.id.selected);
            mTitle = view.findViewById(R.id.title);
            mPrice = view.findViewById(R.id.price);
        }
    }
}
