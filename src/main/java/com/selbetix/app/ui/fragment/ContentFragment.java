/*
 * Shows one article page: a request for the article fills a list header with the body, author
 * card, tags and related items, and the comments below it are paged from the server into a local
 * store that a cursor loader feeds back to the list. Network callbacks do their work in AsyncTasks
 * and post Messages to Handlers, which touch the views. The views those Handlers use are found in
 * onCreateView and readHeadView. Comment paging shares doingnext, mMaxId, mSinceId and end across
 * refreshData, loadNextData, the comment listener and errorListener. Follow and collect buttons
 * change local state at once and post to the server only when logged in.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.CommentDataHelper;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.mobel.Comment;
import com.selbetix.app.mobel.Content;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.mobel.User.UserSendingRequestData;
import com.selbetix.app.tool.image.ImageCacheManager;
import com.selbetix.app.tool.share.ShareObject;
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
import com.selbetix.app.ui.view.CommentLoadingFooter;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.LoginUtils;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.TaskUtils;
import com.selbetix.app.util.VideoUtils;
import com.selbetix.app.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContentFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	MainActivity activity;
	private RelativeLayout coommentR;
	private TextView commentnum;
	int commentnum2;
	CommentLoadingListView listView;
	ImageView loading;
	private TextView commentMessage;
	private CommentAdapter mAdapter;
	private View titleView;
	TextView shijian;
	/**
	 * Article id, copied from VideoUtils.contentID in onCreateView; it builds the article URL and
	 * the collect and uncollect URLs, and readData copies it into touTiaoid.
	 */
	int id;
	ImageView imageBran;
	ImageView headTitle;
	ImageView tagImage;
	TextView textUser;
	LinearLayout content;
	TextView title;
	TextView textMoreView;
	TextView tagTitle;
	TextView tagContent;
	TextView tagButton;
	WordWrapView wordWrapView;
	TuiJianAdapter tuiJianAdapter;
	private NoScrollListView tuijianlistView;
	LinearLayout tui1, tui2;
	/**
	 * Opaque light-gray placeholder used by ImageCacheManager while images load and when they
	 * fail.
	 */
	Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(0xFF, 0xc9,
			0xc9, 0xc9));
	LinearLayout taglinear;

	private String url;
	private int touTiaoid;

	private CommentDataHelper mDataHelper;

	Content mContent;
	LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * Newest comment time seen so far; -1 means none, so getRefreshUrl sends the bare URL until it
	 * turns positive.
	 */
	private int mMaxId = -1;
	/**
	 * Oldest comment time seen so far; 0 means none, which getNextUrl and the END0 footer state
	 * both test for.
	 */
	private int mSinceId = 0;
	private TextView titleBack;
	private ImageButton coll;
	private ImageButton shareImageButton;
	/**
	 * Shared by the follow, unfollow, collect and uncollect posts; on success it clears the
	 * comment input, toasts the server message and pings mainhandler, so each successful action
	 * also reloads comments.
	 */
	Response.Listener resLoginListener = new Response.Listener<UserSendingRequestData>() {

		@Override
		public void onResponse(UserSendingRequestData response) {
			final UserSendingRequestData result = response;
			TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {

					return null;
				}

				@Override
				protected void onPostExecute(Object o) {
					if (result.success) {

						commentMessage.setText("");
						activity.toastText(result.msg);
						Message msg = new Message();
						Bundle data = new Bundle();
						msg.setData(data);
						mainhandler.sendMessage(msg);
					} else {
						activity.toastText(result.msg);
					}
					super.onPostExecute(o);
				}
			});
		}

	};
	/**
	 * Logs the Volley error and toasts its text through the application context, so it still works
	 * once the fragment has no activity.
	 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			CLog.e("loginu " + error.toString());
			Toast.makeText(App.getContext(), error.toString(),
					Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * True while one comment page request is pending.
	 */
	boolean doingnext = false;
	private ImageButton subs;
	/**
	 * Runs for MessageDialog and for resLoginListener successes; it reads "commentnum" from the
	 * message with 0 as the default, shows the article's count, then fetches newer comments.
	 */
	Handler mainhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			commentnum2 = msg.getData().getInt("commentnum", 0);
			commentnum.setText(String.valueOf(mContent.getComment_num()));
			mAdapter.setnumall(commentnum2);
			refreshData();

		}

	};
	/**
	 * Lets the comment listener's background task update the count label on this Handler's thread.
	 */
	Handler reshcommenthandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			commentnum.setText(String.valueOf(commentnum2));

		}

	};
	/**
	 * True after a non-empty comment page and false after an empty one; onPostExecute picks the
	 * footer state from it.
	 */
	boolean end = true;
	/**
	 * Set by the first onLoadFinished so the bounds setup and first fetch run only once per
	 * fragment.
	 */
	boolean loaderfinish = false;
	/**
	 * Fills the list header from mContent once the article has been parsed; it also attaches the
	 * button listeners, so buttons do nothing before the content arrives.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The user may have left the page after its content arrived.
			if (!isAdded()) return;
			CLog.d(mContent.toJson());
			setButtonListen();
			listView.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
			// Related items get their own adapter, wrapped in the card animation like the comments
			// list.
			tuiJianAdapter = new TuiJianAdapter(getActivity(),
					mContent.getFlow_related_list());
			AnimationAdapter animationAdapter = new CardsAnimationAdapter(
					tuiJianAdapter);
			animationAdapter.setAbsListView(listView);
			tuijianlistView.setAdapter(animationAdapter);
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

			// Seeds the comment count from the article; later comment pages overwrite it with the
			// server's num.
			commentnum2 = mContent.getComment_num();
			mAdapter.setnumall(commentnum2);
			commentnum.setText(String.valueOf(mContent.getComment_num()));
			tuijianlistView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Header rows come before the adapter rows, so the tap position is shifted; a
					// tap on a header gives a negative value and is ignored.
					position = position - tuijianlistView.getHeaderViewsCount();
					if (position >= 0) {
						TouTiao feed = tuiJianAdapter.getItem(position);
						TuiJianAdapter.Holder viewHolder = (TuiJianAdapter.Holder) view
								.getTag();
						viewHolder.title
								.setTextColor(0xffbbbbbb);
						// Marks the item as read by its pub_mktime and greys its title right away,
						// before moving to the new page.
						ViewUtils.recordDataHelper.bInsert(
								feed.getPub_mktime(),
								RecordDataHelper.TOUTIAO);
						StringUtils.toutiao = feed;
						CLog.i("oncitenclick " + feed.toJson());
						// Items with a video cid open the video page; all other items open an
						// article page by flow id.
						if (feed.getVideo_arg() != null
								&& !StringUtils.isEmpty(feed.getVideo_arg()
								.getCid())) {
							activity.change0to2(feed, true);
						} else {
							activity.change0to4(feed.getFlow_id(), true);
						}
					}
				}
			});
			title.setText(mContent.getTitle());
			shijian.setText(mContent.getPub_time());
			titleBack.setText(mContent.getTitle());
			// Both the author avatar and the tag card image load the same avatar URL, with the
			// same placeholder for loading and error.
			ImageCacheManager.loadImage(
					DataConest.HOST + mContent.getUser_info().getUser_avatar_url(),
					ImageCacheManager.getImageListener(imageBran,
							mDefaultImageDrawable, mDefaultImageDrawable,
							2));

			ImageCacheManager.loadImage(
					DataConest.HOST + mContent.getUser_info().getUser_avatar_url(),
					ImageCacheManager.getImageListener(tagImage,
							mDefaultImageDrawable, mDefaultImageDrawable,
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
			tagButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// This button only subscribes; once subs is selected, further taps do nothing,
					// and unsubscribing goes through subs itself.
					if (!subs.isSelected()) {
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

			ImageCacheManager.loadImage(DataConest.HOST + mContent.getHead_img(),
					ImageCacheManager.getImageListener(headTitle,
							mDefaultImageDrawable, mDefaultImageDrawable, 0));
			lylhtml = new LylHtmlView(activity);
			lylhtml.add(activity, mContent.getContent(), content);
			// Button states come from locally stored follow and collect records, so they show
			// without a network call.
			if (LoginUtils.getLike(mContent.getUser_info().getUser_id())) {
				subs.setSelected(true);
				tagButton.setText("已关注");
			} else {
				subs.setSelected(false);
				tagButton.setText("关注");
			}
			// The collected check uses the pub_mktime of the shared StringUtils.toutiao item, not
			// of mContent.
			if (LoginUtils.getLove(StringUtils.toutiao.getPub_mktime())) {
				coll.setSelected(true);
			} else {
				coll.setSelected(false);
			}
			// Tags are split on single spaces, so "a b" gives two chips; a double space gives an
			// empty chip. Each chip stores its text in StringUtils.tagSearch before opening the
			// tag page.
			String[] tmp = mContent.getTags().split(" ");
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
	 * Registered with the activity in onCreateView; on a message it swaps the input hint once the
	 * user is logged in.
	 */
	Handler loginhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (LoginUtils.real())
				commentMessage.setHint("写评论");

		}
	};
	LylHtmlView lylhtml;
	private LinearLayout im;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_content,
				container, false);
		// id must be set before readData and before the article request, since both build URLs
		// from it.
		id = VideoUtils.contentID;
		listView = (CommentLoadingListView) contentView
				.findViewById(R.id.blank_scroll);
		loading = (ImageView) contentView.findViewById(R.id.blank_loading);
		loading.setImageResource(R.anim.shuaxin);
		AnimationDrawable _animaition = (AnimationDrawable) loading
				.getDrawable();
		_animaition.start();
		// The header is added before readData calls setAdapter, which older ListView versions
		// require.
		listView.addHeaderView(readHeadView(inflater), null, false);
		readData();
		titleBack = (TextView) contentView.findViewById(R.id.title_back);
		im = (LinearLayout) contentView.findViewById(R.id.image_back);
		im.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
		ImageButton imb = (ImageButton) contentView
				.findViewById(R.id.imagebutton_back);
		shareImageButton = (ImageButton) contentView
				.findViewById(R.id.share_back);
		imb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
		// The article response is parsed into Content and passed on by responseListener; the
		// handlers use views looked up below, and the response comes through later callbacks.
		executeRequest(new GsonRequest<Content>(DataConest.CONTENT + id,
				Content.class, responseListener(), new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed load stops the loading animation; errorListener logs and shows the error.
						loading.setVisibility(View.GONE);
						errorListener.onErrorResponse(error);
					}
				}));

		commentMessage = (TextView) contentView
				.findViewById(R.id.comment_message);
		if (LoginUtils.real())
			commentMessage.setHint("写评论");
		coommentR = (RelativeLayout) contentView
				.findViewById(R.id.comment_button);
		commentnum = (TextView) contentView.findViewById(R.id.comment_textnum);
		coll = (ImageButton) contentView.findViewById(R.id.lyl_love);
		subs = (ImageButton) contentView.findViewById(R.id.lyl_like);
		// Hands loginhandler to the activity so a login elsewhere can update the comment hint
		// here.
		activity.setZihandle(loginhandler);
		// The list stays hidden, with only the spinner showing, until handler runs with the
		// content.
		listView.setVisibility(View.GONE);
		return contentView;
	}

	private void setButtonListen() {
		// fade the title bar in as the header scrolls out of view
		listView.setOnScrollListener2(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// Alpha is 0 above quan*184 px of scroll, 255 past quan*250 px, and ramps linearly
				// over the 66*quan px between.
				int alpha = 0, rgb = 0;
				int row = getScrollY();
				if (row > ViewUtils.quan * 250)
					alpha = 255;
				else if (row < ViewUtils.quan * 184)
					alpha = 0;
				else {
					// With quan = 2 and a scroll of 434, (434 - 368) * 255 / 66 / 2 = 127, about
					// half opacity; integer division truncates.
					alpha = ((row - ViewUtils.quan * 184) * 255 / 66 / ViewUtils.quan);
					rgb = 45 - ((row - ViewUtils.quan * 184) * 45 / 66 / ViewUtils.quan);
				}
				// This overwrites the rgb computed in the ramp above, so the bar always uses the
				// RGB of ViewUtils.m500 and only alpha varies.
				rgb = ViewUtils.m500
						& 0xffffff;
				// alpha * 0x1000000 puts alpha in the top byte; for alpha above 127 the int wraps
				// negative, which is still the wanted ARGB bit pattern, e.g. 255 gives 0xFFFFFFFF
				// for white text.
				titleBack.setTextColor(0xffffff + 0x1000000 * alpha);
				im.setBackgroundColor(0x1000000 * alpha + rgb);
			}
		});
		subs.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selected means already followed: unfollow, post the unfollow when logged in, and
				// drop the local record; otherwise the reverse. Both the button state and
				// tagButton's label change whatever the login state is.
				if (subs.isSelected()) {
					if (LoginUtils.real()) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("user", String.valueOf(LoginUtils.userId));
						map.put("token", LoginUtils.token);
						activity.executeRequest(new GsonRequest<UserSendingRequestData>(
								Method.POST, DataConest.URLUNSUBS
										+ mContent.getUser_info().getUser_id()
										+ "/", UserSendingRequestData.class, null,
								map, resLoginListener, errorListener));
					} else {
						activity.toastText("已经取消订阅 为了更好体验请登录");
					}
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
										+ "/", UserSendingRequestData.class, null,
								map, resLoginListener, errorListener));
					} else {
						activity.toastText("已经订阅 为了更好体验请登录");
					}
					LoginUtils.setLike(mContent.getUser_info());
					subs.setSelected(true);
					tagButton.setText("已关注");
				}
			}
		});
		coll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same toggle for collecting, keyed by the article id in the URL and by the local
				// love record.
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
					// A StringUtils.toutiao with no show type is replaced by an item built from
					// mContent before being stored as collected.
					if (StringUtils.toutiao.getShow_type() == null)
						LoginUtils.setLove(mContent.getTouTiao(null));
					else
						LoginUtils.setLove(StringUtils.toutiao);
					coll.setSelected(true);
				}
			}
		});
		coommentR.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Position 1 is the first row after the header, so the tap scrolls to the
				// comments; with a count of 1 or less nothing happens.
				if (listView != null && listView.getCount() > 1) {
					listView.setSelection(1);
				}
			}
		});
		commentMessage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logged-out users go to the login page; logged-in users get a full-width dialog
				// at the bottom, which reports back through mainhandler.
				if (!LoginUtils.real()) {
					activity.changeto5(new LoginFragment(),
							MainActivity.MainLoginFragmentString, true);
				} else {
					MessageDialog dialog = new MessageDialog(activity,
							R.style.MyDialog, touTiaoid, "", mainhandler);
					dialog.show();
					Window w = dialog.getWindow();
					w.setGravity(Gravity.BOTTOM);
					WindowManager.LayoutParams lp = w.getAttributes();
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					w.setAttributes(lp);
				}
			}
		});
		shareImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// lylhtml is created in handler after this listener is set, but the button only
				// becomes tappable once the page has rendered.
				ShareDialog dialog = new ShareDialog(activity,R.style.MyDialog,ShareObject.createFrom(mContent,id,DataConest.HOST +mContent.getHead_img(),
						lylhtml.getSpanned()));
				dialog.show();
				Window w = dialog.getWindow();
				w.setGravity(Gravity.BOTTOM);
				WindowManager.LayoutParams lp = w.getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				w.setAttributes(lp);
			}
		});
	}

	/**
	 * Estimates scroll distance from the first visible child: its offset above the top plus its
	 * index times its height.
	 */
	public int getScrollY() {
		int scrollY = 0;
		View c = listView.getChildAt(0);
		if (null == c) {
			return 0;
		}
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		int top = c.getTop();

		// With the header first and its top at -120, this returns 120; later rows use the first
		// child's height for every row above it.
		scrollY = -top + firstVisiblePosition * c.getHeight();
		return scrollY;
	}

	private View readHeadView(LayoutInflater inflater) {
		View headView = inflater.inflate(R.layout.listview_head, null);
		content = (LinearLayout) headView.findViewById(R.id.blank_content);

		headTitle = (ImageView) headView.findViewById(R.id.title_head_im);
		imageBran = (ImageView) headView.findViewById(R.id.image_bran);
		title = (TextView) headView.findViewById(R.id.title_content);
		textUser = (TextView) headView.findViewById(R.id.text_user);
		shijian = (TextView) headView.findViewById(R.id.title_time);
		tagImage = (ImageView) headView.findViewById(R.id.biaoqian_image);
		tagTitle = (TextView) headView.findViewById(R.id.biaoqian_title);
		tagContent = (TextView) headView.findViewById(R.id.biaoqian_content);
		tagButton = (TextView) headView.findViewById(R.id.biaoqian_button);
		wordWrapView = (WordWrapView) headView.findViewById(R.id.tag_wordwrap);
		tuijianlistView = (NoScrollListView) headView
				.findViewById(R.id.tuijian_listview);
		tui1 = (LinearLayout) headView.findViewById(R.id.tujian_line1);
		tui2 = (LinearLayout) headView.findViewById(R.id.tujian_line2);
		taglinear = (LinearLayout) headView.findViewById(R.id.biaoqian_guanzhu);
		textMoreView = (TextView) headView.findViewById(R.id.textview_more);
		return headView;
	}

	/**
	 * Sets up comment storage, the loader and the adapter; readData runs from onCreateView after
	 * id is known and the header is attached.
	 */
	private void readData() {

		touTiaoid = id;
		url = DataConest.COMMENT + touTiaoid + "/";
		mDataHelper = new CommentDataHelper(App.getContext());
		// Stored comments are wiped before the loader starts, so the list is built only from pages
		// fetched for this article.
		mDataHelper.deleteAll();
		// Loader id 0; the callbacks are onCreateLoader, onLoadFinished and onLoaderReset below.
		getLoaderManager().initLoader(0, null, this);
		mAdapter = new CommentAdapter(getActivity(), listView);
		AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
		animationAdapter.setAbsListView(listView);
		listView.setAdapter(animationAdapter);

		this.listView.setLoadNext2Listener(new CommentLoadingListView.OnLoadNext2Listener() {
			@Override
			public boolean onLoadNext() {
				return loadNextData();
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Header rows are subtracted once, so the position maps to an adapter index.
				position = position - listView.getHeaderViewsCount();
				if (position >= 0) {
					Comment comment = mAdapter.getItem(position);
					CLog.i("oncitenclick " + comment.toJson());
					VideoUtils.comment = comment;
					activity.changeto5(new CommentFragment(),
							MainActivity.MainCommentFragmentString, true);
				}
			}
		});

	}

	/**
	 * Older page: asks for comments before the oldest seen, e.g. url + "?since_time=300" once
	 * mSinceId is 300.
	 */
	private String getNextUrl() {
		return mSinceId > 0 ? (url + "?since_time=" + mSinceId) : url;
	}

	/**
	 * Newer page: asks relative to the newest seen, e.g. "?max_time=500" once mMaxId is 500.
	 */
	private String getRefreshUrl() {
		return mMaxId > 0 ? (url + "?max_time=" + mMaxId) : url;
	}

	private void refreshData() {
		CLog.i("Refresh" + getRefreshUrl());
		// doingnext allows only one comment request in flight. It is cleared in the comment
		// listener's onPostExecute and by errorListener().
		if (!doingnext) {
			doingnext = true;
			executeRequest(new GsonRequest<Comment.CommentRequestData>(
					getRefreshUrl(), Comment.CommentRequestData.class,
					responseListenerComment(), errorListener()));
		}
	}

	/**
	 * Returns true when a request was started and false when one was already pending, so the list
	 * can tell whether its load-more call was taken.
	 */
	private boolean loadNextData() {
		boolean result = doingnext;
		CLog.i("NExt" + getNextUrl());
		if (!doingnext) {
			doingnext = true;
			executeRequest(new GsonRequest<Comment.CommentRequestData>(
					getNextUrl(), Comment.CommentRequestData.class,
					responseListenerComment(), errorListener()));
		}
		return !result;
	}

	private Response.Listener<Comment.CommentRequestData> responseListenerComment() {
		return new Response.Listener<Comment.CommentRequestData>() {
			@Override
			public void onResponse(Comment.CommentRequestData response) {
				final Comment.CommentRequestData re = response;
				TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... params) {

						// Runs off the main thread: stores the page and updates the counters, and
						// the label update goes through reshcommenthandler.
						ArrayList<Comment> comments = re.comment_list;
						commentnum2 = re.num;
						mAdapter.setnumall(commentnum2);
						Message msg = new Message();
						Bundle data = new Bundle();
						msg.setData(data);
						reshcommenthandler.sendMessage(msg);
						// A non-empty page is inserted into the store, which the cursor loader
						// then reads. A non-null empty list sets end to false. A null list leaves
						// end unchanged.
						if (comments != null && comments.size() > 0) {
							end = true;
							mDataHelper.bulkInsert(comments, touTiaoid);
							int num1 = comments.get(0).getPub_mktime();
							int num2 = comments.get(comments.size() - 1)
									.getPub_mktime();

							// Both the first and the last time are checked, since page order is
							// not assumed; a page with times 500 and 300 gives mMaxId 500 and
							// mSinceId 300.
							if (num1 > mMaxId)
								mMaxId = num1;
							if (mSinceId == 0 || num1 < mSinceId) {
								mSinceId = num1;
							}
							if (num2 > mMaxId)
								mMaxId = num2;
							if (mSinceId == 0 || num2 < mSinceId) {
								mSinceId = num2;
							}
						}
						else if(comments!=null)
						{
							end = false;
						}
						return null;
					}

					@Override
					protected void onPostExecute(Object o) {
						super.onPostExecute(o);
						doingnext = false;
						// Non-empty page: Idle after 3000 ms. Empty page with no comment ever
						// seen: END0. Empty page after some comments: TheEnd.
						if (end)
							listView.setState(
									CommentLoadingFooter.State.Idle, 3000);
						else
							if (mSinceId == 0)
								listView.setState(CommentLoadingFooter.State.END0);
							else
								listView.setState(CommentLoadingFooter.State.TheEnd);
					}
				});
			}
		};
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected ErrorListener errorListener() {
		return new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				CLog.e("error " + error.getMessage());
				error.printStackTrace();
				// Errors clear doingnext and reset the footer, so later loads can try again.
				doingnext = false;
				listView.setState(CommentLoadingFooter.State.Idle, 3000);
			}
		};
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CLog.d("Content onLoadcreate");
		return mDataHelper.getCursorLoader(touTiaoid);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		CLog.d("Content onLoadfinish");
		mAdapter.changeCursor(data);
		// Only the first cursor sets up paging: an empty one triggers the first network page,
		// otherwise the bounds come from the cached rows.
		if (!loaderfinish) {
			loaderfinish = true;
			if (data != null && data.getCount() == 0) {
				loadNextData();
			} else {

				// The first and last adapter rows give the time range, and the larger becomes
				// mMaxId; rows 900 and 100 give mMaxId 900 and mSinceId 100.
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
				CLog.d(num1 + " " + num2);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		CLog.d("Content onLoadReset");
		// The list lets go of the adapter before the cursor is dropped.
		listView.setAdapter(null);
		mAdapter.changeCursor(null);
	}

	private Response.Listener<Content> responseListener() {
		return new Response.Listener<Content>() {
			@Override
			public void onResponse(Content response) {
				final Content re = response;
				TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... params) {

						// A null response sends nothing, so the header stays unfilled and the list
						// stays hidden.
						if (re != null) {
							mContent = re;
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

	@Override
	public void onDestroy() {
		CLog.d("Content onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStop() {
		CLog.d("Content onStop");
		// Stops the media that lylhtml started whenever the page leaves the screen; lylhtml is
		// null if the content never arrived.
		stopWebview();
		super.onStop();
	}

	public void stopWebview() {
		if (lylhtml != null) {
			lylhtml.stopAll();
		}
	}
}
