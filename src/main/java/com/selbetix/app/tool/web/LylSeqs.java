/*
 * Finds the style at a text offset among ranges sorted by start, keeping the last hit in i so that
 * rising offsets scan forward from there.
 */
package com.selbetix.app.tool.web;

import java.util.ArrayList;

public class LylSeqs {
    public ArrayList<LylSeq> lylSeqs;
    public int i = 0;

    public LylSeqs(ArrayList<LylSeq> lylSeqs) {
        this.lylSeqs = lylSeqs;
        i = 0;
    }

    public LylStyle findS(int wei) {
        // A binary search runs only when the offset lies before the kept range or i is past the
        // end; null means no later range ends beyond the offset.
        if (i == lylSeqs.size() || wei < lylSeqs.get(i).start)
            i = binarySearchIndex(wei);
        for (int j = i; j < lylSeqs.size(); j++)
            if (wei < lylSeqs.get(j).end) {
                i = j;
                return lylSeqs.get(j).lylStyle;
            }
        return null;
    }

    private int binarySearchIndex(int wei) {
        int lo = 0, hi = lylSeqs.size();

        while (lo < hi && hi - lo > 1) {
            int mid = (lo + hi) / 2;

            if (lylSeqs.get(mid).start <= wei)
                lo = mid;
            else
                hi = mid;
        }
        return lo;
    }
}
