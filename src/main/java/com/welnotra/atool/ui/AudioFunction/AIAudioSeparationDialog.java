/*
 * Runs the user flow for splitting a list of audio files into separate instrument tracks with one
 * of two local ONNX Runtime models. show() checks whether any model is available and opens either
 * a model picker or a download list, and a finished download reopens the picker. After the user
 * picks a model and tracks, startSeparationProcess handles the files strictly one at a time:
 * processNextFile stores a base name, timestamp and short UUID for the current file in shared
 * fields and hands the file to the 4-track or 6-track runner. Each runner's success, error or
 * load-failure path moves to the next file and calls processNextFile again, until
 * onAllFilesComplete shows the summary. The isProcessing and isSeparationStarted flags block a
 * second start while dialogs or a run are open, and view updates from background threads go
 * through mainHandler.
 */
package com.welnotra.atool.ui.AudioFunction;

import ai.onnxruntime.OrtException;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.AI.VocalSeparation.Htdemucs;
import com.welnotra.atool.AI.VocalSeparation.Htdemucs_6s;
import com.welnotra.atool.AI.VocalSeparation.VocalSeparationModelDownloadAdapter;
import com.welnotra.atool.AI.VocalSeparation.VocalSeparationModelManager;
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

/**
 * AI音频分离对话框
 * 用于选择分离模型、模型管理以及执行音频分离的整个交互流程
 * 
 * 功能包括：
 * - 模型选择与下载管理
 * - 音轨选择（人声、贝斯、鼓、其他、钢琴、吉他）
 * - 批量音频处理（串行处理）
 * - 进度显示与结果通知
 */
public class AIAudioSeparationDialog {

    /** 4轨模型支持的音轨名称 */
    private static final String[] TRACK_NAMES_4S = {"drums", "bass", "other", "vocals"};
    /** 6轨模型支持的音轨名称 */
    private static final String[] TRACK_NAMES_6S = {"drums", "bass", "other", "vocals", "piano", "guitar"};

    /** 当前操作上下文 */
    private final Context context;
    /** 待处理的音频文件路径列表 */
    private final List<String> audioPaths;
    /** 模型下载对话框 */
    private AlertDialog modelDownloadDialog = null;
    /** 模型选择对话框 */
    private AlertDialog modelSelectionDialog = null;
    /** 分离完成回调监听器 */
    private OnSeparationCompleteListener completeListener;
    /** 主线程Handler，用于UI更新 */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 处理成功的文件路径列表 */
    private final List<String> successPaths = new ArrayList<>();
    
    /** 已完成文件计数 */
    private final AtomicInteger completedCount = new AtomicInteger(0);
    /** 成功输出文件计数 */
    private final AtomicInteger successCount = new AtomicInteger(0);

    /** 当前选中的模型 */
    private VocalSeparationModelManager.ModelInfo selectedModel = null;
    /** 模型名称到ModelInfo的映射 */
    private Map<String, VocalSeparationModelManager.ModelInfo> modelInfoMap = new HashMap<>();
    /** 是否正在处理中 */
    private boolean isProcessing = false;
    /** 是否已经开始分离流程 */
    private boolean isSeparationStarted = false; 
    
    /** 音轨选择复选框 */
    private CheckBox cbVocal, cbBass, cbDrums, cbOther, cbPiano, cbGuitar;
    /** 是否选中对应音轨 */
    private boolean[] selectedTracks = {true, true, true, true, true, true};
    
    /** 进度对话框 */
    private AlertDialog progressDialog;
    /** 进度日志文本视图 */
    private TextView progressTvLog;
    /** 进度滚动视图 */
    private ScrollView progressScroll;
    
    /** 当前处理的文件索引 */
    private int currentFileIndex = 0;
    /** 当前文件的时间戳 */
    private String currentTimeStamp = null;
    /** 当前文件的UUID */
    private String currentUuid = null;
    /** 当前文件的基础名称（不含扩展名） */
    private String currentBaseName = null;
    
    /**
     * 分离完成回调接口
     */
    public interface OnSeparationCompleteListener {
        /**
         * 分离完成回调
         * @param successPaths 处理成功的文件路径列表
         */
        void onSeparationComplete(List<String> successPaths);
    }
    
    /**
     * 构造函数
     * @param context 操作上下文
     * @param audioPaths 待处理的音频文件路径列表
     */
    public AIAudioSeparationDialog(Context context, List<String> audioPaths) {
        // The list reference is kept as given, and its size is read again at every step of a run,
        // so its contents must not change while a run is in progress.
        this.context = context;
        this.audioPaths = audioPaths;
    }
    
    /**
     * 设置分离完成回调监听器
     * @param listener 监听器实例
     */
    public void setOnSeparationCompleteListener(OnSeparationCompleteListener listener) {
        // Only one listener is held: a later call replaces the earlier one, and passing null turns
        // the callback off because onAllFilesComplete checks for null.
        this.completeListener = listener;
    }
    
    /**
     * 显示AI音频分离对话框主入口
     * 检查是否已有本地模型，如果有则显示选择对话框，否则显示下载对话框
     */
    public void show() {
        // isProcessing stays true until a cancel or dismiss path, or the final confirm button,
        // resets it; calling show() in the meantime only shows a toast.
        if (isProcessing) {
            Toast.makeText(context, "正在处理中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }
        
        isProcessing = true;
        // This lookup runs on the calling thread, while showModelDownloadDialog makes the same
        // call on a background thread.
        List<VocalSeparationModelManager.ModelInfo> models = 
            VocalSeparationModelManager.getAvailableModels(context);
        
        // With no model available the user goes straight to the download list; a successful
        // download there leads back to the picker.
        if (models.isEmpty()) {
            showModelDownloadDialog();
        } else {
            showModelSelectionDialog(models);
        }
    }
    
    /**
     * 显示模型选择对话框
     * @param models 可用的模型列表
     */
    private void showModelSelectionDialog(List<VocalSeparationModelManager.ModelInfo> models) {
        View dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_ai_audio_separation, null);
        
        // 初始化视图组件
        RadioGroup radioGroupModel = dialogView.findViewById(R.id.radioGroupModel);
        TextView tvModelDescription = dialogView.findViewById(R.id.tvModelDescription);
        Button btnManageModels = dialogView.findViewById(R.id.btnManageModels);
        // The checkboxes are kept in fields because the Start handler and updateTrackVisibility
        // read them after this method returns; each call binds them to the newly inflated view.
        cbVocal = dialogView.findViewById(R.id.cbVocal);
        cbBass = dialogView.findViewById(R.id.cbBass);
        cbDrums = dialogView.findViewById(R.id.cbDrums);
        cbOther = dialogView.findViewById(R.id.cbOther);
        cbPiano = dialogView.findViewById(R.id.cbPiano);
        cbGuitar = dialogView.findViewById(R.id.cbGuitar);
        
        // 设置默认选中所有音轨
        cbVocal.setChecked(true);
        // All six boxes are checked every time the picker opens, so choices from a previous run
        // are not kept; for a 4-track model, updateTrackVisibility below then unchecks piano and
        // guitar.
        cbBass.setChecked(true);
        cbDrums.setChecked(true);
        cbOther.setChecked(true);
        cbPiano.setChecked(true);
        cbGuitar.setChecked(true);
        
        // 清空并重新添加模型选项
        radioGroupModel.removeAllViews();
        
        // Each model becomes a RadioButton tagged with its name, and the change listener uses that
        // tag to look the model up in modelInfoMap. The map is filled here and never cleared, so a
        // repeated name maps to its latest ModelInfo.
        for (int i = 0; i < models.size(); i++) {
            VocalSeparationModelManager.ModelInfo model = models.get(i);
            RadioButton radioButton = new RadioButton(context);
            radioButton.setText(getModelDisplayName(model.name));
            radioButton.setTag(model.name);
            
            // 设置布局参数
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            radioButton.setLayoutParams(params);
            
            radioGroupModel.addView(radioButton);
            modelInfoMap.put(model.name, model);
            
            // 默认选中第一个模型
            if (i == 0) {
                // The first model in list order is preselected, so Start works without touching
                // the group. The change listener is attached only after this loop, so the
                // description and track visibility are set here by hand.
                radioButton.setChecked(true);
                selectedModel = model;
                tvModelDescription.setText(model.name + "模型已就绪\n\n" + model.description);
                updateTrackVisibility(model.name);
            }
        }
        
        // 模型选择监听器
        radioGroupModel.setOnCheckedChangeListener((group, checkedId) -> {
            // checkedId is the id RadioGroup reports for the checked button; the null check covers
            // a cleared selection, where no view matches.
            RadioButton selectedRadio = dialogView.findViewById(checkedId);
            if (selectedRadio != null) {
                String modelName = (String) selectedRadio.getTag();
                selectedModel = modelInfoMap.get(modelName);
                if (selectedModel != null) {
                    tvModelDescription.setText(selectedModel.name + "模型已就绪\n\n" + selectedModel.description);
                    updateTrackVisibility(selectedModel.name);
                }
            }
        });
        
        // 模型管理按钮
        btnManageModels.setOnClickListener(v -> {
            // The picker is closed before the download list opens, so only one of the two dialogs
            // is shown at a time.
            if (modelSelectionDialog != null) {
                modelSelectionDialog.dismiss();
            }
            showModelDownloadDialog();
        });
        
        // 创建对话框
        modelSelectionDialog = new MaterialAlertDialogBuilder(context)
            .setTitle("选择分离模型")
            .setView(dialogView)
            .setPositiveButton("开始", (dialog, which) -> {
                // 获取选中的音轨
                selectedTracks[0] = cbVocal.isChecked();
                // selectedTracks is in UI order: vocal, bass, drums, other, piano, guitar. Each
                // runner remaps it to its model's output order.
                selectedTracks[1] = cbBass.isChecked();
                selectedTracks[2] = cbDrums.isChecked();
                selectedTracks[3] = cbOther.isChecked();
                selectedTracks[4] = cbPiano.isChecked();
                selectedTracks[5] = cbGuitar.isChecked();
                
                // 检查至少选择一个音轨
                boolean anySelected = false;
                // A default dialog button closes the dialog after this handler runs. So after this
                // return the picker's dismiss listener clears isProcessing, and show() can be
                // called again.
                for (boolean sel : selectedTracks) if (sel) anySelected = true;
                if (!anySelected) {
                    Toast.makeText(context, "请至少选择一个音轨", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // The click handler runs before the dialog is dismissed, so isSeparationStarted is
                // already true when the dismiss listener checks it, and isProcessing stays set for
                // the whole run.
                if (selectedModel != null) {
                    startSeparationProcess(selectedModel);
                } else {
                    Toast.makeText(context, "请选择一个模型", Toast.LENGTH_SHORT).show();
                    show();
                }
            })
            .setNegativeButton("取消", (dialog, which) -> {
                // Cancel clears isProcessing directly; the dismiss listener that follows repeats
                // the reset.
                isProcessing = false;
                modelSelectionDialog = null;
            })
            .setOnDismissListener(dialog -> {
                modelSelectionDialog = null;
                // isProcessing is kept when a run has started or the download dialog has taken
                // over; any other close, such as back or an outside touch, frees show() again.
                if (!isSeparationStarted && modelDownloadDialog == null) {
                    isProcessing = false;
                }
            })
            .show();
    }
    
    /**
     * 根据模型类型更新音轨复选框的可见性
     * 6轨模型显示钢琴和吉他选项
     * @param modelName 模型名称
     */
    private void updateTrackVisibility(String modelName) {
        // Only the exact name htdemucs_6s counts as six-track; any other name, including an
        // unknown one, hides piano and guitar.
        boolean is6s = "htdemucs_6s".equals(modelName);
        cbPiano.setVisibility(is6s ? View.VISIBLE : View.GONE);
        cbGuitar.setVisibility(is6s ? View.VISIBLE : View.GONE);
        // Hidden boxes are also unchecked because the Start handler reads isChecked no matter what
        // is visible. Switching from the 6-track to the 4-track model therefore drops those
        // tracks, and switching back shows them unchecked.
        if (!is6s) {
            cbPiano.setChecked(false);
            cbGuitar.setChecked(false);
        }
    }
    
    /**
     * 显示模型下载对话框
     * 加载可用模型列表并支持下载
     */
    private void showModelDownloadDialog() {
        View dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_ai_model_download, null);
        
        ListView listView = dialogView.findViewById(R.id.listViewModels);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        TextView tvProgress = dialogView.findViewById(R.id.tvProgress);
        TextView tvEmpty = dialogView.findViewById(R.id.tvEmpty);
        ProgressBar loadingProgress = dialogView.findViewById(R.id.loadingProgress);
        
        // 显示加载状态
        tvEmpty.setText("正在加载音频分离模型列表...");
        tvEmpty.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        
        // Back and outside touches cannot close this dialog, so every close goes through dismiss,
        // whose listener clears both the field and isProcessing.
        modelDownloadDialog = new MaterialAlertDialogBuilder(context)
            .setTitle("下载AI模型")
            .setView(dialogView)
            .setCancelable(false)
            .setOnDismissListener(dialog -> {
                modelDownloadDialog = null;
                isProcessing = false;
            })
            .create();
        
        // The button is added after create() because the lambda refers to modelDownloadDialog,
        // which is assigned only once create() returns.
        modelDownloadDialog.setButton(AlertDialog.BUTTON_POSITIVE, "关闭", 
            (dialog, which) -> modelDownloadDialog.dismiss());
        
        modelDownloadDialog.show();
        
        // 在后台线程加载模型列表
        new Thread(() -> {
            // The list is fetched off the main thread, and the result is posted back through
            // mainHandler so the views are touched only on the main thread.
            List<VocalSeparationModelManager.ModelInfo> modelList = 
                VocalSeparationModelManager.getAvailableModels(context);
            
            mainHandler.post(() -> {
                // If the dialog was closed while the list loaded, the result is dropped instead of
                // being written into views that are no longer shown.
                if (modelDownloadDialog == null || !modelDownloadDialog.isShowing()) return;
                
                loadingProgress.setVisibility(View.GONE);
                
                // An empty list keeps the ListView hidden and shows the text message; from this
                // state the user can only close the dialog.
                if (modelList.isEmpty()) {
                    tvEmpty.setText("• 服务器暂时不可用");
                    tvEmpty.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    tvEmpty.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    
                    VocalSeparationModelDownloadAdapter adapter = 
                        new VocalSeparationModelDownloadAdapter(context, modelList);
                    
                    // One listener serves the whole adapter, so progress from any model's download
                    // drives the same bar and label.
                    adapter.setDownloadListener(new VocalSeparationModelManager.DownloadListener() {
                        @Override
                        public void onProgress(int progress) {
                            // Each callback re-posts to mainHandler and checks that the dialog is
                            // still showing, so events arriving after a close do not touch the
                            // views.
                            mainHandler.post(() -> {
                                if (modelDownloadDialog != null && modelDownloadDialog.isShowing()) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    progressBar.setProgress(progress);
                                    tvProgress.setVisibility(View.VISIBLE);
                                    tvProgress.setText("下载进度: " + progress + "%");
                                }
                            });
                        }
                        
                        @Override
                        public void onSuccess() {
                            mainHandler.post(() -> {
                                if (modelDownloadDialog != null && modelDownloadDialog.isShowing()) {
                                    progressBar.setVisibility(View.GONE);
                                    tvProgress.setVisibility(View.GONE);
                                    modelDownloadDialog.dismiss();
                                }
                                
                                // The local model list is read again after the download, and the
                                // picker opens with it even if the download dialog was already
                                // closed. An empty result ends the flow by clearing isProcessing.
                                List<VocalSeparationModelManager.ModelInfo> updatedLocal = 
                                    VocalSeparationModelManager.getAvailableModels(context);
                                if (!updatedLocal.isEmpty()) {
                                    showModelSelectionDialog(updatedLocal);
                                } else {
                                    isProcessing = false;
                                }
                            });
                        }
                        
                        @Override
                        public void onError(String error) {
                            mainHandler.post(() -> {
                                // The error appears in a separate alert on top of the download
                                // dialog, which stays open.
                                if (modelDownloadDialog != null && modelDownloadDialog.isShowing()) {
                                    progressBar.setVisibility(View.GONE);
                                    tvProgress.setVisibility(View.GONE);
                                    new MaterialAlertDialogBuilder(context)
                                        .setTitle("下载失败")
                                        .setMessage(error)
                                        .setPositiveButton("确定", null)
                                        .show();
                                }
                            });
                        }
                    });
                    
                    listView.setAdapter(adapter);
                }
            });
        }).start();
    }
    
    /**
     * 开始分离处理流程
     * @param model 选定的模型信息
     */
    private void startSeparationProcess(VocalSeparationModelManager.ModelInfo model) {
        // A second call during a run is ignored; the flag is cleared only by the confirm button in
        // onAllFilesComplete.
        if (isSeparationStarted) {
            return;
        }
        
        isSeparationStarted = true;
        // Counters and successPaths are reset at the start of each run, so results of an earlier
        // run on this instance are dropped; the listener already received its own copy of them.
        currentFileIndex = 0;
        completedCount.set(0);
        successCount.set(0);
        successPaths.clear();
        
        showProgressDialog();
        appendLog("开始AI音频分离处理 " + audioPaths.size() + " 个文件");
        appendLog("使用模型: " + model.name);
        appendLog("处理模式: 串行处理");
        
        // The return value of mkdirs is not used, and this path is only logged: renamed tracks
        // stay in the folder the model wrote them to, via f.getParent().
        String projectDir = GetProjectCatalogue.getProjectDirectory();
        new File(projectDir).mkdirs();
        appendLog("输出目录: " + projectDir);
        appendLog("");
        
        // This is the only direct call from here; after it, only the result callbacks move the
        // batch forward.
        processNextFile(model);
    }
    
    /**
     * 处理下一个文件（串行处理）
     * @param model 模型信息
     */
    private void processNextFile(VocalSeparationModelManager.ModelInfo model) {
        // Each result path increments currentFileIndex once before calling back here, so with N
        // files this branch is reached after N results. With an empty list it is reached at once,
        // and the summary reports zero files.
        if (currentFileIndex >= audioPaths.size()) {
            onAllFilesComplete();
            return;
        }
        
        String inputPath = audioPaths.get(currentFileIndex);
        int index = currentFileIndex + 1;
        
        File inputFile = new File(inputPath);
        String fileName = inputFile.getName();
        int dotIndex = fileName.lastIndexOf('.');
        // The dotIndex > 0 test keeps a leading-dot name such as .mix whole, while song.final.mp3
        // becomes song.final.
        currentBaseName = (dotIndex > 0) ? fileName.substring(0, dotIndex) : fileName;
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // The timestamp and the first 8 characters of a random UUID go into fields because the
        // success callback builds the final names from them. They are replaced only when the next
        // file starts, which happens after this file's result.
        currentTimeStamp = sdf.format(new Date());
        currentUuid = UUID.randomUUID().toString().substring(0, 8);
        
        appendLog("[" + index + "/" + audioPaths.size() + "] 开始处理: " + fileName);
        
        // The model name picks the runner; both runners share the same naming and advancing steps
        // and differ only in track count.
        if ("htdemucs".equals(model.name)) {
            processWithHtdemucs(inputPath, model, index);
        } else if ("htdemucs_6s".equals(model.name)) {
            processWithHtdemucs6s(inputPath, model, index);
        }
    }
    
    /**
     * 使用HTDemucs模型处理单个文件
     * @param inputPath 输入文件路径
     * @param model 模型信息
     * @param index 文件索引
     */
    private void processWithHtdemucs(String inputPath, VocalSeparationModelManager.ModelInfo model, int index) {
        File inputFile = new File(inputPath);
        // A new Htdemucs instance is created, and its model loaded, for every file.
        Htdemucs htdemucs = new Htdemucs(context, new Htdemucs.Callback() {
            @Override
            public void onProgress(String message) {
                mainHandler.post(() -> {
                    appendLog("  " + message);
                });
            }
            
            @Override
            public void onSuccess(File[] outputFiles) {
                mainHandler.post(() -> {
                    int successInFile = 0;
                    // Output index i is paired with TRACK_NAMES_4S[i], so the outputs are read in
                    // drums, bass, other, vocals order. Null or missing entries are skipped and
                    // not counted.
                    for (int i = 0; i < outputFiles.length; i++) {
                        File f = outputFiles[i];
                        if (f != null && f.exists()) {
                            String trackName = TRACK_NAMES_4S[i];
                            // For example, song.mp3 gives vocals as
                            // song_vocals_<timestamp>_<uuid8>.wav, in the same folder as the
                            // model's output.
                            String newFileName = String.format("%s_%s_%s_%s.wav",
                                currentBaseName, trackName, currentTimeStamp, currentUuid);
                            
                            File newFile = new File(f.getParent(), newFileName);
                            
                            // If the rename fails, the file keeps the name the model gave it but
                            // is still counted, recorded and announced.
                            if (f.renameTo(newFile)) {
                                successPaths.add(newFile.getAbsolutePath());
                                successCount.incrementAndGet();
                                successInFile++;
                                Notice.notifyNewAudio(context, newFile);
                            } else {
                                successPaths.add(f.getAbsolutePath());
                                successCount.incrementAndGet();
                                successInFile++;
                                Notice.notifyNewAudio(context, f);
                            }
                        }
                    }
                    
                    appendLog("  完成，成功输出 " + successInFile + " 个音轨");
                    appendLog("");
                    // The index moves forward and the next file starts inside the posted runnable.
                    // So the next file starts on the main thread, only after this file's results
                    // are recorded.
                    currentFileIndex++;
                    completedCount.incrementAndGet();
                    updateProgressTitle();
                    processNextFile(model);
                });
            }
            
            @Override
            public void onError(String error) {
                mainHandler.post(() -> {
                    appendLog("  失败: " + error);
                    appendLog("");
                    currentFileIndex++;
                    completedCount.incrementAndGet();
                    updateProgressTitle();
                    processNextFile(model);
                });
            }
        });
        
        // The UI order is vocal, bass, drums, other, while the model order is drums, bass, other,
        // vocals. So modelSelected[0] takes selectedTracks[2] (drums) and modelSelected[3] takes
        // selectedTracks[0] (vocal).
        boolean[] modelSelected = new boolean[4];
        modelSelected[0] = selectedTracks[2];
        modelSelected[1] = selectedTracks[1];
        modelSelected[2] = selectedTracks[3];
        modelSelected[3] = selectedTracks[0];
        
        try {
            // Only OrtException is caught here; it takes the same advance path as onError, so one
            // file that fails does not stop the batch.
            htdemucs.loadModel();
            // The temp prefix carries the same base name, timestamp and UUID as the final names,
            // so temporary outputs of different files and runs get different prefixes.
            String tempPrefix = String.format("temp_%s_%s_%s", currentBaseName, currentTimeStamp, currentUuid);
            htdemucs.separate(Uri.fromFile(inputFile), modelSelected, tempPrefix);
        } catch (OrtException e) {
            mainHandler.post(() -> {
                appendLog("  模型加载失败: " + e.getMessage());
                appendLog("");
                currentFileIndex++;
                completedCount.incrementAndGet();
                updateProgressTitle();
                processNextFile(model);
            });
        }
    }
    
    /**
     * 使用HTDemucs_6s模型处理单个文件
     * 6轨模型支持额外的钢琴和吉他音轨
     * @param inputPath 输入文件路径
     * @param model 模型信息
     * @param index 文件索引
     */
    private void processWithHtdemucs6s(String inputPath, VocalSeparationModelManager.ModelInfo model, int index) {
        File inputFile = new File(inputPath);
        // This mirrors the 4-track runner, with six outputs and its own model class.
        Htdemucs_6s htdemucs6s = new Htdemucs_6s(context, new Htdemucs_6s.Callback() {
            @Override
            public void onProgress(String message) {
                mainHandler.post(() -> {
                    appendLog("  " + message);
                });
            }
            
            @Override
            public void onSuccess(File[] outputFiles) {
                mainHandler.post(() -> {
                    int successInFile = 0;
                    for (int i = 0; i < outputFiles.length; i++) {
                        File f = outputFiles[i];
                        if (f != null && f.exists()) {
                            // Output index i is paired with TRACK_NAMES_6S[i], so the outputs are
                            // read in drums, bass, other, vocals, piano, guitar order.
                            String trackName = TRACK_NAMES_6S[i];
                            String newFileName = String.format("%s_%s_%s_%s.wav",
                                currentBaseName, trackName, currentTimeStamp, currentUuid);
                            
                            File newFile = new File(f.getParent(), newFileName);
                            
                            if (f.renameTo(newFile)) {
                                successPaths.add(newFile.getAbsolutePath());
                                successCount.incrementAndGet();
                                successInFile++;
                                Notice.notifyNewAudio(context, newFile);
                            } else {
                                successPaths.add(f.getAbsolutePath());
                                successCount.incrementAndGet();
                                successInFile++;
                                Notice.notifyNewAudio(context, f);
                            }
                        }
                    }
                    
                    appendLog("  完成，成功输出 " + successInFile + " 个音轨");
                    appendLog("");
                    currentFileIndex++;
                    completedCount.incrementAndGet();
                    updateProgressTitle();
                    processNextFile(model);
                });
            }
            
            @Override
            public void onError(String error) {
                mainHandler.post(() -> {
                    appendLog("  失败: " + error);
                    appendLog("");
                    currentFileIndex++;
                    completedCount.incrementAndGet();
                    updateProgressTitle();
                    processNextFile(model);
                });
            }
        });
        
        // The first four entries use the same remapping as the 4-track runner; piano and guitar
        // sit at index 4 and 5 in both orders, so they are copied straight across.
        boolean[] modelSelected = new boolean[6];
        modelSelected[0] = selectedTracks[2];
        modelSelected[1] = selectedTracks[1];
        modelSelected[2] = selectedTracks[3];
        modelSelected[3] = selectedTracks[0];
        modelSelected[4] = selectedTracks[4];
        modelSelected[5] = selectedTracks[5];
        
        try {
            // The load failure is handled as in the 4-track runner: it is logged, and the batch
            // moves to the next file.
            htdemucs6s.loadModel();
            String tempPrefix = String.format("temp_%s_%s_%s", currentBaseName, currentTimeStamp, currentUuid);
            htdemucs6s.separate(Uri.fromFile(inputFile), modelSelected, tempPrefix);
        } catch (OrtException e) {
            mainHandler.post(() -> {
                appendLog("  模型加载失败: " + e.getMessage());
                appendLog("");
                currentFileIndex++;
                completedCount.incrementAndGet();
                updateProgressTitle();
                processNextFile(model);
            });
        }
    }
    
    /**
     * 更新进度对话框标题
     * 显示当前处理进度
     */
    private void updateProgressTitle() {
        // The count includes failed files, so after two results out of five the title reads 2/5,
        // whatever those results were.
        if (progressDialog != null) {
            progressDialog.setTitle(String.format("AI音频分离处理中 (%d/%d)", 
                completedCount.get(), audioPaths.size()));
        }
    }
    
    /**
     * 所有文件处理完成后的回调
     * 更新UI显示完成状态
     */
    private void onAllFilesComplete() {
        // appendLog posts to mainHandler, so these summary lines appear after every log line
        // posted earlier.
        appendLog("--------------------------------");
        appendLog("所有文件处理完成");
        appendLog("成功生成音轨文件数: " + successCount.get());
        
        // The existing button is re-wired instead of opening a new dialog; this listener replaces
        // the no-op one set in showProgressDialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setTitle("AI音频分离完成");
            progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("确认");
            progressDialog.setCancelable(true);
            progressDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    progressDialog.dismiss();
                    
                    // Both flags are cleared only on confirm, so show() refuses to start a new run
                    // while the finished log is still on screen.
                    isProcessing = false;
                    isSeparationStarted = false;
                    
                    // The listener is called only when at least one track file was produced. It
                    // receives a copy of successPaths, which is cleared when a new run starts.
                    if (completeListener != null && !successPaths.isEmpty()) {
                        completeListener.onSeparationComplete(new ArrayList<>(successPaths));
                    }
                });
        }
    }
    
    /**
     * 显示进度对话框
     * 显示处理日志和进度信息
     */
    private void showProgressDialog() {
        // The log view and scroll view are kept in fields so appendLog can reach them; each run
        // creates new ones.
        progressTvLog = new TextView(context);
        progressTvLog.setTextIsSelectable(true);
        progressTvLog.setPadding(48, 32, 48, 32);
        progressTvLog.setTextSize(14f);
        
        progressScroll = new ScrollView(context);
        progressScroll.addView(progressTvLog);
        
        progressDialog = new MaterialAlertDialogBuilder(context)
            .setTitle("AI音频分离处理中…(共 " + audioPaths.size() + " 个)")
            .setView(progressScroll)
            .setCancelable(false)
            .setPositiveButton("请稍候", null)
            .show();
        // This matches setCancelable(false), so neither back nor an outside touch closes the log
        // while the batch runs.
        progressDialog.setCanceledOnTouchOutside(false);
        // Replacing the click listener on the shown button skips the dialog's automatic dismiss,
        // so the button does nothing until onAllFilesComplete installs the confirm handler.
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { });
    }
    
    /**
     * 追加日志到进度对话框
     * @param line 日志内容
     */
    private void appendLog(String line) {
        // Every line is posted, even from the main thread, so lines appear in the order appendLog
        // was called; with no progress view yet, the line is dropped.
        mainHandler.post(() -> {
            if (progressTvLog != null) {
                progressTvLog.append(line + "\n");
                if (progressScroll != null) {
                    // Scrolling to the bottom after each append keeps the newest line in view.
                    progressScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        });
    }
    
    /**
     * 获取模型显示名称
     * @param name 模型内部名称
     * @return 用户友好的显示名称
     */
    private String getModelDisplayName(String name) {
        // Unknown names are shown exactly as given.
        if ("htdemucs".equals(name)) return "HTDemucs (标准版·4轨)";
        if ("htdemucs_6s".equals(name)) return "HTDemucs 6轨 (实验版)";
        return name;
    }
}
