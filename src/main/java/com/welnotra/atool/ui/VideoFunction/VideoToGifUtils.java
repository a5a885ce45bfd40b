/*
 * Connects a selection in VideoListFragment to VideoToGif. It copies the adapter's items, opens
 * the two-step GIF dialog and, on confirmation, resets the fragment's progress state. It then
 * launches one conversion per time range, with callbacks that log into the fragment and report
 * each finished task to it. Cancelling the dialogs leaves everything unchanged.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.util.ArrayList;
import java.util.List;

public final class VideoToGifUtils {
    public static void showGifDialog(Fragment host,
                                     List<VideoListAdapter.VideoItem> selected) {
        // 转换 VideoItem 类型
        List<VideoToGif.VideoItem> gifList = new ArrayList<>();
        for (VideoListAdapter.VideoItem i : selected) {
            // Fields are copied one to one, because the adapter's item type and VideoToGif's item
            // type are separate classes.
            gifList.add(new VideoToGif.VideoItem(i.id, i.name, i.duration, i.path));
        }

        VideoToGif.showGifTimeRangeDialog(
                host.requireContext(), gifList,
                new VideoToGif.GifSettingsCallback() {
                    @Override
                    public void onSettingsConfirmed(List<VideoToGif.GifTimeRange> gifTimeRanges,
                                                    int width, int height, float fps,
                                                    int quality, String dither, int maxColors) {
                        // Cancellation needs no cleanup because nothing has been started or reset
                        // at this point.
                        startBatchConvert(host, gifTimeRanges, width, height, fps, quality, dither, maxColors);
                    }

                    @Override
                    public void onSettingsCancelled() {
                        // 用户取消设置
                    }
                });
    }

    private static void startBatchConvert(Fragment host,
                                          List<VideoToGif.GifTimeRange> ranges,
                                          int width, int height, float fps,
                                          int quality, String dither, int maxColors) {
        // Any other host type returns silently, so no progress dialog appears and no conversion
        // runs.
        if (!(host instanceof VideoListFragment)) {
            return;
        }

        VideoListFragment fragment = (VideoListFragment) host;
        // 进度初始化
        fragment.progressTotal = ranges.size();
        fragment.progressCounter.set(0);
        fragment.processedVideos.clear();
        fragment.successFiles.clear();
        fragment.showProgressDialog("\u6279\u91cf\u8f6cGIF\u4e2d\u2026(\u5171 " + fragment.progressTotal + " \u4e2a)");

        // 逐一转换
        Context ctx = host.requireContext();
        for (VideoToGif.GifTimeRange gtr : ranges) {
            // 复制一份VideoItem
            VideoToGif.VideoItem gifVideo = new VideoToGif.VideoItem(gtr.video.id, gtr.video.name, gtr.video.duration, gtr.video.path);
            // Each call runs on its own thread, so the fragment's appendLog, onTaskDone and
            // successFiles are reached from worker threads, in parallel.
            VideoToGif.convertToGif(
                    ctx, gifVideo,
                    gtr.sliderStart.getValue(), gtr.sliderEnd.getValue(),
                    width, height, fps, quality, dither, maxColors,
                    new VideoToGif.VideoToGifCallback() {
                        @Override
                        public void onConversionStarted(String videoName) {
                            fragment.appendLog("\u5f00\u59cb\u8f6c\u6362GIF: " + videoName);
                        }

                        @Override
                        public void onConversionSuccess(String videoName, String outputPath) {
                            fragment.successFiles.add(outputPath);
                            // The output path is added before onTaskDone, so the file is already
                            // in successFiles when the task is marked done. Failures call
                            // onTaskDone too, so every range is reported exactly once.
                            fragment.onTaskDone(videoName);
                        }

                        @Override
                        public void onConversionFailed(String videoName, String error) {
                            fragment.onTaskDone(videoName);
                        }

                        @Override
                        public void onConversionFinished() {}

                        @Override
                        public void onLog(String message) {
                            fragment.appendLog(message);
                        }
                    });
        }
    }
}
