/*
 * Records an iframe's source URL as a span in parsed text; the copy constructor builds a fresh
 * span with the same source.
 */
package com.selbetix.app.tool.web;

public class LylIframe {
    @Override
    public String toString() {
        return "LylIframe " + src;
    }

    private String src;
    public LylIframe(String src) {
        this.src = src;
    }

    public String getSrc() {
        return src;
    }


    public LylIframe(LylIframe obj) {
        this.src = obj.src;
    }
}
