/*
 * Shows a video over a still preview image: the preview view sits beneath an inflated player view
 * that stays fully transparent until playback is actually rendering. setup builds a fresh player
 * for a URI and replaces any earlier one. The player listener then fades the video in after
 * mStartDelay, hides the preview and runs the start callback, and reaching the end runs the end
 * callback. teardown releases the player and restores the preview, while pause and resume toggle
 * play-when-ready on the current player; seekTo and teardown dereference mPlayer unchecked, so
 * they need setup first.
 */
package com.dordanor.Views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.dordanor.Application;
import com.dordanor.Utilities.Promise;
import com.dordanor.base.R;

public class VideoView extends BaseLayout {

    /**
     * Null before setup and after teardown; pause, resume and isPlaying check for that, seekTo and
     * teardown do not.
     */
    private SimpleExoPlayer mPlayer;
    private PlayerView mPlayerView;
    private DrawableView mPreviewView;
    /**
     * Set when the fade-in starts and cleared by pause and teardown (resume does not set it);
     * setStartRunnable reads it to fire a newly set callback at once when playback has already
     * begun.
     */
    private boolean mIsPlaying;
    /**
     * In milliseconds, used both as the fade's start delay and as the delay before the preview is
     * hidden, so both begin together.
     */
    private long mStartDelay = 0;
    private Runnable mStartRunnable;
    private Runnable mEndRunnable;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Added before inflating so the player view, added afterwards, is drawn on top of the
        // preview.
        mPreviewView = new DrawableView(context);
        addView(mPreviewView);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_view, this);

        mPlayerView = findViewById(R.id.video_view);
        mPlayerView.setUseController(false);
        mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        // Alpha 0 doubles as the "not yet revealed" marker that the READY handler checks.
        mPlayerView.setAlpha(0);

    }

    public void setup(Uri videoUrl, boolean isRepeat) {

        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();

        // Releasing the old player first also resets alpha to 0 and shows the preview, so the new
        // player's first READY reveals again.
        if (mPlayer != null) {
            teardown();
        }
        mPlayer = new SimpleExoPlayer.Builder(getContext()).setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();
        mPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                // Reveals only when ready and asked to play; setup never sets play-when-ready,
                // whose ExoPlayer default is false, so nothing shows until resume is called.
                if (state == SimpleExoPlayer.STATE_READY && mPlayer.getPlayWhenReady()) {
                    // The reveal is guarded by alpha so it runs once per setup; later READY
                    // transitions, after seeks or after resume, do not re-run the start callback.
                    if (mPlayerView.getAlpha() == 0) {
                        mIsPlaying = true;
                        mPlayerView.animate().alpha(1).setStartDelay(mStartDelay);
                        // The preview is hidden and the start callback run when the fade begins,
                        // not when it ends; e.g. with a 300 ms delay both happen about 300 ms
                        // after READY.
                        Promise.runLater(mStartDelay, new Runnable() {
                            @Override
                            public void run() {
                                mPreviewView.setVisibility(GONE);
                                if (mStartRunnable != null) {
                                    mStartRunnable.run();
                                }
                            }
                        });
                    }
                }
                // A looping source repeats without end, so this fires only for setups with
                // isRepeat false.
                if (state == SimpleExoPlayer.STATE_ENDED && mEndRunnable != null) {
                    mEndRunnable.run();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Errors are only logged; if the failure comes before the reveal, the preview
                // stays visible.
                Log.e("VideoView", "ExoPlayer error: " + error.getMessage());
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }
        });

        mPlayerView.setPlayer(mPlayer);

        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
                getContext(), Util.getUserAgent(getContext(), Application.get().getUnLocalizedName()));

        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(videoUrl));

        MediaSource infinityVideoSource;

        // Wraps the source so that it repeats without end.
        if (isRepeat) {
            infinityVideoSource = new LoopingMediaSource(videoSource);
        } else {
            infinityVideoSource = videoSource;
        }

        mPlayer.prepare(infinityVideoSource);
    }

    public void teardown() {
        // After release the player is unusable, so the reference is dropped and the view state
        // reset for the next setup.
        mPlayer.stop();
        mPlayer.release();
        mPlayerView.setPlayer(null);
        mPlayer = null;
        mIsPlaying = false;
        // Cancels a pending fade so it cannot raise alpha back to 1 after the reset below.
        mPlayerView.animate().cancel();
        mPlayerView.setAlpha(0);
        mPreviewView.setVisibility(VISIBLE);
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
        // Cleared even without a player, so a later setStartRunnable waits for the next reveal.
        mIsPlaying = false;
    }

    public void resume() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
            // When already ready, fades the video back in directly; while still buffering, the
            // listener handles the reveal on READY.
            if (mPlayer.getPlaybackState() == SimpleExoPlayer.STATE_READY) {
                mPlayerView.animate().alpha(1);
            }
        }
    }

    public void seekTo(long seek) {
        mPlayer.seekTo(seek);
    }

    public boolean isPlaying() {
        if (mPlayer == null) {
            return false;
        }
        // Reports the requested play state, so this is true while buffering or at the end, not
        // only while frames advance.
        return mPlayer.getPlayWhenReady();
    }

    public long getStartDelay() {
        return mStartDelay;
    }

    public void setStartDelay(long startDelay) {
        mStartDelay = startDelay;
    }

    public DrawableView getPreviewView() {
        return mPreviewView;
    }

    public Runnable getStartRunnable() {
        return mStartRunnable;
    }

    public void setEndRunnable(Runnable runnable) {
        mEndRunnable = runnable;
    }

    public void setStartRunnable(Runnable runnable) {
        // Setting the same runnable again does nothing, so it is never re-run; a new one runs
        // immediately if playback already began, so late callers still get notified.
        if (mStartRunnable != runnable) {
            mStartRunnable = runnable;
            if (mIsPlaying && mStartRunnable != null) {
                mStartRunnable.run();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Both children are forced to exactly this view's measured size.
        int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        mPlayerView.measure(widthSpec, heightSpec);
        mPreviewView.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = getWidth();
        int h = getHeight();

        // Both children are stacked to fill the whole view.
        mPlayerView.layout(0, 0, w, h);
        mPreviewView.layout(0, 0, w, h);
    }

    /**
     * Takes AspectRatioFrameLayout resize-mode constants; the constructor defaults to fixed width.
     */
    public void setResizeMode(int resizeMode) {
        mPlayerView.setResizeMode(resizeMode);
    }
}
