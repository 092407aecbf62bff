package com.selbetix.app.util;

import com.selbetix.app.data.DataConest;

/**
 * Small pages for the audio and video players inside articles. They are loaded with loadData, so
 * they avoid '#' and '%' and give the media an absolute address.
 */
public class ScriptUtils {
    private static final String HEAD = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>"
            + "html,body{margin:0}audio,video{display:block;width:100vw;height:100vh}video{background:black}"
            + ".x-fullscreen{position:absolute;right:8px;top:8px;padding:4px 8px;color:white;background:rgba(0,0,0,0.5)}"
            + "</style></head><body>";

    public static String audioScript(String src) {
        return HEAD + "<audio controls preload=\"none\" src=\"" + attr(src) + "\"></audio></body></html>";
    }

    /** The full-screen control asks the app (window.AndroidMain) to toggle full screen. */
    public static String videoScript(String src) {
        return HEAD + "<video controls preload=\"none\" src=\"" + attr(src) + "\"></video>"
                + "<div class=\"x-fullscreen\" onclick=\"window.AndroidMain.isOnline()\">全屏</div></body></html>";
    }

    private static String attr(String src) {
        if (src.startsWith("//")) src = "http:" + src;
        else if (src.startsWith("/")) src = DataConest.HOST + src.substring(1);
        return src.replace("&", "&amp;").replace("\"", "&quot;");
    }
}
