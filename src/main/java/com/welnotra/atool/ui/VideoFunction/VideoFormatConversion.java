/*
 * Converts one video to another container format on a background thread by building an FFmpegKit
 * command line and running it there. convertVideoFormat chooses an output path in the project
 * directory and gets codec flags from buildConversionCommand, keyed by the target extension. It
 * then runs FFmpeg and reports the start, FFmpeg's log lines and the outcome through a
 * VideoConversionCallback. getSupportedFormats and getFormatExtension supply the labels and
 * extensions a caller offers to the user.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;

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

/**
 * 视频格式转换功能实现类
 * 支持多种视频格式之间的相互转换
 *
 * 1) 保存到“项目目录”，不写回输入目录。
 * 2) 输出文件名追加：_格式转换_yyyyMMdd_HHmmss 和 _<8位uuid>。
 */
public class VideoFormatConversion {

    /**
     * 视频项目类
     */
    public static class VideoItem {
        public long id;
        public String name;
        /**
         * path is handed to FFmpeg as the input file, while name is used only for log text and to
         * derive the output base name.
         */
        public String path;

        public VideoItem(long id, String name, String path) {
            this.id = id;
            this.name = name;
            this.path = path;
        }
    }

    /**
     * 转换回调接口
     */
    public interface VideoConversionCallback {
        /**
         * Every method is invoked from the conversion's worker thread, not the caller's, so an
         * implementation that touches views needs its own switch to the main thread.
         */
        void onConversionStarted(String videoName);
        void onConversionSuccess(String videoName, String outputPath);
        void onConversionFailed(String videoName, String error);
        void onConversionFinished();
        void onLog(String message);
    }

    /**
     * 转换视频格式（异步）
     *
     * @param context 上下文
     * @param inputVideo 输入视频
     * @param targetFormat 目标格式（如：mp4, avi, mov, mkv等）
     * @param callback 回调监听器
     */
    public static void convertVideoFormat(Context context,
                                          VideoItem inputVideo,
                                          String targetFormat,
                                          VideoConversionCallback callback) {
        // A fresh thread is started per call, and FFmpegKit.execute below blocks that thread until
        // FFmpeg exits, so calling this for N videos runs N conversions at once.
        new Thread(() -> {
            // 生成 uuid（8位短码）
            String uuid8 = UUID.randomUUID().toString().substring(0, 8);
            // 视频名字（带uuid），与输出文件名对应
            String videoNameWithUuid = inputVideo.name + " [" + uuid8 + "]";
            // The same 8-character code appears in this display name and in the output file name,
            // so a reported name can be matched to its file.
            callback.onConversionStarted(videoNameWithUuid);

            try {
                // 使用“项目目录”
                String outputDir = GetProjectCatalogue.getProjectDirectory();
                File outputDirFile = new File(outputDir);
                // mkdirs is tried only when the directory is missing; if creating it fails, the
                // task stops here before any FFmpeg work.
                if (!outputDirFile.exists() && !outputDirFile.mkdirs()) {
                    String err = "无法创建输出目录";
                    callback.onLog(err + " —— " + inputVideo.name);
                    callback.onConversionFailed(videoNameWithUuid, err);
                    callback.onConversionFinished();
                    return;
                }

                // 生成输出文件名：<原名去后缀>_格式转换_yyyyMMdd_HHmmss_<uuid>.<目标扩展名>
                String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String baseName = inputVideo.name;
                // Only the last extension is stripped, and only when the dot is not the first
                // character: "a.b.mov" becomes "a.b", while ".mov" (dot at index 0) and "clip"
                // stay whole.
                if (baseName.lastIndexOf('.') > 0) {
                    baseName = baseName.substring(0, baseName.lastIndexOf('.'));
                }
                // targetFormat is used verbatim as the extension, and FFmpeg picks the output
                // container from it; for example, base "a.b" with target "mp4" gives
                // "a.b_格式转换_<ts>_<uuid8>.mp4".
                String outName = baseName + "_格式转换_" + ts + "_" + uuid8 + "." + targetFormat;
                File outputFile = new File(outputDirFile, outName);

                // 构造FFmpeg命令
                String command = buildConversionCommand(inputVideo.path, outputFile.getAbsolutePath(), targetFormat);
                callback.onLog("FFmpeg命令: " + command);
                callback.onLog("输出目录: " + outputDir);

                // 执行转换
                FFmpegSession session = FFmpegKit.execute(command);
                // Logs are read only after execute returns, so the callback receives FFmpeg's
                // output in one burst at the end rather than live.
                List<Log> logs = session.getLogs();
                for (Log log : logs) {
                    callback.onLog(log.getMessage());
                }

                boolean fileExists = outputFile.exists();
                boolean zeroByte = fileExists && outputFile.length() == 0;
                // Success needs both a success return code and an output that is not zero bytes;
                // an empty file counts as a failure even when FFmpeg reports success.
                boolean ok = ReturnCode.isSuccess(session.getReturnCode()) && !zeroByte;

                if (ok) {
                    // 通知媒体库
                    Notice.notifyNewVideo(context, outputFile);

                    String successLog = "视频格式转换成功 → " + outputFile.getAbsolutePath();
                    callback.onLog(successLog);
                    callback.onConversionSuccess(videoNameWithUuid, outputFile.getAbsolutePath());
                } else {
                    String err = "格式转换失败（返回码：" + session.getReturnCode() + "）";
                    callback.onLog(err + " → " + inputVideo.name);

                    // Only an output that exists and is empty is deleted, and the media library is
                    // still notified with that path afterwards.
                    if (fileExists && zeroByte) {
                        boolean del = outputFile.delete();
                        String m = "删除0KB文件: " + (del ? "成功" : "失败");
                        callback.onLog(m);
                        err += "，" + m;
                        Notice.notifyNewVideo(context, outputFile);
                    }
                    callback.onConversionFailed(videoNameWithUuid, err);
                }
            } catch (Exception e) {
                String err = "转换过程异常: " + e.getMessage();
                callback.onLog(err + " → " + inputVideo.name);
                callback.onConversionFailed(videoNameWithUuid, err);
            } finally {
                // This runs whether the try block completed, failed or threw.
                callback.onConversionFinished();
            }
        }).start();
    }

    /**
     * 构造FFmpeg转换命令
     *
     * @param inputPath 输入视频路径
     * @param outputPath 输出视频路径
     * @param targetFormat 目标格式
     * @return FFmpeg命令字符串
     */
    private static String buildConversionCommand(String inputPath, String outputPath, String targetFormat) {
        // Builds one flat argument string in this order: the quoted input, codec flags chosen by
        // the lower-cased target, shared quality flags, the quoted output, then -y so that an
        // existing file is overwritten.
        StringBuilder command = new StringBuilder();

        // 输入文件（带引号避免空格问题）
        command.append("-i ").append(escapePath(inputPath));

        // Matching is case-insensitive, so "MKV" takes the mkv branch; several branches share
        // H.264/AAC and differ only in container or faststart.
        switch (targetFormat.toLowerCase()) {
            case "mp4":
                // +faststart moves the MP4/MOV index to the front of the file after encoding, so
                // playback can begin before the whole file is read.
                command.append(" -c:v libx264 -c:a aac -movflags +faststart");
                break;
            case "avi":
                command.append(" -c:v mpeg4 -c:a mp3 -q:v 5 -q:a 5");
                break;
            case "mov":
                command.append(" -c:v libx264 -c:a aac -movflags +faststart");
                break;
            case "mkv":
                command.append(" -c:v libx264 -c:a aac");
                break;
            case "flv":
                command.append(" -c:v flv -c:a mp3 -ar 44100");
                break;
            case "webm":
                command.append(" -c:v libvpx -c:a libvorbis -b:v 1M -b:a 128k");
                break;
            case "wmv":
                command.append(" -c:v wmv2 -c:a wmav2");
                break;
            case "mpeg":
            // Both spellings land here, which matters because getFormatExtension turns the "mpeg"
            // label into "mpg".
            case "mpg":
                command.append(" -c:v mpeg2video -c:a mp2");
                break;
            case "ts":
                command.append(" -c:v libx264 -c:a aac");
                break;
            case "3gp":
                // 3GP output is held to old mobile limits: H.263 at QCIF size and 15 fps, with
                // mono AMR-NB audio at 8 kHz, the only rate and channel count that codec accepts.
                command.append(" -c:v h263 -c:a amr_nb -ar 8000 -ac 1 -s qcif -r 15");
                break;
            // Any extension not listed above copies the streams unchanged into the new container.
            default:
                // 默认使用流拷贝（无重编码）
                command.append(" -c copy");
                break;
        }

        // 通用参数
        command.append(" -preset medium -crf 23");

        // 输出文件（带引号）
        command.append(" ").append(escapePath(outputPath));

        // 覆盖输出文件
        command.append(" -y");

        return command.toString();
    }

    /**
     * 路径转义，防止空格导致参数被拆分
     */
    private static String escapePath(String path) {
        // FFmpegKit's argument splitter knows no escapes, so the path goes in double quotes, inside
        // which a single quote is plain text (shared storage allows no double quote in names).
        return "\"" + path + "\"";
    }

    /**
     * 获取支持的格式列表
     */
    public static String[] getSupportedFormats() {
        // The dialog shows these ten labels, and each one reaches a branch in
        // buildConversionCommand; "mpeg" gets there through its "mpg" extension.
        return new String[]{
                "mp4",   // MPEG-4
                "avi",   // Audio Video Interleave
                "mov",   // QuickTime
                "mkv",   // Matroska
                "flv",   // Flash Video
                "webm",  // WebM
                "wmv",   // Windows Media Video
                "mpeg",  // MPEG
                "ts",    // Transport Stream
                "3gp"    // 3GPP
        };
    }

    /**
     * 格式扩展名映射
     */
    public static String getFormatExtension(String format) {
        // Returns the label unchanged for every supported label except "mpeg", which becomes
        // "mpg"; unknown input falls back to "mp4", and null throws because toLowerCase is called
        // directly.
        switch (format.toLowerCase()) {
            case "mp4": return "mp4";
            case "avi": return "avi";
            case "mov": return "mov";
            case "mkv": return "mkv";
            case "flv": return "flv";
            case "webm": return "webm";
            case "wmv": return "wmv";
            case "mpeg": return "mpg";
            case "ts": return "ts";
            case "3gp": return "3gp";
            default: return "mp4";
        }
    }
}
