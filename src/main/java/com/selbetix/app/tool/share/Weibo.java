/*
 * Checks whether the Weibo app is installed and hands it a plain-text share through an ACTION_SEND
 * intent. getInstance keeps one object per process but rebinds it on every call to the activity
 * passed in, so share starts its intent from the latest caller. The shared text is the title,
 * description and url joined by spaces.
 */
package com.selbetix.app.tool.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.selbetix.app.activity.MainActivity;

/**
 * Weibo share without its SDK: hands a text share to the installed Weibo app through Android's own
 * ACTION_SEND.
 */
public class Weibo {
    private static final String PACKAGE = "com.sina.weibo";
    private static Weibo instance = null;
    MainActivity activity;

    public static boolean isWeiboAvilible(Context context) {
        try {
            // Throws NameNotFoundException when the package is not installed, which becomes false.
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Weibo getInstance(MainActivity activity) {
        if (instance == null) {
            synchronized (Weibo.class) {
                if (instance == null) {
                    instance = new Weibo(activity);
                }
            }
        }
        // Set outside the lock on every call, so the newest activity replaces the earlier one.
        instance.activity = activity;
        return instance;
    }

    private Weibo(MainActivity activity) {
        this.activity = activity;
    }

    public void share(ShareObject shareObject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Limits the intent to the Weibo app. If that app is missing, startActivity throws
        // ActivityNotFoundException, so isWeiboAvilible is the check to make first.
        intent.setPackage(PACKAGE);
        intent.putExtra(Intent.EXTRA_SUBJECT, shareObject.title);
        intent.putExtra(Intent.EXTRA_TEXT, shareObject.title + " " + shareObject.dec + " " + shareObject.url);
        // called from a worker thread
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
