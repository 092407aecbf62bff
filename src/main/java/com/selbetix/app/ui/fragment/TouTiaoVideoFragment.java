/*
 * Shows a swipe-refreshable list of video feed items that is backed by a local database cursor and
 * filled from a web feed. A cursor loader keyed by touTiaoid feeds the adapter. Server responses
 * are bulk-inserted under the same key, and their first and last publish times widen the known
 * time window, which drives the next refresh or page request. The doingnext flag lets only one
 * request run at a time. The visibility hint resets that flag and loaderfinish, so the first
 * cursor delivery is handled only while the page is shown.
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
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.data.TouTiaoDataHelper;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.tool.web.PauseOnScrollListener;
import com.selbetix.app.ui.adapter.CardsAnimationAdapter;
import com.selbetix.app.ui.adapter.TouTiaoVideoAdapter;
import com.selbetix.app.ui.listview.TouTiaoListView;
import com.selbetix.app.ui.view.LoadingFooter;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.ListViewUtils;
import com.selbetix.app.util.TaskUtils;
import com.selbetix.app.util.UIUtils;
import com.selbetix.app.util.VideoUtils;
import com.selbetix.app.util.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TouTiaoVideoFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,SwipeRefreshLayout.OnRefreshListener{
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Custom list that reports when the user reaches its end through the load-next listener, and
     * shows a loading footer state.
     */
    TouTiaoListView mListView;
    SwipeRefreshLayout mSwipeLayout;
    private String url;
    private String column_list;
    /**
     * Key under which rows are stored and queried in the data helper, so each column or feed keeps
     * its own cached rows.
     */
    private int touTiaoid;
    /**
     * Newest publish time seen so far. It starts at -1 so no max_time is sent until data exists.
     */
    private int mMaxId = -1;
    /**
     * Oldest publish time seen so far. Zero means nothing has loaded yet, which blocks loading the
     * next page and lets the first response set it.
     */
    private int mSinceId = 0;
    /**
     * doingnext is true while a request is in flight or the page is hidden. end records whether
     * the last response carried items. loaderfinish marks that the first cursor delivery has been
     * handled.
     */
    boolean doingnext=false,end=true,loaderfinish=false;
    private TouTiaoDataHelper mDataHelper;
    private TouTiaoVideoAdapter mAdapter;
    /**
     * With no column, it builds a recommend request that POSTs the home column names as JSON. With
     * a column, it builds a GET URL for that column's video list.
     */
    public static TouTiaoVideoFragment newInstance(int sectionNumber,String column) {
        TouTiaoVideoFragment fragment = new TouTiaoVideoFragment();
        if(column ==null) {
            int start;

            // Each home entry carries its column name after the "$&" marker. An entry without the
            // marker gives start -1, so only its first character is dropped.
            Iterator<String> it = App.home.iterator();
            ArrayList<String> columns = new ArrayList<>();
            String tmp;
            while (it.hasNext()) {
                tmp = it.next();
                start = tmp.indexOf("$&");
                String name = tmp.substring(start + 2);
                columns.add(name);
            }

            fragment.url = DataConest.VIDEOCOMMENDLIST;

            fragment.column_list = new Gson().toJson(columns);
            // XOR of both hashes, so the same URL with a different column set caches under a
            // different key.
            fragment.touTiaoid=(fragment.url.hashCode())^(fragment.column_list.hashCode());
        }else {

            fragment.column_list = null;
            try {
                // Column text is URL-encoded, and the query already has "?video=1", so the later
                // "&max_time" or "&since_time" suffixes form valid parameters.
                fragment.url = DataConest.ALLLIST + URLEncoder.encode(column, "utf-8")+"?video=1";
            } catch (UnsupportedEncodingException e) {
                CLog.e("lyl bi wrong  url wrong");
            }
            fragment.touTiaoid = fragment.url.hashCode();
        }
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    public TouTiaoVideoFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_toutiaovideo, container, false);
        CLog.d("ToutiaoFragment");
        mListView = (TouTiaoListView)contentView.findViewById(R.id.toutiao_listView);
        mSwipeLayout = (SwipeRefreshLayout)contentView.findViewById(R.id.game_swipe_container);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
        // Only a fragment built with the plain constructor has no URL, and it falls back to a
        // fixed feed and fixed cache key.
        if(url ==null){
            url= DataConest.SHIPING;
            touTiaoid =1132427;
        }
        mListView.setLoadNext2Listener(new TouTiaoListView.OnLoadNext2Listener() {
            @Override
            public boolean onLoadNext() {
                return loadNextData();
            }
        });
        mSwipeLayout.setOnRefreshListener(this);

        mSwipeLayout.setColorSchemeColors(ViewUtils.m700, ViewUtils.m500);
        // Must run after mListView is found, because the adapter and animation wrapper bind to it.
        lazyLoad();
        return contentView;
    }
    /**
     * The refresh asks for items newer than mMaxId once any item is known. For example, mMaxId
     * 1200 appends "&max_time=1200".
     */
    private String getRefreshUrl(){
        return mMaxId >0?url+"&max_time="+mMaxId :url;
    }
    private String getNextUrl() {
        return mSinceId >0?url+"&since_time="+mSinceId : url;
    }
    /**
     * Returns false when a request is already running or nothing has loaded yet, so the list view
     * knows no page was started. The GET or POST form matches the choice made in refreshData.
     */
    private boolean loadNextData(){
        boolean result = true;
        if(doingnext){
            result = false;
        } else {
            if(mSinceId >0){
                CLog.d("NExt"+getNextUrl()+" "+column_list);
                if(column_list==null) {
                    doingnext = true;
                    executeRequest(new GsonRequest<TouTiao.TouTiaoRequestData>(getNextUrl(), TouTiao.TouTiaoRequestData.class, responseListener("next"), errorListener()));
                }else {
                    Map<String ,String> map= new HashMap<String, String>();
                    map.put("column_list",column_list);
                    if (mSinceId > 0) {
                        map.put("since_time", String.valueOf(mSinceId));
                    }
                    doingnext = true;
                    executeRequest(new GsonRequest<TouTiao.TouTiaoRequestData>(Request.Method.POST, url, TouTiao.TouTiaoRequestData.class, null, map, responseListener("next"), errorListener()));
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Marking the hidden page busy stops refresh and paging requests from a page the user
        // cannot see.
        if(getUserVisibleHint()) {
            loaderfinish =false;
            doingnext=false;
            // A first delivery that came while the page was hidden is handled now that it shows.
            if (mAdapter != null && mAdapter.getCursor() != null) onLoadFinished(null, mAdapter.getCursor());
        }else {
            loaderfinish=true;
            doingnext=true;
        }
    }

    /**
     * Mode 1 is the silent first fetch for an empty cache and does not show the spinner. Mode 0 is
     * a user refresh. Calls made while doingnext is set are dropped.
     */
    private void refreshData(int mode){
        if(!doingnext) {
            if (!mSwipeLayout.isRefreshing() && mode != 1) {
                mSwipeLayout.setRefreshing(true);
            }
            CLog.d("Refresh"+getRefreshUrl()+" "+ column_list);
            if(column_list==null) {
                doingnext = true;
                executeRequest(new GsonRequest<TouTiao.TouTiaoRequestData>(getRefreshUrl(), TouTiao.TouTiaoRequestData.class, responseListener("pre"), errorListener()));
            } else {
                Map<String ,String> map= new HashMap<String, String>();
                map.put("column_list",column_list);
                if(mMaxId>0){
                    map.put("max_time",String.valueOf(mMaxId));
                }
                doingnext = true;
                executeRequest(new GsonRequest<TouTiao.TouTiaoRequestData>(Request.Method.POST,
                        url, TouTiao.TouTiaoRequestData.class, null, map,
                        responseListener("pre"), errorListener()));
            }
        }
    }

    /**
     * The type is "pre" for a refresh and "next" for paging. It decides whether an empty reply
     * shows the end footer.
     */
    private Response.Listener<TouTiao.TouTiaoRequestData> responseListener(final String type) {
        return new Response.Listener<TouTiao.TouTiaoRequestData>() {
            @Override
            public void onResponse(final TouTiao.TouTiaoRequestData response) {
                // The database insert runs off the main thread. Flag and footer updates wait for
                // onPostExecute on the main thread.
                TaskUtils.executeAsyncTask(new AsyncTask<Object,Object,Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        ArrayList<TouTiao> feeds =  response.flows_list;
                        int num1,num2;
                        if(feeds != null&&feeds.size()>0) {
                            end=true;
                            // Rows go into the database under touTiaoid, the same key the cursor
                            // loader reads.
                            mDataHelper.bulkInsert(feeds, touTiaoid);
                            num1= feeds.get(0).getPub_mktime();
                            num2=feeds.get(feeds.size() - 1).getPub_mktime();
                            // Both ends of the batch are checked, because the feed's order is not
                            // assumed. For example, with mMaxId 100 and mSinceId 50, a batch
                            // running from 120 to 90 gives mMaxId 120 and leaves mSinceId at 50.
                            if (num1 > mMaxId) mMaxId = num1;
                            if (mSinceId == 0 || num1 < mSinceId) {
                                mSinceId = num1;
                            }
                            if (num2 > mMaxId) mMaxId = num2;
                            if (mSinceId == 0 || num2 < mSinceId) {
                                mSinceId = num2;
                            }
                        }else if(feeds!=null){
                            end=false;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        super.onPostExecute(result);
                        mSwipeLayout.setRefreshing(false);
                        // Clearing doingnext here, after the insert, allows the next refresh or
                        // page.
                        doingnext = false;
                        UIUtils.stopAnima();
                        if (end) {
                            mListView.setState(LoadingFooter.State.Idle, 3000);
                        } else {
                            // An empty refresh after data exists keeps the current footer. An
                            // empty page, or an empty first load, shows the end of the list.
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
                // Failure clears the busy flag and spinner, and it resets the footer to idle so
                // the user can retry by refreshing or scrolling again.
                CLog.e("bbsf "+error.toString());
                Toast.makeText(App.getContext(), R.string.loading_failed, Toast.LENGTH_SHORT).show();

                mSwipeLayout.setRefreshing(false);
                doingnext = false;

                    mListView.setState(LoadingFooter.State.Idle, 3000);


            }
        };
    }

    @Override
    public void scrollTopAndRefresh() {
        if(mListView !=null) {
            ListViewUtils.smoothScrollListViewToTop(mListView);
            refreshData(0);
        }
    }

    @Override
    public void onRefresh() {
        refreshData(0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args){
        CLog.d("toutiaovideo onLoadcreate");
        return mDataHelper.getCursorLoader(touTiaoid);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        CLog.d("toutiaovideo onLoadFinish");
        mAdapter.changeCursor(data);
        if(!loaderfinish) {
            loaderfinish = true;
            // An empty cache triggers the silent network fetch.
            if (data != null && data.getCount() == 0) {
                refreshData(1);
            } else {
                int num1, num2;
                // The last and first adapter rows bound the cached window, and the larger one
                // becomes mMaxId. For example, last 150 and first 200 give mMaxId 200 and mSinceId
                // 150.
                num1 = mAdapter.getItem(mAdapter.getCount() - 1).getPub_mktime();
                num2= mAdapter.getItem(0).getPub_mktime();
                if(num1>num2){
                    mMaxId=num1;
                    mSinceId=num2;
                }else {
                    mMaxId=num2;
                    mSinceId=num1;
                }
                CLog.d(""+num1+num2);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        CLog.d("toutiaovideo onLoadReset");
        mListView.setAdapter(null);
        mAdapter.changeCursor(null);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void doit(String action) {
        if(action.equals("shuaxin")){
            refreshData(0);
            VideoUtils.deleteFrame();
            VideoUtils.releasePlayer();
            ListViewUtils.smoothScrollListViewToTop(mListView);
        }
    }

    /**
     * Called from onCreateView each time the view is built, so the helper, loader and adapter are
     * set up again for the new list.
     */
    protected void lazyLoad() {
        mDataHelper = new TouTiaoDataHelper(App.getContext());
        getLoaderManager().initLoader(0, null, this);
        mAdapter = new TouTiaoVideoAdapter(getActivity(),mListView);
        // The card animation wrapper is the adapter set on the list. The inner adapter still
        // receives cursor changes.
        final AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);
        mListView.setOnScrollListener3(new PauseOnScrollListener(true,true));
    }
}
