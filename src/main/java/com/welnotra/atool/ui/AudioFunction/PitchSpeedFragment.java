/*
 * Lets the user change the speed and pitch of one audio file, either as a whole or in chosen time
 * regions, preview it, and export the result with FFmpegKit. onCreate reads the file, its
 * extension and its sample rate. onViewCreated binds the views, then a background thread measures
 * the duration and the main thread prepares a MediaPlayer for preview. Seek bars, buttons and the
 * range slider write shared fields (speed, pitch, regionStart, regionEnd, regions) that the save
 * path later reads. Saving turns those fields into an FFmpeg command string, runs it on a worker
 * thread, and posts the outcome back through the main-thread handler, which also drives the
 * playback position display.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PitchSpeedFragment extends Fragment {

    private static final String TAG = "PitchSpeedFragment";
    /**
     * Bundle key shared by newInstance, which stores the File as Serializable, and onCreate, which
     * reads it back.
     */
    private static final String ARG_FILE = "file";

    /**
     * Bounds that buildSafeAtempoFilter keeps each atempo stage within; factors outside them are
     * split into several stages.
     */
    private static final float MIN_SAFE_SPEED = 0.5f;
    private static final float MAX_SAFE_SPEED = 2.0f;

    // UI组件
    private SeekBar speedSeekBar, pitchSeekBar, positionSeekBar;
    private TextView tvSpeed, tvPitch, tvDuration, tvFileName, tvPosition;
    private TextView tvRegionStart, tvRegionEnd;
    private MaterialButton btnPlay, btnSave, btnAddRegion, btnClearRegions;
    private RangeSlider rangeSlider;
    private LinearLayout progressLayout, regionContainer;

    // 媒体播放器
    private MediaPlayer mediaPlayer;
    /**
     * Bound to the main looper so that work posted from the loader thread and the export executor
     * runs on the UI thread. It also reschedules updatePlayback, and onDestroy clears every
     * pending post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept here rather than read from the player, and set only by playAudio, pauseAudio and the
     * completion listener. The seek, speed and updatePlayback code all check it before touching
     * the player.
     */
    private boolean isPlaying = false;

    // 音频参数
    private File file;
    /**
     * Length in milliseconds. It stays 0 until the loader thread measures it, and it is the scale
     * used to turn range slider percentages into milliseconds.
     */
    private int duration = 0;
    /**
     * Taken from speedSeekBar as progress / 100, so 0.25 to 4.0. The export uses the full value,
     * while preview playback clamps it.
     */
    private float speed = 1.0f;
    /**
     * Frequency ratio from pitchSeekBar, 2^((progress − 120) / 120), so 0.5 to 2.0 with 1.0 at the
     * centre. It is used only when building FFmpeg filters and is never applied to the preview
     * player.
     */
    private float pitch = 1.0f;
    /**
     * Millisecond point every play starts from; it changes only when the user drags
     * positionSeekBar.
     */
    private int startPosition = 0;
    /**
     * Lower-case extension of the input file, left empty when the name has no dot after its first
     * character. It decides the output extension and whether the AMR encoder branch is used.
     */
    private String originalFormat = "";
    /**
     * Rate read from the file metadata, or 44100 when it cannot be read. Filters use it as the
     * base for asetrate and as the target of aresample and -ar.
     */
    private int originalSampleRate = 44100; // 原始采样率

    // 区域管理
    private List<AudioRegion> regions = new ArrayList<>();
    /**
     * Current range slider selection in milliseconds; these are the candidate bounds for the next
     * added region.
     */
    private int regionStart = 0;
    private int regionEnd = 0;

    // 输出格式化器
    private static final DecimalFormat TIME_FORMAT_3DEC = new DecimalFormat("0.000");
    /**
     * Formatter for trim times in seconds. Its US symbols keep the decimal separator a dot on any
     * device locale, as the filter syntax expects.
     */
    private static final DecimalFormat TIME_FORMAT_6DEC = new DecimalFormat("0.000000", java.text.DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Output folder for exported files; startPitchSpeed creates it if it is absent.
     */
    private String getProjectDir() {
        // 获取当前项目路径
        return GetProjectCatalogue.getProjectDirectory();
    }

    /**
     * Receives the output path once a non-empty export file exists. It may be null, and the export
     * path checks for that.
     */
    private OnPitchSpeedSuccessListener listener;

    public interface OnPitchSpeedSuccessListener {
        void onPitchSpeedSuccess(String outputPath);
    }

    /**
     * Factory that passes the source file through the arguments bundle, so onCreate can read it on
     * every creation of the fragment.
     */
    public static PitchSpeedFragment newInstance(File file) {
        PitchSpeedFragment fragment = new PitchSpeedFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILE, file);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnPitchSpeedSuccessListener(OnPitchSpeedSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extracts the format and sample rate before any view exists, so both are ready for the
        // save dialog and the command builders. A name like .wav gives dotIndex 0 and leaves
        // originalFormat empty, while track.MP3 gives mp3.
        if (getArguments() != null) {
            file = (File) getArguments().getSerializable(ARG_FILE);
            if (file != null) {
                // 获取原始文件格式
                String fileName = file.getName();
                int dotIndex = fileName.lastIndexOf('.');
                if (dotIndex > 0) {
                    originalFormat = fileName.substring(dotIndex + 1).toLowerCase();
                }

                // 获取原始采样率
                originalSampleRate = getAudioSampleRate();
                Log.d(TAG, "原始音频采样率: " + originalSampleRate + " Hz");
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pitch_speed, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, because the loader's posted callback writes to the views it
        // binds.
        initViews(view);
        loadAudioAsync();
    }

    private void initViews(View view) {
        // 绑定视图
        speedSeekBar = view.findViewById(R.id.speedSeekBar);
        pitchSeekBar = view.findViewById(R.id.pitchSeekBar);
        positionSeekBar = view.findViewById(R.id.positionSeekBar);
        rangeSlider = view.findViewById(R.id.rangeSlider);
        tvSpeed = view.findViewById(R.id.tvSpeed);
        tvPitch = view.findViewById(R.id.tvPitch);
        tvDuration = view.findViewById(R.id.tvDuration);
        tvFileName = view.findViewById(R.id.tvFileName);
        tvPosition = view.findViewById(R.id.tvPosition);
        tvRegionStart = view.findViewById(R.id.tvRegionStart);
        tvRegionEnd = view.findViewById(R.id.tvRegionEnd);
        btnPlay = view.findViewById(R.id.btnPlay);
        btnSave = view.findViewById(R.id.btnSave);
        btnAddRegion = view.findViewById(R.id.btnAddRegion);
        btnClearRegions = view.findViewById(R.id.btnClearRegions);
        progressLayout = view.findViewById(R.id.progressLayout);
        regionContainer = view.findViewById(R.id.regionContainer);

        // 设置文件名
        if (file != null) {
            // Names longer than 40 characters keep their first 37 plus three dots, so the shown
            // label is 40 characters long.
            String fileName = file.getName();
            if (fileName.length() > 40) {
                fileName = fileName.substring(0, 37) + "...";
            }
            tvFileName.setText(fileName);
        }

        // 位置控制
        positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the start point. The progress updates made by
                // updatePlayback arrive with fromUser false and are ignored here.
                if (fromUser) {
                    startPosition = progress;
                    tvPosition.setText(formatTime(startPosition));
                    if (isPlaying && mediaPlayer != null) {
                        mediaPlayer.seekTo(startPosition);
                    }
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 区域滑块
        rangeSlider.addOnChangeListener((slider, value, fromUser) -> {
            // Slider values are percentages of the duration (valueTo is set to 100 after loading).
            // They are converted to milliseconds for the two region fields.
            List<Float> values = slider.getValues();
            if (values.size() >= 2) {
                // Example: with duration 60000 and the thumbs at 25 and 50, the region becomes
                // 15000 to 30000 ms.
                regionStart = Math.round(values.get(0) * duration / 100);
                regionEnd = Math.round(values.get(1) * duration / 100);

                // 确保结束位置大于开始位置
                if (regionEnd <= regionStart) {
                    // Keeps the end strictly after the start. With both thumbs at 50 of 60000 ms,
                    // the result is start 30000 and end 30001.
                    regionEnd = regionStart + 1;  // 至少1毫秒的区间

                    // 安全边界处理
                    if (regionEnd > duration) {
                        // If the 1 ms nudge runs past the end, the pair is pinned to the last
                        // millisecond instead, from duration − 1 to duration.
                        regionEnd = duration;
                        regionStart = Math.max(0, duration - 1);
                    }

                    // 更新滑块显示
                    float startPercent = regionStart * 100f / duration;
                    float endPercent = regionEnd * 100f / duration;
                    slider.setValues(startPercent, endPercent);
                }

                tvRegionStart.setText(formatTime(regionStart));
                tvRegionEnd.setText(formatTime(regionEnd));
            }
        });

        // 速度控制
        speedSeekBar.setMin(25);
        // Progress 25 to 400 maps to a speed of 0.25x to 4.0x. Progress 100 is normal speed,
        // matching the field's initial 1.0.
        speedSeekBar.setMax(400);
        speedSeekBar.setProgress(100);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speed = progress / 100.0f;
                tvSpeed.setText(String.format(Locale.getDefault(), "%.3fx", speed));
                if (mediaPlayer != null && isPlaying) {
                    try {
                        // Preview speed is clamped to 0.25–2.0, so at progress 300 the player runs
                        // at 2.0x while the export still uses 3.0x. Changes apply live only while
                        // playing; otherwise playAudio applies the speed on start.
                        float safeSpeed = Math.max(0.25f, Math.min(2.0f, speed));
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(safeSpeed));
                    } catch (Exception e) {
                        Log.e(TAG, "设置速度失败", e);
                    }
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 音调控制
        pitchSeekBar.setMin(0);
        // Range 0 to 240 centred on 120. The listener below maps it to a ratio and displays
        // semitones.
        pitchSeekBar.setMax(240);
        pitchSeekBar.setProgress(120);
        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Each 10 steps is one semitone. Progress 240 gives a ratio of 2^(120/120) = 2.0 and
            // displays 12.0; progress 60 gives 2^-0.5 ≈ 0.707 and displays -6.0.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 计算新的音调比例
                pitch = (float) Math.pow(2, (progress - 120) / 120.0);

                // 更新UI显示
                tvPitch.setText(String.format(Locale.getDefault(), "%.1f", (progress - 120) / 10.0));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 按钮事件
        btnPlay.setOnClickListener(v -> togglePlay());
        btnSave.setOnClickListener(v -> showSaveDialog());

        // Snapshots the current selection, speed and pitch into a new region, refuses empty or
        // overlapping ranges, then proposes a fresh selection.
        btnAddRegion.setOnClickListener(v -> {
            if (regionStart >= regionEnd) {
                Toast.makeText(getContext(), "结束时间必须大于开始时间", Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查区域是否有效
            for (AudioRegion region : regions) {
                // Checks three overlap cases against each stored region: the new start lies inside
                // it, the new end lies inside it, or the new range covers it. Touching ranges
                // pass, e.g. an existing 0–5000 and a new 5000–9000.
                if ((regionStart >= region.startMs && regionStart < region.endMs) ||
                        (regionEnd > region.startMs && regionEnd <= region.endMs) ||
                        (regionStart <= region.startMs && regionEnd >= region.endMs)) {
                    Toast.makeText(getContext(), "区域重叠，请调整时间范围", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // 创建新区域
            AudioRegion region = new AudioRegion(regionStart, regionEnd);
            // The region keeps the speed and pitch current at this moment; later slider moves do
            // not change stored regions.
            region.speed = speed;
            region.pitch = pitch;
            region.enabled = true;
            regions.add(region);

            // 更新显示
            updateRegionViews();

            // 自动设置下一个区域
            int newRegionStart, newRegionEnd;
            // Next selection: if 5 s still fit after this region, it starts 1 s after the region's
            // end and ends 5 s after it (an end of 10000 in a 60000 ms file gives 11000–15000).
            // Otherwise it wraps to the first 5 s, or to the whole file if that is shorter.
            if (regionEnd + 5000 <= duration) {
                newRegionStart = regionEnd + 1000;
                newRegionEnd = Math.min(regionEnd + 5000, duration);
            } else {
                newRegionStart = 0;
                newRegionEnd = Math.min(5000, duration);
            }

            // 更新区域变量
            regionStart = newRegionStart;
            regionEnd = newRegionEnd;

            // 更新滑块
            float newStartPercent = regionStart * 100f / duration;
            float newEndPercent = regionEnd * 100f / duration;
            rangeSlider.setValues(newStartPercent, newEndPercent);

            // 更新显示
            tvRegionStart.setText(formatTime(regionStart));
            tvRegionEnd.setText(formatTime(regionEnd));
        });

        btnClearRegions.setOnClickListener(v -> {
            // Clearing also returns saving to whole-file mode, since the save path branches on
            // whether regions is empty.
            regions.clear();
            updateRegionViews();
        });
    }

    /**
     * 获取音频文件的采样率
     */
    private int getAudioSampleRate() {
        // Reads the sample rate from metadata. A missing key or an unparsable value falls through
        // to 44100, and the retriever is released on every path.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(file.getAbsolutePath());
            String sampleRateStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE);
            if (sampleRateStr != null) {
                return Integer.parseInt(sampleRateStr);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取采样率失败", e);
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                Log.e(TAG, "释放MediaMetadataRetriever失败", e);
            }
        }

        // 默认返回常见的采样率
        return 44100;
    }

    /**
     * Rebuilds the whole region list from scratch on each call, so it must be called after every
     * change to regions. With no regions the container is hidden.
     */
    private void updateRegionViews() {
        regionContainer.removeAllViews();

        if (regions.isEmpty()) {
            regionContainer.setVisibility(View.GONE);
            return;
        }

        regionContainer.setVisibility(View.VISIBLE);

        TextView title = new TextView(getContext());
        title.setText("已选区域 (" + regions.size() + "个)");
        title.setTextSize(12);
        title.setTextColor(getResources().getColor(android.R.color.darker_gray));
        title.setPadding(0, 8, 0, 8);
        regionContainer.addView(title);

        // Each item has one row with the index, time range and delete button, and a second row
        // with the stored speed and pitch. The index shown follows insertion order.
        for (int i = 0; i < regions.size(); i++) {
            AudioRegion region = regions.get(i);

            // 创建区域项
            LinearLayout regionItem = new LinearLayout(getContext());
            regionItem.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            regionItem.setOrientation(LinearLayout.VERTICAL);
            regionItem.setPadding(16, 12, 16, 12);
            regionItem.setBackgroundColor(getResources().getColor(android.R.color.white));

            // 第一行：区域范围和删除按钮
            LinearLayout row1 = new LinearLayout(getContext());
            row1.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            row1.setOrientation(LinearLayout.HORIZONTAL);

            TextView tvRange = new TextView(getContext());
            LinearLayout.LayoutParams rangeParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT);
            rangeParams.weight = 1;
            tvRange.setLayoutParams(rangeParams);
            tvRange.setText(String.format(Locale.getDefault(), "区域%d: %s", i + 1, region.getFormattedRange()));
            tvRange.setTextSize(14);
            tvRange.setTextColor(getResources().getColor(android.R.color.black));

            // 删除按钮
            ImageButton btnDelete = new ImageButton(getContext());
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                    dpToPx(36), dpToPx(36));
            btnDelete.setLayoutParams(deleteParams);
            btnDelete.setImageResource(R.drawable.ic_delete_24);
            btnDelete.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            btnDelete.setColorFilter(getResources().getColor(android.R.color.black));
            // Removes by the captured object rather than by index, so it still finds the right
            // region after earlier items are deleted and the list is rebuilt.
            btnDelete.setOnClickListener(v -> {
                regions.remove(region);
                updateRegionViews();
            });

            row1.addView(tvRange);
            row1.addView(btnDelete);

            // 第二行：速度和音调
            LinearLayout row2 = new LinearLayout(getContext());
            row2.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            row2.setOrientation(LinearLayout.HORIZONTAL);
            row2.setPadding(0, 8, 0, 0);

            TextView tvSpeed = new TextView(getContext());
            LinearLayout.LayoutParams speedParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT);
            speedParams.weight = 1;
            tvSpeed.setLayoutParams(speedParams);
            tvSpeed.setText(String.format(Locale.getDefault(), "速度: %.3fx", region.speed));
            tvSpeed.setTextSize(12);
            tvSpeed.setTextColor(getResources().getColor(android.R.color.darker_gray));

            // This label computes its value as (pitch − 1) × 12, so a stored ratio of 1.5 shows
            // 6.0.
            TextView tvPitch = new TextView(getContext());
            LinearLayout.LayoutParams pitchParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT);
            pitchParams.weight = 1;
            tvPitch.setLayoutParams(pitchParams);
            // 显示音调半音值
            tvPitch.setText(String.format(Locale.getDefault(), "音调: %.1f半音", (region.pitch - 1) * 12));
            tvPitch.setTextSize(12);
            tvPitch.setTextColor(getResources().getColor(android.R.color.darker_gray));

            row2.addView(tvSpeed);
            row2.addView(tvPitch);

            regionItem.addView(row1);
            regionItem.addView(row2);

            regionContainer.addView(regionItem);

            // 添加分隔线（除了最后一个）
            if (i < regions.size() - 1) {
                // Adds a one-pixel separator between items and skips it after the last one.
                View divider = new View(getContext());
                divider.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                regionContainer.addView(divider);
            }
        }
    }

    /**
     * Scales by screen density and rounds; for example, 36 dp at density 2.75 gives 99 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Measures the duration off the main thread with a throwaway MediaPlayer. Back on the main
     * thread it prepares the preview player and seeds the position bar and a default 0–5 s
     * selection. A missing file stops here with a toast and leaves duration at 0.
     */
    private void loadAudioAsync() {
        if (file == null || !file.exists()) {
            Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading(true);

        new Thread(() -> {
            try {
                MediaPlayer tempPlayer = new MediaPlayer();
                tempPlayer.setDataSource(file.getAbsolutePath());
                tempPlayer.prepare();
                // prepare() blocks, which is why this runs on its own thread; the temporary player
                // is released right after its length is read.
                duration = tempPlayer.getDuration();
                tempPlayer.release();

                // Everything that touches views or the preview player happens in this block, which
                // runs on the main thread.
                handler.post(() -> {
                    showLoading(false);
                    setupMediaPlayer();
                    if (tvDuration != null) {
                        tvDuration.setText("总时长: " + formatTime(duration));
                    }
                    if (positionSeekBar != null) {
                        positionSeekBar.setMax(duration);
                    }
                    if (rangeSlider != null) {
                        rangeSlider.setValueTo(100);
                        // The default selection is the first 5 s, or the whole file if it is
                        // shorter: 3000 ms of audio gives 0–100 %.
                        int initialEnd = Math.min(5000, duration);
                        float endPercent = initialEnd * 100f / duration;
                        rangeSlider.setValues(0f, endPercent);
                        regionStart = 0;
                        regionEnd = initialEnd;
                        tvRegionStart.setText(formatTime(regionStart));
                        tvRegionEnd.setText(formatTime(regionEnd));
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    showLoading(false);
                    Toast.makeText(getContext(), "音频加载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Creates the preview player and prepares it asynchronously; the buttons are enabled only in
     * the prepared callback. If setting the source throws, a toast is shown and mediaPlayer is
     * left unprepared.
     */
    private void setupMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.setOnPreparedListener(mp -> {
                if (btnPlay != null) btnPlay.setEnabled(true);
                if (btnSave != null) btnSave.setEnabled(true);
                if (btnAddRegion != null) btnAddRegion.setEnabled(true);
                if (btnClearRegions != null) btnClearRegions.setEnabled(true);
            });

            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Toast.makeText(getContext(), "播放错误", Toast.LENGTH_SHORT).show();
                return true;
            });

            // When playback reaches its end, the button returns to its play state and position
            // polling stops.
            mediaPlayer.setOnCompletionListener(mp -> {
                isPlaying = false;
                if (btnPlay != null) {
                    btnPlay.setIconResource(R.drawable.ic_play);
                    btnPlay.setText("播放");
                }
                handler.removeCallbacks(updatePlayback);
            });

            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Toast.makeText(getContext(), "播放器初始化失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void togglePlay() {
        if (isPlaying) {
            pauseAudio();
        } else {
            playAudio();
        }
    }

    /**
     * Each start seeks to startPosition, so playback resumes from the last point chosen on the
     * bar, not from where it was paused. Speed is applied after start, clamped the same way as in
     * the speed listener.
     */
    private void playAudio() {
        if (mediaPlayer == null || isPlaying) return;
        try {
            mediaPlayer.seekTo(startPosition);
            mediaPlayer.start();
            isPlaying = true;

            if (btnPlay != null) {
                btnPlay.setIconResource(R.drawable.ic_pause);
                btnPlay.setText("暂停");
            }

            // Starts the 50 ms position polling loop.
            handler.post(updatePlayback);

            // 应用当前速度
            float safeSpeed = Math.max(0.25f, Math.min(2.0f, speed));
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(safeSpeed));
        } catch (Exception e) {
            Toast.makeText(getContext(), "播放失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pausing removes the polling callback, so updatePlayback stops rescheduling itself.
     */
    private void pauseAudio() {
        if (mediaPlayer == null || !isPlaying) return;
        try {
            mediaPlayer.pause();
            isPlaying = false;

            if (btnPlay != null) {
                btnPlay.setIconResource(R.drawable.ic_play);
                btnPlay.setText("播放");
            }

            handler.removeCallbacks(updatePlayback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls the player position every 50 ms while playing and moves the bar and the label. It
     * stops itself when playback ends or the player throws.
     */
    private final Runnable updatePlayback = new Runnable() {
        @Override public void run() {
            if (mediaPlayer == null || !isPlaying) return;
            try {
                int current = mediaPlayer.getCurrentPosition();
                if (positionSeekBar != null) {
                    positionSeekBar.setProgress(current);
                }
                if (tvPosition != null) {
                    tvPosition.setText(formatTime(current));
                }
                handler.postDelayed(this, 50);
            } catch (Exception e) {
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Formats milliseconds as mm:ss.mmm, with minutes not wrapping at an hour: 75123 gives
     * 01:15.123. Negative input gives zeros.
     */
    private String formatTime(int milliseconds) {
        if (milliseconds < 0) return "00:00.000";
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        milliseconds = milliseconds % 1000;
        return String.format(Locale.getDefault(), "%02d:%02d.%03d", minutes, seconds, milliseconds);
    }

    /**
     * Shows a summary of what will be processed plus a name field pre-filled with a generated
     * name; confirming starts the export with the trimmed name.
     */
    private void showSaveDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_name_input, null);
        TextInputEditText etName = dialogView.findViewById(R.id.etFileName);

        // 设置默认名称
        etName.setText(generateDefaultName());

        // The summary mirrors the branch startPitchSpeed will take. It shows the global values
        // when there are no regions, otherwise one line per enabled region with its stored
        // settings, with pitch shown as (pitch − 1) × 12.
        StringBuilder message = new StringBuilder();
        if (regions.isEmpty()) {
            message.append("整段音频变速变调\n");
            message.append(String.format("速度: %.3fx\n音调: %.1f半音", speed, (pitch - 1) * 12f));
        } else {
            message.append("区域变速变调 (").append(regions.size()).append("个区域)\n");
            for (int i = 0; i < regions.size(); i++) {
                AudioRegion region = regions.get(i);
                if (region.enabled) {
                    message.append(String.format(Locale.getDefault(),
                            "区域%d: %s-%s (速度%.3fx, 音调%.1f半音)\n",
                            i + 1,
                            formatTime(region.startMs),
                            formatTime(region.endMs),
                            region.speed,
                            (region.pitch - 1) * 12f));
                }
            }
        }

        message.append("\n输出格式: ").append(originalFormat.toUpperCase());
        message.append("\n原始采样率: ").append(originalSampleRate).append(" Hz");

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("确认变速变调")
                .setMessage(message.toString())
                .setView(dialogView)
                .setPositiveButton("开始处理", (dialog1, which) -> {
                    String name = etName.getText().toString().trim();
                    // A blank entry falls back to a newly generated name, with a fresh timestamp
                    // and UUID fragment.
                    if (name.isEmpty()) {
                        name = generateDefaultName();
                    }
                    startPitchSpeed(name);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Builds the base name, a fixed tag, a yyyyMMdd_HHmmss timestamp, the first 8 UUID characters
     * and the original extension. The UUID part keeps two saves made within the same second apart.
     */
    private String generateDefaultName() {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        // 生成8位UUID片段以确保唯一性
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        String originalName = file.getName();
        String baseName;
        int dotIndex = originalName.lastIndexOf(".");
        if (dotIndex > 0) {
            baseName = originalName.substring(0, dotIndex);
        } else {
            baseName = originalName;
        }
        return baseName + "_变速变调_" + timestamp + "_" + uuid + "." + originalFormat;
    }

    /**
     * 生成 FFmpeg atempo 链，确保每个阶段有效。
     */
    private String buildSafeAtempoFilter(float speed) {
        // Factors within 0.0001 of 1.0 need no tempo stage and produce an empty string, which
        // callers check before appending.
        if (Math.abs(speed - 1.0f) < 0.0001f) return ""; // 无需调速

        // 如果速度在 [0.5, 2.0] 范围内，直接返回不拆分
        if (speed >= MIN_SAFE_SPEED && speed <= MAX_SAFE_SPEED) {
            // Uses three decimals with a dot separator: 1.2 gives atempo=1.200.
            return String.format(Locale.US, "atempo=%.3f", speed);
        }

        // 否则拆分为多个安全范围内的 atempo
        List<Float> tempos = new ArrayList<>();
        // Splits out factors of 0.5 or 2.0 until the remainder is in range. For example, 3.0 gives
        // 2.0 with remainder 1.5, so atempo=2.000,atempo=1.500. A factor of 0.125 gives two 0.5
        // stages and a remainder of 0.5, so three 0.5 stages.
        float remaining = speed;

        // 向下拆分（速度 < 0.5）
        while (remaining < MIN_SAFE_SPEED) {
            tempos.add(MIN_SAFE_SPEED);
            remaining /= MIN_SAFE_SPEED;
        }

        // 向上拆分（速度 > 2.0）
        while (remaining > MAX_SAFE_SPEED) {
            tempos.add(MAX_SAFE_SPEED);
            remaining /= MAX_SAFE_SPEED;
        }

        // 剩余部分若非1.0则加入
        if (Math.abs(remaining - 1.0f) > 0.0001f) {
            // The remainder is kept unless it is effectively 1.0; for example, 4.0 splits into 2.0
            // with remainder 2.0, giving two stages.
            tempos.add(remaining);
        }

        // 构造 atempo 链，用逗号分隔
        StringBuilder filter = new StringBuilder();
        // Stages are joined with commas so the chain can be spliced into a larger filter string.
        for (int i = 0; i < tempos.size(); i++) {
            if (i > 0) filter.append(",");
            filter.append(String.format(Locale.US, "atempo=%.3f", tempos.get(i)));
        }

        Log.d(TAG, "速度 " + speed + "x 分解为: " + filter.toString());
        return filter.toString();
    }

    /**
     * Runs the export on a worker: it ensures the output folder exists, picks the whole-file or
     * region command, runs FFmpeg synchronously, then posts the result handling to the main
     * thread. Only a successful return code together with a non-empty output file counts as
     * success.
     */
    private void startPitchSpeed(String fileName) {
        showProgress(true);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                File outDir = new File(getProjectDir());
                // If the folder is missing and mkdirs fails, the export stops before FFmpeg runs.
                if (!outDir.exists() && !outDir.mkdirs()) {
                    handler.post(() -> {
                        showProgress(false);
                        Toast.makeText(getContext(), "无法创建输出目录", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                // The user's name is forced to carry the original extension, so FFmpeg infers the
                // output format from the same extension as the input.
                String outputPath = new File(outDir, ensureExtension(fileName, originalFormat)).getAbsolutePath();
                String command;

                if (regions.isEmpty()) {
                    command = buildWholeAudioCommand(outputPath);
                } else {
                    command = buildRegionsCommand(outputPath);
                }

                Log.d(TAG, "执行变速变调命令: " + command);

                // Blocks this worker until FFmpeg finishes; the session holds the return code and
                // console output used below.
                FFmpegSession session = FFmpegKit.execute(command);

                handler.post(() -> {
                    // The fragment may have been removed while FFmpeg ran, and requireContext
                    // below throws when it is detached.
                    if (!isAdded()) return;
                    showProgress(false);
                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        File outputFile = new File(outputPath);
                        if (outputFile.exists() && outputFile.length() > 0) {
                            Notice.notifyNewMedia(requireContext(), outputFile);
                            if (listener != null) {
                                listener.onPitchSpeedSuccess(outputPath);
                            }
                            // After the media notice and the listener call, the screen closes
                            // itself 300 ms later.
                            handler.postDelayed(() -> requireActivity().onBackPressed(), 300);
                        } else {
                            // 检查并删除零字节文件
                            ZeroKBFileHandler.checkAndDeleteZeroKBFile(
                                    requireContext(),
                                    outputFile,
                                    new ZeroKBFileHandler.ZeroKBFileListener() {
                                        @Override
                                        public void onZeroKBFileDeleted(File file, boolean success, String message) {
                                            Log.i(TAG, message);
                                        }

                                        @Override
                                        public void onValidFile(File file) {
                                            // 文件验证通过
                                        }

                                        @Override
                                        public void onFileNotExists(File file) {
                                            Log.w(TAG, "输出文件不存在: " + (file != null ? file.getAbsolutePath() : "null"));
                                        }

                                        @Override
                                        public void onBatchComplete(int totalFiles, int deletedCount, int validCount) {
                                            // 单个文件处理，无需批量回调
                                        }
                                    }
                            );
                            // A success code with a missing or empty file is still treated as a
                            // failure; the helper is asked to remove a zero-byte file first.
                            Toast.makeText(getContext(), "处理失败：输出文件无效", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // FFmpeg处理失败时，检查并删除可能的零字节文件
                        File outputFile = new File(outputPath);
                        // A failed run may leave a partial or empty output behind; the helper
                        // checks it, and the callbacks only log.
                        ZeroKBFileHandler.checkAndDeleteZeroKBFile(
                                requireContext(),
                                outputFile,
                                new ZeroKBFileHandler.ZeroKBFileListener() {
                                    @Override
                                    public void onZeroKBFileDeleted(File file, boolean success, String message) {
                                        Log.i(TAG, message);
                                    }

                                    @Override
                                    public void onValidFile(File file) {
                                        // 文件验证通过（但FFmpeg处理失败，通常不会到这里）
                                    }

                                    @Override
                                    public void onFileNotExists(File file) {
                                        Log.w(TAG, "输出文件不存在: " + (file != null ? file.getAbsolutePath() : "null"));
                                    }

                                    @Override
                                    public void onBatchComplete(int totalFiles, int deletedCount, int validCount) {
                                        // 单个文件处理，无需批量回调
                                    }
                                }
                        );

                        // The output can be null, in which case an empty string is used. The toast
                        // shows at most the first 100 characters.
                        String errorOutput = "";
                        if (session.getOutput() != null) {
                            errorOutput = session.getOutput();
                        }
                        Log.e(TAG, "FFmpeg处理失败，返回码: " + session.getReturnCode());
                        Log.e(TAG, "FFmpeg输出: " + errorOutput);
                        Toast.makeText(getContext(), "处理失败: " +
                                (errorOutput.length() > 100 ? errorOutput.substring(0, 100) + "..." : errorOutput), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                // Errors from creating the folder or building the command also end here; the
                // message is posted so the toast runs on the main thread.
                handler.post(() -> {
                    showProgress(false);
                    Toast.makeText(getContext(), "处理错误: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Builds a single -filter:a command from the global speed and pitch.
     */
    private String buildWholeAudioCommand(String outputPath) {
        // 判断是否只需要音调变化
        boolean isPitchOnly = Math.abs(speed - 1.0f) < 0.0001f && Math.abs(pitch - 1.0f) > 0.0001f;

        // The pitch-only chain is used only when pitch changes and speed stays at 1.0. In every
        // other case, including both at 1.0, the combined chain below runs.
        StringBuilder filter = new StringBuilder();

        if (isPitchOnly) {
            // 只有音调变化时，使用 asetrate + aresample 保持音频时长不变
            filter.append(buildPitchOnlyFilter(pitch));
        } else {
            // 有速度变化时，先应用 atempo（速度/音调，抵消 asetrate 带来的变速），再用 asetrate 调整采样率以修改音调
            String atempoFilter = buildSafeAtempoFilter(speed / pitch);
            // asetrate at rate × pitch raises both pitch and tempo by the pitch factor, so a prior
            // atempo of speed / pitch leaves the net tempo at speed. Example at 44100 Hz with
            // speed 1.5 and pitch 1.25: atempo=1.200, asetrate=55125.000, aresample=44100, for a
            // net tempo of 1.2 × 1.25 = 1.5.
            float newSampleRate = originalSampleRate * pitch;

            // When speed equals pitch the atempo stage is empty and only asetrate plus aresample
            // remain; for a 44100 Hz file with both at 1.0 that is
            // asetrate=44100.000,aresample=44100.
            if (!TextUtils.isEmpty(atempoFilter)) {
                filter.append(atempoFilter).append(",");
            }

            // aresample brings the stream back to the original rate after asetrate has relabelled
            // it.
            filter.append(String.format(Locale.US, "asetrate=%.3f,aresample=%d",
                    newSampleRate, originalSampleRate));
        }

        // 根据原始格式选择编码器
        if ("amr".equalsIgnoreCase(originalFormat)) {
            // AMR output is encoded with amr_nb at 8000 Hz instead of the original rate.
            return String.format(Locale.US,
                    "-y -i \"%s\" -filter:a \"%s\" -acodec amr_nb -ar 8000 \"%s\"",
                    file.getAbsolutePath(), filter.toString(), outputPath);
        } else {
            // Other formats get no explicit codec, so FFmpeg picks its default encoder for the
            // output extension, and they keep the original rate.
            return String.format(Locale.US,
                    "-y -i \"%s\" -filter:a \"%s\" -ar %d \"%s\"",
                    file.getAbsolutePath(), filter.toString(), originalSampleRate, outputPath);
        }
    }

    /**
     * 构建只调整音调的滤镜
     * 使用 asetrate + aresample 方法，不改变音频时长
     */
    private String buildPitchOnlyFilter(float pitch) {
        // 计算新的采样率
        float newSampleRate = originalSampleRate * pitch;

        // 计算需要应用的 atempo 补偿（用于改变播放速度以补偿采样率变化）
        // 由于 asetrate 会改变音频播放速度，这里需要 atempo 来补偿
        float compensationSpeed = 1.0f / pitch;
        // The order here is asetrate, then atempo of 1 / pitch, then aresample. Example for pitch
        // 2.0 at 44100 Hz: asetrate=88200.000,atempo=0.500,aresample=44100, which is an octave up
        // at the original length.
        String compensationFilter = buildSafeAtempoFilter(compensationSpeed);

        StringBuilder filter = new StringBuilder();

        // 首先改变采样率（这会改变音调和播放速度）
        filter.append(String.format(Locale.US, "asetrate=%.3f", newSampleRate));

        // 然后应用速度补偿，使播放速度恢复正常
        if (!TextUtils.isEmpty(compensationFilter)) {
            filter.append(",").append(compensationFilter);
        }

        // 最后重采样到原始采样率
        filter.append(String.format(Locale.US, ",aresample=%d", originalSampleRate));

        return filter.toString();
    }

    /**
     * Builds a -filter_complex graph that cuts the file into untouched gaps and processed regions
     * in time order, then concatenates them into [aout]. For a 20000 ms file with one region at
     * 5000–8000: s0 trims 0–5 s, r0 trims 5–8 s and applies its filters, final trims 8–20 s, and
     * concat uses n=3.
     */
    private String buildRegionsCommand(String outputPath) {
        // 确保区域有效
        List<AudioRegion> validRegions = new ArrayList<>();
        // Only enabled regions with positive length are kept; if none remain, the whole file is
        // processed with the global settings instead.
        for (AudioRegion region : regions) {
            if (region.enabled && region.endMs > region.startMs) {
                validRegions.add(region);
            }
        }

        if (validRegions.isEmpty()) {
            return buildWholeAudioCommand(outputPath);
        }

        // 按开始时间排序
        validRegions.sort(Comparator.comparingInt(r -> r.startMs));

        // 构建filter_complex
        StringBuilder filterComplex = new StringBuilder();
        List<String> segmentLabels = new ArrayList<>();

        // End in ms of the last region placed, which is where the next gap starts. Sorting
        // validRegions by start beforehand is what makes the gaps move forward in time.
        int lastEnd = 0;

        for (int i = 0; i < validRegions.size(); i++) {
            AudioRegion region = validRegions.get(i);

            // 1. 添加区域前的音频段（如果有）
            if (region.startMs > lastEnd) {
                // A gap segment is emitted only when the region starts after lastEnd, so adjacent
                // regions get none. Labels carry the loop index to stay unique.
                String segmentLabel = "s" + i;
                segmentLabels.add(segmentLabel);
                filterComplex.append(String.format(Locale.US,
                        "[0]atrim=start=%s:end=%s,asetpts=PTS-STARTPTS[%s];",
                        TIME_FORMAT_6DEC.format(lastEnd / 1000.0),
                        region.getStartSeconds(),
                        segmentLabel));
            }

            // 2. 处理区域音频
            String regionLabel = "r" + i;
            // Labels are appended to segmentLabels in playback order, which is the order in which
            // concat joins them.
            segmentLabels.add(regionLabel);

            StringBuilder regionFilter = new StringBuilder();
            // asetpts=PTS-STARTPTS restarts each trimmed piece's timestamps at zero so concat can
            // lay the pieces end to end.
            regionFilter.append(String.format(Locale.US,
                    "[0]atrim=start=%s:end=%s,asetpts=PTS-STARTPTS",
                    region.getStartSeconds(),
                    region.getEndSeconds()));

            // 应用速度和音调调整
            // 判断是否只需要音调变化
            boolean isRegionPitchOnly = Math.abs(region.speed - 1.0f) < 0.0001f &&
                    Math.abs(region.pitch - 1.0f) > 0.0001f;

            // Makes the same choice as buildWholeAudioCommand, using the region's own stored speed
            // and pitch.
            if (isRegionPitchOnly) {
                // 只有音调变化时，使用 asetrate + aresample 保持音频时长不变
                regionFilter.append(",").append(buildPitchOnlyFilter(region.pitch));
            } else {
                // 有速度变化时，先应用 atempo（速度/音调，抵消 asetrate 带来的变速），再用 asetrate 调整采样率以修改音调
                String atempoFilter = buildSafeAtempoFilter(region.speed / region.pitch);
                if (!TextUtils.isEmpty(atempoFilter)) {
                    regionFilter.append(",").append(atempoFilter);
                }
                // aresample returns each processed region to originalSampleRate, the rate read
                // from the source metadata, which is also what the untouched gap segments carry
                // when that metadata matches the stream.
                float newSampleRate = originalSampleRate * region.pitch;
                regionFilter.append(String.format(Locale.US,
                        ",asetrate=%.3f,aresample=%d",
                        newSampleRate, originalSampleRate));
            }

            // Each chain ends with its output label and a semicolon, which separates filter chains
            // in the graph.
            regionFilter.append("[").append(regionLabel).append("];");
            filterComplex.append(regionFilter);

            lastEnd = region.endMs;
        }

        // 3. 添加最后剩余的音频段
        if (lastEnd < duration) {
            // Tail from the last region's end up to duration; it is skipped when the last region
            // ends at the end of the file.
            String finalLabel = "final";
            segmentLabels.add(finalLabel);
            filterComplex.append(String.format(Locale.US,
                    "[0]atrim=start=%s:end=%s,asetpts=PTS-STARTPTS[%s];",
                    TIME_FORMAT_6DEC.format(lastEnd / 1000.0),
                    TIME_FORMAT_6DEC.format(duration / 1000.0),
                    finalLabel));
        }

        // 4. 连接所有音频段
        StringBuilder concatInputs = new StringBuilder();
        // Produces input labels such as [s0][r0][final] for concat.
        for (String label : segmentLabels) {
            concatInputs.append("[").append(label).append("]");
        }

        // n is the number of segments, and v=0:a=1 declares one audio stream and no video per
        // segment, output as [aout].
        filterComplex.append(concatInputs)
                .append(String.format(Locale.US, "concat=n=%d:v=0:a=1[aout]", segmentLabels.size()));

        // 构建完整命令
        StringBuilder command = new StringBuilder();
        command.append("-y -i \"").append(file.getAbsolutePath()).append("\" ");
        command.append("-filter_complex \"").append(filterComplex).append("\" ");
        // Maps the concatenated stream as the only output stream.
        command.append("-map \"[aout]\" ");

        // 添加编码参数
        if ("amr".equalsIgnoreCase(originalFormat)) {
            command.append("-acodec amr_nb -ar 8000 ");
        } else {
            command.append("-ar ").append(originalSampleRate).append(" ");
        }

        // Paths are wrapped in double quotes so that FFmpegKit's command parser keeps paths
        // containing spaces as single arguments.
        command.append("\"").append(outputPath).append("\"");

        Log.d(TAG, "区域处理命令: " + command.toString());
        return command.toString();
    }

    /**
     * Keeps the name if it already ends with the format, ignoring case; otherwise it replaces or
     * adds the extension. song.MP3 with mp3 stays as it is, clip.wav becomes clip.mp3, and take1
     * becomes take1.mp3.
     */
    private String ensureExtension(String fileName, String format) {
        if (fileName.toLowerCase().endsWith("." + format.toLowerCase())) {
            return fileName;
        }

        int dotIndex = fileName.lastIndexOf('.');
        String baseName = (dotIndex > 0) ? fileName.substring(0, dotIndex) : fileName;
        return baseName + "." + format.toLowerCase();
    }

    /**
     * Swaps the loading and content layouts; the null view check covers callbacks that arrive
     * after the view is gone.
     */
    private void showLoading(boolean show) {
        if (getView() == null) return;
        View loadingLayout = getView().findViewById(R.id.loadingLayout);
        View contentLayout = getView().findViewById(R.id.contentLayout);
        if (loadingLayout != null) loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (contentLayout != null) contentLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the export progress layout and disables all four buttons while it is visible, then
     * re-enables them when it is hidden.
     */
    private void showProgress(boolean show) {
        if (getView() == null) return;
        View progressLayout = getView().findViewById(R.id.progressLayout);
        if (progressLayout != null) {
            progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (btnPlay != null) btnPlay.setEnabled(!show);
        if (btnSave != null) btnSave.setEnabled(!show);
        if (btnAddRegion != null) btnAddRegion.setEnabled(!show);
        if (btnClearRegions != null) btnClearRegions.setEnabled(!show);
    }

    /**
     * Stops and releases the preview player, then drops every pending handler post, including the
     * polling loop, the delayed close and any posted export results.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * One queued edit: a millisecond range with the speed and pitch captured when it was added.
     */
    private static class AudioRegion {
        int startMs;
        int endMs;
        float speed;          // 速度因子
        float pitch;          // 音调因子
        /**
         * True from creation. The save summary and buildRegionsCommand skip regions where it is
         * false.
         */
        boolean enabled;

        AudioRegion(int start, int end) {
            this.startMs = start;
            this.endMs = end;
            this.speed = 1.0f;
            this.pitch = 1.0f;
            this.enabled = true;
        }

        String getFormattedRange() {
            return formatTime(startMs) + " - " + formatTime(endMs);
        }

        /**
         * A static nested class has no outer instance, so it carries its own copy of the time
         * formatter; this copy formats with the default locale.
         */
        private String formatTime(int milliseconds) {
            if (milliseconds < 0) return "00:00.000";
            int seconds = milliseconds / 1000;
            int minutes = seconds / 60;
            seconds = seconds % 60;
            milliseconds = milliseconds % 1000;
            return String.format("%02d:%02d.%03d", minutes, seconds, milliseconds);
        }

        /**
         * 获取开始时间（秒），保留6位小数
         */
        String getStartSeconds() {
            // Seconds with six decimals and a dot separator, as atrim uses them: 1234 ms gives
            // 1.234000.
            return TIME_FORMAT_6DEC.format(startMs / 1000.0);
        }

        /**
         * 获取结束时间（秒），保留6位小数
         */
        String getEndSeconds() {
            return TIME_FORMAT_6DEC.format(endMs / 1000.0);
        }
    }
}
