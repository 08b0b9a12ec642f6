/*
 * A VideoView that reports playback to one optional MediaPlaybackListener: pause maps to
 * onVideoPause, both start and resume map to onVideoResume, and the end of the media maps to
 * onVideoCompletion through a completion listener installed when the listener is set.
 */
package com.dordanor.Views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class DordanorVideoView extends VideoView {
    public DordanorVideoView(Context context) {
        super(context);
    }

    public DordanorVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DordanorVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DordanorVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private MediaPlaybackListener mediaPlaybackListener;
    public interface MediaPlaybackListener {
        void onVideoPause();
        void onVideoCompletion();
        void onVideoResume();
    }
    public void setMediaPlaybackListener(final MediaPlaybackListener mediaPlaybackListener) {
        this.mediaPlaybackListener = mediaPlaybackListener;
        // This replaces any completion listener set on the view earlier, and its null check reads
        // the captured argument, so setting null leaves a completion listener that does nothing.
        this.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mediaPlaybackListener != null) {
                    mediaPlaybackListener.onVideoCompletion();
                }
            }
        });
    }

    public void pause() {
        super.pause();
        if (mediaPlaybackListener != null) {
            mediaPlaybackListener.onVideoPause();
        }
    }

    public void resume() {
        super.resume();
        if (mediaPlaybackListener != null) {
            mediaPlaybackListener.onVideoResume();
        }
    }

    public void start() {
        // start reports onVideoResume too, so the listener sees the first start and a restart
        // after a pause as the same event.
        super.start();
        if (mediaPlaybackListener != null) {
            mediaPlaybackListener.onVideoResume();
        }
    }
}
