/*
 * A Settings side-menu page with two toggles, the photo-cropping animation and the automatic photo
 * filter, both stored in default user preferences. getMemoJson turns the two preferences into
 * "On"/"Off" labels for the settings template. Each memo action opens a confirmation dialog. The
 * dialog's positive button flips the preference and reloads the memo from getMemoJson, so the
 * labels update. The filter toggle also passes the new value to Algo.
 */
package com.dordanor.SideMenu;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Core.Algo;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;

public class SettingsFragment extends SideMenuBaseFragment {

    public SettingsFragment() {
        super(null);
    }

    public SettingsFragment(SideMenuCallbacks callback) {
        super(callback);
    }

    @Override
    protected View getTitleView() {
        return getDefaultTitleLabel("Settings");
    }

    @Override
    protected String getMemoJson() {
        // "NoAutoFilter" is inverted: 1 means the filter is disabled. The label shows "Off" for 1
        // and "On" for any other value, including the default 0.
        String filterStatus = Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0) == 1 ? "Off" : "On";
        String fancyAnimStatus = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false) ? "On" : "Off";
        return AssetsUtils.loadJsonFromAssets(requireActivity(), "memos/settings.json",
                fancyAnimStatus, filterStatus);
    }

    @Override
    protected NataliTaliMemo.OnActionListener getMemoActionListener() {
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        // The data-carrying listener variant hands each action the memo instance, which the
        // toggles need in order to refresh it.
        return new NataliTaliMemo.OnActionListenerWithData() {
            @Override
            public void doActionWithData(NataliTaliMemo memo, String action) {
                if (action.equalsIgnoreCase("ANIM")) {
                    switchFancyAnimOnOff(fragmentManager, memo);
                }
                else if (action.equalsIgnoreCase("FILTER")) {
                    switchAutoFilterOnOff(fragmentManager, memo);
                }
            }
        };
    }

    private void switchFancyAnimOnOff(FragmentManager fragmentManager, NataliTaliMemo memo) {
        // The value is captured when the dialog opens, and the click writes its negation. For
        // example, with the animation off the button reads "Turn on", and a click stores true.
        boolean fancyAnimOn = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);
        PopupMessageDialogFragment.show(fragmentManager, "DIALOG",
                "main/photo_cropping_animation",
                "Want to see the magic?",
                "Photo cropping animation shows you real-time photo detection and cropping as you scan.",
                fancyAnimOn ? "Turn off" : "Turn on",
                "Cancel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Library.getDefaultUserPrefs().put("FancyAnim", !fancyAnimOn);
                        memo.refreshContent(getMemoJson());
                    }
                });
    }

    private void switchAutoFilterOnOff(FragmentManager fragmentManager, NataliTaliMemo memo) {
        int noAutoFilter = Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0);

        PopupMessageDialogFragment.show(fragmentManager, "DIALOG",
                "main/filter",
                "Automatic photo filter",
                "By default, the app applies an enhancement filter to your scanned photos. Choose this option if you want to disable this automatic setting.",
                noAutoFilter == 1 ? "Turn on" : "Turn off",
                "Close", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged only when the filter is being turned off, that is, when the
                // stored 0 becomes 1.
                if (noAutoFilter == 0) {
                    EventLogger.logEvent("ACCOUNT_TURN_OFF_AUTO_FILTER");
                }
                // Flips 0 to 1 and 1 to 0, based on the value read when the dialog opened.
                int toggle = 1 - noAutoFilter;
                Library.getDefaultUserPrefs().put("NoAutoFilter",toggle);
                memo.refreshContent(getMemoJson());

                // Re-reads the stored preference rather than reusing toggle, and passes true to
                // Algo only when it is 1.
                boolean noAutoFilter = Library.getDefaultUserPrefs().getInt("NoAutoFilter", 0) == 1;
                Algo.setNoAutoFilter(noAutoFilter);
            }
        }, null);    }
}
