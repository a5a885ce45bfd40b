/*
 * Converts two pictures in different formats to JPEG through the image list screen: select all,
 * process, choose jpg, wait until the progress dialog's positive button reads 确认, then confirm. It
 * then checks the outputs on disk (JPEG header, size, colours) and that the media store has one
 * row for each output.
 */
package com.welnotra.atool.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Format conversion from its card: ImageFormatConversionUtils' dialogs and ffmpeg on two pictures. */
@RunWith(RobolectricTestRunner.class)
public class ImageFormatConversionTest {
    @Rule public final ImageTestSupport t = new ImageTestSupport();

    @Test
    public void convertsSelectedPicturesToJpg() throws Exception {
        // The test directory's name prefixes both inputs, so the list lookups and the media-store
        // LIKE pattern match only this test's files.
        String tag = t.dir.getName();
        t.picture(tag + "-a.png", 120, 80, Color.RED, Color.BLUE);
        t.picture(tag + "-b.webp", 60, 40, Color.GREEN, Color.BLACK);
        t.openImageTab();
        ImageListFragment list = t.openList(R.id.cardImageConvert, 2);
        ImageTestSupport.click(list.requireView(), R.id.btnSelectAll);

        ImageTestSupport.click(list.requireView(), R.id.btnProcess);
        ImageTestSupport.clickItem(ImageTestSupport.latestDialog(), "jpg");
        AlertDialog progress = ImageTestSupport.latestDialog();
        ImageTestSupport.waitFor("the conversions", 60,
                () -> "确认".contentEquals(progress.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        ImageTestSupport.clickPositive(progress);

        // the list reloads and shows the two new pictures beside the two inputs
        ImageTestSupport.awaitList(list, 4);
        File a = t.listed(list, tag + "-a", ".jpg");
        File b = t.listed(list, tag + "-b", ".jpg");
        for (File f : new File[]{a, b}) {
            byte[] head = Files.readAllBytes(f.toPath());
            // A JPEG starts with the bytes FF D8; masking with 0xFF turns the signed byte -1 into
            // 255 before comparing.
            assertTrue(f + " is JPEG", (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8);
        }
        Bitmap out = ImageTestSupport.decode(a.getPath());
        assertEquals(120, out.getWidth());
        assertEquals(80, out.getHeight());
        // In the 120x80 output, (20, 40) lies in the red left half and (100, 40) in the blue right
        // half.
        assertTrue(Color.red(out.getPixel(20, 40)) > 200 && Color.blue(out.getPixel(100, 40)) > 200);
        assertEquals(60, ImageTestSupport.decode(b.getPath()).getWidth());

        // the media store holds one row per output, and it names the converted file
        try (Cursor c = ApplicationProvider.getApplicationContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA},
                MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?", new String[]{tag + "-%.jpg"}, null)) {
            // Two rows match tag-%.jpg, one for each converted picture, and each row's DATA path
            // must name a non-empty file.
            assertEquals(2, c.getCount());
            while (c.moveToNext()) assertTrue(c.getString(0), new File(c.getString(0)).length() > 0);
        }
    }
}
