/*
 * Binds a list of model entries into rows that show a description, a size and one of three
 * statuses: complete, present but incomplete, or absent. Each row's buttons lead to confirm
 * dialogs, deletion and downloads through TranslationModelManager. Row state lives in the
 * ModelInfo objects: the adapter changes their isDownloaded and isComplete flags and calls
 * notifyDataSetChanged so that getView rebinds from them. During a download, callbacks run on the
 * main executor update the captured row views directly, and an optional outer DownloadListener
 * receives the same progress, success and error events.
 */
package com.welnotra.atool.AI.Translation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.R;

import java.util.List;

/**
 * 翻译模型下载适配器
 */
public class TranslationModelDownloadAdapter extends ArrayAdapter<TranslationModelManager.ModelInfo> {
    
    public Context context;
    public TranslationModelManager.DownloadListener downloadListener;
    
    public TranslationModelDownloadAdapter(Context context, List<TranslationModelManager.ModelInfo> models) {
        super(context, 0, models);
        this.context = context;
    }
    
    /**
     * May be null; every use below checks for null before calling it.
     */
    public void setDownloadListener(TranslationModelManager.DownloadListener listener) {
        this.downloadListener = listener;
    }
    
    /**
     * 更新模型状态并通知适配器刷新
     */
    public void updateModelStatus(TranslationModelManager.ModelInfo updatedModel) {
        // Matches by name and updates only the first matching entry, copying its two flags;
        // nothing changes if no name matches.
        for (int i = 0; i < getCount(); i++) {
            TranslationModelManager.ModelInfo model = getItem(i);
            if (model.name.equals(updatedModel.name)) {
                model.isDownloaded = updatedModel.isDownloaded;
                model.isComplete = updatedModel.isComplete;
                notifyDataSetChanged();
                break;
            }
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TranslationModelManager.ModelInfo model = getItem(position);
        
        // Rows are recycled, so every view below is rebound and both click listeners are replaced
        // on each call, which keeps them tied to this position's model.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_ai_model_download, parent, false);
        }
        
        TextView tvName = convertView.findViewById(R.id.tvModelName);
        TextView tvStatus = convertView.findViewById(R.id.tvModelStatus);
        TextView tvSize = convertView.findViewById(R.id.tvModelSize);
        TextView tvDescription = convertView.findViewById(R.id.tvModelDescription);
        TextView tvUsecase = convertView.findViewById(R.id.tvModelUsecase);
        TextView tvPros = convertView.findViewById(R.id.tvModelPros);
        TextView tvCons = convertView.findViewById(R.id.tvModelCons);
        Button btnAction = convertView.findViewById(R.id.btnAction);
        Button btnDelete = convertView.findViewById(R.id.btnDelete);
        
        // 显示友好的名称
        tvName.setText(getModelDisplayName(model.name));
        
        // 显示说明信息
        tvDescription.setText(model.description);
        tvUsecase.setText("适用: " + model.usecase);
        tvPros.setText("优点: " + model.pros);
        tvCons.setText("缺点: " + model.cons);
        tvSize.setText(model.size);
        
        // 设置状态和按钮
        if (model.isComplete) {
            tvStatus.setText("已下载");
            tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloaded));
            btnAction.setText("重新下载");
            btnDelete.setVisibility(View.VISIBLE);
        } else if (model.isDownloaded) {
            tvStatus.setText("文件不完整");
            tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_incomplete));
            btnAction.setText("修复下载");
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            tvStatus.setText("未下载");
            tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_not_downloaded));
            btnAction.setText("下载");
            btnDelete.setVisibility(View.GONE);
        }
        
        btnAction.setOnClickListener(v -> {
            // Any existing file, complete or not, goes through the confirm-and-delete path before
            // a new download starts.
            if (model.isComplete || model.isDownloaded) {
                showRedownloadConfirmDialog(model, btnAction, btnDelete, tvStatus);
            } else {
                startDownload(model, btnAction, btnDelete, tvStatus);
            }
        });
        
        btnDelete.setOnClickListener(v -> showDeleteConfirmDialog(model));
        
        return convertView;
    }

    /**
     * 获取模型显示名称
     */
    public String getModelDisplayName(String modelName) {
        // Only these two names get a friendly label; any other name is shown unchanged.
        if (modelName.equals("HY-MT1.5-1.8B-Q4_K_M")) {
            return "HY-MT1.5 (量化版)";
        } else if (modelName.equals("Llama翻译环境")) {
            return "Llama 运行环境 (so库)";
        }
        return modelName;
    }
    
    /**
     * 显示重新下载确认对话框
     */
    public void showRedownloadConfirmDialog(TranslationModelManager.ModelInfo model, Button btnAction, Button btnDelete, TextView tvStatus) {
        new MaterialAlertDialogBuilder(getContext())
            .setTitle("确认重新下载")
            .setMessage("这将删除现有的文件并重新下载。确定要继续吗？")
            .setPositiveButton("确定", (dialog, which) -> {
                // 先删除旧文件
                if (TranslationModelManager.deleteModel(getContext(), model)) {
                    model.isDownloaded = false;
                    model.isComplete = false;
                    // 开始重新下载
                    startDownload(model, btnAction, btnDelete, tvStatus);
                } else {
                    tvStatus.setText("删除旧文件失败");
                    tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_not_downloaded));
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }
    
    /**
     * 显示删除确认对话框
     */
    public void showDeleteConfirmDialog(TranslationModelManager.ModelInfo model) {
        new MaterialAlertDialogBuilder(getContext())
            .setTitle("确认删除")
            .setMessage("确定要删除这个" + ("env".equals(model.type) ? "环境" : "模型") + "吗？删除后需要重新下载才能使用。")
            .setPositiveButton("删除", (dialog, which) -> {
                // If deletion fails, the dialog closes with no message and the flags are left as
                // they were.
                if (TranslationModelManager.deleteModel(getContext(), model)) {
                    // 更新模型状态并刷新UI
                    model.isDownloaded = false;
                    model.isComplete = false;
                    notifyDataSetChanged();
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }
    
    /**
     * 开始下载
     */
    public void startDownload(TranslationModelManager.ModelInfo model, Button btnAction, Button btnDelete, TextView tvStatus) {
        btnAction.setEnabled(false);
        // Delete is disabled only while it is shown, so a hidden delete button for a model that is
        // not downloaded is left alone.
        if (btnDelete.getVisibility() == View.VISIBLE) {
            btnDelete.setEnabled(false);
        }
        tvStatus.setText("准备下载...");
        tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloading));
        
        TranslationModelManager.downloadModel(getContext(), model, new TranslationModelManager.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // Listener calls are moved onto the main thread through the context's main
                // executor before they touch views.
                getContext().getMainExecutor().execute(() -> {
                    tvStatus.setText("下载中 " + progress + "%");
                    if (downloadListener != null) {
                        downloadListener.onProgress(progress);
                    }
                });
            }
            
            @Override
            public void onSuccess() {
                getContext().getMainExecutor().execute(() -> {
                    model.isDownloaded = true;
                    // Completeness is recomputed from disk rather than assumed, so a finished
                    // download that fails the check still shows as incomplete after the rebind
                    // below.
                    model.isComplete = model.checkComplete(getContext());
                    tvStatus.setText("下载完成");
                    tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloaded));
                    btnAction.setText("重新下载");
                    btnAction.setEnabled(true);
                    btnDelete.setVisibility(View.VISIBLE);
                    btnDelete.setEnabled(true);
                    
                    // The outer listener is told before notifyDataSetChanged runs, which rebinds
                    // every visible row from the model flags.
                    if (downloadListener != null) {
                        downloadListener.onSuccess();
                    }
                    // 刷新UI
                    notifyDataSetChanged();
                });
            }
            
            @Override
            public void onError(String error) {
                getContext().getMainExecutor().execute(() -> {
                    tvStatus.setText("下载失败");
                    tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_not_downloaded));
                    // The flags are not changed on error, so the next rebind shows the status
                    // those unchanged flags give.
                    btnAction.setText("重试");
                    btnAction.setEnabled(true);
                    if (btnDelete.getVisibility() == View.VISIBLE) {
                        btnDelete.setEnabled(true);
                    }
                    
                    if (downloadListener != null) {
                        downloadListener.onError(error);
                    }
                });
            }
        });
    }
}
