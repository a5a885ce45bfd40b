package com.welnotra.atool.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.TestSupport;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Shared by the settings tests: the config they start from, dialogs, the main looper run without its clock. */
final class SettingsSupport {

    /**
     * The folder that every path in DEFAULT_CONFIG starts from.
     */
    static final File ROOT = new File("/storage/emulated/0/welnotra/ATool");
    /** The config that InitPermissions writes on the first start. */
    static final String DEFAULT_CONFIG = "{\"lastSortType\":1,\"AppUpdate\":1,\"DataFilter\":0,\"AudioListFilter\":0,"
            + "\"AudioType\":[\"/storage/emulated/0/welnotra/ATool/Project\"],\"VideoListFilter\":0,"
            + "\"VideoType\":[\"/storage/emulated/0/welnotra/ATool/Project\"],\"ImageListFilter\":0,"
            + "\"ImageType\":[\"/storage/emulated/0/welnotra/ATool/Project\"],\"AutomaticUpdate\":0,"
            + "\"ProjectCatalogue\":\"/storage/emulated/0/welnotra/ATool/Project\","
            + "\"UserfileCatalogue\":\"/storage/emulated/0/welnotra/ATool/Userfile\",\"Memory\":0}";

    /**
     * One slot only: a second useConfig before restoreConfig overwrites it with the config the
     * first call wrote, so restoreConfig puts back that one rather than the original.
     */
    private static byte[] savedConfig;

    private SettingsSupport() {
    }

    /** Keeps the config that was there (other tests share it) and writes the given one. */
    static void useConfig(String json) throws Exception {
        savedConfig = TestSupport.saveConfig();
        TestSupport.writeConfig(json);
    }

    static void restoreConfig() {
        TestSupport.restoreConfig(savedConfig);
    }

    static JSONObject config() throws Exception {
        // Read as UTF-8. Throws if the file on disk is not a JSON object.
        return new JSONObject(new String(Files.readAllBytes(TestSupport.CONFIG.toPath()), StandardCharsets.UTF_8));
    }

    static AlertDialog latestAlert() {
        // Null when no dialog has been shown yet. Fails with a cast error if the latest dialog is
        // not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Every text shown in the dialog's window, one per line. */
    static String allText(Dialog dialog) {
        return TestSupport.text(dialog.getWindow().getDecorView());
    }

    /** Runs what is due on the main looper, without moving its clock. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (without moving its clock) until the condition holds; threads post there. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        TestSupport.runLooperUntil(1000, condition);
    }
}
