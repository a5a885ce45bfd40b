package com.welnotra.atool.host;

import static com.welnotra.atool.host.NetworkStandIn.json;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * STAND-IN for the link-parse servers (part of {@link NetworkStandIn}, which hands it every request
 * first): the shared API config list that ApiManagementFragment shows, the configs themselves, and a
 * parse API that those configs point at, with the media it names.
 *
 *   models.atool.example /apimodel/api/list.json   shared configs: [{name, author, time, url}]
 *                        /apimodel/api/&lt;file&gt;.json  one config (the ApiConfig format)
 *   api.atool.example    /parse/api?url=&lt;link&gt;[&amp;count=n]  parse answer {code, msg, data:{title, author,
 *                        cover, music, video, images:[{name, url}]}} for a share link; code 400 with a
 *                        message for a missing or malformed link
 *                        /parse/media/&lt;id&gt;/{cover.jpg, music.mp3, video.mp4, img&lt;i&gt;.jpg}  media made
 *                        by ffmpeg (a colour frame, a tone, a one-second test clip)
 */
final class LinkParseStandIn {

    private static final String LIST_HOST = "models.atool.example";
    private static final String API_HOST = "api.atool.example";
    private static final String PARSE_API = "http://" + API_HOST + "/parse/api";

    /** file -> {name, author, time, config JSON} */
    private static final Map<String, String[]> CONFIGS = new LinkedHashMap<>();
    private static final Map<String, byte[]> media = new ConcurrentHashMap<>();

    static {
        CONFIGS.put("video_parse.json", new String[]{"短视频解析", "ATool", "2024-05-01 10:00",
                "{\"name\":\"短视频解析\",\"apiUrl\":\"" + PARSE_API + "\",\"fields\":["
                        + "{\"key\":\"title\",\"displayName\":\"标题\",\"path\":\"$.data.title\",\"type\":\"text\"},"
                        + "{\"key\":\"author\",\"displayName\":\"作者\",\"path\":\"$.author\",\"type\":\"text\"},"
                        + "{\"key\":\"cover\",\"displayName\":\"封面\",\"path\":\"$.data.cover\",\"type\":\"image\"},"
                        + "{\"key\":\"music\",\"displayName\":\"背景音乐\",\"path\":\"$.data.music\",\"type\":\"audio\"},"
                        + "{\"key\":\"video\",\"displayName\":\"视频\",\"path\":\"$.data.video\",\"type\":\"video\"}]}"});
        CONFIGS.put("album_parse.json", new String[]{"图集解析", "小明", "2024-06-12 21:30",
                "{\"name\":\"图集解析\",\"apiUrl\":\"" + PARSE_API + "\",\"requestParams\":["
                        + "{\"key\":\"url\",\"displayName\":\"分享链接\",\"required\":true},"
                        + "{\"key\":\"count\",\"displayName\":\"图片数量\",\"required\":false,\"defaultValue\":\"3\"}],"
                        + "\"fields\":[{\"key\":\"title\",\"displayName\":\"标题\",\"path\":\"$.data.title\",\"type\":\"text\"}],"
                        + "\"arrayConfig\":{\"arrayPath\":\"$.data.images\",\"itemSeparator\":\"-\","
                        + "\"itemTitleTemplate\":\"第{index}张\",\"maxItems\":5,\"fields\":["
                        + "{\"displayName\":\"图片\",\"itemTitle\":\"$.name\",\"path\":\"$.url\",\"type\":\"image\"}]}}"});
    }

    private LinkParseStandIn() {
    }

    /** Serves the request when it is one of these routes; false leaves it to the caller. */
    static boolean handle(HttpExchange ex, String host, String path, String query) throws IOException {
        if (LIST_HOST.equals(host) && path.startsWith("/apimodel/api/")) {
            String file = path.substring("/apimodel/api/".length());
            if (file.equals("list.json")) {
                StringBuilder sb = new StringBuilder("[");
                for (Map.Entry<String, String[]> e : CONFIGS.entrySet()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append("{\"name\":").append(json(e.getValue()[0])).append(",\"author\":").append(json(e.getValue()[1]))
                            .append(",\"time\":").append(json(e.getValue()[2])).append(",\"url\":")
                            .append(json("http://" + LIST_HOST + "/apimodel/api/" + e.getKey())).append('}');
                }
                send(ex, 200, "application/json", sb.append(']').toString().getBytes(StandardCharsets.UTF_8));
            } else if (CONFIGS.containsKey(file)) {
                send(ex, 200, "application/json", CONFIGS.get(file)[3].getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
            return true;
        }
        if (API_HOST.equals(host) && path.equals("/parse/api")) {
            send(ex, 200, "application/json", parse(params(query)).getBytes(StandardCharsets.UTF_8));
            return true;
        }
        if (API_HOST.equals(host) && path.startsWith("/parse/media/")) {
            String name = path.substring("/parse/media/".length());
            byte[] body = name.matches("\\w+/(cover\\.jpg|music\\.mp3|video\\.mp4|img\\d+\\.jpg)")
                    ? media.computeIfAbsent(name, LinkParseStandIn::make) : null;
            if (body == null) send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp3") ? "audio/mpeg" : "video/mp4", body);
            return true;
        }
        return false;
    }

    /** The answer for a share link: its title and the media of the work it names. */
    private static String parse(Map<String, String> params) {
        String link = params.get("url");
        if (link == null || link.isEmpty()) return "{\"code\":400,\"msg\":\"缺少url参数\"}";
        if (!link.matches("https?://[^\\s/]+/\\S*")) return "{\"code\":400,\"msg\":\"不是有效的分享链接\"}";
        CRC32 crc = new CRC32();
        crc.update(link.getBytes(StandardCharsets.UTF_8));
        String id = Long.toString(crc.getValue(), 36);
        String base = "http://" + API_HOST + "/parse/media/" + id + "/";
        String[] segments = link.replaceFirst("[?#].*$", "").split("/");
        String title = "作品 " + (segments.length > 3 ? segments[segments.length - 1] : id);
        int count = 0;
        try {
            count = Math.max(0, Math.min(20, Integer.parseInt(params.getOrDefault("count", "0"))));
        } catch (NumberFormatException ignored) {
            // no album
        }
        List<String> images = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            images.add("{\"name\":" + json(title + " 图" + i) + ",\"url\":" + json(base + "img" + i + ".jpg") + "}");
        }
        return "{\"code\":200,\"msg\":\"解析成功\",\"data\":{\"title\":" + json(title)
                + ",\"author\":\"ATool 作者\",\"cover\":" + json(base + "cover.jpg")
                + ",\"music\":" + json(base + "music.mp3") + ",\"video\":" + json(base + "video.mp4")
                + ",\"images\":[" + String.join(",", images) + "]}}";
    }

    /** Makes one media file with ffmpeg; null when ffmpeg fails. */
    private static byte[] make(String name) {
        String file = name.substring(name.indexOf('/') + 1);
        String[] args;
        if (file.equals("music.mp3")) {
            args = new String[]{"-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:a", "libmp3lame"};
        } else if (file.equals("video.mp4")) {
            args = new String[]{"-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1",
                    "-f", "lavfi", "-i", "sine=frequency=660:duration=1", "-c:v", "mpeg4", "-c:a", "aac", "-shortest"};
        } else {
            String colour = file.equals("cover.jpg") ? "blue" : "0x" + String.format("%06x", (file.hashCode() & 0xFFFFFF));
            args = new String[]{"-f", "lavfi", "-i", "color=c=" + colour + ":s=64x48", "-frames:v", "1"};
        }
        try {
            File out = File.createTempFile("linkparse", file.substring(file.lastIndexOf('.')));
            try {
                List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
                cmd.addAll(List.of(args));
                cmd.add(out.getAbsolutePath());
                Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                return p.waitFor() == 0 ? Files.readAllBytes(out.toPath()) : null;
            } finally {
                out.delete();
            }
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("application/json") ? "; charset=utf-8" : ""));
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
