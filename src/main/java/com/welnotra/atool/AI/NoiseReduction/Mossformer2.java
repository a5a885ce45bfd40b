/*
 * Removes noise from an audio file with an ONNX model, on a background thread. process() copies
 * the content URI into a per-instance cache directory, has FFmpeg resample it to 16 kHz mono
 * 16-bit WAV, reads the sample count from the WAV header, and then loads the model session. The
 * audio is cut into fixed-size chunks: each is read as floats, run through the model, clipped and
 * appended as 16-bit little-endian PCM to a raw file, which convertToWav finally wraps in a
 * 44-byte WAV header. The session is closed after every run, while the shared OrtEnvironment lives
 * until shutdown().
 */
package com.welnotra.atool.AI.NoiseReduction;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * One instance owns a timestamped cache directory and the ONNX environment; the session field is
 * set only between loadModel() and the cleanupModel() call in process()'s finally block.
 */
public class Mossformer2 {
    private static final String TAG = "Mossformer2";
    /**
     * Used both as FFmpeg's -ar target and in the output header, so the model's input and output
     * are both 16 kHz; chunk seconds are samples divided by it.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * 30 × 16000 = 480,000 samples, i.e. 960,000 bytes of 16-bit mono data per chunk.
     */
    private static final int DEFAULT_CHUNK_SIZE_SAMPLES = 30 * SAMPLE_RATE; // 默认30秒分块
    /**
     * Built from the current time in milliseconds, so instances created in different milliseconds
     * get separate directories; cleanupTempFiles deletes it whole.
     */
    private final String cacheDir; // 缓存目录
    
    // 模型路径（固定）
    private static final String MODEL_PATH = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Audio/mossformer2/Mossformer2.onnx";
    
    private final Context context;
    private OrtEnvironment env;
    private OrtSession session;
    /**
     * Receives the onSuccess or onError of a run; during process() both are invoked on the worker
     * thread it starts, not on the caller's thread.
     */
    private Callback callback;
    private LogCallback logCallback;
    private int chunkSizeSamples = DEFAULT_CHUNK_SIZE_SAMPLES;
    
    public interface Callback {
        void onSuccess(File outputFile);
        void onError(String error);
    }
    
    public interface LogCallback {
        void onLog(String message);
    }
    
    /**
     * Uses the 30-second default chunk size.
     */
    public Mossformer2(Context context, LogCallback logCallback, Callback callback) {
        this(context, logCallback, callback, DEFAULT_CHUNK_SIZE_SAMPLES);
    }

    public Mossformer2(Context context, LogCallback logCallback, Callback callback, int chunkSizeSamples) {
        // Keeps the application context, so the instance does not hold on to an Activity passed
        // in; only its content resolver is used later.
        this.context = context.getApplicationContext();
        this.logCallback = logCallback;
        this.callback = callback;
        this.chunkSizeSamples = chunkSizeSamples;
        
        // 缓存目录路径（带时间戳）
        String timestamp = String.valueOf(System.currentTimeMillis());
        this.cacheDir = Environment.getExternalStorageDirectory().getPath() 
            + "/welnotra/ATool/Userfile/cache/mossformer2_" + timestamp + "/";
        
        // 初始化ONNX环境
        try {
            // If this throws, env stays null, and a later loadModel() fails at createSession,
            // which its catch turns into a false return and a model-loading error.
            env = OrtEnvironment.getEnvironment();
            log("ONNX Runtime 环境创建成功");
            
            // 创建缓存目录
            File cacheDirFile = new File(cacheDir);
            if (!cacheDirFile.exists()) {
                cacheDirFile.mkdirs();
                log("创建缓存目录: " + cacheDir);
            }
        } catch (Exception e) {
            log("初始化失败: " + e.getMessage());
            e.printStackTrace();
            if (callback != null) {
                callback.onError("初始化失败: " + e.getMessage());
            }
        }
    }
    
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    
    public void setLogCallback(LogCallback logCallback) {
        this.logCallback = logCallback;
    }
    
    //设置分块大小（样本数）
    public void setChunkSizeSamples(int chunkSizeSamples) {
        // The value counts 16 kHz samples, e.g. 160,000 gives 10-second chunks.
        this.chunkSizeSamples = chunkSizeSamples;
    }
    
    /**
     * Returns at once; all work runs on a new thread and the outcome arrives only through
     * callback.
     */
    public void process(Uri inputUri, File outputFile) {
        new Thread(() -> {
            try {
                // Without a callback the result cannot be reported, so the run stops after
                // logging.
                if (callback == null) {
                    log("错误：回调接口未设置");
                    return;
                }
                
                log("开始转换音频...");
                log("分块大小: " + chunkSizeSamples + " 个采样点 (" + String.format("%.1f秒", (double)chunkSizeSamples / SAMPLE_RATE) + ")");
                
                // 1. 将输入音频转换为WAV格式
                File tempInputFile = convertAudioToWav(inputUri);
                if (tempInputFile == null) {
                    callback.onError("音频转换失败");
                    return;
                }
                
                // 2. 获取音频信息
                log("读取音频文件...");
                // Zero stands for any header failure as well as for an empty data chunk, so both
                // end the run here.
                long totalSamples = getAudioLengthSamples(tempInputFile);
                if (totalSamples == 0) {
                    callback.onError("音频读取失败");
                    return;
                }
                log("音频长度: " + totalSamples + " 采样点 (" + 
                    String.format("%.1f分钟", totalSamples / (double)(SAMPLE_RATE * 60)) + ")");
                
                // 3. 加载模型
                if (!loadModel()) {
                    callback.onError("模型加载失败");
                    return;
                }
                
                // 4. 分区块处理
                File processedTempFile = processInChunks(tempInputFile, totalSamples);
                if (processedTempFile == null) {
                    callback.onError("音频处理失败");
                    return;
                }
                
                // 5. 将结果PCM转换为WAV
                convertToWav(processedTempFile, outputFile);
                
                // 6. 清理临时文件
                cleanupTempFiles(tempInputFile, processedTempFile);
                
                log("处理完成: " + outputFile.getAbsolutePath());
                callback.onSuccess(outputFile);
                
            } catch (Exception e) {
                log("处理失败: " + e.getMessage());
                e.printStackTrace();
                if (callback != null) {
                    callback.onError("处理失败: " + e.getMessage());
                }
            } finally {
                // Runs on every outcome, so the session never outlives a run; the environment
                // stays for the next process() call.
                cleanupModel();
            }
        }).start();
    }
    
    private boolean loadModel() {
        try {
            File modelFile = new File(MODEL_PATH);
            if (!modelFile.exists()) {
                log("模型文件不存在: " + MODEL_PATH);
                return false;
            }
            
            log("加载模型: " + MODEL_PATH);
            log("模型文件大小: " + String.format("%.1fMB", modelFile.length() / (1024.0 * 1024.0)));
            
            OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
            // BASIC_OPT limits ONNX Runtime to basic graph rewrites, and intra-operator work is
            // split over two threads.
            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT);
            opts.setIntraOpNumThreads(2);
            
            // Overwrites session; process() clears it in its finally block, so it is null between
            // runs.
            session = env.createSession(MODEL_PATH, opts);
            log("模型加载成功");
            
            // 读取模型输入输出的张量信息
            Map<String, NodeInfo> inputInfo = session.getInputInfo();
            Map<String, NodeInfo> outputInfo = session.getOutputInfo();
            
            for (Map.Entry<String, NodeInfo> entry : inputInfo.entrySet()) {
                NodeInfo info = entry.getValue();
                TensorInfo tensorInfo = (TensorInfo) info.getInfo();
            }
            
            for (Map.Entry<String, NodeInfo> entry : outputInfo.entrySet()) {
                NodeInfo info = entry.getValue();
                TensorInfo tensorInfo = (TensorInfo) info.getInfo();
            }
            
            return true;
        } catch (Exception e) {
            log("模型加载失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    private File convertAudioToWav(Uri inputUri) {
        // The worker thread blocks on this latch until FFmpeg's completion callback, running on
        // another thread, counts it down; the one-element arrays carry results out of the
        // anonymous class, whose captured locals must be effectively final.
        CountDownLatch latch = new CountDownLatch(1);
        final File[] resultFile = new File[1];
        final String[] errorMsg = new String[1];
        
        try {
            // 创建缓存目录
            File cacheDirFile = new File(cacheDir);
            if (!cacheDirFile.exists()) {
                cacheDirFile.mkdirs();
            }
            
            // Both intermediate names share one timestamp; the source copy has no extension, so
            // FFmpeg has to probe its format from the content.
            String timestamp = String.valueOf(System.currentTimeMillis());
            File tempFile = new File(cacheDirFile, "input_" + timestamp + ".wav");
            File tempSourceFile = new File(cacheDirFile, "source_audio_" + timestamp);
            
            ContentResolver resolver = context.getContentResolver();
            // The URI's content is copied to a real file first, because FFmpeg is handed a file
            // path here rather than the URI.
            try (InputStream inputStream = resolver.openInputStream(inputUri);
                 FileOutputStream fos = new FileOutputStream(tempSourceFile)) {
                
                if (inputStream == null) {
                    log("无法打开输入流");
                    return null;
                }
                
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }
            
            // 使用FFmpegKit异步执行转换
            String command = String.format(Locale.US,
                "-y -i %s -ar %d -ac 1 -c:a pcm_s16le %s",
                tempSourceFile.getAbsolutePath(),
                SAMPLE_RATE,
                tempFile.getAbsolutePath()
            );
            
            // -y overwrites tempFile, -ar resamples to 16000, -ac 1 mixes down to mono and
            // pcm_s16le writes 16-bit little-endian samples, the only layout the readers below
            // handle; Locale.US keeps %d in ASCII digits.
            log("执行FFmpeg命令: " + command);
            
            // 异步执行FFmpeg
            FFmpegKit.executeAsync(command, new FFmpegSessionCompleteCallback() {
                @Override
                public void apply(FFmpegSession session) {
                    ReturnCode returnCode = session.getReturnCode();
                    
                    // 删除临时源文件
                    if (tempSourceFile.exists()) {
                        // The source copy is deleted whatever the outcome, so only tempFile
                        // remains in the cache.
                        tempSourceFile.delete();
                    }
                    
                    // A success return code alone is not enough; the output must also exist and be
                    // non-empty.
                    if (ReturnCode.isSuccess(returnCode) && tempFile.exists() && tempFile.length() > 0) {
                        log("音频转换成功: " + tempFile.length() + " 字节");
                        resultFile[0] = tempFile;
                    } else {
                        log("FFmpeg转换失败，退出码: " + (returnCode != null ? returnCode.getValue() : "null"));
                        errorMsg[0] = "FFmpeg转换失败";
                    }
                    // Counted down on both branches, so await() below wakes once FFmpeg finishes.
                    latch.countDown();
                }
            });
            
            // 等待转换完成
            latch.await();
            
            // errorMsg is set only in the failure branch; on success resultFile holds tempFile.
            if (errorMsg[0] != null) {
                log(errorMsg[0]);
                return null;
            }
            
            return resultFile[0];
            
        } catch (Exception e) {
            log("音频转换异常: " + e.getMessage());
            e.printStackTrace();
            latch.countDown();
            return null;
        }
    }
    
    /**
     * Walks the RIFF chunk list to the first "data" chunk and returns its byte size over two,
     * which is the sample count because FFmpeg wrote mono 16-bit audio.
     */
    private long getAudioLengthSamples(File wavFile) {
        try {
            RandomAccessFile raf = new RandomAccessFile(wavFile, "r");
            
            byte[] riffHeader = new byte[4];
            raf.read(riffHeader);
            if (!new String(riffHeader).equals("RIFF")) {
                log("不是有效的WAV文件: RIFF头错误");
                raf.close();
                return 0;
            }
            
            // Skips the 4-byte RIFF size field, which is not used.
            raf.readInt();
            byte[] waveHeader = new byte[4];
            raf.read(waveHeader);
            if (!new String(waveHeader).equals("WAVE")) {
                log("不是有效的WAV文件: WAVE头错误");
                raf.close();
                return 0;
            }
            
            long dataPosition = -1;
            int dataSize = 0;
            
            while (raf.getFilePointer() < raf.length()) {
                byte[] chunkIdBytes = new byte[4];
                raf.read(chunkIdBytes);
                String chunkId = new String(chunkIdBytes);
                
                // RandomAccessFile.readInt reads big-endian while WAV sizes are little-endian,
                // hence the swap; e.g. bytes 00 53 07 00 read as 0x00530700 and swap to 0x00075300
                // = 480,000 bytes, giving 240,000 samples or 15 s.
                int chunkSizeInt = Integer.reverseBytes(raf.readInt());
                
                if (chunkId.equals("data")) {
                    dataPosition = raf.getFilePointer();
                    dataSize = chunkSizeInt;
                    break;
                }
                
                // Non-data chunks such as fmt are skipped by their declared size.
                raf.skipBytes(chunkSizeInt);
            }
            
            raf.close();
            
            if (dataPosition == -1) {
                log("未找到data块");
                return 0;
            }
            
            // 计算样本数量 (每个样本2字节)
            return dataSize / 2;
            
        } catch (Exception e) {
            log("获取音频长度失败: " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }
    
    /**
     * Writes each chunk in order to one raw PCM file and returns it, or returns null on any error,
     * leaving whatever was written in the cache.
     */
    private File processInChunks(File inputWavFile, long totalSamples) {
        try {
            String timestamp = String.valueOf(System.currentTimeMillis());
            File outputPcmFile = new File(cacheDir, "processed_" + timestamp + ".pcm");
            
            log("开始分块处理，总样本数: " + totalSamples);
            
            // E.g. 1,000,000 samples with 480,000-sample chunks give ceil(2.08) = 3 chunks.
            int numChunks = (int) Math.ceil((double) totalSamples / chunkSizeSamples);
            log("将分为 " + numChunks + " 个块进行处理");
            
            FileOutputStream fos = new FileOutputStream(outputPcmFile);
            for (int chunkIndex = 0; chunkIndex < numChunks; chunkIndex++) {
                log("处理块 " + (chunkIndex + 1) + "/" + numChunks);
                
                // 计算当前块的起始和结束样本
                long startSample = chunkIndex * chunkSizeSamples;
                // Only the last chunk can be shorter: in the example above it holds 1,000,000 −
                // 960,000 = 40,000 samples, and that is the length sent to the model.
                int samplesInChunk = (int) Math.min(chunkSizeSamples, totalSamples - startSample);
                
                // 读取当前块的音频数据
                float[] chunkData = readChunkFromWav(inputWavFile, startSample, samplesInChunk);
                
                // 处理这个块
                float[] processedChunk = processChunk(chunkData);
                
                // 写入结果
                writeChunkToPCM(fos, processedChunk);
                
                // 每处理5个块，进行一次垃圾回收
                if (chunkIndex % 5 == 0) {
                    // Fires on indices 0, 5, 10 and so on, i.e. after the first chunk and then
                    // every fifth.
                    System.gc();
                }
            }
            fos.close();
            
            log("所有块处理完成");
            return outputPcmFile;
            
        } catch (Exception e) {
            log("分块处理失败: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Reopens the file and re-finds the data chunk on each call, then returns numSamples samples
     * from startSample as floats in [-1, 1).
     */
    private float[] readChunkFromWav(File wavFile, long startSample, int numSamples) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(wavFile, "r")) {
            // 跳过WAV文件头，找到data块
            long dataPosition = findDataChunkPosition(raf);
            if (dataPosition == -1) {
                throw new IOException("未找到data块");
            }
            
            // 定位到要读取的起始位置
            long startBytePosition = dataPosition + (startSample * 2);
            raf.seek(startBytePosition);
            
            // 读取指定数量的样本
            float[] samples = new float[numSamples];
            byte[] buffer = new byte[8192];
            int bytesRead;
            int samplesRead = 0;
            
            while (samplesRead < numSamples) {
                // At most 4,096 samples (8,192 bytes) per read.
                int samplesToRead = Math.min(buffer.length / 2, numSamples - samplesRead);
                int bytesToRead = samplesToRead * 2;
                
                bytesRead = raf.read(buffer, 0, Math.min(bytesToRead, buffer.length));
                if (bytesRead <= 0) break;
                
                // 转换为float
                int actualSamplesRead = bytesRead / 2;
                ByteBuffer bb = ByteBuffer.wrap(buffer, 0, bytesRead);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                
                for (int i = 0; i < actualSamplesRead; i++) {
                    short sample = bb.getShort();
                    // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997, the
                    // inverse of writeChunkToPCM.
                    samples[samplesRead + i] = sample / 32768.0f;
                }
                
                samplesRead += actualSamplesRead;
            }
            
            // 如果读取的样本不足，用0填充
            if (samplesRead < numSamples) {
                // Pads the tail with silence when the file ends early, so the result always has
                // numSamples entries.
                for (int i = samplesRead; i < numSamples; i++) {
                    samples[i] = 0.0f;
                }
            }
            
            return samples;
        }
    }
    
    /**
     * Returns the offset of the first byte after the data chunk's header, or -1 if the RIFF or
     * WAVE tag or a data chunk is missing; the caller's file pointer is restored in finally either
     * way.
     */
    private long findDataChunkPosition(RandomAccessFile raf) throws IOException {
        // 跳过文件开头，找到data块
        long currentPosition = raf.getFilePointer();
        
        try {
            // 读取RIFF头
            raf.seek(0);
            byte[] riffHeader = new byte[4];
            raf.read(riffHeader);
            if (!new String(riffHeader).equals("RIFF")) {
                return -1;
            }
            
            // 读取文件大小
            raf.readInt();
            
            // 读取WAVE头
            byte[] waveHeader = new byte[4];
            raf.read(waveHeader);
            if (!new String(waveHeader).equals("WAVE")) {
                return -1;
            }
            
            // 查找data块
            while (raf.getFilePointer() < raf.length()) {
                byte[] chunkIdBytes = new byte[4];
                raf.read(chunkIdBytes);
                String chunkId = new String(chunkIdBytes);
                
                // Same little-endian swap as in getAudioLengthSamples.
                int chunkSize = Integer.reverseBytes(raf.readInt());
                
                if (chunkId.equals("data")) {
                    return raf.getFilePointer();
                }
                
                raf.skipBytes(chunkSize);
            }
            
            return -1;
            
        } finally {
            // 恢复文件指针位置
            raf.seek(currentPosition);
        }
    }
    
    /**
     * Runs one inference with a [1, N] float tensor fed to the model's first input and reads the
     * first output as a [batch][frames][channels] array, keeping channel 0 of batch 0; the
     * returned length follows the output's frame count.
     */
    private float[] processChunk(float[] audioData) throws OrtException {
        if (session == null) {
            throw new OrtException("模型未加载");
        }
        
        // 准备输入张量
        long[] shape = {1, audioData.length};
        FloatBuffer buffer = FloatBuffer.wrap(audioData);
        OnnxTensor inputTensor = OnnxTensor.createTensor(env, buffer, shape);
        
        // 获取输入名称
        String inputName = session.getInputNames().iterator().next();
        
        // 运行推理
        OrtSession.Result result = session.run(Collections.singletonMap(inputName, inputTensor));
        
        // 获取输出
        OnnxTensor outputTensor = (OnnxTensor) result.get(0);
        // The cast needs a rank-3 float output; any other shape throws ClassCastException, which
        // ends the run through process()'s catch.
        float[][][] outputArray = (float[][][]) outputTensor.getValue();
        
        // 提取处理后的音频数据 (取第一个通道)
        float[] enhanced = new float[outputArray[0].length];
        for (int i = 0; i < outputArray[0].length; i++) {
            enhanced[i] = outputArray[0][i][0];
        }

        // 限幅音频: the model keeps the input's level, so samples are only clipped to the 16-bit
        // range; no per-chunk scale, which would make the level jump at chunk borders.
        for (int i = 0; i < enhanced.length; i++) {
            // E.g. 1.2 becomes 32767/32768 ≈ 0.99997 and -1.5 becomes -1; values already in range
            // are unchanged.
            enhanced[i] = Math.max(-1f, Math.min(32767f / 32768f, enhanced[i]));
        }
        
        // 清理资源
        inputTensor.close();
        outputTensor.close();
        
        return enhanced;
    }
    
    
    /**
     * Appends samples as 16-bit little-endian PCM, low byte first, matching readChunkFromWav and
     * the WAV header.
     */
    private void writeChunkToPCM(FileOutputStream fos, float[] audioData) throws IOException {
        // 将float数组转换为16-bit PCM
        byte[] pcmData = new byte[audioData.length * 2];
        int index = 0;
        
        for (float sample : audioData) {
            // Inputs are clipped to [-1, 32767/32768] above, so the product stays inside the short
            // range.
            short pcmSample = (short) (sample * 32768.0f);
            // E.g. -1.0 gives -32768 = 0x8000, written as 00 80; 0.5 gives 16384 = 0x4000, written
            // as 00 40.
            pcmData[index++] = (byte) (pcmSample & 0xFF);
            pcmData[index++] = (byte) ((pcmSample >> 8) & 0xFF);
        }
        
        fos.write(pcmData);
    }
    
    /**
     * Writes the standard 44-byte PCM header for 16 kHz mono 16-bit audio, then copies the raw
     * file after it unchanged.
     */
    private void convertToWav(File pcmFile, File wavFile) throws Exception {
        log("转换PCM为WAV格式...");
        
        long pcmSize = pcmFile.length();
        int numSamples = (int) (pcmSize / 2); // 每个采样点2字节
        log("PCM样本数: " + numSamples);
        
        // WAV文件头参数
        int sampleRate = SAMPLE_RATE;
        short channels = 1;  // 单声道
        short bitsPerSample = 16;
        
        // 计算文件大小
        int dataSize = (int) pcmSize; // PCM数据字节数
        // 36 is the header's 44 bytes minus the 8 of the RIFF tag and size field; e.g. 960,000
        // data bytes give 960,036.
        int chunkSize = 36 + dataSize; // 整个文件大小 - 8
        
        // 创建WAV文件头 (44字节)
        byte[] header = new byte[44];
        
        // "RIFF"标识
        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        
        // 文件大小 (整个文件大小 - 8字节)
        header[4] = (byte) (chunkSize & 0xFF);
        header[5] = (byte) ((chunkSize >> 8) & 0xFF);
        header[6] = (byte) ((chunkSize >> 16) & 0xFF);
        header[7] = (byte) ((chunkSize >> 24) & 0xFF);
        
        // "WAVE"标识
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        
        // "fmt "标识
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        
        // fmt块大小 (16字节)
        header[16] = 16;
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        
        // 音频格式 (1表示PCM)
        header[20] = 1;
        header[21] = 0;
        
        // 通道数 (1单声道)
        header[22] = (byte) channels;
        header[23] = 0;
        
        // 采样率
        header[24] = (byte) (sampleRate & 0xFF);
        header[25] = (byte) ((sampleRate >> 8) & 0xFF);
        header[26] = (byte) ((sampleRate >> 16) & 0xFF);
        header[27] = (byte) ((sampleRate >> 24) & 0xFF);
        
        // 字节率 (采样率 * 通道数 * 位深/8)
        int byteRate = sampleRate * channels * (bitsPerSample / 8);
        header[28] = (byte) (byteRate & 0xFF);
        header[29] = (byte) ((byteRate >> 8) & 0xFF);
        header[30] = (byte) ((byteRate >> 16) & 0xFF);
        header[31] = (byte) ((byteRate >> 24) & 0xFF);
        
        // 块对齐 (通道数 * 位深/8)
        header[32] = (byte) (channels * (bitsPerSample / 8));
        header[33] = 0;
        
        // 位深
        header[34] = (byte) bitsPerSample;
        header[35] = 0;
        
        // "data"标识
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        
        // 数据大小
        header[40] = (byte) (dataSize & 0xFF);
        header[41] = (byte) ((dataSize >> 8) & 0xFF);
        header[42] = (byte) ((dataSize >> 16) & 0xFF);
        header[43] = (byte) ((dataSize >> 24) & 0xFF);
        
        // 写入WAV文件
        try (FileInputStream fis = new FileInputStream(pcmFile);
             FileOutputStream fos = new FileOutputStream(wavFile)) {
            
            // 写入文件头
            fos.write(header);
            
            // 复制PCM数据
            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalWritten = 0;
            
            while ((bytesRead = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
                totalWritten += bytesRead;
                
                // 每写入1MB打印一次进度
                if (totalWritten % (1024 * 1024) == 0) {
                    // Logged only when the running total lands exactly on a multiple of 1 MiB
                    // (1,048,576 bytes); with full 8,192-byte reads that is every 128th read.
                    log("写入进度: " + String.format("%.1f", totalWritten * 100.0 / pcmSize) + "%");
                }
            }
        }
        
        log("WAV文件创建完成，大小: " + String.format("%.1fMB", wavFile.length() / (1024.0 * 1024.0)));
    }
    
    /**
     * Deletes the given files, then each entry of the cache directory and the directory itself;
     * subdirectories are not descended into, and a failed delete is simply not counted.
     */
    private void cleanupTempFiles(File... files) {
        log("清理临时文件...");
        int deletedCount = 0;
        
        // 删除指定的文件
        for (File file : files) {
            if (file != null && file.exists()) {
                if (file.delete()) {
                    deletedCount++;
                }
            }
        }
        
        // 清理缓存目录中的所有文件
        File cacheDirFile = new File(cacheDir);
        if (cacheDirFile.exists() && cacheDirFile.isDirectory()) {
            File[] allFiles = cacheDirFile.listFiles();
            if (allFiles != null) {
                for (File f : allFiles) {
                    if (f.delete()) {
                        deletedCount++;
                    }
                }
            }
            // 删除缓存目录本身
            if (cacheDirFile.delete()) {
                deletedCount++;
            }
        }
        
        log("清理完成，删除了 " + deletedCount + " 个临时文件");
    }
    
    /**
     * Nulling session makes any later call a no-op until loadModel() runs again.
     */
    private void cleanupModel() {
        try {
            if (session != null) {
                session.close();
                session = null;
                log("模型资源已释放");
            }
        } catch (Exception e) {
            Log.e(TAG, "关闭模型失败: " + e.getMessage());
        }
    }
    
    /**
     * Forwards the message with a prefix to logCallback on whichever thread calls it, and always
     * writes the unprefixed text to Logcat.
     */
    private void log(String message) {
        if (logCallback != null) {
            logCallback.onLog("[Mossformer2] " + message);
        }
        Log.d(TAG, message);
    }
    
    /**
     * Closes the session and the environment and removes the cache directory; with no file
     * arguments cleanupTempFiles only clears that directory.
     */
    public void shutdown() {
        cleanupModel();
        if (env != null) {
            try {
                env.close();
            } catch (Exception e) {
                Log.e(TAG, "关闭环境失败: " + e.getMessage());
            }
        }
        cleanupTempFiles();
        log("所有资源已释放");
    }
}
