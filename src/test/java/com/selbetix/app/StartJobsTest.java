/*
 * Robolectric tests that drive MainActivity through the first-start interest picker, the
 * four-entry bottom bar and the back-key exit dialog, with answers coming from the test server.
 * The first test clears App.home and launches with no earlier picks. It picks one category, takes
 * two of its columns, and then checks the saved set, the home tabs and the home feed. The other
 * two tests seed a pick first, so the activity opens straight on the tabs. The helpers only read
 * views: tab titles in order, and grid cells found by their text.
 */
package com.selbetix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetix.app.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start's interest picker, the bottom bar, and leaving the app. */
public class StartJobsTest extends AppTest {

    /** Starts on the tabs, as after an earlier pick of the given entries. */
    private static MainActivity launchWithInterests(String... entries) {
        // The picks are seeded before launch, so the activity already sees them while it starts.
        interests(entries);
        return launch(new Intent());
    }

    /**
     * Returns the titles in child order, so get(0) is the leftmost tab. Each child is cast to
     * TextView, so any other kind of child makes this throw ClassCastException.
     */
    private static List<String> tabTitles(MainActivity activity) {
        LinearLayout tabs = view(activity, R.id.main_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** The grid cell whose text is the given name. */
    private static View cell(ViewGroup grid, String name) {
        // Checks only the grid's direct children, and the first cell whose text matches wins. If
        // no cell matches, this throws an AssertionError that names the cell, so the test fails
        // with a readable reason.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = grid.getChildAt(i);
            if (name.equals(((TextView) c.findViewById(R.id.schema_main_text)).getText().toString())) {
                return c;
            }
        }
        throw new AssertionError("no cell " + name);
    }

    @Test
    public void firstStartPicksInterestsAndBuildsHomeTabs() {
        // With App.home cleared, the launch below is expected to show the picker grid instead of
        // the tabs.
        App.home = null;
        MainActivity activity = launch(new Intent());
        // The grid is filled after launch, so the test polls until it has all three category cells
        // before reading it.
        waitUntil("schema grid", () -> {
            GridView g = view(activity, R.id.add_gridview);
            return g != null && g.getChildCount() == 3;
        });
        GridView grid = view(activity, R.id.add_gridview);

        // Pressing next with nothing picked must only toast and stay on the grid, which the
        // following assertNotNull checks.
        click(view(activity, R.id.button_add_main));
        assertTrue(ShadowToast.showedToast("请必须选一个兴趣"));
        assertNotNull(view(activity, R.id.add_gridview));

        // Picking 生活 and pressing next shows only that category's columns. 美食 and 旅行 appear, and
        // 科技 from another category must not.
        click(cell(grid, "生活"));
        click(view(activity, R.id.button_add_main));
        ListView columns = view(activity, R.id.add_listview);
        assertNotNull(columns);
        assertTrue(texts(activity).containsAll(Arrays.asList("生活", "美食", "旅行")));
        assertFalse(texts(activity).contains("科技"));

        // The second "下一步" takes the picks and goes back, which saves them.
        click(view(activity, R.id.button_add_main));
        Set<String> saved = activity.getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE)
                .getStringSet("allset", null);
        // Each saved entry is category + "$&" + column, so 生活 with 美食 and 旅行 gives exactly these
        // two strings. The comparison is between sets, so order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("生活$&美食", "生活$&旅行")), saved);
        assertEquals("推荐", tabTitles(activity).get(0));
        // 推荐 is pinned first, and the rest are compared as a set because the order of the column
        // tabs is not fixed by this test.
        assertEquals(new HashSet<>(Arrays.asList("推荐", "美食", "旅行")), new HashSet<>(tabTitles(activity)));
        // The recommended feed holds the picked columns' articles, not the others'.
        waitUntil("home list filled", () -> texts(activity).contains("十分钟搞定的快手早餐"));
        // Checked only after the wait above, so the feed has loaded by then and the missing 科技
        // article really was left out.
        assertFalse(texts(activity).contains("三款旗舰手机横向评测"));
    }

    @Test
    public void bottomBarSwitchesTabsAndRetapRefreshes() {
        // Seeding only 科技$&数码 gives a home feed whose rows include the 科技 article waited for
        // further down.
        MainActivity activity = launchWithInterests("科技$&数码");
        assertNotNull(view(activity, R.id.main_tabs));

        // Each bottom-bar entry swaps the page. The new page's view must exist, the old one's must
        // be gone, and only the tapped icon is selected.
        click(view(activity, R.id.main_linearLayout1));
        assertNotNull(view(activity, R.id.vedio_tabs));
        assertTrue(view(activity, R.id.main_imageview1).isSelected());
        assertFalse(view(activity, R.id.main_imageview0).isSelected());
        assertNull(view(activity, R.id.main_tabs));

        click(view(activity, R.id.main_linearLayout2));
        assertNotNull(view(activity, R.id.lyl_search));
        assertNull(view(activity, R.id.vedio_tabs));

        click(view(activity, R.id.main_linearLayout3));
        assertNotNull(view(activity, R.id.me_setting));
        assertNull(view(activity, R.id.lyl_search));

        click(view(activity, R.id.main_linearLayout0));
        assertNotNull(view(activity, R.id.main_tabs));
        waitUntil("home list filled", () -> texts(activity).contains("三款旗舰手机横向评测"));
        // The rows can show (e.g. from the first tab's answer) while the feed's own page request is
        // still in flight, and the feed skips a refresh then: wait until it has none.
        SwipeRefreshLayout swipe = view(activity, R.id.game_swipe_container);
        // Reads the private listener field of SwipeRefreshLayout, which is the feed object the tab
        // registered, and then that object's private doingnext flag. Renaming either field breaks
        // this test at run time.
        Object feed = ReflectionHelpers.getField(swipe, "listener");
        waitUntil("no page request in flight", () -> !ReflectionHelpers.<Boolean>getField(feed, "doingnext"));

        // A second tap on the shown tab refreshes its list: the spinner runs until the answer lands.
        view(activity, R.id.main_linearLayout0).performClick();
        assertTrue(swipe.isRefreshing());
        waitUntil("refresh done", () -> !swipe.isRefreshing());
    }

    @Test
    public void backOnRootAsksAndLeaves() {
        MainActivity activity = launchWithInterests("科技$&数码");
        // Only the key code is passed, because the event argument is null. idle() then lets the
        // dialog show.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("您确定要退出一瓢吗？", shadowOf(dialog).getTitle().toString());
        // Opening the dialog alone must not finish the activity. Only the positive button ("是")
        // does, which the last assertion checks.
        assertFalse(activity.isFinishing());
        assertEquals("是", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }
}
