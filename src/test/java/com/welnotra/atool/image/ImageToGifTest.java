/*
 * Makes GIFs from three one-colour pictures through the card, the duration dialog, the algorithm
 * choice and the progress dialog. The finished file is then inspected with ffprobe and ffmpeg. The
 * two tests differ only in the algorithm label and the blue picture's slider value, and those set
 * how many frames the GIF must hold and how long it lasts.
 */
package com.welnotra.atool.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Images to GIF from its card: ImageToGifUtils' dialogs and ImageToGif's two algorithms. */
@RunWith(RobolectricTestRunner.class)
public class ImageToGifTest {
    @Rule public final ImageTestSupport t = new ImageTestSupport();

    /** Red and green the default 100 ms, blue 500 ms, at 10 fps: 1 red frame, 1 green, 5 blue, 0.7 s. */
    @Test
    public void makesGifWithEachPictureShownForItsDuration() throws Exception {
        makeGif("调色板优化算法", 50);
    }

    /** The default settings: a frame for each picture, 0.3 s. */
    @Test
    public void fastAlgorithmMakesGifOfEveryPicture() throws Exception {
        makeGif("快速生成算法", 10);
    }

    /** Red, green, blue 64×48 (blue's slider at blueProgress, 10 ms steps) by the algorithm: a frame each 100 ms in its colour. */
    private void makeGif(String algorithm, int blueProgress) throws Exception {
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        String[] names = {"a-red.png", "b-green.png", "c-blue.png"};
        for (int i = 0; i < 3; i++) t.picture(names[i], 64, 48, colours[i], colours[i]);
        ImageListFragment list = t.runFromCard(R.id.cardImageToGifVideo, 3, names);

        AlertDialog config = ImageTestSupport.latestDialog();
        RecyclerView rows = config.findViewById(R.id.recyclerView);
        ((SeekBar) ImageTestSupport.row(rows, 2).findViewById(R.id.seekDuration)).setProgress(blueProgress);
        ImageTestSupport.clickPositive(config);
        ImageTestSupport.clickItem(ImageTestSupport.latestDialog(), algorithm);
        AlertDialog progress = ImageTestSupport.latestDialog();
        // Waits until the progress dialog's positive button reads "确认", then checks that its title
        // shows the finished state.
        ImageTestSupport.waitFor("the GIF", 60,
                () -> "确认".contentEquals(progress.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        assertEquals("GIF生成完成", ((TextView) progress.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ImageTestSupport.clickPositive(progress);

        File gif = t.listed(list, "图片转GIF_", ".gif");
        // Red and green each give one frame and blue one per 10 slider steps: 50 gives 5 + 2 = 7
        // frames and 0.7 s; 10 gives 1 + 2 = 3 frames and 0.3 s.
        int n = blueProgress / 10 + 2;
        // With csv=p=0 ffprobe prints "64,48,n" for the stream and the duration on its own line;
        // splitting on whitespace yields those two entries in that order.
        String[] frames = new String(ImageTestSupport.run("ffprobe", "-v", "error", "-select_streams", "v",
                "-show_entries", "stream=width,height:format=duration", "-count_frames",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", gif.getPath())).trim().split("\\s+");
        assertEquals("64,48," + n, frames[0]);
        assertEquals(n / 10.0, Double.parseDouble(frames[1]), 0.02);
        byte[] rgb = ImageTestSupport.rawFrames(gif.getPath(), "rgb24");
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 3; k++) {
                // Frames from index 2 on all expect blue. Shifts of 16, 8 and 0 pick red, green
                // and blue from the colour int. The offset reads each frame's first pixel in the
                // rgb24 stream, and every channel must come within 60.
                int want = (colours[Math.min(i, 2)] >> (16 - 8 * k)) & 0xFF, got = rgb[i * 64 * 48 * 3 + k] & 0xFF;
                assertTrue("frame " + i + " channel " + k + "=" + got, Math.abs(want - got) < 60);
            }
        }
    }
}
