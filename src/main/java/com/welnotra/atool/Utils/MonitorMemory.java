package com.welnotra.atool.Utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.welnotra.atool.databinding.LayoutMemoryFloatBinding;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The memory monitor: a floating window over every screen with the app's memory, the device's
 * available and total memory and the time of the last update. It shows while the config key
 * "Memory" is 1 and the overlay permission is granted.
 */
public class MonitorMemory {
    private static final String TAG = "MonitorMemory";
    private static final long REFRESH_INTERVAL_MS = 2000;

    private static MonitorMemory instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LayoutMemoryFloatBinding binding;

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (binding == null) return;
            updateViews();
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    private MonitorMemory(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MonitorMemory getInstance(Context context) {
        if (instance == null) {
            instance = new MonitorMemory(context);
        }
        return instance;
    }

    /**
     * Call on the main thread. Shows the window when it should show and is not shown, removes it
     * when it should not.
     */
    public void refreshMemorySwitch() {
        boolean enabled = readMemoryFlag() == 1 && Settings.canDrawOverlays(context);
        if (enabled && binding == null) {
            show();
        } else if (!enabled && binding != null) {
            hide();
        }
    }

    private int readMemoryFlag() {
        try {
            JSONObject config = GetProjectCatalogue.readConfig();
            return config == null ? 0 : config.optInt("Memory", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    private void show() {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            LayoutMemoryFloatBinding b = LayoutMemoryFloatBinding.inflate(LayoutInflater.from(context));
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            wm.addView(b.getRoot(), params);
            binding = b;
            refreshTask.run();
        } catch (Exception e) {
            Log.e(TAG, "显示内存悬浮窗失败", e);
        }
    }

    private void hide() {
        handler.removeCallbacks(refreshTask);
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(binding.getRoot());
        } catch (Exception e) {
            Log.e(TAG, "移除内存悬浮窗失败", e);
        }
        binding = null;
    }

    private void updateViews() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        Debug.MemoryInfo appInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(appInfo);
        long appBytes = appInfo.getTotalPss() * 1024L;

        binding.tvAppMemory.setText("应用内存: " + Formatter.formatFileSize(context, appBytes));
        binding.tvAvailableMemory.setText("可用内存: " + Formatter.formatFileSize(context, info.availMem));
        binding.tvTotalMemory.setText("总内存: " + Formatter.formatFileSize(context, info.totalMem));
        binding.tvUpdateTime.setText("更新时间: "
                + new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()));
    }
}
