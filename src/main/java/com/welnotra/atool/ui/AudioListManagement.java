/*
 * Loads audio files listed by MediaStore into a list that the UI can search, sort and select from,
 * once the needed read permission is held. Each load runs on a four-thread pool. It queries
 * MediaStore with folder filters taken from an optional JSON config, drops rows under 1 KB or with
 * no path it can resolve, and checks in batches that each path exists. Then, under the instance
 * lock, it fills audios, rebuilds filtered from the current keyword and sorts it. Start, finish
 * and error callbacks and toolbar toggles are posted to the main thread. A generation counter and
 * a cancel flag stop a superseded or cancelled load from publishing.
 */
package com.welnotra.atool.ui;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_AUDIO;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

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

public class AudioListManagement {
    private static final String TAG = "AudioListManagement";
    
    // 常量
    private static final long MIN_FILE_SIZE = 1024L; // 最小文件大小1KB
    /**
     * Read again on every load through readConfigData, so edits take effect at the next
     * loadAudios; a missing or unreadable file means no folder restriction.
     */
    private static final String CONFIG_FILE = "/storage/emulated/0/welnotra/ATool/config_type.json";
    
    // 业务数据
    private List<AudioItem> audios = new CopyOnWriteArrayList<>();
    /**
     * audios holds every item that passed the last load. filtered is the subset whose lower-cased
     * name contains searchKeyword, kept in lastSortType order; it is the list the UI and all
     * selection methods use.
     */
    private List<AudioItem> filtered = new CopyOnWriteArrayList<>();
    /**
     * Stored lower-cased and trimmed by performSearch and reapplied after each load, so a reload
     * keeps the active search.
     */
    private String searchKeyword = "";
    /**
     * Restored from Sort's saved value in the constructor; changing it through setLastSortType
     * alone does not reorder anything.
     */
    private int lastSortType = 0;
    /**
     * Not touched by loading; it is only held for callers through the success-file accessors.
     */
    private Set<String> successFiles = new HashSet<>();
    
    // 线程管理
    private ExecutorService executorService;
    /**
     * Latest submitted load, kept so cancelLoad can interrupt it.
     */
    private Future<?> currentLoadTask;
    /**
     * Checked between load stages, inside the cursor loop and inside each existence batch; reset
     * to false at the start of every loadAudios.
     */
    private final AtomicBoolean isLoadCancelled = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // 状态管理
    private volatile boolean isLoading = false;
    /**
     * Incremented by each loadAudios call. A load task captures its value and compares it before
     * clearing and before publishing, so only the newest load writes the lists. Example: load A
     * captures 1, a second call raises the counter to 2, and A returns at its next check without
     * touching audios.
     */
    private volatile int loadGeneration = 0;
    /**
     * Set true when the first load publishes and never reset here.
     */
    private volatile boolean isInitialized = false;
    /**
     * Starts false, so loadAudios reports a permission error until checkPermissionsGranted or
     * onPermissionsResult has set it.
     */
    private volatile boolean hasPermissions = false;
    
    // 外部依赖
    private Context context;
    private int currentMode;
    private OnAudioListUpdateListener listener;
    
    private OnToolbarStateChangeListener toolbarStateChangeListener;
    
    /**
     * Start, loaded and error callbacks arrive on the main thread through mainHandler.
     * onAudioSelectionChanged and onAudioListSorted are called directly on the thread that ran
     * selectAll or the sort, and during a load that is a pool thread.
     */
    public interface OnAudioListUpdateListener {
        void onAudioListLoaded();
        void onAudioListLoadError(String error);
        void onAudioListLoadStart();
        void onAudioSelectionChanged();
        void onAudioListSorted(); // 排序完成回调
    }
    
    // 工具栏状态变化监听接口
    public interface OnToolbarStateChangeListener {
        void onToolbarStateChanged(boolean enabled);
    }
    
    // 权限检查结果回调
    public interface OnPermissionCheckListener {
        void onPermissionsGranted();
        void onPermissionsDenied();
    }
    
    /**
     * The pool's four threads are shared by load tasks and the existence batches they spawn;
     * readConfig restores the saved sort type before any load.
     */
    public AudioListManagement(Context context, int mode) {
        this.context = context;
        this.currentMode = mode;
        this.executorService = Executors.newFixedThreadPool(4);
        readConfig();
    }
    
    // 设置监听器
    public void setOnAudioListUpdateListener(OnAudioListUpdateListener listener) {
        this.listener = listener;
    }
    
    // 设置工具栏状态变化监听器
    public void setOnToolbarStateChangeListener(OnToolbarStateChangeListener listener) {
        this.toolbarStateChangeListener = listener;
    }
    
    // 检查权限状态
    public boolean checkPermissionsGranted() {
        // Android 13 and later check the audio-only media permission; older versions check general
        // external storage read. The result is cached in hasPermissions for loadAudios.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermissions = ContextCompat.checkSelfPermission(context, READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        } else {
            hasPermissions = ContextCompat.checkSelfPermission(context, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return hasPermissions;
    }
    
    // 检查并申请权限
    public void checkPermissions(ActivityResultLauncher<String[]> permissionLauncher, OnPermissionCheckListener permissionListener) {
        if (checkPermissionsGranted()) {
            if (permissionListener != null) {
                mainHandler.post(permissionListener::onPermissionsGranted);
            }
        } else {
            String[] permissions;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[]{READ_MEDIA_AUDIO};
            } else {
                permissions = new String[]{READ_EXTERNAL_STORAGE};
            }
            permissionLauncher.launch(permissions);
        }
    }
    
    // 权限申请结果处理
    public void onPermissionsResult(boolean granted) {
        hasPermissions = granted;
        if (granted) {
            loadAudios();
        } else {
            notifyToolbarStateChanged(true);
            if (listener != null) {
                listener.onAudioListLoadError("需要权限才能访问音频文件");
            }
        }
    }
    
    // 加载音频列表
    public void loadAudios() {
        if (!hasPermissions) {
            if (listener != null) {
                listener.onAudioListLoadError("没有访问音频文件的权限");
            }
            return;
        }
        
        // 取消正在进行的加载
        if (isLoading) {
            cancelLoad();
        }
        
        isLoading = true;
        // Resetting the flag after cancelLoad also clears it for the previous task if that task
        // has not reached a check yet, which is why the generation comparison guards both list
        // writes.
        isLoadCancelled.set(false);
        final int generation = ++loadGeneration;
        
        // 通知开始加载
        if (listener != null) {
            mainHandler.post(listener::onAudioListLoadStart);
        }
        
        notifyToolbarStateChanged(false);
        
        // 提交后台加载任务
        currentLoadTask = executorService.submit(() -> {
            try {
                if (isLoadCancelled.get()) {
                    isLoading = false;
                    return;
                }
                
                synchronized (this) {
                    // Both lists are cleared under the lock, and only by the current generation,
                    // so performSearch cannot run between the two clears.
                    if (generation != loadGeneration) return;
                    audios.clear();
                    filtered.clear();
                }
                
                // 在后台线程中准备数据
                List<AudioItem> loadedAudios = loadAudiosFromMediaStore();
                
                // 加载失败时错误已上报
                if (loadedAudios == null) {
                    return;
                }
                
                // A cancelled load returns here without any listener or toolbar callback.
                if (isLoadCancelled.get()) {
                    isLoading = false;
                    return;
                }
                
                // 在后台线程中进行文件存在性检查
                List<AudioItem> existingAudios = checkFilesExistAsync(loadedAudios);
                
                if (isLoadCancelled.get()) {
                    isLoading = false;
                    return;
                }
                
                // 准备完成，更新数据
                synchronized (this) {
                    // Second generation check: if a newer load started during the query, these
                    // results are discarded.
                    if (generation != loadGeneration) return;
                    // audios receives only items whose file exists. performSearch then rebuilds
                    // filtered from the stored keyword, which is already normalized and so
                    // unchanged, sorts it, and fires onAudioListSorted on this pool thread before
                    // the sort below runs.
                    audios.addAll(existingAudios);
                    
                    // 应用搜索过滤
                    performSearch(searchKeyword);
                    
                    // 应用排序
                    Sort.applyAudioSort(filtered, lastSortType);
                    
                    // 标记为已初始化
                    isInitialized = true;
                    // isLoading is cleared inside the lock, before the loaded callback is posted.
                    isLoading = false;
                }
                
                // 在主线程中通知加载完成
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onAudioListLoaded();
                    }
                    notifyToolbarStateChanged(true);
                });
                
            } catch (Exception e) {
                // Exceptions from the stages land here. A MediaStore failure does not, because
                // that path has already reported and returned null.
                handleLoadError("加载线程异常: " + e.getMessage());
            }
        });
    }
    
    // 处理加载错误
    private void handleLoadError(String error) {
        // isLoading is reset in every case. A cancelled load only logs here, so it produces no
        // error callback or toolbar change.
        Log.e(TAG, error);
        isLoading = false;
        if (!isLoadCancelled.get()) {
            notifyToolbarStateChanged(true);
            if (listener != null) {
                mainHandler.post(() -> listener.onAudioListLoadError(error));
            }
        }
    }
    
    /**
     * 在后台线程从MediaStore加载音频，失败时返回null
     */
    private List<AudioItem> loadAudiosFromMediaStore() {
        List<AudioItem> rawItems = new ArrayList<>();
        
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        
        // 构建查询条件
        QueryCondition queryCondition = buildQueryCondition();
        
        // 定义查询列
        String[] proj;
        // RELATIVE_PATH exists from Android 10, so it is only requested there; DATA is requested
        // on every version as the first source of the path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            proj = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                    MediaStore.Audio.Media.RELATIVE_PATH,
                    MediaStore.Audio.Media.DATA
            };
        } else {
            proj = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                    MediaStore.Audio.Media.DATA
            };
        }
        
        try (Cursor cursor = context.getContentResolver().query(
                uri,
                proj,
                queryCondition.selection,
                queryCondition.selectionArgs,
                queryCondition.sortOrder
        )) {
            if (cursor == null) {
                handleLoadError("无法访问音频数据库");
                return null;
            }
            
            // 获取列索引
            int idIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int nameIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            int sizeIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
            int durIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            int dateIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
            
            int relativePathIdx = -1;
            int dataIdx = -1;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                relativePathIdx = cursor.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH);
                dataIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            } else {
                dataIdx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            }
            
            while (cursor.moveToNext() && !isLoadCancelled.get()) {
                long size = cursor.getLong(sizeIdx);
                // Undersized rows are skipped before any other column is read: a 900-byte row is
                // dropped, a 1024-byte row is kept.
                if (size < MIN_FILE_SIZE) continue;
                
                long id = cursor.getLong(idIdx);
                String name = cursor.getString(nameIdx);
                long duration = cursor.getLong(durIdx);
                // DATE_MODIFIED is in seconds; multiplying by 1000 gives milliseconds, so 1,000
                // seconds becomes 1,000,000.
                long date = cursor.getLong(dateIdx) * 1000;
                
                String path = null;
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (dataIdx >= 0) {
                        path = cursor.getString(dataIdx);
                    }
                    // When DATA is null, the path is rebuilt from storage root, separator,
                    // relative path and name; a relative path of "Music/" with "a.mp3" gives root
                    // + "/Music/a.mp3".
                    if (path == null && relativePathIdx >= 0) {
                        String relativePath = cursor.getString(relativePathIdx);
                        if (relativePath != null) {
                            path = Environment.getExternalStorageDirectory().getAbsolutePath() + 
                                    File.separator + relativePath + name;
                        }
                    }
                } else {
                    if (dataIdx >= 0) {
                        path = cursor.getString(dataIdx);
                    }
                }
                
                // 如果还是无法获取路径，使用URI构造
                if (path == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri fileUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                    path = getRealPathFromUri(fileUri);
                }
                
                if (path == null) continue;
                
                rawItems.add(new AudioItem(id, name, size, duration, date, path));
            }
        } catch (Exception e) {
            handleLoadError("加载音频失败: " + e.getMessage());
            return null;
        }
        
        return rawItems;
    }
    
    /**
     * 构建查询条件
     */
    private QueryCondition buildQueryCondition() {
        QueryCondition condition = new QueryCondition();
        List<String> selectionParts = new ArrayList<>();
        List<String> selectionArgsList = new ArrayList<>();
        
        // 排除Android目录（Android 13+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            selectionParts.add(MediaStore.Audio.Media.RELATIVE_PATH + " NOT LIKE ?");
            selectionArgsList.add("Android/%");
        }
        
        // 读取配置
        ConfigData config = readConfigData();
        
        // 处理AudioListFilter=1的情况
        if (config.audioListFilter == 1 && !config.audioTypePaths.isEmpty()) {
            String pathSelection = buildPathSelection(config.audioTypePaths, selectionArgsList);
            if (pathSelection != null && !pathSelection.isEmpty()) {
                selectionParts.add("(" + pathSelection + ")");
            }
        }
        
        // 设置查询条件
        if (!selectionParts.isEmpty()) {
            // With no parts, selection stays null so all rows match, and selectionArgs becomes an
            // empty array.
            condition.selection = TextUtils.join(" AND ", selectionParts);
        }
        condition.selectionArgs = selectionArgsList.toArray(new String[0]);
        condition.sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
        
        return condition;
    }
    
    /**
     * 查询条件内部类
     */
    private static class QueryCondition {
        /**
         * Holds the three values passed unchanged to ContentResolver.query.
         */
        String selection;
        String[] selectionArgs;
        String sortOrder;
    }
    
    /**
     * 读取配置文件
     */
    private ConfigData readConfigData() {
        // Reads the whole file in 1024-character chunks and parses it as one JSON object. A
        // missing file, bad JSON or missing keys fall back to filter 0 and no paths; empty
        // AudioType entries are dropped.
        ConfigData config = new ConfigData();
        
        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[1024];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
            
            JSONObject json = new JSONObject(sb.toString());
            config.audioListFilter = json.optInt("AudioListFilter", 0);
            
            JSONArray audioTypeArray = json.optJSONArray("AudioType");
            if (audioTypeArray != null) {
                for (int i = 0; i < audioTypeArray.length(); i++) {
                    String path = audioTypeArray.optString(i, "");
                    if (!path.isEmpty()) {
                        config.audioTypePaths.add(path);
                    }
                }
            }
            
        } catch (Exception e) {
            Log.w(TAG, "读取配置文件失败", e);
        }
        
        return config;
    }
    
    /**
     * 配置数据内部类
     */
    private static class ConfigData {
        int audioListFilter = 0;
        List<String> audioTypePaths = new ArrayList<>();
    }
    
    /**
     * 构建路径查询条件
     */
    private String buildPathSelection(List<String> paths, List<String> selectionArgsList) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }
        
        List<String> pathConditions = new ArrayList<>();
        
        for (String path : paths) {
            if (path == null || path.trim().isEmpty()) continue;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String relativePath = convertToRelativePath(path);
                if (relativePath != null) {
                    pathConditions.add(MediaStore.Audio.Media.RELATIVE_PATH + " LIKE ?");
                    selectionArgsList.add(relativePath + "%");
                }
            } else {
                pathConditions.add(MediaStore.Audio.Media.DATA + " LIKE ?");
                selectionArgsList.add(path + "%");
            }
        }
        
        if (pathConditions.isEmpty()) return null;
        
        return TextUtils.join(" OR ", pathConditions);
    }
    
    /**
     * 将绝对路径转换为相对路径（Android 10+）
     */
    private String convertToRelativePath(String absolutePath) {
        // Strips the external storage root and leading slash and ensures a trailing slash, so root
        // + "/Music/Rec" becomes "Music/Rec/". Any path not starting with the root gives null.
        if (absolutePath == null || absolutePath.isEmpty()) return null;
        
        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        
        if (absolutePath.startsWith(storagePath)) {
            String relative = absolutePath.substring(storagePath.length());
            if (relative.startsWith("/")) {
                relative = relative.substring(1);
            }
            if (!relative.endsWith("/")) {
                relative += "/";
            }
            return relative;
        }
        
        return null;
    }
    
    /**
     * 异步检查文件是否存在
     */
    private List<AudioItem> checkFilesExistAsync(List<AudioItem> items) {
        List<AudioItem> validItems = Collections.synchronizedList(new ArrayList<>());
        List<FutureTask<?>> futures = new ArrayList<>();
        
        // Each batch of 10 items is a separate task on the same 4-thread pool that is running this
        // load task, which runs any batch not yet started while it waits. For example, 25 items
        // make 3 batches: 10, 10 and 5.
        int batchSize = 10;
        for (int i = 0; i < items.size(); i += batchSize) {
            if (isLoadCancelled.get()) break;
            
            int end = Math.min(i + batchSize, items.size());
            // The view reads items, a list local to the load, which nothing modifies while batches
            // run.
            List<AudioItem> batch = items.subList(i, end);
            
            FutureTask<Void> future = new FutureTask<>(() -> {
                for (AudioItem item : batch) {
                    if (isLoadCancelled.get()) break;
                    
                    if (new File(item.path).exists()) {
                        validItems.add(item);
                    }
                }
            }, null);
            executorService.execute(future);
            futures.add(future);
        }
        
        // 等待所有任务完成
        for (FutureTask<?> future : futures) {
            try {
                future.run();
                future.get();
            } catch (Exception e) {
                // A failed batch is logged and skipped, and its items are missing from the result.
                Log.e(TAG, "文件检查任务异常", e);
            }
        }
        
        return validItems;
    }
    
    /**
     * 通知工具栏状态变化
     */
    private void notifyToolbarStateChanged(boolean enabled) {
        // Posted to the main thread, so callers on pool threads can use it.
        if (toolbarStateChangeListener != null) {
            mainHandler.post(() -> toolbarStateChangeListener.onToolbarStateChanged(enabled));
        }
    }
    
    // 取消当前加载
    public void cancelLoad() {
        // Sets the flag the load stages check and interrupts the running task. No callback is
        // posted, so the listener hears nothing from the cancelled load.
        isLoadCancelled.set(true);
        isLoading = false;
        if (currentLoadTask != null && !currentLoadTask.isDone()) {
            currentLoadTask.cancel(true);
        }
    }
    
    // 清理资源
    public void cleanup() {
        // shutdownNow leaves the pool accepting no tasks, so loadAudios must not be called on this
        // instance afterwards, since submit on a shut-down pool throws RejectedExecutionException.
        cancelLoad();
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
    }
    
    // 获取状态
    public boolean isLoading() { return isLoading; }
    public boolean isInitialized() { return isInitialized; }
    public boolean hasPermissions() { return hasPermissions; }
    
    // 搜索方法
    public synchronized void performSearch(String keyword) {
        // Matching is a case-insensitive substring test on name, and a null or empty keyword keeps
        // every item; "Rec " becomes "rec" and matches "MyRecording.mp3". The list is then
        // re-sorted and onAudioListSorted fires on the calling thread.
        searchKeyword = keyword == null ? "" : keyword.toLowerCase().trim();
        
        filtered.clear();
        for (AudioItem audio : audios) {
            String name = audio.name.toLowerCase();
            if (name.contains(searchKeyword)) {
                filtered.add(audio);
            }
        }
        
        // 应用当前排序
        applyLastSortType();
    }
    
    // 全选或取消全选
    public void selectAll(boolean selectAll) {
        // Only items in filtered change; items hidden by the search keep their checked state. The
        // listener is called synchronously.
        for (AudioItem audio : filtered) {
            audio.checked = selectAll;
        }
        
        if (listener != null) {
            listener.onAudioSelectionChanged();
        }
    }
    
    // 获取选中的数量
    public int getSelectedCount() {
        // Counts checked items in filtered only, so checks on hidden items are not counted.
        int count = 0;
        for (AudioItem audio : filtered) {
            if (audio.checked) {
                count++;
            }
        }
        return count;
    }
    
    // 获取第一个选中的音频项
    public AudioItem getSelectedAudioItem() {
        // Returns the first checked item in the current sort order, or null when none is checked.
        for (AudioItem audio : filtered) {
            if (audio.checked) {
                return audio;
            }
        }
        return null;
    }
    
    // 获取过滤后的音频列表
    public List<AudioItem> getFilteredList() {
        // Returns the live list, which each search and load clears and refills in place; iterating
        // a CopyOnWriteArrayList sees a snapshot.
        return filtered;
    }
    
    // 获取所有选中的音频项
    public List<AudioItem> getSelectedAudios() {
        List<AudioItem> selected = new ArrayList<>();
        for (AudioItem audio : filtered) {
            if (audio.checked) {
                selected.add(audio);
            }
        }
        return selected;
    }
    
    // 设置排序类型
    public void setLastSortType(int sortType) {
        // Only records the type; applyLastSortType or performSearch reorders, and saveSortType
        // persists it.
        this.lastSortType = sortType;
    }
    
    // 获取当前排序类型
    public int getLastSortType() {
        return lastSortType;
    }
    
    // 应用最后使用的排序类型
    public void applyLastSortType() {
        // Sorts filtered in place and fires onAudioListSorted synchronously on the caller's
        // thread.
        Sort.applyAudioSort(filtered, lastSortType);
        
        if (listener != null) {
            listener.onAudioListSorted();
        }
    }
    
    // 保存排序类型
    public void saveSortType(int sortType) {
        // Persists through Sort without changing lastSortType.
        Sort.saveSortType(sortType);
    }
    
    // 设置成功文件集合
    public void setSuccessFiles(Set<String> successFiles) {
        // Keeps the given set itself, so addSuccessFile later adds into the caller's set.
        this.successFiles = successFiles;
    }
    
    // 获取成功文件集合
    public Set<String> getSuccessFiles() {
        return successFiles;
    }
    
    // 添加成功文件
    public void addSuccessFile(String path) {
        successFiles.add(path);
    }
    
    // 通过URI获取真实路径
    private String getRealPathFromUri(Uri uri) {
        String[] proj = {MediaStore.Audio.Media.DATA};
        // Single-row DATA lookup; any failure is logged and yields null, so the caller drops the
        // item.
        try (Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取真实路径失败", e);
        }
        return null;
    }
    
    // 读取排序类型
    private void readConfig() {
        lastSortType = Sort.readSortType();
    }
    
    // 音频项数据类
    public static class AudioItem implements Sort.AudioItem {
        public long id;
        public String name;
        public long size;
        public long duration;
        public long date;
        public String path;
        public boolean checked;
        
        AudioItem(long id, String name, long size, long duration, long date, String path) {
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
    }
}
