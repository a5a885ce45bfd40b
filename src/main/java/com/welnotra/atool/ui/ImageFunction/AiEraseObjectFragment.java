/*
 * Lets the user paint over parts of an image, fills those parts in with an erase model they
 * choose, and saves the result as a JPEG. The image path, name and id arrive through the argument
 * bundle. The view decodes the path into srcBmp, which stays the current image and is replaced by
 * each model output. A settings dialog changes brush color, size, mask mode and thresholds
 * directly on the EraseView. Model loading, inpainting, saving and releasing all run on one
 * single-thread pool, so they run in the order queued; results return to the main thread through
 * mainHandler, where each callback first checks that the fragment is still added.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.AI.Erase.EraseModel;
import com.welnotra.atool.AI.Erase.EraseModelManager;
import com.welnotra.atool.AI.Erase.EraseModelSelectionDialog;
import com.welnotra.atool.AI.Erase.EraseView;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts build it with newInstance and may register a listener with setOnAiEraseObjectListener to
 * receive the saved file's path.
 */
public class AiEraseObjectFragment extends Fragment {

    private static final String TAG = "AiEraseObjectFragment";
    
    /**
     * Keys under which newInstance stores its arguments and onCreate reads them back; both sides
     * must use the same keys.
     */
    private static final String ARG_IMAGE_PATH = "image_path";
    private static final String ARG_IMAGE_NAME = "image_name";
    private static final String ARG_IMAGE_ID = "image_id";

    private String inputPath;
    private String imageName;
    private long imageId;
    
    private EraseView eraseView;
    private Button btnClear;
    private Button btnRun;
    private Button btnSave;
    private Button btnSettings;
    
    /**
     * Current image: the decoded input at first, then each model output. Runs read it as the
     * source and saves write it out, so successive erasures build on each other.
     */
    private Bitmap srcBmp;
    /**
     * Null until the first load. It is replaced each time a model is chosen in runErase and closed
     * on the pool in onDestroyView.
     */
    private EraseModel eraseModel;
    
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so tasks run one after another in submission order. The code relies on
     * that to recycle bitmaps and close the model only after earlier queued runs and saves that
     * use them.
     */
    private final ExecutorService ioPool = Executors.newSingleThreadExecutor();
    
    private OnAiEraseObjectListener listener;
    
    /**
     * Receives the absolute path of the saved JPEG after a successful save, just before the
     * fragment leaves through back navigation.
     */
    public interface OnAiEraseObjectListener {
        void onAiEraseObjectSuccess(String outputPath);
    }
    
    /**
     * Packs the three values into the argument bundle rather than fields, so the framework can
     * restore them when it recreates the fragment.
     */
    public static AiEraseObjectFragment newInstance(String imagePath, String imageName, long imageId) {
        AiEraseObjectFragment fragment = new AiEraseObjectFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);
        args.putString(ARG_IMAGE_NAME, imageName);
        args.putLong(ARG_IMAGE_ID, imageId);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep null and 0.
        if (getArguments() != null) {
            inputPath = getArguments().getString(ARG_IMAGE_PATH);
            imageName = getArguments().getString(ARG_IMAGE_NAME);
            imageId = getArguments().getLong(ARG_IMAGE_ID);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View root = inflater.inflate(R.layout.fragment_ai_erase_object, container, false);
        
        // 初始化视图
        eraseView = root.findViewById(R.id.eraseView);
        btnClear = root.findViewById(R.id.btnClear);
        btnRun = root.findViewById(R.id.btnRun);
        btnSave = root.findViewById(R.id.btnSave);
        btnSettings = root.findViewById(R.id.btnSettings);
        
        return root;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Decodes at full size. A null result covers a missing or undecodable file; the fragment
        // then leaves by simulating back and never wires the buttons.
        srcBmp = BitmapFactory.decodeFile(inputPath);
        if (srcBmp == null) {
            Toast.makeText(getContext(), "图片加载失败", Toast.LENGTH_SHORT).show();
            requireActivity().onBackPressed();
            return;
        }
        
        // 设置图片到 EraseView
        eraseView.setImageBitmap(srcBmp);
        // Clearing only wipes the strokes on the view; srcBmp, including earlier erase results, is
        // kept.
        btnClear.setOnClickListener(v -> {
            eraseView.clearDraw();
        });
        
        // 运行修复按钮
        btnRun.setOnClickListener(v -> {
            runErase();
        });
        
        // 保存结果按钮
        btnSave.setOnClickListener(v -> {
            saveResult();
        });
        
        // 设置按钮
        btnSettings.setOnClickListener(v -> {
            showSettingsDialog();
        });
    }
    
    /**
     * 显示设置对话框
     */
    private void showSettingsDialog() {
        // Every control in the dialog writes straight into eraseView as it changes, so there is
        // nothing to apply on OK; the positive button only dismisses.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        
        // 创建设置对话框布局
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_erase_settings, null);
        builder.setView(dialogView);
        builder.setTitle("擦除设置");
        
        // 颜色设置
        View colorPreview = dialogView.findViewById(R.id.colorPreview);
        colorPreview.setBackgroundColor(eraseView.getBrushColor());

        //颜色选择
        GridLayout colorGrid = dialogView.findViewById(R.id.colorContainer);
        // Removes any children the layout declares, so the grid holds exactly the twelve buttons
        // built below.
        colorGrid.removeAllViews();
        
        // 颜色列表
        int[] colors = {
            Color.parseColor("#FF2193"),  // 默认粉色 
            Color.RED,                   // 红色
            Color.GREEN,                 // 绿色
            Color.BLUE,                  // 蓝色
            Color.YELLOW,                // 黄色
            Color.MAGENTA,               // 品红
            Color.CYAN,                  // 青色
            Color.BLACK,                 // 黑色
            Color.WHITE,                 // 白色
            Color.parseColor("#9C27B0"), // 紫色
            Color.parseColor("#FF9800"), // 橙色
            Color.parseColor("#795548")  // 棕色
        };
        
        // 颜色名称
        String[] colorNames = {
            "默认", "红色", "绿色", "蓝色", "黄色", "品红",
            "青色", "黑色", "白色", "紫色", "橙色", "棕色"
        };
        
        // 动态创建颜色按钮
        for (int i = 0; i < colors.length; i++) {
            Button colorButton = new Button(requireContext());
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Width 0 with a column weight of 1 makes the buttons share each row's width evenly.
            params.width = 0;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.setMargins(4, 4, 4, 4);
            colorButton.setLayoutParams(params);
            colorButton.setBackgroundColor(colors[i]);
            colorButton.setText(colorNames[i]);
            // The text is black or white, whichever contrasts with the button color.
            colorButton.setTextColor(getContrastColor(colors[i]));
            // The color is kept in the tag and read back on click, so the listener does not depend
            // on the loop index.
            colorButton.setTag(colors[i]);
            
            colorButton.setOnClickListener(v -> {
                int selectedColor = (int) v.getTag();
                eraseView.setBrushColor(selectedColor);
                colorPreview.setBackgroundColor(selectedColor);
            });
            
            colorGrid.addView(colorButton);
        }
        
        // 画笔大小设置
        SeekBar brushSizeSeekBar = dialogView.findViewById(R.id.brushSizeSeekBar);
        TextView brushSizeText = dialogView.findViewById(R.id.brushSizeText);
        // The bar starts at 0 for a 5 px brush, so progress is size minus 5: a 30 px brush shows
        // progress 25, and onProgressChanged adds the 5 back.
        brushSizeSeekBar.setProgress(eraseView.getBrushSize() - 5);
        updateBrushSizeText(brushSizeText, eraseView.getBrushSize());
        
        brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int size = progress + 5;
                eraseView.setBrushSize(size);
                updateBrushSizeText(brushSizeText, size);
            }
            
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        // 遮罩模式设置（0 = 颜色检测模式，1 = 路径模式）
        TextView maskModeText = dialogView.findViewById(R.id.maskModeText);
        Button toggleMaskModeBtn = dialogView.findViewById(R.id.toggleMaskModeBtn);
        updateMaskModeUI(maskModeText, toggleMaskModeBtn);
        
        toggleMaskModeBtn.setOnClickListener(v -> {
            int currentMode = eraseView.getMaskMode();
            // Only modes 0 and 1 are used here; any value other than 0 flips to 0.
            int newMode = (currentMode == 0) 
                    ? 1 
                    : 0;
            eraseView.setMaskMode(newMode);
            updateMaskModeUI(maskModeText, toggleMaskModeBtn);
            
            // 显示/隐藏阈值设置
            View thresholdContainer = dialogView.findViewById(R.id.thresholdContainer);
            // The thresholds only matter in color-detection mode, so their controls are hidden in
            // path mode.
            updateThresholdVisibility(thresholdContainer, newMode);
        });
        
        // 阈值设置 - 仅在颜色检测模式下显示
        View thresholdContainer = dialogView.findViewById(R.id.thresholdContainer);
        updateThresholdVisibility(thresholdContainer, eraseView.getMaskMode());
        
        SeekBar colorThresholdSeekBar = dialogView.findViewById(R.id.colorThresholdSeekBar);
        TextView colorThresholdText = dialogView.findViewById(R.id.colorThresholdText);
        colorThresholdSeekBar.setProgress(eraseView.getColorThreshold());
        colorThresholdText.setText(String.valueOf(eraseView.getColorThreshold()));
        
        colorThresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int threshold = progress;
                // setMaskThresholds takes both values, so each bar passes the other threshold's
                // current value unchanged.
                eraseView.setMaskThresholds(threshold, eraseView.getBrightnessThreshold());
                colorThresholdText.setText(String.valueOf(threshold));
            }
            
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        
        SeekBar brightnessThresholdSeekBar = dialogView.findViewById(R.id.brightnessThresholdSeekBar);
        TextView brightnessThresholdText = dialogView.findViewById(R.id.brightnessThresholdText);
        brightnessThresholdSeekBar.setProgress(eraseView.getBrightnessThreshold());
        brightnessThresholdText.setText(String.valueOf(eraseView.getBrightnessThreshold()));
        
        brightnessThresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int threshold = progress;
                eraseView.setMaskThresholds(eraseView.getColorThreshold(), threshold);
                brightnessThresholdText.setText(String.valueOf(threshold));
            }
            
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        
        // 底部按钮
        builder.setPositiveButton("确定", null);
        // Applies the defaults to the view as the dialog closes. The dialog's widgets are not
        // updated, and the next opening reads the new values back from the view.
        builder.setNegativeButton("重置默认", (dialog, which) -> {
            // 重置为默认设置
            eraseView.setBrushColor(Color.parseColor("#FF2193"));
            eraseView.setBrushSize(30);
            eraseView.setMaskThresholds(30, 80);
            eraseView.setMaskMode(0);
            Toast.makeText(requireContext(), "已重置为默认设置", Toast.LENGTH_SHORT).show();
        });
        
        // 显示对话框
        builder.show();
    }
    
    /**
     * 更新画笔大小文本显示
     */
    private void updateBrushSizeText(TextView textView, int size) {
        textView.setText(size + "px");
    }
    
    /**
     * 获取对比色（用于按钮文字颜色）
     */
    private int getContrastColor(int color) {
        // Weights red, green and blue by 0.299, 0.587 and 0.114 to get a brightness between 0 and
        // 1. For yellow (255, 255, 0) that is (76.2 + 149.7) / 255 ≈ 0.89, so the text is black;
        // for blue (0, 0, 255) it is 0.114, so the text is white.
        double brightness = (Color.red(color) * 0.299 +
                            Color.green(color) * 0.587 +
                            Color.blue(color) * 0.114) / 255;
        return brightness > 0.5 ? Color.BLACK : Color.WHITE;
    }
    
    /**
     * 更新遮罩模式UI
     */
    private void updateMaskModeUI(TextView modeText, Button toggleBtn) {
        // Mode 0 is color detection; any other value is shown as path mode.
        int mode = eraseView.getMaskMode();
        if (mode == 0) {
            modeText.setText("当前模式：颜色检测\n通过检测绘制颜色生成掩码");
            toggleBtn.setText("切换到路径模式");
        } else {
            modeText.setText("当前模式：路径模式\n直接使用绘制路径作为掩码");
            toggleBtn.setText("切换到颜色检测模式");
        }
    }
    
    /**
     * 更新阈值设置可见性
     */
    private void updateThresholdVisibility(View thresholdContainer, int mode) {
        if (mode == 0) {
            thresholdContainer.setVisibility(View.VISIBLE);
        } else {
            thresholdContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * 运行修复
     */
    private void runErase() {
        // 先显示模型选择对话框
        EraseModelSelectionDialog.show(requireContext(), new EraseModelSelectionDialog.Callback() {
            @Override
            public void onModelSelected(EraseModelManager.ModelInfo model) {
                // 异步加载模型
                ioPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A model is loaded on every run, even when the same entry is picked
                            // again. Loading happens on the pool, and the erase itself is started
                            // from the main thread afterwards.
                            String p = model.getModelPath();
                            Log.d(TAG, "加载模型: " + p);
                            
                            // 关闭现有模型
                            if (eraseModel != null) {
                                // The old model is closed before the new one is built. A failure
                                // while closing is ignored so the new load still goes ahead.
                                try {
                                    eraseModel.close();
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                            
                            // 加载新模型
                            eraseModel = new EraseModel(requireContext(), p);
                            // realRunErase touches views, so it is posted to the main thread. The
                            // isAdded check drops the result if the fragment has been removed in
                            // the meantime.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    if (eraseModel != null) {
                                        // 执行修复操作
                                        realRunErase();
                                    } else {
                                        Toast.makeText(getContext(), "模型加载失败", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } catch (final Exception e) {
                            // Load errors are reported as a toast with the exception message, and
                            // nothing else is started.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    Toast.makeText(getContext(), "模型加载失败:" + e.getMessage(), Toast.LENGTH_LONG).show();
                                    Log.e(TAG, "模型加载异常", e);
                                }
                            });
                        }
                    }
                });
            }
        });
    }
    
    /**
     * 实际执行图像修复
     */
    private void realRunErase() {
        // Guards direct calls; the path through runErase reaches this point only after a load.
        if (eraseModel == null) {
            Toast.makeText(getContext(), "模型未加载", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // A null result stops the run before the button is disabled, so the button stays usable.
        final Bitmap drawn = eraseView.getDrawnBitmap();
        if (drawn == null) {
            Toast.makeText(getContext(), "请先绘制要擦除的区域", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The button stays disabled until the main-thread success or failure callback re-enables
        // it, which keeps a second run from being queued in the meantime.
        btnRun.setEnabled(false);
        
        ioPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取掩码
                    Bitmap mask;
                    // Mode 1 takes the view's own mask and falls back to color matching on the
                    // drawn bitmap when that is null; any other mode uses color matching.
                    if (eraseView.getMaskMode() == 1) {
                        // 路径模式：使用掩码图片
                        mask = eraseView.getMaskBitmap();
                        if (mask == null) {
                            // 如果掩码图片为空，改用颜色检测生成掩码
                            mask = createMaskByColor(drawn);
                        }
                    } else {
                        // 颜色模式：根据绘制颜色生成掩码
                        mask = createMaskByColor(drawn);
                    }
                    
                    // 执行修复
                    final Bitmap out = eraseModel.run(srcBmp, mask);
                    
                    // 释放掩码内存
                    if (mask != null && mask != drawn && !mask.isRecycled()) {
                        // The mask is recycled as soon as the model call returns, unless it is the
                        // drawn bitmap itself.
                        mask.recycle();
                    }
                    
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            // 更新原图 (the old one is recycled on the pool, after a save queued with it)
                            if (srcBmp != null && !srcBmp.isRecycled() && srcBmp != out) {
                                ioPool.execute(srcBmp::recycle);
                            }
                            // srcBmp is reassigned here on the main thread, so the next run and
                            // any later save use this output.
                            srcBmp = out;
                            eraseView.setImageBitmap(out);
                            btnRun.setEnabled(true);
                            Toast.makeText(getContext(), "修复完成", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (final Exception e) {
                    // On failure srcBmp and the view keep the previous image, and the button is
                    // re-enabled.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            Toast.makeText(getContext(), "修复失败:" + e.getMessage(), Toast.LENGTH_LONG).show();
                            btnRun.setEnabled(true);
                            Log.e(TAG, "修复异常", e);
                        }
                    });
                }
            }
        });
    }
    

    /**
     * 根据绘制颜色和阈值生成掩码
     * 各通道与画笔颜色的差值都在阈值内的像素视为需要修复的区域
     */
    private Bitmap createMaskByColor(Bitmap drawn) {
            // Reads every pixel into one int array of w × h entries; a 4000 × 3000 image needs 12
            // million ints, about 48 MB, on top of the mask bitmap.
            int w = drawn.getWidth();
            int h = drawn.getHeight();
            Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            int[] px = new int[w * h];
            drawn.getPixels(px, 0, w, 0, 0, w, h);
            
            // 获取当前绘制颜色
            int[] brushColorRGB = eraseView.getBrushColorRGB();
            int brushR = brushColorRGB[0];
            int brushG = brushColorRGB[1];
            int brushB = brushColorRGB[2];
            
            // 获取统一阈值
            int[] thresholds = eraseView.getMaskThresholds();
            int colorThreshold = thresholds[0];     // RGB 阈值
            @SuppressWarnings("UnusedVariable")
            int brightnessThreshold = thresholds[1]; // 保留但暂不使用
        
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // Unpacks the ARGB int. Alpha is ignored, so only red, green and blue are compared.
            int b = (c) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int r = (c >> 16) & 0xFF;
            
            int diffR = Math.abs(r - brushR);
            int diffG = Math.abs(g - brushG);
            int diffB = Math.abs(b - brushB);
            
            // A pixel is masked only if all three channel differences are within the threshold.
            // With a red brush (255, 0, 0) and threshold 30, pixel (240, 20, 10) differs by 15, 20
            // and 10 and becomes black; pixel (200, 0, 0) differs by 55 in red and stays white.
            if (diffB <= colorThreshold && diffG <= colorThreshold && diffR <= colorThreshold) {
                px[i] = 0xFF000000; // 黑色，需要修复的区域
            } else {
                px[i] = 0xFFFFFFFF; // 白色，保持不变的区域
            }
        }
        
        // The mask has the same size as the drawn bitmap: black marks the area to repaint and
        // white the area to keep.
        mask.setPixels(px, 0, w, 0, 0, w, h);
        return mask;
    }
    
    /**
     * 保存修复结果
     */
    private void saveResult() {
        // What gets saved is srcBmp, the last erase result, without the brush strokes painted on
        // the view's copy; it is written out on the pool thread.
        Bitmap bmp = srcBmp;
        // srcBmp is null before a successful decode and after onDestroyView.
        if (bmp == null) {
            Toast.makeText(getContext(), "没有可保存的图片", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The result of mkdirs is not checked. A missing directory shows up later as an exception
        // from FileOutputStream, which the catch below reports.
        File dir = GetProjectCatalogue.getProjectDirectoryFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        // 生成输出文件名：AI擦除_时间戳_原文件名.jpg
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", 
                Locale.getDefault()).format(new Date());
        
        // 获取原文件的基本名称（不包含扩展名）
        String originalBaseName = imageName;
        // Only a dot after the first character counts as an extension: photo.v2.jpg gives
        // photo.v2, while .hidden keeps its full name because its dot is at index 0.
        int lastDotIndex = imageName.lastIndexOf('.');
        if (lastDotIndex > 0) {
            originalBaseName = imageName.substring(0, lastDotIndex);
        }
        
        // For photo.jpg this gives AI擦除_ followed by the date and time to the second, then
        // _photo.jpg. Two saves of the same image within one second produce the same name, and the
        // second overwrites the first.
        String outputFileName = String.format("AI擦除_%s_%s.jpg", timeStamp, originalBaseName);
        final File outFile = new File(dir, outputFileName);
        
        ioPool.execute(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the stream even when compress throws; 95 is the JPEG
                // quality on a scale of 0 to 100.
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    fos.flush();
                    
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            // Runs on the main thread after compress and flush. The listener gets
                            // the absolute path, then the fragment leaves as if back were pressed.
                            Notice.notifyNewMedia(requireContext(), outFile);
                            if (listener != null) {
                                listener.onAiEraseObjectSuccess(outFile.getAbsolutePath());
                            }
                            requireActivity().onBackPressed();
                        }
                    });
                } catch (Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            Toast.makeText(getContext(), "保存失败:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "保存异常", e);
                        }
                    });
                }
            }
        });
    }
    
    /**
     * May be null; passing null stops the success notifications.
     */
    public void setOnAiEraseObjectListener(OnAiEraseObjectListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The bitmap and the model are released on the pool, after the tasks that may still be
        // using them in a model run or a save, or still loading the model.
        final Bitmap bmp = srcBmp;
        // The field is cleared at once, but the bitmap is recycled only when the pool reaches this
        // task.
        srcBmp = null;
        ioPool.execute(() -> {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            
            // eraseModel is read when the task runs, not when it is queued, so a model assigned by
            // an earlier queued load is the one that gets closed.
            final EraseModel model = eraseModel;
            eraseModel = null;
            if (model != null) {
                try {
                    model.close();
                } catch (Exception e) {
                    Log.e(TAG, "关闭模型异常", e);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // After shutdown the pool rejects new tasks, so nothing may be queued on ioPool once
        // onDestroy has run.
        super.onDestroy();
        // shutdown lets the queued tasks and releases finish; the pool lives as long as the
        // fragment, so a recreated view can still use it.
        ioPool.shutdown();
    }
}
