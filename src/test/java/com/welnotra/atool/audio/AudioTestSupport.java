package com.welnotra.atool.audio;

import android.Manifest;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.R;
import com.welnotra.atool.TestSupport;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.AudioFragment;
import com.welnotra.atool.ui.AudioListFragment;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The audio job tests' rule ({@link TestSupport} and): audio made with ffmpeg in shared storage under
 * a name of the test's own, the Audio tab and its lists, and the outputs read back.
 */
final class AudioTestSupport extends TestSupport {
    /** Prefix of every input name, so the outputs of this test can be told apart in the project folder. */
    final String tag = "t" + UUID.randomUUID().toString().substring(0, 6);
    private final java.util.Set<File> projectDirs = new java.util.LinkedHashSet<>();

    AudioTestSupport() {
        super(ownFolder("/storage/emulated/0/Music"));
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        projectDirs.add(projectDir());
    }

    @Override
    protected void after() {
        closeActivity();
        outputs();
        super.after();
    }

    /** tag + name made by ffmpeg (args: its input/codec part) and scanned into the media store. */
    @Override
    public File make(String name, String... args) throws Exception {
        return super.make(tag + name, args);
    }

    /** A sine tone of freq Hz, seconds long, at rate Hz with the given channels, as name. */
    File tone(String name, int freq, double seconds, int rate, int channels, String... codec) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i",
                "sine=f=" + freq + ":r=" + rate + ":d=" + seconds, "-ac", String.valueOf(channels)));
        a.addAll(Arrays.asList(codec));
        return make(name, a.toArray(new String[0]));
    }

    /** The radio button in group whose tag is tag, clicked. */
    static void pickRadioByTag(android.view.ViewGroup group, String tag) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (tag.equals(group.getChildAt(i).getTag())) {
                group.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no choice " + tag);
    }

    static File projectDir() {
        return new File(GetProjectCatalogue.getProjectDirectory());
    }

    /** Files in the project folder whose name starts with this test's tag (each is deleted afterwards). */
    List<File> outputs() {
        List<File> out = new ArrayList<>();
        // other tests may point the project folder elsewhere meanwhile: every folder seen is searched
        projectDirs.add(projectDir());
        for (File d : projectDirs) {
            File[] files = d.listFiles();
            if (files != null) for (File f : files) if (f.getName().startsWith(tag)) out.add(f);
        }
        out.sort(null);
        output(out.toArray(new File[0]));
        return out;
    }

    List<File> awaitOutputs(int count, int seconds) throws InterruptedException {
        waitFor(count + " outputs", seconds, () -> outputs().size() >= count);
        return outputs();
    }

    /**
     * Leaves the tool screen (back) while its ffmpeg run goes on, waits for the run's count outputs
     * and for ffmpeg to end, then lets the run's posted result reach the main looper.
     */
    List<File> leaveWhileRunning(int count) throws InterruptedException {
        activity.getOnBackPressedDispatcher().onBackPressed();
        List<File> out = awaitOutputs(count, 30);
        waitFor("ffmpeg to end", 30, () -> ProcessHandle.current().children().findAny().isEmpty());
        Thread.sleep(200);
        idle();
        return out;
    }

    static JSONObject audioStream(JSONObject probe) throws Exception {
        JSONObject s = stream(probe, "audio");
        if (s == null) throw new AssertionError("no audio stream");
        return s;
    }

    /** Dominant frequency of s[from, to) at rate Hz, from its zero crossings. */
    static double frequency(short[] s, int from, int to, int rate) {
        int crossings = 0;
        for (int i = from + 1; i < to; i++) if ((s[i - 1] < 0) != (s[i] < 0)) crossings++;
        return crossings * rate / 2.0 / (to - from);
    }

    /** Waits until a tool screen has read its file (its loading layout is gone). */
    static void awaitLoaded(android.view.View root) throws InterruptedException {
        waitFor("the file to load", 60, () -> root.findViewById(R.id.loadingLayout).getVisibility() == android.view.View.GONE);
    }

    /** The Audio tab in an activity, with the media permission that the list asks for granted. */
    void openAudioTab() {
        openTab(new AudioFragment(), Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Shows a tool screen as the list does: over the content, on the back stack. */
    void openTool(Fragment tool) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, tool).addToBackStack(null).commit();
        idle();
    }

    /** Taps a card of the Audio tab and waits for the list to show count files. */
    AudioListFragment openList(int cardId, int count) throws InterruptedException {
        openAudioTab();
        return openListFromTab(cardId, count);
    }

    /** Taps a card of the Audio tab already shown and waits for the list to show count files. */
    AudioListFragment openListFromTab(int cardId, int count) throws InterruptedException {
        return (AudioListFragment) openCardList(cardId, count);
    }

    /** Opens the card's list, selects all and taps the action button. */
    AudioListFragment runFromCard(int cardId, int count) throws InterruptedException {
        AudioListFragment list = openList(cardId, count);
        click(list.requireView(), R.id.btnSelectAll);
        click(list.requireView(), R.id.btnAction);
        return list;
    }

    /** Lays out a RecyclerView so its rows exist, and returns the row whose tvName reads name. */
    static android.view.View row(RecyclerView rv, String name) {
        layOut(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            android.view.View v = rv.getChildAt(i);
            android.widget.TextView tv = v.findViewById(R.id.tvName);
            if (tv != null && tv.getText().toString().startsWith(name)) return v;
        }
        throw new AssertionError("no row " + name);
    }

    /** The row of a horizontal RecyclerView whose text reads label, ignoring case. */
    static android.view.View formatRow(RecyclerView rv, String label) {
        layOut(rv, android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.AT_MOST),
                android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.AT_MOST));
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (text(rv.getChildAt(i)).trim().equalsIgnoreCase(label)) return rv.getChildAt(i);
        }
        throw new AssertionError("no choice " + label);
    }

    /** Ticks the list row of the file named name. */
    static void check(AudioListFragment list, String name) {
        RecyclerView rv = list.requireView().findViewById(R.id.recyclerView);
        row(rv, name).findViewById(R.id.cbSelect).performClick();
        idle();
    }

    /** Moves a SeekBar as a finger does (the listener hears fromUser = true). */
    static void drag(android.widget.SeekBar bar, int progress) {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, bar,
                "setProgressInternal",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, progress),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
        idle();
    }

    /** The title an AlertDialog shows. */
    static String title(AlertDialog dialog) {
        android.widget.TextView tv = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return tv == null ? "" : tv.getText().toString();
    }

    /**
     * Waits until the latest dialog's title reads title, then taps its positive button; returns
     * the text the dialog showed (its log).
     */
    static String confirmWhenTitled(String title, int seconds) throws InterruptedException {
        waitFor("dialog " + title, seconds, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && title.equals(title((AlertDialog) d));
        });
        AlertDialog d = latestDialog();
        String shown = text(d.getWindow().getDecorView());
        clickPositive(d);
        return shown;
    }
}
