package com.welnotra.atool.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the platform's media provider (authority "media"), which Robolectric lacks. One SQLite
 * table of files, as on a device, seen through content://media/external/{audio,video,images}/media[/id]
 * and content://media/external/file[/id]. It answers the app's queries (projection, selection and sort
 * order go to SQLite as given), inserts, bulk inserts, updates and deletes; an insert or a scan fills
 * what the caller leaves out (path, name, folder, size, dates, duration, width, height, orientation)
 * from the real file. openFile opens the file at _data. Registered by {@link Host#setUp()}.
 */
public class MediaStoreStandIn extends ContentProvider {

    private static final String[] COLUMNS = {"_data TEXT", "_display_name TEXT", "title TEXT",
            "mime_type TEXT", "relative_path TEXT", "_size INTEGER", "date_added INTEGER",
            "date_modified INTEGER", "datetaken INTEGER", "duration INTEGER", "width INTEGER",
            "height INTEGER", "orientation INTEGER", "artist TEXT", "album TEXT",
            "is_pending INTEGER NOT NULL DEFAULT 0", "media_type INTEGER NOT NULL DEFAULT 0"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", COLUMNS) + ")");
        return true;
    }

    /** Media type of a Uri's table: 1 image, 2 audio, 3 video, 0 any file; -1 for tables not kept (thumbnails). */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = segments.size() < 2 ? "" : String.join("/", segments.subList(1, Math.min(3, segments.size())));
        switch (table) {
            case "images/media": return FileColumns.MEDIA_TYPE_IMAGE;
            case "audio/media": return FileColumns.MEDIA_TYPE_AUDIO;
            case "video/media": return FileColumns.MEDIA_TYPE_VIDEO;
            default: return table.startsWith("file") ? FileColumns.MEDIA_TYPE_NONE : -1;
        }
    }

    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    /** The Uri's table and row narrow the caller's selection; the caller's values follow as parameters. */
    private static Object[] where(Uri uri, String selection, String[] args) {
        StringBuilder where = new StringBuilder("1");
        String[] params = {};
        if (mediaType(uri) > 0) where.append(" AND media_type = ").append(mediaType(uri));
        if (id(uri) != null) {
            where.append(" AND _id = ?");
            params = new String[]{id(uri)};
        } else {
            where.append(" AND is_pending = 0");
        }
        if (selection != null && !selection.isEmpty()) where.append(" AND (").append(selection).append(")");
        if (args != null) {
            params = Arrays.copyOf(params, params.length + args.length);
            System.arraycopy(args, 0, params, params.length - args.length, args.length);
        }
        return new Object[]{where.toString(), params};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (mediaType(uri) < 0) return null;
        Object[] w = where(uri, selection, args);
        Cursor c = db.query("files", projection, (String) w[0], (String[]) w[1], null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int type = mediaType(uri);
        if (type < 0 || id(uri) != null) return null;
        ContentValues v = new ContentValues(values);
        fill(v, null);
        String mime = v.getAsString("mime_type");
        v.put("media_type", type > 0 || mime == null ? type : mime.startsWith("image/") ? FileColumns.MEDIA_TYPE_IMAGE
                : mime.startsWith("audio/") ? FileColumns.MEDIA_TYPE_AUDIO
                : mime.startsWith("video/") ? FileColumns.MEDIA_TYPE_VIDEO : FileColumns.MEDIA_TYPE_NONE);
        long id = db.insert("files", null, v);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (mediaType(uri) < 0) return 0;
        ContentValues v = new ContentValues(values);
        if (v.containsKey("_data")) {
            // A new path renames the row: its name and folder follow the path.
            v.remove("_display_name");
            v.remove("relative_path");
            fill(v, v.getAsString("_data"));
        }
        Object[] w = where(uri, selection, args);
        int n = db.update("files", v, (String) w[0], (String[]) w[1]);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (mediaType(uri) < 0) return 0;
        Object[] w = where(uri, selection, args);
        int n = db.delete("files", (String) w[0], (String[]) w[1]);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return id(uri) == null ? null : column(uri, "mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = id(uri) == null ? null : column(uri, "_data");
        if (path == null) throw new FileNotFoundException("No item at " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private String column(Uri uri, String column) {
        try (Cursor c = query(uri, new String[]{column}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * What the device's media scanner does for a file: adds or refreshes its row in the table its
     * mime type names, or drops the rows of a file that is gone. Returns the row's Uri or null.
     */
    public static Uri scan(Context context, String path, String mimeType) {
        Uri files = MediaStore.Files.getContentUri("external");
        File file = new File(path);
        String[] at = {file.getAbsolutePath()};
        if (!file.isFile()) {
            context.getContentResolver().delete(files, "_data = ?", at);
            return null;
        }
        String mime = mimeType != null ? mimeType : mimeType(file.getName());
        Uri table = mime.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : mime.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : files;
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("mime_type", mime);
        try (Cursor c = context.getContentResolver().query(files, new String[]{"_id"}, "_data = ?", at, null)) {
            if (c == null) return null;
            if (!c.moveToFirst()) return context.getContentResolver().insert(table, v);
            context.getContentResolver().update(ContentUris.withAppendedId(files, c.getLong(0)), v, null, null);
            return ContentUris.withAppendedId(table, c.getLong(0));
        }
    }

    /** Fills the columns the caller left out from the real file; refresh names the file whose facts are renewed. */
    private static void fill(ContentValues v, String refresh) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String data = v.getAsString("_data");
        String folder = v.getAsString("relative_path");
        if (data == null && v.getAsString("_display_name") != null) {
            data = root + "/" + (folder == null ? "" : folder + "/") + v.getAsString("_display_name");
        }
        if (data == null) return;
        File file = new File(data);
        data = file.getAbsolutePath();
        v.put("_data", data);
        if (data.startsWith(root + "/")) {
            String parent = file.getParent().substring(root.length());
            v.put("relative_path", parent.isEmpty() ? "" : parent.substring(1) + "/");
        }
        if (!v.containsKey("_display_name")) v.put("_display_name", file.getName());
        if (!v.containsKey("title")) v.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
        if (!v.containsKey("mime_type")) v.put("mime_type", mimeType(file.getName()));
        if (!file.isFile()) return;
        boolean renew = data.equals(refresh);
        if (renew || !v.containsKey("_size")) v.put("_size", file.length());
        if (renew || !v.containsKey("date_modified")) v.put("date_modified", file.lastModified() / 1000);
        if (!v.containsKey("date_added") && refresh == null) v.put("date_added", System.currentTimeMillis() / 1000);
        if (renew || !v.containsKey("duration") && !v.containsKey("width")) {
            MediaProbe p = MediaProbe.probe(data);
            if (p != null) {
                if (p.durationMs > 0) v.put("duration", p.durationMs);
                if (p.hasVideo) {
                    v.put("width", p.width);
                    v.put("height", p.height);
                    v.put("orientation", p.rotation);
                }
            }
        }
    }

    private static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "application/octet-stream";
    }
}
