// Stand-in for the QQ open SDK's Tencent: like the SDK, a share hands its parameters to the QQ app
// (package com.tencent.mobileqq) through an activity start.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        activity.startActivity(new Intent("to_fri").setPackage("com.tencent.mobileqq").putExtras(params));
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        activity.startActivity(new Intent("to_qzone").setPackage("com.tencent.mobileqq").putExtras(params));
    }
}
