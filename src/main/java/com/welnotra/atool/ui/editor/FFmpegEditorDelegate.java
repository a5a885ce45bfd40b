/*
 * Backs an editor screen that stores user-written FFmpeg argument strings and runs them. Commands
 * persist as one JSON array string in private SharedPreferences, and adding one reads the whole
 * list, appends to it and writes it back. Running a command switches the screen from its default
 * view to a read-only monospaced log editor, streams FFmpegKit's log lines into it and reports the
 * outcome. Each update from FFmpegKit's threads goes through post, which drops the work once
 * destroy has been called. The log can be toggled between wrapped and unwrapped, and saved as a
 * UTF-8 text file in the project directory.
 */
package com.welnotra.atool.ui.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import io.github.rosemoe.sora.text.Content;
import io.github.rosemoe.sora.widget.CodeEditor;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * CustomActivity 的指令与日志：保存的指令列表（SharedPreferences，JSON 数组），新增指令，
 * 通过 FFmpegKit 执行指令并把日志写进 CodeEditor，日志保存到工程目录。
 */
public class FFmpegEditorDelegate {
    private static final String TAG = "FFmpegEditorDelegate";
    private static final String PREFS_NAME = "ffmpeg_cmd_prefs";
    private static final String CMD_KEY = "commands";

    private final AppCompatActivity activity;
    private final CodeEditor logEditor;
    private final View loadingOverlay;
    private final View defaultView;
    private final View logView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once by destroy; each posted action checks it before touching views.
     */
    private volatile boolean destroyed = false;

    public FFmpegEditorDelegate(AppCompatActivity activity, CodeEditor logEditor, View loadingOverlay,
                                View defaultView, View logView) {
        this.activity = activity;
        this.logEditor = logEditor;
        this.loadingOverlay = loadingOverlay;
        this.defaultView = defaultView;
        this.logView = logView;
        // The log pane is output only, and wrapping starts off until toggleWordWrap flips it.
        logEditor.setEditable(false);
        logEditor.setTypefaceText(Typeface.MONOSPACE);
        logEditor.setWordwrap(false);
    }

    /* ---------- 指令存取 ---------- */

    /** 读取保存的指令，返回可修改的列表。 */
    public List<String> loadCmd() {
        List<String> commands = new ArrayList<>();
        try {
            // A missing key reads as an empty array; a malformed value is logged, and whatever was
            // read before the error is returned, possibly nothing.
            JSONArray array = new JSONArray(prefs().getString(CMD_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                commands.add(array.getString(i));
            }
        } catch (JSONException e) {
            Log.w(TAG, "读取指令失败", e);
        }
        return commands;
    }

    public void saveCmd(List<String> commands) {
        // Replaces the stored array as a whole; apply writes to disk asynchronously, but the
        // in-memory preferences already hold the new value for the next loadCmd.
        prefs().edit().putString(CMD_KEY, new JSONArray(commands).toString()).apply();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 新增指令：保存，或保存并执行。 */
    public void showAddDialog() {
        View dialogView = View.inflate(activity, R.layout.dialog_ffmpeg_input, null);
        TextInputEditText editText = dialogView.findViewById(R.id.etCommand);

        new MaterialAlertDialogBuilder(activity)
                .setTitle("新增指令")
                .setView(dialogView)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> {
                    // Trimmed text is stored, with no duplicate check, so the same command can be
                    // saved twice.
                    if (addCmd(editText.getText().toString().trim())) {
                        toast("指令已保存");
                    }
                })
                .setNeutralButton("保存并执行", (dialog, which) -> {
                    String command = editText.getText().toString().trim();
                    // Runs only when saving succeeded, so an empty command is neither stored nor
                    // executed.
                    if (addCmd(command)) {
                        exec(command);
                    }
                })
                .show();
    }

    private boolean addCmd(String command) {
        if (command.isEmpty()) {
            toast("指令不能为空");
            return false;
        }
        List<String> commands = loadCmd();
        commands.add(command);
        saveCmd(commands);
        return true;
    }

    /* ---------- 执行 ---------- */

    /** 执行 ffmpeg 之后的参数，日志实时写入日志区。 */
    public void exec(String ffmpegCmd) {
        defaultView.setVisibility(View.GONE);
        logView.setVisibility(View.VISIBLE);
        loadingOverlay.setVisibility(View.VISIBLE);
        // The echoed command and a blank line start the log, and appendLog adds everything else
        // after them; the overlay stays up until the completion callback hides it.
        logEditor.setText("ffmpeg " + ffmpegCmd + "\n\n");
        // Wall-clock start time, captured by the completion callback to report the elapsed
        // milliseconds.
        long start = System.currentTimeMillis();

        // Both callbacks arrive off the main thread, so each UI change is posted; the trailing
        // null means no statistics callback.
        FFmpegKit.executeAsync(ffmpegCmd, session -> post(() -> {
            loadingOverlay.setVisibility(View.GONE);
            ReturnCode returnCode = session.getReturnCode();
            if (ReturnCode.isSuccess(returnCode)) {
                appendLog("\n执行成功，耗时 " + (System.currentTimeMillis() - start) + " ms\n");
                toast("执行成功");
            } else {
                if (session.getFailStackTrace() != null) appendLog(session.getFailStackTrace());
                // The return code can be null, and then only the failure text is printed.
                appendLog("\n执行失败" + (returnCode != null ? "，返回码: " + returnCode.getValue() : "") + "\n");
                toast("执行失败");
            }
        }), log -> {
            String message = log.getMessage();
            // Each message is made to end in a newline so it lands on its own line.
            post(() -> appendLog(message.endsWith("\n") ? message : message + "\n"));
        }, null);
    }

    private void appendLog(String text) {
        Content content = logEditor.getText();
        // Inserts at the last column of the last line, which is the document end; for the text
        // "ffmpeg -y\n\n" there are three lines, so line is 2 and the column is 0.
        int line = content.getLineCount() - 1;
        content.insert(line, content.getColumnCount(line), text);
    }

    private void post(Runnable action) {
        mainHandler.post(() -> {
            // Actions queued before destroy that run after it are skipped.
            if (!destroyed) action.run();
        });
    }

    /* ---------- 日志区按钮 ---------- */

    public void toggleWordWrap() {
        boolean wrap = !logEditor.isWordwrap();
        logEditor.setWordwrap(wrap);
        toast(wrap ? "已启用自动换行" : "已禁用自动换行");
    }

    /** 把日志区内容保存为工程目录下的文本文件。 */
    public void saveLogToFile() {
        String log = logEditor.getText().toString();
        // A log of only whitespace counts as empty.
        if (log.trim().isEmpty()) {
            toast("日志为空");
            return;
        }
        if (!GetProjectCatalogue.ensureProjectDirectoryExists()) {
            toast("创建输出目录失败");
            return;
        }
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File file = new File(GetProjectCatalogue.getProjectDirectory(), "FFmpeg日志_" + ts + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(log.getBytes(StandardCharsets.UTF_8));
            toast("日志已保存: " + file.getAbsolutePath());
        } catch (IOException e) {
            toast("日志保存失败: " + e.getMessage());
        }
    }

    /** 活动销毁后不再更新界面，并释放编辑器。 */
    public void destroy() {
        destroyed = true;
        // The flag is set first, then queued work is dropped and the editor released; anything
        // posted later is still stopped by the flag.
        mainHandler.removeCallbacksAndMessages(null);
        logEditor.release();
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
