/*
 * Opens the Audio tab, taps the blank-audio card and fills its dialog in view order: the first
 * text field gets the name, the second gets the length in seconds, and the first list's "wav" row
 * sets the format. The single tagged output must be a 3 s pcm_s16le WAV whose samples are all
 * zero.
 */
package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Blank audio from its card: BlankAudio's dialog writes 3 s of silence as WAV. */
@RunWith(RobolectricTestRunner.class)
public class BlankAudioTest {
    @Rule public final AudioTestSupport t = new AudioTestSupport();

    /**
     * Walks the view tree depth-first, each parent before its children, so out keeps layout order;
     * the test tells the name field from the length field only by that order.
     */
    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    @Test
    public void writesSilenceOfChosenLengthAndFormat() throws Exception {
        t.openAudioTab();
        t.activity.findViewById(R.id.cardBlankAudio).performClick();
        AudioTestSupport.idle();
        AlertDialog dialog = AudioTestSupport.latestDialog();
        View content = dialog.getWindow().getDecorView();
        List<EditText> inputs = new ArrayList<>();
        collect(content, EditText.class, inputs);
        inputs.get(0).setText(t.tag + "blank");
        inputs.get(1).setText("3");
        List<RecyclerView> lists = new ArrayList<>();
        collect(content, RecyclerView.class, lists);
        AudioTestSupport.formatRow(lists.get(0), "wav").performClick();
        AudioTestSupport.clickPositive(dialog);

        File out = t.awaitOutputs(1, 30).get(0);
        assertEquals(t.tag + "blank.wav", out.getName());
        // The file appears in the project folder before ffmpeg has finished writing it, so the
        // probe is retried until the duration passes 2.9 s; a half-written file may make the probe
        // throw or fail an assertion, and either one just means not yet.
        AudioTestSupport.waitFor("ffmpeg to finish", 30, () -> {
            try {
                return AudioTestSupport.duration(AudioTestSupport.probe(out)) > 2.9;
            } catch (Exception | AssertionError e) {
                return false;
            }
        });
        JSONObject p = AudioTestSupport.probe(out);
        assertEquals(3.0, AudioTestSupport.duration(p), 0.05);
        assertEquals("pcm_s16le", AudioTestSupport.audioStream(p).getString("codec_name"));
        short[] s = AudioTestSupport.samples(out, 8000);
        // A zero delta lets no sample differ from silence.
        assertEquals(0.0, AudioTestSupport.rms(s, 0, s.length), 0.0);
    }
}
