package com.selbetix.app.mobel;

import android.database.Cursor;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * One feed item; field names are the server's JSON keys, and the whole object is the JSON the
 * feed tables keep in others.
 */
public class TouTiao extends BaseModel {

	/**
	 * Body of the feed list answer, read from the flows_list key.
	 */
	public static class TouTiaoRequestData {
		public ArrayList<TouTiao> flows_list;
	}

	/**
	 * Body of the sticky answer, read from flows_sticky_list; its items have the same shape.
	 */
	public static class TouTiaoHotRequestData {
		public ArrayList<TouTiao> flows_sticky_list;
	}

	/**
	 * Video of an item: cid names it at the video host, cover is a path under HOST.
	 */
	public static class VideoArg {
		private String cid;
		private String cover;
		/**
		 * Kept as the server's string, not as a number.
		 */
		private String duration;

		public String getCid() {
			return cid;
		}

		public String getCover() {
			return cover;
		}

		public String getDuration() {
			return duration;
		}
	}

	private int flow_id;
	private String title;
	private String show_type;
	private String pub_time;
	private int pub_mktime;
	private int comment_num;
	/**
	 * Null when the server omits pics, not just empty.
	 */
	private List<String> pics;
	/**
	 * Both nested objects are null when their key is absent, so check before use.
	 */
	private User user_info;
	private VideoArg video_arg;

	public int getFlow_id() {
		return flow_id;
	}

	public void setFlow_id(int flow_id) {
		this.flow_id = flow_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getShow_type() {
		return show_type;
	}

	public void setShow_type(String show_type) {
		this.show_type = show_type;
	}

	public String getPub_time() {
		return pub_time;
	}

	public void setPub_time(String pub_time) {
		this.pub_time = pub_time;
	}

	public int getPub_mktime() {
		return pub_mktime;
	}

	public void setPub_mktime(int pub_mktime) {
		this.pub_mktime = pub_mktime;
	}

	public int getComment_num() {
		return comment_num;
	}

	public void setComment_num(int comment_num) {
		this.comment_num = comment_num;
	}

	public List<String> getPics() {
		return pics;
	}

	public void setPics(ArrayList<String> pics) {
		this.pics = pics;
	}

	public User getUser_info() {
		return user_info;
	}

	public void setUser_info(User user_info) {
		this.user_info = user_info;
	}

	public VideoArg getVideo_arg() {
		return video_arg;
	}

	public void setVideo_arg(VideoArg video_arg) {
		this.video_arg = video_arg;
	}

	/**
	 * Reads the others column; Gson gives null for a null column value.
	 */
	public static TouTiao fromCursor(Cursor c) {
		String json = c.getString(c.getColumnIndex("others"));
		return new Gson().fromJson(json, TouTiao.class);
	}
}
