/*
 * Drives a batch format conversion from a video list screen: a dialog offers the target formats,
 * then every selected video is converted in parallel. Shared progress state on the hosting
 * VideoListFragment is reset first and updated by each video's callbacks.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.util.List;

/**
 * 视频格式转换工具类
 * 负责：选择格式→进度框→ffmpeg 转换
 */
public final class VideoFormatConversionUtils {

    /**
     * The dialog lists labels, but the value passed on is the extension from getFormatExtension,
     * so choosing "mpeg" converts to ".mpg".
     */
    public static void showFormatDialog(Fragment host, List<VideoListAdapter.VideoItem> selected) {
        String[] formats = VideoFormatConversion.getSupportedFormats();
        new MaterialAlertDialogBuilder(host.requireContext())
                .setTitle("选择目标格式")
                .setItems(formats, (d, which) -> {
                    String targetExt = VideoFormatConversion.getFormatExtension(formats[which]);
                    startBatchConvert(host, selected, targetExt);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void startBatchConvert(Fragment host,
                                          List<VideoListAdapter.VideoItem> selected,
                                          String targetExt) {
        // Any host other than VideoListFragment gets no conversion and no message, since the
        // progress state lives on that class.
        if (!(host instanceof VideoListFragment)) return;
        VideoListFragment fragment = (VideoListFragment) host;

        // These are reset before any worker starts, because the callbacks below write to the same
        // collections from their own threads.
        fragment.progressTotal = selected.size();
        fragment.progressCounter.set(0);
        fragment.processedVideos.clear();
        fragment.successFiles.clear();

        fragment.showProgressDialog("批量格式转换中…(共 " + fragment.progressTotal + " 个)");

        Context ctx = host.requireContext();
        // Each pass starts its own conversion thread at once, so all selected videos are encoded
        // at the same time.
        for (VideoListAdapter.VideoItem v : selected) {
            VideoFormatConversion.VideoItem item =
                    new VideoFormatConversion.VideoItem(v.id, v.name, v.path);

            VideoFormatConversion.convertVideoFormat(ctx, item, targetExt,
                    new VideoFormatConversion.VideoConversionCallback() {
                        @Override public void onConversionStarted(String videoName) {
                            fragment.appendLog("开始转换格式: " + videoName + " → " + targetExt.toUpperCase());
                        }
                        // Success and failure both mark the task done, and only success adds the
                        // output path to successFiles.
                        @Override public void onConversionSuccess(String videoName, String outputPath) {
                            fragment.successFiles.add(outputPath);
                            fragment.onTaskDone(videoName);
                        }
                        @Override public void onConversionFailed(String videoName, String error) {
                            fragment.onTaskDone(videoName);
                        }
                        // Left empty because completion is already reported through onTaskDone on
                        // success or failure.
                        @Override public void onConversionFinished() { }
                        @Override public void onLog(String log) { fragment.appendLog(log); }
                    });
        }
    }
}
