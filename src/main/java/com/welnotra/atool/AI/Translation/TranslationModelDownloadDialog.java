/*
 * Shows a non-cancelable dialog that fetches the available model list on a background thread. It
 * then fills a ListView through TranslationModelDownloadAdapter, or shows a server-unavailable
 * message if the list is empty. The dialog's shared progress bar and text mirror the download
 * events the adapter forwards through its DownloadListener: they show the percent while a download
 * runs and hide on success or error. All view changes are posted to the main thread through one
 * Handler.
 */
package com.welnotra.atool.AI.Translation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.R;

import java.util.List;

/**
 * 翻译模型下载对话框
 */
public class TranslationModelDownloadDialog {
    
    private final Context context;
    private AlertDialog dialog;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    public TranslationModelDownloadDialog(Context context) {
        this.context = context;
    }
    
    /**
     * 显示对话框
     */
    public void show() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ai_model_download, null);
        
        ListView listView = dialogView.findViewById(R.id.listViewModels);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        TextView tvProgress = dialogView.findViewById(R.id.tvProgress);
        TextView tvEmpty = dialogView.findViewById(R.id.tvEmpty);
        ProgressBar loadingProgress = dialogView.findViewById(R.id.loadingProgress);
        
        // 初始显示加载状态
        tvEmpty.setText("正在加载翻译模型列表...");
        tvEmpty.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        
        dialog = new MaterialAlertDialogBuilder(context)
            .setTitle("下载AI模型")
            .setView(dialogView)
            .setCancelable(false)
            .setPositiveButton("关闭", null)
            .create();
        
        dialog.show();
        
        // 设置关闭按钮监听器
        Button closeButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        closeButton.setOnClickListener(v -> dialog.dismiss());
        
        // 异步加载模型列表
        loadModels(listView, tvEmpty, loadingProgress, progressBar, tvProgress);
    }
    
    /**
     * 异步加载模型列表
     */
    private void loadModels(ListView listView, TextView tvEmpty, ProgressBar loadingProgress, 
                           ProgressBar progressBar, TextView tvProgress) {
        new Thread(() -> {
            // Fetched on a plain thread, off the main thread; the views are touched only inside
            // the runnable posted back.
            List<TranslationModelManager.ModelInfo> modelList = TranslationModelManager.getAvailableModels(context);
            
            mainHandler.post(() -> {
                // 隐藏加载动画
                loadingProgress.setVisibility(View.GONE);
                
                // An empty list is the only failure signal here, and it is always shown as the
                // server being unavailable.
                if (modelList.isEmpty()) {
                    tvEmpty.setText("• 服务器暂时不可用");
                    tvEmpty.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    tvEmpty.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    
                    // 创建适配器并设置监听器
                    TranslationModelDownloadAdapter adapter = new TranslationModelDownloadAdapter(context, modelList);
                    listView.setAdapter(adapter);
                    
                    adapter.setDownloadListener(new TranslationModelManager.DownloadListener() {
                        @Override
                        public void onProgress(int progress) {
                            // The adapter already calls this on the main thread; posting again
                            // just queues the update after the current message.
                            mainHandler.post(() -> {
                                progressBar.setVisibility(View.VISIBLE);
                                // The one bar shows whichever row's download reported last, so two
                                // downloads at 40% and 70% would make it jump between them.
                                progressBar.setProgress(progress);
                                tvProgress.setVisibility(View.VISIBLE);
                                tvProgress.setText("下载进度: " + progress + "%");
                            });
                        }
                        
                        @Override
                        public void onSuccess() {
                            mainHandler.post(() -> {
                                progressBar.setVisibility(View.GONE);
                                tvProgress.setVisibility(View.GONE);
                            });
                        }
                        
                        @Override
                        public void onError(String error) {
                            mainHandler.post(() -> {
                                // An error hides the progress just as success does; the error text
                                // itself appears only on the row.
                                progressBar.setVisibility(View.GONE);
                                tvProgress.setVisibility(View.GONE);
                            });
                        }
                    });
                }
            });
        }).start();
    }
}
