/*
 * Lists, downloads, unpacks and deletes SenseVoice speech-recognition model files kept under a
 * fixed directory on external storage. getAvailableModels first fetches a remote config, which may
 * be digit-encrypted with the package name as password, and turns each JSON object into a
 * ModelInfo; if that yields nothing, it scans the local directories instead. downloadModel starts
 * a new thread in which parseAllUrls resolves every link into parsedUrls. Then either
 * downloadSingleFile or downloadAndMergeFiles fetches the zip data, unpacks it into the model
 * directory and runs checkModelComplete. Progress, success and errors all go back through
 * DownloadListener from background threads.
 */
package com.welnotra.atool.AI.SenseVoice;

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
 * SenseVoice模型管理器
 * 处理模型的在线获取、下载、解密等功能
 */
public class SenseVoiceModelManager {
    private static final String TAG = "SenseVoiceModelManager";

    // 在线配置文件的URL
    public static final String CONFIG_URL = "http://models.atool.example/apimodel/ai/sensevoice.json";

    // 本地模型存储的基础目录
    public static final String BASE_MODEL_DIR = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Audio/";

    // 支持的模型名称列表
    private static final String[] SUPPORTED_MODELS = {"sensevoice"};

    // 最大重试次数（解析链接）
    public static final int MAX_RETRY_COUNT = 20;

    // 最大重试次数（下载）
    public static final int MAX_DOWNLOAD_RETRY = 3;

    /**
     * 模型信息类
     */
    public static class ModelInfo {
        /**
         * Taken from the config's name key, it is both the subdirectory under BASE_MODEL_DIR and
         * the base name of every downloaded zip.
         */
        public String name;
        public String description;
        public String usecase;
        public String pros;
        public String size;
        public String cons;
        /**
         * Raw links from the config, in order. When there is more than one, position i becomes
         * chunk index i in the wx file names.
         */
        public List<String> download = new ArrayList<>();
        /**
         * Points at model.int8.onnx inside the model directory, and getModelDir derives the
         * directory from it, so reassigning it moves the directory too.
         */
        public File localFile;
        /**
         * Set by getAvailableModels only from whether localFile exists, so it can be true while
         * tokens.txt or msyh.ttc is missing.
         */
        public boolean isDownloaded = false;
        public boolean isComplete = false;
        /**
         * Filled by parseAllUrls with one resolved http link per download entry, in the same
         * order. It is cleared at the start of each parse, so a reused model starts fresh.
         */
        public List<String> parsedUrls = new ArrayList<>();

        /**
         * Missing string keys become empty strings through optString rather than throwing.
         */
        public ModelInfo(JSONObject json) {
            this.name = json.optString("name");
            this.description = json.optString("description");
            this.usecase = json.optString("usecase");
            this.pros = json.optString("pros");
            this.size = json.optString("size");
            this.cons = json.optString("cons");

            // A missing or malformed download array is only printed. The list stays empty or
            // partly filled, and the model is still created.
            try {
                JSONArray downloadArray = json.getJSONArray("download");
                for (int i = 0; i < downloadArray.length(); i++) {
                    download.add(downloadArray.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 设置本地文件路径
            this.localFile = new File(BASE_MODEL_DIR + name, getModelFileName());
        }
        /**
         * 获取模型文件名
         */
        public String getModelFileName() {
            // Fixed for every model. checkModelComplete and getLocalModels look for the same
            // literal name.
            return "model.int8.onnx";
        }

        /**
         * 获取模型所在目录
         */
        public File getModelDir() {
            // Follows localFile, so it reflects the reassignment made in getLocalModels.
            return localFile.getParentFile();
        }

        /**
         * 检查模型是否下载完整
         */
        public boolean checkModelComplete() {
            // A missing directory means nothing was unpacked, so it reports incomplete without
            // looking at any files.
            File dir = getModelDir();
            if (dir == null || !dir.exists()) {
                return false;
            }

            // 检查必要的文件是否存在
            File modelFile = new File(dir, "model.int8.onnx");
            File tokensFile = new File(dir, "tokens.txt");
            // The font file counts as required, so a model without it is treated as not
            // downloaded.
            File fontFile = new File(dir, "msyh.ttc");

            // 所有必要文件都存在且大小大于0
            return modelFile.exists() && modelFile.length() > 0 &&
                    tokensFile.exists() && tokensFile.length() > 0 &&
                    fontFile.exists() && fontFile.length() > 0;
        }

        /**
         * 获取模型文件路径
         */
        public String getModelPath() {
            // The absolute path of the onnx file, not of the directory.
            return localFile.getAbsolutePath();
        }
    }

    /**
     * 获取可用模型列表
     */
    public static List<ModelInfo> getAvailableModels(Context context) {
        List<ModelInfo> models = new ArrayList<>();

        // 先尝试获取在线配置
        List<ModelInfo> onlineModels = fetchOnlineModelInfo(context);

        // An empty online list covers a failed request, a non-200 reply and a reply that parsed to
        // no models alike, and each of these falls through to the local scan.
        if (!onlineModels.isEmpty()) {
            // 如果成功获取在线配置，检查本地文件状态
            for (ModelInfo model : onlineModels) {
                // Only the local state is filled in; the online fields such as size and
                // description are kept as the config gave them.
                model.isDownloaded = model.localFile.exists();
                model.isComplete = model.checkModelComplete();
            }
            models = onlineModels;
        } else {
            // 获取在线配置失败，只显示本地已下载且文件完整的模型
            models = getLocalModels();
        }

        return models;
    }

    /**
     * 从在线获取模型信息（需要解密）
     */
    public static List<ModelInfo> fetchOnlineModelInfo(Context context) {
        // Returned even on failure, so callers get an empty or partial list, never null.
        List<ModelInfo> models = new ArrayList<>();

        HttpURLConnection connection = null;
        try {
            URL url = new URL(CONFIG_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connect and read each time out after 15 seconds, so a dead server costs at most
            // about 30 seconds here.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Any other status leaves the list empty without logging.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;

                // readLine drops line breaks, so the body is joined into one line before
                // decryption and JSON parsing.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                // 尝试解密响应内容
                String encryptedContent = response.toString().trim();
                String decryptedContent = null;

                try {
                    // 使用上下文包名作为密码
                    String password = getDecryptionPassword(context);
                    // If decryption throws, the body is kept unchanged and parsed as plain JSON. A
                    // successful decrypt is used as is.
                    decryptedContent = Encryption.decryptDigitsToString(encryptedContent, password);
                } catch (Exception e) {
                    // 如果解密失败，说明可能是明文JSON
                    decryptedContent = encryptedContent;
                }

                // Text that starts with neither a brace nor a bracket matches neither branch and
                // yields an empty list.
                String jsonContent = decryptedContent.trim();

                // 检查是否是有效的JSON
                if (jsonContent.startsWith("{")) {
                    // 单个模型对象
                    JSONObject modelJson = new JSONObject(jsonContent);
                    // A single object becomes a one-element list.
                    ModelInfo model = new ModelInfo(modelJson);
                    models.add(model);
                } else if (jsonContent.startsWith("[")) {
                    // 模型数组
                    JSONArray modelsArray = new JSONArray(jsonContent);
                    // Models are appended one by one. If, say, the third element fails to parse,
                    // the first two stay in the returned list.
                    for (int i = 0; i < modelsArray.length(); i++) {
                        JSONObject modelJson = modelsArray.getJSONObject(i);
                        ModelInfo model = new ModelInfo(modelJson);
                        models.add(model);
                    }
                }
            }
        } catch (Exception e) {
            // Network, decryption fallback and JSON errors all end here and are logged with the
            // stack trace.
            Log.e(TAG, "fetchOnlineModelInfo error", e);
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, including after a non-200 status.
                connection.disconnect();
            }
        }

        return models;
    }

    /**
     * 获取本地已下载且文件完整的模型
     */
    public static List<ModelInfo> getLocalModels() {
        List<ModelInfo> models = new ArrayList<>();

        // Only names listed in SUPPORTED_MODELS are checked; other folders under BASE_MODEL_DIR
        // are ignored.
        for (String modelName : SUPPORTED_MODELS) {
            // The same path that the ModelInfo constructor builds from BASE_MODEL_DIR plus name.
            File modelDir = new File(BASE_MODEL_DIR + modelName);
            File modelFile = new File(modelDir, "model.int8.onnx");
            File tokensFile = new File(modelDir, "tokens.txt");
            File fontFile = new File(modelDir, "msyh.ttc");

            // 检查所有必要文件是否都存在
            if (modelFile.exists() && modelFile.length() > 0 &&
                    tokensFile.exists() && tokensFile.length() > 0 &&
                    fontFile.exists() && fontFile.length() > 0) {
                try {
                    // An empty JSON object has no download array, so the constructor prints the
                    // caught exception and leaves download empty. The fields are then overwritten
                    // below.
                    ModelInfo model = new ModelInfo(new JSONObject());
                    model.name = modelName;
                    model.description = "本地" + modelName + "模型";
                    model.usecase = "已下载的语音识别模型";
                    model.pros = "本地可用";
                    model.cons = "需要联网更新";
                    // 计算总大小
                    long totalSize = modelFile.length() + tokensFile.length() + fontFile.length();
                    // For example, files totalling 1572864 bytes give 1.5MB.
                    model.size = formatFileSize(totalSize);
                    // The constructor ran before name was set, so its path did not include
                    // modelName. Reassigning localFile makes getModelDir resolve to modelDir.
                    model.localFile = modelFile;
                    model.isDownloaded = true;
                    model.isComplete = true;
                    // Only models whose three files all exist and are non-empty reach the list.
                    models.add(model);
                } catch (Exception e) {
                    // 忽略错误
                }
            }
        }

        return models;
    }

    /**
     * 下载模型（支持单文件和分段文件）
     */
    public static void downloadModel(Context context, ModelInfo model, DownloadListener listener) {
        // Returns at once. All listener calls below happen on this new thread, not on the caller's
        // thread.
        new Thread(() -> {
            try {
                File modelDir = model.getModelDir();
                // Created before parsing, so even a failed parse leaves an empty model directory
                // behind.
                if (!modelDir.exists()) {
                    modelDir.mkdirs();
                }

                // 通知开始下载
                listener.onProgress(0);

                // 解析所有URL（处理蓝奏云链接）
                boolean parseSuccess = parseAllUrls(model, listener);
                // A single unresolved link aborts the whole download before any data is fetched.
                if (!parseSuccess) {
                    listener.onError("解析链接失败");
                    return;
                }

                // 判断是单文件还是多文件下载
                if (model.parsedUrls.size() == 1) {
                    // 单文件下载
                    downloadSingleFile(model, model.parsedUrls.get(0), listener);
                } else {
                    // 多文件下载（wx0, wx1等）
                    downloadAndMergeFiles(model, listener);
                }

            } catch (Exception e) {
                // Catches exceptions that escape the helpers, including any thrown by the listener
                // itself.
                listener.onError("下载失败");
            }
        }).start();
    }

    /**
     * 解析所有URL（处理蓝奏云等链接）
     */
    public static boolean parseAllUrls(ModelInfo model, DownloadListener listener) {
        // Clearing first keeps links from an earlier call from being mixed with this one.
        model.parsedUrls.clear();

        for (int i = 0; i < model.download.size(); i++) {
            String originalUrl = model.download.get(i);
            // The value is capped at 10. With 3 links, i=0 gives 0, and i=1 gives 33, which
            // becomes 10, so the bar reaches 10 after the first link.
            listener.onProgress(Math.min(i * 100 / model.download.size(), 10)); // 进度0-10%

            // Reset for each link, so the last failed result of one link cannot leak into the
            // next.
            String actualUrl = null;

            // 重试逻辑
            for (int retry = 0; retry < MAX_RETRY_COUNT; retry++) {
                try {
                    // Matching links are resolved through parseLanzouUrl with an empty password.
                    // Other links are used as given without any request.
                    if (isLanzouCloudLink(originalUrl)) {
                        // 蓝奏云链接需要解析
                        actualUrl = parseLanzouUrl(originalUrl, "", listener);
                        // A result that does not start with http counts as a failure and leads to
                        // the wait and retry below.
                        if (actualUrl != null && actualUrl.startsWith("http")) {
                            break; // 解析成功
                        }
                    } else {
                        // 普通链接直接使用
                        actualUrl = originalUrl;
                        break;
                    }
                } catch (Exception e) {
                    // A thrown parse counts as a failed attempt, just like a bad result.
                    actualUrl = null;
                }

                // 解析失败，等待后重试
                if (retry < MAX_RETRY_COUNT - 1) {
                    // Waits 2 seconds between attempts but not after the last. With 20 attempts
                    // that is up to 19 waits, on top of up to 30 seconds per parse attempt.
                    try {
                        Thread.sleep(2000); // 等待2秒后重试
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // An interrupt stops the retries for this link, and the check below then
                        // decides with whatever the last attempt produced.
                        break;
                    }
                }
            }

            // Returns early with parsedUrls holding only the links resolved so far.
            if (actualUrl == null || !actualUrl.startsWith("http")) {
                return false; // 解析失败
            }

            // Kept at the same index as its download entry, which later fixes the chunk order.
            model.parsedUrls.add(actualUrl);
        }

        return true;
    }

    /**
     * 下载单个文件并解压
     */
    public static void downloadSingleFile(ModelInfo model, String url, DownloadListener listener) {
        HttpURLConnection connection = null;
        FileOutputStream fos = null;
        InputStream is = null;

        // Counts failed attempts of every kind: bad status, incomplete unpack or exception.
        int retryCount = 0;
        boolean success = false;

        File modelDir = model.getModelDir();

        // Ends on success or after MAX_DOWNLOAD_RETRY failed attempts. onError is raised once, on
        // the attempt that reaches the limit.
        while (retryCount < MAX_DOWNLOAD_RETRY && !success) {
            try {
                URL downloadUrl = new URL(url);
                connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
                connection.connect();

                int responseCode = connection.getResponseCode();
                // A non-200 reply is retried at once, with no 2-second wait.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    retryCount++;
                    if (retryCount >= MAX_DOWNLOAD_RETRY) {
                        listener.onError("服务器错误");
                    }
                    // continue still runs the finally block, which disconnects this connection
                    // before the next attempt.
                    continue;
                }

                // Returns -1 when the server sends no length. Progress then stays at 10 until the
                // final 100.
                int fileLength = connection.getContentLength();
                is = connection.getInputStream();

                // 保存zip文件（模型名为zip文件名）
                File zipFile = new File(modelDir, model.name + ".zip");
                // Overwrites any zip of the same name left by an earlier attempt.
                fos = new FileOutputStream(zipFile);

                byte[] buffer = new byte[8192];
                int len;
                long total = 0;

                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;

                    if (fileLength > 0) {
                        // 进度从10%开始到100%
                        int progress = (int) (10 + (total * 90 / fileLength));
                        // For example, fileLength 1000 and total 500 give 10 + 45 = 55. The full
                        // file gives 100.
                        listener.onProgress(progress);
                    }
                }

                fos.close();
                is.close();
                // Nulled after closing so the finally block does not close them again.
                fos = null;
                is = null;

                // 解压文件到模型目录
                unzipModel(zipFile, modelDir);

                // 删除zip文件
                zipFile.delete();

                // 验证下载的文件是否完整
                if (model.checkModelComplete()) {
                    // Success is judged only by the three required files existing and being
                    // non-empty after the unzip.
                    success = true;
                    listener.onProgress(100);
                    listener.onSuccess();
                    return;
                } else {
                    // An incomplete unpack counts as a failed attempt and downloads the whole zip
                    // again.
                    retryCount++;
                    if (retryCount >= MAX_DOWNLOAD_RETRY) {
                        listener.onError("模型文件不完整");
                    }
                    continue;
                }

            } catch (Exception e) {
                // An exception also counts as an attempt and, unless it was the last, is followed
                // by a 2-second wait.
                retryCount++;
                if (retryCount >= MAX_DOWNLOAD_RETRY) {
                    listener.onError("下载失败");
                } else {
                    // 等待后重试
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored, but the loop still goes on to the next
                        // attempt.
                        Thread.currentThread().interrupt();
                    }
                }
            } finally {
                try {
                    // Close errors are swallowed so they cannot hide the outcome of the attempt.
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (Exception e) {
                    // 忽略关闭异常
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * 并发下载多个分片并合并
     */
    public static void downloadAndMergeFiles(ModelInfo model, DownloadListener listener) {
        try {
            // At most three chunks download at once; the rest wait in the pool's queue.
            ExecutorService executorService = Executors.newFixedThreadPool(3);
            List<Future<File>> futures = new ArrayList<>();
            // Only the calling thread appends to this list, in future order.
            List<File> downloadedFiles = Collections.synchronizedList(new ArrayList<>());

            File modelDir = model.getModelDir();

            // 并发下载所有分片
            for (int i = 0; i < model.parsedUrls.size(); i++) {
                // Captured for the lambda so each task writes its own wx index file.
                final int index = i;
                final String url = model.parsedUrls.get(i);

                Callable<File> task = () -> {
                    File chunkFile = null;
                    int retry = 0;
                    // Each chunk gets MAX_DOWNLOAD_RETRY attempts on its own, independent of the
                    // other chunks.
                    while (retry < MAX_DOWNLOAD_RETRY) {
                        try {
                            URL downloadUrl = new URL(url);
                            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
                            connection.setRequestMethod("GET");
                            connection.setConnectTimeout(30000);
                            connection.setReadTimeout(30000);
                            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
                            connection.connect();

                            // 服务器错误时立即重试
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                // A non-200 reply is retried at once, with no wait.
                                connection.disconnect();
                                retry++;
                                continue;
                            }

                            // 保存为wx$index.$name.zip格式
                            chunkFile = new File(modelDir, String.format("wx%d.%s.zip", index, model.name));

                            // Both streams close here even if the copy throws, and the catch below
                            // then deletes the partial file.
                            try (InputStream is = connection.getInputStream();
                                 FileOutputStream fos = new FileOutputStream(chunkFile)) {
                                byte[] buffer = new byte[8192];
                                int len;
                                while ((len = is.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len);
                                }
                            }
                            connection.disconnect();

                            // Any non-empty file is accepted. Its size is not compared with a
                            // Content-Length.
                            if (chunkFile.exists() && chunkFile.length() > 0) {
                                return chunkFile;
                            }
                            // 空文件删除后立即重试
                            if (chunkFile.exists()) {
                                // An empty file is removed before the next attempt.
                                chunkFile.delete();
                            }
                            retry++;
                        } catch (Exception e) {
                            retry++;
                            if (chunkFile != null && chunkFile.exists()) {
                                chunkFile.delete();
                            }
                            if (retry >= MAX_DOWNLOAD_RETRY) {
                                // Thrown from the task, it reaches the waiting loop wrapped in an
                                // ExecutionException from Future.get.
                                throw new Exception("分块下载失败");
                            }
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                // Rethrowing ends this task, and its future then reports the
                                // failure.
                                throw ie;
                            }
                        }
                    }
                    // Reached when every attempt ended in a non-200 status or an empty file.
                    throw new Exception("分块下载失败");
                };

                futures.add(executorService.submit(task));
            }

            // 等待所有下载完成
            for (int i = 0; i < futures.size(); i++) {
                try {
                    // get blocks in index order, so progress advances in chunk order even if later
                    // chunks finish first.
                    File result = futures.get(i).get();
                    downloadedFiles.add(result);
                    // For example, with 4 chunks the values are 30, 50, 70 and 90 after chunks 0
                    // to 3.
                    int progress = 10 + ((i + 1) * 80 / futures.size()); // 进度10-90%
                    listener.onProgress(progress);
                } catch (Exception e) {
                    // shutdownNow interrupts running chunk tasks. Chunk files already written stay
                    // in the model directory.
                    executorService.shutdownNow();
                    listener.onError("分块下载失败");
                    return;
                }
            }

            // All futures are done, so this only releases the pool's threads.
            executorService.shutdown();
            // Reported before the merge starts.
            listener.onProgress(95); // 准备合并，进度95%

            // 合并文件为模型名.zip
            File mergedFile = new File(modelDir, model.name + ".zip");

            // 按文件名中的索引排序（wx0, wx1...）
            Collections.sort(downloadedFiles, (file1, file2) -> {
                // For example, wx12.sensevoice.zip splits to wx12, and substring(2) gives 12. The
                // numeric compare puts wx10 after wx2.
                String name1 = file1.getName().split("\\.")[0]; // 提取wx序号部分
                String name2 = file2.getName().split("\\.")[0];
                int id1 = Integer.parseInt(name1.substring(2)); // wx后的数字
                int id2 = Integer.parseInt(name2.substring(2));
                return Integer.compare(id1, id2);
            });

            // The chunks go to Divider.merge in index order, with mergedFile as the target.
            Divider.merge(downloadedFiles, mergedFile);

            // 删除分片文件
            for (File chunk : downloadedFiles) {
                // The chunks are removed after the merge call returns, before the unzip runs.
                if (chunk.exists()) {
                    chunk.delete();
                }
            }

            // From here on only unzip and the completeness check remain.
            listener.onProgress(98); // 合并完成，进度98%

            // 解压文件到模型目录
            unzipModel(mergedFile, modelDir);

            // 删除合并的zip文件
            mergedFile.delete();

            // 验证模型完整性
            if (model.checkModelComplete()) {
                // Same completeness rule as the single-file path: all three required files present
                // and non-empty.
                listener.onProgress(100);
                listener.onSuccess();
            } else {
                // No retry here; the caller has to start downloadModel again.
                listener.onError("模型文件不完整");
            }

        } catch (Exception e) {
            // Errors from merging or unzipping, including the path check in unzipModel, end here.
            listener.onError("下载失败");
        }
    }

    /**
     * 检查是否是蓝奏云链接
     */
    public static boolean isLanzouCloudLink(String url) {
        // A plain substring test anywhere in the URL. Any URL containing lanzou matches, the
        // longer variants included.
        return url != null && (url.contains("lanzou") || url.contains("lanzoux") ||
                url.contains("lanzouf") || url.contains("lanzouu"));
    }

    /**
     * 使用LanzouyunDownload解析链接
     */
    public static String parseLanzouUrl(String url, String pwd, DownloadListener listener) {
        // A one-element array lets the callback, which runs in an inner class, store the result.
        final String[] result = {null};
        // A single count, so the first log line that carries an address releases the waiting
        // thread.
        final CountDownLatch latch = new CountDownLatch(1);

        // The result arrives only through log messages, so parsing depends on the exact marker
        // text in them.
        LanzouyunDownload downloader = new LanzouyunDownload(new LanzouyunDownload.LogCallback() {
            @Override
            public void onLog(String message) {
                // 解析下载地址
                if (message.contains("下载地址:")) {
                    // The text after the first marker, trimmed, becomes the result.
                    String[] parts = message.split("下载地址:");
                    // A marker with nothing after it is ignored and the wait goes on.
                    if (parts.length > 1) {
                        result[0] = parts[1].trim();
                        latch.countDown();
                    }
                }
            }
        });

        // parse is followed by a wait on the latch below, since the address is expected through
        // the callback.
        downloader.parse(url, pwd);

        try {
            // Waits at most 30 seconds. A timeout returns null, which parseAllUrls treats as a
            // failed attempt.
            boolean success = latch.await(30, TimeUnit.SECONDS);
            if (!success) {
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored so parseAllUrls can stop retrying.
            return null;
        } finally {
            // release runs on every path, including timeout and interrupt.
            downloader.release();
        }

        // Only the first address counts; a later message cannot change the result.
        return result[0];
    }

    /**
     * 解压模型文件
     */
    public static void unzipModel(File zipFile, File targetDir) throws Exception {
        // Ensures the target exists before its canonical path is taken.
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        // The canonical path resolves dot segments and links, so the containment check below
        // compares real locations.
        String targetPath = targetDir.getCanonicalPath();
        // The trailing separator keeps a sibling directory such as sensevoice2 from matching a
        // target named sensevoice.
        String targetPrefix = targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator;

        // Entries are read in stream order, so directory entries need not come before the files
        // they hold.
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entry;

        while ((entry = zis.getNextEntry()) != null) {
            // 直接解压到目标目录
            File outputFile = new File(targetDir, entry.getName());
            // An entry name such as ../x resolves outside the target and is caught by the check
            // below.
            String outputPath = outputFile.getCanonicalPath();
            // Entries outside the target directory stop the whole unzip with an exception; files
            // written before that stay.
            if (!outputPath.equals(targetPath) && !outputPath.startsWith(targetPrefix)) {
                zis.close();
                throw new Exception("压缩包条目路径无效: " + entry.getName());
            }

            if (entry.isDirectory()) {
                // Directory entries only create folders; no data is written for them.
                outputFile.mkdirs();
            } else {
                // 确保父目录存在
                outputFile.getParentFile().mkdirs();

                // Existing files with the same name are overwritten.
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    // Reading stops at the end of the current entry, not of the whole zip.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
            }

            // Moves the stream to the next entry.
            zis.closeEntry();
        }

        zis.close();
    }

    /**
     * 删除本地模型
     */
    public static boolean deleteModel(ModelInfo model) {
        try {
            // 获取模型目录
            File modelDir = model.getModelDir();

            // A directory that does not exist counts as already deleted.
            if (modelDir != null && modelDir.exists()) {
                // 删除目录下的所有文件
                File[] files = modelDir.listFiles();
                // listFiles returns null if the directory cannot be read, and then no files are
                // removed.
                if (files != null) {
                    for (File file : files) {
                        // delete removes only files and empty subdirectories. If anything remains,
                        // the directory delete below returns false.
                        file.delete();
                    }
                }

                // 删除空目录
                return modelDir.delete();
            }
            // Reached when there was nothing to delete.
            return true;
        } catch (Exception e) {
            // Any exception is reported as false.
            return false;
        }
    }

    /**
     * 获取解密密码（使用包名）
     */
    public static String getDecryptionPassword(Context context) {
        // Without a context, the decryption in fetchOnlineModelInfo is tried with an empty
        // password.
        if (context == null) {
            return "";
        }
        // The password is the package name of the running app.
        return context.getPackageName();
    }

    /**
     * 格式化文件大小
     */
    public static String formatFileSize(long size) {
        // For example, 512 gives 512B, 1536 gives 1.5KB and 1572864 gives 1.5MB.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // String.format uses the default locale, so the decimal separator can be a comma on
            // some devices.
            return String.format("%.1fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.1fMB", size / (1024.0 * 1024));
        } else {
            return String.format("%.1fGB", size / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * 下载进度监听器
     */
    public interface DownloadListener {
        /**
         * Values run from 0 to 100: 0 to 10 while links resolve, then the download phase, then 95,
         * 98 and 100 for multi-chunk downloads.
         */
        void onProgress(int progress);

        /**
         * Called only after the completeness check passes.
         */
        void onSuccess();

        /**
         * Receives short Chinese messages. Calls come from background threads, so UI work needs a
         * switch to the main thread.
         */
        void onError(String error);
    }
}
