/*
 * Drives AppUpdate's update flow from just past its signature check, calling its static methods by
 * reflection with setAccessible. Each test first resets the host with Host.setUp and builds a
 * themed activity. The online tests then set whether the package manager may request installs,
 * which decides whether the flow opens the unknown-sources setting or goes on to download. The
 * first test fetches and decrypts the remote JSON, parses it with AppUpdate's own parser, opens
 * the update dialog and follows its negative button to a download that is refused. The other tests
 * cover a missing install permission, a share link that cannot be resolved, and numeric version
 * comparison.
 */
package com.welnotra.atool.settings;

import static com.welnotra.atool.settings.SettingsSupport.idle;
import static com.welnotra.atool.settings.SettingsSupport.latestAlert;
import static com.welnotra.atool.settings.SettingsSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.welnotra.atool.TestSupport;
import com.welnotra.atool.Tool;
import com.welnotra.atool.Utils.AppUpdate;
import com.welnotra.atool.Utils.Encryption;
import com.welnotra.atool.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/**
 * The online update. AppUpdate offers it only after its signature check, which this build fails
 * (and the process ends), so these tests start behind the check: at the update dialog that
 * checkForUpdate shows once the check has passed, and at the steps it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * Folder under the shared storage root that receives downloaded packages. The first test lists
     * it before and after a download to show that a refused package leaves nothing behind.
     */
    private static final File UPDATES = new File(SettingsSupport.ROOT, "updates");

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        Host.setUp();
        activity = TestSupport.themedActivity().get();
    }

    /**
     * Invokes the first declared static method of AppUpdate that has the given name and argument
     * count, whatever its access. Overloads with the same count are not told apart, so the one
     * that getDeclaredMethods returns first wins. An exception thrown inside arrives wrapped in an
     * InvocationTargetException.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : AppUpdate.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The dialog that checkForUpdate posts after the check: (context, message, download url). */
    private static void showUpdateDialog(Context context, String message, String url) throws Exception {
        // Matches on a name prefix and on the exact parameter types (Context, String, String),
        // because the method has no fixed name to look up. The null receiver means the match must
        // be static.
        for (Method m : AppUpdate.class.getDeclaredMethods()) {
            if (m.getName().startsWith("lambda$checkForUpdate$")
                    && Arrays.equals(m.getParameterTypes(), new Class<?>[]{Context.class, String.class, String.class})) {
                m.setAccessible(true);
                m.invoke(null, context, message, url);
                return;
            }
        }
        throw new AssertionError("no update dialog");
    }

    @Test
    public void onlineUpdateDownloadsTheShareLinkAndRejectsAForeignApk() throws Exception {
        // Fetches the encrypted update info synchronously and decrypts it, passing the package
        // name as the second argument. The map keys read below are the field names the parser
        // yields.
        String json = Encryption.decryptDigitsToString(Tool.fetchEncryptedJsonSync(), activity.getPackageName());
        @SuppressWarnings("unchecked")
        Map<String, String> info = (Map<String, String>) call("parseDecryptedJson", json);
        String url = info.get("更新地址");
        assertTrue(url, url.startsWith("http://pan.lanzou.example/"));
        // Confirms that the advertised version counts as newer than the one getAppVersion reports,
        // using the same comparison that the last test checks part by part.
        assertTrue((Boolean) call("isNewer", info.get("版本"), call("getAppVersion", activity)));
        // Grants the install permission up front, so startOnlineUpdate goes on to download instead
        // of opening the unknown-sources setting (the permission test covers that branch).
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        UPDATES.mkdirs();
        // Snapshot of the folder taken before the download, compared with the listing afterwards.
        String[] before = UPDATES.list();

        showUpdateDialog(activity, "新版本: " + info.get("版本"), url);
        idle();
        AlertDialog offer = latestAlert();
        assertEquals("新版本: 1.1", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // The negative button is the online choice. The download reports back through the main
        // looper, so waitFor pumps it until the signature-failure toast appears.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 在线
        waitFor(() -> ShadowToast.showedToast("安装包签名校验失败"));

        // Downloaded through the resolved share link, then refused: the stand-in's package is no
        // APK of this app with this app's signer. It is deleted and no installer is started.
        assertTrue(ShadowToast.showedToast("下载完成，开始安装..."));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertArrayEquals(before, UPDATES.list());
        // The installer would get the download through the FileProvider, which serves that folder.
        Uri served = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                new File(UPDATES, "ATool_Update_1.apk"));
        // getUriForFile throws if the authority is not registered or the folder is not among its
        // configured paths, so reaching this line already shows the folder is served. The file
        // itself need not exist.
        assertEquals("content", served.getScheme());
    }

    @Test
    public void onlineUpdateWithoutInstallPermissionOpensItsSetting() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);

        // Without the permission, startOnlineUpdate must open the unknown-sources screen for this
        // package and show no dialog.
        call("startOnlineUpdate", activity, "http://pan.lanzou.example/any");
        idle();

        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
        assertEquals("package:" + activity.getPackageName(), asked.getDataString());
        assertNull(latestAlert());
    }

    @Test
    public void unresolvedShareLinkOffersTheBrowser() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        String link = "http://pan.lanzou.example/gone";

        call("startOnlineUpdate", activity, link);
        // Resolving the link happens off the main thread and reports through a dialog, so the
        // looper is pumped until that dialog shows the resolve-failure text.
        waitFor(() -> latestAlert() != null && SettingsSupport.allText(latestAlert()).contains("解析失败"));

        AlertDialog error = latestAlert();
        assertTrue(SettingsSupport.allText(error).contains("[错误] 分享页无法打开: 404"));
        // In the error dialog the negative button opens the original share link unchanged through
        // ACTION_VIEW.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 浏览器下载
        idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
    }

    @Test
    public void versionPartsCompareAsNumbers() throws Exception {
        // Version parts compare as numbers, not as text: 10 beats 9 in the third part even though
        // "10" sorts before "9" as a string. Equal versions are not newer.
        assertTrue((Boolean) call("isNewer", "1.2.10", "1.2.9"));
        assertFalse((Boolean) call("isNewer", "1.2.9", "1.2.10"));
        assertFalse((Boolean) call("isNewer", "1.1", "1.1"));
    }
}
