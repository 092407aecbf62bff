/*
 * Shows a four-tab bottom bar and swaps the content fragment for the tapped tab into
 * R.id.container. onAttach stores the host MainActivity, and onCreateView then uses it, so attach
 * must happen first. onCreateView binds each tab's row, icon and label by index, wires row clicks
 * to changeframe, and hands handler to the activity through setShanghandle. pos, selectI and
 * selectT hold the current tab between calls, so each switch can clear the previous highlight. Any
 * message reaching handler rebuilds tab 0.
 */
package com.selbetix.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbetix.app.App;
import com.selbetix.app.R;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.util.CLog;
import com.selbetix.app.util.VideoUtils;
import com.selbetix.app.util.ViewUtils;

public class MainUIFragment extends BaseFragment {

    /**
     * Tag given to every content fragment that changeframe places in R.id.container.
     */
    public static String MainContainUIFragmentString = "MainContainUIFragmentString";

    public MainUIFragment() {

    }

    /**
     * Assigned in onAttach; onCreateView and changeframe dereference it.
     */
    MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_app_main, container, false);
        CLog.d("MainUIFragment onCreateView");

        // The three arrays are parallel: index i is tab i's row, icon and label, and changeframe
        // indexes imageview and textview with its position argument.
        imageview = new ImageView[4];
        textview = new TextView[4];
        linearLayout = new LinearLayout[4];

        imageview[0] = (ImageView) contentView.findViewById(R.id.main_imageview0);
        imageview[1] = (ImageView) contentView.findViewById(R.id.main_imageview1);
        imageview[2] = (ImageView) contentView.findViewById(R.id.main_imageview2);
        imageview[3] = (ImageView) contentView.findViewById(R.id.main_imageview3);

        textview[0] = (TextView) contentView.findViewById(R.id.main_textview0);
        textview[1] = (TextView) contentView.findViewById(R.id.main_textview1);
        textview[2] = (TextView) contentView.findViewById(R.id.main_textview2);
        textview[3] = (TextView) contentView.findViewById(R.id.main_textview3);

        linearLayout[0] = (LinearLayout) contentView.findViewById(R.id.main_linearLayout0);
        linearLayout[1] = (LinearLayout) contentView.findViewById(R.id.main_linearLayout1);
        linearLayout[2] = (LinearLayout) contentView.findViewById(R.id.main_linearLayout2);
        linearLayout[3] = (LinearLayout) contentView.findViewById(R.id.main_linearLayout3);

        // Tab 0 starts as the selection so the first changeframe call has views to deselect.
        selectI = imageview[0];
        selectT = textview[0];

        activity.setShanghandle(handler);

        // Each listener captures its own copy of the index. A click switches tabs first and then
        // calls VideoUtils.releasePlayer. Tapping the tab already shown takes the refresh path in
        // changeframe.
        for (int i = 0; i < 4; i++) {
            final int finalI = i;
            linearLayout[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeframe(finalI, false);
                    VideoUtils.releasePlayer();
                }
            });
        }

        // When App.home is null, AddFragment is shown instead of tab 0 and pos stays -1, so the
        // next tap on any tab, tab 0 included, builds a fresh content fragment.
        if (App.home == null)
            activity.changeto5(new AddFragment(), activity.MainAddFragmentString, false);
        else
            changeframe(0, false);
        return contentView;
    }

    BaseFragment mContentFragment;
ImageView selectI;
    TextView selectT;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        CLog.d("MainUIFragment onHiddenChanged");
    }

    /**
     * -1 means no tab has been shown yet, so the first changeframe call never matches and always
     * takes the replace branch.
     */
    public int pos = -1;

    /**
     * Re-selecting the current tab without force only calls doit("shuaxin") on the existing
     * content fragment. Any other call builds a new fragment with section number position + 1
     * (position 2 gives AllSBTFragment.newInstance(3)), moves the highlight and replaces the
     * container. Example: on tab 1, tapping 1 refreshes, tapping 3 opens MeFragment, and handler's
     * forced call rebuilds HomeFragment even while tab 0 is shown.
     */
    public void changeframe(int position, boolean force) {
        CLog.d(position + " " + force);
        if (pos == position && !force) {
            mContentFragment.doit("shuaxin");
        } else {
            FragmentManager fm = getFragmentManager();
            pos = position;
            switch (pos) {
                case 0:
                    mContentFragment = HomeFragment.newInstance(position + 1);
                    break;
                case 1:
                    mContentFragment = VideoFragment.newInstance(position + 1);
                    break;
                case 2:
                    mContentFragment = AllSBTFragment.newInstance(position + 1);
                    break;
                case 3:
                    mContentFragment = MeFragment.newInstance(position + 1);
                    break;
                default:
                    mContentFragment = null;
                    break;
            }
            // The old views are cleared before selectI and selectT are reassigned. Reversing the
            // order would leave the previous tab highlighted.
            selectI.setSelected(false);
            selectT.setTextColor(ViewUtils.mblack);
            selectI = imageview[position];
            selectT = textview[position];
            imageview[position].setSelected(true);
            textview[position].setTextColor(ViewUtils.m700);
            activity.setShanghandle(handler);
            // commitAllowingStateLoss lets the replace go through even after the activity has
            // saved its state, at the cost that the change may not be restored.
            fm.beginTransaction().replace(R.id.container, mContentFragment, MainContainUIFragmentString).commitAllowingStateLoss();
        }
    }

    ImageView[] imageview;

    TextView[] textview;

    LinearLayout[] linearLayout;

    /**
     * The message content is ignored: every message forces changeframe(0, true). The no-argument
     * Handler uses the Looper of the thread that constructs this fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            changeframe(0, true);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.d("MainUIFragment onActivityCreated");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.d("MainUIFragment onDestroy");
    }
}
