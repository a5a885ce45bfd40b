package com.welnotra.atool.AI.SuperResolution;

/**
 * Real-ESRGAN JNI 接口类
 */
public class RealESRGAN {
    static {
        // The native library is loaded once, when the class is first used. If it cannot be found,
        // an UnsatisfiedLinkError is thrown before any native method can run.
        System.loadLibrary("welnotra_realesrgan");
    }
    
    /**
     * 处理超分辨率图像
     * 
     * @param modelPath 模型目录（含 .param/.bin）
     * @param inputPath 输入图像路径
     * @param outputPath 输出图像路径
     * @param tileSize 分块大小
     * @param prepadding 分块预填充
     * @param threads 线程数
     * @param scale 超分倍数
     * @return 处理结果（0 为成功）
     */
    public static native int process(String modelPath, String inputPath, String outputPath,
                                     int tileSize, int prepadding, int threads, int scale);
    
    /**
     * 释放指定模型
     * 
     * @param modelPath 模型目录
     * @return 释放结果
     */
    public static native int releaseModel(String modelPath);
    
    /**
     * 释放所有模型
     * 
     * @return 释放结果
     */
    public static native int releaseAllModels();
    
    /**
     * 清理资源
     */
    public static native void cleanup();
}
