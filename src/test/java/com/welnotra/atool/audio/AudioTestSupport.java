package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaScannerConnection;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.ui.AudioFragment;
import com.welnotra.atool.ui.AudioListFragment;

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
 * Helpers for the audio job tests: audio made with ffmpeg in shared storage under a name of the
 * test's own, the Audio tab in an activity, waiting on the main looper, and reading outputs back.
 */
final class AudioTestSupport {
    /** A folder of the test's own in shared storage, where the list finds its audio. */
    final File dir = new File("/storage/emulated/0/Music/test-" + UUID.randomUUID().toString().substring(0, 8));
    /** Prefix of every input name, so the outputs of this test can be told apart in the project folder. */
    final String tag = "t" + UUID.randomUUID().toString().substring(0, 6);
    final List<File> cleanup = new ArrayList<>();
    private final java.util.Set<File> projectDirs = new java.util.LinkedHashSet<>();
    ActivityController<AppCompatActivity> controller;
    AppCompatActivity activity;

    AudioTestSupport() {
        Host.setUp();
        dir.mkdirs();
        projectDirs.add(projectDir());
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

    /** tag + name made by ffmpeg (args: its input/codec part) and scanned into the media store. */
    File make(String name, String... args) throws Exception {
        File f = new File(dir, tag + name);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(f.getAbsolutePath());
        run(cmd.toArray(new String[0]));
        MediaScannerConnection.scanFile(ApplicationProvider.getApplicationContext(),
                new String[]{f.getAbsolutePath()}, null, null);
        return f;
    }

    /** A sine tone of freq Hz, seconds long, at rate Hz with the given channels, as name. */
    File tone(String name, int freq, double seconds, int rate, int channels, String... codec) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i",
                "sine=f=" + freq + ":r=" + rate + ":d=" + seconds, "-ac", String.valueOf(channels)));
        a.addAll(Arrays.asList(codec));
        return make(name, a.toArray(new String[0]));
    }

    /** Copies models/&lt;rel&gt; (src/test/resources, made by make_models.py) to dest. */
    static void installModel(String rel, File dest) throws Exception {
        dest.getParentFile().mkdirs();
        try (InputStream in = AudioTestSupport.class.getClassLoader().getResourceAsStream("models/" + rel)) {
            if (in == null) throw new AssertionError("missing test model " + rel);
            java.nio.file.Files.copy(in, dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The radio button in group whose tag is tag, clicked. */
    static void pickRadioByTag(android.view.ViewGroup group, String tag) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (tag.equals(group.getChildAt(i).getTag())) {
                group.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no choice " + tag);
    }

    static File projectDir() {
        return new File(GetProjectCatalogue.getProjectDirectory());
    }

    /** Files in the project folder whose name starts with this test's tag (each is deleted afterwards). */
    List<File> outputs() {
        List<File> out = new ArrayList<>();
        // other tests may point the project folder elsewhere meanwhile: every folder seen is searched
        projectDirs.add(projectDir());
        for (File d : projectDirs) {
            File[] files = d.listFiles();
            if (files != null) for (File f : files) if (f.getName().startsWith(tag)) out.add(f);
        }
        out.sort(null);
        cleanup.addAll(out);
        return out;
    }

    List<File> awaitOutputs(int count, int seconds) throws InterruptedException {
        waitFor(count + " outputs", seconds, () -> outputs().size() >= count);
        return outputs();
    }

    static JSONObject probe(File f) throws Exception {
        return new JSONObject(new String(run("ffprobe", "-v", "error", "-show_format", "-show_streams",
                "-of", "json", f.getAbsolutePath())));
    }

    static double duration(JSONObject probe) throws Exception {
        return probe.getJSONObject("format").getDouble("duration");
    }

    static JSONObject audioStream(JSONObject probe) throws Exception {
        JSONArray streams = probe.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            if ("audio".equals(streams.getJSONObject(i).getString("codec_type"))) return streams.getJSONObject(i);
        }
        throw new AssertionError("no audio stream");
    }

    /** Mono samples at rate Hz of the file's audio. */
    static short[] samples(File f, int rate) throws Exception {
        byte[] raw = run("ffmpeg", "-v", "error", "-i", f.getAbsolutePath(), "-ac", "1", "-ar", String.valueOf(rate),
                "-f", "s16le", "-");
        short[] s = new short[raw.length / 2];
        for (int i = 0; i < s.length; i++) s[i] = (short) ((raw[2 * i] & 0xFF) | (raw[2 * i + 1] << 8));
        return s;
    }

    static double rms(short[] s, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += (double) s[i] * s[i];
        return Math.sqrt(sum / Math.max(1, to - from));
    }

    /** Dominant frequency of s[from, to) at rate Hz, from its zero crossings. */
    static double frequency(short[] s, int from, int to, int rate) {
        int crossings = 0;
        for (int i = from + 1; i < to; i++) if ((s[i - 1] < 0) != (s[i] < 0)) crossings++;
        return crossings * rate / 2.0 / (to - from);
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

    /** Waits until a tool screen has read its file (its loading layout is gone). */
    static void awaitLoaded(android.view.View root) throws InterruptedException {
        waitFor("the file to load", 60, () -> root.findViewById(R.id.loadingLayout).getVisibility() == android.view.View.GONE);
    }

    /** The Audio tab in an activity, with the media permission that the list asks for granted. */
    void openAudioTab() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        activity = controller.get();
        activity.setTheme(R.style.AppTheme_Indigo);
        controller.setup();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new AudioFragment()).commitNow();
        idle();
    }

    /** Shows a tool screen as the list does: over the content, on the back stack. */
    void openTool(Fragment tool) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, tool).addToBackStack(null).commit();
        idle();
    }

    Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a card of the Audio tab and waits for the list to show count files. */
    AudioListFragment openList(int cardId, int count) throws InterruptedException {
        openAudioTab();
        return openListFromTab(cardId, count);
    }

    /** Taps a card of the Audio tab already shown and waits for the list to show count files. */
    AudioListFragment openListFromTab(int cardId, int count) throws InterruptedException {
        activity.findViewById(cardId).performClick();
        idle();
        AudioListFragment list = (AudioListFragment) top();
        RecyclerView rv = list.requireView().findViewById(R.id.recyclerView);
        waitFor("the list of " + count, 60, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count);
        return list;
    }

    /** Opens the card's list, selects all and taps the action button. */
    AudioListFragment runFromCard(int cardId, int count) throws InterruptedException {
        AudioListFragment list = openList(cardId, count);
        list.requireView().findViewById(R.id.btnSelectAll).performClick();
        idle();
        list.requireView().findViewById(R.id.btnAction).performClick();
        idle();
        return list;
    }

    /** Lays out a RecyclerView so its rows exist, and returns the row whose tvName reads name. */
    static android.view.View row(RecyclerView rv, String name) {
        rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(6000, android.view.View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        for (int i = 0; i < rv.getChildCount(); i++) {
            android.view.View v = rv.getChildAt(i);
            android.widget.TextView tv = v.findViewById(R.id.tvName);
            if (tv != null && tv.getText().toString().startsWith(name)) return v;
        }
        throw new AssertionError("no row " + name);
    }

    /** The row of a horizontal RecyclerView whose text reads label, ignoring case. */
    static android.view.View formatRow(RecyclerView rv, String label) {
        rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.AT_MOST),
                android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, rv.getMeasuredWidth(), rv.getMeasuredHeight());
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (text(rv.getChildAt(i)).trim().equalsIgnoreCase(label)) return rv.getChildAt(i);
        }
        throw new AssertionError("no choice " + label);
    }

    /** Ticks the list row of the file named name. */
    static void check(AudioListFragment list, String name) {
        RecyclerView rv = list.requireView().findViewById(R.id.recyclerView);
        row(rv, name).findViewById(R.id.cbSelect).performClick();
        idle();
    }

    /** Moves a SeekBar as a finger does (the listener hears fromUser = true). */
    static void drag(android.widget.SeekBar bar, int progress) {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, bar,
                "setProgressInternal",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, progress),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
        idle();
    }

    static AlertDialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return (AlertDialog) d;
    }

    /** The title an AlertDialog shows. */
    static String title(AlertDialog dialog) {
        android.widget.TextView tv = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return tv == null ? "" : tv.getText().toString();
    }

    static void clickPositive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** All text a view tree shows, for failure messages. */
    static String text(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(text(g.getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * Waits until the latest dialog's title reads title, then taps its positive button; returns
     * the text the dialog showed (its log).
     */
    static String confirmWhenTitled(String title, int seconds) throws InterruptedException {
        waitFor("dialog " + title, seconds, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && title.equals(title((AlertDialog) d));
        });
        AlertDialog d = latestDialog();
        String shown = text(d.getWindow().getDecorView());
        clickPositive(d);
        return shown;
    }

    void tearDown() {
        if (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // the activity may already be gone
            }
        }
        outputs();
        for (File f : cleanup) f.delete();
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
    }
}
