/*
 * Plays one audio source, passed in the launching intent as "source" with a "title" caption,
 * through an AudioPlayer view, and starts playback as soon as the screen is built. play() starts
 * the player and schedules a polling task on the shared timer. The first time that task sees the
 * auto-complete state, it sets complete and posts message 1 to the main-thread handler, which
 * swaps the icon and cancels the task. Tapping the gif icon pauses or resumes according to the
 * player state, and replays after completion. Activity pause and resume pass through to the
 * player, and onDestroy cancels the timer and releases all players through GSYVideoManager.
 */
package com.quick.jsbridge.view.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.belribex.h5_hybrid_plugin.R;
import com.oppo.videoplayer.GSYVideoManager;
import com.oppo.videoplayer.video.AudioPlayer;
import com.quick.core.ui.widget.NbImageView;
import com.quick.jsbridge.utils.WindowUtls;

import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

public  class AudioPlayerActivity extends Activity implements View.OnClickListener{
    public static final String TAG="AudioPlayerActivity";
    private String source;
    AudioPlayer audioPlayer;
    private String title;
    private NbImageView backIv;
    private GifImageView playGiv;
    /**
     * One timer is shared by every polling task; it is cancelled only in onDestroy, so each play()
     * before that can schedule a new task on it.
     */
    private final Timer stateCheckTimer=new Timer();
    private TimerTask checkTask;
    private TextView titleTv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtls.setTop(this);
        Intent intent=getIntent();
        source=intent.getStringExtra("source");
        title=intent.getStringExtra("title");
        setContentView(R.layout.activity_simple_audio_play);
        init();
    }

    private void init(){
        audioPlayer=findViewById(R.id.audio_player);

        playGiv=findViewById(R.id.audio_player_giv);

        backIv=findViewById(R.id.audio_player_back);
        backIv.setOnClickListener(this);

        titleTv=findViewById(R.id.audio_player_title);
        titleTv.setText(title);

        // local paths become file URIs
        if(!source.contains("http")){
            source="file://"+source;
        }

        audioPlayer.setUp(source,false,null);
        audioPlayer.setIsTouchWiget(true);
        // 60*1000*60*2 = 7,200,000 ms, i.e. two hours before the controls are dismissed.
        audioPlayer.setDismissControlTime(60*1000*60*2);

        playGiv.setOnClickListener(this);
        play();
    }
    private void play(){
        audioPlayer.startPlayLogic();
        playGiv.setImageResource(R.drawable.playing);
        // Cleared before the new task exists so the task can report completion once more for this
        // run.
        complete=false;
        // polls the player until it reports completion
        checkTask=new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; the complete flag limits it to one message per play()
                // call, while the task itself keeps running until the handler cancels it.
                if(audioPlayer.getCurrentState()==AudioPlayer.CURRENT_STATE_AUTO_COMPLETE&&complete==false){
                    complete=true;
                    Message message=new Message();
                    message.what=1;
                    handler.sendMessage(message);
                }
            }
        };
        // First check after 1000 ms, then every 500 ms.
        stateCheckTimer.schedule(checkTask,1000,500);
    }
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.audio_player_giv) {
            if (audioPlayer.getCurrentState() == AudioPlayer.CURRENT_STATE_PLAYING) {
                audioPlayer.onVideoPause();
                playGiv.setImageResource(R.drawable.record_play);
            } else if (audioPlayer.getCurrentState() == AudioPlayer.CURRENT_STATE_PAUSE) {
                audioPlayer.onVideoResume(true);
                playGiv.setImageResource(R.drawable.playing);
            } else if (audioPlayer.getCurrentState() == AudioPlayer.CURRENT_STATE_NORMAL) {
            }
            // A finished run stays complete until play() clears it, so any tap after completion
            // restarts from the beginning.
            if (complete) {
                play();
            }
        }else if(v.getId()==R.id.audio_player_back){
            finish();
        }
    }
    boolean complete =false;
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs where
     * view changes are allowed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1){
                playGiv.setImageResource(R.drawable.record_play);
                // Cancels only the current polling task; the timer stays usable for the next
                // play().
                checkTask.cancel();
            }
        }
    };
    @Override
    protected void onPause() {
        super.onPause();
        audioPlayer.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        audioPlayer.onVideoResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stateCheckTimer.cancel();
        GSYVideoManager.releaseAllVideos();
    }

    @Override
    public void onBackPressed() {
        // The callback listener is detached before the activity finishes.
        audioPlayer.setVideoAllCallBack(null);
        super.onBackPressed();
    }
}
