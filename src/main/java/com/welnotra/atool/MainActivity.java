/*
 * Hosts the bottom-navigation screen and holds all start-up work behind a privacy consent dialog
 * and storage access. onCreate applies the saved theme and wires the nav graph to the bottom bar.
 * It then shows the consent dialog, or goes straight to initialization if consent is already
 * stored. Initialization starts the analytics SDK, logs a launch event and hands off to
 * InitPermissions. Its callbacks set permissionsGranted and start the background work:
 * Notice.init, DeleteCache.deleteAll, a delayed MediaStore update thread, a delayed update-check
 * thread and the memory monitor refresh. onResume retries that start if access appears later, and
 * onDestroy stops the MediaStore thread.
 */
package com.welnotra.atool;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.umeng.analytics.MobclickAgent;
import com.welnotra.atool.MediaStore.MediaStoreUpdater;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Preferences.PreferencesDialogFragment;
import com.welnotra.atool.Utils.AppUpdate;
import com.welnotra.atool.Utils.DeleteCache;
import com.welnotra.atool.Utils.MonitorMemory;
import com.welnotra.atool.databinding.ActivityMainBinding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainActivity extends AppCompatActivity implements InitPermissions.PermissionCallback {
    private ActivityMainBinding binding;
    /**
     * Kept so that a new start or onDestroy can interrupt a still-running update; the update-check
     * thread is not tracked this way.
     */
    private Thread mediaUpdateThread;
    /**
     * Guards startBackgroundTasks and keeps onResume from starting the tasks again once access is
     * known; set by the permission callbacks and by onResume.
     */
    private boolean permissionsGranted = false;
    // 1. 行为配置
    private static final String DEFAULT_THEME = "Indigo"; // 默认主题

    // 2. 唯一存储配置
    private static final String PREFS_NAME = "theme_prefs";
    /**
     * The theme name lives in its own preferences file, separate from the consent flag below.
     */
    private static final String THEME_KEY = "current_theme";

    private static final String PRIVACY_PREFS = "privacy_prefs";
    /**
     * Once this flag is true the dialog is skipped on every later launch.
     */
    private static final String PRIVACY_AGREED = "privacy_agreed";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView so the inflated views pick up the
        // chosen theme.
        applySavedTheme();
        super.onCreate(savedInstanceState);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());


        // 设置底部导航栏
        NavHostFragment navHostFragment =
                (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // If the host fragment is not found, the bottom bar is left unwired instead of crashing.
        if (navHostFragment != null) {
            NavController navController = navHostFragment.getNavController();
            NavigationUI.setupWithNavController(binding.bottomNav, navController);
        }

        checkAndShowPrivacyDialog();

    }
    private void checkAndShowPrivacyDialog() {
        SharedPreferences prefs = getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE);
        boolean hasAgreed = prefs.getBoolean(PRIVACY_AGREED, false);

        if (!hasAgreed) {
            showPrivacyDialog();
        } else {
            // 已同意，继续初始化
            continueAppInitialization();
        }
    }

    private void showPrivacyDialog() {
        // 从 assets 读取隐私政策内容
        String privacyText = readPrivacyTextFromAssets();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("隐私政策协议");
        builder.setMessage(privacyText);
        // The dialog cannot be cancelled, so back or an outside tap won't close it; the user must
        // press one of the two buttons.
        builder.setCancelable(false);

        builder.setPositiveButton("同意并接受", (dialog, which) -> {
            // 用户同意，保存状态并继续
            SharedPreferences prefs = getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE);
            prefs.edit().putBoolean(PRIVACY_AGREED, true).apply();

            // 关键：此时才启动整个应用的初始化流程
            continueAppInitialization();
        });

        builder.setNegativeButton("暂不同意", (dialog, which) -> {
            // 完全退出应用，不执行任何初始化
            finishAffinity(); // 关闭所有 Activity
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Adds a newline after every line read, so the result keeps line breaks and ends with one
     * extra newline; any IOException returns a fixed fallback message instead.
     */
    private String readPrivacyTextFromAssets() {
        StringBuilder sb = new StringBuilder();
        try {
            InputStream is = getAssets().open("隐私政策.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            is.close();
        } catch (IOException e) {
            Log.e("Privacy", "Error reading privacy text from assets", e);
            return "无法加载隐私政策内容，请重试或联系开发者。";
        }
        return sb.toString();
    }

    /**
     * Runs only after consent: either straight from onCreate or from the dialog's accept button.
     */
    private void continueAppInitialization() {
        // 确保友盟（如果需要）被初始化
        ensureUmengInitialized();

        // 记录启动事件（如果友盟已初始化）
        if (((MyApplication) getApplication()).isUmengInitialized()) {
            MobclickAgent.onEvent(this, "main_activity_launch");
        }

        // 继续原有的权限检查和初始化逻辑
        InitPermissions.init(this, this);
    }

    /**
     * Initializes the SDK only when the application reports it is not yet initialized, so a second
     * call does nothing.
     */
    private void ensureUmengInitialized() {
        if (!((MyApplication) getApplication()).isUmengInitialized()) {
            ((MyApplication) getApplication()).initUmengSDK();
        }
    }

    @Override
    public void onAllPermissionsGranted() {
        Log.d("MainActivity", "All permissions granted, starting background tasks");
        // Set before starting the tasks because startBackgroundTasks returns early while this is
        // false.
        permissionsGranted = true;
        startBackgroundTasks();
    }
    
    @Override
    public void onPermissionsDenied() {
        Log.e("MainActivity", "Some permissions were denied");
        // No retry happens here; onResume starts the tasks later if access is granted from
        // settings.
        permissionsGranted = false;

    }
    
    private void startBackgroundTasks() {
        if (!permissionsGranted) {
            Log.w("MainActivity", "Permissions not granted, skipping background tasks");
            return;
        }
        
        // 初始化通知
        Notice.init(this);
        
        // 删除缓存文件
        DeleteCache.deleteAll();
        
        // 启动MediaStore更新
        startMediaStoreUpdate();
        
        // 启动更新检测
        startAppUpdateCheck();
        
        // 启动内存监控
        startMemoryMonitorIfEnabled();
    }
    
    private void startMemoryMonitorIfEnabled() {
        // 按配置刷新内存监控开关
        MonitorMemory memoryMonitor = MonitorMemory.getInstance(this);
        memoryMonitor.refreshMemorySwitch();
    }
    
    private void startAppUpdateCheck() {
        new Thread(() -> {
            try {
                Log.d("AppUpdate", "Starting app update check");
                // Waits 2 s off the main thread before checking; an interrupt restores the
                // thread's flag and logs, and any other failure is logged without crashing.
                Thread.sleep(2000);
                AppUpdate.checkForUpdate(this);
                Log.d("AppUpdate", "App update check completed");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.e("AppUpdate", "App update check interrupted", e);
            } catch (Exception e) {
                Log.e("AppUpdate", "App update check failed", e);
            }
        }).start();
    }
    
    private void startMediaStoreUpdate() {
        // Interrupts any earlier run first, so only the newest MediaStore thread is tracked.
        stopMediaStoreUpdate();
        mediaUpdateThread = new Thread(() -> {
            try {
                Log.d("MediaStore", "Starting MediaStore update");
                // 1.5 s delay; an interrupt during this sleep skips the update.
                Thread.sleep(1500);
                // Uses the application context so the background work does not hold this Activity.
                Context appContext = getApplicationContext();
                MediaStoreUpdater.updateMediaStore(appContext);
                Log.d("MediaStore", "MediaStore update completed");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Log.e("MediaStore", "MediaStore update interrupted", e);
            } catch (Exception e) {
                Log.e("MediaStore", "MediaStore update failed", e);
            }
        });
        mediaUpdateThread.setName("MediaStoreUpdater");
        mediaUpdateThread.start();
    }

    private void stopMediaStoreUpdate() {
        if (mediaUpdateThread != null && mediaUpdateThread.isAlive()) {
            // Interruption is cooperative: it ends the sleep at once, but an update already
            // running stops only if it checks the flag.
            mediaUpdateThread.interrupt();
            mediaUpdateThread = null;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("MainActivity", "onRequestPermissionsResult called");
        
        // 委托给工具类处理
        InitPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MainActivity", "onActivityResult called for request: " + requestCode);
        
        // 委托给工具类处理
        InitPermissions.onActivityResult(requestCode, this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivity", "onResume");
        
        MonitorMemory memoryMonitor = MonitorMemory.getInstance(this);
        // The memory monitor setting is applied again on every resume, not only at start-up.
        memoryMonitor.refreshMemorySwitch();

        // 检查权限状态（用户可能从设置页返回）
        if (!permissionsGranted
                && getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE).getBoolean(PRIVACY_AGREED, false)
                && InitPermissions.hasAllFilesAccess(this)) {
            // All three conditions must hold: the tasks have not started, consent is stored and
            // access is now present; the consent check keeps this from running while the dialog is
            // still open.
            permissionsGranted = true;

            startBackgroundTasks();
        }

        // Resume and pause reporting are both skipped while the SDK is not initialized, for
        // example before consent.
        if (((MyApplication) getApplication()).isUmengInitialized()) {
            MobclickAgent.onResume(this);
        }
    }
    private void applySavedTheme() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Uses DEFAULT_THEME when no theme name has been stored.
        String savedTheme = prefs.getString(THEME_KEY, DEFAULT_THEME);

        // 从 Map 中获取主题 ID
        int themeResId = PreferencesDialogFragment.THEME_MAP.getOrDefault(savedTheme, R.style.AppTheme_Indigo);
        // A stored name missing from THEME_MAP falls back to AppTheme_Indigo, so an unknown value
        // still gives a valid style.
        setTheme(themeResId);
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (((MyApplication) getApplication()).isUmengInitialized()) {
            MobclickAgent.onPause(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the MediaStore thread before teardown; the update-check thread is left to run to
        // completion.
        stopMediaStoreUpdate();
        super.onDestroy();
    }
}
