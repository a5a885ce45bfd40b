/*
 * A screen that collects two lists of audio files and renders them with FFmpegKit: a sequence to
 * be joined end to end, and optional overlay tracks, each with its own start offset and volume,
 * mixed on top of that joined result. Paths enter through the newInstance arguments and through
 * fragment results posted under "add_tracks_request". Each path becomes an AudioTrack or
 * MixAudioTrack, which reads its duration when it is built. The two RecyclerView adapters share
 * the fragment's own list objects, so seek-bar edits and removals change exactly what later goes
 * into the FFmpeg command. startProcessing chooses a concat-only run or a concat-then-mix run;
 * each asks for a file name, shows a log dialog, runs FFmpeg on a new thread, and posts every UI
 * update back through runOnUiThread.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.AudioListFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MixAudioFragment extends Fragment {

    /**
     * Key under which newInstance stores the path list and under which onCreate reads it back.
     */
    private static final String ARG_PATHS = "paths";
    /**
     * Log tag shared by the duration readers of both track classes.
     */
    private static final String TAG = "MixAudioFragment";
    /**
     * Folder for the finished output files. Both execute methods create it with mkdirs when it is
     * missing, and stop before running FFmpeg if that fails.
     */
    private String getProjectDir() {
        return GetProjectCatalogue.getProjectDirectory();  // 使用工程目录
    }
    /**
     * Folder for the intermediate joined file. Only executeConcatThenMix uses it.
     */
    private String getCacheDir() {
        return "/storage/emulated/0/welnotra/ATool/Userfile/cache";
    }

    /**
     * Receives the absolute path of a produced file. It is invoked only when the user taps the
     * confirm button after a successful run.
     */
    public interface OnMixSuccessListener {
        void onMixSuccess(String outputPath);
    }

    /**
     * May stay null, and each call site checks for that before notifying.
     */
    private OnMixSuccessListener listener;

    /**
     * Order in this list is the order of the FFmpeg inputs and therefore the order of the joined
     * audio. ConcatAdapter holds this same list object.
     */
    private List<AudioTrack> concatTracks = new ArrayList<>();
    /**
     * MixAdapter holds this same list object. Its seek bars write volume and startTime straight
     * into these items, and executeConcatThenMix reads them when it builds the mix filter.
     */
    private List<MixAudioTrack> mixTracks = new ArrayList<>();
    private ConcatAdapter concatAdapter;
    private MixAdapter mixAdapter;
    /**
     * Sum of the concat track durations in milliseconds, recomputed from scratch by
     * updateTotalDuration. A track whose duration could not be read adds 0.
     */
    private int totalDurationMs = 0;

    private RecyclerView rvConcatList; // 合并列表
    private RecyclerView rvMixList;    // 混音列表

    /**
     * The list is copied into an ArrayList because Bundle only stores ArrayList<String>. Every
     * path becomes a concat track in onCreate; none become mix tracks.
     */
    public static MixAudioFragment newInstance(List<String> paths) {
        MixAudioFragment fragment = new MixAudioFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PATHS, new ArrayList<>(paths));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is read only at the moment the confirm button is tapped, so it may be set any
     * time before then.
     */
    public void setOnMixSuccessListener(OnMixSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before onCreateView, so tracks added here exist before either adapter does.
        super.onCreate(savedInstanceState);

        // 处理传入的音频路径参数（添加到合并列表）
        if (savedInstanceState == null && getArguments() != null) {
            List<String> paths = getArguments().getStringArrayList(ARG_PATHS);
            if (paths != null && !paths.isEmpty()) {
                for (String path : paths) {
                    addConcatTrack(path);
                }
            }
        }

        // 注册结果监听器（接收音频选择结果）
        getParentFragmentManager().setFragmentResultListener("add_tracks_request", this, (requestKey, bundle) -> {
            if (bundle != null) {
                String trackType = bundle.getString("track_type");
                ArrayList<String> newPaths = bundle.getStringArrayList("selected_paths");

                if (newPaths != null && !newPaths.isEmpty()) {
                    for (String path : newPaths) {
                        // Each new track reads the file's metadata in its constructor, so duration
                        // is known before the totals are recomputed below.
                        if ("concat".equals(trackType)) {
                            addConcatTrack(path);
                        } else if ("mix".equals(trackType)) {
                            addMixTrack(path);
                        }
                    }

                    // Recomputing after adding keeps the mix seek bars' maximum in step with the
                    // new joined length. The adapters can still be null if a result arrives before
                    // the view exists.
                    updateTotalDuration();
                    if (concatAdapter != null) {
                        concatAdapter.notifyDataSetChanged();
                    }
                    if (mixAdapter != null) {
                        mixAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    // 添加音频到合并列表
    private void addConcatTrack(String path) {
        // There is no duplicate check. The same path added twice yields two entries, joined twice,
        // each with its own random id.
        concatTracks.add(new AudioTrack(path));
        Toast.makeText(getContext(), "已添加到合并列表", Toast.LENGTH_SHORT).show();
    }

    // 添加音频到混音列表
    private void addMixTrack(String path) {
        // Starts at full volume and a zero offset, the MixAudioTrack defaults.
        mixTracks.add(new MixAudioTrack(path));
        Toast.makeText(getContext(), "已添加到混音列表", Toast.LENGTH_SHORT).show();
    }

    // 更新总时长（用于混音轨道的起始时间限制）
    private void updateTotalDuration() {
        // Reset first so repeated calls do not accumulate. The cap passed on is whole seconds by
        // integer division: tracks of 90500 ms and 30000 ms give 120500 ms, and a cap of 120 s.
        totalDurationMs = 0;
        for (AudioTrack track : concatTracks) {
            totalDurationMs += track.duration;
        }
        if (mixAdapter != null) {
            // setMaxStartTime rebinds the mix rows, so every row's position seek bar receives the
            // new maximum.
            mixAdapter.setMaxStartTime(totalDurationMs / 1000);
            mixAdapter.notifyDataSetChanged(); // 通知时长变化
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mix_audio_new, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Adapters are created here over the lists that onCreate may already have filled.
        super.onViewCreated(view, savedInstanceState);

        // 初始化合并列表和混音列表
        rvConcatList = view.findViewById(R.id.rvConcatList);
        rvMixList = view.findViewById(R.id.rvMixList);

        concatAdapter = new ConcatAdapter(concatTracks);
        // The initial cap comes from the current total, which is still 0 on first creation,
        // because the argument path in onCreate never calls updateTotalDuration.
        mixAdapter = new MixAdapter(mixTracks,totalDurationMs);

        // 水平线性布局管理器（支持左右滑动）
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(
                getContext(), LinearLayoutManager.HORIZONTAL, false
        );
        rvConcatList.setLayoutManager(horizontalLayoutManager);
        rvConcatList.setAdapter(concatAdapter);

        // 混音轨道列表（垂直排列）
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getContext());
        rvMixList.setLayoutManager(verticalLayoutManager);
        rvMixList.setAdapter(mixAdapter);

        // 更新总时长并刷新视图
        updateTotalDuration();
        concatAdapter.notifyDataSetChanged();
        mixAdapter.notifyDataSetChanged();

        // 绑定按钮事件
        Button btnAddConcat = view.findViewById(R.id.btnAddConcat);
        Button btnAddMix = view.findViewById(R.id.btnAddMix);
        Button btnConfirm = view.findViewById(R.id.btnConfirm);

        // Each of these three buttons leads to one of the flows below. Confirm validates the lists
        // before anything else happens.
        btnAddConcat.setOnClickListener(v -> openAudioListForConcat());
        btnAddMix.setOnClickListener(v -> openAudioListForMix());
        btnConfirm.setOnClickListener(v -> startProcessing());
    }

    // 打开音频列表选择合并音频
    private void openAudioListForConcat() {
        // Builds the picker's arguments. "concat" here is the same string the result listener in
        // onCreate matches on to route paths into concatTracks.
        Bundle bundle = new Bundle();
        bundle.putInt("mode", 4);
        bundle.putBoolean("is_adding_track", true);
        bundle.putString("track_type", "concat");

        AudioListFragment fragment = new AudioListFragment();
        fragment.setArguments(bundle);

        // Replaces the whole activity content and adds to the back stack, so going back returns to
        // this fragment, where the result listener receives any selection.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    // 打开音频列表选择混音音频
    private void openAudioListForMix() {
        // Same as the concat picker, except "mix" routes the returned paths into mixTracks.
        Bundle bundle = new Bundle();
        bundle.putInt("mode", 4);
        bundle.putBoolean("is_adding_track", true);
        bundle.putString("track_type", "mix");

        AudioListFragment fragment = new AudioListFragment();
        fragment.setArguments(bundle);

        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    // 开始处理（智能判断是只合并还是合并后混音）
    private void startProcessing() {
        // Both modes need at least one concat track. The mix mode uses the joined file as input 0
        // and as its timeline, so it cannot run without one.
        if (concatTracks.isEmpty()) {
            Toast.makeText(getContext(), "请先添加音频到合并列表", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty mix list means a plain join. Otherwise the join runs first and its result is
        // mixed.
        if (mixTracks.isEmpty()) {
            // 只合并，不混音
            startConcatOnly();
        } else {
            // 先合并，然后混音
            startConcatThenMix();
        }
    }
    // 只合并音频（无混音）
    private void startConcatOnly() {
        // The inflated view is passed to the dialog, which supplies its parent.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_name_input, null);
        EditText etName = dialogView.findViewById(R.id.etFileName);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        // The default name is a yyyyMMdd_HHmmss timestamp plus the first 8 characters of a random
        // UUID, so two runs in the same second still get different names.
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        etName.setText("合并_" + timestamp + "_" + uuid + ".mp3");

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("合并音频")
                .setView(dialogView)
                .setPositiveButton("开始合并", (dialog, which) -> {
                    // A name left empty after trimming falls back to a timestamp-only name without
                    // the UUID part. A non-empty name is passed on exactly as typed.
                    String fileName = etName.getText().toString().trim();
                    if (fileName.isEmpty()) {
                        fileName = "合并_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".mp3";
                    }
                    // Runs after the dialog's positive button is tapped. Cancel just closes the
                    // dialog and does nothing else.
                    executeConcat(fileName);
                })
                .setNegativeButton("取消", null)
                .show();
    }
    // 合并后再混音
    private void startConcatThenMix() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_name_input, null);
        EditText etName = dialogView.findViewById(R.id.etFileName);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        String uuid = UUID.randomUUID().toString().substring(0, 8);
        // Same naming scheme as the join dialog, with a different prefix.
        etName.setText("混合音频_" + timestamp + "_" + uuid + ".mp3");

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("混合音频（合并+混音）")
                .setView(dialogView)
                .setPositiveButton("开始处理", (dialog, which) -> {
                    // Same empty-name fallback as startConcatOnly.
                    String fileName = etName.getText().toString().trim();
                    if (fileName.isEmpty()) {
                        fileName = "混合音频_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".mp3";
                    }
                    executeConcatThenMix(fileName);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 执行合并操作
    private void executeConcat(String fileName) {
        // 创建日志显示控件
        TextView logTextView = new TextView(getContext());
        // Scrolling movement lets the log scroll inside the dialog; selectable text lets the log
        // be copied.
        logTextView.setMovementMethod(new ScrollingMovementMethod());
        logTextView.setTextIsSelectable(true);
        logTextView.setPadding(32, 24, 32, 24);
        logTextView.setText("准备合并处理...\n");
        logTextView.setTextSize(14);

        // 使用LinearLayout包裹TextView以获得更好的布局控制
        LinearLayout logContainer = new LinearLayout(getContext());
        logContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        logContainer.setLayoutParams(containerParams);
        logContainer.addView(logTextView);

        // 添加布局变化监听器来处理自动滚动
        logTextView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // 延迟100毫秒后执行滚动
                logTextView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 计算需要滚动到的位置 - 确保滚动到最底部
                        int scrollAmount = logTextView.getLayout().getLineTop(logTextView.getLineCount()) - logTextView.getHeight();
                        if (scrollAmount > 0) {
                            // 确保滚动到最底部
                            logTextView.scrollTo(0, scrollAmount);
                        } else {
                            // 如果内容不足一屏，确保滚动到顶部
                            logTextView.scrollTo(0, 0);
                        }
                    }
                }, 100);
            }
        });

        MaterialAlertDialogBuilder logDialogBuilder = new MaterialAlertDialogBuilder(requireContext());
        logDialogBuilder.setTitle("合并处理中...");
        logDialogBuilder.setView(logContainer);
        // With cancelable off, back presses and outside taps do not close the dialog, so only its
        // buttons can.
        logDialogBuilder.setCancelable(false);  // 处理过程中不允许取消

        // 添加底部按钮：正向按钮（确认/关闭）和负向按钮（取消）
        logDialogBuilder.setPositiveButton("请稍候", null);
        logDialogBuilder.setNegativeButton("取消", null);

        AlertDialog logDialog = logDialogBuilder.create();
        logDialog.show();

        // 获取按钮引用以便后续修改
        final Button positiveButton = logDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button negativeButton = logDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // A no-op while work runs, so tapping "请稍候" neither closes the dialog nor starts anything.
        positiveButton.setOnClickListener(v -> { });
        // FFmpegKit.cancel() with no session id cancels every running session. A cancelled session
        // does not report success, so the worker thread then takes the failure branch and relabels
        // the buttons.
        negativeButton.setOnClickListener(v -> FFmpegKit.cancel());

        // 检查输出目录是否存在，如果不存在则创建
        File outputDir = new File(getProjectDir());
        // If the folder is missing and cannot be created, the dialog turns into a failure report
        // and FFmpeg is never started.
        if (!outputDir.exists()) {
            boolean dirCreated = outputDir.mkdirs();
            if (!dirCreated) {
                logTextView.append("错误：无法创建输出目录\n");
                logDialog.setTitle("合并失败");
                positiveButton.setText("关闭");
                negativeButton.setVisibility(View.GONE); // 隐藏取消按钮
                positiveButton.setOnClickListener(v -> logDialog.dismiss());
                return;
            }
        }

        // The typed file name is resolved inside the project folder.
        String outputPath = new File(outputDir, fileName).getAbsolutePath();
        logTextView.append("输出路径: " + outputPath + "\n");

        // 构建 FFmpeg 命令
        StringBuilder ffmpegCommand = new StringBuilder();
        // -y lets FFmpeg overwrite a file of the same name without prompting.
        ffmpegCommand.append("-y");

        // 添加所有输入文件
        logTextView.append("合并以下音频文件:\n");
        for (AudioTrack track : concatTracks) {
            // The tracks become inputs 0..n-1 in list order. Quotes keep paths with spaces as one
            // argument.
            ffmpegCommand.append(" -i \"").append(track.path).append("\"");
            logTextView.append("  - " + track.name + "\n");
        }

        // 添加合并滤镜
        ffmpegCommand.append(" -filter_complex \"");
        // For three tracks the filter reads "[0:a][1:a][2:a]concat=n=3:v=0:a=1[outa]": v=0 and a=1
        // request no video and one audio stream, so each input must supply one audio stream.
        for(int i = 0; i < concatTracks.size(); i++) {
            ffmpegCommand.append("[").append(i).append(":a]");
        }
        ffmpegCommand.append("concat=n=").append(concatTracks.size()).append(":v=0:a=1[outa]\"");
        // 映射输出
        ffmpegCommand.append(" -map \"[outa]\" \"").append(outputPath).append("\"");

        logTextView.append("执行FFmpeg命令:\n");
        logTextView.append(ffmpegCommand.toString() + "\n");
        logTextView.append("开始合并处理，请稍候...\n");

        // 在后台线程中执行 FFmpeg 命令
        new Thread(() -> {
            try {
                FFmpegSession session = FFmpegKit.execute(ffmpegCommand.toString());

                // 检查输出文件是否存在且不为空
                File outputFile = new File(outputPath);

                requireActivity().runOnUiThread(() -> {
                    // A success return code is not enough on its own: the file must also exist and
                    // be non-empty before it counts as done.
                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        // 检查文件是否实际生成
                        if (outputFile.exists() && outputFile.length() > 0) {
                            logTextView.append("合并完成！\n");
                            logTextView.append("文件大小: " + outputFile.length() + " 字节\n");

                            // 发送广播通知媒体库更新
                            Notice.notifyNewMedia(requireContext(), outputFile);

                            // 成功时显示确认按钮
                            logDialog.setTitle("合并完成");
                            positiveButton.setText("确认");
                            negativeButton.setVisibility(View.GONE); // 隐藏取消按钮
                            // Confirm notifies the listener with the output path, closes the
                            // dialog, then onBackPressed leaves this screen.
                            positiveButton.setOnClickListener(v -> {
                                if (listener != null) {
                                    listener.onMixSuccess(outputPath);
                                }
                                logDialog.dismiss();
                                requireActivity().onBackPressed();
                            });
                        } else {
                            // The check above failed, so the file goes to ZeroKBFileHandler, whose
                            // callbacks only append to the log. onValidFile and onBatchComplete
                            // have nothing to do for this single file.
                            ZeroKBFileHandler.checkAndDeleteZeroKBFile(requireContext(), outputFile,
                                    new ZeroKBFileHandler.ZeroKBFileListener() {
                                        @Override
                                        public void onFileNotExists(File file) {
                                            logTextView.append("输出文件不存在\n");
                                        }
                                        @Override
                                        public void onZeroKBFileDeleted(File file, boolean deleted, String message) {
                                            logTextView.append("0KB文件已删除: " + message + "\n");
                                        }
                                        @Override
                                        public void onValidFile(File file) {
                                            // 文件有效，不需要处理
                                        }
                                        @Override
                                        public void onBatchComplete(int totalFiles, int deletedCount, int validCount) {
                                            // 批量处理完成回调，单文件处理不需要实现
                                        }
                                    });
                            logTextView.append("合并失败：输出文件无效（0KB）\n");
                            logDialog.setTitle("合并失败");
                            positiveButton.setText("关闭");
                            negativeButton.setVisibility(View.GONE); // 隐藏取消按钮
                            positiveButton.setOnClickListener(v -> logDialog.dismiss());
                        }
                    } else {
                        // The fail stack trace may be null, in which case "未知错误" is shown instead.
                        String error = session.getFailStackTrace();
                        logTextView.append("合并失败: " + (error != null ? error : "未知错误") + "\n");

                        // 删除可能存在的0KB文件
                        ZeroKBFileHandler.checkAndDeleteZeroKBFile(requireContext(), outputFile,
                                new ZeroKBFileHandler.ZeroKBFileListener() {
                                    @Override
                                    public void onFileNotExists(File file) {
                                        logTextView.append("输出文件不存在\n");
                                    }
                                    @Override
                                    public void onZeroKBFileDeleted(File file, boolean deleted, String message) {
                                        logTextView.append("0KB文件已删除: " + message + "\n");
                                    }
                                    @Override
                                    public void onValidFile(File file) {
                                        // 文件有效，不需要处理
                                    }
                                    @Override
                                    public void onBatchComplete(int totalFiles, int deletedCount, int validCount) {
                                        // 批量处理完成回调，单文件处理不需要实现
                                    }
                                });

                        // 失败时显示关闭按钮
                        logDialog.setTitle("合并失败");
                        positiveButton.setText("关闭");
                        negativeButton.setVisibility(View.GONE); // 隐藏取消按钮
                        positiveButton.setOnClickListener(v -> logDialog.dismiss());
                    }
                });

            } catch (Exception e) {
                requireActivity().runOnUiThread(() -> {
                    logTextView.append("合并错误: " + e.getMessage() + "\n");
                    logDialog.setTitle("合并错误");
                    positiveButton.setText("关闭");
                    negativeButton.setVisibility(View.GONE); // 隐藏取消按钮
                    positiveButton.setOnClickListener(v -> logDialog.dismiss());
                });
            }
        }).start();
    }

    // 执行合并后混音
    private void executeConcatThenMix(String fileName) {
        // 创建日志显示控件
        TextView logTextView = new TextView(getContext());
        logTextView.setMovementMethod(new ScrollingMovementMethod());
        logTextView.setTextIsSelectable(true);
        logTextView.setPadding(32, 24, 32, 24);
        logTextView.setText("准备合并+混音处理...\n");
        logTextView.setTextSize(14);

        // 使用LinearLayout包裹TextView以获得更好的布局控制
        LinearLayout logContainer = new LinearLayout(getContext());
        logContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        logContainer.setLayoutParams(containerParams);
        logContainer.addView(logTextView);

        // 添加布局变化监听器来处理自动滚动
        logTextView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // 延迟100毫秒后执行滚动
                logTextView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 计算需要滚动到的位置 - 确保滚动到最底部
                        int scrollAmount = logTextView.getLayout().getLineTop(logTextView.getLineCount()) - logTextView.getHeight();
                        if (scrollAmount > 0) {
                            // 确保滚动到最底部
                            logTextView.scrollTo(0, scrollAmount);
                        } else {
                            // 如果内容不足一屏，确保滚动到顶部
                            logTextView.scrollTo(0, 0);
                        }
                    }
                }, 100);
            }
        });

        MaterialAlertDialogBuilder logDialogBuilder = new MaterialAlertDialogBuilder(requireContext());
        logDialogBuilder.setTitle("混合音频处理中...");
        logDialogBuilder.setView(logContainer);
        logDialogBuilder.setCancelable(false);  // 处理过程中不允许取消

        // 添加底部按钮：正向按钮（确认/关闭）和负向按钮（取消）
        logDialogBuilder.setPositiveButton("请稍候", null);
        logDialogBuilder.setNegativeButton("取消", null);

        AlertDialog logDialog = logDialogBuilder.create();
        logDialog.show();

        // 获取按钮引用以便后续修改
        final Button positiveButton = logDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button negativeButton = logDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        positiveButton.setOnClickListener(v -> { });
        negativeButton.setOnClickListener(v -> FFmpegKit.cancel());

        // 检查输出目录是否存在，如果不存在则创建
        File outputDir = new File(getProjectDir());
        // Short-circuit: mkdirs is tried only when the folder is missing, and the run stops if
        // that fails.
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            logTextView.append("错误：无法创建输出目录\n");
            logDialog.setTitle("处理失败");
            positiveButton.setText("关闭");
            negativeButton.setVisibility(View.GONE); // 隐藏取消按钮
            positiveButton.setOnClickListener(v -> logDialog.dismiss());
            return;
        }

        // 创建临时文件路径（用于中间合并结果）
        File cacheDir = new File(getCacheDir());
        // The intermediate file needs its own folder, checked the same way before any FFmpeg step
        // starts.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            logTextView.append("错误：无法创建临时目录\n");
            logDialog.setTitle("处理失败");
            positiveButton.setText("关闭");
            negativeButton.setVisibility(View.GONE); // 隐藏取消按钮
            positiveButton.setOnClickListener(v -> logDialog.dismiss());
            return;
        }
        // The millisecond timestamp in the name keeps each run's intermediate file separate from
        // earlier ones.
        String tempFilePath = new File(cacheDir, "temp_concat_" + System.currentTimeMillis() + ".mp3").getAbsolutePath();
        // Unlike the intermediate file, the final file lands in the project folder under the name
        // the user chose.
        String outputPath = new File(outputDir, fileName).getAbsolutePath();

        logTextView.append("临时文件: " + tempFilePath + "\n");
        logTextView.append("输出路径: " + outputPath + "\n");

        // 第一步：合并所有concat音频
        logTextView.append("\n第一步：合并音频\n");
        logTextView.append("合并以下音频文件:\n");
        for (AudioTrack track : concatTracks) {
            logTextView.append("  - " + track.name + "\n");
        }

        StringBuilder concatCommand = new StringBuilder();
        concatCommand.append("-y"); // 覆盖输出文件

        // 添加所有输入文件
        for (AudioTrack track : concatTracks) {
            // 转义文件路径中的双引号
            String escapedPath = track.path.replace("\"", "\\\"");
            concatCommand.append(" -i \"").append(escapedPath).append("\"");
        }

        // 添加合并滤镜（concat）
        concatCommand.append(" -filter_complex \"");
        // Same filter layout as executeConcat, e.g. "[0:a][1:a]concat=n=2:v=0:a=1[outa]" for two
        // tracks.
        for(int i = 0; i < concatTracks.size(); i++) {
            concatCommand.append("[").append(i).append(":a]");
        }
        concatCommand.append("concat=n=").append(concatTracks.size()).append(":v=0:a=1[outa]\"");
        // The join goes to the intermediate file, which becomes input 0 of the mix step.
        concatCommand.append(" -map \"[outa]\" \"").append(tempFilePath).append("\"");

        logTextView.append("执行合并命令...\n");
        logTextView.append("FFmpeg命令: " + concatCommand.toString() + "\n");

        // 在后台线程中执行合并和混音命令
        new Thread(() -> {
            try {
                // Both FFmpeg steps run one after the other on this one thread. The mix step
                // starts only if the join succeeded and produced a non-empty intermediate file.
                FFmpegSession concatSession = FFmpegKit.execute(concatCommand.toString());

                // 检查临时文件是否存在且不为空
                File tempFile = new File(tempFilePath);

                if (ReturnCode.isSuccess(concatSession.getReturnCode())) {
                    // 检查临时文件是否实际生成
                    if (tempFile.exists() && tempFile.length() > 0) {
                        // Posts from this thread run on the UI thread in the order they were
                        // posted, so the size line always appears before the second-step heading.
                        requireActivity().runOnUiThread(() ->
                                logTextView.append("合并成功，临时文件大小: " + tempFile.length() + " 字节\n"));

                        // 进入第二步：混音处理
                        requireActivity().runOnUiThread(() -> {
                            logTextView.append("\n第二步：混音处理\n");
                            logTextView.append("混入以下音频文件:\n");
                            for (MixAudioTrack mixTrack : mixTracks) {
                                logTextView.append("  - " + mixTrack.name +
                                        " (起始时间: " + (int)mixTrack.startTime + "秒, " +
                                        "音量: " + (int)(mixTrack.volume * 100) + "%)\n");
                            }
                        });

                        StringBuilder mixCommand = new StringBuilder();
                        mixCommand.append("-y"); // 覆盖输出文件
                        // Input 0 is the joined audio. Mix tracks follow as inputs 1..n in list
                        // order, which is why inputIndex starts at 1.
                        mixCommand.append(" -i \"").append(tempFilePath).append("\""); // 输入合并后的音频

                        // 添加混音轨道
                        for (MixAudioTrack mixTrack : mixTracks) {
                            // 转义文件路径中的双引号
                            String escapedMixPath = mixTrack.path.replace("\"", "\\\"");
                            mixCommand.append(" -i \"").append(escapedMixPath).append("\"");
                        }

                        // 构建音量调整和延迟滤镜
                        mixCommand.append(" -filter_complex \"");

                        // 为每个混音轨道添加调整
                        int inputIndex = 1; // 从1开始，因为0是合并后的音频
                        // Each mix input is delayed by its start time in milliseconds, one value
                        // per channel joined by "|", then scaled. Example: a second mix track at
                        // 12 s and volume 0.5 gives "[2:a]adelay=12000|12000,volume=0.5[a1];". The
                        // trailing semicolon separates this chain from the next.
                        for (int i = 0; i < mixTracks.size(); i++) {
                            MixAudioTrack track = mixTracks.get(i);
                            // 计算延迟（毫秒）
                            float delayMs = track.startTime * 1000;
                            mixCommand.append("[").append(inputIndex).append(":a]")
                                    .append("adelay=").append((int)delayMs).append("|").append((int)delayMs)
                                    .append(",volume=").append(track.volume)
                                    .append("[a").append(i).append("];");
                            inputIndex++;
                        }

                        // 混音（amix）
                        mixCommand.append("[0:a]"); // 合并后的音频
                        for (int i = 0; i < mixTracks.size(); i++) {
                            mixCommand.append("[a").append(i).append("]");
                        }
                        // The input count is the mix track count plus the joined audio, and
                        // duration=longest keeps the result as long as its longest input, delays
                        // included. Two mix tracks give
                        // "[0:a][a0][a1]amix=inputs=3:duration=longest[out]".
                        mixCommand.append("amix=inputs=").append(mixTracks.size() + 1)
                                .append(":duration=longest[out]\"");

                        mixCommand.append(" -map \"[out]\" \"").append(outputPath).append("\"");

                        // 在UI线程中更新日志
                        requireActivity().runOnUiThread(() -> {
                            logTextView.append("执行混音命令...\n");
                            logTextView.append("FFmpeg命令: " + mixCommand.toString() + "\n");
                        });

                        // 在后台线程中执行第二步命令
                        FFmpegSession mixSession = FFmpegKit.execute(mixCommand.toString());

                        // 检查输出文件是否存在且不为空
                        File outputFile = new File(outputPath);
                        // The result check mirrors executeConcat: a success code plus a non-empty
                        // file are both required.
                        requireActivity().runOnUiThread(() -> {
                            if (ReturnCode.isSuccess(mixSession.getReturnCode())) {
                                if (outputFile.exists() && outputFile.length() > 0) {
                                    logTextView.append("混音完成！\n");
                                    logTextView.append("文件大小: " + outputFile.length() + " 字节\n");

                                    // 发送广播通知媒体库更新
                                    Notice.notifyNewMedia(requireContext(), outputFile);

                                    // 成功时显示确认按钮
                                    logDialog.setTitle("处理完成");
                                    positiveButton.setText("确认");
                                    negativeButton.setVisibility(View.GONE); // 隐藏取消按钮
                                    // Same confirm behaviour as the join-only flow: notify, close,
                                    // then leave the screen.
                                    positiveButton.setOnClickListener(v -> {
                                        if (listener != null) {
                                            listener.onMixSuccess(outputPath);
                                        }
                                        logDialog.dismiss();
                                        requireActivity().onBackPressed();
                                    });
                                } else {
                                    logTextView.append("处理失败：输出文件无效（0KB）\n");
                                    logDialog.setTitle("处理失败");
                                    positiveButton.setText("关闭");
                                    negativeButton.setVisibility(View.GONE); // 隐藏取消按钮
                                    positiveButton.setOnClickListener(v -> logDialog.dismiss());
                                }
                            } else {
                                String error = mixSession.getFailStackTrace();
                                // The full FFmpeg output is shown as well as the stack trace, to
                                // show why the mix step failed.
                                String output = mixSession.getOutput();
                                logTextView.append("混音失败详情:\n");
                                logTextView.append("错误堆栈: " + (error != null ? error : "无") + "\n");
                                logTextView.append("FFmpeg输出: " + (output != null ? output : "无") + "\n");
                                logDialog.setTitle("混音失败");
                                positiveButton.setText("关闭");
                                negativeButton.setVisibility(View.GONE); // 隐藏取消按钮
                                positiveButton.setOnClickListener(v -> logDialog.dismiss());
                            }
                        });

                        // 清理临时文件
                        if (tempFile.exists()) {
                            boolean deleted = tempFile.delete();
                            requireActivity().runOnUiThread(() -> {
                                logTextView.append("临时文件清理: " + (deleted ? "成功" : "失败") + "\n");
                            });
                        }

                    } else {
                        // The join reported success but left no usable intermediate file, so the
                        // mix step is skipped.
                        requireActivity().runOnUiThread(() -> {
                            logTextView.append("合并步骤失败：临时文件不存在或为空\n");
                            logDialog.setTitle("处理失败");
                            positiveButton.setText("关闭");
                            negativeButton.setVisibility(View.GONE); // 隐藏取消按钮
                            positiveButton.setOnClickListener(v -> logDialog.dismiss());
                        });
                    }
                } else {
                    requireActivity().runOnUiThread(() -> {
                        // The join step failed. Its stack trace and full FFmpeg output are both
                        // shown.
                        String error = concatSession.getFailStackTrace();
                        logTextView.append("合并步骤失败: " + (error != null ? error : "未知错误") + "\n");
                        logTextView.append("FFmpeg输出: " + concatSession.getOutput() + "\n");
                        logDialog.setTitle("处理失败");
                        positiveButton.setText("关闭");
                        negativeButton.setVisibility(View.GONE); // 隐藏取消按钮
                        positiveButton.setOnClickListener(v -> logDialog.dismiss());
                    });
                }

            } catch (Exception e) {
                // 堆栈追踪信息捕获和显示
                final Exception finalE = e;
                // Reports the exception message and its full stack trace in the log dialog.
                requireActivity().runOnUiThread(() -> {
                    logTextView.append("处理错误: " + finalE.getMessage() + "\n");
                    logTextView.append("堆栈追踪: " + Log.getStackTraceString(finalE) + "\n");
                    logDialog.setTitle("处理错误");
                    positiveButton.setText("关闭");
                    negativeButton.setVisibility(View.GONE); // 隐藏取消按钮
                    positiveButton.setOnClickListener(v -> logDialog.dismiss());
                });
            }
        }).start();
    }

    /**
     * 音频轨道类（用于合并和混音）
     */
    public static class AudioTrack {
        String path;
        String name;
        int duration;
        String id;

        public AudioTrack(String path) {
            this.path = path;
            this.name = new File(path).getName();
            this.duration = getAudioDuration(path);
            this.id = java.util.UUID.randomUUID().toString();
        }

        /**
         * Reads the duration string, in milliseconds, from the file's metadata. A missing value,
         * an unreadable file or a non-numeric string all give 0, which the list shows as "0:00"
         * and which adds nothing to the total. release runs in finally, and its IOException is
         * only logged.
         */
        private int getAudioDuration(String path) {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(path);
                String dur = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return dur != null ? Integer.parseInt(dur) : 0;
            } catch (Exception e) {
                Log.e(TAG, "获取音频时长失败: " + e.getMessage());
                return 0;
            } finally {
                try {
                    r.release();
                } catch (IOException e) {
                    Log.e(TAG, "释放MediaMetadataRetriever失败: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 混音轨道类
     */
    public static class MixAudioTrack {
        String path;
        String name;
        int duration;
        /**
         * Scale factor passed to FFmpeg's volume filter. The volume seek bar's 0-100 is stored as
         * 0.0-1.0.
         */
        float volume = 1.0f;
        /**
         * Offset in whole seconds, because the seek bar sets it from an int. The mix filter
         * multiplies it by 1000 for adelay.
         */
        float startTime = 0.0f;
        String id;

        public MixAudioTrack(String path) {
            this.path = path;
            this.duration = getAudioDuration(path);
            this.name = new File(path).getName();
            this.id = java.util.UUID.randomUUID().toString();
        }

        /**
         * Same duration lookup as AudioTrack, with the same fallback to 0.
         */
        private int getAudioDuration(String path) {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(path);
                String dur = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return dur != null ? Integer.parseInt(dur) : 0;
            } catch (Exception e) {
                Log.e(TAG, "获取音频时长失败: " + e.getMessage());
                return 0;
            } finally {
                try {
                    r.release();
                } catch (IOException e) {
                    Log.e(TAG, "释放MediaMetadataRetriever失败: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 合并列表适配器
     */
    private static class ConcatAdapter extends RecyclerView.Adapter<ConcatAdapter.Holder> {
        /**
         * The fragment's own list, not a copy, so a removal here also removes the track from the
         * next join.
         */
        private final List<AudioTrack> tracks;

        public ConcatAdapter(List<AudioTrack> tracks) {
            this.tracks = tracks;
        }

        @NonNull
        @Override
        public ConcatAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_concat_audio, parent, false);
            return new ConcatAdapter.Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ConcatAdapter.Holder holder, int position) {
            AudioTrack track = tracks.get(position);
            holder.tvName.setText(track.name);
            holder.tvName.setSelected(true); // 启用跑马灯效果

            // 格式化时长（秒 -> 分:秒）
            int durSec = track.duration / 1000;
            holder.tvDuration.setText(String.format("%d:%02d", durSec/60, durSec%60));

            // 删除按钮点击事件
            holder.ivRemove.setOnClickListener(v -> {
                tracks.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, tracks.size()); // 通知后续项更新位置
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        // 合并列表ViewHolder
        static class Holder extends RecyclerView.ViewHolder {
            TextView tvName;
            TextView tvDuration;
            ImageView ivRemove;

            public Holder(@NonNull View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvName);
                tvDuration = itemView.findViewById(R.id.tvDuration);
                ivRemove = itemView.findViewById(R.id.ivRemove);
            }
        }
    }

    /**
     * 混音轨道列表适配器
     */
    private static class MixAdapter extends RecyclerView.Adapter<MixAdapter.Holder> {
        private final List<MixAudioTrack> tracks;
        /**
         * Upper bound, in seconds, for every row's start-time seek bar. It is the joined length
         * with the fraction dropped.
         */
        private int maxStartTime = 0; // 拖动时长上限（秒）

        public MixAdapter(List<MixAudioTrack> tracks, int totalDurationMs) {
            this.tracks = tracks;
            // Integer milliseconds-to-seconds conversion, e.g. 120500 becomes 120.
            this.maxStartTime = totalDurationMs / 1000; // 转换为秒
        }

        // 更新拖动时长上限并刷新视图
        public void setMaxStartTime(int duration) {
            maxStartTime = duration;
            // Rebinds every row so each position seek bar picks up the new maximum.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public MixAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_mix_audio_new, parent, false);
            return new MixAdapter.Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MixAdapter.Holder holder, int position) {
            MixAudioTrack track = tracks.get(position);
            holder.tvName.setText(track.name);
            holder.tvName.setSelected(true); // 启用跑马灯效果

            // 显示时长
            int durSec = track.duration / 1000;
            holder.tvDuration.setText(String.format("时长: %d:%02d", durSec/60, durSec%60));

            // 初始化拖动进度（起始时间）
            holder.positionSeekBar.setMax(maxStartTime);
            int progress = (int) track.startTime;
            holder.positionSeekBar.setProgress(progress);
            holder.tvPositionValue.setText(String.format("%d:%02d", progress/60, progress%60));

            // 拖动进度变化监听
            holder.positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        track.startTime = progress; // 更新起始时间（秒）
                        holder.tvPositionValue.setText(
                                String.format("%d:%02d", progress/60, progress%60)
                        );
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // 初始化音量（0-100% → 0-100）
            int volumePercent = (int) (track.volume * 100);
            holder.volumeSeekBar.setProgress(volumePercent);
            holder.tvVolume.setText(volumePercent + "%");

            // 音量变化监听
            holder.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Example: a drag to 75 stores 0.75, which the mix filter writes as
                        // "volume=0.75".
                        track.volume = progress / 100f; // 转换为0-1.0的浮点数
                        holder.tvVolume.setText(progress + "%");
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // 删除按钮点击事件
            holder.ivRemove.setOnClickListener(v -> {
                tracks.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, tracks.size()); // 更新后续项
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        // 混音列表ViewHolder
        static class Holder extends RecyclerView.ViewHolder {
            TextView tvName;
            TextView tvVolume;
            TextView tvDuration;
            TextView tvPositionValue;
            SeekBar volumeSeekBar;
            SeekBar positionSeekBar;
            ImageView ivRemove;

            public Holder(@NonNull View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvName);
                tvVolume = itemView.findViewById(R.id.tvVolume);
                tvPositionValue = itemView.findViewById(R.id.tvPositionValue);
                tvDuration = itemView.findViewById(R.id.tvDuration);
                volumeSeekBar = itemView.findViewById(R.id.volumeSeekBar);
                positionSeekBar = itemView.findViewById(R.id.positionSeekBar);
                ivRemove = itemView.findViewById(R.id.ivRemove);
            }
        }
    }
}
