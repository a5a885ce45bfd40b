/*
 * Builds a list of downloadable ONNX model entries, downloads the chosen model, and tracks which
 * model files are already in LOCAL_MODEL_DIR. getAvailableModels reads the possibly encrypted JSON
 * config from CONFIG_URL into ModelInfo objects and sets their local-file flags. If that yields
 * nothing, it scans the directory instead. downloadModel runs on its own thread: parseAllUrls
 * turns each configured link into a direct URL, then one URL goes through downloadSingleFile and
 * several go through downloadAndMergeFiles. Both paths write a zip next to the model, unzip it
 * into LOCAL_MODEL_DIR, delete the zip and report through DownloadListener.
 */
package com.welnotra.atool.AI.U2net;

import android.content.Context;

import com.welnotra.atool.Utils.Divider;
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

/**
 * 抠图模型管理器
 */
public class CutOutModelManager {
    
    // 配置文件URL（加密格式）
    public static final String CONFIG_URL = "http://models.example/apimodel/ai/CutOut.json";
    
    // 本地模型存放目录
    public static final String LOCAL_MODEL_DIR = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Images/u2net";
    
    // 最大重试次数
    public static final int MAX_DOWNLOAD_RETRY = 3;
    /**
     * MAX_DOWNLOAD_RETRY caps HTTP attempts per file or chunk, while this caps attempts to resolve
     * one share link in parseAllUrls; with a 2 s pause between attempts, up to 19 pauses are
     * possible per link.
     */
    public static final int MAX_RETRY_COUNT = 20;
    
    /**
     * 模型信息类
     */
    public static class ModelInfo {
        /**
         * The text fields come from JSON keys of the same name via optString, which yields an
         * empty string when a key is missing rather than throwing.
         */
        public String name;
        public String description;
        public String usecase;
        public String pros;
        public String cons;
        public String size;
        /**
         * Raw links in config order; their order becomes the chunk index used when naming and
         * merging the pieces.
         */
        public List<String> download;
        /**
         * Target path of the unzipped model; every completeness check and deleteModel act on this
         * file, so the zip must contain an entry with exactly this name at its root.
         */
        public File localFile;
        /**
         * Both flags stay false from the constructor until getAvailableModels or getLocalModels
         * sets them; isDownloaded only means the file exists, while isComplete also needs a
         * non-zero length.
         */
        public boolean isDownloaded;
        public boolean isComplete;
        /**
         * Filled by parseAllUrls and cleared at the start of each call, so retrying a download
         * never mixes in links from an earlier attempt.
         */
        public List<String> parsedUrls;
        
        /**
         * A missing or malformed "download" array is swallowed, leaving download empty;
         * getLocalModels relies on this when it builds entries from an empty JSONObject.
         */
        public ModelInfo(JSONObject json) {
            this.download = new ArrayList<>();
            this.isDownloaded = false;
            this.isComplete = false;
            this.parsedUrls = new ArrayList<>();
            
            this.name = json.optString("name");
            this.description = json.optString("description");
            this.usecase = json.optString("usecase");
            this.pros = json.optString("pros");
            this.size = json.optString("size");
            this.cons = json.optString("cons");
            
            // 解析下载链接数组
            try {
                JSONArray downloadArray = json.getJSONArray("download");
                for (int i = 0; i < downloadArray.length(); i++) {
                    this.download.add(downloadArray.getString(i));
                }
            } catch (Exception e) {}
            
            // 生成本地文件路径（name + .onnx）
            this.localFile = new File(LOCAL_MODEL_DIR, getModelFileName());
        }
        
        /**
         * 获取模型文件名
         */
        public String getModelFileName() {
            // Every branch gives name plus ".onnx"; for example "u2netp" gives "u2netp.onnx",
            // which is also the stem of the temporary zip and chunk file names.
            if (name.equals("u2net")) {
                return "u2net.onnx";
            } else if (name.equals("u2netp")) {
                return "u2netp.onnx";
            }
            return name + ".onnx";
        }
        
        /**
         * 检查模型文件是否完整
         */
        public boolean checkModelComplete() {
            // A zero-length file counts as incomplete, so an interrupted write that leaves an
            // empty file is reported as a failure.
            if (localFile == null) return false;
            // 文件必须存在且大小大于0
            return localFile.exists() && localFile.length() > 0;
        }
        
        /**
         * 获取模型文件绝对路径
         */
        public String getModelPath() {
            return localFile.getAbsolutePath();
        }
    }
    
    /**
     * 下载监听器
     */
    public interface DownloadListener {
        /**
         * All three callbacks are invoked from background threads (the thread in downloadModel or
         * the caller of the download helpers), so a UI listener must switch threads itself.
         */
        void onProgress(int progress);
        void onSuccess();
        void onError(String message);
    }
    
    /**
     * 获取可用模型列表
     */
    public static List<ModelInfo> getAvailableModels(Context context) {
        // An empty online list, whether from a network error or an empty config array, triggers
        // the local directory scan, and those local entries already have their flags set.
        List<ModelInfo> modelList = fetchOnlineModelInfo(context);
        if (!modelList.isEmpty()) {
            // 检查本地文件状态
            for (ModelInfo model : modelList) {
                // Online entries describe models that may not be present, so both flags are
                // recomputed here from the file system.
                model.isDownloaded = model.localFile.exists();
                model.isComplete = model.checkModelComplete();
            }
        } else {
            // 联网失败或无法获取，返回本地已下载的模型
            modelList = getLocalModels();
        }
        return modelList;
    }
    
    /**
     * 从网络获取模型配置
     */
    public static List<ModelInfo> fetchOnlineModelInfo(Context context) {
        // Any failure is swallowed; if parsing fails partway through the array, the models parsed
        // before the failure are still returned.
        List<ModelInfo> modelList = new ArrayList<>();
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
            
            // Only HTTP 200 is parsed; any other status returns an empty list without throwing.
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                InputStream is = conn.getInputStream();
                // Lines are concatenated without separators, which is harmless for JSON or a
                // single-line encrypted payload.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                String encryptedContent = response.toString().trim();
                
                String jsonContent;
                // If the package name is empty (null context) or decryption throws, the body is
                // parsed as plain JSON instead, so both encrypted and unencrypted configs are
                // accepted.
                try {
                    String password = getDecryptionPassword(context);
                    if (password != null && !password.isEmpty()) {
                        jsonContent = Encryption.decryptDigitsToString(encryptedContent, password);
                    } else {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    jsonContent = encryptedContent;
                }
                
                // A body that is neither valid JSON after decryption nor valid plain JSON throws
                // here and ends in the outer catch with an empty list.
                JSONArray jsonArray = new JSONArray(jsonContent);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ModelInfo model = new ModelInfo(jsonObject);
                    modelList.add(model);
                }
            }
        } catch (Exception e) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        return modelList;
    }
    
    /**
     * 获取本地已下载的模型列表
     */
    public static List<ModelInfo> getLocalModels() {
        // Builds entries purely from files on disk, so online-only fields such as the download
        // list stay empty.
        List<ModelInfo> modelList = new ArrayList<>();
        File baseDir = new File(LOCAL_MODEL_DIR);
        if (!baseDir.exists()) {
            return modelList;
        }
        
        // The two equals checks are already covered by the endsWith test; any file ending in
        // ".onnx" is listed.
        File[] modelFiles = baseDir.listFiles((dir, name) -> 
            name.endsWith(".onnx") || name.equals("u2net.onnx") || name.equals("u2netp.onnx"));
        
        if (modelFiles == null) {
            return modelList;
        }
        
        for (File modelFile : modelFiles) {
            try {
                // The constructor's localFile is replaced below with the real file found on disk.
                ModelInfo model = new ModelInfo(new JSONObject());
                String fileName = modelFile.getName();
                
                // 根据文件名设置模型name
                if (fileName.equals("u2net.onnx")) {
                    model.name = "u2net";
                    model.description = "本地U2Net模型";
                } else if (fileName.equals("u2netp.onnx")) {
                    model.name = "u2netp";
                    model.description = "本地U2NetP模型";
                } else {
                    // replace removes every occurrence of ".onnx", so "a.onnx.onnx" becomes "a".
                    model.name = fileName.replace(".onnx", "");
                    model.description = "本地ONNX模型";
                }
                
                model.usecase = "已下载的抠图模型";
                model.pros = "本地可用";
                model.cons = "需要联网更新";
                model.size = formatFileSize(modelFile.length());
                // Size is formatted from the actual file length, e.g. 176 MB on disk shows as
                // "176.0MB".
                model.localFile = modelFile;
                model.isDownloaded = true;
                model.isComplete = model.checkModelComplete();
                
                modelList.add(model);
            } catch (Exception e) {}
        }
        return modelList;
    }
    
    /**
     * 下载模型文件
     */
    public static void downloadModel(Context context, ModelInfo model, DownloadListener listener) {
        // Returns immediately; completion and every failure are reported only through the listener
        // on this new thread.
        new Thread(() -> {
            try {
                // 创建存放目录
                File modelDir = new File(LOCAL_MODEL_DIR);
                if (!modelDir.exists()) {
                    modelDir.mkdirs();
                }
                
                // Progress runs from 0 to 10 while links are resolved and from 10 to 100 while
                // downloading and unpacking.
                listener.onProgress(0);
                
                // 解析所有链接（lanzou类型需要解析直链）
                boolean parseSuccess = parseAllUrls(model, listener);
                
                // With exactly one resolved URL the download is treated as a whole zip; otherwise
                // each URL is treated as one numbered chunk of a split zip.
                if (!parseSuccess) {
                    listener.onError("解析链接失败");
                    return;
                }
                
                // 根据解析后的链接数量决定下载方式
                if (model.parsedUrls.size() == 1) {
                    // 单文件下载
                    downloadSingleFile(model, model.parsedUrls.get(0), listener);
                } else {
                    // 多文件下载（分块）
                    downloadAndMergeFiles(model, listener);
                }
                
            } catch (Exception e) {
                // Exceptions not caught inside the helpers, such as a listener callback throwing,
                // end up here as a generic failure.
                listener.onError("下载失败");
            }
        }).start();
    }
    
    /**
     * 解析所有下载链接（lanzou类型需解析成direct）
     */
    public static boolean parseAllUrls(ModelInfo model, DownloadListener listener) {
        // Stops at the first link that cannot be resolved, so parsedUrls holds either every link
        // in order or an incomplete list that callers must ignore.
        model.parsedUrls.clear();
        for (int i = 0; i < model.download.size(); i++) {
            String downloadUrl = model.download.get(i);
            String parsedUrl = null;
            int retryCount = 0;
            
            // 更新解析进度（0-10%用于解析阶段）
            int parseProgress = (i * 100 / model.download.size());
            // For 4 links, i = 0..3 gives 0, 25, 50 and 75, clamped to 0, 10, 10 and 10.
            listener.onProgress(Math.min(parseProgress, 10));
            
            // Non-share links are accepted on the first pass with no network call; only share
            // links loop through up to MAX_RETRY_COUNT parse attempts.
            while (retryCount < MAX_RETRY_COUNT) {
                try {
                    if (isLanzouCloudLink(downloadUrl)) {
                        parsedUrl = parseLanzouUrl(downloadUrl, "", listener);
                        // A returned string that does not start with "http" is treated as a failed
                        // parse and retried.
                        if (parsedUrl != null && parsedUrl.startsWith("http")) {
                            break;
                        }
                    } else {
                        parsedUrl = downloadUrl;
                        break;
                    }
                } catch (Exception e) {}
                // Reached after a failed parse or an exception; an interrupt during the pause
                // stops retrying for this link.
                retryCount++;
                if (retryCount < MAX_RETRY_COUNT) {
                    try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                }
            }
            
            // Covers both exhausted retries and interruption, failing the whole resolution.
            if (parsedUrl == null || !parsedUrl.startsWith("http")) {
                return false;
            }
            model.parsedUrls.add(parsedUrl);
        }
        return true;
    }
    
    /**
     * 单文件下载（解析后的单个链接，直接下载为zip再解压）
     */
    public static void downloadSingleFile(ModelInfo model, String downloadUrl, DownloadListener listener) {
        // conn is reassigned on each attempt and disconnected in the finally of that same attempt.
        int retry = 0;
        HttpURLConnection conn = null;
        
        // A non-200 status or incomplete result retries immediately; only an exception waits 2 s
        // before the next attempt.
        while (retry < MAX_DOWNLOAD_RETRY) {
            try {
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
                conn.connect();
                
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    // A missing length (-1) disables progress updates until the final 100.
                    int fileLength = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    
                    // 下载zip文件
                    File zipFile = new File(LOCAL_MODEL_DIR, model.getModelFileName() + ".zip");
                    // Saved as "<model file name>.zip", the same temporary name the chunked path
                    // uses for its merged zip.
                    FileOutputStream fos = new FileOutputStream(zipFile);
                    
                    byte[] buffer = new byte[8192];
                    int len;
                    int total = 0;
                    
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        total += len;
                        if (fileLength > 0) {
                            // 下载占10%-100%进度
                            int progress = (int) (total * 90.0 / fileLength) + 10;
                            // With 90 bytes expected and 45 read: 45 * 90.0 / 90 + 10 = 55; at the
                            // end total equals the length and progress reaches 100.
                            listener.onProgress(progress);
                        }
                    }
                    
                    fos.close();
                    is.close();
                    
                    // 解压到目标目录
                    unzipModel(zipFile, new File(LOCAL_MODEL_DIR));
                    
                    // 删除临时zip文件
                    zipFile.delete();
                    
                    // 检查完整性
                    if (model.checkModelComplete()) {
                        // Success means the expected model file exists and is non-empty after
                        // unzipping; other entries in the zip are not checked.
                        listener.onProgress(100);
                        listener.onSuccess();
                        return;
                    } else {
                        // An unzip that does not produce the expected file counts as a retry and
                        // downloads the whole zip again.
                        retry++;
                        if (retry >= MAX_DOWNLOAD_RETRY) {
                            listener.onError("模型文件不完整");
                        }
                    }
                } else {
                    // onError is sent only on the last failed attempt, so the listener hears of at
                    // most one error per call.
                    retry++;
                    if (retry >= MAX_DOWNLOAD_RETRY) {
                        listener.onError("服务器错误");
                    }
                }
            } catch (Exception e) {
                // The catch also covers unzip failures, so a corrupt zip is downloaded again.
                retry++;
                if (retry >= MAX_DOWNLOAD_RETRY) {
                    listener.onError("下载失败");
                    return;
                }
                // An interrupt here only resets the flag; the loop continues to the next attempt.
                try { Thread.sleep(2000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }
    
    /**
     * 多文件下载（分块下载后合并，然后解压）
     */
    public static void downloadAndMergeFiles(ModelInfo model, DownloadListener listener) {
        try {
            // At most 3 chunks download at once; the remaining tasks wait in the pool's queue.
            ExecutorService executor = Executors.newFixedThreadPool(3);
            List<Future<File>> futures = new ArrayList<>();
            // Filled by this method's thread in future order, then sorted before merging.
            List<File> chunkFiles = Collections.synchronizedList(new ArrayList<>());
            
            // 提交所有分块下载任务
            for (int i = 0; i < model.parsedUrls.size(); i++) {
                final int index = i;
                final String url = model.parsedUrls.get(i);
                
                // Each chunk has its own retry loop; the task returns the chunk file or throws,
                // which makes its Future fail.
                Callable<File> task = () -> {
                    int retry = 0;
                    File chunkFile = null;
                    
                    while (retry < MAX_DOWNLOAD_RETRY) {
                        HttpURLConnection conn = null;
                        try {
                            URL fileUrl = new URL(url);
                            conn = (HttpURLConnection) fileUrl.openConnection();
                            conn.setRequestMethod("GET");
                            conn.setConnectTimeout(30000);
                            conn.setReadTimeout(30000);
                            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
                            conn.connect();
                            
                            // The chunk file name embeds the chunk's index, e.g. index 2 for model
                            // "u2net" gives "wx2.u2net.onnx.zip", so the comparator below can
                            // recover the order.
                            if (conn.getResponseCode() == 200) {
                                // 分块文件命名: wx0.u2net.onnx.zip, wx1.u2net.onnx.zip
                                chunkFile = new File(LOCAL_MODEL_DIR, String.format("wx%d.%s", index, model.getModelFileName() + ".zip"));
                                
                                // try-with-resources closes both streams even when the read fails,
                                // so a partial chunk file can be deleted in the retry path below.
                                try (InputStream is = conn.getInputStream();
                                     FileOutputStream fos = new FileOutputStream(chunkFile)) {
                                    byte[] buffer = new byte[8192];
                                    int len;
                                    while ((len = is.read(buffer)) != -1) {
                                        fos.write(buffer, 0, len);
                                    }
                                }
                                conn.disconnect();
                                
                                // An empty body counts as a failed attempt rather than a valid
                                // chunk.
                                if (chunkFile.exists() && chunkFile.length() > 0)
                                {
                                    return chunkFile;
                                }
                                // Empty-chunk and non-200 retries loop immediately without the 2 s
                                // pause and without the limit check below; the while condition
                                // still ends them after MAX_DOWNLOAD_RETRY attempts.
                                if(chunkFile.exists())chunkFile.delete();
                                retry++;
                                continue;
                            } else {
                                conn.disconnect();
                                retry++;
                                continue;
                            }
                        } catch (Exception e) {}
                        
                        // Reached only after an exception; the partial chunk is removed so a later
                        // attempt starts from an empty file.
                        retry++;
                        if (chunkFile != null && chunkFile.exists()) {
                            chunkFile.delete();
                        }
                        if (retry >= MAX_DOWNLOAD_RETRY) {
                            throw new IOException("分块下载失败");
                        }
                        // Rethrowing the interrupt fails the Future, which lets shutdownNow in the
                        // collection loop stop a waiting task.
                        try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw e; }
                    }
                    throw new IOException("分块下载失败");
                };
                
                // Submitted in index order, so futures.get(i) always belongs to chunk i.
                futures.add(executor.submit(task));
            }
            
            // 收集分块文件
            for (int i = 0; i < futures.size(); i++) {
                try {
                    // get blocks until chunk i finishes, so progress advances in chunk order even
                    // if later chunks finish first.
                    File chunkFile = futures.get(i).get();
                    chunkFiles.add(chunkFile);
                    // 下载进度占10%-90%
                    int progress = (int) ((i + 1) * 80.0 / futures.size()) + 10;
                    // For 4 chunks: (i + 1) * 80.0 / 4 + 10 gives 30, 50, 70 and 90.
                    listener.onProgress(progress);
                } catch (Exception e) {
                    // The first failed chunk cancels the rest and ends the method; chunks already
                    // written are left on disk.
                    executor.shutdownNow();
                    listener.onError("分块下载失败");
                    return;
                }
            }
            
            // All futures have completed here, so shutdown only releases the pool threads.
            executor.shutdown();
            
            // 合并分块文件
            listener.onProgress(95);
            // Merging into the same name the single-file path uses means both paths hand
            // unzipModel the same kind of file.
            File mergedZipFile = new File(LOCAL_MODEL_DIR, model.getModelFileName() + ".zip");
            
            // 排序确保按顺序合并
            Collections.sort(chunkFiles, (f1, f2) -> {
                // "wx12.u2net.onnx.zip" gives "wx12" and then 12, so sorting is numeric and wx10
                // comes after wx2, unlike a plain name sort.
                int num1 = Integer.parseInt(f1.getName().split("\\.")[0].substring(2));
                int num2 = Integer.parseInt(f2.getName().split("\\.")[0].substring(2));
                return Integer.compare(num1, num2);
            });
            
            // The pieces must be concatenated in index order for the merged file to be the
            // complete zip.
            Divider.merge(chunkFiles, mergedZipFile);
            
            // 删除分块文件
            for (File chunk : chunkFiles) {
                if (chunk.exists()) chunk.delete();
            }
            
            // 解压合并后的zip
            listener.onProgress(98);
            // Unlike downloadSingleFile, an incomplete result here is reported once and not
            // retried.
            unzipModel(mergedZipFile, new File(LOCAL_MODEL_DIR));
            
            // 删除临时zip文件
            mergedZipFile.delete();
            
            // 检查完整性
            if (model.checkModelComplete()) {
                listener.onProgress(100);
                listener.onSuccess();
            } else {
                listener.onError("模型文件不完整");
            }
            
        } catch (Exception e) {
            listener.onError("下载失败");
        }
    }
    
    /**
     * 判断是否是蓝奏云链接
     */
    public static boolean isLanzouCloudLink(String url) {
        // The shorter substring "lanzou" already matches the three longer variants.
        return url != null && (url.contains("lanzou") || url.contains("lanzoux") || url.contains("lanzouf") || url.contains("lanzouu"));
    }
    
    /**
     * 解析蓝奏云链接
     */
    public static String parseLanzouUrl(String shareUrl, String password, DownloadListener listener) {
        // The one-element array lets the callback, which may run on another thread, hand the URL
        // back; the latch's countDown and await make that write visible here.
        final String[] result = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        
        // The direct URL is taken only from a log line containing the marker; the text after the
        // first marker, trimmed, becomes the result.
        LanzouyunDownload parser = new LanzouyunDownload(new LanzouyunDownload.LogCallback() {
            @Override
            public void onLog(String log) {
                if (log.contains("下载地址:")) {
                    String[] parts = log.split("下载地址:");
                    if (parts.length > 1) {
                        result[0] = parts[1].trim();
                        latch.countDown();
                    }
                }
            }
        });
        
        // parse is followed by a wait of up to 30 s for the marker line; a timeout returns null,
        // which parseAllUrls treats as a failed attempt.
        parser.parse(shareUrl, password);
        
        try {
            // The parser is released in finally whether the URL arrived, the wait timed out, or
            // the thread was interrupted.
            boolean success = latch.await(30, TimeUnit.SECONDS);
            if (!success) {
                return null;
            }
            return result[0];
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            parser.release();
        }
    }
    
    /**
     * 解压模型文件
     */
    public static void unzipModel(File zipFile, File targetDir) throws Exception {
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        
        // Existing files with the same name are overwritten.
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entry;
        // The trailing separator keeps a sibling such as ".../u2net2/x" from passing as inside
        // ".../u2net".
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        
        while ((entry = zis.getNextEntry()) != null) {
            File outputFile = new File(targetDir, entry.getName());
            
            // 跳过路径超出目标目录的条目
            if (!outputFile.getCanonicalPath().startsWith(targetPath)) {
                // For example an entry named "../x.onnx" resolves outside targetDir and is skipped
                // instead of written.
                zis.closeEntry();
                continue;
            }
            
            if (entry.isDirectory()) {
                outputFile.mkdirs();
            } else {
                // Creates parent folders for entries nested in subfolders even when the zip has no
                // separate directory entry.
                outputFile.getParentFile().mkdirs();
                
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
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
     * 删除模型
     */
    public static boolean deleteModel(ModelInfo model) {
        try {
            // A missing file counts as deleted, so deleting twice returns true both times.
            if (model.localFile.exists()) {
                return model.localFile.delete();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 获取解密密码（包名）
     */
    public static String getDecryptionPassword(Context context) {
        // An empty password makes fetchOnlineModelInfo skip decryption and parse the body as plain
        // JSON.
        if (context == null) {
            return "";
        }
        return context.getPackageName();
    }
    
    /**
     * 格式化文件大小
     */
    public static String formatFileSize(long bytes) {
        // Sizes are shown with 1024-based units: 1023 gives "1023B" and 1536 gives "1.5KB".
        if (bytes < 1024) return bytes + "B";
        // String.format uses the default locale, so some devices show a comma as the decimal mark.
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1fMB", bytes / (1024.0 * 1024));
        return String.format("%.1fGB", bytes / (1024.0 * 1024 * 1024));
    }
}
