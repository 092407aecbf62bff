/*
 * Shows one comment and its replies. A header view holds the author's avatar and name, the text,
 * the like count, the reply count and the age, and the list below holds the second-level comments.
 * The comment and content id are read from static fields on VideoUtils in onCreateView, so they
 * must be set before this fragment is shown. Tapping the input opens login for a user who is not
 * logged in, and otherwise opens a MessageDialog that is given mainhandler. A message to
 * mainhandler refetches the comment, and a good response is passed through changesubcommenthandler
 * to redraw the screen.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.CommentDataHelper;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.mobel.Comment;
import com.selbetix.app.tool.image.ImageCacheManager;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.ui.adapter.CardsAnimationAdapter;
import com.selbetix.app.ui.adapter.SubCommentAdapter;
import com.selbetix.app.ui.dialog.MessageDialog;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.LoginUtils;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.TaskUtils;
import com.selbetix.app.util.VideoUtils;

public class CommentFragment extends BaseFragment {
    /**
     * An opaque light grey placeholder, used for both the loading image and the error image of the
     * avatar.
     */
    Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(0xff, 0xc9, 0xc9,
            0xc9));
    ListView listView;
    ImageView imagezuozhe;
    TextView title;
    TextView connent;
    TextView message;
    TextView time;
    TextView good;
    private SubCommentAdapter mAdapter;
    private TextView commentMessage;
    private ImageButton imageButton;
    /**
     * Copied from id in readData and passed to MessageDialog along with commentid.
     */
    private int touTiaoid;
    private int commentid;
    MainActivity activity;
    int id;
    private Comment comment;
    private String url;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_comment_detail, container, false);
        // Both statics are read once per view creation, and comment must not be null because its
        // id is read on the next line.
        id = VideoUtils.contentID;
        comment = VideoUtils.comment;
        commentid=comment.getComment_id();
        listView = (ListView) contentView.findViewById(R.id.blank_scroll);
        // The header is added before readData calls setAdapter, since older ListView versions
        // reject headers added after an adapter is set.
        listView.addHeaderView(readHeadView(inflater));
        readData();
        LinearLayout im = (LinearLayout) contentView.findViewById(R.id.image_back);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
        ImageButton imb = (ImageButton) contentView.findViewById(R.id.imagebutton_back);
        imb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
        commentMessage = (TextView) contentView.findViewById(R.id.comment_message_ed);
        // The hint is replaced only for a logged-in user; otherwise the layout's own hint stays.
        if (com.selbetix.app.util.LoginUtils.real()) {
            commentMessage.setHint("写评论");
        }
        commentMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!com.selbetix.app.util.LoginUtils.real()) {
                    // A user who is not logged in is sent to LoginFragment instead of the dialog.
                    activity.changeto5(new LoginFragment(), MainActivity.MainLoginFragmentString, true);
                } else {
                    // mainhandler is handed to the dialog; any message the dialog sends to it
                    // starts the refetch below.
                    MessageDialog dialog = new MessageDialog(activity, R.style.MyDialog, touTiaoid, String.valueOf(commentid),mainhandler);
                    dialog.show();
                    // After showing, the dialog's window is placed at the bottom and sized to full
                    // width and content height.
                    Window w = dialog.getWindow();
                    w.setGravity(Gravity.BOTTOM);
                    WindowManager.LayoutParams lp = w.getAttributes();
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    w.setAttributes(lp);
                }
            }
        });
        return contentView;
    }

    private View readHeadView(LayoutInflater inflater) {
        // Inflated with no parent; the ListView provides layout params when the view is added as a
        // header.
        View headerView = inflater.inflate(R.layout.listview_head_comment, null);
        title = (TextView) headerView.findViewById(R.id.comment_title);
        connent = (TextView) headerView.findViewById(R.id.comment_textcontent);
        imagezuozhe = (ImageView) headerView.findViewById(R.id.comment_imagezuozhe);
        time = (TextView) headerView.findViewById(R.id.comment_time);
        good = (TextView) headerView.findViewById(R.id.comment_good);
        message = (TextView) headerView.findViewById(R.id.comment_message);
        // The avatar path is joined to DataConest.HOST to form the full image URL.
        ImageCacheManager.loadImage(DataConest.HOST + comment.getUser_avatar_url(),
                ImageCacheManager.getImageListener(imagezuozhe,
                        mDefaultImageDrawable, mDefaultImageDrawable, 2));
        title.setText(comment.getName());
        connent.setText(comment.getContent());
        good.setText(String.valueOf(comment.getPositive()));
        // The reply count is the size of the reply list, so getSecond_comments must not return
        // null.
        message.setText(String.valueOf(comment.getSecond_comments().size()));
        time.setText(StringUtils.dateDiff(comment.getPub_time()));
        return headerView;
    }

    private void readData() {
        touTiaoid = id;
        // The adapter starts with the reply list of the comment read in onCreateView;
        // changesubcommenthandler later swaps it through setContent.
        mAdapter = new SubCommentAdapter(getActivity(), comment.getSecond_comments());
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(listView);
        listView.setAdapter(animationAdapter);
    }
    /**
     * Created on the main thread with the fragment, so handleMessage runs there. The message
     * content is ignored, and each message queues a request for SECONDCOMMENTURL followed by
     * commentid, for example commentid 42 appends "42".
     */
    Handler mainhandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            activity.executeRequest(new GsonRequest<>(
                    DataConest.SECONDCOMMENTURL+commentid, Comment.class,
                    commentGetListener, errorListener
            ));
        }
    };

    /**
     * The AsyncTask does nothing in the background; it only moves the update into onPostExecute on
     * the UI thread. A null response leaves the current comment and screen unchanged.
     */
    Response.Listener commentGetListener = new Response.Listener<Comment>() {
        @Override
        public void onResponse(final Comment response) {
            com.selbetix.app.util.TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

                @Override
                protected Object doInBackground(Object... params) {

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    if (response!=null){
                        // Replacing the field is what changesubcommenthandler reads when it
                        // redraws, so this assignment must come before the message is sent.
                        comment=response;
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        msg.setData(data);
                        // The empty message only signals changesubcommenthandler to redraw from
                        // comment.
                        changesubcommenthandler.sendMessage(msg);

                    }
                    super.onPostExecute(o);
                }
            });
        }
    };
    /**
     * A failed refetch only logs and shows the error text; the header and the list keep their
     * current content.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            CLog.e("loginu " + error.toString());
            Toast.makeText(App.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Redraws the header from the refreshed comment and hands the new reply list to the
     * adapter. It then stores the comment under VideoUtils.contentID so the local copy matches.
     */
    Handler changesubcommenthandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Sets the same header fields as readHeadView, so a new header field must be added in
            // both places.
            ImageCacheManager.loadImage(DataConest.HOST + comment.getUser_avatar_url(),
                    ImageCacheManager.getImageListener(imagezuozhe,
                            mDefaultImageDrawable, mDefaultImageDrawable, 2));
            title.setText(comment.getName());
            connent.setText(comment.getContent());
            message.setText(String.valueOf(comment.getSecond_comments().size()));
            time.setText(StringUtils.dateDiff(comment.getPub_time()));
            good.setText(String.valueOf(comment.getPositive()));
            mAdapter.setContent(comment.getSecond_comments());
            new CommentDataHelper(App.getContext()).change(comment,VideoUtils.contentID);
        }
    };
    @Override
    public void onDestroy() {
        // Both lifecycle overrides only log before handing on to the superclass.
        CLog.d("Comment onDestroy");
        super.onDestroy();
    }
    @Override
    public void onStop() {
        CLog.d("Comment onStop");
        super.onStop();
    }
}
