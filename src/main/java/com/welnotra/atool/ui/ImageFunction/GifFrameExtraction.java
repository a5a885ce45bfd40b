/*
 * Splits a GIF into numbered still images with FFmpeg, on a new background thread, writing them
 * into a fresh timestamped folder under the project directory and reporting each stage through
 * GifFrameExtractionCallback. extractGifFrames builds the command from ExtractionParams, runs it,
 * forwards FFmpeg's log lines and then lists the frame files it produced. When FFmpeg succeeded
 * and at least one frame exists, validateAndNotifyExtractionResult passes every frame to
 * ZeroKBFileHandler and, once all are counted, either announces the folder as images or removes it
 * and reports failure. Callbacks raised directly in extractGifFrames run on that worker thread,
 * not the UI thread.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.Context;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.ImageListAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GifFrameExtraction {
    
    /**
     * Receives progress, log text and the final outcome of one extraction; implementations must
     * cope with being called off the UI thread.
     */
    public interface GifFrameExtractionCallback {
        void onExtractionStarted(String gifFileName);
        void onFrameExtracted(String gifFileName, int frameCount);
        void onExtractionSuccess(String gifFileName, String outputDirectory);
        void onExtractionFailed(String gifFileName, String error);
        void onExtractionFinished();
        void onLog(String message);
    }
    
    /**
     * Defaults are one frame per second, PNG and quality 95. An fps of zero or less keeps the
     * GIF's own frame rate, and quality is a percent whose meaning depends on the format.
     */
    public static class ExtractionParams {
        public float fps = 1.0f;
        public String imageFormat = "png";
        public int quality = 95;
    }
    
    /**
     * Returns at once; all file and FFmpeg work happens on the new thread, using gifItem.name for
     * messages and gifItem.path as the input file.
     */
    public static void extractGifFrames(Context context, ImageListAdapter.ImageItem gifItem, 
                                       ExtractionParams params, GifFrameExtractionCallback callback) {
        new Thread(() -> {
            callback.onExtractionStarted(gifItem.name);
            callback.onLog("开始GIF解帧: " + gifItem.name);
            
            try {
                String baseDir = GetProjectCatalogue.getProjectDirectory();
                // The extension is cut only when the last dot is past index 0, so "anim.v2.gif"
                // becomes "anim.v2" while ".gif" stays whole.
                String gifBaseName = gifItem.name;
                if (gifBaseName.lastIndexOf('.') > 0) {
                    gifBaseName = gifBaseName.substring(0, gifBaseName.lastIndexOf('.'));
                }
                
                // The timestamp has one-second resolution, so two runs on the same GIF within a
                // second reuse one folder, and the -y flag lets the second overwrite the first's
                // frames.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String outputDirName = "GIF解帧_" + gifBaseName + "_" + timeStamp;
                File outputDir = new File(baseDir, outputDirName);
                
                // An existing folder is accepted as is; failure is reported only when the folder
                // is absent and cannot be created.
                if (!outputDir.exists() && !outputDir.mkdirs()) {
                    String err = "无法创建输出目录: " + outputDir.getAbsolutePath();
                    callback.onLog(err);
                    callback.onExtractionFailed(gifItem.name, err);
                    callback.onExtractionFinished();
                    return;
                }
                
                String originalSrc = gifItem.path;
                File srcFile = new File(originalSrc);
                if (!srcFile.exists()) {
                    String err = "GIF文件不存在: " + originalSrc;
                    callback.onLog(err);
                    callback.onExtractionFailed(gifItem.name, err);
                    callback.onExtractionFinished();
                    return;
                }
                
                StringBuilder cmd = new StringBuilder();
                // The path is quoted so that one containing spaces still reaches FFmpeg as a
                // single argument; -y stops FFmpeg from waiting on an overwrite prompt.
                cmd.append("-y -i \"").append(originalSrc).append("\"");
                
                // The fps filter resamples the animation, so 1.0 yields one frame per second of
                // play time and 0.5 one per two seconds; without it every GIF frame is written.
                if (params.fps > 0) {
                    cmd.append(" -vf \"fps=").append(params.fps).append("\"");
                    callback.onLog("设置帧率: " + params.fps + " fps");
                } else {
                    callback.onLog("使用GIF原始帧率");
                }
                
                // For JPEG, -q:v runs from 2 (best) to 31, so the percent is mapped onto it: 100
                // gives 2, 95 gives 3 and 1 gives 31.
                if ("jpg".equalsIgnoreCase(params.imageFormat) || "jpeg".equalsIgnoreCase(params.imageFormat)) {
                    cmd.append(" -q:v ").append(2 + (100 - params.quality) * 29 / 99);
                } else if ("png".equalsIgnoreCase(params.imageFormat)) {
                    // PNG is lossless, so the percent only sets the zlib compression level: 95
                    // gives 9 and 5 gives 0, trading file size against speed.
                    cmd.append(" -compression_level ").append(params.quality / 10);
                } else if ("webp".equalsIgnoreCase(params.imageFormat)) {
                    // WebP takes the percent directly; any other format gets no quality option at
                    // all.
                    cmd.append(" -quality ").append(params.quality);
                }
                
                // %06d numbers the frames frame_000001, frame_000002 and so on, and the extension
                // alone decides which encoder FFmpeg picks.
                cmd.append(" \"").append(outputDir.getAbsolutePath()).append("/frame_%06d.").append(params.imageFormat).append("\"");
                
                callback.onLog("FFmpeg 命令: " + cmd.toString());
                callback.onLog("输出目录: " + outputDir.getAbsolutePath());
                callback.onLog("帧率: " + params.fps + " fps");
                callback.onLog("格式: " + params.imageFormat.toUpperCase());
                callback.onLog("质量: " + params.quality + "%");
                callback.onLog("开始处理GIF文件...");
                
                // execute blocks until FFmpeg exits, which is why the whole method runs on its own
                // thread.
                FFmpegSession session = FFmpegKit.execute(cmd.toString());
                if (session.getLogs() != null) {
                    for (Log log : session.getLogs()) {
                        String logMessage = log.getMessage();
                        if (logMessage != null && !logMessage.trim().isEmpty()) {
                            callback.onLog(logMessage.trim());
                        }
                    }
                }
                
                boolean success = ReturnCode.isSuccess(session.getReturnCode());
                // Only files matching both the frame_ prefix and the chosen extension count, so
                // stray files in a reused folder are ignored; listFiles yields null when the
                // folder cannot be read.
                File[] frameFiles = outputDir.listFiles((dir, name) -> 
                    name.startsWith("frame_") && name.endsWith("." + params.imageFormat));
                
                // A success return code with no frames, or frames left by a failed run, both take
                // the failure branch.
                if (success && frameFiles != null && frameFiles.length > 0) {
                    callback.onLog("成功提取 " + frameFiles.length + " 帧");
                    callback.onFrameExtracted(gifItem.name, frameFiles.length);
                    validateAndNotifyExtractionResult(context, outputDir, frameFiles, gifItem.name, callback);
                } else {
                    // Removes the folder only when it is empty, so partial frames from a failed
                    // run stay on disk.
                    cleanupFailedExtraction(outputDir);
                    String err = "解帧失败或未生成图片文件，返回码=" + session.getReturnCode();
                    callback.onLog(err);
                    callback.onExtractionFailed(gifItem.name, err);
                }
            } catch (Exception e) {
                // Any exception, including a failed FFmpeg call, becomes a failure report; the
                // finally block still sends onExtractionFinished.
                android.util.Log.e("GifFrameExtraction", "GIF解帧异常", e);
                String err = "异常: " + e.getMessage();
                callback.onLog(err);
                callback.onExtractionFailed(gifItem.name, err);
            } finally {
                callback.onExtractionFinished();
            }
        }).start();
    }
    
    /**
     * Completion is judged inside the listener: each successful deletion or valid file adds one
     * count, and when the two together reach the number of frames, success or failure is decided.
     * Files reported as missing, or failed deletions, add to neither count.
     */
    private static void validateAndNotifyExtractionResult(Context context, File outputDir, 
                                                         File[] frameFiles, String gifFileName, 
                                                         GifFrameExtractionCallback callback) {
        if (frameFiles == null || frameFiles.length == 0) {
            callback.onLog("未生成任何帧图片");
            callback.onExtractionFailed(gifFileName, "未生成任何帧图片");
            return;
        }
        
        int totalFiles = frameFiles.length;
        // Single-element arrays so the listener below can update the counters
        int[] deletedCount = {0};
        int[] validCount = {0};
        
        callback.onLog("开始验证 " + totalFiles + " 个输出文件...");
        
        for (File frameFile : frameFiles) {
            ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, frameFile, new ZeroKBFileHandler.ZeroKBFileListener() {
                @Override
                public void onZeroKBFileDeleted(File file, boolean success, String message) {
                    callback.onLog(message);
                    if (success) {
                        deletedCount[0]++;
                    }
                    checkCompletion();
                }
                
                @Override
                public void onValidFile(File file) {
                    validCount[0]++;
                    callback.onLog("文件验证通过: " + file.getName());
                    checkCompletion();
                }
                
                @Override
                public void onFileNotExists(File file) {
                    callback.onLog("文件不存在: " + file.getName());
                    checkCompletion();
                }
                
                @Override
                public void onBatchComplete(int total, int deleted, int valid) {}
                
                private void checkCompletion() {
                    int processed = deletedCount[0] + validCount[0];
                    // With 10 frames, 2 deleted and 8 valid, processed reaches 10 and success is
                    // reported with 8 frames; if all 10 are deleted, validCount stays 0 and the
                    // failure branch runs.
                    if (processed >= totalFiles) {
                        if (validCount[0] > 0) {
                            Notice.notifyDirectory(context, outputDir, Notice.MediaType.IMAGE);
                            callback.onLog("GIF解帧完成 → " + outputDir.getAbsolutePath());
                            callback.onLog("生成 " + validCount[0] + " 张有效帧图片");
                            callback.onExtractionSuccess(gifFileName, outputDir.getAbsolutePath());
                        } else {
                            cleanupFailedExtraction(outputDir);
                            String err = "解帧失败，所有输出文件均为0KB";
                            callback.onLog(err);
                            callback.onExtractionFailed(gifFileName, err);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Deletes the folder only when listFiles returns null or no entries, since File.delete cannot
     * remove a non-empty directory.
     */
    private static void cleanupFailedExtraction(File outputDir) {
        if (outputDir.exists()) {
            File[] allFiles = outputDir.listFiles();
            if (allFiles == null || allFiles.length == 0) {
                if (outputDir.delete()) {
                    android.util.Log.d("GifFrameExtraction", "清理空目录: " + outputDir.getAbsolutePath());
                }
            }
        }
    }
}
