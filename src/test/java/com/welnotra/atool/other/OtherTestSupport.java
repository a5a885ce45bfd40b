package com.welnotra.atool.other;

import android.Manifest;

import androidx.appcompat.app.AppCompatActivity;

import com.welnotra.atool.TestSupport;
import com.welnotra.atool.host.MicrophoneStandIn;
import com.welnotra.atool.ui.OtherFragment;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The Other/Edit tab tests' rule ({@link TestSupport} and): a temporary folder of the test's own,
 * with the config pointed at its project and API config folders (put back afterwards).
 */
final class OtherTestSupport extends TestSupport {
    final File project;
    final File userfile;
    private boolean heard;

    OtherTestSupport() {
        super(ownFolder(System.getProperty("java.io.tmpdir")));
        project = new File(dir, "Project");
        userfile = new File(dir, "Userfile");
    }

    /** Sets up the host and points ProjectCatalogue and UserfileCatalogue into the test's folder. */
    @Override
    protected void before() throws Throwable {
        super.before();
        userfile.mkdirs();
        // Saved before writeConfig overwrites it, so after() can put back the config as it was
        // before this test.
        keepConfig();
        writeConfig(new JSONObject().put("lastSortType", 1)
                .put("ProjectCatalogue", project.getAbsolutePath())
                .put("UserfileCatalogue", userfile.getAbsolutePath()).toString());
    }

    @Override
    protected void after() {
        // Resets the microphone only when this test gave it a file. super.after() runs last, once
        // the input is cleared.
        if (heard) MicrophoneStandIn.hear(null);
        super.after();
    }

    /** The microphone stand-in hears the mono samples at rate Hz (as the WAV name), with recording allowed. */
    void hear(String name, int rate, short[] samples) throws Exception {
        // Set before anything can throw, so after() resets the microphone even if writing the WAV
        // fails.
        heard = true;
        MicrophoneStandIn.hear(writeWav(new File(dir, name), rate, 1, samples));
        grant(Manifest.permission.RECORD_AUDIO);
    }

    /** The Other tab in a themed activity, with the card tapped. */
    static AppCompatActivity openCard(int cardId) {
        AppCompatActivity activity = show(new OtherFragment());
        activity.findViewById(cardId).performClick();
        // Lets the card's click run through, so the caller finds the opened screen already in
        // place.
        idle();
        return activity;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** ffprobe's view of a media file: {codec_type of the first stream, duration in seconds}. */
    static String[] streamAndDuration(File file) throws Exception {
        JSONObject probe = probe(file);
        return new String[]{probe.getJSONArray("streams").getJSONObject(0).getString("codec_type"),
                probe.getJSONObject("format").optString("duration", "N/A")};
    }
}
