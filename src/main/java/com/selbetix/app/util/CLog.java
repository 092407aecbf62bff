package com.selbetix.app.util;

import android.util.Log;

/**
 * App log under one tag; callers pass strings, numbers and editables alike.
 */
public class CLog {
    private static final String TAG = "selbetix";

    /**
     * String.valueOf turns null into "null", so a null message still logs.
     */
    public static void d(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(Object msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(Object msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
