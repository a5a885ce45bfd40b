/*
 * Checks EraseModel on drawn pictures. setUp copies the test ONNX model to the path
 * EraseModelManager.ModelInfo gives for the name "migan" and opens it there; tearDown closes it.
 * Each test draws a red-left, blue-right image and a white mask with a black rectangle, then runs
 * the model. It checks the output size, that a hole pixel equals the mean colour of the kept
 * pixels to within 12, and that kept pixels keep their colour. Native graphics mode makes Bitmap
 * drawing and getPixel work on real pixels.
 */
package com.welnotra.atool.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.AI.Erase.EraseModel;
import com.welnotra.atool.AI.Erase.EraseModelManager;
import com.welnotra.atool.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The test model fills the black (erase) part of the mask with the mean colour of the rest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraseModelTest {
    private EraseModel model;

    @Before
    public void setUp() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        // The path comes from the model name alone, so the test model lands where EraseModel is
        // told to load it.
        String path = new EraseModelManager.ModelInfo(new JSONObject("{\"name\":\"migan\"}")).getModelPath();
        TestSupport.installModel("Images/migan/migan.onnx", new File(path));
        model = new EraseModel(ctx, path);
    }

    @After
    public void tearDown() {
        model.close();
    }

    /** Left half red, right half blue. */
    private static Bitmap image(int w, int h) {
        return TestSupport.halves(w, h, Color.RED, Color.BLUE);
    }

    /** White (keep) with a black (erase) rectangle. */
    private static Bitmap mask(int w, int h, int l, int t, int r, int b) {
        return TestSupport.boxed(w, h, Color.WHITE, Color.BLACK, l, t, r, b);
    }

    @Test
    public void erasesMaskedRegionOfSmallImage() throws Exception {
        // The 300×200 image has 60000 pixels and the hole (20..80, 50..150) covers 6000 of them.
        // All of the hole lies in the red half, which leaves 150×200−6000 = 24000 red and 30000
        // blue kept pixels.
        Bitmap out = model.run(image(300, 200), mask(300, 200, 20, 50, 80, 150));

        assertEquals(300, out.getWidth());
        assertEquals(200, out.getHeight());
        int hole = out.getPixel(50, 100);
        // kept area: 24000 red of 54000 pixels
        assertEquals(255 * 24000 / 54000.0, Color.red(hole), 12);
        // Expected blue is 255·30000/54000 ≈ 141.7, and the expected red above is ≈ 113.3.
        assertEquals(255 * 30000 / 54000.0, Color.blue(hole), 12);
        int kept = out.getPixel(220, 100);
        assertTrue(Color.blue(kept) > 240 && Color.red(kept) < 15);
    }

    @Test
    public void largeImageIsErasedTileByTile() throws Exception {
        // The hole (100..140, 100..200) lies wholly in the first 512-wide tile, so only that
        // tile's kept pixels set its fill.
        Bitmap out = model.run(image(900, 300), mask(900, 300, 100, 100, 140, 200));

        assertEquals(900, out.getWidth());
        assertEquals(300, out.getHeight());
        // first tile (x 0..512): 131000 red of 149600 kept pixels
        int hole = out.getPixel(120, 150);
        // The tile holds 512×300 = 153600 pixels; minus the 4000-pixel hole that leaves 149600
        // kept. Of these, 450×300−4000 = 131000 are red and the rest, 62×300 = 18600, are blue.
        assertEquals(255 * 131000 / 149600.0, Color.red(hole), 12);
        assertEquals(255 * 18600 / 149600.0, Color.blue(hole), 12);
        // x=300 is in the red half outside the hole; x=800 is in the blue half in a later tile,
        // which must come back unchanged.
        int keptRed = out.getPixel(300, 150);
        int keptBlue = out.getPixel(800, 150);
        assertTrue(Color.red(keptRed) > 240 && Color.blue(keptRed) < 15);
        assertTrue(Color.blue(keptBlue) > 240 && Color.red(keptBlue) < 15);
    }
}
