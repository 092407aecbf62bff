package com.selbetix.app.tool.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.selbetix.app.ui.media.VideoControllerView;
import com.selbetix.app.util.CLog;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Player view: an ijk player shown on a SurfaceView, driven by an AndroidMediaController. The
 * player can be handed to MediaPlayerService (enterBackground) and taken up by another view
 * (readBackgroud), which is how the video moves between inline and full screen.
 */
public class IjkVideoView extends FrameLayout implements VideoControllerView.MediaPlayerControl {
    /**
     * Null when no video is open or after enterBackground has handed the player off; every control
     * method checks for that.
     */
    private IMediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private AndroidMediaController mMediaController;
    private Handler mFullHandler;
    private boolean mFull;
    // whether the user wants it playing; applied when the player becomes prepared
    private boolean mTargetPlaying;

    public IjkVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        SurfaceView surface = new SurfaceView(context);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceHolder = holder;
                // A player created before the surface existed gets its display here.
                if (mMediaPlayer != null) mMediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Detaches the player from the surface as it goes away, so nothing draws to a
                // destroyed surface.
                mSurfaceHolder = null;
                if (mMediaPlayer != null) mMediaPlayer.setDisplay(null);
            }
        });
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // Starts only if start() was called and pause() has not been called since.
            if (mTargetPlaying) mp.start();
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Playback ended: clear the wish to play, and leave the bar up with the play label
            // until a touch hides it.
            mTargetPlaying = false;
            if (mMediaController != null) {
                mMediaController.playing = false;
                mMediaController.updatePausePlay();
                mMediaController.show(0);
            }
        }
    };

    /**
     * The link runs both ways: the controller drives this view and is laid over it.
     */
    public void setMediaController(AndroidMediaController controller) {
        mMediaController = controller;
        controller.setMediaPlayer(this);
        controller.setAnchorView(this);
        controller.show();
    }

    /** The controller's full-screen button sends a message to fullHandler; full marks this view as the full-screen one. */
    public void setFull(Handler fullHandler, boolean full) {
        mFullHandler = fullHandler;
        mFull = full;
    }

    public void setVideoPath(String path) {
        // Frees any current player first but keeps the wish to play. A view told to start before
        // the path is set plays once prepared.
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        attach();
        try {
            mMediaPlayer.setDataSource(path);
            // Returns at once; mPreparedListener starts playback if it is wanted.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            CLog.e("open video " + path + " " + e);
        }
    }

    /** Takes up the player kept by MediaPlayerService, if any. */
    public void readBackgroud() {
        // Releases this view's own player before taking the held one. If the service holds none,
        // the view is left without a player.
        release(false);
        mMediaPlayer = MediaPlayerService.getMediaPlayer();
        if (mMediaPlayer != null) attach();
    }

    private void attach() {
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        // With no surface yet, surfaceCreated sets the display later.
        if (mSurfaceHolder != null) mMediaPlayer.setDisplay(mSurfaceHolder);
    }

    /** Hands the player to MediaPlayerService so it outlives this view; the view lets go of it. */
    public void enterBackground() {
        MediaPlayerService.setMediaPlayer(mMediaPlayer);
        // Clearing the field stops this view's release() from freeing the player it handed over.
        mMediaPlayer = null;
    }

    public void stopBackgroundPlay() {
        // Only drops the held reference; it neither stops nor releases the player.
        MediaPlayerService.setMediaPlayer(null);
    }

    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Passing false keeps the wish to play across a change of source.
        if (clearTargetState) mTargetPlaying = false;
    }

    public IMediaPlayer getmMediaPlayer() {
        return mMediaPlayer;
    }

    @Override
    public void start() {
        mTargetPlaying = true;
        if (mMediaPlayer != null) mMediaPlayer.start();
    }

    @Override
    public void pause() {
        mTargetPlaying = false;
        if (mMediaPlayer != null) mMediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        // Returns 0 without a player, which AndroidMediaController treats as an unknown duration.
        return mMediaPlayer == null ? 0 : (int) mMediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer == null ? 0 : (int) mMediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        if (mMediaPlayer != null) mMediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public boolean isFullScreen() {
        return mFull;
    }

    @Override
    public void toggleFullScreen() {
        // MainActivity's handler moves the current player (VideoUtils.videoView) to full screen, so only a
        // view that has a player asks for it.
        if (mFullHandler != null && mMediaPlayer != null) mFullHandler.sendEmptyMessage(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mMediaController != null) {
            if (mMediaController.isShowing()) {
                mMediaController.hide();
            } else {
                mMediaController.show();
            }
        }
        // Consumes every touch, so this view gets the whole gesture and its parents do not handle
        // it too.
        return true;
    }
}
