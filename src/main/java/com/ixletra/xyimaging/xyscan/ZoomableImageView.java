package com.ixletra.xyimaging.xyscan;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The corner screen's image: shown fitted and centred (zoom 1), with pinch zoom up to MAX_ZOOM
 * and one-finger pan. The transform lives in the ImageView's own image matrix, so
 * getImageMatrix() always maps drawable pixels to view pixels.
 * <p>
 * On each axis the zoomed image stays centred while it is not larger than the view; otherwise it
 * is kept against the view edges so no empty space shows. With zoom z, fitted width W and rect =
 * getZoomedRect(), the image's left edge is then at -rect.left * z * W.
 */
public class ZoomableImageView extends ImageView {

    public interface OnTouchImageViewListener {
        void onMove();
    }

    private static final float MAX_ZOOM = 5f;

    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private OnTouchImageViewListener touchListener;
    private DrawView drawView;
    /** Scale that fits the whole image into the view; the displayed scale is fitScale * zoom. */
    private float fitScale = 1f;
    private float zoom = 1f;
    /** Position of the image's top-left corner in view pixels. */
    private float transX, transY;
    private float lastX, lastY;
    private int activePointerId = -1;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // A double tap is not a zoom gesture here.
        scaleDetector.setQuickScaleEnabled(false);
    }

    /**
     * The image is always shown fitted and centred (FIT_CENTER) at zoom 1, whatever is asked:
     * the view draws through its own matrix.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // ImageView applies the matrix right after this, during the same layout pass.
        fitImage();
    }

    /** Zoom 1: the whole image fitted into the view and centred. */
    private void fitImage() {
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        fitScale = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
        zoom = 1f;
        transX = (vw - d.getIntrinsicWidth() * fitScale) / 2;
        transY = (vh - d.getIntrinsicHeight() * fitScale) / 2;
        applyMatrix();
    }

    private void applyMatrix() {
        matrix.setScale(fitScale * zoom, fitScale * zoom);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
    }

    /** Zooms to the given factor (clamped to 1..MAX_ZOOM), keeping the focus point in place. */
    private void zoomTo(float newZoom, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }
        newZoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        float ratio = newZoom / zoom;
        transX = focusX - (focusX - transX) * ratio;
        transY = focusY - (focusY - transY) * ratio;
        zoom = newZoom;
        clampAndApply();
    }

    /** Centres each axis on which the image fits, else keeps the view covered; then notifies. */
    private void clampAndApply() {
        Drawable d = getDrawable();
        transX = clamp(transX, d.getIntrinsicWidth() * fitScale * zoom, getWidth());
        transY = clamp(transY, d.getIntrinsicHeight() * fitScale * zoom, getHeight());
        applyMatrix();
        if (touchListener != null) {
            touchListener.onMove();
        }
    }

    private static float clamp(float trans, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2;
        }
        return Math.max(viewSize - imageSize, Math.min(0, trans));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A held corner ball takes the touch; the image stays still meanwhile.
        if (drawView != null && drawView.onTouchEventMoveCorners(event)) {
            activePointerId = -1;
            return true;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Continue the pan with a finger that stays down.
                int upIndex = event.getActionIndex();
                if (event.getPointerId(upIndex) == activePointerId) {
                    int newIndex = upIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    // The down went to a corner ball; start panning from here.
                    activePointerId = event.getPointerId(0);
                    index = 0;
                } else if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()
                        && getDrawable() != null) {
                    transX += event.getX(index) - lastX;
                    transY += event.getY(index) - lastY;
                    clampAndApply();
                }
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                break;
        }
        return true;
    }

    /** 1 when fitted. */
    public float getCurrentZoom() {
        return zoom;
    }

    /** The visible part of the image, in 0..1 of its width and height; (0,0,1,1) when fitted. */
    public RectF getZoomedRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return new RectF(0, 0, 1, 1);
        }
        float w = d.getIntrinsicWidth() * fitScale * zoom;
        float h = d.getIntrinsicHeight() * fitScale * zoom;
        return new RectF(Math.max(0, -transX / w), Math.max(0, -transY / h),
                Math.min(1, (getWidth() - transX) / w), Math.min(1, (getHeight() - transY) / h));
    }

    /** The centre of the visible part, in 0..1 of the image. */
    public PointF getScrollPosition() {
        RectF r = getZoomedRect();
        return new PointF(r.centerX(), r.centerY());
    }

    /** Back to the fitted image. */
    public void resetZoom() {
        fitImage();
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener l) {
        touchListener = l;
    }

    /** Touches go to this view's corner balls first. */
    public void passAnotherView(DrawView drawView) {
        this.drawView = drawView;
    }
}
