package com.ixletra.xyimaging.xyscan;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixletra.xyimaging.xyscan.imageview.ImageViewTouch;

/**
 * The corner screen's image: shown fitted and centred at zoom 1, zoomed and panned by touch like
 * ImageViewTouch. Touches go to the corner balls of the DrawView first.
 * <p>
 * With zoom z, fitted width W and rect = getZoomedRect(), the image's left edge is at
 * -rect.left * z * W once the zoomed image is wider than the view; before that it is centred.
 */
public class ZoomableImageView extends ImageViewTouch {

    public interface OnTouchImageViewListener {
        void onMove();
    }

    private OnTouchImageViewListener touchListener;
    private DrawView drawView;

    public ZoomableImageView(Context context) {
        super(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The image is always shown fitted and centred (FIT_CENTER) at zoom 1, whatever is asked: the
     * view draws through its own matrix.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.MATRIX);
    }

    /** Every zoom and pan ends here; the listener hears of each. */
    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        if (touchListener != null) {
            touchListener.onMove();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A held corner ball takes the touch; the image stays still meanwhile.
        if (drawView != null && drawView.onTouchEventMoveCorners(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** 1 when fitted. */
    public float getCurrentZoom() {
        return getScale();
    }

    /** The visible part of the image, in 0..1 of its width and height; (0,0,1,1) when fitted. */
    public RectF getZoomedRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return new RectF(0, 0, 1, 1);
        }
        float[] f = new float[9];
        getImageMatrix().getValues(f);
        float w = d.getIntrinsicWidth() * f[Matrix.MSCALE_X];
        float h = d.getIntrinsicHeight() * f[Matrix.MSCALE_Y];
        float left = f[Matrix.MTRANS_X];
        float top = f[Matrix.MTRANS_Y];
        return new RectF(Math.max(0, -left / w), Math.max(0, -top / h),
                Math.min(1, (getWidth() - left) / w), Math.min(1, (getHeight() - top) / h));
    }

    /** The centre of the visible part, in 0..1 of the image. */
    public PointF getScrollPosition() {
        RectF r = getZoomedRect();
        return new PointF(r.centerX(), r.centerY());
    }

    /** Back to the fitted image. */
    public void resetZoom() {
        setDisplayType(DisplayType.FIT_TO_SCREEN);
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener l) {
        touchListener = l;
    }

    /** Touches go to this view's corner balls first. */
    public void passAnotherView(DrawView drawView) {
        this.drawView = drawView;
    }
}
