/*
 * Gets broad storage access, then builds the app's folder tree and a default JSON config on
 * external storage. init checks access first. If access is already there, it creates the folders
 * and config at once and calls the callback. Otherwise it asks for all-files access on Android 11
 * and up, or for the two storage runtime permissions on older releases. The Activity must forward
 * its permission and activity results to onRequestPermissionsResult and onActivityResult, which
 * finish with the same create-then-notify step. The callback sits in one static field shared by
 * every path, so the latest init call decides who is notified.
 */
package com.welnotra.atool;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InitPermissions {
    private static final String TAG = "InitPermissions";
    
    // 权限请求码
    public static final int PERMISSION_REQUEST_CODE = 1001;
    /**
     * These codes tell the two result paths apart: 1001 comes back through
     * onRequestPermissionsResult and 1002 through onActivityResult, so the two must stay distinct.
     */
    public static final int MANAGE_EXTERNAL_STORAGE_REQUEST_CODE = 1002;
    
    // 权限回调接口
    public interface PermissionCallback {
        /**
         * Fires after folder and config creation has been attempted; creation failures are only
         * logged, so this is still called when they fail.
         */
        void onAllPermissionsGranted();
        /**
         * Called only from the two result handlers, never directly from init.
         */
        void onPermissionsDenied();
    }
    
    // 需要的存储权限
    private static final String[] REQUIRED_PERMISSIONS = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    
    // 基础目录路径
    private static final String BASE_DIR = Environment.getExternalStorageDirectory() + "/welnotra/ATool";
    /**
     * Project and Userfile sit directly under BASE_DIR, and createBaseDirectories makes the three
     * folders in that order.
     */
    private static final String PROJECT_DIR = BASE_DIR + "/Project";
    private static final String USERFILE_DIR = BASE_DIR + "/Userfile";  
    /**
     * Written with DEFAULT_CONFIG only when absent; an existing file is never overwritten.
     */
    private static final String CONFIG_FILE = BASE_DIR + "/config_type.json";

    // 默认配置内容
    private static final String DEFAULT_CONFIG = "{\"lastSortType\":1,\"AppUpdate\":1,\"DataFilter\":0,\"AudioListFilter\":0,\"AudioType\":[\"/storage/emulated/0/welnotra/ATool/Project\"],\"VideoListFilter\":0,\"VideoType\":[\"/storage/emulated/0/welnotra/ATool/Project\"],\"ImageListFilter\":0,\"ImageType\":[\"/storage/emulated/0/welnotra/ATool/Project\"],\"AutomaticUpdate\":0,\"ProjectCatalogue\":\"/storage/emulated/0/welnotra/ATool/Project\",\"UserfileCatalogue\":\"/storage/emulated/0/welnotra/ATool/Userfile\",\"Memory\":0}";


    /**
     * Static, so it outlives the Activity that set it and is replaced by each init call; every
     * path null-checks it before use.
     */
    private static PermissionCallback permissionCallback;


    public static void init(Activity activity, PermissionCallback callback) {
        permissionCallback = callback;
        
        // Access already granted: no prompt is shown and the callback runs synchronously, before
        // init returns.
        if (hasAllFilesAccess(activity)) {

            initFileStructure();
            if (permissionCallback != null) {
                permissionCallback.onAllPermissionsGranted();
            }
        } else {

            // In this branch the callback is not called here; it comes later through the forwarded
            // result methods.
            requestAllPermissions(activity);
        }
    }
    

    /**
     * On Android 11 (R) and up only the all-files-access flag counts; below that, both entries of
     * REQUIRED_PERMISSIONS must be granted, and the first missing one returns false.
     */
    public static boolean hasAllFilesAccess(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            for (String permission : REQUIRED_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(context, permission) 
                    != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
    }
    

    private static void requestAllPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestManageExternalStorage(activity);
        } else {

            requestStoragePermissions(activity);
        }
    }
    

    private static void requestStoragePermissions(Activity activity) {
        List<String> permissionsToRequest = new ArrayList<>();
        
        // Collects only the permissions still missing; for example, if read is granted but write
        // is not, the request lists just write.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) 
                != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }
        
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(activity, 
                    permissionsToRequest.toArray(new String[0]), 
                    PERMISSION_REQUEST_CODE);
        } else {

            // Nothing is left to ask, so this finishes at once the same way init does when access
            // is present.
            initFileStructure();
            if (permissionCallback != null) {
                permissionCallback.onAllPermissionsGranted();
            }
        }
    }
    

    /**
     * Opens the per-app all-files settings page for this package; if starting it throws, it falls
     * back to the general all-files screen with no package data.
     */
    private static void requestManageExternalStorage(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, MANAGE_EXTERNAL_STORAGE_REQUEST_CODE);
            } catch (Exception e) {
                Log.e(TAG, "Failed to start manage storage intent", e);
                
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                activity.startActivityForResult(intent, MANAGE_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        } else {
            requestStoragePermissions(activity);
        }
    }
    

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, 
                                                  int[] grantResults, Activity activity) {
        // Other request codes are ignored. A single non-granted entry means denial; for example,
        // [GRANTED, DENIED] calls onPermissionsDenied.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            if (allGranted) {

                initFileStructure();
                if (permissionCallback != null) {
                    permissionCallback.onAllPermissionsGranted();
                }
            } else {
                Log.e(TAG, "Storage permissions not granted");
                if (permissionCallback != null) {
                    permissionCallback.onPermissionsDenied();
                }
            }
        }
    }
    

    /**
     * The settings result code is not passed in; the grant is decided only by re-reading the
     * all-files flag, and below R nothing happens.
     */
    public static void onActivityResult(int requestCode, Activity activity) {
        if (requestCode == MANAGE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {

                    initFileStructure();
                    if (permissionCallback != null) {
                        permissionCallback.onAllPermissionsGranted();
                    }
                } else {
                    Log.e(TAG, "Manage external storage permission not granted");
                    if (permissionCallback != null) {
                        permissionCallback.onPermissionsDenied();
                    }
                }
            }
        }
    }
    

    /**
     * The config is written only when all three folders exist or were created, since the file
     * lives in BASE_DIR.
     */
    private static void initFileStructure() {
        boolean baseDirOk = createBaseDirectories();
        if (baseDirOk) {
            initConfigFile();
        }
    }
    

    /**
     * Returns false at the first folder that is missing and cannot be made, leaving later folders
     * unattempted; folders that already exist are left untouched.
     */
    private static boolean createBaseDirectories() {
        try {

            File baseDir = new File(BASE_DIR);
            if (!baseDir.exists()) {
                boolean created = baseDir.mkdirs();
                if (created) {
                    Log.i(TAG, "Base directory created: " + BASE_DIR);
                } else {
                    Log.e(TAG, "Failed to create base directory: " + BASE_DIR);
                    return false;
                }
            }

            File projectDir = new File(PROJECT_DIR);
            if (!projectDir.exists()) {
                boolean created = projectDir.mkdirs();
                if (created) {
                    Log.i(TAG, "Project directory created: " + PROJECT_DIR);
                } else {
                    Log.e(TAG, "Failed to create project directory: " + PROJECT_DIR);
                    return false;
                }
            }

            File userfileDir = new File(USERFILE_DIR);
            if (!userfileDir.exists()) {
                boolean created = userfileDir.mkdirs();
                if (created) {
                    Log.i(TAG, "Userfile directory created: " + USERFILE_DIR);
                } else {
                    Log.e(TAG, "Failed to create userfile directory: " + USERFILE_DIR);
                    return false;
                }
            }
            
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to create directory structure", e);
            return false;
        }
    }
    

    private static void initConfigFile() {
        try {

            File configFile = new File(CONFIG_FILE);
            if (!configFile.exists()) {

                // 校验默认配置是否为合法 JSON
                new JSONObject(DEFAULT_CONFIG);
                

                // Reached only if DEFAULT_CONFIG parsed, so a JSONException skips creating the
                // file; try-with-resources closes the stream even if write throws.
                try (FileOutputStream fos = new FileOutputStream(configFile)) {
                    fos.write(DEFAULT_CONFIG.getBytes());
                    Log.i(TAG, "Config file created: " + CONFIG_FILE);
                }
            } else {
                Log.d(TAG, "Config file already exists: " + CONFIG_FILE);
            }
        } catch (JSONException | IOException e) {
            // Failures are only logged, and the caller goes on to report success anyway.
            Log.e(TAG, "Failed to create config file", e);
        }
    }
    

    /**
     * These paths are fixed when the class loads, from the external storage root, and never change
     * afterwards.
     */
    public static String getProjectDirPath() {
        return PROJECT_DIR;
    }
    

    public static String getUserfileDirPath() {
        return USERFILE_DIR;
    }
    

    public static String getBaseDirPath() {
        return BASE_DIR;
    }
}
