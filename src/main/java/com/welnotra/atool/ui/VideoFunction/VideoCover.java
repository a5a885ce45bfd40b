/*
 * Lets the user pick one cover image for each video path passed in the arguments, then writes a
 * new MP4 per video with that image attached as its cover, and pushes the media index to pick up
 * the new files. `coverPaths` runs parallel to `videoPaths`: a pick button records its row in
 * `currentCoverIndex` and opens the image picker, and the fragment-result listener writes the
 * returned path into that slot. Once every row has a cover, the batch button starts a worker
 * thread that runs FFmpeg for each video in turn and updates the progress dialog. Each successful
 * output then gets a timed chain of MediaStore writes, scans and thumbnail requests. `onAllDone`
 * runs on the main thread, hands the successful output paths to the callback, and lets the dialog
 * close and return to the previous page.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.ImageListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoCover extends Fragment {
    private static final String TAG = "VideoCover";
    /**
     * The image picker must post its result under this request key on the manager from
     * `getParentFragmentManager`, with the chosen file path under `RESULT_KEY_COVER_PATH`; the
     * listener ignores any other key.
     */
    private static final String REQUEST_KEY_SELECT_COVER = "SELECT_COVER_REQUEST";
    private static final String RESULT_KEY_COVER_PATH = "cover_path";

    /**
     * Read from the "video_paths" argument in `onCreate`; it stays null without arguments, and
     * `renderVideoList` then shows the empty message and creates no rows.
     */
    private List<String> videoPaths;
    /**
     * One entry per video, at the same index, where null means no cover chosen yet; it is restored
     * from saved state so choices survive the view being rebuilt.
     */
    private final ArrayList<String> coverPaths = new ArrayList<>();
    /**
     * Filled by the batch thread with the absolute path of each output that passed the checks, and
     * cleared at the start of every batch.
     */
    private final ArrayList<String> successPaths = new ArrayList<>();
    private CoverReplaceCallback callback;

    // 视图组件
    private LinearLayout videoContainer;
    private Button btnBatchStart;
    private TextView tvSummary;

    // 进度相关
    private AlertDialog progressDialog;
    private TextView progressTvLog;
    private ScrollView progressScroll;
    /**
     * Incremented on the batch thread; `progressTotal` is set before the thread starts and is used
     * for the title and the failure count.
     */
    private final AtomicInteger progressCounter = new AtomicInteger(0);
    private int progressTotal = 0;

    // 当前选择的封面索引
    private int currentCoverIndex = -1;

    public interface CoverReplaceCallback {
        void onCoverReplaceComplete(ArrayList<String> outputPaths);
    }

    /**
     * Only stores the list in arguments; `onCreate` reads it back under the same "video_paths"
     * key.
     */
    public static VideoCover newInstance(ArrayList<String> videoPaths) {
        VideoCover fragment = new VideoCover();
        Bundle args = new Bundle();
        args.putStringArrayList("video_paths", videoPaths);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCoverReplaceCallback(CoverReplaceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            videoPaths = getArguments().getStringArrayList("video_paths");
        }

        // 初始化封面路径列表
        ArrayList<String> savedCovers = savedInstanceState != null
                ? savedInstanceState.getStringArrayList("cover_paths") : null;
        // Saved covers win over a fresh list; the index is restored with them so a picker result
        // arriving after recreation still lands on the row that was tapped.
        if (savedCovers != null) {
            coverPaths.addAll(savedCovers);
            currentCoverIndex = savedInstanceState.getInt("current_cover_index", -1);
        } else if (videoPaths != null) {
            // Pre-fills one null per video, e.g. three videos give [null, null, null], so
            // `set(index)` in the listener is in range and the summary starts at 0/3.
            for (int i = 0; i < videoPaths.size(); i++) {
                coverPaths.add(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("cover_paths", coverPaths);
        outState.putInt("current_cover_index", currentCoverIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_cover, container, false);

        initViews(view);
        // Rows are built before the listener is registered; both read `coverPaths`, which
        // `onCreate` has already filled.
        renderVideoList();

        // 设置Fragment结果监听
        setupFragmentResultListener();

        return view;
    }

    /**
     * 设置Fragment结果监听器
     */
    private void setupFragmentResultListener() {
        // Bound to the view lifecycle owner, so the listener is dropped when the view is destroyed
        // and registered again by the next `onCreateView`.
        getParentFragmentManager().setFragmentResultListener(
                REQUEST_KEY_SELECT_COVER,
                getViewLifecycleOwner(),
                (requestKey, result) -> {
                    Log.d(TAG, "收到Fragment结果，requestKey: " + requestKey);
                    if (REQUEST_KEY_SELECT_COVER.equals(requestKey)) {
                        String coverPath = result.getString(RESULT_KEY_COVER_PATH);
                        Log.d(TAG, "获取到封面路径: " + coverPath);
                        Log.d(TAG, "当前封面索引: " + currentCoverIndex);
                        Log.d(TAG, "coverPaths大小: " + coverPaths.size());

                        // A null path, or an index out of range such as the initial -1, leaves
                        // `coverPaths` unchanged and only shows a toast and logs which check
                        // failed.
                        if (coverPath != null && currentCoverIndex >= 0 && currentCoverIndex < coverPaths.size()) {
                            // 更新封面路径
                            coverPaths.set(currentCoverIndex, coverPath);

                            // 刷新界面
                            requireActivity().runOnUiThread(() -> {
                                // A full re-render recounts the chosen covers, which also
                                // re-evaluates whether the batch button is enabled.
                                renderVideoList();
                                Toast.makeText(getContext(), "封面选择成功", Toast.LENGTH_SHORT).show();
                            });
                        } else {
                            requireActivity().runOnUiThread(() -> 
                                Toast.makeText(getContext(), "无法获取图片路径或索引无效", Toast.LENGTH_SHORT).show()
                            );

                            if (coverPath == null) {
                                Log.e(TAG, "封面路径为空");
                            }
                            if (currentCoverIndex < 0 || currentCoverIndex >= coverPaths.size()) {
                                Log.e(TAG, "当前封面索引无效: " + currentCoverIndex);
                            }
                        }
                    }
                });

        Log.d(TAG, "已设置Fragment结果监听器");
    }

    private void initViews(View view) {
        videoContainer = view.findViewById(R.id.videoContainer);
        btnBatchStart = view.findViewById(R.id.btnBatchStart);
        tvSummary = view.findViewById(R.id.tvSummary);

        // Disabled here until `renderVideoList` finds a cover for every video; on an empty list it
        // stays disabled because that path returns early.
        btnBatchStart.setOnClickListener(v -> startBatchReplace());
        btnBatchStart.setEnabled(false);
    }

    /**
     * 渲染视频列表
     */
    private void renderVideoList() {
        if (videoPaths == null || videoPaths.isEmpty()) {
            tvSummary.setText("无视频文件");
            return;
        }

        // Cleared first because this method runs again after each pick; otherwise rows would pile
        // up.
        videoContainer.removeAllViews();
        int selected = 0;

        for (int i = 0; i < videoPaths.size(); i++) {
            String videoPath = videoPaths.get(i);
            String coverPath = coverPaths.get(i);

            View item = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_video_cover, videoContainer, false);

            TextView tvName = item.findViewById(R.id.tvVideoName);
            Button btnPick = item.findViewById(R.id.btnPickCover);
            ImageView ivThumb = item.findViewById(R.id.ivCoverThumb);
            TextView tvCover = item.findViewById(R.id.tvCoverStatus);

            // 设置视频名称
            tvName.setText(new File(videoPath).getName());
            // Shows only the file name of the chosen image; the full path stays in `coverPaths`.
            tvCover.setText(coverPath == null ? "未选择封面" : "已选择：" + new File(coverPath).getName());
            btnPick.setText(coverPath == null ? "选择封面" : "重新选择");

            // `selected` counts the non-null cover entries and drives both the summary text and
            // the button state.
            if (coverPath != null) {
                loadImagePreview(coverPath, ivThumb);
                selected++;
            } else {
                ivThumb.setImageResource(R.drawable.ic_video);
            }

            // A per-iteration copy so each click lambda captures its own row number.
            int index = i;
            btnPick.setOnClickListener(v -> {
                // Set before navigating so the result listener knows which slot to fill.
                currentCoverIndex = index;
                Log.d(TAG, "准备启动ImageListFragment，当前索引: " + currentCoverIndex);
                ImageListFragment imageListFragment = ImageListFragment.newInstanceForCoverSelection();
                // Replaces the whole activity content and adds the transaction to the back stack,
                // so returning destroys and recreates this view, which is why `onCreateView`
                // re-renders from `coverPaths`.
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, imageListFragment)
                        .addToBackStack("video_cover_selection")
                        .commit();
            });

            videoContainer.addView(item);
        }

        tvSummary.setText("已选择 " + selected + "/" + videoPaths.size() + " 个封面");
        // Enabled only when every video has a cover, e.g. 2/3 leaves it disabled.
        btnBatchStart.setEnabled(selected == videoPaths.size());
    }

    /**
     * 加载图片预览
     */
    private void loadImagePreview(String path, ImageView target) {
        // Decoding runs on a new thread; the resulting bitmap is posted back to the main looper
        // before touching the `ImageView`.
        new Thread(() -> {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The bounds-only pass fills `outWidth` and `outHeight` without allocating pixels.
                BitmapFactory.decodeFile(path, options);

                // Scales the longer side toward about 120 px, e.g. 4000x3000 gives 4000/120 = 33;
                // images smaller than 120 px, or a failed bounds pass that leaves -1, give 0 or
                // less and are clamped to 1.
                int sampleSize = Math.max(options.outWidth, options.outHeight) / 120;
                options.inSampleSize = Math.max(sampleSize, 1);
                options.inJustDecodeBounds = false;

                Bitmap thumb = BitmapFactory.decodeFile(path, options);
                if (thumb != null) {
                    new Handler(Looper.getMainLooper()).post(() -> target.setImageBitmap(thumb));
                } else {
                    Log.e(TAG, "无法加载图片: " + path);
                }
            } catch (Exception e) {
                Log.e(TAG, "加载图片预览失败: " + e.getMessage());
                new Handler(Looper.getMainLooper()).post(() -> target.setImageResource(R.drawable.ic_video));
            }
        }).start();
    }

    /**
     * 批量封面替换
     */
    private void startBatchReplace() {
        // Reset per batch so the counts in `onAllDone` cover only this run.
        successPaths.clear();
        progressTotal = videoPaths.size();
        progressCounter.set(0);
        // Shown on the main thread before the worker starts, so `progressTvLog` exists when the
        // worker's first `appendLog` runs.
        showProgressDialog("正在批量替换封面...");

        new Thread(() -> {
            // Videos are processed one at a time; the boolean result is not used here, and
            // failures are counted later as the total minus the size of `successPaths`.
            for (int i = 0; i < videoPaths.size(); i++) {
                String video = videoPaths.get(i);
                String cover = coverPaths.get(i);
                replaceCoverForVideo(video, cover, i + 1);
                int cur = progressCounter.incrementAndGet();
                updateProgress(cur, new File(video).getName());
            }
            // Posted to the main looper because `onAllDone` changes dialog views and may navigate.
            new Handler(Looper.getMainLooper()).post(this::onAllDone);
        }).start();
    }

    /**
     * 替换单个视频的封面
     */
    private boolean replaceCoverForVideo(String videoPath, String coverPath, int idx) {
        // The output folder comes from `GetProjectCatalogue` and is created if it is missing.
        String dir = GetProjectCatalogue.getProjectDirectory();
        File outDir = new File(dir);
        if (!outDir.exists()) outDir.mkdirs();

        // The 8-character UUID prefix keeps two outputs from the same video within the same second
        // apart; only the last extension is stripped, so "a.b.mov" becomes "a.b", while ".hidden"
        // (dot at index 0) is kept whole.
        String taskId = UUID.randomUUID().toString().substring(0, 8);
        String baseName = new File(videoPath).getName();
        if (baseName.lastIndexOf('.') > 0)
            baseName = baseName.substring(0, baseName.lastIndexOf('.'));
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File outFile = new File(outDir, baseName + "_封面替换_" + time + "_" + taskId + ".mp4");
        appendLog("输出路径：" + outFile.getAbsolutePath());

        // Only a path ending in "png" gets the png encoder; every other image, e.g. .jpg or .webp,
        // is encoded as mjpeg for the attached-picture stream.
        String codec = coverPath.toLowerCase().endsWith("png") ? "png" : "mjpeg";
        // 以参数数组传递，避免路径中的引号破坏命令
        String[] cmdArgs = {
                "-i", videoPath, "-i", coverPath, "-map", "0", "-map", "-0:v", "-map", "0:V", "-map", "1", "-c", "copy",
                "-c:v:1", codec, "-disposition:v:1", "attached_pic", "-y", outFile.getAbsolutePath()};

        // Input 0's streams are copied unchanged except an old cover (0:V leaves attached pictures
        // out), and input 1's image becomes the second video stream, flagged attached_pic, so
        // players show it as the cover.
        FFmpegSession session = FFmpegKit.executeWithArguments(cmdArgs);
        // A success needs FFmpeg's success return code and an output file larger than 1024 bytes;
        // anything less counts as a failure.
        boolean ok = ReturnCode.isSuccess(session.getReturnCode()) &&
                outFile.exists() && outFile.length() > 1024;

        // A failed video gets no refresh and is not added to `successPaths`, so it shows up only
        // in the failure count.
        if (!ok) {
            appendLog("失败：" + new File(videoPath).getName());
            return false;
        }

        appendLog("文件生成，刷新缩略图...");
        // Runs on the batch thread and sleeps 500 ms inside, so each successful video adds at
        // least half a second to the batch.
        refreshVideoThumbnailFinal(outFile);
        successPaths.add(outFile.getAbsolutePath());
        appendLog("完成：" + outFile.getName());
        return true;
    }

    /**
     * 最终刷新方案 - 组合多种方法
     */
    private void refreshVideoThumbnailFinal(File videoFile) {
        // The refresh is skipped if the fragment has been detached while the batch thread is
        // still running.
        Context host = getContext();
        if (host == null) return;
        // The application context outlives this fragment, and it is the context passed to the
        // delayed tasks and threads started below.
        Context ctx = host.getApplicationContext();
        appendLog("开始最终刷新：" + videoFile.getName());

        // 1. 立即清除系统缓存
        deleteSystemThumbnail(ctx, videoFile);

        // 2. 稍作等待
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // 忽略
        }

        // 3. 直接修改 MediaStore 数据
        directMediaStoreOperation(ctx, videoFile);

        // 4. 延迟执行强制刷新
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Queued on the main looper about 1 s later; the scanner calls inside it are
            // themselves spread over the following second.
            forceMediaScanner(ctx, videoFile);
        }, 1000);

        // 5. 最终强制刷新
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Queued about 3 s later; `powerfulRefresh` then moves its work onto a new thread.
            powerfulRefresh(ctx, videoFile);
        }, 3000);
    }

    /**
     * Deletes cached thumbnail rows only when a MediaStore entry for this exact path already
     * exists; any exception is logged and ignored.
     */
    private void deleteSystemThumbnail(Context ctx, File videoFile) {
        try {
            ContentResolver cr = ctx.getContentResolver();
            Uri uri = findVideoUri(ctx, videoFile);
            if (uri != null) {
                long videoId = ContentUris.parseId(uri);
                cr.delete(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                        new String[]{String.valueOf(videoId)});
                appendLog("已删除系统缩略图缓存");
            }
        } catch (Exception e) {
            appendLog("删除系统缩略图缓存失败");
        }
    }

    private void directMediaStoreOperation(Context ctx, File videoFile) {
        new Thread(() -> {
            try {
                ContentResolver cr = ctx.getContentResolver();

                // 1. 查找或重新插入
                Uri uri = findVideoUri(ctx, videoFile);
                if (uri == null) {
                    uri = insertVideoToMediaStore(ctx, videoFile);
                    if (uri == null) {
                        appendLog("直接操作：插入失败");
                        return;
                    }
                    appendLog("直接操作：已插入 " + uri);
                } else {
                    appendLog("直接操作：找到 URI " + uri);
                }

                // 2. 完全重置元数据
                ContentValues values = new ContentValues();
                long now = System.currentTimeMillis() / 1000;

                // 关键：使用未来时间戳
                values.put(MediaStore.Video.Media.DATE_MODIFIED, now + 10000);
                values.put(MediaStore.Video.Media.DATE_ADDED, now);
                values.put(MediaStore.Video.Media.SIZE, videoFile.length());
                // `replace` changes every ".mp4" in the name, e.g. "x.mp4" becomes
                // "x_modified.mp4"; this temporary name is reverted 500 ms later.
                values.put(MediaStore.Video.Media.TITLE, videoFile.getName().replace(".mp4", "_modified.mp4"));
                values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName().replace(".mp4", "_modified.mp4"));

                // 3. Android 10+ 特殊处理
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Video.Media.IS_PENDING, 0);
                    // DATE_TAKEN is in milliseconds, unlike the second-based columns above, hence
                    // `now * 1000`.
                    values.put(MediaStore.Video.Media.DATE_TAKEN, now * 1000);
                }

                // 4. 更新数据
                int updated = cr.update(uri, values, null, null);
                appendLog("直接操作：更新 " + updated + " 行");

                // 5. 立即清除缓存
                try {
                    long videoId = ContentUris.parseId(uri);
                    cr.delete(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                            new String[]{String.valueOf(videoId)});
                    appendLog("直接操作：已清除缓存缩略图");
                } catch (Exception e) {
                    appendLog("直接操作：清除缓存失败");
                }

                // 6. 延迟重置名称
                Thread.sleep(500);
                ContentValues revert = new ContentValues();
                revert.put(MediaStore.Video.Media.TITLE, videoFile.getName());
                revert.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
                revert.put(MediaStore.Video.Media.DATE_MODIFIED, now + 10001);
                cr.update(uri, revert, null, null);
                appendLog("直接操作：名称已恢复");

            } catch (Exception e) {
                appendLog("直接操作异常");
            }
        }).start();
    }

    private void forceMediaScanner(Context ctx, File videoFile) {
        // Three scans of the file, posted at 0, 500 and 1000 ms; `attempt` is copied so each
        // callback logs its own number.
        for (int i = 0; i < 3; i++) {
            final int attempt = i;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                MediaScannerConnection.scanFile(ctx,
                        new String[]{videoFile.getAbsolutePath()},
                        new String[]{"video/mp4"},
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                appendLog("扫描 " + (attempt + 1) + "：" +
                                        (uri != null ? "成功" : "失败"));
                            }
                        });
            }, i * 500);
        }

        // Also scans the parent folder once, with no MIME types and no callback.
        File parentDir = videoFile.getParentFile();
        if (parentDir != null) {
            MediaScannerConnection.scanFile(ctx,
                    new String[]{parentDir.getAbsolutePath()},
                    null, null);
            appendLog("扫描整个目录");
        }

        // Two scan broadcasts at 0 and 1000 ms; a `SecurityException` is logged instead of being
        // thrown.
        for (int i = 0; i < 2; i++) {
            final int attempt = i;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(videoFile));
                    ctx.sendBroadcast(intent);
                    appendLog("广播 " + (attempt + 1));
                } catch (SecurityException e) {
                    appendLog("广播失败");
                }
            }, i * 1000);
        }
    }

    private void powerfulRefresh(Context ctx, File videoFile) {
        new Thread(() -> {
            try {
                ContentResolver cr = ctx.getContentResolver();

                // If the file is still not indexed, nothing else runs, including thumbnail
                // generation.
                Uri uri = findVideoUri(ctx, videoFile);
                if (uri == null) {
                    appendLog("强力刷新：未找到 URI");
                    return;
                }

                // 主动生成缩略图
                generateAndCacheThumbnail(ctx, videoFile, uri);

                // 最终更新
                ContentValues values = new ContentValues();
                long now = System.currentTimeMillis() / 1000;
                values.put(MediaStore.Video.Media.DATE_MODIFIED, now + 20000);

                // Android 10+ 特殊处理
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        // Only asks the provider for a 512x512 thumbnail; the bitmap is recycled
                        // at once and is not used.
                        Bitmap thumb = cr.loadThumbnail(uri, new Size(512, 512), null);
                        if (thumb != null) {
                            thumb.recycle();
                            appendLog("强力刷新：系统缩略图已生成");
                        }
                    } catch (Exception e) {
                        appendLog("强力刷新：系统缩略图失败");
                    }
                }

                // Applied after the thumbnail attempt, whether or not that attempt succeeded.
                cr.update(uri, values, null, null);
                appendLog("强力刷新：最终更新完成");

            } catch (Exception e) {
                appendLog("强力刷新异常");
            }
        }).start();
    }

    private void generateAndCacheThumbnail(Context ctx, File videoFile, Uri uri) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoFile.getAbsolutePath());

            // The time is in microseconds, so 1_000_000 is one second in; a null frame skips
            // caching entirely.
            Bitmap firstFrame = retriever.getFrameAtTime(1_000_000L);
            retriever.release();

            if (firstFrame != null) {
                // Written to the app cache folder under a name derived from the video name, then
                // deleted 10 s later through the main looper.
                File cacheFile = new File(ctx.getCacheDir(), "thumb_" + videoFile.getName() + ".jpg");
                try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                    firstFrame.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    fos.flush();
                }

                MediaScannerConnection.scanFile(ctx,
                        new String[]{cacheFile.getAbsolutePath()},
                        new String[]{"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String s, Uri uri) {

                            }
                        });

                firstFrame.recycle();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    cacheFile.delete();
                }, 10000);

                appendLog("已生成缩略图");
            }
        } catch (Exception e) {
            appendLog("缩略图生成失败");
        }
    }

    /**
     * Matches the DATA column against the exact absolute path and takes the first row; no match, a
     * null cursor or any query error returns null, which callers treat as not indexed.
     */
    private Uri findVideoUri(Context ctx, File videoFile) {
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Video.Media._ID};
        String selection = MediaStore.Video.Media.DATA + "=?";
        String[] selectionArgs = {videoFile.getAbsolutePath()};

        try (Cursor c = cr.query(uri, projection, selection, selectionArgs, null)) {
            if (c != null && c.moveToFirst()) {
                long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                return ContentUris.withAppendedId(uri, id);
            }
        } catch (Exception e) {
            Log.e(TAG, "Find video URI failed", e);
        }
        return null;
    }

    private Uri insertVideoToMediaStore(Context context, File videoFile) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
        values.put(MediaStore.Video.Media.SIZE, videoFile.length());
        long currentTime = System.currentTimeMillis() / 1000;
        values.put(MediaStore.Video.Media.DATE_MODIFIED, currentTime);
        values.put(MediaStore.Video.Media.DATE_ADDED, currentTime);

        // On Q and later, derives RELATIVE_PATH from the external storage root, e.g. root
        // "/storage/emulated/0" and file "/storage/emulated/0/Movies/x.mp4" give "/Movies/x.mp4",
        // then "/Movies/"; a file directly under the root has its last slash at 0 and gets no
        // relative path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String absolutePath = videoFile.getAbsolutePath();
            String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (absolutePath.startsWith(externalStoragePath)) {
                String relativePath = absolutePath.substring(externalStoragePath.length());
                int lastSlash = relativePath.lastIndexOf("/");
                if (lastSlash > 0) {
                    relativePath = relativePath.substring(0, lastSlash + 1);
                    values.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath);
                }
            }
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
        }

        try {
            // Any insert error is logged and returns null, which `directMediaStoreOperation`
            // reports as a failed insert.
            return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Log.e(TAG, "Insert MediaStore failed", e);
            return null;
        }
    }

    /**
     * Must run on the main thread while the fragment is attached; the padding converts 16 dp to
     * pixels, e.g. 44 px at density 2.75.
     */
    private void showProgressDialog(String title) {
        progressTvLog = new TextView(getContext());
        progressTvLog.setTextIsSelectable(true);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        progressTvLog.setPadding(pad, pad, pad, pad);

        progressScroll = new ScrollView(getContext());
        progressScroll.addView(progressTvLog);

        progressDialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setView(progressScroll)
                .setCancelable(false)
                .setPositiveButton("请稍候", null)
                .show();
    }

    private void appendLog(String line) {
        // Silently does nothing until `showProgressDialog` has created the log view; posting to
        // the main looper lets the batch, MediaStore and scanner threads all call it.
        if (progressTvLog == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            progressTvLog.append(line + "\n");
            if (progressScroll != null)
                progressScroll.post(() -> progressScroll.fullScroll(ScrollView.FOCUS_DOWN));
        });
    }

    private void updateProgress(int cur, String name) {
        // Produces titles such as "正在处理（2/5）：clip.mp4", posted to the main thread because the
        // batch thread calls this.
        if (progressDialog == null) return;
        new Handler(Looper.getMainLooper()).post(() -> progressDialog.setTitle(
                String.format(Locale.getDefault(), "正在处理（%d/%d）：%s", cur, progressTotal, name)));
    }

    /**
     * The callback runs here once; the dialog's button only closes it and goes back.
     */
    private void onAllDone() {
        // Only a dialog that is still showing is updated, e.g. 5 videos with 3 successes give 成功：3
        // 失败：2; the callback below runs either way.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setTitle(String.format(Locale.getDefault(),
                    "完成（成功：%d  失败：%d）",
                    successPaths.size(), progressTotal - successPaths.size()));
            progressDialog.setCancelable(true);
            progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("确定");
            // Setting the listener directly on the button means clicks run this code instead of
            // the builder's handler, so the dialog closes only through the explicit `dismiss`.
            progressDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(v -> {
                        progressDialog.dismiss();
                        showFinalTips();
                        // 返回上一页
                        requireActivity().getSupportFragmentManager().popBackStack();
                    });
        }

        if (callback != null) {
            // Receives the same `successPaths` object this fragment clears when the next batch
            // starts.
            callback.onCoverReplaceComplete(successPaths);
        }
    }

    /**
     * Built with `requireContext`, so it is shown before the back-stack pop in the button handler
     * detaches this fragment.
     */
    private void showFinalTips() {
        String msg = "封面替换已完成！\n" +
                "成功：" + successPaths.size() + " 个\n" +
                "由于 Android MediaStore 缓存机制，相册缩略图可能无法立即更新，属正常现象。\n" +
                "新文件已保存至 " + GetProjectCatalogue.getProjectDirectory() + " 目录，第三方播放器可正确显示新封面。\n" +
                "建议：重启相册或等待系统周期性扫描。";
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("知道了", null)
                .show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the progress dialog when the fragment is destroyed so it does not stay on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
