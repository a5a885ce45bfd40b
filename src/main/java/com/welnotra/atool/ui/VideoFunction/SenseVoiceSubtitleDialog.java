/*
 * Runs a batch that recognizes speech in each selected video and writes an SRT or ASS subtitle. It
 * can then translate the subtitle online or with a local model, and either keep the file or burn
 * it into a new MP4 with FFmpeg. show() opens the settings dialog only when a complete recognition
 * model exists. Its Start button copies every control into fields, and startProcessing then resets
 * the host's counters. Videos run one at a time: processNextVideo starts work on background
 * threads, and safeTaskDone reports each video's end, advances currentIndex on the UI thread and
 * starts the next. The translation model is loaded once per batch and released after the last
 * video.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.AI.SenseVoice.SenseVoiceASR;
import com.welnotra.atool.AI.SenseVoice.SenseVoiceModelDownloadDialog;
import com.welnotra.atool.AI.SenseVoice.SenseVoiceModelManager;
import com.welnotra.atool.AI.Translation.LlamaInference;
import com.welnotra.atool.AI.Translation.TranslationModelDownloadDialog;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.BingTranslator;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Settings chosen in the dialog and the progress of the running batch live in instance fields. The
 * UI thread and the worker threads started below share these fields.
 */
public class SenseVoiceSubtitleDialog {

    /**
     * Owning fragment: its context, activity, log, progress dialog, counters and success list are
     * all reached through this reference, including from worker threads.
     */
    private final VideoListFragment host;
    /**
     * Videos to process, in order. currentIndex walks this list, and its size is the batch total
     * shown in progress titles.
     */
    private final List<VideoListAdapter.VideoItem> videoList;
    /**
     * Handler on the main looper, used to bring results of background checks back to the UI thread
     * before any view is touched.
     */
    private final Handler mainHandler = new Handler(android.os.Looper.getMainLooper());

    /**
     * First model returned by getLocalModels. Every SenseVoiceASR instance loads this model's
     * directory.
     */
    private SenseVoiceModelManager.ModelInfo modelInfo;  // 识别模型信息
    /**
     * Only decides whether show() opens the settings dialog or the recognition model download
     * dialog.
     */
    private boolean modelReady = false;                  // 识别模型就绪标志
    /**
     * Registered while the settings dialog is open. It is set to null after unregistering, so the
     * dismiss listener and startProcessing do not both unregister it.
     */
    private BroadcastReceiver downloadReceiver;          // 下载完成广播接收器

    /**
     * Views of the inflated settings layout, bound in showFunctionDialog. They are read again when
     * Start is pressed, so they exist only after that method has run.
     */
    private RadioGroup rgSubtitleFormat;
    private SeekBar sbFontSize;
    private TextView tvFontSize;
    private SeekBar sbCrf;
    private TextView tvCrf;
    private CheckBox cbKeepSubtitle;
    private LinearLayout llThreadSettings;
    private SeekBar sbThreadCount;
    private TextView tvThreadCount;
    private RadioGroup rgSubtitleMode;
    private TextView tvModelStatus;      // 识别模型状态
    private TextView tvModelStatus2;
    private CheckBox cbNeedTranslate;
    private LinearLayout llTranslateOptions;
    private RadioGroup rgTranslationEngine;
    private Spinner spinnerTargetLang;
    private RadioGroup rgProcessMode;
    private RadioButton rbBurnSubtitle;
    private RadioButton rbExternalSubtitle;
    private LinearLayout llCrfSettings;
    /**
     * The settings dialog; startProcessing and showTranslationModelDownloadDialog dismiss it.
     */
    private AlertDialog dialog;

    /**
     * Subtitle font size from the slider, never below 8. It is used for the ASS style and for the
     * forced SRT style when burning.
     */
    private int fontSize = 24;
    /**
     * x264 constant rate factor passed to FFmpeg as -crf. It is the slider's raw progress and
     * defaults to 23.
     */
    private int crfValue = 23;
    /**
     * When false, the subtitle file used for burning is deleted once burning ends, whatever the
     * outcome.
     */
    private boolean keepSubtitleFile = false;
    private boolean needTranslate = false;
    /**
     * Upper bound on concurrent machine translation requests. The slider maps progress p to p + 1,
     * so progress 0 still means one thread.
     */
    private int maxThreads = 10;
    /**
     * Bilingual output is built only when translation ran and reported success.
     */
    private boolean bilingualMode = false;
    /**
     * Code sent to the machine translator and used by the Latin-script test. The AI model receives
     * targetLangName instead.
     */
    private String targetLangCode = "zh-Hans";
    private String targetLangName = "中文";
    /**
     * True writes the subtitle to the cache directory as a temporary file and burns it into a new
     * video. False writes it to the project directory as the final result.
     */
    private boolean burnMode = true;

    /**
     * Handed to FFmpeg as fontsdir when the directory exists. If it is missing, burning still runs
     * and only a warning is logged.
     */
    private static final String FIXED_FONTS_DIR = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Audio/sensevoice/";
    private static final String DEFAULT_FONT_NAME = "Microsoft YaHei";
    /**
     * Where subtitle files are written in burn mode; the directory is created on demand.
     */
    private static final String CACHE_SUBTITLE_DIR = "/storage/emulated/0/welnotra/ATool/Userfile/cache/subtitle_temp/";
    /**
     * Local translation model file. It counts as present only when its size passes the
     * 100,000,000-byte checks below.
     */
    private static final String AI_MODEL_PATH = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Other/"
            + "HY-MT1.5-1.8B-Q4_K_M/HY-MT1.5-1.8B-Q4_K_M.gguf";

    /**
     * Maps the spinner's displayed language names to the codes sent to the machine translator. A
     * selected name missing from this map falls back to zh-Hans.
     */
    private static final Map<String, String> langCodeMap = new HashMap<>();
    static {
        langCodeMap.put("中文", "zh-Hans");
        langCodeMap.put("英语", "en");
        langCodeMap.put("日语", "ja");
        langCodeMap.put("韩语", "ko");
        langCodeMap.put("粤语", "yue");
        langCodeMap.put("法语", "fr");
        langCodeMap.put("德语", "de");
        langCodeMap.put("西班牙语", "es");
        langCodeMap.put("俄语", "ru");
        langCodeMap.put("阿拉伯语", "ar");
        langCodeMap.put("葡萄牙语", "pt");
        langCodeMap.put("意大利语", "it");
        langCodeMap.put("荷兰语", "nl");
        langCodeMap.put("波兰语", "pl");
        langCodeMap.put("捷克语", "cs");
        langCodeMap.put("斯洛伐克语", "sk");
        langCodeMap.put("匈牙利语", "hu");
        langCodeMap.put("芬兰语", "fi");
        langCodeMap.put("丹麦语", "da");
        langCodeMap.put("瑞典语", "sv");
        langCodeMap.put("挪威语", "no");
        langCodeMap.put("冰岛语", "is");
        langCodeMap.put("爱沙尼亚语", "et");
        langCodeMap.put("拉脱维亚语", "lv");
        langCodeMap.put("立陶宛语", "lt");
        langCodeMap.put("乌克兰语", "uk");
        langCodeMap.put("保加利亚语", "bg");
        langCodeMap.put("塞尔维亚语", "sr");
        langCodeMap.put("克罗地亚语", "hr");
        langCodeMap.put("希腊语", "el");
        langCodeMap.put("土耳其语", "tr");
        langCodeMap.put("希伯来语", "he");
        langCodeMap.put("波斯语", "fa");
        langCodeMap.put("印地语", "hi");
        langCodeMap.put("泰语", "th");
        langCodeMap.put("越南语", "vi");
        langCodeMap.put("马来语", "ms");
        langCodeMap.put("印尼语", "id");
        langCodeMap.put("藏语", "bo");
        langCodeMap.put("蒙古语", "mn");
        langCodeMap.put("维吾尔语", "ug");
        langCodeMap.put("哈萨克语", "kk");
    }

    /**
     * Created by the first AI translation, reused by every later video in the batch, and released
     * in releaseAiModel after the last one.
     */
    private LlamaInference llamaInference = null;
    /**
     * Set only after loadModel returns true, so a failed load is tried again for the next video.
     */
    private boolean aiModelLoaded = false;
    private boolean useAiTranslation = false;

    /**
     * Index of the video in progress. It is reset in startProcessing and advanced only inside
     * safeTaskDone's UI-thread block.
     */
    private int currentIndex = 0;

    /**
     * Stores references only; nothing is shown until show() is called.
     */
    public SenseVoiceSubtitleDialog(VideoListFragment host, List<VideoListAdapter.VideoItem> videoList) {
        this.host = host;
        this.videoList = videoList;
    }

    /**
     * Opens the settings dialog when a recognition model is ready. Otherwise it opens only the
     * model download dialog, and show() must be called again afterwards.
     */
    public void show() {
        checkModelAndProceed();
    }

    // 检查识别模型状态
    private void checkModelAndProceed() {
        // 检查识别模型
        List<SenseVoiceModelManager.ModelInfo> models = SenseVoiceModelManager.getLocalModels();
        // Only the first listed model is checked. When it is incomplete, other listed models are
        // not tried.
        if (!models.isEmpty()) {
            modelInfo = models.get(0);
            modelReady = modelInfo.checkModelComplete();
        } else {
            modelReady = false;
        }

        if (modelReady) {
            showFunctionDialog();
        } else {
            // No batch state is touched on this path.
            new SenseVoiceModelDownloadDialog(host.requireContext()).show();
        }
    }

    /**
     * Inflates the settings layout, wires listeners that show or hide dependent sections, and
     * builds the dialog. The Start handler checks AI translation prerequisites before handing off
     * to startProcessing.
     */
    private void showFunctionDialog() {
        View view = LayoutInflater.from(host.requireContext())
                .inflate(R.layout.dialog_ai_video_sensevoice, null);
        rgSubtitleFormat = view.findViewById(R.id.rgSubtitleFormat);
        sbFontSize = view.findViewById(R.id.sbFontSize);
        tvFontSize = view.findViewById(R.id.tvFontSize);
        sbCrf = view.findViewById(R.id.sbCrf);
        tvCrf = view.findViewById(R.id.tvCrf);
        cbKeepSubtitle = view.findViewById(R.id.cbKeepSubtitle);
        llThreadSettings = view.findViewById(R.id.llThreadSettings);
        sbThreadCount = view.findViewById(R.id.sbThreadCount);
        tvThreadCount = view.findViewById(R.id.tvThreadCount);
        rgSubtitleMode = view.findViewById(R.id.rgSubtitleMode);
        tvModelStatus = view.findViewById(R.id.tvModelStatus);           // 识别模型状态
        tvModelStatus2 = view.findViewById(R.id.tvModelStatus2);         // 翻译引擎状态
        cbNeedTranslate = view.findViewById(R.id.cbNeedTranslate);
        llTranslateOptions = view.findViewById(R.id.llTranslateOptions);
        rgTranslationEngine = view.findViewById(R.id.rgTranslationEngine);
        spinnerTargetLang = view.findViewById(R.id.spinnerTargetLang);
        rgProcessMode = view.findViewById(R.id.rgProcessMode);
        rbBurnSubtitle = view.findViewById(R.id.rbBurnSubtitle);
        rbExternalSubtitle = view.findViewById(R.id.rbExternalSubtitle);
        llCrfSettings = view.findViewById(R.id.llCrfSettings);

        // Gives access to either download dialog. The translation choice goes through
        // showTranslationModelDownloadDialog, which also closes these settings.
        Button btnManageModels = view.findViewById(R.id.btnManageModels);
        btnManageModels.setOnClickListener(v -> showModelManagementDialog());

        // 初始化识别模型状态
        tvModelStatus.setText("识别模型已就绪");
        // Recognition is shown as ready without a second check, because this method is reached
        // only after checkModelAndProceed found a complete model.
        tvModelStatus.setTextColor(0xFF4CAF50);
        // 翻译引擎状态默认隐藏，勾选翻译时再检查
        tvModelStatus2.setVisibility(View.GONE);

        sbFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Slider positions 0 to 8 all give size 8; for example, progress 5 yields 8 and
                // progress 30 yields 30.
                fontSize = Math.max(8, progress);
                tvFontSize.setText(String.valueOf(fontSize));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        sbCrf.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                crfValue = progress;
                tvCrf.setText(String.valueOf(crfValue));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        sbThreadCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows progress + 1; for example, progress 3 shows 4 threads.
                maxThreads = progress + 1;
                tvThreadCount.setText(String.valueOf(maxThreads));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 勾选翻译复选框监听
        cbNeedTranslate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Thread settings only apply to machine translation, so they appear only while
            // translation is on and the machine engine is checked.
            llTranslateOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (isChecked) {
                updateTranslationEngineStatus();
                int engineId = rgTranslationEngine.getCheckedRadioButtonId();
                llThreadSettings.setVisibility(engineId == R.id.rbMachineTranslation ? View.VISIBLE : View.GONE);
            } else {
                tvModelStatus2.setVisibility(View.GONE);
                llThreadSettings.setVisibility(View.GONE);
            }
        });

        // 翻译引擎切换时更新状态并控制多线程
        rgTranslationEngine.setOnCheckedChangeListener((group, checkedId) -> {
            // The status check runs on every engine switch, even with the translate box unchecked,
            // and it makes the status line visible. Only the thread settings depend on the box.
            updateTranslationEngineStatus();
            if (cbNeedTranslate.isChecked()) {
                llThreadSettings.setVisibility(checkedId == R.id.rbMachineTranslation ? View.VISIBLE : View.GONE);
            }
        });

        rgProcessMode.setOnCheckedChangeListener((group, checkedId) -> {
            // External mode hides the CRF and keep-subtitle options, since both only affect
            // burning.
            burnMode = (checkedId == R.id.rbBurnSubtitle);
            llCrfSettings.setVisibility(burnMode ? View.VISIBLE : View.GONE);
            cbKeepSubtitle.setVisibility(burnMode ? View.VISIBLE : View.GONE);
        });

        // Spinner items come from a string array resource. The selected text is later looked up in
        // langCodeMap, so only entries matching its keys get their own code.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(host.requireContext(),
                R.array.target_languages, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTargetLang.setAdapter(adapter);
        spinnerTargetLang.setSelection(0);

        // Not cancelable, so the dialog closes only through its buttons or an explicit dismiss.
        dialog = new MaterialAlertDialogBuilder(host.requireContext())
                .setTitle("字幕识别生成")
                .setView(view)
                .setCancelable(false)
                .setPositiveButton("开始", (dialog, which) -> {
                    // Every setting is read again from the controls here, because listeners fire
                    // only on changes and would miss the layout's initial states.
                    burnMode = (rgProcessMode.getCheckedRadioButtonId() == R.id.rbBurnSubtitle);
                    keepSubtitleFile = cbKeepSubtitle.isChecked();
                    needTranslate = cbNeedTranslate.isChecked();
                    // Read from the slider rather than from the listener, so an untouched slider
                    // still gives progress + 1.
                    maxThreads = sbThreadCount.getProgress() + 1;
                    bilingualMode = (rgSubtitleMode.getCheckedRadioButtonId() == R.id.rbBilingual);
                    useAiTranslation = (rgTranslationEngine.getCheckedRadioButtonId() == R.id.rbAiTranslation);

                    String selectedLang = (String) spinnerTargetLang.getSelectedItem();
                    targetLangName = selectedLang;
                    // For example, 法语 maps to fr. An unknown item falls back to zh-Hans, while its
                    // displayed name still goes to the AI engine.
                    targetLangCode = langCodeMap.getOrDefault(selectedLang, "zh-Hans");

                    if (useAiTranslation) {
                        // Returning here leaves the batch unstarted. It also opens the download
                        // dialog, which dismisses this dialog.
                        if (!LlamaInference.isEnvComplete(host.requireContext())) {
                            Toast.makeText(host.requireContext(), "AI翻译环境缺失，请先下载环境", Toast.LENGTH_LONG).show();
                            showTranslationModelDownloadDialog();
                            return;
                        }
                        File modelFile = new File(AI_MODEL_PATH);
                        // The model counts as missing when it does not exist or is smaller than
                        // 100,000,000 bytes.
                        if (!modelFile.exists() || modelFile.length() < 100_000_000) {
                            Toast.makeText(host.requireContext(), "翻译模型文件缺失，请先下载模型", Toast.LENGTH_LONG).show();
                            showTranslationModelDownloadDialog();
                            return;
                        }
                    }

                    // Machine translation has no check here: network state is only displayed,
                    // never enforced.
                    startProcessing();
                })
                .setNegativeButton("取消", null)
                .create();

        // 注册下载完成广播接收器
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.welnotra.atool.ACTION_DOWNLOAD_COMPLETE".equals(intent.getAction())) {
                    // A finished download triggers a new status check, so the status line reflects
                    // the new environment or model while the dialog is still open.
                    mainHandler.post(() -> updateTranslationEngineStatus());
                }
            }
        };
        // Registered before the dialog is shown. Either the dismiss listener or startProcessing
        // removes it, whichever runs first.
        LocalBroadcastManager.getInstance(host.requireContext())
                .registerReceiver(downloadReceiver, new IntentFilter("com.welnotra.atool.ACTION_DOWNLOAD_COMPLETE"));

        // 关闭对话框时注销接收器
        dialog.setOnDismissListener(dialog -> {
            // The null check makes this a no-op when startProcessing already removed the receiver
            // before the dismiss.
            if (downloadReceiver != null) {
                LocalBroadcastManager.getInstance(host.requireContext()).unregisterReceiver(downloadReceiver);
                downloadReceiver = null;
            }
        });

        dialog.show();
    }

    /**
     * Offers the two download screens as a list: index 0 opens recognition and any other index
     * opens translation.
     */
    private void showModelManagementDialog() {
        new MaterialAlertDialogBuilder(host.requireContext())
                .setTitle("管理模型")
                .setItems(new String[]{"识别模型（SenseVoice）", "翻译环境/模型（HY-MT）"}, (dialog, which) -> {
                    if (which == 0) {
                        new SenseVoiceModelDownloadDialog(host.requireContext()).show();
                    } else {
                        showTranslationModelDownloadDialog();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 更新翻译引擎状态显示
    private void updateTranslationEngineStatus() {
        // Shows the status line and starts a background check for the selected engine. Results are
        // posted back through mainHandler before any view changes.
        int engineId = rgTranslationEngine.getCheckedRadioButtonId();
        tvModelStatus2.setVisibility(View.VISIBLE);

        if (engineId == R.id.rbMachineTranslation) {
            tvModelStatus2.setText("正在检测网络...");
            // The network probe runs on a new plain thread each time. When several are running,
            // each posts its own result, so the last to finish sets the text.
            new Thread(() -> {
                boolean networkOk = BingTranslator.checkNetwork();
                mainHandler.post(() -> {
                    if (networkOk) {
                        tvModelStatus2.setText("网络正常，机翻可用");
                        tvModelStatus2.setTextColor(0xFF4CAF50);
                    } else {
                        tvModelStatus2.setText("网络异常，机翻可能失败");
                        tvModelStatus2.setTextColor(0xFFF44336);
                    }
                });
            }).start();
        } else {
            tvModelStatus2.setText("正在检查AI环境...");
            new Thread(() -> {
                // Both checks run on the worker thread; only the outcome is posted to the UI.
                boolean envComplete = LlamaInference.isEnvComplete(host.requireContext());
                boolean modelExists = checkAiModelExists();
                mainHandler.post(() -> {
                    if (envComplete && modelExists) {
                        tvModelStatus2.setText("环境与模型就绪");
                        tvModelStatus2.setTextColor(0xFF4CAF50);
                    } else {
                        // When either part is missing, the download dialog opens automatically,
                        // which also dismisses the settings dialog.
                        if (!envComplete) {
                            tvModelStatus2.setText("环境缺失，正在打开下载界面...");
                        } else {
                            tvModelStatus2.setText("模型缺失，正在打开下载界面...");
                        }
                        tvModelStatus2.setTextColor(0xFFF44336);
                        // 自动弹出下载弹窗
                        showTranslationModelDownloadDialog();
                    }
                });
            }).start();
        }
    }

    // 显示翻译模型下载弹窗（并关闭当前弹窗）
    private void showTranslationModelDownloadDialog() {
        // Posting to mainHandler lets this be called from worker threads. The settings dialog is
        // dismissed first, and no batch starts from here.
        mainHandler.post(() -> {
            // 关闭当前设置对话框
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            new TranslationModelDownloadDialog(host.requireContext()).show();
        });
    }

    private boolean checkAiModelExists() {
        File f = new File(AI_MODEL_PATH);
        // The model file must exist and be larger than 100,000,000 bytes.
        return f.exists() && f.length() > 100_000_000;
    }

    /**
     * Turns the chosen settings into a running batch: resets the host's counters and lists, opens
     * its progress dialog and starts the first video.
     */
    private void startProcessing() {
        // 注销广播接收器（避免重复）
        if (downloadReceiver != null) {
            // Removing the receiver here stops download broadcasts from starting status checks on
            // the views of a dialog that is closing.
            LocalBroadcastManager.getInstance(host.requireContext()).unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        dialog.dismiss();

        // The format is read once here and then passed down through every processNextVideo call.
        int selectedFormatId = rgSubtitleFormat.getCheckedRadioButtonId();
        boolean isSrtFormat = (selectedFormatId == R.id.rbSrtFormat);

        // Host counters and lists are reset before the first task, so results from an earlier
        // batch are not counted.
        host.progressTotal = videoList.size();
        host.progressCounter.set(0);
        host.processedVideos.clear();
        host.successFiles.clear();
        host.showProgressDialog("字幕识别生成中… (共 " + host.progressTotal + " 个)");

        // With an empty list, processNextVideo reaches the end at once and only releases
        // resources.
        currentIndex = 0;
        processNextVideo(isSrtFormat);
    }

    /**
     * Starts work on the video at currentIndex and returns at once. Recognition, translation and
     * burning continue on other threads, and the next call comes from safeTaskDone.
     */
    private void processNextVideo(boolean isSrtFormat) {
        // Past the last video, the AI model is released, so one loaded model serves the whole
        // batch.
        if (currentIndex >= videoList.size()) {
            host.appendLog("所有视频处理完成，尝试释放相关内存");
            releaseAiModel();
            // Garbage collection and finalization are requested on the UI thread after the
            // release.
            host.requireActivity().runOnUiThread(() -> {
                System.gc();
                System.runFinalization();
            });
            return;
        }

        VideoListAdapter.VideoItem video = videoList.get(currentIndex);
        // Eight characters from a random UUID tag this video's log lines and output file names, so
        // two videos with the same name stay apart.
        String taskId = UUID.randomUUID().toString().substring(0, 8);
        String uniqueVideoName = video.name + " [" + taskId + "]";

        // The title uses currentIndex + 1, for example (2/5) for the second of five videos.
        host.requireActivity().runOnUiThread(() -> {
            if (host.progressDialog != null) {
                String title = String.format("字幕识别生成中 (%d/%d)", currentIndex + 1, videoList.size());
                host.progressDialog.setTitle(title);
            }
        });

        // One flag per video: the first safeTaskDone call sets it, so if several paths report the
        // end of the same video, only one advances the batch.
        AtomicBoolean taskDoneCalled = new AtomicBoolean(false);

        // From here on, work runs off the UI thread, including model loading and the start of
        // recognition.
        new Thread(() -> {
            // One-element array so the callbacks, created before the ASR object exists, can still
            // reach and release it once asrHolder[0] is filled.
            SenseVoiceASR[] asrHolder = new SenseVoiceASR[1];
            try {
                // Recognition reads the video through this MediaStore content URI; the FFmpeg
                // steps use a file path instead.
                Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
                        .appendPath(String.valueOf(video.id)).build();
                // Needed only for the ASS style. It falls back to 1920 by 1080 when probing gives
                // nothing.
                int[] resolution = getVideoResolution(video);

                SenseVoiceASR asr = new SenseVoiceASR(host.requireContext(), new SenseVoiceASR.SenseVoiceCallback() {
                    @Override
                    public void onProgress(String message) {
                        host.appendLog(uniqueVideoName + ": " + message);
                    }

                    @Override
                    public void onSuccess(SenseVoiceASR.RecognitionResult result) {
                        try {
                            // A result with no spoken text ends the task without writing any file.
                            if (result.plainText == null || result.plainText.trim().isEmpty()) {
                                host.appendLog(uniqueVideoName + ": 未识别到语音内容");
                                safeTaskDone(uniqueVideoName, taskDoneCalled, isSrtFormat);
                                return;
                            }

                            // In burn mode the subtitle is a temporary cache file. Otherwise it is
                            // written to the project directory as the result.
                            boolean isTemp = burnMode;
                            String originalSubtitlePath = generateSubtitleFile(video, result, isSrtFormat, taskId, isTemp);
                            if (originalSubtitlePath == null) {
                                safeTaskDone(uniqueVideoName, taskDoneCalled, isSrtFormat);
                                return;
                            }

                            // Starts as the recognized subtitle file, which translation rewrites
                            // in place. A bilingual file, if built, replaces it as the final path.
                            String finalSubtitlePath = originalSubtitlePath;
                            boolean translationPerformed = false;
                            boolean translateSuccess = false;
                            // The task carries on even when translation returns false, using
                            // whatever the subtitle file then holds.
                            if (needTranslate) {
                                long translateStart = System.currentTimeMillis();
                                File subFile = new File(originalSubtitlePath);
                                if (useAiTranslation) {
                                    translateSuccess = translateSubtitleFileAi(subFile, isSrtFormat, targetLangName, uniqueVideoName);
                                } else {
                                    translateSuccess = translateSubtitleFileMachine(subFile, isSrtFormat, targetLangCode, uniqueVideoName);
                                }
                                long translateTime = System.currentTimeMillis() - translateStart;
                                if (!translateSuccess) {
                                    host.appendLog(uniqueVideoName + ": 翻译失败，保留原字幕 (耗时 " + translateTime + " ms)");
                                } else {
                                    host.appendLog(uniqueVideoName + ": 翻译完成 (耗时 " + translateTime + " ms)");
                                }
                                translationPerformed = true;
                            }

                            // Bilingual output pairs the recognition result with the translated
                            // file line by line, so it is built only after a successful
                            // translation.
                            if (bilingualMode && translationPerformed && translateSuccess) {
                                String bilingualPath = generateBilingualSubtitleFile(video, result, isSrtFormat, taskId, isTemp, originalSubtitlePath);
                                if (bilingualPath != null) {
                                    finalSubtitlePath = bilingualPath;
                                    host.appendLog(uniqueVideoName + ": 已生成双语字幕");
                                } else {
                                    host.appendLog(uniqueVideoName + ": 双语字幕生成失败，使用翻译后字幕");
                                }
                            }

                            // burnSubtitle reports completion itself. In external mode, the
                            // subtitle path counts as this video's success.
                            if (burnMode) {
                                burnSubtitle(video, finalSubtitlePath, isSrtFormat, uniqueVideoName, taskId, taskDoneCalled);
                            } else {
                                host.successFiles.add(finalSubtitlePath);
                                safeTaskDone(uniqueVideoName, taskDoneCalled, isSrtFormat);
                            }
                        } catch (Exception e) {
                            host.appendLog(uniqueVideoName + ": onSuccess 异常 -> " + e.getMessage());
                            safeTaskDone(uniqueVideoName, taskDoneCalled, isSrtFormat);
                        } finally {
                            // The ASR instance is released after each result, so every video loads
                            // the recognition model afresh.
                            if (asrHolder[0] != null) asrHolder[0].release();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        try {
                            host.appendLog(uniqueVideoName + ": 识别失败 -> " + error);
                            safeTaskDone(uniqueVideoName, taskDoneCalled, isSrtFormat);
                        } finally {
                            if (asrHolder[0] != null) asrHolder[0].release();
                        }
                    }
                });
                // Filled before recognition starts, so callbacks that follow can release the
                // instance.
                asrHolder[0] = asr;
                // Voice activity detection is switched off before the model is loaded.
                asr.setEnableVAD(false);
                asr.loadModel(modelInfo.getModelDir().getAbsolutePath());
                // The ASS style needs the video size and font. SRT carries no style, so its font
                // is forced later in the burn filter.
                if (!isSrtFormat) {
                    asr.setAssStyle(resolution[0], resolution[1], DEFAULT_FONT_NAME, fontSize);
                }
                asr.setOutputFormat(isSrtFormat ? SenseVoiceASR.OutputFormat.SRT : SenseVoiceASR.OutputFormat.ASS);
                asr.startRecognition(videoUri);
            } catch (Exception e) {
                // Any failure while setting up or starting recognition ends this video, and the
                // batch moves on.
                host.appendLog(uniqueVideoName + ": 处理异常 -> " + e.getMessage());
                safeTaskDone(uniqueVideoName, taskDoneCalled, isSrtFormat);
                if (asrHolder[0] != null) asrHolder[0].release();
            }
        }).start();
    }

    /**
     * One machine translation outcome. index is the position among the extracted text lines,
     * translated is null when the translator returned nothing, and original is the fallback text.
     */
    private static class TranslationResult {
        int index;
        String translated;
        long time;
        String original;
        TranslationResult(int index, String translated, long time, String original) {
            this.index = index;
            this.translated = translated;
            this.time = time;
            this.original = original;
        }
    }

    /**
     * Extracts the caption text lines, translates them concurrently with BingTranslator, and
     * writes them back to their positions in the same file. Returns true whenever the file is
     * rewritten, even when some lines kept their original text.
     */
    private boolean translateSubtitleFileMachine(File subFile, boolean isSrtFormat, String targetLang, String uniqueVideoName) {
        try {
            String content = readFileToString(subFile);
            if (TextUtils.isEmpty(content)) {
                host.appendLog(uniqueVideoName + ": 字幕文件为空，跳过翻译");
                return false;
            }

            // Positions in this list are file line numbers. textLineIndices records where each
            // extracted text came from, so each translation goes back to the same place.
            List<String> lines = new ArrayList<>(Arrays.asList(content.split("\n")));
            List<String> textLines = new ArrayList<>();
            List<Integer> textLineIndices = new ArrayList<>();

            if (isSrtFormat) {
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i).trim();
                    if (line.isEmpty()) continue;
                    // A line of only digits counts as a cue number, and a line containing -->
                    // counts as a timing line. Every other non-blank line is caption text and is
                    // taken trimmed.
                    if (line.matches("\\d+")) continue;
                    if (line.contains("-->")) continue;
                    textLines.add(line);
                    textLineIndices.add(i);
                }
            } else {
                // ASS text is taken only from Dialogue lines after the [Events] header. Script
                // info and styles above it are left untouched.
                boolean inEvents = false;
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    if (line.startsWith("[Events]")) {
                        inEvents = true;
                        continue;
                    }
                    if (inEvents && line.startsWith("Format:")) {
                        continue;
                    }
                    if (inEvents && line.startsWith("Dialogue:")) {
                        // ASS Dialogue text is the last field, which starts after the ninth
                        // comma, so commas inside the spoken text stay part of the text.
                        int lastComma = assTextComma(line);
                        // A Dialogue line with no comma at all is skipped.
                        if (lastComma < 0) continue;
                        String prefix = line.substring(0, lastComma + 1);
                        String text = line.substring(lastComma + 1);
                        textLines.add(text);
                        textLineIndices.add(i);
                    }
                }
            }

            // Returns false without writing, so the caller logs a failure and the file keeps its
            // recognized text.
            if (textLines.isEmpty()) {
                host.appendLog(uniqueVideoName + ": 无可翻译的文本");
                return false;
            }

            // Never more threads than lines: 3 lines with a limit of 10 gives 3 threads, and 40
            // lines with a limit of 10 gives 10.
            int threadCount = Math.min(textLines.size(), maxThreads);
            host.appendLog(uniqueVideoName + ": 使用 " + threadCount + " 线程并发翻译");

            ExecutorService executor = Executors.newFixedThreadPool(threadCount);
            List<Future<TranslationResult>> futures = new ArrayList<>();

            for (int idx = 0; idx < textLines.size(); idx++) {
                final String line = textLines.get(idx);
                final int index = idx;
                // Each task carries its own line index, so results land in the right slot even
                // though requests finish in any order.
                Future<TranslationResult> future = executor.submit(() -> {
                    long start = System.currentTimeMillis();
                    String translated = BingTranslator.translate(line, targetLang);
                    long time = System.currentTimeMillis() - start;
                    return new TranslationResult(index, translated, time, line);
                });
                futures.add(future);
            }
            // shutdown lets queued tasks finish but accepts no new ones, so the pool's threads end
            // after the last line.
            executor.shutdown();

            // Pre-filled with null so results can be set by index. A slot stays null only when its
            // task threw.
            List<String> translatedLines = new ArrayList<>(Collections.nCopies(textLines.size(), null));
            boolean anyFailure = false;

            // Futures are awaited in submission order, so this loop blocks until every line has
            // finished.
            for (Future<TranslationResult> future : futures) {
                try {
                    TranslationResult res = future.get();
                    // A null translation keeps that line's original text and marks the run as
                    // partly failed; the other lines' translations are still used.
                    if (res.translated != null) {
                        host.appendLog(uniqueVideoName + ": 第 " + (res.index + 1) + " 行翻译完成 (耗时 " + res.time + " ms)");
                        translatedLines.set(res.index, res.translated);
                    } else {
                        host.appendLog(uniqueVideoName + ": 第 " + (res.index + 1) + " 行翻译失败 (耗时 " + res.time + " ms)，放弃本次翻译");
                        anyFailure = true;
                        translatedLines.set(res.index, res.original);
                    }
                } catch (Exception e) {
                    host.appendLog(uniqueVideoName + ": 翻译任务异常: " + e.getMessage());
                    anyFailure = true;
                }
            }

            // Lines whose task threw get their original text back, so no null reaches the
            // rewritten file.
            if (anyFailure) {
                host.appendLog(uniqueVideoName + ": 部分行翻译失败，将保留原文");
                for (int i = 0; i < textLines.size(); i++) {
                    if (translatedLines.get(i) == null) {
                        translatedLines.set(i, textLines.get(i));
                    }
                }
            }

            // SRT lines are replaced whole. ASS lines keep everything up to the text comma, and
            // the translation goes after it.
            for (int j = 0; j < textLineIndices.size(); j++) {
                int idx = textLineIndices.get(j);
                String translatedLine = translatedLines.get(j);
                if (isSrtFormat) {
                    lines.set(idx, translatedLine);
                } else {
                    String original = lines.get(idx);
                    int lastComma = assTextComma(original);
                    if (lastComma >= 0) {
                        String prefix = original.substring(0, lastComma + 1);
                        lines.set(idx, prefix + translatedLine);
                    } else {
                        lines.set(idx, translatedLine);
                    }
                }
            }

            // Lines are joined with single newlines. split dropped the trailing newline that
            // readFileToString added, so the rewritten file ends without one.
            String newContent = TextUtils.join("\n", lines);
            writeStringToFile(subFile, newContent);
            host.appendLog(uniqueVideoName + ": 字幕翻译并更新文件（机翻，多线程）");
            return true;
        } catch (Exception e) {
            host.appendLog(uniqueVideoName + ": 机翻处理异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * Same extraction and write-back as the machine path, but the local model translates lines one
     * after another and is loaded on first use. Returns true once the file is rewritten, even if
     * some lines kept their original text.
     */
    private boolean translateSubtitleFileAi(File subFile, boolean isSrtFormat, String targetLangName, String uniqueVideoName) {
        if (!LlamaInference.isEnvComplete(host.requireContext())) {
            host.appendLog(uniqueVideoName + ": AI环境不完整，无法翻译");
            return false;
        }

        // Created once and kept in a field, so later videos reuse the same object.
        if (llamaInference == null) {
            try {
                llamaInference = new LlamaInference(host.requireContext());
            } catch (Throwable t) {
                host.appendLog(uniqueVideoName + ": 创建LlamaInference失败: " + t.getMessage());
                return false;
            }
        }

        // Loading happens at most once per successful batch. UnsatisfiedLinkError is caught here
        // because it is an Error, which the later catch of Exception would not handle.
        if (!aiModelLoaded) {
            host.appendLog(uniqueVideoName + ": 正在加载AI翻译模型...");
            try {
                boolean loaded = llamaInference.loadModel(AI_MODEL_PATH);
                if (!loaded) {
                    host.appendLog(uniqueVideoName + ": AI翻译模型加载失败");
                    return false;
                }
                aiModelLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                host.appendLog(uniqueVideoName + ": native方法链接错误: " + e.getMessage());
                return false;
            }
        }

        try {
            String content = readFileToString(subFile);
            if (TextUtils.isEmpty(content)) {
                host.appendLog(uniqueVideoName + ": 字幕文件为空，跳过翻译");
                return false;
            }

            // The extraction rules match translateSubtitleFileMachine, so either engine gets the
            // same lines.
            List<String> lines = new ArrayList<>(Arrays.asList(content.split("\n")));
            List<String> textLines = new ArrayList<>();
            List<Integer> textLineIndices = new ArrayList<>();

            if (isSrtFormat) {
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i).trim();
                    if (line.isEmpty()) continue;
                    if (line.matches("\\d+")) continue;
                    if (line.contains("-->")) continue;
                    textLines.add(line);
                    textLineIndices.add(i);
                }
            } else {
                boolean inEvents = false;
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    if (line.startsWith("[Events]")) {
                        inEvents = true;
                        continue;
                    }
                    if (inEvents && line.startsWith("Format:")) {
                        continue;
                    }
                    if (inEvents && line.startsWith("Dialogue:")) {
                        int lastComma = assTextComma(line);
                        if (lastComma < 0) continue;
                        String prefix = line.substring(0, lastComma + 1);
                        String text = line.substring(lastComma + 1);
                        textLines.add(text);
                        textLineIndices.add(i);
                    }
                }
            }

            if (textLines.isEmpty()) {
                host.appendLog(uniqueVideoName + ": 无可翻译的文本");
                return false;
            }

            List<String> translatedLines = new ArrayList<>();
            boolean anyFailure = false;
            for (int idx = 0; idx < textLines.size(); idx++) {
                String line = textLines.get(idx);
                long lineStart = System.currentTimeMillis();
                // Lines are translated one at a time on the calling worker thread. The model
                // receives the target by its displayed name, for example 日语 rather than ja.
                String translated = llamaInference.translate(line, targetLangName);
                long elapsed = System.currentTimeMillis() - lineStart;
                // A null or empty result keeps the source line and marks the run as partly failed.
                if (translated == null || translated.isEmpty()) {
                    host.appendLog(uniqueVideoName + ": 第 " + (idx + 1) + " 行翻译返回空，保留原文");
                    translatedLines.add(line);
                    anyFailure = true;
                } else if (isLikelyEnglish(translated) && !targetUsesLatinScript()) {
                    host.appendLog(uniqueVideoName + ": 第 " + (idx + 1) + " 行翻译结果疑似英文，保留原文");
                    translatedLines.add(line);
                    anyFailure = true;
                } else {
                    translatedLines.add(translated);
                }
            }

            for (int j = 0; j < textLineIndices.size(); j++) {
                int idx = textLineIndices.get(j);
                String translatedLine = translatedLines.get(j);
                if (isSrtFormat) {
                    lines.set(idx, translatedLine);
                } else {
                    String original = lines.get(idx);
                    int lastComma = assTextComma(original);
                    if (lastComma >= 0) {
                        String prefix = original.substring(0, lastComma + 1);
                        lines.set(idx, prefix + translatedLine);
                    } else {
                        lines.set(idx, translatedLine);
                    }
                }
            }

            String newContent = TextUtils.join("\n", lines);
            writeStringToFile(subFile, newContent);
            if (anyFailure) {
                host.appendLog(uniqueVideoName + ": 字幕翻译部分完成（部分行失败保留原文）");
            } else {
                host.appendLog(uniqueVideoName + ": 字幕翻译并更新文件（AI翻译）");
            }
            // Partial failures still return true, so bilingual output may pair some lines with
            // their untranslated original.
            return true;
        } catch (Exception e) {
            host.appendLog(uniqueVideoName + ": AI翻译处理异常: " + e.getMessage());
            return false;
        }
    }

    // Index of the comma that ends the ninth Dialogue field, so the text field may itself
    // contain commas. Lines with fewer fields fall back to the last comma.
    private static int assTextComma(String line) {
        // Scans for up to nine commas. For "Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,Hi,
        // there" it stops at the comma before "Hi, there", so the inner comma stays in the text.
        // "a,b,c" has only two commas, so it returns lastIndexOf, 3; a line with no comma gives
        // -1.
        int pos = -1;
        for (int n = 0; n < 9; n++) {
            pos = line.indexOf(',', pos + 1);
            if (pos < 0) return line.lastIndexOf(',');
        }
        return pos;
    }

    // True when the target language's own name is written in Latin letters.
    private boolean targetUsesLatinScript() {
        // Uses the language's name written in that language: fr gives français, whose first letter
        // is below 0x0250, the end of the Latin Extended-B block, so the result is true; ja gives
        // 日本語, so the result is false.
        Locale locale = Locale.forLanguageTag(targetLangCode);
        String name = locale.getDisplayLanguage(locale);
        for (char c : name.toCharArray()) {
            if (Character.isLetter(c)) return c < 0x0250;
        }
        // A name without letters is treated as non-Latin.
        return false;
    }

    /**
     * Measures the share of ASCII letters among all letters. "Hello" scores 5 of 5 and counts as
     * English; "Hello 世界" scores 5 of 7, about 0.71, and does not, since the threshold must be
     * exceeded.
     */
    private boolean isLikelyEnglish(String text) {
        if (text == null || text.isEmpty()) return false;
        int letterCount = 0;
        int englishCount = 0;
        for (char c : text.toCharArray()) {
            if (Character.isLetter(c)) {
                letterCount++;
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                    englishCount++;
                }
            }
        }
        // Text without letters, such as digits or punctuation alone, is never rejected.
        if (letterCount == 0) return false;
        return (float) englishCount / letterCount > 0.8f;
    }

    /**
     * Does nothing when no model was created. Clearing aiModelLoaded makes the next batch load the
     * model again.
     */
    private void releaseAiModel() {
        if (llamaInference != null) {
            llamaInference.release();
            llamaInference = null;
            aiModelLoaded = false;
            host.appendLog("AI翻译模型已释放");
        }
    }

    /**
     * Reads as UTF-8 and appends \n after every line, so line endings become \n and non-empty
     * content always ends with one.
     */
    private String readFileToString(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Writes UTF-8 and replaces the file's previous contents.
     */
    private void writeStringToFile(File file, String content) throws IOException {
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            bw.write(content);
        }
    }

    /**
     * Ends one video exactly once: getAndSet returns the old value, so a second call with the same
     * flag is only logged. The host update, index increment and next call run together on the UI
     * thread, which keeps all changes to currentIndex on one thread.
     */
    private void safeTaskDone(String uniqueVideoName, AtomicBoolean taskDoneCalled, boolean isSrtFormat) {
        if (taskDoneCalled.getAndSet(true)) {
            host.appendLog("safeTaskDone: 重复调用，忽略 " + uniqueVideoName);
            return;
        }
        host.appendLog("safeTaskDone: 调用 onTaskDone for " + uniqueVideoName);
        host.requireActivity().runOnUiThread(() -> {
            host.onTaskDone(uniqueVideoName);
            currentIndex++;
            processNextVideo(isSrtFormat);
        });
    }

    /**
     * Writes the recognizer's SRT or ASS text, with punctuation stripped, to a new file named from
     * the video's base name, a timestamp and the task id. Returns the file's absolute path, or
     * null when writing fails.
     */
    private String generateSubtitleFile(VideoListAdapter.VideoItem video, SenseVoiceASR.RecognitionResult result,
                                        boolean isSrtFormat, String taskId, boolean isTemp) {
        try {
            // The extension is cut only when a dot appears after the first character, so
            // "clip.mp4" gives "clip" while ".hidden" stays whole.
            String baseName = video.name.lastIndexOf('.') > 0 ? video.name.substring(0, video.name.lastIndexOf('.')) : video.name;
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String ext = isSrtFormat ? ".srt" : ".ass";
            // The task id keeps names unique when two videos with the same base name are handled
            // within the same second.
            String fileName = baseName + "_字幕_" + time + "_" + taskId + ext;
            File targetDir;
            if (isTemp) {
                targetDir = new File(CACHE_SUBTITLE_DIR);
            } else {
                targetDir = new File(GetProjectCatalogue.getProjectDirectory());
            }
            if (!targetDir.exists()) targetDir.mkdirs();
            File subFile = new File(targetDir, fileName);
            // Picks the recognition result's content for the chosen format.
            String content = isSrtFormat ? result.srtContent : result.assContent;
            // Punctuation is removed before writing, so translation and burning both start from
            // the stripped text.
            content = removePunctuationFromSubtitle(content, isSrtFormat);
            host.appendLog("优化标点符号");
            try (FileWriter writer = new FileWriter(subFile)) {
                writer.write(content);
            }
            Notice.notifyNewMedia(host.requireContext(), subFile);
            return subFile.getAbsolutePath();
        } catch (IOException e) {
            host.appendLog("字幕文件写入失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Merges the recognition result with the translated file line by line into a separate
     * bilingual file and leaves the translated file in place. Returns the new path, or null on any
     * failure.
     */
    private String generateBilingualSubtitleFile(VideoListAdapter.VideoItem video, SenseVoiceASR.RecognitionResult originalResult,
                                                 boolean isSrtFormat, String taskId, boolean isTemp, String translatedFilePath) {
        try {
            // The original side is stripped again, so it matches the text that went into
            // translation.
            String originalContent = isSrtFormat ? originalResult.srtContent : originalResult.assContent;
            originalContent = removePunctuationFromSubtitle(originalContent, isSrtFormat);
            File translatedFile = new File(translatedFilePath);
            if (!translatedFile.exists()) {
                host.appendLog("双语生成失败：译文文件不存在");
                return null;
            }
            String translatedContent = readFileToString(translatedFile);

            // Pairing assumes both arrays share the same line layout, which holds when translation
            // replaced text lines one for one.
            String[] originalLines = originalContent.split("\n");
            String[] translatedLines = translatedContent.split("\n");

            StringBuilder bilingualContent = new StringBuilder();
            int originalIdx = 0;
            int translatedIdx = 0;
            int totalOriginal = originalLines.length;
            int totalTranslated = translatedLines.length;

            // Both indexes advance together on every branch, so original line i is always paired
            // with translated line i.
            while (originalIdx < totalOriginal && translatedIdx < totalTranslated) {
                String oLine = originalLines[originalIdx];
                String tLine = translatedLines[translatedIdx];

                if (isSrtFormat) {
                    // Cue numbers and timing lines are copied once from the original. Every other
                    // line is written twice, original first, then the line at the same position in
                    // the translation.
                    if (oLine.trim().matches("\\d+") || oLine.contains("-->")) {
                        bilingualContent.append(oLine).append("\n");
                        originalIdx++;
                        translatedIdx++;
                        continue;
                    }
                    bilingualContent.append(oLine).append("\n");
                    bilingualContent.append(tLine).append("\n");
                    originalIdx++;
                    translatedIdx++;
                } else {
                    // Each Dialogue line keeps its original prefix, and both texts are joined by
                    // \N, the ASS hard line break, so one event shows the original above the
                    // translation.
                    if (oLine.startsWith("Dialogue:")) {
                        int lastComma = oLine.lastIndexOf(',');
                        if (lastComma >= 0) {
                            String prefix = oLine.substring(0, lastComma + 1);
                            String originalText = oLine.substring(lastComma + 1);
                            // If the translated line has no comma, assTextComma returns -1 and the
                            // whole line becomes the text. For example, "abc" gives substring(0) =
                            // "abc".
                            String translatedText = tLine.substring(assTextComma(tLine) + 1);
                            String combinedText = originalText + "\\N" + translatedText;
                            bilingualContent.append(prefix).append(combinedText).append("\n");
                        } else {
                            bilingualContent.append(oLine).append("\n");
                        }
                        originalIdx++;
                        translatedIdx++;
                    } else {
                        bilingualContent.append(oLine).append("\n");
                        originalIdx++;
                        translatedIdx++;
                    }
                }
            }
            // Whichever array is longer has its remainder appended unchanged.
            while (originalIdx < totalOriginal) {
                bilingualContent.append(originalLines[originalIdx]).append("\n");
                originalIdx++;
            }
            while (translatedIdx < totalTranslated) {
                bilingualContent.append(translatedLines[translatedIdx]).append("\n");
                translatedIdx++;
            }

            // Naming and the cache-or-project directory choice follow generateSubtitleFile, with a
            // different marker in the name.
            String baseName = video.name.lastIndexOf('.') > 0 ? video.name.substring(0, video.name.lastIndexOf('.')) : video.name;
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String ext = isSrtFormat ? ".srt" : ".ass";
            String fileName = baseName + "_双语_" + time + "_" + taskId + ext;
            File targetDir;
            if (isTemp) {
                targetDir = new File(CACHE_SUBTITLE_DIR);
            } else {
                targetDir = new File(GetProjectCatalogue.getProjectDirectory());
            }
            if (!targetDir.exists()) targetDir.mkdirs();
            File bilingualFile = new File(targetDir, fileName);
            try (FileWriter writer = new FileWriter(bilingualFile)) {
                writer.write(bilingualContent.toString());
            }
            Notice.notifyNewMedia(host.requireContext(), bilingualFile);
            return bilingualFile.getAbsolutePath();
        } catch (Exception e) {
            host.appendLog("生成双语字幕异常: " + e.getMessage());
            return null;
        }
    }

    /**
     * Removes the ASCII punctuation characters that \p{Punct} matches, and only from caption text.
     * SRT numbers, timings and blank lines, and the ASS header and Dialogue prefix, are left as
     * they are. For example, "Hi, there!" becomes "Hi there".
     */
    private String removePunctuationFromSubtitle(String content, boolean isSrtFormat) {
        if (TextUtils.isEmpty(content)) return content;
        Pattern punctPattern = Pattern.compile("\\p{Punct}");
        String[] lines = content.split("\n");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (isSrtFormat) {
                String trimmed = line.trim();
                // Structural SRT lines are recognized the same way as in the two translators.
                if (trimmed.isEmpty() || trimmed.matches("\\d+") || trimmed.contains("-->")) {
                    sb.append(line).append("\n");
                } else {
                    String cleaned = punctPattern.matcher(line).replaceAll("");
                    sb.append(cleaned).append("\n");
                }
            } else {
                // In ASS, only the text field after the ninth comma is cleaned. Header lines and
                // the Dialogue prefix keep their commas, because the format depends on them.
                if (line.startsWith("Dialogue:")) {
                    int lastComma = assTextComma(line);
                    if (lastComma >= 0) {
                        String prefix = line.substring(0, lastComma + 1);
                        String text = line.substring(lastComma + 1);
                        String cleanedText = punctPattern.matcher(text).replaceAll("");
                        sb.append(prefix).append(cleanedText).append("\n");
                    } else {
                        sb.append(line).append("\n");
                    }
                } else {
                    sb.append(line).append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Asks ffprobe for the first video stream's width and height. The default 1920 by 1080 is
     * returned when no path is found, and each value keeps its default if its line is missing or
     * parsing throws.
     */
    private int[] getVideoResolution(VideoListAdapter.VideoItem video) {
        int[] resolution = {1920, 1080};
        String path = getRealPathFromUri(video);
        if (path == null) return resolution;
        // The path is wrapped in double quotes, so a path with spaces stays a single argument.
        String cmd = "-v error -select_streams v:0 -show_entries stream=width,height -of default=noprint_wrappers=1 \"" + path + "\"";
        try {
            FFprobeSession session = FFprobeKit.execute(cmd);
            String output = session.getOutput();
            String[] lines = output.split("\n");
            for (String line : lines) {
                // Output lines "width=1280" and "height=720" give {1280, 720}. A non-numeric value
                // throws and is caught, which keeps defaults for what was not yet parsed.
                if (line.startsWith("width=")) resolution[0] = Integer.parseInt(line.split("=")[1]);
                else if (line.startsWith("height=")) resolution[1] = Integer.parseInt(line.split("=")[1]);
            }
        } catch (Exception e) {
            host.appendLog("获取视频分辨率失败: " + e.getMessage());
        }
        return resolution;
    }

    /**
     * Burns on its own thread, and every exit reports through safeTaskDone. The finally block
     * decides whether the subtitle file is kept.
     */
    private void burnSubtitle(VideoListAdapter.VideoItem video, String subtitlePath, boolean isSrtFormat,
                              String uniqueVideoName, String taskId, AtomicBoolean taskDoneCalled) {
        new Thread(() -> {
            long burnStart = System.currentTimeMillis();
            File tempSubFile = new File(subtitlePath);
            File outFile = null;
            try {
                // A missing subtitle ends the task before any path lookup; the finally block still
                // runs.
                if (!tempSubFile.exists()) {
                    host.appendLog(uniqueVideoName + ": 字幕文件不存在");
                    safeTaskDone(uniqueVideoName, taskDoneCalled, isSrtFormat);
                    return;
                }

                // FFmpeg needs a file path, taken from the item or from MediaStore.
                String inputPath = getRealPathFromUri(video);
                if (inputPath == null) {
                    host.appendLog(uniqueVideoName + ": 无法获取视频路径");
                    safeTaskDone(uniqueVideoName, taskDoneCalled, isSrtFormat);
                    return;
                }

                String baseName = video.name.lastIndexOf('.') > 0 ? video.name.substring(0, video.name.lastIndexOf('.')) : video.name;
                String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // Output always goes to the project directory as MP4, named with a burn marker, a
                // timestamp and the task id.
                String outName = baseName + "_烧录_" + time + "_" + taskId + ".mp4";
                outFile = new File(GetProjectCatalogue.getProjectDirectory(), outName);

                // Blocks until FFmpeg ends, and returns true only for a successful return code
                // with a non-empty output file.
                boolean success = attemptBurnSoftware(inputPath, subtitlePath, outFile, isSrtFormat, uniqueVideoName);
                long burnTime = System.currentTimeMillis() - burnStart;

                // Each of the handler's three per-file callbacks ends the task, and
                // onBatchComplete does nothing here.
                if (success) {
                    // 校验输出文件，0KB 文件会被删除
                    ZeroKBFileHandler.checkAndDeleteZeroKBFile(host.requireContext(), outFile,
                            new ZeroKBFileHandler.ZeroKBFileListener() {
                                @Override
                                public void onZeroKBFileDeleted(File file, boolean deleted, String message) {
                                    host.appendLog(uniqueVideoName + ": 输出文件为0KB，已删除: " + message);
                                    safeTaskDone(uniqueVideoName, taskDoneCalled, isSrtFormat);
                                }

                                @Override
                                public void onValidFile(File file) {
                                    Notice.notifyNewMedia(host.requireContext(), file);
                                    host.successFiles.add(file.getAbsolutePath());
                                    host.appendLog(uniqueVideoName + ": 烧录成功 -> " + file.getName() + " (耗时 "
                                            + (System.currentTimeMillis() - burnStart) + " ms)");
                                    safeTaskDone(uniqueVideoName, taskDoneCalled, isSrtFormat);
                                }

                                @Override
                                public void onFileNotExists(File file) {
                                    host.appendLog(uniqueVideoName + ": 输出文件不存在，无法处理");
                                    safeTaskDone(uniqueVideoName, taskDoneCalled, isSrtFormat);
                                }

                                @Override
                                public void onBatchComplete(int totalFiles, int deletedCount, int validCount) {}
                            });
                } else {
                    // 检查并删除0KB文件
                    if (outFile.exists() && outFile.length() == 0) {
                        // After a failure, only a zero-byte output is removed; a non-empty partial
                        // file is left in place.
                        boolean deleted = outFile.delete();
                        host.appendLog(uniqueVideoName + ": 烧录失败，输出文件为0KB，已" + (deleted ? "删除" : "删除失败"));
                        if (deleted) {
                            // The deleted file's path is still passed to Notice.notifyNewMedia.
                            Notice.notifyNewMedia(host.requireContext(), outFile);
                        }
                    }
                    host.appendLog(uniqueVideoName + ": 烧录失败 (耗时 " + burnTime + " ms)");
                    safeTaskDone(uniqueVideoName, taskDoneCalled, isSrtFormat);
                }
            } catch (Exception e) {
                host.appendLog(uniqueVideoName + ": 烧录异常 -> " + e.getMessage());
                // 检查并删除0KB文件
                if (outFile != null && outFile.exists() && outFile.length() == 0) {
                    boolean deleted = outFile.delete();
                    host.appendLog(uniqueVideoName + ": 烧录异常，输出文件为0KB，已" + (deleted ? "删除" : "删除失败"));
                    if (deleted) {
                        Notice.notifyNewMedia(host.requireContext(), outFile);
                    }
                }
                safeTaskDone(uniqueVideoName, taskDoneCalled, isSrtFormat);
            } finally {
                // Runs after success, failure, exception and early return alike. Without
                // keepSubtitleFile, the subtitle is deleted even when burning failed.
                if (!keepSubtitleFile) {
                    if (tempSubFile.exists()) {
                        boolean deleted = tempSubFile.delete();
                        host.appendLog(uniqueVideoName + ": 临时字幕文件" + (deleted ? "已删除" : "删除失败"));
                    }
                } else {
                    host.appendLog(uniqueVideoName + ": 字幕文件已保留");
                }
            }
        }).start();
    }

    /**
     * Builds one FFmpeg command that draws subtitles with the subtitles filter, re-encodes video
     * with libx264 at crfValue and copies the audio. The result counts only when the return code
     * is success and the output file is non-empty.
     */
    private boolean attemptBurnSoftware(String inputPath, String subtitlePath, File outFile, boolean isSrtFormat,
                                        String uniqueVideoName) {
        try {
            // Each single quote becomes '\'' so the path can sit inside the single-quoted filter
            // argument; for example, it's.srt is written as it'\''s.srt.
            String escapedPath = subtitlePath.replace("'", "'\\''");
            File fontsDirFile = new File(FIXED_FONTS_DIR);
            boolean hasFontsDir = fontsDirFile.exists() && fontsDirFile.isDirectory();
            if (!hasFontsDir) {
                host.appendLog(uniqueVideoName + ": 警告：字体目录不存在");
            }
            String filter;
            // SRT has no styling of its own, so force_style sets the font name and size. An ASS
            // file already carries the style set through setAssStyle, so it gets only the file and
            // the font directory.
            if (isSrtFormat) {
                if (hasFontsDir) {
                    filter = String.format(Locale.US, "subtitles='%s':fontsdir='%s':force_style='Fontname=%s,Fontsize=%d'",
                            escapedPath, FIXED_FONTS_DIR, DEFAULT_FONT_NAME, fontSize);
                } else {
                    filter = String.format(Locale.US, "subtitles='%s':force_style='Fontname=%s,Fontsize=%d'",
                            escapedPath, DEFAULT_FONT_NAME, fontSize);
                }
            } else {
                if (hasFontsDir) {
                    filter = String.format("subtitles='%s':fontsdir='%s'", escapedPath, FIXED_FONTS_DIR);
                } else {
                    filter = String.format("subtitles='%s'", escapedPath);
                }
            }
            // -y overwrites an existing output file, and +faststart moves the MP4 index to the
            // front of the file after encoding.
            String cmd = String.format(Locale.US,
                    "-y -i \"%s\" -vf \"%s\" -c:v libx264 -preset medium -crf %d -c:a copy -movflags +faststart \"%s\"",
                    inputPath, filter, crfValue, outFile.getAbsolutePath());
            host.appendLog(uniqueVideoName + ": 烧录命令 -> " + cmd);
            FFmpegSession session = FFmpegKit.execute(cmd);
            boolean success = ReturnCode.isSuccess(session.getReturnCode()) && outFile.exists() && outFile.length() > 0;
            if (success) return true;
            String errorMsg = "烧录失败";
            // On failure, the stack trace and the full FFmpeg output are added to the log line.
            if (session.getFailStackTrace() != null) errorMsg += "\n" + session.getFailStackTrace();
            if (session.getOutput() != null && !session.getOutput().isEmpty()) errorMsg += "\nFFmpeg输出: " + session.getOutput();
            host.appendLog(uniqueVideoName + ": " + errorMsg);
            return false;
        } catch (Exception e) {
            host.appendLog(uniqueVideoName + ": attemptBurnSoftware 异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * Prefers the path stored on the item. Otherwise it queries MediaStore's DATA column for the
     * video id, and returns null when no row is found or the query throws.
     */
    private String getRealPathFromUri(VideoListAdapter.VideoItem video) {
        if (video.path != null && !video.path.isEmpty()) {
            return video.path;
        }
        String[] proj = {MediaStore.Video.Media.DATA};
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(video.id)).build();
        // try-with-resources closes the cursor, including on the early return.
        try (Cursor cursor = host.requireContext().getContentResolver().query(uri, proj, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            }
        } catch (Exception e) {
            host.appendLog("获取真实路径失败: " + e.getMessage());
        }
        return null;
    }
}
