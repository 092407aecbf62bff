package com.selbetix.app.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.selbetix.app.tool.web.LylSeqs;
import com.selbetix.app.tool.web.LylStyle;

/**
 * A text block of an article. The text set on it is the part of the parsed HTML that begins at
 * start; each character gets the style (bold/italic, colour, underline, strike) that lylSeqs
 * records for its position in the whole HTML text.
 */
public class AlignTextView extends TextView {
    private final LylSeqs seqs;
    private final int start;

    public AlignTextView(Context context, LylSeqs seqs, int start) {
        super(context);
        this.seqs = seqs;
        this.start = start;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's own constructor sets text before the fields are assigned.
        if (seqs == null || text == null) {
            super.setText(text, type);
            return;
        }
        SpannableString styled = new SpannableString(text);
        int runStart = 0;
        LylStyle run = null;
        // Runs to length inclusive so the last run is applied when the loop ends.
        for (int i = 0; i <= text.length(); i++) {
            LylStyle style = i < text.length() ? seqs.findS(start + i) : null;
            // Styles are compared by identity. Neighbouring characters share spans only when findS
            // returns the very same object.
            if (i == text.length() || style != run) {
                // A run whose style is null gets no spans.
                if (run != null) apply(styled, run, runStart, i);
                run = style;
                runStart = i;
            }
        }
        super.setText(styled, BufferType.SPANNABLE);
    }

    /**
     * Exclusive spans, so text inserted at a run's edge does not take the run's style.
     */
    private static void apply(SpannableString text, LylStyle style, int from, int to) {
        int flags = style.toFlags();
        text.setSpan(new ForegroundColorSpan(style.color), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(style.toTypeface()), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if ((flags & Paint.UNDERLINE_TEXT_FLAG) != 0)
            text.setSpan(new UnderlineSpan(), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if ((flags & Paint.STRIKE_THRU_TEXT_FLAG) != 0)
            text.setSpan(new StrikethroughSpan(), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
