/*
 * Shows a scrolling list of TouTiao feed items for the content id in VideoUtils.contentID. The
 * list is backed by a local OtherDetailDataHelper table that a cursor loader feeds into the
 * adapter. On the first load, an empty table starts a network fetch; otherwise the first and last
 * rows seed the time bounds mMaxId and mSinceId. A pull-to-refresh asks the server with
 * max_time=mMaxId and loading the next page asks with since_time=mSinceId. Each response is
 * bulk-inserted off the main thread and widens both bounds, while the shared doingnext flag keeps
 * to one request at a time until the success or error callback clears it.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.data.OtherDetailDataHelper;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.tool.web.PauseOnScrollListener;
import com.selbetix.app.ui.adapter.CardsAnimationAdapter;
import com.selbetix.app.ui.adapter.TouTiaoAdapter;
import com.selbetix.app.ui.listview.TouTiaoListView;
import com.selbetix.app.ui.view.LoadingFooter;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.TaskUtils;
import com.selbetix.app.util.UIUtils;
import com.selbetix.app.util.VideoUtils;
import com.selbetix.app.util.ViewUtils;

import java.util.ArrayList;

public class MoreFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Set in onAttach; every back button and item click goes through MainActivity methods, so
	 * attaching to any other activity fails at that cast.
	 */
	MainActivity activity;
	SwipeRefreshLayout mSwipeLayout;
	TouTiaoListView mListView;
	/**
	 * Category key shared by bulkInsert and getCursorLoader, so the rows written by responses are
	 * the ones the loader reads back.
	 */
	private int touTiaoid;
	private OtherDetailDataHelper mDataHelper;
	private TouTiaoAdapter mAdapter;
	private String url;
	/**
	 * Largest pub_mktime seen so far (-1 means none yet); mSinceId below is the smallest (0 means
	 * none yet), and both only ever widen.
	 */
	private int mMaxId = -1;
	private int mSinceId = 0;
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			CLog.e("loginu " + error.toString());
			Toast.makeText(App.getContext(), error.toString(),
					Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_more, container,
				false);
		CLog.d("ToutiaoFragment");
		mListView = (TouTiaoListView) contentView
				.findViewById(R.id.toutiao_listView);
		LinearLayout im = (LinearLayout) contentView
				.findViewById(R.id.image_back);
		im.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
		ImageButton imb = (ImageButton) contentView
				.findViewById(R.id.imagebutton_back);
		imb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
		mSwipeLayout = (SwipeRefreshLayout) contentView
				.findViewById(R.id.game_swipe_container);
		mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
		// The table is emptied before initLoader, so the first cursor normally comes back empty
		// and onLoadFinished starts a fresh fetch instead of reusing rows from an earlier visit.
		mDataHelper = new OtherDetailDataHelper(App.getContext());
		mDataHelper.deleteAll();
		touTiaoid = 1;
		// Base request URL; getNextUrl and getRefreshUrl append the time query to it.
		url = DataConest.URLMORE + VideoUtils.contentID;
		getLoaderManager().initLoader(0, null, this);
		mAdapter = new TouTiaoAdapter(getActivity(), mListView);
		AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
		animationAdapter.setAbsListView(mListView);
		mListView.setAdapter(animationAdapter);

		mListView.setOnScrollListener3(new PauseOnScrollListener(true, true));
		// Returns whether a request was actually queued (see loadNextData).
		mListView.setLoadNext2Listener(new TouTiaoListView.OnLoadNext2Listener() {
			@Override
			public boolean onLoadNext() {
				return loadNextData();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Header rows shift positions: with one header, position 3 maps to adapter item 2,
				// and a tap on the header gives -1 and is ignored.
				int actualPosition = position - mListView.getHeaderViewsCount();
				if (actualPosition >= 0) {
					TouTiao feed = mAdapter
							.getItem(position - mListView.getHeaderViewsCount());
					TouTiaoAdapter.Holder holder = (TouTiaoAdapter.Holder) view.getTag();
					holder.title.setTextColor(0xffbbbbbb);
					// Before navigating, the item's pub_mktime is recorded and the item is parked
					// in StringUtils.toutiao for the next screen.
					ViewUtils.recordDataHelper
							.bInsert(feed.getPub_mktime(), RecordDataHelper.TOUTIAO);
					StringUtils.toutiao = feed;
					CLog.i("oncitenclick " + feed.toJson());
					// Items with no video_arg or an empty cid open by flow id through change0to4;
					// the rest pass the whole item to change0to2.
					if (feed.getVideo_arg() == null
							|| StringUtils.isEmpty(feed.getVideo_arg().getCid()))
						activity.change0to4(feed.getFlow_id(), false);
					else
						activity.change0to2(feed, false);

				}
			}
		});
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeColors(ViewUtils.m700,
				ViewUtils.m500);
		mListView.setState(LoadingFooter.State.Idle);
		return contentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}

	/**
	 * Example: mSinceId 500 gives url + "?since_time=500"; while it is still 0 the bare url is
	 * used.
	 */
	private String getNextUrl() {
		if (mSinceId > 0) {
			return url + "?since_time=" + mSinceId;
		} else {
			return url;
		}
	}

	/**
	 * Same pattern with the newest time: mMaxId 900 gives "?max_time=900"; the initial -1 gives
	 * the bare url.
	 */
	private String getRefreshUrl() {
		if (mMaxId > 0) {
			return url + "?max_time=" + mMaxId;
		} else {
			return url;
		}
	}

	/**
	 * True while a request is in flight; set by both loaders and cleared only in onPostExecute or
	 * the error listener.
	 */
	boolean doingnext = false;

	/**
	 * Paging waits until at least one time bound is known and no request is pending; the return
	 * value is true only when a request was sent.
	 */
	private boolean loadNextData() {
		boolean result = false;
		if (mSinceId > 0 && !doingnext) {
			doingnext = true;
			result = true;
			CLog.i("NExt" + getNextUrl());
			executeRequest(new GsonRequest<TouTiao.TouTiaoRequestData>(getNextUrl(),
					TouTiao.TouTiaoRequestData.class, responseListener("next"),
					errorListener()));
		}
		return result;
	}

	/**
	 * Mode 1 is the automatic first load from onLoadFinished, which does not show the swipe
	 * spinner; 0 is a user pull, where the spinner is turned on unless it is already showing.
	 */
	private void refreshData(int mode) {
		// While another request is pending the call does nothing, not even showing the spinner.
		if (!doingnext) {
			if (!mSwipeLayout.isRefreshing() && mode != 1) {
				mSwipeLayout.setRefreshing(true);
			}
			doingnext = true;
			CLog.i("Refresh" + getRefreshUrl());
			executeRequest(new GsonRequest<TouTiao.TouTiaoRequestData>(getRefreshUrl(),
					TouTiao.TouTiaoRequestData.class, responseListener("pre"),
					errorListener()));
		}
	}

	/**
	 * The type string ("next" or "pre") only affects which footer state onPostExecute picks.
	 */
	private Response.Listener<TouTiao.TouTiaoRequestData> responseListener(
			final String type) {
		return new Response.Listener<TouTiao.TouTiaoRequestData>() {
			@Override
			public void onResponse(final TouTiao.TouTiaoRequestData response) {
				TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... params) {
						ArrayList<TouTiao> feeds = response.flows_list;
						CLog.i(feeds == null ? 0 : feeds.size());
						if (feeds != null && feeds.size() > 0) {
							// A non-empty page sets end; a null list leaves end as it was, and an
							// empty list clears it.
							end = true;
							// 当前请求的新闻插入到数据库
							mDataHelper.bulkInsert(feeds, touTiaoid);
							// 新闻Id。记录下最新和最旧的Id
							int num1 = feeds.get(0).getPub_mktime();
							int num2 = feeds.get(feeds.size() - 1).getPub_mktime();
							if (num1 > mMaxId) {
								mMaxId = num1;
							}
							CLog.i(touTiaoid + " " + mMaxId + " " + mSinceId);
							if (mSinceId == 0 || num1 < mSinceId) {
								mSinceId = num1;
							}

							if (num2 > mMaxId) {
								mMaxId = num2;
							}

							if (mSinceId == 0 || num2 < mSinceId) {
								mSinceId = num2;
							}
							CLog.i(touTiaoid + " " + mMaxId + " " + mSinceId);
						} else if (feeds != null) {
							end = false;
						}
						return null;
					}

					@Override
					protected void onPostExecute(Object o) {
						super.onPostExecute(o);
						// Runs on the main thread after the insert, and resets the spinner and the
						// busy flag so the next request can start.
						mSwipeLayout.setRefreshing(false);
						doingnext = false;
						UIUtils.stopAnima();
						// Rows arrived gives an Idle footer; no rows gives TheEnd on a next-page
						// load, or on a refresh when nothing was ever loaded. An empty refresh
						// after data exists leaves the footer as it is.
						if (end) {
							mListView.setState(LoadingFooter.State.Idle, 3000);
						} else if (type.equals("next") || mSinceId == 0) {
							mListView.setState(LoadingFooter.State.TheEnd);
						}
					}
				});
			}
		};
	}

	@Override
	protected Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				CLog.e("error " + error.getMessage());
				error.printStackTrace();
				mSwipeLayout.setRefreshing(false);
				doingnext = false;
				mListView.setState(LoadingFooter.State.Idle, 3000);
			};
		};

	}

	@Override
	public void onRefresh() {
		refreshData(0);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CLog.d("toutiao onLoadcreate");
		return mDataHelper.getCursorLoader(touTiaoid);
	}

	/**
	 * Only the first onLoadFinished seeds the bounds or starts the fetch; later deliveries just
	 * swap the cursor.
	 */
	boolean loaderfinish = false;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		CLog.d("toutiao onLoadfinish");
		mAdapter.changeCursor(data);
		if (!loaderfinish) {
			loaderfinish = true;
			if (data != null && data.getCount() == 0) {
				// Mode 1 fetches without turning the swipe spinner on.
				refreshData(1);
			} else {
				// The first and last rows are compared, and the larger time becomes mMaxId.
				// Example: last row 100, first row 400 gives mMaxId 400 and mSinceId 100.
				int num1 = mAdapter.getItem(mAdapter.getCount() - 1).getPub_mktime();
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
			CLog.i(touTiaoid + " " + mMaxId + " " + mSinceId);
		}

	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		CLog.d("toutiao onLoadReset");
		// Detaches the list and drops the cursor so the adapter holds no reference to the reset
		// loader's data.
		mListView.setAdapter(null);
		mAdapter.changeCursor(null);
	}

	

	/**
	 * Whether the latest response brought rows; it starts true.
	 */
	boolean end = true;
}
