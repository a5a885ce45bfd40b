/*
 * Shows one file from disk as plain text in a code editor, with save, undo, redo, a word-wrap
 * toggle and a rename dialog opened by tapping the title. The file path arrives through the
 * fragment arguments. Read-only mode and a custom title must be set before the view is created,
 * because initViews reads them once to choose which buttons and listeners to wire. The first
 * content change sets isModified and appends " *" to the title, and loading or saving clears both.
 * While changes are unsaved, a back press opens a save, discard or cancel dialog instead of
 * leaving.
 */
package com.welnotra.atool.model;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.R;

import io.github.rosemoe.sora.event.ContentChangeEvent;
import io.github.rosemoe.sora.widget.CodeEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class JsonEditorFragment extends Fragment {
    /**
     * Bundle key shared by newInstance, which writes the path, and onCreate, which reads it back.
     */
    private static final String ARG_FILE_PATH = "file_path";
    
    private CodeEditor codeEditor;
    private TextView tvTitle;
    private ImageButton btnSave;
    private ImageButton btnUndo;
    private ImageButton btnRedo;
    private ImageButton btnWrap;
    private OnBackPressedCallback backPressedCallback;
    
    private File currentFile;
    private boolean isWordWrapEnabled = false;
    private boolean isReadOnly = false;
    private String customTitle = null;
    private boolean isModified = false;  // 文件是否被修改
    /**
     * Holds the text last loaded or saved; the missing-file and read-error paths set it to "{}".
     */
    private String originalContent = ""; // 文件的原始内容
    
    /**
     * The path goes into the arguments Bundle rather than a field, and onCreate turns it into
     * currentFile.
     */
    public static JsonEditorFragment newInstance(String filePath) {
        JsonEditorFragment fragment = new JsonEditorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_PATH, filePath);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Buttons, listeners and editability are chosen in initViews, so this must run before the view
     * exists; calling it later changes only the checks in save, rename, undo, redo and back
     * handling.
     */
    public void setReadOnly(boolean readOnly) {
        this.isReadOnly = readOnly;
    }
    
    public void setCustomTitle(String title) {
        this.customTitle = title;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without arguments currentFile stays null, so loading shows "{}" and save and rename do
        // nothing.
        if (getArguments() != null) {
            String filePath = getArguments().getString(ARG_FILE_PATH);
            currentFile = new File(filePath);
        }
        
        // Enabled from the start, so every back press reaches handleBackPressed until the callback
        // is disabled.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressed();
            }
        };
        // The callback is registered in onViewCreated with the view's lifecycle and intercepts
        // back presses while it is enabled.
    }
    
    // 处理返回事件
    private void handleBackPressed() {
        // 检查文件是否被修改
        if (isModified && !isReadOnly) {
            // 显示提示对话框
            showUnsavedChangesDialog();
        } else {
            // 未修改，直接返回
            backPressedCallback.setEnabled(false);
            // The callback is disabled first so this dispatch goes on to the next handler; left
            // enabled, it would route the press straight back to this method.
            requireActivity().onBackPressed();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_json_editor, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tying the callback to the view lifecycle owner limits it to the time the editor view
        // exists.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressedCallback);
        initViews(view);
    }
    
    private void initViews(View view) {
        tvTitle = view.findViewById(R.id.tv_title);
        btnSave = view.findViewById(R.id.btn_save);
        btnUndo = view.findViewById(R.id.btn_undo);
        btnRedo = view.findViewById(R.id.btn_redo);
        btnWrap = view.findViewById(R.id.btn_wrap);
        codeEditor = view.findViewById(R.id.code_editor);
        
        // 设置标题
        if (customTitle != null) {
            // A custom title takes precedence over the file name; either one gets the read-only
            // suffix when that mode is on.
            String title = customTitle;
            if (isReadOnly) {
                title += " (只读)";
            }
            tvTitle.setText(title);
        } else if (currentFile != null) {
            String title = currentFile.getName();
            if (isReadOnly) {
                title += " (只读)";
            }
            tvTitle.setText(title);
        }
        
        // 如果是只读模式，隐藏相关按钮并设置编辑器样式
        if (isReadOnly) {
            btnSave.setVisibility(View.GONE);
            btnUndo.setVisibility(View.GONE);
            btnRedo.setVisibility(View.GONE);
            // 移除标题的点击事件
            tvTitle.setOnClickListener(null);
            codeEditor.setEditable(false);
            codeEditor.setAlpha(0.8f); // 降低alpha表示只读
        } else {
            // 设置标题点击事件，用于重命名
            tvTitle.setOnClickListener(v -> showRenameDialog());
            
            btnSave.setOnClickListener(v -> saveFile());
            btnUndo.setOnClickListener(v -> undo());
            btnRedo.setOnClickListener(v -> redo());
            
            // 监听内容变化事件
            codeEditor.subscribeEvent(ContentChangeEvent.class, (event, unsubscribe) -> {
                // Only the first change flips the flag and touches the title; later events do
                // nothing until a save or reload sets isModified back to false.
                if (!isModified) {
                    isModified = true;
                    updateTitleWithModifiedFlag();
                }
            });
        }
        
        // 自动换行按钮始终设置点击事件
        btnWrap.setOnClickListener(v -> toggleWordWrap());
        
        // 初始化编辑器
        try {
            // 设置纯文本模式
            codeEditor.setEditorLanguage(null);
            
            // 设置编辑器字体和样式
            codeEditor.setTypefaceText(android.graphics.Typeface.MONOSPACE);
            codeEditor.setWordwrap(false);
            // The wrap setting is applied before the load. The content-change listener is already
            // subscribed, so setText in loadFileContent may raise a change event; isModified and
            // the title's " *" mark are reset afterwards for that reason.
            loadFileContent();
        } catch (Exception e) {
            // A failure during setup or loading is reported as a toast, and initViews goes on to
            // set the wrap button state.
            showToast("编辑器初始化失败: " + e.getMessage());
            e.printStackTrace();
        }
        
        // 更新换行按钮状态
        updateWrapButtonState();
    }
    
    // 更新标题以显示文件已修改状态
    private void updateTitleWithModifiedFlag() {
        String currentTitle = tvTitle.getText().toString();
        // The suffix check keeps the mark from being appended twice, for example when isModified
        // is already true.
        if (isModified && !currentTitle.endsWith(" *")) {
            tvTitle.setText(currentTitle + " *");
        }
    }
    
    // 显示未保存更改提示对话框
    private void showUnsavedChangesDialog() {
        // The neutral button has no listener, so it only closes the dialog, leaving the callback
        // enabled and the edits in place.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("未保存的更改")
                .setMessage("您有未保存的更改，是否要保存？")
                .setPositiveButton("保存", (dialog, which) -> {
                    saveFileAndExit();
                })
                .setNegativeButton("不保存", (dialog, which) -> {
                    // 用户选择不保存，直接返回
                    backPressedCallback.setEnabled(false);
                    requireActivity().onBackPressed();
                })
                .setNeutralButton("取消", null) // 不执行任何操作
                .show();
    }
    
    // 保存文件并退出
    private void saveFileAndExit() {
        if (currentFile != null && !isReadOnly) {
            try {
                String content = codeEditor.getText().toString();
                
                // Blank text is written as "{}"; for example "  \n" trims to empty and becomes
                // "{}".
                if (content == null || content.trim().isEmpty()) {
                    content = "{}";
                }
                
                saveFile(currentFile, content);
                showToast("保存成功");
                
                // 保存后返回
                backPressedCallback.setEnabled(false);
                // Leaving happens only after a successful write; on an exception the toast is
                // shown and the editor stays open.
                requireActivity().onBackPressed();
            } catch (Exception e) {
                showToast("保存失败: " + e.getMessage());
            }
        }
    }
    
    private void showRenameDialog() {
        // Renaming is offered only for a writable file with a known path.
        if (currentFile == null || isReadOnly) return;
        
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle("修改文件名");
        
        // 创建对话框视图
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_rename_file, null);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.inputLayout);
        TextInputEditText etFileName = dialogView.findViewById(R.id.etFileName);
        
        // 设置当前文件名（去除.json后缀）
        String currentName = currentFile.getName();
        if (currentName.endsWith(".json")) {
            // Strips the five characters of ".json", so "data.json" shows as "data".
            currentName = currentName.substring(0, currentName.length() - 5);
        }
        etFileName.setText(currentName);
        // Selects the whole name so typing replaces it.
        etFileName.setSelection(0, etFileName.getText().length());
        
        builder.setView(dialogView);
        
        builder.setPositiveButton("确定", (dialog, which) -> {
            String newFileName = etFileName.getText().toString().trim();
            if (newFileName.isEmpty()) {
                inputLayout.setError("文件名不能为空");
                return;
            }
            
            // 确保文件名以.json结尾
            if (!newFileName.endsWith(".json")) {
                newFileName += ".json";
            }
            
            renameFile(newFileName);
        });
        
        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });
        
        builder.show();
    }
    
    private void renameFile(String newFileName) {
        if (currentFile == null || isReadOnly) return;
        
        try {
            // 获取文件目录
            File newFile = new File(currentFile.getParent(), newFileName);
            
            // 检查是否与原文件名相同
            if (newFile.getAbsolutePath().equals(currentFile.getAbsolutePath())) {
                showToast("文件名未改变");
                return;
            }
            
            // 检查是否文件已存在
            if (newFile.exists()) {
                showToast("文件已存在: " + newFileName);
                return;
            }
            
            // 重命名文件
            boolean success = currentFile.renameTo(newFile);
            
            if (success) {
                currentFile = newFile;
                // 保留修改状态指示
                String title = newFileName;
                if (isModified) {
                    title += " *";
                }
                tvTitle.setText(title);
                showToast("文件名修改成功");
            } else {
                showToast("文件名修改失败");
            }
        } catch (Exception e) {
            showToast("修改文件名出错: " + e.getMessage());
        }
    }
    
    private void loadFileContent() {
        if (currentFile == null || !currentFile.exists()) {
            showToast("文件不存在");
            codeEditor.setText("{}");
            originalContent = "{}";
            return;
        }
        
        try {
            // 检查文件大小是否过大
            long fileSize = currentFile.length();
            // The limit is 10 * 1024 * 1024 = 10,485,760 bytes. A larger file switches to
            // read-only and leaves the editor text unloaded, but the buttons were already wired in
            // initViews, so the isReadOnly checks in those handlers now block saving, renaming,
            // undo and redo.
            if (fileSize > 10 * 1024 * 1024) { // 10MB
                showToast("文件过大，无法编辑");
                isReadOnly = true;
                codeEditor.setEditable(false);
                return;
            }
            
            // 以UTF-8读取文件
            String content = readFile(currentFile);
            
            if (content == null) {
                content = "{}";
            }
            
            // 保存原始内容
            originalContent = content;
            
            codeEditor.setText(content);
            
            // 初始化后重置修改状态
            isModified = false;
            // replace removes every occurrence of " *" in the title, not only the trailing mark.
            tvTitle.setText(tvTitle.getText().toString().replace(" *", ""));
            
        } catch (Exception e) {
            showToast("读取文件失败: " + e.getMessage());
            e.printStackTrace();
            codeEditor.setText("{}");
            originalContent = "{}";
        }
    }
    
    private void saveFile() {
        if (currentFile != null && !isReadOnly) {
            try {
                String content = codeEditor.getText().toString();
                
                // Applies the same blank-to-"{}" substitution as saveFileAndExit, so an empty
                // editor is never written as an empty file.
                if (content == null || content.trim().isEmpty()) {
                    content = "{}";
                }
                
                saveFile(currentFile, content);
                
                // 更新原始内容和修改状态
                originalContent = content;
                isModified = false;
                
                // 更新标题
                String title = tvTitle.getText().toString().replace(" *", "");
                tvTitle.setText(title);
                
                showToast("保存成功");
            } catch (Exception e) {
                showToast("保存失败: " + e.getMessage());
            }
        } else if (isReadOnly) {
            // With no file and no read-only flag, the method does nothing and shows no message.
            showToast("只读模式，无法保存");
        }
    }
    
    private void undo() {
        // Read-only mode and an empty undo history both end in the same toast.
        if (!isReadOnly && codeEditor.canUndo()) {
            codeEditor.undo();
        } else {
            showToast("无法撤销");
        }
    }
    
    private void redo() {
        if (!isReadOnly && codeEditor.canRedo()) {
            codeEditor.redo();
        } else {
            showToast("无法重做");
        }
    }
    
    private void toggleWordWrap() {
        // The initial false matches the setWordwrap(false) call in initViews, so the first tap
        // turns wrapping on.
        isWordWrapEnabled = !isWordWrapEnabled;
        codeEditor.setWordwrap(isWordWrapEnabled);
        updateWrapButtonState();
        
        String message = isWordWrapEnabled ? "已启用自动换行" : "已禁用自动换行";
        showToast(message);
    }
    
    private void updateWrapButtonState() {
        // 根据自动换行状态更新按钮透明度
        if (isWordWrapEnabled) {
            // Full opacity marks wrapping as on, and half opacity marks it as off.
            btnWrap.setAlpha(1.0f);
        } else {
            btnWrap.setAlpha(0.5f);
        }
    }
    
    private String readFile(File file) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        // The buffer is sized from file.length() cast to int; the 10 MB check in loadFileContent
        // keeps that size within int range.
        byte[] data = new byte[(int) file.length()];
        fis.read(data);
        fis.close();
        // The bytes are decoded as UTF-8, matching the encoding that saveFile writes.
        return new String(data, StandardCharsets.UTF_8);
    }
    
    private void saveFile(File file, String content) throws Exception {
        // Opening a FileOutputStream without append truncates the existing file, so the editor
        // text replaces the whole content.
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(content.getBytes(StandardCharsets.UTF_8));
        fos.close();
    }
    
    private void showToast(String message) {
        // requireContext throws if the fragment is no longer attached, so toasts must come from
        // callbacks that run while it is attached.
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (backPressedCallback != null) {
            // The callback is removed when the view is destroyed; it is added again with the
            // view's lifecycle owner in onViewCreated.
            backPressedCallback.remove();
        }
    }
}
