/*
 * Locates a set of native libraries in a Llama/lib directory beside the app's files directory,
 * checks that they are present and non-empty, and loads them in a fixed order so that the JNI
 * methods loadModel, translate, translateStreaming and release can bind. The static isEnvComplete
 * check and the constructor use the same directory and the same list. The constructor throws
 * IllegalStateException if any library is missing or fails to load, so callers can test the
 * environment first. Streaming results come back through the StreamingCallback interface.
 */
package com.welnotra.atool.AI.Translation;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * JNI 推理类 - 加载 so 并调用 libllama
 */
public class LlamaInference {

    private static final String TAG = "LlamaInference";

    // 运行环境目录
    private static final String ENV_LIB_DIR = "Llama/lib";

    // so 文件列表（按加载顺序）
    private static final String[] SO_FILES = {
        "libggml.so",
        "libggml-base.so",
        "libggml-cpu.so",
        "libllama.so",
        "libweixiao_translation_llama.so"
    };

    private Context context;
    private long nativeHandle = 0;  // 模型上下文句柄

    /**
     * 检查 Llama 运行环境是否完整
     * @param context 应用上下文
     * @return true=所有 .so 文件均存在且非空
     */
    public static boolean isEnvComplete(Context context) {
        File libDir = getLibDir(context);
        if (!libDir.exists()) {
            return false;
        }
        for (String so : SO_FILES) {
            File f = new File(libDir, so);
            // A zero-length file counts as missing, so a truncated or empty download makes the
            // environment incomplete.
            if (!f.exists() || f.length() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取 lib 目录路径
     */
    private static File getLibDir(Context context) {
        File filesDir = context.getApplicationContext().getFilesDir();
        // Resolves against the parent of getFilesDir(), so the directory sits next to the files
        // directory, not inside it.
        return new File(filesDir.getParent(), ENV_LIB_DIR);
    }

    // Native methods
    public native boolean loadModel(String modelPath);
    public native String translate(String text, String targetLang);
    public native void translateStreaming(String text, String targetLang, StreamingCallback callback);
    public native void release();

    /** 流式回调接口 */
    public interface StreamingCallback {
        void onToken(String token);
        void onComplete(String fullResult);
        void onError(String error);
    }

    public LlamaInference(Context context) {
        this.context = context.getApplicationContext();
        if (!loadLibraries()) {
            Log.e(TAG, "Failed to load native libraries");
            throw new IllegalStateException("Failed to load native libraries");
        }
    }

    /**
     * 加载 Native 库并捕获错误
     */
    private boolean loadLibraries() {
        File libDir = getLibDir(context);
        if (!libDir.exists()) {
            Log.e(TAG, "Library directory does not exist: " + libDir.getAbsolutePath());
            return false;
        }

        for (String soFile : SO_FILES) {
            File soPath = new File(libDir, soFile);
            if (!soPath.exists()) {
                Log.e(TAG, "Missing SO file: " + soPath.getAbsolutePath());
                return false;
            }
            try {
                // Stops at the first failure, and libraries loaded earlier stay loaded in the
                // process.
                System.load(soPath.getAbsolutePath());
                Log.i(TAG, "Loaded " + soFile);
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Failed to load " + soFile + ": " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /** 检查模型是否已加载 */
    public boolean isModelLoaded() {
        return nativeHandle != 0;
    }
}
