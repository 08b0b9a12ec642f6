/*
 * A FrameLayout that stacks two full-size icon ImageViews and cross-fades between them, back and
 * forth, for as long as it is attached and visible. The constructor reads two asset names and a
 * fade duration from attributes. init then builds both views from IconFactory drawables tinted
 * with TEXT_BODY and sets up an endlessly reversing ObjectAnimator that drives setFadeStage from 0
 * to 255. Attaching the view or making it VISIBLE starts the animator; detaching it or setting any
 * other visibility cancels it.
 */
package com.dordanor.Views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.base.R;

public class LoadingImageFader extends FrameLayout
{
    private ImageView mFirstImageView;
    private ImageView mSecondImageView;
    private String firstAssetName;
    private String secondAssetName;

    private ObjectAnimator mFader;
    private int mAnimationDuration;

    public LoadingImageFader(@NonNull Context context)
    {
        super(context);
        // This path reads no attributes, so init sees both asset names as null and a duration of
        // 0.
        this.init();
    }

    public LoadingImageFader(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public LoadingImageFader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        this( context, attrs, defStyleAttr, 0);
    }

    public LoadingImageFader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        Resources.Theme theme = context.getTheme();
        TypedArray ta;
        TypedArray durArray = null;

        ta = theme.obtainStyledAttributes(attrs, R.styleable.LoadingImageFader, defStyleAttr, defStyleRes);
        // fadeDuration is a framework attribute read through its own one-entry array, so index 0
        // addresses it; without it the platform's long animation time is used.
        durArray = theme.obtainStyledAttributes(attrs, new int[]{android.R.attr.fadeDuration }, defStyleAttr, defStyleRes);

        try
        {
            this.firstAssetName = ta.getString(R.styleable.LoadingImageFader_firstAsset);
            this.secondAssetName = ta.getString(R.styleable.LoadingImageFader_secondAsset);
            this.mAnimationDuration = durArray.getInt(0, this.getResources().getInteger(android.R.integer.config_longAnimTime));
        }
        finally
        {
            ta.recycle();
            durArray.recycle();
        }

        this.init();
    }

    protected void init()
    {
        IconFactory.IconDrawable firstDrawable = IconFactory.getIconDrawable(this.firstAssetName, StyleGuide.COLOR.TEXT_BODY);
        IconFactory.IconDrawable secondDrawable = IconFactory.getIconDrawable(this.secondAssetName, StyleGuide.COLOR.TEXT_BODY);

        this.mFirstImageView = new ImageView(this.getContext());
        this.mFirstImageView.setImageDrawable(firstDrawable);

        this.mSecondImageView = new ImageView(this.getContext());
        this.mSecondImageView.setImageDrawable(secondDrawable);
        // The second image starts hidden so that only the first shows before the animator's first
        // update.
        this.mSecondImageView.setImageAlpha(0);

        FrameLayout.LayoutParams lp = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT  );
        this.addView(mFirstImageView, lp );

        lp = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT  );
        this.addView(mSecondImageView, lp );

        // initializing the fade animation
        this.mFader = ObjectAnimator.ofInt( this, "FadeStage", 0x00, 0xff );
        this.mFader.setInterpolator( new LinearInterpolator() );
        this.mFader.setDuration( this.mAnimationDuration );
        this.mFader.setRepeatMode( ValueAnimator.REVERSE ); // make it fade out and then in again
        this.mFader.setRepeatCount( ValueAnimator.INFINITE ); // infinite
    }

    public void setFadeStage( int nFadeStage )
    {
        // setting the ImageView alpha on each stage of the animation
        mFirstImageView.setImageAlpha(nFadeStage);
        // The two alphas always add up to 255: at stage 64 the first image draws at 64 and the
        // second at 191.
        mSecondImageView.setImageAlpha(255 - nFadeStage);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        this.startAnimation();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        this.stopAnimation();

        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);

        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    private void startAnimation()
    {
        this.mFader.start();
    }

    public void stopAnimation()
    {
        // Cancelling leaves both images at the alpha of the last stage reached.
        this.mFader.cancel();
    }
}
