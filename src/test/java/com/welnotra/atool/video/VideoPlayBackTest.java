package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.ui.VideoFunction.VideoPlayBack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayBackTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reversesRange() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        File in = tmp.newFile("clip.mp4");
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=3",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-shortest", in.getAbsolutePath());
        VideoPlayBack.PlayBackParams p = new VideoPlayBack.PlayBackParams();
        p.startSec = 0.5f; p.endSec = 2f; p.reverseAudio = true;
        String[] out = new String[2];
        VideoPlayBack.reverseVideo(ctx, new VideoPlayBack.VideoItem(1, "clip.mp4", in.getAbsolutePath()), p,
                new VideoPlayBack.PlayBackCallback() {
                    public void onPlayBackStarted(String n) {}
                    public void onPlayBackSuccess(String n, String o) { out[0] = o; }
                    public void onPlayBackFailed(String n, String e) { out[1] = e; }
                    public void onPlayBackFinished() {}
                    public void onLog(String l) { System.out.println(l); }
                });
        long end = System.currentTimeMillis() + 60000;
        while (out[0] == null && out[1] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(out[1], out[0]);
        System.out.println(run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type", "-of", "json", out[0]));
    }

    static String run(String... cmd) throws Exception {
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String s = new String(pr.getInputStream().readAllBytes());
        assertEquals(s, 0, pr.waitFor());
        return s;
    }
}
