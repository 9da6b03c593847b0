/*
 * Runs the text tool inside the output screen. onCreateView wires the colour row and the text
 * field to the TextStickerView in the activity's layout, then clears that view and makes it
 * visible. Apply maps the sticker from page-view pixels to bitmap pixels with viewToBitmap and
 * draws it into a mutable copy handed to changeMainBitmap. Both Apply and Cancel end in leave,
 * which hides the sticker and the keyboard and returns through backToMain.
 */
package com.ixletra.xyimaging.xyscan.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ixletra.xyimaging.xyscan.R;
import com.ixletra.xyimaging.xyscan.TextStickerView;

import uz.shift.colorpicker.LineColorPicker;
import uz.shift.colorpicker.OnColorChangedListener;

/**
 * Text tool: the typed text shows on the page through the TextStickerView, where the user drags
 * it into place, and Apply writes it into a copy of the page at that place.
 */
public class AddTextFragment extends BaseEditFragment {
    private EditText mInput;
    private TextStickerView mSticker;

    public AddTextFragment() {
        // Required empty public constructor
    }

    public static AddTextFragment newInstance() {
        return new AddTextFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_text, container, false);
        mInput = (EditText) v.findViewById(R.id.add_text_input);
        LineColorPicker colorPicker = (LineColorPicker) v.findViewById(R.id.add_text_color_picker);
        // Looked up in the activity, not in this fragment's view, since the sticker lies over the
        // page.
        mSticker = (TextStickerView) activity.findViewById(R.id.textStickView);

        colorPicker.setColors(COLORS);
        colorPicker.setSelectedColorPosition(0);
        // Attached after the first colour is selected, so the sticker's start colour is set
        // separately below.
        colorPicker.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int c) {
                mSticker.setPaintColor(c);
            }
        });
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit sends the whole text, so the sticker shows what the field holds.
                mSticker.setText(s.toString());
            }
        });
        v.findViewById(R.id.add_text_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyText();
            }
        });
        v.findViewById(R.id.add_text_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leave();
            }
        });

        // Clearing also resets the place, so the text starts in the middle of the view.
        mSticker.clearTextContent();
        mSticker.setPaintColor(colorPicker.getColor());
        mSticker.setVisibility(View.VISIBLE);
        return v;
    }

    /** Draws the sticker's text into a copy of the displayed page where it shows on screen. */
    private void applyText() {
        Matrix toBitmap = viewToBitmap();
        // Nothing is drawn when the text is empty or the page view's matrix has no inverse; the
        // tool is left either way.
        if (mSticker.getText().length() > 0 && toBitmap != null) {
            // Canvas needs a mutable bitmap, so the text goes into an ARGB_8888 copy rather than
            // the displayed image. With an image matrix that shows the page at half size and no
            // offset, the inverse doubles, so text centred at view (100, 200) lands at (200, 400)
            // at twice its on-screen size.
            Bitmap copy = activity.getDisplayedImage().copy(Bitmap.Config.ARGB_8888, true);
            mSticker.drawText(new Canvas(copy), toBitmap);
            activity.changeMainBitmap(copy);
        }
        leave();
    }

    private void leave() {
        mSticker.clearTextContent();
        mSticker.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
        }
        backToMain();
    }
}
