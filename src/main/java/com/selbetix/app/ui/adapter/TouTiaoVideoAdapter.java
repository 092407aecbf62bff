/*
 * Lists TouTiao feed rows from a cursor and plays a row's video in place when its cover is tapped.
 * A cover tap swaps the cover frame's children for a new IjkVideoView and fires two requests at
 * once: the play URL and the raw-deflated comment XML. Each reply sets its flag under the
 * adapter's lock, and whichever arrives second calls wifiread. wifiread posts either to the
 * handler that starts playback or to one that first shows a mobile-data warning dialog. nowCid
 * names the row now playing ("-1" for none); it drops stale replies and sets that row's view type.
 * Tapping the rest of a row rebuilds its TouTiao from JSON and opens its page.
 */
package com.selbetix.app.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.mobel.Bilibili;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.tool.image.ImageCacheManager;
import com.selbetix.app.tool.player.AndroidMediaController;
import com.selbetix.app.tool.player.IjkVideoView;
import com.selbetix.app.tool.web.ByteArrayRequest;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.SecretUtils;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.TaskUtils;
import com.selbetix.app.util.VideoUtils;

import java.io.ByteArrayInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class TouTiaoVideoAdapter extends CursorAdapter {
    private LayoutInflater mLayoutInflater;
    /**
     * Grey placeholder used while a cover or avatar loads, when it fails, and when a row has no
     * URL.
     */
    private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(0xFF, 0xC9, 0xC9, 0xC9));

  private  ListView mListView;
    private MainActivity activity;
    private  IjkVideoView video;
    private AndroidMediaController mMediaController;

    /**
     * The cid of the row holding the player; "-1" means none. It is compared with the cid each
     * reply captured, so only the latest tap acts.
     */
    private String nowCid="-1";
    /**
     * Written by the play-URL reply on a worker thread and read by handler on the handler's thread
     * when playback starts.
     */
    private String mVideoPath;
    /**
     * The context must be a MainActivity, or the cast throws. The adapter starts with no cursor
     * and no auto-requery; rows appear once a cursor is swapped in.
     */
    public TouTiaoVideoAdapter(Context context, ListView listview) {
        super(context, null, false);
        activity = ((MainActivity)context);
        nowCid = "-1";
        mLayoutInflater = activity.getLayoutInflater();
        mListView = listview;
    }

    @Override
    public TouTiao getItem(int position){
        TouTiao feed = null;
        if(mCursor!=null && mCursor.getCount()>position) {
            mCursor.moveToPosition(position);
            feed = TouTiao.fromCursor(mCursor);
        }
        return feed;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Every view type inflates the same layout; the type only keeps recycled views apart.
        View content = mLayoutInflater.inflate(R.layout.listitem_toutiaovideo, null);
        Holder holder = new Holder();
        holder.zuozhe=(TextView)content.findViewById(R.id.toutiao_textzuozhe);
        holder.image0=(ImageView)content.findViewById(R.id.toutiao_image0);
        holder.imagezuozhe=(ImageView)content.findViewById(R.id.toutiao_imagezuozhe);
        holder.shijian=(TextView)content.findViewById(R.id.toutiao_textview);
        holder.title=(TextView)content.findViewById(R.id.toutiao_texttitle);
        // The cover and the text area get separate listeners: the cover plays in place, the text
        // area opens the row's page.
        holder.image0.setOnClickListener(clickListenImage);
        holder.line=(LinearLayout) content.findViewById(R.id.toutiao_linearlayout);
        holder.line.setOnClickListener(clickListenEnter);
        holder.pinglun=(TextView)content.findViewById(R.id.toutiao_pinglunshu);


        content.setTag(holder);
        return content;
    }
    /**
     * One instance serves every row, so its two flags belong to the latest tap, not to a row.
     */
    View.OnClickListener clickListenImage = new View.OnClickListener() {
        boolean danmuover;
        boolean mp4over;
        @Override
        public void onClick(View v) {

            // The tag is the cid that bindView stored on the cover.
            String cid = (String) v.getTag();

            CLog.d("click " +cid);

            // A player left by an earlier tap is torn down before this row takes nowCid.
            if (!nowCid.equals("-1")){
                VideoUtils.deleteFrame();
                VideoUtils.releasePlayer();
            }
            nowCid = cid;
            FrameLayout frame = ((FrameLayout) v.getParent());
            // The frame and its first four children go to VideoUtils before the frame is cleared;
            // deleteFrame is what later puts a cover back.
            VideoUtils.ancherFrame(frame,frame.getChildAt(0),frame.getChildAt(1),frame.getChildAt(2),frame.getChildAt(3));
            frame.removeAllViews();
            video = new IjkVideoView(activity);
            // The new view is shared through VideoUtils.videoView so other screens can stop or release
            // it.
            VideoUtils.videoView = video;
            video.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            video.setForegroundGravity(Gravity.CENTER);

            action(video);
            frame.addView(video);
        }

        private void action(final IjkVideoView video) {
            mMediaController = new AndroidMediaController(activity, false);
            video.setMediaController(mMediaController);
            video.setFull(activity.getChangeVideoFull(),false);
            // Reset for each click; a reply from an earlier click is told by its cid and ignored.
            // The flags are set under the adapter's lock, as the stream reply sets its flag on a
            // worker thread.
            synchronized (TouTiaoVideoAdapter.this) {
            danmuover = false;
            mp4over = false;
            }
            // Captured now, because nowCid may change before either reply arrives.
            final String cid = nowCid;

            CLog.d("http://interface.bilibili.com/playurl?" + SecretUtils.getUrl(nowCid));
            activity.executeRequest(new GsonRequest<Bilibili.BilibiliRequestData>("http://interface.bilibili.com/playurl?" + SecretUtils.getUrl(nowCid),
                    Bilibili.BilibiliRequestData.class, responseListener(cid), errorListener(cid)));
            activity.executeRequest(new ByteArrayRequest("http://comment.bilibili.com/"+nowCid+".xml",
                    new Response.Listener<ByteArrayInputStream>() {
                @Override
                public void onResponse(ByteArrayInputStream response) {
                    // The comment file is read as raw deflate data with no zlib header, which is
                    // what the true argument selects.
                    Inflater inflater = new Inflater(true);
                    InflaterInputStream in = new InflaterInputStream(response,inflater);

                    String xmlstring=StringUtils.getStrFromInputSteam(in);
                    // Closing the stream does not end an inflater it was given.
                    inflater.end();
                    synchronized (TouTiaoVideoAdapter.this) {
                    if (!cid.equals(nowCid)) return;
                    VideoUtils.baseDanmu = xmlstring;
                    danmuover = true;
                    if (mp4over){
                        wifiread();

                    }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed comment request still counts as done, so the video plays without
                    // its danmu, as on the video page.
                    CLog.e("xml" + mVideoPath + ".xml error"+error.getMessage());
                    error.printStackTrace();
                    synchronized (TouTiaoVideoAdapter.this) {
                    if (!cid.equals(nowCid)) return;
                    danmuover = true;
                    if (mp4over){
                        wifiread();
                    }
                    }
                }
            }));
        }


        protected Response.ErrorListener errorListener(final String cid) {
            return new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    CLog.e("toutiaoactivity "+error.toString());
                    // The player that cannot start gives its place back to the cover.
                    if (cid.equals(nowCid)) {
                        VideoUtils.deleteFrame();
                        VideoUtils.releasePlayer();
                        nowCid = "-1";
                        activity.toastText(activity.getString(R.string.loading_failed));
                    }
                }

            };
        }

        private Response.Listener<Bilibili.BilibiliRequestData> responseListener(final String cid) {
            return new Response.Listener<Bilibili.BilibiliRequestData>() {
                @Override
                public void onResponse(final Bilibili.BilibiliRequestData response) {
                    // Reading the URL and calling wifiread run on a worker thread. wifiread only
                    // posts messages, so the player itself is started on the handler's thread.
                    final AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            synchronized (TouTiaoVideoAdapter.this) {
                            if (response != null && cid.equals(nowCid)) {
                                // With no durl list, the video falls back to a fixed clip on the
                                // app host. Otherwise the first entry's URL is used. A null or
                                // stale reply leaves mp4over false, so it starts nothing.
                                if(response.durl==null) {
                                    mVideoPath = DataConest.HOST + "static/video404.mp4";
                                }else {
                                mVideoPath = response.durl.get(0).getUrl();}
                                CLog.d(mVideoPath);
                                mp4over = true;
                                if(danmuover)
                                wifiread();
                            }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                        }
                    };
                    TaskUtils.executeAsyncTask(task);
                }
            };
        }

    };

    /**
     * The row's JSON tag from bindView is parsed back into a TouTiao. The result is stored in
     * StringUtils.toutiao and passed to the activity.
     */
    View.OnClickListener clickListenEnter = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Gson gson = new Gson();
            TouTiao toutiao = gson.fromJson(v.getTag().toString(), TouTiao.class);
            StringUtils.toutiao = toutiao;
            // An inline player is sent to the background and its view is released before the page
            // opens.
            if (VideoUtils.videoView!=null) {
                VideoUtils.videoView.enterBackground();
                VideoUtils.deleteFrame();
                VideoUtils.videoView.release(true);
                VideoUtils.videoView =null;
                // The shared player is released only when the opened row is not the one playing;
                // otherwise it is left for the page.
                if (!nowCid.equals(toutiao.getVideo_arg().getCid())){
                    VideoUtils.releasePlayer();
                }
            }
            activity.change0to2(toutiao,false);

        }
    };

    /**
     * Created with the looper of the thread that builds the adapter, so the dialog is shown there
     * even when wifiread runs on a worker thread.
     */
    Handler wifihandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

         new AlertDialog.Builder(activity)
                    .setTitle("wifi提示")
                    .setMessage("不使用wifi会扣流量的！")
                    .setPositiveButton("54", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepting sets yunwifi, so later taps skip this dialog and start
                            // playback at once through handler.
                            VideoUtils.yunwifi = true;
                            Message m = new Message();
                            Bundle b = new Bundle();
                            m.setData(b);
                            handler.sendMessage(m);

                        }
                    })//设置确定按钮
                    .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Message m = new Message();
                            Bundle b = new Bundle();
                            m.setData(b);
                            // Declining tears the player down through closshandler and clears
                            // nowCid. A late reply for this tap then counts as stale.
                            closshandler.sendMessage(m);
                            nowCid="-1";

                        }
                    })
                            //设置取消按钮
                    .show();

        }
    };
    Handler closshandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            VideoUtils.deleteFrame();
            VideoUtils.releasePlayer();
        }
    };
    /**
     * Uses the video and mVideoPath fields as they are when the message is handled, so it starts
     * the most recent tap's player. It publishes the media player to VideoUtils.player and sets
     * the controller's pause/play button to the playing state.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            video.setVideoPath(mVideoPath);
            video.start();
            VideoUtils.player = video.getmMediaPlayer();
            mMediaController.playing = true;
            mMediaController.updatePausePlay();
        }
    };
    /**
     * Called only after both replies for the current cid are in. Without Wi-Fi and without earlier
     * consent it goes through the warning dialog; otherwise it starts playback.
     */
    void wifiread(){
        if (!VideoUtils.isWifi(activity) && !VideoUtils.yunwifi){
            Message m = new Message();
            Bundle b = new Bundle();
            m.setData(b);
            wifihandler.sendMessage(m);
        }else {
            Message m = new Message();
            Bundle b = new Bundle();
            m.setData(b);
            handler.sendMessage(m);
        }
    }


    /**
     * Keeps a row's views and its pending image loads, so a reused view can cancel loads meant for
     * the row it showed before.
     */
    static class Holder {
        ImageView image0;
        LinearLayout line;
        TextView zuozhe;
        ImageView imagezuozhe;
        TextView shijian;
        TextView title;
        TextView pinglun;
        public ImageLoader.ImageContainer imageRequest;
        public ImageLoader.ImageContainer imagezuozheRequest;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TouTiao toutiao = TouTiao.fromCursor(cursor);
        Holder holder = (Holder) view.getTag();
        // Cancels loads started for the row this view showed before, so a late picture cannot land
        // on the new row.
        if(holder.imagezuozheRequest != null){
            holder.imagezuozheRequest.cancelRequest();
        }
        if(holder.imageRequest != null){
            holder.imageRequest.cancelRequest();
        }
        // ListView positions count header views, so one header turns cursor position 3 into list
        // position 4. A checked row is shown disabled.
        boolean enabled = !mListView.isItemChecked(cursor.getPosition() + mListView.getHeaderViewsCount());
        view.setEnabled(enabled);
        // A missing cover or avatar starts no new load; the placeholder replaces the earlier row's
        // picture.
        if (toutiao.getVideo_arg().getCover()!=null) {
            holder.imageRequest = ImageCacheManager.loadImage(DataConest.HOST +toutiao.getVideo_arg().getCover(),
                    ImageCacheManager.getImageListener(holder.image0,mDefaultImageDrawable,mDefaultImageDrawable,1));
        } else {
            holder.image0.setImageDrawable(mDefaultImageDrawable);
        }
        if (toutiao.getUser_info().getUser_avatar_url()!=null) {

            holder.imagezuozheRequest = ImageCacheManager.loadImage(DataConest.HOST + toutiao.getUser_info().getUser_avatar_url(),
                     ImageCacheManager.getImageListener(holder.imagezuozhe,mDefaultImageDrawable,mDefaultImageDrawable,2));
        } else {
            holder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);
        }

        holder.title.setText(toutiao.getTitle());
        holder.zuozhe.setText(toutiao.getUser_info().getUser_name());
        holder.shijian.setText(toutiao.getVideo_arg().getDuration());
        // These tags are what the cover and text listeners read when tapped.
        holder.image0.setTag(toutiao.getVideo_arg().getCid());
        holder.line.setTag(toutiao.toJson());
        holder.pinglun.setText(String.valueOf(toutiao.getComment_num()));

    }

    @Override
    public int getViewTypeCount(){return  2;}
    @Override
    public int getItemViewType(int pos){

        int ret=0;
        // Moves the shared cursor. For example, with nowCid "123", only the row with cid "123"
        // gets type 1.
        if(mCursor!=null && mCursor.getCount()>pos){
            mCursor.moveToPosition(pos);
            TouTiao toutiao = TouTiao.fromCursor(mCursor);
            CLog.d(toutiao.toJson());
            if (toutiao.getVideo_arg().getCid().equals(nowCid)){

                ret = 1;
            }

        }
        return ret ;
    }

}
