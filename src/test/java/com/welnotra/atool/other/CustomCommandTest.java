/*
 * Robolectric tests of the screen that saves and runs user-typed ffmpeg commands. The first test
 * starts that screen with the intent sent by the Other tab's card and runs a command that writes a
 * one-second tone. It checks the log and the output file, saves the log, and then starts a fresh
 * activity to see that the command was kept. The second test saves a command, edits it from the
 * list into one with a missing input, and checks how the failure is reported. It also checks that
 * the edit replaced the saved entry. `cardIntent` and `commandRow` are shared helpers.
 */
package com.welnotra.atool.other;

import static com.welnotra.atool.other.OtherTestSupport.click;
import static com.welnotra.atool.other.OtherTestSupport.idle;
import static com.welnotra.atool.other.OtherTestSupport.latestDialog;
import static com.welnotra.atool.other.OtherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.CustomActivity;
import com.welnotra.atool.ui.OtherFragment;

import io.github.rosemoe.sora.widget.CodeEditor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomCommandTest {
    @Rule public final OtherTestSupport support = new OtherTestSupport();

    /**
     * From the Other tab's card: a new command is added and run through ffmpeg with its log shown,
     * the log is saved into the project folder, and the command is still listed on the next start.
     */
    @Test
    public void addRunSaveLogAndKeepCommand() throws Exception {
        // Only the intent is captured here; the activity is then built with exactly what the card
        // sends, and the same intent is reused for the restart.
        Intent started = cardIntent();
        ActivityController<CustomActivity> controller = Robolectric.buildActivity(CustomActivity.class, started).setup();
        CustomActivity activity = controller.get();
        File tone = new File(support.dir, "音 调.wav");
        // The output path contains a space, so it is wrapped in double quotes; the probe below
        // finds the file at that exact path, which shows the quoted path was passed as one
        // argument.
        String command = "-f lavfi -i sine=frequency=440:duration=1 -y \"" + tone.getAbsolutePath() + "\"";

        activity.findViewById(R.id.btnAddDefault).performClick();
        idle();
        AlertDialog add = latestDialog();
        ((EditText) add.findViewById(R.id.etCommand)).setText(command);
        // The neutral button saves the command and runs it in one step.
        click(add, AlertDialog.BUTTON_NEUTRAL); // 保存并执行

        CodeEditor log = activity.findViewById(R.id.tvLog);
        // The run happens off the main thread, so the test polls the log for the success marker
        // for up to 60.
        waitFor("the run", 60, () -> log.getText().toString().contains("执行成功"));
        // Once the run ends the log panel is visible and the loading overlay is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingOverlay).getVisibility());
        // "Output #0, wav" is ffmpeg's own output line, which shows that ffmpeg's output is copied
        // into the log.
        assertTrue(log.getText().toString(), log.getText().toString().contains("Output #0, wav"));
        String[] probe = OtherTestSupport.streamAndDuration(tone);
        assertEquals("audio", probe[0]);
        // The sine source asked for duration=1, so the probe must report 1.0 s within 0.05.
        assertEquals(1.0, Double.parseDouble(probe[1]), 0.05);

        activity.findViewById(R.id.btnSaveLog).performClick();
        // The log is listed straight after the click with no `idle` or wait, so the save must be
        // complete when the click returns.
        File[] saved = support.project.listFiles((d, n) -> n.startsWith("FFmpeg日志_") && n.endsWith(".txt"));
        assertNotNull(saved);
        assertEquals(1, saved.length);
        String text = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        // The saved log starts with the full command line prefixed by "ffmpeg " and later contains
        // the success marker.
        assertTrue(text, text.startsWith("ffmpeg " + command) && text.contains("执行成功"));
        // The first activity is destroyed so that the command shown next has to come from what was
        // saved, not from memory.
        controller.pause().stop().destroy();

        CustomActivity again = Robolectric.buildActivity(CustomActivity.class, started).setup().get();
        again.findViewById(R.id.btnAddDefault).performClick();
        idle();
        assertEquals(command, commandRow(latestDialog(), 0));
    }

    /**
     * A saved command edited from the list replaces the old one in place, and a command that ffmpeg
     * refuses reports failure with ffmpeg's return code.
     */
    @Test
    public void editedCommandReplacesOldAndFailureShowsReturnCode() throws Exception {
        CustomActivity activity = Robolectric.buildActivity(CustomActivity.class).setup().get();
        activity.findViewById(R.id.btnAddDefault).performClick();
        idle();
        AlertDialog add = latestDialog();
        ((EditText) add.findViewById(R.id.etCommand)).setText("-version");
        // The positive button only saves the command, without running it.
        click(add, AlertDialog.BUTTON_POSITIVE); // 保存

        activity.findViewById(R.id.btnAddDefault).performClick();
        idle();
        AlertDialog list = latestDialog();
        // With a command saved, the add button's dialog lists it; tapping row 0 opens that
        // command's edit dialog.
        OtherTestSupport.row(list.findViewById(R.id.recyclerView), 0).performClick();
        idle();
        AlertDialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.etCommand)).setText("-i /nonexistent/无此文件.wav -y " + support.dir + "/x.wav");
        click(edit, AlertDialog.BUTTON_NEUTRAL); // 保存并执行

        CodeEditor log = activity.findViewById(R.id.tvLog);
        waitFor("the run", 60, () -> log.getText().toString().contains("执行失败"));
        assertTrue(log.getText().toString(), log.getText().toString().contains("No such file or directory"));
        // The input file does not exist, so ffmpeg exits with code 1, and the log line must carry
        // that code and end with a newline.
        assertTrue(log.getText().toString(), log.getText().toString().contains("执行失败，返回码: 1\n"));
        assertEquals("执行失败", OtherTestSupport.toast());

        activity.findViewById(R.id.btnAddDefault).performClick();
        idle();
        AlertDialog after = latestDialog();
        // After the edit, one entry remains and it holds the edited text, so the edit replaced the
        // entry rather than adding a new one.
        assertEquals(1, ((RecyclerView) after.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue(commandRow(after, 0).startsWith("-i /nonexistent/"));
    }

    /** The intent that the Other tab's "custom" card starts. */
    private static Intent cardIntent() {
        androidx.appcompat.app.AppCompatActivity host = OtherTestSupport.show(new OtherFragment());
        host.findViewById(R.id.cardCustom).performClick();
        // Robolectric's shadow records the intent of the next started activity instead of
        // launching it.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CustomActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static String commandRow(AlertDialog dialog, int position) {
        // Reads the command text from the row at `position` in the dialog's RecyclerView.
        android.widget.TextView tv = OtherTestSupport.row(dialog.findViewById(R.id.recyclerView), position)
                .findViewById(R.id.tvCommand);
        return tv.getText().toString();
    }
}
