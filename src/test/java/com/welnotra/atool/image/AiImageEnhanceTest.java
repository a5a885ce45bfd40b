/*
 * Enlarges two pictures in one batch with the 2x anime model: a 300×200 picture, red on its left
 * half and blue on its right, and a plain green 40×30 one. Once the progress dialog reports both
 * done, each listed result must be exactly twice its size. Sample pixels of the large result must
 * stay red left of source x 150 and blue right of it, on both sides of the tile seam.
 */
package com.welnotra.atool.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.AI.SuperResolution.AiModelManager;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** AI enhance from its card: AiImageEnhanceUtils' dialogs, AiImageEnhance's tiles, the RealESRGAN stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AiImageEnhanceTest {
    @Rule public final ImageTestSupport t = new ImageTestSupport();

    /** In one batch a 300×200 picture, cut into two tiles, and a 40×30 one each come back twice their size, halves in place. */
    @Test
    public void enlargesPictureByTheModelsScale() throws Exception {
        String name = "realesr-animevideov3-x2";
        // A ModelInfo built from the name alone gives the path derived for that model, so the
        // placeholder sits where the manager computes that model's file to be.
        File model = new File(new AiModelManager.ModelInfo(new JSONObject().put("name", name)).getModelPath());
        ImageTestSupport.placeholderModel(model, name);
        t.picture("photo.png", 300, 200, Color.RED, Color.BLUE);
        t.picture("small.png", 40, 30, Color.GREEN, Color.GREEN);
        ImageListFragment list = t.runFromCard(R.id.cardAiImageEnhance, 2, "photo.png", "small.png");

        AlertDialog options = ImageTestSupport.latestDialog();
        ImageTestSupport.tap(options.getWindow().getDecorView(), "动漫图片/视频2倍超分");
        ImageTestSupport.clickPositive(options);
        AlertDialog progress = ImageTestSupport.latestDialog();
        ImageTestSupport.waitFor("the enhancement", 60,
                () -> "确认".contentEquals(progress.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        assertEquals("批量处理完成 (2/2)", ((TextView) progress.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ImageTestSupport.clickPositive(progress);

        Bitmap small = ImageTestSupport.decode(t.listed(list, "", "_small_AI修复.png").getPath());
        assertEquals(80, small.getWidth());
        assertEquals(60, small.getHeight());
        Bitmap out = ImageTestSupport.decode(t.listed(list, "", "_photo_AI修复.png").getPath());
        assertEquals(600, out.getWidth());
        assertEquals(400, out.getHeight());
        // left of the tile seam (source x 256) red, right of it blue, as in the picture
        for (int[] p : new int[][]{{40, 40}, {280, 380}, {340, 20}, {520, 200}, {590, 390}}) {
            int c = out.getPixel(p[0], p[1]);
            // Output x 300 maps back to source x 150, the colour boundary. So (280, 380) is source
            // x 140 and red; (340, 20) is source x 170, blue but still in the first 256-wide tile;
            // and (520, 200) is source x 260, past the seam.
            boolean red = p[0] < 300;
            assertTrue(p[0] + "," + p[1] + " " + Integer.toHexString(c),
                    red ? Color.red(c) > 200 && Color.blue(c) < 60 : Color.blue(c) > 200 && Color.red(c) < 60);
        }
    }
}
