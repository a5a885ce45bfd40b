/*
 * Builds an animated GIF from an ordered list of images with FFmpegKit, on a background thread
 * started by generateGifFromImages. That entry point makes sure the project directory exists,
 * parses the "WxH" resolution and names the output after the current second. It then hands off to
 * either the two-pass palette route or the single-pass route. Both routes turn each image's
 * display time in milliseconds into a frame count at the given fps, build a filter_complex that
 * scales, repeats and concatenates the inputs, and run FFmpeg synchronously. handleGifResult then
 * judges the return code and the file on disk, and reports through the callback, with each success
 * or failure call followed by onTaskComplete.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.Context;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

//描述:处理图片转GIF功能，使用两步法调色板优化技术生成高质量GIF
public class ImageToGif {
    /**
     * Tag for the Log.e calls in the three catch blocks.
     */
    private static final String TAG = "ImageToGif";

    //描述:GIF生成回调接口，用于通知生成进度和结果
    public interface GifGenerationCallback {
        //描述:GIF生成任务已开始
        void onGifGenerationStarted();

        //描述:图片处理进度更新
        //参数:currentImage-当前处理的图片名称
        //参数:currentIndex-当前处理索引
        //参数:totalCount-总图片数量
        void onImageProcessed(String currentImage, int currentIndex, int totalCount);

        //描述:GIF生成成功
        //参数:outputPath-输出GIF文件路径
        void onGifGenerationSuccess(String outputPath);

        //描述:GIF生成失败
        //参数:error-错误信息
        void onGifGenerationFailed(String error);

        //描述:FFmpeg日志输出
        //参数:log-日志内容
        void onLog(String log);

        //描述:任务完全结束
        void onTaskComplete();
    }

    //描述:使用调色板优化技术生成高质量GIF（两步法）
    //参数:context-应用上下文
    //参数:durationItems-图片及显示时间项列表
    //参数:fps-帧率
    //参数:loopCount-循环次数（0=无限循环）
    //参数:resolution-输出分辨率格式："宽x高"
    //参数:usePaletteOptimization-是否使用调色板优化（解决闪烁）
    //参数:callback-生成进度回调
    public static void generateGifFromImages(Context context,
                                             List<ImageToGifUtils.ImageDurationItem> durationItems,
                                             float fps,
                                             int loopCount,
                                             String resolution,
                                             boolean usePaletteOptimization,
                                             GifGenerationCallback callback) {
        // The method returns at once, and the callbacks called directly here and in the generation
        // methods run on this new thread. Listeners that update Android UI therefore have to
        // switch to the main thread themselves.
        new Thread(() -> {
            callback.onGifGenerationStarted();

            try {
                // The path is read before the directory is ensured, and it is used only if
                // ensureProjectDirectoryExists returns true below.
                String projectDir = GetProjectCatalogue.getProjectDirectory();
                boolean dirCreated = GetProjectCatalogue.ensureProjectDirectoryExists();

                // Each early exit pairs onGifGenerationFailed with onTaskComplete, so listeners
                // get the same end signal as on success.
                if (!dirCreated) {
                    callback.onGifGenerationFailed("无法创建项目目录");
                    callback.onTaskComplete();
                    return;
                }

                //描述:解析分辨率字符串
                String[] resParts = resolution.split("x");
                // split is case-sensitive and splits only on a lowercase x. "640x480" gives two
                // parts, while "640X480" or "640" gives one part and is rejected here.
                if (resParts.length != 2) {
                    callback.onGifGenerationFailed("分辨率格式错误，请使用 宽x高 格式");
                    callback.onTaskComplete();
                    return;
                }

                // A part that is not a plain integer, such as " 640" with a space, throws
                // NumberFormatException, which the catch below reports as an exception failure.
                int width = Integer.parseInt(resParts[0]);
                int height = Integer.parseInt(resParts[1]);

                // Zero or negative sizes are rejected because they would be written straight into
                // the scale filter.
                if (width <= 0 || height <= 0) {
                    callback.onGifGenerationFailed("分辨率必须大于0");
                    callback.onTaskComplete();
                    return;
                }

                //描述:生成输出文件名
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // The timestamp has one-second resolution, so two runs started in the same second
                // get the same name, and -y lets the later run overwrite the earlier file.
                String outputFilename = "图片转GIF_" + timeStamp + ".gif";
                String outputPath = projectDir + File.separator + outputFilename;

                //描述:根据是否使用调色板优化选择不同的生成方法
                if (usePaletteOptimization) {
                    // Both routes catch their own exceptions and call onTaskComplete themselves,
                    // so the catch below mainly sees errors from directory and resolution setup.
                    generateGifWithPalette(context, durationItems, fps, loopCount, width, height, outputPath, callback);
                } else {
                    generateGifWithoutPalette(context, durationItems, fps, loopCount, width, height, outputPath, callback);
                }

            } catch (Exception e) {
                Log.e(TAG, "GIF生成异常", e);
                callback.onGifGenerationFailed("异常: " + e.getMessage());
                callback.onTaskComplete();
            }
        }).start();
    }

    //描述:使用两步法调色板优化技术生成GIF，避免闪烁问题
    //参数:context-应用上下文
    //参数:durationItems-图片及显示时间项列表
    //参数:fps-帧率
    //参数:loopCount-循环次数（0=无限循环）
    //参数:width-目标宽度
    //参数:height-目标高度
    //参数:outputPath-输出GIF文件路径
    //参数:callback-生成进度回调
    private static void generateGifWithPalette(Context context,
                                               List<ImageToGifUtils.ImageDurationItem> durationItems,
                                               float fps,
                                               int loopCount,
                                               int width,
                                               int height,
                                               String outputPath,
                                               GifGenerationCallback callback) {
        // The two FFmpeg runs share palettePath. The first writes a PNG palette computed from all
        // scaled frames, and the second reads it as an extra input to map colours. The file is
        // removed after the second run whether that run succeeded or not.
        try {
            //描述:第一步：生成调色板
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // The palette name takes its own timestamp, so it can differ by a second from the
            // output name. It only has to stay fixed between the two runs, and it does because
            // palettePath is reused.
            String paletteFilename = "palette_" + timeStamp + ".png";
            String palettePath = GetProjectCatalogue.getProjectDirectory() + File.separator + paletteFilename;

            callback.onLog("开始生成GIF，使用两步调色板优化法解决闪烁问题");
            callback.onLog("第一步：生成调色板");

            //描述:构建调色板生成命令
            StringBuilder paletteCommandBuilder = new StringBuilder();
            // -y lets FFmpeg overwrite an existing file of the same name instead of stopping to
            // ask.
            paletteCommandBuilder.append("-y");

            //描述:添加输入文件
            for (int i = 0; i < durationItems.size(); i++) {
                ImageToGifUtils.ImageDurationItem item = durationItems.get(i);
                // Input order defines the stream indices: the i-th item becomes input i,
                // referenced as [i:v] in the filter graph. Paths are wrapped in double quotes so
                // that FFmpegKit's command parsing keeps each path as one argument.
                paletteCommandBuilder.append(" -i \"").append(item.imageItem.path).append("\"");

                // Only the first image is reported in this pass and the rest in the second pass (i
                // > 0). Each item is therefore reported once when both passes run, and only the
                // first one if the palette step fails.
                if (i == 0) {
                    callback.onImageProcessed(item.imageItem.name, i + 1, durationItems.size());
                }
            }

            //描述:构建调色板生成的滤镜链
            StringBuilder filterComplex = new StringBuilder();

            for (int i = 0; i < durationItems.size(); i++) {
                filterComplex.append("[").append(i).append(":v]");

                //描述:统一调整所有图片到相同尺寸
                filterComplex.append("scale=").append(width).append(":").append(height);
                // Every image is forced to exactly width by height with lanczos resampling, so
                // images of other aspect ratios are stretched rather than padded.
                filterComplex.append(":flags=lanczos");
                //描述:设置像素宽高比为1
                filterComplex.append(",setsar=1");

                //描述:计算每张图片应该显示的帧数
                float durationSeconds = durationItems.get(i).duration / 1000.0f;
                // The cast truncates toward zero. At fps 10, a 250 ms item gives 2.5 and becomes 2
                // frames, and a 50 ms item gives 0.5, which becomes 0 and is then raised to 1 by
                // the next line.
                int frames = (int) (fps * durationSeconds);
                frames = Math.max(1, frames);

                //描述:使用loop滤镜重复帧
                filterComplex.append(",loop=").append(frames).append(":size=1");

                // Each chain ends in a [scaledN] label followed by a semicolon so that the next
                // chain, and then the concat stage, can follow in the same graph string.
                filterComplex.append("[scaled").append(i).append("];");
            }

            //描述:连接所有处理后的图片
            for (int i = 0; i < durationItems.size(); i++) {
                filterComplex.append("[scaled").append(i).append("]");
            }

            // concat joins the n video-only segments in list order, and n must equal the number of
            // labels appended just above.
            filterComplex.append("concat=n=").append(durationItems.size()).append(":v=1:a=0[concat];");

            //描述:生成调色板（使用 palettegen 滤镜）
            filterComplex.append("[concat]palettegen=stats_mode=full:max_colors=256:reserve_transparent=1");

            // The graph is quoted as one argument. Its last stage, palettegen, gathers colour
            // statistics over all frames (stats_mode=full), allows up to 256 colours and reserves
            // one palette entry for transparency.
            paletteCommandBuilder.append(" -filter_complex \"").append(filterComplex).append("\"");
            paletteCommandBuilder.append(" \"").append(palettePath).append("\"");

            callback.onLog("调色板生成命令: " + paletteCommandBuilder.toString());

            // FFmpegKit.execute blocks until FFmpeg exits, which is why the whole pipeline runs on
            // the worker thread.
            FFmpegSession paletteSession = FFmpegKit.execute(paletteCommandBuilder.toString());

            //描述:记录调色板生成日志
            if (paletteSession.getLogs() != null) {
                for (com.arthenica.ffmpegkit.Log log : paletteSession.getLogs()) {
                    String message = log.getMessage();
                    // Blank log lines are skipped, and each forwarded line carries a pass prefix
                    // so listeners can tell the two runs apart.
                    if (message != null && !message.trim().isEmpty()) {
                        callback.onLog("[调色板] " + message);
                    }
                }
            }

            // When the palette run fails, the method stops here before the second run and removes
            // any partial palette PNG first.
            boolean paletteSuccess = ReturnCode.isSuccess(paletteSession.getReturnCode());

            if (!paletteSuccess) {
                //描述:清理可能产生的临时文件
                File paletteFile = new File(palettePath);
                if (paletteFile.exists()) {
                    paletteFile.delete();
                }
                callback.onGifGenerationFailed("调色板生成失败");
                callback.onTaskComplete();
                return;
            }

            callback.onLog("调色板生成成功: " + palettePath);

            //描述:第二步：使用调色板生成GIF
            callback.onLog("第二步：使用调色板生成GIF");

            //描述:构建GIF生成命令
            StringBuilder gifCommandBuilder = new StringBuilder();
            gifCommandBuilder.append("-y");

            //描述:添加输入图片文件
            for (int i = 0; i < durationItems.size(); i++) {
                ImageToGifUtils.ImageDurationItem item = durationItems.get(i);
                // Unlike the palette pass, each input is given -framerate fps. The images are
                // listed in the same order, so indices 0..n-1 match the first pass.
                gifCommandBuilder.append(" -framerate ").append(fps).append(" -i \"").append(item.imageItem.path).append("\"");

                if (i > 0) {
                    callback.onImageProcessed(item.imageItem.name, i + 1, durationItems.size());
                }
            }

            //描述:添加调色板文件
            gifCommandBuilder.append(" -i \"").append(palettePath).append("\"");

            //描述:构建滤镜链，应用调色板
            StringBuilder gifFilterComplex = new StringBuilder();

            //描述:先处理输入图片
            for (int i = 0; i < durationItems.size(); i++) {
                // The images take inputs 0..n-1 and the palette is appended after them as input n,
                // which is why paletteuse later reads [n:v]. With three images the palette is
                // [3:v].
                gifFilterComplex.append("[").append(i).append(":v]");

                //描述:与调色板生成时相同的缩放处理
                gifFilterComplex.append("scale=").append(width).append(":").append(height);
                gifFilterComplex.append(":flags=lanczos");
                // The scale and setsar steps match the palette pass, so the palette was computed
                // from the same pixels it now maps.
                gifFilterComplex.append(",setsar=1");

                //描述:计算每张图片应该显示的帧数
                float durationSeconds = durationItems.get(i).duration / 1000.0f;
                int frames = (int) (fps * durationSeconds);
                // The clamp keeps loop=frames-1 below from going negative. The loop filter repeats
                // one frame (size=1) that many extra times, so each image yields exactly frames
                // frames: at fps 10 and 300 ms, frames is 3 and the image is repeated twice.
                frames = Math.max(1, frames);

                //描述:使用loop滤镜重复帧
                gifFilterComplex.append(",loop=").append(frames - 1).append(":size=1");

                gifFilterComplex.append("[extended").append(i).append("];");

                callback.onLog("图片 " + (i + 1) + " 显示时间: " + durationItems.get(i).duration + "ms, 对应帧数: " + frames);
            }

            //描述:连接所有处理后的图片
            for (int i = 0; i < durationItems.size(); i++) {
                gifFilterComplex.append("[extended").append(i).append("]");
            }
            // setpts=N/(fps*TB) rebuilds timestamps from the running frame number N, so frame k
            // lands at k/fps seconds whatever timing the inputs carried. fps is appended as a
            // float, for example 10.0.
            gifFilterComplex.append("concat=n=").append(durationItems.size()).append(":v=1:a=0,setpts=N/(").append(fps).append("*TB)[video];");

            //描述:应用调色板到视频
            gifFilterComplex.append("[video][").append(durationItems.size()).append(":v]paletteuse=dither=sierra2_4a:diff_mode=rectangle[out]");

            // paletteuse maps each frame onto the palette with sierra2_4a error-diffusion
            // dithering, and diff_mode=rectangle limits reprocessing to the changed rectangle
            // between frames. The result is labelled [out], which -map selects.
            gifCommandBuilder.append(" -filter_complex \"").append(gifFilterComplex).append("\"");

            //描述:设置输出映射
            gifCommandBuilder.append(" -map \"[out]\"");

            //描述:设置帧率
            gifCommandBuilder.append(" -r ").append(fps);

            //描述:设置循环选项
            if (loopCount > 0) {
                // Positive counts pass through unchanged. Zero and negative values both become
                // -loop 0, which the GIF muxer treats as endless looping.
                gifCommandBuilder.append(" -loop ").append(loopCount);
            } else {
                gifCommandBuilder.append(" -loop 0");
            }

            //描述:设置GIF选项和压缩级别
            gifCommandBuilder.append(" -gifflags +transdiff+offsetting");
            // transdiff and offsetting let the GIF muxer mark unchanged pixels as transparent and
            // store only the changed region of each frame.
            gifCommandBuilder.append(" -compression_level 3");

            gifCommandBuilder.append(" \"").append(outputPath).append("\"");

            callback.onLog("GIF生成命令: " + gifCommandBuilder.toString());
            callback.onLog("输出文件: " + outputPath);
            callback.onLog("目标分辨率: " + width + "x" + height);
            callback.onLog("帧率: " + fps + " FPS");
            callback.onLog("循环次数: " + (loopCount == 0 ? "无限" : loopCount));

            //描述:记录每张图片的信息
            for (int i = 0; i < durationItems.size(); i++) {
                ImageToGifUtils.ImageDurationItem item = durationItems.get(i);
                callback.onLog("图片 " + (i + 1) + ": " + item.imageItem.name + " - 显示时间: " + item.duration + "ms");
            }

            // This second run also blocks. Its return code is judged in handleGifResult, after the
            // palette cleanup below.
            FFmpegSession gifSession = FFmpegKit.execute(gifCommandBuilder.toString());

            //描述:记录GIF生成日志
            if (gifSession.getLogs() != null) {
                for (com.arthenica.ffmpegkit.Log log : gifSession.getLogs()) {
                    String message = log.getMessage();
                    if (message != null && !message.trim().isEmpty()) {
                        callback.onLog("[GIF生成] " + message);
                    }
                }
            }

            //描述:清理临时调色板文件
            File paletteFile = new File(palettePath);
            if (paletteFile.exists()) {
                // The palette is deleted whether or not the GIF run succeeded. A failed delete is
                // not reported.
                boolean deleted = paletteFile.delete();
                if (deleted) {
                    callback.onLog("已清理临时调色板文件");
                }
            }

            // handleGifResult issues the final success or failure callbacks for this route.
            handleGifResult(context, outputPath, gifSession, callback);

        } catch (Exception e) {
            Log.e(TAG, "调色板GIF生成异常", e);
            callback.onGifGenerationFailed("调色板算法异常: " + e.getMessage());
            callback.onTaskComplete();
        }
    }

    //描述:快速生成GIF（不使用调色板优化）
    //参数:context-应用上下文
    //参数:durationItems-图片及显示时间项列表
    //参数:fps-帧率
    //参数:loopCount-循环次数（0=无限循环）
    //参数:width-目标宽度
    //参数:height-目标高度
    //参数:outputPath-输出GIF文件路径
    //参数:callback-生成进度回调
    private static void generateGifWithoutPalette(Context context,
                                                  List<ImageToGifUtils.ImageDurationItem> durationItems,
                                                  float fps,
                                                  int loopCount,
                                                  int width,
                                                  int height,
                                                  String outputPath,
                                                  GifGenerationCallback callback) {
        // A single FFmpeg run with no palettegen or paletteuse step. The graph matches the second
        // pass of the palette route, except that concat feeds [out] directly.
        try {
            callback.onLog("开始生成GIF，使用快速模式（可能闪烁）");

            //描述:构建GIF生成命令
            StringBuilder commandBuilder = new StringBuilder();
            commandBuilder.append("-y");

            //描述:添加输入图片文件
            for (int i = 0; i < durationItems.size(); i++) {
                ImageToGifUtils.ImageDurationItem item = durationItems.get(i);
                commandBuilder.append(" -framerate ").append(fps).append(" -i \"").append(item.imageItem.path).append("\"");

                // Every item is reported while the command is built, before FFmpeg starts, so this
                // progress reflects command construction, not encoding.
                callback.onImageProcessed(item.imageItem.name, i + 1, durationItems.size());
            }

            //描述:构建滤镜链
            StringBuilder filterComplex = new StringBuilder();

            //描述:处理每个输入
            for (int i = 0; i < durationItems.size(); i++) {
                filterComplex.append("[").append(i).append(":v]");

                //描述:统一调整所有图片到相同尺寸
                filterComplex.append("scale=").append(width).append(":").append(height);
                filterComplex.append(":flags=lanczos");
                //描述:设置像素宽高比为1
                filterComplex.append(",setsar=1");

                //描述:计算每张图片应该显示的帧数
                float durationSeconds = durationItems.get(i).duration / 1000.0f;
                int frames = (int) (fps * durationSeconds);
                // Same frame rule as the palette route: at fps 12, a 1000 ms item gives 12 frames,
                // written below as loop=11.
                frames = Math.max(1, frames);

                //描述:使用loop滤镜重复帧
                filterComplex.append(",loop=").append(frames - 1).append(":size=1");

                filterComplex.append("[frame").append(i).append("];");

                callback.onLog("图片 " + (i + 1) + " 显示时间: " + durationItems.get(i).duration + "ms, 对应帧数: " + frames);
            }

            //描述:连接所有处理后的图片
            for (int i = 0; i < durationItems.size(); i++) {
                filterComplex.append("[frame").append(i).append("]");
            }

            // Unlike the palette route, the retimed concat output is labelled [out] directly, and
            // -map selects that label below.
            filterComplex.append("concat=n=").append(durationItems.size()).append(":v=1:a=0,setpts=N/(").append(fps).append("*TB)[out]");

            commandBuilder.append(" -filter_complex \"").append(filterComplex).append("\"");

            //描述:设置输出映射
            commandBuilder.append(" -map \"[out]\"");

            //描述:设置帧率
            commandBuilder.append(" -r ").append(fps);

            //描述:设置循环选项
            if (loopCount > 0) {
                // Same loop rule as the palette route: values of zero or less all become -loop 0.
                commandBuilder.append(" -loop ").append(loopCount);
            } else {
                commandBuilder.append(" -loop 0");
            }

            //描述:设置GIF选项以减少闪烁
            commandBuilder.append(" -gifflags +transdiff");

            commandBuilder.append(" \"").append(outputPath).append("\"");

            callback.onLog("FFmpeg 命令: " + commandBuilder.toString());
            callback.onLog("输出文件: " + outputPath);
            callback.onLog("目标分辨率: " + width + "x" + height);
            callback.onLog("帧率: " + fps + " FPS");
            callback.onLog("警告：使用快速模式，生成的GIF可能出现闪烁");

            //描述:记录每张图片的信息
            for (int i = 0; i < durationItems.size(); i++) {
                ImageToGifUtils.ImageDurationItem item = durationItems.get(i);
                callback.onLog("图片 " + (i + 1) + ": " + item.imageItem.name + " - 显示时间: " + item.duration + "ms");
            }

            FFmpegSession session = FFmpegKit.execute(commandBuilder.toString());

            if (session.getLogs() != null) {
                for (com.arthenica.ffmpegkit.Log log : session.getLogs()) {
                    String message = log.getMessage();
                    if (message != null && !message.trim().isEmpty()) {
                        // Log lines are forwarded without a prefix because this route has only one
                        // run.
                        callback.onLog(message);
                    }
                }
            }

            handleGifResult(context, outputPath, session, callback);

        } catch (Exception e) {
            Log.e(TAG, "快速GIF生成异常", e);
            callback.onGifGenerationFailed("快速模式异常: " + e.getMessage());
            callback.onTaskComplete();
        }
    }

    //描述:处理GIF生成结果
    //参数:context-应用上下文
    //参数:outputPath-输出文件路径
    //参数:session-FFmpeg会话
    //参数:callback-生成进度回调
    private static void handleGifResult(Context context, String outputPath,
                                        FFmpegSession session, GifGenerationCallback callback) {
        // The outcome depends on both FFmpeg's return code and the file on disk. A success code
        // alone is not enough, because the file must also exist and be non-empty.
        boolean success = ReturnCode.isSuccess(session.getReturnCode());
        File outputFile = new File(outputPath);

        if (success) {
            //描述:检查输出文件是否为0KB
            if (outputFile.exists()) {
                // A zero-byte file counts as failure even though FFmpeg returned success. The
                // three outcome methods of this listener each end the task, while onBatchComplete
                // is left empty.
                ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outputFile, new ZeroKBFileHandler.ZeroKBFileListener() {
                    @Override
                    public void onZeroKBFileDeleted(File deletedFile, boolean deleteSuccess, String message) {
                        callback.onLog(message);
                        callback.onGifGenerationFailed("输出文件为0KB，已自动删除");
                        callback.onTaskComplete();
                    }

                    @Override
                    public void onValidFile(File validFile) {
                        //描述:通知媒体库扫描新文件
                        Notice.notifyNewImage(context, validFile);
                        // Notice.notifyNewImage runs before the success callback, so the GIF is
                        // handed to the media library before listeners hear of it.
                        callback.onGifGenerationSuccess(outputPath);
                        callback.onTaskComplete();
                    }

                    @Override
                    public void onFileNotExists(File file) {
                        callback.onLog("输出文件不存在: " + outputPath);
                        callback.onGifGenerationFailed("输出文件不存在");
                        callback.onTaskComplete();
                    }

                    @Override
                    public void onBatchComplete(int totalFiles, int deletedCount, int validCount) {
                    }
                });
            } else {
                // A success code with no file on disk is still reported as a failure.
                callback.onGifGenerationFailed("输出文件不存在");
                callback.onTaskComplete();
            }
        } else {
            // getFailStackTrace may be null, and then the fallback text is used both in the log
            // and in the failure message.
            String error = session.getFailStackTrace();
            callback.onLog("GIF生成失败: " + (error != null ? error : "未知错误"));

            //描述:清理可能产生的空输出文件
            if (outputFile.exists()) {
                // On failure this listener only logs: a zero-byte file is removed, a non-empty one
                // is kept for inspection, and none of its methods ends the task.
                ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outputFile, new ZeroKBFileHandler.ZeroKBFileListener() {
                    @Override
                    public void onZeroKBFileDeleted(File deletedFile, boolean deleteSuccess, String message) {
                        callback.onLog(message);
                    }

                    @Override
                    public void onValidFile(File validFile) {
                        callback.onLog("生成失败但文件非空，保留文件供检查: " + outputPath);
                    }

                    @Override
                    public void onFileNotExists(File file) {
                        //描述:文件不存在，无需处理
                    }

                    @Override
                    public void onBatchComplete(int totalFiles, int deletedCount, int validCount) {
                    }
                });
            }

            // The failure callbacks are issued after checkAndDeleteZeroKBFile returns, whether or
            // not the output file existed.
            callback.onGifGenerationFailed(error != null ? error : "未知错误");
            callback.onTaskComplete();
        }
    }
}
