/*
 * Recognizes speech in a list of audio files with the first locally installed SenseVoice model and
 * writes one output file per file with usable text into the project directory. show checks the
 * model, the format dialog yields one index into three parallel arrays, and startRecognition opens
 * a log dialog and hands off to processFile. processFile handles one file at a time and chains to
 * the next through the main Handler. Recognition runs on a new thread per file, while log lines,
 * successPaths updates and the final summary are all posted to the main thread. The listener
 * receives a copy of successPaths once the user confirms, or right away if the log dialog is
 * already gone.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.AI.SenseVoice.SenseVoiceASR;
import com.welnotra.atool.AI.SenseVoice.SenseVoiceModelDownloadDialog;
import com.welnotra.atool.AI.SenseVoice.SenseVoiceModelManager;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * AI语音识别对话框
 * 用SenseVoice模型把每个音频文件识别成文字，按所选格式（文本、时间戳文本、SRT、ASS）写入项目目录
 */
public class AIASRDialog {

    /**
     * FORMAT_NAMES, FORMATS and EXTENSIONS are read with the same index, so all three must keep
     * the same length and order; both text formats share the .txt extension.
     */
    private static final String[] FORMAT_NAMES = {"纯文本 (.txt)", "时间戳文本 (.txt)", "SRT字幕 (.srt)", "ASS字幕 (.ass)"};
    private static final SenseVoiceASR.OutputFormat[] FORMATS = {
            SenseVoiceASR.OutputFormat.PLAIN_TEXT, SenseVoiceASR.OutputFormat.TIMESTAMP_TEXT,
            SenseVoiceASR.OutputFormat.SRT, SenseVoiceASR.OutputFormat.ASS};
    private static final String[] EXTENSIONS = {".txt", ".txt", ".srt", ".ass"};

    private final Context context;
    private final List<String> audioPaths;
    /**
     * Every UI change and every successPaths update goes through this main-thread handler, because
     * recognition callbacks may arrive on the recognition thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> successPaths = new ArrayList<>();
    private OnASRCompleteListener completeListener;
    private SenseVoiceModelManager.ModelInfo modelInfo;
    private AlertDialog progressDialog;
    private TextView progressTvLog;
    private ScrollView progressScroll;
    /**
     * Set when recognition starts and cleared only when the run is finished, so show refuses a
     * second run while one is in progress.
     */
    private boolean isProcessing = false;

    public interface OnASRCompleteListener {
        void onASRComplete(List<String> successPaths);
    }

    public AIASRDialog(Context context, List<String> audioPaths) {
        this.context = context;
        this.audioPaths = audioPaths;
    }

    public void setOnASRCompleteListener(OnASRCompleteListener listener) {
        this.completeListener = listener;
    }

    public void show() {
        if (isProcessing) {
            Toast.makeText(context, "正在处理中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }
        // Like the subtitle dialog: the first local model is used when complete, otherwise the
        // download dialog opens instead.
        List<SenseVoiceModelManager.ModelInfo> models = SenseVoiceModelManager.getLocalModels();
        // An empty model list gives null, which falls into the download branch below just like an
        // incomplete model.
        modelInfo = models.isEmpty() ? null : models.get(0);
        if (modelInfo == null || !modelInfo.checkModelComplete()) {
            new SenseVoiceModelDownloadDialog(context).show();
            return;
        }
        showFormatDialog();
    }

    private void showFormatDialog() {
        RadioGroup rgFormat = new RadioGroup(context);
        rgFormat.setPadding(48, 24, 48, 0);
        for (int i = 0; i < FORMAT_NAMES.length; i++) {
            RadioButton rb = new RadioButton(context);
            // Ids start at 1, so the checked id minus 1 is the array index; for example the SRT
            // button has id 3 and maps to index 2.
            rb.setId(i + 1);
            rb.setText(FORMAT_NAMES[i]);
            rgFormat.addView(rb, new RadioGroup.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        rgFormat.check(1);

        // When no button is checked the id is -1, and Math.max turns -2 into index 0, plain text;
        // recognition starts only from the positive button.
        new MaterialAlertDialogBuilder(context)
                .setTitle("AI语音识别 (共 " + audioPaths.size() + " 个)")
                .setView(rgFormat)
                .setPositiveButton("开始", (dialog, which) ->
                        startRecognition(Math.max(0, rgFormat.getCheckedRadioButtonId() - 1)))
                .setNegativeButton("取消", null)
                .show();
    }

    private void startRecognition(int formatIndex) {
        isProcessing = true;
        showProgressDialog();
        // The directory is created here when missing so the output files written later have a
        // parent.
        File projectDir = new File(GetProjectCatalogue.getProjectDirectory());
        if (!projectDir.exists()) {
            projectDir.mkdirs();
        }
        appendLog("开始语音识别 " + audioPaths.size() + " 个文件");
        appendLog("输出格式: " + FORMAT_NAMES[formatIndex]);
        appendLog("输出目录: " + projectDir.getAbsolutePath());
        // Index 0 starts the chain; each file schedules the next, so this call returns before any
        // recognition completes.
        processFile(0, formatIndex, projectDir);
    }

    /** Files run one after another: each loads the model, recognizes, writes, then the next starts. */
    private void processFile(int index, int formatIndex, File projectDir) {
        if (index >= audioPaths.size()) {
            onAllFilesComplete();
            return;
        }
        File inputFile = new File(audioPaths.get(index));
        String fileName = inputFile.getName();
        // lastIndexOf > 0 keeps names that start with a dot whole, so ".wav" stays ".wav" while
        // "talk.mp3" becomes "talk".
        String baseName = fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        // The time and the first 8 characters of a random UUID keep names apart even for two
        // inputs with the same base name in the same second, giving for example
        // talk_语音识别_<time>_<8 chars>.srt.
        File outputFile = new File(projectDir, baseName + "_语音识别_" + time + "_" + uuid + EXTENSIONS[formatIndex]);
        String prefix = "文件 " + (index + 1) + ": ";
        appendLog("处理中 [" + (index + 1) + "/" + audioPaths.size() + "]: " + fileName);
        // next posts instead of calling processFile directly, so the following file starts on the
        // main thread after the current callback returns and after the successPaths add posted
        // just before it.
        Runnable next = () -> mainHandler.post(() -> processFile(index + 1, formatIndex, projectDir));

        // A one-element array lets the callback methods reach the recognizer, which is created
        // only after the callback object exists.
        SenseVoiceASR[] asrHolder = new SenseVoiceASR[1];
        SenseVoiceASR.SenseVoiceCallback callback = new SenseVoiceASR.SenseVoiceCallback() {
            @Override
            public void onProgress(String message) {
                appendLog(prefix + message);
            }

            @Override
            public void onSuccess(SenseVoiceASR.RecognitionResult result) {
                try {
                    // Blank or null text writes no file and later counts as a failure; the return
                    // still passes through finally, so the recognizer is released and the next
                    // file starts.
                    if (result.plainText == null || result.plainText.trim().isEmpty()) {
                        appendLog(prefix + "未识别到语音内容");
                        return;
                    }
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        // The text comes from getFormattedOutput in the format set on the
                        // recognizer before recognition, encoded as UTF-8.
                        fos.write(result.getFormattedOutput().getBytes(StandardCharsets.UTF_8));
                    }
                    // The add is posted so successPaths is touched only on the main thread, where
                    // onAllFilesComplete reads it.
                    mainHandler.post(() -> successPaths.add(outputFile.getAbsolutePath()));
                    appendLog(prefix + "识别成功 -> " + outputFile.getName());
                } catch (Exception e) {
                    appendLog(prefix + "写入失败: " + e.getMessage());
                } finally {
                    // Release and advance happen on every path here: success, blank result or
                    // write error.
                    asrHolder[0].release();
                    next.run();
                }
            }

            @Override
            public void onError(String error) {
                appendLog(prefix + error);
                asrHolder[0].release();
                next.run();
            }
        };
        asrHolder[0] = new SenseVoiceASR(context, callback);
        // Loading and recognition run off the main thread; any exception from these calls is
        // routed to onError, which releases this recognizer and moves on to the next file.
        new Thread(() -> {
            try {
                asrHolder[0].setEnableVAD(false);
                asrHolder[0].loadModel(modelInfo.getModelDir().getAbsolutePath());
                asrHolder[0].setOutputFormat(FORMATS[formatIndex]);
                asrHolder[0].startRecognition(Uri.fromFile(inputFile));
            } catch (Exception e) {
                callback.onError("模型加载失败: " + e.getMessage());
            }
        }).start();
    }

    private void onAllFilesComplete() {
        appendLog("所有文件处理完成");
        // Failures are total minus successes, so blank results, write errors and recognition
        // errors all count as failures.
        appendLog("成功: " + successPaths.size() + " 个，失败: " + (audioPaths.size() - successPaths.size()) + " 个");
        // If the log dialog was already dismissed there is no button to wait for, so the state is
        // reset and the listener notified at once.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = null;
            isProcessing = false;
            // The listener is called only when at least one file succeeded, and it gets a copy of
            // the list.
            if (completeListener != null && !successPaths.isEmpty()) {
                completeListener.onASRComplete(new ArrayList<>(successPaths));
            }
            return;
        }
        // Otherwise the waiting button becomes a confirm button; setting its click listener
        // replaces the dialog's own handling, which is why dismiss is called by hand.
        progressDialog.setTitle("AI语音识别完成");
        progressDialog.setCancelable(true);
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("确认");
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            progressDialog.dismiss();
            progressDialog = null;
            isProcessing = false;
            if (completeListener != null && !successPaths.isEmpty()) {
                completeListener.onASRComplete(new ArrayList<>(successPaths));
            }
        });
    }

    /**
     * While recognition runs the dialog cannot be cancelled by Back or an outside touch; its
     * positive button has no listener until onAllFilesComplete sets one.
     */
    private void showProgressDialog() {
        progressTvLog = new TextView(context);
        progressTvLog.setTextIsSelectable(true);
        progressTvLog.setPadding(48, 32, 48, 32);
        progressTvLog.setTextSize(14f);
        progressScroll = new ScrollView(context);
        progressScroll.addView(progressTvLog);
        progressDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("AI语音识别中…(共 " + audioPaths.size() + " 个)")
                .setView(progressScroll)
                .setCancelable(false)
                .setPositiveButton("请稍候", null)
                .show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Posting lets this be called from any thread; lines are dropped while progressTvLog is null,
     * and each append scrolls the log to its end.
     */
    private void appendLog(String line) {
        mainHandler.post(() -> {
            if (progressTvLog != null) {
                progressTvLog.append(line + "\n");
                progressScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
}
