/*
 * The same load-next list with a CommentLoadingFooter. Its setState overloads take that footer's
 * states and go through later, so a pending delayed change is replaced by a newer one.
 */
package com.selbetix.app.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.selbetix.app.ui.view.CommentLoadingFooter;

/**
 * The comment list: the same end-of-list loading as TouTiaoListView (its OnLoadNext2Listener
 * is inherited), with a CommentLoadingFooter.
 */
public class CommentLoadingListView extends TouTiaoListView {

    public CommentLoadingListView(Context context, AttributeSet attrs) {
        super(context, attrs, new CommentLoadingFooter(context));
    }

    /**
     * Replaces whatever listener the base class forwards scroll events to, including one set by
     * setOnScrollListener3.
     */
    public void setOnScrollListener2(AbsListView.OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setState(CommentLoadingFooter.State state) {
        setState(state, 0);
    }

    /**
     * The footer cast relies on the constructor having passed a CommentLoadingFooter.
     */
    public void setState(final CommentLoadingFooter.State state, long delay) {
        later(new Runnable() {
            @Override
            public void run() {
                ((CommentLoadingFooter) footer).setState(state);
            }
        }, delay);
    }
}
