/*
 * Shows the erase-model catalogue as a list where each row shows a model's details and status and
 * lets the user download, re-download or delete its files through EraseModelManager. getView binds
 * each row from the model's isComplete and isDownloaded flags and from the set of models whose
 * download is still running. The click handlers ask for confirmation before deleting, then call
 * startDownload. startDownload passes progress and results back to the main thread, updates the
 * row only while it still shows that model, and forwards every event to an optional outside
 * listener.
 */
package com.welnotra.atool.AI.Erase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 用于显示模型下载列表的 Adapter
 * 显示模型信息和下载/删除按钮
 */
public class EraseModelDownloadAdapter extends ArrayAdapter<EraseModelManager.ModelInfo> {
    
    /**
     * Used only to look up status colours; inflation and dialogs use getContext() instead.
     */
    private Context context;
    private EraseModelManager.DownloadListener downloadListener;
    /**
     * Models whose download has started but not yet reported success or error. It is filled in
     * startDownload and emptied on the main thread in onSuccess or onError, so a recycled row
     * bound in getView keeps its buttons disabled for the whole download.
     */
    private final Set<EraseModelManager.ModelInfo> downloadingModels = new HashSet<>();
    
    public EraseModelDownloadAdapter(Context context, List<EraseModelManager.ModelInfo> models) {
        super(context, 0, models);
        this.context = context;
    }
    
    /**
     * Optional; may be null. Every event goes to it after the adapter has done its own handling.
     */
    public void setDownloadListener(EraseModelManager.DownloadListener listener) {
        this.downloadListener = listener;
    }
    
    /**
     * 更新指定模型的状态
     */
    public void updateModelStatus(EraseModelManager.ModelInfo updatedModel) {
        // Finds the first item with the same name and copies only the two status flags into it, so
        // the list keeps its own objects. If no name matches, nothing changes and the list is not
        // redrawn.
        for (int i = 0; i < getCount(); i++) {
            EraseModelManager.ModelInfo model = getItem(i);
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
        EraseModelManager.ModelInfo model = getItem(position);
        
        // A recycled row keeps its old views, so every field below is reset on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_ai_model_download, parent, false);
        }
        
        TextView tvModelName = convertView.findViewById(R.id.tvModelName);
        TextView tvModelStatus = convertView.findViewById(R.id.tvModelStatus);
        TextView tvModelSize = convertView.findViewById(R.id.tvModelSize);
        TextView tvModelDescription = convertView.findViewById(R.id.tvModelDescription);
        TextView tvModelUsecase = convertView.findViewById(R.id.tvModelUsecase);
        TextView tvModelPros = convertView.findViewById(R.id.tvModelPros);
        TextView tvModelCons = convertView.findViewById(R.id.tvModelCons);
        Button btnAction = convertView.findViewById(R.id.btnAction);
        Button btnDelete = convertView.findViewById(R.id.btnDelete);
        // The tag records which model the row now shows. Download callbacks compare it by identity
        // to tell whether a recycled row has since been bound to another model.
        btnAction.setTag(model);
        boolean downloading = downloadingModels.contains(model);
        btnAction.setEnabled(!downloading);
        btnDelete.setEnabled(!downloading);
        
        // ==================== 设置模型基本信息 ====================
        tvModelName.setText(model.buttonName);
        tvModelDescription.setText(model.description);
        tvModelUsecase.setText("适用: " + model.usecase);
        tvModelPros.setText("优点: " + model.pros);
        tvModelCons.setText("缺点: " + model.cons);
        tvModelSize.setText(model.size);
        
        // ==================== 设置状态显示 ====================
        if (model.isComplete) {
            // isComplete is checked before isDownloaded. A model with isDownloaded true and
            // isComplete false falls to the second branch and shows 文件不完整 with a 修复下载 button.
            // Because the status is rebuilt from the flags on every bind, a row rebound during a
            // download shows its stored status until the next onProgress rewrites it.
            tvModelStatus.setText("已下载");
            tvModelStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloaded));
            btnAction.setText("重新下载");
            btnDelete.setVisibility(View.VISIBLE);
        } else if (model.isDownloaded) {
            tvModelStatus.setText("文件不完整");
            tvModelStatus.setTextColor(ContextCompat.getColor(context, R.color.status_incomplete));
            btnAction.setText("修复下载");
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            tvModelStatus.setText("未下载");
            tvModelStatus.setTextColor(ContextCompat.getColor(context, R.color.status_not_downloaded));
            btnAction.setText("下载");
            btnDelete.setVisibility(View.GONE);
        }
        
        // ==================== 设置下载/重下按钮点击事件 ====================
        btnAction.setOnClickListener(v -> {
            // Both complete and partial files go through the confirmation dialog, because
            // re-downloading first deletes what is on disk.
            if (model.isComplete || model.isDownloaded) {
                // 已下载的模型，点击重下按钮确认后重新下载
                showRedownloadConfirmDialog(model, btnAction, btnDelete, tvModelStatus);
            } else {
                // 未下载，开始下载
                startDownload(model, btnAction, btnDelete, tvModelStatus);
            }
        });
        
        // ==================== 设置删除按钮点击事件 ====================
        btnDelete.setOnClickListener(v -> {
            showDeleteConfirmDialog(model);
        });
        
        return convertView;
    }
    
    /**
     * 显示重新下载确认对话框（删除旧模型并重新下载）
     */
    private void showRedownloadConfirmDialog(EraseModelManager.ModelInfo model, 
                                Button btnAction, Button btnDelete, TextView tvModelStatus) {
        // The old files are deleted before the new download starts. The flags are cleared and the
        // download begins only if the delete succeeds; otherwise the model is left as it was. The
        // views passed in are the row's views from when the button was clicked.
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("确认重新下载")
                .setMessage("这将删除现有的模型文件并重新下载。确定要继续吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // 删除旧模型
                    boolean deleted = EraseModelManager.deleteModel(model);
                    if (deleted) {
                        // 删除成功，开始重新下载
                        model.isDownloaded = false;
                        model.isComplete = false;
                        startDownload(model, btnAction, btnDelete, tvModelStatus);
                    } else {
                        Toast.makeText(getContext(), "删除旧文件失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
    
    /**
     * 显示删除确认对话框
     */
    private void showDeleteConfirmDialog(EraseModelManager.ModelInfo model) {
        // After a successful delete, notifyDataSetChanged rebinds the row from the cleared flags,
        // so it shows 未下载 and the delete button is hidden.
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("确认删除")
                .setMessage("确定要删除这个模型吗？删除后需要重新下载才能使用。")
                .setPositiveButton("删除", (dialog, which) -> {
                    boolean deleted = EraseModelManager.deleteModel(model);
                    if (deleted) {
                        model.isDownloaded = false;
                        model.isComplete = false;
                        notifyDataSetChanged();
                        Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
    
    /**
     * 开始下载模型
     */
    private void startDownload(EraseModelManager.ModelInfo model, 
                                Button btnAction, Button btnDelete, TextView tvModelStatus) {
        // Both buttons stay disabled until onSuccess or onError, which blocks a second download or
        // a delete while one is running. The row views are captured by the callbacks, which only
        // write to them while the row is still bound to this model.
        downloadingModels.add(model);
        btnAction.setEnabled(false);
        btnDelete.setEnabled(false);
        // This text stays in place until the first onProgress call replaces it with a percentage.
        tvModelStatus.setText("文件解析验证中...");
        tvModelStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloading));
        
        // The callbacks below move their work onto the main executor before touching views or the
        // shared set, since views must be changed on the UI thread.
        EraseModelManager.downloadModel(
                getContext(),
                model,
                new EraseModelManager.DownloadListener() {
                    @Override
                    public void onProgress(int progress) {
                        getContext().getMainExecutor().execute(() -> {
                            // Skips the text update if the row now shows another model, but still
                            // forwards progress to the outside listener.
                            if (btnAction.getTag() == model) {
                                tvModelStatus.setText("下载中 " + progress + "%");
                            }
                            if (downloadListener != null) {
                                downloadListener.onProgress(progress);
                            }
                        });
                    }
                    
                    @Override
                    public void onSuccess() {
                        getContext().getMainExecutor().execute(() -> {
                            // The model leaves the set before the redraw at the end, so the rebind
                            // enables its buttons again.
                            downloadingModels.remove(model);
                            // 验证下载的模型完整性
                            model.isDownloaded = true;
                            // A reported success can still fail the completeness check. For
                            // example, if checkModelComplete returns false, the row first shows
                            // 下载完成, and then notifyDataSetChanged rebinds it from the flags as
                            // 文件不完整 with 修复下载.
                            model.isComplete = model.checkModelComplete();
                            
                            if (btnAction.getTag() == model) {
                                tvModelStatus.setText("下载完成");
                                tvModelStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloaded));
                                btnAction.setText("重新下载");
                                btnAction.setEnabled(true);
                                btnDelete.setVisibility(View.VISIBLE);
                                btnDelete.setEnabled(true);
                            }
                            
                            if (downloadListener != null) {
                                downloadListener.onSuccess();
                            }
                            
                            notifyDataSetChanged();
                        });
                    }
                    
                    @Override
                    public void onError(String error) {
                        getContext().getMainExecutor().execute(() -> {
                            downloadingModels.remove(model);
                            // Failure leaves the flags unchanged, so only this in-place update
                            // shows 下载失败 and 重试. A later rebind shows the model's earlier status
                            // again.
                            if (btnAction.getTag() == model) {
                                tvModelStatus.setText("下载失败");
                                tvModelStatus.setTextColor(ContextCompat.getColor(context, R.color.status_not_downloaded));
                                btnAction.setText("重试");
                                btnAction.setEnabled(true);
                                btnDelete.setEnabled(true);
                            } else {
                                // The row now shows another model. A full redraw lets whichever
                                // row now shows this model, if one is on screen, re-enable its
                                // buttons now that it is out of the set.
                                notifyDataSetChanged();
                            }
                            
                            if (downloadListener != null) {
                                downloadListener.onError(error);
                            }
                        });
                    }
                    
                    @Override
                    public void onLog(String message) {
                        // Unlike the other callbacks, log messages are not moved to the main
                        // thread, so the listener gets them on whatever thread downloadModel calls
                        // onLog from.
                        if (downloadListener != null) {
                            downloadListener.onLog(message);
                        }
                    }
                }
        );
    }
}
