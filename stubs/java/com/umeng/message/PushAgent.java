// Stand-in for the Umeng push SDK's PushAgent: keeps the click handler and aliases, no push service.
package com.umeng.message;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PushAgent {
    private static PushAgent instance;
    private UmengNotificationClickHandler clickHandler;
    /** alias type -> alias */
    private final Map<String, String> aliases = new HashMap<String, String>();

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void enable() {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    /** The handler a tapped notification is handed to. */
    public UmengNotificationClickHandler getNotificationClickHandler() {
        return clickHandler;
    }

    public synchronized void setAlias(String alias, String type) {
        aliases.put(type, alias);
    }
}
