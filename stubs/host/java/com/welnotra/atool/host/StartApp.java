package com.welnotra.atool.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.welnotra.atool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start of the app (not a test of behaviour): `mvn test -Dtest=StartApp`. Opens the launcher
 * activity in Robolectric with the host stand-ins ({@link Host}) as a user does, and writes a PNG of
 * each screen into target/screens/: the privacy dialog, then, after "同意并接受", Features with its
 * tabs 视频, 音频, 图片 and 其他, Edit and Settings, each opened by a tap on its tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        Host.setUp();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle();

        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        save("1-privacy", activity, privacy);
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        String[] names = {"video", "audio", "image", "other"};
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).view.performClick();
            settle();
            save("2-features-" + (i + 1) + "-" + names[i], activity, null);
        }
        activity.findViewById(R.id.nav_edit).performClick();
        settle();
        save("3-edit", activity, null);
        activity.findViewById(R.id.nav_settings).performClick();
        settle();
        save("4-settings", activity, null);
        System.out.println("StartApp: screenshots in " + SCREENS.getAbsolutePath());
    }

    /** Lets posted work, animations and page scrolls finish. */
    private static void settle() {
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Draws the activity's window, and a dialog's window over it as the screen shows it, into a PNG. */
    private static void save(String name, Activity activity, Dialog dialog) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(Math.round(255 * dialog.getWindow().getAttributes().dimAmount), 0, 0, 0));
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        SCREENS.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
