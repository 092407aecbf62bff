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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetix.app.activity.MainActivity;
import com.selbetix.app.data.DataConest;
import com.selbetix.app.ui.dialog.PhotoDialog;
import com.selbetix.app.ui.fragment.ContentFragment;
import com.selbetix.app.ui.fragment.WebViewFullFragment;
import com.selbetix.app.ui.view.AlignTextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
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
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTING_INFOS", 0).edit()
                .putStringSet("allset", home).commit();
        App.home = home;
    }

    /** Taps the row of the top list that shows this title, as a finger would. */
    protected static void tapRow(MainActivity a, String title) {
        waitUntil(title, () -> row(a, title) != null);
        View row = row(a, title);
        ListView list = (ListView) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    private static View row(MainActivity a, String title) {
        List<View> all = new ArrayList<>();
        collect(a.getWindow().getDecorView(), all);
        View found = null;
        for (View v : all) {
            if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) {
                for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
                    if (p.getParent() instanceof ListView) {
                        found = p;
                        break;
                    }
                }
            }
        }
        return found;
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
}
