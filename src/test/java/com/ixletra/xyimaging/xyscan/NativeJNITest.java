package com.ixletra.xyimaging.xyscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeJNITest {
    private final NativeJNI nativejni = new NativeJNI();

    // Page detection gives no corners for a photo without a page; the corrected page has the
    // page's size and leaves its input as it was.
    @Test
    public void cornersAndPerspective() {
        Bitmap uniform = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        uniform.eraseColor(Color.rgb(120, 130, 120));
        int[] x = {-1, -1, -1, -1};
        int[] y = {-1, -1, -1, -1};
        assertNotEquals(1, nativejni.GetCorners(uniform, x, y));

        Bitmap photo = TestImages.documentPhoto();
        int before = photo.getPixel(500, 640);
        Bitmap page = nativejni.CorrectPerspectiveDistortion(photo, TestImages.PAGE_X, TestImages.PAGE_Y);
        // Longer of top/bottom edges and of left/right edges.
        assertEquals(762, page.getWidth(), 2);
        assertEquals(1041, page.getHeight(), 2);
        assertEquals(before, photo.getPixel(500, 640));
        assertTrue(Color.red(page.getPixel(20, 20)) > 200);
    }

    // Each filter's rule on small known bitmaps; each returns a new bitmap.
    @Test
    public void filters() {
        Bitmap red = Bitmap.createBitmap(new int[]{Color.RED, Color.RED, Color.RED, Color.RED}, 2, 2, Bitmap.Config.ARGB_8888);
        Bitmap gray = nativejni.GrayConversion(red);
        assertEquals(Color.rgb(76, 76, 76), gray.getPixel(1, 1));
        assertEquals(Color.RED, red.getPixel(1, 1));

        // A page lit from bright (left) to dim (right), with a dark stroke across it.
        int w = 200, h = 100;
        int[] lit = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int paper = 230 - i * 130 / w;
                int v = (j >= 48 && j < 52) ? paper / 4 : paper;
                lit[j * w + i] = Color.rgb(v, v, v - 10);
            }
        }
        lit[20 * w + 150] = Color.rgb(200, 30, 30);
        Bitmap photo = Bitmap.createBitmap(lit, w, h, Bitmap.Config.ARGB_8888);
        Bitmap bw = nativejni.BWConversion(photo);
        for (int i = 5; i < w - 5; i++) {
            assertEquals(Color.BLACK, bw.getPixel(i, 50));
            assertEquals(Color.WHITE, bw.getPixel(i, 80));
        }

        // The dim paper turns white, the stroke stays dark, a red mark stays red.
        Bitmap white = nativejni.WhitenBackground(photo);
        assertTrue(Color.red(white.getPixel(180, 80)) >= 245);
        assertTrue(Color.red(white.getPixel(180, 50)) < 100);
        int mark = white.getPixel(150, 20);
        assertTrue(Color.red(mark) > 2 * Color.green(mark));

        // An isolated speck goes, a 3 px stroke stays, in black and white and in colour.
        for (int format : new int[]{AppConstants.PIX_FMT_BW, AppConstants.PIX_FMT_RGBA32}) {
            Bitmap specks = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            specks.eraseColor(Color.WHITE);
            specks.setPixel(10, 10, Color.BLACK);
            for (int i = 0; i < 40; i++) {
                for (int j = 25; j < 28; j++) {
                    specks.setPixel(i, j, Color.BLACK);
                }
            }
            Bitmap clean = nativejni.NoiseRemoveEnhanceText(specks, format);
            assertEquals(Color.WHITE, clean.getPixel(10, 10));
            assertEquals(Color.BLACK, clean.getPixel(20, 26));
            assertEquals(Color.BLACK, specks.getPixel(10, 10));
        }
    }
}
