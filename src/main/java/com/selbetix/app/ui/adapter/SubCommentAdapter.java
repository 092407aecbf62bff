/*
 * Binds second-level comments into list rows showing name, content, positive count and relative
 * time, and lets a logged-in user vote once per comment. Each vote button carries its count view
 * as tag and the comment id as content description, so one click handler works from the clicked
 * view alone. A click posts the vote through activity.executeRequest. The reply goes through an
 * AsyncTask to onPostExecute, which stores the new count in goodnumber and messages a Handler that
 * writes it into changegood. Both fields belong to the adapter, so every row's vote shares them.
 */
package com.selbetix.app.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.selbetix.app.mobel.Comment;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.LoginUtils;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.TaskUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 列表适配器
 * 
 */
public class SubCommentAdapter extends BaseAdapter {
	private LayoutInflater listContainer; // 视图容器
	private List<Comment.SecondComment> listItems; // 数据集合
	private MainActivity activity;
	/**
	 * Count view of the most recently clicked vote button; the handler writes into whichever view
	 * this holds when a reply lands, so overlapping clicks share it.
	 */
	TextView changegood;
	/**
	 * Latest positive count from a successful reply, kept until changegoodthandler copies it into
	 * changegood.
	 */
	int goodnumber;

	public void setContent(List<Comment.SecondComment> listItems) {
		this.listItems = listItems;
		notifyDataSetChanged();
	}

	public SubCommentAdapter(Context context, List<Comment.SecondComment> listItems) {
		activity = (MainActivity) context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.listItems = listItems;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();

			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(R.layout.listitem_subcomment, null);
			holder.title = (TextView) convertView.findViewById(R.id.comment_title);
			holder.connent = (TextView) convertView.findViewById(R.id.comment_textcontent);
			holder.imagezuozhe = (ImageView) convertView.findViewById(R.id.comment_imagezuozhe);
			holder.time = (TextView) convertView.findViewById(R.id.comment_time);
			holder.good = (TextView) convertView.findViewById(R.id.comment_good);
			holder.goodImage = (ImageView) convertView.findViewById(R.id.comment_good_image);

			// 设置控件集到convertView
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();

		}
		final Comment.SecondComment comment = listItems.get(position);
		if (holder.imageRequest != null) {
			holder.imageRequest.cancelRequest();
		}
		// 设置标题和内容
		holder.title.setText(comment.getName());
		holder.connent.setText(comment.getContent());
		// 点赞数量
		holder.good.setText(String.valueOf(comment.getPositive()));
		// 生成时间
		holder.time.setText(StringUtils.dateDiff(comment.getPub_time()));

		// The button's tag and content description let the click handler find the count view and
		// comment id with nothing but the clicked view.
		holder.goodImage.setTag(holder.good);
		holder.goodImage.setContentDescription(String.valueOf(comment.getComment_id()));
		// Comments already recorded by LoginUtils show as selected with no listener; clearing it
		// matters because a recycled row may still hold the listener of an earlier, unvoted
		// comment.
		if (LoginUtils.haveComment(comment.getComment_id())) {
			holder.goodImage.setSelected(true);
			holder.goodImage.setOnClickListener(null);
		} else {
			holder.goodImage.setSelected(false);
			holder.goodImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without a login only a toast is shown; nothing is sent or recorded.
					if (!LoginUtils.real()) {
						activity.toastText("请先登录");
					} else {
						changegood = (TextView) v.getTag();
						// The button is selected, loses its listener as on a bind, and the id is
						// recorded before any reply comes back. A failed request does not undo either.
						v.setSelected(true);
						v.setOnClickListener(null);
						Map<String, String> map = new HashMap<String, String>();
						map.put("user", String.valueOf(LoginUtils.userId));
						map.put("token", LoginUtils.token);
						// Posts user and token as form fields to POSITIVEURL plus the id and a
						// slash, e.g. id 42 gives POSITIVEURL + "42/"; replies go to the shared
						// listeners below.
						activity.executeRequest(new GsonRequest<Comment.CommentGoodRequestData>(Request.Method.POST, DataConest.POSITIVEURL
								+ v.getContentDescription() + "/", Comment.CommentGoodRequestData.class, null, map,
								commentGetListener, errorListener));
						// The id is parsed back from the content description set at bind time, so
						// later binds of this comment render it as already voted.
						LoginUtils.addComment(Integer.valueOf(v.getContentDescription().toString()));
					}
				}
			});
		}

		return convertView;
	}

	Response.Listener<Comment.CommentGoodRequestData> commentGetListener =

	new Response.Listener<Comment.CommentGoodRequestData>() {

		@Override
		public void onResponse(final Comment.CommentGoodRequestData response) {
			// doInBackground does no work; the task only moves reply handling into onPostExecute
			// on the main thread.
			TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object... params) {

					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					// On success the server's count replaces the shown one; otherwise its message
					// is toasted and the count view keeps its old text while the button stays
					// selected.
					if (response.success) {
						goodnumber = response.positive;
						// The message carries an empty bundle and only signals the handler, which
						// reads the count and target view from the fields.
						Message msg = new Message();
						Bundle bundle = new Bundle();
						msg.setData(bundle);
						changegoodthandler.sendMessage(msg);
					} else
						activity.toastText(response.msg);

					super.onPostExecute(result);
				}
			});
		}
	};
	/**
	 * Handler() binds to the Looper of the thread that builds the adapter, so the adapter must be
	 * built on the main thread for handleMessage to touch views.
	 */
	Handler changegoodthandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			changegood.setText(String.valueOf(goodnumber));
		};
	};

	Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Failures are only logged and toasted through the application context; the selected
			// state and recorded id from the click remain.
			CLog.e("loginu " + error.toString());
			Toast.makeText(App.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
		}
	};

	static class Holder {
		TextView title;
		ImageView imagezuozhe;
		TextView connent;
		TextView time;
		TextView good;
		ImageView goodImage;
		public ImageLoader.ImageContainer imageRequest;
	}
}
