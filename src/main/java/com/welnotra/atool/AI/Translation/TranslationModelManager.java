/*
 * Lists, downloads, unpacks and deletes local translation model files and the native library set
 * they run with. getAvailableModels asks fetchOnlineModelInfo for the remote list and marks each
 * entry's on-disk state. When that list is empty it falls back to getLocalModels, which scans the
 * disk. downloadModel works on its own thread: parseAllUrls resolves each download link into
 * parsedUrls, then downloadSingleFile or downloadAndMergeFiles fetches the zip data, unzipModel
 * extracts it and checkComplete decides success. Listener callbacks run on worker threads, and
 * parsedUrls must be filled before either download method runs.
 */
package com.welnotra.atool.AI.Translation;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welnotra.atool.Utils.Divider;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranslationModelManager {
    private static final String TAG = "TranslationModelManager";
    /**
     * Names used only by the offline scan in getLocalModels; each name is looked up as
     * BASE_MODEL_DIR/name/name.gguf.
     */
    private static final String[] SUPPORTED_MODELS = {
            "HY-MT1.5-1.8B-Q4_K_M"
    };
    /**
     * Source of the model list read by fetchOnlineModelInfo; the response body may be plain JSON
     * or text encrypted with the package name.
     */
    public static final String CONFIG_URL = "http://models.atool.example/apimodel/ai/Translation.json"; // 在线配置
    /**
     * Resolved against the parent of the app's files directory, so the library folder sits beside
     * the files directory inside the app's data area.
     */
    public static final String ENV_BASE_DIR_NAME = "Llama/lib";
    /**
     * Broadcast by downloadModel only when the finished entry passes checkComplete.
     */
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.welnotra.atool.ACTION_DOWNLOAD_COMPLETE";
    public static final String BASE_MODEL_DIR = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Other/";
    public static final String TYPE_MODEL = "model";
    public static final String TYPE_ENV = "env";
    /**
     * Attempts to resolve one link; with a 2-second pause between attempts, one link can wait
     * through up to 19 pauses on top of each 30-second parse wait.
     */
    public static final int MAX_RETRY_COUNT = 20;
    /**
     * Attempts per whole file or per chunk before the listener gets an error.
     */
    public static final int MAX_DOWNLOAD_RETRY = 3;
    /**
     * One downloadable item, either a .gguf model or the native library environment, built from
     * one JSON object of the remote list.
     */
    public static class ModelInfo {
        public String name;
        public String description;
        public String usecase;
        public String pros;
        public String size;
        public String cons;
        /**
         * Raw links from the config; parsedUrls later holds their resolved forms in the same
         * order, so index i in both lists refers to chunk i.
         */
        public List<String> download = new ArrayList<>();
        public File localFile;
        public String type;
        /**
         * Set by getAvailableModels and getLocalModels when the list is built; nothing here
         * refreshes the two flags after a download or a delete.
         */
        public boolean isDownloaded = false;
        public boolean isComplete = false;
        public List<String> parsedUrls = new ArrayList<>();

        public ModelInfo(JSONObject obj) {
            this.name = obj.optString("name");
            this.description = obj.optString("description");
            this.usecase = obj.optString("usecase");
            this.pros = obj.optString("pros");
            this.size = obj.optString("size");
            this.cons = obj.optString("cons");
            // Any name containing the word 环境 is classed as an environment; every other name,
            // including an empty one, is a model.
            if (name.contains("环境") || name.startsWith("Llama翻译环境")) {
                this.type = TYPE_ENV;
            } else {
                this.type = TYPE_MODEL;
            }
            // A missing or malformed "download" array is only logged, and the entry is still built
            // with whatever links were read before the failure.
            try {
                JSONArray arr = obj.getJSONArray("download");
                for (int i = 0; i < arr.length(); i++) {
                    download.add(arr.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TYPE_MODEL.equals(type)) {
                // For the name HY-MT1.5-1.8B-Q4_K_M this gives
                // BASE_MODEL_DIR/HY-MT1.5-1.8B-Q4_K_M/HY-MT1.5-1.8B-Q4_K_M.gguf.
                this.localFile = new File(BASE_MODEL_DIR + name + "/", name + ".gguf");
            } else {
                this.localFile = null;
            }
        }
        public String getModelFileName() {
            return TYPE_MODEL.equals(type) ? name + ".gguf" : null;
        }
        public File getModelDir() {
            // Returns null for environment entries, so callers must check the type before using
            // the result.
            return TYPE_MODEL.equals(type) ? localFile.getParentFile() : null;
        }
        public boolean checkEnvComplete(Context context) {
            if (!TYPE_ENV.equals(type)) return false;
            File libDir = getEnvLibDir(context);
            if (!libDir.exists()) return false;
            // All five libraries must exist with a non-zero length; any one missing or zero-byte
            // makes the environment incomplete. getLocalModels checks the same list separately.
            String[] soFiles = {"libggml.so", "libggml-base.so", "libggml-cpu.so", "libllama.so", "libweixiao_translation_llama.so"};
            for (String soFile : soFiles) {
                File soFileObj = new File(libDir, soFile);
                if (!soFileObj.exists() || soFileObj.length() == 0) return false;
            }
            return true;
        }
        public File getEnvLibDir(Context context) {
            return new File(context.getApplicationContext().getFilesDir().getParent(), ENV_BASE_DIR_NAME);
        }
        /**
         * Directory that the downloads write into and that unzipModel extracts into: the library
         * folder for environments, the model's own folder otherwise.
         */
        public File getTargetDir(Context context) {
            if (TYPE_ENV.equals(type)) {
                return getEnvLibDir(context);
            } else {
                return getModelDir();
            }
        }
        /**
         * A model counts as complete when its .gguf file exists and is non-empty; an environment
         * goes through checkEnvComplete.
         */
        public boolean checkComplete(Context context) {
            if (TYPE_ENV.equals(type)) {
                return checkEnvComplete(context);
            } else {
                if (localFile == null) return false;
                return localFile.exists() && localFile.length() > 0;
            }
        }
    }
    public interface DownloadListener {
        void onProgress(int progress);
        void onSuccess();
        void onError(String message);
    }
    /**
     * Remote list first, with flags computed from the disk; an empty remote result, whether from a
     * network error, a non-200 reply or unparseable text, switches to the local scan.
     */
    public static List<ModelInfo> getAvailableModels(Context context) {
        List<ModelInfo> result = fetchOnlineModelInfo(context);
        if (!result.isEmpty()) {
            for (ModelInfo info : result) {
                if (TYPE_MODEL.equals(info.type)) {
                    // isDownloaded only tests existence while isComplete also needs a non-zero
                    // length, so a zero-byte model file gives isDownloaded true and isComplete
                    // false.
                    info.isDownloaded = (info.localFile != null && info.localFile.exists());
                    info.isComplete = info.checkComplete(context);
                } else {
                    info.isDownloaded = info.checkEnvComplete(context);
                    info.isComplete = info.isDownloaded;
                }
            }
        } else {
            result = getLocalModels(context);
        }
        return result;
    }
    /**
     * Returns an empty list on any failure instead of throwing; getAvailableModels relies on that
     * emptiness to choose the local fallback.
     */
    public static List<ModelInfo> fetchOnlineModelInfo(Context context) {
        List<ModelInfo> result = new ArrayList<>();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(CONFIG_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoInput(true);
            conn.connect();
            // Any status other than 200 leaves the list empty.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line body is joined into one line, which
                // JSON parsing still accepts.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                String response = sb.toString().trim();
                String jsonString = response;
                try {
                    // Decryption is keyed with the package name. Any exception keeps the raw text,
                    // which lets one code path accept both encrypted and plain responses.
                    String password = getDecryptionPassword(context);
                    jsonString = Encryption.decryptDigitsToString(response, password);
                } catch (Exception e) {
                    // not encrypted: keep the raw response
                }
                jsonString = jsonString.trim();
                // A JSON object yields one entry and an array yields one entry per element; text
                // starting with anything else yields an empty list.
                if (jsonString.startsWith("{")) {
                    JSONObject obj = new JSONObject(jsonString);
                    ModelInfo info = new ModelInfo(obj);
                    result.add(info);
                } else if (jsonString.startsWith("[")) {
                    JSONArray arr = new JSONArray(jsonString);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        ModelInfo info = new ModelInfo(obj);
                        result.add(info);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "fetchOnlineModelInfo error", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        return result;
    }
    /**
     * Offline fallback that builds entries only for files already on disk, filling display text
     * locally because no config is available.
     */
    public static List<ModelInfo> getLocalModels(Context context) {
        List<ModelInfo> result = new ArrayList<>();
        for (String modelName : SUPPORTED_MODELS) {
            File modelDir = new File(BASE_MODEL_DIR + modelName);
            File modelFile = new File(modelDir, modelName + ".gguf");
            if (modelFile.exists() && modelFile.length() > 0) {
                try {
                    // The empty JSON object gives the constructor an empty name, so the name, path
                    // and type it derives are all overwritten right after.
                    ModelInfo info = new ModelInfo(new JSONObject());
                    info.name = modelName;
                    info.description = "本地" + modelName + "翻译模型";
                    info.usecase = "已下载的翻译模型";
                    info.pros = "本地可用";
                    info.cons = "需要联网更新";
                    info.size = formatFileSize(modelFile.length());
                    info.localFile = modelFile;
                    info.isDownloaded = true;
                    info.isComplete = true;
                    info.type = TYPE_MODEL;
                    result.add(info);
                } catch (Exception e) {
                }
            }
        }
        // Same directory that getEnvLibDir returns.
        File envDir = new File(context.getApplicationContext().getFilesDir().getParent(), ENV_BASE_DIR_NAME);
        if (envDir.exists()) {
            String[] soFiles = {"libggml.so", "libggml-base.so", "libggml-cpu.so", "libllama.so", "libweixiao_translation_llama.so"};
            boolean allExist = true;
            long totalSize = 0;
            for (String soFile : soFiles) {
                File soFileObj = new File(envDir, soFile);
                if (!soFileObj.exists() || soFileObj.length() == 0) {
                    allExist = false;
                    break;
                }
                // The reported size is the sum of the five libraries; for example, a total of
                // 3,145,728 bytes is shown as "3.0MB".
                totalSize += soFileObj.length();
            }
            if (allExist) {
                 try {
                    ModelInfo info = new ModelInfo(new JSONObject());
                    info.name = "Llama翻译环境";
                    info.description = "翻译模型运行所需动态库";
                    info.usecase = "AI翻译必需";
                    info.pros = "本地已下载";
                    info.cons = "";
                    info.size = formatFileSize(totalSize);
                    info.isDownloaded = true;
                    info.isComplete = true;
                    info.type = TYPE_ENV;
                    result.add(info);
                } catch (Exception e) {
                }
            }
        }
        return result;
    }
    /**
     * Returns at once; all work and every listener call happen on a new thread, so listeners must
     * hand UI updates back to the main thread themselves.
     */
    public static void downloadModel(Context context, ModelInfo modelInfo, DownloadListener listener) {
        new Thread(() -> {
            try {
                File targetDir = modelInfo.getTargetDir(context);
                if (!targetDir.exists()) targetDir.mkdirs();
                listener.onProgress(0);
                boolean parseSuccess = parseAllUrls(modelInfo, listener);
                if (!parseSuccess) {
                    listener.onError("解析链接失败");
                    return;
                }
                // Exactly one resolved link is treated as a complete zip. Any other count takes
                // the chunked path, which joins the pieces before extraction.
                if (modelInfo.parsedUrls.size() == 1) {
                    downloadSingleFile(context, modelInfo, modelInfo.parsedUrls.get(0), listener);
                } else {
                    downloadAndMergeFiles(context, modelInfo, listener);
                }
                // The download methods have already called onSuccess or onError; this second
                // completeness check only decides whether the broadcast goes out.
                if (modelInfo.checkComplete(context)) {
                    Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
                    context.sendBroadcast(intent);
                }
            } catch (Exception e) {
                listener.onError("下载失败");
            }
        }).start();
    }
    /**
     * Fills parsedUrls in link order and stops at the first link that cannot be resolved. Links
     * already resolved stay in the list, but the caller aborts on false.
     */
    public static boolean parseAllUrls(ModelInfo modelInfo, DownloadListener listener) {
        modelInfo.parsedUrls.clear();
        for (int i = 0; i < modelInfo.download.size(); i++) {
            String url = modelInfo.download.get(i);
            String realUrl = null;
            int retry = 0;
            // Progress during resolution is capped at 10; with 4 links the values are 0 and then
            // 25, 50 and 75, each capped to 10.
            listener.onProgress(Math.min(i * 100 / modelInfo.download.size(), 10));
            while (retry < MAX_RETRY_COUNT) {
                try {
                    // Links that don't match isLanzouCloudLink are used as they are, on the first
                    // attempt.
                    if (!isLanzouCloudLink(url)) {
                        realUrl = url;
                        break;
                    }
                    // The share password is always empty here.
                    realUrl = parseLanzouUrl(url, "", listener);
                    // A result is accepted only if it starts with "http"; null, a timeout or other
                    // text counts as a failed attempt.
                    if (realUrl != null && realUrl.startsWith("http")) break;
                } catch (Exception e) {}
                retry++;
                if (retry < MAX_RETRY_COUNT) {
                    // An interrupt during the pause stops retrying this link, which then fails the
                    // check below.
                    try { Thread.sleep(2000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                }
            }
            if (realUrl == null || !realUrl.startsWith("http")) {
                return false;
            }
            modelInfo.parsedUrls.add(realUrl);
        }
        return true;
    }
    /**
     * Downloads one zip to a temporary file, extracts it, and repeats the whole download when the
     * request, the stream or the completeness check fails, up to MAX_DOWNLOAD_RETRY times.
     */
    public static void downloadSingleFile(Context context, ModelInfo modelInfo, String url, DownloadListener listener) {
        HttpURLConnection conn = null;
        File targetDir = modelInfo.getTargetDir(context);
        int retry = 0;
        while (retry < MAX_DOWNLOAD_RETRY) {
            try {
                URL downloadUrl = new URL(url);
                conn = (HttpURLConnection) downloadUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // getContentLength returns -1 when the server sends no length; progress then
                    // stays silent until the final 100.
                    int fileSize = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    File tempFile = new File(targetDir, modelInfo.name + ".zip");
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    byte[] buffer = new byte[8192];
                    int totalRead = 0;
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                        totalRead += bytesRead;
                        if (fileSize > 0) {
                            // The range 10 to 100 maps the bytes read; for example, 52,428,800 of
                            // 209,715,200 bytes gives 10 + 22 = 32.
                            int progress = 10 + (int) (totalRead * 90.0 / fileSize);
                            listener.onProgress(progress);
                        }
                    }
                    fos.close();
                    is.close();
                    unzipModel(tempFile, targetDir);
                    tempFile.delete();
                    // A zip that extracts without producing the expected files counts as a failed
                    // attempt, and the next attempt downloads the whole file again.
                    if (modelInfo.checkComplete(context)) {
                        listener.onProgress(100);
                        listener.onSuccess();
                        return;
                    } else {
                        retry++;
                        if (retry >= MAX_DOWNLOAD_RETRY) {
                            listener.onError("文件不完整");
                            return;
                        }
                    }
                } else {
                    // A non-200 reply retries at once, without the 2-second pause used after an
                    // exception.
                    retry++;
                    if (retry >= MAX_DOWNLOAD_RETRY) {
                        listener.onError("服务器错误");
                        return;
                    }
                }
            } catch (Exception e) {
                retry++;
                if (retry >= MAX_DOWNLOAD_RETRY) {
                    listener.onError("下载失败");
                    return;
                }
                try { Thread.sleep(2000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            } finally {
                // Runs after every attempt, including the ones that return, so each connection is
                // closed before the next one opens.
                if (conn != null) conn.disconnect();
            }
        }
    }
    /**
     * Downloads every resolved link as a numbered chunk in parallel, joins the chunks in index
     * order into one zip, extracts it, then checks completeness.
     */
    public static void downloadAndMergeFiles(Context context, ModelInfo modelInfo, DownloadListener listener) {
        try {
            // At most three chunks download at a time; further tasks wait in the pool's queue.
            ExecutorService executor = Executors.newFixedThreadPool(3);
            List<Future<File>> futures = new ArrayList<>();
            List<File> downloadedFiles = Collections.synchronizedList(new ArrayList<>());
            File targetDir = modelInfo.getTargetDir(context);
            for (int i = 0; i < modelInfo.parsedUrls.size(); i++) {
                final int index = i;
                final String url = modelInfo.parsedUrls.get(i);
                Callable<File> task = () -> {
                    File tempFile = null;
                    int retry = 0;
                    while (retry < MAX_DOWNLOAD_RETRY) {
                        try {
                            URL downloadUrl = new URL(url);
                            HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
                            conn.setRequestMethod("GET");
                            conn.setConnectTimeout(30000);
                            conn.setReadTimeout(30000);
                            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
                            conn.connect();
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                // The name wx<index>.<name>.zip keeps the chunk index in the file
                                // name so that the later sort can read it back.
                                tempFile = new File(targetDir, String.format("wx%d.%s.zip", index, modelInfo.name));
                                try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(tempFile)) {
                                    byte[] buffer = new byte[8192];
                                    int len;
                                    while ((len = is.read(buffer)) != -1) {
                                        fos.write(buffer, 0, len);
                                    }
                                }
                                conn.disconnect();
                                // An empty chunk is deleted and retried without a pause.
                                if (tempFile.exists() && tempFile.length() > 0) {
                                    return tempFile;
                                } else {
                                    if (tempFile.exists()) tempFile.delete();
                                    retry++;
                                    continue;
                                }
                            } else {
                                conn.disconnect();
                                retry++;
                                continue;
                            }
                        } catch (Exception e) {}
                        // Reached only after an exception, because the other failure branches
                        // continue to the next attempt earlier.
                        retry++;
                        if (tempFile != null && tempFile.exists()) tempFile.delete();
                        if (retry < MAX_DOWNLOAD_RETRY) {
                            try { Thread.sleep(2000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw ie; }
                        } else {
                            throw new Exception("分块下载失败");
                        }
                    }
                    throw new Exception("分块下载失败");
                };
                futures.add(executor.submit(task));
            }
            // Waits on futures in submission order, so progress advances as each chunk in turn
            // finishes; with 4 chunks it reports 30, 50, 70 and 90.
            for (int i = 0; i < futures.size(); i++) {
                try {
                    File file = futures.get(i).get();
                    downloadedFiles.add(file);
                    int progress = 10 + (int) ((i + 1) * 80.0 / futures.size());
                    listener.onProgress(progress);
                } catch (Exception e) {
                    // The first failed chunk cancels the outstanding tasks and reports one error.
                    executor.shutdownNow();
                    listener.onError("分块下载失败");
                    return;
                }
            }
            executor.shutdown();
            listener.onProgress(95);
            File mergedFile = new File(targetDir, modelInfo.name + ".zip");
            // Sorts numerically by the digits after "wx" and before the first dot, so
            // "wx10.name.zip" comes after "wx9.name.zip", where a plain text sort would put it
            // first.
            Collections.sort(downloadedFiles, (a, b) -> {
                int numA = Integer.parseInt(a.getName().split("\\.")[0].substring(2));
                int numB = Integer.parseInt(b.getName().split("\\.")[0].substring(2));
                return Integer.compare(numA, numB);
            });
            // Divider.merge receives the chunks in index order and the target zip. The chunks are
            // deleted once it returns.
            Divider.merge(downloadedFiles, mergedFile);
            for (File chunk : downloadedFiles) {
                if (chunk.exists()) chunk.delete();
            }
            listener.onProgress(98);
            unzipModel(mergedFile, targetDir);
            mergedFile.delete();
            if (modelInfo.checkComplete(context)) {
                listener.onProgress(100);
                listener.onSuccess();
            } else {
                listener.onError("文件不完整");
            }
        } catch (Exception e) {
            listener.onError("下载失败");
        }
    }
    /**
     * Any URL containing "lanzou" matches, which already includes the three longer spellings
     * listed.
     */
    public static boolean isLanzouCloudLink(String url) {
        return url != null && 
               (url.contains("lanzou") || 
                url.contains("lanzoux") || 
                url.contains("lanzouf") || 
                url.contains("lanzouu"));
    }
    /**
     * Turns the asynchronous log output of LanzouyunDownload into a blocking call that returns the
     * resolved URL, or null after 30 seconds or on interrupt.
     */
    public static String parseLanzouUrl(String url, String password, DownloadListener listener) {
        // A one-element array lets the anonymous callback hand its result back to this method.
        final String[] result = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        LanzouyunDownload download = new LanzouyunDownload(new LanzouyunDownload.LogCallback() {
            @Override
            public void onLog(String line) {
                // The text after the 下载地址: marker in a log line, trimmed, becomes the result, and
                // the latch is released so the wait below can end.
                if (line.contains("下载地址:")) {
                    String[] parts = line.split("下载地址:");
                    if (parts.length > 1) {
                        result[0] = parts[1].trim();
                        latch.countDown();
                    }
                }
            }
        });
        download.parse(url, password);
        try {
            // The parser is released in the finally block whether the URL arrived, the wait timed
            // out or the thread was interrupted.
            boolean success = latch.await(30, TimeUnit.SECONDS);
            if (!success) {
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            download.release();
        }
        return result[0];
    }
    /**
     * Extracts every entry of the zip under targetDir, overwriting existing files with the same
     * name.
     */
    public static void unzipModel(File zipFile, File targetDir) throws Exception {
        if (!targetDir.exists()) targetDir.mkdirs();
        // The trailing separator makes the prefix test below exact: /data/dir/ does not match
        // /data/dirX/file. An entry named ../x resolves outside the target and is skipped.
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File outFile = new File(targetDir, entry.getName());
            // skip entries that would land outside the target directory
            if (!outFile.getCanonicalPath().startsWith(targetPath)) {
                zis.closeEntry();
                continue;
            }
            if (entry.isDirectory()) {
                outFile.mkdirs();
            } else {
                // Parent folders are created for each file, because a directory entry may be
                // absent or come after its files.
                outFile.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
            }
            zis.closeEntry();
        }
        zis.close();
    }
    /**
     * Empties the model folder or the library folder and removes it; returns the result of
     * removing the folder, or true when there was nothing to remove.
     */
    public static boolean deleteModel(Context context, ModelInfo modelInfo) {
        try {
            if (TYPE_MODEL.equals(modelInfo.type)) {
                File modelDir = modelInfo.getModelDir();
                if (modelDir != null && modelDir.exists()) {
                    File[] files = modelDir.listFiles();
                    if (files != null) {
                        // Only direct children are deleted; a non-empty subfolder stays, so the
                        // folder delete below then returns false.
                        for (File f : files) f.delete();
                    }
                    return modelDir.delete();
                }
            } else {
                File envDir = modelInfo.getEnvLibDir(context);
                if (envDir.exists()) {
                    File[] files = envDir.listFiles();
                    if (files != null) {
                        for (File f : files) f.delete();
                    }
                    return envDir.delete();
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * The key for decrypting the remote list is the app's package name, or an empty string when no
     * context is given.
     */
    public static String getDecryptionPassword(Context context) {
        if (context == null)
            return "";
        return context.getPackageName();
    }
    /**
     * Uses binary units with one decimal place; for example, 1023 gives "1023B", 1536 gives
     * "1.5KB" and 1,073,741,824 gives "1.0GB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.1fMB", size / (1024.0 * 1024.0));
        } else {
            return String.format("%.1fGB", size / (1024.0 * 1024.0 * 1024.0));
        }
    }
}
