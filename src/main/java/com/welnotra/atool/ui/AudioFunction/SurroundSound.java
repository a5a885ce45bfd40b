/*
 * Turns one audio file, or a list processed one at a time, into a new file with a chosen channel
 * layout by building an FFmpeg argument list and running it through FFmpegKit.
 * executeSurroundSound builds the output name and arguments on a shared single-thread executor,
 * starts FFmpeg asynchronously, and reports through OnSurroundSoundListener, posting its callbacks
 * to the main looper. After FFmpeg reports success, the output file is checked 800 ms later before
 * success is reported, and failures go through handleFileError. batchSurroundSound calls
 * executeSurroundSound for one file at a time, blocking its own thread on a latch until that
 * file's onSuccess or onError arrives. The switch helpers map the LAYOUT_ constants to pan
 * filters, channel counts and display text.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 专业环绕声处理器 - 支持多种声道布局的环绕声处理
 * 输出到ATool项目文件夹
 * 重命名输出文件，避免覆盖
 */
public class SurroundSound {
    private static final String TAG = "SurroundSound";
    /**
     * Shared by every executeSurroundSound call. It only builds the command and starts FFmpeg
     * asynchronously, so the thread is freed before encoding ends. Because the field is final,
     * shutdown() cannot be undone: after it, execute throws RejectedExecutionException.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    // 声道布局常量
    public static final int LAYOUT_MONO = 0;        // 单声道
    public static final int LAYOUT_STEREO = 1;      // 立体声（2.0）
    public static final int LAYOUT_2POINT1 = 2;     // 2.1环绕声
    public static final int LAYOUT_3POINT0 = 3;     // 3.0环绕声
    public static final int LAYOUT_3POINT1 = 4;     // 3.1环绕声
    public static final int LAYOUT_5POINT1 = 5;     // 5.1环绕声
    public static final int LAYOUT_7POINT1 = 6;     // 7.1环绕声
    /**
     * isLayoutSupported accepts exactly the range LAYOUT_MONO..LAYOUT_ALTERNATING. A new layout
     * has to keep that range contiguous and be added to each switch below; otherwise unknown
     * values fall to the default branches, which treat them as stereo.
     */
    public static final int LAYOUT_ALTERNATING = 7; // 左右声道交替切换效果

    /**
     * Callbacks from executeSurroundSound arrive on the main thread. onProgress and onAllComplete
     * are called only by batchSurroundSound, and in single-file mode they never fire.
     */
    public interface OnSurroundSoundListener {
        void onSuccess(String outputFilePath);
        void onError(String inputFilePath, String errorMsg);
        void onProgress(String filePath, int processedCount, int total);
        void onLog(String log);
        void onAllComplete();
    }

    /**
     * 环绕声处理方法
     * @param context 应用程序context，用于媒体扫描
     * @param inputFilePath 输入文件路径（不能为空）
     * @param channelLayout 目标声道布局
     * @param bitrate 目标码率（null表示自动选择码率）
     * @param sampleRate 目标采样率（null表示自动选择采样率）
     * @param listener 处理回调监听器
     */
    public static void executeSurroundSound(Context context, String inputFilePath,
                                            int channelLayout, String bitrate, String sampleRate,
                                            OnSurroundSoundListener listener) {
        // The caller returns at once. All file naming, probing and command building happen on the
        // executor thread.
        executorService.execute(() -> {
            // 获取项目目录
            String projectDir = GetProjectCatalogue.getProjectDirectory();

            // 创建项目目录
            File projectDirFile = new File(projectDir);
            // mkdirs also creates any missing parent folders of the project directory.
            if (!projectDirFile.exists()) {
                projectDirFile.mkdirs();
            }

            // 获取输入文件信息
            File inputFile = new File(inputFilePath);
            String inputFileName = inputFile.getName();
            // The name must contain a dot, or lastIndexOf returns -1 and substring throws.
            // "a.b.flac" splits into "a.b" and ".flac", because the last dot wins.
            String fileNameWithoutExt = inputFileName.substring(0, inputFileName.lastIndexOf('.'));
            String fileExtension = inputFileName.substring(inputFileName.lastIndexOf('.'));

            // 生成时间戳（精确到秒）
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            // The timestamp only has one-second resolution, so the 8-character UUID prefix below
            // keeps two runs in the same second from producing the same name.
            String dateTime = dateFormat.format(new Date());

            // 生成唯一后缀（随机数）
            String uniqueSuffix = UUID.randomUUID().toString().substring(0, 8);

            // 获取声道布局名称
            String layoutName = getLayoutName(channelLayout);
            // This count drives -ac, the automatic bitrate and the quality text. LAYOUT_2POINT1
            // and LAYOUT_3POINT0 both give 3.
            int channelCount = getChannelCount(channelLayout);

            // 根据源文件格式决定输出格式（尽可能保持高质量）
            String outputExtension = getHighestQualityFormat(fileExtension, channelCount);

            // 生成输出文件名：原文件名_layoutName_年月日_时分秒_UUID
            String outputFileName = fileNameWithoutExt + "_" + layoutName + "_" + dateTime + "_" + uniqueSuffix + outputExtension;

            // 输出文件路径
            File outputFile = new File(projectDirFile, outputFileName);

            // 构建FFmpeg命令 - 使用高质量设置
            List<String> args = new ArrayList<>();
            // -i and its path must come before any output option, because FFmpeg applies options
            // to the next file named after them.
            args.add("-i");
            args.add(inputFilePath);

            // 使用高质量声道映射滤镜
            String filterComplex = buildHighQualityChannelFilter(channelLayout, channelCount);
            // LAYOUT_STEREO and unknown layouts get null here, so no -af is added and only -ac
            // below sets the channel count.
            if (filterComplex != null) {
                args.add("-af");
                args.add(filterComplex);
                new Handler(Looper.getMainLooper()).post(() ->
                        listener.onLog("高质量声道滤镜: " + getFilterDescription(channelLayout)));
            }

            // 设置输出声道数
            args.add("-ac");
            // -ac must match the pan layout; for example, 5.1 gives 6, so FFmpeg does not have to
            // remix the filter output again.
            args.add(String.valueOf(channelCount));

            // 采样率处理 - 保持原始采样率或提供高质量选项
            if (sampleRate != null && !sampleRate.isEmpty() && !sampleRate.equals("original")) {
                args.add("-ar");
                args.add(sampleRate);
                new Handler(Looper.getMainLooper()).post(() ->
                        listener.onLog("采样率: " + sampleRate + "Hz (高质量)"));
            } else {
                // 智能选择采样率，避免降低原始质量
                String optimalSampleRate = "original".equals(sampleRate) ? "original" : getOptimalSampleRate(inputFilePath);
                if (!optimalSampleRate.equals("original")) {
                    args.add("-ar");
                    args.add(optimalSampleRate);
                    new Handler(Looper.getMainLooper()).post(() ->
                            listener.onLog("采样率: " + optimalSampleRate + "Hz (自动优化)"));
                } else {
                    new Handler(Looper.getMainLooper()).post(() ->
                            listener.onLog("采样率: 保持原始高质量"));
                }
            }

            // 音频编码器设置 - 使用高质量编码器
            StringBuilder codecBuilder = new StringBuilder();
            setupHighQualityAudioCodec(codecBuilder, outputExtension, channelCount, channelLayout);
            // parseArguments splits the space-separated string into separate tokens. The leading
            // space that every builder string starts with produces no empty argument.
            args.addAll(Arrays.asList(FFmpegKitConfig.parseArguments(codecBuilder.toString())));

            // 比特率处理 - 动态优化或使用用户设置
            if (bitrate != null && !bitrate.isEmpty() && !bitrate.equals("original")) {
                args.add("-b:a");
                args.add(bitrate);
                new Handler(Looper.getMainLooper()).post(() ->
                        listener.onLog("比特率: " + bitrate + " (高质量)"));
            } else {
                // Example: a 6-channel job with a .mp3 output would get "768k", but with the .wav
                // extension this returns "0".
                String optimalBitrate = getOptimalBitrate(channelCount, outputExtension);
                args.add("-b:a");
                args.add(optimalBitrate);
                new Handler(Looper.getMainLooper()).post(() ->
                        listener.onLog("比特率: " + optimalBitrate + " (自动优化)"));
            }

            // 增强的音质优化参数
            StringBuilder enhancementBuilder = new StringBuilder();
            // Appended after the codec and bitrate, so these options apply to the same output
            // file.
            addQualityEnhancementParams(enhancementBuilder, outputExtension);
            args.addAll(Arrays.asList(FFmpegKitConfig.parseArguments(enhancementBuilder.toString())));

            // -y lets FFmpeg overwrite without prompting. The output path must be the last
            // argument because it names the file that the preceding options configure.
            args.add("-y");
            args.add(outputFile.getAbsolutePath());

            String[] commandArgs = args.toArray(new String[0]);
            // The joined string is for logcat only. FFmpeg receives the array, so paths with
            // spaces stay single arguments.
            Log.d(TAG, "FFmpeg高质量命令: " + TextUtils.join(" ", commandArgs));

            // 开始处理
            new Handler(Looper.getMainLooper()).post(() -> {
                // All setup lines reach the listener as one main-thread batch after the option
                // logs posted above.
                listener.onLog("开始高质量处理: " + inputFileName);
                listener.onLog("声道布局: " + layoutName + " (" + channelCount + "声道)");
                listener.onLog("输出格式: " + outputExtension.toUpperCase() + " (最高质量)");
                listener.onLog("环绕配置: " + getChannelPositions(channelLayout));
                listener.onLog("音质模式: 高质量环绕声增强");
                listener.onLog("输出目录: " + projectDir);
            });

            // 执行FFmpeg命令（添加日志回调以监控处理）
            FFmpegKitConfig.enableLogCallback(log -> {
                // The callback is set library-wide on FFmpegKitConfig, not on this session. Each
                // call to this method replaces it, and output from any session running at that
                // time goes to the listener registered last.
                String message = log.getMessage();
                if (message != null && !message.trim().isEmpty()) {
                    // Every line goes to logcat. Only lines containing one of the keywords below
                    // are forwarded to the listener.
                    Log.d(TAG, "FFmpeg日志: " + message);
                    // 只显示关键信息避免刷屏
                    if (message.contains("channel") || message.contains("layout") ||
                            message.contains("Stream mapping") || message.contains("Output") ||
                            message.contains("Duration") || message.contains("Audio:") ||
                            message.contains("pan") || message.contains("filter") ||
                            message.contains("bitrate") || message.contains("sample") ||
                            message.contains("Hz")) {
                        new Handler(Looper.getMainLooper()).post(() ->
                                listener.onLog("FFmpeg: " + message.trim()));
                    }
                }
            });

            // The completion callback runs off the main thread, which is why each listener call
            // inside it is posted to the main looper.
            FFmpegKit.executeWithArgumentsAsync(commandArgs, new FFmpegSessionCompleteCallback() {
                @Override
                public void apply(FFmpegSession session) {
                    ReturnCode returnCode = session.getReturnCode();

                    if (ReturnCode.isSuccess(returnCode)) {
                        // 状态监测：800ms延迟后检查文件
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // The check runs 800 ms after FFmpeg reports success. An existing but
                            // empty file counts as a failure.
                            if (outputFile.exists() && outputFile.length() > 0) {
                                Log.i(TAG, "高质量立体声环绕处理成功: " + outputFile.getAbsolutePath());

                                new Handler(Looper.getMainLooper()).post(() -> {
                                    listener.onLog("高质量处理成功: " + outputFile.getName());
                                    listener.onLog("文件大小: " + formatFileSize(outputFile.length()));
                                    listener.onLog("声道配置: " + getLayoutDescription(channelLayout));
                                    listener.onLog("环绕效果: " + getSurroundEffectDescription(channelLayout));
                                    listener.onLog("音质等级: " + getQualityLevel(outputExtension, channelCount));
                                    listener.onLog("动态范围: 增强型多声道空间音频");
                                });

                                // 通知媒体库
                                Notice.notifyNewAudio(context, outputFile);
                                // This runs inside the delayed main-thread runnable, so onSuccess
                                // is reached on the main thread after the log batch above has been
                                // queued.
                                listener.onSuccess(outputFile.getAbsolutePath());
                            } else {
                                // 文件检查失败，可能是重命名后文件名不同，重新扫描目录
                                File[] files = projectDirFile.listFiles();
                                // Fallback: search the project directory for any file whose name
                                // carries this run's layout name, base name and UUID suffix.
                                boolean fileFound = false;
                                if (files != null) {
                                    for (File file : files) {
                                        // All three substrings must match, and the first match in
                                        // listFiles order is reported and ends the loop.
                                        if (file.getName().contains(layoutName) &&
                                                file.getName().contains(fileNameWithoutExt) &&
                                                file.getName().contains(uniqueSuffix)) {
                                            Log.i(TAG, "找到重命名后的高质量文件: " + file.getAbsolutePath());
                                            fileFound = true;

                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                listener.onLog("高质量处理成功（文件已重命名）");
                                                listener.onLog("环绕效果: " + getSurroundEffectDescription(channelLayout));
                                                listener.onLog("音质等级: 专业级环绕声");
                                            });
                                            Notice.notifyNewAudio(context, file);
                                            listener.onSuccess(file.getAbsolutePath());
                                            break;
                                        }
                                    }
                                }
                                // Reached when no file matched or listFiles returned null because
                                // the directory could not be read.
                                if (!fileFound) {
                                    handleFileError(context, outputFile, inputFilePath, listener, "高质量文件创建失败");
                                }
                            }
                        }, 800);
                    } else {
                        // 处理失败
                        String errorMessage = getExtendedErrorMessage(session, returnCode, channelLayout);
                        // errorMessage is either a short category text or the raw FFmpeg output;
                        // see getExtendedErrorMessage.
                        Log.e(TAG, "高质量立体声环绕处理失败: " + errorMessage);
                        handleFileError(context, outputFile, inputFilePath, listener, errorMessage);
                    }
                }
            });
        });
    }

    /**
     * 构建高质量声道映射滤镜
     */
    private static String buildHighQualityChannelFilter(int channelLayout, int channelCount) {
        // Each case returns an FFmpeg pan expression that builds the target channels from the
        // source front-left and front-right channels. channelCount is not read.
        switch (channelLayout) {
            case LAYOUT_MONO:
                // Averages the two sides. For example, FL=0.4 and FR=0.2 give c0=0.3.
                return "pan=mono|c0=0.5*FL+0.5*FR";

            case LAYOUT_STEREO:
                return null; // 立体声不需要额外滤镜

            case LAYOUT_2POINT1:
                // The LFE channel gets the average of both sides, while FL and FR pass through
                // unchanged.
                return "pan=2.1|FL=FL|FR=FR|LFE=0.5*FL+0.5*FR";

            case LAYOUT_3POINT0:
                // FC gets 0.7 of each side, so equal inputs of 0.5 give a centre level of 0.7,
                // louder than either side.
                return "pan=3.0|FL=FL|FR=FR|FC=0.7*FL+0.7*FR";

            case LAYOUT_3POINT1:
                return "pan=3.1|FL=FL|FR=FR|FC=0.7*FL+0.7*FR|LFE=0.6*FL+0.6*FR";

            // BL and BR each copy only their own side at 0.7. FL and FR each keep 0.9 of their own
            // side plus 0.1 of the other.
            case LAYOUT_5POINT1:
                // 高质量5.1声道映射，增强环绕效果
                return "pan=5.1|FL=0.9*FL+0.1*FR|FR=0.1*FL+0.9*FR|FC=0.8*FL+0.8*FR|LFE=0.5*FL+0.5*FR|BL=0.7*FL|BR=0.7*FR";

            // The side pair mixes 0.6 own plus 0.3 opposite, and the back pair 0.4 own plus 0.2
            // opposite, so level falls toward the rear.
            case LAYOUT_7POINT1:
                // 高质量7.1声道映射，增强环绕效果
                return "pan=7.1|FL=0.9*FL+0.05*FR|FR=0.05*FL+0.9*FR|FC=0.8*FL+0.8*FR|LFE=0.5*FL+0.5*FR|SL=0.6*FL+0.3*FR|SR=0.3*FL+0.6*FR|BL=0.4*FL+0.2*FR|BR=0.2*FL+0.4*FR";

            // adelay delays the first output channel 500 ms and the second 1500 ms. aecho then
            // adds an echo with 0.8 in and out gain, a 200 ms delay and 0.3 decay.
            case LAYOUT_ALTERNATING:
                // 高质量左右声道交替效果滤镜（延迟+回声）
                return "pan=stereo|FL='0.6*FC+0.7*FL+0.3*FR'|FR='0.6*FC+0.3*FL+0.7*FR',adelay=500|1500,aecho=0.8:0.8:200:0.3";

            // A null result tells executeSurroundSound to add no -af option.
            default:
                return null;
        }
    }

    /**
     * 设置高质量音频编解码器参数
     */
    private static void setupHighQualityAudioCodec(StringBuilder commandBuilder, String inputExtension,
                                                   int channelCount, int channelLayout) {
        // 根据输出格式选择最佳编解码器
        if (inputExtension.equalsIgnoreCase(".mp3")) {
            // The inputExtension parameter receives the output extension from
            // executeSurroundSound, so with WAV output only the .wav branch runs. -q:a 0 requests
            // the highest LAME VBR quality.
            commandBuilder.append(" -c:a libmp3lame");

            // 使用可变比特率编码提升质量
            commandBuilder.append(" -q:a 0");

            commandBuilder.append(" -joint_stereo 1");

        } else if (inputExtension.equalsIgnoreCase(".flac")) {
            commandBuilder.append(" -c:a flac");

            // 压缩等级0
            commandBuilder.append(" -compression_level 0");

        } else if (inputExtension.equalsIgnoreCase(".wav")) {
            // 使用32位浮点PCM格式，这是WAV容器支持的高质量格式
            commandBuilder.append(" -c:a pcm_f32le");

            new Handler(Looper.getMainLooper()).post(() ->
                    Log.d(TAG, "使用32位浮点WAV格式保持母带级质量"));

        } else if (inputExtension.equalsIgnoreCase(".m4a") || inputExtension.equalsIgnoreCase(".aac")) {
            // Shared by .m4a and .aac, adding the HE-AAC v2 profile and a 20000 Hz cutoff.
            commandBuilder.append(" -c:a aac");

            // 使用HE-AAC v2配置
            commandBuilder.append(" -profile:a aac_he_v2");

            // 截止频率20kHz
            commandBuilder.append(" -cutoff 20000");

        } else {
            // 对于其他格式，使用copy以保持原始质量
            commandBuilder.append(" -c:a copy");
        }
    }

    /**
     * 获取最高质量的输出格式
     */
    private static String getHighestQualityFormat(String originalExtension, int channelCount) {
        // 无损格式
        if (originalExtension.equalsIgnoreCase(".wav") ||
                originalExtension.equalsIgnoreCase(".flac") ||
                originalExtension.equalsIgnoreCase(".aif") ||
                originalExtension.equalsIgnoreCase(".aiff")) {
            // 统一使用WAV格式

            return ".wav";
        }

        // 有损格式
        if (originalExtension.equalsIgnoreCase(".mp3") ||
                originalExtension.equalsIgnoreCase(".m4a") ||
                originalExtension.equalsIgnoreCase(".aac") ||
                originalExtension.equalsIgnoreCase(".ogg")) {
            // 统一使用WAV格式输出

            return ".wav";
        }

        // 默认使用WAV格式以保持最高质量
        return ".wav";
    }

    /**
     * 获取最优采样率（避免降低原始质量）
     */
    private static String getOptimalSampleRate(String inputFilePath) {
        // A guess based on size and name only; the file's real sample rate is never read.
        try {
            File inputFile = new File(inputFilePath);
            if (inputFile.exists()) {
                // 简单推测：大文件可能是高质量音源
                long fileSize = inputFile.length();
                // Lower-cased, so names such as "Master" or "HI-RES" also match.
                String fileName = inputFile.getName().toLowerCase();

                // 如果是高质量格式或大文件，保持高采样率
                if (fileSize > 100 * 1024 * 1024 || // 100MB以上
                        fileName.contains("master") || fileName.contains("母带") ||
                        fileName.contains("hi-res") || fileName.contains("192")) {
                    // For example, a 120 MB file, or any file with "192" in its name, gives
                    // 192000, a 60 MB file gives 96000, and a 10 MB file gives 48000.
                    return "192000"; // 192kHz母带级
                } else if (fileSize > 50 * 1024 * 1024) { // 50MB以上
                    return "96000"; // 96kHz高质量
                }
            }
        } catch (Exception e) {
            // Any exception falls through to the 48000 default.
            Log.e(TAG, "获取最优采样率失败: " + e.getMessage());
        }

        // 默认使用48kHz（专业音频标准）
        return "48000";
    }

    /**
     * 获取最优比特率
     */
    private static String getOptimalBitrate(int channelCount, String outputFormat) {
        // 无损格式不需要比特率
        if (outputFormat.equalsIgnoreCase(".wav") ||
                outputFormat.equalsIgnoreCase(".flac")) {
            // "0" is returned for .wav and .flac. For other formats, the thresholds below assign
            // 320k up to 2 channels, 512k up to 4, 768k up to 6 and 1024k above.
            return "0"; // 0表示无损
        }

        // 根据声道数设置比特率（提升音质）
        if (channelCount <= 2) {
            // 立体声：使用320kbps
            return "320k";
        } else if (channelCount <= 4) {
            // 2.1, 3.0, 3.1：使用512kbps
            return "512k";
        } else if (channelCount <= 6) {
            // 5.1环绕声：使用768kbps
            return "768k";
        } else {
            // 7.1环绕声：使用1024kbps
            return "1024k";
        }
    }

    /**
     * 添加高质量音质优化参数
     */
    private static void addQualityEnhancementParams(StringBuilder commandBuilder, String outputExtension) {
        // 使用高质量重采样器
        if (!outputExtension.equalsIgnoreCase(".wav")) {
            // Skipped for .wav, so WAV output gets no soxr resampler option. The two options below
            // are appended for every format.
            commandBuilder.append(" -af aresample=resampler=soxr:precision=28");
        }

        // 使用更高的音频质量级别
        commandBuilder.append(" -application audio");

        // 生成时间戳
        commandBuilder.append(" -fflags +genpts");
    }

    /**
     * 获取质量等级描述
     */
    private static String getQualityLevel(String outputFormat, int channelCount) {
        // For WAV, the text depends only on whether there are more than two channels.
        StringBuilder quality = new StringBuilder();

        if (outputFormat.equalsIgnoreCase(".wav")) {
            if (channelCount > 2) {
                quality.append("母带级多声道WAV (32位浮点)");
            } else {
                quality.append("母带级立体声WAV (32位浮点)");
            }
        } else if (outputFormat.equalsIgnoreCase(".flac")) {
            quality.append("无损FLAC (最高质量)");
        } else {
            quality.append("高质量编码");
        }

        return quality.toString();
    }

    /**
     * 获取声道位置描述
     */
    private static String getChannelPositions(int channelLayout) {
        // Display text only; nothing here affects the FFmpeg command.
        switch (channelLayout) {
            case LAYOUT_MONO:
                return "中央声道 (高质量单声道)";
            case LAYOUT_STEREO:
                return "左前 + 右前 (增强立体声)";
            case LAYOUT_2POINT1:
                return "左前 + 右前 + 低音炮 (2.1环绕)";
            case LAYOUT_3POINT0:
                return "左前 + 右前 + 中置 (3.0环绕)";
            case LAYOUT_3POINT1:
                return "左前 + 右前 + 中置 + 低音炮 (3.1环绕)";
            case LAYOUT_5POINT1:
                return "左前 + 右前 + 中置 + 低音炮 + 左环绕 + 右环绕 (5.1环绕)";
            case LAYOUT_7POINT1:
                return "左前 + 右前 + 中置 + 低音炮 + 左环绕 + 右环绕 + 左后 + 右后 (7.1环绕)";
            case LAYOUT_ALTERNATING:
                return "左右声道高质量交替效果";
            default:
                return "增强立体声布局";
        }
    }

    /**
     * 获取环绕效果描述
     */
    private static String getSurroundEffectDescription(int channelLayout) {
        // Layouts 2.1, 3.0 and 3.1 have no case and use the default text.
        switch (channelLayout) {
            case LAYOUT_MONO:
                return "高质量单声道集中效果";
            case LAYOUT_STEREO:
                return "增强立体声分离效果";
            case LAYOUT_5POINT1:
                return "5.1高质量环绕沉浸效果";
            case LAYOUT_7POINT1:
                return "7.1全景环绕影院效果";
            case LAYOUT_ALTERNATING:
                return "动态左右交替环绕效果";
            default:
                return "高质量环绕效果";
        }
    }

    /**
     * 获取滤镜描述
     */
    private static String getFilterDescription(int channelLayout) {
        // Used only for the log line added when a pan filter is present.
        switch (channelLayout) {
            case LAYOUT_5POINT1:
                return "5.1声道高质量环绕映射";
            case LAYOUT_7POINT1:
                return "7.1声道影院级环绕映射";
            case LAYOUT_ALTERNATING:
                return "高质量动态交替效果";
            default:
                return "高质量声道映射";
        }
    }

    /**
     * 批量处理多个文件
     */
    public static void batchSurroundSound(Context context, List<String> filePaths, int[] channelLayouts,
                                          String[] bitrates, String[] sampleRates,
                                          OnSurroundSoundListener listener) {
        // An empty or null list is reported with onLog on the caller's thread and returns without
        // onAllComplete.
        if (filePaths == null || filePaths.isEmpty()) {
            listener.onLog("错误: 没有选择任何文件");
            return;
        }

        final int totalFiles = filePaths.size();
        // Each batch gets its own executor, shut down at the end of the run. Waiting on the latch
        // here therefore does not block the shared executor that runs executeSurroundSound.
        ExecutorService batchExecutor = Executors.newSingleThreadExecutor();

        batchExecutor.execute(() -> {
            // The atomics are updated from single-file callbacks on the main thread and read for
            // the final summary.
            AtomicInteger processedCount = new AtomicInteger(0);
            AtomicInteger successCount = new AtomicInteger(0);
            String projectDir = GetProjectCatalogue.getProjectDirectory();

            new Handler(Looper.getMainLooper()).post(() -> {
                listener.onLog("开始高质量批量处理 " + totalFiles + " 个文件");
                listener.onLog("输出目录: " + projectDir);
                listener.onLog("处理模式: 音质优先 - 最高质量环绕声");
            });

            for (int i = 0; i < totalFiles; i++) {
                final int index = i;
                String filePath = filePaths.get(i);
                // Arrays shorter than the list, or null arrays, give defaults per index:
                // LAYOUT_STEREO, and null for bitrate and sample rate, which selects the automatic
                // values.
                int channelLayout = (channelLayouts != null && i < channelLayouts.length) ?
                        channelLayouts[i] : LAYOUT_STEREO;
                String bitrate = (bitrates != null && i < bitrates.length) ? bitrates[i] : null;
                String sampleRate = (sampleRates != null && i < sampleRates.length) ? sampleRates[i] : null;

                // Counted down exactly once by onSuccess or onError, which lets the loop start the
                // next file only after the current one finishes.
                CountDownLatch latch = new CountDownLatch(1);
                final boolean[] processComplete = {false};

                new Handler(Looper.getMainLooper()).post(() ->
                        listener.onLog("高质量处理文件 " + (index + 1) + "/" + totalFiles + ": " +
                                new File(filePath).getName()));

                // Wraps the caller's listener so that each message carries a "file i/total" prefix
                // and progress counts across the whole batch.
                OnSurroundSoundListener singleFileListener = new OnSurroundSoundListener() {
                    @Override
                    public void onSuccess(String outputFilePath) {
                        // processedCount includes failures, while successCount counts only this
                        // branch. With 3 files where the second fails, progress goes 1/3, 2/3, 3/3
                        // and successCount ends at 2.
                        processedCount.incrementAndGet();
                        successCount.incrementAndGet();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            listener.onProgress(outputFilePath, processedCount.get(), totalFiles);
                            listener.onLog("文件 " + (index + 1) + "/" + totalFiles + " 高质量处理成功");
                            listener.onSuccess(outputFilePath);
                        });
                        processComplete[0] = true;
                        latch.countDown();
                    }

                    @Override
                    public void onError(String inputFilePath, String errorMsg) {
                        // A failed file reaches the outer listener only as a log line and
                        // onProgress; its onError is not called in batch mode.
                        processedCount.incrementAndGet();
                        new Handler(Looper.getMainLooper()).post(() -> {
                            listener.onLog("文件 " + (index + 1) + "/" + totalFiles + " 处理失败: " + errorMsg);
                            listener.onProgress(inputFilePath, processedCount.get(), totalFiles);
                        });
                        processComplete[0] = true;
                        latch.countDown();
                    }

                    @Override
                    public void onProgress(String filePath, int successCount, int totalCount) {
                        // 单个文件进度由总进度处理
                    }

                    // Forwards single-file log lines with the file-position prefix.
                    @Override
                    public void onLog(String log) {
                        // 日志消息转发到主监听器
                        new Handler(Looper.getMainLooper()).post(() ->
                                listener.onLog("文件 " + (index + 1) + "/" + totalFiles + ": " + log));
                    }

                    @Override
                    public void onAllComplete() {
                        // 批量处理中不需要单个文件的完成回调
                    }
                };

                // 执行高质量处理
                executeSurroundSound(context, filePath, channelLayout, bitrate, sampleRate, singleFileListener);

                // 等待完成并稍作延迟
                try {
                    // Blocks the batch thread until the current file finishes, then pauses 300 ms
                    // before the next one starts.
                    latch.await();
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // The interrupt status is restored and the remaining files are skipped, but
                    // the summary below still runs and compares against the full totalFiles.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // The summary picks all, partial or none by comparing successCount with totalFiles,
            // then calls onAllComplete once.
            new Handler(Looper.getMainLooper()).post(() -> {
                listener.onLog("所有文件高质量处理完成");
                if (successCount.get() == totalFiles) {
                    listener.onLog("所有文件高质量处理成功 (" + successCount.get() + "/" + totalFiles + ")");
                } else if (successCount.get() > 0) {
                    listener.onLog("部分文件高质量处理成功 (" + successCount.get() + "/" + totalFiles + ")");
                } else {
                    listener.onLog("所有文件处理失败 (0/" + totalFiles + ")");
                }
                listener.onAllComplete();
            });

            // Called from the batch thread itself; shutdown lets this running task finish.
            batchExecutor.shutdown();
        });
    }

    /**
     * 处理0字节文件
     */
    private static void handleFileError(Context context, File outputFile,
                                        String inputFilePath,
                                        OnSurroundSoundListener listener,
                                        String errorMessage) {
        // Hands the output file to ZeroKBFileHandler, which may delete it. Only the deleted and
        // not-exists outcomes are forwarded as log lines.
        ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outputFile,
                new ZeroKBFileHandler.ZeroKBFileListener() {
                    @Override
                    public void onZeroKBFileDeleted(File file, boolean deleted, String message) {
                        new Handler(Looper.getMainLooper()).post(() -> listener.onLog(message));
                    }

                    @Override
                    public void onValidFile(File file) {
                        // 空实现
                    }

                    @Override
                    public void onFileNotExists(File file) {
                        new Handler(Looper.getMainLooper()).post(() ->
                                listener.onLog("文件不存在: " + (file != null ? file.getName() : "null")));
                    }

                    @Override
                    public void onBatchComplete(int totalCount, int deletedCount, int validCount) {
                        // 空实现
                    }
                });

        // onError is posted whatever the zero-byte check finds, with the same message that is
        // logged.
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onLog("高质量处理失败: " + errorMessage);
            listener.onError(inputFilePath, errorMessage);
        });
    }

    /**
     * 获取扩展错误信息
     */
    private static String getExtendedErrorMessage(FFmpegSession session,
                                                  ReturnCode returnCode, int channelLayout) {
        // Source order: the fail stack trace first, then the session output, then the bare return
        // code.
        String errorLog = "";
        if (session.getFailStackTrace() != null) {
            errorLog = session.getFailStackTrace();
        } else if (session.getOutput() != null) {
            errorLog = session.getOutput();
        } else {
            errorLog = "FFmpeg返回代码: " + (returnCode != null ? returnCode.getValue() : "null");
        }

        // 分析常见错误
        if (errorLog.contains("channel") || errorLog.contains("layout") ||
                errorLog.contains("Invalid argument")) {
            // The checks run in order, so a log containing both "channel" and "Permission" gives
            // the channel message. A log matching no keyword is returned unchanged.
            return "声道扩展失败：尝试使用兼容模式";
        } else if (errorLog.contains("not supported") || errorLog.contains("unsupported")) {
            return "编码器不支持扩展声道配置";
        } else if (errorLog.contains("Permission")) {
            return "文件权限错误：请检查存储权限";
        } else if (errorLog.contains("pan") || errorLog.contains("filter")) {
            return "声道滤镜配置错误：调整混音参数";
        }

        return errorLog;
    }

    /**
     * 格式化文件大小
     */
    private static String formatFileSize(long size) {
        // Zero or negative sizes return early, because log10 of 0 is negative infinity.
        if (size <= 0) return "0 B";
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the power of 1024 below the size. For example, 1536 bytes gives 1, so the
        // result is "1.5 KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return String.format(Locale.getDefault(), "%.1f %s",
                size / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    /**
     * 获取声道数
     */
    private static int getChannelCount(int channelLayout) {
        // Unknown layouts count as 2 channels, matching the stereo default of the other switches.
        switch (channelLayout) {
            case LAYOUT_MONO: return 1;
            case LAYOUT_STEREO: return 2;
            case LAYOUT_2POINT1: return 3;
            case LAYOUT_3POINT0: return 3;
            case LAYOUT_3POINT1: return 4;
            case LAYOUT_5POINT1: return 6;
            case LAYOUT_7POINT1: return 8;
            case LAYOUT_ALTERNATING: return 2; // 交替效果是立体声
            default: return 2;
        }
    }

    /**
     * 获取声道布局名称
     */
    private static String getLayoutName(int channelLayout) {
        // The result is part of the output file name and is used again in the fallback file
        // search, so changing a name also changes both.
        switch (channelLayout) {
            case LAYOUT_MONO: return "单声道";
            case LAYOUT_STEREO: return "立体声";
            case LAYOUT_2POINT1: return "2.1环绕";
            case LAYOUT_3POINT0: return "3.0环绕";
            case LAYOUT_3POINT1: return "3.1环绕";
            case LAYOUT_5POINT1: return "5.1环绕";
            case LAYOUT_7POINT1: return "7.1环绕";
            case LAYOUT_ALTERNATING: return "交替立体声";
            default: return "立体声";
        }
    }

    /**
     * 获取声道布局描述
     */
    private static String getLayoutDescription(int channelLayout) {
        // Shown in the success log after the output file has been confirmed.
        switch (channelLayout) {
            case LAYOUT_MONO: return "单声道 (1.0)";
            case LAYOUT_STEREO: return "立体声 (2.0)";
            case LAYOUT_2POINT1: return "2.1环绕声 (左+右+低音)";
            case LAYOUT_3POINT0: return "3.0环绕声 (左+右+中置)";
            case LAYOUT_3POINT1: return "3.1环绕声 (左+右+中置+低音)";
            case LAYOUT_5POINT1: return "5.1环绕声 (左+右+中置+低音+左环绕+右环绕)";
            case LAYOUT_7POINT1: return "7.1环绕声 (左+右+中置+低音+左环绕+右环绕+左后+右后)";
            case LAYOUT_ALTERNATING: return "交替立体声 (左右声道交替切换效果)";
            default: return "立体声 (2.0)";
        }
    }

    /**
     * 获取推荐的比特率
     */
    public static String[] getRecommendedBitrates(int channelLayout) {
        // Buckets by channel count. For example, 3.1 has 4 channels, so it gets the 512k list, and
        // 7.1 has 8, so it gets the 768k list.
        int channelCount = getChannelCount(channelLayout);

        // 高质量比特率设置
        if (channelCount <= 2) {
            // 立体声：320kbps起
            return new String[]{"320k", "512k", "768k", "1024k"};
        } else if (channelCount <= 6) {
            // 3至6声道：512kbps起
            return new String[]{"512k", "768k", "1024k", "1536k"};
        } else {
            // 7.1环绕声：768kbps起
            return new String[]{"768k", "1024k", "1536k", "2048k"};
        }
    }

    /**
     * 检查文件是否支持
     */
    public static boolean isFileSupported(String filePath) {
        if (filePath == null) return false;
        // The extension is taken from the last dot anywhere in the path. A path such as
        // "/a.dir/file" yields "/file", which does not match.
        int dotIndex = filePath.lastIndexOf('.');
        // 没有扩展名的文件不支持
        if (dotIndex < 0) return false;
        // The extension is lower-cased, so ".MP3" and ".Flac" are accepted.
        String ext = filePath.substring(dotIndex).toLowerCase();
        return ext.equals(".mp3") || ext.equals(".flac") || ext.equals(".wav") ||
                ext.equals(".m4a") || ext.equals(".aac") || ext.equals(".ogg") ||
                ext.equals(".amr") || ext.equals(".wma") || ext.equals(".aif") || ext.equals(".aiff");
    }

    /**
     * 检查声道布局是否支持
     */
    public static boolean isLayoutSupported(int channelLayout) {
        // This relies on the LAYOUT_ constants being contiguous from 0 to 7.
        return channelLayout >= LAYOUT_MONO && channelLayout <= LAYOUT_ALTERNATING;
    }

    /**
     * shutdownNow interrupts the shared executor and drops tasks not yet started. FFmpeg sessions
     * that are already running are not cancelled here.
     */
    public static void shutdown() {
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
    }
}
