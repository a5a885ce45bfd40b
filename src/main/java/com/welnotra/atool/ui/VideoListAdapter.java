/*
 * Loads the device's videos from MediaStore on a background pool and shows them in a RecyclerView
 * with name, duration, size, age, a checkbox and a thumbnail. A load builds a query from an
 * optional JSON config of folder paths, reads the rows, keeps only entries whose file exists,
 * sorts them with Sort and then, on the main looper, refills both the full list and the shown
 * list. Search, sorting and selection all work on the shown list, which after a load or search
 * holds a subset or reordering of the full one. A shared cancel flag is checked between load
 * steps, and cleanup shuts the pool down, though the next load builds a new one. Listeners receive
 * the toolbar enable state, load results and item gestures.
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {
    private static final String TAG = "VideoListAdapter";
    private static final String CONFIG_FILE = "/storage/emulated/0/welnotra/ATool/config_type.json";
    
    /**
     * Both lists start as CopyOnWriteArrayList, so the main-thread clear/addAll in loadVideos does
     * not break iteration elsewhere; setVideoList and setFilteredList can replace them with the
     * caller's own list type.
     */
    private List<VideoItem> videoList = new CopyOnWriteArrayList<>();
    private List<VideoItem> filteredList = new CopyOnWriteArrayList<>();
    /**
     * Holds adapter positions, which are indexes into filteredList, not item ids; a search or sort
     * moves different items under these positions without touching the set.
     */
    private final Set<Integer> highlightPositions = new HashSet<>();

    
    private OnVideoItemClickListener listener;
    private ToolbarStateChangeListener toolbarStateChangeListener;
    private DataLoadListener dataLoadListener;

    
    /**
     * Set by cancelLoad and cleared at the start of each loadVideos; the load task, the cursor
     * loop and the file-check batches poll it, so a cancelled load stops at its next check and
     * never touches the lists.
     */
    private final AtomicBoolean isLoadCancelled = new AtomicBoolean(false);
    private ExecutorService fileCheckExecutor;

    /**
     * The last task submitted by loadVideos, kept so a new load or cancelLoad can interrupt it.
     */
    private Future<?> currentLoadTask = null;
    /**
     * Set true when a load starts and false on the main looper when it finishes or fails; a load
     * that exits on cancel leaves it true.
     */
    private boolean isLoading = false;
    /**
     * Sort key handed to Sort.applyVideoSort, both after a load and on every search or re-sort.
     */
    private int lastSortType = 0;
    private int currentMode = 0;
    
    /**
     * Keeps the caller's list by reference (an empty ArrayList for null) while filteredList gets a
     * copy of its items; a later loadVideos clears and refills that same referenced list.
     */
    public void setVideoList(List<VideoItem> videoList) {
        this.videoList = videoList != null ? videoList : new ArrayList<>();
        filteredList.clear();
        filteredList.addAll(this.videoList);
        notifyDataSetChanged();
    }

    /**
     * Replaces the shown list by reference without touching videoList; later searches, selectAll
     * and the next load change this list in place.
     */
    public void setFilteredList(List<VideoItem> filteredList) {
        this.filteredList = filteredList != null ? filteredList : new ArrayList<>();
        notifyDataSetChanged();
    }

    public List<VideoItem> getVideoList() {
        return videoList;
    }

    public List<VideoItem> getFilteredList() {
        return filteredList;
    }

    /**
     * Copies the given positions, so later changes to the caller's set do not alter highlighting;
     * null just clears them.
     */
    public void setHighlightPositions(Set<Integer> positions) {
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

    /**
     * onVideoCheckedChanged fires after bind has already written the new value into the item's
     * checked flag.
     */
    public interface OnVideoItemClickListener {
        void onThumbnailClick(VideoItem item);
        void onVideoLongClick(VideoItem item, View anchorView);
        void onVideoCheckedChanged(VideoItem item, boolean isChecked);
        void onRefreshRequested();
    }

    public interface ToolbarStateChangeListener {
        void onToolbarStateChanged(boolean enabled);
    }

    /**
     * onDataLoaded arrives on the main looper after both lists have been refilled; onLoadFailed
     * carries the exception's message, which may be null.
     */
    public interface DataLoadListener {
        void onDataLoaded(List<VideoItem> videos);
        void onLoadFailed(String error);
    }

    /**
     * The defaults here (filter 0, no paths) are what a missing or unreadable config file yields.
     */
    public static class ConfigData {
        public int videoListFilter = 0;
        public List<String> videoTypePaths = new ArrayList<>();
    }

    /**
     * One MediaStore row; date is in milliseconds, and checked is the selection state that the
     * row's checkbox writes back.
     */
    public static class VideoItem implements Sort.VideoItem {
        public long id;
        public String name;
        public long size;
        public long duration;
        public long date;
        public String path;
        public boolean checked;

        public VideoItem(long id, String name, long size, long duration, long date, String path) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.duration = duration;
            this.date = date;
            this.path = path;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public long getDate() {
            return date;
        }

        /**
         * duration is in milliseconds, so 125000 becomes 125 seconds and prints as "2:05",
         * followed by the size on the same line and the relative age of date on the second line.
         */
        public String getFormattedInfo(Context context) {
            return DateUtils.formatElapsedTime(duration / 1000) + "  "
                    + Formatter.formatFileSize(context, size) + "\n"
                    + DateUtils.getRelativeTimeSpanString(date);
        }
    }


    /**
     * selection stays null when no filter applies, and selectionArgs holds one entry per "?" in
     * it, in the same order.
     */
    public static class QueryCondition {
        public String selection;
        public String[] selectionArgs;
        /**
         * Newest modified first; loadVideos re-sorts the rows with Sort afterwards anyway.
         */
        public String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";
    }

    public void setOnVideoItemClickListener(OnVideoItemClickListener listener) {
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
        this.lastSortType = sortType;
    }

    /**
     * Synchronized so two callers cannot both build a pool; a pool shut down by cleanup is
     * replaced here by a fresh four-thread pool.
     */
    private synchronized ExecutorService getExecutorService() {
        if (fileCheckExecutor == null || fileCheckExecutor.isShutdown() || fileCheckExecutor.isTerminated()) {
            fileCheckExecutor = Executors.newFixedThreadPool(4);
            Log.d(TAG, "创建新的文件检查线程池");
        }
        return fileCheckExecutor;
    }

    /**
     * Disables the toolbar, interrupts any unfinished earlier load and submits the whole pipeline
     * to the pool, with a cancel check after each step. An early cancel re-enables the toolbar
     * from the pool thread, while success and failure re-enable it on the main looper.
     */
    public void loadVideos(Context context) {
        isLoadCancelled.set(false);
        isLoading = true;
        notifyToolbarStateChanged(false);
        
        // The pool is fetched before anything is submitted, so one shut down by cleanup is rebuilt
        // in time for this load.
        ExecutorService executor = getExecutorService();
        
        if (currentLoadTask != null && !currentLoadTask.isDone()) {
            currentLoadTask.cancel(true);
        }
        
        currentLoadTask = executor.submit(() -> {
            try {
                if (isLoadCancelled.get()) {
                    Log.d(TAG, "数据加载任务已取消");
                    notifyToolbarStateChanged(true);
                    return;
                }
                
                QueryCondition queryCondition = buildQueryCondition(context, currentMode);
                
                if (isLoadCancelled.get()) {
                    Log.d(TAG, "数据加载任务在构建查询条件后取消");
                    notifyToolbarStateChanged(true);
                    return;
                }
                
                List<VideoItem> rawItems = queryVideos(context, queryCondition);
                
                if (isLoadCancelled.get()) {
                    Log.d(TAG, "数据加载任务在执行查询后取消");
                    notifyToolbarStateChanged(true);
                    return;
                }
                
                // Rows whose file no longer exists on disk are dropped before sorting, so neither
                // the sort nor the lists see missing files.
                List<VideoItem> validItems = checkFilesExistAsync(rawItems);
                
                if (isLoadCancelled.get()) {
                    Log.d(TAG, "数据加载任务在文件检查后取消");
                    notifyToolbarStateChanged(true);
                    return;
                }
                
                // Sorts the loaded copy in place before it reaches either list, so the first
                // layout already shows the chosen order.
                Sort.applyVideoSort(validItems, lastSortType);
                
                if (!isLoadCancelled.get()) {
                    // The lists are replaced, and listener and adapter told, on the main looper
                    // together, so a layout never meets them half filled; a cancelled load leaves
                    // them as they are.
                    Handler mainHandler = new Handler(context.getMainLooper());
                    mainHandler.post(() -> {
                        videoList.clear();
                        videoList.addAll(validItems);
                        filteredList.clear();
                        filteredList.addAll(validItems);
                        isLoading = false;
                        notifyToolbarStateChanged(true);
                        notifyDataLoaded(validItems);
                        
                        notifyDataSetChanged();
                    });
                }
                
            } catch (Exception e) {
                // Exceptions that escape the steps above end here; a failure is reported only if
                // the load was not cancelled, and both lists keep their previous content.
                Log.e(TAG, "加载视频线程异常", e);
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
     * Reads each row matching the condition into a VideoItem and resolves a file path for it; rows
     * with no resolvable path are dropped. On a cancel or an exception it returns what was read so
     * far, and on a null cursor it returns an empty list.
     */
    private List<VideoItem> queryVideos(Context context, QueryCondition queryCondition) {
        List<VideoItem> rawItems = new ArrayList<>();
        
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                getVideoProjection(),
                queryCondition.selection,
                queryCondition.selectionArgs,
                queryCondition.sortOrder)) {
            
            if (cursor == null) return rawItems;

            // These five columns are in both projections, so the throwing lookup is used;
            // RELATIVE_PATH and DATA use getColumnIndex and stay -1 when absent.
            int idIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int nameIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            int sizeIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
            int durationIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            int dateIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
            
            int dataIdx = -1;
            int relativePathIdx = -1;
            // On Android 10 and above both path columns are looked up; below that only DATA is in
            // the projection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                relativePathIdx = cursor.getColumnIndex(MediaStore.Video.Media.RELATIVE_PATH);
                dataIdx = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            } else {
                dataIdx = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            }

            while (cursor.moveToNext()) {
                if (isLoadCancelled.get()) {
                    break;
                }
                long id = cursor.getLong(idIdx);
                String name = cursor.getString(nameIdx);
                long size = cursor.getLong(sizeIdx);
                long duration = cursor.getLong(durationIdx);
                // DATE_MODIFIED is in seconds since the epoch; times 1000 gives the milliseconds
                // that getRelativeTimeSpanString expects.
                long date = cursor.getLong(dateIdx) * 1000;

                String path = null;
                // Three sources are tried in order: the DATA column, then storage root plus
                // RELATIVE_PATH plus DISPLAY_NAME, then a second query for this single row by its
                // content URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (dataIdx >= 0) {
                        path = cursor.getString(dataIdx);
                    }
                    if (path == null && relativePathIdx >= 0) {
                        String relativePath = cursor.getString(relativePathIdx);
                        if (relativePath != null) {
                            String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                            // With a root of /storage/emulated/0, RELATIVE_PATH "Movies/" and name
                            // "a.mp4" give /storage/emulated/0/Movies/a.mp4; the relative path's
                            // trailing separator is what joins it to the name.
                            path = externalStoragePath + File.separator + relativePath + name;
                        }
                    }
                    
                    if (path == null) {
                        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                        path = getRealPathFromUri(context, uri);
                    }
                } else {
                    if (dataIdx >= 0) {
                        path = cursor.getString(dataIdx);
                    }
                }
                
                // A row without any path cannot be checked for existence, so it is skipped here.
                if (path != null) {
                    rawItems.add(new VideoItem(id, name, size, duration, date, path));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "查询视频失败", e);
        }
        
        return rawItems;
    }

    /**
     * Combines an exclusion of paths under Android/ on Android 13 and above with an optional OR of
     * configured folders, joined by AND. With two folders on Android 13 the selection is
     * "relative_path NOT LIKE ? AND (relative_path LIKE ? OR relative_path LIKE ?)", and the args
     * are "Android/%" followed by each folder's prefix.
     */
    private QueryCondition buildQueryCondition(Context context, int currentMode) {
        QueryCondition condition = new QueryCondition();
        List<String> selectionParts = new ArrayList<>();
        List<String> selectionArgsList = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            selectionParts.add(MediaStore.Video.Media.RELATIVE_PATH + " NOT LIKE ?");
            selectionArgsList.add("Android/%");
        }

        ConfigData config = readConfigData();
        
        // The folder filter applies only when VideoListFilter is exactly 1 and at least one path
        // is configured; otherwise all videos outside the exclusion are listed.
        if (config.videoListFilter == 1 && !config.videoTypePaths.isEmpty()) {
            // buildPathSelection appends its args after "Android/%", and the NOT LIKE clause also
            // comes first in selectionParts, so arg order matches placeholder order.
            String pathSelection = buildPathSelection(config.videoTypePaths, selectionArgsList);
            if (pathSelection != null && !pathSelection.isEmpty()) {
                selectionParts.add("(" + pathSelection + ")");
            }
        }

        if (!selectionParts.isEmpty()) {
            condition.selection = TextUtils.join(" AND ", selectionParts);
        }

        // Never null; with no filter it is an empty array next to a null selection.
        condition.selectionArgs = selectionArgsList.toArray(new String[0]);
        return condition;
    }

    /**
     * Builds one LIKE clause per usable path and appends each arg to selectionArgsList as a side
     * effect; null means no usable path, and the caller then adds no clause. On Android 10 and
     * above, paths outside external storage are dropped because convertToRelativePath returns null
     * for them; below that, DATA is matched against the full path as a prefix.
     */
    private String buildPathSelection(List<String> paths, List<String> selectionArgsList) {
        if (paths == null || paths.isEmpty()) return null;

        List<String> pathConditions = new ArrayList<>();

        for (String path : paths) {
            if (path == null || path.trim().isEmpty()) continue;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String relativePath = convertToRelativePath(path);
                if (relativePath != null) {
                    pathConditions.add(MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?");
                    selectionArgsList.add(relativePath + "%");
                }
            } else {
                pathConditions.add(MediaStore.Video.Media.DATA + " LIKE ?");
                selectionArgsList.add(path + "%");
            }
        }

        if (pathConditions.isEmpty()) return null;
        return TextUtils.join(" OR ", pathConditions);
    }

    /**
     * Turns an absolute path under the external storage root into RELATIVE_PATH form, with no
     * leading slash and a trailing slash. With root /storage/emulated/0,
     * "/storage/emulated/0/Movies/Clips" becomes "Movies/Clips/", the root itself becomes "/", and
     * a path outside the root gives null.
     */
    private String convertToRelativePath(String fullPath) {
        if (fullPath == null || fullPath.isEmpty()) return null;
        
        String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        
        if (fullPath.startsWith(externalStoragePath)) {
            String relative = fullPath.substring(externalStoragePath.length());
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
     * Reads the whole file in 1 KB chunks and parses it as JSON; any failure, such as a missing
     * file or bad JSON, is logged and the defaults are returned, which turns the folder filter
     * off.
     */
    private ConfigData readConfigData() {
        ConfigData config = new ConfigData();

        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int len;
            while ((len = reader.read(buf)) != -1) {
                sb.append(buf, 0, len);
            }

            JSONObject jo = new JSONObject(sb.toString());
            config.videoListFilter = jo.optInt("VideoListFilter", 0);

            JSONArray ja = jo.optJSONArray("VideoType");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    // Empty entries are skipped, so they never become a LIKE clause that would
                    // match every path.
                    String path = ja.optString(i, "");
                    if (!path.isEmpty()) {
                        config.videoTypePaths.add(path);
                    }
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "读取配置文件失败", e);
        }

        return config;
    }

    /**
     * RELATIVE_PATH exists only from Android 10, so older versions leave it out; DATA is requested
     * on both.
     */
    private String[] getVideoProjection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.RELATIVE_PATH,
                    MediaStore.Video.Media.DATA
            };
        } else {
            return new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.DATA
            };
        }
    }

    /**
     * Queries DATA for one content URI and returns null when there is no row or the query fails;
     * it runs once per row, and only when neither column gave a path.
     */
    private String getRealPathFromUri(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Video.Media.DATA };
        try (Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取真实路径失败", e);
        }
        return null;
    }

    /**
     * Runs on a pool thread from loadVideos; batches run on that same thread so the four-thread
     * pool is never waited on from inside itself.
     */
    private List<VideoItem> checkFilesExistAsync(List<VideoItem> items) {
        // Batches run in cursor order; loadVideos sorts afterwards.
        List<VideoItem> validItems = Collections.synchronizedList(new ArrayList<>());
        // validItems is a synchronized list because batch bodies run inside FutureTasks.
        List<Future<?>> futures = new ArrayList<>();
        
        // Ten items per batch: 25 items give the batches [0,10), [10,20) and [20,25), each a
        // subList view of items.
        int batchSize = 10;
        for (int i = 0; i < items.size(); i += batchSize) {
            if (isLoadCancelled.get()) {
                break;
            }
            
            int end = Math.min(i + batchSize, items.size());
            List<VideoItem> batch = items.subList(i, end);
            
            FutureTask<Void> future = new FutureTask<>(() -> {
                for (VideoItem item : batch) {
                    if (isLoadCancelled.get()) {
                        break;
                    }
                    if (new File(item.path).exists()) {
                        validItems.add(item);
                    }
                }
            }, null);
            // run() executes the batch right away on this thread, and the FutureTask records any
            // exception from it instead of throwing here.
            future.run();
            futures.add(future);
        }

        // Every task has already finished, so get() returns at once; it rethrows a batch's
        // recorded exception as an ExecutionException, which is logged, and the rest of that batch
        // is left out of the result.
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                Log.e(TAG, "文件检查任务异常", e);
            }
        }
        
        // After a cancel the result is partial, but loadVideos discards it at its next flag check.
        return validItems;
    }

    /**
     * Runs on whichever thread calls it, which on early cancel exits is the pool thread.
     */
    private void notifyToolbarStateChanged(boolean enabled) {
        if (toolbarStateChangeListener != null) {
            toolbarStateChangeListener.onToolbarStateChanged(enabled);
        }
    }

    private void notifyDataLoaded(List<VideoItem> videos) {
        if (dataLoadListener != null) {
            dataLoadListener.onDataLoaded(videos);
        }
    }

    private void notifyLoadFailed(String error) {
        if (dataLoadListener != null) {
            dataLoadListener.onLoadFailed(error);
        }
    }

    /**
     * Case-insensitive substring match of the trimmed keyword against names; a null or blank
     * keyword shows the full list. The result is re-sorted because setSortType reorders only the
     * shown list, so videoList may be in an older order.
     */
    public void performSearch(String keyword) {
        filteredList.clear();
        String lowerKeyword = (keyword == null ? "" : keyword.toLowerCase().trim());
        if (lowerKeyword.isEmpty()) {
            filteredList.addAll(videoList);
        } else {
            for (VideoItem v : videoList) {
                // Both sides are lowercased with the default locale, so the keyword "Clip" matches
                // "my_clip.mp4".
                if (v.name.toLowerCase().contains(lowerKeyword))
                    filteredList.add(v);
            }
        }
        applySort();
        notifyDataSetChanged();
    }

    /**
     * Sorts the shown list in place; videoList keeps the order it had after the last load.
     */
    public void applySort() {
        Sort.applyVideoSort(filteredList, lastSortType);
        notifyDataSetChanged();
    }

    public void setSortType(int sortType) {
        this.lastSortType = sortType;
        applySort();
    }

    /**
     * Only rows in the shown list change; items hidden by a search keep their checked flags and
     * come back with them.
     */
    public void selectAll(boolean selected) {
        for (VideoItem v : filteredList) {
            v.checked = selected;
        }
        notifyDataSetChanged();
    }

    /**
     * Counts only rows in the shown list, so checked items hidden by a search are not included.
     */
    public int getSelectedCount() {
        int count = 0;
        for (VideoItem v : filteredList) {
            if (v.checked) count++;
        }
        return count;
    }

    public List<VideoItem> getSelectedVideos() {
        List<VideoItem> selected = new ArrayList<>();
        for (VideoItem v : filteredList) {
            if (v.checked) selected.add(v);
        }
        return selected;
    }

    /**
     * Sets the flag first so the running task stops at its next check, then interrupts the task if
     * it has not finished.
     */
    public void cancelLoad() {
        isLoadCancelled.set(true);
        if (currentLoadTask != null && !currentLoadTask.isDone()) {
            currentLoadTask.cancel(true);
        }
    }

    /**
     * Also shuts the pool down with interruption; a later loadVideos still works because
     * getExecutorService builds a new pool.
     */
    public void cleanup() {
        cancelLoad();
        if (fileCheckExecutor != null && !fileCheckExecutor.isShutdown()) {
            fileCheckExecutor.shutdownNow();
        }
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        // The same position indexes filteredList and decides highlighting.
        VideoItem item = filteredList.get(position);
        boolean highlight = highlightPositions.contains(position);
        holder.bind(item, highlight, listener);
    }

    @Override
    public void onViewRecycled(@NonNull VideoViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears any Glide request on the recycled thumbnail, so a frame meant for the old item
        // cannot land on the next one.
        Glide.with(holder.ivThumb.getContext()).clear(holder.ivThumb);
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    /**
     * Holder views are reused across items, so bind rewires every listener and background on each
     * call.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivThumb;
        private final TextView tvName;
        private final TextView tvInfo;
        private final CheckBox cbSelect;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.ivThumb);
            tvName = itemView.findViewById(R.id.tvName);
            tvInfo = itemView.findViewById(R.id.tvInfo);
            cbSelect = itemView.findViewById(R.id.cbSelect);
        }

        public void bind(VideoItem videoItem, boolean isHighlighted,
                         OnVideoItemClickListener listener) {
            tvName.setText(videoItem.name);
            tvInfo.setText(videoItem.getFormattedInfo(itemView.getContext()));

            // Removing the old listener before setChecked stops a reused holder from firing the
            // previous item's callback and writing that item's checked flag.
            cbSelect.setOnCheckedChangeListener(null);
            cbSelect.setChecked(videoItem.checked);
            cbSelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
                videoItem.checked = isChecked;
                if (listener != null) {
                    listener.onVideoCheckedChanged(videoItem, isChecked);
                }
            });

            if (isHighlighted) {
                int colorPrimary = getThemeColor(itemView.getContext(),
                        com.google.android.material.R.attr.colorPrimary);

                // Uses the hue of colorPrimary at alpha 64 of 255, about 25% opaque; the else
                // branch's 0 clears a highlight left by a previous item on this view.
                int highlightColor = Color.argb(64, Color.red(colorPrimary),
                        Color.green(colorPrimary),
                        Color.blue(colorPrimary));
                itemView.setBackgroundColor(highlightColor);
            } else {
                itemView.setBackgroundColor(0);
            }

            loadThumbnail(videoItem);

            ivThumb.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onThumbnailClick(videoItem);
                }
            });

            itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onVideoLongClick(videoItem, v);
                }
                return true;
            });
        }

        /**
         * Shows the default icon at once, then after 50 ms asks Glide for the frame at 1 s
         * (1000000 µs), scaled to 120×120. The tag is set right after posting and before the
         * delayed block runs, so if the holder is rebound to another item within those 50 ms the
         * tag no longer matches and the stale load is skipped. The id is boxed to Long both when
         * stored and when compared, so equals compares values.
         */
        private void loadThumbnail(VideoItem videoItem) {
            ivThumb.setImageResource(R.drawable.ic_video);

            Context context = itemView.getContext();
            try {
                Uri videoUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoItem.id);

                ivThumb.postDelayed(() -> {
                    Object currentTag = ivThumb.getTag();
                    if (currentTag != null && currentTag.equals(videoItem.id)) {
                        Glide.with(context)
                                .load(videoUri)
                                .apply(new RequestOptions()
                                        .frame(1000000) // 取视频第1秒的帧
                                        .centerCrop()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .override(120, 120) // 限制缩略图大小
                                        .placeholder(R.drawable.ic_video)
                                        .error(R.drawable.ic_video))
                                .into(ivThumb);
                    }
                }, 50);

                ivThumb.setTag(videoItem.id);

            } catch (Exception e) {
                // An exception while preparing the request switches to decoding the frame
                // directly.
                fallbackLoadThumbnail(videoItem);
            }
        }

        /**
         * Decodes the frame on a new plain thread with MediaMetadataRetriever, scales it to
         * 120×120 and posts it back; each post repeats the tag check so a rebound view keeps its
         * newer image, and a null frame or any failure posts the default icon.
         */
        private void fallbackLoadThumbnail(VideoItem videoItem) {
            new Thread(() -> {
                try {
                    android.media.MediaMetadataRetriever mmr =
                            new android.media.MediaMetadataRetriever();
                    mmr.setDataSource(itemView.getContext(),
                            ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoItem.id));

                    // OPTION_CLOSEST_SYNC returns the key frame nearest to 1 s, which need not be
                    // exactly at 1 s.
                    Bitmap bmp = mmr.getFrameAtTime(1000000,
                            android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                    if (bmp != null) {
                        Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                        bmp.recycle();
                        ivThumb.post(() -> {
                            Object currentTag = ivThumb.getTag();
                            if (currentTag != null && currentTag.equals(videoItem.id)) {
                                ivThumb.setImageBitmap(scaledBmp);
                            }
                        });
                    } else {
                        ivThumb.post(() -> {
                            Object currentTag = ivThumb.getTag();
                            if (currentTag != null && currentTag.equals(videoItem.id)) {
                                ivThumb.setImageResource(R.drawable.ic_video);
                            }
                        });
                    }
                    mmr.release();
                } catch (Exception e) {
                    ivThumb.post(() -> {
                        Object currentTag = ivThumb.getTag();
                        if (currentTag != null && currentTag.equals(videoItem.id)) {
                            ivThumb.setImageResource(R.drawable.ic_video);
                        }
                    });
                }
            }).start();
        }


        /**
         * Resolves a theme attribute, following references, and returns its data field, which the
         * caller reads as a color int.
         */
        private int getThemeColor(Context context, int attr) {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(attr, typedValue, true);
            return typedValue.data;
        }
    }
}
