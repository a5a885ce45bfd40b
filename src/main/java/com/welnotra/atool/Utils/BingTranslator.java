/*
 * Sends text to a translation service over HTTP and reads back the first translation; it can also
 * probe the service by requesting its language list. Each method opens and disconnects its own
 * connection and reports failure as false or null instead of throwing.
 */
package com.welnotra.atool.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 机器翻译接口客户端。
 * 请求：POST JSON {"text": 原文, "to": 目标语言代码（如 zh-Hans、en）}
 * 响应：JSON {"translations": [{"text": 译文, "to": 目标语言代码}]}
 * 每次调用使用独立的连接，可在多个线程中同时调用。
 */
public class BingTranslator {

    private static final String API_BASE = "http://api.atool.example/translator/api/";
    private static final String TRANSLATE_URL = API_BASE + "translate";
    private static final String LANGUAGES_URL = API_BASE + "languages";

    /**
     * 检查翻译服务是否可达。须在后台线程调用。
     */
    public static boolean checkNetwork() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(LANGUAGES_URL).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Only the status is read, with 5 s limits for connecting and reading; any non-200
            // status, timeout or exception counts as unreachable.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 翻译一段文本，失败时返回 null。
     */
    public static String translate(String text, String langCode) {
        // Empty text is still sent; only a null text or a missing language skips the request.
        if (text == null || langCode == null || langCode.isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            JSONObject request = new JSONObject();
            request.put("text", text);
            request.put("to", langCode);
            // The length comes from the UTF-8 bytes, not the characters: "你好" is 2 characters but
            // 6 bytes, and the fixed-length mode below needs the byte count.
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);

            conn = (HttpURLConnection) new URL(TRANSLATE_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Fixed-length streaming sends the body without buffering it and requires exactly
            // body.length bytes to be written.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // Any non-200 status returns null without reading the error body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    response.write(buffer, 0, len);
                }
            }
            JSONArray translations = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONArray("translations");
            if (translations.length() == 0) return null;
            // Only the first entry is used; a response without "translations" or "text" throws
            // inside the try and also returns null.
            return translations.getJSONObject(0).getString("text");
        } catch (Exception e) {
            // Network, JSON and encoding errors all become null, so callers cannot tell them
            // apart.
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
