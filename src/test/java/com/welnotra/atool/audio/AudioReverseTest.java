/*
 * Runs reverse on a whole file and on ranges set with each row's range slider, using tones whose
 * loudness grows as 0.3*t. Reversing a rising tone makes it fall, so every output must be louder
 * at its head than at its tail, and its length must match the chosen span. The second test checks
 * that a range starting at 0 takes the first second of the file, not the last.
 */
package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Reverse (倒放) from its card: AudioPlayBackDialog and AudioPlayBack on a WAV and a ranged OGG. */
@RunWith(RobolectricTestRunner.class)
public class AudioReverseTest {
    @Rule public final AudioTestSupport t = new AudioTestSupport();

    /** Tones that grow louder: the WAV is reversed whole, the OGG from 0.5 s to 2 s. */
    @Test
    public void reversesWholeFileAndChosenRange() throws Exception {
        // Amplitude 0.3*t rises from 0 to 0.6 over 2 s, so the reversed file should start loud and
        // end quiet.
        t.make("whole.wav", "-f", "lavfi", "-i", "aevalsrc=0.3*t*sin(2*PI*440*t):s=44100:d=2");
        t.make("range.ogg", "-f", "lavfi", "-i", "aevalsrc=0.3*t*sin(2*PI*440*t):s=44100:d=3", "-c:a", "libvorbis");
        t.runFromCard(R.id.cardAudioPlayBack, 2);

        AlertDialog dialog = AudioTestSupport.latestDialog();
        ViewGroup rows = dialog.findViewById(R.id.containerLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Rows are matched by their displayed file name. Only the OGG gets a range; the WAV
            // keeps its default span, which the 2 s check below shows is the whole file.
            if (((TextView) row.findViewById(R.id.tvFileName)).getText().toString().endsWith("range.ogg")) {
                ((RangeSlider) row.findViewById(R.id.rangeSlider)).setValues(500f, 2000f);
            }
        }
        AudioTestSupport.clickPositive(dialog);
        AudioTestSupport.confirmWhenTitled("处理完成", 60);

        List<File> out = t.outputs();
        assertEquals(2, out.size());
        for (File f : out) {
            boolean whole = f.getName().startsWith(t.tag + "whole_倒放_");
            // The WAV keeps its full 2 s, and the OGG range of 500 to 2000 ms gives 1.5 s.
            assertEquals(f.getName(), whole ? 2.0 : 1.5, AudioTestSupport.duration(AudioTestSupport.probe(f)), 0.1);
            short[] s = AudioTestSupport.samples(f, 8000);
            // At 8 kHz, 2000 samples are the first and last quarter second.
            double head = AudioTestSupport.rms(s, 0, 2000);
            double tail = AudioTestSupport.rms(s, s.length - 2000, s.length);
            // Requiring head above 1.5 times tail leaves margin for the rise within a quarter
            // second.
            assertTrue(f.getName() + " head " + head + " tail " + tail, head > 1.5 * tail);
        }
    }

    /** A range from 0 s: the output is the first second reversed (quiet, fading out), not the loud last second. */
    @Test
    public void reversesRangeFromStart() throws Exception {
        t.make("start.wav", "-f", "lavfi", "-i", "aevalsrc=0.3*t*sin(2*PI*440*t):s=44100:d=3");
        t.runFromCard(R.id.cardAudioPlayBack, 1);

        AlertDialog dialog = AudioTestSupport.latestDialog();
        // The single row belongs to start.wav, and its slider is set to 0-1000 ms.
        ViewGroup rows = dialog.findViewById(R.id.containerLayout);
        ((RangeSlider) rows.getChildAt(0).findViewById(R.id.rangeSlider)).setValues(0f, 1000f);
        AudioTestSupport.clickPositive(dialog);
        AudioTestSupport.confirmWhenTitled("处理完成", 60);

        List<File> out = t.outputs();
        assertEquals(1, out.size());
        // A 0-1000 ms range must give a 1 s file.
        assertEquals(1.0, AudioTestSupport.duration(AudioTestSupport.probe(out.get(0))), 0.1);
        short[] s = AudioTestSupport.samples(out.get(0), 8000);
        double head = AudioTestSupport.rms(s, 0, 2000);
        // The tail is the reversed end of the source's first quarter second, where 0.3*t is near
        // zero, so it must be much quieter than the head.
        double tail = AudioTestSupport.rms(s, s.length - 2000, s.length);
        // 0.3 * 0.9 s peak at the head is about 6000; the last second would start near 20000
        assertTrue("head " + head + " tail " + tail, head < 9000 && head > 3 * tail);
    }
}
