/*
 * A vertical layout of a quality label over a SeekBar. Moving the bar stores its progress in
 * picture_size_index and rewrites the label. The field starts at
 * AppConstants.QUALITY_FACTOR_INDEX, and the bar has one step for each 10 between
 * MIN_QUALITY_FACTOR and MAX_QUALITY_FACTOR.
 */
package com.ixletra.xyimaging.xyscan;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The quality chooser of the save settings: index i stands for quality (i + 1) * 10, from
 * MIN_QUALITY_FACTOR to MAX_QUALITY_FACTOR.
 */
public class PopupView extends LinearLayout {

    public int picture_size_index = AppConstants.QUALITY_FACTOR_INDEX;

    public PopupView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        final TextView label = new TextView(context);
        label.setText("Quality: " + (picture_size_index + 1) * 10);
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax((AppConstants.MAX_QUALITY_FACTOR - AppConstants.MIN_QUALITY_FACTOR) / 10);
        // The start value is set before the listener is attached, so the label text built above is
        // what shows it; later, progress 4 shows "Quality: 50".
        seekBar.setProgress(picture_size_index);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                picture_size_index = progress;
                label.setText("Quality: " + (picture_size_index + 1) * 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(label);
        addView(seekBar);
    }
}
