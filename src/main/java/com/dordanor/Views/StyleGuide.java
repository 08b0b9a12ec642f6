/*
 * Turns lightweight markup strings, such as <h3>, <b>, <icon=…/>, <href=…> and <color=…>, into
 * Android Spannables, and holds the shared fonts, colors, sizes, elevations and action-button
 * styling. formatString first rewrites break markers. It then applies a Style for each recognised
 * tag while the tags are still in the text, so regex positions match the spans. Last, it strips
 * every remaining tag, and the spans shrink onto the visible text. Each Style sets a
 * CustomTypefaceSpan, TextSizeSpan or framework span and reads the shared TEXT_SCALE at apply
 * time. A static initializer runs initialize once, so TYPEFACE and SIZE are filled before styles
 * use them.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import com.dordanor.Application;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StyleGuide {

    private static final float BASE_TEXT_SCALE = 0.85f;
    /**
     * Mutable and shared by every Style: setSystemFontScale rewrites it. At scale 1.0 it is 0.85,
     * and at 1.2 it is 0.85 * 1.2 = 1.02.
     */
    public static float TEXT_SCALE = BASE_TEXT_SCALE * 1.0f;

    /**
     * Searched for after all styles are applied, so one heading followed by more text gets a
     * spacer in place of its closing tag.
     */
    private static final String H3_END = "</h3>";

    public static float CORNER_RADIUS_BIG = 15;
    public static float CORNER_RADIUS_SMALL = 8;

    /**
     * Passed straight to Paint.setLetterSpacing, which works in ems, so FANCY would tighten
     * letters by 2% of the text size.
     */
    public static final class KERNING {
        public static final float DEFAULT = 0f;
        public static final float DEFAULT_BOLD = 0f;
        public static final float FANCY = -0.02f;
    }

    /**
     * Descent values in dp, used by the density-less chooseHeight of CustomTypefaceSpan when a
     * span has no explicit line spacing; the span's typeface picks one of them.
     */
    public static final class LINE_SPACING {
        public static final float DEFAULT = 5f;
        public static final float DEFAULT_SEMI_BOLD = 6f;
        public static final float DEFAULT_BOLD = 7f;
    }

    public static final class ELEVATION_DP {

        /**
         * A compile-time constant, so it is already set when the fields below call elevationValue
         * during class initialization.
         */
        private static final float SCALE_FACTOR = 0.70f;

        /**
         * Values are still in dp, scaled to 70%: SWITCH is 1 * 0.7 = 0.7 and DIALOG is 24 * 0.7 =
         * 16.8. Callers convert them, as styleAsActionButton does for BUTTON_RAISED (2 → 1.4dp).
         */
        public static final float SWITCH = elevationValue(1);
        public static final float SEARCH_BAR_OFF = elevationValue(2);
        public static final float CARD = elevationValue(1);
        public static final float REFRESH_INDICATOR = elevationValue(3);
        public static final float SEARCH_BAR_ON = elevationValue(3);
        public static final float APP_BAR = elevationValue(4);
        public static final float FLOATING_ACTION = elevationValue(5);
        public static final float SNACKBAR = elevationValue(5);
        public static final float BOTTOM_NAVIGATION_BAR = elevationValue(8);
        public static final float MENU = elevationValue(8);
        public static final float CARD_PICKED = elevationValue(8);
        public static final float BUTTON_RAISED = elevationValue(2);
        public static final float SUB_MENU = elevationValue(9);
        public static final float FLOATING_ACTION_PRESSED = elevationValue(12);
        public static final float NAV_DRAWER = elevationValue(16);
        public static final float RIGHT_DRAWER = elevationValue(16);
        public static final float MODAL_BOTTOM_SHEET = elevationValue(16);
        public static final float DIALOG = elevationValue(24);
        public static final float PICKER = elevationValue(24);

        private static final float elevationValue(float elevationValue) {
            return elevationValue * SCALE_FACTOR;
        }
    }

    public static final class SIZE_DP {
        /**
         * Large enough that, on an action button of ordinary height, the corners meet and form a
         * pill shape.
         */
        public static final float CORNER_RAD_BTN = 50.0f;
        public static final float SPACE_SUPER_SMALL = 2.0f;
        public static final float EDGE_PADDING = 16.0f;
        public static final float CONTROLS_MARGIN = 15.0f;
        public static final float FLOATING_ACTION = 56.0f;
        public static final float FLOATING_ACTION_SMALL = 40.0f;
    }

    /**
     * Pixel values filled by initialize from dp constants through UIUtils.dpToPx; they stay 0
     * until initialize has run.
     */
    public static final class SIZE {
        public static float PADDING;
        public static float PADDING_EDGE;
        public static float STATUS_BAR;
        public static float NAVIGATION_BAR;
    }

    /**
     * Integer twins of SIZE built with UIUtils.dpToPxi. PADDING_EDGE is halved with integer
     * division, so a PADDING of 33 gives 16.
     */
    public static final class SIZEI {
        public static int PADDING;
        public static int PADDING_EDGE;
        public static int STATUS_BAR;
        public static int NAVIGATION_BAR;
    }

    /**
     * Every resource color here is read during class initialization through Application.get(), so
     * the first access to COLOR needs the application object to be available.
     */
    public static final class COLOR {
        public static final int PRIMARY = getColor(R.color.primary);
        public static final int BACKGROUND_LIGHT = getColor(R.color.background_light);
        public static final int BACKGROUND_DARK = getColor(R.color.background_dark);
        public static final int TITLE = getColor(R.color.title);
        public static final int TEXT_BODY = getColor(R.color.text_body);
        public static final int TEXT_SECONDARY = getColor(R.color.text_secondary);
        public static final int TEXT_ACCENT = getColor(R.color.text_accent);
        public static final int ELEMENT = getColor(R.color.elements);
        public static final int SEPARATOR = getColor(R.color.separator);
        public static final int BLACK_TRANSPARENT = getColor(R.color.black_transparent);
        public static final int BACKGROUND_TRANSPARENT = getColor(R.color.background_transparent);
        public static final int POPUP_BACKGROUND =  getColor(R.color.popup_background);
        public static final int POPUP_ICON =  getColor(R.color.popup_icon);
        public static final int TOUCH_INDICATOR_LIGHT = getColor(R.color.touch_indicator_light);
        public static final int TOUCH_INDICATOR_DARK = getColor(R.color.touch_indicator_dark);

        /**
         * Plain ARGB literals, also reachable by name through stringToColor, e.g. <color=white>.
         */
        public static final int TRANSPARENT = 0x00000000;
        public static final int WHITE = 0xffffffff;

        private static final float LIGHT_STATUS_SAT = 0.1f;
        private static final float LIGHT_STATUS_VIB = 0.6f;

        /**
         * Reads the color through Resources.getColor(int), which takes no theme argument.
         */
        private static int getColor(final int resId) {
            return Application.get().getResources().getColor(resId);
        }

        /**
         * Treats a color as light when it is nearly grey (saturation under 0.1) and bright (value
         * at least 0.6). Grey 0x999999 has saturation 0 and value 153/255 = 0.6, so it counts as
         * light; a strongly tinted color fails the saturation test.
         */
        public static boolean isLightStatusColor(int color) {

            float hsv[] = new float[3];
            Color.colorToHSV(color, hsv);

            return (hsv[1] < LIGHT_STATUS_SAT && hsv[2] >= LIGHT_STATUS_VIB);

        }
    }

    /**
     * Set by initialize. CustomTypefaceSpan compares its typeface by reference against these
     * fields to pick a fallback line spacing.
     */
    public static final class TYPEFACE {
        public static Typeface DEFAULT;
        public static Typeface DEFAULT_BOLD;
        public static Typeface DEFAULT_SEMI_BOLD;
    }

    /**
     * All apply overloads funnel into apply_internal. A null text returns null before any span is
     * set, and the overloads without a color use defaultColor(), which heading styles, F, A and R
     * override.
     */
    public static abstract class Style {

        /**
         * Copies the CharSequence into a SpannableStringBuilder so plain or immutable input can
         * carry spans; the caller gets the copy, not its own object.
         */
        Spannable apply(CharSequence text, int color) {
            return text == null ? null : apply(new SpannableStringBuilder(text), color);
        }

        public Spannable apply(Spannable text, int color) {
            if (text == null) {
                return null;
            }

            return apply(text, color, 0, text.length());
        }

        /**
         * formatString uses this overload for tag ranges, so tagged regions get the style's own
         * defaultColor, and the color passed to formatString only reaches them through its final
         * full-length ForegroundColorSpan.
         */
        public Spannable apply(Spannable spannable, int start, int end) {
            return apply(spannable, defaultColor(), start, end);
        }

        public Spannable apply(Spannable spannable, int color, int start, int end) {
            return (spannable == null) ? null : apply_internal(spannable, color, start, end);
        }

        /**
         * Implementations set spans on [start, end) of the given spannable and return it; SC is
         * the only one that also changes characters.
         */
        protected abstract Spannable apply_internal(Spannable spannable, int color, int start, int end);

        public Spannable apply(Spannable text) {
            return apply(text, defaultColor());
        }

        public int defaultColor() {
            return COLOR.TEXT_BODY;
        }

        /**
         * Every style reads TEXT_SCALE when it is applied, not when it is created, so a change
         * through setSystemFontScale affects text formatted afterwards. For example, REGULAR at
         * scale 1.0 is 13 * 0.85 = 11.05dp.
         */
        public static final Style REGULAR = new Style() {
            @Override
            public Spannable apply_internal(Spannable text, int color, int start, int end) {
                text.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_SEMI_BOLD, KERNING.DEFAULT, color, TEXT_SCALE * 13f, 7.5f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return text;
            }
        };

        public static final Style REGULAR_LIGHT = new Style() {
            @Override
            public Spannable apply_internal(Spannable text, int color, int start, int end) {
                text.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_SEMI_BOLD , KERNING.DEFAULT, color, TEXT_SCALE * 13f, 7.5f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return text;
            }
        };

        /**
         * 40 * 0.85 = 34dp at scale 1.0. With no line spacing given, the bold typeface makes the
         * density-less chooseHeight fall back to LINE_SPACING.DEFAULT_BOLD (7dp).
         */
        public static final Style H = new Style() {
            @Override
            protected Spannable apply_internal(Spannable text, int color, int start, int end) {

                text.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD , KERNING.DEFAULT_BOLD, color, TEXT_SCALE * 40f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return text;
            }

            public int defaultColor() {
                return COLOR.TITLE;
            }
        };

        /**
         * 25 * 0.85 = 21.25dp with an explicit 7dp descent.
         */
        public static final Style H2 = new Style() {
            @Override
            protected Spannable apply_internal(Spannable text, int color, int start, int end) {

                text.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD , KERNING.DEFAULT_BOLD, color, TEXT_SCALE * 25f, 7f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return text;
            }

            public int defaultColor() {
                return COLOR.TITLE;
            }
        };

        /**
         * 18 * 0.85 = 15.3dp. formatStringForButton and createActionButton use this style for
         * plain button text.
         */
        public static final Style H3 = new Style() {
            @Override
            protected Spannable apply_internal(Spannable text, int color, int start, int end) {

                text.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD , KERNING.DEFAULT_BOLD, color, TEXT_SCALE * 18f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return text;
            }

            public int defaultColor() {
                return COLOR.TITLE;
            }
        };

        /**
         * Semi-bold 16 * 0.85 = 13.6dp with a 6dp descent.
         */
        public static final Style H4 = new Style() {
            @Override
            protected Spannable apply_internal(Spannable text, int color, int start, int end) {

                text.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_SEMI_BOLD , KERNING.DEFAULT, color, TEXT_SCALE * 16f, 6f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return text;
            }

            public int defaultColor() {
                return COLOR.TITLE;
            }
        };

        public static final Style H5 = new Style() {
            @Override
            protected Spannable apply_internal(Spannable text, int color, int start, int end) {

                text.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD , KERNING.DEFAULT, color, TEXT_SCALE * 16f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return text;
            }

            public int defaultColor() {
                return COLOR.TITLE;
            }
        };

        public static final Style SC = new Style() {
            @Override
            protected Spannable apply_internal(Spannable text, int color, int start, int end) {
                // AbsoluteSizeSpan takes an int, so 12 * 0.85 = 10.2 rounds to 10dp. The color
                // argument is ignored, and the size applies even when the text is not Editable.
                text.setSpan(new AbsoluteSizeSpan(Math.round(TEXT_SCALE * 12f),true), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                if (text instanceof Editable) {
                    Editable editable = (Editable) text;
                    // Uppercasing only happens when the text is editable. replace keeps the same
                    // range length, so start and end stay valid.
                    // Tags and the spacer marker keep their case so the later patterns still find them.
                    String part = editable.subSequence(start, end).toString();
                    Matcher keep = Pattern.compile("<[^>]+>|#brs#").matcher(part);
                    StringBuilder upper = new StringBuilder();
                    int last = 0;
                    while (keep.find()) {
                        // Example: the part "<sc>a<b>x</b></sc>" becomes "<sc>A<b>X</b></sc>", so
                        // PATTERN_B and the final tag stripping still match their lowercase tags.
                        upper.append(part.substring(last, keep.start()).toUpperCase()).append(keep.group());
                        last = keep.end();
                    }
                    upper.append(part.substring(last).toUpperCase());
                    editable.replace(start, end, upper.toString());
                }
                return text;
            }
        };

        /**
         * Applied over each break spacer. A color of 0 is fully transparent ARGB, the text is 4 *
         * 0.85 = 3.4dp and the descent is 8 * 0.85 = 6.8dp, so the spacer line is short and
         * invisible.
         */
        public static final Style EXTRA_S = new Style() {
            @Override
            protected Spannable apply_internal(Spannable text, int color, int start, int end) {
                text.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, 0, TEXT_SCALE * 4f, TEXT_SCALE * 8f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return text;
            }
        };

        /**
         * Bold 11 * 0.85 = 9.35dp with the caller's color. REMARK_BOLD below refers to this same
         * instance.
         */
        public static final Style BS = new Style() {
            @Override
            protected Spannable apply_internal(Spannable text, int color, int start, int end) {

                text.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, color, TEXT_SCALE * 11f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return text;
            }
        };

        /**
         * Regular weight at the same 9.35dp as BS; S below refers to this instance.
         */
        public static final Style REMARK = new Style() {
            @Override
            public Spannable apply_internal(Spannable text, int color, int start, int end) {
                text.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT, KERNING.DEFAULT, color, TEXT_SCALE * 11f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return text;
            }
        };

        public static final Style REMARK_BOLD = BS;
        public static final Style S = REMARK;

        /**
         * Bold counterpart of REGULAR: 11.05dp with a 7.5dp descent. SCREEN_TITLE refers to this
         * instance.
         */
        public static final Style B = new Style() {
            @Override
            protected Spannable apply_internal(Spannable text, int color, int start, int end) {
                text.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, color, TEXT_SCALE * 13f, 7.5f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return text;
            }
        };

        public static final Style F = new Style() {
            @Override
            protected Spannable apply_internal(Spannable text, int color, int start, int end) {

                // Reuses REGULAR for font, size and color, then adds an underline over the same
                // range.
                REGULAR.apply(text, color, start, end);

                text.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                return text;
            }

            public int defaultColor() {
                return COLOR.TEXT_SECONDARY;
            }
        };

        /**
         * The color argument is ignored: the foreground is always COLOR.PRIMARY, with an
         * underline.
         */
        public static final Style A = new Style() {
            @Override
            protected Spannable apply_internal(Spannable text, int color, int start, int end) {

                text.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                text.setSpan(new ForegroundColorSpan(COLOR.PRIMARY), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                return text;
            }

            public int defaultColor() {
                return COLOR.PRIMARY;
            }
        };

        /**
         * Only recolors to COLOR.PRIMARY; font and size come from whatever spans already cover the
         * range.
         */
        public static final Style R = new Style() {
            @Override
            protected Spannable apply_internal(Spannable text, int color, int start, int end) {

                text.setSpan(new ForegroundColorSpan(COLOR.PRIMARY), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                return text;
            }

            public int defaultColor() {
                return COLOR.PRIMARY;
            }
        };

        public static final Style U = new Style() {
            @Override
            protected Spannable apply_internal(Spannable text, int color, int start, int end) {

                text.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                return text;
            }
        };

        public static final Style SCREEN_TITLE = B ;

        /**
         * Semi-bold 15 * 0.85 = 12.75dp with the fallback semi-bold descent of 6dp.
         */
        public static final Style ITEM = new Style() {
            @Override
            protected Spannable apply_internal(Spannable text, int color, int start, int end) {
                text.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_SEMI_BOLD, KERNING.DEFAULT, color, TEXT_SCALE * 15f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                return text;
            }
        };
    }

    /**
     * Guarded by the synchronized initialize, so concurrent callers load fonts and sizes only
     * once.
     */
    private static boolean sInitialized = false;

    static {
        // Loading StyleGuide runs initialize with the application context, so later explicit calls
        // return at once and their context is not used.
        initialize(Application.get());
    }

    public static synchronized void initialize(Context context) {
        if (sInitialized) return;

        // A null context falls back to the application context, so fonts and sizes can still be
        // resolved.
        if (context == null) {
            context = Application.get();
        }

        context.getAssets();

        TYPEFACE.DEFAULT = ResourcesCompat.getFont( context, R.font.dordanor_font);
        TYPEFACE.DEFAULT_BOLD = ResourcesCompat.getFont( context, R.font.dordanor_font_bold);
        TYPEFACE.DEFAULT_SEMI_BOLD = ResourcesCompat.getFont( context, R.font.dordanor_font_semibold);

        SIZE.PADDING = UIUtils.dpToPx(SIZE_DP.EDGE_PADDING, context);
        // Half of the 16dp edge padding, derived from the converted pixel value rather than
        // converted again.
        SIZE.PADDING_EDGE = SIZE.PADDING / 2.0f;
        SIZE.STATUS_BAR = UIUtils.dpToPx(24.0f, context);
        SIZE.NAVIGATION_BAR = UIUtils.dpToPx(56.0f, context);
        SIZEI.PADDING = UIUtils.dpToPxi(SIZE_DP.EDGE_PADDING, context);
        SIZEI.PADDING_EDGE = SIZEI.PADDING / 2;
        SIZEI.STATUS_BAR = UIUtils.dpToPxi(24.0f, context);
        SIZEI.NAVIGATION_BAR = UIUtils.dpToPxi(56.0f, context);

        sInitialized = true;
    }

    /**
     * Sets typeface, letter spacing, and optionally color and size on the paint, and sets the line
     * descent through chooseHeight. Sizes are in dp and multiplied by the paint's density when
     * applied.
     */
    public static class CustomTypefaceSpan extends MetricAffectingSpan implements LineHeightSpan.WithDensity {
        private Typeface mTypeface;
        private float mLetterSpacing;
        private int mColor;
        private float mSize;
        private boolean mAppliesColor;
        private boolean mAppliesSize;
        private float mLineSpacing;
        /**
         * One scratch buffer per span, filled again on each chooseHeight call that needs the
         * paint's own metrics.
         */
        private Paint.FontMetricsInt mFontMetricsInt = new Paint.FontMetricsInt();

        /**
         * The delegated constructor turns color and size on, so they are switched off again
         * afterwards; this form changes only typeface and spacing.
         */
        public CustomTypefaceSpan(Typeface typeface, float letterSpacing) {
            this(typeface, letterSpacing, 0, 0f );
            mAppliesColor = false;
            mAppliesSize = false;
        }

        public CustomTypefaceSpan(Typeface typeface, float letterSpacing, int color, float size ) {
            this(typeface, letterSpacing, color, size, 0f );
        }

        public CustomTypefaceSpan(Typeface typeface, float letterSpacing, int color, float size, float lineSpacing ) {
            this.mTypeface = typeface;
            this.mLetterSpacing = letterSpacing;
            this.mColor = color;
            this.mAppliesColor = true;
            this.mSize = size;
            this.mAppliesSize = true;
            this.mLineSpacing = lineSpacing;
        }

        @Override
        public void updateDrawState(TextPaint drawState) {
            applyCustomTypeFace(drawState);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
           applyCustomTypeFace(paint);
        }

        public int getColor() {
            return  mColor;
        }

        public void setColor(int color) {
            mColor = color;
        }

        /**
         * Synthesizes bold or italic when the paint's previous typeface had a style bit the new
         * one lacks. Example: the old style is BOLD (1) and mTypeface is style 0, so fake = 1 and
         * fake bold is turned on.
         */
        private void applyCustomTypeFace(TextPaint paint) {

            if (paint == null) {
                return;
            }

            int oldStyle;

            Typeface old = paint.getTypeface();
            oldStyle = old == null ? 0 : old.getStyle();

            int fake = oldStyle & ~mTypeface.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                // A skew of -0.25 imitates italic for a typeface without a real italic style.
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(mTypeface);
            paint.setLetterSpacing(mLetterSpacing);
            paint.setSubpixelText(true);

            if (mAppliesColor) {
                paint.setColor(mColor);
            }
            if (mAppliesSize) {
                // Example: REGULAR at scale 1.0 on a density-2 screen gives 11.05 * 2 = 22.1px
                // text.
                paint.setTextSize(paint.density * mSize);
            }
        }

        /**
         * Used by the layout for LineHeightSpan.WithDensity. An explicit spacing becomes the
         * descent in pixels: 7.5 at density 2 rounds to 15.
         */
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm, TextPaint paint) {
            if ( mLineSpacing != 0 ) {
                fm.descent = Math.round(mLineSpacing * paint.density);
            }  else if ( start == 0 ) {
                paint.getFontMetricsInt(mFontMetricsInt);
                fm.descent = mFontMetricsInt.descent;
            }
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
            // Without a paint, the density comes from the application context through dpToPxi, and
            // a missing spacing falls back to a LINE_SPACING value chosen by typeface identity.
            float line_spacing = mLineSpacing;

            if ( line_spacing == 0 ) {
                if ( mTypeface == TYPEFACE.DEFAULT ) {
                    line_spacing = LINE_SPACING.DEFAULT;
                } else if ( mTypeface == TYPEFACE.DEFAULT_SEMI_BOLD ) {
                    line_spacing = LINE_SPACING.DEFAULT_SEMI_BOLD;
                } else {
                    line_spacing = LINE_SPACING.DEFAULT_BOLD;
                }
            }
            fm.descent = UIUtils.dpToPxi( line_spacing, Application.get() );
        }
    }

    /**
     * Sets only text size in dp, scaled by paint density. A negative line spacing leaves the
     * descent untouched, and 0 collapses it, as in the heading spacer.
     */
    public static final class TextSizeSpan extends MetricAffectingSpan implements LineHeightSpan.WithDensity {
        private float mSize;
        private float mLineSpacing;

        public TextSizeSpan(float size, float lineSpacing) {
            this.mSize = size;
            mLineSpacing = lineSpacing;
        }

        @Override
        public void updateMeasureState(TextPaint textPaint) {
            textPaint.setTextSize(mSize * textPaint.density);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTextSize(mSize * tp.density);
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm, TextPaint paint) {
            if ( mLineSpacing >= 0 ) {
                fm.descent = Math.round(mLineSpacing * paint.density);
            }
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
            if ( mLineSpacing >= 0 ) {
                fm.descent = UIUtils.dpToPxi( mLineSpacing, Application.get() );
            }
        }
    }

    public static class DrawableSpan extends ReplacementSpan {
        private final Drawable mDrawable;

        public DrawableSpan(Drawable drawable) {
            mDrawable = drawable;
            // Bounds are fixed once to the intrinsic size, so getSize and draw agree on width and
            // height.
            mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Rect rect = mDrawable.getBounds();
            if (fm != null) {
                // Reports the drawable height as ascent and a descent of 0, so the icon stands on
                // the baseline and the line grows upward to fit it.
                fm.ascent = -rect.height();
                fm.descent = 0;

                fm.top = fm.ascent;
                fm.bottom = 0;
            }

            return rect.width();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable d = mDrawable;
            Rect rect = d.getBounds();

            // y is the baseline, so moving up by the height puts the drawable's bottom edge on the
            // baseline, matching getSize.
            int transY = y - rect.height();

            final int count = canvas.save();
            canvas.translate(x, transY);
            d.draw(canvas);
            canvas.restoreToCount(count);
        }
    }

    /**
     * Greedy patterns used with a single find: the match runs from the first opening tag to the
     * last closing tag, so several <h> pairs get one span covering everything between them.
     */
    private static final Pattern PATTERN_H = Pattern.compile("<h>(.*)</h>", Pattern.DOTALL);
    private static final Pattern PATTERN_H2 = Pattern.compile("<h2>(.*)</h2>", Pattern.DOTALL);
    private static final Pattern PATTERN_H3 = Pattern.compile("<h3>(.*)</h3>", Pattern.DOTALL);
    private static final Pattern PATTERN_H4 = Pattern.compile("<h4>(.*)</h4>", Pattern.DOTALL);
    private static final Pattern PATTERN_H5 = Pattern.compile("<h5>(.*)</h5>", Pattern.DOTALL);
    private static final Pattern PATTERN_SC = Pattern.compile("<sc>(.*)</sc>", Pattern.DOTALL);
    private static final Pattern PATTERN_S = Pattern.compile("<s>(.*)</s>", Pattern.DOTALL);
    /**
     * Reluctant pattern used in a loop, so each <bs>…</bs> pair is styled separately.
     */
    private static final Pattern PATTERN_BS = Pattern.compile("<bs>(.*?)</bs>", Pattern.DOTALL);
    private static final Pattern PATTERN_F = Pattern.compile("<f>(.*)</f>", Pattern.DOTALL);
    public static final Pattern PATTERN_B = Pattern.compile("<b>(.*?)</b>", Pattern.DOTALL);
    private static final Pattern PATTERN_U = Pattern.compile("<u>(.*?)</u>", Pattern.DOTALL);
    private static final Pattern PATTERN_A = Pattern.compile("<a>(.*)</a>", Pattern.DOTALL);
    private static final Pattern PATTERN_R = Pattern.compile("<r>(.*?)</r>", Pattern.DOTALL);
    /**
     * Group 1 is greedy, so the address runs up to the last '>' before </href>. formatString takes
     * the address itself from the first '>' instead.
     */
    private static final Pattern PATTERN_LINK = Pattern.compile("<href=(.*)>(.*)</href>", Pattern.DOTALL);
    /**
     * Matches tags such as <icon=name/> or <icon=name />; the reluctant name stops before optional
     * whitespace and the slash.
     */
    private static final Pattern PATTERN_ICON = Pattern.compile("<icon=(.+?)\\s*[/]>", Pattern.DOTALL);
    private static final Pattern PATTERN_COLOR = Pattern.compile("<color=([^>]*)>(.*)</color>", Pattern.DOTALL);
    private static final Pattern PATTERN_SCREEN_TITLE = Pattern.compile("<screen_title>(.*)</screen_title>", Pattern.DOTALL);
    private static final Pattern PATTERN_ITEM = Pattern.compile("<item>(.*)</item>", Pattern.DOTALL);
    private static final Pattern PATTERN_TAGS = Pattern.compile("(</.>|<.>)|<..>|</..>|<....>|</....>|<......_.....>|</......_.....>|</href>", Pattern.DOTALL);

    /**
     * Matches any <…> run, including tags this class does not know, so the final stripping removes
     * them too.
     */
    public static final Pattern PATTERN_TAG = Pattern.compile("<[^>]+>", Pattern.DOTALL);


    /**
     * Text containing "</" is treated as markup; anything else is styled whole as H3 in the given
     * color, with no tag parsing.
     */
    public static Spannable formatStringForButton(Context context, CharSequence text, int color) {

        if (text.toString().contains("</")) {
            return formatString(context, text, color);
        } else {
            Spannable s = new SpannableStringBuilder(text);

            s = Style.H3.apply(s, color);

            return s;
        }
    }

    /**
     * Same split as the button variant, but plain text gets REGULAR.
     */
    public static Spannable formatStringForTitle(Context context, CharSequence text, int color) {

        if (text.toString().contains("</")) {
            return formatString(context, text, color);
        } else {
            Spannable s = new SpannableStringBuilder(text);

            s = Style.REGULAR.apply(s, color);

            return s;
        }
    }

    /**
     * Color 0 means REGULAR in TEXT_BODY as the base and no final color override.
     */
    public static Spannable formatString(Context context, CharSequence text ) {
        return formatString( context, text, null, 0);
    }

    public static Spannable formatString(Context context, CharSequence text, int color) {
        return formatString( context, text, null, color);
    }

    public static Spannable formatString(Context context, CharSequence text, CharSequence tag, int defaultColor) {

        if ( text == null ) {
            return null;
        }
        // A tag such as "H3" wraps the text as <h3>…</h3>, so the matching pattern styles it like
        // inline markup.
        if ( tag != null  &&  tag.length() > 0 ) {
            text = "<".concat(tag.toString().toLowerCase()).concat(">").concat(text.toString()).concat("</").concat(tag.toString().toLowerCase()).concat(">");
        }

        // <brs> becomes newline, marker, newline, so the #brs# marker sits on its own line and can
        // later get the tiny EXTRA_S spacer style.
        CharSequence s = text.toString().replaceAll("<br>", "\n");
        s = s.toString().replaceAll("<brs>", "\n" + "#brs#" + "\n");
        s = s.toString().replaceAll("<tab>", "  ");


        int color = defaultColor == 0 ? COLOR.TEXT_BODY : defaultColor;

        SpannableStringBuilder result = new SpannableStringBuilder(s);

        // The REGULAR base is applied only with no tag, "u" or "regular"; with another tag such as
        // "h3", the tag's own style is the only font span.
        if ( TextUtils.isEmpty(tag) || tag.toString().equalsIgnoreCase("u") || tag.toString().equalsIgnoreCase("regular") ) {
            Style.REGULAR.apply(result, color);
        }

        // Each icon tag is replaced by a single space carrying the icon drawable
        for (Matcher iconMatcher = PATTERN_ICON.matcher(result), start = null; iconMatcher.find(start != null ? start.start() + 1 : 0); iconMatcher = PATTERN_ICON.matcher(result)) {

            // The matcher is rebuilt each pass because the replacement shortens the text. Example:
            // a 9-character <icon=x/> becomes one space, and the next search starts one past that
            // space, so it is not matched again.
            String iconName = iconMatcher.group(1);
            result.replace( iconMatcher.start(), iconMatcher.end(), " ");
            // The matcher's recorded start still marks the replacement space, since replace put it
            // at that position.
            result.setSpan(new DrawableSpan(IconFactory.getIconDrawable( iconName )), iconMatcher.start(), iconMatcher.start()+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            start = iconMatcher;
        }

        Matcher h = PATTERN_H.matcher(result);
        if ( h.find() ) {
            // Called without a color, so H uses its defaultColor, COLOR.TITLE; the span includes
            // the tags and shrinks when they are stripped.
            Style.H.apply(result, h.start(0), h.end(0) );
        }

        Matcher h2 = PATTERN_H2.matcher(result);
        if ( h2.find() ) {
            Style.H2.apply(result, h2.start(0), h2.end(0) );
        }

        Matcher h3 = PATTERN_H3.matcher(result);
        if ( h3.find() ) {
            Style.H3.apply(result, h3.start(0), h3.end(0) );
        }

        Matcher h4 = PATTERN_H4.matcher(result);
        if ( h4.find() ) {
            Style.H4.apply(result, h4.start(0), h4.end(0) );
        }

        Matcher h5 = PATTERN_H5.matcher(result);
        if ( h5.find() ) {
            Style.H5.apply(result, h5.start(0), h5.end(0) );
        }

        // SC runs before the spacer loop and keeps "#brs#" in its original case, so indexOf below
        // still finds the markers.
        Matcher sc = PATTERN_SC.matcher(result);
        if ( sc.find() ) {
            Style.SC.apply(result, sc.start(0), sc.end(0) );
        }

        String cur_str = result.toString();


        // Example: "a\n#brs#\nb" finds the marker at 2. It becomes five spaces, and EXTRA_S covers
        // 1..8: the newline, the spaces and the next newline. The search continues from 3. A
        // marker at index 0 would give a start of -1; setSpan then throws, and the loop stops.
        int last_idx = cur_str.indexOf( "#brs#", 0 );
        while ( last_idx >= 0 ) {

            try {
                result.replace( last_idx, last_idx + 5, "     ");
                Style.EXTRA_S.apply(result, last_idx -1, last_idx + 6 );
                cur_str = result.toString();
                // Since the spaces match the marker's length, later offsets stay valid and
                // searching from last_idx + 1 moves forward.
                last_idx = cur_str.indexOf( "#brs#", last_idx + 1 );
            } catch (Exception e) {
                break;
            }
        }



        Matcher s_tag = PATTERN_S.matcher(result);
        if ( s_tag.find() ) {
            Style.S.apply(result, s_tag.start(0), s_tag.end(0) );
        }

        // Every reluctant <bs> pair gets its own span; spans do not change text, so one matcher
        // pass stays valid.
        for (Matcher bs = PATTERN_BS.matcher(result); bs.find(); ) {
            Style.BS.apply(result, bs.start(0), bs.end(0) );
        }


        for (Matcher b = PATTERN_B.matcher(result); b.find(); ) {
            Style.B.apply(result, b.start(0), b.end(0) );
        }

        Matcher f = PATTERN_F.matcher(result);
        if ( f.find() ) {
            Style.F.apply(result, f.start(0), f.end(0) );
        }

        for (Matcher u = PATTERN_U.matcher(result); u.find(); ) {
            Style.U.apply(result, u.start(0), u.end(0) );
        }

        Matcher a = PATTERN_A.matcher(result);
        if ( a.find() ) {
            Style.A.apply(result, a.start(0), a.end(0) );
        }

        for (Matcher r = PATTERN_R.matcher(result); r.find(); ) {
            Style.R.apply(result, r.start(0), r.end(0) );
        }

        Matcher screen_title = PATTERN_SCREEN_TITLE.matcher(result);
        if ( screen_title.find() ) {
            Style.SCREEN_TITLE.apply(result, screen_title.start(0), screen_title.end(0) );
        }

        Matcher item = PATTERN_ITEM.matcher(result);
        if ( item.find() ) {
            Style.ITEM.apply(result, item.start(0), item.end(0) );
        }

        Matcher link = PATTERN_LINK.matcher(result);
        if ( link.find() ) {
            String lnk_text = result.subSequence(link.start(0), link.end(0) ).toString();
            String link_addr = lnk_text.substring(6, lnk_text.indexOf(">") );
            result.setSpan(new URLSpan("https://" + link_addr), link.start(0), link.end(0), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // The zero-size span covers "<href=" + address + ">" (3 + 7 = 10 characters for
            // "abc"), so the opening tag takes no space even before tag stripping.
            result.setSpan(new AbsoluteSizeSpan(0,true), link.start(0), link.start(0) + link_addr.length() + 7, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        Matcher color_tag = PATTERN_COLOR.matcher(result);
        if ( color_tag.find() ) {
            String str_color = result.subSequence(color_tag.start(1), color_tag.end(1) ).toString();
            // The name inside <color=…> is looked up among the COLOR fields; an unknown name
            // yields -1, which is opaque white as ARGB.
            int color_value = stringToColor(str_color);
            result.setSpan(new ForegroundColorSpan(color_value), color_tag.start(0), color_tag.end(0), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }


        int idx = result.toString().indexOf(H3_END);

        // Runs only when </h3> is neither at index 0 nor at the very end, so a heading followed by
        // more text gets a gap.
        if ( idx > 0  &&  idx < result.length() - H3_END.length() ) {

            // "\n   \n" has the same five characters as "</h3>", so spans keep their offsets and
            // the TextSizeSpan(8, 0) over them makes a small blank line.
            result.replace(idx, idx + H3_END.length(), "\n" + " " + " " + " " + "\n" );
            result.setSpan(new TextSizeSpan( 8f, 0 ), idx, idx + H3_END.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // The matcher is reset after each removal because the text changed; searching from the
        // start again ends once no <…> remains. Spans over removed characters shrink to the
        // visible text.
        for ( Matcher tag_matcher = PATTERN_TAG.matcher(result); tag_matcher.find();  ) {

            result.replace(tag_matcher.start(), tag_matcher.end(), "");
            tag_matcher.reset(result);
        }

        if ( defaultColor != 0 ) {
            // Added after every other span and covers the full length, including the transparent
            // spacers.
            result.setSpan(new ForegroundColorSpan(defaultColor),0, result.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return result;
    }

    /**
     * Affects only styles applied afterwards; spans already created keep the size computed when
     * they were made.
     */
    public static void setSystemFontScale( float scale ) {
        TEXT_SCALE = BASE_TEXT_SCALE * scale;
    }

    public static Drawable createTouchIndicator(boolean darkBackground) {
        // With no content and no mask, the ripple is not clipped to the view's bounds.
        return new RippleDrawable(ColorStateList.valueOf(darkBackground ? COLOR.TOUCH_INDICATOR_DARK : COLOR.TOUCH_INDICATOR_LIGHT), null, null);
    }

    public static Label createActionButton(Context context, String text, int color, int fontColor) {

        Label button = new Label(context);
        button.setStyle(StyleGuide.Style.H3);
        // The text goes through StringsLocalizer.Localize before it is set on the label.
        button.setText(StringsLocalizer.Localize(text));
        button.setColor(fontColor);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(lp);
        styleAsActionButton(button, color);

        return button;
    }

    public static Label createActionButton(Context context, String text) {
        // Convenience form: primary background with white text.
        return createActionButton(context, text, StyleGuide.COLOR.PRIMARY,COLOR.WHITE);
    }

    public static void styleAsActionButton(Label button, int bg_color) {
        Context context = button.getContext();
        float radius = UIUtils.dpToPx(SIZE_DP.CORNER_RAD_BTN, context);

        // RoundRectShape needs eight values, an x and y radius for each corner; all use the same
        // 50dp radius.
        float[]radii = new float[] { radius, radius, radius, radius,  radius, radius, radius, radius};

        Drawable bg = null;

        // A background color of 0 uses the gradient_btn_bg drawable in place of a solid rounded
        // shape.
        if ( bg_color != 0 ) {
            ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
            shapeDrawable.getPaint().setColor(bg_color);
            bg = shapeDrawable;
        } else {
            bg = button.getContext().getDrawable(R.drawable.gradient_btn_bg);
        }

        // With a null mask, the ripple is bounded by the background content, so the press effect
        // follows the pill or gradient shape.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf( StyleGuide.COLOR.TOUCH_INDICATOR_DARK), bg, null));
        button.setElevation(UIUtils.dpToPx(ELEVATION_DP.BUTTON_RAISED, context));
        button.setGravity(Gravity.CENTER);

        // Dimension pixels are truncated to int; e.g. 12.6px becomes 12.
        int hori_padding = (int) context.getResources().getDimension(R.dimen.text_horizontal_padding);
        int vert_padding = (int) context.getResources().getDimension(R.dimen.text_vertical_padding);
        button.setPadding(hori_padding, vert_padding, hori_padding, vert_padding);

        button.setClipToOutline(false);
    }

    public static boolean isRTLLanguage() {
        // Only Hebrew and Arabic language codes count, matched by prefix.
        return (StringsLocalizer.getLang().startsWith("he") || StringsLocalizer.getLang().startsWith("ar"));
    }


    public static boolean shouldFixForRTL() {
        boolean isManifestSupportingRTL = false;

        try {
            // If the package lookup throws NameNotFoundException, the flag stays false, so an RTL
            // language then yields true.
            isManifestSupportingRTL = (Application.get().getPackageManager().getPackageInfo(Application.get().getPackageName(),
                    PackageManager.GET_META_DATA).applicationInfo.flags & ApplicationInfo.FLAG_SUPPORTS_RTL) != 0;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return isRTLLanguage() && !isManifestSupportingRTL;
    }

    public static int stringToColor( String value ) {
        return stringToColor( value, -1 );
    }

    /**
     * Looks up a COLOR field by the name uppercased in the English locale, e.g. "primary" →
     * COLOR.PRIMARY. A null name, an unknown name, an inaccessible field or a non-int field is
     * caught and returns default_color.
     */
    public static int stringToColor( String value, int default_color ) {
        int color = default_color;

        try {
            Field field = COLOR.class.getDeclaredField(value.toUpperCase(Locale.ENGLISH ) );
            color = field.getInt(COLOR.class);

        } catch (Exception e) {
            // Can't access fields!
        }

        return color;
    }
}
