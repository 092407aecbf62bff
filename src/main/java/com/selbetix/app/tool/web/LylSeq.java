/*
 * One range of parsed text, start to end, with the style in force over it; it is not useful when
 * empty.
 */
package com.selbetix.app.tool.web;

public class LylSeq {

    public LylStyle lylStyle;
    public int start;
    public int end;

    public LylSeq(LylStyle lylStyle, int now) {
        this.lylStyle = lylStyle;
        this.start = now;
    }

    public boolean useful() {
        return start != end;
    }
}
