/*
 * Shows the settings dialog for GIF frame extraction and links extraction callbacks to
 * ImageListFragment's progress counters, result list and log. The dialog's seek bars map to fps
 * and quality; its positive button builds ExtractionParams and calls startGifFrameExtraction,
 * which resets the fragment's state, shows its progress dialog and starts one extraction.
 * batchExtractGifFrames does the same for a list, starting every GIF's extraction at once on
 * separate threads. In both paths success and failure each end in onTaskDone, and nothing happens
 * when the fragment is not an ImageListFragment.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListAdapter;
import com.welnotra.atool.ui.ImageListFragment;

import java.io.File;
import java.util.List;

public class GifFrameExtractionUtils {
    
    public static void showGifFrameExtractionDialog(Fragment fragment, ImageListAdapter.ImageItem selectedGif) {
        Context context = fragment.requireContext();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_frame_extraction, null);
        
        SeekBar seekBarFps = dialogView.findViewById(R.id.seekFps);
        TextView tvFpsValue = dialogView.findViewById(R.id.tvFpsValue);
        RadioGroup rgFormat = dialogView.findViewById(R.id.rgFormat);
        SeekBar seekBarQuality = dialogView.findViewById(R.id.seekQuality);
        TextView tvQualityValue = dialogView.findViewById(R.id.tvQualityValue);
        
        // The labels are set by hand because the listeners are attached afterwards; progress 9
        // gives 0.1 + 9 × 0.1 = 1.0 fps and progress 94 gives 95%, matching the text and the
        // ExtractionParams defaults.
        seekBarFps.setProgress(9);
        tvFpsValue.setText("1.0 帧/秒");
        seekBarQuality.setProgress(94);
        tvQualityValue.setText("95%");
        // PNG is preselected to match the ExtractionParams default.
        rgFormat.check(R.id.rbPng);
        
        seekBarFps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step adds 0.1 fps starting from 0.1, so progress 0 gives 0.1 and 19 gives
                // 2.0; fps is never zero, so the dialog cannot ask for the GIF's original rate.
                float fps = 0.1f + progress * 0.1f;
                tvFpsValue.setText(String.format("%.1f 帧/秒", fps));
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        seekBarQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The offset of one keeps quality from reaching 0%: progress 0 shows 1%.
                int quality = progress + 1;
                tvQualityValue.setText(String.format("%d%%", quality));
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        new MaterialAlertDialogBuilder(context)
                .setTitle("GIF解帧设置")
                .setView(dialogView)
                .setPositiveButton("开始解帧", (dialog, which) -> {
                    GifFrameExtraction.ExtractionParams params = new GifFrameExtraction.ExtractionParams();
                    // Recomputed from the bars at click time with the same formulas the labels
                    // use, so changing one formula without the other makes the label disagree with
                    // the run.
                    params.fps = 0.1f + seekBarFps.getProgress() * 0.1f;
                    params.quality = seekBarQuality.getProgress() + 1;
                    
                    // If no listed button matches, imageFormat keeps its "png" default.
                    int selectedFormat = rgFormat.getCheckedRadioButtonId();
                    if (selectedFormat == R.id.rbPng) {
                        params.imageFormat = "png";
                    } else if (selectedFormat == R.id.rbJpg) {
                        params.imageFormat = "jpg";
                    } else if (selectedFormat == R.id.rbWebp) {
                        params.imageFormat = "webp";
                    }
                    
                    startGifFrameExtraction(fragment, selectedGif, params);
                })
                .setNegativeButton("取消", null)
                .show();
    }
    
    private static void startGifFrameExtraction(Fragment fragment, ImageListAdapter.ImageItem selectedGif, 
                                              GifFrameExtraction.ExtractionParams params) {
        // Any other fragment type is ignored silently, with no dialog or log.
        if (!(fragment instanceof ImageListFragment)) {
            return;
        }
        
        ImageListFragment imgFragment = (ImageListFragment) fragment;
        
        // State from an earlier task is cleared before the progress dialog appears; the total is 1
        // because exactly one GIF is processed.
        imgFragment.progressTotal = 1;
        imgFragment.progressCounter.set(0);
        imgFragment.processedImages.clear();
        imgFragment.successFiles.clear();
        
        StringBuilder taskInfo = new StringBuilder("GIF解帧中…\n");
        taskInfo.append("帧率: ").append(params.fps).append(" fps\n");
        taskInfo.append("格式: ").append(params.imageFormat.toUpperCase()).append("\n");
        taskInfo.append("质量: ").append(params.quality).append("%");
        
        imgFragment.showProgressDialog(taskInfo.toString());
        
        Context context = fragment.requireContext();
        
        GifFrameExtraction.extractGifFrames(context, selectedGif, params, 
                new GifFrameExtraction.GifFrameExtractionCallback() {
            // These run from the extraction's background thread or from whatever thread
            // ZeroKBFileHandler reports on, so every fragment method called here is reached from
            // that thread.
            @Override
            public void onExtractionStarted(String gifFileName) {
                imgFragment.appendLog("开始GIF解帧: " + gifFileName);
            }
            
            @Override
            public void onFrameExtracted(String gifFileName, int frameCount) {
                imgFragment.appendLog("提取完成: " + frameCount + " 帧");
            }
            
            @Override
            public void onExtractionSuccess(String gifFileName, String outputDirectory) {
                String dirName = new File(outputDirectory).getName();
                // The folder path goes in first, followed by every frame path, so successFiles
                // holds one entry more than the number of frames found.
                imgFragment.successFiles.add(outputDirectory);
                
                File outputDirFile = new File(outputDirectory);
                // Accepts all four extensions rather than only the chosen format, so frames left
                // in a reused folder by an earlier run in another format are counted and added
                // too.
                File[] frameFiles = outputDirFile.listFiles((dir, name) -> 
                    name.startsWith("frame_") && (name.endsWith(".png") || 
                    name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".webp")));
                
                if (frameFiles != null) {
                    for (File frame : frameFiles) {
                        imgFragment.successFiles.add(frame.getAbsolutePath());
                    }
                }
                
                imgFragment.appendLog(gifFileName + " 解帧完成");
                imgFragment.appendLog("   输出目录: " + dirName);
                imgFragment.appendLog("   生成 " + (frameFiles != null ? frameFiles.length : 0) + " 个帧文件");
                // Both success and failure call onTaskDone, which is how the fragment learns this
                // GIF is finished.
                imgFragment.onTaskDone(gifFileName);
            }
            
            @Override
            public void onExtractionFailed(String gifFileName, String error) {
                imgFragment.appendLog(gifFileName + " 解帧失败: " + error);
                imgFragment.onTaskDone(gifFileName);
            }
            
            // Left empty; progress is driven by the success and failure callbacks instead.
            @Override
            public void onExtractionFinished() {
                
            }
            
            @Override
            public void onLog(String message) {
                imgFragment.appendLog(message);
            }
        });
    }
    
    /**
     * Every GIF's extraction starts immediately on its own thread, so all FFmpeg runs overlap and
     * share the same params object; an empty list sets a total of 0 and shows the dialog with no
     * task started.
     */
    public static void batchExtractGifFrames(Fragment fragment, List<ImageListAdapter.ImageItem> gifItems, 
                                           GifFrameExtraction.ExtractionParams params) {
        if (!(fragment instanceof ImageListFragment)) {
            return;
        }
        
        ImageListFragment imgFragment = (ImageListFragment) fragment;
        
        // The total is the list size, so the fragment expects one onTaskDone per GIF.
        imgFragment.progressTotal = gifItems.size();
        imgFragment.progressCounter.set(0);
        imgFragment.processedImages.clear();
        imgFragment.successFiles.clear();
        
        StringBuilder taskInfo = new StringBuilder("批量GIF解帧中…(共 " + imgFragment.progressTotal + " 个)\n");
        taskInfo.append("帧率: ").append(params.fps).append(" fps\n");
        taskInfo.append("格式: ").append(params.imageFormat.toUpperCase()).append("\n");
        taskInfo.append("质量: ").append(params.quality).append("%");
        
        imgFragment.showProgressDialog(taskInfo.toString());
        
        Context context = fragment.requireContext();
        
        for (ImageListAdapter.ImageItem gifItem : gifItems) {
            GifFrameExtraction.extractGifFrames(context, gifItem, params, 
                    new GifFrameExtraction.GifFrameExtractionCallback() {
                @Override
                public void onExtractionStarted(String gifFileName) {
                    imgFragment.appendLog("开始解帧: " + gifFileName);
                }
                
                @Override
                public void onFrameExtracted(String gifFileName, int frameCount) {
                    imgFragment.appendLog(gifFileName + " 提取 " + frameCount + " 帧");
                }
                
                @Override
                public void onExtractionSuccess(String gifFileName, String outputDirectory) {
                    // Unlike the single-GIF path, only the output folder is recorded here, not the
                    // individual frame files.
                    imgFragment.successFiles.add(outputDirectory);
                    imgFragment.appendLog(gifFileName + " 解帧完成");
                    imgFragment.onTaskDone(gifFileName);
                }
                
                @Override
                public void onExtractionFailed(String gifFileName, String error) {
                    imgFragment.appendLog(gifFileName + " 解帧失败: " + error);
                    imgFragment.onTaskDone(gifFileName);
                }
                
                @Override
                public void onExtractionFinished() {
                    
                }
                
                @Override
                public void onLog(String message) {
                    imgFragment.appendLog(message);
                }
            });
        }
    }
}
