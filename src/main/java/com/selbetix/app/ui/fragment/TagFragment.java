/*
 * Shows the items for one tag, read from StringUtils.tagSearch, and lets the user favourite or
 * unfavourite that tag. Server responses are not put in the list directly: responseListener
 * bulk-inserts them into OtherDetailDataHelper under the key touTiaoid (the tag's hashCode), and
 * the list shows a cursor from a loader on that same key. Paging uses two pub_mktime bounds,
 * mMaxId (newest) and mSinceId (oldest), which widen as pages arrive. The doingnext flag lets only
 * one feed request run at a time, and both the response and the error paths clear it.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.data.OtherDetailDataHelper;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.mobel.User;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.tool.web.PauseOnScrollListener;
import com.selbetix.app.ui.adapter.CardsAnimationAdapter;
import com.selbetix.app.ui.adapter.TouTiaoAdapter;
import com.selbetix.app.ui.listview.TouTiaoListView;
import com.selbetix.app.ui.view.LoadingFooter;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.LoginUtils;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.TaskUtils;
import com.selbetix.app.util.UIUtils;
import com.selbetix.app.util.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TagFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener {
    TouTiaoListView mListView;
    SwipeRefreshLayout mSwipeLayout;

    /**
     * Local store for fetched items; onCreateView calls deleteAll on it before the loader starts.
     */
    private OtherDetailDataHelper mDataHelper;

    private String url;
    /**
     * Hash of the tag text, used both as the row key for inserts and as the loader's query key.
     */
    private int touTiaoid;

    private TouTiaoAdapter mAdapter;

    /**
     * Newest timestamp seen, sent as max_time on refresh; -1 means none yet. mSinceId is the
     * oldest, sent as since_time for the next page; 0 means none yet.
     */
    private int mMaxId = -1;
    private int mSinceId = 0;

    private String tagU;
    private String tagSearch;
    MainActivity activity;

    private ImageView imgView;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity or this cast throws a ClassCastException; later
        // callbacks use it for toasts, requests and navigation.
        this.activity = (MainActivity) activity;
    }

    /**
     * Handles the reply to a tag add or remove request. The background step does nothing, so
     * onPostExecute simply shows response.msg on the main thread, whatever the success flag is.
     */
    Response.Listener<User.UserSendingRequestData> resLoginListener = new Response.Listener<User.UserSendingRequestData>() {
        @Override
        public void onResponse(final User.UserSendingRequestData response) {
            TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(final Object... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    if (response.success) {
                        activity.toastText(response.msg);
                    } else {
                        activity.toastText(response.msg);
                    }
                    super.onPostExecute(o);
                }
            });
        }
    };

    /**
     * Error handler for the favourite requests only. It uses the application context so the toast
     * does not depend on the fragment still being attached. Feed requests use errorListener()
     * instead.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            CLog.e("loginu " + error.toString());
            Toast.makeText(App.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tag, container, false);
        CLog.d("ToutiaoFragment");
        mListView = (TouTiaoListView) view.findViewById(R.id.toutiao_listView);
        LinearLayout back = (LinearLayout) view.findViewById(R.id.image_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.imagebutton_back);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);

            }
        });
        // The tag must already be set in this shared static field. A null value would fail at the
        // encoding step or at hashCode below.
        tagSearch = StringUtils.tagSearch;
        try {
            // Percent-encodes the tag for use as a URL path segment; with UTF-8 a space becomes
            // "+" and non-ASCII characters become %XX byte escapes.
            tagU = URLEncoder.encode(tagSearch, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        imgView = (ImageView) view.findViewById(R.id.imageview_love);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means the tag is currently favourited, so a click removes it. The local
                // tag state and the icon change at once, before any server reply. The server is
                // called only when LoginUtils.real() is true.
                if (imgView.isSelected()) {
                    if (LoginUtils.real()) {
                        Map<String, String> map = new HashMap<>();
                        map.put("user", String.valueOf(LoginUtils.userId));
                        map.put("token", LoginUtils.token);
                        activity.executeRequest(new GsonRequest<>(Request.Method.POST, DataConest.URLDDUNTAG + tagU + "/",
                                User.UserSendingRequestData.class, null, map, resLoginListener, errorListener));
                    } else {
                        activity.toastText("已经取消收藏标签 为了更好体验请登录");
                    }
                    LoginUtils.delTag(tagSearch);
                    imgView.setSelected(false);
                } else {
                    if (LoginUtils.real()) {
                        Map<String, String> map = new HashMap<>();
                        map.put("user", String.valueOf(LoginUtils.userId));
                        map.put("token", LoginUtils.token);
                        activity.executeRequest(new GsonRequest<>(Request.Method.POST, DataConest.URLDDTAG + tagU + "/",
                                User.UserSendingRequestData.class, null, map, resLoginListener, errorListener));
                    } else {
                        activity.toastText("已经收藏标签 为了更好体验请登录");
                    }
                    LoginUtils.setTag(tagSearch);
                    imgView.setSelected(true);
                }

            }
        });
        // Initial icon state comes from the local favourites, looked up by the tag's hash.
        imgView.setSelected(LoginUtils.getTag(tagSearch.hashCode()));
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.game_swipe_container);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
        mDataHelper = new OtherDetailDataHelper(App.getContext());
        mDataHelper.deleteAll();
        touTiaoid = tagSearch.hashCode();
        TextView title = (TextView) view.findViewById(R.id.tag_title);
        title.setText(tagSearch);
        // Base feed URL; getNextUrl and getRefreshUrl append the paging query to it.
        url = DataConest.URLTAG + tagU;

        getLoaderManager().initLoader(0, null, this);
        mAdapter = new TouTiaoAdapter(getActivity(), mListView);
        // The list receives the animation wrapper, but clicks and paging read items from mAdapter
        // directly.
        CardsAnimationAdapter cardsAnimationAdapter = new CardsAnimationAdapter(mAdapter);
        cardsAnimationAdapter.setAbsListView(mListView);

        mListView.setAdapter(cardsAnimationAdapter);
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
                // Header rows shift positions, so a negative pos is a header tap and is ignored.
                int pos = position - mListView.getHeaderViewsCount();
                if (pos >= 0) {
                    TouTiao touTiao = mAdapter
                            .getItem(position - mListView.getHeaderViewsCount());
                    TouTiaoAdapter.Holder h = (TouTiaoAdapter.Holder) view.getTag();
                    // Greys the title and records the item's pub_mktime as viewed, so it shows as
                    // read.
                    h.title.setTextColor(0xffbbbbbb);
                    ViewUtils.recordDataHelper.bInsert(touTiao.getPub_mktime(), RecordDataHelper.TOUTIAO);
                    StringUtils.toutiao = touTiao;
                    CLog.i("oncitenclick " + touTiao.toJson());
                    // Items with a video cid open the video screen. All others open the flow
                    // detail by flow_id.
                    if (touTiao.getVideo_arg() != null && !StringUtils.isEmpty(touTiao.getVideo_arg().getCid())) {
                        activity.change0to2(touTiao, false);
                    } else {
                        activity.change0to4(touTiao.getFlow_id(), false);
                    }
                }
            }
        });
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(ViewUtils.m700, ViewUtils.m500);
        mListView.setState(LoadingFooter.State.Idle);
        return view;
    }


    /**
     * Asks for older items. For example, mSinceId=1500 gives url?since_time=1500. With no data yet
     * it returns the bare base URL.
     */
    private String getNextUrl() {
        return mSinceId > 0 ? (url + "?since_time=" + mSinceId) : url;
    }

    /**
     * Asks for newer items with max_time when a newest bound exists, otherwise the base URL.
     */
    private String getRefreshUrl() {
        return mMaxId > 0 ? (url + "?max_time=" + mMaxId) : url;
    }

    /**
     * doingnext guards against overlapping feed requests. end is true when the last response had
     * items. loaderfinish makes only the first loader result set the paging bounds.
     */
    boolean doingnext = false;
    boolean end = true;
    boolean loaderfinish = false;

    /**
     * Returns true only when a request was sent. Paging cannot start until mSinceId has been set
     * by the loader or by a response.
     */
    private boolean loadNextData() {
        boolean ret = false;
        if (mSinceId > 0 && !doingnext) {
            doingnext = true;
            CLog.i("NExt" + getNextUrl());
            executeRequest(new GsonRequest<>(getNextUrl(),
                    TouTiao.TouTiaoRequestData.class, responseListener("next"),
                    errorListener()));
            ret = true;
        }
        return ret;
    }

    /**
     * Type 1 is the automatic first load from an empty store and shows no spinner. Type 0 comes
     * from a swipe, where the layout is usually already refreshing.
     */
    private void refreshData(int type) {
        if (!doingnext) {
            if (!mSwipeLayout.isRefreshing() && type != 1) {
                mSwipeLayout.setRefreshing(true);
            }
            doingnext = true;
            CLog.i("Refresh" + getRefreshUrl());
            executeRequest(new GsonRequest<>(getRefreshUrl(),
                    TouTiao.TouTiaoRequestData.class, responseListener("pre"),
                    errorListener()));
        }
    }

    /**
     * Builds a listener whose type, "next" or "pre", decides the footer state on an empty result.
     * Inserts and bound updates run off the main thread, and the loader then reflects the new
     * rows.
     */
    private Response.Listener<TouTiao.TouTiaoRequestData> responseListener(final String type) {
        return new Response.Listener<TouTiao.TouTiaoRequestData>() {
            @Override
            public void onResponse(final TouTiao.TouTiaoRequestData response) {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(final Object... params) {
                        ArrayList<TouTiao> feeds = response.flows_list;
                        if (feeds != null) {
                            CLog.i(feeds.size());
                        }
                        if (feeds != null && feeds.size() > 0) {
                            end = true;

                            mDataHelper.bulkInsert(feeds, touTiaoid);
                            // Both ends of the page are compared, so the bounds widen whatever the
                            // sort order. For example, with mMaxId=100, mSinceId=50 and a page
                            // from 120 down to 40: 120 raises mMaxId to 120, and 40 lowers
                            // mSinceId to 40.
                            int pubmktime1 = feeds.get(0).getPub_mktime();
                            int pubmktime2 = feeds.get(feeds.size() - 1).getPub_mktime();

                            if (pubmktime1 > mMaxId) {
                                mMaxId = pubmktime1;
                            }
                            CLog.i(touTiaoid + " " + mMaxId + " " + mSinceId);
                            if (mSinceId == 0 || pubmktime1 < mSinceId) {
                                mSinceId = pubmktime1;
                            }
                            if (pubmktime2 > mMaxId) {
                                mMaxId = pubmktime2;
                            }
                            if (mSinceId == 0 || pubmktime2 < mSinceId) {
                                mSinceId = pubmktime2;
                            }
                            CLog.i(touTiaoid + " " + mMaxId + " " + mSinceId);
                        } else {
                            // An empty list sets end to false. A null list leaves end as it was.
                            if (feeds != null) {
                                end = false;
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // Runs on the main thread: it stops the spinner and clears doingnext so
                        // the next request can start.
                        mSwipeLayout.setRefreshing(false);
                        doingnext = false;
                        UIUtils.stopAnima();
                        // After a page with items the footer returns to Idle, using the 3000
                        // argument. An empty result shows TheEnd only for a next-page request or
                        // when nothing was ever loaded, so an empty refresh leaves the footer
                        // unchanged.
                        if (end) {
                            mListView.setState(LoadingFooter.State.Idle, 3000);
                        } else {
                            if (type.equals("next") || mSinceId == 0) {
                                mListView.setState(LoadingFooter.State.TheEnd);
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Feed error handler: it resets the spinner, clears doingnext and returns the footer to Idle,
     * so a later swipe or scroll can retry.
     */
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
    public void onRefresh() {
        refreshData(0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CLog.d("toutiao onLoadcreate");
        return mDataHelper.getCursorLoader(touTiaoid);
    }

    /**
     * Every result swaps the cursor, but only the first result sets the paging bounds. An empty
     * store triggers refreshData(1). Otherwise the first and last items give the bounds, with the
     * larger value as mMaxId. For example, 300 at the top and 100 at the bottom give mMaxId=300
     * and mSinceId=100.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        CLog.d("toutiao onLoadfinish");
        mAdapter.changeCursor(data);
        if (!loaderfinish) {
            loaderfinish = true;
            if (data != null && data.getCount() == 0) {
                refreshData(1);
            } else {
                int tid1 = mAdapter.getItem(mAdapter.getCount() - 1).getPub_mktime();
                int tid2 = mAdapter.getItem(0).getPub_mktime();
                if (tid1 > tid2) {
                    mMaxId = tid1;
                    mSinceId = tid2;
                } else {
                    mMaxId = tid2;
                    mSinceId = tid1;
                }
                CLog.d("" + tid1 + tid2);
            }
            CLog.i(touTiaoid + " " + mMaxId + " " + mSinceId);
        }
    }

    /**
     * Detaches the list from the adapter and drops the cursor when the loader is reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        CLog.d("toutiao onLoadReset");
        mListView.setAdapter(null);
        mAdapter.changeCursor(null);
    }

}
