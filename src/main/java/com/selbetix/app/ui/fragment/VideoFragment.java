/*
 * Builds a tabbed pager of video feeds: a fixed first page, then one page for each entry of
 * App.home. The tabs strip is bound to the pager after the adapter is set. The adapter holds the
 * same lists as the fragment, so load() refills the shared lists and then attaches a new adapter.
 * doit passes actions to the page on screen.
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
import android.widget.RelativeLayout;

import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.ui.listview.NoCacheViewPager;
import com.selbetix.app.ui.tabhost.ElasticHorizontalScrollView;
import com.selbetix.app.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面视频
 */
public class VideoFragment extends BaseFragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    MainActivity activity;
    List<BaseFragment> fragmentList = new ArrayList<>();
    List<String> titleList = new ArrayList<>();
    NoCacheViewPager viewPager;
    ElasticHorizontalScrollView tabs;
    RelativeLayout viewPagerContainer;

    /**
     * The section number is stored in the arguments under ARG_SECTION_NUMBER.
     */
    public static VideoFragment newInstance(int sectionNumber) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public VideoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_video, container, false);
        viewPager = (NoCacheViewPager) contentView.findViewById(R.id.vedio_viewpager);
        viewPagerContainer = (RelativeLayout) contentView.findViewById(R.id.pager_layout);
        tabs = (ElasticHorizontalScrollView) contentView.findViewById(R.id.vedio_s);
        load();
        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }


    public void load() {
        // A view built again starts from empty lists.
        fragmentList.clear();
        titleList.clear();
        // The first page gets a null title. Every App.home page gets -1 and its title text.
        fragmentList.add(TouTiaoVideoFragment.newInstance(-1, null));
        titleList.add("推荐");
        // each entry has the form "<id>$&<title>"
        for (String tmp : App.home) {
            // Each entry must contain "$&"; without it indexOf returns -1 and substring throws.
            // Example: "12$&News" splits into "12" and "News", and only "News" is passed to the
            // page.
            int kaishi = tmp.indexOf("$&");
            String id = tmp.substring(0, kaishi);
            String mowei = tmp.substring(kaishi + 2);
            fragmentList.add(TouTiaoVideoFragment.newInstance(-1, mowei));
            titleList.add(mowei);
        }
        viewPager.setOffscreenPageLimit(0);
        // Uses the activity's fragment manager rather than this fragment's child manager.
        viewPager.setAdapter(new myPagerAdapter(activity.getSupportFragmentManager(), fragmentList, titleList));
        viewPager.setCurrentItem(0);
        viewPagerContainer.setBackgroundColor(ViewUtils.m500);
        tabs.setPager(viewPager, R.id.vedio_tabs);
    }

    @Override
    public void doit(String action) {
        // Forwards the action to the visible page only. The indexes match because the adapter serves
        // fragmentList directly.
        int index=viewPager.getCurrentItem();
        fragmentList.get(index).doit(action);
    }

    /**
     * Serves pages and titles straight from the lists it is given, so positions match those lists.
     */
    class myPagerAdapter extends FragmentStatePagerAdapter {

        private List<BaseFragment> fragmentList;
        private List<String> titleList;

        public myPagerAdapter(FragmentManager fm,
                              List<BaseFragment> fragmentList, List<String> titleList) {
            super(fm);
            this.fragmentList = fragmentList;
            this.titleList = titleList;
        }
        @Override
        public Fragment getItem(int position) {
            // An empty list yields null here, but getCount then reports 0.
            if (fragmentList != null && fragmentList.size() != 0) {
                return fragmentList.get(position);
            }
            return null;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Positions past the end of the titles get an empty title instead of throwing.
            return titleList.size() > position ? titleList.get(position) : "";
        }


        @Override
        public int getCount() {
            return fragmentList == null ? 0 : fragmentList.size();
        }
    }
}
