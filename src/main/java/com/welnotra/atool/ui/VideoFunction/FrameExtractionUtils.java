/*
 * Builds the frame-extraction settings dialog and runs the chosen settings over a list of videos.
 * The fps and quality sliders map their progress to values with the same formulas in the live
 * labels and in the confirm handler, so what the user sees is what gets used. On confirm, an
 * ExtractionParams is filled and passed to startBatchExtraction. That method works only when the
 * fragment is a VideoListFragment: it resets that fragment's shared progress fields, opens its
 * progress dialog, and calls FrameExtraction.extractFrames once per video. Each extractFrames call
 * gets a callback that writes to the fragment's log and reports the end of that video through
 * onTaskDone.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.io.File;
import java.util.List;

/**
 * 视频解帧功能封装类
 */
public final class FrameExtractionUtils {

    public static void showFrameExtractionDialog(
            Fragment fragment,
            List<VideoListAdapter.VideoItem> videoItems
    ) {
        Context context = fragment.requireContext();
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_frame_extraction, null);

        SeekBar seekFps = dialogView.findViewById(R.id.seekFps);
        TextView tvFpsValue = dialogView.findViewById(R.id.tvFpsValue);
        RadioGroup rgFormat = dialogView.findViewById(R.id.rgFormat);
        SeekBar seekQuality = dialogView.findViewById(R.id.seekQuality);
        TextView tvQualityValue = dialogView.findViewById(R.id.tvQualityValue);

        // Progress 9 maps to 0.1 + 9 × 0.1 = 1.0 fps, and progress 94 maps to 94 + 1 = 95%
        // quality. The listeners are attached only after these calls, so these calls do not
        // refresh the value labels and the labels keep their text from the layout until the user
        // moves a slider.
        seekFps.setProgress(9); // 1.0
        seekQuality.setProgress(94); // 95
        seekFps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is offset by one step so the lowest setting is 0.1 fps, not zero;
                // progress 0 gives 0.1 and progress 19 gives 2.0.
                float fps = 0.1f + progress * 0.1f;
                tvFpsValue.setText(String.format("%.1f 帧/秒", fps));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // 质量滑块监听
        seekQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The +1 offset makes progress 0 give quality 1%, so quality never reaches 0.
                int quality = progress + 1;
                tvQualityValue.setText(String.format("%d%%", quality));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        new MaterialAlertDialogBuilder(context)
                .setTitle("视频解帧设置")
                .setView(dialogView)
                .setPositiveButton("开始解帧", (dialog, which) -> {
                    FrameExtraction.ExtractionParams params =
                            new FrameExtraction.ExtractionParams();
                    // The same formulas as the listeners are recomputed from the sliders' current
                    // positions, so the values used match the labels.
                    params.fps = 0.1f + seekFps.getProgress() * 0.1f;
                    params.quality = seekQuality.getProgress() + 1;

                    // If the checked id matches none of the three buttons, imageFormat keeps
                    // whatever value ExtractionParams gave it at construction.
                    int formatId = rgFormat.getCheckedRadioButtonId();
                    if (formatId == R.id.rbPng) {
                        params.imageFormat = "png";
                    } else if (formatId == R.id.rbJpg) {
                        params.imageFormat = "jpg";
                    } else if (formatId == R.id.rbWebp) {
                        params.imageFormat = "webp";
                    }

                    startBatchExtraction(fragment, videoItems, params);
                })
                .setNegativeButton("取消", null)
                .show();
    }
    private static void startBatchExtraction(
            Fragment fragment,
            List<VideoListAdapter.VideoItem> videoItems,
            FrameExtraction.ExtractionParams params
    ) {
        // All progress state lives on VideoListFragment, so any other fragment returns here
        // silently and nothing is extracted.
        if (!(fragment instanceof VideoListFragment)) return;

        VideoListFragment vl = (VideoListFragment) fragment;

        // The total, the counter and both lists are reset before any extraction is started, so
        // results from an earlier batch are not counted in this one. An empty list gives a total
        // of 0, and the dialog still opens with no extraction calls.
        vl.progressTotal = videoItems.size();
        vl.progressCounter.set(0);
        vl.processedVideos.clear();
        vl.successFiles.clear();

        String title =
                "批量解帧中…(共 " + vl.progressTotal + " 个)\n" +
                        "帧率: " + params.fps + " fps\n" +
                        "格式: " + params.imageFormat.toUpperCase() + "\n" +
                        "质量: " + params.quality + "%";

        vl.showProgressDialog(title);

        Context context = fragment.requireContext();

        // Each item is converted to FrameExtraction's own VideoItem and given its own callback.
        // Only success and failure call onTaskDone, once for each video. Start and log events only
        // append to the log.
        for (VideoListAdapter.VideoItem item : videoItems) {
            FrameExtraction.VideoItem vi =
                    new FrameExtraction.VideoItem(item.id, item.name, item.path);

            FrameExtraction.extractFrames(
                    context,
                    vi,
                    params,
                    new FrameExtraction.FrameExtractionCallback() {
                        @Override
                        public void onExtractionStarted(String videoName) {
                            vl.appendLog("开始解帧: " + videoName);
                        }

                        @Override
                        public void onExtractionSuccess(String videoName, String outputPath) {
                            // The full output path goes into successFiles, and only its last path
                            // segment is shown in the log.
                            String folderName = new File(outputPath).getName();
                            vl.successFiles.add(outputPath);
                            vl.appendLog(videoName + " 解帧完成");
                            vl.appendLog("   输出目录: " + folderName);
                            vl.onTaskDone(videoName);
                        }

                        @Override
                        public void onExtractionFailed(String videoName, String error) {
                            vl.appendLog(videoName + " 解帧失败: " + error);
                            vl.onTaskDone(videoName);
                        }

                        @Override
                        public void onExtractionFinished() {}

                        @Override
                        public void onLog(String log) {
                            vl.appendLog(log);
                        }
                    }
            );
        }
    }
}
