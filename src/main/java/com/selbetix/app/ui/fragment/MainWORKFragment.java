/*
 * A headless worker fragment. setRetainInstance keeps the instance across configuration changes,
 * and onCreateView returns null, so it has no UI. onActivityCreated picks up the MainUIFragment
 * set as its target fragment.
 */
package com.selbetix.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbetix.app.util.CLog;

public class MainWORKFragment extends BaseFragment {

    public MainWORKFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.i("MainWORKFragment onCreate");

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.i("MainWORKFragment onCreateView");
        return null;
    }

    MainUIFragment mainUIFragment;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.i("MainWORKFragment onActivityCreated");

        // Filled only while null, so because the instance is retained, the first target stays in
        // place across later activity recreations.
        if (mainUIFragment == null)
            mainUIFragment = (MainUIFragment) getTargetFragment();
    }


    @Override
    public void onDetach() {
        CLog.i("MainWORKFragment onDetach");
        super.onDetach();
    }
}
