/*
 * Holds process-wide static playback state and helpers for the video player, including the current
 * IMediaPlayer, the IjkVideoView showing it and the content being played. releasePlayer tears the
 * view and the player down. ancherFrame records a FrameLayout and four of its original children;
 * deleteFrame later restores those children, and baoliu replaces them with a new video view
 * resumed from background play. deleteFrame and baoliu do nothing until ancherFrame has stored a
 * non-null container.
 */
package com.selbetix.app.util;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.selbetix.app.App;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.mobel.Comment;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.tool.player.AndroidMediaController;
import com.selbetix.app.tool.player.IjkVideoView;
import com.selbetix.app.tool.player.MediaPlayerService;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoUtils {
    public static IMediaPlayer player=null;
    public static Comment comment=null;
    public static IjkVideoView videoView=null;
    public static TouTiao.VideoArg videoArg = null;
    public static int contentID = 0;
    public static  String baseDanmu=null;
    public static  boolean backgroud = false;
    public static boolean yunwifi = false;
    /**
     * Returns true only when an active network exists and its type is Wi-Fi; with no active
     * network it returns false.
     */
    public static boolean isWifi(Context mContext){
        ConnectivityManager connectivityManager=(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo=connectivityManager.getActiveNetworkInfo();

        if(activeNetInfo!=null&&activeNetInfo.getType()==ConnectivityManager.TYPE_WIFI){

            return true;

        }

        return false;
    }
    public static  void releasePlayer(){
    	 CLog.d("releasePlayer()");
    	// The view is released before the player. videoView is then cleared, so a second call
    	// skips this block.
    	if(videoView!=null){
    		CLog.d("releaseij()");
    		videoView.release(true);
    		videoView.stopBackgroundPlay();
    		videoView=null;
    	}

    	
        if (player != null) {
            CLog.d("releaseplay()");
        	player.reset();
            player.release();
            // A player handed over with enterBackground must not be taken up again once released.
            if (MediaPlayerService.getMediaPlayer() == player) MediaPlayerService.setMediaPlayer(null);
            player = null;

            // Audio focus is given up only when a player was present.
            AudioManager am = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);//放掉音乐焦点
            am.abandonAudioFocus(null);
        }
    }
    private static FrameLayout nowRE;
    private static View view0,view1,view2,view3;
    public static void ancherFrame(FrameLayout nowRE,View view0,View  view1,View view2,View view3){
         VideoUtils.nowRE = nowRE;
         VideoUtils.view0 = view0;
         VideoUtils.view1 = view1;
         VideoUtils.view2 = view2;
         VideoUtils.view3 = view3;
    }
    public static void deleteFrame(){
        if(nowRE!=null){
            nowRE.removeAllViews();
            // Only view0 is checked for null. The four views are re-added in order, so view3 is
            // drawn on top in the FrameLayout.
            if(view0!=null){
                nowRE.addView(view0);
                nowRE.addView(view1);
                nowRE.addView(view2);
                nowRE.addView(view3);
            }
        }
    }
    public static void baoliu(MainActivity mainActivity){
        if(nowRE==null){
            return;
        }
            // Everything in the container is removed before the full-size video view is added,
            // including the children recorded by ancherFrame.
            nowRE.removeAllViews();
            IjkVideoView video = new IjkVideoView(mainActivity);
            video.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            video.setForegroundGravity(Gravity.CENTER);
            nowRE.addView(video);
            AndroidMediaController mMediaController = new AndroidMediaController(mainActivity, false);
            video.setMediaController(mMediaController);
            video.setFull(mainActivity.getChangeVideoFull(),false);
            video.readBackgroud();
            video.start();
            // Stored in videoView so that a later releasePlayer releases it.
            videoView = video;

            // Marks the controller as playing and refreshes its pause/play control to match the
            // start() call above.
            mMediaController.playing = true;
            mMediaController.updatePausePlay();
    }
}
