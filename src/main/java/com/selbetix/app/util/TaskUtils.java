package com.selbetix.app.util;

import android.os.AsyncTask;

public class TaskUtils {
    /** Runs the task on the shared thread pool rather than the one serial executor. */
    public static void executeAsyncTask(AsyncTask<Object, Object, Object> task) {
        // Tasks started here can run at the same time and finish in any order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
