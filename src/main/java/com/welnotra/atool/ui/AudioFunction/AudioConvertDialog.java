/*
 * Runs a batch conversion of the given audio items into one target format while a non-cancellable
 * progress dialog shows a scrolling log. show() builds the dialog first and then schedules one
 * AudioConverter per item on the main-thread handler, 500 ms apart. Each converter reports from
 * its own background thread. Its callbacks bump atomic counters and post log and title updates
 * back to the main thread. When the completed count reaches the item count, the button turns into
 * a confirm button that dismisses the dialog and passes the collected output paths to the
 * listener.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.ui.AudioListManagement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// 音频格式转换对话框
public class AudioConvertDialog {
    /**
     * All UI changes go through this main-looper handler because converter callbacks arrive on
     * background threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final List<AudioListManagement.AudioItem> audioItems;
    private final String outputFormat;
    
    private AlertDialog progressDialog;
    private TextView progressTvLog;
    private ScrollView progressScroll;
    /**
     * Filled in the order success callbacks arrive, not in item order, and handed to the listener
     * unchanged.
     */
    private final List<String> successPaths = new ArrayList<>();
    /**
     * Bumped by onFinish for every finished job whatever its outcome, while successCount only
     * counts onSuccess; the failure total shown later is the item count minus successCount.
     */
    private final AtomicInteger completedCount = new AtomicInteger(0);
    private final AtomicInteger successCount = new AtomicInteger(0);
    
    // 完成监听器
    private OnConvertCompleteListener completeListener;
    
    public interface OnConvertCompleteListener {
        void onConvertComplete(List<String> successPaths);
    }
    
    public AudioConvertDialog(Context context, List<AudioListManagement.AudioItem> audioItems, String outputFormat) {
        this.context = context;
        this.audioItems = audioItems;
        this.outputFormat = outputFormat;
    }
    
    public void setOnConvertCompleteListener(OnConvertCompleteListener listener) {
        this.completeListener = listener;
    }
    
    /**
     * The dialog and its log view are built synchronously before any job is scheduled, so the log
     * lines posted by the jobs find progressTvLog already set.
     */
    public void show() {
        // 显示进度对话框
        showProgressDialog();
        
        // 开始转换过程
        startConversionProcess();
    }
    
    // 显示转换进度对话框
    private void showProgressDialog() {
        progressTvLog = new TextView(context);
        progressTvLog.setTextIsSelectable(true);
        progressTvLog.setPadding(48, 32, 48, 32);
        progressTvLog.setTextSize(14f);
        
        progressScroll = new ScrollView(context);
        progressScroll.addView(progressTvLog);
        
        // The positive button's click is replaced below, so while conversion is running a tap on it
        // does nothing.
        progressDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("格式转换中…(共 " + audioItems.size() + " 个)")
                .setView(progressScroll)
                .setCancelable(false)
                .setPositiveButton("请稍候", null)
                .show();
        
        // 阻止点击外部或返回键取消
        progressDialog.setCanceledOnTouchOutside(false);
        // getButton returns the button only once the dialog has been shown, so this override has
        // to come after show().
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { });
    }
    
    // 开始转换过程
    private void startConversionProcess() {
        appendLog("开始批量转换 " + audioItems.size() + " 个文件");
        appendLog("目标格式: " + outputFormat.toUpperCase());
        
        for (int i = 0; i < audioItems.size(); i++) {
            final int index = i;
            final AudioListManagement.AudioItem item = audioItems.get(i);
            
            // 错开时间执行，每个文件间隔 500ms
            long delay = i * 500L;
            mainHandler.postDelayed(() -> {
                appendLog("正在处理 [" + (index + 1) + "/" + audioItems.size() + "]: " + item.name);
                
                // A separate converter and callback per item lets each callback keep its own index
                // for the "n/total" log prefix.
                AudioConverter converter = new AudioConverter(context, new AudioConverter.ConversionCallback() {
                    @Override
                    public void onLog(String message) {
                        appendLog("文件 " + (index + 1) + "/" + audioItems.size() + ": " + message);
                    }
                    
                    @Override
                    public void onSuccess(String outputPath) {
                        // Runs on the converter's worker thread; the counter is atomic, and
                        // updateProgress posts the UI work to the main thread.
                        successPaths.add(outputPath);
                        successCount.incrementAndGet();
                        appendLog("文件 " + (index + 1) + "/" + audioItems.size() + " 转换成功");
                        updateProgress();
                    }

                    @Override
                    public void onFinish() {
                        // The converter calls onFinish from a finally block, so every job adds
                        // exactly one here, including early exits and exceptions; this counter
                        // alone decides when the batch is done.
                        completedCount.incrementAndGet();
                        updateProgress();
                    }
                });
                
                converter.convertAudio(item.id, item.name, outputFormat);
            }, delay);
        }
    }
    
    // 更新进度显示
    private void updateProgress() {
        mainHandler.post(() -> {
            // Both counters are read inside the posted runnable, so they reflect the values at the
            // moment it runs on the main thread.
            int currentCompleted = completedCount.get();
            int currentSuccess = successCount.get();
            
            if (progressDialog != null) {
                progressDialog.setTitle(String.format("格式转换中 (%d/%d)", currentCompleted, audioItems.size()));
            }
            
            if (currentCompleted >= audioItems.size()) {
                // 所有文件处理完成
                appendLog("所有文件处理完成");
                // Failures are derived rather than counted, e.g. 5 items with 3 successes logs
                // "失败: 2 个".
                appendLog("成功: " + currentSuccess + " 个，失败: " + (audioItems.size() - currentSuccess) + " 个");
                
                // 允许关闭对话框
                if (progressDialog != null) {
                    progressDialog.setTitle("转换完成");
                    progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("确认");
                    progressDialog.setCancelable(true);
                    // The listener receives the paths only when the user taps confirm, not as soon
                    // as the last job ends.
                    progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                        progressDialog.dismiss();
                        
                        // 通知回调
                        if (completeListener != null) {
                            completeListener.onConvertComplete(successPaths);
                        }
                    });
                }
            }
        });
    }
    
    // 向日志区追加文字
    private void appendLog(String line) {
        // Each line is posted, so lines appear in posting order even when they come from several
        // worker threads.
        mainHandler.post(() -> {
            if (progressTvLog != null) {
                progressTvLog.append(line + "\n");
                // 自动滚动到底部
                if (progressScroll != null) {
                    progressScroll.fullScroll(View.FOCUS_DOWN);
                }
            }
        });
    }
}
