/*
 * Shows a bitmap and lets the user paint brush strokes over it with one finger, and can also
 * record the same strokes as a black-on-white mask. setImageBitmap keeps the caller's bitmap as
 * originalBitmap and paints on a mutable ARGB_8888 copy that the view displays. Touch points are
 * mapped from view to bitmap pixels through the inverse of a FIT_CENTER-style matrix, which is
 * rebuilt on layout and after each new image. In path mode each stroke is drawn twice: in the
 * brush color on drawBmp and in black on maskBitmap, which has the original's size. In
 * color-detection mode no mask is built here; the brush color and thresholds are only stored and
 * handed out through getters.
 */
package com.welnotra.atool.AI.Erase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 自定义画布View，支持触屏自由画笔擦除，以及掩码生成。
 * 支持两种模式：颜色检测 和 画笔路径记录。
 */
public class EraseView extends ImageView {
    private Bitmap drawBmp;        // 主画布显示用Bitmap
    /**
     * This is the caller's bitmap; onDetachedFromWindow only drops the reference.
     */
    private Bitmap originalBitmap;  // 原始图片（不复制）
    /**
     * Exists only if path mode was on when an image was set or cleared, or was switched on after
     * an image was set.
     */
    private Bitmap maskBitmap;     // 掩码Bitmap（路径模式专用）
    private Canvas drawCanvas;      // 主画布
    private Canvas maskCanvas;      // 掩码画布
    private final Paint paint = new Paint();
    private final Path path = new Path();
    /**
     * Previous touch sample in bitmap coordinates; its midpoint with the next sample becomes the
     * end of the next curve segment.
     */
    private float lastX, lastY;

    // 用于坐标转换
    private final Matrix transformMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    /**
     * Stays false until an invertible matrix is built; until then viewToImage uses raw view
     * coordinates, clamped to the bitmap.
     */
    private boolean matrixValid = false;

    private int brushColor = Color.parseColor("#FF2193"); // 默认品红色
    /**
     * Strokes are drawn on the bitmap's own canvas, so strokePx is a width in bitmap pixels and
     * looks thinner or thicker on screen as FIT_CENTER scales the image.
     */
    private int brushSize = 30;  // 用户可调，单位：dp
    /**
     * This threshold and the brightness one are only stored and returned; nothing in this class
     * reads them.
     */
    private int colorThreshold = 30;  // 颜色阈值
    private int brightnessThreshold = 80; // 亮度阈值

    // 掩码模式：0=颜色检测, 1=路径记录
    private int maskMode = 0;

    /**
     * 0=颜色检测模式
     * 1=路径记录模式（只画笔迹区域）
     */
    public static final int MASK_MODE_COLOR_DETECTION = 0;
    /**
     * The mode is not validated: only equality with MASK_MODE_PATH is ever tested, so any other
     * value acts as color detection.
     */
    public static final int MASK_MODE_PATH = 1;

    public EraseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 转换dp为像素
        float density = context.getResources().getDisplayMetrics().density;
        // Must run before setupPaint, which reads strokePx; +0.5f rounds, so 30 dp at density 2.75
        // gives 82.5 + 0.5, truncated to 83 px.
        strokePx = (int)(brushSize * density + 0.5f);
        setupPaint();
        setScaleType(ScaleType.FIT_CENTER);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onDrawTouch(event);
            }
        });
        // 掩码画笔（黑色）
        maskPaint = new Paint();
        // Black stroke of the same width and shape as the visible brush, so the mask covers
        // exactly the painted area.
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setStrokeWidth(strokePx);
        maskPaint.setStrokeCap(Paint.Cap.ROUND);
        maskPaint.setStrokeJoin(Paint.Join.ROUND);
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(true);
    }

    private void setupPaint() {
        paint.setColor(brushColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokePx);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setDither(true);
        // SRC_OVER paints the brush color over the image pixels.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    public void setBrushColor(int color) {
        this.brushColor = color;
        // Affects only later strokes; pixels already painted keep their old color.
        paint.setColor(color);
        invalidate();
    }

    public int getBrushColor() {
        return brushColor;
    }

    public void setBrushSize(int size) {
        this.brushSize = size;
        float density = getContext().getResources().getDisplayMetrics().density;
        // Both paints get the new width together, so visible strokes and mask strokes stay the
        // same size.
        strokePx = (int)(size * density + 0.5f);
        paint.setStrokeWidth(strokePx);
        maskPaint.setStrokeWidth(strokePx);
        invalidate();
    }

    private int strokePx;  // dp转换后的像素
    private Paint maskPaint; // 掩码画笔

    public int getBrushSize() {
        return brushSize;
    }

    public void setMaskThresholds(int colorThreshold, int brightnessThreshold) {
        this.colorThreshold = colorThreshold;
        this.brightnessThreshold = brightnessThreshold;
    }

    public int getColorThreshold() {
        return colorThreshold;
    }

    public int getBrightnessThreshold() {
        return brightnessThreshold;
    }

    /**
     * 设置掩码模式
     * @param mode 0=颜色检测, 1=路径记录
     */
    public void setMaskMode(int mode) {
        this.maskMode = mode;
        // 重置掩码（如果有原始图片）
        if (mode == MASK_MODE_PATH && originalBitmap != null) {
            initMaskBitmap();
        }
    }

    public int getMaskMode() {
        return maskMode;
    }

    /**
     * 初始化掩码Bitmap（路径模式用）
     */
    private void initMaskBitmap() {
        if (originalBitmap == null) return;
        // Recycles the previous mask, so a bitmap obtained earlier from getMaskBitmap can no
        // longer be used.
        if (maskBitmap != null) maskBitmap.recycle();
        maskBitmap = Bitmap.createBitmap(
            originalBitmap.getWidth(),
            originalBitmap.getHeight(),
            Bitmap.Config.ARGB_8888
        );
        maskCanvas = new Canvas(maskBitmap);
        // White marks pixels to keep; brush strokes turn pixels black.
        maskCanvas.drawColor(Color.WHITE); // 初始纯白
    }

    /**
     * 获取掩码Bitmap（仅在路径模式下有效）
     * @return 掩码Bitmap，黑色区域为擦除区域，白色区域为保留区域
     */
    public Bitmap getMaskBitmap() {
        // Returns the live mask, which later strokes keep changing.
        if (maskMode == MASK_MODE_PATH && maskBitmap != null) {
            return maskBitmap;
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A layout pass can change the view size, so the mapping is recomputed after each layout.
        super.onLayout(changed, left, top, right, bottom);
        // 当 View 大小改变时更新 Matrix
        updateTransformMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap only clears the display; originalBitmap, drawBmp and the canvases remain,
        // so touches still paint into the old copy.
        if (bm == null) {
            super.setImageBitmap(null);
            return;
        }
        // 保存原始图片（不复制）
        this.originalBitmap = bm;
        // 可编辑画布（只复制一份用于绘制）
        drawBmp = bm.copy(Bitmap.Config.ARGB_8888, true);
        // Strokes go only into this copy; originalBitmap is never drawn on.
        drawCanvas = new Canvas(drawBmp);
        // 先设置 bitmap
        super.setImageBitmap(drawBmp);
        // 如果已启用路径模式，初始化掩码
        if (maskMode == MASK_MODE_PATH) {
            // Each new image gets a fresh blank mask sized to it when path mode is active.
            initMaskBitmap();
        }
        // 使用 post 确保 View 布局完成后再更新 Matrix
        post(() -> updateTransformMatrix());
    }

    private void updateTransformMatrix() {
        if (getDrawable() == null || originalBitmap == null) {
            return;
        }
        transformMatrix.reset();
        // 计算 ImageView 中的图片缩放和位置
        RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
        RectF imageRect = new RectF(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
        // CENTER scales the whole image to fit while keeping its aspect ratio, and centers it: a
        // 1000x500 image in a 500x500 view gets scale 0.5 and a 125 px top offset, so view point
        // (250, 250) maps back to (500, 250).
        transformMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
        // 计算逆矩阵，用于 View 坐标到 Bitmap 坐标的转换
        matrixValid = transformMatrix.invert(inverseMatrix);
    }

    /**
     * 将 View 坐标转换为 Bitmap 像素坐标
     */
    private float[] viewToImage(float x, float y) {
        float[] point = new float[]{x, y};
        if (matrixValid) {
            inverseMatrix.mapPoints(point);
        }
        // 限制在有效范围内
        if (originalBitmap != null) {
            // Clamps to the closed range [0, width], so a touch outside the image paints along its
            // edge.
            point[0] = Math.max(0, Math.min(point[0], originalBitmap.getWidth()));
            point[1] = Math.max(0, Math.min(point[1], originalBitmap.getHeight()));
        }
        return point;
    }

    private boolean onDrawTouch(MotionEvent event) {
        // Returning false before an image is set leaves the gesture unconsumed.
        if (drawCanvas == null || drawBmp == null) return false;
        float[] imgPoint = viewToImage(event.getX(), event.getY());
        float x = imgPoint[0];
        float y = imgPoint[1];
        // 多指操作不处理
        if (event.getPointerCount() > 1) return false;
        // Multi-finger events already returned false above, so each case handles only one pointer.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                // 立即绘制起点圆点
                drawCanvas.drawPoint(x, y, paint);
                // 路径模式：同步绘制到掩码（黑色）
                if (maskMode == MASK_MODE_PATH && maskCanvas != null) {
                    maskCanvas.drawPoint(x, y, maskPaint);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // 只在移动距离足够大时才绘制
                float dx = Math.abs(x - lastX);
                float dy = Math.abs(y - lastY);
                // Moves under 1 px on both axes are ignored and lastX/lastY are kept, so small
                // movements add up until one passes the limit.
                if (dx >= 1 || dy >= 1) {
                    // 使用贝塞尔二次曲线连接，使线条更平滑
                    float cx = (lastX + x) / 2f;
                    float cy = (lastY + y) / 2f;
                    // The previous sample is the control point and the midpoint is the end point;
                    // with last (10, 10) and new (20, 30), the curve ends at (15, 20), where the
                    // next segment starts.
                    path.quadTo(lastX, lastY, cx, cy);
                    // 分段绘制，随后重置 path
                    drawCanvas.drawPath(path, paint);
                    // 路径模式：同步绘制到掩码
                    if (maskMode == MASK_MODE_PATH && maskCanvas != null) {
                        maskCanvas.drawPath(path, maskPaint);
                    }
                    // Reset after each segment, so each drawPath draws only the newest piece
                    // instead of redrawing the whole stroke.
                    path.reset();
                    path.moveTo(cx, cy);
                    invalidate();
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                // 结束时绘制终点
                drawCanvas.drawPath(path, paint);
                // 路径模式：同步绘制终点
                if (maskMode == MASK_MODE_PATH && maskCanvas != null) {
                    maskCanvas.drawPath(path, maskPaint);
                }
                // 绘制终点圆点确保线条完整
                drawCanvas.drawPoint(x, y, paint);
                if (maskMode == MASK_MODE_PATH && maskCanvas != null) {
                    maskCanvas.drawPoint(x, y, maskPaint);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops only the pending path; segments already drawn stay in the bitmaps.
                path.reset();
                break;
        }
        // Consuming the event keeps MOVE and UP events coming for this gesture.
        return true;
    }

    public void clearDraw() {
        // Does nothing until an image has been set.
        if (drawCanvas == null || originalBitmap == null) return;
        // 重新从原始图片创建绘制画布
        drawBmp = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawCanvas = new Canvas(drawBmp);
        setImageBitmap(drawBmp);
        // 如果已启用路径模式，重置掩码
        if (maskMode == MASK_MODE_PATH) {
            initMaskBitmap();
        }
    }

    public Bitmap getDrawnBitmap() {
        // Returns the live drawing bitmap, which is recycled when the view is detached.
        return drawBmp;
    }

    public Bitmap getOriginalBitmap() {
        return originalBitmap;
    }

    public int[] getBrushColorRGB() {
        // Alpha is dropped; only the red, green and blue channels (0–255) are returned.
        return new int[]{Color.red(brushColor), Color.green(brushColor), Color.blue(brushColor)};
    }

    public int[] getMaskThresholds() {
        return new int[]{colorThreshold, brightnessThreshold};
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 回收 Bitmap 释放内存（只回收自己的副本，调用方的原图留给调用方）
        if (drawBmp != null && drawBmp != originalBitmap) {
            super.setImageBitmap(null);
            drawBmp.recycle();
            drawBmp = null;
            drawCanvas = null;
        }
        originalBitmap = null;
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
            maskCanvas = null;
        }
    }
}
