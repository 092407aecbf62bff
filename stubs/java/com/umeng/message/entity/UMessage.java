// Stand-in for the Umeng push SDK's UMessage (a received push message).
package com.umeng.message.entity;

import java.util.HashMap;
import java.util.Map;

public class UMessage {
    public Map<String, String> extra = new HashMap<String, String>();
    public String custom;
}
