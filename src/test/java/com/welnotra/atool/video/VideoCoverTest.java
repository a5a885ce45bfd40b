/*
 * Makes one plain clip and one that already carries a blue PNG as an attached picture, plus a
 * 64×48 red PNG, then opens the cover screen for both. For each row the test opens the picture
 * picker, waits for the single picture, selects it and returns. It then starts the batch, confirms
 * the progress dialog and checks the returned paths. Each output must hold exactly one attached
 * picture at the red picture's size, so an existing cover is replaced rather than added to.
 */
package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListFragment;
import com.welnotra.atool.ui.VideoFunction.VideoCover;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Cover from its card: VideoCover, its pick through ImageListFragment's cover mode, the ffmpeg mux. */
@RunWith(RobolectricTestRunner.class)
public class VideoCoverTest {
    @Rule public final VideoTestSupport t = new VideoTestSupport();

    /** The picked picture becomes the cover, also of a video that had a cover already. */
    @Test
    public void attachesPickedPictureAsCover() throws Exception {
        t.make("plain.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1",
                "-f", "lavfi", "-i", "sine=duration=1", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        File old = new File(t.dir, "old.png");
        VideoTestSupport.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=blue:s=32x24", "-frames:v", "1", old.getPath());
        // Mapping both inputs with -c:v:1 png and the attached_pic disposition turns the blue
        // picture into the second video stream, marked as the cover of covered.mp4.
        t.make("covered.mp4", "-i", new File(t.dir, "plain.mp4").getPath(), "-i", old.getPath(),
                "-map", "0", "-map", "1", "-c", "copy", "-c:v:1", "png", "-disposition:v:1", "attached_pic");
        t.make("red.png", "-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1");
        VideoListFragment list = t.runFromCard(R.id.cardVideoCover, 2);

        VideoCover screen = (VideoCover) t.top();
        // Rows are looked up again on each pass, after the wait at the end of the previous pass
        // confirms the screen has a view again.
        for (int i = 0; i < 2; i++) {
            LinearLayout rows = screen.requireView().findViewById(R.id.videoContainer);
            rows.getChildAt(i).findViewById(R.id.btnPickCover).performClick();
            VideoTestSupport.idle();
            ImageListFragment picker = (ImageListFragment) t.top();
            RecyclerView images = picker.requireView().findViewById(R.id.recyclerView);
            // The picker's list fills later, so the test polls until exactly one item is shown
            // before selecting row 0.
            VideoTestSupport.waitFor("the pictures", 60,
                    () -> images.getAdapter() != null && images.getAdapter().getItemCount() == 1);
            VideoTestSupport.row(images, 0).findViewById(R.id.cbSelect).performClick();
            picker.requireView().findViewById(R.id.btnProcess).performClick();
            VideoTestSupport.waitFor("the cover screen", 10, () -> t.top() == screen && screen.getView() != null);
        }
        // The start button must be enabled once both rows have a picture.
        assertTrue(screen.requireView().findViewById(R.id.btnBatchStart).isEnabled());
        screen.requireView().findViewById(R.id.btnBatchStart).performClick();
        VideoTestSupport.idle();
        AlertDialog progress = VideoTestSupport.latestDialog();
        // The batch counts as done when the progress dialog's positive button reads 确定; clicking
        // it then hands the results back to the list.
        VideoTestSupport.waitFor("the batch", 60,
                () -> "确定".contentEquals(progress.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        VideoTestSupport.clickPositive(progress);

        List<String> out = t.awaitReturn(list);
        assertEquals(2, out.size());
        for (String path : out) {
            assertTrue(path, path.contains("_封面替换_"));
            JSONArray streams = VideoTestSupport.probe(path).getJSONArray("streams");
            int covers = 0;
            for (int i = 0; i < streams.length(); i++) {
                JSONObject s = streams.getJSONObject(i);
                // Counting attached_pic streams rather than all video streams separates the cover
                // from the clip's own video track.
                if (s.getJSONObject("disposition").getInt("attached_pic") == 1) {
                    covers++;
                    assertEquals(path, 64, s.getInt("width"));
                    assertEquals(path, 48, s.getInt("height"));
                }
            }
            // A single cover at the red size shows that the blue cover from covered.mp4 was
            // replaced, not kept beside the new one.
            assertEquals(path, 1, covers);
        }
    }
}
