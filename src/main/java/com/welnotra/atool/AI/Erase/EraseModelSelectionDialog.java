/*
 * Lets the user pick an erase model that is complete on the device, or download one, through a
 * chain of Material dialogs. show() puts up a loading dialog, asks EraseModelManager for the
 * complete models on a background thread, then on the UI thread routes to either a no-model prompt
 * or a radio-button chooser. Both of these can open the download dialog, which loads the full
 * model list off the UI thread and shows EraseModelDownloadAdapter's download progress in a shared
 * progress bar. The chosen model reaches the caller only through Callback.onModelSelected. The
 * Context must be an Activity, because every background result is posted back through a cast to
 * Activity and runOnUiThread.
 */
package com.welnotra.atool.AI.Erase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.R;

import java.util.List;

/** AI擦除模型选择/下载公共对话框工具 */
public class EraseModelSelectionDialog {

    public interface Callback {
        /**
         * Invoked on the UI thread from the confirm button, and only with a model whose isComplete
         * flag is true.
         */
        void onModelSelected(EraseModelManager.ModelInfo model);
    }

    /** 弹出"选择本地模型"对话框，若无可用模型则提示下载 */
    public static void show(Context ctx, Callback cb) {
        AlertDialog loadingDialog = new MaterialAlertDialogBuilder(ctx)
            .setTitle("加载中")
            .setMessage("正在检测本地模型...")
            .setCancelable(false)
            .create();
        loadingDialog.show();
        new Thread(() -> {
            // The model check runs off the UI thread, and its list is then used inside
            // runOnUiThread; the cast fails with ClassCastException if ctx is not an Activity.
            List<EraseModelManager.ModelInfo> completeModels = EraseModelManager.getCompleteModels(ctx);
            ((Activity) ctx).runOnUiThread(() -> {
                loadingDialog.dismiss();
                if (completeModels.isEmpty()) {
                    showNoModelDialog(ctx, cb);
                } else {
                    showModelSelection(ctx, completeModels, cb);
                }
            });
        }).start();
    }

    private static void showNoModelDialog(Context ctx, Callback cb) {
        new MaterialAlertDialogBuilder(ctx)
            .setTitle("未找到可用模型")
            .setMessage("您尚未下载任何可用的擦除模型。\n\n请下载模型后才能使用擦除功能。")
            .setPositiveButton("下载模型", (d, w) -> showDownloadDialog(ctx, cb))
            .setNegativeButton("取消", null)
            .show();
    }

    private static void showModelSelection(Context ctx, List<EraseModelManager.ModelInfo> models, Callback cb) {
        // Repeats the empty check from show(), so a direct call with an empty list still falls
        // back to the download prompt.
        if (models.isEmpty()) {
            showNoModelDialog(ctx, cb);
            return;
        }
        RadioGroup rg = new RadioGroup(ctx);
        rg.setPadding(60, 30, 60, 30);
        for (int i = 0; i < models.size(); i++) {
            EraseModelManager.ModelInfo model = models.get(i);
            RadioButton rb = new RadioButton(ctx);
            rb.setText(model.buttonName);
            // The tag carries the ModelInfo itself, so the confirm handler gets the model from the
            // checked view without an index lookup.
            rb.setTag(model);
            rg.addView(rb);
            // The first entry starts checked, so pressing confirm without touching the list
            // selects models.get(0); with three models the title reads "(3个可用)".
            if (i == 0) rb.setChecked(true);
        }
        new MaterialAlertDialogBuilder(ctx)
            .setTitle("选择擦除模型 (" + models.size() + "个可用)")
            .setView(rg)
            .setPositiveButton("确认", (d, w) -> {
                int id = rg.getCheckedRadioButtonId();
                // -1 means no button is checked; the dialog then just closes and the callback is
                // not called.
                if (id == -1) return;
                RadioButton rb = rg.findViewById(id);
                if (rb != null) {
                    EraseModelManager.ModelInfo selectedModel = (EraseModelManager.ModelInfo) rb.getTag();
                    // The isComplete flag is checked again here; an incomplete model gives a toast
                    // and opens the downloader instead of calling back.
                    if (selectedModel.isComplete) {
                        cb.onModelSelected(selectedModel);
                    } else {
                        Toast.makeText(ctx, "模型不完整，请重新下载", Toast.LENGTH_SHORT).show();
                        showDownloadDialog(ctx, cb);
                    }
                }
            })
            .setNeutralButton("模型管理", (d, w) -> showDownloadDialog(ctx, cb))
            .setNegativeButton("取消", null)
            .show();
    }

    /** 弹出"下载AI模型"对话框 */
    private static void showDownloadDialog(Context ctx, Callback cb) {
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_ai_model_download, null);
        ListView lv = v.findViewById(R.id.listViewModels);
        ProgressBar loadingProgress = v.findViewById(R.id.loadingProgress);
        TextView tvEmpty = v.findViewById(R.id.tvEmpty);
        ProgressBar progressBar = v.findViewById(R.id.progressBar);
        TextView tvProgress = v.findViewById(R.id.tvProgress);

        // 初始化界面：显示加载动画
        tvEmpty.setText("正在加载模型列表...");
        tvEmpty.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        lv.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // The overall download progress views stay hidden until the first onProgress call.
        tvProgress.setVisibility(View.GONE);

        AlertDialog dialog = new MaterialAlertDialogBuilder(ctx)
            .setTitle("下载AI模型")
            .setView(v)
            .setPositiveButton("关闭", null)
            .show();

        // The button exists only after show(), so its listener is attached here.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            dialog.dismiss();
        });

        // 在后台线程获取模型列表
        new Thread(() -> {
            List<EraseModelManager.ModelInfo> allModels = EraseModelManager.getModels(ctx);
            ((Activity) ctx).runOnUiThread(() -> {
                loadingProgress.setVisibility(View.GONE);
                // An empty list from getModels is shown as the server-unavailable text; there is
                // no retry in this dialog.
                if (allModels.isEmpty()) {
                    tvEmpty.setText("• 服务器暂时不可用");
                    lv.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    tvEmpty.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                    EraseModelDownloadAdapter adapter = new EraseModelDownloadAdapter(ctx, allModels);
                    lv.setAdapter(adapter);
                    // Every UI change in these callbacks is posted through runOnUiThread, so the
                    // views are updated on the UI thread whichever thread reports the download.
                    adapter.setDownloadListener(new EraseModelManager.DownloadListener() {
                        // Log messages are dropped.
                        @Override public void onLog(String msg) { }
                        @Override public void onProgress(int percent) {
                            ((Activity) ctx).runOnUiThread(() -> {
                                progressBar.setVisibility(View.VISIBLE);
                                // The percent is shown unchanged; 42 becomes "下载进度: 42%".
                                progressBar.setProgress(percent);
                                tvProgress.setVisibility(View.VISIBLE);
                                tvProgress.setText("下载进度: " + percent + "%");
                            });
                        }
                        // Success only hides the progress views and shows a toast; the model list
                        // is not reloaded and the Callback is not invoked here.
                        @Override public void onSuccess() {
                            ((Activity) ctx).runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                tvProgress.setVisibility(View.GONE);
                                Toast.makeText(ctx, "下载完成", Toast.LENGTH_SHORT).show();
                            });
                        }
                        @Override public void onError(String error) {
                            ((Activity) ctx).runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                tvProgress.setVisibility(View.GONE);
                                Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
                            });
                        }
                    });
                }
            });
        }).start();
    }
}
