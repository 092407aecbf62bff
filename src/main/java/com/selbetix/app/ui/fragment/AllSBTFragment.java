/*
 * Shows a paged feed of TouTiao items fetched by POST from DataConest.URLINTEREST. The items are
 * cached in OtherDetailDataHelper under touTiaoid and read back through cursor loader 0 into a
 * TouTiaoAdapter. mMaxId and mSinceId hold the newest and oldest pub_mktime seen: pull-to-refresh,
 * scrollTopAndRefresh and the "shuaxin" action send max_time, while loadNextData, which the list
 * calls for more items, sends since_time. The doingnext flag lets only one request run at a time.
 * Each response is stored, and the bounds updated, on an AsyncTask's background thread; the
 * spinner, the flag and the footer are reset on the main thread.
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
import android.widget.ImageView;

import com.android.volley.Request;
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
import com.selbetix.app.util.ListViewUtils;
import com.selbetix.app.util.LoginUtils;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.TaskUtils;
import com.selbetix.app.util.UIUtils;
import com.selbetix.app.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AllSBTFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener
{
    TouTiaoListView mListView;
    ImageView imageView;
    SwipeRefreshLayout mSwipeLayout;
    MainActivity activity;
    String up;
    /**
     * The newest pub_mktime seen. It stays -1 until data arrives and is sent as max_time only once
     * it is positive.
     */
    private int mMaxId = -1;
    /**
     * The oldest pub_mktime seen. 0 means none is known yet, and loadNextData starts no request in
     * that case.
     */
    private int mSinceId = 0;
    private String url;
    /**
     * True while a request is in flight. Both refreshData and loadNextData return early while it
     * is set, and onPostExecute or the error listener clears it.
     */
    boolean doingnext = false;
    /**
     * True after a response with items and false after an empty list; a null list leaves it as it
     * was.
     */
    boolean end = true;
    private TouTiaoAdapter mAdapter;
    private OtherDetailDataHelper mDataHelper;
    /**
     * The key passed to both bulkInsert and getCursorLoader, so the stored rows and the loaded
     * cursor use the same id.
     */
    private int touTiaoid = 0;
    /**
     * Lets onLoadFinished seed the bounds and start the first load on its first call only.
     */
    boolean loaderfinish = false;


    public static AllSBTFragment newInstance(int sectionNumber)
    {
        AllSBTFragment fragment = new AllSBTFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.fragment_sbt, container, false);
        mListView = (TouTiaoListView) contentView.findViewById(R.id.toutiao_listView);
        mSwipeLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.game_swipe_container);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
        mDataHelper = new OtherDetailDataHelper(App.getContext());
        // The cache is emptied on every view creation, so the loader's first result is empty and
        // onLoadFinished starts refreshData(1).
        mDataHelper.deleteAll();
        // Set before initLoader is called, because onCreateLoader reads touTiaoid.
        touTiaoid = -1;
        url = DataConest.URLINTEREST;
        // The interest JSON is read once here and sent as "dat" with every request from this view.
        up = LoginUtils.getInter().toJson();
        imageView = (ImageView) contentView.findViewById(R.id.lyl_search);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                activity.changeto5(new SearchFragment(), MainActivity.MainSearchFragmentString, true);
            }
        });
        getLoaderManager().initLoader(0, null, this);
        mAdapter = new TouTiaoAdapter(getActivity(), mListView);
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);
        mListView.setOnScrollListener3(new PauseOnScrollListener(true, true));
        // The list calls this when it wants the next page; the returned value tells it whether a
        // request was started.
        mListView.setLoadNext2Listener(new TouTiaoListView.OnLoadNext2Listener()
        {
            @Override
            public boolean onLoadNext()
            {
                return loadNextData();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Header rows give negative positions and are ignored.
                int actualPosition = position - mListView.getHeaderViewsCount();
                if (actualPosition >= 0)
                {
                    TouTiao feed = mAdapter.getItem(position - mListView.getHeaderViewsCount());
                    TouTiaoAdapter.Holder holder = (TouTiaoAdapter.Holder) view.getTag();
                    // The tapped row's title is recolored at once, and the item's pub_mktime is
                    // recorded under RecordDataHelper.TOUTIAO.
                    holder.title.setTextColor(0xffbbbbbb);
                    ViewUtils.recordDataHelper.bInsert(feed.getPub_mktime(), RecordDataHelper.TOUTIAO);
                    StringUtils.toutiao = feed;
                    CLog.i("oncitenclick " + feed.toJson());
                    // Items with a non-empty video cid open through change0to2; all other items
                    // open by flow id through change0to4.
                    if (feed.getVideo_arg() != null && !StringUtils.isEmpty(feed.getVideo_arg().getCid()))
                        activity.change0to2(feed, false);
                    else
                        activity.change0to4(feed.getFlow_id(), false);
                }
            }
        });
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(ViewUtils.m700, ViewUtils.m500);
        return contentView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    private boolean loadNextData()
    {
        // With no oldest time known, there is nothing to page back from.
        if (mSinceId <= 0)
        {
            return false;
        }

        if (doingnext)
        {
            return false;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("dat", up);
        if (mSinceId > 0)
            map.put("since_time", String.valueOf(mSinceId));
        doingnext = true;
        executeRequest(new GsonRequest<TouTiao.TouTiaoRequestData>(
                Request.Method.POST, url,
                TouTiao.TouTiaoRequestData.class, null, map, responseListener("next"), errorListener()));
        return true;
    }

    private void refreshData(int flag)
    {
        if (doingnext)
        {
            return;
        }

        // Flag 1 is the automatic first load, which does not force the spinner on. Flag 0 shows
        // the spinner unless a swipe gesture has already shown it.
        if (!mSwipeLayout.isRefreshing() && flag != 1)
        {
            mSwipeLayout.setRefreshing(true);
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("dat", up);
        // max_time is left out of the first load, while mMaxId is still -1.
        if (mMaxId > 0)
            map.put("max_time", String.valueOf(mMaxId));
        doingnext = true;
        executeRequest(new GsonRequest<TouTiao.TouTiaoRequestData>(
                Request.Method.POST, url,
                TouTiao.TouTiaoRequestData.class, null, map, responseListener("pre"), errorListener()));
    }

    /**
     * mode is "next" for paging and "pre" for refreshes; onPostExecute uses it to choose the
     * footer state.
     */
    private Response.Listener<TouTiao.TouTiaoRequestData> responseListener(final String mode)
    {
        return new Response.Listener<TouTiao.TouTiaoRequestData>()
        {
            @Override
            public void onResponse(final TouTiao.TouTiaoRequestData response)
            {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>()
                {
                    @Override
                    protected Object doInBackground(Object... params)
                    {
                        // feeds is logged before the null check, so a null list from the server
                        // is logged as 0 and left to the check below.
                        ArrayList<TouTiao> feeds = response.flows_list;
                        CLog.i(feeds == null ? 0 : feeds.size());
                        if (feeds != null && feeds.size() > 0)
                        {
                            end = true;
                            mDataHelper.bulkInsert(feeds, touTiaoid);
                            //更新最大值和最小值
                            int firstTime = feeds.get(0).getPub_mktime();
                            int lastTime = feeds.get(feeds.size() - 1).getPub_mktime();
                            if (firstTime > mMaxId)
                                mMaxId = firstTime;
                            CLog.i(touTiaoid + " " + mMaxId + " " + mSinceId);
                            // mSinceId 0 means no oldest time is known yet, so the item's time is
                            // taken as it is.
                            if (mSinceId == 0 || firstTime < mSinceId)
                                mSinceId = firstTime;
                            if (lastTime > mMaxId)
                                mMaxId = lastTime;
                            if (mSinceId == 0 || lastTime < mSinceId)
                                mSinceId = lastTime;
                            CLog.i(touTiaoid + " " + mMaxId + " " + mSinceId);
                        } else if (feeds != null)
                            end = false;
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o)
                    {
                        super.onPostExecute(o);
                        // onPostExecute runs on the main thread, so the spinner, the doingnext
                        // reset and the footer are updated here.
                        mSwipeLayout.setRefreshing(false);
                        doingnext = false;
                        UIUtils.stopAnima();
                        // After a response with items, the footer returns to Idle. After an empty
                        // list it shows TheEnd for a paging request, or for a refresh when nothing
                        // has loaded yet (mSinceId 0). An empty refresh over existing items leaves
                        // the footer alone.
                        if (end)
                        {
                            mListView.setState(LoadingFooter.State.Idle, 3000);
                        } else if (mode.equals("next") || mSinceId == 0)
                        {
                            mListView.setState(LoadingFooter.State.TheEnd);
                        }
                    }
                });
            }
        };
    }

    @Override
    protected Response.ErrorListener errorListener()
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failure clears the spinner and doingnext, so the next refresh or page request
                // can start.
                CLog.e("error " + error.getMessage());
                error.printStackTrace();
                mSwipeLayout.setRefreshing(false);
                doingnext = false;
                mListView.setState(LoadingFooter.State.Idle, 3000);
            }
        };
    }

    @Override
    public void scrollTopAndRefresh()
    {
        // mListView is null until onCreateView runs, so a call made before then does nothing.
        if (mListView != null)
        {
            ListViewUtils.smoothScrollListViewToTop(mListView);
            refreshData(0);
        }
    }

    @Override
    public void onRefresh()
    {
        refreshData(0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CLog.d("toutiao onLoadcreate");
        return mDataHelper.getCursorLoader(touTiaoid);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        CLog.d("toutiao onLoadfinish");
        mAdapter.changeCursor(data);
        // Only the first delivery decides between starting the first network load and taking the
        // bounds from the cached rows.
        if (loaderfinish == false)
        {
            loaderfinish = true;
            if (data != null && data.getCount() == 0)
                refreshData(1);
            else
            {
                // Rows may come in either time order, so the larger of the first and last times
                // becomes mMaxId. A first row at 200 and a last row at 150 give mMaxId 200 and
                // mSinceId 150.
                int lastTime = mAdapter.getItem(mAdapter.getCount() - 1).getPub_mktime();
                int firstTime = mAdapter.getItem(0).getPub_mktime();
                if (lastTime > firstTime)
                {
                    mMaxId = lastTime;
                    mSinceId = firstTime;
                } else
                {
                    mMaxId = firstTime;
                    mSinceId = lastTime;
                }
                CLog.d("" + lastTime + firstTime);
            }
            CLog.i(touTiaoid + " " + mMaxId + " " + mSinceId);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        CLog.d("toutiao onLoadReset");
        // Detaches the adapter and drops its cursor, so neither keeps the cursor the loader is
        // releasing.
        mListView.setAdapter(null);
        mAdapter.changeCursor(null);
    }

    @Override
    public void doit(String action)
    {
        // The "shuaxin" action refreshes first and then scrolls to the top, the reverse of the
        // order in scrollTopAndRefresh.
        if (action.equals("shuaxin"))
        {
            refreshData(0);
            ListViewUtils.smoothScrollListViewToTop(mListView);
        }
    }
}
