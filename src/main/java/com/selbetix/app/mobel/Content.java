/*
 * Models a full article as received, with its body, tags, columns, related articles and author,
 * and can turn itself into the lighter TouTiao list item.
 */
package com.selbetix.app.mobel;

import java.util.ArrayList;

public class Content extends BaseModel {
	/**
	 * pub_time is kept as text, while pub_mktime is the int that the local caches use as a row
	 * key.
	 */
	private String pub_time;
	private int comment_num;
	/**
	 * Related articles reuse the TouTiao list-item model.
	 */
	private ArrayList<TouTiao> flow_related_list;
	private String content;
	private ArrayList<String> column_list;
	private String title;
	private String tags;
	private User user_info;
	private String head_img;
	private String show_type;
	private int pub_mktime;

	/**
	 * Copies the title, both times, the comment count and the author, and always sets show_type to
	 * "0". Builds a one-picture list from the head image when arg is null; otherwise it uses the
	 * video's cover and attaches the video. The body, tags, column_list, related articles and this
	 * object's own show_type are not carried over.
	 */
	public TouTiao getTouTiao(TouTiao.VideoArg arg) {
		TouTiao arts = new TouTiao();
		arts.setComment_num(comment_num);
		arts.setTitle(title);
		arts.setPub_mktime(pub_mktime);
		arts.setPub_time(pub_time);
		arts.setShow_type("0");
		arts.setUser_info(user_info);
		ArrayList<String> pics = new ArrayList<String>();
		if (arg == null) {
			pics.add(getHead_img());
		} else {
			arts.setVideo_arg(arg);
			pics.add(arg.getCover());
		}
		arts.setPics(pics);
		return arts;
	}

	public String getShow_type() {
		return show_type;
	}

	public void setShow_type(String show_type) {
		this.show_type = show_type;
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

	public ArrayList<TouTiao> getFlow_related_list() {
		return flow_related_list;
	}

	public void setFlow_related_list(ArrayList<TouTiao> flow_related_list) {
		this.flow_related_list = flow_related_list;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public User getUser_info() {
		return user_info;
	}

	public void setUser_info(User user_info) {
		this.user_info = user_info;
	}

	public String getHead_img() {
		return head_img;
	}

	public void setHead_img(String head_img) {
		this.head_img = head_img;
	}

	public String getPub_time() {
		return pub_time;
	}

	public void setPub_time(String pub_time) {
		this.pub_time = pub_time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ArrayList<String> getColumn_list() {
		return column_list;
	}

	public void setColumn_list(ArrayList<String> column_list) {
		this.column_list = column_list;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
