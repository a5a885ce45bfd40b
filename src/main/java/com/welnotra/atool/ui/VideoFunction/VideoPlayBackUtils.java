/*
 * Lets the user set reverse-playback parameters for a batch of selected videos and then starts one
 * reverse job per video. The constructor drops videos of 1 ms or less and builds a task with
 * default parameters for each remaining video. show() either stops with a toast, warns about
 * skipped videos first, or goes straight to a list dialog. In that dialog each row's range slider
 * and audio radio group overwrite the task at the row's position. Confirming resets the progress
 * state of a VideoListFragment host and launches every task, sending each result back to that
 * fragment.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频倒放工具类
 * 负责倒放参数设置对话框与批量倒放任务的启动
 */
public final class VideoPlayBackUtils {
    /**
     * A new delegate is made on each call, so filtered videos and edited parameters last only for
     * this dialog sequence.
     */
    public static void showPlayBackDialog(Fragment host, List<VideoListAdapter.VideoItem> selected) {
        new PlayBackDialogDelegate(host, selected).show();
    }

    private static final class PlayBackDialogDelegate {
        private final Fragment host;
        private final List<VideoListAdapter.VideoItem> selected;
        /**
         * validVideos and tasks are parallel lists: index i of one always matches index i of the
         * other, and adapter positions index both.
         */
        private final List<VideoListAdapter.VideoItem> validVideos = new ArrayList<>();
        private final List<VideoPlayBack.PlayBackTask> tasks = new ArrayList<>();

        PlayBackDialogDelegate(Fragment host, List<VideoListAdapter.VideoItem> selected) {
            this.host = host;
            this.selected = selected;

            // 过滤掉时长为1ms或更短的视频
            for (VideoListAdapter.VideoItem video : selected) {
                // duration is in milliseconds (bind divides it by 1000), so values of 0 or 1 are
                // excluded.
                if (video.duration > 1L) { // 大于1ms才有效
                    validVideos.add(video);
                }
            }

            // 每个有效视频对应一个默认参数的任务，与 validVideos 按位置一一对应
            for (VideoListAdapter.VideoItem item : validVideos) {
                // Each task gets its own VideoPlayBack.VideoItem built from the list item's id,
                // name and path, plus a fresh PlayBackParams.
                tasks.add(new VideoPlayBack.PlayBackTask(new VideoPlayBack.VideoItem(item.id, item.name, item.path), new VideoPlayBack.PlayBackParams()));
            }
        }

        void show() {
            Context ctx = host.requireContext();
            // If every selected video was filtered out, no dialog is shown at all.
            if (validVideos.isEmpty()) {
                Toast.makeText(ctx, "选中的视频时长过短，无法进行倒放操作", Toast.LENGTH_SHORT).show();
                return;
            }

            // For example, 5 selected and 3 valid gives filteredCount 2, and "继续" must be pressed
            // before the parameter dialog opens.
            if (validVideos.size() < selected.size()) {
                int filteredCount = selected.size() - validVideos.size();
                String message = "有 " + filteredCount + " 个视频时长过短，已自动跳过。\n将为 " + validVideos.size() + " 个有效视频设置倒放参数。";

                new MaterialAlertDialogBuilder(ctx)
                        .setTitle("提示")
                        .setMessage(message)
                        .setPositiveButton("继续", (d, w) -> showParameterDialog())
                        .setNegativeButton("取消", null)
                        .show();
            } else {
                showParameterDialog();
            }
        }

        private void showParameterDialog() {
            Context ctx = host.requireContext();
            View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_playback_list, null);
            RecyclerView rv = view.findViewById(R.id.rvTasks);
            rv.setLayoutManager(new LinearLayoutManager(ctx));
            // The adapter reads validVideos directly, so the rows follow the same order as tasks.
            rv.setAdapter(new TaskAdapter());

            new MaterialAlertDialogBuilder(ctx)
                    .setTitle("请为每个视频设置倒放参数 (" + validVideos.size() + "个)")
                    .setView(view)
                    .setPositiveButton("开始批量倒放", (d, w) -> startBatch())
                    .setNegativeButton("取消", null)
                    .show();
        }

        private void startBatch() {
            // Batch work needs the fragment's shared progress fields, so any other host returns
            // here and starts nothing.
            if (!(host instanceof VideoListFragment)) return;
            VideoListFragment f = (VideoListFragment) host;
            // The progress total, counter, processed list and success list are reset before any
            // task is launched, so callbacks from this batch start counting from zero.
            f.progressTotal = tasks.size();
            f.progressCounter.set(0);
            f.processedVideos.clear();
            f.successFiles.clear();
            f.showProgressDialog("批量倒放中…(共 " + f.progressTotal + " 个)");

            Context ctx = host.requireContext();
            for (VideoPlayBack.PlayBackTask task : tasks) {
                VideoPlayBack.VideoItem v = new VideoPlayBack.VideoItem(task.video.id, task.video.name, task.video.path);
                // All tasks are launched in one loop. Success records the output path and failure
                // logs the error, and both then call onTaskDone, so each task reports completion
                // once on either outcome.
                VideoPlayBack.reverseVideo(ctx, v, task.params, new VideoPlayBack.PlayBackCallback() {
                    @Override public void onPlayBackStarted(String name) {
                        f.appendLog("开始倒放: " + name);
                    }
                    @Override public void onPlayBackSuccess(String name, String out) {
                        f.successFiles.add(out);
                        f.onTaskDone(name);
                    }
                    @Override public void onPlayBackFailed(String name, String err) {
                        f.appendLog("倒放失败: " + name + " - " + err);
                        f.onTaskDone(name);
                    }
                    @Override public void onPlayBackFinished() { }
                    @Override public void onLog(String log) { f.appendLog(log); }
                });
            }
        }

        private final class TaskAdapter extends RecyclerView.Adapter<TaskVH> {
            @Override public TaskVH onCreateViewHolder(ViewGroup p, int vType) {
                View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_playback_task, p, false);
                return new TaskVH(v);
            }
            @Override public void onBindViewHolder(TaskVH h, int position) {
                h.bind(validVideos.get(position));
            }
            @Override public int getItemCount() { return validVideos.size(); }
        }

        private final class TaskVH extends RecyclerView.ViewHolder {
            private final TextView tvName;
            private final RangeSlider slider;
            private final RadioGroup rgAudio;

            /**
             * start and end are written only by the change listener and feed only the label text.
             * updateTask reads the slider itself.
             */
            private float start = 0f, end = 0f;

            TaskVH(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvName);
                slider = itemView.findViewById(R.id.rangeSlider);
                rgAudio = itemView.findViewById(R.id.rgAudio);
            }

            void bind(VideoListAdapter.VideoItem item) {
                // For example, 2500 ms becomes 2.5 s, which is used as the slider maximum.
                double totalDurationSec = item.duration / 1000.0;

                // 计算滑块的最大时长（秒）
                float maxDuration;
                if (totalDurationSec < 0.0001f) {
                    // 时长过短，约1ms
                    maxDuration = 0.0009999999f;
                } else {
                    maxDuration = (float) totalDurationSec;
                }

                // 确保最大时长不为0
                if (maxDuration <= 0) {
                    maxDuration = 0.001f;
                }

                slider.setValueFrom(0f);
                slider.setValueTo(maxDuration);

                // 设置滑块的初始值：已编辑过的任务恢复其区间，否则为完整时长范围
                float endValue = Math.max(0.001f, maxDuration);
                float startValue = 0f;
                // The row's saved parameters are found by the item's index in validVideos, which
                // is also its index in tasks.
                int idx = validVideos.indexOf(item);
                VideoPlayBack.PlayBackParams saved = idx >= 0 ? tasks.get(idx).params : null;
                // A saved interval is restored only if it is non-empty and fits within
                // 0..maxDuration. Otherwise the row shows the full range, so a 10 s video with
                // saved 2.0–5.0 reopens at 2.0–5.0.
                if (saved != null && saved.endSec > saved.startSec && saved.startSec >= 0f && saved.endSec <= maxDuration) {
                    startValue = (float) saved.startSec;
                    endValue = (float) saved.endSec;
                }
                slider.setValues(startValue, endValue);
                slider.setStepSize(0.001f); // 1ms精度

                // 显示当前时间范围
                String timeRange = String.format("  (%.3f-%.3f秒)", startValue, endValue);
                tvName.setText(item.name + timeRange);

                // 复用的 ViewHolder 上可能残留上一个项目的监听器
                slider.clearOnChangeListeners();
                slider.addOnChangeListener((RangeSlider.OnChangeListener) (s, v, fromUser) -> {
                    List<Float> vals = s.getValues();
                    start = vals.get(0);
                    end = vals.get(1);
                    // 显示当前选择的时间范围
                    String newTimeRange = String.format("  (%.3f-%.3f秒)", start, end);
                    tvName.setText(item.name + newTimeRange);
                });

                slider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
                    @Override public void onStartTrackingTouch(RangeSlider s) { }
                    // Parameters are committed only when a drag ends, not on every intermediate
                    // value change.
                    @Override public void onStopTrackingTouch(RangeSlider s) { updateTask(); }
                });
                // The listener is removed before the programmatic check, so restoring the saved
                // audio mode does not call updateTask.
                rgAudio.setOnCheckedChangeListener(null);
                if (saved != null && saved.reverseAudio) {
                    rgAudio.check(R.id.rbReverseAudio);
                } else if (saved != null && saved.mute) {
                    rgAudio.check(R.id.rbMute);
                } else {
                    rgAudio.check(R.id.rbKeepNormal);
                }
                rgAudio.setOnCheckedChangeListener((g, id) -> updateTask());
            }

            private void updateTask() {
                // A negative position means the holder is not currently bound to an item, so there
                // is no task to update.
                int pos = getBindingAdapterPosition();
                if (pos < 0) return;
                VideoPlayBack.PlayBackParams p = new VideoPlayBack.PlayBackParams();

                List<Float> values = slider.getValues();
                if (values.size() >= 2) {
                    float startVal = values.get(0);
                    float endVal = values.get(1);

                    // 开始时间不小于结束时间时进行调整（避免倒置）
                    if (startVal >= endVal) {
                        // 只在完全相等或倒置时调整，确保至少有1ms的区间
                        endVal = startVal + 0.001f; // 至少1ms
                        if (endVal > slider.getValueTo()) {
                            endVal = slider.getValueTo();
                        }
                        // 更新滑块显示
                        slider.setValues(startVal, endVal);
                    }

                    p.startSec = startVal;
                    p.endSec = endVal;
                } else {
                    // If the slider does not report two thumbs, the task falls back to the whole
                    // clip.
                    p.startSec = 0f;
                    p.endSec = slider.getValueTo();
                }

                int id = rgAudio.getCheckedRadioButtonId();
                // Only one audio flag is set. Keep-normal leaves both flags as a fresh
                // PlayBackParams has them.
                if (id == R.id.rbReverseAudio) {
                    p.reverseAudio = true;
                } else if (id == R.id.rbMute) {
                    p.mute = true;
                }

                // The task is replaced rather than mutated, and startBatch later reads the tasks
                // list as left by these updates.
                tasks.set(pos, new VideoPlayBack.PlayBackTask(new VideoPlayBack.VideoItem(
                        validVideos.get(pos).id, validVideos.get(pos).name, validVideos.get(pos).path), p));
            }
        }
    }
}
