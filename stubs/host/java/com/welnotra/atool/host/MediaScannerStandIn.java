package com.welnotra.atool.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the device's media scanner, which Robolectric lacks (its shadow only records paths):
 * each scanned file gets its row in {@link MediaStoreStandIn}, a vanished file loses it, and the
 * listener hears the row's Uri. Registered for all tests in robolectric.properties.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   OnScanCompletedListener callback) {
        for (int i = 0; paths != null && i < paths.length; i++) {
            // As on Android 10 and later, the callers' mime types are not used: the file's name decides.
            android.net.Uri uri = MediaStoreStandIn.scan(context, paths[i], null);
            if (callback != null) callback.onScanCompleted(paths[i], uri);
        }
    }
}
