/*
 * Robolectric tests of the API config management screen, opened from the watermark screen's config
 * button. The first test seeds the config folder, adds a config through the local page and the
 * editor, then downloads a shared config from the online page. It then checks that the watermark
 * screen's spinner lists every config in the folder. The second test opens a config larger than
 * the editor accepts and presses save, checking that the file's bytes are unchanged. Both tests
 * reach a page's views through `page`, which looks up the ViewPager2 child fragment by its tag.
 */
package com.welnotra.atool.other;

import static com.welnotra.atool.other.OtherTestSupport.click;
import static com.welnotra.atool.other.OtherTestSupport.idle;
import static com.welnotra.atool.other.OtherTestSupport.latestDialog;
import static com.welnotra.atool.other.OtherTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.fastjson2.JSON;
import com.welnotra.atool.R;
import com.welnotra.atool.model.ApiConfig;
import com.welnotra.atool.model.ApiManagementFragment;
import com.welnotra.atool.model.JsonEditorFragment;
import com.welnotra.atool.model.WatermarkFragment;

import io.github.rosemoe.sora.widget.CodeEditor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApiManagementTest {
    @Rule public final OtherTestSupport support = new OtherTestSupport();

    /**
     * From the link-parse screen: the local page lists the API config folder's *.json files and makes
     * a new one, opened in the editor; the online page lists the shared configs (name, author, time),
     * and one taken from it lands in the folder, where the link-parse screen offers it.
     */
    @Test
    public void localAndOnlineConfigPages() throws Exception {
        // Seeds one .json config and one .txt file, so a local list count of 1 below shows that
        // only .json files are listed.
        Files.write(new File(support.userfile, "旧接口.json").toPath(),
                "{\"name\":\"旧接口\",\"apiUrl\":\"http://x.example/api\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(support.userfile, "说明.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // The management screen is reached the way a user reaches it; `idle` runs the pending
        // fragment transaction before `top` reads the new top fragment.
        AppCompatActivity activity = OtherTestSupport.show(new WatermarkFragment());
        activity.findViewById(R.id.btn_config_management).performClick();
        idle();
        ApiManagementFragment management = (ApiManagementFragment) OtherTestSupport.top(activity);

        // Page one: local configs.
        View local = page(management, 0);
        ListView files = local.findViewById(R.id.lv_json_files);
        assertEquals(1, files.getAdapter().getCount());
        // The add button's dialog takes a bare name, and the positive button writes that name plus
        // ".json" into the config folder.
        local.findViewById(R.id.btn_add).performClick();
        idle();
        AlertDialog add = latestDialog();
        ((EditText) add.findViewById(R.id.etFileName)).setText("我的接口");
        click(add, AlertDialog.BUTTON_POSITIVE);
        File made = new File(support.userfile, "我的接口.json");
        // Parses the new file with fastjson: the template carries the typed name and a first field
        // whose path is $.data.title.
        ApiConfig template = JSON.parseObject(new String(Files.readAllBytes(made.toPath()), StandardCharsets.UTF_8), ApiConfig.class);
        assertEquals("我的接口", template.name);
        assertEquals("$.data.title", template.fields.get(0).path);
        // After the file is created the editor is on top, titled with the file name and holding
        // the file's JSON.
        assertTrue(OtherTestSupport.top(activity) instanceof JsonEditorFragment);
        assertEquals("我的接口.json", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((CodeEditor) activity.findViewById(R.id.code_editor)).getText().toString().contains("\"name\":\"我的接口\""));
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // The fragment and its page are looked up again after the back press, so the assertions
        // read the list as it is shown now.
        management = (ApiManagementFragment) OtherTestSupport.top(activity);
        files = page(management, 0).findViewById(R.id.lv_json_files);
        // Two files now: the seeded one and the new one, with the new one at index 0.
        assertEquals(2, files.getAdapter().getCount());
        assertEquals("我的接口.json", ((File) files.getAdapter().getItem(0)).getName());

        // Page two: shared configs from the server.
        ((ViewPager2) management.requireView().findViewById(R.id.view_pager)).setCurrentItem(1, false);
        idle();
        View online = page(management, 1);
        RecyclerView list = online.findViewById(R.id.recycler_view);
        // The shared list fills off the main thread, so the test polls until it holds two entries.
        waitFor("the online list", 30, () -> list.getAdapter().getItemCount() == 2);
        View first = OtherTestSupport.row(list, 0);
        assertEquals("短视频解析", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("作者: ATool", ((TextView) first.findViewById(R.id.tv_author)).getText().toString());
        assertEquals("时间: 2024-05-01 10:00", ((TextView) first.findViewById(R.id.tv_time)).getText().toString());
        // Tapping a row opens a dialog whose positive button starts the download.
        first.performClick();
        idle();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE); // 下载
        File taken = new File(support.userfile, "短视频解析.json");
        // The download finishes in the background; the test polls until the file exists, then
        // parses it to check its apiUrl.
        waitFor("the download", 30, () -> taken.isFile());
        assertEquals("http://api.atool.example/parse/api",
                JSON.parseObject(new String(Files.readAllBytes(taken.toPath()), StandardCharsets.UTF_8), ApiConfig.class).apiUrl);

        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        Spinner spinner = activity.findViewById(R.id.config_spinner);
        // The folder now holds three configs (the seeded one, the one made here and the downloaded
        // one), and the spinner lists all three.
        assertEquals(3, spinner.getAdapter().getCount());
        boolean offered = false;
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) offered |= "短视频解析".equals(spinner.getAdapter().getItem(i));
        assertTrue(offered);
    }

    /**
     * A config over the editor's 10 MB limit is refused ("文件过大，无法编辑") and left read-only:
     * pressing save does not overwrite it with "{}", it keeps its length and content.
     */
    @Test
    public void tooLargeConfigIsNotOverwrittenBySave() throws Exception {
        File big = new File(support.userfile, "大接口.json");
        byte[] head = "{\"name\":\"大接口\",\"apiUrl\":\"http://x.example/api\"}".getBytes(StandardCharsets.UTF_8);
        // 10 * 1024 * 1024 + 1 = 10,485,761 bytes, one byte over the 10 MB limit.
        long length = 10 * 1024 * 1024 + 1;
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            raf.write(head);
            raf.setLength(length); // the rest is a sparse hole: cheap to write
        }
        AppCompatActivity activity = OtherTestSupport.show(new WatermarkFragment());
        activity.findViewById(R.id.btn_config_management).performClick();
        idle();
        ApiManagementFragment management = (ApiManagementFragment) OtherTestSupport.top(activity);
        ListView files = page(management, 0).findViewById(R.id.lv_json_files);
        assertEquals(1, files.getAdapter().getCount());
        // The null view and zero id are enough to trigger the list's item-click listener for the
        // only row.
        files.performItemClick(null, 0, 0);
        idle();
        assertTrue(OtherTestSupport.top(activity) instanceof JsonEditorFragment);
        // The editor still opens even though the file is refused, which is why save can be pressed
        // next.
        assertEquals("文件过大，无法编辑", OtherTestSupport.toast());

        activity.findViewById(R.id.btn_save).performClick();
        idle();
        // The unchanged length and the unchanged first bytes together show that save wrote nothing
        // to the file.
        assertEquals(length, big.length());
        byte[] start = new byte[head.length];
        try (RandomAccessFile raf = new RandomAccessFile(big, "r")) {
            raf.readFully(start);
        }
        assertArrayEquals(head, start);
    }

    /** The view of a ViewPager2 page ("f" + position is the adapter's tag for it). */
    private static View page(ApiManagementFragment management, int position) {
        // Fails with the page number instead of returning null, so a page that was never created
        // fails clearly at the call site.
        Fragment page = management.getChildFragmentManager().findFragmentByTag("f" + position);
        if (page == null || page.getView() == null) throw new AssertionError("page " + position + " not shown");
        return page.getView();
    }
}
