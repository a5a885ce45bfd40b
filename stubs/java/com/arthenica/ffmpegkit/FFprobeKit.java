// Replacement for the unserved ffmpeg-kit library (com.arthenica.ffmpegkit): runs Debian's ffmpeg/ffprobe as a process.
package com.arthenica.ffmpegkit;

public class FFprobeKit {
    public static FFprobeSession execute(String command) {
        FFprobeSession session = new FFprobeSession(FFmpegKitConfig.parseArguments(command));
        session.run();
        return session;
    }

    public static FFprobeSession executeAsync(String command, FFprobeSessionCompleteCallback completeCallback) {
        FFprobeSession session = new FFprobeSession(FFmpegKitConfig.parseArguments(command));
        session.runAsync(() -> completeCallback.apply(session));
        return session;
    }

    public static MediaInformationSession getMediaInformation(String path) {
        MediaInformationSession session = new MediaInformationSession(new String[]{
                "-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", "-i", path});
        session.run();
        return session;
    }
}
