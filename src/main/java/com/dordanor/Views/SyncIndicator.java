/*
 * Shows a cloud icon that reflects a sync state and, when tapped, opens or closes a popup
 * describing that state. setState swaps the main icon taken from mDrawableMap and fades a small
 * arrows icon in or out in the bottom-right corner; that icon spins only while the state is
 * InProgress. performClick toggles the popup through showStatePopup and hideStatePopup.
 * mStatePopupController is the shared record of whether a popup is open, and the popup's own
 * disappear listener clears it. A state change while a popup is open schedules that popup to
 * close, and the signup button forwards to the registered SubscribeCallback.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;

import java.util.Map;
import java.util.TreeMap;

public class SyncIndicator extends BaseLayout {
    
    /**
     * None has no entry in mDrawableMap, so the main icon gets a null drawable; it also makes
     * performClick fall back to default handling and makes showStatePopup do nothing.
     */
    public enum State {
        None,
        NotRegistered,
        InProgress,
        Finished,
    }
    
    public interface SubscribeCallback {
        void onSubscribe();
    }
    
    /**
     * Time after an effective state change before a popup that was open at that moment is closed.
     */
    private static final long AUTO_CLOSE_DELAY_MS = 10000L;
    
    /**
     * A TreeMap keyed by an enum orders entries by ordinal; only the three non-None states are put
     * here, in the constructor.
     */
    private final Map<State, Drawable> mDrawableMap  = new TreeMap<>();
    private final DrawableView         mDrawableView;
    private final DrawableView         mAnimatingDrawableView;
    
    /**
     * Passed as the primary button callback of the NotRegistered popup; does nothing when no
     * SubscribeCallback is set.
     */
    private final View.OnClickListener mSignupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mSubscribeCallback != null) {
                if (mStatePopupController != null) {
                    // give the popup time to close first
                    Promise.runLater(350L, new Runnable() {
                        @Override
                        public void run() {
                            mSubscribeCallback.onSubscribe();
                        }
                    });
                } else {
                    mSubscribeCallback.onSubscribe();
                }
            }
        }
    };
    
    /**
     * Starts as None, so an early setState(None) returns at the equality check without touching
     * the child views.
     */
    private State mState = State.None;
    
    /**
     * The pending auto-close; each effective state change cancels the previous one, so only the
     * timer from the latest change can run.
     */
    private Promise mAutoClosePromise = null;
    /**
     * Non-null from showStatePopup until the popup's onDidDisappear, and also serves as the
     * visibility flag read by getStatePopupVisible.
     */
    private Controller mStatePopupController;
    
    private SubscribeCallback mSubscribeCallback = null;
    
    /**
     * Only stored and returned by this class.
     */
    private String mOwnerName = StringsLocalizer.Localize("Dordanor User");
    
    public SyncIndicator(Context context) {
        this(context, null);
    }
    
    public SyncIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public SyncIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }
    
    /**
     * The main icon is added first and the arrows overlay second, so the overlay draws on top; the
     * overlay starts at alpha 0 so it stays invisible until setState reaches InProgress.
     */
    @SuppressWarnings("WeakerAccess")
    public SyncIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    
        setClipToPadding(false);
        setClickable(true);
    
        mDrawableView = new DrawableView(context);
        mDrawableView.setScaleType(UIUtils.ScaleType.AspectFit);
        mDrawableView.setClipToOutline(false);
        addView(mDrawableView);
    
        mAnimatingDrawableView = new DrawableView(context);
        mAnimatingDrawableView.setScaleType(UIUtils.ScaleType.Center);
        mAnimatingDrawableView.setAlpha(0);
        mAnimatingDrawableView.setDrawable(IconFactory.getIconDrawable("item/status/arrows_sync_item", StyleGuide.COLOR.TEXT_SECONDARY));
        mAnimatingDrawableView.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint(Paint.ANTI_ALIAS_FLAG));
        int padding = UIUtils.dpToPxi(2, context);
        //noinspection SuspiciousNameCombination
        mAnimatingDrawableView.setPadding(padding, padding, padding, padding);
        addView(mAnimatingDrawableView);
    
        mDrawableMap.put(State.NotRegistered, IconFactory.getIconDrawable("item/status/upload_cloud", StyleGuide.COLOR.TEXT_SECONDARY));
        mDrawableMap.put(State.InProgress, IconFactory.getIconDrawable("item/status/cloud", StyleGuide.COLOR.TEXT_SECONDARY));
        mDrawableMap.put(State.Finished, IconFactory.getIconDrawable("item/status/backup_cloud", StyleGuide.COLOR.TEXT_SECONDARY));
    
    }
    
    public State getState() {
        return mState;
    }
    
    public void setState(State state) {
        this.setState(state, true);
    }
    
    /**
     * Null is treated as None, and setting the current state again returns early, so neither the
     * auto-close timer nor the animations restart.
     */
    public void setState(State state, boolean animate) {
        if (state == null) { state = State.None; }
        
        if (this.mState == state) { return; }
        
        if (mAutoClosePromise != null) { mAutoClosePromise.cancel(); }
        
        // Captured so the delayed task hides the popup only if it is still the same one, which
        // keeps a popup that was closed and reopened within the delay from being closed by an old
        // timer.
        final Controller currentPopupController = mStatePopupController;
        
        if (currentPopupController != null) {
            mAutoClosePromise = Promise.runLater(AUTO_CLOSE_DELAY_MS, new Runnable() {
                @Override
                public void run() {
                    if (mStatePopupController == currentPopupController) {
                        hideStatePopup();
                    }
                    mAutoClosePromise = null;
                }
            });
        }
        
        mState = state;
        mDrawableView.setDrawable(mDrawableMap.get(state), true);
        // The new drawable can have a different intrinsic size, so a new measure and layout pass
        // is requested.
        requestLayout();
        
        // A new animator is built on every call; rotationAnimation cancels the spin an earlier
        // InProgress call started.
        ObjectAnimator rotation = rotationAnimation(mAnimatingDrawableView, 360F);
        
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setRepeatMode(ValueAnimator.RESTART);
        rotation.setDuration(3000L);
        
        // InProgress shows the overlay and spins it 360 degrees every 3000 ms with linear timing,
        // repeating forever. Every other state, None included, cancels the rotation and brings the
        // overlay to alpha 0 without changing its visibility. The animate flag only chooses
        // between a fade and an immediate alpha change.
        switch (mState) {
            case InProgress:
                mAnimatingDrawableView.setVisibility(View.VISIBLE);
                if (animate) {
                    alphaAnimation(mAnimatingDrawableView, 1F).start();
                } else {
                    mAnimatingDrawableView.setAlpha(1.0f);
                }
                rotation.start();
                break;
            
            default:
                rotation.cancel();
                if (animate) {
                    alphaAnimation(mAnimatingDrawableView, 0F).start();
                } else {
                    mAnimatingDrawableView.setAlpha(0f);
                }
                break;
        }
    }

    /**
     * When either dimension is not EXACTLY, the natural size is the Finished drawable's intrinsic
     * size plus padding. It is used in full under UNSPECIFIED and capped by the given size
     * otherwise, so an EXACTLY dimension paired with a non-exact one is also capped. Example: a
     * 24x24 drawable with 4 px padding on each side under AT_MOST 100 gives 32x32.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    
        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
            // The Finished drawable is used whatever the current state, so the measured size does
            // not change when the state changes.
            Drawable drawable = mDrawableMap.get(State.Finished);
            int width = drawable.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight();
            int height = drawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
    
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                widthSize = width;
            } else {
                widthSize = Math.min(width, widthSize);
            }
            
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                heightSize = height;
            }  else {
                heightSize = Math.min(height, heightSize);
            }
        }
        
        // The main icon is measured to exactly the area inside the padding.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        
        mDrawableView.measure(childWidthSpec, childHeightSpec);
        
        mAnimatingDrawableView.measureToFit();
        
    
        setMeasuredDimension(widthSize, heightSize);
    }
    
    /**
     * The main icon fills the area inside the padding, and the overlay sits at its measured size
     * in the bottom-right corner. Example: a 40x40 view with 4 px padding and a 14x14 overlay
     * places the overlay at (22,22)-(36,36).
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        int height = getHeight();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
    
        mDrawableView.layout(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
        mAnimatingDrawableView.layout(width - mAnimatingDrawableView.getMeasuredWidth() - paddingRight, height - mAnimatingDrawableView.getMeasuredHeight() - paddingBottom,
                width - paddingRight, height - paddingBottom);
    }
    
    /**
     * Does nothing if a popup is already open or the state is None. Only NotRegistered sets a
     * secondary text and a primary callback (the signup listener). Note that secondaryText is
     * passed to show before primaryText.
     */
    public void showStatePopup() {
        if (mStatePopupController != null) { return; }
        
        String imageName;
        String title;
        String message;
        String primaryText;
        String secondaryText;
        View.OnClickListener primaryCallback;
        
        switch (getState()) {
            case NotRegistered:
                imageName = "main/cloud_upload";
                title = "Join Dordanor";
                message = "Access all your scanned photos from any device or PC. Keep photos backed up and free up space on your device.";
                primaryText = "No thanks, maybe later";
                secondaryText = "Learn more";
                primaryCallback = mSignupClickListener;
                break;
            
            case InProgress:
                imageName = "main/cloud_sync";
                title = "Backup in progress";
                message = "Photos are saved to the Dordanor cloud and will be kept private. Please keep the app open until backup is complete.";
                primaryText = "Close";
                secondaryText = null;
                primaryCallback = null;
                break;
            
            case Finished:
                imageName = "main/cloud_backup";
                title = "Album backed up";
                message = "You can now access your photos from any device and restore them in case of loss.";
                primaryText = "Close";
                secondaryText = null;
                primaryCallback = null;
                break;
            
            default:
                return;
        }
    
        // getContext() must be a BaseActivity or this cast throws. The listener clears the field
        // only while it still refers to this controller, so a newer popup stays tracked.
        mStatePopupController = PopupMessageController.show((BaseActivity) getContext(), imageName, title, message, secondaryText, primaryText, primaryCallback);
        mStatePopupController.addLifecycleListener(new Controller.SimpleLifecycleListener(){
            @Override
            public void onDidDisappear(Controller controller) {
                if (mStatePopupController == controller) { mStatePopupController = null; }
            }
        });
        
    }
    
    /**
     * Pops the controller stack back to the entry just below the popup, which also removes
     * anything pushed above it; for example, a popup at index 3 pops to index 2. It returns false
     * when no popup is open and otherwise true unless the pop reports failure. The field is
     * cleared later by onDidDisappear, not here.
     */
    public boolean hideStatePopup() {
        if (mStatePopupController == null) {
            return false;
        } else {
            ControllerStack controllerStack = mStatePopupController.getControllerStack();
    
            int index = controllerStack.indexOf(mStatePopupController);
        
            return !controllerStack.popTo(index - 1).isFailure();
        }
    }
    
    public boolean getStatePopupVisible() {
        return mStatePopupController != null;
    }
    
    public SubscribeCallback getSubscribeCallback() {
        return mSubscribeCallback;
    }
    
    public void setSubscribeCallback(SubscribeCallback subscribeCallback) {
        this.mSubscribeCallback = subscribeCallback;
    }
    
    /**
     * In state None the default click handling and its result are used. Otherwise the popup is
     * toggled, super.performClick still runs so click listeners fire, and true is returned
     * whatever super returned.
     */
    @Override
    public boolean performClick() {
        if (getState() == State.None) return super.performClick();
        
        if (getStatePopupVisible()) {
            this.hideStatePopup();
        } else {
            this.showStatePopup();
        }
        
        super.performClick();
        return true;
    }
    
    public String getOwnerName() {
        return mOwnerName;
    }
    
    public void setOwnerName(String ownerName) {
        this.mOwnerName = ownerName;
    }
}
