// Replacement for the unserved ffmpeg-kit library (com.arthenica.ffmpegkit): runs Debian's ffmpeg/ffprobe as a process.
package com.arthenica.ffmpegkit;

/** Progress of an ffmpeg run: the time its output has reached, in milliseconds. */
public class Statistics {
    /**
     * Only time is kept; ffmpeg-kit also reports frame, size, bitrate and speed.
     */
    private final double time;

    Statistics(double time) {
        this.time = time;
    }

    public double getTime() {
        return time;
    }
}
