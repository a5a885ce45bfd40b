/*
 * Fetches two JSON documents from a fixed server with HTTP GET. The update payload is returned raw
 * and trimmed for the caller to decode, and the web content object is flattened into a string map.
 * Both go through httpGet, which yields null for any status other than 200. fetchWebContent wraps
 * it in its own thread and delivers success or failure on the main looper.
 */
package com.welnotra.atool;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 服务器接口：更新信息（数字编码，由 AppUpdate 解码）和网页内容（联系方式等）。
 */
public class Tool {
    private static final String TAG = "Tool";

    // 更新信息（数字编码的 JSON）
    private static final String UPDATE_URL = "http://api.atool.example/apimodel/update.json";
    // 网页内容（JSON 对象，键值均为字符串，如 contact_qq、QQ群）
    private static final String WEB_CONTENT_URL = "http://api.atool.example/apimodel/web.json";

    /**
     * fetchWebContent calls both methods on the main thread.
     */
    public interface WebContentCallback {
        void onResult(Map<String, String> data);

        void onError(Exception e);
    }

    /**
     * 同步获取更新信息正文（未解码），服务器未返回 200 时返回 null。须在后台线程调用。
     */
    public static String fetchEncryptedJsonSync() throws IOException {
        // Blocks for up to 10 s while connecting and 15 s for each read through httpGet; IO errors
        // propagate to the caller.
        String body = httpGet(UPDATE_URL);
        return body == null ? null : body.trim();
    }

    /**
     * 在后台线程获取网页内容，结果在主线程回调。
     */
    public static void fetchWebContent(WebContentCallback callback) {
        new Thread(() -> {
            // Built inside the worker but bound to the main looper, so callbacks run on the UI
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            try {
                String body = httpGet(WEB_CONTENT_URL);
                if (body == null) {
                    // A non-200 response is turned into an exception so it reaches onError like
                    // parse and network errors do.
                    throw new IOException("网页内容获取失败");
                }
                JSONObject obj = new JSONObject(body.trim());
                Map<String, String> data = new HashMap<>();
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns non-string values into text: the number 123 becomes "123",
                    // and a nested object becomes its JSON text.
                    data.put(key, obj.optString(key, ""));
                }
                handler.post(() -> callback.onResult(data));
            } catch (Exception e) {
                Log.e(TAG, "fetchWebContent", e);
                handler.post(() -> callback.onError(e));
            }
        }).start();
    }

    private static String httpGet(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
            // The body of a non-200 response is never read; callers only see null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
