/*
 * Places model files for one model under the local model folder before each test and removes them
 * afterwards only if this test created the folder, so a model already present survives. The test
 * makes two same-named clips, one in the test folder and one in a subfolder, and selects both from
 * the AI enhance card. It picks the model through the ModelInfo tag on each radio button and waits
 * up to 180 s for the batch. Each output is probed for doubled size, kept audio and kept length.
 */
package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.AI.SuperResolution.AiModelManager;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * AI enhance from its card: VideoAiEnhanceUtils' model dialog (the list from the server stand-in)
 * and VideoAiEnhance on the RealESRGAN stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAiEnhanceTest {
    /**
     * The model is picked by this name in the dialog, and its results are expected at twice 64×48,
     * that is 128×96.
     */
    private static final String MODEL = "realesr-animevideov3-x2";
    /** Where AiModelManager looks for the model's files. */
    private final File modelDir = new File("/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/VideoImages", MODEL);
    @Rule public final VideoTestSupport t = new VideoTestSupport();
    private boolean installed;

    @Before
    public void setUp() throws Exception {
        // Recorded before placeholderModel fills the folder: it is true only when the folder did
        // not exist yet, so tearDown removes only what this test made.
        installed = !modelDir.exists();
        VideoTestSupport.placeholderModel(modelDir, MODEL);
    }

    @After
    public void tearDown() {
        if (installed) {
            // The files go first because File.delete does not remove a folder that still holds
            // files.
            for (File f : modelDir.listFiles()) f.delete();
            modelDir.delete();
        }
    }

    /**
     * Two 2 s clips at 10 fps with the same name in two folders: both come out twice the size, as
     * long as the clip and with its sound.
     */
    @Test
    public void enlargesEachVideoKeepingItsTiming() throws Exception {
        File sub = new File(t.dir, "more");
        sub.mkdirs();
        try {
            // Both clips are named same.mp4, so the check that two outputs come back, each
            // starting same_AI修复_, covers sources whose names collide.
            for (String name : new String[]{"same.mp4", "more/same.mp4"}) {
                t.make(name, "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10:duration=2",
                        "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                        "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
            }
            VideoListFragment list = t.runFromCard(R.id.cardVideoAiEnhance, 2);

            AlertDialog dialog = VideoTestSupport.latestDialog();
            RadioGroup models = dialog.findViewById(R.id.radioGroupModel);
            for (int i = 0; i < models.getChildCount(); i++) {
                RadioButton rb = (RadioButton) models.getChildAt(i);
                if (MODEL.equals(((AiModelManager.ModelInfo) rb.getTag()).name)) rb.performClick();
            }
            VideoTestSupport.clickPositive(dialog);

            List<String> out = t.awaitBatch(list, 180);
            assertEquals(2, out.size());
            for (String path : out) {
                assertTrue(path, new File(path).getName().startsWith("same_AI修复_"));
                JSONObject probe = VideoTestSupport.probe(path);
                JSONArray streams = probe.getJSONArray("streams");
                for (int i = 0; i < streams.length(); i++) {
                    JSONObject s = streams.getJSONObject(i);
                    if (s.getString("codec_type").equals("video")) {
                        assertEquals(128, s.getInt("width"));
                        assertEquals(96, s.getInt("height"));
                    }
                }
                assertTrue(VideoTestSupport.hasStream(probe, "audio"));
                assertEquals(path, 2.0, VideoTestSupport.duration(probe), 0.15);
            }
        } finally {
            // Cleanup sits in finally so the subfolder is removed even when an assertion fails;
            // the clip is deleted before the folder because a non-empty folder can't be deleted.
            new File(sub, "same.mp4").delete();
            sub.delete();
        }
    }
}
