package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaScannerConnection;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.R;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.ui.VideoFragment;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Helpers for the video job tests: media made with ffmpeg in shared storage, the app's Video tab in
 * an activity, waiting on the main looper, reading outputs back with ffprobe/ffmpeg.
 */
final class VideoTestSupport {
    /** A folder of its own in shared storage, where the list finds the test's media. */
    final File dir = new File("/storage/emulated/0/Movies/test-" + UUID.randomUUID().toString().substring(0, 8));
    final List<File> outputs = new ArrayList<>();
    ActivityController<AppCompatActivity> controller;
    AppCompatActivity activity;

    VideoTestSupport() {
        Host.setUp();
        dir.mkdirs();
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

    /** A file made by ffmpeg from lavfi sources: args are the input/codec part of the command. */
    File make(String name, String... args) throws Exception {
        File f = new File(dir, name);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(f.getAbsolutePath());
        run(cmd.toArray(new String[0]));
        MediaScannerConnection.scanFile(ApplicationProvider.getApplicationContext(),
                new String[]{f.getAbsolutePath()}, null, null);
        return f;
    }

    static JSONObject probe(String path) throws Exception {
        return new JSONObject(new String(run("ffprobe", "-v", "error", "-show_format", "-show_streams",
                "-of", "json", path)));
    }

    static double duration(JSONObject probe) throws Exception {
        return probe.getJSONObject("format").getDouble("duration");
    }

    static boolean hasStream(JSONObject probe, String type) throws Exception {
        JSONArray streams = probe.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            if (type.equals(streams.getJSONObject(i).getString("codec_type"))) return true;
        }
        return false;
    }

    /** Mean luma of each frame. */
    static double[] frameLuma(String path, int w, int h) throws Exception {
        byte[] raw = run("ffmpeg", "-v", "error", "-i", path, "-vf", "scale=" + w + ":" + h + ",format=gray",
                "-f", "rawvideo", "-");
        double[] luma = new double[raw.length / (w * h)];
        for (int f = 0; f < luma.length; f++) {
            long sum = 0;
            for (int i = 0; i < w * h; i++) sum += raw[f * w * h + i] & 0xFF;
            luma[f] = sum / (double) (w * h);
        }
        return luma;
    }

    /** The first frame as RGB bytes. */
    static byte[] firstFrameRgb(String path) throws Exception {
        return run("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
    }

    /** Mono 8 kHz samples of the audio track. */
    static short[] samples(String path) throws Exception {
        byte[] raw = run("ffmpeg", "-v", "error", "-i", path, "-vn", "-ac", "1", "-ar", "8000", "-f", "s16le", "-");
        short[] s = new short[raw.length / 2];
        for (int i = 0; i < s.length; i++) s[i] = (short) ((raw[2 * i] & 0xFF) | (raw[2 * i + 1] << 8));
        return s;
    }

    static double rms(short[] s, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += (double) s[i] * s[i];
        return Math.sqrt(sum / Math.max(1, to - from));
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

    /** The Video tab in an activity, with the media permissions that the list asks for granted. */
    void openVideoTab() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        activity = controller.get();
        activity.setTheme(R.style.AppTheme_Indigo);
        controller.setup();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new VideoFragment()).commitNow();
        idle();
    }

    Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a card of the Video tab, waits for the list to show count videos and selects them all. */
    VideoListFragment openListAndSelectAll(int cardId, int count) throws InterruptedException {
        activity.findViewById(cardId).performClick();
        idle();
        VideoListFragment list = (VideoListFragment) top();
        RecyclerView rv = list.requireView().findViewById(R.id.recyclerView);
        waitFor("the list", 60, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count);
        list.requireView().findViewById(R.id.btnSelectAll).performClick();
        idle();
        return list;
    }

    static AlertDialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return (AlertDialog) d;
    }

    static void clickPositive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits until the list's batch reports every task done, each with an output; returns the outputs. */
    List<String> awaitBatch(VideoListFragment list, int seconds) throws InterruptedException {
        waitFor("the batch", seconds, () -> list.progressTotal > 0 && list.progressCounter.get() >= list.progressTotal);
        List<String> out = new ArrayList<>(list.successFiles);
        for (String p : out) outputs.add(new File(p));
        assertEquals(String.valueOf(list.progressTvLog.getText()), list.progressTotal, out.size());
        return out;
    }

    static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, vh);
        return vh.itemView;
    }

    void tearDown() {
        if (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // the activity may already be gone
            }
        }
        for (File f : outputs) f.delete();
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
    }
}
