/*
 * Reads a JSON settings file from a fixed external-storage path and, when its switches allow,
 * refreshes the media database for the audio, video and image folders it lists. updateMediaStore
 * goes on only when AutomaticUpdate and DataFilter are both 1, then calls processMediaType for
 * each of the three kinds in turn. For each kind whose list switch is 1, processMediaType starts a
 * background thread that deletes rows for vanished files under the listed folders, then walks
 * every existing listed folder through Notice.notifyDirectory on the calling thread. Cleanup and
 * rescan therefore run at the same time with no order between them. A failure while reading or
 * parsing the file shows a toast, while a failure inside one kind is only logged and leaves the
 * other kinds running.
 */
package com.welnotra.atool.MediaStore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaStoreUpdater {

    private static final String TAG = "MediaStoreUpdater";
    private static final String CONFIG_PATH = "/storage/emulated/0/welnotra/ATool/config_type.json";
    /**
     * Bound to the main looper so that showToast can be called from any thread, including the
     * cleanup threads.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns without any effect when the file is missing, empty, or lacks either switch, or when
     * a switch is not 1; for example {"AutomaticUpdate":1,"DataFilter":0} stops before any media
     * work is done.
     */
    public static void updateMediaStore(Context context) {
        try {
            File configFile = new File(CONFIG_PATH);
            if (!configFile.exists()) {
                return;
            }

            FileInputStream fis = new FileInputStream(configFile);
            // The buffer is sized from the file length and filled by a single read call.
            byte[] data = new byte[(int) configFile.length()];
            int bytesRead = fis.read(data);
            fis.close();

            // A zero-length file reads 0 bytes and returns here before any JSON parsing is
            // attempted.
            if (bytesRead <= 0) {
                return;
            }

            String jsonString = new String(data, StandardCharsets.UTF_8);
            JSONObject config = new JSONObject(jsonString);

            if (!config.has("AutomaticUpdate")) {
                return;
            }

            int automaticUpdate = config.getInt("AutomaticUpdate");
            if (automaticUpdate != 1) {
                return;
            }

            if (!config.has("DataFilter")) {
                return;
            }

            int dataFilter = config.getInt("DataFilter");
            if (dataFilter != 1) {
                return;
            }

            // Each call catches its own errors, so a bad video entry still lets the image pass
            // run.
            processMediaType(context, config, "AudioListFilter", "AudioType", Notice.MediaType.AUDIO);
            processMediaType(context, config, "VideoListFilter", "VideoType", Notice.MediaType.VIDEO);
            processMediaType(context, config, "ImageListFilter", "ImageType", Notice.MediaType.IMAGE);

        } catch (Exception e) {
            // Any exception above, such as malformed JSON or a non-integer switch, ends up here as
            // a short toast with the exception message.
            showToast(context, "通知出错: " + e.getMessage());
        }
    }

    /**
     * Reads this kind's switch, for example AudioListFilter, and its folder array, for example
     * AudioType. It does nothing unless the switch is 1 and the array is present and non-empty.
     */
    private static void processMediaType(Context context, JSONObject config,
                                         String listFilterKey, String typeKey,
                                         Notice.MediaType mediaType) {
        try {
            if (!config.has(listFilterKey)) {
                return;
            }

            int listFilter = config.getInt(listFilterKey);
            if (listFilter != 1) {
                return;
            }

            if (!config.has(typeKey)) {
                return;
            }

            JSONArray typeArray = config.getJSONArray(typeKey);
            if (typeArray.length() == 0) {
                return;
            }

            // Cleanup runs on its own thread and returns at once, so the scan loop below starts
            // without waiting for stale rows to be deleted.
            cleanInvalidMediaRecords(context, typeArray, mediaType);

            for (int i = 0; i < typeArray.length(); i++) {
                String pathStr = typeArray.getString(i);
                // For example " /sdcard/Music/ " becomes /sdcard/Music once it is trimmed and one
                // trailing separator is removed.
                File directory = normalizePath(pathStr);

                String absolutePath = directory.getAbsolutePath();

                // Entries that do not exist, or that name a plain file, are skipped without a log
                // line.
                if (directory.exists() && directory.isDirectory()) {
                    Notice.notifyDirectory(context, directory, mediaType);
                }
            }

            // The logged count is the size of the array, so it includes any entries that were
            // skipped.
            Log.i(TAG, getMediaTypeName(mediaType) + "类型扫描完成，目录数: " + typeArray.length());

        } catch (Exception e) {
            Log.e(TAG, "处理" + getMediaTypeName(mediaType) + "类型出错", e);
        }
    }

    private static String getMediaTypeName(Notice.MediaType mediaType) {
        switch (mediaType) {
            case AUDIO: return "音频";
            case VIDEO: return "视频";
            case IMAGE: return "图片";
            default: return "未知";
        }
    }

    /**
     * Collects every listed path that exists. It then scans all rows of this kind's collection and
     * deletes each row whose stored path lies under one of those paths but whose file is gone from
     * disk.
     */
    private static void cleanInvalidMediaRecords(Context context, JSONArray typeArray,
                                                 Notice.MediaType mediaType) {
        new Thread(() -> {
            try {
                List<String> validPaths = new ArrayList<>();
                for (int i = 0; i < typeArray.length(); i++) {
                    String pathStr = typeArray.getString(i);
                    File dir = normalizePath(pathStr);
                    if (dir.exists()) {
                        validPaths.add(dir.getAbsolutePath());
                    }
                }

                // If no listed path exists, nothing is deleted, so rows under a folder removed as
                // a whole are kept.
                if (validPaths.isEmpty()) {
                    return;
                }

                ContentResolver resolver = context.getContentResolver();
                Uri mediaUri = getMediaStoreUri(mediaType);
                String[] projection = getMediaStoreProjection(mediaType);
                String dataColumn = getDataColumnName(mediaType);

                // There is no selection, so every row of the collection is read;
                // try-with-resources closes the cursor even on error.
                try (Cursor cursor = resolver.query(mediaUri, projection, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                        int pathColumn = cursor.getColumnIndexOrThrow(dataColumn);

                        int deletedCount = 0;
                        do {
                            String filePath = cursor.getString(pathColumn);
                            long id = cursor.getLong(idColumn);

                            boolean isInMonitoredDir = false;
                            for (String validPath : validPaths) {
                                // This is a plain string prefix test; for example,
                                // /storage/emulated/0/Music matches
                                // /storage/emulated/0/Music/a.mp3.
                                if (filePath.startsWith(validPath)) {
                                    isInMonitoredDir = true;
                                    break;
                                }
                            }

                            // Drop records under monitored directories whose file no longer exists
                            if (isInMonitoredDir) {
                                File file = new File(filePath);
                                if (!file.exists()) {
                                    // Each row is addressed by its collection URI plus its _ID, so
                                    // only that one row is deleted.
                                    Uri contentUri = ContentUris.withAppendedId(
                                            mediaUri, id);
                                    resolver.delete(contentUri, null, null);
                                    deletedCount++;
                                    Log.d(TAG, "删除无效" + getMediaTypeName(mediaType) + "记录: " + filePath);
                                }
                            }
                        } while (cursor.moveToNext());

                        Log.i(TAG, getMediaTypeName(mediaType) + "清理完成，删除无效记录: " + deletedCount);
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "清理" + getMediaTypeName(mediaType) + "无效记录出错", e);
            }
        }).start();
    }

    /**
     * ALL falls to the default branch and maps to the general external Files collection.
     */
    private static android.net.Uri getMediaStoreUri(Notice.MediaType mediaType) {
        switch (mediaType) {
            case IMAGE:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case AUDIO:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            case VIDEO:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            default:
                return MediaStore.Files.getContentUri("external");
        }
    }

    /**
     * Only the id and the file path are fetched, which are the two columns the cleanup reads.
     */
    private static String[] getMediaStoreProjection(Notice.MediaType mediaType) {
        return new String[]{
                MediaStore.MediaColumns._ID,
                getDataColumnName(mediaType)
        };
    }

    private static String getDataColumnName(Notice.MediaType mediaType) {
        switch (mediaType) {
            case IMAGE:
                return MediaStore.Images.Media.DATA;
            case AUDIO:
                return MediaStore.Audio.Media.DATA;
            case VIDEO:
                return MediaStore.Video.Media.DATA;
            default:
                return MediaStore.Files.FileColumns.DATA;
        }
    }

    private static File normalizePath(String path) {
        String normalized = path.trim();
        if (normalized.endsWith("/") || normalized.endsWith("\\")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return new File(normalized);
    }

    /**
     * A null context is ignored; the toast uses the application context, so the posted Runnable
     * holds no Activity.
     */
    private static void showToast(Context context, String message) {
        if (context == null) return;
        mainHandler.post(() ->
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show());
    }
}
