/*
 * Walks the user through a two-step merge setup for videos picked in the list. The first dialog
 * lets the user reorder or drop entries, and the second picks the output format and merge mode.
 * The job then goes to VideoMerge, with progress reported on the host VideoListFragment. The
 * ordering dialog works on a private copy of the selection that MergeAdapter and the drag helper
 * change in place, and that same list object is what the next step receives, so the order shown on
 * screen is the order merged. The radio button ids in the option dialog are what map the user's
 * choice back to a format and a mode.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.R;
import com.welnotra.atool.databinding.DialogVideoMergeConfigBinding;
import com.welnotra.atool.databinding.ItemVideoMergeBinding;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * 视频合并工具类
 * 合并顺序调整（拖动排序、删除）、输出格式与合并方式选择，并启动 VideoMerge
 */
public final class VideoMergeUtils {

    /**
     * Builds the ordering dialog; the fragment must be attached, since requireContext throws
     * otherwise.
     */
    public static void showMergeDialog(Fragment host, List<VideoListAdapter.VideoItem> selected) {
        Context ctx = host.requireContext();
        // A copy, so reordering and deleting never touch the caller's list; the adapter and the
        // positive button share this one object, so the button sees the final size and order.
        List<VideoListAdapter.VideoItem> items = new ArrayList<>(selected);

        DialogVideoMergeConfigBinding binding = DialogVideoMergeConfigBinding.inflate(LayoutInflater.from(ctx));
        MergeAdapter adapter = new MergeAdapter(items);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        binding.recyclerView.setAdapter(adapter);

        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh) {
                // Only vertical drags are enabled and the swipe flags are zero, so
                // swipe-to-dismiss is off and onSwiped is left empty.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh,
                                  @NonNull RecyclerView.ViewHolder target) {
                // Reorders the shared list and the rows; returning true lets the helper continue
                // the drag from the new position.
                adapter.moveItem(vh.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long-pressing anywhere on a row also starts a drag, besides the touch-down on
                // the handle in the adapter.
                return true;
            }
        });
        touchHelper.attachToRecyclerView(binding.recyclerView);
        // Assigned after the adapter is built, which is why the handle's touch listener checks for
        // null before starting a drag.
        adapter.touchHelper = touchHelper;

        new MaterialAlertDialogBuilder(ctx)
                .setTitle("调整合并顺序（拖动排序）")
                .setView(binding.getRoot())
                .setPositiveButton("下一步", (d, w) -> {
                    // Deleting in the adapter stops at two rows, so this check catches a selection
                    // that arrived with fewer than two.
                    if (items.size() < 2) {
                        Toast.makeText(ctx, "视频合并需要至少2个视频文件", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showOptionDialog(host, items);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 输出格式与合并方式
     */
    private static void showOptionDialog(Fragment host, List<VideoListAdapter.VideoItem> items) {
        Context ctx = host.requireContext();
        // Converts 20dp to pixels; on a density of 2.0, pad is 40px, giving 40px sides and a 20px
        // top.
        int pad = (int) (20 * ctx.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, 0);

        TextView tvFormat = new TextView(ctx);
        tvFormat.setText("输出格式");
        layout.addView(tvFormat);
        RadioGroup rgFormat = new RadioGroup(ctx);
        rgFormat.setOrientation(RadioGroup.HORIZONTAL);
        String[] formats = VideoMerge.getSupportedOutputFormats();
        for (int i = 0; i < formats.length; i++) {
            RadioButton rb = new RadioButton(ctx);
            // Ids start at 1, so a checked id minus one is the index into formats; the first
            // format gets id 1, which check(1) below preselects.
            rb.setId(i + 1);
            rb.setText(formats[i]);
            rgFormat.addView(rb);
        }
        rgFormat.check(1);
        layout.addView(rgFormat);

        TextView tvMode = new TextView(ctx);
        tvMode.setText("合并方式");
        layout.addView(tvMode);
        RadioGroup rgMode = new RadioGroup(ctx);
        RadioButton rbFast = new RadioButton(ctx);
        // Fixed ids 101 and 102 tell the modes apart; the start button treats only 102 as
        // re-encoding, and 101 is checked by default.
        rbFast.setId(101);
        rbFast.setText("快速合并（复制流，要求参数一致）");
        RadioButton rbReencode = new RadioButton(ctx);
        rbReencode.setId(102);
        rbReencode.setText("兼容合并（重新编码）");
        rgMode.addView(rbFast);
        rgMode.addView(rbReencode);
        rgMode.check(101);
        layout.addView(rgMode);

        new MaterialAlertDialogBuilder(ctx)
                .setTitle("合并设置（" + items.size() + "个视频）")
                .setView(layout)
                .setPositiveButton("开始合并", (d, w) -> {
                    // With no button checked the id is -1, so idx is -2 and the first format is
                    // used; with the second button checked, id 2 gives idx 1.
                    int idx = rgFormat.getCheckedRadioButtonId() - 1;
                    String format = VideoMerge.getFormatExtension(
                            idx >= 0 && idx < formats.length ? formats[idx] : formats[0]);
                    startMerge(host, items, format, rgMode.getCheckedRadioButtonId() == 102);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void startMerge(Fragment host, List<VideoListAdapter.VideoItem> items,
                                   String format, boolean useReencode) {
        // 进度对话框与完成计数都在 VideoListFragment 上
        if (!(host instanceof VideoListFragment)) return;
        VideoListFragment f = (VideoListFragment) host;
        // The whole merge counts as a single task, so the total is one and the shared counter and
        // result lists are reset before the progress dialog opens.
        f.progressTotal = 1;
        f.progressCounter.set(0);
        f.processedVideos.clear();
        f.successFiles.clear();
        f.showProgressDialog("视频合并中…(共 " + items.size() + " 个)");

        List<VideoMerge.VideoItem> list = new ArrayList<>();
        for (VideoListAdapter.VideoItem v : items) {
            // Converts to VideoMerge's own item type, keeping the order the user set.
            list.add(new VideoMerge.VideoItem(v.id, v.name, v.path));
        }
        // 合并回调不带名称，这里为整个合并任务生成唯一名称供 onTaskDone 计数
        String taskName = "合并任务 [" + UUID.randomUUID().toString().substring(0, 8) + "]";

        VideoMerge.mergeVideos(host.requireContext(), list, format, useReencode, new VideoMerge.VideoMergeCallback() {
            @Override
            public void onMergeStarted(String mode) {
                f.appendLog("开始合并: " + mode + "，输出格式 " + format);
            }

            @Override
            public void onLog(String log) {
                f.appendLog(log);
            }

            @Override
            public void onMergeSuccess(String path) {
                // The path is added before onTaskDone runs, so it is already in successFiles when
                // the task is counted.
                f.successFiles.add(path);
                f.onTaskDone(taskName);
            }

            @Override
            public void onMergeFailed(String err) {
                // Failure logs the reason and still reports the task, so the counter advances
                // either way.
                f.appendLog("合并失败: " + err);
                f.onTaskDone(taskName);
            }

            // Left empty because onMergeSuccess and onMergeFailed already report completion.
            @Override
            public void onMergeFinished() {
            }
        });
    }

    /**
     * Rows of the ordering dialog; it holds the very list from showMergeDialog, so moves and
     * deletes here change what gets merged.
     */
    private static final class MergeAdapter extends RecyclerView.Adapter<MergeVH> {
        private final List<VideoListAdapter.VideoItem> items;
        ItemTouchHelper touchHelper;

        MergeAdapter(List<VideoListAdapter.VideoItem> items) {
            this.items = items;
        }

        void moveItem(int from, int to) {
            // Either position can be NO_POSITION (-1) while a row is laid out or removed; such
            // moves are ignored.
            if (from < 0 || to < 0 || from >= items.size() || to >= items.size()) return;
            Collections.swap(items, from, to);
            // Notifying a move lets the row animate to its new place instead of rebinding the
            // whole list.
            notifyItemMoved(from, to);
        }

        @NonNull
        @Override
        public MergeVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MergeVH(ItemVideoMergeBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(@NonNull MergeVH h, int position) {
            VideoListAdapter.VideoItem item = items.get(position);
            h.b.tvVideoName.setText(item.name);
            h.b.tvVideoInfo.setText(item.getFormattedInfo(h.itemView.getContext()));
            // Glide's frame time is in microseconds, so 1000000 takes a still from one second in,
            // cropped to 120x120, with the video icon shown while loading or on error.
            Glide.with(h.b.ivThumbnail.getContext())
                    .load(new File(item.path))
                    .apply(new RequestOptions()
                            .frame(1000000)
                            .centerCrop()
                            .override(120, 120)
                            .placeholder(R.drawable.ic_video)
                            .error(R.drawable.ic_video))
                    .into(h.b.ivThumbnail);

            // 按住拖动手柄即可开始排序
            h.b.ivDragHandle.setOnTouchListener((v, event) -> {
                // The drag starts on touch-down; returning false lets the event carry on to the
                // view's other handling.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchHelper != null) {
                    touchHelper.startDrag(h);
                }
                return false;
            });
            h.b.btnDelete.setOnClickListener(v -> {
                // Reads the position at click time, since earlier moves or deletes shift rows; -1
                // means the row is already leaving.
                int pos = h.getBindingAdapterPosition();
                if (pos < 0) return;
                // At two rows deletion is refused, which keeps the minimum a merge needs; with
                // three rows one can be removed, and after that the button only shows the toast.
                if (items.size() <= 2) {
                    Toast.makeText(v.getContext(), "视频合并需要至少2个视频文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                items.remove(pos);
                notifyItemRemoved(pos);
            });
        }

        @Override
        public void onViewRecycled(@NonNull MergeVH h) {
            super.onViewRecycled(h);
            // Cancels any pending thumbnail load so a recycled row does not receive another
            // video's frame.
            Glide.with(h.b.ivThumbnail.getContext()).clear(h.b.ivThumbnail);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static final class MergeVH extends RecyclerView.ViewHolder {
        /**
         * Binding of the row layout, kept so binding a row reaches each view without lookups.
         */
        final ItemVideoMergeBinding b;

        MergeVH(ItemVideoMergeBinding b) {
            super(b.getRoot());
            this.b = b;
        }
    }
}
