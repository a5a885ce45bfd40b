/*
 * Splits a stereo audio file into four stems (drums, bass, other, vocals) with an ONNX model run
 * through ONNX Runtime. A caller calls loadModel, then separate, which copies the Uri content to a
 * cache file, has FFmpeg decode it to 44.1 kHz stereo little-endian float PCM, and feeds it to the
 * model on a background thread in windows of 343980 frames. Each window's four outputs are
 * appended to per-stem raw PCM files, and FFmpeg turns only the selected stems into WAV files. The
 * session is closed when a run ends, so loadModel is needed again before the next separate.
 */
package com.welnotra.atool.AI.VocalSeparation;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Htdemucs 音源分离模型类
 *
 * 高级功能
 * 主要负责：
 *  1. 加载 ONNX 模型
 *  2. 输入音频单次传入
 *  3. 分段处理整首歌
 *  4. HTDemucs 四轨输出
 *  5. 通过 Callback 返回结果或错误
 *  6. 释放模型资源与缓存数据
 */
public class Htdemucs {
    /* =========================
     *        枚举 & 回调
     * ========================= */
    public interface Callback { // 回调
        /**
         * All three methods are called on the worker thread that separate starts, not on the
         * caller's thread, and onProgress fires several times for each segment.
         */
        void onProgress(String msg); // 进度回调
        void onError(String error); // 错误回调
        /**
         * tracks has four slots in drum, bass, other, vocal order, and the slots for unselected
         * tracks are null.
         */
        void onSuccess(File[] tracks); // 成功回调
    }

    /* =========================
     *        常量 & 缓存
     * ========================= */
    private static final String TAG = "Htdemucs";
    /**
     * Only loadModel reads this, through createSession, so the model must already exist at this
     * fixed path on shared storage.
     */
    private static final String MODEL_PATH =
            "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Audio/htdemucs/htdemucs.onnx";
    /**
     * Resolved once when the class is loaded, and the finished WAV files are written here.
     */
    private static final String OUTPUT_DIR = GetProjectCatalogue.getProjectDirectory();
    /**
     * Holds the copied source, the decoded float PCM and the per-stem PCM files; copyUriToCache
     * creates it when it is absent.
     */
    private static final String CACHE_DIR =
            "/storage/emulated/0/welnotra/ATool/Userfile/cache/";

    // 分段滑动相关参数
    private static final int WINDOW_SIZE = 343980;
    private static final int TARGET_SAMPLE_RATE = 44100;
    private static final int TARGET_CHANNELS = 2;

    // 复用缓冲区，预分配避免频繁分配
    private final Context context;
    private String customBaseName;
    private boolean[] selectedTracks; // 0-鼓, 1-贝斯, 2-其他, 3-人声
    /**
     * Planar model input: channel c starts at c * WINDOW_SIZE, so the 687960 floats hold all left
     * frames, then all right frames, and frames past the segment length stay zero.
     */
    private final float[] netInputBuffer = new float[(int)(TARGET_CHANNELS * WINDOW_SIZE)];
    /**
     * Direct little-endian buffer for one full window of interleaved stereo floats (343980 × 2 × 4
     * = 2751840 bytes), matching the f32le bytes FFmpeg writes.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocateDirect(TARGET_CHANNELS * WINDOW_SIZE * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * This view is created once while readBuffer is at position 0, so its absolute index 0 is
     * always the buffer's first float, and each refill of readBuffer shows through it.
     */
    private final FloatBuffer readFloatBuffer = readBuffer.asFloatBuffer();

    private static final String[] SOURCE_NAMES_CN = { "鼓", "贝斯", "其他", "人声" };

    private final Callback callback;

    private OrtEnvironment env; // ONNX Runtime 环境
    private OrtSession session; // ONNX Runtime 会话

    private OrtSession.SessionOptions sessionOptions; // ONNX Runtime 会话选项

    /**
     * Keeps the application context so this object holds no reference to a shorter-lived context;
     * the worker thread uses it for the content resolver and Notice.
     */
    public Htdemucs(Context ctx, Callback cb) {
        this.context = ctx.getApplicationContext();
        callback = cb;
    }

    /* =========================
     *        模型加载
     * ========================= */
    public void loadModel() throws OrtException {
        // The environment and session are created only when missing, so a repeated call before
        // shutdown keeps the existing session.
        if (env == null) env = OrtEnvironment.getEnvironment();

        if (session == null) {
            sessionOptions = new OrtSession.SessionOptions();
            // Full graph optimization with two intra-op threads and one inter-op thread; the two
            // settings below turn off ONNX Runtime's pre-planned memory patterns and pooled CPU
            // arena.
            sessionOptions.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            sessionOptions.setIntraOpNumThreads(2);
            sessionOptions.setInterOpNumThreads(1);

            // 关闭内存优化 & 预分配
            sessionOptions.setMemoryPatternOptimization(false);
            sessionOptions.setCPUArenaAllocator(false);

            // Throws OrtException when the model file cannot be loaded, and session then stays
            // null.
            session = env.createSession(MODEL_PATH, sessionOptions);
        }
    }

    // 显式关闭模型和 Session
    public void shutdown() {
        // Closes the session and its options but keeps the environment, so a later loadModel can
        // build a new session; a close failure does not stop the GC calls.
        try { if (session != null) { session.close(); session = null; } } catch (Exception ignore) {}
        try { if (sessionOptions != null) { sessionOptions.close(); sessionOptions = null; } } catch (Exception ignore) {}

        // 强制垃圾回收，释放临时对象
        forceGC();
        // 清除 finalize 队列（注意：不保证每次都执行，但可以增加回收效率）
        System.runFinalization();
        // 再次 GC，确保垃圾对象回收
        forceGC();
    }

    /**
     * Two collection requests around a finalization pass, which are hints to the VM and cannot
     * free anything still referenced.
     */
    private void forceGC() {
        System.gc();
        System.runFinalization();
        System.gc();
    }

    /**
     * Selects all four stems and passes a null prefix, so output names come from the source's
     * display name.
     */
    public void separate(Uri audioUri) {
        // 默认处理所有轨道
        separate(audioUri, new boolean[]{true, true, true, true}, null);
    }

    /**
     * 分离音频，并可指定处理的轨道
     * @param audioUri 输入音频
     * @param tracksToProcess 长度为 4 的布尔数组，按 [鼓, 贝斯, 其他, 人声] 顺序
     * @param customBaseName 自定义的输出文件名前缀
     */
    public void separate(Uri audioUri, boolean[] tracksToProcess, String customBaseName) {
        // Stored in fields that the worker thread reads later, and the array needs at least four
        // entries in drum, bass, other, vocal order.
        this.selectedTracks = tracksToProcess;
        this.customBaseName = customBaseName;
        // The method returns at once, and results come back only through the callback.
        new Thread(() -> {
            long userActionTimer = System.currentTimeMillis();
            File tempInputFile = null;
            File resampledFile = null;
            try {
                callback.onProgress("开始预处理音频...");

                // 将 Uri 指向的音频缓存到本地
                tempInputFile = copyUriToCache(audioUri);
                // FFmpeg 转码为 PCM FLOAT
                resampledFile = convertToPcmF32(tempInputFile);
                // copyUriToCache returns null on failure, convertToPcmF32 then fails on the null
                // file and also returns null, so both failures end here.
                if (resampledFile == null) {
                    callback.onError("音频转换失败");
                    return;
                }

                // Each stereo frame is two 4-byte floats, so a 10,000,000-byte PCM file gives
                // 1,250,000 frames and ceil(1,250,000 / 343980) = 4 segments.
                long totalSamples = resampledFile.length() / (TARGET_CHANNELS * Float.BYTES);
                int numSegments = (int) Math.ceil((double) totalSamples / WINDOW_SIZE);

                callback.onProgress("音频总长度: " + totalSamples + " 样本，分 " + numSegments + " 段处理");

                // 流式读取理解为将音频文件“临时缓存”，分段保留进内存, 避免长音频（几十分钟、上百MB）一次性读入 OOM。
                try (FileInputStream fis = new FileInputStream(resampledFile);
                     FileChannel fileChannel = fis.getChannel()) {

                    // 初始化输出流
                    String baseName = (customBaseName != null) ? customBaseName : getBaseName(audioUri);
                    long currentTimestamp = System.currentTimeMillis();
                    File[] trackTempFiles = new File[4];
                    FileOutputStream[] outputStreams = new FileOutputStream[4];
                    ByteBuffer[] writeBuffers = new ByteBuffer[4];
                    for (int i = 0; i < 4; i++) {
                        trackTempFiles[i] = new File(CACHE_DIR, SOURCE_NAMES_CN[i] + "_" + currentTimestamp + "_" + baseName + ".pcm");
                        outputStreams[i] = new FileOutputStream(trackTempFiles[i]);
                        writeBuffers[i] = ByteBuffer.allocate(TARGET_CHANNELS * WINDOW_SIZE * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
                    }

                    float[] outCh = new float[TARGET_CHANNELS * WINDOW_SIZE]; // 输出缓冲

                    for (int segIdx = 0; segIdx < numSegments; segIdx++) {
                        long segmentTimer = System.currentTimeMillis();
                        long startOffset = (long) segIdx * WINDOW_SIZE;
                        // Only the last segment can be short: in that example segment 4 starts at
                        // frame 1,031,940 and has 218,060 frames.
                        int segLen = (int) Math.min(WINDOW_SIZE, totalSamples - startOffset);
                        callback.onProgress("处理段 " + (segIdx + 1) + "/" + numSegments);

                        // 复用 readBuffer 与 netInputBuffer，避免重复分配
                        readBuffer.clear();
                        // Limiting the read to segLen frames stops it at the segment boundary, and
                        // the channel's position then carries the next iteration forward without
                        // seeking.
                        readBuffer.limit(segLen * TARGET_CHANNELS * Float.BYTES);
                        fileChannel.read(readBuffer);
                        readBuffer.flip();

                        readFloatBuffer.clear();
                        readFloatBuffer.limit(segLen * TARGET_CHANNELS);

                        // 分离音频声道至对应的 netInputBuffer
                        Arrays.fill(netInputBuffer, 0f);
                        // De-interleaves: frame i of channel c sits at float i * 2 + c and moves
                        // to c * WINDOW_SIZE + i, so frame 5 of the right channel goes from index
                        // 11 to 343985.
                        for (int c = 0; c < TARGET_CHANNELS; c++) {
                            for (int i = 0; i < segLen; i++) {
                                netInputBuffer[c * WINDOW_SIZE + i] = readFloatBuffer.get(i * TARGET_CHANNELS + c);
                            }
                        }

                        // ONNX 推理
                        OnnxTensor inputTensor = null;
                        OrtSession.Result result = null;
                        OnnxTensor outTensor = null;
                        try {
                            // The input is named "input" with shape [1, 2, WINDOW_SIZE], so even
                            // the short last segment is sent as a full zero-padded window.
                            inputTensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(netInputBuffer),
                                    new long[]{1, TARGET_CHANNELS, WINDOW_SIZE});
                            Map<String, OnnxTensor> inputMap = Collections.singletonMap("input", inputTensor);
                            result = session.run(inputMap);

                            // The first output holds all four stems, and the indexing below reads
                            // it as track, then channel, then frame, with 2 * WINDOW_SIZE floats
                            // per track.
                            outTensor = (OnnxTensor) result.get(0);
                            FloatBuffer outBuf = outTensor.getFloatBuffer();
                            // 使用 float[] 而非 FloatBuffer，避免驻留大 buffer
                            float[] outputData = new float[outBuf.remaining()];
                            outBuf.get(outputData);

                            // 尽快释放 ORT 资源
                            closeQuietly(outTensor); outTensor = null;
                            closeQuietly(result); result = null;
                            closeQuietly(inputTensor); inputTensor = null;
                            forceGC();

                            // 写出 PCM（分段互不重叠，各段原样拼接）
                            for (int trackIdx = 0; trackIdx < 4; trackIdx++) {
                                // Re-interleaves one stem: left starts at trackBase and right at
                                // trackBase + WINDOW_SIZE, and only segLen frames are copied, so
                                // the padding never reaches the file.
                                int trackBase = trackIdx * TARGET_CHANNELS * WINDOW_SIZE;
                                Arrays.fill(outCh, 0f); // 每轨清零后填充
                                for (int i = 0; i < segLen; i++) {
                                    outCh[i * TARGET_CHANNELS]     = outputData[trackBase + i];
                                    outCh[i * TARGET_CHANNELS + 1] = outputData[trackBase + WINDOW_SIZE + i];
                                }
                                // 写入文件
                                writeBuffers[trackIdx].clear();
                                // The write buffers are heap buffers, so array() exposes the
                                // little-endian bytes that the float view has just filled.
                                writeBuffers[trackIdx].asFloatBuffer().put(outCh, 0, segLen * TARGET_CHANNELS);
                                outputStreams[trackIdx].write(writeBuffers[trackIdx].array(), 0, segLen * TARGET_CHANNELS * Float.BYTES);
                            }
                        } catch (Exception e) {
                            // Any segment failure, including a null session when loadModel was not
                            // called, closes and deletes all four PCM files, and the outer finally
                            // still shuts down and removes the input caches.
                            callback.onError("分段处理失败: " + e.getMessage());
                            for (int i = 0; i < 4; i++) {
                                try { outputStreams[i].close(); } catch (Exception ignored) {}
                                trackTempFiles[i].delete();
                            }
                            return;
                        } finally {
                            // 强制尽早关闭 ORT 相关资源
                            closeQuietly(outTensor);
                            closeQuietly(result);
                            closeQuietly(inputTensor);
                            forceGC();
                        }
                        callback.onProgress("段 " + (segIdx + 1) + " 耗时: " + (System.currentTimeMillis() - segmentTimer) + " ms");
                    }

                    // 分段处理完成后，关闭所有流
                    for (int i = 0; i < 4; i++) {
                        // The PCM files are closed here, before FFmpeg reads them.
                        outputStreams[i].close();
                    }

                    // 逐轨将 PCM 转为 WAV
                    File[] finalTracks = new File[4];
                    for (int i = 0; i < 4; i++) {
                        // All four stems are always computed and written as PCM, and the selection
                        // only decides which become WAV files and are reported.
                        if (selectedTracks[i]) {
                            // 选中的轨道，进行转码
                            finalTracks[i] = new File(OUTPUT_DIR, SOURCE_NAMES_CN[i] + "_" + currentTimestamp + "_" + baseName + ".wav");
                            // 以参数数组传入，文件名中的空格不会拆分参数
                            String[] cmd = {"-f", "f32le", "-ar", "44100", "-ac", "2", "-i", trackTempFiles[i].getAbsolutePath(), "-y", finalTracks[i].getAbsolutePath()};
                            FFmpegKit.executeWithArguments(cmd);
                            Notice.notifyNewAudio(context, finalTracks[i]);
                        } else {
                            // 未选中的轨道，直接置为 null，不写入相册
                            finalTracks[i] = null;
                        }
                        // 无论是否选中，都要清理临时的 PCM 文件
                        trackTempFiles[i].delete();
                    }
                    callback.onProgress("处理完成");
                    callback.onProgress("用户操作总耗时: " + (System.currentTimeMillis() - userActionTimer) + " ms");
                    callback.onSuccess(finalTracks);
                }
            } catch (Throwable t) {
                // Also catches errors such as running out of memory; the reported message can be
                // null.
                callback.onError("错误：" + t.getMessage());
            } finally {
                // 释放模型和缓存
                shutdown();
                forceGC();

                // 删除临时音频文件
                if (resampledFile != null) try { resampledFile.delete(); } catch (Exception ignore) {}
                if (tempInputFile != null) try { tempInputFile.delete(); } catch (Exception ignore) {}
            }
        }).start();
    }

    /**
     * Lets a close failure be ignored instead of replacing the exception being handled.
     */
    private void closeQuietly(AutoCloseable c) {
        if (c != null) {
            try { c.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Decodes any format FFmpeg can read to stereo 44.1 kHz 32-bit float little-endian samples,
     * and returns null on a non-success return code or any exception.
     */
    private File convertToPcmF32(File input) {
        try {
            File out = new File(CACHE_DIR, "input_" + System.currentTimeMillis() + ".pcm");
            FFmpegSession session = FFmpegKit.execute(
                    "-i " + input.getAbsolutePath() + " -ac 2 -ar 44100 -c:a pcm_f32le -f f32le -y " + out.getAbsolutePath()
            );
            return ReturnCode.isSuccess(session.getReturnCode()) ? out : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * "Song.mp3" gives "Song", while ".wav" stays whole because its dot is at index 0; a missing
     * row or column, a null name, or an empty, "." or ".." result falls back to "audio".
     */
    private String getBaseName(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index != -1) {
                    String name = cursor.getString(index);
                    // Drops everything up to the last slash or backslash; with neither present the
                    // larger index is -1 and the whole name is kept.
                    name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                    int dotIndex = name.lastIndexOf('.');
                    // 只返回文件名的前半部分，不包含扩展名
                    String base = dotIndex > 0 ? name.substring(0, dotIndex) : name;
                    if (!base.isEmpty() && !base.equals(".") && !base.equals("..")) {
                        return base;
                    }
                }
            }
        } catch (Exception e) {
            // 忽略异常，使用默认名
        }
        return "audio"; // 如果获取失败，使用默认文件名
    }

    private File copyUriToCache(Uri uri) {
        new File(CACHE_DIR).mkdirs();
        // Timestamped names keep each run's cache files apart.
        File cacheFile = new File(CACHE_DIR, "src_" + System.currentTimeMillis() + ".tmp");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(cacheFile)) {
            // Copies the stream byte for byte in 8 KB chunks; any failure, including a null stream
            // from the resolver, returns null.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            return cacheFile;
        } catch (Exception e) { return null; }
    }
}
