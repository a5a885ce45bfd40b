/*
 * Converts one MediaStore audio entry to another format with FFmpegKit on a new background thread
 * and reports through a callback. convertAudio builds a unique output file in the project
 * directory, resolves the entry's file path through the content resolver and picks the codec and
 * extra flags from the target format. It then runs FFmpeg and judges the result by both the return
 * code and the output size. Messages go to onLog and a usable file goes to onSuccess, while
 * onFinish runs from a finally block on every path. All callbacks run on the worker thread.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AudioConverter {
    private static final String TAG = "AudioConverter";
    private final Context context;
    private final ConversionCallback callback;

    public interface ConversionCallback {
        void onSuccess(String outputPath);
        void onLog(String message);
        // Called once when the job has ended, whether it succeeded or not.
        default void onFinish() {}
    }

    public AudioConverter(Context context, ConversionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    // 核心转换方法，在后台线程中执行
    public void convertAudio(long audioId, String originalName, String targetFormat) {
        // Each call starts its own thread, so concurrent calls run their FFmpeg jobs in parallel.
        new Thread(() -> {
            try {
                // 1. 输出路径
                String projectDir = GetProjectCatalogue.getProjectDirectory();
                Log.d(TAG, "使用项目目录: " + projectDir);
                File outputDir = new File(projectDir);
                // Checking exists() first keeps an existing directory from counting as a failure
                // when mkdirs() returns false. The early return still reaches the finally block,
                // so onFinish fires without onSuccess.
                if (!outputDir.exists() && !outputDir.mkdirs()) {
                    callback.onLog("无法创建输出目录 —— " + originalName);
                    return;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                String timestamp = sdf.format(new Date());
                // The extension is cut at the last dot only when that dot is not the first
                // character: "song.mp3" gives "song", "a.b.c" gives "a.b", and ".hidden" stays as
                // it is.
                String baseName = originalName.lastIndexOf('.') > 0 ?
                        originalName.substring(0, originalName.lastIndexOf('.')) : originalName;
                // Eight characters of a random UUID keep names distinct when the same base name is
                // converted twice within one second, since the timestamp only has second
                // resolution.
                String taskId = UUID.randomUUID().toString().substring(0, 8);
                String outputName = baseName + "_转换_" + timestamp + "_" + taskId + "." + targetFormat;
                File outputFile = new File(outputDir, outputName);

                // 2. 真实路径
                String inputPath = getRealPathFromUri(audioId);
                // getRealPathFromUri returns null when the query fails or finds no row, and the
                // job then ends after this log line.
                if (inputPath == null) {
                    callback.onLog("无法获取音频真实路径 —— " + originalName);
                    return;
                }

                // 3. 编解码器
                String codecParam = getCodecParam(targetFormat);
                String formatSpecificParams = getFormatSpecificParams(targetFormat);

                // 4. FFmpeg 命令
                String command = String.format("-y -i \"%s\" %s %s \"%s\"",
                        inputPath, codecParam, formatSpecificParams, outputFile.getAbsolutePath());
                Log.d(TAG, "执行FFmpeg命令: " + command);
                callback.onLog("开始处理 → " + originalName);

                // 路径作为独立参数传入，避免文件名中的引号被解析为命令参数
                List<String> arguments = new ArrayList<>(Arrays.asList("-y", "-i", inputPath));
                // Splitting on single spaces works because the codec and format strings use single
                // spaces. The empty format string is skipped, because splitting "" yields one
                // empty argument.
                arguments.addAll(Arrays.asList(codecParam.split(" ")));
                if (!formatSpecificParams.isEmpty()) {
                    arguments.addAll(Arrays.asList(formatSpecificParams.split(" ")));
                }
                arguments.add(outputFile.getAbsolutePath());
                // This call blocks the worker thread until FFmpeg ends, so the file checks below
                // see the final output.
                FFmpegSession session = FFmpegKit.executeWithArguments(arguments.toArray(new String[0]));

                // 检查输出文件是否为0字节
                boolean fileExists = outputFile.exists();
                // The size is checked after the run because a success return code with a zero-byte
                // output still counts as a failure.
                boolean fileIsEmpty = fileExists && outputFile.length() == 0;

                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    // 成功且文件有内容才回调成功
                    if (!fileIsEmpty) {
                        callback.onLog("成功 → " + outputFile.getAbsolutePath());
                        Notice.notifyNewMedia(context, outputFile);
                        callback.onSuccess(outputFile.getAbsolutePath());
                    } else {
                        // 成功但文件为0字节，归为失败并删除
                        handleZeroByteFile(outputFile, originalName, targetFormat);
                    }
                } else {
                    // 失败原因
                    callback.onLog("失败 → " + originalName + "（返回码：" + session.getReturnCode() + "）");
                    for (com.arthenica.ffmpegkit.Log log : session.getLogs()) {
                        callback.onLog(log.getMessage());
                    }
                    // 失败时如果文件是0字节，也删除
                    if (fileExists && fileIsEmpty) {
                        handleZeroByteFile(outputFile, originalName, targetFormat);
                    }
                }

            } catch (Exception e) {
                // Any exception ends the job with the stack trace in the log and no onSuccess
                // call; finally still calls onFinish.
                callback.onLog("异常 → " + originalName + "\n" + Log.getStackTraceString(e));
            } finally {
                callback.onFinish();
            }
        }).start();
    }

    // 专门处理0字节文件
    private void handleZeroByteFile(File file, String originalName, String targetFormat) {
        callback.onLog("失败（文件大小为0）→ " + originalName);
        // The hint depends only on the target format, compared case-insensitively.
        if ("amr".equalsIgnoreCase(targetFormat)) {
            callback.onLog("可能原因：采样率不兼容（AMR需要8000Hz）");
        } else if ("m4a".equalsIgnoreCase(targetFormat)) {
            callback.onLog("可能原因：音频编解码器不兼容");
        } else {
            callback.onLog("可能原因：转换过程中发生错误");
        }
        // 删除0字节文件
        if (file.exists()) {
            boolean deleted = file.delete();
            callback.onLog("删除0KB文件: " + (deleted ? "成功" : "失败"));
            Notice.notifyNewMedia(context, file);
        }
    }

    // 获取真实路径
    private String getRealPathFromUri(long audioId) {
        // Appends the id to the external audio collection URI and queries only the DATA column.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
        String[] proj = {MediaStore.Audio.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            // Only the first row is read; an empty or null cursor falls through to the null
            // return.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取真实路径错误", e);
        } finally {
            // The cursor is closed here even when the try block returns a path.
            if (cursor != null) cursor.close();
        }
        return null;
    }

    // 编解码器
    private String getCodecParam(String targetFormat) {
        // Lower-casing lets "MP3" match. Any unlisted format falls back to "-c:a copy", which
        // keeps the source audio stream without re-encoding and puts it in the new container.
        switch (targetFormat.toLowerCase()) {
            case "mp3": return "-c:a libmp3lame";
            case "wav": return "-c:a pcm_s16le";
            case "flac": return "-c:a flac";
            case "aac":
            case "m4a": return "-c:a aac";
            case "ogg": return "-c:a libvorbis";
            case "amr": return "-c:a amr_nb";
            case "wma": return "-c:a wmav2";
            default: return "-c:a copy";
        }
    }

    // 格式参数
    private String getFormatSpecificParams(String targetFormat) {
        String format = targetFormat.toLowerCase();
        // AMR is forced to an 8000 Hz sample rate, a 12.2k audio bitrate and one channel; every
        // other format adds no flags.
        if ("amr".equals(format)) return "-ar 8000 -ab 12.2k -ac 1";
        return "";
    }
}
