package com.selbetix.app.tool.player;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Keeps the player a video view handed over with enterBackground, so the next view (full screen,
 * or back inline) picks it up with readBackgroud instead of loading the video again. Nothing
 * starts it as an Android service: it is a process-wide holder.
 */
public class MediaPlayerService {
    /**
     * Only one slot: setting a new player drops the reference to the last one without releasing
     * it.
     */
    private static IMediaPlayer sMediaPlayer;

    public static IMediaPlayer getMediaPlayer() {
        return sMediaPlayer;
    }

    public static void setMediaPlayer(IMediaPlayer mediaPlayer) {
        sMediaPlayer = mediaPlayer;
    }
}
