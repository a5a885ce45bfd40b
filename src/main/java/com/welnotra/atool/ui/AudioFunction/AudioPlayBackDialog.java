/*
 * Shows a dialog for choosing a time range for each audio file, then runs the batch reversal and
 * shows its log in a second dialog. The constructor reads each file's duration up front. show()
 * builds one row per file, and each row's RangeSlider writes milliseconds into startTimes and
 * endTimes at that file's index. The positive button passes those arrays to
 * AudioPlayBack.batchReverse. Callbacks are moved to the main thread through mainHandler and
 * successful output paths collect in successPaths; once the batch completes, dismissing the
 * progress dialog hands a copy of them to the completion listener.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioPlayBackDialog {

    private final Context context;
    private final List<String> filePaths;

    private AlertDialog dialog;
    private AlertDialog progressDialog;

    private LinearLayout containerLayout;
    private ProgressBar progressBar;
    private TextView progressTvLog;
    private ScrollView progressScroll;

    /**
     * These arrays run parallel to filePaths and are indexed by position. All of them stay null
     * when filePaths is null.
     */
    private long[] startTimes;
    private long[] endTimes;
    private long[] durations;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnPlayBackCompleteListener completeListener;
    // 成功文件列表
    private final List<String> successPaths = new ArrayList<>();

    public interface OnPlayBackCompleteListener {
        void onPlayBackComplete(List<String> outputPaths);
    }

    public AudioPlayBackDialog(Context context, List<String> filePaths) {
        this.context = context;
        this.filePaths = filePaths;

        // 初始化时间数组
        if (filePaths != null) {
            int size = filePaths.size();
            startTimes = new long[size];
            endTimes = new long[size];
            durations = new long[size];

            // 获取每个文件的时长
            for (int i = 0; i < size; i++) {
                // Durations are read synchronously with MediaMetadataRetriever, for every file, on
                // the thread that constructs the dialog. An unreadable file gets 0.
                durations[i] = AudioPlayBack.getAudioDuration(context, filePaths.get(i));
            }
        }
    }

    public void setOnPlayBackCompleteListener(OnPlayBackCompleteListener listener) {
        this.completeListener = listener;
    }

    public void show() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
        dialogBuilder.setTitle("音频倒放设置");

        // 使用外部文件加载布局
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_audio_playback, null);

        containerLayout = dialogView.findViewById(R.id.containerLayout);
        progressBar = dialogView.findViewById(R.id.progressBar);

        setupFileViews();

        dialogBuilder.setView(dialogView);
        // The lambda parameter named dialog shadows the field, but startPlayBackProcess works with
        // the field.
        dialogBuilder.setPositiveButton("倒放处理", (dialog, which) -> startPlayBackProcess());
        dialogBuilder.setNegativeButton("取消", null);

        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void setupFileViews() {
        if (filePaths == null) return;

        LayoutInflater inflater = LayoutInflater.from(context);

        for (int i = 0; i < filePaths.size(); i++) {
            final int index = i;

            // 使用外部布局文件
            View fileView = inflater.inflate(R.layout.item_audio_playback, containerLayout, false);

            TextView tvFileName = fileView.findViewById(R.id.tvFileName);
            TextView tvDuration = fileView.findViewById(R.id.tvDuration);
            RangeSlider rangeSlider = fileView.findViewById(R.id.rangeSlider);
            TextView tvTimeRange = fileView.findViewById(R.id.tvTimeRange);

            String filePath = filePaths.get(index);
            File file = new File(filePath);
            long duration = durations[index];

            // 设置文件名
            tvFileName.setText(file.getName());

            // 设置时长
            String durationText = formatTime(0) + " - " + formatTime(duration);
            // Shows the full length, for example "00:00 - 03:25" for 205000 ms. The row's
            // tvTimeRange text only changes once the slider moves.
            tvDuration.setText(durationText);

            // 设置 RangeSlider
            if (duration > 0) {
                // Only reached for a known duration. When the duration is 0, the slider stays
                // unconfigured and both times remain 0, so that file is reversed whole with
                // neither -ss nor -to.
                rangeSlider.setValueFrom(0);
                rangeSlider.setValueTo(duration);
                rangeSlider.setValues(0f, (float) duration);

                // 监听滑块变化
                rangeSlider.addOnChangeListener((slider, value, fromUser) -> {
                    // Slider values are float milliseconds truncated to long, so 12345.6 becomes
                    // 12345. fromUser is ignored, so programmatic changes also update the arrays.
                    List<Float> values = slider.getValues();
                    if (values.size() >= 2) {
                        float start = values.get(0);
                        float end = values.get(1);

                        // 更新时间数组
                        startTimes[index] = (long) start;
                        endTimes[index] = (long) end;

                        // 更新显示
                        String rangeText = formatTime((long) start) + " - " + formatTime((long) end);
                        tvTimeRange.setText(rangeText);
                    }
                });

                // 设置初始值
                startTimes[index] = 0;
                // A row the user never touches still passes end = duration, so executeReverse adds
                // -to with the full length instead of leaving the end open.
                endTimes[index] = duration;
            }

            containerLayout.addView(fileView);
        }
    }

    private void startPlayBackProcess() {
        // The settings dialog is closed first. successPaths is then cleared, so results from an
        // earlier run of this same dialog object stay out of the next report.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // 重置成功列表
        successPaths.clear();

        showProgressDialog();

        // 执行批量音频倒放
        AudioPlayBack.batchReverse(context, filePaths, startTimes, endTimes,
                new AudioPlayBack.OnPlayBackListener() {
                    @Override
                    public void onLog(String message) {
                        appendLog(message);
                    }

                    @Override
                    public void onProgress(String filePath, int currentFile, int totalFiles) {
                        // The title shows finished/total and is posted because batch callbacks may
                        // arrive off the main thread.
                        mainHandler.post(() -> {
                            if (progressDialog != null) {
                                progressDialog.setTitle("音频倒放中 (" + currentFile + "/" + totalFiles + ")");
                            }
                        });
                    }

                    @Override
                    public void onSuccess(String outputPath) {
                        // The contains check stops a path that is reported twice, for example the
                        // same fallback match, from being listed twice.
                        if (outputPath != null && !successPaths.contains(outputPath)) {
                            successPaths.add(outputPath);
                            // 记录日志
                            appendLog("成功添加到列表: " + new File(outputPath).getName());
                        }
                    }

                    @Override
                    public void onError(String filePath, String error) {
                        appendLog("错误: " + new File(filePath).getName() + " - " + error);
                    }

                    @Override
                    public void onAllComplete() {
                        mainHandler.post(() -> {
                            if (progressDialog != null) {
                                progressDialog.setTitle("处理完成");
                                // After completion, the dialog becomes cancellable and its button
                                // dismisses it. Because results are delivered from the dismiss
                                // listener, any dismissal from here on, including a back press,
                                // reports them.
                                progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("确认");
                                progressDialog.setCancelable(true);

                                progressDialog.setOnDismissListener(dialog -> {
                                    if (completeListener != null) {
                                        // 汇总成功生成的文件数量
                                        List<String> resultPaths = new ArrayList<>(successPaths);
                                        if (resultPaths.isEmpty()) {
                                            appendLog("处理完成，但未生成任何有效文件");
                                        } else {
                                            appendLog("处理完成，成功生成 " + resultPaths.size() + " 个文件");
                                        }
                                        // The listener receives a copy, so clearing successPaths
                                        // on a later run does not change the list it already
                                        // holds.
                                        completeListener.onPlayBackComplete(resultPaths);
                                    }
                                });

                                progressDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                        .setOnClickListener(v -> progressDialog.dismiss());
                            }
                        });
                    }
                });
    }

    private void showProgressDialog() {
        progressTvLog = new TextView(context);
        progressTvLog.setTextIsSelectable(true);
        progressTvLog.setPadding(48, 32, 48, 32);
        progressTvLog.setTextSize(14);

        progressScroll = new ScrollView(context);
        progressScroll.addView(progressTvLog);

        progressDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("音频倒放中…(共 " + filePaths.size() + " 个)")
                .setView(progressScroll)
                .setCancelable(false)
                .setPositiveButton("请稍候", null)
                .show();

        progressDialog.setCanceledOnTouchOutside(false);
        // Setting the button's click listener after show() replaces AlertDialog's automatic
        // dismiss, so "请稍候" does nothing until onAllComplete installs a listener that dismisses.
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { });
    }

    private void appendLog(String line) {
        // Posting to mainHandler lets appendLog be called from FFmpegKit worker threads. The
        // scroll keeps the newest line in view.
        mainHandler.post(() -> {
            if (progressTvLog != null) {
                progressTvLog.append(line + "\n");
                if (progressScroll != null) {
                    progressScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        });
    }

    private String formatTime(long milliseconds) {
        // For example, 3725000 ms gives 3725 s, 62 min and 1 h, and the remainders produce
        // "01:02:05". Below one hour only minutes and seconds are shown, so 83500 ms gives
        // "01:23".
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        seconds = seconds % 60;
        minutes = minutes % 60;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }
}
