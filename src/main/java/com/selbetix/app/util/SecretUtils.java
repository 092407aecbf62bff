package com.selbetix.app.util;

public class SecretUtils {
    /** Query string of the video host's playurl for one video: JSON answer, mp4 stream. */
    public static String getUrl(String cid) {
        return "cid=" + cid + "&quality=1&otype=json&type=mp4";
    }
}
