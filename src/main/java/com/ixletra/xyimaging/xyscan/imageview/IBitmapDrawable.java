/*
 * Contract for objects that can hand back a Bitmap.
 */
package com.ixletra.xyimaging.xyscan.imageview;

import android.graphics.Bitmap;

public interface IBitmapDrawable
{
	Bitmap getBitmap();
}
