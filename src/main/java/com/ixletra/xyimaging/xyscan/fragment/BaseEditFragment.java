package com.ixletra.xyimaging.xyscan.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ixletra.xyimaging.xyscan.AppConstants;
import com.ixletra.xyimaging.xyscan.OutputImageView;
import com.ixletra.xyimaging.xyscan.R;

/**
 * Common part of the text and paint tools and of the strip that offers them, which sit in the
 * output screen's controls_container in place of the tool strip.
 */
public abstract class BaseEditFragment extends Fragment {
    /** Colours offered by the tools' colour rows; the first one is selected at start. */
    protected static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.GREEN,
            Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};

    protected OutputImageView activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (OutputImageView) getActivity();
    }

    /** Maps view pixels of the page view to pixels of the displayed bitmap, or null if it cannot. */
    protected Matrix viewToBitmap() {
        Matrix inverse = new Matrix();
        return activity.view.getImageMatrix().invert(inverse) ? inverse : null;
    }

    /** Leaves the tool: the tool strip comes back and the mode returns to MODE_WRITE. */
    public void backToMain() {
        activity.changeMode(AppConstants.MODE_WRITE);
        activity.removeFragment(this);
        activity.findViewById(R.id.imagingScrollOption).setVisibility(View.VISIBLE);
        activity.getSupportActionBar().setTitle("Home");
    }
}
