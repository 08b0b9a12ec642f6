/*
 * Plays a celebration effect over the screen: six particle bursts of tinted SVG icons shot upward
 * from the top center of an anchor view, plus a score label that starts at twice its size over the
 * anchor and curves and shrinks toward a destination point. Confetti goes into a given ViewGroup,
 * into the controller's view, or into the current activity when no parent is given. The score
 * label sits in a full-size AbsoluteLayout that is added to the controller's view and removed when
 * its animation ends. showAll runs both effects at once.
 */
package com.dordanor.Utilities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.Views.AbsoluteLayout;
import com.dordanor.Views.ColorCircleDrawable;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.plattysoft.leonids.ParticleSystem;

/**
 * Shows confetti and an animated score label.
 */
public class Gamification {

    /**
     * Tints for the icons of each burst; the fourth color is used by two bursts.
     */
    private static final int CONFETTI_COLOR_1 = 0xFFFECC64;
    private static final int CONFETTI_COLOR_2 = 0xFFF0B233;
    private static final int CONFETTI_COLOR_3 = 0xFFFC4550;
    private static final int CONFETTI_COLOR_4 = 0xFF8CDAE0;
    private static final int CONFETTI_COLOR_5 = 0xFF895891;

    /**
     * Milliseconds used as particle lifetime, emission time and score flight time alike.
     */
    private static final int ANIMATION_DURATION = 2000;
    /**
     * The label starts at 2x and its scale is interpolated down to destScale.
     */
    private static final int START_SCALE = 2;
    private static final int SCORE_LABEL_SIZE = 100;

    private Gamification() {

    }

    public static void showConfetti(final View anchor) {
        // The cast selects the ViewGroup overload, since a bare null would match the Controller
        // one too; a null parent makes each burst attach to the current activity.
        showConfetti(anchor, (ViewGroup) null);
    }

    public static void showConfetti(final View anchor, final Controller controller) {
        // The controller's view must be a ViewGroup, or the cast throws ClassCastException.
        final ViewGroup parent = (ViewGroup) controller.getView();
        showConfetti(anchor, parent);
    }
    public static void showConfetti(final View anchor, final ViewGroup parent) {
        // Six independent systems with up to 20 live particles each, so at most 120 pieces are on
        // screen.
        showConfettiWithAsset(anchor, parent, "gamificationline_game", CONFETTI_COLOR_1);
        showConfettiWithAsset(anchor, parent, "gamificationfull_circle_game", CONFETTI_COLOR_2);
        showConfettiWithAsset(anchor, parent, "gamificationfull_circle_game", CONFETTI_COLOR_4);
        showConfettiWithAsset(anchor, parent, "gamificationhalf_circle_game", CONFETTI_COLOR_3);
        showConfettiWithAsset(anchor, parent, "gamificationline_circle_game", CONFETTI_COLOR_4);
        showConfettiWithAsset(anchor, parent, "gamificationpluse_game", CONFETTI_COLOR_5);
    }

    private static void showConfettiWithAsset(final View anchor, final ViewGroup parent, final String iconName, int color) {
        // getIconDrawable with a color falls back to a placeholder, so the icon is not null even
        // if the asset fails to load.
        final IconFactory.IconDrawable icon = IconFactory.getIconDrawable(iconName, color);

        ParticleSystem particleSystem;

        if (parent != null) {
            particleSystem = new ParticleSystem(parent, 20, icon, ANIMATION_DURATION);
        }
        else {
            particleSystem = new ParticleSystem(BaseActivity.getCurrentActivity(), 20, icon, ANIMATION_DURATION);
        }

        // Angle 90 points down on screen and 245–295 is a band around 270, straight up; 100
        // particles per second for 2000 ms are requested, but only 20 can be alive at once.
        particleSystem
                .setAcceleration(0.002f, 90) // Pulls the particles downwards
                .setSpeedModuleAndAngleRange(0.25f, 0.9f, 245, 295) // Shoots the particles upwards within a narrow angle
                .setScaleRange(0.3f, 0.8f) // Sets initial scales
                .setInitialRotationRange(-30, 30) // Sets different rotations for each particle
                .setRotationSpeed(0.5f)
                .emitWithGravity(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 100, ANIMATION_DURATION);
    }

    /**
     * Animate a text label shrinking and flying to the given destination, overlaying the controller.
     *
     * @param anchor the view the label starts from
     * @param controller the controller whose view hosts the animation
     * @param destX destination x
     * @param destY destination y
     * @param score the score shown in the label
     */
    public static void animateScore(final View anchor, final Controller controller, final int destX, final int destY, final int score) {
        animateScore(anchor, controller, destX, destY, score, 1);
    }

    /**
     * destSize is the label's target width in pixels; the five-argument overload passes 1,
     * shrinking the label to about one pixel wide.
     */
    public static void animateScore(final View anchor, final Controller controller, final int destX, final int destY, final int score, final int destSize) {
        final Context context = anchor.getContext();
        final ViewGroup view = (ViewGroup) controller.getView();
        final Label label = new Label(context);
        label.setSingleLine(true);
        label.setBackground(new ColorCircleDrawable(Color.WHITE));
        label.setGravity(Gravity.CENTER);

        final int pad = (int) UIUtils.dpToPx(10, context);
        label.setPadding(pad, pad, pad, pad);

        // Only positive scores get a plus sign: 5 gives "+5", -3 gives "-3" and 0 gives "0".
        label.setText((score > 0 ? "+" : "") + String.valueOf(score));
        label.setStyle(StyleGuide.Style.H);
        label.setScaleX(START_SCALE);
        label.setScaleY(START_SCALE);

        final int[] anchorStart = new int[2];
        // Window coordinates are used directly as positions inside the frame, both for the label's
        // start and for the path.
        anchor.getLocationInWindow(anchorStart);

        final AbsoluteLayout frame = new AbsoluteLayout(context);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        view.addView(frame);
        frame.addView(label);

        final int labelSideLength = (int) UIUtils.dpToPx(SCORE_LABEL_SIZE, context);
        label.setLayoutParams(new ViewGroup.LayoutParams(labelSideLength, labelSideLength));
        // Measuring with unspecified specs yields the label's own desired size, which sets its
        // frame and the shrink ratio below.
        label.measure(0, 0);
        frame.setFrame(label, anchorStart[0], anchorStart[1], anchorStart[0] + label.getMeasuredWidth(), anchorStart[1] + label.getMeasuredHeight());

        // For example, destSize 40 and a measured width of 200 give 0.2.
        final float destScale = (float) destSize / (float) label.getMeasuredWidth();

        final int deltaY = Math.abs(anchorStart[1] - destY);

        final Path animationPath = new Path();
        animationPath.moveTo(anchorStart[0], anchorStart[1]);
        // Both control points sit at (anchor x, destY), so the label first travels mostly
        // vertically and then swings across to the destination.
        animationPath.cubicTo(anchorStart[0], destY, anchorStart[0], destY, destX, destY);

        // Animates setX and setY together along the path, so the label's top-left corner follows
        // the curve.
        final ValueAnimator animator = ObjectAnimator.ofFloat(label, "x", "y", animationPath);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator(0.9f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Scale follows vertical progress rather than elapsed time: with destScale 0.2,
                // halfway down gives 2 - 1.8 * 0.5 = 1.1.
                final float progressY = (label.getY() - anchorStart[1]); // 0 at start, deltaY at end.

                // Fraction between 0 and 1, 0 at start of animation, 1 at end of animation.
                final float animationProgress = Math.abs(progressY / deltaY);

                label.setScaleX(START_SCALE - (START_SCALE - destScale) * animationProgress);
                label.setScaleY(START_SCALE - (START_SCALE - destScale) * animationProgress);
            }
        });
        // On cancel, Android calls onAnimationCancel and then onAnimationEnd, so the frame is
        // removed in either case.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is fetched again from the controller when the animation ends, not taken
                // from the start.
                final ViewGroup view = (ViewGroup) controller.getView();
                view.removeView(frame);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animator.start();

    }

    public static void showAll(final View anchor, final Controller controller, final int destX, final int destY, final int score, final int destSize) {
        showConfetti(anchor, controller);
        animateScore(anchor, controller, destX, destY, score, destSize);
    }

}
