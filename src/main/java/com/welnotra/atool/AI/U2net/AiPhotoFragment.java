/*
 * Shows a picture, cuts its subject out on a background worker with U2net, and lets the user stack
 * that cut-out over a chosen background before saving the result as a PNG. The image is loaded in
 * onViewCreated. The cut-out button hands the bitmap to the single-thread ioPool, and the result
 * comes back through mainHandler into foreground, which every layer and save action needs first.
 * The layer state fields are shared by the button rows, the preview in showLayers and the
 * composite in saveResult, so what is previewed is what gets saved. Saving reports the file path
 * to the parent through a fragment result and pops this screen.
 */
package com.welnotra.atool.AI.U2net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.databinding.DialogCustomColorBinding;
import com.welnotra.atool.databinding.DialogCutoutModelDownloadBinding;
import com.welnotra.atool.databinding.FragmentAiPhotoBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AI智能修图：用 U2net 把主体抠成前景图层，放在背景图层（原图/透明/纯色）之上，保存为 PNG。
 * 保存后以 AI_PHOTO_SAVE_RESULT（saved_file_path）把输出路径交回图片列表。
 */
public class AiPhotoFragment extends Fragment {

    private static final String TAG = "AiPhotoFragment";
    /**
     * Key and bundle field under which the absolute path of the saved PNG is delivered to whoever
     * listens on the parent fragment manager.
     */
    public static final String RESULT_KEY = "AI_PHOTO_SAVE_RESULT";
    public static final String RESULT_PATH = "saved_file_path";

    private static final String ARG_IMAGE_PATH = "image_path";
    private static final String ARG_IMAGE_NAME = "image_name";

    private String inputPath;
    private String imageName;

    private FragmentAiPhotoBinding binding;
    private Bitmap srcBmp;       // 原图
    private Bitmap foreground;   // 抠出的主体（背景透明）
    /**
     * Chooses which row of buttons showLayerFunctions builds: true gives foreground show/hide,
     * false gives the background choices.
     */
    private boolean foregroundLayer = true;
    private boolean foregroundVisible = true;
    /**
     * When true the background layer is srcBmp itself and backgroundColor is ignored; any colour
     * choice resets it to false.
     */
    private boolean originalBackground = false;
    /**
     * Only used when originalBackground is false; an alpha of zero means no background bitmap at
     * all, so the saved PNG stays transparent there.
     */
    private int backgroundColor = Color.TRANSPARENT;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With a single worker thread, a cut-out and a save queued close together run one after the
     * other, never at once; the pool is shut down in onDestroy.
     */
    private final ExecutorService ioPool = Executors.newSingleThreadExecutor();

    /**
     * Arguments go through the bundle so onCreate can read them back when the system recreates the
     * fragment.
     */
    public static AiPhotoFragment newInstance(String imagePath, String imageName) {
        AiPhotoFragment fragment = new AiPhotoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);
        args.putString(ARG_IMAGE_NAME, imageName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            inputPath = getArguments().getString(ARG_IMAGE_PATH);
            imageName = getArguments().getString(ARG_IMAGE_NAME);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentAiPhotoBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Decoding runs on the main thread at full resolution; a null result (missing or
        // undecodable file) closes the screen before any listener is set.
        srcBmp = BitmapFactory.decodeFile(inputPath);
        if (srcBmp == null) {
            Toast.makeText(getContext(), "图片加载失败", Toast.LENGTH_SHORT).show();
            getParentFragmentManager().popBackStack();
            return;
        }
        // 抠图前只显示可缩放的原图
        binding.photoViewBackground.setImageBitmap(srcBmp);
        binding.imageViewBackground.setVisibility(View.GONE);
        binding.imageViewForeground.setVisibility(View.GONE);

        binding.btnDownload.setOnClickListener(v -> showModelDownloadDialog());
        binding.btnSave.setOnClickListener(v -> saveResult());
        // Flipping the layer only rebuilds the lower button row; the picture does not change until
        // one of those buttons is pressed.
        binding.btnSwitchLayer.setOnClickListener(v -> {
            foregroundLayer = !foregroundLayer;
            showLayerFunctions();
        });
        // The cut-out button is added to the primary row once; only the secondary row is rebuilt
        // on layer switches.
        addButton(binding.llPrimaryFunctions, "智能抠图", v -> runCutOut());
        showLayerFunctions();
    }

    /** 下排按钮随当前图层变化：前景可显示/隐藏，背景可换成原图、透明或纯色 */
    private void showLayerFunctions() {
        binding.tvLayerHint.setText(foregroundLayer ? "当前图层: 前景" : "当前图层: 背景");
        LinearLayout row = binding.llSecondaryFunctions;
        // Rows are rebuilt from scratch so switching layers never stacks duplicate buttons.
        row.removeAllViews();
        if (foregroundLayer) {
            addButton(row, "显示前景", v -> { foregroundVisible = true; showLayers(); });
            addButton(row, "隐藏前景", v -> { foregroundVisible = false; showLayers(); });
        } else {
            // Only sets originalBackground; backgroundColor keeps its last value but is ignored
            // while this flag is set.
            addButton(row, "原图", v -> { originalBackground = true; showLayers(); });
            addButton(row, "透明", v -> setBackgroundColor(Color.TRANSPARENT));
            addButton(row, "白色", v -> setBackgroundColor(Color.WHITE));
            addButton(row, "黑色", v -> setBackgroundColor(Color.BLACK));
            addButton(row, "自定义颜色", v -> showCustomColorDialog());
        }
    }

    /**
     * Buttons are created in code and appended in call order, which sets their order in the row.
     */
    private void addButton(LinearLayout row, String text, View.OnClickListener click) {
        Button button = new Button(requireContext());
        button.setText(text);
        button.setOnClickListener(click);
        row.addView(button);
    }

    /**
     * Every colour choice, transparent included, switches away from the original background;
     * before a cut-out exists the state change is kept but showLayers only shows a hint.
     */
    private void setBackgroundColor(int color) {
        originalBackground = false;
        backgroundColor = color;
        showLayers();
    }

    private void showCustomColorDialog() {
        DialogCustomColorBinding dialog = DialogCustomColorBinding.inflate(getLayoutInflater());
        // Prefills only the RGB part. A transparent background (0x00000000) shows as #000000, and
        // confirming that unchanged text gives opaque black, because Color.parseColor reads six
        // digits as alpha FF.
        dialog.etColorHex.setText(String.format("#%06X", backgroundColor & 0xFFFFFF));
        dialog.etColorHex.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Invalid or partial text leaves the preview on its last valid colour instead of
                // clearing it.
                Integer color = parseColor(s.toString());
                if (color != null) dialog.colorPreview.setBackgroundColor(color);
            }
        });
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("背景颜色")
                .setView(dialog.getRoot())
                .setPositiveButton("确定", (d, which) -> {
                    // Reads the field again rather than trusting the preview, so an invalid final
                    // text is rejected even if the preview still shows a colour.
                    Integer color = parseColor(dialog.etColorHex.getText().toString());
                    if (color == null) {
                        Toast.makeText(getContext(), "颜色格式错误，请输入 #RRGGBB", Toast.LENGTH_SHORT).show();
                    } else {
                        setBackgroundColor(color);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Color.parseColor also accepts #AARRGGBB and some colour names, and #00RRGGBB yields alpha 0,
     * which backgroundBitmap treats as no background. Returns null instead of throwing, so callers
     * only test for null.
     */
    private static Integer parseColor(String text) {
        try {
            return Color.parseColor(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** 背景图层：原图、纯色，或透明时为 null */
    private Bitmap backgroundBitmap() {
        // The original is returned as srcBmp itself. A solid colour gets a fresh full-size bitmap
        // on each call, so previewing and saving each allocate one.
        if (originalBackground) return srcBmp;
        if (Color.alpha(backgroundColor) == 0) return null;
        // Matches srcBmp's size so it lines up pixel for pixel with the foreground, which cutOut
        // produces at the source size.
        Bitmap bg = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), Bitmap.Config.ARGB_8888);
        bg.eraseColor(backgroundColor);
        return bg;
    }

    private void showLayers() {
        // Before a cut-out exists, the zoomable photo view stays on screen and the layer buttons
        // only give this hint.
        if (foreground == null) {
            Toast.makeText(getContext(), "请先智能抠图", Toast.LENGTH_SHORT).show();
            return;
        }
        // From here on the zoomable view is hidden and the two stacked image views take over; a
        // null background bitmap leaves only the foreground over the view's own backdrop.
        binding.photoViewBackground.setVisibility(View.GONE);
        binding.imageViewBackground.setVisibility(View.VISIBLE);
        binding.imageViewBackground.setImageBitmap(backgroundBitmap());
        binding.imageViewForeground.setVisibility(foregroundVisible ? View.VISIBLE : View.INVISIBLE);
        binding.imageViewForeground.setImageBitmap(foreground);
    }

    /** 用已下载的抠图模型（优先 u2net）抠出主体 */
    private void runCutOut() {
        CutOutModelManager.ModelInfo model = null;
        // Keeps the first complete model found, then replaces it with any complete one named
        // u2net. With [u2netp complete, u2net complete] the loop ends on u2net; with [u2net
        // incomplete, u2netp complete] it ends on u2netp.
        for (CutOutModelManager.ModelInfo m : CutOutModelManager.getLocalModels()) {
            if (m.isComplete && (model == null || m.name.equals("u2net"))) model = m;
        }
        if (model == null) {
            Toast.makeText(getContext(), "未找到抠图模型，请先下载", Toast.LENGTH_SHORT).show();
            showModelDownloadDialog();
            return;
        }
        String modelPath = model.getModelPath();
        // The application context is captured so the toasts in the callback still work if the
        // fragment has been detached.
        Context context = requireContext().getApplicationContext();
        Bitmap src = srcBmp;
        showProgress("正在抠图…");
        ioPool.execute(() -> {
            Bitmap out = null;
            String error = null;
            U2net u2net = null;
            try {
                // The model is loaded for every cut-out and closed in finally, so no session is
                // kept between runs.
                u2net = new U2net(context, modelPath);
                out = u2net.cutOut(src);
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, "抠图失败", e);
                error = e.getMessage();
            } finally {
                if (u2net != null) u2net.close();
            }
            Bitmap result = out;
            String message = error;
            // The result is applied on the main thread; if the view has been destroyed in the
            // meantime, the cut-out is dropped.
            mainHandler.post(() -> {
                if (binding == null) return;
                binding.llProgress.setVisibility(View.GONE);
                if (result == null) {
                    Toast.makeText(context, "抠图失败: " + message, Toast.LENGTH_LONG).show();
                    return;
                }
                foreground = result;
                // A new cut-out is always shown, even if the foreground had been hidden for the
                // previous one.
                foregroundVisible = true;
                showLayers();
                Toast.makeText(context, "抠图完成", Toast.LENGTH_SHORT).show();
            });
        });
    }

    private void showProgress(String text) {
        binding.tvProgress.setText(text);
        binding.llProgress.setVisibility(View.VISIBLE);
    }

    private void showModelDownloadDialog() {
        showModelDownloadDialog(requireContext(), "下载抠图模型");
    }

    /** 抠图模型下载对话框（图片抠图和视频前景/背景处理共用）：列出服务器上的模型，点击下载 */
    public static void showModelDownloadDialog(Context context, String title) {
        // Static and given its own context so other screens can open it without this fragment; the
        // spinner shows until the server list arrives.
        DialogCutoutModelDownloadBinding dialog = DialogCutoutModelDownloadBinding.inflate(LayoutInflater.from(context));
        dialog.progressBar.setVisibility(View.VISIBLE);
        dialog.listViewModels.setVisibility(View.GONE);
        new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setView(dialog.getRoot())
                .setPositiveButton("关闭", null)
                .show();
        // The model list is fetched on a plain thread and applied on the main looper; an empty
        // list is treated as the server being unreachable, and the dialog stays open with no list.
        new Thread(() -> {
            List<CutOutModelManager.ModelInfo> models = CutOutModelManager.getAvailableModels(context);
            new Handler(Looper.getMainLooper()).post(() -> {
                dialog.progressBar.setVisibility(View.GONE);
                if (models.isEmpty()) {
                    Toast.makeText(context, "服务器暂时不可用", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.listViewModels.setVisibility(View.VISIBLE);
                CutOutModelDownloadAdapter adapter = new CutOutModelDownloadAdapter(context, models);
                adapter.setDownloadListener(new CutOutModelManager.DownloadListener() {
                    @Override
                    public void onProgress(int progress) {
                        // The progress bar that showed loading is reused for download progress and
                        // hidden again on success or error.
                        dialog.progressBar.setVisibility(View.VISIBLE);
                        dialog.progressBar.setProgress(progress);
                    }

                    @Override
                    public void onSuccess() {
                        dialog.progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String message) {
                        dialog.progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
                dialog.listViewModels.setAdapter(adapter);
            });
        }).start();
    }

    /** 合成背景和前景，保存 PNG 到项目目录 */
    private void saveResult() {
        // Nothing is saved before a cut-out, even when the foreground is hidden and only the
        // background would be written.
        if (foreground == null) {
            Toast.makeText(getContext(), "请先智能抠图", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!GetProjectCatalogue.ensureProjectDirectoryExists()) {
            Toast.makeText(getContext(), "无法创建项目目录", Toast.LENGTH_SHORT).show();
            return;
        }
        // The layer state is read here on the main thread, so changes made while the save runs do
        // not affect the file.
        Bitmap background = backgroundBitmap();
        Bitmap fg = foregroundVisible ? foreground : null;
        // Strips only the last extension and keeps names whose only dot comes first: "photo.jpg"
        // gives "photo", and ".hidden" stays ".hidden".
        int dot = imageName.lastIndexOf('.');
        String baseName = dot > 0 ? imageName.substring(0, dot) : imageName;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The file goes into the project directory, named from a prefix, the second-resolution
        // timestamp and the base name, always with a .png extension whatever the input format.
        File outFile = new File(GetProjectCatalogue.getProjectDirectoryFile(), "AI抠图_" + timeStamp + "_" + baseName + ".png");
        Context context = requireContext().getApplicationContext();

        showProgress("正在保存…");
        ioPool.execute(() -> {
            boolean ok;
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                // The canvas is sized from srcBmp, and both layers are drawn unscaled at the
                // origin, background first so the foreground's alpha blends over it.
                Bitmap out = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(out);
                if (background != null) canvas.drawBitmap(background, 0, 0, null);
                if (fg != null) canvas.drawBitmap(fg, 0, 0, null);
                // PNG is lossless, so the quality value of 100 has no effect; compress returning
                // false counts as a failure, the same as an exception.
                ok = out.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, "保存失败", e);
                ok = false;
            }
            boolean saved = ok;
            mainHandler.post(() -> {
                // The progress bar is hidden only if the view still exists, but the media notice
                // below still runs for a saved file.
                if (binding != null) binding.llProgress.setVisibility(View.GONE);
                if (!saved) {
                    Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                Notice.notifyNewImage(context, outFile);
                // Reporting the path and leaving the screen need the fragment to still be
                // attached, because getParentFragmentManager throws otherwise.
                if (!isAdded()) return;
                Bundle result = new Bundle();
                result.putString(RESULT_PATH, outFile.getAbsolutePath());
                getParentFragmentManager().setFragmentResult(RESULT_KEY, result);
                getParentFragmentManager().popBackStack();
            });
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets already queued cut-out or save tasks finish but rejects new ones.
        ioPool.shutdown();
    }
}
