/*
 * Hosts the home screen's swipeable feeds: a recommended feed first, then one TouTiaoFragment for
 * each entry in App.home. The feeds sit in a NoCacheViewPager bound to an
 * ElasticHorizontalScrollView tab strip. load rebuilds the parallel fragment and title lists, sets
 * a new state pager adapter on them, and wires the add and search buttons to open their screens
 * through MainActivity. doit passes an action to the fragment of the page now shown.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.ui.listview.NoCacheViewPager;
import com.selbetix.app.ui.tabhost.ElasticHorizontalScrollView;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {
    LinearLayout viewPagerContainer;
    ElasticHorizontalScrollView tabs;
    NoCacheViewPager viewPager;
    MainActivity activity;
    ImageView adds;
    ImageView search;
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Each call to load fills these lists afresh, so both lists always have the same length and
     * order.
     */
    List<BaseFragment> fragmentList = new ArrayList<BaseFragment>();
    List<String> titleList = new ArrayList<String>();

    /**
     * Stores sectionNumber in the arguments under ARG_SECTION_NUMBER and returns the new fragment.
     */
    public static HomeFragment newInstance(int sectionNumber) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A public no-argument constructor lets the framework recreate the fragment after the process
     * or state is restored.
     */
    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_home, container, false);
        viewPager = (NoCacheViewPager) contentView.findViewById(R.id.main_viewpager);
        viewPagerContainer = (LinearLayout) contentView.findViewById(R.id.pager_layout);
        tabs = (ElasticHorizontalScrollView)contentView.findViewById(R.id.main_s);
        adds = (ImageView)contentView.findViewById(R.id.home_adds);
        search = (ImageView)contentView.findViewById(R.id.home_search);
        CLog.d("HOMEFragment onActivityCreated");
        // load uses the views found above, so it has to run after the lookups.
        load();
        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    public void load() {
        // Clearing first keeps repeated load calls from adding duplicate tabs.
        fragmentList.clear();
        titleList.clear();
        // The first tab is always the recommended feed, created with a null second argument.
        fragmentList.add(TouTiaoFragment.newInstance(-1, null));
        titleList.add("推荐");
        for (String tmp : App.home) {
            // Each entry must contain "$&"; the text after the marker becomes both the tab title
            // and the fragment argument. For example "12$&Sports" gives "Sports". Without the
            // marker, indexOf returns -1 and substring(0, -1) throws.
            int kaishi = tmp.indexOf("$&");
            String bianma = tmp.substring(0, kaishi);
            String mowei = tmp.substring(kaishi + 2);
            fragmentList.add(TouTiaoFragment.newInstance(-1, mowei));
            titleList.add(mowei);
        }
        viewPager.setOffscreenPageLimit(0);
        // The adapter uses the activity's fragment manager and gets the same list objects as this
        // fragment.
        viewPager.setAdapter(new myPagerAdapter(activity.getSupportFragmentManager(), fragmentList, titleList));
        viewPager.setCurrentItem(0);
        viewPagerContainer.setBackgroundColor(ViewUtils.m500);
        // Binds the tab strip to the pager, using R.id.main_tabs inside it.
        tabs.setPager(viewPager, R.id.main_tabs);
        adds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.changeto5(new AddFragment(), MainActivity.MainAddFragmentString, true);
            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.changeto5(new SearchFragment(), MainActivity.MainSearchFragmentString, true);
            }
        });
    }

    @Override
    public void doit(String action) {
        // The page index equals the list index because the adapter is built on this same
        // fragmentList.
        int index = viewPager.getCurrentItem();
        fragmentList.get(index).doit(action);
    }

    class myPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * These fields point to the fragment's own lists, so a later load that clears and refills
         * them changes what this adapter returns.
         */
        private List<BaseFragment> fragmentList;
        private List<String> titleList;

        public myPagerAdapter(FragmentManager fm, List<BaseFragment> fragmentList, List<String> titleList) {
            super(fm);
            this.fragmentList = fragmentList;
            this.titleList = titleList;
        }

        @Override
        public Fragment getItem(int position) {
            if (fragmentList == null || fragmentList.size() == 0) {
                return null;
            } else {
                return fragmentList.get(position);
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position with no title gives an empty string instead of throwing.
            return titleList.size() > position ? titleList.get(position) : "";
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return fragmentList == null ? 0 : fragmentList.size();
        }
    }
}
