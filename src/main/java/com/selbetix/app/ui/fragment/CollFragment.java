/*
 * Shows the user's saved items as a list of TouTiao cards read from the local database, and opens
 * a detail screen when one is tapped. onCreateView creates the data helper and the adapter, then
 * starts loader 0. The loader callbacks pass each cursor from SubCollDataHelper's Coll query to a
 * TouTiaoAdapter, which is wrapped in a CardsAnimationAdapter. The MainActivity reference stored
 * in onAttach handles back presses and screen changes, so every click path depends on the fragment
 * being attached first.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.data.SubCollDataHelper;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.tool.web.PauseOnScrollListener;
import com.selbetix.app.ui.adapter.CardsAnimationAdapter;
import com.selbetix.app.ui.adapter.TouTiaoAdapter;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.ViewUtils;

public class CollFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Assigned in onAttach by casting, so the host must be a MainActivity; it stays null until the
     * fragment is attached.
     */
    MainActivity activity;
    ListView mListView;
    private SubCollDataHelper mDataHelper;
    private TouTiaoAdapter mAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_coll, container, false);
        CLog.d("ToutiaoFragment");
        LinearLayout im = (LinearLayout) contentView.findViewById(R.id.image_back);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both back controls send a back key press with a null event to MainActivity, so
                // leaving this screen goes through the activity's back handling.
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
        TextView biaotiTextView = (TextView) contentView.findViewById(R.id.biaoti);
        biaotiTextView.setText("收藏");
        mListView = (ListView) contentView.findViewById(R.id.blank_scroll);
        mDataHelper = new SubCollDataHelper(App.getContext());// 得到DataHelper对象，再调用其中的操作方法
        // initLoader can call onCreateLoader, which reads mDataHelper, so the helper has to be
        // created on the line above before this call.
        getLoaderManager().initLoader(0, null, this);
        mAdapter = new TouTiaoAdapter(getActivity(), mListView);
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);
        // 滚动暂停监听器
        mListView.setOnScrollListener(new PauseOnScrollListener(true, true));
        // item点击打开详情
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // HeaderView分隔条不能点击
                if (position - mListView.getHeaderViewsCount() < 0) {
                    return;
                }
                // Positions count header views, so subtracting them gives the adapter index; no
                // headers are added here, so the count is 0 and the position is used as is.
                TouTiao feed =  mAdapter.getItem(position - mListView.getHeaderViewsCount());
                TouTiaoAdapter.Holder  holder = (TouTiaoAdapter.Holder )view.getTag();
                // Turns the tapped row's title grey right away, through the view holder kept in
                // the row's tag.
                holder.title.setTextColor(0xffbbbbbb);
                // Records the item's pub_mktime in the record table under the TOUTIAO type,
                // alongside the grey title.
                ViewUtils.recordDataHelper.bInsert(feed.getPub_mktime(), RecordDataHelper.TOUTIAO);
                // Keeps the chosen item in a static field so the next screen can read it.
                StringUtils.toutiao=feed;
                CLog.i("oncitenclick "+feed.toJson());
                // Items with a video argument and a non-empty cid open through change0to2 with the
                // whole item. All other items, including those whose video argument is null, open
                // through change0to4 with only their flow id.
                if (feed.getVideo_arg() != null
                        && !StringUtils.isEmpty(feed.getVideo_arg().getCid())) {
                    activity.change0to2(feed,false);
                    return;
                } else {
                    activity.change0to4(feed.getFlow_id(),false);
                    return;
                }
            }
        });

        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CLog.d("toutiao onLoadcreate");
        // Builds the loader for the Coll query on the helper made in onCreateView; the cursor it
        // yields reaches onLoadFinished.
        return mDataHelper.getCursorLoader(SubCollDataHelper.Coll);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        CLog.d("toutiao onLoadfinish");
        // Hands each new cursor to the adapter so the list redraws from the latest query result.
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        CLog.d("toutiao onLoadReset");
        // On reset the list drops its adapter and the adapter drops its cursor, so neither keeps a
        // cursor the loader is giving up.
        mListView.setAdapter(null);
        mAdapter.changeCursor(null);
    }
}
