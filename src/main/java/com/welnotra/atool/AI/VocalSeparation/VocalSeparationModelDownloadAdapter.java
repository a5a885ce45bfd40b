/*
 * Shows each vocal separation model as a list row with its name, status, size and description,
 * plus an action button and a delete button, and runs downloads and deletions through
 * VocalSeparationModelManager. Tapping the action button either starts a download or, if files
 * already exist, asks for confirmation, deletes them, then downloads again. While a download runs,
 * its model sits in downloadingModels so that rebinding the row keeps the buttons disabled. The
 * status view's tag records which model the row currently shows, and download callbacks only touch
 * the row if it still shows that model. Callbacks run on the main executor, update the model
 * flags, pass the event on to the optional outer listener, and redraw the list.
 */
package com.welnotra.atool.AI.VocalSeparation;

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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VocalSeparationModelDownloadAdapter extends ArrayAdapter<VocalSeparationModelManager.ModelInfo> {
    public Context context;
    /**
     * Optional outer listener; when set, it gets the progress, success and error events of every
     * download started from this adapter, after the row and model flags have been updated.
     */
    public VocalSeparationModelManager.DownloadListener downloadListener;
    /**
     * Models with a download in flight. Entries are added in startDownload and removed only in
     * onSuccess or onError, so a model whose download never reports back stays disabled.
     */
    private final Set<VocalSeparationModelManager.ModelInfo> downloadingModels = new HashSet<>();

    public VocalSeparationModelDownloadAdapter(Context context, List<VocalSeparationModelManager.ModelInfo> models) {
        super(context, 0, models);
        this.context = context;
    }

    public void setDownloadListener(VocalSeparationModelManager.DownloadListener listener) {
        this.downloadListener = listener;
    }

    /**
     * Matches by name, not by reference, and copies only the two status flags; e.g. an updated
     * "htdemucs" with isComplete true marks the listed "htdemucs" complete. Only the first match
     * is updated, and with no match nothing is redrawn.
     */
    public void updateModelStatus(VocalSeparationModelManager.ModelInfo updatedModel) {
        // 查找并更新列表中的模型
        for (int i = 0; i < getCount(); i++) {
            VocalSeparationModelManager.ModelInfo model = getItem(i);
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
        VocalSeparationModelManager.ModelInfo model = getItem(position);

        // Rows are recycled, so every view below, including button enabled state and delete
        // visibility, must be set on each bind or it keeps the values of the model shown before.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_ai_model_download, parent, false);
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

        // The tag holds the model this row now shows; the download callbacks compare it by
        // reference to see whether the row was reused for another model.
        tvStatus.setTag(model);
        boolean downloading = downloadingModels.contains(model);
        btnAction.setEnabled(!downloading);
        btnDelete.setEnabled(!downloading);

        tvName.setText(getModelDisplayName(model.name));
        tvDescription.setText(model.description);
        tvUsecase.setText("适用: " + model.usecase);
        tvPros.setText("优点: " + model.pros);
        tvCons.setText("缺点: " + model.cons);
        tvSize.setText(model.size);

        // 设置状态
        if (model.isComplete) {
            // isComplete is checked first. isDownloaded without isComplete means files exist but
            // are partial, which offers a repair download. With neither flag set, the delete
            // button is hidden.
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

        // 下载/重新下载按钮
        btnAction.setOnClickListener(v -> {
            // Both downloaded states need confirmation because existing files get deleted first.
            // The row's views are passed on so the download can update this row directly.
            if (model.isComplete || model.isDownloaded) {
                showRedownloadConfirmDialog(model, btnAction, btnDelete, tvStatus);
            } else {
                startDownload(model, btnAction, btnDelete, tvStatus);
            }
        });

        // 删除按钮
        btnDelete.setOnClickListener(v -> {
            showDeleteConfirmDialog(model);
        });

        return convertView;
    }

    /**
     * Only "htdemucs" has a friendly name; any other model shows its raw name.
     */
    public String getModelDisplayName(String modelName) {
        switch (modelName) {
            case "htdemucs":
                return "HTDemucs (标准版)";
            default:
                return modelName;
        }
    }

    public void showRedownloadConfirmDialog(VocalSeparationModelManager.ModelInfo model,
                                             Button btnAction, Button btnDelete, TextView tvStatus) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext())
                .setTitle("确认重新下载")
                .setMessage("这将删除现有的模型文件并重新下载。确定要继续吗？");

        builder.setPositiveButton("确定", (dialog, which) -> {
            // 删除现有文件然后重新下载
            if (VocalSeparationModelManager.deleteModel(model)) {
                model.isDownloaded = false;
                model.isComplete = false;
                startDownload(model, btnAction, btnDelete, tvStatus);
            } else {
                tvStatus.setText("删除旧文件失败");
                tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_not_downloaded));
            }
        });

        // A null listener just closes the dialog.
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    public void showDeleteConfirmDialog(VocalSeparationModelManager.ModelInfo model) {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("确认删除")
                .setMessage("确定要删除这个模型吗？删除后需要重新下载才能使用。")
                .setPositiveButton("删除", (dialog, which) -> {
                    // If deleteModel returns false, nothing changes and no message is shown.
                    if (VocalSeparationModelManager.deleteModel(model)) {
                        // 更新模型状态
                        model.isDownloaded = false;
                        model.isComplete = false;
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The buttons and status view passed in belong to the row that was clicked. If that row is
     * recycled during the download, the updates below skip it, since its tag then names a
     * different model. The later notifyDataSetChanged then redraws rows from the model flags.
     */
    public void startDownload(VocalSeparationModelManager.ModelInfo model,
                               Button btnAction, Button btnDelete, TextView tvStatus) {
        // Added before any UI change so that a rebind during the download keeps this row's buttons
        // disabled.
        downloadingModels.add(model);
        btnAction.setEnabled(false);
        // A hidden delete button is left as is; getView sets it again on the next bind anyway.
        if (btnDelete.getVisibility() == View.VISIBLE) {
            btnDelete.setEnabled(false);
        }
        tvStatus.setText("准备下载...");
        tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloading));

        // Each callback posts its work to the main executor, because views and the adapter must
        // only be touched on the UI thread.
        VocalSeparationModelManager.downloadModel(getContext(), model, new VocalSeparationModelManager.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // 确保在主线程更新UI
                getContext().getMainExecutor().execute(() -> {
                    if (tvStatus.getTag() == model) {
                        tvStatus.setText("下载中 " + progress + "%");
                    }
                    if (downloadListener != null) {
                        downloadListener.onProgress(progress);
                    }
                });
            }

            @Override
            public void onSuccess() {
                // 确保在主线程更新UI
                getContext().getMainExecutor().execute(() -> {
                    // 更新模型状态
                    model.isDownloaded = true;
                    // isDownloaded is always set, while isComplete comes from checkModelComplete.
                    // If that check fails, the row first shows "下载完成", then the redraw below
                    // rebinds it from the flags and shows "文件不完整".
                    model.isComplete = model.checkModelComplete();
                    downloadingModels.remove(model);

                    if (tvStatus.getTag() == model) {
                        tvStatus.setText("下载完成");
                        tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloaded));
                        btnAction.setText("重新下载");
                        btnAction.setEnabled(true);
                        btnDelete.setVisibility(View.VISIBLE);
                        btnDelete.setEnabled(true);
                    }
                    // The outer listener is called after the model flags and the downloading set
                    // are updated, so it sees the final state.
                    if (downloadListener != null) {
                        downloadListener.onSuccess();
                    }
                    // 刷新列表显示
                    notifyDataSetChanged();
                });
            }

            @Override
            public void onError(String error) {
                // 确保在主线程更新UI
                getContext().getMainExecutor().execute(() -> {
                    // Removed first so that any redraw re-enables this model's buttons.
                    downloadingModels.remove(model);
                    if (tvStatus.getTag() == model) {
                        tvStatus.setText("下载失败");
                        tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_not_downloaded));
                        btnAction.setText("重试");
                        btnAction.setEnabled(true);
                        if (btnDelete.getVisibility() == View.VISIBLE) {
                            btnDelete.setEnabled(true);
                        }
                    } else {
                        notifyDataSetChanged();
                    }
                    if (downloadListener != null) {
                        downloadListener.onError(error);
                    }
                });
            }
        });
    }
}
