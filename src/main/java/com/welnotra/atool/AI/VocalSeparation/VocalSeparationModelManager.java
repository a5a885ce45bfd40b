/*
 * Builds the list of vocal-separation models and installs a chosen one under BASE_MODEL_DIR as an
 * .onnx file. getAvailableModels fetches a JSON description of the models, decrypting it when
 * possible, and falls back to scanning the disk for the names in SUPPORTED_MODELS. downloadModel
 * runs on its own thread: parseAllUrls turns every entry of ModelInfo.download into a direct URL
 * in parsedUrls. Then either downloadSingleFile fetches one zip, or downloadAndMergeFiles fetches
 * numbered chunks in parallel and joins them with Divider.merge. Both paths unzip into the model
 * directory and report through the DownloadListener, so parsedUrls must be filled before either
 * download method runs.
 */
package com.welnotra.atool.AI.VocalSeparation;

import android.content.Context;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class VocalSeparationModelManager {
    private static final String TAG = "VocalSeparationModel";
    
    // 模型配置URL
    public static final String CONFIG_URL = "http://models.example/apimodel/ai/VocalSeparation.json";
    
    // 本地模型目录
    public static final String BASE_MODEL_DIR = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Audio/";
    
    // 最大重试次数
    public static final int MAX_RETRY_COUNT = 20;
    /**
     * Download attempts per file or chunk; MAX_RETRY_COUNT instead bounds link-parsing attempts
     * per link.
     */
    public static final int MAX_DOWNLOAD_RETRY = 3;
    
    // 支持的模型名称
    private static final String[] SUPPORTED_MODELS = {
        "htdemucs", "htdemucs_6s"
    };
    
    /**
     * One model entry, filled from the JSON config or built by getLocalModels; the download flags
     * and parsedUrls are set by the manager methods, not by the constructor.
     */
    public static class ModelInfo {
        public String name;
        public String description;
        public String usecase;
        public String pros;
        public String size;
        public String cons;
        /**
         * Raw links in config order; for a chunked model the list position becomes the chunk index
         * and so the merge order.
         */
        public List<String> download = new ArrayList<>();
        
        // 本地文件信息
        public File localFile;
        /**
         * Both flags stay false until getAvailableModels or getLocalModels sets them.
         */
        public boolean isDownloaded = false;
        public boolean isComplete = false;
        
        // 解析后的下载链接
        public List<String> parsedUrls = new ArrayList<>();
        
        /**
         * Missing text keys become empty strings through optString, and localFile is derived from
         * name, so "htdemucs" gives BASE_MODEL_DIR + "htdemucs/htdemucs.onnx".
         */
        public ModelInfo(JSONObject json) {
            this.name = json.optString("name");
            this.description = json.optString("description");
            this.usecase = json.optString("usecase");
            this.pros = json.optString("pros");
            this.size = json.optString("size");
            this.cons = json.optString("cons");

            // A missing or malformed "download" array is caught here, leaving the list empty
            // rather than failing the whole entry.
            try {
                JSONArray downloadArray = json.getJSONArray("download");
                for (int i = 0; i < downloadArray.length(); i++) {
                    this.download.add(downloadArray.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // 设置本地文件路径
            this.localFile = new File(BASE_MODEL_DIR + this.name, getModelFileName());
        }
        
        // 获取模型文件名，格式为name.onnx
        public String getModelFileName() {
            return this.name + ".onnx";
        }
        
        /**
         * Treats any non-empty file at localFile as complete; there is no size or checksum
         * comparison.
         */
        public boolean checkModelComplete() {
            if (localFile == null) return false;
            return localFile.exists() && localFile.length() > 0;
        }
        
        public String getModelPath() {
            return localFile.getAbsolutePath();
        }
    }
    
    /**
     * Progress runs 0 to 100; all callbacks come from background threads started by downloadModel
     * or its executor, not from the UI thread.
     */
    public interface DownloadListener {
        void onProgress(int progress);
        void onSuccess();
        void onError(String error);
    }
    
    /**
     * 获取可用的模型列表
     */
    public static List<ModelInfo> getAvailableModels(Context context) {
        // An empty online list covers every failure case of fetchOnlineModelInfo, so any network,
        // decryption or parse problem switches to the disk scan.
        List<ModelInfo> onlineModels = fetchOnlineModelInfo(context);
        
        // Online entries get their flags from the disk state here: isDownloaded only needs the
        // file to exist, isComplete also needs a length above zero.
        if (!onlineModels.isEmpty()) {
            // 更新本地文件状态
            for (ModelInfo model : onlineModels) {
                model.isDownloaded = model.localFile.exists();
                model.isComplete = model.checkModelComplete();
            }
            return onlineModels;
        } else {
            // 如果在线获取失败，返回本地模型列表
            return getLocalModels();
        }
    }
    
    /**
     * 在线获取模型信息
     */
    public static List<ModelInfo> fetchOnlineModelInfo(Context context) {
        // Returns an empty list when the status is not 200, when any exception occurs, or when the
        // text starts with neither "{" nor "[".
        List<ModelInfo> models = new ArrayList<>();
        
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
            
            int responseCode = conn.getResponseCode();
            
            // Redirects or other non-200 codes leave the list empty.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                
                // readLine drops line breaks, so the body is joined into one line before
                // decryption and JSON parsing.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                String responseStr = response.toString().trim();
                
                // 尝试解密
                String jsonStr = responseStr;
                // The package name is the password; if decryptDigitsToString throws, the raw body
                // is parsed as plain JSON instead.
                try {
                    String decryptionPassword = getDecryptionPassword(context);
                    jsonStr = Encryption.decryptDigitsToString(responseStr, decryptionPassword);
                } catch (Exception e) {
                    // 如果解密失败，当作普通JSON处理
                    jsonStr = responseStr;
                }
                
                // 处理 JSON，支持单个对象或数组
                jsonStr = jsonStr.trim();
                // A single JSON object yields a one-element list, and an array yields one
                // ModelInfo per element in array order.
                if (jsonStr.startsWith("{")) {
                    JSONObject modelJson = new JSONObject(jsonStr);
                    ModelInfo model = new ModelInfo(modelJson);
                    models.add(model);
                } else if (jsonStr.startsWith("[")) {
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject modelJson = jsonArray.getJSONObject(i);
                        ModelInfo model = new ModelInfo(modelJson);
                        models.add(model);
                    }
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "fetchOnlineModelInfo error", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        
        return models;
    }
    
    /**
     * 获取本地模型列表
     */
    public static List<ModelInfo> getLocalModels() {
        // Only models named in SUPPORTED_MODELS whose .onnx file exists with non-zero length are
        // listed; their texts are fixed placeholders and the size comes from the file length.
        List<ModelInfo> models = new ArrayList<>();
        
        for (String modelName : SUPPORTED_MODELS) {
            File modelDir = new File(BASE_MODEL_DIR + modelName);
            File modelFile = new File(modelDir, modelName + ".onnx");
            
            if (modelFile.exists() && modelFile.length() > 0) {
                try {
                    JSONObject defaultConfig = new JSONObject();
                    // An empty JSONObject still goes through the constructor, so every field it
                    // set, including localFile, is overwritten below.
                    ModelInfo model = new ModelInfo(defaultConfig);
                    model.name = modelName;
                    model.description = "本地" + modelName + "模型";
                    model.usecase = "已下载的音频分离模型";
                    model.pros = "本地可用";
                    model.cons = "需要联网更新";
                    model.size = formatFileSize(modelFile.length());
                    model.localFile = modelFile;
                    model.isDownloaded = true;
                    model.isComplete = true;
                    models.add(model);
                } catch (Exception e) {
                    // 忽略错误
                }
            }
        }
        
        return models;
    }
    
    /**
     * 下载模型
     */
    public static void downloadModel(Context context, ModelInfo modelInfo, DownloadListener listener) {
        // The whole download runs off the caller's thread; any uncaught exception here is reported
        // only as the generic download error.
        new Thread(() -> {
            try {
                // 确保目录存在
                File modelDir = modelInfo.localFile.getParentFile();
                if (!modelDir.exists()) {
                    modelDir.mkdirs();
                }
                
                // Progress 0 to 10 is used while links are parsed, and 10 to 100 while files are
                // downloaded.
                listener.onProgress(0);
                
                // 第一步：解析所有下载链接
                boolean parseSuccess = parseAllUrls(modelInfo, listener);
                // Stops before any file is written when even one link could not be resolved.
                if (!parseSuccess) {
                    listener.onError("解析链接失败");
                    return;
                }
                
                // 第二步：根据链接数量决定下载方式
                if (modelInfo.parsedUrls.size() == 1) {
                    // 单个文件下载
                    downloadSingleFile(modelInfo, modelInfo.parsedUrls.get(0), listener);
                } else {
                    // 多个文件分块下载和合并
                    downloadAndMergeFiles(modelInfo, listener);
                }
                
            } catch (Exception e) {
                listener.onError("下载失败");
            }
        }).start();
    }
    
    /**
     * 解析所有链接
     */
    public static boolean parseAllUrls(ModelInfo modelInfo, DownloadListener listener) {
        // Clearing first lets the same ModelInfo be downloaded again without old URLs piling up.
        modelInfo.parsedUrls.clear();
        
        for (int i = 0; i < modelInfo.download.size(); i++) {
            String originalUrl = modelInfo.download.get(i);
            String parsedUrl = null;
            int retryCount = 0;
            
            // 更新解析进度
            int parseProgress = (i * 100) / modelInfo.download.size();
            // Parsing uses at most the first 10 percent, so with three links the values are 0, 10
            // and 10 (33 and 66 capped).
            listener.onProgress(Math.min(parseProgress, 10));
            
            // Each link gets up to MAX_RETRY_COUNT attempts 2 seconds apart; links that
            // isLanzouCloudLink does not match are taken as they are on the first pass.
            while (retryCount < MAX_RETRY_COUNT) {
                try {
                    // A parse counts as successful only when the returned text starts with "http".
                    if (isLanzouCloudLink(originalUrl)) {
                        parsedUrl = parseLanzouUrl(originalUrl, "", listener);
                        if (parsedUrl != null && parsedUrl.startsWith("http")) {
                            break; // 解析成功
                        }
                    } else {
                        // 非蓝奏云链接直接使用
                        parsedUrl = originalUrl;
                        break;
                    }
                } catch (Exception e) {
                    // 解析失败，准备重试
                }
                
                // No sleep follows the last attempt, so 20 attempts add at most 19 pauses of 2
                // seconds.
                retryCount++;
                if (retryCount < MAX_RETRY_COUNT) {
                    try {
                        Thread.sleep(2000); // 等待2秒后重试
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops retrying; the check below then
                        // fails the link unless a URL was already obtained.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            
            // 检查解析结果
            if (parsedUrl != null && parsedUrl.startsWith("http")) {
                // parsedUrls keeps the same order as download, which the chunk indices rely on.
                modelInfo.parsedUrls.add(parsedUrl);
            } else {
                // Returns on the first unresolved link, leaving parsedUrls holding only the links
                // resolved before it.
                return false; // 解析失败
            }
        }
        
        return true;
    }
    
    /**
     * 下载单个文件
     */
    public static void downloadSingleFile(ModelInfo modelInfo, String downloadUrl, DownloadListener listener) {
        HttpURLConnection conn = null;
        int retryCount = 0;
        File modelDir = modelInfo.localFile.getParentFile();
        
        // Up to MAX_DOWNLOAD_RETRY attempts; the 2-second pause happens only after an exception,
        // not after a bad status or incomplete extraction.
        while (retryCount < MAX_DOWNLOAD_RETRY) {
            try {
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
                conn.connect();
                
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // getContentLength returns -1 when the server sends no length, and then no
                    // progress is reported during the transfer.
                    int fileLength = conn.getContentLength();
                    InputStream input = conn.getInputStream();
                    
                    // 下载到临时文件
                    File tempFile = new File(modelDir, modelInfo.getModelFileName() + ".zip");
                    // The zip is saved as, for example, "htdemucs.onnx.zip" next to the target
                    // file and deleted after extraction.
                    FileOutputStream output = new FileOutputStream(tempFile);
                    
                    byte[] buffer = new byte[8192];
                    int count;
                    int total = 0;
                    
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                        total += count;
                        
                        if (fileLength > 0) {
                            // Maps bytes into the 10 to 100 range: 500 of 1000 bytes gives 500 *
                            // 90 / 1000 + 10 = 55.
                            int progress = (int) (total * 90.0 / fileLength) + 10;
                            listener.onProgress(progress);
                        }
                    }
                    
                    output.close();
                    input.close();
                    
                    // 解压文件
                    unzipModel(tempFile, modelDir);
                    // Extraction must put name.onnx directly in modelDir, because that is the only
                    // path checkModelComplete looks at.
                    tempFile.delete();
                    
                    // 验证解压后的文件
                    if (modelInfo.checkModelComplete()) {
                        // Success is reported only after the extracted file passes the
                        // completeness check.
                        listener.onProgress(100);
                        listener.onSuccess();
                        return;
                    } else {
                        // An empty or missing model after extraction counts as a failed attempt
                        // and downloads the whole zip again.
                        retryCount++;
                        if (retryCount >= MAX_DOWNLOAD_RETRY) {
                            listener.onError("模型文件不完整");
                            return;
                        }
                    }
                } else {
                    retryCount++;
                    if (retryCount >= MAX_DOWNLOAD_RETRY) {
                        listener.onError("服务器错误");
                        return;
                    }
                }
            } catch (Exception e) {
                retryCount++;
                if (retryCount >= MAX_DOWNLOAD_RETRY) {
                    listener.onError("下载失败");
                    return;
                }
                // An interrupt during this pause only restores the flag; the loop still continues
                // with the next attempt.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            } finally {
                // Disconnecting and clearing conn in every attempt makes each retry open a fresh
                // connection.
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
            }
        }
    }
    
    /**
     * 下载并合并多个文件
     */
    public static void downloadAndMergeFiles(ModelInfo modelInfo, DownloadListener listener) {
        try {
            // At most three chunks transfer at once; the other tasks wait in the pool queue.
            ExecutorService executor = Executors.newFixedThreadPool(3); // 3个线程并行下载
            List<Future<File>> futures = new ArrayList<>();
            // Chunks are added only by the thread waiting on the futures, one at a time in
            // submission order.
            List<File> chunkFiles = Collections.synchronizedList(new ArrayList<>());
            File modelDir = modelInfo.localFile.getParentFile();
            
            // 提交所有下载任务
            for (int i = 0; i < modelInfo.parsedUrls.size(); i++) {
                final int index = i;
                final String url = modelInfo.parsedUrls.get(i);
                
                // Each task returns its chunk file or throws after MAX_DOWNLOAD_RETRY failed
                // attempts; a bad status or empty file retries at once, while an exception deletes
                // the partial file and waits 2 seconds.
                Future<File> future = executor.submit(() -> {
                    HttpURLConnection conn = null;
                    int chunkRetry = 0;
                    File chunkFile = null;
                    
                    while (chunkRetry < MAX_DOWNLOAD_RETRY) {
                        try {
                            URL downloadUrl = new URL(url);
                            conn = (HttpURLConnection) downloadUrl.openConnection();
                            conn.setRequestMethod("GET");
                            conn.setConnectTimeout(30000);
                            conn.setReadTimeout(30000);
                            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
                            conn.connect();
                            
                            // Chunk files are named from the link position, so index 2 of
                            // "htdemucs" becomes "wx2.htdemucs.onnx.zip".
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                // 分块文件以wx序号命名
                                chunkFile = new File(modelDir, 
                                    String.format("wx%d.%s.zip", index, modelInfo.getModelFileName()));
                                
                                try (InputStream is = conn.getInputStream();
                                     FileOutputStream fos = new FileOutputStream(chunkFile)) {
                                    byte[] buffer = new byte[8192];
                                    int len;
                                    while ((len = is.read(buffer)) != -1) {
                                        fos.write(buffer, 0, len);
                                    }
                                }
                                
                                // 验证分块文件
                                if (chunkFile.exists() && chunkFile.length() > 0) {
                                    // A chunk is accepted if it is non-empty; its size is not
                                    // compared with the server's content length.
                                    return chunkFile;
                                } else {
                                    if (chunkFile.exists()) {
                                        chunkFile.delete();
                                    }
                                    // An empty chunk is deleted so the next attempt writes a new
                                    // file.
                                    chunkRetry++;
                                }
                            } else {
                                chunkRetry++;
                            }
                        } catch (Exception e) {
                            // Partial data from a failed transfer is removed before the next
                            // attempt or the final throw.
                            chunkRetry++;
                            if (chunkFile != null && chunkFile.exists()) {
                                chunkFile.delete();
                            }
                            
                            if (chunkRetry >= MAX_DOWNLOAD_RETRY) {
                                throw new Exception("分块下载失败");
                            }
                            
                            // An interrupt, such as from shutdownNow below, ends the task by
                            // rethrowing instead of retrying.
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                throw ie;
                            }
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                                conn = null;
                            }
                        }
                    }
                    // Reached when every attempt ended with a bad status or an empty file, since
                    // those paths do not throw.
                    throw new Exception("分块下载失败");
                });
                
                futures.add(future);
            }
            
            // 等待所有下载完成
            for (int i = 0; i < futures.size(); i++) {
                // Futures are waited on in index order, so a slow early chunk holds back progress
                // even if later chunks are done.
                try {
                    File chunkFile = futures.get(i).get();
                    chunkFiles.add(chunkFile);

                    // 更新下载进度
                    int progress = (int) ((i + 1) * 80.0 / futures.size()) + 10;
                    // Chunks fill 10 to 90 percent: with four chunks progress goes 30, 50, 70, 90,
                    // then 95, 98 and 100 for merge, extraction and check.
                    listener.onProgress(progress);
                } catch (Exception e) {
                    // The first failed chunk cancels running and queued tasks and ends the whole
                    // download with a single error.
                    executor.shutdownNow();
                    listener.onError("分块下载失败");
                    return;
                }
            }
            
            // All futures have completed at this point, so shutdown only releases the pool
            // threads.
            executor.shutdown();
            listener.onProgress(95);
            
            // 使用Divider合并文件
            File mergedFile = new File(modelDir, modelInfo.getModelFileName() + ".zip");
            
            // 按wx序号排序
            Collections.sort(chunkFiles, (f1, f2) -> {
                // Sorts by the number between "wx" and the first dot, compared as integers, so
                // "wx10..." comes after "wx2..." rather than before it as text order would put it.
                String name1 = f1.getName();
                String name2 = f2.getName();
                String idx1Str = name1.split("\\.")[0].substring(2);
                String idx2Str = name2.split("\\.")[0].substring(2);
                return Integer.compare(Integer.parseInt(idx1Str), Integer.parseInt(idx2Str));
            });
            
            // The merged zip is formed from the chunks in index order; the chunk files are then
            // removed whether or not extraction succeeds later.
            Divider.merge(chunkFiles, mergedFile);
            
            // 清理wx文件
            for (File chunk : chunkFiles) {
                // Chunk files are deleted only after merge returns; if it throws, the outer catch
                // reports the error and the chunks stay on disk.
                if (chunk.exists()) {
                    chunk.delete();
                }
            }
            
            listener.onProgress(98);
            
            // 解压文件
            unzipModel(mergedFile, modelDir);
            // The merged zip is deleted only after extraction returns; an extraction exception
            // skips this and goes to the outer catch.
            mergedFile.delete();
            
            // 验证解压后的文件
            if (modelInfo.checkModelComplete()) {
                // As in the single-file path, success requires name.onnx to exist in modelDir with
                // non-zero length.
                listener.onProgress(100);
                listener.onSuccess();
            } else {
                listener.onError("模型文件不完整");
            }
            
        } catch (Exception e) {
            // Catches failures in merging, extraction or executor setup and reports them as a
            // generic download error.
            listener.onError("下载失败");
        }
    }
    
    /**
     * 检查是否是蓝奏云链接
     */
    public static boolean isLanzouCloudLink(String url) {
        // A plain substring test anywhere in the URL, so the text can match in the host, the path
        // or the query.
        return url != null && (url.contains("lanzou") || url.contains("lanzoux") || 
                              url.contains("lanzouf") || url.contains("lanzouu"));
    }
    
    /**
     * 解析蓝奏云链接
     */
    public static String parseLanzouUrl(String lanzouUrl, String password, DownloadListener listener) {
        // The array and latch let the log callback hand the URL back to this thread, which blocks
        // until the callback fires or 30 seconds pass.
        final String[] result = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        
        // 使用LanzouyunDownload解析
        LanzouyunDownload lanzou = new LanzouyunDownload(new LanzouyunDownload.LogCallback() {
            @Override
            public void onLog(String message) {
                // The URL is taken from log text: whatever follows the marker "下载地址:" is trimmed
                // and stored, and the latch is released.
                if (message.contains("下载地址:")) {
                    String[] parts = message.split("下载地址:");
                    if (parts.length > 1) {
                        result[0] = parts[1].trim();
                        latch.countDown();
                    }
                }
            }
        });
        
        // parse is expected to report through the callback; this method does not use a return
        // value from it.
        lanzou.parse(lanzouUrl, password);
        
        try {
            // A timeout returns null, which parseAllUrls counts as a failed attempt and retries.
            boolean success = latch.await(30, TimeUnit.SECONDS);
            if (!success) {
                lanzou.release();
                return null;
            }
            
            // 释放解析器
            lanzou.release();
            // The parser is released on the timeout, success and interrupt paths; the result is
            // not checked here, because the caller tests it for an "http" prefix.
            return result[0];
            
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            lanzou.release();
            return null;
        }
    }
    
    /**
     * 解压模型文件
     */
    public static void unzipModel(File zipFile, File targetDir) throws Exception {
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        
        // The trailing separator keeps a sibling such as "htdemucs_6s" from passing the prefix
        // test for "htdemucs".
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry zipEntry;
        
        while ((zipEntry = zis.getNextEntry()) != null) {
            File outFile = new File(targetDir, zipEntry.getName());
            
            // 跳过路径超出目标目录的条目
            if (!outFile.getCanonicalPath().startsWith(targetPath)) {
                // Entries whose canonical path falls outside targetDir, for example "../x.onnx",
                // are skipped instead of being written.
                zis.closeEntry();
                continue;
            }
            
            // Directory entries are created as empty folders; file entries also create their
            // parent folders first, so entry order within the zip does not matter.
            if (zipEntry.isDirectory()) {
                outFile.mkdirs();
            } else {
                // 确保父目录存在
                outFile.getParentFile().mkdirs();
                
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    // Reads until the current entry ends; an existing file with the same name is
                    // overwritten.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
            }
            zis.closeEntry();
        }
        // The stream is closed only when the loop finishes; an exception while extracting leaves
        // it to the caller's error path.
        zis.close();
    }
    
    /**
     * 删除模型
     */
    public static boolean deleteModel(ModelInfo modelInfo) {
        // Only the .onnx file is removed; the model directory and any other extracted files stay.
        try {
            // A file that is already absent counts as deleted; otherwise the result of File.delete
            // is returned.
            if (modelInfo.localFile.exists()) {
                return modelInfo.localFile.delete();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 获取解密密码
     */
    public static String getDecryptionPassword(Context context) {
        // With no context the password is the empty string, and decryption usually fails, so the
        // body is parsed as plain JSON.
        if (context == null) return "";
        return context.getPackageName();
    }
    
    /**
     * 格式化文件大小
     */
    public static String formatFileSize(long bytes) {
        // Uses 1024-based units with one decimal: 1536 bytes gives "1.5KB" and 5,242,880 bytes
        // gives "5.0MB".
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1fKB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1fMB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.1fGB", bytes / (1024.0 * 1024 * 1024));
        }
    }
}
