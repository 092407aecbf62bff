/*
 * Records a video element's source as a span in parsed text; the copy constructor builds a fresh
 * span with the same source.
 */
package com.selbetix.app.tool.web;

public class LylVideo {
    public String toString() {
        return "LylVideo " + src;
    }

    private String src;

    public LylVideo(String src) {
        this.src = src;
    }

    public String getSrc() {
        return src;
    }


    public LylVideo(LylVideo obj) {
        this.src = obj.src;
    }
}
