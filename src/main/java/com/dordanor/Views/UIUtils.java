package com.dordanor.Views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.WebViewController;
import com.dordanor.base.R;
import com.github.florent37.viewtooltip.ViewTooltip;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.List;

/**
 * Static helpers for units, system bars, layout geometry, animation and small view factories.
 *
 * StyleGuide's static initializer calls into this class, so nothing here touches StyleGuide while
 * this class initializes; StyleGuide is only read inside methods.
 */
public final class UIUtils {

    /**
     * The id of the back button on a full-window overlay; the activity clicks it when back is
     * pressed while the overlay is shown.
     */
    public static final int BACK_VIEW_ID = View.generateViewId();

    private static final int SHADOW_COLOR = 0x33000000;
    private static final long BOUNCE_DURATION_MS = 1200;
    private static final long SUBTITLES_POLL_MS = 100;
    private static final float TOP_CARD_IMAGE_DP = 72f;

    private UIUtils() {
    }

    /**
     * How a content rect of a given size is placed in a target rect.
     */
    public enum ScaleType {
        /** Own size, centred, no scaling. */
        Center,
        /** Uniform scale so that the whole content fits, centred. */
        AspectFit,
        /** Uniform scale so that the content covers the target, centred. */
        AspectFill,
        /** Like AspectFill, but aligned to the top edge. */
        AspectFillTop,
        /** Own size, anchored at the top-left corner. */
        TopLeft,
        /** Stretched to the target. */
        Fill
    }

    public interface TopCardContainer {
        void updateTopCard();
    }

    public interface BFSCondition {
        boolean matches(View view);
    }

    /**
     * A damped spring: overshoots the end value by about 13% at 40% of the time and settles on it,
     * ending exactly at 1.
     */
    public static class DordanorBounceInterpolator implements Interpolator {

        public DordanorBounceInterpolator() {
        }

        @Override
        public float getInterpolation(float t) {
            // At t = 0 this is 1 - 1 = 0. At t = 0.4 it is 1 + e^-2, about 1.135. At t = 1 the
            // cosine of 2.5 pi is 0, so the result is exactly 1.
            return (float) (1.0 - Math.exp(-5.0 * t) * Math.cos(2.5 * Math.PI * t));
        }
    }

    //-----------------------------------------------------------
    // Units
    //-----------------------------------------------------------

    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounded to whole pixels, e.g. 10dp at density 2 gives 20px and 1.5dp at density 1.5 gives 2px.
     */
    public static int dpToPxi(float dp, Context context) {
        return Math.round(dpToPx(dp, context));
    }

    //-----------------------------------------------------------
    // System bars, window and device
    //-----------------------------------------------------------

    public static int getStatusBarHeight() {
        return getSystemDimen("status_bar_height");
    }

    /**
     * The status bar height when the window content is laid out under the status bar, else 0.
     */
    public static int getWindowTopMargin(Activity activity) {
        Window window = activity.getWindow();
        int flags = window.getAttributes().flags;
        boolean underStatusBar = (flags & (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)) != 0
                || (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        return underStatusBar ? getStatusBarHeight() : 0;
    }

    /**
     * The height of the on-screen navigation bar when the window content is laid out behind it,
     * else 0. A phone in landscape has the bar at the side, so nothing is under the content's
     * bottom edge.
     */
    public static int getNavBarHeight(Activity activity) {
        if (!hasSoftNav(activity)) {
            return 0;
        }

        Window window = activity.getWindow();
        int flags = window.getAttributes().flags;
        boolean underNavBar = (flags & (WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)) != 0
                || (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0;
        if (!underNavBar) {
            return 0;
        }

        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape && !isTablet(activity)) {
            return 0;
        }
        return getSystemDimen(landscape ? "navigation_bar_height_landscape" : "navigation_bar_height");
    }

    public static boolean hasSoftNav(Activity activity) {
        Resources res = activity.getResources();
        // Looked up by name at run time; a system without this resource counts as having no soft
        // navigation bar.
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id != 0 && res.getBoolean(id);
    }

    public static boolean isTablet(Context context) {
        // A smallest width of 600dp or more counts as a tablet, and the answer does not change
        // with rotation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The window of the activity the view lives in, or null for a view outside an activity.
     */
    public static Window getWindowForView(View view) {
        Context context = view.getContext();
        // Unwraps context wrappers until an activity is found. An application context ends the
        // loop, and the method returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return ((Activity) context).getWindow();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Adds the given WindowInsetsController APPEARANCE_* bits to the bars. They are set through
     * the system UI flags that Controller also uses, because once the insets controller sets an
     * appearance the system ignores those flags.
     */
    public static void setBarsAppearance(Window window, int appearance) {
        View decor = window.getDecorView();
        // Bits are only ever added here, never cleared; setLightStatusBar can turn the light
        // status bar off again.
        int flags = decor.getSystemUiVisibility();
        if ((appearance & WindowInsetsController.APPEARANCE_LOW_PROFILE_BARS) != 0) {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        if ((appearance & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if ((appearance & WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS) != 0) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * A light status bar has dark icons.
     */
    public static void setLightStatusBar(Window window, boolean light) {
        setSystemUiFlags(window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    /**
     * Lays the window content out under the status and navigation bars; the caller pads the
     * content by getStatusBarHeight() and getNavBarHeight().
     */
    public static void layoutOverSystemBars(Window window, boolean over) {
        // LAYOUT_STABLE keeps the reported insets as if the bars were shown, so the padding does
        // not jump when they hide.
        setSystemUiFlags(window, View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, over);
    }

    private static void setSystemUiFlags(Window window, int mask, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? (flags | mask) : (flags & ~mask));
    }

    private static int getSystemDimen(String name) {
        // Resources.getSystem() reads the platform's own resources, so no context is needed. A
        // name it does not have gives 0.
        Resources res = Resources.getSystem();
        int id = res.getIdentifier(name, "dimen", "android");
        return id != 0 ? res.getDimensionPixelSize(id) : 0;
    }

    //-----------------------------------------------------------
    // Layout and geometry
    //-----------------------------------------------------------

    /**
     * On input rect holds the content size as (0, 0, width, height); on output it holds the
     * content placed in (left, top, right, bottom) by the scale type. An empty content size
     * fills the target.
     */
    public static void scaleInRect(int left, int top, int right, int bottom, Rect rect, ScaleType scaleType) {
        int width = rect.width();
        int height = rect.height();
        int targetWidth = right - left;
        int targetHeight = bottom - top;

        // A null scale type is treated as Fill. So is empty content, which would otherwise divide
        // by zero below.
        if (width <= 0 || height <= 0 || scaleType == null || scaleType == ScaleType.Fill) {
            rect.set(left, top, right, bottom);
            return;
        }

        switch (scaleType) {
            case TopLeft:
                rect.set(left, top, left + width, top + height);
                break;
            case Center: {
                // Content larger than the target gets a negative offset and overflows on both
                // sides. Halving truncates toward zero, so an odd leftover pixel falls to the
                // right and bottom.
                int x = left + (targetWidth - width) / 2;
                int y = top + (targetHeight - height) / 2;
                rect.set(x, y, x + width, y + height);
                break;
            }
            default: {
                float sx = targetWidth / (float) width;
                float sy = targetHeight / (float) height;
                // For example, 200x100 content in a 100x100 target: AspectFit takes scale 0.5 and
                // places 100x50 at y = 25, while AspectFill takes scale 1 and places 200x100 at x
                // = -50.
                float scale = scaleType == ScaleType.AspectFit ? Math.min(sx, sy) : Math.max(sx, sy);
                int w = Math.round(width * scale);
                int h = Math.round(height * scale);
                int x = left + (targetWidth - w) / 2;
                // AspectFillTop still centres horizontally; only the vertical offset is pinned to
                // the top.
                int y = scaleType == ScaleType.AspectFillTop ? top : top + (targetHeight - h) / 2;
                rect.set(x, y, x + w, y + h);
                break;
            }
        }
    }

    /**
     * Sets the drawable's bounds from its intrinsic size. Drawables without an intrinsic size, such
     * as BorderDrawable, fill the target.
     */
    public static void scaleInRect(int left, int top, int right, int bottom, Drawable drawable, ScaleType scaleType) {
        // A drawable without an intrinsic size reports -1, which the size check in the rect
        // overload turns into a fill.
        Rect rect = new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        scaleInRect(left, top, right, bottom, rect, scaleType);
        drawable.setBounds(rect);
    }

    public static void scaleInRect(Rect bounds, Drawable drawable, ScaleType scaleType) {
        scaleInRect(bounds.left, bounds.top, bounds.right, bounds.bottom, drawable, scaleType);
    }

    /**
     * Lays the view out at its measured size, centred in the rect.
     */
    public static void layoutCenterInRect(int left, int top, int right, int bottom, View view) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        // A view larger than the rect gets negative offsets and overflows it on both sides.
        int x = left + (right - left - width) / 2;
        int y = top + (bottom - top - height) / 2;
        view.layout(x, y, x + width, y + height);
    }

    /**
     * Meant for the parent's onLayout, when the parent already has its size.
     */
    public static void layoutCenterInParent(View view) {
        View parent = (View) view.getParent();
        layoutCenterInRect(0, 0, parent.getWidth(), parent.getHeight(), view);
    }

    /**
     * A rectangular outline, so that the elevation shadow is drawn whatever the background is.
     */
    public static void applyRectOutlineProvider(View view) {
        view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }

    /**
     * Breadth-first search of the view tree; the first view that matches, or null.
     */
    public static View BFS(View root, BFSCondition condition) {
        if (root == null) {
            return null;
        }

        // Visits level by level, children in index order, so the shallowest match wins. The root
        // itself is tested first.
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (condition.matches(view)) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.add(group.getChildAt(i));
                }
            }
        }
        return null;
    }

    //-----------------------------------------------------------
    // Animation and keyboard
    //-----------------------------------------------------------

    /**
     * ObjectAnimator holds its target weakly. This keeps the target strongly reachable through the
     * animator until the animation ends or is cancelled. Calling it twice on one animator adds
     * nothing.
     */
    public static void retainAnimatorTarget(ObjectAnimator animator) {
        List<Animator.AnimatorListener> listeners = animator.getListeners();
        if (listeners != null) {
            for (Animator.AnimatorListener listener : listeners) {
                if (listener instanceof TargetRetainer) {
                    return;
                }
            }
        }
        // The target is captured now; if the animator is given another target later, the retainer
        // still holds the old one.
        animator.addListener(new TargetRetainer(animator.getTarget()));
    }

    private static class TargetRetainer extends AnimatorListenerAdapter {
        private Object mTarget;

        TargetRetainer(Object target) {
            mTarget = target;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            release(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            release(animation);
        }

        private void release(Animator animation) {
            // Removing itself lets a later retainAnimatorTarget call on a restarted animator add a
            // fresh retainer, since the duplicate check looks for any TargetRetainer.
            mTarget = null;
            animation.removeListener(this);
        }
    }

    /**
     * Puts the view distance pixels below its place at once, then after the delay slides it up
     * into place with a bounce.
     */
    public static void bounceAnimationFromBottom(View view, int distance, long startDelayMs) {
        // Set before start so the view already sits below its place during the start delay, before
        // the animator has applied its first value.
        view.setTranslationY(distance);
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY", distance, 0);
        anim.setDuration(BOUNCE_DURATION_MS);
        anim.setInterpolator(new DordanorBounceInterpolator());
        anim.setStartDelay(startDelayMs);
        anim.start();
    }

    public static void showKeyboard(final View view, long delayMs) {
        // Posted rather than run at once, so the view is attached when it takes focus.
        // showSoftInput acts on the view that has focus, so focus is requested first.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, delayMs);
    }

    //-----------------------------------------------------------
    // View and drawable factories
    //-----------------------------------------------------------

    /**
     * Builds a TopCardView from a card of the server:
     * "Identifier", "Text" (markup), "Link", "Icon" (an IconFactory icon name), "Image" (a URL or a
     * file path, shown round instead of the icon) and "Warning" (boolean). Tapping a card with a
     * link opens it through WebViewController. Returns null for a null card.
     */
    public static View createTopCard(JSONObject card, final BaseMainActivity activity, TopCardContainer container) {
        if (card == null) {
            return null;
        }

        final TopCardView view = new TopCardView(activity);
        view.setKey(optString(card, "Identifier"));
        view.setTopCardContainer(container);
        // The text goes first: setWarning and the icon setters format the current text.
        String text = optString(card, "Text");
        view.setText(text == null ? "" : text);
        view.setWarning(card.optBoolean("Warning", false));

        String icon = optString(card, "Icon");
        if (icon != null) {
            view.setIconDrawable(IconFactory.getIconDrawable(icon));
        }

        final String image = optString(card, "Image");
        if (image != null) {
            // The image is decoded with its shorter side at most 72dp in pixels, e.g. 144px at
            // density 2.
            final int size = dpToPxi(TOP_CARD_IMAGE_DP, activity);
            new Promise<Bitmap>() {
                @Override
                protected Bitmap execute() throws Throwable {
                    // Only http and https are fetched over the network; anything else is read as a
                    // file path.
                    boolean isUrl = image.startsWith("http://") || image.startsWith("https://");
                    return createScaledBitmapFromPath(image, size, isUrl);
                }
            }.runAsync().onSuccess(new Promise.SuccessCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    // A failed decode leaves the view as it is.
                    if (bitmap != null) {
                        view.setBitmap(bitmap);
                    }
                }
            });
        }

        final String link = optString(card, "Link");
        view.setLink(link);
        if (link != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The app's own links are routed in place; pages and other apps' links open as URLs.
                        if (link.startsWith(Application.getDeeplinkScheme()))
                            Application.get().startDeepLink(activity, link);
                        else
                            WebViewController.showUrl(activity, link);
                    } catch (Exception e) {
                        // No app can open this link.
                    }
                }
            });
        }

        return view;
    }

    private static String optString(JSONObject json, String key) {
        // isNull is checked first because a JSON null would otherwise come back as the text
        // "null". Empty strings also map to null, so callers only test for null.
        String value = json.isNull(key) ? null : json.optString(key, null);
        return (value == null || value.isEmpty()) ? null : value;
    }

    /**
     * Shows the captions of the container's video (R.id.video) in its R.id.captions text view.
     * Each entry is {"Start": ms, "End": ms, "Text": "..." or ["line", ...]}, as
     * AssetsUtils.getSubtitleForPosition reads them; the text is localized. While the captions view
     * is attached the video position is polled every 100 ms. Null subtitles clear the captions.
     */
    public static void addSubtitlesToVideo(ViewGroup container, final JSONArray subs) {
        final android.widget.VideoView video = container.findViewById(R.id.video);
        final TextView captions = container.findViewById(R.id.captions);
        if (video == null || captions == null) {
            return;
        }

        // The tag holds the listener from an earlier call. Running its detach stops the earlier
        // poll, so only one loop updates these captions.
        Object previous = captions.getTag(R.id.captions);
        if (previous instanceof View.OnAttachStateChangeListener) {
            captions.removeOnAttachStateChangeListener((View.OnAttachStateChangeListener) previous);
            ((View.OnAttachStateChangeListener) previous).onViewDetachedFromWindow(captions);
        }
        captions.setTag(R.id.captions, null);

        captions.setText("");
        if (subs == null) {
            return;
        }

        final Runnable poll = new Runnable() {
            // Index of the caption on screen, -1 for none. The text is set only when the index
            // changes, not on every 100 ms tick.
            private int mShownIndex = -1;

            @Override
            public void run() {
                int index = AssetsUtils.getSubtitleForPosition(subs, video.getCurrentPosition());
                if (index != mShownIndex) {
                    mShownIndex = index;
                    captions.setText(index < 0 ? "" : captionText(subs.optJSONObject(index)));
                }
                // Reschedules itself. The loop stops only through removeCallbacks, on detach or on
                // a later call for the same captions view.
                captions.postDelayed(this, SUBTITLES_POLL_MS);
            }
        };

        View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removed first so that a repeated attach does not start a second loop.
                captions.removeCallbacks(poll);
                captions.post(poll);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                captions.removeCallbacks(poll);
            }
        };
        captions.addOnAttachStateChangeListener(attachListener);
        captions.setTag(R.id.captions, attachListener);

        // The attach callback fires only on a later attach, so a view that is already attached
        // starts polling here.
        if (captions.isAttachedToWindow()) {
            captions.post(poll);
        }
    }

    private static String captionText(JSONObject caption) {
        // An array of lines is joined with newlines.
        if (caption.opt(AssetsUtils.JsonKeys.TEXT) instanceof JSONArray) {
            return AssetsUtils.extractStringArrFromJson(caption, AssetsUtils.JsonKeys.TEXT, "\n");
        }
        return StringsLocalizer.Localize(caption.optString(AssetsUtils.JsonKeys.TEXT));
    }

    /**
     * Shows a fading, gently bouncing tooltip on the anchor that hides itself after 3 seconds.
     * Returns null when there is no anchor.
     */
    public static ViewTooltip.TooltipView animateToolTip(View anchor, ViewTooltip.Position position, String text) {
        if (anchor == null) {
            return null;
        }

        float xMove, yMove;
        // Tooltips above or below nod 10px down; tooltips at the side nod 10px left.
        if (position == ViewTooltip.Position.BOTTOM || position == ViewTooltip.Position.TOP) {
            xMove = 0;
            yMove = 10;
        } else {
            xMove = -10;
            yMove = 0;
        }

        final TranslateAnimation moveAnim = new TranslateAnimation(0, xMove, 0, yMove);
        moveAnim.setDuration(500);
        // Seven repeats in reverse mode make eight 500 ms passes. That is an even number, so the
        // motion ends back at rest after 4 s.
        moveAnim.setRepeatCount(7);
        moveAnim.setRepeatMode(TranslateAnimation.REVERSE);
        moveAnim.setInterpolator(new LinearInterpolator());

        ViewTooltip.TooltipAnimation anim = new ViewTooltip.TooltipAnimation() {
            ViewTooltip.FadeTooltipAnimation mInner = new ViewTooltip.FadeTooltipAnimation();

            @Override
            public void animateEnter(View tooltipView, Animator.AnimatorListener listener) {
                mInner.animateEnter(tooltipView, listener);
                // The fade gets the listener; the nod runs beside it as the view's own animation.
                tooltipView.startAnimation(moveAnim);
            }

            @Override
            public void animateExit(View tooltipView, Animator.AnimatorListener listener) {
                // A tooltip already removed with removeNow() has nothing left to fade.
                if (tooltipView.getParent() == null) {
                    return;
                }
                mInner.animateExit(tooltipView, listener);
            }
        };

        return ViewTooltip
                .on(anchor)
                .autoHide(true, 3000)
                .position(position)
                .text(text)
                .textSize(TypedValue.COMPLEX_UNIT_SP, 13)
                .textTypeFace(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD)
                .color(StyleGuide.COLOR.PRIMARY)
                .withShadow(false)
                .textColor(Color.WHITE)
                .corner(dpToPxi(2, Application.get()))
                .animation(anim)
                .show();
    }

    /**
     * A strip whose background fades from a light shadow to transparent in the given direction.
     */
    public static View createShadowView(Context context, GradientDrawable.Orientation orientation) {
        View view = new View(context);
        // SHADOW_COLOR is black at alpha 0x33, about 20%.
        view.setBackground(new GradientDrawable(orientation, new int[] { SHADOW_COLOR, Color.TRANSPARENT }));
        return view;
    }

    /**
     * A ripple in the touch indicator color over the content; with no content the ripple is
     * borderless.
     */
    public static Drawable createRippleBackground(Drawable content) {
        return new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK), content, null);
    }

    /**
     * The gradient pill of the action buttons, with a ripple.
     */
    public static Drawable createButtonBackground(Context context) {
        return createRippleBackground(context.getDrawable(R.drawable.gradient_btn_bg));
    }

    /**
     * Recolors a shape or color drawable, or tints any other drawable. The drawable is mutated
     * first, so other drawables from the same resource keep their color.
     */
    public static void setColorToDrawable(Drawable drawable, int color) {
        drawable.mutate();
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
        } else if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(color);
            // Changing the paint does not notify the drawable, so it is invalidated by hand.
            drawable.invalidateSelf();
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(color);
        } else {
            drawable.setTint(color);
        }
    }

    /**
     * The color of a plain color background, else 0.
     */
    public static int getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        // 0 is also the value of a fully transparent color, so callers cannot tell that apart from
        // a background that is not a color.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    /**
     * Sets the text followed by the icon inline; just the text when there is no icon.
     */
    public static void addDrawableToText(TextView textView, String text, Drawable icon) {
        if (icon == null) {
            textView.setText(text);
            return;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        // Two spaces: the first is a gap and the second is covered by the icon span. For example,
        // "Hi" becomes "Hi  " with the icon over index 3.
        builder.append("  ");
        builder.setSpan(new StyleGuide.DrawableSpan(icon), builder.length() - 1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
    }

    @SuppressWarnings("deprecation")
    public static Spanned htmlToSpanned(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY renders the way the single-argument form does on older
            // releases.
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    //-----------------------------------------------------------
    // Bitmaps and dialogs
    //-----------------------------------------------------------

    /**
     * Decodes the file subsampled and scaled so that its shorter side is at most shortSide; a
     * shortSide of 0 or less decodes it whole. Returns null when the file cannot be decoded.
     */
    public static Bitmap createScaledBitmapFromPath(String path, int shortSide) {
        return decodeScaled(null, path, shortSide);
    }

    /**
     * With isUrl the image is read from the URL instead of a file.
     */
    public static Bitmap createScaledBitmapFromPath(String pathOrUrl, int shortSide, boolean isUrl) throws IOException {
        if (!isUrl) {
            return decodeScaled(null, pathOrUrl, shortSide);
        }

        // Read whole into memory because decoding runs twice, once for bounds and once for pixels,
        // and a network stream cannot be read a second time.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(pathOrUrl).openStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return decodeScaled(out.toByteArray(), null, shortSide);
    }

    /**
     * Decodes data when given, else the file at path. Subsampling by powers of two keeps the
     * shorter side at shortSide or above, then a final scale brings it down to shortSide. For
     * example 4000x3000 with shortSide 600 decodes at 1/4 (1000x750) and scales to 800x600.
     */
    private static Bitmap decodeScaled(byte[] data, String path, int shortSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds only: no pixels are allocated. outWidth and outHeight are set, or left at -1 when
        // the data cannot be decoded.
        options.inJustDecodeBounds = true;
        decode(data, path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int shortest = Math.min(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (shortSide > 0 && shortest / (sampleSize * 2) >= shortSide) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decode(data, path, options);

        if (bitmap == null || shortSide <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The image is never scaled up; a bitmap already at or below shortSide is returned as it
        // is.
        if (Math.min(width, height) <= shortSide) {
            return bitmap;
        }

        float scale = shortSide / (float) Math.min(width, height);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        // createScaledBitmap can return the same bitmap when the size is unchanged. Recycling it
        // in that case would free the result.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private static Bitmap decode(byte[] data, String path, BitmapFactory.Options options) {
        return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, options)
                : BitmapFactory.decodeFile(path, options);
    }

    /**
     * Tells the user that a permission is missing and offers the app's system settings to grant it.
     */
    public static void showPermissionDialog(final BaseActivity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(StringsLocalizer.Localize("Please grant the app permissions in order to continue"))
                .setPositiveButton(StringsLocalizer.Localize("Settings"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.openSystemSettings();
                    }
                })
                .setNegativeButton(StringsLocalizer.Localize("Close"), null)
                .show();
    }
}
