/*
 * Covers the Me tab's lists for the signed-in demo account: subscriptions with the author page and
 * its follow toggle, collections, tags with a tag's feed, and search with its history. rows reads
 * texts from the laid-out rows only, and dataRows counts adapter entries without headers and
 * footers. frame, scrollToEnd and waitForEnd move the paused clock and scroll until the end footer
 * shows. pull sends a full drag gesture and waits until the refresh ends. The server is shared
 * between tests, so the subscription test puts demo's subscription back in its finally block.
 */
package com.selbetix.app;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.util.LoginUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.selbetix.app.AccountTest.launchMe;
import static com.selbetix.app.AccountTest.post;
import static com.selbetix.app.AccountTest.signIn;
import static com.selbetix.app.AccountTest.text;
import static com.selbetix.app.AccountTest.toast;
import static com.selbetix.app.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Subscriptions with the author page, collections, tags with a tag's feed, and search. */
public class ListsTest extends AppTest {

    /** The texts with this id in the list's shown rows, top down. */
    static List<String> rows(ListView list, int id) {
        // Only children that are laid out are read, so rows off screen are missing. Rows with no
        // TextView at this id are skipped, so headers and footers drop out.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View t = list.getChildAt(i).findViewById(id);
            if (t instanceof TextView) {
                out.add(((TextView) t).getText().toString());
            }
        }
        return out;
    }

    static int dataRows(ListView list) {
        // Gives 0 while no adapter is set, so a poll can start before the first page arrives. For
        // example, 10 items with one header and one footer give 12 - 1 - 1 = 10.
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Taps the shown row at this adapter position (headers included). */
    static void tapRow(ListView list, int position) {
        // The row must be on screen: the child index is the position minus the first visible
        // position, and getChildAt returns null for rows not laid out.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        idle();
    }

    /** Scrolls to the list's end, which asks for the next page; the next frame lays it out. */
    static void scrollToEnd(ListView list) {
        // Selects the last data row, not the footer. For example, 12 entries with one footer give
        // position 10.
        list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
        frame();
    }

    /** Lets the clock reach the next frame, which lays out what changed. */
    static void frame() {
        // A 20 ms step covers one frame, so a layout posted by a change runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Scrolls to the end until the footer there says the list has ended. A page that brought rows
     * sets the footer idle again only 3 s later, so the clock is moved on in bigger steps.
     */
    static void waitForEnd(MainActivity a, ListView list) {
        waitUntil("the list's end", () -> {
            // Each round moves the clock 300 ms and scrolls again, because a scroll asks for only
            // one page, and a page that brought rows blocks the next for 3 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            scrollToEnd(list);
            return texts(a).contains("已经到底了");
        });
    }

    /**
     * A finger dragged down the refresh layout and let go, once the screen's list has no request
     * in flight (a first page's reply or a next page asked for as soon as a short list is laid
     * out), as the code skips a refresh while one is.
     */
    static void pull(MainActivity a) {
        // top(a) is the fragment on screen; its doingnext flag is read by reflection, and the
        // gesture waits until it is false.
        Object top = top(a);
        waitUntil("no request in flight", () -> !ReflectionHelpers.<Boolean>getField(top, "doingnext"));
        SwipeRefreshLayout swipe = view(a, R.id.game_swipe_container);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // The gesture goes down at y 10, moves to 200 and 600, and lifts at 600, 10 ms apart, in
        // the horizontal middle of the layout.
        float[] ys = {10, 200, 600, 600};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], x, ys[i], 0));
        }
        // Checked right after the gesture, so a drag that started no refresh fails here and is not
        // hidden by the wait that follows.
        assertTrue(swipe.isRefreshing());
        waitUntil("refresh done", () -> !swipe.isRefreshing());
    }


    @Test
    public void subscriptionsOpenAuthorPageWithFeedPagingAndFollow() throws IOException {
        MainActivity a = launchMe();
        signIn(a, "demo", "demo123");
        // Everything that changes the subscription runs inside try, so the finally restores it
        // even when an assertion fails.
        try {
            click(view(a, R.id.me_dingyue));
            assertEquals("订阅", text(a, R.id.biaoti));
            ListView subs = view(a, R.id.blank_scroll);
            // Demo has exactly one subscription on the server: author 1.
            waitUntil("subscriptions", () -> subs.getChildCount() == 1);
            assertEquals(Arrays.asList("科技小编"), rows(subs, R.id.toutiao_textzuozhe));

            tapRow(subs, 0);
            assertEquals("科技小编", text(a, R.id.head_textzuozhe));
            assertEquals("每天一点新科技", text(a, R.id.head_textzuozhedes));
            ListView feed = view(a, R.id.toutiao_listView);
            // The head shows the author's name and description, and the feed's first page holds
            // ten rows.
            waitUntil("author's first page", () -> dataRows(feed) == 10);
            pull(a);
            // A refresh that finds nothing newer leaves the ten rows as they were.
            assertEquals(10, dataRows(feed));
            scrollToEnd(feed);
            waitUntil("author's next page", () -> dataRows(feed) == 11);
            waitForEnd(a, feed);

            View like = view(a, R.id.lyl_like);
            // The follow button starts selected because getLike(1) is true for the signed-in user.
            assertTrue(like.isSelected());
            click(like);
            toast("已取消订阅");
            assertFalse(like.isSelected());
            assertFalse(LoginUtils.getLike(1));
            click(like);
            toast("订阅成功");
            assertTrue(like.isSelected() && LoginUtils.getLike(1));

            click(view(a, R.id.imagebutton_back));
            ListView back = view(a, R.id.blank_scroll);
            waitUntil("subscriptions again", () -> back.getChildCount() == 1);
            // The delete cross asks first. The negative button keeps the subscription, and only
            // the positive one removes it.
            click(back.getChildAt(0).findViewById(R.id.tag_cha));
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("确定要删除此订阅", shadowOf(ask).getMessage().toString());
            click(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
            assertTrue(LoginUtils.getLike(1));
            click(back.getChildAt(0).findViewById(R.id.tag_cha));
            click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
            toast("已取消订阅");
            // The row leaves the list only after the server's answer.
            waitUntil("row removed", () -> back.getChildCount() == 0);
            assertFalse(LoginUtils.getLike(1));
        } finally {
            // Gives the shared server back demo's subscription for the other tests.
            post(DataConest.URLSUBS + "1/", "user=5&token=" + LoginUtils.token);
        }
    }

    @Test
    public void collectionsListTheCollectedItemAndOpenIt() {
        MainActivity a = launchMe();
        signIn(a, "demo", "demo123");
        click(view(a, R.id.me_shoucang));
        assertEquals("收藏", text(a, R.id.biaoti));
        ListView list = view(a, R.id.blank_scroll);
        // Demo has one collected item.
        waitUntil("collections", () -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("三款旗舰手机横向评测"), rows(list, R.id.toutiao_texttitle));
        tapRow(list, 0);
        // Opening a collected item records it as read under the same key the feed uses, and pushes
        // the article page, which has the comment button.
        assertTrue(new RecordDataHelper(a).have(1717994600, RecordDataHelper.TOUTIAO));
        assertNotNull(view(a, R.id.comment_button));
    }

    @Test
    public void tagsOpenTheTagFeedWithPagingAndFollow() {
        MainActivity a = launchMe();
        signIn(a, "demo", "demo123");
        click(view(a, R.id.me_tagding));
        assertEquals("标签", text(a, R.id.biaoti));
        ListView tags = view(a, R.id.blank_scroll);
        waitUntil("tags", () -> tags.getChildCount() == 1);
        // Tag rows are plain TextViews, so the row itself is read instead of a child.
        assertEquals("手机", ((TextView) tags.getChildAt(0)).getText().toString());
        tapRow(tags, 0);

        assertEquals("手机", text(a, R.id.tag_title));
        ListView feed = view(a, R.id.toutiao_listView);
        // The tag feed holds two rows; a refresh and the end of paging leave that number as it is.
        waitUntil("tag feed", () -> dataRows(feed) == 2);
        pull(a);
        waitForEnd(a, feed);
        assertEquals(2, dataRows(feed));

        View love = view(a, R.id.imageview_love);
        assertTrue(love.isSelected());
        click(love);
        toast("已取消收藏标签");
        // Stored tags are looked up by the hash of the tag string.
        assertFalse(love.isSelected() || LoginUtils.getTag("手机".hashCode()));
        click(love);
        toast("已收藏标签");
        assertTrue(love.isSelected() && LoginUtils.getTag("手机".hashCode()));
    }

    @Test
    public void searchPagesResultsAndKeepsHistoryNewestFirst() {
        MainActivity a = launchMe();
        click(view(a, R.id.main_linearLayout0));
        // Three rounds: typing 的 and tapping the button, typing AI and pressing the keyboard's
        // search key, then picking 的 from the history. found holds the expected result counts in
        // the same order.
        String[] words = {"的", "AI", "的"};
        int[] found = {9, 3, 9};
        for (int i = 0; i < 3; i++) {
            click(view(a, R.id.home_search));
            ListView history = view(a, R.id.search_first);
            if (i < 2) {
                type(a, R.id.edit_search, words[i]);
                // The 搜索 button, then the keyboard's search key.
                if (i == 0) click(view(a, R.id.button_search));
                else ((TextView) view(a, R.id.edit_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                idle();
            } else {
                // In round three the history lists the newest first, so 的 is at position 1.
                assertEquals(Arrays.asList("AI", "的"), rows(history, R.id.listitem_string));
                tapRow(history, 1);
            }
            // The history list is removed once results show.
            assertEquals(null, view(a, R.id.search_first));
            ListView results = view(a, R.id.toutiao_listView);
            // Copied into an effectively final local so the lambda can use it.
            int n = found[i];
            waitUntil("results", () -> dataRows(results) == n);
            // Only the first round pages to the end; the others check just the first results.
            if (i == 0) {
                waitForEnd(a, results);
            }
            click(view(a, R.id.imagebutton_back));
        }
        click(view(a, R.id.home_search));
        ListView history = view(a, R.id.search_first);
        // Picking 的 again moved it to the top instead of adding a second entry.
        assertEquals(Arrays.asList("的", "AI"), rows(history, R.id.listitem_string));
        // Child 2, after the two terms, is the row that clears the history; it empties both the
        // list on screen and the stored history.
        click(history.getChildAt(2));
        frame();
        assertEquals(Collections.emptyList(), rows(history, R.id.listitem_string));
        assertTrue(LoginUtils.getSearch().isEmpty());
    }

    @Test
    public void aSearchStartedWhileAnotherIsInFlightShowsItsOwnResults() {
        MainActivity a = launchMe();
        click(view(a, R.id.main_linearLayout0));
        click(view(a, R.id.home_search));
        type(a, R.id.edit_search, "AI");
        // performClick does not run the paused looper, so the first word's request is still
        // pending when the second search starts. The wait expects 9, the count for 的, and not 3.
        view(a, R.id.button_search).performClick();
        type(a, R.id.edit_search, "的");
        view(a, R.id.button_search).performClick();
        ListView results = view(a, R.id.toutiao_listView);
        waitUntil("the second word's results", () -> dataRows(results) == 9);
    }
}
