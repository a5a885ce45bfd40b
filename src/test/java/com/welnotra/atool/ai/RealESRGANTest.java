package com.welnotra.atool.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.welnotra.atool.AI.SuperResolution.RealESRGAN;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The native stand-in behind RealESRGAN, called as AiImageEnhance and VideoAiEnhance call it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealESRGANTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void enlargesTileByModelScale() throws Exception {
        File modelDir = tmp.newFolder("realesr-animevideov3-x2");
        Files.write(new File(modelDir, "realesr-animevideov3-x2.param").toPath(), new byte[]{1});
        Files.write(new File(modelDir, "realesr-animevideov3-x2.bin").toPath(), new byte[]{1});
        Bitmap tile = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        new Canvas(tile).drawColor(Color.GREEN);
        Paint p = new Paint();
        p.setColor(Color.RED);
        new Canvas(tile).drawRect(0, 0, 20, 30, p);
        File in = tmp.newFile("tile.jpg");
        try (FileOutputStream os = new FileOutputStream(in)) {
            tile.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        File out = new File(tmp.getRoot(), "t_out.png");

        assertEquals(0, RealESRGAN.process(modelDir.getAbsolutePath(), in.getAbsolutePath(), out.getAbsolutePath(), 0, 10, 2, 2));
        Bitmap big = BitmapFactory.decodeFile(out.getAbsolutePath());
        assertEquals(80, big.getWidth());
        assertEquals(60, big.getHeight());
        assertTrue(Color.red(big.getPixel(10, 30)) > 200 && Color.green(big.getPixel(70, 30)) > 200);
        assertEquals(0, RealESRGAN.releaseModel(modelDir.getAbsolutePath()));

        File empty = tmp.newFolder("nomodel");
        assertNotEquals(0, RealESRGAN.process(empty.getAbsolutePath(), in.getAbsolutePath(), new File(tmp.getRoot(), "x.png").getAbsolutePath(), 0, 10, 2, 2));
    }
}
