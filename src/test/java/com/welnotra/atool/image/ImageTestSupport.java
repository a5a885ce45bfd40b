package com.welnotra.atool.image;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.R;
import com.welnotra.atool.TestSupport;
import com.welnotra.atool.ui.ImageFragment;
import com.welnotra.atool.ui.ImageListAdapter;
import com.welnotra.atool.ui.ImageListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The image job tests' rule ({@link TestSupport} and): pictures in shared storage, the Image tab and
 * its lists, the outputs listed. Each test runs without the shared config (default folders, no
 * filter, sort 0); it is put back afterwards.
 */
final class ImageTestSupport extends TestSupport {

    ImageTestSupport() {
        super(ownFolder("/storage/emulated/0/Pictures"));
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        // The config is kept before it is deleted, so it can be put back after the test.
        keepConfig();
        CONFIG.delete();
    }

    /** A w×h picture, left half colour a, right half colour b, written by Bitmap.compress and scanned. */
    File picture(String name, int w, int h, int a, int b) throws Exception {
        return picture(name, halves(w, h, a, b));
    }

    /** The picture written as name (in the format its name ends with) and scanned. */
    File picture(String name, Bitmap bmp) throws Exception {
        // Written at quality 100, then scanned so the media store, which the lists read, knows the
        // file.
        File f = save(bmp, new File(dir, name), 100);
        scan(f);
        return f;
    }

    static Bitmap decode(String path) {
        Bitmap b = BitmapFactory.decodeFile(path);
        // decodeFile returns null for anything it cannot read. The assertion names the path.
        assertNotNull("not a picture: " + path, b);
        return b;
    }

    /** The Image tab in an activity, with the media permissions that the list asks for granted. */
    void openImageTab() {
        // READ_MEDIA_IMAGES applies from API 33 and READ_EXTERNAL_STORAGE below it, so both are
        // granted.
        openTab(new ImageFragment(), Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Taps a card of the Image tab and waits for the list to show count pictures. */
    ImageListFragment openList(int cardId, int count) throws InterruptedException {
        activity.findViewById(cardId).performClick();
        // idle() runs the fragment transaction before top() is read.
        idle();
        return awaitList((ImageListFragment) top(), count);
    }

    /** Opens the Image tab and the card's list of count pictures, ticks the named ones and taps the action button. */
    ImageListFragment runFromCard(int cardId, int count, String... names) throws InterruptedException {
        openImageTab();
        ImageListFragment list = openList(cardId, count);
        // Names are ticked in the order given. In a one-picture list the last one wins.
        for (String name : names) check(list, name);
        click(list.requireView(), R.id.btnProcess);
        return list;
    }

    static ImageListFragment awaitList(ImageListFragment list, int count) throws InterruptedException {
        RecyclerView rv = list.recyclerView;
        // Needs an adapter, the exact count and a visible list. Too many or too few rows keep
        // waiting until the 30 s limit.
        waitFor("the list of " + count, 30, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count
                && rv.getVisibility() == View.VISIBLE);
        return list;
    }

    static List<ImageListAdapter.ImageItem> items(ImageListFragment list) {
        // The filtered list matches what the rows show, so positions line up with row().
        return ((ImageListAdapter) list.recyclerView.getAdapter()).getFilteredList();
    }

    static int position(ImageListFragment list, String name) {
        List<ImageListAdapter.ImageItem> items = items(list);
        for (int i = 0; i < items.size(); i++) if (items.get(i).name.equals(name)) return i;
        fail("no row " + name);
        // Never reached, since fail throws. It is there for the compiler.
        return -1;
    }

    /** Ticks the row's check box, as a user does. */
    static void check(ImageListFragment list, String name) {
        ((CheckBox) row(list.recyclerView, position(list, name)).findViewById(R.id.cbSelect)).performClick();
        idle();
    }

    /** Picks an entry of a list dialog (setItems). */
    static void clickItem(AlertDialog dialog, String text) {
        android.widget.ListView lv = dialog.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                // Clicks with a null view, using the position as the id.
                lv.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no item " + text);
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
            // If several names match, the last listed wins. Polling goes on until one shows up or
            // 30 s pass.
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
        // Marked for deletion after the test.
        output(found[0]);
        return found[0];
    }
}
