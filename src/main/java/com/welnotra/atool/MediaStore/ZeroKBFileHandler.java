/*
 * Finds zero-length files and deletes them, reporting each outcome through a ZeroKBFileListener
 * callback and the log. The single-file and batch methods run the same steps per file: existence
 * check, length check, delete, a Notice.notifyNewMedia call, then the listener.
 * cleanZeroKBFilesInDirectory feeds scanZeroKBFiles into the batch method, so a directory clean
 * ends with one onBatchComplete. isValidMediaFile stands apart, combining the non-empty rule with
 * a fixed list of audio and video extensions.
 */
package com.welnotra.atool.MediaStore;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 0KB文件处理器
 * 提供通用的0KB文件检测、删除和通知功能
 */
public class ZeroKBFileHandler {

    private static final String TAG = "ZeroKBFileHandler";

    /**
     * 0KB文件处理监听器
     */
    public interface ZeroKBFileListener {
        /**
         * 0KB文件被删除时的回调
         * @param file 被删除的文件
         * @param deleted 是否删除成功
         * @param message 处理消息
         */
        void onZeroKBFileDeleted(File file, boolean deleted, String message);

        /**
         * 文件存在且不为0KB时的回调
         * @param file 处理的文件
         */
        void onValidFile(File file);

        /**
         * 文件不存在时的回调
         * @param file 不存在的文件
         */
        void onFileNotExists(File file);

        /**
         * 批量处理完成时的回调
         * @param totalFiles 总文件数
         * @param deletedFiles 删除的0KB文件数
         * @param validFiles 有效文件数
         */
        void onBatchComplete(int totalFiles, int deletedFiles, int validFiles);
    }

    /**
     * 检查并删除0KB文件
     * @param context 上下文
     * @param file 要检查的文件
     * @param listener 处理监听器
     */
    public static void checkAndDeleteZeroKBFile(Context context, File file, ZeroKBFileListener listener) {
        // A null file is still passed to onFileNotExists, so implementations must accept a null
        // argument, as LogZeroKBFileListener does.
        if (file == null || !file.exists()) {
            if (listener != null) {
                listener.onFileNotExists(file);
            }
            return;
        }

        if (file.length() == 0) {
            // 删除0KB文件
            boolean deleted = file.delete();
            // The text carries the success or failure wording from the delete result and is built
            // once, then shared by the listener and the log.
            String message = "删除0KB文件: " + file.getName() + " - " + (deleted ? "成功" : "失败");

            // 通知媒体库文件变化
            Notice.notifyNewMedia(context, file);

            if (listener != null) {
                listener.onZeroKBFileDeleted(file, deleted, message);
            }

            Log.i(TAG, message);
        } else {
            if (listener != null) {
                listener.onValidFile(file);
            }
        }
    }

    /**
     * 批量检查并删除0KB文件
     * @param context 上下文
     * @param files 要检查的文件列表
     * @param listener 处理监听器
     */
    public static void batchCheckAndDeleteZeroKBFiles(Context context, List<File> files, ZeroKBFileListener listener) {
        if (files == null || files.isEmpty()) {
            if (listener != null) {
                listener.onBatchComplete(0, 0, 0);
            }
            return;
        }

        // totalFiles includes null and missing entries, which are skipped silently, so it can
        // exceed deleted plus valid. Example: five entries with one null, two empty files where
        // one delete fails, and two non-empty files give total=5, deleted=1, valid=2.
        int totalFiles = files.size();
        int deletedFiles = 0;
        int validFiles = 0;

        for (File file : files) {
            if (file == null || !file.exists()) {
                continue;
            }

            // Only files of exactly 0 bytes are deleted; a 1-byte file counts as valid.
            if (file.length() == 0) {
                // 删除0KB文件
                boolean deleted = file.delete();
                // Only successful deletes are counted, while the Notice.notifyNewMedia call below
                // runs for a failed delete too.
                if (deleted) {
                    deletedFiles++;
                }

                // 通知媒体库文件变化
                Notice.notifyNewMedia(context, file);

                if (listener != null) {
                    String message = "删除0KB文件: " + file.getName() + " - " + (deleted ? "成功" : "失败");
                    listener.onZeroKBFileDeleted(file, deleted, message);
                }
            } else {
                validFiles++;
                if (listener != null) {
                    listener.onValidFile(file);
                }
            }
        }

        if (listener != null) {
            listener.onBatchComplete(totalFiles, deletedFiles, validFiles);
        }

        Log.i(TAG, String.format("批量处理完成: 总数=%d, 删除=%d, 有效=%d", totalFiles, deletedFiles, validFiles));
    }

    /**
     * 扫描目录下的所有0KB文件
     * @param directory 要扫描的目录
     * @return 0KB文件列表
     */
    public static List<File> scanZeroKBFiles(File directory) {
        // Returns an empty list rather than null for a missing path, a non-directory or an
        // unreadable listing, so the result can go straight to the batch method.
        List<File> zeroKBFiles = new ArrayList<>();

        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return zeroKBFiles;
        }

        // listFiles returns null when the listing fails; only direct children are examined, and
        // isFile excludes subdirectories, so nested folders are not searched.
        File[] files = directory.listFiles();
        if (files == null) {
            return zeroKBFiles;
        }

        for (File file : files) {
            if (file.isFile() && file.length() == 0) {
                zeroKBFiles.add(file);
            }
        }

        Log.i(TAG, "扫描到 " + zeroKBFiles.size() + " 个0KB文件在目录: " + directory.getAbsolutePath());
        return zeroKBFiles;
    }

    /**
     * 检查文件是否为有效的媒体文件（基于扩展名和大小）
     * @param file 要检查的文件
     * @return true表示是有效的媒体文件
     */
    public static boolean isValidMediaFile(File file) {
        // Empty or missing files are rejected before the extension is checked, so a zero-length
        // "a.mp3" returns false.
        if (file == null || !file.exists() || file.length() == 0) {
            return false;
        }

        // Lower-casing makes the match case-insensitive, so "CLIP.MP4" passes; only the final
        // suffix counts, so "song.mp3.txt" fails.
        String fileName = file.getName().toLowerCase();
        return fileName.endsWith(".mp3") || fileName.endsWith(".wav") ||
                fileName.endsWith(".flac") || fileName.endsWith(".m4a") ||
                fileName.endsWith(".aac") || fileName.endsWith(".ogg") ||
                fileName.endsWith(".amr") || fileName.endsWith(".wma") ||
                fileName.endsWith(".mp4") || fileName.endsWith(".avi") ||
                fileName.endsWith(".mkv") || fileName.endsWith(".mov") ||
                fileName.endsWith(".webm") || fileName.endsWith(".3gp");
    }

    /**
     * 清理指定目录下的所有0KB文件
     * @param context 上下文
     * @param directoryPath 目录路径
     * @param listener 处理监听器
     */
    public static void cleanZeroKBFilesInDirectory(Context context, String directoryPath, ZeroKBFileListener listener) {
        // directoryPath must not be null, since the File constructor throws NullPointerException
        // for a null path.
        File directory = new File(directoryPath);
        List<File> zeroKBFiles = scanZeroKBFiles(directory);
        // The batch step re-checks each length, so a file that grew after the scan is reported as
        // valid instead of deleted.
        batchCheckAndDeleteZeroKBFiles(context, zeroKBFiles, listener);
    }

    /**
     * 简单的日志监听器实现
     */
    public static class LogZeroKBFileListener implements ZeroKBFileListener {
        private final String tag;

        public LogZeroKBFileListener(String tag) {
            this.tag = tag;
        }

        @Override
        public void onZeroKBFileDeleted(File file, boolean deleted, String message) {
            Log.i(tag, message);
        }

        @Override
        public void onValidFile(File file) {
            // The size is read again at logging time, so it shows the file's current length.
            Log.i(tag, "有效文件: " + file.getName() + " (" + file.length() + " bytes)");
        }

        @Override
        public void onFileNotExists(File file) {
            Log.w(tag, "文件不存在: " + (file != null ? file.getAbsolutePath() : "null"));
        }

        @Override
        public void onBatchComplete(int totalFiles, int deletedFiles, int validFiles) {
            Log.i(tag, String.format("批量处理完成: 总数=%d, 删除=%d, 有效=%d", totalFiles, deletedFiles, validFiles));
        }
    }
}
