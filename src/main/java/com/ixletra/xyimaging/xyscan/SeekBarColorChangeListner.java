/*
 * Drives a combined brightness, contrast and saturation color filter on one ImageView from three
 * seek bars. Each bar updates only its own field, and the filter is rebuilt from all three current
 * values, so earlier adjustments persist. Fields start at 0, the value a bar gives at progress 50.
 */
package com.ixletra.xyimaging.xyscan;

import android.graphics.ColorFilter;
import android.widget.ImageView;
import android.widget.SeekBar;

public class SeekBarColorChangeListner implements SeekBar.OnSeekBarChangeListener {

    ImageView imView;
    int brightness = 0;
    int contrast = 0;
    int saturation = 0;

    public SeekBarColorChangeListner( ImageView imageView) {
        imView = imageView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        // Each value maps progress 0..100 to about -127..127: progress 0 gives (-50 × 255) / 100 =
        // -127.5, truncated to -127; progress 50 gives 0; progress 100 gives 127.
        switch (seekBar.getId()) {

            case R.id.seekBar1:
                brightness = (int) (((progress - 50) * 255f) / 100f);//progress around the midpoint 50, scaled by 255/100
                ColorFilter filter = ColorFilterGenerator.adjustAllFilter(brightness, contrast, saturation);
                   imView.setColorFilter(filter);
                break;

            case R.id.seekBar2:

                contrast = (int) (((progress - 50) * 255f) / 100f);
                filter = ColorFilterGenerator.adjustAllFilter(brightness,contrast,saturation);
                imView.setColorFilter(filter);
                break;

            case R.id.seekBar3:

                saturation = (int) (((progress - 50) * 255f) / 100f);
                filter = ColorFilterGenerator.adjustAllFilter(brightness,contrast,saturation);
                imView.setColorFilter(filter);
                break;
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {


    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
