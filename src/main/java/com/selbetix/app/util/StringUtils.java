package com.selbetix.app.util;

import com.selbetix.app.mobel.Schema;
import com.selbetix.app.mobel.TouTiao;
import com.selbetix.app.mobel.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * String helpers, plus the items handed from one screen to the next.
 */
public class StringUtils {
    /** The feed item being opened. */
    public static TouTiao toutiao;
    /** The author whose page is being opened. */
    public static User enterUser;
    /** The tag whose page is being opened. */
    public static String tagSearch;
    /** All sections from the server, and the indexes into it that are chosen (someSchema) or were chosen before editing (tmpSchema). */
    public static ArrayList<Schema> allSchema = new ArrayList<>();
    public static Set<Integer> someSchema = new HashSet<>();
    public static Set<Integer> tmpSchema = new HashSet<>();

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * The server's pub_time ("yyyy-MM-dd HH:mm:ss") as time since then; older than a week, or not
     * in that format, it is shown as given.
     */
    public static String dateDiff(String pubTime) {
        Date date;
        try {
            // A new formatter on each call, since SimpleDateFormat keeps state while parsing. The
            // time is read in the device's time zone.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(pubTime);
        } catch (ParseException e) {
            return pubTime;
        }
        // Whole minutes, rounded down. A time in the future gives a negative count and so shows
        // 刚刚.
        long min = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (min < 1) return "刚刚";
        if (min < 60) return min + "分钟前";
        // Example: 90 minutes gives 1小时前, 1439 gives 23小时前, and 3000 gives 2天前.
        if (min < 24 * 60) return min / 60 + "小时前";
        if (min < 7 * 24 * 60) return min / (24 * 60) + "天前";
        // The first ten characters, the yyyy-MM-dd part.
        return pubTime.substring(0, 10);
    }

    /** Reads the whole stream as UTF-8 and closes it; null if reading fails. */
    public static String getStrFromInputSteam(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            in.close();
        } catch (IOException e) {
            CLog.e("read stream " + e);
            return null;
        }
        // Decoded only after the whole stream is read, so a character split across two reads stays
        // intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
