/*
 * Measures ambient sound level from the microphone and shows it live as a number, a bar, a
 * colour-coded status card, a line chart and a list of recent readings, with the whole layout
 * built in code. Start checks the record-audio permission, then queues a loop on a single
 * background thread that opens an AudioRecord, reads a buffer about once a second, turns it into a
 * clamped decibel value and posts it to the main thread. updateUI appends each value to a list
 * capped at 60 points, and that list feeds the chart, the record list and the status card. The
 * isRecording flag is shared between the main thread and the worker. Pause clears it so the loop
 * ends and frees the microphone, while stop also releases the recorder itself and clears every
 * display.
 */
package com.welnotra.atool.MinorFeature;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * No XML layout is used: view fields are assigned in initViews, so any method that touches them
 * must run after onCreateView.
 */
public class NoiseFragment extends Fragment {
    // 录音参数
    private static final int SAMPLE_RATE = 44100;
    /**
     * Minimum capture buffer the platform reports for 44.1 kHz mono 16-bit PCM; the worker uses
     * this same number as both the short array length and the per-read sample count.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

    // 分贝计算相关常量
    private static final double MIN_DB = 30.0;
    /**
     * Every reading from calculateRealDecibel is clamped into MIN_DB..MAX_DB, so the bar (max 120)
     * and the chart only receive values from 30 to 120.
     */
    private static final double MAX_DB = 120.0;
    /**
     * Added to the RMS level in decibels relative to one sample unit; e.g. an RMS of 100 gives
     * 20·log10(100) = 40, plus 60 = 100 dB.
     */
    private static final double CALIBRATION_OFFSET = 60.0;

    // 权限请求码
    private static final int PERMISSION_REQUEST_RECORD_AUDIO = 1;

    // UI组件
    private MaterialTextView tvDbValue;
    private LineChartView chartView;
    private MaterialButton btnStart, btnPause, btnStop;
    private LinearLayout dataContainer;
    private ProgressBar progressBar;
    private LinearProgressIndicator progressDb;
    private MaterialCardView cardStatus;

    // 录音相关
    private AudioRecord audioRecord;
    /**
     * Run flag set and cleared on the main thread and polled by the background loop; the loop sees
     * a change only when it returns to its condition, after the current read and one-second sleep.
     */
    private boolean isRecording = false;
    private Handler mainHandler;
    /**
     * Single-thread executor, so queued recording tasks run one after another and a new start
     * cannot open a second recorder while an earlier loop is still running.
     */
    private ExecutorService executorService;

    // 数据统计
    private int timeCounter = 0;
    /**
     * Rolling window of at most 60 readings, changed only on the main thread by updateUI and
     * resetData; the chart is handed a copy.
     */
    private List<Float> dbValues;
    /**
     * Set when detection starts and zeroed by resetData; the record labels add and then subtract
     * it, so only a reading's index decides its shown time.
     */
    private long startTime = 0;

    /**
     * The root's only child is the scroll view; height 0 with weight 1 lets it take all remaining
     * height, and fill-viewport stretches the content to at least that height.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = requireContext();

        // 根布局
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(getThemeColor(android.R.attr.colorBackground));
        rootLayout.setFitsSystemWindows(true);

        // 使用NestedScrollView包裹内容
        NestedScrollView scrollView = new NestedScrollView(context);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        scrollParams.weight = 1;
        scrollView.setLayoutParams(scrollParams);
        int statusBarHeight = getStatusBarHeight();
        // Top padding includes the status bar height so content starts below it; the 16 values are
        // raw pixels, not dp.
        scrollView.setPadding(16, statusBarHeight + 16, 16, 16);
        scrollView.setFillViewport(true);
        rootLayout.addView(scrollView);

        // 内容容器
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(contentLayout);

        // initViews must run before setupButtons, which attaches listeners to the buttons it
        // creates and sets their enabled states.
        initViews(context, contentLayout);
        setupButtons();
        return rootLayout;
    }

    /**
     * Adds, in order, the status card, a hidden horizontal progress bar, the chart card, the
     * record card and the button card. The status card's child order matters: updateStatusCard and
     * resetData find the title as child 0 of child 0.
     */
    private void initViews(Context context, LinearLayout contentLayout) {
        // 数值显示部分
        cardStatus = new MaterialCardView(context);
        cardStatus.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        cardStatus.setCardElevation(4);
        cardStatus.setRadius(12);
        cardStatus.setCardBackgroundColor(getThemeColor(android.R.attr.colorBackground));
        contentLayout.addView(cardStatus);

        LinearLayout statusLayout = new LinearLayout(context);
        statusLayout.setOrientation(LinearLayout.VERTICAL);
        statusLayout.setPadding(16, 16, 16, 16);
        cardStatus.addView(statusLayout);

        MaterialTextView statusTitle = new MaterialTextView(context);
        statusTitle.setText("当前环境噪音");
        statusTitle.setTextSize(20);
        statusTitle.setTextColor(getThemeColor(android.R.attr.textColorPrimary));
        statusLayout.addView(statusTitle);

        tvDbValue = new MaterialTextView(context);
        tvDbValue.setText("0.0 dB");
        tvDbValue.setTextSize(32);
        tvDbValue.setTextColor(getThemeColor(android.R.attr.textColorPrimary));
        tvDbValue.setPadding(0, 8, 0, 8);
        statusLayout.addView(tvDbValue);

        progressDb = new LinearProgressIndicator(context);
        progressDb.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(8)));
        // Range 0..120 matches the chart's 120 dB top, so the bar and the chart height agree for
        // the same reading.
        progressDb.setMax(120);
        progressDb.setProgress(0);
        statusLayout.addView(progressDb);

        LinearLayout progressLabels = new LinearLayout(context);
        progressLabels.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        progressLabels.setOrientation(LinearLayout.HORIZONTAL);
        progressLabels.setPadding(0, 4, 0, 0);
        statusLayout.addView(progressLabels);

        TextView minDb = new MaterialTextView(context);
        minDb.setText("0 dB");
        minDb.setTextSize(14);
        minDb.setTextColor(getThemeColor(android.R.attr.textColorSecondary));
        minDb.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        progressLabels.addView(minDb);

        TextView maxDb = new MaterialTextView(context);
        maxDb.setText("120 dB");
        maxDb.setTextSize(14);
        maxDb.setTextColor(getThemeColor(android.R.attr.textColorSecondary));
        maxDb.setGravity(Gravity.END);
        progressLabels.addView(maxDb);

        // Shown only while detection runs; start makes it visible, and pause, stop, errors and
        // permission denial hide it.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(4)));
        progressBar.setVisibility(View.GONE);
        contentLayout.addView(progressBar);

        // 图表卡片
        MaterialCardView chartCard = new MaterialCardView(context);
        LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(300)); // 固定高度300dp
        chartParams.setMargins(0, 16, 0, 0);
        chartCard.setLayoutParams(chartParams);
        chartCard.setCardElevation(4);
        chartCard.setRadius(12);
        chartCard.setCardBackgroundColor(getThemeColor(android.R.attr.colorBackground));
        contentLayout.addView(chartCard);

        // 折线图视图
        chartView = new LineChartView(context);
        chartCard.addView(chartView);

        // 实时数据记录卡片
        MaterialCardView dataCard = new MaterialCardView(context);
        LinearLayout.LayoutParams dataParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(200)); // 固定高度200dp
        dataParams.setMargins(0, 16, 0, 0);
        dataCard.setLayoutParams(dataParams);
        dataCard.setCardElevation(4);
        dataCard.setRadius(12);
        dataCard.setCardBackgroundColor(getThemeColor(android.R.attr.colorBackground));
        contentLayout.addView(dataCard);

        LinearLayout dataCardLayout = new LinearLayout(context);
        dataCardLayout.setOrientation(LinearLayout.VERTICAL);
        dataCardLayout.setPadding(16, 16, 16, 16);
        dataCard.addView(dataCardLayout);

        TextView dataTitle = new MaterialTextView(context);
        dataTitle.setText("实时数据记录");
        dataTitle.setTextSize(18);
        dataTitle.setTextColor(getThemeColor(android.R.attr.textColorPrimary));
        dataCardLayout.addView(dataTitle);

        dataContainer = new LinearLayout(context);
        dataContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dataContainer.setOrientation(LinearLayout.VERTICAL);
        dataContainer.setPadding(0, 8, 0, 0);
        dataCardLayout.addView(dataContainer);

        // 控制按钮卡片
        MaterialCardView buttonCard = new MaterialCardView(context);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, 16, 0, 0);
        buttonCard.setLayoutParams(buttonParams);
        buttonCard.setCardElevation(4);
        buttonCard.setRadius(12);
        buttonCard.setCardBackgroundColor(getThemeColor(android.R.attr.colorBackground));
        contentLayout.addView(buttonCard);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setPadding(16, 16, 16, 16);
        buttonCard.addView(buttonLayout);

        // Handler, executor and reading list are created together with the buttons that use them,
        // so they exist before any click can arrive.
        mainHandler = new Handler(Looper.getMainLooper());
        executorService = Executors.newSingleThreadExecutor();
        dbValues = new ArrayList<>();

        btnStart = createButton(context, "开始", true);
        buttonLayout.addView(btnStart);
        btnPause = createButton(context, "暂停", false);
        buttonLayout.addView(btnPause);
        btnStop = createButton(context, "停止", false);
        buttonLayout.addView(btnStop);
    }

    /**
     * Buttons share the row equally through zero width and weight 1. The primary style fills with
     * the theme primary colour and drops to 70% alpha while pressed; the outlined style draws a 1
     * dp primary stroke and shows a faint grey tint while pressed. Both touch listeners return
     * false so normal click handling still fires.
     */
    private MaterialButton createButton(Context context, String text, boolean isPrimary) {
        MaterialButton button = new MaterialButton(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(8, 0, 8, 0);
        button.setLayoutParams(params);
        button.setText(text);
        button.setCornerRadius(dpToPx(8));
        button.setRippleColor(ColorStateList.valueOf(Color.argb(100, 255, 255, 255)));

        if (isPrimary) {
            int primaryColor = getThemeColor(android.R.attr.colorPrimary);
            button.setBackgroundColor(primaryColor);
            button.setTextColor(Color.WHITE);
            button.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.7f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            });
        } else {
            int primaryColor = getThemeColor(android.R.attr.colorPrimary);
            button.setStrokeColor(ColorStateList.valueOf(primaryColor));
            button.setStrokeWidth(dpToPx(1));
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTextColor(primaryColor);
            button.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(Color.argb(30, 128, 128, 128));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            });
        }
        return button;
    }

    private void setupButtons() {
        btnStart.setOnClickListener(v -> startNoiseDetection());
        btnPause.setOnClickListener(v -> pauseNoiseDetection());
        btnStop.setOnClickListener(v -> stopNoiseDetection());
        // Initial state: only Start is enabled.
        updateButtonStates(false);
    }

    /**
     * Without the permission it only requests it and returns; onRequestPermissionsResult calls
     * back here once it is granted, so the state changes below run only with the permission held.
     */
    private void startNoiseDetection() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSION_REQUEST_RECORD_AUDIO);
            return;
        }

        // The flag must be true before the task is queued, because the task returns at once if it
        // sees false.
        isRecording = true;
        startTime = System.currentTimeMillis();
        progressBar.setVisibility(View.VISIBLE);
        updateButtonStates(true);
        startRecording();
    }

    /**
     * Only clears the flag and hides the bar; the recorder and all readings stay, and the worker
     * releases the microphone when its loop next checks the flag.
     */
    private void pauseNoiseDetection() {
        isRecording = false;
        progressBar.setVisibility(View.GONE);
        updateButtonStates(false);
    }

    /**
     * Unlike pause, stops and releases the recorder directly on the main thread, nulls the field
     * and clears all readings and displays. Exceptions from stop or release are printed and
     * ignored so the UI still resets.
     */
    private void stopNoiseDetection() {
        isRecording = false;
        progressBar.setVisibility(View.GONE);
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioRecord = null;
        }
        updateButtonStates(false);
        resetData();
    }

    /**
     * Start is enabled exactly when Pause and Stop are disabled.
     */
    private void updateButtonStates(boolean recording) {
        btnStart.setEnabled(!recording);
        btnPause.setEnabled(recording);
        btnStop.setEnabled(recording);
    }

    private void startRecording() {
        executorService.execute(() -> {
            // A task queued behind a loop that pause or stop has since ended opens nothing.
            if (!isRecording) return;
            try {
                // Created on the worker thread but stored in the shared field so stop and
                // onDestroy can reach it.
                audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        BUFFER_SIZE
                );

                // If the platform could not initialise the recorder, an error is shown on the main
                // thread and the task ends before any read.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    mainHandler.post(() -> {
                        tvDbValue.setText("初始化失败");
                        progressBar.setVisibility(View.GONE);
                    });
                    return;
                }

                audioRecord.startRecording();
                short[] audioBuffer = new short[BUFFER_SIZE];

                // One read per iteration followed by a one-second sleep gives roughly one reading
                // per second; each value is posted to the main thread, which drops it if the
                // fragment is no longer attached.
                while (isRecording) {
                    int samplesRead = audioRecord.read(audioBuffer, 0, BUFFER_SIZE);
                    if (samplesRead > 0) {
                        double db = calculateRealDecibel(audioBuffer, samplesRead);
                        mainHandler.post(() -> {
                            if (!isAdded()) return;
                            updateUI((float) db);
                        });
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // shutdownNow in onDestroy interrupts the sleeping worker, which ends the
                        // loop here.
                        break;
                    }
                }
                // Pause only ends the loop, so the microphone is freed here; stop may have done so.
                AudioRecord finished = audioRecord;
                if (finished != null) finished.release();
            } catch (Exception e) {
                // Any failure while creating the recorder or reading from it is printed and then
                // shown in the value text.
                e.printStackTrace();
                mainHandler.post(() -> {
                    tvDbValue.setText("检测错误");
                    progressBar.setVisibility(View.GONE);
                });
            }
        });
    }

    /**
     * Takes the root-mean-square amplitude of the read samples, converts it to decibels and
     * clamps. Squares use int arithmetic, and even the largest, 32768², fits. Example: RMS 1 gives
     * 0 + 60 = 60 dB; a full-scale RMS of 32767 gives about 90.3 + 60 = 150, clamped to 120. An
     * RMS of 0 returns 30 directly, since log10(0) is negative infinity.
     */
    private double calculateRealDecibel(short[] audioData, int samplesRead) {
        if (samplesRead <= 0) return MIN_DB;
        double sum = 0;
        for (int i = 0; i < samplesRead; i++) {
            sum += audioData[i] * audioData[i];
        }
        double rms = Math.sqrt(sum / samplesRead);
        if (rms == 0) return MIN_DB;
        double db = 20 * Math.log10(rms) + CALIBRATION_OFFSET;
        return Math.max(MIN_DB, Math.min(MAX_DB, db));
    }


    /**
     * Runs on the main thread for each reading: updates the text and bar (the bar truncates, so
     * 57.8 shows as 57), appends the value and drops the oldest once past 60, then redraws the
     * chart and refreshes the list and status card.
     */
    private void updateUI(float db) {
        tvDbValue.setText(String.format("%.1f dB", db));
        progressDb.setProgress((int) db);
        timeCounter++;
        dbValues.add(db);

        // 只保留最近的数据点（最近60个点）
        if (dbValues.size() > 60) {
            dbValues.remove(0);
        }

        // setData copies the list, so the chart does not see later changes until the next call;
        // invalidate schedules onDraw.
        chartView.setData(dbValues);
        chartView.invalidate();
        updateDataDisplay(db);
        updateStatusCard(db);
    }

    /**
     * Rebuilds the list from scratch each time, newest first, from at most the last 8 readings.
     * The label time is the reading's index in the window times one second: with 5 readings it
     * shows 00:04 down to 00:00, and once the window is full it shows 00:59 down to 00:52.
     */
    private void updateDataDisplay(float db) {
        dataContainer.removeAllViews();
        // 只显示最近的8条数据记录
        int start = Math.max(0, dbValues.size() - 8);
        for (int i = dbValues.size() - 1; i >= start; i--) {
            long currentTime = startTime + (i * 1000L);
            TextView dataText = new MaterialTextView(requireContext());
            dataText.setText(String.format("%s - %.1f dB",
                    formatTime(currentTime - startTime), dbValues.get(i)));
            dataText.setTextSize(14);
            dataText.setTextColor(getThemeColor(android.R.attr.textColorSecondary));
            dataText.setPadding(0, 4, 0, 4);
            dataContainer.addView(dataText);
        }
    }

    /**
     * Whole minutes and leftover seconds, e.g. 125000 ms gives 125 s, that is 2 min 5 s, shown as
     * "02:05"; minutes are not wrapped at 60.
     */
    private String formatTime(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Bands are half-open: below 40 is green, 40 to under 60 yellow, 60 to under 80 orange, and 80
     * and above red, so 59.9 is yellow and 60.0 is orange. The whole card background takes the
     * colour.
     */
    private void updateStatusCard(float db) {
        int color;
        String status;
        if (db < 40) {
            color = Color.GREEN;
            status = "安静环境";
        } else if (db < 60) {
            color = Color.YELLOW;
            status = "正常环境";
        } else if (db < 80) {
            color = Color.rgb(255, 165, 0);
            status = "嘈杂环境";
        } else {
            color = Color.RED;
            status = "噪音环境";
        }

        cardStatus.setCardBackgroundColor(color);
        // 获取状态布局并更新标题
        LinearLayout statusLayout = (LinearLayout) cardStatus.getChildAt(0);
        TextView statusView = (TextView) statusLayout.getChildAt(0);
        statusView.setText("当前环境噪音 - " + status);
    }

    /**
     * Returns every display to its initial state; it leaves the recorder and the flag alone, so
     * callers stop recording first.
     */
    private void resetData() {
        dbValues.clear();
        timeCounter = 0;
        startTime = 0;
        chartView.setData(dbValues);
        chartView.invalidate();
        tvDbValue.setText("0.0 dB");
        progressDb.setProgress(0);
        dataContainer.removeAllViews();
        cardStatus.setCardBackgroundColor(getThemeColor(android.R.attr.colorBackground));
        LinearLayout statusLayout = (LinearLayout) cardStatus.getChildAt(0);
        ((TextView) statusLayout.getChildAt(0)).setText("当前环境噪音");
    }

    /**
     * Resolves one theme attribute from the fragment's context and falls back to black if it does
     * not resolve to a colour; the TypedArray is recycled after use. requireContext throws if the
     * fragment is not attached.
     */
    private int getThemeColor(int attr) {
        int[] attrs = new int[]{attr};
        TypedArray ta = requireContext().obtainStyledAttributes(attrs);
        int color = ta.getColor(0, Color.BLACK);
        ta.recycle();
        return color;
    }

    /**
     * Rounds to the nearest pixel, e.g. 8 dp at density 2.75 gives 22 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Looks up the platform dimension by name and returns 0 when no such resource exists.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Only the first result is checked because exactly one permission is requested; an empty
     * result array, as from a cancelled request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startNoiseDetection();
            } else {
                tvDbValue.setText("需要录音权限");
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the flag, interrupts the worker through shutdownNow, and stops and releases any
     * recorder still held; failures are printed so destruction continues.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isRecording = false;
        if (executorService != null) executorService.shutdownNow();
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plots the readings on a fixed 0..120 dB vertical scale, with points spread evenly across the
     * full width, over a grid and above a translucent area that fills down to the bottom.
     */
    private static class LineChartView extends View {
        // 定义常量
        private static final float MAX_DB = 120f;

        private Paint gridPaint;      // 网格线画笔
        private Paint linePaint;      // 折线画笔
        private Paint textPaint;      // 文字画笔
        private Paint fillPaint;      // 填充区域画笔
        /**
         * Both paths are reused and reset on each draw, so no path is allocated per frame.
         */
        private Path linePath;        // 折线路径
        private Path fillPath;        // 填充区域路径

        // 确保data不为null的初始化
        private List<Float> data = new ArrayList<>();

        public LineChartView(Context context) {
            super(context);
            init();
        }

        private void init() {
            gridPaint = new Paint();
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setStrokeWidth(1);
            gridPaint.setColor(Color.GRAY);
            gridPaint.setAlpha(100);
            gridPaint.setAntiAlias(true);

            textPaint = new Paint();
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextSize(24);
            textPaint.setAntiAlias(true);

            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(4);
            linePaint.setColor(Color.BLUE);
            linePaint.setAntiAlias(true);

            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.argb(100, 0, 0, 255));  // 半透明蓝色
            fillPaint.setAntiAlias(true);

            linePath = new Path();
            fillPath = new Path();
        }

        /**
         * Takes a copy, so the caller's list can change without affecting what is drawn until the
         * next call.
         */
        public void setData(List<Float> data) {
            this.data = new ArrayList<>(data);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();

            // The grid is drawn first so the fill, line and labels appear above it.
            drawGrid(canvas, width, height);

            // 如果没有数据，显示提示文本
            if (data.isEmpty()) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("暂无数据", width / 2f, height / 2f, textPaint);
                return;
            }

            // 计算折线点
            float maxDb = MAX_DB;
            linePath.reset();
            fillPath.reset();
            // Points span the full width: 60 readings on a 590 px view give a step of 590/59 = 10
            // px. The divisor is at least 1, so a single reading sits at x = 0 instead of causing
            // a division by zero.
            float xStep = width / (float) Math.max(data.size() - 1, 1);

            // 创建折线和填充区域
            for (int i = 0; i < data.size(); i++) {
                float x = i * xStep;
                float db = data.get(i);
                // Example: 60 dB in a 300 px view gives y = 300 − 60/120·300 = 150, the vertical
                // middle.
                float y = height - (db / maxDb * height);

                // The fill path begins on the bottom edge below the first point and later returns
                // to the bottom below the last, so closing it outlines the area under the line.
                if (i == 0) {
                    linePath.moveTo(x, y);
                    fillPath.moveTo(x, height);  // 填充区域从底部开始
                    fillPath.lineTo(x, y);
                } else {
                    linePath.lineTo(x, y);
                    fillPath.lineTo(x, y);
                }
            }

            // 闭合填充区域路径
            if (!data.isEmpty()) {
                float lastX = (data.size() - 1) * xStep;
                fillPath.lineTo(lastX, height);
                fillPath.close();
            }

            // 先绘制填充区域
            canvas.drawPath(fillPath, fillPaint);
            // 再绘制折线
            canvas.drawPath(linePath, linePaint);

            // 绘制数据点和分贝数值
            for (int i = 0; i < data.size(); i++) {
                // Recomputes the same coordinates as the path loop; dots use the stroked line
                // paint, so they appear as rings in the line colour, drawn after the line so they
                // sit on top.
                float x = i * xStep;
                float db = data.get(i);
                float y = height - (db / maxDb * height);

                // 每5个点显示一个数值，避免过于拥挤
                if (i % 5 == 0) {
                    // 绘制数据点
                    canvas.drawCircle(x, y, 6, linePaint);
                    // 显示分贝数值
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(String.format("%.0f", db), x, y - 20, textPaint);
                }
            }
        }

        /**
         * Three horizontal lines at a quarter, half and three quarters of the height carry the
         * labels 90, 60 and 30 dB, which agrees with the data scale: 90 dB plots 1 − 90/120 = one
         * quarter down. Vertical lines mark every tenth reading with its 1-based position (1, 11,
         * 21, …) and use the same step as onDraw.
         */
        private void drawGrid(Canvas canvas, int width, int height) {
            // 绘制水平网格线
            for (int i = 1; i <= 3; i++) {
                float y = (height * i) / 4f;
                canvas.drawLine(0, y, width, y, gridPaint);
                canvas.drawText(String.format("%.0f dB", MAX_DB - (i * 30)), 10, y - 5, textPaint);
            }

            // 绘制垂直网格线
            if (!data.isEmpty()) {
                float xStep = width / (float) Math.max(data.size() - 1, 1);
                for (int i = 0; i < data.size(); i += 10) {
                    float x = i * xStep;
                    canvas.drawLine(x, 0, x, height, gridPaint);
                    canvas.drawText(String.valueOf(i + 1), x, height - 10, textPaint);
                }
            }
        }
    }
}
