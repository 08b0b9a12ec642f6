/*
 * Loads SVG icons from the app's "icons/" asset folder, renders each to a Picture and wraps it in
 * IconDrawable. IconDrawable rasterizes that Picture into a cached ARGB bitmap whose size is
 * derived from the drawable's bounds and scale type, rebuilding only when that size changes. It
 * then draws the bitmap with rotation, optional mirroring, alpha and a color filter or tint.
 * Intrinsic size is the picture size times a scale factor, treated as dp and converted to pixels.
 * Load failures are logged and return either a cyan placeholder square or null.
 */
package com.dordanor.Utilities;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.dordanor.Application;
import com.dordanor.Views.UIUtils;

// IconFactory
//
// Loads SVG icons and returns a Drawable object
public class IconFactory {

    /**
     * "star" becomes "icons/star.svg" while "star.svg" is kept as is; the drawable stores the name
     * as passed. A null name throws, and every loaded icon starts with a scale factor of 1.1.
     */
    public static IconDrawable getIconDrawable(final String iconName, boolean showBadSVGPlaceholder) {
        if (iconName == null) {
            throw new RuntimeException("Missing icon name");
        }

        final String name;
        if (!iconName.endsWith(".svg")) {
            name = iconName + ".svg";
        } else {
            name = iconName;
        }

        final AssetManager assetManager = Application.get().getAssets();

        // Load the SVG object
        try {
            SVG svg = SVG.getFromAsset(assetManager, "icons/" + name);

            final IconDrawable iconDrawable = new IconDrawable(svg.renderToPicture(), iconName);
            iconDrawable.setScaleFactor(1.1f);
            return iconDrawable;

        } catch (Exception ex) {
            Log.e("IconFactory", "Failed loading icon: " + name);
            ex.printStackTrace();

            // Any exception, such as a missing asset or a parse error, leads here.
            if (showBadSVGPlaceholder) {
                return new NotFoundDrawable();
            }
            else {
                return null;
            }
        }
    }

    public static IconDrawable getIconDrawable(final String iconName) {
        return getIconDrawable(iconName, true); //fall back to placeholder
    }

    /**
     * Because of the placeholder fallback the result is not null; the placeholder draws with its
     * own paint at a fixed 36 dp, so the tint and scale set here do not change how it looks.
     */
    public static IconDrawable getIconDrawable(final String iconName, int color, float size) {
        final IconDrawable iconDrawable = getIconDrawable(iconName);
        iconDrawable.setTint(color);
        // size multiplies the existing factor, so size 2 turns 1.1 into 2.2.
        iconDrawable.setScaleFactor(iconDrawable.getScaleFactor()*size);
        return iconDrawable;
    }

    public static IconDrawable getIconDrawable(final String iconName, int color) {
        return getIconDrawable(iconName, color, 1);
    }

    /**
     * With a null picture the base class would report a size of 0; the super constructor's
     * setBounds calls the overrides below, so the placeholder starts with 36 dp square bounds.
     */
    private static final class NotFoundDrawable extends IconDrawable {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public NotFoundDrawable() {
            super(null, null);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xFF00FFFF);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawRect(getBounds(), mPaint);
        }

        @Override
        public void setAlpha(int i) {
            mPaint.setAlpha(i);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getIntrinsicWidth() {
            return UIUtils.dpToPxi(36, Application.get());
        }

        @Override
        public int getIntrinsicHeight() {
            return UIUtils.dpToPxi(36, Application.get());
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT; // The most conservative approach
        }
    }

    /**
     * The cached bitmap is drawn with mMaskPaint, so alpha, color filter and tint apply at draw
     * time without re-rendering the SVG.
     */
    public static class IconDrawable extends Drawable {

        // Bounds drawing switch, disabled
        //
        private static final boolean SHOW_BOUNDS = false;

        // The rendered SVG picture
        //
        private final Picture mPicture;

        // Used to do the actual drawing/transformations onto mBitmap
        //
        private final Canvas mCanvas = new Canvas();

        // Painting mBitmap onto canvas
        //
        private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Debugging only, always null
        //
        private final Paint mBoundsPaint;

        // SVG scale factor
        //
        private float mScaleFactor = 1.0f;

        /**
         * Shared scratch rectangle: rebuildCacheIfNeeded overwrites it, and draw resets it
         * afterwards, so the two must run in that order.
         */
        private final Rect mDrawingRect = new Rect();

        // Cached bitmap of the drawn picture
        private Bitmap mBitmap;

        private UIUtils.ScaleType mScaleType = UIUtils.ScaleType.Fill;

        private int mRotationDeg = 0;

        /**
         * When false, the first bitmap built is kept and stretched when the bounds change.
         */
        private boolean mRedrawsOnBoundsChange = true;

        private boolean mFlipHorz;

        private final String mIconName;

        public IconDrawable(Picture picture, String iconName) {
            mPicture = picture;
            mIconName = iconName;
            mBoundsPaint = null;

            // mScaleFactor is still 1.0 here; a later setScaleFactor does not update the bounds
            // unless sizeToFit is called.
            setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());

            mMaskPaint.setFilterBitmap(true);
            mMaskPaint.setDither(true);
        }

        public void draw(Canvas canvas) {
            if (mPicture == null) {
                return;
            }

            // See if we need to repaint the vector drawing
            rebuildCacheIfNeeded();

            if (mBitmap == null) {
                // Failed creating the bitmap
                return;
            }

            final Rect bounds = getBounds();
            mDrawingRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            // Fits the bitmap's size into the bounds according to the scale type, in the caller's
            // canvas coordinates.
            UIUtils.scaleInRect(bounds.left, bounds.top, bounds.right, bounds.bottom, mDrawingRect, getScaleType());

            final int save = canvas.save();
            // Both branches rotate about the drawing rectangle's center, and the mirror is applied
            // about that same center, so the image stays in place.
            if (this.mFlipHorz) {
                // When flipping, scaling x by -1 around the center of the drawing rectangle
                // mirrors the image in place, within the bounds.
                canvas.rotate(mRotationDeg, mDrawingRect.centerX(), mDrawingRect.centerY());
                canvas.scale(-1, 1, mDrawingRect.centerX(), mDrawingRect.centerY());
                canvas.drawBitmap(mBitmap, null, mDrawingRect, mMaskPaint);
            } else {
                canvas.rotate(mRotationDeg, mDrawingRect.centerX(), mDrawingRect.centerY());
                canvas.drawBitmap(mBitmap, null, mDrawingRect, mMaskPaint);
            }

            // Restores the caller's canvas so the rotation and mirroring do not leak into later
            // drawing.
            canvas.restoreToCount(save);
        }

        public void setFlipHorz(boolean flipHorz) {
            mFlipHorz = flipHorz;
        }

        @Override
        public void setAlpha(int alpha) {
            mMaskPaint.setAlpha(alpha);
        }

        @Override
        public int getAlpha() {
            return mMaskPaint.getAlpha();
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            mMaskPaint.setColorFilter(cf);
        }

        @Override
        public ColorFilter getColorFilter() {
            return mMaskPaint.getColorFilter();
        }

        /**
         * Replaces the color filter and effectively “colorizes” the pixels of the target
         * using the provided color.
         *
         * @param color the tint color
         */
        public void setTint(final int color) {
            // Multiplying by 0 and adding the color replaces every pixel's RGB with the color
            // while keeping its alpha, so the icon's shape becomes a solid color.
            mMaskPaint.setColorFilter(new LightingColorFilter(0x000000, color));
            invalidateSelf();
        }

        public void clearTint() {
            mMaskPaint.setColorFilter(null);
            invalidateSelf();
        }

        private void rebuildCacheIfNeeded() {
            if (mPicture == null) {
                return;
            }
            // Get the bounds
            final Rect bounds = getBounds();
            // The bitmap size is the intrinsic size fitted into the bounds' width and height by
            // the scale type, independent of the bounds' offset.
            mDrawingRect.set(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
            UIUtils.scaleInRect(0, 0, bounds.width(), bounds.height(), mDrawingRect, getScaleType());
            final int width = mDrawingRect.width();
            final int height = mDrawingRect.height();

            if (mBitmap != null && mBitmap.getWidth() == width && mBitmap.getHeight() == height) {
                // Bitmap is still valid, there's no need to redraw
                return;
            }

            // Returns early on empty bounds, before any bitmap is created.
            if (width <= 0 || height <= 0) {
                // Avoid crash in case width and height are 0.
                return;
            }

            if (mBitmap != null && !getRedrawsOnBoundsChange()) {
                return;
            }

            if (mBitmap != null) {
                if (mBitmap.getWidth() == width && mBitmap.getHeight() == height) {
                    // Bitmap has the same size, clear it
                    mBitmap.eraseColor(Color.TRANSPARENT);
                } else {
                    // Bitmap needs to be resized, create a new one
                    mBitmap.recycle();
                    // The old bitmap's memory is released before a new one of the new size
                    // replaces it.
                    mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
            } else {
                // Bitmap is null, create a new one based on the previously calculated width/height
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }

            // Wrap the bitmap in the canvas
            mCanvas.setBitmap(mBitmap);

            // Draw our SVG into this canvas mBitmap
            mCanvas.save();

            // Stretches the picture's native size to fill the bitmap; a picture 24 units wide in a
            // 66-pixel bitmap is scaled by 2.75.
            mCanvas.scale((float) width / (float) mPicture.getWidth(),
                    (float) height / (float) mPicture.getHeight());

            mPicture.draw(mCanvas);
            mCanvas.restore();
        }

        @Override
        public int getIntrinsicWidth() {
            // Return 0 if no svg was loaded
            if (mPicture != null) {
                // Picture width 24 with factor 1.1 gives 26.4, rounded up to 27 dp, then converted
                // to pixels and rounded up again.
                return (int) Math.ceil(UIUtils.dpToPx((float) Math.ceil(mPicture.getWidth() * mScaleFactor),
                        Application.get()));
            }

            return 0;
        }

        @Override
        public int getIntrinsicHeight() {
            // Return 0 if no svg was loaded
            if (mPicture != null) {
                return (int) Math.ceil(UIUtils.dpToPx((float) Math.ceil(mPicture.getHeight() * mScaleFactor),
                        Application.get()));
            }

            return 0;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // Only invalidates; the bitmap is rebuilt lazily on the next draw.
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Used as a mask, so always translucent
            return PixelFormat.TRANSLUCENT; // The most conservative approach
        }

        public float getScaleFactor() {
            return mScaleFactor;
        }

        public void setScaleFactor(float scaleFactor) {
            // Bounds are not resized here; sizeToFit must be called to match the new intrinsic
            // size.
            mScaleFactor = scaleFactor;
            invalidateSelf();
        }

        public void scaleBy(float scale) {
            setScaleFactor(getScaleFactor() * scale);
        }

        public String getIconName() {
            return mIconName;
        }

        public UIUtils.ScaleType getScaleType() {
            return mScaleType;
        }

        public void setScaleType(UIUtils.ScaleType scaleType) {
            if (mScaleType != scaleType) {
                mScaleType = scaleType;
                invalidateSelf();
            }
        }

        public int getRotationDeg() {
            return mRotationDeg;
        }

        public void setRotationDeg(int rotationDeg) {
            // No invalidate is issued, so the new angle appears on the next draw.
            if (mRotationDeg != rotationDeg) {
                mRotationDeg = rotationDeg;
            }
        }

        public boolean getRedrawsOnBoundsChange() {
            return mRedrawsOnBoundsChange;
        }

        public void setRedrawsOnBoundsChange(boolean redrawsOnBoundsChange) {
            mRedrawsOnBoundsChange = redrawsOnBoundsChange;
        }

        /**
         * Resizes the bounds to the intrinsic size, keeping the top-left corner.
         */
        public void sizeToFit() {
            final Rect bounds = getBounds();

            // Keeps the top-left corner and applies the current intrinsic size, which includes the
            // scale factor.
            setBounds(bounds.left, bounds.top, bounds.left + getIntrinsicWidth(), bounds.top + getIntrinsicHeight());
        }

    }
}
