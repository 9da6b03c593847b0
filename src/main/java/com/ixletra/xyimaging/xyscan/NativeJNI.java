/*
 * Declares image-processing calls implemented in the native library "native-lib", which the static
 * block loads when the class is first initialized; each method is a native entry point working on
 * Android Bitmaps.
 */
package com.ixletra.xyimaging.xyscan;

import android.graphics.Bitmap;

//image processing library
public class NativeJNI {

    static {
        System.loadLibrary("native-lib");
    }

    public native String stringFromJNI();
    public native Bitmap NoiseRemoveEnhanceText(Bitmap bitmapT, int pixFormat);
    public native Bitmap WhitenBackground(Bitmap bitmaptemp);
    public native int GetCorners(Bitmap bitmap, int[] cornerX, int[] cornerY);
    public native Bitmap CorrectPerspectiveDistortion(Bitmap bitmap, int[] x, int[] y);
    public native Bitmap GrayConversion(Bitmap bitmapT);
    public native Bitmap BWConversion(Bitmap bitmapT);

}
