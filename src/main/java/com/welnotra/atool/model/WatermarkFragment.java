/*
 * A fragment that lets the user pick an API configuration from local JSON files, fill in its query
 * parameters, call the API over HTTP and show the JSON reply as rows of text, images, video, audio
 * or other files. Each row can be copied, previewed, played or downloaded. onCreateView loads the
 * configs and wires the views, and choosing a config in the spinner rebuilds the input fields.
 * parseUrl validates those fields, buildRequestUrl turns them into a URL, and the async reply
 * flows through handleResponse, handleArrayResponse and extractValueFromJson into addResultItem.
 * Each media row is also appended to allMediaItems, which the bulk download walks with one request
 * per item, counting outcomes in a shared AtomicInteger. OkHttp callbacks post their view changes
 * with runOnUiThread behind isAdded checks, and a single MediaPlayer field holds the audio being
 * played.
 */
package com.welnotra.atool.model;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONPath;
import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.Utils.GetUserfileCatalogue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the view references, the loaded configs, one shared OkHttpClient, the media rows of the
 * latest parse and the single audio player. The UI state is changed on the main thread, so OkHttp
 * callbacks hand every view change back to it.
 */
public class WatermarkFragment extends Fragment {

    /**
     * Bound once in initViews, and every other method assumes they are non-null, so initViews must
     * run before any handler can fire.
     */
    private LinearLayout paramsContainer;
    private Button btnParse, btnDownload;
    private LinearLayout resultContainer;
    private Spinner configSpinner;
    private ProgressBar progressBar;
    private MaterialCardView cardResult, cardParams;
    private ProgressBar downloadProgressBar;
    private TextView tvDownloadStatus;
    private ImageButton btnConfigManagement;

    /**
     * Filled once per onCreateView from the config directory. Spinner positions map one-to-one
     * onto its indexes, so its order must not change while the spinner shows it.
     */
    private List<ApiConfig> configList;
    /**
     * Built in onCreateView and reused for the parse call and every download, so all requests
     * share its 45-second timeouts and its connection pool.
     */
    private OkHttpClient client;
    /**
     * Media rows from the current parse. addResultItem appends to it, parseUrl clears it before
     * each new request, and downloadAllMedia walks it.
     */
    private List<MediaItem> allMediaItems = new ArrayList<>();
    /**
     * Maps a request parameter key to its input field, or "url" when the config has no parameters.
     * setupParamInputs rebuilds it, and parseUrl and buildRequestUrl read it.
     */
    private Map<String, EditText> paramEditTexts = new HashMap<>();

    // 音频播放相关变量
    private MediaPlayer mediaPlayer;
    /**
     * Set when audio finishes preparing and cleared on completion, error or stop. The play click
     * handler re-enables this button before switching to another track.
     */
    private Button currentPlayingButton = null;
    private String currentPlayingUrl = null;

    /**
     * One downloadable row. fileName is mutable because downloadAllMedia renumbers duplicates in
     * place before starting the requests.
     */
    private static class MediaItem {
        String url;
        String type;
        String fileName;

        MediaItem(String url, String type, String fileName) {
            this.url = url;
            this.type = type;
            this.fileName = fileName;
        }
    }

    /**
     * The client and configList are created before initViews because the spinner listener reads
     * configList. setupConfigSpinner runs after initViews because it needs configSpinner. Coming
     * back from the API management screen recreates this view, so configs are reloaded then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wm, container, false);

        // 初始化 OkHttpClient
        client = new OkHttpClient.Builder()
                .connectTimeout(45, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(45, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(45, java.util.concurrent.TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // 加载API配置
        configList = loadConfigs();

        initViews(root);
        setupConfigSpinner();
        setupConfigManagementButton();

        return root;
    }

    /**
     * Looks up every view and hides the result card, the parameter card and the download progress
     * until they have content. It then attaches the click and selection handlers.
     */
    private void initViews(View root) {
        paramsContainer = root.findViewById(R.id.params_container);
        btnParse = root.findViewById(R.id.btn_parse);
        btnDownload = root.findViewById(R.id.btn_download);
        resultContainer = root.findViewById(R.id.result_container);
        configSpinner = root.findViewById(R.id.config_spinner);
        progressBar = root.findViewById(R.id.progress_bar);
        cardResult = root.findViewById(R.id.card_result);
        cardParams = root.findViewById(R.id.card_params);
        downloadProgressBar = root.findViewById(R.id.download_progress_bar);
        tvDownloadStatus = root.findViewById(R.id.tv_download_status);
        btnConfigManagement = root.findViewById(R.id.btn_config_management);

        cardResult.setVisibility(View.GONE);
        cardParams.setVisibility(View.GONE);
        downloadProgressBar.setVisibility(View.GONE);
        tvDownloadStatus.setVisibility(View.GONE);

        btnParse.setOnClickListener(v -> parseUrl());
        btnDownload.setOnClickListener(v -> downloadAllMedia());

        // 配置选择变化时更新参数输入
        configSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Guards against a position outside configList, such as -1 when nothing is
                // selected.
                if (position >= 0 && position < configList.size()) {
                    ApiConfig selectedConfig = configList.get(position);
                    setupParamInputs(selectedConfig);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                // With nothing selected, the parameter card is hidden, but paramEditTexts keeps
                // its old entries.
                cardParams.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Replaces whatever fragment occupies this view's parent container with the API management
     * screen and adds the change to the back stack, so Back returns here. getView() must be
     * non-null and its parent must have an id.
     */
    private void setupConfigManagementButton() {
        btnConfigManagement.setOnClickListener(v -> {
            ApiManagementFragment apiFragment = new ApiManagementFragment();
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(((ViewGroup) getView().getParent()).getId(), apiFragment)
                    .addToBackStack("api_management")
                    .commit();
        });
    }

    // 根据选择的配置动态创建参数输入框
    private void setupParamInputs(ApiConfig config) {
        // Clearing both the views and the map first keeps fields from a previously selected config
        // out of the next request.
        paramsContainer.removeAllViews();
        paramEditTexts.clear();

        // 检查是否有参数配置
        if (config.requestParams != null && !config.requestParams.isEmpty()) {
            cardParams.setVisibility(View.VISIBLE);

            // Each defined parameter gets a text field hinted with its display name and prefilled
            // with its default. A repeated key overwrites the earlier map entry, so only the last
            // field with that key is read.
            for (ApiConfig.RequestParam param : config.requestParams) {
                // 创建TextInputLayout
                TextInputLayout inputLayout = new TextInputLayout(requireContext());
                inputLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                inputLayout.setHint(param.displayName);

                // 创建TextInputEditText
                TextInputEditText editText = new TextInputEditText(requireContext());
                editText.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));

                // 设置默认值
                if (param.defaultValue != null && !param.defaultValue.isEmpty()) {
                    // Prefilling means the default is sent unless the user changes it.
                    // buildRequestUrl also falls back to the same default if the field is left
                    // blank.
                    editText.setText(param.defaultValue);
                }

                inputLayout.addView(editText);
                paramsContainer.addView(inputLayout);

                // 保存EditText引用
                paramEditTexts.put(param.key, editText);
            }
        } else {
            // 没有参数配置，显示默认URL输入
            cardParams.setVisibility(View.VISIBLE);
            // The fallback field has no hint and is registered under the fixed key "url", which
            // parseUrl and buildRequestUrl look up when requestParams is null or empty.
            TextInputLayout inputLayout = new TextInputLayout(requireContext());
            inputLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            TextInputEditText editText = new TextInputEditText(requireContext());
            editText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            inputLayout.addView(editText);
            paramsContainer.addView(inputLayout);
            paramEditTexts.put("url", editText);
        }
    }

    private File getConfigDirectory() {
        return new File(GetUserfileCatalogue.getUserfileCatalogue());
    }

    /**
     * Both bulk and single downloads write into this directory, which is fetched again on each
     * call.
     */
    private File getDownloadDirectory() {
        return GetProjectCatalogue.getProjectDirectoryFile();
    }

    /**
     * Parses every file ending in ".json" in the config directory into an ApiConfig. A file that
     * cannot be read or parsed is printed and skipped, so the list may be shorter than the file
     * count. A missing directory gives an empty list. The order follows listFiles, which File does
     * not define.
     */
    private List<ApiConfig> loadConfigs() {
        List<ApiConfig> configs = new ArrayList<>();
        File configDir = getConfigDirectory();

        if (configDir.exists()) {
            File[] files = configDir.listFiles((dir, name) -> name.endsWith(".json"));
            if (files != null) {
                for (File file : files) {
                    try {
                        String json = readFile(file);
                        ApiConfig config = JSON.parseObject(json, ApiConfig.class);
                        configs.add(config);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return configs;
    }

    /**
     * With no configs, a grey message is inserted at child index 1 of the spinner's parent, which
     * must be a LinearLayout, and the spinner is hidden. parseUrl then refuses to run because
     * configList is empty. Otherwise the spinner lists config names in configList order.
     */
    private void setupConfigSpinner() {
        if (configList.isEmpty()) {
            TextView noConfigText = new TextView(getContext());
            noConfigText.setText("本地无API配置文件，请先配置！");
            noConfigText.setPadding(16, 16, 16, 16);
            noConfigText.setTextColor(0xFF666666);
            ((LinearLayout) configSpinner.getParent()).addView(noConfigText, 1);
            configSpinner.setVisibility(View.GONE);
            return;
        }

        List<String> configNames = new ArrayList<>();
        for (ApiConfig config : configList) {
            configNames.add(config.name);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, configNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        configSpinner.setAdapter(adapter);
    }

    /**
     * Validates the inputs of the selected config, builds the request URL and sends it
     * asynchronously. The parse button stays disabled and the progress bar shows until a reply or
     * failure arrives. The reply is rendered against the config chosen when the request was sent.
     */
    private void parseUrl() {
        if (configList.isEmpty()) {
            showToast("没有可用的API配置");
            return;
        }

        // The spinner position is used directly as the configList index, because
        // setupConfigSpinner built the adapter from configList in order.
        int selectedIndex = configSpinner.getSelectedItemPosition();
        if (selectedIndex < 0 || selectedIndex >= configList.size()) {
            showToast("请选择API配置");
            return;
        }

        ApiConfig selectedConfig = configList.get(selectedIndex);

        // 检查是否有必填参数未填写
        if (selectedConfig.requestParams != null && !selectedConfig.requestParams.isEmpty()) {
            for (ApiConfig.RequestParam param : selectedConfig.requestParams) {
                if (param.required) {
                    EditText editText = paramEditTexts.get(param.key);
                    if (editText == null || editText.getText().toString().trim().isEmpty()) {
                        showToast("请填写" + param.displayName);
                        return;
                    }
                }
            }
        } else {
            // 默认URL输入
            EditText urlEditText = paramEditTexts.get("url");
            if (urlEditText == null || urlEditText.getText().toString().trim().isEmpty()) {
                showToast("请输入URL");
                return;
            }
        }

        // 构建请求URL
        String finalUrl = buildRequestUrl(selectedConfig);

        if (finalUrl == null) {
            showToast("URL构建失败");
            return;
        }

        // Old results are dropped before the call: the result card is hidden and allMediaItems is
        // cleared. resultContainer itself is emptied later, in handleResponse.
        cardResult.setVisibility(View.GONE);
        allMediaItems.clear();
        progressBar.setVisibility(View.VISIBLE);
        btnParse.setEnabled(false);

        // A fixed browser-style User-Agent and a JSON-first Accept header go with the parse
        // request only; the downloads set no extra headers.
        Request request = new Request.Builder()
                .url(finalUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
                .addHeader("Accept", "application/json, text/plain, */*")
                .build();

        // OkHttp runs these callbacks on a background thread, so UI work is posted with
        // runOnUiThread. isAdded is checked before posting, because requireActivity throws once
        // the fragment is detached. It is checked again inside, because the fragment may detach
        // before the posted task runs.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    btnParse.setEnabled(true);
                    String errorMsg = e.getMessage() != null ? e.getMessage() : "未知错误";
                    // Timeouts are recognised by the text of the exception message, in either
                    // capitalisation checked here; any other failure shows the raw message.
                    if (errorMsg.contains("timeout") || errorMsg.contains("Timeout")) {
                        showToast("请求超时，请检查网络或稍后重试");
                    } else {
                        showToast("请求失败: " + errorMsg);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The busy state is cleared first, for every HTTP status, before the body is read.
                if (isAdded()) requireActivity().runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnParse.setEnabled(true);
                });

                if (response.isSuccessful()) {
                    // The body is read on the callback thread. selectedConfig is the local
                    // captured when the request was built, so changing the spinner in the meantime
                    // does not change how the reply is rendered.
                    String json = response.body().string();
                    System.out.println("API响应: " + json);
                    if (!isAdded()) return;
                    requireActivity().runOnUiThread(() -> { if (isAdded()) handleResponse(json, selectedConfig); });
                } else {
                    if (!isAdded()) return;
                    // A non-2xx status only shows the code; no rows are rendered.
                    requireActivity().runOnUiThread(() -> { if (isAdded()) showToast("服务器响应错误: " + response.code()); });
                }
            }
        });
    }

    /**
     * Starts from apiUrl and appends each parameter as key=value, with the value URL-encoded as
     * UTF-8 and the key appended as is. For example, apiUrl "/parse" with url="a b" and a blank
     * type whose default is "1" gives "/parse?url=a+b&type=1".
     */
    private String buildRequestUrl(ApiConfig config) {
        StringBuilder urlBuilder = new StringBuilder(config.apiUrl);

        if (config.requestParams != null && !config.requestParams.isEmpty()) {
            // The first non-empty parameter gets "?", or "&" when apiUrl carries a query string of
            // its own.
            boolean isFirst = !config.apiUrl.contains("?");
            for (ApiConfig.RequestParam param : config.requestParams) {
                EditText editText = paramEditTexts.get(param.key);
                // Starts empty so that a missing field behaves like a blank one.
                String value = "";

                if (editText != null) {
                    value = editText.getText().toString().trim();
                }

                // 如果值为空且有默认值，使用默认值
                if (value.isEmpty() && param.defaultValue != null) {
                    // A null default leaves the value empty, so the parameter is dropped; an
                    // empty-string default drops it too.
                    value = param.defaultValue;
                }

                // 只有值不为空时才添加参数
                if (!value.isEmpty()) {
                    try {
                        // URL编码参数值
                        String encodedValue = java.net.URLEncoder.encode(value, "UTF-8");

                        if (isFirst) {
                            urlBuilder.append("?");
                            isFirst = false;
                        } else {
                            urlBuilder.append("&");
                        }

                        // isFirst flips only when a value is actually written, so skipped
                        // parameters never leave a stray "?" or "&".
                        urlBuilder.append(param.key).append("=").append(encodedValue);
                    } catch (Exception e) {
                        // An encoding failure skips only this parameter; the rest are still
                        // appended.
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // 没有参数配置时，将默认输入框的值作为url参数
            EditText urlEditText = paramEditTexts.get("url");
            if (urlEditText != null) {
                String urlValue = urlEditText.getText().toString().trim();
                if (!urlValue.isEmpty()) {
                    // With no parameter definitions, the URL-encoded input is appended. If apiUrl
                    // ends with "=", as in "...?url=", the input becomes that value. Otherwise it is
                    // added as "&url=" when apiUrl already has a query, or as "?url=" when it does not.
                    try {
                        urlValue = java.net.URLEncoder.encode(urlValue, "UTF-8");
                    } catch (Exception e) {
                        // On failure, urlValue keeps the unencoded trimmed input, which is then
                        // appended as typed.
                        e.printStackTrace();
                    }
                    if (config.apiUrl.contains("?")) {
                        if (config.apiUrl.endsWith("=")) {
                            urlBuilder.append(urlValue);
                        } else {
                            urlBuilder.append("&url=").append(urlValue);
                        }
                    } else {
                        urlBuilder.append("?url=").append(urlValue);
                    }
                }
            }
        }

        return urlBuilder.toString();
    }

    /**
     * Parses the body as a JSON object and requires a top-level "code" of 200 or 1. It then
     * renders the config's plain field mappings, followed by its array section. Any exception, for
     * example on a body that is not a JSON object, ends in one toast and keeps whatever rows were
     * added so far.
     */
    private void handleResponse(String json, ApiConfig config) {
        try {
            JSONObject jsonObj = JSON.parseObject(json);
            // The container is emptied before the status check, so a rejected reply leaves no old
            // rows behind; parseUrl has already hidden the card.
            resultContainer.removeAllViews();

            Integer code = jsonObj.getInteger("code");
            String msg = jsonObj.getString("msg");

            // 检查API响应状态
            if (code == null || (code != 200 && code != 1)) {
                String errorMsg = msg != null ? msg : "未知错误";
                showToast("解析失败: " + errorMsg + " (code: " + code + ")");
                return;
            }

            boolean hasData = false;

            // 处理普通字段映射
            if (config.fields != null) {
                // Each mapping is resolved on its own. A path that fails or yields null or an
                // empty string is skipped without stopping the others.
                for (ApiConfig.FieldMapping field : config.fields) {
                    try {
                        Object value = extractValueFromJson(jsonObj, field.path);
                        if (value != null && !value.toString().isEmpty()) {
                            addResultItem(field.displayName, value.toString(), field.type);
                            hasData = true;
                        }
                    } catch (Exception e) {
                        System.out.println("字段解析错误: " + field.path + " - " + e.getMessage());
                    }
                }
            }

            // 处理数组数据
            if (config.arrayConfig != null) {
                boolean arrayData = handleArrayResponse(jsonObj, config.arrayConfig);
                if (arrayData) {
                    hasData = true;
                }
            }

            // The card is shown only when at least one field produced a row; otherwise it stays
            // hidden from parseUrl.
            if (hasData) {
                cardResult.setVisibility(View.VISIBLE);
                showToast("解析成功");
            } else {
                showToast("解析成功但未找到有效数据");
            }

        } catch (Exception e) {
            showToast("解析响应数据失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 处理数组响应数据
    private boolean handleArrayResponse(JSONObject jsonObj, ApiConfig.ArrayConfig arrayConfig) {
        try {
            Object arrayObj = extractValueFromJson(jsonObj, arrayConfig.arrayPath);

            // A missing path or a non-list value, such as an object, yields no rows.
            if (!(arrayObj instanceof List)) {
                return false;
            }

            List<?> arrayList = (List<?>) arrayObj;
            if (arrayList.isEmpty()) {
                return false;
            }

            boolean hasData = false;
            int processedCount = 0;
            // maxItems limits the elements that are rendered, not the ones that are scanned. With
            // no limit every element is eligible, and a limit of 0 renders no elements.
            int maxItems = arrayConfig.maxItems != null ? arrayConfig.maxItems : arrayList.size();

            // 添加数组总数信息
            if (arrayConfig.itemSeparator != null && !arrayConfig.itemSeparator.isEmpty()) {
                // The header is added only when itemSeparator is set. Its shown count is min(size,
                // maxItems), so 12 results with maxItems 5 reports 12 and 5. That count also
                // includes non-object elements that will be skipped.
                addResultItem("=== 搜索结果 ===", "共找到 " + arrayList.size() + " 个结果，显示 " + Math.min(arrayList.size(), maxItems) + " 个", "text");
            }

            // Non-object elements are skipped without using up the limit, but titles are numbered
            // by array index i+1. So [obj, 5, obj] with maxItems 2 titles the two rendered items 1
            // and 3.
            for (int i = 0; i < arrayList.size() && processedCount < maxItems; i++) {
                Object item = arrayList.get(i);

                if (!(item instanceof JSONObject)) {
                    continue;
                }

                JSONObject itemObj = (JSONObject) item;

                // 添加分隔符
                if (arrayConfig.itemSeparator != null && !arrayConfig.itemSeparator.isEmpty()) {
                    // itemSeparator only switches titles on; its own text is never displayed. A
                    // template gets each "{index}" replaced by the 1-based index, so "Item
                    // {index}" becomes "Item 3".
                    String separator;
                    if (arrayConfig.itemTitleTemplate != null) {
                        separator = arrayConfig.itemTitleTemplate.replace("{index}", String.valueOf(i + 1));
                    } else {
                        separator = "--- 结果 " + (i + 1) + " ---";
                    }
                    addResultItem(separator, "", "text");
                }

                // 处理该项的所有字段
                for (ApiConfig.ArrayFieldMapping field : arrayConfig.fields) {
                    try {
                        Object value = extractValueFromJson(itemObj, field.path);
                        if (value != null && !value.toString().isEmpty()) {
                            // 优先使用itemTitle用于显示，如果没有则使用displayName
                            String displayName = field.displayName;
                            // itemTitle is itself a path into the element. When its value is
                            // present and non-empty, that value labels the row instead of
                            // displayName.
                            if (field.itemTitle != null && !field.itemTitle.isEmpty()) {
                                Object titleValue = extractValueFromJson(itemObj, field.itemTitle);
                                if (titleValue != null && !titleValue.toString().isEmpty()) {
                                    displayName = titleValue.toString();
                                }
                            }

                            addResultItem(displayName, value.toString(), field.type);
                            hasData = true;
                        }
                    } catch (Exception e) {
                        System.out.println("数组字段解析错误: " + field.path + " - " + e.getMessage());
                    }
                }

                // Counted after the field loop whether or not any field produced a row, so an
                // element with no matching fields still uses one of the maxItems slots.
                processedCount++;
            }

            return hasData;
        } catch (Exception e) {
            System.out.println("数组数据处理错误: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    // 简化的路径解析
    private Object extractValueFromJson(JSONObject json, String path) {
        try {
            System.out.println("解析路径: " + path);

            // 特殊处理.length()路径
            if (path.endsWith(".length()")) {
                // ".length()" is 9 characters, so "$.data.list.length()" becomes "$.data.list". A
                // value there that is not a list gives 0 instead of null, which callers display as
                // "0".
                String arrayPath = path.substring(0, path.length() - 9); // 移除.length()
                Object arrayObj = JSONPath.eval(json, arrayPath);
                if (arrayObj instanceof List) {
                    return ((List<?>) arrayObj).size();
                }
                return 0;
            }

            // 使用FastJSON的JSONPath进行解析
            Object result = JSONPath.eval(json, path);

            // 如果第一次解析失败，尝试添加通用前缀
            if (result == null && path.startsWith("$.") && !path.startsWith("$.data")) {
                // substring(1) keeps the leading dot, so "$.title" is retried as "$.data.title".
                // Paths already under "$.data", or not starting with "$.", get no retry.
                String alternativePath = "$.data" + path.substring(1); // 替换 $. 为 $.data
                System.out.println("尝试备用路径: " + alternativePath);
                result = JSONPath.eval(json, alternativePath);
            }

            if (result == null) {
                return null;
            }

            // 空字符串视为无值，返回null
            if (result instanceof String && ((String) result).isEmpty()) {
                return null;
            }

            System.out.println("解析结果: " + result + " (类型: " + result.getClass().getSimpleName() + ")");

            return result;
        } catch (Exception e) {
            System.out.println("JSON路径解析错误: " + path + " - " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inflates one row into resultContainer and sets it up by type. "text" shows the content,
     * while "image", "video", "audio" and "other" treat the content as a URL, show it with a
     * download button and append a MediaItem for the bulk download. Any other type matches no
     * branch, so the row keeps the layout's default visibility.
     */
    private void addResultItem(String title, String content, String type) {
        View itemView = LayoutInflater.from(requireContext())
                .inflate(R.layout.model_result_item, resultContainer, false);

        TextView tvTitle = itemView.findViewById(R.id.tv_title);
        TextView tvContent = itemView.findViewById(R.id.tv_content);
        ImageView ivImage = itemView.findViewById(R.id.iv_image);
        Button btnAction = itemView.findViewById(R.id.btn_action);
        Button btnPlay = itemView.findViewById(R.id.btn_play);
        Button btnStop = itemView.findViewById(R.id.btn_stop); // 停止按钮
        TextView tvUrl = itemView.findViewById(R.id.tv_url);

        tvTitle.setText(title);
        // The long-press copy handlers are attached before the type branch, so both views copy the
        // raw content in every case, never the prefixed address text.
        setupCopyToClipboard(tvContent, content);
        setupCopyToClipboard(tvUrl, content);

        if ("text".equals(type)) {
            tvContent.setText(content);
            tvContent.setVisibility(View.VISIBLE);
            ivImage.setVisibility(View.GONE);
            btnAction.setVisibility(View.GONE);
            btnPlay.setVisibility(View.GONE);
            btnStop.setVisibility(View.GONE); // 隐藏停止按钮
            tvUrl.setVisibility(View.GONE);
        } else if ("image".equals(type)) {
            tvContent.setVisibility(View.GONE);
            ivImage.setVisibility(View.VISIBLE);
            btnAction.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.GONE);
            btnStop.setVisibility(View.GONE); // 隐藏停止按钮
            tvUrl.setVisibility(View.VISIBLE);

            btnAction.setText("下载图片");
            tvUrl.setText("地址: " + content);

            // Glide is bound to this fragment, so the load follows the fragment's lifecycle.
            Glide.with(this).load(content).into(ivImage);

            ivImage.setOnClickListener(v -> showImagePreview(content));
            btnAction.setOnClickListener(v -> {
                showFilenameDialog(content, "image", getDefaultFilename(title, "jpg"));
            });

            // The bulk-download name is computed from the title now; the row's own button asks for
            // a name instead.
            allMediaItems.add(new MediaItem(content, "image", getDefaultFilename(title, "jpg")));

        } else if ("video".equals(type)) {
            tvContent.setVisibility(View.GONE);
            ivImage.setVisibility(View.GONE);
            btnAction.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.GONE); // 隐藏停止按钮
            tvUrl.setVisibility(View.VISIBLE);

            btnAction.setText("下载视频");
            btnPlay.setText("播放视频");
            tvUrl.setText("地址: " + content);

            btnPlay.setOnClickListener(v -> playVideo(content));
            btnAction.setOnClickListener(v -> {
                showFilenameDialog(content, "video", getDefaultFilename(title, "mp4"));
            });

            allMediaItems.add(new MediaItem(content, "video", getDefaultFilename(title, "mp4")));

        } else if ("audio".equals(type)) {
            tvContent.setVisibility(View.GONE);
            ivImage.setVisibility(View.GONE);
            btnAction.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.VISIBLE); // 显示停止按钮
            tvUrl.setVisibility(View.VISIBLE);

            btnAction.setText("下载音频");
            btnPlay.setText("播放音频");
            btnStop.setText("停止播放");
            tvUrl.setText("地址: " + content);

            // 设置按钮文字大小
            btnPlay.setTextSize(12);
            btnStop.setTextSize(12);
            btnAction.setTextSize(12);

            btnPlay.setOnClickListener(v -> {
                // 如果有其他音频正在播放，先停止
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    if (currentPlayingButton != null) {
                        currentPlayingButton.setEnabled(true);
                    }
                }
                // 开始播放当前音频
                playAudio(content, btnPlay, btnStop);
            });

            // Stopping re-enables play and disables stop for this row even if stopAudio found
            // nothing playing.
            btnStop.setOnClickListener(v -> {
                stopAudio();
                btnPlay.setEnabled(true);
                btnStop.setEnabled(false);
            });

            // Stop becomes enabled only when playAudio's prepared callback fires.
            btnStop.setEnabled(false); // 默认禁用停止按钮

            btnAction.setOnClickListener(v -> {
                showFilenameDialog(content, "audio", getDefaultFilename(title, "mp3"));
            });

            allMediaItems.add(new MediaItem(content, "audio", getDefaultFilename(title, "mp3")));
        } else if ("other".equals(type)) {
            // 处理其他类型文件
            tvContent.setVisibility(View.GONE);
            ivImage.setVisibility(View.GONE);
            btnAction.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.GONE);
            btnStop.setVisibility(View.GONE); // 隐藏停止按钮
            tvUrl.setVisibility(View.VISIBLE);

            btnAction.setText("下载文件");
            tvUrl.setText("地址: " + content);

            btnAction.setOnClickListener(v -> {
                showOtherFileDialog(content, title);
            });

            // The bulk name uses "bin", while this row's own dialog suggests a different
            // extension.
            allMediaItems.add(new MediaItem(content, "other", getDefaultFilename(title, "bin")));
        }

        resultContainer.addView(itemView);
    }

    /**
     * Replaces each of the characters \ / : * ? " < > | with '_' and appends the extension, so
     * ("a/b:c", "jpg") gives "a_b_c.jpg". The result always contains a dot, which
     * showFilenameDialog and the bulk renumbering rely on.
     */
    private String getDefaultFilename(String title, String extension) {
        String cleanTitle = title.replaceAll("[\\\\/:*?\"<>|]", "_");
        return cleanTitle + "." + extension;
    }

    // 为图片、视频、音频显示的对话框
    private void showFilenameDialog(String url, String type, String defaultFilename) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle("输入文件名");

        // 使用自定义布局
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_name_input, null);
        TextInputEditText etFileName = dialogView.findViewById(R.id.etFileName);

        // 设置默认文件名
        etFileName.setText(defaultFilename);

        // 选中文件名（不包括扩展名）
        String filenameWithoutExt = defaultFilename.substring(0, defaultFilename.lastIndexOf('.'));
        // Only the base name is preselected, so for "cover.jpg" typing replaces "cover" and keeps
        // ".jpg".
        etFileName.setSelection(0, filenameWithoutExt.length());

        builder.setView(dialogView);

        builder.setPositiveButton("下载", (dialog, which) -> {
            String filename = etFileName.getText().toString().trim();

            // The positive button closes the dialog on any click, so an empty name just shows a
            // toast and nothing is downloaded.
            if (filename.isEmpty()) {
                showToast("文件名不能为空");
                return;
            }

            // 如果文件名不包含扩展名，添加默认扩展名
            if (!filename.contains(".")) {
                // Any dot counts as an extension, so "my.file" is kept as typed while "clip" for a
                // video becomes "clip.mp4".
                String extension = getFileExtension(type);
                filename += "." + extension;
            }

            downloadMedia(url, type, filename);
        });

        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // 专门为other类型资源显示的对话框（包含扩展名输入）
    private void showOtherFileDialog(String url, String title) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle("输入文件名和扩展名");

        // 使用包含扩展名输入的自定义布局
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_other_file, null);
        TextInputEditText etFileName = dialogView.findViewById(R.id.etFileName);
        TextInputEditText etFileExtension = dialogView.findViewById(R.id.etFileExtension);

        // 设置默认值
        String cleanTitle = title.replaceAll("[\\\\/:*?\"<>|]", "_");
        etFileName.setText(cleanTitle);
        etFileExtension.setText("apk"); // 默认扩展名为apk

        // 选中文件名
        etFileName.setSelection(0, etFileName.getText().length());

        builder.setView(dialogView);

        builder.setPositiveButton("下载", (dialog, which) -> {
            String filename = etFileName.getText().toString().trim();
            String extension = etFileExtension.getText().toString().trim();

            if (filename.isEmpty()) {
                showToast("文件名不能为空");
                return;
            }

            if (extension.isEmpty()) {
                showToast("文件扩展名不能为空");
                return;
            }

            String fullFilename = filename + "." + extension;

            downloadMedia(url, "other", fullFilename);
        });

        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Gives the extension by media type for names typed without a dot; an unknown type gets "txt".
     */
    private String getFileExtension(String type) {
        switch (type) {
            case "image": return "jpg";
            case "video": return "mp4";
            case "audio": return "mp3";
            case "other": return "bin";
            default: return "txt";
        }
    }

    /**
     * Long-pressing the view copies the text captured at bind time as plain text. Returning true
     * consumes the press, so no other long-click handling runs.
     */
    private void setupCopyToClipboard(TextView textView, String text) {
        textView.setOnLongClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("解析结果", text);
            clipboard.setPrimaryClip(clip);
            showToast("已复制到剪贴板");
            return true;
        });
    }

    /**
     * Starts every item's download at once, sharing one AtomicInteger so that the callbacks can
     * tell when the last outcome has arrived, whether it succeeded or failed.
     */
    private void downloadAllMedia() {
        if (allMediaItems.isEmpty()) {
            showToast("没有可下载的媒体资源");
            return;
        }

        downloadProgressBar.setVisibility(View.VISIBLE);
        tvDownloadStatus.setVisibility(View.VISIBLE);
        btnDownload.setEnabled(false);
        downloadProgressBar.setProgress(0);
        tvDownloadStatus.setText("准备下载 " + allMediaItems.size() + " 个文件...");

        java.util.concurrent.atomic.AtomicInteger completedCount = new java.util.concurrent.atomic.AtomicInteger(0);

        File downloadDir = getDownloadDirectory();
        // The directory is created here because downloadSingleMedia opens its output files
        // directly.
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        // Rows that share a title get "_2", "_3"... before the extension, so no two parallel
        // downloads write the same file.
        java.util.Set<String> usedNames = new java.util.HashSet<>();
        for (MediaItem mediaItem : allMediaItems) {
            String name = mediaItem.fileName;
            // n keeps rising from 2 until the name is new, and each try is built from the original
            // name, so three "cover.jpg" rows become cover.jpg, cover_2.jpg and cover_3.jpg. The
            // new name is stored back in the MediaItem, so the status text and later batches use
            // it.
            for (int n = 2; !usedNames.add(mediaItem.fileName); n++) {
                mediaItem.fileName = name.substring(0, name.lastIndexOf('.')) + "_" + n + name.substring(name.lastIndexOf('.'));
            }
            // totalCount is the list size at the start; allMediaItems changes only when a new
            // parse runs.
            downloadSingleMedia(mediaItem, completedCount, allMediaItems.size());
        }
    }

    /**
     * Streams one item into the download directory, overwriting any file of the same name. Each
     * outcome (network failure, non-2xx status, write error or success) increments completedCount
     * once on the main thread and updates the bar. The callback that reaches totalCount calls
     * finishBatchDownload.
     */
    private void downloadSingleMedia(MediaItem mediaItem, java.util.concurrent.atomic.AtomicInteger completedCount, int totalCount) {
        // The file name comes from the row title, numbered by downloadAllMedia when titles repeat.
        File outputFile = new File(getDownloadDirectory(), mediaItem.fileName);

        Request request = new Request.Builder().url(mediaItem.url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    int completed = completedCount.incrementAndGet();
                    // Integer percentage, so 2 of 3 done gives 200 / 3 = 66.
                    int progress = (completed * 100) / totalCount;
                    downloadProgressBar.setProgress(progress);
                    tvDownloadStatus.setText("下载进度: " + completed + "/" + totalCount + " (" + mediaItem.fileName + " 失败)");

                    if (completed >= totalCount) {
                        finishBatchDownload();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is copied on OkHttp's thread in 4 KB chunks. try-with-resources
                    // closes both streams even if the copy throws.
                    try (InputStream inputStream = response.body().byteStream();
                         FileOutputStream outputStream = new FileOutputStream(outputFile)) {

                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        // Progress is posted only after the whole body has been written.
                        if (!isAdded()) return;
                        requireActivity().runOnUiThread(() -> {
                            if (!isAdded()) return;
                            int completed = completedCount.incrementAndGet();
                            int progress = (completed * 100) / totalCount;
                            downloadProgressBar.setProgress(progress);
                            tvDownloadStatus.setText("下载进度: " + completed + "/" + totalCount + " (" + mediaItem.fileName + " 完成)");

                            if (completed >= totalCount) {
                                finishBatchDownload();
                            }
                        });
                    } catch (IOException e) {
                        if (!isAdded()) return;
                        requireActivity().runOnUiThread(() -> {
                            if (!isAdded()) return;
                            int completed = completedCount.incrementAndGet();
                            int progress = (completed * 100) / totalCount;
                            downloadProgressBar.setProgress(progress);
                            tvDownloadStatus.setText("下载进度: " + completed + "/" + totalCount + " (" + mediaItem.fileName + " 保存失败)");

                            if (completed >= totalCount) {
                                finishBatchDownload();
                            }
                        });
                    }
                } else {
                    if (!isAdded()) return;
                    requireActivity().runOnUiThread(() -> {
                        if (!isAdded()) return;
                        int completed = completedCount.incrementAndGet();
                        int progress = (completed * 100) / totalCount;
                        downloadProgressBar.setProgress(progress);
                        tvDownloadStatus.setText("下载进度: " + completed + "/" + totalCount + " (" + mediaItem.fileName + " 下载失败)");

                        if (completed >= totalCount) {
                            finishBatchDownload();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the main thread from the final callback. The toast names the folder whatever the
     * individual outcomes were, and postDelayed hides the bar and status 3000 ms later.
     */
    private void finishBatchDownload() {
        btnDownload.setEnabled(true);
        showToast("批量下载完成，文件保存在: " + getDownloadDirectory().getAbsolutePath());

        requireActivity().runOnUiThread(() -> {
            downloadProgressBar.postDelayed(() -> {
                downloadProgressBar.setVisibility(View.GONE);
                tvDownloadStatus.setVisibility(View.GONE);
            }, 3000);
        });
    }

    /**
     * Shows the image full screen through Glide. Its download button goes through the filename
     * dialog with the fixed name "preview_image.jpg" and closes the preview.
     */
    private void showImagePreview(String imageUrl) {
        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_image_preview);

        ImageView ivPreview = dialog.findViewById(R.id.iv_preview);
        Button btnClose = dialog.findViewById(R.id.btn_close);
        Button btnDownload = dialog.findViewById(R.id.btn_download);

        Glide.with(this).load(imageUrl).into(ivPreview);

        btnClose.setOnClickListener(v -> dialog.dismiss());
        btnDownload.setOnClickListener(v -> {
            showFilenameDialog(imageUrl, "image", "preview_image.jpg");
            dialog.dismiss();
        });

        dialog.show();
    }

    private void playVideo(String videoUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(videoUrl), "video/*");
            startActivity(intent);
        } catch (Exception e) {
            showToast("无法播放视频: " + e.getMessage());
        }
    }

    /**
     * Replaces any current player with a new one that streams audioUrl. prepareAsync returns at
     * once, and the listeners registered right after it in the same main-thread call fire later.
     * Play is disabled and stop enabled only when preparation finishes.
     */
    private void playAudio(String audioUrl, Button playButton, Button stopButton) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(mp -> {
                // Uses the mediaPlayer field, which is the same instance as mp unless another play
                // click has replaced it.
                mediaPlayer.start();
                playButton.setEnabled(false);
                stopButton.setEnabled(true);
                currentPlayingButton = playButton;
                currentPlayingUrl = audioUrl;
                showToast("开始播放音频");
            });

            mediaPlayer.setOnCompletionListener(mp -> {
                playButton.setEnabled(true);
                stopButton.setEnabled(false);
                currentPlayingButton = null;
                currentPlayingUrl = null;
                showToast("音频播放完成");
            });

            // Returning false makes MediaPlayer also call the completion listener, so the reset
            // runs again and a second toast follows.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                playButton.setEnabled(true);
                stopButton.setEnabled(false);
                currentPlayingButton = null;
                currentPlayingUrl = null;
                showToast("音频播放错误");
                return false;
            });

        } catch (Exception e) {
            // setDataSource can throw, for example on a malformed URL; the buttons are reset so
            // the row can be played again.
            showToast("无法播放音频: " + e.getMessage());
            playButton.setEnabled(true);
            stopButton.setEnabled(false);
        }
    }

    /**
     * Acts only while audio is playing. A player that is still preparing or has already finished
     * is left for playAudio or onDestroy to release.
     */
    private void stopAudio() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentPlayingButton = null;
            currentPlayingUrl = null;
            showToast("音频已停止");
        }
    }

    /**
     * Downloads one URL into the download directory under fileName, overwriting any file of that
     * name. Toasts are the only progress feedback.
     */
    private void downloadMedia(String url, String type, String fileName) {
        showToast("开始下载: " + fileName);

        File downloadDir = getDownloadDirectory();
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        File outputFile = new File(downloadDir, fileName);

        Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> { if (isAdded()) showToast("下载失败: " + e.getMessage()); });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try (InputStream inputStream = response.body().byteStream();
                         FileOutputStream outputStream = new FileOutputStream(outputFile)) {

                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        if (!isAdded()) return;
                        requireActivity().runOnUiThread(() -> {
                            if (isAdded()) showToast("下载完成: " + outputFile.getAbsolutePath());
                        });
                    } catch (IOException e) {
                        if (!isAdded()) return;
                        requireActivity().runOnUiThread(() -> { if (isAdded()) showToast("文件保存失败: " + e.getMessage()); });
                    }
                } else {
                    if (!isAdded()) return;
                    requireActivity().runOnUiThread(() -> {
                        if (isAdded()) showToast("下载失败: " + response.code());
                    });
                }
            }
        });
    }

    /**
     * Allocates a buffer of file.length() bytes, fills it with one read call and decodes it as
     * UTF-8.
     */
    private String readFile(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        byte[] data = new byte[(int) file.length()];
        fis.read(data);
        fis.close();
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * requireContext throws when the fragment is detached, which is why the network callbacks
     * check isAdded before calling this.
     */
    private void showToast(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }

    // 生命周期：释放音频资源
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player whatever its state, because stopAudio releases it only while it is
        // playing.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
