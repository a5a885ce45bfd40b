/*
 * Lists device images from MediaStore in a RecyclerView with search, sorting, multi-select and row
 * highlighting. loadImages runs on a pool thread: it builds a selection from the current mode and
 * an optional JSON config, queries MediaStore, drops rows whose file is gone using batched checks
 * on the same pool, sorts, then posts the result to the main thread. There imageList (the full
 * result) and filteredList (the rows shown) are refilled and listeners are told. Search, sort and
 * selection act on filteredList, which bound positions index into. One shared AtomicBoolean lets
 * every stage stop early after cancelLoad or cleanup.
 */
package com.welnotra.atool.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.Sort;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter positions always index filteredList; imageList is only the source that performSearch
 * filters from.
 */
public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> {

    private static final String TAG = "ImageListAdapter";
    /**
     * Read afresh on every load; a missing or unreadable file only disables the path filter, it
     * never fails the load.
     */
    private static final String CONFIG_FILE = "/storage/emulated/0/welnotra/ATool/config_type.json";

    /**
     * Both lists start as CopyOnWriteArrayList, so iterating them while they are replaced
     * elsewhere walks a snapshot rather than throwing.
     */
    private List<ImageItem> imageList = new CopyOnWriteArrayList<>(); // 原始数据
    private List<ImageItem> filteredList = new CopyOnWriteArrayList<>(); // 过滤后数据
    /**
     * Holds positions in filteredList, not item ids, and is not adjusted when a search or sort
     * reorders that list.
     */
    private final Set<Integer> highlightPositions = new HashSet<>();
    private OnImageItemClickListener listener;
    private ToolbarStateChangeListener toolbarStateChangeListener;
    private DataLoadListener dataLoadListener;

    // 异步加载相关
    private ExecutorService fileCheckExecutor;
    private final AtomicBoolean isLoadCancelled = new AtomicBoolean(false);
    /**
     * Only the most recent submission is kept, so cancelLoad can interrupt just the newest load.
     */
    private Future<?> currentLoadTask = null;
    /**
     * Set true when a load starts and cleared only in the main-thread posts for success or
     * failure; a cancelled load leaves it true.
     */
    private boolean isLoading = false;

    // 需要外部设置的状态
    private int lastSortType = 0;
    /**
     * Read only by buildQueryCondition when a load runs; changing it does not requery until
     * loadImages is called again.
     */
    private int currentMode = 0; // 0: 全部图片, 102: 仅GIF, 106: 按常见图片扩展名过滤

    public void setImageList(List<ImageItem> newList) {
        // Keeps the caller's list object itself as imageList, so later changes the caller makes to
        // it show up in searches; null becomes an empty list.
        this.imageList = newList != null ? newList : new ArrayList<>();
        // filteredList is refilled by copying, so clearing it later leaves imageList intact.
        this.filteredList.clear();
        this.filteredList.addAll(this.imageList);
        notifyDataSetChanged();
    }

    public void setFilteredList(List<ImageItem> list) {
        // Stores the caller's list by reference; performSearch and a finished load later clear and
        // refill whichever list was passed here.
        this.filteredList = list != null ? list : new ArrayList<>();
        notifyDataSetChanged();
    }

    public List<ImageItem> getImageList() {
        return imageList;
    }

    public List<ImageItem> getFilteredList() {
        return filteredList;
    }

    public void setHighlightPositions(Set<Integer> positions) {
        // Copies the set so later changes to the caller's set have no effect until this is called
        // again.
        highlightPositions.clear();
        if (positions != null) {
            highlightPositions.addAll(positions);
        }
        notifyDataSetChanged();
    }

    public void clearHighlightPositions() {
        highlightPositions.clear();
        notifyDataSetChanged();
    }

    public void setOnImageItemClickListener(OnImageItemClickListener listener) {
        this.listener = listener;
    }

    public void setToolbarStateChangeListener(ToolbarStateChangeListener listener) {
        this.toolbarStateChangeListener = listener;
    }

    public void setDataLoadListener(DataLoadListener listener) {
        this.dataLoadListener = listener;
    }

    public void setCurrentMode(int mode) {
        this.currentMode = mode;
    }

    public void setLastSortType(int sortType) {
        // Only stores the value; the new order applies at the next load, search or applySort.
        // setSortType also re-sorts at once.
        this.lastSortType = sortType;
    }

    // 初始化线程池
    private synchronized ExecutorService getExecutorService() {
        // Created lazily and recreated after cleanup's shutdownNow, so the adapter still loads
        // after cleanup. synchronized because the load task and batch checks call this from pool
        // threads while callers use the main thread, and only one pool should be created.
        if (fileCheckExecutor == null || fileCheckExecutor.isShutdown() || fileCheckExecutor.isTerminated()) {
            fileCheckExecutor = Executors.newFixedThreadPool(4);
            Log.d(TAG, "创建新的文件检查线程池");
        }
        return fileCheckExecutor;
    }

    // 主加载方法
    public void loadImages(Context context) {
        // The flag is cleared before anything else so a cancelLoad from an earlier load does not
        // stop this one. The toolbar is disabled until the load ends. On cancellation it is
        // re-enabled straight from the pool thread; on success or failure the re-enable is posted
        // to the main thread.
        isLoadCancelled.set(false);
        isLoading = true;
        notifyToolbarStateChanged(false);

        ExecutorService executor = getExecutorService();

        // 如果有正在进行的任务，先取消
        if (currentLoadTask != null && !currentLoadTask.isDone()) {
            // cancel(true) interrupts the earlier task's thread; the field is then overwritten by
            // the new task.
            currentLoadTask.cancel(true);
        }

        // Each stage is followed by a flag check, so a cancel between stages skips the remaining
        // work and re-enables the toolbar.
        currentLoadTask = executor.submit(() -> {
            try {
                if (isLoadCancelled.get()) {
                    Log.d(TAG, "数据加载任务已取消");
                    notifyToolbarStateChanged(true);
                    return;
                }

                // 构建查询条件
                QueryCondition queryCondition = buildQueryCondition(context, currentMode);
                if (isLoadCancelled.get()) {
                    Log.d(TAG, "数据加载任务在构建查询条件后取消");
                    notifyToolbarStateChanged(true);
                    return;
                }

                // 执行查询
                List<ImageItem> rawItems = queryImages(context, queryCondition);
                if (isLoadCancelled.get()) {
                    Log.d(TAG, "数据加载任务在执行查询后取消");
                    notifyToolbarStateChanged(true);
                    return;
                }

                // 检查文件是否存在
                List<ImageItem> validItems = checkFilesExistAsync(rawItems);
                if (isLoadCancelled.get()) {
                    Log.d(TAG, "数据加载任务在文件检查后取消");
                    notifyToolbarStateChanged(true);
                    return;
                }

                // 应用排序
                Sort.applyImageSort(validItems, lastSortType);

                // The lists are replaced on the main thread together with the change notice, so a
                // layout never meets them half filled; a cancelled load leaves them as they are.
                if (!isLoadCancelled.get()) {
                    // Both the list swap and the change notice go through the main looper, so a
                    // RecyclerView layout pass never races with the refill.
                    Handler mainHandler = new Handler(context.getMainLooper());
                    mainHandler.post(() -> {
                        // 更新主列表
                        imageList.clear();
                        // On a CopyOnWriteArrayList each clear and addAll is one copy, so the list
                        // briefly reads empty only inside this main-thread block.
                        imageList.addAll(validItems);
                        filteredList.clear();
                        filteredList.addAll(validItems);
                        isLoading = false;
                        notifyToolbarStateChanged(true);
                        // Listeners get validItems, the same elements just copied into both
                        // adapter lists, before the rebind is requested.
                        notifyDataLoaded(validItems);
                        notifyDataSetChanged();
                    });
                }

            } catch (Exception e) {
                // Any exception from the query, file checks or sorting lands here; the failure
                // callback gets only the exception message, which can be null.
                Log.e(TAG, "加载图片线程异常", e);
                if (!isLoadCancelled.get()) {
                    Handler mainHandler = new Handler(context.getMainLooper());
                    mainHandler.post(() -> {
                        isLoading = false;
                        notifyToolbarStateChanged(true);
                        notifyLoadFailed(e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Turns each cursor row into an ImageItem. A null cursor gives an empty list. An exception is
     * logged and the rows read before it are still returned.
     */
    private List<ImageItem> queryImages(Context context, QueryCondition queryCondition) {
        List<ImageItem> rawItems = new ArrayList<>();

        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                getImageProjection(),
                queryCondition.selection,
                queryCondition.selectionArgs,
                queryCondition.sortOrder)) {

            if (cursor == null) {
                return rawItems;
            }

            // These columns are in both projections; getColumnIndexOrThrow would throw into the
            // outer catch if one were absent, returning an empty list.
            int idIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int nameIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int sizeIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int dateIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            int widthIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
            int heightIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);

            // -1 marks a column that getColumnIndex could not find, and the path lookup below
            // skips it.
            int relativePathIdx = -1;
            int dataIdx = -1;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                relativePathIdx = cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH);
                dataIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            } else {
                dataIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            }

            // Cancellation ends the scan early; rows read so far are still returned, but
            // loadImages discards them after its next flag check.
            while (cursor.moveToNext() && !isLoadCancelled.get()) {
                long id = cursor.getLong(idIdx);
                String name = cursor.getString(nameIdx);
                long size = cursor.getLong(sizeIdx);
                // DATE_MODIFIED is in seconds; multiplying gives milliseconds for DateUtils and
                // sorting, e.g. 60 becomes 60000.
                long date = cursor.getLong(dateIdx) * 1000;
                int width = cursor.getInt(widthIdx);
                int height = cursor.getInt(heightIdx);

                // 获取文件路径
                String path = null;
                // On Q and above the path is tried three ways in turn: the DATA column, then
                // storage root plus RELATIVE_PATH plus name, then a second query on the item's
                // content URI. The name is appended directly, so the built path is well formed
                // only when RELATIVE_PATH ends with a slash, e.g. "Pictures/" and "a.jpg" give
                // root + "/Pictures/a.jpg".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (dataIdx >= 0) {
                        path = cursor.getString(dataIdx);
                    }
                    if (path == null && relativePathIdx >= 0) {
                        String relativePath = cursor.getString(relativePathIdx);
                        if (relativePath != null) {
                            path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                                    File.separator + relativePath + name;
                        }
                    }
                    if (path == null) {
                        Uri contentUri = ContentUris.withAppendedId(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        path = getRealPathFromUri(context, contentUri);
                    }
                } else {
                    if (dataIdx >= 0) {
                        path = cursor.getString(dataIdx);
                    }
                }

                // Rows with no resolvable path are dropped, because the existence check needs a
                // File path.
                if (path != null) {
                    rawItems.add(new ImageItem(id, name, size, date, path, width, height));
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "查询图片失败", e);
        }

        return rawItems;
    }

    /**
     * Parts are joined with AND, and each "?" must line up with the argument appended at the same
     * point. The args list is shared with buildPathSelection, so parts and args are added in the
     * same order. Example on API 33 with two config paths in mode 102: "RELATIVE_PATH NOT LIKE ?
     * AND (RELATIVE_PATH LIKE ? OR RELATIVE_PATH LIKE ?) AND DISPLAY_NAME LIKE ?" with args
     * "Android/%", then the two path prefixes, then "%.gif".
     */
    private QueryCondition buildQueryCondition(Context context, int currentMode) {
        QueryCondition condition = new QueryCondition();
        List<String> selectionParts = new ArrayList<>();
        List<String> selectionArgsList = new ArrayList<>();

        // 排除Android系统目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Applied only from API 33; on lower versions no directory is excluded here.
            selectionParts.add(MediaStore.Images.Media.RELATIVE_PATH + " NOT LIKE ?");
            selectionArgsList.add("Android/%");
        }

        // 读取配置文件中的路径过滤条件
        ConfigData config = readConfigData();
        // The path filter applies only when ImageListFilter is exactly 1 and at least one path was
        // read; any other value lists all directories.
        if (config.imageListFilter == 1 && !config.imageTypePaths.isEmpty()) {
            String pathSelection = buildPathSelection(config.imageTypePaths, selectionArgsList);
            // Null when no configured path could be converted, e.g. every path lies outside
            // external storage on Q and above; no path limit is added then.
            if (pathSelection != null && !pathSelection.isEmpty()) {
                selectionParts.add("(" + pathSelection + ")");
            }
        }

        // 根据模式添加扩展名过滤
        if (currentMode == 106) {
            // SQLite LIKE ignores ASCII case, so "%.jpg" also matches "IMG.JPG".
            selectionParts.add("(" + MediaStore.Images.Media.DISPLAY_NAME + " LIKE ? OR " +
                    MediaStore.Images.Media.DISPLAY_NAME + " LIKE ? OR " +
                    MediaStore.Images.Media.DISPLAY_NAME + " LIKE ? OR " +
                    MediaStore.Images.Media.DISPLAY_NAME + " LIKE ? OR " +
                    MediaStore.Images.Media.DISPLAY_NAME + " LIKE ? OR " +
                    MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?)");

            selectionArgsList.add("%.jpg");
            selectionArgsList.add("%.jpeg");
            selectionArgsList.add("%.png");
            selectionArgsList.add("%.bmp");
            selectionArgsList.add("%.gif");
            selectionArgsList.add("%.webp");
        } else if (currentMode == 102) { // GIF mode
            selectionParts.add(MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?");
            selectionArgsList.add("%.gif");
        }

        // With no parts the selection stays null, meaning no filter, and selectionArgs is an empty
        // array.
        if (!selectionParts.isEmpty()) {
            condition.selection = TextUtils.join(" AND ", selectionParts);
        }
        condition.selectionArgs = selectionArgsList.toArray(new String[0]);

        return condition;
    }

    /**
     * Builds an OR of path-prefix tests. As a side effect it appends exactly one argument per
     * condition to the caller's list, keeping the "?" count equal to the argument count. Null or
     * blank entries are skipped.
     */
    private String buildPathSelection(List<String> paths, List<String> selectionArgsList) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }

        List<String> pathConditions = new ArrayList<>();

        for (String path : paths) {
            if (path == null || path.trim().isEmpty()) {
                continue;
            }

            // On Q and above paths are matched against RELATIVE_PATH after conversion; below Q the
            // full DATA path is matched. Below Q no slash is added, so "/sdcard/Pic" also matches
            // "/sdcard/Pictures/x.jpg".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String relativePath = convertToRelativePath(path);
                if (relativePath != null) {
                    pathConditions.add(MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?");
                    selectionArgsList.add(relativePath + "%");
                }
            } else {
                pathConditions.add(MediaStore.Images.Media.DATA + " LIKE ?");
                selectionArgsList.add(path + "%");
            }
        }

        if (pathConditions.isEmpty()) {
            return null;
        }

        return TextUtils.join(" OR ", pathConditions);
    }

    /**
     * Strips the external storage root and ensures exactly one trailing slash, e.g. root +
     * "/DCIM/Camera" gives "DCIM/Camera/". A path not under the root gives null, and the root
     * itself gives "/".
     */
    private String convertToRelativePath(String fullPath) {
        if (fullPath == null || fullPath.isEmpty()) {
            return null;
        }

        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (fullPath.startsWith(storagePath)) {
            String relative = fullPath.substring(storagePath.length());
            if (relative.startsWith("/")) {
                relative = relative.substring(1);
            }
            if (!relative.endsWith("/")) {
                relative = relative + "/";
            }
            return relative;
        }
        return null;
    }

    /**
     * Expects a JSON object with an int "ImageListFilter" and a string array "ImageType". A
     * missing file, read error or bad JSON is logged and the defaults are returned (filter 0, no
     * paths). Empty array entries are skipped.
     */
    private ConfigData readConfigData() {
        ConfigData config = new ConfigData();

        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int len;
            // Reads in 1024-char chunks until EOF so files of any length are read whole before
            // parsing.
            while ((len = reader.read(buf)) != -1) {
                sb.append(buf, 0, len);
            }
            JSONObject jo = new JSONObject(sb.toString());

            config.imageListFilter = jo.optInt("ImageListFilter", 0);

            JSONArray ja = jo.optJSONArray("ImageType");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    String path = ja.optString(i, "");
                    if (!path.isEmpty()) {
                        config.imageTypePaths.add(path);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "读取配置文件失败", e);
        }

        return config;
    }

    private String[] getImageProjection() {
        // RELATIVE_PATH is requested only on Q and above, where the column exists; queryImages
        // looks it up with getColumnIndex, so its absence gives -1 rather than an exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.RELATIVE_PATH,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT
            };
        } else {
            return new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT
            };
        }
    }

    /**
     * One-row query for the DATA column of a single content URI; returns null when there is no row
     * or the query fails.
     */
    private String getRealPathFromUri(Context context, Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取真实路径失败", e);
        }
        return null;
    }

    private List<ImageItem> checkFilesExistAsync(List<ImageItem> items) {
        // Synchronized because batches add to it from several pool threads. Its order follows
        // completion rather than query order, which is why loadImages sorts afterwards.
        List<ImageItem> validItems = Collections.synchronizedList(new ArrayList<>());
        List<FutureTask<?>> futures = new ArrayList<>();

        // Example: 25 items make batches [0,10), [10,20) and [20,25).
        int batchSize = 10;
        for (int i = 0; i < items.size(); i += batchSize) {
            if (isLoadCancelled.get()) {
                break;
            }

            int end = Math.min(i + batchSize, items.size());
            // subList views read the caller's list, which nothing modifies while the checks run.
            List<ImageItem> batch = items.subList(i, end);

            // Batches of 10 are checked on the same 4-thread pool as the load task. The load task
            // itself occupies one thread and, while waiting below, runs any batch not yet started.
            FutureTask<Void> future = new FutureTask<>(() -> {
                for (ImageItem item : batch) {
                    if (isLoadCancelled.get()) {
                        break;
                    }
                    File file = new File(item.path);
                    if (file.exists()) {
                        validItems.add(item);
                    }
                }
            }, null);
            // May create a fresh pool if cleanup shut the old one down in between.
            getExecutorService().execute(future);

            futures.add(future);
        }

        for (FutureTask<?> future : futures) {
            try {
                // A FutureTask runs its body at most once, so whichever of the pool or this thread
                // reaches a batch first checks it, and the other run() returns at once. get() then
                // waits for the batch to finish. After a cancel break, only batches already
                // submitted are awaited.
                future.run();
                future.get();
            } catch (Exception e) {
                // A failing batch is only logged; its items are missing from the result and the
                // remaining batches are still awaited.
                Log.e(TAG, "文件检查任务异常", e);
            }
        }

        return validItems;
    }

    // 通知方法
    private void notifyToolbarStateChanged(boolean enabled) {
        // Called from the main thread and, on cancelled loads, from pool threads; a listener that
        // touches views must allow for both.
        if (toolbarStateChangeListener != null) {
            toolbarStateChangeListener.onToolbarStateChanged(enabled);
        }
    }

    private void notifyDataLoaded(List<ImageItem> images) {
        if (dataLoadListener != null) {
            dataLoadListener.onDataLoaded(images);
        }
    }

    private void notifyLoadFailed(String error) {
        if (dataLoadListener != null) {
            dataLoadListener.onLoadFailed(error);
        }
    }

    // 公共方法：供外部调用的搜索、排序等操作
    public void performSearch(String keyword) {
        // Rebuilds filteredList from imageList by case-insensitive substring match on the name,
        // e.g. " Cat" becomes "cat" and matches "MyCat.png". A null or blank keyword restores the
        // full list. The same ImageItem objects are reused, so checked states survive a search.
        filteredList.clear();
        if (keyword == null) {
            keyword = "";
        } else {
            keyword = keyword.toLowerCase().trim();
        }

        if (keyword.isEmpty()) {
            filteredList.addAll(imageList);
        } else {
            for (ImageItem img : imageList) {
                if (img.name.toLowerCase().contains(keyword)) {
                    filteredList.add(img);
                }
            }
        }

        applySort();
        notifyDataSetChanged();
    }

    public void applySort() {
        // Only filteredList is sorted; imageList keeps load order, and each search refilters from
        // it and sorts again.
        Sort.applyImageSort(filteredList, lastSortType);
        notifyDataSetChanged();
    }

    public void setSortType(int sortType) {
        this.lastSortType = sortType;
        applySort();
    }

    public void selectAll(boolean selected) {
        // Affects only rows currently visible; items hidden by a search keep their checked state.
        for (ImageItem img : filteredList) {
            img.checked = selected;
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        int count = 0;
        // Counts visible rows only; an item checked and then hidden by a search is not counted,
        // and getSelectedImages leaves it out too.
        for (ImageItem img : filteredList) {
            if (img.checked) {
                count++;
            }
        }
        return count;
    }

    public List<ImageItem> getSelectedImages() {
        List<ImageItem> selected = new ArrayList<>();
        for (ImageItem img : filteredList) {
            if (img.checked) {
                selected.add(img);
            }
        }
        return selected;
    }

    // 取消加载任务
    public void cancelLoad() {
        // The flag is set before the interrupt so the cursor loop and batch checks see it. It
        // stays set until the next loadImages clears it.
        isLoadCancelled.set(true);
        if (currentLoadTask != null && !currentLoadTask.isDone()) {
            currentLoadTask.cancel(true);
        }
    }

    // 清理资源
    public void cleanup() {
        cancelLoad();
        if (fileCheckExecutor != null && !fileCheckExecutor.isShutdown()) {
            // shutdownNow interrupts running batch checks; a later loadImages builds a new pool
            // through getExecutorService.
            fileCheckExecutor.shutdownNow();
        }
    }

    // 接口定义
    public interface OnImageItemClickListener {
        void onThumbnailClick(ImageItem imageItem);
        void onImageLongClick(ImageItem imageItem, View itemView);
        void onImageCheckedChanged(ImageItem imageItem, boolean isChecked);
        void onRefreshRequested();
    }

    public interface ToolbarStateChangeListener {
        /**
         * Receives false when a load starts and true when it ends by success, failure or
         * cancellation.
         */
        void onToolbarStateChanged(boolean enabled);
    }

    public interface DataLoadListener {
        /**
         * Called on the main thread with the items just copied into both lists, before the rebind.
         */
        void onDataLoaded(List<ImageItem> images);
        /**
         * Receives the exception message, which may be null.
         */
        void onLoadFailed(String error);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        // Highlighting is decided by position in filteredList, not by item identity.
        ImageItem imageItem = filteredList.get(position);
        holder.bind(imageItem, highlightPositions.contains(position), listener);
    }

    @Override
    public void onViewRecycled(ImageViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears the Glide request for the recycled view so it does not later receive an image
        // meant for the row it showed before.
        Glide.with(holder.ivThumb.getContext()).clear(holder.ivThumb);
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    // ViewHolder
    static class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivThumb;
        private final TextView tvName;
        private final TextView tvInfo;
        private final CheckBox cbSelect;

        public ImageViewHolder(View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.ivThumb);
            tvName = itemView.findViewById(R.id.tvName);
            tvInfo = itemView.findViewById(R.id.tvInfo);
            cbSelect = itemView.findViewById(R.id.cbSelect);
        }

        public void bind(ImageItem imageItem, boolean isHighlighted, OnImageItemClickListener listener) {
            tvName.setText(imageItem.name);
            tvInfo.setText(imageItem.getFormattedInfo(itemView.getContext()));

            // The old listener, tied to the item this recycled view showed before, is removed
            // first; otherwise setChecked would fire it and write the new state into that previous
            // item.
            cbSelect.setOnCheckedChangeListener(null);
            cbSelect.setChecked(imageItem.checked);
            cbSelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
                imageItem.checked = isChecked;
                if (listener != null) {
                    listener.onImageCheckedChanged(imageItem, isChecked);
                }
            });

            if (isHighlighted) {
                int colorPrimary = getThemeColor(itemView.getContext(), com.google.android.material.R.attr.colorPrimary);
                // Alpha 64 of 255, about a quarter opacity, over the theme's primary color.
                int highlightColor = Color.argb(64, Color.red(colorPrimary), Color.green(colorPrimary), Color.blue(colorPrimary));
                itemView.setBackgroundColor(highlightColor);
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            loadThumbnailWithDelay(imageItem);

            ivThumb.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onThumbnailClick(imageItem);
                }
            });

            itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onImageLongClick(imageItem, v);
                }
                // Returning true consumes the long press so no click follows it.
                return true;
            });
        }

        private void loadThumbnailWithDelay(ImageItem imageItem) {
            // The placeholder shows at once so a recycled view never briefly displays the previous
            // row's image.
            ivThumb.setImageResource(R.drawable.ic_image);
            Context context = itemView.getContext();

            try {
                Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageItem.id);

                // The tag is set right after posting, before the 50 ms delay ends. If the holder
                // is rebound to another item within that time, the tag no longer matches and the
                // stale load is skipped; only the latest bind loads.
                ivThumb.postDelayed(() -> {
                    Object currentTag = ivThumb.getTag();
                    if (currentTag != null && currentTag.equals(imageItem.id)) {
                        Glide.with(context)
                                .load(imageUri)
                                .apply(new RequestOptions()
                                        .centerCrop()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .override(120, 120)
                                        .placeholder(R.drawable.ic_image)
                                        .error(R.drawable.ic_image))
                                .into(ivThumb);
                    }
                }, 50);

                ivThumb.setTag(imageItem.id);

            } catch (Exception e) {
                // Reached only if building the URI or posting throws; the thread fallback then
                // loads the thumbnail directly.
                fallbackLoadThumbnail(imageItem);
            }
        }

        private void fallbackLoadThumbnail(ImageItem imageItem) {
            // Starts a new thread per call; the blocking thumbnail query must stay off the main
            // thread.
            new Thread(() -> {
                try {
                    Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(
                            itemView.getContext().getContentResolver(),
                            imageItem.id,
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            null);

                    if (bmp != null) {
                        Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                        bmp.recycle();

                        // Views may only be touched on the main thread, and the tag check again
                        // drops the result if the holder now shows another item.
                        ivThumb.post(() -> {
                            Object currentTag = ivThumb.getTag();
                            if (currentTag != null && currentTag.equals(imageItem.id)) {
                                ivThumb.setImageBitmap(scaledBmp);
                            }
                        });
                    } else {
                        ivThumb.post(() -> {
                            Object currentTag = ivThumb.getTag();
                            if (currentTag != null && currentTag.equals(imageItem.id)) {
                                ivThumb.setImageResource(R.drawable.ic_image);
                            }
                        });
                    }
                } catch (Exception ex) {
                    ivThumb.post(() -> {
                        Object currentTag = ivThumb.getTag();
                        if (currentTag != null && currentTag.equals(imageItem.id)) {
                            ivThumb.setImageResource(R.drawable.ic_image);
                        }
                    });
                }
            }).start();
        }

        /**
         * Resolves the attribute against the current theme and returns its raw data, which for a
         * color attribute is the ARGB value.
         */
        private int getThemeColor(Context context, int attr) {
            android.util.TypedValue typedValue = new android.util.TypedValue();
            context.getTheme().resolveAttribute(attr, typedValue, true);
            return typedValue.data;
        }
    }

    // ImageItem类
    public static class ImageItem implements Sort.ImageItem {
        /**
         * MediaStore _ID, used both for content URIs and as the thumbnail view tag.
         */
        public long id;
        public String name;
        public long size;
        /**
         * Milliseconds, converted from MediaStore seconds in queryImages.
         */
        public long date;
        public String path;
        public int width;
        public int height;
        /**
         * Selection state lives on the item, so it is shared by imageList and filteredList, which
         * hold the same objects.
         */
        public boolean checked;

        public ImageItem(long id, String name, long size, long date, String path, int width, int height) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.date = date;
            this.path = path;
            this.width = width;
            this.height = height;
        }

        @Override
        public String getName() { return name; }

        @Override
        public long getSize() { return size; }

        @Override
        public long getDate() { return date; }

        /**
         * E.g. "1920×1080  2.5 MB" on one line and a relative time such as "3 hours ago" on the
         * next; the size text follows the device locale.
         */
        public String getFormattedInfo(Context context) {
            return width + "×" + height + "  " +
                    Formatter.formatFileSize(context, size) + "\n" +
                    DateUtils.getRelativeTimeSpanString(date);
        }
    }

    // QueryCondition类
    public static class QueryCondition {
        /**
         * Null means no WHERE clause, so every image row is returned.
         */
        public String selection;
        public String[] selectionArgs;
        /**
         * Newest first from the query; loadImages re-sorts with lastSortType afterwards in any
         * case.
         */
        public String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
    }

    // 配置数据类
    public static class ConfigData {
        /**
         * 1 turns on the path filter from imageTypePaths; any other value ignores those paths.
         */
        public int imageListFilter = 0;
        public List<String> imageTypePaths = new ArrayList<>();
    }
}
