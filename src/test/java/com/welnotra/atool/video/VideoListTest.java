/*
 * Exercises the video list reached from a card: rows show file sizes, the long-press menu opens
 * properties, rename and delete, and sort, search and select-all act on the shown rows. names
 * reads every row's tvName, menu long-presses the named row and fires the chosen item through
 * Robolectric's shadow of the latest popup, and text reads one TextView. The last test starts
 * MainActivity itself, with privacy agreed and video permission granted. It sends a raw tap to
 * check that the tap lands on the list and not on the tab strip beneath.
 */
package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.welnotra.atool.MainActivity;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The list's own jobs in VideoListFragment: properties, rename, delete, search, sort and select. */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    @Rule public final VideoTestSupport t = new VideoTestSupport();

    /** The sort choice is saved in the shared config; it is put back afterwards. */
    @Before
    public void setUp() {
        t.keepConfig();
    }

    private void clip(String name, int seconds) throws Exception {
        t.make(name, "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + seconds,
                "-c:v", "libx264", "-pix_fmt", "yuv420p");
    }

    private static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // The order follows the adapter, which is what the sort and search checks compare.
            names.add(((TextView) VideoTestSupport.row(rv, i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    private static void menu(RecyclerView rv, String name, int itemId) {
        // indexOf gives -1 when no row carries the name, and the assert then stops with the name
        // as its message before row is called.
        int i = names(rv).indexOf(name);
        assertTrue(name, i >= 0);
        VideoTestSupport.row(rv, i).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item is handed straight to the popup's listener through Robolectric's shadow
        // instead of a click on a shown menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        VideoTestSupport.idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A name with a quote is listed as a video too; each row shows the file's size. */
    @Test
    public void showsPropertiesRenamesAndDeletes() throws Exception {
        clip("alpha.mp4", 2);
        clip("beta's.mp4", 1);
        t.openVideoTab();
        VideoListFragment list = t.openListAndSelectAll(R.id.cardExtract, 2);
        RecyclerView rv = list.requireView().findViewById(R.id.recyclerView);
        // The expected size is formatted with the same context as the list, so the resulting
        // string can be matched inside the row's tvInfo.
        String size = Formatter.formatFileSize(rv.getContext(), new File(t.dir, "alpha.mp4").length());
        assertTrue(size, text(VideoTestSupport.row(rv, names(rv).indexOf("alpha.mp4")), R.id.tvInfo).contains(size));

        menu(rv, "alpha.mp4", R.id.menu_properties);
        AlertDialog props = VideoTestSupport.latestDialog();
        View p = props.getWindow().getDecorView();
        assertEquals(new File(t.dir, "alpha.mp4").getAbsolutePath(), text(p, R.id.tvFilePath));
        // The 2 s clip is shown as minutes and seconds, 00:02.
        assertEquals("00:02", text(p, R.id.tvDuration));
        assertEquals("MP4", text(p, R.id.tvFormat));
        assertEquals("160 × 120", text(p, R.id.tvResolution));
        assertTrue(text(p, R.id.tvBitrate), text(p, R.id.tvBitrate).endsWith(" kbps"));
        props.dismiss();

        menu(rv, "alpha.mp4", R.id.menu_rename);
        AlertDialog rename = VideoTestSupport.latestDialog();
        EditText name = rename.findViewById(R.id.etFileName);
        // The rename field holds the name without its extension, and the .mp4 is kept, so typing
        // gamma yields gamma.mp4.
        assertEquals("alpha", name.getText().toString());
        name.setText("gamma");
        VideoTestSupport.clickPositive(rename);
        // Rename and delete finish later, so the test polls the list and only then checks the
        // files on disk.
        VideoTestSupport.waitFor("the renamed row", 30, () -> names(rv).contains("gamma.mp4"));
        assertTrue(new File(t.dir, "gamma.mp4").isFile());
        assertFalse(new File(t.dir, "alpha.mp4").exists());

        // beta's.mp4 also carries the quote in its name through the delete path.
        menu(rv, "beta's.mp4", R.id.menu_delete);
        VideoTestSupport.clickPositive(VideoTestSupport.latestDialog());
        VideoTestSupport.waitFor("the row gone", 30, () -> rv.getAdapter().getItemCount() == 1);
        assertEquals(List.of("gamma.mp4"), names(rv));
        assertFalse(new File(t.dir, "beta's.mp4").exists());
    }

    /** Sort by name descending, search "cat": select all checks only the rows shown. */
    @Test
    public void sortsSearchesAndSelectsShownRows() throws Exception {
        clip("cat.mp4", 1);
        clip("dog.mp4", 1);
        clip("cattle.mp4", 1);
        t.openVideoTab();
        VideoListFragment list = t.openListAndSelectAll(R.id.cardExtract, 3);
        View root = list.requireView();
        RecyclerView rv = root.findViewById(R.id.recyclerView);
        // Opening the list selected all three rows, so the selection is cleared first to start
        // from 已选择 0 个.
        root.findViewById(R.id.btnUnselectAll).performClick();
        assertEquals("已选择 0 个", text(root, R.id.tvCount));

        root.findViewById(R.id.btnSort).performClick();
        VideoTestSupport.idle();
        AlertDialog sort = VideoTestSupport.latestDialog();
        // Item 1 of the sort dialog gives name descending, so dog.mp4 comes first, then
        // cattle.mp4, then cat.mp4.
        sort.getListView().performItemClick(null, 1, 1);
        VideoTestSupport.clickPositive(sort);
        assertEquals(List.of("dog.mp4", "cattle.mp4", "cat.mp4"), names(rv));

        root.findViewById(R.id.btnSearch).performClick();
        ((EditText) root.findViewById(R.id.etSearch)).setText("CAT");
        VideoTestSupport.idle();
        // The search ignores case: CAT matches cat.mp4 and cattle.mp4, which keep the descending
        // order.
        assertEquals(List.of("cattle.mp4", "cat.mp4"), names(rv));
        root.findViewById(R.id.btnSelectAll).performClick();
        // Select all counts only the two rows the search shows.
        assertEquals("已选择 2 个", text(root, R.id.tvCount));

        ((EditText) root.findViewById(R.id.etSearch)).setText("");
        VideoTestSupport.idle();
        assertEquals(List.of("dog.mp4", "cattle.mp4", "cat.mp4"), names(rv));
        // Clearing the search brings dog.mp4 back, but the count stays at 2 and dog.mp4, now
        // first, is unchecked.
        assertEquals("已选择 2 个", text(root, R.id.tvCount));
        assertFalse(((android.widget.CheckBox) VideoTestSupport.row(rv, 0).findViewById(R.id.cbSelect)).isChecked());
    }

    /** From the app's start: a tap on the list's count label, over the 音频 tab beneath, leaves the tab as it was. */
    @Test
    public void tapOnTheListStaysOffTheTabsBeneath() {
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_agreed", true).commit();
        VideoTestSupport.grant(Manifest.permission.READ_MEDIA_VIDEO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoTestSupport.idle();
        activity.findViewById(R.id.cardExtract).performClick();
        VideoTestSupport.idle();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Tab 1 is the 音频 tab, and the tap point is a quarter of the way across it and halfway
        // down, in window coordinates.
        View audioTab = tabs.getTabAt(1).view;
        int[] at = new int[2];
        audioTab.getLocationInWindow(at);
        float x = at[0] + audioTab.getWidth() / 4f, y = at[1] + audioTab.getHeight() / 2f;
        View decor = activity.getWindow().getDecorView();
        // A DOWN and an UP at the same point, 50 ms apart, form a tap sent through the decor view,
        // so it reaches whichever view lies on top at that point.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        VideoTestSupport.idle();
        assertTrue(VideoTestSupport.top(activity) instanceof VideoListFragment);
        // The list fragment stays on top and the selected tab stays at 0, so the tap never reached
        // the tab strip.
        assertEquals(0, tabs.getSelectedTabPosition());
    }
}
