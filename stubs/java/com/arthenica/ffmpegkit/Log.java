// Replacement for the unserved ffmpeg-kit library (com.arthenica.ffmpegkit): runs Debian's ffmpeg/ffprobe as a process.
package com.arthenica.ffmpegkit;

/** One output line of ffmpeg or ffprobe. */
public class Log {
    private final String message;

    /**
     * Only the message is kept; ffmpeg-kit's Log also carries a session id and level.
     */
    Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
