// Replacement for the unserved ffmpeg-kit library (com.arthenica.ffmpegkit): runs Debian's ffmpeg/ffprobe as a process.
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    public static FFmpegSession execute(String command) {
        return executeWithArguments(FFmpegKitConfig.parseArguments(command));
    }

    public static FFmpegSession executeWithArguments(String[] arguments) {
        FFmpegSession session = new FFmpegSession(arguments, null, null);
        // Each Log of this session holds only its message, whereas ffmpeg-kit's Log also gives a
        // session id and a log level.
        session.run();
        return session;
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback) {
        return executeWithArgumentsAsync(FFmpegKitConfig.parseArguments(command), completeCallback);
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        return start(new FFmpegSession(FFmpegKitConfig.parseArguments(command), logCallback, statisticsCallback),
                completeCallback);
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback) {
        return start(new FFmpegSession(arguments, null, null), completeCallback);
    }

    public static void cancel() {
        AbstractSession.cancelAll();
    }

    private static FFmpegSession start(FFmpegSession session, FFmpegSessionCompleteCallback completeCallback) {
        session.runAsync(() -> completeCallback.apply(session));
        return session;
    }
}
