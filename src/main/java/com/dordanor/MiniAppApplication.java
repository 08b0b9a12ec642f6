/*
 * Application variant that reports itself as a mini app. It shows the camera blocker tips dialog
 * only for the first few shots unless forced, reading the shot count from the default user prefs
 * under "ShotsCount".
 */
package com.dordanor;

import android.content.DialogInterface;

import com.dordanor.Camera.NewCameraTipsActivity;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;

public abstract class MiniAppApplication extends Application
{
    private static final String TAG_BLOCKER_TIPS = "BlockerTips";
    private static final int BLOCKER_TIPS_MAX_SHOW_TIMES = 3;

    @Override
    public boolean showCameraBlockerTips(BaseActivity baseActivity, DialogInterface.OnDismissListener dismissListener, boolean forceShow)
    {
        UserPrefs userPrefs = Library.getDefaultUserPrefs();
        int shotsCount = userPrefs.getInt("ShotsCount", 0);

        // With a limit of 3, counts 0, 1 and 2 show the tips and 3 or more do not unless forceShow
        // is set; the return value tells whether the dialog was shown.
        if(forceShow || shotsCount < BLOCKER_TIPS_MAX_SHOW_TIMES)
        {
            NewCameraTipsActivity dialog = new NewCameraTipsActivity(dismissListener);
            dialog.show(baseActivity.getSupportFragmentManager(), TAG_BLOCKER_TIPS);
            return true;
        }

        return false;
    }

    @Override
    public boolean isMiniApp()
    {
        return true;
    }
}
