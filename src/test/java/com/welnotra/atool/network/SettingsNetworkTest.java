/*
 * Opens the settings screen in a themed activity and waits for its private web content map to
 * fill. It then opens the about dialog and checks the thanks list. Clicking the first thanks row
 * and the dialog's neutral button each start an activity, and the test reads each started intent's
 * data string in that order. Background work is awaited by running the main looper until a
 * condition holds.
 */
package com.welnotra.atool.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welnotra.atool.R;
import com.welnotra.atool.TestSupport;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.ui.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The settings screen's network parts: web content (contact numbers) and the thanks list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsNetworkTest {

    @Test
    public void thanksListAndWebContentReachSettings() throws Exception {
        Host.setUp();
        ActivityController<AppCompatActivity> controller = TestSupport.themedActivity(R.style.AppTheme_Teal);
        AppCompatActivity activity = controller.get();
        SettingsFragment fragment = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // webData is private, so it is read by reflection; the wait ends as soon as the map holds
        // any entry.
        Field webData = SettingsFragment.class.getDeclaredField("webData");
        webData.setAccessible(true);
        waitFor(() -> !((Map<?, ?>) get(webData, fragment)).isEmpty());

        fragment.requireView().findViewById(R.id.btn_about).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        assertNotNull(list);
        // The thanks list holds two entries; the first row's text joins a name with its number in
        // brackets.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("小明 (30003)", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        // The thanks entry with index 1 opens its QQ; the buttons use the numbers of the web content.
        list.performItemClick(row, 0, 0);
        // getNextStartedActivity hands out started intents in order, so the row click's intent is
        // read before the neutral button's.
        assertTrue(shadowOf(activity.getApplication()).getNextStartedActivity().getDataString().endsWith("uin=30003"));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The looper is run after the neutral click so anything the click posted completes before
        // its intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.getApplication()).getNextStartedActivity().getDataString().endsWith("uin=10001"));
        // Takes the activity through pause, stop and destroy so it ends with the test.
        controller.pause().stop().destroy();
    }

    /**
     * Turns the checked IllegalAccessException into an AssertionError, so the read can sit inside
     * a BooleanSupplier, which cannot throw checked exceptions.
     */
    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (background threads post their results there). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        TestSupport.runLooperUntil(750, condition);
    }

    /**
     * Depth-first search of the view tree that returns the first ListView found, or null when
     * there is none; the dialog's list is found by type, not by id.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
