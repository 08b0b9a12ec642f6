/*
 * A Label styled as an action button: it takes the H5 text style unless XML already set one, reads
 * an optional background color (transparent by default) and hands it to
 * StyleGuide.styleAsActionButton. While measuring, wrapped text makes it trim its horizontal
 * padding step by step.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import com.dordanor.base.R;

public class DordanorButton extends Label
{
    public DordanorButton(Context context)
    {
        this(context, null);
    }

    public DordanorButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DordanorButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        if (!this.hasStyleInXml) {
            this.setStyle(StyleGuide.Style.H5);
        }
        int bgColor = Color.TRANSPARENT;

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DordanorButton, defStyleAttr, 0);

        try
        {
            bgColor = ta.getColor(R.styleable.DordanorButton_bgColor, Color.TRANSPARENT);
        }
        finally
        {
           ta.recycle();
        }

        StyleGuide.styleAsActionButton(this, bgColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int mode = MeasureSpec.getMode(widthMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);

        // A zero width under an EXACTLY or AT_MOST spec leaves no room for text, so the padding is
        // left as it is; an UNSPECIFIED spec always goes on.
        if (mode != MeasureSpec.UNSPECIFIED && width == 0)
        {
            return;
        }

        // If the text wraps to more than one line, decrease its horizontal padding
        if (this.getLineCount() > 1)
        {
            // The nested measure call runs onMeasure again, so each wrapped pass trims 5 px more
            // per side: with a start padding of 24 and a 16 px minimum, the padding becomes 19,
            // then 14 fails the check and trimming stops.
            final int labelPadding = this.getPaddingStart() - 5;

            // If the padding is not below the min size
            if (labelPadding > getContext().getResources().getDimension(R.dimen.min_text_horizontal_padding))
            {
                this.setPadding(labelPadding, this.getPaddingTop(), labelPadding, this.getPaddingBottom());
                this.measure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
