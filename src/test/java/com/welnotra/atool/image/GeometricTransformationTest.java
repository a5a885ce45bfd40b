/*
 * Opens the geometric transformation editor on one two-coloured picture from its card, applies
 * operations by tapping their labels, then saves and reads the result back from the image list.
 * After each operation that shows the progress row, the test waits for that row to be hidden
 * before the next tap, and saving does the same first. The expected sizes and colours all follow
 * from the picture's red left half and blue right half.
 */
package com.welnotra.atool.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageFunction.GeometricTransformation;
import com.welnotra.atool.ui.ImageListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Geometric transformation from its card: the GeometricTransformation screen on one picture. */
@RunWith(RobolectricTestRunner.class)
public class GeometricTransformationTest {
    @Rule public final ImageTestSupport t = new ImageTestSupport();

    private View openEditor(String name) throws Exception {
        // The card's list must show exactly one picture, and the named one is ticked before the
        // action button opens the editor.
        t.runFromCard(R.id.cardGeometric, 1, name);
        assertTrue(t.top() instanceof GeometricTransformation);
        return t.top().requireView();
    }

    /** Saves, waits for the list to come back with the new picture, returns that picture. */
    private Bitmap saveAndReadBack(View editor, String name) throws Exception {
        ImageTestSupport.waitFor("the editor to be idle", 20,
                () -> editor.findViewById(R.id.llProgress).getVisibility() == View.GONE);
        ImageTestSupport.click(editor, R.id.btnSave);
        ImageTestSupport.waitFor("the list", 20, () -> t.top() instanceof ImageListFragment);
        // The saved file is looked up by the job's prefix and by "_" plus the source name, so it
        // can be found among other entries of the list.
        return ImageTestSupport.decode(t.listed((ImageListFragment) t.top(), "几何变换_", "_" + name).getPath());
    }

    /** Flip, rotate and scale: red|blue 200×100 becomes a 50×100 picture, blue on top. */
    @Test
    public void flipsRotatesScalesAndSaves() throws Exception {
        // The saved copy's name ends with "_" plus this name, which saveAndReadBack looks for.
        String name = t.dir.getName() + ".png";
        t.picture(name, 200, 100, Color.RED, Color.BLUE);
        View editor = openEditor(name);

        // Trace: the flip puts blue on the left of the 200×100 picture; turning right 90° gives
        // 100×200 with the former left column on top, so blue is on top; 50% then gives 50×100.
        ImageTestSupport.tap(editor, "翻转");
        ImageTestSupport.tap(editor, "水平翻转");
        ImageTestSupport.waitFor("the flip", 20, () -> editor.findViewById(R.id.llProgress).getVisibility() == View.GONE);
        ImageTestSupport.tap(editor, "旋转");
        ImageTestSupport.tap(editor, "右转90°");
        ImageTestSupport.waitFor("the rotation", 20, () -> editor.findViewById(R.id.llProgress).getVisibility() == View.GONE);
        ImageTestSupport.tap(editor, "缩放");
        ImageTestSupport.tap(editor, "50%");

        Bitmap out = saveAndReadBack(editor, name);
        assertEquals(50, out.getWidth());
        assertEquals(100, out.getHeight());
        // (25, 10) lies in the upper part and (25, 90) in the lower part of the 50×100 result, one
        // well inside each colour.
        int top = out.getPixel(25, 10);
        int bottom = out.getPixel(25, 90);
        assertTrue(Integer.toHexString(top), Color.blue(top) > 200 && Color.red(top) < 50);
        assertTrue(Integer.toHexString(bottom), Color.red(bottom) > 200 && Color.blue(bottom) < 50);
    }

    /** The crop frame starts 10% inside the shown picture; the crop keeps what is inside it. */
    @Test
    public void cropsToTheFrame() throws Exception {
        String name = t.dir.getName() + ".png";
        t.picture(name, 200, 100, Color.RED, Color.BLUE);
        View editor = openEditor(name);

        ImageTestSupport.tap(editor, "裁剪");
        ImageTestSupport.tap(editor, "启用裁剪");
        // the second "裁剪" is the one in the lower row that applies the frame
        View apply = ((android.view.ViewGroup) editor.findViewById(R.id.llSecondaryFunctions)).getChildAt(1);
        apply.performClick();

        Bitmap out = saveAndReadBack(editor, name);
        // A frame 10% inside every edge turns 200×100 into 160×80; the tolerance of 2 allows for
        // rounding. x = 5 and width − 5 then still fall in the red and blue halves.
        assertEquals(160, out.getWidth(), 2);
        assertEquals(80, out.getHeight(), 2);
        assertTrue(Color.red(out.getPixel(5, 40)) > 200 && Color.blue(out.getPixel(out.getWidth() - 5, 40)) > 200);
    }
}
