/*
 * Lets the user pick a time range of one audio file, optionally mark a normal-volume span inside
 * it, preview that range and write a trimmed copy with fade in and fade out through FFmpeg. All
 * positions are float milliseconds kept in shared fields. The crop slider sets the crop bounds,
 * and the fade slider is re-bounded to that range; its handles mark where full volume begins and
 * ends, so the gaps before and after them are the fade lengths. Loading runs in order: the
 * duration is read on a worker thread, then on the main thread the waveform, sliders and preview
 * player are set up, and the buttons are enabled once the player is prepared. Processing builds
 * one command string from the current fields, runs it on a single-thread executor and reports back
 * through the main-thread handler, notifying the media library and the listener only when a
 * non-empty output file exists.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.AudioWaveformView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds all state of one crop session; the screen is left through back navigation on success, on a
 * missing file and on load failure.
 */
public class CropAudioDialogFragment extends Fragment {
    private static final String TAG = "CropAudioDialogFragment";

    /**
     * Bundle key under which newInstance stores the source File and onViewCreated reads it back.
     */
    private static final String ARG_FILE = "file";

    // UI 组件
    private TextView tvTitle;
    private TextView tvTotalDuration;
    private RangeSlider rangeSliderCrop;
    private TextView tvCropStartTime;
    private TextView tvCropEndTime;
    private TextView tvCropDuration;
    private TextView tvPlaybackPosition;
    private RangeSlider rangeSliderFade;
    private TextView tvFadeStartTime;
    private TextView tvFadeEndTime;
    private TextView tvFadeInDuration;
    private TextView tvFadeOutDuration;
    /**
     * Both buttons are enabled in the player's prepared callback and disabled while processing
     * runs.
     */
    private Button btnPlay, btnProcess;
    private LinearLayout progressLayout;
    private AudioWaveformView waveformView;

    //音频播放相关
    private MediaPlayer mediaPlayer;
    /**
     * Bound to the main looper so worker threads can post UI updates and updatePlayback can
     * reschedule itself; onDestroy clears every callback still queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Mirrors preview playback; playAudio and pauseAudio check it first so repeated calls do
     * nothing, and updatePlayback stops polling once it turns false.
     */
    private boolean isPlaying = false;

    //数据
    private File file;
    /**
     * Source length in milliseconds, read in loadAudioAsync; it stays 0 until loading succeeds,
     * which the time-label click handlers use to refuse edits early.
     */
    private int duration = 0;
    /**
     * Crop bounds in milliseconds, kept at least 1 ms apart with start before end by the slider
     * listener and the input dialogs.
     */
    private float cropStartPosition = 0;
    private float cropEndPosition = 0;
    /**
     * Fade slider handles, inside the crop range: fade-in length is fadeStart minus cropStart,
     * fade-out length is cropEnd minus fadeEnd.
     */
    private float fadeStartPosition = 0;
    private float fadeEndPosition = 0;
    /**
     * Lower-case source extension; it picks the encoder, names the output and is shown upper-cased
     * in the confirm dialog.
     */
    private String originalExtension = "";

    //回调接口
    private OnCropSuccessListener listener;

    private String getProjectDir() {
        return GetProjectCatalogue.getProjectDirectory();
    }

    /**
     * The File travels in the arguments bundle as a Serializable, so it is available again if the
     * fragment is re-created from its arguments.
     */
    public static CropAudioDialogFragment newInstance(File file) {
        CropAudioDialogFragment fragment = new CropAudioDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILE, file);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null listener is skipped when processing succeeds.
     */
    public void setOnCropSuccessListener(OnCropSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_crop_audio, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 读取参数
        if (getArguments() != null) {
            // Without arguments file stays null, which loadAudioAsync treats as a missing file and
            // leaves the screen.
            file = (File) getArguments().getSerializable(ARG_FILE);
        }

        // 初始化视图
        initViews(view);

        // 异步加载音频
        loadAudioAsync();
    }

    /**
     * Binds views, sets the title and wires every listener; the sliders get their ranges only
     * later in setupRangeSliders, once the duration is known.
     */
    private void initViews(View view) {
        //音频信息
        tvTitle = view.findViewById(R.id.tvCropTitle);
        tvTotalDuration = view.findViewById(R.id.tvTotalDuration);

        // 裁剪控件
        rangeSliderCrop = view.findViewById(R.id.rangeSliderCrop);
        tvCropStartTime = view.findViewById(R.id.tvCropStartTime);
        tvCropEndTime = view.findViewById(R.id.tvCropEndTime);
        tvCropDuration = view.findViewById(R.id.tvCropDuration);
        tvPlaybackPosition = view.findViewById(R.id.tvPlaybackPosition);

        // 淡出淡入控件
        rangeSliderFade = view.findViewById(R.id.rangeSliderFade);
        tvFadeStartTime = view.findViewById(R.id.tvFadeStartTime);
        tvFadeEndTime = view.findViewById(R.id.tvFadeEndTime);
        tvFadeInDuration = view.findViewById(R.id.tvFadeInDuration);
        tvFadeOutDuration = view.findViewById(R.id.tvFadeOutDuration);

        //按钮
        btnPlay = view.findViewById(R.id.btnPlay);
        btnProcess = view.findViewById(R.id.btnProcess);

        //进度条
        progressLayout = view.findViewById(R.id.progressLayout);

        //波形
        waveformView = view.findViewById(R.id.waveformView);

        // 字幕滚动
        tvTitle.setSelected(true);
        // Marquee scrolling runs only while the TextView is selected, so a long file name scrolls
        // instead of being cut off; a repeat limit of -1 keeps it scrolling.
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvTitle.setMarqueeRepeatLimit(-1);
        tvTitle.setFocusable(true);
        tvTitle.setFocusableInTouchMode(true);

        // 设置标题
        if (file != null) {
            tvTitle.setText(file.getName());
            // The extension is taken here, before loading, so naming and encoder choice have it
            // even if loading later fails.
            originalExtension = getFileExtension(file.getName());
        } else {
            tvTitle.setText("音频处理（裁剪 + 淡出淡入）");
        }

        // 设置按钮点击事件
        btnPlay.setOnClickListener(v -> togglePlay());

        //处理按钮
        btnProcess.setOnClickListener(v -> showProcessDialog());

        // 设置 RangeSlider 监听
        rangeSliderCrop.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
                // Only changes made by the user's drag are handled here.
                if (fromUser) {
                    List<Float> values = slider.getValues();
                    if (values.size() >= 2) {
                        cropStartPosition = values.get(0);
                        cropEndPosition = values.get(1);

                        // 如果用户拖动导致开始大于结束
                        if (cropStartPosition >= cropEndPosition) {
                            if (cropEndPosition > 0) {
                                cropStartPosition = Math.max(0, cropEndPosition - 1f);
                            } else {
                                cropEndPosition = Math.min(duration, cropStartPosition + 1f);
                            }
                            // 边界修正
                            cropStartPosition = Math.max(0, cropStartPosition);
                            // Both bounds are clamped to the track before being written back to
                            // the slider.
                            cropEndPosition = Math.min(duration, cropEndPosition);
                            slider.setValues(cropStartPosition, cropEndPosition);
                        }


                        // 更新 UI
                        tvCropStartTime.setText(formatTime(cropStartPosition));
                        tvCropEndTime.setText(formatTime(cropEndPosition));
                        tvCropDuration.setText(formatTime(cropEndPosition - cropStartPosition));

                        // The waveform takes whole milliseconds, so the float bounds are rounded.
                        waveformView.setRange(Math.round(cropStartPosition), Math.round(cropEndPosition));


                        // 1. 更新正常音量滑块范围
                        updateNormalVolumeRangeSlider();

                        // 播放位置超出裁剪范围时暂停
                        if (isPlaying && mediaPlayer != null) {
                            int currentPos = mediaPlayer.getCurrentPosition();
                            if (currentPos < Math.round(cropStartPosition) || currentPos > Math.round(cropEndPosition)) {
                                pauseAudio();
                            }
                        }
                    }
                }
            }
        });

        //淡出淡入值变化绑定
        rangeSliderFade.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
                if (fromUser) {
                    List<Float> values = slider.getValues();
                    if (values.size() >= 2) {
                        fadeStartPosition = values.get(0);
                        fadeEndPosition = values.get(1);

                        // Keeps 1 ms between the fade handles by moving the start back, but not
                        // below the crop start; e.g. with crop start 1000 and both handles at 3000
                        // the start becomes 2999.
                        if (fadeStartPosition >= fadeEndPosition) {
                            fadeStartPosition = Math.max(cropStartPosition, fadeEndPosition - 1f);
                            slider.setValues(fadeStartPosition, fadeEndPosition);
                        }

                        // 2. 更新 UI 显示
                        tvFadeStartTime.setText(formatTime(fadeStartPosition));
                        tvFadeEndTime.setText(formatTime(fadeEndPosition));
                        updateFadeDurations(); // 内部会调用 tvFadeInDuration / Out 更新

                    }
                }
            }
        });

        // 设置时间点击事件
        setTimeTextViewClickListeners();
    }

    // ========== 时间输入功能 ==========

    /**
     * 设置所有时间相关的 TextView 点击事件
     */
    private void setTimeTextViewClickListeners() {
        // 裁剪起始时间
        tvCropStartTime.setOnClickListener(v -> {
            // Before loading finishes the sliders have no range and duration is 0, so edits are
            // refused.
            if (duration <= 0) {
                Toast.makeText(getContext(), "音频加载中，请稍后", Toast.LENGTH_SHORT).show();
                return;
            }
            // The upper bound is the crop end minus 1 ms so the start stays strictly before the
            // end; with end 8000, typing 9000 is clamped to 7999.
            showTimeInputDialog("裁剪开始时间", this.cropStartPosition, 0f, this.cropEndPosition - 1f, newValue -> {
                // 更新裁剪起始点
                this.cropStartPosition = newValue;

                // 同步更新 UI
                rangeSliderCrop.setValues(this.cropStartPosition, this.cropEndPosition);
                tvCropStartTime.setText(formatTime(this.cropStartPosition));
                tvCropDuration.setText(formatTime(cropEndPosition - cropStartPosition));

                waveformView.setRange(Math.round(cropStartPosition), Math.round(cropEndPosition));
                updateNormalVolumeRangeSlider(); // 根据新裁剪范围更新
            });
        });

        // 裁剪结束时间
        tvCropEndTime.setOnClickListener(v -> {
            if (duration <= 0) {
                Toast.makeText(getContext(), "音频加载中，请稍后", Toast.LENGTH_SHORT).show();
                return;
            }
            // The lower bound is 1 ms past the crop start and the upper bound the full duration.
            showTimeInputDialog("裁剪结束时间", this.cropEndPosition, this.cropStartPosition + 1f, this.duration, newValue -> {
                this.cropEndPosition = newValue;

                rangeSliderCrop.setValues(this.cropStartPosition, this.cropEndPosition);
                tvCropEndTime.setText(formatTime(this.cropEndPosition));
                tvCropDuration.setText(formatTime(cropEndPosition - cropStartPosition));

                waveformView.setRange(Math.round(cropStartPosition), Math.round(cropEndPosition));
                updateNormalVolumeRangeSlider();
            });
        });

        // 正常音量起始时间
        tvFadeStartTime.setOnClickListener(v -> {
            if (duration <= 0) {
                Toast.makeText(getContext(), "音频加载中，请稍后", Toast.LENGTH_SHORT).show();
                return;
            }
            // Fade start may equal the crop start, which means no fade in, but must stay at least
            // 1 ms before the fade end.
            showTimeInputDialog("正常音量开始时间", this.fadeStartPosition, this.cropStartPosition, this.fadeEndPosition - 1f, newValue -> {
                this.fadeStartPosition = newValue;

                rangeSliderFade.setValues(this.fadeStartPosition, this.fadeEndPosition);
                tvFadeStartTime.setText(formatTime(this.fadeStartPosition));

                updateFadeDurations();
            });
        });

        // 正常音量结束时间
        tvFadeEndTime.setOnClickListener(v -> {
            if (duration <= 0) {
                Toast.makeText(getContext(), "音频加载中，请稍后", Toast.LENGTH_SHORT).show();
                return;
            }
            // Fade end may reach the crop end, which means no fade out.
            showTimeInputDialog("正常音量结束时间", this.fadeEndPosition, this.fadeStartPosition + 1f, this.cropEndPosition, newValue -> {
                this.fadeEndPosition = newValue;

                rangeSliderFade.setValues(this.fadeStartPosition, this.fadeEndPosition);
                tvFadeEndTime.setText(formatTime(this.fadeEndPosition));

                updateFadeDurations();
            });
        });
    }

    /**
     * 显示时间输入对话框
     * @param title 对话框标题
     * @param currentTime 当前时间（毫秒）
     * @param minTime 允许的最小时间（毫秒）
     * @param maxTime 允许的最大时间（毫秒）
     * @param listener 时间确认回调
     */
    private void showTimeInputDialog(String title, float currentTime, float minTime, float maxTime, TimeUpdateListener listener) {
        // The dialog needs a context, so nothing is shown once the fragment is detached.
        if (getContext() == null) return;

        EditText input = new EditText(requireContext());
        // Plain text input, since the accepted forms contain colons and dots as well as digits.
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setText(formatTime(currentTime)); // 先显示格式化时间
        input.setSelection(input.getText().length()); // 光标置于末尾

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setView(input)
                .setPositiveButton("确定", (dialog, which) -> {
                    String text = input.getText().toString().trim();
                    int parsedMillis = parseTimeToMillis(text);
                    // parseTimeToMillis returns -1 for unparsable text, and a typed negative
                    // number is rejected by the same check.
                    if (parsedMillis < 0) {
                        Toast.makeText(getContext(), "时间格式无效，请使用毫秒数或 mm:ss.mmm", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    float newTime = parsedMillis;
                    // 范围校验
                    if (newTime < minTime || newTime > maxTime) {
                        Toast.makeText(getContext(), "时间超出范围，已自动调整至边界", Toast.LENGTH_SHORT).show();
                        newTime = Math.max(minTime, Math.min(newTime, maxTime));
                    }

                    // The callback gets a value already inside the given bounds.
                    listener.onTimeUpdate(newTime);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 解析时间字符串，支持两种格式：
     * 1. 纯数字（毫秒数） "120000"
     * 2. 时间格式 "02:00.000"、"2:0.0" 或 "HH:mm:ss.mmm"
     * @param timeStr 输入的字符串
     * @return 毫秒数，若格式无效返回 -1
     */
    private int parseTimeToMillis(String timeStr) {
        // Null or blank input is invalid.
        if (timeStr == null || timeStr.trim().isEmpty()) {
            return -1;
        }
        timeStr = timeStr.trim();

        // 尝试直接解析为毫秒数
        try {
            // A bare integer counts as milliseconds, e.g. "120000" is two minutes; digits too
            // large for an int fail here and, having no colon, end in -1 below.
            return Integer.parseInt(timeStr);
        } catch (NumberFormatException ignored) {
            // 不是纯数字，尝试解析时间格式 mm:ss.mmm
        }

        // 解析 mm:ss.mmm 或 mm:ss
        String[] parts = timeStr.split(":");
        try {
            if (parts.length == 2) {
                // 格式 mm:ss 或 mm:ss.mmm
                int minutes = Integer.parseInt(parts[0]);
                String secPart = parts[1];
                // The dot is escaped because split takes a regular expression.
                String[] secParts = secPart.split("\\.");
                int seconds = Integer.parseInt(secParts[0]);
                int millis = 0;
                if (secParts.length == 2) {
                    millis = Integer.parseInt(secParts[1]);
                    // 毫秒数超过 999 时取 999
                    if (millis > 999) millis = 999;
                }
                // Example: "2:05.500" gives 2 minutes, 5 seconds and 500 ms, so (2*60+5)*1000+500
                // = 125500.
                return (minutes * 60 + seconds) * 1000 + millis;
            } else if (parts.length == 3) {
                // 格式 HH:mm:ss.mmm
                int hours = Integer.parseInt(parts[0]);
                int minutes = Integer.parseInt(parts[1]);
                String secPart = parts[2];
                String[] secParts = secPart.split("\\.");
                int seconds = Integer.parseInt(secParts[0]);
                int millis = 0;
                if (secParts.length == 2) {
                    millis = Integer.parseInt(secParts[1]);
                    if (millis > 999) millis = 999;
                }
                // Example: "1:02:03.250" gives (3600+120+3)*1000+250 = 3723250.
                return (hours * 3600 + minutes * 60 + seconds) * 1000 + millis;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return -1;
    }

    /**
     * 时间更新的回调接口
     */
    interface TimeUpdateListener {
        /**
         * Each caller stores the accepted value in one position field and refreshes the views that
         * depend on it.
         */
        void onTimeUpdate(float newTime);
    }

    /**
     * Example: crop 1000 to 9000 with normal volume 3000 to 8000 shows a 2000 ms fade in and a
     * 1000 ms fade out; handles on the crop ends show zero for both.
     */
    private void updateFadeDurations() {
        float fadeInDuration = fadeStartPosition - cropStartPosition;
        float fadeOutDuration = cropEndPosition - fadeEndPosition;
        tvFadeInDuration.setText(formatTime(fadeInDuration));
        tvFadeOutDuration.setText(formatTime(fadeOutDuration));
    }

    /**
     * Re-bounds the fade slider to the current crop range and puts its handles on the crop ends,
     * the no-fade state; runs after every crop change and once at setup.
     */
    private void updateNormalVolumeRangeSlider() {
        // 防止 from >= to 的非法情况
        float from = cropStartPosition;
        float to = cropEndPosition;
        // The crop handlers keep from below to; this branch covers equal or inverted bounds, e.g.
        // 5000 and 5000 become 4999 and 5000.
        if (from >= to) {
            // 异常保护：设为一个极小的有效区间
            if (to > 0) {
                from = Math.max(0, to - 1f);
            } else {
                to = Math.min(duration, from + 1f);
            }
            // 确保在音频范围内
            from = Math.max(0, Math.min(from, duration));
            to = Math.max(0, Math.min(to, duration));
            // 再次保证 from < to
            if (from >= to) {
                from = 0f;
                to = 1f;
            }
        }

        // 更新滑块范围（安全顺序）
        rangeSliderFade.setValueFrom(from);
        rangeSliderFade.setValueTo(to);

        // 直接使用裁剪范围作为默认 handle 位置
        float newStart = cropStartPosition;
        float newEnd = cropEndPosition;

        // 确保 newStart/newEnd 在 [from, to] 内
        newStart = Math.max(from, Math.min(newStart, to));
        newEnd = Math.max(from, Math.min(newEnd, to));
        // newStart 和 newEnd 可以相等

        rangeSliderFade.setValues(newStart, newEnd);
        this.fadeStartPosition = newStart;
        this.fadeEndPosition = newEnd;

        // 更新显示
        tvFadeStartTime.setText(formatTime(fadeStartPosition));
        tvFadeEndTime.setText(formatTime(fadeEndPosition));

        updateFadeDurations();
    }

    /**
     * Names without a dot fall back to "mp3"; otherwise the text after the last dot is
     * lower-cased, so "Song.FLAC" gives "flac".
     */
    private String getFileExtension(String fileName) {
        if (fileName == null || !fileName.contains(".")) {
            return "mp3";
        }
        return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
    }

    /**
     * Runs the blocking prepare off the main thread; every outcome returns through handler, and
     * failures leave the screen.
     */
    private void loadAudioAsync() {
        if (file == null || !file.exists()) {
            Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
            // Leaves the screen at once when there is nothing to load.
            requireActivity().onBackPressed();
            return;
        }

        showLoading(true);

        new Thread(() -> {
            try {
                // 获取音频时长
                MediaPlayer tempPlayer = new MediaPlayer();
                tempPlayer.setDataSource(file.getAbsolutePath());
                tempPlayer.prepare();
                // Written on the worker thread and first read on the main thread inside the
                // runnable posted below.
                duration = tempPlayer.getDuration();
                tempPlayer.release();

                // A zero or negative duration would give the sliders an empty range, so loading
                // stops here.
                if (duration <= 0) {
                    handler.post(() -> {
                        showLoading(false);
                        Toast.makeText(getContext(), "音频时长无效，无法处理", Toast.LENGTH_LONG).show();
                        requireActivity().onBackPressed();
                    });
                    return;
                }

                handler.post(() -> {
                    showLoading(false);

                    // 设置波形
                    setupWaveform();
                    // Must follow the duration read: it sizes both sliders from duration and seeds
                    // the crop fields that updateNormalVolumeRangeSlider bounds the fade slider
                    // to.
                    setupRangeSliders();
                    setupMediaPlayer();
                });

            } catch (Exception e) {
                handler.post(() -> {
                    // showLoading checks for a view, so these posts change nothing if the view is
                    // already gone.
                    showLoading(false);
                    Toast.makeText(getContext(), "音频加载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    requireActivity().onBackPressed();
                });
            }
        }).start();
    }

    /**
     * Hands the waveform the file and its length and highlights the whole track as the first
     * selection.
     */
    private void setupWaveform() {
        waveformView.setAudioFile(file);
        waveformView.setDuration(duration);
        waveformView.setRange(0, duration);
    }

    /**
     * Starts with the whole track selected in 1 ms steps and the fade handles on the crop ends, so
     * there is no fade until the user sets one.
     */
    private void setupRangeSliders() {
        // 裁剪滑块
        tvTotalDuration.setText("总时长: " + formatTime(duration));

        rangeSliderCrop.setValueFrom(0f);
        // valueTo is set before setValues so the end handle at duration lies inside the range.
        rangeSliderCrop.setValueTo(duration);
        rangeSliderCrop.setValues(0f, (float) duration);
        rangeSliderCrop.setStepSize(1f);

        // 初始化位置
        cropStartPosition = 0;
        cropEndPosition = duration;

        tvCropStartTime.setText(formatTime(cropStartPosition));
        tvCropEndTime.setText(formatTime(cropEndPosition));
        tvCropDuration.setText(formatTime(cropEndPosition - cropStartPosition));
        tvPlaybackPosition.setText(formatTime(0));

        // 淡出淡入滑块
        updateNormalVolumeRangeSlider();
        rangeSliderFade.setStepSize(1f);
    }

    /**
     * Prepares the preview player asynchronously; Play and Process are enabled in the prepared
     * callback.
     */
    private void setupMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.setOnPreparedListener(mp -> {
                btnPlay.setEnabled(true);
                btnProcess.setEnabled(true);
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Toast.makeText(getContext(), "播放错误", Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled by this listener.
                return true;
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Toast.makeText(getContext(), "播放器初始化失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The Play button switches between playing the selection and pausing it.
     */
    private void togglePlay() {
        if (isPlaying) {
            pauseAudio();
        } else {
            playAudio();
        }
    }

    private void playAudio() {
        if (mediaPlayer == null || isPlaying) return;

        try {
            // 从裁剪开始位置播放
            mediaPlayer.seekTo(Math.round(cropStartPosition));
            mediaPlayer.start();
            isPlaying = true;
            btnPlay.setText("暂停");

            // 更新播放进度
            handler.post(updatePlayback);

        } catch (Exception e) {
            Toast.makeText(getContext(), "播放失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void pauseAudio() {
        if (mediaPlayer == null || !isPlaying) return;

        try {
            mediaPlayer.pause();
            isPlaying = false;
            btnPlay.setText("播放选区");
            // Removing the callback ends the polling loop; with isPlaying false a queued run would
            // also return at once.
            handler.removeCallbacks(updatePlayback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls the player every 50 ms while playing; on reaching the rounded crop end it pauses and
     * resets the label to the crop start, otherwise it moves the waveform cursor and reschedules
     * itself.
     */
    private final Runnable updatePlayback = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null || !isPlaying) return;

            try {
                int currentPosition = mediaPlayer.getCurrentPosition();
                tvPlaybackPosition.setText(formatTime(currentPosition));

                // 检查是否到达裁剪结束位置
                if (currentPosition >= Math.round(cropEndPosition)) {
                    pauseAudio();
                    tvPlaybackPosition.setText(formatTime(cropStartPosition));
                } else {
                    // 更新波形播放位置
                    waveformView.setPlaybackPosition(currentPosition);
                    handler.postDelayed(this, 50);
                }
            } catch (Exception e) {
                // A player error stops the loop without changing isPlaying.
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Shows minutes, seconds and milliseconds, with minutes not wrapping into hours: 125500 gives
     * "02:05.500", 3723250 gives "62:03.250", and negatives show as zero.
     */
    private String formatTime(float milliseconds) {
        if (milliseconds < 0) return "00:00.000";

        int totalMillis = Math.round(milliseconds);
        int totalSeconds = totalMillis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int millis = totalMillis % 1000;
        return String.format(Locale.getDefault(), "%02d:%02d.%03d", minutes, seconds, millis);
    }

    private void showProcessDialog() {
        // 检查参数
        float cropDuration = cropEndPosition - cropStartPosition;
        // Rejects selections shorter than 10 ms.
        if (cropDuration < 10f) {
            Toast.makeText(getContext(), "裁剪时长太短，请至少选择10毫秒", Toast.LENGTH_SHORT).show();
            return;
        }

        // These fade lengths only feed the summary text; startProcessing recomputes them from the
        // fields.
        float fadeInDuration = fadeStartPosition - cropStartPosition;
        float fadeOutDuration = cropEndPosition - fadeEndPosition;

        // 负值按 0 处理
        if (fadeInDuration < 0) {
            fadeInDuration = 0; // 立即开始
        }
        if (fadeOutDuration < 0) {
            fadeOutDuration = 0; // 直接结束
        }

        // 显示确认对话框
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_name_input, null);
        TextInputEditText etName = dialogView.findViewById(R.id.etFileName);
        String defaultName = generateDefaultName();
        etName.setText(defaultName);

        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("裁剪范围: ").append(formatTime(cropStartPosition))
                .append(" - ").append(formatTime(cropEndPosition))
                .append("\n裁剪时长: ").append(formatTime(cropDuration));

        // Fade details are listed only when at least one fade is positive.
        if (fadeInDuration > 0 || fadeOutDuration > 0) {
            messageBuilder.append("\n淡入时长: ").append(formatTime(fadeInDuration))
                    .append("\n淡出时长: ").append(formatTime(fadeOutDuration))
                    .append("\n正常音量范围: ").append(formatTime(fadeStartPosition))
                    .append(" - ").append(formatTime(fadeEndPosition));
        } else {
            messageBuilder.append("\n无淡出淡入效果");
        }

        messageBuilder.append("\n输出格式: ").append(originalExtension.toUpperCase());

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("确认处理")
                .setMessage(messageBuilder.toString())
                .setView(dialogView)
                .setPositiveButton("开始处理", (dialog, which) -> {
                    // An empty name falls back to a fresh default; ensureOriginalExtension fixes
                    // the extension later.
                    String fileName = etName.getText().toString().trim();
                    if (fileName.isEmpty()) {
                        fileName = generateDefaultName();
                    }
                    startProcessing(fileName);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Builds and runs one FFmpeg command off the main thread, then handles the result on the main
     * thread through handler.
     */
    private void startProcessing(String fileName) {
        showProgress(true);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // 创建输出目录
                File outputDir = new File(getProjectDir());
                if (!outputDir.exists()) {
                    if (!outputDir.mkdirs()) {
                        handler.post(() -> {
                            showProgress(false);
                            Toast.makeText(getContext(), "无法创建输出目录", Toast.LENGTH_SHORT).show();
                        });
                        return;
                    }
                }

                String processedFile = ensureOriginalExtension(fileName);
                File outputFile = new File(outputDir, processedFile);
                String outputPath = outputFile.getAbsolutePath();

                // 计算淡入淡出时长
                float fadeInDuration = fadeStartPosition - cropStartPosition;
                float fadeOutDuration = cropEndPosition - fadeEndPosition;

                // 构建 FFmpeg 命令
                StringBuilder command = new StringBuilder();
                // -y lets ffmpeg overwrite a file with the same name instead of stopping at a
                // prompt.
                command.append("-y ");
                // -ss and -t come before -i, so the trimmed input starts at 0 and the fade times
                // below are measured on the cut. Both are in seconds with three decimals.
                // Locale.US keeps the decimal separator a dot whatever the device locale. For
                // example, a crop of 1500–4000 ms gives "-ss 1.500 -t 2.500".
                command.append(String.format(Locale.US, "-ss %.3f -t %.3f ",
                        cropStartPosition / 1000f,
                        (cropEndPosition - cropStartPosition) / 1000f));
                // Paths are wrapped in double quotes so spaces in them stay part of one argument.
                command.append("-i \"").append(file.getAbsolutePath()).append("\" ");

                // 添加格式特定编码参数
                String formatParams = getCodecParam(originalExtension);
                String specificParams = getFormatSpecificParams(originalExtension);

                // 有淡入或淡出时添加音频滤镜
                if (fadeInDuration > 0 || fadeOutDuration > 0) {
                    // The crop length is passed so the fade out can be placed at the end of the
                    // cut.
                    String audioFilter = buildSimpleFadeFilter(fadeInDuration, fadeOutDuration, cropEndPosition - cropStartPosition);
                    if (!audioFilter.isEmpty()) {
                        command.append("-af \"").append(audioFilter).append("\" ");
                        // A filtered stream cannot be copied: ffmpeg then picks the output format's encoder.
                        if ("-c:a copy".equals(formatParams)) formatParams = "";
                    }
                }

                command.append(formatParams).append(" ").append(specificParams).append(" ");
                command.append("\"").append(outputPath).append("\"");
                String ffmpegCommand = command.toString();
                Log.d(TAG, "执行处理命令: " + ffmpegCommand);

                // Synchronous call: this worker thread waits until FFmpeg finishes.
                FFmpegSession session = FFmpegKit.execute(ffmpegCommand);

                handler.post(() -> {
                    // The result is dropped if the fragment was removed while FFmpeg ran, since
                    // requireContext and requireActivity would then throw.
                    if (!isAdded()) return;
                    showProgress(false);
                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        File output = new File(outputPath);
                        // A success code alone is not enough; the output must exist and be
                        // non-empty before the media library and listener are told.
                        if (output.exists() && output.length() > 0) {
                            // 通知媒体库
                            Notice.notifyNewMedia(requireContext(), output);

                            if (listener != null) {
                                listener.onCropSuccess(outputPath);
                            }
                            Toast.makeText(getContext(), "处理完成", Toast.LENGTH_SHORT).show();
                            requireActivity().onBackPressed();
                        } else {
                            ZeroKBFileHandler.checkAndDeleteZeroKBFile(requireContext(), output, null);
                            String errorMsg = "处理失败：输出文件无效";
                            // AMR failures get an extra hint because AMR output is forced to 8000
                            // Hz mono.
                            if ("amr".equalsIgnoreCase(originalExtension)) {
                                errorMsg += "\n可能原因：采样率不兼容（AMR需要8000Hz）";
                            }
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String errorMsg = "处理失败";
                        if ("amr".equalsIgnoreCase(originalExtension)) {
                            errorMsg += "\n可能原因：采样率不兼容（AMR需要8000Hz）";
                        }
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception e) {
                // Exceptions from directory setup or command building end here and restore the
                // controls.
                handler.post(() -> {
                    showProgress(false);
                    Toast.makeText(getContext(), "处理错误: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }

        });
    }

    /**
     * Produces an afade chain in seconds measured from the start of the cut; fades of 2000 and
     * 1000 ms on a 10000 ms cut give "afade=t=in:st=0:d=2.000,afade=t=out:st=9.000:d=1.000".
     */
    private String buildSimpleFadeFilter(float fadeInDuration, float fadeOutDuration, float cropDuration) {
        // 转换为秒
        float fadeInSec = fadeInDuration / 1000f;
        float fadeOutSec = fadeOutDuration / 1000f;
        float cropSec = cropDuration / 1000f;

        Log.d(TAG, "构建淡出淡入滤镜: fadeIn=" + fadeInSec + "s, fadeOut=" + fadeOutSec + "s, 裁剪后时长=" + cropSec + "s");

        StringBuilder filter = new StringBuilder();

        // 淡入时长大于 0 时添加淡入
        if (fadeInSec > 0) {
            // A fade as long as the cut is cut to 10% of it, at least 0.1 s: a 5 s cut with a 5 s
            // fade in gets 0.5 s, and a 0.5 s cut gets 0.1 s.
            if (fadeInSec >= cropSec) {
                // 淡入时长不能超过裁剪后时长，调整为裁剪时长的10%（至少0.1秒）
                fadeInSec = Math.max(0.1f, cropSec * 0.1f);
                Log.d(TAG, "淡入时长超过裁剪后时长，调整为: " + fadeInSec + "s");
            }
            filter.append(String.format(Locale.US, "afade=t=in:st=0:d=%.3f", fadeInSec));
        }

        // 淡出时长大于 0 时添加淡出
        if (fadeOutSec > 0) {
            if (fadeOutSec >= cropSec) {
                // 淡出时长不能超过裁剪后时长，调整为裁剪时长的10%（至少0.1秒）
                fadeOutSec = Math.max(0.1f, cropSec * 0.1f);
                Log.d(TAG, "淡出时长超过裁剪后时长，调整为: " + fadeOutSec + "s");
            }
            // The fade out ends exactly at the end of the cut; max(0, ...) keeps its start from
            // going negative.
            float fadeOutStart = Math.max(0, cropSec - fadeOutSec);
            // The comma joins both filters into one chain applied to the same stream.
            if (filter.length() > 0) {
                filter.append(",");
            }
            filter.append(String.format(Locale.US, "afade=t=out:st=%.3f:d=%.3f", fadeOutStart, fadeOutSec));
        }

        String result = filter.toString();
        Log.d(TAG, "最终淡出淡入滤镜: " + result);
        return result;
    }

    /**
     * Chooses the encoder from the source extension, since the output keeps that extension.
     * Unknown extensions use stream copy, which is dropped when an -af filter is added.
     */
    private String getCodecParam(String format) {
        // The argument's case is ignored; "m4a" and "aac" share the AAC encoder at 128k.
        switch (format.toLowerCase()) {
            case "mp3":
                return "-c:a libmp3lame -q:a 4";
            case "aac":
            case "m4a":
                return "-c:a aac -b:a 128k";
            case "wav":
                return "-c:a pcm_s16le";
            case "flac":
                return "-c:a flac";
            case "ogg":
                return "-c:a libvorbis";
            case "amr":
                return "-c:a amr_nb";
            case "wma":
                return "-c:a wmav2";
            default:
                return "-c:a copy";
        }
    }

    /**
     * Only AMR needs extra output settings; every other format gets an empty string.
     */
    private String getFormatSpecificParams(String format) {
        String f = format.toLowerCase();
        if ("amr".equals(f)) {
            // AMR-NB：8000Hz 单声道 12.2k
            return "-ar 8000 -ab 12.2k -ac 1" ;
        }
        return "";
    }

    /**
     * Forces the source extension onto the typed name: with a wav source "clip.mp3" becomes
     * "clip.wav", "clip" becomes "clip.wav", and a name starting with its only dot, like ".x",
     * keeps that text and gets ".wav" appended.
     */
    private String ensureOriginalExtension(String fileName) {
        if (fileName.toLowerCase().endsWith("." + originalExtension.toLowerCase())) {
            return fileName;
        }
        int lastDotIndex = fileName.lastIndexOf(".");
        return (lastDotIndex > 0 ? fileName.substring(0, lastDotIndex) : fileName) + "." + originalExtension.toLowerCase();
    }

    /**
     * Joins the base name, a suffix for the kind of edit, a time stamp and the first 8 characters
     * of a random UUID, so two runs in the same second still get different names.
     */
    private String generateDefaultName() {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String shortUuid = UUID.randomUUID().toString().substring(0, 8);
        String baseName = file.getName();
        int lastDotIndex = baseName.lastIndexOf(".");
        if (lastDotIndex > 0) {
            baseName = baseName.substring(0, lastDotIndex);
        }
        // Counts as a crop only when at least one end moved away from the full track.
        boolean hasCrop = cropStartPosition > 0 || cropEndPosition < duration;
        float fadeIn = fadeStartPosition - cropStartPosition;
        float fadeOut = cropEndPosition - fadeEndPosition;
        boolean hasFade = fadeIn > 0 || fadeOut > 0;
        String suffix;
        if (hasCrop && hasFade) {
            suffix = "裁剪淡出淡入";
        } else if (hasCrop) {
            suffix = "裁剪";
        } else if (hasFade) {
            suffix = "淡出淡入";
        } else {
            suffix = "处理";
        }
        return baseName + "_" + suffix + "_" + timestamp + "_" + shortUuid + "." + originalExtension;
    }

    /**
     * Called from posted runnables that may run after the view is gone, hence the null check.
     */
    private void showLoading(boolean show) {
        View view = getView();
        if (view == null) return;

        View loadingLayout = view.findViewById(R.id.loadingLayout);
        View contentLayout = view.findViewById(R.id.contentLayout);

        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        contentLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides or shows the progress area and disables both buttons while processing, enabling them
     * again afterwards.
     */
    private void showProgress(boolean show) {
        View view = getView();
        if (view == null) return;

        view.findViewById(R.id.progressLayout).setVisibility(show ? View.VISIBLE : View.GONE);
        btnPlay.setEnabled(!show);
        btnProcess.setEnabled(!show);
    }

    @Override
    public void onDestroy() {
        // Releases the preview player and drops every message still queued on handler, which stops
        // the polling loop and any loading result not yet delivered.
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
     * Told, on the main thread, the absolute path of a finished, non-empty output file.
     */
    public interface OnCropSuccessListener {
        void onCropSuccess(String outputPath);
    }
}
