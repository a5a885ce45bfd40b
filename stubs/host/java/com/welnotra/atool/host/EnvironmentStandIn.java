package com.welnotra.atool.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * STAND-IN for the device's shared storage, which Robolectric puts in a temporary folder per test:
 * here it is /storage/emulated/0 (made on first use), where the code's absolute paths point, for
 * every test and from the first class that reads it. Registered for all tests in
 * robolectric.properties.
 */
@Implements(Environment.class)
public class EnvironmentStandIn extends ShadowEnvironment {

    public static final File ROOT = new File("/storage/emulated/0");

    @Implementation
    protected static File getExternalStorageDirectory() {
        ROOT.mkdirs();
        return ROOT;
    }

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        return type == null ? ROOT : new File(ROOT, type);
    }

    /** The user's storage volumes, which Robolectric leaves empty (isExternalStorageManager() reads the first). */
    @Implements(className = "android.os.Environment$UserEnvironment", isInAndroidSdk = false)
    public static class UserEnvironmentStandIn {

        @Implementation
        protected File[] getExternalDirs() {
            return new File[]{getExternalStorageDirectory()};
        }
    }
}
