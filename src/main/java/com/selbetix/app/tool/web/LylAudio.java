/*
 * Records an audio element's source as a span in parsed text; the copy constructor builds a fresh
 * span with the same source.
 */
package com.selbetix.app.tool.web;

public class LylAudio {
    @Override
    public String toString() {
        return "LylAudio " + src;
    }

    private String src;
    public LylAudio(String src) {
        this.src = src;
    }

    public String getSrc() {
        return src;
    }


    public LylAudio(LylAudio obj) {
        this.src = obj.src;
    }
}
