/*
 * Installs the U2net model file, then makes a 1 s 96×64 white clip with a red 32×32 square and a
 * tone. The foreground card runs on it with keep foreground and a solid background chosen in the
 * task row. The test then checks the length, the audio stream, and two pixels of the first decoded
 * RGB frame.
 */
package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.AI.U2net.CutOutModelManager;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Foreground/background from its card: VideoForegroundBackgroundUtils with U2net on the small test model. */
@RunWith(RobolectricTestRunner.class)
public class VideoForegroundBackgroundTest {
    @Rule public final VideoTestSupport t = new VideoTestSupport();

    /** A red square on white: the square stays, the background becomes the solid colour; audio kept. */
    @Test
    public void keepsSubjectOverSolidBackground() throws Exception {
        File model = new File(CutOutModelManager.LOCAL_MODEL_DIR, "u2net.onnx");
        VideoTestSupport.installModel("Images/u2net/u2net.onnx", model);
        t.make("square.mp4", "-f", "lavfi",
                "-i", "color=c=white:s=96x64:r=5:d=1,drawbox=x=32:y=16:w=32:h=32:color=red:t=fill",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        VideoListFragment list = t.runFromCard(R.id.cardVideoForeground, 1);

        AlertDialog dialog = VideoTestSupport.latestDialog();
        View row = VideoTestSupport.row(dialog.findViewById(R.id.rvTasks), 0);
        RadioGroup fg = row.findViewById(R.id.rgForeground);
        RadioGroup bg = row.findViewById(R.id.rgBackground);
        fg.getChildAt(0).performClick(); // 保留
        bg.getChildAt(2).performClick(); // 纯色
        VideoTestSupport.clickPositive(dialog);

        List<String> out = t.awaitBatch(list, 180);
        assertEquals(1, out.size());
        JSONObject probe = VideoTestSupport.probe(out.get(0));
        assertEquals(1.0, VideoTestSupport.duration(probe), 0.25);
        assertTrue(VideoTestSupport.hasStream(probe, "audio"));

        byte[] rgb = VideoTestSupport.firstFrameRgb(out.get(0));
        int corner = 0;
        // Pixel (48, 32) lies inside the square, which spans x 32–63 and y 16–47; with packed RGB
        // rows of 96 pixels it starts at byte (32 × 96 + 48) × 3 = 9360.
        int centre = (32 * 96 + 48) * 3;
        // Byte 0 is the top-left pixel, outside the square, where the solid colour is expected to
        // be green; & 0xFF reads Java's signed bytes as 0–255.
        assertTrue("green background", (rgb[corner] & 0xFF) < 60 && (rgb[corner + 1] & 0xFF) > 200 && (rgb[corner + 2] & 0xFF) < 60);
        assertTrue("red subject", (rgb[centre] & 0xFF) > 200 && (rgb[centre + 1] & 0xFF) < 60 && (rgb[centre + 2] & 0xFF) < 60);
    }
}
