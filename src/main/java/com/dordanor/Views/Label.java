/*
 * A text view whose text is rebuilt through a StyleGuide style on each setText call: the text is
 * wrapped as a Spannable and passed to the current Style's apply, with either an explicitly set
 * color or the style's default color. The constructor maps XML style and color names onto Style
 * and StyleGuide.COLOR fields by reflection and ignores names it cannot resolve. setStyle and
 * setColor re-run setText on the current text so a change takes effect, but setColor first tries
 * to recolor existing CustomTypefaceSpans in place. For END ellipsizing, measurement truncates the
 * text by hand and keeps the full text so that setEllipsize(null) can restore it.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.dordanor.Views.StyleGuide.Style;
import com.dordanor.base.R;

/**
 * Label view styled through StyleGuide.
 *
 * <pre>
 * Support the custom XML attributes:
 *   - style: a string linking to a style from StyleGuide, e.g. H1 for StyleGuide.Style.H1
 *   - textColor: a string linking to a color from StyleGuide, e.g. GRAY_9 -> StyleGuide.COLOR.GRAY_9
 * </pre>
 */

public class Label extends AppCompatTextView
{
  private Style   mStyle;
  private int     mColor;
  /**
   * Tells an explicit color apart from the initial 0 in mColor; while false, setText uses the
   * style's default color. Because mColor starts at 0, setColor(0) on a new label returns early
   * and leaves this false.
   */
  private boolean mHasColor = false;
  /**
   * Holds the text from before ellipsize() truncated it, so that setEllipsize(null) can put it
   * back.
   */
  private CharSequence mFullText = null;
  protected boolean hasStyleInXml = false;

  public Label(Context context) {
    this(context, null);
  }

  public Label(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public Label(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Passing null falls back to REGULAR; mStyle may already be REGULAR from a setText call made
    // during superclass construction, in which case no extra setText happens here.
    setStyle(null);

    // Fading edges are disabled for RTL languages before API 24
    setHorizontalFadingEdgeEnabled(true);
    if (StyleGuide.isRTLLanguage() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      setHorizontalFadingEdgeEnabled(false);
    }

    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Label, defStyleAttr, 0);
    try {
      String colorName = a.getString(R.styleable.Label_textColor);
      String styleName = a.getString(R.styleable.Label_style);
      
      if (styleName != null) {
        try {
          // Looks up a public static Style field named exactly like the XML value, e.g. "H1" gives
          // Style.H1; an unknown name throws, the exception is swallowed, and REGULAR stays in
          // effect.
          Style fontStyle = (Style) Style.class.getField(styleName).get(null);
          setStyle(fontStyle);
          hasStyleInXml = true;
        } catch (Exception e) {
        }
      }
      
      if (colorName != null) {
        try {
          // The name is upper-cased before the lookup, so "gray_9" resolves to COLOR.GRAY_9.
          int color = StyleGuide.COLOR.class.getField(colorName.toUpperCase()).getInt(null);
          setColor(color);
        } catch (Exception e) {
        }
      }
      
    } finally {
      a.recycle();
    }
  }

  public Style getStyle() {
    return mStyle;
  }

  public void setStyle(Style style) {
    if (style == null)
      style = Style.REGULAR;

    if (mStyle != style) {
      mStyle = style;
      setText(getText()); // need to reset the new style
    }
  }

  public int getColor() {
    return mColor;
  }

  public void setColor(int color) {
    if (mColor != color) {
      mColor = color;
      mHasColor = true;
      // Text that already carries custom typeface spans is recolored in place and only redrawn;
      // plain text is rebuilt through setText instead.
      StyleGuide.CustomTypefaceSpan[] spans = getCustomSpans();
      if (spans != null) {
        for (StyleGuide.CustomTypefaceSpan span : spans) {
          span.setColor(mColor);
        }
        invalidate(); // need to redraw the updated span
      } else {
        setText(getText()); // need to reset the new style
      }
    }
  }

  private StyleGuide.CustomTypefaceSpan[] getCustomSpans() {
    CharSequence text = getText();
    if (text != null && text instanceof Spanned) {
      Spanned spanned = (Spanned) text;
      StyleGuide.CustomTypefaceSpan[] spans = spanned.getSpans(0, spanned.length(), StyleGuide.CustomTypefaceSpan.class);
      if (spans != null && spans.length > 0) {
        return spans;
      }
    }
    return null;
  }

  @Override
  public void setTextSize(float size) {
    throw new RuntimeException("Must not set label's size. Apply the correct style instead.");
  }

  @Override
  public void setText(CharSequence text, BufferType type) {
    // Null or empty text becomes null, an existing Spannable is used as is, and any other text is
    // wrapped, so apply receives only a Spannable or null.
    Spannable spannable = (text == null || text.length() <= 0) ? null :
                           text instanceof Spannable ? (Spannable) text :
                           new SpannableString(text);
    // mStyle can still be null if setText runs before the constructor reaches setStyle.
    if (mStyle == null) {
      mStyle = Style.REGULAR;
    }
    // The styled result is always stored with BufferType.SPANNABLE, whatever type was requested.
    super.setText(mStyle.apply(spannable, mHasColor ? getColor() : mStyle.defaultColor()), BufferType.SPANNABLE);
  }

  public void clearColor() {
    mHasColor = false;
  }

  public void ellipsize() {
    int totalLinesAllowed =  getMaxLines();
    if (getLineCount() > totalLinesAllowed)
    {
      Layout layout = getLayout();
      // Example: with maxLines 2, the visible end of line index 1 is taken, three characters
      // before it are dropped and "..." is appended.
      int lineEndIndex = layout.getLineVisibleEnd(totalLinesAllowed - 1);
      mFullText = getText();
      setText(getText().subSequence(0, Math.max(0, lineEndIndex - 3)) + "...");
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Runs after the superclass pass because it needs that pass's layout and line count.
    if (getEllipsize() == TextUtils.TruncateAt.END)
      ellipsize();
  }

  @Override
  public void setEllipsize(TextUtils.TruncateAt where) {
    if (where == null && mFullText != null)
    {
      setText(mFullText);
      mFullText = null;
    }
    super.setEllipsize(where);
  }
}
