package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK's MobclickAgent, which no registry serves. Instead of sending
 * events to a server it writes them to the log, and only once UMConfigure.init has run.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId) {
        if (com.umeng.commonsdk.UMConfigure.isInit()) {
            Log.i(TAG, "event " + eventId + " from " + context.getClass().getSimpleName());
        }
    }

    public static void onResume(Context context) {
        if (com.umeng.commonsdk.UMConfigure.isInit()) {
            Log.i(TAG, "resume " + context.getClass().getSimpleName());
        }
    }

    public static void onPause(Context context) {
        if (com.umeng.commonsdk.UMConfigure.isInit()) {
            Log.i(TAG, "pause " + context.getClass().getSimpleName());
        }
    }
}
