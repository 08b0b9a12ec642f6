/*
 * A DialogFragment base that defaults to a frameless PopupTheme dialog with PopupDialogAnimation
 * window animations, and gives subclasses hooks for the back press (onBack), a framed style
 * (hasFrame) and the animations (overrideAnimations). A dismiss is passed on to an optional
 * listener after the superclass handles it. The FragmentManager variants of show and showNow first
 * look up the tag and skip adding when a fragment with that tag is already present, logging a
 * warning instead.
 */
package com.dordanor.Views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dordanor.base.R;

public class DordanorDialogFragment extends DialogFragment {
    private DialogInterface.OnDismissListener mOnDismissListener;
    private int mAnimationsStyle = R.style.PopupDialogAnimation;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setWindowAnimations(mAnimationsStyle);
    }

    /**
     * Replaces the popup animation; must be called before onActivityCreated applies it.
     */
    protected void overrideAnimations(int animationsStyle) {
        mAnimationsStyle = animationsStyle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses that return true from hasFrame keep the default DialogFragment style and
        // theme.
        if (!hasFrame()) {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.PopupTheme);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Creates a dialog that lets subclasses handle the back press
        Dialog dialog = new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                // onBack returning true consumes the press; false falls through to the normal
                // Dialog handling.
                if (!onBack()) super.onBackPressed();
            }
        };
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (mOnDismissListener != null) mOnDismissListener.onDismiss(dialogInterface);
    }

    /**
     * Only one listener is kept; a later call replaces it and null clears it.
     */
    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    @Deprecated
    @Override
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        // This overload adds through the given transaction without the tag lookup, so it only logs
        // before delegating.
        Log.w("DordanorDialogFragment", "Fragment added without checking! (" + tag + ")");
        return super.show(transaction, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Only a fragment with the same tag in this manager blocks the call; the dialog is then
        // neither shown nor replaced.
        Fragment foundFragment = manager.findFragmentByTag(tag);
        if (foundFragment != null) {
            Log.w("DordanorDialogFragment", "Fragment added twice! (" + tag + ")");
        } else {
            super.show(manager, tag);
        }
    }

    @Override
    public void showNow(FragmentManager manager, String tag) {
        Fragment foundFragment = manager.findFragmentByTag(tag);
        if (foundFragment != null) {
            Log.w("DordanorDialogFragment", "Fragment added twice! (" + tag + ")");
        } else {
            super.showNow(manager, tag);
        }
    }

    protected boolean onBack()
    {
        return false;
    }

    protected boolean hasFrame() { return false; }
}
