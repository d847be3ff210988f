package com.quick.jsbridge.view.video;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.belribex.h5_hybrid_plugin.R;
import com.quick.jsbridge.utils.WindowUtls;

/**
 * Plays the "source" extra (a url or a local path) under its "title", with the "watermark" text
 * over the picture. "cacheWithPlay" asks to play while downloading, which streaming does.
 */
public class VideoActivity extends Activity {
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtls.setTop(this);
        setContentView(R.layout.activity_video);
        String source = getIntent().getStringExtra("source");
        ((TextView) findViewById(R.id.video_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.video_watermark)).setText(getIntent().getStringExtra("watermark"));
        findViewById(R.id.video_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        if (!TextUtils.isEmpty(source)) {
            videoView.setVideoURI(source.contains("://") ? Uri.parse(source) : Uri.fromFile(new java.io.File(source)));
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }
}
