/*
 * Keeps one settings row per video passed in through the arguments: an action (mute, replace or
 * add), an audio file, a volume and an audio range. The user picks audio by swapping the whole
 * activity content for an audio list. The chosen path comes back as a fragment result and is
 * applied to the row recorded in pendingAudioIndex. startBatch checks every row, opens a progress
 * dialog that cannot be cancelled, and starts processVideoAudio for each row. The callbacks post
 * to the main thread, where onTaskDone counts finished names. Once every row is done, it publishes
 * the output paths and lets the user close the dialog and pop back.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;
import com.welnotra.atool.R;
import com.welnotra.atool.databinding.FragmentVideoBackgroundSoundBinding;
import com.welnotra.atool.databinding.ItemBackgroundSoundTaskBinding;
import com.welnotra.atool.ui.AudioListFragment;
import com.welnotra.atool.ui.VideoListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 视频背景音：为每个视频选择静音、替换音轨或添加音轨，
 * 音频通过 AudioListFragment 选择，结果以 background_sound_result 返回
 */
public class VideoBackgroundSoundFragment extends Fragment {
    /**
     * Key the audio picker's result is listened for under. The chosen path is read from the
     * result's selected_audio_path entry.
     */
    private static final String REQUEST_KEY_AUDIO = "audio_selected";
    /**
     * Key of the result published once every row has finished. Its bundle carries a success_paths
     * list of output files.
     */
    private static final String RESULT_KEY = "background_sound_result";

    // VideoListAdapter.VideoItem 不可序列化，把用到的字段拆成数组放入参数
    private static final String ARG_IDS = "ids";
    /**
     * The four argument arrays are parallel and share one index per video. onCreate reads all of
     * them up to the length of the id array.
     */
    private static final String ARG_NAMES = "names";
    private static final String ARG_DURATIONS = "durations";
    private static final String ARG_PATHS = "paths";

    /**
     * 单个视频的设置
     */
    private static final class Row {
        final VideoListAdapter.VideoItem video;
        final VideoBackgroundSound.BackgroundSoundParams params = new VideoBackgroundSound.BackgroundSoundParams();
        /**
         * Length of the chosen audio in seconds. It stays 0 when nothing is chosen or the duration
         * can't be read, and 0 hides the range slider.
         */
        float audioDuration = 0f;

        Row(VideoListAdapter.VideoItem video) {
            this.video = video;
        }
    }

    /**
     * Keeps the argument order. Adapter positions and pendingAudioIndex both index into this list.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Only touched on the main thread: cleared in startBatch and filled from posted success
     * callbacks.
     */
    private final ArrayList<String> successPaths = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Row waiting for an audio result, or -1 when no picker is open. onAudioSelected uses it once
     * and then resets it.
     */
    private int pendingAudioIndex = -1;

    private FragmentVideoBackgroundSoundBinding binding;
    private TaskAdapter adapter;

    private AlertDialog progressDialog;
    private TextView progressTvLog;
    private ScrollView progressScroll;
    /**
     * Names of finished tasks. Using a set means a name reported twice counts only once toward the
     * total.
     */
    private final Set<String> doneNames = new HashSet<>();

    /**
     * Flattens each video into primitive arrays, because the item type cannot be put in a Bundle
     * directly.
     */
    public static VideoBackgroundSoundFragment newInstance(ArrayList<VideoListAdapter.VideoItem> videos) {
        int n = videos.size();
        long[] ids = new long[n];
        String[] names = new String[n];
        long[] durations = new long[n];
        String[] paths = new String[n];
        for (int i = 0; i < n; i++) {
            VideoListAdapter.VideoItem v = videos.get(i);
            ids[i] = v.id;
            names[i] = v.name;
            durations[i] = v.duration;
            paths[i] = v.path;
        }
        Bundle args = new Bundle();
        args.putLongArray(ARG_IDS, ids);
        args.putStringArray(ARG_NAMES, names);
        args.putLongArray(ARG_DURATIONS, durations);
        args.putStringArray(ARG_PATHS, paths);
        VideoBackgroundSoundFragment fragment = new VideoBackgroundSoundFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Only the id array is checked for null. The other three arrays are assumed to be present
        // whenever it is.
        if (args != null && args.getLongArray(ARG_IDS) != null) {
            long[] ids = args.getLongArray(ARG_IDS);
            String[] names = args.getStringArray(ARG_NAMES);
            long[] durations = args.getLongArray(ARG_DURATIONS);
            String[] paths = args.getStringArray(ARG_PATHS);
            for (int i = 0; i < ids.length; i++) {
                // Fields that are not carried in the arguments are rebuilt as 0L.
                rows.add(new Row(new VideoListAdapter.VideoItem(ids[i], names[i], 0L,
                        durations[i], 0L, paths[i])));
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentVideoBackgroundSoundBinding.inflate(inflater, container, false);
        adapter = new TaskAdapter();
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.recyclerView.setAdapter(adapter);
        // Pressing start runs startBatch with whatever the rows hold at that moment.
        binding.btnStartBatch.setOnClickListener(v -> startBatch());

        // 监听与视图生命周期绑定：选择音频期间视图被销毁时，结果会在返回后送达
        getParentFragmentManager().setFragmentResultListener(REQUEST_KEY_AUDIO, getViewLifecycleOwner(),
                (requestKey, result) -> onAudioSelected(result.getString("selected_audio_path")));
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    /**
     * Remembers which row asked, then replaces android.R.id.content with the picker and adds it to
     * the back stack, so going back returns here. The rows live in fields, so they survive while
     * this view is destroyed.
     */
    private void openAudioPicker(int index) {
        pendingAudioIndex = index;
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, AudioListFragment.newInstance(AudioListFragment.MODE_SELECT_AUDIO))
                .addToBackStack("background_sound_audio")
                .commit();
    }

    /**
     * The index is read and reset before validation, so a late or repeated result cannot land on a
     * row twice. Example: a 12 s video with a 30 s audio gives audioEnd = min(30, max(12, 0.1)) =
     * 12. A 0 ms video gives 0.1. Unreadable audio gives 0.
     */
    private void onAudioSelected(String path) {
        int index = pendingAudioIndex;
        pendingAudioIndex = -1;
        if (path == null || index < 0 || index >= rows.size() || !new File(path).exists()) {
            Toast.makeText(requireContext(), "无法获取音频路径", Toast.LENGTH_SHORT).show();
            return;
        }
        Row row = rows.get(index);
        row.params.audioFilePath = path;
        row.audioDuration = readDurationSec(path);
        float videoSec = row.video.duration / 1000f;
        row.params.audioStart = 0f;
        row.params.audioEnd = row.audioDuration > 0 ? Math.min(row.audioDuration, Math.max(videoSec, 0.1f)) : 0f;
        // adapter may be null if the view has not been recreated yet. The row data is already
        // updated either way.
        if (adapter != null) adapter.notifyItemChanged(index);
    }

    /**
     * Returns the duration in seconds from the millisecond metadata, for example "45300" gives
     * 45.3. It returns 0 when the key is missing or anything throws, and release runs on every
     * path.
     */
    private static float readDurationSec(String path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? 0f : Long.parseLong(d) / 1000f;
        } catch (Exception e) {
            return 0f;
        } finally {
            try {
                mmr.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Stops at the first row that is not muted and has no audio, and reports its 1-based position.
     * A muted row needs no file.
     */
    private void startBatch() {
        if (rows.isEmpty()) {
            Toast.makeText(requireContext(), "没有可处理的视频", Toast.LENGTH_SHORT).show();
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r.params.action != VideoBackgroundSound.BackgroundSoundParams.ACTION_MUTE
                    && r.params.audioFilePath == null) {
                Toast.makeText(requireContext(), "请为第 " + (i + 1) + " 个视频选择音频", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Both are cleared so a second run starts counting from zero.
        successPaths.clear();
        doneNames.clear();
        showProgressDialog("背景音处理中…(共 " + rows.size() + " 个)");

        // Every row is submitted in this loop. Completion is tracked only through the callbacks
        // below.
        for (Row r : rows) {
            VideoBackgroundSound.VideoItem item = new VideoBackgroundSound.VideoItem(
                    r.video.id, r.video.name, r.video.path, r.video.duration);
            VideoBackgroundSound.processVideoAudio(requireContext(), item, r.params,
                    new VideoBackgroundSound.BackgroundSoundCallback() {
                        @Override
                        public void onProcessStarted(String uniqueVideoName) {
                            appendLog("开始处理: " + uniqueVideoName);
                        }

                        @Override
                        public void onLog(String message) {
                            appendLog(message);
                        }

                        @Override
                        public void onProcessSuccess(String uniqueVideoName, String outputPath) {
                            // The path is added and the task marked done in the same posted step.
                            // That way the final summary sees the success before the count
                            // completes.
                            mainHandler.post(() -> {
                                successPaths.add(outputPath);
                                onTaskDone(uniqueVideoName);
                            });
                        }

                        @Override
                        public void onProcessFailed(String uniqueVideoName, String error) {
                            appendLog("处理失败: " + uniqueVideoName + " - " + error);
                            // Failures count toward completion too. Without this the dialog would
                            // never leave its waiting state.
                            mainHandler.post(() -> onTaskDone(uniqueVideoName));
                        }

                        // Completion comes from counting in onTaskDone, not from this callback.
                        @Override
                        public void onProcessFinished() {
                        }
                    });
        }
    }

    /**
     * Builds a selectable log view inside a scroll view. The padding is 16 dp in pixels, for
     * example 44 px at density 2.75. The positive button starts disabled with no listener, and
     * onTaskDone enables it and gives it a handler.
     */
    private void showProgressDialog(String title) {
        progressTvLog = new TextView(requireContext());
        progressTvLog.setTextIsSelectable(true);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        progressTvLog.setPadding(pad, pad, pad, pad);
        progressScroll = new ScrollView(requireContext());
        progressScroll.addView(progressTvLog);

        progressDialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setView(progressScroll)
                .setCancelable(false)
                .setPositiveButton("请稍候", null)
                .show();
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Safe to call from any thread because it posts to the main thread. It does nothing before the
     * dialog exists. The scroll is posted again so it runs after the new text has been laid out.
     */
    private void appendLog(String line) {
        mainHandler.post(() -> {
            if (progressTvLog == null) return;
            progressTvLog.append(line + "\n");
            progressScroll.post(() -> progressScroll.fullScroll(ScrollView.FOCUS_DOWN));
        });
    }

    /**
     * 在主线程调用；全部完成后设置结果并允许返回列表
     */
    private void onTaskDone(String name) {
        // Completion needs rows.size() distinct names, and a repeated name returns without
        // counting.
        if (!doneNames.add(name)) return;
        int done = doneNames.size();
        if (progressDialog != null) {
            progressDialog.setTitle(String.format(Locale.getDefault(), "背景音处理中…(%d/%d)", done, rows.size()));
        }
        // Example: with 3 rows and the second distinct name reported, the title reads 2/3 and the
        // method returns here.
        if (done < rows.size()) return;

        Bundle result = new Bundle();
        // Sends a copy, so clearing successPaths in a later run cannot change the bundle already
        // delivered.
        result.putStringArrayList("success_paths", new ArrayList<>(successPaths));
        // The fragment may have been detached during a long batch. In that case there is no
        // manager to publish to.
        if (isAdded()) {
            getParentFragmentManager().setFragmentResult(RESULT_KEY, result);
        }

        if (progressDialog != null) {
            // Failures are derived rather than counted. For example, 5 rows with 3 successes shows
            // 2 failures.
            progressDialog.setTitle(String.format(Locale.getDefault(), "全部完成（成功：%d  失败：%d）",
                    successPaths.size(), rows.size() - successPaths.size()));
            Button ok = progressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setEnabled(true);
            ok.setText("确定");
            // Setting a click listener directly on the button replaces the dialog's built-in
            // dismissal, so it dismisses explicitly and then leaves this screen.
            ok.setOnClickListener(v -> {
                progressDialog.dismiss();
                if (isAdded()) {
                    getParentFragmentManager().popBackStack();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing when the fragment is destroyed partway through a batch.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private final class TaskAdapter extends RecyclerView.Adapter<TaskVH> {
        @NonNull
        @Override
        public TaskVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TaskVH(ItemBackgroundSoundTaskBinding.inflate(
                    LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TaskVH h, int position) {
            h.bind(rows.get(position));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    /**
     * The volume label and slider are built in code once per holder and added to
     * audioOptionsLayout, so a recycled holder reuses them.
     */
    private final class TaskVH extends RecyclerView.ViewHolder {
        private final ItemBackgroundSoundTaskBinding b;
        private final TextView tvVolume;
        private final Slider sliderVolume;

        TaskVH(ItemBackgroundSoundTaskBinding b) {
            super(b.getRoot());
            this.b = b;
            // 音量滑块（0~2 倍）
            tvVolume = new TextView(b.getRoot().getContext());
            sliderVolume = new Slider(b.getRoot().getContext());
            sliderVolume.setValueFrom(0f);
            sliderVolume.setValueTo(2f);
            // With a step size set, the slider accepts only values on the 0.1 grid within 0 to 2,
            // which is why bind rounds before setValue.
            sliderVolume.setStepSize(0.1f);
            b.audioOptionsLayout.addView(tvVolume);
            b.audioOptionsLayout.addView(sliderVolume);
        }

        /**
         * Listeners are removed before the views are filled. Otherwise the programmatic check or
         * setValue would write into the params captured by this holder's previous row.
         */
        void bind(Row row) {
            VideoBackgroundSound.BackgroundSoundParams p = row.params;
            b.tvFileName.setText(row.video.name);
            b.tvDuration.setText("时长: " + DateUtils.formatElapsedTime(row.video.duration / 1000));

            b.rgAction.setOnCheckedChangeListener(null);
            if (p.action == VideoBackgroundSound.BackgroundSoundParams.ACTION_REPLACE) {
                b.rgAction.check(R.id.rbReplace);
            } else if (p.action == VideoBackgroundSound.BackgroundSoundParams.ACTION_ADD) {
                b.rgAction.check(R.id.rbAdd);
            } else {
                // Any action value other than replace or add is shown as mute.
                b.rgAction.check(R.id.rbMute);
            }
            b.rgAction.setOnCheckedChangeListener((g, id) -> {
                if (id == R.id.rbReplace) {
                    p.action = VideoBackgroundSound.BackgroundSoundParams.ACTION_REPLACE;
                } else if (id == R.id.rbAdd) {
                    p.action = VideoBackgroundSound.BackgroundSoundParams.ACTION_ADD;
                } else {
                    p.action = VideoBackgroundSound.BackgroundSoundParams.ACTION_MUTE;
                }
                updateVisibility(row);
            });

            // The position is read at click time because it can change after binding. NO_POSITION
            // (-1) is ignored.
            b.btnSelectAudio.setOnClickListener(v -> {
                int pos = getBindingAdapterPosition();
                if (pos >= 0) openAudioPicker(pos);
            });
            b.tvAudioInfo.setText(p.audioFilePath == null ? "未选择音频"
                    : "已选择：" + new File(p.audioFilePath).getName()
                    + String.format(Locale.US, "（%.1f 秒）", row.audioDuration));

            sliderVolume.clearOnChangeListeners();
            // Snaps the stored volume to the slider grid. For example, 1.23 becomes round(12.3) /
            // 10 = 1.2, and 3.0 is clamped to 2. The label shows the stored value unrounded.
            sliderVolume.setValue(Math.max(0f, Math.min(2f, Math.round(p.audioVolume * 10f) / 10f)));
            tvVolume.setText(String.format(Locale.US, "音量: %.1f", p.audioVolume));
            sliderVolume.addOnChangeListener((s, value, fromUser) -> {
                p.audioVolume = value;
                tvVolume.setText(String.format(Locale.US, "音量: %.1f", value));
            });

            b.rangeSlider.clearOnChangeListeners();
            // The range is set up only when the audio length is known. Otherwise updateVisibility
            // hides its layout.
            if (row.audioDuration > 0f) {
                b.rangeSlider.setValueFrom(0f);
                b.rangeSlider.setValueTo(row.audioDuration);
                // When the stored end is not after the start, the second thumb sits at the audio's
                // full length.
                b.rangeSlider.setValues(p.audioStart, p.audioEnd > p.audioStart ? p.audioEnd : row.audioDuration);
                b.rangeSlider.addOnChangeListener((RangeSlider.OnChangeListener) (s, value, fromUser) -> {
                    List<Float> vals = s.getValues();
                    p.audioStart = vals.get(0);
                    p.audioEnd = vals.get(1);
                    showRange(p);
                });
            }
            showRange(p);
            b.tvSliderHint.setText("拖动滑块选择要使用的音频区间");
            b.tvVideoLimitHint.setText(String.format(Locale.US,
                    "视频时长 %.1f 秒，输出时长以视频与所选音频中较长者为准", row.video.duration / 1000f));
            updateVisibility(row);
        }

        private void showRange(VideoBackgroundSound.BackgroundSoundParams p) {
            b.tvTimeRange.setText(String.format(Locale.US, "音频区间: %.1f - %.1f 秒", p.audioStart, p.audioEnd));
        }

        /**
         * The audio options show for replace and add. The range section also needs a known audio
         * length.
         */
        private void updateVisibility(Row row) {
            boolean needAudio = row.params.action != VideoBackgroundSound.BackgroundSoundParams.ACTION_MUTE;
            b.audioOptionsLayout.setVisibility(needAudio ? View.VISIBLE : View.GONE);
            b.audioTimeRangeLayout.setVisibility(needAudio && row.audioDuration > 0f ? View.VISIBLE : View.GONE);
        }
    }
}
