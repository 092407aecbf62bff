/*
 * Drives the article and video screens end to end from the tab feed: page header, body, comments,
 * actions that need login, share intents, and the HTML body renderer on its own. Tests start on
 * the tabs, tap a feed row by its title, and then wait on the main looper until the server's
 * answers have been applied. tapRow, settled, footer and toast read the screen state that those
 * waits check. Failure cases use TestServer.breakNext, which takes a URL part, and optionally a
 * body, and changes the next matching answer so the app's error paths run.
 */
package com.selbetix.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.os.Environment;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.ui.dialog.PhotoDialog;
import com.selbetix.app.ui.fragment.ContentFragment;
import com.selbetix.app.ui.fragment.WebViewFullFragment;
import com.selbetix.app.mobel.Comment;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.ui.dialog.MessageDialog;
import com.selbetix.app.ui.fragment.CommentFragment;
import com.selbetix.app.ui.fragment.LoginFragment;
import com.selbetix.app.ui.dialog.ShareDialog;
import com.selbetix.app.ui.fragment.ContentVideoFragment;
import com.selbetix.app.ui.fragment.MoreFragment;
import com.selbetix.app.ui.fragment.TagFragment;
import com.selbetix.app.ui.fragment.UserFragment;
import com.selbetix.app.tool.player.IjkVideoView;
import com.selbetix.app.ui.view.AlignTextView;
import com.selbetix.app.tool.web.LylHtmlView;
import com.selbetix.app.util.StringUtils;
import com.selbetix.app.util.VideoUtils;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import com.selbetix.app.util.LoginUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import java.time.Duration;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContentPageTest extends AppTest {

    @Before
    public void startOnTabs() {
        interests("科技$&互联网", "科技$&科学", "娱乐$&电影");
    }

    /** Scrolls the top screen's list to the row showing this title or comment and taps it. */
    protected static void tapRow(MainActivity a, String label) {
        // One-element arrays let the lambda store the list and position it finds for the code
        // after waitUntil, because a lambda can only capture effectively final locals.
        ListView[] list = new ListView[1];
        int[] pos = new int[1];
        // Each retry searches again, since the list may not exist or hold the row until the feed
        // answer lands; setSelection plus one frame lays the row out, and the row counts as
        // reachable only once its child view exists, e.g. position 12 with first visible 10 is
        // child 2.
        waitUntil(label, () -> {
            list[0] = rowList(a, label);
            if (list[0] == null) return false;
            pos[0] = position(list[0], label);
            list[0].setSelection(pos[0]);
            frame();
            return list[0].getChildAt(pos[0] - list[0].getFirstVisiblePosition()) != null;
        });
        // ListView children cover only the rows on screen, so the adapter position is made
        // relative to the first visible one.
        View row = list[0].getChildAt(pos[0] - list[0].getFirstVisiblePosition());
        // Passing the real row view, position and id sends the tap through the list's item click
        // listener, as a finger tap would.
        list[0].performItemClick(row, pos[0], list[0].getItemIdAtPosition(pos[0]));
        idle();
    }

    /**
     * Returns the first shown ListView under the top screen whose items include the label, or
     * null; lists in hidden branches are never found because collect skips them.
     */
    private static ListView rowList(MainActivity a, String label) {
        List<View> all = new ArrayList<>();
        collect(top(a).getView(), all);
        for (View v : all) {
            if (v instanceof ListView && position((ListView) v, label) >= 0) return (ListView) v;
        }
        return null;
    }

    /**
     * Returns the adapter position, or -1; header or footer positions give items of other types
     * and are passed over, and since && binds tighter than ||, a TouTiao matches on its title and
     * a Comment on its content.
     */
    private static int position(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof TouTiao && label.equals(((TouTiao) item).getTitle())
                    || item instanceof Comment && label.equals(((Comment) item).getContent())) return i;
        }
        return -1;
    }

    /** Lets the clock run one frame, so that layout passes (and the list's scroll callbacks) run. */
    protected static void frame() {
        // idleFor moves the shadow clock 50 ms and runs everything that falls due in that time,
        // while idle runs only what is already due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Reads the list's private footer view by reflection and returns the text of its first shown
     * TextView, or "" when none is shown; the failed-page test waits for that empty result.
     */
    protected static String footer(ListView list) {
        View footer = ReflectionHelpers.getField(list, "footer");
        List<View> all = new ArrayList<>();
        collect(footer, all);
        for (View v : all) if (v instanceof TextView) return ((TextView) v).getText().toString();
        return "";
    }

    /** Logs in on the login screen on top, with the seed's account. */
    protected static void logIn(MainActivity a) {
        // Fails at once if the click before this call did not open the login screen, instead of
        // timing out later.
        assertTrue(top(a) instanceof LoginFragment);
        ((EditText) view(a, R.id.username_et)).setText("demo");
        ((EditText) view(a, R.id.password_et)).setText("demo123");
        click(view(a, R.id.user_confirm));
        // The login answer pops the screen once its task is done; the page under it is shown
        // once that transaction has run.
        waitUntil("login", () -> LoginUtils.real() && !(top(a) instanceof LoginFragment) && top(a).isVisible());
    }

    /** True when the list screen on top has no page request in flight (its doingnext guard). */
    protected static boolean settled(MainActivity a) {
        // getField returns the field boxed, so it is cast to Boolean and negated; a top screen
        // without a doingnext field makes getField throw.
        return !(Boolean) ReflectionHelpers.getField(top(a), "doingnext");
    }

    /** Types into the open MessageDialog and sends. */
    protected static MessageDialog send(String text) {
        // Uses whichever dialog was shown last, so a MessageDialog must be the most recent dialog
        // when this is called.
        MessageDialog d = (MessageDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.message_edittext)).setText(text);
        // The click and idle let the dialog's send handler run; the dialog is returned so a caller
        // can check whether it has closed.
        click(d.findViewById(R.id.message_textview));
        return d;
    }

    protected static String toast() {
        // Idles first so that a toast posted by work still queued on the main looper is shown
        // before its text is read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Prunes invisible branches like AppTest's shown, but can start from any view, such as a
     * fragment's root or a list footer, and adds the root itself first.
     */
    protected static void collect(View v, List<View> into) {
        if (v.getVisibility() != View.VISIBLE) return;
        into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
        }
    }

    /**
     * The article's header texts, tags and three related titles must be shown; the comment count
     * reads "0" and the comment list's footer settles on "暂无评论".
     */
    @Test
    public void articlePageShowsItsHeaderBodyRelatedTagsAndMedia() throws Exception {
        MainActivity a = launch(new Intent());
        tapRow(a, "创业公司如何用好AI");
        assertTrue(top(a) instanceof ContentFragment);
        waitUntil("the article", () -> view(a, R.id.blank_loading) == null);
        List<String> texts = texts(a);
        assertTrue(texts.toString(), texts.containsAll(List.of("创业公司如何用好AI", "科技小编", "每天一点新科技",
                "关注", "AI", "创业", "大模型走进日常办公", "手机App权限该怎么管", "AI绘画的边界在哪里")));
        assertTrue(((TextView) view(a, R.id.title_time)).getText().toString().startsWith("2024-06-"));
        List<View> page = new ArrayList<>();
        collect(top(a).getView(), page);
        // The row of the top screen must not contain any view with the hot marker id.
        assertTrue("no related row is hot", page.stream().noneMatch(v -> v.getId() == R.id.textview_hot));
        assertEquals("0", ((TextView) view(a, R.id.comment_textnum)).getText().toString());
        ListView comments = view(a, R.id.blank_scroll);
        waitUntil("no comments yet", () -> footer(comments).equals("暂无评论"));

        // Goes through the body in drawing order, keeping the first AlignTextView, the first
        // ImageView and every WebView; of the three WebViews the first is loaded by URL and the
        // other two with inline HTML that names a video file under DataConest.HOST.
        LinearLayout body = view(a, R.id.blank_content);
        List<View> parts = new ArrayList<>();
        collect(body, parts);
        AlignTextView text = null;
        ImageView image = null;
        List<WebView> webs = new ArrayList<>();
        for (View v : parts) {
            if (v instanceof AlignTextView && text == null) text = (AlignTextView) v;
            if (v instanceof ImageView && image == null) image = (ImageView) v;
            if (v instanceof WebView) webs.add((WebView) v);
        }
        Spanned s = (Spanned) text.getText();
        assertTrue(s.toString(), s.toString().startsWith("创业公司如何用好AI。\n本文来自互联网栏目") && s.toString().contains("• 要点二"));
        // The first "互联网" in the body falls inside the opening sentence that the assertion above
        // checks, and a bold StyleSpan must cover it.
        int bold = s.toString().indexOf("互联网");
        assertEquals(Typeface.BOLD, s.getSpans(bold, bold + 1, StyleSpan.class)[0].getStyle());
        assertEquals(3, webs.size());
        assertEquals("http://player.example.com/embed/8", shadowOf(webs.get(0)).getLastLoadedUrl());
        assertTrue(shadowOf(webs.get(1)).getLastLoadData().data.contains(DataConest.HOST + "static/video/10001.mp4"));
        assertTrue(shadowOf(webs.get(2)).getLastLoadData().data.contains(DataConest.HOST + "static/video/10002.mp4"));

        // Tapping the body image opens a PhotoDialog whose private urls list holds just that
        // image's address.
        click(image);
        PhotoDialog photo = (PhotoDialog) ShadowDialog.getLatestDialog();
        assertTrue(photo.isShowing());
        assertEquals(List.of(DataConest.HOST + "/static/uploads/p3.png"), ReflectionHelpers.getField(photo, "urls"));
        photo.dismiss();

        // The second WebView's "AndroidMain" JavaScript bridge is called directly by reflection;
        // isOnline must switch to the full-screen fragment in landscape and move the WebView out
        // of its inline parent, and back must undo all three.
        WebView video = webs.get(1);
        ViewGroup inline = (ViewGroup) video.getParent();
        Object js = shadowOf(video).getJavascriptInterface("AndroidMain");
        java.lang.reflect.Method isOnline = js.getClass().getMethod("isOnline");
        // setAccessible lets the reflective call go through even when the bridge's class is not
        // public.
        isOnline.setAccessible(true);
        isOnline.invoke(js);
        idle();
        assertTrue(top(a) instanceof WebViewFullFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertTrue(video.getParent() != inline);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertTrue(top(a) instanceof ContentFragment);
        assertEquals(inline, video.getParent());
    }

    /**
     * The first page shows "火箭评论3" but not "火箭评论2", so comments arrive newest first, a page at a
     * time; scrolling to the second-to-last row asks for the next page, and after the last page
     * the footer reads "已经到底了".
     */
    @Test
    public void commentsLoadByPagesAndATapOpensThatThread() {
        MainActivity a = launch(new Intent());
        tapRow(a, "新一代运载火箭首飞成功");
        waitUntil("first page", () -> rowList(a, "火箭评论3") != null && settled(a));
        ListView list = rowList(a, "火箭评论3");
        assertEquals(-1, position(list, "火箭评论2"));
        list.setSelection(list.getCount() - 2);
        frame();
        waitUntil("older comments", () -> position(list, "火箭评论1") > 0 && settled(a));
        // Moving the clock 3 s runs any delayed work posted while the previous page loaded, before
        // the list is scrolled again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        list.setSelection(list.getCount() - 2);
        frame();
        waitUntil("the end", () -> footer(list).equals("已经到底了"));

        // In the thread the tapped comment is drawn before its reply; a guest who taps like gets
        // "请先登录", and tapping the reply box opens the login screen.
        tapRow(a, "火箭评论11");
        assertTrue(top(a) instanceof CommentFragment);
        List<String> thread = texts(a);
        assertTrue(thread.toString(), thread.indexOf("火箭评论11") >= 0 && thread.indexOf("火箭评论11") < thread.indexOf("说得对"));
        click(view(a, R.id.comment_good_image));
        assertEquals("请先登录", toast());
        click(view(a, R.id.comment_message_ed));
        assertTrue(top(a) instanceof LoginFragment);
    }

    /**
     * breakNext("comment_list") spoils the next page answer: right after the scroll the footer
     * reads "加载中...", and it turns empty once the failure has been handled. A second scroll must
     * then still load the older comments.
     */
    @Test
    public void aFailedCommentPageLetsTheNextTryLoad() {
        MainActivity a = launch(new Intent());
        tapRow(a, "新一代运载火箭首飞成功");
        waitUntil("first page", () -> rowList(a, "火箭评论3") != null && settled(a));
        ListView list = rowList(a, "火箭评论3");
        TestServer.start().breakNext("comment_list");
        list.setSelection(list.getCount() - 2);
        frame();
        assertEquals("加载中...", footer(list));
        // frame inside the condition keeps the clock moving, so delayed work after the failure
        // runs while the test waits.
        waitUntil("the failed page", () -> { frame(); return footer(list).isEmpty(); });
        list.setSelection(list.getCount() - 2);
        frame();
        waitUntil("older comments", () -> position(list, "火箭评论1") > 0);
    }

    /**
     * The loop covers a video row and an article row, spoiling flowinfo for each; the loading view
     * must go away and the toast must name Volley's ParseError. Back returns to the tabs before
     * the next row.
     */
    @Test
    public void aFailedPageLoadStopsTheSpinnerAndSaysSo() {
        MainActivity a = launch(new Intent());
        for (String row : new String[] {"年度科幻大片预告抢先看", "创业公司如何用好AI"}) {
            // Clearing the last toast stops the wait below from passing on the toast left by the
            // previous round.
            ShadowToast.reset();
            TestServer.start().breakNext("flowinfo");
            tapRow(a, row);
            waitUntil("the failure", () -> view(a, R.id.blank_loading) == null && ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("com.android.volley.ParseError"));
            a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            idle();
        }
    }

    /**
     * A guest taps the comment box and is sent to login; once signed in the box's hint is "写评论".
     * An empty send toasts "请填写内容", a real one closes the dialog, adds the row and raises the
     * count to "1". A reply and a like on that comment follow.
     */
    @Test
    public void signedInUserPostsACommentAReplyAndLikesIt() {
        MainActivity a = launch(new Intent());
        tapRow(a, "手机App权限该怎么管");
        waitUntil("no comments yet", () -> view(a, R.id.blank_loading) == null
                && footer(view(a, R.id.blank_scroll)).equals("暂无评论"));
        click(view(a, R.id.comment_message));
        logIn(a);
        assertTrue(top(a) instanceof ContentFragment);
        waitUntil("the signed-in hint", () -> "写评论".equals(String.valueOf(((TextView) view(a, R.id.comment_message)).getHint())));

        click(view(a, R.id.comment_message));
        // The empty send must leave the dialog open, because the next send types into the latest
        // dialog again.
        send("");
        assertEquals("请填写内容", toast());
        MessageDialog box = send("权限要管好");
        waitUntil("the comment", () -> rowList(a, "权限要管好") != null);
        assertEquals("评论成功", toast());
        assertTrue(!box.isShowing());
        assertEquals("1", ((TextView) view(a, R.id.comment_textnum)).getText().toString());

        tapRow(a, "权限要管好");
        click(view(a, R.id.comment_message_ed));
        send("同感");
        waitUntil("the reply", () -> texts(a).contains("同感"));
        click(view(a, R.id.comment_good_image));
        waitUntil("the like", () -> "1".equals(((TextView) view(a, R.id.comment_good)).getText().toString()));
        assertTrue(view(a, R.id.comment_good_image).isSelected());
    }

    /**
     * As a guest, follow and collect are stored locally in LoginUtils and each toast asks the user
     * to log in; once signed in, each tap toggles the state on the server and says so in a toast.
     */
    @Test
    public void followAndCollectAsGuestThenSignedInAndTheHeaderLinks() {
        MainActivity a = launch(new Intent());
        tapRow(a, "今晚可以看到流星雨");
        waitUntil("the follow state", () -> view(a, R.id.blank_loading) == null && view(a, R.id.biaoqian_button) != null
                && ((TextView) view(a, R.id.biaoqian_button)).getText().length() > 0);
        assertEquals("关注", ((TextView) view(a, R.id.biaoqian_button)).getText().toString());
        click(view(a, R.id.lyl_like));
        assertEquals("已经订阅 为了更好体验请登录", toast());
        assertTrue(LoginUtils.getLike(1) && view(a, R.id.lyl_like).isSelected());
        assertEquals("已关注", ((TextView) view(a, R.id.biaoqian_button)).getText().toString());
        click(view(a, R.id.lyl_love));
        assertEquals("已经收藏 为了更好体验请登录", toast());
        assertTrue(LoginUtils.getLove(1717978400));

        click(view(a, R.id.comment_message));
        logIn(a);
        // The guest tap left getLove true, so the first signed-in tap on collect takes the item
        // out of the collection ("已取消收藏").
        click(view(a, R.id.lyl_love));
        waitUntil("uncollect", () -> "已取消收藏".equals(toast()));
        assertTrue(!LoginUtils.getLove(1717978400));
        click(view(a, R.id.lyl_love));
        waitUntil("collect", () -> "收藏成功".equals(toast()));
        assertTrue(LoginUtils.getLove(1717978400));
        click(view(a, R.id.lyl_love));
        waitUntil("uncollect again", () -> "已取消收藏".equals(toast()));
        click(view(a, R.id.lyl_like));
        waitUntil("unfollow", () -> "已取消订阅".equals(toast()));
        assertTrue(!LoginUtils.getLike(1));
        click(view(a, R.id.biaoqian_button));
        waitUntil("follow", () -> "订阅成功".equals(toast()));
        assertTrue(LoginUtils.getLike(1) && view(a, R.id.lyl_like).isSelected());

        // The author link opens UserFragment with StringUtils.enterUser set to id 1.
        click(view(a, R.id.biaoqian_guanzhu));
        assertTrue(top(a) instanceof UserFragment);
        assertEquals(1, StringUtils.enterUser.getUser_id());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        List<View> chips = new ArrayList<>();
        // collect adds the tag container itself first, so chips.get(1) is its first shown chip,
        // which must open TagFragment searching "天文".
        collect(view(a, R.id.tag_wordwrap), chips);
        click(chips.get(1));
        assertTrue(top(a) instanceof TagFragment);
        assertEquals("天文", StringUtils.tagSearch);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        // The "more" link opens the related list; after scrolling to its last page, tapping a
        // related row must open ContentFragment and set VideoUtils.contentID to 13.
        click(view(a, R.id.textview_more));
        assertTrue(top(a) instanceof MoreFragment);
        waitUntil("related items", () -> rowList(a, "空间站的一天") != null
                && settled(a));
        ListView more = rowList(a, "空间站的一天");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        more.setSelection(more.getCount() - 2);
        frame();
        waitUntil("the end", () -> footer(more).equals("已经到底了"));
        tapRow(a, "新一代运载火箭首飞成功");
        assertTrue(top(a) instanceof ContentFragment);
        assertEquals(13, VideoUtils.contentID);
    }

    @Test
    public void relatedAndAuthorListsReplyWithoutTheirListLeavesThePageUsable() {
        MainActivity a = launch(new Intent());
        tapRow(a, "今晚可以看到流星雨");
        waitUntil("the article", () -> view(a, R.id.blank_loading) == null);
        // The first related-list answer is replaced by "{}", which has no list; the test waits
        // until TestServer's private broken field is null again, then pulls to refresh, and the
        // list must fill. The author page below is checked the same way.
        TestServer.start().breakNext("flow_related_list", "{}");
        click(view(a, R.id.textview_more));
        waitUntil("the first reply", () -> ReflectionHelpers.getField(TestServer.start(), "broken") == null);
        ListsTest.pull(a);
        waitUntil("related items", () -> rowList(a, "空间站的一天") != null);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        TestServer.start().breakNext("api/author/", "{}");
        click(view(a, R.id.biaoqian_guanzhu));
        waitUntil("the first reply", () -> ReflectionHelpers.getField(TestServer.start(), "broken") == null);
        ListsTest.pull(a);
        waitUntil("author's items", () -> rowList(a, "空间站的一天") != null);
    }

    /**
     * With external storage removed and none of the target packages installed, each of the five
     * share buttons shows its own message and starts no activity. After two packages are installed
     * and storage is mounted, each button starts an activity for the expected package, and the
     * text contains the title and the share URL.
     */
    @Test
    public void shareReachesTheInstalledAppsOrSaysWhatIsMissing() {
        MainActivity a = launch(new Intent());
        tapRow(a, "今晚可以看到流星雨");
        waitUntil("the article", () -> view(a, R.id.blank_loading) == null);
        click(view(a, R.id.share_back));
        ShareDialog share = (ShareDialog) ShadowDialog.getLatestDialog();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        String[] missing = {"没有装微信", "没有装微信", "qq的api没sd卡无法运行", "qq的api没sd卡无法运行", "没有装新浪微博"};
        int[] ids = {R.id.sharewx, R.id.sharepq, R.id.shareqq, R.id.shareqqz, R.id.sharewb};
        for (int i = 0; i < 5; i++) {
            click(share.findViewById(ids[i]));
            assertEquals(missing[i], toast());
        }
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        for (String app : new String[] {"com.tencent.mm", "com.sina.weibo"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(a.getPackageManager()).installPackage(info);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] apps = {"com.tencent.mm", "com.tencent.mm", "com.tencent.mobileqq", "com.tencent.mobileqq", "com.sina.weibo"};
        String url = DataConest.SHAREURL + "5/";
        for (int i = 0; i < 5; i++) {
            click(share.findViewById(ids[i]));
            Intent[] sent = new Intent[1];
            waitUntil("share " + i, () -> (sent[0] = shadowOf(a).getNextStartedActivity()) != null);
            // The package is taken from the intent's package, or from its component when no
            // package is set.
            String app = sent[0].getPackage() != null ? sent[0].getPackage() : sent[0].getComponent().getPackageName();
            assertEquals(apps[i], app);
            // The buttons at index 2 and 3 put the text in "title" and "targetUrl" extras; the
            // others use EXTRA_TEXT.
            String text = i == 2 || i == 3 ? sent[0].getStringExtra("title") + sent[0].getStringExtra("targetUrl")
                    : sent[0].getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("今晚可以看到流星雨") && text.contains(url));
        }
    }

    /**
     * The video page shows the same header texts and comment count ("2"). It then asks about
     * mobile data in a dialog titled "wifi提示", and accepting must show the IjkVideoView with the
     * video file under DataConest.HOST as its data source.
     */
    @Test
    public void videoPageShowsThePlayerOverTheSameHeader() {
        MainActivity a = launch(new Intent());
        tapRow(a, "年度科幻大片预告抢先看");
        assertTrue(top(a) instanceof ContentVideoFragment);
        waitUntil("the video page", () -> view(a, R.id.blank_loading) == null);
        List<String> texts = texts(a);
        assertTrue(texts.toString(), texts.containsAll(List.of("年度科幻大片预告抢先看", "光影旅人",
                "用镜头记录世界", "预告片", "电影", "重温经典：老电影里的城市")));
        waitUntil("the comments", () -> rowList(a, "画面太美了") != null);
        assertEquals("2", ((TextView) view(a, R.id.comment_textnum)).getText().toString());
        waitUntil("the mobile-data question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("wifi提示", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        IjkVideoView player = (IjkVideoView) VideoUtils.videoView;
        assertTrue(player.isShown());
        assertEquals(DataConest.HOST + "static/video/10001.mp4", ((IjkMediaPlayer) player.getmMediaPlayer()).getDataSource());
    }

    /**
     * With settingyidong(false) and no Wi-Fi, the renderer leaves the image out, so only one text
     * child is added. The ordered list is numbered "1. ", only the s element is struck through,
     * and the link is underlined in 0xFF337AB7. The 120 repeated characters make the body long
     * enough that the share text is cut: 103 characters ending in "..." with no object-replacement
     * character.
     */
    @Test
    public void bodyRulesListsStylesImagesOnWifiOrMobileDataAndTheShareText() {
        MainActivity a = launch(new Intent());
        App.settingyidong(false);
        String html = "<ol><li>一</li><li>二</li></ol><p><s>删</s><a href=\"#\">链</a>" + "长".repeat(120)
                + "</p><img src=\"//img.example.com/x.png\">";
        LylHtmlView body = new LylHtmlView(a);
        LinearLayout mobile = new LinearLayout(a);
        body.add(a, html, mobile);
        assertEquals(1, mobile.getChildCount());
        Spanned s = (Spanned) ((TextView) mobile.getChildAt(0)).getText();
        assertTrue(s.toString(), s.toString().startsWith("1. 一\n2. 二\n删链长"));
        int del = s.toString().indexOf("删");
        int link = del + 1;
        assertTrue(s.getSpans(del, del + 1, StrikethroughSpan.class).length > 0);
        assertEquals(0, s.getSpans(link, link + 1, StrikethroughSpan.class).length);
        assertTrue(s.getSpans(link, link + 1, UnderlineSpan.class).length > 0);
        assertEquals(0xFF337AB7, s.getSpans(link, link + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        String shared = body.getSpanned();
        assertTrue(shared, shared.length() == 103 && shared.endsWith("长...") && shared.indexOf('\uFFFC') < 0);

        // Once the active network is connected Wi-Fi, the same html adds a second child for the
        // image, and tapping it opens a photo dialog whose URL is the protocol-relative src with
        // "http:" in front.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LinearLayout wifi = new LinearLayout(a);
        body.add(a, html, wifi);
        assertEquals(2, wifi.getChildCount());
        click(wifi.getChildAt(1));
        assertEquals(List.of("http://img.example.com/x.png"),
                ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "urls"));
    }
}
