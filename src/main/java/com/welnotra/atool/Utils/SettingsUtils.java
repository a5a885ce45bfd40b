/*
 * Finds which app data folders on shared storage currently hold files, sizes them and deletes
 * their files on request. getClearDataOptions reads the custom project and API folders from the
 * JSON config. It asks hasFilesInDirectory about each known folder and keeps only the non-empty
 * ones as ClearDataOption entries, which calculateDirectorySize, formatFileSize and
 * clearSelectedData then act on. The option's type code drives every scan, size and delete: type 1
 * looks only at .json files in the folder root, types 0 and 2 to 5 walk the whole tree, and any
 * other type matches nothing.
 */
package com.welnotra.atool.Utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsUtils {
    
    // 默认路径
    private static final String DEFAULT_BUGLOG_PATH = "/storage/emulated/0/welnotra/ATool/Buglog/";
    private static final String DEFAULT_USERFILE_PATH = "/storage/emulated/0/welnotra/ATool/Userfile/";
    /**
     * Lies inside the default Userfile folder, so type 1 work on that folder never reaches model
     * files here, because it stops at root-level .json files.
     */
    private static final String DEFAULT_LOCALAI_PATH = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/";
    private static final String DEFAULT_PROJECT_PATH = "/storage/emulated/0/welnotra/ATool/Project/";
    
    // config文件路径
    private static final String CONFIG_FILE_PATH = "/storage/emulated/0/welnotra/ATool/config_type.json";
    
    /**
     * One row of the clear-data choice list; path ends with a slash, and type both labels the row
     * and selects how its folder is scanned, sized and emptied.
     */
    public static class ClearDataOption {
        public String title;
        public String path;
        public int type; // 0:软件日志, 1:用户API配置, 2:模型文件, 3:默认工程目录, 4:自定义工程目录, 5:自定义API目录
        
        public ClearDataOption(String title, String path, int type) {
            this.title = title;
            this.path = path;
            this.type = type;
        }
    }
    
    /**
     * 获取所有可用的清除数据选项
     */
    public static List<ClearDataOption> getClearDataOptions() {
        List<ClearDataOption> options = new ArrayList<>();
        
        // Any exception here, including a malformed config, is only logged; because parsing
        // happens before the first add, bad JSON yields an empty list.
        try {
            // 读取自定义路径配置
            String customProjectPath = null;
            String customUserfilePath = null;
            
            // With no config file both custom paths stay null, so the custom rows are skipped and
            // the default project row takes the else branch, labelled 默认工程目录 rather than 工程目录.
            File configFile = new File(CONFIG_FILE_PATH);
            if (configFile.exists()) {
                FileInputStream fis = new FileInputStream(configFile);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(fis, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                fis.close();
                
                JSONObject jsonObj = new JSONObject(sb.toString());
                // A missing key falls back to the default path, so a config without
                // ProjectCatalogue makes the custom and default project folders coincide.
                customProjectPath = jsonObj.optString("ProjectCatalogue", DEFAULT_PROJECT_PATH);
                customUserfilePath = jsonObj.optString("UserfileCatalogue", DEFAULT_USERFILE_PATH);
                
                // The trailing slash is added so that a value such as .../ATool/Project compares
                // equal to DEFAULT_PROJECT_PATH below, instead of producing a second row for the
                // same folder.
                if (customProjectPath != null && !customProjectPath.endsWith("/")) {
                    customProjectPath += "/";
                }
                if (customUserfilePath != null && !customUserfilePath.endsWith("/")) {
                    customUserfilePath += "/";
                }
            }
            
            // 检查各个目录是否有文件
            if (hasFilesInDirectory(DEFAULT_BUGLOG_PATH, 0)) {
                options.add(new ClearDataOption("软件日志", DEFAULT_BUGLOG_PATH, 0));
            }
            
            if (hasFilesInDirectory(DEFAULT_USERFILE_PATH, 1)) {
                options.add(new ClearDataOption("默认API配置", DEFAULT_USERFILE_PATH, 1));
            }
            
            if (hasFilesInDirectory(DEFAULT_LOCALAI_PATH, 2)) {
                options.add(new ClearDataOption("模型文件", DEFAULT_LOCALAI_PATH, 2));
            }
            
            // 处理默认工程目录与自定义工程目录
            boolean hasDefaultProjectFiles = hasFilesInDirectory(DEFAULT_PROJECT_PATH, 3);
            
            if (customProjectPath != null && customProjectPath.equals(DEFAULT_PROJECT_PATH)) {
                // 自定义路径与默认路径相同，只需要清除默认路径
                if (hasDefaultProjectFiles) {
                    options.add(new ClearDataOption("工程目录", DEFAULT_PROJECT_PATH, 3));
                }
            } else {
                // 分别处理默认路径和自定义路径
                if (hasDefaultProjectFiles) {
                    options.add(new ClearDataOption("默认工程目录", DEFAULT_PROJECT_PATH, 3));
                }
                
                // The custom folder is scanned only when it differs from the default, so one
                // folder never appears twice in the list.
                if (customProjectPath != null && hasFilesInDirectory(customProjectPath, 4)) {
                    options.add(new ClearDataOption("自定义工程目录", customProjectPath, 4));
                }
            }
            
            // 处理自定义API目录
            if (customUserfilePath != null && !customUserfilePath.equals(DEFAULT_USERFILE_PATH)) {
                if (hasFilesInDirectory(customUserfilePath, 5)) {
                    options.add(new ClearDataOption("自定义API目录", customUserfilePath, 5));
                }
            }
            
        } catch (Exception e) {
            Log.e("SettingsUtils", "获取清除数据选项失败", e);
        }
        
        return options;
    }
    
    /**
     * 检查目录是否有文件
     */
    public static boolean hasFilesInDirectory(String path, int directoryType) {
        // Answers whether the folder would give clear-data anything to do under the type's rules;
        // a missing path, a plain file or an unrecognised type returns false, and a listing error
        // is logged and also returns false.
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        
        try {
            // userfile目录只检查根目录的json文件
            if (directoryType == 1) {
                // The name filter is case-insensitive, so Key.JSON counts; subfolders and all
                // other files are ignored.
                File[] jsonFiles = dir.listFiles((dir1, name) -> name.toLowerCase().endsWith(".json"));
                return jsonFiles != null && jsonFiles.length > 0;
            }
            
            // 其他目录递归检查所有文件
            if (directoryType == 0 || directoryType == 2 || directoryType == 3 || directoryType == 4 || directoryType == 5) {
                return hasAnyFiles(dir);
            }
        } catch (Exception e) {
            Log.e("SettingsUtils", "检查目录文件失败: " + path, e);
        }
        
        return false;
    }
    
    /**
     * 递归检查目录是否有文件
     */
    private static boolean hasAnyFiles(File directory) {
        // Depth-first, stopping at the first regular file found; a tree that holds only empty
        // folders returns false.
        if (!directory.exists() || !directory.isDirectory()) {
            return false;
        }
        
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    return true;
                } else if (file.isDirectory() && hasAnyFiles(file)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 计算目录大小
     */
    public static long calculateDirectorySize(String path, int directoryType) {
        // Uses the same type rules as hasFilesInDirectory, so the figure matches what
        // deleteDirectoryContent would remove; missing folders and unknown types give 0, and after
        // an exception whatever total was reached so far is returned.
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            return 0;
        }
        
        long totalSize = 0;
        
        try {
            // userfile目录只计算根目录的json文件
            if (directoryType == 1) {
                File[] files = dir.listFiles((dir1, name) -> name.toLowerCase().endsWith(".json"));
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            totalSize += file.length();
                        }
                    }
                }
                return totalSize;
            }
            
            // 其他目录递归计算所有文件大小
            if (directoryType == 0 || directoryType == 2 || directoryType == 3 || directoryType == 4 || directoryType == 5) {
                totalSize = calculateTotalSize(dir);
            }
            
        } catch (Exception e) {
            Log.e("SettingsUtils", "计算目录大小失败: " + path, e);
        }
        
        return totalSize;
    }
    
    /**
     * 递归计算目录总大小
     */
    private static long calculateTotalSize(File directory) {
        // Sums regular file lengths at every depth; folders themselves add nothing, so a tree of
        // empty folders sizes to 0.
        if (!directory.exists() || !directory.isDirectory()) {
            return 0;
        }
        
        long size = 0;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                } else if (file.isDirectory()) {
                    size += calculateTotalSize(file);
                }
            }
        }
        return size;
    }
    
    /**
     * 格式化大小显示
     */
    public static String formatFileSize(long size) {
        // Zero and negative sizes both print as 0 B, which also keeps Math.log10 away from
        // non-positive input.
        if (size <= 0) return "0 B";
        
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The unit index is the floor of log base 1024: 1536 gives about 1.06, so index 1 and 1536
        // / 1024 formats as 1.5 KB, while 1000 stays at index 0 and prints 1,000 B.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        
        // At most one decimal place with thousands grouping; a whole value such as 2.0 prints as
        // 2.
        DecimalFormat df = new DecimalFormat("#,##0.#");
        return df.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    
    /**
     * 清除选中的数据
     */
    public static void clearSelectedData(Context context, List<ClearDataOption> selectedOptions, OnClearDataListener listener) {
        // Deletion runs on a new background thread and the method returns at once; the listener is
        // then called on that worker thread, so UI work inside it has to be posted to the main
        // thread.
        new Thread(() -> {
            int successCount = 0;
            int failCount = 0;
            
            // Counts are per option, not per file: an option fails if its folder is missing or any
            // single file in it could not be deleted, and the loop carries on with the next option
            // either way.
            for (ClearDataOption option : selectedOptions) {
                try {
                    boolean success = deleteDirectoryContent(option.path, option.type);
                    if (success) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                } catch (Exception e) {
                    Log.e("SettingsUtils", "清除数据失败: " + option.path, e);
                    failCount++;
                }
            }
            
            if (listener != null) {
                listener.onClearComplete(successCount, failCount);
            }
        }).start();
    }
    
    /**
     * 删除目录内容
     */
    private static boolean deleteDirectoryContent(String path, int directoryType) {
        // A missing folder reports false; a type outside 0 to 5 deletes nothing and leaves success
        // at true.
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        
        boolean success = true;
        
        try {
            // userfile目录只删除根目录的json文件
            if (directoryType == 1) {
                // Only root-level .json files are deleted, so subfolders such as LocalAI under the
                // default Userfile folder are left untouched.
                File[] jsonFiles = dir.listFiles((dir1, name) -> name.toLowerCase().endsWith(".json"));
                if (jsonFiles != null) {
                    for (File file : jsonFiles) {
                        if (file.isFile()) {
                            if (!file.delete()) {
                                success = false;
                            }
                        }
                    }
                }
            }
            // 其他目录递归删除所有文件（保留子目录）
            else if (directoryType == 0 || directoryType == 2 || directoryType == 3 || directoryType == 4 || directoryType == 5) {
                success = deleteAllFiles(dir);
            }
        } catch (Exception e) {
            Log.e("SettingsUtils", "删除目录内容失败: " + path, e);
            success = false;
        }
        
        return success;
    }
    
    /**
     * 递归删除目录下的所有文件
     */
    private static boolean deleteAllFiles(File directory) {
        // Removes files throughout the tree but never a directory, so the folder layout stays in
        // place; it keeps going after a failed delete and returns false if any one delete failed,
        // while a path that no longer exists counts as success.
        if (!directory.exists()) {
            return true;
        }
        
        boolean success = true;
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        if (!deleteAllFiles(file)) {
                            success = false;
                        }
                    } else {
                        if (!file.delete()) {
                            success = false;
                        }
                    }
                }
            }
        }
        
        return success;
    }
    
    /**
     * Receives the per-option totals from clearSelectedData once every selected option has been
     * tried.
     */
    public interface OnClearDataListener {
        void onClearComplete(int successCount, int failCount);
    }
}
