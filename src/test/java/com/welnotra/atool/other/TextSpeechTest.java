/*
 * Robolectric test of the text-to-speech screen opened from the Other tab's card. It waits for the
 * engine to become ready and speaks a phrase, checking the text through Robolectric's TextToSpeech
 * shadow. It then saves the phrase under a chosen name and checks that a finished WAV file appears
 * in the project folder. `closedWav` checks the WAV header against the file's real size.
 */
package com.welnotra.atool.other;

import static com.welnotra.atool.other.OtherTestSupport.click;
import static com.welnotra.atool.other.OtherTestSupport.idle;
import static com.welnotra.atool.other.OtherTestSupport.latestDialog;
import static com.welnotra.atool.other.OtherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welnotra.atool.MinorFeature.TextSpeech;
import com.welnotra.atool.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class TextSpeechTest {
    @Rule public final OtherTestSupport support = new OtherTestSupport();

    /** From the Other tab's card: the engine gets ready, speaks the text and saves it as a WAV. */
    @Test
    public void speaksAndSavesWavIntoProjectFolder() throws Exception {
        AppCompatActivity activity = OtherTestSupport.openCard(R.id.cardTextToSpeech);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof TextSpeech);
        TextView status = activity.findViewById(R.id.tvStatus);
        // The engine starts asynchronously, so the test polls until the status reports ready and
        // the speak button is enabled.
        waitFor("the engine", 30, () -> status.getText().toString().startsWith("语音引擎就绪")
                && activity.findViewById(R.id.btnSpeak).isEnabled());

        ((EditText) activity.findViewById(R.id.editTextInput)).setText("你好，世界");
        activity.findViewById(R.id.btnSpeak).performClick();
        idle();
        // The shadow records the last text passed to the engine, so the spoken phrase can be
        // checked without audio output.
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("你好，世界", tts.getLastSpokenText());
        assertEquals("播放完成", OtherTestSupport.toast());

        activity.findViewById(R.id.btnSaveAudio).performClick();
        idle();
        AlertDialog save = latestDialog();
        ((EditText) save.findViewById(R.id.etFileName)).setText("问候");
        click(save, AlertDialog.BUTTON_POSITIVE);
        // The screen announces the file when the engine reports it done: by then it is complete
        // (its WAV header holds the final size).
        waitFor("the saved file", 30, () -> "音频保存成功: 问候.wav".equals(OtherTestSupport.toast()));
        File wav = new File(support.project, "问候.wav");
        assertTrue(closedWav(wav));
        String[] probe = OtherTestSupport.streamAndDuration(wav);
        assertEquals("audio", probe[0]);
        // The probe must see an audio stream longer than 0.5 s, so the file holds more than a
        // header.
        assertTrue(probe[1], Double.parseDouble(probe[1]) > 0.5);
    }

    /**
     * A complete RIFF file stores its length minus 8 in bytes 4 to 7, little-endian; for example,
     * a 44-byte header plus 1000 data bytes gives a file of 1044 bytes and a field of 1036.
     */
    private static boolean closedWav(File wav) throws IOException {
        // Anything shorter than the 44-byte standard WAV header is treated as unfinished.
        if (wav.length() < 44) return false;
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            f.seek(4);
            // `readInt` reads big-endian, so `reverseBytes` turns the field into its little-endian
            // value before the comparison.
            return Integer.reverseBytes(f.readInt()) == f.length() - 8;
        }
    }
}
