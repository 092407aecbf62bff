package com.selbetix.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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
import com.selbetix.app.ui.view.AlignTextView;
import com.selbetix.app.util.LoginUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import java.time.Duration;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContentPageTest extends AppTest {

    @Before
    public void startOnTabs() {
        Set<String> home = new HashSet<>();
        home.add("科技$&互联网");
        home.add("科技$&科学");
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTING_INFOS", 0).edit()
                .putStringSet("allset", home).commit();
        App.home = home;
    }

    /** Scrolls the top screen's list to the row showing this title or comment and taps it. */
    protected static void tapRow(MainActivity a, String label) {
        waitUntil(label, () -> rowList(a, label) != null);
        ListView list = rowList(a, label);
        int pos = position(list, label);
        list.setSelection(pos);
        frame();
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    private static ListView rowList(MainActivity a, String label) {
        List<View> all = new ArrayList<>();
        collect(top(a).getView(), all);
        for (View v : all) {
            if (v instanceof ListView && position((ListView) v, label) >= 0) return (ListView) v;
        }
        return null;
    }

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
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected static String footer(ListView list) {
        View footer = ReflectionHelpers.getField(list, "footer");
        List<View> all = new ArrayList<>();
        collect(footer, all);
        for (View v : all) if (v instanceof TextView) return ((TextView) v).getText().toString();
        return "";
    }

    /** Logs in on the login screen on top, with the seed's account. */
    protected static void logIn(MainActivity a) {
        assertTrue(top(a) instanceof LoginFragment);
        ((EditText) view(a, R.id.username_et)).setText("demo");
        ((EditText) view(a, R.id.password_et)).setText("demo123");
        click(view(a, R.id.user_confirm));
        waitUntil("login", () -> LoginUtils.real() && !(top(a) instanceof LoginFragment));
    }

    /** Types into the open MessageDialog and sends. */
    protected static MessageDialog send(String text) {
        MessageDialog d = (MessageDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.message_edittext)).setText(text);
        click(d.findViewById(R.id.message_textview));
        return d;
    }

    protected static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void collect(View v, List<View> into) {
        if (v.getVisibility() != View.VISIBLE) return;
        into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
        }
    }

    protected static Fragment top(MainActivity a) {
        Stack<String> tags = ReflectionHelpers.getField(a, "pretagList");
        return a.getSupportFragmentManager().findFragmentByTag(tags.peek());
    }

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
        assertEquals("0", ((TextView) view(a, R.id.comment_textnum)).getText().toString());
        ListView comments = view(a, R.id.blank_scroll);
        waitUntil("no comments yet", () -> footer(comments).equals("暂无评论"));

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
        int bold = s.toString().indexOf("互联网");
        assertEquals(Typeface.BOLD, s.getSpans(bold, bold + 1, StyleSpan.class)[0].getStyle());
        assertEquals(3, webs.size());
        assertEquals("http://player.example.com/embed/8", shadowOf(webs.get(0)).getLastLoadedUrl());
        assertTrue(shadowOf(webs.get(1)).getLastLoadData().data.contains(DataConest.HOST + "static/video/10001.mp4"));
        assertTrue(shadowOf(webs.get(2)).getLastLoadData().data.contains(DataConest.HOST + "static/video/10002.mp4"));

        click(image);
        PhotoDialog photo = (PhotoDialog) ShadowDialog.getLatestDialog();
        assertTrue(photo.isShowing());
        assertEquals(List.of(DataConest.HOST + "/static/uploads/p3.png"), ReflectionHelpers.getField(photo, "urls"));
        photo.dismiss();

        WebView video = webs.get(1);
        ViewGroup inline = (ViewGroup) video.getParent();
        Object js = shadowOf(video).getJavascriptInterface("AndroidMain");
        java.lang.reflect.Method isOnline = js.getClass().getMethod("isOnline");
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

    @Test
    public void commentsLoadByPagesAndATapOpensThatThread() {
        MainActivity a = launch(new Intent());
        tapRow(a, "新一代运载火箭首飞成功");
        waitUntil("first page", () -> rowList(a, "火箭评论3") != null);
        ListView list = rowList(a, "火箭评论3");
        assertEquals(-1, position(list, "火箭评论2"));
        list.setSelection(list.getCount() - 2);
        frame();
        waitUntil("older comments", () -> position(list, "火箭评论1") > 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        list.setSelection(list.getCount() - 2);
        frame();
        waitUntil("the end", () -> footer(list).equals("已经到底了"));

        tapRow(a, "火箭评论11");
        assertTrue(top(a) instanceof CommentFragment);
        List<String> thread = texts(a);
        assertTrue(thread.toString(), thread.indexOf("火箭评论11") >= 0 && thread.indexOf("火箭评论11") < thread.indexOf("说得对"));
        click(view(a, R.id.comment_good_image));
        assertEquals("请先登录", toast());
        click(view(a, R.id.comment_message_ed));
        assertTrue(top(a) instanceof LoginFragment);
    }

    @Test
    public void signedInUserPostsACommentAReplyAndLikesIt() {
        MainActivity a = launch(new Intent());
        tapRow(a, "手机App权限该怎么管");
        waitUntil("the article", () -> view(a, R.id.blank_loading) == null);
        click(view(a, R.id.comment_message));
        logIn(a);
        assertTrue(top(a) instanceof ContentFragment);
        assertEquals("写评论", ((TextView) view(a, R.id.comment_message)).getHint().toString());

        click(view(a, R.id.comment_message));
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
}
