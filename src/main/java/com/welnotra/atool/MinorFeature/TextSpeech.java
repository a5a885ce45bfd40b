/*
 * Reads typed or imported text aloud with the platform TextToSpeech engine, and can also
 * synthesize that text into a .wav file in the project directory. onCreateView binds the views,
 * creates the engine and attaches listeners. The engine later calls onInit, which tries Chinese,
 * falls back to US English and then enables the speak button. Speed and pitch live in fields that
 * the two seek bars update, and they are applied just before each speak or synthesize call. Saved
 * files are queued in pendingAudioFiles when synthesis is accepted and taken back off in the
 * progress listener's onDone or onError, so the queue order must match the order in which the
 * engine completes its work.
 */
package com.welnotra.atool.MinorFeature;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as its own TextToSpeech.OnInitListener, so the engine created in setupTextToSpeech reports
 * readiness through onInit on this fragment.
 */
public class TextSpeech extends Fragment implements TextToSpeech.OnInitListener {

    private static final String TAG = "TextSpeech";
    /**
     * Request code sent with the file chooser; onActivityResult reads a result only when it
     * carries this code.
     */
    private static final int REQUEST_CODE_IMPORT_FILE = 1001;

    private EditText editTextInput;
    private Button btnSpeak;
    private Button btnStop;
    private Button btnTtsSettings;
    private Button btnSaveAudio;
    private ImageButton btnImportFile;
    private SeekBar seekBarSpeed;
    private SeekBar seekBarPitch;
    private TextView tvSpeedValue;
    private TextView tvPitchValue;
    private TextView tvStatus;
    private MaterialCardView cardView;

    /**
     * Created on each view creation and released in onDestroy; it stays null if the constructor in
     * setupTextToSpeech throws.
     */
    private TextToSpeech textToSpeech;
    private AudioManager audioManager;
    /**
     * isTTSInitialized and hasVoiceData are set together by onInit and checkTtsStatus; speakText,
     * showSaveAudioDialog and saveAudioToFile refuse to run unless both are true.
     */
    private boolean isTTSInitialized = false;
    /**
     * Rate and pitch multipliers, where 1.0f is normal; only the seek bar listeners change them.
     */
    private float currentSpeed = 1.0f;
    private float currentPitch = 1.0f;
    private boolean hasVoiceData = false;
    /**
     * Output files whose synthesis the engine accepted, oldest first. Each save_audio onDone or
     * onError removes the head, so entries are paired with callbacks by order alone.
     */
    private final ArrayDeque<File> pendingAudioFiles = new ArrayDeque<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_speech, container, false);

        // Views must be bound before the setup steps run, because the listeners and the status
        // updates dereference those fields.
        initializeViews(view);
        setupAudioManager();
        setupTextToSpeech();
        setupSeekBars();
        setupClickListeners();
        setupUIBehavior();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 处理edge-to-edge适配
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            int topInset = insets.getSystemWindowInsetTop();
            int bottomInset = insets.getSystemWindowInsetBottom();
            View scrollView = v.findViewById(R.id.scrollView);
            if (scrollView != null) {
                scrollView.setPadding(scrollView.getPaddingLeft(),
                        topInset + 16,
                        scrollView.getPaddingRight(),
                        bottomInset + 16);
            }
            return insets;
        });
    }

    private void initializeViews(View view) {
        editTextInput = view.findViewById(R.id.editTextInput);
        btnSpeak = view.findViewById(R.id.btnSpeak);
        btnStop = view.findViewById(R.id.btnStop);
        btnTtsSettings = view.findViewById(R.id.btnTtsSettings);
        btnSaveAudio = view.findViewById(R.id.btnSaveAudio);
        btnImportFile = view.findViewById(R.id.btnImportFile);
        seekBarSpeed = view.findViewById(R.id.seekBarSpeed);
        seekBarPitch = view.findViewById(R.id.seekBarPitch);
        tvSpeedValue = view.findViewById(R.id.tvSpeedValue);
        tvPitchValue = view.findViewById(R.id.tvPitchValue);
        tvStatus = view.findViewById(R.id.tvStatus);
        cardView = view.findViewById(R.id.cardView);
    }

    private void setupAudioManager() {
        audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private void setupTextToSpeech() {
        try {
            // Passing this as the listener means onInit is called once the engine is bound; until
            // then isTTSInitialized stays false and speaking is blocked.
            textToSpeech = new TextToSpeech(requireContext(), this);

            // One listener serves both playback and file synthesis, which it tells apart by
            // utterance id: save_audio is set in saveAudioToFile and play_audio in speakText.
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    // Utterance progress callbacks arrive off the main thread, so every view
                    // change is posted through runOnUiThread.
                    requireActivity().runOnUiThread(() -> {
                        btnSpeak.setEnabled(false);
                        btnStop.setEnabled(true);
                        if (utteranceId.equals("save_audio")) {
                            showToast("正在生成音频文件...");
                        } else {
                            showToast("正在播放...");
                        }
                    });
                }

                @Override
                public void onDone(String utteranceId) {
                    requireActivity().runOnUiThread(() -> {
                        btnSpeak.setEnabled(true);
                        btnStop.setEnabled(false);
                        if (utteranceId.equals("save_audio")) {
                            // Takes the oldest queued file and checks its size to decide between
                            // announcing it and cleaning it up.
                            checkGeneratedAudioFile();
                        } else {
                            showToast("播放完成");
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    requireActivity().runOnUiThread(() -> {
                        btnSpeak.setEnabled(true);
                        btnStop.setEnabled(false);
                        if (utteranceId.equals("save_audio")) {
                            showToast("音频生成失败");
                            // Drops the head of pendingAudioFiles so that the next save_audio
                            // onDone pairs with its own file; no file operation happens here.
                            cleanupFailedAudioFile();
                        } else {
                            showToast("播放出错");
                        }
                    });
                }
            });
        } catch (Exception e) {
            // If engine creation fails, the screen still opens, but the readiness flags stay false
            // and every speak and save path stops at its first check.
            Log.e(TAG, "TTS初始化失败: " + e.getMessage());
            updateStatus("语音引擎初始化失败", false);
        }
    }

    private void setupSeekBars() {
        // 语速调节 (0.5x - 2.0x)
        seekBarSpeed.setProgress(50);
        seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 转换为0.5到2.0的范围
                currentSpeed = 0.5f + (progress / 100.0f) * 1.5f;
                // Formatted to one decimal, so a rate of 1.25 displays as 1.3x.
                tvSpeedValue.setText(String.format(Locale.getDefault(), "%.1fx", currentSpeed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 音调调节 (0.5x - 2.0x)
        seekBarPitch.setProgress(50);
        seekBarPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 转换为0.5到2.0的范围
                currentPitch = 0.5f + (progress / 100.0f) * 1.5f;
                tvPitchValue.setText(String.format(Locale.getDefault(), "%.1fx", currentPitch));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    private void setupClickListeners() {
        // Hides the keyboard first, which also clears the input's focus before playback starts.
        btnSpeak.setOnClickListener(v -> {
            hideKeyboard();
            speakText();
        });
        btnStop.setOnClickListener(v -> stopSpeaking());
        btnTtsSettings.setOnClickListener(v -> openTtsSettings());
        btnSaveAudio.setOnClickListener(v -> showSaveAudioDialog());
        btnImportFile.setOnClickListener(v -> importTextFile());

        // Speak starts disabled until onInit or checkTtsStatus finds a usable language, and stop
        // stays disabled until an utterance starts. Save and import stay enabled because they
        // check readiness themselves.
        btnSpeak.setEnabled(false);
        btnStop.setEnabled(false);
        btnTtsSettings.setEnabled(true);
        btnSaveAudio.setEnabled(true);
        btnImportFile.setEnabled(true);
    }

    private void setupUIBehavior() {
        // 点击输入框时自动滚动到输入框位置
        editTextInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                View scrollView = getView().findViewById(R.id.scrollView);
                if (scrollView != null) {
                    // 延迟执行滚动，确保键盘已经弹出
                    scrollView.postDelayed(() -> {
                        scrollView.scrollTo(0, editTextInput.getBottom());
                    }, 200);
                }
            }
        });

        // 点击卡片空白处隐藏键盘
        cardView.setOnClickListener(v -> hideKeyboard());
    }

    private void hideKeyboard() {
        // Returns without doing anything once the view is gone, since the window token comes from
        // the view.
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // Clearing focus means the next tap on the input fires the focus listener again and
            // repeats the delayed scroll.
            editTextInput.clearFocus();
        }
    }

    @Override
    public void onInit(int status) {
        // Posted to the UI thread because every branch updates views.
        requireActivity().runOnUiThread(() -> {
            if (status == TextToSpeech.SUCCESS) {
                int result = textToSpeech.setLanguage(Locale.CHINA);
                Log.d(TAG, "中文语音数据检查结果: " + result);

                // Only LANG_NOT_SUPPORTED leads to the US English fallback. LANG_MISSING_DATA for
                // Chinese stops here and asks the user to install data, without trying English.
                if (result == TextToSpeech.LANG_MISSING_DATA) {
                    updateStatus("缺少中文语音数据，请安装", false);
                    showToast("缺少中文语音数据，请在TTS设置中安装");
                } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    result = textToSpeech.setLanguage(Locale.US);
                    Log.d(TAG, "英文语音数据检查结果: " + result);

                    if (result == TextToSpeech.LANG_MISSING_DATA) {
                        updateStatus("缺少英文语音数据，请安装", false);
                        showToast("缺少英文语音数据，请在TTS设置中安装");
                    } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        updateStatus("设备不支持语音合成", false);
                    } else {
                        isTTSInitialized = true;
                        hasVoiceData = true;
                        updateStatus("语音引擎就绪（英文）", true);
                        btnSpeak.setEnabled(true);
                    }
                } else {
                    // Any result other than the two error codes counts as ready, so
                    // LANG_AVAILABLE, LANG_COUNTRY_AVAILABLE and LANG_COUNTRY_VAR_AVAILABLE all
                    // enable speaking.
                    isTTSInitialized = true;
                    hasVoiceData = true;
                    updateStatus("语音引擎就绪（中文）", true);
                    btnSpeak.setEnabled(true);
                }
            } else {
                updateStatus("语音引擎初始化失败", false);
            }
        });
    }

    private void updateStatus(String message, boolean isReady) {
        // Green means ready and red covers every other message; nothing happens while tvStatus is
        // unbound.
        if (tvStatus != null) {
            tvStatus.setText(message);
            if (isReady) {
                tvStatus.setTextColor(ContextCompat.getColor(requireContext(),
                        android.R.color.holo_green_dark));
            } else {
                tvStatus.setTextColor(ContextCompat.getColor(requireContext(),
                        android.R.color.holo_red_dark));
            }
        }
    }

    private void openTtsSettings() {
        try {
            Intent intent = new Intent();
            // Uses the settings action string for TTS, and FLAG_ACTIVITY_NEW_TASK starts it in its
            // own task. If no activity handles the action, startActivity throws and the catch
            // shows a manual-setup hint.
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            showToast("正在打开TTS设置...");
        } catch (Exception e) {
            showToast("无法打开TTS设置，请手动到系统设置中配置");
        }
    }

    private void importTextFile() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("text/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // 支持多种文本格式
            String[] mimeTypes = {
                    "text/plain",
                    "text/html",
                    "text/xml",
                    "application/json"
            };
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

            // The chosen item comes back through onActivityResult under REQUEST_CODE_IMPORT_FILE.
            startActivityForResult(Intent.createChooser(intent, "选择文本文件"),
                    REQUEST_CODE_IMPORT_FILE);
            showToast("请选择文本文件...");
        } catch (Exception e) {
            Log.e(TAG, "导入文件失败: " + e.getMessage());
            showToast("导入文件失败: " + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker, or a result without a Uri, is ignored without any message.
        if (requestCode == REQUEST_CODE_IMPORT_FILE && resultCode == getActivity().RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri fileUri = data.getData();
                readTextFromFile(fileUri);
            }
        }
    }

    private void readTextFromFile(Uri fileUri) {
        // Reading happens on a new thread so large files do not block the UI; both the result and
        // any error are posted back with runOnUiThread.
        new Thread(() -> {
            try {
                InputStream inputStream = requireContext().getContentResolver().openInputStream(fileUri);
                // InputStreamReader without a charset decodes with the platform default, which on
                // Android is UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line is re-joined with \n; a file with
                    // CRLF endings comes back with LF only.
                    stringBuilder.append(line).append("\n");
                }

                reader.close();
                inputStream.close();

                // Trimming removes the \n added after the last line and any surrounding blank
                // lines, so a file holding only whitespace counts as empty.
                String fileContent = stringBuilder.toString().trim();

                requireActivity().runOnUiThread(() -> {
                    if (!TextUtils.isEmpty(fileContent)) {
                        editTextInput.setText(fileContent);
                        // The count is in UTF-16 chars, so a character outside the Basic
                        // Multilingual Plane counts as two.
                        showToast("文本导入成功，共" + fileContent.length() + "个字符");
                        // 滚动到文本开头
                        editTextInput.setSelection(0);
                    } else {
                        showToast("文件内容为空");
                    }
                });

            } catch (Exception e) {
                // Failures from openInputStream, such as a file that is gone or no longer
                // readable, end up here together with any read error.
                Log.e(TAG, "读取文件失败: " + e.getMessage());
                requireActivity().runOnUiThread(() -> {
                    showToast("读取文件失败: " + e.getMessage());
                });
            }
        }).start();
    }

    private void speakText() {
        // Once the check below clears hasVoiceData, only checkTtsStatus on resume can set it
        // again.
        if (!isTTSInitialized || !hasVoiceData) {
            showToast("语音引擎未就绪，请在TTS设置中安装语音数据");
            return;
        }

        String text = editTextInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            showToast("请输入要转换的文本");
            return;
        }

        try {
            // Applying the engine's current language again shows whether its voice data is still
            // there. A missing or unsupported result disables speaking until checkTtsStatus
            // succeeds on a later resume.
            int langResult = textToSpeech.setLanguage(textToSpeech.getLanguage());

            if (langResult == TextToSpeech.LANG_MISSING_DATA ||
                    langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                showToast("语音数据不可用，请在TTS设置中重新安装");
                hasVoiceData = false;
                btnSpeak.setEnabled(false);
                return;
            }

            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }

            // Rate and pitch are engine-wide settings, so they are applied again before every call
            // to match the latest seek bar positions.
            textToSpeech.setSpeechRate(currentSpeed);
            textToSpeech.setPitch(currentPitch);

            // QUEUE_FLUSH replaces anything queued, and the play_audio id sends the progress
            // callbacks to the playback branch; null params leave the engine defaults.
            int result = textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "play_audio");

            // A request that was never queued gets no progress callbacks, so the buttons are reset
            // here.
            if (result != TextToSpeech.SUCCESS) {
                showToast("播放失败，错误码: " + result);
                btnSpeak.setEnabled(true);
                btnStop.setEnabled(false);
            }

        } catch (Exception e) {
            Log.e(TAG, "播放异常: " + e.getMessage());
            showToast("播放异常: " + e.getMessage());
            resetUIState();
        }
    }

    private void showSaveAudioDialog() {
        // Readiness and text are checked before the dialog is built, so the user is not asked for
        // a name that cannot be used. saveAudioToFile checks both again because the text can
        // change while the dialog is open.
        if (!isTTSInitialized || !hasVoiceData) {
            showToast("语音引擎未就绪，请在TTS设置中安装语音数据");
            return;
        }

        String text = editTextInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            showToast("请输入要转换的文本");
            return;
        }

        try {
            // 使用Material Design对话框
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
            builder.setTitle("保存音频文件");

            // 使用自定义布局
            View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_rename_file, null);
            TextInputLayout inputLayout = dialogView.findViewById(R.id.inputLayout);
            TextInputEditText etFileName = dialogView.findViewById(R.id.etFileName);

            // 设置默认文件名
            String defaultFileName = "tts_audio_" + System.currentTimeMillis();
            etFileName.setText(defaultFileName);
            // Places the cursor at the end so the user can extend or shorten the default name.
            etFileName.setSelection(defaultFileName.length());

            builder.setView(dialogView);

            // An empty name only shows a toast, and the dialog still closes, because AlertDialog
            // buttons dismiss it.
            builder.setPositiveButton("保存", (dialog, which) -> {
                String fileName = etFileName.getText().toString().trim();
                if (TextUtils.isEmpty(fileName)) {
                    showToast("请输入文件名");
                    return;
                }
                saveAudioToFile(fileName);
            });

            builder.setNegativeButton("取消", null);

            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception e) {
            Log.e(TAG, "显示保存对话框失败: " + e.getMessage());
            showToast("显示保存对话框失败: " + e.getMessage());
        }
    }

    private void saveAudioToFile(String fileName) {
        if (!isTTSInitialized || !hasVoiceData) {
            showToast("语音引擎未就绪，请在TTS设置中安装语音数据");
            return;
        }

        String text = editTextInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            showToast("请输入要转换的文本");
            return;
        }

        try {
            // 使用 GetProjectCatalogue 获取输出目录
            String outputDirPath = GetProjectCatalogue.getProjectDirectory();
            File outputDir = new File(outputDirPath);

            // The directory must exist before the file is placed there; if it cannot be created,
            // the save stops with the path in the message.
            if (!GetProjectCatalogue.ensureProjectDirectoryExists()) {
                showToast("创建输出目录失败: " + outputDir.getAbsolutePath());
                return;
            }

            // 确保文件扩展名正确
            if (!fileName.toLowerCase().endsWith(".wav")) {
                fileName += ".wav";
            }

            File outputFile = new File(outputDir, fileName);

            // 检查文件是否已存在
            if (outputFile.exists()) {
                showToast("文件已存在，请使用其他文件名");
                return;
            }

            HashMap<String, String> params = new HashMap<>();
            // The utterance id is passed through the params map, and save_audio sends the progress
            // callbacks to the file branch.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "save_audio");

            textToSpeech.setSpeechRate(currentSpeed);
            textToSpeech.setPitch(currentPitch);

            // Returns once the request is queued; the engine writes the file later, and onDone
            // judges it.
            int result = textToSpeech.synthesizeToFile(text, params, outputFile.getAbsolutePath());

            // On success the file is queued for onDone. Otherwise no callback will come, so any
            // empty file already created is handled right away.
            if (result == TextToSpeech.SUCCESS) {
                Log.i(TAG, "开始生成音频文件: " + outputFile.getAbsolutePath());
                // 启动文件检查监听
                startFileCheckTask(outputFile);
            } else {
                showToast("音频保存失败，错误码: " + result);
                // 立即检查并清理0KB文件（如果有的话）
                checkAndCleanZeroKBFile(outputFile);
            }

        } catch (Exception e) {
            Log.e(TAG, "保存音频异常: " + e.getMessage());
            showToast("保存音频异常: " + e.getMessage());
        }
    }

    // 启动文件检查任务
    private void startFileCheckTask(File outputFile) {
        // 记录文件，待 onDone 回调时检查文件状态
        pendingAudioFiles.add(outputFile);
    }

    // 无文件参数版本，检查记录的待生成文件
    private void checkGeneratedAudioFile() {
        // 这个方法会在 onDone 回调中调用，文件取自 startFileCheckTask 记录的值（引擎按顺序完成）
        File file = pendingAudioFiles.poll();
        // A null here means a save_audio onDone arrived with the queue empty; it is logged and
        // otherwise ignored.
        if (file != null) {
            checkGeneratedAudioFile(file);
        } else {
            Log.w(TAG, "checkGeneratedAudioFile called without file parameter");
        }
    }

    // 检查生成的音频文件
    private void checkGeneratedAudioFile(File outputFile) {
        // A missing file and an empty file both count as failures; only a file of at least one
        // byte is passed to the media library notice.
        if (outputFile == null || !outputFile.exists()) {
            showToast("音频文件生成失败，文件未创建");
            Log.w(TAG, "音频文件未创建: " + (outputFile != null ? outputFile.getAbsolutePath() : "null"));
            return;
        }

        if (outputFile.length() > 0) {
            // 通知系统媒体库更新
            Notice.notifyNewMedia(requireContext(), outputFile);
            showToast("音频保存成功: " + outputFile.getName());
            Log.i(TAG, "音频文件生成成功: " + outputFile.getName() + " (" + outputFile.length() + " bytes)");
        } else {
            // 清理0KB文件
            cleanupZeroKBFile(outputFile);
            showToast("音频文件生成失败，生成了0KB文件");
        }
    }

    // 清理0KB文件的方法
    private void cleanupZeroKBFile(File file) {
        // Checks existence and zero length again, so a file that grew or vanished since the caller
        // looked is left alone. ZeroKBFileHandler reports the outcome through the listener, and
        // only a successful onZeroKBFileDeleted shows a toast.
        if (file != null && file.exists() && file.length() == 0) {
            ZeroKBFileHandler.checkAndDeleteZeroKBFile(requireContext(), file,
                    new ZeroKBFileHandler.ZeroKBFileListener() {
                        @Override
                        public void onZeroKBFileDeleted(File deletedFile, boolean success, String message) {
                            Log.i(TAG, message);
                            if (success) {
                                showToast("已自动清理无效的0KB文件");
                            }
                        }

                        @Override
                        public void onValidFile(File file) {
                            // 文件有效，不需要处理
                        }

                        @Override
                        public void onFileNotExists(File file) {
                            // 文件不存在
                        }

                        @Override
                        public void onBatchComplete(int totalFiles, int deletedFiles, int validFiles) {
                            // 批量处理完成
                        }
                    });
        }
    }

    // 立即检查并清理0KB文件
    private void checkAndCleanZeroKBFile(File file) {
        // Used on the path where synthesis was refused; cleanupZeroKBFile then applies the
        // zero-length test.
        if (file != null && file.exists()) {
            cleanupZeroKBFile(file);
        }
    }

    // 清理生成失败的文件（无文件参数版本）
    private void cleanupFailedAudioFile() {
        // 这个方法在 onError 回调中使用，但无法获取具体文件
        pendingAudioFiles.poll();
        Log.w(TAG, "cleanupFailedAudioFile called without file parameter");
    }

    private void stopSpeaking() {
        // Does nothing while the engine is idle. After stop the interrupted utterance does not
        // reach onDone, so the buttons are reset here directly.
        if (textToSpeech != null && textToSpeech.isSpeaking()) {
            textToSpeech.stop();
            resetUIState();
            showToast("已停止播放");
        }
    }

    private void resetUIState() {
        // The change is posted through runOnUiThread so the buttons update on the UI thread
        // whichever thread calls this.
        requireActivity().runOnUiThread(() -> {
            btnSpeak.setEnabled(true);
            btnStop.setEnabled(false);
        });
    }

    private void showToast(String message) {
        // getContext is checked instead of requireContext, so a detached fragment shows nothing
        // rather than throwing.
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the TTS settings screen passes through here, so newly installed voice
        // data is picked up without recreating the fragment.
        if (textToSpeech != null) {
            checkTtsStatus();
        }
    }

    private void checkTtsStatus() {
        if (textToSpeech != null) {
            // Unlike onInit, only LANG_AVAILABLE and LANG_COUNTRY_AVAILABLE count. If neither
            // language passes, the flags are left as they were. When data is present, the ready
            // toast appears on every resume.
            int result = textToSpeech.setLanguage(Locale.CHINA);
            if (result == TextToSpeech.LANG_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                isTTSInitialized = true;
                hasVoiceData = true;
                updateStatus("语音引擎就绪", true);
                btnSpeak.setEnabled(true);
                showToast("语音数据已就绪");
            } else {
                result = textToSpeech.setLanguage(Locale.US);
                if (result == TextToSpeech.LANG_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    isTTSInitialized = true;
                    hasVoiceData = true;
                    updateStatus("语音引擎就绪（英文）", true);
                    btnSpeak.setEnabled(true);
                    showToast("英文语音数据已就绪");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            // Stops any speech and then releases the engine; the instance cannot be used after
            // shutdown.
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }
}
