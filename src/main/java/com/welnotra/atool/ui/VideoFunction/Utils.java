/*
 * Gives dialog-driven rename, delete and property views for one video. Rename and delete change
 * both the file on disk and its MediaStore video row, which is found by the item's id, then report
 * through FileOperationCallback. All changes happen only inside a dialog's confirm handler, and
 * each failure first shows an error dialog. Also holds three helpers used elsewhere: one resolves
 * a content Uri to its stored file path, a TextWatcher rolls back any input that is not a plain
 * decimal number, and VideoItem carries the fields these dialogs read.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.R;

import java.io.File;

/**
 * 视频功能工具类
 * 包含重命名、删除、属性查看等功能
 */
public class Utils {
    private static final String TAG = "VideoFunctionUtils";

    // 回调接口用于通信
    public interface FileOperationCallback {
        /**
         * Receives the absolute path of the renamed file. Only renameFile calls it, and it then
         * calls onRefreshRequested.
         */
        void onOperationSuccess(String newPath);

        /**
         * Called after an error dialog. The empty-name rename case shows its dialog but calls no
         * callback at all.
         */
        void onOperationFailed();

        /**
         * Called after a successful rename or delete. On a successful delete, this is the only
         * callback made.
         */
        void onRefreshRequested();
    }

    // 重命名文件
    public static void renameFile(Context context, VideoItem video, FileOperationCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_rename_file, null);

        TextInputLayout inputLayout = dialogView.findViewById(R.id.inputLayout);
        TextInputEditText etFileName = dialogView.findViewById(R.id.etFileName);

        String currentName = video.name;
        // The check dotIndex > 0 treats a leading dot as part of the name, so ".mp4" has no
        // extension. For "clip.final.mp4", the field is filled with "clip.final" and ".mp4" is
        // kept aside.
        int dotIndex = currentName.lastIndexOf('.');
        String nameWithoutExt;

        if (dotIndex > 0) {
            nameWithoutExt = currentName.substring(0, dotIndex);
        } else {
            nameWithoutExt = currentName;
        }

        etFileName.setText(nameWithoutExt);
        // Puts the cursor at the end of the pre-filled name.
        etFileName.setSelection(nameWithoutExt.length());

        new MaterialAlertDialogBuilder(context)
                .setTitle("重命名文件")
                .setView(dialogView)
                .setPositiveButton("确定", (dialog, which) -> {
                    String newName = etFileName.getText().toString().trim();
                    if (newName.isEmpty()) {
                        showErrorDialog(context, "重命名失败", "文件名不能为空");
                        return;
                    }

                    // 保持原始扩展名
                    String extension = "";
                    // The dotIndex captured when the dialog opened is reused, so the user cannot
                    // change the extension. Typing "trip" for "clip.mp4" gives "trip.mp4".
                    if (dotIndex > 0) {
                        extension = currentName.substring(dotIndex);
                    }

                    String newFullName = newName + extension;
                    File oldFile = new File(video.path);
                    File parentDir = oldFile.getParentFile();

                    // getParentFile returns null for a path with no parent part, and then no
                    // target can be built.
                    if (parentDir == null) {
                        showErrorDialog(context, "重命名失败", "无法获取文件目录");
                        callback.onOperationFailed();
                        return;
                    }

                    File newFile = new File(parentDir, newFullName);
                    // Keeping the same name also hits this branch, because the target is the
                    // existing file itself.
                    if (newFile.exists()) {
                        showErrorDialog(context, "重命名失败", "文件已存在");
                        callback.onOperationFailed();
                        return;
                    }

                    // File.renameTo reports failure by returning false instead of throwing, so the
                    // else branch covers every failed rename.
                    if (oldFile.renameTo(newFile)) {
                        // 更新MediaStore
                        ContentResolver resolver = context.getContentResolver();
                        // Writes the new display name and absolute path into the row identified by
                        // video.id, so the row keeps pointing at the moved file.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Video.Media.DISPLAY_NAME, newFullName);
                        values.put(MediaStore.Video.Media.DATA, newFile.getAbsolutePath());

                        Uri uri = ContentUris.withAppendedId(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.id);
                        resolver.update(uri, values, null, null);

                        // 通知更新
                        Notice.notifyNewMedia(context, newFile);

                        // Success goes first with the new path, then the refresh request.
                        callback.onOperationSuccess(newFile.getAbsolutePath());
                        callback.onRefreshRequested();
                    } else {
                        showErrorDialog(context, "重命名失败", "文件重命名操作失败");
                        callback.onOperationFailed();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 删除文件
    public static void deleteFile(Context context, VideoItem video, FileOperationCallback callback) {
        new MaterialAlertDialogBuilder(context)
                .setTitle("删除文件")
                .setMessage("确定要删除 '" + video.name + "' 吗？此操作无法撤销。")
                .setPositiveButton("删除", (dialog, which) -> {
                    File file = new File(video.path);
                    // The MediaStore row is deleted only after the file is gone. If deleting the
                    // file fails, the row is left as it was.
                    if (file.delete()) {
                        // 从MediaStore删除
                        ContentResolver resolver = context.getContentResolver();
                        Uri uri = ContentUris.withAppendedId(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.id);
                        resolver.delete(uri, null, null);

                        callback.onRefreshRequested();
                    } else {
                        showErrorDialog(context, "删除失败", "文件删除操作失败");
                        callback.onOperationFailed();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 显示文件属性
    public static void showFileProperties(Context context, VideoItem video) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_video_properties, null);

        TextView tvFileName = dialogView.findViewById(R.id.tvFileName);
        TextView tvFilePath = dialogView.findViewById(R.id.tvFilePath);
        TextView tvFileSize = dialogView.findViewById(R.id.tvFileSize);
        TextView tvDuration = dialogView.findViewById(R.id.tvDuration);
        TextView tvFormat = dialogView.findViewById(R.id.tvFormat);
        TextView tvResolution = dialogView.findViewById(R.id.tvResolution);
        TextView tvBitrate = dialogView.findViewById(R.id.tvBitrate);

        // 设置基础信息
        tvFileName.setText(video.name);
        tvFilePath.setText(video.path);
        tvFileSize.setText(Formatter.formatFileSize(context, video.size));
        // Duration is stored in milliseconds and formatElapsedTime takes seconds. For example,
        // 125000 ms becomes 125 s, shown as "02:05".
        tvDuration.setText(DateUtils.formatElapsedTime(video.duration / 1000));

        // 获取文件扩展名
        String format = "";
        // Gives the part after the last dot in upper case, so "a.mp4" shows "MP4". A name with no
        // dot, or only a leading dot, shows an empty string.
        int dotIndex = video.name.lastIndexOf('.');
        if (dotIndex > 0) {
            format = video.name.substring(dotIndex + 1).toUpperCase();
        }
        tvFormat.setText(format);

        // 获取视频详细信息
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be opened throws here, and the catch shows "获取失败" for both
            // resolution and bitrate.
            retriever.setDataSource(video.path);

            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

            if (width != null && height != null) {
                tvResolution.setText(width + " × " + height);
            } else {
                tvResolution.setText("未知");
            }

            if (bitrate != null) {
                // The metadata bitrate is in bits per second, and integer division turns "2500000"
                // into 2500 kbps. If parseInt throws, the catch also overwrites the resolution
                // already set.
                tvBitrate.setText((Integer.parseInt(bitrate) / 1000) + " kbps");
            } else {
                tvBitrate.setText("未知");
            }
        } catch (Exception e) {
            tvResolution.setText("获取失败");
            tvBitrate.setText("获取失败");
        } finally {
            try {
                // The retriever is released on every path. Errors from release are dropped so they
                // do not hide the dialog.
                retriever.release();
            } catch (Exception ignored) {
            }
        }

        // 添加点击复制功能
        setupCopyListener(context, tvFileName);
        setupCopyListener(context, tvFilePath);
        setupCopyListener(context, tvFileSize);
        setupCopyListener(context, tvDuration);
        setupCopyListener(context, tvFormat);
        setupCopyListener(context, tvResolution);
        setupCopyListener(context, tvBitrate);

        new MaterialAlertDialogBuilder(context)
                .setTitle("视频属性")
                .setView(dialogView)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Each tap copies the text the view shows at that moment under the label "video_property". Any
     * error, including a missing clipboard service, ends in an error dialog instead of a crash.
     */
    private static void setupCopyListener(Context context, TextView textView) {
        textView.setOnClickListener(v -> {
            try {
                android.content.ClipboardManager clipboard =
                        (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip =
                        android.content.ClipData.newPlainText("video_property", textView.getText());
                clipboard.setPrimaryClip(clip);
            } catch (Exception e) {
                showErrorDialog(context, "复制失败", "无法复制到剪贴板");
            }
        });
    }

    // 显示错误对话框
    private static void showErrorDialog(Context context, String title, String message) {
        // A single OK button with no listener, so it only closes the dialog.
        new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    // 获取真实文件路径
    public static String getRealPath(Context ctx, Uri uri) {
        // Reads the DATA column from the first row the Uri returns. The result is null when the
        // cursor is null or empty, when the column is missing (getColumnIndexOrThrow throws and
        // the catch swallows it), or on any other error. Try-with-resources closes the cursor in
        // every case.
        String[] proj = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = ctx.getContentResolver().query(uri, proj,
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.DATA));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // 数字输入限制过滤器
    public static class NumberTextWatcher implements TextWatcher {
        private final TextInputEditText editText;
        /**
         * Holds the last text this watcher accepted, and is the value restored after a rejected
         * edit.
         */
        private String previousText = "";

        public NumberTextWatcher(TextInputEditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Takes a copy of the text before every edit, including edits made by this watcher's
            // own setText.
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // An empty field is allowed so the user can clear it.
            if (text.isEmpty()) return;

            // 检查是否为数字（允许小数点）
            if (!text.matches("^\\d*\\.?\\d*$")) {
                // The pattern accepts digits with at most one dot, such as "12.5", ".5" or "3.".
                // Input like "1.2.3" or "1a" is rolled back.
                String restoredText = previousText;
                // This setText runs the watcher again. Its beforeTextChanged stores the rejected
                // text, but the restored text then passes the pattern and resets previousText in
                // the else branch.
                editText.setText(restoredText);
                // Puts the cursor after the restored text.
                editText.setSelection(restoredText.length());
            } else {
                // Stores each accepted value. This also repairs previousText after the nested call
                // made by a rollback.
                previousText = text;
            }
        }
    }

    // 视频项数据类
    public static class VideoItem {
        /**
         * This is the MediaStore row id, which rename and delete append to the external video
         * content Uri.
         */
        public long id;
        public String name;
        /**
         * Size in bytes, as passed to Formatter.formatFileSize.
         */
        public long size;
        /**
         * Duration in milliseconds; the properties dialog divides it by 1000.
         */
        public long duration;
        public long date;
        public String path;
        /**
         * The constructor does not set this, so it starts out false.
         */
        public boolean checked;

        public VideoItem(long id, String name, long size, long duration, long date, String path) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.duration = duration;
            this.date = date;
            this.path = path;
        }
    }
}
