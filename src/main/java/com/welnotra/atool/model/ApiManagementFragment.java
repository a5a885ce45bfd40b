package com.welnotra.atool.model;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetUserfileCatalogue;
import com.welnotra.atool.databinding.FragmentApimanagementBinding;
import com.welnotra.atool.databinding.FragmentApimanagementLabel1Binding;
import com.welnotra.atool.databinding.FragmentApimanagementLabel2Binding;
import com.welnotra.atool.databinding.ItemJsonFileBinding;
import com.welnotra.atool.databinding.ItemOnlineModelBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 接口配置管理：第一页是 API 配置目录中的本地 *.json 配置（新建、编辑），
 * 第二页是在线分享的配置列表（下拉刷新，点击下载到 API 配置目录）。
 */
public class ApiManagementFragment extends Fragment {

    /** 在线配置列表：JSON 数组，每项 name、author、time 和配置文件地址 url。 */
    private static final String ONLINE_LIST_URL = "http://models.atool.example/apimodel/api/list.json";

    /**
     * Cleared in onDestroyView; only read while the view exists.
     */
    private FragmentApimanagementBinding binding;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentApimanagementBinding.inflate(inflater, container, false);
        // Passing this fragment makes both pages its children, so a page's requireParentFragment()
        // returns this fragment.
        binding.viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Position 0 is the local page; every other position is the online page.
                return position == 0 ? new LocalConfigPage() : new OnlineConfigPage();
            }

            @Override
            public int getItemCount() {
                // Must agree with the two tab titles set below.
                return 2;
            }
        });
        new TabLayoutMediator(binding.tabLayout, binding.viewPager,
                (tab, position) -> tab.setText(position == 0 ? "本地配置" : "在线配置")).attach();
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    private static File configDirectory() {
        return new File(GetUserfileCatalogue.getUserfileCatalogue());
    }

    /** 配置文件名：去掉文件名中不能用的字符，补上 .json。 */
    static String configFileName(String name) {
        // Trims, then replaces each of \ / : * ? " < > | with "_". For example " a/b " gives
        // "a_b.json", and "x.json" is kept as it is. The name must not be null.
        String clean = name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        return clean.endsWith(".json") ? clean : clean + ".json";
    }

    /* ---------------- 第一页：本地配置 ---------------- */

    public static class LocalConfigPage extends Fragment {
        private FragmentApimanagementLabel1Binding binding;
        private final List<File> files = new ArrayList<>();
        private final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public Object getItem(int position) {
                return files.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when there is one. The listener is set again on every
                // call so the button always points at this position's file.
                ItemJsonFileBinding item = convertView == null
                        ? ItemJsonFileBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false)
                        : ItemJsonFileBinding.bind(convertView);
                File file = files.get(position);
                item.tvFileName.setText(file.getName());
                item.btnEdit.setOnClickListener(v -> openEditor(file));
                return item.getRoot();
            }
        };

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            binding = FragmentApimanagementLabel1Binding.inflate(inflater, container, false);
            binding.lvJsonFiles.setAdapter(adapter);
            binding.lvJsonFiles.setOnItemClickListener((parent, view, position, id) -> openEditor(files.get(position)));
            binding.btnAdd.setOnClickListener(v -> showAddDialog());
            return binding.getRoot();
        }

        @Override
        public void onResume() {
            super.onResume();
            // 从编辑器返回时文件可能已改名
            loadFiles();
        }

        /**
         * Rebuilds the list from disk each time, so files added or removed elsewhere show up.
         */
        private void loadFiles() {
            files.clear();
            // listFiles returns null when the directory is missing or unreadable, which leaves the
            // list empty and shows tvEmpty.
            File[] found = configDirectory().listFiles((dir, name) -> name.endsWith(".json"));
            if (found != null) {
                // Every file sits in the same directory, so sorting by path sorts by file name.
                Arrays.sort(found);
                files.addAll(Arrays.asList(found));
            }
            adapter.notifyDataSetChanged();
            binding.tvEmpty.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        }

        private void showAddDialog() {
            View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_rename_file, null);
            TextInputEditText etFileName = dialogView.findViewById(R.id.etFileName);
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("新建配置")
                    .setView(dialogView)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("创建", (dialog, which) -> {
                        // The empty check runs on the trimmed text. configFileName then cleans the
                        // name for the file, while the template gets the raw name.
                        String name = etFileName.getText().toString().trim();
                        if (name.isEmpty()) {
                            toast("文件名不能为空");
                            return;
                        }
                        File file = new File(configDirectory(), configFileName(name));
                        // Never overwrites: an existing file of the same name is refused.
                        if (file.exists()) {
                            toast("文件已存在: " + file.getName());
                            return;
                        }
                        try {
                            // A trailing ".json" is dropped for the name field. For example
                            // "weather.json" creates weather.json with name "weather".
                            writeFile(file, template(name.replaceAll("\\.json$", "")));
                        } catch (IOException e) {
                            toast("创建失败: " + e.getMessage());
                            return;
                        }
                        // The list is refreshed before the editor opens, so the new file is
                        // already listed when back is pressed.
                        loadFiles();
                        openEditor(file);
                    })
                    .show();
        }

        /** 新配置的骨架：接口地址和一个文本字段，按 ApiConfig 的格式。 */
        private static String template(String name) {
            JSONObject field = new JSONObject();
            field.put("displayName", "标题");
            field.put("path", "$.data.title");
            field.put("type", "text");
            JSONObject config = new JSONObject();
            config.put("name", name);
            config.put("apiUrl", "https://");
            config.put("fields", JSONArray.of(field));
            return JSON.toJSONString(config, JSONWriter.Feature.PrettyFormat);
        }

        /** 编辑器替换整个管理页，返回键回到这里。 */
        private void openEditor(File file) {
            Fragment host = requireParentFragment();
            // Replaces the container that holds the whole management page, not this page, using
            // the host's own manager. The host's view must sit directly inside a container that
            // has an id.
            host.getParentFragmentManager()
                    .beginTransaction()
                    .replace(((ViewGroup) host.requireView().getParent()).getId(),
                            JsonEditorFragment.newInstance(file.getAbsolutePath()))
                    .addToBackStack(null)
                    .commit();
        }

        private void toast(String message) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            binding = null;
        }
    }

    /* ---------------- 第二页：在线配置 ---------------- */

    public static class OnlineConfigPage extends Fragment {
        private FragmentApimanagementLabel2Binding binding;
        private final List<JSONObject> items = new ArrayList<>();
        /**
         * Both the list request and the downloads time out after 15 s to connect and 15 s to read.
         */
        private final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();

        private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ItemOnlineModelBinding item = ItemOnlineModelBinding.inflate(
                        LayoutInflater.from(parent.getContext()), parent, false);
                // ViewHolder is abstract, so an empty subclass is needed. Rows are rebound through
                // ItemOnlineModelBinding.bind.
                return new RecyclerView.ViewHolder(item.getRoot()) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ItemOnlineModelBinding item = ItemOnlineModelBinding.bind(holder.itemView);
                JSONObject entry = items.get(position);
                item.tvName.setText(entry.getString("name"));
                item.tvAuthor.setText("作者: " + entry.getString("author"));
                item.tvTime.setText("时间: " + entry.getString("time"));
                // Captures this row's entry, so the click downloads the entry that is shown.
                holder.itemView.setOnClickListener(v -> confirmDownload(entry));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            binding = FragmentApimanagementLabel2Binding.inflate(inflater, container, false);
            binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            binding.recyclerView.setAdapter(adapter);
            binding.swipeRefresh.setOnRefreshListener(this::loadList);
            // The centre loading indicators appear only for the first load. Later refreshes use
            // the swipe indicator, and showList hides all of them.
            binding.tvLoading.setVisibility(View.VISIBLE);
            binding.progressBar.setVisibility(View.VISIBLE);
            loadList();
            return binding.getRoot();
        }

        private void loadList() {
            binding.tvError.setVisibility(View.GONE);
            binding.tvEmpty.setVisibility(View.GONE);
            // OkHttp calls back on a background thread, so every view update goes through onUi.
            client.newCall(new Request.Builder().url(ONLINE_LIST_URL).build()).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    onUi(() -> showList(null, "加载失败: " + e.getMessage()));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // The body is read before the status check; string() consumes and closes it.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        onUi(() -> showList(null, "加载失败: " + response.code()));
                        return;
                    }
                    try {
                        JSONArray array = JSON.parseArray(body);
                        List<JSONObject> list = new ArrayList<>();
                        // Each element must be an object. Any other element, or a body that is not
                        // an array, lands in the catch below.
                        for (int i = 0; i < array.size(); i++) list.add(array.getJSONObject(i));
                        onUi(() -> showList(list, null));
                    } catch (Exception e) {
                        onUi(() -> showList(null, "列表格式错误: " + e.getMessage()));
                    }
                }
            });
        }

        private void showList(List<JSONObject> list, String error) {
            binding.tvLoading.setVisibility(View.GONE);
            binding.progressBar.setVisibility(View.GONE);
            binding.swipeRefresh.setRefreshing(false);
            // On error the old items stay in the list, and only the message is shown.
            if (error != null) {
                binding.tvError.setText(error);
                binding.tvError.setVisibility(View.VISIBLE);
                return;
            }
            items.clear();
            items.addAll(list);
            adapter.notifyDataSetChanged();
            binding.tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }

        private void confirmDownload(JSONObject entry) {
            // The file name comes from the entry's name, so two entries with the same name save to
            // the same file.
            File target = new File(configDirectory(), configFileName(entry.getString("name")));
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("下载配置")
                    .setMessage(entry.getString("name") + "\n保存到: " + target.getAbsolutePath()
                            + (target.exists() ? "\n本地已有同名配置，将被覆盖。" : ""))
                    .setNegativeButton("取消", null)
                    .setPositiveButton("下载", (dialog, which) -> download(entry.getString("url"), target))
                    .show();
        }

        /** 下载的内容须能读成 ApiConfig 才保存。 */
        private void download(String url, File target) {
            client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    onUi(() -> toast("下载失败: " + e.getMessage()));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        onUi(() -> toast("下载失败: " + response.code()));
                        return;
                    }
                    try {
                        // The download is only checked here. The raw body is what gets saved, not
                        // a re-serialized ApiConfig, so the file keeps the server's formatting and
                        // any extra fields.
                        ApiConfig config = JSON.parseObject(body, ApiConfig.class);
                        if (config == null || config.apiUrl == null) throw new IOException("缺少 apiUrl");
                        // Overwrites any existing file, which matches the warning in the confirm
                        // dialog.
                        writeFile(target, body);
                        onUi(() -> toast("已保存: " + target.getName()));
                    } catch (Exception e) {
                        onUi(() -> toast("配置无效: " + e.getMessage()));
                    }
                }
            });
        }

        private void onUi(Runnable action) {
            // Drops the action if the page is detached or its view is gone. This includes toasts,
            // so results that arrive late are not shown.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                if (binding != null) action.run();
            });
        }

        private void toast(String message) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            binding = null;
        }
    }

    private static void writeFile(File file, String content) throws IOException {
        // The result of mkdirs is ignored; if the directory is still missing, opening the stream
        // below throws.
        file.getParentFile().mkdirs();
        // FileOutputStream truncates an existing file, so the content fully replaces it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
