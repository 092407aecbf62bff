package com.selbetix.app.ui.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selbetix.app.R;

/**
 * Shows an embedded page's WebView full screen in landscape. LylHtmlView sets src (the WebView)
 * and line (its inline holder) first; the WebView moves here and goes back into line when this
 * fragment's view is destroyed. MainActivity's back key restores portrait.
 */
public class WebViewFullFragment extends BaseFragment {
    /**
     * Both fields are static and must be set before this fragment's view is created. They are read
     * again when the view is destroyed.
     */
    public static WebView src;
    public static LinearLayout line;
    private FrameLayout frame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        frame = (FrameLayout) inflater.inflate(R.layout.fragment_webview_full, container, false);
        // A view can have only one parent, so the WebView leaves its inline holder before being
        // added here.
        line.removeView(src);
        frame.addView(src, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return frame;
    }

    @Override
    public void onDestroyView() {
        frame.removeView(src);
        // The WebView returns as the last child of its holder, filling it both ways.
        line.addView(src, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        super.onDestroyView();
    }
}
