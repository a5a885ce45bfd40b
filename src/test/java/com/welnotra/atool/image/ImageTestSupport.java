package com.welnotra.atool.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.R;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.ui.ImageFragment;
import com.welnotra.atool.ui.ImageListAdapter;
import com.welnotra.atool.ui.ImageListFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Helpers for the image job tests: pictures made with Bitmap.compress or ffmpeg in shared storage,
 * the app's Image tab in an activity, waiting on the main looper, reading outputs back.
 */
final class ImageTestSupport {
    /** The app's shared settings file: each test runs without it (default folders, no filter, sort 0). */
    private static final File CONFIG = new File("/storage/emulated/0/welnotra/ATool/config_type.json");
    private final byte[] savedConfig;
    /** A folder of its own in shared storage, where the list finds the test's pictures. */
    final File dir = new File("/storage/emulated/0/Pictures/test-" + UUID.randomUUID().toString().substring(0, 8));
    private final List<File> outputs = new ArrayList<>();
    ActivityController<AppCompatActivity> controller;
    AppCompatActivity activity;

    ImageTestSupport() {
        Host.setUp();
        dir.mkdirs();
        try {
            savedConfig = CONFIG.exists() ? java.nio.file.Files.readAllBytes(CONFIG.toPath()) : null;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        CONFIG.delete();
    }

    /** A w×h picture, left half colour a, right half colour b, written by Bitmap.compress and scanned. */
    File picture(String name, int w, int h, int a, int b) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(b);
        Paint p = new Paint();
        p.setColor(a);
        c.drawRect(0, 0, w / 2f, h, p);
        File f = new File(dir, name);
        Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream os = new FileOutputStream(f)) {
            bmp.compress(format, 100, os);
        }
        scan(f);
        return f;
    }

    /** A file made by ffmpeg: args are the input/codec part of the command. */
    File ffmpeg(String name, String... args) throws Exception {
        File f = new File(dir, name);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(f.getAbsolutePath());
        run(cmd.toArray(new String[0]));
        scan(f);
        return f;
    }

    /** Copies models/&lt;rel&gt; (src/test/resources, made by make_models.py) to where the app looks for it. */
    static void installModel(String rel, File dest) throws Exception {
        dest.getParentFile().mkdirs();
        try (InputStream in = ImageTestSupport.class.getClassLoader().getResourceAsStream("models/" + rel)) {
            assertNotNull("missing test model " + rel, in);
            java.nio.file.Files.copy(in, dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void scan(File f) {
        MediaScannerConnection.scanFile(ApplicationProvider.getApplicationContext(),
                new String[]{f.getAbsolutePath()}, null, null);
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

    static Bitmap decode(String path) {
        Bitmap b = BitmapFactory.decodeFile(path);
        assertNotNull("not a picture: " + path, b);
        return b;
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

    /** The Image tab in an activity, with the media permissions that the list asks for granted. */
    void openImageTab() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        activity = controller.get();
        activity.setTheme(R.style.AppTheme_Indigo);
        controller.setup();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new ImageFragment()).commitNow();
        idle();
    }

    Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a card of the Image tab and waits for the list to show count pictures. */
    ImageListFragment openList(int cardId, int count) throws InterruptedException {
        activity.findViewById(cardId).performClick();
        idle();
        return awaitList((ImageListFragment) top(), count);
    }

    static ImageListFragment awaitList(ImageListFragment list, int count) throws InterruptedException {
        RecyclerView rv = list.recyclerView;
        waitFor("the list of " + count, 30, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count
                && rv.getVisibility() == View.VISIBLE);
        return list;
    }

    static List<ImageListAdapter.ImageItem> items(ImageListFragment list) {
        return ((ImageListAdapter) list.recyclerView.getAdapter()).getFilteredList();
    }

    static int position(ImageListFragment list, String name) {
        List<ImageListAdapter.ImageItem> items = items(list);
        for (int i = 0; i < items.size(); i++) if (items.get(i).name.equals(name)) return i;
        fail("no row " + name);
        return -1;
    }

    static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, vh);
        return vh.itemView;
    }

    /** Ticks the row's check box, as a user does. */
    static void check(ImageListFragment list, String name) {
        ((CheckBox) row(list.recyclerView, position(list, name)).findViewById(R.id.cbSelect)).performClick();
        idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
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

    /** Picks an entry of a list dialog (setItems). */
    static void clickItem(AlertDialog dialog, String text) {
        android.widget.ListView lv = dialog.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                lv.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no item " + text);
    }

    /** The first view under root showing exactly this text. */
    static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tap(View root, String text) {
        View v = withText(root, text);
        assertNotNull("no view with text " + text, v);
        v.performClick();
        idle();
    }

    /**
     * Waits for the list to show a picture whose name starts with prefix and ends with suffix (the
     * media store holds only this test's files) and returns that file, deleted at the end.
     */
    File listed(ImageListFragment list, String prefix, String suffix) throws InterruptedException {
        File[] found = new File[1];
        try {
            waitFor("a listed " + prefix + "…" + suffix, 30, () -> {
                for (ImageListAdapter.ImageItem item : items(list)) {
                    if (item.name.startsWith(prefix) && item.name.endsWith(suffix)) found[0] = new File(item.path);
                }
                return found[0] != null;
            });
        } catch (AssertionError e) {
            List<String> names = new ArrayList<>();
            for (ImageListAdapter.ImageItem item : items(list)) names.add(item.path);
            throw new AssertionError(e.getMessage() + "; the list shows " + names, e);
        }
        outputs.add(found[0]);
        return found[0];
    }

    /** Deletes outputs (files or folders) at the end of the test. */
    void output(File f) {
        outputs.add(f);
    }

    void tearDown() {
        if (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // the activity may already be gone
            }
        }
        for (File f : outputs) delete(f);
        delete(dir);
        try {
            if (savedConfig != null) java.nio.file.Files.write(CONFIG.toPath(), savedConfig);
            else CONFIG.delete();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
