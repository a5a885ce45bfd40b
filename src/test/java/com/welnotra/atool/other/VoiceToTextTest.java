/*
 * Robolectric test of the voice-to-text screen opened from the Other tab's card. It installs the
 * small SenseVoice model and feeds the microphone a 4.6 s recording with two tones. It then checks
 * that the first segment's text appears while recording is still running and that the rest is
 * added on stop. Finally it checks that the settings button opens the model download dialog.
 */
package com.welnotra.atool.other;

import static com.welnotra.atool.other.OtherTestSupport.idle;
import static com.welnotra.atool.other.OtherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnotra.atool.AI.SenseVoice.SenseVoiceModelManager;
import com.welnotra.atool.MinorFeature.VoiceToTextFragment;
import com.welnotra.atool.R;

import io.github.rosemoe.sora.widget.CodeEditor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VoiceToTextTest {
    @Rule public final OtherTestSupport support = new OtherTestSupport();

    /**
     * From the Other tab's card, on the small SenseVoice model (it "hears" the loudest of four bands):
     * a low tone in the first three-second segment is written while recording, a middle tone in the
     * unfinished segment when recording stops.
     */
    @Test
    public void writesRecognizedTextWhileRecording() throws Exception {
        File dir = new File(SenseVoiceModelManager.BASE_MODEL_DIR, "sensevoice");
        OtherTestSupport.installSenseVoice(dir);
        File font = new File(dir, "msyh.ttc");
        // If the model folder lacks a file named msyh.ttc, a small one is written so the folder
        // contains it.
        if (!font.exists()) Files.write(font.toPath(), "font".getBytes(StandardCharsets.UTF_8));
        int rate = 16000;
        // 4.6 s at 16000 Hz gives 73,600 samples, silent except for the two tones written below.
        short[] x = new short[(int) (rate * 4.6)];
        for (int i = 0; i < rate; i++) {
            // The 300 Hz tone runs from 0.5 s to 1.5 s, inside the first three-second segment; the
            // 1000 Hz tone runs from 3.3 s to 4.3 s, inside the second segment.
            x[rate / 2 + i] = (short) (16000 * Math.sin(2 * Math.PI * 300 * i / rate));
            x[(int) (3.3 * rate) + i] = (short) (16000 * Math.sin(2 * Math.PI * 1000 * i / rate));
        }
        support.hear("speech.wav", rate, x);

        AppCompatActivity activity = OtherTestSupport.openCard(R.id.cardVoiceToText);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof VoiceToTextFragment);
        Button startStop = activity.findViewById(R.id.btnStartStop);
        TextView status = activity.findViewById(R.id.tvStatus);
        CodeEditor editor = activity.findViewById(R.id.codeEditor);

        startStop.performClick();
        // The button's label switches to the stop text as soon as it is clicked.
        assertEquals("停止识别", startStop.getText().toString());
        // The first segment's result appears while recording is still running.
        waitFor("the first segment", 60, () -> editor.getText().toString().equals("低"));
        Thread.sleep(2000); // the second tone ends 1.3 s into the next segment
        // Stopping early makes the unfinished second segment get recognised, so its text is
        // appended after the first.
        startStop.performClick();
        waitFor("the end", 60, () -> status.getText().toString().equals("已停止"));
        assertEquals("低中", editor.getText().toString());
        assertEquals("开始识别", startStop.getText().toString());

        activity.findViewById(R.id.btnSettings).performClick();
        idle();
        // The settings button opens an AlertDialog whose title is read through appcompat's
        // alertTitle id.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("下载AI模型", ((TextView) ShadowDialog.getLatestDialog().findViewById(
                androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
