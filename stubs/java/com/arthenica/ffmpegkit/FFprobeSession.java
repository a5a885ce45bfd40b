// Replacement for the unserved ffmpeg-kit library (com.arthenica.ffmpegkit): runs Debian's ffmpeg/ffprobe as a process.
package com.arthenica.ffmpegkit;

public class FFprobeSession extends AbstractSession {
    FFprobeSession(String[] arguments) {
        super("ffprobe", arguments, FFmpegKitConfig.logCallback, null);
    }
}
