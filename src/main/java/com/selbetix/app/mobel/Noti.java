/*
 * Carries a notification's ids, code, publish time and an optional video in the same form TouTiao
 * uses; it only holds data and turns into JSON through the inherited toJson.
 */
package com.selbetix.app.mobel;

public class Noti extends BaseModel {
	private int comment_id;

	private TouTiao.VideoArg video;
	private int id;
	private int pub_mktime;
	private int code;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public TouTiao.VideoArg getVideo() {
		return video;
	}

	public void setVideo(TouTiao.VideoArg video) {
		this.video = video;
	}

	public int getPub_mktime() {
		return pub_mktime;
	}

	public void setPub_mktime(int pub_mktime) {
		this.pub_mktime = pub_mktime;
	}

	public int getComment_id() {
		return comment_id;
	}

	public void setComment_id(int comment_id) {
		this.comment_id = comment_id;
	}

}
