package com.ixletra.xyimaging.xyscan;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixletra.xyimaging.xyscan.imageview.ImageViewTouch;
import com.ixletra.xyimaging.xyscan.imageview.ImageViewTouchBase;

/**
 * Shows one saved image, zoomable. Its full path comes in the "path" extra.
 */
public class SingleMediaActivity extends AppCompatActivity {

    /**
     * The screen last opened, so that MainActivity can finish it.
     */
    public static Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_media);
        context = this;

        ImageViewTouch image = (ImageViewTouch) findViewById(R.id.single_media_image);
        image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
        image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
    }
}
