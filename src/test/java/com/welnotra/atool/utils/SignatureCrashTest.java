package com.welnotra.atool.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;

import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.Utils.AppUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * This build's signer is not the built-in one, so the check fails and records it in Buglog. The
 * exit that AppUpdate then posts to the main looper never runs here: the test never advances
 * that looper's clock, and Robolectric drops pending messages after the test.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureCrashTest {
    private static final File LOG = new File("/storage/emulated/0/welnotra/ATool/Buglog/crash_log.txt");

    @Test
    public void mismatchedSignerIsRecorded() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        PackageInfo info = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        // Three bytes that cannot equal the built-in signer.
        info.signatures = new Signature[]{new Signature(new byte[]{0x30, 0x01, 0x02})};
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the check runs without a connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Earlier tests may already have written to the log, so count its lines rather than expect
        // it empty.
        int before = lines();

        AppUpdate.performSignatureVerification(ctx, false, null);

        // The record may be written off this thread, so poll for up to 10 s for a new line.
        long end = System.currentTimeMillis() + 10000;
        while (lines() == before && System.currentTimeMillis() < end) Thread.sleep(20);
        // Exactly one line is added per failed check.
        assertEquals(before + 1, lines());
        List<String> all = Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8);
        assertTrue(all.get(all.size() - 1).contains("签名校验失败"));
    }

    private static int lines() throws Exception {
        // A log that does not exist yet counts as 0 lines.
        return LOG.exists() ? Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8).size() : 0;
    }
}
