package com.ixletra.xyimaging.xyscan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixletra.xyimaging.xyscan.AppConstants;
import com.ixletra.xyimaging.xyscan.R;

/**
 * Strip that offers the Text and Paint tools of "Add Text/Paint", with Close going back to the
 * tool strip.
 */
public class TwoItemFragment extends BaseEditFragment {
    private static final String ARG_MODE = "mode";

    /** Root view; OutputImageView makes it visible again when the strip is shown. */
    public View view;

    public TwoItemFragment() {
        // Required empty public constructor
    }

    /** mode is the mode set while the strip is shown (OutputImageView passes MODE_WRITE). */
    public static TwoItemFragment newInstance(int mode) {
        TwoItemFragment fragment = new TwoItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_two_item, container, false);
        view.findViewById(R.id.two_item_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTool(AppConstants.MODE_TEXT, 0, "Add Text");
            }
        });
        view.findViewById(R.id.two_item_paint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTool(AppConstants.MODE_PAINT, 1, "Paint");
            }
        });
        view.findViewById(R.id.two_item_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToMain();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.changeMode(getArguments().getInt(ARG_MODE, AppConstants.MODE_WRITE));
    }

    private void showTool(int mode, int index, String title) {
        activity.changeMode(mode);
        activity.changeBottomFragment(index);
        activity.getSupportActionBar().setTitle(title);
    }
}
