package com.ixletra.xyimaging.xyscan;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Bitmap orientation helpers. Neither method recycles its input.
 * <p>
 * Right-angle turns and mirrors copy the pixels row by row instead of going through a Matrix:
 * the result is exact, needs memory for one row only, and works on hosts whose Bitmap ignores a
 * transform in createBitmap.
 */
public class AndroidImageProcessor {

    /**
     * Turns the bitmap upright for an ExifInterface.ORIENTATION_* value. NORMAL, UNDEFINED and
     * unknown values return the same bitmap; every other value returns a new one.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return turn(bitmap, false, 1);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return turn(bitmap, false, 2);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return turn(bitmap, false, 3);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return turn(bitmap, true, 0);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return turn(bitmap, true, 2);
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Mirror across the main diagonal: (x, y) -> (y, x).
                return turn(bitmap, true, 3);
            case ExifInterface.ORIENTATION_TRANSVERSE:
                // Mirror across the other diagonal.
                return turn(bitmap, true, 1);
            default:
                return bitmap;
        }
    }

    /**
     * Returns a new bitmap turned clockwise by the given angle in degrees (0 gives a copy).
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        if (degrees % 90 == 0) {
            return turn(bitmap, false, ((int) (degrees / 90) % 4 + 4) % 4);
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Mirrors left-right when mirror is set, then turns clockwise by quarterTurns (0..3) quarter
     * turns. Each source row becomes one row (even turns) or column (odd turns) of the result.
     */
    private static Bitmap turn(Bitmap src, boolean mirror, int quarterTurns) {
        int w = src.getWidth();
        int h = src.getHeight();
        boolean odd = quarterTurns % 2 == 1;
        Bitmap dst = Bitmap.createBitmap(odd ? h : w, odd ? w : h, src.getConfig());
        dst.setDensity(src.getDensity());
        int[] row = new int[w];
        int[] line = new int[w];
        for (int y = 0; y < h; y++) {
            src.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int mx = mirror ? w - 1 - x : x;
                // Source (mx, y) lands at 0: (mx, y), 1: (h-1-y, mx), 2: (w-1-mx, h-1-y),
                // 3: (y, w-1-mx); index along the destination line accordingly.
                line[quarterTurns >= 2 ? w - 1 - mx : mx] = row[x];
            }
            switch (quarterTurns) {
                case 0:
                    dst.setPixels(line, 0, w, 0, y, w, 1);
                    break;
                case 1:
                    dst.setPixels(line, 0, 1, h - 1 - y, 0, 1, w);
                    break;
                case 2:
                    dst.setPixels(line, 0, w, 0, h - 1 - y, w, 1);
                    break;
                default:
                    dst.setPixels(line, 0, 1, y, 0, 1, w);
                    break;
            }
        }
        return dst;
    }
}
