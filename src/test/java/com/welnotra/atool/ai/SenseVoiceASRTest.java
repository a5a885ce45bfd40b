/*
 * Drives SenseVoiceASR over a 3.6 s clip holding two one-second tones in silence. It checks the
 * recognized text, the token start times, and the SRT and ASS texts. The test model is installed
 * first. Then loadModel, setOutputFormat and startRecognition run in that order, the callback's
 * result is awaited, and release is called once the result is in.
 */
package com.welnotra.atool.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.AI.SenseVoice.SenseVoiceASR;
import com.welnotra.atool.AI.SenseVoice.SenseVoiceModelManager;
import com.welnotra.atool.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SenseVoiceASRTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    // The ffmpeg command and the subtitle times and sizes carry numbers, which Arabic-Indic
    // digits would break.
    @Rule public final TestRule arabicDigits = TestSupport.locale(Locale.forLanguageTag("ar-EG"));

    /**
     * The test model "hears" which of four frequency bands is loudest: a low tone then a middle
     * one read as 低 then 中, timed in the SRT where they sound.
     */
    @Test
    public void recognizesTonesIntoSrt() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        // The test model goes into the sensevoice folder under the manager's base directory, and
        // that path is later given to loadModel.
        File dir = new File(SenseVoiceModelManager.BASE_MODEL_DIR, "sensevoice");
        TestSupport.installSenseVoice(dir);
        int rate = 16000;
        // 3.6 × 16000 = 57600 samples, left at zero (silence) wherever no tone is written.
        float[] x = new float[(int) (rate * 3.6)];
        for (int i = 0; i < rate; i++) {
            // A 300 Hz tone starts at 0.6 s (sample 9600) and a 1000 Hz tone at 2.1 s (sample
            // 33600), each 16000 samples long. Silence fills 1.6 s to 2.1 s between them.
            x[(int) (0.6 * rate) + i] = (float) (0.5 * Math.sin(2 * Math.PI * 300 * i / rate));
            x[(int) (2.1 * rate) + i] = (float) (0.5 * Math.sin(2 * Math.PI * 1000 * i / rate));
        }
        File in = tmp.newFile("speech.wav");
        AiTestFiles.writeWav(in, rate, 1, x);

        AiTestFiles.Outcome<SenseVoiceASR.RecognitionResult> done = new AiTestFiles.Outcome<>();
        SenseVoiceASR asr = new SenseVoiceASR(ctx, new SenseVoiceASR.SenseVoiceCallback() {
            @Override public void onProgress(String message) { }
            @Override public void onSuccess(SenseVoiceASR.RecognitionResult result) { done.success(result); }
            @Override public void onError(String error) { done.error(error); }
        });
        asr.loadModel(dir.getAbsolutePath());
        asr.setOutputFormat(SenseVoiceASR.OutputFormat.SRT);
        asr.startRecognition(Uri.fromFile(in));
        SenseVoiceASR.RecognitionResult r = done.await(60);
        asr.release();

        assertEquals("低中", r.plainText);
        assertEquals(2, r.tokens.size());
        // Each token's start time must land within 0.1 s of where its tone begins.
        assertEquals(0.6, r.tokens.get(0).startTime, 0.1);
        assertEquals(2.1, r.tokens.get(1).startTime, 0.1);
        // The first cue is numbered 1 and starts within the first second. The SRT's last line
        // holds both characters.
        assertTrue(r.getFormattedOutput(), r.getFormattedOutput().startsWith("1\n00:00:00,"));
        assertTrue(r.getFormattedOutput(), r.getFormattedOutput().endsWith("\n低中"));
        // The ASS text is filled in too, even though SRT was chosen: a Default style at size 24
        // and a dialogue that starts in the first second.
        assertTrue(r.assContent, r.assContent.contains("Style: Default,Microsoft YaHei,24,")
                && r.assContent.contains("\nDialogue: 0,0:00:00."));
    }
}
