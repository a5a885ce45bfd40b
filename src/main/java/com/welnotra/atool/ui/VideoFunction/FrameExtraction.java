/*
 * Saves frames of one MediaStore video as numbered images in a new folder under the project
 * directory, using FFmpeg on a background thread. extractFrames resolves the video path from its
 * MediaStore id and builds an FFmpeg command from ExtractionParams, setting frame rate, image
 * format and a format-specific quality option. It then runs FFmpegKit synchronously. Success
 * requires a zero return code and at least one frame file, after which the folder is announced to
 * the media store. All callbacks, including onExtractionFinished in the finally block, run on the
 * worker thread, not the main thread.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 静态工具类：提供视频解帧功能
 * <p>
 * 功能：
 * - 从视频中提取帧保存为图片
 * - 支持设置帧率、图片格式和质量
 * - 输出到项目目录并通知媒体扫描
 */
public class FrameExtraction {

    /**
     * 单个视频项
     */
    public static class VideoItem {
        /**
         * id is appended to the MediaStore video content URI to find the source file. name gives
         * the folder prefix and labels.
         */
        public long id;
        public String name;
        public String path;

        public VideoItem(long id, String name, String path) {
            this.id = id;
            this.name = name;
            this.path = path;
        }
    }

    /**
     * 解帧任务：视频及其参数
     */
    public static class FrameExtractionTask {
        /**
         * Pairs a video with its own parameters, so each queued video can use different settings.
         */
        public VideoItem video;
        public ExtractionParams params;

        public FrameExtractionTask(VideoItem video, ExtractionParams params) {
            this.video = video;
            this.params = params;
        }
    }

    /**
     * 回调接口
     */
    public interface FrameExtractionCallback {
        /**
         * Every method here runs on the extraction worker thread. Implementations that touch views
         * must post to the main thread themselves.
         */
        void onLog(String message);

        void onExtractionStarted(String uniqueVideoName);

        void onExtractionSuccess(String uniqueVideoName, String outputDir);

        void onExtractionFailed(String uniqueVideoName, String error);

        void onExtractionFinished();
    }

    /**
     * 解帧处理参数
     */
    public static class ExtractionParams {
        /**
         * With the defaults (1 frame per second, jpg, quality 95), a 60-second video gives about
         * 60 JPEG frames at -q:v 4.
         */
        public float fps = 1.0f;
        public String imageFormat = "jpg";
        public int quality = 95;
    }

    /**
     * 主方法：执行视频解帧
     *
     * @param context  应用上下文
     * @param item     视频项
     * @param params   解帧参数：帧率、格式、质量
     * @param callback 解帧结果的回调
     */
    public static void extractFrames(Context context, VideoItem item, ExtractionParams params, FrameExtractionCallback callback) {
        // The taskId and uniqueVideoName are created inside the thread, so onExtractionStarted
        // also arrives on the worker thread.
        new Thread(() -> {

            // 生成唯一标识符
            String taskId = UUID.randomUUID().toString().substring(0, 8);
            String uniqueVideoName = item.name + " [" + taskId + "]";

            // 通知开始
            callback.onExtractionStarted(uniqueVideoName);
            callback.onLog("开始解帧: " + item.name);

            try {
                String baseDir = GetProjectCatalogue.getProjectDirectory();
                // The dot must be past index 0. "clip.mp4" gives "clip", while ".mov" keeps its
                // full name.
                String videoName = item.name.lastIndexOf('.') > 0
                        ? item.name.substring(0, item.name.lastIndexOf('.'))
                        : item.name;

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // taskId keeps folders apart when the same video is processed twice within the
                // same second.
                String outputDirName = videoName + "_解帧_" + timeStamp + "_" + taskId;
                File outputDir = new File(baseDir, outputDirName);
                // Failure to create the folder ends the task before any path lookup or FFmpeg run.
                if (!outputDir.exists() && !outputDir.mkdirs()) {
                    callback.onLog("无法创建输出目录: " + outputDir.getAbsolutePath());
                    callback.onExtractionFailed(uniqueVideoName, "无法创建输出目录: " + outputDir.getAbsolutePath());
                    callback.onExtractionFinished();
                    return;
                }

                Uri videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.id);
                // A null result and a path with no file on disk both end the task. The log then
                // shows "null" for the first case.
                String inputPath = Utils.getRealPath(context, videoUri);

                if (inputPath == null || !new File(inputPath).exists()) {
                    callback.onLog("视频文件不存在或无法访问: " + inputPath);
                    callback.onExtractionFailed(uniqueVideoName, "视频文件不存在或无法访问: " + inputPath);
                    callback.onExtractionFinished();
                    return;
                }

                // 构造 FFmpeg 命令
                StringBuilder command = new StringBuilder("-y -i \"");
                command.append(inputPath).append("\"");
                // The float prints with a decimal point: 1.0f gives "fps=1.0" and 0.5f gives
                // "fps=0.5", which is one frame every two seconds. For JPEG, quality 95 gives 31 -
                // 94*29/99 = 31 - 27 = 4, using integer division.
                command.append(" -vf \"fps=").append(params.fps).append("\"");

                // 设置图片格式和质量
                if ("jpg".equalsIgnoreCase(params.imageFormat) || "jpeg".equalsIgnoreCase(params.imageFormat)) {
                    // JPEG -q:v runs from 2 (best) to 31 (worst): quality 100 % gives 2, 1 % gives 31.
                    command.append(" -q:v ").append(31 - (params.quality - 1) * 29 / 99);
                } else if ("png".equalsIgnoreCase(params.imageFormat)) {
                    // Integer division maps quality to PNG compression level: 95 gives 9, and 100
                    // gives 10.
                    command.append(" -compression_level ").append(params.quality / 10);
                } else if ("webp".equalsIgnoreCase(params.imageFormat)) {
                    // WebP takes the quality percentage as is. Any other format gets no quality
                    // option at all.
                    command.append(" -quality ").append(params.quality);
                }

                // %06d numbers frames as frame_000001, frame_000002 and so on. The image format
                // string becomes the extension, and the file filter below matches that same
                // extension.
                command.append(" \"").append(outputDir.getAbsolutePath()).append("/frame_%06d.")
                        .append(params.imageFormat).append("\"");

                callback.onLog("FFmpeg 命令: " + command.toString());
                callback.onLog("输出目录: " + outputDir.getAbsolutePath());
                callback.onLog("帧率: " + params.fps + " fps");
                callback.onLog("格式: " + params.imageFormat.toUpperCase());
                callback.onLog("质量: " + params.quality + "%");

                // 执行 FFmpeg 命令
                FFmpegSession session = FFmpegKit.execute(command.toString());

                // 收集日志
                for (Log log : session.getLogs()) {
                    // Null or blank FFmpeg log lines are dropped, so the caller receives only text
                    // that has content.
                    String msg = log.getMessage();
                    if (msg != null && !msg.trim().isEmpty()) {
                        callback.onLog(msg);
                    }
                }

                boolean success = ReturnCode.isSuccess(session.getReturnCode());
                // Counts only files that follow the frame_ pattern with the chosen extension, so a
                // zero return code with no frames is still a failure.
                File[] outputFiles = outputDir.listFiles((dir, name) ->
                        name.startsWith("frame_") && name.endsWith("." + params.imageFormat));

                if (success && outputFiles != null && outputFiles.length > 0) {
                    Notice.notifyDirectory(context, outputDir, Notice.MediaType.IMAGE);
                    callback.onLog("解帧完成 → " + outputDir.getAbsolutePath());
                    callback.onLog("生成 " + outputFiles.length + " 张帧图片");

                    callback.onExtractionSuccess(uniqueVideoName, outputDir.getAbsolutePath());
                } else {
                    // 删除空的输出目录
                    if (outputDir.exists()) {
                        // The folder is removed only when it is completely empty. Frames left by a
                        // partial run stay on disk.
                        File[] allFiles = outputDir.listFiles();
                        if (allFiles == null || allFiles.length == 0) {
                            outputDir.delete();
                        }
                    }

                    // The return code is included in the message. It is still the success code
                    // when FFmpeg exited normally but produced no frames.
                    String error = "解帧失败或未生成图片文件，返回码=" + session.getReturnCode();
                    callback.onLog(error);
                    callback.onExtractionFailed(uniqueVideoName, error);
                }
            } catch (Exception e) {
                // The exception is logged and reported as a failure. The finally block then sends
                // onExtractionFinished.
                android.util.Log.e("FrameExtraction", "解帧异常", e);
                callback.onLog("异常: " + e.getMessage());
                callback.onExtractionFailed(uniqueVideoName, "异常: " + e.getMessage());
            } finally {
                // 通知解帧结束
                callback.onExtractionFinished();
            }
        }).start();
    }
}
