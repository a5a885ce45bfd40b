/*
 * Robolectric tests for replacing a video's sound track. The first test follows the full path: the
 * card on the video list, the background-sound screen, the audio picker that hands the chosen file
 * back, the batch progress dialog, and the fragment result that brings the outputs back to the
 * list. The second test calls VideoBackgroundSound.processVideoAudio directly with an audio path
 * that does not exist, and counts the failure and finish callbacks.
 */
package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.AudioListFragment;
import com.welnotra.atool.ui.VideoFunction.VideoBackgroundSound;
import com.welnotra.atool.ui.VideoFunction.VideoBackgroundSoundFragment;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Background sound from its card: VideoBackgroundSoundFragment, the audio picker and VideoBackgroundSound. */
@RunWith(RobolectricTestRunner.class)
public class VideoBackgroundSoundTest {
    @Rule public final VideoTestSupport t = new VideoTestSupport();

    /** A clip with a silent track gets the picked 5 s tone instead, cut to the clip's 3 s. */
    @Test
    public void replacesTrackWithPickedAudio() throws Exception {
        // The clip's stereo track is silent, and -t cuts both inputs to 3 seconds.
        t.make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=3",
                "-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo", "-t", "3",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        // The 1000 Hz tone runs 5 seconds, longer than the clip, so the output length shows
        // whether the tone was cut to fit.
        t.make("tone.mp3", "-f", "lavfi", "-i", "sine=frequency=1000:duration=5", "-c:a", "libmp3lame");
        VideoListFragment list = t.runFromCard(R.id.cardVideoAudio, 1);

        VideoBackgroundSoundFragment screen = (VideoBackgroundSoundFragment) t.top();
        View row = VideoTestSupport.row(screen.requireView().findViewById(R.id.recyclerView), 0);
        // Replace mode is chosen on the clip's row before the audio is picked.
        row.findViewById(R.id.rbReplace).performClick();
        row.findViewById(R.id.btnSelectAudio).performClick();
        VideoTestSupport.idle();

        AudioListFragment picker = (AudioListFragment) t.top();
        RecyclerView audios = picker.requireView().findViewById(R.id.recyclerView);
        // The picker fills its list asynchronously. The wait ends only when the adapter exists and
        // lists exactly one audio file.
        VideoTestSupport.waitFor("the audio list", 60,
                () -> audios.getAdapter() != null && audios.getAdapter().getItemCount() == 1);
        picker.requireView().findViewById(R.id.btnSelectAll).performClick();
        picker.requireView().findViewById(R.id.btnAction).performClick();
        // The wait ends only when the screen is back on top and has a view again, because the row
        // views must be read anew.
        VideoTestSupport.waitFor("the screen again", 10, () -> t.top() == screen && screen.getView() != null);

        // The row is fetched again, since the view held before the picker opened no longer belongs
        // to the shown list.
        row = VideoTestSupport.row(screen.requireView().findViewById(R.id.recyclerView), 0);
        assertTrue(((TextView) row.findViewById(R.id.tvAudioInfo)).getText().toString().contains("tone.mp3"));
        screen.requireView().findViewById(R.id.btnStartBatch).performClick();
        VideoTestSupport.idle();
        AlertDialog progress = VideoTestSupport.latestDialog();
        // The dialog's positive button is enabled only once the batch has ended, so the test polls
        // it before pressing it.
        VideoTestSupport.waitFor("the batch", 120, () -> progress.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        VideoTestSupport.clickPositive(progress);

        // The list gets the outputs through the background_sound_result fragment result.
        List<String> out = t.awaitReturn(list);
        assertEquals(1, out.size());
        assertTrue(out.get(0), new File(out.get(0)).getName().startsWith("clip_替换音轨_"));
        JSONObject probe = VideoTestSupport.probe(out.get(0));
        // 3.0 ± 0.2 seconds: the clip's length, not the tone's 5 seconds.
        assertEquals(3.0, VideoTestSupport.duration(probe), 0.2);
        short[] s = VideoTestSupport.samples(out.get(0), 8000);
        // Mono samples at 8000 Hz. An RMS above 1500 across the whole file is possible only if the
        // tone took the place of the silent track.
        assertTrue("the tone replaced the silence", VideoTestSupport.rms(s, 0, s.length) > 1500);
    }

    /** A picked audio file that is gone fails the task, which reports itself finished once. */
    @Test
    public void missingAudioFinishesOnce() throws Exception {
        // Replace mode with a file in the test folder that is never created.
        VideoBackgroundSound.BackgroundSoundParams p = new VideoBackgroundSound.BackgroundSoundParams();
        p.action = VideoBackgroundSound.BackgroundSoundParams.ACTION_REPLACE;
        p.audioFilePath = new File(t.dir, "gone.mp3").getPath();
        List<String> failed = new CopyOnWriteArrayList<>();
        AtomicInteger finished = new AtomicInteger();
        VideoBackgroundSound.processVideoAudio(ApplicationProvider.getApplicationContext(),
                new VideoBackgroundSound.VideoItem(1, "clip.mp4", new File(t.dir, "clip.mp4").getPath(), 3000), p,
                new VideoBackgroundSound.BackgroundSoundCallback() {
                    @Override public void onProcessStarted(String name) { }
                    @Override public void onLog(String message) { }
                    @Override public void onProcessSuccess(String name, String outputPath) { }
                    @Override public void onProcessFailed(String name, String error) { failed.add(error); }
                    @Override public void onProcessFinished() { finished.incrementAndGet(); }
                });
        // The wait ends at the first finish callback. The half-second sleep gives any second
        // finish callback time to arrive before the counts are checked.
        VideoTestSupport.waitFor("the task", 10, () -> finished.get() > 0);
        Thread.sleep(500);
        // Exactly one failure is expected, with the missing-file message, and exactly one finish.
        assertEquals(List.of("音频文件不存在"), failed);
        assertEquals(1, finished.get());
    }
}
