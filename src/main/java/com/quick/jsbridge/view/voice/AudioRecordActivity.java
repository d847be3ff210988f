/*
 * Records microphone audio into a WAV file in the cache directory using omrecorder, lets the user
 * play it back with a seek bar, and returns the result to the caller through setResult. A single
 * gif button drives advanceState, a state machine over 0 ready, 1 recording, 2 recorded, 3 playing
 * and 4 paused. It is gated by the RECORD_AUDIO permission, and onRequestPermissionsResult
 * re-enters it once access is granted. Two timers post to one main-thread handler: recordTimer
 * sends the elapsed-time text as what 2 every second, and playTimer sends the MediaPlayer position
 * as what 1 every 50 ms. Reset deletes the file and returns to state 0; complete and back finish
 * with "record" true or false.
 */
package com.quick.jsbridge.view.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.ui.widget.NbImageView;
import com.quick.jsbridge.utils.TimeUtil;
import com.quick.jsbridge.utils.WindowUtls;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import omrecorder.AudioChunk;
import omrecorder.AudioRecordConfig;
import omrecorder.OmRecorder;
import omrecorder.PullTransport;
import omrecorder.PullableSource;
import omrecorder.Recorder;

import pl.droidsonroids.gif.GifImageView;

public class AudioRecordActivity extends Activity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener {
    public static final String TAG = "AudioRecordActivity";
    /**
     * Values follow the comment above advanceState; stateReset, toPlay and the reset button also
     * write it.
     */
    int state = 0;
    private Recorder recorder;
    private GifImageView recordButton;
    private TextView timerView;
    /**
     * Each timer outlives its tasks and is cancelled only in onDestroy, so recordings and
     * playbacks schedule fresh tasks on the same instance.
     */
    private final Timer recordTimer =new Timer();
    private final Timer playTimer =new Timer();
    /**
     * endtime is updated only by the once-a-second record task, so the measured length counts
     * whole ticks: stopping at 2.7 s leaves endtime-startTime near 2000.
     */
    private long startTime, endtime;
    private TimerTask recordTask , playTask;
    private RelativeLayout sbRl;
    private LinearLayout bottomMenull;
    private SeekBar seekBar;
    private TextView sbLeftTv, sbRightTv;
    private Button resetTv, completeTv;
    private MediaPlayer mediaPlayer;
    /**
     * Whole seconds of the last accepted recording, sent back as the "duration" extra.
     */
    private long duration;
    private TextView playTipTv;
    private NbImageView backiv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtls.setTop(this);
        setContentView(R.layout.activity_audio_record);
        init();
    }

    private boolean checkAudioRecordPm() {
        // Only the single entry of audioPm is checked.
        return ContextCompat.checkSelfPermission(this, audioPm[0]) == PackageManager.PERMISSION_GRANTED;
    }

    private void init() {

        recordButton = findViewById(R.id.ar_giv);
        recordButton.setImageResource(R.drawable.record_ready);
        timerView = findViewById(R.id.ar_tv);
        recordButton.setOnClickListener(this);

        seekBar=findViewById(R.id.ar_sb);
        seekBar.setOnSeekBarChangeListener(this);
        sbLeftTv=findViewById(R.id.ar_sb_tv_left);
        sbRightTv=findViewById(R.id.ar_sb_tv_right);

        sbRl=findViewById(R.id.ar_sb_rl);

        bottomMenull=findViewById(R.id.ar_bottom_menu);
        resetTv=findViewById(R.id.ar_reset_tv);
        completeTv=findViewById(R.id.ar_complete_tv) ;
        resetTv.setOnClickListener(this);
        completeTv.setOnClickListener(this);

        playTipTv=findViewById(R.id.ar_play_tip_tv);

        backiv=findViewById(R.id.ar_back);
        backiv.setOnClickListener(this);

        stateReset();

    }

    private void stateReset(){
        seekBarRlHide();
        recordTvHide();
        bottomMenuHide();
        playTipShow();
        playTipTv.setText("点击开始录音");
        state=0;
        recordButton.setImageResource(R.drawable.record_ready);
        // Stops the elapsed-time ticks so the timer text stays at zero; it does not stop the
        // recorder itself.
        if(recordTask!=null) recordTask.cancel();
        timerView.setText("00:00:00");
    }

    private void record() {
        startTime = System.currentTimeMillis();
        setupRecorder();
        recorder.startRecording();
        recordTvShow();
        // First tick after 1000 ms; each tick formats the elapsed milliseconds and the handler
        // writes the text on the UI thread.
        recordTask =new TimerTask() {
            @Override
            public void run() {
                endtime = System.currentTimeMillis();
                Message message = new Message();
                message.what = 2;
                message.obj = TimeUtil.millisToTime(endtime -startTime);
                handler.sendMessage(message);
            }
        };
        recordTimer.schedule(recordTask,1000,1000);
        recordButton.setImageResource(R.drawable.recording);
    }

    private void startPlaying() {

        try {
            // Drops the previous player so each replay starts from a newly prepared one.
            if(mediaPlayer!=null) mediaPlayer.release();
            mediaPlayer=new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            playTask=new TimerTask() {
                @Override
                public void run() {
                    Message message=new Message();
                    message.what=1;
                    message.arg1=mediaPlayer.getCurrentPosition();
                    handler.sendMessage(message);
                }
            };
            // The 50 ms position polling drives the seek bar and left label, and lets
            // onProgressChanged detect the end.
            playTimer.schedule(playTask,50,50);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Bar max becomes the player's duration, so polled positions in milliseconds map directly
        // onto bar progress.
        seekBar.setMax(mediaPlayer.getDuration());
        resetSbLeftTv();
        sbRightTv.setText(TimeUtil.millisToTime(mediaPlayer.getDuration()));
    }

    private void resetSbLeftTv(){
        sbLeftTv.setText("00:00:00");
    }

    private void setupRecorder() {
        // The chunk listener does nothing; pulled audio is only written to the WAV file.
        recorder = OmRecorder.wav(
                new PullTransport.Default(mic(), new PullTransport.OnAudioChunkPulledListener() {
                    @Override
                    public void onAudioChunkPulled(AudioChunk audioChunk) {
                    }
                }), file());
    }

    private PullableSource mic() {
        // Mono 16-bit PCM from the microphone at 44100 Hz.
        return new PullableSource.Default(
                new AudioRecordConfig.Default(
                        MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT,
                        AudioFormat.CHANNEL_IN_MONO, 44100
                )
        );
    }

    /**
     * Set by file() for each new recording and read by the player, the reset button and the
     * complete button.
     */
    private String path = null;

    private File file() {
        // The current millisecond time goes into the name, so every recording gets a new file such
        // as "yezi" + millis + ".wav" in the cache directory.
        path=getCacheDir()+ File.separator+"yezi"+System.currentTimeMillis()+".wav";
        Log.d(TAG,"wavPath = "+path);
        return new File(path);
    }
    /**
     * what 1 carries a playback position in arg1; what 2 carries the elapsed-time text in obj.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Log.d(TAG,"progress = "+msg.arg1);
                seekBar.setProgress(msg.arg1);
                sbLeftTv.setText(TimeUtil.millisToTime(msg.arg1));
            } else if (msg.what == 2) {
                timerView.setText(msg.obj.toString());
            }
        }
    };

    public static final int AUDIO_PERMISION_REQUEST_CODE = 12001;
    public static final String[] audioPm = new String[]{Manifest.permission.RECORD_AUDIO};


    @Override
    public void onClick(View v) {
        // Built on every click but used only by the complete and back branches.
        Intent intent=new Intent();
        if (v.getId() == R.id.ar_giv) {
            Log.d(TAG, "start  Record");
            onRecordButtonClick();
        }else if(v.getId()==R.id.ar_reset_tv){
            // The reset button sits in the bottom menu, which toPlay shows only after a recording
            // has been made, so path is set here.
            if(new File(path).exists()){
                new File(path).delete();
            }
            state=0;
            // Progress polling stops before the player is released, since the task reads
            // mediaPlayer.
            if(playTask!=null) playTask.cancel();
            if(mediaPlayer!=null){
                mediaPlayer.release();
                mediaPlayer=null;
            }
            seekBar.setProgress(0);
            stateReset();
        }else if(v.getId()==R.id.ar_complete_tv){
            intent.putExtra("audioPath",path);
            intent.putExtra("record",true);
            // Sent as a string, e.g. a 3 s recording gives "3".
            intent.putExtra("duration",duration+"");
            setResult(RESULT_OK,intent);
            finish();
        }else if(v.getId()==R.id.ar_back){
            intent.putExtra("record",false);
            setResult(RESULT_OK,intent);
            finish();
        }
    }

    private void onRecordButtonClick() {
        if (!checkAudioRecordPm()) {
            // The result arrives later in onRequestPermissionsResult, which calls advanceState if
            // access was granted.
            requestPermissions(audioPm,AUDIO_PERMISION_REQUEST_CODE);
            return;
        }
        advanceState();
    }

    // state: 0 ready, 1 recording, 2 recorded, 3 playing, 4 paused
    private void advanceState() {
        if(state==0) {
            record();
            state=1;
            playTipTv.setText("点击结束录制");
            return;
        }else if(state==1){
            try {
                recorder.stopRecording();
                recordTask.cancel();
                // Stopping before the first tick leaves endtime at 0 or at an earlier recording's
                // value, so the difference is negative and the recording is rejected as too short.
                if(endtime-startTime<1000){
                    Toast.makeText(this,"录音时间过短，请重录",Toast.LENGTH_SHORT).show();
                    state=0;
                    stateReset();
                    return;
                }
                toPlay();
                // The tick-measured length is shown until startPlaying replaces the label and bar
                // max with the player's own duration.
                sbRightTv.setText(TimeUtil.millisToTime(endtime-startTime));
                // Integer division truncates, e.g. 2999 ms gives 2.
                duration=(endtime-startTime)/1000;
                seekBar.setMax((int)(endtime-startTime));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }else if(state==2){
            recordButton.setImageResource(R.drawable.playing);
            playTipTv.setText("点击暂停");
            startPlaying();
            state=3;
        }else if(state==3){
            // A state 3 player that is no longer playing has finished, so it returns to state 2
            // and the next tap replays from the start.
            if(mediaPlayer.isPlaying()){
                mediaPlayer.pause();
                recordButton.setImageResource(R.drawable.record_play);
                playTipTv.setText("点击播放");
                playTask.cancel();
                state=4;
            }else{
                state=2;
                toPlay();
            }
        }else if(state==4){
            mediaPlayer.start();
            recordButton.setImageResource(R.drawable.playing);
            playTipTv.setText("点击暂停");
            // The previous polling task was cancelled at pause, so a fresh one is scheduled while
            // the player continues from where it paused.
            playTimer();
            state=3;
        }
    }

    private void playTimer(){
        playTask=new TimerTask() {
            @Override
            public void run() {
                Message message=new Message();
                message.what=1;
                message.arg1=mediaPlayer.getCurrentPosition();
                handler.sendMessage(message);
            }
        };
        playTimer.schedule(playTask,50,50);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as from a dismissed request, falls through to the toast.
        if(requestCode==AUDIO_PERMISION_REQUEST_CODE&&grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
            advanceState();
        }else {
            Toast.makeText(this,"没有录音权限，请手动开启",Toast.LENGTH_SHORT).show();
        }
    }

    private void toPlay(){
        recordTvHide();
        seekBarRlShow();
        playTipShow();
        bottomMenuShow();
        recordButton.setImageResource(R.drawable.record_play);
        playTipTv.setText("点击播放");
        resetSbLeftTv();
        state=2;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // End of playback is detected when the polled position equals the duration; polling stops
        // and toPlay returns to state 2.
        if(state==3&&progress==mediaPlayer.getDuration()){
            playTask.cancel();
            toPlay();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeking happens only when the drag ends, not on every progress change.
        if(mediaPlayer!=null) mediaPlayer.seekTo(seekBar.getProgress());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving during recording stops it and returns to the ready state; the partial file stays
        // in the cache directory.
        if(state==1&&recorder!=null){
            try {
                recorder.stopRecording();
                recordTask.cancel();
                stateReset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both timers and their tasks ends all handler messages after the activity is
        // gone.
        recordTimer.cancel();
        if(recordTask!=null){
            recordTask.cancel();
        }
        playTimer.cancel();
        if(playTask!=null){
            playTask.cancel();
        }
        if(mediaPlayer!=null){
            mediaPlayer.release();
        }
    }

    private void seekBarRlShow(){
        sbRl.setVisibility(View.VISIBLE);
    }
    private void seekBarRlHide(){
        sbRl.setVisibility(View.GONE);
    }
    private void recordTvShow(){timerView.setVisibility(View.VISIBLE);}
    private void recordTvHide(){timerView.setVisibility(View.GONE);}
    private void bottomMenuShow(){bottomMenull.setVisibility(View.VISIBLE);}
    private void bottomMenuHide(){bottomMenull.setVisibility(View.GONE);}
    private void playTipShow(){playTipTv.setVisibility(View.VISIBLE);}
    private void playTipHide(){playTipTv.setVisibility(View.GONE);}
}
