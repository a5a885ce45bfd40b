/*
 * Collects surround-sound conversion settings for each file in a dialog, then runs the conversions
 * one at a time on a background thread while a second dialog shows a log. show() builds one
 * settings row per path, and the row listeners write into four parallel arrays indexed by file
 * position. The positive button calls startSurroundSoundProcess, which closes the settings dialog,
 * opens the progress dialog and queues a batch on the single-thread executor. For each file the
 * worker calls SurroundSound.executeSurroundSound and blocks until the callback reports success or
 * error. Log lines reach the view through appendLog on the main handler, and the collected output
 * paths go to the completion listener when the finished progress dialog is dismissed.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SurroundSoundDialog {
    private final Context context;
    /**
     * Bound to the main looper; every dialog and view update made from the worker thread is posted
     * through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private final List<String> filePaths;
    /**
     * Output paths reported by onSuccess during the current batch; cleared when a batch starts and
     * copied before it is handed to the completion listener.
     */
    private final List<String> successPaths = new ArrayList<>();
    private OnSurroundSoundCompleteListener completeListener;
    private AlertDialog progressDialog;
    private TextView progressTvLog;
    private ScrollView progressScroll;
    /**
     * One worker thread, so a batch runs serially; cancelling the progress dialog or calling
     * dismiss() shuts it down with shutdownNow, which interrupts a running batch.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Blocks a second start while a batch runs; set to true before the batch is queued and reset
     * on completion, on exception, on cancel and in dismiss().
     */
    private volatile boolean isProcessing = false;
    
    // UI 元素
    private LinearLayout containerLayout;
    private ProgressBar progressBar;
    
    // 每个文件的设置
    private int[] channelLayouts;
    private String[] bitrates;
    private String[] sampleRates;
    private boolean[] keepOriginalSettings;

    public interface OnSurroundSoundCompleteListener {
        void onSurroundSoundComplete(List<String> resultPaths);
    }

    public SurroundSoundDialog(Context context, List<String> filePaths) {
        this.context = context;
        this.filePaths = filePaths;
        
        // 初始化每个文件的设置
        if (filePaths != null) {
            // Example: three paths give arrays of length 3, each with layout 1 (radioStereo in
            // getLayoutRadioButtonId), empty bitrate and sample-rate strings and keep-original
            // off.
            int count = filePaths.size();
            channelLayouts = new int[count];
            bitrates = new String[count];
            sampleRates = new String[count];
            keepOriginalSettings = new boolean[count];
            
            for (int i = 0; i < count; i++) {
                // 默认立体声
                channelLayouts[i] = 1;
                // An empty string means no value was chosen, and it is passed to SurroundSound as
                // is unless keep-original is on for that file.
                bitrates[i] = "";
                sampleRates[i] = "";
                keepOriginalSettings[i] = false;
            }
        }
    }

    public void setOnSurroundSoundCompleteListener(OnSurroundSoundCompleteListener listener) {
        this.completeListener = listener;
    }

    /**
     * Must run before a batch can start, because the positive button is the only path into
     * startSurroundSoundProcess.
     */
    public void show() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("立体环绕处理设置");

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_audio_surround_sound, null);

        containerLayout = view.findViewById(R.id.containerLayout);
        progressBar = view.findViewById(R.id.progressBar);
        
        // Needs containerLayout to be assigned first, because each row is inflated against it and
        // added to it.
        setupFileViews();

        builder.setView(view);
        builder.setPositiveButton("开始处理", (dialog, which) -> {
            // The builder's button also closes the dialog; startSurroundSoundProcess dismisses it
            // as well if it is still showing.
            startSurroundSoundProcess();
        });
        builder.setNegativeButton("取消", null);
        
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Every listener created here captures fileIndex, so a change in row i writes only to slot i
     * of the settings arrays.
     */
    private void setupFileViews() {
        if (filePaths == null) return;
        
        LayoutInflater inflater = LayoutInflater.from(context);
        
        for (int i = 0; i < filePaths.size(); i++) {
            final int fileIndex = i;
            
            View fileView = inflater.inflate(R.layout.item_audio_surround_sound, containerLayout, false);
            
            // 获取控件引用
            TextView tvFileName = fileView.findViewById(R.id.tvFileName);
            RadioGroup radioGroupLayout = fileView.findViewById(R.id.radioGroupLayout);
            RadioGroup radioGroupBitrate = fileView.findViewById(R.id.radioGroupBitrate);
            RadioGroup radioGroupSampleRate = fileView.findViewById(R.id.radioGroupSampleRate);
            TextInputLayout inputLayoutCustomBitrate = fileView.findViewById(R.id.inputLayoutCustomBitrate);
            TextInputEditText etCustomBitrate = fileView.findViewById(R.id.etCustomBitrate);
            MaterialCheckBox checkKeepOriginal = fileView.findViewById(R.id.checkKeepOriginal);
            TextView tvFormatInfo = fileView.findViewById(R.id.tvFormatInfo);
            
            // 获取采样率标题和比特率标题的 TextView
            TextView tvSampleRateTitle = null;
            TextView tvBitrateTitle = null;
            
            // 获取父容器，遍历其子视图找到对应的标题
            ViewGroup parent = (ViewGroup) radioGroupSampleRate.getParent().getParent();
            for (int j = 0; j < parent.getChildCount(); j++) {
                View child = parent.getChildAt(j);
                if (child instanceof TextView && child.getId() != R.id.tvFileName && child.getId() != R.id.tvFormatInfo) {
                    String text = ((TextView) child).getText().toString();
                    if ("采样率".equals(text)) {
                        tvSampleRateTitle = (TextView) child;
                    } else if ("比特率".equals(text)) {
                        tvBitrateTitle = (TextView) child;
                    }
                }
            }
            
            // 设置文件名
            String filePath = filePaths.get(fileIndex);
            File file = new File(filePath);
            tvFileName.setText(file.getName());
            
            // 设置默认声道布局
            int defaultLayout = channelLayouts[fileIndex];
            // This runs before the layout listener is attached, so it does not rebuild the bitrate
            // options; that is done explicitly near the end of the row setup.
            int layoutId = getLayoutRadioButtonId(defaultLayout);
            if (layoutId != -1) {
                radioGroupLayout.check(layoutId);
            }
            
            // 设置保持原始策略监听器
            final TextView finalTvSampleRateTitle = tvSampleRateTitle;
            final TextView finalTvBitrateTitle = tvBitrateTitle;
            // With keep-original on, the sample-rate and bitrate groups and their parent
            // containers are hidden. The array values are left as they were, because
            // startSurroundSoundProcess replaces both with "original" while the flag is set.
            checkKeepOriginal.setOnCheckedChangeListener((buttonView, isChecked) -> {
                keepOriginalSettings[fileIndex] = isChecked;
                
                // 采样率容器可见性
                int sampleRateVisibility = isChecked ? View.GONE : View.VISIBLE;
                if (finalTvSampleRateTitle != null) {
                    finalTvSampleRateTitle.setVisibility(sampleRateVisibility);
                }
                radioGroupSampleRate.setVisibility(sampleRateVisibility);
                ((View) radioGroupSampleRate.getParent()).setVisibility(sampleRateVisibility);
                
                // 比特率容器可见性
                int bitrateVisibility = isChecked ? View.GONE : View.VISIBLE;
                if (finalTvBitrateTitle != null) {
                    finalTvBitrateTitle.setVisibility(bitrateVisibility);
                }
                radioGroupBitrate.setVisibility(bitrateVisibility);
                ((View) radioGroupBitrate.getParent()).setVisibility(bitrateVisibility);
                
                // 自定义比特率输入框
                inputLayoutCustomBitrate.setVisibility(View.GONE);
                
                // 更新提示文本
                if (isChecked) {
                    tvFormatInfo.setText("已启用：保持原始采样率和比特率");
                    tvFormatInfo.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
                } else {
                    tvFormatInfo.setText("提示：选择保持原始将禁用采样率和比特率设置");
                    tvFormatInfo.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                }
            });
            
            // 声道布局选择监听器
            radioGroupLayout.setOnCheckedChangeListener((group, checkedId) -> {
                MaterialRadioButton radioButton = group.findViewById(checkedId);
                if (radioButton != null && radioButton.getTag() != null) {
                    // The tag holds the layout number as text, so a non-numeric tag would throw
                    // NumberFormatException here. Example: a tag of "5" stores layout 5, which
                    // getLayoutRadioButtonId maps to radio5_1.
                    int layout = Integer.parseInt(radioButton.getTag().toString());
                    channelLayouts[fileIndex] = layout;
                    
                    // 更新推荐比特率
                    updateRecommendedBitrates(radioGroupBitrate, inputLayoutCustomBitrate, layout);
                }
            });
            
            // 比特率选择监听器
            radioGroupBitrate.setOnCheckedChangeListener((group, checkedId) -> {
                MaterialRadioButton radioButton = group.findViewById(checkedId);
                if (radioButton != null) {
                    // Choosing custom clears the stored bitrate to empty until the user confirms a
                    // value in the text field.
                    if (checkedId == R.id.radioBitrateCustom) {
                        inputLayoutCustomBitrate.setVisibility(View.VISIBLE);
                        bitrates[fileIndex] = "";
                    } else {
                        inputLayoutCustomBitrate.setVisibility(View.GONE);
                        if (radioButton.getTag() != null) {
                            bitrates[fileIndex] = radioButton.getTag().toString();
                        }
                    }
                }
            });
            
            // 采样率选择监听器
            radioGroupSampleRate.setOnCheckedChangeListener((group, checkedId) -> {
                MaterialRadioButton radioButton = group.findViewById(checkedId);
                if (radioButton != null && radioButton.getTag() != null) {
                    sampleRates[fileIndex] = radioButton.getTag().toString();
                }
            });
            
            // 自定义比特率监听
            etCustomBitrate.setOnEditorActionListener((v, actionId, event) -> {
                // Only the IME done action commits the text; empty input leaves the previous
                // bitrate, which is empty right after custom was chosen.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String customBitrate = etCustomBitrate.getText().toString().trim();
                    if (!TextUtils.isEmpty(customBitrate)) {
                        bitrates[fileIndex] = customBitrate;
                    }
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etCustomBitrate.getWindowToken(), 0);
                    return true;
                }
                return false;
            });
            
            // 初始化默认比特率选择
            radioGroupBitrate.check(R.id.radioBitrateDefault);
            
            // 初始化默认采样率选择
            radioGroupSampleRate.check(R.id.radioSampleRateOriginal);
            
            // 初始化推荐比特率
            updateRecommendedBitrates(radioGroupBitrate, inputLayoutCustomBitrate, channelLayouts[fileIndex]);
            
            // Added after all listeners are attached and the initial selections are made.
            containerLayout.addView(fileView);
            
            // 添加间距（除最后一个）
            if (i < filePaths.size() - 1) {
                // A 16-pixel spacer goes between rows only, so no spacer follows the last row.
                View separator = new View(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 16);
                separator.setLayoutParams(params);
                containerLayout.addView(separator);
            }
        }
    }

    /**
     * Removes every bitrate button except the default and custom ones, then adds one button per
     * recommended string just before the custom button. The children to remove are collected
     * first, because removing by index while iterating would skip the child that shifts into the
     * removed slot.
     */
    private void updateRecommendedBitrates(RadioGroup radioGroupBitrate, TextInputLayout inputLayoutCustomBitrate, int channelLayout) {
        String[] recommendedBitrates = SurroundSound.getRecommendedBitrates(channelLayout);
        
        // 要保留的 ID 列表
        int[] keepIds = {R.id.radioBitrateDefault, R.id.radioBitrateCustom};
        
        // 收集要移除的视图
        List<View> viewsToRemove = new ArrayList<>();
        for (int i = 0; i < radioGroupBitrate.getChildCount(); i++) {
            View child = radioGroupBitrate.getChildAt(i);
            int childId = child.getId();
            // 检查是否在保留列表中
            boolean shouldKeep = false;
            for (int keepId : keepIds) {
                if (childId == keepId) {
                    shouldKeep = true;
                    break;
                }
            }
            if (!shouldKeep) {
                viewsToRemove.add(child);
            }
        }
        
        // 移除收集的视图
        for (View view : viewsToRemove) {
            radioGroupBitrate.removeView(view);
        }
        
        // 添加推荐的比特率选项
        for (String bitrate : recommendedBitrates) {
            MaterialRadioButton radioButton = new MaterialRadioButton(context);
            radioButton.setText(bitrate);
            // The tag equals the label, and the bitrate listener copies this tag into bitrates
            // when the button is checked.
            radioButton.setTag(bitrate);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 32, 0);
            radioButton.setLayoutParams(params);
            
            // 为新按钮生成一个唯一的 ID
            int newId = View.generateViewId();
            radioButton.setId(newId);
            
            // 找到自定义按钮的索引，插入到它前面
            int insertIndex = -1;
            for (int i = 0; i < radioGroupBitrate.getChildCount(); i++) {
                if (radioGroupBitrate.getChildAt(i).getId() == R.id.radioBitrateCustom) {
                    insertIndex = i;
                    break;
                }
            }
            
            if (insertIndex >= 0) {
                radioGroupBitrate.addView(radioButton, insertIndex);
            } else {
                // If there is no custom button, the option is appended at the end.
                radioGroupBitrate.addView(radioButton);
            }
        }
        
        // 默认选择默认比特率
        radioGroupBitrate.check(R.id.radioBitrateDefault);
        // The field is hidden because the selection has just moved off the custom button.
        inputLayoutCustomBitrate.setVisibility(View.GONE);
    }

    /**
     * Maps layout codes 0 to 7 to their radio IDs; any other value falls back to the stereo
     * button.
     */
    private int getLayoutRadioButtonId(int layout) {
        switch (layout) {
            case 0:
                return R.id.radioMono;
            case 1:
                return R.id.radioStereo;
            case 2:
                return R.id.radio2_1;
            case 3:
                return R.id.radio3_0;
            case 4:
                return R.id.radio3_1;
            case 5:
                return R.id.radio5_1;
            case 6:
                return R.id.radio7_1;
            case 7:
                return R.id.radioAlternating;
            default:
                return R.id.radioStereo;
        }
    }

    private void startSurroundSoundProcess() {
        // A second start while a batch runs only adds a log line.
        if (isProcessing) {
            appendLog("正在处理中，请稍候...");
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        successPaths.clear();
        isProcessing = true;
        // showProgressDialog posts to the main queue before the worker is queued, so the log view
        // is created before any message the worker posts is handled.
        showProgressDialog();

        executorService.execute(() -> {
            try {
                int total = filePaths.size();
                // Atomic because they are incremented inside SurroundSound callbacks, not by the
                // loop itself.
                AtomicInteger processed = new AtomicInteger(0);
                AtomicInteger success = new AtomicInteger(0);

                mainHandler.post(() -> appendLog("开始批量处理 " + total + " 个文件"));

                for (int i = 0; i < total; i++) {
                    final int index = i;
                    final String filePath = filePaths.get(i);
                    final int channelLayout = channelLayouts[i];
                    // The values are read once per file when its turn comes. Keep-original
                    // overrides both bitrate and sample rate with "original", whatever the radio
                    // choices are.
                    final String bitrate = keepOriginalSettings[i] ? "original" : bitrates[i];
                    final String sampleRate = keepOriginalSettings[i] ? "original" : sampleRates[i];

                    mainHandler.post(() -> {
                        if (progressDialog != null) {
                            progressDialog.setTitle("立体环绕处理中 (" + (index + 1) + "/" + total + ")");
                        }
                    });

                    // A fresh lock and flag for each file: the callback sets the flag and calls
                    // notifyAll, and the worker waits on the same lock, so the next file starts
                    // only after the current one reports success or error.
                    final Object lock = new Object();
                    final boolean[] completed = {false};

                    SurroundSound.executeSurroundSound(context, filePath, channelLayout, bitrate, sampleRate,
                            new SurroundSound.OnSurroundSoundListener() {
                                @Override
                                public void onSuccess(String outputPath) {
                                    processed.incrementAndGet();
                                    success.incrementAndGet();
                                    successPaths.add(outputPath);
                                    mainHandler.post(() -> appendLog("文件 " + (index + 1) + "/" + total + " 处理成功"));
                                    synchronized (lock) {
                                        completed[0] = true;
                                        lock.notifyAll();
                                    }
                                }

                                @Override
                                public void onError(String filePath, String error) {
                                    processed.incrementAndGet();
                                    mainHandler.post(() -> appendLog("文件 " + (index + 1) + "/" + total + " 处理失败"));
                                    synchronized (lock) {
                                        completed[0] = true;
                                        lock.notifyAll();
                                    }
                                }

                                @Override
                                public void onLog(String log) {
                                    mainHandler.post(() -> appendLog("文件 " + (index + 1) + "/" + total + ": " + log));
                                }

                                @Override
                                public void onProgress(String filePath, int progress, int duration) {
                                }

                                @Override
                                public void onAllComplete() {
                                }
                            });

                    // 等待当前文件处理完成
                    synchronized (lock) {
                        // The flag is checked again after every wake or 100 ms timeout. An
                        // interrupt from shutdownNow ends the wait and restores the interrupt
                        // flag, so the Thread.sleep below throws at once and the outer loop
                        // breaks.
                        while (!completed[0]) {
                            try {
                                lock.wait(100);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }

                    try {
                        // Waits half a second between files before the next conversion starts.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                // Also reached after an interrupt breaks the loop, so a cancelled batch still
                // resets isProcessing and posts its final state.
                mainHandler.post(() -> {
                    isProcessing = false;
                    if (progressDialog != null) {
                        progressDialog.setTitle("处理完成");
                        // The positive button ignores clicks while the batch runs. Replacing its
                        // click listener after the batch finishes keeps the dismiss explicit.
                        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("确认");
                        progressDialog.setCancelable(true);
                        // The completion listener gets a copy of successPaths only when the dialog
                        // is dismissed; the summary line is appended to the log view of the dialog
                        // that is closing.
                        progressDialog.setOnDismissListener(dialog -> {
                            if (completeListener != null) {
                                List<String> resultPaths = new ArrayList<>(successPaths);
                                if (resultPaths.isEmpty()) {
                                    appendLog("处理完成，但未生成任何有效文件");
                                } else {
                                    appendLog("处理完成，成功生成 " + resultPaths.size() + " 个文件");
                                }
                                completeListener.onSurroundSoundComplete(resultPaths);
                            }
                        });
                        // Replaces the no-op click handler so that the button now closes the
                        // dialog.
                        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                            progressDialog.dismiss();
                        });
                    }
                });

            } catch (Exception e) {
                // Exceptions thrown inside the loop end here. The dialog becomes dismissible, but
                // no dismiss listener is set on this path, so the completion listener is not
                // called.
                mainHandler.post(() -> {
                    isProcessing = false;
                    appendLog("处理过程中发生异常: " + e.getMessage());
                    if (progressDialog != null) {
                        progressDialog.setTitle("处理异常");
                        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("确认");
                        progressDialog.setCancelable(true);
                        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> progressDialog.dismiss());
                    }
                });
            }
        });
    }

    /**
     * The dialog is built inside a main-thread post, so progressDialog is still null when this
     * method returns.
     */
    private void showProgressDialog() {
        mainHandler.post(() -> {
            progressTvLog = new TextView(context);
            progressTvLog.setTextIsSelectable(true);
            progressTvLog.setPadding(48, 32, 48, 32);
            progressTvLog.setTextSize(14);

            progressScroll = new ScrollView(context);
            progressScroll.setVerticalScrollBarEnabled(false);
            progressScroll.setHorizontalScrollBarEnabled(false);
            progressScroll.addView(progressTvLog);

            // Built with cancelable set to false, so back presses do nothing until completion or
            // an exception makes it cancelable.
            progressDialog = new MaterialAlertDialogBuilder(context)
                    .setTitle("立体环绕处理中 (" + filePaths.size() + " 个文件)")
                    .setView(progressScroll)
                    .setCancelable(false)
                    .setPositiveButton("请稍候", null)
                    .show();
            progressDialog.setCanceledOnTouchOutside(false);
            // Setting a listener on the button after show() overrides the builder's default
            // behaviour of closing the dialog on click.
            progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { });
            // Once cancelable, cancelling stops the worker through shutdownNow, which interrupts
            // the wait loop.
            progressDialog.setOnCancelListener(dialog -> {
                isProcessing = false;
                executorService.shutdownNow();
            });
        });
    }

    /**
     * Always posts, even from the main thread, so the line is added after any UI work already
     * queued. A line is dropped if the log view does not exist yet.
     */
    private void appendLog(String line) {
        mainHandler.post(() -> {
            if (progressTvLog != null) {
                progressTvLog.append(line + "\n");
                if (progressScroll != null) {
                    // Scrolling is posted to the ScrollView so that it runs after the appended
                    // text has been laid out.
                    progressScroll.post(() -> progressScroll.fullScroll(ScrollView.FOCUS_DOWN));
                }
            }
        });
    }

    /**
     * Interrupts any running batch and closes whichever of the two dialogs is showing.
     */
    public void dismiss() {
        isProcessing = false;
        executorService.shutdownNow();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
