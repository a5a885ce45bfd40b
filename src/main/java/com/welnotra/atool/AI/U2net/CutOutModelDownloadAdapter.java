/*
 * Lists cut-out models in an adapter-backed list, showing each model's details and a status
 * derived from its isComplete and isDownloaded flags, and lets the user download, re-download or
 * delete it. Row buttons lead, through confirmation dialogs where a file already exists, to the
 * static CutOutModelManager.deleteModel and downloadModel calls. Download callbacks are posted to
 * the main executor before they touch the row's views or the model flags. The ModelInfo objects in
 * the list are changed in place, so notifyDataSetChanged redraws rows from the updated flags. An
 * optional outer listener receives forwarded progress, success and error events.
 */
package com.welnotra.atool.AI.U2net;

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

public class CutOutModelDownloadAdapter extends ArrayAdapter<CutOutModelManager.ModelInfo> {
    /**
     * Used to resolve the status colours through ContextCompat.
     */
    public Context context;
    /**
     * May be null, so every forward checks it first. It is read when each callback fires, so a
     * listener set later also receives events from a download started earlier.
     */
    public CutOutModelManager.DownloadListener downloadListener;

    public CutOutModelDownloadAdapter(Context context, List<CutOutModelManager.ModelInfo> models) {
        super(context, 0, models);
        this.context = context;
    }

    public void setDownloadListener(CutOutModelManager.DownloadListener listener) {
        this.downloadListener = listener;
    }

    /**
     * Matches by name and copies only the two flags onto the list's own item. It stops at the
     * first match, so with duplicate names only the first entry changes, and with no match nothing
     * is redrawn.
     */
    public void updateModelStatus(CutOutModelManager.ModelInfo updatedModel) {
        for (int i = 0; i < getCount(); i++) {
            CutOutModelManager.ModelInfo model = getItem(i);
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
        CutOutModelManager.ModelInfo model = getItem(position);
        // A recycled row is reused, so each branch below sets the status text, colour, action
        // label and delete visibility again to overwrite the previous model's state.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_cutout_model_download, parent, false);
        }

        // 视图绑定
        TextView tvModelName = convertView.findViewById(R.id.tvModelName);
        TextView tvModelStatus = convertView.findViewById(R.id.tvModelStatus);
        TextView tvModelSize = convertView.findViewById(R.id.tvModelSize);
        TextView tvModelDescription = convertView.findViewById(R.id.tvModelDescription);
        TextView tvModelUsecase = convertView.findViewById(R.id.tvModelUsecase);
        TextView tvModelPros = convertView.findViewById(R.id.tvModelPros);
        TextView tvModelCons = convertView.findViewById(R.id.tvModelCons);
        Button btnAction = convertView.findViewById(R.id.btnAction);
        Button btnDelete = convertView.findViewById(R.id.btnDelete);

        // 设置显示内容
        tvModelName.setText(getModelDisplayName(model.name));
        tvModelDescription.setText(model.description);
        tvModelUsecase.setText("适用: " + model.usecase);
        tvModelPros.setText("优点: " + model.pros);
        tvModelCons.setText("缺点: " + model.cons);
        tvModelSize.setText(model.size);

        // isComplete wins over isDownloaded. For example, isDownloaded true with isComplete false
        // shows the incomplete state with a repair action. Delete is shown only when some file
        // exists.
        if (model.isComplete) {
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

        // Listeners are replaced on every bind so they capture this position's model. Any existing
        // file goes through the confirmation dialog, which deletes the file before downloading.
        btnAction.setOnClickListener(v -> {
            if (model.isComplete || model.isDownloaded) {
                showRedownloadConfirmDialog(model, btnAction, btnDelete, tvModelStatus);
            } else {
                startDownload(model, btnAction, btnDelete, tvModelStatus);
            }
        });

        btnDelete.setOnClickListener(v -> showDeleteConfirmDialog(model));
        return convertView;
    }

    /**
     * 获取模型显示名称
     */
    public String getModelDisplayName(String modelName) {
        // Only these two names get friendly labels and any other name is shown as is. A null name
        // throws here because equals is called on it.
        if (modelName.equals("u2net")) {
            return "U2Net (高精度版)";
        } else if (modelName.equals("u2netp")) {
            return "U2NetP (轻量版)";
        }
        return modelName;
    }

    /**
     * 显示重新下载确认对话框
     */
    public void showRedownloadConfirmDialog(CutOutModelManager.ModelInfo model, Button btnAction, Button btnDelete, TextView status) {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("确认重新下载")
                .setMessage("这将删除现有的模型文件并重新下载。确定要继续吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // The old file must be removed before downloading. If deletion fails, no
                    // download starts, the flags stay unchanged and only the status text reports
                    // the failure.
                    if (CutOutModelManager.deleteModel(model)) {
                        model.isDownloaded = false;
                        model.isComplete = false;
                        startDownload(model, btnAction, btnDelete, status);
                    } else {
                        status.setText("删除旧文件失败");
                        status.setTextColor(ContextCompat.getColor(context, R.color.status_not_downloaded));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 显示删除确认对话框
     */
    public void showDeleteConfirmDialog(CutOutModelManager.ModelInfo model) {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("确认删除")
                .setMessage("确定要删除这个模型吗？删除后需要重新下载才能使用。")
                .setPositiveButton("删除", (dialog, which) -> {
                    // If deletion fails, nothing changes and the row keeps its current state.
                    if (CutOutModelManager.deleteModel(model)) {
                        model.isDownloaded = false;
                        model.isComplete = false;
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 开始下载模型
     */
    public void startDownload(CutOutModelManager.ModelInfo model, Button btnAction, Button btnDelete, TextView status) {
        // Disabling the buttons stops a second download or a delete on this row while it runs.
        // Delete is touched only when visible, because it is GONE for a model that was never
        // downloaded.
        btnAction.setEnabled(false);
        if (btnDelete.getVisibility() == View.VISIBLE) {
            btnDelete.setEnabled(false);
        }

        status.setText("准备下载...");
        status.setTextColor(ContextCompat.getColor(context, R.color.status_downloading));

        CutOutModelManager.downloadModel(getContext(), model, new CutOutModelManager.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // Posting through the main executor keeps view updates on the main thread,
                // whichever thread the manager calls back on.
                getContext().getMainExecutor().execute(() -> {
                    status.setText("下载中 " + progress + "%");
                    if (downloadListener != null) {
                        downloadListener.onProgress(progress);
                    }
                });
            }

            @Override
            public void onSuccess() {
                getContext().getMainExecutor().execute(() -> {
                    model.isDownloaded = true;
                    // isDownloaded is set unconditionally, but isComplete is re-checked. A success
                    // that leaves a bad file therefore shows as incomplete once the row is
                    // rebound.
                    model.isComplete = model.checkModelComplete();

                    status.setText("下载完成");
                    status.setTextColor(ContextCompat.getColor(context, R.color.status_downloaded));
                    btnAction.setText("重新下载");
                    btnAction.setEnabled(true);
                    btnDelete.setVisibility(View.VISIBLE);
                    btnDelete.setEnabled(true);

                    if (downloadListener != null) {
                        downloadListener.onSuccess();
                    }

                    // The rebind replaces the direct edits above with the state derived from the
                    // flags. For example, "下载完成" becomes "已下载" when the check passes.
                    notifyDataSetChanged();
                });
            }

            @Override
            public void onError(String error) {
                // On error the model flags are left as they were, so a rebind shows the state from
                // before the download.
                getContext().getMainExecutor().execute(() -> {
                    status.setText("下载失败");
                    status.setTextColor(ContextCompat.getColor(context, R.color.status_not_downloaded));
                    btnAction.setText("重试");
                    btnAction.setEnabled(true);

                    // Re-enables delete only if it was visible, mirroring how startDownload
                    // disabled it.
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
