/*
 * Adds SettingsFragment to an activity's content view and clicks its buttons, checking the
 * dialogs, started intents and file changes that each one causes. setUp resets the host and swaps
 * in DEFAULT_CONFIG, and tearDown restores the saved config. click finds a view by id in the
 * fragment and then idles the main looper. Work done off the main thread, such as loading web data
 * or sizing folders, is awaited with waitFor, which pumps the looper until a condition holds.
 * Dialog contents are read by walking the view tree: collect gathers every CheckBox, box picks one
 * by title prefix, and findText takes the longest TextView.
 */
package com.welnotra.atool.settings;

import static com.welnotra.atool.settings.SettingsSupport.idle;
import static com.welnotra.atool.settings.SettingsSupport.latestAlert;
import static com.welnotra.atool.settings.SettingsSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.welnotra.atool.Preferences.PreferencesDialogFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.TestSupport;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.ui.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The settings tab: preferences, version and privacy, the QQ group button, clearing data. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private AppCompatActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        SettingsSupport.useConfig(SettingsSupport.DEFAULT_CONFIG);
        activity = TestSupport.themedActivity().get();
        fragment = new SettingsFragment();
        // commitNow attaches the fragment synchronously, so requireView works in every test
        // without first running the looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @After
    public void tearDown() throws Exception {
        SettingsSupport.restoreConfig();
    }

    private void click(int id) {
        fragment.requireView().findViewById(id).performClick();
        idle();
    }

    @Test
    public void preferencesButtonOpensPreferences() {
        click(R.id.btn_preferences);

        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("preferences_dialog");
        assertTrue(shown instanceof PreferencesDialogFragment);
        assertTrue(((PreferencesDialogFragment) shown).getDialog().isShowing());
        TextView output = shown.requireView().findViewById(R.id.tv_media_output_path);
        // The path shown comes from the ProjectCatalogue value in DEFAULT_CONFIG.
        assertEquals(SettingsSupport.ROOT + "/Project", output.getText().toString());
    }

    @Test
    public void versionDialogShowsAboutAndLeadsToPrivacy() throws Exception {
        click(R.id.btn_version_privacy);

        AlertDialog version = latestAlert();
        // The about text is taken as the longest TextView in the dialog's window.
        CharSequence about = findText(version.getWindow().getDecorView()).getText();
        assertTrue(about.toString().startsWith("ATool 版本: 1.0\n\n一款本地运行的媒体工具箱。"));
        // A line that starts with "#" is shown without the mark, in red.
        String marked = "所有处理均在本机完成";
        // The marked line must start right after a newline, which shows the "#" was removed rather
        // than left in front of it.
        int at = about.toString().indexOf(marked);
        assertTrue(at > 0 && about.charAt(at - 1) == '\n');
        // Exactly one ForegroundColorSpan may cover that line, and its color must be the app's
        // red.
        ForegroundColorSpan[] red = ((Spanned) about).getSpans(at, at + marked.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(activity.getColor(R.color.red), red[0].getForegroundColor());

        version.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog privacy = latestAlert();
        // The privacy dialog must show the asset file's text, trimmed. The file is read from the
        // source tree, relative to the working directory.
        String policy = new String(Files.readAllBytes(new File("src/main/assets/隐私政策.txt").toPath()), "UTF-8");
        assertEquals(policy.trim(), findText(privacy.getWindow().getDecorView()).getText().toString());
    }

    @Test
    public void groupButtonOpensTheGroupOfTheWebContent() throws Exception {
        // Waits until the private webData map, read by reflection and filled in the background,
        // holds the group key, and only then clicks the button.
        Field webData = SettingsFragment.class.getDeclaredField("webData");
        webData.setAccessible(true);
        waitFor(() -> {
            try {
                return ((Map<?, ?>) webData.get(fragment)).containsKey("QQ群");
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        click(R.id.btn_about);
        waitFor(() -> latestAlert() != null && latestAlert().isShowing());

        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        String opened = shadowOf(activity).getNextStartedActivity().getDataString();
        // The started intent's data must be the group card URI carrying the group number and the
        // group card type.
        assertTrue(opened, opened.startsWith("mqqapi://card/show_pslcard?") && opened.contains("uin=20002&card_type=group"));
    }

    @Test
    public void clearDataShowsSizesAndClearsTheTickedFolders() throws Exception {
        File project = new File(SettingsSupport.ROOT, "SettingsTest/Project");
        File output = new File(project, "sub/out.mp4");
        output.getParentFile().mkdirs();
        // Writes 1536 bytes, which the dialog must show as 1.5 KB (1536 / 1024 = 1.5). The file
        // sits in a subfolder so the test can show that clearing keeps folders.
        Files.write(output.toPath(), new byte[1536]);
        File userfile = new File(SettingsSupport.ROOT, "Userfile");
        userfile.mkdirs();
        File apiConfig = new File(userfile, "settings_test.json");
        File note = new File(userfile, "settings_test.txt");
        Files.write(apiConfig.toPath(), "{}".getBytes());
        Files.write(note.toPath(), "keep".getBytes());
        // Points ProjectCatalogue at the test folder, so the custom project option measures and
        // clears only that folder.
        TestSupport.writeConfig(SettingsSupport.DEFAULT_CONFIG.replace(
                "\"ProjectCatalogue\":\"/storage/emulated/0/welnotra/ATool/Project\"",
                "\"ProjectCatalogue\":\"" + project + "\""));

        click(R.id.btn_clear_data);
        AlertDialog dialog = latestAlert();
        List<CheckBox> boxes = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), boxes);
        CheckBox custom = box(boxes, "自定义工程目录");
        CheckBox api = box(boxes, "默认API配置");
        // Sizes are computed off the main thread and appended after " - ", so the test waits for
        // that separator to appear.
        waitFor(() -> custom.getText().toString().contains(" - "));
        assertEquals("自定义工程目录 - 1.5 KB", custom.getText().toString());

        custom.setChecked(true);
        api.setChecked(true);
        // The first positive button asks to clear and the second confirms in a follow-up dialog.
        // The toast's count of 2 matches the two options ticked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "成功清除 2 项数据".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(output.exists());
        // Files are removed but the folder tree stays: sub still exists after out.mp4 is deleted.
        assertTrue(output.getParentFile().isDirectory());
        assertFalse(apiConfig.exists());
        // Only the API configs (*.json) of the default Userfile folder are cleared.
        assertTrue(note.exists());
        // Removes the kept note so the shared Userfile folder holds no test files afterwards.
        note.delete();
    }

    /**
     * Matches by prefix because each title may gain a size suffix once it has loaded.
     */
    private static CheckBox box(List<CheckBox> boxes, String title) {
        for (CheckBox box : boxes) {
            if (box.getText().toString().startsWith(title)) return box;
        }
        throw new AssertionError("no option " + title);
    }

    /**
     * Depth-first walk that adds each CheckBox to the list in view-tree order.
     */
    private static void collect(View view, List<CheckBox> boxes) {
        if (view instanceof CheckBox) boxes.add((CheckBox) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), boxes);
        }
    }

    /** The dialog's own text: the longest TextView in it. */
    private static TextView findText(View view) {
        // Only strictly longer text replaces the current best, so on a tie the view met first is
        // kept.
        TextView best = null;
        if (view instanceof TextView) best = (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) view).getChildAt(i));
                if (t != null && (best == null || t.getText().length() > best.getText().length())) best = t;
            }
        }
        return best;
    }
}
