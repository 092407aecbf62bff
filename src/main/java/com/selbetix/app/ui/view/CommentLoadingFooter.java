package com.selbetix.app.ui.view;

import android.content.Context;

/**
 * Footer row of CommentLoadingListView; END0 says the page has no comments yet.
 */
public class CommentLoadingFooter extends LoadingFooter {

    /**
     * A separate enum from LoadingFooter.State. The setState below overloads the parent's
     * setState; it does not override it.
     */
    public enum State {
        Idle(null), Loading("加载中..."), END0("暂无评论"), TheEnd("已经到底了");

        final String text;

        State(String text) {
            this.text = text;
        }
    }

    public CommentLoadingFooter(Context context) {
        super(context);
    }

    public void setState(State state) {
        show(state.text, state == State.Loading);
    }
}
