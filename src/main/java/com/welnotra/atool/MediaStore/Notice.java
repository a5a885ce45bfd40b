/*
 * Walks folders breadth-first and hands each file whose guessed MIME type matches the requested
 * kind to MediaScannerConnection in groups, alongside single-file and standard-public-folder entry
 * points. notifyDirectory queues subfolders, skips names starting with a dot, and sends paths
 * through processBatch each time BATCH_SIZE is reached, then sends the remainder at the end.
 * mimeType guesses the type from the file extension through MimeTypeMap, with a few fallbacks and
 * application/octet-stream otherwise, and isMediaFile compares only its top-level prefix. The
 * kind-specific public methods forward to the general ones with a fixed MediaType. The folder walk
 * runs on the caller's thread, and since no scan callback is passed, callers are not told when the
 * scanner has finished.
 */
package com.welnotra.atool.MediaStore;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Static helpers that make files known to the media database by walking directories and handing
 * paths to MediaScannerConnection.
 */
public final class Notice {

    private static final String TAG = "MediaScanner";
    /**
     * Caps the paths per scanFile call; for example 250 matching files go out as 100, 100 and then
     * 50 in the final flush.
     */
    private static final int BATCH_SIZE = 100;

    /**
     * ALL accepts audio, image and video types together; the other values each accept one
     * top-level MIME prefix.
     */
    public enum MediaType {
        AUDIO,
        IMAGE,
        VIDEO,
        ALL
    }

    private Notice() {}

    private static Context appContext;

    /**
     * Called once at start; keeps the application Context, not the Activity passed in.
     */
    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * The kind of the file is not checked here, so a non-media file is passed on with whatever
     * type mimeType guesses, possibly application/octet-stream.
     */
    public static void notifyNewMedia(Context context, File file) {
        if (context == null || file == null || !file.exists()) {
            return;
        }
        MediaScannerConnection.scanFile(
                context,
                new String[]{file.getAbsolutePath()},
                new String[]{mimeType(file)},
                null
        );
    }

    public static void notifyDirectory(Context context, File dir, MediaType mediaType) {
        if (context == null || dir == null || !dir.isDirectory()) {
            return;
        }

        Log.d(TAG, "开始扫描目录: " + dir.getAbsolutePath() + ", 类型: " + mediaType);

        // A FIFO queue gives breadth-first order: every entry of a folder is handled before the
        // contents of its subfolders.
        Queue<File> dirQueue = new LinkedList<>();
        dirQueue.add(dir);

        List<String> batchPaths = new ArrayList<>();
        List<String> batchMimeTypes = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        int totalFiles = 0;

        while (!dirQueue.isEmpty()) {
            File current = dirQueue.poll();
            // listFiles gives null for an unreadable folder or an I/O error, and that folder is
            // then skipped.
            File[] files = current.listFiles();
            if (files == null) continue;

            for (File file : files) {
                // Hidden files are skipped, and hidden folders are never queued, so their whole
                // subtree is left unvisited.
                if (file.getName().startsWith(".")) continue;

                if (file.isDirectory()) {
                    dirQueue.add(file);
                } else if (isMediaFile(file, mediaType)) {
                    // Paths and types are kept in two parallel lists by index, so they must always
                    // be added to and cleared together.
                    batchPaths.add(file.getAbsolutePath());
                    batchMimeTypes.add(mimeType(file));
                    totalFiles++;

                    if (batchPaths.size() >= BATCH_SIZE) {
                        processBatch(context, batchPaths, batchMimeTypes, mediaType);
                        // Clearing is safe here because processBatch copies both lists into new
                        // arrays before handing them to the scanner.
                        batchPaths.clear();
                        batchMimeTypes.clear();
                    }
                }
            }
        }

        // Sends the last partial batch, which holds fewer than BATCH_SIZE paths.
        if (!batchPaths.isEmpty()) {
            processBatch(context, batchPaths, batchMimeTypes, mediaType);
        }

        long duration = System.currentTimeMillis() - startTime;
        Log.i(TAG, "目录扫描完成: " + dir.getAbsolutePath() +
                ", 类型: " + mediaType +
                ", 文件数: " + totalFiles +
                ", 耗时: " + duration + "ms");
    }

    public static void notifyDirectory(Context context, File dir) {
        notifyDirectory(context, dir, MediaType.ALL);
    }

    /**
     * DCIM appears in both the image and the video lists, so ALL walks DCIM twice, once for each
     * kind.
     */
    public static void notifyStandardMedia(Context context, MediaType mediaType) {
        if (context == null) return;

        Log.d(TAG, "开始扫描标准媒体目录, 类型: " + mediaType);

        switch (mediaType) {
            case AUDIO:
                scanStandardAudioDirectories(context);
                break;
            case IMAGE:
                scanStandardImageDirectories(context);
                break;
            case VIDEO:
                scanStandardVideoDirectories(context);
                break;
            case ALL:
                scanStandardAudioDirectories(context);
                scanStandardImageDirectories(context);
                scanStandardVideoDirectories(context);
                break;
        }
    }

    public static void notifyStandardMedia(Context context) {
        notifyStandardMedia(context, MediaType.ALL);
    }

    private static void scanStandardAudioDirectories(Context context) {
        String[] audioDirs = {
                Environment.DIRECTORY_MUSIC,
                Environment.DIRECTORY_PODCASTS,
                Environment.DIRECTORY_RINGTONES,
                Environment.DIRECTORY_ALARMS,
                Environment.DIRECTORY_NOTIFICATIONS
        };

        for (String dirType : audioDirs) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            // Public folders that do not exist on the device are skipped instead of being created.
            if (dir.exists() && dir.isDirectory()) {
                notifyDirectory(context, dir, MediaType.AUDIO);
            }
        }
    }

    private static void scanStandardImageDirectories(Context context) {
        String[] imageDirs = {
                Environment.DIRECTORY_PICTURES,
                Environment.DIRECTORY_DCIM
        };

        for (String dirType : imageDirs) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            if (dir.exists() && dir.isDirectory()) {
                notifyDirectory(context, dir, MediaType.IMAGE);
            }
        }
    }

    private static void scanStandardVideoDirectories(Context context) {
        String[] videoDirs = {
                Environment.DIRECTORY_MOVIES,
                Environment.DIRECTORY_DCIM
        };

        for (String dirType : videoDirs) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            if (dir.exists() && dir.isDirectory()) {
                notifyDirectory(context, dir, MediaType.VIDEO);
            }
        }
    }

    /**
     * The files already exist on disk, and the scanner takes each path with its MIME type at the
     * same index.
     */
    private static void processBatch(Context context, List<String> paths,
                                     List<String> mimeTypes, MediaType mediaType) {
        if (paths.isEmpty()) return;

        // The files already exist on disk, so on every version only the scanner is used; it adds
        // or updates the rows for these paths.
        MediaScannerConnection.scanFile(
                context,
                paths.toArray(new String[0]),
                mimeTypes.toArray(new String[0]),
                null
        );
    }

    private static String mimeType(File file) {
        // For example, "song.MP3" gives "MP3", which is lowercased below to match the map's keys;
        // if the bare name yields nothing, it is retried on the file URI string, where characters
        // in the name are percent-encoded.
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        if (ext == null || ext.isEmpty()) {
            ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        }
        if (ext != null) {
            ext = ext.toLowerCase();
        }

        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // These fallbacks cover four extensions for which the platform map may have no entry.
        if (mime == null) {
            if ("amr".equals(ext)) mime = "audio/amr";
            else if ("3gp".equals(ext)) mime = "video/3gpp";
            else if ("mkv".equals(ext)) mime = "video/x-matroska";
            else if ("flac".equals(ext)) mime = "audio/flac";
        }
        // Unknown types become application/octet-stream, which matches no media prefix in
        // isMediaFile.
        return mime != null ? mime : "application/octet-stream";
    }

    private static boolean isMediaFile(File file, MediaType mediaType) {
        if (!file.isFile()) return false;

        String mime = mimeType(file);
        if (mime == null) return false;

        // Only the top-level type is compared; for example, a .3gp file mapped to video/3gpp
        // counts as VIDEO and also under ALL.
        switch (mediaType) {
            case AUDIO:
                return mime.startsWith("audio/");
            case IMAGE:
                return mime.startsWith("image/");
            case VIDEO:
                return mime.startsWith("video/");
            case ALL:
                return mime.startsWith("audio/") ||
                        mime.startsWith("image/") ||
                        mime.startsWith("video/");
            default:
                return false;
        }
    }

    public static void notifyNewImage(Context context, File file) {
        notifyNewMedia(context, file);
    }

    public static void notifyNewAudio(Context context, File file) {
        notifyNewMedia(context, file);
    }

    public static void notifyNewVideo(Context context, File file) {
        notifyNewMedia(context, file);
    }

    public static void notifyImageDirectory(Context context, File dir) {
        notifyDirectory(context, dir, MediaType.IMAGE);
    }

    public static void notifyAudioDirectory(Context context, File dir) {
        notifyDirectory(context, dir, MediaType.AUDIO);
    }

    public static void notifyVideoDirectory(Context context, File dir) {
        notifyDirectory(context, dir, MediaType.VIDEO);
    }

    public static void notifyStandardImages(Context context) {
        notifyStandardMedia(context, MediaType.IMAGE);
    }

    public static void notifyStandardAudios(Context context) {
        notifyStandardMedia(context, MediaType.AUDIO);
    }

    public static void notifyStandardVideos(Context context) {
        notifyStandardMedia(context, MediaType.VIDEO);
    }
}
