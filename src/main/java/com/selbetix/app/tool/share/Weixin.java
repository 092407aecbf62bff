/*
 * Checks whether WeChat is installed and hands it a plain-text share through an ACTION_SEND
 * intent. getInstance keeps one object per process but rebinds it on every call to the activity
 * passed in. wechatShare joins the title, description and url with newlines and uses flag to
 * choose a chat or Moments.
 */
package com.selbetix.app.tool.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.selbetix.app.activity.MainActivity;

/**
 * WeChat share without its SDK: hands a text share to the installed WeChat app through Android's
 * own ACTION_SEND.
 */
public class Weixin {
    private static final String PACKAGE = "com.tencent.mm";
    private static Weixin instance = null;
    MainActivity activity;

    public static boolean isWeixinAvilible(Context context) {
        try {
            // Throws NameNotFoundException when WeChat is not installed, which becomes false.
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Weixin getInstance(MainActivity activity) {
        if (instance == null) {
            synchronized (Weixin.class) {
                if (instance == null) {
                    instance = new Weixin(activity);
                }
            }
        }
        // Set outside the lock on every call, so wechatShare starts its intent from the newest
        // activity.
        instance.activity = activity;
        return instance;
    }

    private Weixin(MainActivity activity) {
        this.activity = activity;
    }

    /** flag 0 sends to a chat, 1 to Moments. */
    public void wechatShare(int flag, ShareObject shareObject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareObject.title);
        // For example, title "A", dec "B" and url "u" give the text "A\nB\nu".
        intent.putExtra(Intent.EXTRA_TEXT, shareObject.title + "\n" + shareObject.dec + "\n" + shareObject.url);
        if (flag == 1) {
            // Flag 1 targets WeChat's Moments activity by explicit component.
            intent.setComponent(new ComponentName(PACKAGE, "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
        } else {
            // Any flag other than 1, not only 0, limits the intent to the package and lets WeChat
            // offer its own chat picker.
            intent.setPackage(PACKAGE);
        }
        // called from a worker thread
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
