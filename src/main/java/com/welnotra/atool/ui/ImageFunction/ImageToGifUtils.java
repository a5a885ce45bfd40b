/*
 * Turns a list of selected images into a GIF through three dialogs shown in sequence. The first
 * collects frame rate, loop count, output size, and a display time for each image in a list the
 * user can reorder. The second picks the algorithm. The third streams log lines while
 * ImageToGif.generateGifFromImages runs. The settings are passed forward as arguments through
 * showGifConfigDialog, showAlgorithmSelectionDialog and startGifGeneration. When the user confirms
 * completion, successful output paths are added to the host ImageListFragment, and its list
 * reloads after a delay.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListAdapter;
import com.welnotra.atool.ui.ImageListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 图片转GIF工具类
 * 用于处理图片列表转GIF动画的配置界面和交互逻辑
 */
public class ImageToGifUtils {

    /**
     * 显示GIF配置对话框，支持图片重排和时长调整
     */
    public static void showGifConfigDialog(Fragment host, List<ImageListAdapter.ImageItem> selectedImages) {
        // requireContext throws if the fragment is not attached, so this must run while the host
        // is on screen.
        Context context = host.requireContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_image_to_gif_config, null);
        
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);
        
        Slider sliderFps = dialogView.findViewById(R.id.sliderFps);
        TextInputEditText etLoopCount = dialogView.findViewById(R.id.etLoopCount);
        TextInputEditText etResolution = dialogView.findViewById(R.id.etResolution);
        TextView tvFpsValue = dialogView.findViewById(R.id.tvFpsValue);
        
        // 获取原图的分辨率作为默认分辨率
        String defaultResolution = "640x480";
        // The size field falls back to 640x480 when the list is empty or the first image's bounds
        // cannot be read.
        if (!selectedImages.isEmpty()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the width and height into options without allocating
                // pixels; a decode error leaves them non-positive, which the check below rejects.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(selectedImages.get(0).path, options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    // For example, a 1920 by 1080 first image yields the default text "1920x1080".
                    defaultResolution = options.outWidth + "x" + options.outHeight;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // 设置默认值
        sliderFps.setValue(10);
        // A loop count of 0 is reported as infinite in the progress log.
        etLoopCount.setText("0");
        etResolution.setText(defaultResolution);
        tvFpsValue.setText("10 FPS");
        
        // 帧率滑块监听
        sliderFps.addOnChangeListener((slider, value, fromUser) -> {
            // The value is rounded to a whole number, so a slider value of 12.0 shows "12 FPS".
            tvFpsValue.setText(String.format("%.0f FPS", value));
        });
        
        // 设置图片列表适配器
        ImageDurationAdapter adapter = new ImageDurationAdapter(selectedImages, context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        
        // 设置拖动排序
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Only vertical dragging is allowed; swipe flags are 0, so onSwiped is never
                // triggered.
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Adapter positions reflect moves already applied, so repeated onMove calls during
                // one drag each start from the row's current index; returning true tells
                // ItemTouchHelper the move was made.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                adapter.moveItem(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // 不需要滑动删除
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }
        };
        
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        
        // The positive button is given a null listener here and replaced after show(), when
        // getButton stops returning null. A click then no longer auto-dismisses the dialog, which
        // lets validation failures keep it open.
        AlertDialog configDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("GIF生成设置")
                .setView(dialogView)
                .setPositiveButton("生成GIF", null)
                .setNegativeButton("取消", null)
                .show();
        configDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    // 获取配置
                    float fps = sliderFps.getValue();
                    // Empty or non-numeric text leaves 0, which means infinite looping; any
                    // parsable integer is passed on as typed.
                    int loopCount = 0;
                    try {
                        loopCount = Integer.parseInt(etLoopCount.getText().toString());
                    } catch (NumberFormatException e) {
                        // 使用默认值0
                    }
                    // The whole trimmed string must be digits, a lowercase x, then digits:
                    // "1280x720" passes, while "1280X720" and "1280*720" are rejected.
                    String resolution = etResolution.getText().toString().trim();
                    
                    // 验证分辨率格式
                    if (!resolution.matches("\\d+x\\d+")) {
                        Toast.makeText(context, "分辨率格式错误，请使用 宽x高 格式", Toast.LENGTH_SHORT).show();
                        // Returning here keeps the user's input and the config dialog open.
                        return;
                    }
                    
                    // 获取调整后的图片列表（包含独立时长）
                    List<ImageDurationItem> durationItems = adapter.getDurationItems();
                    
                    // The delete button never removes the last row, so this list is empty only
                    // when no images were passed in.
                    if (durationItems.isEmpty()) {
                        Toast.makeText(context, "请至少选择一张图片", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    
                    // 显示算法选择对话框
                    configDialog.dismiss();
                    // The config dialog is closed first, so cancelling the algorithm picker
                    // discards the entered settings.
                    showAlgorithmSelectionDialog(host, durationItems, fps, loopCount, resolution);
                });
    }

    /**
     * 显示算法选择对话框
     */
    private static void showAlgorithmSelectionDialog(Fragment host, List<ImageDurationItem> durationItems,
                                                   float fps, int loopCount, String resolution) {
        Context context = host.requireContext();
        String[] algorithms = {"调色板优化算法", "快速生成算法"};
        
        new MaterialAlertDialogBuilder(context)
                .setTitle("选择生成算法")
                .setItems(algorithms, (dialog, which) -> {
                    // The index follows the order of the algorithms array, so that array's order
                    // must not change independently of this mapping.
                    boolean usePalette = (which == 0); // 0: 调色板算法, 1: 快速算法
                    startGifGeneration(host, durationItems, fps, loopCount, resolution, usePalette);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 开始GIF生成
     */
    private static void startGifGeneration(Fragment host, List<ImageDurationItem> durationItems,
                                          float fps, int loopCount, String resolution, boolean usePalette) {
        // 获取Fragment
        if (!(host instanceof ImageListFragment)) {
            // Any other host returns without feedback, after the config dialog has already closed.
            return;
        }
        ImageListFragment fragment = (ImageListFragment) host;
        
        // 创建日志显示控件
        TextView progressTvLog = new TextView(fragment.requireContext());
        progressTvLog.setTextIsSelectable(true);
        progressTvLog.setPadding(48, 32, 48, 32);
        progressTvLog.setTextSize(14);
        ScrollView progressScroll = new ScrollView(fragment.requireContext());
        progressScroll.addView(progressTvLog);
        
        // 创建进度对话框
        String algorithmName = usePalette ? "调色板优化算法" : "快速生成算法";
        String dialogTitle = "使用" + algorithmName + "生成GIF中…";
        // The dialog is not cancelable and its button has a null listener until
        // updateDialogForCompletion and the click handler below change that, so it cannot be
        // closed while work is running.
        AlertDialog progressDialog = new MaterialAlertDialogBuilder(fragment.requireContext())
                .setTitle(dialogTitle)
                .setView(progressScroll)
                .setCancelable(false)
                .setPositiveButton("请稍候", null) // 初始设置为"请稍候"
                .show();
        
        // 获取确认按钮引用
        Button positiveButton = progressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        
        // 用于保存成功生成的GIF文件路径
        final java.util.Set<String> successFilePaths = new java.util.HashSet<>();
        // The single-element array gives the callback and the click lambda one shared, mutable
        // completion flag, which a plain local could not be. Both success and failure set it. The
        // HashSet above drops duplicate output paths.
        final boolean[] isTaskComplete = {false};
        
        // 开始GIF生成
        ImageToGif.generateGifFromImages(
                fragment.requireContext(),
                durationItems,
                fps,
                loopCount,
                resolution,
                usePalette,
                new ImageToGif.GifGenerationCallback() {
                    @Override
                    public void onGifGenerationStarted() {
                        appendLog(progressTvLog, progressScroll, "开始生成GIF动画");
                        appendLog(progressTvLog, progressScroll, "目标分辨率: " + resolution);
                        appendLog(progressTvLog, progressScroll, "帧率: " + fps + " FPS");
                        appendLog(progressTvLog, progressScroll, "循环次数: " + (loopCount == 0 ? "无限" : loopCount));
                        appendLog(progressTvLog, progressScroll, "使用算法: " + algorithmName);
                        appendLog(progressTvLog, progressScroll, "每张图片显示时间由SeekBar控制");
                    }
                    
                    @Override
                    public void onImageProcessed(String imageName, int current, int total) {
                        appendLog(progressTvLog, progressScroll, "处理图片: " + imageName + " (" + current + "/" + total + ")");
                    }
                    
                    @Override
                    public void onGifGenerationSuccess(String outputPath) {
                        // 保存成功文件用于标记
                        successFilePaths.add(outputPath);
                        appendLog(progressTvLog, progressScroll, "GIF生成成功: " + outputPath);
                        isTaskComplete[0] = true;
                        // The dialog update is posted through the log view's handler, so it runs
                        // on the UI thread after log lines queued earlier.
                        progressTvLog.post(() -> updateDialogForCompletion(progressDialog, positiveButton, "GIF生成完成"));
                    }
                    
                    @Override
                    public void onGifGenerationFailed(String error) {
                        appendLog(progressTvLog, progressScroll, "GIF生成失败: " + error);
                        isTaskComplete[0] = true;
                        progressTvLog.post(() -> updateDialogForCompletion(progressDialog, positiveButton, "GIF生成失败"));
                    }
                    
                    @Override
                    public void onLog(String log) {
                        appendLog(progressTvLog, progressScroll, log);
                    }

                    @Override
                    public void onTaskComplete() {
                    }
                }
        );
        
        appendLog(progressTvLog, progressScroll, "已开始GIF生成任务");
        
        // 设置确认按钮点击事件
        positiveButton.setOnClickListener(v -> {
            // Until a success or failure callback sets the flag, clicks are ignored and the dialog
            // stays open.
            if (isTaskComplete[0]) {
                progressDialog.dismiss();
                
                // 标记成功的GIF文件并刷新列表
                if (!successFilePaths.isEmpty()) {
                    // Successful paths are added before the delayed reload is queued, so
                    // loadImages sees them.
                    fragment.successFiles.addAll(successFilePaths);
                }
                // The list reloads 500 ms after dismissal through the fragment's refreshHandler.
                fragment.refreshHandler.postDelayed(() -> {
                    fragment.loadImages();
                }, 500);
            }
        });
    }

    /**
     * 更新进度对话框状态为完成状态
     */
    private static void updateDialogForCompletion(AlertDialog progressDialog, Button positiveButton, String newTitle) {
        // If the dialog was already dismissed, nothing is changed.
        if (progressDialog != null && progressDialog.isShowing()) {
            // 更新标题
            progressDialog.setTitle(newTitle);
            
            // 更新确认按钮为可用状态
            if (positiveButton != null) {
                positiveButton.setText("确认");
                positiveButton.setEnabled(true);
            }
            
            // 现在可以关闭对话框
            progressDialog.setCancelable(true);
        }
    }

    /**
     * 添加日志到TextView并自动滚动到底部
     */
    private static void appendLog(TextView progressTvLog, ScrollView progressScroll, String line) {
        // Posting lets callers on any thread append text, because the TextView is only touched
        // inside the posted runnable.
        if (progressTvLog != null) {
            progressTvLog.post(() -> {
                progressTvLog.append(line + "\n");
                // 自动滚动到底部
                if (progressScroll != null) {
                    // The scroll is posted as a separate, later message than the append, so it
                    // runs after the view has had a chance to grow for the new line.
                    progressScroll.post(() -> {
                        progressScroll.fullScroll(android.view.View.FOCUS_DOWN);
                    });
                }
            });
        }
    }

    /**
     * 图片和时长项
     */
    public static class ImageDurationItem {
        /**
         * Mutable holder shared between the adapter's list and the snapshot from getDurationItems.
         * Its duration, in milliseconds, starts at 100 and is rewritten by the row's SeekBar in 10
         * ms steps.
         */
        public ImageListAdapter.ImageItem imageItem;
        public int duration; // 时长（毫秒）
        
        public ImageDurationItem(ImageListAdapter.ImageItem imageItem, int duration) {
            this.imageItem = imageItem;
            this.duration = duration;
        }
    }

    /**
     * 图片时长适配器
     */
    static class ImageDurationAdapter extends RecyclerView.Adapter<ImageDurationAdapter.ViewHolder> {
        /**
         * Owned by the adapter; reordering and deletion change only this list, and callers get
         * copies of it.
         */
        private final List<ImageDurationItem> durationItems;
        private final Context context;
        
        public ImageDurationAdapter(List<ImageListAdapter.ImageItem> imageItems, Context context) {
            this.context = context;
            this.durationItems = new ArrayList<>();
            
            for (int i = 0; i < imageItems.size(); i++) {
                ImageListAdapter.ImageItem originalItem = imageItems.get(i);
                // 默认时长为100ms
                this.durationItems.add(new ImageDurationItem(originalItem, 100));
            }
        }
        
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_image_duration, parent, false);
            return new ViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ImageDurationItem item = durationItems.get(position);
            holder.bind(item, position);
        }
        
        @Override
        public int getItemCount() {
            return durationItems.size();
        }
        
        public List<ImageDurationItem> getDurationItems() {
            // Only the list is copied, not the items, so the snapshot holds the same
            // ImageDurationItem objects and their current durations.
            return new ArrayList<>(durationItems);
        }
        
        public void moveItem(int fromPosition, int toPosition) {
            // The move is made by adjacent swaps, so the items in between shift one place. For
            // example, moving 0 to 2 on [A,B,C] gives [B,A,C], then [B,C,A].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(durationItems, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(durationItems, i, i - 1);
                }
            }
            // notifyItemMoved animates the row to its new place without rebinding its contents.
            notifyItemMoved(fromPosition, toPosition);
        }
        
        public void removeItem(int position) {
            // Out-of-range positions are ignored.
            if (position >= 0 && position < durationItems.size()) {
                durationItems.remove(position);
                notifyItemRemoved(position);
                // 更新受影响的项
                notifyItemRangeChanged(position, durationItems.size());
            }
        }
        
        class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivThumbnail;
            private final SeekBar seekDuration;
            private final TextView tvDurationValue;
            private final ImageButton btnDelete;
            private final ImageView ivDragHandle;
            
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
                seekDuration = itemView.findViewById(R.id.seekDuration);
                tvDurationValue = itemView.findViewById(R.id.tvDurationValue);
                btnDelete = itemView.findViewById(R.id.btnDelete);
                ivDragHandle = itemView.findViewById(R.id.ivDragHandle);
            }
            
            /**
             * Holders are recycled, so every bind reloads the thumbnail and replaces both
             * listeners for the current item.
             */
            public void bind(ImageDurationItem item, int position) {
                // 加载缩略图
                loadThumbnail(item.imageItem.path, ivThumbnail);
                
                // 设置SeekBar
                seekDuration.setProgress(item.duration / 10); // 以10ms为单位
                tvDurationValue.setText(item.duration + "ms");
                
                // 设置SeekBar监听
                seekDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress 25 becomes 250 ms, written directly into the shared item read
                        // later by getDurationItems.
                        int duration = progress * 10; // 转换为毫秒
                        item.duration = duration;
                        tvDurationValue.setText(duration + "ms");
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                
                // 设置删除按钮
                btnDelete.setOnClickListener(v -> {
                    // The live adapter position is used instead of the bind-time position, because
                    // moves and removals change a row's index; NO_POSITION is skipped.
                    int currentPosition = getAdapterPosition();
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        // The last remaining row cannot be deleted, so the list is never emptied
                        // from this screen.
                        if (durationItems.size() > 1) {
                            removeItem(currentPosition);
                        } else {
                            Toast.makeText(context, "至少需要保留一张图片", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                
                // 设置拖拽手柄可见性
                if (ivDragHandle != null) {
                    // The drag handle is hidden when only one row exists, since there is nothing
                    // to reorder against.
                    ivDragHandle.setVisibility(durationItems.size() > 1 ? View.VISIBLE : View.GONE);
                }
            }
            
            private void loadThumbnail(String imagePath, ImageView imageView) {
                // 异步加载缩略图
                final Object token = new Object();
                imageView.setTag(token);
                new Thread(() -> {
                    try {
                        // 加载缩略图
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 4 decodes a quarter of the width and height, so a 4000 by
                        // 3000 image loads as 1000 by 750.
                        options.inSampleSize = 4; // 缩小为1/4大小
                        android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                        
                        if (bitmap != null) {
                            // 在主线程更新UI
                            ((android.app.Activity)context).runOnUiThread(() -> {
                                if (imageView.getTag() == token) imageView.setImageBitmap(bitmap);
                            });
                        } else {
                            // 如果加载失败，使用默认图标
                            ((android.app.Activity)context).runOnUiThread(() -> {
                                if (imageView.getTag() == token) imageView.setImageResource(R.drawable.ic_image);
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 使用默认图标
                        ((android.app.Activity)context).runOnUiThread(() -> {
                            if (imageView.getTag() == token) imageView.setImageResource(R.drawable.ic_image);
                        });
                    }
                }).start();
            }
        }
    }
}
