// Replacement for the colour picker library's LineColorPicker (the library is not served): a row
// of equal colour swatches, one of them selected. Its attributes are not declared in resources,
// so it is set up from code.
package uz.shift.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LineColorPicker extends View {
    private static final int VERTICAL = 1;

    private final boolean vertical;
    private int[] colors = new int[0];
    private int selected;
    private OnColorChangedListener listener;
    private Bitmap swatches; // the drawn row, made again when it goes stale

    public LineColorPicker(Context context) {
        this(context, null);
    }

    public LineColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LineColorPicker);
        vertical = a.getInt(R.styleable.LineColorPicker_orientation, 0) == VERTICAL;
        selected = a.getInt(R.styleable.LineColorPicker_selectedColorIndex, 0);
        a.recycle();
    }

    /** Sets the swatches, in order; the selected position is kept when it is still in range. */
    public void setColors(int[] colors) {
        int old = getColor();
        this.colors = colors == null ? new int[0] : colors.clone();
        if (selected >= this.colors.length) selected = 0;
        changed(old);
    }

    public void setSelectedColorPosition(int position) {
        int old = getColor();
        selected = position;
        changed(old);
    }

    /** The selected colour, or 0 (transparent) when there are no colours or no valid selection. */
    public int getColor() {
        return selected >= 0 && selected < colors.length ? colors[selected] : 0;
    }

    public void setOnColorChangedListener(OnColorChangedListener l) {
        listener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (colors.length == 0 || w <= 0 || h <= 0) return;
        if (swatches == null || swatches.getWidth() != w || swatches.getHeight() != h)
            swatches = drawSwatches(w, h);
        canvas.drawBitmap(swatches, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int n = colors.length;
                int length = vertical ? getHeight() : getWidth();
                if (n == 0 || length <= 0) return true;
                float pos = vertical ? event.getY() : event.getX();
                int index = Math.min(n - 1, Math.max(0, (int) (pos * n / length)));
                if (index != selected) setSelectedColorPosition(index);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Paints the row pixel by pixel (so it shows alike on every canvas): equal swatches along the
     * row; unselected ones leave a fifth of the breadth clear on each side, the selected one takes
     * the full breadth inside a white frame.
     */
    private Bitmap drawSwatches(int w, int h) {
        int n = colors.length;
        int length = vertical ? h : w, across = vertical ? w : h;
        int inset = across / 5, frame = Math.max(2, across / 20);
        int[] pixels = new int[w * h];
        for (int along = 0; along < length; along++) {
            int i = along * n / length;
            // This swatch spans [start, end) along the row.
            int start = (i * length + n - 1) / n, end = ((i + 1) * length + n - 1) / n;
            boolean edge = along - start < frame || end - 1 - along < frame;
            for (int side = 0; side < across; side++) {
                int c;
                if (i == selected)
                    c = edge || side < frame || side >= across - frame ? Color.WHITE : colors[i];
                else
                    c = side < inset || side >= across - inset ? Color.TRANSPARENT : colors[i];
                pixels[vertical ? along * w + side : side * w + along] = c;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private void changed(int oldColor) {
        swatches = null;
        invalidate();
        if (listener != null && getColor() != oldColor) listener.onColorChanged(getColor());
    }
}
