/*
 * Builds a centred row holding a small ProgressBar and a grey, padded TextView, and maps each
 * State to what they show. The spinner is visible only for Loading, and the text is visible
 * whenever the state has one. The constructor starts the row in the idle look, and subclasses with
 * their own state sets reuse show.
 */
package com.selbetix.app.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Footer row of TouTiaoListView: a spinner and a text for the current state. In Idle both are
 * gone, so the row takes no height.
 */
public class LoadingFooter extends LinearLayout {

    public enum State {
        Idle(null), Loading("加载中..."), TheEnd("已经到底了"), NOSEARCH("没有搜索结果");

        /**
         * Null for Idle, which makes show hide the text.
         */
        final String text;

        State(String text) {
            this.text = text;
        }
    }

    private final ProgressBar progress;
    private final TextView text;

    public LoadingFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        text = new TextView(context);
        text.setPadding(pad, pad, pad, pad);
        text.setTextColor(0xFF999999);
        addView(progress);
        addView(text);
        // Starts hidden, which is the same look as Idle.
        show(null, false);
    }

    public void setState(State state) {
        show(state.text, state == State.Loading);
    }

    /** Null text means idle: nothing is shown. */
    protected void show(String msg, boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        text.setVisibility(msg == null ? View.GONE : View.VISIBLE);
        text.setText(msg);
    }

    public boolean isIdle() {
        // Idle is read back from the text's visibility, so any state with a null message counts as
        // idle.
        return text.getVisibility() == View.GONE;
    }
}
