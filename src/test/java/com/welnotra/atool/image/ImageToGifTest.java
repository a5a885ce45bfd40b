package com.welnotra.atool.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Images to GIF from its card: ImageToGifUtils' dialogs and ImageToGif's two-step palette run. */
@RunWith(RobolectricTestRunner.class)
public class ImageToGifTest {
    @Rule public final ImageTestSupport t = new ImageTestSupport();

    /** Red|blue shown 500 ms then blue|red 100 ms at 10 fps: 5 frames red on the left, 1 blue, 0.6 s in all. */
    @Test
    public void makesGifWithEachPictureShownForItsDuration() throws Exception {
        t.picture("a-red.png", 64, 48, Color.RED, Color.BLUE);
        t.picture("b-blue.png", 64, 48, Color.BLUE, Color.RED);
        ImageListFragment list = t.runFromCard(R.id.cardImageToGifVideo, 2, "a-red.png", "b-blue.png");

        AlertDialog config = ImageTestSupport.latestDialog();
        RecyclerView rows = config.findViewById(R.id.recyclerView);
        ((SeekBar) ImageTestSupport.row(rows, 0).findViewById(R.id.seekDuration)).setProgress(50);
        ImageTestSupport.clickPositive(config);
        ImageTestSupport.clickItem(ImageTestSupport.latestDialog(), "调色板优化算法");
        AlertDialog progress = ImageTestSupport.latestDialog();
        ImageTestSupport.waitFor("the GIF", 60,
                () -> "确认".contentEquals(progress.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        ImageTestSupport.clickPositive(progress);

        File gif = t.listed(list, "图片转GIF_", ".gif");
        String[] frames = new String(ImageTestSupport.run("ffprobe", "-v", "error", "-select_streams", "v",
                "-show_entries", "stream=width,height:format=duration", "-count_frames",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", gif.getPath())).trim().split("\\s+");
        assertEquals("64,48,6", frames[0]);
        assertEquals(0.6, Double.parseDouble(frames[1]), 0.02);
        byte[] rgb = ImageTestSupport.rawFrames(gif.getPath(), "rgb24");
        int frame = 64 * 48 * 3;
        int left = (24 * 64 + 10) * 3;
        for (int i = 0; i < 6; i++) {
            int r = rgb[i * frame + left] & 0xFF;
            int b = rgb[i * frame + left + 2] & 0xFF;
            assertTrue("frame " + i + " r=" + r + " b=" + b, i < 5 ? r > 200 && b < 60 : b > 200 && r < 60);
        }
    }
}
