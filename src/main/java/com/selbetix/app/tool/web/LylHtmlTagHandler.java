/*
 * Receives each opening and closing tag while HTML is parsed into styled text, and records two
 * things. It keeps a stack of inherited LylStyle values and cuts the text into LylSeq ranges, each
 * starting wherever a tag opens or closes and carrying the style in force there; getLylSeqs hands
 * them over after parsing. It also writes list bullets and numbers. It turns strike, iframe, video
 * and audio elements into spans: a zero-width marker set at the opening tag is replaced by the
 * real span at the closing one.
 */
package com.selbetix.app.tool.web;

import android.text.Editable;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import com.selbetix.app.util.CLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;

public class LylHtmlTagHandler implements HtmlParser.TagHandler {

    /**
     * The Unicode object replacement character, appended once per iframe, video or audio element
     * so each embed covers a character; LylHtmlView strips it from its preview.
     */
    public static char im = '\uFFFC';
    private int mListItemCount = 0;

    /**
     * Parallel stacks with one entry per open ul or ol: its tag, and the last number written for
     * it.
     */
    private Vector<String> mListParents = new Vector<String>();
    private Vector<Integer> mListCounter = new Vector<Integer>();

    private Stack<LylStyle> styleStack = new Stack<>();
    private LylStyle nowLylStyle;
    private LylSeq nowLylSeq;
    private ArrayList<LylSeq> lylSeqs;

    /**
     * Removes ranges whose start equals end, such as one cut between two adjacent tags, from the
     * live list and wraps that same list, so call it once parsing is done.
     */
    public LylSeqs getLylSeqs() {
        Iterator<LylSeq> it = lylSeqs.iterator();
        while (it.hasNext()) {
            if (!it.next().useful()) it.remove();
        }
        return new LylSeqs(lylSeqs);
    }

    /**
     * The default style is the stack root and a range opens at 0, so text before any tag still has
     * a style.
     */
    public LylHtmlTagHandler() {
        nowLylStyle = new LylStyle();
        styleStack.push(nowLylStyle);
        lylSeqs = new ArrayList<LylSeq>();
        nowLylSeq = new LylSeq(nowLylStyle, 0);
        lylSeqs.add(nowLylSeq);
    }

    @Override
    public boolean handleTag(final boolean opening, final String tag,
                             Editable output, final Attributes attributes) {
            CLog.d(opening + " " + tag + " " + output.length());

            // The child style copies the current one and then applies this tag, e.g. <b> inside
            // <a> gives bold, underlined, link-blue text; the current range ends here and a new
            // one begins.
            if (opening) {
                nowLylStyle = new LylStyle(nowLylStyle);
                nowLylStyle.change(tag, attributes);
                nowLylSeq.end = output.length();
                nowLylSeq = new LylSeq(nowLylStyle, output.length());
                lylSeqs.add(nowLylSeq);
                styleStack.push(nowLylStyle);
            } else {
                // The range ends, and another starts at the same offset under the parent style;
                // getLylSeqs discards it if the next tag follows at once.
                nowLylSeq.end = output.length();
                styleStack.pop();
                if (!styleStack.empty()) nowLylStyle = styleStack.peek();
                nowLylSeq = new LylSeq(nowLylStyle, output.length());
                lylSeqs.add(nowLylSeq);
            }

            if (tag.equals("ul") || tag.equals("ol")) {
                if (opening) {
                    // handle <ul>
                    mListParents.add(mListParents.size(), tag);
                    // Nested ULs add ULs to their parents list.
                    // Seed the bullet count.
                    mListCounter.add(mListCounter.size(), 0);
                } else {
                    mListParents.removeElementAt(mListParents.size() - 1);
                    mListCounter.removeElementAt(mListCounter.size() - 1);
                }
            } else if (tag.equals("li") && opening) {
                handleListTag(output);
            }

            if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
                processStrike(opening, output);
            }

            if (tag.equals("iframe")) {
                processiframe(opening, output, attributes);
            }

            // A source tag inside an audio element that has no src of its own supplies that src;
            // with no open audio marker the source is handled as a video.
            if (tag.equals("source")) {
                Object audio = getLast(output, LylAudio.class);
                if (audio == null) {
                    processVideo(opening, output, attributes);
                } else if (opening && ((LylAudio) audio).getSrc() == null) {
                    int where = output.getSpanStart(audio);
                    output.removeSpan(audio);
                    output.setSpan(new LylAudio(HtmlParser.getValue(attributes, "src")), where, where, Spannable.SPAN_MARK_MARK);
                }
            }

            if (tag.equals("audio")) {
                processAudio(opening, output, attributes);
            }

            return false;
    }

    /**
     * Opening leaves a zero-width marker holding the src. Closing appends one replacement
     * character and spans a copy from the marker to the new end, e.g. a marker at 10 with no inner
     * text gives a span over 10..11, just the new character.
     */
    private void processAudio(boolean opening, Editable output, Attributes attributes) {
        final int len = output.length();
        if (opening) {
            LylAudio lylAudio = new LylAudio(HtmlParser.getValue(attributes, "src"));
            output.setSpan(lylAudio, len, len, Spannable.SPAN_MARK_MARK);
        } else {
            Object obj = getLast(output, LylAudio.class);
            int where = output.getSpanStart(obj);
            output.removeSpan(obj);
            output.append(im);
            output.setSpan(new LylAudio((LylAudio) obj), where, len + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void processVideo(boolean opening, Editable output, Attributes attributes) {
        final int len = output.length();
        if (opening) {
            LylVideo lylVideo = new LylVideo(HtmlParser.getValue(attributes, "src"));
            output.setSpan(lylVideo, len, len, Spannable.SPAN_MARK_MARK);
        } else {
            Object obj = getLast(output, LylVideo.class);
            int where = output.getSpanStart(obj);
            output.removeSpan(obj);
            output.append(im);
            output.setSpan(new LylVideo((LylVideo) obj), where, len + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    /**
     * Swaps the marker for a strikethrough span over the enclosed text; an empty range gets no
     * span.
     */
    private void processStrike(boolean opening, Editable output) {
        final int len = output.length();
        if (opening) {
            output.setSpan(new StrikethroughSpan(), len, len,
                    Spannable.SPAN_MARK_MARK);
        } else {
            Object obj = getLast(output, StrikethroughSpan.class);
            int where = output.getSpanStart(obj);
            output.removeSpan(obj);
            if (where != len) {
                output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Scans spans of the given kind from the array's end and returns the first whose flags are
     * exactly SPAN_MARK_MARK, that is, a marker opened but not yet closed. Finished spans carry
     * SPAN_EXCLUSIVE_EXCLUSIVE and are passed over. Returns null when none matches.
     */
    private Object getLast(Editable text, Class kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        if (objs.length == 0) return null;
        for (int i = objs.length; i > 0; i--) {
            if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK)
                return objs[i - 1];
        }
        return null;
    }

    /**
     * Each item starts on a new line unless output is empty, indented one tab per enclosing list
     * beyond the first. A ul writes a bullet; an ol writes the next number and stores it as the
     * new stack top, e.g. top 2 writes "3. " and leaves 3.
     */
    private void handleListTag(Editable output) {
        if (mListParents.lastElement().equals("ul")) {
            if (output.length() != 0) output.append("\n");
            for (int i = 1; i < mListCounter.size(); i++) output.append("\t");
            output.append("• ");
        } else if (mListParents.lastElement().equals("ol")) {
            mListItemCount = mListCounter.lastElement() + 1; // Set next item number
            if (output.length() != 0) output.append("\n");
            for (int i = 1; i < mListCounter.size(); i++) output.append("\t");
            output.append(mListItemCount + ". ");
            mListCounter.removeElementAt(mListCounter.size() - 1);
            mListCounter.add(mListCounter.size(), mListItemCount);
        }
    }

    private void processiframe(boolean opening, Editable output, Attributes attributes) {
        final int len = output.length();
        if (opening) {
            LylIframe lylIframe = new LylIframe(HtmlParser.getValue(attributes, "src"));
            output.setSpan(lylIframe, len, len, Spannable.SPAN_MARK_MARK);
        } else {
            Object obj = getLast(output, LylIframe.class);
            int where = output.getSpanStart(obj);
            output.removeSpan(obj);
            output.append(im);
            output.setSpan(new LylIframe((LylIframe) obj), where, len + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
