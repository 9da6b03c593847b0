/*
 * A drawing layer that turns touch gestures into strokes. A down starts a stroke and adds it to
 * the list at once, moves and the up append points, and onDraw paints the list in order with one
 * shared Paint. Colour and width are copied into each stroke when it starts, so later setColor and
 * setWidth calls touch only new strokes. drawStrokes replays the same list through a matrix onto
 * another canvas and leaves the recorded paths in view coordinates.
 */
package com.ixletra.xyimaging.xyscan.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Records finger strokes in view coordinates, each with the colour and width (view pixels) that
 * were set when it started, and draws them.
 */
public class CustomPaintView extends View {
    private static class Stroke {
        final Path path = new Path();
        final int color;
        final float width;

        Stroke(int color, float width) {
            this.color = color;
            this.width = width;
        }
    }

    /**
     * Strokes in drawing order; later ones paint over earlier ones.
     */
    private final List<Stroke> mStrokes = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The stroke the finger is drawing; null between gestures and after a cancel, so moves that
     * follow add nothing.
     */
    private Stroke mCurrent;
    private int mColor = Color.RED;
    private float mWidth = 10;

    public CustomPaintView(Context context) {
        super(context);
        init();
    }

    public CustomPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomPaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Round caps give the zero-length segment of a tap a round dot of the stroke's width.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Colour of the strokes drawn from now on. */
    public void setColor(int color) {
        mColor = color;
    }

    /** Width in view pixels of the strokes drawn from now on. */
    public void setWidth(float width) {
        mWidth = width;
    }

    public void clear() {
        mStrokes.clear();
        mCurrent = null;
        invalidate();
    }

    public boolean isEmpty() {
        return mStrokes.isEmpty();
    }

    /**
     * Draws all strokes onto canvas with their points mapped through viewToTarget (e.g. view ->
     * bitmap pixels) and their widths scaled by the same matrix.
     */
    public void drawStrokes(Canvas canvas, Matrix viewToTarget) {
        // For a matrix that scales evenly by k this gives k; for example, width 10 with k = 2.5
        // becomes 25 bitmap pixels.
        float scale = viewToTarget.mapRadius(1f);
        for (Stroke s : mStrokes) {
            // Transforms a copy, so the view keeps drawing its own strokes in view coordinates.
            Path path = new Path(s.path);
            path.transform(viewToTarget);
            drawStroke(canvas, path, s.color, s.width * scale);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke s : mStrokes) {
            drawStroke(canvas, s.path, s.color, s.width);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCurrent = new Stroke(mColor, mWidth);
                mCurrent.path.moveTo(x, y);
                // A tap alone leaves a dot.
                mCurrent.path.lineTo(x, y);
                mStrokes.add(mCurrent);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mCurrent != null) {
                    // Points batched into this event since the last one are added first, in order,
                    // so quick strokes keep their shape.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        mCurrent.path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    mCurrent.path.lineTo(x, y);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mCurrent = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mCurrent = null;
                break;
            default:
                break;
        }
        invalidate();
        // Consuming the down is what makes the view get the rest of the gesture.
        return true;
    }

    private void drawStroke(Canvas canvas, Path path, int color, float width) {
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
        canvas.drawPath(path, mPaint);
    }
}
