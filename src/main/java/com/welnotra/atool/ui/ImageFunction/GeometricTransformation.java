/*
 * Crops, flips, rotates and scales one decoded image, keeping the untouched original in srcBmp and
 * the latest result in curBmp. Flip, rotate and scale each build a Matrix and, like crop, go
 * through runTask, which changes curBmp on a single background thread and shows the result on the
 * main thread through setCurrent. Crop reads a rectangle from the overlay CropFrameView in view
 * coordinates and converts it to pixels with the inverse of the image view's matrix. The visible
 * llProgress view serves as a busy flag, so a transform or save is ignored while another is
 * running. Saving compresses curBmp into the project directory, announces the file, passes its
 * path to the listener and pops the fragment.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.databinding.FragmentGeometricTransformationBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/**
 * 几何变换：裁剪、翻转、旋转、缩放一张图片，保存到项目目录后把输出路径交给监听者。
 * 上排按钮选功能，下排（可横向滚动）列出该功能的操作；每次操作作用于当前结果，重置回到原图。
 */
public class GeometricTransformation extends Fragment {

    private static final String TAG = "GeometricTransformation";

    private static final String ARG_IMAGE_PATH = "image_path";
    private static final String ARG_IMAGE_NAME = "image_name";

    private String inputPath;
    private String imageName;

    private FragmentGeometricTransformationBinding binding;
    private CropFrameView cropFrame;

    private Bitmap srcBmp;  // 原图
    private Bitmap curBmp;  // 当前变换结果

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs transforms and saves in the order they are submitted; it is shut down in
     * onDestroy.
     */
    private final ExecutorService ioPool = Executors.newSingleThreadExecutor();

    private OnGeometricTransformationListener listener;

    public interface OnGeometricTransformationListener {
        void onGeometricTransformationSuccess(String outputPath);
    }

    /**
     * Only the path and name go into the arguments; the name later picks the output format and
     * base name in saveResult.
     */
    public static GeometricTransformation newInstance(String imagePath, String imageName, long imageId) {
        GeometricTransformation fragment = new GeometricTransformation();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);
        args.putString(ARG_IMAGE_NAME, imageName);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnGeometricTransformationListener(OnGeometricTransformationListener listener) {
        this.listener = listener;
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
        binding = FragmentGeometricTransformationBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null result means the file could not be decoded, so the fragment shows a toast and
        // leaves instead of building its UI.
        srcBmp = BitmapFactory.decodeFile(inputPath);
        if (srcBmp == null) {
            Toast.makeText(getContext(), "图片加载失败", Toast.LENGTH_SHORT).show();
            getParentFragmentManager().popBackStack();
            return;
        }

        // 裁剪框盖在图片上，启用裁剪时才显示
        cropFrame = new CropFrameView(requireContext());
        cropFrame.setVisibility(View.GONE);
        binding.flCropContainer.addView(cropFrame, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        binding.btnReset.setContentDescription(getString(R.string.reset));
        // Reset shows the original bitmap again without copying it; later transforms build new
        // bitmaps from it.
        binding.btnReset.setOnClickListener(v -> {
            showCropFrame(false);
            setCurrent(srcBmp);
            Toast.makeText(getContext(), getString(R.string.reset), Toast.LENGTH_SHORT).show();
        });
        binding.btnSave.setOnClickListener(v -> saveResult());

        addButton(binding.llPrimaryFunctions, getString(R.string.crop), v -> showSecondary(0));
        addButton(binding.llPrimaryFunctions, getString(R.string.flip), v -> showSecondary(1));
        addButton(binding.llPrimaryFunctions, getString(R.string.rotation), v -> showSecondary(2));
        addButton(binding.llPrimaryFunctions, getString(R.string.scale), v -> showSecondary(3));

        // The screen opens on the original image with the flip row shown.
        setCurrent(srcBmp);
        showSecondary(1);
    }

    /** 下排操作：0 裁剪，1 翻转，2 旋转，3 缩放 */
    private void showSecondary(int function) {
        LinearLayout row = binding.llSecondaryFunctions;
        row.removeAllViews();
        // Leaving the crop row hides the frame so it does not stay over another function's
        // buttons.
        if (function != 0) showCropFrame(false);
        switch (function) {
            case 0:
                // The toggle shows or hides the frame; each time it is shown it is reset to the
                // current image.
                addButton(row, getString(R.string.enable_crop), v -> showCropFrame(cropFrame.getVisibility() != View.VISIBLE));
                addButton(row, getString(R.string.crop), v -> applyCrop());
                break;
            case 1:
                // A scale of -1 mirrors one axis; createBitmap shifts the mirrored result back
                // into positive coordinates, so the size stays the same.
                addButton(row, getString(R.string.horizontal_flip), v -> transform(m -> m.setScale(-1, 1)));
                addButton(row, getString(R.string.vertical_flip), v -> transform(m -> m.setScale(1, -1)));
                break;
            case 2:
                // A 90° turn swaps width and height, so 800×600 becomes 600×800; 180° keeps the
                // size.
                addButton(row, "左转90°", v -> transform(m -> m.setRotate(-90)));
                addButton(row, "右转90°", v -> transform(m -> m.setRotate(90)));
                addButton(row, "180°", v -> transform(m -> m.setRotate(180)));
                break;
            default:
                // Each percent scales both axes: 50 turns 800×600 into 400×300, and 200 turns it
                // into 1600×1200.
                for (int percent : new int[]{50, 75, 150, 200}) {
                    addButton(row, percent + "%", v -> transform(m -> m.setScale(percent / 100f, percent / 100f)));
                }
                break;
        }
    }

    private void addButton(LinearLayout row, String text, View.OnClickListener click) {
        Button button = new Button(requireContext());
        button.setText(text);
        button.setOnClickListener(click);
        row.addView(button);
    }

    /** 翻转、旋转、缩放都是对当前结果套一个矩阵 */
    private void transform(Consumer<Matrix> setter) {
        Matrix m = new Matrix();
        setter.accept(m);
        // The matrix is built on the main thread and applied in the background with filtering on,
        // producing a new bitmap from the input.
        runTask(in -> Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), m, true));
    }

    private void showCropFrame(boolean show) {
        if (cropFrame == null) return;
        if (show) {
            // 裁剪框初始为图片显示区域内缩 10%
            RectF shown = new RectF(0, 0, curBmp.getWidth(), curBmp.getHeight());
            binding.photoView.getImageMatrix().mapRect(shown);
            cropFrame.reset(shown);
        }
        cropFrame.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void applyCrop() {
        if (cropFrame.getVisibility() != View.VISIBLE) {
            Toast.makeText(getContext(), "请先" + getString(R.string.enable_crop), Toast.LENGTH_SHORT).show();
            return;
        }
        // 裁剪框在视图坐标中，用图片矩阵的逆矩阵换算回像素坐标
        Matrix inverse = new Matrix();
        // The inverse is taken now on the main thread; for example, if the image is drawn at half
        // size shifted right by 100, a frame edge at 150 maps to pixel 100.
        binding.photoView.getImageMatrix().invert(inverse);
        RectF r = new RectF(cropFrame.frame);
        inverse.mapRect(r);
        showCropFrame(false);
        runTask(in -> {
            // Rounded edges are clamped to the bitmap, so a right edge at 1010 on a 1000-wide
            // image gives width 1000 - left; a non-positive size returns null and is reported as a
            // failure.
            int left = Math.max(0, Math.round(r.left));
            int top = Math.max(0, Math.round(r.top));
            int width = Math.min(in.getWidth(), Math.round(r.right)) - left;
            int height = Math.min(in.getHeight(), Math.round(r.bottom)) - top;
            if (width <= 0 || height <= 0) return null;
            return Bitmap.createBitmap(in, left, top, width, height);
        });
    }

    /** 在后台线程处理当前结果，完成后显示 */
    private void runTask(UnaryOperator<Bitmap> op) {
        // A click during a running task is ignored, not queued.
        if (binding.llProgress.getVisibility() == View.VISIBLE) return;  // 上一步还没完成
        // The input is captured at click time so the task works on the result that is visible
        // then.
        Bitmap in = curBmp;
        binding.llProgress.setVisibility(View.VISIBLE);
        ioPool.execute(() -> {
            Bitmap out = null;
            try {
                out = op.apply(in);
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, "变换失败", e);
            }
            Bitmap result = out;
            mainHandler.post(() -> {
                // binding is null once the view is destroyed, and a result arriving after that is
                // dropped.
                if (binding == null) return;
                binding.llProgress.setVisibility(View.GONE);
                if (result != null) {
                    setCurrent(result);
                } else {
                    Toast.makeText(getContext(), "处理失败", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void setCurrent(Bitmap bmp) {
        curBmp = bmp;
        binding.photoView.setImageBitmap(bmp);
        // The label shows the original size next to the current one so the effect of each step is
        // visible.
        binding.tvOriginalSize.setText("原图: " + srcBmp.getWidth() + "×" + srcBmp.getHeight()
                + "  当前: " + bmp.getWidth() + "×" + bmp.getHeight());
    }

    private void saveResult() {
        if (binding.llProgress.getVisibility() == View.VISIBLE) return;
        Bitmap bmp = curBmp;
        if (!GetProjectCatalogue.ensureProjectDirectoryExists()) {
            Toast.makeText(getContext(), "无法创建项目目录", Toast.LENGTH_SHORT).show();
            return;
        }
        // 输出保持原图格式（PNG/WEBP），其余存为 JPG
        String lower = imageName.toLowerCase(Locale.ROOT);
        // "Photo.PNG" gives png and "scan.webp" gives webp, while any other ending or no dot gives
        // jpg; quality 95 affects only the lossy formats.
        String ext = lower.endsWith(".png") ? "png" : lower.endsWith(".webp") ? "webp" : "jpg";
        Bitmap.CompressFormat format = ext.equals("png") ? Bitmap.CompressFormat.PNG
                : ext.equals("webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        int dot = imageName.lastIndexOf('.');
        // dot > 0 keeps a name starting with a dot whole instead of leaving an empty base name.
        String baseName = dot > 0 ? imageName.substring(0, dot) : imageName;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File outFile = new File(GetProjectCatalogue.getProjectDirectoryFile(),
                "几何变换_" + timeStamp + "_" + baseName + "." + ext);
        // The application context is held so the toast and the notice still work if the fragment
        // is detached before the save finishes.
        Context context = requireContext().getApplicationContext();

        binding.llProgress.setVisibility(View.VISIBLE);
        ioPool.execute(() -> {
            boolean ok;
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                // compress returning false and an exception both end as a failed save.
                ok = bmp.compress(format, 95, fos);
            } catch (Exception e) {
                Log.e(TAG, "保存失败", e);
                ok = false;
            }
            boolean saved = ok;
            mainHandler.post(() -> {
                if (binding != null) binding.llProgress.setVisibility(View.GONE);
                if (!saved) {
                    Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // After a successful write the file is announced, the listener gets its absolute
                // path, and the fragment pops itself only if it is still added.
                Notice.notifyNewImage(context, outFile);
                Toast.makeText(context, "已保存: " + outFile.getName(), Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onGeometricTransformationSuccess(outFile.getAbsolutePath());
                }
                if (isAdded()) getParentFragmentManager().popBackStack();
            });
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        // Clearing cropFrame with the view makes showCropFrame do nothing after the view is gone.
        cropFrame = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets queued tasks finish but accepts no new ones; their posted results check
        // binding before touching the UI.
        ioPool.shutdown();
    }

    /** 裁剪框：拖动边角改变大小，拖动内部移动位置，范围限制在图片显示区域内 */
    static class CropFrameView extends View {
        /**
         * Distance in view pixels within which a touch grabs an edge.
         */
        private static final float TOUCH = 48f;
        /**
         * Smallest width and height, in view pixels, that resizing may leave.
         */
        private static final float MIN = 40f;
        /**
         * Package-visible so applyCrop can read the frame in view coordinates.
         */
        final RectF frame = new RectF();
        /**
         * The image's on-screen rectangle; neither dragging nor moving may leave it.
         */
        private final RectF bounds = new RectF();
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shade = new Paint();
        private boolean dragLeft, dragTop, dragRight, dragBottom;
        private float lastX, lastY;

        CropFrameView(Context context) {
            super(context);
            line.setColor(Color.WHITE);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(4f);
            shade.setColor(0x99000000);
        }

        void reset(RectF shown) {
            bounds.set(shown);
            frame.set(shown);
            // For a shown area of 1000×800 the frame is inset 100 and 80 on each side, giving
            // 800×640.
            frame.inset(shown.width() * 0.1f, shown.height() * 0.1f);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Four rectangles darken everything outside the frame without covering the frame
            // itself.
            canvas.drawRect(0, 0, getWidth(), frame.top, shade);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shade);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shade);
            canvas.drawRect(frame, line);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX(), y = e.getY();
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // Left wins over right when both are within reach, as in a frame narrower than
                // twice TOUCH, and top wins over bottom the same way; near a corner one horizontal
                // and one vertical edge are grabbed.
                dragLeft = Math.abs(x - frame.left) < TOUCH;
                dragRight = !dragLeft && Math.abs(x - frame.right) < TOUCH;
                dragTop = Math.abs(y - frame.top) < TOUCH;
                dragBottom = !dragTop && Math.abs(y - frame.bottom) < TOUCH;
            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                // The delta is from the previous event; lastX and lastY are also set on DOWN, so
                // the first move is measured from the touch point.
                float dx = x - lastX, dy = y - lastY;
                if (dragLeft || dragRight || dragTop || dragBottom) {
                    // Each edge stays inside bounds and at least MIN from the opposite edge; with
                    // right at 300, left cannot pass 260.
                    if (dragLeft) frame.left = clamp(frame.left + dx, bounds.left, frame.right - MIN);
                    if (dragRight) frame.right = clamp(frame.right + dx, frame.left + MIN, bounds.right);
                    if (dragTop) frame.top = clamp(frame.top + dy, bounds.top, frame.bottom - MIN);
                    if (dragBottom) frame.bottom = clamp(frame.bottom + dy, frame.top + MIN, bounds.bottom);
                } else {
                    // With no edge grabbed the whole frame moves, and the delta is clamped so it
                    // stays inside bounds: left at 100, bounds.left at 50 and dx of -80 give a
                    // move of -50.
                    frame.offset(clamp(dx, bounds.left - frame.left, bounds.right - frame.right),
                            clamp(dy, bounds.top - frame.top, bounds.bottom - frame.bottom));
                }
                invalidate();
            }
            lastX = x;
            lastY = y;
            // Returning true claims the gesture so MOVE events keep arriving after DOWN.
            return true;
        }

        private static float clamp(float v, float min, float max) {
            return Math.max(min, Math.min(max, v));
        }
    }
}
