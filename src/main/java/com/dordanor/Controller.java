/*
 * Represents one screen in a stack of screens owned by a BaseActivity. It builds its view lazily
 * and records the window chrome it wants: status and navigation bar colors, toolbar, full screen,
 * keep-screen-on and light status icons. It pushes that chrome to the shared WindowLayout and
 * window when it appears. Setters apply a change at once only while this controller is on top of
 * its ControllerStack; otherwise the value waits for the next willAppear. The stack drives
 * willAppear, didAppear, willDisappear, didDisappear and the push and pop hooks, each forwarded to
 * registered listeners. Permission requests go through the activity from onStart and didAppear,
 * and a dialog denial can show an alert that asks again when dismissed.
 */
package com.dordanor;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation requests no permissions and creates no view; subclasses override
 * requiredPermissions and createView to supply both.
 */
public class Controller implements PermissionsRequester
{
    /**
     * Callbacks that mirror the controller's own transition and stack hooks; each hook call
     * reaches every registered listener in registration order.
     */
    public interface LifecycleListener
    {
        void onWillAppear(Controller controller);
        void onDidAppear(Controller controller);
        void onWillDisappear(Controller controller);
        void onDidDisappear(Controller controller);
        void onBeforePush(Controller controller);
        void onAfterPush(Controller controller);
        void onBeforePop(Controller controller);
        void onAfterPop(Controller controller);
    }

    /**
     * Empty implementation, so callers can override only the callbacks they need.
     */
    public static class SimpleLifecycleListener implements LifecycleListener
    {
        @Override public void onWillAppear(Controller controller) {}
        @Override public void onDidAppear(Controller controller) {}
        @Override public void onWillDisappear(Controller controller) {}
        @Override public void onDidDisappear(Controller controller) {}
        @Override public void onBeforePush(Controller controller) {}
        @Override public void onAfterPush(Controller controller) {}
        @Override public void onBeforePop(Controller controller) {}
        @Override public void onAfterPop(Controller controller) {}
    }

    /**
     * Owning activity, fixed at construction; the window, the window layout and the permission
     * flow are all reached through it.
     */
    private BaseActivity mActivity;
    /**
     * Attached by the stack through setControllerStack; while it is null, isTopController,
     * isRootController and isVisible all return false.
     */
    private ControllerStack mControllerStack;
    /**
     * Filled on the first getView from createView unless setView supplied one; if createView
     * returns null, getView keeps calling it on later requests.
     */
    private View mView;

    private boolean mToolbarVisible = false;
    private int mNavigationBarColor = Color.BLACK;
    private int mStatusBarColor = Color.BLACK;
    private boolean mFullScreen = false;
    /**
     * Set in didDisappear and cleared in didAppear, so it marks a controller returning after being
     * covered; the root controller uses it to decide whether to animate its chrome.
     */
    private boolean mIsReappearing = false;
    private boolean mKeepScreenOn;
    private boolean mDrawsStatusBar = true;

    /**
     * True from willAppear or willDisappear until the matching didAppear or didDisappear call.
     */
    private boolean mIsTransitioning = false;

    /**
     * When true, willAppear lifts the view to the window layout's overlay Z; when false, the Z is
     * reset to 0.
     */
    private boolean mScreenOverlay;
    /**
     * Overwritten from the activity's orientation calculator on every willAppear without firing
     * onOrientationChanged; only setOrientation fires it.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    private boolean mLightStatusBar = false;

    /**
     * addLifecycleListener keeps nulls and duplicates out of this list.
     */
    private List<LifecycleListener> mLifecycleListeners = new ArrayList<>();
    /**
     * Stops onStart and didAppear from starting a second request while one is outstanding; either
     * permission result clears it.
     */
    private boolean mRequestingPermissions = false;
    /**
     * True while the denial alert is on screen, so didAppear and onStart do not request over it;
     * the alert's dismiss handler requests again itself.
     */
    private boolean mShowingDeniedPermissionsAlert = false;

    public Controller(BaseActivity activity)
    {
        mActivity = activity;
    }

    /**
     * Unchecked cast to whatever subclass the caller expects; a wrong type fails with
     * ClassCastException at the call site, not here.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseActivity> T getActivity()
    {
        return (T)mActivity;
    }

    public View getView()
    {
        if (mView == null)
        {
            mView = createView();
        }
        return mView;
    }

    public void setView(View view)
    {
        mView = view;
    }

    @Override
    public String[] requiredPermissions()
    {
        return null;
    }

    @Override
    public void onGrantedPermissions(boolean viaDialog)
    {
        mRequestingPermissions = false;
        if (viaDialog)
        {
            EventLogger.debugLog(getClass().getName() + ": Permissions granted");
        }
    }

    @Override
    public void onDeniedPermissions(boolean viaDialog)
    {
        mRequestingPermissions = false;
        if (viaDialog)
        {
            EventLogger.debugLog(getClass().getName() + ": Permissions denied");

            if (showPermissionDeniedDialog())
            {
                mShowingDeniedPermissionsAlert = true;
                new AlertDialog.Builder(getActivity())
                        .setMessage(StringsLocalizer.Localize("Dordanor won't work on your device without this permission.\nPlease consider granting the permission this time."))
                        .setPositiveButton(StringsLocalizer.Localize("OK"), null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface)
                            {
                                mShowingDeniedPermissionsAlert = false;
                                requestPermissionsIfNeeded();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Subclasses return false to skip the denial alert and the re-request that follows its
     * dismissal.
     */
    protected boolean showPermissionDeniedDialog()
    {
        return true;
    }

    /**
     * An opaque controller hides those beneath it: didDisappear sets a covered view to GONE, and
     * isVisible stops its scan at the first opaque controller above this one.
     */
    public boolean isOpaque()
    {
        return true;
    }

    /**
     * Subclasses build their view here; getView calls it once if it returns a view, or again on
     * each request if it returns null.
     */
    protected View createView()
    {
        return null;
    }

    /**
     * Subclasses return true to report that they handled a back press; the base returns false.
     */
    public boolean onBack()
    {
        return false;
    }

    public int getNavigationBarColor()
    {
        return mNavigationBarColor;
    }

    public void setNavigationBarColor(int color) { setNavigationBarColor(color, false); }
    /**
     * The color is always stored, but it reaches the window layout now only when this controller
     * is on top; otherwise willAppear applies it later.
     */
    public void setNavigationBarColor(int color, boolean animated)
    {
        mNavigationBarColor = color;

        //todo: maybe should check on shown by others?
        if (isTopController())
        {
            getWindowLayout().setNavigationColor(mNavigationBarColor, animated);
        }
    }

    public int getStatusBarColor()
    {
        return mStatusBarColor;
    }

    /**
     * Unlike the two-argument form, this one also picks light or dark status icons from the color
     * through the style guide.
     */
    public void setStatusBarColor(int color) {
        setStatusBarColor(color, false);
        setLightStatusBar(StyleGuide.COLOR.isLightStatusColor(color));
    }

    /**
     * Applied now only when on top and drawing the status bar; if drawing is off, willAppear skips
     * the status color too.
     */
    public void setStatusBarColor(int color, boolean animated)
    {
        mStatusBarColor = color;

        //todo: maybe should check on shown by others?
        if (isTopController() && getDrawsStatusBar())
        {
            getWindowLayout().setStatusBarColor(mStatusBarColor, animated);
        }
    }

    public boolean getToolbarVisible() { return mToolbarVisible; }
    public void setToolbarVisible(boolean visible) { setToolbarVisible(visible, false); }
    /**
     * Does nothing when the value is unchanged, so the window layout is not touched even if its
     * own state has drifted.
     */
    public void setToolbarVisible(boolean visible, boolean animated)
    {
        if (mToolbarVisible != visible)
        {
            mToolbarVisible = visible;

            //todo: maybe should check on shown by others?
            if (isTopController())
            {
                getWindowLayout().setToolbarVisible(mToolbarVisible, animated);
            }
        }
    }

    public boolean isFullScreen()
    {
        return mFullScreen;
    }

    /**
     * Both entering and leaving full screen reset the navigation bar color to transparent; the
     * full-screen window flag itself is applied only at the next willAppear.
     */
    public void setFullScreen(boolean fullScreen)
    {
        mFullScreen = fullScreen;
        setNavigationBarColor(Color.TRANSPARENT);
    }

    public boolean getLightStatusBar()
    {
        return mLightStatusBar;
    }

    /**
     * When on top, this replaces the decor view's system UI visibility with either only the
     * light-status flag or 0, which clears any other visibility flags set there.
     */
    public void setLightStatusBar(boolean lightStatusBar)
    {
        if (mLightStatusBar != lightStatusBar)
        {
            mLightStatusBar = lightStatusBar;

            //todo: maybe should check on shown by others?
            if (isTopController())
            {
                Window w = getActivity().getWindow();
                w.getDecorView().setSystemUiVisibility(mLightStatusBar ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
            }
        }
    }

    /**
     * Strips a trailing "Controller", so "AlbumController" gives "Album", while a class named just
     * "Controller" gives an empty string.
     */
    public String getName()
    {
        String simpleName = getClass().getSimpleName();
        if (simpleName.endsWith("Controller"))
        {
            simpleName = simpleName.substring(0, simpleName.length() - "Controller".length());
        }

        return simpleName;
    }

    public void willAppear()
    {
        // Pushes every stored chrome setting to the window, so values changed while this
        // controller was covered take effect now.
        mIsTransitioning = true;

        EventLogger.debugLog("WillAppear: " + getName());

        View view = getView();
        if (view != null)
        {
            view.setVisibility(View.VISIBLE);
        }
        mOrientation = getActivity().getOrientationCalculator().getOrientation();

        WindowLayout windowLayout = getWindowLayout();
        Window window = getActivity().getWindow();

        // With FLAG_FULLSCREEN as the mask, setFlags sets or clears only that one flag and leaves
        // the other window flags alone.
        window.setFlags(mFullScreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The root controller animates only when it comes back after being covered, so its first
        // display snaps into place; any other controller always animates.
        boolean animate = isRootController() ? isReappearing() : true;

        if (getDrawsStatusBar())
        {
            // Full screen forces a transparent status bar whatever color is stored.
            int statusColor = mFullScreen ?  Color.TRANSPARENT : getStatusBarColor();
            int sdk = android.os.Build.VERSION.SDK_INT;
            // The light status bar flag arrived in API 23 (M); on older devices a light status bar
            // falls back to a black background, because dark icons cannot be requested there.
            if(sdk < Build.VERSION_CODES.M)
            {
                if(mLightStatusBar)
                {
                    statusColor = Color.BLACK;
                }
            }
            else
            {
                window.getDecorView().setSystemUiVisibility(mLightStatusBar ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
            }

            windowLayout.setStatusBarColor(statusColor, animate);
        }

        windowLayout.setNavigationColor(getNavigationBarColor(), animate);
        windowLayout.setToolbarVisible(mToolbarVisible, animate);
        // Sets or clears only FLAG_KEEP_SCREEN_ON, matching setKeepScreenOn, which does the same
        // at once when on top.
        getActivity().getWindow().setFlags(mKeepScreenOn ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (view != null)
        {
            view.setZ(mScreenOverlay ? windowLayout.getOverlayZ() : 0);
        }

        for(LifecycleListener listener : mLifecycleListeners)
        {
            listener.onWillAppear(this);
        }
    }

    public void didAppear()
    {
        mIsTransitioning = false;
        mIsReappearing = false;

        EventLogger.debugLog("DidAppear: " + getName());

        // Skipped while a request is pending, for example one begun in onStart, or while the
        // denial alert is showing.
        if(!mRequestingPermissions && !mShowingDeniedPermissionsAlert)
        {
            requestPermissionsIfNeeded();
        }

        String className = getClass().getSimpleName();
        // Trims the same suffix as getName, so the screen is logged as "Album" for
        // AlbumController.
        EventLogger.startScreen(className.endsWith("Controller") ? className.substring(0, className.length() - "Controller".length()) : className);

        for(LifecycleListener listener : mLifecycleListeners)
        {
            listener.onDidAppear(this);
        }

        // Defers Application.gc through Promise.runLater with a delay of 500 instead of running it
        // inside the appearance transition.
        Promise.runLater(500, new Runnable()
        {
            @Override
            public void run()
            {
                Application.gc();
            }
        });
    }

    public void willDisappear()
    {
        mIsTransitioning = true;

        EventLogger.debugLog("WillDisappear: " + getName());

        for(LifecycleListener listener : mLifecycleListeners)
        {
            listener.onWillDisappear(this);
        }
    }

    public void didDisappear()
    {
        mIsTransitioning = false;

        EventLogger.debugLog("DidDisappear: " + getName());

        // The view is hidden only when a different, opaque controller is now on top; a transparent
        // controller on top leaves this view visible underneath.
        View view = getView();
        ControllerStack controllerStack = getControllerStack();
        if (view != null && controllerStack != null)
        {
            Controller controller = controllerStack.getTopController();
            if (controller != this && controller.isOpaque())
            {
                view.setVisibility(View.GONE);
            }
        }

        // Set after the hide check, so the next willAppear and didAppear treat this controller as
        // reappearing.
        mIsReappearing = true;

        for(LifecycleListener listener : mLifecycleListeners)
        {
            listener.onDidDisappear(this);
        }
    }

    /**
     * Replaces any existing padding: the top gets the status bar height, the bottom the navigation
     * height, and the sides 0.
     */
    public void applyDefaultViewPadding(View view)
    {
        WindowLayout windowLayout = getWindowLayout();
        int bottom = windowLayout.getNavigationHeight();
        view.setPadding(0, windowLayout.getStatusBarHeight(), 0, bottom);
    }

    public void onStart()
    {
        // The flag is set before the request, so a didAppear that follows skips its own request
        // until a result arrives.
        if(!mRequestingPermissions && !mShowingDeniedPermissionsAlert)
        {
            mRequestingPermissions = true;
            requestPermissionsIfNeeded();
        }
    }

    public void onStop()
    {
    }

    /**
     * Delegates to the activity, which receives this controller as the PermissionsRequester.
     */
    protected void requestPermissionsIfNeeded()
    {
        BaseActivity activity = getActivity();
        activity.requestPermissionsIfNeeded(this);
    }

    public void onPause()
    {
    }

    public void onResume()
    {
    }

    public void onDestroy()
    {
    }

    /**
     * beforePush, afterPush, beforePop and afterPop only forward to listeners; subclasses can
     * override them for their own stack handling.
     */
    public void beforePush()
    {
        for(LifecycleListener listener : mLifecycleListeners)
        {
            listener.onBeforePush(this);
        }
    }

    public void afterPush()
    {
        for(LifecycleListener listener : mLifecycleListeners)
        {
            listener.onAfterPush(this);
        }
    }

    public void beforePop()
    {
        for(LifecycleListener listener : mLifecycleListeners)
        {
            listener.onBeforePop(this);
        }
    }

    public void afterPop()
    {
        for(LifecycleListener listener : mLifecycleListeners)
        {
            listener.onAfterPop(this);
        }
    }

    public WindowLayout getWindowLayout()
    {
        return mActivity.getWindowLayout();
    }

    public ControllerStack getControllerStack()
    {
        return mControllerStack;
    }

    @SuppressWarnings("unchecked")
    public <T extends Controller> T getController()
    {
        return (T)this;
    }

    /**
     * Package-private, so only code in com.dordanor, such as the stack, can attach or detach the
     * controller.
     */
    void setControllerStack(ControllerStack controllerStack)
    {
        mControllerStack = controllerStack;
    }

    public boolean isTopController()
    {
        ControllerStack controllerStack = getControllerStack();
        return controllerStack != null && controllerStack.getTopController() == this;
    }

    public boolean isRootController()
    {
        ControllerStack controllerStack = getControllerStack();
        // The controller at index 0 of the stack is the root.
        return controllerStack != null && controllerStack.getController(0) == this;
    }

    public boolean isReappearing()
    {
        // Only true while this controller is also on top, so a covered controller does not count
        // as reappearing.
        return mIsReappearing && isTopController();
    }

    public boolean scrollToTop()
    {
        // Breadth-first search of the view tree for the first RecyclerView or ScrollView; the
        // method returns true if one was found and told to scroll, and false otherwise.
        View view = UIUtils.BFS(getView(), new UIUtils.BFSCondition()
        {
            @Override
            public boolean matches(View view)
            {
                return (view instanceof RecyclerView || view instanceof ScrollView);
            }
        });

        if (view != null)
        {
            if (view instanceof RecyclerView)
            {
                ((RecyclerView)view).smoothScrollToPosition(0);
            }
            else if (view instanceof ScrollView)
            {
                ((ScrollView)view).smoothScrollTo(0, 0);
            }
            else
            {
                view.scrollTo(0, 0);
            }
            return true;
        }

        return false;
    }

    /**
     * Turns off back handling and touches together, so a caller enabling one must also expect the
     * other.
     */
    public void setInteractionDisabled(boolean disabled)
    {
        getActivity().setBackDisabled(disabled);
        getWindowLayout().setTouchesDisabled(disabled);
    }

    public boolean getDrawsStatusBar()
    {
        return mDrawsStatusBar;
    }

    /**
     * Changes only later setStatusBarColor and willAppear calls; the bar now on screen keeps its
     * color.
     */
    public void setDrawsStatusBar(boolean drawStatusBar)
    {
        mDrawsStatusBar = drawStatusBar;
    }

    public boolean isKeepScreenOn()
    {
        return mKeepScreenOn;
    }

    public void setKeepScreenOn(boolean keepScreenOn)
    {
        mKeepScreenOn = keepScreenOn;

        // Applied now only when on top; otherwise willAppear sets the flag when this controller
        // shows.
        if (isTopController())
        {
            getActivity().getWindow().setFlags(mKeepScreenOn ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    public final int getOrientation()
    {
        return mOrientation;
    }

    /**
     * onOrientationChanged fires only on a real change and receives both values; setting the same
     * orientation again does nothing.
     */
    public final void setOrientation(int orientation)
    {
        int old = mOrientation;
        if (old != orientation)
        {
            mOrientation = orientation;
            onOrientationChanged(old, orientation);
        }
    }

    public void onOrientationChanged(int oldOrientation, int newOrientation)
    {
    }

    public boolean isScreenOverlay()
    {
        return mScreenOverlay;
    }

    public void setScreenOverlay(boolean screenOverlay)
    {
        mScreenOverlay = screenOverlay;
    }

    public boolean isVisible()
    {
        ControllerStack controllerStack = getControllerStack();
        if(controllerStack != null)
        {
            // Walks down from the top; for example, with this controller under a transparent one
            // it returns true, and under an opaque one it returns false.
            for(int i = controllerStack.size() - 1; i >= 0; --i)
            {
                Controller controller = controllerStack.getController(i);
                if(controller == this)
                {
                    return true;
                }
                if(controller.isOpaque())
                {
                    return false;
                }
            }
        }
        return false;
    }

    public boolean isTransitioning()
    {
        return mIsTransitioning;
    }

    public void performBack()
    {
        // Goes through the activity's back handling instead of popping directly, and does nothing
        // while this controller is not in a stack.
        if(getControllerStack() != null)
        {
            getActivity().onBackPressed();
        }
    }

    public boolean allowDefaultPopups()
    {
        return false;
    }

    @SuppressWarnings("unchecked")
    public <T extends Controller> T getPreviousController()
    {
        ControllerStack controllerStack = getControllerStack();

        T c = null;
        // Yields the controller just below this one, or null when the index is 0 or less, as it is
        // for the root.
        int index = controllerStack.indexOf(this);
        if (index > 0)
        {
            c = (T)controllerStack.getController(index - 1);
        }

        return c;
    }

    protected void onFloatingActionClicked()
    {
    }

    /**
     * Ignores null and listeners already present, so each listener is told of each hook once.
     */
    public void addLifecycleListener(LifecycleListener listener)
    {
        if(listener == null)
        {
            return;
        }

        if(!mLifecycleListeners.contains(listener))
        {
            mLifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListener(LifecycleListener listener)
    {
        // Removing a listener that was never added leaves the list unchanged.
        mLifecycleListeners.remove(listener);
    }

}
