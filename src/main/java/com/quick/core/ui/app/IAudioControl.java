/*
 * Describes an audio recording panel through its root view and a holder of its parts. These are
 * the record, cancel, reset and complete controls, a Lottie animation, a timer, a title and a seek
 * bar with its side labels and a play tip.
 */
package com.quick.core.ui.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

/**
 * The in-page audio recording panel.
 */
public interface IAudioControl {
    /**
     * The panel's views.
     */
    class AudioViewHolder {
        public ImageView recordButton;
        public LottieAnimationView lottieAnimationView;
        public TextView timerView;
        public SeekBar seekBar;
        public TextView sbLeftTv;
        public TextView sbRightTv;
        public RelativeLayout sbRl;
        public ImageView resetTv;
        public ImageView completeTv;
        public TextView playTipTv;
        public ImageView cancelButton;
        public TextView titleTv;
    }

    View getRootView();

    AudioViewHolder getAudioVholder();
}
