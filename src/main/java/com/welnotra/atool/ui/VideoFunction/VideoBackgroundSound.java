/*
 * Removes, replaces or mixes the audio track of a MediaStore video by building an FFmpeg command
 * line and running it on a new worker thread. processVideoAudio resolves the video's file path,
 * probes it for an audio track, chooses the command from the requested action and passes it to
 * execFFmpeg. execFFmpeg runs FFmpegKit synchronously, checks the output file and reports the
 * result through the caller's callback. All progress, log, success and failure callbacks run on
 * the worker thread. The nested VideoItem, BackgroundSoundParams and BackgroundSoundTask types
 * only carry data into this pipeline.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class VideoBackgroundSound {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = "VideoBackgroundSound";

    // 视频项
    public static class VideoItem {
        public long id;
        public String name;
        public String path;
        public long duration; // ms

        public VideoItem(long id, String name, String path, long duration) {
            this.id = id;
            this.name = name;
            this.path = path;
            this.duration = duration;
        }
    }

    // 背景音处理参数
    public static class BackgroundSoundParams {
        /**
         * Any action value other than these three gives an empty label in the file name, and on a
         * video that has audio it takes the mixing branch.
         */
        public static final int ACTION_MUTE = 0;
        public static final int ACTION_REPLACE = 1;
        public static final int ACTION_ADD = 2;

        public int action = ACTION_MUTE; // 默认静音
        public String audioFilePath = null; // 选中的音频路径
        public float audioVolume = 1.0f; // 音频音量
        /**
         * Both values are in seconds of the chosen audio file. An audioEnd that is not greater
         * than audioStart, such as the default 0, means the segment length is taken from the video
         * duration.
         */
        public float audioStart = 0.0f; // 音频截取开始
        public float audioEnd = 0.0f;   // 音频截取结束
    }

    // 回调接口
    public interface BackgroundSoundCallback {
        void onProcessStarted(String uniqueVideoName);

        void onLog(String message);

        void onProcessSuccess(String uniqueVideoName, String outputPath);

        void onProcessFailed(String uniqueVideoName, String error);

        void onProcessFinished();
    }

    // 单个任务类
    public static class BackgroundSoundTask {
        public VideoItem video;
        public BackgroundSoundParams params;

        public BackgroundSoundTask(VideoItem video, BackgroundSoundParams params) {
            this.video = video;
            this.params = params;
        }
    }

    // 处理背景音效
    public static void processVideoAudio(Context ctx, VideoItem item, BackgroundSoundParams p, BackgroundSoundCallback cb) {
        // The first 8 characters of a random UUID keep the reported name and the output file name
        // distinct, even when the same video is processed twice within the same second.
        String taskId = UUID.randomUUID().toString().substring(0, 8);
        String uniqueVideoName = item.name + " [" + taskId + "]";
        new Thread(() -> {
            cb.onProcessStarted(uniqueVideoName);
            cb.onLog("开始处理视频音频: " + item.name);

            try {
                // 检查输出目录
                String project = GetProjectCatalogue.getProjectDirectory();
                File outDir = new File(project);
                if (!outDir.exists() && !outDir.mkdirs()) {
                    String err = "无法创建输出目录";
                    cb.onLog(err);
                    cb.onProcessFailed(uniqueVideoName, err);
                    return;
                }

                // 生成输出文件名
                String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // Only an extension after a dot past index 0 is stripped: "clip.mp4" becomes
                // "clip", while ".hidden" stays as it is.
                String base = item.name.lastIndexOf('.') > 0 ? item.name.substring(0, item.name.lastIndexOf('.')) : item.name;
                String actionStr = "";
                switch (p.action) {
                    case BackgroundSoundParams.ACTION_MUTE:
                        actionStr = "静音";
                        break;
                    case BackgroundSoundParams.ACTION_REPLACE:
                        actionStr = "替换音轨";
                        break;
                    case BackgroundSoundParams.ACTION_ADD:
                        actionStr = "添加音轨";
                        break;
                    default:
                        break;
                }

                // The name is built as base_action_timestamp_taskId.mp4. For an unknown action the
                // label is empty, giving "clip__<timestamp>_<id>.mp4".
                File outFile = new File(outDir, base + "_" + actionStr + "_" +
                        ts + "_" + taskId + ".mp4");

                // 获取视频真实路径
                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.id);
                String videoPath = Utils.getRealPath(ctx, uri);

                // 使用 MediaMetadataRetriever 检测视频是否有音轨
                boolean hasAudio = probeHasAudio(videoPath);
                cb.onLog("检测到视频音轨: " + hasAudio);

                if (p.action == BackgroundSoundParams.ACTION_MUTE) {
                    // ---------------- 静音处理 ----------------
                    if (!hasAudio) {
                        cb.onLog("视频本身无音轨，跳过静音处理");
                        // No file is written in this case, and the success callback receives the
                        // input video path instead of outFile.
                        cb.onProcessSuccess(uniqueVideoName, videoPath);
                        return;
                    }
                    // -an drops every audio stream and -c:v copy copies the video stream without
                    // re-encoding, so the mute run only remuxes.
                    String cmd = "-y -i \"" + videoPath + "\" -an -c:v copy \"" + outFile.getAbsolutePath() + "\"";
                    execFFmpeg(ctx, uniqueVideoName, item.name, cmd, outFile, cb);
                    return;
                }

                // ---------------- 选音频处理 ----------------
                if (p.audioFilePath == null || !(new File(p.audioFilePath).exists())) {
                    String err = "音频文件不存在";
                    cb.onLog(err);
                    cb.onProcessFailed(uniqueVideoName, err);
                    return;
                }

                // 计算视频时长和音频截取信息
                float vidDuration = item.duration / 1000f;
                // This returns 0 when the duration cannot be read, which clamps selEnd to 0 below.
                float audDuration = getAudioDuration(p.audioFilePath);
                cb.onLog(String.format("视频时长 %.1f s，音频时长 %.1f s", vidDuration, audDuration));

                float selStart = p.audioStart;
                // Example: with start 0, end 0, a 10 s video and 30 s of audio, selEnd is
                // min(0+10, 30) = 10. With start 25, end 0, a 10 s video and 20 s of audio, selEnd
                // is min(35, 20) = 20.
                float selEnd = p.audioEnd > selStart ? p.audioEnd : Math.min(selStart + vidDuration, audDuration);
                selEnd = Math.min(selEnd, audDuration);
                // Keeps the segment at least 0.1 s long when start reaches or passes the end. In
                // the second example start becomes min(25, 19.9) = 19.9, leaving 19.9–20 s.
                selStart = Math.min(selStart, selEnd - 0.1f);

                cb.onLog(String.format("选用音频段 %.1f-%.1f s (长度 %.1f s)", selStart, selEnd, selEnd - selStart));

                // 构建 FFmpeg 命令
                StringBuilder cmd = new StringBuilder("-y");
                cmd.append(" -i \"").append(videoPath).append("\"");
                cmd.append(" -i \"").append(p.audioFilePath).append("\"");

                if (hasAudio) {
                    if (p.action == BackgroundSoundParams.ACTION_REPLACE) {
                        // atrim cuts the selected seconds. asetpts=PTS-STARTPTS then resets its
                        // timestamps so the clip starts at output time zero rather than at
                        // selStart, and volume scales it by audioVolume (for example 1.0).
                        cmd.append(" -filter_complex [1:a]atrim=start=").append(selStart)
                                .append(":end=").append(selEnd).append(",asetpts=PTS-STARTPTS,volume=").append(p.audioVolume).append("[aout]");
                        // 替换原音轨
                        cmd.append(" -map 0:v -map \"[aout]\" -c:v copy -c:a aac -b:a 128k");
                    } else {
                        // 叠加原音轨
                        cmd.append(" -filter_complex [1:a]atrim=start=").append(selStart)
                                .append(":end=").append(selEnd).append(",asetpts=PTS-STARTPTS,volume=").append(p.audioVolume).append("[a1];");
                        // amix with duration=longest makes the mixed track last as long as the
                        // longer of the original audio and the trimmed clip.
                        cmd.append("[0:a][a1]amix=inputs=2:duration=longest[aout]");
                        cmd.append(" -map 0:v -map \"[aout]\" -c:v copy -c:a aac -b:a 128k");
                    }
                } else {
                    // 原视频无音轨，直接添加音频
                    cb.onLog("视频无音轨，直接添加新音频");
                    // Here REPLACE and ADD build the same command, because there is no original
                    // audio to keep or mix.
                    cmd.append(" -filter_complex [1:a]atrim=start=").append(selStart)
                            .append(":end=").append(selEnd).append(",asetpts=PTS-STARTPTS,volume=").append(p.audioVolume).append("[aout]");
                    cmd.append(" -map 0:v -map \"[aout]\" -c:v copy -c:a aac -b:a 128k");
                }

                // +faststart moves the MP4 index to the front of the file, so playback can begin
                // before the whole file is read.
                cmd.append(" -movflags +faststart \"").append(outFile.getAbsolutePath()).append("\"");

                execFFmpeg(ctx, uniqueVideoName, item.name, cmd.toString(), outFile, cb);

            } catch (Exception e) {
                String err = "异常: " + e.getMessage();
                cb.onLog(err);
                cb.onProcessFailed(uniqueVideoName, err);
            } finally {
                // Runs on every path, including the early returns above, so each task reports
                // onProcessFinished exactly once.
                cb.onProcessFinished();
            }
        }).start();
    }

    // 执行 FFmpeg 命令
    private static void execFFmpeg(Context ctx, String uniqueVideoName, String originalVideoName, String cmd, File outFile, BackgroundSoundCallback cb) {
        cb.onLog("FFmpeg 命令: " + cmd);
        // FFmpegKit.execute blocks until FFmpeg exits, which is why this runs on the worker
        // thread. The session's logs are forwarded only after it finishes.
        FFmpegSession session = FFmpegKit.execute(cmd);
        for (Log log : session.getLogs()) {
            cb.onLog(log.getMessage());
        }
        // Success requires a success return code, an existing output file and more than 1024
        // bytes, so a tiny output counts as a failure even when FFmpeg exits cleanly.
        boolean ok = ReturnCode.isSuccess(session.getReturnCode()) && outFile.exists() && outFile.length() > 1024;

        // Which listener method runs is decided by ZeroKBFileHandler. Each of the three result
        // branches reports exactly one success or failure.
        ZeroKBFileHandler.checkAndDeleteZeroKBFile(ctx, outFile, new ZeroKBFileHandler.ZeroKBFileListener() {
            @Override
            public void onZeroKBFileDeleted(File file, boolean success, String message) {
                cb.onLog(message);
                Notice.notifyNewMedia(ctx, file);
                String err = "FFmpeg 处理失败，生成0KB文件已删除 返回码=" + session.getReturnCode();
                cb.onLog(err);
                cb.onProcessFailed(uniqueVideoName, err);
            }

            @Override
            public void onValidFile(File file) {
                Notice.notifyNewMedia(ctx, file);
                // When ok is false in this branch, the code deletes the existing output so that a
                // failed run leaves no file behind.
                if (ok) {
                    Notice.notifyNewVideo(ctx, outFile);
                    cb.onLog("生成文件: " + outFile.getAbsolutePath());
                    cb.onProcessSuccess(uniqueVideoName, outFile.getAbsolutePath());
                } else {
                    if (outFile.exists()) {
                        outFile.delete();
                        Notice.notifyNewMedia(ctx, outFile);
                    }
                    String err = "FFmpeg 处理失败 返回码=" + session.getReturnCode();
                    cb.onLog(err);
                    cb.onProcessFailed(uniqueVideoName, err);
                }
            }

            @Override
            public void onFileNotExists(File file) {
                String err = "FFmpeg 处理失败，未生成输出文件 返回码=" + session.getReturnCode();
                cb.onLog(err);
                cb.onProcessFailed(uniqueVideoName, err);
            }

            @Override
            public void onBatchComplete(int totalFiles, int deletedCount, int validCount) {
            }
        });
    }

    // 检测视频是否有音轨
    private static boolean probeHasAudio(String videoPath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoPath);
            String has = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            // A missing key yields null, which equalsIgnoreCase treats as false, so "no audio" and
            // "unknown" are handled the same way.
            return "yes".equalsIgnoreCase(has);
        } catch (Exception e) {
            android.util.Log.e(TAG, "probeHasAudio error", e);
            return false;
        } finally {
            try {
                // A failure during release is ignored, so it cannot replace the result already
                // returned.
                mmr.release();
            } catch (IOException ignored) {
            }
        }
    }

    // 获取音频文件时长（秒）
    private static float getAudioDuration(String path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata is a millisecond string, so "30500" becomes 30.5 s. A non-integer value
            // throws and is caught, which returns 0.
            if (dur != null) return Integer.parseInt(dur) / 1000f;
            return 0f;
        } catch (Exception e) {
            android.util.Log.e(TAG, "getAudioDuration error", e);
            return 0f;
        } finally {
            try {
                mmr.release();
            } catch (IOException ignored) {
            }
        }
    }
}
