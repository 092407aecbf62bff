package com.selbetix.app.ui.media;

/**
 * Holds the interface between a player controller (AndroidMediaController) and the player view it
 * drives (IjkVideoView).
 */
public class VideoControllerView {
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        /**
         * The full-screen pair backs the controller's full-screen button.
         */
        boolean isFullScreen();

        void toggleFullScreen();
    }
}
