/*
 * Stand-in for the EasyVideoPlayer library (not served): a view that hands the playing on to
 * Android's VideoView and reports to its callback when playing starts, fails and completes.
 */
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class EasyVideoPlayer extends FrameLayout {
    private final VideoView video;
    private EasyVideoCallback callback;
    private boolean autoPlay;

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        video = new VideoView(context);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                callback.onPrepared(EasyVideoPlayer.this);
                if (autoPlay) {
                    video.start();
                    callback.onStarted(EasyVideoPlayer.this);
                }
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                callback.onError(EasyVideoPlayer.this, new Exception("video error " + what + ", " + extra));
                return true;
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                callback.onCompletion(EasyVideoPlayer.this);
            }
        });
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    public void setSource(Uri source) {
        callback.onPreparing(this);
        video.setVideoURI(source);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * This does nothing in this stub, unlike EasyVideoPlayer, which switches to fullscreen when
     * playing starts.
     */
    public void setAutoFullscreen(boolean autoFullscreen) {
    }

    /**
     * The argument is ignored here, unlike EasyVideoPlayer, which hides its controls once playing
     * starts.
     */
    public void setHideControlsOnPlay(boolean hide) {
    }

    public void pause() {
        if (video.isPlaying()) {
            video.pause();
            if (callback != null) {
                callback.onPaused(this);
            }
        }
    }
}
