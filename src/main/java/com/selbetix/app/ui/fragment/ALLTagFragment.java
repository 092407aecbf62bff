/*
 * Shows the stored tags in a list and opens a TagFragment for the tapped one. onCreateView wires
 * both back controls to the activity's key handler, builds the ALLTagAdapter wrapped in a
 * CardsAnimationAdapter, and starts loader 0. onCreateLoader asks SubCollDataHelper for its Tag
 * cursor, and onLoadFinished swaps that cursor into the adapter. A tap hands the tag over through
 * the static StringUtils.tagSearch before the activity switches fragments.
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
import com.selbetix.app.data.SubCollDataHelper;
import com.selbetix.app.tool.web.PauseOnScrollListener;
import com.selbetix.app.ui.adapter.ALLTagAdapter;
import com.selbetix.app.ui.adapter.CardsAnimationAdapter;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.StringUtils;

public class ALLTagFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Set in onAttach, so it is in place before any click listener created in onCreateView can
     * run.
     */
    MainActivity activity;
    private SubCollDataHelper mDataHelper;
    private ALLTagAdapter mAdapter;
    ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.fragment_coll, container, false);
        CLog.d("ToutiaoFragment");
        LinearLayout im = (LinearLayout) contentView.findViewById(R.id.image_back);
        im.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Acts as a back press by calling the activity's onKeyDown with KEYCODE_BACK and a
                // null event, so the activity's own back handling decides what happens next.
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
        ImageButton imb = (ImageButton) contentView.findViewById(R.id.imagebutton_back);
        imb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
        mListView = (ListView) contentView.findViewById(R.id.blank_scroll);
        ((TextView) contentView.findViewById(R.id.biaoti)).setText("标签");
        // Created before initLoader is called, because onCreateLoader reads mDataHelper.
        mDataHelper = new SubCollDataHelper(App.getContext());
        mAdapter = new ALLTagAdapter(getActivity(), mListView);
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);
        // The loader is started once mAdapter is assigned, as a loader that already holds data
        // delivers it within initLoader.
        getLoaderManager().initLoader(0, null, this);
        mListView.setOnScrollListener(new PauseOnScrollListener(true, true));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // List positions count header views. With one header, position 0 gives -1 and is
                // ignored, while position 1 maps to adapter item 0.
                int actualPosition = position - mListView.getHeaderViewsCount();
                CLog.i("oncitenclick " + position + " " + actualPosition);
                if (actualPosition >= 0)
                {
                    String tag = mAdapter.getItem(position - mListView.getHeaderViewsCount());
                    // This is a shared static field, so each tap overwrites the tag left by any
                    // earlier one; it is set before the fragment switch.
                    StringUtils.tagSearch = tag;
                    activity.changeto5(new TagFragment(), MainActivity.MainTagFragmentString, true);
                }
            }
        });
        return contentView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CLog.d("toutiao onLoadcreate");
        return mDataHelper.getCursorLoader(SubCollDataHelper.Tag);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        CLog.d("toutiao onLoadfinish");
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        CLog.d("toutiao onLoadReset");
        // Detaches the adapter from the list and drops its cursor, so neither keeps using the
        // cursor the loader is releasing.
        mListView.setAdapter(null);
        mAdapter.changeCursor(null);
    }
}
