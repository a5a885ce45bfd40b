/*
 * Starts a plain AppCompatActivity under the app's teal theme in Robolectric and inflates the
 * settings binding into it. It checks that the binding's button is the view found by its R id, and
 * that the theme's colorPrimary resolves to the app's teal color.
 */
package com.welnotra.atool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.welnotra.atool.databinding.FragmentSettingsBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The resource pipeline: aapt's resources, the shipped R ids and the library R classes agree at run time. */
@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {

    @Test
    public void settingsBindingInflatesMaterialCardsUnderAppTheme() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        AppCompatActivity activity = controller.get();
        // The theme must be set before setup runs onCreate; otherwise inflation uses the default
        // theme.
        activity.setTheme(R.style.AppTheme_Teal);
        controller.setup();

        FragmentSettingsBinding binding = FragmentSettingsBinding.inflate(activity.getLayoutInflater());
        activity.setContentView(binding.getRoot());

        assertSame(binding.btnPreferences, activity.findViewById(R.id.btn_preferences));
        TypedValue primary = new TypedValue();
        // Passing true resolves references, so data holds the final color value.
        activity.getTheme().resolveAttribute(com.google.android.material.R.attr.colorPrimary, primary, true);
        assertEquals(ContextCompat.getColor(activity, R.color.theme_teal), primary.data);
        controller.pause().stop().destroy();
    }
}
