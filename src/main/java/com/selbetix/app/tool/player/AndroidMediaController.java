/*
 * The bar is built in code and starts hidden. setAnchorView attaches it, and setMediaPlayer must
 * be called before show() or any button press, since these use mPlayer without a null check.
 * show() starts a progress refresh once a second and schedules the auto-hide. hide() stops both
 * and also hides the views added through showOnce. The playing flag belongs to this bar and its
 * callers; it is not read back from the player.
 */
package com.selbetix.app.tool.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selbetix.app.ui.media.VideoControllerView;

import java.util.ArrayList;

/**
 * Control bar laid over the bottom of its anchor view: play/pause, position/duration, a seek bar
 * and the full-screen button. It hides itself after a few seconds.
 */
public class AndroidMediaController implements IMediaController {
    /**
     * Milliseconds show() keeps the bar visible before mHide runs.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    /** Set by the callers when they start or stop playback; updatePausePlay shows it. */
    public boolean playing;
    private final LinearLayout mBar;
    private final Button mPausePlay;
    private final Button mFull;
    private final TextView mTime;
    private final SeekBar mSeek;
    /**
     * Bound to the thread that builds the controller. Both runnables run there, so show and hide
     * belong on that thread too.
     */
    private final Handler mHandler = new Handler();
    /**
     * Views shown through showOnce; the next hide() hides them and clears the list.
     */
    private final ArrayList<View> mShowOnceArray = new ArrayList<>();
    private VideoControllerView.MediaPlayerControl mPlayer;
    private boolean mShowing;

    /**
     * Posted only by show(timeout). show and hide both remove it first, so at most one hide is
     * ever pending.
     */
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Reposts itself only while mShowing is true. hide() removes the pending post and clears the
     * flag, which ends the loop.
     */
    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            setProgress();
            if (mShowing) mHandler.postDelayed(this, 1000);
        }
    };

    /** useFastForward: this bar has no rewind/fast-forward buttons (every caller passes false). */
    public AndroidMediaController(Context context, boolean useFastForward) {
        mBar = new LinearLayout(context);
        mBar.setBackgroundColor(0x99000000);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        mPausePlay = new Button(context);
        mPausePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses the command from the flag and then flips the flag, so the label follows
                // the command just sent. show() then restarts the hide timer.
                if (playing) {
                    mPlayer.pause();
                } else {
                    mPlayer.start();
                }
                playing = !playing;
                updatePausePlay();
                show();
            }
        });
        mTime = new TextView(context);
        mTime.setTextColor(Color.WHITE);
        mSeek = new SeekBar(context);
        // Progress is in thousandths of the duration, whatever the video's length.
        mSeek.setMax(1000);
        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // For example, duration 90 000 ms and progress 250 give 22 500 ms. The long
                    // cast avoids int overflow: 10 800 000 × 1000 is already past the int range.
                    mPlayer.seekTo((int) ((long) mPlayer.getDuration() * progress / 1000));
                    setProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A timeout of 0 keeps the bar up while the user drags; onStopTrackingTouch brings
                // back the normal timeout.
                show(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                show();
            }
        });
        mFull = new Button(context);
        mFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.toggleFullScreen();
            }
        });
        mBar.addView(mPausePlay);
        mBar.addView(mTime);
        mBar.addView(mSeek, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mBar.addView(mFull);
        // Stays hidden until the first show().
        mBar.setVisibility(View.GONE);
        updatePausePlay();
    }

    public void updatePausePlay() {
        mPausePlay.setText(playing ? "暂停" : "播放");
    }

    @Override
    public void setAnchorView(ViewGroup view) {
        // A view can have only one parent, so the bar leaves any earlier anchor before it is added
        // to the new one.
        if (mBar.getParent() != null) ((ViewGroup) mBar.getParent()).removeView(mBar);
        // Gravity BOTTOM only takes effect if the anchor is a FrameLayout.
        view.addView(mBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    public void setMediaPlayer(VideoControllerView.MediaPlayerControl player) {
        mPlayer = player;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mPausePlay.setEnabled(enabled);
        mSeek.setEnabled(enabled);
        mFull.setEnabled(enabled);
    }

    @Override
    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /** timeout 0 keeps it shown until hide(). */
    @Override
    public void show(int timeout) {
        // Read from the player on every show, so the label follows whichever view currently owns
        // the bar.
        mFull.setText(mPlayer.isFullScreen() ? "退出全屏" : "全屏");
        mBar.setVisibility(View.VISIBLE);
        mBar.bringToFront();
        // Clearing both pending runnables before re-posting keeps repeated show calls from
        // stacking hides or progress loops.
        mHandler.removeCallbacks(mHide);
        mHandler.removeCallbacks(mProgress);
        mShowing = true;
        // Run directly so the display updates at once. Because mShowing is already true, it then
        // reposts itself every second.
        mProgress.run();
        if (timeout > 0) mHandler.postDelayed(mHide, timeout);
    }

    /** Shows view together with the bar until the bar hides. */
    @Override
    public void showOnce(View view) {
        mShowOnceArray.add(view);
        view.setVisibility(View.VISIBLE);
        show();
    }

    @Override
    public void hide() {
        mShowing = false;
        mHandler.removeCallbacks(mHide);
        mHandler.removeCallbacks(mProgress);
        mBar.setVisibility(View.GONE);
        for (View view : mShowOnceArray) view.setVisibility(View.GONE);
        mShowOnceArray.clear();
    }

    @Override
    public boolean isShowing() {
        return mShowing;
    }

    private void setProgress() {
        int pos = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // With duration 0 (no player yet, or not prepared) the seek bar is left alone. Position 30
        // 000 of 120 000 gives 250.
        if (duration > 0) mSeek.setProgress((int) (1000L * pos / duration));
        mTime.setText(time(pos) + "/" + time(duration));
    }

    private static String time(int ms) {
        // For example, 125 400 ms gives 125 s and shows as "02:05". Minutes never roll over into
        // hours, so 3725 s shows as "62:05".
        int s = ms / 1000;
        return String.format("%02d:%02d", s / 60, s % 60);
    }
}
