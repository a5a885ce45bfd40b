/*
 * Shows a Material dialog for compression settings, turns its current values into a
 * CompressionParams and launches one VideoCompression.compressVideo per selected video, with
 * results going back to a VideoListFragment. showCompressionDialog creates a
 * CompressDialogDelegate, whose show method inflates the layout, caches its views, fills the
 * spinners and sliders and wires the buttons. The positive button parses the views through
 * buildParams, while the neutral button skips parsing and uses a default CompressionParams. Both
 * paths end in startBatchCompress, which resets the fragment's progress state and starts every
 * task at once, each on its own thread.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.util.List;
import java.util.Locale;

/**
 * 视频压缩对话框工具类。
 * <p>
 * 负责：
 * 1. 构建并展示 Material 风格配置弹窗（编码器、预设、分辨率、码率…）；
 * 2. 解析用户输入的 {@link VideoCompression.CompressionParams}，格式错误时提示；
 * 3. 将待压缩视频列表封装为
 * {@link VideoCompression.VideoItem} 并逐个触发压缩；
 * 4. 回调进度到 {@link VideoListFragment}。
 * <p>
 * 本类为纯静态工具，所有方法在主线程调用即可，
 * 内部已通过 Fragment 实例拿到上下文。
 */
public final class VideoCompressionUtils {

    /**
     * 展示压缩配置对话框并启动批量压缩。
     *
     * @param host     当前 Fragment（用于获取 Context 与回调进度）
     * @param selected 用户多选的视频条目列表
     */
    public static void showCompressionDialog(Fragment host, List<VideoListAdapter.VideoItem> selected) {
        // A fresh delegate per call keeps each dialog's views and selection apart from those of
        // any other dialog.
        new CompressDialogDelegate(host, selected).show();
    }

    /**
     * 内部轻量代理：隔离 Dialog 创建与参数解析逻辑。
     */
    private static final class CompressDialogDelegate {
        /**
         * host is also the progress target; compression only starts when it is a
         * VideoListFragment.
         */
        private final Fragment host;
        private final List<VideoListAdapter.VideoItem> selected;

        // ---- 对话框 UI 缓存 ----
        private Spinner spinnerVideoCodec, spinnerPreset, spinnerAudioCodec, spinnerAudioSampleRate;
        /**
         * These view fields are filled by bindViews and read later by buildParams when the
         * positive button is pressed.
         */
        private Slider sliderCrf, sliderAudioBitrate, sliderThreads;
        private TextView tvCrfValue, tvAudioBitrateValue, tvThreadsValue;
        private TextInputEditText etWidth, etHeight, etFps, etAvgBitrate, etMaxBitrate;
        private CheckBox cbKeepAspect;

        CompressDialogDelegate(Fragment host, List<VideoListAdapter.VideoItem> selected) {
            this.host = host;
            this.selected = selected;
        }

        /**
         * 展开对话框并注册交互监听器。
         */
        void show() {
            Context ctx = host.requireContext();
            View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_compression_settings, null);
            // bindViews must run before initSpinnersAndSliders, which dereferences the cached
            // fields.
            bindViews(view);
            initSpinnersAndSliders(ctx);

            new MaterialAlertDialogBuilder(ctx)
                    .setTitle("视频压缩设置")
                    .setView(view)
                    .setPositiveButton("开始压缩", (d, w) -> {
                        // The dialog closes after the click either way, so on invalid input (null)
                        // nothing starts and the user must reopen the dialog.
                        VideoCompression.CompressionParams params = buildParams(ctx);
                        if (params == null) {
                            return;
                        }
                        startBatchCompress(params);
                    })
                    .setNegativeButton("取消", null)
                    .setNeutralButton("使用默认", (d, w) -> startBatchCompress(new VideoCompression.CompressionParams()))
                    .show();
        }

        /**
         * 绑定布局中的所有 View 句柄。
         */
        private void bindViews(View v) {
            // Each id is looked up in the inflated dialog_compression_settings view.
            spinnerVideoCodec = v.findViewById(R.id.spinnerVideoCodec);
            spinnerPreset = v.findViewById(R.id.spinnerPreset);
            spinnerAudioCodec = v.findViewById(R.id.spinnerAudioCodec);
            spinnerAudioSampleRate = v.findViewById(R.id.spinnerAudioSampleRate);

            sliderCrf = v.findViewById(R.id.sliderCrf);
            sliderAudioBitrate = v.findViewById(R.id.sliderAudioBitrate);
            sliderThreads = v.findViewById(R.id.sliderThreads);

            tvCrfValue = v.findViewById(R.id.tvCrfValue);
            tvAudioBitrateValue = v.findViewById(R.id.tvAudioBitrateValue);
            tvThreadsValue = v.findViewById(R.id.tvThreadsValue);

            etWidth = v.findViewById(R.id.etWidth);
            etHeight = v.findViewById(R.id.etHeight);
            etFps = v.findViewById(R.id.etFps);
            etAvgBitrate = v.findViewById(R.id.etAvgBitrate);
            etMaxBitrate = v.findViewById(R.id.etMaxBitrate);
            cbKeepAspect = v.findViewById(R.id.cbKeepAspect);
        }

        /**
         * 为 Spinner/Slider 注入适配器与默认值，并注册滑杆实时回显。
         */
        private void initSpinnersAndSliders(Context ctx) {
            // Each display array set here must line up entry by entry with its matching *_values
            // array, because buildParams maps a spinner position straight to the same index there.
            spinnerVideoCodec.setAdapter(createAdapter(ctx, R.array.video_codec));
            spinnerPreset.setAdapter(createAdapter(ctx, R.array.preset));
            spinnerAudioCodec.setAdapter(createAdapter(ctx, R.array.audio_codec));
            spinnerAudioSampleRate.setAdapter(createAdapter(ctx, R.array.sample_rate));
            // 默认选中项
            spinnerPreset.setSelection(5);
            // Both preselected positions are indices into the preset and sample_rate arrays, so
            // reordering those arrays changes which entry starts selected.
            spinnerAudioSampleRate.setSelection(3);
            // The listeners only refresh the value labels when a slider changes; the slider values
            // themselves are read once, in buildParams.
            sliderCrf.addOnChangeListener((s, val, fromUser) -> tvCrfValue.setText(String.format(Locale.getDefault(), "%.0f", val)));
            sliderAudioBitrate.addOnChangeListener((s, val, fromUser) -> tvAudioBitrateValue.setText(String.format(Locale.getDefault(), "%.0f kbps", val)));
            sliderThreads.addOnChangeListener((s, val, fromUser) -> tvThreadsValue.setText(String.format(Locale.getDefault(), "%.0f 线程", val)));
        }

        private ArrayAdapter<CharSequence> createAdapter(Context ctx, int arrayId) {
            // Each spinner uses the platform's simple item layout when closed and its dropdown
            // layout for the open list.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    ctx, arrayId, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            return adapter;
        }

        /**
         * 解析当前 UI 状态，生成压缩参数对象。
         *
         * @return 合法参数；若用户输入非法则返回 {@code null} 并已弹 Toast
         */
        private VideoCompression.CompressionParams buildParams(Context ctx) {
            try {
                VideoCompression.CompressionParams p = new VideoCompression.CompressionParams();
                // 枚举型参数
                p.videoCodec = ctx.getResources().getStringArray(R.array.video_codec_values)[spinnerVideoCodec.getSelectedItemPosition()];
                p.preset = ctx.getResources().getStringArray(R.array.preset_values)[spinnerPreset.getSelectedItemPosition()];
                p.audioCodec = ctx.getResources().getStringArray(R.array.audio_codec_values)[spinnerAudioCodec.getSelectedItemPosition()];
                // Entries in sample_rate_values must parse as integers because the value feeds
                // "-ar".
                p.audioSampleRate = Integer.parseInt(ctx.getResources().getStringArray(R.array.sample_rate_values)[spinnerAudioSampleRate.getSelectedItemPosition()]);
                // 滑杆型
                p.crf = sliderCrf.getValue();
                // Slider floats are truncated toward zero, so 95.7 becomes 95 kbps.
                p.audioBitrate = (int) sliderAudioBitrate.getValue();
                p.threads = (int) sliderThreads.getValue();
                p.keepAspectRatio = cbKeepAspect.isChecked();
                // 文本型
                String w = etWidth.getText().toString().trim();
                String h = etHeight.getText().toString().trim();
                String fps = etFps.getText().toString().trim();
                String avg = etAvgBitrate.getText().toString().trim();
                String max = etMaxBitrate.getText().toString().trim();
                // An empty field keeps the CompressionParams default. A blank width or height
                // leaves 0 and no scaling, while blank bitrates keep 400 and 600 kbps.
                if (!w.isEmpty()) {
                    p.width = Integer.parseInt(w);
                }
                if (!h.isEmpty()) {
                    p.height = Integer.parseInt(h);
                }
                if (!fps.isEmpty()) {
                    p.fps = Float.parseFloat(fps);
                }
                if (!avg.isEmpty()) {
                    p.avgBitrate = Integer.parseInt(avg);
                }
                if (!max.isEmpty()) {
                    p.maxBitrate = Integer.parseInt(max);
                }
                return p;
            } catch (Exception e) {
                // Any failure, such as "12a" in a number field, shows one toast and returns null,
                // which the positive button treats as cancel.
                Toast.makeText(ctx, "参数格式错误", Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        /**
         * 初始化进度、遍历列表、逐个启动压缩，结果回调到 Fragment。
         */
        private void startBatchCompress(VideoCompression.CompressionParams params) {
            // With any other host type nothing is compressed and no progress dialog is shown.
            if (!(host instanceof VideoListFragment)) {
                return; // 防御性代码
            }
            VideoListFragment fragment = (VideoListFragment) host;
            // Progress state is reset before any task starts, so this batch's callbacks never see
            // leftovers from an earlier batch. An empty selection sets a total of 0 and starts no
            // task.
            fragment.progressTotal = selected.size();
            fragment.progressCounter.set(0);
            fragment.processedVideos.clear();
            fragment.successFiles.clear();
            fragment.showProgressDialog("批量压缩中…(共 " + fragment.progressTotal + " 个)");

            Context ctx = host.requireContext();
            for (VideoListAdapter.VideoItem item : selected) {
                VideoCompression.VideoItem compressItem =
                        new VideoCompression.VideoItem(item.id, item.name, item.duration, item.path);

                // All tasks start immediately, each on its own thread, and they share this one
                // params object.
                VideoCompression.compressVideo(ctx, compressItem, params,
                        new VideoCompression.VideoCompressionCallback() {
                    @Override
                    public void onCompressionStarted(String videoName) {

                        // These callback methods run on the compression worker threads, not on the
                        // main thread.
                        fragment.appendLog("开始压缩: " + videoName);
                    }

                    @Override
                    public void onCompressionSuccess(String videoName, String outputPath) {

                        // The output path is recorded before onTaskDone, so it is already in
                        // successFiles when the fragment handles the completion.
                        fragment.successFiles.add(outputPath);
                        fragment.onTaskDone(videoName);
                    }

                    @Override
                    public void onCompressionFailed(String videoName, String error) {

                        // onTaskDone is called for both outcomes, so per-task completion is
                        // counted in these two methods rather than in onCompressionFinished.
                        fragment.onTaskDone(videoName);
                    }

                    // Nothing happens here; completion is counted in the success and failure
                    // methods above.
                    @Override
                    public void onCompressionFinished() {
                    }

                    @Override
                    public void onLog(String log) {

                        // FFmpeg's log lines arrive here only after its session ends, together
                        // with compressVideo's own messages.
                        fragment.appendLog(log);
                    }
                });
            }
        }
    }
}
