/*
 * Stand-in for Umeng's analytics SDK (not served, an outside service): keeps what App hands it
 * and sends nothing.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static String appKey;
    public static String channel;

    public static void setLogEnabled(boolean enabled) {
    }

    /**
     * Device type and push secret ignored.
     */
    public static void init(Context context, String key, String channelName, int deviceType, String pushSecret) {
        appKey = key;
        channel = channelName;
    }
}
