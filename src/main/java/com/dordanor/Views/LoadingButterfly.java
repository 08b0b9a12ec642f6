/*
 * A PngAnimation that sets the butterfly sprite drawable as its image and then continues with the
 * superclass init.
 */
package com.dordanor.Views;

import android.content.Context;
import android.util.AttributeSet;

import com.dordanor.base.R;

public class LoadingButterfly extends PngAnimation
{
  public LoadingButterfly(Context context) {
    super(context);
  }
  public LoadingButterfly(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public LoadingButterfly(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void init() {
    setImageDrawable(getContext().getDrawable(R.drawable.butterfly_sprite));

    super.init();
  }
}
