package com.selbetix.app.mobel;

import android.database.Cursor;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A top-level comment with its replies; field names are the server's JSON keys, and the whole
 * object is the JSON the comment table keeps in others.
 */
public class Comment extends BaseModel {

	/**
	 * Gson fills these from the answer's comment_list and num keys.
	 */
	public static class CommentRequestData {
		public ArrayList<Comment> comment_list;
		public int num;
	}

	public static class CommentGoodRequestData {
		public boolean success;
		public int positive;
		public String msg;
	}

	/**
	 * A reply inside second_comments; it has no avatar and no replies of its own.
	 */
	public static class SecondComment {
		private String name;
		private String content;
		private int positive;
		private String pub_time;
		private int comment_id;

		public String getName() {
			return name;
		}

		public String getContent() {
			return content;
		}

		public int getPositive() {
			return positive;
		}

		public String getPub_time() {
			return pub_time;
		}

		public int getComment_id() {
			return comment_id;
		}
	}

	private int comment_id;
	private String user_avatar_url;
	private String name;
	private String content;
	private int positive;
	private String pub_time;
	private int pub_mktime;
	/**
	 * Null when the server omits the key, not an empty list.
	 */
	private List<SecondComment> second_comments;

	public int getComment_id() {
		return comment_id;
	}

	public String getUser_avatar_url() {
		return user_avatar_url;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public int getPositive() {
		return positive;
	}

	public String getPub_time() {
		return pub_time;
	}

	public int getPub_mktime() {
		return pub_mktime;
	}

	public List<SecondComment> getSecond_comments() {
		return second_comments;
	}

	/**
	 * Reads the others column; Gson gives null for a null column value.
	 */
	public static Comment fromCursor(Cursor c) {
		String json = c.getString(c.getColumnIndex("others"));
		return new Gson().fromJson(json, Comment.class);
	}
}
