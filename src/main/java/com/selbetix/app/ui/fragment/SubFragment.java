/*
 * Lists the subscribed users stored in SubCollDataHelper under the SubCollDataHelper.Sub key. A
 * cursor loader started in onCreateView delivers the rows to a UserAdapter, which is wrapped in
 * CardsAnimationAdapter and set on the list. Tapping a user stores it in StringUtils.enterUser and
 * asks MainActivity to show a new UserFragment. Both back controls send a back key to the
 * activity, and onAttach must run first because every listener goes through the activity field.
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
import com.selbetix.app.mobel.User;
import com.selbetix.app.tool.web.PauseOnScrollListener;
import com.selbetix.app.ui.adapter.CardsAnimationAdapter;
import com.selbetix.app.ui.adapter.UserAdapter;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.StringUtils;

public class SubFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>{
    MainActivity activity;
    ListView mListView;
    private UserAdapter mAdapter;
    private SubCollDataHelper mDataHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_coll, container,
                false);
        CLog.d("ToutiaoFragment");
        // The back layout and the back button both forward a back key with a null event to the
        // activity.
        LinearLayout im = (LinearLayout) contentView.findViewById(R.id.image_back);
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
        // The shared collection layout is reused, so the title is set here to mark it as the
        // subscription list.
        TextView biaoti = (TextView) contentView.findViewById(R.id.biaoti);
        biaoti.setText("订阅");
        mListView = (ListView) contentView.findViewById(R.id.blank_scroll);
        mDataHelper = new SubCollDataHelper(App.getContext());
        // The loader is started before the adapter exists; its cursor reaches the adapter only
        // later, in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);

        mAdapter = new UserAdapter(getActivity(), mListView);
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(
                mAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);
        mListView.setOnScrollListener(new PauseOnScrollListener(true, true));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                // Positions include header views, so a negative value means a header was tapped
                // and nothing happens.
                int arrPosition = position - mListView.getHeaderViewsCount();
                if (arrPosition >= 0)
                {
                    final User user = mAdapter.getItem(position - mListView.getHeaderViewsCount());
                    // The selected user is handed over through the static StringUtils.enterUser,
                    // which UserFragment is expected to read. It must be set before the fragment
                    // change.
                    StringUtils.enterUser = user;
                    // Each tap builds a new UserFragment and passes
                    // MainActivity.MainUserFragmentString and true to changeto5.
                    activity.changeto5(new UserFragment(), MainActivity.MainUserFragmentString, true);
                }
            }
        });

        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity)activity;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CLog.d("toutiao onLoadcreate");
        // Always reads the rows stored under SubCollDataHelper.Sub, so this screen shows only that
        // category of the store.
        return mDataHelper.getCursorLoader(SubCollDataHelper.Sub);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        CLog.d("toutiao onLoadfinish");
        // Swaps in each new cursor, so changes to the stored subscriptions show up without
        // reloading the fragment.
        mAdapter.changeCursor(data);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        CLog.d("toutiao onLoadReset");
        // Detaches the adapter from the list and drops its cursor once the loader's data is no
        // longer valid.
        mListView.setAdapter(null);
        mAdapter.changeCursor(null);
    }
}
