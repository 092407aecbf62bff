/*
 * Holds the app's image storage path and server endpoint URLs as static strings, all computed once
 * in the static initializer when the class loads. The image folder depends on whether external
 * storage is mounted at that moment. Every endpoint is HOST or HOSTHTTPS followed by a fixed api
 * path.
 */
package com.selbetix.app.data;

import android.os.Environment;

public class DataConest {

	public static String SDPATH;
	public static String IMGSAVE;

	public static String HOST;
	public static String HOSTHTTPS;
	public static String TOUTIAO;
	public static String SHIPING;
	public static String ALLLIST;
	public static String ALLHOTLIST;
	public static String COMMENDLIST;
	public static String COMMENDHOTLIST;
	public static String VIDEOCOMMENDLIST;
	public static String SCHEMA;
	public static String IMAGEPATTERN;

	public static String CONTENT;
	public static String COMMENT;

	public static String URLREGISTER;
	public static String URLLOGIN;
	public static String URLGETUSER;
	public static String URLUSER;
	public static String SHAREURL;
	public static String URLSEARCH;
	public static String COMMENTURL;
	public static String SECONDCOMMENTURL;
	public static String POSITIVEURL;
	public static String URLIMAGEUPLOAD;
	public static String URLCOLL;
	public static String URLUNCOLL;
	public static String URLUNSUBS;
	public static String URLSUBS;
	public static String URLDDUNTAG;
	public static String URLDDTAG;
	public static String URLTAG;
	public static String URLINTEREST; // 标签
	public static String URLMORE; // 详情相关新闻
	public static String URLUPDATEJSONMAIN; // 更新soft
	public static String URLIMAGEUP;

	static {
		// If storage is not mounted, SDPATH is empty and IMGSAVE becomes "/pujia/img/" at the
		// filesystem root.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			SDPATH = Environment.getExternalStorageDirectory().toString();
		} else {
			SDPATH = "";
		}
		IMGSAVE = SDPATH + "/pujia/img/";

		// All endpoints derive from these two bases; the system property selbetix.host, when set
		// before class load, replaces both.
		HOST = System.getProperty("selbetix.host", "http://www.newsfeed.example/");
		HOSTHTTPS = System.getProperty("selbetix.host", "https://www.newsfeed.example/");
		TOUTIAO = HOST + "api/index_referral/";
		SHIPING = HOST + "api/flow_list/%E8%A7%86%E9%A2%91/";

		ALLLIST = HOST + "api/flow_list/";
		ALLHOTLIST = HOST + "api/flows_sticky_list/";
		COMMENDLIST = HOST + "api/commend/%E9%A6%96%E9%A1%B5/";
		COMMENDHOTLIST = HOST + "api/flows_sticky_list/";
		VIDEOCOMMENDLIST = HOST + "api/commend/%E8%A7%86%E9%A2%91/";
		SCHEMA = HOST + "api/schema/";
		// Matches image links: an http or https URL without whitespace or '?', or a /static/upload
		// or /static/uploads path. These are followed by one character of any kind, since the dot
		// is unescaped, and an image extension.
		IMAGEPATTERN = "(((http[s]?://?[^ \\f\\n\\r\\t\\?]*)|(/static/upload[s]?/[\\w]*)).(jpg|jpeg|gif|png|bmp))";

		CONTENT = HOST + "api/flowinfo/";
		COMMENT = HOST + "api/comment_list/";

		// The account, user, search, avatar and share endpoints are built on HOSTHTTPS; the others
		// in this block use HOST.
		URLREGISTER = HOSTHTTPS + "api/register/";
		URLLOGIN = HOSTHTTPS + "api/token/new.json";
		URLGETUSER = HOSTHTTPS + "api/user_info/";
		URLUSER = HOSTHTTPS + "api/author/";
		URLSEARCH = HOSTHTTPS + "api/search/";
		COMMENTURL = HOST + "api/post_comment/";
		SECONDCOMMENTURL = HOST + "api/second_comment_list/";
		POSITIVEURL = HOST + "api/positive/";
		URLIMAGEUPLOAD = HOST + "api/upload/";
		URLCOLL = HOST + "api/coll/";
		URLUNCOLL = HOST + "api/uncoll/";
		URLUNSUBS = HOST + "api/unsubs/";
		URLSUBS = HOST + "api/subs/";
		URLDDUNTAG = HOST + "api/unsubs_tag/";
		URLDDTAG = HOST + "api/subs_tag/";
		URLTAG = HOST + "api/flow_list_tag/";
		URLINTEREST = HOST + "api/interest/";
		URLMORE = HOST + "api/flow_related_list/";
		URLUPDATEJSONMAIN = HOST + "api/check_update/";
		URLIMAGEUP = HOSTHTTPS + "api/change_avatar/";
		SHAREURL = HOSTHTTPS + "flow/";
	}
}
