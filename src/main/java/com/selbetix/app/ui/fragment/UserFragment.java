/*
 * Shows one user's profile header and feed, with a button that subscribes to or unsubscribes from
 * that user. The user is read from StringUtils.enterUser when the view is built, and its id keys
 * both the local cache and the request url. Fetched pages are written to UserDetailDataHelper in
 * the background, and the cursor loader feeds those rows to the list. mMaxId and mSinceId track
 * the newest and oldest publish times seen. They drive the refresh and next-page urls, while
 * doingnext lets only one fetch run at a time.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.data.UserDetailDataHelper;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.mobel.User;
import com.selbetix.app.tool.image.ImageCacheManager;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.tool.web.PauseOnScrollListener;
import com.selbetix.app.ui.adapter.CardsAnimationAdapter;
import com.selbetix.app.ui.adapter.TouTiaoAdapter;
import com.selbetix.app.ui.listview.TouTiaoListView;
import com.selbetix.app.ui.view.LoadingFooter;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.ListViewUtils;
import com.selbetix.app.util.LoginUtils;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.TaskUtils;
import com.selbetix.app.util.UIUtils;
import com.selbetix.app.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the feed of the user held in StringUtils.enterUser. Rows are cached per user id through
 * UserDetailDataHelper, read back by a cursor loader, and topped up from the network.
 */
public class UserFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

    MainActivity activity;
    TouTiaoListView mListView;
    SwipeRefreshLayout mSwipeLayout;
    /**
     * Oldest publish time known so far; 0 means none yet, which disables paging in loadNextData.
     */
    private int mSinceId = 0;
    /**
     * Newest publish time known so far; -1 means none, so getRefreshUrl sends the plain url.
     */
    private int mMaxId = -1;
    private TouTiaoAdapter mAdapter;
    /**
     * Opaque grey used as the avatar placeholder for both the loading and the failed state.
     */
    private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));
    private UserDetailDataHelper mDataHelper;
    /**
     * The user id, used as the cache key for bulkInsert and the cursor loader and as the url
     * suffix.
     */
    private int touTiaoid;
    ImageView subs;
    private String url;
    private User user;
    /**
     * Reports the server's message for a subscribe or unsubscribe request. The empty background
     * step only moves the toast into onPostExecute.
     */
    Response.Listener resLoginListener = new Response.Listener<User.UserSendingRequestData>() {

        @Override
        public void onResponse(final User.UserSendingRequestData response) {
            TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

                @Override
                protected Object doInBackground(Object... params) {

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    activity.toastText(response.msg);
                    super.onPostExecute(o);
                }
            });
        }
    };
    /**
     * Handles failures of the subscribe requests only; feed requests use errorListener() instead.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            CLog.e("loginu " + error.toString());
            Toast.makeText(App.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_user, container, false);
        CLog.d("ToutiaoFragment");
        LinearLayout im = (LinearLayout) contentView.findViewById(R.id.image_back);
        // The back area and the back button both send a back key event to the activity.
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
        ImageButton imb = (ImageButton) contentView.findViewById(R.id.imagebutton_back);
        imb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
        mListView = (TouTiaoListView) contentView.findViewById(R.id.toutiao_listView);
        mListView.addHeaderView(readHeadView(inflater));
        mSwipeLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.game_swipe_container);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
        mDataHelper = new UserDetailDataHelper(App.getContext());

        // The user, and therefore the url, is fixed when the view is created. A later change to
        // enterUser does not affect this fragment.
        touTiaoid = StringUtils.enterUser.getUser_id();
        url = DataConest.URLUSER + touTiaoid;
        user=StringUtils.enterUser;
        subs = (ImageView) contentView.findViewById(R.id.lyl_like);
        // The button's selected state mirrors the locally stored subscription for this user.
        subs.setSelected(LoginUtils.getLike(StringUtils.enterUser.getUser_id()));
        subs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means subscribed, so a tap unsubscribes. The server is called only when
                // LoginUtils.real() holds; otherwise a notice is shown. Either way the local
                // record and the button change at once, without waiting for the response.
                if (subs.isSelected()) {
                    if (LoginUtils.real()) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("user", String.valueOf(LoginUtils.userId));
                        map.put("token", LoginUtils.token);
                        activity.executeRequest(new GsonRequest<User.UserSendingRequestData>(Request.Method.POST,
                                DataConest.URLUNSUBS+user.getUser_id()+"/", User.UserSendingRequestData.class, null, map, resLoginListener, errorListener));
                    } else activity.toastText("已经取消订阅 为了更好体验请登录");
                    LoginUtils.delLike(user);
                    subs.setSelected(false);
                } else {
                    if (LoginUtils.real()) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("user", String.valueOf(LoginUtils.userId));
                        map.put("token", LoginUtils.token);
                        activity.executeRequest(
                                new GsonRequest<User.UserSendingRequestData>(Request.Method.POST, DataConest.URLSUBS+user.getUser_id()+"/", User.UserSendingRequestData.class, null, map, resLoginListener, errorListener));
                    } else activity.toastText("已经订阅 为了更好体验请登录");
                    LoginUtils.setLike(user);
                    subs.setSelected(true);
                }
            }
        });
        // The loader's first result decides whether to fetch at once (empty cache) or to seed the
        // time bounds from cached rows.
        getLoaderManager().initLoader(0, null, this);
        mAdapter = new TouTiaoAdapter(getActivity(), mListView);
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);
        mListView.setOnScrollListener3(new PauseOnScrollListener(true, true));
        mListView.setLoadNext2Listener(new TouTiaoListView.OnLoadNext2Listener() {
            @Override
            public boolean onLoadNext() {
                return loadNextData();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Headers take the first list positions. With one header, position 1 maps to item
                // 0, and position 0 (the header) is ignored.
                int actualPosition = position - mListView.getHeaderViewsCount();
                if (actualPosition >= 0) {
                    TouTiao feed = mAdapter.getItem(position - mListView.getHeaderViewsCount());
                    TouTiaoAdapter.Holder holder = (TouTiaoAdapter.Holder) view.getTag();
                    // Greys the title to mark the item as read. The read is also recorded by its
                    // publish time.
                    holder.title.setTextColor(0xffbbbbbb);
                    ViewUtils.recordDataHelper.bInsert(feed.getPub_mktime(), RecordDataHelper.TOUTIAO);
                    StringUtils.toutiao = feed;
                    CLog.i("oncitenclick " + feed.toJson());
                    // Items carrying a video argument with a non-empty cid open the video screen;
                    // all others open by flow id.
                    if (feed.getVideo_arg() != null && !StringUtils.isEmpty(feed.getVideo_arg().getCid())) {
                        activity.change0to2(feed, false);
                    } else {
                        activity.change0to4(feed.getFlow_id(), false);
                    }
                }
            }
        });
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(ViewUtils.m700,ViewUtils.m500);
        return contentView;
    }

    /**
     * Header filled from enterUser. An empty description falls back to a fixed label, and the
     * avatar shows a grey placeholder while loading or on failure.
     */
    private View readHeadView(LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.listview_head_user, null);
        TextView textView = (TextView) contentView.findViewById(R.id.head_textzuozhe);
        textView.setText(StringUtils.enterUser.getUser_name());
        TextView textView2 = (TextView) contentView.findViewById(R.id.head_textzuozhedes);
        if (StringUtils.isNotEmpty(StringUtils.enterUser.getUser_description())) {
            textView2.setText(StringUtils.enterUser.getUser_description());
        } else {
            textView2.setText("一瓢用户");
        }
        ImageView imageView=(ImageView) contentView.findViewById(R.id.head_imagezuozhe);
        ImageCacheManager.loadImage(DataConest.HOST + StringUtils.enterUser.getUser_avatar_url(),
                ImageCacheManager.getImageListener(imageView,mDefaultImageDrawable, mDefaultImageDrawable,2));
        return contentView;
    }

    /**
     * Builds the url for newer items. With mMaxId = 500 it gives url + "?max_time=500"; before
     * anything is known it gives the plain url.
     */
    private String getRefreshUrl() {
        if (mMaxId > 0) {
            return url + "?max_time=" + mMaxId;
        }
        return url;
    }

    /**
     * Builds the url for older items from the oldest known time. With mSinceId = 300 it gives url
     * + "?since_time=300".
     */
    private String getNextUrl() {
        if (mSinceId > 0) {
            return url + "?since_time=" + mSinceId;
        }
        return url;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host that is not a MainActivity makes this cast throw ClassCastException.
        this.activity = (MainActivity) activity;
    }

    /**
     * Set while any feed request is in flight. It is shared by refresh and next-page, so each
     * blocks the other, and it is cleared on both success and error.
     */
    boolean doingnext = false;
    /**
     * True after a non-empty page, false after an empty list. A null list leaves it unchanged.
     */
    boolean end = true;
    /**
     * Makes the bound-seeding in onLoadFinished run on the first delivery only. Later cursor
     * updates only swap the cursor.
     */
    boolean loaderfinish = false;

    /**
     * Returns true only when a request was started. It returns false before any item is known
     * (mSinceId is 0) or while another fetch runs.
     */
    private boolean loadNextData() {
        if (mSinceId > 0 && !doingnext) {
            doingnext = true;
            CLog.i("NExt" + getNextUrl());
            executeRequest(new GsonRequest<TouTiao.TouTiaoRequestData>(getNextUrl(), TouTiao.TouTiaoRequestData.class,
                    responseListener("next"), errorListener()));
            return true;
        }
        return false;
    }

    /**
     * Mode 1 starts without showing the spinner; it is used for the automatic first fetch. Mode 0
     * shows it if it is not already showing.
     */
    private void refreshData(int mode) {
        if (!doingnext) {
            doingnext = true;
            if (!mSwipeLayout.isRefreshing() && mode != 1) {
                mSwipeLayout.setRefreshing(true);
            }
            CLog.i("Refresh" + getRefreshUrl());
            executeRequest(new GsonRequest<TouTiao.TouTiaoRequestData>(getRefreshUrl(), TouTiao.TouTiaoRequestData.class,
                    responseListener("pre"), errorListener()));
        }
    }

    private Response.Listener<TouTiao.TouTiaoRequestData> responseListener(final String type) {
        return new Response.Listener<TouTiao.TouTiaoRequestData>() {
            @Override
            public void onResponse(final TouTiao.TouTiaoRequestData response) {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

                    @Override
                    protected Object doInBackground(Object... params) {
                        // Writes rows and widens the [mSinceId, mMaxId] range with the first and
                        // last publish times. Example: with bounds 300..500 and a page from 280 to
                        // 200, mMaxId stays 500 and mSinceId drops to 280, then to 200. Order
                        // inside the page does not matter, since both ends are checked against
                        // both bounds.
                        ArrayList<TouTiao> feeds = response.flows_list;
                        CLog.i(feeds == null ? 0 : feeds.size());
                        if (feeds != null && feeds.size() > 0) {
                            end = true;
                            mDataHelper.bulkInsert(feeds,touTiaoid);
                            int num1 = feeds.get(0).getPub_mktime();
                            int num2 = feeds.get(feeds.size() - 1).getPub_mktime();
                            if (num1 > mMaxId) {
                                mMaxId = num1;
                            }
                            CLog.i(touTiaoid+" "+mMaxId + " " + mSinceId);
                            if (mSinceId == 0 || num1 < mSinceId) {
                                mSinceId = num1;
                            }
                            if (num2 > mMaxId) {
                                mMaxId = num2;
                            }
                            if (mSinceId == 0 || num2 < mSinceId) {
                                mSinceId = num2;
                            }
                            CLog.i(touTiaoid+" "+mMaxId + " " + mSinceId);
                        } else if (feeds != null) {
                            end = false;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        mSwipeLayout.setRefreshing(false);
                        doingnext = false;
                        UIUtils.stopAnima();
                        if (end) {
                            mListView.setState(LoadingFooter.State.Idle, 3000);
                        } else {
                            // An empty page ends paging for a next-page request, or when nothing
                            // has ever been loaded; an empty refresh with items present leaves the
                            // footer alone.
                            if (type.equals("next") || mSinceId == 0) {
                                mListView.setState(LoadingFooter.State.TheEnd);
                            }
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
            }
        };
    }

    @Override
    public void scrollTopAndRefresh() {
        // The list exists only after onCreateView, so calls made earlier do nothing.
        if (mListView != null) {
            ListViewUtils.smoothScrollListViewToTop(mListView);
            refreshData(0);
        }
    }

    @Override
    public void onRefresh() {
        refreshData(0);
    }

    /**
     * Loads only the cached rows stored under this user's id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CLog.d("toutiao onLoadcreate");
        return mDataHelper.getCursorLoader(touTiaoid);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        CLog.d("toutiao onLoadfinish");
        mAdapter.changeCursor(data);
        if (!loaderfinish) {
            loaderfinish = true;
            // An empty cache triggers the first fetch without the spinner. Otherwise the bounds
            // come from the first and last cached items, whatever their order. Example: first 500
            // and last 300 give mMaxId 500 and mSinceId 300.
            if (data != null && data.getCount() == 0) {
                refreshData(1);
            } else {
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
            CLog.i(touTiaoid+" "+mMaxId + " " + mSinceId);
        }
    }

    /**
     * Detaches the adapter and drops its cursor so the old cursor is no longer referenced.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        CLog.d("toutiao onLoadReset");
        mListView.setAdapter(null);
        mAdapter.changeCursor(null);
    }
}
