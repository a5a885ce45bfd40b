package com.welnotra.atool.host;

import android.app.AppOpsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * STAND-IN for the app-op modes of a fresh install, which Robolectric lacks (it allows every op that
 * no test set): an op never set answers the platform's default mode for it, as on a device. So
 * all-files access (op MANAGE_EXTERNAL_STORAGE, default MODE_DEFAULT, after which the ungranted
 * permission decides) stays off until granted, and Environment.isExternalStorageManager() is false.
 * Registered for all tests in robolectric.properties.
 */
@Implements(AppOpsManager.class)
public class AppOpsStandIn extends ShadowAppOpsManager {

    @Implementation
    @Override
    protected int unsafeCheckOpRawNoThrow(int op, int uid, String packageName) {
        Map<?, ?> modes = ReflectionHelpers.getStaticField(ShadowAppOpsManager.class, "appModeMap");
        return modes.containsKey(key(uid, packageName, op)) || modes.containsKey(key(uid, null, op))
                ? super.unsafeCheckOpRawNoThrow(op, uid, packageName) : AppOpsManager.opToDefaultMode(op);
    }

    private static Object key(int uid, String packageName, int op) {
        return ReflectionHelpers.callStaticMethod(ShadowAppOpsManager.class.getClassLoader(),
                ShadowAppOpsManager.class.getName() + "$Key", "create", ClassParameter.from(Integer.class, uid),
                ClassParameter.from(String.class, packageName), ClassParameter.from(Integer.class, op));
    }
}
