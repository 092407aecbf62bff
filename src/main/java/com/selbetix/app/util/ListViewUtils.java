/*
 * Scrolls a ListView smoothly back to its first row.
 */
package com.selbetix.app.util;

import android.widget.ListView;

public class ListViewUtils {
    public static void smoothScrollListViewToTop(ListView listView) {
        listView.smoothScrollToPosition(0);
    }
}
