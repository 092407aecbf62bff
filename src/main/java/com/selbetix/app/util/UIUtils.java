package com.selbetix.app.util;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class UIUtils {
    /** Colours the status bar (Lollipop and later; older systems keep theirs). */
    public static void changeSystemBarTintColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists from API 21 and only has an effect while this flag is set.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Called by the list screens when a load ends. Nothing in the app runs a shared loading
     * animation (each screen's SwipeRefreshLayout is stopped by the screen itself), so there is
     * nothing to stop here.
     */
    public static void stopAnima() {
    }
}
