// Stand-in for the Umeng push SDK's UmengNotificationClickHandler.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    /** Called for a tapped notification whose action is custom. */
    public void dealWithCustomAction(Context context, UMessage msg) {
    }
}
