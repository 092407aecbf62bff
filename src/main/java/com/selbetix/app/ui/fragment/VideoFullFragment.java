package com.selbetix.app.ui.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.tool.player.AndroidMediaController;
import com.selbetix.app.tool.player.IjkVideoView;

/**
 * Shows the running player (handed to MediaPlayerService by the inline view) full screen in
 * landscape. Back (or the controller's full-screen button) returns it inline via VideoUtils.baoliu.
 */
public class VideoFullFragment extends BaseFragment {
    private IjkVideoView mVideoView;

    /**
     * A message here exits full screen by the same path as the back key.
     */
    private final Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The activity's onKeyDown receives a null KeyEvent here.
            getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activity.hideSystemBar();
        FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.fragment_video_full, container, false);
        mVideoView = new IjkVideoView(activity);
        AndroidMediaController controller = new AndroidMediaController(activity, false);
        // Gives the player the handler it signals to leave full screen.
        mVideoView.setFull(exitHandler, true);
        mVideoView.setMediaController(controller);
        mVideoView.readBackgroud();
        mVideoView.start();
        // playing is set before updatePausePlay so the button shows the playing state.
        controller.playing = true;
        controller.updatePausePlay();
        frame.addView(mVideoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return frame;
    }

    /** Called after VideoUtils.baoliu took the player up inline: lets go of it and turns back to portrait. */
    public void back() {
        // mVideoView is only set once onCreateView has run.
        mVideoView.enterBackground();
        MainActivity activity = (MainActivity) getActivity();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.showSystemBar();
    }
}
