/*
 * Cuts a red disc out of a white background with U2net, using a model installed at the path
 * CutOutModelManager derives for the name u2net. The result is saved and decoded again, so the
 * checks read alpha as it survives the file and not only in memory. The disc centre must stay
 * opaque and red, and two corner pixels must become almost fully transparent.
 */
package com.welnotra.atool.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.AI.U2net.CutOutModelManager;
import com.welnotra.atool.AI.U2net.U2net;
import com.welnotra.atool.TestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class U2netTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A red disc on white: the disc stays opaque, the background turns transparent. */
    @Test
    public void cutsSubjectOutOfBackground() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        // Only the name is given in the JSON, and getModelPath turns it into the file location
        // that the test then fills.
        String path = new CutOutModelManager.ModelInfo(new JSONObject("{\"name\":\"u2net\"}")).getModelPath();
        TestSupport.installModel("Images/u2net/u2net.onnx", new File(path));
        Bitmap src = TestSupport.redDisc();

        U2net u2net = new U2net(ctx, path);
        Bitmap cut = u2net.cutOut(src);
        // The model is closed before the result is saved, so the cut bitmap must outlive the U2net
        // instance.
        u2net.close();
        File png = TestSupport.save(cut, tmp.newFile("cut.png"), 100);

        Bitmap back = BitmapFactory.decodeFile(png.getAbsolutePath());
        // The size matches the 240x160 source, which makes (120, 80) the disc centre.
        assertEquals(240, back.getWidth());
        assertEquals(160, back.getHeight());
        int centre = back.getPixel(120, 80);
        // Opaque red needs high alpha and red with near-zero green; the hex value of the pixel is
        // shown on failure.
        assertTrue(Integer.toHexString(centre), Color.alpha(centre) > 230 && Color.red(centre) > 230 && Color.green(centre) < 20);
        // (5, 5) and (230, 150) lie near opposite corners, well outside the disc, in the white
        // background.
        assertTrue(Color.alpha(back.getPixel(5, 5)) < 20);
        assertTrue(Color.alpha(back.getPixel(230, 150)) < 20);
    }
}
