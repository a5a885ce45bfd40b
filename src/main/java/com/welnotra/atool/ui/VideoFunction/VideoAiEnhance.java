/*
 * Upscales a video with a RealESRGAN model on a background thread: it extracts the audio track,
 * splits the video into JPEG frames, enhances each frame, re-encodes the enhanced frames at the
 * source frame rate into a silent H.264 file, then muxes the audio back in or copies the silent
 * file as the result. All intermediate files live in one temp directory, which the finally block
 * deletes before releasing the model. Progress, logs and the outcome go only through the callback,
 * from the worker thread and the frame executor's thread.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.AI.SuperResolution.AiModelManager;
import com.welnotra.atool.AI.SuperResolution.RealESRGAN;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.ImageFunction.AiImageEnhance;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// 增强业务中心
public class VideoAiEnhance {

    /**
     * Every method is called from a background thread, not the caller's, so Android UI
     * implementations must post to the main thread themselves.
     */
    public interface VideoEnhancementCallback {
        void onEnhancementStarted();
        void onEnhancementProgress(String stage, int percentage);
        void onEnhancementSuccess(String outputPath);
        void onEnhancementFailed(String error);
        void onModelLoaded(String modelName);
        void onMemoryCleanup();
        void onTimeStatistics(long timeMs);
        void onTaskComplete();
        void onLog(String message);
    }

    /**
     * Delegates to AiImageEnhance so images and videos map model names to the same factor, which
     * is passed to the native upscaler.
     */
    public static int getScaleFactor(String modelName) {
        return AiImageEnhance.getScaleFactor(modelName);
    }

    /**
     * Returns at once after starting a new thread. The run ends with onEnhancementSuccess or
     * onEnhancementFailed, and the finally block then calls onTaskComplete and onMemoryCleanup in
     * every case.
     */
    public static void enhanceVideo(Context context, File videoFile, AiModelManager.ModelInfo model,
                                    int tileSize, int prepadding, int numThreads, VideoEnhancementCallback callback) {
        new Thread(() -> {
            // Declared outside the try so the finally block can delete it even when a later step
            // throws.
            File tempDir = null;
            long startTime = System.currentTimeMillis();
            try {
                callback.onEnhancementStarted();
                // Eight UUID characters plus the timestamp keep output names apart for runs
                // started in the same second.
                String taskId = UUID.randomUUID().toString().substring(0, 8);
                // Strips only the last extension: "clip.v2.mp4" becomes "clip.v2".
                String baseName = videoFile.getName().replaceAll("\\.\\w+$", "");
                String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                File outputDir = new File(GetProjectCatalogue.getProjectDirectory());
                File outputFile = new File(outputDir, baseName + "_AI修复_" + timeStr + "_" + taskId + ".mp4");
                tempDir = new File("/storage/emulated/0/welnotra/ATool/video_temp_" + timeStr);
                File framesDir = new File(tempDir, "frames");
                File enhancedDir = new File(tempDir, "enhanced");
                // mkdirs also creates tempDir itself as the parent of each subfolder.
                framesDir.mkdirs();
                enhancedDir.mkdirs();

                // A null result means every encoder failed, which is treated as "no audio" rather
                // than as an error.
                File audioFile = extractAudioRobust(videoFile, tempDir, callback);
                boolean hasAudio = audioFile != null && audioFile.exists() && audioFile.length() > 0;

                // Frame, enhancement and encoding failures throw so the catch reports them; audio
                // problems are only logged.
                if (!extractFrames(videoFile, framesDir, callback)) throw new RuntimeException("解帧失败");
                callback.onModelLoaded(model.name);
                int scale = getScaleFactor(model.name);
                if (!enhanceFrames(framesDir, enhancedDir, model, tileSize, prepadding, numThreads, scale, callback))
                    throw new RuntimeException("超分失败");
                File noAudioVideo = new File(tempDir, "no_audio.mp4");
                // ffprobe prints r_frame_rate as a fraction such as "30/1" or "30000/1001". It is
                // passed unchanged to -framerate so the rebuilt video keeps the source timing.
                String fps = FFprobeKit.execute("-v error -select_streams v:0 -show_entries stream=r_frame_rate -of csv=p=0 \"" + videoFile.getAbsolutePath() + "\"").getOutput().trim();
                if (!createSilentVideo(enhancedDir, noAudioVideo, fps, callback)) throw new RuntimeException("视频合成失败");

                if (hasAudio && audioFile.exists() && audioFile.length() > 0) {
                    // If muxing fails the silent video is used instead. copyFile's result is
                    // ignored here because the size check below catches a failed copy.
                    if (!muxAAC(noAudioVideo, audioFile, outputFile, callback)) {
                        callback.onLog("音频合并失败，输出无音频视频");
                        copyFile(noAudioVideo, outputFile);
                    }
                } else {
                    callback.onLog("原视频无音轨或音频提取失败，输出无音频视频");
                    copyFile(noAudioVideo, outputFile);
                }
                if (!outputFile.exists() || outputFile.length() == 0) throw new RuntimeException("输出文件创建失败");
                Notice.notifyNewMedia(context, outputFile);
                long cost = System.currentTimeMillis() - startTime;
                callback.onTimeStatistics(cost);
                callback.onEnhancementSuccess(outputFile.getAbsolutePath());
            } catch (Exception e) {
                Log.e("VideoAiEnhance", "异常", e);
                callback.onEnhancementFailed(e.getMessage());
            } finally {
                if (tempDir != null) cleanupTempFiles(tempDir, callback);
                releaseAiModel(model, callback);
                callback.onTaskComplete();
                callback.onMemoryCleanup();
            }
        }).start();
    }

    /**
     * Tries AAC, MP3, FLAC, then 16-bit PCM WAV, each into its own file, and returns the first
     * non-empty one. muxAAC re-encodes whichever format is returned.
     */
    private static File extractAudioRobust(File video, File tmp, VideoEnhancementCallback cb) {
        File aac = new File(tmp, "audio.aac");
        if (extractAndEncode(video, aac, "aac", cb)) return aac;
        File mp3 = new File(tmp, "audio.mp3");
        if (extractAndEncode(video, mp3, "libmp3lame", cb)) return mp3;
        File flac = new File(tmp, "audio.flac");
        if (extractAndEncode(video, flac, "flac", cb)) return flac;
        File wav = new File(tmp, "audio.wav");
        if (extractAndEncode(video, wav, "pcm_s16le", cb)) return wav;
        cb.onLog("所有音频提取方案均失败，原视频可能无音轨");
        return null;
    }

    /**
     * -vn drops video, the audio is resampled to 48 kHz stereo and -y overwrites. Success needs
     * both a zero return code and a non-empty file. Exceptions become false so the caller moves on
     * to the next encoder.
     */
    private static boolean extractAndEncode(File video, File out, String encoder, VideoEnhancementCallback cb) {
        try {
            String cmd;
            if (encoder.equals("pcm_s16le")) {
                cmd = String.format("-i \"%s\" -vn -c:a %s -ar 48000 -ac 2 -y \"%s\"", video.getAbsolutePath(), encoder, out.getAbsolutePath());
            } else {
                cmd = String.format("-i \"%s\" -vn -c:a %s -ar 48000 -ac 2 -y \"%s\"", video.getAbsolutePath(), encoder, out.getAbsolutePath());
            }
            FFmpegSession session = FFmpegKit.execute(cmd);
            boolean ok = ReturnCode.isSuccess(session.getReturnCode()) && out.exists() && out.length() > 0;
            cb.onLog(ok ? "音频编码成功: " + encoder : encoder + " 编码失败");
            return ok;
        } catch (Exception e) {
            cb.onLog(encoder + " 编码异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * %%06d becomes ffmpeg's %06d, giving frame_000001.jpg onward, and qscale 2 keeps JPEG quality
     * high. It succeeds only if ffmpeg returns success and at least one frame file exists.
     */
    private static boolean extractFrames(File video, File dir, VideoEnhancementCallback cb) {
        try {
            String cmd = String.format("-i \"%s\" -qscale:v 2 \"%s/frame_%%06d.jpg\"", video.getAbsolutePath(), dir.getAbsolutePath());
            FFmpegSession session = FFmpegKit.execute(cmd);
            boolean ok = ReturnCode.isSuccess(session.getReturnCode());
            File[] files = dir.listFiles((d, n) -> n.startsWith("frame_") && n.endsWith(".jpg"));
            if (ok && files != null && files.length > 0) { cb.onLog("解帧完成: " + files.length); return true; }
            cb.onLog("解帧失败"); return false;
        } catch (Exception e) { cb.onLog("解帧异常: " + e.getMessage()); return false; }
    }

    private static boolean enhanceFrames(File framesDir, File enhancedDir, AiModelManager.ModelInfo model,
                                         int tileSize, int prepadding, int numThreads, int scale,
                                         VideoEnhancementCallback cb) {
        // null only when the folder can't be listed. An empty folder gives total 0, no tasks run,
        // done stays 0 and the method returns false.
        File[] frames = framesDir.listFiles((d, n) -> n.startsWith("frame_") && n.endsWith(".jpg"));
        if (frames == null) return false;
        // The zero-padded names make name order equal frame order.
        Arrays.sort(frames);
        int total = frames.length;
        AtomicInteger done = new AtomicInteger(0);
        // A single thread runs frames one at a time in submission order. This keeps the
        // done.get()+1 numbering sequential and never calls the native model concurrently.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        for (File f : frames) {
            executor.submit(() -> {
                // Enhanced frames are numbered frame_000001.jpg onward in order of success, because
                // createSilentVideo reads enhancedDir with the same %06d pattern and needs no gaps.
                File out = new File(enhancedDir, "tmp_" + f.getName());
                int ret = RealESRGAN.process(model.getModelPath(), f.getAbsolutePath(), out.getAbsolutePath(), tileSize, prepadding, numThreads, scale);
                // A failed frame is skipped and later frames shift down one number, so the video
                // loses one frame per failure. Writing to a tmp_ name first avoids clashing with
                // an already renamed output: tmp_frame_000003.jpg may become frame_000002.jpg.
                if (ret == 0 && out.renameTo(new File(enhancedDir, String.format(Locale.US, "frame_%06d.jpg", done.get() + 1)))) done.incrementAndGet();
                // Float division avoids truncating to 0: done 45 of total 90 gives 50.
                int progress = (int) (done.get() / (float) total * 100);
                cb.onEnhancementProgress("AI修复帧", progress);
            });
        }
        executor.shutdown();
        // Blocks until every queued frame finishes. An interrupt is swallowed and the count is
        // reported as it stands.
        try { executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS); } catch (InterruptedException ignored) {}
        cb.onLog("超分完成: " + done.get() + "/" + total);
        // Partial results count as success if at least one frame was enhanced.
        return done.get() > 0;
    }

    private static boolean createSilentVideo(File enhancedDir, File out, String fps, VideoEnhancementCallback cb) {
        try {
            // The output is rebuilt at the source's frame rate, the rate the frames were taken at.
            // The -an option drops any audio, so the sound is added only by muxAAC.
            String cmd = String.format("-framerate %s -i \"%s/frame_%%06d.jpg\" -c:v libx264 -preset medium -crf 23 -pix_fmt yuv420p -movflags +faststart -an -y \"%s\"", fps, enhancedDir.getAbsolutePath(), out.getAbsolutePath());
            FFmpegSession session = FFmpegKit.execute(cmd);
            boolean ok = ReturnCode.isSuccess(session.getReturnCode()) && out.exists() && out.length() > 0;
            cb.onLog(ok ? "无音视频合成成功" : "无音视频合成失败");
            return ok;
        } catch (Exception e) { cb.onLog("无音视频合成异常: " + e.getMessage()); return false; }
    }

    /**
     * Takes the first video stream of the silent file and the first audio stream of the extracted
     * file. Video is copied without re-encoding and audio is re-encoded to AAC. -shortest trims
     * the audio when dropped frames make the video shorter.
     */
    private static boolean muxAAC(File video, File audio, File output, VideoEnhancementCallback cb) {
        try {
            String cmd = String.format(
                "-i \"%s\" -i \"%s\" -map 0:v:0 -map 1:a:0 -c:v copy -c:a aac -ar 48000 -ac 2 -movflags +faststart -shortest -y \"%s\"",
                video.getAbsolutePath(), audio.getAbsolutePath(), output.getAbsolutePath());
            FFmpegSession session = FFmpegKit.execute(cmd);
            boolean ok = ReturnCode.isSuccess(session.getReturnCode()) && output.exists() && output.length() > 0;
            cb.onLog(ok ? "AAC音频合并成功" : "AAC音频合并失败");
            return ok;
        } catch (Exception e) { cb.onLog("AAC音频合并异常: " + e.getMessage()); return false; }
    }

    /**
     * Overwrites an existing destination. Errors are only logged and return false.
     */
    private static boolean copyFile(File src, File dst) {
        try { Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING); return true; }
        catch (Exception e) { Log.e("VideoAiEnhance", "复制失败", e); return false; }
    }

    /**
     * Exceptions are swallowed so the finally block still reaches the remaining callbacks.
     * System.gc only requests a collection.
     */
    private static void releaseAiModel(AiModelManager.ModelInfo m, VideoEnhancementCallback cb) {
        try { RealESRGAN.releaseModel(m.getModelPath()); cb.onLog("模型已释放"); } catch (Exception ignored) {}
        System.gc();
    }

    private static void cleanupTempFiles(File dir, VideoEnhancementCallback cb) {
        // Failures are ignored so cleanup can never replace the task's outcome.
        try { deleteRecursive(dir); cb.onLog("临时文件已清理"); } catch (Exception ignored) {}
    }

    /**
     * Deletes children before their parent because File.delete removes only empty directories.
     */
    private static void deleteRecursive(File f) {
        if (f.isDirectory()) for (File c : f.listFiles()) deleteRecursive(c);
        f.delete();
    }
}
