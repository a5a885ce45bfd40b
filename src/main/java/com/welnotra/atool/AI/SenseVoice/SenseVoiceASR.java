/*
 * Converts an audio file or a sample buffer into recognised text with an ONNX speech model, and
 * renders the result as plain text, per-token timestamp lines, SRT and ASS subtitles. loadModel
 * fills the shared state (session, vocabulary, CMVN arrays) and must run before startRecognition
 * or recognizeStream. startRecognition, on a new thread, decodes the Uri with FFmpeg to a 16 kHz
 * mono 16-bit PCM file, reads it in overlapping chunks and skips quiet ones. Each remaining chunk
 * goes through processChunk: log-mel features, CMVN, frame stacking, inference and greedy CTC
 * decoding with timestamps. Chunk results are merged, split into subtitle segments and formatted,
 * then delivered through the callback, which also receives progress and error messages;
 * recognizeStream runs the same per-chunk path on the caller's thread without VAD.
 */
package com.welnotra.atool.AI.SenseVoice;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class SenseVoiceASR {

    private static final String TAG = "SenseVoiceASR";
    /**
     * Working directory for the copied input and decoded PCM files; created in the constructor and
     * swept of decode_ files by cleanupCache.
     */
    private static final String CACHE_DIR_PATH = "/storage/emulated/0/welnotra/ATool/Userfile/cache/SenseVoice_Small/";

    /**
     * At 16 kHz a 512-sample FFT window spans 32 ms and a 160-sample hop 10 ms, so one second of
     * audio gives about 100 mel frames.
     */
    private static final int TARGET_SAMPLE_RATE = 16000;
    private static final int MEL_BANDS = 80;
    private static final int FFT_SIZE = 512;
    private static final int HOP_SIZE = 160;
    /**
     * Frame stacking parameters: LFR_M consecutive mel frames are joined and the window advances
     * LFR_N frames, so each model frame covers 7 mel frames and steps 60 ms.
     */
    private static final int LFR_M = 7;
    private static final int LFR_N = 6;
    /**
     * Must equal LFR_M × MEL_BANDS (7 × 80 = 560); runInferenceChunk copies exactly this many
     * values per stacked frame.
     */
    private static final int INPUT_DIM = 560;

    /**
     * Upper chunk length and the overlap between neighbouring chunks; the step between chunk
     * starts is their difference, e.g. 29 s with a full 30 s chunk.
     */
    private static final float CHUNK_DURATION_SECONDS = 30.0f;
    private static final float CHUNK_OVERLAP_SECONDS = 1.0f;

    private static final double MEL_MIN_HZ = 0.0;
    private static final double MEL_MAX_HZ = 8000.0;

    /**
     * Used heap in MB above which checkMemory requests a collection before each chunk.
     */
    private static final long GC_THRESHOLD_MB = 200;

    /**
     * One decoded non-blank token with its absolute time span in seconds (one model frame, 0.06 s,
     * long) and its vocabulary index.
     */
    public static class TokenTimestamp {
        public String token;
        public float startTime;
        public float endTime;
        public int tokenId;
        public TokenTimestamp(String token, float startTime, float endTime, int tokenId) {
            this.token = token;
            this.startTime = startTime;
            this.endTime = endTime;
            this.tokenId = tokenId;
        }
    }

    /**
     * A run of tokens shown as one subtitle; index starts at 1, although generateSrt renumbers
     * after dropping segments that are empty once filtered.
     */
    public static class SubtitleSegment {
        public int index;
        public float startTime;
        public float endTime;
        public String text;
        public SubtitleSegment(int index, float startTime, float endTime, String text) {
            this.index = index;
            this.startTime = startTime;
            this.endTime = endTime;
            this.text = text;
        }
    }

    /**
     * Aggregate returned through onSuccess; rawText, tokens and subtitleSegments keep special
     * tokens, while plainText, timestampText, srtContent and assContent are built from them after
     * merging.
     */
    public static class RecognitionResult {
        public String rawText = "";
        public String plainText = "";
        public String timestampText = "";
        public String srtContent = "";
        public String assContent = "";
        public String emotion = "";
        public String event = "";
        public float[] timestamps;
        public float audioDuration;
        public List<TokenTimestamp> tokens = new ArrayList<>();
        public List<SubtitleSegment> subtitleSegments = new ArrayList<>();
        public String formattedOutput;
        /**
         * Falls back to plainText when formattedOutput was never set, e.g. on a freshly
         * constructed result.
         */
        public String getFormattedOutput() { return formattedOutput != null ? formattedOutput : plainText; }
    }

    public enum OutputFormat {
        PLAIN_TEXT,
        TIMESTAMP_TEXT,
        SRT,
        ASS
    }

    /**
     * The id is passed unchanged as the model's language input; AUTO is 0.
     */
    public enum Language {
        AUTO(0), ZH(1), EN(2), YUE(3), JA(4), KO(5), NOSPEECH(6);
        public final int id;
        Language(int id) { this.id = id; }
    }

    /**
     * The id is fed to the model's text_norm input to pick between the two normalisation modes.
     */
    public enum TextNorm {
        WITH_ITN(14), WITHOUT_ITN(15);
        public final int id;
        TextNorm(int id) { this.id = id; }
    }

    /**
     * Set by loadModel and null until then; release sets ortSession back to null, after which
     * recognizeStream returns an empty string.
     */
    private OrtEnvironment ortEnv;
    private OrtSession ortSession;
    private Context context;
    private SenseVoiceCallback callback;
    private File cacheDir;

    private TextNorm currentTextNorm = TextNorm.WITH_ITN;
    private Language currentLanguage = Language.AUTO;
    private OutputFormat outputFormat = OutputFormat.PLAIN_TEXT;
    private Set<String> modelInputs;
    /**
     * Index i holds the token text for model output class i, so the order of lines in tokens.txt
     * matters.
     */
    private List<String> vocabulary;
    /**
     * Per-band CMVN terms: a feature becomes (x + negMean) × invStddev, i.e. (x − mean) / std.
     */
    private float[] negMean;
    private float[] invStddev;

    /**
     * Energy VAD settings read by hasSpeech; minSpeechDuration has no setter and stays 0.25 s.
     */
    private boolean enableVAD = true;
    private float vadEnergyThreshold = 0.01f;
    private float minSpeechDuration = 0.25f;

    /**
     * Values written into the ASS header and Default style by generateAss; changed only through
     * setAssStyle.
     */
    private int assWidth = 1920;
    private int assHeight = 1080;
    private String assFontName = "Microsoft YaHei";
    private int assFontSize = 24;

    /**
     * Markers removed by filterSpecialTokens from plainText, timestamp lines, subtitle text and
     * the stream result.
     */
    private static final Set<String> SPECIAL_TOKENS = new HashSet<>();
    static {
        SPECIAL_TOKENS.add("<|zh|>"); SPECIAL_TOKENS.add("<|en|>"); SPECIAL_TOKENS.add("<|yue|>");
        SPECIAL_TOKENS.add("<|ja|>"); SPECIAL_TOKENS.add("<|ko|>"); SPECIAL_TOKENS.add("<|auto|>");
        SPECIAL_TOKENS.add("<|NEUTRAL|>"); SPECIAL_TOKENS.add("<|HAPPY|>"); SPECIAL_TOKENS.add("<|SAD|>");
        SPECIAL_TOKENS.add("<|ANGRY|>"); SPECIAL_TOKENS.add("<|FEARFUL|>"); SPECIAL_TOKENS.add("<|DISGUSTED|>");
        SPECIAL_TOKENS.add("<|SURPRISED|>"); SPECIAL_TOKENS.add("<|Speech|>"); SPECIAL_TOKENS.add("<|BGM|>");
        SPECIAL_TOKENS.add("<|Applause|>"); SPECIAL_TOKENS.add("<|Laughter|>"); SPECIAL_TOKENS.add("<|Cry|>");
        SPECIAL_TOKENS.add("<|Sneeze|>"); SPECIAL_TOKENS.add("<|Cough|>"); SPECIAL_TOKENS.add("<|Breath|>");
        SPECIAL_TOKENS.add("<|Nospeech|>"); SPECIAL_TOKENS.add("<|withitn|>"); SPECIAL_TOKENS.add("<|woitn|>");
        SPECIAL_TOKENS.add("<s>"); SPECIAL_TOKENS.add("</s>"); SPECIAL_TOKENS.add("<unk>"); SPECIAL_TOKENS.add("<|EMO_UNKNOWN|>");
    }

    /**
     * startRecognition calls these from its worker thread, not from the caller's thread, so
     * Android UI updates made in them need to be posted to the main thread.
     */
    public interface SenseVoiceCallback {
        void onProgress(String message);
        void onSuccess(RecognitionResult result);
        void onError(String error);
    }

    /**
     * The cache directory is created here, once per instance, before any temp file is written.
     */
    public SenseVoiceASR(Context context, SenseVoiceCallback callback) {
        this.context = context;
        this.callback = callback;
        this.cacheDir = new File(CACHE_DIR_PATH);
        if (!cacheDir.exists()) cacheDir.mkdirs();
    }

    public void setAssStyle(int width, int height, String fontName, int fontSize) {
        this.assWidth = width; this.assHeight = height;
        this.assFontName = fontName; this.assFontSize = fontSize;
    }

    public void setEnableVAD(boolean enable) { this.enableVAD = enable; }
    public void setVadEnergyThreshold(float threshold) { this.vadEnergyThreshold = threshold; }

    /**
     * 流式识别
     * @param audioSamples 音频样本（16kHz单声道）
     * @param timeOffset 起始时间偏移（秒）
     * @return 识别出的文本（纯文本，已过滤特殊token）
     */
    public String recognizeStream(float[] audioSamples, float timeOffset) {
        // Without a loaded model the stream call returns an empty string instead of throwing.
        if (ortSession == null || ortEnv == null) return "";

        ChunkResult result;
        try {
            // processChunk wraps every failure in a RuntimeException, so this catch turns any
            // processing error into an empty result.
            result = processChunk(audioSamples, timeOffset);
        } catch (RuntimeException e) {
            return "";
        }
        // A null result means the buffer held fewer than 1472 samples, too few for the seven mel
        // frames one stacked frame needs.
        if (result == null) return "";

        return filterSpecialTokens(result.text);
    }

    public void setTextNorm(TextNorm textNorm) { this.currentTextNorm = textNorm; }
    public void setLanguage(Language language) { this.currentLanguage = language; }
    public void setOutputFormat(OutputFormat format) { this.outputFormat = format; }

    /**
     * Loads in fixed order: ONNX session, vocabulary, then CMVN; model.int8.onnx and tokens.txt
     * are required, while cmvn.txt is optional and falls back to identity normalisation.
     */
    public void loadModel(String modelDir) throws IOException, OrtException {
        long startTime = System.currentTimeMillis();

        File modelFile = new File(modelDir, "model.int8.onnx");
        File tokensFile = new File(modelDir, "tokens.txt");
        File cmvnFile = new File(modelDir, "cmvn.txt");

        if (!modelFile.exists()) throw new IOException("模型文件不存在: " + modelFile);
        if (!tokensFile.exists()) throw new IOException("词汇表文件不存在: " + tokensFile);

        ortEnv = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions options = new OrtSession.SessionOptions();
        // Four intra-op threads for each session run.
        options.setIntraOpNumThreads(4);
        options.setMemoryPatternOptimization(true);

        ortSession = ortEnv.createSession(modelFile.getAbsolutePath(), options);

        modelInputs = ortSession.getInputNames();
        Set<String> modelOutputs = ortSession.getOutputNames();

        Log.d(TAG, "模型输入: " + modelInputs);
        Log.d(TAG, "模型输出: " + modelOutputs);

        loadVocabulary(tokensFile);
        long loadTime = System.currentTimeMillis() - startTime;
        // Reported before CMVN is read, so a malformed cmvn.txt can still throw after this success
        // message.
        callback.onProgress("模型加载成功，词汇表: " + vocabulary.size() + " (耗时 " + loadTime + " ms)");

        if (cmvnFile.exists()) {
            loadCmvn(cmvnFile);
        } else {
            initDefaultCmvn();
        }
    }

    /**
     * Reads only the first two lines, means then standard deviations, each a comma-separated list
     * optionally wrapped in markup; only the first 80 values are used.
     */
    private void loadCmvn(File cmvnFile) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(cmvnFile), StandardCharsets.UTF_8))) {
            String meanLine = br.readLine();
            String stdLine = br.readLine();
            // A file with fewer than two lines returns leaving negMean and invStddev as they were;
            // if never set, processChunk skips CMVN because they are null.
            if (meanLine == null || stdLine == null) return;

            meanLine = extractValuesFromLine(meanLine);
            stdLine = extractValuesFromLine(stdLine);
            String[] meanParts = meanLine.split(",");
            String[] stdParts = stdLine.split(",");

            // Too few values on either line falls back to identity CMVN instead of partly filling
            // the arrays.
            if (meanParts.length < MEL_BANDS || stdParts.length < MEL_BANDS) {
                initDefaultCmvn();
                return;
            }

            negMean = new float[MEL_BANDS];
            invStddev = new float[MEL_BANDS];
            for (int i = 0; i < MEL_BANDS; i++) {
                // A value that is not a number throws NumberFormatException out of loadModel.
                float mean = Float.parseFloat(meanParts[i].trim());
                float std = Float.parseFloat(stdParts[i].trim());
                negMean[i] = -mean;
                // A near-zero deviation gets a factor of 1 so the band is only shifted, avoiding
                // division by zero.
                invStddev[i] = std > 1e-10 ? 1.0f / std : 1.0f;
            }
            callback.onProgress("CMVN参数加载成功");
        }
    }

    /**
     * Keeps the text between the first '>' and the last '<'; e.g. "<a>1,2</a>" gives "1,2". Lines
     * without '<', or whose markers are not in that order, are returned unchanged.
     */
    private String extractValuesFromLine(String line) {
        if (line.contains("<")) {
            int start = line.indexOf(">");
            int end = line.lastIndexOf("<");
            if (start > 0 && end > start) {
                line = line.substring(start + 1, end).trim();
            }
        }
        return line;
    }

    /**
     * Identity normalisation: shift 0 and scale 1 leave the log-mel values as computed.
     */
    private void initDefaultCmvn() {
        negMean = new float[MEL_BANDS];
        invStddev = new float[MEL_BANDS];
        for (int i = 0; i < MEL_BANDS; i++) {
            negMean[i] = 0.0f;
            invStddev[i] = 1.0f;
        }
        callback.onProgress("使用默认CMVN");
    }

    /**
     * Token id is the position among non-blank lines; only the first whitespace-separated field is
     * kept, so a line "abc 12" adds "abc". Blank lines are skipped and take no id.
     */
    private void loadVocabulary(File tokensFile) throws IOException {
        vocabulary = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tokensFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    String[] parts = line.split("\\s+");
                    vocabulary.add(parts[0]);
                }
            }
        }
    }

    /**
     * Measures used heap in MB and, above GC_THRESHOLD_MB, asks the runtime to collect; the JVM
     * may ignore the request.
     */
    private void checkMemory() {
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long maxMemory = runtime.maxMemory() / (1024 * 1024);

        if (usedMemory > GC_THRESHOLD_MB) {
            Log.w(TAG, "内存使用较高: " + usedMemory + "MB / " + maxMemory + "MB，执行GC");
            System.gc();
            System.runFinalization();
        }
    }

    /**
     * Budgets 0.5 MB per second of audio from 60% of free heap, then clamps to 10–30 s. E.g. 100
     * MB free gives 120 s, capped to 480000 samples (30 s); 5 MB free gives 6 s, raised to 160000
     * samples (10 s).
     */
    private int calculateSafeChunkSize(int totalSamples) {
        Runtime runtime = Runtime.getRuntime();
        long freeMemory = runtime.freeMemory() / (1024 * 1024);

        float memoryPerSecond = 0.5f;
        int maxChunkByMemory = (int)((freeMemory * 0.6f / memoryPerSecond) * TARGET_SAMPLE_RATE);
        int defaultChunkSize = (int)(CHUNK_DURATION_SECONDS * TARGET_SAMPLE_RATE);

        return Math.min(defaultChunkSize, Math.max(maxChunkByMemory, TARGET_SAMPLE_RATE * 10));
    }

    /**
     * Runs the whole file pipeline on a new thread and returns at once; results, progress and
     * errors arrive only through the callback. Any exception, including a chunk failure rethrown
     * by processChunk, ends the run with onError.
     */
    public void startRecognition(final Uri audioUri) {
        new Thread(() -> {
            File tempPcmFile = null;
            long totalStartTime = System.currentTimeMillis();
            try {
                callback.onProgress("开始识别");

                long decodeStart = System.currentTimeMillis();
                callback.onProgress("步骤1: 解码音频...");
                // Probing only feeds the duration shown in progress messages; the chunk plan below
                // is derived from the decoded PCM size.
                AudioInfo audioInfo = getAudioInfo(audioUri);
                callback.onProgress("音频时长: " + String.format("%.2f", audioInfo.durationSeconds) + "秒");

                if (audioInfo.durationSeconds > 300) {
                    callback.onProgress("长音频 detected，将启用分块处理");
                }

                tempPcmFile = decodeAudioToPCMFile(audioUri);
                long pcmFileSize = tempPcmFile.length();
                // s16le mono output is 2 bytes per sample, so the sample count is bytes / 2 and
                // the duration is samples / 16000.
                int totalSamples = (int)(pcmFileSize / 2);
                float totalDuration = totalSamples / (float) TARGET_SAMPLE_RATE;
                long decodeTime = System.currentTimeMillis() - decodeStart;
                callback.onProgress("PCM文件: " + (pcmFileSize / 1024 / 1024) + " MB (解码耗时 " + decodeTime + " ms)");

                int chunkSize = calculateSafeChunkSize(totalSamples);
                int overlapSamples = (int)(CHUNK_OVERLAP_SECONDS * TARGET_SAMPLE_RATE);
                callback.onProgress("分块大小: " + (chunkSize / TARGET_SAMPLE_RATE) + "秒");

                List<ChunkResult> allResults = new ArrayList<>();
                // Chunk starts advance by chunkSize − overlap. E.g. 1,000,000 samples with
                // 480000-sample chunks and 16000 overlap: step 464000, ceil(2.16) = 3 chunks
                // covering 0–480000, 464000–944000 and 928000–1000000.
                int numChunks = (int) Math.ceil((double) totalSamples / (chunkSize - overlapSamples));

                for (int i = 0; i < numChunks; i++) {
                    checkMemory();

                    int startSample = i * (chunkSize - overlapSamples);
                    int endSample = Math.min(startSample + chunkSize, totalSamples);
                    int actualChunkSize = endSample - startSample;
                    float chunkStartTime = startSample / (float) TARGET_SAMPLE_RATE;
                    float chunkEndTime = endSample / (float) TARGET_SAMPLE_RATE;

                    callback.onProgress("处理块 " + (i + 1) + "/" + numChunks);

                    long chunkStart = System.currentTimeMillis();
                    // Reads just this chunk's samples from the PCM file rather than loading the
                    // whole file.
                    float[] chunkSamples = readChunkFromFile(tempPcmFile, startSample, actualChunkSize);

                    // Silent chunks produce no result and never reach allResults, so merging only
                    // sees chunks that passed VAD.
                    if (enableVAD && !hasSpeech(chunkSamples)) {
                        callback.onProgress("  [VAD] 静音块，跳过 (耗时 " + (System.currentTimeMillis() - chunkStart) + " ms)");
                        continue;
                    }

                    ChunkResult result = processChunk(chunkSamples, chunkStartTime);
                    // Empty decodes are dropped here so mergeChunkResults only receives chunks
                    // with text.
                    if (result != null && !result.text.isEmpty()) {
                        allResults.add(result);
                    }
                    long chunkTime = System.currentTimeMillis() - chunkStart;

                    // Extra collection after every third chunk (i = 2, 5, 8, ...).
                    if (i % 3 == 2) {
                        System.gc();
                    }

                    int progress = (int)((i + 1) * 100.0 / numChunks);
                    callback.onProgress("总进度: " + progress + "% (块处理耗时 " + chunkTime + " ms)");
                }

                long mergeStart = System.currentTimeMillis();
                callback.onProgress("合并结果");
                // Merging joins tokens and builds segments; the text forms are derived afterwards
                // from the merged lists.
                RecognitionResult finalResult = mergeChunkResults(allResults, totalDuration);
                long mergeTime = System.currentTimeMillis() - mergeStart;
                callback.onProgress("合并耗时 " + mergeTime + " ms");

                finalResult.plainText = filterSpecialTokens(finalResult.rawText);
                finalResult.timestampText = generateTimestampText(finalResult.tokens);
                finalResult.srtContent = generateSrt(finalResult.subtitleSegments);
                finalResult.assContent = generateAss(finalResult.subtitleSegments, assWidth, assHeight, assFontName, assFontSize);
                // The format is read once here, so a setOutputFormat call after this point does
                // not change this result.
                finalResult.formattedOutput = getOutputByFormat(finalResult, outputFormat);

                long totalTime = System.currentTimeMillis() - totalStartTime;
                callback.onProgress("总识别耗时 " + totalTime + " ms");

                callback.onSuccess(finalResult);
            } catch (Exception e) {
                Log.e(TAG, "识别错误", e);
                callback.onError("识别失败: " + e.getMessage());
            } finally {
                // Runs on success and failure: removes this run's PCM file and any leftover
                // decode_ files in the cache directory.
                if (tempPcmFile != null && tempPcmFile.exists()) tempPcmFile.delete();
                cleanupCache();
            }
        }).start();
    }

    private String getOutputByFormat(RecognitionResult result, OutputFormat format) {
        switch (format) {
            case PLAIN_TEXT: return result.plainText;
            case TIMESTAMP_TEXT: return result.timestampText;
            case SRT: return result.srtContent;
            case ASS: return result.assContent;
            default: return result.plainText;
        }
    }

    /**
     * One line per token that is non-empty after filtering, e.g. "[1.260] word"; the time shown is
     * the token's start.
     */
    private String generateTimestampText(List<TokenTimestamp> tokens) {
        StringBuilder sb = new StringBuilder();
        for (TokenTimestamp tt : tokens) {
            String cleanToken = filterSpecialTokens(tt.token);
            if (!cleanToken.isEmpty()) {
                sb.append(String.format("[%.3f] %s\n", tt.startTime, cleanToken));
            }
        }
        return sb.toString().trim();
    }

    /**
     * Numbering counts only written segments, so skipped empty segments leave no gaps; each block
     * is index, time range, text and a blank line.
     */
    private String generateSrt(List<SubtitleSegment> segments) {
        StringBuilder srt = new StringBuilder();
        int index = 1;
        for (SubtitleSegment seg : segments) {
            String cleanText = filterSpecialTokens(seg.text);
            if (cleanText.isEmpty()) continue;
            srt.append(index++).append("\n");
            srt.append(formatSrtTime(seg.startTime)).append(" --> ").append(formatSrtTime(seg.endTime)).append("\n");
            srt.append(cleanText).append("\n\n");
        }
        return srt.toString().trim();
    }

    /**
     * Builds a complete ASS script: header with the play resolution, one Default style, and a
     * Dialogue event per segment with non-empty filtered text.
     */
    private String generateAss(List<SubtitleSegment> segments, int width, int height, String fontName, int fontSize) {
        StringBuilder ass = new StringBuilder();
        ass.append("[Script Info]\n");
        ass.append("Title: ATool ASR 识别生成\n");
        ass.append("ScriptType: v4.00+\n");
        ass.append("PlayResX: ").append(width).append("\n");
        ass.append("PlayResY: ").append(height).append("\n\n");
        ass.append("[V4+ Styles]\n");
        ass.append("Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding\n");
        // Locale.US keeps the numeric fields in ASCII digits; font name and size come from
        // setAssStyle.
        ass.append(String.format(Locale.US, "Style: Default,%s,%d,&H00FFFFFF,&H000000FF,&H00000000,&H00000000,0,0,0,0,100,100,0,0,1,2,1,2,10,10,40,1\n\n", fontName, fontSize));
        ass.append("[Events]\n");
        ass.append("Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n");
        for (SubtitleSegment seg : segments) {
            String cleanText = filterSpecialTokens(seg.text);
            if (cleanText.isEmpty()) continue;
            // Text is the last field of the Dialogue line, so commas in it are written as they
            // are.
            ass.append("Dialogue: 0,").append(formatAssTime(seg.startTime)).append(",").append(formatAssTime(seg.endTime)).append(",").append("Default,,0,0,0,,").append(cleanText).append("\n");
        }
        return ass.toString().trim();
    }

    /**
     * Removes every SPECIAL_TOKENS marker, turns each ▁ into a space and collapses whitespace
     * runs; null or empty input gives "". E.g. "<|en|>▁hello▁world" becomes "hello world".
     */
    public String filterSpecialTokens(String text) {
        if (text == null || text.isEmpty()) return "";
        String result = text;
        for (String token : SPECIAL_TOKENS) {
            result = result.replace(token, "");
        }
        result = result.replace("▁", " ");
        return result.trim().replaceAll("\\s+", " ");
    }

    /**
     * E.g. 3725.5 s: 1 hour, 125.5 s left gives 2 minutes, 5 seconds and 500 ms, so
     * "01:02:05,500"; milliseconds are truncated, not rounded.
     */
    private static String formatSrtTime(float seconds) {
        int hours = (int)(seconds / 3600);
        int minutes = (int)((seconds % 3600) / 60);
        int secs = (int)(seconds % 60);
        int millis = (int)((seconds - (int)seconds) * 1000);
        return String.format(Locale.US, "%02d:%02d:%02d,%03d", hours, minutes, secs, millis);
    }

    /**
     * Same split as formatSrtTime but with centiseconds and an unpadded hour, e.g. 3725.5 s gives
     * "1:02:05.50".
     */
    private static String formatAssTime(float seconds) {
        int hours = (int)(seconds / 3600);
        int minutes = (int)((seconds % 3600) / 60);
        int secs = (int)(seconds % 60);
        int centis = (int)((seconds - (int)seconds) * 100);
        return String.format(Locale.US, "%d:%02d:%02d.%02d", hours, minutes, secs, centis);
    }

    /**
     * Filled from ffprobe key=value output; fields absent from the output stay 0.
     */
    private static class AudioInfo { float durationSeconds; int sampleRate; int channels; }

    /**
     * Copies the content Uri to a temp file because ffprobe takes a path, then reads the duration,
     * sample_rate and channels lines; a malformed value throws out to startRecognition.
     */
    private AudioInfo getAudioInfo(Uri uri) throws IOException {
        AudioInfo info = new AudioInfo();
        File inputFile = new File(cacheDir, "temp_info_" + System.currentTimeMillis());
        try (InputStream is = context.getContentResolver().openInputStream(uri); FileOutputStream fos = new FileOutputStream(inputFile)) {
            byte[] buffer = new byte[8192]; int len; while ((len = is.read(buffer)) > 0) fos.write(buffer, 0, len);
        }
        // noprint_wrappers=1 makes ffprobe print bare key=value lines, which the loop below
        // matches by prefix.
        String cmd = "-v error -show_entries format=duration -show_entries stream=sample_rate,channels -of default=noprint_wrappers=1 " + inputFile.getAbsolutePath();
        FFprobeSession session = FFprobeKit.execute(cmd);
        String[] lines = session.getOutput().split("\n");
        for (String line : lines) {
            if (line.startsWith("duration=")) info.durationSeconds = Float.parseFloat(line.split("=")[1]);
            else if (line.startsWith("sample_rate=")) info.sampleRate = Integer.parseInt(line.split("=")[1]);
            else if (line.startsWith("channels=")) info.channels = Integer.parseInt(line.split("=")[1]);
        }
        inputFile.delete();
        return info;
    }

    /**
     * Copies the Uri to a temp file and has FFmpeg write mono, 16 kHz, signed 16-bit little-endian
     * raw PCM; both file names start with decode_ so cleanupCache can remove leftovers.
     */
    private File decodeAudioToPCMFile(Uri uri) throws IOException {
        File inputFile = new File(cacheDir, "decode_input_" + System.currentTimeMillis());
        File pcmFile = new File(cacheDir, "decode_output_" + System.currentTimeMillis() + ".pcm");
        try (InputStream is = context.getContentResolver().openInputStream(uri); FileOutputStream fos = new FileOutputStream(inputFile)) {
            if (is == null) throw new IOException("无法打开输入流");
            byte[] buffer = new byte[8192]; int len; while ((len = is.read(buffer)) > 0) fos.write(buffer, 0, len);
        }
        String cmd = String.format(Locale.US, "-i %s -ac 1 -ar %d -f s16le -y %s", inputFile.getAbsolutePath(), TARGET_SAMPLE_RATE, pcmFile.getAbsolutePath());
        FFmpegSession session = FFmpegKit.execute(cmd);
        inputFile.delete();
        // On a failed return code the partial PCM file is removed before throwing; the input copy
        // has already been deleted.
        if (!ReturnCode.isSuccess(session.getReturnCode())) { pcmFile.delete(); throw new IOException("FFmpeg解码失败: " + session.getFailStackTrace()); }
        return pcmFile;
    }

    /**
     * Returns exactly numSamples floats scaled to [-1, 1); samples past what the single read call
     * returned stay 0.0, padding a short read with silence.
     */
    private float[] readChunkFromFile(File pcmFile, int startSample, int numSamples) throws IOException {
        float[] samples = new float[numSamples];
        try (FileInputStream fis = new FileInputStream(pcmFile)) {
            // Byte offset is startSample × 2, computed as a long.
            fis.skip(startSample * 2L);
            byte[] buffer = new byte[numSamples * 2];
            int read = fis.read(buffer);
            int actualSamples = read / 2;
            ByteBuffer bb = ByteBuffer.wrap(buffer, 0, read).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < actualSamples; i++) samples[i] = bb.getShort() / 32768.0f;
        }
        return samples;
    }

    /**
     * Energy VAD over 10 ms frames of 160 samples: a frame is speech when its mean squared
     * amplitude exceeds vadEnergyThreshold (0.01 by default, an RMS of 0.1). A trailing partial
     * frame is ignored.
     */
    private boolean hasSpeech(float[] samples) {
        int frameSize = HOP_SIZE; int numFrames = samples.length / frameSize; int speechFrames = 0;
        for (int i = 0; i < numFrames; i++) {
            float energy = 0.0f; for (int j = 0; j < frameSize; j++) { float s = samples[i * frameSize + j]; energy += s * s; }
            energy /= frameSize; if (energy > vadEnergyThreshold) speechFrames++;
        }
        // Both conditions must hold: more than 10% speech frames and more than 0.25 s of them. A
        // 30 s chunk (3000 frames) needs over 300 loud frames; a 1 s chunk needs about 26. With
        // fewer than 160 samples the ratio is 0/0 = NaN and the chunk counts as silent.
        float speechRatio = (float) speechFrames / numFrames; float speechDuration = speechFrames * 0.01f;
        return speechRatio > 0.1f && speechDuration > minSpeechDuration;
    }

    /**
     * Per-chunk decode: the concatenated token text with special tokens still in it, and the
     * matching timestamps.
     */
    public static class ChunkResult {
        public String text;
        public List<TokenTimestamp> tokens;
        ChunkResult(String text, List<TokenTimestamp> tokens) { this.text = text; this.tokens = tokens; }
    }

    /**
     * Returns null when the chunk is too short for seven mel frames (under 1472 samples); any
     * other failure is logged and rethrown as RuntimeException.
     */
    ChunkResult processChunk(float[] audioSamples, float timeOffset) {
        try {
            float[][] melFeatures = extractLogMelFeatures(audioSamples);
            if (melFeatures == null || melFeatures.length == 0) return null;
            if (negMean != null && invStddev != null) applyCmvnToMel(melFeatures);
            float[][] stackedFeatures = applyLfr(melFeatures, LFR_M, LFR_N);
            // Each stacked frame advances 6 hops: 160 × 6 / 16000 = 0.06 s, which sets the spacing
            // of token timestamps.
            float frameDuration = (HOP_SIZE * LFR_N) / (float) TARGET_SAMPLE_RATE;
            return runInferenceChunk(stackedFeatures, frameDuration, timeOffset);
        } catch (Exception e) {
            Log.e(TAG, "处理块失败", e);
            throw new RuntimeException("处理块失败: " + e.getMessage(), e);
        }
    }

    /**
     * Feeds four tensors named x, x_length, language and text_norm; x has shape [1, frames, 560].
     * The language and normalisation ids are read from the fields at call time.
     */
    private ChunkResult runInferenceChunk(float[][] features, float frameDuration, float timeOffset) throws OrtException {
        int numFrames = features.length;
        float[][][] xArray = new float[1][numFrames][INPUT_DIM];
        for (int t = 0; t < numFrames; t++) System.arraycopy(features[t], 0, xArray[0][t], 0, INPUT_DIM);
        int[] xLength = { numFrames };
        int[] language = { currentLanguage.id };
        int[] textNorm = { currentTextNorm.id };

        Map<String, OnnxTensor> inputMap = new HashMap<>();
        inputMap.put("x", OnnxTensor.createTensor(ortEnv, xArray));
        inputMap.put("x_length", OnnxTensor.createTensor(ortEnv, xLength));
        inputMap.put("language", OnnxTensor.createTensor(ortEnv, language));
        inputMap.put("text_norm", OnnxTensor.createTensor(ortEnv, textNorm));

        // The Result is closed by try-with-resources and the input tensors in finally, so native
        // memory is released even when run throws.
        try (OrtSession.Result result = ortSession.run(inputMap)) {
            Optional<OnnxValue> logitsOpt = result.get("logits");
            // Prefers an output named logits; otherwise the first output is taken as the logits
            // tensor. No output at all yields an empty result.
            if (!logitsOpt.isPresent()) {
                Iterator<Map.Entry<String, OnnxValue>> iter = result.iterator();
                if (iter.hasNext()) logitsOpt = Optional.of(iter.next().getValue());
            }
            if (logitsOpt.isPresent()) {
                OnnxTensor logitsTensor = (OnnxTensor) logitsOpt.get();
                // Batch size is 1, so logits[0] is the [frames, vocabulary] score matrix.
                float[][][] logits = (float[][][]) logitsTensor.getValue();
                return ctcDecodeChunk(logits[0], frameDuration, timeOffset);
            }
            return new ChunkResult("", new ArrayList<>());
        } finally {
            for (OnnxTensor tensor : inputMap.values()) tensor.close();
        }
    }

    /**
     * Greedy CTC: each frame takes its highest-scoring class, then blanks and consecutive repeats
     * are dropped. E.g. argmax [5, 5, 7, 7] with offset 30 s emits token 5 at 30.00–30.06 s and
     * token 7 at 30.12–30.18 s.
     */
    private ChunkResult ctcDecodeChunk(float[][] logits, float frameDuration, float timeOffset) {
        int T = logits.length;
        int vocabSize = logits[0].length;
        StringBuilder text = new StringBuilder();
        List<TokenTimestamp> timestamps = new ArrayList<>();
        Integer prevToken = null;

        for (int t = 0; t < T; t++) {
            int maxIdx = 0;
            float maxVal = logits[t][0];
            for (int i = 1; i < vocabSize; i++) if (logits[t][i] > maxVal) { maxVal = logits[t][i]; maxIdx = i; }
            // Index 0 is treated as the CTC blank. A blank frame resets prevToken, so the same
            // token on both sides of a blank is emitted twice.
            if (maxIdx == 0) { prevToken = null; continue; }
            if (prevToken == null || maxIdx != prevToken) {
                // A class index beyond the vocabulary emits nothing but still becomes prevToken,
                // so its repeats are suppressed too.
                if (maxIdx < vocabulary.size()) {
                    String token = vocabulary.get(maxIdx);
                    float startTime = timeOffset + t * frameDuration;
                    float endTime = timeOffset + (t + 1) * frameDuration;
                    text.append(token);
                    timestamps.add(new TokenTimestamp(token, startTime, endTime, maxIdx));
                }
                prevToken = maxIdx;
            }
        }
        String rawText = text.toString();
        return new ChunkResult(rawText, timestamps);
    }

    /**
     * Concatenates chunk tokens in order, dropping those that start more than 0.5 s before the
     * previous chunk's last token ended, which trims most of the 1 s overlap decoded twice by
     * neighbouring chunks.
     */
    private RecognitionResult mergeChunkResults(List<ChunkResult> chunks, float totalDuration) {
        StringBuilder fullText = new StringBuilder();
        List<TokenTimestamp> allTokens = new ArrayList<>();
        List<String> textSegments = new ArrayList<>();
        float lastEndTime = -1.0f;

        for (int i = 0; i < chunks.size(); i++) {
            ChunkResult chunk = chunks.get(i);
            for (TokenTimestamp tt : chunk.tokens) {
                // E.g. previous chunk's last token ends at 29.9 s: tokens here starting before
                // 29.4 s are skipped, those from 29.4 s on are kept.
                if (tt.startTime < lastEndTime - 0.5f) continue;
                allTokens.add(tt);
                fullText.append(tt.token);
            }
            // lastEndTime comes from the chunk's own last token even when some of its tokens were
            // skipped; a chunk with no tokens leaves it unchanged.
            if (!chunk.tokens.isEmpty()) lastEndTime = chunk.tokens.get(chunk.tokens.size() - 1).endTime;
        }

        List<SubtitleSegment> segments = generateSubtitleSegments(allTokens);
        String rawText = fullText.toString();

        RecognitionResult result = new RecognitionResult();
        result.rawText = rawText;
        result.audioDuration = totalDuration;
        result.tokens = allTokens;
        result.timestamps = extractTimestamps(allTokens);
        result.subtitleSegments = segments;

        callback.onProgress("总token数: " + allTokens.size());
        callback.onProgress("字幕段数: " + segments.size());
        return result;
    }

    /**
     * Frames of 512 samples every 160, Hamming-windowed, FFT power spectrum, 80 mel bands, natural
     * log. Returns null if fewer than seven frames fit.
     */
    private float[][] extractLogMelFeatures(float[] audio) {
        // E.g. 30 s (480000 samples): (480000 − 512) / 160 + 1 = 2997 frames; trailing samples
        // that do not fill a whole frame are dropped.
        int numFrames = Math.max(0, (audio.length - FFT_SIZE) / HOP_SIZE + 1);
        if (numFrames < LFR_M) return null;

        float[][] melFeatures = new float[numFrames][MEL_BANDS];
        double[] window = new double[FFT_SIZE];
        // Hamming window, rebuilt on every call along with the filter bank.
        for (int i = 0; i < FFT_SIZE; i++) window[i] = 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (FFT_SIZE - 1));

        float[][] melFilterBank = createMelFilterBank();
        double[] frame = new double[FFT_SIZE];
        double[] real = new double[FFT_SIZE];
        double[] imag = new double[FFT_SIZE];

        for (int t = 0; t < numFrames; t++) {
            int start = t * HOP_SIZE;
            for (int i = 0; i < FFT_SIZE; i++) frame[i] = (start + i) < audio.length ? audio[start + i] * window[i] : 0.0;
            System.arraycopy(frame, 0, real, 0, FFT_SIZE);
            Arrays.fill(imag, 0.0);
            fft(real, imag, false);

            // Only bins 0..256 (0 to 8000 Hz) are used; for real input the upper half of the FFT
            // mirrors them.
            int numBins = FFT_SIZE / 2 + 1;
            for (int m = 0; m < MEL_BANDS; m++) {
                double melEnergy = 0;
                for (int k = 0; k < numBins; k++) {
                    double power = real[k] * real[k] + imag[k] * imag[k];
                    melEnergy += melFilterBank[m][k] * power;
                }
                // The 1e-10 floor keeps the log finite on silent frames; log(1e-10) ≈ −23.03.
                melFeatures[t][m] = (float) Math.log(Math.max(melEnergy, 1e-10));
            }
        }
        return melFeatures;
    }

    /**
     * Triangular filters on the mel scale: 82 points evenly spaced in mel from 0 to 8000 Hz give
     * 80 overlapping triangles, each rising from its left point to 1 at its centre and falling to
     * its right point.
     */
    private float[][] createMelFilterBank() {
        int numBins = FFT_SIZE / 2 + 1;
        float[][] filterBank = new float[MEL_BANDS][numBins];
        double fftFreqBin = TARGET_SAMPLE_RATE / (double) FFT_SIZE;
        double melMin = hzToMel(MEL_MIN_HZ);
        double melMax = hzToMel(MEL_MAX_HZ);
        double[] melCenters = new double[MEL_BANDS + 2];
        for (int i = 0; i < MEL_BANDS + 2; i++) melCenters[i] = melMin + (melMax - melMin) * i / (MEL_BANDS + 1);
        int[] fftBins = new int[MEL_BANDS + 2];
        for (int i = 0; i < MEL_BANDS + 2; i++) {
            // Bin width is 16000 / 512 = 31.25 Hz, so e.g. 1000 Hz maps to bin 32; indices are
            // clamped to 0..256.
            fftBins[i] = (int) Math.floor(melToHz(melCenters[i]) / fftFreqBin);
            fftBins[i] = Math.max(0, Math.min(numBins - 1, fftBins[i]));
        }
        for (int m = 0; m < MEL_BANDS; m++) {
            int left = fftBins[m], center = fftBins[m + 1], right = fftBins[m + 2];
            if (center > left) for (int k = left; k < center; k++) filterBank[m][k] = (float)(k - left) / (center - left);
            if (right > center) for (int k = center; k < right; k++) filterBank[m][k] = (float)(right - k) / (right - center);
            // Centre weight 1 is set last; when neighbouring points share a bin, the triangle
            // reduces to this single bin.
            if (center < numBins) filterBank[m][center] = 1.0f;
        }
        return filterBank;
    }

    /**
     * Mel conversion using 2595·log10(1 + f/700) and its inverse.
     */
    private double hzToMel(double hz) { return 2595.0 * Math.log10(1.0 + hz / 700.0); }
    private double melToHz(double mel) { return 700.0 * (Math.pow(10.0, mel / 2595.0) - 1.0); }

    /**
     * In-place iterative radix-2 FFT; n must be a power of two (512 here), since the butterfly
     * stages assume it.
     */
    private void fft(double[] real, double[] imag, boolean inverse) {
        int n = real.length;
        if (n <= 1) return;
        // Bit-reversal reordering so the butterflies can combine pairs in place; j tracks the
        // reversed index of i.
        int j = 0;
        for (int i = 0; i < n; i++) {
            if (j > i) { double temp = real[i]; real[i] = real[j]; real[j] = temp; temp = imag[i]; imag[i] = imag[j]; imag[j] = temp; }
            int m = n >> 1;
            while (m >= 1 && j >= m) { j -= m; m >>= 1; }
            j += m;
        }
        // Stages with spans 2, 4, ..., n; each combines half-spans with a twiddle factor advanced
        // by multiplying with (wlenR, wlenI).
        int len = 2;
        while (len <= n) {
            double ang = 2 * Math.PI / len * (inverse ? -1 : 1);
            double wlenR = Math.cos(ang);
            double wlenI = Math.sin(ang);
            int i = 0;
            while (i < n) {
                double wR = 1, wI = 0;
                int k = 0;
                while (k < len / 2) {
                    int evenIdx = i + k;
                    int oddIdx = i + k + len / 2;
                    double uR = real[evenIdx];
                    double uI = imag[evenIdx];
                    double vR = real[oddIdx] * wR - imag[oddIdx] * wI;
                    double vI = real[oddIdx] * wI + imag[oddIdx] * wR;
                    real[evenIdx] = uR + vR; imag[evenIdx] = uI + vI;
                    real[oddIdx] = uR - vR; imag[oddIdx] = uI - vI;
                    double newWR = wR * wlenR - wI * wlenI;
                    double newWI = wR * wlenI + wI * wlenR;
                    wR = newWR; wI = newWI;
                    k++;
                }
                i += len;
            }
            len <<= 1;
        }
        // The inverse transform also scales by 1/n.
        if (inverse) for (int i = 0; i < n; i++) { real[i] /= n; imag[i] /= n; }
    }

    /**
     * Normalises in place, per band: (x − mean) / std via the precomputed negMean and invStddev.
     */
    private void applyCmvnToMel(float[][] melFeatures) {
        for (int i = 0; i < melFeatures.length; i++)
            for (int j = 0; j < MEL_BANDS; j++)
                melFeatures[i][j] = (melFeatures[i][j] + negMean[j]) * invStddev[j];
    }

    /**
     * Output frame i joins mel frames 6i..6i+6 into one 560-value vector, padding past the end
     * with the last mel frame. E.g. 100 mel frames give ceil(100 / 6) = 17 stacked frames; the
     * last covers frames 96–102, where 100–102 are copies of frame 99.
     */
    private float[][] applyLfr(float[][] features, int lfr_m, int lfr_n) {
        int T = features.length, D = features[0].length;
        int T2 = (T + lfr_n - 1) / lfr_n;
        float[][] stacked = new float[T2][lfr_m * D];
        for (int i = 0; i < T2; i++) {
            int startIdx = i * lfr_n, offset = 0;
            for (int j = 0; j < lfr_m; j++) {
                int idx = startIdx + j;
                float[] src = (idx < T) ? features[idx] : features[T - 1];
                System.arraycopy(src, 0, stacked[i], offset, D);
                offset += D;
            }
        }
        return stacked;
    }

    /**
     * Closes a segment after a single-character punctuation token, after 15 tokens, once it spans
     * at least 5 s, or at the last token. Times come from its first and last tokens, and indices
     * are 1-based in order.
     */
    private List<SubtitleSegment> generateSubtitleSegments(List<TokenTimestamp> tokens) {
        List<SubtitleSegment> segments = new ArrayList<>();
        if (tokens.isEmpty()) return segments;
        StringBuilder currentText = new StringBuilder();
        float segmentStart = tokens.get(0).startTime;
        float segmentEnd = tokens.get(0).endTime;
        int tokenCount = 0;

        for (int i = 0; i < tokens.size(); i++) {
            TokenTimestamp tt = tokens.get(i);
            currentText.append(tt.token);
            segmentEnd = tt.endTime;
            tokenCount++;
            // E.g. tokens 0.06 s apart without punctuation hit the 15-token limit (about 0.9 s)
            // long before 5 s; the time limit matters when gaps separate tokens.
            boolean shouldSplit = isPunctuation(tt.token) || tokenCount >= 15 || (segmentEnd - segmentStart) >= 5.0f || i == tokens.size() - 1;
            if (shouldSplit) {
                String text = currentText.toString();
                if (!text.isEmpty()) segments.add(new SubtitleSegment(segments.size() + 1, segmentStart, segmentEnd, text));
                currentText.setLength(0); tokenCount = 0;
                if (i < tokens.size() - 1) segmentStart = tokens.get(i + 1).startTime;
            }
        }
        return segments;
    }

    /**
     * Only single-character tokens count, so a token with a ▁ prefix or several characters never
     * splits a segment.
     */
    private boolean isPunctuation(String token) {
        String punctuations = "。，！？；：、.,!?;:\"\"''()[]{}";
        return token.length() == 1 && punctuations.contains(token);
    }

    /**
     * Start times in token order, parallel to result.tokens.
     */
    private float[] extractTimestamps(List<TokenTimestamp> tokens) {
        float[] timestamps = new float[tokens.size()];
        for (int i = 0; i < tokens.size(); i++) timestamps[i] = tokens.get(i).startTime;
        return timestamps;
    }

    /**
     * Deletes every file whose name starts with decode_, which covers both the copied input and
     * the PCM output of decodeAudioToPCMFile.
     */
    private void cleanupCache() {
        File[] files = cacheDir.listFiles();
        if (files != null) for (File f : files) if (f.isFile() && f.getName().startsWith("decode_")) f.delete();
    }

    /**
     * Closes the session and sweeps the cache; the environment is kept, and loadModel must run
     * again before further recognition.
     */
    public void release() {
        try {
            if (ortSession != null) { ortSession.close(); ortSession = null; }
        } catch (OrtException e) { Log.e(TAG, "释放失败", e); }
        cleanupCache();
    }
}
