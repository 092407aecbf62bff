/*
 * Tests two areas. The first is LoginUtils' sign-in state and user lists: stored, cleared and read
 * back after a simulated restart, plus the toggles and the search history. The second is
 * HtmlParser with LylHtmlTagHandler, which turns article HTML into Spanned text and keeps a
 * LylStyle run for each stretch of text, looked up by text offset through findS. restart clears
 * the statics and calls App.workShare, so any value asserted after it must have come from storage.
 */
package com.selbetix.app;

import android.text.Spanned;
import android.text.style.ImageSpan;

import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.mobel.User;
import com.selbetix.app.tool.web.HtmlParser;
import com.selbetix.app.tool.web.LylHtmlTagHandler;
import com.selbetix.app.tool.web.LylIframe;
import com.selbetix.app.tool.web.LylSeqs;
import com.selbetix.app.tool.web.LylStyle;
import com.selbetix.app.util.LoginUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The sign-in state and the user's lists (LoginUtils), and the article HTML that LylHtmlView lays out. */
public class LoginAndHtmlTest extends AppTest {

    /**
     * Only pub_mktime is set because that is the key getLove checks, as the toggle test shows with
     * item(6) and getLove(6).
     */
    private static TouTiao item(int mktime) {
        TouTiao t = new TouTiao();
        t.setPub_mktime(mktime);
        return t;
    }

    /**
     * Only the id is set, because getLike looks users up by it.
     */
    private static User user(int id) {
        User u = new User();
        u.setUser_id(id);
        return u;
    }

    /** Forgets the statics and runs App's own settings read, as a new process start does. */
    private static void restart() {
        // The statics go back to their signed-out values before workShare, so a passing assertion
        // shows a value was stored and not just left in memory.
        LoginUtils.userId = -1;
        LoginUtils.token = LoginUtils.image = LoginUtils.name = null;
        ((App) RuntimeEnvironment.getApplication()).workShare();
    }

    @Test
    public void signInAndListsSurviveRestartAndSignOutToo() {
        LoginUtils.settingUser(9, "tok9");
        LoginUtils.settingImage("/static/a.png", "demo");
        LoginUtils.settingUserLikeLove(new ArrayList<>(Arrays.asList(item(50))),
                new ArrayList<>(Arrays.asList(user(3))), new ArrayList<>(Arrays.asList("科技")),
                new ArrayList<>(Arrays.asList(11)));
        restart();
        assertTrue(LoginUtils.real());
        assertEquals(Arrays.asList("tok9", "/static/a.png", "demo"),
                Arrays.asList(LoginUtils.token, LoginUtils.image, LoginUtils.name));
        assertTrue(LoginUtils.getLove(50) && LoginUtils.getLike(3) && LoginUtils.getTag("科技".hashCode())
                && LoginUtils.haveComment(11));
        // The interest request built from the stored lists carries the liked user's id.
        assertEquals(Arrays.asList(3), LoginUtils.getInter().user_list);

        // Signing out with -1 and null is also stored: after the restart the user is not real and
        // the token reads back as an empty string.
        LoginUtils.settingUser(-1, null);
        restart();
        assertFalse(LoginUtils.real());
        assertEquals("", LoginUtils.token);
    }

    @Test
    public void likeCollectAndTagTogglesAnswerTheGetters() {
        LoginUtils.setLike(user(5));
        LoginUtils.setLove(item(6));
        LoginUtils.setTag("体育");
        assertTrue(LoginUtils.getLike(5) && LoginUtils.getLove(6) && LoginUtils.getTag("体育".hashCode()));
        // The id lists are separate, so 5 is only a liked user and 6 only a collected item.
        assertFalse(LoginUtils.getLove(5) || LoginUtils.getLike(6));

        LoginUtils.delLike(user(5));
        LoginUtils.delLove(item(6));
        LoginUtils.delTag("体育");
        assertFalse(LoginUtils.getLike(5) || LoginUtils.getLove(6) || LoginUtils.getTag("体育".hashCode()));
    }

    @Test
    public void searchHistoryKeepsNewestTermsOnce() {
        // Clears first, so the test starts empty whatever earlier code stored.
        LoginUtils.deleteSearch();
        LoginUtils.enterSearch("a");
        LoginUtils.enterSearch("b");
        // Entering a known term again moves it to the front and does not add it twice.
        LoginUtils.enterSearch("a");
        assertEquals(Arrays.asList("a", "b"), LoginUtils.getSearch());
        // After these, 14 different terms have been entered: a, b and w0 to w11. Only the 11
        // newest stay, w11 down to w1, so w0, a and b drop out.
        for (int i = 0; i < 12; i++) LoginUtils.enterSearch("w" + i);
        assertEquals(11, LoginUtils.getSearch().size());
        assertEquals("w11", LoginUtils.getSearch().get(0));
        assertEquals("w1", LoginUtils.getSearch().get(10));
        LoginUtils.deleteSearch();
        assertTrue(LoginUtils.getSearch().isEmpty());
    }

    @Test
    public void articleHtmlGivesStyledRunsAndSpans() {
        LylHtmlTagHandler handler = new LylHtmlTagHandler();
        Spanned s = HtmlParser.buildSpannedText("<p>Plain <b>Bold</b> and <a href=\"/x\">Link</a></p>"
                + "<ul><li>one</li><li>two</li></ul><p><img src=\"/static/p.png\"></p>"
                + "<iframe src=\"http://v.example/embed/1\"></iframe><p>End</p>", handler);
        LylSeqs seqs = handler.getLylSeqs();
        String text = s.toString();

        // findS returns the style in force at a text offset, so each word's first character
        // identifies its run.
        LylStyle plain = seqs.findS(text.indexOf("Plain"));
        LylStyle bold = seqs.findS(text.indexOf("Bold"));
        LylStyle link = seqs.findS(text.indexOf("Link"));
        assertFalse(plain.b || plain.xia);
        assertTrue(bold.b);
        assertFalse(bold.xia);
        assertTrue(link.xia);
        // A link is underlined and gets its own colour; the bold run is not underlined.
        assertEquals(0xFF337AB7, link.color);
        assertFalse(seqs.findS(text.indexOf("End")).b);
        // Each li item starts a new line prefixed with a bullet.
        assertTrue(text, text.contains("• one\n• two"));

        ImageSpan[] images = s.getSpans(0, s.length(), ImageSpan.class);
        assertEquals(1, images.length);
        // The image span keeps the src exactly as written, without adding a host.
        assertEquals("/static/p.png", images[0].getSource());
        LylIframe[] frames = s.getSpans(0, s.length(), LylIframe.class);
        assertEquals(1, frames.length);
        assertEquals("http://v.example/embed/1", frames[0].getSrc());
        // The iframe span ends on the handler's im character, which holds the embed's place in the
        // text.
        assertEquals(LylHtmlTagHandler.im, s.charAt(s.getSpanEnd(frames[0]) - 1));
        // Spans keep document order: the image comes before the iframe.
        assertTrue(s.getSpanStart(images[0]) < s.getSpanStart(frames[0]));
    }

    @Test
    public void styleColourIsTheTextsInLongOrShortHex() {
        LylHtmlTagHandler handler = new LylHtmlTagHandler();
        String text = HtmlParser.buildSpannedText("<p><span style=\"background-color: #eeeeee; color: #00ff00\">Green</span>"
                + " <span style=\"color: #f00\">Red</span></p>", handler).toString();
        LylSeqs seqs = handler.getLylSeqs();
        // Only the color property sets the run's colour; background-color is ignored. The short
        // #f00 expands to FF0000 with full alpha.
        assertEquals(0xFF00FF00, seqs.findS(text.indexOf("Green")).color);
        assertEquals(0xFFFF0000, seqs.findS(text.indexOf("Red")).color);
    }
}
