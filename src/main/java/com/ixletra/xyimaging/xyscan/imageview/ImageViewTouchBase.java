package com.ixletra.xyimaging.xyscan.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its bitmap through its own image matrix: a base placement chosen by
 * the DisplayType, times a zoom (1 = base) and a pan. getImageMatrix() therefore maps bitmap
 * pixels to view pixels at all times. On each axis the image stays centred while it is not
 * larger than the view; otherwise it is kept against the view edges so no empty space shows.
 */
public class ImageViewTouchBase extends ImageView {

    public enum DisplayType {
        /** 1:1 pixels, centred. */
        NONE,
        /** The whole image fitted into the view, centred. */
        FIT_TO_SCREEN
    }

    protected static final float MAX_ZOOM = 4f;

    private final Matrix displayMatrix = new Matrix();
    private DisplayType displayType = DisplayType.FIT_TO_SCREEN;
    /** Scale of the base placement; the displayed scale is baseScale * zoom. */
    private float baseScale = 1f;
    private float zoom = 1f;
    /** Position of the image's top-left corner in view pixels. */
    private float transX, transY;

    public ImageViewTouchBase(Context context) {
        super(context);
        init();
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
    }

    /** Shows the bitmap at zoom 1 in the current display type. */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            setImageDrawable(null);
            return;
        }
        // The drawable keeps the bitmap's own pixel size, so the matrix maps bitmap pixels.
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setTargetDensity(bitmap.getDensity());
        setImageDrawable(drawable);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetToBase();
    }

    /** Applies the display type and goes back to zoom 1. */
    public void setDisplayType(DisplayType type) {
        displayType = type;
        resetToBase();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // ImageView applies the matrix right after this, during the same layout pass.
        resetToBase();
    }

    /** Zoom 1: the image placed by the display type and centred. */
    private void resetToBase() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0
                || d.getIntrinsicHeight() <= 0) {
            return;
        }
        baseScale = displayType == DisplayType.FIT_TO_SCREEN
                ? Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight())
                : 1f;
        zoom = 1f;
        transX = (getWidth() - d.getIntrinsicWidth() * baseScale) / 2;
        transY = (getHeight() - d.getIntrinsicHeight() * baseScale) / 2;
        clampAndApply();
    }

    /** Current zoom over the base placement, 1 when not zoomed. */
    protected float getScale() {
        return zoom;
    }

    /** Zooms to the given factor (clamped to 1..MAX_ZOOM), keeping the focus point in place. */
    protected void zoomTo(float newZoom, float focusX, float focusY) {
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

    /** Moves the image by the given view pixels, as far as the edges allow. */
    protected void panBy(float dx, float dy) {
        if (getDrawable() == null) {
            return;
        }
        transX += dx;
        transY += dy;
        clampAndApply();
    }

    private void clampAndApply() {
        Drawable d = getDrawable();
        float scale = baseScale * zoom;
        transX = clamp(transX, d.getIntrinsicWidth() * scale, getWidth());
        transY = clamp(transY, d.getIntrinsicHeight() * scale, getHeight());
        displayMatrix.setScale(scale, scale);
        displayMatrix.postTranslate(transX, transY);
        setImageMatrix(displayMatrix);
    }

    private static float clamp(float trans, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2;
        }
        return Math.max(viewSize - imageSize, Math.min(0, trans));
    }
}
