package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.AudioFunction.CropAudioDialogFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Crop with fade in and out from its card: CropAudioDialogFragment's times, confirm and ffmpeg run. */
@RunWith(RobolectricTestRunner.class)
public class AudioCropTest {
    @Rule public final AudioTestSupport t = new AudioTestSupport();

    private void setTime(View root, int textViewId, String value) {
        root.findViewById(textViewId).performClick();
        AudioTestSupport.idle();
        AlertDialog d = AudioTestSupport.latestDialog();
        EditText input = (EditText) ((android.view.ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        input.setText(value);
        AudioTestSupport.clickPositive(d);
    }

    /** The crop screen, loaded, as its card opens it on a steady 5 s tone. */
    private View open() throws Exception {
        t.tone("tone.wav", 440, 5, 44100, 1);
        t.runFromCard(R.id.cardCrop, 1);
        View root = ((CropAudioDialogFragment) t.top()).requireView();
        AudioTestSupport.awaitLoaded(root);
        return root;
    }

    /** Taps process and confirms the offered name. */
    private static void process(View root) {
        root.findViewById(R.id.btnProcess).performClick();
        AudioTestSupport.idle();
        AudioTestSupport.clickPositive(AudioTestSupport.latestDialog());
    }

    /** A steady 5 s tone cut to 1-4 s, fading in over its first second and out over its last. */
    @Test
    public void cropsWithFadeInAndOut() throws Exception {
        View root = open();

        setTime(root, R.id.tvCropStartTime, "1000");
        setTime(root, R.id.tvCropEndTime, "4000");
        setTime(root, R.id.tvFadeStartTime, "2000");
        setTime(root, R.id.tvFadeEndTime, "3000");
        process(root);

        List<File> out = t.awaitOutputs(1, 30);
        assertTrue(out.get(0).getName(), out.get(0).getName().startsWith(t.tag + "tone_裁剪淡出淡入_"));
        JSONObject p = AudioTestSupport.probe(out.get(0));
        assertEquals(3.0, AudioTestSupport.duration(p), 0.05);
        short[] s = AudioTestSupport.samples(out.get(0), 8000);
        double head = AudioTestSupport.rms(s, 0, 800);
        double middle = AudioTestSupport.rms(s, 8000, 16000);
        double tail = AudioTestSupport.rms(s, s.length - 800, s.length);
        assertTrue("head " + head + " middle " + middle, head < 0.2 * middle);
        assertTrue("tail " + tail + " middle " + middle, tail < 0.2 * middle);
    }

    /** An AIFF, which the screen would stream-copy, fades in too: a filtered stream is encoded. */
    @Test
    public void fadesInAFormatWithoutItsOwnEncoder() throws Exception {
        t.openAudioTab();
        t.openTool(CropAudioDialogFragment.newInstance(t.tone("tone.aiff", 440, 3, 44100, 1)));
        View root = t.top().requireView();
        AudioTestSupport.awaitLoaded(root);

        setTime(root, R.id.tvFadeStartTime, "1000");
        process(root);

        File out = t.awaitOutputs(1, 30).get(0);
        AudioTestSupport.waitFor("the screen to close", 30, () -> !(t.top() instanceof CropAudioDialogFragment));
        short[] s = AudioTestSupport.samples(out, 8000);
        double head = AudioTestSupport.rms(s, 0, 800);
        double middle = AudioTestSupport.rms(s, 8000, 16000);
        assertTrue("head " + head + " middle " + middle, head < 0.2 * middle);
    }

    /** Leaving the screen while ffmpeg still crops: nothing crashes and the output is written. */
    @Test
    public void finishesAfterTheScreenIsLeft() throws Exception {
        process(open());

        File out = t.leaveWhileRunning(1).get(0);
        assertEquals(5.0, AudioTestSupport.duration(AudioTestSupport.probe(out)), 0.05);
    }
}
