package com.selbetix.app.ui.progress;

import android.graphics.Paint;

/**
 * How SquareProgressBar draws its percentage: alignment, text size in dp, colour and whether a
 * "%" follows the number.
 */
public class PercentStyle {
    final Paint.Align align;
    final float textSize;
    final boolean percentSign;
    /**
     * Opaque black until setTextColor is called. The value is an ARGB int, for example 0xFFFF0000
     * for red.
     */
    int textColor = 0xFF000000;

    public PercentStyle(Paint.Align align, float textSize, boolean percentSign) {
        this.align = align;
        this.textSize = textSize;
        this.percentSign = percentSign;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
