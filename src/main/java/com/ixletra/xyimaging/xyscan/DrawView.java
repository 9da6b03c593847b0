/*
 * Draws a four-cornered outline on top of an image, with a draggable ball at each corner, and lets
 * touches move one corner at a time. SetCorners must run before the view is first drawn, because
 * onDraw reads the corner points and ball list. SetRegion then sets the rectangle that clamps
 * touches and rebuilds the balls at the current corners. onTouchEventMoveCorners picks the ball
 * nearest a touch, checks that the dragged corner stays on its own side of the opposite diagonal,
 * and updates the corner and ball before redrawing. Getters hand out copies of the corners and
 * zoom region.
 */
package com.ixletra.xyimaging.xyscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawView extends View {
    Paint paintforLines;
    /**
     * A touch within this many ball widths of a ball's centre can pick that ball; with a 40 px
     * ball that is 120 px.
     */
    private static int relaxationMultiplier = 3;
    /**
     * point1..point4 keep the values last given to SetCorners; zoomPoint1..zoomPoint4 are the live
     * corners that are drawn, dragged and returned by GetCorners.
     */
    PointF point1, point2, point3, point4;
    PointF zoomPoint1, zoomPoint2, zoomPoint3, zoomPoint4;
    Canvas canvas;
    /**
     * Index of the corner being dragged, or -1 when no touch has picked one.
     */
    private int balID = 0;
    public ArrayList<ColorBall> colorballs;
    RectF zoomRect;
    Point startMovePoint;
    float zoomX;
    float zoomY;
    /**
     * Region bounds that every touch is clamped to; GetMargin reports them as left, top, width,
     * height.
     */
    int left, top, right, bottom;
    /**
     * Set to true by a touch that picks or drags a corner; nothing in this class sets it back to
     * false.
     */
    public boolean cornerChanged = false;

    public DrawView(Context context) {
        super(context);
        init(context);
    }

    public DrawView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public DrawView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init(context);
    }

    /* Note: Parameter points are based on view coordinate system */
    public void SetCorners(PointF point1, PointF point2, PointF point3, PointF point4) {
        this.point1 = new PointF(point1.x, point1.y);
        this.point2 = new PointF(point2.x, point2.y);
        this.point3 = new PointF(point3.x, point3.y);
        this.point4 = new PointF(point4.x, point4.y);
        zoomPoint1 = new PointF(point1.x, point1.y);
        zoomPoint2 = new PointF(point2.x, point2.y);
        zoomPoint3 = new PointF(point3.x, point3.y);
        zoomPoint4 = new PointF(point4.x, point4.y);

        colorballs = new ArrayList<ColorBall>();
        colorballs.add(0, new ColorBall(getContext(), R.mipmap.gray_circle, zoomPoint1, 0));
        colorballs.add(1, new ColorBall(getContext(), R.mipmap.gray_circle, zoomPoint2, 1));
        colorballs.add(2, new ColorBall(getContext(), R.mipmap.gray_circle, zoomPoint3, 2));
        colorballs.add(3, new ColorBall(getContext(), R.mipmap.gray_circle, zoomPoint4, 3));
    }

    public void SetZoomFactor(float zoomX, float zoomY) {
        this.zoomX = zoomX;
        this.zoomY = zoomY;
    }

    public void SetZoomRegion(RectF zRect) {
        zoomRect = new RectF(zRect);
    }

    public void GetZoomRegion(RectF rect) {
        // Copies into the caller's rectangle instead of returning the field, so callers cannot
        // change the stored region.
        rect.set(zoomRect);
    }

    public float[] GetZoomFactor() {
        return new float[]{zoomX, zoomY};
    }

    public void GetCorners(PointF[] pointArray) {
        // Fills the caller's array with new points, so at least four slots are needed and changes
        // to them do not reach the view.
        pointArray[0] = new PointF(zoomPoint1.x, zoomPoint1.y);
        pointArray[1] = new PointF(zoomPoint2.x, zoomPoint2.y);
        pointArray[2] = new PointF(zoomPoint3.x, zoomPoint3.y);
        pointArray[3] = new PointF(zoomPoint4.x, zoomPoint4.y);
    }

    /* Fills the array with left, top, width and height of the region */
    public void GetMargin(int[] intArray) {
        intArray[0] = left;
        intArray[1] = top;
        // Bounds are inclusive: left 10 and right 109 give a width of 100.
        intArray[2] = right - left + 1;
        intArray[3] = bottom - top + 1;
    }

    public void SetRegion(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;

        // Rebuilds the balls at the current zoom points, which means SetCorners must have set them
        // before this call.
        colorballs = new ArrayList<ColorBall>();
        colorballs.add(0, new ColorBall(getContext(), R.mipmap.gray_circle, zoomPoint1, 0));
        colorballs.add(1, new ColorBall(getContext(), R.mipmap.gray_circle, zoomPoint2, 1));
        colorballs.add(2, new ColorBall(getContext(), R.mipmap.gray_circle, zoomPoint3, 2));
        colorballs.add(3, new ColorBall(getContext(), R.mipmap.gray_circle, zoomPoint4, 3));
    }


    private void init(Context context) {
        paintforLines = new Paint();
        paintforLines.setColor(Color.BLUE);
        paintforLines.setStyle(Paint.Style.FILL);
        paintforLines.setStrokeWidth(6);
        canvas = new Canvas();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Outline runs 1-2-3-4 and back to 1; each ball bitmap is shifted by half its size so it
        // is centred on its x,y.
        super.onDraw(canvas);
        canvas.drawLine(zoomPoint1.x, zoomPoint1.y, zoomPoint2.x, zoomPoint2.y, paintforLines);
        canvas.drawLine(zoomPoint2.x, zoomPoint2.y, zoomPoint3.x, zoomPoint3.y, paintforLines);
        canvas.drawLine(zoomPoint3.x, zoomPoint3.y, zoomPoint4.x, zoomPoint4.y, paintforLines);
        canvas.drawLine(zoomPoint4.x, zoomPoint4.y, zoomPoint1.x, zoomPoint1.y, paintforLines);

        for (ColorBall ball : colorballs) {
            canvas.drawBitmap(ball.getBitmap(), ball.getX() - ball.getWidthOfBall() / 2, ball.getY() - ball.getHeightOfBall() / 2, new Paint());
        }
    }

    /* Note: Parameter points are based on view coordinate system */
    public void ReDraw(PointF point1, PointF point2, PointF point3, PointF point4) {
        // Balls and corners are moved together so the outline and the balls agree; the corners are
        // copied, not kept as the caller's objects.
        colorballs.get(0).setX(point1.x);
        colorballs.get(0).setY(point1.y);
        colorballs.get(1).setX(point2.x);
        colorballs.get(1).setY(point2.y);
        colorballs.get(2).setX(point3.x);
        colorballs.get(2).setY(point3.y);
        colorballs.get(3).setX(point4.x);
        colorballs.get(3).setY(point4.y);
        zoomPoint1 = new PointF(point1.x, point1.y);
        zoomPoint2 = new PointF(point2.x, point2.y);
        zoomPoint3 = new PointF(point3.x, point3.y);
        zoomPoint4 = new PointF(point4.x, point4.y);
        invalidate();
    }

    private void updatePointsAndRegionWithZoom(float zoomPercent) {
        if (zoomPercent != 1.0f) {
            colorballs.get(0).setX(zoomPoint1.x);
            colorballs.get(0).setY(zoomPoint1.y);
            colorballs.get(1).setX(zoomPoint2.x);
            colorballs.get(1).setY(zoomPoint2.y);
            colorballs.get(2).setX(zoomPoint3.x);
            colorballs.get(2).setY(zoomPoint3.y);
            colorballs.get(3).setX(zoomPoint4.x);
            colorballs.get(3).setY(zoomPoint4.y);
        }
    }

    public boolean onTouchEventMoveCorners(MotionEvent event) {
        int X, Y;
        int eventaction = event.getAction();
        X = (int) event.getX();
        Y = (int) event.getY();

        // Touches outside the region are pulled to its edge, so a corner can never be dragged past
        // left, top, right or bottom.
        if (X < left) {
            X = left;
        }
        if (X > right) {
            X = right;
        }
        if (Y < top) {
            Y = top;
        }
        if (Y > bottom) {
            Y = bottom;
        }

        switch (eventaction) {
            case MotionEvent.ACTION_DOWN:
                balID = -1;
                startMovePoint = new Point(X, Y);
                // A placeholder so MinDistball is never null; it is only used when some ball
                // passed the test below, which also lowers MinDistance.
                ColorBall MinDistball = new ColorBall(getContext(), R.mipmap.gray_circle, point1, 0);
                double MinDistance = 9999999.9;
                double ballWidth = 0;
                for (ColorBall ball : colorballs) {
                    ballWidth = ball.getWidthOfBall();
                    // onDraw centres the ball on its x,y, so that is its centre.
                    int centerX = (int) ball.getX();
                    int centerY = (int) ball.getY();
                    double radCircle = Math.sqrt(((centerX - X) * (centerX - X)) + (centerY - Y) * (centerY - Y));
                    // Keeps the nearest ball within 3 widths; of two balls at 50 and 80 px with
                    // width 40, the one at 50 px wins.
                    if ((radCircle < relaxationMultiplier * ballWidth) && (MinDistance > radCircle)) {
                        MinDistance = radCircle;
                        MinDistball = ball;
                    }
                }
                // ballWidth here is the width of the last ball in the loop, and all four use the
                // same mipmap.
                if (MinDistance < relaxationMultiplier * ballWidth) {
                    ColorBall ball = MinDistball;
                    int centerX = (int) ball.getX();
                    int centerY = (int) ball.getY();
                    double radCircle = Math.sqrt(((centerX - X) * (centerX - X)) + (centerY - Y) * (centerY - Y));
                    // A second, tighter reach of 2 ball widths, measured from the ball's centre.
                    if (radCircle < ball.getWidthOfBall() * 2) {
                        // The pick only holds if the corner would stay on its side of the opposite
                        // diagonal; otherwise balID goes back to -1.
                        balID = ball.getID();

                        boolean bvalid = false;
                        if (balID == 0 || balID == 2) {
                            // Corners 0 and 2 are tested against the line through corners 2 and 4
                            // (zoomPoint2 and zoomPoint4), written as y = m x + c.
                            float m = (zoomPoint4.y - zoomPoint2.y) / (zoomPoint4.x - zoomPoint2.x);
                            float c = zoomPoint2.y - zoomPoint2.x * m;
                            // intersectX is where that diagonal crosses the touch height: x = (Y -
                            // c) / m. With zoomPoint2 (300,100) and zoomPoint4 (100,300), m = -1
                            // and c = 400, so at Y = 200 intersectX = 200; a 40 px ball 0 at X =
                            // 120 is valid since 200 > 160.
                            float intersectX = Y / m - c / m;

                            if (balID == 0) {
                                // Corner 0 must be left of the diagonal by more than a ball width;
                                // corner 2, in the else branch, must be right of it by the same
                                // margin.
                                if (intersectX > X + ball.getWidthOfBall()) {
                                    bvalid = true;
                                }
                            } else {
                                if (intersectX < X - ball.getWidthOfBall()) {
                                    bvalid = true;
                                }
                            }
                        } else {
                            // Corners 1 and 3 use the other diagonal, through zoomPoint1 and
                            // zoomPoint3; corner 3 must be left of it, corner 1 right of it, each
                            // by more than a ball width.
                            float m = (zoomPoint1.y - zoomPoint3.y) / (zoomPoint1.x - zoomPoint3.x);
                            float c = zoomPoint1.y - zoomPoint1.x * m;
                            float intersectX = Y / m - c / m;

                            if (balID == 3) {
                                if (intersectX > X + ball.getWidthOfBall()) {
                                    bvalid = true;
                                }
                            } else {
                                if (intersectX < X - ball.getWidthOfBall()) {
                                    bvalid = true;
                                }
                            }
                        }

                        if (!bvalid) {
                            balID = -1;
                        } else if (balID == 0) {
                            // On ACTION_DOWN only the corner point jumps to the touch; the ball's
                            // own x,y are updated on ACTION_MOVE.
                            zoomPoint1 = new PointF(X, Y);
                        } else if (balID == 1) {
                            zoomPoint2 = new PointF(X, Y);
                        } else if (balID == 2) {
                            zoomPoint3 = new PointF(X, Y);
                        } else {
                            zoomPoint4 = new PointF(X, Y);
                        }

                        if (bvalid) {
                            invalidate();
                        } else {
                            balID = -1;
                        }
                    } else {
                        // A touch within 3 widths but not within 2 selects nothing and only
                        // redraws.
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves go on only while a corner is picked; the same side-of-diagonal test runs
                // on every move, so a move that would cross it is dropped and the corner stays
                // where it was.
                if (balID > -1) {
                    boolean bvalid = false;
                    if (balID == 0 || balID == 2) {
                        float m = (zoomPoint4.y - zoomPoint2.y) / (zoomPoint4.x - zoomPoint2.x);
                        float c = zoomPoint2.y - zoomPoint2.x * m;
                        float intersectX = Y / m - c / m;
                        if (balID == 0) {
                            if (intersectX > X + colorballs.get(balID).getWidthOfBall()) {
                                bvalid = true;
                            }
                        } else {
                            if (intersectX < X - colorballs.get(balID).getWidthOfBall()) {
                                bvalid = true;
                            }
                        }
                    } else {
                        float m = (zoomPoint1.y - zoomPoint3.y) / (zoomPoint1.x - zoomPoint3.x);
                        float c = zoomPoint1.y - zoomPoint1.x * m;
                        float intersectX = Y / m - c / m;
                        if (balID == 3) {
                            if (intersectX > X + colorballs.get(balID).getWidthOfBall()) {
                                bvalid = true;
                            }
                        } else {
                            if (intersectX < X - colorballs.get(balID).getWidthOfBall()) {
                                bvalid = true;
                            }
                        }
                    }
                    if (bvalid) {
                        if (balID == 0) {
                            zoomPoint1 = new PointF(X, Y);
                        } else if (balID == 1) {
                            zoomPoint2 = new PointF(X, Y);
                        } else if (balID == 2) {
                            zoomPoint3 = new PointF(X, Y);
                        } else {
                            zoomPoint4 = new PointF(X, Y);
                        }
                        // Ball and corner get the same clamped position, keeping drawn lines and
                        // ball in step.
                        colorballs.get(balID).setX(X);
                        colorballs.get(balID).setY(Y);
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // Redraws after every event; the result is true only while a corner is picked, which tells
        // the caller the touch was used here.
        invalidate();
        if (balID > -1) {
            cornerChanged = true;
        }
        return balID > -1;
    }
}
