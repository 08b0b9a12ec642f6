/*
 * Supplies SlideScan's text, images and animations to the shared benefits screen, side menu,
 * camera tips and sharing. For the benefits screen, an origin key is mapped to an enum constant
 * that carries its title and can set up a looping slideshow. In that slideshow the image view
 * starts on the first benefits image, and each time the view becomes visible a runnable is
 * scheduled. The runnable plays a projector sound, slides the current image out under a shadow,
 * swaps in the next image and reposts itself. Camera tip stages build their overlay views in code
 * and append each added view to the list they are given.
 */
package com.dordanor.slidescan;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.media.MediaPlayer;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dordanor.Account.NewBenefitsScreen;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.VisibilityAwareImageView;

import java.util.List;

public class SlideScanAssetsProvider implements Application.AssetsProvider {

    /**
     * Cycled in order by SlideAnimRunnable; the current index into this array is kept as the image
     * view's tag under R.id.image_container.
     */
    private static final String[] BENEFITS_IMAGES = {
        "Benefits/benefits_1.jpg",
        "Benefits/benefits_2.jpg",
        "Benefits/benefits_3.jpg",
        "Benefits/benefits_4.jpg"
    };
    /**
     * Milliseconds between the end of one slide change and the start of the next.
     */
    private static final int SLIDE_ANIM_INTERVAL = 3000;
    /**
     * Base step in milliseconds: the image moves over twice this, 300 ms out and 300 ms back,
     * while the shadow moves over 150 ms.
     */
    private static final int ANIM_DURATION = 150;


    /**
     * Runs one slide change each time. It reposts itself from the animation's end action, so once
     * started it keeps looping until its callback is removed or the view leaves the window.
     */
    private static class SlideAnimRunnable implements Runnable {

        private ImageView mImageView;
        private ImageView mShadowView;

        private SlideAnimRunnable(ImageView imageView, ImageView shadow) {
            mImageView = imageView;
            mShadowView = shadow;
        }

        @Override
        public void run() {
            // Ends the loop once the view is detached, because nothing reposts the runnable after
            // this return.
            if (!mImageView.isAttachedToWindow())
                return;

            final int width = mImageView.getContext().getResources().getDisplayMetrics().widthPixels;

            // The player releases itself when playback completes. If any setup step throws, it is
            // released here instead, and the slide animation still runs without sound.
            MediaPlayer player = null;
            try {
                player = new MediaPlayer();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.setDataSource(FileUtils.pathForAsset("Benefits/projector.m4a", mImageView.getContext()));
                player.prepare();
                player.start();
            } catch (Exception e) {
                Log.w("SlideAnimRunnable", "Exception while playing slide sound : " + e.getMessage());
                if (player != null)
                    player.release();
            }

            // The shadow enters from the right (translationX width to 0) in 150 ms while the image
            // leaves to the left in 300 ms, so the shadow is in place before the image swap.
            mShadowView.animate().translationX(0).setDuration(ANIM_DURATION).setStartDelay(0).start();

            mImageView.animate().translationX(-width).setDuration(ANIM_DURATION * 2).setStartDelay(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Advances and wraps the index, so with four images 3 becomes (3 + 1) % 4 = 0.
                    // The tag must already hold an Integer, which setImagesAnimation sets to 0.
                    int currentIndex = (int) mImageView.getTag(R.id.image_container);
                    currentIndex = (currentIndex + 1) % BENEFITS_IMAGES.length;
                    mImageView.setImageBitmap(AssetsUtils.loadImageFromAssets(mImageView.getContext(), BENEFITS_IMAGES[currentIndex]));
                    mImageView.setTag(R.id.image_container, currentIndex);

                    // After the swap, the shadow leaves to the right after a 300 ms delay while
                    // the new image returns from the left after a 150 ms delay.
                    mShadowView.animate().translationX(width).setDuration(ANIM_DURATION).setStartDelay(ANIM_DURATION * 2).start();

                    mImageView.animate().translationX(0).setDuration(ANIM_DURATION * 2).setStartDelay(ANIM_DURATION).start();

                    // The next cycle starts 3000 ms after this end action runs.
                    mImageView.postDelayed(SlideAnimRunnable.this, SLIDE_ANIM_INTERVAL);
                }
            }).start();
        }
    }


    /**
     * Each constant names a benefits-screen origin. Its constructor argument is a literal title,
     * null for the default title, or the ONBOARD_TITLE marker for the onboarding headline.
     */
    private enum ORIGIN_STRINGS implements NewBenefitsScreen.BenefitsAssetsProvider {
        DEFAULT(null),
        ONBOARD("ONBOARD_TITLE"),
        ONBOARD_AGAIN("ONBOARD_TITLE"),
        TO_ONETIME("You can now switch to a much better plan");

        private static final String DEFAULT_TITLE = "Unlimited slide scanning";

        final String mTitle;

        /**
         * Constructors run once, when the enum class is initialised, so the localized onboarding
         * title is computed at that moment and then kept. ONBOARD and ONBOARD_AGAIN both get it.
         */
        ORIGIN_STRINGS(String s)
        {
            if (s == null)
            {
                mTitle = DEFAULT_TITLE;
            }
            else if ("ONBOARD_TITLE".equalsIgnoreCase(s))
            {
                mTitle = String.format("<h2>%s</h2><brs>%s",
                                       StringsLocalizer.localize("Bring all your old memories back to life"),
                                       StringsLocalizer.localize("Enjoy unlimited slide scanning"));
            }
            else
            {
                mTitle = s;
            }
        }

        @Override
        public String getTitle()
        {
            return mTitle;
        }

        /**
         * Needs a view with id shadow_image in the same parent. The shadow is parked off-screen to
         * the right at the display width, and the image shows the first benefits image with index
         * 0 stored in its tag.
         */
        @Override
        public void setImagesAnimation(final VisibilityAwareImageView imageView) {
            final Context context = imageView.getContext();
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            ImageView shadowImage = ((ViewGroup)imageView.getParent()).findViewById(R.id.shadow_image);
            shadowImage.setImageBitmap(AssetsUtils.loadImageFromAssets(context, "Benefits/benefits_shadow.png"));
            shadowImage.setVisibility(View.VISIBLE);
            shadowImage.setTranslationX(screenWidth);

            imageView.setImageBitmap(AssetsUtils.loadImageFromAssets(context, BENEFITS_IMAGES[0]));
            imageView.setTag(R.id.image_container, 0);

            final Runnable slideRunnable = new SlideAnimRunnable(imageView, shadowImage);

            // Any visibility change first cancels a pending slide run; only a change to VISIBLE
            // schedules a new one 3000 ms later.
            imageView.setVisibilityChangedListener(new VisibilityAwareImageView.OnVisibilityChangedListener() {
                @Override
                public void onVisibilityChanged(int visibility) {
                    imageView.removeCallbacks(slideRunnable);
                    if (visibility == View.VISIBLE)
                        imageView.postDelayed(slideRunnable, SLIDE_ANIM_INTERVAL);
                }
            });
        }
    }

    /**
     * Matches the key to a constant by exact name, such as "TO_ONETIME". For an unknown name
     * valueOf throws, and DEFAULT is returned instead.
     */
    @Override
    public NewBenefitsScreen.BenefitsAssetsProvider getBenefitsAssetsProvider(String s)
    {
        try
        {
            // Will throw if key is not defined in ORIGIN_STRINGS
            return ORIGIN_STRINGS.valueOf(s);
        }
        catch (IllegalArgumentException e)
        {
            return ORIGIN_STRINGS.DEFAULT;
        }
    }

    @Override
    public String getSideMenuUpgradeTitle(boolean paying) {
        // Paying users get a bold greeting and an account line separated by the platform line
        // separator; everyone else gets a localized upgrade prompt.
        return paying ? "<b>" + StringsLocalizer.localize("Hi!") + "</b>" + System.lineSeparator() + StringsLocalizer.localize("See your account info") : StringsLocalizer.localize("<b>Upgrade</b> for unlimited slide scanning");
    }

    @Override
    public String getBackupPlanString() {
        return CloudUploader.isOnetimePlan() ? "It is valid for 5 years, and includes unlimited slide scanning." : "This includes unlimited slide scanning.";
    }

    /**
     * Adds overlay views for the given tip stage, sized from the layout's width and the
     * background's height, both of which read 0 before layout. Stage 1 shows the hand with a
     * pulsing no sign. Stage 2 slides the hand in and then adds an arrow, a slide and a phone.
     * Other stages add nothing.
     */
    @Override
    public void setUpCameraTipStage(final Context context, int stage, final ConstraintLayout cameraStagesLayout, List<View> views) {
        final int screenWidth = cameraStagesLayout.getWidth();
        final int displayHeight = cameraStagesLayout.findViewById(R.id.background).getHeight();

        final int handViewId = View.generateViewId();

        if (stage == 1 || stage == 2) {
            ImageView handView = new ImageView(context);
            handView.setId(handViewId);
            handView.setImageResource(R.drawable.hand_slide);
            handView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.endToEnd = R.id.background;
            layoutParams.topToTop = R.id.background;
            // With a 1080 px wide layout and a 2000 px tall background, the hand gets a 216 px
            // left margin and an 800 px top margin.
            layoutParams.leftMargin = screenWidth / 5;
            layoutParams.topMargin = (int) (displayHeight / 2.5);

            if (stage == 2) {
                // The hand starts fully off-screen to the right and, after 200 ms, slides over
                // 1500 ms to one fifth of the width (1080 to 216 for a 1080 px layout).
                handView.setTranslationX(screenWidth);
                ViewPropertyAnimator animator = handView.animate().translationX(screenWidth / 5f).setDuration(1500).setStartDelay(200);
                final ImageView finalHandView = handView;
                animator.withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the follow-up views if the hand was removed before its animation
                        // ended.
                        if (finalHandView.getParent() == null)
                            return;

                        // Animates the layout change caused by the views added below.
                        TransitionManager.beginDelayedTransition(cameraStagesLayout);

                        ImageView arrowView = new ImageView(context);
                        arrowView.setId(View.generateViewId());
                        arrowView.setImageResource(R.drawable.arow_small);

                        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                ConstraintLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.endToEnd = R.id.background;
                        layoutParams.startToStart = R.id.background;
                        layoutParams.rightMargin = screenWidth / 3;
                        layoutParams.bottomToBottom = R.id.background;
                        layoutParams.bottomMargin = (int) (displayHeight / 2 + context.getResources().getDimension(R.dimen.padding_small));
                        cameraStagesLayout.addView(arrowView, layoutParams);
                        views.add(arrowView);

                        ImageView slideView = new ImageView(context);
                        slideView.setImageResource(R.drawable.two_inch);
                        ConstraintLayout.LayoutParams layoutParams2 = new ConstraintLayout.LayoutParams(
                                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                ConstraintLayout.LayoutParams.WRAP_CONTENT);
                        // The slide image is anchored to the arrow, start-aligned and sitting just
                        // above it, which is why the arrow needs a generated id.
                        layoutParams2.startToStart = arrowView.getId();
                        layoutParams2.bottomToTop = arrowView.getId();
                        cameraStagesLayout.addView(slideView, layoutParams2);
                        views.add(slideView);

                        ImageView phoneView = new ImageView(context);
                        phoneView.setImageResource(R.drawable.hand_phone);
                        ConstraintLayout.LayoutParams layoutParams3 = new ConstraintLayout.LayoutParams(
                                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                ConstraintLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams3.topToTop = R.id.background;
                        layoutParams3.bottomToBottom = R.id.background;
                        layoutParams3.endToEnd = R.id.background;
                        // The phone starts half a width to the right of its end-aligned position
                        // and slides back in over 1500 ms after a 100 ms delay.
                        phoneView.setTranslationX(screenWidth / 2f);

                        cameraStagesLayout.addView(phoneView, layoutParams3);
                        views.add(phoneView);

                        phoneView.animate().translationX(0).setDuration(1500).setStartDelay(100).start();
                    }
                }).start();

            }

            // The hand is added only after its animator and end action are set up; every view
            // added here or in the end action is also appended to views.
            cameraStagesLayout.addView(handView, layoutParams);
            views.add(handView);
        }

        if (stage == 1) {
            ImageView noSign = new ImageView(context);
            noSign.setImageResource(R.drawable.no);

            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.endToEnd = R.id.background;
            layoutParams.topToTop = R.id.background;
            layoutParams.bottomToBottom = R.id.background;
            layoutParams.startToStart = R.id.background;

            cameraStagesLayout.addView(noSign, layoutParams);
            views.add(noSign);

            // Pulses the no sign between full size and 80%, reversing every 800 ms, with no repeat
            // limit.
            PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat("scaleY", 1, 0.8f);
            ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(noSign, PropertyValuesHolder.ofFloat("scaleX", 1, 0.8f), holder2);
            anim1.setRepeatCount(ValueAnimator.INFINITE);
            anim1.setRepeatMode(ValueAnimator.REVERSE);
            anim1.setDuration(800);
            anim1.start();
        }
    }

    @Override
    public String getShareText() {
        // A localized share message followed by a fixed link on its own line.
        return StringsLocalizer.localize("Check out these photos - they're slides I scanned with SlideScan by Dordanor!") + "\nhttps://share-link.example/mail";
    }

    @Override
    public String getMainAppIcon() {
        return "main/slides";
    }

    @Override
    public String getSwitchToOneTimeString() {
        return "Enjoy unlimited slide scanning with a single upfront payment.";
    }
}
