/*
 * Lets the user pick time ranges in a video, give each range a playback speed, preview the source
 * in a SurfaceView, and render the result with FFmpegKit. loadVideoInfo reads duration, size,
 * frame rate and rotation on a background thread, then sets up the sliders and, once the surface
 * exists, the MediaPlayer. surfaceCreated and loadVideoInfo each check the other's flag
 * (isSurfaceReady, shouldInitPlayer), so the player is built by whichever of the two finishes
 * last. The sliders fill regionStart, regionEnd and speed, and addRegion stores them as
 * SpeedRegion entries. Saving builds either a whole-video filter or a trim-and-concat graph and
 * runs it on a worker thread that reports into a progress dialog and then SpeedCallback.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fragment that also acts as the SurfaceHolder callback for its own preview surface, so surface
 * lifetime events drive player creation and detachment.
 */
public class VideoSpeed extends Fragment implements SurfaceHolder.Callback {

    private static final String TAG = "VideoSpeed";
    /**
     * Bundle key written by newInstance and read back in onCreate, so the path is kept in the
     * fragment arguments rather than only in a field.
     */
    private static final String ARG_VIDEO_PATH = "video_path";
    /**
     * MIN_SAFE_SPEED and MAX_SAFE_SPEED bound the factor used in a single atempo stage;
     * buildSafeAtempoFilter chains stages for speeds outside [0.5, 2.0].
     */
    private static final float MIN_SAFE_SPEED = 0.5f;
    private static final float MAX_SAFE_SPEED = 2.0f;
    /**
     * US symbols force '.' as the decimal separator whatever the device locale, because FFmpeg
     * parses these strings; six decimals give microsecond resolution, e.g. 1500 ms becomes
     * "1.500000".
     */
    private static final DecimalFormat TIME_FORMAT_6DEC = new DecimalFormat("0.000000", java.text.DecimalFormatSymbols.getInstance(Locale.US));

    private TextView tvFileName, tvDuration, tvPosition, tvRegionStart, tvRegionEnd, tvSpeed;
    private SeekBar positionSeekBar, speedSeekBar;
    private RangeSlider rangeSlider;
    private MaterialButton btnPlay, btnSave, btnAddRegion, btnClearRegions;
    private LinearLayout regionContainer, progressLayout;
    private ScrollView contentLayout;

    private FrameLayout videoContainer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private String videoPath;
    /**
     * Length in milliseconds, 0 until metadata loads; used as the denominator for every slider
     * percent conversion and as the end of the last filler segment.
     */
    private int duration = 0;
    /**
     * Display size after the rotation swap in loadVideoInfo; drives the preview aspect fit and is
     * shown in the save dialog.
     */
    private int videoWidth = 0, videoHeight = 0;
    /**
     * Shown only in the save dialog; the filter graphs do not use it.
     */
    private float videoFps = 30;
    private MediaPlayer mediaPlayer;

    /**
     * isPlaying tracks whether this class started playback, isPrepared whether prepareAsync has
     * finished; seeks, play and polling all check these before touching the player.
     */
    private boolean isPlaying = false;
    private boolean isPrepared = false;
    private boolean isSurfaceReady = false;
    /**
     * Set once metadata has loaded, so a later surfaceCreated knows it may build the player; it
     * stays true, so a recreated surface rebuilds the player.
     */
    private boolean shouldInitPlayer = false;
    /**
     * Main-looper handler that runs progressUpdateRunnable; also used by startProgressUpdate and
     * stopProgressUpdate to add and remove it.
     */
    private final Handler previewHandler = new Handler(Looper.getMainLooper());
    private int currentPosition = 0;

    /**
     * Regions in insertion order; buildRegionsCommand sorts a filtered copy, so the on-screen
     * numbering follows the order of adding, not time.
     */
    private List<SpeedRegion> regions = new ArrayList<>();
    /**
     * Current selection in milliseconds, kept in step with the range slider, which itself stores
     * percents of duration.
     */
    private int regionStart = 0, regionEnd = 0;
    /**
     * Factor from speedSeekBar, 0.25 to 4.00; copied into each region when it is added and used
     * directly for whole-video processing.
     */
    private float speed = 1.0f;

    private AlertDialog progressDialog;
    private TextView progressTvLog;
    private ScrollView progressScroll;
    private final AtomicInteger progressCounter = new AtomicInteger(0);
    private int progressTotal = 0;

    private SpeedCallback callback;

    /**
     * Invoked on the main thread only after the user taps the success dialog's button, with a
     * one-element list holding the output path.
     */
    public interface SpeedCallback {
        void onSpeedComplete(ArrayList<String> outputPaths);
    }

    /**
     * A selected time range in milliseconds with the speed captured when it was added; the
     * constructor sets enabled to true, and the save dialog and buildRegionsCommand skip entries
     * whose enabled flag is false.
     */
    private static class SpeedRegion {
        int startMs, endMs;
        float speed;
        boolean enabled;

        SpeedRegion(int start, int end, float spd) {
            startMs = start;
            endMs = end;
            speed = spd;
            enabled = true;
        }

        String getFormattedRange() {
            return formatTimeStatic(startMs) + " - " + formatTimeStatic(endMs);
        }

        /**
         * getStartSeconds and getEndSeconds render the bound in seconds with six decimals, e.g.
         * 2500 ms gives "2.500000".
         */
        String getStartSeconds() {
            return TIME_FORMAT_6DEC.format(startMs / 1000.0);
        }

        String getEndSeconds() {
            return TIME_FORMAT_6DEC.format(endMs / 1000.0);
        }

        /**
         * Formats as mm:ss.mmm with minutes not wrapped into hours, e.g. 3725042 ms gives
         * 62:05.042; negative input yields all zeros.
         */
        private static String formatTimeStatic(int milliseconds) {
            if (milliseconds < 0) return "00:00.000";
            int sec = milliseconds / 1000;
            int min = sec / 60;
            sec = sec % 60;
            int ms = milliseconds % 1000;
            return String.format(Locale.getDefault(), "%02d:%02d.%03d", min, sec, ms);
        }
    }

    /**
     * Factory that places the path in the arguments bundle, where the framework keeps it across
     * fragment recreation.
     */
    public static VideoSpeed newInstance(String videoPath) {
        VideoSpeed fragment = new VideoSpeed();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_PATH, videoPath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The callback lives only in this field, not in the arguments, so it must be set again on a
     * recreated instance.
     */
    public void setSpeedCallback(SpeedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            videoPath = getArguments().getString(ARG_VIDEO_PATH);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_speed, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views are bound first because the surface callback and the metadata load both write into
        // them.
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initVideoSurface();
        loadVideoInfo();
    }

    private void initViews(View view) {
        tvFileName = view.findViewById(R.id.tvFileName);
        tvDuration = view.findViewById(R.id.tvDuration);
        tvPosition = view.findViewById(R.id.tvPosition);
        tvRegionStart = view.findViewById(R.id.tvRegionStart);
        tvRegionEnd = view.findViewById(R.id.tvRegionEnd);
        tvSpeed = view.findViewById(R.id.tvSpeed);

        positionSeekBar = view.findViewById(R.id.positionSeekBar);
        speedSeekBar = view.findViewById(R.id.speedSeekBar);
        rangeSlider = view.findViewById(R.id.rangeSlider);

        btnPlay = view.findViewById(R.id.btnPlay);
        btnSave = view.findViewById(R.id.btnSave);
        btnAddRegion = view.findViewById(R.id.btnAddRegion);
        btnClearRegions = view.findViewById(R.id.btnClearRegions);

        regionContainer = view.findViewById(R.id.regionContainer);
        progressLayout = view.findViewById(R.id.progressLayout);
        contentLayout = view.findViewById(R.id.contentLayout);
        videoContainer = view.findViewById(R.id.videoContainer);
        surfaceView = view.findViewById(R.id.surfaceView);

        // Names longer than 40 characters are cut to 37 plus "...", keeping the label at 40
        // characters.
        if (videoPath != null) {
            File file = new File(videoPath);
            String name = file.getName();
            if (name.length() > 40) name = name.substring(0, 37) + "...";
            tvFileName.setText(name);
        }

        positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; progressUpdateRunnable also calls setProgress every 100
                // ms, and seeking on those calls would jump the player to where it already is.
                if (fromUser) {
                    currentPosition = progress;
                    tvPosition.setText(formatTime(currentPosition));
                    if (isPrepared && mediaPlayer != null) {
                        seekToPosition(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing at the start of a drag stops the polling runnable from moving the thumb
                // out from under the user's finger.
                if (isPlaying) pausePreview();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        rangeSlider.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull RangeSlider slider, float value, boolean fromUser) {
                // Slider values are percents 0 to 100 of duration; e.g. with duration 60000,
                // values 25 and 50 give regionStart 15000 and regionEnd 30000.
                List<Float> values = slider.getValues();
                if (values.size() >= 2) {
                    regionStart = Math.round(values.get(0) * duration / 100f);
                    regionEnd = Math.round(values.get(1) * duration / 100f);

                    // Keep the selected range at least 100 ms long
                    if (regionEnd <= regionStart + 100) {
                        regionEnd = regionStart + 100;
                        if (regionEnd > duration) {
                            regionEnd = duration;
                            regionStart = Math.max(0, duration - 100);
                        }
                        float startValue = regionStart * 100f / duration;
                        float endValue = regionEnd * 100f / duration;
                        slider.setValues(startValue, endValue);
                    }

                    tvRegionStart.setText(formatTime(regionStart));
                    tvRegionEnd.setText(formatTime(regionEnd));

                    // Only user moves seek the preview to the range start, so programmatic
                    // setValues calls from loading or addRegion leave playback where it is.
                    if (isPrepared && mediaPlayer != null && fromUser) {
                        seekToPosition(regionStart);
                    }
                }
            }
        });

        // Progress 25 to 400 maps to 0.25x to 4.00x in 0.01 steps, with 100 meaning normal speed.
        speedSeekBar.setMin(25);
        speedSeekBar.setMax(400);
        speedSeekBar.setProgress(100);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speed = progress / 100.0f;
                tvSpeed.setText(String.format(Locale.getDefault(), "%.3fx", speed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        btnPlay.setOnClickListener(v -> togglePlay());
        btnSave.setOnClickListener(v -> showSaveDialog());
        btnAddRegion.setOnClickListener(v -> addRegion());
        btnClearRegions.setOnClickListener(v -> {
            // Clearing only empties the list; the current slider selection and speed are left as
            // they are.
            regions.clear();
            updateRegionViews();
        });
    }

    private void initVideoSurface() {
        if (surfaceView != null) {
            // Registering the callback here means surfaceCreated may fire before or after
            // loadVideoInfo finishes; the flags handle either order.
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        Log.d(TAG, "Surface created");
        // If metadata is already loaded the player is built now; otherwise loadVideoInfo builds it
        // once it sees isSurfaceReady.
        isSurfaceReady = true;
        surfaceHolder = holder;
        if (shouldInitPlayer) {
            initMediaPlayer();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "Surface changed: " + width + "x" + height);
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        Log.d(TAG, "Surface destroyed");
        // Detaches the display but keeps the player and isPrepared; when a new surface appears,
        // surfaceCreated calls initMediaPlayer, which releases and rebuilds the player.
        isSurfaceReady = false;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    private void initMediaPlayer() {
        // Both a live surface and a path are needed; a call that fails here is repeated from
        // surfaceCreated or loadVideoInfo when the missing part arrives.
        if (!isSurfaceReady || videoPath == null) {
            Log.w(TAG, "Cannot init player: surfaceReady=" + isSurfaceReady +
                    ", videoPath=" + (videoPath != null));
            return;
        }

        try {
            // Any earlier player is released first, so repeated calls never leave two players
            // attached to the surface.
            releaseMediaPlayer();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(videoPath);

            // setDisplay needs a valid surface; without one the new player is dropped and creation
            // waits for the next surfaceCreated.
            if (surfaceHolder != null && surfaceHolder.getSurface() != null &&
                    surfaceHolder.getSurface().isValid()) {
                mediaPlayer.setDisplay(surfaceHolder);
            } else {
                Log.e(TAG, "Surface not valid");
                releaseMediaPlayer();
                return;
            }

            // Runs once preparation finishes: marks the player usable, fits the surface to the
            // video's aspect ratio and seeks to the start.
            mediaPlayer.setOnPreparedListener(mp -> {
                isPrepared = true;
                Log.d(TAG, "MediaPlayer prepared, duration: " + mp.getDuration());
                if (videoWidth > 0 && videoHeight > 0) {
                    adjustVideoAspectRatio();
                }
                seekToPosition(0);
            });

            // Playback reaching the end resets the button to its play state and stops polling,
            // mirroring pausePreview.
            mediaPlayer.setOnCompletionListener(mp -> {
                isPlaying = false;
                btnPlay.setIconResource(R.drawable.ic_play);
                btnPlay.setText("播放");
                stopProgressUpdate();
            });

            // Returning true marks the error handled, which keeps MediaPlayer from also calling
            // the completion listener; isPrepared is cleared so play and seek refuse to act.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "MediaPlayer error: " + what + ", " + extra);
                isPrepared = false;
                Toast.makeText(getContext(), "播放器错误: " + what, Toast.LENGTH_SHORT).show();
                return true;
            });

            // Asynchronous preparation keeps the main thread free; isPrepared turns true only in
            // the listener above.
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            Log.e(TAG, "初始化播放器失败", e);
            Toast.makeText(getContext(), "初始化播放器失败", Toast.LENGTH_SHORT).show();
            releaseMediaPlayer();
        }
    }

    /**
     * Stops and releases the current player and resets the flags; does nothing when no player
     * exists, and errors while releasing are logged and still end with the field nulled.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, "释放播放器失败", e);
            }
            mediaPlayer = null;
            isPrepared = false;
            isPlaying = false;
        }
    }

    /**
     * Fits the surface inside the container while keeping the video ratio; e.g. a 1920x1080 video
     * (ratio 1.778) in a 1080x1080 container is wider, so it gets width 1080 and height 607.
     */
    private void adjustVideoAspectRatio() {
        if (videoContainer == null || surfaceView == null ||
                videoWidth == 0 || videoHeight == 0) {
            return;
        }

        int containerWidth = videoContainer.getWidth();
        int containerHeight = videoContainer.getHeight();
        // Container not laid out yet; retry after layout
        if (containerWidth == 0 || containerHeight == 0) {
            // Width or height is 0 before the first layout pass; posting to the view reruns the
            // fit after layout.
            videoContainer.post(() -> adjustVideoAspectRatio());
            return;
        }

        float videoRatio = (float) videoWidth / videoHeight;
        float containerRatio = (float) containerWidth / containerHeight;

        int newWidth, newHeight;
        if (videoRatio > containerRatio) {
            newWidth = containerWidth;
            newHeight = (int) (containerWidth / videoRatio);
        } else {
            newHeight = containerHeight;
            newWidth = (int) (containerHeight * videoRatio);
        }

        // The cast requires the SurfaceView's parent to be a FrameLayout, which is also what makes
        // CENTER gravity apply.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        params.width = newWidth;
        params.height = newHeight;
        params.gravity = android.view.Gravity.CENTER;
        surfaceView.setLayoutParams(params);
    }

    private void seekToPosition(int positionMs) {
        if (isPrepared && mediaPlayer != null) {
            try {
                // SEEK_CLOSEST lands on the requested frame rather than the nearest sync frame, so
                // the preview shows the exact region start.
                mediaPlayer.seekTo(positionMs, MediaPlayer.SEEK_CLOSEST);
            } catch (Exception e) {
                Log.e(TAG, "Seek failed", e);
            }
        }
    }

    private void togglePlay() {
        // Shows a toast and does nothing until the player is prepared, e.g. while metadata is
        // still loading.
        if (!isPrepared || mediaPlayer == null) {
            Toast.makeText(getContext(), "播放器未准备好", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isPlaying) {
            pausePreview();
        } else {
            startPreview();
        }
    }

    private void startPreview() {
        if (mediaPlayer == null || isPlaying || !isPrepared) return;
        try {
            // Within 100 ms of the end, playback restarts from 0 instead of starting and
            // completing at once.
            if (mediaPlayer.getCurrentPosition() >= mediaPlayer.getDuration() - 100) {
                mediaPlayer.seekTo(0);
            }
            mediaPlayer.start();
            isPlaying = true;
            btnPlay.setIconResource(R.drawable.ic_pause);
            btnPlay.setText("暂停");
            // Polling starts only after start succeeds; an exception skips the flag and button
            // changes.
            startProgressUpdate();
        } catch (Exception e) {
            Log.e(TAG, "播放失败", e);
            Toast.makeText(getContext(), "播放失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void pausePreview() {
        // Does nothing unless this class believes playback is running, so onPause and drag starts
        // may call it freely.
        if (mediaPlayer != null && isPlaying) {
            try {
                mediaPlayer.pause();
                isPlaying = false;
                btnPlay.setIconResource(R.drawable.ic_play);
                btnPlay.setText("播放");
                stopProgressUpdate();
            } catch (Exception e) {
                Log.e(TAG, "暂停失败", e);
            }
        }
    }

    private void startProgressUpdate() {
        previewHandler.post(progressUpdateRunnable);
    }

    private void stopProgressUpdate() {
        previewHandler.removeCallbacks(progressUpdateRunnable);
    }

    /**
     * Polls the player every 100 ms to move the seek bar and time label; it stops rescheduling
     * itself as soon as the player is gone, paused or unprepared, or a read throws.
     */
    private Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && isPlaying && isPrepared) {
                try {
                    currentPosition = mediaPlayer.getCurrentPosition();
                    positionSeekBar.setProgress(currentPosition);
                    tvPosition.setText(formatTime(currentPosition));
                    previewHandler.postDelayed(this, 100);
                } catch (Exception e) {
                    Log.e(TAG, "更新进度失败", e);
                }
            }
        }
    };

    /**
     * Reads metadata off the main thread and posts all view updates back to the main looper;
     * duration and the size fields are written on the worker and read only after that post.
     */
    private void loadVideoInfo() {
        showLoading(true);

        new Thread(() -> {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);

                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing duration leaves 0, which the main-thread block below then divides by.
                duration = durationStr != null ? Integer.parseInt(durationStr) : 0;

                String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // Missing width or height fall back to 1920x1080, so the aspect fit and dialog
                // always have nonzero numbers.
                videoWidth = widthStr != null ? Integer.parseInt(widthStr) : 1920;
                videoHeight = heightStr != null ? Integer.parseInt(heightStr) : 1080;

                // Uses the capture frame rate key; when absent the value stays at 30.
                String fpsStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                videoFps = fpsStr != null ? Float.parseFloat(fpsStr) : 30f;

                String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                int rotation = rotationStr != null ? Integer.parseInt(rotationStr) : 0;
                // A stream stored as 1920x1080 with rotation 90 is displayed as 1080x1920, so
                // width and height are swapped before the aspect fit.
                if (rotation == 90 || rotation == 270) {
                    int temp = videoWidth;
                    videoWidth = videoHeight;
                    videoHeight = temp;
                }

                retriever.release();

                new Handler(Looper.getMainLooper()).post(() -> {
                    showLoading(false);
                    tvDuration.setText("总时长: " + formatTime(duration));
                    positionSeekBar.setMax(duration);
                    rangeSlider.setValueTo(100f);

                    // Initial selection is the first 5 seconds, or the whole video if shorter;
                    // e.g. with duration 3000 the end is 3000 and the slider end is 100 percent.
                    int initialEnd = Math.min(5000, duration);
                    float endValue = initialEnd * 100f / duration;
                    rangeSlider.setValues(0f, endValue);
                    regionStart = 0;
                    regionEnd = initialEnd;
                    tvRegionStart.setText(formatTime(regionStart));
                    tvRegionEnd.setText(formatTime(regionEnd));

                    // The flag lets a later surfaceCreated build the player; if the surface is
                    // already up, the player is built right away.
                    shouldInitPlayer = true;
                    if (isSurfaceReady) {
                        initMediaPlayer();
                    }

                    // Buttons become usable only here, after duration and sizes are known.
                    btnPlay.setEnabled(true);
                    btnSave.setEnabled(true);
                    btnAddRegion.setEnabled(true);
                    btnClearRegions.setEnabled(true);
                });

            } catch (Exception e) {
                // Any metadata failure, including parse errors, hides the loading view and shows
                // the message; the buttons stay in their initial state.
                new Handler(Looper.getMainLooper()).post(() -> {
                    showLoading(false);
                    Toast.makeText(getContext(), "加载视频信息失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void addRegion() {
        // The range must be longer than 100 ms; e.g. 1000 to 1100 is rejected while 1000 to 1101
        // is accepted.
        if (regionStart >= regionEnd - 100) {
            Toast.makeText(getContext(), "结束时间必须大于开始时间至少100毫秒", Toast.LENGTH_SHORT).show();
            return;
        }

        // The three tests catch a start inside, an end inside, or a range that covers an existing
        // one; touching ranges pass, e.g. with 2000 to 5000 stored, 5000 to 7000 is accepted.
        for (SpeedRegion r : regions) {
            if ((regionStart >= r.startMs && regionStart < r.endMs) ||
                    (regionEnd > r.startMs && regionEnd <= r.endMs) ||
                    (regionStart <= r.startMs && regionEnd >= r.endMs)) {
                Toast.makeText(getContext(), "区域重叠，请调整时间范围", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The region takes the speed from the speed slider at this moment; moving the slider later
        // does not change it.
        SpeedRegion region = new SpeedRegion(regionStart, regionEnd, speed);
        regions.add(region);
        updateRegionViews();

        // Suggest the next range after the added one, or wrap to the start
        int newStart, newEnd;
        // With duration 60000 and an added end of 10000, the next suggestion is 10500 to 13000;
        // when fewer than 3 seconds remain it wraps to 0 to 3000, which addRegion will reject if
        // that overlaps.
        if (regionEnd + 3000 <= duration) {
            newStart = regionEnd + 500;
            newEnd = Math.min(regionEnd + 3000, duration);
        } else {
            newStart = 0;
            newEnd = Math.min(3000, duration);
        }

        regionStart = newStart;
        regionEnd = newEnd;
        // Converts back to percents because the slider stores values from 0 to 100.
        float startPercent = regionStart * 100f / duration;
        float endPercent = regionEnd * 100f / duration;
        rangeSlider.setValues(startPercent, endPercent);
        tvRegionStart.setText(formatTime(regionStart));
        tvRegionEnd.setText(formatTime(regionEnd));
    }

    /**
     * Rebuilds every row from scratch on each change and hides the container when the list is
     * empty, so it is the single place the list is rendered.
     */
    private void updateRegionViews() {
        regionContainer.removeAllViews();
        if (regions.isEmpty()) {
            regionContainer.setVisibility(View.GONE);
            return;
        }

        regionContainer.setVisibility(View.VISIBLE);

        // The header shows the current count of regions.
        TextView title = new TextView(getContext());
        title.setText("已选区域 (" + regions.size() + "个)");
        title.setTextSize(12);
        title.setTextColor(getResources().getColor(android.R.color.darker_gray));
        title.setPadding(0, 8, 0, 8);
        regionContainer.addView(title);

        for (int i = 0; i < regions.size(); i++) {
            SpeedRegion region = regions.get(i);

            LinearLayout regionItem = new LinearLayout(getContext());
            regionItem.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            regionItem.setOrientation(LinearLayout.VERTICAL);
            regionItem.setPadding(16, 12, 16, 12);
            regionItem.setBackgroundColor(getResources().getColor(android.R.color.white));

            LinearLayout row1 = new LinearLayout(getContext());
            row1.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            row1.setOrientation(LinearLayout.HORIZONTAL);

            TextView tvRange = new TextView(getContext());
            LinearLayout.LayoutParams rangeParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rangeParams.weight = 1;
            tvRange.setLayoutParams(rangeParams);
            tvRange.setText(String.format(Locale.getDefault(), "区域%d: %s",
                    i + 1, region.getFormattedRange()));
            tvRange.setTextSize(14);
            tvRange.setTextColor(getResources().getColor(android.R.color.black));

            ImageButton btnDelete = new ImageButton(getContext());
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                    dpToPx(36), dpToPx(36));
            btnDelete.setLayoutParams(deleteParams);
            btnDelete.setImageResource(R.drawable.ic_delete_24);
            btnDelete.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            btnDelete.setColorFilter(getResources().getColor(android.R.color.black));
            // Removal matches this exact object, since SpeedRegion keeps identity equality; the
            // rebuild renumbers the remaining rows.
            btnDelete.setOnClickListener(v -> {
                regions.remove(region);
                updateRegionViews();
            });

            row1.addView(tvRange);
            row1.addView(btnDelete);

            LinearLayout row2 = new LinearLayout(getContext());
            row2.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            row2.setOrientation(LinearLayout.HORIZONTAL);
            row2.setPadding(0, 8, 0, 0);

            TextView tvSpeed = new TextView(getContext());
            LinearLayout.LayoutParams speedParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            speedParams.weight = 1;
            tvSpeed.setLayoutParams(speedParams);
            tvSpeed.setText(String.format(Locale.getDefault(), "速度: %.3fx", region.speed));
            tvSpeed.setTextSize(12);
            tvSpeed.setTextColor(getResources().getColor(android.R.color.darker_gray));

            row2.addView(tvSpeed);

            regionItem.addView(row1);
            regionItem.addView(row2);

            regionContainer.addView(regionItem);

            // Dividers go between items only, never after the last one.
            if (i < regions.size() - 1) {
                View divider = new View(getContext());
                divider.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                regionContainer.addView(divider);
            }
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 36 dp at density 2.75 gives 99 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    private void showSaveDialog() {
        // The name field is prefilled with a timestamped default that the user may edit before
        // confirming.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_name_input, null);
        TextInputEditText etName = dialogView.findViewById(R.id.etFileName);
        etName.setText(generateDefaultName());

        StringBuilder message = new StringBuilder();

        // The summary lists either the single speed or each enabled region; regions are numbered
        // by list position, so a skipped disabled entry leaves a gap in the numbers.
        if (regions.isEmpty()) {
            message.append("整段视频变速\n");
            message.append(String.format("速度: %.3fx\n", speed));
        } else {
            message.append("区域变速 (").append(regions.size()).append("个区域)\n");
            for (int i = 0; i < regions.size(); i++) {
                SpeedRegion r = regions.get(i);
                if (r.enabled) {
                    message.append(String.format(Locale.getDefault(),
                            "区域%d: %s-%s (速度%.3fx)\n",
                            i + 1,
                            formatTime(r.startMs),
                            formatTime(r.endMs),
                            r.speed));
                }
            }
            message.append("其他区域: 1.000x (原速)");
        }

        // Resolution and frame rate come from loadVideoInfo and are informational; the encode
        // commands do not set them.
        message.append("\n分辨率: ").append(videoWidth).append("x").append(videoHeight);
        message.append("\n帧率: ").append(videoFps).append("fps");

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("确认视频变速")
                .setMessage(message.toString())
                .setView(dialogView)
                .setPositiveButton("开始处理", (dialog, which) -> {
                    // A blank name is replaced by a newly generated default, so its timestamp is
                    // taken at confirm time.
                    String name = etName.getText().toString().trim();
                    if (name.isEmpty()) {
                        name = generateDefaultName();
                    }
                    startSpeedProcess(name);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Builds base name, a fixed label and a yyyyMMdd_HHmmss timestamp, keeping the original
     * extension; e.g. clip.mov becomes clip, label and timestamp joined by underscores, ending in
     * .mov.
     */
    private String generateDefaultName() {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        File originalFile = new File(videoPath);
        String originalName = originalFile.getName();
        int dotIndex = originalName.lastIndexOf(".");
        // Requiring dotIndex above 0 means a name with no dot, or a leading dot only, keeps the
        // whole name and gets .mp4.
        String nameWithoutExt = dotIndex > 0 ? originalName.substring(0, dotIndex) : originalName;
        String extension = dotIndex > 0 ? originalName.substring(dotIndex) : ".mp4";
        return nameWithoutExt + "_变速_" + timestamp + extension;
    }

    // Splits the factor into a chain of atempo stages that each stay within the safe range
    private String buildSafeAtempoFilter(float targetSpeed) {
        // Factor 1.0 yields an empty string, which callers replace with anull or a plain atrim.
        if (Math.abs(targetSpeed - 1.0f) < 0.0001f) {
            return "";
        }

        // A factor within [0.5, 2.0] needs a single stage, e.g. 1.5 gives atempo=1.500.
        if (targetSpeed >= MIN_SAFE_SPEED && targetSpeed <= MAX_SAFE_SPEED) {
            return String.format(Locale.US, "atempo=%.3f", targetSpeed);
        }

        // Divides the factor by the bound until the rest fits; e.g. 3.0 gives 2.0 then 1.5, 4.0
        // gives 2.0 and 2.0, and 0.3 gives 0.5 and 0.6. The stages multiply back to the target up
        // to three-decimal rounding.
        List<Float> tempos = new ArrayList<>();
        float remaining = targetSpeed;

        while (remaining < MIN_SAFE_SPEED) {
            tempos.add(MIN_SAFE_SPEED);
            remaining = remaining / MIN_SAFE_SPEED;
        }

        while (remaining > MAX_SAFE_SPEED) {
            tempos.add(MAX_SAFE_SPEED);
            remaining = remaining / MAX_SAFE_SPEED;
        }

        // A rest of 1.0 would add a stage that changes nothing, so it is left out.
        if (Math.abs(remaining - 1.0f) > 0.0001f) {
            tempos.add(remaining);
        }

        // Stages joined by commas run in series on the same audio stream.
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < tempos.size(); i++) {
            if (i > 0) filter.append(",");
            filter.append(String.format(Locale.US, "atempo=%.3f", tempos.get(i)));
        }

        return filter.toString();
    }

    private void startSpeedProcess(String outputName) {
        // Playback is paused so the preview is not running while the encode works.
        pausePreview();
        showProgressDialog("正在处理视频变速...");
        // The application context is captured on the main thread because the worker uses it after
        // this point, when requireContext could throw if the fragment is detached.
        final Context appContext = requireContext().getApplicationContext();

        // A single-thread executor runs the whole job; regions, speed and videoPath are read from
        // that thread while the dialog blocks further edits.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                File outputDir = new File(GetProjectCatalogue.getProjectDirectory());
                if (!outputDir.exists()) {
                    if (!outputDir.mkdirs()) {
                        appendLog("错误：无法创建输出目录");
                        onProcessFailed();
                        return;
                    }
                }

                // The chosen name is used as-is inside the project directory; the -y flag in both
                // commands overwrites an existing file of that name.
                String outputPath = new File(outputDir, outputName).getAbsolutePath();
                String ffmpegCommand;

                // No regions means the whole video is sped up by the slider value; otherwise the
                // segmented graph is built.
                if (regions.isEmpty()) {
                    ffmpegCommand = buildWholeVideoCommand(outputPath);
                } else {
                    ffmpegCommand = buildRegionsCommand(outputPath);
                }

                appendLog("执行命令: " + ffmpegCommand);

                // FFmpegKit.execute blocks this worker until encoding ends and returns the
                // finished session.
                FFmpegSession session = FFmpegKit.execute(ffmpegCommand);
                boolean success = ReturnCode.isSuccess(session.getReturnCode());

                File outputFile = new File(outputPath);

                // Success needs both a successful return code and a non-empty output file.
                if (success && outputFile.exists() && outputFile.length() > 0) {
                    appendLog("处理成功，文件大小: " + outputFile.length() + " bytes");
                    // Hands the output to ZeroKBFileHandler with a listener that copies each
                    // callback's outcome into the log before the success steps run.
                    ZeroKBFileHandler.checkAndDeleteZeroKBFile(appContext, outputFile,
                            new ZeroKBFileHandler.ZeroKBFileListener() {
                                @Override
                                public void onValidFile(File file) {
                                    appendLog("文件验证通过");
                                }

                                @Override
                                public void onFileNotExists(File file) {
                                    appendLog("文件不存在");
                                }

                                @Override
                                public void onZeroKBFileDeleted(File file, boolean deleted, String message) {
                                    appendLog(message);
                                }

                                @Override
                                public void onBatchComplete(int total, int deleted, int valid) {
                                }
                            });

                    Notice.notifyNewVideo(appContext, outputFile);
                    onProcessSuccess(outputPath);
                } else {
                    // On failure the same check runs on the output path, but only the deletion
                    // message is logged.
                    ZeroKBFileHandler.checkAndDeleteZeroKBFile(appContext, outputFile,
                            new ZeroKBFileHandler.ZeroKBFileListener() {
                                @Override
                                public void onValidFile(File file) {
                                }

                                @Override
                                public void onFileNotExists(File file) {
                                }

                                @Override
                                public void onZeroKBFileDeleted(File file, boolean deleted, String message) {
                                    appendLog(message);
                                }

                                @Override
                                public void onBatchComplete(int total, int deleted, int valid) {
                                }
                            });

                    // FFmpeg's own output is appended as the failure reason, with a fixed fallback
                    // text when none is available.
                    String errorOutput = session.getOutput() != null ? session.getOutput() : "未知错误";
                    appendLog("处理失败: " + errorOutput);
                    onProcessFailed();
                }

            } catch (Exception e) {
                appendLog("处理异常: " + e.getMessage());
                onProcessFailed();
            }
        });
    }

    /**
     * Speeds the whole video: setpts scales timestamps by 1/speed, e.g. speed 2 gives 0.500000*PTS
     * and half the length, while audio uses the atempo chain from buildSafeAtempoFilter.
     */
    private String buildWholeVideoCommand(String outputPath) {
        String videoFilter = String.format(Locale.US, "setpts=%.6f*PTS", 1.0f / speed);
        String audioFilter = buildSafeAtempoFilter(speed);

        StringBuilder command = new StringBuilder();
        command.append("-y ");

        // Paths are wrapped in double quotes so FFmpegKit's argument splitting keeps paths with
        // spaces as one argument.
        command.append("-i \"").append(videoPath).append("\" ");

        command.append("-filter_complex \"");
        command.append("[0:v]").append(videoFilter).append("[v];");

        // At 1.0x the audio goes through anull so the [a] label still exists for the -map below.
        if (!TextUtils.isEmpty(audioFilter)) {
            command.append("[0:a]").append(audioFilter).append("[a]");
        } else {
            command.append("[0:a]anull[a]");
        }

        command.append("\" ");

        command.append("-map \"[v]\" -map \"[a]\" ");
        // Video is re-encoded with libx264 at CRF 23 and audio with AAC at 128 kbit/s; +faststart
        // moves the index to the file start for progressive playback.
        command.append("-c:v libx264 -preset fast -crf 23 ");
        command.append("-c:a aac -b:a 128k ");
        command.append("-movflags +faststart ");
        command.append("\"").append(outputPath).append("\"");

        return command.toString();
    }

    /**
     * One piece of the output timeline in source milliseconds; isSpeedChanged marks user regions,
     * false marks filler played at 1.0x.
     */
    private static class Segment {
        int startMs, endMs;
        float speed;
        boolean isSpeedChanged;

        Segment(int start, int end, float spd, boolean changed) {
            this.startMs = start;
            this.endMs = end;
            this.speed = spd;
            this.isSpeedChanged = changed;
        }
    }

    /**
     * Splits the timeline into sorted user regions plus 1.0x filler, trims each piece from the
     * single input, retimes it, and concatenates them all back in order.
     */
    private String buildRegionsCommand(String outputPath) {
        List<SpeedRegion> enabledRegions = new ArrayList<>();
        for (SpeedRegion r : regions) {
            // Only enabled, non-empty regions take part.
            if (r.enabled && r.endMs > r.startMs) {
                enabledRegions.add(r);
            }
        }

        // When none remain, the result is the whole-video command at the slider's current speed
        // rather than an unchanged copy.
        if (enabledRegions.isEmpty()) {
            return buildWholeVideoCommand(outputPath);
        }

        // Sorting by start lets the loop below walk forward in time with a single cursor.
        Collections.sort(enabledRegions, new Comparator<SpeedRegion>() {
            @Override
            public int compare(SpeedRegion r1, SpeedRegion r2) {
                return Integer.compare(r1.startMs, r2.startMs);
            }
        });

        // Fill gaps between regions with unchanged-speed segments
        List<Segment> segments = new ArrayList<>();
        int currentPos = 0;

        for (int i = 0; i < enabledRegions.size(); i++) {
            SpeedRegion r = enabledRegions.get(i);

            // Gaps of 100 ms or less get no filler and are cut from the output; e.g. one region
            // ending at 5000 and the next starting at 5080 drops those 80 ms.
            if (r.startMs > currentPos + 100) {
                segments.add(new Segment(currentPos, r.startMs, 1.0f, false));
            }

            segments.add(new Segment(r.startMs, r.endMs, r.speed, true));
            // The cursor moves to the region end, so the next gap is measured from there.
            currentPos = r.endMs;
        }

        // A tail of 100 ms or less is dropped too; e.g. with duration 20000 and the last region
        // ending at 19950, nothing is appended.
        if (currentPos < duration - 100) {
            segments.add(new Segment(currentPos, duration, 1.0f, false));
        }

        StringBuilder filterComplex = new StringBuilder();

        // Example: duration 20000 and one region 5000 to 10000 at 2.0 give segments 0-5000,
        // 5000-10000 and 10000-20000, and an output of 5 + 2.5 + 10 = 17.5 seconds.
        for (int i = 0; i < segments.size(); i++) {
            Segment seg = segments.get(i);
            String startSec = TIME_FORMAT_6DEC.format(seg.startMs / 1000.0);
            String endSec = TIME_FORMAT_6DEC.format(seg.endMs / 1000.0);

            String videoOutput = "v" + i;
            String audioOutput = "a" + i;

            // Each piece is trimmed, its timestamps reset to zero with PTS-STARTPTS so concat can
            // join it, and sped pieces are then scaled; the region above yields
            // trim=start=5.000000:end=10.000000,setpts=PTS-STARTPTS,setpts=0.500000*PTS[v1].
            if (seg.isSpeedChanged) {
                filterComplex.append(String.format(Locale.US,
                        "[0:v]trim=start=%s:end=%s,setpts=PTS-STARTPTS,setpts=%.6f*PTS[%s];",
                        startSec,
                        endSec,
                        1.0f / seg.speed,
                        videoOutput));
            } else {
                filterComplex.append(String.format(Locale.US,
                        "[0:v]trim=start=%s:end=%s,setpts=PTS-STARTPTS[%s];",
                        startSec,
                        endSec,
                        videoOutput));
            }

            // Audio gets the atempo chain only for a changed segment whose speed differs from 1.0;
            // a region added at exactly 1.0x is trimmed like filler.
            if (seg.isSpeedChanged && Math.abs(seg.speed - 1.0f) > 0.0001f) {
                String audioFilter = buildSafeAtempoFilter(seg.speed);
                if (!TextUtils.isEmpty(audioFilter)) {
                    filterComplex.append(String.format(Locale.US,
                            "[0:a]atrim=start=%s:end=%s,asetpts=PTS-STARTPTS,%s[%s];",
                            startSec,
                            endSec,
                            audioFilter,
                            audioOutput));
                } else {
                    filterComplex.append(String.format(Locale.US,
                            "[0:a]atrim=start=%s:end=%s,asetpts=PTS-STARTPTS[%s];",
                            startSec,
                            endSec,
                            audioOutput));
                }
            } else {
                filterComplex.append(String.format(Locale.US,
                        "[0:a]atrim=start=%s:end=%s,asetpts=PTS-STARTPTS[%s];",
                        startSec,
                        endSec,
                        audioOutput));
            }
        }

        // concat expects the inputs of each segment together: [v0][a0][v1][a1]...
        StringBuilder concatInputs = new StringBuilder();

        // Each segment contributes its video label then its audio label, in timeline order.
        for (int i = 0; i < segments.size(); i++) {
            concatInputs.append("[v").append(i).append("][a").append(i).append("]");
        }

        // n is the segment count, with one video and one audio stream per segment, producing the
        // [outv] and [outa] labels mapped below.
        filterComplex.append(concatInputs)
                .append("concat=n=")
                .append(segments.size())
                .append(":v=1:a=1[outv][outa]");

        StringBuilder command = new StringBuilder();
        command.append("-y ");
        command.append("-i \"").append(videoPath).append("\" ");

        command.append("-filter_complex \"").append(filterComplex).append("\" ");

        command.append("-map \"[outv]\" -map \"[outa]\" ");

        command.append("-c:v libx264 -preset fast -crf 23 ");
        command.append("-c:a aac -b:a 128k ");
        command.append("-movflags +faststart ");
        command.append("\"").append(outputPath).append("\"");

        // Logged from the worker thread; appendLog posts the text to the main thread.
        appendLog("分段数: " + segments.size());
        Log.d(TAG, "FFmpeg命令: " + command.toString());

        return command.toString();
    }

    private void onProcessSuccess(String outputPath) {
        // Posted to the main thread; if the dialog is not showing, nothing happens and the
        // callback is not invoked.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setTitle("处理完成");
                progressDialog.setCancelable(true);

                // The positive button was hidden when the dialog appeared; here it is revealed and
                // given the handler that dismisses the dialog, reports the path and pops this
                // fragment off the back stack.
                Button positive = progressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positive != null) {
                    positive.setVisibility(View.VISIBLE);
                    positive.setText("确定");
                    positive.setOnClickListener(v -> {
                        progressDialog.dismiss();
                        if (callback != null) {
                            ArrayList<String> paths = new ArrayList<>();
                            paths.add(outputPath);
                            callback.onSpeedComplete(paths);
                        }
                        requireActivity().getSupportFragmentManager().popBackStack();
                    });
                }
            }
        });
    }

    private void onProcessFailed() {
        // Dismisses the dialog and shows a toast on the main thread, skipping the toast when the
        // fragment no longer has a context.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (getContext() == null) return;
            Toast.makeText(getContext(), "视频变速处理失败", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Builds a dialog whose body is a selectable log TextView inside a ScrollView, followed by a
     * 60 dp spacer; it cannot be cancelled by back or outside touches until success enables it.
     */
    private void showProgressDialog(String title) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        progressTvLog = new TextView(requireContext());
        progressTvLog.setTextIsSelectable(true);
        progressTvLog.setPadding(48, 32, 48, 32);
        progressTvLog.setTextSize(14);

        progressScroll = new ScrollView(requireContext());
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The scroll area height is fixed at 500 dp scaled by screen density.
        int maxHeight = (int) (500 * getResources().getDisplayMetrics().density);
        scrollParams.height = maxHeight;
        progressScroll.setLayoutParams(scrollParams);
        progressScroll.addView(progressTvLog);

        layout.addView(progressScroll);

        View spacer = new View(requireContext());
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (60 * getResources().getDisplayMetrics().density));
        spacer.setLayoutParams(spacerParams);
        layout.addView(spacer);

        progressDialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton("请稍候", null)
                .create();

        progressDialog.setCanceledOnTouchOutside(false);

        // Button stays hidden until processing succeeds
        progressDialog.setOnShowListener(dialog -> {
            // getButton returns a button only once the dialog is showing, so hiding happens in the
            // show listener.
            Button positive = progressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setVisibility(View.GONE);
            }
        });

        progressDialog.show();
    }

    /**
     * Callable from any thread because the update is posted to the main looper; before the first
     * progress dialog exists, messages are dropped.
     */
    private void appendLog(String text) {
        if (progressTvLog == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            progressTvLog.append(text + "\n");
            if (progressScroll != null) {
                // Scrolling is posted after the append so it runs after layout includes the new
                // line.
                progressScroll.post(() -> progressScroll.fullScroll(View.FOCUS_DOWN));
            }
        });
    }

    private void showLoading(boolean show) {
        // Does nothing once the view is gone, e.g. when a metadata post arrives after the view was
        // destroyed.
        if (getView() == null) return;
        View loadingLayout = getView().findViewById(R.id.loadingLayout);
        if (loadingLayout != null) {
            loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (contentLayout != null) {
            contentLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Same mm:ss.mmm format as SpreadRegion's static helper, e.g. 61500 ms gives 01:01.500.
     */
    private String formatTime(int milliseconds) {
        if (milliseconds < 0) return "00:00.000";
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        int ms = milliseconds % 1000;
        return String.format(Locale.getDefault(), "%02d:%02d.%03d", minutes, seconds, ms);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the fragment leaves the foreground; the player itself stays
        // prepared.
        pausePreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling is removed before the player is released so the runnable cannot fire against a
        // released player.
        stopProgressUpdate();
        releaseMediaPlayer();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
