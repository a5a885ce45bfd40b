/*
 * Drives LlamaInference through one lifecycle against native libraries placed by TestSupport:
 * environment check, model load, blocking and streaming translation, then release. It also checks
 * that library files which are present but cannot be loaded make the constructor throw before any
 * native call. The first test depends on that order. After release, the same instance still
 * answers translate with a string starting with "Error:" instead of throwing.
 */
package com.welnotra.atool.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.AI.Translation.LlamaInference;
import com.welnotra.atool.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** LlamaInference on the native stand-ins, installed where the Translation manager's "环境" entry puts them. */
@RunWith(RobolectricTestRunner.class)
public class LlamaInferenceTest {
    /**
     * Gives each test its own folder for the model file, removed when the test ends.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsEnvironmentAndTranslates() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        // The completeness check is asserted only after this install into the app's files area, so
        // it reflects these files.
        TestSupport.installLlamaLibs(ctx);
        assertTrue(LlamaInference.isEnvComplete(ctx));
        File model = tmp.newFile("HY-MT1.5-1.8B-Q4_K_M.gguf");
        // Only a few header bytes are written, and loadModel must still return true for this file.
        Files.write(model.toPath(), "GGUF\3\0\0\0".getBytes("ISO-8859-1"));

        LlamaInference llama = new LlamaInference(ctx);
        assertTrue(llama.loadModel(model.getAbsolutePath()));
        assertTrue(llama.isModelLoaded());
        assertEquals("[中文] hello world", llama.translate("hello world", "中文"));

        StringBuilder tokens = new StringBuilder();
        // A one-slot array lets the anonymous callback hand back the final text, because locals it
        // captures must be effectively final.
        String[] full = new String[1];
        llama.translateStreaming("字幕 第二行", "English", new LlamaInference.StreamingCallback() {
            @Override public void onToken(String token) { tokens.append(token).append('|'); }
            @Override public void onComplete(String fullResult) { full[0] = fullResult; }
            @Override public void onError(String error) { full[0] = "error " + error; }
        });
        // These checks run as soon as translateStreaming returns, so the callbacks must already
        // have fired by then. A call to onError would show up here as a text starting with
        // "error".
        assertEquals("[English] 字幕 第二行", full[0]);
        // Each token is followed by '|', so this expects the stream to split after each space,
        // with the space kept on the token before it: "[English] ", "字幕 ", "第二行".
        assertEquals("[English] |字幕 |第二行|", tokens.toString());

        llama.release();
        assertFalse(llama.isModelLoaded());
        assertTrue(llama.translate("x", "中文").startsWith("Error:"));
    }

    /** Libraries that are there and non-empty but not loadable: the constructor refuses, no native call is left to crash. */
    @Test
    public void refusesUnloadableLibraries() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        File libDir = new File(ctx.getFilesDir().getParent(), "Llama/lib");
        libDir.mkdirs();
        // All five library files get plain text content, so the environment counts as complete
        // below even though none of them can be loaded.
        for (String so : new String[]{"libggml.so", "libggml-base.so", "libggml-cpu.so", "libllama.so", "libweixiao_translation_llama.so"}) {
            Files.write(new File(libDir, so).toPath(), "not a library".getBytes("ISO-8859-1"));
        }
        assertTrue(LlamaInference.isEnvComplete(ctx));
        assertThrows(IllegalStateException.class, () -> new LlamaInference(ctx));
    }
}
