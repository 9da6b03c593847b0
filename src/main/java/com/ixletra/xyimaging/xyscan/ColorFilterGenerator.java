package com.ixletra.xyimaging.xyscan;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds the brightness/contrast/saturation filter of the color correction sliders.
 */
public class ColorFilterGenerator {
    // Luminance weights of red, green and blue used by the saturation matrix.
    private static final float LUM_R = 0.213f;
    private static final float LUM_G = 0.715f;
    private static final float LUM_B = 0.072f;

    /**
     * Each value runs from -127 to 127 and 0 leaves the image unchanged, so 0,0,0 gives the
     * identity matrix. Brightness adds that many levels to R, G and B; contrast scales around mid
     * grey 128 by 1 + contrast/127 (0 flat grey .. 2); saturation mixes towards the luminance by
     * 1 + saturation/127 (0 grey .. 2). Saturation is applied first, then contrast, then
     * brightness.
     */
    public static ColorFilter adjustAllFilter(int brightness, int contrast, int saturation) {
        float s = 1f + saturation / 127f;
        float sr = LUM_R * (1 - s);
        float sg = LUM_G * (1 - s);
        float sb = LUM_B * (1 - s);
        ColorMatrix cm = new ColorMatrix(new float[]{
                sr + s, sg, sb, 0, 0,
                sr, sg + s, sb, 0, 0,
                sr, sg, sb + s, 0, 0,
                0, 0, 0, 1, 0});

        float c = 1f + contrast / 127f;
        float t = 128f * (1 - c);
        cm.postConcat(new ColorMatrix(new float[]{
                c, 0, 0, 0, t,
                0, c, 0, 0, t,
                0, 0, c, 0, t,
                0, 0, 0, 1, 0}));

        float b = brightness;
        cm.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, b,
                0, 1, 0, 0, b,
                0, 0, 1, 0, b,
                0, 0, 0, 1, 0}));
        return new ColorMatrixColorFilter(cm);
    }
}
