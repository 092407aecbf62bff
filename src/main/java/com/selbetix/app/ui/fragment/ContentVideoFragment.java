/*
 * Shows one video content page: a header with an inline video player, the article body, author
 * card, tags and related items, followed by a paged comment list. onCreateView builds the header,
 * starts video setup and the comment loader, and requests the content, whose arrival drives
 * handler to fill the page and wire the buttons in setButtonListen. Playback waits for two
 * parallel requests, the play URL and the gzip-style danmu file; each sets its flag under a lock
 * on the fragment, and the second to finish calls wifiread, which only posts to a handler. Comment
 * pages are fetched one at a time under the doingnext guard, written into CommentDataHelper and
 * shown through loader 0, while mMaxId and mSinceId hold the newest and oldest timestamps seen for
 * paging.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.CommentDataHelper;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.mobel.Bilibili;
import com.selbetix.app.mobel.Bilibili.BilibiliRequestData;
import com.selbetix.app.mobel.Comment;
import com.selbetix.app.mobel.Comment.CommentRequestData;
import com.selbetix.app.mobel.Content;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.mobel.User.UserSendingRequestData;
import com.selbetix.app.tool.image.ImageCacheManager;
import com.selbetix.app.tool.player.AndroidMediaController;
import com.selbetix.app.tool.player.IjkVideoView;
import com.selbetix.app.tool.player.MediaPlayerService;
import com.selbetix.app.tool.share.ShareObject;
import com.selbetix.app.tool.web.ByteArrayRequest;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.tool.web.LylHtmlView;
import com.selbetix.app.ui.adapter.CardsAnimationAdapter;
import com.selbetix.app.ui.adapter.CommentAdapter;
import com.selbetix.app.ui.adapter.TuiJianAdapter;
import com.selbetix.app.ui.dialog.MessageDialog;
import com.selbetix.app.ui.dialog.ShareDialog;
import com.selbetix.app.ui.listview.CommentLoadingListView;
import com.selbetix.app.ui.listview.NoScrollListView;
import com.selbetix.app.ui.listview.WordWrapView;
import com.selbetix.app.ui.view.CommentLoadingFooter.State;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.LoginUtils;
import com.selbetix.app.util.SecretUtils;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.TaskUtils;
import com.selbetix.app.util.VideoUtils;
import com.selbetix.app.util.ViewUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Implements the loader callbacks so that comment rows stored by CommentDataHelper for touTiaoid
 * reach CommentAdapter through loader id 0 created in readData.
 */
public class ContentVideoFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	MainActivity activity;
	ImageView imageBran;
	LinearLayout content;
	TextView title;
	TextView textUser;
	TextView videotitle;
	TextView videoshijian;
	TextView shijian;
	WordWrapView wordWrapView;
	private NoScrollListView tuijianlistView;
	TuiJianAdapter tuiJianAdapter;
	private AndroidMediaController mMediaController;
	/**
	 * Opaque grey placeholder (alpha 255, red, green and blue 201), used as both the loading and
	 * the error image for the cover and the avatars.
	 */
	Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201,
			201, 201));
	LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	ImageView videoimage0;
	private IjkVideoView mVideoView;
	private String mVideoPath;
	private LinearLayout im;
	/**
	 * Set from VideoUtils.videoArg in readHeadView and read for the cover, the duration text and
	 * the cid that readvideo turns into a play URL.
	 */
	private TouTiao.VideoArg videoInfo;

	/**
	 * Content id copied from VideoUtils.contentID; it forms the content URL and the collect URLs,
	 * and readData copies it into touTiaoid for the comment thread.
	 */
	int id;
	ImageView loading;
	private TextView commentMessage;
	private ImageButton shareImageButton;
	private ImageButton coll;
	private ImageButton subs;
	private TextView commentnum;
	private RelativeLayout coommentR;
	/**
	 * Total comment count, written on background threads by the comment response and shown by
	 * reshcommenthandler on the main thread.
	 */
	int commentnum2;
	private FrameLayout videoFrame;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast means this fragment can only be attached to MainActivity; any other host throws
		// ClassCastException here.
		this.activity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_content_video, container,
				false);

		// The spinner keeps running until handler hides it when content arrives, or until the
		// content request fails.
		loading = (ImageView) view.findViewById(R.id.blank_loading);
		loading.setImageResource(R.anim.shuaxin);
		AnimationDrawable _animaition = (AnimationDrawable) loading
				.getDrawable();
		_animaition.start();
		// Must be read before readData, which copies id into touTiaoid and builds the comment URL
		// from it.
		id = VideoUtils.contentID;
		listView = (CommentLoadingListView) view
				.findViewById(R.id.blank_scroll);
		// readHeadView has to run before readViedoView because it assigns videoInfo and
		// mMediaController, which video setup reads at once.
		listView.addHeaderView(readHeadView(inflater), null, false);
		// Starts the video setup right away, in parallel with the content request below.
		readViedoView(view);
		readData();
		im = (LinearLayout) view.findViewById(R.id.image_back);
		shareImageButton = (ImageButton) view.findViewById(R.id.share_back);
		im.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
		ImageButton imb=(ImageButton) view.findViewById(R.id.imagebutton_back);
		imb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
		// The request URL is DataConest.CONTENT followed by the id; a successful reply goes
		// through responseListener, which hands it to handler.
		executeRequest(new GsonRequest<Content>(DataConest.CONTENT + id,
				Content.class, responseListener(), new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed load stops the loading animation; errorListener logs and shows the error.
						loading.setVisibility(View.GONE);
						errorListener.onErrorResponse(error);
					}
				}));
		// 评论
		commentMessage = (TextView) view.findViewById(R.id.comment_message);
		// Only a logged-in user gets this hint; loginhandler, registered below, repeats the same
		// check after a later login.
		if (LoginUtils.real()) {
			commentMessage.setHint("写评论");
		}
		coll = (ImageButton) view.findViewById(R.id.lyl_love);
		subs = (ImageButton) view.findViewById(R.id.lyl_like);
		// Gives the activity loginhandler so a login completed elsewhere can update the comment
		// hint on this page.
		activity.setZihandle(loginhandler);
		coommentR = (RelativeLayout) view.findViewById(R.id.comment_button);
		commentnum = (TextView) view.findViewById(R.id.comment_textnum);
		activity.setZihandle(loginhandler);
		// The list stays hidden until handler makes it visible once the content has arrived.
		listView.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Called only from handler after mContent is set, because the subscribe and share listeners
	 * dereference mContent and lylhtml.
	 */
	private void setButtonListen() {
		coommentR.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Position 0 is the header added in onCreateView, so selecting position 1 scrolls
				// to the first row after it.
				if (listView != null && listView.getCount() > 1) {
					listView.setSelection(1);
				}
			}
		});
		commentMessage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A guest is sent to LoginFragment; a logged-in user gets a bottom comment dialog
				// that is given touTiaoid and mainhandler, and any message mainhandler receives
				// refreshes the count and fetches newer comments.
				if (!LoginUtils.real()) {
					activity.changeto5(new LoginFragment(),
							MainActivity.MainLoginFragmentString, true);
				} else {
					MessageDialog dialog = new MessageDialog(activity,
							R.style.MyDialog, touTiaoid, "", mainhandler);
					dialog.show();
					// Window attributes are changed after show, pinning the dialog to the bottom
					// edge at full screen width.
					Window w = dialog.getWindow();
					w.setGravity(Gravity.BOTTOM);
					LayoutParams lp = w.getAttributes();
					lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
					w.setAttributes(lp);
				}
			}
		});
		// Selected means subscribed to the author; a logged-in user posts user and token to the
		// unsubscribe or subscribe URL built from the author id plus a slash, while a guest only
		// gets a toast.
		subs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (subs.isSelected()) {
					if (LoginUtils.real()) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("user", String.valueOf(LoginUtils.userId));
						map.put("token", LoginUtils.token);
						activity.executeRequest(new GsonRequest<UserSendingRequestData>(
								Method.POST, DataConest.URLUNSUBS
										+ mContent.getUser_info().getUser_id()
										+ "/", UserSendingRequestData.class,
								null, map, resLoginListener, errorListener));
					} else {
						activity.toastText("已经取消订阅 为了更好体验请登录");
					}

					// The local like store and the button text change at once, for guests too,
					// without waiting for the server reply.
					LoginUtils.delLike(mContent.getUser_info());
					subs.setSelected(false);
					tagButton.setText("关注");
				} else {
					if (LoginUtils.real()) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("user", String.valueOf(LoginUtils.userId));
						map.put("token", LoginUtils.token);
						activity.executeRequest(new GsonRequest<UserSendingRequestData>(
								Method.POST, DataConest.URLSUBS
										+ mContent.getUser_info().getUser_id()
										+ "/", UserSendingRequestData.class,
								null, map, resLoginListener, errorListener));
					} else {
						activity.toastText("已经订阅 为了更好体验请登录");
					}

					LoginUtils.setLike(mContent.getUser_info());
					subs.setSelected(true);
					tagButton.setText("已关注");
				}
			}
		});
		// Same toggle pattern as subs, for collecting this content; the URL ends with the content
		// id plus a slash.
		coll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (coll.isSelected()) {
					if (LoginUtils.real()) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("user", String.valueOf(LoginUtils.userId));
						map.put("token", LoginUtils.token);
						activity.executeRequest(new GsonRequest<UserSendingRequestData>(
								Method.POST, DataConest.URLUNCOLL + id + "/",
								UserSendingRequestData.class, null, map,
								resLoginListener, errorListener));
					} else {
						activity.toastText("已经取消收藏 为了更好体验请登录");
					}

					// Removal always goes through the current StringUtils.toutiao item, whatever
					// branch was used when it was collected.
					LoginUtils.delLove(StringUtils.toutiao);
					coll.setSelected(false);
				} else {
					if (LoginUtils.real()) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("user", String.valueOf(LoginUtils.userId));
						map.put("token", LoginUtils.token);
						activity.executeRequest(new GsonRequest<UserSendingRequestData>(
								Method.POST, DataConest.URLCOLL + id + "/",
								UserSendingRequestData.class, null, map,
								resLoginListener, errorListener));
					} else {
						activity.toastText("已经收藏 为了更好体验请登录");
					}

					// When the current feed item has no show_type, a TouTiao is built from
					// mContent and videoInfo and stored instead of the feed item.
					if (StringUtils.toutiao.getShow_type() == null) {
						LoginUtils.setLove(mContent.getTouTiao(videoInfo));
					} else {
						LoginUtils.setLove(StringUtils.toutiao);
					}
					coll.setSelected(true);
				}
			}
		});
		shareImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The share object takes the content, its id, the cover URL on DataConest.HOST and
				// the rendered body text from lylhtml.
				ShareDialog dialog = new ShareDialog(activity, R.style.MyDialog,
						ShareObject.createFrom(mContent, id, DataConest.HOST
								+ videoInfo.getCover(),
								lylhtml.getSpanned()));
				dialog.show();
				Window w = dialog.getWindow();
				w.setGravity(Gravity.BOTTOM);
				LayoutParams lp = w.getAttributes();
				lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
				w.setAttributes(lp);
			}
		});
	}

	/**
	 * Estimates the scroll offset as if every row had the height of the first visible child;
	 * returns 0 when the list has no children.
	 */
	public int getScrollY() {
		int scrollY = 0;
		View c = listView.getChildAt(0);
		if (c != null) {
			int firstVisiblePosition = listView.getFirstVisiblePosition();
			int top = c.getTop();
			// Example: first visible position 3, child height 100 and child top -40 give 40 + 300
			// = 340.
			scrollY = -top + c.getHeight() * firstVisiblePosition;
		}
		return scrollY;
	}

	/**
	 * Shared by the subscribe, collect and follow requests; the empty background step only moves
	 * the reply handling into onPostExecute on the main thread.
	 */
	Response.Listener<UserSendingRequestData> resLoginListener = new Response.Listener<UserSendingRequestData>() {
		@Override
		public void onResponse(final UserSendingRequestData response) {

			TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Object o) {
					// On success the comment box is cleared and mainhandler gets an empty bundle,
					// so it reads its default count of 0 before refreshing the comments.
					if (response.success) {
						commentMessage.setText("");
						activity.toastText(response.msg);
						Message msg = new Message();
						Bundle data = new Bundle();
						msg.setData(data);
						mainhandler.sendMessage(msg);
					} else {
						activity.toastText(response.msg);
					}
					super.onPostExecute(o);
				}
			});
		}
	};

	// 加入错误回复
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		// Used for user actions and as part of the content error path; it only logs and toasts,
		// unlike errorListener(), which also resets comment paging.
		@Override
		public void onErrorResponse(VolleyError error) {
			CLog.e("loginu " + error.toString());
			Toast.makeText(App.getContext(), error.toString(),
					Toast.LENGTH_SHORT).show();
		}
	};
	TextView textMoreView;
	LinearLayout tui1;
	LinearLayout tui2;

	LinearLayout taglinear;
	ImageView tagImage;
	TextView tagButton;
	TextView tagTitle;
	TextView tagContent;
	/**
	 * Inflated without a parent because it becomes the list header; the views found here are
	 * filled later by handler.
	 */
	private View readHeadView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.listview_head_video, null);
		content = (LinearLayout) view.findViewById(R.id.blank_content);
		// videoInfo must be set here, before readViedoView reads its cover, duration and cid.
		videoInfo = VideoUtils.videoArg;
		imageBran = (ImageView) view.findViewById(R.id.image_bran);
		title = (TextView) view.findViewById(R.id.title_content);
		textUser = (TextView) view.findViewById(R.id.text_user);
		// A single controller is shared by every IjkVideoView that readvideo builds for this page.
		mMediaController = new AndroidMediaController(activity, false);

		shijian = (TextView) view.findViewById(R.id.title_time);
		// 标签
		tagImage = (ImageView) view.findViewById(R.id.biaoqian_image);
		tagTitle = (TextView) view.findViewById(R.id.biaoqian_title);
		tagContent = (TextView) view.findViewById(R.id.biaoqian_content);
		tagButton = (TextView) view.findViewById(R.id.biaoqian_button);
		
		wordWrapView = (WordWrapView) view.findViewById(R.id.tag_wordwrap);
		// 推荐内容
		tuijianlistView = (NoScrollListView) view
				.findViewById(R.id.tuijian_listview);
		tui1 = (LinearLayout) view.findViewById(R.id.tujian_line1);
		tui2 = (LinearLayout) view.findViewById(R.id.tujian_line2);
		taglinear = (LinearLayout) view.findViewById(R.id.biaoqian_guanzhu);
		textMoreView = (TextView) view.findViewById(R.id.textview_more);
		return view;
	}
	/**
	 * Binds the duration and cover in the video frame, then replaces the frame's contents with a
	 * player at once.
	 */
	void readViedoView(View view){
		videoFrame = (FrameLayout) view.findViewById(R.id.frame);
		// Gives VideoUtils the frame and its first four children before removeAllViews clears
		// them.
		VideoUtils.ancherFrame(videoFrame,videoFrame.getChildAt(0),videoFrame.getChildAt(1),videoFrame.getChildAt(2),videoFrame.getChildAt(3));
		videoshijian = (TextView) view.findViewById(R.id.toutiao_textview);

		videotitle = (TextView) view.findViewById(R.id.toutiao_texttitle);
		videoimage0 = (ImageView) view.findViewById(R.id.toutiao_image0);
		// The cover loads only when a path exists; the duration is set whether or not it is null.
		if (videoInfo.getCover() != null) {
			ImageCacheManager
					.loadImage(
							DataConest.HOST + videoInfo.getCover(),
							ImageCacheManager.getImageListener(videoimage0,
									mDefaultImageDrawable, mDefaultImageDrawable,
									1));
		}
		videoshijian.setText(videoInfo.getDuration());
		// Clicking the cover registers the cover's parent frame and its children with VideoUtils
		// again, clears the frame and builds a fresh player in it.
		OnClickListener clickListenImage = new OnClickListener() {
			@Override
			public void onClick(View v) {
				videoFrame = ((FrameLayout) v.getParent());
				VideoUtils.ancherFrame(videoFrame,videoFrame.getChildAt(0),videoFrame.getChildAt(1),videoFrame.getChildAt(2),videoFrame.getChildAt(3));
				videoFrame.removeAllViews();
				readvideo();
			}
		};
		videoimage0.setOnClickListener(clickListenImage);
		// Player setup starts on opening the page, without waiting for a click on the cover.
		videoFrame.removeAllViews();
		readvideo();
	}

	/**
	 * Builds a new player view each call; with no existing player in MediaPlayerService it fetches
	 * the play URL and danmu, otherwise it resumes the existing player in the background.
	 */
	private void readvideo() {
		mVideoView = new IjkVideoView(activity);
		mVideoView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mVideoView.setForegroundGravity(Gravity.CENTER);
		mVideoView.setMediaController(mMediaController);
		// Applies the activity's current full-screen setting to the new view.
		mVideoView.setFull(activity.getChangeVideoFull(), false);
		mVideoPath = videoInfo.getCid();
		// Both flags are cleared before the two requests go out, so wifiread runs only after both
		// have answered this round.
		if (MediaPlayerService.getMediaPlayer() == null) {
			danmuover = false;
			mp4over = false;
			CLog.d("http://interface.bilibili.com/playurl?"
					+ SecretUtils.getUrl(mVideoPath));

			// The play URL is the fixed endpoint followed by SecretUtils.getUrl applied to the
			// cid.
			executeRequest(new GsonRequest<Bilibili.BilibiliRequestData>(
					"http://interface.bilibili.com/playurl?"
							+ SecretUtils.getUrl(mVideoPath),
					Bilibili.BilibiliRequestData.class,
					videoresponseListener(), errorListener()));
			// The danmu file is fetched by cid as raw bytes so it can be inflated here.
			executeRequest(new ByteArrayRequest("http://comment.bilibili.com/"
					+ mVideoPath + ".xml",
					new Response.Listener<ByteArrayInputStream>() {
						@Override
						public void onResponse(ByteArrayInputStream response) {
							// The danmu body is raw deflate data with no zlib header, which is why
							// the Inflater is built with nowrap set to true. Closing the stream
							// does not end an Inflater passed in, so it is ended here.
							Inflater inflater = new Inflater(true);
							InflaterInputStream stream = new InflaterInputStream(
									response, inflater);
							// The decoded danmu text is left in VideoUtils.baseDanmu for the
							// player.
							VideoUtils.baseDanmu = StringUtils
									.getStrFromInputSteam(stream);
							inflater.end();
							// Locking on the fragment makes the flag set and check atomic against
							// the play-URL callback, so whichever finishes second starts wifiread.
							synchronized (ContentVideoFragment.this) {
								danmuover = true;
								if (mp4over) {
									wifiread();
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							CLog.e("xml" + mVideoPath + ".xml" + " error"
									+ error.getMessage());
							error.printStackTrace();
							// A video without its danmu still plays.
							synchronized (ContentVideoFragment.this) {
								danmuover = true;
								if (mp4over) {
									wifiread();
								}
							}
						}
					}));
		} else {
			// An existing player is reattached to this view and started without any network
			// request.
			mVideoView.readBackgroud();
			VideoUtils.videoView = mVideoView;
			mVideoView.start();
			mMediaController.playing = true;
			mMediaController.updatePausePlay();
		}
		// Both branches add the new view to the frame that readViedoView or the cover click last
		// chose.
		videoFrame.addView(mVideoView);
	}

	/**
	 * danmuover is set when the danmu request succeeds or fails; mp4over only when a play-URL
	 * reply arrives.
	 */
	boolean danmuover = false;
	boolean mp4over = false;

	/**
	 * Resolves the play URL on a background thread and replaces the cid in mVideoPath with the
	 * playable address.
	 */
	private Response.Listener<BilibiliRequestData> videoresponseListener() {
		return new Response.Listener<BilibiliRequestData>() {
			@Override
			public void onResponse(final BilibiliRequestData response) {
				TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... params) {
						// A null reply leaves mp4over false, so this path never reaches wifiread.
						if (response != null) {
							if (response.durl == null) {
								mVideoPath = DataConest.HOST + "static/video404.mp4";
							} else {
								// Only the first durl entry is used; a missing durl list falls
								// back to the static placeholder video on DataConest.HOST.
								mVideoPath = response.durl.get(0).getUrl();
							}
							CLog.d(mVideoPath);
							// This runs on a background thread, so the flags are set and checked
							// under the same lock as in the danmu callbacks. wifiread only posts
							// handler messages, so the UI work still happens on the main thread.
							synchronized (ContentVideoFragment.this) {
								mp4over = true;
								if (danmuover) {
									wifiread();
								}
							}

						}
						return null;
					}
					@Override
					protected void onPostExecute(Object o) {
						super.onPostExecute(o);
					}
				});
			}
		};
	}

	/**
	 * Shows the mobile-data warning on the handler's thread, since wifiread is called from
	 * background threads.
	 */
	Handler wifihandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CLog.d("video start");
			new AlertDialog.Builder(activity)
					.setTitle("wifi提示")
					.setMessage("不使用wifi会扣流量的！")
					.setPositiveButton("54",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Accepting sets VideoUtils.yunwifi, so later calls to
									// wifiread skip this dialog and play directly.
									VideoUtils.yunwifi = true;
									Message msg = new Message();
									Bundle data = new Bundle();
									msg.setData(data);
									videohandler.sendMessage(msg);
								}
							})
					.setNegativeButton("返回",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Message msg = new Message();
									Bundle data = new Bundle();
									msg.setData(data);
									// Declining tears the player down instead of starting it.
									closshandler.sendMessage(msg);
								}
							}).show();

		}
	};
	/**
	 * Removes the video frame and releases the player through VideoUtils.
	 */
	Handler closshandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			VideoUtils.deleteFrame();
			VideoUtils.releasePlayer();
		}
	};
	/**
	 * Starts playback with mVideoPath, which by now holds the resolved play URL, and publishes
	 * this view as VideoUtils.videoView.
	 */
	Handler videohandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CLog.d("video start");
			// setVideoPath must come before start so the player has a source to open.
			mVideoView.setVideoPath(mVideoPath);
			mVideoView.start();
			VideoUtils.videoView = mVideoView;
			mMediaController.playing = true;
			mMediaController.updatePausePlay();
		}
	};

	/**
	 * Called from background threads, so it only posts empty messages and leaves all view work to
	 * the handlers.
	 */
	void wifiread() {
		// With App.zidong false the player is closed rather than started.
		if (!App.zidong) {
			Message msg = new Message();
			Bundle data = new Bundle();
			msg.setData(data);
			closshandler.sendMessage(msg);
		} else {
			// Off wifi and without earlier consent the user is asked first; otherwise playback
			// starts at once.
			if (!(VideoUtils.isWifi(activity)) && !VideoUtils.yunwifi) {
				Message msg = new Message();
				Bundle data = new Bundle();
				msg.setData(data);
				wifihandler.sendMessage(msg);
			} else {
				Message msg = new Message();
				Bundle data = new Bundle();
				msg.setData(data);
				videohandler.sendMessage(msg);
			}
		}
	}

	// 评论代码
	private int mMaxId = -1;
	/**
	 * Paging bounds in pub_mktime units: mMaxId is the newest time seen (-1 for none) and mSinceId
	 * the oldest (0 for none); for example, comments from 500 down to 300 give a next URL ending
	 * in ?since_time=300.
	 */
	private int mSinceId = 0;
	private String url;
	CommentLoadingListView listView;

	/**
	 * Sets up the comment list: thread id, URL, local table, loader and paging listener.
	 */
	private void readData() {

		touTiaoid = id;
		// Comment URL is DataConest.COMMENT plus the content id plus a slash; paging adds a
		// since_time or max_time query.
		url = DataConest.COMMENT + touTiaoid + "/";

		// The whole comment table is cleared before loading, so the first cursor normally comes
		// back empty and triggers the first network page.
		mDataHelper = new CommentDataHelper(App.getContext());
		// 万一数据乱
		mDataHelper.deleteAll();
		// 填adapter
		getLoaderManager().initLoader(0, null, this);
		// The adapter is wrapped in CardsAnimationAdapter, which needs the list to run its
		// animations.
		mAdapter = new CommentAdapter(getActivity(), listView);
		AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
		animationAdapter.setAbsListView(listView);
		listView.setAdapter(animationAdapter);
		// 加入加载更多功能
		listView.setLoadNext2Listener(new CommentLoadingListView.OnLoadNext2Listener() {
			@Override
			public boolean onLoadNext() {
				// The returned flag tells the list whether a request was actually started.
				return loadNextData();
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts the header count; the header itself gives a negative pos and is
				// ignored.
				int pos = position - listView.getHeaderViewsCount();
				if (pos >= 0) {
					Comment comment = mAdapter.getItem(position
							- listView.getHeaderViewsCount());
					CLog.i("oncitenclick " + comment.toJson());
					VideoUtils.comment=comment;
					activity.changeto5(new CommentFragment(),
							MainActivity.MainCommentFragmentString, true);
				}
			}
		});
	}

	/**
	 * Older page: asks for comments after the oldest timestamp seen, or the first page when
	 * mSinceId is still 0.
	 */
	private String getNextUrl() {
		return mSinceId > 0 ? (url + "?since_time=" + mSinceId) : url;
	}

	/**
	 * Newer comments: asks relative to the newest timestamp seen, or the plain URL when none has
	 * been seen.
	 */
	private String getRefreshUrl() {
		return mMaxId > 0 ? (url + "?max_time=" + mMaxId) : url;
	}

	/**
	 * Called from mainhandler; a request already in flight makes this a silent no-op.
	 */
	private void refreshData() {
		CLog.i("Refresh" + getRefreshUrl());
		// 上一个请求已完成？
		if (!doingnext) {
			// doingnext is cleared only in the comment response's onPostExecute or in
			// errorListener().
			doingnext = true;
			executeRequest(new GsonRequest<CommentRequestData>(getRefreshUrl(),
					CommentRequestData.class, responseListenerComment(),
					errorListener()));
		}
	}

	boolean doingnext = false;

	/**
	 * Returns false, without a request, while another comment request is in flight.
	 */
	private boolean loadNextData() {
		CLog.i("NExt" + getNextUrl());
		boolean dealing = true;
		// 上一个请求已完成？
		if (doingnext) {
			dealing = false;
		} else {
			doingnext = true;
			executeRequest(new GsonRequest<CommentRequestData>(getNextUrl(),
					CommentRequestData.class, responseListenerComment(),
					errorListener()));
		}
		return dealing;
	}

	/**
	 * Parses a comment page on a background thread, stores it and widens the paging bounds, then
	 * updates the footer state on the main thread.
	 */
	private Response.Listener<Comment.CommentRequestData> responseListenerComment() {
		return new Response.Listener<Comment.CommentRequestData>() {
			@Override
			public void onResponse(final Comment.CommentRequestData response) {

				TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... params) {
						ArrayList<Comment> comments = response.comment_list;
						// The total is taken from every reply, empty pages included, and shown
						// through reshcommenthandler.
						commentnum2=response.num;
						mAdapter.setnumall(commentnum2);
						Message msg = new Message();
						Bundle data = new Bundle();
						msg.setData(data);
						reshcommenthandler.sendMessage(msg);
						// A non-empty page sets end to true; an empty list sets it to false; a
						// null list leaves end as it was.
						if (comments != null && comments.size() > 0) {
							end = true;
							mDataHelper.bulkInsert(comments, touTiaoid);

							// The first and last items are both checked, so the bounds are right
							// whichever direction the page is sorted.
							int num1 = comments.get(0).getPub_mktime();
							int num2 = comments.get(comments.size() - 1)
									.getPub_mktime();

							// Example: mMaxId 800 and mSinceId 750 with a page from 900 down to
							// 700 end as mMaxId 900 and mSinceId 700.
							if (num1 > mMaxId) {
								mMaxId = num1;
							}
							if (mSinceId == 0 || num1 < mSinceId) {
								mSinceId = num1;
							}

							if (num2 > mMaxId) {
								mMaxId = num2;

							}
							if (mSinceId == 0 || num2 < mSinceId) {
								mSinceId = num2;
							}
						} else if (comments != null) {
							end = false;
						}
						return null;
					}

					@Override
					protected void onPostExecute(Object o) {
						super.onPostExecute(o);
						// Clearing the guard on the main thread lets the next scroll-triggered
						// load start.
						doingnext = false;
						// Idle after a non-empty page; END0 when no comment has ever been seen;
						// TheEnd when older pages ran out.
						if (end) {
							listView.setState(State.Idle, 3000);
						} else if (mSinceId == 0) {
							listView.setState(State.END0);
						} else {
							listView.setState(State.TheEnd);
						}

					}
				});
			}
		};
	}

	/**
	 * Used for comment pages and for the play-URL request; it always clears doingnext and returns
	 * the footer to Idle.
	 */
	@Override
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				CLog.e("error " + error.getMessage());
				error.printStackTrace();
				doingnext = false;
				listView.setState(State.Idle, 3000);
			}
		};
	}

	private CommentAdapter mAdapter;
	private CommentDataHelper mDataHelper;
	private int touTiaoid = 0;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CLog.d("Content onLoadcreate");
		return mDataHelper.getCursorLoader(touTiaoid);
	}

	boolean loaderfinish = false;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		CLog.d("Content onLoadfinish");
		mAdapter.changeCursor(data);
		if (!loaderfinish) {
			loaderfinish = true;
			// An empty first cursor fetches the first page; otherwise the bounds come from the
			// first and last rows.
			if (data != null && data.getCount() == 0) {
				loadNextData();
			} else {
				// Example: last row time 500 and first row 300 give mMaxId 500 and mSinceId 300;
				// the larger value always becomes mMaxId.
				int num1 = mAdapter.getItem(mAdapter.getCount() - 1)
						.getPub_mktime();
				int num2 = mAdapter.getItem(0).getPub_mktime();
				if (num1 > num2) {
					mMaxId = num1;
					mSinceId = num2;
				} else {
					mMaxId = num2;
					mSinceId = num1;
				}
				CLog.d("" + num1 + num2);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		CLog.d("Content onLoadReset");
		// Detaches the adapter so no view keeps using the released cursor.
		listView.setAdapter(null);
		mAdapter.changeCursor(null);
	}

	/**
	 * Only stores the content on the background thread; handler does all view work on the main
	 * thread.
	 */
	private Response.Listener<Content> responseListener() {
		return new Response.Listener<Content>() {
			@Override
			public void onResponse(final Content response) {
				TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... params) {
						// A null reply leaves the spinner running and the list hidden.
						if (response != null) {
							mContent = response;
							Message msg = new Message();
							Bundle data = new Bundle();
							msg.setData(data);
							handler.sendMessage(msg);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Object o) {
						super.onPostExecute(o);
					}
				});
			}
		};
	}

	/**
	 * Refreshes the comment count and fetches comments newer than mMaxId.
	 */
	Handler mainhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A message without a commentnum entry yields 0 for the adapter total, while the label
			// shows mContent's count.
			commentnum2 = msg.getData().getInt("commentnum", 0);
			commentnum.setText(String.valueOf(mContent.getComment_num()));
			mAdapter.setnumall(commentnum2);
			refreshData();
		}
	};
	Handler reshcommenthandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			commentnum.setText(String.valueOf(commentnum2));
		}
	};

	Content mContent;
	/**
	 * True while the last comment page had items; starts as true.
	 */
	boolean end = true;
	/**
	 * Renders the content body into the header; it is null until handler runs, hence the check in
	 * stopWebview.
	 */
	LylHtmlView lylhtml;
	/**
	 * Runs once per content reply and fills the whole page from mContent; views and listeners are
	 * bound here, not in onCreateView.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The user may have left the page after its content arrived.
			if (!isAdded()) return;
			// Shows the list and hides the spinner before anything else is bound.
			listView.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
			CLog.d(mContent.toJson());
			// Button listeners are bound only now, since several of them read mContent.
			setButtonListen();
			tuiJianAdapter = new TuiJianAdapter(getActivity(),
					mContent.getFlow_related_list());
			AnimationAdapter animationAdapter = new CardsAnimationAdapter(
					tuiJianAdapter);
			animationAdapter.setAbsListView(listView);
			// With no related items both related-section rows are hidden.
			if (mContent.getFlow_related_list().size() == 0) {
				tui1.setVisibility(View.GONE);
				tui2.setVisibility(View.GONE);
			}

			textMoreView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.changeto5(new MoreFragment(),
							MainActivity.MainMoreFragmentString, true);
				}
			});
			tuijianlistView.setAdapter(animationAdapter);

			commentnum2 = mContent.getComment_num();
			mAdapter.setnumall(commentnum2);
			commentnum.setText(String.valueOf(mContent.getComment_num()));
			tuijianlistView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					int pos = position - tuijianlistView.getHeaderViewsCount();
					if (pos >= 0) {
						// Opening a related item greys its title, records its pub_mktime as viewed
						// and sets StringUtils.toutiao for the next page.
						TouTiao feed = tuiJianAdapter.getItem(pos);
						StringUtils.toutiao = feed;
						TuiJianAdapter.Holder holder = (TuiJianAdapter.Holder) view.getTag();
						holder.title.setTextColor(Color.parseColor("#BBBBBB"));
						ViewUtils.recordDataHelper.bInsert(
								feed.getPub_mktime(), RecordDataHelper.TOUTIAO);

						CLog.i("oncitenclick " + feed.toJson());
						// Items without a video arg or cid open by flow id through change0to4; the
						// others open as video pages through change0to2.
						if (feed.getVideo_arg() == null
								|| StringUtils
										.isEmpty(feed.getVideo_arg().getCid())) {
							// 跳转search
							activity.change0to4(feed.getFlow_id(), true);
						} else {
							activity.change0to2(feed, true);
						}

					}
				}
			});

			title.setText(mContent.getTitle());

			shijian.setText(mContent.getPub_time());
			// The same avatar URL is loaded into the header image and into the author card.
			ImageCacheManager
					.loadImage(
							DataConest.HOST
									+ mContent.getUser_info().getUser_avatar_url(),
							ImageCacheManager.getImageListener(imageBran,
									mDefaultImageDrawable,
									mDefaultImageDrawable,
									2));
			ImageCacheManager
					.loadImage(
							DataConest.HOST
									+ mContent.getUser_info().getUser_avatar_url(),
							ImageCacheManager.getImageListener(tagImage,
									mDefaultImageDrawable,
									mDefaultImageDrawable,
									2));

			textUser.setText(mContent.getUser_info().getUser_name());

			tagTitle.setText(mContent.getUser_info().getUser_name());
			// An empty author description falls back to a fixed text.
			if (StringUtils.isNotEmpty(mContent.getUser_info()
					.getUser_description())) {

				tagContent.setText(mContent.getUser_info()
						.getUser_description());
			} else {

				tagContent.setText("一瓢用户");
			}
			imageBran.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					StringUtils.enterUser = mContent.getUser_info();
					activity.changeto5(new UserFragment(),
							MainActivity.MainUserFragmentString, true);
				}
			});
			taglinear.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					StringUtils.enterUser = mContent.getUser_info();
					activity.changeto5(new UserFragment(),
							MainActivity.MainUserFragmentString, true);
				}
			});
			// This button only subscribes; unsubscribing is done through subs.
			tagButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!subs.isSelected()) {
						if (LoginUtils.real()) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("user",
									String.valueOf(LoginUtils.userId));
							map.put("token", LoginUtils.token);
							activity.executeRequest(new GsonRequest<UserSendingRequestData>(
									Method.POST, DataConest.URLSUBS
											+ mContent.getUser_info()
													.getUser_id() + "/",
									UserSendingRequestData.class, null, map,
									resLoginListener, errorListener));

						} else {

							activity.toastText("已经订阅 为了更好体验请登录");
						}
						LoginUtils.setLike(mContent.getUser_info());
						subs.setSelected(true);
						tagButton.setText("已关注");
					}
				}
			});
			lylhtml = new LylHtmlView(activity);
			lylhtml.add(activity, mContent.getContent(), content);
			// Initial subscribe and collect states come from the local LoginUtils store, with
			// collect keyed by the current feed item's pub_mktime.
			if (LoginUtils.getLike(mContent.getUser_info().getUser_id())) {
				subs.setSelected(true);
				tagButton.setText("已关注");
			} else {
				subs.setSelected(false);
				tagButton.setText("关注");
			}
			coll.setSelected(LoginUtils.getLove(StringUtils.toutiao
					.getPub_mktime()));
			// Tags are split on single spaces, and each becomes a tappable TextView that sets
			// StringUtils.tagSearch and opens TagFragment; two spaces in a row give an empty tag
			// view.
			String tmp[] = mContent.getTags().split(" ");
			for (int i = 0; i < tmp.length; i++) {
				TextView textview = new TextView(activity);
				textview.setText(tmp[i]);
				textview.setGravity(Gravity.CENTER_VERTICAL);
				textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				textview.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						StringUtils.tagSearch = ((TextView) v).getText()
								.toString();
						CLog.i(StringUtils.tagSearch);
						activity.changeto5(new TagFragment(),
								MainActivity.MainTagFragmentString, true);
					}
				});
				wordWrapView.addView(textview);
			}
		}
	};
	/**
	 * Set on the activity in onCreateView and shows the comment hint once the user is logged in.
	 */
	Handler loginhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (LoginUtils.real()) {
				commentMessage.setHint("写评论");
			}
		}
	};

	@Override
	public void onDestroy() {
		CLog.d("Content onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// Pauses the latest player view and the body content when the page leaves the screen;
		// onStart restarts both controls.
		mVideoView.pause();
		mMediaController.playing = false;
		mMediaController.updatePausePlay();
		stopWebview();
		super.onStop();
		CLog.d("ContentVideoFragment onStop");
	}

	/**
	 * Does nothing until handler has created lylhtml.
	 */
	public void stopWebview() {
		if (this.lylhtml != null) {
			lylhtml.stopAll();
		}
	}

	@Override
	public void onStart() {
		// Starts the player on every start, pairing with the pause in onStop.
		mVideoView.start();
		mMediaController.playing = true;
		mMediaController.updatePausePlay();
		super.onStart();
		CLog.d("ContentVideoFragment onStart");
	}
}
