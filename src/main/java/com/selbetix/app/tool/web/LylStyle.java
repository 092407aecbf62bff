/*
 * Holds the style inherited through nested HTML tags: a colour plus bold, italic, underline and
 * strike flags. A child copies its parent, then change applies the tag and any inline text colour.
 * toTypeface and toFlags turn the flags into Typeface style and Paint flag values.
 */
package com.selbetix.app.tool.web;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.xml.sax.Attributes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LylStyle {
    /** A text colour in six- or three-digit hex; background-color is not one. */
    private static final Pattern COLOR_HEX = Pattern.compile("(?<!-)color: #([0-9a-fA-F]{6}|[0-9a-fA-F]{3})");
    public int color;
    public boolean b;
    public boolean i;
    public boolean xia;
    public boolean zhong;
    public LylStyle(LylStyle parent) {
        color=parent.color;
        b = parent.b;
        i = parent.i;
        xia = parent.xia;
        zhong = parent.zhong;
    }

    /**
     * The default colour matches the grey LylHtmlView sets on its text views.
     */
    public LylStyle() {
        color = 0xFF555555;
        b = false;
        i = false;
        xia = false;
        zhong = false;
    }

    public void change(String tag, Attributes attributes) {
        if (tag.equals("b")||tag.equals("strong")) {
            b = true;
        }
        if (tag.equals("i")) {
            i = true;
        }
        if (tag.equals("a")) {
            xia = true;
            color = 0xFF337AB7;
        }
        if (tag.equals("strike") || tag.equals("s")) {
            zhong = true;
        }

        // The first colour match wins, and it needs exactly one space after the colon. A
        // three-digit code has each digit doubled, so "#f80" becomes "ff8800", and adding full
        // alpha gives 0xFFFF8800.
        String styleValue = HtmlParser.getValue(attributes, "style");
        if (styleValue != null) {
            Matcher colorHex = COLOR_HEX.matcher(styleValue);
            if (colorHex.find()) {
                String hex = colorHex.group(1);
                if (hex.length() == 3) hex = hex.replaceAll("(.)", "$1$1");
                color = 0xFF000000 +
                        Integer.valueOf(hex, 16);
            }
        }
    }

    public int toTypeface() {
        return b ? (i ? Typeface.BOLD_ITALIC : Typeface.BOLD)
                : (i ? Typeface.ITALIC : Typeface.NORMAL);
    }

    public int toFlags() {
        int flag=0;
        if (xia) flag |= Paint.UNDERLINE_TEXT_FLAG;
        // Strike also turns on anti-aliasing, which underline alone does not.
        if (zhong) flag |= Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        return flag;
    }
}
