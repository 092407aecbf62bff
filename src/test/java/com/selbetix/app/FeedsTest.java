/*
 * Drives the home screen of MainActivity against the test server: the recommended feed's sticky
 * and typed rows, paging to the end, a column tab that mixes cached and fresh rows, a server
 * error, the two header icons and the interest tab. All helpers work on the paused main looper.
 * advance moves its clock, settled waits on the fragment's doingnext flag so a pull or page is
 * never sent while another request is running, and scrollToEnd lets the footer go idle before
 * bringing it on screen. Each test launches its own activity after the @Before has stored three
 * interest columns, and the assertions depend on the server's fixed item counts.
 */
package com.selbetix.app;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.data.RecordDataHelper;
import com.selbetix.app.data.TouTiaoDataHelper;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.mobel.User;
import com.selbetix.app.ui.fragment.AddFragment;
import com.selbetix.app.ui.fragment.ContentFragment;
import com.selbetix.app.ui.fragment.ContentVideoFragment;
import com.selbetix.app.ui.fragment.SearchFragment;
import com.selbetix.app.util.LoginUtils;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home news tabs, their icons and the interest tab, against the stand-in server. */
public class FeedsTest extends AppTest {

    /**
     * Every test starts with the same three columns, so the tab order holds; the column test
     * clicks child 3 of main_tabs and expects the 美食 column there.
     */
    @Before
    public void homeColumns() {
        interests("科技$&互联网", "科技$&数码", "生活$&美食");
    }

    /**
     * Runs every task due within ms on the paused main looper. Delayed posts such as the footer
     * reset or image batches then fire without real waiting.
     */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits until the list's fragment has no refresh or page request in flight (its doingnext):
     * until then the fragment skips a pull or a next page by its own rule.
     */
    static void settled(ListView list) {
        // The fragment is reached through the list's loadNextListener, an inner-class instance
        // whose synthetic this$0 field holds its outer object; this lookup fails if that listener
        // stops being a non-static inner class of the fragment.
        Object fragment = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "loadNextListener"), "this$0");
        waitUntil("no request in flight", () -> !ReflectionHelpers.<Boolean>getField(fragment, "doingnext"));
    }

    /** Lets the footer go idle (3 s after a page), then brings the footer on screen. */
    static void scrollToEnd(ListView list) {
        // Waits first so the footer's scroll does not fall into the fragment's in-flight skip; the
        // 3000 ms advance then covers the footer's idle delay after a page.
        settled(list);
        advance(3000);
        // The count includes the footer, so count - 2 is the last data row; with 13 entries that
        // is position 11, and the scroll by one list height then brings the footer into view.
        list.setSelection(list.getCount() - 2);
        advance(100);
        list.scrollListBy(list.getHeight());
        advance(100);
    }

    /**
     * Selects first so the position is laid out, then maps the adapter position to a child index.
     * For example, first visible 2 and position 5 give child 3. The view returned is recycled on
     * the next scroll.
     */
    static View row(ListView list, int position) {
        list.setSelection(position);
        advance(100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tap(ListView list, int position) {
        // Passes the real row view and its adapter id, as a finger tap does, then idles so the
        // opened fragment is in place before the caller checks it.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Throws if the id is missing in the row or is not a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the list's fragment, which skips a refresh while doingnext is set.
     */
    static void pull(MainActivity a) {
        settled(view(a, R.id.toutiao_listView));
        SwipeRefreshLayout swipe = view(a, R.id.game_swipe_container);
        long t = SystemClock.uptimeMillis();
        // Only a down at y 10 and an up at y 900 are sent, with one timestamp, straight to
        // onTouchEvent.
        swipe.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
    }

    /**
     * The null KeyEvent works only while MainActivity's onKeyDown does not read the event.
     */
    static void back(MainActivity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
    }

    @Test
    public void recommendedFeedShowsStickyAndTypedRowsPagesToTheEndAndOpensRows() {
        MainActivity a = launch(null);
        ListView list = view(a, R.id.toutiao_listView);
        // The two sticky items of the server, then the first page of ten, then the footer.
        waitUntil("first page", () -> list.getCount() == 13);
        // Position 0 is the first sticky item, and only the sticky rows show the hot marker.
        View sticky = row(list, 0);
        assertEquals("大模型走进日常办公", text(sticky, R.id.toutiao_texttitle));
        assertEquals(View.VISIBLE, sticky.findViewById(R.id.textview_hot).getVisibility());
        // Flow 2: show_type 3, three pictures, from the server's image files.
        View three = row(list, 2);
        // A typed feed row binds the same hot view but hides it.
        assertEquals(View.GONE, three.findViewById(R.id.textview_hot).getVisibility());
        assertEquals("三款旗舰手机横向评测", text(three, R.id.toutiao_texttitle));
        assertEquals("科技小编", text(three, R.id.toutiao_textzuozhe));
        assertEquals("2024-06-10", text(three, R.id.toutiao_fabushijian));
        assertEquals("1评论", text(three, R.id.toutiao_pinglunshu));
        // Volley's ImageLoader hands bitmaps over in 100 ms batches, so the clock is moved on.
        waitUntil("pictures", () -> {
            // The clock is moved on inside the poll, so each check sees one more batch.
            advance(100);
            return ((ImageView) three.findViewById(R.id.toutiao_image2)).getDrawable() instanceof BitmapDrawable;
        });
        // Flow 8 (show_type 2): two pictures, no duration; flow 9 has a video: the video row with its
        // duration and one picture; flow 10 (show_type 4) has no picture.
        assertNull(row(list, 4).findViewById(R.id.toutiao_textview));
        assertEquals("05:03", text(row(list, 5), R.id.toutiao_textview));
        assertNull(row(list, 5).findViewById(R.id.toutiao_image1));
        assertNull(row(list, 6).findViewById(R.id.toutiao_image0));

        // 13 entries grow to 15, two more rows; after the last page the count stays at 15 and only
        // the footer text changes.
        scrollToEnd(list);
        waitUntil("second page", () -> list.getCount() == 15);
        scrollToEnd(list);
        waitUntil("the end", () -> texts(a).contains("已经到底了"));
        assertEquals(15, list.getCount());

        // An article row greys, is remembered as read, and opens the article page.
        tap(list, 3);
        // The row is fetched again after the tap because the tap and the page push can rebind it.
        assertEquals(0xFFBBBBBB, ((TextView) row(list, 3).findViewById(R.id.toutiao_texttitle)).getCurrentTextColor());
        assertTrue(top(a) instanceof ContentFragment);
        assertTrue(ViewUtils.recordDataHelper.have(1717989200, RecordDataHelper.TOUTIAO));
        back(a);
        // A video row opens the video page.
        tap(list, 5);
        assertTrue(top(a) instanceof ContentVideoFragment);
    }

    @Test
    public void readRowsBindGreyFromTheHistory() {
        MainActivity a = launch(null);
        ListView list = view(a, R.id.toutiao_listView);
        waitUntil("first page", () -> list.getCount() == 13);
        // The history is written directly, so the grey comes from binding alone; getView with a
        // null convertView inflates fresh rows, which read the history.
        ViewUtils.recordDataHelper.bInsert(1717989200, RecordDataHelper.TOUTIAO);
        View read = list.getAdapter().getView(3, null, list);
        View unread = list.getAdapter().getView(4, null, list);
        assertEquals(0xFFBBBBBB, ((TextView) read.findViewById(R.id.toutiao_texttitle)).getCurrentTextColor());
        // Row 4 has no record and keeps the normal colour.
        assertFalse(0xFFBBBBBB == ((TextView) unread.findViewById(R.id.toutiao_texttitle)).getCurrentTextColor());
    }

    @Test
    public void columnTabRefreshesNewerAndPagesOlderThanItsCachedRows() throws Exception {
        // 美食 holds flows 3, 9, 22, 29 and the sticky 15; the cache already has 22.
        TouTiao cached = new Gson().fromJson("{\"flow_id\":22,\"pub_mktime\":1717886600,\"title\":\"豆浆油条的南北之争\","
                + "\"show_type\":\"4\",\"pub_time\":\"2024-06-08 22:43:20\",\"user_info\":{\"user_name\":\"吃货阿飞\"}}", TouTiao.class);
        // The cache key is the hash of ALLLIST plus the URL-encoded column name. Only if this
        // matches the key the column fragment computes does the fragment find the row.
        new TouTiaoDataHelper(App.getContext()).bulkInsert(Collections.singletonList(cached),
                (DataConest.ALLLIST + URLEncoder.encode("美食", "utf-8")).hashCode());
        MainActivity a = launch(null);
        // Child 3 of the tab strip is the 美食 column.
        click(((android.view.ViewGroup) view(a, R.id.main_tabs)).getChildAt(3));
        ListView list = view(a, R.id.toutiao_listView);
        // The short list pages at once: older than the cached row comes 29.
        waitUntil("sticky, cache and older row", () -> list.getCount() == 4);
        assertEquals("一周不重样的家常菜单", text(row(list, 2), R.id.toutiao_texttitle));
        assertEquals("在家做三种网红甜点", text(row(list, 0), R.id.toutiao_texttitle));
        pull(a);
        waitUntil("newer rows", () -> list.getCount() == 6);
        // After the refresh, the newer rows sit right under the sticky row.
        assertEquals("十分钟搞定的快手早餐", text(row(list, 1), R.id.toutiao_texttitle));
        scrollToEnd(list);
        waitUntil("the end", () -> texts(a).contains("已经到底了"));
    }

    @Test
    public void serverErrorToastsItsMessageAndTheListStaysUsable() {
        MainActivity a = launch(null);
        ListView list = view(a, R.id.toutiao_listView);
        waitUntil("first page", () -> list.getCount() == 13);
        // The broken reply makes Gson fail, and the fragment toasts the exception's text, so the
        // toast begins with the exception class name.
        TestServer.start().breakNext("commend/首页");
        pull(a);
        waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("com.google.gson.JsonSyntaxException"));
        // The list still pages after the failed refresh, so the error left no request marked as in
        // flight.
        scrollToEnd(list);
        waitUntil("second page", () -> list.getCount() == 15);
    }

    @Test
    public void homeIconsOpenSearchAndTheInterestPicker() {
        MainActivity a = launch(null);
        // The search icon pushes SearchFragment; back pops it before the add icon is tried.
        click(view(a, R.id.home_search));
        assertTrue(top(a) instanceof SearchFragment);
        back(a);
        click(view(a, R.id.home_adds));
        assertTrue(top(a) instanceof AddFragment);
    }

    @Test
    public void leavingThePickerBeforeItsSchemasArriveKeepsTheTabs() {
        MainActivity a = launch(null);
        // Clearing allSchema makes the picker fetch the schemas, and back is pressed before that
        // answer arrives.
        StringUtils.allSchema = null;
        view(a, R.id.home_adds).performClick();
        back(a);
        // Both conditions are polled, since allSchema can be set while the task has still not
        // finished; the idle after it runs what the task posted back to the main thread.
        waitUntil("the schemas' answer", () -> StringUtils.allSchema != null
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        idle();
        assertTrue(view(a, R.id.main_tabs) != null && view(a, R.id.add_gridview) == null);
        // The rebuilt feed's first page lands here, not in the next test.
        settled(view(a, R.id.toutiao_listView));
    }

    @Test
    public void interestTabShowsTheStoredTagsAndSubscriptionsAndPages() {
        // Tag 天文 (flows 5, 13, 28) and author 3 (eight flows): eleven items.
        LoginUtils.setTag("天文");
        // Stores a liked author with id 3; together with the tag, this forms the interest request.
        LoginUtils.setLike(new Gson().fromJson("{\"user_id\":3}", User.class));
        MainActivity a = launch(null);
        // main_linearLayout2 switches to the interest tab.
        click(view(a, R.id.main_linearLayout2));
        ListView list = view(a, R.id.toutiao_listView);
        waitUntil("first page", () -> list.getCount() == 11);
        assertEquals("年度科幻大片预告抢先看", text(row(list, 0), R.id.toutiao_texttitle));
        // The next reply is an empty object. The refresh must still end, and the later pull must
        // work normally.
        TestServer.start().breakNext("api/interest", "{}");
        pull(a);
        waitUntil("a reply without its list ends the refresh", () -> !((SwipeRefreshLayout) view(a, R.id.game_swipe_container)).isRefreshing());
        pull(a);
        waitUntil("refreshed", () -> !((SwipeRefreshLayout) view(a, R.id.game_swipe_container)).isRefreshing());
        // A refresh alone does not put the end text in the footer.
        assertFalse(texts(a).contains("已经到底了"));
        scrollToEnd(list);
        waitUntil("second page", () -> list.getCount() == 12);
        scrollToEnd(list);
        waitUntil("the end", () -> texts(a).contains("已经到底了"));
        tap(list, 1);
        assertEquals(0xFFBBBBBB, ((TextView) row(list, 1).findViewById(R.id.toutiao_texttitle)).getCurrentTextColor());
        assertTrue(top(a) instanceof ContentFragment);
        back(a);
        // The interest tab has its own search entry, which pushes the same SearchFragment.
        click(view(a, R.id.lyl_search));
        assertTrue(top(a) instanceof SearchFragment);
    }
}
