/*
 * Denoises an audio file. The input URI is copied into a cache folder, FFmpeg turns it into a 16
 * kHz mono 16-bit WAV, and findData locates its sample bytes. denoise then reads the samples in
 * large chunks and feeds them, 128 at a time, through two ONNX model stages, writing raw PCM that
 * writeWav finally wraps in a WAV header. process runs all of this on a new thread and reports
 * through Callback. Sessions are loaded for each run, and the finally block closes them and
 * empties the cache folder whatever the outcome. Each Stage keeps recurrent state between blocks,
 * so blocks must be fed strictly in order.
 */
package com.welnotra.atool.AI.NoiseReduction;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * DTLN 双阶段降噪：第一阶段在 STFT 幅度谱上估计掩码，第二阶段在时域处理，最后重叠相加。
 * 16kHz 单声道，块长 512，移位 128，两个模型各自带 [1,2,128,2] 的状态。
 */
public class DTLN {
    private static final String TAG = "DTLN";
    private static final int SAMPLE_RATE = 16000;
    /**
     * 30 s at 16 kHz is 480000 samples, already a multiple of 128 (3750 shifts), so the
     * constructor's rounding leaves it unchanged.
     */
    private static final int DEFAULT_CHUNK_SIZE_SAMPLES = 30 * SAMPLE_RATE; // 默认30秒分块
    private static final int BLOCK_LEN = 512;
    private static final int BLOCK_SHIFT = 128;
    /**
     * A real 512-point FFT has 257 distinct bins, 0 through 256, which include the DC and Nyquist
     * bins.
     */
    private static final int FFT_BINS = BLOCK_LEN / 2 + 1;

    // 模型目录（固定）
    private static final String MODEL_DIR = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Audio/DTLN/";
    private static final String MODEL_1 = MODEL_DIR + "DTLN_model_1.onnx";
    private static final String MODEL_2 = MODEL_DIR + "DTLN_model_2.onnx";

    private final Context context;
    private final String cacheDir;
    private final Callback callback;
    private final LogCallback logCallback;
    private final int chunkSizeSamples;
    private OrtEnvironment env;
    private OrtSession session1;
    private OrtSession session2;

    public interface Callback {
        void onSuccess(File outputFile);
        void onError(String error);
    }

    public interface LogCallback {
        void onLog(String message);
    }

    public DTLN(Context context, LogCallback logCallback, Callback callback) {
        this(context, logCallback, callback, DEFAULT_CHUNK_SIZE_SAMPLES);
    }

    public DTLN(Context context, LogCallback logCallback, Callback callback, int chunkSizeSamples) {
        this.context = context.getApplicationContext();
        this.logCallback = logCallback;
        this.callback = callback;
        // 分块按整块移位对齐，块边界与处理块边界重合
        this.chunkSizeSamples = Math.max(1, (chunkSizeSamples + BLOCK_SHIFT - 1) / BLOCK_SHIFT) * BLOCK_SHIFT;
        // The folder is named once per instance, so repeated process calls and shutdown all use
        // and delete the same folder.
        this.cacheDir = Environment.getExternalStorageDirectory().getPath()
                + "/welnotra/ATool/Userfile/cache/dtln_" + System.currentTimeMillis() + "/";
        env = OrtEnvironment.getEnvironment();
    }

    public void process(Uri inputUri, File outputFile) {
        new Thread(() -> {
            File wav = null;
            // The cache folder does not exist yet at this point; convertAudioToWav creates it
            // before this file is opened for writing.
            File pcm = new File(cacheDir, "processed_" + System.currentTimeMillis() + ".pcm");
            try {
                log("开始转换音频...");
                wav = convertAudioToWav(inputUri);
                if (wav == null) {
                    callback.onError("音频转换失败");
                    return;
                }
                long[] data = findData(wav);
                if (data == null || data[1] == 0) {
                    callback.onError("音频读取失败");
                    return;
                }
                // Two bytes per mono 16-bit sample; an odd trailing byte is dropped.
                long totalSamples = data[1] / 2;
                log("音频长度: " + totalSamples + " 采样点 (" + String.format("%.1f秒", totalSamples / (double) SAMPLE_RATE) + ")");
                if (!loadModels()) {
                    callback.onError("模型加载失败");
                    return;
                }
                // The PCM stream must be closed before writeWav, which takes the data size from
                // the file's length.
                try (RandomAccessFile in = new RandomAccessFile(wav, "r");
                     FileOutputStream out = new FileOutputStream(pcm)) {
                    denoise(in, data[0], totalSamples, out);
                }
                writeWav(pcm, outputFile);
                log("处理完成: " + outputFile.getAbsolutePath());
                callback.onSuccess(outputFile);
            } catch (Exception e) {
                log("处理失败: " + e.getMessage());
                callback.onError("处理失败: " + e.getMessage());
            } finally {
                // This also runs on the early returns above, so the intermediate WAV and PCM files
                // are removed; outputFile survives only if it lies outside cacheDir.
                closeModels();
                deleteCache();
            }
        }).start();
    }

    private boolean loadModels() {
        try {
            // Both files are checked before any session is created, so a missing second model
            // leaves no half-loaded state.
            if (!new File(MODEL_1).exists() || !new File(MODEL_2).exists()) {
                log("模型文件不存在: " + MODEL_DIR);
                return false;
            }
            OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT);
            opts.setIntraOpNumThreads(1);
            session1 = env.createSession(MODEL_1, opts);
            session2 = env.createSession(MODEL_2, opts);
            log("模型加载成功");
            return true;
        } catch (Exception e) {
            log("模型加载失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 逐块处理：输入缓冲每次左移 128 个采样并补入新采样。模型输出比输入晚 BLOCK_LEN - BLOCK_SHIFT
     * 个采样，因此末尾补零、开头丢弃同样多的采样，输出与输入等长对齐。
     */
    private void denoise(RandomAccessFile in, long dataPos, long totalSamples, OutputStream out)
            throws IOException, OrtException {
        Stage stage1 = new Stage(session1);
        Stage stage2 = new Stage(session2);
        float[] inBuffer = new float[BLOCK_LEN];
        float[] outBuffer = new float[BLOCK_LEN];
        double[] re = new double[BLOCK_LEN];
        double[] im = new double[BLOCK_LEN];
        float[] mag = new float[FFT_BINS];
        float[] block = new float[BLOCK_LEN];
        // The model stages lag by 384 samples (512 - 128).
        long delay = BLOCK_LEN - BLOCK_SHIFT;
        long padded = totalSamples + delay;
        // Worked example: 1000 input samples are padded to 1384, which gives (1384+127)/128 = 11
        // blocks and 1408 emitted samples; the first 384 are dropped and writing stops after 1000.
        long numBlocks = (padded + BLOCK_SHIFT - 1) / BLOCK_SHIFT;
        long emitted = 0;
        long written = 0;
        ByteBuffer bytes = ByteBuffer.allocate(BLOCK_SHIFT * 2).order(ByteOrder.LITTLE_ENDIAN);
        float[] chunk = new float[0];
        long chunkStart = 0;
        for (long b = 0; b < numBlocks; b++) {
            long pos = b * BLOCK_SHIFT;
            // A new chunk is read only when the current one is used up and input remains. Because
            // the chunk size is a multiple of 128, pos lands exactly on the chunk's end. Past the
            // input, the old chunk is kept and zeros are fed instead.
            if (pos >= chunkStart + chunk.length && pos < totalSamples) {
                chunkStart = pos;
                chunk = readSamples(in, dataPos, pos, (int) Math.min(chunkSizeSamples, totalSamples - pos));
                // For example, with 480000-sample chunks and 1,000,000 samples, the log reads 1/3,
                // 2/3 and 3/3.
                log("处理块 " + (pos / chunkSizeSamples + 1) + "/" + ((totalSamples + chunkSizeSamples - 1) / chunkSizeSamples));
            }
            // Slides the window left by one shift so the newest 128 samples go at the end; on the
            // first blocks the front is still zero.
            System.arraycopy(inBuffer, BLOCK_SHIFT, inBuffer, 0, BLOCK_LEN - BLOCK_SHIFT);
            for (int i = 0; i < BLOCK_SHIFT; i++) {
                long p = pos + i - chunkStart;
                // Positions past the input or outside the loaded chunk read as zero; this supplies
                // the tail padding.
                inBuffer[BLOCK_LEN - BLOCK_SHIFT + i] = (pos + i < totalSamples && p >= 0 && p < chunk.length) ? chunk[(int) p] : 0f;
            }

            // 第一阶段：幅度谱掩码，保留相位
            for (int i = 0; i < BLOCK_LEN; i++) { re[i] = inBuffer[i]; im[i] = 0; }
            fft(re, im, false);
            for (int k = 0; k < FFT_BINS; k++) mag[k] = (float) Math.hypot(re[k], im[k]);
            // The mask multiplies both parts of each bin, which scales the magnitude and keeps the
            // phase.
            float[] mask = stage1.run(mag, new long[]{1, 1, FFT_BINS});
            for (int k = 0; k < FFT_BINS; k++) {
                re[k] *= mask[k];
                im[k] *= mask[k];
            }
            // Rebuilds bins 257..511 as complex conjugates of bins 255..1, so the inverse
            // transform of the masked half-spectrum is real. Bins 0 and 256 keep their own values.
            for (int k = 1; k < BLOCK_LEN / 2; k++) { re[BLOCK_LEN - k] = re[k]; im[BLOCK_LEN - k] = -im[k]; }
            fft(re, im, true);
            // The imaginary part of the inverse is dropped.
            for (int i = 0; i < BLOCK_LEN; i++) block[i] = (float) re[i];

            // 第二阶段：时域块，重叠相加
            float[] outBlock = stage2.run(block, new long[]{1, 1, BLOCK_LEN});
            // Overlap-add: shift out the 128 samples that are finished, zero the tail, then add
            // the new block. After this, outBuffer[0..127] holds the sum of four overlapping
            // blocks.
            System.arraycopy(outBuffer, BLOCK_SHIFT, outBuffer, 0, BLOCK_LEN - BLOCK_SHIFT);
            java.util.Arrays.fill(outBuffer, BLOCK_LEN - BLOCK_SHIFT, BLOCK_LEN, 0f);
            for (int i = 0; i < BLOCK_LEN; i++) outBuffer[i] += outBlock[i];

            bytes.clear();
            for (int i = 0; i < BLOCK_SHIFT; i++, emitted++) {
                // emitted counts every produced sample. The first 384 are skipped to cancel the
                // lag, and written stops output at the input length.
                if (emitted < delay || written >= totalSamples) continue;
                // Clips to [-1, 1] before scaling, so the short cast cannot wrap; for example 0.5
                // becomes round(16383.5) = 16384.
                float s = Math.max(-1f, Math.min(1f, outBuffer[i]));
                bytes.putShort((short) Math.round(s * 32767f));
                written++;
            }
            // position() is zero for blocks whose samples were all skipped, so nothing is written
            // for them.
            out.write(bytes.array(), 0, bytes.position());
        }
        // Frees only the state tensors; the sessions themselves are closed by closeModels.
        stage1.close();
        stage2.close();
    }

    /** 一个模型阶段：数据输入输出之外，形状为四维的输入输出是循环状态，每块之后回灌。 */
    private class Stage {
        private final OrtSession session;
        /**
         * Each session is expected to have exactly one 4-D and one other input and output; if
         * there are more, the last one iterated wins.
         */
        private String dataIn, stateIn, dataOut, stateOut;
        private final long[] stateShape;
        private OnnxTensor state;

        Stage(OrtSession session) throws OrtException {
            this.session = session;
            long[] shape = null;
            for (Map.Entry<String, NodeInfo> e : session.getInputInfo().entrySet()) {
                long[] s = ((TensorInfo) e.getValue().getInfo()).getShape();
                if (s.length == 4) { stateIn = e.getKey(); shape = s; } else dataIn = e.getKey();
            }
            for (Map.Entry<String, NodeInfo> e : session.getOutputInfo().entrySet()) {
                if (((TensorInfo) e.getValue().getInfo()).getShape().length == 4) stateOut = e.getKey();
                else dataOut = e.getKey();
            }
            // Falls back to [1,2,128,2] when no 4-D input is found. Dimensions reported below 1
            // (dynamic ones) are forced to 1, so [-1,2,128,2] gives 512 floats.
            stateShape = shape != null ? shape : new long[]{1, 2, 128, 2};
            int n = 1;
            for (int i = 0; i < stateShape.length; i++) {
                if (stateShape[i] < 1) stateShape[i] = 1;
                n *= stateShape[i];
            }
            // The state starts as all zeros.
            state = OnnxTensor.createTensor(env, FloatBuffer.wrap(new float[n]), stateShape);
        }

        /**
         * The caller's shape must account for exactly data.length floats.
         */
        float[] run(float[] data, long[] shape) throws OrtException {
            Map<String, OnnxTensor> inputs = new HashMap<>();
            try (OnnxTensor input = OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape)) {
                inputs.put(dataIn, input);
                inputs.put(stateIn, state);
                try (OrtSession.Result result = session.run(inputs)) {
                    // Values are copied out into arrays because the result tensors are closed when
                    // this try block ends.
                    FloatBuffer fb = ((OnnxTensor) result.get(dataOut).get()).getFloatBuffer();
                    float[] out = new float[fb.remaining()];
                    fb.get(out);
                    FloatBuffer sb = ((OnnxTensor) result.get(stateOut).get()).getFloatBuffer();
                    float[] next = new float[sb.remaining()];
                    sb.get(next);
                    // The old state is closed only after run returns, since the input map still
                    // refers to it during the call.
                    state.close();
                    state = OnnxTensor.createTensor(env, FloatBuffer.wrap(next), stateShape);
                    return out;
                }
            }
        }

        void close() {
            state.close();
        }
    }

    /** 原地基2复数 FFT，inverse 时结果除以 n。 */
    private static void fft(double[] re, double[] im, boolean inverse) {
        int n = re.length;
        // Bit-reversal permutation: j tracks i with its bits reversed, and the i < j test swaps
        // each pair once. For n = 8, 1 swaps with 4 and 3 with 6.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // Butterfly passes of growing length. The twiddle (cr, ci) is rotated by (wr, wi) at each
        // step instead of calling cos/sin for every k; its sign is negative for the forward
        // transform and positive for the inverse.
        for (int len = 2; len <= n; len <<= 1) {
            double ang = 2 * Math.PI / len * (inverse ? 1 : -1);
            double wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = a + len / 2;
                    double vr = re[b] * cr - im[b] * ci, vi = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - vr; im[b] = im[a] - vi;
                    re[a] += vr; im[a] += vi;
                    double t = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = t;
                }
            }
        }
        if (inverse) for (int i = 0; i < n; i++) { re[i] /= n; im[i] /= n; }
    }

    private File convertAudioToWav(Uri inputUri) throws IOException, InterruptedException {
        File dir = new File(cacheDir);
        dir.mkdirs();
        String ts = String.valueOf(System.currentTimeMillis());
        // The URI content is copied to a file first because the FFmpeg command takes file paths.
        File source = new File(dir, "source_audio_" + ts);
        File wav = new File(dir, "input_" + ts + ".wav");
        try (InputStream is = context.getContentResolver().openInputStream(inputUri);
             FileOutputStream fos = new FileOutputStream(source)) {
            // openInputStream can return null. The empty source file is then left behind for
            // deleteCache.
            if (is == null) {
                log("无法打开输入流");
                return null;
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) fos.write(buf, 0, n);
        }
        String command = String.format(Locale.US, "-y -i %s -ar %d -ac 1 -c:a pcm_s16le %s",
                source.getAbsolutePath(), SAMPLE_RATE, wav.getAbsolutePath());
        log("执行FFmpeg命令: " + command);
        // The latch blocks this worker thread until FFmpeg's async callback fires. The one-element
        // array lets the lambda report the result.
        CountDownLatch latch = new CountDownLatch(1);
        final boolean[] ok = new boolean[1];
        FFmpegKit.executeAsync(command, session -> {
            // Success also requires a non-empty output file, not just a success return code.
            ok[0] = ReturnCode.isSuccess(session.getReturnCode()) && wav.exists() && wav.length() > 0;
            source.delete();
            latch.countDown();
        });
        latch.await();
        if (!ok[0]) log("FFmpeg转换失败");
        return ok[0] ? wav : null;
    }

    /** 返回 {data块起始位置, data块字节数}，不是WAV时返回 null。 */
    private long[] findData(File wav) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(wav, "r")) {
            byte[] id = new byte[4];
            raf.read(id);
            if (!new String(id).equals("RIFF")) return null;
            // Skips the RIFF size, which is not needed to walk the chunks.
            raf.readInt();
            raf.read(id);
            if (!new String(id).equals("WAVE")) return null;
            while (raf.getFilePointer() + 8 <= raf.length()) {
                raf.read(id);
                // RandomAccessFile reads big-endian, so the bytes are reversed for WAV's
                // little-endian order; the mask reads the size as unsigned.
                long size = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;
                if (new String(id).equals("data")) {
                    // The size is clamped to the bytes actually left in the file, which covers
                    // headers that declare a larger or placeholder length.
                    return new long[]{raf.getFilePointer(), Math.min(size, raf.length() - raf.getFilePointer())};
                }
                // Chunks with an odd size carry one pad byte.
                raf.seek(raf.getFilePointer() + size + (size & 1));
            }
            return null;
        }
    }

    private float[] readSamples(RandomAccessFile raf, long dataPos, long start, int count) throws IOException {
        byte[] buf = new byte[count * 2];
        raf.seek(dataPos + start * 2);
        int read = 0, n;
        while (read < buf.length && (n = raf.read(buf, read, buf.length - read)) > 0) read += n;
        ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        float[] samples = new float[count];
        // Dividing by 32768 maps shorts into [-1, 1); for example 16384 becomes 0.5.
        for (int i = 0; i < read / 2; i++) samples[i] = bb.getShort() / 32768.0f;
        return samples;
    }

    private void writeWav(File pcm, File wav) throws IOException {
        int dataSize = (int) pcm.length();
        // Canonical 44-byte header: PCM format 1, one channel, 16000 Hz, 32000 bytes/s, 2-byte
        // frames, 16 bits per sample. The RIFF size is 36 plus the data size.
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        h.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        h.put("data".getBytes()).putInt(dataSize);
        try (FileOutputStream fos = new FileOutputStream(wav);
             java.io.FileInputStream fis = new java.io.FileInputStream(pcm)) {
            fos.write(h.array());
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) != -1) fos.write(buf, 0, n);
        }
        log("WAV文件创建完成，大小: " + String.format("%.1fMB", wav.length() / (1024.0 * 1024.0)));
    }

    private void closeModels() {
        try {
            if (session1 != null) session1.close();
            if (session2 != null) session2.close();
        } catch (Exception e) {
            Log.e(TAG, "关闭模型失败: " + e.getMessage());
        }
        // Nulling the fields lets shutdown call this again after process without closing the
        // sessions twice.
        session1 = null;
        session2 = null;
    }

    private void deleteCache() {
        File dir = new File(cacheDir);
        File[] files = dir.listFiles();
        // Only direct children are deleted; this is enough because every cache file is created
        // directly in cacheDir.
        if (files != null) for (File f : files) f.delete();
        dir.delete();
    }

    private void log(String message) {
        if (logCallback != null) logCallback.onLog("[DTLN] " + message);
        Log.d(TAG, message);
    }

    public void shutdown() {
        closeModels();
        deleteCache();
        log("所有资源已释放");
    }
}
