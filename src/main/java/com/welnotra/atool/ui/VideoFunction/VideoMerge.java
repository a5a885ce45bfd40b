/*
 * Merges a list of video files into one output file with FFmpegKit on a background thread,
 * reporting progress and the result through a callback. mergeVideos first probes every clip with
 * getVideoInfo. It then either writes a concat list and copies streams (fast path) or builds a
 * filter graph. The filter graph is used when re-encoding is requested or
 * checkVideoParametersConsistent rejects the clips; it rotates, scales, crops or pads, retimes and
 * resamples each clip to one target from analyzeAndCalculateResolution. A successful output is
 * announced through Notice, and the temporary list file is deleted afterwards.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 视频合并核心（FFmpegKit）
 * - 快速模式（复制流）：要求参数一致
 * - 兼容模式（统一重编码）：支持横竖屏混合、不同分辨率
 */
public class VideoMerge {

    /**
     * Methods are called on the worker thread started by mergeVideos, not the caller's thread:
     * onMergeStarted first, then onLog lines, then onMergeSuccess or onMergeFailed, and
     * onMergeFinished last from a finally block.
     */
    public interface VideoMergeCallback {
        void onMergeStarted(String mode);
        void onLog(String log);
        void onMergeSuccess(String path);
        void onMergeFailed(String err);
        void onMergeFinished();
    }

    /**
     * Describes one clip; the short constructor leaves size, rotation and duration at zero, and
     * getVideoInfo returns a new item filled with probed values.
     */
    public static class VideoItem {
        public long id;
        public String name;
        public String path;
        public int width;    // 原始宽度（未旋转）
        public int height;   // 原始高度（未旋转）
        public int rotation; // 旋转角度（0/90/180/270）
        /**
         * Length in microseconds; getVideoInfo multiplies the retriever's milliseconds by 1000.
         */
        public long durationUs;
        /**
         * These defaults remain for items that were never probed or whose probe failed, since
         * getVideoInfo then returns the item as it was.
         */
        public double frameRate = 30.0; // 帧率
        public boolean hasAudio = true; // 是否包含音轨

        public VideoItem(long id, String name, String path, int w, int h, int rot, long dur) {
            this.id = id; this.name = name; this.path = path;
            this.width = w; this.height = h; this.rotation = rot; this.durationUs = dur;
        }

        public VideoItem(long id, String name, String path) {
            this(id, name, path, 0, 0, 0, 0L);
        }

        // 判断是否为横屏（基于实际显示尺寸）
        boolean isLandscape() {
            int displayWidth = getDisplayWidth();
            int displayHeight = getDisplayHeight();
            // A square frame counts as portrait because the comparison is strict.
            return displayWidth > displayHeight;
        }

        // 获取实际显示宽度
        int getDisplayWidth() {
            // A 90 or 270 degree rotation swaps the axes, so a 1920x1080 stream tagged 90 displays
            // as 1080x1920.
            return (rotation == 90 || rotation == 270) ? height : width;
        }

        // 获取实际显示高度
        int getDisplayHeight() {
            return (rotation == 90 || rotation == 270) ? width : height;
        }

        // 判断原始尺寸是否为横屏
        boolean isOriginalLandscape() {
            return width > height;
        }
    }

    // 分辨率信息类
    private static class ResolutionInfo {
        /**
         * Output size and orientation chosen by analyzeAndCalculateResolution and read by
         * buildMergeWithAdaptiveResolution.
         */
        int targetWidth;
        int targetHeight;
        boolean isLandscape;
        boolean hasMixedOrientation;
        int landscapeCount;
        int portraitCount;

        ResolutionInfo(int width, int height, boolean isLandscape, boolean hasMixed,
                       int landCount, int portCount) {
            this.targetWidth = width;
            this.targetHeight = height;
            this.isLandscape = isLandscape;
            this.hasMixedOrientation = hasMixed;
            this.landscapeCount = landCount;
            this.portraitCount = portCount;
        }
    }

    /**
     * @param useReencode true=兼容合并（统一重编码）；false=快速合并（复制流）
     */
    public static void mergeVideos(Context ctx, List<VideoItem> list, String format,
                                   boolean useReencode, VideoMergeCallback cb) {
        // All work, including the blocking FFmpegKit.execute call, runs on this new thread.
        new Thread(() -> {
            boolean reencode = useReencode;
            // The announced mode is the requested one; a later automatic switch to re-encoding is
            // reported only through onLog.
            cb.onMergeStarted(reencode ? "兼容合并（重新编码）" : "快速合并（复制流）");
            File listFile = null;
            try {
                File outDir = new File(GetProjectCatalogue.getProjectDirectory());
                // exists is checked first because mkdirs returns false for a directory that is
                // already there, which must not count as a failure.
                if (!outDir.exists() && !outDir.mkdirs()) throw new IOException("创建输出目录失败");

                // Eight characters of a random UUID keep two merges started in the same second
                // from colliding; the format string is appended as the extension exactly as
                // passed.
                String taskId = UUID.randomUUID().toString().substring(0, 8);
                String outName = (reencode ? "兼容合并_" : "快速合并_") +
                        new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) +
                        "_" + taskId + "." + format;
                File outFile = new File(outDir, outName);

                // ======== 统一获取所有视频的真实信息 ========
                List<VideoItem> real = new ArrayList<>();
                double maxFrameRate = 0;

                // The probed copies, not the caller's items, drive the consistency check, the
                // resolution choice and the command.
                for (VideoItem it : list) {
                    VideoItem r = getVideoInfo(ctx, it);
                    real.add(r);

                    // 记录最高帧率
                    if (r.frameRate > maxFrameRate) {
                        maxFrameRate = r.frameRate;
                    }

                    cb.onLog("  " + r.name + ": " +
                            r.width + "x" + r.height + " (旋转" + r.rotation + "°) " +
                            "显示: " + r.getDisplayWidth() + "x" + r.getDisplayHeight() + " " +
                            r.durationUs / 1000 + " ms " +
                            " 帧率: " + String.format("%.2f", r.frameRate) + " " +
                            " 方向: " + (r.isLandscape() ? "横屏" : "竖屏"));
                }

                // 如果没有获取到帧率，使用默认值
                if (maxFrameRate <= 0) {
                    // Reached for an empty list, or when no probed rate is positive; probed items
                    // default to 30, so a non-empty list normally skips this.
                    maxFrameRate = 30.0;
                    cb.onLog("未检测到有效帧率，使用默认帧率: " + maxFrameRate);
                } else {
                    cb.onLog("检测到最高帧率: " + String.format("%.2f", maxFrameRate));
                }

                // 自动回退：快速模式下参数不一致则改兼容
                if (!reencode && !checkVideoParametersConsistent(real)) {
                    // Fast mode falls back here when any clip differs from the first in display
                    // size, frame rate or orientation beyond the allowed tolerances.
                    cb.onLog("视频参数不一致，自动切换到重新编码模式");
                    reencode = true;
                }

                String cmd;
                if (!reencode) {
                    // The list file is kept in listFile so the finally block can delete it
                    // whatever happens next.
                    listFile = createFileList(real);
                    if (listFile == null) throw new IOException("创建文件列表失败");
                    cmd = buildFast(listFile.getAbsolutePath(), outFile.getAbsolutePath());
                    cb.onLog("使用快速合并（复制流）");
                } else {
                    // 分析视频特征并计算最佳分辨率
                    ResolutionInfo resInfo = analyzeAndCalculateResolution(real);
                    cb.onLog("目标分辨率: " + resInfo.targetWidth + "x" + resInfo.targetHeight +
                            " (" + (resInfo.isLandscape ? "横屏" : "竖屏") + ")");
                    cmd = buildMergeWithAdaptiveResolution(real, outFile.getAbsolutePath(), maxFrameRate, resInfo);
                    cb.onLog("使用智能合并（重新编码），目标帧率: " + String.format("%.2f", maxFrameRate));
                }

                cb.onLog("FFmpeg 命令: " + cmd);

                // execute returns only after FFmpeg exits, so its log lines are forwarded
                // afterwards, skipping blank ones.
                FFmpegSession s = FFmpegKit.execute(cmd);
                if (s.getLogs() != null) {
                    for (Log fl : s.getLogs()) {
                        if (fl.getMessage() != null && !fl.getMessage().trim().isEmpty()) {
                            cb.onLog(fl.getMessage());
                        }
                    }
                }
                // A success return code is not enough on its own: the output file must also exist
                // and be non-empty.
                boolean ok = ReturnCode.isSuccess(s.getReturnCode())
                        && outFile.exists() && outFile.length() > 0;

                if (ok) {
                    Notice.notifyNewVideo(ctx, outFile);
                    cb.onLog("合并成功 → " + outFile.getAbsolutePath());
                    cb.onMergeSuccess(outFile.getAbsolutePath());
                } else {
                    // Only an empty leftover is removed; a non-empty partial file stays on disk.
                    if (outFile.exists() && outFile.length() == 0) outFile.delete();
                    String msg = "合并失败（返回码：" + s.getReturnCode() + "）";
                    cb.onLog(msg);
                    cb.onMergeFailed(msg);
                }
            } catch (Exception e) {
                // Parse errors, I/O failures and any other exception from the steps above all end
                // here as a failure message.
                String msg = "合并异常：" + e.getMessage();
                cb.onLog(msg);
                cb.onMergeFailed(msg);
            } finally {
                // Runs after success, failure or exception, so the temporary list is removed and
                // onMergeFinished is delivered in each case.
                if (listFile != null && listFile.exists()) listFile.delete();
                cb.onMergeFinished();
            }
        }).start();
    }

    /**
     * 分析视频特征并计算最佳合并参数
     */
    private static ResolutionInfo analyzeAndCalculateResolution(List<VideoItem> list) {
        if (list == null || list.isEmpty()) {
            // With nothing to measure, a 1920x1080 landscape target is returned.
            return new ResolutionInfo(1920, 1080, true, false, 0, 0);
        }

        int landscapeCount = 0;
        int portraitCount = 0;

        for (VideoItem it : list) {
            if (it.isLandscape()) {
                landscapeCount++;
            } else {
                portraitCount++;
            }
        }

        // Mixed means at least one clip of each orientation.
        boolean hasMixedOrientation = landscapeCount > 0 && portraitCount > 0;
        boolean shouldBeLandscape;

        // 计算最大尺寸
        int maxWidth = 0;
        int maxHeight = 0;

        // Maxima are taken per axis over all clips, so width and height can come from different
        // clips.
        for (VideoItem it : list) {
            int w = it.getDisplayWidth();
            int h = it.getDisplayHeight();
            maxWidth = Math.max(maxWidth, w);
            maxHeight = Math.max(maxHeight, h);
        }

        if (hasMixedOrientation) {
            // 混合模式：保持横屏，竖屏视频将被居中填充黑边
            shouldBeLandscape = true;
            // For a 1280x720 clip and a 1080x1920 clip the maxima are 1280 and 1920; since width
            // does not exceed height, the height becomes 1280 / 1.7777778 = 720, giving a 1280x720
            // landscape target.
            if (maxWidth <= maxHeight) {
                // 如果最大宽度不大于高度，按 16:9 由宽度计算高度
                maxHeight = (int) (maxWidth / 1.7777778F);
            }
        } else {
            // 单方向模式
            if (landscapeCount > 0) {
                shouldBeLandscape = true;
            } else {
                shouldBeLandscape = false;
            }
        }

        // 设置合理的最大分辨率限制
        if (shouldBeLandscape) {
            // Each axis is capped separately, so the target need not match any clip's aspect
            // ratio; every clip is cropped or padded to it later.
            maxWidth = Math.min(maxWidth, 1920);  // 最大长边1920
            maxHeight = Math.min(maxHeight, 1080);
        } else {
            maxWidth = Math.min(maxWidth, 1080);
            maxHeight = Math.min(maxHeight, 1920); // 最大长边1920
        }

        // 确保是偶数（编码器要求）
        if (maxWidth % 2 != 0) maxWidth++;
        if (maxHeight % 2 != 0) maxHeight++;

        // Odd sizes are rounded up to even (for example 1279 becomes 1280), and this cannot exceed
        // the caps because the caps themselves are even.
        return new ResolutionInfo(maxWidth, maxHeight, shouldBeLandscape,
                hasMixedOrientation, landscapeCount, portraitCount);
    }

    /**
     * 纯快速拼接
     */
    private static String buildFast(String inList, String out) {
        // Uses the concat demuxer; -safe 0 allows the absolute paths written by createFileList, -c
        // copy copies streams without re-encoding, and +faststart moves the MP4/MOV index to the
        // front of the file.
        return String.format("-y -f concat -safe 0 -i \"%s\" -c copy -movflags +faststart \"%s\"",
                escapePath(inList), escapePath(out));
    }

    /**
     * 智能分辨率合并：根据视频特征自动选择最佳输出参数
     */
    private static String buildMergeWithAdaptiveResolution(List<VideoItem> list, String out,
                                                           double maxFrameRate, ResolutionInfo resInfo) {
        // An empty list yields an empty command string.
        if (list == null || list.isEmpty()) return "";

        int targetWidth = resInfo.targetWidth;
        int targetHeight = resInfo.targetHeight;
        boolean shouldBeLandscape = resInfo.isLandscape;
        boolean hasMixedOrientation = resInfo.hasMixedOrientation;

        // 确保帧率有效
        double targetFrameRate = maxFrameRate <= 0 ? 30.0 : maxFrameRate;

        StringBuilder cmd = new StringBuilder("-y");

        // 输入文件
        for (VideoItem it : list) {
            // -noautorotate stops FFmpeg from applying the rotation tag itself, because the chain
            // below rotates each clip explicitly; doing both would rotate twice.
            cmd.append(" -noautorotate -i \"").append(escapePath(it.path)).append("\"");
        }

        StringBuilder fc = new StringBuilder();

        // 处理每个视频输入
        for (int i = 0; i < list.size(); i++) {
            VideoItem it = list.get(i);

            // 视频流处理链
            fc.append("[").append(i).append(":v]");

            // 应用旋转（如果有）
            if (it.rotation != 0) {
                // A 180 degree rotation is done as a horizontal plus vertical flip, while 90 and
                // 270 use FFmpeg's transpose=1 (clockwise) and transpose=2 (counterclockwise).
                fc.append(it.rotation == 180 ? "hflip,vflip," : "transpose=" + transposeCode(it.rotation) + ",");
            }

            // 获取显示尺寸
            int displayWidth = it.getDisplayWidth();
            int displayHeight = it.getDisplayHeight();
            // Orientation is judged on display size, which matches the frame after the rotation
            // step above.
            boolean isVideoLandscape = displayWidth > displayHeight;

            // 根据视频方向和目标方向进行缩放和裁剪/填充
            if (hasMixedOrientation) {
                // 混合方向模式：以横屏为基准
                if (isVideoLandscape) {
                    // 横屏视频：正常缩放
                    fc.append("scale=")
                            .append(targetWidth).append(":").append(targetHeight)
                            .append(":force_original_aspect_ratio=increase,")
                            .append("crop=").append(targetWidth).append(":").append(targetHeight)
                            .append(",");
                } else {
                    // 竖屏视频：缩放后居中黑边填充
                    float scale = Math.min((float) targetWidth / displayWidth,
                            (float) targetHeight / displayHeight);
                    // For a 1080x1920 clip in a 1280x720 target, scale = min(1.185, 0.375) =
                    // 0.375, giving 405x720, rounded to 406x720, then padX = (1280 - 406) / 2 =
                    // 437 and padY = 0.
                    int scaledWidth = (int) (displayWidth * scale);
                    int scaledHeight = (int) (displayHeight * scale);

                    // 确保是偶数
                    if (scaledWidth % 2 != 0) scaledWidth++;
                    if (scaledHeight % 2 != 0) scaledHeight++;

                    int padX = (targetWidth - scaledWidth) / 2;
                    int padY = (targetHeight - scaledHeight) / 2;

                    fc.append("scale=")
                            .append(scaledWidth).append(":").append(scaledHeight)
                            .append(",pad=")
                            .append(targetWidth).append(":").append(targetHeight)
                            .append(":").append(padX).append(":").append(padY)
                            .append(":black,");
                }
            } else {
                // 相同方向模式
                if (shouldBeLandscape) {
                    // With a single orientation, each clip is scaled with its aspect kept until it
                    // covers the target, then center-cropped, so edges may be cut but no bars are
                    // added.
                    fc.append("scale=")
                            .append(targetWidth).append(":").append(targetHeight)
                            .append(":force_original_aspect_ratio=increase,")
                            .append("crop=").append(targetWidth).append(":").append(targetHeight)
                            .append(",");
                } else {
                    fc.append("scale=")
                            .append(targetWidth).append(":").append(targetHeight)
                            .append(":force_original_aspect_ratio=increase,")
                            .append("crop=").append(targetWidth).append(":").append(targetHeight)
                            .append(",");
                }
            }

            // The concat filter needs segments of equal size and aspect, hence square pixels;
            // Locale.US keeps a decimal point in the rate whatever the device locale.
            fc.append("setsar=1:1,");
            // 统一帧率到最高帧率
            fc.append("fps=fps=").append(String.format(Locale.US, "%.2f", targetFrameRate))
                    .append("[v").append(i).append("];");

            // 音频流处理链
            if (it.hasAudio) {
                // Each real track is resampled to 44100 Hz stereo float planar so every audio
                // segment entering the audio concat has the same format.
                fc.append("[").append(i).append(":a]")
                        .append("aresample=44100,asetrate=44100,")
                        .append("aformat=sample_fmts=fltp:channel_layouts=stereo")
                        .append("[a").append(i).append("];");
            } else {
                // A clip without audio gets a generated silent track trimmed to the clip's length
                // so later audio stays aligned with its video, e.g. 2500000 µs becomes
                // duration=2.500.
                fc.append("anullsrc=r=44100:cl=stereo,atrim=duration=")
                        .append(String.format(Locale.US, "%.3f", it.durationUs / 1000000.0))
                        .append(",aformat=sample_fmts=fltp:channel_layouts=stereo")
                        .append("[a").append(i).append("];");
            }
        }

        // 拼接视频流
        for (int i = 0; i < list.size(); i++) {
            fc.append("[v").append(i).append("]");
        }
        // Video and audio are joined by two separate concat filters; for two clips the graph ends
        // with [v0][v1]concat=n=2:v=1:a=0[vout];[a0][a1]concat=n=2:v=0:a=1[aout].
        fc.append("concat=n=").append(list.size()).append(":v=1:a=0[vout];");

        // 拼接音频流
        for (int i = 0; i < list.size(); i++) {
            fc.append("[a").append(i).append("]");
        }
        fc.append("concat=n=").append(list.size()).append(":v=0:a=1[aout]");

        // Both labelled outputs are mapped; x264 at CRF 23 with yuv420p and 128k AAC are used
        // whatever container the format names.
        cmd.append(" -filter_complex \"").append(fc).append("\"")
                .append(" -map \"[vout]\" -map \"[aout]\"")
                // 使用CRF模式，根据画面内容自动调整码率
                .append(" -c:v libx264 -preset medium -crf 23")
                .append(" -c:a aac -b:a 128k")
                .append(" -pix_fmt yuv420p")
                .append(" -movflags +faststart \"").append(escapePath(out)).append("\"");

        return cmd.toString();
    }

    /** 获取真实信息（宽/高/旋转/时长/帧率） */
    public static VideoItem getVideoInfo(Context ctx, VideoItem src) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(src.path);
            String w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String r = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The rate is the video frame count divided by the duration. When either is absent or
            // unparsable, the rate stays at 30.
            String frameCountStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            String a = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);

            // A non-numeric value throws NumberFormatException, caught below, so the caller then
            // receives the original item.
            int width = (w == null) ? 0 : Integer.parseInt(w);
            int height = (h == null) ? 0 : Integer.parseInt(h);
            int rotation = (r == null) ? 0 : Integer.parseInt(r);
            // The retriever reports milliseconds, which are stored as microseconds.
            long duration = (d == null) ? 0 : Long.parseLong(d) * 1000;

            // 获取帧率，默认30
            double frameRate = 30.0;
            if (frameCountStr != null && d != null) {
                try {
                    long frames = Long.parseLong(frameCountStr);
                    long ms = Long.parseLong(d);
                    // For 900 frames over 30000 ms this gives 900 * 1000 / 30000 = 30.0 fps.
                    if (frames > 0 && ms > 0) frameRate = frames * 1000.0 / ms;
                } catch (NumberFormatException e) {
                    // 使用默认值
                }
            }

            VideoItem result = new VideoItem(src.id, src.name, src.path, width, height, rotation, duration);
            result.frameRate = frameRate;
            // Anything but the exact string yes, including null, marks the clip as having no audio
            // track, which later brings in the generated silent track.
            result.hasAudio = "yes".equals(a);
            return result;
        } catch (Exception e) {
            android.util.Log.e("VideoMerge", "getVideoInfo fail: " + src.path, e);
            // On failure the input item is returned unchanged, keeping whatever size, rotation and
            // defaults it already had.
            return src;
        } finally {
            // release is declared to throw IOException, which is ignored so cleanup cannot replace
            // the result.
            try { mmr.release(); } catch (IOException ignored) {}
        }
    }

    // 参数一致性检测（快速模式）
    public static boolean checkVideoParametersConsistent(List<VideoItem> list) {
        // Zero or one clip is trivially consistent.
        if (list.size() <= 1) return true;
        // Every clip is compared with the first, not with its neighbour.
        VideoItem first = list.get(0);
        for (int i = 1; i < list.size(); i++) {
            // Display sizes may differ by up to 32 pixels per axis and rates by up to 5 fps, so
            // 1920x1080 at 30 fps and 1920x1088 at 29.97 fps pass.
            VideoItem it = list.get(i);
            // 使用显示尺寸进行比较
            int firstW = first.getDisplayWidth();
            int firstH = first.getDisplayHeight();
            int itW = it.getDisplayWidth();
            int itH = it.getDisplayHeight();

            // 允许少量差异（编码器对齐）
            if (Math.abs(firstW - itW) > 32 || Math.abs(firstH - itH) > 32) return false;

            // 检查帧率是否一致（允许小误差）
            if (Math.abs(first.frameRate - it.frameRate) > 5.0) return false;

            // 检查方向是否一致
            if (first.isLandscape() != it.isLandscape()) return false;
        }
        return true;
    }

    private static int transposeCode(int rot) {
        // Maps a rotation in degrees to the argument of FFmpeg's transpose filter, with 0 for any
        // other value.
        switch (rot) { case 90: return 1; case 180: return 2; case 270: return 2; default: return 0; }
    }

    private static File createFileList(List<VideoItem> list) throws IOException {
        // The list is written to the default temp directory, and mergeVideos deletes it when the
        // merge ends.
        File f = File.createTempFile("vlist", ".txt");
        try (FileWriter w = new FileWriter(f)) {
            // Each path is wrapped in single quotes and an embedded quote becomes '\'' (close,
            // escaped quote, reopen), so it's/a.mp4 is written as file 'it'\''s/a.mp4'.
            for (VideoItem it : list) w.write("file '" + it.path.replace("'", "'\\''") + "'\n");
        }
        return f;
    }

    /**
     * These paths sit inside double quotes in the command string, where FFmpegKit's argument
     * splitter takes a single quote as plain text, so they go in unchanged.
     */
    private static String escapePath(String p) { return p; }

    public static String[] getSupportedOutputFormats() {
        // A new array is built on each call, so callers may change it freely.
        return new String[]{"mp4", "mkv", "avi", "mov", "flv"};
    }
    public static String getFormatExtension(String f) {
        // Matching ignores case and any unknown name falls back to mp4; a null name throws
        // NullPointerException from toLowerCase.
        switch (f.toLowerCase()) {
            case "mp4": return "mp4";
            case "mkv": return "mkv";
            case "avi": return "avi";
            case "mov": return "mov";
            case "flv": return "flv";
            default: return "mp4";
        }
    }
}
