/*
 * Tests the image list's own features on three pictures written to shared storage and opened
 * through the format conversion card. A long-press menu helper drives rename, delete and
 * properties. Direct clicks and text entry drive search, sort and selection. The assertions read
 * both the adapter's filtered items and the files on disk. The cover test opens the list in its
 * cover mode with a fragment result listener and checks the path that comes back when a picture is
 * chosen.
 */
package com.welnotra.atool.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListAdapter;
import com.welnotra.atool.ui.ImageListFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/** The image list itself: rename, delete, properties, search, sort, select, and the cover picker. */
@RunWith(RobolectricTestRunner.class)
public class ImageListTest {
    @Rule public final ImageTestSupport t = new ImageTestSupport();

    @After
    public void tearDown() {
        // also puts back the shared config, where the sort dialog saves its choice
    }

    /** Three pictures of different sizes, listed by the format conversion card. */
    private ImageListFragment openThree() throws Exception {
        // Different sizes and the capitalised "Banana.png" give the size sort and the
        // case-insensitive search something to tell apart; the list must show all three.
        t.picture("apple.png", 40, 30, Color.RED, Color.RED);
        t.picture("Banana.png", 200, 100, Color.RED, Color.BLUE);
        t.picture("cherry.jpg", 80, 60, Color.GREEN, Color.BLUE);
        t.openImageTab();
        return t.openList(R.id.cardImageConvert, 3);
    }

    private static List<String> names(ImageListFragment list) {
        // Reads the adapter's filtered list, so the names follow both the current search and the
        // current order.
        return ImageTestSupport.items(list).stream().map(i -> i.name).collect(Collectors.toList());
    }

    /** Long-presses a row and picks an entry of its menu. */
    private static void menu(ImageListFragment list, String name, int itemId) {
        ImageTestSupport.row(list.recyclerView, ImageTestSupport.position(list, name)).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric's shadow hands over the popup's click listener, which is called directly
        // with the chosen item; idle then runs whatever the click posted.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        ImageTestSupport.idle();
    }

    private static String count(ImageListFragment list) {
        // The count label's full text, compared by the tests with strings such as "已选择 3 个".
        return ((TextView) list.requireView().findViewById(R.id.tvCount)).getText().toString();
    }

    @Test
    public void renamesPictureKeepingItsExtension() throws Exception {
        ImageListFragment list = openThree();
        menu(list, "apple.png", R.id.menu_rename);
        AlertDialog dialog = ImageTestSupport.latestDialog();
        ((EditText) dialog.findViewById(R.id.etFileName)).setText("pear");
        ImageTestSupport.clickPositive(dialog);

        // The row may update only later, hence the wait before the list and the folder are
        // checked.
        ImageTestSupport.waitFor("the renamed row", 20, () -> names(list).contains("pear.png"));
        assertFalse(names(list).contains("apple.png"));
        assertTrue(new File(t.dir, "pear.png").isFile());
        assertFalse(new File(t.dir, "apple.png").exists());
    }

    @Test
    public void deletesPicture() throws Exception {
        ImageListFragment list = openThree();
        menu(list, "cherry.jpg", R.id.menu_delete);
        // The delete is confirmed through a dialog first; awaitList then waits for the row count
        // to fall from three to two.
        ImageTestSupport.clickPositive(ImageTestSupport.latestDialog());

        ImageTestSupport.awaitList(list, 2);
        assertFalse(names(list).contains("cherry.jpg"));
        assertFalse(new File(t.dir, "cherry.jpg").exists());
    }

    @Test
    public void showsProperties() throws Exception {
        ImageListFragment list = openThree();
        menu(list, "Banana.png", R.id.menu_properties);
        View dialog = ImageTestSupport.latestDialog().getWindow().getDecorView();

        File file = new File(t.dir, "Banana.png");
        // The size is formatted with the platform's formatter, so the expected text matches
        // whatever length the encoder produced.
        String size = Formatter.formatFileSize(ApplicationProvider.getApplicationContext(), file.length());
        assertEquals("Banana.png", ((TextView) dialog.findViewById(R.id.tvFileName)).getText().toString());
        assertEquals(file.getPath(), ((TextView) dialog.findViewById(R.id.tvFilePath)).getText().toString());
        assertEquals(size, ((TextView) dialog.findViewById(R.id.tvFileSize)).getText().toString());
        assertEquals("PNG", ((TextView) dialog.findViewById(R.id.tvFormat)).getText().toString());
        // The properties dialog writes the resolution with spaces around the ×, while a list row
        // (see sortsBySize) writes it without them.
        assertEquals("200 × 100", ((TextView) dialog.findViewById(R.id.tvResolution)).getText().toString());
    }

    /** The search matches any part of the name, in any case; clearing it shows everything again. */
    @Test
    public void searchesByName() throws Exception {
        ImageListFragment list = openThree();
        ImageTestSupport.click(list.requireView(), R.id.btnSearch);
        EditText search = list.requireView().findViewById(R.id.etSearch);
        assertEquals(View.VISIBLE, search.getVisibility());

        // "BAN" matches "Banana.png" only in a case-insensitive search; the empty text then brings
        // back all three rows.
        search.setText("BAN");
        ImageTestSupport.idle();
        assertEquals(List.of("Banana.png"), names(list));
        search.setText("");
        ImageTestSupport.idle();
        assertEquals(3, names(list).size());
    }

    /** Sorting by size from the dialog; each row shows the picture's size and resolution. */
    @Test
    public void sortsBySize() throws Exception {
        ImageListFragment list = openThree();
        ImageTestSupport.click(list.requireView(), R.id.btnSort);
        AlertDialog dialog = ImageTestSupport.latestDialog();
        // Ticks the fourth choice of the sort dialog; the loop below proves the list then runs
        // from the largest size to the smallest.
        dialog.getListView().setItemChecked(3, true);
        ImageTestSupport.clickPositive(dialog);

        List<ImageListAdapter.ImageItem> items = ImageTestSupport.items(list);
        for (int i = 1; i < items.size(); i++) assertTrue(items.get(i - 1).size >= items.get(i).size);
        File banana = new File(t.dir, "Banana.png");
        // A row's info starts with width×height, two spaces, the formatted file size and a line
        // break.
        String info = ((TextView) ImageTestSupport.row(list.recyclerView, ImageTestSupport.position(list, "Banana.png"))
                .findViewById(R.id.tvInfo)).getText().toString();
        assertTrue(info, info.startsWith("200×100  "
                + Formatter.formatFileSize(ApplicationProvider.getApplicationContext(), banana.length()) + "\n"));
    }

    /** Select all and none where many may be chosen; one at a time where the job takes one picture. */
    @Test
    public void selectsAllOrOne() throws Exception {
        ImageListFragment list = openThree();
        ImageTestSupport.click(list.requireView(), R.id.btnSelectAll);
        assertEquals("已选择 3 个", count(list));
        ImageTestSupport.click(list.requireView(), R.id.btnUnselectAll);
        assertEquals("已选择 0 个", count(list));

        // Going back leaves this list; the geometric card then opens a list where only one picture
        // can be chosen.
        t.activity.getSupportFragmentManager().popBackStackImmediate();
        ImageListFragment single = t.openList(R.id.cardGeometric, 3);
        ImageTestSupport.check(single, "apple.png");
        // Ticking cherry after apple leaves only cherry ticked, so the count stays at 1, and
        // select all does not raise it.
        ImageTestSupport.check(single, "cherry.jpg");
        assertEquals("已选择 1 个", count(single));
        assertEquals(List.of("cherry.jpg"), ImageTestSupport.items(single).stream()
                .filter(i -> i.checked).map(i -> i.name).collect(Collectors.toList()));
        ImageTestSupport.click(single.requireView(), R.id.btnSelectAll);
        assertEquals("已选择 1 个", count(single));
    }

    /** Mode 106 lists only picture types a cover can be and hands the chosen path back. */
    @Test
    public void picksCoverForTheCallingScreen() throws Exception {
        File cover = t.picture("cover.jpg", 64, 64, Color.RED, Color.BLUE);
        // A TIFF made by ffmpeg sits beside the JPEG; waiting for a list of exactly one shows the
        // TIFF is left out.
        t.make("scan.tif", "-f", "lavfi", "-i", "color=red:s=32x32", "-frames:v", "1");
        t.openImageTab();
        // A one-element array lets the listener lambda store the bundle it receives.
        Bundle[] result = new Bundle[1];
        t.activity.getSupportFragmentManager().setFragmentResultListener("SELECT_COVER_REQUEST", t.activity,
                (key, bundle) -> result[0] = bundle);
        t.activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, ImageListFragment.newInstanceForCoverSelection())
                .addToBackStack("select_cover").commit();
        ImageTestSupport.idle();
        ImageListFragment list = ImageTestSupport.awaitList((ImageListFragment) t.top(), 1);
        ImageTestSupport.check(list, "cover.jpg");
        // The action button sends the ticked path under "cover_path" for the
        // "SELECT_COVER_REQUEST" key and leaves the list, which the last three asserts check.
        ImageTestSupport.click(list.requireView(), R.id.btnProcess);

        assertNotNull(result[0]);
        assertEquals(cover.getPath(), result[0].getString("cover_path"));
        assertFalse(t.top() instanceof ImageListFragment);
    }
}
