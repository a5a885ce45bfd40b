/*
 * Compresses one video per call: it finds the video's file path through MediaStore, builds an
 * FFmpeg argument list from a CompressionParams and runs FFmpegKit on a new background thread.
 * compressVideo drives the whole flow. It creates the output folder, names the output file, gets
 * the input path from getRealPathFromUri, assembles the arguments, runs the session on that
 * thread, then checks the result and reports through VideoCompressionCallback. Every callback
 * method is therefore invoked on the worker thread, not on the caller's thread. formatFileSize
 * only serves the success log line.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 视频压缩工具类：封装 FFmpeg 命令行压缩逻辑
 * - 支持多编码器（H.264/H.265/VP9）
 * - 支持自定义分辨率、帧率、码率
 * - 每个任务在独立线程中异步执行
 * - 日志/进度/结果通过 VideoCompressionCallback 回传
 */
public class VideoCompression {

    private static final String TAG = "VideoCompression";

    /**
     * 压缩视频
     *
     * @param context  上下文
     * @param video    待压缩视频
     * @param params   压缩参数（编码器、分辨率、码率等）
     * @param callback 回调：开始/成功/失败/结束/日志
     */
    public static void compressVideo(Context context,
                                     VideoItem video,
                                     CompressionParams params,
                                     VideoCompressionCallback callback) {

        // Each call starts its own thread, so several calls run in parallel and share only the
        // params object passed in, which this method only reads.
        new Thread(() -> {
            // The first 8 characters of a random UUID tag this task and are appended to both the
            // reported name and the output file name, so two tasks for the same source in the same
            // second still produce distinct callbacks and files.
            String taskId = UUID.randomUUID().toString().substring(0, 8);
            String videoName = video.name + " [" + taskId + "]";
            callback.onCompressionStarted(videoName);
            callback.onLog("开始压缩视频: " + video.name);
            callback.onLog(String.format(Locale.getDefault(),
                    "压缩参数: 编码器=%s, 质量=%.1f, 分辨率=%dx%d, 帧率=%.1f, 音频码率=%dk",
                    params.videoCodec, params.crf, params.width, params.height, params.fps, params.audioBitrate));

            try {
                String outputDir = GetProjectCatalogue.getProjectDirectory();
                File outputDirFile = new File(outputDir);
                // exists() is checked first so that a folder already in place is not treated as a
                // failure when mkdirs() returns false for it.
                if (!outputDirFile.exists() && !outputDirFile.mkdirs()) {
                    String error = "无法创建输出目录";
                    callback.onLog(error + " —— " + video.name);
                    callback.onCompressionFailed(videoName, error);
                    callback.onCompressionFinished();
                    return;
                }

                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // Only a dot after the first character counts as an extension, so "clip.mp4" gives
                // "clip" while ".hidden" keeps its whole name.
                String baseName = video.name.lastIndexOf('.') > 0 ?
                        video.name.substring(0, video.name.lastIndexOf('.')) : video.name;
                // The result looks like "clip_压缩_<yyyyMMdd_HHmmss>_<taskId>.mp4"; the extension is
                // always .mp4, whatever codec was chosen.
                String outputFileName = baseName + "_压缩_" + timestamp + "_" + taskId + ".mp4";
                File outputFile = new File(outputDirFile, outputFileName);

                // 获取真实路径
                Uri videoUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.id);
                // FFmpeg receives the input as a plain filesystem path in its "-i" argument, so
                // the content URI built from video.id is turned into a path through the DATA
                // column.
                String inputPath = getRealPathFromUri(context, videoUri);
                if (inputPath == null) {
                    String error = "无法获取视频真实路径";
                    callback.onLog(error + " —— " + video.name);
                    callback.onCompressionFailed(videoName, error);
                    // Returning from inside try still runs the finally block, so
                    // onCompressionFinished is delivered after this failure too.
                    return;
                }

                // 构建FFmpeg命令
                List<String> ffmpegArgs = new ArrayList<>();
                // "-y" lets FFmpeg overwrite an existing file at the output path instead of
                // stopping to ask.
                ffmpegArgs.add("-y");
                ffmpegArgs.add("-i");
                ffmpegArgs.add(inputPath);

                // 视频编码器
                if ("libx264".equals(params.videoCodec)) {
                    // A codec string other than the three matched here adds no "-c:v", which
                    // leaves the encoder choice to FFmpeg's default for the output format.
                    ffmpegArgs.add("-c:v");
                    ffmpegArgs.add("libx264");
                    ffmpegArgs.add("-crf");
                    ffmpegArgs.add(String.valueOf(params.crf));
                    ffmpegArgs.add("-preset");
                    ffmpegArgs.add(params.preset);
                } else if ("libx265".equals(params.videoCodec)) {
                    ffmpegArgs.add("-c:v");
                    ffmpegArgs.add("libx265");
                    ffmpegArgs.add("-crf");
                    ffmpegArgs.add(String.valueOf(params.crf));
                    ffmpegArgs.add("-preset");
                    ffmpegArgs.add(params.preset);
                } else if ("vp9".equals(params.videoCodec)) {
                    ffmpegArgs.add("-c:v");
                    ffmpegArgs.add("libvpx-vp9");
                    ffmpegArgs.add("-crf");
                    ffmpegArgs.add(String.valueOf(params.crf));
                    // For VP9, "-b:v 0" together with "-crf" selects libvpx-vp9's constant-quality
                    // mode.
                    ffmpegArgs.add("-b:v");
                    ffmpegArgs.add("0");
                }

                // 视频码率
                if (params.avgBitrate > 0) {
                    ffmpegArgs.add("-b:v");
                    ffmpegArgs.add(params.avgBitrate + "k");
                    if (params.maxBitrate > 0) {
                        ffmpegArgs.add("-maxrate");
                        ffmpegArgs.add(params.maxBitrate + "k");
                        ffmpegArgs.add("-bufsize");
                        ffmpegArgs.add((params.maxBitrate * 2) + "k");
                    }
                }

                // 分辨率缩放
                if (params.width > 0 && params.height > 0) {
                    StringBuilder scale = new StringBuilder("scale=")
                            .append(params.width).append(":")
                            .append(params.height);
                    if (params.keepAspectRatio) {
                        scale.append(":force_original_aspect_ratio=decrease");
                    }
                    scale.append(":flags=lanczos");
                    ffmpegArgs.add("-vf");
                    ffmpegArgs.add(scale.toString());
                }

                // 帧率
                if (params.fps > 0) {
                    // A zero fps keeps the source frame rate; a positive value is passed as float
                    // text, so 30 becomes "30.0".
                    ffmpegArgs.add("-r");
                    ffmpegArgs.add(String.valueOf(params.fps));
                }

                // 音频编码器
                ffmpegArgs.add("-c:a");
                // The audio codec is always set, while the bitrate and sample rate are added only
                // when positive.
                ffmpegArgs.add(params.audioCodec);
                if (params.audioBitrate > 0) {
                    ffmpegArgs.add("-b:a");
                    ffmpegArgs.add(params.audioBitrate + "k");
                }
                if (params.audioSampleRate > 0) {
                    ffmpegArgs.add("-ar");
                    ffmpegArgs.add(String.valueOf(params.audioSampleRate));
                }

                // 其他参数
                ffmpegArgs.add("-movflags");
                // "+faststart" moves the MP4 index to the front of the file, so playback can begin
                // before the whole file has been read.
                ffmpegArgs.add("+faststart");
                ffmpegArgs.add("-threads");
                ffmpegArgs.add(String.valueOf(params.threads));
                ffmpegArgs.add(outputFile.getAbsolutePath());

                // The joined string is only for the log. FFmpeg receives the list as separate
                // arguments, so a path containing spaces stays one argument.
                String finalCmd = TextUtils.join(" ", ffmpegArgs);
                callback.onLog("FFmpeg命令: " + finalCmd);
                callback.onLog("输出目录: " + outputDir);

                // executeWithArguments blocks until FFmpeg ends, so its log lines reach the
                // callback only afterwards, not while encoding runs.
                FFmpegSession session = FFmpegKit.executeWithArguments(ffmpegArgs.toArray(new String[0]));
                for (Log log : session.getLogs()) {
                    callback.onLog(log.getMessage());
                }

                // 成功判断：正常返回码且文件不为0KB
                boolean fileExists = outputFile.exists();
                // An existing file of length 0 counts as a failure even when FFmpeg reports
                // success.
                boolean isEmptyFile = fileExists && outputFile.length() == 0;
                boolean success = ReturnCode.isSuccess(session.getReturnCode()) && !isEmptyFile;

                if (success) {
                    Notice.notifyNewMedia(context, outputFile);
                    long fileSize = outputFile.length();
                    callback.onLog("视频压缩成功 → " + outputFile.getAbsolutePath());
                    callback.onLog("文件大小: " + formatFileSize(fileSize));
                    callback.onCompressionSuccess(videoName, outputFile.getAbsolutePath());
                } else {
                    String errorMsg = "压缩失败（返回码：" + session.getReturnCode() + "）";
                    callback.onLog(errorMsg + " → " + video.name);
                    // Only a zero-length leftover is deleted, and whether the deletion worked is
                    // appended to the error text passed to onCompressionFailed.
                    if (fileExists && isEmptyFile) {
                        boolean deleted = outputFile.delete();
                        String deleteMsg = "删除0KB文件: " + (deleted ? "成功" : "失败");
                        callback.onLog(deleteMsg);
                        errorMsg += "，" + deleteMsg;
                    }
                    callback.onCompressionFailed(videoName, errorMsg);
                }

            } catch (Exception e) {
                // Any exception in the flow, including one thrown by a callback method, ends here
                // as a failure report carrying the exception message.
                android.util.Log.e(TAG, "视频压缩异常", e);
                String error = "异常: " + e.getMessage();
                callback.onLog(error + " → " + video.name);
                callback.onCompressionFailed(videoName, error);
            } finally {
                // Runs after every outcome of the try block, whichever path was taken.
                callback.onCompressionFinished();
            }
        }).start();
    }

    /** 获取视频真实路径 */
    private static String getRealPathFromUri(Context context, Uri uri) {
        // Only the DATA column, which holds the file path, is requested.
        String[] projection = {MediaStore.Video.Media.DATA};
        // try-with-resources closes the cursor. A null cursor, an empty result or any logged
        // exception all lead to the null return, which the caller treats as failure.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "获取真实路径错误", e);
        }
        return null;
    }

    /** 格式化文件大小 */
    private static String formatFileSize(long sizeInBytes) {
        // Zero or negative sizes return early because log10 of them is not finite.
        if (sizeInBytes <= 0) {
            return "0 B";
        }
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups picks the largest power of 1024 not above the size. For 1536000 bytes the
        // log ratio is about 2.05, giving 2, and 1536000 / 1024^2 ≈ 1.46 prints "1.5 MB"; 1023
        // bytes gives 0 and "1023.0 B".
        int digitGroups = (int) (Math.log10(sizeInBytes) / Math.log10(1024));
        return String.format(Locale.getDefault(), "%.1f %s",
                sizeInBytes / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    // ---------------- 公共数据类 ----------------

    /** 压缩参数封装 */
    public static class CompressionParams {
        /**
         * Text values must be FFmpeg names, and compressVideo matches videoCodec only against
         * "libx264", "libx265" and "vp9".
         */
        public String videoCodec = "libx264";
        public float crf = 28.0f;
        public String preset = "slower";
        /**
         * A width or height of 0 means no scaling, and an fps of 0 means the source rate.
         */
        public int width = 0;
        public int height = 0;
        public boolean keepAspectRatio = true;
        public float fps = 0.0f;
        /**
         * Bitrates are in kbps, and a value of 0 or below omits the related option.
         */
        public int avgBitrate = 400;
        public int maxBitrate = 600;
        public String audioCodec = "aac";
        public int audioBitrate = 64;
        public int audioSampleRate = 44100;
        /**
         * threads is always passed as "-threads".
         */
        public int threads = 4;
    }

    /** 简单视频项，与列表适配器中的 VideoItem 解耦 */
    public static class VideoItem {
        /**
         * id builds the MediaStore content URI that locates the input file, and name drives the
         * logs and the output file name.
         */
        public long id;
        public String name;
        public long duration;
        public String path;

        public VideoItem(long id, String name, long duration, String path) {
            this.id = id;
            this.name = name;
            this.duration = duration;
            this.path = path;
        }
    }

    /** 压缩回调接口 */
    public interface VideoCompressionCallback {
        /**
         * Every method here is called on the compression task's worker thread.
         */
        void onCompressionStarted(String videoName);
        void onCompressionSuccess(String videoName, String outputFilePath);
        void onCompressionFailed(String videoName, String error);
        void onCompressionFinished();
        void onLog(String message);
    }
}
