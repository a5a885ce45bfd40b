/*
 * Builds the settings screen: onCreateView inflates the binding, reads the app version, starts a
 * background fetch of contact data into webData and wires four buttons to dialogs. The clear-data
 * dialog lists SettingsUtils options with sizes computed on worker threads and, after a second
 * confirmation, hands the checked ones to SettingsUtils.clearSelectedData. The version and privacy
 * dialogs read text files from assets and open each other through their negative buttons, while
 * the thanks dialog downloads and decodes a JSON list on a worker thread before showing it.
 * Background results check isFragmentActive, which the lifecycle callbacks toggle, before touching
 * views or the activity.
 */
package com.welnotra.atool.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.Preferences.PreferencesDialogFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.Tool;
import com.welnotra.atool.Utils.Encryption;
import com.welnotra.atool.Utils.SettingsUtils;
import com.welnotra.atool.databinding.FragmentSettingsBinding;
import com.welnotra.code.QQTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置Fragment
 * 管理应用设置、偏好设置和关于页面
 */
public class SettingsFragment extends Fragment {

    // 偏好设置选项常量
    public static final int OPTION_LOG = 0;
    public static final int OPTION_DEFAULT_API = 1;
    public static final int OPTION_MODEL = 2;
    public static final int OPTION_DEFAULT_PROJECT = 3;
    public static final int OPTION_CUSTOM_PROJECT = 4;
    public static final int OPTION_CUSTOM_API = 5;

    // 常量定义
    private static final String PREFS_NAME = "theme_prefs";
    private static final String THEME_KEY = "current_theme";
    /**
     * Source of the thanks list read by showNewAboutDialog; the response body goes through
     * Encryption.decryptDigitsToString and the result must parse as a JSON array.
     */
    private static final String THANKS_URL = "http://thanks.example/apimodel/Thanks.json";
    /**
     * Used only for errors from the thanks download; the other log calls in this class pass a
     * literal tag.
     */
    private static final String LOG_TAG = "ThanksFetcher";

    // 对话框状态
    private static final int STATE_ABOUT = 0;
    private static final int STATE_PRIVACY = 1;

    // 成员变量
    private FragmentSettingsBinding binding;
    /**
     * Obtained in onCreateView from the private "theme_prefs" file, so it is null until the view
     * has been created.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Starts empty, so addQQFriend and joinQQGroup use their built-in fallbacks until the
     * fetchWebContent callback replaces the whole map.
     */
    private Map<String, String> webData = new HashMap<>();
    /**
     * Shown in the version dialog; it keeps "1.0" when the package lookup in onCreateView fails.
     */
    private String currentAppVersion = "1.0";
    /**
     * Atomic because worker threads and callbacks read it; it is true from onCreateView or
     * onResume until onPause or onDestroyView.
     */
    private final AtomicBoolean isFragmentActive = new AtomicBoolean(false);
    private int currentDialogState = STATE_ABOUT;

    /**
     * 鸣谢列表项
     */
    public static class ThanksItem {
        /**
         * Filled from the JSON keys 名称, 序号, QQ and 贡献 in showNewAboutDialog; an index of "1"
         * together with a non-empty qq marks the rows whose click opens a chat.
         */
        public String name;
        public String index;
        public String qq;
        public String desc;

        public ThanksItem(String name, String index, String qq, String desc) {
            this.name = name;
            this.index = index;
            this.qq = qq;
            this.desc = desc;
        }
    }

    // ==================== Fragment生命周期方法 ====================

    @Override
    public void onResume() {
        super.onResume();
        // Set again on return, so callbacks that finish afterwards resume updating the screen.
        isFragmentActive.set(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared while paused, so worker threads that finish while the screen is hidden skip
        // their UI work and the thanks dialog is not shown.
        isFragmentActive.set(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                            @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        binding = FragmentSettingsBinding.inflate(inflater, container, false);
        sharedPreferences = requireActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // 获取应用版本信息
        try {
            // Flags 0 ask only for basic package data, which is enough for versionName.
            PackageInfo packageInfo = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0);
            currentAppVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the default version string stays in place and the screen still opens.
            Log.e("SettingsFragment", "获取应用版本失败", e);
        }

        // 标记Fragment为活跃状态
        isFragmentActive.set(true);

        // 设置点击监听器
        setupClickListeners();

        // 加载网络内容
        fetchWebContent();

        // The root is returned after the listeners are set and the fetch has started, so clicks
        // work as soon as the view appears.
        return binding.getRoot();
    }

    // ==================== 主要功能方法 ====================

    /**
     * 设置所有点击监听器
     */
    private void setupClickListeners() {
        // 偏好设置按钮
        binding.btnPreferences.setOnClickListener(v -> navigateToPreferences());

        // 版本与隐私按钮
        binding.btnVersionPrivacy.setOnClickListener(v -> showVersionPrivacyDialog());

        // 关于按钮
        binding.btnAbout.setOnClickListener(v -> showNewAboutDialog());

        // 清除数据按钮
        binding.btnClearData.setOnClickListener(v -> showClearDataDialog());
    }

    /**
     * 显示偏好设置对话框
     */
    private void navigateToPreferences() {
        // Errors raised while showing the dialog are caught, logged and reported with a short
        // toast instead of crashing the screen.
        try {
            PreferencesDialogFragment dialog = new PreferencesDialogFragment();
            dialog.show(getParentFragmentManager(), "preferences_dialog");
        } catch (Exception e) {
            Log.e("SettingsFragment", "Dialog failed", e);
            Toast.makeText(requireContext(), "打开偏好设置失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取网络内容
     */
    private void fetchWebContent() {
        // The callback may arrive after the view is gone, so data is kept only while the fragment
        // is active and attached; otherwise webData keeps its previous map.
        Tool.fetchWebContent(new Tool.WebContentCallback() {
            @Override
            public void onResult(Map<String, String> data) {
                if (isFragmentActive.get() && getContext() != null) {
                    // Replaces the map reference rather than merging, so keys missing from the new
                    // data fall back to defaults.
                    webData = data;
                }
            }

            @Override
            public void onError(Exception e) {
                // Errors are only logged; the contact buttons then use their fallback values.
                Log.e("SettingsFragment", "Error fetching web content", e);
            }
        });
    }

    /**
     * 添加QQ好友
     */
    private void addQQFriend() {
        try {
            // Falls back to a built-in number when the fetched map has no contact_qq key.
            String qq = webData.getOrDefault("contact_qq", "123456789");
            QQTools.jumpToQQ(requireContext(), qq);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "跳转QQ失败", Toast.LENGTH_SHORT).show();
        }
    }

    // ==================== 数据清理相关方法 ====================

    /**
     * 显示数据清理对话框
     */
    private void showClearDataDialog() {
        try {
            List<SettingsUtils.ClearDataOption> options = SettingsUtils.getClearDataOptions();
            // With no options the dialog is never built and only a toast is shown.
            if (options.isEmpty()) {
                Toast.makeText(requireContext(), "没有可清除的数据", Toast.LENGTH_SHORT).show();
                return;
            }

            // 创建对话框布局
            LinearLayout dialogLayout = new LinearLayout(requireContext());
            dialogLayout.setOrientation(LinearLayout.VERTICAL);
            // 16dp converted per device; at density 2.0 this gives 32px of padding on each side.
            dialogLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

            // 添加标题
            TextView title = new TextView(requireContext());
            title.setText("选择要清除的数据");
            title.setTextSize(18);

            // 设置文字颜色
            TypedValue typedValue = new TypedValue();
            // Reads the theme's primary text color, so the hand-built title matches light and dark
            // themes.
            requireContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
            title.setTextColor(typedValue.data);
            title.setPadding(0, 0, 0, dpToPx(16));
            dialogLayout.addView(title);

            // 添加复选框
            List<CheckBox> checkBoxes = new ArrayList<>();
            for (SettingsUtils.ClearDataOption option : options) {
                CheckBox checkBox = new CheckBox(requireContext());
                checkBox.setText(option.title);
                // The option object rides on the tag, so the clear handler recovers it from the
                // checkbox without a parallel index list.
                checkBox.setTag(option);
                checkBox.setPadding(0, dpToPx(8), 0, dpToPx(8));
                checkBoxes.add(checkBox);
                dialogLayout.addView(checkBox);

                // 异步计算文件大小
                new Thread(() -> {
                    // One worker thread per option computes the size, so large directories do not
                    // block the dialog from appearing.
                    long size = SettingsUtils.calculateDirectorySize(option.path, option.type);
                    String sizeText = SettingsUtils.formatFileSize(size);

                    // Checked before requireActivity, which would throw once the fragment is
                    // detached.
                    if (isFragmentActive.get() && getContext() != null) {
                        requireActivity().runOnUiThread(() -> {
                            // Checked again on the UI thread because the fragment may pause
                            // between posting and running.
                            if (isFragmentActive.get()) {
                                // The label becomes "title - size" once the size is known; until
                                // then only the title shows.
                                checkBox.setText(option.title + " - " + sizeText);
                            }
                        });
                    }
                }).start();
            }

            // 添加全选选项
            if (!checkBoxes.isEmpty()) {
                // Toggling this box sets every option box to the same state; checking single
                // options does not change it back.
                CheckBox selectAll = new CheckBox(requireContext());
                selectAll.setText("全选");
                selectAll.setPadding(0, dpToPx(16), 0, dpToPx(8));
                selectAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    for (CheckBox cb : checkBoxes) {
                        cb.setChecked(isChecked);
                    }
                });
                dialogLayout.addView(selectAll);
            }

            // 创建滚动视图
            NestedScrollView scrollView = new NestedScrollView(requireContext());
            // Wrapped in a scroll view so a long option list still fits on short screens.
            scrollView.addView(dialogLayout);

            // 显示对话框
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("清除数据")
                    .setView(scrollView)
                    .setPositiveButton("清除", (dialog, which) -> {
                        // Reads the boxes when the button is pressed, so boxes changed by
                        // select-all count too.
                        List<SettingsUtils.ClearDataOption> selectedOptions = new ArrayList<>();
                        for (CheckBox cb : checkBoxes) {
                            if (cb.isChecked()) {
                                selectedOptions.add((SettingsUtils.ClearDataOption) cb.getTag());
                            }
                        }

                        // With nothing checked only a toast is shown; with a selection a second
                        // confirmation dialog must be accepted before clearSelectedData runs.
                        if (selectedOptions.isEmpty()) {
                            Toast.makeText(requireContext(), "请选择要清除的数据", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 确认对话框
                        new MaterialAlertDialogBuilder(requireContext())
                                .setTitle("确认清除")
                                .setMessage("确定要清除选中的数据吗？此操作不可恢复！")
                                .setPositiveButton("确定", (d, w) -> clearSelectedData(selectedOptions))
                                .setNegativeButton("取消", null)
                                .show();
                    })
                    .setNegativeButton("取消", null)
                    .show();

        } catch (Exception e) {
            // Any failure while building the dialog is logged and reported rather than crashing
            // the click handler.
            Log.e("SettingsFragment", "显示清除数据对话框失败", e);
            Toast.makeText(requireContext(), "显示清除数据对话框失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 清除选中的数据
     */
    private void clearSelectedData(List<SettingsUtils.ClearDataOption> options) {
        // The listener may be called off the main thread, hence the active check and the
        // runOnUiThread hop before showing the toast.
        SettingsUtils.clearSelectedData(requireContext(), options,
                new SettingsUtils.OnClearDataListener() {
                    @Override
                    public void onClearComplete(int successCount, int failCount) {
                        if (isFragmentActive.get() && getContext() != null) {
                            requireActivity().runOnUiThread(() -> {
                                String message;
                                // For example 3 successes and 0 failures give the short message,
                                // while 2 and 1 give the mixed message with both counts.
                                if (failCount == 0) {
                                    message = "成功清除 " + successCount + " 项数据";
                                } else {
                                    message = "清除完成: " + successCount + " 项成功, " + failCount + " 项失败";
                                }
                                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                            });
                        }
                    }
                });
    }

    // ==================== 工具方法 ====================

    /**
     * 将dp值转换为像素
     */
    private int dpToPx(int dp) {
        // applyDimension returns a float that the cast truncates; 8dp at density 1.5 gives 12px,
        // 16dp at 2.625 gives 42px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    // ==================== 对话框方法 ====================

    /**
     * 显示版本信息和隐私政策对话框
     */
    private void showVersionPrivacyDialog() {
        try {
            // Marks the version view as current before building it.
            currentDialogState = STATE_ABOUT;

            String appName = getString(R.string.app_name);
            String aboutMessage = appName + " 版本: " + currentAppVersion;
            // A null result (read error) or empty file both lead to the placeholder text below.
            String txt = readAboutFileFromAssets();
            if (txt != null && !txt.isEmpty()) {
                aboutMessage += "\n\n" + txt;
            } else {
                aboutMessage += "\n\n暂无更多说明";
            }

            // 创建内容视图
            TextView tv = new TextView(requireContext());
            // These padding values are raw pixels, not converted through dpToPx.
            tv.setPadding(48, 24, 48, 24);
            // Lines starting with '#' are shown in red with the '#' removed.
            tv.setText(colorizeAbout(aboutMessage));
            tv.setLineSpacing(1.2f, 1.0f);

            NestedScrollView scroll = new NestedScrollView(requireContext());
            scroll.addView(tv);

            // The negative button opens the privacy dialog, which links back here, so users can
            // switch between the two with a fresh dialog each time.
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("版本信息")
                    .setView(scroll)
                    .setPositiveButton("确定", null)
                    .setNegativeButton("隐私政策", (d, w) -> showPrivacyDialog())
                    .show();

        } catch (Exception e) {
            Log.e("SettingsFragment", "showVersionPrivacyDialog", e);
        }
    }

    /**
     * 显示隐私政策对话框
     */
    private void showPrivacyDialog() {
        try {
            // Marks the privacy view as current before building it.
            currentDialogState = STATE_PRIVACY;

            String privacyText = readPrivacyFileFromAssets();
            // Read errors and an empty file both show the load-failure message.
            if (privacyText == null || privacyText.isEmpty()) {
                privacyText = "隐私政策文件加载失败。";
            }

            TextView tv = new TextView(requireContext());
            tv.setPadding(48, 24, 48, 24);
            tv.setText(privacyText);
            tv.setLineSpacing(1.2f, 1.0f);

            NestedScrollView scroll = new NestedScrollView(requireContext());
            scroll.addView(tv);

            // The negative button reopens the version dialog, completing the two-way link.
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("隐私政策")
                    .setView(scroll)
                    .setPositiveButton("确定", null)
                    .setNegativeButton("版本信息", (d, w) -> showVersionPrivacyDialog())
                    .show();

        } catch (Exception e) {
            Log.e("SettingsFragment", "showPrivacyDialog", e);
        }
    }

    /**
     * 显示新的"关于"对话框，从服务器获取鸣谢列表
     */
    private void showNewAboutDialog() {
        // Network work runs on a new thread because blocking the main thread would freeze the UI.
        new Thread(() -> {
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            List<ThanksItem> resultList = null;

            try {
                URL url = new URL(THANKS_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connect waits up to 10 seconds and reading up to 15 seconds before an exception
                // ends the attempt.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.connect();

                // Any status other than 200 leaves resultList null, which the dialog shows as a
                // failure message.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so the body is joined into one string before
                    // decoding.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    // 解密鸣谢数据
                    String packageName = requireContext().getPackageName();
                    String encryptedDigits = sb.toString().trim();
                    // Decoding or JSON errors jump to the catch; if one happens inside the loop
                    // below, rows already added stay in the list and are shown.
                    String json = Encryption.decryptDigitsToString(encryptedDigits, packageName);

                    JSONArray array = new JSONArray(json);
                    resultList = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // Missing keys become empty strings instead of throwing.
                        String name = obj.optString("名称", "");
                        String index = obj.optString("序号", "");
                        String qq = obj.optString("QQ", "");
                        String desc = obj.optString("贡献", "");
                        resultList.add(new ThanksItem(name, index, qq, desc));
                    }
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "fetch thanks error", e);
            } finally {
                // Cleanup runs on success and failure alike; close errors are ignored so
                // disconnect still happens.
                try {
                    if (reader != null) reader.close();
                } catch (Exception ignored) {
                }
                if (conn != null) conn.disconnect();
            }

            // Copied to a final variable so the UI lambda can capture it.
            final List<ThanksItem> finalList = resultList;

            // 页面已离开时不再显示对话框
            if (!isFragmentActive.get() || getActivity() == null) {
                // When the user has left the screen the result is dropped and no dialog appears.
                return;
            }

            // 在UI线程显示对话框
            requireActivity().runOnUiThread(() -> {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
                builder.setTitle("鸣谢列表");

                // A non-empty list is shown as rows; null or empty shows a failure message.
                if (finalList != null && !finalList.isEmpty()) {
                    ListView listView = new ListView(requireContext());

                    // 创建自定义适配器
                    android.widget.BaseAdapter adapter = new android.widget.BaseAdapter() {
                        @Override
                        public int getCount() {
                            return finalList.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            return finalList.get(position);
                        }

                        @Override
                        public long getItemId(int position) {
                            return position;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Rows are recycled; a new two-line platform row is inflated only when
                            // none is supplied.
                            if (convertView == null) {
                                convertView = LayoutInflater.from(getContext()).inflate(
                                        android.R.layout.simple_list_item_2, parent, false);
                            }

                            ThanksItem item = finalList.get(position);
                            TextView t1 = convertView.findViewById(android.R.id.text1);
                            TextView t2 = convertView.findViewById(android.R.id.text2);

                            // The qq value is added in parentheses only when present, so a row
                            // with name "A" and qq "5" shows "A (5)".
                            String qqShow = android.text.TextUtils.isEmpty(item.qq) ? "" : " (" + item.qq + ")";
                            t1.setText(item.name + qqShow);
                            t2.setText(item.desc);

                            return convertView;
                        }
                    };

                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener((av, v, pos, id) -> {
                        ThanksItem item = finalList.get(pos);
                        // Only rows whose index is "1" and that have a qq value respond to clicks.
                        if ("1".equals(item.index) && !android.text.TextUtils.isEmpty(item.qq)) {
                            QQTools.jumpToQQ(getContext(), item.qq);
                        }
                    });

                    builder.setView(listView);
                } else {
                    builder.setMessage("获取鸣谢列表失败");
                }

                // 添加按钮
                builder.setNegativeButton("交流群", (d, w) -> joinQQGroup());
                // Both contact buttons read from webData when pressed, so a fetch that finished
                // after opening is still used.
                builder.setNeutralButton("作者", (d, w) -> addQQFriend());
                builder.setPositiveButton("确定", null);

                // Shown on the UI thread from inside runOnUiThread, as dialogs require.
                builder.show();
            });
        }).start();
    }

    /**
     * 加入QQ群
     */
    private void joinQQGroup() {
        try {
            // Uses the "QQ群" key from the fetched map, with a built-in fallback when it is absent.
            String qqGroup = webData.getOrDefault("QQ群", "987654321");
            QQTools.jumpToQQGroup(requireContext(), qqGroup);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "跳转QQ群失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 处理关于页面的红色文本（以#开头的行）
     */
    private CharSequence colorizeAbout(String raw) {
        // Null or empty input gives an empty text with no spans.
        if (raw == null || raw.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps trailing empty lines, so the rebuilt text has the same line breaks as
        // the input.
        String[] lines = raw.split("\\n", -1);

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Only one leading '#' is removed; the marker itself is never shown.
            sb.append(line.startsWith("#") ? line.substring(1) : line);
            // No newline is added after the last line, keeping lengths aligned with the span
            // offsets below.
            if (i < lines.length - 1) sb.append('\n');
        }

        SpannableString sp = new SpannableString(sb.toString());
        int cursor = 0;

        for (String line : lines) {
            int len = line.length();
            // Length after dropping the '#', which is the length this line has in the rebuilt
            // text.
            int effectiveLen = line.startsWith("#") ? (len - 1) : len;

            if (line.startsWith("#")) {
                sp.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.red)),
                        cursor,
                        cursor + effectiveLen,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            // Skips the line plus its newline; for "#ab\ncd" the first span covers 0 to 2 and the
            // cursor moves to 3, where "cd" starts.
            cursor += effectiveLen + 1;
        }

        return sp;
    }

    // ==================== 文件读取方法 ====================

    /**
     * 从assets文件夹读取about.txt文件内容
     */
    private String readAboutFileFromAssets() {
        try {
            // Opened from the app's bundled assets; a missing file throws IOException and returns
            // null.
            InputStream inputStream = requireContext().getAssets().open("about.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so "\n" is added back and the final trim removes
                // the trailing one.
                stringBuilder.append(line).append("\n");
            }

            reader.close();
            inputStream.close();
            return stringBuilder.toString().trim();

        } catch (IOException e) {
            Log.e("SettingsFragment", "Error reading about.txt from assets", e);
            // Null tells the caller to show its placeholder text.
            return null;
        }
    }

    /**
     * 从assets文件夹读取隐私政策.txt文件内容
     */
    private String readPrivacyFileFromAssets() {
        try {
            // Read as UTF-8 so the Chinese text decodes correctly.
            InputStream inputStream = requireContext().getAssets().open("隐私政策.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }

            reader.close();
            inputStream.close();
            return stringBuilder.toString().trim();

        } catch (IOException e) {
            Log.e("SettingsFragment", "Error reading 隐私政策.txt from assets", e);
            return null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view so pending worker threads skip their UI updates.
        isFragmentActive.set(false);
        // Releases the view hierarchy; the background code never touches binding, so nulling it
        // here is enough.
        binding = null;
    }
}
