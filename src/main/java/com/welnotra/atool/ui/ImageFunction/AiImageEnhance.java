/*
 * Upscales one image with a RealESRGAN model on a background thread: the image is cut into
 * overlapping 256-pixel tiles, and each tile is written to a temporary JPEG and passed to
 * RealESRGAN.process. Each enlarged result is read back and painted onto a single output bitmap at
 * the tile's origin multiplied by the model's scale factor. The finished bitmap is saved as a PNG
 * in the project directory and passed through the zero-byte check, which triggers the media-store
 * notice and the success callback. Progress, logs, timing and failures all go through
 * AiEnhancementCallback, and the model is released at the end of every run.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.welnotra.atool.AI.SuperResolution.AiModelManager;
import com.welnotra.atool.AI.SuperResolution.RealESRGAN;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.ImageListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * AI图片超分辨率增强工具类，按分块方式处理
 */
public class AiImageEnhance {
    /**
     * Input tile edge used by enhanceImage for cropping; it is separate from the tileSize
     * argument, which is only forwarded to RealESRGAN.process.
     */
    public static final int TILE = 256;
    /**
     * Pixels each non-first tile reaches back left and up, so neighbouring tiles share a strip
     * that the later-drawn tile paints over.
     */
    public static final int OVERLAP = 16; // 重叠区域，防止边缘错位

    // 分块大小选项 (像素)
    public static final int[] TILE_SIZES = {64, 128, 256, 512, 1024}; // 支持1024像素
    /**
     * Index-aligned with TILE_SIZES, so label i describes size i; both arrays hold five entries
     * and must stay the same length.
     */
    public static final String[] TILE_SIZE_LABELS = {"64像素 (低内存)", "128像素 (平衡)", "256像素 (性能)", "512像素 (高质量)", "1024像素 (极限)"};

    // 线程数选项
    public static final int[] THREAD_COUNTS = {1, 2, 3, 4};
    /**
     * Index-aligned with THREAD_COUNTS; both arrays hold four entries.
     */
    public static final String[] THREAD_COUNT_LABELS = {"1线程 (省电)", "2线程 (推荐)", "3线程 (高速)", "4线程 (极限)"};

    // AI增强回调接口
    public interface AiEnhancementCallback {
        /**
         * Sent from the worker thread after the first garbage collection, before the input file is
         * checked.
         */
        void onEnhancementStarted();
        /**
         * Only reached through the zero-byte check's onValidFile, carrying the saved file's
         * absolute path.
         */
        void onEnhancementSuccess(String outputPath);
        /**
         * May be followed by onTimeStatistics when an exception was caught, but plain early
         * returns report no time.
         */
        void onEnhancementFailed(String error);
        /**
         * Progress is an integer percentage of finished tiles.
         */
        void onEnhancementProgress(String message, int progress);
        void onLog(String message);
        void onMemoryCleanup();
        /**
         * Not invoked by any code in this class.
         */
        void onModelLoaded(String modelName);
        /**
         * Measured from the start of the worker thread to the end of saving, or to the caught
         * exception.
         */
        void onTimeStatistics(long timeMs); // 时间统计回调
        /**
         * Sent only on the full success path, after the result has been saved and checked.
         */
        void onTaskComplete(); // 任务完成回调
    }

    /**
     * 获取指定模型的超分倍数
     */
    public static int getScaleFactor(String modelName) {
        // Switching on a null String throws NullPointerException in Java, so modelName must be
        // non-null.
        switch (modelName) {
            case "realesr-animevideov3-x2":
                return 2;
            case "realesr-animevideov3-x3":
                return 3;
            case "realesr-animevideov3-x4":
            case "realesrgan-x4plus-anime":
            case "realesrgan-x4plus":
            // Any unlisted model name falls through to a scale of 4, the same as the explicit x4
            // models.
            default:
                return 4;
        }
    }

    /**
     * 获取模型的显示名称
     */
    public static String getModelDisplayName(String modelName) {
        switch (modelName) {
            case "realesr-animevideov3-x2":
                return "动漫图片/视频2倍超分";
            case "realesr-animevideov3-x3":
                return "动漫图片/视频3倍超分";
            case "realesr-animevideov3-x4":
                return "动漫图片/视频4倍超分";
            case "realesrgan-x4plus-anime":
                return "动漫图片/插画/视频4倍超分";
            case "realesrgan-x4plus":
                return "通用超分模型";
            default:
                // Unknown names are shown as the raw model name.
                return modelName;
        }
    }

    /**
     * 增强图片 - 分块超分处理
     */
    public static void enhanceImage(Context context, ImageListAdapter.ImageItem imageItem, AiModelManager.ModelInfo model, int tileSize, int tilePrepadding, 
                                  int threadCount, AiEnhancementCallback callback) {
        // 预先获取超分倍数，确保在整个方法中可用
        final int scaleFactor = getScaleFactor(model.name);
        
        // All work and every callback run on this new thread, so callers must move UI updates to
        // their own thread.
        new Thread(() -> {
            long startTime = System.currentTimeMillis();
            // 获取模型路径
            String modelPath = model.getModelPath();
            String modelName = model.name;
            // Because of the finally block below, the model is released and onMemoryCleanup is
            // sent even after the early returns inside this try.
            try {
                // 确保系统内存充足
                System.gc();
                
                callback.onEnhancementStarted();
                
                // 检查输入文件
                File inputFile = new File(imageItem.path);
                // Both this check and the decode failure return before any bitmap is allocated.
                if (!inputFile.exists()) {
                    callback.onEnhancementFailed("输入文件不存在");
                    return;
                }
                
                // 使用Bitmap读取图片
                BitmapFactory.Options options = new BitmapFactory.Options();
                // ARGB_8888 matches the output bitmap's config, so the tiles drawn into it share
                // one pixel format.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap inputBitmap = BitmapFactory.decodeFile(inputFile.getAbsolutePath(), options);
                if (inputBitmap == null) {
                    callback.onEnhancementFailed("解码失败");
                    return;
                }
                
                int inW = inputBitmap.getWidth();
                int inH = inputBitmap.getHeight();
                
                callback.onLog("原图尺寸: " + inW + "x" + inH);
                
                // 计算输出尺寸
                callback.onLog("超分倍数: " + scaleFactor + "倍");
                
                // The output is sized from the input, not from the tiles. For example, a 600x400
                // input with a x4 model gives a 2400x1600 canvas.
                int outW = inW * scaleFactor;
                int outH = inH * scaleFactor;
                callback.onLog("目标尺寸: " + outW + "x" + outH);
                
                // 创建输出图片
                Bitmap outputBitmap;
                // Only this allocation guards against OutOfMemoryError, because the outer catch
                // handles Exception, which does not cover Errors.
                try {
                    outputBitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    inputBitmap.recycle();
                    callback.onEnhancementFailed("内存不足，无法创建输出图片: " + outW + "x" + outH);
                    return;
                }
                Canvas canvas = new Canvas(outputBitmap);
                
                // 分块处理参数
                int tileW = TILE;
                int tileH = TILE;
                // Ceiling division. For a width of 600 this gives (600+255)/256 = 3 columns,
                // starting at x = 0, 256 and 512.
                int xn = (inW + tileW - 1) / tileW;
                int yn = (inH + tileH - 1) / tileH;
                int totalTiles = xn * yn;
                int completedTiles = 0;
                
                long startTileTime = System.currentTimeMillis();
                
                // 分块处理每个区域
                for (int yi = 0; yi < yn; yi++) {
                    for (int xi = 0; xi < xn; xi++) {
                        // 计算当前瓦片的范围
                        int x = xi * tileW;
                        int y = yi * tileH;
                        
                        // 考虑重叠区域
                        int tx = x > 0 ? x - OVERLAP : x;
                        int ty = y > 0 ? y - OVERLAP : y;
                        
                        // 裁剪宽高含两侧重叠区域，且不超出图片边界
                        int w = Math.min(TILE + OVERLAP * 2, inW - tx);
                        int h = Math.min(TILE + OVERLAP * 2, inH - ty);
                        
                        // 裁剪当前瓦片
                        Bitmap tileBitmap = Bitmap.createBitmap(inputBitmap, tx, ty, w, h);
                        
                        // 短边超过512像素时按比例缩小
                        int tileShort = Math.min(tileBitmap.getWidth(), tileBitmap.getHeight());
                        // Scales a tile down proportionally so its shorter side is 512 pixels
                        // before upscaling.
                        if (tileShort > 512) {
                            int maxSize = 512;
                            float scale = (float) maxSize / tileShort;
                            int newWidth = (int)(tileBitmap.getWidth() * scale);
                            int newHeight = (int)(tileBitmap.getHeight() * scale);
                            Bitmap scaledTile = Bitmap.createScaledBitmap(tileBitmap, newWidth, newHeight, true);
                            tileBitmap.recycle();
                            tileBitmap = scaledTile;
                        }
                        
                        // 临时分块文件目录
                        File tempDir = new File("/storage/emulated/0/welnotra/ATool/Userfile/cache/tiles");
                        if (!tempDir.exists()) {
                            tempDir.mkdirs();
                        }
                        
                        // 保存瓦片为临时文件 (使用质量较高的JPEG格式)
                        File tempInput = new File(tempDir, System.currentTimeMillis() + ".jpg");
                        FileOutputStream inStream = null;
                        try {
                            inStream = new FileOutputStream(tempInput);
                            // Quality 95 JPEG keeps the tile's compression loss small before the
                            // model runs on it.
                            tileBitmap.compress(Bitmap.CompressFormat.JPEG, 95, inStream);
                        } catch (IOException e) {
                            callback.onEnhancementFailed("临时文件写入失败: " + e.getMessage());
                            return;
                        } finally {
                            if (inStream != null) {
                                try {
                                    inStream.close();
                                } catch (IOException e) {
                                    // 忽略关闭异常
                                }
                            }
                        }
                        
                        // 超分输出文件
                        File tempOutput = new File(tempDir, "t_" + System.currentTimeMillis() + ".png");
                        
                        // 记录瓦片处理开始时间
                        long tileStartTime = System.currentTimeMillis();
                        
                        // 使用RealESRGAN进行超分处理
                        int result = RealESRGAN.process(modelPath, tempInput.getAbsolutePath(), tempOutput.getAbsolutePath(), 
                            tileSize, tilePrepadding, threadCount, scaleFactor);
                        
                        // 记录瓦片处理结束时间
                        long tileEndTime = System.currentTimeMillis();
                        
                        // Any non-zero result stops the whole image at this tile, after deleting
                        // both temporary files.
                        if (result != 0) {
                            callback.onEnhancementFailed("子块处理失败: " + result);
                            tempInput.delete();
                            tempOutput.delete();
                            tileBitmap.recycle();
                            return;
                        }
                        
                        // 读取超分结果
                        Bitmap tileResult = BitmapFactory.decodeFile(tempOutput.getAbsolutePath());
                        if (tileResult == null) {
                            callback.onEnhancementFailed("子块解码失败");
                            tempInput.delete();
                            tempOutput.delete();
                            tileBitmap.recycle();
                            return;
                        }
                        
                        // 计算目标区域 (与裁剪起点对应)
                        int dx = (x > 0 ? (x - OVERLAP) : x) * scaleFactor;
                        int dy = (y > 0 ? (y - OVERLAP) : y) * scaleFactor;
                        
                        // 超分结果尺寸
                        int dw = tileResult.getWidth();
                        int dh = tileResult.getHeight();
                        
                        // 绘制到输出画布
                        canvas.drawBitmap(tileResult, null, new Rect(dx, dy, dx+dw, dy+dh), null);
                        
                        // 清理临时文件
                        tempInput.delete();
                        tempOutput.delete();
                        tileBitmap.recycle();
                        tileResult.recycle();
                        
                        completedTiles++;
                        // Integer division rounds down. With 9 tiles, the third finished tile
                        // reports 33.
                        int progress = (completedTiles * 100) / totalTiles;
                        callback.onEnhancementProgress("分块处理中", progress);
                        
                        // 记录每个瓦片的处理时间
                        long tileTime = tileEndTime - tileStartTime;
                        // Logs one line every five tiles, plus the final tile. With 12 tiles,
                        // lines appear at 5, 10 and 12.
                        if (completedTiles % 5 == 0 || completedTiles == totalTiles) { // 每完成5个瓦片或最后一个瓦片时记录一次时间
                            callback.onLog(String.format("瓦片 %d/%d 处理时间: %dms", completedTiles, totalTiles, tileTime));
                        }
                    }
                }
                
                // 记录瓦片处理结束时间并计算总时间
                long endTileTime = System.currentTimeMillis();
                long tileProcessingTime = endTileTime - startTileTime;
                
                // 保存结果
                long saveStartTime = System.currentTimeMillis();
                // The check dot > 0 keeps a name that starts with its only dot, such as ".png",
                // whole instead of leaving an empty base name.
                int dot = imageItem.name.lastIndexOf('.');
                String outputPath = GetProjectCatalogue.getProjectDirectory() +
                        File.separator +
                        new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) +
                        "_" + (dot > 0 ? imageItem.name.substring(0, dot) : imageItem.name) + "_AI修复.png";
                File outputFile = new File(outputPath);
                
                // 保存结果
                FileOutputStream outStream = null;
                try {
                    outStream = new FileOutputStream(outputFile);
                    // PNG is lossless, so the quality argument 95 has no effect here.
                    outputBitmap.compress(Bitmap.CompressFormat.PNG, 95, outStream);
                } catch (IOException e) {
                    callback.onEnhancementFailed("输出文件写入失败: " + e.getMessage());
                    return;
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            // 忽略关闭异常
                        }
                    }
                }
                
                long saveEndTime = System.currentTimeMillis();
                long saveTime = saveEndTime - saveStartTime;
                
                // 检查输出文件大小，删除0KB文件
                ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outputFile, new ZeroKBFileHandler.ZeroKBFileListener() {
                    @Override
                    public void onZeroKBFileDeleted(File file, boolean success, String message) {
                    }
                    
                    @Override
                    public void onValidFile(File file) {
                        // 通知媒体库新图片生成
                        Notice.notifyNewImage(context, file);
                        
                        // 成功
                        callback.onEnhancementSuccess(file.getAbsolutePath());
                    }
                    
                    @Override
                    public void onFileNotExists(File file) {
                        // 文件不存在
                    }
                    
                    @Override
                    public void onBatchComplete(int totalFiles, int deletedFiles, int validFiles) {
                        // 批量处理完成
                    }
                });
                
                // 清理资源
                inputBitmap.recycle();
                outputBitmap.recycle();
                
                // 计算总耗时
                long totalTime = System.currentTimeMillis() - startTime;
                callback.onTimeStatistics(totalTime);
                
                // 任务完成回调
                callback.onTaskComplete();
                
            } catch (Exception e) {
                // Logs the stack trace locally before forwarding only the message to the callback.
                Log.e("AiImageEnhance", "AI增强处理异常", e);
                callback.onEnhancementFailed("处理异常: " + e.getMessage());
                
                // 计算总耗时
                long totalTime = System.currentTimeMillis() - startTime;
                callback.onTimeStatistics(totalTime);
            } finally {
                // 释放模型资源
                try {
                    // Runs on every exit from the try block, whether it returned normally,
                    // returned early or threw, and releases the model by its path.
                    int releaseResult = RealESRGAN.releaseModel(modelPath);
                    if (releaseResult == 0) {
                        callback.onLog("模型资源释放成功");
                    } else {
                        callback.onLog("模型资源释放失败: " + releaseResult);
                    }
                } catch (Exception ex) {
                    Log.e("AiImageEnhance", "释放模型资源异常", ex);
                    callback.onLog("释放模型资源异常: " + ex.getMessage());
                }
                
                // 强制释放内存
                System.gc();
                // Requests collection and finalization of the recycled bitmaps before telling the
                // caller that cleanup has finished.
                System.runFinalization();
                callback.onMemoryCleanup();
            }
        }).start();
    }
    
    /**
     * 释放RealESRGAN模型资源
     */
    public static void releaseAllModels(AiEnhancementCallback callback) {
        // Runs on its own thread so the caller does not block on the release; callback may be
        // null, and every use checks for that.
        new Thread(() -> {
            try {
                // A result of 0 is treated as success, and any other value is logged as a failure
                // code.
                int result = RealESRGAN.releaseAllModels();
                if (result == 0) {
                    if (callback != null) {
                        callback.onLog("所有AI模型资源已释放");
                    }
                } else {
                    if (callback != null) {
                        callback.onLog("释放所有AI模型资源失败: " + result);
                    }
                }
            } catch (Exception e) {
                Log.e("AiImageEnhance", "释放所有模型资源异常", e);
                if (callback != null) {
                    callback.onLog("释放所有模型资源异常: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * The same release as the version above, but results go only to the Android log, for callers
     * without a callback.
     */
    public static void releaseAllModels() {
        new Thread(() -> {
            try {
                int result = RealESRGAN.releaseAllModels();
                if (result == 0) {
                    Log.d("AiImageEnhance", "所有AI模型资源已释放");
                } else {
                    Log.e("AiImageEnhance", "释放所有AI模型资源失败: " + result);
                }
            } catch (Exception e) {
                Log.e("AiImageEnhance", "释放所有模型资源异常", e);
            }
        }).start();
    }
}
