/*
 * Hosts a ControllerStack inside a WindowLayout, passes lifecycle events to the top controller and
 * sends back presses through that controller and then the stack. It also runs runtime permission
 * requests one at a time through a FIFO queue. requestPermissionsIfNeeded checks a
 * PermissionsRequester's permissions and calls requestPermissions, which queues the request.
 * onRequestPermissionsResult pops the head of the queue, runs its callback and starts the next
 * request. A static weak reference exposes the most recently created instance to code that has no
 * activity at hand.
 */
package com.dordanor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.amazonaws.util.StringUtils;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Core.Algo;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.OrientationCalculator;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements PermissionsRequester
{
    public static final String               ACTION_VIEW_CONTROLLER = "com.dordanor.view_controller";
    public static final String               EXTRA_CONTROLLER_NAME  = "com.dordanor.controllerName";
    public static final String               EXTRA_URL              = "com.dordanor.url";
    /**
     * Tags permission requests made here, so onRequestPermissionsResult ignores results that carry
     * any other request code.
     */
    private static final int PERM_REQ_CODE  = 7004;

    /**
     * One queued request: the exact permission array sent to the system and the callback that
     * receives its result.
     */
    private final static class PermReq
    {
        String[] permissions;
        PermissionRequestCallback callback;

        public PermReq(String[] permissions, PermissionRequestCallback callback) {
            this.permissions = permissions;
            this.callback = callback;
        }
    }

    /**
     * A weak reference, so this static slot does not keep a destroyed activity alive. It is set in
     * onCreate, so it points at the most recently created instance, which need not be the one on
     * screen.
     */
    private static WeakReference<BaseActivity> sCurrentActivity = new WeakReference<>(null);
    private        ControllerStack             mControllerStack;
    private        WindowLayout                mWindowLayout;
    private        OrientationCalculator mOrientationCalculator;
    /**
     * The head entry is the request whose system dialog is in flight. The entries behind it wait
     * until that result arrives.
     */
    private        LinkedList<PermReq> mPendingPermsRequests = new LinkedList<>();
    private        boolean                     mBackDisabled          = false;
    /**
     * Starts as true and is replaced in onCreate by the result of UIUtils.hasSoftNav.
     */
    private        boolean mHasSoftNav                         = true;
    /**
     * True only between onResume and onPause.
     */
    private boolean mVisible = false;

    public static BaseActivity getCurrentActivity() {
        return sCurrentActivity.get();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // Only when loadDependenciesIfNeeded returns true does this clean the default Library
        // path, and it does so off the calling thread.
        if (Algo.loadDependenciesIfNeeded()) {
            Promise.runAsync(new Runnable() {
                @Override
                public void run() {
                    FileUtils.garbageCollect(Library.getDefault().getPath());
                }
            });
        }

        StyleGuide.initialize(this);

        sCurrentActivity = new WeakReference<BaseActivity>(this);

        StyleGuide.setSystemFontScale(this.getResources().getConfiguration().fontScale);

        mHasSoftNav = UIUtils.hasSoftNav(this);
        mWindowLayout = new WindowLayout(this);
        setContentView(mWindowLayout);
        // Clears the window background; setBackgroundColor and setBackgroundDrawable can replace
        // it later.
        getWindow().setBackgroundDrawable(null);

        // Create a new controller stack. Note that the WindowLayout is
        // the parent view of this stack.

        mControllerStack = new ControllerStack(mWindowLayout);

        mOrientationCalculator = new OrientationCalculator(this);
        mOrientationCalculator.setOrientationListener(new OrientationCalculator.OrientationListener()
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                // Every controller on the stack gets the new orientation, not only the top one,
                // walking from top to bottom.
                for (int i = mControllerStack.size() - 1; i >= 0; i--)
                    mControllerStack.getController(i).setOrientation(orientation);
            }
        });
    }

    public ControllerStack getControllerStack()
    {
        return mControllerStack;
    }

    public static interface  PermissionRequestCallback {
        void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults);
    }

    /**
     * Only permissions not yet granted count toward deciding whether to ask, but the whole
     * original array is queued and requested. Example: with CAMERA granted and storage not
     * granted, both are sent to the system.
     */
    public void requestPermissions(final PermissionRequestCallback callback, final String... permissions) {
        List<String> perms = new ArrayList<>();
        for (String perm: permissions) {
            if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
                perms.add(perm);
        }
        if (perms.size() == 0) { // no need to ask for permissions, they are already granted...
            // When everything is already granted, this posts a result with PERMISSION_GRANTED for
            // each permission. The callback is then handed to Promise.inMainThread, so it still
            // runs after this method returns, as on the real path.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int grantResults[] = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++)
                        grantResults[i] = PackageManager.PERMISSION_GRANTED;
                    Promise.inMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRequestPermissionsResult(permissions, grantResults);
                        }
                    });

                }
            });
            return;
        }

        mPendingPermsRequests.addLast(new PermReq(permissions, callback));
        // Starts the system request only when this entry is alone in the queue. Otherwise the
        // result handler starts it once the earlier entries are answered.
        if (mPendingPermsRequests.size() == 1)
            ActivityCompat.requestPermissions(this, permissions, PERM_REQ_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Delivers the result to the head request and then starts the next one. Example: with A
        // and B queued, A's result runs A's callback, then B's permissions are requested.
        if (requestCode == PERM_REQ_CODE) {
            PermissionRequestCallback callback = null;
            if (mPendingPermsRequests.size() > 0) {
                PermReq permReq = mPendingPermsRequests.pollFirst();
                callback = permReq.callback;
                if (callback != null) {
                    callback.onRequestPermissionsResult(permissions, grantResults);
                }
            }
            if (mPendingPermsRequests.size() > 0)
                ActivityCompat.requestPermissions(this, mPendingPermsRequests.peekFirst().permissions, PERM_REQ_CODE);
        }
    }

    /**
     * Both storage permissions map to "External Storage" and CAMERA maps to "Camera". Any other
     * permission keeps its raw string. Each name is then passed through StringsLocalizer.Localize.
     */
    public List<String> localizedNamesForPermissions(List<String> permissions) {
        ArrayList<String> localized = new ArrayList<>();
        for (String permission: permissions) {
            if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                permission = "External Storage";
            else if (permission.equals(Manifest.permission.CAMERA))
                permission = "Camera";
            localized.add(StringsLocalizer.Localize(permission));
        }
        return localized;
    }

    public void openSystemSettings() {
        Intent intent=new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Passes a null blocked callback, so blocked permissions produce the settings dialog.
     */
    public void requestPermissionsIfNeeded(PermissionsRequester permsReq) {
        requestPermissionsIfNeeded(permsReq, null);
    }

    @Override
    public String[] requiredPermissions() {
        // Returning null makes requestPermissionsIfNeeded(this) in onStart return at once unless a
        // subclass overrides this.
        return null;
    }

    @Override
    public void onGrantedPermissions(boolean requested) {

    }

    @Override
    public void onDeniedPermissions(boolean requested) {

    }

    /**
     * If every required permission is already granted, onGrantedPermissions(false) runs
     * synchronously. Otherwise a request is queued and its outcome goes to exactly one path:
     * blockedCallback or the dialog when any denial is blocked, and otherwise
     * onGrantedPermissions(true) or onDeniedPermissions(true).
     */
    public void requestPermissionsIfNeeded(final PermissionsRequester permsReq, final Runnable blockedCallback) {
        String permissions[] = permsReq.requiredPermissions();
        if (permissions == null || permissions.length == 0)
            return;
        boolean needsToReq = false;
        for (String perm: permissions) {
            if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                needsToReq = true;
                break;
            }
        }
        if (needsToReq) {
            final BaseActivity activity = this;
            requestPermissions(new PermissionRequestCallback() {
                @Override
                public void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
                    ArrayList<String> blockedPermissions = new ArrayList<>();
                    // An empty result array counts as not granted, because granted starts false
                    // when there are no entries.
                    boolean granted = grantResults.length > 0;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            String permission = permissions[i];
                            // A denied permission for which the system no longer asks to show a
                            // rationale is treated as blocked, since asking again would not show a
                            // prompt.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) activity, permission)) {
                                blockedPermissions.add(permissions[i]);
                            }
                            granted = false;
                        }
                    }

                    // Blocked permissions take precedence: when any exist, neither
                    // onGrantedPermissions nor onDeniedPermissions is called.
                    if (blockedPermissions.size() > 0) {

                        if (blockedCallback != null) {
                            blockedCallback.run();
                        } else {
                            // The blocked permissions' display names are joined with commas and
                            // passed as the argument of the localized message.
                            String format = StringsLocalizer.localize("Please grant the app permissions in order to continue", StringUtils.join(",",  localizedNamesForPermissions(blockedPermissions).toArray(new String[0])) );
                            new AlertDialog.Builder(activity).setMessage(format)
                                    .setPositiveButton(StringsLocalizer.Localize("OK"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // OK opens this app's system details page, where the
                                            // user can grant the blocked permissions by hand.
                                            openSystemSettings();
                                        }
                                    }).setNegativeButton(StringsLocalizer.Localize("Close"), null).show();
                        }
                    } else {
                        if (granted)
                            permsReq.onGrantedPermissions(true);
                        else
                            permsReq.onDeniedPermissions(true);
                    }

                }
            }, permissions);
        } else {
            permsReq.onGrantedPermissions(false);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        EventLogger.setContext(this);

        // Runs the permission check on every start, not only the first, so permissions revoked
        // while stopped are asked for again.
        requestPermissionsIfNeeded(this);

        Controller topController = getControllerStack().getTopController();
        if (topController != null)
            topController.onStart();
    }

    @Override
    protected void onStop()
    {
        // The top controller is told before super.onStop runs.
        Controller topController = getControllerStack().getTopController();
        if (topController != null)
            topController.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Unlike the other lifecycle methods, this one guards against a null stack before reaching
        // the top controller.
        if (getControllerStack() != null) {
            Controller topController = getControllerStack().getTopController();
            if (topController != null)
                topController.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mVisible = true;
        // Orientation sensing is attached only while resumed and is detached in onPause.
        mOrientationCalculator.attach((SensorManager) getSystemService(Context.SENSOR_SERVICE));
        Controller topController = getControllerStack().getTopController();
        if (topController != null)
            topController.onResume();
        // Pending events are flushed on both resume and pause.
        EventLogger.flush();
    }

    @Override
    protected void onPause()
    {
        mVisible = false;
        mOrientationCalculator.detach();
        Controller topController = getControllerStack().getTopController();
        if (topController != null)
            topController.onPause();
        EventLogger.flush();
        // Application.gc runs after the controller and logger are handled and before
        // super.onPause.
        Application.gc();
        super.onPause();
    }

    public void setBackgroundColor(int backgroundColor) {
        getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
    }

    public void setBackgroundDrawable(Drawable background) {
        getWindow().setBackgroundDrawable(background);
    }

    public WindowLayout getWindowLayout()
    {
        return mWindowLayout;
    }

    @Override
    public void onBackPressed()
    {
        // While back is disabled, the press is swallowed entirely and neither controllers nor the
        // system see it.
        if (mBackDisabled) {
            return;
        }

        Controller topController = mControllerStack.getTopController();

        // The top controller can consume the press by returning true from onBack. Otherwise the
        // stack is popped, and only a failed pop falls through to the default handling.
        if( (topController==null) || ! topController.onBack() ){

            // Pop the controller stack. If nothing could be popped,
            // let the default back handling run.

            if (mControllerStack.pop().isFailure())
                super.onBackPressed();
        }

    }

    public boolean isBackDisabled() {
        return mBackDisabled;
    }

    public void setBackDisabled(boolean backDisabled) {
        mBackDisabled = backDisabled;
    }

    public boolean getHasSoftNav() {
        return mHasSoftNav;
    }

    public OrientationCalculator getOrientationCalculator() {
        return mOrientationCalculator;
    }

    /**
     * Reflects the mVisible flag, which onResume and onPause maintain.
     */
    public boolean isActivityVisible() { return mVisible;}
}
