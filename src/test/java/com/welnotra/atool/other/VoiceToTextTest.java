package com.welnotra.atool.other;

import static com.welnotra.atool.other.OtherTestSupport.idle;
import static com.welnotra.atool.other.OtherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.AI.SenseVoice.SenseVoiceModelManager;
import com.welnotra.atool.MinorFeature.VoiceToTextFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.host.MicrophoneStandIn;
import com.welnotra.atool.ui.OtherFragment;

import io.github.rosemoe.sora.widget.CodeEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VoiceToTextTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private OtherTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new OtherTestSupport(tmp.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        support.restore();
        MicrophoneStandIn.hear(null);
    }

    /**
     * From the Other tab's card, on the small SenseVoice model (it "hears" the loudest of four bands):
     * a low tone in the first three-second segment is written while recording, a middle tone in the
     * unfinished segment when recording stops.
     */
    @Test
    public void writesRecognizedTextWhileRecording() throws Exception {
        File dir = new File(SenseVoiceModelManager.BASE_MODEL_DIR, "sensevoice");
        OtherTestSupport.installModel("Audio/sensevoice/model.int8.onnx", new File(dir, "model.int8.onnx"));
        OtherTestSupport.installModel("Audio/sensevoice/tokens.txt", new File(dir, "tokens.txt"));
        File font = new File(dir, "msyh.ttc");
        if (!font.exists()) Files.write(font.toPath(), "font".getBytes(StandardCharsets.UTF_8));
        int rate = 16000;
        short[] x = new short[(int) (rate * 4.6)];
        for (int i = 0; i < rate; i++) {
            x[rate / 2 + i] = (short) (16000 * Math.sin(2 * Math.PI * 300 * i / rate));
            x[(int) (3.3 * rate) + i] = (short) (16000 * Math.sin(2 * Math.PI * 1000 * i / rate));
        }
        MicrophoneStandIn.hear(SoundMeterTest.writeWav(new File(tmp.getRoot(), "speech.wav"), rate, x));
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        AppCompatActivity activity = OtherTestSupport.show(new OtherFragment());
        activity.findViewById(R.id.cardVoiceToText).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof VoiceToTextFragment);
        Button startStop = activity.findViewById(R.id.btnStartStop);
        TextView status = activity.findViewById(R.id.tvStatus);
        CodeEditor editor = activity.findViewById(R.id.codeEditor);

        startStop.performClick();
        assertEquals("停止识别", startStop.getText().toString());
        waitFor("the first segment", 60, () -> editor.getText().toString().equals("低"));
        Thread.sleep(2000); // the second tone ends 1.3 s into the next segment
        startStop.performClick();
        waitFor("the end", 60, () -> status.getText().toString().equals("已停止"));
        assertEquals("低中", editor.getText().toString());
        assertEquals("开始识别", startStop.getText().toString());

        activity.findViewById(R.id.btnSettings).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("下载AI模型", ((TextView) ShadowDialog.getLatestDialog().findViewById(
                androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
