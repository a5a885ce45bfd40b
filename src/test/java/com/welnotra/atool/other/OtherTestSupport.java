package com.welnotra.atool.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.welnotra.atool.R;
import com.welnotra.atool.host.Host;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Helpers for the Other/Edit tab tests: the config pointed at the test's own project and API config
 * folders (restored afterwards), a host activity, waiting on the main looper, ffmpeg/ffprobe.
 */
final class OtherTestSupport {
    private static final File CONFIG = new File("/storage/emulated/0/welnotra/ATool/config_type.json");

    final File project;
    final File userfile;
    private final byte[] savedConfig;

    /** Sets up the host and points ProjectCatalogue and UserfileCatalogue into root. */
    OtherTestSupport(File root) throws Exception {
        Host.setUp();
        project = new File(root, "Project");
        userfile = new File(root, "Userfile");
        userfile.mkdirs();
        CONFIG.getParentFile().mkdirs();
        savedConfig = CONFIG.exists() ? Files.readAllBytes(CONFIG.toPath()) : null;
        JSONObject config = new JSONObject().put("lastSortType", 1)
                .put("ProjectCatalogue", project.getAbsolutePath())
                .put("UserfileCatalogue", userfile.getAbsolutePath());
        Files.write(CONFIG.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    }

    void restore() throws Exception {
        if (savedConfig != null) Files.write(CONFIG.toPath(), savedConfig);
        else Files.deleteIfExists(CONFIG.toPath());
    }

    /** A themed activity showing the fragment in android.R.id.content, as the Other tab opens it. */
    static AppCompatActivity show(Fragment fragment) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme_Indigo);
        controller.setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commitNow();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the main looper run (its clock advancing) until the condition holds. */
    static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    static AlertDialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return (AlertDialog) d;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Texts of all TextViews under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Runs a command, fails on a non-zero exit, returns its stdout. */
    static byte[] run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out;
        try (InputStream in = p.getInputStream()) {
            out = in.readAllBytes();
        }
        assertEquals(String.join(" ", cmd), 0, p.waitFor());
        return out;
    }

    /** A file made by ffmpeg: args are the input/codec part of the command. */
    static File ffmpeg(File out, String... args) throws Exception {
        out.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getAbsolutePath());
        run(cmd.toArray(new String[0]));
        return out;
    }

    /** ffprobe's view of a media file: {codec_type of the first stream, duration in seconds}. */
    static String[] probe(File file) throws Exception {
        String[] lines = new String(run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration",
                "-of", "default=nw=1:nk=1", file.getAbsolutePath()), StandardCharsets.UTF_8).trim().split("\\s+");
        return new String[]{lines[0], lines[lines.length - 1]};
    }

    /** Copies a small test model (src/test/resources/models/...) to where its manager keeps it. */
    static void installModel(String rel, File dest) throws Exception {
        dest.getParentFile().mkdirs();
        try (InputStream in = OtherTestSupport.class.getClassLoader().getResourceAsStream("models/" + rel)) {
            assertNotNull("test model " + rel, in);
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
