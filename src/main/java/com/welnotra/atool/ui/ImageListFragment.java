/*
 * Shows the device's images in a list and passes the images the user picks to one tool, chosen by
 * the mode integer stored in the fragment arguments. ImageListAdapter loads, sorts, filters and
 * highlights the items and reports results back through listeners. This fragment keeps its own map
 * of selected items in the order they were checked, and checks that map against each mode's rules
 * before starting a tool. Output paths reported by tools, renames and AI saves go into
 * successFiles and are highlighted after the next reload. The public progress fields and methods
 * drive a batch progress dialog, and the batch helpers receive this fragment; showProgressDialog
 * must run before appendLog or onTaskDone, and progressTotal must be set before tasks finish.
 */
package com.welnotra.atool.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.AI.U2net.AiPhotoFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.Sort;
import com.welnotra.atool.ui.ImageFunction.AiEraseObjectFragment;
import com.welnotra.atool.ui.ImageFunction.AiImageEnhance;
import com.welnotra.atool.ui.ImageFunction.AiImageEnhanceUtils;
import com.welnotra.atool.ui.ImageFunction.GeometricTransformation;
import com.welnotra.atool.ui.ImageFunction.GifFrameExtractionUtils;
import com.welnotra.atool.ui.ImageFunction.ImageFormatConversionUtils;
import com.welnotra.atool.ui.ImageFunction.ImageToGifUtils;
import com.welnotra.atool.ui.ImageFunction.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the success listeners of the geometric and erase screens, so those screens can report
 * their output file back to this list.
 */
public class ImageListFragment extends Fragment implements
        GeometricTransformation.OnGeometricTransformationListener,
        AiEraseObjectFragment.OnAiEraseObjectListener {
    private static final String TAG = "ImageListFragment";

    // 模式常量
    public static final int MODE_CONVERT = 0;           // 格式转换
    public static final int MODE_GEOMETRIC = 100;       // 几何变换
    public static final int MODE_IMAGE_TO_GIF = 101;    // 图片转GIF
    public static final int MODE_GIF_FRAME_EXTRACTION = 102;    // GIF截帧
    public static final int MODE_AI_IMAGE_ENHANCE = 103;  // AI图像增强
    public static final int MODE_AI_ERASE_OBJECT = 104;  // AI消除物品
    public static final int MODE_AI_PHOTO = 105;  // AI智能修图
    public static final int MODE_SELECT_AUDIO_COVER = 106; // 音频编辑，选择封面

    /**
     * Bundle key used by both factory methods and read back in onCreate; currentMode stays
     * MODE_CONVERT when no arguments are present.
     */
    private static final String ARG_MODE = "mode";
    private int currentMode = MODE_CONVERT;

    // 上次使用的排序方式
    private int lastSortType = 0;

    // UI控件
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvCount;
    private ProgressBar loadingProgressBar;

    // 进度状态相关变量
    public AlertDialog progressDialog;
    public ScrollView progressScroll;
    public TextView progressTvLog;
    /**
     * Counts finished batch tasks; onTaskDone increments it on the UI thread and the dialog button
     * compares it against progressTotal.
     */
    public final AtomicInteger progressCounter = new AtomicInteger(0);
    /**
     * Number of tasks a batch expects; with 0, the first onTaskDone call already counts as
     * complete.
     */
    public int progressTotal = 0;
    /**
     * File names already counted by onTaskDone, so a repeated report for the same name does not
     * advance the counter twice.
     */
    public final Set<String> processedImages = new HashSet<>();
    /**
     * Output paths to highlight once the list reloads; highlightNewFiles empties it after each
     * pass.
     */
    public final Set<String> successFiles = new HashSet<>();
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment; every delayed reload and highlight step goes through it, and both destroy
     * callbacks drop its queue.
     */
    public final Handler refreshHandler = new Handler();

    // 选中图片的有序集合
    private final LinkedHashMap<Long, ImageListAdapter.ImageItem> selectedImagesInOrder = new LinkedHashMap<>();

    // 适配器
    private ImageListAdapter adapter;

    // 按钮
    private ImageButton btnSearch, btnSort, btnSelectAll, btnUnselectAll;
    private EditText etSearch;
    private Button btnProcess;

    public RecyclerView recyclerView;


    /**
     * Stores the mode in the arguments rather than a field, so the fragment manager can restore it
     * when it recreates the fragment.
     */
    public static ImageListFragment newInstance(int mode) {
        ImageListFragment fragment = new ImageListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    // 用于选择封面的新实例
    public static ImageListFragment newInstanceForCoverSelection() {
        // Same as newInstance(MODE_SELECT_AUDIO_COVER); in this mode the process button returns
        // the chosen path as a fragment result instead of running a tool.
        ImageListFragment fragment = new ImageListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, MODE_SELECT_AUDIO_COVER);
        fragment.setArguments(args);
        return fragment;
    }

    // 权限请求
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // All-granted check: each result value is ANDed in, so one denial gives false and
                // shows the toast, while an empty result map leaves true and loads anyway. The
                // launcher is registered as a field initializer because registration has to happen
                // before the fragment is started.
                boolean granted = true;
                for (Boolean value : result.values()) granted &= value;
                if (granted) {
                    loadImages();
                } else {
                    Toast.makeText(getContext(), "需要存储权限才能显示图片", Toast.LENGTH_SHORT).show();
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the mode before the view is built, because setupAdapter and the click handlers
        // branch on currentMode.
        if (getArguments() != null) {
            currentMode = getArguments().getInt(ARG_MODE, MODE_CONVERT);
        }

        // 读取配置
        readConfig();

        // 设置AI照片保存结果监听
        getParentFragmentManager().setFragmentResultListener("AI_PHOTO_SAVE_RESULT", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                handleAiPhotoSaveResult(result);
            }
        });
    }
    /**
     * 读取配置
     */
    private void readConfig() {
        // Sort.readSortType supplies the index used both for the adapter's initial sort and for
        // the preselected row in the sort dialog.
        lastSortType = Sort.readSortType();
    }

    /**
     * 保存排序类型
     */
    private void saveSortType(int sortType) {
        Sort.saveSortType(sortType);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup order matters: initViews must run before the setup methods that touch the views,
        // and checkPermission comes last because its grant callback calls loadImages, which needs
        // the adapter and views in place.
        View view = inflater.inflate(R.layout.fragment_image_list, container, false);

        initViews(view);
        setupAdapter();
        setupSwipeRefresh();
        setupClickListeners();
        checkPermission();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 初始化所有视图组件
     */
    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        tvCount = view.findViewById(R.id.tvCount);
        btnProcess = view.findViewById(R.id.btnProcess);
        btnSearch = view.findViewById(R.id.btnSearch);
        btnSort = view.findViewById(R.id.btnSort);
        btnSelectAll = view.findViewById(R.id.btnSelectAll);
        btnUnselectAll = view.findViewById(R.id.btnUnselectAll);
        etSearch = view.findViewById(R.id.etSearch);
        loadingProgressBar = view.findViewById(R.id.loadingProgressBar);
    }

    /**
     * 设置适配器和相关回调
     */
    private void setupAdapter() {
        // Mode and sort type are given to the adapter before it is attached, so the first load
        // already uses them.
        adapter = new ImageListAdapter();
        adapter.setCurrentMode(currentMode);
        adapter.setLastSortType(lastSortType);

        // The adapter calls back with true or false to enable or gray out the toolbar;
        // setToolbarEnabled moves the work to the UI thread itself.
        adapter.setToolbarStateChangeListener(this::setToolbarEnabled);

        // Load results come back through this listener, and both branches switch to the UI thread
        // before touching views.
        adapter.setDataLoadListener(new ImageListAdapter.DataLoadListener() {
            @Override
            public void onDataLoaded(List<ImageListAdapter.ImageItem> images) {
                onDataLoadedSuccess(images);
            }

            @Override
            public void onLoadFailed(String errorMessage) {
                onDataLoadFailed(errorMessage);
            }
        });

        adapter.setOnImageItemClickListener(new ImageListAdapter.OnImageItemClickListener() {
            @Override
            public void onImageCheckedChanged(ImageListAdapter.ImageItem imageItem, boolean isChecked) {
                //限制选单
                if (isSingleFileOperation()) {
                    // In single-file modes, checking a new image unchecks one previously selected
                    // image, so at most one stays selected.
                    if (isChecked) {
                        // 取消其他已选图片
                        for (ImageListAdapter.ImageItem other : selectedImagesInOrder.values()) {
                            if (other.id != imageItem.id) {
                                other.checked = false;
                                // The loop stops right after this removal; continuing to iterate
                                // the map after removing from it would throw
                                // ConcurrentModificationException.
                                selectedImagesInOrder.remove(other.id);
                                updateItemInList(other);
                                break;
                            }
                        }
                    }
                }

                // Because the LinkedHashMap keeps insertion order, values() later yields images in
                // the order they were checked; putting an id that is already present keeps its
                // original position.
                if (isChecked) {
                    selectedImagesInOrder.put(imageItem.id, imageItem);
                } else {
                    selectedImagesInOrder.remove(imageItem.id);
                }
                updateCount();
            }

            @Override
            public void onImageLongClick(ImageListAdapter.ImageItem imageItem, View anchorView) {
                showImageItemPopupMenu(imageItem, anchorView);
            }

            @Override
            public void onThumbnailClick(ImageListAdapter.ImageItem imageItem) {
                viewImage(imageItem);
            }

            @Override
            public void onRefreshRequested() {
                // Reloads half a second after the adapter asks for it, going through the handler
                // so onDestroyView can cancel it.
                refreshHandler.postDelayed(ImageListFragment.this::loadImages, 500);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * 设置下拉刷新
     */
    private void setupSwipeRefresh() {
        // The spinner is forced off after one second even if the load is still running; the load
        // callbacks also turn it off when they finish.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            loadImages();
            refreshHandler.postDelayed(() -> {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);
        });


        // Colors are resolved from the theme attributes at setup time through getThemeColor.
        swipeRefreshLayout.setColorSchemeColors(
                getThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary),
                getThemeColor(requireContext(), com.google.android.material.R.attr.colorSecondary),
                getThemeColor(requireContext(), com.google.android.material.R.attr.colorTertiary)
        );
    }

    /**
     * 设置点击监听器
     */
    private void setupClickListeners() {
        // The same button does two things: with the field visible it searches the current text and
        // hides the keyboard, otherwise it only reveals the field.
        btnSearch.setOnClickListener(v -> {
            if (etSearch.getVisibility() == View.VISIBLE) {
                adapter.performSearch(etSearch.getText().toString());
                hideKeyboard();
            } else {
                toggleSearch();
            }
        });

        // Dispatches on currentMode; a mode not listed here makes the button do nothing.
        btnProcess.setOnClickListener(v -> {
            if(currentMode==MODE_SELECT_AUDIO_COVER){
                onSelectCover();
            } else if (currentMode == MODE_CONVERT) {
                onConvert();
            } else if (currentMode == MODE_GEOMETRIC) {
                onGeometricTransform();
            } else if (currentMode == MODE_IMAGE_TO_GIF) {
                onImageToGif();
            } else if (currentMode == MODE_GIF_FRAME_EXTRACTION) {
                onGifFrameExtraction();
            } else if (currentMode == MODE_AI_IMAGE_ENHANCE) {
                onAiImageEnhance();
            } else if (currentMode == MODE_AI_ERASE_OBJECT) {
                onAiEraseObject();
            } else if (currentMode == MODE_AI_PHOTO) {
                onAiPhotoEdit();
            }
        });

        // 排序
        btnSort.setOnClickListener(v -> showSortDialog());

        // 全选
        btnSelectAll.setOnClickListener(v -> {
            // Select-all is refused in single-file modes, because it would break the at-most-one
            // rule kept by the checked-change handler.
            if (isSingleFileOperation()) {
                Toast.makeText(requireContext(), "此操作只能选择一张图片", Toast.LENGTH_SHORT).show();
                return;
            }

            // After asking the adapter to select everything, the ordered map is rebuilt from the
            // filtered list's checked flags, so hidden items are not counted and the order follows
            // list position, not tap order.
            adapter.selectAll(true);
            // 更新有序集合
            selectedImagesInOrder.clear();
            for (ImageListAdapter.ImageItem item : adapter.getFilteredList()) {
                if (item.checked) {
                    selectedImagesInOrder.put(item.id, item);
                }
            }
            updateCount();
        });

        // 全不选
        btnUnselectAll.setOnClickListener(v -> clearAllSelections());

        // 搜索框文本变化监听
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke; the count is then refreshed from the selection map,
                // so it still includes selected images that the filter now hides.
                adapter.performSearch(s.toString());
                updateCount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 搜索框回车监听
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Handles the keyboard's search action; returning true consumes it, and any other
            // action falls through to the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                adapter.performSearch(etSearch.getText().toString());
                hideKeyboard();
                return true;
            }
            return false;
        });
    }

    /**
     * 处理AI照片保存结果
     */
    private void handleAiPhotoSaveResult(Bundle result) {
        // Null or empty paths are ignored; a valid one is queued for highlighting and the list
        // reloads after 500 ms so the new file can be found.
        String savedFilePath = result.getString("saved_file_path");
        if (savedFilePath != null && !savedFilePath.isEmpty()) {
            successFiles.add(savedFilePath);
            refreshHandler.postDelayed(this::loadImages, 500);
            Toast.makeText(requireContext(), "保存成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 清除所有选择
     */
    public void clearAllSelections() {
        // 清空Adapter中的选择
        if (adapter != null) {
            // The adapter clears its checked flags here, and the map below is emptied separately
            // because the two are kept in sync by hand.
            adapter.selectAll(false);
        }

        // 清空有序集合
        selectedImagesInOrder.clear();

        // 更新计数
        updateCount();
    }

    /**
     * 设置工具栏启用状态
     */
    private void setToolbarEnabled(boolean enabled) {
        // Checked both before posting and inside the runnable, because the fragment can detach
        // between the post and its run.
        if (getActivity() == null || !isAdded()) return;

        requireActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            btnSearch.setEnabled(enabled);
            btnSort.setEnabled(enabled);
            btnSelectAll.setEnabled(enabled);
            btnUnselectAll.setEnabled(enabled);
            etSearch.setEnabled(enabled);

            // 根据启用状态设置图标和文字颜色
            int primaryColor = getThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary);
            // The disabled state uses colorOnSurface, and the alpha below is halved to 0.5, so
            // disabled controls look both neutral and faded.
            int disabledColor = getThemeColor(requireContext(), com.google.android.material.R.attr.colorOnSurface);

            if (enabled) {
                btnSearch.setColorFilter(primaryColor);
                btnSort.setColorFilter(primaryColor);
                btnSelectAll.setColorFilter(primaryColor);
                btnUnselectAll.setColorFilter(primaryColor);
                etSearch.setTextColor(primaryColor);
            } else {
                btnSearch.setColorFilter(disabledColor);
                btnSort.setColorFilter(disabledColor);
                btnSelectAll.setColorFilter(disabledColor);
                btnUnselectAll.setColorFilter(disabledColor);
                etSearch.setTextColor(disabledColor);
            }

            // 设置透明度
            float alpha = enabled ? 1.0f : 0.5f;
            btnSearch.setAlpha(alpha);
            btnSort.setAlpha(alpha);
            btnSelectAll.setAlpha(alpha);
            btnUnselectAll.setAlpha(alpha);
            etSearch.setAlpha(alpha);
        });
    }

    /**
     * 数据加载成功回调
     */
    private void onDataLoadedSuccess(List<ImageListAdapter.ImageItem> images) {
        // Same detach check before and after posting to the UI thread as the other adapter
        // callbacks.
        if (getActivity() == null || !isAdded()) return;

        requireActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            // 同步选择状态
            selectedImagesInOrder.clear();
            // The selection map is rebuilt from the freshly loaded items' checked flags, so
            // selections the adapter kept survive a reload and the rest disappear from the count.
            for (ImageListAdapter.ImageItem item : images) {
                if (item.checked) {
                    selectedImagesInOrder.put(item.id, item);
                }
            }

            updateCount();
            // Must run after the list is in place, since highlighting looks up output paths in the
            // adapter's filtered list.
            highlightNewFiles();

            if (loadingProgressBar != null) {
                loadingProgressBar.setVisibility(View.GONE);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }



    /**
     * 数据加载失败回调
     */
    private void onDataLoadFailed(String errorMessage) {
        if (getActivity() == null || !isAdded()) return;

        requireActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            Toast.makeText(requireContext(), "加载失败: " + errorMessage, Toast.LENGTH_SHORT).show();

            if (loadingProgressBar != null) {
                loadingProgressBar.setVisibility(View.GONE);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * 加载图片
     */
    public void loadImages() {
        // Called from many delayed posts; returns early once the fragment is detached, because
        // requireContext would throw.
        if (getActivity() == null || !isAdded()) {
            Log.w(TAG, "Fragment已detached，取消加载");
            return;
        }

        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

        // Any running load is cancelled first so an older load cannot report results after this
        // newer one.
        adapter.cancelLoad();
        adapter.loadImages(requireContext());
    }

    /**
     * 高亮显示新文件
     */
    private void highlightNewFiles() {
        // Returns when there is nothing to highlight; otherwise the work waits one second so the
        // adapter's list has settled.
        if (successFiles.isEmpty()) return;

        refreshHandler.postDelayed(() -> {
            Set<Integer> positions = new HashSet<>();
            List<String> filesToRemove = new ArrayList<>();
            List<ImageListAdapter.ImageItem> filteredList = adapter.getFilteredList();

            // Looks for each output path in the filtered list. For example, with a.png at index 4
            // and b.png at index 9, positions becomes {4, 9}; a path not found, such as one hidden
            // by the search filter, is dropped.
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

            // 移除不存在的文件
            for (String filePath : filesToRemove) {
                successFiles.remove(filePath);
            }

            // 设置高亮并滚动到位置
            if (!positions.isEmpty()) {
                adapter.setHighlightPositions(positions);
                // Scrolls to the largest highlighted index, 9 in the example above, and clears the
                // highlights three seconds later.
                int lastPosition = positions.stream().max(Integer::compareTo).orElse(-1);
                if (lastPosition >= 0) {
                    recyclerView.smoothScrollToPosition(lastPosition);
                }

                // 3秒后清除高亮
                refreshHandler.postDelayed(() -> adapter.clearHighlightPositions(), 3000);
            }

            // Every path is cleared whether or not it was found, so each output is highlighted at
            // most once.
            successFiles.clear();
        }, 1000);
    }

    /**
     * 更新列表中的单个项目
     */
    private void updateItemInList(ImageListAdapter.ImageItem item) {
        // Finds the item's row by id in the filtered list and redraws only that row; an item not
        // shown by the filter causes no update.
        List<ImageListAdapter.ImageItem> filteredList = adapter.getFilteredList();
        for (int i = 0; i < filteredList.size(); i++) {
            if (filteredList.get(i).id == item.id) {
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }


    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        if (getActivity() == null) return;

        // Hides the keyboard for whichever view holds focus; with no focused view, nothing
        // happens.
        View currentFocus = requireActivity().getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * 切换搜索框显示状态
     */
    private void toggleSearch() {
        // Showing the field focuses it and requests the soft keyboard; hiding it also resets the
        // search.
        if (etSearch.getVisibility() == View.GONE) {
            etSearch.setVisibility(View.VISIBLE);
            etSearch.requestFocus();

            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        } else {
            etSearch.setVisibility(View.GONE);
            // Setting the text to empty fires the TextWatcher, which searches with an empty string
            // and refreshes the count.
            etSearch.setText("");
            adapter.performSearch("");
            hideKeyboard();
        }
    }

    /**
     * 获取主题颜色
     */
    private int getThemeColor(Context context, int resId) {
        TypedValue tv = new TypedValue();
        // resolveAttribute with true follows references to the final value; if the attribute is
        // not in the theme, tv.data stays at its default of 0.
        context.getTheme().resolveAttribute(resId, tv, true);
        return tv.data;
    }

    /**
     * 检查权限
     */
    private void checkPermission() {
        // On API level 33 and above, image access uses READ_MEDIA_IMAGES; older releases use
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= 33) {
            permissionLauncher.launch(new String[]{Manifest.permission.READ_MEDIA_IMAGES});
        } else {
            permissionLauncher.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        }
    }

    /**
     * 显示排序对话框
     */
    private void showSortDialog() {
        String[] sortOptions = Sort.getSortOptions();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
                .setTitle("排序方式")
                .setSingleChoiceItems(sortOptions, lastSortType, null)
                .setPositiveButton("确定", (dialog, which) -> {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    // The choice list has no click listener, so the selection is read from the
                    // list view only when OK is pressed; a position of -1 means nothing was chosen
                    // and the sort is left unchanged.
                    int selectedPosition = alertDialog.getListView().getCheckedItemPosition();

                    // The chosen index is stored in the field, saved through Sort, and passed to
                    // the adapter, so the next dialog and the next session both start from it.
                    if (selectedPosition >= 0) {
                        lastSortType = selectedPosition;
                        saveSortType(selectedPosition);
                        adapter.setSortType(selectedPosition);
                        updateCount();
                    }
                })
                .setNegativeButton("取消", null);

        builder.show();
    }

    /**
     * 更新计数显示
     */
    private void updateCount() {
        // The count shows the size of the selection map, not of the adapter's filtered list.
        int selectedCount = selectedImagesInOrder.size();
        tvCount.setText("已选择 " + selectedCount + " 个");
    }

    /**
     * 判断是否为单文件操作
     */
    private boolean isSingleFileOperation() {
        // Modes that work on exactly one image; the image-to-GIF, AI enhance and convert modes
        // allow several.
        return currentMode == MODE_GEOMETRIC ||
                currentMode == MODE_GIF_FRAME_EXTRACTION ||
                currentMode == MODE_AI_ERASE_OBJECT ||
                currentMode == MODE_SELECT_AUDIO_COVER ||
                currentMode == MODE_AI_PHOTO;
    }

    /**
     * 验证选择
     */
    private boolean validateSelection() {
        int selectedCount = selectedImagesInOrder.size();

        // Zero selected images fails in every mode; more than one fails only in single-file modes.
        if (selectedCount == 0) {
            showDialog("提示", "请先选择图片");
            return false;
        }

        if (isSingleFileOperation() && selectedCount > 1) {
            showDialog("提示", "此操作只能选择一张图片");
            return false;
        }

        return true;
    }

    /**
     * 选择封面处理
     */
    private void onSelectCover() {
        // Checks the count directly rather than through validateSelection, and reports problems
        // with toasts instead of dialogs.
        if (selectedImagesInOrder.isEmpty()) {
            Toast.makeText(requireContext(), "请选择一张图片作为封面", Toast.LENGTH_SHORT).show();
            return;
        }

        if (selectedImagesInOrder.size() > 1) {
            Toast.makeText(requireContext(), "只能选择一张图片作为封面", Toast.LENGTH_SHORT).show();
            return;
        }

        // The map holds exactly one entry at this point, so the first value is the chosen cover.
        ImageListAdapter.ImageItem selectedCover = selectedImagesInOrder.values().iterator().next();
        Bundle result = new Bundle();
        result.putString("cover_path", selectedCover.path);
        // The path is sent under the key "cover_path" with request key "SELECT_COVER_REQUEST" on
        // the parent fragment manager, where the requesting screen has to be listening.
        getParentFragmentManager().setFragmentResult("SELECT_COVER_REQUEST", result);
        // Pops the activity's back stack to close this list after the result has been set.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * 格式转换处理
     */
    private void onConvert() {
        // 使用当前选中的图片
        List<ImageListAdapter.ImageItem> selectedImages = new ArrayList<>(selectedImagesInOrder.values());
        // Any number of images from one upward is allowed; the format dialog receives them in the
        // order they were checked.
        if (selectedImages.isEmpty()) {
            showDialog("提示", "请先选择图片");
            return;
        }

        // 使用ImageFormatConversionUtils显示格式选择对话框
        ImageFormatConversionUtils.showFormatDialog(this, selectedImages);
    }

    /**
     * 几何变换处理
     */
    private void onGeometricTransform() {
        if (!validateSelection()) return;

        // 直接使用当前选中的图片
        List<ImageListAdapter.ImageItem> selected = new ArrayList<>(selectedImagesInOrder.values());
        // validateSelection has already ensured exactly one entry, so index 0 is the selected
        // image.
        ImageListAdapter.ImageItem selectedImage = selected.get(0);

        // 通过Fragment事务启动
        navigateToGeometricTransformation(selectedImage);
    }

    /**
     * 图片转GIF处理
     */
    private void onImageToGif() {
        List<ImageListAdapter.ImageItem> selectedImages = new ArrayList<>(selectedImagesInOrder.values());

        if (selectedImages.isEmpty()) {
            showDialog("提示", "请先选择图片");
            return;
        }

        // A GIF needs at least two frames, so one image is refused; the frames follow the order
        // the images were checked.
        if (selectedImages.size() < 2) {
            showDialog("提示", "请选择至少2张图片");
            return;
        }

        ImageToGifUtils.showGifConfigDialog(this, selectedImages);
    }

    /**
     * GIF截帧处理
     */
    private void onGifFrameExtraction() {
        if (!validateSelection()) return;

        List<ImageListAdapter.ImageItem> selected = new ArrayList<>(selectedImagesInOrder.values());
        // The single selected item is handed to the frame extraction dialog; this code does not
        // check that it is a GIF.
        ImageListAdapter.ImageItem selectedGif = selected.get(0);

        GifFrameExtractionUtils.showGifFrameExtractionDialog(this, selectedGif);
    }

    /**
     * AI智能修图
     */
    private void onAiPhotoEdit() {
        if (!validateSelection()) return;

        List<ImageListAdapter.ImageItem> selected = new ArrayList<>(selectedImagesInOrder.values());
        ImageListAdapter.ImageItem imageItem = selected.get(0);

        // The editor replaces the whole activity content and goes on the back stack, so Back
        // returns to this list; its save result comes back through the fragment result listener
        // set in onCreate.
        AiPhotoFragment aiPhotoFragment = AiPhotoFragment.newInstance(imageItem.path, imageItem.name);
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, aiPhotoFragment, "ai_photo")
                .addToBackStack("ai_photo")
                .commit();
    }

    /**
     * AI图像增强处理
     */
    private void onAiImageEnhance() {
        // Several images are allowed here; the model selection dialog receives them in the order
        // they were checked.
        List<ImageListAdapter.ImageItem> selectedImages = new ArrayList<>(selectedImagesInOrder.values());

        if (selectedImages.isEmpty()) {
            showDialog("提示", "请先选择图片");
            return;
        }

        AiImageEnhanceUtils.showModelSelectionDialog(this, selectedImages);
    }

    /**
     * AI消除物品处理
     */
    private void onAiEraseObject() {
        if (!validateSelection()) return;

        List<ImageListAdapter.ImageItem> selected = new ArrayList<>(selectedImagesInOrder.values());
        ImageListAdapter.ImageItem selectedImage = selected.get(0);

        // 创建Fragment实例，传递参数
        AiEraseObjectFragment eraseFragment = AiEraseObjectFragment.newInstance(
                selectedImage.path,
                selectedImage.name,
                selectedImage.id
        );
        // Registers this fragment for the success callback, which then queues the output path for
        // highlighting.
        eraseFragment.setOnAiEraseObjectListener(this);

        // 使用Fragment事务导航，并添加到返回栈
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, eraseFragment, "ai_erase")
                .addToBackStack("ai_erase")
                .commit();
    }

    /**
     * 导航到几何变换界面
     */
    private void navigateToGeometricTransformation(ImageListAdapter.ImageItem imageItem) {
        // 创建GeometricTransformation Fragment实例，传递图片信息
        GeometricTransformation geometricFragment = GeometricTransformation.newInstance(
                imageItem.path,
                imageItem.name,
                imageItem.id
        );
        // Like the erase screen, this fragment receives the output path through the listener, and
        // the transaction replaces the activity content with an open transition and a back stack
        // entry.
        geometricFragment.setOnGeometricTransformationListener(this);

        // 使用Fragment事务导航，并添加到返回栈
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, geometricFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("geometric")
                .commit();
    }

    /**
     * 显示进度对话框
     */
    public void showProgressDialog(String title) {
        // Builds a selectable, scrolling log view that appendLog writes into; appendLog must not
        // be called before this has run.
        progressTvLog = new TextView(requireContext());
        progressTvLog.setTextIsSelectable(true);  // 允许长按复制
        progressTvLog.setPadding(48, 32, 48, 32);
        progressTvLog.setTextSize(14);

        progressScroll = new ScrollView(requireContext());
        progressScroll.addView(progressTvLog);

        // The dialog cannot be cancelled while work is running; onTaskDone makes it cancelable
        // once every task is done.
        progressDialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setView(progressScroll)   // 把日志框塞进对话框
                .setCancelable(false)
                .setPositiveButton("请稍候", null)
                .create();
        // The click listener is replaced after the dialog is shown because a plain AlertDialog
        // button always dismisses it; this way a tap only closes the dialog when the work is
        // finished.
        progressDialog.setOnShowListener(dialog -> {
            Button btn = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setOnClickListener(v -> {
                // With progressTotal 5 and the counter at 3, the tap is ignored; at 5 the dialog
                // closes and the list reloads.
                if (progressCounter.get() >= progressTotal) {   // 完成态
                    progressDialog.dismiss();
                    loadImages();                               // 刷新列表
                }
            });
        });
        progressDialog.show();
    }

    /**
     * 添加日志到进度对话框
     */
    public void appendLog(String line) {
        // May be called from worker threads; the text is appended on the UI thread and the scroll
        // view jumps to the bottom so the newest line stays visible.
        if (getActivity() == null || !isAdded()) return;

        requireActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            progressTvLog.append(line + "\n");
            progressScroll.fullScroll(View.FOCUS_DOWN);
        });
    }

    /**
     * 任务完成回调
     */
    public void onTaskDone(String fileName) {
        // Counting happens only on the UI thread, so the set check and the counter update cannot
        // overlap between worker threads.
        if (getActivity() == null || !isAdded()) return;

        requireActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            // A file name reported twice is counted once.
            if (processedImages.contains(fileName)) return;
            processedImages.add(fileName);
            // Updates the title with the progress, for example "(3/5)" after the third distinct
            // file of five.
            int done = progressCounter.incrementAndGet();
            if (progressDialog != null) {
                String newTitle = String.format(Locale.getDefault(), "批量处理中…(%d/%d)", done, progressTotal);
                progressDialog.setTitle(newTitle);
            }

            // At completion the title and button text change and the dialog becomes cancelable;
            // the list reloads 500 ms later, and the button tap reloads it again.
            if (done >= progressTotal) {
                if (progressDialog != null) {
                    progressDialog.setTitle("全部完成");
                    progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("确认");
                    progressDialog.setCancelable(true);
                }
                refreshHandler.postDelayed(this::loadImages, 500);
            }
        });
    }

    /**
     * 显示简单对话框
     */
    public void showDialog(String title, String message) {
        // Returns when the fragment is detached; otherwise the dialog is built on the UI thread.
        if (getActivity() == null || !isAdded()) return;

        requireActivity().runOnUiThread(() -> {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("确定", null)
                    .show();
        });
    }

    /**
     * 几何变换成功回调
     */
    @Override
    public void onGeometricTransformationSuccess(String outputPath) {
        // The list reloads one second after a transform succeeds, and that reload highlights the
        // new file.
        successFiles.add(outputPath);
        refreshHandler.postDelayed(this::loadImages, 1000);
    }

    /**
     * AI消除物品成功回调
     */
    @Override
    public void onAiEraseObjectSuccess(String outputPath) {
        // Same flow as the geometric callback: the output is queued for highlighting and the list
        // reloads one second later.
        successFiles.add(outputPath);
        refreshHandler.postDelayed(this::loadImages, 1000);
    }

    /**
     * 显示图片项操作菜单
     */
    private void showImageItemPopupMenu(ImageListAdapter.ImageItem imageItem, View anchorView) {
        PopupMenu popupMenu = new PopupMenu(requireContext(), anchorView);
        popupMenu.inflate(R.menu.image_item_menu);

        // Each handled menu entry returns true to consume the click; anything else returns false.
        popupMenu.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_rename) {
                showRenameDialog(imageItem);
                return true;
            } else if (itemId == R.id.menu_delete) {
                showDeleteDialog(imageItem);
                return true;
            } else if (itemId == R.id.menu_properties) {
                showPropertiesDialog(imageItem);
                return true;
            }
            return false;
        });

        popupMenu.show();
    }

    /**
     * 显示重命名对话框
     */
    private void showRenameDialog(ImageListAdapter.ImageItem imageItem) {
        Utils.showRenameDialog(requireContext(), imageItem, new Utils.RenameCallback() {
            @Override
            public void onRenameConfirmed(ImageListAdapter.ImageItem imageItem, String newName) {
                performRenameOperation(imageItem, newName);
            }
        });
    }

    /**
     * 执行重命名操作
     */
    private void performRenameOperation(ImageListAdapter.ImageItem imageItem, String newName) {
        File oldFile = new File(imageItem.path);
        String extension = "";
        // The extension comes from the current name: "photo.jpg" has its last dot at 5, which
        // gives ".jpg"; a name such as ".hidden" has its dot at 0 and gets no extension.
        int lastDot = imageItem.name.lastIndexOf('.');
        if (lastDot > 0) {
            extension = imageItem.name.substring(lastDot);
        }

        String newFileName = newName + extension;
        File newFile = new File(oldFile.getParent(), newFileName);

        // 直接使用Utils.renameImageFile方法进行重命名
        String newFilePath = Utils.renameImageFile(requireContext(), imageItem, newName);
        // Utils.renameImageFile performs the rename; a non-null result is the new path, which is
        // queued for highlighting before a reload 300 ms later.
        if (newFilePath != null) {
            successFiles.add(newFilePath);
            refreshHandler.postDelayed(this::loadImages, 300);
        }
    }

    /**
     * 显示删除对话框
     */
    private void showDeleteDialog(ImageListAdapter.ImageItem imageItem) {
        Utils.showDeleteDialog(requireContext(), imageItem, new Utils.DeleteCallback() {
            @Override
            public void onDeleteConfirmed(ImageListAdapter.ImageItem imageItem) {
                performDeleteOperation(imageItem);
            }
        });
    }

    /**
     * 执行删除操作
     */
    private void performDeleteOperation(ImageListAdapter.ImageItem imageItem) {
        // The list reloads right away after a successful delete; on failure the list is left as it
        // is.
        boolean success = Utils.deleteImageFile(requireContext(), imageItem);
        if (success) {
            loadImages();
        }
    }

    /**
     * 显示属性对话框
     */
    private void showPropertiesDialog(ImageListAdapter.ImageItem imageItem) {
        Utils.showPropertiesDialog(requireContext(), imageItem);
    }

    /**
     * 查看图片
     */
    private void viewImage(ImageListAdapter.ImageItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the image through its MediaStore content URI built from the item id, not through
        // its file path.
        Uri uri = android.content.ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id);
        intent.setDataAndType(uri, "image/*");
        startActivity(intent);
    }

    /**
     * 释放AI模型资源
     */
    private void releaseAiModels() {
        // 释放AI图片增强模型
        AiImageEnhance.releaseAllModels(new AiImageEnhance.AiEnhancementCallback() {
            @Override
            public void onEnhancementStarted() {
            }

            @Override
            public void onModelLoaded(String modelName) {
            }

            @Override
            public void onEnhancementProgress(String stage, int progress) {
            }

            @Override
            public void onEnhancementSuccess(String outputPath) {
            }

            @Override
            public void onEnhancementFailed(String errorMessage) {
            }

            @Override
            public void onLog(String message) {
                // Only the log messages from releasing the models are used, and they go to logcat;
                // the other callbacks are left empty.
                Log.d(TAG, message);
            }

            @Override
            public void onMemoryCleanup() {
            }

            @Override
            public void onTaskComplete() {
            }

            @Override
            public void onTimeStatistics(long totalTime) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 清理Handler回调
        refreshHandler.removeCallbacksAndMessages(null);
        // 取消图片加载任务
        if (adapter != null) {
            // Together with the handler purge above, this stops queued reloads and running loads
            // from touching views that have been destroyed.
            adapter.cancelLoad();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The queue is cleared again here because callbacks posted after the view was destroyed
        // would still call loadImages.
        refreshHandler.removeCallbacksAndMessages(null);

        // The AI models are released only when the fragment itself is destroyed, not when only its
        // view is.
        releaseAiModels();

        if (adapter != null) {
            // The adapter is cleaned up and set to null, so later calls to clearAllSelections,
            // which checks for null, do nothing.
            adapter.cleanup();  // 释放适配器资源
            adapter = null;
        }

        // 清理对话框引用
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismisses a progress dialog that is still showing, so it is not left open after the
            // fragment is gone.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
