package com.welnotra.atool.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** GIF frame extraction from its card: GifFrameExtractionUtils' dialog and GifFrameExtraction. */
@RunWith(RobolectricTestRunner.class)
public class GifFrameExtractionTest {
    @Rule public final ImageTestSupport t = new ImageTestSupport();

    /** Opens the list (GIFs only), runs the dialog with the chosen format, returns the frames in order. */
    private File[] extract(File gif, int formatId) throws Exception {
        // The still PNG sits beside the GIF. A count of 1 proves this card's list leaves non-GIF
        // pictures out.
        t.picture("still.png", 32, 32, Color.RED, Color.RED);
        ImageListFragment list = t.runFromCard(R.id.cardGifFrameExtraction, 1, gif.getName());
        AlertDialog dialog = ImageTestSupport.latestDialog();
        // formatId is the radio button for PNG or JPEG in the extraction dialog.
        ImageTestSupport.click(dialog.getWindow().getDecorView(), formatId);
        ImageTestSupport.clickPositive(dialog);
        List<String> done = new ArrayList<>();
        // The outputs are only read once the single job has both been counted and finished.
        // Polling stops as soon as they are copied.
        ImageTestSupport.waitFor("the frames", 60, () -> {
            // the outputs stay in successFiles until the list reloads
            if (list.progressTotal == 1 && list.progressCounter.get() == 1) done.addAll(list.successFiles);
            return !done.isEmpty();
        });
        // Closes the finished progress dialog so the list can go on.
        ImageTestSupport.clickPositive(list.progressDialog);

        // Only the output folder holds the frames. get() fails the test if no directory was
        // reported.
        File dir = done.stream().map(File::new).filter(File::isDirectory).findFirst().get();
        t.output(dir);
        // The folder name is "GIF解帧_" plus the GIF's name with ".gif" turned into "_".
        assertTrue(dir.getName(), dir.getName().startsWith("GIF解帧_" + gif.getName().replace(".gif", "_")));
        File[] frames = dir.listFiles();
        // listFiles gives no order. The zero-padded frame numbers make name order the same as time
        // order.
        Arrays.sort(frames);
        return frames;
    }

    /** One frame a second from a GIF that is red for 1 s, then blue for 1 s. */
    @Test
    public void extractsOneFrameASecondAsPng() throws Exception {
        // Two 1 s clips at 5 fps are joined: 10 frames over 2 s. At one frame a second that gives
        // exactly two frames.
        File gif = t.make("anim.gif", "-f", "lavfi", "-i", "color=red:s=64x48:r=5:d=1",
                "-f", "lavfi", "-i", "color=blue:s=64x48:r=5:d=1", "-filter_complex", "concat=n=2:v=1:a=0");

        File[] frames = extract(gif, R.id.rbPng);
        assertArrayEquals(new String[]{"frame_000001.png", "frame_000002.png"},
                Arrays.stream(frames).map(File::getName).toArray());
        Bitmap first = ImageTestSupport.decode(frames[0].getPath());
        Bitmap second = ImageTestSupport.decode(frames[1].getPath());
        assertEquals(64, first.getWidth());
        // (32, 24) is the centre of the 64×48 frame.
        assertTrue(Color.red(first.getPixel(32, 24)) > 200 && Color.blue(first.getPixel(32, 24)) < 60);
        // the GIF's own palette keeps blue at about 170
        assertTrue(Color.blue(second.getPixel(32, 24)) > 150 && Color.red(second.getPixel(32, 24)) < 60);
    }

    /** The dialog's 95% quality must give a fine JPEG (ffmpeg's -q:v 2..31 scale runs the other way). */
    @Test
    public void jpegFramesKeepTheChosenQuality() throws Exception {
        // A 1 s clip at 5 fps gives a single frame at one frame a second.
        File gif = t.make("pattern.gif", "-f", "lavfi", "-i", "testsrc=s=160x120:r=5:d=1");

        File[] frames = extract(gif, R.id.rbJpg);
        assertEquals(1, frames.length);
        // the same frame taken losslessly by ffmpeg; both decoded by ffmpeg
        File png = new File(t.dir, "reference.png");
        // fps=1.0 with one output frame takes the same first frame, losslessly, as the reference.
        ImageTestSupport.ffmpeg(png, "-i", gif.getPath(), "-vf", "fps=1.0", "-frames:v", "1");
        double mean = ImageTestSupport.meanDifference(ImageTestSupport.rawFrames(png.getPath(), "rgb24"),
                ImageTestSupport.rawFrames(frames[0].getPath(), "rgb24"));
        // The mean per-channel difference is on a 0–255 scale. A JPEG saved at the scale's low end
        // would exceed 3.
        assertTrue("mean error " + mean, mean < 3);
    }
}
