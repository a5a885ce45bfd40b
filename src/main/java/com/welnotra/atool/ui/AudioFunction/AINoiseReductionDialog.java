/*
 * Runs AI noise reduction over a list of audio files through a chain of dialogs. show() looks for
 * model files already on disk in two fixed folders. With none it opens a download dialog;
 * otherwise it opens a selection dialog where the user picks a model and a chunk length. Starting
 * turns that length into a sample count at 16000 per second and schedules each input file on the
 * main-thread handler, one second apart, for the DTLN or Mossformer2 path. Each outcome branch
 * calls updateProgress once, and the last completion reads the shared counters, success list and
 * flags to finish the progress dialog and notify the listener.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.AI.NoiseReduction.AiAudioModelDownloadAdapter;
import com.welnotra.atool.AI.NoiseReduction.AiAudioModelManager;
import com.welnotra.atool.AI.NoiseReduction.DTLN;
import com.welnotra.atool.AI.NoiseReduction.Mossformer2;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Two flags gate the flow. isProcessing blocks a second show() while a dialog of this chain is
 * open, and isNoiseReductionStarted blocks a second start until the final confirm button resets
 * both.
 */
public class AINoiseReductionDialog {
    /**
     * Maps a SeekBar position to a chunk length in seconds: positions 0 to 6 give 5, 10, 15, 20,
     * 30, 45 and 60. Both lookups use getOrDefault, so any other position falls back to 30.
     */
    private static final Map<Integer, Integer> CHUNK_SIZE_OPTIONS = new HashMap<Integer, Integer>() {{
        put(0, 5);   // 5秒
        put(1, 10);  // 10秒
        put(2, 15);  // 15秒
        put(3, 20);  // 20秒
        put(4, 30);  // 30秒
        put(5, 45);  // 45秒
        put(6, 60);  // 60秒（1分钟）
    }};

    private final Context context;
    private final List<String> audioPaths;
    /**
     * Set while the download dialog exists and cleared by its dismiss listener. The background
     * fetch and the download callbacks check it, and whether it is still showing, before touching
     * its views.
     */
    private AlertDialog modelDownloadDialog = null;
    private OnNoiseReductionCompleteListener completeListener;
    /**
     * Cleared by the dismiss listener and the cancel button, so a non-null value means the
     * selection dialog may still be on screen.
     */
    private AlertDialog modelSelectionDialog = null;
    /**
     * UI updates, per-file starts and counter changes are all posted here, so they run one at a
     * time on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Absolute paths of outputs reported as successful, with repeats skipped. The list is cleared
     * at each start and copied before it is handed to the listener.
     */
    private final List<String> successPaths = new ArrayList<>();
    private AlertDialog progressDialog;
    private TextView progressTvLog;
    private ScrollView progressScroll;
    /**
     * Counts files that reached any outcome. The run is finished when this reaches
     * audioPaths.size().
     */
    private final AtomicInteger completedCount = new AtomicInteger(0);
    private final AtomicInteger successCount = new AtomicInteger(0);

    /**
     * Holds the name read from the checked RadioButton's tag. It is also the key into modelInfoMap
     * and the string the start step compares against "DTLN" and "Mossformer2".
     */
    private String selectedModel = null;
    private Map<String, AiAudioModelManager.ModelInfo> modelInfoMap = new HashMap<>();
    /**
     * Set by show() and cleared by cancel, by dismissing the download dialog, or by the final
     * confirm click.
     */
    private boolean isProcessing = false;
    private boolean isNoiseReductionStarted = false;
    /**
     * These defaults match SeekBar position 4: 30 seconds × 16000 = 480000 samples. Both are
     * overwritten when the user presses start.
     */
    private int chunkSizeSeconds = 30;
    private int chunkSizeSamples = 480000;

    /**
     * Called on the main thread after the user confirms the finished progress dialog, and only if
     * at least one file succeeded.
     */
    public interface OnNoiseReductionCompleteListener {
        void onNoiseReductionComplete(List<String> outputPaths);
    }

    /**
     * Stores the list as given. Its size is read throughout the run as the total file count.
     */
    public AINoiseReductionDialog(Context context, List<String> audioPaths) {
        this.context = context;
        this.audioPaths = audioPaths;
    }

    public void setOnNoiseReductionCompleteListener(OnNoiseReductionCompleteListener listener) {
        this.completeListener = listener;
    }

    /**
     * isProcessing is set before the model scan, so a repeat call while this flow is open only
     * shows a toast.
     */
    public void show() {
        if (isProcessing) {
            Toast.makeText(context, "正在处理中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }

        isProcessing = true;
        List<AiAudioModelManager.ModelInfo> localModels = getLocalModels();

        if (localModels.isEmpty()) {
            showModelDownloadDialog();
        } else {
            showModelSelectionDialog(localModels);
        }
    }

    /**
     * Finds models by checking fixed folders on external storage rather than asking
     * AiAudioModelManager, and records each one found in modelInfoMap under its name. DTLN is
     * added before Mossformer2, and that order decides the default selection.
     */
    private List<AiAudioModelManager.ModelInfo> getLocalModels() {
        List<AiAudioModelManager.ModelInfo> localModels = new ArrayList<>();

        // 检查DTLN模型
        File dtlnDir = new File("/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Audio/DTLN");
        if (dtlnDir.exists()) {
            File model1File = new File(dtlnDir, "DTLN_model_1.onnx");
            File model2File = new File(dtlnDir, "DTLN_model_2.onnx");

            // DTLN counts as ready only when both of its model files exist and are non-empty; a
            // zero-length file leaves the model out.
            if (model1File.exists() && model1File.length() > 0 &&
                    model2File.exists() && model2File.length() > 0) {
                try {
                    // The ModelInfo is built from a JSON object that holds only the name, then
                    // marked downloaded and complete by hand. If construction throws, this model
                    // is skipped and the scan goes on.
                    AiAudioModelManager.ModelInfo model = new AiAudioModelManager.ModelInfo(
                            new org.json.JSONObject("{\"name\":\"DTLN\"}"));
                    model.isDownloaded = true;
                    model.isComplete = true;
                    model.localDir = dtlnDir;
                    localModels.add(model);
                    modelInfoMap.put("DTLN", model);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 检查Mossformer2模型
        File mossformer2Dir = new File("/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Audio/mossformer2");
        if (mossformer2Dir.exists()) {
            File modelFile = new File(mossformer2Dir, "Mossformer2.onnx");
            // Mossformer2 needs just one non-empty model file in its folder.
            if (modelFile.exists() && modelFile.length() > 0) {
                try {
                    AiAudioModelManager.ModelInfo model = new AiAudioModelManager.ModelInfo(
                            new org.json.JSONObject("{\"name\":\"Mossformer2\"}"));
                    model.isDownloaded = true;
                    model.isComplete = true;
                    model.localDir = mossformer2Dir;
                    localModels.add(model);
                    modelInfoMap.put("Mossformer2", model);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return localModels;
    }

    private void showModelSelectionDialog(List<AiAudioModelManager.ModelInfo> localModels) {
        // A fresh view is inflated on each call, so the radio buttons and the SeekBar start over
        // every time. The listeners below capture these local views.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ai_audio_noisereduction, null);

        RadioGroup radioGroupModel = dialogView.findViewById(R.id.radioGroupModel);
        TextView tvModelDescription = dialogView.findViewById(R.id.tvModelDescription);
        Button btnManageModels = dialogView.findViewById(R.id.btnManageModels);
        SeekBar seekBarChunkSize = dialogView.findViewById(R.id.seekBarChunkSize);
        TextView tvChunkSizeDescription = dialogView.findViewById(R.id.tvChunkSizeDescription);

        // 设置初始值
        seekBarChunkSize.setProgress(4); // 默认选择30秒
        // The description is filled in directly because setProgress runs before the change
        // listener is attached and so raises no callback.
        updateChunkSizeDescription(tvChunkSizeDescription, 4);

        // SeekBar监听器
        seekBarChunkSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateChunkSizeDescription(tvChunkSizeDescription, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 设置模型列表RadioButton
        radioGroupModel.removeAllViews();

        // Adds one RadioButton per local model. The name goes into both the text and the tag, and
        // the change listener reads the tag back.
        for (int i = 0; i < localModels.size(); i++) {
            AiAudioModelManager.ModelInfo model = localModels.get(i);
            RadioButton radioButton = new RadioButton(context);
            radioButton.setText(model.name);
            radioButton.setTag(model.name);
            radioButton.setLayoutParams(new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT));
            radioGroupModel.addView(radioButton);

            // The first model is checked before the change listener exists, so selectedModel and
            // the description are set here by hand. With both models present, DTLN is the default.
            if (i == 0) {
                radioButton.setChecked(true);
                selectedModel = model.name;
                tvModelDescription.setText(model.name + "模型已就绪");
            }
        }

        // 设置RadioGroup监听器
        radioGroupModel.setOnCheckedChangeListener((group, checkedId) -> {
            // checkedId is resolved inside this dialog's view. A null result leaves the previous
            // selection unchanged.
            RadioButton selectedRadio = dialogView.findViewById(checkedId);
            if (selectedRadio != null) {
                selectedModel = (String) selectedRadio.getTag();
                AiAudioModelManager.ModelInfo info = modelInfoMap.get(selectedModel);
                if (info != null) {
                    tvModelDescription.setText(selectedModel + "模型已就绪\n\n点击开始按钮使用此模型进行降噪处理");
                }
            }
        });

        // Switching to downloads closes this dialog first. isProcessing stays set until the
        // download dialog is dismissed.
        btnManageModels.setOnClickListener(v -> {
            if (modelSelectionDialog != null) {
                modelSelectionDialog.dismiss();
            }
            showModelDownloadDialog();
        });

        modelSelectionDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("选择降噪模型")
                .setView(dialogView)
                .setPositiveButton("开始", (dialog, which) -> {
                    if (selectedModel != null) {
                        int seekBarProgress = seekBarChunkSize.getProgress();
                        // Example: SeekBar position 2 gives 15 seconds, so chunkSizeSamples = 15 ×
                        // 16000 = 240000. The per-file logs divide by the same 16000 to show
                        // seconds again.
                        chunkSizeSeconds = CHUNK_SIZE_OPTIONS.getOrDefault(seekBarProgress, 30);
                        chunkSizeSamples = chunkSizeSeconds * 16000;
                        startNoiseReductionProcess(selectedModel, chunkSizeSamples);
                    } else {
                        Toast.makeText(context, "请选择一个模型", Toast.LENGTH_SHORT).show();
                        show();
                    }
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    // Cancelling before any processing releases the guard so show() can run again.
                    isProcessing = false;
                    modelSelectionDialog = null;
                })
                .setOnCancelListener(dialog -> isProcessing = false)
                .setOnDismissListener(dialog -> modelSelectionDialog = null)
                .show();
    }


    /**
     * Uses the same getOrDefault fallback as the start button, so the label and the value used for
     * processing always agree.
     */
    private void updateChunkSizeDescription(TextView tvChunkSizeDescription, int seekBarProgress) {
        int seconds = CHUNK_SIZE_OPTIONS.getOrDefault(seekBarProgress, 30);
        String description = "分块大小: " + seconds + "秒";
        tvChunkSizeDescription.setText(description);
    }

    private void showModelDownloadDialog() {
        // Lists the models available for download. A successful download leads back into model
        // selection.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ai_model_download, null);
        ListView listView = dialogView.findViewById(R.id.listViewModels);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        TextView tvProgress = dialogView.findViewById(R.id.tvProgress);
        TextView tvEmpty = dialogView.findViewById(R.id.tvEmpty);
        ProgressBar loadingProgress = dialogView.findViewById(R.id.loadingProgress);

        // Starts in a loading state, with only the text and spinner visible until the model list
        // arrives from the background thread.
        tvEmpty.setText("正在加载音频模型列表...");
        tvEmpty.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        // 直接创建带关闭按钮的对话框
        modelDownloadDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("下载AI模型")
                .setView(dialogView)
                .setCancelable(false)
                .setOnDismissListener(dialog -> {
                    modelDownloadDialog = null;
                    isProcessing = false;
                })
                .create();

        // Registers the button with a do-nothing listener so the dialog creates it; the click
        // handling that matters is attached after show().
        modelDownloadDialog.setButton(AlertDialog.BUTTON_POSITIVE, "关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 由setOnClickListener处理
            }
        });

        modelDownloadDialog.show();

        // getButton returns null until the dialog is shown, which is why this listener is attached
        // after show(). Dismissing fires the dismiss listener, which clears modelDownloadDialog
        // and isProcessing.
        Button closeButton = modelDownloadDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modelDownloadDialog.dismiss();
                }
            });
        }

        // The model list is fetched off the main thread and the result is posted back. The user
        // may close the dialog in the meantime, so the posted code returns early when the dialog
        // is null or hidden.
        new Thread(() -> {
            List<AiAudioModelManager.ModelInfo> modelList = AiAudioModelManager.getAvailableModels(context);

            mainHandler.post(() -> {
                if (modelDownloadDialog == null || !modelDownloadDialog.isShowing()) return;

                if (loadingProgress != null) loadingProgress.setVisibility(View.GONE);

                // An empty result is shown as the server being unavailable and keeps the list
                // hidden.
                if (modelList.isEmpty()) {
                    if (tvEmpty != null) {
                        tvEmpty.setText("• 服务器暂时不可用");
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                    if (listView != null) {
                        listView.setVisibility(View.GONE);
                    }
                } else {
                    if (tvEmpty != null) tvEmpty.setVisibility(View.GONE);
                    if (listView != null) {
                        listView.setVisibility(View.VISIBLE);
                        // Download events come from the adapter through this listener. Each event
                        // is posted to the main thread and ignored once the dialog has closed.
                        AiAudioModelDownloadAdapter adapter = new AiAudioModelDownloadAdapter(context, modelList);
                        listView.setAdapter(adapter);

                        adapter.setDownloadListener(new AiAudioModelManager.DownloadListener() {
                            @Override
                            public void onProgress(int progress) {
                                mainHandler.post(() -> {
                                    if (modelDownloadDialog != null && modelDownloadDialog.isShowing()) {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.VISIBLE);
                                            progressBar.setProgress(progress);
                                        }
                                        if (tvProgress != null) {
                                            tvProgress.setVisibility(View.VISIBLE);
                                            tvProgress.setText("下载进度: " + progress + "%");
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onSuccess() {
                                // After a finished download the dialog is dismissed and the disk
                                // scan runs again. If the scan finds a model, the selection dialog
                                // opens; if not, the guard is released.
                                mainHandler.post(() -> {
                                    if (modelDownloadDialog != null && modelDownloadDialog.isShowing()) {
                                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                                        if (tvProgress != null) tvProgress.setVisibility(View.GONE);
                                        if (modelDownloadDialog != null) modelDownloadDialog.dismiss();

                                        List<AiAudioModelManager.ModelInfo> updatedLocalModels = getLocalModels();
                                        if (!updatedLocalModels.isEmpty()) {
                                            showModelSelectionDialog(updatedLocalModels);
                                        } else {
                                            isProcessing = false;
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(String error) {
                                mainHandler.post(() -> {
                                    if (modelDownloadDialog != null && modelDownloadDialog.isShowing()) {
                                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                                        if (tvProgress != null) tvProgress.setVisibility(View.GONE);
                                        // Failures open a separate alert, and the download dialog
                                        // stays open so the user can retry or close it.
                                        new MaterialAlertDialogBuilder(context)
                                                .setTitle("下载失败")
                                                .setMessage(error)
                                                .setPositiveButton("确定", null)
                                                .show();
                                    }
                                });
                            }

                            @Override
                            public void onLog(String log) {
                                // 日志不显示在UI上
                            }
                        });
                    }
                }
            });
        }).start();
    }

    /**
     * Repeat calls do nothing until the final confirm resets isNoiseReductionStarted. The counters
     * and the success list are reset before any file is scheduled.
     */
    private void startNoiseReductionProcess(String modelType, int chunkSizeSamples) {
        if (isNoiseReductionStarted) return;
        isNoiseReductionStarted = true;
        completedCount.set(0);
        successCount.set(0);
        successPaths.clear();

        // The progress dialog is created before logging so progressTvLog exists when the posted
        // log lines run.
        showProgressDialog();
        appendLog("开始AI降噪处理 " + audioPaths.size() + " 个文件");
        appendLog("使用模型: " + modelType);
        appendLog("分块大小: " + chunkSizeSeconds + "秒 (" + chunkSizeSamples + "个采样点)");

        // 使用GetProjectCatalogue获取输出目录
        String projectDirPath = GetProjectCatalogue.getProjectDirectory();
        // The output folder comes from GetProjectCatalogue and is created when it does not exist
        // yet.
        final File projectDir = new File(projectDirPath);
        if (!projectDir.exists()) {
            projectDir.mkdirs();
        }
        appendLog("输出目录: " + projectDirPath);

        for (int i = 0; i < audioPaths.size(); i++) {
            final int index = i;
            final String inputPath = audioPaths.get(i);
            // Files start one second apart: index 0 at once, index 2 after 2000 ms. The index and
            // path are copied into finals for the delayed lambda.
            final long delay = i * 1000L;

            mainHandler.postDelayed(() -> {
                if ("DTLN".equals(modelType)) {
                    processSingleFileWithDTLN(index, inputPath, projectDir, chunkSizeSamples);
                } else if ("Mossformer2".equals(modelType)) {
                    processSingleFileWithMossformer2(index, inputPath, projectDir, chunkSizeSamples);
                } else {
                    // An unknown model name still counts the file as completed, so the run can
                    // reach its end.
                    appendLog("不支持的模型类型: " + modelType);
                    updateProgress();
                }
            }, delay);
        }
    }

    /**
     * Replaces any progress dialog still showing with a new one that has a scrolling, selectable
     * log.
     */
    private void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The log view and its scroller are kept in fields so appendLog can reach them from posted
        // runnables.
        progressTvLog = new TextView(context);
        progressTvLog.setTextIsSelectable(true);
        progressTvLog.setPadding(48, 32, 48, 32);
        progressTvLog.setTextSize(14f);

        progressScroll = new ScrollView(context);
        progressScroll.addView(progressTvLog);

        progressDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("AI降噪处理中…(共 " + audioPaths.size() + " 个)")
                .setView(progressScroll)
                .setCancelable(false)
                .setPositiveButton("请稍候", null)
                .show();

        // getButton works only after show(). Replacing the button's click listener overrides the
        // dialog's default close-on-click.
        progressDialog.setCanceledOnTouchOutside(false);
        // Keeps the dialog open while files are still being processed.
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { });
    }

    /**
     * Builds an output path, logs the start, and hands the file to DTLN. The success and error
     * callbacks post to the main thread, where they update shared state and call updateProgress.
     */
    private void processSingleFileWithDTLN(int index, String inputPath, File projectDir, int chunkSizeSamples) {
        try {
            File inputFile = new File(inputPath);
            String fileName = inputFile.getName();
            // Strips only the last extension, and only when the dot is not the first character:
            // "song.mp3" gives "song", "a.b.wav" gives "a.b", and ".hidden" stays ".hidden".
            String baseName = fileName.lastIndexOf('.') > 0
                    ? fileName.substring(0, fileName.lastIndexOf('.'))
                    : fileName;

            // 输出文件名: 原名_AI降噪_时间_UUID.wav
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String uuid = UUID.randomUUID().toString().substring(0, 8); // 8位UUID
            // The timestamp has one-second resolution, so the UUID prefix keeps names apart when
            // two inputs share a base name and start in the same second.
            String outputName = baseName + "_AI降噪_" + time + "_" + uuid + ".wav";

            File outputFile = new File(projectDir, outputName);

            appendLog("处理中 [" + (index+1) + "/" + audioPaths.size() + "]: " + fileName);
            appendLog("使用模型: DTLN");
            // Divides samples back into seconds: 480000 / 16000 gives 30.
            appendLog("分块大小: " + (chunkSizeSamples / 16000) + "秒");

            Uri audioUri = Uri.fromFile(inputFile);
            // Each log line from the model is posted to the main thread with the file number in
            // front.
            DTLN dtln = new DTLN(context,
                    line -> mainHandler.post(() -> appendLog("文件" + (index+1) + ": " + line)),
                    new DTLN.Callback() {
                        @Override
                        public void onSuccess(File wav) {
                            mainHandler.post(() -> {
                                // A path already recorded is not counted again, so a repeated
                                // success report for the same output does not inflate
                                // successCount.
                                if (!successPaths.contains(wav.getAbsolutePath())) {
                                    successPaths.add(wav.getAbsolutePath());
                                    successCount.incrementAndGet();
                                }
                                appendLog("文件 " + (index + 1) + " AI降噪成功");

                                Notice.notifyNewAudio(context, wav);
                                updateProgress();
                            });
                        }

                        @Override
                        public void onError(String msg) {
                            mainHandler.post(() -> {
                                appendLog("文件 " + (index + 1) + " AI降噪失败: " + msg);
                                // Deletes any output file already created for this input before
                                // the file is counted as done.
                                if (outputFile.exists()) {
                                    outputFile.delete();
                                }
                                updateProgress();
                            });
                        }
                    },
                    chunkSizeSamples);

            dtln.process(audioUri, outputFile);

        } catch (Exception e) {
            // An exception during setup or start still counts the file as completed, so the run
            // can finish.
            mainHandler.post(() -> {
                appendLog("文件 " + (index + 1) + " 处理异常: " + e.getMessage());
                updateProgress();
            });
        }
    }

    /**
     * Follows the same flow as the DTLN path but uses the Mossformer2 class. Keep the two in step
     * when changing naming, logging or counting.
     */
    private void processSingleFileWithMossformer2(int index, String inputPath, File projectDir, int chunkSizeSamples) {
        try {
            File inputFile = new File(inputPath);
            String fileName = inputFile.getName();
            String baseName = fileName.lastIndexOf('.') > 0
                    ? fileName.substring(0, fileName.lastIndexOf('.'))
                    : fileName;

            // 输出文件名: 原名_AI降噪_时间_UUID.wav
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String uuid = UUID.randomUUID().toString().substring(0, 8); // 8位UUID
            String outputName = baseName + "_AI降噪_" + time + "_" + uuid + ".wav";

            File outputFile = new File(projectDir, outputName);

            appendLog("处理中 [" + (index+1) + "/" + audioPaths.size() + "]: " + fileName);
            appendLog("使用模型: Mossformer2变种");
            appendLog("分块大小: " + (chunkSizeSamples / 16000) + "秒");

            Uri audioUri = Uri.fromFile(inputFile);
            Mossformer2 mossformer2 = new Mossformer2(context,
                    line -> mainHandler.post(() -> appendLog("文件" + (index+1) + ": " + line)),
                    new Mossformer2.Callback() {
                        @Override
                        public void onSuccess(File wav) {
                            mainHandler.post(() -> {
                                // Uses the same duplicate check as the DTLN path, so each output
                                // path is counted once.
                                if (!successPaths.contains(wav.getAbsolutePath())) {
                                    successPaths.add(wav.getAbsolutePath());
                                    successCount.incrementAndGet();
                                }
                                appendLog("文件 " + (index + 1) + " AI降噪成功");

                                Notice.notifyNewAudio(context, wav);
                                updateProgress();
                            });
                        }

                        @Override
                        public void onError(String msg) {
                            mainHandler.post(() -> {
                                appendLog("文件 " + (index + 1) + " AI降噪失败: " + msg);
                                // Deletes any output file already created for this input, as the
                                // DTLN path does.
                                if (outputFile.exists()) {
                                    outputFile.delete();
                                }
                                updateProgress();
                            });
                        }
                    },
                    chunkSizeSamples);

            mossformer2.process(audioUri, outputFile);

        } catch (Exception e) {
            mainHandler.post(() -> {
                appendLog("文件 " + (index + 1) + " 处理异常: " + e.getMessage());
                updateProgress();
            });
        }
    }

    /**
     * Each call counts one file. It is posted rather than run inline, so the increment runs on the
     * main thread after anything the caller queued before it, such as the successCount update.
     */
    private void updateProgress() {
        mainHandler.post(() -> {
            int currentCompleted = completedCount.incrementAndGet();
            int currentSuccess = successCount.get();

            if (progressDialog != null) {
                progressDialog.setTitle(String.format("AI降噪处理中 (%d/%d)",
                        currentCompleted, audioPaths.size()));
            }

            // Failures are derived as total minus successes; for example, 5 files with 3 successes
            // report 2 failures.
            if (currentCompleted >= audioPaths.size()) {
                appendLog("所有文件处理完成");
                appendLog("成功: " + currentSuccess + " 个，失败: "
                        + (audioPaths.size() - currentSuccess) + " 个");

                // The waiting button becomes a confirm button, and only this click resets both
                // flags, which ends the run and allows a new one.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setTitle("AI降噪完成");
                    progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("确认");
                    progressDialog.setCancelable(true);
                    // The old no-op listener is cleared before the closing listener is set.
                    progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(null);
                    progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                        progressDialog.dismiss();
                        progressDialog = null;
                        isProcessing = false;
                        isNoiseReductionStarted = false;

                        // The listener receives a copy of the successPaths list, and is
                        // skipped entirely when no file succeeded.
                        if (completeListener != null && !successPaths.isEmpty()) {
                            completeListener.onNoiseReductionComplete(new ArrayList<>(successPaths));
                        }
                    });
                }
            }
        });
    }

    /**
     * Always posts, even on the main thread, so lines appear in posting order. Lines that run
     * while progressTvLog is still null are dropped.
     */
    private void appendLog(String line) {
        mainHandler.post(() -> {
            if (progressTvLog != null) {
                progressTvLog.append(line + "\n");
                if (progressScroll != null) {
                    // Scrolls after each append so the newest line stays visible.
                    progressScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        });
    }
}
