package com.welnotra.atool.other;

import static com.welnotra.atool.other.OtherTestSupport.idle;
import static com.welnotra.atool.other.OtherTestSupport.texts;
import static com.welnotra.atool.other.OtherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.welnotra.atool.MinorFeature.NoiseFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.OtherFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundMeterTest {
    @Rule public final OtherTestSupport support = new OtherTestSupport();

    /**
     * From the Other tab's card: the meter reads the microphone (a loud second, then a quiet one) once
     * a second as 20·log10(RMS)+60 dB, shows the level, its band and the history, and stop clears it.
     */
    @Test
    public void readsLevelsFromMicrophone() throws Exception {
        int rate = 44100;
        short[] x = new short[2 * rate];
        for (int i = 0; i < x.length; i++) {
            x[i] = (short) Math.round((i < rate ? 1000 : 10) * Math.sin(2 * Math.PI * 1000 * i / rate));
        }
        support.hear("mic.wav", rate, x);

        AppCompatActivity activity = OtherTestSupport.openCard(R.id.cardNoise);
        View root = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).requireView();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof NoiseFragment);

        button(root, "开始").performClick();
        // Readings of half a second each: two of the loud second, then the quiet one.
        waitFor("three readings", 30, () -> texts(root).stream().anyMatch(t -> t.startsWith("00:02 - ")));
        List<String> shown = texts(root);
        assertEquals(77.0, level(shown, "00:02 - "), 0.1);
        assertEquals(117.0, level(shown, "00:01 - "), 0.1);
        assertEquals(117.0, level(shown, "00:00 - "), 0.1);
        assertTrue(shown.toString(), shown.contains("77.0 dB"));
        assertTrue(shown.toString(), shown.contains("当前环境噪音 - 嘈杂环境"));

        button(root, "停止").performClick();
        idle();
        assertTrue(texts(root).contains("0.0 dB"));
        assertTrue(texts(root).contains("当前环境噪音"));
    }

    /** Pause frees the microphone once the reading loop ends. */
    @Test
    public void pauseReleasesMicrophone() throws Exception {
        Fragment meter = startOnSilence();
        AudioRecord first = recorder(meter);

        button(meter.requireView(), "暂停").performClick();
        waitFor("the microphone released", 5, () -> first.getState() == AudioRecord.STATE_UNINITIALIZED);
    }

    /** Pause and start again within the reading second, then stop: no recorder is opened after the stop. */
    @Test
    public void quickRestartThenStopLeavesNoRecorder() throws Exception {
        Fragment meter = startOnSilence();

        button(meter.requireView(), "暂停").performClick();
        button(meter.requireView(), "开始").performClick();
        button(meter.requireView(), "停止").performClick();
        Thread.sleep(2500);
        idle();
        assertNull(recorder(meter));
    }

    /** Leaving the app with a reading queued on the main thread, not yet shown, does not crash. */
    @Test
    public void leavingWithReadingQueued() throws Exception {
        support.hear("mic.wav", 44100, new short[44100]);
        ActivityController<AppCompatActivity> controller = OtherTestSupport.themedActivity();
        OtherTestSupport.show(controller, new OtherFragment()).findViewById(R.id.cardNoise).performClick();
        idle();
        Fragment meter = OtherTestSupport.top(controller.get());
        button(meter.requireView(), "开始").performClick();
        Thread.sleep(1000);
        controller.pause().stop().destroy();
        idle();
        assertFalse(meter.isAdded());
    }

    /** Opens the meter from its card on a silent microphone, starts it and waits for the first reading. */
    private Fragment startOnSilence() throws Exception {
        support.hear("mic.wav", 44100, new short[44100]);
        Fragment meter = OtherTestSupport.top(OtherTestSupport.openCard(R.id.cardNoise));
        button(meter.requireView(), "开始").performClick();
        waitFor("a reading", 30, () -> texts(meter.requireView()).stream().anyMatch(t -> t.startsWith("00:00 - ")));
        return meter;
    }

    private static AudioRecord recorder(Fragment meter) throws Exception {
        Field f = NoiseFragment.class.getDeclaredField("audioRecord");
        f.setAccessible(true);
        return (AudioRecord) f.get(meter);
    }

    private static double level(List<String> shown, String prefix) {
        for (String t : shown) {
            if (t.startsWith(prefix)) return Double.parseDouble(t.substring(prefix.length()).replace(" dB", ""));
        }
        throw new AssertionError("no " + prefix + " in " + shown);
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }
}
