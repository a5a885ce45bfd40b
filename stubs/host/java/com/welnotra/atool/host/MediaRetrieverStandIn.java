package com.welnotra.atool.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * STAND-IN for MediaMetadataRetriever's parsing, which Robolectric lacks (its shadow answers only what
 * a test added): metadata read from the real file with ffprobe and frames decoded by ffmpeg
 * ({@link MediaProbe}); a source that cannot be read fails with IllegalArgumentException as on a
 * device. Registered for all tests in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class MediaRetrieverStandIn extends ShadowMediaMetadataRetriever {

    private String path;

    @Override
    public void setDataSource(DataSource source) {
        path = MediaProbe.pathOf(source);
        MediaProbe p = MediaProbe.probe(path);
        if (p == null) throw new IllegalArgumentException("cannot read " + path);
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(p.durationMs));
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(p.bitrate));
        if (p.hasAudio) {
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_SAMPLERATE, String.valueOf(p.sampleRate));
        }
        if (p.hasVideo) {
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(p.width));
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(p.height));
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(p.rotation));
        }
        super.setDataSource(source);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame = super.getFrameAtTime(timeUs, option);
        return frame != null || path == null ? frame : MediaProbe.frame(path, timeUs);
    }
}
