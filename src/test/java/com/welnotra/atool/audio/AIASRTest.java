package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.AI.SenseVoice.SenseVoiceModelManager;
import com.welnotra.atool.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Speech recognition from its card: AIASRDialog runs SenseVoiceASR (the small test model hears a
 * low tone as 低 and a middle one as 中) and writes the transcript into the project folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AIASRTest {
    private final File modelDir = new File(SenseVoiceModelManager.BASE_MODEL_DIR, "sensevoice");
    @Rule public final AudioTestSupport t = new AudioTestSupport();

    private void installModel() throws Exception {
        // Installs the same small SenseVoice test model that the ai tests use.
        AudioTestSupport.installSenseVoice(modelDir);
        // the font the subtitle job burns with; the manager counts the model complete with it
        Files.write(new File(modelDir, "msyh.ttc").toPath(), new byte[]{1});
    }

    /** Makes the clip from the lavfi source, recognises it from the card as SRT and returns the one output. */
    private List<File> transcribeToSrt(String name, String source) throws Exception {
        installModel();
        // Makes the clip from a lavfi source, given as ffmpeg input arguments.
        t.make(name, "-f", "lavfi", "-i", source);
        t.runFromCard(R.id.cardAIASR, 1);
        AlertDialog choose = AudioTestSupport.latestDialog();
        // The format RadioGroup is the first child of the dialog's custom view, and its third
        // button is SRT.
        RadioGroup formats = (RadioGroup) ((ViewGroup) choose.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        formats.getChildAt(2).performClick(); // SRT
        AudioTestSupport.clickPositive(choose);
        // Waits up to 120 s for the finished dialog. Its log text becomes the message of the next
        // assertion.
        String log = AudioTestSupport.confirmWhenTitled("AI语音识别完成", 120);

        List<File> out = t.outputs();
        // Exactly one transcript must be written.
        assertEquals(log, 1, out.size());
        return out;
    }

    @Test
    public void writesSrtTranscript() throws Exception {
        // Commas inside filter arguments are escaped as \, because lavfi uses the comma to
        // separate filters.
        List<File> out = transcribeToSrt("speech.wav",
                "aevalsrc=0.5*sin(2*PI*300*t)*between(t\\,0.6\\,1.6)+0.5*sin(2*PI*1000*t)*between(t\\,2.1\\,3.1):s=16000:d=3.6");
        // The output name is the tag, the clip's base name, 语音识别, an 8-digit and a 6-digit time
        // stamp, 8 word characters and .srt.
        assertTrue(out.get(0).getName(), out.get(0).getName().matches(t.tag + "speech_语音识别_\\d{8}_\\d{6}_\\w{8}\\.srt"));
        String srt = new String(Files.readAllBytes(out.get(0).toPath()), StandardCharsets.UTF_8);
        assertTrue(srt, srt.startsWith("1\n00:00:00,"));
        assertTrue(srt, srt.endsWith("\n低中"));
    }

    /** The same low tone twice, with silence (blank frames) between: both are heard, 低低. */
    @Test
    public void keepsRepeatedTokenAcrossBlank() throws Exception {
        List<File> out = transcribeToSrt("twice.wav",
                "aevalsrc=0.5*sin(2*PI*300*t)*(between(t\\,0.6\\,1.6)+between(t\\,2.1\\,3.1)):s=16000:d=3.6");
        String srt = new String(Files.readAllBytes(out.get(0).toPath()), StandardCharsets.UTF_8);
        assertTrue(srt, srt.endsWith("\n低低"));
    }

    /** Without a complete model the card offers the model download instead. */
    @Test
    public void offersDownloadWithoutCompleteModel() throws Exception {
        installModel();
        // Without the font, the manager counts the model as incomplete.
        new File(modelDir, "msyh.ttc").delete();
        t.tone("speech.wav", 300, 1, 16000, 1);
        t.runFromCard(R.id.cardAIASR, 1);
        // Instead of running, the card opens the model download dialog.
        assertEquals("下载AI模型", AudioTestSupport.title(AudioTestSupport.latestDialog()));
    }
}
