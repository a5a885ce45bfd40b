/*
 * Reverses the picture of a video, optionally cut to a time window, with the audio kept, reversed
 * or dropped. It does this by building one FFmpeg command and running it synchronously on a new
 * worker thread. Results reach the caller through PlayBackCallback: the started, success or
 * failure, and finished calls are posted to the main thread, while onLog is called straight from
 * the worker. Output goes to the project directory under a name made unique by a timestamp and a
 * short random task id.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
 * 视频倒放（FFmpegKit）
 * 在后台线程中将选定区间的画面倒放，音频可保持原样、同步倒放或静音，输出到项目目录
 */
public class VideoPlayBack {
    private static final String TAG = "VideoPlayBack";
    /**
     * Moves callback calls from the worker thread onto the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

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

    /**
     * 倒放参数：endSec 不大于 startSec 时表示一直到视频结尾，
     * 因此默认值即为整段视频、正常音频
     */
    public static class PlayBackParams {
        public float startSec = 0f;
        public float endSec = 0f;
        public boolean reverseAudio = false;
        public boolean mute = false;
    }

    public static class PlayBackTask {
        public VideoItem video;
        public PlayBackParams params;

        public PlayBackTask(VideoItem video, PlayBackParams params) {
            this.video = video;
            this.params = params;
        }
    }

    public interface PlayBackCallback {
        void onPlayBackStarted(String name);

        void onPlayBackSuccess(String name, String outPath);

        void onPlayBackFailed(String name, String err);

        void onPlayBackFinished();

        void onLog(String log);
    }

    public static void reverseVideo(Context ctx, VideoItem item, PlayBackParams p, PlayBackCallback cb) {
        // 任务ID使回调名称与输出文件名在同一视频多次处理时保持唯一
        String taskId = UUID.randomUUID().toString().substring(0, 8);
        String uniqueName = item.name + " [" + taskId + "]";
        // A null params means the whole video with the original audio, which are the defaults of
        // PlayBackParams.
        PlayBackParams params = p != null ? p : new PlayBackParams();

        new Thread(() -> {
            mainHandler.post(() -> cb.onPlayBackStarted(uniqueName));
            try {
                File outDir = new File(GetProjectCatalogue.getProjectDirectory());
                if (!outDir.exists() && !outDir.mkdirs()) {
                    fail(cb, uniqueName, "无法创建输出目录");
                    return;
                }
                String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // The extension is stripped only when a dot follows the first character:
                // "clip.mp4" gives "clip", while ".mov" stays as it is.
                String base = item.name.lastIndexOf('.') > 0 ? item.name.substring(0, item.name.lastIndexOf('.')) : item.name;
                File outFile = new File(outDir, base + "_倒放_" + ts + "_" + taskId + ".mp4");

                StringBuilder cmd = new StringBuilder("-y");
                // A negative start clamps to zero, and zero adds no seek. Start 2.5 with end 7
                // gives "-ss 2.500 -t 4.500", and end 0 adds no -t, so the input runs to its end.
                // Locale.US keeps a dot as the decimal separator.
                float start = Math.max(0f, params.startSec);
                if (start > 0f) {
                    cmd.append(" -ss ").append(String.format(Locale.US, "%.3f", start));
                }
                // 输入端截取区间：倒放滤镜作用于整个输入，区间必须在滤镜之前截好
                if (params.endSec > start) {
                    cmd.append(" -t ").append(String.format(Locale.US, "%.3f", params.endSec - start));
                }
                cmd.append(" -i \"").append(item.path).append("\"");
                // Maps only the first video stream and re-encodes it as H.264 with the yuv420p
                // pixel format.
                cmd.append(" -map 0:v:0 -vf reverse -c:v libx264 -preset medium -crf 23 -pix_fmt yuv420p");
                if (params.mute) {
                    // -an drops all audio, so reverseAudio has no effect when mute is set.
                    cmd.append(" -an");
                } else {
                    // 视频无音轨时 "?" 让映射自动忽略
                    cmd.append(" -map 0:a:0?");
                    if (params.reverseAudio) {
                        cmd.append(" -af areverse");
                    }
                    // Audio is re-encoded to AAC even when it is not reversed.
                    cmd.append(" -c:a aac -b:a 128k");
                }
                // +faststart moves the MP4 index to the front of the file; the paths are quoted so
                // spaces survive FFmpegKit's argument splitting.
                cmd.append(" -movflags +faststart \"").append(outFile.getAbsolutePath()).append("\"");

                String mode = params.mute ? "静音" : (params.reverseAudio ? "音频倒放" : "音频保持原样");
                cb.onLog("倒放 " + item.name + "（" + mode + "）");
                cb.onLog("FFmpeg 命令: " + cmd);

                // Blocks this worker thread until FFmpeg exits.
                FFmpegSession session = FFmpegKit.execute(cmd.toString());
                if (!ReturnCode.isSuccess(session.getReturnCode())) {
                    for (Log log : session.getLogs()) {
                        cb.onLog(log.getMessage());
                    }
                }
                // Success needs both a success return code and a non-empty output file.
                boolean ok = ReturnCode.isSuccess(session.getReturnCode())
                        && outFile.exists() && outFile.length() > 0;
                if (ok) {
                    Notice.notifyNewVideo(ctx, outFile);
                    cb.onLog("倒放成功 → " + outFile.getAbsolutePath());
                    String out = outFile.getAbsolutePath();
                    mainHandler.post(() -> {
                        cb.onPlayBackSuccess(uniqueName, out);
                        cb.onPlayBackFinished();
                    });
                } else {
                    if (outFile.exists()) {
                        // A partial output is deleted, and Notice is told about its path.
                        outFile.delete();
                        Notice.notifyNewMedia(ctx, outFile);
                    }
                    fail(cb, uniqueName, "FFmpeg 处理失败 返回码=" + session.getReturnCode());
                }
            } catch (Exception e) {
                // Any exception, including one from directory access, takes the same failure path,
                // so the caller still receives the failure and the finished calls.
                android.util.Log.e(TAG, "倒放异常", e);
                fail(cb, uniqueName, "异常: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Logs on the calling thread, then posts the failure followed by finished, the same pair order
     * the success path uses.
     */
    private static void fail(PlayBackCallback cb, String uniqueName, String err) {
        cb.onLog(err);
        mainHandler.post(() -> {
            cb.onPlayBackFailed(uniqueName, err);
            cb.onPlayBackFinished();
        });
    }
}
