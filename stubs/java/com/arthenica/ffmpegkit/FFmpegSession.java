// Replacement for the unserved ffmpeg-kit library (com.arthenica.ffmpegkit): runs Debian's ffmpeg/ffprobe as a process.
package com.arthenica.ffmpegkit;

public class FFmpegSession extends AbstractSession {
    FFmpegSession(String[] arguments, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        super("ffmpeg", arguments,
                logCallback != null ? logCallback : FFmpegKitConfig.logCallback,
                statisticsCallback != null ? statisticsCallback : FFmpegKitConfig.statisticsCallback);
    }
}
