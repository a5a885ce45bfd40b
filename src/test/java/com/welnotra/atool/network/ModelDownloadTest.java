/*
 * For each AI model family, checks that its manager lists the model, deletes any local copy,
 * downloads it again and leaves the files the engine loads, compared byte for byte with the test
 * models among the test resources where possible. Download is a reflective proxy that can stand in
 * for any manager's DownloadListener: it keeps the highest progress and the error, and opens a
 * latch on success or error so the test thread can block until the background download ends. setUp
 * calls Host.setUp before each test. Deleting first makes sure that the download, not a leftover
 * copy, produced the files being checked.
 */
package com.welnotra.atool.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.AI.Erase.EraseModelManager;
import com.welnotra.atool.AI.NoiseReduction.AiAudioModelManager;
import com.welnotra.atool.AI.SenseVoice.SenseVoiceModelManager;
import com.welnotra.atool.AI.SuperResolution.AiModelManager;
import com.welnotra.atool.AI.Translation.LlamaInference;
import com.welnotra.atool.AI.Translation.TranslationModelManager;
import com.welnotra.atool.AI.U2net.CutOutModelManager;
import com.welnotra.atool.AI.VocalSeparation.VocalSeparationModelManager;
import com.welnotra.atool.TestSupport;
import com.welnotra.atool.Utils.LanzouyunDownload;
import com.welnotra.atool.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Each model family's download from the server stand-in, through its manager, to where its engine loads it. */
@RunWith(RobolectricTestRunner.class)
public class ModelDownloadTest {
    /**
     * Root folder under which the engines load models, in Audio/, Images/ and Other/ subfolders.
     */
    private static final String AI = "/storage/emulated/0/welnotra/ATool/Userfile/LocalAI/";
    private Context ctx;

    @Before
    public void setUp() {
        Host.setUp();
        ctx = ApplicationProvider.getApplicationContext();
    }

    /** Encoded list, a direct link, a zip flattened into the model folder. */
    @Test
    public void eraseModel() throws Exception {
        EraseModelManager.ModelInfo m = find(EraseModelManager.getModels(ctx), x -> x.name.equals("migan"));
        assertTrue(EraseModelManager.deleteModel(m));
        // An empty complete list confirms the delete, so the name checked after the download comes
        // from that download.
        assertTrue(EraseModelManager.getCompleteModels(ctx).isEmpty());
        Download d = new Download();
        EraseModelManager.downloadModel(ctx, m, d.listener(EraseModelManager.DownloadListener.class));
        d.succeeded();
        assertEquals("migan", EraseModelManager.getCompleteModels(ctx).get(0).name);
        assertSameAsTestModel(m.getModelPath(), "Images/migan/migan.onnx");
    }

    /** With the list unreachable, a model downloaded into its own folder is still listed. */
    @Test
    public void eraseModelListedOffline() throws Exception {
        EraseModelManager.ModelInfo m = new EraseModelManager.ModelInfo(new JSONObject().put("name", "migan"));
        TestSupport.installModel("Images/migan/migan.onnx", new File(m.getModelPath()));
        // With the HTTP proxy port set to 1, fetching the list is expected to fail, so only the
        // installed folder can get migan listed; finally puts the old port back even if the
        // assertion fails.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            assertEquals("migan", find(EraseModelManager.getCompleteModels(ctx), x -> x.name.equals("migan")).name);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /** A share link resolved by LanzouyunDownload; DTLN's two files land where DTLN loads them. */
    @Test
    public void noiseReductionModelFromShareLink() throws Exception {
        AiAudioModelManager.ModelInfo m = find(AiAudioModelManager.getAvailableModels(ctx), x -> x.name.equals("DTLN"));
        // Confirms that the listed link is a share link, the kind this test is about.
        assertTrue(m.download.contains("lanzou"));
        assertTrue(AiAudioModelManager.deleteModel(m));
        Download d = new Download();
        AiAudioModelManager.downloadModel(ctx, m, d.listener(AiAudioModelManager.DownloadListener.class));
        d.succeeded();
        assertTrue(find(AiAudioModelManager.getLocalModels(), x -> x.name.equals("DTLN")).isComplete);
        assertSameAsTestModel(AI + "Audio/DTLN/DTLN_model_2.onnx", "Audio/DTLN/DTLN_model_2.onnx");
    }

    /** The zip's top folder is dropped; .param and .bin sit in the folder the engine gets. */
    @Test
    public void superResolutionModel() throws Exception {
        AiModelManager.ModelInfo m = find(AiModelManager.getAvailableModels(ctx), x -> x.name.equals("realesrgan-x4plus"));
        assertTrue(AiModelManager.deleteModel(m));
        Download d = new Download();
        AiModelManager.downloadModel(ctx, m, d.listener(AiModelManager.DownloadListener.class));
        d.succeeded();
        assertTrue(find(AiModelManager.getAvailableModels(ctx), x -> x.name.equals(m.name)).isComplete);
        // A .param file directly inside the model path passes only when the zip's top folder was
        // dropped.
        assertTrue(new File(m.getModelPath(), "realesrgan-x4plus.param").isFile());
    }

    /** A plain (unencoded) list; two direct parts joined in order. */
    @Test
    public void cutOutModelFromParts() throws Exception {
        CutOutModelManager.ModelInfo m = find(CutOutModelManager.getAvailableModels(ctx), x -> x.name.equals("u2net"));
        // Two entries in download are the two parts to be joined.
        assertEquals(2, m.download.size());
        assertTrue(CutOutModelManager.deleteModel(m));
        Download d = new Download();
        CutOutModelManager.downloadModel(ctx, m, d.listener(CutOutModelManager.DownloadListener.class));
        d.succeeded();
        assertTrue(find(CutOutModelManager.getLocalModels(), x -> x.name.equals("u2net")).isComplete);
        assertSameAsTestModel(AI + "Images/u2net/u2net.onnx", "Images/u2net/u2net.onnx");
    }

    /** Two parts, each behind a share link. */
    @Test
    public void vocalSeparationModelFromSharedParts() throws Exception {
        VocalSeparationModelManager.ModelInfo m =
                find(VocalSeparationModelManager.getAvailableModels(ctx), x -> x.name.equals("htdemucs"));
        // Only the second part is checked for a share link.
        assertTrue(m.download.get(1).contains("lanzou"));
        assertTrue(VocalSeparationModelManager.deleteModel(m));
        Download d = new Download();
        VocalSeparationModelManager.downloadModel(ctx, m, d.listener(VocalSeparationModelManager.DownloadListener.class));
        d.succeeded();
        assertTrue(find(VocalSeparationModelManager.getLocalModels(), x -> x.name.equals("htdemucs")).isComplete);
        assertSameAsTestModel(AI + "Audio/htdemucs/htdemucs.onnx", "Audio/htdemucs/htdemucs.onnx");
    }

    /** Three parts (direct, shared, direct) give model, tokens and font. */
    @Test
    public void senseVoiceModelFromMixedParts() throws Exception {
        SenseVoiceModelManager.ModelInfo m = find(SenseVoiceModelManager.getAvailableModels(ctx), x -> x.name.equals("sensevoice"));
        assertTrue(SenseVoiceModelManager.deleteModel(m));
        assertTrue(SenseVoiceModelManager.getLocalModels().isEmpty());
        Download d = new Download();
        SenseVoiceModelManager.downloadModel(ctx, m, d.listener(SenseVoiceModelManager.DownloadListener.class));
        d.succeeded();
        assertEquals("sensevoice", SenseVoiceModelManager.getLocalModels().get(0).name);
        assertSameAsTestModel(AI + "Audio/sensevoice/model.int8.onnx", "Audio/sensevoice/model.int8.onnx");
    }

    /** The model (a shared and a direct part) and the "环境" libraries that LlamaInference loads. */
    @Test
    public void translationModelAndEnvironment() throws Exception {
        // Every entry the manager lists is deleted, confirmed incomplete and downloaded again, one
        // at a time, before the environment and the model file are checked.
        for (TranslationModelManager.ModelInfo m : TranslationModelManager.getAvailableModels(ctx)) {
            assertTrue(TranslationModelManager.deleteModel(ctx, m));
            assertFalse(m.checkComplete(ctx));
            Download d = new Download();
            TranslationModelManager.downloadModel(ctx, m, d.listener(TranslationModelManager.DownloadListener.class));
            d.succeeded();
        }
        assertTrue(LlamaInference.isEnvComplete(ctx));
        assertTrue(new File(AI + "Other/HY-MT1.5-1.8B-Q4_K_M/HY-MT1.5-1.8B-Q4_K_M.gguf").length() > 0);
    }

    /** A dead direct link reports the server's status; a dead share link an [错误] line, and a failed model download. */
    @Test
    public void badLinksReportTheirError() throws Exception {
        EraseModelManager.ModelInfo m = new EraseModelManager.ModelInfo(new JSONObject()
                .put("name", "gone").put("download", "http://models.example/files/Erase/gone.zip"));
        Download d = new Download();
        EraseModelManager.downloadModel(ctx, m, d.listener(EraseModelManager.DownloadListener.class));
        // The failure path is awaited by hand because succeeded() would fail on the error this
        // step expects.
        assertTrue(d.done.await(30, TimeUnit.SECONDS));
        // The error text must begin with 服务器错误: followed by the HTTP status 404.
        assertTrue(d.error, d.error.startsWith("服务器错误: 404"));

        // The returned log text must have an [错误] line and no 下载地址: line, showing that the share
        // link did not resolve.
        String lines = new LanzouyunDownload(null).executePHPLogic("http://pan.lanzou.example/gone", "");
        assertTrue(lines, lines.contains("\n[错误] ") && !lines.contains("下载地址:"));

        // the same dead share link as a model's download ends it with an error (after the 30 s parse wait)
        m.download = "http://pan.lanzou.example/gone";
        Download shared = new Download();
        EraseModelManager.downloadModel(ctx, m, shared.listener(EraseModelManager.DownloadListener.class));
        assertTrue(shared.done.await(60, TimeUnit.SECONDS));
        // Only that some error arrived is checked, not its wording.
        assertTrue(shared.error != null);
    }

    private static <T> T find(List<T> list, Predicate<T> which) {
        // The first match is used; no match fails with "not listed".
        return list.stream().filter(which).findFirst().orElseThrow(() -> new AssertionError("not listed"));
    }

    private static void assertSameAsTestModel(String path, String resource) throws Exception {
        // The test model is read from the classpath under models/ and compared with the downloaded
        // file as whole byte arrays.
        try (InputStream in = ModelDownloadTest.class.getClassLoader().getResourceAsStream("models/" + resource)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(path).toPath()));
        }
    }

    /** Any manager's DownloadListener: keeps the highest progress and the outcome. */
    private static final class Download implements InvocationHandler {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String error;
        volatile int progress = -1;

        <T> T listener(Class<T> type) {
            // The proxy implements only the given listener interface, and every call on it lands
            // in invoke.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // toString, equals and hashCode run on the handler itself, so the proxy can be printed
            // or compared without reaching the switch below and its null result.
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            switch (method.getName()) {
                // progress starts at -1 and Math.max keeps the highest value, so a late smaller
                // report does not lower it; the cast needs onProgress's first argument to be an
                // int.
                case "onProgress": progress = Math.max(progress, (Integer) args[0]); break;
                case "onSuccess": done.countDown(); break;
                // The error is stored before the latch opens, so the thread released by await
                // reads it.
                case "onError": error = (String) args[0]; done.countDown(); break;
                default: break;
            }
            // Null suits the void listener callbacks that this switch handles.
            return null;
        }

        void succeeded() throws InterruptedException {
            assertTrue(done.await(60, TimeUnit.SECONDS));
            assertNull(error);
            // Passes only when some onProgress call reported exactly 100.
            assertEquals(100, progress);
        }
    }
}
