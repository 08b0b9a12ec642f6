/*
 * Base dialog that edits a metadata dictionary in place. setModel stores the shared dictionary and
 * a snapshot of its entries, and must be called before the buttons are used. The back button
 * either restores mData from that snapshot or saves, depending on usesDoneButton, and the done
 * button saves through onSaveData before dismissing. Dismissal ends in onDestroy, which notifies
 * the optional AfterPopListener.
 */
package com.dordanor.Metadata.Controllers;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dd.plist.NSDictionary;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

public class BaseController extends DordanorDialogFragment {

    private AfterPopListener mAfterPopListener;
    protected NSDictionary mData;
    protected boolean mIsAlbum;
    /**
     * Snapshot of mData's entries taken in setModel, used to undo edits when back is pressed.
     */
    private NSDictionary mDataCopy;

    public BaseController() {
    }

    public void setAfterPopupListener(AfterPopListener listener) {
        mAfterPopListener = listener;
    }

    public void setModel(NSDictionary data, boolean isAlbum) {
        mIsAlbum = isAlbum;
        mData = data;
        mDataCopy = new NSDictionary();
        mDataCopy.putAll(mData);
    }

    @Override
    public void onResume() {
        super.onResume();
        Window win = getDialog().getWindow();
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        win.setStatusBarColor(StyleGuide.COLOR.PRIMARY);
    }

    /**
     * Notifies the listener on every destruction, whether the dialog was saved, reverted or closed
     * another way.
     */
    @Override
    public void onDestroy() {
        if (mAfterPopListener != null) {
            mAfterPopListener.onAfterPop();
        }
        super.onDestroy();
    }

    /**
     * When true, back discards changes and a done button is shown; subclasses returning false save
     * on back and get no done button.
     */
    protected boolean usesDoneButton() {
        return true;
    }

    protected void onSaveData() {

    }


    /**
     * Wires the back button and, if used, the done button found in rv; any exception, such as from
     * a layout lacking one of these views, is swallowed and leaves the remaining buttons unwired.
     */
    protected void addButtonsToView(View rv) {
        ViewGroup view = (ViewGroup) rv;
        if (view != null) {
            try {
                ImageView backBtn = view.findViewById(R.id.back);
                backBtn.setImageDrawable(IconFactory.getIconDrawable("navigation/back", Color.WHITE));
                backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (usesDoneButton()) {
                            // Replaces the dictionary's contents rather than the reference, so
                            // callers holding mData see the reverted values.
                            mData.clear();
                            mData.putAll(mDataCopy);
                        } else {
                            onSaveData();
                        }
                        BaseController.this.dismiss();
                    }
                });
                if (usesDoneButton()) {
                    ImageView doneBtn = view.findViewById(R.id.save);
                    doneBtn.setImageDrawable(IconFactory.getIconDrawable("navigation/top_bar/done_stroke", Color.WHITE));
                    doneBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onSaveData();
                            BaseController.this.dismiss();
                        }
                    });
                }
            } catch(Exception ignored) {

            }
        }
    }


    /**
     * Callback run from onDestroy once the dialog is being torn down.
     */
    public interface AfterPopListener {
        void onAfterPop();
    }


}
