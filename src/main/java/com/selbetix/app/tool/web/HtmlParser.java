package com.selbetix.app.tool.web;

import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Turns article HTML into text with spans. TagSoup (bundled with Android, as android.text.Html
 * uses it) supplies balanced start/end events; every tag goes to the TagHandler first, with its
 * attributes on both calls, and gets the default treatment when the handler returns false:
 * collapsed whitespace, a line break for br and around blocks, and an ImageSpan over U+FFFC for
 * img.
 */
public class HtmlParser extends DefaultHandler {

    public interface TagHandler {
        boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes);
    }

    private static final HTMLSchema schema = new HTMLSchema();

    private final SpannableStringBuilder out = new SpannableStringBuilder();
    private final TagHandler handler;
    /**
     * Each start pushes its attributes and each end pops them, so the handler gets the opening
     * tag's attributes on the closing call too. This relies on TagSoup always balancing start and
     * end events.
     */
    private final Deque<Attributes> open = new ArrayDeque<>();

    private HtmlParser(TagHandler handler) {
        this.handler = handler;
    }

    public static Spanned buildSpannedText(String html, TagHandler handler) {
        HtmlParser p = new HtmlParser(handler);
        Parser parser = new Parser();
        try {
            parser.setProperty(Parser.schemaProperty, schema);
            parser.setContentHandler(p);
            parser.parse(new InputSource(new StringReader(html)));
        } catch (Exception e) {
            // StringReader does no I/O and TagSoup accepts any markup
            throw new RuntimeException(e);
        }
        return p.out;
    }

    /** The attribute's value, or null when the tag has none. */
    public static String getValue(Attributes attributes, String name) {
        return attributes.getValue("", name);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String tag = localName.toLowerCase(Locale.ROOT);
        // SAX attributes are only valid during the callback, so a copy is kept for the matching
        // end call.
        Attributes copy = new AttributesImpl(attributes);
        open.push(copy);
        if (handler.handleTag(true, tag, out, copy)) return;
        if (tag.equals("br")) {
            out.append('\n');
        } else if (tag.equals("img")) {
            int len = out.length();
            out.append('\uFFFC');
            // A transparent placeholder drawable stands in for the picture. The span carries src
            // as its source, which is null when the tag has none.
            out.setSpan(new ImageSpan(new ColorDrawable(0), getValue(copy, "src")),
                    len, len + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (isBlock(tag)) {
            newLine();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String tag = localName.toLowerCase(Locale.ROOT);
        if (handler.handleTag(false, tag, out, open.pop())) return;
        // Lists get a line break only after them, not before.
        if (isBlock(tag) || tag.equals("ul") || tag.equals("ol")) newLine();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
                int len = out.length();
                // A run of spaces, tabs and line breaks becomes at most one space, and none at the
                // start or after a line break. For example, "a \n  b" gives "a b".
                if (len > 0 && out.charAt(len - 1) != ' ' && out.charAt(len - 1) != '\n') out.append(' ');
            } else {
                out.append(c);
            }
        }
    }

    private static boolean isBlock(String tag) {
        return tag.equals("p") || tag.equals("div") || tag.equals("blockquote")
                || (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6');
    }

    private void newLine() {
        int len = out.length();
        // A break is added only after some text and never twice in a row, so nested blocks give
        // one line break.
        if (len > 0 && out.charAt(len - 1) != '\n') out.append('\n');
    }
}
