/*
 * Runs the paint tool inside the output screen. onCreateView takes the activity's CustomPaintView,
 * wires the colour row and width bar to it, clears it and makes it visible. Apply maps the strokes
 * from view pixels to bitmap pixels with viewToBitmap and draws them into a mutable copy handed to
 * changeMainBitmap. Apply and Cancel both end in leave, which clears and hides the layer and
 * returns through backToMain.
 */
package com.ixletra.xyimaging.xyscan.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.ixletra.xyimaging.xyscan.R;

import uz.shift.colorpicker.LineColorPicker;
import uz.shift.colorpicker.OnColorChangedListener;

/**
 * Paint tool: the user draws on the CustomPaintView lying over the page, and Apply writes the
 * strokes into a copy of the page at the place where they show.
 */
public class PaintFragment extends BaseEditFragment {
    /** Stroke width in dp at start; the SeekBar chooses 1 + progress dp. */
    private static final int DEFAULT_WIDTH_DP = 6;

    private CustomPaintView mPaintView;

    public PaintFragment() {
        // Required empty public constructor
    }

    public static PaintFragment newInstance() {
        return new PaintFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_paint, container, false);
        LineColorPicker colorPicker = (LineColorPicker) v.findViewById(R.id.paint_color_picker);
        SeekBar widthBar = (SeekBar) v.findViewById(R.id.paint_width);
        // The layer is the activity's, not part of this fragment's view.
        mPaintView = activity.mPaintView;

        colorPicker.setColors(COLORS);
        colorPicker.setSelectedColorPosition(0);
        colorPicker.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int c) {
                mPaintView.setColor(c);
            }
        });
        // Set before the listener is attached, so the start width reaches the layer below through
        // getProgress.
        widthBar.setProgress(DEFAULT_WIDTH_DP - 1);
        widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress p gives 1 + p dp; for example, progress 5 on a density-2 screen gives
                // 12 view pixels.
                mPaintView.setWidth(dpToPx(1 + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        v.findViewById(R.id.paint_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyPaint();
            }
        });
        v.findViewById(R.id.paint_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leave();
            }
        });

        mPaintView.clear();
        mPaintView.setColor(colorPicker.getColor());
        mPaintView.setWidth(dpToPx(1 + widthBar.getProgress()));
        mPaintView.setVisibility(View.VISIBLE);
        return v;
    }

    /** Draws the strokes into a copy of the displayed page where they show on screen. */
    private void applyPaint() {
        Matrix toBitmap = viewToBitmap();
        // Nothing is drawn when there are no strokes or the page view's matrix has no inverse; the
        // tool is left either way.
        if (!mPaintView.isEmpty() && toBitmap != null) {
            // Canvas needs a mutable bitmap, so the strokes go into an ARGB_8888 copy rather than
            // the displayed image, and drawStrokes scales their widths with the matrix.
            Bitmap copy = activity.getDisplayedImage().copy(Bitmap.Config.ARGB_8888, true);
            mPaintView.drawStrokes(new Canvas(copy), toBitmap);
            activity.changeMainBitmap(copy);
        }
        leave();
    }

    private void leave() {
        mPaintView.clear();
        mPaintView.setVisibility(View.GONE);
        backToMain();
    }

    private float dpToPx(int dp) {
        // density is pixels per dp, so 1 dp is 1 pixel at density 1.
        return dp * getResources().getDisplayMetrics().density;
    }
}
