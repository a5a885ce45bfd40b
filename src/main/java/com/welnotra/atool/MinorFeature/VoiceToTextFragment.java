/*
 * Records from the microphone on a background thread, turns fixed-length chunks into text with a
 * SenseVoice model and appends each recognised piece to an editor. The start/stop button works
 * through the volatile isRecording flag. startRecognition checks the permission and the local
 * model, then starts recordAndRecognize, which loops while the flag is true. stopRecognition and
 * onDestroyView only clear the flag; the thread itself releases the recorder and the model and
 * restores the button. All UI updates from that thread go through postUi, which drops them once
 * the view is gone.
 */
package com.welnotra.atool.MinorFeature;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welnotra.atool.AI.SenseVoice.SenseVoiceASR;
import com.welnotra.atool.AI.SenseVoice.SenseVoiceModelDownloadDialog;
import com.welnotra.atool.AI.SenseVoice.SenseVoiceModelManager;
import com.welnotra.atool.databinding.FragmentVoiceToTextBinding;

import io.github.rosemoe.sora.text.Content;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 语音转文字：开始后以 16kHz 单声道录音，每满一段交给 SenseVoice 识别，文字追加到编辑器；
 * 停止时识别剩余的录音。设置按钮打开 SenseVoice 模型下载。
 */
public class VoiceToTextFragment extends Fragment {
    private static final String TAG = "VoiceToTextFragment";
    private static final int SAMPLE_RATE = 16000;
    /**
     * At 16000 samples per second, a full segment holds 48000 samples.
     */
    private static final int SEGMENT_SECONDS = 3;            // 每段识别的录音长度
    /**
     * Equals 8000 samples.
     */
    private static final int MIN_TAIL_SAMPLES = SAMPLE_RATE / 2; // 停止时不足半秒的尾巴不识别
    private static final int PERMISSION_REQUEST_RECORD_AUDIO = 1;

    private FragmentVoiceToTextBinding binding;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by the main thread and read by the recording loop; volatile lets the loop see a
     * stop.
     */
    private volatile boolean isRecording = false;
    private Thread recordThread;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentVoiceToTextBinding.inflate(inflater, container, false);
        binding.codeEditor.setWordwrap(true);
        binding.btnSettings.setOnClickListener(v -> new SenseVoiceModelDownloadDialog(requireContext()).show());
        binding.btnStartStop.setOnClickListener(v -> {
            if (isRecording) {
                stopRecognition();
            } else {
                startRecognition();
            }
        });
        return binding.getRoot();
    }

    private void startRecognition() {
        // A stopped session may still be recognising its tail. A new start is refused until that
        // thread ends, so two threads never share the recorder and the model.
        if (recordThread != null && recordThread.isAlive()) {
            binding.tvStatus.setText("正在结束上一次识别...");
            return;
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // After the user answers, onRequestPermissionsResult calls startRecognition again.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_RECORD_AUDIO);
            return;
        }
        // 与字幕、识别对话框相同：使用第一个完整的本地模型，没有时打开下载
        List<SenseVoiceModelManager.ModelInfo> models = SenseVoiceModelManager.getLocalModels();
        // Only the first local model is checked; if it is incomplete, later complete ones are not
        // tried.
        if (models.isEmpty() || !models.get(0).checkModelComplete()) {
            binding.tvStatus.setText("未找到语音识别模型，请先下载");
            new SenseVoiceModelDownloadDialog(requireContext()).show();
            return;
        }
        File modelDir = models.get(0).getModelDir();

        // Set before the thread starts so the button acts as stop right away, even while the model
        // is still loading.
        isRecording = true;
        binding.btnStartStop.setText("停止识别");
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.tvStatus.setText("正在加载模型...");
        Context appContext = requireContext().getApplicationContext();
        recordThread = new Thread(() -> recordAndRecognize(appContext, modelDir), "VoiceToText");
        recordThread.start();
    }

    private void stopRecognition() {
        isRecording = false;
        // The button stays disabled until the recording thread's final UI update re-enables it, so
        // start cannot be pressed while the tail is being recognised.
        binding.btnStartStop.setEnabled(false);
        binding.tvStatus.setText("正在识别剩余录音...");
    }

    /** 录音线程：读满一段就识别一段，停止后识别剩余部分，最后释放录音和模型。 */
    private void recordAndRecognize(Context context, File modelDir) {
        SenseVoiceASR asr = new SenseVoiceASR(context, new SenseVoiceASR.SenseVoiceCallback() {
            @Override
            public void onProgress(String message) {
                Log.d(TAG, message);
            }

            @Override
            public void onSuccess(SenseVoiceASR.RecognitionResult result) {
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, error);
            }
        });
        AudioRecord audioRecord = null;
        String endStatus = "已停止";
        try {
            // The model loads on this thread, so the status stays on loading until recording
            // begins.
            asr.loadModel(modelDir.getAbsolutePath());
            // The buffer size is in bytes: 16000 samples × 2 bytes × 2 seconds = 64000, used
            // unless the device minimum is larger.
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // 两秒的缓冲，识别一段时录音不丢
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuffer, SAMPLE_RATE * 2 * 2));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                endStatus = "录音初始化失败";
                // Returning still runs finally, which releases the model and posts endStatus.
                return;
            }
            audioRecord.startRecording();
            postUi(() -> binding.tvStatus.setText("正在识别..."));

            float[] segment = new float[SAMPLE_RATE * SEGMENT_SECONDS];
            // Each read asks for 1600 samples, a tenth of a second.
            short[] buffer = new short[SAMPLE_RATE / 10];
            int filled = 0;
            long segmentStart = 0;
            while (isRecording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    endStatus = "录音出错: " + read;
                    break;
                }
                for (int i = 0; i < read; i++) {
                    // Scales 16-bit PCM to [-1, 1): -32768 becomes -1.0 and 16384 becomes 0.5.
                    segment[filled++] = buffer[i] / 32768f;
                    // A segment can fill in the middle of a read; the rest of that read starts the
                    // next segment.
                    if (filled == segment.length) {
                        recognize(asr, segment, segmentStart);
                        // segmentStart counts samples since recording began: the third segment
                        // starts at 96000, which recognize turns into 6.0 seconds.
                        segmentStart += filled;
                        filled = 0;
                    }
                }
            }
            // Runs after a stop or a read error; leftovers under half a second are dropped, so
            // 7999 samples are skipped and 8000 are recognised.
            if (filled >= MIN_TAIL_SAMPLES) {
                // Copies only the filled part, so old samples from the previous segment are not
                // recognised.
                recognize(asr, Arrays.copyOf(segment, filled), segmentStart);
            }
        } catch (Exception e) {
            Log.e(TAG, "识别失败", e);
            endStatus = "识别失败: " + e.getMessage();
        } finally {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (IllegalStateException ignored) {
                }
                audioRecord.release();
            }
            asr.release();
            // Also cleared here, so a loop that ended by error or exception leaves the flag
            // matching the idle button.
            isRecording = false;
            String status = endStatus;
            postUi(() -> {
                binding.tvStatus.setText(status);
                binding.progressBar.setVisibility(View.GONE);
                binding.btnStartStop.setText("开始识别");
                binding.btnStartStop.setEnabled(true);
            });
        }
    }

    private void recognize(SenseVoiceASR asr, float[] samples, long startSample) {
        // Only non-blank results reach the editor, and they are trimmed first.
        String text = asr.recognizeStream(samples, startSample / (float) SAMPLE_RATE);
        if (text != null && !text.trim().isEmpty()) {
            postUi(() -> appendText(text.trim()));
        }
    }

    private void appendText(String text) {
        Content content = binding.codeEditor.getText();
        int line = content.getLineCount() - 1;
        // Inserts at the end of the last line, so successive pieces are joined directly with no
        // separator.
        content.insert(line, content.getColumnCount(line), text);
    }

    /** 界面已销毁时丢弃更新。 */
    private void postUi(Runnable action) {
        mainHandler.post(() -> {
            // Runs on the main thread, where binding is also set to null, so the check and the
            // action cannot race.
            if (binding != null) action.run();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_RECORD_AUDIO) {
            // An empty grantResults, from an interrupted request, is treated as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecognition();
            } else if (binding != null) {
                binding.tvStatus.setText("需要录音权限");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the recording loop; the thread then finishes its tail and cleanup on its own, and
        // its UI updates are dropped.
        isRecording = false;
        binding.codeEditor.release();
        binding = null;
    }
}
