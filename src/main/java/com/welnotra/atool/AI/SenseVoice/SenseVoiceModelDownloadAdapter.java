/*
 * Lists SenseVoice model entries as rows showing name, description, use case, pros, cons, size and
 * a download status, with an action button (download, redownload or repair) and a delete button.
 * getView derives each row's state from the model's isComplete and isDownloaded flags plus any
 * running download recorded in downloadProgress. Button clicks go through confirmation dialogs to
 * SenseVoiceModelManager.deleteModel and to startDownload. startDownload calls downloadModel and
 * moves every callback onto the main thread before touching views. It then forwards the callback
 * to the optional outer downloadListener.
 */
package com.welnotra.atool.AI.SenseVoice;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SenseVoiceModelDownloadAdapter extends ArrayAdapter<SenseVoiceModelManager.ModelInfo> {
    public Context context;
    public SenseVoiceModelManager.DownloadListener downloadListener;
    /**
     * Keyed by model name, holding the last reported percent. An entry exists only while a
     * download started here is running: it is set to 0 at start and removed on success or error.
     * Because rows are recycled, getView reads this map rather than the views to keep a
     * downloading row disabled.
     */
    private final Map<String, Integer> downloadProgress = new HashMap<>();

    public SenseVoiceModelDownloadAdapter(Context context, List<SenseVoiceModelManager.ModelInfo> models) {
        super(context, 0, models);
        this.context = context;
    }

    public void setDownloadListener(SenseVoiceModelManager.DownloadListener listener) {
        this.downloadListener = listener;
    }

    /**
     * Copies the two status flags into the first item with the same name, then redraws. Matching
     * is by name, so the passed object need not be the list's own instance; if no name matches,
     * nothing changes.
     */
    public void updateModelStatus(SenseVoiceModelManager.ModelInfo updatedModel) {
        for (int i = 0; i < getCount(); i++) {
            SenseVoiceModelManager.ModelInfo model = getItem(i);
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
        SenseVoiceModelManager.ModelInfo model = getItem(position);
        // A recycled row may still carry another model's text, visibility and listeners, so
        // everything below is set on every call.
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

        tvName.setText(getModelDisplayName(model.name));
        tvDescription.setText(model.description);
        tvUsecase.setText("适用: " + model.usecase);
        tvPros.setText("优点: " + model.pros);
        tvCons.setText("缺点: " + model.cons);
        tvSize.setText(model.size);

        // 更新状态显示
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

        // A running download overrides the status chosen above and disables both buttons; for
        // example, a stored 40 shows "下载中 40%".
        Integer progress = downloadProgress.get(model.name);
        btnAction.setEnabled(progress == null);
        btnDelete.setEnabled(progress == null);
        if (progress != null) {
            tvStatus.setText("下载中 " + progress + "%");
            tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloading));
        }
        // Records which model this status view currently shows, so download callbacks can tell
        // whether a recycled row now belongs to another model.
        tvStatus.setTag(model.name);

        // 设置按钮点击事件
        btnAction.setOnClickListener(v -> {
            // Existing files, whether complete or partial, must be deleted behind a confirmation
            // before a fresh download starts.
            if (model.isComplete || model.isDownloaded) {
                // 重新下载或修复下载
                showRedownloadConfirmDialog(model, btnAction, btnDelete, tvStatus);
            } else {
                // 新下载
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
        // Only the exact name "sensevoice" gets a friendly label; every other name is shown as is.
        if (modelName.equals("sensevoice")) {
            return "SenseVoice (标准版)";
        } else {
            return modelName;
        }
    }

    /**
     * Deletes the old files before downloading. If deletion fails, the flags stay as they were, no
     * download starts, and the status shows the failure.
     */
    public void showRedownloadConfirmDialog(SenseVoiceModelManager.ModelInfo model, Button btnAction, Button btnDelete, TextView tvStatus) {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("确认重新下载")
                .setMessage("这将删除现有的模型文件并重新下载。确定要继续吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // 先删除现有文件
                    if (SenseVoiceModelManager.deleteModel(model)) {
                        model.isDownloaded = false;
                        model.isComplete = false;
                        // 开始新下载
                        startDownload(model, btnAction, btnDelete, tvStatus);
                    } else {
                        tvStatus.setText("删除旧文件失败");
                        tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_not_downloaded));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void showDeleteConfirmDialog(SenseVoiceModelManager.ModelInfo model) {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle("确认删除")
                .setMessage("确定要删除这个模型吗？删除后需要重新下载才能使用。")
                .setPositiveButton("删除", (dialog, which) -> {
                    // The flags are cleared only when deletion reports success; the redraw then
                    // lets getView hide the delete button and show the not-downloaded state.
                    if (SenseVoiceModelManager.deleteModel(model)) {
                        model.isDownloaded = false;
                        model.isComplete = false;
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void startDownload(SenseVoiceModelManager.ModelInfo model, Button btnAction, Button btnDelete, TextView tvStatus) {
        // Controls are disabled at once, and the map entry is set to 0, so any redraw during the
        // download keeps them disabled.
        btnAction.setEnabled(false);
        // A hidden delete button belongs to a not-downloaded model and is left untouched.
        if (btnDelete.getVisibility() == View.VISIBLE) {
            btnDelete.setEnabled(false);
        }
        downloadProgress.put(model.name, 0);
        tvStatus.setTag(model.name);
        tvStatus.setText("准备下载...");
        tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloading));

        SenseVoiceModelManager.downloadModel(getContext(), model, new SenseVoiceModelManager.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // Callbacks may arrive on another thread, so map and view updates run on the main
                // executor (Context.getMainExecutor, API 28+).
                getContext().getMainExecutor().execute(() -> {
                    downloadProgress.put(model.name, progress);
                    // The map is always updated, but the text changes only if this view still
                    // shows the model; otherwise the next getView shows the stored percent.
                    if (model.name.equals(tvStatus.getTag())) {
                        tvStatus.setText("下载中 " + progress + "%");
                    }
                    if (downloadListener != null) {
                        downloadListener.onProgress(progress);
                    }
                });
            }

            @Override
            public void onSuccess() {
                getContext().getMainExecutor().execute(() -> {
                    downloadProgress.remove(model.name);
                    // isComplete comes from checkModelComplete, so a download that left files
                    // incomplete shows "文件不完整" after the redraw below. That redraw replaces the
                    // "下载完成" text with the status derived from the flags.
                    model.isDownloaded = true;
                    model.isComplete = model.checkModelComplete();

                    tvStatus.setText("下载完成");
                    tvStatus.setTextColor(ContextCompat.getColor(context, R.color.status_downloaded));
                    btnAction.setText("重新下载");
                    btnAction.setEnabled(true);
                    btnDelete.setVisibility(View.VISIBLE);
                    btnDelete.setEnabled(true);

                    if (downloadListener != null) {
                        downloadListener.onSuccess();
                    }

                    notifyDataSetChanged();
                });
            }

            @Override
            public void onError(String error) {
                getContext().getMainExecutor().execute(() -> {
                    // With the entry removed, a row still showing this model is updated in place
                    // with a retry label. Otherwise a redraw drops the downloading state from
                    // whichever row now shows the model.
                    downloadProgress.remove(model.name);
                    if (model.name.equals(tvStatus.getTag())) {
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
