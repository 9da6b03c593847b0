package com.ixletra.xyimaging.xyscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

/**
 * One draggable corner handle of DrawView: its picture, position in view pixels and ID.
 */
public class ColorBall {
    private final Bitmap bitmap;
    private final PointF point;
    private final int id;

    public ColorBall(Context context, int drawableId, PointF point, int id) {
        bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        // A copy, so moving the ball does not move the caller's point and vice versa.
        this.point = new PointF(point.x, point.y);
        this.id = id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getX() {
        return point.x;
    }

    public float getY() {
        return point.y;
    }

    public void setX(float x) {
        point.x = x;
    }

    public void setY(float y) {
        point.y = y;
    }

    public int getWidthOfBall() {
        return bitmap.getWidth();
    }

    public int getHeightOfBall() {
        return bitmap.getHeight();
    }

    public int getID() {
        return id;
    }
}
