/*
 * Manages super-resolution model files. It builds a model list from a remote JSON catalogue,
 * downloads and unpacks a chosen model into its own folder under LOCAL_AI_DIR, and deletes it
 * again. getAvailableModels fetches the catalogue, decrypting it with the package name or reading
 * it as plain JSON, and marks each entry's local state; if nothing comes back, it lists the model
 * folders already on disk instead. downloadModel works on its own thread, optionally resolving the
 * link through parseLanzouUrl, then streams a zip into the model folder, extracts it and reports
 * through DownloadListener. A model counts as complete only when its folder holds non-empty
 * name.bin and name.param files.
 */
package com.welnotra.atool.AI.SuperResolution;

import android.content.Context;
import android.util.Log;

import com.welnotra.atool.Utils.Encryption;
import com.welnotra.atool.Utils.LanzouyunDownload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

public class AiModelManager {
    private static final String TAG = "AiModelManager";
    
    // 服务器配置
    private static final String MODEL_BASE_URL = "http://models.example/apimodel/ai/";
    private static final String CONFIG_URL = MODEL_BASE_URL + "SuperResolution.json";
    private static final String LOCAL_AI_DIR = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/VideoImages";
    /**
     * Returns the app's package name as the catalogue key. With no context it returns an empty
     * string, which fetchOnlineModelInfo rejects before decrypting, so the response is then read
     * as plain JSON.
     */
    private static String getDecryptionPassword(Context context) {
        if (context == null) {
            Log.e(TAG, "Context is null, cannot get package name");
            return "";
        }
        return context.getPackageName();
    }

    // 模型信息类
    public static class ModelInfo {
        /**
         * The catalogue fields are copied with optString, so a missing key becomes an empty string
         * rather than null.
         */
        public String name;
        public String description;
        public String usecase;
        public String pros;
        public String cons;
        public String size;
        public String download;
        /**
         * When built from JSON this is LOCAL_AI_DIR/name; getLocalModels replaces it with the
         * folder actually found.
         */
        public File localDir;
        /**
         * These flags and the progress start false or 0 and are set only by getAvailableModels and
         * getLocalModels here; downloadModel reports progress through the listener rather than
         * through these fields.
         */
        public boolean isDownloaded = false;
        public boolean isComplete = false;
        public boolean isDownloading = false;
        public int downloadProgress = 0;
        
        public ModelInfo(JSONObject obj) {
            this.name = obj.optString("name");
            this.description = obj.optString("description");
            this.usecase = obj.optString("usecase");
            this.pros = obj.optString("pros");
            this.size = obj.optString("size");
            this.cons = obj.optString("cons");
            this.download = obj.optString("download");
            this.localDir = new File(LOCAL_AI_DIR, name);
            
            // 调试日志：确保下载链接被正确解析
            Log.d(TAG, "创建模型信息: " + name + ", 下载链接: " + download);
        }
        
        /**
         * File names are derived from name, so files unpacked under a different base name count as
         * missing, and so do zero-length files.
         */
        public boolean checkModelComplete() {
            if (!localDir.exists()) {
                Log.d(TAG, "模型目录不存在: " + localDir.getAbsolutePath());
                return false;
            }
            
            // 检查bin和param文件
            File binFile = new File(localDir, name + ".bin");
            File paramFile = new File(localDir, name + ".param");
            
            boolean binExists = binFile.exists() && binFile.length() > 0;
            boolean paramExists = paramFile.exists() && paramFile.length() > 0;
            
            Log.d(TAG, "检查模型文件 - bin: " + binExists + " (" + (binExists ? binFile.length() : 0) + " bytes), param: " + paramExists + " (" + (paramExists ? paramFile.length() : 0) + " bytes)");
            
            return binExists && paramExists;
        }
        
        public String getModelPath() {
            return localDir.getAbsolutePath();
        }
    }
    
    // 获取可用模型列表
    public static List<ModelInfo> getAvailableModels(Context context) {
        List<ModelInfo> models = new ArrayList<>();
        
        // 首先尝试从服务器获取
        List<ModelInfo> onlineModels = fetchOnlineModelInfo(context);
        // An empty list means the fetch failed or the catalogue had no entries; either way the
        // on-disk folders are listed instead, so installed models still show without a network.
        if (!onlineModels.isEmpty()) {
            // 检查每个在线模型的本地状态
            for (ModelInfo m : onlineModels) {
                // 在下载信息中标记本地状态
                m.isDownloaded = m.localDir.exists();
                m.isComplete = m.checkModelComplete();
                m.isDownloading = false; // 初始状态不在下载中
                m.downloadProgress = 0;  // 初始进度为0
                models.add(m);
                
                Log.d(TAG, "模型状态: " + m.name + " - 已下载: " + m.isDownloaded + ", 完整: " + m.isComplete);
            }
            Log.d(TAG, "从网络获取到 " + models.size() + " 个模型");
        } else {
            // 使用本地路径
            models = getLocalModels();
            Log.d(TAG, "使用本地模型，数量: " + models.size());
        }
        
        return models;
    }
    
    // 从服务器获取模型信息
    private static List<ModelInfo> fetchOnlineModelInfo(Context context) {
        List<ModelInfo> models = new ArrayList<>();
        HttpURLConnection conn = null;
        try {
            Log.d(TAG, "尝试连接: " + CONFIG_URL);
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
                InputStream inputStream = conn.getInputStream();
                // Lines are concatenated without newline characters, and the whole body is then
                // trimmed and handled as one string.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                Log.d(TAG, "收到响应数据，长度: " + response.length());
                
                // 尝试解密和解析JSON
                String jsonData = response.toString().trim();
                String finalJson;
                
                // Decryption is tried first. Any exception from it, including the missing-key case
                // below, falls back to treating the body as plain JSON, so an unencrypted
                // catalogue also loads.
                try {
                    // 首先尝试解密
                    String decryptionKey = getDecryptionPassword(context);
                    Log.d(TAG, "使用解密密码(包名)");
                    if (decryptionKey == null || decryptionKey.isEmpty()) {
                        throw new Exception("无法获取有效的解密密码（包名）");
                    }
                    String decryptedJson = Encryption.decryptDigitsToString(jsonData, decryptionKey);
                    finalJson = decryptedJson;
                    Log.d(TAG, "解密成功，JSON内容长度: " + finalJson.length());
                } catch (Exception e) {
                    Log.e(TAG, "解密过程失败: " + e.getMessage(), e);
                    Log.d(TAG, "解密失败，尝试将原始内容作为明文JSON解析");
                    finalJson = jsonData;
                }
                
                // The catalogue must be a top-level JSON array of model objects. A parse error
                // jumps to the outer catch, which logs it and returns the models added so far,
                // normally none.
                JSONArray jsonArray = new JSONArray(finalJson);
                
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject modelObj = jsonArray.getJSONObject(i);
                    ModelInfo model = new ModelInfo(modelObj);
                    models.add(model);
                }
                
                Log.d(TAG, "成功解析 " + models.size() + " 个模型");
            } else {
                Log.e(TAG, "服务器返回错误: " + responseCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取模型列表失败: " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return models;
    }
    
    // 从本地路径获取模型
    private static List<ModelInfo> getLocalModels() {
        List<ModelInfo> models = new ArrayList<>();
        File baseDir = new File(LOCAL_AI_DIR);
        Log.d(TAG, "检查本地模型目录: " + baseDir.getAbsolutePath());
        
        if (!baseDir.exists()) {
            Log.d(TAG, "本地模型目录不存在");
            return models;
        }
        
        // Only subdirectories are taken, and loose files in the base folder are ignored; listFiles
        // returns null when the folder cannot be read.
        File[] modelDirs = baseDir.listFiles(File::isDirectory);
        if (modelDirs == null) {
            Log.d(TAG, "无法读取模型目录内容");
            return models;
        }
        
        Log.d(TAG, "找到 " + modelDirs.length + " 个模型目录");
        
        for (File modelDir : modelDirs) {
            try {
                // 创建本地模型信息
                ModelInfo model = new ModelInfo(new JSONObject());
                model.name = modelDir.getName();
                model.description = "本地模型 - " + modelDir.getName();
                model.usecase = "已下载的AI模型";
                model.pros = "本地可用";
                model.cons = "需要联网更新";
                model.size = "未知";
                // An empty link makes downloadModel stop with an error, so entries found only on
                // disk cannot be downloaded again from here.
                model.download = "";
                model.localDir = modelDir;
                model.isDownloaded = true;
                // 检查模型完整性
                model.isComplete = model.checkModelComplete();
                model.isDownloading = false; // 初始状态不在下载中
                model.downloadProgress = 0;  // 初始进度为0
                
                models.add(model);
                Log.d(TAG, "添加本地模型: " + model.name + " (完整: " + model.isComplete + ")");
            } catch (Exception e) {
                Log.e(TAG, "处理本地模型失败", e);
            }
        }
        
        return models;
    }
    
    // 下载模型
    public static void downloadModel(Context context, ModelInfo model, DownloadListener listener) {
        // All of the work, and so every listener callback, runs on this new thread rather than on
        // the caller's thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                listener.onLog("开始下载: " + model.name);
                listener.onLog("模型保存路径: " + model.localDir.getAbsolutePath());
                
                // 创建模型目录
                if (!model.localDir.exists()) {
                    boolean created = model.localDir.mkdirs();
                    listener.onLog("创建模型目录: " + (created ? "成功" : "失败"));
                } else {
                    listener.onLog("模型目录已存在");
                }
                
                // 检查是否为蓝奏云链接
                String downloadUrl = model.download;
                if (downloadUrl == null || downloadUrl.isEmpty()) {
                    listener.onError("下载链接为空");
                    return;
                }
                
                boolean isLanzou = isLanzouCloudLink(downloadUrl);
                
                // 如果检测到蓝奏云链接，需要解析真实下载链接
                if (isLanzou) {
                    listener.onLog("welnotra_SuperResolution_1");
                    // 使用同步方式解析蓝奏云链接
                    String decodedUrl = parseLanzouUrl(downloadUrl, "", listener);
                    // The resolved address is accepted only if it is non-null and starts with
                    // http; parseLanzouUrl returns null after a timeout or an interruption if no
                    // address was captured.
                    if (decodedUrl == null || !decodedUrl.startsWith("http")) {
                        listener.onError("welnotra_SuperResolution_3");
                        return;
                    }
                    downloadUrl = decodedUrl;
                    listener.onLog("welnotra_SuperResolution_2");
                }
                
                listener.onLog("连接: " + downloadUrl);
                
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
                conn.connect();
                
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    listener.onError("服务器错误: " + responseCode);
                    return;
                }
                
                // getContentLength gives -1 when the server sends no length, and progress is then
                // never reported.
                int fileSize = conn.getContentLength();
                listener.onLog("文件大小: " + fileSize + " bytes");
                
                // 下载文件
                InputStream inputStream = conn.getInputStream();
                // The archive is written inside the model folder as name.zip, extracted beside
                // itself and deleted afterwards.
                File tempFile = new File(model.localDir, model.name + ".zip");
                FileOutputStream outputStream = new FileOutputStream(tempFile);
                
                byte[] buffer = new byte[8192];
                int bytesRead;
                int totalBytesRead = 0;
                
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    
                    if (fileSize > 0) {
                        // The calculation is done in double, so totalBytesRead * 100 cannot
                        // overflow an int. For example, 4096 of 8192 bytes gives 50.
                        int progress = (int) ((totalBytesRead * 100.0) / fileSize);
                        listener.onProgress(progress);
                    }
                }
                
                outputStream.close();
                inputStream.close();
                
                listener.onLog("下载完成，开始解压");
                
                // 解压文件
                unzipModel(tempFile, model.localDir);
                
                // 删除临时zip文件
                tempFile.delete();
                
                // 验证模型完整性
                if (model.checkModelComplete()) {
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
    
    private static boolean isLanzouCloudLink(String url) {
        // This is a plain substring match on the URL text.
        return url != null && (url.contains("lanzou") || url.contains("lanzoux") || url.contains("lanzouf") || url.contains("lanzouu"));
    }
    
    private static String parseLanzouUrl(String lanzouUrl, String pwd, DownloadListener listener) {
        // 使用CountDownLatch来同步获取结果
        final String[] result = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        
        LanzouyunDownload downloader = new LanzouyunDownload(new LanzouyunDownload.LogCallback() {
            @Override
            public void onLog(String message) {
                // 将技术日志替换为weixiao_前缀
                listener.onLog("welnotra_SuperResolution_4");
                // The address is the trimmed text after the first 下载地址: marker seen in a log
                // message. For example, "下载地址: abc" yields "abc", and the latch is released then.
                if (message.contains("下载地址:")) {
                    String[] parts = message.split("下载地址:");
                    if (parts.length > 1) {
                        result[0] = parts[1].trim();
                        latch.countDown();
                    }
                }
            }
        });
        
        downloader.parse(lanzouUrl, pwd);
        
        // 等待结果，最多等待30秒
        try {
            // Waits up to 30 seconds. On a timeout or an interruption the method returns whatever
            // result[0] holds, normally null.
            boolean completed = latch.await(30, TimeUnit.SECONDS);
            if (!completed) {
                // 超时错误也替换为weixiao_前缀
                listener.onLog("welnotra_SuperResolution_5");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so code later on this download
            // thread can still see it.
            Thread.currentThread().interrupt();
            // 中断错误也替换为weixiao_前缀
            listener.onLog("welnotra_SuperResolution_6");
        } finally {
            // The helper is released on every path, including after a timeout.
            downloader.release();
        }
        
        return result[0];
    }
    
    private static void unzipModel(File zipFile, File targetDir) throws Exception {
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        
        // Canonical paths resolve .. segments and links, so the prefix test below compares real
        // locations.
        String targetPath = targetDir.getCanonicalPath();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entry;
        
        while ((entry = zis.getNextEntry()) != null) {
            String entryName = entry.getName();
            // 移除第一级目录
            if (entryName.contains("/")) {
                entryName = entryName.substring(entryName.indexOf("/") + 1);
            }
            
            File newFile = new File(targetDir, entryName);
            
            // 跳过会写到目标目录之外的条目
            String newPath = newFile.getCanonicalPath();
            // Entries that resolve outside targetDir are skipped. Appending the separator stops a
            // sibling such as modelAB from matching the prefix of modelA.
            if (!newPath.equals(targetPath) && !newPath.startsWith(targetPath + File.separator)) {
                zis.closeEntry();
                continue;
            }
            
            if (entry.isDirectory()) {
                newFile.mkdirs();
            } else {
                // 确保父目录存在
                newFile.getParentFile().mkdirs();
                
                FileOutputStream fos = new FileOutputStream(newFile);
                byte[] buffer = new byte[8192];
                int len;
                // read returns -1 at the end of the current entry, which ends this copy loop.
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
            }
            
            zis.closeEntry();
        }
        
        zis.close();
    }
    
    // 删除模型
    public static boolean deleteModel(ModelInfo model) {
        try {
            // A model whose folder is already gone counts as deleted.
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
     * Works depth-first: children are removed before their folder, because File.delete fails on a
     * non-empty directory. The first failure stops the walk and returns false, leaving the
     * remaining files in place.
     */
    private static boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!deleteRecursive(f)) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }
    
    // 下载监听器
    public interface DownloadListener {
        /**
         * Callbacks arrive on the download thread. onError ends a download, onSuccess follows a
         * passing completeness check, and onProgress carries 0 to 100 only when the content length
         * is known.
         */
        void onProgress(int progress);
        void onLog(String message);
        void onSuccess();
        void onError(String error);
    }
}
