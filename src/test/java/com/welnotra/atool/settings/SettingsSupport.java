package com.welnotra.atool.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welnotra.atool.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Shared by the settings tests: the config file under the storage root, a host activity, waiting. */
final class SettingsSupport {

    static final File ROOT = new File("/storage/emulated/0/welnotra/ATool");
    static final File CONFIG = new File(ROOT, "config_type.json");
    /** The config that InitPermissions writes on the first start. */
    static final String DEFAULT_CONFIG = "{\"lastSortType\":1,\"AppUpdate\":1,\"DataFilter\":0,\"AudioListFilter\":0,"
            + "\"AudioType\":[\"/storage/emulated/0/welnotra/ATool/Project\"],\"VideoListFilter\":0,"
            + "\"VideoType\":[\"/storage/emulated/0/welnotra/ATool/Project\"],\"ImageListFilter\":0,"
            + "\"ImageType\":[\"/storage/emulated/0/welnotra/ATool/Project\"],\"AutomaticUpdate\":0,"
            + "\"ProjectCatalogue\":\"/storage/emulated/0/welnotra/ATool/Project\","
            + "\"UserfileCatalogue\":\"/storage/emulated/0/welnotra/ATool/Userfile\",\"Memory\":0}";

    private static byte[] savedConfig;

    private SettingsSupport() {
    }

    /** Keeps the config that was there (other tests share it) and writes the given one. */
    static void useConfig(String json) throws Exception {
        savedConfig = CONFIG.exists() ? Files.readAllBytes(CONFIG.toPath()) : null;
        writeConfig(json);
    }

    static void restoreConfig() throws Exception {
        if (savedConfig != null) {
            Files.write(CONFIG.toPath(), savedConfig);
        } else {
            Files.deleteIfExists(CONFIG.toPath());
        }
    }

    static void writeConfig(String json) throws Exception {
        ROOT.mkdirs();
        Files.write(CONFIG.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject config() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(CONFIG.toPath()), StandardCharsets.UTF_8));
    }

    static ActivityController<AppCompatActivity> host() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme_Indigo);
        return controller.setup();
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Every text shown in the dialog's window, one per line. */
    static String allText(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectText(View view, StringBuilder sb) {
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (without moving its clock) until the condition holds; threads post there. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            idle();
            Thread.sleep(20);
        }
    }
}
