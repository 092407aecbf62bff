/*
 * Tests the video tab against the test server, with the network type faked through the
 * ConnectivityManager shadow. Before each test, five columns are picked, and the static player
 * state in VideoUtils and MediaPlayerService is cleared, since static fields outlive a single
 * test. videoTab opens the tab and loads the list to its end, so row indexes stay stable. playing
 * and source let the tests compare the expected stream URL with the player's data source. The
 * tests cover the Wi-Fi prompt, inline and full-screen play, a video page opened from another row,
 * replies to an earlier tap, and a failed load followed by a pull.
 */
package com.selbetix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.tool.player.MediaPlayerService;
import com.selbetix.app.ui.fragment.ContentVideoFragment;
import com.selbetix.app.ui.fragment.MainUIFragment;
import com.selbetix.app.ui.fragment.VideoFullFragment;
import com.selbetix.app.util.VideoUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import static com.selbetix.app.FeedsTest.back;
import static com.selbetix.app.FeedsTest.pull;
import static com.selbetix.app.FeedsTest.row;
import static com.selbetix.app.FeedsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video tab: list, inline play with the Wi-Fi prompt, full screen, and the video page. */
public class VideoFeedTest extends AppTest {

    @Before
    public void videoColumns() {
        // Their videos are flows 4, 9, 14, 17 and 24 (cids 10001..10005), newest first.
        interests("娱乐$&电影", "生活$&美食", "娱乐$&游戏", "科技$&数码", "生活$&旅行");
        // Cleared here because these static references would otherwise still point at an earlier
        // test's player and view.
        VideoUtils.player = null;
        VideoUtils.videoView = null;
        MediaPlayerService.setMediaPlayer(null);
    }

    /**
     * Makes the given type (for example TYPE_MOBILE or TYPE_WIFI) the active, connected network.
     */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static ListView videoTab(MainActivity a) {
        click(view(a, R.id.main_linearLayout1));
        ListView list = view(a, R.id.toutiao_listView);
        // Five videos; the next page is empty.
        waitUntil("videos", () -> list.getCount() == 6);
        // Scrolling to the end asks for the next page, which is empty. Waiting for "已经到底了" means
        // the list has stopped changing before any row is tapped.
        FeedsTest.scrollToEnd(list);
        waitUntil("the end", () -> texts(a).contains("已经到底了"));
        return list;
    }

    static String playing(String cid) {
        // For example, cid 10001 gives HOST + "static/video/10001.mp4".
        return DataConest.HOST + "static/video/" + cid + ".mp4";
    }

    static String source(Object player) {
        // A null player gives null instead of throwing, so it can be polled before play starts.
        // Any non-null player must be an IjkMediaPlayer or the cast throws.
        return player == null ? null : ((IjkMediaPlayer) player).getDataSource();
    }

    /**
     * Searches depth-first and returns the first Button whose text is an exact match, or null if
     * there is none. Views that are neither Buttons nor groups are passed over.
     */
    static View find(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static AlertDialog wifiPrompt() {
        // Waits for a prompt that is showing, so a dismissed dialog that was found earlier does
        // not count.
        waitUntil("wifi prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("wifi提示", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void offWifiTheCoverAsksThenPlaysInlineAndFullScreenReturnsToTheRow() {
        network(ConnectivityManager.TYPE_MOBILE);
        MainActivity a = launch(null);
        ListView list = videoTab(a);
        // The cover's parent is the frame the video view is later placed into. The assertSame
        // checks below rely on this.
        ViewGroup frame = (ViewGroup) row(list, 0).findViewById(R.id.toutiao_image0).getParent();

        click(frame.getChildAt(0));
        AlertDialog prompt = wifiPrompt();
        // Declining leaves no player and keeps the cover image in the frame.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(VideoUtils.player);
        assertNotNull(frame.findViewById(R.id.toutiao_image0));

        // Clears the remembered dialogs, so the wait below finds the new prompt.
        ShadowAlertDialog.reset();
        click(frame.findViewById(R.id.toutiao_image0));
        wifiPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("inline play", () -> VideoUtils.player != null && VideoUtils.player.isPlaying());
        assertEquals(playing("10001"), source(VideoUtils.player));
        assertSame(frame, VideoUtils.videoView.getParent());

        // Going full screen keeps the same player running. Back puts the video view into the same
        // row frame, still playing 10001.
        click(find(VideoUtils.videoView, "全屏"));
        assertTrue(top(a) instanceof VideoFullFragment);
        assertTrue(VideoUtils.player.isPlaying());
        back(a);
        assertTrue(top(a) instanceof MainUIFragment);
        assertSame(frame, VideoUtils.videoView.getParent());
        assertEquals(playing("10001"), source(VideoUtils.videoView.getmMediaPlayer()));
        assertTrue(VideoUtils.videoView.isPlaying());
    }

    @Test
    public void onWifiTheCoverPlaysAtOnceAndAnotherRowOpensItsOwnVideoPage() {
        network(ConnectivityManager.TYPE_WIFI);
        MainActivity a = launch(null);
        ListView list = videoTab(a);
        click(row(list, 0).findViewById(R.id.toutiao_image0));
        waitUntil("inline play", () -> source(VideoUtils.player) != null);
        assertEquals(playing("10001"), source(VideoUtils.player));
        // On Wi-Fi the tap plays at once and no alert is ever made.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Tapping another row's text area opens its video page, which plays that row's video,
        // 10002.
        click(row(list, 1).findViewById(R.id.toutiao_linearlayout));
        assertTrue(top(a) instanceof ContentVideoFragment);
        waitUntil("the page's video", () -> VideoUtils.videoView != null
                && playing("10002").equals(source(VideoUtils.videoView.getmMediaPlayer())));
    }

    @Test
    public void aReplyToAnEarlierCoverTapDoesNotCountForTheNextOne() {
        network(ConnectivityManager.TYPE_MOBILE);
        // Set to false so this test does not inherit a value left by an earlier test in the static
        // field.
        VideoUtils.yunwifi = false;
        MainActivity a = launch(null);
        ListView list = videoTab(a);
        // The two taps come back to back with nothing run in between, so the replies to both are
        // still pending.
        row(list, 0).findViewById(R.id.toutiao_image0).performClick();
        list.getChildAt(1).findViewById(R.id.toutiao_image0).performClick();
        wifiPrompt();
        long asked = System.currentTimeMillis();
        // Waits a full second of wall-clock time, so that any late reply to the first tap has had
        // time to arrive.
        waitUntil("every reply", () -> System.currentTimeMillis() > asked + 1000);
        // Only the second tap's pair of replies is complete, so it asks once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        wifiPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting plays the second row's video, not the first's.
        waitUntil("inline play", () -> playing("10002").equals(source(VideoUtils.player)));
    }

    @Test
    public void serverErrorToastsLoadingFailedAndTheListStaysUsable() {
        MainActivity a = launch(null);
        // Makes the server fail its next request on that path, so the first load of the video tab
        // fails. The pull afterwards must then load all six rows.
        TestServer.start().breakNext("commend/视频");
        click(view(a, R.id.main_linearLayout1));
        waitUntil("toast", () -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
        pull(a);
        ListView list = view(a, R.id.toutiao_listView);
        waitUntil("videos", () -> list.getCount() == 6);
    }
}
