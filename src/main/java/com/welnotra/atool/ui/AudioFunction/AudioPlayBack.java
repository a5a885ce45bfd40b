/*
 * Reverses audio files with FFmpegKit and reports the results through OnPlayBackListener.
 * executeReverse turns one path and optional start and end milliseconds into a single ffmpeg
 * command string: optional trimming, the areverse filter, an encoder chosen by extension, and a
 * uniquely named output in the project directory. It runs the command asynchronously and reports
 * log lines, success or an error once the session ends. batchReverse schedules one executeReverse
 * per file, one second apart, and folds their outcomes into shared progress counters and a single
 * onAllComplete. getAudioDuration and isFileSupported are independent helpers that callers use
 * before a run.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AudioPlayBack {

    private static final String TAG = "AudioPlayBack";
    /**
     * 执行音频倒放任务
     * @param context 上下文
     * @param inputPath 输入文件路径
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param listener 回调监听器
     */
    public static void executeReverse(Context context, String inputPath,
                                      long startTime, long endTime,
                                      OnPlayBackListener listener) {

        // 获取输出目录
        String outputDirectory = GetProjectCatalogue.getProjectDirectory();
        // The output directory comes from GetProjectCatalogue and is created with its parents when
        // absent. The same File is listed again later if the expected output turns out to be
        // missing.
        File outputDir = new File(outputDirectory);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        File inputFile = new File(inputPath);
        String inputFileName = inputFile.getName();
        // The file name must contain a dot; with none, lastIndexOf returns -1 and substring
        // throws. For "song.mp3" the base is "song" and the extension ".mp3", which is reused both
        // in the output name and to pick the encoder.
        String nameWithoutExt = inputFileName.substring(0, inputFileName.lastIndexOf('.'));
        String extension = inputFileName.substring(inputFileName.lastIndexOf('.'));

        // 生成时间戳和任务ID
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The first 8 characters of a random UUID keep names distinct even for two runs of the
        // same file within one second, so "song.mp3" yields song_倒放_<timestamp>_<8 chars>.mp3.
        String taskId = UUID.randomUUID().toString().substring(0, 8);

        // 构建输出文件名
        String outputFileName = nameWithoutExt + "_倒放_" + timestamp + "_" + taskId + extension;
        File outputFile = new File(outputDir, outputFileName);

        // 构建FFmpeg命令
        StringBuilder commandBuilder = new StringBuilder();

        // 添加时间裁剪参数
        if (startTime > 0 || endTime > 0) {
            // A value of 0 leaves that side untrimmed. (0, 0) reverses the whole file, and (5000,
            // 0) reverses from 5 s to the end.
            if (startTime > 0) {
                // Milliseconds become seconds with three decimals, e.g. 83500 gives "83.500".
                // Locale.US keeps a dot decimal separator whatever the device locale.
                String startTimeStr = String.format(Locale.US, "%.3f", startTime / 1000.0);
                commandBuilder.append(" -ss ").append(startTimeStr);
            }
            if (endTime > 0) {
                String endTimeStr = String.format(Locale.US, "%.3f", endTime / 1000.0);
                // Placed before -i, so -ss/-to trim the input and areverse then reverses
                // only the trimmed segment.
                commandBuilder.append(" -to ").append(endTimeStr);
            }
        }

        // The quotes keep a path containing spaces as one argument when FFmpegKit splits the
        // command string.
        commandBuilder.append(" -i \"").append(inputPath).append("\"");

        // 音频倒放滤镜
        commandBuilder.append(" -af areverse");

        // 根据文件类型选择编码参数
        if (extension.equalsIgnoreCase(".mp3")) {
            // With libmp3lame, -q:a 2 selects variable-bitrate quality level 2. The comparison
            // ignores case, so ".MP3" also takes this branch.
            commandBuilder.append(" -c:a libmp3lame -q:a 2");
        } else if (extension.equalsIgnoreCase(".flac")) {
            commandBuilder.append(" -c:a flac");
        } else if (extension.equalsIgnoreCase(".wav")) {
            // WAV output is always written as 16-bit little-endian PCM, whatever the input's
            // sample format.
            commandBuilder.append(" -c:a pcm_s16le");
        } else if (extension.equalsIgnoreCase(".m4a") || extension.equalsIgnoreCase(".aac")) {
            // m4a and aac both use the AAC encoder at a fixed 192 kbit/s.
            commandBuilder.append(" -c:a aac -b:a 192k");
        }
        // 其他格式（ogg/wma/amr等）由ffmpeg按扩展名选择编码器：滤镜不能与复制编码同用

        // 添加输出文件参数
        commandBuilder.append(" -y \"").append(outputFile.getAbsolutePath()).append("\"");

        String command = commandBuilder.toString();
        // The full command goes to Logcat and, together with the input name and output path, to
        // the listener before the session starts.
        Log.d(TAG, "FFmpeg命令: " + command);
        listener.onLog("开始处理: " + inputFileName);
        listener.onLog("FFmpeg命令: " + command);
        listener.onLog("输出路径: " + outputFile.getAbsolutePath());

        // 启用日志回调
        FFmpegKitConfig.enableLogCallback(log -> {
            // The log callback is registered process-wide on FFmpegKitConfig. Every non-blank line
            // goes to Logcat, but only lines containing Error, error, Failed or failed reach the
            // listener.
            String message = log.getMessage();
            if (message != null && !message.trim().isEmpty()) {
                Log.d(TAG, "FFmpeg日志: " + message);
                // 只把错误信息转发给监听器
                if (message.contains("Error") || message.contains("error") ||
                        message.contains("Failed") || message.contains("failed")) {
                    listener.onLog("FFmpeg错误: " + message);
                }
            }
        });

        // 启用统计回调
        FFmpegKitConfig.enableStatisticsCallback(statistics -> {
            // Statistics go to Logcat only. getTime is the processed media time in milliseconds,
            // and zero values are skipped.
            if (statistics != null) {
                double time = statistics.getTime();
                if (time > 0) {
                    Log.d(TAG, "处理进度: " + time + "ms");
                }
            }
        });

        // 执行命令
        FFmpegKit.executeAsync(command, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                // executeAsync returns at once. This callback runs later on an FFmpegKit worker
                // thread, not on the thread that called executeReverse.
                ReturnCode returnCode = session.getReturnCode();

                // ReturnCode.isSuccess holds only for exit code 0; a null return code counts as
                // failure and goes to the else branch.
                if (ReturnCode.isSuccess(returnCode)) {
                    // The success path is re-posted to the main thread and checked 800 ms later.
                    // As a result, onSuccess and the fallback onError below reach the listener on
                    // the main thread, while the failure branch further down reports on the worker
                    // thread.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // A zero exit code alone is not taken as success. The output must exist
                        // and be non-empty before the media library is notified through Notice and
                        // onSuccess fires.
                        if (outputFile.exists() && outputFile.length() > 0) {
                            Log.i(TAG, "音频倒放成功: " + outputFile.getAbsolutePath() +
                                    ", 大小: " + outputFile.length() + " 字节");
                            listener.onLog("处理成功: " + outputFile.getName());
                            listener.onLog("文件大小: " + outputFile.length() + " 字节");

                            // 通知媒体库扫描新文件
                            Notice.notifyNewAudio(context, outputFile);

                            listener.onSuccess(outputFile.getAbsolutePath());
                        } else {
                            // 尝试查找可能的重命名文件
                            File[] files = outputDir.listFiles();
                            // Fallback: the directory is scanned for the first entry, in listing
                            // order, whose name contains both "_倒放_" and the input's base name.
                            // That file is then reported as the result in place of the expected
                            // one.
                            boolean found = false;
                            if (files != null) {
                                for (File file : files) {
                                    if (file.getName().contains("_倒放_") &&
                                            file.getName().contains(nameWithoutExt)) {
                                        Log.i(TAG, "找到重命名后的文件: " + file.getAbsolutePath());
                                        listener.onLog("处理成功: " + file.getName());
                                        Notice.notifyNewAudio(context, file);
                                        listener.onSuccess(file.getAbsolutePath());
                                        found = true;
                                        break;
                                    }
                                }
                            }

                            // When no candidate is found, the expected output is passed to
                            // ZeroKBFileHandler for zero-length cleanup. Its messages are
                            // forwarded as log lines, and the input path is reported through
                            // onError.
                            if (!found) {
                                String errorMsg = "文件创建失败: 输出文件不存在或为空";
                                Log.e(TAG, errorMsg);

                                // 删除0KB文件
                                ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outputFile,
                                        new ZeroKBFileHandler.ZeroKBFileListener() {
                                            @Override
                                            public void onZeroKBFileDeleted(File deletedFile, boolean isSuccess, String message) {
                                                listener.onLog(message);
                                            }

                                            @Override
                                            public void onFileNotExists(File file) {
                                                listener.onLog("文件不存在: " + file.getName());
                                            }

                                            @Override
                                            public void onValidFile(File file) {
                                                // 忽略
                                            }

                                            @Override
                                            public void onBatchComplete(int totalFiles, int deletedCount, int validCount) {
                                                // 忽略
                                            }
                                        });

                                listener.onLog(errorMsg);
                                listener.onError(inputPath, errorMsg);
                            }
                        }
                    }, 800);

                } else {
                    // The error text prefers FFmpegKit's exception stack trace, then the full
                    // ffmpeg console output. Only when both are null does it fall back to the bare
                    // return code, or "null" if the session has none.
                    String errorLog;
                    if (session.getFailStackTrace() != null) {
                        errorLog = session.getFailStackTrace();
                    } else if (session.getOutput() != null) {
                        errorLog = session.getOutput();
                    } else {
                        errorLog = "FFmpeg返回代码: " +
                                (returnCode != null ? returnCode.getValue() : "null");
                    }

                    // The same zero-length cleanup as in the missing-output case runs here, so an
                    // empty file from a failed run is handed to ZeroKBFileHandler before onError
                    // is reported.
                    Log.e(TAG, "音频倒放失败: " + errorLog);

                    // 删除0KB文件
                    ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outputFile,
                            new ZeroKBFileHandler.ZeroKBFileListener() {
                                @Override
                                public void onZeroKBFileDeleted(File deletedFile, boolean isSuccess, String message) {
                                    listener.onLog(message);
                                }

                                @Override
                                public void onValidFile(File file) {
                                    // 忽略
                                }

                                @Override
                                public void onFileNotExists(File file) {
                                    listener.onLog("文件不存在: " + (file != null ? file.getName() : "null"));
                                }

                                @Override
                                public void onBatchComplete(int totalFiles, int deletedCount, int validCount) {
                                    // 忽略
                                }
                            });

                    listener.onLog("处理失败: " + errorLog);
                    listener.onError(inputPath, errorLog);
                }
            }
        });
    }

    /**
     * 批量执行音频倒放任务
     * @param context 上下文
     * @param filePaths 音频文件路径列表
     * @param startTimes 开始时间列表
     * @param endTimes 结束时间列表
     * @param listener 批量回调监听器
     */
    public static void batchReverse(Context context,
                                    List<String> filePaths,
                                    long[] startTimes,
                                    long[] endTimes,
                                    OnPlayBackListener listener) {

        // A null or empty list only logs an error and returns. onAllComplete is not called in that
        // case.
        if (filePaths == null || filePaths.isEmpty()) {
            listener.onLog("错误: 没有选择任何文件");
            return;
        }

        final int total = filePaths.size();
        // One-element arrays let the per-file anonymous listeners increment counters shared by the
        // whole batch. processed counts both outcomes, while successCount counts only successes.
        final int[] processed = {0};
        final int[] successCount = {0};

        // 获取输出目录
        String outputDir = GetProjectCatalogue.getProjectDirectory();
        listener.onLog("开始批量处理 " + total + " 个文件");
        listener.onLog("输出目录: " + outputDir);

        // 按序号延时提交各个任务
        for (int i = 0; i < total; i++) {
            final int index = i;
            final String filePath = filePaths.get(i);
            // Missing entries or time arrays that are too short default to 0, which executeReverse
            // treats as no trimming on that side.
            final long startTime = (startTimes != null && i < startTimes.length) ? startTimes[i] : 0;
            final long endTime = (endTimes != null && i < endTimes.length) ? endTimes[i] : 0;
            // 每个任务间隔 1 秒
            long delayMs = i * 1000L;
            // Files start at 0, 1000, 2000 ms and so on. executeReverse returns before ffmpeg
            // finishes, so a slow file can still run alongside the next one. The no-argument
            // Handler binds to the calling thread's Looper, so batchReverse must be called on a
            // thread that has one; otherwise the constructor throws.
            new Handler().postDelayed(() -> {
                executeReverse(context,
                        filePath,
                        startTime,
                        endTime,
                        new OnPlayBackListener() {
                            @Override
                            public void onLog(String message) {
                                // Each per-file log line is prefixed with its position, for
                                // example "文件 2/5: " for the second of five files.
                                listener.onLog("文件 " + (index + 1) + "/" + total + ": " + message);
                            }

                            @Override
                            public void onProgress(String fp, int p, int t) {
                                // 单个文件内部进度已忽略
                            }

                            @Override
                            public void onSuccess(String outputPath) {
                                // onProgress receives the number of finished files, not this
                                // file's index. Even when five files finish out of order, the
                                // reported counts still run 1 through 5.
                                processed[0]++;
                                successCount[0]++;
                                listener.onProgress(outputPath, processed[0], total);
                                listener.onLog("文件 " + (index + 1) + "/" + total + " 处理成功");
                                listener.onLog("生成文件: " + new File(outputPath).getName());
                                listener.onSuccess(outputPath);

                                // Whichever callback brings processed up to total, success or
                                // error, fires the single final onAllComplete. It therefore
                                // follows the last file to finish, not the last one submitted.
                                if (processed[0] >= total) {
                                    listener.onLog("所有文件处理完成，成功: " + successCount[0] + "/" + total);
                                    listener.onAllComplete();
                                }
                            }

                            @Override
                            public void onError(String fp, String err) {
                                processed[0]++;
                                listener.onLog("文件 " + (index + 1) + "/" + total + " 处理失败");
                                listener.onProgress(fp, processed[0], total);

                                if (processed[0] >= total) {
                                    // Failures are derived as total minus successes. For 5 files
                                    // with 3 successes, this logs 3/5 succeeded and 2/5 failed.
                                    listener.onLog("处理完成，成功: " + successCount[0] + "/" + total
                                            + "，失败: " + (total - successCount[0]) + "/" + total);
                                    listener.onAllComplete();
                                }
                            }

                            // executeReverse never calls onAllComplete on its listener, so this
                            // override only satisfies the interface.
                            @Override
                            public void onAllComplete() {
                                // 已在 onSuccess/onError 中触发最终回调
                            }
                        }
                );
            }, delayMs);
        }
    }

    /**
     * 获取音频文件时长（毫秒）
     * @param context 上下文
     * @param filePath 音频文件路径
     * @return 音频时长（毫秒）
     */
    public static long getAudioDuration(Context context, String filePath) {
        // METADATA_KEY_DURATION is a millisecond count returned as a string. A missing value, an
        // unreadable path or a non-numeric string all yield 0, which the dialog treats as an
        // unknown duration.
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();

            return durationStr != null ? Long.parseLong(durationStr) : 0;
        } catch (Exception e) {
            Log.e(TAG, "获取音频时长失败: " + e.getMessage());
            return 0;
        }
    }

    /**
     * 检查音频文件是否支持
     * @param filePath 音频文件路径
     * @return 是否支持
     */
    public static boolean isFileSupported(String filePath) {
        if (filePath == null) return false;

        // Only the text after the last dot is compared, lowercased, so "/a/Song.MP3" is accepted
        // and a path with no dot is rejected. ogg, amr and wma pass here even though
        // executeReverse sets no explicit encoder for them.
        int dotIndex = filePath.lastIndexOf('.');
        if (dotIndex < 0) return false;

        String ext = filePath.substring(dotIndex).toLowerCase();
        return ext.equals(".mp3") || ext.equals(".flac") || ext.equals(".wav") ||
                ext.equals(".m4a") || ext.equals(".aac") || ext.equals(".ogg") ||
                ext.equals(".amr") || ext.equals(".wma");
    }

    /**
     * 音频倒放监听接口
     */
    public interface OnPlayBackListener {
        /**
         * onLog can arrive on an FFmpegKit worker thread as well as on the main thread, so
         * implementations that touch views must post to the main thread.
         */
        void onLog(String message);
        /**
         * In batches, currentFile is the count of files finished so far, not the position of the
         * file just reported.
         */
        void onProgress(String filePath, int currentFile, int totalFiles);
        void onSuccess(String outputPath);
        void onError(String filePath, String error);
        void onAllComplete();
    }
}
