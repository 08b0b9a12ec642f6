/*
 * Shows a horizontally scrolling strip of seven color-filter previews made from a quad's shot
 * thumbnail, and reports which one the user taps. The view first sets up seven ColorAdjuster
 * presets. If the thumbnail file is not on disk yet, it shows a loading label and starts a
 * download. A worker thread waits for the file, renders one filtered crop per preset, and posts
 * the building of each tile to the thread that created the view. Every tile's click handler shares
 * the mSelectors list, so a tap shows only that tile's frame and passes the tile's ColorAdjuster
 * and lock flag to the Listener.
 */
package com.dordanor.SingleShot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;

import java.io.File;
import java.util.ArrayList;

public class FiltersPreviewsView extends FrameLayout
{
    public interface Listener
    {
        /**
         * Receives the same ColorAdjuster instance that is stored in mFilters for the tapped tile,
         * plus whether that tile shows the lock icon.
         */
        void onNewFilter(ColorAdjuster filter, boolean applyLock);
    }

    /**
     * Frame drawn over the selected tile: a 10dp black stroke with a 2dp white stroke on top of
     * it. Strokes are centered on the rectangle's edges, so only about half of each lies inside
     * the view.
     */
    private class SelectionView extends View
    {
        Paint mInnerPaint;
        Paint mOuterPaint;
        float mScreenDensity;

        SelectionView(Context context)
        {
            super(context);

            // Density converts dp to pixels; for example, at density 3 the 10dp stroke is 30px.
            mScreenDensity = getContext().getResources().getDisplayMetrics().density;

            mInnerPaint = new Paint();
            mInnerPaint.setColor(Color.BLACK);
            mInnerPaint.setStrokeWidth(mScreenDensity * 10f);
            mInnerPaint.setStyle(Paint.Style.STROKE);

            mOuterPaint = new Paint();
            mOuterPaint.setColor(Color.WHITE);
            mOuterPaint.setStrokeWidth(mScreenDensity * 2f);
            mOuterPaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // Black is drawn first so the thinner white stroke stays visible on top of it.
            canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), mInnerPaint);
            canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), mOuterPaint);
        }
    }

    public FiltersPreviewsView(Context context, AnnotatedQuad quad, boolean completed, boolean isNegative, CloudUploader uploader,
                               Listener listener)
    {
        super(context);

        init(null, 0, quad, completed, isNegative, uploader, listener);
    }

    private void init(AttributeSet attrs, int defStyle, AnnotatedQuad quad, boolean completed, boolean isNegative, CloudUploader uploader,
                      Listener listener)
    {
        // Being clickable makes this view consume touches on the strip instead of letting them
        // reach views behind it.
        super.setClickable(true);

        mQuad = quad;
        mListener = listener;
        mSelectors = new ArrayList<>();

        mIsNegative = isNegative;
        final float screenDensity = getResources().getDisplayMetrics().density;

        final HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(110.0f * screenDensity)));

        final LinearLayout layout = new LinearLayout(getContext());
        // The row is a fixed 600dp wide. The content needs less than that: seven 70dp tiles plus
        // six 10dp spacers plus 5dp padding on each side gives 490 + 60 + 10 = 560dp.
        layout.setLayoutParams(new LinearLayout.LayoutParams((int)(600.0f * screenDensity), ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // Every preset starts from a default ColorAdjuster with AutoTint taken from the quad, so
        // index 0 ("Original") applies only that.
        mFilters = new ColorAdjuster[THUMBS_COUNT];
        for (int i = 0; i < THUMBS_COUNT; ++i)
        {
            mFilters[i] = new ColorAdjuster();
            mFilters[i].AutoTint = mQuad.getColorDeviation();
        }

        // Filter 1: Restore
        mFilters[1].AutoLevel = MAX_AUTO_LEVEL;
        mFilters[1].AutoTintLevel = Application.get().defaultAutoTintLevel();

        // Filter 2: Dynamic
        mFilters[2].CurvesControlPoints_2.setSize(5);
        mFilters[2].CurvesControlPoints_2.get(0).x = 0.0d;   mFilters[2].CurvesControlPoints_2.get(0).y = 0.0d;
        mFilters[2].CurvesControlPoints_2.get(1).x = 0.215d;   mFilters[2].CurvesControlPoints_2.get(1).y = 0.143d;
        mFilters[2].CurvesControlPoints_2.get(2).x = 0.5d; mFilters[2].CurvesControlPoints_2.get(2).y = 0.5d;
        mFilters[2].CurvesControlPoints_2.get(3).x = 0.738d; mFilters[2].CurvesControlPoints_2.get(3).y = 0.825d;
        mFilters[2].CurvesControlPoints_2.get(4).x = 1.0d; mFilters[2].CurvesControlPoints_2.get(4).y = 1.0d;

        // Filter 3: Cool
        mFilters[3].WhiteBalance = -0.25d;

        // Filter 4: Warm
        mFilters[4].WhiteBalance = 0.25d;

        // Filter 5: Contrast
        mFilters[5].AutoLevel = MAX_AUTO_LEVEL;
        mFilters[5].AutoTintLevel = 0.0d;

        // Filter 6: B&W
        mFilters[6].AutoLevel = MAX_AUTO_LEVEL;
        mFilters[6].Saturation = 0.0d;

        // Indexed in the same order as mFilters, so its length must equal THUMBS_COUNT or
        // names[index] below goes out of bounds.
        final String names[] = { "Original", "Restore", "Dynamic", "Cool", "Warm", "Contrast", "B & W" };

        // Bound to the looper of the thread that constructs the view. Both the download callback
        // and the worker thread post their view changes through it, so those changes run on that
        // thread.
        final Handler mainThread = new Handler();

        final String shotThumbFile = mQuad.getShotThumbFile();
        // When the thumbnail is missing, the scroll view is attached only after a successful
        // download. If the download fails, the loading label stays and the worker thread stops.
        if (!(new File(shotThumbFile)).exists())
        {
            final TextView loadingLabel = new TextView(getContext());
            loadingLabel.setText(StyleGuide.formatString(getContext(), StringsLocalizer.Localize("Loading..."), Color.WHITE));
            loadingLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            loadingLabel.setGravity(Gravity.CENTER);
            this.addView(loadingLabel);

            uploader.downloadFile(shotThumbFile, null, false, new CloudUploader.FileDownloadCallback() {
                @Override
                public void afterDownload(String key, boolean success)
                {
                    if (success)
                    {
                        mainThread.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                FiltersPreviewsView.this.removeView(loadingLabel);
                                FiltersPreviewsView.this.addView(scrollView);
                            }
                        });
                    }
                    else
                    {
                        // The worker thread polls this flag so it can stop waiting for a file that
                        // will not arrive.
                        mShotDownloadFailed = true;
                    }
                }
            });
        }
        else
        {
            this.addView(scrollView);
        }

        // The worker runs whether or not a download was needed. If the file already exists, the
        // polling loop is skipped at once.
        mThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (!new File(shotThumbFile).exists())
                {
                    try
                    {
                        // The sleep is wrapped in an empty catch, so an interruption cuts one wait
                        // short and the loop polls again.
                        Thread.currentThread().sleep(100);
                    }
                    catch (Exception e) {}

                    if (mShotDownloadFailed) return;
                }

                final int boxWidth = (int)(70.0f * screenDensity);
                final int boxHeight = (int)(70.0f * screenDensity);
                // Decoded once and reused for all seven crops.
                final Bitmap originalThumb = BitmapFactory.decodeFile(shotThumbFile);

                for (int i = 0; i < THUMBS_COUNT; ++i)
                {
                    // The filtered crops are rendered here, off the creating thread. Each crop is
                    // posted right away, so tiles are added in index order.
                    final Bitmap croppedBitmap = mQuad.cropFromBitmap(originalThumb,
                            0, mFilters[i], mQuad.getIntRotation(), (int)(100.0f * screenDensity), 0, mIsNegative);

                    final int index = i;
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {

                            final LinearLayout previewView = new LinearLayout(getContext());
                            previewView.setOrientation(LinearLayout.VERTICAL);

                            // Locks appear only once completed is true, and only from index 2
                            // ("Dynamic") onward. "Original" and "Restore" never get a lock.
                            final boolean showLock = (completed && index >= 2);

                            final FrameLayout photoWrapper = new FrameLayout(getContext());

                            final ImageView imageView = new ImageView(getContext());
                            imageView.setClickable(true);
                            // The tag carries the preset, so the click handler reads it back from
                            // the tapped view.
                            imageView.setTag(mFilters[index]);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setImageBitmap(croppedBitmap);
                            imageView.setClipToOutline(true);
                            imageView.setLayoutParams(new ViewGroup.MarginLayoutParams(boxWidth, boxHeight));

                            photoWrapper.addView(imageView);
                            
                            if (showLock)
                            {
                                // The icon box is 75% of the tile and truncated to int; for
                                // example, a 70px tile gives 52px.
                                final int innerWidth = (int)(boxWidth * 0.75);
                                final int innerHeight = (int) (boxHeight * 0.75);

                                final ImageView iconView = new ImageView(getContext());
                                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                iconView.setLayoutParams(new FrameLayout.LayoutParams(innerWidth, innerHeight, Gravity.TOP | Gravity.RIGHT));
                                // This offset is 4 raw pixels and is not scaled by density.
                                iconView.setTranslationX(4.0f);
                                iconView.setImageDrawable(IconFactory.getIconDrawable("action/lock_small"));

                                photoWrapper.addView(iconView);
                            }

                            SelectionView selectionView = new SelectionView(getContext());
                            selectionView.setLayoutParams(new FrameLayout.LayoutParams(boxWidth, boxHeight, Gravity.TOP | Gravity.RIGHT));
                            photoWrapper.addView(selectionView);

                            // Every frame starts invisible, so no tile is selected until one is
                            // tapped.
                            mSelectors.add(selectionView);
                            selectionView.setVisibility(INVISIBLE);

                            final boolean locked = showLock;
                            imageView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view)
                                {
                                    // The shared list holds every frame built so far, so only the
                                    // tapped tile's frame stays visible.
                                    for (View selector : mSelectors)
                                    {
                                        selector.setVisibility(selector == selectionView ? View.VISIBLE : View.INVISIBLE);
                                    }

                                    if (mListener != null)
                                    {
                                        mListener.onNewFilter((ColorAdjuster)view.getTag(), locked);
                                    }
                                }
                            });

                            previewView.addView(photoWrapper);

                            layout.addView(previewView);

                            TextView label = new TextView(getContext());
                            label.setPadding(0, (int)(screenDensity * 5), 0, 0);
                            label.setText(StyleGuide.formatString(getContext(), names[index], "s", Color.WHITE));
                            label.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                            label.setGravity(Gravity.CENTER);
                            previewView.addView(label);

                            // Spacers go between tiles, never after the last one.
                            if (index < THUMBS_COUNT - 1)
                            {
                                Space space = new Space(getContext());
                                space.setLayoutParams(new LinearLayout.LayoutParams((int) (screenDensity * 10.0f), ViewGroup.LayoutParams.MATCH_PARENT));
                                layout.addView(space);
                            }
                        }
                    });
                }
            }
        });
        // The posted tile runnables cannot run until the constructing thread finishes its current
        // work. That means the padding and parenting below are in place before any tile is added.
        mThread.start();

        final int borderSize = (int)(5.0f * screenDensity);
        layout.setPadding(borderSize, (int)(10.0f * screenDensity), borderSize, borderSize);
        scrollView.addView(layout);

        this.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_DARK);
    }

    /**
     * Must match the length of names. MAX_AUTO_LEVEL is shared by the Restore, Contrast and B&W
     * presets.
     */
    static int THUMBS_COUNT = 7;
    static double MAX_AUTO_LEVEL = 0.7d;

    ColorAdjuster[] mFilters;
    Listener mListener;

    AnnotatedQuad mQuad;
    boolean mIsNegative;
    /**
     * Written from the download callback and read by the worker thread.
     */
    boolean mShotDownloadFailed;
    /**
     * Selection frames, in the order their tiles were built.
     */
    ArrayList<View> mSelectors;
    Thread mThread;
}
