// Replacement for the colour picker library's LineColorPicker (the library is not served): a row
// of equal colour swatches, one of them selected. Its attributes are not declared in resources,
// so it is set up from code.
package uz.shift.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LineColorPicker extends View {
    private static final int VERTICAL = 1;

    private final boolean vertical;
    private int[] colors = new int[0];
    private int selected;
    private OnColorChangedListener listener;
    private final Paint paint = new Paint();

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
        // Equal swatches along the row; unselected ones leave a fifth of the breadth clear on each
        // side, the selected one takes the full breadth inside a white frame.
        int n = colors.length;
        float length = vertical ? getHeight() : getWidth(), across = vertical ? getWidth() : getHeight();
        float inset = across / 5, frame = Math.max(2, across / 20);
        for (int i = 0; i < n; i++) {
            float start = i * length / n, end = (i + 1) * length / n;
            float a = 0, b = across;
            if (i == selected) {
                paint.setColor(Color.WHITE);
                drawSwatch(canvas, start, end, a, b);
                start += frame; end -= frame; a += frame; b -= frame;
            } else {
                a += inset; b -= inset;
            }
            paint.setColor(colors[i]);
            drawSwatch(canvas, start, end, a, b);
        }
    }

    private void drawSwatch(Canvas canvas, float start, float end, float a, float b) {
        if (vertical) canvas.drawRect(a, start, b, end, paint);
        else canvas.drawRect(start, a, end, b, paint);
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

    private void changed(int oldColor) {
        invalidate();
        if (listener != null && getColor() != oldColor) listener.onColorChanged(getColor());
    }
}
