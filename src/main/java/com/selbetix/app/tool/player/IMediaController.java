/*
 * Declares the controls a video overlay offers: show, hide, timed show, attaching to a parent
 * view, enabling, and binding a VideoControllerView player.
 */
package com.selbetix.app.tool.player;

import android.view.View;
import android.view.ViewGroup;

import com.selbetix.app.ui.media.VideoControllerView;

public interface IMediaController {
     void hide() ;

     boolean isShowing() ;

     void setAnchorView(ViewGroup view) ;

     void setEnabled(boolean enabled) ;

     void setMediaPlayer(VideoControllerView.MediaPlayerControl player);

     void show() ;
     void show(int timeout);
     void showOnce(View view);
}
