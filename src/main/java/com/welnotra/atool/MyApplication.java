package com.welnotra.atool;

import android.app.Application;

import com.umeng.commonsdk.UMConfigure;

/**
 * Analytics starts only when MainActivity calls initUmengSDK, after the user has accepted the
 * privacy policy.
 */
public class MyApplication extends Application {
    private boolean umengInitialized = false;

    public boolean isUmengInitialized() {
        return umengInitialized;
    }

    public void initUmengSDK() {
        UMConfigure.init(this, null, "default", UMConfigure.DEVICE_TYPE_PHONE, null);
        umengInitialized = true;
    }
}
