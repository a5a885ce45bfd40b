package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;

import android.Manifest;

import com.welnotra.atool.R;
import com.welnotra.atool.TestSupport;
import com.welnotra.atool.ui.VideoFragment;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The video job tests' rule ({@link TestSupport} and): media in shared storage, the Video tab and its
 * lists, the batch outputs, frames read back with ffmpeg.
 */
final class VideoTestSupport extends TestSupport {

    VideoTestSupport() {
        super(ownFolder("/storage/emulated/0/Movies"));
    }

    static boolean hasStream(JSONObject probe, String type) throws Exception {
        return stream(probe, type) != null;
    }

    /** Mean luma of each frame. */
    static double[] frameLuma(String path, int w, int h) throws Exception {
        // Each frame is scaled to w x h and made gray, so it comes back as exactly w*h bytes.
        byte[] raw = run("ffmpeg", "-v", "error", "-i", path, "-vf", "scale=" + w + ":" + h + ",format=gray",
                "-f", "rawvideo", "-");
        // With 16 x 12 that is 192 bytes a frame. Integer division drops any partial frame at the
        // end.
        double[] luma = new double[raw.length / (w * h)];
        for (int f = 0; f < luma.length; f++) {
            long sum = 0;
            // Java bytes are signed, so the mask is needed. Without it, 235 would be summed as
            // -21.
            for (int i = 0; i < w * h; i++) sum += raw[f * w * h + i] & 0xFF;
            luma[f] = sum / (double) (w * h);
        }
        return luma;
    }

    /** The first frame as RGB bytes. */
    static byte[] firstFrameRgb(String path) throws Exception {
        return run("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
    }

    /** The Video tab in an activity, with the media permissions that the list asks for granted. */
    void openVideoTab() {
        // Both the newer media read permissions and the older storage permission are granted.
        openTab(new VideoFragment(), Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Taps a card of the Video tab, waits for the list to show count videos and selects them all. */
    VideoListFragment openListAndSelectAll(int cardId, int count) throws InterruptedException {
        VideoListFragment list = (VideoListFragment) openCardList(cardId, count);
        click(list.requireView(), R.id.btnSelectAll);
        return list;
    }

    /** Opens the Video tab and the card's list, selects all and taps the list's action button. */
    VideoListFragment runFromCard(int cardId, int count) throws InterruptedException {
        openVideoTab();
        VideoListFragment list = openListAndSelectAll(cardId, count);
        click(list.requireView(), R.id.btnExtract);
        return list;
    }

    /** Waits for the list to be shown again with the outputs that a tool screen handed back; returns them. */
    List<String> awaitReturn(VideoListFragment list) throws InterruptedException {
        // Checking top() == list makes sure the tool screen has been left, not just that outputs
        // exist.
        waitFor("the list with the outputs", 10, () -> top() == list && !list.successFiles.isEmpty());
        List<String> out = new ArrayList<>(list.successFiles);
        for (String p : out) output(new File(p));
        return out;
    }

    /** Waits until the list's batch reports every task done, each with an output; returns the outputs. */
    List<String> awaitBatch(VideoListFragment list, int seconds) throws InterruptedException {
        // Without progressTotal > 0, the wait would pass at once, before the batch starts, because
        // 0 >= 0.
        waitFor("the batch", seconds, () -> list.progressTotal > 0 && list.progressCounter.get() >= list.progressTotal);
        List<String> out = new ArrayList<>(list.successFiles);
        for (String p : out) output(new File(p));
        // Every task must have produced an output. The batch log is shown if not.
        assertEquals(String.valueOf(list.progressTvLog.getText()), list.progressTotal, out.size());
        return out;
    }
}
