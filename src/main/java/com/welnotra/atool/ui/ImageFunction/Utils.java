/*
 * Handles rename, delete and properties actions for images. The dialog helpers collect the user's
 * choice and pass it to a callback supplied by the caller. The file helpers do the disk and
 * MediaStore work and report any problem through showErrorDialog. For a rename, showRenameDialog
 * passes only the trimmed base name, and renameImageFile adds the original extension back before
 * it moves the file and replaces its MediaStore row. Each public method can open a dialog, so
 * calls belong on the UI thread with a context that can host one.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListAdapter;

import java.io.File;

public class Utils {
    private static final String TAG = "ImageFunctionUtils";

    /**
     * Receives the trimmed base name with no extension, which is the form renameImageFile expects.
     * It runs only after the text passed both the empty check and the character check.
     */
    public interface RenameCallback {
        void onRenameConfirmed(ImageListAdapter.ImageItem item, String newName);
    }

    /**
     * Runs only when the user presses the positive button. Cancelling or dismissing the dialog
     * never calls it.
     */
    public interface DeleteCallback {
        void onDeleteConfirmed(ImageListAdapter.ImageItem item);
    }

    /**
     * 显示重命名对话框
     */
    public static void showRenameDialog(Context context, 
                                       ImageListAdapter.ImageItem item, 
                                       RenameCallback callback) {
        // 加载自定义视图
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_rename_file, null);
        
        // 获取输入布局和文本输入框
        TextInputLayout inputLayout = dialogView.findViewById(R.id.inputLayout);
        // The TextInputLayout's error state is the validation flag read by the positive button, so
        // the watcher below must keep it current.
        TextInputEditText etFileName = dialogView.findViewById(R.id.etFileName);
        
        // 设置当前文件名
        String baseName = item.name;
        // Only the part before the last dot is editable: "a.b.jpg" shows "a.b". A name such as
        // ".png" has its dot at index 0, so it is shown whole.
        int lastDotPos = baseName.lastIndexOf('.');
        if (lastDotPos > 0) {
            baseName = baseName.substring(0, lastDotPos);
        }
        // The text is set before the watcher is attached, so the starting name is never validated
        // and the layout opens with no error.
        etFileName.setText(baseName);
        
        // 添加文本变化监听器
        etFileName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed before both checks, so "   " counts as empty. An empty name
                // is reported before any invalid characters.
                String fileName = s.toString().trim();
                if (fileName.isEmpty()) {
                    inputLayout.setError("文件名不能为空");
                } else if (containsInvalidChars(fileName)) {
                    inputLayout.setError("文件名包含非法字符");
                } else {
                    inputLayout.setError(null);
                }
            }
        });
        
        // 构建对话框
        new MaterialAlertDialogBuilder(context)
            .setTitle("重命名图片")
            .setView(dialogView)
            .setPositiveButton("确定", (dialog, which) -> {
                String newName = etFileName.getText().toString().trim();
                // The AlertDialog closes on any positive click. A rejected name therefore opens a
                // separate error dialog instead of keeping the rename dialog open.
                if (!newName.isEmpty() && inputLayout.getError() == null) {
                    callback.onRenameConfirmed(item, newName);
                } else if (newName.isEmpty()) {
                    showErrorDialog(context, "错误", "文件名不能为空");
                } else {
                    showErrorDialog(context, "错误", "文件名包含非法字符");
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }
    
    /**
     * 重命名图片文件
     */
    public static String renameImageFile(Context context, 
                                        ImageListAdapter.ImageItem item, 
                                        String newName) {
        // Returns the new absolute path on success. Every failure shows an error dialog and
        // returns null, so callers only need to test for null.
        try {
            File oldFile = new File(item.path);
            String extension = "";
            // The extension comes from item.name, not item.path. "IMG_1.jpg" renamed to "trip"
            // becomes "trip.jpg" in the directory of item.path.
            int lastDotPos = item.name.lastIndexOf('.');
            if (lastDotPos > 0) {
                extension = item.name.substring(lastDotPos);
            }
            
            String newFileName = newName + extension;
            File newFile = new File(oldFile.getParent(), newFileName);
            
            // 检查目标文件是否已存在
            if (newFile.exists()) {
                // The existing file is reported instead of being replaced by renameTo. Keeping the
                // same base name also lands here, because the target is the file itself.
                Utils.showErrorDialog(context, "重命名失败", "文件已存在");
                return null;
            }
            
            // 重命名文件
            if (!oldFile.renameTo(newFile)) {
                Utils.showErrorDialog(context, "重命名失败", "文件重命名操作失败");
                return null;
            }
            
            // 通知媒体库更新
            ContentResolver resolver = context.getContentResolver();
            // The old row is found by item.id and deleted. Notice.notifyNewImage is then given the
            // new file, so the row under the old name is removed before the new path is announced.
            Uri oldUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id);
            
            // 删除旧记录
            resolver.delete(oldUri, null, null);
            
            // 添加新记录
            Notice.notifyNewImage(context, newFile);
            
            // The path is returned only after both MediaStore steps ran. An exception in either
            // one is caught below, even though the file has already moved.
            return newFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "重命名文件失败", e);
            Utils.showErrorDialog(context, "重命名失败", "操作异常：" + e.getMessage());
            return null;
        }
    }
    
    /**
     * 显示删除确认对话框
     */
    public static void showDeleteDialog(Context context, 
                                      ImageListAdapter.ImageItem item, 
                                      DeleteCallback callback) {
        new MaterialAlertDialogBuilder(context)
            .setTitle("删除")
            .setMessage("确定要删除图片 \"" + item.name + "\" 吗？")
            .setPositiveButton("删除", (dialog, which) -> {
                callback.onDeleteConfirmed(item);
            })
            .setNegativeButton("取消", null)
            .show();
    }
    
    /**
     * 删除图片文件
     */
    public static boolean deleteImageFile(Context context, ImageListAdapter.ImageItem item) {
        try {
            File file = new File(item.path);
            // The file goes first. If it cannot be deleted, the MediaStore row is left alone and
            // false is returned.
            if (!file.delete()) {
                Utils.showErrorDialog(context, "删除失败", "文件删除操作失败");
                return false;
            }
            
            // 通知媒体库更新
            ContentResolver resolver = context.getContentResolver();
            // True is returned after the delete call whether or not a row matched item.id.
            Uri uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id);
            resolver.delete(uri, null, null);
            
            return true;
        } catch (Exception e) {
            Log.e(TAG, "删除文件失败", e);
            Utils.showErrorDialog(context, "删除失败", "操作异常：" + e.getMessage());
            return false;
        }
    }
    
    /**
     * 显示属性对话框
     */
    public static void showPropertiesDialog(Context context, ImageListAdapter.ImageItem item) {
        // 加载自定义视图
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_image_properties, null);
        
        // 获取各个TextView
        TextView tvFileName = dialogView.findViewById(R.id.tvFileName);
        TextView tvFilePath = dialogView.findViewById(R.id.tvFilePath);
        TextView tvFileSize = dialogView.findViewById(R.id.tvFileSize);
        TextView tvFormat = dialogView.findViewById(R.id.tvFormat);
        TextView tvResolution = dialogView.findViewById(R.id.tvResolution);
        TextView tvDate = dialogView.findViewById(R.id.tvDate);
        
        // 设置文本内容
        tvFileName.setText(item.name);
        tvFilePath.setText(item.path);
        // formatFileSize turns the raw byte count into a unit string for the context's locale.
        tvFileSize.setText(Formatter.formatFileSize(context, item.size));
        // Takes the text after the last dot, uppercased: "photo.jpeg" gives "JPEG". With no dot,
        // lastIndexOf gives -1, so the whole name is uppercased.
        String format = item.name.substring(item.name.lastIndexOf('.') + 1).toUpperCase();
        tvFormat.setText(format);
        tvResolution.setText(item.width + " × " + item.height);
        // item.date is treated as epoch milliseconds and shown relative to the current time.
        tvDate.setText(DateUtils.getRelativeTimeSpanString(item.date));
        
        // 设置点击复制功能
        View.OnClickListener copyListener = v -> {
            // One listener serves all six fields. It copies whatever the clicked view shows, so
            // the formatted size and uppercased format are copied, not the raw values.
            TextView tv = (TextView) v;
            String text = tv.getText().toString();
            // 复制到剪贴板
            try {
                copyToClipboard(context, text);
            } catch (Exception e) {
                showErrorDialog(context, "复制失败", "无法复制到剪贴板");
            }
        };
        
        // 为所有可复制的TextView设置点击监听器
        tvFileName.setOnClickListener(copyListener);
        tvFilePath.setOnClickListener(copyListener);
        tvFileSize.setOnClickListener(copyListener);
        tvFormat.setOnClickListener(copyListener);
        tvResolution.setOnClickListener(copyListener);
        tvDate.setOnClickListener(copyListener);
        
        // 构建对话框
        new MaterialAlertDialogBuilder(context)
            .setTitle("图片属性")
            .setView(dialogView)
            .setPositiveButton("确定", null)
            .show();
    }
    
    /**
     * 复制文本到剪贴板
     */
    private static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) 
            context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Every copy uses the same clip label. Only the text differs.
        ClipData clip = ClipData.newPlainText("Label", text);
        clipboard.setPrimaryClip(clip);
    }
    
    /**
     * 显示错误对话框
     */
    public static void showErrorDialog(Context context, String title, String message) {
        new MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("确定", null)
            .show();
    }
    
    /**
     * 显示普通对话框
     */
    @Deprecated
    public static void showDialog(Context context, String title, String message) {
        // Builds exactly the same dialog as showErrorDialog.
        new MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("确定", null)
            .show();
    }
    
    /**
     * 检查文件名是否包含非法字符
     */
    private static boolean containsInvalidChars(String fileName) {
        // Rejects a name that contains any of nine characters: / \ : * ? " < > |. For example,
        // "a:b" is rejected and "a-b" passes.
        return fileName.contains("/") || 
               fileName.contains("\\") || 
               fileName.contains(":") || 
               fileName.contains("*") || 
               fileName.contains("?") || 
               fileName.contains("\"") || 
               fileName.contains("<") || 
               fileName.contains(">") || 
               fileName.contains("|");
    }
}
