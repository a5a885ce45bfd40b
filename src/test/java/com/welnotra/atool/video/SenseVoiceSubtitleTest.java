/*
 * Robolectric tests of the subtitle-recognition card. setUp copies a speech model, its token list
 * and a font into the model folder. Each test builds a 3.6 s clip with ffmpeg-style arguments
 * through the VideoTestSupport rule, opens the dialog from the card over the video list, sets the
 * options and waits for the batch output. One test burns bilingual machine-translated subtitles
 * into the video and compares frames with the source. The other deletes every translation model,
 * downloads both entries from the dialog's download list and then checks the bilingual ASS file.
 * tearDown restores the locale and deletes only the files setUp copied.
 */
package com.welnotra.atool.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.AI.SenseVoice.SenseVoiceModelManager;
import com.welnotra.atool.AI.Translation.TranslationModelManager;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Subtitles from their card: SenseVoiceSubtitleDialog on the small SenseVoice model (it hears a low
 * tone as 低 and a middle one as 中), translated by the translator stand-in or the Llama stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SenseVoiceSubtitleTest {
    private static final File MODEL_DIR = new File(SenseVoiceModelManager.BASE_MODEL_DIR, "sensevoice");
    /**
     * The folder where a kept subtitle file ends up; the burn test lists it for the bilingual
     * .srt.
     */
    private static final File CACHE = new File("/storage/emulated/0/welnotra/ATool/Userfile/cache/subtitle_temp");
    /**
     * The model file the AI test expects after its in-app download; it checks the file's size and
     * deletes it in a finally block.
     */
    private static final File GGUF = new File("/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/Other/"
            + "HY-MT1.5-1.8B-Q4_K_M/HY-MT1.5-1.8B-Q4_K_M.gguf");
    /**
     * Only files copied in this run are recorded, so tearDown never deletes files that were
     * already installed.
     */
    private final List<File> installed = new ArrayList<>();
    private Locale locale;
    @Rule public final VideoTestSupport t = new VideoTestSupport();

    @Before
    public void setUp() throws Exception {
        // The default locale is saved before any test changes it, so tearDown can restore it.
        locale = Locale.getDefault();
        install("model.int8.onnx", getClass().getClassLoader().getResourceAsStream("models/Audio/sensevoice/model.int8.onnx"));
        install("tokens.txt", getClass().getClassLoader().getResourceAsStream("models/Audio/sensevoice/tokens.txt"));
        // A system font file is copied under the font name the app looks for in the model folder.
        install("msyh.ttc", Files.newInputStream(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath()));
    }

    private void install(String name, InputStream in) throws Exception {
        File f = new File(MODEL_DIR, name);
        // Files.copy would throw if the target already existed, so an existing file is kept and
        // left off the list. The stream is closed either way.
        if (!f.exists()) {
            f.getParentFile().mkdirs();
            Files.copy(in, f.toPath());
            installed.add(f);
        }
        in.close();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        for (File f : installed) f.delete();
    }

    /** 3.6 s: a 300 Hz tone at 0.6-1.6 s, a 1000 Hz one at 2.1-3.1 s. */
    private VideoListFragment openDialog() throws Exception {
        // between(t,a,b) is 1 inside [a,b] and 0 outside, so each tone plays only in its window.
        // The commas are escaped because a bare comma would split the filter's options. The audio
        // is generated at 16 kHz.
        t.make("talk.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=3.6",
                "-f", "lavfi", "-i", "aevalsrc=0.5*sin(2*PI*300*t)*between(t\\,0.6\\,1.6)"
                        + "+0.5*sin(2*PI*1000*t)*between(t\\,2.1\\,3.1):s=16000:d=3.6",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        // The returned list is what awaitBatch later reads the batch outputs from.
        VideoListFragment list = t.runFromCard(R.id.cardSubtitleRecognition, 1);
        return list;
    }

    /** Burnt into the video, machine-translated to English, bilingual, the subtitle file kept. */
    @Test
    public void burnsBilingualMachineTranslation() throws Exception {
        // The burn filter and command carry the font size and the CRF, which Arabic-Indic digits
        // would break.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        VideoListFragment list = openDialog();
        AlertDialog dialog = VideoTestSupport.latestDialog();
        // Each click toggles its checkbox: keep the subtitle file, then translate. Spinner index 1
        // is the English target.
        dialog.findViewById(R.id.cbKeepSubtitle).performClick();
        dialog.findViewById(R.id.cbNeedTranslate).performClick();
        ((Spinner) dialog.findViewById(R.id.spinnerTargetLang)).setSelection(1);
        VideoTestSupport.clickPositive(dialog);

        // Waits up to 120 for the batch and returns the output paths; the first path is the burnt
        // video.
        List<String> out = t.awaitBatch(list, 120);
        assertTrue(out.get(0), new File(out.get(0)).getName().startsWith("talk_烧录_"));
        JSONObject probe = VideoTestSupport.probe(out.get(0));
        assertEquals(3.6, VideoTestSupport.duration(probe), 0.15);
        assertTrue(VideoTestSupport.hasStream(probe, "audio"));

        // Exactly one bilingual .srt is expected in the cache folder. The matching files are
        // passed to the rule's output before the count is checked.
        File[] kept = CACHE.listFiles((d, n) -> n.startsWith("talk_双语_") && n.endsWith(".srt"));
        t.output(CACHE.listFiles((d, n) -> n.startsWith("talk_")));
        assertEquals(1, kept.length);
        String srt = new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8);
        // The first cue is numbered 1 and starts at zero hours and minutes. Its text is the
        // recognised line followed by the same line tagged [en].
        assertTrue(srt, srt.startsWith("1\n00:00:00,") && srt.contains("\n低中\n[en] 低中\n"));

        // The text is drawn at the bottom of the frames it is timed for; the top stays as it was.
        byte[] burnt = VideoTestSupport.rawFrames(out.get(0), "gray");
        byte[] plain = VideoTestSupport.rawFrames(new File(t.dir, "talk.mp4").getPath(), "gray");
        // A gray frame holds one byte per pixel, so each frame is 160 × 120 = 19,200 bytes. The
        // top band is rows 0–29, bytes 0 to 4,799. The bottom band starts at row 90, byte offset
        // 14,400.
        int frame = 160 * 120;
        double bottom = 0;
        // Only frames present in both decodes are compared, so a difference of one frame in length
        // does not overrun either array.
        for (int f = 0; f < Math.min(burnt.length, plain.length) / frame; f++) {
            double top = 0;
            double low = 0;
            for (int i = 0; i < 30 * 160; i++) {
                top += Math.abs((burnt[f * frame + i] & 0xFF) - (plain[f * frame + i] & 0xFF));
                low += Math.abs((burnt[f * frame + 90 * 160 + i] & 0xFF) - (plain[f * frame + 90 * 160 + i] & 0xFF));
            }
            // The mean absolute gray difference in the top band must stay under 1 level in every
            // frame, which leaves room only for encoding noise.
            assertTrue("frame " + f + " top changed by " + top / (30 * 160), top / (30 * 160) < 1);
            bottom = Math.max(bottom, low / (30 * 160));
        }
        // The bottom band must differ by more than 3 gray levels on average in at least one frame,
        // where the subtitle is drawn.
        assertTrue("bottom changed by " + bottom, bottom > 3);
    }

    /**
     * AI translation to English with nothing installed: the dialog opens the downloads; after both
     * (the Llama libraries and the model) it writes a bilingual ASS file beside the video.
     */
    @Test
    public void writesAiTranslatedAssFileAfterInAppDownloads() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        // Every installed translation model is deleted first, so the dialog has to offer the
        // downloads. assertTrue stops the test if a delete fails.
        for (TranslationModelManager.ModelInfo m : TranslationModelManager.getAvailableModels(ctx)) {
            assertTrue(TranslationModelManager.deleteModel(ctx, m));
        }
        try {
            VideoListFragment list = openDialog();
            aiTranslationToEnglish(VideoTestSupport.latestDialog());
            AlertDialog downloads = VideoTestSupport.latestDialog();
            ListView models = downloads.findViewById(R.id.listViewModels);
            VideoTestSupport.waitFor("the model list", 10, () -> models.getAdapter() != null);
            // Two entries are listed; the Javadoc names them as the Llama libraries and the model.
            // Both are downloaded in order.
            assertEquals(2, models.getAdapter().getCount());
            for (int i = 0; i < 2; i++) {
                final int at = i;
                // getView builds a fresh row each time, so every poll reads the status from the
                // adapter's current state and not from a view that has gone stale.
                models.getAdapter().getView(at, null, models).findViewById(R.id.btnAction).performClick();
                VideoTestSupport.waitFor("download " + at, 60, () -> "已下载\n".equals(VideoTestSupport.text(
                        models.getAdapter().getView(at, null, models).findViewById(R.id.tvModelStatus))));
            }
            VideoTestSupport.clickPositive(downloads);
            // More than 100,000,000 bytes shows that the full model file arrived.
            assertTrue(GGUF.length() > 100_000_000);

            // The extract button reopens the dialog, now with the downloads in place.
            VideoTestSupport.click(list.requireView(), R.id.btnExtract);
            aiTranslationToEnglish(VideoTestSupport.latestDialog());
            List<String> out = t.awaitBatch(list, 120);
            // The name is the base, the bilingual tag, 8 digits, 6 digits and 8 word characters,
            // with the .ass extension.
            assertTrue(out.get(0), out.get(0).matches(".*/talk_双语_\\d{8}_\\d{6}_\\w{8}\\.ass"));
            String ass = new String(Files.readAllBytes(new File(out.get(0)).toPath()), StandardCharsets.UTF_8);
            assertTrue(ass, ass.contains("PlayResX: 160") && ass.contains("Microsoft YaHei"));
            // (?s) lets .* span lines. The last Dialogue line must end with the recognised text,
            // the ASS \N line break and the translation tagged in Chinese, followed only by
            // whitespace.
            assertTrue(ass, ass.matches("(?s).*\nDialogue: [^\n]*,低中\\\\N\\[英语\\] 低中\\s*"));
        } finally {
            // The downloaded model is deleted even when an assertion fails, so the next run starts
            // with nothing installed.
            GGUF.delete();
        }
    }

    /**
     * The clicks run in a fixed order: ASS format, external subtitle, translate, AI translation,
     * then the target language. The idle lets the dialog settle its state before OK is pressed.
     */
    private static void aiTranslationToEnglish(AlertDialog dialog) {
        dialog.findViewById(R.id.rbAssFormat).performClick();
        dialog.findViewById(R.id.rbExternalSubtitle).performClick();
        dialog.findViewById(R.id.cbNeedTranslate).performClick();
        dialog.findViewById(R.id.rbAiTranslation).performClick();
        ((Spinner) dialog.findViewById(R.id.spinnerTargetLang)).setSelection(1);
        VideoTestSupport.idle();
        VideoTestSupport.clickPositive(dialog);
    }
}
