/*
 * Robolectric test of the Edit tab's denoise flow. DTLN model files are installed and a one-second
 * MP3 tone is made with ffmpeg and registered to get a content Uri. The test answers the screen's
 * document-picker request with that Uri and presses denoise. It then checks the log, the output
 * WAV in the configured project folder, and that the tone survives.
 */
package com.welnotra.atool.other;

import static com.welnotra.atool.other.OtherTestSupport.idle;
import static com.welnotra.atool.other.OtherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.AI.NoiseReduction.AiAudioModelManager;
import com.welnotra.atool.R;
import com.welnotra.atool.host.MediaStoreStandIn;
import com.welnotra.atool.ui.EditFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditDenoiseTest {
    @Rule public final OtherTestSupport support = new OtherTestSupport();

    /**
     * The Edit tab: an MP3 picked from the document picker is denoised by DTLN into the project
     * folder that the config names (moved away from the default), with the engine's log shown.
     */
    @Test
    public void denoisesPickedAudioIntoProjectFolder() throws Exception {
        // The model folder is taken from a ModelInfo built from {"name":"DTLN"}, and the model
        // files are installed there before the screen opens.
        File models = new AiAudioModelManager.ModelInfo(new JSONObject("{\"name\":\"DTLN\"}")).localDir;
        OtherTestSupport.installDtln(models);
        // The input is one second of a 440 Hz sine at 44100 Hz, encoded with libmp3lame at a path
        // containing a space.
        File mp3 = OtherTestSupport.ffmpeg(new File(support.dir, "Music/嘈杂 录音.mp3"),
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=1", "-c:a", "libmp3lame");
        Uri picked = MediaStoreStandIn.scan(ApplicationProvider.getApplicationContext(), mp3.getAbsolutePath(), null);

        AppCompatActivity activity = OtherTestSupport.show(new EditFragment());
        activity.findViewById(R.id.btnPickAudio).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("audio/*", request.intent.getType());
        // Answers the open-document request with RESULT_OK and the registered Uri, as the picker
        // would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The path field shows the file's display name, not its full path.
        assertEquals("嘈杂 录音.mp3", ((TextView) activity.findViewById(R.id.etAudioPath)).getText().toString());

        activity.findViewById(R.id.btnDenoise).performClick();
        TextView log = activity.findViewById(R.id.tvLog);
        // Re-enabling the denoise button marks the end of processing; the test polls for up to
        // 120.
        waitFor("the denoise", 120, () -> activity.findViewById(R.id.btnDenoise).isEnabled());
        // The log must name the project folder set in the test config, which shows the output goes
        // there and not to a default location.
        assertTrue(log.getText().toString(), log.getText().toString().contains("[DTLN] 处理完成: " + support.project));
        File[] out = support.project.listFiles((d, n) -> n.startsWith("DTLN_降噪结果_") && n.endsWith(".wav"));
        assertNotNull(out);
        assertEquals(1, out.length);
        String[] probe = OtherTestSupport.streamAndDuration(out[0]);
        assertEquals("audio", probe[0]);
        assertEquals(1.0, Double.parseDouble(probe[1]), 0.1);
        short[] pcm = OtherTestSupport.samples(out[0], 16000);
        // The RMS over samples 4000 to 12000 must stay above 1000, so the steady tone is not
        // removed as noise.
        assertTrue("the tone is kept", OtherTestSupport.rms(pcm, 4000, 12000) > 1000);
    }
}
