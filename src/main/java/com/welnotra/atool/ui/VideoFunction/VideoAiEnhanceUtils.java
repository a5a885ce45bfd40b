/*
 * Lets a user pick a complete AI super-resolution model and tuning values for a batch of selected
 * videos, then runs the videos one after another through VideoAiEnhance while logging into the
 * hosting VideoListFragment. showModelSelectionDialog is the entry point. It keeps only the
 * complete models reported by AiModelManager, and then either offers the download dialog when
 * there are none or shows the settings dialog, whose start button calls
 * startMultipleVideoAiEnhancement. That method resets the fragment's batch state and hands off to
 * processVideoQueue, which starts each next video only from the success or failure callback of the
 * previous one, so the videos run strictly in sequence. Two static fields track the open selection
 * and download dialogs so dismissAllDialogs can close them before another is opened.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.app.Activity;
import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.AI.SuperResolution.AiModelDownloadAdapter;
import com.welnotra.atool.AI.SuperResolution.AiModelManager;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageFunction.AiImageEnhance;
import com.welnotra.atool.ui.ImageFunction.AiImageEnhanceUtils;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频AI修复工具类
 * 提供模型选择对话框的显示功能，并支持批量处理
 */
public class VideoAiEnhanceUtils {

    // AI增强参数配置
    public static final int[] TILE_SIZES = AiImageEnhanceUtils.TILE_SIZES;
    /**
     * Must stay index-aligned with TILE_SIZES, because the tile seek bar's progress is used
     * directly as an index into both arrays; a progress at or beyond the array length would throw
     * ArrayIndexOutOfBoundsException in the label listener or the start handler.
     */
    public static final String[] TILE_SIZE_LABELS = AiImageEnhanceUtils.TILE_SIZE_LABELS;
    /**
     * Same rule as the tile arrays: the thread seek bar's progress indexes both THREAD_COUNTS and
     * THREAD_COUNT_LABELS, so the two must have matching order and length.
     */
    public static final int[] THREAD_COUNTS = AiImageEnhanceUtils.THREAD_COUNTS;
    public static final String[] THREAD_COUNT_LABELS = AiImageEnhanceUtils.THREAD_COUNT_LABELS;

    // 当前显示的对话框（用于管理单一实例）
    private static AlertDialog currentModelSelectionDialog = null;
    /**
     * Holds the download dialog while it is open. Its dismiss listener and dismissAllDialogs both
     * reset it to null. Like the selection field above, a null value means no dialog of that kind
     * is being tracked.
     */
    private static AlertDialog currentDownloadDialog = null;

    /**
     * An empty selection ends with a toast before any dialog is touched. Otherwise, any tracked
     * dialog is closed before the model list is queried and a new dialog is chosen.
     */
    public static void showModelSelectionDialog(Fragment fragment, List<VideoListAdapter.VideoItem> selectedVideos) {
        Context context = fragment.requireContext();

        if (selectedVideos.isEmpty()) {
            Toast.makeText(context, "未选择视频文件", Toast.LENGTH_SHORT).show();
            return;
        }

        // Closes a still-open selection or download dialog so that at most one tracked dialog is
        // on screen at a time.
        dismissAllDialogs();

        List<AiModelManager.ModelInfo> availableModels = AiModelManager.getAvailableModels(context);
        // Only models flagged complete can be offered. For example, if A is complete and B is not,
        // only A gets a radio button. If none are complete, the user is sent to the download path
        // instead.
        List<AiModelManager.ModelInfo> completeModels = getCompleteModels(availableModels);

        if (completeModels.isEmpty()) {
            showNoModelDialog(fragment, selectedVideos);
            return;
        }

        showModelDialog(fragment, selectedVideos, completeModels);
    }

    /**
     * Copies the complete entries in their original order, and that order matters: the first entry
     * becomes the preselected radio button. An empty input yields an empty list.
     */
    private static List<AiModelManager.ModelInfo> getCompleteModels(List<AiModelManager.ModelInfo> availableModels) {
        List<AiModelManager.ModelInfo> completeModels = new ArrayList<>();
        for (AiModelManager.ModelInfo model : availableModels) {
            if (model.isComplete) {
                completeModels.add(model);
            }
        }
        return completeModels;
    }

    /**
     * This dialog is not stored in either static field, so dismissAllDialogs never closes it. Its
     * positive button dismisses it automatically before the download dialog opens.
     */
    private static void showNoModelDialog(Fragment fragment, List<VideoListAdapter.VideoItem> selectedVideos) {
        Context context = fragment.requireContext();

        new MaterialAlertDialogBuilder(context)
                .setTitle("未找到AI模型")
                .setMessage("您尚未下载任何AI模型，需要下载模型才能使用视频AI修复功能。")
                .setPositiveButton("下载模型", (dialog, which) -> {
                    // The empty check guards the get(0) call. The caller has already rejected an
                    // empty list, so the first video is normally passed.
                    VideoListAdapter.VideoItem selectedVideo = selectedVideos.isEmpty() ? null : selectedVideos.get(0);
                    showModelDownloadDialog(fragment, selectedVideo);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Builds the settings dialog from the layout. Each seek bar gets a listener that writes a
     * readable label, the defaults are then set, and the start button turns the chosen indices
     * into real parameters.
     */
    private static void showModelDialog(Fragment fragment, List<VideoListAdapter.VideoItem> selectedVideos, List<AiModelManager.ModelInfo> completeModels) {
        Context context = fragment.requireContext();

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ai_video_enhance, null);

        RadioGroup radioGroupModel = dialogView.findViewById(R.id.radioGroupModel);
        SeekBar seekTileSize = dialogView.findViewById(R.id.seekTileSize);
        TextView tvTileSizeValue = dialogView.findViewById(R.id.tvTileSizeValue);
        SeekBar seekPrepadding = dialogView.findViewById(R.id.seekPrepadding);
        TextView tvPrepaddingValue = dialogView.findViewById(R.id.tvPrepaddingValue);
        SeekBar seekNumThreads = dialogView.findViewById(R.id.seekNumThreads);
        TextView tvNumThreadsValue = dialogView.findViewById(R.id.tvNumThreadsValue);
        Button btnManageModels = dialogView.findViewById(R.id.btnManageModels);

        // Adds one radio button per complete model. The ModelInfo is stored as the button's tag so
        // the start handler can recover it from the checked button. Checking index 0 means a
        // choice is always preselected.
        for (int i = 0; i < completeModels.size(); i++) {
            AiModelManager.ModelInfo model = completeModels.get(i);
            RadioButton radioButton = new RadioButton(context);
            radioButton.setText(AiImageEnhance.getModelDisplayName(model.name));
            radioButton.setTag(model);
            radioGroupModel.addView(radioButton);
            if (i == 0) {
                radioButton.setChecked(true);
            }
        }

        seekTileSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress is an index, not a size. For example, progress 2 shows
                // TILE_SIZE_LABELS[2], and the start handler later reads TILE_SIZES[2].
                tvTileSizeValue.setText(TILE_SIZE_LABELS[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekPrepadding.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Unlike the other bars, the progress here is the padding itself in pixels. The
                // suffix depends on its relation to 5: for example, 3 gives "3像素 (快速)", 5 gives
                // "(推荐)", and 7 gives "(高质量)".
                String labelText = progress + "像素";
                if (progress == 5) labelText += " (推荐)";
                else if (progress < 5) labelText += " (快速)";
                else labelText += " (高质量)";
                tvPrepaddingValue.setText(labelText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekNumThreads.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mirrors the tile bar: progress 1 shows THREAD_COUNT_LABELS[1], matching
                // THREAD_COUNTS[1] used at start.
                tvNumThreadsValue.setText(THREAD_COUNT_LABELS[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Closes this dialog first, then opens the download dialog for the first selected video.
        // The user has to reopen selection afterwards for newly downloaded models to appear.
        btnManageModels.setOnClickListener(v -> {
            dismissAllDialogs();
            VideoListAdapter.VideoItem selectedVideo = selectedVideos.isEmpty() ? null : selectedVideos.get(0);
            showModelDownloadDialog(fragment, selectedVideo);
        });

        // The defaults are set after the listeners are attached, so each value change from the
        // initial position also fills in its label text: tile index 2, padding 5 pixels, thread
        // index 1.
        seekTileSize.setProgress(2);
        seekPrepadding.setProgress(5);
        seekNumThreads.setProgress(1);

        // The title embeds both counts. For example, 2 models and 3 videos give "(2个可用) -
        // 已选择3个视频". The dismiss listener clears the field however the dialog closes.
        currentModelSelectionDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("选择AI修复模型 (" + completeModels.size() + "个可用) - 已选择" + selectedVideos.size() + "个视频")
                .setView(dialogView)
                .setPositiveButton("开始", (dialog, which) -> {
                    // -1 means no button is checked. Since the first model is preselected, this
                    // only guards against an empty group. Builder-set buttons still dismiss the
                    // dialog after this handler runs, so the toast path also closes it.
                    int selectedModelId = radioGroupModel.getCheckedRadioButtonId();
                    if (selectedModelId == -1) {
                        Toast.makeText(context, "请选择一个模型", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Looks up the checked button by its generated id, then reads back the
                    // ModelInfo stored in its tag when the buttons were created.
                    RadioButton selectedRadio = radioGroupModel.findViewById(selectedModelId);
                    AiModelManager.ModelInfo selectedModel = (AiModelManager.ModelInfo) selectedRadio.getTag();

                    // Tile size and thread count are looked up from the shared arrays by seek bar
                    // index, while prepadding is passed through as a pixel value.
                    int tileSize = TILE_SIZES[seekTileSize.getProgress()];
                    int prepadding = seekPrepadding.getProgress();
                    int numThreads = THREAD_COUNTS[seekNumThreads.getProgress()];

                    // 处理多个视频
                    startMultipleVideoAiEnhancement(fragment, selectedVideos, selectedModel,
                            tileSize, prepadding, numThreads);
                })
                .setNegativeButton("取消", null)
                .setOnDismissListener(dialog -> currentModelSelectionDialog = null)
                .show();
    }

    /**
     * Uses integer division, so partial seconds are dropped. For example, 3725000 ms gives 3725 s,
     * 62 min and 1 h, which formats as "01:02:05"; 65000 ms has no hours and formats as "01:05".
     */
    private static String formatDuration(long durationMs) {
        long seconds = durationMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d",
                    hours, minutes % 60, seconds % 60);
        }
        return String.format("%02d:%02d",
                minutes, seconds % 60);
    }

    /**
     * Shows the dialog in a loading state first, then fetches the model list on a background
     * thread and fills it in on the UI thread. The dialog is tracked in currentDownloadDialog
     * until it is dismissed.
     */
    public static void showModelDownloadDialog(Fragment fragment, VideoListAdapter.VideoItem selectedVideo) {
        Context context = fragment.requireContext();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ai_model_download, null);

        ListView listView = dialogView.findViewById(R.id.listViewModels);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        TextView tvProgress = dialogView.findViewById(R.id.tvProgress);
        TextView tvEmpty = dialogView.findViewById(R.id.tvEmpty);
        ProgressBar loadingProgress = dialogView.findViewById(R.id.loadingProgress);

        // The initial state shows the loading text and spinner and hides the list until the
        // background fetch returns.
        tvEmpty.setText("正在加载模型列表...");
        tvEmpty.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        currentDownloadDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("下载AI模型")
                .setView(dialogView)
                .setPositiveButton("关闭", null)
                .setCancelable(true)
                .setOnDismissListener(dialog -> currentDownloadDialog = null)
                .show();

        // show() has already created the dialog, so the positive button exists here. The
        // replacement click handler reads the static field at click time and dismisses through it.
        if (currentDownloadDialog != null) {
            currentDownloadDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(v -> currentDownloadDialog.dismiss());
        }

        // The lookup runs off the UI thread, and every view change is posted back with
        // runOnUiThread, since Android views may only be touched from the UI thread.
        new Thread(() -> {
            List<AiModelManager.ModelInfo> availableModels = AiModelManager.getAvailableModels(context);

            // If the fragment has left its activity by the time the lookup ends, the result is
            // dropped and the dialog stays in its loading state.
            Activity activity = fragment.getActivity();
            if (activity == null) return;
            activity.runOnUiThread(() -> {
                loadingProgress.setVisibility(View.GONE);

                // An empty result is shown as the server-unavailable message rather than as an
                // empty list.
                if (availableModels.isEmpty()) {
                    tvEmpty.setText("• 服务器暂时不可用");
                    listView.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    tvEmpty.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    AiModelDownloadAdapter adapter = new AiModelDownloadAdapter(context, availableModels);
                    listView.setAdapter(adapter);

                    // The adapter starts downloads and reports through this listener. Each
                    // UI-touching callback posts to the UI thread, and the shared progress bar and
                    // text appear while a download runs and hide on success or error.
                    adapter.setDownloadListener(new AiModelManager.DownloadListener() {
                        @Override
                        public void onProgress(int progress) {
                            activity.runOnUiThread(() -> {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(progress);
                                tvProgress.setVisibility(View.VISIBLE);
                                tvProgress.setText("下载进度: " + progress + "%");
                            });
                        }

                        @Override
                        public void onSuccess() {
                            activity.runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                tvProgress.setVisibility(View.GONE);
                                Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                                // Refreshes the rows after a download finishes so the list can
                                // show the model's new state.
                                adapter.notifyDataSetChanged();
                            });
                        }

                        @Override
                        public void onError(String error) {
                            activity.runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                tvProgress.setVisibility(View.GONE);
                                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                            });
                        }

                        @Override
                        public void onLog(String log) {
                            // Download log lines go only to logcat under the "VideoAiDownload"
                            // tag, not to the dialog.
                            Log.d("VideoAiDownload", log);
                        }
                    });
                }
            });
        }).start();
    }

    /**
     * Only runs when the host is a VideoListFragment, whose fields hold the batch state; any other
     * fragment returns silently.
     */
    private static void startMultipleVideoAiEnhancement(Fragment fragment,
                                                        List<VideoListAdapter.VideoItem> selectedVideos,
                                                        AiModelManager.ModelInfo model,
                                                        int tileSize,
                                                        int prepadding,
                                                        int numThreads) {
        if (!(fragment instanceof VideoListFragment)) return;
        VideoListFragment videoFragment = (VideoListFragment) fragment;

        if (selectedVideos.isEmpty()) {
            Toast.makeText(videoFragment.requireContext(), "没有选择视频", Toast.LENGTH_SHORT).show();
            return;
        }

        // Resets the fragment's shared batch state before the first video. progressTotal becomes
        // the video count, and the counter and result lists start empty, so results from an
        // earlier batch do not carry over.
        videoFragment.progressTotal = selectedVideos.size();
        videoFragment.progressCounter.set(0);
        videoFragment.processedVideos.clear();
        videoFragment.successFiles.clear();

        String modelName = AiImageEnhance.getModelDisplayName(model.name);

        videoFragment.showProgressDialog("视频AI修复中 (" + modelName + ")");
        videoFragment.appendLog("开始批量视频AI修复");
        videoFragment.appendLog("总共 " + selectedVideos.size() + " 个视频");
        videoFragment.appendLog("使用模型: " + modelName);
        videoFragment.appendLog("分块大小: " + tileSize + "像素");
        videoFragment.appendLog("边缘填充: " + prepadding + "像素");
        videoFragment.appendLog("线程数: " + numThreads);
        // The scale factor depends only on the model name. In the code shown it is logged and
        // passed down the queue but not otherwise used.
        int scaleFactor = VideoAiEnhance.getScaleFactor(model.name);
        videoFragment.appendLog("超分倍数: " + scaleFactor + "倍");
        videoFragment.appendLog("注意: 视频AI修复需要较长时间，请耐心等待...");
        videoFragment.appendLog("=======================================");

        // Starts the chain at index 0; each later index is started from the callbacks of the one
        // before.
        processVideoQueue(videoFragment, selectedVideos, 0, model, tileSize, prepadding, numThreads, scaleFactor, modelName);
    }

    /**
     * Handles one index per call. Advancing happens by calling this method again from the
     * enhancement callbacks instead of a loop, so a video never starts before the previous one has
     * reported success or failure.
     */
    private static void processVideoQueue(VideoListFragment fragment,
                                          List<VideoListAdapter.VideoItem> videos,
                                          int index,
                                          AiModelManager.ModelInfo model,
                                          int tileSize,
                                          int prepadding,
                                          int numThreads,
                                          int scaleFactor,
                                          String modelName) {
        // Reached after the last video has reported, and it only writes the closing log lines.
        if (index >= videos.size()) {
            fragment.appendLog("=======================================");
            fragment.appendLog("所有视频处理完成！");
            return;
        }

        // A fragment that has left its activity ends the queue; the video in progress still finishes.
        Activity activity = fragment.getActivity();
        if (activity == null) return;
        VideoListAdapter.VideoItem item = videos.get(index);
        File videoFile = new File(item.path);

        // Both callers run on the UI thread, where runOnUiThread executes the block at once, so
        // these header lines are logged before enhanceVideo is called.
        activity.runOnUiThread(() -> {
            fragment.appendLog("=======================================");
            fragment.appendLog("开始处理第 " + (index + 1) + " 个视频 (共 " + videos.size() + " 个)");
            fragment.appendLog("视频文件: " + item.name);
            fragment.appendLog("视频路径: " + item.path);
            fragment.appendLog("视频时长: " + formatDuration(item.duration));
            fragment.appendLog("视频大小: " + Formatter.formatFileSize(
                    activity, item.size));

            // The progress dialog may be absent, so the title is updated only when it exists. For
            // example, index 0 of 3 videos gives "视频AI修复中 (1/3)".
            if (fragment.progressDialog != null) {
                String newTitle = String.format("视频AI修复中 (%d/%d)", index + 1, videos.size());
                fragment.progressDialog.setTitle(newTitle);
            }
        });

        VideoAiEnhance.enhanceVideo(
                activity,
                videoFile,
                model,
                tileSize,
                prepadding,
                numThreads,
                new VideoAiEnhance.VideoEnhancementCallback() {
                    @Override
                    public void onEnhancementStarted() {
                        activity.runOnUiThread(() -> {
                            fragment.appendLog("开始处理视频...");
                        });
                    }

                    @Override
                    public void onModelLoaded(String modelName) {
                    }

                    @Override
                    public void onEnhancementProgress(String stage, int progress) {
                        // The text is built on the callback's thread and only appended on the UI
                        // thread. For example, index 1 of 3, a given stage and progress 40 give
                        // "视频 2/3 - <stage>: 40%".
                        String progressText = String.format("视频 %d/%d - %s: %d%%",
                                index + 1, videos.size(), stage, progress);
                        activity.runOnUiThread(() -> {
                            fragment.appendLog(progressText);
                        });
                    }

                    @Override
                    public void onEnhancementSuccess(String outputPath) {
                        // On success, the output path is recorded, the source path is reported
                        // done, and then the next index is started, all in that order on the UI
                        // thread.
                        activity.runOnUiThread(() -> {
                            fragment.successFiles.add(outputPath);
                            fragment.appendLog("第 " + (index + 1) + " 个视频AI修复成功");
                            fragment.appendLog("输出路径: " + outputPath);
                            fragment.onTaskDone(item.path);
                            processVideoQueue(fragment, videos, index + 1, model, tileSize, prepadding, numThreads, scaleFactor, modelName);
                        });
                    }

                    @Override
                    public void onEnhancementFailed(String error) {
                        // A failure adds nothing to successFiles but still reports the source path
                        // done and moves on, so one failed video never stops the rest of the
                        // batch.
                        activity.runOnUiThread(() -> {
                            fragment.appendLog("第 " + (index + 1) + " 个视频AI修复失败: " + error);
                            fragment.onTaskDone(item.path);
                            fragment.appendLog("继续处理下一个视频...");
                            processVideoQueue(fragment, videos, index + 1, model, tileSize, prepadding, numThreads, scaleFactor, modelName);
                        });
                    }

                    @Override
                    public void onLog(String log) {
                        activity.runOnUiThread(() -> {
                            fragment.appendLog("视频" + (index + 1) + ": " + log);
                        });
                    }

                    @Override
                    public void onTaskComplete() {
                        activity.runOnUiThread(() -> {
                            fragment.appendLog("第 " + (index + 1) + " 个视频AI修复任务完成");
                        });
                    }

                    @Override
                    public void onTimeStatistics(long totalTimeMs) {
                        activity.runOnUiThread(() -> {
                            String timeText;
                            // Picks a unit by size. For example, 850 ms gives "850毫秒", 12340 ms
                            // gives "12.34秒", and 125000 ms gives 2 minutes and 5 seconds, shown
                            // as "2分5秒".
                            if (totalTimeMs < 1000) {
                                timeText = totalTimeMs + "毫秒";
                            } else if (totalTimeMs < 60000) {
                                timeText = String.format("%.2f秒", totalTimeMs / 1000.0);
                            } else {
                                long minutes = totalTimeMs / 60000;
                                long seconds = (totalTimeMs % 60000) / 1000;
                                timeText = String.format("%d分%d秒", minutes, seconds);
                            }
                            fragment.appendLog("第 " + (index + 1) + " 个视频处理时间: " + timeText);
                        });
                    }

                    @Override
                    public void onMemoryCleanup() {
                        activity.runOnUiThread(() -> {
                            fragment.appendLog("第 " + (index + 1) + " 个视频AI模型内存资源已释放");
                        });
                    }
                }
        );
    }

    /**
     * Closes only the dialogs that are still showing and clears their fields. The dismiss
     * listeners also set the fields to null, so either path leaves them empty.
     */
    private static void dismissAllDialogs() {
        if (currentModelSelectionDialog != null && currentModelSelectionDialog.isShowing()) {
            currentModelSelectionDialog.dismiss();
            currentModelSelectionDialog = null;
        }
        if (currentDownloadDialog != null && currentDownloadDialog.isShowing()) {
            currentDownloadDialog.dismiss();
            currentDownloadDialog = null;
        }
    }
}
