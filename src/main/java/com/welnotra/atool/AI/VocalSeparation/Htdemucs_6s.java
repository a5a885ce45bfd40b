/*
 * Splits an audio file into six stereo stems with an ONNX model on a background thread. The input
 * is copied from its Uri into the cache and converted by FFmpeg to raw interleaved 32-bit float
 * stereo at 44.1 kHz. It is then cut into back-to-back segments, and each segment goes into the
 * model both as planar samples and as its STFT. Each of the six output spectra is turned back into
 * samples by an inverse STFT and appended to a per-stem temporary PCM file. The selected stems are
 * then encoded to WAV and reported through Callback. loadModel must run before each separate call,
 * because the worker always closes the session when it ends, and the segment buffers are instance
 * fields, so one instance handles one run at a time.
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
import android.util.Log;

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
import java.util.HashMap;
import java.util.Map;

public class Htdemucs_6s {
    private static final String TAG = "Htdemucs_6s";

    /**
     * Read only by loadModel; the path is absolute on shared storage, not relative to the app's
     * own directories.
     */
    private static final String MODEL_PATH = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Audio/htdemucs_6s/htdemucs_6s.onnx";

    /**
     * Evaluated once when the class is initialised, so every run writes its WAV files to the
     * directory captured then.
     */
    private static final String OUTPUT_DIR =
        GetProjectCatalogue.getProjectDirectory();

    // 模型固定参数
    private static final int TARGET_SAMPLE_RATE = 44100;
    private static final int TARGET_CHANNELS = 2;
    /**
     * Samples per channel fed to the model per segment; equal to HOP_SIZE, so segments follow one
     * another with no overlap and each is processed on its own.
     */
    private static final int WINDOW_SIZE = 343980;
    /**
     * Distance between STFT frame starts; a quarter of N_FFT, the spacing the 1.5 overlap-add
     * normalisation in computeISTFT depends on.
     */
    private static final int HOP_LENGTH = 1024;
    private static final int N_FFT = 4096;
    /**
     * Only bins 0 to 2047 of each 4096-point FFT are kept; the Nyquist bin 2048 is dropped, and
     * computeISTFT leaves it at zero when rebuilding the full spectrum.
     */
    private static final int FREQ_BINS = 2048;
    private static final int HOP_SIZE = 343980;

    private final Context context;
    private final String CACHE_DIR;
    private final Callback callback;
    private OrtEnvironment env;
    private OrtSession session;
    private OrtSession.SessionOptions sessionOptions;
    // 音轨选择参数（默认全部选中）
    private boolean[] selectedTracks;
    private String customBaseName;

    /**
     * Planar model input reused for every segment: left channel in [0, WINDOW_SIZE), right channel
     * in [WINDOW_SIZE, 2*WINDOW_SIZE).
     */
    private final float[] netInputBuffer = new float[TARGET_CHANNELS * WINDOW_SIZE];
    /**
     * Hann window applied before each forward FFT and again during overlap-add in computeISTFT.
     */
    private final double[] fftWindow = new double[N_FFT];
    private final ByteBuffer readBuffer;
    /**
     * View over the same direct memory as readBuffer, so floats read into readBuffer can be
     * fetched here by absolute index.
     */
    private final FloatBuffer readFloatBuffer;
    private final CustomFFT fft = new CustomFFT(N_FFT);

    // 源名称（6s 六种音轨）
    private static final String[] SOURCE_NAMES_CN = {
        "鼓", "贝斯", "其他", "人声", "钢琴", "吉他"
    };

    /**
     * All three methods are called from the worker thread started by separate, not from the
     * caller's thread.
     */
    public interface Callback {
        void onProgress(String message);
        void onSuccess(File[] outputFiles);
        void onError(String error);
    }

    /**
     * Keeps the application context rather than the one passed in, and sizes the read buffer for
     * one full segment.
     */
    public Htdemucs_6s(Context context, Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.CACHE_DIR = this.context.getCacheDir().getAbsolutePath();

        // One segment of interleaved stereo floats: 2 * 343980 * 4 = 2,751,840 bytes, allocated
        // once and reused.
        int readBufferSize = TARGET_CHANNELS * WINDOW_SIZE * Float.BYTES;
        readBuffer = ByteBuffer.allocateDirect(readBufferSize).order(ByteOrder.LITTLE_ENDIAN);
        readFloatBuffer = readBuffer.asFloatBuffer();

        for (int i = 0; i < N_FFT; i++) {
            // Symmetric Hann: dividing by N_FFT - 1 makes both ends exactly 0, with values near 1
            // in the centre.
            fftWindow[i] = 0.5 * (1 - Math.cos(2 * Math.PI * i / (N_FFT - 1)));
        }
    }

    /**
     * Creates the environment and session only when they are missing, so repeated calls reuse an
     * open session; runInference needs both env and session set.
     */
    public void loadModel() throws OrtException {
        if (env == null) {
            env = OrtEnvironment.getEnvironment();
        }
        if (session == null) {
            sessionOptions = new OrtSession.SessionOptions();
            sessionOptions.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            sessionOptions.setIntraOpNumThreads(2);
            sessionOptions.setInterOpNumThreads(1);
            sessionOptions.setMemoryPatternOptimization(false);
            sessionOptions.setCPUArenaAllocator(false);
            session = env.createSession(MODEL_PATH, sessionOptions);
        }
    }

    /**
     * Closes the session and its options and nulls them so the next loadModel builds new ones; the
     * OrtEnvironment is left as is. Close errors are swallowed so the GC requests are always
     * reached.
     */
    public void shutdown() {
        try { if (session != null) { session.close(); session = null; } } catch (Exception ignored) {}
        try { if (sessionOptions != null) { sessionOptions.close(); sessionOptions = null; } } catch (Exception ignored) {}
        forceGC();
        System.runFinalization();
        forceGC();
    }

    /**
     * Only requests collection; the runtime is free to ignore the request.
     */
    private void forceGC() {
        System.gc();
        System.runFinalization();
        System.gc();
    }
    /**
     * 分离音频文件
     * @param inputUri 输入音频文件 URI
     */
    public void separate(Uri inputUri) {
        // Default selection keeps all six stems and names the outputs after the source file.
        separate(inputUri, new boolean[]{true, true, true, true, true, true}, null);
    }

    /**
     * 分离音频文件（带音轨选择和自定义文件名）
     * @param inputUri 输入音频文件 URI
     * @param selectedTracks 音轨选择数组（6个音轨：鼓、贝斯、其他、人声、钢琴、吉他）
     * @param customBaseName 自定义输出文件名（不含扩展名），null 则使用原文件名
     */
    public void separate(Uri inputUri, boolean[] selectedTracks, String customBaseName) {
        this.selectedTracks = selectedTracks;
        this.customBaseName = customBaseName;
        // All work, including every callback, runs on this new thread, so separate returns at
        // once.
        new Thread(() -> {
            long startTime = System.currentTimeMillis();
            File inputTempFile = null;
            File pcmFile = null;
            try {
                callback.onProgress("开始预处理音频...");
                inputTempFile = copyUriToCache(inputUri);
                if (inputTempFile == null) {
                    callback.onError("复制文件到缓存失败");
                    return;
                }
                pcmFile = convertToPcmF32(inputTempFile);
                if (pcmFile == null) {
                    callback.onError("音频转换失败");
                    return;
                }

                // Counts stereo frames, each holding two 4-byte floats: a 16,000,000-byte PCM file
                // gives 2,000,000 frames.
                long totalSamples = pcmFile.length() / (TARGET_CHANNELS * Float.BYTES);
                // Rounds up so the tail gets its own segment: 2,000,000 / 343,980 is about 5.81,
                // giving 6 segments, the last with 280,100 frames.
                int numSegments = (int) Math.ceil((double) totalSamples / HOP_SIZE);
                callback.onProgress("音频总长度: " + totalSamples + " 样本，分 " + numSegments + " 段处理");

                // 自定义文件名或使用原文件名
                String baseName = customBaseName != null ? customBaseName : getBaseName(inputUri);
                long timestamp = System.currentTimeMillis();

                // 6个临时PCM文件
                File[] tmpPcmFiles = new File[6];
                FileOutputStream[] tmpSourceFos = new FileOutputStream[6];
                ByteBuffer[] writeBuffers = new ByteBuffer[6];
                for (int i = 0; i < 6; i++) {
                    // The shared timestamp and base name give each stem's temporary file and its
                    // later WAV matching names, and keep separate runs with the same base name
                    // apart.
                    tmpPcmFiles[i] = new File(CACHE_DIR, SOURCE_NAMES_CN[i] + "_" + timestamp + "_" + baseName + ".pcm");
                    tmpSourceFos[i] = new FileOutputStream(tmpPcmFiles[i]);
                    // Sized for a full segment of interleaved stereo, the most that computeISTFT
                    // returns for one segment.
                    writeBuffers[i] = ByteBuffer.allocate(HOP_SIZE * TARGET_CHANNELS * Float.BYTES)
                                                .order(ByteOrder.LITTLE_ENDIAN);
                }

                try {
                    try (FileInputStream pcmIn = new FileInputStream(pcmFile);
                         FileChannel pcmChannel = pcmIn.getChannel()) {
                        for (int segIndex = 0; segIndex < numSegments; segIndex++) {
                            long segStartTime = System.currentTimeMillis();
                            // Byte offset of the segment, at 8 bytes per frame, computed in long
                            // so that large files do not overflow int.
                            long filePos = (long) segIndex * HOP_SIZE * TARGET_CHANNELS * Float.BYTES;
                            int startSample = segIndex * HOP_SIZE;
                            // Full HOP_SIZE except for the last segment, which takes whatever
                            // frames remain.
                            int currentSamples = (int) Math.min(HOP_SIZE, totalSamples - startSample);

                            callback.onProgress("处理段 " + (segIndex + 1) + "/" + numSegments);

                            readBuffer.clear();
                            // The limit keeps the channel read to this segment's bytes, so a short
                            // final segment reads only what remains.
                            readBuffer.limit(currentSamples * TARGET_CHANNELS * Float.BYTES);
                            pcmChannel.position(filePos);
                            pcmChannel.read(readBuffer);
                            readBuffer.flip();
                            readFloatBuffer.clear();
                            readFloatBuffer.limit(currentSamples * TARGET_CHANNELS);
                            // readFloatBuffer shares readBuffer's memory, so after this the
                            // segment's floats sit at indices 0 to currentSamples*2 - 1.
                            readFloatBuffer.put(readBuffer.asFloatBuffer());
                            readFloatBuffer.flip();

                            // Clearing first zero-pads a short last segment, so the model always
                            // sees WINDOW_SIZE samples per channel.
                            Arrays.fill(netInputBuffer, 0.0f);
                            // De-interleaves the file's L,R pairs into the two planar halves of
                            // netInputBuffer.
                            for (int i = 0; i < currentSamples; i++) {
                                netInputBuffer[i + 0 * WINDOW_SIZE] = readFloatBuffer.get(i * 2 + 0);
                                netInputBuffer[i + 1 * WINDOW_SIZE] = readFloatBuffer.get(i * 2 + 1);
                            }

                            // The model takes both the time-domain segment and its spectrum, and
                            // both come from the same padded buffer.
                            float[][][][] combinedSpec = computeSTFT(netInputBuffer, currentSamples);
                            float[][][][] separatedSpecs = runInference(netInputBuffer, combinedSpec);

                            for (int s = 0; s < 6; s++) {
                                float[][][] specForIstft = separatedSpecs[s];
                                // Each stem is rebuilt to exactly currentSamples frames, so every
                                // stem file ends up as long as the input PCM.
                                float[] sourcePcm = computeISTFT(specForIstft, currentSamples);
                                writeBuffers[s].clear();
                                // The write buffer is little-endian to match the f32le format
                                // FFmpeg is told to read; asFloatBuffer writes into the backing
                                // array that the next line hands to the stream.
                                writeBuffers[s].asFloatBuffer().put(sourcePcm);
                                tmpSourceFos[s].write(writeBuffers[s].array(), 0, sourcePcm.length * Float.BYTES);
                            }

                            long segEndTime = System.currentTimeMillis();
                            callback.onProgress("段 " + (segIndex + 1) + " 耗时: " + (segEndTime - segStartTime) + " ms");
                        }

                        // Closed here so each temporary file is complete before FFmpeg reads it.
                        for (int i = 0; i < 6; i++) {
                            tmpSourceFos[i].close();
                        }

                        // 转换为 WAV 并保存到 OUTPUT_DIR
                        File[] out = new File[6];
                        for (int i = 0; i < 6; i++) {
                            // Indices follow SOURCE_NAMES_CN, so selectedTracks needs at least six
                            // entries, or this throws and the run ends in onError. An unselected
                            // stem gets null in the result array, and its PCM file is removed.
                            if (!selectedTracks[i]) {
                                out[i] = null;
                                tmpPcmFiles[i].delete();
                                continue;
                            }
                            out[i] = new File(OUTPUT_DIR, SOURCE_NAMES_CN[i] + "_" + timestamp + "_" + baseName + ".wav");
                            // 以参数数组传递路径，文件名中的引号不会被当作命令语法
                            String[] ffmpegArguments = {
                                    "-f", "f32le", "-ar", String.valueOf(TARGET_SAMPLE_RATE), "-ac", "2",
                                    "-i", tmpPcmFiles[i].getAbsolutePath(), "-y", out[i].getAbsolutePath()
                            };
                            // Blocks until FFmpeg finishes, so the temporary PCM can be deleted
                            // right after.
                            FFmpegKit.executeWithArguments(ffmpegArguments);
                            Notice.notifyNewAudio(context, out[i]);
                            tmpPcmFiles[i].delete();
                        }

                        callback.onProgress("处理完成");
                        long endTime = System.currentTimeMillis();
                        callback.onProgress("总耗时: " + (endTime - startTime) + " ms");
                        callback.onSuccess(out);
                    }
                } catch (Exception e) {
                    // Failures after the stem files exist, such as an I/O or ONNX error in a
                    // segment, end here, and the finally below still removes the partial stem
                    // files.
                    callback.onError("处理失败: " + e.getMessage());
                } finally {
                    // Closing an already closed stream again is harmless, and deleting a file
                    // already removed just returns false.
                    for (int i = 0; i < 6; i++) {
                        try { if (tmpSourceFos[i] != null) tmpSourceFos[i].close(); } catch (Exception ignored) {}
                        try { if (tmpPcmFiles[i] != null) tmpPcmFiles[i].delete(); } catch (Exception ignored) {}
                    }
                }

            } catch (Throwable e) {
                // Catches Throwable so that errors such as running out of memory on the large
                // arrays still reach the callback.
                callback.onError("错误：" + e.getMessage());
            } finally {
                // Runs on every path, so the session is closed after each call, and loadModel must
                // be called again before the next separate.
                shutdown();
                forceGC();
                if (pcmFile != null) {
                    try { pcmFile.delete(); } catch (Exception ignored) {}
                }
                if (inputTempFile != null) {
                    try { inputTempFile.delete(); } catch (Exception ignored) {}
                }
            }
        }).start();
    }

    /**
     * Computes 336 frames of a 4096-point Hann-windowed STFT, hop 1024, per channel, with no
     * centre padding: frame t covers samples t*1024 to t*1024+4095. The result is indexed
     * [channel][0 real, 1 imaginary][bin][frame].
     */
    private float[][][][] computeSTFT(float[] netInputBuffer, int currentSamples) {
        // The last frame starts at 335*1024 = 343,040 and reaches 347,135, past WINDOW_SIZE; the
        // bound below zero-fills that part.
        int numFrames = 336;
        float[][][][] combinedSpec = new float[TARGET_CHANNELS][2][FREQ_BINS][numFrames];
        double[] frame = new double[N_FFT * 2];

        for (int ch = 0; ch < TARGET_CHANNELS; ch++) {
            float[] chData = netInputBuffer;
            for (int t = 0; t < numFrames; t++) {
                int start = t * HOP_LENGTH;
                Arrays.fill(frame, 0.0);
                for (int i = 0; i < N_FFT; i++) {
                    int pos = start + i;
                    // Stops at currentSamples, which is never above WINDOW_SIZE, so a frame never
                    // reads into the other channel's half; imaginary slots stay zero from the
                    // fill, so the input is real.
                    if (pos < currentSamples) {
                        frame[i * 2] = chData[ch * WINDOW_SIZE + pos] * fftWindow[i];
                    } else {
                        frame[i * 2] = 0.0;
                    }
                }
                // In place on the interleaved real/imaginary array; a real input's upper half
                // mirrors the lower, so keeping the first FREQ_BINS bins loses only the Nyquist
                // bin.
                fft.complexForward(frame);
                for (int f = 0; f < FREQ_BINS; f++) {
                    combinedSpec[ch][0][f][t] = (float) frame[f * 2];
                    combinedSpec[ch][1][f][t] = (float) frame[f * 2 + 1];
                }
            }
        }
        return combinedSpec;
    }

    /**
     * Feeds the segment as [1, 2, WINDOW_SIZE] and the spectrum as [1, 4, 2048, 336], then reads
     * the output as six stems in the same four-plane layout. The tensors and the result are closed
     * in finally blocks even when session.run throws.
     */
    private float[][][][] runInference(float[] netInputBuffer, float[][][][] combinedSpec) throws OrtException {
        int numFrames = 336;
        OnnxTensor timeTensor = null;
        OnnxTensor specTensor = null;
        OrtSession.Result results = null;
        try {
            // 1. 创建输入张量
            timeTensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(netInputBuffer), new long[]{1, TARGET_CHANNELS, WINDOW_SIZE});

            // 2. 准备输入频谱数据
            float[] specData = new float[TARGET_CHANNELS * 2 * FREQ_BINS * numFrames];
            // Flattens in channel, real/imaginary, bin order, so plane c = 2*channel + part: left
            // real, left imaginary, right real, right imaginary.
            int idx = 0;
            for (int ch = 0; ch < TARGET_CHANNELS; ch++) {
                for (int ri = 0; ri < 2; ri++) {
                    for (int f = 0; f < FREQ_BINS; f++) {
                        System.arraycopy(combinedSpec[ch][ri][f], 0, specData, idx, numFrames);
                        idx += numFrames;
                    }
                }
            }
            specTensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(specData), new long[]{1, TARGET_CHANNELS * 2, FREQ_BINS, numFrames});

            // 3. 运行推理
            Map<String, OnnxTensor> inputs = new HashMap<>();
            // The keys must match the input names in the ONNX graph exactly, or session.run
            // throws.
            inputs.put("input", timeTensor);
            inputs.put("onnx::ReduceMean_1", specTensor);
            results = session.run(inputs);

            // 4. 获取输出张量
            OnnxTensor outputSpec = (OnnxTensor) results.get("output").get();
            try {
                FloatBuffer outSpecBuffer = outputSpec.getFloatBuffer();
                // Copies the whole output out before the tensor is closed; the loop below consumes
                // 6 * 4 * 2048 * 336 = 16,515,072 floats.
                float[] outSpecData = new float[outSpecBuffer.remaining()];
                outSpecBuffer.get(outSpecData);
                // Each stem uses the input plane order, so computeISTFT reads the real part from
                // plane 2*ch and the imaginary part from plane 2*ch+1.
                float[][][][] outSpecs = new float[6][TARGET_CHANNELS * 2][FREQ_BINS][numFrames];
                idx = 0;
                for (int s = 0; s < 6; s++) {
                    for (int c = 0; c < TARGET_CHANNELS * 2; c++) {
                        for (int f = 0; f < FREQ_BINS; f++) {
                            System.arraycopy(outSpecData, idx, outSpecs[s][c][f], 0, numFrames);
                            idx += numFrames;
                        }
                    }
                }
                return outSpecs;
            } finally {
                closeQuietly(outputSpec);
            }
        } finally {
            // 确保所有资源被关闭
            if (results != null) results.close();
            closeQuietly(timeTensor);
            closeQuietly(specTensor);
        }
    }

    /**
     * Inverts one stem's spectrum into interleaved stereo of length currentSamples*2 by an inverse
     * FFT of each frame, then windowed overlap-add at the same offsets computeSTFT used.
     */
    private float[] computeISTFT(float[][][] specForIstft, int currentSamples) {
        int numFrames = 336;
        float[] sourcePcm = new float[currentSamples * TARGET_CHANNELS];
        double[] frame = new double[N_FFT * 2];

        for (int ch = 0; ch < TARGET_CHANNELS; ch++) {
            for (int t = 0; t < numFrames; t++) {
                int start = t * HOP_LENGTH;
                Arrays.fill(frame, 0.0);
                for (int f = 0; f < FREQ_BINS; f++) {
                    frame[f * 2] = specForIstft[ch * 2][f][t];
                    frame[f * 2 + 1] = specForIstft[ch * 2 + 1][f][t];
                }
                // Fills the upper half with complex conjugates of the lower half so the inverse is
                // real; bin 2049 takes the conjugate of bin 2047, and bin 2048 mirrors itself and
                // stays zero.
                for (int f = FREQ_BINS; f < N_FFT; f++) {
                    int mirrorF = N_FFT - f;
                    frame[f * 2] = frame[mirrorF * 2];
                    frame[f * 2 + 1] = -frame[mirrorF * 2 + 1];
                }
                // Scales by 1/4096; only the real parts are read afterwards.
                fft.complexInverse(frame, true);
                for (int i = 0; i < N_FFT; i++) {
                    int pos = start + i;
                    int outIdx = pos * TARGET_CHANNELS + ch;
                    // Drops samples past currentSamples, which come from the zero-padded tail of
                    // the segment.
                    if (outIdx < sourcePcm.length) {
                        // Overlap-add: each frame is windowed again and added into the running
                        // output. At hop N_FFT/4 the squared Hann windows sum to 1.5, which the
                        // division takes back out.
                        sourcePcm[outIdx] += frame[i * 2] * fftWindow[i] / 1.5;
                    }
                }
            }
        }
        return sourcePcm;
    }

    /**
     * Used on tensors so that a failing close neither hides the inference result nor replaces an
     * exception already in flight.
     */
    private void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Decodes the input into headerless interleaved float32 little-endian stereo at 44.1 kHz, the
     * raw layout the segment reader expects; on a non-success return code it logs FFmpeg's output
     * and returns null.
     */
    private File convertToPcmF32(File inputFile) {
        File outputPCM = new File(CACHE_DIR, "input_" + System.currentTimeMillis() + ".pcm");
        // Paths are wrapped in double quotes so that spaces in them survive FFmpegKit's splitting
        // of the command string.
        String command = "-i \"" + inputFile.getAbsolutePath() + "\" " +
                "-ac " + TARGET_CHANNELS + " -ar " + TARGET_SAMPLE_RATE +
                " -c:a pcm_f32le -f f32le -y \"" + outputPCM.getAbsolutePath() + "\"";
        FFmpegSession session = FFmpegKit.execute(command);
        if (ReturnCode.isSuccess(session.getReturnCode())) {
            return outputPCM;
        } else {
            Log.e(TAG, "FFmpeg failed: " + session.getAllLogsAsString());
            return null;
        }
    }

    /**
     * Returns the display name without its last extension, with slashes turned into underscores so
     * it cannot add directories to output paths; any exception, missing row or missing column
     * falls back to "audio".
     */
    private String getBaseName(Uri inputUri) {
        try (Cursor cursor = context.getContentResolver().query(inputUri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIdx != -1) {
                    String name = cursor.getString(nameIdx).replace('/', '_').replace('\\', '_');
                    int dotIndex = name.lastIndexOf('.');
                    // A leading dot is not taken as an extension: "track.live.mp3" gives
                    // "track.live", while ".mp3" stays ".mp3".
                    return dotIndex > 0 ? name.substring(0, dotIndex) : name;
                }
            }
        } catch (Exception ignored) {}
        return "audio";
    }

    /**
     * Copies the Uri's content into a timestamp-named cache file in 8 KB chunks so FFmpeg can open
     * a plain path; any exception, including one from a null stream, is logged and gives null.
     */
    private File copyUriToCache(Uri inputUri) {
        File cacheFile = new File(CACHE_DIR, "src_" + System.currentTimeMillis() + ".tmp");
        try (InputStream is = context.getContentResolver().openInputStream(inputUri);
             OutputStream os = new FileOutputStream(cacheFile)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            return cacheFile;
        } catch (Exception e) {
            Log.e(TAG, "copyUriToCache failed", e);
            return null;
        }
    }

    /**
     * Iterative radix-2 Cooley-Tukey FFT working in place on n complex values stored as
     * interleaved real, imaginary pairs, so arrays have length 2n.
     */
    private static class CustomFFT {
        private final int n;
        private final double[] cos;
        private final double[] sin;

        public CustomFFT(int n) {
            // n & (n - 1) clears the lowest set bit and leaves zero only when a single bit is set:
            // 4096 passes, 4000 is rejected.
            if ((n & (n - 1)) != 0) {
                throw new IllegalArgumentException("n must be power of 2");
            }
            this.n = n;
            this.cos = new double[n / 2];
            this.sin = new double[n / 2];
            for (int i = 0; i < n / 2; i++) {
                // Twiddle factors e^(-2*pi*i*k/n) for k below n/2, with the forward-transform
                // sign.
                cos[i] = Math.cos(-2 * Math.PI * i / n);
                sin[i] = Math.sin(-2 * Math.PI * i / n);
            }
        }

        public void complexForward(double[] data) {
            // Bit-reversed order first lets the butterfly stages work in place, from size 2 up to
            // n.
            bitReverse(data);
            for (int len = 2; len <= n; len <<= 1) {
                int halfLen = len / 2;
                // Takes every tableStep-th twiddle: at len 8 with n = 4096 the step is 512, so j =
                // 0..3 use angles 0, -pi/4, -pi/2 and -3pi/4.
                int tableStep = n / len;
                for (int i = 0; i < n; i += len) {
                    for (int j = 0; j < halfLen; j++) {
                        int idx = i + j;
                        int idx2 = idx + halfLen;
                        int cosIdx = j * tableStep;
                        // Multiplies the upper element by the twiddle; the pair then becomes their
                        // sum and difference.
                        double tmpRe = data[idx2 * 2] * cos[cosIdx] - data[idx2 * 2 + 1] * sin[cosIdx];
                        double tmpIm = data[idx2 * 2] * sin[cosIdx] + data[idx2 * 2 + 1] * cos[cosIdx];
                        double oldRe = data[idx * 2];
                        double oldIm = data[idx * 2 + 1];
                        data[idx2 * 2] = oldRe - tmpRe;
                        data[idx2 * 2 + 1] = oldIm - tmpIm;
                        data[idx * 2] = oldRe + tmpRe;
                        data[idx * 2 + 1] = oldIm + tmpIm;
                    }
                }
            }
        }

        /**
         * Conjugating before and after the forward transform flips the twiddle sign; the 1/n scale
         * makes forward followed by inverse return the input.
         */
        public void complexInverse(double[] data, boolean scale) {
            for (int i = 0; i < data.length; i += 2) {
                data[i + 1] = -data[i + 1];
            }
            complexForward(data);
            for (int i = 0; i < data.length; i += 2) {
                data[i + 1] = -data[i + 1];
            }
            if (scale) {
                double factor = 1.0 / n;
                for (int i = 0; i < data.length; i++) {
                    data[i] *= factor;
                }
            }
        }

        /**
         * Swaps element i with its bit-reversed index j, which is kept as a counter incremented in
         * reversed bit order; for n = 8 this swaps 1 with 4 and 3 with 6.
         */
        private void bitReverse(double[] data) {
            int j = 0;
            for (int i = 0; i < n - 1; i++) {
                // Swapping only when i < j exchanges each pair once rather than twice.
                if (i < j) {
                    int idx1 = i * 2;
                    int idx2 = j * 2;
                    double tmp = data[idx1];
                    data[idx1] = data[idx2];
                    data[idx2] = tmp;
                    tmp = data[idx1 + 1];
                    data[idx1 + 1] = data[idx2 + 1];
                    data[idx2 + 1] = tmp;
                }
                // Reversed increment: clears set bits from the top down, then sets the first clear
                // bit it reaches.
                int k = n >> 1;
                while (k <= j) {
                    j -= k;
                    k >>= 1;
                }
                j += k;
            }
        }
    }
}
