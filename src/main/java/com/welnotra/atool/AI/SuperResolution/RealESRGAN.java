package com.welnotra.atool.AI.SuperResolution;

/**
 * Real-ESRGAN JNI 接口类
 */
public class RealESRGAN {
    static {
        System.loadLibrary("welnotra_realesrgan");
    }
    
    /**
     * 处理超分辨率图像
     * 
     * @param inputPath 输入图像路径
     * @param outputPath 输出图像路径
     * @param modelName 模型名称
     * @param scale 超分倍数
     * @param tileSize 分块大小
     * @param gpuid GPU ID
     * @param verbose 是否输出详细日志
     * @return 处理结果
     */
    public static native int process(String inputPath, String outputPath, String modelName, 
                                     int scale, int tileSize, int gpuid, int verbose);
    
    /**
     * 释放指定模型
     * 
     * @param modelName 模型名称
     * @return 释放结果
     */
    public static native int releaseModel(String modelName);
    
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
