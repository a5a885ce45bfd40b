/*
 * Shows a full-screen settings dialog whose switches, sort choice, folder paths and filter path
 * lists are stored in one JSON config file on shared storage, while the chosen theme name is kept
 * in private SharedPreferences. onCreateView wires the listeners first and then loads each control
 * from the file. Every read opens and parses the whole file, and every save reads it, changes one
 * key and writes it back. Picking a theme recreates the host activity. Turning the memory monitor
 * on needs the overlay permission, and any change to it restarts the process. Filter path lists
 * are edited through an adapter that changes one shared list and saves all of it after each
 * change.
 */
package com.welnotra.atool.Preferences;

import static android.content.Context.MODE_PRIVATE;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.R;
import com.welnotra.atool.Tool;
import com.welnotra.atool.Utils.AppUpdate;
import com.welnotra.atool.databinding.FragmentPreferencesBinding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferencesDialogFragment extends DialogFragment {

    /**
     * Only valid between onCreateView and onDestroyView, which sets it back to null.
     */
    private FragmentPreferencesBinding binding;
    /**
     * Assigned in onCreateView and used by saveTheme; onCreate opens the same preferences file on
     * its own.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Starts as an empty map and is replaced as a whole by the result that fetchWebContent's
     * callback delivers.
     */
    private Map<String, String> webData = new HashMap<>();

    // 主题 SharedPreferences 常量
    private static final String PREFS_NAME = "theme_prefs";
    /**
     * Holds a theme name, which is a key of THEME_MAP, not a style resource ID; the ID is looked
     * up again on each onCreate.
     */
    private static final String THEME_KEY = "current_theme";

    // 主题名称到主题资源ID的映射
    public static final Map<String, Integer> THEME_MAP = new LinkedHashMap<String, Integer>() {{
        // The LinkedHashMap keeps insertion order, so these 24 entries fill the 4-column picker
        // grid in this order, making 6 rows. Every key also needs an entry in COLOR_MAP, because
        // the swatch adapter looks its color up there by the same name.
        put("红", R.style.AppTheme_Red);
        put("粉", R.style.AppTheme_Pink);
        put("紫", R.style.AppTheme_Purple);
        put("深紫", R.style.AppTheme_DeepPurple);
        put("靛蓝", R.style.AppTheme_Indigo);
        put("蓝", R.style.AppTheme_Blue);
        put("浅蓝", R.style.AppTheme_LightBlue);
        put("青", R.style.AppTheme_Cyan);
        put("水鸭", R.style.AppTheme_Teal);
        put("绿", R.style.AppTheme_Green);
        put("浅绿", R.style.AppTheme_LightGreen);
        put("酸橙", R.style.AppTheme_Lime);
        put("黄", R.style.AppTheme_Yellow);
        put("琥珀", R.style.AppTheme_Amber);
        put("橙", R.style.AppTheme_Orange);
        put("深橙", R.style.AppTheme_DeepOrange);
        put("棕", R.style.AppTheme_Brown);
        put("灰", R.style.AppTheme_Grey);
        put("蓝灰", R.style.AppTheme_BlueGrey);
        put("黑", R.style.AppTheme_Black);
        put("薄荷", R.style.AppTheme_Mint);
        put("薰衣", R.style.AppTheme_Lavender);
        put("珊瑚", R.style.AppTheme_Coral);
        put("橄榄", R.style.AppTheme_Olive);
    }};

    // 颜色映射，用于主题选择器中颜色的显示
    private static final Map<String, Integer> COLOR_MAP = new LinkedHashMap<String, Integer>() {{
                // Uses the same keys as THEME_MAP and is read only by ThemeAdapter to paint each
                // swatch. A name missing here would make the color lookup fail when its row is
                // bound.
                put("红", R.color.theme_red);
                put("粉", R.color.theme_pink);
                put("紫", R.color.theme_purple);
                put("深紫", R.color.theme_deep_purple);
                put("靛蓝", R.color.theme_indigo);
                put("蓝", R.color.theme_blue);
                put("浅蓝", R.color.theme_light_blue);
                put("青", R.color.theme_cyan);
                put("水鸭", R.color.theme_teal);
                put("绿", R.color.theme_green);
                put("浅绿", R.color.theme_light_green);
                put("酸橙", R.color.theme_lime);
                put("黄", R.color.theme_yellow);
                put("琥珀", R.color.theme_amber);
                put("橙", R.color.theme_orange);
                put("深橙", R.color.theme_deep_orange);
                put("棕", R.color.theme_brown);
                put("灰", R.color.theme_grey);
                put("蓝灰", R.color.theme_blue_grey);
                put("黑", R.color.theme_black);
                put("薄荷", R.color.theme_mint);
                put("薰衣", R.color.theme_lavender);
                put("珊瑚", R.color.theme_coral);
                put("橄榄", R.color.theme_olive);
    }};

// 配置文件路径
    private static final String CONFIG_PATH =
            "/storage/emulated/0/welnotra/ATool/config_type.json";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The style must be set here, before onCreateDialog runs, so that the dialog window is
        // built with the stored theme.
        super.onCreate(savedInstanceState);

        // 在 super() 之后、布局前设置主题
        SharedPreferences sp = requireActivity()
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // When nothing is stored yet, the default name is the key that maps to the Indigo style.
        String themeName = sp.getString(THEME_KEY, "靛蓝");
        // A stored name that is no longer in the map, for example after an entry is removed, falls
        // back to the Indigo style rather than failing.
        int themeRes = THEME_MAP.getOrDefault(themeName, R.style.AppTheme_Indigo);
        // STYLE_NORMAL keeps the regular dialog frame while using the chosen theme resource.
        setStyle(STYLE_NORMAL, themeRes);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Takes the dialog that the base class builds with the style set in onCreate, then only
        // adjusts its window.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // Stretches the window over the whole screen, so the dialog behaves like a full page
            // instead of a floating box.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The bar colors set on the next two lines only take effect while the window draws the
            // system bar backgrounds itself.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // With transparent bars, the themed content shows through behind the status and
            // navigation bars.
            window.setStatusBarColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));
            window.setNavigationBarColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The binding is created before any helper runs, because each of them reads or sets views
        // through it.
        binding = FragmentPreferencesBinding.inflate(inflater, container, false);
        // Must be assigned before any theme is saved, because saveTheme uses this field.
        sharedPreferences = requireActivity().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Listeners are attached before the states are loaded, so every setChecked below also
        // fires them. Their saves do not rewrite the file, because saveConfigValue skips values
        // that are unchanged.
        setupClickListeners();
        // Fills the two folder-path subtitles from the config file, or shows the failure text when
        // it cannot be read.
        refreshSubTitles();
        // Also loads the audio, video, image and auto-notify switches, then enables or clears them
        // according to the master filter flag.
        loadDataFilterState();
		loadAutomaticUpdateState();
		// Each load below only sets a switch or label from its key; a missing file gives 0
		// everywhere.
		loadAppUpdateState();
        loadMemoryMonitorState();
        loadSortType();
        // Starts an asynchronous fetch; the view is returned without waiting for it.
        fetchWebContent();
        return binding.getRoot();
    }

    /**
     * Wires every card and switch of the page. The filter switches persist on each toggle, and the
     * edit cards check the switch states again at click time.
     */
    private void setupClickListeners() {
// 主题选择
        binding.cardChangeTheme.setOnClickListener(v -> showThemePickerDialog());
        // The update check is left entirely to AppUpdate, with the dialog's context.
        binding.cardCheckUpdate.setOnClickListener(v ->
                AppUpdate.checkForUpdate(requireContext()));

        binding.cardFileSort.setOnClickListener(v -> showSortTypeDialog());

        // 配置路径编辑
        binding.cardMediaOutput.setOnClickListener(v -> editConfigPath("ProjectCatalogue", "媒体输出目录"));
        binding.cardApiFile.setOnClickListener(v -> editConfigPath("UserfileCatalogue", "API 文件管理目录"));

        // 过滤开关监听器
        binding.switchDataFilter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Every switch stores 1 for on and 0 for off under its own key.
            saveDataFilter(isChecked ? 1 : 0);
            // Turning this off also switches the three type filters and auto-notify off and saves
            // 0 for each of them.
            updateFilterControlsState(isChecked);
        });

        // Saving a type flag also refreshes the matching edit button, which stays active only
        // while the master switch is on too.
        binding.switchAudioFilter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            saveAudioFilter(isChecked ? 1 : 0);
        });

        binding.switchVideoFilter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            saveVideoFilter(isChecked ? 1 : 0);
        });

        binding.switchImageFilter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            saveImageFilter(isChecked ? 1 : 0);
        });

        // This switch belongs to the filter group, so updateFilterControlsState enables it and
        // clears it along with the type switches.
        binding.switchAutoNotify.setOnCheckedChangeListener((buttonView, isChecked) -> {
            saveAutomaticUpdate(isChecked ? 1 : 0);
        });

        // Not tied to the master switch; it only saves its own flag.
        binding.switchAutoAppUpdate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            saveAppUpdate(isChecked ? 1 : 0);
        });

        // 本地进程内存监控开关监听器
        binding.switchMemoryMonitor.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The new state is compared with the value in the file, not with the old switch state,
            // because setChecked calls made while loading or restoring also land here.
            int newValue = isChecked ? 1 : 0;
            // A missing or unreadable file counts as 0 here, so turning the switch on always
            // counts as a change in that case.
            int currentValue = readMemoryMonitorFlag();

            // 检查状态是否真的发生了变化
            if (newValue != currentValue) {
                // Turning it on needs the overlay permission, so that path goes through the check
                // below. Turning it off saves and restarts right away.
                if (isChecked) {
                    // 开启：检查权限
                    checkAndHandleMemoryMonitorPermission(newValue);
                } else {
                    // 关闭：直接保存并重启
                    saveMemoryMonitor(newValue);
                    // The restart happens even when the value was the same in memory, because only
                    // a real change in the file reaches this branch.
                    restartApp();
                }
            } else {
                // 状态未变化，恢复原状态
                binding.switchMemoryMonitor.setChecked(currentValue != 0);
            }
        });

        // 过滤列表编辑按钮 - 状态检查
        binding.cardEditAudioFilter.setOnClickListener(v -> {
            // Both the type switch and the master switch must be on. The button is also dimmed in
            // that case, but the card still takes clicks, so the check is repeated here.
            if (binding.switchAudioFilter.isChecked() && binding.switchDataFilter.isChecked()) {
                // The first argument is the JSON key that holds this type's array of paths.
                showFilterEditDialog("AudioType", "音频过滤路径");
            } else {
                Toast.makeText(requireContext(), "请先开启音频过滤", Toast.LENGTH_SHORT).show();
            }
        });

        binding.cardEditVideoFilter.setOnClickListener(v -> {
            if (binding.switchVideoFilter.isChecked() && binding.switchDataFilter.isChecked()) {
                showFilterEditDialog("VideoType", "视频过滤路径");
            } else {
                Toast.makeText(requireContext(), "请先开启视频过滤", Toast.LENGTH_SHORT).show();
            }
        });

        binding.cardEditImageFilter.setOnClickListener(v -> {
            if (binding.switchImageFilter.isChecked() && binding.switchDataFilter.isChecked()) {
                showFilterEditDialog("ImageType", "图片过滤路径");
            } else {
                Toast.makeText(requireContext(), "请先开启图片过滤", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only sets the switch. Its listener then compares the file value with itself and just sets
     * the same state again.
     */
    private void loadMemoryMonitorState() {
        int flag = readMemoryMonitorFlag();
        binding.switchMemoryMonitor.setChecked(flag != 0);
    }

    // 使用 "Memory" 字段
    private int readMemoryMonitorFlag() {
        try {
            File configFile = new File(CONFIG_PATH);
            // A missing file is treated as all defaults and not as an error.
            if (!configFile.exists()) return 0;
            try (FileInputStream fis = new FileInputStream(configFile)) {
                // The buffer is sized from the stream's available count and filled by a single
                // read, and the whole file is then parsed as UTF-8 JSON.
                byte[] buf = new byte[fis.available()];
                fis.read(buf);
                JSONObject obj = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                return obj.optInt("Memory", 0);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    // 使用 "Memory" 字段
    private void saveMemoryMonitor(int flag) {
        // Goes through saveConfigValue, so the file is rewritten only when the stored value
        // differs.
        saveConfigValue("Memory", flag);
    }

    // 检查悬浮窗权限
    private void checkAndHandleMemoryMonitorPermission(int newValue) {
        // Overlay drawing is the permission this feature needs before the flag can be set.
        boolean hasPermission = Settings.canDrawOverlays(requireContext());

        if (hasPermission) {
            // 有权限，直接保存并重启
            saveMemoryMonitor(newValue);
            // The flag is saved before the restart, so it is in the file when the process comes
            // back.
            restartApp();
        } else {
            // 没有权限，跳转到设置页面
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + requireContext().getPackageName()));
            // Opens the system overlay settings page for this package. Nothing is saved, so the
            // flag in the file stays 0.
            startActivity(intent);

            // 恢复开关状态，等待用户授权后手动开启
            binding.switchMemoryMonitor.setChecked(false);
            // The switch was set back to off just above; its listener saw 0 both in the switch and
            // in the file, so it saved nothing. The user has to toggle it again after granting the
            // permission.
            Toast.makeText(requireContext(), "请先开启悬浮窗权限", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restarts the app after a 500 ms delay on the main thread. It relaunches the launcher entry
     * point in a new task, finishes every activity in this task's affinity and then ends the
     * process.
     */
    private void restartApp() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                Intent intent = requireContext().getPackageManager()
                        .getLaunchIntentForPackage(requireContext().getPackageName());

                // When the package has no launch intent, the posted task does nothing and the
                // process keeps running.
                if (intent != null) {
                    // NEW_TASK lets the launch start from this context, and CLEAR_TOP drops any
                    // existing copy of the entry activity from the stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    if (getActivity() != null) {
                        getActivity().finishAffinity();
                    }

                    // The process is killed after the launch request is sent, so the launch comes
                    // up in a new process that reads the config from scratch.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            } catch (Exception e) {
                // Even when the relaunch throws, the activities are finished and the process still
                // exits, so the app closes rather than staying half-restarted.
                Log.e("PreferencesDialog", "重启应用失败", e);
                if (getActivity() != null) {
                    getActivity().finishAffinity();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }, 500);
    }

    /**
     * Applies the master filter state to the dependent controls. On disable it switches them off
     * and writes 0 for each.
     */
    private void updateFilterControlsState(boolean enabled) {
        binding.switchAudioFilter.setEnabled(enabled);
        binding.switchVideoFilter.setEnabled(enabled);
        binding.switchImageFilter.setEnabled(enabled);
        binding.switchAutoNotify.setEnabled(enabled);

        // An edit button is active only when its own switch and the master switch are both on, for
        // example audio on with master off leaves it disabled.
        updateEditButtonState(binding.btnEditAudioFilter, binding.switchAudioFilter.isChecked() && enabled);
        updateEditButtonState(binding.btnEditVideoFilter, binding.switchVideoFilter.isChecked() && enabled);
        updateEditButtonState(binding.btnEditImageFilter, binding.switchImageFilter.isChecked() && enabled);

        // setChecked(false) fires each switch's listener, which saves 0 first. The explicit saves
        // that follow then find 0 already stored and write nothing. Had a switch already been off,
        // its listener would not fire, and the explicit save is the one that stores 0.
        if (!enabled) {
            binding.switchAudioFilter.setChecked(false);
            binding.switchVideoFilter.setChecked(false);
            binding.switchImageFilter.setChecked(false);
            binding.switchAutoNotify.setChecked(false);
            saveAudioFilter(0);
            saveVideoFilter(0);
            saveImageFilter(0);
            saveAutomaticUpdate(0);
        }
    }

    /**
     * A disabled button is also drawn at 40 percent opacity so that its state is visible.
     */
    private void updateEditButtonState(View editButton, boolean enabled) {
        editButton.setEnabled(enabled);
        editButton.setAlpha(enabled ? 1.0f : 0.4f);
    }

    // 读取排序方式
    private void loadSortType() {
        // The stored integer is the index into getSortOptions, and only the label is shown here.
        int sortType = readSortType();
        updateSortTypeDisplay(sortType);
    }

    /**
     * Reads lastSortType, giving 0 when the file or the key is missing or the file cannot be
     * parsed.
     */
    private int readSortType() {
        try {
            File configFile = new File(CONFIG_PATH);
            if (!configFile.exists()) return 0;

            try (FileInputStream fis = new FileInputStream(configFile)) {
                byte[] buf = new byte[fis.available()];
                fis.read(buf);
                JSONObject obj = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                return obj.optInt("lastSortType", 0);  // 默认 0（名称↓）
            }
        } catch (Exception e) {
            return 0;
        }
    }

    // 保存排序方式
    private void saveSortType(int sortType) {
        // Persists first and then updates the label, so the label always shows what was just
        // saved.
        saveConfigValue("lastSortType", sortType);
        updateSortTypeDisplay(sortType);
    }

    // 更新排序方式显示
    private void updateSortTypeDisplay(int sortType) {
        // A fresh array is built on each call. The stored value is used directly as an index, so
        // it must lie between 0 and 5.
        String[] sortOptions = getSortOptions();
        String displayText = sortOptions[sortType];
        binding.tvSortType.setText(displayText);
    }

    /**
     * The order is the contract for the stored value: 0 and 1 sort by name, 2 and 3 by size, 4 and
     * 5 by date, each with a down arrow and then an up arrow.
     */
    private String[] getSortOptions() {
        return new String[]{
                "名称 ↓",
                "名称 ↑",
                "大小 ↓",
                "大小 ↑",
                "日期 ↓",
                "日期 ↑"
        };
    }

    // 排序方式选择对话框
    private void showSortTypeDialog() {
        // Read fresh from the file, so the selection in the dialog matches what is stored, not
        // what the label shows.
        String[] sortOptions = getSortOptions();
        int currentSortType = readSortType();

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("选择排序方式")
                .setSingleChoiceItems(sortOptions, currentSortType, (dialog, which) -> {
                    // The clicked row index is exactly the value stored, for example the fifth row
                    // stores 4.
                    saveSortType(which);
                    // Picking a row closes the dialog at once, so no confirm button is needed.
                    dialog.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Not linked to the master filter switch; only its own flag is read.
     */
    private void loadAppUpdateState() {
        int flag = readAppUpdateFlag();
        binding.switchAutoAppUpdate.setChecked(flag != 0);
    }

    /**
     * The type switches are loaded before the master state is applied, so turning the master off
     * at the end can clear them and store 0 for each.
     */
    private void loadDataFilterState() {
        int flag = readDataFilterFlag();
        binding.switchDataFilter.setChecked(flag != 0);
        loadAudioFilterState();
        loadVideoFilterState();
        loadImageFilterState();
        loadAutomaticUpdateState();
        // With the master flag at 0, this switches the dependent controls off and saves zeros,
        // even if the file held 1 for them.
        updateFilterControlsState(flag != 0);
    }

    /**
     * The next four loaders only copy one flag into one switch; enabling and dimming are done by
     * updateFilterControlsState.
     */
    private void loadAudioFilterState() {
        int flag = readAudioFilterFlag();
        binding.switchAudioFilter.setChecked(flag != 0);
    }

    private void loadVideoFilterState() {
        int flag = readVideoFilterFlag();
        binding.switchVideoFilter.setChecked(flag != 0);
    }

    private void loadImageFilterState() {
        int flag = readImageFilterFlag();
        binding.switchImageFilter.setChecked(flag != 0);
    }

    private void loadAutomaticUpdateState() {
        int flag = readAutomaticUpdateFlag();
        binding.switchAutoNotify.setChecked(flag != 0);
    }

    /**
     * Like the other flag readers, this reopens and parses the whole config file. A missing file,
     * bad JSON or a missing key all give 0.
     */
    private int readAppUpdateFlag() {
        try {
            File configFile = new File(CONFIG_PATH);
            if (!configFile.exists()) return 0;

            try (FileInputStream fis = new FileInputStream(configFile)) {
                byte[] buf = new byte[fis.available()];
                fis.read(buf);
                JSONObject obj = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                // The AppUpdate key is also what saveAppUpdate writes.
                return obj.optInt("AppUpdate", 0);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private int readDataFilterFlag() {
        try {
            File configFile = new File(CONFIG_PATH);
            if (!configFile.exists()) return 0;

            try (FileInputStream fis = new FileInputStream(configFile)) {
                byte[] buf = new byte[fis.available()];
                fis.read(buf);
                JSONObject obj = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                // DataFilter is the master filter key, and the other filter flags depend on it in
                // the UI.
                return obj.optInt("DataFilter", 0);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private int readAudioFilterFlag() {
        try {
            File configFile = new File(CONFIG_PATH);
            if (!configFile.exists()) return 0;

            try (FileInputStream fis = new FileInputStream(configFile)) {
                byte[] buf = new byte[fis.available()];
                fis.read(buf);
                JSONObject obj = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                // The flag keys end in ListFilter, while the path arrays use the separate
                // AudioType, VideoType and ImageType keys.
                return obj.optInt("AudioListFilter", 0);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private int readVideoFilterFlag() {
        try {
            File configFile = new File(CONFIG_PATH);
            if (!configFile.exists()) return 0;

            try (FileInputStream fis = new FileInputStream(configFile)) {
                byte[] buf = new byte[fis.available()];
                fis.read(buf);
                JSONObject obj = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                // Reads the video flag in the same way as the audio reader above.
                return obj.optInt("VideoListFilter", 0);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private int readImageFilterFlag() {
        try {
            File configFile = new File(CONFIG_PATH);
            if (!configFile.exists()) return 0;

            try (FileInputStream fis = new FileInputStream(configFile)) {
                byte[] buf = new byte[fis.available()];
                fis.read(buf);
                JSONObject obj = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                // Reads the image flag in the same way as the audio reader above.
                return obj.optInt("ImageListFilter", 0);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private int readAutomaticUpdateFlag() {
        try {
            File configFile = new File(CONFIG_PATH);
            if (!configFile.exists()) return 0;

            try (FileInputStream fis = new FileInputStream(configFile)) {
                byte[] buf = new byte[fis.available()];
                fis.read(buf);
                JSONObject obj = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                // AutomaticUpdate belongs to the auto-notify switch, not to the app-update switch.
                return obj.optInt("AutomaticUpdate", 0);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private void saveAppUpdate(int flag) {
        saveConfigValue("AppUpdate", flag);
    }

    private void saveDataFilter(int flag) {
        saveConfigValue("DataFilter", flag);
    }

    /**
     * After saving, the audio edit button is enabled only if this flag is non-zero and the master
     * switch is on.
     */
    private void saveAudioFilter(int flag) {
        saveConfigValue("AudioListFilter", flag);
        updateEditButtonState(binding.btnEditAudioFilter, flag != 0 && binding.switchDataFilter.isChecked());
    }

    private void saveVideoFilter(int flag) {
        saveConfigValue("VideoListFilter", flag);
        updateEditButtonState(binding.btnEditVideoFilter, flag != 0 && binding.switchDataFilter.isChecked());
    }

    private void saveImageFilter(int flag) {
        saveConfigValue("ImageListFilter", flag);
        updateEditButtonState(binding.btnEditImageFilter, flag != 0 && binding.switchDataFilter.isChecked());
    }

    /**
     * Stores the flag of the auto-notify switch.
     */
    private void saveAutomaticUpdate(int flag) {
        saveConfigValue("AutomaticUpdate", flag);
    }

    /**
     * Updates one integer key by reading the whole file, changing the key and writing it all back,
     * so other keys are kept. A missing file or key counts as 0, so saving 0 then writes nothing;
     * a first save of 1 creates the file with just that key. Errors are printed and swallowed, and
     * the switch that triggered the save stays as it is.
     */
    private void saveConfigValue(String key, int value) {
        try {
            File configFile = new File(CONFIG_PATH);
            JSONObject obj;
            int oldValue = 0;

            if (configFile.exists()) {
                try (FileInputStream fis = new FileInputStream(configFile)) {
                    byte[] buf = new byte[fis.available()];
                    fis.read(buf);
                    obj = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                    oldValue = obj.optInt(key, 0);
                }
            } else {
                obj = new JSONObject();
            }

            // 检查值是否真的发生了变化
            if (oldValue != value) {
                obj.put(key, value);
                File parent = configFile.getParentFile();
                // Creates any missing folders on the config path before the first write.
                if (!parent.exists()) parent.mkdirs();

                // The file is truncated and replaced with the compact JSON of the whole object.
                try (FileOutputStream fos = new FileOutputStream(configFile)) {
                    fos.write(obj.toString().getBytes(StandardCharsets.UTF_8));
                }

                // 特别处理 Memory 字段的变更
                if ("Memory".equals(key)) {
                    Log.d("PreferencesDialog", "Memory field changed from " + oldValue + " to " + value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the path list once and hands the same list to the adapter and to the add dialog, so
     * both change one list. Each change saves the whole list under filterType.
     */
    private void showFilterEditDialog(String filterType, String dialogTitle) {
        List<String> paths = loadFilterPaths(filterType);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(dialogTitle);

        RecyclerView recycler = new RecyclerView(requireContext());
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The callback saves the adapter's current list after each edit or delete.
        PreferencesDialogFragment.FilterPathAdapter adapter = new PreferencesDialogFragment.FilterPathAdapter(paths,
                updatedPaths -> saveFilterPaths(filterType, updatedPaths));
        recycler.setAdapter(adapter);

        builder.setView(recycler);
        // Tapping the button closes this list dialog, as alert dialog buttons do by default, and
        // then opens the add dialog, which still uses the same list and adapter.
        builder.setPositiveButton("新增路径", (d, w) -> showAddPathDialog(paths, adapter, filterType));
        builder.setNegativeButton("关闭", null);
        builder.show();
    }

    private void showAddPathDialog(List<String> list,
                                   PreferencesDialogFragment.FilterPathAdapter adapter, String filterType) {
        // Reuses the command input layout and only changes its hint to a sample path.
        View dialogView = View.inflate(requireContext(), R.layout.dialog_ffmpeg_input, null);
        TextInputLayout textInputLayout = dialogView.findViewById(R.id.textInputLayout);
        TextInputEditText editText = dialogView.findViewById(R.id.etCommand);
        textInputLayout.setHint("例如：/storage/emulated/0/Music");

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("添加新路径")
                .setView(dialogView)
                .setPositiveButton("添加", (d, w) -> {
                    // Input is trimmed; blank input is ignored without any message.
                    String path = editText.getText().toString().trim();
                    if (!path.isEmpty()) {
                        // Duplicates are found by exact string match, so a path with a trailing
                        // slash counts as different.
                        if (!list.contains(path)) {
                            list.add(path);
                            // The item goes to the end, so the last index is reported, and then
                            // the whole list is saved.
                            adapter.notifyItemInserted(list.size() - 1);
                            saveFilterPaths(filterType, list);
                        } else {
                            Toast.makeText(requireContext(), "已存在", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Returns the paths of one filter type as strings. A missing file or key, or a value that is
     * not an array, gives an empty list. Read errors are printed and also give what was read so
     * far.
     */
    private List<String> loadFilterPaths(String filterType) {
        List<String> list = new ArrayList<>();
        try {
            File configFile = new File(CONFIG_PATH);
            if (!configFile.exists()) return list;

            try (FileInputStream fis = new FileInputStream(configFile)) {
                byte[] buf = new byte[fis.available()];
                fis.read(buf);

                JSONObject obj = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                JSONArray arr = obj.optJSONArray(filterType);

                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        // optString turns a non-string element into its string form instead of
                        // failing.
                        list.add(arr.optString(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Replaces the whole array under filterType with the given list. Unlike saveConfigValue it
     * writes on every call, even if nothing changed.
     */
    private void saveFilterPaths(String filterType, List<String> list) {
        try {
            File configFile = new File(CONFIG_PATH);
            JSONObject obj;

            if (configFile.exists()) {
                try (FileInputStream fis = new FileInputStream(configFile)) {
                    byte[] buf = new byte[fis.available()];
                    fis.read(buf);
                    obj = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                }
            } else {
                obj = new JSONObject();
            }

            // Other keys in the file are kept, because the object read above is written back with
            // only this key replaced.
            obj.put(filterType, new JSONArray(list));

            File parent = configFile.getParentFile();
            if (!parent.exists()) parent.mkdirs();

            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                fos.write(obj.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses fastjson2 and Files.readAllBytes. Any error, including a missing file, shows the
     * failure text in both labels.
     */
    private void refreshSubTitles() {
        try {
            String json = new String(Files.readAllBytes(Paths.get(CONFIG_PATH)), StandardCharsets.UTF_8);
            com.alibaba.fastjson2.JSONObject obj = com.alibaba.fastjson2.JSONObject.parseObject(json);
            binding.tvMediaOutputPath.setText(obj.getString("ProjectCatalogue"));
            binding.tvApiFilePath.setText(obj.getString("UserfileCatalogue"));
        } catch (Exception e) {
            binding.tvMediaOutputPath.setText("读取失败");
            binding.tvApiFilePath.setText("读取失败");
        }
    }

    /**
     * Reads the file before showing the dialog, so a missing or bad file only shows a toast. The
     * parsed object is reused when saving.
     */
    private void editConfigPath(String field, String title) {
        try {
            String json = new String(Files.readAllBytes(Paths.get(CONFIG_PATH)), StandardCharsets.UTF_8);
            com.alibaba.fastjson2.JSONObject obj = com.alibaba.fastjson2.JSONObject.parseObject(json);
            String current = obj.getString(field);
            View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_ffmpeg_input, null);
            TextInputLayout til = dialogView.findViewById(R.id.textInputLayout);
            TextInputEditText input = dialogView.findViewById(R.id.etCommand);
            til.setHint("目录");
            input.setText(current);
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(title)
                    .setView(dialogView)
                    .setPositiveButton("保存", (d, w) -> {
                        String newPath = input.getText().toString().trim();
                        // Blank input keeps the current value, so this dialog cannot clear a path.
                        if (newPath.isEmpty()) newPath = current;
                        obj.put(field, newPath);
                        try {
                            // Writes the object parsed when the dialog opened, with only this
                            // field changed. No folders are created here.
                            Files.write(Paths.get(CONFIG_PATH), obj.toString().getBytes(StandardCharsets.UTF_8));
                            Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show();
                            // Re-reads the file so the subtitle shows what was actually written.
                            refreshSubTitles();
                        } catch (IOException e) {
                            Toast.makeText(requireContext(), "保存失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } catch (Exception e) {
            Toast.makeText(requireContext(), "读取配置失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the themes as round swatches in a 4-column grid. A tap applies the theme, stores its
     * name and closes the picker.
     */
    private void showThemePickerDialog() {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_theme_picker);
        RecyclerView recyclerView = dialog.findViewById(R.id.theme_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 4));
        recyclerView.setAdapter(new ThemeAdapter(
                new ArrayList<>(THEME_MAP.keySet()),
                theme -> {
                    // applyTheme recreates the activity and dismisses this fragment. The name
                    // saved next is what onCreate reads when the page is built again.
                    applyTheme(THEME_MAP.get(theme));
                    // SharedPreferences apply updates the in-memory values at once and writes to
                    // disk later, so the next read already sees the new name.
                    saveTheme(theme);
                    dialog.dismiss();
                }));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.bg_rounded_dialog);
            // Sets the width to 96 percent of the screen, for example 1080 px becomes 1036, since
            // the cast drops the fraction. The height wraps the grid.
            int width = (int) (requireContext().getResources().getDisplayMetrics().widthPixels * 0.96);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    private void saveTheme(String themeName) {
        // Stores the name rather than the style ID, so onCreate can fall back when a name is no
        // longer known.
        sharedPreferences.edit().putString(THEME_KEY, themeName).apply();
    }

    private void applyTheme(int themeResId) {
        // setTheme only affects views created afterwards, so recreate is needed for the whole
        // activity to use the new style.
        requireActivity().setTheme(themeResId);
        requireActivity().recreate();
        // Closes this dialog; the next time the page is opened, onCreate applies the stored theme.
        dismiss();
    }

    /**
     * Binds theme names to swatches and passes the tapped name to the callback. It keeps the list
     * it is given and does not change it.
     */
    private static class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.Holder> {
        private final List<String> data;
        private final Consumer<String> onClick;

        ThemeAdapter(List<String> data, Consumer<String> onClick) {
            this.data = data;
            this.onClick = onClick;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_theme_color, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            String name = data.get(position);
            // The color comes from COLOR_MAP by name and is resolved against the item's own
            // context.
            int color = holder.itemView.getContext().getColor(COLOR_MAP.get(name));
            // A new oval drawable is made for each bind, so swatches never share one drawable.
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(color);
            holder.circle.setBackground(bg);
            holder.text.setText(name);
            // The click listener is set again on each bind, so a recycled view reports the name it
            // shows now.
            holder.itemView.setOnClickListener(v -> onClick.accept(name));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Caches the swatch view and the label, so binding does not search the view tree each
         * time.
         */
        static class Holder extends RecyclerView.ViewHolder {
            final View circle;
            final TextView text;

            Holder(@NonNull View itemView) {
                super(itemView);
                circle = itemView.findViewById(R.id.color_circle);
                text = itemView.findViewById(R.id.color_name);
            }
        }
    }

    /**
     * Shows filter paths. A tap edits a path and a long press deletes it. It changes the same list
     * object it received and passes that list to onSave after each change.
     */
    private static class FilterPathAdapter extends RecyclerView.Adapter<PreferencesDialogFragment.FilterPathAdapter.Holder> {

        private final List<String> data;
        private final Consumer<List<String>> onSave;

        FilterPathAdapter(List<String> data, Consumer<List<String>> onSave) {
            this.data = data;
            this.onSave = onSave;
        }

        @NonNull
        @Override
        public PreferencesDialogFragment.FilterPathAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Reuses an existing layout. The holder only needs its android.R.id.text1 text view.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_define_audio, parent, false); // 复用已有简单布局
            return new PreferencesDialogFragment.FilterPathAdapter.Holder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull PreferencesDialogFragment.FilterPathAdapter.Holder holder, int position) {
            String item = data.get(position);
            holder.name.setText(item);

            // 点击编辑
            holder.itemView.setOnClickListener(v -> {
                // Reads the position at click time, because deletes shift rows after they are
                // bound. NO_POSITION means the row is being laid out again, so the tap is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;

                String currentPath = data.get(pos);

                // 加载自定义的 dialog_ffmpeg_input.xml 布局
                View dialogView = LayoutInflater.from(v.getContext())
                        .inflate(R.layout.dialog_ffmpeg_input, null);

                // 获取布局中的控件
                TextInputLayout textInputLayout = dialogView.findViewById(R.id.textInputLayout);
                TextInputEditText editText = dialogView.findViewById(R.id.etCommand);

                // 设置提示文本和初始值
                textInputLayout.setHint("路径");
                editText.setText(currentPath);
                // Puts the cursor after the existing text so that the user can append to the path.
                editText.setSelection(currentPath.length()); // 光标移到末尾

                new MaterialAlertDialogBuilder(v.getContext())
                        .setTitle("编辑路径")
                        .setView(dialogView)
                        .setPositiveButton("保存", (d, w) -> {
                            // Blank input is ignored, so the path cannot be cleared this way.
                            String newPath = editText.getText().toString().trim();
                            if (!newPath.isEmpty()) {
                                // 检查是否和其他项重复
                                boolean duplicate = false;
                                for (int i = 0; i < data.size(); i++) {
                                    // The row's own index is skipped, so saving a path unchanged
                                    // is allowed and does not count as a duplicate.
                                    if (i != pos && data.get(i).equals(newPath)) {
                                        duplicate = true;
                                        break;
                                    }
                                }
                                if (duplicate) {
                                    Toast.makeText(v.getContext(), "路径已存在", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The list is updated in place, the row is redrawn and the
                                    // whole list is persisted.
                                    data.set(pos, newPath);
                                    notifyItemChanged(pos);
                                    onSave.accept(data);
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            });

            // 长按删除
            holder.itemView.setOnLongClickListener(v -> {
                // The position is taken when the row is long-pressed and used later when the user
                // confirms.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return false;
                new MaterialAlertDialogBuilder(v.getContext())
                        .setTitle("删除路径")
                        .setMessage("确定要删除这条路径吗？")
                        .setPositiveButton("删除", (d, w) -> {
                            // Removes the item by index, so the rows after it move up one place
                            // before the list is saved.
                            data.remove(pos);
                            notifyItemRemoved(pos);
                            onSave.accept(data);
                        })
                        .setNegativeButton("取消", null)
                        .show();
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            /**
             * Holds the row's single text view, found through the platform's standard text1 id.
             */
            TextView name;

            Holder(@NonNull View itemView) {
                super(itemView);
                // 复用系统自带的 id
                name = itemView.findViewById(android.R.id.text1);
            }
        }
    }

    /**
     * Requests web content through Tool and keeps the map it returns in webData.
     */
    private void fetchWebContent() {
        Tool.fetchWebContent(new Tool.WebContentCallback() {
            @Override
            public void onResult(Map<String, String> data) {
                // A result that arrives after the fragment is detached is dropped.
                if (getContext() == null) return;
                webData = data;
            }

            @Override
            public void onError(Exception e) {
                // On failure only a log entry is written and webData keeps its earlier value.
                Log.e("PreferencesDialog", "Error fetching web content", e);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view objects. Code that runs after this must not use the binding.
        binding = null;
    }
}
