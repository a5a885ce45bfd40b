package com.welnotra.atool.host;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the platform's media parsers, which Robolectric lacks: reads a real file's duration,
 * size, rotation, bit rate and streams with Debian's ffprobe, and its frames with ffmpeg. Used by the
 * MediaStore provider, the MediaPlayer and the MediaMetadataRetriever stand-ins.
 */
public final class MediaProbe {

    public long durationMs;
    public int width, height, rotation, bitrate, sampleRate;
    public boolean hasVideo, hasAudio;

    private MediaProbe() {
    }

    /** The file or URL behind a Robolectric data source (content:// Uris through the provider), or null. */
    public static String pathOf(DataSource source) {
        String s = ReflectionHelpers.getField(source, "dataSource");
        if (s == null) return null;
        Uri uri = Uri.parse(s);
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (!"content".equals(uri.getScheme())) return s;
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Streams and format of a file or http URL; null when ffprobe cannot read it. */
    public static MediaProbe probe(String path) {
        if (path == null || (!path.contains("://") && !new File(path).isFile())) return null;
        Map<String, String> v = new HashMap<>();
        try {
            List<String> lines = run(List.of("ffprobe", "-v", "error", "-of", "flat", "-show_entries",
                    "format=duration,bit_rate:stream=codec_type,width,height,sample_rate"
                            + ":stream_side_data=rotation:stream_tags=rotate", path));
            if (lines == null) return null;
            for (String line : lines) {
                int eq = line.indexOf('=');
                if (eq > 0) v.put(line.substring(0, eq), line.substring(eq + 1).replace("\"", ""));
            }
        } catch (IOException e) {
            return null;
        }
        MediaProbe p = new MediaProbe();
        p.durationMs = Math.round(number(v.get("format.duration")) * 1000);
        p.bitrate = (int) number(v.get("format.bit_rate"));
        for (int i = 0; v.containsKey("streams.stream." + i + ".codec_type"); i++) {
            String s = "streams.stream." + i + ".";
            if (!p.hasVideo && "video".equals(v.get(s + "codec_type"))) {
                p.hasVideo = true;
                p.width = (int) number(v.get(s + "width"));
                p.height = (int) number(v.get(s + "height"));
                // ffprobe gives the display matrix counter-clockwise, Android clockwise.
                String ccw = v.get(s + "side_data_list.side_data.0.rotation");
                p.rotation = ccw != null ? ((int) -number(ccw) % 360 + 360) % 360
                        : (int) number(v.get(s + "tags.rotate"));
            } else if (!p.hasAudio && "audio".equals(v.get(s + "codec_type"))) {
                p.hasAudio = true;
                p.sampleRate = (int) number(v.get(s + "sample_rate"));
            }
        }
        return p.hasVideo || p.hasAudio ? p : null;
    }

    /** The frame at timeUs, decoded by ffmpeg; null when there is none. */
    public static Bitmap frame(String path, long timeUs) {
        try {
            File png = File.createTempFile("frame", ".png");
            try {
                List<String> out = run(List.of("ffmpeg", "-v", "error", "-y", "-ss", String.valueOf(timeUs / 1e6),
                        "-i", path, "-frames:v", "1", png.getAbsolutePath()));
                return out == null || png.length() == 0 ? null : BitmapFactory.decodeFile(png.getAbsolutePath());
            } finally {
                png.delete();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Output lines of a successful run, or null. http URLs go through the server stand-in's proxy. */
    private static List<String> run(List<String> command) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(false);
        String proxy = System.getProperty("http.proxyHost");
        if (proxy != null) pb.environment().put("http_proxy", "http://" + proxy + ":" + System.getProperty("http.proxyPort"));
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = pb.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return process.waitFor() == 0 ? out.lines().toList() : null;
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static double number(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
