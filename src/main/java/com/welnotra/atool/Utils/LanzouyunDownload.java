package com.welnotra.atool.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网盘分享链接解析：把分享链接转换为直链。
 * 1. 打开分享页（有提取码时附加参数 pwd），页面中 class="download" 的链接是下载链接；
 *    没有下载链接时，class="error" 的内容是原因（如需要提取码、提取码错误）。
 * 2. 请求下载链接（不跟随跳转），302 的 Location 即直链；直接返回 200 时下载链接本身就是直链。
 * 每一步输出一行日志，成功时输出 "下载地址:<直链>"，失败时输出以 "[错误]" 开头的一行。
 */
public class LanzouyunDownload {

    public interface LogCallback {
        void onLog(String message);
    }

    private static final Pattern DOWNLOAD_LINK = Pattern.compile(
            "<a[^>]*class=\"download\"[^>]*href=\"([^\"]+)\"|<a[^>]*href=\"([^\"]+)\"[^>]*class=\"download\"");
    private static final Pattern FILE_NAME = Pattern.compile("class=\"filename\"[^>]*>([^<]*)<");
    private static final Pattern ERROR_TEXT = Pattern.compile("class=\"error\"[^>]*>([^<]*)<");

    private final LogCallback callback;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "LanzouyunDownload");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean released = false;

    public LanzouyunDownload(LogCallback callback) {
        this.callback = callback;
    }

    /**
     * 在后台解析，结果通过日志回调给出。
     */
    public void parse(String url, String password) {
        if (released) return;
        executor.execute(() -> executePHPLogic(url, password));
    }

    /**
     * 同步解析，返回全部日志行（以换行分隔）。
     */
    public String executePHPLogic(String url, String password) {
        StringBuilder lines = new StringBuilder();
        try {
            log(lines, "开始解析: " + url);
            String pageUrl = url;
            if (password != null && !password.isEmpty()) {
                pageUrl += (url.contains("?") ? "&" : "?") + "pwd="
                        + URLEncoder.encode(password, "UTF-8");
            }

            HttpURLConnection page = open(pageUrl);
            int code = page.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                page.disconnect();
                log(lines, "[错误] 分享页无法打开: " + code);
                return lines.toString();
            }
            String html = readAll(page);
            page.disconnect();

            Matcher name = FILE_NAME.matcher(html);
            if (name.find()) {
                log(lines, "文件名: " + name.group(1).trim());
            }

            Matcher link = DOWNLOAD_LINK.matcher(html);
            if (!link.find()) {
                Matcher error = ERROR_TEXT.matcher(html);
                log(lines, "[错误] " + (error.find() ? error.group(1).trim() : "未找到下载链接"));
                return lines.toString();
            }
            String href = link.group(1) != null ? link.group(1) : link.group(2);
            URL downloadLink = new URL(new URL(url), href.replace("&amp;", "&"));
            log(lines, "下载链接: " + downloadLink);

            HttpURLConnection file = open(downloadLink.toString());
            file.setInstanceFollowRedirects(false);
            code = file.getResponseCode();
            String location = file.getHeaderField("Location");
            file.disconnect();

            String direct;
            if (code >= 300 && code < 400 && location != null) {
                direct = new URL(downloadLink, location).toString();
            } else if (code == HttpURLConnection.HTTP_OK) {
                direct = downloadLink.toString();
            } else {
                log(lines, "[错误] 获取直链失败: " + code);
                return lines.toString();
            }
            log(lines, "下载地址:" + direct);
        } catch (Exception e) {
            log(lines, "[错误] " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        return lines.toString();
    }

    public void release() {
        released = true;
        executor.shutdownNow();
    }

    private void log(StringBuilder lines, String line) {
        if (lines.length() > 0) lines.append('\n');
        lines.append(line);
        if (callback != null && !released) {
            callback.onLog(line);
        }
    }

    private static HttpURLConnection open(String address) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
        return conn;
    }

    private static String readAll(HttpURLConnection conn) throws Exception {
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
