/*
 * Manages noise-reduction models on local storage: reads a model list from a remote JSON config,
 * marks which models already have files under a fixed audio directory, downloads and unpacks a
 * model archive, and deletes model folders. getAvailableModels fetches the config, decrypting it
 * when possible, and falls back to getLocalModels, which scans known folders, whenever the fetch
 * yields nothing. downloadModel runs on its own thread. It checks that the target folder lies
 * under the base directory, resolves links matched by isLanzouCloudLink through parseLanzouUrl,
 * streams the archive to a zip beside the folder, extracts it and verifies it with
 * checkModelComplete. ModelInfo carries both the config text and the status flags these steps read
 * and set.
 */
package com.welnotra.atool.AI.NoiseReduction;

import android.content.Context;
import android.util.Log;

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

public class AiAudioModelManager {
    private static final String TAG = "AiAudioModelManager";
    private static final String CONFIG_URL = "http://models.example/apimodel/ai/NoiseReduction.json";
    /**
     * Root for every model folder; isInsideModelsDir measures download and delete targets against
     * it.
     */
    private static final String LOCAL_AI_AUDIO_DIR = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Audio";

    /**
     * One config entry plus status flags; the constructor fills only the text fields and localDir,
     * leaving the flags at their defaults for callers to set.
     */
    public static class ModelInfo {
        public String name;
        public String description;
        public String usecase;
        public String pros;
        public String size;
        public String cons;
        public String download;
        public boolean isDownloaded = false;
        public boolean isComplete = false;
        public boolean isDownloading = false;
        public int downloadProgress = 0;
        public File localDir;

        /**
         * Missing keys become empty strings through optString rather than throwing.
         */
        public ModelInfo(JSONObject json) {
            this.name = json.optString("name");
            this.description = json.optString("description");
            this.usecase = json.optString("usecase");
            this.pros = json.optString("pros");
            this.size = json.optString("size");
            this.cons = json.optString("cons");
            this.download = json.optString("download");

            // 确定本地目录
            if ("DTLN".equals(this.name)) {
                this.localDir = new File(LOCAL_AI_AUDIO_DIR, "DTLN");
            } else if ("Mossformer2".equals(this.name)) {
                this.localDir = new File(LOCAL_AI_AUDIO_DIR, "mossformer2");
            } else {
                this.localDir = new File(LOCAL_AI_AUDIO_DIR, this.name);
            }
        }

        // 检查模型文件完整性
        public boolean checkModelComplete() {
            // Requires localDir to be set; a missing folder is never complete.
            if (!localDir.exists()) return false;

            // DTLN counts as complete only when both model files exist and are non-empty.
            if ("DTLN".equals(name)) {
                // DTLN需要两个模型文件
                File model1 = new File(localDir, "DTLN_model_1.onnx");
                File model2 = new File(localDir, "DTLN_model_2.onnx");
                return model1.exists() && model1.length() > 0 && model2.exists() && model2.length() > 0;
            } else if ("Mossformer2".equals(name)) {
                // Mossformer2需要一个模型文件
                File model = new File(localDir, "Mossformer2.onnx");
                return model.exists() && model.length() > 0;
            } else {
                // 检查是否有任何.onnx文件
                File[] files = localDir.listFiles((dir, filename) -> filename.endsWith(".onnx"));
                return files != null && files.length > 0;
            }
        }
    }

    /**
     * downloadModel calls these from its worker thread, not the caller's; onProgress receives
     * percentages only when the server reports a length.
     */
    public interface DownloadListener {
        void onSuccess();
        void onError(String error);
        void onLog(String msg);
        void onProgress(int progress);
    }

    /**
     * 获取密钥
     */
    private static String getDecryptionPassword(Context ctx) {
        // The package name is passed to decryptDigitsToString as the password; a null context
        // yields an empty string.
        if (ctx == null) return "";
        return ctx.getPackageName();
    }

    /**
     * 获取可用的音频模型列表
     */
    public static List<ModelInfo> getAvailableModels(Context context) {
        List<ModelInfo> list = new ArrayList<>();

        // 首先尝试从在线获取
        List<ModelInfo> onlineModels = fetchOnlineModelInfo(context);

        // 如果在线获取失败，使用本地配置
        if (onlineModels.isEmpty()) {
            Log.w(TAG, "未获取到在线模型配置");
            return getLocalModels();
        }

        // 检查每个模型是否已下载
        for (ModelInfo model : onlineModels) {
            // isDownloaded only means the folder exists, while isComplete also requires the
            // expected .onnx files, so a partly extracted folder is downloaded but not complete.
            model.isDownloaded = model.localDir.exists();
            model.isComplete = model.checkModelComplete();
            list.add(model);
        }

        return list;
    }

    /**
     * 从在线获取模型配置
     */
    private static List<ModelInfo> fetchOnlineModelInfo(Context context) {
        List<ModelInfo> list = new ArrayList<>();
        HttpURLConnection conn = null;

        try {
            URL url = new URL(CONFIG_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Connect and read each give up after 15 seconds, and the exception is caught below.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoInput(true);
            conn.connect();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are concatenated without separators before decryption.
                    response.append(line);
                }
                reader.close();

                String encryptedContent = response.toString().trim();

                // 解密
                String jsonContent = encryptedContent;
                try {
                    String pwd = getDecryptionPassword(context);
                    // If decryption throws, the raw body is parsed unchanged, so a plain JSON
                    // array is also accepted.
                    jsonContent = Encryption.decryptDigitsToString(encryptedContent, pwd);
                } catch (Exception ignored) {
                    // 解密失败，使用原内容
                }

                JSONArray jsonArray = new JSONArray(jsonContent);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // An element that is not an object throws here and ends the loop; entries
                    // already added are still returned.
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    ModelInfo info = new ModelInfo(jsonObj);
                    list.add(info);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取音频模型列表失败: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }

        return list;
    }

    /**
     * 获取本地模型（作为后备方案）
     */
    public static List<ModelInfo> getLocalModels() {
        // Only the DTLN and mossformer2 folders are recognised; other folders are ignored even if
        // they hold .onnx files.
        List<ModelInfo> list = new ArrayList<>();

        File localAiDir = new File(LOCAL_AI_AUDIO_DIR);
        if (!localAiDir.exists()) {
            return list;
        }

        // 检查DTLN模型
        File dtlnDir = new File(localAiDir, "DTLN");
        if (dtlnDir.exists() && dtlnDir.isDirectory()) {
            File model1 = new File(dtlnDir, "DTLN_model_1.onnx");
            File model2 = new File(dtlnDir, "DTLN_model_2.onnx");
            // Same check as checkModelComplete for DTLN, so listed local models start as complete.
            if (model1.exists() && model1.length() > 0 && model2.exists() && model2.length() > 0) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("name", "DTLN");
                    json.put("description", "轻量级实时语音降噪模型");
                    json.put("usecase", "本地已下载的DTLN模型");
                    json.put("pros", "本地可用");
                    json.put("cons", "需要联网更新");
                    json.put("size", "未知");
                    // An empty download link means downloadModel would stop with its empty-link
                    // error for these entries.
                    json.put("download", "");

                    ModelInfo info = new ModelInfo(json);
                    info.isDownloaded = true;
                    info.isComplete = true;
                    info.localDir = dtlnDir;
                    list.add(info);
                } catch (Exception e) {
                    Log.e(TAG, "创建DTLN模型信息失败", e);
                }
            }
        }

        // 检查Mossformer2模型
        File mossformer2Dir = new File(localAiDir, "mossformer2");
        if (mossformer2Dir.exists() && mossformer2Dir.isDirectory()) {
            File model = new File(mossformer2Dir, "Mossformer2.onnx");
            if (model.exists() && model.length() > 0) {
                try {
                    JSONObject json = new JSONObject();
                    // This name is not exactly Mossformer2, so the constructor maps it to a folder
                    // named after it, and checkModelComplete uses the generic .onnx branch for it.
                    json.put("name", "Mossformer2变种");
                    json.put("description", "基于MossFormer2架构的语音降噪模型");
                    json.put("usecase", "本地已下载的Mossformer2变种模型");
                    json.put("pros", "本地可用");
                    json.put("cons", "需要联网更新");
                    json.put("size", "未知");
                    json.put("download", "");

                    ModelInfo info = new ModelInfo(json);
                    info.isDownloaded = true;
                    info.isComplete = true;
                    // Points the entry back at the folder actually scanned, overriding the folder
                    // the constructor derived from the name.
                    info.localDir = mossformer2Dir;
                    list.add(info);
                } catch (Exception e) {
                    Log.e(TAG, "创建Mossformer2模型信息失败", e);
                }
            }
        }

        return list;
    }

    /**
     * 下载模型
     */
    public static void downloadModel(Context context, ModelInfo model, DownloadListener listener) {
        // Returns at once; every outcome is reported only through the listener.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                listener.onLog("开始下载音频模型: " + model.name);

                // A name such as ../x canonicalises outside the base directory and is refused
                // before any folder is created.
                if (!isInsideModelsDir(model.localDir)) {
                    listener.onError("模型目录无效");
                    return;
                }

                // 创建目标目录
                if (!model.localDir.exists()) {
                    model.localDir.mkdirs();
                }

                String downloadUrl = model.download;
                // Covers entries whose config lacks a download key, which optString turned into an
                // empty string.
                if (downloadUrl == null || downloadUrl.isEmpty()) {
                    listener.onError("下载链接为空");
                    return;
                }

                // 检查是否是蓝奏云链接
                boolean isLanzou = isLanzouCloudLink(downloadUrl);
                if (isLanzou) {
                    // Blocks this worker for up to 30 seconds while the link is resolved, with an
                    // empty password.
                    String parsedUrl = parseLanzouUrl(downloadUrl, "", listener);
                    // A null result means the marker never arrived before the timeout.
                    if (parsedUrl == null || !parsedUrl.startsWith("http")) {
                        listener.onError("NoiseReduction_1");
                        return;
                    }
                    downloadUrl = parsedUrl;
                }

                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Downloads get 30-second limits, twice those of the config fetch.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
                conn.connect();

                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    listener.onError("服务器错误: " + responseCode);
                    return;
                }

                // Returns -1 when the server sends no length, in which case no progress is
                // reported.
                int fileSize = conn.getContentLength();
                InputStream in = conn.getInputStream();
                // The zip sits beside the model folder, for example Audio/DTLN.zip for Audio/DTLN,
                // so it never lands in the folder that gets extracted and checked.
                File tempZip = new File(model.localDir.getParentFile(), model.localDir.getName() + ".zip");
                FileOutputStream out = new FileOutputStream(tempZip);

                byte[] buffer = new byte[8192];
                int bytesRead;
                int totalBytes = 0;

                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;

                    if (fileSize > 0) {
                        // Computed in double before the cast, for example 500000 of 2000000 bytes
                        // gives 25.
                        int progress = (int) ((totalBytes * 100.0) / fileSize);
                        listener.onProgress(progress);
                    }
                }

                out.close();
                in.close();

                listener.onLog("下载完成，开始解压");

                // 解压zip文件
                unzipModel(tempZip, model.localDir);
                tempZip.delete();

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
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private static boolean isInsideModelsDir(File dir) {
        try {
            // The trailing separator makes the base folder itself fail the test and keeps a
            // sibling such as Audio2 from matching the Audio prefix.
            String base = new File(LOCAL_AI_AUDIO_DIR).getCanonicalPath() + File.separator;
            return dir != null && dir.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isLanzouCloudLink(String url) {
        return url != null && (url.contains("lanzou") || url.contains("lanzoux") || url.contains("lanzouf"));
    }

    private static String parseLanzouUrl(String lanzouUrl, String password, DownloadListener listener) {
        // The one-element array lets the callback hand the address back to this method; the latch
        // releases when it is set.
        final String[] result = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        LanzouyunDownload lz = new LanzouyunDownload(new LanzouyunDownload.LogCallback() {
            @Override
            public void onLog(String msg) {
                // Takes the text after the marker as the resolved address; log lines without the
                // marker are ignored.
                if (msg.contains("下载地址:")) {
                    String[] parts = msg.split("下载地址:");
                    if (parts.length > 1) {
                        result[0] = parts[1].trim();
                        latch.countDown();
                    }
                }
            }
        });
        lz.parse(lanzouUrl, password);
        try {
            // The wait result is not checked; on timeout result[0] stays null.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the worker thread can still observe it.
            Thread.currentThread().interrupt();
        } finally {
            // Releases the parser whether the address arrived, timed out or the wait was
            // interrupted.
            lz.release();
        }
        return result[0];
    }

    private static void unzipModel(File zipFile, File targetDir) throws Exception {
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        // The separator suffix keeps an entry that resolves to a sibling folder sharing the prefix
        // from passing the check below.
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entry;

        while ((entry = zis.getNextEntry()) != null) {
            File newFile = new File(targetDir, entry.getName());
            // 跳过指向目标目录之外的条目
            if (!newFile.getCanonicalPath().startsWith(targetPath)) {
                zis.closeEntry();
                continue;
            }
            if (entry.isDirectory()) {
                newFile.mkdirs();
            } else {
                File parent = newFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(newFile);
                byte[] buffer = new byte[8192];
                int len;
                // Reads stop at the end of the current entry, and getNextEntry then moves to the
                // next one.
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
            }
            zis.closeEntry();
        }
        zis.close();
    }

    /**
     * 删除模型
     */
    public static boolean deleteModel(ModelInfo model) {
        try {
            if (!isInsideModelsDir(model.localDir)) {
                Log.e(TAG, "删除音频模型失败: 模型目录无效");
                return false;
            }
            if (model.localDir.exists()) {
                return deleteRecursive(model.localDir);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "删除音频模型失败", e);
            return false;
        }
    }

    /**
     * Children go first because a directory can only be deleted once empty; the first failure
     * stops the walk and returns false, leaving the remaining files in place.
     */
    private static boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!deleteRecursive(child)) return false;
                }
            }
        }
        return file.delete();
    }
}
