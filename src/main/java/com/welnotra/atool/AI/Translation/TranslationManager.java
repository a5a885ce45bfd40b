/*
 * Runs one translation at a time on a single background thread. Each call loads a fresh
 * LlamaInference with the model file, translates, then releases it, and reports status, tokens,
 * errors and the result to the caller's callback on the main thread. An AtomicBoolean blocks
 * overlapping jobs and is cleared in the job's finally block, after the native instance is
 * released. Texts longer than 500 characters go through the native streaming call, and shorter
 * ones through the single-result call.
 */
package com.welnotra.atool.AI.Translation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 翻译管理器
 * 核心执行器：通过 JNI 调用 Llama 推理
 */
public class TranslationManager {
    
    private Context context;
    private TranslationCallback callback;
    private ExecutorService executor;
    private Handler mainHandler;
    /**
     * Set before the job is queued, and cleared only when the job finishes or is refused up front.
     */
    private AtomicBoolean isTranslating = new AtomicBoolean(false);
    
    // 当前模型路径
    private String modelPath;
    
    // 翻译回调接口
    public interface TranslationCallback {
        void onProgress(String status);
        void onError(String error);
        void onSuccess(String result);
        void onToken(String token);  // 流式输出每个 token
    }
    
    // 限制长度：超过此长度使用流式翻译
    private static final int MAX_SYNC_LENGTH = 500;
    
    private LlamaInference llama;
    private static final String TAG = "TranslationManager";
    
    public TranslationManager(Context context, TranslationCallback callback) {
        this.context = context;
        this.callback = callback;
        // A single thread keeps jobs and release() in strict submission order, so release() runs
        // after any queued translation.
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * 设置模型路径
     */
    public void setModelPath(String path) {
        this.modelPath = path;
    }
    
    /**
     * 检查模型文件是否存在
     */
    public boolean checkModelExists() {
        if (modelPath == null) return false;
        File modelFile = new File(modelPath);
        // 最小阈值为 100MB
        return modelFile.exists() && modelFile.length() > 100_000_000;
    }
    
    /**
     * 执行翻译（带进度回调）
     */
    public void translate(String text, String targetLang) {
        // getAndSet claims the flag atomically, so two calls racing here cannot both start a job.
        if (isTranslating.getAndSet(true)) {
            notifyError("已有翻译任务进行中");
            return;
        }
        
        if (!checkModelExists()) {
            // Must be cleared here because no job runs and no finally block will reset it.
            isTranslating.set(false);
            notifyError("模型文件不存在");
            return;
        }
        
        executor.execute(() -> {
            try {
                // 1. 加载模型
                notifyProgress("加载模型中...");
                llama = new LlamaInference(context);
                boolean loaded = llama.loadModel(modelPath);
                if (!loaded) {
                    notifyError("模型加载失败");
                    // Returning here still runs the finally block, which releases the instance and
                    // clears the flag.
                    return;
                }
                
                notifyProgress("模型加载成功，开始翻译...");
                
                // 2. 判断是否使用流式翻译
                boolean useStreaming = text.length() > MAX_SYNC_LENGTH;
                
                if (useStreaming) {
                    translateStreamingInternal(text, targetLang);
                } else {
                    translateSyncInternal(text, targetLang);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Translation error", e);
                notifyError("翻译异常: " + e.getMessage());
            } finally {
                releaseLlama();
                isTranslating.set(false);
            }
        });
    }
    
    /**
     * 同步翻译（短文本）
     */
    private void translateSyncInternal(String text, String targetLang) {
        String result = llama.translate(text, targetLang);
        if (result != null && !result.isEmpty()) {
            if (result.startsWith("Error:")) {
                // Drops the first seven characters, so "Error: bad input" is reported as "bad
                // input".
                notifyError(result.substring(7));
            } else {
                notifySuccess(result);
            }
        } else {
            notifyError("翻译返回空结果");
        }
    }
    
    /**
     * 流式翻译（长文本）
     */
    private void translateStreamingInternal(String text, String targetLang) {
        llama.translateStreaming(text, targetLang, new LlamaInference.StreamingCallback() {
            @Override
            public void onToken(String token) {
                // Tokens reach the callback in arrival order, because one Handler queue keeps the
                // order in which runnables are posted.
                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.onToken(token);
                    }
                });
            }
            @Override
            public void onError(String error) {
                mainHandler.post(() -> notifyError(error));
            }
            @Override
            public void onComplete(String result) {
                mainHandler.post(() -> notifySuccess(result));
            }
        });
    }
    
    /**
     * 释放 Llama 实例
     */
    private void releaseLlama() {
        // The null check makes a second call a no-op, for example the job's finally followed later
        // by release().
        if (llama != null) {
            llama.release();
            llama = null;
            notifyProgress("模型已释放");
        }
    }
    
    /**
     * 释放所有资源
     */
    public void release() {
        executor.execute(() -> {
            releaseLlama();
            // Shutdown happens inside the last queued task, so earlier jobs finish first; after it
            // the executor accepts no new tasks.
            executor.shutdown();
        });
    }
    
    /**
     * 是否正在翻译
     */
    public boolean isTranslating() {
        return isTranslating.get();
    }
    
    private void notifyProgress(String msg) {
        mainHandler.post(() -> {
            if (callback != null) callback.onProgress(msg);
        });
    }
    
    private void notifyError(String error) {
        mainHandler.post(() -> {
            if (callback != null) callback.onError(error);
        });
    }
    
    private void notifySuccess(String result) {
        mainHandler.post(() -> {
            if (callback != null) callback.onSuccess(result);
        });
    }
}
