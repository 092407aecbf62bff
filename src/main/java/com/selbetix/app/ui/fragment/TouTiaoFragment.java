/*
 * Shows a scrolling feed whose rows always come from a local database rather than straight from
 * the network. Each response is written through TouTiaoDataHelper under a feed key (touTiaoid),
 * and a cursor loader then pushes the stored rows into the adapter. On view creation, lazyLoad
 * starts the loader and fetches the sticky list. The first loader delivery either starts an
 * automatic refresh or reads the newest and oldest publish times (mMaxId, mSinceId) from the
 * stored rows. Pull-to-refresh sends mMaxId as max_time and reaching the list end sends mSinceId
 * as since_time. The doingnext flag lets only one such request run at a time.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.data.TouTiaoDataHelper;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.tool.web.PauseOnScrollListener;
import com.selbetix.app.ui.adapter.CardsAnimationAdapter;
import com.selbetix.app.ui.adapter.TouTiaoAdapter;
import com.selbetix.app.ui.listview.TouTiaoListView;
import com.selbetix.app.ui.view.LoadingFooter;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.ListViewUtils;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.TaskUtils;
import com.selbetix.app.util.UIUtils;
import com.selbetix.app.util.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TouTiaoFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Set in onAttach by casting the host, so this fragment must live in a MainActivity; used for
     * navigation and toasts.
     */
    MainActivity activity;

    TouTiaoListView mListView;
    private TouTiaoAdapter mAdapter;
    private TouTiaoDataHelper mDataHelper;
    SwipeRefreshLayout mSwipeLayout;

    /**
     * List endpoint for refresh and paging; hoturl fetches the sticky items.
     */
    private String url;
    private String hoturl;
    /**
     * JSON array of column names for the recommended feed, null for a single column; it decides
     * between GET with query parameters and POST with a form map.
     */
    private String column_list;
    /**
     * Key under which rows are stored and loaded, so each feed keeps its own rows in the shared
     * database.
     */
    private int touTiaoid;

    /**
     * Newest known publish time, -1 until known; sent as max_time only when positive.
     */
    private int mMaxId = -1;
    /**
     * Oldest known publish time, 0 while unknown; loadNextData starts nothing until it is
     * positive.
     */
    private int mSinceId = 0;

    /**
     * True while a list request is in flight or the page is hidden, which blocks both refreshData
     * and loadNextData.
     */
    boolean doingnext = false;
    /**
     * True after a response with items and false after an empty list; onPostExecute uses it to
     * pick the footer state.
     */
    boolean end = true;
    /**
     * True once the first loader delivery has set the time bounds, so later deliveries only swap
     * the cursor.
     */
    boolean loaderfinish = false;

    /**
     * A null column builds the recommended feed from App.home; otherwise it names a single column,
     * URL-encoded into both list URLs.
     */
    public static TouTiaoFragment newInstance(int sectionNumber, String column) {
        TouTiaoFragment fragment = new TouTiaoFragment();
        if (column == null) {
            // Keeps the text after the first "$&" in each App.home entry as a column name.
            Iterator<String> it = App.home.iterator();
            ArrayList<String> columns = new ArrayList<String>();
            while (it.hasNext()) {
                String tmp = it.next();
                int kaishi = tmp.indexOf("$&");
                String mowei = tmp.substring(kaishi + 2);
                columns.add(mowei);
            }
            fragment.url = DataConest.COMMENDLIST;
            fragment.hoturl = DataConest.COMMENDHOTLIST;
            fragment.column_list = new Gson().toJson(columns);
            // Mixing in the column-list hash gives different column sets separate stored rows even
            // though they share one URL.
            fragment.touTiaoid = fragment.url.hashCode() ^ fragment.column_list.hashCode();
        } else {
            fragment.column_list = null;
            try {
                fragment.url = DataConest.ALLLIST + URLEncoder.encode(column, "utf-8");
                fragment.hoturl = DataConest.ALLHOTLIST + URLEncoder.encode(column, "utf-8");
            } catch (UnsupportedEncodingException e) {
                CLog.e("lyl bi wrong  url wrong");
            }
            // A single-column feed is keyed by its own URL, which already contains the encoded
            // column.
            fragment.touTiaoid = fragment.url.hashCode();
        }

        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        CLog.d("toutiaoframent " + getUserVisibleHint());
        // Becoming visible clears both flags so the next delivery recomputes the bounds and
        // requests may start. Hiding sets both, blocking requests and first-load work.
        if (getUserVisibleHint()) {
            loaderfinish = false;
            doingnext = false;
            // A first delivery that came while the page was hidden is handled now that it shows.
            if (mAdapter != null && mAdapter.getCursor() != null) onLoadFinished(null, mAdapter.getCursor());
        }else{
            loaderfinish=true;
            doingnext=true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_toutiao, container, false);
        CLog.d("ToutiaoFragment");
        mListView = (TouTiaoListView) contentView.findViewById(R.id.toutiao_listView);
        mSwipeLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.game_swipe_container);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
        // Fallback for a fragment built without newInstance: the general list URL with feed key 1.
        if (url == null) {
            url = DataConest.TOUTIAO;
            touTiaoid = 1;
        }

        // The returned value tells the list view whether a next-page request was actually started.
        mListView.setLoadNext2Listener(new TouTiaoListView.OnLoadNext2Listener() {

            @Override
            public boolean onLoadNext() {
                return loadNextData();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions count header views, so they are shifted to index the adapter;
                // taps on a header give a negative value and are ignored.
                int actualPosition = position - mListView.getHeaderViewsCount();

                if (actualPosition >= 0) {
                    TouTiao feed = mAdapter.getItem(position
                            - mListView.getHeaderViewsCount());
                    TouTiaoAdapter.Holder holder = (TouTiaoAdapter.Holder) view.getTag();
                    // Greys the title at once and records the item's publish time as read under
                    // the TOUTIAO record type.
                    holder.title.setTextColor(0xFFBBBBBB);
                    ViewUtils.recordDataHelper.bInsert(feed.getPub_mktime(), RecordDataHelper.TOUTIAO);

                    // The selected item is published through the static StringUtils.toutiao before
                    // switching screens.
                    StringUtils.toutiao = feed;
                    CLog.i("oncitenclick "+feed.toJson());
                    // Items carrying a non-empty video cid open through change0to2; all others
                    // open by flow id through change0to4.
                    if(feed.getVideo_arg()!= null && !StringUtils.isEmpty(feed.getVideo_arg().getCid()) ){
                        activity.change0to2(feed,false);
                    }else{
                        activity.change0to4(feed.getFlow_id(),false);
                    }
                    
                }

            }
        });
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(ViewUtils.m700, ViewUtils.m500);
        lazyLoad();

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void lazyLoad() {
        // The helper must exist before initLoader, because onCreateLoader asks it for the cursor
        // loader.
        mDataHelper = new TouTiaoDataHelper(App.getContext());
        // Deletes this feed's rows at Integer.MAX_VALUE, the publish time given to sticky items,
        // before fresh sticky items are fetched.
        mDataHelper.delete(Integer.MAX_VALUE, touTiaoid);
        getLoaderManager().initLoader(0, null, this);
        mAdapter = new TouTiaoAdapter(getActivity(), mListView);
        // The list gets the animating wrapper, while mAdapter is kept for cursor swaps and item
        // access.
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);
        mListView.setOnScrollListener3(new PauseOnScrollListener(true, true));

        // Sticky items never go to the adapter directly; they reach the list only after insertion
        // triggers the loader.
        executeRequest(new GsonRequest<TouTiao.TouTiaoHotRequestData>(hoturl, TouTiao.TouTiaoHotRequestData.class,
                responseHotListener(), errorListener()));
    }

    private Response.Listener<TouTiao.TouTiaoHotRequestData> responseHotListener() {
        return new Response.Listener<TouTiao.TouTiaoHotRequestData>() {
            @Override
            public void onResponse(final TouTiao.TouTiaoHotRequestData response) {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

                    @Override
                    protected Object doInBackground(Object... params) {
                        // Runs off the main thread; a null or empty sticky list stores nothing.
                        ArrayList<TouTiao> feeds = response.flows_sticky_list;
                        if (feeds != null && feeds.size() > 0) {
                            end = true;
                            Iterator<TouTiao> it = feeds.iterator();
                            while (it.hasNext()) {
                                // The maximum int marks an item as sticky; onLoadFinished skips
                                // such rows when reading time bounds.
                                it.next().setPub_mktime(Integer.MAX_VALUE);
                            }
                            mDataHelper.bulkInsert(feeds, touTiaoid);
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

    private View readHeadView(LayoutInflater inflater) {
        View headView = inflater.inflate(R.layout.listview_head_search, null);
        headView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.changeto5(new SearchFragment(), MainActivity.MainSearchFragmentString, true);
            }
        });
        return headView;
    }

    private String getRefreshUrl() {
        // With mMaxId 1500 this gives url + "?max_time=1500"; with -1 or 0 the bare url is used.
        return mMaxId > 0 ? url + "?max_time=" + mMaxId : url;
    }

    private String getNextUrl() {
        // With mSinceId 900 this gives url + "?since_time=900"; while it is 0 the bare url is
        // returned.
        return mSinceId > 0 ? url + "?since_time=" + mSinceId : url;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    private boolean loadNextData() {
        boolean result = false;
        // No second request while one is running or while the page is hidden.
        if (doingnext) {
            result = false;
        } else if (mSinceId <= 0) {
            result = false;
        } else {
            CLog.d("NExt" + getNextUrl() + " " + column_list + " " + mSinceId);
            if (column_list == null) {
                doingnext = true;
                executeRequest(new GsonRequest<TouTiao.TouTiaoRequestData>(getNextUrl(), TouTiao.TouTiaoRequestData.class,
                        responseListener("next"), errorListener()));
            } else {
                Map<String, String> map = new HashMap<String, String>();
                map.put("column_list", column_list);
                if (mSinceId > 0) {
                    map.put("since_time", String.valueOf(mSinceId));
                }
                doingnext = true;
                executeRequest(new GsonRequest<TouTiao.TouTiaoRequestData>(Request.Method.POST, url,
                        TouTiao.TouTiaoRequestData.class, null, map, responseListener("next"), errorListener()));
            }

            // Reports to the list view that a load has begun.
            result = true;
        }
        return result;
    }

    /**
     * Mode 1 is the automatic first load and shows no spinner; 0 is a user or external refresh.
     */
    private void refreshData(int mode) {
        // The whole call is skipped while another request runs, so a second pull does not queue a
        // request.
        if (!doingnext) {

            // The spinner is turned on only when not already showing and only for mode 0.
            if (!mSwipeLayout.isRefreshing()) {
                if (mode != 1) {
                    mSwipeLayout.setRefreshing(true);
                }
            }

            CLog.d("Refresh" + getRefreshUrl() + " " + column_list + " " + mMaxId);
            if (column_list == null) {
                doingnext = true;
                executeRequest(new GsonRequest<TouTiao.TouTiaoRequestData>(getRefreshUrl(),
                        TouTiao.TouTiaoRequestData.class, responseListener("pre"), errorListener()));
            } else {
                Map<String, String> map = new HashMap<String, String>();
                map.put("column_list", column_list);
                // On a first load mMaxId is still -1, so only column_list is posted.
                if (mMaxId > 0) {
                    map.put("max_time", String.valueOf(mMaxId));
                }
                doingnext = true;
                executeRequest(new GsonRequest<TouTiao.TouTiaoRequestData>(Request.Method.POST, url,
                        TouTiao.TouTiaoRequestData.class, null, map, responseListener("pre"), errorListener()));
            }
        }
    }

    /**
     * 保存返回的列表并更新 mMaxId、mSinceId；type 为 "next" 且无新数据时显示到底
     */
    private Response.Listener<TouTiao.TouTiaoRequestData> responseListener(final String type) {
        return new Response.Listener<TouTiao.TouTiaoRequestData>() {
            @Override
            public void onResponse(final TouTiao.TouTiaoRequestData response) {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

                    @Override
                    protected Object doInBackground(Object... params) {
                        // Runs off the main thread; a null flows_list changes neither the stored
                        // rows nor end.
                        ArrayList<TouTiao> feeds = response.flows_list;
                        CLog.d(feeds == null ? 0 : feeds.size());
                        if (feeds != null && feeds.size() > 0) {
                            end = true;
                            mDataHelper.bulkInsert(feeds, touTiaoid);
                            // Both the first and last items are checked, so the bounds widen
                            // whatever order the server uses. Example: with bounds -1 and 0 and
                            // items timed 200 down to 100, mMaxId becomes 200 and mSinceId 100; a
                            // next page of 90 down to 50 then moves mSinceId to 50.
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
                        // Back on the main thread, so the view can change; clearing doingnext
                        // allows the next request.
                        mSwipeLayout.setRefreshing(false);
                        doingnext = false;
                        UIUtils.stopAnima();
                        // After items, the footer returns to Idle with a 3000 ms delay. After an
                        // empty next page, or when no oldest time is known, it shows TheEnd. An
                        // empty refresh with known bounds leaves the footer unchanged.
                        if (end) {
                            mListView.setState(LoadingFooter.State.Idle, 3000L);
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

                // Shows the Volley error message, then resets the spinner, doingnext and footer so
                // the user can retry.
                activity.toastText(error.getMessage());
                mSwipeLayout.setRefreshing(false);
                doingnext = false;
                mListView.setState(LoadingFooter.State.Idle, 3000L);
            }
        };
    }

    @Override
    public void scrollTopAndRefresh() {
        // Nothing happens before the view exists.
        if (mListView != null) {
            ListViewUtils.smoothScrollListViewToTop(mListView);
            refreshData(0);
        }
    }

    @Override
    public void onRefresh() {
        refreshData(0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CLog.d(url + " toutiao onLoadcreate");
        // The loader reads only rows stored under this feed's key.
        return mDataHelper.getCursorLoader(touTiaoid);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        CLog.d(url + " toutiao onLoadfinish " + loaderfinish);
        // The adapter always takes the newest cursor, even after the first delivery.
        mAdapter.changeCursor(data);

        if (!loaderfinish) {
            loaderfinish = true;
            // An empty store starts a refresh in mode 1, which shows no spinner.
            if (data != null && data.getCount() == 0) {
                refreshData(1);
            } else {
                // num1 comes from the last row and num2 from the first row.
                int num1 = mAdapter.getItem(mAdapter.getCount() - 1).getPub_mktime();
                int num2 = mAdapter.getItem(0).getPub_mktime();
                // Sticky first rows are skipped for the first dated row. If every row is sticky,
                // there is no dated item, so a refresh runs instead.
                for (int i = 1; num2 == Integer.MAX_VALUE; i++) {
                    if (i == data.getCount()) {
                        refreshData(1);
                        return;
                    } else {
                        num2 = mAdapter.getItem(i).getPub_mktime();
                    }
                }
                // A sticky last row is replaced by the row before it; a single sticky row leaves
                // no dated item, so a refresh runs instead.
                if (num1 == Integer.MAX_VALUE) {
                    if (data.getCount() == 1) {
                        refreshData(1);
                        return;
                    } else {
                        num1 = mAdapter.getItem(mAdapter.getCount() - 2).getPub_mktime();
                    }
                }
                // The larger time becomes mMaxId whichever end it came from. Example: first dated
                // row 500 and last row 100 give mMaxId 500 and mSinceId 100.
                if (num1 > num2) {
                    mMaxId = num1;
                    mSinceId = num2;
                } else {
                    mMaxId = num2;
                    mSinceId = num1;
                }
                CLog.d(num1 + " " + num2);
            }
            CLog.i(touTiaoid + " " + mMaxId + " " + mSinceId);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        CLog.d(url + " toutiao onLoadReset");

        // Detaches the list and drops the cursor so the adapter no longer reads from a cursor the
        // loader is releasing.
        mListView.setAdapter(null);
        mAdapter.changeCursor(null);

    }

    @Override
    public void doit(String action) {
        // Only "shuaxin" is handled: a refresh with the spinner, then a scroll to the top. Any
        // other action does nothing.
        if (action.equals("shuaxin")) {
            refreshData(0);
            ListViewUtils.smoothScrollListViewToTop(mListView);
        }

    }

}
