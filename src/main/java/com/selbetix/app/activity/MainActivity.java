/*
 * Hosts the app's screens as fragments stacked on the activity's content view. It keeps a stack of
 * instance tags whose top is the visible fragment, plus a map counting the open instances of each
 * base tag. Navigation methods build a new tag from the base tag and its count, push it, hide or
 * remove the old top and commit; the back key pops the stack, removes the top fragment and shows
 * the one below. Notification extras, read in onCreate and onNewIntent, open a video, article or
 * comment page. The activity also runs the version check while App.tellUpdate is false and uploads
 * a picked avatar, passing results to Handlers that other screens register.
 */
package com.selbetix.app.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.mobel.Comment;
import com.selbetix.app.mobel.Noti;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.mobel.User;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.ui.dialog.ArmDialog;
import com.selbetix.app.ui.dialog.FuTsuDialog;
import com.selbetix.app.ui.dialog.UploadDialog;
import com.selbetix.app.ui.fragment.AddFragment;
import com.selbetix.app.ui.fragment.BaseFragment;
import com.selbetix.app.ui.fragment.CommentFragment;
import com.selbetix.app.ui.fragment.ContentFragment;
import com.selbetix.app.ui.fragment.ContentVideoFragment;
import com.selbetix.app.ui.fragment.MainUIFragment;
import com.selbetix.app.ui.fragment.VideoFullFragment;
import com.selbetix.app.ui.fragment.WebViewFullFragment;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.FileUtils;
import com.selbetix.app.util.ImageWorkUtils;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.TaskUtils;
import com.selbetix.app.util.UIUtils;
import com.selbetix.app.util.VideoUtils;
import com.selbetix.app.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MainActivity extends BaseActivity {
    FragmentManager fragmentManager;
    /**
     * Open-instance count per base tag. The count before an add becomes the suffix of the next
     * instance tag, and mapdel lowers it when an instance is popped.
     */
    private Map<String, Integer> fragmentmap;
    /**
     * Instance tags in display order. The top is the visible fragment; fragments below it were
     * hidden by changeto or changefull, not removed, so back can show them again.
     */
    private Stack<String> pretagList;
    FrameLayout frameLayout;

    /**
     * Base tags. An instance tag is a base tag followed by its count, such as
     * MainUIFragmentString0. Every base tag ends in a letter, which lets mapdel split the number
     * back off.
     */
    public static String MainUIFragmentString = "MainUIFragmentString";
    public static String MainVideoFullFragmentString = "VideoFullFragmentString";
    public static String MainWebViewFullFragmentString = "WebViewFullFragmentString";
    public static String MainContentVideoFragmentString = "ContentVideoFragmentString";
    public static String MainContentFragmentString = "ContentFragmentString";
    public static String MainCommentFragmentString = "CommentFragmentString";
    public static String MainRegistFragmentString = "RegistFragmentString";
    public static String MainLoginFragmentString = "LoginFragmentString";
    public static String MainCollFragmentString = "CollFragmentString";
    public static String MainSubFragmentString = "SubFragmentString";
    public static String MainUserFragmentString = "UserFragmentString";
    public static String MainSearchFragmentString = "SearchFragmentString";
    public static String MainMoreFragmentString = "MoreFragmentString";
    public static String MainTagFragmentString = "TagSubFragmentString";
    public static String MainAddFragmentString = "AddFragmentString";
    public static String MainALLTagFragmentString = "ALLTagFragmentString";
    public static String MainSettingFragmentString = "SettingFragmentString";
    /**
     * Handlers registered by other screens. tuxiangHandle receives the uploaded avatar URL, and
     * shanghandle is messaged when back is pressed on an AddFragment.
     */
    private Handler tuxiangHandle;
    private Handler zihandle;
    private Handler shanghandle;

    public Handler getTuxiangHandle() {
        return tuxiangHandle;
    }

    public void setTuxiangHandle(Handler tuxiangHandle) {
        this.tuxiangHandle = tuxiangHandle;
    }

    public Handler getZihandle() {
        return zihandle;
    }

    public void setZihandle(Handler zihandle) {
        this.zihandle = zihandle;
    }

    public void setShanghandle(Handler shanghandle) {
        this.shanghandle = shanghandle;
    }

    /**
     * Builds a log line of each map entry and then the stack from bottom to top, for example "map:
     * MainUIFragmentString 1  stack: MainUIFragmentString0 ". Map entries come out in HashMap
     * order.
     */
    public String debugout() {
        Iterator<String> it = fragmentmap.keySet().iterator();
        String text = "map: ";
        while (it.hasNext()) {
            String next = it.next();
            text += next + " " + fragmentmap.get(next) + " ";

        }
        text += " stack: ";
        it = pretagList.iterator();
        while (it.hasNext()) {
            String next = it.next();
            text += next + " ";
        }
        return text;
    }

    @Override
    protected void onResume() {
        super.onResume();
        CLog.d("mainacitvity resume");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CLog.d("mainacitvity pause");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CLog.d("mainacitvity onNewIntent");
        // processExtraData reads getIntent(), so the new intent must replace the stored one first;
        // otherwise the extras of the launching intent would be handled again.
        setIntent(intent);
        processExtraData();
    }

    /**
     * Acts only when the "status" extra is "1". The "context" extra is parsed as a Noti. Code 1
     * opens a video page when the notification carries a video with a cid and an article page
     * otherwise; code 2 fetches a comment thread. Any other code is ignored.
     */
    private void processExtraData() {
        String status = getIntent().getStringExtra("status");
        if (status != null && status.equals("1")) {
            String context = getIntent().getStringExtra("context");
            Noti noti = new Gson().fromJson(context, Noti.class);
            if (noti.getCode() == 1) {
                if (noti.getVideo()!=null && noti.getVideo().getCid() != null) {
                    TouTiao tmp = new TouTiao();
                    tmp.setVideo_arg(noti.getVideo());
                    tmp.setFlow_id(noti.getId());
                    tmp.setPub_mktime(noti.getPub_mktime());
                    StringUtils.toutiao=tmp;
                    // after=true makes changeto open the page even when a page of the same kind is
                    // already on top.
                    change0to2(tmp, true);
                } else {
                    TouTiao tmp = new TouTiao();
                    tmp.setVideo_arg(noti.getVideo());
                    tmp.setFlow_id(noti.getId());
                    tmp.setPub_mktime(noti.getPub_mktime());
                    StringUtils.toutiao=tmp;
                    change0to4(noti.getId(), true);
                }
            } else if (noti.getCode() == 2) {
                // The content id is set now, but the comment page opens only when
                // commentGetListener receives the comment; on a request error errorListener shows
                // a toast instead.
                VideoUtils.contentID = noti.getId();
                executeRequest(new GsonRequest<>(
                        DataConest.SECONDCOMMENTURL + noti.getComment_id(),
                        Comment.class, commentGetListener, errorListener
                ));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtils.changeSystemBarTintColor(this, ViewUtils.m500);
        // The player's native libraries are loaded before any fragment can create a player.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        CLog.d("mainacitvity create");
        setContentView(R.layout.activity_main);

        frameLayout = (FrameLayout) findViewById(R.id.frame_main);

        fragmentManager = getSupportFragmentManager();
        fragmentmap = new HashMap<>();
        // The map is still empty, so the root tag is "MainUIFragmentString0"; mapadd then raises
        // the count to 1.
        String newtag = getNewTag(MainUIFragmentString);
        fragmentManager.beginTransaction()
                .add(android.R.id.content, new MainUIFragment(), newtag).commitAllowingStateLoss();
        // The root is added at once so that findFragmentByTag finds it when the first navigation
        // hides it.
        fragmentManager.executePendingTransactions();
        pretagList = new Stack<>();
        pretagList.add(newtag);
        mapadd(MainUIFragmentString);

        App.wShare();

        // The version check is skipped once App.tellUpdate is true, so the optional-update dialog
        // appears only while it is false.
        if (!App.tellUpdate) {
            executeRequest(new GsonRequest<>(DataConest.URLUPDATEJSONMAIN,
                    User.Update.class, responseUpdateListener(), errorListener()
            ));
        }

        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();

        // Runs last because the navigation it may start peeks the tag stack built above.
        processExtraData();
    }

    private Response.Listener<User.Update> responseUpdateListener() {
        return new Response.Listener<User.Update>() {
            @Override
            public void onResponse(final User.Update response) {
                // Runs the comparison on a worker thread and hands any result to uphandler, which
                // shows the dialog on the main thread.
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        if (null != response) {
                            PackageManager packageManager = MainActivity.this.getPackageManager();
                            PackageInfo packInfo = null;
                            try {
                                packInfo = packageManager.getPackageInfo(
                                        MainActivity.this.getPackageName(), 0);
                                // The versions are parsed as doubles and stored in fields for
                                // uphandler. For example, installed "1.2", server version "1.5"
                                // and min_version "1.3" give current 1.2, max 1.5 and min 1.3.
                                MainActivity.this.currentVersion = Double.valueOf(
                                        packInfo.versionName);
                                MainActivity.this.maxVersion = Double.valueOf(
                                        response.getVersion());
                                MainActivity.this.minVersion = Double.valueOf(
                                        response.getMin_version());
                                MainActivity.this.downloadUrl = response.getDown_link();
                                MainActivity.this.updateMessage = response.getMessage();
                                if (Double.valueOf(packInfo.versionName) <
                                        Double.valueOf(response.getVersion())) {
                                    // The message carries no data; uphandler reads only the fields
                                    // set above.
                                    Message msg = new Message();
                                    Bundle data = new Bundle();
                                    msg.setData(data);
                                    MainActivity.this.uphandler.sendMessage(msg);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                    }
                });
            }
        };
    }

    /**
     * Appends the current count for the base tag. With two ContentFragmentString instances open
     * this gives "ContentFragmentString2".
     */
    private String getNewTag(String tag) {
        return tag + mapget(tag);
    }


    /**
     * Raises the count for a base tag, starting at 1 for a tag not yet in the map.
     */
    private synchronized void mapadd(String fragmentTag) {
        if (fragmentmap.containsKey(fragmentTag)) {
            int zhi = fragmentmap.get(fragmentTag);
            zhi++;
            fragmentmap.put(fragmentTag, zhi);
        } else {
            fragmentmap.put(fragmentTag, 1);
        }
    }

    /**
     * Returns 0 both for a base tag never opened and for one whose instances have all been popped.
     */
    private synchronized int mapget(String fragmentTag) {
        if (fragmentmap.containsKey(fragmentTag)) {
            int zhi = fragmentmap.get(fragmentTag);
            return zhi;
        }
        return 0;
    }

    /**
     * Strips the trailing digits to find the base tag and lowers its count. For
     * "CommentFragmentString1" it looks up "CommentFragmentString" and turns 2 into 1. It returns
     * the new count, or 0 and logs an error if the base tag is unknown.
     */
    private synchronized int mapdel(String nameTag) {
        int zhi = 0;
        int i = nameTag.length()-1;
        // strip the trailing instance number to get the base tag
        for (; i >=0; --i) {
            char ct=nameTag.charAt(i);
            if (ct < '0' || ct > '9') {
                break;
            }
        }
        String s = nameTag.substring(0, i + 1);
        if (fragmentmap.containsKey(s)) {
            zhi = fragmentmap.get(s);
            zhi--;
            fragmentmap.put(s, zhi);
        } else {
            CLog.e("map error");
        }
        return zhi;
    }

    /**
     * The background step is empty; onPostExecute runs on the main thread, where the fragment
     * transaction is made. The comment is stored in VideoUtils.comment before the CommentFragment
     * is added.
     */
    Response.Listener<Comment> commentGetListener = new Response.Listener<Comment>() {
        @Override
        public void onResponse(final Comment response) {
            TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    if (response != null) {
                        VideoUtils.comment = response;
                        // immed is false, so the transaction is committed but left for the
                        // fragment manager to run later.
                        changeto5(new CommentFragment(), MainCommentFragmentString, false);
                    }
                    super.onPostExecute(o);
                }
            });
        }
    };

    /**
     * Logs the error and shows its text as a toast through the application context.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            CLog.e("loginu " + error.toString());
            Toast.makeText(App.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Built while the activity is being constructed, so it runs on the main looper and can show
     * dialogs. With current 1.2, min 1.3 and max 1.5, the first branch shows ArmDialog; with
     * current 1.4 the second branch shows FuTsuDialog.
     */
    Handler uphandler = new Handler() {
        @Override
        public void handleMessage(Message allmsg) {
            super.handleMessage(allmsg);
            if (currentVersion < minVersion) {
                // tellUpdate stays false below the minimum version, so every new onCreate repeats
                // the check and shows this dialog again.
                App.tellUpdate = false;
                new ArmDialog(MainActivity.this, R.style.MyDialog,updateMessage,downloadUrl).show();
            } else  if (maxVersion > currentVersion) {
                App.tellUpdate = true;
                new FuTsuDialog(MainActivity.this, R.style.MyDialog,updateMessage,downloadUrl).show();
            } else {
                App.tellUpdate = true;
            }
        }
    };
    /**
     * Written by the update listener's worker thread and read by uphandler after it receives the
     * message.
     */
    double currentVersion;
    double maxVersion;
    double minVersion;
    String updateMessage;
    String downloadUrl;

    /**
     * Switches to full-screen video unless the top tag already contains the full-screen video base
     * name, for example "VideoFullFragmentString0".
     */
    private Handler changefull = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (pretagList.peek().indexOf(MainVideoFullFragmentString)==-1) {
                closesoftkey();
                String newtag = getNewTag(MainVideoFullFragmentString);
                FragmentTransaction transaction = fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                Fragment now = fragmentManager.findFragmentByTag(pretagList.peek());
                pretagList.add(newtag);
                mapadd(MainVideoFullFragmentString);
                // The inline player is released and nulled before the full-screen fragment is
                // added; VideoUtils.videoView must be non-null when this message arrives.
                VideoUtils.videoView.enterBackground();
                VideoUtils.deleteFrame();
                VideoUtils.videoView.release(true);
                VideoUtils.videoView = null;
                // The previous fragment is hidden, not removed, so back can show it again.
                transaction.hide(now).add(android.R.id.content, new VideoFullFragment(), newtag)
                        .commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
        }
    };

    public Handler getChangeVideoFull() {
        return changefull;
    }

    /**
     * Leaves the superclass call out, so the superclass writes no view or fragment state into the
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Hides the keyboard for the focused view and does nothing when no view has focus.
     */
    private void closesoftkey() {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            im.hideSoftInputFromWindow(focused.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Opens a fragment above the current top unless the top tag already contains nametag. data is
     * a TouTiao for a ContentVideoFragment and an Integer id for a ContentFragment, and it is
     * ignored for other fragments. immed decides whether the transaction runs before this call
     * returns.
     */
    public void changeto(boolean after, boolean immed, BaseFragment baseFragment,
                         String nametag, Object data) {
        // indexOf tests whether the top tag contains the base name. With after=true a second page
        // of the same kind can still be stacked on top of the first.
        if (pretagList.peek().indexOf(nametag)==-1 || after) {
            closesoftkey();
            if (baseFragment instanceof ContentVideoFragment) {
                TouTiao touTiao = (TouTiao) data;
                VideoUtils.videoArg = touTiao.getVideo_arg();
                VideoUtils.contentID = touTiao.getFlow_id();
            } else if (baseFragment instanceof ContentFragment) {
                int contentID = (Integer) data;
                VideoUtils.contentID = contentID;
            }
            Fragment now = fragmentManager.findFragmentByTag(pretagList.peek());
            // Leaving a video or article page stops its web view; for a video page the player is
            // also released. Both are left running when the new fragment is a WebViewFullFragment.
            if (now instanceof ContentVideoFragment &&
                    !(baseFragment instanceof WebViewFullFragment)) {
                VideoUtils.deleteFrame();
                VideoUtils.releasePlayer();
                ((ContentVideoFragment) now).stopWebview();
            } else if (now instanceof ContentFragment &&
                    !(baseFragment instanceof WebViewFullFragment)) {
                ((ContentFragment) now).stopWebview();
            }
            // The tag is built and pushed before the count is raised, so the first instance gets
            // suffix 0.
            String newtag = getNewTag(nametag);
            pretagList.add(newtag);
            mapadd(nametag);
            FragmentTransaction transaction = fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            transaction.hide(now).add(android.R.id.content, baseFragment, newtag)
                    .commitAllowingStateLoss();
            // Running the transaction at once lets a caller find the new fragment by tag straight
            // after this call.
            if (immed) {
                fragmentManager.executePendingTransactions();
            }
        }
    }

    public void change0to2(TouTiao touTiao, boolean after) {
        changeto(after, true, new ContentVideoFragment(), MainContentVideoFragmentString, touTiao);
    }

    public void change0to4(int id, boolean after) {
        changeto(after, true, new ContentFragment(), MainContentFragmentString, id);
    }

    /**
     * Never forces a same-kind page, and passes no data.
     */
    public void changeto5(BaseFragment baseFragment, String nametag, boolean immed) {
        changeto(false, immed, baseFragment, nametag, null);
    }

    /**
     * Replaces the top fragment instead of stacking: the old top is popped and removed, so back
     * skips it. Does nothing when a fragment of the same base name is already open, whatever its
     * instance number.
     */
    public void change5to5(BaseFragment baseFragment, String nametag) {
        if (mapget(nametag) == 0) {
            closesoftkey();
            Fragment now = fragmentManager.findFragmentByTag(pretagList.peek());
            // The old top is popped and its count freed before the new tag is made and counted.
            mapdel(pretagList.pop());
            String newtag = getNewTag(nametag);
            pretagList.add(newtag);
            mapadd(nametag);
            FragmentTransaction transaction = fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            // The old top is removed rather than hidden, since its tag has already been popped and
            // back cannot reach it.
            transaction.remove(now).add(android.R.id.content, baseFragment, newtag)
                    .commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CLog.d("mainacitvity onConfigurationChanged " + getResources().getConfiguration().orientation);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs an action chosen by the type of the top fragment and then, except on the main
        // screen, pops that fragment and shows the one below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closesoftkey();
            Fragment now;
            CLog.d(debugout());
            now = fragmentManager.findFragmentByTag(pretagList.peek());
            if (now instanceof AddFragment) {
                App.settingHome();
                Message msg=new Message();
                Bundle data=new Bundle();
                msg.setData(data);
                // Requires setShanghandle to have been called, otherwise shanghandle is null
                // here.
                shanghandle.sendMessage(msg);
            } else if (now instanceof WebViewFullFragment) {
                // The full-screen web page forces portrait orientation, and the pop below then
                // closes it.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (now instanceof VideoFullFragment) {
                // The full-screen video page keeps playback state through VideoUtils.baoliu and
                // runs its own back handling before the pop.
                VideoUtils.baoliu(this);
                ((VideoFullFragment) now).back();
            } else if (now instanceof MainUIFragment) {
                // On the main screen back only asks to quit; nothing is popped, so the root
                // fragment stays at the bottom of the stack.
                showExitDialog();
            } else {
                // Any other page releases the shared player before it is closed.
                VideoUtils.releasePlayer();
            }
            if (!(now instanceof MainUIFragment
            )) {
                // The popped tag frees its count, so the next page of that kind reuses the number.
                mapdel(pretagList.pop());
                FragmentTransaction transaction = fragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in,
                                R.anim.fade_out);
                transaction = transaction.remove(now);
                // The fragment that was hidden under the old top is shown again.
                Fragment xian = fragmentManager.findFragmentByTag(pretagList.peek());
                transaction.show(xian).commitAllowingStateLoss();
            }
            // Back is consumed in every case, so the activity finishes only through the exit
            // dialog.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks whether to quit. "Yes" releases the player and finishes the activity; "No" only closes
     * the dialog.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("您确定要退出一瓢吗？");
        builder.setNegativeButton("否",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                VideoUtils.releasePlayer();
                finish();
            }
        });
        // The dialog cannot be cancelled, so it closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Sets full-screen visibility flags on the main frame; showSystemBar below clears them.
     */
    public void hideSystemBar() {
        frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void showSystemBar() {
        frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Shows a toast only for messages whose state is 1; other messages are ignored.
     */
    private Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int state = msg.getData().getInt("state", -1);
            if (state == 1) {
                String errors = msg.getData().getString("error");
                Toast.makeText(App.getContext(), errors, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Posts the text to toastHandler, so upload callbacks and other code reach the toast through
     * the main looper.
     */
    public void toastText(String errors) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("state", 1);
        data.putString("error", errors);
        msg.setData(data);
        toastHandler.sendMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on successful results for the image-pick request code; every result is logged
        // at the end.
        if (resultCode == RESULT_OK) {
            if (requestCode == ImageWorkUtils.ImageResult) {
                Uri uri = data.getData();
                ContentResolver cr = this.getContentResolver();
                Bitmap bm = null;
                String path = null;
                try {
                    //得到bitmap
                    InputStream in = cr.openInputStream(uri);
                    // The picked image is decoded whole, then scaled to fit 200 by 200 before
                    // being written to a file named "portrait".
                    bm = BitmapFactory.decodeStream(in);
                    in.close();

                    // 压缩图片
                    bm = ViewUtils.createScaledBitmap(bm, 200, 200, ViewUtils.FIT);
                    path = FileUtils.writeImgToFile(bm, "portrait");
                } catch (IOException e) {
                    // A read or write failure shows a toast, and path stays null, so no upload is
                    // started.
                    toastText("update fail " + e.getMessage());
                    e.printStackTrace();
                }
                // The upload runs only when a non-empty file path came back.
                if (path != null && path.length() > 0) {
                    final UploadDialog uploadDialog = new UploadDialog(
                            this, R.style.MyDialog, bm);
                    CLog.d(path);
                    RequestParams params = new RequestParams();
                    // A multipart POST sends the file as "filetoupload", with "upload_to" set to
                    // "avatars".
                    params.addBodyParameter("filetoupload", new File(path));
                    params.addBodyParameter("upload_to", "avatars");
                    HttpUtils http = new HttpUtils();
                    http.send(HttpRequest.HttpMethod.POST,
                            DataConest.URLIMAGEUPLOAD,
                            params,
                            new RequestCallBack<String>() {
                                @Override
                                public void onStart() {
                                    uploadDialog.show();
                                }

                                @Override
                                public void onLoading(long total, long current, boolean isUploading) {
                                    if (isUploading) {
                                        // Progress is a percentage in whole numbers: 50,000 of
                                        // 200,000 bytes sent gives 25.
                                        uploadDialog.setPro(current * 100 / total);
                                    }
                                }

                                @Override
                                public void onSuccess(ResponseInfo<String> responseInfo) {
                                    uploadDialog.dismiss();
                                    CLog.d("success " + responseInfo.result);
                                    User.UserUploadRequestData load = new Gson().fromJson(
                                            responseInfo.result, User.UserUploadRequestData.class);
                                    // The response JSON is parsed for the stored avatar URL, which
                                    // is sent to tuxiangHandle under the key "context".
                                    String avatarUrl = load.url;
                                    Message m = new Message();
                                    Bundle data = new Bundle();
                                    data.putString("context",avatarUrl);
                                    m.setData(data);
                                    toastText("上传成功");
                                    // tuxiangHandle must have been set through setTuxiangHandle
                                    // before the upload finishes.
                                    tuxiangHandle.sendMessage(m);
                                }

                                @Override
                                public void onFailure(HttpException error, String msg) {
                                    uploadDialog.dismiss();
                                    CLog.e("update fail");
                                    // On failure the progress dialog closes and the failure
                                    // message is shown as a toast.
                                    toastText("update fail "+msg);
                                }
                            });
                }
            }
        }
        CLog.i("MainActivity " + requestCode);
    }
}
