/*
 * Shares a ShareObject to QQ or Qzone through the Tencent SDK, using one process-wide instance.
 * getInstance creates the SDK client once from the app id and the activity's application. On every
 * call it stores the given activity, which both share methods pass to the SDK as the activity that
 * launches the share. Both methods copy the title, description, target link and image into a
 * Bundle, and do nothing when the SDK client is null.
 */
package com.selbetix.app.tool.share;

import android.os.Bundle;

import com.tencent.tauth.Tencent;
import com.selbetix.app.activity.MainActivity;

import java.util.ArrayList;

public class Tecent {
    private static Tecent instance = null;
    private String TX_APP_ID = "YOUR_QQ_APP_ID";
    MainActivity activity;

    public static Tecent getInstance(MainActivity activity) {
        if (instance == null) {
            synchronized (Weixin.class) {
                if (instance == null) {
                    instance = new Tecent(activity);
                }
            }
        }
        // Rebinding on every call, not only at creation, makes shares launch from the activity
        // most recently passed in.
        instance.activity = activity;
        return instance;
    }

    private Tecent(MainActivity activity) {
        mTencent = Tencent.createInstance(TX_APP_ID, activity.getApplication());
        this.activity = activity;
    }

    Tencent mTencent;

    public void shareQQ(ShareObject shareObject) {
        if (mTencent != null) {
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", shareObject.title);
            params.putString("summary", shareObject.dec);
            params.putString("targetUrl", shareObject.url);
            params.putString("imageUrl", shareObject.urlImage);
            params.putString("appName", "\u4e00\u74e2");
            mTencent.shareToQQ(activity, params, null);
        }
    }

    public void shareQQZ(ShareObject shareObject) {
        if (mTencent != null) {
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", shareObject.title);
            params.putString("summary", shareObject.dec);
            params.putString("targetUrl", shareObject.url);
            params.putString("appName", "\u4e00\u74e2");
            ArrayList<String> imageUrls = new ArrayList<String>();
            imageUrls.add(shareObject.urlImage);
            // Qzone takes the image as a string list, so the single urlImage is wrapped here,
            // while the QQ call above passes a plain string.
            params.putStringArrayList("imageUrl", imageUrls);
            mTencent.shareToQzone(activity, params, null);
        }
    }
}
