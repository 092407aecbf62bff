/*
 * Shows subscribed users as list rows backed by a cursor, each with an avatar, a name and a delete
 * icon. newView inflates a row and caches its child views in a Holder. bindView builds a User from
 * the cursor row, cancels any avatar load left over from the row's previous use, and wires the
 * delete icon to a confirmation dialog. Confirming posts an unsubscribe request through the
 * activity when LoginUtils.real() holds, otherwise only shows a toast, and in both cases calls
 * LoginUtils.delLike. Every row shares one reply listener and one error listener, which only show
 * toasts.
 */
package com.selbetix.app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.mobel.User;
import com.selbetix.app.tool.image.ImageCacheManager;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.LoginUtils;
import com.selbetix.app.util.TaskUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户适配器
 * 
 */
public class UserAdapter extends CursorAdapter {
    
	/**
	 * Opaque grey placeholder used while an avatar loads, when it fails, and when a user has no
	 * avatar URL.
	 */
	private Drawable mDefaultImageDrawable;
	/**
	 * The constructor casts the context, so the adapter can only be built with a MainActivity.
	 */
	MainActivity activity;
    private LayoutInflater mLayoutInflater;
    private ListView mListView;
    /**
     * The adapter starts with no cursor and the auto-requery flag off, so it shows no rows until a
     * cursor is supplied.
     */
    public UserAdapter(Context context, ListView listView) {
        super(context, null, false);
        mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));
        mLayoutInflater = ((Activity) context).getLayoutInflater();
        mListView = listView;
        activity=(MainActivity) context;
    }

    /**
     * 获取数据
     */
    @Override
    public User getItem(int position) {
        // Returns null when there is no cursor or the position is past the last row. Otherwise it
        // moves the shared cursor, so the cursor's position changes as a side effect.
        User user = null;

        if ((mCursor != null) && (mCursor.getCount() > position)) {
            mCursor.moveToPosition(position);
            user = User.fromCursor(mCursor);
        }
        return user;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = mLayoutInflater.inflate(R.layout.listitem_user, null);
        Holder holder = new Holder();
        holder.zuozhe = (TextView)view.findViewById(R.id.toutiao_textzuozhe);
        holder.imagezuozhe = (ImageView)view.findViewById(R.id.toutiao_imagezuozhe);
        holder.cha= (ImageView)view.findViewById(R.id.tag_cha);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
    	final  User user = User.fromCursor(cursor);
        Holder holder = (Holder)view.getTag();
        // Rows are recycled, so a slow load started for an earlier user could still finish here
        // and overwrite this row's avatar unless it is cancelled first.
        if (holder.imagezuozheRequest != null) {
        	holder.imagezuozheRequest.cancelRequest();
        }
        // Checkable 状态支持
        view.setEnabled(!mListView.isItemChecked(cursor.getPosition() + mListView.getHeaderViewsCount()));
        // With no avatar URL no load starts, and the placeholder replaces a recycled row's
        // previous avatar.
        if(user.getUser_avatar_url()!=null)
        {
	        // The full URL is DataConest.HOST followed by the user's avatar path. The same
	        // placeholder serves as both the loading image and the error image.
	        holder.imagezuozheRequest = ImageCacheManager.loadImage(DataConest.HOST+user.getUser_avatar_url(),
	        		ImageCacheManager.getImageListener(holder.imagezuozhe,
	        				mDefaultImageDrawable,
	        				mDefaultImageDrawable,2));
        }
        else
        	holder.imagezuozhe.setImageDrawable(mDefaultImageDrawable);
        holder.zuozhe.setText(user.getUser_name());
        // The click handler reads the user back from this tag, so a recycled icon always acts on
        // the user most recently bound to it.
        holder.cha.setTag(user);
        holder.cha.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final User user=(User)v.getTag();
				new android.support.v7.app.AlertDialog.Builder(activity).setTitle("一瓢提示")
		        .setMessage("确定要删除此订阅")
		        .setPositiveButton("确定", new DialogInterface.OnClickListener() {				 
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                // 确认
		            	if(LoginUtils.real()){
		            		// The login fields travel as POST parameters, and the target user's id
		            		// goes into the URL path with a trailing slash.
		            		Map<String, String> params=new HashMap<String, String>();
							params.put("user", String.valueOf(LoginUtils.userId));
							params.put("token", LoginUtils.token);
		            		activity.executeRequest(new GsonRequest<User.UserSendingRequestData>(
									Request.Method.POST,
									DataConest.URLUNSUBS+user.getUser_id()+"/",
									User.UserSendingRequestData.class, null, params, resLoginListener, errorListener
							));}else{
		            		activity.toastText("已经取消订阅 为了更好体验请登录");
		            	}
					// Runs after both branches, so the local removal happens before any server
					// reply and whether or not the user is logged in.
					LoginUtils.delLike(user);
		            }
		        })
		        .setNegativeButton("返回", new DialogInterface.OnClickListener() {
		 
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                // 取消
		            }
		        }).show();
			}
		});
    }

    /**
     * Caches the row's child views so findViewById runs once per row. imagezuozheRequest keeps the
     * last avatar load so bindView can cancel it.
     */
    static class Holder {
        ImageView imagezuozhe;
        TextView zuozhe;
        ImageView cha;
        public ImageLoader.ImageContainer imagezuozheRequest;
                
    }
    
    
    @SuppressWarnings("unchecked")
	Response.Listener resLoginListener = new Response.Listener<User.UserSendingRequestData>() {

		@Override
		public void onResponse(final User.UserSendingRequestData response) {
			// The task does no background work. onPostExecute runs on the main thread, and both
			// branches show the server's msg.
			TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
				
				@Override
				protected Object doInBackground(Object... params) {
					return null;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					if(response.success)
					{
						activity.toastText(response.msg);
					}
					else
					{
						activity.toastText(response.msg);
					}
					super.onPostExecute(result);
				}
			});
		}
	};
	
	/**
	 * Logs the error and shows its text in a short toast through the application context.
	 */
	Response.ErrorListener errorListener=new Response.ErrorListener() {
		
		@Override
		public void onErrorResponse(VolleyError error) {
				
		CLog.e("loginu "+error.toString());
		Toast.makeText(App.getContext(),
				error.toString(),
				Toast.LENGTH_SHORT
		).show();
		}
	};
    
    
}
