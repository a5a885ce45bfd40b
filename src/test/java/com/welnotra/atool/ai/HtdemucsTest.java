/*
 * Runs the 4-stem and 6-stem separators end to end. setUp prepares the host and the project folder
 * the engines write into. Each test installs the test model at the path
 * VocalSeparationModelManager.ModelInfo gives for its name and writes a one-second stereo WAV. It
 * then loads the model, calls separate with a per-stem selection and blocks on an Outcome that the
 * callback fills. The checks cover which stems exist, their format and RMS ratios; because the
 * test models apply a fixed gain per stem, the ratios show each stem's gain.
 */
package com.welnotra.atool.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.AI.VocalSeparation.Htdemucs;
import com.welnotra.atool.AI.VocalSeparation.Htdemucs_6s;
import com.welnotra.atool.AI.VocalSeparation.VocalSeparationModelManager;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.TestSupport;
import com.welnotra.atool.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Stem separation, 4 and 6 tracks; the test models give each stem the input at its own gain. */
@RunWith(RobolectricTestRunner.class)
public class HtdemucsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Host.setUp();
        // The engines write into the project folder, which InitPermissions makes at the app's start.
        GetProjectCatalogue.ensureProjectDirectoryExists();
    }

    /**
     * One second at 44100 Hz: a 440 Hz tone at 0.5 on the left and 660 Hz at 0.3 on the right, so
     * right/left RMS is 0.6.
     */
    private File stereoInput() throws Exception {
        int n = 44100;
        float[] x = new float[2 * n];
        for (int i = 0; i < n; i++) {
            x[2 * i] = (float) (0.5 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
            x[2 * i + 1] = (float) (0.3 * Math.sin(2 * Math.PI * 660 * i / 44100.0));
        }
        File in = tmp.newFile("song.wav");
        AiTestFiles.writeWav(in, 44100, 2, x);
        return in;
    }

    private static void installFor(String name) throws Exception {
        // Only the name is given; the model path is taken from ModelInfo so the engine finds the
        // file where it looks.
        String path = new VocalSeparationModelManager.ModelInfo(new JSONObject("{\"name\":\"" + name + "\"}")).getModelPath();
        TestSupport.installModel("Audio/" + name + "/" + name + ".onnx", new File(path));
    }

    @Test
    public void separatesSelectedFourTracks() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        installFor("htdemucs");
        AiTestFiles.Outcome<File[]> done = new AiTestFiles.Outcome<>();
        Htdemucs h = new Htdemucs(ctx, new Htdemucs.Callback() {
            @Override public void onProgress(String msg) { }
            @Override public void onError(String e) { done.error(e); }
            @Override public void onSuccess(File[] tracks) { done.success(tracks); }
        });
        h.loadModel();
        // The selection has one flag per stem in track order. True at indexes 0 and 3 asks for
        // tracks[0] and tracks[3] only, and the others must come back null.
        h.separate(Uri.fromFile(stereoInput()), new boolean[]{true, false, false, true}, "h4");

        // Waits up to 120 s; an onError call makes await throw with the engine's message.
        File[] tracks = done.await(120);
        assertNull(tracks[1]);
        assertNull(tracks[2]);
        AiTestFiles.Wav drums = AiTestFiles.readWav(tracks[0]);
        AiTestFiles.Wav vocals = AiTestFiles.readWav(tracks[3]);
        assertEquals(44100, drums.rate);
        assertEquals(2, drums.channels);
        assertEquals(44100, drums.frames());
        // The drums-to-vocals ratio on channel 0 is expected to be 8 within 0.3, which is set by
        // the test model's stem gains.
        assertEquals(8.0, drums.rms(0, 0, 44100) / vocals.rms(0, 0, 44100), 0.3);
        // Separation must keep the input's channel balance: 0.3/0.5 = 0.6.
        assertEquals(0.6, drums.rms(1, 0, 44100) / drums.rms(0, 0, 44100), 0.05);
        // The stems are written outside the TemporaryFolder, so the test deletes them itself.
        tracks[0].delete();
        tracks[3].delete();
    }

    @Test
    public void separatesSixTracksThroughSpectrogram() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        installFor("htdemucs_6s");
        AiTestFiles.Outcome<File[]> done = new AiTestFiles.Outcome<>();
        Htdemucs_6s h = new Htdemucs_6s(ctx, new Htdemucs_6s.Callback() {
            @Override public void onProgress(String msg) { }
            @Override public void onSuccess(File[] files) { done.success(files); }
            @Override public void onError(String e) { done.error(e); }
        });
        h.loadModel();
        h.separate(Uri.fromFile(stereoInput()), new boolean[]{true, true, true, true, true, true}, "h6");

        File[] tracks = done.await(180);
        // Expected gains relative to stem 0. Dividing by the first stem's RMS cancels the input
        // level; for example, track 2 must measure 0.6 of track 0.
        float[] gains = {1.0f, 0.8f, 0.6f, 0.4f, 0.3f, 0.2f};
        double first = 0;
        for (int i = 0; i < 6; i++) {
            assertNotNull(tracks[i]);
            AiTestFiles.Wav w = AiTestFiles.readWav(tracks[i]);
            assertEquals(44100, w.rate);
            assertEquals(44100, w.frames());
            // Frames 5000 to 30000 are measured, which keeps the first and last part of the second
            // out of the ratio.
            double rms = w.rms(0, 5000, 30000);
            // first is set before the division, so track 0 is compared with itself and gives 1.0,
            // matching gains[0].
            if (i == 0) first = rms;
            assertEquals("track " + i, gains[i], rms / first, 0.03);
            tracks[i].delete();
        }
    }
}
