package com.welnotra.atool.Utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * AppUpdate's signature check: the SHA-1 of the release signer, whether a failed check ends the
 * app, and the record of a failure in the Buglog folder (listed in Settings as 软件日志).
 */
public class CrashLogger {
    private static final String TAG = "CrashLogger";
    private static final String BUILTIN_SHA1 = "896847fe101fd1fe8cadae7d9af9c84df993db13";
    private static final String BUGLOG_DIR = "/storage/emulated/0/welnotra/ATool/Buglog";
    private static final String CRASH_LOG = "crash_log.txt";

    public static String getBuiltinSHA1() {
        return BUILTIN_SHA1;
    }

    public static boolean isSignatureCrashEnabled() {
        return true;
    }

    /**
     * Appends one line for the failed check; AppUpdate ends the process after it returns.
     */
    public static void triggerSignatureCrash() {
        Log.e(TAG, "签名校验失败");
        File dir = new File(BUGLOG_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "无法创建日志目录: " + BUGLOG_DIR);
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (Writer w = new OutputStreamWriter(
                new FileOutputStream(new File(dir, CRASH_LOG), true), StandardCharsets.UTF_8)) {
            w.write(time + " 签名校验失败，应用退出\n");
        } catch (Exception e) {
            Log.e(TAG, "写入日志失败", e);
        }
    }
}
