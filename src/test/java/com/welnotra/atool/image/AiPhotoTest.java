/*
 * Drives the AI photo job end to end through the UI. It removes any local model so the download
 * path runs, ticks one picture from the card's list, fetches the model through the download
 * dialog, runs the cut-out, picks a custom background colour and saves. Saving returns to the
 * image list, where the saved file is found by its name prefix and suffix. That file is then
 * decoded so pixels at the centre and a corner can be checked against the disc and the chosen
 * background.
 */
package com.welnotra.atool.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.AI.U2net.AiPhotoFragment;
import com.welnotra.atool.AI.U2net.CutOutModelManager;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** AI photo from its card: AiPhotoFragment with the cut-out model download, U2net and a colour background. */
@RunWith(RobolectricTestRunner.class)
public class AiPhotoTest {
    @Rule public final ImageTestSupport t = new ImageTestSupport();

    /**
     * The model comes through the download button; the red disc is cut out and saved over a green
     * background chosen in the colour dialog; the list hears of the saved picture.
     */
    @Test
    public void cutsSubjectOutOntoChosenBackground() throws Exception {
        // Deleting the model first leaves the download dialog as the only way it can appear, so
        // the later length check shows the download wrote it.
        File model = new File(CutOutModelManager.LOCAL_MODEL_DIR, "u2net.onnx");
        model.delete();
        t.picture("disc.png", ImageTestSupport.redDisc());
        t.runFromCard(R.id.cardAiPhotoEdit, 1, "disc.png");
        assertTrue(t.top() instanceof AiPhotoFragment);
        View screen = t.top().requireView();

        ImageTestSupport.click(screen, R.id.btnDownload);
        ListView models = ImageTestSupport.latestDialog().findViewById(R.id.listViewModels);
        // The dialog's list gets its adapter only once the model list has loaded, so the row is
        // built from the adapter rather than found on screen.
        ImageTestSupport.waitFor("the model list", 30, () -> models.getAdapter() != null);
        View row = models.getAdapter().getView(0, null, models);
        ImageTestSupport.tap(row, "下载");
        ImageTestSupport.waitFor("the download", 30, () -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(model.length() > 0);

        ImageTestSupport.tap(screen, "智能抠图");
        ImageTestSupport.waitFor("the cut-out", 30,
                () -> screen.findViewById(R.id.imageViewForeground).getVisibility() == View.VISIBLE);
        // The cut-out layer takes the photo's area, so it lies over the photo.
        View photo = screen.findViewById(R.id.photoContainer), layer = screen.findViewById(R.id.imageViewForeground);
        assertEquals(photo.getWidth(), layer.getWidth());
        assertEquals(photo.getHeight(), layer.getHeight());
        ImageTestSupport.click(screen, R.id.btnSwitchLayer);
        ImageTestSupport.tap(screen, "自定义颜色");
        AlertDialog colour = ImageTestSupport.latestDialog();
        ((EditText) colour.findViewById(R.id.etColorHex)).setText("#00FF00");
        ImageTestSupport.clickPositive(colour);
        ImageTestSupport.click(screen, R.id.btnSave);

        ImageTestSupport.waitFor("the list", 20, () -> t.top() instanceof ImageListFragment);
        Bitmap out = ImageTestSupport.decode(t.listed((ImageListFragment) t.top(), "AI抠图_", "_disc.png").getPath());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(240, out.getWidth());
        assertEquals(160, out.getHeight());
        // (120, 80) is the middle of the 240×160 output, inside the disc; (5, 5) lies near a
        // corner, outside it, where only the opaque background should show.
        int centre = out.getPixel(120, 80);
        int corner = out.getPixel(5, 5);
        assertTrue(Integer.toHexString(centre), Color.red(centre) > 230 && Color.green(centre) < 30);
        assertTrue(Integer.toHexString(corner), Color.alpha(corner) == 255 && Color.green(corner) > 230 && Color.red(corner) < 30);
    }
}
