/*
 * Runs a batch image conversion for the image list fragment. A dialog picks the target format,
 * then each selected image is passed to ImageFormatConversion one after another without waiting,
 * while a non-cancelable progress dialog gathers their log lines. Callbacks can arrive off the
 * main thread, so every view update is posted to the main looper. A shared AtomicInteger counts
 * finished images, and the event that brings it to the total switches the dialog to its completed
 * state. Only outputs whose extension is in the media store list are collected, and they are
 * handed to the fragment's successFiles when the user confirms, followed by a delayed list reload.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.ImageListAdapter;
import com.welnotra.atool.ui.ImageListFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageFormatConversionUtils {

    /**
     * Choices shown in the format dialog, in this order; the dialog's item index maps straight
     * back into this list.
     */
    private static final List<String> SUPPORTED_STATIC_IMAGE_FORMATS = Arrays.asList(
            "bmp", "dpx", "exr", "gif", "j2k", "jp2", "jpeg", "jpg", "jls", "ljpg",
            "pam", "pbm", "pcx", "pgm", "pgmyuv", "pic", "png", "ppm", "ptx", "sgi",
            "ras", "tga", "tiff", "tif", "xbm", "xface", "xwd", "webp"
    );

    /**
     * Extensions treated as picked up by the system gallery. Other formats still convert, but they
     * trigger a notice and are left out of the success set. heic and heif appear here but are not
     * offered in the dialog.
     */
    private static final List<String> MEDIASTORE_SUPPORTED_FORMATS = Arrays.asList(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif"
    );

    public static void showFormatDialog(ImageListFragment fragment, List<ImageListAdapter.ImageItem> selectedImages) {
        Context context = fragment.requireContext();

        new MaterialAlertDialogBuilder(context)
                .setTitle("选择输出格式")
                .setItems(SUPPORTED_STATIC_IMAGE_FORMATS.toArray(new String[0]),
                        (dialog, which) -> {
                            String selectedFormat = SUPPORTED_STATIC_IMAGE_FORMATS.get(which);
                            // The toast is only a warning; the conversion starts either way.
                            if (!MEDIASTORE_SUPPORTED_FORMATS.contains(selectedFormat.toLowerCase())) {
                                Toast.makeText(context,
                                        "提示: " + selectedFormat.toUpperCase() + " 格式不会被系统相册收录\n输出目录: " +
                                                GetProjectCatalogue.getProjectDirectory(),
                                        Toast.LENGTH_LONG).show();
                            }
                            startConversionProcess(fragment, selectedImages, selectedFormat);
                        })
                .show();
    }

    /**
     * Starts one asynchronous conversion per selected image from a single loop, without waiting
     * between them, and shares one progress dialog, counter and result set across all of them.
     */
    private static void startConversionProcess(ImageListFragment fragment,
                                               List<ImageListAdapter.ImageItem> selectedImages,
                                               String targetFormat) {
        Context context = fragment.requireContext();

        // The log view lives in a ScrollView so long batches stay readable and can scroll to the
        // newest line.
        TextView progressTvLog = new TextView(context);
        progressTvLog.setTextIsSelectable(true);
        progressTvLog.setPadding(48, 32, 48, 32);
        progressTvLog.setTextSize(14);
        ScrollView progressScroll = new ScrollView(context);
        progressScroll.addView(progressTvLog);

        String baseTitle = "批量转换中…(共 " + selectedImages.size() + " 个)";
        if (!MEDIASTORE_SUPPORTED_FORMATS.contains(targetFormat.toLowerCase())) {
            baseTitle += "\n格式 " + targetFormat.toUpperCase() + " 不会被系统相册收录";
        }

        // The dialog stays non-cancelable until updateDialogForCompletion makes it cancelable.
        final AlertDialog progressDialog = new MaterialAlertDialogBuilder(context)
                .setTitle(baseTitle)
                .setView(progressScroll)
                .setCancelable(false)
                .setPositiveButton("请稍候", null)
                .show();

        // The button stays disabled until completion replaces its null click listener, so it
        // cannot dismiss the dialog early.
        final Button positiveButton = progressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);

        // 使用线程安全的Set来收集成功的文件路径
        Set<String> successFilePaths = Collections.synchronizedSet(new HashSet<>());
        // Each success or failure event increments the counter once, and whichever event reaches
        // totalCount triggers completion. With 3 images, the third event in any order gives done =
        // 3.
        final AtomicInteger completedCount = new AtomicInteger(0);
        final int totalCount = selectedImages.size();

        for (ImageListAdapter.ImageItem image : selectedImages) {
            ImageFormatConversion.ImageItem item = new ImageFormatConversion.ImageItem(
                    image.id, image.name, image.path, image.width, image.height);

            ImageFormatConversion.convertImageFormat(
                    context,
                    item,
                    targetFormat,
                    new ImageFormatConversion.ImageConversionCallback() {
                        @Override
                        public void onConversionStarted(String imageName) {
                            appendLog(progressTvLog, progressScroll, "开始转换: " + imageName);
                        }

                        @Override
                        public void onConversionSuccess(String imageName, String outputPath) {
                            // Takes the extension from the output path: "/dir/a.tga" gives "tga",
                            // which is not in the media store list, so the file is logged but not
                            // collected.
                            String outputExtension = getFileExtension(outputPath).toLowerCase();
                            if (MEDIASTORE_SUPPORTED_FORMATS.contains(outputExtension)) {
                                successFilePaths.add(outputPath);
                                appendLog(progressTvLog, progressScroll,
                                        "转换成功: " + imageName + " -> " + getFileName(outputPath));
                            } else {
                                appendLog(progressTvLog, progressScroll,
                                        "转换完成: " + imageName + " (格式 " + outputExtension.toUpperCase() +
                                                " 不会被相册收录)");
                            }

                            int done = completedCount.incrementAndGet();
                            updateProgress(progressDialog, positiveButton, done, totalCount);

                            if (done >= totalCount) {
                                updateDialogForCompletion(progressDialog, positiveButton,
                                        successFilePaths, fragment);
                            }
                        }

                        @Override
                        public void onConversionFailed(String imageName, String error) {
                            appendLog(progressTvLog, progressScroll,
                                    "转换失败: " + imageName + " - " + error);

                            int done = completedCount.incrementAndGet();
                            updateProgress(progressDialog, positiveButton, done, totalCount);

                            if (done >= totalCount) {
                                updateDialogForCompletion(progressDialog, positiveButton,
                                        successFilePaths, fragment);
                            }
                        }

                        // Left empty; ImageFormatConversion does not call it.
                        @Override
                        public void onConversionFinished() {
                        }

                        @Override
                        public void onLog(String message) {
                            appendLog(progressTvLog, progressScroll, message);
                        }
                    }
            );
        }

        // These posts are queued after each image's start lines from the loop, so they appear
        // below them in the log.
        appendLog(progressTvLog, progressScroll,
                "已开始 " + selectedImages.size() + " 个文件的转换任务");
        appendLog(progressTvLog, progressScroll,
                "输出目录: " + GetProjectCatalogue.getProjectDirectory());

        // With no images the loop fires no callback, so completion is triggered here; otherwise
        // the dialog could never be closed.
        if (selectedImages.isEmpty()) {
            updateDialogForCompletion(progressDialog, positiveButton, successFilePaths, fragment);
        }
    }

    /**
     * Runs on the main thread. A custom click listener on the dialog button replaces AlertDialog's
     * default dismiss-on-click, so the handler dismisses the dialog itself before handing over the
     * results.
     */
    private static void updateDialogForCompletion(AlertDialog progressDialog,
                                                  Button positiveButton,
                                                  Set<String> successFilePaths,
                                                  ImageListFragment fragment) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // If the dialog is no longer showing, nothing is installed, and the collected paths
            // never reach the fragment.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setTitle("全部完成");

                if (positiveButton != null) {
                    positiveButton.setText("确认");
                    positiveButton.setEnabled(true);
                    positiveButton.setOnClickListener(v -> {
                        progressDialog.dismiss();

                        if (!successFilePaths.isEmpty()) {
                            // 将成功转换的文件添加到Fragment的successFiles集合中
                            fragment.successFiles.addAll(successFilePaths);
                        }

                        // 延迟刷新列表
                        fragment.refreshHandler.postDelayed(() -> {
                            fragment.loadImages();
                        }, 500);
                    });
                }

                progressDialog.setCancelable(true);
            }
        });
    }

    private static void updateProgress(AlertDialog progressDialog, Button positiveButton,
                                       int done, int total) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The done < total guard keeps the final count from overwriting the completion title.
            // With 3 images, the titles go 1/3 and 2/3, and then the completion post sets the
            // final title.
            if (progressDialog != null && progressDialog.isShowing() && done < total) {
                progressDialog.setTitle(String.format(Locale.getDefault(), "批量转换中…(%d/%d)", done, total));
            }
        });
    }

    private static void appendLog(TextView progressTvLog, ScrollView progressScroll, String line) {
        if (progressTvLog != null) {
            // Appends on the main thread. The scroll is posted again so it runs after the new text
            // has been added.
            new Handler(Looper.getMainLooper()).post(() -> {
                progressTvLog.append(line + "\n");
                if (progressScroll != null) {
                    progressScroll.post(() -> progressScroll.fullScroll(View.FOCUS_DOWN));
                }
            });
        }
    }

    private static String getFileExtension(String filePath) {
        // A dot at index 0, or no dot at all, gives an empty string, which matches no media store
        // format.
        int lastDotIndex = filePath.lastIndexOf('.');
        if (lastDotIndex > 0) {
            return filePath.substring(lastDotIndex + 1);
        }
        return "";
    }

    private static String getFileName(String filePath) {
        // "/dir/a.png" gives "a.png". A path with no slash, or only a leading one, is returned
        // whole.
        int lastSlashIndex = filePath.lastIndexOf('/');
        if (lastSlashIndex > 0) {
            return filePath.substring(lastSlashIndex + 1);
        }
        return filePath;
    }
}
