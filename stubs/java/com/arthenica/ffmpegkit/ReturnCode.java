// Replacement for the unserved ffmpeg-kit library (com.arthenica.ffmpegkit): runs Debian's ffmpeg/ffprobe as a process.
package com.arthenica.ffmpegkit;

/** The exit code of ffmpeg or ffprobe; 0 is success. */
public class ReturnCode {
    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    /**
     * ffmpeg-kit also offers isCancel; this stub does not.
     */
    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
