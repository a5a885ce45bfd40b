/*
 * Shows a dialog that lists the chosen videos, each with its own foreground and background mode.
 * On confirm, if a complete local cutout model exists, it processes the videos one after another
 * on a single worker thread that shares one U2net instance. For each video it reads the frame
 * rate, extracts every frame as PNG into the cache, masks each frame and blends the two treated
 * layers. It then encodes the frames with the source audio into the project directory. Progress
 * goes through the host VideoListFragment's shared counters, log and onTaskDone. Start, success
 * and failure are posted to the main thread, while log lines are sent from the worker.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.AI.U2net.AiPhotoFragment;
import com.welnotra.atool.AI.U2net.CutOutModelManager;
import com.welnotra.atool.AI.U2net.U2net;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.DeleteCache;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.databinding.DialogFgBgListBinding;
import com.welnotra.atool.databinding.ItemFgBgTaskBinding;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 视频前景/背景处理
 * 逐帧用 U2net 分离主体（前景）与背景，两层分别按所选方式处理后合成，
 * 再用 FFmpeg 以原帧率和原音轨编码输出到项目目录
 */
public final class VideoForegroundBackgroundUtils {
    private static final String TAG = "VideoFgBg";
    /**
     * Shared main-thread handler used to post start, success and failure callbacks from the worker
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 图层处理方式
    private static final int LAYER_KEEP = 0;
    private static final int LAYER_BLUR = 1;
    private static final int LAYER_COLOR = 2;
    private static final int LAYER_REMOVE = 3;
    /**
     * Indexed by the LAYER_ constants, so its order must match 0 to 3. Its length also sizes the
     * radio-button id arrays.
     */
    private static final String[] LAYER_NAMES = {"保留", "模糊", "纯色", "移除"};
    // 纯色：前景为白色剪影，背景为绿幕；移除：以黑色填充
    private static final int FOREGROUND_COLOR = 0xFFFFFFFF;
    private static final int BACKGROUND_COLOR = 0xFF00FF00;
    private static final int REMOVED_COLOR = 0xFF000000;
    // 模糊：先缩小到 1/16 再放大
    private static final int BLUR_FACTOR = 16;

    /**
     * onLog may run on the worker thread. The other three methods reach the host through
     * mainHandler.
     */
    private interface FgBgCallback {
        void onStarted(String name);

        void onLog(String log);

        void onSuccess(String name, String outPath);

        void onFailed(String name, String err);
    }

    private static final class FgBgTask {
        final VideoListAdapter.VideoItem video;
        /**
         * Default per video: keep the subject and blur the background.
         */
        int foreground = LAYER_KEEP;
        int background = LAYER_BLUR;

        FgBgTask(VideoListAdapter.VideoItem video) {
            this.video = video;
        }
    }

    /**
     * The same tasks list backs the adapter and the start lambda, so the radio choices made in the
     * rows are what startBatch reads.
     */
    public static void showForegroundBackgroundDialog(Fragment host, List<VideoListAdapter.VideoItem> selected) {
        Context ctx = host.requireContext();
        List<FgBgTask> tasks = new ArrayList<>();
        for (VideoListAdapter.VideoItem v : selected) {
            tasks.add(new FgBgTask(v));
        }

        DialogFgBgListBinding binding = DialogFgBgListBinding.inflate(LayoutInflater.from(ctx));
        binding.rvTasks.setLayoutManager(new LinearLayoutManager(ctx));
        binding.rvTasks.setAdapter(new TaskAdapter(tasks));
        binding.btnModelManage.setOnClickListener(v -> AiPhotoFragment.showModelDownloadDialog(ctx, "抠图模型管理"));

        new MaterialAlertDialogBuilder(ctx)
                .setTitle("前景/背景处理 (" + tasks.size() + "个)")
                .setView(binding.getRoot())
                .setPositiveButton("开始处理", (d, w) -> startBatch(host, tasks))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 第一个完整的本地抠图模型，没有则为 null
     */
    private static CutOutModelManager.ModelInfo findModel() {
        for (CutOutModelManager.ModelInfo m : CutOutModelManager.getLocalModels()) {
            if (m.checkModelComplete()) return m;
        }
        return null;
    }

    private static void startBatch(Fragment host, List<FgBgTask> tasks) {
        // Returns silently unless the host is a VideoListFragment, because the progress counters
        // and dialog live there.
        if (!(host instanceof VideoListFragment)) return;
        VideoListFragment f = (VideoListFragment) host;
        Context ctx = host.requireContext();

        CutOutModelManager.ModelInfo model = findModel();
        if (model == null) {
            Toast.makeText(ctx, "请先下载抠图模型", Toast.LENGTH_SHORT).show();
            AiPhotoFragment.showModelDownloadDialog(ctx, "抠图模型管理");
            return;
        }

        // Resets the host's shared progress state before the dialog opens, so totals from a
        // previous run don't carry over.
        f.progressTotal = tasks.size();
        f.progressCounter.set(0);
        f.processedVideos.clear();
        f.successFiles.clear();
        f.showProgressDialog("前景/背景处理中…(共 " + f.progressTotal + " 个)");
        f.appendLog("使用模型: " + model.name);

        FgBgCallback cb = new FgBgCallback() {
            @Override
            public void onStarted(String name) {
                f.appendLog("开始处理: " + name);
            }

            @Override
            public void onLog(String log) {
                f.appendLog(log);
            }

            @Override
            public void onSuccess(String name, String outPath) {
                // Reached through a posted call, so the host's lists change on the main thread.
                f.successFiles.add(outPath);
                f.onTaskDone(name);
            }

            @Override
            public void onFailed(String name, String err) {
                f.appendLog("处理失败: " + name + " - " + err);
                f.onTaskDone(name);
            }
        };

        // 逐个视频处理，共用一个模型会话
        new Thread(() -> {
            U2net engine = null;
            try {
                engine = new U2net(ctx, model.getModelPath());
            } catch (Exception e) {
                // If the model cannot load, each task is still reported failed under its own new
                // name, so the host's done count reaches the total.
                String err = "模型加载失败: " + e.getMessage();
                for (FgBgTask t : tasks) {
                    String name = t.video.name + " [" + UUID.randomUUID().toString().substring(0, 8) + "]";
                    mainHandler.post(() -> cb.onFailed(name, err));
                }
                return;
            }
            try {
                for (FgBgTask t : tasks) {
                    processVideo(ctx, engine, t.video.name, t.video.path, t.foreground, t.background, cb);
                }
            } finally {
                // The engine is closed after the last video, or if the loop ends by exception.
                engine.close();
            }
        }).start();
    }

    /**
     * 处理单个视频（阻塞，在后台线程调用）；开始、成功、失败回调发往主线程，日志在当前线程
     */
    private static void processVideo(Context ctx, U2net engine, String name, String path,
                                    int foreground, int background, FgBgCallback cb) {
        // Eight characters of a random UUID. They appear in the display name, the temp directory
        // and the output file name, which keeps runs apart.
        String taskId = UUID.randomUUID().toString().substring(0, 8);
        String uniqueName = name + " [" + taskId + "]";
        mainHandler.post(() -> cb.onStarted(uniqueName));
        File tmpDir = new File(ctx.getCacheDir(), "fgbg_" + taskId);
        try {
            File outDir = new File(GetProjectCatalogue.getProjectDirectory());
            if (!outDir.exists() && !outDir.mkdirs()) {
                fail(cb, uniqueName, "无法创建输出目录");
                return;
            }
            File framesDir = new File(tmpDir, "frames");
            File resultDir = new File(tmpDir, "out");
            // Both directories are new because tmpDir carries a fresh id. A false return here
            // means creation failed.
            if (!framesDir.mkdirs() || !resultDir.mkdirs()) {
                fail(cb, uniqueName, "无法创建临时目录");
                return;
            }
            cb.onLog("前景: " + LAYER_NAMES[foreground] + "，背景: " + LAYER_NAMES[background]);

            // 原帧率（如 30/1、30000/1001），读不到时按 30
            String rate = "30";
            FFprobeSession probe = FFprobeKit.execute("-v error -select_streams v:0 -show_entries stream=r_frame_rate"
                    + " -of default=noprint_wrappers=1:nokey=1 \"" + path + "\"");
            String probed = probe.getOutput() == null ? "" : probe.getOutput().trim();
            if (probed.matches("[1-9]\\d*(/[1-9]\\d*)?")) rate = probed;
            cb.onLog("帧率: " + rate);

            // 1. 解出全部帧
            FFmpegSession extract = FFmpegKit.execute("-y -i \"" + path + "\" -vsync 0 \""
                    + new File(framesDir, "frame_%06d.png").getAbsolutePath() + "\"");
            File[] frames = framesDir.listFiles((d, n) -> n.endsWith(".png"));
            if (!ReturnCode.isSuccess(extract.getReturnCode()) || frames == null || frames.length == 0) {
                logSession(cb, extract);
                fail(cb, uniqueName, "解帧失败 返回码=" + extract.getReturnCode());
                return;
            }
            // Sorting by name matches decode order because the numbers are zero-padded.
            Arrays.sort(frames);
            cb.onLog("共 " + frames.length + " 帧");

            // 2. 逐帧分离并合成
            for (int i = 0; i < frames.length; i++) {
                // One unreadable frame fails the whole video.
                Bitmap src = BitmapFactory.decodeFile(frames[i].getAbsolutePath());
                if (src == null) {
                    fail(cb, uniqueName, "无法读取帧: " + frames[i].getName());
                    return;
                }
                Bitmap mask = engine.mask(src);
                Bitmap out = compose(src, mask, foreground, background);
                // Each result keeps its frame's file name, so the encoder's frame_%06d pattern
                // reads them in order.
                try (FileOutputStream fos = new FileOutputStream(new File(resultDir, frames[i].getName()))) {
                    out.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                // Bitmaps are recycled and the source frame deleted right away, to bound memory
                // and disk use on long videos.
                src.recycle();
                mask.recycle();
                out.recycle();
                frames[i].delete();
                // Logs every 25 frames plus the last one. For example, 60 frames logs 25, 50 and
                // 60.
                if ((i + 1) % 25 == 0 || i == frames.length - 1) {
                    cb.onLog("已处理 " + (i + 1) + "/" + frames.length + " 帧");
                }
            }

            // 3. 按原帧率编码并带上原音轨
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // Drops the extension only when a dot follows the first character. "clip.mp4" becomes
            // "clip", while ".hidden" stays whole.
            String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
            File outFile = new File(outDir, base + "_前景背景_" + ts + "_" + taskId + ".mp4");
            // "1:a:0?" makes the source audio optional, so silent videos still encode. The scale
            // filter rounds each size down to even for yuv420p, for example 1081 becomes 1080.
            // -shortest ends at the shorter stream.
            String cmd = "-y -framerate " + rate + " -i \"" + new File(resultDir, "frame_%06d.png").getAbsolutePath() + "\""
                    + " -i \"" + path + "\" -map 0:v:0 -map 1:a:0?"
                    + " -vf scale=trunc(iw/2)*2:trunc(ih/2)*2 -c:v libx264 -preset medium -crf 23 -pix_fmt yuv420p"
                    + " -c:a aac -b:a 128k -shortest -movflags +faststart \"" + outFile.getAbsolutePath() + "\"";
            cb.onLog("FFmpeg 命令: " + cmd);
            FFmpegSession encode = FFmpegKit.execute(cmd);
            // Success needs a success return code and an output file that exists and is not empty.
            if (ReturnCode.isSuccess(encode.getReturnCode()) && outFile.exists() && outFile.length() > 0) {
                Notice.notifyNewVideo(ctx, outFile);
                cb.onLog("处理成功 → " + outFile.getAbsolutePath());
                String out = outFile.getAbsolutePath();
                mainHandler.post(() -> cb.onSuccess(uniqueName, out));
            } else {
                logSession(cb, encode);
                if (outFile.exists()) outFile.delete();
                fail(cb, uniqueName, "编码失败 返回码=" + encode.getReturnCode());
            }
        } catch (Throwable e) {
            android.util.Log.e(TAG, "处理异常", e);
            fail(cb, uniqueName, "异常: " + e.getMessage());
        } finally {
            // The temp directory is removed on every path, including early returns.
            DeleteCache.delete(tmpDir);
        }
    }

    /**
     * 遮罩白色处取前景层，黑色处取背景层，中间按灰度混合
     */
    private static Bitmap compose(Bitmap src, Bitmap mask, int foreground, int background) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] px = new int[w * h];
        int[] alpha = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        mask.getPixels(alpha, 0, w, 0, 0, w, h);
        int[] fg = layer(src, px, foreground, FOREGROUND_COLOR);
        int[] bg = layer(src, px, background, BACKGROUND_COLOR);
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++) {
            // Only the low byte of each mask pixel is used as the weight, so a grey mask gives the
            // same value in every channel.
            int a = alpha[i] & 0xFF;
            int f = fg[i];
            int b = bg[i];
            int r = (((f >> 16) & 0xFF) * a + ((b >> 16) & 0xFF) * (255 - a)) / 255;
            int g = (((f >> 8) & 0xFF) * a + ((b >> 8) & 0xFF) * (255 - a)) / 255;
            int bl = ((f & 0xFF) * a + (b & 0xFF) * (255 - a)) / 255;
            out[i] = 0xFF000000 | (r << 16) | (g << 8) | bl;
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Returns w*h pixels for the chosen mode. Keep, and any unknown mode, return px itself rather
     * than a copy. color is used only for the solid-colour mode.
     */
    private static int[] layer(Bitmap src, int[] px, int mode, int color) {
        int w = src.getWidth();
        int h = src.getHeight();
        switch (mode) {
            case LAYER_BLUR: {
                Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, w / BLUR_FACTOR), Math.max(1, h / BLUR_FACTOR), true);
                Bitmap blurred = Bitmap.createScaledBitmap(small, w, h, true);
                int[] out = new int[w * h];
                blurred.getPixels(out, 0, w, 0, 0, w, h);
                // createScaledBitmap can return its input when the size doesn't change, so src is
                // never recycled here.
                if (small != src) small.recycle();
                if (blurred != src) blurred.recycle();
                return out;
            }
            case LAYER_COLOR: {
                int[] out = new int[w * h];
                Arrays.fill(out, color);
                return out;
            }
            case LAYER_REMOVE: {
                int[] out = new int[w * h];
                Arrays.fill(out, REMOVED_COLOR);
                return out;
            }
            default:
                return px;
        }
    }

    private static void logSession(FgBgCallback cb, FFmpegSession session) {
        if (session.getLogs() == null) return;
        for (Log log : session.getLogs()) {
            cb.onLog(log.getMessage());
        }
    }

    /**
     * Logs on the current thread, then posts the failure to the main thread.
     */
    private static void fail(FgBgCallback cb, String name, String err) {
        cb.onLog(err);
        mainHandler.post(() -> cb.onFailed(name, err));
    }

    private static final class TaskAdapter extends RecyclerView.Adapter<TaskVH> {
        private final List<FgBgTask> tasks;

        TaskAdapter(List<FgBgTask> tasks) {
            this.tasks = tasks;
        }

        @NonNull
        @Override
        public TaskVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TaskVH(ItemFgBgTaskBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TaskVH h, int position) {
            h.bind(tasks.get(position));
        }

        @Override
        public int getItemCount() {
            return tasks.size();
        }
    }

    private static final class TaskVH extends RecyclerView.ViewHolder {
        private final ItemFgBgTaskBinding b;
        /**
         * Generated view ids, where the array index is the layer constant. bind and indexOf
         * convert between the two.
         */
        private final int[] fgIds = new int[LAYER_NAMES.length];
        private final int[] bgIds = new int[LAYER_NAMES.length];

        TaskVH(ItemFgBgTaskBinding b) {
            super(b.getRoot());
            this.b = b;
            // 选项在代码中生成
            for (int i = 0; i < LAYER_NAMES.length; i++) {
                fgIds[i] = addOption(b.rgForeground, "前景" + LAYER_NAMES[i]);
                bgIds[i] = addOption(b.rgBackground, "背景" + LAYER_NAMES[i]);
            }
        }

        private static int addOption(RadioGroup group, String text) {
            RadioButton rb = new RadioButton(group.getContext());
            // Each button needs its own id for RadioGroup to track which one is checked.
            rb.setId(View.generateViewId());
            rb.setText(text);
            group.addView(rb);
            return rb.getId();
        }

        void bind(FgBgTask task) {
            b.tvName.setText(task.video.name);
            // Listeners are cleared before check, so restoring a recycled row can't write into the
            // previously bound task.
            b.rgForeground.setOnCheckedChangeListener(null);
            b.rgBackground.setOnCheckedChangeListener(null);
            b.rgForeground.check(fgIds[task.foreground]);
            b.rgBackground.check(bgIds[task.background]);
            b.rgForeground.setOnCheckedChangeListener((g, id) -> task.foreground = indexOf(fgIds, id, task.foreground));
            b.rgBackground.setOnCheckedChangeListener((g, id) -> task.background = indexOf(bgIds, id, task.background));
        }

        /**
         * Ids that are not in the array, such as -1 after a group is cleared, keep the current
         * mode.
         */
        private static int indexOf(int[] ids, int id, int fallback) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) return i;
            }
            return fallback;
        }
    }
}
