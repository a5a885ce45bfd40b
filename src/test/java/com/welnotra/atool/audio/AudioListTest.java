/*
 * Exercises AudioListFragment through the AudioTestSupport rule. setUp makes three tagged mono
 * 22050 Hz tones, opens the convert card's list and waits for its three rows. Each test then
 * drives row taps, popup menu items, dialogs and toolbar buttons, and reads the results back from
 * the RecyclerView, the files on disk and the dialogs' fields. Row lookups lay the list out first
 * and strip the per-test tag, so the assertions use plain names.
 */
package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.AudioListFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The audio list itself (AudioListFragment on the media store stand-in): play, rename, delete, properties, search, sort, select. */
@RunWith(RobolectricTestRunner.class)
public class AudioListTest {
    @Rule public final AudioTestSupport t = new AudioTestSupport();
    /**
     * Set in setUp: the convert card's list and its RecyclerView.
     */
    private AudioListFragment list;
    private RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        // All three files share one rate and one channel, so file size grows with length: bb (3 s)
        // > cc (2 s) > aa (1 s), which is the order the size sort must give.
        t.tone("aa.wav", 440, 1, 22050, 1);
        t.tone("bb.wav", 440, 3, 22050, 1);
        t.tone("cc.wav", 440, 2, 22050, 1);
        // Waits until the list shows all three files.
        list = t.openList(R.id.cardConvert, 3);
        rv = list.requireView().findViewById(R.id.recyclerView);
    }

    /**
     * row() fails if no row carries the tag, so an empty list fails here rather than returning no
     * names.
     */
    private List<String> names() {
        AudioTestSupport.row(rv, t.tag);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvName)).getText().toString().substring(t.tag.length()));
        }
        return names;
    }

    /**
     * A long press opens the row's popup; the chosen item is then fired on the latest popup menu.
     */
    private void menu(String name, int itemId) {
        AudioTestSupport.row(rv, t.tag + name).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(itemId, 0);
        AudioTestSupport.idle();
    }

    private void awaitCount(int count) throws InterruptedException {
        AudioTestSupport.waitFor(count + " rows", 30, () -> rv.getAdapter().getItemCount() == count);
    }

    @Test
    public void playsTappedFile() throws Exception {
        AudioTestSupport.row(rv, t.tag + "bb.wav").performClick();
        View player = list.requireView().findViewById(R.id.playerContainer);
        AudioTestSupport.waitFor("the player", 30,
                () -> ((TextView) player.findViewById(R.id.tvPlayerTitle)).getText().toString().equals(t.tag + "bb.wav"));
        assertEquals(View.VISIBLE, player.getVisibility());
        // 3 s of bb.wav gives a seek bar maximum of 3000, within 100.
        assertEquals(3000, ((SeekBar) player.findViewById(R.id.seekBar)).getMax(), 100);
    }

    @Test
    public void renamesFileOnDiskAndInList() throws Exception {
        File old = new File(t.dir, t.tag + "aa.wav");
        menu("aa.wav", R.id.menu_rename);
        AlertDialog d = AudioTestSupport.latestDialog();
        ((EditText) d.findViewById(R.id.etFileName)).setText(t.tag + "renamed");
        // The new name is typed without an extension, and the list must still show it as
        // renamed.wav.
        AudioTestSupport.clickPositive(d);
        AudioTestSupport.waitFor("the new name", 30, () -> names().contains("renamed.wav"));
        assertFalse(old.exists());
        assertTrue(new File(t.dir, t.tag + "renamed.wav").exists());
        // Renaming replaces the row rather than adding one.
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    @Test
    public void deletesFileFromDiskAndList() throws Exception {
        menu("bb.wav", R.id.menu_delete);
        AudioTestSupport.clickPositive(AudioTestSupport.latestDialog());
        // The removal shows up later, so the row count is polled.
        awaitCount(2);
        assertFalse(new File(t.dir, t.tag + "bb.wav").exists());
        assertFalse(names().contains("bb.wav"));
    }

    @Test
    public void showsProperties() throws Exception {
        menu("cc.wav", R.id.menu_properties);
        AlertDialog d = AudioTestSupport.latestDialog();
        assertEquals("22050 Hz", ((TextView) d.findViewById(R.id.tvSampleRate)).getText().toString());
        assertEquals("00:02", ((TextView) d.findViewById(R.id.tvDuration)).getText().toString());
        assertEquals("WAV", ((TextView) d.findViewById(R.id.tvFormat)).getText().toString());
        // 16-bit mono PCM at 22050 Hz runs at 22050 × 16 = 352.8 kbps, so either 352 or 353
        // passes.
        assertTrue(((TextView) d.findViewById(R.id.tvBitDepth)).getText().toString().matches("35\\d kbps"));
    }

    @Test
    public void searchesByName() throws Exception {
        list.requireView().findViewById(R.id.btnSearch).performClick();
        // the whole own name: the random hex tag in front of every name may itself hold "bb"
        ((EditText) list.requireView().findViewById(R.id.etSearch)).setText("BB.WAV");
        AudioTestSupport.idle();
        // The upper-case query still finds bb.wav, so matching ignores case.
        assertEquals(List.of("bb.wav"), names());
        list.requireView().findViewById(R.id.btnSearch).performClick(); // submits the same search
        AudioTestSupport.idle();
        assertEquals(List.of("bb.wav"), names());
        ((EditText) list.requireView().findViewById(R.id.etSearch)).setText("");
        AudioTestSupport.idle();
        // Clearing the query brings back all three rows.
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    @Test
    public void sortsByChosenOrder() throws Exception {
        t.keepConfig(); // the sort choice is saved in the shared config
        assertEquals(List.of("aa.wav", "bb.wav", "cc.wav"), names());
        list.requireView().findViewById(R.id.btnSort).performClick();
        AlertDialog d = AudioTestSupport.latestDialog();
        d.getListView().setItemChecked(3, true); // 大小 ↑: largest first
        AudioTestSupport.clickPositive(d);
        // Largest first: 3 s, 2 s, then 1 s.
        assertEquals(List.of("bb.wav", "cc.wav", "aa.wav"), names());
    }

    @Test
    public void selectsAllNoneAndOneInSingleFileModes() throws Exception {
        TextView count = list.requireView().findViewById(R.id.tvCount);
        list.requireView().findViewById(R.id.btnSelectAll).performClick();
        assertEquals("已选择 3 个", count.getText().toString());
        list.requireView().findViewById(R.id.btnUnselectAll).performClick();
        assertEquals("已选择 0 个", count.getText().toString());

        // Returns to the Audio tab so that the crop card can open its own list.
        t.activity.getSupportFragmentManager().popBackStack();
        AudioTestSupport.idle();
        AudioListFragment crop = t.openListFromTab(R.id.cardCrop, 3);
        // Ticking aa and then cc leaves only cc ticked: the crop list holds one file at a time.
        AudioTestSupport.check(crop, t.tag + "aa.wav");
        AudioTestSupport.check(crop, t.tag + "cc.wav");
        RecyclerView crv = crop.requireView().findViewById(R.id.recyclerView);
        assertFalse(((CheckBox) AudioTestSupport.row(crv, t.tag + "aa.wav").findViewById(R.id.cbSelect)).isChecked());
        assertTrue(((CheckBox) AudioTestSupport.row(crv, t.tag + "cc.wav").findViewById(R.id.cbSelect)).isChecked());
        assertEquals("已选择 1 个", ((TextView) crop.requireView().findViewById(R.id.tvCount)).getText().toString());
    }
}
