package com.ixletra.xyimaging.xyscan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photos made for the tests: a light page with dark text lines, lying on a dark background.
 */
public class TestImages {

    /** Corners of the page in PAGE_W x PAGE_H photos: top-left, top-right, bottom-right, bottom-left. */
    public static final int[] PAGE_X = {120, 880, 840, 90};
    public static final int[] PAGE_Y = {80, 140, 1180, 1100};
    public static final int PAGE_W = 1000;
    public static final int PAGE_H = 1300;

    public static Bitmap documentPhoto() {
        Bitmap photo = Bitmap.createBitmap(PAGE_W, PAGE_H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(40, 70, 45));
        Path page = new Path();
        page.moveTo(PAGE_X[0], PAGE_Y[0]);
        for (int i = 1; i < 4; i++) {
            page.lineTo(PAGE_X[i], PAGE_Y[i]);
        }
        page.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 235, 225));
        canvas.drawPath(page, paint);
        paint.setColor(Color.rgb(20, 20, 20));
        for (int y = 300; y < 1000; y += 80) {
            canvas.drawRect(250, y, 700, y + 14, paint);
        }
        return photo;
    }

    /** Writes the bitmap as a JPEG file and returns its path. */
    public static String saveJpeg(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }
}
