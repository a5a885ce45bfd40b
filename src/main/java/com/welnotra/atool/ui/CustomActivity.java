/*
 * An activity that manages a saved list of command strings and shows a log/text panel. Button
 * handling happens here, while loading, saving, adding and running commands are delegated to
 * FFmpegEditorDelegate. A Material dialog lists the saved commands through a RecyclerView adapter:
 * tapping an item opens an edit dialog, and long-pressing it deletes the item after confirmation.
 * The saved theme is applied before the activity's views are created.
 */
package com.welnotra.atool.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.Preferences.PreferencesDialogFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.editor.FFmpegEditorDelegate;

import io.github.rosemoe.sora.widget.CodeEditor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class CustomActivity extends AppCompatActivity {
    /**
     * The preference file and key under which the chosen theme name is stored.
     */
    private static final String PREFS_NAME = "theme_prefs";
    private static final String THEME_KEY = "current_theme";
    private static final String DEFAULT_THEME = "Indigo"; // 默认主题

    private FFmpegEditorDelegate delegate;
    /**
     * Kept as a field so the adapter's callbacks and onDestroy can dismiss the list dialog.
     */
    private AlertDialog commandListDialog;

    /**
     * Only one of these two panels is visible at a time; the close, help and delegate actions swap
     * them.
     */
    private View defaultView, logView;
    private CodeEditor logEditor;
    private ImageButton btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme only affects views inflated afterwards, so it must run before super.onCreate
        // and setContentView.
        applySavedTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom);

        /* ---------- 视图引用 ---------- */
        defaultView = findViewById(R.id.defaultView);
        logView = findViewById(R.id.logView);

        logEditor = findViewById(R.id.tvLog);
        btnHelp = findViewById(R.id.btnHelp);

        /* ---------- 初始状态 ---------- */
        defaultView.setVisibility(View.VISIBLE);
        // The delegate created next receives the log editor, loading overlay and both panels, so
        // it can switch between them and write output.
        logView.setVisibility(View.GONE);

        /* ---------- Delegate ---------- */
        delegate = new FFmpegEditorDelegate(this, logEditor,
                findViewById(R.id.loadingOverlay), defaultView, logView);

        /* ---------- 绑定按钮 ---------- */
        findViewById(R.id.btnAddDefault).setOnClickListener(v -> showMDDialog());
        btnHelp.setOnClickListener(v -> showVersionInfo());
        // Closing the log returns to the default panel without clearing the editor text.
        findViewById(R.id.btnCloseLog).setOnClickListener(v -> {
            defaultView.setVisibility(View.VISIBLE);
            logView.setVisibility(View.GONE);
        });
        // Word wrap and saving apply to the log editor that was handed to the delegate.
        findViewById(R.id.btnToggleWrap).setOnClickListener(v -> delegate.toggleWordWrap());
        findViewById(R.id.btnSaveLog).setOnClickListener(v -> delegate.saveLogToFile());
    }

    /* 显示指令列表，列表为空时直接新增 */
    public void showMDDialog() {
        // The list returned here becomes the adapter's backing list, so deletions edit it in place
        // before it is saved.
        List<String> commandList = delegate.loadCmd();
        // With no saved commands, there is nothing to list, so the add dialog opens directly.
        if (commandList.isEmpty()) {
            // 数据为空时直接显示添加对话框
            delegate.showAddDialog();
            return;
        }

        // The dialog body is inflated without a parent because the dialog supplies its own
        // container.
        View dialogView = View.inflate(this, R.layout.dialog_command_list, null);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        CommandAdapter commandAdapter = new CommandAdapter(commandList);
        recyclerView.setAdapter(commandAdapter);

        /* 用 MDC 对话框显示列表 */
        commandListDialog = new MaterialAlertDialogBuilder(this)
                .setTitle("选择指令")
                .setView(dialogView)
                .setNeutralButton("新增", (d, w) -> delegate.showAddDialog())
                .setNegativeButton("取消", null)
                .create();
        // The reference is kept so that picking an item, deleting the last item, or destroying the
        // activity can close the dialog.
        commandListDialog.show();
    }

    private void showVersionInfo() {
        try {
            // Every line of the asset is read and rejoined with "\n" before being shown in the log
            // editor.
            final InputStream inputStream = getAssets().open("welnotra_version.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            reader.close();

            // Text is shown only after the log panel is made visible.
            defaultView.setVisibility(View.GONE);
            logView.setVisibility(View.VISIBLE);
            logEditor.setText(content.toString());
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure, the log panel still opens and shows the exception message.
            defaultView.setVisibility(View.GONE);
            logView.setVisibility(View.VISIBLE);
            logEditor.setText("无法读取版本信息: " + e.getMessage());
        }
    }

    /* ---------------- 私有：应用主题 ---------------- */
    private void applySavedTheme() {
        // 1. 读用户存的主题名
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // If no theme name has been saved, DEFAULT_THEME is used; a name missing from THEME_MAP
        // falls back to the Indigo style.
        String themeName = prefs.getString(THEME_KEY, DEFAULT_THEME);

        // 2. 使用 THEME_MAP 获取主题资源ID
        int themeResId = PreferencesDialogFragment.THEME_MAP.getOrDefault(
                themeName,
                R.style.AppTheme_Indigo
        );
        // 3. 在 super.onCreate 之前应用
        setTheme(themeResId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate is released when the activity goes away.
        if (delegate != null) delegate.destroy();
        // Dismissing the dialog here prevents it from outliving the activity's window.
        if (commandListDialog != null && commandListDialog.isShowing()) {
            commandListDialog.dismiss();
        }
    }

    /* ---------------- RecyclerView Adapter ---------------- */
    private class CommandAdapter extends RecyclerView.Adapter<CommandAdapter.CommandViewHolder> {
        /**
         * This is the same list object passed in by showMDDialog, so remove() here changes what
         * saveCmd persists.
         */
        private List<String> commands;

        public CommandAdapter(List<String> commands) {
            this.commands = commands;
        }

        @Override
        public CommandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the item view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_command, parent, false);
            return new CommandViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CommandViewHolder holder, int position) {
            // Listeners are reattached on each bind, so they always use this holder.
            String command = commands.get(position);
            holder.textView.setText(command);
            
            // 点击进入编辑模式
            holder.itemView.setOnClickListener(v -> {
                // 删除后位置会变化，取当前位置
                int pos = holder.getAdapterPosition();
                // 关闭列表对话框，进入编辑界面
                if (commandListDialog != null && commandListDialog.isShowing()) {
                    commandListDialog.dismiss();
                }
                // The position is read when clicked, not when bound, because earlier deletions
                // shift rows. NO_POSITION means the row is no longer in the adapter.
                if (pos != RecyclerView.NO_POSITION) {
                    // The edit dialog receives the index and the text as they are at click time.
                    showEditDialog(pos, commands.get(pos));
                }
            });
            
            // 长按删除
            holder.itemView.setOnLongClickListener(v -> {
                // Deletion waits for confirmation in a separate dialog; the list dialog stays
                // open.
                new MaterialAlertDialogBuilder(CustomActivity.this)
                    .setTitle("删除指令")
                    .setMessage("确定要删除这条指令吗？")
                    .setPositiveButton("删除", (dialog, which) -> {
                        // The position is read again on confirmation, since the list may have
                        // changed while the dialog was open.
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            // The list is changed first, then the RecyclerView is told which row
                            // was removed, then the shortened list is saved.
                            commands.remove(pos);
                            notifyItemRemoved(pos);
                            delegate.saveCmd(commands);
                            Toast.makeText(CustomActivity.this, "指令已删除", Toast.LENGTH_SHORT).show();
                            
                            // When the last command is removed, the list dialog is closed, since
                            // an empty list has nothing to choose.
                            if (commands.isEmpty()) {
                                if (commandListDialog != null && commandListDialog.isShowing()) {
                                    commandListDialog.dismiss();
                                }
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return commands.size();
        }

        class CommandViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            public CommandViewHolder(View itemView) {
                super(itemView);
                // The row layout must contain tvCommand for bind to set text.
                textView = itemView.findViewById(R.id.tvCommand);
            }
        }
    }
    
    /* ---------------- 显示编辑对话框 ---------------- */
    private void showEditDialog(int position, String originalCommand) {
        // The positive button only saves when the trimmed text is non-empty and has changed, then
        // reopens the list. The neutral button saves any non-empty text and runs it.
        View dialogView = View.inflate(this, R.layout.dialog_ffmpeg_input, null);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.textInputLayout);
        TextInputEditText editText = dialogView.findViewById(R.id.etCommand);
        editText.setText(originalCommand); // 设置原始指令
        
        new MaterialAlertDialogBuilder(this)
                .setTitle("编辑指令")
                .setView(dialogView)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> {
                    // Trimming means text that is only spaces counts as empty and is ignored.
                    String newCommand = editText.getText().toString().trim();
                    if (!newCommand.isEmpty() && !newCommand.equals(originalCommand)) {
                        // 更新命令列表
                        List<String> currentCommands = delegate.loadCmd();
                        // The list is reloaded from the delegate, and the index is checked against
                        // its current size before overwriting.
                        if (position < currentCommands.size()) {
                            currentCommands.set(position, newCommand);
                            delegate.saveCmd(currentCommands);
                            // After saving, showMDDialog rebuilds the list dialog from the stored
                            // commands.
                            Toast.makeText(this, "指令已更新", Toast.LENGTH_SHORT).show();
                            
                            // 重新显示列表
                            showMDDialog();
                        }
                    }
                })
                .setNeutralButton("保存并执行", (dialog, which) -> {
                    // Unlike the positive button, this path saves and runs even if the text is
                    // unchanged.
                    String newCommand = editText.getText().toString().trim();
                    if (!newCommand.isEmpty()) {
                        // 更新命令列表
                        List<String> currentCommands = delegate.loadCmd();
                        // The same bounds check applies; if the index is out of range, nothing is
                        // saved or run.
                        if (position < currentCommands.size()) {
                            currentCommands.set(position, newCommand);
                            delegate.saveCmd(currentCommands);
                            Toast.makeText(this, "指令已更新", Toast.LENGTH_SHORT).show();
                            // 执行指令
                            delegate.exec(newCommand);
                        }
                    }
                })
                .show();
    }
}
