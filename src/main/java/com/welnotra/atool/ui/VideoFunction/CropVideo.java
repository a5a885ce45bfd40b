/*
 * Trims MediaStore videos with FFmpegKit in three ways: cutting seconds off the start and end,
 * keeping one chosen range, or splitting into equal-length segments, all by stream copy. Each
 * public entry method validates its input on a new worker thread, resolves the file path from the
 * MediaStore id, runs FFmpeg synchronously and reports through CropVideoCallback. Final outcomes
 * reach the callback through a shared main-thread Handler. TrimDialogDelegate builds the dialog
 * that picks a mode. It fills the host VideoListFragment's progress fields and starts one task per
 * selected video or per per-video range.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds only static members and nested types, so callers never create an instance; all state a
 * task needs travels through method parameters and the captured callback.
 */
public class CropVideo {
    private static final String TAG = "CropVideo";

    // 静态Handler，用于从后台线程post到主线程
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 视频项数据类
    public static class VideoItem {
        /**
         * MediaStore row id; each entry method appends it to
         * MediaStore.Video.Media.EXTERNAL_CONTENT_URI and reads the file path from that row, so
         * the id must belong to the external video collection.
         */
        public long id;
        public String name;
        /**
         * Every bounds check first turns this into seconds by dividing by 1000.0f, e.g. 90500 ms
         * becomes 90.5 s.
         */
        public long duration; // ms
        public String path;

        public VideoItem(long id, String name, long duration, String path) {
            this.id = id;
            this.name = name;
            this.duration = duration;
            this.path = path;
        }
    }

    // 回调接口
    public interface CropVideoCallback {
        /**
         * Runs on the main thread, once per request and before any other outcome, because every
         * path posts it to mainHandler ahead of onCropFailed or onCropSuccess.
         */
        void onCropStarted(String videoName);
        /**
         * For the two crop modes outputPath is the absolute path of the written file; for
         * splitByDuration it is a summary text such as the count of segments, not a path.
         */
        void onCropSuccess(String videoName, String outputPath);
        void onCropFailed(String videoName, String error);
        /**
         * Posted right after onCropSuccess or onCropFailed in the same Runnable, so it marks the
         * end of one request.
         */
        void onCropFinished();
        /**
         * Some log lines are posted to the main thread, but those inside the execute helpers and
         * the split loop are called directly on the worker thread, so implementations must accept
         * calls from either thread.
         */
        void onLog(String log);
    }

    // ==========================================
    // 对外暴露的静态入口方法
    // ==========================================

    /**
     * 显示裁剪弹窗
     *
     * @param host     托管当前 Dialog 的 Fragment（必须为 VideoListFragment）
     * @param selected 需要裁剪的视频列表
     */
    public static void showTrimDialog(Fragment host, List<VideoListAdapter.VideoItem> selected) {
        // The dialog writes to VideoListFragment fields such as progressCounter and successFiles,
        // so any other host type is only logged and nothing is shown.
        if (!(host instanceof VideoListFragment)) {
            Log.e(TAG, "host must be VideoListFragment");
            return;
        }
        // The delegate filters the selection at construction, before show decides whether a
        // warning dialog comes first.
        new TrimDialogDelegate((VideoListFragment) host, selected).show();
    }

    /**
     * 单个视频片头片尾裁剪
     *
     * @param context    上下文
     * @param videoItem  视频项
     * @param headSec    片头时长(秒)
     * @param tailSec    片尾时长(秒)
     * @param callback   回调接口
     */
    public static void cropHeadTail(Context context, VideoItem videoItem, float headSec, float tailSec, CropVideoCallback callback) {
        // Eight hex characters from a random UUID tag both the display name and the output file
        // name, so two tasks on the same video started in the same second still get distinct files
        // and distinct names in the host's progress tracking.
        String taskId = UUID.randomUUID().toString().substring(0, 8);
        String uniqueVideoName = videoItem.name + " [片头片尾-" + taskId + "]";

        // Each call starts its own thread, so a batch from the dialog runs all videos at once,
        // each blocking on its own FFmpeg session.
        new Thread(() -> {
            // 1. 参数校验
            float totalDuration = videoItem.duration / 1000.0f; // 秒
            // Example: a 10.0 s video with headSec 10 fails here, since nothing would remain after
            // the head.
            if (headSec >= totalDuration) {
                String error = "片头裁剪时间(" + headSec + "秒)大于等于视频总时长(" +
                        String.format(Locale.getDefault(), "%.1f", totalDuration) + "秒)";
                // Validation failures post started, log, failed and finished in one Runnable, so
                // the listener sees the same order as a real run.
                mainHandler.post(() -> {
                    callback.onCropStarted(uniqueVideoName);
                    callback.onLog(error + " -> " + videoItem.name);
                    callback.onCropFailed(uniqueVideoName, error);
                    callback.onCropFinished();
                });
                return;
            }

            // A tail of 0 means keep to the end and skips this check; otherwise, for 60 s with
            // head 5, tail 55 or more leaves nothing and fails.
            if (tailSec > 0 && tailSec >= (totalDuration - headSec)) {
                String error = "片头+片尾裁剪时间超过视频总时长(片头=" + headSec + "秒, 片尾=" + tailSec + "秒, 总时长=" +
                        String.format(Locale.getDefault(), "%.1f", totalDuration) + "秒)";
                mainHandler.post(() -> {
                    callback.onCropStarted(uniqueVideoName);
                    callback.onLog(error + " -> " + videoItem.name);
                    callback.onCropFailed(uniqueVideoName, error);
                    callback.onCropFinished();
                });
                return;
            }

            // 2. 准备输出目录
            mainHandler.post(() -> callback.onCropStarted(uniqueVideoName));

            try {
                // The project directory is created on demand; a path that neither exists nor can
                // be made ends the task as a failure.
                String projectDir = GetProjectCatalogue.getProjectDirectory();
                File projectDirFile = new File(projectDir);
                if (!projectDirFile.exists() && !projectDirFile.mkdirs()) {
                    String error = "无法创建输出目录";
                    mainHandler.post(() -> {
                        callback.onLog(error + " -- " + videoItem.name);
                        callback.onCropFailed(uniqueVideoName, error);
                        callback.onCropFinished();
                    });
                    return;
                }

                // 3. 获取真实路径
                Uri videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoItem.id);
                String realInputPath = getRealPathFromUri(context, videoUri);
                if (realInputPath == null) {
                    String error = "无法获取视频真实路径";
                    mainHandler.post(() -> {
                        callback.onLog(error + " -- " + videoItem.name);
                        callback.onCropFailed(uniqueVideoName, error);
                        callback.onCropFinished();
                    });
                    return;
                }

                // 4. 计算实际裁剪区间
                float actualStartSec = headSec;
                // Example: 60 s total, head 5, tail 10 gives a kept span of 5 to 50 s; tail 0
                // keeps up to the full length.
                float actualEndSec = tailSec > 0 ? totalDuration - tailSec : totalDuration;

                // 5. 执行裁剪
                executeHeadTailCrop(context, videoItem, realInputPath, projectDirFile,
                        actualStartSec, actualEndSec, taskId, uniqueVideoName, callback);

            } catch (Exception e) {
                // Any exception from directory setup or path lookup is reported as a failure, so
                // the callback still receives a final failed and finished pair.
                Log.e(TAG, "片头片尾裁剪异常", e);
                String error = "异常: " + e.getMessage();
                mainHandler.post(() -> {
                    callback.onLog(error + " -> " + videoItem.name);
                    callback.onCropFailed(uniqueVideoName, error);
                    callback.onCropFinished();
                });
            }
        }).start();
    }

    /**
     * Runs on the caller's worker thread and blocks until FFmpeg returns, then posts exactly one
     * success or failure followed by onCropFinished.
     */
    private static void executeHeadTailCrop(Context context, VideoItem videoItem, String realInputPath,
                                            File outputDir, float startSec, float endSec,
                                            String taskId, String uniqueVideoName, CropVideoCallback callback) {
        try {
            // The timestamp only has second resolution, which is why taskId is appended to the
            // file name as well.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // Only a dot after the first character counts as an extension, e.g. "clip.mov" splits
            // into "clip" and "mov", while "clip" or ".clip" keeps the whole name and falls back
            // to "mp4".
            String nameWithoutExt = videoItem.name.lastIndexOf('.') > 0 ?
                    videoItem.name.substring(0, videoItem.name.lastIndexOf('.')) : videoItem.name;
            String extension = videoItem.name.lastIndexOf('.') > 0 ?
                    videoItem.name.substring(videoItem.name.lastIndexOf('.') + 1) : "mp4";
            // Example: "clip.mov" with task a1b2c3d4 becomes
            // "clip_裁剪片头片尾_<yyyyMMdd_HHmmss>_a1b2c3d4.mov" in the project directory.
            String outputFileName = nameWithoutExt + "_裁剪片头片尾_" + timestamp + "_" + taskId + "." + extension;
            File outputFile = new File(outputDir, outputFileName);

            // FFmpeg takes a length with -t, not an end time, so the span end is converted; 5 to
            // 50 s gives 45.000.
            float duration = endSec - startSec;
            // This quoted string is only written to the log; the run itself uses the argument
            // array, which passes the paths as single arguments.
            String ffmpegCommand = String.format(Locale.US,
                    "-y -ss %.3f -i \"%s\" -t %.3f -c copy -avoid_negative_ts make_zero \"%s\"",
                    startSec, realInputPath, duration, outputFile.getAbsolutePath());
            // 以参数数组执行，避免文件名中的引号被解析为额外参数
            String[] ffmpegArgs = {"-y", "-ss", String.format(Locale.US, "%.3f", startSec), "-i", realInputPath,
                    "-t", String.format(Locale.US, "%.3f", duration), "-c", "copy",
                    "-avoid_negative_ts", "make_zero", outputFile.getAbsolutePath()};

            callback.onLog("开始片头片尾裁剪: " + videoItem.name);
            callback.onLog("裁剪参数: 片头去掉 " + startSec + "秒, 保留 " + duration + "秒");
            callback.onLog("FFmpeg命令: " + ffmpegCommand);

            // executeWithArguments is the synchronous FFmpegKit call, so this thread waits here;
            // -ss before -i seeks the input, -c copy copies streams without re-encoding, and
            // make_zero shifts timestamps so the output starts at zero.
            FFmpegSession session = FFmpegKit.executeWithArguments(ffmpegArgs);
            // A missing file counts as not empty, so in that case the verdict rests on the return
            // code alone.
            boolean fileCreated = outputFile.exists();
            boolean fileEmpty = fileCreated && outputFile.length() == 0;

            // Success needs both a zero FFmpeg return code and an output that is not a zero-length
            // file.
            if (ReturnCode.isSuccess(session.getReturnCode()) && !fileEmpty) {
                // The new file is handed to Notice.notifyNewMedia before the success post.
                Notice.notifyNewMedia(context, outputFile);
                callback.onLog("片头片尾裁剪完成: " + videoItem.name);
                String outputPath = outputFile.getAbsolutePath();
                mainHandler.post(() -> {
                    callback.onCropSuccess(uniqueVideoName, outputPath);
                    callback.onCropFinished();
                });
            } else {
                String error = "片头片尾裁剪失败: " + videoItem.name;
                // The error text names the first failing condition: a non-zero return code, with
                // the full FFmpeg log sent to onLog, otherwise a zero-byte output.
                if (!ReturnCode.isSuccess(session.getReturnCode())) {
                    error += " (错误码: " + session.getReturnCode() + ")";
                    callback.onLog("FFmpeg错误: " + session.getAllLogsAsString());
                } else if (fileEmpty) {
                    error += " (生成了0字节文件)";
                }
                callback.onLog(error);
                // Every failure passes the output file to
                // ZeroKBFileHandler.checkAndDeleteZeroKBFile, whether or not FFmpeg created it.
                ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outputFile, null);
                final String finalError = error;
                mainHandler.post(() -> {
                    callback.onCropFailed(uniqueVideoName, finalError);
                    callback.onCropFinished();
                });
            }
        } catch (Exception e) {
            // Exceptions here still end in onCropFailed and onCropFinished, so one request never
            // leaves the host waiting.
            Log.e(TAG, "执行片头片尾裁剪异常", e);
            String error = "执行异常: " + e.getMessage();
            callback.onLog(error + " -> " + videoItem.name);
            mainHandler.post(() -> {
                callback.onCropFailed(uniqueVideoName, error);
                callback.onCropFinished();
            });
        }
    }

    /**
     * 单个视频指定区间裁剪
     *
     * @param context    上下文
     * @param videoItem  视频项
     * @param startSec   开始时间(秒)
     * @param endSec     结束时间(秒)
     * @param callback   回调接口
     */
    public static void cropRange(Context context, VideoItem videoItem, float startSec, float endSec, CropVideoCallback callback) {
        // Same tagging as cropHeadTail, with a different label so logs and progress tracking tell
        // the modes apart.
        String taskId = UUID.randomUUID().toString().substring(0, 8);
        String uniqueVideoName = videoItem.name + " [区间裁剪-" + taskId + "]";

        new Thread(() -> {
            // 1. 参数校验和调整
            float totalDuration = videoItem.duration / 1000.0f; // 秒
            // Out-of-range bounds are clamped rather than rejected, e.g. start -2 and end 100 on a
            // 60 s video become 0 to 60.
            float actualStartSec = Math.max(0, startSec);
            float actualEndSec = Math.min(endSec, totalDuration);

            // Checked after clamping, so a start at or past the end of the video fails even when
            // the end was also clamped.
            if (actualStartSec >= totalDuration) {
                String error = "开始时间(" + String.format(Locale.getDefault(), "%.3f", actualStartSec) +
                        "秒)大于等于视频总时长(" + String.format(Locale.getDefault(), "%.1f", totalDuration) + "秒)";
                mainHandler.post(() -> {
                    callback.onCropStarted(uniqueVideoName);
                    callback.onLog(error + " -> " + videoItem.name);
                    callback.onCropFailed(uniqueVideoName, error);
                    callback.onCropFinished();
                });
                return;
            }

            // Covers empty ranges such as start 12.5 with end 12.5, and ends clamped below the
            // start.
            if (actualStartSec >= actualEndSec) {
                String error = "裁剪参数无效 (开始时间" + String.format(Locale.getDefault(), "%.3f", actualStartSec) +
                        "大于等于结束时间" + String.format(Locale.getDefault(), "%.3f", actualEndSec) + ")";
                mainHandler.post(() -> {
                    callback.onCropStarted(uniqueVideoName);
                    callback.onLog(error + " -> " + videoItem.name);
                    callback.onCropFailed(uniqueVideoName, error);
                    callback.onCropFinished();
                });
                return;
            }

            // 2. 准备输出目录
            mainHandler.post(() -> callback.onCropStarted(uniqueVideoName));

            try {
                String projectDir = GetProjectCatalogue.getProjectDirectory();
                File projectDirFile = new File(projectDir);
                if (!projectDirFile.exists() && !projectDirFile.mkdirs()) {
                    String error = "无法创建输出目录";
                    mainHandler.post(() -> {
                        callback.onLog(error + " -- " + videoItem.name);
                        callback.onCropFailed(uniqueVideoName, error);
                        callback.onCropFinished();
                    });
                    return;
                }

                // 3. 获取真实路径
                Uri videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoItem.id);
                // Path lookup and directory setup match cropHeadTail; the only difference is the
                // span handed to the execute helper.
                String realInputPath = getRealPathFromUri(context, videoUri);
                if (realInputPath == null) {
                    String error = "无法获取视频真实路径";
                    mainHandler.post(() -> {
                        callback.onLog(error + " -- " + videoItem.name);
                        callback.onCropFailed(uniqueVideoName, error);
                        callback.onCropFinished();
                    });
                    return;
                }

                // 4. 执行裁剪
                executeRangeCrop(context, videoItem, realInputPath, projectDirFile,
                        actualStartSec, actualEndSec, taskId, uniqueVideoName, callback);

            } catch (Exception e) {
                Log.e(TAG, "区间裁剪异常", e);
                String error = "异常: " + e.getMessage();
                mainHandler.post(() -> {
                    callback.onLog(error + " -> " + videoItem.name);
                    callback.onCropFailed(uniqueVideoName, error);
                    callback.onCropFinished();
                });
            }
        }).start();
    }

    // 辅助方法：执行指定区间裁剪
    private static void executeRangeCrop(Context context, VideoItem videoItem, String realInputPath,
                                         File outputDir, float startSec, float endSec,
                                         String taskId, String uniqueVideoName, CropVideoCallback callback) {
        // Same flow as executeHeadTailCrop, with the clamped start and end passed in directly and
        // a different file label and log text.
        try {
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String nameWithoutExt = videoItem.name.lastIndexOf('.') > 0 ?
                    videoItem.name.substring(0, videoItem.name.lastIndexOf('.')) : videoItem.name;
            String extension = videoItem.name.lastIndexOf('.') > 0 ?
                    videoItem.name.substring(videoItem.name.lastIndexOf('.') + 1) : "mp4";
            // The "_裁剪区间_" label keeps range output distinct from head-tail output of the same
            // video.
            String outputFileName = nameWithoutExt + "_裁剪区间_" + timestamp + "_" + taskId + "." + extension;
            File outputFile = new File(outputDir, outputFileName);

            float duration = endSec - startSec;
            String ffmpegCommand = String.format(Locale.US,
                    "-y -ss %.3f -i \"%s\" -t %.3f -c copy -avoid_negative_ts make_zero \"%s\"",
                    startSec, realInputPath, duration, outputFile.getAbsolutePath());
            // 以参数数组执行，避免文件名中的引号被解析为额外参数
            String[] ffmpegArgs = {"-y", "-ss", String.format(Locale.US, "%.3f", startSec), "-i", realInputPath,
                    "-t", String.format(Locale.US, "%.3f", duration), "-c", "copy",
                    "-avoid_negative_ts", "make_zero", outputFile.getAbsolutePath()};

            callback.onLog("开始区间裁剪: " + videoItem.name);
            callback.onLog(String.format(Locale.US, "裁剪区间: %.3f - %.3f 秒 (时长 %.3f秒)",
                    startSec, endSec, duration));
            callback.onLog("FFmpeg命令: " + ffmpegCommand);

            // Blocks the worker thread until FFmpeg finishes; the success and failure checks below
            // follow the same rules as the head-tail helper.
            FFmpegSession session = FFmpegKit.executeWithArguments(ffmpegArgs);
            boolean fileCreated = outputFile.exists();
            boolean fileEmpty = fileCreated && outputFile.length() == 0;

            if (ReturnCode.isSuccess(session.getReturnCode()) && !fileEmpty) {
                Notice.notifyNewMedia(context, outputFile);
                callback.onLog("区间裁剪完成: " + videoItem.name);
                String outputPath = outputFile.getAbsolutePath();
                mainHandler.post(() -> {
                    callback.onCropSuccess(uniqueVideoName, outputPath);
                    callback.onCropFinished();
                });
            } else {
                String error = "区间裁剪失败: " + videoItem.name;
                if (!ReturnCode.isSuccess(session.getReturnCode())) {
                    error += " (错误码: " + session.getReturnCode() + ")";
                    callback.onLog("FFmpeg错误: " + session.getAllLogsAsString());
                } else if (fileEmpty) {
                    error += " (生成了0字节文件)";
                }
                callback.onLog(error);
                ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outputFile, null);
                final String finalError = error;
                mainHandler.post(() -> {
                    callback.onCropFailed(uniqueVideoName, finalError);
                    callback.onCropFinished();
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "执行区间裁剪异常", e);
            String error = "执行异常: " + e.getMessage();
            callback.onLog(error + " -> " + videoItem.name);
            mainHandler.post(() -> {
                callback.onCropFailed(uniqueVideoName, error);
                callback.onCropFinished();
            });
        }
    }

    /**
     * 单个视频按时长分割
     *
     * @param context       上下文
     * @param videoItem     视频项
     * @param blockDuration 分割区块时长(秒)
     * @param callback      回调接口
     */
    public static void splitByDuration(Context context, VideoItem videoItem, float blockDuration,
                                       CropVideoCallback callback) {
        // The tag becomes the prefix of each segment's own task id, so segment files of one run
        // share it and differ only by suffix.
        String taskId = UUID.randomUUID().toString().substring(0, 8);
        String uniqueVideoName = videoItem.name + " [时长分割-" + taskId + "]";

        // One thread handles every segment of this video in sequence; several videos in a batch
        // run in parallel threads.
        new Thread(() -> {
            // 1. 参数校验
            float totalDuration = videoItem.duration / 1000.0f; // 秒

            // A zero or negative block length is rejected, since the segment count below divides
            // by it.
            if (blockDuration <= 0) {
                String error = "分割时长必须大于0";
                mainHandler.post(() -> {
                    callback.onCropStarted(uniqueVideoName);
                    callback.onLog(error + " -> " + videoItem.name);
                    callback.onCropFailed(uniqueVideoName, error);
                    callback.onCropFinished();
                });
                return;
            }

            // A block at least as long as the video would give one segment, so the request fails
            // instead, e.g. 30 s blocks on a 25 s video.
            if (blockDuration >= totalDuration) {
                String error = "分割时长(" + blockDuration + "秒)大于等于视频总时长(" +
                        String.format(Locale.getDefault(), "%.1f", totalDuration) + "秒)，无需分割";
                mainHandler.post(() -> {
                    callback.onCropStarted(uniqueVideoName);
                    callback.onLog(error + " -> " + videoItem.name);
                    callback.onCropFailed(uniqueVideoName, error);
                    callback.onCropFinished();
                });
                return;
            }

            // 2. 准备输出目录
            mainHandler.post(() -> callback.onCropStarted(uniqueVideoName));

            try {
                String projectDir = GetProjectCatalogue.getProjectDirectory();
                File projectDirFile = new File(projectDir);
                if (!projectDirFile.exists() && !projectDirFile.mkdirs()) {
                    String error = "无法创建输出目录";
                    mainHandler.post(() -> {
                        callback.onLog(error + " -- " + videoItem.name);
                        callback.onCropFailed(uniqueVideoName, error);
                        callback.onCropFinished();
                    });
                    return;
                }

                // 3. 获取真实路径
                Uri videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoItem.id);
                String realInputPath = getRealPathFromUri(context, videoUri);
                if (realInputPath == null) {
                    String error = "无法获取视频真实路径";
                    mainHandler.post(() -> {
                        callback.onLog(error + " -- " + videoItem.name);
                        callback.onCropFailed(uniqueVideoName, error);
                        callback.onCropFinished();
                    });
                    return;
                }

                // 4. 计算分段（余数不超过0.1秒时丢弃）
                int fullBlocks = (int) (totalDuration / blockDuration);
                // Example: a 25.0 s video with 10 s blocks gives fullBlocks 2 and remainder 5.0,
                // so three segments are cut.
                float remainder = totalDuration - (fullBlocks * blockDuration);
                // A leftover of 0.1 s or less is dropped, e.g. 20.05 s with 10 s blocks yields
                // exactly two segments.
                int totalBlocks = fullBlocks + (remainder > 0.1f ? 1 : 0);

                // These log lines are called directly on the worker thread, not posted.
                callback.onLog("开始分割: " + videoItem.name);
                callback.onLog("视频总时长: " + String.format(Locale.US, "%.3f 秒", totalDuration));
                callback.onLog("区块时长: " + String.format(Locale.US, "%.3f 秒", blockDuration));
                callback.onLog("分割段数: " + fullBlocks + " 段完整区块" +
                        (remainder > 0.1f ? " + 1段余数(" + String.format(Locale.US, "%.3f", remainder) + "秒)" : ""));

                // 5. 执行分割
                int successCount = 0;
                int failedCount = 0;
                // Collected per successful segment; the final callback reports only the counts.
                List<String> outputPaths = new ArrayList<>();

                // Segments are cut one after another, each waiting for its FFmpeg run before the
                // next starts.
                for (int i = 0; i < totalBlocks; i++) {
                    // Segment i starts at i times the block length, e.g. 0, 10 and 20 s for 10 s
                    // blocks.
                    float startSec = i * blockDuration;
                    float endSec;
                    float currentDuration;
                    // Full blocks get the block length; the only extra segment runs from its start
                    // to the end of the video with the remainder as its length.
                    if (i < fullBlocks) {
                        endSec = startSec + blockDuration;
                        currentDuration = blockDuration;
                    } else {
                        endSec = totalDuration;
                        currentDuration = remainder;
                    }

                    // The suffix, e.g. "_seg3", keeps segment file names distinct even when
                    // several finish within the same timestamp second.
                    String blockTaskId = taskId + "_seg" + (i + 1);
                    String blockVideoName = videoItem.name + " [分段" + (i + 1) + "/" + totalBlocks + "]";

                    callback.onLog("处理第" + (i + 1) + "/" + totalBlocks + "段: " +
                            String.format(Locale.US, "%.3f - %.3f 秒 (时长 %.3f秒)",
                                    startSec, endSec, currentDuration));

                    // Returns the output path on success and null on any failure, so one bad
                    // segment does not stop the rest of the loop.
                    String result = executeSplitSegment(context, videoItem, realInputPath, projectDirFile,
                            startSec, currentDuration, i + 1, totalBlocks, blockTaskId, blockVideoName, callback);

                    if (result != null) {
                        successCount++;
                        outputPaths.add(result);
                    } else {
                        failedCount++;
                    }
                }

                final int finalSuccessCount = successCount;
                final int finalFailedCount = failedCount;
                // Logged before the final post so the summary line comes ahead of the outcome in
                // the host's log.
                callback.onLog("分割完成: " + videoItem.name + " (成功" + successCount + "段, 失败" + failedCount + "段)");

                // One outcome per video, not per segment: success only when no segment failed,
                // otherwise a failure naming both counts.
                mainHandler.post(() -> {
                    if (finalFailedCount == 0) {
                        callback.onCropSuccess(uniqueVideoName, "成功分割为" + finalSuccessCount + "段");
                    } else {
                        callback.onCropFailed(uniqueVideoName, "部分分割失败(成功" + finalSuccessCount + "段, 失败" + finalFailedCount + "段)");
                    }
                    callback.onCropFinished();
                });

            } catch (Exception e) {
                Log.e(TAG, "视频分割异常", e);
                String error = "异常: " + e.getMessage();
                mainHandler.post(() -> {
                    callback.onLog(error + " -> " + videoItem.name);
                    callback.onCropFailed(uniqueVideoName, error);
                    callback.onCropFinished();
                });
            }
        }).start();
    }

    // 辅助方法：执行单段分割
    private static String executeSplitSegment(Context context, VideoItem videoItem, String realInputPath,
                                              File outputDir, float startSec, float duration,
                                              int segmentIndex, int totalSegments,
                                              String taskId, String uniqueVideoName, CropVideoCallback callback) {
        // Unlike the other execute helpers this posts no outcome; it only logs and reports through
        // its return value, leaving the final callback to splitByDuration.
        try {
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String nameWithoutExt = videoItem.name.lastIndexOf('.') > 0 ?
                    videoItem.name.substring(0, videoItem.name.lastIndexOf('.')) : videoItem.name;
            String extension = videoItem.name.lastIndexOf('.') > 0 ?
                    videoItem.name.substring(videoItem.name.lastIndexOf('.') + 1) : "mp4";
            // taskId here already carries the segment suffix, giving names such as
            // "clip_分割_<timestamp>_a1b2c3d4_seg2.mp4".
            String outputFileName = nameWithoutExt + "_分割_" + timestamp + "_" + taskId + "." + extension;
            File outputFile = new File(outputDir, outputFileName);

            // 以参数数组执行，避免文件名中的引号被解析为额外参数
            String[] ffmpegArgs = {"-y", "-ss", String.format(Locale.US, "%.3f", startSec), "-i", realInputPath,
                    "-t", String.format(Locale.US, "%.3f", duration), "-c", "copy",
                    "-avoid_negative_ts", "make_zero", outputFile.getAbsolutePath()};

            // Same argument layout as the crop helpers, with this segment's start and length.
            FFmpegSession session = FFmpegKit.executeWithArguments(ffmpegArgs);
            boolean fileCreated = outputFile.exists();
            boolean fileEmpty = fileCreated && outputFile.length() == 0;

            if (ReturnCode.isSuccess(session.getReturnCode()) && !fileEmpty) {
                Notice.notifyNewMedia(context, outputFile);
                callback.onLog("第" + segmentIndex + "段完成: " + outputFile.getName());
                return outputFile.getAbsolutePath();
            } else {
                String error = "第" + segmentIndex + "段失败";
                if (!ReturnCode.isSuccess(session.getReturnCode())) {
                    error += " (错误码: " + session.getReturnCode() + ")";
                } else if (fileEmpty) {
                    error += " (生成了0字节文件)";
                }
                callback.onLog("  [失败] " + error);

                // Only a zero-byte output is removed here, using File.delete directly; a failed
                // run that left a non-empty file keeps it.
                if (fileEmpty) {
                    outputFile.delete();
                }
                return null;
            }
        } catch (Exception e) {
            // Exceptions count as a failed segment through the null return, so the loop goes on.
            Log.e(TAG, "分割段" + segmentIndex + "异常", e);
            callback.onLog("第" + segmentIndex + "段异常: " + e.getMessage());
            return null;
        }
    }

    // 辅助方法：获取真实文件路径
    private static String getRealPathFromUri(Context context, Uri contentUri) {
        // Returns null when the query returns no cursor, matches no row, or throws; callers treat
        // null as a failed lookup.
        String realPath = null;
        String[] projection = {MediaStore.Video.Media.DATA};

        // try-with-resources closes the cursor on every path, including when getColumnIndexOrThrow
        // throws.
        try (Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null)) {
            // Only the first row is read; an id lookup returns at most one.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                realPath = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取真实路径错误", e);
        }

        return realPath;
    }

    /**
     * Holds one dialog session: the host fragment, the raw selection and the items with a usable
     * duration, kept together so each mode's button handler can read them.
     */
    private static final class TrimDialogDelegate {
        private final VideoListFragment host;
        private final List<VideoListAdapter.VideoItem> selected;
        /**
         * Filled once in the constructor; every mode's tasks come from this list, never from the
         * raw selection.
         */
        private final List<VideoListAdapter.VideoItem> validVideos = new ArrayList<>(); // 可裁剪的视频

        /* ================= 构造 ================= */
        TrimDialogDelegate(VideoListFragment host, List<VideoListAdapter.VideoItem> selected) {
            this.host = host;
            this.selected = selected;
            // Items with zero or negative duration are excluded, since every range and split check
            // relies on a positive length.
            for (VideoListAdapter.VideoItem v : selected) if (v.duration > 0) validVideos.add(v);
        }

        /* ================= 入口 ================= */
        void show() {
            Context ctx = host.requireContext();
            // If every selected item was filtered out, only a toast appears and no dialog opens.
            if (validVideos.isEmpty()) {
                Toast.makeText(ctx, "选中的视频时长均为0，无法裁剪", Toast.LENGTH_SHORT).show();
                return;
            }
            // Example: 5 selected with 2 at zero duration shows a confirmation naming 2 skipped
            // and 3 kept; the trim dialog opens only after "继续".
            if (validVideos.size() < selected.size()) {
                int filtered = selected.size() - validVideos.size();
                String msg = "有 " + filtered + " 个视频时长为0，已自动跳过。\n将为 " + validVideos.size() + " 个有效视频设置裁剪参数。";
                new MaterialAlertDialogBuilder(ctx)
                        .setTitle("提示")
                        .setMessage(msg)
                        .setPositiveButton("继续", (d, w) -> showDialogInternal())
                        .setNegativeButton("取消", null)
                        .show();
            } else {
                showDialogInternal();
            }
        }

        /* ================= 内部实现 ================= */
        private void showDialogInternal() {
            // Called either directly from show or from the confirmation button, so it fetches a
            // fresh context from the host each time.
            Context ctx = host.requireContext();
            View dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_trim_input, null);

            /* 引用 */
            SwitchCompat switchMode = dialogView.findViewById(R.id.switchMode);
            SwitchCompat switchSplit = dialogView.findViewById(R.id.switchSplit);
            View layoutUnified = dialogView.findViewById(R.id.layoutUnified);
            View layoutSplit = dialogView.findViewById(R.id.layoutSplit);
            View layoutSeparate = dialogView.findViewById(R.id.layoutSeparate);
            RecyclerView rvSeparate = dialogView.findViewById(R.id.rvSeparate);

            TextInputEditText etStart = dialogView.findViewById(R.id.etStart);
            TextInputEditText etEnd = dialogView.findViewById(R.id.etEnd);
            TextInputEditText etSplitDuration = dialogView.findViewById(R.id.etSplitDuration);

            etStart.addTextChangedListener(new Utils.NumberTextWatcher(etStart));
            etEnd.addTextChangedListener(new Utils.NumberTextWatcher(etEnd));
            etSplitDuration.addTextChangedListener(new Utils.NumberTextWatcher(etSplitDuration));

            /* 分开裁剪 RecyclerView 初始化 */
            SeparateTrimAdapter adapter = new SeparateTrimAdapter(validVideos);
            // The adapter keeps one editable range per valid video; its list is read when the user
            // confirms in separate mode.
            rvSeparate.setLayoutManager(new LinearLayoutManager(ctx));
            rvSeparate.setAdapter(adapter);

            /* ================= 开关联动 ================= */
            switchMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // setChecked(false) on the other switch fires its listener, which shows the
                // unified inputs; the visibility lines that follow run afterwards and override
                // that, so their order matters.
                if (isChecked) {
                    // 开启分开裁剪：关闭时长分割，隐藏所有输入区域，显示列表
                    switchSplit.setChecked(false);
                    layoutUnified.setVisibility(View.GONE);
                    layoutSplit.setVisibility(View.GONE);
                    layoutSeparate.setVisibility(View.VISIBLE);
                } else {
                    // 关闭分开裁剪：隐藏列表，根据时长分割开关恢复显示
                    layoutSeparate.setVisibility(View.GONE);
                    if (switchSplit.isChecked()) {
                        layoutUnified.setVisibility(View.GONE);
                        layoutSplit.setVisibility(View.VISIBLE);
                    } else {
                        layoutUnified.setVisibility(View.VISIBLE);
                        layoutSplit.setVisibility(View.GONE);
                    }
                }
            });

            // Turning split on unchecks the mode switch, whose listener sees split already checked
            // and shows the split input; the lines here then set the same layout again.
            switchSplit.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // 开启时长分割：关闭分开裁剪，显示时长输入
                    switchMode.setChecked(false);
                    layoutUnified.setVisibility(View.GONE);
                    layoutSeparate.setVisibility(View.GONE);
                    layoutSplit.setVisibility(View.VISIBLE);
                } else {
                    // 关闭时长分割：恢复时间输入
                    layoutSplit.setVisibility(View.GONE);
                    layoutSeparate.setVisibility(View.GONE);
                    layoutUnified.setVisibility(View.VISIBLE);
                }
            });

            /* ================= 构建 Dialog ================= */
            new MaterialAlertDialogBuilder(ctx)
                    .setTitle("裁剪视频")
                    .setView(dialogView)
                    .setPositiveButton("开始裁剪", (dialog, which) -> {

                        // ---------- 分开裁剪 ----------
                        if (switchMode.isChecked()) {
                            // Separate mode takes priority: when its switch is on, the unified and
                            // split inputs are ignored.
                            List<TrimTask> tasks = adapter.getTrimTasks();
                            if (tasks.isEmpty()) return;

                            // The progress total and counters are reset before any task starts,
                            // because onTaskDone may begin counting as soon as the first
                            // background thread posts.
                            host.progressTotal = tasks.size();
                            host.progressCounter.set(0);
                            host.processedVideos.clear();
                            host.successFiles.clear();
                            host.showProgressDialog("批量裁剪中...(共 " + host.progressTotal + " 个)");

                            // Each task gets its own cropRange call and thus its own thread; the
                            // adapter's seconds go in as chosen on the slider or in the input
                            // dialog.
                            for (TrimTask task : tasks) {
                                CropVideo.VideoItem cropItem = new CropVideo.VideoItem(
                                        task.video.id, task.video.name, task.video.duration, task.video.path);
                                CropVideo.cropRange(host.requireContext(), cropItem, task.startSec, task.endSec,
                                        new CropVideo.CropVideoCallback() {
                                            @Override
                                            public void onCropStarted(String videoName) {
                                                host.appendLog("开始区间裁剪: " + videoName);
                                            }

                                            @Override
                                            public void onCropSuccess(String videoName, String outputPath) {
                                                // Only range and head-tail crops record output
                                                // paths; the split callback below has none to
                                                // record.
                                                host.successFiles.add(outputPath);
                                                // Both success and failure count toward progress
                                                // through onTaskDone, while onCropFinished is left
                                                // empty so each video is counted once.
                                                host.onTaskDone(videoName);
                                            }

                                            @Override
                                            public void onCropFailed(String videoName, String error) {
                                                host.onTaskDone(videoName);
                                            }

                                            @Override
                                            public void onCropFinished() {
                                            }

                                            @Override
                                            public void onLog(String log) {
                                                host.appendLog(log);
                                            }
                                        });
                            }
                            return;
                        }

                        // ---------- 时长分割 ----------
                        if (switchSplit.isChecked()) {
                            // The split length is one value applied to every valid video.
                            String splitDurationStr = etSplitDuration.getText().toString().trim();
                            if (splitDurationStr.isEmpty()) {
                                host.showDialog("提示", "请输入分割区块时长");
                                return;
                            }
                            // Float.parseFloat throws on text the filter still lets through, so
                            // that case is caught and reported like the other invalid inputs.
                            float splitDuration;
                            try {
                                splitDuration = Float.parseFloat(splitDurationStr);
                            } catch (NumberFormatException e) {
                                host.showDialog("提示", "请输入有效的数字");
                                return;
                            }
                            // Zero or negative lengths stop here, so splitByDuration's own check
                            // of the same rule only matters for other callers.
                            if (splitDuration <= 0) {
                                host.showDialog("提示", "分割时长必须大于0");
                                return;
                            }

                            // The total counts videos, not segments, because splitByDuration sends
                            // one outcome per video.
                            host.progressTotal = validVideos.size();
                            host.progressCounter.set(0);
                            host.processedVideos.clear();
                            host.successFiles.clear();
                            host.showProgressDialog("批量分割中...(共 " + host.progressTotal + " 个视频)");

                            for (VideoListAdapter.VideoItem v : validVideos) {
                                CropVideo.VideoItem cropItem = new CropVideo.VideoItem(
                                        v.id, v.name, v.duration, v.path);
                                CropVideo.splitByDuration(host.requireContext(), cropItem, splitDuration,
                                        new CropVideo.CropVideoCallback() {
                                            @Override
                                            public void onCropStarted(String videoName) {
                                                host.appendLog("开始时长分割: " + videoName);
                                            }

                                            @Override
                                            public void onCropSuccess(String videoName, String outputPath) {
                                                // The outputPath here is a summary text, so nothing
                                                // is added to successFiles.
                                                host.onTaskDone(videoName);
                                            }

                                            @Override
                                            public void onCropFailed(String videoName, String error) {
                                                host.onTaskDone(videoName);
                                            }

                                            @Override
                                            public void onCropFinished() {
                                            }

                                            @Override
                                            public void onLog(String log) {
                                                host.appendLog(log);
                                            }
                                        });
                            }
                            return;
                        }

                        // ---------- 片头+片尾统一裁剪 ----------
                        {
                            // Head-tail mode is the fallback when neither switch is on.
                            String startStr = etStart.getText().toString().trim();
                            String endStr = etEnd.getText().toString().trim();

                            if (startStr.isEmpty() && endStr.isEmpty()) {
                                host.showDialog("提示", "请输入至少一个裁剪参数");
                                return;
                            }

                            float headSec;
                            float tailSec;
                            try {
                                // An empty field means zero, e.g. start "3" with end blank trims 3
                                // s from the head and keeps the tail.
                                headSec = startStr.isEmpty() ? 0 : Float.parseFloat(startStr);
                                tailSec = endStr.isEmpty() ? 0 : Float.parseFloat(endStr);
                            } catch (NumberFormatException e) {
                                host.showDialog("提示", "请输入有效的数字");
                                return;
                            }

                            // Negative input is refused before any task starts; a head or tail too
                            // long for a given video is rejected later, per video, by
                            // cropHeadTail.
                            if (headSec < 0 || tailSec < 0) {
                                host.showDialog("提示", "裁剪时间不能为负数");
                                return;
                            }

                            // One outcome per valid video, so the total equals validVideos.size().
                            host.progressTotal = validVideos.size();
                            host.progressCounter.set(0);
                            host.processedVideos.clear();
                            host.successFiles.clear();
                            host.showProgressDialog("批量裁剪中...(共 " + host.progressTotal + " 个)");

                            for (VideoListAdapter.VideoItem v : validVideos) {
                                CropVideo.VideoItem cropItem = new CropVideo.VideoItem(
                                        v.id, v.name, v.duration, v.path);
                                // The same head and tail seconds apply to every video, so a short
                                // video may fail its own length check while longer ones succeed.
                                CropVideo.cropHeadTail(host.requireContext(), cropItem, headSec, tailSec,
                                        new CropVideo.CropVideoCallback() {
                                            @Override
                                            public void onCropStarted(String videoName) {
                                                host.appendLog("开始片头片尾裁剪: " + videoName);
                                            }

                                            @Override
                                            public void onCropSuccess(String videoName, String outputPath) {
                                                host.successFiles.add(outputPath);
                                                host.onTaskDone(videoName);
                                            }

                                            @Override
                                            public void onCropFailed(String videoName, String error) {
                                                host.onTaskDone(videoName);
                                            }

                                            @Override
                                            public void onCropFinished() {
                                            }

                                            @Override
                                            public void onLog(String log) {
                                                host.appendLog(log);
                                            }
                                        });
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }

        /* ================= 分开裁剪 Adapter ================= */
        private static class TrimTask {
            /**
             * One range per video in seconds; instances are replaced, never changed, whenever the
             * user edits a range.
             */
            VideoListAdapter.VideoItem video;
            float startSec;
            float endSec;

            TrimTask(VideoListAdapter.VideoItem video, float startSec, float endSec) {
                this.video = video;
                this.startSec = startSec;
                this.endSec = endSec;
            }
        }

        /**
         * Inner, not static, so it can reach the enclosing delegate; it owns the per-video ranges
         * that separate mode sends to cropRange.
         */
        private class SeparateTrimAdapter extends RecyclerView.Adapter<SeparateTrimAdapter.ViewHolder> {

            private final List<VideoListAdapter.VideoItem> videos;
            private final List<TrimTask> tasks = new ArrayList<>();

            /**
             * Each range starts as the whole video, e.g. 12345 ms becomes 0 to 12.345 s, so an
             * untouched row keeps its full length.
             */
            SeparateTrimAdapter(List<VideoListAdapter.VideoItem> videos) {
                this.videos = videos;
                for (VideoListAdapter.VideoItem v : videos) {
                    tasks.add(new TrimTask(v, 0f, v.duration / 1000f));
                }
            }

            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_video_universal, parent, false);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                VideoListAdapter.VideoItem video = videos.get(position);
                TrimTask task = tasks.get(position);
                holder.bind(video, task);
            }

            @Override
            public int getItemCount() {
                // Item count follows the video list; tasks was built from the same list in the
                // same order, so positions match.
                return videos.size();
            }

            /**
             * Returns the live list rather than a copy, so it reflects every edit made while the
             * dialog was open.
             */
            List<TrimTask> getTrimTasks() {
                return tasks;
            }

            class ViewHolder extends RecyclerView.ViewHolder {
                private final TextView tvName;
                private final TextView tvTimeRange;
                private final RangeSlider rangeSlider;

                ViewHolder(@NonNull View itemView) {
                    super(itemView);
                    tvName = itemView.findViewById(R.id.tvName);
                    tvTimeRange = itemView.findViewById(R.id.tvTimeRange);
                    rangeSlider = itemView.findViewById(R.id.rangeSlider);
                }

                void bind(VideoListAdapter.VideoItem video, TrimTask task) {
                    // Float division turns milliseconds into seconds, e.g. 4500 ms gives 4.5.
                    float totalSec = (float) video.duration / 1000;

                    // 保护：时长不大于0时给滑块一个最小范围
                    if (totalSec <= 0) {
                        // Gives the slider a non-empty range even if a zero duration reaches this
                        // point.
                        totalSec = 0.001f;
                    }

                    tvName.setText(video.name);
                    updateTimeRangeDisplay(task.startSec, task.endSec);

                    // 设置 Slider 范围
                    rangeSlider.setValueFrom(0f);
                    // The slider spans the whole video in seconds, with values taken from the
                    // stored task for this row.
                    rangeSlider.setValueTo(totalSec);
                    rangeSlider.setValues(task.startSec, task.endSec);
                    // A 0.001 step matches the three-decimal text shown next to it and passed on
                    // to FFmpeg.
                    rangeSlider.setStepSize(0.001f); // 精度 1ms

                    // 监听变化
                    rangeSlider.addOnChangeListener((slider, value, fromUser) -> {
                        // Updates only the text while dragging; the stored task changes when the
                        // touch ends.
                        List<Float> values = slider.getValues();
                        float start = values.get(0);
                        float end = values.get(1);
                        updateTimeRangeDisplay(start, end);
                    });

                    // 滑动结束才更新任务
                    rangeSlider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
                        @Override
                        public void onStartTrackingTouch(@NonNull RangeSlider slider) {
                        }

                        @Override
                        public void onStopTrackingTouch(@NonNull RangeSlider slider) {
                            // The stored task is replaced on release, so the positive button sees
                            // the last released range.
                            List<Float> values = slider.getValues();
                            float start = values.get(0);
                            float end = values.get(1);
                            // Thumbs that meet are pushed apart by one step, e.g. both at 5.0
                            // become 5.0 to 5.001; at the maximum the end is capped and stays
                            // equal to the start, which cropRange later rejects.
                            if (start >= end) {
                                end = start + 0.001f;
                                if (end > slider.getValueTo()) end = slider.getValueTo();
                                slider.setValues(start, end);
                            }
                            // The row's current adapter position picks which task to replace,
                            // keeping it aligned with the video list.
                            tasks.set(getAdapterPosition(), new TrimTask(video, start, end));
                            updateTimeRangeDisplay(start, end);
                        }
                    });

                    // 点击时间文本弹出输入框微调
                    final float finalTotalSec = totalSec;
                    // The captured total is the clamped slider maximum, so typed values are
                    // clamped to the same bound as the slider.
                    tvTimeRange.setOnClickListener(v -> showTimeInputDialog(video, task, finalTotalSec));
                }

                private void updateTimeRangeDisplay(float start, float end) {
                    tvTimeRange.setText(String.format(Locale.US, "%.3f - %.3f 秒", start, end));
                }

                private void showTimeInputDialog(VideoListAdapter.VideoItem video, TrimTask task, float totalSec) {
                    Context context = itemView.getContext();
                    View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_time_input, null);
                    TextInputEditText etStart = dialogView.findViewById(R.id.etStart);
                    TextInputEditText etEnd = dialogView.findViewById(R.id.etEnd);

                    // The fields start from the task passed in, shown with Float's default text
                    // form.
                    etStart.setText(String.valueOf(task.startSec));
                    etEnd.setText(String.valueOf(task.endSec));

                    new MaterialAlertDialogBuilder(context)
                            .setTitle("设置裁剪时间 - " + video.name)
                            .setView(dialogView)
                            .setPositiveButton("确定", (dialog, which) -> {
                                String startStr = etStart.getText().toString().trim();
                                String endStr = etEnd.getText().toString().trim();
                                if (startStr.isEmpty() && endStr.isEmpty()) {
                                    Toast.makeText(context, "请输入至少一个时间", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                float newStart;
                                float newEnd;
                                try {
                                    // A blank start means 0 and a blank end means the full length,
                                    // so one field alone is enough.
                                    newStart = startStr.isEmpty() ? 0f : Float.parseFloat(startStr);
                                    newEnd = endStr.isEmpty() ? totalSec : Float.parseFloat(endStr);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(context, "请输入有效的数字", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                if (newStart < 0 || newEnd < 0) {
                                    Toast.makeText(context, "时间不能为负数", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Values past the end are clamped, e.g. on a 30 s video an end of
                                // 45 becomes 30; a start of 40 becomes 30 and then fails the order
                                // check below.
                                if (newStart > totalSec) newStart = totalSec;
                                if (newEnd > totalSec) newEnd = totalSec;
                                // After clamping, start must stay strictly below end, matching
                                // what cropRange accepts.
                                if (newStart >= newEnd) {
                                    Toast.makeText(context, "开始时间必须小于结束时间", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                TrimTask updatedTask = new TrimTask(video, newStart, newEnd);
                                // A row no longer bound to a position is skipped, leaving the
                                // stored tasks unchanged.
                                int pos = getAdapterPosition();
                                if (pos != RecyclerView.NO_POSITION) {
                                    tasks.set(pos, updatedTask);
                                    rangeSlider.setValues(newStart, newEnd);
                                    updateTimeRangeDisplay(newStart, newEnd);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            }
        }
    }

}
