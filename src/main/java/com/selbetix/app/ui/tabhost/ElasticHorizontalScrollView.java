/*
 * Fills a LinearLayout inside this scroll view with one TextView per pager page, using the
 * adapter's page titles, and keeps the highlight and scroll position in step with the pager.
 * Clicking a tab moves the pager. The pager's page-change listener calls select, which restyles
 * every tab and, after the next layout pass, scrolls the chosen one toward the centre. setPager
 * must run after the pager has its adapter; calling it again rebuilds the tabs.
 */
package com.selbetix.app.ui.tabhost;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbetix.app.ui.listview.NoCacheViewPager;

/**
 * The tab strip above a pager: one tab per page title, the current one bold and white, kept
 * scrolled into view.
 */
public class ElasticHorizontalScrollView extends HorizontalScrollView {
    private LinearLayout tabs;

    public ElasticHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The pager must already have its adapter; tabsId is the LinearLayout inside this view. */
    public void setPager(final NoCacheViewPager pager, int tabsId) {
        tabs = (LinearLayout) findViewById(tabsId);
        // Clears any tabs from an earlier setPager so a second call does not add them twice.
        tabs.removeAllViews();
        // 12 dp converted to pixels, used as each tab's left and right padding.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tab.setPadding(pad, 0, pad, 0);
            // Copied into a final local so each click listener keeps its own page index.
            final int page = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // This replaces any page-change listener set on the pager before.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Styles the starting page at once, since the listener only fires on later page changes.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            // The selected tab is opaque white and bold; the others are white with 0xB3 alpha,
            // about 70 %.
            tab.setTextColor(i == position ? 0xFFFFFFFF : 0xB3FFFFFF);
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
        final View current = tabs.getChildAt(position);
        // After layout, so the tab's position is known: centre it where possible.
        post(new Runnable() {
            @Override
            public void run() {
                // Subtracting half the free width centres the tab: a 100 px tab at left 500 in a
                // 300 px view scrolls to 500 - 100 = 400. Targets outside the scroll range are
                // clamped by HorizontalScrollView.
                smoothScrollTo(current.getLeft() - (getWidth() - current.getWidth()) / 2, 0);
            }
        });
    }
}
