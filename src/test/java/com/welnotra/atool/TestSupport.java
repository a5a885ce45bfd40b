package com.welnotra.atool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: media made and read back with ffmpeg/ffprobe, test models and WAV files, the
 * app's shared config file, the main looper, dialogs and views, and a host activity. As a JUnit
 * rule it also gives a test a folder of its own (made before, deleted after, with the outputs
 * handed to {@link #output}) and closes the activity that {@link #openTab} opened; the area
 * helpers (audio, image, video, other) add their own parts.
 */
public class TestSupport extends ExternalResource {
    /** The app's shared settings file. */
    public static final File CONFIG = new File("/storage/emulated/0/welnotra/ATool/config_type.json");

    /** The test's own folder. */
    public final File dir;
    public ActivityController<AppCompatActivity> controller;
    public AppCompatActivity activity;
    private final List<File> outputs = new ArrayList<>();
    private boolean configKept;
    private byte[] savedConfig;

    protected TestSupport(File dir) {
        this.dir = dir;
    }

    /** A new folder name under parent: test-&lt;8 random characters&gt;. */
    protected static File ownFolder(String parent) {
        return new File(parent, "test-" + UUID.randomUUID().toString().substring(0, 8));
    }

    @Override
    protected void before() throws Throwable {
        Host.setUp();
        dir.mkdirs();
    }

    @Override
    protected void after() {
        closeActivity();
        for (File f : outputs) delete(f);
        delete(dir);
        if (configKept) restoreConfig(savedConfig);
    }

    /** Closes the activity that {@link #openTab} opened, if it is still there. */
    protected void closeActivity() {
        if (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // the activity may already be gone
            }
            controller = null;
        }
    }

    /** Deletes these outputs (files or folders) after the test. */
    public void output(File... files) {
        outputs.addAll(Arrays.asList(files));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    // ---- the shared config file

    /** Keeps the config file as it is now; after the test it is put back (or removed, if there was none). */
    public void keepConfig() {
        savedConfig = saveConfig();
        configKept = true;
    }

    /** What the config file holds now, null where there is none: for {@link #restoreConfig}. */
    public static byte[] saveConfig() {
        try {
            return CONFIG.exists() ? Files.readAllBytes(CONFIG.toPath()) : null;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static void restoreConfig(byte[] saved) {
        try {
            if (saved != null) Files.write(CONFIG.toPath(), saved);
            else Files.deleteIfExists(CONFIG.toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static void writeConfig(String json) throws IOException {
        CONFIG.getParentFile().mkdirs();
        Files.write(CONFIG.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    // ---- commands, media, models

    /** Runs a command, fails on a non-zero exit, returns its stdout. */
    public static byte[] run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out;
        try (InputStream in = p.getInputStream()) {
            out = in.readAllBytes();
        }
        assertEquals(String.join(" ", cmd), 0, p.waitFor());
        return out;
    }

    /** out made by ffmpeg: args are the input/codec part of the command. */
    public static File ffmpeg(File out, String... args) throws Exception {
        out.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getAbsolutePath());
        run(cmd.toArray(new String[0]));
        return out;
    }

    /** Tells the media store of the file, as the system's scanner does. */
    public static void scan(File f) {
        MediaScannerConnection.scanFile(ApplicationProvider.getApplicationContext(),
                new String[]{f.getAbsolutePath()}, null, null);
    }

    /** name in the test's folder, made by ffmpeg (args: its input/codec part) and scanned. */
    public File make(String name, String... args) throws Exception {
        File f = ffmpeg(new File(dir, name), args);
        scan(f);
        return f;
    }

    /** ffprobe's streams and format of a file, as JSON. */
    public static JSONObject probe(String path) throws Exception {
        return new JSONObject(new String(run("ffprobe", "-v", "error", "-show_format", "-show_streams",
                "-of", "json", path)));
    }

    public static JSONObject probe(File f) throws Exception {
        return probe(f.getAbsolutePath());
    }

    public static double duration(JSONObject probe) throws Exception {
        return probe.getJSONObject("format").getDouble("duration");
    }

    /** The first stream of the type (video, audio), or null. */
    public static JSONObject stream(JSONObject probe, String type) throws Exception {
        JSONArray streams = probe.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            if (type.equals(streams.getJSONObject(i).getString("codec_type"))) return streams.getJSONObject(i);
        }
        return null;
    }

    /** Mono samples at rate Hz of the file's audio. */
    public static short[] samples(String path, int rate) throws Exception {
        byte[] raw = run("ffmpeg", "-v", "error", "-i", path, "-vn", "-ac", "1", "-ar", String.valueOf(rate),
                "-f", "s16le", "-");
        short[] s = new short[raw.length / 2];
        for (int i = 0; i < s.length; i++) s[i] = (short) ((raw[2 * i] & 0xFF) | (raw[2 * i + 1] << 8));
        return s;
    }

    public static short[] samples(File f, int rate) throws Exception {
        return samples(f.getAbsolutePath(), rate);
    }

    public static double rms(short[] s, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += (double) s[i] * s[i];
        return Math.sqrt(sum / Math.max(1, to - from));
    }

    /** All frames of a picture or video as raw pixels of the format (gray, rgb24). */
    public static byte[] rawFrames(String path, String pixelFormat) throws Exception {
        return run("ffmpeg", "-v", "error", "-i", path, "-f", "rawvideo", "-pix_fmt", pixelFormat, "-");
    }

    /** Mean absolute difference of two equally long pixel buffers. */
    public static double meanDifference(byte[] a, byte[] b) {
        assertEquals(a.length, b.length);
        long sum = 0;
        for (int i = 0; i < a.length; i++) sum += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
        return sum / (double) a.length;
    }

    /** A 16-bit PCM WAV of the interleaved samples. */
    public static File writeWav(File file, int rate, int channels, short[] samples) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        b.putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples.length * 2);
        for (short s : samples) b.putShort(s);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** Copies models/&lt;rel&gt; (src/test/resources, made by make_models.py) to dest. */
    public static File installModel(String rel, File dest) throws IOException {
        dest.getParentFile().mkdirs();
        try (InputStream in = TestSupport.class.getClassLoader().getResourceAsStream("models/" + rel)) {
            if (in == null) throw new AssertionError("missing test model " + rel);
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dest;
    }

    /** The two DTLN test models (both stages) into dir. */
    public static void installDtln(File dir) throws IOException {
        for (String m : new String[]{"DTLN_model_1.onnx", "DTLN_model_2.onnx"}) installModel("Audio/DTLN/" + m, new File(dir, m));
    }

    /** The small SenseVoice test model (model and tokens) into dir. */
    public static void installSenseVoice(File dir) throws IOException {
        for (String m : new String[]{"model.int8.onnx", "tokens.txt"}) installModel("Audio/sensevoice/" + m, new File(dir, m));
    }

    /** Placeholder files of a RealESRGAN model in modelDir (the native stand-in reads none), where missing. */
    public static void placeholderModel(File modelDir, String name) throws IOException {
        modelDir.mkdirs();
        for (String ext : new String[]{".param", ".bin"}) {
            File f = new File(modelDir, name + ext);
            if (!f.exists()) Files.write(f.toPath(), new byte[]{1});
        }
    }

    /** The translation engine's native stand-ins, put where its "环境" download puts the libraries. */
    public static void installLlamaLibs(Context ctx) throws IOException {
        File libDir = new File(ctx.getFilesDir().getParent(), "Llama/lib");
        libDir.mkdirs();
        File built = new File(System.getProperty("java.library.path").split(File.pathSeparator)[0]);
        for (String so : new String[]{"libggml.so", "libggml-base.so", "libggml-cpu.so", "libllama.so", "libweixiao_translation_llama.so"}) {
            Files.copy(new File(built, so).toPath(), new File(libDir, so).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---- pictures

    /** A w×h picture of the background colour with the rectangle [l, t, r, b] in colour box. */
    public static Bitmap boxed(int w, int h, int background, int box, float l, float t, float r, float b) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(background);
        Paint p = new Paint();
        p.setColor(box);
        c.drawRect(l, t, r, b, p);
        return bmp;
    }

    /** A w×h picture, left half colour left, right half colour right. */
    public static Bitmap halves(int w, int h, int left, int right) {
        return boxed(w, h, right, left, 0, 0, w / 2f, h);
    }

    /** A red disc of radius 50 in the middle of a white 240×160 picture. */
    public static Bitmap redDisc() {
        Bitmap bmp = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(android.graphics.Color.WHITE);
        Paint p = new Paint();
        p.setColor(android.graphics.Color.RED);
        c.drawCircle(120, 80, 50, p);
        return bmp;
    }

    /** Writes the picture to f in the format its name ends with (.png, .webp, else JPEG). */
    public static File save(Bitmap bmp, File f, int quality) throws IOException {
        String name = f.getName();
        Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream os = new FileOutputStream(f)) {
            bmp.compress(format, quality, os);
        }
        return f;
    }

    // ---- the main looper

    /** A rule that runs each test in the given default locale and gives the machine's back after it. */
    public static TestRule locale(Locale locale) {
        return new ExternalResource() {
            private Locale saved;

            @Override
            protected void before() {
                saved = Locale.getDefault();
                Locale.setDefault(locale);
            }

            @Override
            protected void after() {
                Locale.setDefault(saved);
            }
        };
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the main looper run (its clock advancing) until the condition holds. */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Runs the main looper without moving its clock until the condition holds, trying at most tries times. */
    public static void runLooperUntil(int tries, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < tries);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // ---- activities, dialogs, views

    /** An AppCompatActivity in the theme, set up. */
    public static ActivityController<AppCompatActivity> themedActivity(int theme) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(theme);
        return controller.setup();
    }

    public static ActivityController<AppCompatActivity> themedActivity() {
        return themedActivity(R.style.AppTheme_Indigo);
    }

    /** Shows the fragment in the activity's content, as the tabs and cards show theirs. */
    public static AppCompatActivity show(ActivityController<AppCompatActivity> controller, Fragment fragment) {
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commitNow();
        idle();
        return controller.get();
    }

    /** The fragment in a themed activity of its own. */
    public static AppCompatActivity show(Fragment fragment) {
        return show(themedActivity(), fragment);
    }

    public static void grant(String... permissions) {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(permissions);
    }

    /** The tab in a themed activity (closed after the test), with the permissions its list asks for granted. */
    protected void openTab(Fragment tab, String... permissions) {
        grant(permissions);
        controller = themedActivity();
        activity = show(controller, tab);
    }

    public static Fragment top(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    public Fragment top() {
        return top(activity);
    }

    /** Taps a card of the tab shown and waits for the list it opens to show count files. */
    protected Fragment openCardList(int cardId, int count) throws InterruptedException {
        activity.findViewById(cardId).performClick();
        idle();
        Fragment list = top();
        RecyclerView rv = list.requireView().findViewById(R.id.recyclerView);
        waitFor("the list of " + count, 60, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count);
        return list;
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    public static AlertDialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return (AlertDialog) d;
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    public static void clickPositive(AlertDialog dialog) {
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Texts of all TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** All text a view tree shows, a line each, for checks and failure messages. */
    public static String text(View view) {
        StringBuilder sb = new StringBuilder();
        for (String s : texts(view)) sb.append(s).append('\n');
        return sb.toString();
    }

    /** The first view under v showing exactly this text, or null. */
    public static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Measures and lays out the view at its own measured size. */
    public static void layOut(View v, int widthSpec, int heightSpec) {
        v.measure(widthSpec, heightSpec);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    /** Lays the view out 1080 px wide, as tall as it needs (up to 6000 px), so that a list's rows exist. */
    public static void layOut(View v) {
        layOut(v, View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST));
    }

    /** The row at position of a laid-out RecyclerView. */
    public static View row(RecyclerView rv, int position) {
        layOut(rv);
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, vh);
        return vh.itemView;
    }
}
