/*
 * Edits the tags and cover of an MP3 from its card. The test waits until the tags have loaded,
 * types title, artist and year, then opens the image list to pick a generated PNG and returns to
 * the tag screen to save. The saved copy is read with jaudiotagger and must show the typed tags
 * and a JPEG cover, so the picked PNG is re-encoded on the way. Save is waited for twice, before
 * typing and again after returning from the picker.
 */
package com.welnotra.atool.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.MinorFeature.AudioMetaDataFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListFragment;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Tags and cover from its card: AudioMetaDataFragment, the cover picked in ImageListFragment (mode 106). */
@RunWith(RobolectricTestRunner.class)
public class AudioMetadataTest {
    @Rule public final AudioTestSupport t = new AudioTestSupport();

    /**
     * Sets the text directly on the EditText inside the layout instead of simulating key presses.
     */
    private static void type(View root, int layoutId, String value) {
        ((TextInputLayout) root.findViewById(layoutId)).getEditText().setText(value);
    }

    /** The user types the tags, then picks a cover: the copy carries both. */
    @Test
    public void writesTagsAndPickedCover() throws Exception {
        // The source starts with a title of "old", so the check below shows that the typed value
        // replaces an existing tag.
        t.tone("song.mp3", 440, 1, 44100, 2, "-metadata", "title=old", "-c:a", "libmp3lame");
        // A single 64x48 red frame, the only image the picker should list.
        t.make("cover.png", "-f", "lavfi", "-i", "color=c=red:s=64x48:d=1", "-frames:v", "1");

        t.runFromCard(R.id.cardMetaData, 1);
        View root = ((AudioMetaDataFragment) t.top()).requireView();
        // The save button is enabled only after loading ends, so the test types only after that.
        AudioTestSupport.waitFor("the tags", 30, () -> root.findViewById(R.id.btnSave).isEnabled());
        type(root, R.id.tilTitle, "新标题");
        type(root, R.id.tilArtist, "歌手");
        type(root, R.id.tilYear, "2024");

        root.findViewById(R.id.btnSelectCover).performClick();
        AudioTestSupport.idle();
        ImageListFragment images = (ImageListFragment) t.top();
        RecyclerView rv = images.requireView().findViewById(R.id.recyclerView);
        // The item count is read only once an adapter is set, and exactly one image must be
        // listed.
        AudioTestSupport.waitFor("the images", 60, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        // The row is found by its shown name, the tag followed by "cover", and its checkbox is
        // ticked before processing.
        AudioTestSupport.row(rv, t.tag + "cover").findViewById(R.id.cbSelect).performClick();
        images.requireView().findViewById(R.id.btnProcess).performClick();
        AudioTestSupport.idle();

        View back = ((AudioMetaDataFragment) t.top()).requireView();
        TextView coverInfo = back.findViewById(R.id.tvCoverInfo);
        // The cover info text must change to the new-cover size line before saving, showing that
        // the picked image has arrived.
        AudioTestSupport.waitFor("the cover", 30, () -> coverInfo.getText().toString().startsWith("新封面尺寸"));
        AudioTestSupport.waitFor("the tags", 30, () -> back.findViewById(R.id.btnSave).isEnabled());
        back.findViewById(R.id.btnSave).performClick();
        AudioTestSupport.confirmWhenTitled("修改成功", 30);

        List<File> out = t.outputs();
        assertEquals(1, out.size());
        assertTrue(out.get(0).getName(), out.get(0).getName().startsWith(t.tag + "song_元数据_"));
        Tag tag = AudioFileIO.read(out.get(0)).getTag();
        assertEquals("新标题", tag.getFirst(FieldKey.TITLE));
        assertEquals("歌手", tag.getFirst(FieldKey.ARTIST));
        assertEquals("2024", tag.getFirst(FieldKey.YEAR));
        assertEquals("image/jpeg", tag.getFirstArtwork().getMimeType());
        byte[] jpeg = tag.getFirstArtwork().getBinaryData();
        // 0xFF 0xD8 are the first two bytes of every JPEG, so the data matches the declared MIME
        // type.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }
}
