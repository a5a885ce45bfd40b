/*
 * Shows a non-cancelable dialog that lists downloadable SenseVoice models. show inflates the
 * layout, displays a loading message and spinner, and opens the dialog. It then calls loadModels,
 * which queries SenseVoiceModelManager on a new thread and posts the result back through
 * mainHandler. An empty result shows a server-unavailable note. Otherwise the list gets an adapter
 * whose listener drives a single shared progress bar and text below the list.
 */
package com.welnotra.atool.AI.SenseVoice;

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

public class SenseVoiceModelDownloadDialog {
    private final Context context;
    /**
     * Bound to the main looper so the background thread and the listener callbacks can post view
     * changes.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;

    public SenseVoiceModelDownloadDialog(Context context) {
        this.context = context;
    }

    public void show() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ai_model_download, null);
        ListView listView = dialogView.findViewById(R.id.listViewModels);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        TextView tvProgress = dialogView.findViewById(R.id.tvProgress);
        TextView tvEmpty = dialogView.findViewById(R.id.tvEmpty);
        ProgressBar loadingProgress = dialogView.findViewById(R.id.loadingProgress);

        // 显示加载中
        tvEmpty.setText("正在加载语音识别模型列表...");
        tvEmpty.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        // Not cancelable, so back presses and outside touches do not close it; only the close
        // button does.
        dialog = new MaterialAlertDialogBuilder(context)
                .setTitle("下载AI模型")
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton("关闭", null)
                .create();

        dialog.show();

        // 关闭按钮
        Button closeButton = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        closeButton.setOnClickListener(v -> dialog.dismiss());

        // 在后台线程加载模型列表
        loadModels(listView, tvEmpty, loadingProgress, progressBar, tvProgress);
    }

    private void loadModels(ListView listView, TextView tvEmpty, ProgressBar loadingProgress,
                            ProgressBar progressBar, TextView tvProgress) {
        // The model query runs on a new thread so the dialog stays responsive, and every view
        // change is posted back to the main thread.
        new Thread(() -> {
            List<SenseVoiceModelManager.ModelInfo> models = SenseVoiceModelManager.getAvailableModels(context);

            mainHandler.post(() -> {
                loadingProgress.setVisibility(View.GONE);

                // An empty list is always reported as the server being unavailable.
                if (models.isEmpty()) {
                    tvEmpty.setText("• 服务器暂时不可用");
                    tvEmpty.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    tvEmpty.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    SenseVoiceModelDownloadAdapter adapter = new SenseVoiceModelDownloadAdapter(context, models);
                    listView.setAdapter(adapter);

                    // One progress bar serves all rows. It shows whichever download reported last,
                    // and a success or error from any download hides it even if others are still
                    // running.
                    adapter.setDownloadListener(new SenseVoiceModelManager.DownloadListener() {
                        @Override
                        public void onProgress(int progress) {
                            mainHandler.post(() -> {
                                progressBar.setVisibility(View.VISIBLE);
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
