/*
 * Shows each AI audio model as a list row with its details and one of four download states, and
 * turns the row's buttons into download or delete actions through AiAudioModelManager. getView
 * binds a ModelInfo to a row and attaches click handlers that look the model up again by the name
 * stored in each button's tag. startDownload marks the model as downloading, registers a per-model
 * listener and starts the manager's download. That listener's progress, success and error
 * callbacks run on the main executor, change the shared ModelInfo fields, call
 * notifyDataSetChanged so rows redraw, and pass each event on to the optional outer listener.
 */
package com.welnotra.atool.AI.NoiseReduction;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AiAudioModelDownloadAdapter extends ArrayAdapter<AiAudioModelManager.ModelInfo> {
    /**
     * Optional outer listener that receives forwarded progress, success, error and log events for
     * whichever model is downloading; every forward checks it for null.
     */
    private AiAudioModelManager.DownloadListener downloadListener;
    private Context context;
    // 存储模型名称到下载监听器的映射
    private Map<String, AiAudioModelManager.DownloadListener> downloadListeners = new HashMap<>();

    public AiAudioModelDownloadAdapter(Context context, List<AiAudioModelManager.ModelInfo> modelList) {
        // Resource id 0 is passed because getView inflates its own row layout and never relies on
        // ArrayAdapter's default view creation.
        super(context, 0, modelList);
        this.context = context;
    }

    public void setDownloadListener(AiAudioModelManager.DownloadListener listener) {
        this.downloadListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AiAudioModelManager.ModelInfo model = getItem(position);
        ViewHolder holder;

        // findViewById runs only when a row is first inflated; recycled rows get their cached
        // views back from the ViewHolder stored as the row's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_ai_model_download, parent, false);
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

        // 重要：每次重用视图时，重新设置正确的模型名称到按钮的tag
        holder.btnAction.setTag(model.name);
        holder.btnDelete.setTag(model.name);
        
        // 设置模型信息
        holder.tvName.setText(model.name + " 模型");
        holder.tvDescription.setText(model.description);
        holder.tvUsecase.setText("适用: " + model.usecase);
        holder.tvPros.setText("优点: " + model.pros);
        holder.tvCons.setText("缺点: " + model.cons);
        holder.tvSize.setText("大小: " + model.size);

        // 设置状态和按钮 - 四种状态
        if (model.isDownloading) {
            // 正在下载
            holder.tvStatus.setText("下载中 " + model.downloadProgress + "%");
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloading));
            holder.btnAction.setText("下载中");
            holder.btnAction.setEnabled(false);
            holder.btnDelete.setVisibility(View.GONE);
        } else if (model.isComplete) {
            // 完整下载完成
            holder.tvStatus.setText("已下载");
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloaded));
            holder.btnAction.setText("重新下载");
            holder.btnAction.setEnabled(true);
            holder.btnDelete.setVisibility(View.VISIBLE);
            holder.btnDelete.setEnabled(true);
        } else if (model.isDownloaded) {
            // 有文件但不完整
            holder.tvStatus.setText("文件不完整");
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_incomplete));
            holder.btnAction.setText("修复下载");
            holder.btnAction.setEnabled(true);
            holder.btnDelete.setVisibility(View.VISIBLE);
            holder.btnDelete.setEnabled(true);
        } else {
            // 未下载
            holder.tvStatus.setText("未下载");
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_not_downloaded));
            holder.btnAction.setText("下载");
            holder.btnAction.setEnabled(true);
            holder.btnDelete.setVisibility(View.GONE);
        }

        // 下载按钮点击事件
        holder.btnAction.setOnClickListener(v -> {
            // 获取按钮绑定的模型名称，确保点击的是正确的按钮
            String modelName = (String) v.getTag();
            // 重要：根据模型名称找到实际的模型对象，而不是使用position
            AiAudioModelManager.ModelInfo clickedModel = findModelByName(modelName);
            
            // Skips the tap when no item has that name or the model is already downloading.
            if (clickedModel != null && !clickedModel.isDownloading) {
                // 如果已经下载或部分下载，先删除旧文件
                if ((clickedModel.isComplete || clickedModel.isDownloaded) && AiAudioModelManager.deleteModel(clickedModel)) {
                    // 更新模型状态
                    clickedModel.isDownloaded = false;
                    clickedModel.isComplete = false;
                }

                // 开始下载 - 使用实际点击的模型对象
                startDownload(clickedModel);
            }
        });

        // 删除按钮点击事件
        holder.btnDelete.setOnClickListener(v -> {
            // 同样使用模型名称来找到正确的模型
            String modelName = (String) v.getTag();
            AiAudioModelManager.ModelInfo clickedModel = findModelByName(modelName);
            
            if (clickedModel != null) {
                showDeleteConfirmDialog(clickedModel);
            }
        });

        return convertView;
    }

    // 根据模型名称找到对应的模型对象
    private AiAudioModelManager.ModelInfo findModelByName(String name) {
        // Linear scan over the adapter's items that returns the first name match, so duplicate
        // names resolve to the earliest entry; returns null when nothing matches.
        for (int i = 0; i < getCount(); i++) {
            AiAudioModelManager.ModelInfo model = getItem(i);
            if (model.name.equals(name)) {
                return model;
            }
        }
        return null;
    }

    private void showDeleteConfirmDialog(AiAudioModelManager.ModelInfo model) {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("确认删除")
                .setMessage("确定要删除 " + model.name + " 模型吗？删除后需要重新下载才能使用。")
                .setPositiveButton("删除", (dialog, which) -> {
                    // All four state fields are reset only after a successful delete, so the
                    // redrawn row falls into the "未下载" branch.
                    if (AiAudioModelManager.deleteModel(model)) {
                        model.isDownloaded = false;
                        model.isComplete = false;
                        model.isDownloading = false;
                        model.downloadProgress = 0;
                        notifyDataSetChanged();
                        Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void startDownload(AiAudioModelManager.ModelInfo model) {
        // 如果已经在下载中，直接返回
        if (model.isDownloading) {
            return;
        }

        // 立即标记为正在下载，防止重复下载
        model.isDownloading = true;
        model.downloadProgress = 0;
        notifyDataSetChanged(); // 立即更新UI显示下载状态

        // 清除旧的监听器（如果存在）
        if (downloadListeners.containsKey(model.name)) {
            downloadListeners.remove(model.name);
        }

        // 创建新的下载监听器
        AiAudioModelManager.DownloadListener listener = new AiAudioModelManager.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // 确保UI更新在主线程
                getContext().getMainExecutor().execute(() -> {
                    // Stored on the model so the next getView renders it as "下载中 N%".
                    model.downloadProgress = progress;
                    notifyDataSetChanged(); // 触发UI更新
                    if (downloadListener != null) {
                        downloadListener.onProgress(progress);
                    }
                });
            }

            @Override
            public void onSuccess() {
                // 确保UI更新在主线程
                getContext().getMainExecutor().execute(() -> {
                    model.isDownloaded = true;
                    // Completeness is re-checked rather than assumed. A successful download whose
                    // files fail checkModelComplete shows as incomplete, because isDownloaded is
                    // true and isComplete is false.
                    model.isComplete = model.checkModelComplete();
                    model.isDownloading = false;
                    model.downloadProgress = 0; // 重置进度条
                    notifyDataSetChanged(); // 触发UI更新

                    if (downloadListener != null) {
                        downloadListener.onSuccess();
                    }
                    // 清除监听器
                    downloadListeners.remove(model.name);
                });
            }

            @Override
            public void onError(String error) {
                // 确保UI更新在主线程
                getContext().getMainExecutor().execute(() -> {
                    // isDownloaded and isComplete are left as they are, so the row goes back to
                    // whichever state those flags give. After a re-download whose old files were
                    // deleted, that is "未下载".
                    model.isDownloading = false;
                    model.downloadProgress = 0; // 重置进度条
                    notifyDataSetChanged(); // 触发UI更新

                    if (downloadListener != null) {
                        downloadListener.onError(error);
                    }
                    // 清除监听器
                    downloadListeners.remove(model.name);
                });
            }

            @Override
            public void onLog(String log) {
                // 日志直接传递
                if (downloadListener != null) {
                    downloadListener.onLog(log);
                }
            }
        };

        // 存储监听器
        downloadListeners.put(model.name, listener);

        // 开始下载
        AiAudioModelManager.downloadModel(getContext(), model, listener);
    }

    /**
     * Caches one row's views so a recycled row can be rebound without looking them up again.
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
