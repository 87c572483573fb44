// Stand-in for TouchImageView (com.ortiz.touch), which can't be had here because no registry
// serves it: an ImageView whose picture is zoomed (pinch, double tap, setZoom) and moved (drag,
// setScrollPosition) through its image matrix.
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 5f;
    private static final float DOUBLE_TAP_ZOOM = 3f;

    /** 1 shows the whole picture fitted inside the view. */
    private float zoom = 1f;
    /** The point of the picture, as fractions of its width and height, at the view's centre. */
    private float focusX = 0.5f;
    private float focusY = 0.5f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())));
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float scale = scale();
                if (scale <= 0) {
                    return false;
                }
                Drawable drawable = getDrawable();
                setScrollPosition(focusX + distanceX / (drawable.getIntrinsicWidth() * scale),
                        focusY + distanceY / (drawable.getIntrinsicHeight() * scale));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setZoom(zoom > MIN_ZOOM ? MIN_ZOOM : DOUBLE_TAP_ZOOM);
                return true;
            }
        });
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        applyMatrix();
    }

    public void setScrollPosition(float focusX, float focusY) {
        this.focusX = focusX;
        this.focusY = focusY;
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Null while ImageView's constructor sets the picture from the layout.
        if (matrix != null) {
            applyMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private int viewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int viewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** Screen pixels per picture pixel at the current zoom; 0 while there is nothing to show. */
    private float scale() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth() <= 0 || viewHeight() <= 0) {
            return 0;
        }
        return Math.min((float) viewWidth() / drawable.getIntrinsicWidth(),
                (float) viewHeight() / drawable.getIntrinsicHeight()) * zoom;
    }

    private void applyMatrix() {
        float scale = scale();
        if (scale <= 0) {
            return;
        }
        float width = getDrawable().getIntrinsicWidth() * scale;
        float height = getDrawable().getIntrinsicHeight() * scale;
        focusX = clampFocus(focusX, viewWidth(), width);
        focusY = clampFocus(focusY, viewHeight(), height);

        matrix.setScale(scale, scale);
        matrix.postTranslate(viewWidth() / 2f - focusX * width, viewHeight() / 2f - focusY * height);
        setImageMatrix(matrix);
    }

    /**
     * Keeps the picture filling the view along an axis where it is larger than the view, and
     * centred where it is smaller.
     */
    private static float clampFocus(float focus, float viewSize, float pictureSize) {
        if (pictureSize <= viewSize) {
            return 0.5f;
        }
        float half = viewSize / 2f / pictureSize;
        return Math.max(half, Math.min(1f - half, focus));
    }
}
