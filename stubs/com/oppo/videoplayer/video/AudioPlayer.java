// Stand-in for the video player library's audio player view: plays its source with MediaPlayer
// and reports the library's states (0 normal, 1 preparing, 2 playing, 5 paused, 6 completed,
// 7 error).
package com.oppo.videoplayer.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.oppo.videoplayer.GSYVideoManager;

import java.io.File;

public class AudioPlayer extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    /** Told when playback reaches its end. */
    public interface VideoAllCallBack {
        void onAutoComplete(String url);
    }

    private MediaPlayer mediaPlayer;
    private String url;
    private volatile int currentState = CURRENT_STATE_NORMAL;
    private VideoAllCallBack callBack;

    public AudioPlayer(Context context) {
        super(context);
    }

    public AudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * cacheWithPlay and cachePath are ignored, unlike GSYVideoPlayer, which can cache the media
     * into cachePath while it plays; here the url is only kept for startPlayLogic.
     */
    public boolean setUp(String url, boolean cacheWithPlay, File cachePath) {
        this.url = url;
        return true;
    }

    /**
     * Empty, unlike GSYVideoPlayer, where it turns the touch gestures for seeking, volume and
     * brightness on or off.
     */
    public void setIsTouchWiget(boolean touchWidget) {
    }

    public void setDismissControlTime(int dismissControlTime) {
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        this.callBack = callBack;
    }

    public int getCurrentState() {
        return currentState;
    }

    public void startPlayLogic() {
        release();
        GSYVideoManager.add(this);
        mediaPlayer = new MediaPlayer();
        currentState = CURRENT_STATE_PREPAREING;
        try {
            mediaPlayer.setDataSource(getContext(), Uri.parse(url));
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    currentState = CURRENT_STATE_PLAYING;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    currentState = CURRENT_STATE_AUTO_COMPLETE;
                    if (callBack != null) {
                        callBack.onAutoComplete(url);
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    currentState = CURRENT_STATE_ERROR;
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            currentState = CURRENT_STATE_ERROR;
        }
    }

    public void onVideoPause() {
        if (mediaPlayer != null && currentState == CURRENT_STATE_PLAYING) {
            mediaPlayer.pause();
            currentState = CURRENT_STATE_PAUSE;
        }
    }

    public void onVideoResume() {
        onVideoResume(true);
    }

    public void onVideoResume(boolean seek) {
        if (mediaPlayer != null && currentState == CURRENT_STATE_PAUSE) {
            mediaPlayer.start();
            currentState = CURRENT_STATE_PLAYING;
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentState = CURRENT_STATE_NORMAL;
    }
}
