/*
 * Runs an in-page panel that records a WAV clip from the microphone and plays it back before the
 * result goes to the web layer. initView binds the views and listeners. onClick routes taps: the
 * record button goes through the permission check into advanceState, reset deletes the file and
 * returns to the ready layout, and complete and cancel report through
 * webloaderControl.autoCallbackEvent and then hide the panel. Two Timers post to the handler:
 * message 1 carries the playback position for the seek bar, and message 2 carries the elapsed
 * recording text. state, path, startTime, endtime, recorder and mediaPlayer are shared by these
 * steps, so a recording has to be stopped before playback or completion has anything to use.
 */
package com.quick.core.baseapp.baseactivity.control;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.ui.app.IAudioControl;
import com.quick.jsbridge.control.IWebloaderControl;
import com.quick.jsbridge.eventbus.MessageEvent;
import com.quick.jsbridge.utils.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import omrecorder.AudioChunk;
import omrecorder.AudioRecordConfig;
import omrecorder.OmRecorder;
import omrecorder.PullTransport;
import omrecorder.PullableSource;
import omrecorder.Recorder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Drives the audio record/playback panel. The record button steps the state through advanceState:
 * 0 → 1 (record), 1 → 2 (stop), 2 → 3 (play), 3 ↔ 4 (pause/resume). Complete and cancel report
 * back through webloaderControl.
 */
public class AudioControl implements IAudioControl, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public static final String TAG = AudioControl.class.getSimpleName();
    /**
     * The grant result is not read in this class; recording resumes only when onMessageEvent
     * receives an event.
     */
    public static final int AUDIO_PERMISION_REQUEST_CODE = 12001;
    public static final String[] audioPm = { android.Manifest.permission.RECORD_AUDIO};
    int state = 0; //0 为准备 1 为正在录制 2 为停止录制 3 为正在播放 4 为停止播放
    private IWebloaderControl webloaderControl;
    /**
     * Only the record timer tick updates endtime, once per second, so endtime - startTime is the
     * length up to the last whole-second tick. If recording stops 2.7 s after start, the 2.0 s
     * tick gives 2000 ms.
     */
    private long endtime;
    private long startTime;
    /**
     * Whole seconds, found by integer division of the recorded milliseconds: 2000 gives 2 and 1999
     * would give 1.
     */
    private long duration;
    private TimerTask playTask;
    private TimerTask recordTask;
    /**
     * Each Timer runs its tasks on its own background thread. A cancelled Timer cannot schedule
     * again, and reset cancels both Timers and sets them to null.
     */
    private Timer recordTimer = new Timer();
    private Timer playTimer = new Timer();
    private Recorder recorder;
    /**
     * Built without a Looper argument, so it binds to the looper of the thread that creates this
     * object, and timer tasks post here so that views change on that thread. For message 1, arg1
     * is the playback position in ms; for message 2, obj is the formatted elapsed recording time.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                int progress = msg.arg1;
                Log.d(TAG, "progress = "+progress);
                holder.seekBar.setProgress(progress);
                holder.sbLeftTv.setText(TimeUtil.millisToTime(progress));
            } else if (msg.what == 2) {
                holder.timerView.setText(msg.obj.toString());
            }
        }
    };
    /**
     * file() sets this each time a recorder is built; complete reports this path and reset deletes
     * the file it names.
     */
    private String path = null;
    public  Activity activity;
    private String title;

    /**
     * initView runs from the constructor, so rootView must already contain the panel's views; a
     * non-empty title replaces the title text.
     */
    public AudioControl(Activity activity, RelativeLayout rootView,IWebloaderControl webloaderControl,String title) {
        this.activity = activity;
        this.rootView = rootView;
        this.webloaderControl = webloaderControl;
        this.title = title;
        initView();
    }


    private MediaPlayer mediaPlayer;
    public RelativeLayout rootView;
    public AudioViewHolder holder;

    /**
     * Each lookup expects its id inside rootView. The closing stateReset puts the panel in the
     * ready layout with state 0.
     */
    public void initView() {
        holder = new AudioViewHolder();
        holder.recordButton = rootView.findViewById(R.id.b_ar_giv);
        holder.recordButton.setImageResource(R.drawable.audio_record_ready);


        holder.lottieAnimationView = rootView.findViewById(R.id.b_ar_laview);
        holder.lottieAnimationView.setOnClickListener(this::onClick);


        holder.timerView = rootView.findViewById(R.id.b_ar_tv);
        holder.recordButton.setOnClickListener(this);

        holder.seekBar = rootView.findViewById(R.id.b_ar_sb);
        holder.seekBar.setOnSeekBarChangeListener(this);

        holder.sbLeftTv = rootView.findViewById(R.id.b_ar_sb_tv_left);
        holder.sbRightTv = rootView.findViewById(R.id.b_ar_sb_tv_right);
        holder.sbRl = rootView.findViewById(R.id.b_ar_sb_rl);

        holder.resetTv = rootView.findViewById(R.id.b_ar_reset_tv);
        holder.completeTv = rootView.findViewById(R.id.b_ar_complete_tv);
        holder.resetTv.setOnClickListener(this);
        holder.completeTv.setOnClickListener(this);

        holder.playTipTv = rootView.findViewById(R.id.b_ar_play_tip_tv);

        holder.cancelButton = rootView.findViewById(R.id.b_cancel);
        holder.cancelButton.setOnClickListener(this::onClick);
        holder.titleTv = rootView.findViewById(R.id.b_audio_title);
        if(!TextUtils.isEmpty(title)){
            holder.titleTv.setText(title);
        }
        stateReset();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public AudioViewHolder getAudioVholder() {
        return holder;
    }

    /**
     * Every clickable view on the panel shares this dispatcher, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.b_ar_giv) {
            Log.d(TAG, "start  Record");
            onRecordButtonClick();
        } else if (v.getId() == R.id.b_ar_reset_tv) { //重录
            // Re-record: the file is deleted, and the poll task and player are dropped, so the
            // next tap in state 0 builds a new recorder and a new file.
            if(new File(path).exists()) {
                new File(path).delete();
            }
            state = 0;
            if (playTask != null) {
                playTask.cancel();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            holder.seekBar.setProgress(0);
            stateReset();
        } else if (v.getId() == R.id.b_ar_complete_tv) { //完成
            // duration is in whole seconds from stopRecord, for example "2" for a 2.9 s clip; path
            // is the WAV file in the cache dir.
            Map<String, String> maps = new HashMap<String, String>();
            maps.put("filePath", path);
            maps.put("duration", duration + "");
            webloaderControl.autoCallbackEvent.OnAudioRecordResult(maps);
            reset();
            rootView.setVisibility(View.GONE);
        } else if (v.getId() == R.id.ar_back) {
        } else if (v.getId() == R.id.b_cancel) {
            // Cancel reports an empty map instead of filePath and duration.
            HashMap<String, Object> maps = new HashMap<String, Object>();
            webloaderControl.autoCallbackEvent.OnAudioRecordResult(maps);
            reset();
            rootView.setVisibility(View.GONE);
        } else if (v.getId() == R.id.b_ar_laview) { //lottie播放图片
            // The record button is hidden while recording, so this animation view is the tap
            // target that ends a recording.
            stopRecord();
        }
    }

    /**
     * Stops the timers, tasks, recorder and player and zeroes the seek bar, but leaves view
     * visibility alone; both callers then hide rootView.
     */
    void reset(){
        int previousState = state;
        state = 0;
        if(playTimer!=null){
            playTimer.cancel();
            playTimer = null;
        }
        if(recordTimer!=null){
            recordTimer.cancel();
            recordTimer = null;
        }
        if (playTask != null) {
            playTask.cancel();
            playTask = null;
        }
        if (recordTask != null) {
            recordTask.cancel();
            recordTask = null;
        }


        if (recorder != null) {
            // The recorder is still running only in state 1; in every other state stopRecord has
            // already stopped it.
            if(previousState ==1) {
                try {
                    recorder.stopRecording();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        // The player is stopped while it is playing, and released.
        if(mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        holder.seekBar.setProgress(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reaching the player's duration counts as the end of playback. The poll task stops and
        // toPlay restores the ready-to-play layout with state 2. Exceptions from the player are
        // only printed.
        if (state == 3) {
            try {
                if (progress == mediaPlayer.getDuration()) {
                    playTask.cancel();
                    toPlay();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks when the user releases the thumb. Seek bar units are milliseconds, which match
        // getCurrentPosition in the poll tasks.
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(seekBar.getProgress());
        }
    }

    /**
     * Subscribed only by onRecordButtonClick while the permission is missing. Any MessageEvent
     * resumes the pending tap once and then drops the subscription, so later events do not trigger
     * recording.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        advanceState();
        EventBus.getDefault().unregister(this);
    }

    private void onRecordButtonClick() {
        // Without RECORD_AUDIO, the permission is requested and advanceState is deferred until a
        // MessageEvent arrives.
        if (!checkAudioRecordPm()) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            activity.requestPermissions(audioPm, AUDIO_PERMISION_REQUEST_CODE);
        }else{
            advanceState();
        }
    }



    /**
     * Each tap moves one step. Leaving state 1 happens inside stopRecord, which moves to state 2
     * through toPlay, or back to state 0 if the clip is too short. In state 3, a player that is no
     * longer playing returns the state to 2, so the next tap builds a new player.
     */
    public void advanceState(){

        //0 为准备 1 为正在录制 2 为停止录制 3 为正在播放 4 为停止播放
        if (state == 0) {
            record();
            state = 1;
            if(holder.playTipTv != null) {
                holder.playTipTv.setText("点击结束录制");
            }
        } else if (state == 1) {
            stopRecord();
        } else if (state == 2) { //准备播放
            holder.recordButton.setImageResource(R.drawable.audio_record_playing);
            holder.playTipTv.setText("点击暂停");
            startPlaying();
            state = 3;
        } else if (state == 3) { //正在播放
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                holder.recordButton.setImageResource(R.drawable.audio_record_ready);
                holder.playTipTv.setText("点击播放");
                playTask.cancel();
                state = 4;
            } else {
                toPlay();
                state = 2;
            }
        } else if (state == 4) {
            // Resumes the same player from where it paused, with a new poll task, because the old
            // task was cancelled on pause.
            mediaPlayer.start();
            holder.recordButton.setImageResource(R.drawable.audio_record_playing);
            holder.playTipTv.setText("点击暂停");
            timerPlay();
            state = 3;
        }



    }

    /**
     * Stops the recorder, then measures the length from the last timer tick, not from the current
     * time. Exceptions other than IOException propagate to the caller.
     */
    private void stopRecord() {
        try {
            recorder.stopRecording();
            holder.lottieAnimationView.cancelAnimation();
            recordTask.cancel();
            // Before the first one-second tick, endtime still holds 0 or the end of the previous
            // recording, so the difference is below 1000 and the clip is rejected.
            if (endtime - startTime < 1000) {
                Toast.makeText(activity, "录音时间过短，请重录", Toast.LENGTH_SHORT).show();
                state = 0;
                stateReset();
                return;
            }
            toPlay();
            holder.sbRightTv.setText(TimeUtil.millisToTime(endtime -  startTime));
            duration = (endtime - startTime) / 1000;
            // The seek bar max is in ms; startPlaying later replaces it with the player's own
            // duration.
            holder.seekBar.setMax((int) (endtime - startTime));

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Polls the player position every 50 ms, starting after 50 ms; each tick posts message 1,
     * which moves the seek bar and the left time label.
     */
    private void timerPlay() {
        playTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                message.arg1 = mediaPlayer.getCurrentPosition();
                handler.sendMessage(message);
            }
        };
        // A TimerTask can be scheduled only once, so each call builds a new one; playTimer must be
        // non-null and not cancelled.
        playTimer.schedule(playTask, 50, 50);
    }

    /**
     * startTime is taken before the recorder is set up, so the setup time counts toward the
     * measured length.
     */
    private void record() {
        startTime = System.currentTimeMillis();
        setupRecorder();
        recorder.startRecording();
        recordTvShow();

        //create a recording timer
        recordTask = new TimerTask() {
            @Override
            public void run() {
                endtime = System.currentTimeMillis();
                Message message = new Message();
                message.what = 2;
                message.obj = TimeUtil.millisToTime(endtime-startTime);
                handler.sendMessage(message);
            }
        };

        // The first tick comes after one second and then once each second; each tick refreshes
        // endtime and posts message 2.
        recordTimer.schedule(recordTask, 1000, 1000);
        recordBtnHide();
        lottieViewShow();
        holder.lottieAnimationView.playAnimation();
        holder.lottieAnimationView.setSpeed(1);
    }


    /**
     * Each recording gets a new recorder that writes WAV to a new file from file(); the chunk
     * listener does nothing.
     */
    private void setupRecorder() {
        recorder = OmRecorder.wav(
                new PullTransport.Default(mic(), new PullTransport.OnAudioChunkPulledListener() {
                    @Override
                    public void onAudioChunkPulled(AudioChunk audioChunk) {
                    }
                }), file());
    }

    /**
     * Mono 16-bit PCM at 44100 Hz, which is 44100 × 2 = 88200 bytes of audio per second.
     */
    private PullableSource mic() {
        return new PullableSource.Default(
                new AudioRecordConfig.Default(
                        MediaRecorder.AudioSource.MIC,
                        AudioFormat.ENCODING_PCM_16BIT,
                        AudioFormat.CHANNEL_IN_MONO,
                        44100));
    }

    /**
     * The name includes the current time in ms so each recording gets its own file. path is
     * overwritten each time, so only the newest file is reported or deleted.
     */
    private File file() {
        path = activity.getCacheDir() + File.separator + "yezi" + System.currentTimeMillis() + ".wav";
        Log.d(TAG, "wavPath = " + path);
        return new File(path);
    }

    /**
     * Restores the ready layout: only the record button and tip are shown, the complete button is
     * greyed and not clickable, and the timer text reads zero. It cancels the record task but
     * leaves the player alone.
     */
    private void stateReset() { //0 为准备 1 为正在录制 2 为停止录制 3 为正在播放 4 为停止播放
        seekBarRlHide();
        recordTvHide();
        bottomMenuHide();
        playTipShow();
        recordBtnShow();
        lottieViewHide();
        completeBtnDisableClick();
        holder.playTipTv.setText("点击开始录音");
        state = 0;
        holder.recordButton.setImageResource(R.drawable.audio_record_ready);
        if(recordTask!=null) {
            recordTask.cancel();
        }
        holder.timerView.setText("00:00:00");
    }

    /**
     * A new MediaPlayer is built for each play from state 2, the previous one released. Exceptions
     * are only logged, and getDuration is still called afterwards.
     */
    private void startPlaying() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            playTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    message.arg1 = mediaPlayer.getCurrentPosition();
                    handler.sendMessage(message);
                }
            };
            // The same 50 ms position poll as timerPlay, feeding message 1 to the handler.
            playTimer.schedule(playTask, 50, 50);

        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.seekBar.setMax(mediaPlayer.getDuration());
        resetSbLeftTv();
        holder.sbRightTv.setText(TimeUtil.millisToTime(mediaPlayer.getDuration()));
    }

    /**
     * Switches to the recorded-clip layout, with the seek bar, reset and complete usable, and sets
     * state 2 so the next tap starts playback. onProgressChanged and the state 3 branch also call
     * it when playback ends.
     */
    private void toPlay() {
        lottieViewHide();
        recordBtnShow();
        recordTvHide();
        seekBarRlShow();
        playTipShow();
        bottomMenuShow();
        completeBtnClickable();
        holder.recordButton.setImageResource(R.drawable.audio_record_toplay);
        holder.playTipTv.setText("点击播放");
        resetSbLeftTv();
        state = 2;
    }

    private void resetSbLeftTv() {
        holder.sbLeftTv.setText("00:00:00");
    }

    /**
     * Checks only RECORD_AUDIO, the single entry of audioPm.
     */
    private boolean checkAudioRecordPm() {
        return ContextCompat.checkSelfPermission(activity,
                audioPm[0])
                == PackageManager.PERMISSION_GRANTED;
    }


    private void seekBarRlShow() {
        holder.sbRl.setVisibility(View.VISIBLE);
    }

    private void seekBarRlHide() {
        holder.sbRl.setVisibility(View.GONE);
    }

    private void recordTvShow() {
        holder.timerView.setVisibility(View.VISIBLE);
    }

    private void recordTvHide() {
        holder.timerView.setVisibility(View.GONE);
    }

    private void bottomMenuShow() {
        holder.resetTv.setVisibility(View.VISIBLE);
    }

    private void bottomMenuHide() {
        holder.resetTv.setVisibility(View.GONE);
    }

    private void playTipShow() {
        holder.playTipTv.setVisibility(View.VISIBLE);
    }

    private void playTipHide() {
        holder.playTipTv.setVisibility(View.GONE);
    }

    private void lottieViewShow() {
        holder.lottieAnimationView.setVisibility(View.VISIBLE);
    }

    private void lottieViewHide() {
        holder.lottieAnimationView.setVisibility(View.GONE);
    }

    private void recordBtnShow() {
        holder.recordButton.setVisibility(View.VISIBLE);
    }

    private void recordBtnHide() {
        holder.recordButton.setVisibility(View.GONE);
    }


    /**
     * The drawable and clickability change together; completeBtnDisableClick reverses both.
     */
    private void completeBtnClickable() {
        holder.completeTv.setImageResource(R.drawable.complete_img_click_able);
        holder.completeTv.setClickable(true);
    }

    private void completeBtnDisableClick() {
        holder.completeTv.setImageResource(R.drawable.complete_img_click_disable);
        holder.completeTv.setClickable(false);
    }


}
