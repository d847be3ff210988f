// Stand-in for the video player library's manager: releases every player view's MediaPlayer.
package com.oppo.videoplayer;

import com.oppo.videoplayer.video.AudioPlayer;

import java.util.ArrayList;
import java.util.List;

public class GSYVideoManager {
    private static final List<AudioPlayer> players = new ArrayList<>();

    public static synchronized void add(AudioPlayer player) {
        players.add(player);
    }

    public static synchronized void releaseAllVideos() {
        for (AudioPlayer player : players) {
            player.release();
        }
        players.clear();
    }
}
