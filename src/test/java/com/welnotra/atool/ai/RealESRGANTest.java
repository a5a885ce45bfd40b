/*
 * Runs RealESRGAN.process on a small two-colour JPEG with a placeholder model in a folder named
 * for x2. It checks that the output doubles both sides and keeps each colour on its own half, then
 * releases the model by its folder path. A second call with an empty folder must return a non-zero
 * code, so a missing model is reported through the return value rather than by an exception.
 */
package com.welnotra.atool.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.welnotra.atool.AI.SuperResolution.RealESRGAN;
import com.welnotra.atool.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The native stand-in behind RealESRGAN, called as AiImageEnhance and VideoAiEnhance call it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealESRGANTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void enlargesTileByModelScale() throws Exception {
        File modelDir = tmp.newFolder("realesr-animevideov3-x2");
        TestSupport.placeholderModel(modelDir, "realesr-animevideov3-x2");
        File in = TestSupport.save(TestSupport.halves(40, 30, Color.RED, Color.GREEN), tmp.newFile("tile.jpg"), 95);
        File out = new File(tmp.getRoot(), "t_out.png");

        // A return of 0 means success. The checks below expect 40x30 to become 80x60.
        assertEquals(0, RealESRGAN.process(modelDir.getAbsolutePath(), in.getAbsolutePath(), out.getAbsolutePath(), 0, 10, 2, 2));
        Bitmap big = BitmapFactory.decodeFile(out.getAbsolutePath());
        assertEquals(80, big.getWidth());
        assertEquals(60, big.getHeight());
        // Both points lie on the same row, x=10 in the left half and x=70 in the right half of the
        // 80-wide output, so red must stay left and green right after scaling.
        assertTrue(Color.red(big.getPixel(10, 30)) > 200 && Color.green(big.getPixel(70, 30)) > 200);
        assertEquals(0, RealESRGAN.releaseModel(modelDir.getAbsolutePath()));

        File empty = tmp.newFolder("nomodel");
        // Same input and arguments as above; only the model folder is empty, so the non-zero
        // result comes from the missing model.
        assertNotEquals(0, RealESRGAN.process(empty.getAbsolutePath(), in.getAbsolutePath(), new File(tmp.getRoot(), "x.png").getAbsolutePath(), 0, 10, 2, 2));
    }
}
