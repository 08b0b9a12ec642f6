/*
 * Stacks two images so that a seek bar reveals the second over the first as a before/after
 * comparison. The second image is wrapped in a ClipDrawable whose level follows the seek bar, so
 * dragging only has an effect after setImage2Bitmap. When the view has a background with an
 * intrinsic size, onMeasure keeps the view at the background's aspect ratio and scales the padding
 * with it. adjustSeekbarHeight stretches the thumb to the inner height. startAnimation sweeps the
 * bar across to reveal the second image, then settles it at three quarters.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.dordanor.base.R;

public class ImageCompareView extends FrameLayout {

    private final ImageView mImage1;
    private final ImageView mImage2;
    private final SeekBar mSeekBar;

    /**
     * Null until setImage2Bitmap; until then the seek bar listener ignores progress changes.
     */
    private ClipDrawable mClipDrawable;
    private boolean mShouldAdjustBounds = false;

	private final float mOrigRatio;
	/**
	 * The reference for padding scale: a measured height equal to this value gives a scale of 1.
	 */
	private final float mOrigHeight;

	/**
	 * Captured at construction because onMeasure overwrites the live padding; scaling always
	 * starts from these values, so repeated measures don't compound.
	 */
	private final int mOrigPaddingBottom;
	private final int mOrigPaddingLeft;
	private final int mOrigPaddingRight;
	private final int mOrigPaddingTop;

    public ImageCompareView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageCompareView(Context context) {
        this(context, null);
    }

    public ImageCompareView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.image_compare_view, this);
        mImage1 = (ImageView) findViewById(R.id.image1);
        mImage2 = (ImageView) findViewById(R.id.image2);

        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mClipDrawable != null)
                    mClipDrawable.setLevel(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For a max of 10000, quarter is 2500, so a release above 7500 animates back to
                // 7500 and one below 2500 animates up to 2500, each over 200ms.
                int max = seekBar.getMax();
                int quarter = max / 4;

                // Do a "snap-back" if the user has chosen a value at top/bottom 25%
                if (seekBar.getProgress() > quarter * 3) {
                    ObjectAnimator animator = ObjectAnimator.ofInt(seekBar, "progress", seekBar.getProgress(), quarter * 3);
                    animator.setDuration(200);
                    animator.start();
                }

                if (seekBar.getProgress() < quarter) {
                    ObjectAnimator animator = ObjectAnimator.ofInt(seekBar, "progress", seekBar.getProgress(), quarter);
                    animator.setDuration(200);
                    animator.start();
                }
            }
        });

        Drawable background = getBackground();
		mOrigHeight = background != null ? background.getIntrinsicHeight() : 0;
		int origWidth = background != null ? background.getIntrinsicWidth() : 0 ;
		// Height over width of the background's intrinsic size, for example 600/400 = 1.5. It is
		// zero when there is no background or it has no intrinsic size, and onMeasure uses it
		// only when it is positive.
		mOrigRatio = mOrigHeight > 0 && origWidth > 0 ? mOrigHeight / origWidth : 0;

		mOrigPaddingBottom = getPaddingBottom();
		mOrigPaddingLeft = getPaddingLeft();
		mOrigPaddingRight = getPaddingRight();
		mOrigPaddingTop = getPaddingTop();
    }
    
    public void setImage1Bitmap(final Bitmap bmp1) {
    	mImage1.setImageBitmap(bmp1);
    }
    
    public void setImage2Bitmap(final Bitmap bmp12) {
        // Starts the clip at level 0, which hides the second image fully until progress changes;
        // the revealed width then grows from the start edge in proportion to the level.
        mClipDrawable = new ClipDrawable(new BitmapDrawable(getResources(), bmp12), Gravity.START, ClipDrawable.HORIZONTAL);
        mImage2.setImageDrawable(mClipDrawable);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getBackground() != null && mOrigRatio > 0) {
			// Set dimensions according to matching the original width to the original ratio
			int width = Math.min((int) (getMeasuredHeight() / mOrigRatio), getMeasuredWidth());
			width = Math.max(width, getMinimumWidth());
			int height = (int) (width * mOrigRatio);

			// With an intrinsic height of 600 and a computed height of 1200 the scale is 2, so
			// every original padding doubles.
			float scale = height / mOrigHeight;

			// Set padding values according to the scale
			int newBottom   = (int) (mOrigPaddingBottom  * scale);
			int newLeft     = (int) (mOrigPaddingLeft    * scale);
			int newRight    = (int) (mOrigPaddingRight   * scale);
			int newTop      = (int) (mOrigPaddingTop     * scale);

			setPadding(newLeft, newTop, newRight, newBottom);

			// Force the exact height and width specs to the calculated values. Don't keep the original heightMeasureSpec value
			int widthAdjustSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int heightAdjustSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			super.onMeasure(widthAdjustSpec, heightAdjustSpec);
		}

		// When enabled, the layout params are checked after every measure, and adjustBounds
		// requests another layout pass only when they change.
		if (mShouldAdjustBounds)
			adjustBounds();
	}

    /**
     * Once enabled, every measure calls adjustBounds, which reads image1's drawable, so that image
     * should be set first.
     */
    public void setAdjustBounds(boolean bool) {
    	mShouldAdjustBounds = bool;
    }

    /**
     * Fits image1's drawable into image1's measured box at the drawable's aspect ratio, writes
     * that size into the layout params and resizes the thumb to match. It returns early when the
     * box is empty or the params already match, which ends the measure-and-layout cycle.
     */
    private void adjustBounds() {
        int dh;
        int dw;

        int vheight1 = mImage1.getMeasuredHeight();
        int vwidth1 = mImage1.getMeasuredWidth();
        if(vheight1*vwidth1==0){
            return;
        }
        
        dh = mImage1.getDrawable().getIntrinsicHeight();
        dw = mImage1.getDrawable().getIntrinsicWidth();

        int resultW;
        int resultH;

        // Compares aspect ratios by cross-multiplying: box 400 wide by 300 high with a drawable of
        // 800x400 gives 240000 > 160000, so the width limits and the result is 400x200.
        if (vheight1 * dw <= vwidth1 * dh) {
            resultW = vheight1 * dw / dh;
            resultH = vheight1;
        } else {
            resultW = vwidth1;
            resultH = vwidth1 * dh / dw;
        }
        
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params.width == resultW && params.height == resultH)
            return;
        params.width = resultW;
        params.height = resultH;
        adjustSeekbarHeight(resultH);
        invalidate();
        requestLayout();
    }

    /**
     * The 1200ms sweep to the resource max is followed, on end, by a 300ms ease back to 75% of
     * max, the same upper bound the snap-back uses when max divides by 4.
     */
    public void startAnimation() {
    	int seekMaxVal = getContext().getResources().getInteger(R.integer.seekBarMax);
    	mImage2.setVisibility(View.VISIBLE);
    	mSeekBar.setVisibility(View.VISIBLE);
    	PropertyValuesHolder pv = PropertyValuesHolder.ofInt("progress", 0, seekMaxVal);
    	final ObjectAnimator animProg = ObjectAnimator.ofPropertyValuesHolder(mSeekBar, pv);
    	animProg.setDuration(1200);
    	animProg.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				PropertyValuesHolder pv = PropertyValuesHolder.ofInt("progress", seekMaxVal, (int)(seekMaxVal*0.75));
				ObjectAnimator animProg = ObjectAnimator.ofPropertyValuesHolder(mSeekBar, pv);
		    	animProg.setDuration(300);
		    	animProg.start();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
    	animProg.start();
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		adjustSeekbarHeight(h);
	}

	private void adjustSeekbarHeight(int height) {
		// With the background ratio in use, padding is recomputed from the originals at this
		// height's scale instead of being read back from the rounded live values, and 2 pixels are
		// added after.
		int sizeToAdjust = height - getPaddingBottom() - getPaddingTop();
		if (getBackground() != null && mOrigRatio > 0) {
			float scale = height / mOrigHeight;

			sizeToAdjust = (int) (height - mOrigPaddingTop*scale - mOrigPaddingBottom*scale);
		}

		sizeToAdjust += 2;

		Drawable thumb = mSeekBar.getThumb();
		// Only a LayerDrawable thumb is resized, by treating its first layer as a GradientDrawable
		// and keeping its width; other thumbs keep their size.
		if (thumb instanceof LayerDrawable) {
			LayerDrawable layer = (LayerDrawable) thumb;
			GradientDrawable gDrawable = (GradientDrawable) layer.getDrawable(0);
			gDrawable.setSize(gDrawable.getIntrinsicWidth(), sizeToAdjust);
		}
	}

	/**
	 * Both images get the same scale type so that their content lines up under the clip.
	 */
	public void setScaleType(ImageView.ScaleType scaleType) {
		mImage1.setScaleType(scaleType);
		mImage2.setScaleType(scaleType);
	}
}
