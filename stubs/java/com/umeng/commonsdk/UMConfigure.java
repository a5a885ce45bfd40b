package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng SDK's UMConfigure, which no registry serves: init only records that analytics
 * has been started (MobclickAgent logs nothing before that).
 */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    private static volatile boolean initialized;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        initialized = true;
        Log.i("UMConfigure", "analytics started, channel " + channel);
    }

    public static boolean isInit() {
        return initialized;
    }
}
