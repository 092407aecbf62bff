/*
 * Binds comment rows from a cursor into listitem_comment views, with each row's child views cached
 * in a Holder kept as the view's tag. bindView turns the cursor row into a Comment, starts the
 * avatar load through ImageCacheManager, and fills in the name, content, time, like and reply
 * counts, and floor label. The cursor starts null. Floors depend on numall, which stays 0 until
 * setnumall is called; while it is 0, every floor comes out zero or less and its label is left
 * blank.
 */
package com.selbetix.app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.selbetix.app.R;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.mobel.Comment;
import com.selbetix.app.tool.image.ImageCacheManager;
import com.selbetix.app.ui.listview.CommentLoadingListView;
import com.selbetix.app.util.StringUtils;

/**
 * The comments of a page from the `comment` table, newest first. Each row shows its floor number,
 * counted from the total that setnumall gives (the newest comment is the highest floor).
 */
public class CommentAdapter extends CursorAdapter {
    /**
     * A single grey drawable, shared by every row, serves as the placeholder both while loading
     * and on failure.
     */
    private final Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));
    private final LayoutInflater mLayoutInflater;
    // Set from worker threads; read when rows are bound.
    private volatile int numall;

    public CommentAdapter(FragmentActivity activity, CommentLoadingListView listView) {
        // No initial cursor and no auto-requery; rows appear once a cursor is swapped in.
        super(activity, null, false);
        mLayoutInflater = LayoutInflater.from(activity);
    }

    public void setnumall(int numall) {
        this.numall = numall;
    }

    @Override
    public Comment getItem(int position) {
        mCursor.moveToPosition(position);
        // Builds a new Comment on each call, after moving the shared cursor to position.
        return Comment.fromCursor(mCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The child views are found once per inflated row; bindView reads them from the tag
        // instead of searching again.
        View view = mLayoutInflater.inflate(R.layout.listitem_comment, parent, false);
        Holder holder = new Holder();
        holder.avatar = (ImageView) view.findViewById(R.id.comment_imagezuozhe);
        holder.name = (TextView) view.findViewById(R.id.comment_title);
        holder.content = (TextView) view.findViewById(R.id.comment_textcontent);
        holder.time = (TextView) view.findViewById(R.id.comment_time);
        holder.good = (TextView) view.findViewById(R.id.comment_good);
        holder.replies = (TextView) view.findViewById(R.id.comment_message);
        holder.floor = (TextView) view.findViewById(R.id.comment_floor);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Comment comment = Comment.fromCursor(cursor);
        Holder holder = (Holder) view.getTag();
        // A recycled row may still be loading the previous row's avatar.
        if (holder.avatarRequest != null) {
            holder.avatarRequest.cancelRequest();
        }
        // The avatar path is appended to DataConest.HOST. The returned container is kept in the
        // holder so the next bind of this view can cancel it.
        holder.avatarRequest = ImageCacheManager.loadImage(DataConest.HOST + comment.getUser_avatar_url(),
                ImageCacheManager.getImageListener(holder.avatar, mDefaultImageDrawable, mDefaultImageDrawable, 2));
        holder.name.setText(comment.getName());
        holder.content.setText(comment.getContent());
        holder.time.setText(StringUtils.dateDiff(comment.getPub_time()));
        holder.good.setText("赞 " + comment.getPositive());
        // The reply count is the number of second-level comments the Comment carries.
        holder.replies.setText("回复 " + comment.getSecond_comments().size());
        // Floors count down from the total. With numall 25, position 0 is floor 25 and position 4
        // is floor 21. Positions at or past the total get an empty label.
        int floor = numall - cursor.getPosition();
        holder.floor.setText(floor > 0 ? floor + "楼" : "");
    }

    /**
     * Holds one inflated row's child views plus the avatar request started for its current
     * contents.
     */
    static class Holder {
        ImageView avatar;
        TextView name;
        TextView content;
        TextView time;
        TextView good;
        TextView replies;
        TextView floor;
        ImageLoader.ImageContainer avatarRequest;
    }
}
