package com.ixletra.xyimaging.xyscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A layer over the page that shows one piece of text, which the user drags with a finger.
 * The text is centred on (centerX, centerY) in view coordinates.
 */
public class TextStickerView extends View {
    private static final float TEXT_SIZE_SP = 24;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText = "";
    private float mCenterX, mCenterY;
    // False until the text has a place of its own; until then it sits in the middle of the view.
    private boolean mPlaced = false;
    private float mLastX, mLastY;

    public TextStickerView(Context context) {
        super(context);
        init();
    }

    public TextStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    public String getText() {
        return mText;
    }

    public void setPaintColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /** Removes the text and puts the next text back in the middle of the view. */
    public void clearTextContent() {
        mText = "";
        mPlaced = false;
        invalidate();
    }

    /** Bounds of the text block in view coordinates (empty when there is no text). */
    public RectF getTextRect() {
        placeIfNeeded();
        return textRect(mCenterX, mCenterY, mPaint);
    }

    /**
     * Draws the text onto canvas as it shows on this view, with every point mapped through
     * viewToTarget (e.g. view -> bitmap pixels) and the text size scaled by the same matrix.
     */
    public void drawText(Canvas canvas, Matrix viewToTarget) {
        placeIfNeeded();
        float[] pt = {mCenterX, mCenterY};
        viewToTarget.mapPoints(pt);
        Paint paint = new Paint(mPaint);
        paint.setTextSize(mPaint.getTextSize() * viewToTarget.mapRadius(1f));
        drawBlock(canvas, pt[0], pt[1], paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        placeIfNeeded();
        drawBlock(canvas, mCenterX, mCenterY, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mText.length() == 0) {
            return false;
        }
        placeIfNeeded();
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Grabbing the text drags it from where it is; a touch elsewhere brings it there.
                if (!getTextRect().contains(x, y)) {
                    mCenterX = x;
                    mCenterY = y;
                    invalidate();
                }
                mLastX = x;
                mLastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                mCenterX += x - mLastX;
                mCenterY += y - mLastY;
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void placeIfNeeded() {
        if (!mPlaced && getWidth() > 0) {
            mCenterX = getWidth() / 2f;
            mCenterY = getHeight() / 2f;
            mPlaced = true;
        }
    }

    private RectF textRect(float cx, float cy, Paint paint) {
        float halfWidth = paint.measureText(mText) / 2;
        Paint.FontMetrics fm = paint.getFontMetrics();
        float halfHeight = mText.length() == 0 ? 0 : (fm.descent - fm.ascent) / 2;
        return new RectF(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight);
    }

    private void drawBlock(Canvas canvas, float cx, float cy, Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The baseline that centres the line's ascent-to-descent box on cy.
        canvas.drawText(mText, cx, cy - (fm.ascent + fm.descent) / 2, paint);
    }
}
