/*
 * Opens PreferencesDialogFragment on an activity and drives its cards, switches and sub-dialogs,
 * then checks the config JSON on disk, the getters that read it and the labels on screen. setUp
 * resets the host and writes DEFAULT_CONFIG, keeping the config that was there before. tearDown
 * puts that config back, so a test that rewrites the config through TestSupport.writeConfig does
 * not leak into the others. Most steps click a view and then idle the main looper, so that posted
 * work and new dialogs settle before the latest dialog is fetched. Input dialogs are filled by
 * enterAndConfirm, and the list inside a dialog is found by a depth-first search for the first
 * RecyclerView.
 */
package com.welnotra.atool.settings;

import static com.welnotra.atool.settings.SettingsSupport.config;
import static com.welnotra.atool.settings.SettingsSupport.idle;
import static com.welnotra.atool.settings.SettingsSupport.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.MainActivity;
import com.welnotra.atool.Preferences.PreferencesDialogFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.TestSupport;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.Utils.GetUserfileCatalogue;
import com.welnotra.atool.Utils.Sort;
import com.welnotra.atool.host.Host;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The preferences screen: theme, update check, sort, folders, data filters, memory monitor. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        SettingsSupport.useConfig(SettingsSupport.DEFAULT_CONFIG);
    }

    @After
    public void tearDown() throws Exception {
        SettingsSupport.restoreConfig();
    }

    /**
     * Shows the fragment under the tag "preferences_dialog" and flushes the transaction so its
     * view exists. It then idles so that posted setup runs. requireView throws if the view is
     * still missing.
     */
    private static View open(AppCompatActivity activity) {
        PreferencesDialogFragment fragment = new PreferencesDialogFragment();
        fragment.show(activity.getSupportFragmentManager(), "preferences_dialog");
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        return fragment.requireView();
    }

    @Test
    public void pickedThemeIsAppliedOnNextStart() {
        // Uses MainActivity rather than a bare themed activity, because the theme is read back
        // from a second MainActivity built afterwards.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = open(first);
        screen.findViewById(R.id.card_change_theme).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView themes = picker.findViewById(R.id.theme_recycler);
        // Measures the list 1000 px wide with unbounded height and lays it out. This binds the
        // view holders, so findViewHolderForAdapterPosition(0) returns a holder instead of null.
        themes.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        themes.layout(0, 0, 1000, themes.getMeasuredHeight());
        View red = themes.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("红", ((TextView) red.findViewById(R.id.color_name)).getText().toString());
        red.performClick();
        idle();

        // A fresh activity picks up the saved theme while it is created. colorPrimary resolving to
        // theme_red shows that the choice was stored.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        TypedValue primary = new TypedValue();
        next.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(next.getColor(R.color.theme_red), primary.data);
    }

    @Test
    public void checkUpdateCardRunsTheSignatureCheck() throws Exception {
        File log = new File(SettingsSupport.ROOT, "Buglog/crash_log.txt");
        // Line count of the crash log before the click. The log may already hold lines from other
        // tests, so the test checks that it grows by exactly one line rather than checking its
        // content.
        int before = log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).size() : 0;
        View screen = open(TestSupport.themedActivity().get());

        screen.findViewById(R.id.card_check_update).performClick();

        // This build is not signed with the built-in key: the check fails and records it. The exit
        // that follows is posted to the main looper, whose clock this test never moves.
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s of wall-clock time, because the check runs on its own thread rather
        // than through the looper that idle drives.
        while ((log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).size() : 0) == before
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(before + 1, Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).size());
        Thread.sleep(500); // lets the check's thread end inside this test
    }

    @Test
    public void sortChoiceIsSavedForTheLists() throws Exception {
        View screen = open(TestSupport.themedActivity().get());
        screen.findViewById(R.id.card_file_sort).performClick();
        idle();
        AlertDialog dialog = latestAlert();
        // Taps list row 3. Afterwards the config key and Sort.readSortType must both read 3, and
        // the card's label must show the matching sort name.
        dialog.getListView().performItemClick(null, 3, 3);
        idle();

        assertEquals(3, config().getInt("lastSortType"));
        assertEquals(3, Sort.readSortType());
        assertEquals("大小 ↑", ((TextView) screen.findViewById(R.id.tv_sort_type)).getText().toString());
    }

    @Test
    public void outputAndApiFoldersMoveWhereJobsWriteAndConfigsAreRead() throws Exception {
        View screen = open(TestSupport.themedActivity().get());
        String output = SettingsSupport.ROOT + "/Output2";
        String api = SettingsSupport.ROOT + "/Api2";

        // Each card opens the shared input dialog, in which enterAndConfirm types the path and
        // presses the positive button.
        screen.findViewById(R.id.card_media_output).performClick();
        idle();
        enterAndConfirm(output);
        screen.findViewById(R.id.card_api_file).performClick();
        idle();
        enterAndConfirm(api);

        assertEquals(output, GetProjectCatalogue.getProjectDirectory());
        assertEquals(api, GetUserfileCatalogue.getUserfileCatalogue());
        assertEquals(output, ((TextView) screen.findViewById(R.id.tv_media_output_path)).getText().toString());
        assertEquals(api, ((TextView) screen.findViewById(R.id.tv_api_file_path)).getText().toString());
        // Shows that the folder edits rewrote only their own keys: AppUpdate keeps the value 1
        // from DEFAULT_CONFIG.
        assertEquals(1, config().getInt("AppUpdate"));
    }

    @Test
    public void filterPathIsAddedToItsList() throws Exception {
        // Turns on the data filter and the audio list filter. When they are off the edit card is
        // blocked, as the data-filter test shows for video.
        TestSupport.writeConfig(SettingsSupport.DEFAULT_CONFIG.replace("\"DataFilter\":0", "\"DataFilter\":1")
                .replace("\"AudioListFilter\":0", "\"AudioListFilter\":1"));
        View screen = open(TestSupport.themedActivity().get());

        screen.findViewById(R.id.card_edit_audio_filter).performClick();
        idle();
        AlertDialog list = latestAlert();
        RecyclerView paths = findRecycler(list.getWindow().getDecorView());
        // DEFAULT_CONFIG lists one audio folder, so the adapter starts with one row.
        assertEquals(1, paths.getAdapter().getItemCount());
        // The list dialog's positive button opens the input dialog for a new path.
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        enterAndConfirm("/storage/emulated/0/Music");

        JSONArray saved = config().getJSONArray("AudioType");
        assertEquals(2, saved.length());
        assertEquals("/storage/emulated/0/Music", saved.getString(1));
        // The same adapter instance now has two rows, so the open list refreshes in place.
        assertEquals(2, paths.getAdapter().getItemCount());
    }

    @Test
    public void dataFilterOffForcesTheOtherFiltersOff() throws Exception {
        // Replacing every ":0," turns on each flag followed by a comma: DataFilter,
        // AudioListFilter, VideoListFilter, ImageListFilter and AutomaticUpdate. Memory is
        // followed by "}", so it stays 0.
        TestSupport.writeConfig(SettingsSupport.DEFAULT_CONFIG.replace(":0,", ":1,"));
        View screen = open(TestSupport.themedActivity().get());

        // The click turns the data filter from 1 to 0, which must also clear the four flags that
        // depend on it.
        screen.findViewById(R.id.switch_data_filter).performClick();
        idle();

        for (String key : new String[]{"DataFilter", "AudioListFilter", "VideoListFilter", "ImageListFilter",
                "AutomaticUpdate"}) {
            assertEquals(key, 0, config().getInt(key));
        }
        assertFalse(((CompoundButton) screen.findViewById(R.id.switch_audio_filter)).isChecked());
        assertFalse(screen.findViewById(R.id.switch_image_filter).isEnabled());
        // Counts the dialogs shown so far, so the next click can be shown to open none and only
        // show the toast.
        int dialogs = ShadowDialog.getShownDialogs().size();
        screen.findViewById(R.id.card_edit_video_filter).performClick();
        idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("请先开启视频过滤", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memoryMonitorAsksForOverlayPermissionFirst() throws Exception {
        // With overlay permission denied, turning the monitor on must open the overlay setting for
        // this package, leave the switch off and keep Memory at 0.
        ShadowSettings.setCanDrawOverlays(false);
        AppCompatActivity activity = TestSupport.themedActivity().get();
        View screen = open(activity);
        CompoundButton monitor = screen.findViewById(R.id.switch_memory_monitor);

        monitor.performClick();
        idle();

        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + activity.getPackageName(), asked.getDataString());
        assertFalse(monitor.isChecked());
        assertEquals(0, config().getInt("Memory"));
    }

    /** Types into the open input dialog (layout dialog_ffmpeg_input) and presses its positive button. */
    private static void enterAndConfirm(String text) {
        // assertNotNull fails at once if the latest dialog does not contain the etCommand field.
        AlertDialog input = latestAlert();
        EditText field = input.findViewById(R.id.etCommand);
        assertNotNull(field);
        field.setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first RecyclerView in child order, or null if there is
     * none.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
