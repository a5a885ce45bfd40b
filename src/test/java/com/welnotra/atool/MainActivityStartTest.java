/*
 * Checks MainActivity's first launch under Robolectric. With no stored agreement, the privacy
 * policy dialog shows the text of a bundled asset. Accepting stores privacy_agreed, reveals the
 * bottom navigation on the features tab and goes on to request all-files access. Declining
 * finishes the activity without storing anything or starting another activity. A stored agreement
 * skips the dialog and goes straight to the access request.
 */
package com.welnotra.atool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welnotra.atool.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The launcher activity on a fresh install: the privacy gate before anything else starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    private SharedPreferences privacy;

    @Before
    public void setUp() {
        Host.setUp();
        // The same preferences file the activity writes, read back to check what accepting or
        // declining stored.
        privacy = RuntimeEnvironment.getApplication().getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE);
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper during startup, so the dialog is already showing
        // when the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void freshInstallShowsPolicyAndAcceptingOpensTheApp() throws Exception {
        MainActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String policy;
        try (InputStream in = activity.getAssets().open("隐私政策.txt")) {
            policy = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Both sides are stripped, so leading or trailing whitespace does not fail the match.
        assertEquals(policy.strip(), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().strip());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Flushes the work posted by the click before asserting.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertTrue(privacy.getBoolean("privacy_agreed", false));
        BottomNavigationView bar = activity.findViewById(R.id.bottom_nav);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(R.id.nav_features, bar.getSelectedItemId());
        assertEquals("编辑", bar.getMenu().findItem(R.id.nav_edit).getTitle().toString());
        assertEquals("设置", bar.getMenu().findItem(R.id.nav_settings).getTitle().toString());
        // Initialization goes on: all-files access, which a fresh install lacks, is asked for.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void decliningFinishesTheActivity() {
        MainActivity activity = start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertFalse(privacy.getBoolean("privacy_agreed", false));
        // Null means nothing was started for a result, so initialization stopped at the refusal.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void laterStartSkipsThePolicy() {
        // commit writes synchronously, so the flag is in place before the activity reads it.
        privacy.edit().putBoolean("privacy_agreed", true).commit();
        MainActivity activity = start();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
