/*
 * Shows one scanned page after perspective correction and lets the user filter, rotate,
 * color-adjust, annotate, and save or share it. onCreate decodes the input file, applies its EXIF
 * rotation and corrects perspective from the corner arrays in the intent, keeping the result as
 * bitmapIn. Filters write bitmapOut, and getDisplayedImage picks whichever is current for display
 * and for every writer. The native filters run on a worker thread and hand the new page back to
 * the UI thread, which recycles the page it replaced. Saving a PDF appends the page to
 * previousPdfFile and can reopen the camera for the next page, counting pages in the static
 * pageno; declining more pages ends the document, and leaving the screen then resets the count.
 */
package com.ixletra.xyimaging.xyscan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ixletra.xyimaging.xyscan.fragment.AddTextFragment;
import com.ixletra.xyimaging.xyscan.fragment.BaseEditFragment;
import com.ixletra.xyimaging.xyscan.fragment.CustomPaintView;
import com.ixletra.xyimaging.xyscan.fragment.PaintFragment;
import com.ixletra.xyimaging.xyscan.fragment.SaveImageSettingsFragment;
import com.ixletra.xyimaging.xyscan.fragment.TwoItemFragment;
import com.ixletra.xyimaging.xyscan.imageview.ImageViewTouch;
import com.ixletra.xyimaging.xyscan.imageview.ImageViewTouchBase;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Implements OnClickListener itself, so every button wired in onCreate lands in onClick, which
 * dispatches on the view id.
 */
public class OutputImageView extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Zoomable view that shows getDisplayedImage(); each path that changes the page resets it to
     * fit the screen.
     */
    public ImageViewTouch view;
    /**
     * Spinner shown at the start of each button click and dismissed when the worker thread
     * finishes.
     */
    private ProgressDialog dialog;
    /**
     * bitmapIn is the perspective-corrected page and stays the source for most filters; bitmapOut
     * is the latest result, or null while the unmodified input is shown. Both are recycled when
     * the page is finished or the screen is left, so neither may be used after that.
     */
    Bitmap bitmapOut = null,bitmapIn = null;
    public CustomPaintView mPaintView;
    public TwoItemFragment writeFragment = null;
    public AddTextFragment addTextFragment;
    public PaintFragment paintFragment;
    public SaveImageSettingsFragment saveImageSetFragment = null;
    /**
     * The format of the page that noise clean reads: PIX_FMT_BW after B&W, PIX_FMT_GRAY8 after
     * gray, and PIX_FMT_RGBA32 after original, clean background and an applied text or paint.
     */
    public int pixFormat = AppConstants.PIX_FMT_RGBA32;
    /**
     * Path of the last file written by save or share; the File Name dialog renames this file.
     */
    public String finalfile = "";
    /**
     * Set when the user answers No to adding more pages; onBackPressed then resets the page count
     * and previousPdfFile.
     */
    public boolean pdfStop = false;
    public static int mode;
    /**
     * Static page counter that outlives this activity while the camera is reopened for further
     * pages. A value of 1 means the first page of a new document, the only case in which save and
     * share ask for a format.
     */
    public static int pageno;
    /**
     * Set when the first page is saved, and again when it is renamed. It is cleared when the user
     * declines more pages and leaves the screen.
     */
    public static String previousPdfFile;

    /**
     * True while the page-settings fragment is on screen. dispatchTouchEvent then closes it on an
     * outside tap, and back closes it instead of leaving.
     */
    private boolean saveImageFragmentSettingShown = false;

    Toolbar toolbar;
    /**
     * Width and height of the chosen page size in inches, both 0 when none is chosen; refreshed on
     * each menu selection.
     */
    private float[] pageSizeInInches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_output_image_view);
        toolbar = (Toolbar) findViewById(R.id.outout_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Home");
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        // MainActivity is finished through its static reference, so it is no longer on the back
        // stack below this screen.
        MainActivity.mainActivityObject.finish();

        // The color sliders and their OK/close buttons stay hidden until the color correction
        // button is pressed.
        LinearLayout seekbarlinlay = (LinearLayout) findViewById(R.id.seekbarlinlay);
        seekbarlinlay.setVisibility(View.GONE);
        LinearLayout okcloselinlay = (LinearLayout) findViewById(R.id.okcloselinlay);
        okcloselinlay.setVisibility(View.GONE);
        // The editing fragments are created once here and reused each time their panels are
        // opened.
        addTextFragment = AddTextFragment.newInstance();
        paintFragment = PaintFragment.newInstance();
        writeFragment = TwoItemFragment.newInstance(AppConstants.MODE_WRITE);
        saveImageSetFragment = new SaveImageSettingsFragment();
        //Load the input image data
        String inputFile = getIntent().getExtras().getString("InputFilePath");

        // A file whose EXIF data can't be read is treated as normal orientation rather than
        // failing.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(inputFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int orientation = exif != null
                ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                : ExifInterface.ORIENTATION_NORMAL;

        Bitmap selectedphoto = BitmapFactory.decodeFile(inputFile);
        // The corners are compared with and applied to this rotated bitmap, not the decoded one;
        // the test below reads them in the order top-left, top-right, bottom-right, bottom-left.
        Bitmap bitmapRotated = AndroidImageProcessor.rotateBitmap(selectedphoto,orientation);

        Bundle extras = getIntent().getExtras();
        int[] xArray = extras.getIntArray(AppConstants.bundleKeyX);
        int[] yArray = extras.getIntArray(AppConstants.bundleKeyY);

        // Corners covering the whole image need no perspective correction
        boolean bCornerStatus = true;

        // Example: for a 4000x3000 rotated bitmap, x = {0, 3999, 3999, 0} and y = {0, 0, 2999,
        // 2999} is the full frame, so correction is skipped and the rotated bitmap is used as it
        // is. Any other corner position runs the native correction.
        if(xArray[0] == 0 && xArray[1] == (bitmapRotated.getWidth() - 1) && xArray[2] == xArray[1] && xArray[3] == 0)
            if(yArray[0] == 0 && yArray[1] == 0 && yArray[2] == yArray[3] && yArray[3] == (bitmapRotated.getHeight() - 1))
                bCornerStatus = false;

        NativeJNI nativejni = new NativeJNI();
        if(bCornerStatus)
        {
            bitmapIn = nativejni.CorrectPerspectiveDistortion(bitmapRotated,xArray,yArray);
            // The corrected page is a new bitmap, so the rotated one is released at once; in the
            // other branch it becomes bitmapIn and must stay alive.
            bitmapRotated.recycle();
        }
        else
        {
            bitmapIn = bitmapRotated;
        }

        Log.d("XYScan", "Input file" + inputFile);
        view = (ImageViewTouch) findViewById(R.id.imageView2);
        mPaintView = (CustomPaintView) findViewById(R.id.custom_paint_view);
        // Starts by showing bitmapIn, since bitmapOut is still null.
        view.setImageBitmap(bitmapIn);
        view.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        ImageButton originalimage = (ImageButton) findViewById(R.id.originalimage);
        originalimage.setOnClickListener(this);
        ImageButton colorcorrection = (ImageButton) findViewById(R.id.colorcorrection);
        colorcorrection.setOnClickListener(this);
        ImageButton edityes = (ImageButton) findViewById(R.id.edityes);
        edityes.setOnClickListener(this);
        ImageButton editno = (ImageButton) findViewById(R.id.editno);
        editno.setOnClickListener(this);
        ImageButton cleanbackground = (ImageButton) findViewById(R.id.cleanbackground);
        cleanbackground.setOnClickListener(this);
        ImageButton bwconversion = (ImageButton) findViewById(R.id.bwconversion);
        bwconversion.setOnClickListener(this);
        ImageButton grayconversion = (ImageButton) findViewById(R.id.grayconversion);
        grayconversion.setOnClickListener(this);

        ImageButton rotateimage = (ImageButton) findViewById(R.id.rotateimage);
        rotateimage.setOnClickListener(this);

        ImageButton noiseclean = (ImageButton) findViewById(R.id.noiseclean);
        noiseclean.setOnClickListener(this);

        ImageButton writeTextPaint = (ImageButton) findViewById(R.id.writeTextPaint);
        writeTextPaint.setOnClickListener(this);
        SeekBar seekBar1 = (SeekBar) findViewById(R.id.seekBar1);
        SeekBar seekBar2 = (SeekBar) findViewById(R.id.seekBar2);
        SeekBar seekBar3 = (SeekBar) findViewById(R.id.seekBar3);

        //Input r g b value change
        SeekBarColorChangeListner seekbarListner = new SeekBarColorChangeListner(view);
        seekBar1.setOnSeekBarChangeListener(seekbarListner);
        seekBar2.setOnSeekBarChangeListener(seekbarListner);
        seekBar3.setOnSeekBarChangeListener(seekbarListner);
        // The text sticker starts empty and hidden.
        TextStickerView textStick = (TextStickerView) findViewById(R.id.textStickView);

        textStick.clearTextContent();
        textStick.setVisibility(View.GONE);
    }
    /**
     * Commits the removal at once. onClick calls it on every button press, whether or not the
     * fragment is showing.
     */
    public void removeFragment(Fragment fragment){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
    }
    /**
     * Tests a screen point against a view. The drawing rect is in the view's own coordinates, so
     * it is shifted by the view's on-screen location before it is compared with raw touch
     * coordinates.
     */
    private boolean inViewInBounds(View view, int x, int y){
        Rect outRect = new Rect();
        int[] location = new int[2];
        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }
    /**
     * Returns {width, height} in inches for AppConstants.defaultPageSizeIndex, or {0, 0} for index
     * 0, which callers treat as no page size and fall back to 72 dpi. Indexes past the built-in
     * pageSizes select user-added sizes stored in shared preferences.
     */
    private float[] getDPI_SelectedPageSize()
    {
        float[] pageSize = new float[] {0, 0};
        String selectedPageSizeString = "";
        if(AppConstants.defaultPageSizeIndex != 0)
        {
            if(AppConstants.defaultPageSizeIndex >= AppConstants.pageSizes.length)
            {
                String userAddedPageSizes = "";
                SharedPreferences sharedpreferences = getSharedPreferences(AppConstants.mypreference, Context.MODE_PRIVATE);
                if (sharedpreferences.contains(AppConstants.userAddedPageSize)) {
                    userAddedPageSizes = sharedpreferences.getString(AppConstants.userAddedPageSize, "");
                }

                if(userAddedPageSizes != "") {
                    // User sizes are one string of '^'-separated entries, each holding the size
                    // after a '|'. Index pageSizes.length maps to the first user entry,
                    // pageSizes.length + 1 to the second, and so on.
                    String[] allSizes = userAddedPageSizes.split("\\^");
                    selectedPageSizeString = allSizes[(AppConstants.defaultPageSizeIndex - (AppConstants.pageSizes.length))].split("\\|")[1];
                }
            }
            else
            {
                selectedPageSizeString = AppConstants.pageSizes[AppConstants.defaultPageSizeIndex].split("\\|")[1];
            }

            // The size text is split at 'x' and the word "inches" is dropped from each half; for
            // example "8.5inches x 11inches" gives 8.5 and 11.
            String[] allSizes = selectedPageSizeString.split("x");
            pageSize[0] = Float.valueOf(allSizes[0].split("inches")[0].trim());
            pageSize[1] = Float.valueOf(allSizes[1].split("inches")[0].trim());
        }
        return pageSize;
    }
    /**
     * Closes the settings fragment when a touch ends outside it, and swallows that touch so it
     * does not also reach the view beneath. Touches inside the fragment, or made while it is
     * hidden, pass through normally.
     */
    public boolean dispatchTouchEvent(MotionEvent event){
        if(event.getAction() == MotionEvent.ACTION_UP && saveImageFragmentSettingShown)
        {
            if(!inViewInBounds(saveImageSetFragment.getView(), (int)event.getRawX(), (int)event.getRawY()))
            {
                Log.e("dispatchTouchEvent", "you touched outside button");
                removeFragment(saveImageSetFragment);
                saveImageFragmentSettingShown = false;
                return true;
            }
            else {
                Log.e("dispatchTouchEvent", "you touched inside button");
            }
        }
        return super.dispatchTouchEvent(event);
    }
    /**
     * Handles every button. The four native filters and Original run on a worker thread behind the
     * progress dialog, while rotate, the sliders and the text/paint panel act directly on the UI
     * thread. Any press also closes the settings fragment.
     */
    @Override
    public void onClick(View v)
    {
        removeFragment(saveImageSetFragment);
        saveImageFragmentSettingShown = false;
        dialog.show();

        final NativeJNI nativejni = new NativeJNI();

        final LinearLayout seekbarlinlay = (LinearLayout) findViewById(R.id.seekbarlinlay);
        final LinearLayout okcloselinlay = (LinearLayout) findViewById(R.id.okcloselinlay);
        final HorizontalScrollView imagingScrollOption = (HorizontalScrollView) findViewById(R.id.imagingScrollOption);
        final SeekBar seekBar1 = (SeekBar) findViewById(R.id.seekBar1);
        final SeekBar seekBar2 = (SeekBar) findViewById(R.id.seekBar2);
        final SeekBar seekBar3 = (SeekBar) findViewById(R.id.seekBar3);
        final int id = v.getId();
        // The page on screen now. A filter's result replaces it on the UI thread, and only then is
        // it recycled.
        final Bitmap shownBitmap = bitmapOut;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {switch (id) {
                    case R.id.originalimage:
                        // Dropping the output makes getDisplayedImage fall back to bitmapIn; the
                        // old output is recycled by the UI-thread step below.
                        bitmapOut = null;
                        pixFormat = AppConstants.PIX_FMT_RGBA32;
                        break;
                    case R.id.noiseclean:
                        if (bitmapOut != null) {
                            // Noise clean builds on the current output, so it stacks with earlier
                            // filters.
                            bitmapOut = nativejni.NoiseRemoveEnhanceText(bitmapOut, pixFormat);
                        } else {
                            bitmapOut = nativejni.NoiseRemoveEnhanceText(bitmapIn, pixFormat);
                        }
                        break;
                    case R.id.cleanbackground:
                        // Clean background, B&W and gray always start from bitmapIn, so they
                        // replace earlier filters instead of stacking on them.
                        bitmapOut = nativejni.WhitenBackground(bitmapIn);
                        pixFormat = AppConstants.PIX_FMT_RGBA32;
                        break;
                    case R.id.bwconversion:
                        bitmapOut = nativejni.BWConversion(bitmapIn);
                        pixFormat = AppConstants.PIX_FMT_BW;
                        break;
                    case R.id.grayconversion:
                        bitmapOut = nativejni.GrayConversion(bitmapIn);
                        pixFormat = AppConstants.PIX_FMT_GRAY8;
                        break;
                    default:
                        break;
                }
                }catch(Exception e){
                    // A filter that throws leaves bitmapOut as it was, so the step below finds no
                    // new page to show.
                    Log.e("tag", e.getMessage());
                }
                // Views are touched on the UI thread only. The replaced page is recycled once the
                // view no longer shows it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Comparing references tells whether bitmapOut now holds a different page
                        // from the one on screen when the click began.
                        if (bitmapOut != shownBitmap) {
                            view.setImageBitmap(getDisplayedImage());
                            view.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                            if (shownBitmap != null) {
                                shownBitmap.recycle();
                            }
                        }
                    }
                });
                dialog.dismiss();
            }
        };
        thread.start();

        // Titles are set here at once on the UI thread, without waiting for the worker.
        switch (id) {
            case R.id.grayconversion:
                getSupportActionBar().setTitle("Gray");
                break;
            case R.id.bwconversion:
                getSupportActionBar().setTitle("B&W");
                break;
            case R.id.cleanbackground:
                getSupportActionBar().setTitle("Clean Background");
                break;
            case R.id.noiseclean:
                getSupportActionBar().setTitle("Noise Clean");
                break;
            case R.id.rotateimage:
                // Rotate works on the UI thread, 90 degrees per press. The first press rotates a
                // copy of bitmapIn; later presses rotate the current output and recycle the one
                // replaced, so turns and earlier filters accumulate.
                if (bitmapOut == null) {
                    bitmapOut = AndroidImageProcessor.rotateBitmap(bitmapIn, 90.0F);
                } else {
                    Bitmap temp = AndroidImageProcessor.rotateBitmap(bitmapOut, 90.0F);
                    if (bitmapOut != null) {
                        bitmapOut.recycle();
                    }
                    bitmapOut = temp;
                }
                view.setImageBitmap(bitmapOut);
                view.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                getSupportActionBar().setTitle("Rotate");
                break;
            case R.id.originalimage:
                getSupportActionBar().setTitle("Home");
                break;
            case R.id.colorcorrection:
                // Color correction swaps the filter strip for the three sliders and their OK/close
                // buttons.
                seekbarlinlay.setVisibility(View.VISIBLE);
                okcloselinlay.setVisibility(View.VISIBLE);
                imagingScrollOption.setVisibility(View.GONE);
                getSupportActionBar().setTitle("Color Correction");
                break;
            // Close puts the sliders back to 50, while OK below keeps the values the user chose.
            case R.id.editno:
                seekbarlinlay.setVisibility(View.GONE);
                okcloselinlay.setVisibility(View.GONE);
                imagingScrollOption.setVisibility(View.VISIBLE);
                seekBar1.setProgress(50);
                seekBar2.setProgress(50);
                seekBar3.setProgress(50);
                break;
            case R.id.edityes:
                seekbarlinlay.setVisibility(View.GONE);
                okcloselinlay.setVisibility(View.GONE);
                imagingScrollOption.setVisibility(View.VISIBLE);
                break;
            case R.id.writeTextPaint:
                imagingScrollOption.setVisibility(View.GONE);
                // Opens the text/paint chooser in the bottom container. If the fragment's view
                // already exists from an earlier opening, it is made visible again.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.controls_container, writeFragment);
                ft.commit();
                if (writeFragment.view != null) {
                    writeFragment.view.setVisibility(View.VISIBLE);
                }
                getSupportActionBar().setTitle("Add Text/Paint");
                break;
            default:
                break;
        }
        // A second pass over the same id. OK hides the slider panel, and every other button resets
        // the three sliders to 50, so only OK leaves the slider positions as set.
        switch (v.getId()) {
            case R.id.edityes:
                seekbarlinlay.setVisibility(View.GONE);
                okcloselinlay.setVisibility(View.GONE);
                imagingScrollOption.setVisibility(View.VISIBLE);
                break;
            default:
                seekBar1.setProgress(50);
                seekBar2.setProgress(50);
                seekBar3.setProgress(50);
                break;
        }
    }

    /**
     * Returns the page that every save, share and DPI step uses: the filtered output when one
     * exists, otherwise the corrected input.
     */
    public Bitmap getDisplayedImage()
    {
        if (bitmapOut != null) {
            return bitmapOut;
        }else {
            return bitmapIn;
        }
    }

    /**
     * Installs a finished edit as the new output. The old output is recycled first, so callers
     * must not keep it. bitmapIn is never touched, so Original can still return to the unedited
     * page.
     */
    public void changeMainBitmap(Bitmap newBit)
    {
        if (bitmapOut != null) {
            bitmapOut.recycle();
            bitmapOut = null;
        }
        bitmapOut = newBit;
        pixFormat = AppConstants.PIX_FMT_RGBA32;
        view.setImageBitmap(bitmapOut);
        view.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
    }

    public void changeMode(int to_mode)
    {
        mode = to_mode;
    }

    /**
     * Static, so it can be called without an instance; CheckAndAddMorePages and onBackPressed use
     * it to move to the next page or back to 1.
     */
    public static void changePageNo(int to_pageno)
    {
        pageno = to_pageno;
    }

    /**
     * Replaces the bottom panel with the fragment for index; getFragment holds the mapping.
     */
    public void changeBottomFragment(int index) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.controls_container, getFragment(index))
                .commit();
    }

    /**
     * Maps 0 to the add-text fragment and 1 to the paint fragment, both created in onCreate; any
     * other index returns null.
     */
    public Fragment getFragment(int index) {
        BaseEditFragment fragment = null;
        switch (index) {
            case 0:
                fragment= addTextFragment;
                break;
            case 1:
                fragment= paintFragment;
                break;
            default:
                break;
        }
        return fragment;
    }

    /**
     * Resolves the string resource titleid and delegates to the String overload.
     */
    public static Dialog getLoadingDialog(Context context, int titleid, boolean cancelable) {
        return getLoadingDialog(context, context.getString(titleid), cancelable);
    }

    /**
     * Builds, but does not show, a progress dialog with the title as its message.
     */
    public static Dialog getLoadingDialog(Context context, String title, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(cancelable);
        dialog.setMessage(title);
        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.outputview_menu, menu);
        return true;
    }
    /**
     * On API levels above 5, routes the first back-key press without auto-repeat to onBackPressed,
     * so the settings-fragment and page-reset logic there also covers the hardware key. Held-down
     * repeats fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (Integer.parseInt(Build.VERSION.SDK) > 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs for every menu item and first works out the output DPI from the chosen page size, so
     * the image maps onto that paper. Example: a 2550-pixel-wide page at 8.5 inches gives 300.0.
     * Adding 0.5 before the cast rounds, so 2560 pixels give 301.18 + 0.5, truncated to 301. With
     * no page size both axes stay 72. Always returns true.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        pageSizeInInches = getDPI_SelectedPageSize();
        int dpix = 72, dpiy = 72;
        if(pageSizeInInches[0] > 0)
        {
            dpix = (int)((getDisplayedImage().getWidth() / pageSizeInInches[0]) + 0.5);
        }
        if(pageSizeInInches[1] > 0)
        {
            dpiy = (int)((getDisplayedImage().getHeight() / pageSizeInInches[1]) + 0.5);
        }

        final int dpix_ = dpix;
        final int dpiy_ = dpiy;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
				break;
            // Save: on the first page the user picks a format and then names the file. On later
            // pages the page is appended straight to previousPdfFile, with neither dialog.
            case R.id.action_save:
                ContextThemeWrapper themedContext1 = new ContextThemeWrapper( this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                AlertDialog.Builder builder1 = new AlertDialog.Builder(themedContext1);
                final AlertDialog.Builder builder2 = new AlertDialog.Builder(themedContext1);
                builder1.setTitle("Select Format");

                // Shared with the File Name dialog; the format handler fills it with the generated
                // name before that dialog is shown.
                final EditText input = new EditText(this);
                builder1.setItems(AppConstants.fileFormats,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String fileName = "";
                                switch(which) {
                                    case 0:
                                        fileName = RealPathUtil.GetNewFileName(AppConstants.directoryToSave, AppConstants.documentName+ ".pdf");
                                        finalfile = AppConstants.directoryToSave + File.separator + fileName;
                                        // Later pages go to this file, also when the File Name dialog is dismissed.
                                        previousPdfFile = finalfile;

                                        // PDF is not written here directly: CheckAndAddMorePages
                                        // writes the page and then asks about more pages.
                                        // previousPdfFile was just set to finalfile, so either
                                        // branch of the conditional passes the same path.
                                        CheckAndAddMorePages(((pageno > 1) ? previousPdfFile : finalfile),dpix_, dpiy_);
                                        break;
                                    case 1:
                                        fileName = RealPathUtil.GetNewFileName(AppConstants.directoryToSave, AppConstants.documentName+ ".jpg");
                                        finalfile = AppConstants.directoryToSave + File.separator + fileName;

                                        // JPEG is written with the computed DPI; PNG below gets
                                        // only the quality factor.
                                        FileOperations.JPEGWriter(getDisplayedImage(),dpix_, dpiy_,AppConstants.qualityFactor, finalfile);
                                        break;
                                    case 2:
                                        fileName = RealPathUtil.GetNewFileName(AppConstants.directoryToSave, AppConstants.documentName+ ".png");
                                        finalfile = AppConstants.directoryToSave + File.separator + fileName;

                                        FileOperations.PNGWriter(getDisplayedImage(), AppConstants.qualityFactor, finalfile);
                                        break;
                                }
                                // Pre-fills the name box with the text before the first dot, so
                                // "scan_1.pdf" gives "scan_1".
                                String[] arraySplit = fileName.split(Pattern.quote("."));
                                input.setText(arraySplit[0]);
                                // builder2's title, view and OK button are set further down in
                                // this same call, which returns long before the user taps a
                                // format, so the dialog is complete by the time it is shown here.
                                if (pageno == 1) {
                                    builder2.show();
                                }

                            }
                        });
                if (pageno == 1)
                {
                    builder1.show();
                }
                else
                {
                    CheckAndAddMorePages(previousPdfFile, dpix_,dpiy_);
                }

                builder2.setTitle("File Name");
                builder2.setMessage("File Name");

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                builder2.setView(input);
                // OK renames the saved file to the typed name, keeping the extension after the
                // last dot. It then passes the displayed page, the save folder's name, the final
                // file name and pageno to saveToInternalStorage.
                builder2.setNeutralButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String newFileName=input.getText().toString();
                        File file = new File(finalfile);
                        // If the saved file does not exist, nothing is renamed or stored and no
                        // message is shown.
                        if(file.exists())
                        {
                            String[] arraySplit = finalfile.split(Pattern.quote("."));
                            String newfilePath = AppConstants.directoryToSave + File.separator
                                                 + newFileName  + "."
                                                + arraySplit[arraySplit.length - 1];
                            File fileNew = new File(newfilePath);
                            // When another file has the new name (a rename would replace it) or
                            // the rename fails, the file keeps the name it was saved under.
                            if ((!fileNew.equals(file) && fileNew.exists()) || !file.renameTo(fileNew)) {
                                CommonErrors.ShowMessage(OutputImageView.this, "File Name", "Unable to rename file");
                                newfilePath = finalfile;
                                // The name is taken back from the existing file, minus its
                                // extension, so storage records the name the file really has.
                                newFileName = file.getName().substring(0, file.getName().lastIndexOf("."));
                            }

                            // Only the first page moves previousPdfFile to the renamed path, so
                            // later pages append to the file under its new name.
                            if (pageno == 1)
                                previousPdfFile = newfilePath;

                            FileOperations.saveToInternalStorage(OutputImageView.this, getDisplayedImage(),
                                    new File(newfilePath).getParentFile().getName(), newFileName + "."
                                            + arraySplit[arraySplit.length - 1], pageno);
                            Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();
                        }
                    }

                });

                break;
            // Share: on the first page the user picks a format, and a new file is written and
            // shared. On later pages the PDF being built in previousPdfFile is shared as it
            // stands.
            case R.id.action_share:
                ContextThemeWrapper themedContext = new ContextThemeWrapper( this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
                builder.setTitle("Select Format");
                builder.setItems(AppConstants.fileFormats,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String shareType = "application/";
                                String fileName = "";
                                switch(which)
                                {
                                    case 0:
                                        fileName = RealPathUtil.GetNewFileName(AppConstants.directoryToSave, AppConstants.documentName+".pdf");
                                        finalfile = AppConstants.directoryToSave + File.separator + fileName;

                                        // A shared PDF is written to its own new file with the
                                        // current pageno, apart from the file that save builds.
                                        FileOperations.PdfWriter(getDisplayedImage(), dpix_, dpiy_,
                                                                                AppConstants.qualityFactor, pageno, finalfile);
                                        shareType += "pdf";
                                        break;
                                    case 1:
                                        fileName = RealPathUtil.GetNewFileName(AppConstants.directoryToSave, AppConstants.documentName+".jpg");
                                        finalfile = AppConstants.directoryToSave + File.separator + fileName;
                                        FileOperations.JPEGWriter(getDisplayedImage(), dpix_, dpiy_,
                                                                                AppConstants.qualityFactor, finalfile);
                                        shareType += "jpeg";
                                        break;
                                    case 2:
                                        fileName = RealPathUtil.GetNewFileName(AppConstants.directoryToSave, AppConstants.documentName+".png");
                                        finalfile = AppConstants.directoryToSave + File.separator + fileName;
                                        FileOperations.PNGWriter(getDisplayedImage(), AppConstants.qualityFactor, finalfile);
                                        shareType += "png";
                                        break;
                                }
                                FileOperations.saveToInternalStorage(OutputImageView.this, getDisplayedImage(),
                                                                new File(finalfile).getParentFile().getName(),
                                                                fileName, pageno);
                                File f = new File(finalfile);
                                // The file is exposed through the app's FileProvider, whose
                                // authority is the package name plus ".provider", so the receiving
                                // app gets a content URI rather than a file path.
                                Uri uri = FileProvider.getUriForFile(OutputImageView.this, getApplicationContext().getPackageName() + ".provider", f);

                                Intent share = new Intent();
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_TEXT, AppConstants.share_title);
                                share.putExtra(Intent.EXTRA_STREAM,uri);
                                share.setType(shareType);
                                // If no app can take ACTION_SEND for this type, a toast is shown
                                // instead of letting the exception propagate.
                                try {
                                    startActivity(share);

                                } catch(ActivityNotFoundException e) {
                                    Toast.makeText(getApplicationContext(), "No Application Available to Share", Toast.LENGTH_SHORT).show();
                                }

                            }
                        });

                if (pageno == 1)
                {
                    builder.show();
                }
                else
                {
                    Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(previousPdfFile));
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_TEXT, AppConstants.share_title);
                    share.putExtra(Intent.EXTRA_STREAM,uri);
                    share.setType("application/pdf");
                    startActivity(share);
                }
                break;

            // Settings opens the page-settings fragment over the page and raises the flag that
            // outside taps and back use to close it.
            case R.id.action_settings:
                saveImageFragmentSettingShown = true;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container_pagesetting, saveImageSetFragment);
                ft.commit();
                break;

            default:
                break;
        }
        return true;
    }
    /**
     * Writes the displayed page into fileName as page pageno, then asks whether to add more. Yes
     * frees both bitmaps, advances pageno and reopens CameraPreview with CLEAR_TOP for the next
     * shot. No only sets pdfStop and leaves the page on screen until the user goes back.
     */
    public void CheckAndAddMorePages(String fileName, int dpix, int dpiy)
    {
        FileOperations.PdfWriter(getDisplayedImage(), dpix, dpiy, AppConstants.qualityFactor, pageno, fileName);
        Log.d("XYScan", "File Path "+ fileName + "Page No: " + pageno);
        ContextThemeWrapper themedContext = new ContextThemeWrapper( this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(themedContext);
        builder1.setMessage("Do you want to add more page?");
        builder1.setCancelable(true);

        builder1.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both bitmaps are recycled before leaving, so nothing on this screen may
                        // use them afterwards.
                        if (bitmapIn != null) {
                            bitmapIn.recycle();
                            bitmapIn = null;
                        }
                        if (bitmapOut != null) {
                            bitmapOut.recycle();
                            bitmapOut = null;
                        }
                        Intent intent = new Intent(OutputImageView.this,CameraPreview.class);
                        // The pre-increment bumps the static counter, so the next save writes page
                        // pageno + 1 into previousPdfFile.
                        changePageNo(++pageno);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        dialog.cancel();
                    }
                });

        builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        pdfStop = true;
                        dialog.cancel();

                    }
                });

        AlertDialog alert = builder1.create();
        alert.show();
    }
    /**
     * Back first closes the settings fragment if it is open. Otherwise it finishes the screen and
     * frees both bitmaps. If the user declined more pages, it also resets pageno to 1 and clears
     * previousPdfFile so the next scan starts a new document; without pdfStop the count is kept.
     */
    @Override
    public void onBackPressed()
    {
        if(!saveImageFragmentSettingShown) {
            super.onBackPressed();
            if (bitmapIn != null) {
                bitmapIn.recycle();
                bitmapIn = null;
            }
            if (bitmapOut != null) {
                bitmapOut.recycle();
                bitmapOut = null;
            }
            if (pdfStop) {
                changePageNo(1);
                previousPdfFile = "";
            }
        }
        else
        {
            removeFragment(saveImageSetFragment);
            saveImageFragmentSettingShown = false;
        }
    }
}
