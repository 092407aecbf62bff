/*
 * Runs a search screen: a saved-term history list on top and a result list fed from a local store.
 * A term chosen by the button, the keyboard's search action or a history tap is saved, hashed into
 * touTiaoid, and used as the key for both the cursor loader and the POST requests to
 * DataConest.URLSEARCH. Each response is written into OtherDetailDataHelper on a background task,
 * and the restarted loader's cursor then reaches TouTiaoAdapter. mMaxId and mSinceId hold the
 * newest and oldest pub_mktime seen: pull-to-refresh sends max_time and reaching the list end
 * sends since_time. doingnext allows one request at a time, and replies for an older key are
 * dropped.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.selbetix.app.data.OtherDetailDataHelper;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.mobel.User;
import com.selbetix.app.tool.web.GsonRequest;
import com.selbetix.app.tool.web.PauseOnScrollListener;
import com.selbetix.app.ui.adapter.CardsAnimationAdapter;
import com.selbetix.app.ui.adapter.SearchAdapter;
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
 * Serves as its own cursor loader callback for the stored result rows and as the swipe refresh
 * listener, so both the loader and the network requests read the shared touTiaoid key.
 */
public class SearchFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,SwipeRefreshLayout.OnRefreshListener{
    /**
     * Set in onAttach. It is used for the back key, for every network request and for navigation,
     * so the host must be a MainActivity or the cast there throws.
     */
    MainActivity activity;
    TouTiaoListView mListView;
    private TouTiaoAdapter mAdapter;
    private SearchAdapter mSearchAdapter;
    private OtherDetailDataHelper mDataHelper;
    /**
     * Key for stored and loaded results. It is 1 until a term is chosen and otherwise the term's
     * hashCode; for example "ab" gives 97*31+98 = 3105. Two terms with equal hashes share one key.
     */
    private int touTiaoid;
    /**
     * Newest pub_mktime seen for the current key, sent as max_time on refresh; -1 means nothing
     * has loaded yet.
     */
    private int mMaxId = -1;
    /**
     * Oldest pub_mktime seen, sent as since_time when loading the next page; 0 means nothing has
     * loaded, and loadNextData waits until it is above 0.
     */
    private int mSinceId = 0;
    private Drawable mDefaultImageDrawable = new ColorDrawable(
            Color.argb(255, 201, 201, 201));
    SwipeRefreshLayout mSwipeLayout;
    ImageButton subs;
    private User user = StringUtils.enterUser;
    private TextView searchButton;
    private EditText searchEdit;
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            CLog.e("loginu " + error.toString());
            Toast.makeText(App.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Guards against overlapping requests. A new word and every response and error path set it back
     * to false, so a request that never calls back blocks later loads of its word.
     */
    boolean doingnext=false;
    /**
     * Written on the background thread: true when the last reply had items and false when its list
     * was empty. A null list leaves the old value, which then picks the footer state.
     */
    boolean end = true;
    /**
     * Only the first cursor delivery after creation seeds mMaxId and mSinceId from the stored
     * rows; later deliveries just swap the cursor.
     */
    boolean loaderfinish = false;
    private ListView searchFirst;
    /**
     * Last chosen term, sent as the "word" field of every request.
     */
    private String search;
    private String url;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_search, container,
                false);
        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.image_back);
        ImageButton imb = (ImageButton) contentView.findViewById(R.id.imagebutton_back);
        imb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards a back key press with a null event, so the activity's own back handling
                // decides where to go.
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
        CLog.d("ToutiaoFragment");
        mListView = (TouTiaoListView) contentView.findViewById(R.id.toutiao_listView);
        mSwipeLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.game_swipe_container);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
        mDataHelper = new OtherDetailDataHelper(App.getContext());
        // Clears the stored results each time the view is built, so the list starts empty.
        mDataHelper.deleteAll();
        // The value 1 marks "no term yet": refreshData and loadNextData send nothing while it
        // holds.
        touTiaoid = 1;

        searchFirst = (ListView) contentView.findViewById(R.id.search_first);
        // The clear-history footer is added before setAdapter, which older platform versions
        // require.
        searchFirst.addFooterView(getFootView(inflater));
        mSearchAdapter = new SearchAdapter(getActivity(), LoginUtils.getSearch());
        AnimationAdapter mAnimationAdapter = new CardsAnimationAdapter(
                mSearchAdapter);
        mAnimationAdapter.setAbsListView(searchFirst);
        searchFirst.setAdapter(mAnimationAdapter);
        searchFirst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                // Positions include header views, so a negative value means a header was tapped
                // and is ignored.
                int arrPosition = position - searchFirst.getHeaderViewsCount();
                if (arrPosition >= 0)
                {
                    final String term = mSearchAdapter.getItem(position - searchFirst.getHeaderViewsCount());
                    if(term!=null)
                    {
                        CLog.i(searchEdit.getText());
                        search= term;
                        LoginUtils.enterSearch(search);
                        // The button, history and editor action paths all save the term and
                        // hide the history list.
                        touTiaoid = search.hashCode();
                        searchFirst.setVisibility(View.GONE);
                        inirLoad();
                    }
                }
            }
        });
        url = DataConest.URLSEARCH;
        searchButton = (TextView)contentView.findViewById(R.id.button_search);
        searchEdit = (EditText)contentView.findViewById(R.id.edit_search);
        // Focuses the search box and toggles the soft keyboard so typing can start at once.
        searchEdit.requestFocus();
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        InputMethodManager imm = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);//不独占键盘  toggle

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CLog.i(searchEdit.getText());
                search= searchEdit.getText().toString();
                LoginUtils.enterSearch(search);
                // Hashing the term switches the loader and request key; the history list is hidden
                // before loading starts.
                touTiaoid =search.hashCode();
                searchFirst.setVisibility(View.GONE);

                inirLoad();
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Editor actions from the soft keyboard come with a null event, so the Enter-key
                // test checks for null first; returning true consumes the action.
                if((actionId== EditorInfo.IME_ACTION_SEARCH)||(event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER)){
                    CLog.i(searchEdit.getText());
                    search= searchEdit.getText().toString();
                    LoginUtils.enterSearch(search);
                    touTiaoid =search.hashCode();
                    searchFirst.setVisibility(View.GONE);
                    inirLoad();
                    return true;
                }else{
                    return false;
                }
            }
        });

        // The first loader is created with key 1, before any term is chosen.
        getLoaderManager().initLoader(0, null, this);

        mAdapter = new TouTiaoAdapter(getActivity(), mListView);
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(
                mAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);
        mListView.setOnScrollListener3(new PauseOnScrollListener(true, true));

        // Called when the list reaches its end; the returned value tells the list whether a
        // request was actually sent.
        mListView.setLoadNext2Listener(new TouTiaoListView.OnLoadNext2Listener(){
            @Override
            public boolean onLoadNext() {
                return loadNextData();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                int arrPosition = position - mListView.getHeaderViewsCount();
                if (arrPosition >= 0)
                {


                    final TouTiao feed = mAdapter.getItem(position - mListView.getHeaderViewsCount());
                    // The row holder kept in the view's tag gives the title, which is greyed to
                    // mark the item as opened.
                    TouTiaoAdapter.Holder h = (TouTiaoAdapter.Holder)view.getTag();
                    h.title.setTextColor(0xFFBBBBBB);
                    // Records the item's pub_mktime under the TOUTIAO type in the shared record
                    // store before opening it.
                    ViewUtils.recordDataHelper.bInsert(feed.getPub_mktime(), RecordDataHelper.TOUTIAO);
                    // The chosen item is passed on through the static StringUtils.toutiao, so it
                    // is set before either screen change.
                    StringUtils.toutiao = feed;
                    CLog.i("oncitenclick " + feed.toJson());
                    // Items with a non-empty video cid go to change0to2 with the whole item; all
                    // others go to change0to4 with only their flow id.
                    if (feed.getVideo_arg() != null && !StringUtils.isEmpty(feed.getVideo_arg().getCid())) {
                        activity.change0to2(feed, false);
                    } else
                        activity.change0to4(feed.getFlow_id(), false);
                }
            }
        });
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(ViewUtils.m700,
                ViewUtils.m500);

        return contentView;
    }
    private View getFootView(LayoutInflater inflater) {

        // Inflated with no parent; the list supplies the layout params when it adds the footer.
        View footView = inflater.inflate(R.layout.listview_foot,null);
        footView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the saved terms and gives the adapter an empty list so the history
                // empties at once.
                LoginUtils.deleteSearch();
                mSearchAdapter.setContent(new ArrayList<String>());
            }
        });
        return footView;
    }
    private void inirLoad() {
        // Resets both bounds so the first request for a new word carries no max_time and the reply
        // sets fresh bounds.
        mMaxId = -1;
        mSinceId =0;
        // A request still out for the last word does not hold this one back; its reply is dropped.
        doingnext = false;
        // Restarting the loader makes onCreateLoader build a cursor for the new touTiaoid.
        getLoaderManager().restartLoader(0, null, this);
        // Mode 1 tags the reply "yuanpre", so an empty result can show the no-result footer.
        refreshData(1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity)activity;
    }
    private boolean loadNextData(){
        // Pages further back only after something has loaded, a term is chosen and no other
        // request is out; returns false otherwise.
        if(mSinceId>0&&touTiaoid!=1&&!doingnext){
            doingnext = true;
            Map<String, String> data = new HashMap<String, String>();
            data.put("word", search);
            if(mSinceId>0)data.put("since_time", String.valueOf(mSinceId));
            // The request goes through the activity's request queue; its reply is handled by
            // responseListener("next").
            activity.executeRequest(new GsonRequest<>(Request.Method.POST,DataConest.URLSEARCH,
                    TouTiao.TouTiaoRequestData.class,null,data, responseListener("next"), errorListener()));
            return true;
        }
        return false;
    }

    /**
     * 下拉更新新闻
     * 0 下拉
     * 1 第一次
     */
    private void refreshData(int mode) {
        // Mode 1 is the first load after a search, so the swipe spinner is not forced on. The
        // "yuanpre" tag lets the response show NOSEARCH when nothing comes back.
        if (touTiaoid!=1&&!doingnext){
            // The spinner is set only when it is not already showing, as on a swipe, where the
            // layout shows it itself.
            if (!mSwipeLayout.isRefreshing()&&mode!=1)
                mSwipeLayout.setRefreshing(true);
            doingnext = true;
            Map<String, String> data = new HashMap<String, String>();
            data.put("word", search);
            // max_time is sent only once something has loaded; the first request for a word asks
            // without it.
            if(mMaxId>0)data.put("max_time", String.valueOf(mMaxId));
            if (mode !=1)
                activity.executeRequest(new GsonRequest<>(Request.Method.POST,DataConest.URLSEARCH,
                        TouTiao.TouTiaoRequestData.class,null,data, responseListener("pre"), errorListener()));
            else
                activity.executeRequest(new GsonRequest<>(Request.Method.POST,DataConest.URLSEARCH,
                        TouTiao.TouTiaoRequestData.class,null,data, responseListener("yuanpre"), errorListener()));

        }
    }

    /**
     * type tags where the request came from ("next", "pre" or "yuanpre") and decides which footer
     * state an empty result shows.
     */
    private Response.Listener<TouTiao.TouTiaoRequestData> responseListener(final String type) {
        // The key is captured when the request is made, so a reply that arrives after the word
        // changed can be recognised.
        final int key = touTiaoid;
        return new Response.Listener<TouTiao.TouTiaoRequestData>() {
            @Override
            public void onResponse(final TouTiao.TouTiaoRequestData response) {
                if (key != touTiaoid) return;

                // The database insert and bound updates run off the main thread, and the footer is
                // updated in onPostExecute on the main thread.
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        ArrayList<TouTiao> feeds = response.flows_list;
                        CLog.i(feeds == null ? 0 : feeds.size());
                        if(feeds!=null&&feeds.size() > 0){
                            end = true;
                            // Rows are stored under the current key; the loader watching that key
                            // is expected to deliver the new cursor.
                            mDataHelper.bulkInsert(feeds, touTiaoid);
                            // Both ends of the page widen the bounds, whatever the order. Example:
                            // mMaxId -1, mSinceId 0, first 500, last 300 gives mMaxId 500, then
                            // mSinceId 500, then 300 is below 500, so mSinceId ends at 300.
                            int firstMax = feeds.get(0).getPub_mktime();
                            int lastMax = feeds.get(feeds.size() - 1).getPub_mktime();
                            if (firstMax > mMaxId) {
                                mMaxId = firstMax;
                            }
                            CLog.i(touTiaoid + " " + mMaxId + " " + mSinceId);
                            if (mSinceId == 0 || firstMax < mSinceId) {
                                mSinceId = firstMax;
                            }
                            if (lastMax > mMaxId) {
                                mMaxId = lastMax;
                            }
                            if (mSinceId == 0 || lastMax < mSinceId) {
                                mSinceId = lastMax;
                            }
                            CLog.i(touTiaoid + " " + mMaxId + " " + mSinceId);
                        }else if(feeds!=null){
                            end = false;
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // Clears the spinner and the request guard whatever the result, so the
                        // next refresh or page can be sent.
                        mSwipeLayout.setRefreshing(false);
                        doingnext = false;
                        UIUtils.stopAnima();
                        if (end) {
                            mListView.setState(LoadingFooter.State.Idle, 3000);
                        } else {
                            // An empty reply shows NOSEARCH only for a first load that found
                            // nothing, TheEnd only when paging, and leaves the footer alone for a
                            // pull refresh.
                            if (type.equals("yuanpre") && mSinceId == 0)
                                mListView.setState(LoadingFooter.State.NOSEARCH);
                            else if (type.equals("next"))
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
            }
        };
    }

    @Override
    public void scrollTopAndRefresh() {
        // Does nothing before the view exists; otherwise scrolls up and refreshes as a swipe
        // would.
        if(mListView!=null){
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
        CLog.d("toutiao onLoadcreate");
        // Returns the stored-row cursor loader for the current touTiaoid, so a restart after a
        // term change reads that term's rows.
        return mDataHelper.getCursorLoader(touTiaoid);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        CLog.d("toutiao onLoadfinish");
        mAdapter.changeCursor(data);
        if (!loaderfinish) {
            loaderfinish = true;
            // At creation touTiaoid is still 1, so this refreshData call sends nothing.
            if(data!=null&&data.getCount() == 0){
                refreshData(1);
            }else{
                // The larger of the first and last row times becomes mMaxId and the smaller
                // mSinceId; rows 300 first and 500 last give mMaxId 500 and mSinceId 300.
                int lastMax = mAdapter.getItem(mAdapter.getCount()-1).getPub_mktime();
                int firstMax = mAdapter.getItem(0).getPub_mktime();
                if (lastMax > firstMax){
                    mMaxId = lastMax;
                    mSinceId = firstMax;
                }else{
                    mMaxId = firstMax;
                    mSinceId = lastMax;
                }
                CLog.d(""+lastMax+firstMax);
            }
            CLog.i(touTiaoid + " " + mMaxId + " " + mSinceId);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        CLog.d("search onLoadReset");
        // Detaches the adapter from the list and drops its cursor once the loader's data is no
        // longer valid.
        mListView.setAdapter(null);
        mAdapter.changeCursor(null);
    }
}
