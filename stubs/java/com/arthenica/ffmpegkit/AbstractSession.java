// Replacement for the unserved ffmpeg-kit library (com.arthenica.ffmpegkit): runs Debian's ffmpeg/ffprobe as a process.
package com.arthenica.ffmpegkit;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One run of ffmpeg or ffprobe: its output lines, exit code, or the exception that kept it from running. */
abstract class AbstractSession {
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ffmpeg-kit-async");
        thread.setDaemon(true);
        return thread;
    });
    // ffmpeg's progress lines: "size=... time=00:01:02.34 bitrate=..."
    private static final Set<Process> RUNNING = ConcurrentHashMap.newKeySet();
    private static final Pattern TIME = Pattern.compile("time=(-?)(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final List<String> command = new ArrayList<>();
    private final LogCallback logCallback;
    private final StatisticsCallback statisticsCallback;
    private final List<Log> logs = Collections.synchronizedList(new ArrayList<>());
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;

    AbstractSession(String program, String[] arguments, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        command.add(program);
        command.addAll(Arrays.asList(arguments));
        this.logCallback = logCallback;
        this.statisticsCallback = statisticsCallback;
    }

    void run() {
        try {
            // Starts the program as a child process found on the system path and merges its stderr
            // into stdout, whereas ffmpeg-kit runs ffmpeg and ffprobe inside the app through its
            // native library.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            if (this instanceof FFmpegSession) RUNNING.add(process);
            try {
                process.getOutputStream().close();
                readLines(process.getInputStream());
                returnCode = new ReturnCode(process.waitFor());
            } finally {
                RUNNING.remove(process);
            }
        } catch (IOException | InterruptedException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
        }
    }

    // Stops every running ffmpeg session; each ends with a non-zero return code.
    static void cancelAll() {
        for (Process process : RUNNING) process.destroy();
    }

    void runAsync(Runnable onComplete) {
        ASYNC.execute(() -> {
            run();
            onComplete.run();
        });
    }

    // Lines end at '\n' or at the '\r' that ends each progress line.
    private void readLines(InputStream stream) throws IOException {
        InputStream in = new BufferedInputStream(stream);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int previous = -1;
        for (int b; (b = in.read()) != -1; previous = b) {
            if (b != '\r' && b != '\n') {
                line.write(b);
            } else if (b == '\n' ? previous != '\r' : line.size() > 0) {
                addLog(line.toString(StandardCharsets.UTF_8));
                line.reset();
            }
        }
        if (line.size() > 0) addLog(line.toString(StandardCharsets.UTF_8));
    }

    private void addLog(String message) {
        Log log = new Log(message);
        logs.add(log);
        if (logCallback != null) logCallback.apply(log);
        Matcher time = statisticsCallback == null ? null : TIME.matcher(message);
        if (time != null && time.find()) {
            // Only the progress time is passed on, whereas ffmpeg-kit's Statistics also carries
            // frame number, fps, size, bitrate and speed; for example "time=00:01:02.34" gives (0
            // * 3600 + 1 * 60 + 2.34) * 1000 = 62340 ms.
            double ms = (Long.parseLong(time.group(2)) * 3600 + Long.parseLong(time.group(3)) * 60
                    + Double.parseDouble(time.group(4))) * 1000;
            statisticsCallback.apply(new Statistics(time.group(1).isEmpty() ? ms : -ms));
        }
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }

    public List<Log> getLogs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    public String getAllLogsAsString() {
        StringBuilder all = new StringBuilder();
        for (Log log : getLogs()) all.append(log.getMessage()).append('\n');
        return all.toString();
    }

    public String getOutput() {
        return getAllLogsAsString();
    }
}
