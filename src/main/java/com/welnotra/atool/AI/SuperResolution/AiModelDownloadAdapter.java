/*
 * Binds a list of model entries to rows that show each model's details and download state, and
 * turns row button taps into download, redownload and delete actions. Each row's look is picked
 * from the entry's flags in a fixed order: downloading first, then complete, then a file present
 * but incomplete, else not downloaded. Downloads go through AiModelManager with a per-model
 * listener. That listener moves progress, success and error onto the main executor, updates the
 * entry, refreshes the list and forwards the event to one optional outside listener. Entries are
 * changed in place, so anyone holding the same entry objects sees each state change.
 */
package com.welnotra.atool.AI.SuperResolution;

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
import com.welnotra.atool.ui.ImageFunction.AiImageEnhance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AI模型下载适配器
 */
public class AiModelDownloadAdapter extends ArrayAdapter<AiModelManager.ModelInfo> {

    private Context context;
    /**
     * Optional outside listener. Progress, success and error reach it after the row state is
     * updated, and log messages reach it as they arrive. While it is null, events stop at this
     * adapter.
     */
    private AiModelManager.DownloadListener downloadListener;
    // 存储每个模型的下载监听器
    private Map<String, AiModelManager.DownloadListener> downloadListeners = new HashMap<>();

    public AiModelDownloadAdapter(Context context, List<AiModelManager.ModelInfo> modelList) {
        // Passes 0 as the layout resource because getView inflates its own row layout and never
        // uses the default one.
        super(context, 0, modelList);
        this.context = context;
    }

    public void setDownloadListener(AiModelManager.DownloadListener listener) {
        this.downloadListener = listener;
    }

    /**
     * 更新模型状态
     */
    public void updateModelStatus(AiModelManager.ModelInfo updatedModel) {
        // Matches on name and copies the four state fields into this adapter's own entry, so an
        // updated copy from elsewhere takes effect. Only the first match changes, and a name not
        // in the list changes nothing and triggers no refresh.
        for (int i = 0; i < getCount(); i++) {
            AiModelManager.ModelInfo model = getItem(i);
            if (model.name.equals(updatedModel.name)) {
                model.isDownloaded = updatedModel.isDownloaded;
                model.isComplete = updatedModel.isComplete;
                model.isDownloading = updatedModel.isDownloading;
                model.downloadProgress = updatedModel.downloadProgress;
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AiModelManager.ModelInfo model = getItem(position);
        ViewHolder holder;

        // Rows are recycled: a new row inflates the layout once and caches its views in a
        // ViewHolder tag, while a reused row takes the cached holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_ai_model_download, parent, false);

            holder.tvName = convertView.findViewById(R.id.tvModelName);
            holder.tvStatus = convertView.findViewById(R.id.tvModelStatus);
            holder.tvSize = convertView.findViewById(R.id.tvModelSize);
            holder.tvDescription = convertView.findViewById(R.id.tvModelDescription);
            holder.tvUsecase = convertView.findViewById(R.id.tvModelUsecase);
            holder.tvPros = convertView.findViewById(R.id.tvModelPros);
            holder.tvCons = convertView.findViewById(R.id.tvModelCons);
            holder.btnAction = convertView.findViewById(R.id.btnAction);
            holder.btnDelete = convertView.findViewById(R.id.btnDelete);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 每个视图都设置自己的tag为模型名称
        holder.btnAction.setTag(model.name);
        holder.btnDelete.setTag(model.name);
        holder.tvStatus.setTag(model.name); // 用于匹配状态更新

        holder.tvName.setText(AiImageEnhance.getModelDisplayName(model.name));
        holder.tvDescription.setText(model.description);
        holder.tvUsecase.setText("适用: " + model.usecase);
        holder.tvPros.setText("优点: " + model.pros);
        holder.tvCons.setText("缺点: " + model.cons);
        holder.tvSize.setText(model.size);

        // 设置状态显示
        if (model.isDownloading) {
            // Downloading wins over the other flags; for example, progress 42 shows "下载中 42%" with
            // the action button disabled.
            holder.tvStatus.setText("下载中 " + model.downloadProgress + "%");
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloading));
            holder.btnAction.setText("下载中");
            holder.btnAction.setEnabled(false);
            // 下载中删除按钮显示为禁用状态
            if (model.isDownloaded) {
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.btnDelete.setEnabled(false);
            } else {
                holder.btnDelete.setVisibility(View.GONE);
            }
        } else if (model.isComplete) {
            holder.tvStatus.setText("已下载");
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloaded));
            holder.btnAction.setText("重新下载");
            holder.btnAction.setEnabled(true);
            holder.btnDelete.setVisibility(View.VISIBLE);
            holder.btnDelete.setEnabled(true);
        } else if (model.isDownloaded) {
            // Reached when a file exists but the entry is not complete, such as after a download
            // whose completeness check failed. The repair button still goes through the redownload
            // dialog because isDownloaded is true.
            holder.tvStatus.setText("文件不完整");
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_incomplete));
            holder.btnAction.setText("修复下载");
            holder.btnAction.setEnabled(true);
            holder.btnDelete.setVisibility(View.VISIBLE);
            holder.btnDelete.setEnabled(true);
        } else {
            holder.tvStatus.setText("未下载");
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_not_downloaded));
            holder.btnAction.setText("下载");
            holder.btnAction.setEnabled(true);
            holder.btnDelete.setVisibility(View.GONE);
        }

        // 下载/重新下载按钮点击事件
        holder.btnAction.setOnClickListener(v -> {
            // The name is read from the tag at click time instead of capturing model, and
            // findModelByName resolves it against the current list. A recycled row therefore acts
            // on the entry it was last bound to, and a name no longer present makes the tap do
            // nothing.
            String modelName = (String) v.getTag();
            AiModelManager.ModelInfo clickedModel = findModelByName(modelName);
            if (clickedModel != null) {
                // Any existing file, complete or not, needs confirmation because redownloading
                // deletes it first; only a model with no file starts downloading at once.
                if (clickedModel.isComplete || clickedModel.isDownloaded) {
                    showRedownloadConfirmDialog(clickedModel);
                } else {
                    startDownload(clickedModel);
                }
            }
        });

        // 删除按钮点击事件
        holder.btnDelete.setOnClickListener(v -> {
            String modelName = (String) v.getTag();
            AiModelManager.ModelInfo clickedModel = findModelByName(modelName);
            if (clickedModel != null) {
                showDeleteConfirmDialog(clickedModel);
            }
        });

        return convertView;
    }

    // 根据模型名称查找模型对象
    private AiModelManager.ModelInfo findModelByName(String modelName) {
        // Linear search by name that returns null when no entry matches, which both click handlers
        // treat as ignoring the tap.
        for (int i = 0; i < getCount(); i++) {
            AiModelManager.ModelInfo model = getItem(i);
            if (model.name.equals(modelName)) {
                return model;
            }
        }
        return null;
    }

    /**
     * 显示重新下载确认对话框
     */
    private void showRedownloadConfirmDialog(AiModelManager.ModelInfo model) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle("确认重新下载")
                .setMessage("这将删除现有的模型文件并重新下载。确定要继续吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // 删除现有文件
                    if (AiModelManager.deleteModel(model)) {
                        // 删除成功后开始下载
                        model.isDownloaded = false;
                        // Clearing both flags before starting means that if the new download
                        // fails, onError leaves the row showing not downloaded rather than the
                        // deleted file's old state.
                        model.isComplete = false;
                        startDownload(model);
                    } else {
                        // On a failed delete the entry keeps its old flags and no download starts.
                        Toast.makeText(getContext(), "删除旧文件失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 显示删除确认对话框
     */
    private void showDeleteConfirmDialog(AiModelManager.ModelInfo model) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle("确认删除")
                .setMessage("确定要删除这个模型吗？删除后需要重新下载才能使用。")
                .setPositiveButton("删除", (dialog, which) -> {
                    // Only a successful delete resets the entry, returning all four state fields
                    // to defaults so the row lands in the not-downloaded branch and hides the
                    // delete button.
                    if (AiModelManager.deleteModel(model)) {
                        // 更新状态
                        model.isDownloaded = false;
                        model.isComplete = false;
                        model.isDownloading = false;
                        model.downloadProgress = 0;

                        // 刷新界面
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
     * Marks the entry as downloading and refreshes before calling the manager, so the row at once
     * shows 0% with its action button disabled, and that row cannot start a second download of the
     * same model.
     */
    private void startDownload(AiModelManager.ModelInfo model) {
        // 设置下载状态
        model.isDownloading = true;
        model.downloadProgress = 0;
        notifyDataSetChanged();

        // 为每个模型创建独立的下载监听器
        if (downloadListeners.containsKey(model.name)) {
            // 如果已经有监听器，先移除
            downloadListeners.remove(model.name);
        }

        // A new listener bound to this entry is made for each call, so progress from one model's
        // download only updates that model's row; it replaces any stored listener under the same
        // name.
        AiModelManager.DownloadListener modelDownloadListener = new AiModelManager.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // 使用getContext().getMainExecutor()确保在主线程更新UI
                getContext().getMainExecutor().execute(() -> {
                    // Progress is written to the entry before the refresh so that the rebound row
                    // reads the new value.
                    model.downloadProgress = progress;
                    notifyDataSetChanged();
                    // 同时通知外部监听器
                    if (downloadListener != null) {
                        downloadListener.onProgress(progress);
                    }
                });
            }

            @Override
            public void onSuccess() {
                getContext().getMainExecutor().execute(() -> {
                    model.isDownloaded = true;
                    // isDownloaded is set true unconditionally while isComplete comes from the
                    // entry's own check, so a finished but incomplete file shows "文件不完整" rather
                    // than "已下载".
                    model.isComplete = model.checkModelComplete();
                    model.isDownloading = false;
                    model.downloadProgress = 0;
                    notifyDataSetChanged();
                    // 通知外部监听器
                    if (downloadListener != null) {
                        downloadListener.onSuccess();
                    }
                    // 移除完成的监听器
                    downloadListeners.remove(model.name);
                });
            }

            @Override
            public void onError(String error) {
                getContext().getMainExecutor().execute(() -> {
                    // isDownloaded and isComplete are left untouched, so the row returns to the
                    // state it had before the download; after a confirmed redownload that is not
                    // downloaded, since both flags were cleared.
                    model.isDownloading = false;
                    model.downloadProgress = 0;
                    notifyDataSetChanged();
                    // 通知外部监听器
                    if (downloadListener != null) {
                        downloadListener.onError(error);
                    }
                    // 移除错误的监听器
                    downloadListeners.remove(model.name);
                });
            }

            @Override
            public void onLog(String message) {
                // 日志信息不需要UI更新，直接转发
                if (downloadListener != null) {
                    // Unlike the other callbacks, this runs on whatever thread called onLog and
                    // touches no view.
                    downloadListener.onLog(message);
                }
            }
        };

        // 存储监听器
        downloadListeners.put(model.name, modelDownloadListener);

        // 开始下载
        AiModelManager.downloadModel(getContext(), model, modelDownloadListener);
    }

    /**
     * Caches a row's views so that binding a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView tvName;
        TextView tvStatus;
        TextView tvSize;
        TextView tvDescription;
        TextView tvUsecase;
        TextView tvPros;
        TextView tvCons;
        Button btnAction;
        Button btnDelete;
    }
}
