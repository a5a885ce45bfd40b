/*
 * Shows a dialog asking for a segment length, checks it against the first file's duration with
 * FFprobe, and then cuts every listed audio file into pieces of that length with FFmpeg. Results
 * are logged in a progress dialog. Work runs as a chain of asynchronous callbacks: each file, and
 * each segment within it, starts only after the previous one has reported back. FFmpegKit
 * callbacks are posted to the main-thread handler before they touch views. Verified output paths
 * and counters build up in shared fields until the user confirms completion. The state is then
 * reset, and the listener receives the paths if any segment succeeded.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioSplitDialog {

    private final Context context;
    private final List<String> audioPaths;
    /**
     * FFmpegKit and FFprobeKit report on their own threads, so view updates and most chain steps
     * are posted through this handler to run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OnSplitCompleteListener completeListener;
    private AlertDialog progressDialog;
    private TextView progressTvLog;
    private ScrollView progressScroll;

    /**
     * Absolute paths of verified segments from all files, in file order and then segment order.
     * This is the list handed to the listener.
     */
    private final List<String> successPaths = new ArrayList<>();
    /**
     * Incremented once per file, whether the file was skipped, failed or fully split.
     */
    private final AtomicInteger completedCount = new AtomicInteger(0);
    private final AtomicInteger successCount = new AtomicInteger(0);
    /**
     * Grows by the same amount as successCount at the end of each file.
     */
    private final AtomicInteger totalGeneratedSegments = new AtomicInteger(0);

    /**
     * Defaults to 10 and is replaced only by input that passed the 1 to 3600 range check.
     */
    private int splitDurationSeconds = 10;
    /**
     * Blocks show() from opening a second session. It is cleared on cancel, on an empty path list,
     * on an unreadable first file, and by resetState.
     */
    private boolean isProcessing = false;
    /**
     * Keeps startSplitProcess from running twice for one session.
     */
    private boolean isSplitStarted = false;

    public interface OnSplitCompleteListener {
        void onSplitComplete(List<String> successPaths);
    }

    public AudioSplitDialog(Context context, List<String> audioPaths) {
        this.context = context;
        this.audioPaths = audioPaths;
    }

    public void setOnSplitCompleteListener(OnSplitCompleteListener listener) {
        this.completeListener = listener;
    }

    public void show() {
        if (isProcessing) {
            Toast.makeText(context, "正在处理中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }

        isProcessing = true;
        showSplitConfigDialog();
    }

    private void showSplitConfigDialog() {
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_audio_split, null);

        TextInputLayout tilDuration = dialogView.findViewById(R.id.tilDuration);
        TextInputEditText etDuration = dialogView.findViewById(R.id.etDuration);

        // Prefills the field with the last accepted value, so a reopened dialog shows the previous
        // choice.
        etDuration.setText(String.valueOf(splitDurationSeconds));

        etDuration.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only clears the error once text is present. Validation itself happens on the
                // start button.
                if (!TextUtils.isEmpty(s)) {
                    tilDuration.setError(null);
                }
            }
            @Override
            public void afterTextChanged(android.text.Editable s) {}
        });

        AlertDialog configDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("音频分割")
                .setView(dialogView)
                .setPositiveButton("开始分割", null)
                .setNegativeButton("取消", (d, w) -> isProcessing = false)
                .setCancelable(false)
                .create();

        configDialog.show();

        // Buttons exist only after show(). Replacing the positive click handler here keeps the
        // dialog open when input is invalid, because the builder's default handler would dismiss
        // it.
        Button btnOk = configDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnOk.setOnClickListener(v -> {
            String durationStr = etDuration.getText() != null ?
                    etDuration.getText().toString().trim() : "";

            if (TextUtils.isEmpty(durationStr)) {
                tilDuration.setError("请输入分割时长");
                return;
            }

            try {
                // Non-numeric text, or a number beyond int range such as "99999999999", ends in
                // the NumberFormatException branch.
                int duration = Integer.parseInt(durationStr);
                if (duration < 1) {
                    tilDuration.setError("时长至少为1秒");
                    return;
                }
                if (duration > 3600) {
                    tilDuration.setError("时长不能超过3600秒");
                    return;
                }

                splitDurationSeconds = duration;
                // The config dialog stays open until the first file's probe confirms the length
                // fits.
                checkFirstFileDuration(configDialog);

            } catch (NumberFormatException e) {
                tilDuration.setError("请输入有效的数字");
            }
        });
    }

    private void checkFirstFileDuration(AlertDialog configDialog) {
        // With nothing to split, the session ends silently and the config dialog stays on screen.
        if (audioPaths.isEmpty()) {
            isProcessing = false;
            return;
        }

        String firstFilePath = audioPaths.get(0);
        // Only the first path is checked here. Every other file is checked again in
        // processFileSequentially and skipped there if too short.
        getAudioDuration(firstFilePath, totalDuration -> {
            // This callback runs on FFprobeKit's thread, so the dialogs below are posted to the
            // main thread.
            if (totalDuration <= 0) {
                mainHandler.post(() -> {
                    new MaterialAlertDialogBuilder(context)
                            .setTitle("提示")
                            .setMessage("无法读取音频时长，请检查文件是否有效")
                            .setPositiveButton("确定", null)
                            .show();
                    isProcessing = false;
                });
                return;
            }

            mainHandler.post(() -> {
                // Compares against the truncated total. With a 10-second split and a 10.8-second
                // file, (int)10.8 is 10, so 10 >= 10 rejects it. The dialog stays open for another
                // value.
                if (splitDurationSeconds >= (int)totalDuration) {
                    new MaterialAlertDialogBuilder(context)
                            .setTitle("分割时长无效")
                            .setMessage("分割时长（" + splitDurationSeconds + "秒）不能大于或等于音频总时长（" +
                                   formatDuration((int)totalDuration) + "）\n\n请重新输入")
                            .setPositiveButton("确定", null)
                            .show();
                } else {
                    configDialog.dismiss();
                    startSplitProcess();
                }
            });
        });
    }

    private void getAudioDuration(String filePath, DurationCallback callback) {
        // Asks ffprobe for the container duration printed as a bare number with no key or section
        // wrapper.
        String cmd = String.format("-v error -show_entries format=duration -of default=noprint_wrappers=1:nokey=1 \"%s\"", filePath);

        FFprobeKit.executeAsync(cmd, session -> {
            String duration = session.getOutput();
            // Zero stands for "unknown". A null output or an unparsable value leaves it at 0,
            // which the caller treats as invalid.
            double durationValue = 0;
            if (duration != null) {
                try {
                    durationValue = Double.parseDouble(duration.trim());
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            // Unlike getAudioInfo, the result is delivered on FFprobeKit's thread, not posted.
            callback.onDurationReady(durationValue);
        });
    }

    private void startSplitProcess() {
        if (isSplitStarted) return;
        isSplitStarted = true;

        showProgressDialog();
        appendLog("开始音频分割处理");
        appendLog("待处理文件: " + audioPaths.size() + " 个");
        appendLog("每段时长: " + formatDuration(splitDurationSeconds));
        appendLog("");

        // The output directory is created if it does not exist. All segments go into this one
        // directory.
        String projectDirPath = GetProjectCatalogue.getProjectDirectory();
        File projectDir = new File(projectDirPath);
        if (!projectDir.exists()) {
            projectDir.mkdirs();
        }

        appendLog("输出目录: " + projectDirPath);
        appendLog("--------------------------------");

        processFileSequentially(0, projectDir);
    }

    /**
     * Each call handles one file and recurses to index + 1 only from that file's completion
     * callback, so files run strictly one after another. An index past the end produces the
     * summary.
     */
    private void processFileSequentially(int index, File outputDir) {
        if (index >= audioPaths.size()) {
            onAllFilesComplete();
            return;
        }

        String inputPath = audioPaths.get(index);
        appendLog("");
        appendLog("[文件 " + (index + 1) + "/" + audioPaths.size() + "]");

        getAudioInfo(inputPath, (duration, sampleRate) -> {
            // A file whose stream duration cannot be read is counted as completed and skipped; the
            // remaining files still run.
            if (duration <= 0) {
                appendLog("  错误: 无法读取音频信息，跳过");
                completedCount.incrementAndGet();
                processFileSequentially(index + 1, outputDir);
                return;
            }

            // Same truncation rule as the first-file check, applied per file. Files too short for
            // one cut are skipped rather than failed.
            if (splitDurationSeconds >= (int)duration) {
                appendLog("  跳过: 分割时长(" + splitDurationSeconds + "秒) >= 总时长(" + formatDuration((int)duration) + ")");
                completedCount.incrementAndGet();
                processFileSequentially(index + 1, outputDir);
                return;
            }

            appendLog("  时长: " + formatDuration((int)duration));
            appendLog("  采样率: " + sampleRate + "Hz");

            // Floating-point division rounded up. For a 25.4-second file with 10-second pieces,
            // ceil(2.54) gives 3 segments: 0–10, 10–20 and 20–25.4.
            int totalSegments = (int) Math.ceil(duration / splitDurationSeconds);
            appendLog("  预计分割: " + totalSegments + " 段");

            // A fresh list per file collects that file's verified outputs until the segment
            // recursion reaches its base case.
            splitFileSegments(inputPath, outputDir, duration, totalSegments, 0, new ArrayList<>(), () -> {
                completedCount.incrementAndGet();
                processFileSequentially(index + 1, outputDir);
            });
        });
    }

    private void getAudioInfo(String filePath, AudioInfoCallback callback) {
        // Reads the first audio stream's duration and sample_rate as key=value lines, instead of
        // the container duration used for the first-file check.
        String cmd = String.format(
                "-v error -select_streams a:0 -show_entries stream=duration,sample_rate -of default=noprint_wrappers=1 \"%s\"",
                filePath);

        FFprobeKit.executeAsync(cmd, session -> {
            String output = session.getOutput();
            double duration = 0;
            int sampleRate = 0;

            if (output != null) {
                String[] lines = output.split("\n");
                for (String line : lines) {
                    if (line.startsWith("duration=")) {
                        try {
                            // The offsets 9 and 12 are the lengths of the "duration=" and
                            // "sample_rate=" prefixes.
                            duration = Double.parseDouble(line.substring(9).trim());
                        } catch (NumberFormatException ignored) {}
                    } else if (line.startsWith("sample_rate=")) {
                        try {
                            sampleRate = Integer.parseInt(line.substring(12).trim());
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }

            double finalDuration = duration;
            // Falls back to 44100 when the rate is missing or unparsable. The value is only
            // written to the log.
            int finalSampleRate = sampleRate > 0 ? sampleRate : 44100;
            // Posted, so processFileSequentially continues on the main thread.
            mainHandler.post(() -> callback.onInfoReady(finalDuration, finalSampleRate));
        });
    }

    private void splitFileSegments(String inputPath, File outputDir,
                                    double totalDuration, int totalSegments,
                                    int currentSegment, List<String> generatedFiles,
                                    Runnable onComplete) {
        // Base case: adds the file's successful segments to the shared counters and paths, then
        // onComplete moves on to the next file.
        if (currentSegment >= totalSegments) {
            int successInFile = generatedFiles.size();
            successCount.addAndGet(successInFile);
            totalGeneratedSegments.addAndGet(successInFile);

            if (successInFile > 0) {
                successPaths.addAll(generatedFiles);
                appendLog("  完成: 成功生成 " + successInFile + " 个片段");
            }

            onComplete.run();
            return;
        }

        File inputFile = new File(inputPath);
        String originalName = inputFile.getName();
        // For "song.mp3" this gives "song" and ".mp3". For ".hidden", where the dot is at index 0,
        // the whole name is the base and the extension is empty. For "a." the base is "a" and the
        // extension is empty.
        String baseName = originalName.lastIndexOf('.') > 0
                ? originalName.substring(0, originalName.lastIndexOf('.'))
                : originalName;
        String ext = originalName.lastIndexOf('.') > 0 && originalName.lastIndexOf('.') < originalName.length() - 1
                ? originalName.substring(originalName.lastIndexOf('.'))
                : "";

        // The int product is widened to double. Segment index 2 with 10-second pieces starts at
        // 20.0, and the last piece takes only the remainder, such as 25.4 − 20 = 5.4.
        double startTime = currentSegment * splitDurationSeconds;
        double remainingTime = totalDuration - startTime;
        double segmentDuration = Math.min(splitDurationSeconds, remainingTime);

        // A second-resolution timestamp plus the first 8 characters of a random UUID keep names
        // distinct even for segments cut within the same second. %03d renders segment 1 as p001.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        String newName = String.format("%s_音频分割_%s_%s_p%03d%s",
                baseName, timestamp, uuid,
                currentSegment + 1, ext);
        File outputFile = new File(outputDir, newName);

        // ffmpeg expects '.' as decimal separator regardless of device locale
        String cmd = String.format(Locale.US,
                "-y -ss %.3f -i \"%s\" -t %.3f -c copy -avoid_negative_ts make_zero \"%s\"",
                startTime, inputPath, segmentDuration, outputFile.getAbsolutePath());

        appendLog(String.format("  片段 %d/%d: %.1fs-%.1fs",
                currentSegment + 1, totalSegments, startTime, startTime + segmentDuration));

        // -ss before -i seeks the input, -t caps the output length, -c copy copies streams without
        // re-encoding, and make_zero shifts output timestamps to start at zero.
        FFmpegKit.executeAsync(cmd, session -> {
            ReturnCode returnCode = session.getReturnCode();
            // A success code alone is not enough. The file must exist, be over 1024 bytes and pass
            // an ffprobe check; empty files go to ZeroKBFileHandler and small ones are deleted
            // directly.
            if (ReturnCode.isSuccess(returnCode)) {
                if (outputFile.exists()) {
                    if (outputFile.length() == 0) {
                        appendLog("    失败: 生成0KB文件");
                        ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outputFile, null);
                    } else if (outputFile.length() > 1024) {
                        // The verify callback already runs on the main thread and advances the
                        // chain itself. The return skips the shared post below so the next segment
                        // is not started twice.
                        verifyOutputFile(outputFile, valid -> {
                            if (valid) {
                                generatedFiles.add(outputFile.getAbsolutePath());
                                Notice.notifyNewAudio(context, outputFile);
                                appendLog("    成功");
                            } else {
                                appendLog("    失败: 文件验证失败");
                                ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outputFile, null);
                            }
                            splitFileSegments(inputPath, outputDir, totalDuration, totalSegments,
                                    currentSegment + 1, generatedFiles, onComplete);
                        });
                        return;
                    } else {
                        appendLog("    失败: 文件过小(" + outputFile.length() + " bytes)");
                        outputFile.delete();
                    }
                } else {
                    appendLog("    失败: 文件未生成");
                }
            } else {
                // On failure the whole FFmpeg session output is logged.
                String output = session.getOutput() != null ? session.getOutput() : "未知错误";
                appendLog("    失败: " + output);
                if (outputFile.exists()) {
                    ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outputFile, null);
                }
            }

            // Every non-verify outcome joins here, so a failed segment never stops the remaining
            // segments or files.
            mainHandler.post(() -> splitFileSegments(inputPath, outputDir, totalDuration, totalSegments,
                    currentSegment + 1, generatedFiles, onComplete));
        }, null, null);
    }

    /**
     * Validity depends only on ffprobe's return code; the printed duration is ignored.
     */
    private void verifyOutputFile(File file, VerifyCallback callback) {
        String cmd = String.format("-v error -show_entries format=duration \"%s\"", file.getAbsolutePath());

        FFprobeKit.executeAsync(cmd, session -> {
            ReturnCode returnCode = session.getReturnCode();
            boolean isValid = ReturnCode.isSuccess(returnCode);
            mainHandler.post(() -> callback.onVerified(isValid));
        });
    }

    /**
     * After the last file, logs totals and scans the whole project directory for empty files,
     * which can include files left by other runs.
     */
    private void onAllFilesComplete() {
        appendLog("");
        appendLog("--------------------------------");
        appendLog("处理完成");
        appendLog("成功: " + successCount.get() + " 个片段");

        String projectDirPath = GetProjectCatalogue.getProjectDirectory();
        File projectDir = new File(projectDirPath);
        List<File> zeroKbFiles = ZeroKBFileHandler.scanZeroKBFiles(projectDir);
        if (!zeroKbFiles.isEmpty()) {
            appendLog("扫描到 " + zeroKbFiles.size() + " 个0KB文件，正在清理...");
            ZeroKBFileHandler.batchCheckAndDeleteZeroKBFiles(context, zeroKbFiles,
                    new ZeroKBFileHandler.LogZeroKBFileListener("AudioSplit"));
        }

        // Turns the inert "please wait" button into a working confirm button.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setTitle("音频分割完成");
            Button btnOk = progressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnOk.setText("确定");
            progressDialog.setCancelable(true);
            btnOk.setOnClickListener(v -> {
                progressDialog.dismiss();
                // State is reset before the listener runs. The listener fires only after the tap,
                // and only when at least one segment succeeded.
                resetState();
                if (completeListener != null && !successPaths.isEmpty()) {
                    completeListener.onSplitComplete(successPaths);
                }
            });
        }
    }

    /**
     * The log view is built in code, and any progress dialog still showing is dismissed first.
     */
    private void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressTvLog = new TextView(context);
        progressTvLog.setTextIsSelectable(true);
        progressTvLog.setPadding(40, 24, 40, 24);
        progressTvLog.setTextSize(13);
        progressTvLog.setLineSpacing(0, 1.2f);

        progressScroll = new ScrollView(context);
        progressScroll.addView(progressTvLog);

        progressDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("音频分割中...")
                .setView(progressScroll)
                .setCancelable(false)
                .setPositiveButton("请稍候", null)
                .show();

        progressDialog.setCanceledOnTouchOutside(false);
        // A no-op handler stops the button from dismissing the dialog while splitting runs.
        // onAllFilesComplete installs the real handler later.
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { });
    }

    /**
     * Safe to call from any thread because the append is posted. After each line, the view scrolls
     * to the bottom so the newest entry stays visible.
     */
    private void appendLog(String line) {
        mainHandler.post(() -> {
            if (progressTvLog != null) {
                progressTvLog.append(line + "\n");
                if (progressScroll != null) {
                    progressScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        });
    }

    /**
     * 45 gives "45秒", 120 gives "2分钟", 125 gives "2分5秒", and 3725 gives "1小时2分". Seconds are
     * dropped once the value reaches an hour.
     */
    private String formatDuration(int seconds) {
        if (seconds < 60) {
            return seconds + "秒";
        } else if (seconds < 3600) {
            int min = seconds / 60;
            int sec = seconds % 60;
            return sec == 0 ? min + "分钟" : min + "分" + sec + "秒";
        } else {
            int hour = seconds / 3600;
            int min = (seconds % 3600) / 60;
            return min == 0 ? hour + "小时" : hour + "小时" + min + "分";
        }
    }

    private interface DurationCallback {
        void onDurationReady(double duration);
    }

    private interface AudioInfoCallback {
        void onInfoReady(double duration, int sampleRate);
    }

    private interface VerifyCallback {
        void onVerified(boolean valid);
    }

    /**
     * Clears the flags and counters so show() can start a new session, and drops the dismissed
     * progress dialog.
     */
    private void resetState() {
        isProcessing = false;
        isSplitStarted = false;
        completedCount.set(0);
        successCount.set(0);
        totalGeneratedSegments.set(0);
        progressDialog = null;
    }
}
