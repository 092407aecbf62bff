package com.selbetix.app.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.selbetix.app.tool.web.PauseOnScrollListener;
import com.selbetix.app.ui.view.LoadingFooter;

/**
 * A ListView with a LoadingFooter. Scrolling to its end while the footer is idle asks the
 * OnLoadNext2Listener for the next page; the footer shows Loading until the caller sets a state.
 */
public class TouTiaoListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadNext2Listener {
        /** Returns true when a request for the next page was sent. */
        boolean onLoadNext();
    }

    protected final LoadingFooter footer;
    /**
     * The list is its own OnScrollListener, so outside listeners are stored here and every event
     * is forwarded to them.
     */
    protected AbsListView.OnScrollListener scrollListener;
    private OnLoadNext2Listener loadNextListener;
    private Runnable pending;

    public TouTiaoListView(Context context, AttributeSet attrs) {
        this(context, attrs, new LoadingFooter(context));
    }

    protected TouTiaoListView(Context context, AttributeSet attrs, LoadingFooter footer) {
        super(context, attrs);
        this.footer = footer;
        // The footer is not selectable and is added before any adapter is set.
        addFooterView(footer, null, false);
        // super is called so the list itself receives scroll events.
        super.setOnScrollListener(this);
    }

    public void setOnScrollListener3(PauseOnScrollListener listener) {
        scrollListener = listener;
    }

    public void setLoadNext2Listener(OnLoadNext2Listener listener) {
        loadNextListener = listener;
    }

    public void setState(LoadingFooter.State state) {
        setState(state, 0);
    }

    public void setState(final LoadingFooter.State state, long delay) {
        later(new Runnable() {
            @Override
            public void run() {
                // A delayed change runs on the UI thread, while one with no delay runs on the
                // caller's thread.
                footer.setState(state);
            }
        }, delay);
    }

    /** Runs the footer change now or after delay; a newer change replaces a pending one. */
    protected void later(Runnable change, long delay) {
        // A delayed change not yet run is dropped, so an older state cannot overwrite a newer one.
        removeCallbacks(pending);
        pending = change;
        if (delay > 0) {
            postDelayed(change, delay);
        } else {
            change.run();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Example: with one header, 20 rows and the footer, the total is 22. A load is asked for once
     * firstVisibleItem + visibleItemCount reaches 22. A list with only a header and the footer
     * never loads.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // Only once there are data rows and the last row (the footer) is on screen.
        if (loadNextListener != null && footer.isIdle()
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount
                && loadNextListener.onLoadNext()) {
            setState(LoadingFooter.State.Loading);
        }
    }
}
