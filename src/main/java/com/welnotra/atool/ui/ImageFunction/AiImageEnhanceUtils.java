/*
 * Runs the AI image enhancement flow for an image list screen, from checking for models to
 * processing a batch and handing the results back. showModelSelectionDialog is the entry point. It
 * keeps only fully downloaded models, sends the user to the download dialog when there are none,
 * and warns about images over 512x512 before showing the settings dialog. Closing the download
 * dialog reopens this entry point after 100 ms, so the user returns to model selection. The start
 * button calls startBatchAiImageEnhancement, which opens a log dialog and calls
 * processNextImageInBatch, and the enhancement callbacks call it again until the static index
 * reaches the count. All batch state lives in static fields, so one batch is tracked at a time and
 * cleanupBatchResources resets it when the log dialog is closed.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.AI.SuperResolution.AiModelDownloadAdapter;
import com.welnotra.atool.AI.SuperResolution.AiModelManager;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListAdapter;
import com.welnotra.atool.ui.ImageListFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static members, so every dialog reference and all batch progress are shared across
 * calls rather than kept per instance.
 */
public class AiImageEnhanceUtils {
    // 瓦片大小选项常量
    public static final int[] TILE_SIZES = AiImageEnhance.TILE_SIZES;
    public static final String[] TILE_SIZE_LABELS = AiImageEnhance.TILE_SIZE_LABELS;
    // 线程数选项
    public static final int[] THREAD_COUNTS = AiImageEnhance.THREAD_COUNTS;
    public static final String[] THREAD_COUNT_LABELS = AiImageEnhance.THREAD_COUNT_LABELS;
    // 宽高限制（512x512）
    private static final int STRICT_MAX_WIDTH = 512;
    private static final int STRICT_MAX_HEIGHT = 512;

    // 当前显示的对话框
    private static AlertDialog currentModelSelectionDialog = null;
    private static AlertDialog currentDownloadDialog = null;

    // 批处理相关变量
    private static List<ImageListAdapter.ImageItem> batchImages = null;
    private static int currentBatchIndex = 0;
    private static int totalBatchCount = 0;
    private static AlertDialog batchProgressDialog = null;

    /**
     * appendLog writes through these views and does nothing while they are null, for example
     * before a batch starts or after cleanup.
     */
    private static TextView batchProgressTvLog = null;
    private static ScrollView batchProgressScroll = null;

    /**
     * Output paths of images that were enhanced successfully. When the log dialog is closed they
     * are merged into the fragment's successFiles. A set ignores a duplicate path.
     */
    private static Set<String> batchSuccessFiles = new HashSet<>();

    /**
     * Checked before each image and at the start of the success and failure callbacks. It is reset
     * to false when a batch starts and again at cleanup.
     */
    private static boolean isBatchCancelled = false;

    /**
     * Wraps the single image in a one-element list, so single and batch requests go through the
     * same checks and dialogs.
     */
    public static void showModelSelectionDialog(Fragment host, ImageListAdapter.ImageItem selectedImage) {
        List<ImageListAdapter.ImageItem> singleImageList = new ArrayList<>();
        singleImageList.add(selectedImage);
        showModelSelectionDialog(host, singleImageList);
    }

    public static void showModelSelectionDialog(Fragment host, List<ImageListAdapter.ImageItem> selectedImages) {
        Context context = host.requireContext();

        // Closes any model, download or batch progress dialog still showing from an earlier
        // request, so the dialogs from this call never stack on top of old ones.
        dismissAllDialogs();

        // 获取可用模型列表
        List<AiModelManager.ModelInfo> availableModels = AiModelManager.getAvailableModels(context);
        // A model counts as usable only when its isComplete flag is set. Partly downloaded models
        // never reach the radio list.
        List<AiModelManager.ModelInfo> completeModels = getCompleteModels(availableModels);

        // 如果没有可用的模型，直接引导下载
        if (completeModels.isEmpty()) {
            showNoModelDialog(host, selectedImages);
            return;
        }

        // 检查所有图片尺寸
        boolean hasOversizedImages = false;
        StringBuilder oversizedList = new StringBuilder();
        for (ImageListAdapter.ImageItem image : selectedImages) {
            if (image.width > STRICT_MAX_WIDTH || image.height > STRICT_MAX_HEIGHT) {
                hasOversizedImages = true;
                oversizedList.append("• ").append(image.name)
                        .append(" (").append(image.width).append("x").append(image.height).append(")\n");
            }
        }

        if (hasOversizedImages) {
            showBatchSizeWarningDialog(context, host, selectedImages,
                    oversizedList.toString(), completeModels);
        } else {
            // 直接显示模型选择对话框
            showModelDialog(host, selectedImages, completeModels);
        }
    }

    /**
     * Keeps the original order of the models, so the first complete model becomes the one selected
     * by default in the radio list.
     */
    private static List<AiModelManager.ModelInfo> getCompleteModels(List<AiModelManager.ModelInfo> allModels) {
        List<AiModelManager.ModelInfo> completeModels = new ArrayList<>();
        for (AiModelManager.ModelInfo model : allModels) {
            if (model.isComplete) {
                completeModels.add(model);
            }
        }
        return completeModels;
    }

    /**
     * Shown when no complete model exists. Choosing download passes the selected images along, so
     * closing the download dialog later brings the user back into selection.
     */
    private static void showNoModelDialog(Fragment host, List<ImageListAdapter.ImageItem> selectedImages) {
        Context context = host.requireContext();
        new MaterialAlertDialogBuilder(context)
                .setTitle("未找到AI模型")
                .setMessage("您尚未下载任何AI模型，需要下载模型才能使用AI图片修复功能。")
                .setPositiveButton("下载模型", (dialog, which) -> {
                    showModelDownloadDialog(host, selectedImages);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The single-or-several wording depends on the size of the whole selection, not on how many
     * images were flagged. Confirming goes straight to the settings dialog with the same complete
     * model list.
     */
    private static void showBatchSizeWarningDialog(Context context, Fragment host,
            List<ImageListAdapter.ImageItem> selectedImages, String oversizedList,
            List<AiModelManager.ModelInfo> completeModels) {
        new MaterialAlertDialogBuilder(context)
                .setTitle("尺寸限制提示")
                .setMessage("您选择的图片中有 " + (selectedImages.size() > 1 ? "多张" : "一张") + " 尺寸较大：\n\n"
                        + oversizedList +
                        "\n为确保系统稳定性，这些图片将被强制降级到安全尺寸。\n" +
                        "建议使用小于512x512的图片以获得最佳效果。")
                .setPositiveButton("安全处理", (dialog, which) -> {
                    showModelDialog(host, selectedImages, completeModels);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Builds the settings dialog from the layout. The enhancement parameters are read from the
     * views only when the start button is pressed, so the values in effect are whatever the
     * controls show at that moment.
     */
    private static void showModelDialog(Fragment host, List<ImageListAdapter.ImageItem> selectedImages,
            List<AiModelManager.ModelInfo> completeModels) {
        Context context = host.requireContext();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ai_image_enhance, null);

        RadioGroup radioGroupModel = dialogView.findViewById(R.id.radioGroupModel);
        SeekBar seekTileSize = dialogView.findViewById(R.id.seekTileSize);
        TextView tvTileSizeValue = dialogView.findViewById(R.id.tvTileSizeValue);
        SeekBar seekPrepadding = dialogView.findViewById(R.id.seekPrepadding);
        TextView tvPrepaddingValue = dialogView.findViewById(R.id.tvPrepaddingValue);
        SeekBar seekNumThreads = dialogView.findViewById(R.id.seekNumThreads);
        TextView tvNumThreadsValue = dialogView.findViewById(R.id.tvNumThreadsValue);
        Button btnManageModels = dialogView.findViewById(R.id.btnManageModels);

        // 动态添加模型到RadioGroup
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

        // 瓦片大小SeekBar事件
        seekTileSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is used directly as the label index. Progress 2, for example, shows
                // TILE_SIZE_LABELS[2].
                tvTileSizeValue.setText(TILE_SIZE_LABELS[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // 边缘填充SeekBar事件
        seekPrepadding.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Padding is shown in pixels with a speed hint. Progress 3 is marked fast, 5 is
                // marked recommended, and 8 is marked high quality.
                String label = progress + "像素";
                if (progress == 5) {
                    label += " (推荐)";
                } else if (progress < 5) {
                    label += " (快速)";
                } else {
                    label += " (高质量)";
                }
                tvPrepaddingValue.setText(label);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // 线程数SeekBar事件
        seekNumThreads.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvNumThreadsValue.setText(THREAD_COUNT_LABELS[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Closes this dialog first so the download dialog is not shown over it. The download
        // dialog's dismiss listener then reopens selection with the same images.
        btnManageModels.setOnClickListener(v -> {
            dismissAllDialogs();
            showModelDownloadDialog(host, selectedImages);
        });

        // 设置默认值
        seekTileSize.setProgress(2);
        seekPrepadding.setProgress(5); // 5px
        seekNumThreads.setProgress(1);

        String dialogTitle = selectedImages.size() > 1 ? "AI图片修复 - 批量处理(" + selectedImages.size() + "张)"
                : "AI图片修复";

        // 显示模型选择对话框
        currentModelSelectionDialog = new MaterialAlertDialogBuilder(context)
                .setTitle(dialogTitle)
                .setView(dialogView)
                .setPositiveButton("开始", (dialog, which) -> {
                    // A value of -1 means no radio button is checked. The toast appears and the
                    // dialog still closes, because the standard positive button dismisses it.
                    int selectedId = radioGroupModel.getCheckedRadioButtonId();
                    if (selectedId == -1) {
                        Toast.makeText(context, "请选择一个模型", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    RadioButton selectedRadioButton = radioGroupModel.findViewById(selectedId);
                    AiModelManager.ModelInfo selectedModel = (AiModelManager.ModelInfo) selectedRadioButton.getTag();
                    // Index mapping: tile size and thread count are looked up through the arrays
                    // using seek bar progress, while padding uses the progress value directly in
                    // pixels.
                    int tileSize = TILE_SIZES[seekTileSize.getProgress()];
                    int prepadding = seekPrepadding.getProgress();
                    int numThreads = THREAD_COUNTS[seekNumThreads.getProgress()];

                    // 开始批量AI图片修复
                    startBatchAiImageEnhancement(host, selectedImages, selectedModel, tileSize, prepadding, numThreads);
                })
                .setNegativeButton("取消", null)
                .setOnDismissListener(dialog -> {
                    // Clears the shared reference so later calls do not try to dismiss a dialog
                    // that is already gone.
                    currentModelSelectionDialog = null;
                })
                .show();
    }

    /**
     * The download list is filled asynchronously. The dialog opens at once in a loading state, and
     * a worker thread later fills it with the model list or an empty message.
     */
    public static void showModelDownloadDialog(Fragment host, List<ImageListAdapter.ImageItem> selectedImages) {
        Context context = host.requireContext();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ai_model_download, null);

        ListView listView = dialogView.findViewById(R.id.listViewModels);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        TextView tvProgress = dialogView.findViewById(R.id.tvProgress);
        TextView tvEmpty = dialogView.findViewById(R.id.tvEmpty);

        // 显示加载中状态
        ProgressBar loadingProgress = dialogView.findViewById(R.id.loadingProgress);
        // The loading text and spinner stay visible and the list stays hidden until the worker
        // thread posts its result.
        tvEmpty.setText("正在加载模型列表...");
        tvEmpty.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        currentDownloadDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("下载AI模型")
                .setView(dialogView)
                .setPositiveButton("关闭", null)
                .setCancelable(true)
                .setOnDismissListener(dialog -> {
                    currentDownloadDialog = null;
                    if (selectedImages != null && !selectedImages.isEmpty()) {
                        new Handler().postDelayed(() -> {
                            showModelSelectionDialog(host, selectedImages);
                        }, 100);
                    }
                })
                .show();

        // getButton returns a button only after show(), so the close handler is attached here. It
        // dismisses through the shared reference, which triggers the listener above.
        if (currentDownloadDialog != null) {
            currentDownloadDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(v -> currentDownloadDialog.dismiss());
        }

        // 在后台线程获取模型列表
        new Thread(() -> {
            List<AiModelManager.ModelInfo> modelList = AiModelManager.getAvailableModels(context);

            // 回到主线程更新UI
            Activity activity = host.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (loadingProgress != null) {
                    loadingProgress.setVisibility(View.GONE);
                }

                // An empty result is reported as the server being unavailable, and the list stays
                // hidden.
                if (modelList.isEmpty()) {
                    if (tvEmpty != null) {
                        tvEmpty.setText("• 服务器暂时不可用");
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                    if (listView != null) {
                        listView.setVisibility(View.GONE);
                    }
                } else {
                    if (tvEmpty != null)
                        tvEmpty.setVisibility(View.GONE);
                    if (listView != null) {
                        listView.setVisibility(View.VISIBLE);
                        // Progress, success and error callbacks each switch to the UI thread
                        // before touching views, so the listener works whichever thread the
                        // download reports from.
                        AiModelDownloadAdapter adapter = new AiModelDownloadAdapter(context, modelList);
                        listView.setAdapter(adapter);

                        adapter.setDownloadListener(new AiModelManager.DownloadListener() {
                            @Override
                            public void onProgress(int progress) {
                                activity.runOnUiThread(() -> {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.VISIBLE);
                                        progressBar.setProgress(progress);
                                    }
                                    if (tvProgress != null) {
                                        tvProgress.setVisibility(View.VISIBLE);
                                        tvProgress.setText("下载进度: " + progress + "%");
                                    }
                                });
                            }

                            @Override
                            public void onSuccess() {
                                activity.runOnUiThread(() -> {
                                    if (progressBar != null)
                                        progressBar.setVisibility(View.GONE);
                                    if (tvProgress != null)
                                        tvProgress.setVisibility(View.GONE);
                                    Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                                });
                            }

                            @Override
                            public void onError(String error) {
                                activity.runOnUiThread(() -> {
                                    if (progressBar != null)
                                        progressBar.setVisibility(View.GONE);
                                    if (tvProgress != null)
                                        tvProgress.setVisibility(View.GONE);
                                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                                });
                            }

                            @Override
                            public void onLog(String log) {
                                Log.d("AiDownload", log);
                            }
                        });
                    }
                }
            });
        }).start();
    }

    /**
     * Only dialogs that are still showing are dismissed and their references cleared. References
     * to dialogs that are already hidden are left unchanged.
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
        if (batchProgressDialog != null && batchProgressDialog.isShowing()) {
            batchProgressDialog.dismiss();
            batchProgressDialog = null;
        }
    }

    /**
     * Returns without any message when the host is not an ImageListFragment, because closing the
     * batch needs that fragment's successFiles, refreshHandler and loadImages.
     */
    private static void startBatchAiImageEnhancement(Fragment host, List<ImageListAdapter.ImageItem> selectedImages,
                                                     AiModelManager.ModelInfo model, int tileSize, int prepadding, int numThreads) {

        if (!(host instanceof ImageListFragment)) {
            return;
        }

        ImageListFragment fragment = (ImageListFragment) host;

        // Resets the cancel flag before any image is processed, so a value left by a previous
        // batch cannot stop this one.
        isBatchCancelled = false;

        // The log views and the progress dialog are built on the UI thread, and the first image is
        // started from inside that block, after the log views exist.
        fragment.requireActivity().runOnUiThread(() -> {
            batchProgressTvLog = new TextView(fragment.requireContext());
            batchProgressTvLog.setTextIsSelectable(true);
            batchProgressTvLog.setPadding(48, 32, 48, 32);
            batchProgressTvLog.setTextSize(14);

            batchProgressScroll = new ScrollView(fragment.requireContext());
            batchProgressScroll.addView(batchProgressTvLog);

            String modelName = AiImageEnhance.getModelDisplayName(model.name);
            String dialogTitle = "AI图片批量修复(" + selectedImages.size() + "张) - " + modelName;

            // The dialog cannot be cancelled by back or an outside tap. Its positive button gets a
            // custom click handler below, so a click does not close it on its own and closing
            // depends on the completion state.
            batchProgressDialog = new MaterialAlertDialogBuilder(fragment.requireContext())
                    .setTitle(dialogTitle)
                    .setView(batchProgressScroll)
                    .setCancelable(false)
                    .setPositiveButton("请稍候", null)
                    .setOnCancelListener(null) // 不设置取消事件
                    .show();

            // 获取按钮
            Button positiveButton = batchProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            // 初始化批处理状态
            batchImages = selectedImages;
            currentBatchIndex = 0;
            totalBatchCount = selectedImages.size();
            batchSuccessFiles.clear();
            // A one-element array lets the lambdas and callbacks set the completion flag and lets
            // the close button read it.
            final boolean[] isBatchComplete = {false}; // 使用数组来包装，以便在lambda中修改

            appendLog("开始批量AI图片修复");
            appendLog("总图片数: " + totalBatchCount + " 张");
            appendLog("使用模型: " + modelName);
            appendLog("模型路径: " + model.getModelPath());
            appendLog("分块大小: " + tileSize + "像素");
            appendLog("边缘填充: " + prepadding + "像素");
            appendLog("线程数: " + numThreads);
            appendLog("=================================");

            // Before completion, the button only shows a wait toast. Once the batch is complete or
            // cancelled, it closes the dialog, hands the results to the fragment and resets the
            // batch state.
            positiveButton.setOnClickListener(v -> {
                if (isBatchComplete[0] || isBatchCancelled) {
                    // 批处理完成后可以关闭
                    batchProgressDialog.dismiss();

                    if (!batchSuccessFiles.isEmpty()) {
                        fragment.successFiles.addAll(batchSuccessFiles);
                        // The image list reloads 500 ms after the success paths are added. It
                        // reloads only when at least one image succeeded.
                        fragment.refreshHandler.postDelayed(() -> {
                            fragment.loadImages();
                        }, 500);
                    }

                    // 清理资源
                    cleanupBatchResources();

                    if (!isBatchCancelled) {
                        AiImageEnhance.releaseAllModels();
                        appendLog("批处理完成，已释放所有模型资源");
                    }
                } else {
                    Toast.makeText(fragment.requireContext(), "请等待任务完成",
                            Toast.LENGTH_SHORT).show();
                }
            });

            // Starts with index 0. Each later image is started from the success or failure
            // callback of the one before it, not from a loop.
            processNextImageInBatch(fragment, model, tileSize, prepadding, numThreads,
                    modelName, positiveButton, isBatchComplete);
        });
    }

    /**
     * Handles one step of the batch. It stops on cancellation, finishes when the index reaches the
     * count, or otherwise starts the image at currentBatchIndex and returns while the enhancer
     * works.
     */
    private static void processNextImageInBatch(ImageListFragment fragment,
            AiModelManager.ModelInfo model, int tileSize, int prepadding, int numThreads, String modelName,
            Button positiveButton, boolean[] isBatchComplete) {
        // On cancellation, the batch is marked complete so the close button works, and the models
        // are released at once, without the delay used on normal completion.
        if (isBatchCancelled) {
            appendLog("批处理已被取消，停止处理");
            isBatchComplete[0] = true;

            fragment.requireActivity().runOnUiThread(() -> {
                if (batchProgressDialog != null && batchProgressDialog.isShowing()) {
                    batchProgressDialog.setTitle("批处理已取消");

                    if (positiveButton != null) {
                        positiveButton.setText("确认");
                        positiveButton.setEnabled(true); // 允许关闭
                    }
                }
            });
            AiImageEnhance.releaseAllModels();
            appendLog("已释放模型资源");
            return;
        }

        // Completion is reached after the last callback increments the index. With 3 images, it
        // happens on the fourth call, when the index is 3.
        if (currentBatchIndex >= totalBatchCount) {
            appendLog("=================================");
            appendLog("批量处理完成！");
            appendLog("成功处理: " + batchSuccessFiles.size() + " / " + totalBatchCount + " 张图片");

            // 标记批处理完成
            isBatchComplete[0] = true;

            fragment.requireActivity().runOnUiThread(() -> {
                if (batchProgressDialog != null && batchProgressDialog.isShowing()) {
                    batchProgressDialog.setTitle("批量处理完成 (" + batchSuccessFiles.size() + "/"
                            + totalBatchCount + ")");

                    // 启用关闭按钮
                    if (positiveButton != null) {
                        positiveButton.setText("确认");
                        positiveButton.setEnabled(true); // 允许关闭
                    }
                }
            });

            // 使用后台线程延迟释放资源，让UI更新完成
            new Thread(() -> {
                try {
                    // 添加短暂延迟，确保UI已更新
                    Thread.sleep(500);

                    // 统一释放所有模型资源
                    AiImageEnhance.releaseAllModels();

                    // 在主线程更新UI提示资源已释放
                    fragment.requireActivity().runOnUiThread(() -> {
                        appendLog("=================================");
                        appendLog("AI模型资源已统一释放");
                        appendLog("批处理流程完全结束");
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();

            return;
        }

        // Reads the image from the stored batch list rather than from a parameter, so the static
        // index and list must stay in step.
        ImageListAdapter.ImageItem currentImage = batchImages.get(currentBatchIndex);
        int currentNumber = currentBatchIndex + 1;

        appendLog("正在处理第 " + currentNumber + " / " + totalBatchCount + " 张图片");
        appendLog("图片名称: " + currentImage.name);
        appendLog("原始尺寸: " + currentImage.width + "x" + currentImage.height);

        // The target size is the original size times the model's factor. For a 4x model, a 300x200
        // image is logged as 1200x800.
        int scaleFactor = AiImageEnhance.getScaleFactor(model.name);
        appendLog("超分倍数: " + scaleFactor + "倍");
        appendLog("目标尺寸: " + (currentImage.width * scaleFactor) + "x" + (currentImage.height * scaleFactor));

        // Ceiling division by 256 for the estimate. For a 600x300 image, tilesX is (600+255)/256 =
        // 3 and tilesY is (300+255)/256 = 2, giving 6 tiles.
        int tilesX = (currentImage.width + 256 - 1) / 256;
        int tilesY = (currentImage.height + 256 - 1) / 256;
        int totalTiles = tilesX * tilesY;
        appendLog("预计处理瓦片数: " + totalTiles + " (" + tilesX + "x" + tilesY + ")");

        fragment.requireActivity().runOnUiThread(() -> {
            if (batchProgressDialog != null && batchProgressDialog.isShowing()) {
                batchProgressDialog.setTitle("AI图片批量修复(" + currentNumber + "/" + totalBatchCount + ")");
            }
        });

        // Every callback writes to the log. Only the success and failure callbacks move the batch
        // on, each by incrementing the index and calling this method again.
        AiImageEnhance.enhanceImage(fragment.requireContext(), currentImage, model,
                tileSize, prepadding, numThreads, new AiImageEnhance.AiEnhancementCallback() {
                    @Override
                    public void onEnhancementStarted() {
                        appendLog("开始处理图片...");
                    }

                    @Override
                    public void onModelLoaded(String loadedModelName) {
                        appendLog("模型加载完成: " + loadedModelName);
                    }

                    @Override
                    public void onEnhancementProgress(String stage, int progress) {
                        appendLog(stage + ": " + progress + "%");
                    }

                    @Override
                    public void onEnhancementSuccess(String outputPath) {
                        // After cancellation, the result is neither recorded nor followed by
                        // another image.
                        if (isBatchCancelled) {
                            appendLog("批处理已被取消，跳过后续处理");
                            return;
                        }

                        batchSuccessFiles.add(outputPath);
                        appendLog("第 " + currentNumber + " 张图片处理成功！");
                        appendLog("输出路径: " + outputPath);

                        // The index is incremented before the next call, so the remaining count
                        // logged here excludes the image that just finished.
                        currentBatchIndex++;
                        appendLog("---------------------------------");
                        appendLog("剩余图片: " + (totalBatchCount - currentBatchIndex) + " 张");
                        appendLog("---------------------------------");

                        processNextImageInBatch(fragment, model, tileSize, prepadding, numThreads,
                                modelName, positiveButton, isBatchComplete);
                    }

                    @Override
                    public void onEnhancementFailed(String error) {
                        if (isBatchCancelled) {
                            appendLog("批处理已被取消，跳过后续处理");
                            return;
                        }

                        // A failure is logged and the batch moves on to the next image. The failed
                        // image is not added to batchSuccessFiles, so it is left out of the final
                        // success count.
                        appendLog("第 " + currentNumber + " 张图片处理失败: " + error);

                        currentBatchIndex++;
                        appendLog("---------------------------------");
                        appendLog("剩余图片: " + (totalBatchCount - currentBatchIndex) + " 张");
                        appendLog("---------------------------------");

                        processNextImageInBatch(fragment, model, tileSize, prepadding, numThreads,
                                modelName, positiveButton, isBatchComplete);
                    }

                    @Override
                    public void onLog(String log) {
                        appendLog(log);
                    }

                    @Override
                    public void onTaskComplete() {
                        appendLog("单张图片处理完成");
                    }

                    @Override
                    public void onTimeStatistics(long totalTimeMs) {
                        // Time is shown in the largest fitting unit. For example, 850 shows as 850
                        // milliseconds, 12345 as 12.35 seconds, and 125000 as 2 minutes 5 seconds,
                        // with minutes and seconds both from integer division.
                        String timeFormatted;
                        if (totalTimeMs < 1000) {
                            timeFormatted = totalTimeMs + "毫秒";
                        } else if (totalTimeMs < 60000) {
                            timeFormatted = String.format("%.2f秒", totalTimeMs / 1000.0);
                        } else {
                            long minutes = totalTimeMs / 60000;
                            long seconds = (totalTimeMs % 60000) / 1000;
                            timeFormatted = String.format("%d分%d秒", minutes, seconds);
                        }
                        appendLog("处理时间: " + timeFormatted);
                    }

                    @Override
                    public void onMemoryCleanup() {
                        appendLog("单张图片内存清理完成");
                    }
                });
    }

    /**
     * Only drops the references and clears the state. The dialog is dismissed by its caller before
     * this runs.
     */
    private static void cleanupBatchResources() {
        batchImages = null;
        currentBatchIndex = 0;
        totalBatchCount = 0;
        batchProgressDialog = null;
        batchProgressTvLog = null;
        batchProgressScroll = null;
        batchSuccessFiles.clear();
        isBatchCancelled = false;
    }

    /**
     * The view field is copied into a local first, so a task already posted still writes to that
     * view even if cleanup clears the field. Posting to the view lets background callbacks log
     * without touching the view off its own thread, and the nested scroll post runs after the
     * appended text, which keeps the log scrolled to its end.
     */
    private static void appendLog(String line) {
        TextView tvLog = batchProgressTvLog;
        if (tvLog != null) {
            tvLog.post(() -> {
                tvLog.append(line + "\n");
                if (batchProgressScroll != null) {
                    batchProgressScroll.post(() -> {
                        if (batchProgressScroll != null) {
                            batchProgressScroll.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            });
        }
    }
}
