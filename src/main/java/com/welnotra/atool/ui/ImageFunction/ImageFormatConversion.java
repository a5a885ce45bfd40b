/*
 * Converts one image with FFmpeg into the project directory and reports the outcome through a
 * caller-supplied callback. convertImageFormat builds the output path from the image name and
 * target extension, then starts an asynchronous FFmpegKit session and returns right away. When the
 * session completes, a successful output goes to ZeroKBFileHandler, and only a file that handler
 * reports as valid is registered with the media store through addImageToMediaStore and reported as
 * a success. The started event fires before the method returns, but success and failure arrive
 * later from the session's completion handler.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.util.Locale;

public class ImageFormatConversion {

    /**
     * Holder copied from the list adapter's item; this file reads only its name and path.
     */
    public static class ImageItem {
        public long id;
        public String name;
        public String path;
        public int width;
        public int height;

        public ImageItem(long id, String name, String path, int width, int height) {
            this.id = id;
            this.name = name;
            this.path = path;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Per-image events: onLog carries free-form progress text, while success and failure mark the
     * image's end. This class never calls onConversionFinished.
     */
    public interface ImageConversionCallback {
        void onConversionStarted(String imageName);
        void onConversionSuccess(String imageName, String outputPath);
        void onConversionFailed(String imageName, String error);
        void onConversionFinished();
        void onLog(String message);
    }

    /**
     * Returns before the conversion ends. Setup errors are reported synchronously through
     * onConversionFailed, and every later result comes from the FFmpegKit completion handler.
     */
    public static void convertImageFormat(
            Context context,
            ImageItem imageItem,
            String targetFormat,
            ImageConversionCallback callback) {

        callback.onConversionStarted(imageItem.name);
        callback.onLog("开始处理图片: " + imageItem.name);

        try {
            String targetDirPath = GetProjectCatalogue.getProjectDirectory();
            // If the directory cannot be ensured, the method reports a failure and stops before
            // any FFmpeg work starts.
            if (!GetProjectCatalogue.ensureProjectDirectoryExists()) {
                callback.onConversionFailed(imageItem.name, "无法创建项目目录");
                return;
            }

            // Drops the last extension, so "photo.jpeg" with target "PNG" becomes "photo.png". A
            // name without a dot makes lastIndexOf return -1, substring throws, and the catch
            // below reports that as a failure.
            String originalFileName = imageItem.name.substring(0, imageItem.name.lastIndexOf('.'));
            String outputFileName = originalFileName + "." + targetFormat.toLowerCase();
            // Outputs share one directory, so two sources with the same base name map to the same
            // path; the -y argument lets FFmpeg overwrite an existing file.
            String outputPath = targetDirPath + File.separator + outputFileName;

            // This quoted string is built only for the log line; the session runs the separate
            // argument array below.
            String command = String.format(Locale.getDefault(),
                    "-i \"%s\" \"%s\" -y",
                    imageItem.path, outputPath);

            callback.onLog("执行命令: ffmpeg " + command);

            // 以参数数组执行，避免文件名中的引号被解析为额外参数
            String[] arguments = new String[]{"-i", imageItem.path, outputPath, "-y"};

            // The lambda runs when the session completes, not on the calling thread, so every
            // callback method must tolerate being called off the main thread.
            FFmpegKit.executeWithArgumentsAsync(arguments, session -> {
                ReturnCode returnCode = session.getReturnCode();
                // A success return code alone does not count as success: the file must also exist
                // and pass the zero-byte check.
                if (ReturnCode.isSuccess(returnCode)) {
                    File outputFile = new File(outputPath);
                    if (outputFile.exists()) {
                        ZeroKBFileHandler.checkAndDeleteZeroKBFile(
                                context,
                                outputFile,
                                new ZeroKBFileHandler.ZeroKBFileListener() {
                                    @Override
                                    public void onZeroKBFileDeleted(File file, boolean success, String message) {
                                        callback.onLog(message);
                                        callback.onConversionFailed(imageItem.name, "输出文件为0KB，已自动删除");
                                    }

                                    @Override
                                    public void onFileNotExists(File file) {
                                        callback.onLog("输出文件不存在: " + outputPath);
                                        callback.onConversionFailed(imageItem.name, "输出文件不存在");
                                    }

                                    @Override
                                    public void onValidFile(File file) {
                                        // Registration happens before the success callback, so a
                                        // batch caller already sees the inserted row. Errors
                                        // inside it are only logged and do not turn the result
                                        // into a failure.
                                        addImageToMediaStore(context, outputPath, outputFileName, callback);
                                        callback.onLog("转换成功: " + imageItem.name + " -> " + outputFileName);
                                        callback.onConversionSuccess(imageItem.name, outputPath);
                                    }

                                    @Override
                                    public void onBatchComplete(int totalFiles, int deletedCount, int validCount) {
                                        // 单文件处理，不需要批量统计
                                    }
                                }
                        );
                    } else {
                        callback.onLog("转换失败: 输出文件不存在 - " + outputPath);
                        callback.onConversionFailed(imageItem.name, "输出文件不存在");
                    }
                } else {
                    // On a failed session, an empty leftover output is removed through a logging
                    // listener. The failure is reported below whatever that listener does, giving
                    // the caller one failure event.
                    String error = session.getFailStackTrace();
                    callback.onLog("转换失败: " + imageItem.name + " - " + error);

                    File outputFile = new File(outputPath);
                    if (outputFile.exists() && outputFile.length() == 0) {
                        ZeroKBFileHandler.checkAndDeleteZeroKBFile(
                                context,
                                outputFile,
                                new ZeroKBFileHandler.LogZeroKBFileListener("ImageFormatConversion")
                        );
                    }

                    callback.onConversionFailed(imageItem.name, error);
                }
            });

        } catch (Exception e) {
            // This catch covers only the synchronous setup. Exceptions thrown later inside the
            // session callback are outside this try.
            callback.onLog("转换异常: " + imageItem.name + " - " + e.getMessage());
            callback.onConversionFailed(imageItem.name, e.getMessage());
        }
    }

    /**
     * Registers the converted file with the media store under its absolute path in DATA. On
     * Android Q and later the row is inserted as pending and then released.
     */
    private static void addImageToMediaStore(Context context, String filePath, String fileName, ImageConversionCallback callback) {
        try {
            File file = new File(filePath);
            // A missing or empty file returns silently, with no log line and no media store row.
            if (!file.exists() || file.length() == 0) {
                return;
            }

            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, getMimeType(fileName));
            values.put(MediaStore.Images.Media.SIZE, file.length());
            // Media store date columns hold seconds, hence the division of the millisecond clock.
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);

            // The row points at the file just written, on Q and later too (the app keeps legacy
            // storage), as the other media store inserts do.
            values.put(MediaStore.Images.Media.DATA, filePath);
            // A pending row stays hidden from other apps until the update below clears the flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }

            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // The update resends the full set of values with IS_PENDING switched to 0.
            if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }

            Notice.notifyNewImage(context, file);

        } catch (Exception e) {
            callback.onLog("添加到媒体库异常: " + e.getMessage());
        }
    }

    /**
     * Matches the suffix case-insensitively. Formats without an entry, such as tga or pcx, fall
     * back to the wildcard image type.
     */
    private static String getMimeType(String fileName) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".webp")) {
            return "image/webp";
        } else if (lower.endsWith(".bmp")) {
            return "image/bmp";
        } else if (lower.endsWith(".gif")) {
            return "image/gif";
        } else if (lower.endsWith(".tiff") || lower.endsWith(".tif")) {
            return "image/tiff";
        }
        return "image/*";
    }
}
