package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in replacement for the PhotoView library (com.github.chrisbanes:PhotoView), which no
 * registry here serves. An image view that fits its picture and zooms it with pinch and double
 * tap; a drag moves the zoomed picture. The layouts only declare it; no method of it is called.
 */
public class PhotoView extends AppCompatImageView {
    /**
     * PhotoView's default maximum zoom is 3x; this stub allows 5x.
     */
    private static final float MAX_SCALE = 5f;
    private final Matrix base = new Matrix();
    private final Matrix zoom = new Matrix();
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // PhotoView instead steps from fit to 1.75x, then 3x, then back.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles between the fitted picture and a 2.5x zoom at the tap.
                if (scale > 1.01f) {
                    zoom.reset();
                    scale = 1f;
                    apply();
                } else {
                    zoomBy(2.5f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale <= 1f) return false;
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
    }

    private void zoomBy(float factor, float fx, float fy) {
        float next = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        zoom.postScale(next / scale, next / scale, fx, fy);
        scale = next;
        if (scale == 1f) zoom.reset();
        apply();
    }

    private void apply() {
        if (base == null) return;
        Matrix m = new Matrix(base);
        m.postConcat(zoom);
        setImageMatrix(m);
    }

    /** Fits the drawable into the view, centred, and drops any zoom. */
    private void fit() {
        if (base == null) return; // called by the superclass constructor, before the fields exist
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        base.reset();
        zoom.reset();
        scale = 1f;
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float s = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
            base.postScale(s, s);
            base.postTranslate((vw - d.getIntrinsicWidth() * s) / 2f, (vh - d.getIntrinsicHeight() * s) / 2f);
        }
        apply();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        if (scale > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return handled || super.onTouchEvent(event);
    }
}
