package com.welnotra.atool.host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * STAND-IN for MediaPlayer's media parsing, which Robolectric lacks (its shadow throws on a data
 * source it was not told about): the duration comes from the real file (ffprobe, {@link MediaProbe});
 * a source that cannot be read fails with IOException as on a device. Media info a test adds itself
 * is kept. Registered for all tests in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class MediaPlayerStandIn extends ShadowMediaPlayer {

    @Override
    public void setDataSource(DataSource source) throws IOException {
        if (getMediaInfo(source) == null) {
            MediaProbe probe = MediaProbe.probe(MediaProbe.pathOf(source));
            if (probe == null) throw new IOException("setDataSource failed: cannot read " + MediaProbe.pathOf(source));
            addMediaInfo(source, new MediaInfo((int) probe.durationMs, 0));
        }
        super.setDataSource(source);
    }
}
