package com.welnotra.atool.Utils;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The folder that jobs write their results into: the "ProjectCatalogue" key of config_type.json
 * (InitPermissions writes it, Preferences changes it as 媒体输出目录).
 */
public class GetProjectCatalogue {
    private static final String TAG = "GetProjectCatalogue";
    private static final String CONFIG_FILE = "/storage/emulated/0/welnotra/ATool/config_type.json";
    private static final String DEFAULT_PROJECT_DIR = "/storage/emulated/0/welnotra/ATool/Project";

    /**
     * Read on every call, so a folder changed in Preferences applies to the next job. Never
     * throws: a missing or broken config, or an empty value, gives the default folder.
     */
    public static String getProjectDirectory() {
        return readCatalogue("ProjectCatalogue", DEFAULT_PROJECT_DIR);
    }

    public static File getProjectDirectoryFile() {
        return new File(getProjectDirectory());
    }

    /**
     * Creates the folder when missing; false only when it neither exists nor can be made.
     */
    public static boolean ensureProjectDirectoryExists() {
        File dir = getProjectDirectoryFile();
        return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
    }

    static String readCatalogue(String key, String defaultPath) {
        try {
            JSONObject config = readConfig();
            String path = config == null ? "" : config.optString(key, "").trim();
            return path.isEmpty() ? defaultPath : path;
        } catch (Exception e) {
            Log.w(TAG, "读取配置失败: " + key, e);
            return defaultPath;
        }
    }

    /**
     * config_type.json as read now, or null when it does not exist.
     */
    static JSONObject readConfig() throws Exception {
        File configFile = new File(CONFIG_FILE);
        if (!configFile.exists()) {
            return null;
        }
        return new JSONObject(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
    }
}
