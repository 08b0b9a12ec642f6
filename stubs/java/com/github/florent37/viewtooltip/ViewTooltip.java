// Stands in for the ViewTooltip library (com.github.florent37:viewtooltip), which no registry
// serves: a speech-bubble tooltip shown next to a view, over the window's decor view.
package com.github.florent37.viewtooltip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ViewTooltip {

    /** Where the tooltip stands, seen from its view. */
    public enum Position {
        /**
         * This stub's Position has only LEFT, TOP and BOTTOM, while the library's also has RIGHT,
         * so a tooltip cannot be placed to a view's right here.
         */
        LEFT,
        TOP,
        BOTTOM,
    }

    public interface TooltipAnimation {
        void animateEnter(View view, Animator.AnimatorListener animatorListener);

        void animateExit(View view, Animator.AnimatorListener animatorListener);
    }

    public static class FadeTooltipAnimation implements TooltipAnimation {
        private static final long FADE_DURATION = 400;

        @Override
        public void animateEnter(View view, Animator.AnimatorListener animatorListener) {
            view.setAlpha(0);
            view.animate().alpha(1).setDuration(FADE_DURATION).setListener(animatorListener);
        }

        @Override
        public void animateExit(View view, Animator.AnimatorListener animatorListener) {
            view.animate().alpha(0).setDuration(FADE_DURATION).setListener(animatorListener);
        }
    }

    private final View mView;
    private final TooltipView mTooltipView;

    private ViewTooltip(View view) {
        mView = view;
        mTooltipView = new TooltipView(view.getContext());
    }

    public static ViewTooltip on(View view) {
        return new ViewTooltip(view);
    }

    /** With autoHide the tooltip goes away by itself after duration milliseconds. */
    public ViewTooltip autoHide(boolean autoHide, long duration) {
        mTooltipView.mAutoHide = autoHide;
        mTooltipView.mDuration = duration;
        return this;
    }

    public ViewTooltip position(Position position) {
        mTooltipView.mPosition = position;
        return this;
    }

    public ViewTooltip text(String text) {
        mTooltipView.mTextView.setText(text);
        return this;
    }

    public ViewTooltip textSize(int unit, float textSize) {
        mTooltipView.mTextView.setTextSize(unit, textSize);
        return this;
    }

    public ViewTooltip textTypeFace(Typeface typeface) {
        mTooltipView.mTextView.setTypeface(typeface);
        return this;
    }

    /** The bubble's colour. */
    public ViewTooltip color(int color) {
        mTooltipView.mPaint.setColor(color);
        return this;
    }

    public ViewTooltip withShadow(boolean withShadow) {
        mTooltipView.mShadow = withShadow;
        return this;
    }

    public ViewTooltip textColor(int textColor) {
        mTooltipView.mTextView.setTextColor(textColor);
        return this;
    }

    /** The bubble's corner radius in pixels. */
    public ViewTooltip corner(int corner) {
        mTooltipView.mCorner = corner;
        return this;
    }

    public ViewTooltip animation(TooltipAnimation animation) {
        mTooltipView.mAnimation = animation;
        return this;
    }

    /**
     * Adds the tooltip to the root of the view's window. It is placed next to the view before it
     * is first drawn, once both are laid out, and then animates in.
     */
    public TooltipView show() {
        final ViewGroup root = (ViewGroup) mView.getRootView();
        mTooltipView.updatePadding();
        root.addView(mTooltipView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mTooltipView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mTooltipView.getViewTreeObserver().removeOnPreDrawListener(this);
                mTooltipView.showNextTo(mView, root);
                return true;
            }
        });
        return mTooltipView;
    }

    public static class TooltipView extends FrameLayout {
        private static final int DEFAULT_COLOR = 0xFF1F7C82;
        private static final int SHADOW_COLOR = 0x55000000;

        private final TextView mTextView;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final RectF mBubble = new RectF();
        private final float mArrowWidth;
        private final float mArrowHeight;
        private final float mShadowSize;
        private final int mPaddingH;
        private final int mPaddingV;

        private Position mPosition = Position.BOTTOM;
        private boolean mShadow = true;
        private int mCorner;
        private boolean mAutoHide = true;
        private long mDuration = 4000;
        private TooltipAnimation mAnimation = new FadeTooltipAnimation();
        /** Where the arrow's tip is along the side that faces the view, in own pixels. */
        private float mArrowAt;

        private final Runnable mHide = new Runnable() {
            @Override
            public void run() {
                remove();
            }
        };

        public TooltipView(Context context) {
            super(context);
            setWillNotDraw(false);
            float density = context.getResources().getDisplayMetrics().density;
            mArrowWidth = 14 * density;
            mArrowHeight = 8 * density;
            mShadowSize = 4 * density;
            mPaddingH = Math.round(12 * density);
            mPaddingV = Math.round(8 * density);
            mCorner = Math.round(6 * density);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(DEFAULT_COLOR);

            mTextView = new TextView(context);
            mTextView.setTextColor(Color.WHITE);
            addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        /** Room for the text, the shadow around the bubble, and the arrow on the side facing the view. */
        void updatePadding() {
            int margin = mShadow ? Math.round(mShadowSize) : 0;
            int arrow = Math.round(mArrowHeight);
            setPadding(margin + mPaddingH,
                    margin + mPaddingV + (mPosition == Position.BOTTOM ? arrow : 0),
                    margin + mPaddingH + (mPosition == Position.LEFT ? arrow : 0),
                    margin + mPaddingV + (mPosition == Position.TOP ? arrow : 0));
        }

        void showNextTo(View view, ViewGroup root) {
            int[] viewAt = new int[2];
            int[] rootAt = new int[2];
            view.getLocationInWindow(viewAt);
            root.getLocationInWindow(rootAt);
            float viewX = viewAt[0] - rootAt[0];
            float viewY = viewAt[1] - rootAt[1];
            int width = getWidth();
            int height = getHeight();

            float x, y;
            if (mPosition == Position.LEFT) {
                x = viewX - width;
                y = viewY + (view.getHeight() - height) / 2f;
                y = Math.max(0, Math.min(y, root.getHeight() - height));
                mArrowAt = viewY + view.getHeight() / 2f - y;
            } else {
                x = viewX + (view.getWidth() - width) / 2f;
                x = Math.max(0, Math.min(x, root.getWidth() - width));
                y = mPosition == Position.TOP ? viewY - height : viewY + view.getHeight();
                mArrowAt = viewX + view.getWidth() / 2f - x;
            }
            setX(x);
            setY(y);
            invalidate();

            mAnimation.animateEnter(this, null);
            if (mAutoHide)
                postDelayed(mHide, mDuration);
        }

        /** Animates out, then takes the tooltip away. */
        void remove() {
            mAnimation.animateExit(this, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    removeNow();
                }
            });
        }

        /** Takes the tooltip away at once, without its exit animation. */
        public void removeNow() {
            removeCallbacks(mHide);
            if (getParent() != null)
                ((ViewGroup) getParent()).removeView(this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float margin = mShadow ? mShadowSize : 0;
            mBubble.set(margin, margin, getWidth() - margin, getHeight() - margin);
            if (mPosition == Position.TOP)
                mBubble.bottom -= mArrowHeight;
            else if (mPosition == Position.BOTTOM)
                mBubble.top += mArrowHeight;
            else
                mBubble.right -= mArrowHeight;

            mPath.reset();
            mPath.addRoundRect(mBubble, mCorner, mCorner, Path.Direction.CW);

            // The arrow's base stays on the straight part of its side.
            float half = mArrowWidth / 2;
            if (mPosition == Position.LEFT) {
                float at = Math.max(mBubble.top + mCorner + half, Math.min(mArrowAt, mBubble.bottom - mCorner - half));
                mPath.moveTo(mBubble.right, at - half);
                mPath.lineTo(mBubble.right + mArrowHeight, at);
                mPath.lineTo(mBubble.right, at + half);
            } else {
                float at = Math.max(mBubble.left + mCorner + half, Math.min(mArrowAt, mBubble.right - mCorner - half));
                float base = mPosition == Position.TOP ? mBubble.bottom : mBubble.top;
                float tip = mPosition == Position.TOP ? base + mArrowHeight : base - mArrowHeight;
                mPath.moveTo(at - half, base);
                mPath.lineTo(at, tip);
                mPath.lineTo(at + half, base);
            }
            mPath.close();

            if (mShadow)
                mPaint.setShadowLayer(mShadowSize * 0.6f, 0, mShadowSize * 0.3f, SHADOW_COLOR);
            else
                mPaint.clearShadowLayer();
            canvas.drawPath(mPath, mPaint);
        }
    }
}
