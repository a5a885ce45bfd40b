/*
 * Robolectric tests that drive the link-parsing screen, WatermarkFragment, from start to finish.
 * Each test writes a JSON parser config into the rule's user-file folder, then opens the screen,
 * either through the Other tab's card or directly. It then types a link into the first parameter
 * input, clicks parse and reads the rows that appear in the result container. The shared parse
 * helper waits until the result card turns visible before it collects those rows. Each test writes
 * its config before showing the screen. The download tests click the batch button, poll the status
 * text for 3/3 progress and probe the saved files in the project folder for stream type and
 * duration.
 */
package com.welnotra.atool.other;

import static com.welnotra.atool.other.OtherTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnotra.atool.R;
import com.welnotra.atool.model.WatermarkFragment;

import okhttp3.OkHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Robolectric runs the fragment, its views and the main looper on the JVM. The tests drive the UI
 * with performClick and wait on the result with polling helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkParseTest {
    /**
     * Each config's apiUrl is built from this base. The media addresses checked below sit on the
     * same host under /parse/media instead of /parse/api.
     */
    private static final String API = "http://api.atool.example/parse/api";

    /**
     * JUnit creates a new test instance, and with it a new rule, for every test method. Configs
     * are written to the rule's userfile folder and batch downloads are read from its project
     * folder.
     */
    @Rule public final OtherTestSupport support = new OtherTestSupport();

    /**
     * From the Other tab's card, with a config that sends the link as url=: the parse shows a row per
     * field (a field missing at the top level is found under $.data), and the batch download saves
     * the image, audio and video into the project folder.
     */
    @Test
    public void parsesLinkIntoRowsAndDownloadsMedia() throws Exception {
        // The order of the fields is the order of the rows checked below: two text rows, then
        // image, audio and video.
        config("video.json", "{\"name\":\"短视频解析\",\"apiUrl\":\"" + API + "\",\"fields\":["
                + "{\"displayName\":\"标题\",\"path\":\"$.data.title\",\"type\":\"text\"},"
                + "{\"displayName\":\"作者\",\"path\":\"$.author\",\"type\":\"text\"},"
                + "{\"displayName\":\"封面\",\"path\":\"$.data.cover\",\"type\":\"image\"},"
                + "{\"displayName\":\"背景音乐\",\"path\":\"$.data.music\",\"type\":\"audio\"},"
                + "{\"displayName\":\"视频\",\"path\":\"$.data.video\",\"type\":\"video\"}]}");
        // The assertion confirms that the card put a WatermarkFragment in android.R.id.content, so
        // the rows come from that screen.
        AppCompatActivity activity = OtherTestSupport.openCard(R.id.cardWatermark);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WatermarkFragment);

        List<View> rows = parse(activity, "http://v.share.example/video/7Xy2");
        // Five fields give five rows; no summary or separator rows appear without an arrayConfig.
        assertEquals(5, rows.size());
        // For text rows, assertRow gets the expected content and a null action. For media rows it
        // gets null content and the label of the action button.
        assertRow(rows.get(0), "标题", "作品 7Xy2", null);
        assertRow(rows.get(1), "作者", "ATool 作者", null);
        assertRow(rows.get(2), "封面", null, "下载图片");
        assertRow(rows.get(3), "背景音乐", null, "下载音频");
        assertRow(rows.get(4), "视频", null, "下载视频");
        // The token segment is matched with \w+ because it is derived from the link; the CRC32
        // test below computes it exactly.
        assertTrue(((TextView) rows.get(4).findViewById(R.id.tv_url)).getText().toString()
                .matches("地址: http://api\\.atool\\.example/parse/media/\\w+/video\\.mp4"));

        // Only the three media rows are downloaded, so the progress total is 3 and not 5.
        activity.findViewById(R.id.btn_download).performClick();
        TextView status = activity.findViewById(R.id.tv_download_status);
        waitFor("the downloads", 60, () -> status.getText().toString().startsWith("下载进度: 3/3"));
        // streamAndDuration returns the stream type at index 0 and the duration in seconds at
        // index 1. The saved cover image is expected to report a video stream.
        assertEquals("video", OtherTestSupport.streamAndDuration(new File(support.project, "封面.jpg"))[0]);
        String[] music = OtherTestSupport.streamAndDuration(new File(support.project, "背景音乐.mp3"));
        assertEquals("audio", music[0]);
        // A tolerance of 0.1 accepts any duration from 0.9 to 1.1 seconds.
        assertEquals(1.0, Double.parseDouble(music[1]), 0.1);
        String[] video = OtherTestSupport.streamAndDuration(new File(support.project, "视频.mp4"));
        assertEquals("video", video[0]);
        assertEquals(1.0, Double.parseDouble(video[1]), 0.1);
    }

    /**
     * A config with request parameters and an array: an empty optional parameter takes its default
     * (three pictures), each array item gets its numbered separator and a row titled by itemTitle.
     */
    @Test
    public void arrayConfigShowsOneRowPerItem() throws Exception {
        // Two request parameters: url is required, and count has the default value 3. The array
        // items live at $.data.images. Separator rows use the template with {index}, and each
        // image row is titled by the item's own $.name.
        config("album.json", "{\"name\":\"图集解析\",\"apiUrl\":\"" + API + "\",\"requestParams\":["
                + "{\"key\":\"url\",\"displayName\":\"分享链接\",\"required\":true},"
                + "{\"key\":\"count\",\"displayName\":\"图片数量\",\"defaultValue\":\"3\"}],"
                + "\"arrayConfig\":{\"arrayPath\":\"$.data.images\",\"itemSeparator\":\"-\","
                + "\"itemTitleTemplate\":\"第{index}张\",\"fields\":["
                + "{\"displayName\":\"图片\",\"itemTitle\":\"$.name\",\"path\":\"$.url\",\"type\":\"image\"}]}}");
        AppCompatActivity activity = OtherTestSupport.show(new WatermarkFragment());
        ViewGroup params = activity.findViewById(R.id.params_container);
        // One input per request parameter, so the container is expected to hold exactly two
        // children.
        assertEquals(2, params.getChildCount());
        // inputs walks the tree depth-first, so index 0 is the url input and index 1 is count.
        EditText count = inputs(params).get(1);
        assertEquals("3", count.getText().toString());
        // Clearing the optional input makes the parse fall back on its default of 3, as the
        // summary row below confirms.
        count.setText("");

        List<View> rows = parse(activity, "https://pics.share.example/a/album9");
        // 7 rows = 1 summary row + 3 items × (1 numbered separator + 1 image row).
        assertEquals(7, rows.size());
        assertRow(rows.get(0), "=== 搜索结果 ===", "共找到 3 个结果，显示 3 个", null);
        // Separators sit at rows 1, 3 and 5 and image rows at 2, 4 and 6; {index} counts from 1,
        // so row 1 reads 第1张 and row 5 reads 第3张.
        assertEquals("第1张", title(rows.get(1)));
        assertRow(rows.get(2), "作品 album9 图1", null, "下载图片");
        assertEquals("第3张", title(rows.get(5)));
        assertRow(rows.get(6), "作品 album9 图3", null, "下载图片");
    }

    /** A link with its own query reaches the API whole (the stand-in names media by the link's CRC32). */
    @Test
    public void linkWithItsOwnQueryIsSentWhole() throws Exception {
        config("video.json", "{\"name\":\"短视频解析\",\"apiUrl\":\"" + API + "\",\"fields\":["
                + "{\"displayName\":\"视频\",\"path\":\"$.data.video\",\"type\":\"video\"}]}");
        AppCompatActivity activity = OtherTestSupport.show(new WatermarkFragment());
        // The link carries its own query with two parameters joined by "&". If the link were cut
        // at its "?" or its "&", the checksum below would differ.
        String link = "http://v.share.example/video/7Xy2?share=1&lang=zh";
        List<View> rows = parse(activity, link);
        // The CRC32 is taken over the link's UTF-8 bytes. getValue returns the unsigned 32-bit
        // result in a long, so it is never negative and the base-36 string has no minus sign.
        CRC32 crc = new CRC32();
        crc.update(link.getBytes(StandardCharsets.UTF_8));
        assertEquals("地址: http://api.atool.example/parse/media/" + Long.toString(crc.getValue(), 36) + "/video.mp4",
                ((TextView) rows.get(0).findViewById(R.id.tv_url)).getText().toString());
    }

    /** An apiUrl with a query of its own gets its parameters after "&". */
    @Test
    public void apiUrlWithQueryTakesParameters() throws Exception {
        // The apiUrl already contains "?from=app", so the url parameter must be joined with "&".
        // The title row only shows the link's id if the API received the link.
        config("video.json", "{\"name\":\"短视频解析\",\"apiUrl\":\"" + API + "?from=app\",\"requestParams\":["
                + "{\"key\":\"url\",\"displayName\":\"分享链接\",\"required\":true}],\"fields\":["
                + "{\"displayName\":\"标题\",\"path\":\"$.data.title\",\"type\":\"text\"}]}");
        AppCompatActivity activity = OtherTestSupport.show(new WatermarkFragment());
        List<View> rows = parse(activity, "http://v.share.example/video/7Xy2");
        assertRow(rows.get(0), "标题", "作品 7Xy2", null);
    }

    /** Array rows that share one title are saved side by side by the batch download, none lost. */
    @Test
    public void batchDownloadKeepsRowsOfOneTitle() throws Exception {
        // There is no itemTitle, separator or title template here, so all three image rows carry
        // the same display name and map to the same base file name.
        config("album.json", "{\"name\":\"图集解析\",\"apiUrl\":\"" + API + "\",\"requestParams\":["
                + "{\"key\":\"url\",\"displayName\":\"分享链接\",\"required\":true},"
                + "{\"key\":\"count\",\"displayName\":\"图片数量\",\"defaultValue\":\"3\"}],"
                + "\"arrayConfig\":{\"arrayPath\":\"$.data.images\",\"fields\":["
                + "{\"displayName\":\"图片\",\"path\":\"$.url\",\"type\":\"image\"}]}}");
        AppCompatActivity activity = OtherTestSupport.show(new WatermarkFragment());
        // Three rows are asserted: one per image.
        assertEquals(3, parse(activity, "https://pics.share.example/a/album9").size());

        activity.findViewById(R.id.btn_download).performClick();
        TextView status = activity.findViewById(R.id.tv_download_status);
        waitFor("the downloads", 60, () -> status.getText().toString().startsWith("下载进度: 3/3"));
        // The first file keeps the plain name, and later rows with the same title get _2 and _3
        // before the extension.
        for (String name : new String[]{"图片.jpg", "图片_2.jpg", "图片_3.jpg"}) {
            assertEquals(name, "video", OtherTestSupport.streamAndDuration(new File(support.project, name))[0]);
        }
    }

    /** Leaving the screen while the parse request runs: its answer arrives later without a crash. */
    @Test
    public void leavingDuringParseDoesNotCrash() throws Exception {
        config("video.json", "{\"name\":\"短视频解析\",\"apiUrl\":\"" + API + "\",\"fields\":["
                + "{\"displayName\":\"标题\",\"path\":\"$.data.title\",\"type\":\"text\"}]}");
        WatermarkFragment fragment = new WatermarkFragment();
        AppCompatActivity activity = OtherTestSupport.show(fragment);
        // The private client field is read by reflection so the test can watch its dispatcher for
        // the request that is still running.
        Field client = WatermarkFragment.class.getDeclaredField("client");
        client.setAccessible(true);
        OkHttpClient http = (OkHttpClient) client.get(fragment);
        Throwable[] thrown = new Throwable[1];
        // The previous default handler is saved and then replaced by one that records any uncaught
        // throwable from a background thread. The finally block puts the old handler back so later
        // tests are unaffected.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        try {
            inputs(activity.findViewById(R.id.params_container)).get(0).setText("http://v.share.example/video/7Xy2");
            activity.findViewById(R.id.btn_parse).performClick();
            // commitNow removes the fragment synchronously, while the parse call is still in
            // flight.
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            // runningCallsCount drops to 0 once OkHttp finishes the call. The sleep and idle then
            // run anything the callback posted to the main looper, so a late crash is caught
            // before the assertion.
            waitFor("the answer", 60, () -> http.dispatcher().runningCallsCount() == 0);
            Thread.sleep(200);
            OtherTestSupport.idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The message is String.valueOf of the recorded throwable, so a failure prints the
        // exception.
        assertNull(String.valueOf(thrown[0]), thrown[0]);
    }

    /** A link the server refuses shows its message and code, and no result rows. */
    @Test
    public void refusedLinkShowsServerMessage() throws Exception {
        config("video.json", "{\"name\":\"短视频解析\",\"apiUrl\":\"" + API + "\",\"fields\":["
                + "{\"displayName\":\"标题\",\"path\":\"$.data.title\",\"type\":\"text\"}]}");
        AppCompatActivity activity = OtherTestSupport.show(new WatermarkFragment());
        // Typed straight into the input, because the parse helper would wait for a result card
        // that never appears here.
        inputs(activity.findViewById(R.id.params_container)).get(0).setText("不是链接");
        activity.findViewById(R.id.btn_parse).performClick();
        // String.valueOf turns a missing toast into the text "null", so the poll keeps waiting
        // instead of throwing.
        waitFor("the answer", 60, () -> String.valueOf(OtherTestSupport.toast()).startsWith("解析失败"));
        // The toast combines the server's message with its code in parentheses.
        assertEquals("解析失败: 不是有效的分享链接 (code: 400)", OtherTestSupport.toast());
        assertEquals(View.GONE, activity.findViewById(R.id.card_result).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.result_container)).getChildCount());
    }

    /**
     * The JSON is written as UTF-8 so the Chinese display names survive. Files.write replaces any
     * earlier file with the same name.
     */
    private void config(String file, String json) throws Exception {
        Files.write(new File(support.userfile, file).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Types the link into the first input, parses and returns the result rows. */
    static List<View> parse(AppCompatActivity activity, String link) throws Exception {
        // The first input must exist, or get(0) throws. The link always goes into that first
        // input.
        inputs(activity.findViewById(R.id.params_container)).get(0).setText(link);
        activity.findViewById(R.id.btn_parse).performClick();
        // Only the card's visibility is polled. A parse that fails and leaves the card hidden
        // makes this wait run out after 60 instead of returning rows.
        waitFor("the result", 60, () -> activity.findViewById(R.id.card_result).getVisibility() == View.VISIBLE);
        ViewGroup container = activity.findViewById(R.id.result_container);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) rows.add(container.getChildAt(i));
        return rows;
    }

    /**
     * Collects every EditText in depth-first pre-order. An EditText is not a ViewGroup, so each
     * view takes at most one branch.
     */
    static List<EditText> inputs(View view) {
        List<EditText> out = new ArrayList<>();
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(inputs(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tv_title)).getText().toString();
    }

    /** A row's title, its text (a text row) or its action button (a media row). */
    private static void assertRow(View row, String title, String content, String action) {
        assertEquals(title, title(row));
        TextView tvContent = row.findViewById(R.id.tv_content);
        TextView btnAction = row.findViewById(R.id.btn_action);
        if (content != null) {
            assertEquals(View.VISIBLE, tvContent.getVisibility());
            assertEquals(content, tvContent.getText().toString());
        } else {
            assertEquals(View.VISIBLE, btnAction.getVisibility());
            assertEquals(action, btnAction.getText().toString());
        }
    }
}
