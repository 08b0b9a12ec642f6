package com.dordanor.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.IconFactory;

/**
 * DrawableView
 *
 * A view that simply displays a drawable, usually a bitmap.
 *
 * What makes it special:
 *  - Optional cross-fading animation between the current and the next drawable
 *  - Begin the animation synchronously with the call to setDrawable()
 *
 *
 * Usage hints:
 *
 *  - The ObjectAnimator that runs the cross-fading animation is available via getAnimator().
 *
 *  - You can specify an optional "clean-up handler" via setCleanupHandler(). This handler is
 *    called whenever the DrawableView knows that it would not longer display the object that you
 *    passed to it via setDrawable(). You can use this for special clean-up procedures, such as
 *    decrementing the reference count of the underlying bitmap.
 */

public class DrawableView extends BaseView
{

  /***** Cleanup Handler Interface ****************************************************************/

  public interface CleanupHandler {
    /**
     * Called once per drawable that leaves the view, from pushDrawables() and clear(), only when
     * either the drawable or its data is non-null.
     */
    public void onDrawableCleared(Drawable drawable, Object data);
  }


  /**
   * One shared instance, so getManagesBitmapRef() can detect it by identity; it decrements only
   * when the data is a BitmapRef and ignores every other data object.
   */
  private static final CleanupHandler sBitmapRefCleanupHandler = new CleanupHandler() {
    @Override
    public void onDrawableCleared(Drawable drawable, Object data) {
      if (data != null && data instanceof BitmapRef)
        ((BitmapRef)data).decrement();
    }
  };


  /***** Members *********************************************************************************/

  private Drawable mCurrentDrawable;
  private Object mCurrentDrawableData;
  private Object mNextDrawableData;
  private Drawable mNextDrawable;
  private BitmapRef mBitmapRef;
  private CleanupHandler mCleanupHandler;

  private float mAnimationPhase = 0;
  private boolean mFadeOut = false;
  /**
   * Animates through setAnimationPhase() by property name, so renaming that setter would silently
   * break the cross-fade.
   */
  private ObjectAnimator mAnimator = ObjectAnimator.ofFloat(this, "animationPhase", 0,1);
  private UIUtils.ScaleType mScaleType = UIUtils.ScaleType.Center;
  private boolean mRespectsConstraints = true;
  private boolean mClipToPadding = false;
  private final Handler mHandler = new Handler();

  private Paint mCirclePaint = null;
  private int mCirclePadding = 0;

  private Drawable mBrokenPhotoIndicator = null;
  private Drawable mNonBrokenBackground = null;
  private UIUtils.ScaleType mNonBrokenScaleType = null;
  

  /***** Construction / Inflation ****************************************************************/

  public DrawableView(Context context)
  {
    this(context, null);
  }

  public DrawableView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public DrawableView(Context context, AttributeSet attrs, int defStyle)
  {
    this(context, attrs, defStyle, 0);
  }

  public DrawableView(final Context context, AttributeSet attrs, int defStyle, int defStyleRes)
  {
    super(context, attrs, defStyle, defStyleRes);

    mAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationRepeat(Animator animator) {  }

      @Override
      public void onAnimationStart(Animator animator) {   }

      // End also fires after cancel(); the drawables are pushed and the phase is reset either way.
      @Override
      public void onAnimationEnd(Animator animator) {
        pushDrawables();
        mAnimationPhase = 0;
      }

      @Override
      public void onAnimationCancel(Animator animator) {  }
    });
  }



  /**
   *
   * Draws a border circle around the drawable with the given color
   *
   * @param color ARGB Color of the circle
   */
  public void addCircleAround(int color) {
    // Default padding of 5dp
    addCircleAround(color, (int)(5*getContext().getResources().getDisplayMetrics().density));
  }

  /**
   *
   * Draws a border circle around the drawable with the given color and padding
   *
   * @param color ARGB Color of the circle
   * @param padding Padding of the circle relative to the Drawable
   */
  public void addCircleAround(int color, int padding) {
    // The circle is drawn outside the view's own bounds, so the parent must not clip children;
    // onAttachedToWindow repeats this for views attached later.
    if (getParent() != null) {
      ((ViewGroup)getParent()).setClipChildren(false);
    }
    this.setClipToOutline(false);
    mCirclePaint = new Paint();
    mCirclePaint.setColor(color);
    mCirclePadding = padding;
  }


  /***** Drawing *********************************************************************************/

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    int w = getWidth();
    int h = getHeight();
    int pl = getPaddingLeft();
    int pt = getPaddingTop();
    int pr = getPaddingRight();
    int pb = getPaddingBottom();

    boolean drawCurrent = (mCurrentDrawable != null);

    if (mCirclePaint != null) {
      Rect drawingRect = new Rect();
      canvas.getClipBounds(drawingRect);
      drawingRect.inset(-mCirclePadding, -mCirclePadding);
      // The radius follows the content width only, so on a non-square content area the circle fits
      // the width, not the height.
      canvas.drawCircle((w-pl-pr)/2+pl, (h-pb-pt)/2+pt, mCirclePadding + (w-pl-pr)/2, mCirclePaint);
    }

    // Saved before clipping so the clip does not leak into drawing that happens after onDraw.
    int save_count = canvas.save();

    if (getClipToPadding()) {
      canvas.clipRect(pl,pt,w-pr,h-pb);
    } else {
      canvas.clipRect(0,0,w,h);
    }

    // A recycled bitmap would throw when drawn, so it is skipped instead of drawn.
    if (drawCurrent && mCurrentDrawable instanceof BitmapDrawable)
      drawCurrent = !((BitmapDrawable)mCurrentDrawable).getBitmap().isRecycled();

    if (drawCurrent) {
      UIUtils.scaleInRect(pl, pt, w - pr, h - pb, mCurrentDrawable, mScaleType);

      // Without fade-out the old drawable stays opaque while the new one fades in over it.
      if (mFadeOut)
        mCurrentDrawable.setAlpha((int)((1 - mAnimationPhase) * 255f));
      else
        mCurrentDrawable.setAlpha(255);

      mCurrentDrawable.draw(canvas);
    }

    boolean drawNext = (mNextDrawable != null);

    if (drawNext && mNextDrawable instanceof BitmapDrawable)
      drawNext = !((BitmapDrawable)mNextDrawable).getBitmap().isRecycled();

    if (drawNext) {
      UIUtils.scaleInRect(pl, pt, w - pr, h - pb, mNextDrawable, mScaleType);
      // Phase 0 to 1 becomes alpha 0 to 255; for example phase 0.5 gives alpha 127.
      mNextDrawable.setAlpha((int) (mAnimationPhase * 255f));
      mNextDrawable.draw(canvas);
    }

    canvas.restoreToCount(save_count);
  }


  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (mCirclePaint != null && getParent() != null) {
      ((ViewGroup)getParent()).setClipChildren(false);
    }
  }


  /***** Bitmap / Drawable Management *************************************************************/

  /**
   * Sets the requested drawable, optionally with animation that looks like
   * a cross fade between the previous drawable coming out and displaying the new
   * drawable getting in.
   */
  public void setDrawable(Drawable drawable, boolean animated, Object data)
  {
    // Kill the current animation first
    mAnimator.cancel();

    // Push out the current next drawable, so it will become the current
    if (mNextDrawable != null) {
      // A previous transition that never finished is completed first, so its drawable becomes
      // current and the old current one goes through the clean-up handler exactly once.
      pushDrawables();
    }

    if (drawable != null) {
      // The callback lets animated drawables invalidate and schedule frames on this view.
      drawable.setCallback(mDrawableCallback);
    }

    mNextDrawable = drawable;
    mNextDrawableData = data;

    // The animation will push the next drawable into the current one
    if (animated) {
      // The animator's end listener pushes next into current when the fade finishes.
      mAnimator.start();
    } else {
      pushDrawables();
    }
  }


  /**
   * Sets the requested drawable without associated data
   */
  public void setDrawable(Drawable drawable, boolean animated)
  {
    setDrawable(drawable, animated, null);
  }


  /**
   * Sets a generic bitmap as the current bitmap, wrapping it into BitmapDrawable on the fly.
   *
   * Warning: This will not increment the bitmap's reference count.
   * Use setBitmapRef() if you need to increment the reference count.
   */
  public void setBitmap(Bitmap bitmap, boolean animated, Object data)
  {
    // Nothing to do if the same bitmap and data are already set
    Drawable currentDrawable = getDrawable();
    // Skips re-setting the same bitmap with the same data, which would otherwise make the clean-up
    // handler release the bitmap that is still being shown.
    if (bitmap != null     &&
        currentDrawable != null &&
        currentDrawable instanceof BitmapDrawable &&
        ((BitmapDrawable)currentDrawable).getBitmap() == bitmap &&
        data == getData())
    {
      return;
    }

    if (bitmap != null) {
      setDrawable(new BitmapDrawable(bitmap), animated, data);
    } else {
      setDrawable(null, animated, data);
    }
  }


  public void setBitmap(Bitmap bitmap, boolean animated)
  {
    setBitmap(bitmap, animated, null);
  }

  public void setBitmap(Bitmap bitmap)
  {
    setBitmap(bitmap, false);
  }



  /**
   * Sets whether this DrawableView should manage references to given bitmaps.
   *
   * If the DrawableView manages bitmap references, any BitmapRef passed as the data of a
   * drawable is decremented once that drawable is cleared.
   */
  public void setManagesBitmapRef(boolean managesBitmapRef)
  {
    setCleanupHandler(managesBitmapRef ? sBitmapRefCleanupHandler : null);
  }


  public boolean getManagesBitmapRef()
  {
    return getCleanupHandler() == sBitmapRefCleanupHandler;
  }


  public void setBitmapRef(BitmapRef bitmapRef, boolean animated)
  {
    // Forces BitmapRef management, replacing any custom clean-up handler set earlier.
    setManagesBitmapRef(true);

    if (bitmapRef == null) {
      setBitmap(null, animated, null);
    } else if (mBrokenPhotoIndicator != null && bitmapRef.get() == null) {
      // if we can't load this photo - revert to being broken
      setDrawable(mBrokenPhotoIndicator, animated, bitmapRef);
      // super skips this class's override, so the saved normal background is kept for restoring
      // later.
      super.setBackground(null);
      mScaleType = UIUtils.ScaleType.Center;
      invalidate();
    } else {
      if (mBrokenPhotoIndicator != null) {
        // Restores the background and scale type that were stashed when the broken indicator was
        // shown.
        mScaleType = mNonBrokenScaleType;
        this.setBackground(mNonBrokenBackground);
      }

      // we are managing bitmap incrementing / decrementing
      Bitmap bitmap = bitmapRef.increment();
      boolean alreadySet = (bitmap != null && getBitmap() == bitmap && getData() == bitmapRef);
      setBitmap(bitmap,
                animated,
                bitmapRef);
      if (alreadySet)
        bitmapRef.decrement();
    }
  }


  /***** Properties ******************************************************************************/

  @SuppressWarnings("unchecked")
  public <T extends Drawable> T getCurrentDrawable() {
    return (T)mCurrentDrawable;
  }

  @SuppressWarnings("unchecked")
  public <T extends Drawable> T getNextDrawable() {
    return (T)mNextDrawable;
  }

  public void setAnimationPhase(float phase) {
    // Skipping equal values avoids redundant redraw requests on every animator frame.
    if (phase != mAnimationPhase) {
      mAnimationPhase = phase;
      postInvalidateOnAnimation();
    }
  }

  public UIUtils.ScaleType getScaleType() {
    return mScaleType;
  }

  public void setScaleType(UIUtils.ScaleType scaleType) {
    if (mScaleType != scaleType) {
      mScaleType = scaleType;
      invalidate();
    }
    // Saved even when unchanged, so leaving the broken state restores this choice.
    mNonBrokenScaleType = scaleType;
  }

  @Override
  public void setBackground(Drawable background) {
    super.setBackground(background);

    // Register any new background
    mNonBrokenBackground = background;
  }

  public CleanupHandler getCleanupHandler()
  {
    return mCleanupHandler;
  }

  public void setCleanupHandler(CleanupHandler cleanupHandler)
  {
    mCleanupHandler = cleanupHandler;
  }


  @SuppressWarnings("unchecked")
  public <T extends Drawable> T getDrawable()
  {
    // During an animated transition the next drawable is the one being shown
    return (T)(mNextDrawable != null ? mNextDrawable : mCurrentDrawable);
  }

  public void setDrawable(Drawable drawable)
  {
    setDrawable(drawable, false);
  }

  public Object getData()
  {
    // Follows the same pick as getDrawable() so data and drawable always match.
    return (mNextDrawable != null ? mNextDrawableData : mCurrentDrawableData);
  }


  public Bitmap getBitmap()
  {
    Drawable drawable = getDrawable();
    if (drawable != null && drawable instanceof BitmapDrawable)
      return ((BitmapDrawable)drawable).getBitmap();
    return null;
  }


  public ObjectAnimator getAnimator()
  {
    return mAnimator;
  }


  private void pushDrawables()
  {
    // The handler runs before the fields are overwritten, so it receives the outgoing pair.
    if (mCleanupHandler != null &&
        (mCurrentDrawable != null || mCurrentDrawableData != null))
    {
      mCleanupHandler.onDrawableCleared(mCurrentDrawable, mCurrentDrawableData);
    }

    if (mCurrentDrawable != null) {
      // Detached so a replaced drawable can no longer invalidate or schedule on this view.
      mCurrentDrawable.setCallback(null);
    }

    mCurrentDrawable = mNextDrawable;
    mCurrentDrawableData = mNextDrawableData;
    mNextDrawable = null;
    mNextDrawableData = null;

    invalidate();
  }


  public void clear()
  {
    mAnimator.cancel();

    if (mCleanupHandler != null) {
      if (mNextDrawable != null || mNextDrawableData != null) {
        // The next drawable is released too, because clear() cancels the fade that would have
        // pushed it.
        mCleanupHandler.onDrawableCleared(mNextDrawable, mNextDrawableData);
      }
      if (mCurrentDrawable != null || mCurrentDrawableData != null) {
        mCleanupHandler.onDrawableCleared(mCurrentDrawable, mCurrentDrawableData);
      }
    }

    if (mCurrentDrawable != null) {
      mCurrentDrawable.setCallback(null);
    }
    mCurrentDrawable = null;
    mCurrentDrawableData = null;

    mNextDrawable = null;
    mNextDrawableData = null;

    invalidate();
  }




  /***** Layout **********************************************************************************/

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int wms = MeasureSpec.getMode(widthMeasureSpec);
    int hms = MeasureSpec.getMode(heightMeasureSpec);
    int w = MeasureSpec.getSize(widthMeasureSpec);
    int h = MeasureSpec.getSize(heightMeasureSpec);

    int padV = getPaddingBottom() + getPaddingTop();
    int padH = getPaddingLeft() + getPaddingRight();

    int dw = 0;
    int dh = 0;
    Drawable d = getDrawable();
    if (d != null) {
      dw = d.getIntrinsicWidth();
      dh = d.getIntrinsicHeight();
    }
    dw += padH;
    dh += padV;

    // When constraints are ignored the view takes the drawable's own size plus padding, even
    // beyond what the parent allows.
    if (!mRespectsConstraints) {
      w = dw;
      h = dh;
    } else if (!(hms == MeasureSpec.EXACTLY && wms == MeasureSpec.EXACTLY)) {

      if (wms != MeasureSpec.EXACTLY)
        w = (wms == MeasureSpec.UNSPECIFIED ? dw : Math.min(dw, w));

      if (hms != MeasureSpec.EXACTLY)
        h = (hms == MeasureSpec.UNSPECIFIED ? dh : Math.min(dh, h));

    }

    setMeasuredDimension(w,h);
  }


  public void measureToFit()
  {
    int desiredMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    this.measure(desiredMeasureSpec, desiredMeasureSpec);
  }



  /***** Misc. ***********************************************************************************/

  /**
   * If the DrawableView contains one of the icons, this function will return its name.
   * Otherwise, it will return null.
   */
  public String getIconName() {
    Drawable drawable = getDrawable();
    if (drawable instanceof IconFactory.IconDrawable) {
      return ((IconFactory.IconDrawable)drawable).getIconName();
    }
    return null;
  }

  public boolean isFadeOut() {
    return mFadeOut;
  }

  public void setFadeOut(boolean fadeOut) {
    mFadeOut = fadeOut;
  }

  public boolean isRespectsConstraints() {
    return mRespectsConstraints;
  }

  public void setRespectsConstraints(boolean respectsConstraints) {
    if (mRespectsConstraints != respectsConstraints) {
      mRespectsConstraints = respectsConstraints;
      requestLayout();
    }
  }

  /**
   * Return if this DrawableView clips its drawable to its padding or not. The default value is false.
   */
  public boolean getClipToPadding() {
    return mClipToPadding;
  }

  /**
   * Clips the drawable to its padding
   */
  public void setClipToPadding(boolean clipToPadding) {
    if (mClipToPadding != clipToPadding) {
      mClipToPadding = clipToPadding;
      invalidate();
    }
  }


  public void setPadding(int[] padding)
  {
    if (padding == null || padding.length != 4)
      throw new RuntimeException("Invalid padding provided");

    setPadding(padding[0], padding[1], padding[2], padding[3]);
  }


  @Override
  public void setPadding(int left, int top, int right, int bottom)
  {
    super.setPadding(left, top, right, bottom);
    invalidate();
  }


  /***** Drawable callback ***********************************************************************/

  private final Drawable.Callback mDrawableCallback = new Drawable.Callback() {

    @Override
    public void invalidateDrawable(Drawable drawable) {
      invalidate();
    }

    @Override
    public void scheduleDrawable(Drawable drawable, Runnable runnable, long l) {
      // The drawable is used as the token so unscheduleDrawable removes only that drawable's
      // runnables.
      mHandler.postAtTime(runnable, drawable, l);
    }

    @Override
    public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
      mHandler.removeCallbacks(runnable, drawable);
    }
  };



  /**
   * Sets a broken photo indicator
   */
  public void setBrokenPhotoIndicator(Drawable drawable) {
    mBrokenPhotoIndicator = drawable;
    // Captures the current background and scale type as the normal state to go back to.
    mNonBrokenBackground = getBackground();
    mNonBrokenScaleType = mScaleType;
  }


  /***** Creation of instances *******************************************************************/

  public static DrawableView createCloseButton(Context context, int color) {
    DrawableView button = new DrawableViewAction(context);
    button.setDrawable(IconFactory.getIconDrawable("item/controllers/close", color));
    // At least 32dp wide so the close button stays easy to tap.
    int minWidth = (int)Math.max(button.getDrawable().getMinimumWidth(), UIUtils.dpToPx(32, context));
    button.setLayoutParams(new ViewGroup.LayoutParams(minWidth, ViewGroup.LayoutParams.MATCH_PARENT));
    return button;
  }

  public static DrawableView createBackButton(Context context, boolean light) {
    return createIconButton(context, light, "navigation/back");
  }

  public static DrawableView createBackButton(Context context, int color) {
    // Only pure white counts as light, which in turn picks the touch-indicator variant.
    return createIconButton(context, color == Color.WHITE, "navigation/back", color);
  }

  public static DrawableView createSearchButton(Context context, boolean light) {
    return createIconButton(context, light, "item/field/search");
  }

  public static DrawableView createIconButton(Context context, boolean light, String icon) {
    return createIconButton(context, light, icon, light ? Color.WHITE : StyleGuide.COLOR.TITLE);
  }

  public static DrawableView createIconButton(Context context, boolean light, String icon, int color) {
    DrawableView button = new DrawableView(context);
    button.setDrawable(IconFactory.getIconDrawable(icon, color));

    button.setBackground(StyleGuide.createTouchIndicator(!light));
    int padding = UIUtils.dpToPxi(4, context);
    button.setPadding(padding, padding, padding, padding);
    button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    return button;
  }

  public static DrawableView createWithIcon(Context context, String iconName, int iconColor) {
    return createWithIcon(context, iconName, iconColor, 1f);
  }

  public static DrawableView createWithIcon(Context context, String iconName, int iconColor, float iconScaling) {
    DrawableView view = new DrawableView(context);
    view.setDrawable(IconFactory.getIconDrawable(iconName, iconColor, iconScaling));
    return view;
  }
  public static DrawableView createWithIcon(Context context, String iconName) {
    DrawableView view = new DrawableView(context);
    view.setDrawable(IconFactory.getIconDrawable(iconName));
    return view;
  }














  public static class DrawableViewAction extends DrawableView implements Toolbar.ActionButton
  {


    public DrawableViewAction(Context context) {
      this(context, null);
    }

    public DrawableViewAction(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
    }

    public DrawableViewAction(Context context, AttributeSet attrs, int defStyle) {
      this(context, attrs, defStyle, 0);
    }

    public DrawableViewAction(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
      super(context, attrs, defStyle, defStyleRes);
    }
  }




}
