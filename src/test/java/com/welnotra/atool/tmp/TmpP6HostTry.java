package com.welnotra.atool.tmp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class TmpP6HostTry {
    static void sh(String... c) throws Exception { new ProcessBuilder(c).inheritIO().start().waitFor(); }

    @Test
    public void all() throws Exception {
        Host.setUp();
        Context ctx = RuntimeEnvironment.getApplication();
        System.out.println("ext=" + Environment.getExternalStorageDirectory() + " mime mp4=" + MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4"));
        File dir = new File("/storage/emulated/0/p6try/sub");
        dir.mkdirs();
        sh("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=1.5", dir + "/a.wav");
        sh("cp", "/tmp/p6r.mp4", dir + "/v.mp4");
        sh("cp", "/usr/share/pixmaps/debian-logo.png", dir + "/i.png");
        Notice.notifyDirectory(ctx, dir.getParentFile());
        for (Uri u : new Uri[]{MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Files.getContentUri("external")}) {
            try (Cursor c = ctx.getContentResolver().query(u, null, "relative_path LIKE ?", new String[]{"p6try/%"}, "date_modified DESC")) {
                System.out.println(u + " rows=" + c.getCount());
                while (c.moveToNext()) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                    System.out.println("  " + sb);
                }
            }
        }
        long id;
        try (Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, null, null, null)) { c.moveToFirst(); id = c.getLong(0); }
        Uri au = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        try (InputStream in = ctx.getContentResolver().openInputStream(au)) { System.out.println("stream bytes=" + in.readAllBytes().length); }
        System.out.println("pfd=" + ctx.getContentResolver().openFileDescriptor(au, "r").getStatSize());
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(ctx, au);
        mp.prepare();
        System.out.println("player duration=" + mp.getDuration());
        MediaPlayer mp2 = new MediaPlayer();
        try { mp2.setDataSource("/nonexist.mp3"); } catch (java.io.IOException e) { System.out.println("io ok " + e); }
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        r.setDataSource(dir + "/v.mp4");
        System.out.println("mmr dur=" + r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) + " w=" + r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) + " rot=" + r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) + " hasA=" + r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        Bitmap b = r.getFrameAtTime(1000000L);
        System.out.println("frame=" + (b == null ? null : b.getWidth() + "x" + b.getHeight()));
        File renamed = new File(dir, "a2.wav");
        new File(dir, "a.wav").renameTo(renamed);
        ContentValues v = new ContentValues(); v.put("_display_name", "a2.wav"); v.put("_data", renamed.getAbsolutePath());
        System.out.println("update=" + ctx.getContentResolver().update(au, v, null, null));
        try (Cursor c = ctx.getContentResolver().query(au, new String[]{"_display_name", "relative_path", "title"}, null, null, null)) { c.moveToFirst(); System.out.println("after rename " + c.getString(0) + " " + c.getString(1) + " " + c.getString(2)); }
        File v2 = new File(dir, "new.mp4"); sh("cp", "/tmp/p6.mp4", v2.getPath());
        MediaScannerConnection.scanFile(ctx, new String[]{v2.getPath()}, null, (p, u) -> System.out.println("scanned " + p + " -> " + u));
        System.out.println("delete=" + ctx.getContentResolver().delete(au, null, null));
        sh("rm", "-rf", "/storage/emulated/0/p6try");
    }
}
