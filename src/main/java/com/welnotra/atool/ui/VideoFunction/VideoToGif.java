/*
 * Converts videos from the device's media store into looping GIFs by running FFmpegKit on a
 * background thread, with a palette filter chain for colour quality. The user flow is two dialogs
 * in sequence: first one slider pair per video picks a time range, then a second dialog picks
 * size, frame rate, quality, dither and colour count. Both results reach the caller through
 * GifSettingsCallback. batchConvertToGif then starts one convertToGif per range and wraps its
 * callback so a shared counter and shared sets are updated before events are forwarded. Every
 * VideoToGifCallback method is invoked on the conversion's worker thread, not on the UI thread.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 视频转GIF工具类 - 使用FFmpegKit实现视频转GIF功能
 * 支持：时间范围裁剪、GIF参数自定义、批量转换
 */
public class VideoToGif {
    /**
     * Used only for the error log written when resolving a file path fails.
     */
    private static final String TAG = "VideoToGif";

    // 输出目录
    private static String getTargetDir() {
        // The directory is not created here; convertToGif creates it on demand before writing each
        // GIF.
        return GetProjectCatalogue.getProjectDirectory();
    }

    // 回调接口定义
    public interface VideoToGifCallback {
        /**
         * All methods are called from the worker thread started in convertToGif, so
         * implementations that touch views must switch threads themselves.
         */
        void onConversionStarted(String videoName);
        void onConversionSuccess(String videoName, String outputPath);
        void onConversionFailed(String videoName, String error);
        void onConversionFinished();
        void onLog(String message);
    }

    // 视频项定义
    public static class VideoItem {
        /**
         * The media store row id, which convertToGif turns into a content URI to find the source
         * file.
         */
        public long id;
        public String name;
        /**
         * In milliseconds: convertToGif divides it by 1000f, and the dialog divides it by 1000.
         */
        public long duration;
        public String path;

        public VideoItem(long id, String name, long duration, String path) {
            this.id = id;
            this.name = name;
            this.duration = duration;
            this.path = path;
        }
    }

    // GIF时间范围类
    public static class GifTimeRange {
        /**
         * Holds the live sliders rather than copied numbers, so start and end values in seconds
         * are read only when a conversion is launched.
         */
        public VideoItem video;
        public Slider sliderStart;
        public Slider sliderEnd;

        public GifTimeRange(VideoItem video, Slider sliderStart, Slider sliderEnd) {
            this.video = video;
            this.sliderStart = sliderStart;
            this.sliderEnd = sliderEnd;
        }
    }

    // GIF设置回调接口
    public interface GifSettingsCallback {
        /**
         * Receives the same GifTimeRange list that the time-range dialog built, one entry per
         * selected video.
         */
        void onSettingsConfirmed(List<GifTimeRange> gifTimeRanges, int width, int height,
                                 float fps, int quality, String dither, int maxColors);
        void onSettingsCancelled();
    }

    /**
     * 转换单个视频为GIF（无UI选项，使用默认参数）
     */
    public static void convertToGif(Context context, VideoItem video, float startTime,
                                    float endTime, VideoToGifCallback callback) {
        // These defaults match the ones sent by the settings dialog's neutral button: 320 wide,
        // height -1 for aspect ratio, 10 fps, quality 3, floyd_steinberg, 128 colours.
        convertToGif(context, video, startTime, endTime, 320, -1, 10f, 3, "floyd_steinberg", 128, callback);
    }

    /**
     * 核心转换逻辑 - 将视频转换为GIF
     *
     * @param context  上下文
     * @param video    视频项信息
     * @param startSec 开始时间（秒）
     * @param endSec   结束时间（秒）
     * @param width    输出GIF宽度（-1表示保持原比例）
     * @param height   输出GIF高度（-1表示保持原比例）
     * @param fps      输出GIF帧率
     * @param quality  GIF质量（值越低质量越好）
     * @param dither   抖动算法
     * @param maxColors 最大颜色数
     * @param callback 回调接口
     */
    public static void convertToGif(Context context, VideoItem video,
                                    float startSec, float endSec, int width, int height,
                                    float fps, int quality, String dither, int maxColors,
                                    VideoToGifCallback callback) {
        // Each call starts its own thread and returns at once, so several calls run their FFmpeg
        // sessions in parallel.
        new Thread(() -> {
            try {
                // 生成临时唯一标识符（避免重复文件名）
                String taskId = UUID.randomUUID().toString().substring(0, 8);
                // The 8-character UUID prefix tells apart parallel runs of the same video in
                // callbacks and logs, e.g. "clip.mp4 [1a2b3c4d]".
                String uniqueVideoName = video.name + " [" + taskId + "]";
                callback.onConversionStarted(uniqueVideoName);
                callback.onLog("\u5f00\u59cb\u8f6c\u6362GIF: " + video.name);
                callback.onLog(String.format(Locale.getDefault(),
                        "\u53c2\u6570: \u5c3a\u5bf8 %dx%d, \u5e27\u7387 %.1f, \u8d28\u91cf %d, \u6296\u52a8 %s, \u989c\u8272 %d",
                        width, height, fps, quality, dither, maxColors));

                // 目标文件夹
                File dir = new File(getTargetDir());
                // mkdirs is attempted only when the directory is missing; if creation fails, the
                // task reports failure and stops before any FFmpeg work.
                if (!dir.exists() && !dir.mkdirs()) {
                    String err = "\u65e0\u6cd5\u521b\u5efa\u8f93\u51fa\u76ee\u5f55";
                    callback.onLog(err + " \u2014\u2014 " + video.name);
                    callback.onConversionFailed(uniqueVideoName, err);
                    callback.onConversionFinished();
                    return;
                }

                // 目标文件名（默认后缀 .gif）
                String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                        .format(new Date());

                // The extension is stripped only when the last dot is past index 0, so "trip.mov"
                // becomes "trip" while a name like ".hidden" is kept whole.
                String baseName = video.name.lastIndexOf('.') > 0 ?
                        video.name.substring(0, video.name.lastIndexOf('.')) : video.name;
                // The timestamp has one-second resolution, so the taskId suffix keeps names apart
                // when two conversions start in the same second.
                String outName = baseName + "_GIF_" + ts + "_" + taskId + ".gif";
                File outFile = new File(dir, outName);

                // 将 content:// 转真实路径
                Uri srcUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.id);
                // FFmpeg is given a filesystem path taken from the media store DATA column for
                // this id; if no path comes back, the task fails.
                String realInput = getRealPathFromUri(context, srcUri);
                if (realInput == null) {
                    String err = "\u65e0\u6cd5\u83b7\u53d6\u89c6\u9891\u771f\u5b9e\u8def\u5f84";
                    callback.onLog(err + " \u2014\u2014 " + video.name);
                    callback.onConversionFailed(uniqueVideoName, err);
                    callback.onConversionFinished();
                    return;
                }

                // 参数校正
                float totalDuration = video.duration / 1000f;
                // Duration is converted from milliseconds to seconds, e.g. 8500 ms gives 8.5 s. An
                // end beyond that is clamped, so an end of 10 becomes 8.5, while a start at or
                // beyond it is rejected.
                float adjustedEndSec = endSec;
                if (startSec >= totalDuration) {
                    String err = "\u5f00\u59cb\u65f6\u95f4\u8d85\u8fc7\u89c6\u9891\u65f6\u957f";
                    callback.onLog(err + " \u2192 " + video.name);
                    callback.onConversionFailed(uniqueVideoName, err);
                    callback.onConversionFinished();
                    return;
                }
                if (adjustedEndSec > totalDuration) {
                    adjustedEndSec = totalDuration;
                    callback.onLog("\u8c03\u6574\u7ed3\u675f\u65f6\u95f4\u4e3a\u89c6\u9891\u603b\u65f6\u957f: " + adjustedEndSec + "s");
                }

                // 构造FFmpeg命令
                // 使用调色板生成更高质量的GIF
                List<String> ffmpegArgs = new ArrayList<>();
                // -y lets FFmpeg overwrite an existing output file without prompting.
                ffmpegArgs.add("-y");
                ffmpegArgs.add("-i");
                ffmpegArgs.add(realInput);

                // 添加时间裁剪
                if (startSec > 0) {
                    // Because -ss comes after -i, it acts as an output option, and input before
                    // the start point is decoded and discarded. It is added only when the start is
                    // above zero.
                    ffmpegArgs.add("-ss");
                    ffmpegArgs.add(String.valueOf(startSec));
                }
                // Without -to, for example when end is not after start, the GIF runs to the end of
                // the input.
                if (adjustedEndSec > 0 && adjustedEndSec > startSec) {
                    ffmpegArgs.add("-to");
                    ffmpegArgs.add(String.valueOf(adjustedEndSec));
                }

                // 构建滤镜链，例如：
                // ffmpeg -i "input.mp4" -vf "fps=10,scale=320:-1:flags=lanczos,split[s0][s1];[s0]palettegen=max_colors=128:stats_mode=full[p];[s1][p]paletteuse=dither=floyd_steinberg" -loop 0 output.gif

                StringBuilder filterComplex = new StringBuilder();

                // 1. 设置帧率
                filterComplex.append("fps=").append(fps);

                // 2. 设置缩放（使用lanczos算法）
                filterComplex.append(",scale=").append(width).append(":").append(height)
                            .append(":flags=lanczos");

                // 3. split分支生成调色板
                filterComplex.append(",split[s0][s1]");

                // 4. palettegen生成调色板
                filterComplex.append(";[s0]palettegen=max_colors=").append(maxColors);

                // 根据质量级别在diff和full之间选择统计模式
                if (quality <= 2) {
                    // Quality 2 or lower builds the palette with stats_mode=diff. Quality 3 to 4
                    // uses full. Quality 5 and up uses full plus reserve_transparent=0.
                    filterComplex.append(":stats_mode=diff");
                } else if (quality <= 4) {
                    filterComplex.append(":stats_mode=full");
                } else {
                    filterComplex.append(":stats_mode=full:reserve_transparent=0");
                }

                // The palette output is labelled [p], so the paletteuse chain can take it
                // alongside the frame branch [s1].
                filterComplex.append("[p]");

                // 5. paletteuse应用调色板并配置抖动
                filterComplex.append(";[s1][p]paletteuse=dither=").append(dither);

                // bayer_scale随质量级别调整
                if (quality <= 2) {
                    // The bayer_scale tier follows the same quality bands as stats_mode; FFmpeg
                    // applies bayer_scale only when the dither is bayer.
                    filterComplex.append(":bayer_scale=2");
                } else if (quality <= 4) {
                    filterComplex.append(":bayer_scale=3");
                } else {
                    filterComplex.append(":bayer_scale=4");
                }

                // With the defaults this produces
                // "fps=10.0,scale=320:-1:flags=lanczos,split[s0][s1];[s0]palettegen=max_colors=128:stats_mode=full[p];[s1][p]paletteuse=dither=floyd_steinberg:bayer_scale=3".
                // Appending a float gives "10.0", and -1 in scale keeps the aspect ratio, so
                // 1920x1080 becomes 320x180.
                String filterString = filterComplex.toString();
                ffmpegArgs.add("-vf");
                ffmpegArgs.add(filterString);

                // 6. 设置输出质量
                ffmpegArgs.add("-q:v");
                // The quality number also drives the stats_mode and bayer_scale choices above.
                ffmpegArgs.add(String.valueOf(quality));

                // 7. 设置循环次数（0表示无限循环）
                ffmpegArgs.add("-loop");
                ffmpegArgs.add("0");

                // 8. 输出文件
                ffmpegArgs.add(outFile.getAbsolutePath());

                // The joined string is used only for the log. Execution uses the argument array,
                // so a path containing spaces stays a single argument.
                String cmd = android.text.TextUtils.join(" ", ffmpegArgs);
                callback.onLog("FFmpeg\u547d\u4ee4: " + cmd);

                // 执行FFmpeg
                FFmpegSession session = FFmpegKit.executeWithArguments(
                        ffmpegArgs.toArray(new String[0]));

                // 0KB文件视为失败并删除
                boolean isZeroKb = outFile.exists() && outFile.length() == 0;
                // Success needs both a successful return code and output that is not empty. A
                // zero-length file counts as a failure even when FFmpeg reports success.
                if (ReturnCode.isSuccess(session.getReturnCode()) && !isZeroKb) {
                    callback.onLog("GIF\u8f6c\u6362\u6210\u529f \u2192 " + outFile.getAbsolutePath());
                    callback.onLog("\u6587\u4ef6\u5927\u5c0f: " + formatFileSize(outFile.length()));
                    Notice.notifyNewMedia(context, outFile);
                    callback.onConversionSuccess(uniqueVideoName, outFile.getAbsolutePath());
                } else {
                    // On failure the session's own log lines are forwarded one by one after the
                    // summary, so the cause reaches onLog.
                    String err = "FFmpeg\u8fd4\u56de\u7801: " + session.getReturnCode();
                    callback.onLog("GIF\u8f6c\u6362\u5931\u8d25 \u2192 " + video.name + "\uff08" + err + "\uff09");

                    // 删除0KB文件
                    if (outFile.exists() && isZeroKb) {
                        boolean deleted = outFile.delete();
                        callback.onLog("\u5220\u96640KB\u6587\u4ef6: " + (deleted ? "\u6210\u529f" : "\u5931\u8d25"));
                    }

                    for (Log l : session.getLogs()) {
                        callback.onLog(l.getMessage());
                    }
                    callback.onConversionFailed(uniqueVideoName, err);
                }
            } catch (Exception e) {
                String err = "\u8f6c\u6362\u5f02\u5e38: " + e.getMessage();
                callback.onLog("\u5f02\u5e38 \u2192 " + video.name + "\n" + android.util.Log.getStackTraceString(e));
                callback.onConversionFailed(video.name, err);
            } finally {
                callback.onConversionFinished();
            }
        }).start();
    }

    /**
     * 显示GIF时间范围裁剪对话框
     */
    public static void showGifTimeRangeDialog(Context context, List<VideoItem> videos,
                                              GifSettingsCallback callback) {
        // Builds one row per video into videoListLayout. Slider units are whole seconds.
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_gif_time_range, null);
        LinearLayout videoListLayout = dialogView.findViewById(R.id.videoListLayout);
        List<GifTimeRange> gifTimeRanges = new ArrayList<>();

        // 为每个视频创建时间范围选择器
        for (VideoItem video : videos) {
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.item_gif_time_range, null);

            TextView tvVideoName = itemView.findViewById(R.id.tvVideoName);
            TextView tvDuration = itemView.findViewById(R.id.tvDuration);
            Slider sliderStart = itemView.findViewById(R.id.sliderStart);
            Slider sliderEnd = itemView.findViewById(R.id.sliderEnd);
            TextView tvTimeRange = itemView.findViewById(R.id.tvTimeRange);

            tvVideoName.setText(video.name);
            // Integer division truncates, so 65432 ms gives 65 s, which is shown as 01:05.
            long durationSec = video.duration / 1000;
            tvDuration.setText("\u65f6\u957f: " + DateUtils.formatElapsedTime(durationSec));
            // A floor of 1 keeps a valid slider range for videos shorter than one second; the
            // start slider keeps its layout default value.
            long sliderMax = Math.max(1L, durationSec);
            sliderStart.setValueTo(sliderMax);
            sliderEnd.setValueTo(sliderMax);
            sliderEnd.setValue(sliderMax);

            updateTimeRangeText(tvTimeRange, sliderStart.getValue(), sliderEnd.getValue());

            // The two listeners keep start ≤ end by moving the other slider. The setValue call
            // then fires that slider's listener, which finds no violation, so the updates do not
            // loop.
            sliderStart.addOnChangeListener((slider, value, fromUser) -> {
                if (value > sliderEnd.getValue()) {
                    sliderEnd.setValue(value);
                }
                updateTimeRangeText(tvTimeRange, value, sliderEnd.getValue());
            });

            sliderEnd.addOnChangeListener((slider, value, fromUser) -> {
                if (value < sliderStart.getValue()) {
                    sliderStart.setValue(value);
                }
                updateTimeRangeText(tvTimeRange, sliderStart.getValue(), value);
            });

            GifTimeRange gifTimeRange = new GifTimeRange(video, sliderStart, sliderEnd);
            // The list, not the view tag, is what gets passed on to the settings dialog and to
            // conversion.
            itemView.setTag(gifTimeRange);
            gifTimeRanges.add(gifTimeRange);
            videoListLayout.addView(itemView);
        }

        // 第一步：时间范围对话框
        new MaterialAlertDialogBuilder(context)
                .setTitle("\u8bbe\u7f6eGIF\u8f6c\u6362\u65f6\u95f4\u6bb5")
                .setView(dialogView)
                .setPositiveButton("\u4e0b\u4e00\u6b65", (dialog1, which) -> {
                    // 显示GIF参数设置对话框
                    showGifAdvancedSettings(context, videos, gifTimeRanges, callback);
                })
                .setNegativeButton("\u53d6\u6d88", (dialog1, which) -> {
                    callback.onSettingsCancelled();
                })
                .show();
    }

    /**
     * 显示GIF高级参数设置对话框
     */
    private static void showGifAdvancedSettings(Context context, List<VideoItem> videos,
                                                List<GifTimeRange> gifTimeRanges,
                                                GifSettingsCallback callback) {
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_gif_advanced_settings, null);

        TextInputEditText etGifWidth = dialogView.findViewById(R.id.etGifWidth);
        TextInputEditText etGifHeight = dialogView.findViewById(R.id.etGifHeight);
        Slider sliderFps = dialogView.findViewById(R.id.sliderFps);
        TextView tvFpsValue = dialogView.findViewById(R.id.tvFpsValue);
        Slider sliderQuality = dialogView.findViewById(R.id.sliderQuality);
        TextView tvQualityValue = dialogView.findViewById(R.id.tvQualityValue);
        Spinner spinnerDither = dialogView.findViewById(R.id.spinnerDither);
        TextView tvDitherDesc = dialogView.findViewById(R.id.tvDitherDesc);
        Slider sliderColors = dialogView.findViewById(R.id.sliderColors);
        TextView tvColorsValue = dialogView.findViewById(R.id.tvColorsValue);

        // 设置监听器
        sliderFps.addOnChangeListener((slider, value, fromUser) -> {
            tvFpsValue.setText(String.format(Locale.getDefault(), "%.0f FPS", value));
        });

        sliderQuality.addOnChangeListener((slider, value, fromUser) -> {
            String qualityText;
            if (value == 2) qualityText = "\u9ad8\u8d28\u91cf (2)";
            else if (value == 3) qualityText = "\u4e2d\u7b49\u8d28\u91cf (3)";
            else if (value == 4) qualityText = "\u666e\u901a\u8d28\u91cf (4)";
            else qualityText = "\u8f83\u4f4e\u8d28\u91cf (5)";
            tvQualityValue.setText(qualityText);
        });

        sliderColors.addOnChangeListener((slider, value, fromUser) -> {
            tvColorsValue.setText(String.format(Locale.getDefault(), "%.0f \u8272", value));
        });

        // 抖动算法选项
        ArrayAdapter<CharSequence> ditherAdapter = ArrayAdapter.createFromResource(
                context, R.array.dither_algorithms, android.R.layout.simple_spinner_item);
        ditherAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Labels come from dither_algorithms, while the value sent to FFmpeg is looked up in
        // dither_values at the same position. The two arrays must have the same order and length,
        // and index 1 is selected by default.
        spinnerDither.setAdapter(ditherAdapter);

        // 设置默认选择
        spinnerDither.setSelection(1);

        new MaterialAlertDialogBuilder(context)
                .setTitle("GIF\u9ad8\u7ea7\u8bbe\u7f6e")
                .setView(dialogView)
                .setPositiveButton("\u5f00\u59cb\u8f6c\u6362", (dialog1, which) -> {
                    // 获取用户设置
                    int width = 320;
                    int height = -1;
                    // Both fields are parsed in one try block. If width fails, both keep 320 and
                    // -1. If only height fails, the parsed width is kept with height -1, so "480"
                    // with an empty height gives 480x-1.
                    try {
                        width = Integer.parseInt(etGifWidth.getText().toString());
                        height = Integer.parseInt(etGifHeight.getText().toString());
                    } catch (NumberFormatException e) {
                        // 使用默认值
                    }

                    float fps = sliderFps.getValue();
                    // Slider floats are truncated to int for quality and colour count. The quality
                    // label above compares exact values 2, 3 and 4 and treats anything else as 5.
                    int quality = (int) sliderQuality.getValue();
                    String dither = context.getResources().getStringArray(R.array.dither_values)[
                            spinnerDither.getSelectedItemPosition()];
                    int maxColors = (int) sliderColors.getValue();

                    callback.onSettingsConfirmed(gifTimeRanges, width, height,
                            fps, quality, dither, maxColors);
                })
                .setNegativeButton("\u53d6\u6d88", (dialog1, which) -> {
                    callback.onSettingsCancelled();
                })
                .setNeutralButton("\u4f7f\u7528\u9ed8\u8ba4", (dialog1, which) -> {
                    // Ignores whatever the user entered and sends the fixed defaults.
                    callback.onSettingsConfirmed(gifTimeRanges, 320, -1, 10f, 3, "floyd_steinberg", 128);
                })
                .show();
    }

    /**
     * 批量转换视频为GIF
     */
    public static void batchConvertToGif(Context context, List<GifTimeRange> gifTimeRanges,
                                         int width, int height, float fps, int quality,
                                         String dither, int maxColors,
                                         VideoToGifCallback callback,
                                         AtomicInteger progressCounter,
                                         Set<String> processedVideos,
                                         Set<String> successFiles) {
        // 开始批量转换
        for (GifTimeRange gtr : gifTimeRanges) {
            // 复制一份VideoItem
            VideoItem gifVideo = new VideoItem(gtr.video.id, gtr.video.name, gtr.video.duration, gtr.video.path);
            // Slider values are read here on the calling thread before the worker starts. Each
            // range gets its own parallel thread, so progressCounter, processedVideos and
            // successFiles are changed from several threads at once.
            convertToGif(context, gifVideo,
                    gtr.sliderStart.getValue(),
                    gtr.sliderEnd.getValue(),
                    width, height, fps, quality, dither, maxColors,
                    new VideoToGifCallback() {
                        @Override
                        public void onConversionStarted(String videoName) {
                            // 每个任务开始时立即通知UI更新
                            callback.onConversionStarted(videoName);
                        }

                        @Override
                        public void onConversionSuccess(String videoName, String outputPath) {
                            // A success records both the output path and the task name before
                            // counting, so the sets are filled by the time the incremented counter
                            // is seen.
                            successFiles.add(outputPath);
                            processedVideos.add(videoName);
                            progressCounter.incrementAndGet();
                            callback.onConversionSuccess(videoName, outputPath);
                        }

                        @Override
                        public void onConversionFailed(String videoName, String error) {
                            // Failures are counted too, and each task reports exactly one success
                            // or failure, so the counter reaches the list size once every task has
                            // ended.
                            processedVideos.add(videoName);
                            progressCounter.incrementAndGet();
                            // 失败时也通知进度更新
                            callback.onConversionFailed(videoName, error);
                        }

                        @Override
                        public void onConversionFinished() {}

                        @Override
                        public void onLog(String message) {
                            callback.onLog(message);
                        }
                    });
        }
    }

    // 辅助方法
    private static void updateTimeRangeText(TextView textView, float start, float end) {
        // Start 2 and end 5.5 display as "2.0s - 5.5s (3.5s)", with the decimal separator taken
        // from the default locale.
        String rangeText = String.format(Locale.getDefault(),
                "%.1fs - %.1fs (%.1fs)", start, end, end - start);
        textView.setText(rangeText);
    }

    /**
     * Returns null when the query yields no cursor or no row, or when the query throws.
     * try-with-resources closes the cursor on every path.
     */
    private static String getRealPathFromUri(Context context, Uri uri) {
        String path = null;
        String[] projection = {MediaStore.Video.Media.DATA};
        try {
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "\u83b7\u53d6\u771f\u5b9e\u8def\u5f84\u9519\u8bef", e);
        }
        return path;
    }

    private static String formatFileSize(long size) {
        if (size <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the floor of log base 1024 of the size. For example, 1536 gives 1.06,
        // which floors to 1, printed as "1.5 KB", and 1023 gives 0, printed as "1023.0 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return String.format(Locale.getDefault(), "%.1f %s",
                size / Math.pow(1024, digitGroups), units[digitGroups]);
    }
}
