/*
 * Manages a catalogue of ONNX erase models: it fetches a model list from a remote config, decodes
 * it with the app's package name as the password, and checks each model against local storage.
 * When the online list is empty or fails, it rebuilds the list from the subdirectories already on
 * disk. getModels feeds getCompleteModels and hasCompleteModels; downloadModel fetches a zip on a
 * background thread, unpacks it into the model's directory and reports through DownloadListener.
 * isInsideModelsDir gates the parsed list, downloads and deletes, so only paths that resolve
 * strictly below the models root are written or removed.
 */
package com.welnotra.atool.AI.Erase;

import android.content.Context;
import android.util.Log;

import com.welnotra.atool.AI.U2net.CutOutModelManager;
import com.welnotra.atool.Utils.Encryption;
import com.welnotra.atool.Utils.LanzouyunDownload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 擦除模型管理器
 * 用于管理本地擦除模型的获取、下载和删除
 */
public class EraseModelManager {
    private static final String TAG = "EraseModelManager";
    
    // 云端配置URL
    private static final String CONFIG_URL = "http://models.example/apimodel/ai/Erase.json";
    
    // 本地擦除模型存放路径
    private static final String LOCAL_AI_DIR = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Images";
    
    /**
     * 模型信息类
     */
    public static class ModelInfo {
        public String name;
        public String buttonName;
        public String description;
        public String usecase;
        public String pros;
        public String cons;
        public String size;
        public String multiple;
        /**
         * Direct or share-page URL for the model zip; left as an empty string for models rebuilt
         * from disk, so downloadModel rejects them.
         */
        public String download;
        /**
         * Always derived as the models root plus name; a name such as "../x" resolves outside the
         * root, which isInsideModelsDir then rejects.
         */
        public File localDir;
        /**
         * True when localDir exists at all, even if the .onnx file inside is missing or empty.
         */
        public boolean isDownloaded = false;
        /**
         * Set only through checkModelComplete; getCompleteModels filters on this flag.
         */
        public boolean isComplete = false;
        
        /**
         * optString gives an empty string for missing keys, so a missing name yields localDir
         * equal to the models root; buttonname falls back to name and multiple to "1".
         */
        public ModelInfo(JSONObject json) {
            this.name = json.optString("name");
            this.buttonName = json.optString("buttonname", name);
            this.description = json.optString("description");
            this.usecase = json.optString("usecase");
            this.pros = json.optString("pros");
            this.cons = json.optString("cons");
            this.size = json.optString("size");
            this.multiple = json.optString("multiple", "1");
            this.download = json.optString("download");  // 确保从JSON获取download字段
            
            // 设置本地目录
            this.localDir = new File(LOCAL_AI_DIR, name);
    
            Log.d(TAG, "创建擦除模型信息: " + name + ", 下载链接: " + download);
        }
        
        /**
         * 检查模型文件是否完整
         */
        public boolean checkModelComplete() {
            // Completeness means exactly one file, named after the model with an .onnx suffix,
            // sitting directly in localDir.
            if (!localDir.exists()) {
                Log.d(TAG, "模型目录不存在: " + localDir.getAbsolutePath());
                return false;
            }
            
            // 检查onnx文件：模型名称.onnx
            File onnxFile = new File(localDir, name + ".onnx");
            // A zero-byte file, such as one left by an interrupted extraction, counts as
            // incomplete.
            boolean exists = onnxFile.exists() && onnxFile.length() > 0;
            Log.d(TAG, "检查模型文件: " + onnxFile.getAbsolutePath() + 
                  " - 存在: " + exists + " 大小: " + (exists ? onnxFile.length() : 0) + " bytes");
            
            return exists;
        }
        
        /**
         * 获取模型文件路径
         */
        public String getModelPath() {
            // Builds the path without checking that the file exists; call checkModelComplete
            // first.
            return new File(localDir, name + ".onnx").getAbsolutePath();
        }
    }
    
    /**
     * 获取解密密码：返回上下文的包名字符串
     */
    private static String getDecryptionPassword(Context context) {
        // The empty string returned here is treated as a failure by fetchOnlineModelInfo, which
        // then falls back to reading the response as plain JSON.
        if (context == null) {
            Log.e(TAG, "Context is null, cannot get package name");
            return "";
        }
        
        return context.getPackageName();
    }
    
    /**
     * 获取模型列表
     */
    public static List<ModelInfo> getModels(Context context) {
        List<ModelInfo> models = new ArrayList<>();
        
        Log.d(TAG, "开始获取擦除模型列表");
        
        // 尝试获取网络模型列表
        List<ModelInfo> onlineModels = fetchOnlineModelInfo(context);
        // An empty online list covers both failure and a valid empty array; either way the local
        // directory scan is used.
        if (!onlineModels.isEmpty()) {
            Log.d(TAG, "从网络获取到 " + onlineModels.size() + " 个模型");
            
            // 检查每个模型的本地状态
            for (ModelInfo model : onlineModels) {
                // Local status is recomputed on every call, since ModelInfo objects are rebuilt
                // from each fetch.
                model.isDownloaded = model.localDir.exists();
                model.isComplete = model.checkModelComplete();
                models.add(model);
                
                Log.d(TAG, "模型状态: " + model.name + 
                      " - 已下载: " + model.isDownloaded + 
                      ", 完整: " + model.isComplete +
                      ", 下载链接: " + model.download +
                      ", 本地目录: " + model.localDir.getAbsolutePath());
            }
        } else {
            Log.d(TAG, "网络模型获取失败，使用本地模型");
            // 网络获取失败，使用本地模型列表
            models = getLocalModels();
            Log.d(TAG, "本地模型数量: " + models.size());
        }
        
        return models;
    }
    
    /**
     * 获取完整的模型列表（只包含已完整下载的模型）
     */
    public static List<ModelInfo> getCompleteModels(Context context) {
        // Each call runs a full getModels, including the network request, so results are not
        // cached between calls.
        List<ModelInfo> allModels = getModels(context);
        List<ModelInfo> completeModels = new ArrayList<>();
        
        for (ModelInfo model : allModels) {
            if (model.isComplete) {
                completeModels.add(model);
            }
        }
        
        Log.d(TAG, "完整模型数量: " + completeModels.size() + " / " + allModels.size());
        return completeModels;
    }
    
    /**
     * 检查是否有完整的模型
     */
    public static boolean hasCompleteModels(Context context) {
        // Blocks the calling thread for the whole fetch, up to the 15 second connect and read
        // timeouts, before any local fallback.
        List<ModelInfo> completeModels = getCompleteModels(context);
        return !completeModels.isEmpty();
    }
    
    /**
     * 从网络获取模型信息 - 使用Encryption解密
     */
    private static List<ModelInfo> fetchOnlineModelInfo(Context context) {
        // Returns an empty list on a non-200 response, any connection error, or a JSON error
        // before the first entry is added; a malformed entry mid-array keeps the entries already
        // added.
        List<ModelInfo> models = new ArrayList<>();
        HttpURLConnection conn = null;
        
        try {
            Log.d(TAG, "尝试连接擦除模型配置: " + CONFIG_URL);
            URL url = new URL(CONFIG_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoInput(true);
            conn.connect();
            
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "HTTP响应码: " + responseCode);
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                // Lines are joined without separators, which is fine for compact JSON or a digit
                // string but drops line breaks inside values.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                Log.d(TAG, "收到响应数据，长度: " + response.length());
                
                // 解密数据
                String encryptedData = response.toString().trim();
                String jsonData;
                
                try {
                    // 使用包名作为解密密钥
                    String decryptionPassword = getDecryptionPassword(context);
                    Log.d(TAG, "使用解密密码(包名): " + decryptionPassword);
                    
                    // Throwing here sends control to the catch below, so the raw body is parsed as
                    // JSON instead of aborting.
                    if (decryptionPassword == null || decryptionPassword.isEmpty()) {
                        throw new Exception("无法获取有效的解密密码（包名）");
                    }
                    
                    jsonData = Encryption.decryptDigitsToString(encryptedData, decryptionPassword);
                    Log.d(TAG, "解密成功，JSON内容长度: " + jsonData.length());
                } catch (Exception e) {
                    Log.e(TAG, "解密过程失败: " + e.getMessage(), e);
                    
                    // 尝试兼容：如果解密失败，可能是明文JSON
                    jsonData = encryptedData;
                    Log.d(TAG, "解密失败，尝试将原始内容作为明文JSON解析");
                }
                
                Log.d(TAG, "JSON内容: " + jsonData);
                
                JSONArray jsonArray = new JSONArray(jsonData);
                Log.d(TAG, "JSON数组长度: " + jsonArray.length());
                
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    Log.d(TAG, "模型" + i + "数据: " + jsonObj.toString());
                    ModelInfo model = new ModelInfo(jsonObj);
                    // Entries whose name is empty or escapes the models root are dropped here, so
                    // downloadModel and deleteModel never see them from this path.
                    if (!isInsideModelsDir(model.localDir)) {
                        Log.e(TAG, "模型名称无效，已跳过: " + model.name);
                        continue;
                    }
                    models.add(model);
                }
                
                Log.d(TAG, "从网络成功解析 " + models.size() + " 个擦除模型");
            } else {
                Log.e(TAG, "服务器返回错误: " + responseCode + " " + conn.getResponseMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "获取擦除模型列表失败: " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        
        return models;
    }
    
    /**
     * 获取本地已存在的模型
     */
    private static List<ModelInfo> getLocalModels() {
        // Each subdirectory becomes a synthetic entry with placeholder text, except the directory
        // whose path string equals CutOutModelManager.LOCAL_MODEL_DIR.
        List<ModelInfo> models = new ArrayList<>();
        File modelsDir = new File(LOCAL_AI_DIR);
        
        Log.d(TAG, "检查本地擦除模型目录: " + modelsDir.getAbsolutePath());
        
        if (!modelsDir.exists()) {
            Log.d(TAG, "本地擦除模型目录不存在");
            return models;
        }
        
        // 查找模型子目录（下载的模型在 模型名/模型名.onnx），抠图模型的目录除外
        File[] files = modelsDir.listFiles(dir -> 
            dir.isDirectory() && !dir.getPath().equals(CutOutModelManager.LOCAL_MODEL_DIR)
        );
        
        // listFiles returns null on an I/O error, which leaves the list empty.
        if (files != null) {
            for (File file : files) {
                try {
                    String modelName = file.getName();
                    Log.d(TAG, "发现本地模型目录: " + modelName);
                    
                    // 创建JSONObject来构造ModelInfo
                    JSONObject obj = new JSONObject()
                            .put("name", modelName)
                            .put("buttonname", modelName)
                            .put("description", "本地擦除模型")
                            .put("usecase", "已下载的AI擦除模型")
                            .put("pros", "本地可用")
                            .put("cons", "")
                            .put("size", "未知")
                            .put("multiple", "1")
                            .put("download", "");  // 本地模型下载链接为空字符串
                    
                    // ModelInfo is built from JSON so local entries share the same defaults and
                    // localDir derivation as online ones.
                    ModelInfo model = new ModelInfo(obj);
                    // Marked downloaded because the directory was found, while completeness still
                    // depends on the .onnx check.
                    model.isDownloaded = true;
                    
                    // 检查模型完整性
                    model.isComplete = model.checkModelComplete();
                    
                    models.add(model);
                    Log.d(TAG, "添加本地擦除模型: " + model.name + " (完整: " + model.isComplete + ")");
                } catch (Exception e) {
                    Log.e(TAG, "处理本地擦除模型失败: " + e.getMessage());
                }
            }
        }
        
        return models;
    }
    
    /**
     * 下载模型
     */
    public static void downloadModel(Context context, ModelInfo model, DownloadListener listener) {
        // All work and every listener callback run on this new thread, so listeners that touch the
        // UI must post back to the main thread themselves; the listener must be non-null.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                listener.onLog("开始下载擦除模型: " + model.name);
                listener.onLog("原始链接: " + model.download);
                
                // Checked before any directory is created, so an invalid name never causes mkdirs
                // outside the models root.
                if (!isInsideModelsDir(model.localDir)) {
                    listener.onError("模型名称无效: " + model.name);
                    return;
                }
                
                // 创建下载文件
                File zipFile = new File(model.localDir, model.name + ".zip");
                
                // 创建模型目录
                if (!model.localDir.exists()) {
                    // The zip is written inside localDir itself, so the directory must exist
                    // before the output stream opens.
                    boolean created = model.localDir.mkdirs();
                    listener.onLog("创建模型目录: " + (created ? "成功" : "失败"));
                }
                listener.onLog("模型保存路径: " + model.localDir.getAbsolutePath());
                
                // 检查下载链接
                String downloadUrl = model.download;
                // Models rebuilt from disk carry an empty download link and stop here.
                if (downloadUrl == null || downloadUrl.isEmpty()) {
                    listener.onError("下载链接为空");
                    return;
                }
                
                // 检查是否为蓝奏云链接
                boolean isLanzou = isLanzouCloudLink(downloadUrl);
                String finalDownloadUrl = downloadUrl;
                
                // Share links are first resolved to a direct URL; a result that is null or does
                // not start with "http" ends the download.
                if (isLanzou) {
                    listener.onLog("welnotra_Erase_1");
                    String parsedUrl = parseLanzouUrl(downloadUrl, "", listener);
                    if (parsedUrl != null && parsedUrl.startsWith("http")) {
                        finalDownloadUrl = parsedUrl;
                        listener.onLog("解析成功，获取直链");
                    } else {
                        listener.onError("welnotra_Erase_2");
                        return;
                    }
                }
                
                listener.onLog("连接: " + finalDownloadUrl);
                
                // 开始下载
                URL url = new URL(finalDownloadUrl);
                // Timeouts here are 30 seconds, double those of the config fetch; redirects follow
                // HttpURLConnection defaults.
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
                conn.connect();
                
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    listener.onError("服务器错误: " + responseCode + " " + conn.getResponseMessage());
                    return;
                }
                
                // getContentLength returns -1 when the server sends no length, in which case no
                // progress is reported.
                int fileSize = conn.getContentLength();
                listener.onLog("文件大小: " + fileSize + " bytes");
                
                InputStream input = conn.getInputStream();
                FileOutputStream output = new FileOutputStream(zipFile);
                
                byte[] buffer = new byte[8192];
                int len;
                int total = 0;
                
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                    total += len;
                    
                    if (fileSize > 0) {
                        // The 100L promotes the product to long so large files do not overflow
                        // int; for example 4096 of 8192 bytes gives 409600 / 8192 = 50.
                        int progress = (int) (total * 100L / fileSize);
                        listener.onProgress(progress);
                    }
                }
                
                // Streams are closed only after a full read; an exception during the loop goes
                // straight to the catch.
                output.close();
                input.close();
                
                listener.onLog("下载完成，开始解压");
                
                // 解压文件
                unzipModel(zipFile, model.localDir, listener);
                
                // 删除zip文件
                zipFile.delete();
                
                // 检查模型完整性
                if (model.checkModelComplete()) {
                    // Success is decided by the .onnx check, not by the unzip, so an archive
                    // without name.onnx reports an error even when extraction itself succeeded.
                    listener.onSuccess();
                } else {
                    listener.onError("模型文件不完整");
                }
                
            } catch (Exception e) {
                Log.e(TAG, "下载失败", e);
                listener.onError("下载失败: " + e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }
    
    /**
     * 检查是否为蓝奏云链接
     */
    private static boolean isLanzouCloudLink(String url) {
        // Matching is a substring test on the whole URL, so any URL containing "lanzou" qualifies
        // and the other three checks never add a match.
        return url != null && (
            url.contains("lanzou") || 
            url.contains("lanzoux") || 
            url.contains("lanzouf") ||
            url.contains("lanzouu")
        );
    }
    
    /**
     * 解析蓝奏云链接
     */
    private static String parseLanzouUrl(String lanzouUrl, String password, DownloadListener listener) {
        // The one-element array lets the callback hand its result back to this method, and the
        // latch lets the caller wait for that callback.
        final String[] resultUrl = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        
        LanzouyunDownload lanzouParser = new LanzouyunDownload(new LanzouyunDownload.LogCallback() {
            @Override
            public void onLog(String log) {
                listener.onLog("welnotra_Erase_3");
                // The direct URL is taken as the trimmed text after the first "下载地址:" marker in a
                // log line; later matches overwrite it, but only the first countDown releases the
                // wait.
                if (log.contains("下载地址:")) {
                    String[] parts = log.split("下载地址:");
                    if (parts.length > 1) {
                        resultUrl[0] = parts[1].trim();
                        latch.countDown();
                    }
                }
            }
        });
        
        // The call returns before resolution finishes, so the result arrives only through the
        // callback above.
        lanzouParser.parse(lanzouUrl, password);
        
        try {
            // Waits at most 30 seconds; on timeout the method returns whatever resultUrl holds,
            // normally null.
            boolean success = latch.await(30, TimeUnit.SECONDS);
            if (!success) {
                listener.onLog("welnotra_Erase_4");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            listener.onLog("welnotra_Erase_5");
        } finally {
            // Released in finally so the parser is freed on success, timeout and interruption
            // alike.
            lanzouParser.release();
        }
        
        return resultUrl[0];
    }
    
    /**
     * 解压模型
     */
    private static void unzipModel(File zipFile, File targetDir, DownloadListener listener) throws Exception {
        // Extraction is flattened: every entry keeps only its last path segment and is written
        // directly into targetDir, overwriting earlier entries with the same name.
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        
        listener.onLog("解压到目录: " + targetDir.getAbsolutePath());
        
        // The stream is closed only after every entry has been read; an exception propagates to
        // downloadModel's catch.
        ZipInputStream zipInput = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entry;
        
        int fileCount = 0;
        while ((entry = zipInput.getNextEntry()) != null) {
            String entryName = entry.getName();
            listener.onLog("解压条目: " + entryName);
            
            // For example "pack/model/a.onnx" becomes "a.onnx", and a directory entry "pack/"
            // becomes an empty string.
            String fileName = extractFileName(entryName);
            
            // Directory entries end in a slash, so they are skipped here and the isDirectory
            // branch below rarely runs.
            if (fileName.isEmpty()) {
                listener.onLog("跳过目录: " + entryName);
                zipInput.closeEntry();
                continue;
            }
            
            // Because fileName holds no forward slash, the file always lands directly in targetDir
            // unless the name contains a backslash after the last slash.
            File file = new File(targetDir, fileName);
            
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                File parentDir = file.getParentFile();
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int len;
                // read returns -1 at the end of the entry; the > 0 test also ends the loop then.
                while ((len = zipInput.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                
                fileCount++;
                listener.onLog("解压文件: " + fileName + " -> " + file.getAbsolutePath() + " (" + file.length() + " bytes)");
            }
            
            zipInput.closeEntry();
        }
        
        zipInput.close();
        listener.onLog("解压完成，共 " + fileCount + " 个文件");
    }
    
    /**
     * 从路径中提取文件名
     */
    private static String extractFileName(String path) {
        // A forward slash takes precedence: "a\\b/c" yields "c", and backslashes are checked only
        // when no forward slash exists.
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash != -1) {
            return path.substring(lastSlash + 1);
        }
        
        // Handles archives built on Windows that use backslash separators, for example
        // "dir\\m.onnx" gives "m.onnx".
        lastSlash = path.lastIndexOf('\\');
        if (lastSlash != -1) {
            return path.substring(lastSlash + 1);
        }
        
        return path;
    }
    
    /**
     * 删除模型
     */
    public static boolean deleteModel(ModelInfo model) {
        try {
            // Refuses directories outside the models root, including the root itself when the name
            // is empty.
            if (!isInsideModelsDir(model.localDir)) {
                Log.e(TAG, "模型目录无效: " + model.localDir.getAbsolutePath());
                return false;
            }
            // Deleting a model that was never downloaded counts as success.
            if (model.localDir.exists()) {
                return deleteRecursive(model.localDir);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "删除模型失败", e);
            return false;
        }
    }
    
    /**
     * 检查目录是否位于本地模型目录之下
     */
    private static boolean isInsideModelsDir(File dir) {
        try {
            // Appending the separator makes the check need a child path: the root itself, or a
            // sibling such as "Images2", does not start with "Images/" and returns false.
            String base = new File(LOCAL_AI_DIR).getCanonicalPath() + File.separator;
            return dir.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * 递归删除目录
     */
    private static boolean deleteRecursive(File dir) {
        // Children are deleted depth-first so each directory is empty before its own delete, which
        // File.delete requires.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Stops at the first failure and returns false, which may leave part of the
                    // tree already removed.
                    if (!deleteRecursive(child)) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }
    
    /**
     * 下载监听器接口
     */
    public interface DownloadListener {
        /**
         * Called repeatedly from the download thread with progress text, including when checks
         * fail before any network access.
         */
        void onLog(String message);
        /**
         * Percent from 0 to 100, sent only when the server reports a content length.
         */
        void onProgress(int progress);
        /**
         * Sent at most once, after extraction and a passing completeness check; it and onError are
         * the two terminal outcomes.
         */
        void onSuccess();
        void onError(String error);
    }
}
