/*
 * Lists device videos for one chosen operation mode, lets the user search, sort and select them,
 * and hands the selection to that mode's handler. The mode is read from the arguments in onCreate.
 * onCreateView then wires the views, the adapter, pull-to-refresh and the buttons, and finally
 * requests read permission; the first load only starts from the permission result. Batch work
 * shares the public progress fields and showProgressDialog, appendLog and onTaskDone. Output paths
 * gathered in successFiles are highlighted and scrolled to after the next reload. One Handler
 * carries every delayed reload and highlight timer, and it is cleared when the view or the
 * fragment is destroyed.
 */
package com.welnotra.atool.ui;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.Sort;
import com.welnotra.atool.ui.VideoFunction.AudioExtraction;
import com.welnotra.atool.ui.VideoFunction.CropVideo;
import com.welnotra.atool.ui.VideoFunction.FrameExtractionUtils;
import com.welnotra.atool.ui.VideoFunction.SenseVoiceSubtitleDialog;
import com.welnotra.atool.ui.VideoFunction.Utils;
import com.welnotra.atool.ui.VideoFunction.VideoAiEnhanceUtils;
import com.welnotra.atool.ui.VideoFunction.VideoBackgroundSoundFragment;
import com.welnotra.atool.ui.VideoFunction.VideoCompressionUtils;
import com.welnotra.atool.ui.VideoFunction.VideoCover;
import com.welnotra.atool.ui.VideoFunction.VideoForegroundBackgroundUtils;
import com.welnotra.atool.ui.VideoFunction.VideoFormatConversionUtils;
import com.welnotra.atool.ui.VideoFunction.VideoMergeUtils;
import com.welnotra.atool.ui.VideoFunction.VideoPlayBackUtils;
import com.welnotra.atool.ui.VideoFunction.VideoSingleSelectionInterface;
import com.welnotra.atool.ui.VideoFunction.VideoSpeed;
import com.welnotra.atool.ui.VideoFunction.VideoToGifUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements Utils.FileOperationCallback so the rename and delete helpers started from the item
 * popup menu can report new paths and ask for a reload.
 */
public class VideoListFragment extends Fragment implements Utils.FileOperationCallback {

    private static final String TAG = "VideoListFragment";

    // ==================== 常量定义 ====================
    private static final String ARG_MODE = "mode";
    /**
     * Mode values 0 to 13 choose which handler the process button runs and are also passed to the
     * adapter. A value outside this set makes the process button do nothing, because its if-chain
     * has no else branch.
     */
    public static final int MODE_EXTRACT = 0;
    public static final int MODE_TRIM = 1;
    public static final int MODE_TO_GIF = 2;
    public static final int MODE_COMPRESS = 3;
    public static final int MODE_CONVERT = 4;
    public static final int MODE_PLAYBACK = 5;
    public static final int MODE_FRAME_EXTRACTION = 6;
    public static final int MODE_AI_ENHANCE = 7;
    public static final int MODE_BACKGROUND_SOUND = 8;
    public static final int MODE_MERGE = 9;
    public static final int MODE_COVER = 10;
    public static final int MODE_FORE_BACKGROUND = 11;
    public static final int MODE_SPEED = 12;
    public static final int MODE_SUBTITLE_RECOGNITION = 13;


    private static final String TARGET_DIR = "/storage/emulated/0/welnotra/ATool/Project";
    private static final String CONFIG_FILE = "/storage/emulated/0/welnotra/ATool/config_type.json";

    // ==================== 路由相关字段 ====================
    private int currentMode = MODE_EXTRACT;

    // ==================== 视图组件 ====================
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvCount;
    private Button btnProcess;
    private ImageButton btnSearch, btnSort, btnSelectAll, btnUnselectAll;
    private EditText etSearch;

    // ==================== 适配器和业务数据 ====================
    private VideoListAdapter adapter;
    /**
     * Index into Sort.getSortOptions(). It is loaded in onCreate, passed to the adapter, and used
     * as the preselected row of the sort dialog.
     */
    private int lastSortType = 0;

    // ==================== 进度处理相关字段 ====================
    public AlertDialog progressDialog;
    /**
     * The log view and scroll view are created by showProgressDialog and are null until it has run
     * at least once.
     */
    public TextView progressTvLog;
    public ScrollView progressScroll;
    /**
     * Number of distinct tasks reported finished in the current batch. It is compared against
     * progressTotal in onTaskDone to detect the end.
     */
    public final AtomicInteger progressCounter = new AtomicInteger(0);
    /**
     * Expected task count for the current batch, set to the selection size before the progress
     * dialog opens.
     */
    public int progressTotal = 0;
    /**
     * Video names already counted by onTaskDone, so a second report for the same name does not
     * advance the counter.
     */
    public final Set<String> processedVideos = new HashSet<>();
    /**
     * Output paths to highlight after the next load. It is filled by extraction callbacks, result
     * callbacks and onOperationSuccess, and emptied by highlightNewFiles.
     */
    public final Set<String> successFiles = new HashSet<>();
    /**
     * No-argument Handler bound to the Looper of the thread that constructs the fragment. Every
     * delayed reload, spinner stop and highlight timer goes through it, so a single
     * removeCallbacksAndMessages(null) cancels them all.
     */
    private final Handler refreshHandler = new Handler();

    // ==================== 权限管理 ====================
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // Videos load only if every permission was granted. An empty result map
                        // leaves ok true and still loads.
                        boolean ok = true;
                        for (Boolean b : result.values()) {
                            if (!b) ok = false;
                        }
                        if (ok) {
                            loadVideos();
                        } else {
                            Toast.makeText(getContext(), "\u9700\u8981\u5b58\u50a8\u6743\u9650\u624d\u80fd\u663e\u793a\u89c6\u9891", Toast.LENGTH_SHORT).show();
                        }
                    });

    // ==================== Fragment 实例化 ====================
    public static VideoListFragment newInstance(int mode) {
        // Storing the mode in the arguments Bundle lets it survive fragment recreation; onCreate
        // reads it back.
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    // ==================== 生命周期方法 ====================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Falls back to 0, which is MODE_EXTRACT, when the key is absent.
            currentMode = getArguments().getInt(ARG_MODE, 0);
        }
        // Runs before onCreateView, so setupAdapter already has the saved sort index.
        readConfig();
    }

    // ==================== 配置管理方法 ====================
    private void readConfig() {
        lastSortType = Sort.readSortType();
    }

    private void saveSortType(int type) {
        Sort.saveSortType(type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: initViews fills the view fields that every later step dereferences,
        // setupAdapter must precede the listeners that call the adapter, and checkPermission comes
        // last because a grant immediately calls loadVideos.
        View root = inflater.inflate(R.layout.fragment_video_list, container, false);
        initViews(root);
        setupAdapter();
        setupSwipeRefresh();
        setupClickListeners();
        checkPermission();
        return root;
    }

    private void initViews(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        tvCount = root.findViewById(R.id.tvCount);
        btnProcess = root.findViewById(R.id.btnExtract);
        btnSearch = root.findViewById(R.id.btnSearch);
        btnSort = root.findViewById(R.id.btnSort);
        btnSelectAll = root.findViewById(R.id.btnSelectAll);
        btnUnselectAll = root.findViewById(R.id.btnUnselectAll);
        etSearch = root.findViewById(R.id.etSearch);
    }

    private void setupAdapter() {
        adapter = new VideoListAdapter();
        // Mode and sort are handed over before any listener is attached, so the first load already
        // uses them.
        adapter.setCurrentMode(currentMode);
        adapter.setLastSortType(lastSortType);

        adapter.setToolbarStateChangeListener(new VideoListAdapter.ToolbarStateChangeListener() {
            @Override
            public void onToolbarStateChanged(boolean enabled) {
                setToolbarEnabled(enabled);
            }
        });

        adapter.setDataLoadListener(new VideoListAdapter.DataLoadListener() {
            @Override
            public void onDataLoaded(List<VideoListAdapter.VideoItem> videos) {
                onDataLoadedSuccess(videos);
            }

            @Override
            public void onLoadFailed(String error) {
                onDataLoadFailed(error);
            }
        });

        adapter.setOnVideoItemClickListener(new VideoListAdapter.OnVideoItemClickListener() {
            @Override
            public void onVideoCheckedChanged(VideoListAdapter.VideoItem videoItem, boolean isChecked) {
                // Speed mode works on a single video, so each check change goes through the
                // single-selection helper before the count is refreshed.
                if (currentMode == MODE_SPEED) {
                    VideoSingleSelectionInterface.handleSingleSelection(adapter, videoItem, isChecked);
                }
                updateCount();
            }

            @Override
            public void onVideoLongClick(VideoListAdapter.VideoItem videoItem, View anchorView) {
                showVideoItemPopupMenu(videoItem, anchorView);
            }

            @Override
            public void onThumbnailClick(VideoListAdapter.VideoItem videoItem) {
                playVideo(videoItem);
            }

            @Override
            public void onRefreshRequested() {
                // Reload is delayed 500 ms and posted on refreshHandler, so it is cancelled if the
                // view is destroyed first.
                refreshHandler.postDelayed(VideoListFragment.this::loadVideos, 500);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        // Starts a reload and, as a fallback, stops the spinner after 1000 ms if the load
        // callbacks have not already stopped it.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            loadVideos();
            refreshHandler.postDelayed(() -> {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);
        });
        // Spinner colours come from the current theme's Material primary, secondary and tertiary
        // attributes.
        swipeRefreshLayout.setColorSchemeColors(
                getThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary),
                getThemeColor(requireContext(), com.google.android.material.R.attr.colorSecondary),
                getThemeColor(requireContext(), com.google.android.material.R.attr.colorTertiary)
        );
    }

    private void setupClickListeners() {
        // The search button has two roles. While the field is visible it runs the search and hides
        // the keyboard. While the field is hidden it reveals the field through toggleSearch.
        btnSearch.setOnClickListener(v -> {
            if (etSearch.getVisibility() == View.VISIBLE) {
                adapter.performSearch(etSearch.getText().toString());
                hideKeyboard();
            } else {
                toggleSearch();
            }
        });

        // Routes the single process button to the handler for currentMode. Each handler first
        // checks that at least one video is selected.
        btnProcess.setOnClickListener(v -> {
            if (currentMode == MODE_EXTRACT) {
                onExtract();
            } else if (currentMode == MODE_TRIM) {
                onTrim();
            } else if (currentMode == MODE_TO_GIF) {
                onToGif();
            } else if (currentMode == MODE_COMPRESS) {
                onCompress();
            } else if (currentMode == MODE_CONVERT) {
                onConvert();
            } else if (currentMode == MODE_PLAYBACK) {
                onPlayBack();
            } else if (currentMode == MODE_FRAME_EXTRACTION) {
                onFrameExtraction();
            } else if (currentMode == MODE_AI_ENHANCE) {
                onAiEnhance();
            } else if (currentMode == MODE_BACKGROUND_SOUND) {
                onBackgroundSound();
            } else if (currentMode == MODE_MERGE) {
                onMerge();
            } else if (currentMode == MODE_COVER) {
                onCoverReplace();
            } else if (currentMode == MODE_FORE_BACKGROUND) {
                onForegroundBackground();
            } else if (currentMode == MODE_SPEED) {
                onSpeed();
            } else if (currentMode == MODE_SUBTITLE_RECOGNITION) {
                onSubtitleRecognition();
            }
        });

        btnSort.setOnClickListener(v -> showSortDialog());
        // Select-all and unselect-all change adapter state without a callback per item, so the
        // count label is refreshed by hand.
        btnSelectAll.setOnClickListener(v -> {
            adapter.selectAll(true);
            updateCount();
        });
        btnUnselectAll.setOnClickListener(v -> {
            adapter.selectAll(false);
            updateCount();
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke, then refreshes the selected-count label after the
                // filter change.
                adapter.performSearch(s.toString());
                updateCount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Only the IME search action is consumed. Returning false for other actions leaves
            // them to default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                adapter.performSearch(etSearch.getText().toString());
                hideKeyboard();
                return true;
            }
            return false;
        });
    }

    // ==================== 工具栏状态管理 ====================
    private void setToolbarEnabled(boolean enabled) {
        // Can be invoked by the adapter from any thread. Attachment is checked both before posting
        // and inside the runnable, because the fragment may detach in between. The process button
        // is not affected.
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            btnSearch.setEnabled(enabled);
            btnSort.setEnabled(enabled);
            btnSelectAll.setEnabled(enabled);
            btnUnselectAll.setEnabled(enabled);
            etSearch.setEnabled(enabled);

            // Enabled controls are tinted with colorPrimary. Disabled controls are tinted with
            // colorOnSurface and also faded to 50% alpha.
            int colorPrimary = getThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary);
            int colorDisabled = getThemeColor(requireContext(), com.google.android.material.R.attr.colorOnSurface);

            if (enabled) {
                btnSearch.setColorFilter(colorPrimary);
                btnSort.setColorFilter(colorPrimary);
                btnSelectAll.setColorFilter(colorPrimary);
                btnUnselectAll.setColorFilter(colorPrimary);
                etSearch.setTextColor(colorPrimary);
            } else {
                btnSearch.setColorFilter(colorDisabled);
                btnSort.setColorFilter(colorDisabled);
                btnSelectAll.setColorFilter(colorDisabled);
                btnUnselectAll.setColorFilter(colorDisabled);
                etSearch.setTextColor(colorDisabled);
            }

            float alpha = enabled ? 1.0f : 0.5f;
            btnSearch.setAlpha(alpha);
            btnSort.setAlpha(alpha);
            btnSelectAll.setAlpha(alpha);
            btnUnselectAll.setAlpha(alpha);
            etSearch.setAlpha(alpha);
        });
    }

    // ==================== 数据加载回调处理 ====================
    private void onDataLoadedSuccess(List<VideoListAdapter.VideoItem> videos) {
        // Posts to the UI thread and checks attachment twice, as in setToolbarEnabled. The count
        // is refreshed, the pending highlight is scheduled, and any running refresh spinner is
        // stopped.
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            updateCount();
            highlightNewFiles();
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void onDataLoadFailed(String error) {
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            // Shows the adapter's error text in a short toast and stops the spinner, so a failed
            // pull-to-refresh does not keep spinning.
            Toast.makeText(requireContext(), "\u52a0\u8f7d\u5931\u8d25: " + error, Toast.LENGTH_SHORT).show();
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    // ==================== 公共方法：供外部调用 ====================
    public void loadVideos() {
        // Public entry used by permission grants, swipe refresh, delayed refreshes and result
        // callbacks. It does nothing once the fragment is detached.
        if (getActivity() == null || !isAdded()) {
            Log.w(TAG, "Fragment\u5df2detached\uff0c\u53d6\u6d88\u52a0\u8f7d");
            return;
        }

        // Any load already in progress is cancelled before a new one starts, so overlapping
        // triggers leave only the latest request running.
        adapter.cancelLoad();
        adapter.loadVideos(requireContext());
    }

    // ==================== 工具方法 ====================
    private void hideKeyboard() {
        // Uses the window token of whichever view currently has focus. With no focused view, the
        // keyboard is left as is.
        if (getActivity() == null) {
            return;
        }
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private void toggleSearch() {
        // Showing the field requests focus first, so the implicit soft-input request has a target.
        // Hiding it clears the text and resets the filter with an empty query.
        if (etSearch.getVisibility() == View.GONE) {
            etSearch.setVisibility(View.VISIBLE);
            etSearch.requestFocus();
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        } else {
            etSearch.setVisibility(View.GONE);
            etSearch.setText("");
            adapter.performSearch("");
            hideKeyboard();
        }
    }

    /**
     * resolveAttribute with resolveRefs true follows theme references down to the final value. For
     * a colour attribute, data holds the packed ARGB int.
     */
    private int getThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    private void checkPermission() {
        // API 33 and later use the media-specific READ_MEDIA_VIDEO permission; older versions use
        // READ_EXTERNAL_STORAGE. The request runs each time the view is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(
                    new String[]{Manifest.permission.READ_MEDIA_VIDEO});
        } else {
            permissionLauncher.launch(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        }
    }

    /**
     * After a 1000 ms delay, each stored path is matched against the first filtered-list item with
     * an equal path. Matches become highlight positions and non-matches are dropped. The view
     * scrolls to the largest matched index, and highlights are cleared after 3000 ms. Example:
     * successFiles {a, b} and a filtered list [x, a, y] give positions {1}; b is dropped and the
     * view scrolls to 1.
     */
    private void highlightNewFiles() {
        if (successFiles.isEmpty()) return;

        refreshHandler.postDelayed(() -> {
            Set<Integer> positions = new HashSet<>();
            List<String> filesToRemove = new ArrayList<>();
            List<VideoListAdapter.VideoItem> filteredList = adapter.getFilteredList();

            for (String filePath : successFiles) {
                boolean found = false;
                for (int i = 0; i < filteredList.size(); i++) {
                    if (filePath.equals(filteredList.get(i).path)) {
                        positions.add(i);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    filesToRemove.add(filePath);
                }
            }

            for (String filePath : filesToRemove) {
                successFiles.remove(filePath);
            }

            if (!positions.isEmpty()) {
                adapter.setHighlightPositions(positions);

                // positions is non-empty at this point, so the -1 fallback never applies and last
                // is always a valid index.
                int last = positions.stream()
                        .max((a, b) -> a.compareTo(b))
                        .orElse(-1);
                if (last >= 0) {
                    recyclerView.smoothScrollToPosition(last);
                }
                refreshHandler.postDelayed(() -> {
                    adapter.clearHighlightPositions();
                }, 3000);
            }
            // Emptied whether or not anything matched, so each batch of results is highlighted at
            // most once.
            successFiles.clear();
        }, 1000);
    }

    private void showSortDialog() {
        // The choice listener is null, so picking a row only moves the radio check. Nothing is
        // applied until the positive button.
        String[] ops = Sort.getSortOptions();
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("\u6392\u5e8f\u65b9\u5f0f")
                .setSingleChoiceItems(ops, lastSortType, null)
                .setPositiveButton("\u786e\u5b9a", (d, which) -> {
                    // Reads the checked row from the dialog's list view. A value of -1 means no
                    // row is checked, and the current sort is kept.
                    int selected = ((AlertDialog) d).getListView().getCheckedItemPosition();
                    if (selected >= 0) {
                        // The new index is stored in the field, persisted through Sort, and
                        // applied to the adapter, so it also survives a restart.
                        lastSortType = selected;
                        saveSortType(selected);
                        adapter.setSortType(selected);
                        updateCount();
                    }
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }

    private void updateCount() {
        // Reads the adapter's current selected count into the label.
        int cnt = adapter.getSelectedCount();
        tvCount.setText("\u5df2\u9009\u62e9 " + cnt + " \u4e2a");
    }

    // ==================== 业务功能方法 ====================
    private void onExtract() {
        // The selection is captured before the format dialog opens, so later check changes do not
        // alter this batch.
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bf7\u5148\u9009\u62e9\u89c6\u9891");
            return;
        }

        List<String> formats = loadAudioFormats();
        if (formats.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bfb\u53d6\u683c\u5f0f\u914d\u7f6e\u5931\u8d25");
            return;
        }

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(com.welnotra.atool.R.string.select_format))
                .setItems(formats.toArray(new String[0]), (d, which) -> {
                    // which indexes the same list shown in the dialog. Progress state is reset
                    // before the dialog opens, so leftovers from a previous batch do not count.
                    String ext = formats.get(which);
                    progressTotal = selected.size();
                    progressCounter.set(0);
                    processedVideos.clear();
                    successFiles.clear();
                    showProgressDialog("\u6279\u91cf\u63d0\u53d6\u4e2d\u2026(\u5171 " + progressTotal + " \u4e2a)");

                    for (VideoListAdapter.VideoItem v : selected) {
                        AudioExtraction.VideoItem audioItem = new AudioExtraction.VideoItem(
                                v.id, v.name, v.path);

                        // Starts one extraction per selected video with the chosen extension.
                        // Success and failure both call onTaskDone, so the counter can reach
                        // progressTotal even when some videos fail.
                        AudioExtraction.extractAudio(requireContext(), audioItem, ext,
                                new AudioExtraction.AudioExtractionCallback() {
                                    @Override
                                    public void onExtractionStarted(String videoName) {
                                        appendLog("\u5f00\u59cb\u63d0\u53d6: " + videoName);
                                    }

                                    @Override
                                    public void onExtractionSuccess(String videoName, String outputPath) {
                                        // Only successful outputs are recorded for highlighting
                                        // after the confirm button triggers a reload.
                                        successFiles.add(outputPath);
                                        onTaskDone(videoName);
                                    }

                                    @Override
                                    public void onExtractionFailed(String videoName, String error) {
                                        onTaskDone(videoName);
                                    }

                                    @Override
                                    public void onExtractionFinished() {
                                        // 无需额外操作
                                    }

                                    @Override
                                    public void onLog(String log) {
                                        appendLog(log);
                                    }
                                });
                    }
                })
                .show();
    }

    private void onSpeed() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bf7\u5148\u9009\u62e9\u89c6\u9891");
            return;
        }

        // If several videos are checked, the selection is cut down by the helper and then re-read,
        // and the count label follows. If exactly one does not remain, the method returns without
        // a message.
        if (selected.size() > 1) {
            VideoSingleSelectionInterface.enforceSingleSelection(adapter);
            selected = adapter.getSelectedVideos();
            updateCount();
        }

        if (selected.size() != 1) return;

        VideoListAdapter.VideoItem videoItem = selected.get(0);
        // Opens the speed screen for the one path. It replaces the activity's root content view
        // and joins the back stack, so Back returns to this list.
        VideoSpeed fragment = VideoSpeed.newInstance(videoItem.path);

        fragment.setSpeedCallback(new VideoSpeed.SpeedCallback() {
            @Override
            public void onSpeedComplete(ArrayList<String> successPaths) {
                // The callback reloads only when it receives at least one output path, and those
                // paths are then highlighted.
                if (successPaths != null && !successPaths.isEmpty()) {
                    successFiles.addAll(successPaths);
                    loadVideos();
                }
            }
        });

        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack("video_speed")
                .commit();
    }

    // 处理字幕识别按钮点击
    private void onSubtitleRecognition() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bf7\u5148\u9009\u62e9\u89c6\u9891");
            return;
        }
        // The dialog receives this fragment together with the selection.
        new SenseVoiceSubtitleDialog(this,selected).show();
    }

    private void onTrim() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bf7\u5148\u9009\u62e9\u89c6\u9891");
            return;
        }
        // The trim, GIF, compression, format, playback, frame, AI enhancement, merge and
        // foreground/background helpers all receive this fragment and the non-empty selection.
        CropVideo.showTrimDialog(this, selected);
    }

    private void onToGif() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bf7\u5148\u9009\u62e9\u89c6\u9891");
            return;
        }
        VideoToGifUtils.showGifDialog(this, selected);
    }

    private void onCompress() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bf7\u5148\u9009\u62e9\u89c6\u9891");
            return;
        }
        VideoCompressionUtils.showCompressionDialog(this, selected);
    }

    private void onConvert() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bf7\u5148\u9009\u62e9\u89c6\u9891");
            return;
        }
        VideoFormatConversionUtils.showFormatDialog(this, selected);
    }

    private void onPlayBack() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bf7\u5148\u9009\u62e9\u89c6\u9891");
            return;
        }
        VideoPlayBackUtils.showPlayBackDialog(this, selected);
    }

    private void onFrameExtraction() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bf7\u5148\u9009\u62e9\u89c6\u9891");
            return;
        }
        FrameExtractionUtils.showFrameExtractionDialog(this, selected);
    }

    private void onAiEnhance() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bf7\u5148\u9009\u62e9\u89c6\u9891");
            return;
        }
        VideoAiEnhanceUtils.showModelSelectionDialog(this, selected);
    }

    private void onBackgroundSound() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bf7\u5148\u9009\u62e9\u89c6\u9891");
            return;
        }

        // Copied into an ArrayList because newInstance takes that type.
        ArrayList<VideoListAdapter.VideoItem> list = new ArrayList<>(selected);

        // The result listener is keyed by the request key and bound to this fragment's lifecycle.
        // It is set before the screen opens, and results are delivered once this fragment is
        // started again. It reads the success_paths list and reloads only if it is non-empty.
        requireActivity().getSupportFragmentManager()
                .setFragmentResultListener("background_sound_result", this,
                        (requestKey, result) -> {
                            ArrayList<String> successPaths = result.getStringArrayList(
                                    "success_paths");
                            if (successPaths != null && !successPaths.isEmpty()) {
                                successFiles.addAll(successPaths);
                                loadVideos();
                            }
                        });

        VideoBackgroundSoundFragment fragment = VideoBackgroundSoundFragment.newInstance(list);
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack("background_sound")
                .commit();
    }

    private void onMerge() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bf7\u5148\u9009\u62e9\u89c6\u9891");
            return;
        }

        // Merging needs at least two inputs, so a single selection gets its own message instead of
        // reaching the merge dialog.
        if (selected.size() < 2) {
            showDialog("\u63d0\u793a", "\u89c6\u9891\u5408\u5e76\u9700\u8981\u81f3\u5c11\u9009\u62e92\u4e2a\u89c6\u9891\u6587\u4ef6");
            return;
        }

        VideoMergeUtils.showMergeDialog(this, selected);
    }

    private void onCoverReplace() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bf7\u5148\u9009\u62e9\u89c6\u9891");
            return;
        }

        // The cover screen takes plain paths, so only item.path is passed on.
        ArrayList<String> videoPaths = new ArrayList<>();
        for (VideoListAdapter.VideoItem item : selected) {
            videoPaths.add(item.path);
        }

        VideoCover fragment = VideoCover.newInstance(videoPaths);

        // Like the speed screen, completion adds the returned paths for highlighting and reloads
        // only when at least one path comes back.
        fragment.setCoverReplaceCallback(new VideoCover.CoverReplaceCallback() {
            @Override
            public void onCoverReplaceComplete(ArrayList<String> successPaths) {
                if (successPaths != null && !successPaths.isEmpty()) {
                    successFiles.addAll(successPaths);
                    loadVideos();
                }
            }
        });

        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack("video_cover")
                .commit();
    }

    private void onForegroundBackground() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("\u63d0\u793a", "\u8bf7\u5148\u9009\u62e9\u89c6\u9891");
            return;
        }
        VideoForegroundBackgroundUtils.showForegroundBackgroundDialog(this, selected);
    }

    // ==================== 进度对话框管理 ====================
    public void showProgressDialog(String title) {
        // Builds the dialog body in code: a scroll view of fixed height holding a selectable log
        // text, then a 60 dp spacer. Padding is given in raw pixels.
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
        // Converts 500 dp to pixels. At density 2.75 this gives 1375 px, so long logs scroll
        // inside this box instead of growing the dialog.
        int maxHeight = (int) (500 * getResources().getDisplayMetrics().density);
        scrollParams.height = maxHeight;
        progressScroll.setLayoutParams(scrollParams);
        progressScroll.addView(progressTvLog);
        layout.addView(progressScroll);

        View buttonSpacer = new View(requireContext());
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (60 * getResources().getDisplayMetrics().density));
        buttonSpacer.setLayoutParams(spacerParams);
        layout.addView(buttonSpacer);

        // The positive button has a null listener. It is created only so onTaskDone can reveal it
        // later; it is hidden as soon as the dialog shows.
        progressDialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton("\u8bf7\u7a0d\u5019", null)
                .create();

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnShowListener(dialog -> {
            Button positiveButton = progressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setVisibility(View.GONE);
            }
        });

        progressDialog.show();
        // Set after show(). Returning true consumes every key, including Back, so the dialog
        // cannot be left before the batch ends.
        progressDialog.setOnKeyListener((dialog, keyCode, event) -> true);
    }

    /**
     * Safe to call from worker callbacks: the append and the scroll run on the UI thread. Each
     * line gets its own newline, and the view scrolls to the bottom so the newest line stays
     * visible.
     */
    public void appendLog(String line) {
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            progressTvLog.append(line + "\n");
            progressScroll.fullScroll(ScrollView.FOCUS_DOWN);
        });
    }

    /**
     * Counts a finished task once per video name on the UI thread and updates the title to
     * done/total. Example: with progressTotal 3, the third distinct name makes done 3 and switches
     * the dialog to its finished state. A repeated name returns early.
     */
    public void onTaskDone(String videoName) {
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            if (processedVideos.contains(videoName)) return;
            processedVideos.add(videoName);

            int done = progressCounter.incrementAndGet();
            if (progressDialog != null) {
                String newTitle = String.format(Locale.getDefault(),
                        "\u6279\u91cf\u5904\u7406\u4e2d\u2026(%d/%d)", done, progressTotal);
                progressDialog.setTitle(newTitle);
            }

            // Uses >= rather than ==, so the finished state also applies if the counter passes the
            // total.
            if (done >= progressTotal) {
                if (progressDialog != null) {
                    progressDialog.setTitle("\u5168\u90e8\u5b8c\u6210");
                    Button positiveButton = progressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setVisibility(View.VISIBLE);
                        positiveButton.setText("\u786e\u8ba4");
                        // A listener set directly on the button replaces the dialog's own click
                        // handling. Dismissal is done here, followed by a reload that lets
                        // highlightNewFiles mark the new outputs.
                        positiveButton.setOnClickListener(v -> {
                            progressDialog.dismiss();
                            loadVideos();
                        });
                        positiveButton.requestFocus();
                    }
                    progressDialog.setCanceledOnTouchOutside(false);
                    // Clearing the key listener restores Back, which was blocked while the batch
                    // ran.
                    progressDialog.setOnKeyListener(null);

                    if (progressDialog.getWindow() != null) {
                        // Requests a new layout so the button that was GONE gets measured and
                        // placed.
                        progressDialog.getWindow().getDecorView().requestLayout();
                    }
                }
            }
        });
    }

    // ==================== 辅助方法 ====================
    private List<String> loadAudioFormats() {
        // Fixed list of eight extensions. Its order is the order shown in the extraction format
        // dialog.
        return Arrays.asList("mp3", "flac", "ogg", "aac", "m4a", "amr", "wma", "wav");
    }

    private List<String> loadVideoFormats() {
        return Arrays.asList("mp4","mkv","mov","avi","webm");
    }

    /**
     * Only attachment is checked before posting. The dialog is built and shown on the UI thread,
     * so callers on any thread can use it.
     */
    public void showDialog(String title, String message) {
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("\u786e\u5b9a", null)
                    .show();
        });
    }

    // ==================== 弹出菜单和操作方法 ====================
    private void showVideoItemPopupMenu(VideoListAdapter.VideoItem videoItem, View anchorView) {
        // Each of the three menu actions copies the list item's fields into a Utils.VideoItem.
        // Rename and delete pass this fragment as the callback, while properties needs none. Any
        // other menu id returns false so the event is not consumed.
        PopupMenu popup = new PopupMenu(requireContext(), anchorView);
        popup.inflate(R.menu.video_item_menu);

        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.menu_rename) {
                Utils.VideoItem utilsItem = new Utils.VideoItem(videoItem.id, videoItem.name,
                        videoItem.size, videoItem.duration, videoItem.date, videoItem.path);
                Utils.renameFile(requireContext(), utilsItem, this);
                return true;
            } else if (id == R.id.menu_delete) {
                Utils.VideoItem utilsItem = new Utils.VideoItem(videoItem.id, videoItem.name,
                        videoItem.size, videoItem.duration, videoItem.date, videoItem.path);
                Utils.deleteFile(requireContext(), utilsItem, this);
                return true;
            } else if (id == R.id.menu_properties) {
                Utils.VideoItem utilsItem = new Utils.VideoItem(videoItem.id, videoItem.name,
                        videoItem.size, videoItem.duration, videoItem.date, videoItem.path);
                Utils.showFileProperties(requireContext(), utilsItem);
                return true;
            }
            return false;
        });

        popup.show();
    }

    private void playVideo(VideoListAdapter.VideoItem videoItem) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = ContentUris.withAppendedId(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoItem.id);
        intent.setDataAndType(uri, "video/*");
        startActivity(intent);
    }

    // ==================== FileOperationCallback 实现 ====================
    @Override
    public void onOperationSuccess(String filePath) {
        // Only records the path. The highlight appears after the reload requested through
        // onRefreshRequested.
        successFiles.add(filePath);
    }

    @Override
    public void onOperationFailed() {
    }

    @Override
    public void onRefreshRequested() {
        // Same 500 ms delayed reload as the adapter's refresh request, cancellable through
        // refreshHandler.
        refreshHandler.postDelayed(this::loadVideos, 500);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes pending reloads, spinner stops and highlight timers, because they touch views
        // that are now gone, and cancels any running load.
        refreshHandler.removeCallbacksAndMessages(null);
        if (adapter != null) {
            adapter.cancelLoad();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the handler cleanup, releases the adapter, and dismisses a progress dialog that
        // is still showing, so it does not outlive the fragment.
        refreshHandler.removeCallbacksAndMessages(null);
        if (adapter != null) {
            adapter.cleanup();
            adapter = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
