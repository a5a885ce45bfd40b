/*
 * Loads one audio file passed in as an argument and shows its current sample rate and bit depth,
 * read with FFprobe on a background thread. It previews the file with a MediaPlayer and a waveform
 * view, then converts it with FFmpeg to a chosen format, sample rate and bit depth. The format
 * spinner picks option lists for the other two spinners from static tables, and spinner callbacks
 * write the selected fields that the conversion worker reads. Playback state (player, isPlaying,
 * startPosition) is shared by the buttons, the seek bar and a 50 ms update runnable on the
 * main-thread handler. On success the output path goes to Notice and the listener and the screen
 * is left; on failure the FFmpeg log is shown.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.StreamInformation;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.AudioWaveformView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResampleFragment extends Fragment {
    private static final String TAG = "ResampleFragment";
    private static final String ARG_FILE = "file";

    /**
     * Keyed by lower-case format name, values are sample rates as strings; the first entry of each
     * list becomes the default after a format change. Keys must match the lower-cased items of
     * R.array.audio_formats, since a missing key leaves both option spinners empty.
     */
    private static final Map<String, List<String>> FORMAT_TO_SAMPLE_RATE = new HashMap<>();
    private static final Map<String, List<String>> FORMAT_TO_BIT_DEPTH = new HashMap<>();

    static {
        // AMR
        FORMAT_TO_SAMPLE_RATE.put("amr", Arrays.asList("8000"));
        FORMAT_TO_BIT_DEPTH.put("amr", Arrays.asList("16"));

        // mp3
        FORMAT_TO_SAMPLE_RATE.put("mp3", Arrays.asList("8000", "11025", "12000", "16000", "22050", "24000", "32000", "44100", "48000"));
        FORMAT_TO_BIT_DEPTH.put("mp3", Arrays.asList("16"));

        // AAC / M4A
        FORMAT_TO_SAMPLE_RATE.put("aac", Arrays.asList("8000", "11025", "12000", "16000", "22050", "24000", "32000", "44100", "48000", "64000", "88200", "96000"));
        // m4a shares the very same list object as aac, so both offer identical rates up to 96000
        // Hz.
        FORMAT_TO_SAMPLE_RATE.put("m4a", FORMAT_TO_SAMPLE_RATE.get("aac"));
        FORMAT_TO_BIT_DEPTH.put("aac", Arrays.asList("16"));
        FORMAT_TO_BIT_DEPTH.put("m4a", FORMAT_TO_BIT_DEPTH.get("aac"));

        // Ogg Vorbis
        FORMAT_TO_SAMPLE_RATE.put("ogg", Arrays.asList("8000", "11025", "16000", "22050", "32000", "44100", "48000"));
        FORMAT_TO_BIT_DEPTH.put("ogg", Arrays.asList("16"));

        // flac/wav
        FORMAT_TO_SAMPLE_RATE.put("flac", Arrays.asList("8000", "11025", "16000", "22050", "32000", "44100", "48000", "64000", "88200", "96000", "176400", "192000"));
        FORMAT_TO_BIT_DEPTH.put("flac", Arrays.asList("8", "16", "24", "32"));

        // wav reuses flac's lists, so it offers 8, 16, 24 and 32 bit and rates up to 192000 Hz.
        FORMAT_TO_SAMPLE_RATE.put("wav", FORMAT_TO_SAMPLE_RATE.get("flac"));
        FORMAT_TO_BIT_DEPTH.put("wav", FORMAT_TO_BIT_DEPTH.get("flac"));

        // WMA
        FORMAT_TO_SAMPLE_RATE.put("wma", Arrays.asList("8000", "11025", "16000", "22050", "32000", "44100", "48000"));
        FORMAT_TO_BIT_DEPTH.put("wma", Arrays.asList("16"));
    }

    /**
     * Output folder for converted files; startResample creates it when it does not exist yet.
     */
    private String getProjectDir() {
        return GetProjectCatalogue.getProjectDirectory();
    }

    // UI
    private AudioWaveformView waveformView;
    private SeekBar positionSeekBar;
    private TextView tvDuration, tvFileName, tvPosition, tvCurrentSampleRate, tvCurrentBitDepth;
    private MaterialButton btnPlay, btnSave;
    private LinearLayout progressLayout;
    private Spinner spSampleRate, spBitDepth, spOutputFormat;

    // 参数与播放
    private File file;
    private MediaPlayer mediaPlayer;
    /**
     * Bound to the main looper so worker threads post all view updates through it; onDestroy
     * clears every pending message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept separately from the player; it guards play and pause and keeps the updatePlayback loop
     * alive only while true.
     */
    private boolean isPlaying = false;
    /**
     * Length in milliseconds, written by the loader thread before it posts the UI work that reads
     * it.
     */
    private int duration = 0;
    /**
     * These three defaults are overwritten by refreshSpinnersByFormat and by the spinner callbacks
     * before any conversion can start.
     */
    private String selectedSampleRate = "44100";
    private String selectedBitDepth = "16";
    private String selectedFormat = "wav";
    /**
     * Set only when the user drags the seek bar; every press of play seeks here first, so resuming
     * after a pause starts from the last dragged position rather than where playback stopped.
     */
    private int startPosition = 0;
    private OnResampleSuccessListener listener;

    public interface OnResampleSuccessListener {
        void onResampleSuccess(String path);
    }

    /**
     * Stores the file as a Serializable argument so it survives fragment recreation; onCreate
     * reads it back.
     */
    public static ResampleFragment newInstance(File file) {
        ResampleFragment fragment = new ResampleFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILE, file);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnResampleSuccessListener(OnResampleSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments file stays null and loadAudioAsync stops with a toast.
            file = (File) getArguments().getSerializable(ARG_FILE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resample, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound before loading starts because the loader's posted callbacks write to
        // them.
        initViews(view);
        loadAudioAsync();
    }

    private void initViews(@NonNull View view) {
        waveformView = view.findViewById(R.id.waveformView);
        positionSeekBar = view.findViewById(R.id.positionSeekBar);
        tvDuration = view.findViewById(R.id.tvDuration);
        tvFileName = view.findViewById(R.id.tvFileName);
        tvPosition = view.findViewById(R.id.tvPosition);
        tvCurrentSampleRate = view.findViewById(R.id.tvCurrentSampleRate);
        tvCurrentBitDepth = view.findViewById(R.id.tvCurrentBitDepth);
        btnPlay = view.findViewById(R.id.btnPlay);
        btnSave = view.findViewById(R.id.btnSave);
        progressLayout = view.findViewById(R.id.progressLayout);
        spSampleRate = view.findViewById(R.id.spSampleRate);
        spBitDepth = view.findViewById(R.id.spBitDepth);
        spOutputFormat = view.findViewById(R.id.spOutputFormat);

        if (file != null) {
            String fileName = file.getName();
            // Long names are cut to 37 characters plus "...", 40 in total; a 50-character name
            // keeps only its first 37.
            if (fileName.length() > 40)
                fileName = fileName.substring(0,37)+"...";
            tvFileName.setText(fileName);
        }

        //初始化输出格式Spinner
        ArrayAdapter<CharSequence> fmtAdapter = ArrayAdapter.createFromResource(requireContext(),
                R.array.audio_formats, android.R.layout.simple_spinner_item);
        fmtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A Spinner reports its initial selection once laid out, so selectedFormat becomes the
        // first array item and the option lists are rebuilt for it.
        spOutputFormat.setAdapter(fmtAdapter);
        spOutputFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Lower-casing with Locale.US turns "WAV" into the "wav" key whatever the device
                // locale is.
                selectedFormat = parent.getItemAtPosition(position).toString().toLowerCase(Locale.US);
                // Installing new adapters resets the sample-rate and bit-depth selections to their
                // first entries.
                refreshSpinnersByFormat();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        spSampleRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedSampleRate = parent.getItemAtPosition(pos).toString();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        spBitDepth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedBitDepth = parent.getItemAtPosition(pos).toString();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set by updatePlayback arrives with fromUser false, so only real drags
                // change the start point and playback never seeks against itself.
                if (fromUser) {
                    startPosition = progress;
                    tvPosition.setText(formatTime(startPosition));
                    // While paused the drag is only remembered; playAudio applies it on the next
                    // start.
                    if (isPlaying && mediaPlayer != null) {
                        mediaPlayer.seekTo(startPosition);
                    }
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        btnPlay.setOnClickListener(v -> togglePlay());
        btnSave.setOnClickListener(v -> showSaveDialog());
        // Fills the two option spinners for the default "wav" before the format spinner reports
        // its first selection.
        refreshSpinnersByFormat();
    }

    //重置采样率和位深选项列表
    private void refreshSpinnersByFormat() {
        // A format absent from the tables gives null here, which the adapters below replace with
        // empty lists.
        List<String> sampleRates = FORMAT_TO_SAMPLE_RATE.get(selectedFormat);
        List<String> bitDepths = FORMAT_TO_BIT_DEPTH.get(selectedFormat);
        //采样率
        ArrayAdapter<String> srAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item,
                sampleRates != null ? sampleRates : new ArrayList<>());
        srAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSampleRate.setAdapter(srAdapter);
        //位深
        ArrayAdapter<String> bdAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item,
                bitDepths != null ? bitDepths : new ArrayList<>());
        bdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBitDepth.setAdapter(bdAdapter);
        //默认选中第一项
        if (sampleRates != null && !sampleRates.isEmpty()) {
            selectedSampleRate = sampleRates.get(0);
        }
        if (bitDepths != null && !bitDepths.isEmpty()) {
            selectedBitDepth = bitDepths.get(0);
        }
    }

    private void loadAudioAsync() {
        // Nothing is probed and no player is created, so playback and saving stay unavailable.
        if (file == null || !file.exists()) {
            Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        // Content stays hidden until both the probe and the duration read have finished.
        showLoading(true);

        //ffprobe解析原始采样率和比特
        new Thread(() -> {
            // Fallback values shown when probing fails or reports nothing usable.
            String sampleRate = "44100";
            String bitDepth = "16";
            try {
                MediaInformationSession probeSession = FFprobeKit.getMediaInformation(file.getAbsolutePath());
                if (probeSession != null) {
                    MediaInformation info = probeSession.getMediaInformation();
                    List<StreamInformation> streams = info.getStreams();
                    // Only the first audio stream is used; the break stops at it.
                    for (StreamInformation stream : streams) {
                        if ("audio".equalsIgnoreCase(stream.getType())) {
                            sampleRate = String.valueOf(stream.getSampleRate());
                            // PCM reports bits_per_sample, FLAC bits_per_raw_sample; lossy streams report 0
                            String br = stream.getStringProperty("bits_per_raw_sample");
                            if (TextUtils.isEmpty(br)) br = stream.getStringProperty("bits_per_sample");
                            if (!TextUtils.isEmpty(br)) {
                                try {
                                    long bits = Long.parseLong(br);
                                    // Values of 0 or less keep the default of 16; a FLAC stream
                                    // reporting "24" shows as 24 bit.
                                    if (bits > 0) bitDepth = String.valueOf(bits);
                                } catch (NumberFormatException ignored) {}
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any probe failure, including a missing stream list, leaves the fallback values
                // in place.
                Log.w(TAG, "FFprobe 解析失败，使用默认值", e);
            }

            //加载 duration 等
            try {
                // A throwaway player is prepared synchronously on this background thread only to
                // read the length in milliseconds, then released so only the preview player
                // remains.
                MediaPlayer temp = new MediaPlayer();
                temp.setDataSource(file.getAbsolutePath());
                temp.prepare();
                duration = temp.getDuration();
                temp.release();

                // Effectively final copies are needed to use these values in the posted lambda.
                String finalSampleRate = sampleRate;
                String finalBitDepth = bitDepth;
                // All view work runs on the main thread; the preview player is created here, after
                // the duration is known.
                handler.post(() -> {
                    showLoading(false);
                    tvCurrentSampleRate.setText("采样率: " + finalSampleRate + " Hz");
                    tvCurrentBitDepth.setText("位深: " + finalBitDepth + " bit");
                    setupWaveform();
                    setupMediaPlayer();
                    tvDuration.setText("总时长: " + formatTime(duration));
                    // The seek bar range equals the length in milliseconds, so its progress is
                    // directly a playback position.
                    positionSeekBar.setMax(duration);
                });

            } catch (Exception e) {
                // If the file cannot be prepared no preview player is set up, so its prepared
                // listener that enables the buttons never runs.
                handler.post(() -> {
                    showLoading(false);
                    Toast.makeText(getContext(), "音频加载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * The whole file is converted, so the waveform shows no selection range.
     */
    private void setupWaveform() {
        if (waveformView != null && file != null) {
            waveformView.setAudioFile(file);
            waveformView.setDuration(duration);
            waveformView.setShowSelection(false);
        }
    }

    private void setupMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            // Buttons are enabled only once the asynchronous prepare completes, so start is never
            // called on an unprepared player.
            mediaPlayer.setOnPreparedListener(mp -> {
                btnPlay.setEnabled(true);
                btnSave.setEnabled(true);
            });
            // Ends the update loop and resets the button; startPosition is untouched, so the next
            // play starts from the last dragged point or from zero.
            mediaPlayer.setOnCompletionListener(mp -> {
                isPlaying = false;
                btnPlay.setIconResource(R.drawable.ic_play);
                btnPlay.setText("播放");
                handler.removeCallbacks(updatePlayback);
            });
            // Preparing asynchronously keeps the main thread free; both listeners must be set
            // before this call to catch the events.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Toast.makeText(getContext(), "播放器初始化失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reschedules itself every 50 ms, about 20 updates a second, while isPlaying is true, and
     * stops when it turns false or the player throws.
     */
    private final Runnable updatePlayback = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && isPlaying) {
                try {
                    int currentPos = mediaPlayer.getCurrentPosition();
                    if (waveformView != null) {
                        waveformView.setPlaybackPosition(currentPos);
                    }
                    positionSeekBar.setProgress(currentPos);
                    tvPosition.setText(formatTime(currentPos));
                    handler.postDelayed(this, 50);
                } catch (Exception e) {
                    handler.removeCallbacks(this);
                }
            }
        }
    };

    private void togglePlay() {
        if (isPlaying) pauseAudio();
        else playAudio();
    }

    private void playAudio() {
        if (mediaPlayer != null && !isPlaying) {
            try {
                // Seeking before start makes each play begin at the remembered start point.
                mediaPlayer.seekTo(startPosition);
                mediaPlayer.start();
                isPlaying = true;
                btnPlay.setIconResource(R.drawable.ic_pause);
                btnPlay.setText("暂停");
                // Posting starts the loop on the next main-thread turn instead of running the
                // first tick inline.
                handler.post(updatePlayback);
            } catch (Exception e) {
                Toast.makeText(getContext(), "播放失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void pauseAudio() {
        if (mediaPlayer != null && isPlaying) {
            try {
                mediaPlayer.pause();
                isPlaying = false;
                btnPlay.setIconResource(R.drawable.ic_play);
                btnPlay.setText("播放");
                // Removing the queued tick ends the loop at once instead of waiting for its
                // isPlaying check.
                handler.removeCallbacks(updatePlayback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Minutes are not wrapped into hours: 125500 ms gives 125 s, 2 min and 5 s, "02:05", and
     * 3900000 ms gives "65:00"; negative input gives "00:00".
     */
    private String formatTime(int ms) {
        if (ms < 0) return "00:00";
        int sec = ms / 1000;
        int min = sec / 60;
        sec %= 60;
        return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
    }

    private void showSaveDialog() {
        // Inflated without a parent because the dialog takes ownership of the view.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_name_input, null);
        TextInputEditText etName = dialogView.findViewById(R.id.etFileName);
        etName.setText(generateDefaultName());

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("规格转换")
                .setMessage(String.format("采样率: %s Hz\n位深: %s bit\n格式: %s",
                        selectedSampleRate, selectedBitDepth, selectedFormat.toUpperCase()))
                .setView(dialogView)
                .setPositiveButton("开始处理", (dialog, which) -> {
                    // A blank entry falls back to a freshly generated name.
                    String name = etName.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) name = generateDefaultName();
                    // Characters that are illegal in file names on common file systems are
                    // replaced with "_". A name not ending in the chosen format's extension gets it.
                    name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                    // The check ignores case, so "Song.WAV" is kept for wav, while "song.mp3" with
                    // wav chosen becomes "song.mp3.wav".
                    if (!name.toLowerCase().endsWith("." + selectedFormat)) name += "." + selectedFormat;
                    // Only a bare file name is passed on; startResample joins it to the project
                    // directory.
                    startResample(name);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private String generateDefaultName() {
        // A timestamp plus the first 8 characters of a random UUID keeps repeated default names
        // from colliding.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        String base = file.getName();
        int dot = base.lastIndexOf('.');
        // Requiring dot > 0 keeps names such as ".hidden" whole; "voice.m4a" becomes voice
        // followed by the label, timestamp, UUID part and ".wav" when wav is chosen.
        if (dot > 0) base = base.substring(0, dot);
        base = base.replaceAll("[\\\\/:*?\"<>|]", "_");
        return base + "_采样规格_" + ts + "_" + uuid + "." + selectedFormat;
    }

    private void startResample(String fileName) {
        showProgress(true);
        // FFmpegKit.execute blocks until FFmpeg ends, so the conversion runs on a worker thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            File outDir = new File(getProjectDir());
            // Fails only when the folder is missing and cannot be created; the error is reported
            // on the main thread.
            if (!outDir.exists() && !outDir.mkdirs()) {
                handler.post(() -> {
                    showProgress(false);
                    Toast.makeText(getContext(), "无法创建输出目录", Toast.LENGTH_SHORT).show();
                });
                return;
            }
            String outPath = new File(outDir, fileName).getAbsolutePath();
            File outFile = new File(outPath);
            // Any existing file of that name is removed first; the -y option also lets FFmpeg
            // overwrite it.
            if (outFile.exists()) outFile.delete();

            //按位深映射采样格式
            String fmt = "s16";
            // Every format except amr is written as stereo, so mono input is upmixed to two
            // channels.
            String ac = "2";

            // amr固定参数
            if ("amr".equalsIgnoreCase(selectedFormat)) {
                selectedSampleRate = "8000";
                selectedBitDepth = "16";
                ac = "1";
            } else {
                // The default case is written first, but Java matches by value: "flac" with 24 bit
                // gives s32, while "mp3" lands on the lossy cases and gives s16.
                switch (selectedFormat.toLowerCase()) {
                    // 其他格式按所选位深
                    default:
                        switch(selectedBitDepth) {
                            case "8": fmt = "u8"; break;
                            case "16": fmt = "s16"; break;
                            case "24": fmt = "s32"; break; // ffmpeg has no s24: 24-bit samples travel as s32
                            case "32": fmt = "s32"; break;
                            case "64": fmt = "s64"; break;
                            default: fmt = "s16";
                        }
                        break;
                    // 有损格式固定s16
                    case "mp3":
                    case "aac":
                    case "m4a":
                    case "ogg":
                    case "wma":
                        fmt = "s16";
                        break;
                }
            }

            String cmd;
            String codec;

            if ("amr".equalsIgnoreCase(selectedFormat)) {
                codec = "amr_nb";
                cmd = String.format(Locale.US,
                        "-y -i \"%s\" -ar %s -ac %s -c:a %s \"%s\"",
                        file.getAbsolutePath(),
                        selectedSampleRate, ac, codec,
                        outPath);
            }
            else if ("mp3".equalsIgnoreCase(selectedFormat)) {
                // MP3 uses the LAME encoder at a fixed 320 kbit/s.
                codec = "libmp3lame";
                cmd = String.format(Locale.US,
                        "-y -i \"%s\" -ar %s -af \"aformat=sample_fmts=s16p\" -ac %s -c:a %s -b:a 320k \"%s\"",
                        file.getAbsolutePath(),
                        selectedSampleRate,ac, codec,
                        outPath);
            }
            else if ("aac".equalsIgnoreCase(selectedFormat) || "m4a".equalsIgnoreCase(selectedFormat)) {
                // AAC and M4A both use FFmpeg's built-in aac encoder at 256 kbit/s; the container
                // follows the output extension.
                codec = "aac";
                cmd = String.format(Locale.US,
                        "-y -i \"%s\" -ar %s -af \"aformat=sample_fmts=s16p\" -ac %s -c:a %s -b:a 256k \"%s\"",
                        file.getAbsolutePath(),
                        selectedSampleRate, ac, codec,
                        outPath);
            }
            else if ("flac".equalsIgnoreCase(selectedFormat)) {
                // FLAC needs no codec variable; the built-in flac encoder is named in the command
                // and takes the mapped sample format.
                cmd = String.format(Locale.US,
                        "-y -i \"%s\" -ar %s -sample_fmt %s -ac %s -c:a flac \"%s\"",
                        file.getAbsolutePath(),
                        selectedSampleRate, fmt,
                        ac, outPath);
            }
            else if ("ogg".equalsIgnoreCase(selectedFormat)) {
                // Vorbis uses quality mode 5 instead of a fixed bitrate.
                codec = "libvorbis";
                cmd = String.format(Locale.US,
                        "-y -i \"%s\" -ar %s -af \"aformat=sample_fmts=s16p\" -ac %s -c:a %s -q:a 5 \"%s\"",
                        file.getAbsolutePath(),
                        selectedSampleRate,ac, codec,
                        outPath);
            }
            else if ("wma".equalsIgnoreCase(selectedFormat)) {
                // WMA uses the wmav2 encoder at 192 kbit/s.
                codec = "wmav2";
                cmd = String.format(Locale.US,
                        "-y -i \"%s\" -ar %s -af \"aformat=sample_fmts=s16p\" -ac %s -c:a %s -b:a 192k \"%s\"",
                        file.getAbsolutePath(),
                        selectedSampleRate, ac, codec,
                        outPath);
            }
            else {
                // WAV's default encoder is 16-bit only, so the PCM encoder follows the bit depth
                codec = "8".equals(selectedBitDepth) ? "pcm_u8" : "pcm_s" + selectedBitDepth + "le";
                // For 24 bit this gives pcm_s24le with sample_fmt s32, and for 8 bit pcm_u8 with
                // u8.
                cmd = String.format(Locale.US,
                        "-y -i \"%s\" -ar %s -sample_fmt %s -ac %s -c:a %s \"%s\"",
                        file.getAbsolutePath(),
                        selectedSampleRate, fmt,
                        ac, codec, outPath);
            }

            // Every log line of the session is gathered so a failure can be shown in full.
            FFmpegSession session = FFmpegKit.execute(cmd);
            StringBuilder logBuilder = new StringBuilder();
            for (com.arthenica.ffmpegkit.Log log : session.getLogs()) {
                logBuilder.append(log.getMessage()).append("\n");
            }

            handler.post(() -> {
                // The fragment may have been removed during a long conversion; then no view or
                // dialog is touched.
                if (!isAdded()) return;
                showProgress(false);
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    // The new file is announced through Notice, reported to the listener, and the
                    // screen is left.
                    Notice.notifyNewMedia(requireContext(), new File(outPath));
                    if (listener != null) {
                        listener.onResampleSuccess(outPath);
                    }
                    requireActivity().onBackPressed();
                } else {
                    // Only an empty leftover is deleted; a non-empty partial file is kept.
                    if (outFile.exists() && outFile.length() == 0) {
                        outFile.delete();
                    }
                    // Two fixed strings in the header lines are replaced before the log is shown.
                    String filteredLog = logBuilder.toString()
                            .replace("ffmpeg version n6.0", "ATool")
                            .replace("Copyright (c) 2000-2023 the FFmpeg developers", "");
                    showErrorDialog(filteredLog);
                }
            });
        });
    }

    /**
     * The log text is selectable, and the positive button copies all of it to the clipboard as
     * plain text.
     */
    private void showErrorDialog(String log) {
        TextView tv = new TextView(requireContext());
        tv.setTextIsSelectable(true);
        tv.setText(log);
        tv.setPadding(32, 32, 32, 32);
        tv.setTextSize(12);

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("日志详情")
                .setView(tv)
                .setPositiveButton("复制日志", (dialog, which) -> {
                    ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("ffmpeg", log));
                    Toast.makeText(getContext(), "已复制", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * Views are looked up on each call and null-checked, and nothing happens once the fragment has
     * no view.
     */
    private void showLoading(boolean show) {
        if (getView() == null) return;
        View loadingLayout = getView().findViewById(R.id.loadingLayout);
        View contentLayout = getView().findViewById(R.id.contentLayout);
        if (loadingLayout != null) loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (contentLayout != null) contentLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Buttons are disabled during conversion so a second conversion or playback cannot start
     * meanwhile.
     */
    private void showProgress(boolean show) {
        if (progressLayout != null) progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (btnPlay != null) btnPlay.setEnabled(!show);
        if (btnSave != null) btnSave.setEnabled(!show);
    }

    /**
     * Releases the player and clears all pending callbacks, including updatePlayback, so no tick
     * reaches a released player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        handler.removeCallbacksAndMessages(null);
    }
}
