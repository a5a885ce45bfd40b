/*
 * Pulls the audio track out of one MediaStore video into a new file in the project directory by
 * running FFmpeg on a background thread. extractAudio picks the output name, resolves the video's
 * file path from its MediaStore id, and builds the command from getCodecParam and
 * getFormatSpecificParams. It then runs FFmpegKit synchronously and judges the result. Every
 * outcome ends with onExtractionFailed or onExtractionSuccess, followed by onExtractionFinished,
 * both posted to the main thread. Log lines go straight to the callback from the worker thread.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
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
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AudioExtraction {

    /**
     * onExtractionStarted, onExtractionSuccess, onExtractionFailed and onExtractionFinished are
     * delivered on the main looper. onLog is called on the worker thread, so its implementation
     * must hand UI work over itself.
     */
    public interface AudioExtractionCallback {
        void onLog(String message);

        void onExtractionStarted(String uniqueVideoName);

        void onExtractionSuccess(String uniqueVideoName, String outputPath);

        void onExtractionFailed(String uniqueVideoName, String error);

        void onExtractionFinished();
    }

    private static final String TAG = "AudioExtraction";

    /**
     * A single main-looper handler shared by all extraction threads. Because it is bound to the
     * main looper, posting from any worker thread lands on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void extractAudio(Context context, VideoItem videoItem, String outputFormat, AudioExtractionCallback callback) {
        // 生成唯一标识符
        String taskId = UUID.randomUUID().toString().substring(0, 8);
        // The 8-character UUID prefix tells apart runs on the same video, e.g. "clip.mp4 [" plus 8
        // hex characters. The same taskId is reused in the output file name.
        String uniqueVideoName = videoItem.name + " [" + taskId + "]";

        new Thread(() -> {
            // This start notification is posted, while the log line below runs immediately. A
            // receiver can therefore see the first log before onExtractionStarted.
            mainHandler.post(() -> callback.onExtractionStarted(uniqueVideoName));
            callback.onLog("开始提取音频: " + videoItem.name);

            try {
                // 获取项目输出目录
                String projectDir = GetProjectCatalogue.getProjectDirectory();
                File outputDir = new File(projectDir);
                // mkdirs runs only when the directory is missing. A failure ends the task before
                // FFmpeg is touched.
                if (!outputDir.exists() && !outputDir.mkdirs()) {
                    String error = "无法创建输出目录";
                    callback.onLog(error + " -- " + videoItem.name);
                    mainHandler.post(() -> {
                        callback.onExtractionFailed(uniqueVideoName, error);
                        callback.onExtractionFinished();
                    });
                    return;
                }

                // 生成时间戳
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // The extension is dropped only when a dot exists past index 0. "clip.mp4" with
                // "mp3" becomes clip_提取音频_<yyyyMMdd_HHmmss>_<taskId>.mp3, and a name without a dot
                // is used whole.
                String outputFileName = (videoItem.name.lastIndexOf('.') > 0 ?
                        videoItem.name.substring(0, videoItem.name.lastIndexOf('.')) :
                        videoItem.name) +
                        "_提取音频_" + timeStamp + "_" + taskId + "." + outputFormat;

                File outputFile = new File(outputDir, outputFileName);

                // 获取视频真实路径
                Uri videoUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoItem.id);
                // FFmpeg needs a filesystem path, so the path is read from the MediaStore row by
                // id, not taken from videoItem.path.
                String realPath = getRealPathFromUri(context, videoUri);
                if (realPath == null) {
                    String error = "无法获取视频真实路径";
                    callback.onLog(error + " -- " + videoItem.name);
                    mainHandler.post(() -> {
                        callback.onExtractionFailed(uniqueVideoName, error);
                        callback.onExtractionFinished();
                    });
                    return;
                }

                // -y overwrites an existing output and -vn drops the video stream. For formats
                // other than amr the extra-parameter slot is an empty string, which leaves only
                // extra spaces.
                String command = String.format(
                        "-y -i \"%s\" -vn %s %s \"%s\"",
                        realPath,
                        getCodecParam(outputFormat),
                        getFormatSpecificParams(outputFormat),
                        outputFile.getAbsolutePath()
                );

                callback.onLog("FFmpeg命令: " + command);
                callback.onLog("输出目录: " + projectDir);

                // 执行FFmpeg命令
                FFmpegSession session = FFmpegKit.execute(command);

                // 记录所有日志
                List<com.arthenica.ffmpegkit.Log> logs = session.getLogs();
                // FFmpegKit.execute returns only after FFmpeg ends, so this forwards the complete
                // log in order.
                for (com.arthenica.ffmpegkit.Log log : logs) {
                    callback.onLog(log.getMessage());
                }

                // 检查是否存在0KB文件
                boolean isZeroByte = outputFile.exists() && outputFile.length() == 0;
                // A zero return code is not enough. An output that exists but is 0 bytes long also
                // counts as failure.
                boolean success = ReturnCode.isSuccess(session.getReturnCode()) && !isZeroByte;

                if (success) {
                    // 通知媒体库扫描新文件
                    Notice.notifyNewMedia(context, outputFile);

                    callback.onLog("音频提取成功 -> " + outputFile.getAbsolutePath());
                    String outputPath = outputFile.getAbsolutePath();
                    mainHandler.post(() -> {
                        callback.onExtractionSuccess(uniqueVideoName, outputPath);
                        callback.onExtractionFinished();
                    });
                } else {
                    String error = "提取失败";
                    // A bad return code takes priority in the message. The 0-byte note appears
                    // only when the return code was successful.
                    if (!ReturnCode.isSuccess(session.getReturnCode())) {
                        error += "（返回码：" + session.getReturnCode() + "）";
                    } else if (isZeroByte) {
                        error += "（生成了0字节文件）";
                    }
                    callback.onLog(error + " -> " + videoItem.name);

                    // 删除0KB的无效文件
                    if (outputFile.exists() && isZeroByte) {
                        // Only an empty file is removed. The path is then passed to
                        // Notice.notifyNewMedia again, even though the file was deleted.
                        boolean deleted = outputFile.delete();
                        String deleteMsg = "删除0KB文件: " + (deleted ? "成功" : "失败");
                        callback.onLog(deleteMsg);
                        error += "，" + deleteMsg;

                        // 通知媒体库更新
                        Notice.notifyNewMedia(context, outputFile);
                    }

                    // A copy is needed because error was reassigned, so the lambda cannot capture
                    // it directly.
                    String finalError = error;
                    mainHandler.post(() -> {
                        callback.onExtractionFailed(uniqueVideoName, finalError);
                        callback.onExtractionFinished();
                    });
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "音频提取异常", e);
                // Any exception still produces the paired failure and finished callbacks, so the
                // caller always gets onExtractionFinished.
                String error = "异常: " + e.getMessage();
                callback.onLog(error + " -> " + videoItem.name);
                mainHandler.post(() -> {
                    callback.onExtractionFailed(uniqueVideoName, error);
                    callback.onExtractionFinished();
                });
            }
        }).start();
    }

    /**
     * 从Uri获取视频真实路径
     */
    private static String getRealPathFromUri(Context context, Uri uri) {
        String realPath = null;
        // Only the DATA column is requested. It holds the file path of the row.
        String[] proj = {MediaStore.Video.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null)) {
            // Returns null when the query returns no cursor, the row is missing or the query
            // throws. extractAudio treats null as a failure.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                realPath = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "获取真实路径错误", e);
        }
        return realPath;
    }

    private static String getCodecParam(String format) {
        // Case-insensitive match: "M4A" and "aac" both choose the aac encoder. Any unlisted format
        // falls back to libmp3lame while keeping its own extension.
        switch (format.toLowerCase()) {
            case "mp3":
                return "-c:a libmp3lame";
            case "wav":
                return "-c:a pcm_s16le";
            case "aac":
            case "m4a":
                return "-c:a aac";
            case "flac":
                return "-c:a flac";
            case "ogg":
                return "-c:a libvorbis";
            case "amr":
                return "-c:a amr_nb";
            case "wma":
                return "-c:a wmav2";
            default:
                return "-c:a libmp3lame";
        }
    }

    private static String getFormatSpecificParams(String format) {
        // Only amr gets extra options: 8000 Hz sample rate, 12.2k bitrate and one channel.
        return format.toLowerCase().equals("amr") ?
                "-ar 8000 -ab 12.2k -ac 1" : "";
    }

    /**
     * extractAudio uses id to find the MediaStore row and name for labels and the output file
     * name.
     */
    public static class VideoItem {
        public long id;
        public String name;
        public String path;

        public VideoItem(long id, String name, String path) {
            this.id = id;
            this.name = name;
            this.path = path;
        }
    }
}
