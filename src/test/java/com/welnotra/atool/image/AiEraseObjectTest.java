/*
 * Drives the AI erase screen from its card under Robolectric: it loads a two-colour test picture,
 * draws finger strokes on the erase view, runs the erase with the installed model and checks the
 * width and pixels of the saved JPEG. Several tests read the fragment's private ioPool and
 * eraseModel fields by reflection, and holdPool parks a blocking task on that pool so work queued
 * after it waits until the test releases the gate. Order matters: installMigan must run before a
 * run so the model dialog has a model to offer, and startRun must return before save is tapped or
 * the pool is held, so the later work queues behind a run already under way.
 */
package com.welnotra.atool.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welnotra.atool.AI.Erase.EraseModelManager;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.ImageFunction.AiEraseObjectFragment;
import com.welnotra.atool.ui.ImageListFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** AI erase from its card: AiEraseObjectFragment, its model dialog and EraseModel on the small test model. */
@RunWith(RobolectricTestRunner.class)
public class AiEraseObjectTest {
    @Rule public final ImageTestSupport t = new ImageTestSupport();

    /** A finger stroke across the picture along image row y, from x0 to x1. */
    private static void stroke(View eraseView, float x0, float x1, float y) {
        // The points are in image coordinates; mapPoints rewrites them in place into view
        // coordinates, so p[0],p[1] is the start and p[2],p[3] the end on screen. For example, a
        // matrix that scales by 2 with no offset turns (30, 60) into (60, 120).
        float[] p = {x0, y, x1, y};
        ((android.widget.ImageView) eraseView).getImageMatrix().mapPoints(p);
        // Every event shares this down time, as one gesture needs; moves come 10 ms apart and the
        // up event 20 ms after the last move.
        long down = SystemClock.uptimeMillis();
        eraseView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        for (int i = 1; i <= 10; i++) {
            // i/10 runs from 0.1 to 1.0, so with a start x of 60 and an end x of 240 the first
            // move is at 78 and the tenth at 240, the same x as the up event.
            float x = p[0] + (p[2] - p[0]) * i / 10f;
            eraseView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, p[1], 0));
        }
        eraseView.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, p[2], p[3], 0));
        // Lets any main-looper work posted by the view's touch handling run before the caller's
        // next step.
        ImageTestSupport.idle();
    }

    /** Taps run and confirms the model choice. */
    private static void runAndChoose(View screen) throws InterruptedException {
        ImageTestSupport.click(screen, R.id.btnRun);
        AlertDialog[] choice = new AlertDialog[1];
        // The dialog can appear only after background work, so this polls for up to 30 s; the
        // one-element array lets the lambda hand the dialog out.
        ImageTestSupport.waitFor("the model choice", 30, () -> {
            AlertDialog d = ImageTestSupport.latestDialog();
            // Only a showing dialog whose positive button reads 确认 is taken, so an older dialog
            // with some other positive button is skipped.
            if (d.isShowing() && d.getButton(AlertDialog.BUTTON_POSITIVE) != null
                    && "确认".contentEquals(d.getButton(AlertDialog.BUTTON_POSITIVE).getText())) choice[0] = d;
            return choice[0] != null;
        });
        ImageTestSupport.clickPositive(choice[0]);
    }

    /** Taps run, confirms the model and returns once the run has started (its button disabled). */
    private static void startRun(View screen) throws InterruptedException {
        runAndChoose(screen);
        View run = screen.findViewById(R.id.btnRun);
        // A disabled run button marks the run as started; the sleep gives background threads time,
        // and idling the main looper applies the UI updates they post.
        while (run.isEnabled()) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void installMigan() throws Exception {
        // A ModelInfo holding only the name is enough to learn where the manager expects migan's
        // file, and the test model is copied there so no download is needed.
        String path = new EraseModelManager.ModelInfo(new JSONObject("{\"name\":\"migan\"}")).getModelPath();
        ImageTestSupport.installModel("Images/migan/migan.onnx", new File(path));
    }

    private static Object field(AiEraseObjectFragment fragment, String name) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, which fails the
        // test.
        Field field = AiEraseObjectFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(fragment);
    }

    /** Holds the fragment's single-thread pool at this point of its queue until the returned gate completes. */
    private static CompletableFuture<Void> holdPool(AiEraseObjectFragment fragment) throws Exception {
        // gate::join blocks the pool thread until complete is called, and every task submitted
        // after it waits too; a gate that is never completed leaves that thread blocked.
        CompletableFuture<Void> gate = new CompletableFuture<>();
        ((ExecutorService) field(fragment, "ioPool")).execute(gate::join);
        return gate;
    }

    /** Save tapped during a run: the erase finishes first, and the picture the save took is still written. */
    @Test
    public void saveTappedDuringARunIsWritten() throws Exception {
        installMigan();
        t.picture("photo.png", 300, 200, Color.RED, Color.BLUE);
        t.runFromCard(R.id.cardAiEraseObject, 1, "photo.png");
        AiEraseObjectFragment fragment = (AiEraseObjectFragment) t.top();
        View screen = fragment.requireView();
        startRun(screen);
        // The gate is queued after the run has started, so the save tapped next lands behind it
        // while the erase itself can still finish.
        CompletableFuture<Void> gate = holdPool(fragment);
        screen.findViewById(R.id.btnSave).performClick();
        ImageTestSupport.waitFor("the erase", 30, () -> "修复完成".equals(ShadowToast.getTextOfLatestToast()));
        // Released only once the erase toast 修复完成 is seen, so the save runs strictly after the
        // erase.
        gate.complete(null);
        ImageTestSupport.waitFor("the list", 20, () -> t.top() instanceof ImageListFragment);
        // A width of 300 matches the input, so the whole picture is saved; listed picks the file
        // by its AI擦除_ prefix and _photo.jpg suffix.
        assertEquals(300, ImageTestSupport.decode(t.listed((ImageListFragment) t.top(), "AI擦除_", "_photo.jpg").getPath()).getWidth());
    }

    /** Covered by another screen while the model loads: the model that loads after the view is gone is closed. */
    @Test
    public void modelLoadedAfterLeavingIsClosed() throws Exception {
        installMigan();
        t.picture("photo.png", 300, 200, Color.RED, Color.BLUE);
        t.runFromCard(R.id.cardAiEraseObject, 1, "photo.png");
        AiEraseObjectFragment fragment = (AiEraseObjectFragment) t.top();
        // Here the gate goes in before run is tapped, so the model load queued by the model choice
        // waits behind it until the view is gone.
        CompletableFuture<Void> gate = holdPool(fragment);
        runAndChoose(fragment.requireView());
        t.activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        ImageTestSupport.idle();
        gate.complete(null);
        ((ExecutorService) field(fragment, "ioPool")).submit(() -> { }).get(60, TimeUnit.SECONDS);
        assertNull(field(fragment, "eraseModel"));
    }

    /** Covered by another screen and back (a new view on the same fragment), save still works. */
    @Test
    public void savesAfterTheViewIsRecreated() throws Exception {
        // No model is installed because saving needs none.
        t.picture("photo.png", 300, 200, Color.RED, Color.BLUE);
        t.runFromCard(R.id.cardAiEraseObject, 1, "photo.png");
        FragmentManager fm = t.activity.getSupportFragmentManager();
        // Replacing and then popping back keeps the fragment but builds it a new view, which
        // t.top().requireView() then returns.
        fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        ImageTestSupport.idle();
        fm.popBackStack();
        ImageTestSupport.idle();
        ImageTestSupport.click(t.top().requireView(), R.id.btnSave);
        ImageTestSupport.waitFor("the list", 20, () -> t.top() instanceof ImageListFragment);
        assertEquals(300, ImageTestSupport.decode(t.listed((ImageListFragment) t.top(), "AI擦除_", "_photo.jpg").getPath()).getWidth());
    }

    /** Save tapped while a run is going, then the screen left: the run ends and the picture is still saved whole. */
    @Test
    public void leavingDuringARunStillSaves() throws Exception {
        installMigan();
        // A 2000x1500 picture, larger than the others, whose left part is red and right part blue.
        t.picture("big.png", 2000, 1500, Color.RED, Color.BLUE);
        t.runFromCard(R.id.cardAiEraseObject, 1, "big.png");
        View screen = t.top().requireView();
        startRun(screen);
        screen.findViewById(R.id.btnSave).performClick();
        // Removes the screen at once, while the run and the tapped save are both still pending.
        t.activity.getSupportFragmentManager().popBackStackImmediate();

        File[] saved = new File[1];
        ImageTestSupport.waitFor("the saved picture", 60, () -> {
            // With the screen gone, no list appears, so the project directory is scanned for the
            // AI擦除_..._big.jpg file directly.
            File[] fs = GetProjectCatalogue.getProjectDirectoryFile().listFiles((d, n) -> n.startsWith("AI擦除_") && n.endsWith("_big.jpg"));
            if (fs != null && fs.length > 0) t.output(saved[0] = fs[0]);
            Bitmap b = saved[0] == null ? null : BitmapFactory.decodeFile(saved[0].getPath());
            // The file can exist before it is fully written; a blue pixel at (1990, 1490), near
            // the bottom-right corner, shows the whole picture has been written out.
            return b != null && Color.blue(b.getPixel(1990, 1490)) > 200;
        });
        Bitmap out = ImageTestSupport.decode(saved[0].getPath());
        // (300, 500) lies in the red part and was never stroked, so it must stay red.
        int kept = out.getPixel(300, 500);
        assertTrue(Integer.toHexString(kept), Color.red(kept) > 200 && Color.blue(kept) < 60);
    }

    /**
     * A stroke over the red half is erased (filled with the mean colour of the rest); a stroke drawn
     * after the run is not part of the picture that is saved.
     */
    @Test
    public void erasesStrokedAreaAndSavesTheResult() throws Exception {
        installMigan();
        t.picture("photo.png", 300, 200, Color.RED, Color.BLUE);
        t.runFromCard(R.id.cardAiEraseObject, 1, "photo.png");
        assertTrue(t.top() instanceof AiEraseObjectFragment);
        View screen = t.top().requireView();
        View eraseView = screen.findViewById(R.id.eraseView);
        assertTrue(eraseView.getWidth() > 0);

        // Row 60 from x 30 to 120 lies wholly in the red left half of the 300-wide picture (x
        // below 150).
        stroke(eraseView, 30, 120, 60);
        runAndChoose(screen);
        ImageTestSupport.waitFor("the erase", 30, () -> "修复完成".equals(ShadowToast.getTextOfLatestToast()));

        // This stroke on the blue half comes after the run has finished; the untouched check below
        // shows it did not reach the saved picture.
        stroke(eraseView, 180, 270, 150);
        ImageTestSupport.click(screen, R.id.btnSave);
        ImageTestSupport.waitFor("the list", 20, () -> t.top() instanceof ImageListFragment);
        Bitmap out = ImageTestSupport.decode(t.listed((ImageListFragment) t.top(), "AI擦除_", "_photo.jpg").getPath());
        assertEquals(300, out.getWidth());
        int erased = out.getPixel(75, 60);
        // The rest of the picture is mostly blue, so a filled pixel has blue above 80 and red
        // below 200 rather than staying pure red.
        assertTrue(Integer.toHexString(erased), Color.blue(erased) > 80 && Color.red(erased) < 200);
        int untouched = out.getPixel(225, 150);
        assertTrue(Integer.toHexString(untouched), Color.blue(untouched) > 200 && Color.red(untouched) < 60);
    }
}
