/*
 * Models a user profile and the reply shapes that carry it, which Gson fills from JSON by field
 * name. fromCursor reverses BaseModel.toJson by reading a cached row's payload back into a User.
 * Any row passed to it must therefore hold user JSON in a column named others. The nested classes
 * only hold fields.
 */
package com.selbetix.app.mobel;

import android.database.Cursor;

import com.google.gson.Gson;

import java.util.ArrayList;

public class User extends BaseModel {

	public static class UserUploadRequestData {
		public boolean success;
		public String msg;
		public String url;

	}

	/**
	 * Pairs tag texts with user ids, and extends BaseModel so it can be turned into JSON with
	 * toJson.
	 */
	public static class UpInterest extends BaseModel {
		public ArrayList<String> tag_list;
		public ArrayList<Integer> user_list;
	}

	public static class UserSendingRequestData {
		public boolean success;
		public String msg;
		public int comment_num;

	}

	public static class UserExtraRequestData {
		public boolean success;
		public User user_info;
		public String msg;
		public int version;
	}

	/**
	 * Login reply whose lists have the same element types that the subscription helper's bulk
	 * inserts take: users, articles, tag strings and comment ids.
	 */
	public static class UserRequestData {
		public boolean success;
		public String token;
		public User user_info;
		public ArrayList<String> tag_list;
		public int user;
		public ArrayList<Integer> comment_positive_list;
		public String msg;
		public ArrayList<TouTiao> coll_list;
		public ArrayList<User> subs_list;
	}

	public static class UserRegistData {
		public boolean success;
		public String token;
		public User user_info;
		public ArrayList<String> tag_list;
		public int user;
		public String msg;
		public ArrayList<Integer> comment_positive_list;
		public ArrayList<TouTiao> coll_list;
		public ArrayList<User> subs_list;
	}

	private String user_description;
	private String user_avatar_url;
	private String user_name;
	private int user_id;

	public String getUser_description() {
		return user_description;
	}

	public void setUser_description(String user_description) {
		this.user_description = user_description;
	}

	public String getUser_avatar_url() {
		return user_avatar_url;
	}

	public void setUser_avatar_url(String user_avatar_url) {
		this.user_avatar_url = user_avatar_url;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	/**
	 * Looks the column up by the literal name others, the same name the data helpers use for the
	 * payload, and parses it with a new Gson instance.
	 */
	public static User fromCursor(Cursor c) {
		String json = c.getString(c.getColumnIndex("others"));
		Gson gson = new Gson();
		return gson.fromJson(json, User.class);
	}

	/**
	 * This is a non-static inner class, so creating one with new needs an enclosing User instance.
	 * It holds the update version details, a download link and a code.
	 */
	public class Update extends BaseModel {
		private String min_version;
		private String version;
		private String message;
		private String down_link;
		private int code;

		public String getMin_version() {
			return min_version;
		}

		public void setMin_version(String min_version) {
			this.min_version = min_version;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getDown_link() {
			return down_link;
		}

		public void setDown_link(String down_link) {
			this.down_link = down_link;
		}

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

	}
}
