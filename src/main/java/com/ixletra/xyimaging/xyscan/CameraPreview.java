/*
 * Shows a live camera preview with capture, gallery, flash and resolution controls, and hands the
 * chosen image's path to MainActivity. When the camera reports its picture sizes, a SizeSelector
 * keeps those above the minimum area, sorts them largest first, picks one through
 * GetBestPictureSize and rebuilds the resolution radio list on the UI thread. Checking a radio
 * button saves its index in shared preferences, resizes the preview and installs a selector that
 * returns that size. The flash mode is likewise stored in preferences and cycled by its button. A
 * capture is written to a timestamped JPEG, a gallery pick is turned into a file path, and either
 * path is passed as the "CapturedImage" extra.
 */
package com.ixletra.xyimaging.xyscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Size;
import com.otaliastudios.cameraview.SizeSelector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static android.content.ContentValues.TAG;

public class CameraPreview extends Activity implements View.OnClickListener {
    /**
     * Request code compared in onRequestPermissionsResult. It shares the value 1 with the two
     * codes below, which are compared elsewhere.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Path of the last file made by getOutputMediaFile, which sets it as a side effect.
     * onPictureTaken reads it after that call to pass the capture on.
     */
    public String filePath="";
    /**
     * Current flash mode as one of the AppConstants FLASH_ values. It is loaded from preferences
     * in onCreate and advanced by the flash button.
     */
    int flashID=AppConstants.FLASH_AUTO;
    CameraView mPreview;
    /**
     * Stored position in the sorted size list, or -1 when none is stored, in which case
     * GetBestPictureSize searches for a size itself.
     */
    int pictureIndex=-1;
    /**
     * Sizes shown in the resolution list, largest area first. Only the UI thread writes it, by the
     * startup selector's post. The radio listener and the replacement selector both read it, so a
     * radio index maps to the same size in both.
     */
    final List<Size> pictureSizeList= new ArrayList<Size> (50);
    SharedPreferences sharedpreferences;
    /**
     * Request code for the gallery chooser, checked in onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);
        mPreview=(CameraView)findViewById(R.id.cameraview);
        sharedpreferences = getSharedPreferences(AppConstants.mypreference,Context.MODE_PRIVATE);
        // Each key is read only when present, so a first run keeps the defaults of no stored size
        // and auto flash.
        if (sharedpreferences.contains(AppConstants.PictureSetting)) {
            pictureIndex = sharedpreferences.getInt(AppConstants.PictureSetting, -1);
        }
        sharedpreferences = getSharedPreferences(AppConstants.mypreference,Context.MODE_PRIVATE);
        if (sharedpreferences.contains(AppConstants.FlashSetting)) {
            flashID = sharedpreferences.getInt(AppConstants.FlashSetting, AppConstants.FLASH_AUTO);
        }
        // Raised above its siblings so the controls are drawn on top of the camera preview.
        LinearLayout cameraSettingLayout=(LinearLayout)findViewById(R.id.cameraSettingLayout);
        cameraSettingLayout.bringToFront();
        RadioGroup radioGroup=(RadioGroup)findViewById(R.id.radioGroupResolution);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton r = (RadioButton) group.findViewById(checkedId);

                // Labels have the form "n : ...", built in UpdateCameraResolution, so the first
                // space-separated token is the 1-based position. For example, "3 : 2448W X 3264H"
                // gives index 2.
                String[] s = r.getText().toString().split(" ");

                // 1: selected from list, so convert to 0 based index
                int index = Integer.parseInt(s[0]) - 1;


                // Replacing the selector makes later camera starts keep the picked size. The
                // closure captures index and reads pictureSizeList at the time the camera calls
                // it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // set picture size
                        mPreview.setPictureSize(new SizeSelector() {
                            @Override
                            public List<Size> select(List<Size> sizes) {
                                // index counts the sizes of the radio list, which is pictureSizeList
                                // sorted largest first, so the size is taken from there and not
                                // counted in the order the camera passes them.
                                List<Size> temp = new ArrayList<Size>(1);
                                temp.add(pictureSizeList.get(index));
                                return temp;
                            }
                        });
                    }
                });



                TextView textView=(TextView) findViewById(R.id.textViewImageScale);
                // Shows the area in megapixels rounded to the nearest whole number. 4000 x 3000 is
                // 12.0 and shows 12, and 2592 x 1944 is 5.04 and shows 5, each followed by a
                // vertical ellipsis.
                textView.setText(( (int)(((pictureSizeList.get(index).getWidth()*pictureSizeList.get(index).getHeight())/1E06)+0.5))+"M\u22EE");
                RadioGroup radioGroupTemp=(RadioGroup) findViewById(R.id.radioGroupResolution);
                // Making a choice closes the list.
                radioGroupTemp.setVisibility(View.GONE);


                // With the index saved, the next launch's GetBestPictureSize returns it instead of
                // searching.
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt(AppConstants.PictureSetting,index);
                editor.commit();

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                int hDisplay = displayMetrics.heightPixels;
                int wDisplay = displayMetrics.widthPixels;

                int wImage=pictureSizeList.get(index).getWidth();
                int hImage=pictureSizeList.get(index).getHeight();

                // Keeps the picture's aspect ratio by first filling the display width, then
                // filling the height instead if that width makes the preview too tall. On a 1080 x
                // 1920 display, a 4000 x 3000 picture gives a height of 1080 * 3000 / 4000 = 810.
                // That fits, so the preview is 1080 x 810.
                int tmpH=(int) ((wDisplay*1.0f*hImage))/wImage;
                int tmpW=wDisplay;

                if(tmpH>hDisplay){
                    tmpW=(int) ((hDisplay*1.0f*wImage))/hImage;
                    tmpH=hDisplay;
                }
                mPreview.getLayoutParams().width=tmpW;
                mPreview.getLayoutParams().height=tmpH;
                // Assigning the params back makes the view lay out again at the new size.
                mPreview.setLayoutParams(mPreview.getLayoutParams());



            }
        });
        // The resolution list stays hidden until the scale button shows it.
        radioGroup.setVisibility(View.GONE);


        // Applies the stored flash mode to the camera view before the camera is started in
        // onResume.
        UpdateFlash(flashID);
        Log.d(TAG,"STEP1");
        // The selector runs when the camera reports its sizes, again on each restart. It builds a
        // new list, picks a size, and posts to the UI thread putting that list in pictureSizeList
        // and building the radio list.
        mPreview.setPictureSize(new SizeSelector()
        {
            @Override
            public List<Size> select(List<Size> sizes)
            {
                // For example, 1600 x 1200 (1,920,000 pixels) is kept, while 1280 x 960
                // (1,228,800) is dropped.
                final List<Size> sizeList = new ArrayList<Size>(sizes.size());
                for (Size s : sizes)
                    if (s.getWidth()*s.getHeight() > AppConstants.MIN_RESOLUTION)
                        sizeList.add(s);


                Collections.sort(sizeList, _descSize);
                final int index = GetBestPictureSize(sizeList, pictureIndex);
                // Views and pictureSizeList are touched only on the UI thread. select itself takes
                // its answer from the local sizeList, so the result doesn't wait on that post.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        pictureSizeList.clear();
                        pictureSizeList.addAll(sizeList);
                        UpdateCameraResolution(pictureSizeList, index);
                    }
                });
                List<Size> ss = new ArrayList<Size>(1);
                ss.add(sizeList.get(index));

                return ss;
            }
        });
        Log.d(TAG,"STEP3");
        // Every button shares this activity's onClick, which switches on the view id.
        FloatingActionButton fabCapture = (FloatingActionButton) findViewById(R.id.fabCapture);
        fabCapture.setOnClickListener(this);
        FloatingActionButton fabGallery= (FloatingActionButton) findViewById(R.id.fabGallery);
        fabGallery.setOnClickListener(this);
        FloatingActionButton flash= (FloatingActionButton) findViewById(R.id.flash);
        // The icon shows the stored mode, using the same drawables as the flash cycle in onClick.
        switch(flashID){
            case AppConstants.FLASH_AUTO:
                flash.setImageResource(R.drawable.flash_auto);
                break;
            case AppConstants.FLASH_ON:
                flash.setImageResource(R.drawable.flash_on);
                break;
            case AppConstants.FLASH_OFF:
                flash.setImageResource(R.drawable.flash_off);
                break;
            case AppConstants.FLASH_TORCH:
                flash.setImageResource(R.drawable.flash_torch);
                break;
        }
        flash.setOnClickListener(this);
        FloatingActionButton fabImageScale= (FloatingActionButton) findViewById(R.id.fabImageScale);
        fabImageScale.setOnClickListener(this);
        cameraSettingLayout.setOnClickListener(this);


        mPreview.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(CameraOptions options) {
                Log.d(TAG,"STEP4");
            }


            @Override public void onCameraClosed() { }
            @Override public void onCameraError(CameraException error) { }
            // Writes the JPEG bytes the camera delivers to a new file. The stream is closed in
            // finally even if the write throws, and MainActivity is opened only after a successful
            // write.
            @Override public void onPictureTaken(byte[] picture) {
                File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
                if (pictureFile == null) {
                    Log.d(TAG, "Error creating media file, check storage permissions");
                    Toast.makeText(CameraPreview.this, "Unable to save the picture", Toast.LENGTH_SHORT).show();
                    return;

                } else {
                    try {
                        FileOutputStream fos = new FileOutputStream(pictureFile);
                        try {
                            fos.write(picture);
                        } finally {
                            fos.close();
                        }
                        // filePath was set by the getOutputMediaFile call above, so it names the
                        // file just written.
                        Intent main_page_intent = new Intent(CameraPreview.this, MainActivity.class);
                        main_page_intent.putExtra("CapturedImage",filePath);
                        startActivity(main_page_intent);
                    } catch (FileNotFoundException e) {
                        Log.d(TAG, "File not found: " + e.getMessage());
                        Toast.makeText(CameraPreview.this, "Unable to save the picture", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        Log.d(TAG, "Error accessing file: " + e.getMessage());
                        Toast.makeText(CameraPreview.this, "Unable to save the picture", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override public void onVideoTaken(File video) { }
            @Override public void onOrientationChanged(int orientation) { }
            // Tapping to focus also closes the resolution list.
            @Override public void onFocusStart(PointF point) {
                RadioGroup radioGroupTemp=(RadioGroup) findViewById(R.id.radioGroupResolution);
                radioGroupTemp.setVisibility(View.GONE);
            }
            @Override public void onFocusEnd(boolean successful, PointF point) { }
            @Override public void onZoomChanged( float newValue, float[] bounds, PointF[] fingers) { }
            @Override public void onExposureCorrectionChanged( float newValue, float[] bounds, PointF[] fingers) { }
        });
    }

    /**
     * Maps a FLASH_ code to the camera library's Flash value. A code outside the four leaves the
     * flash as it was.
     */
    private void UpdateFlash(int flashID){
        switch(flashID){
            case AppConstants.FLASH_AUTO:
                mPreview.setFlash(Flash.AUTO);
                break;
            case AppConstants.FLASH_ON:
                mPreview.setFlash(Flash.ON);
                break;
            case AppConstants.FLASH_OFF:
                mPreview.setFlash(Flash.OFF);
                break;
            case AppConstants.FLASH_TORCH:
                mPreview.setFlash(Flash.TORCH);
                break;
        }
    }

    /**
     * Returns the index into sizeList, which is sorted largest first. A non-negative pictureIndex
     * is returned unchanged. Otherwise the method searches by megapixels and by closeness to the
     * screen's aspect ratio.
     */
    private int GetBestPictureSize (List<Size> sizeList, int pictureIndex)
    {
        // a stored pictureIndex is used as the final choice
        if (pictureIndex < 0)
        {
            pictureIndex=-1;
            float ASPECT_THRESHOLD = 0.15f;
            // find the size closest to 8 MP, preferring sizes matching the screen aspect ratio
            int id8_1 = -1;     // for 8 MP
            int id8_2 = -1;     // for 1 MP off 8
            int id8_3 = -1;     // for 2~3 MP off 8
            int idRem = -1;     // closest to 8 MP regardless of aspect ratio
            int nRem = 99999;   // smallest distance from 8 MP so far

            // Long side over short side, so the ratio doesn't depend on orientation. For example,
            // 1920 x 1080 gives 1.78.
            float phoneRatio=1.0f;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if (dm.widthPixels>dm.heightPixels) {
                phoneRatio =dm.widthPixels * 1.0f / dm.heightPixels;
            }
            else {
                phoneRatio =dm.heightPixels * 1.0f / dm.widthPixels;
            }

            int i=0;
            for (Size s: sizeList)
            {
                // Also long over short. A 4:3 size such as 4000 x 3000 gives 1.33, which is 0.44
                // away from a 1.78 screen and fails the 0.15 test. A 16:9 size passes.
                float ratio=0.0f;
                if (s.getWidth()>s.getHeight()) {
                    ratio=s.getWidth()*1.0f/s.getHeight();
                }
                else {
                    ratio=s.getHeight()*1.0f/s.getWidth();
                }

                if (Math.abs(ratio - phoneRatio) < ASPECT_THRESHOLD)
                {
                    // Megapixels are truncated by integer division, so the bands hold whole
                    // values. Below 1 means exactly 8, below 2 means 7 or 9, and up to 3 means 5,
                    // 6, 10 or 11. For example, 3264 x 2448 = 7,990,272 truncates to 7 and lands
                    // in id8_2. Each band keeps its last match, which in a largest-first list is
                    // the smallest size in that band.
                    if (Math.abs(s.getWidth()*s.getHeight()/1000000 - 8) < 1)
                    {
                        id8_1 = i;
                    }
                    else
                    if (Math.abs(s.getWidth()*s.getHeight()/1000000 - 8) < 2)
                    {
                        id8_2 = i;
                    }
                    else
                    if (Math.abs(s.getWidth()*s.getHeight()/1000000 - 8) <= 3)
                    {
                        id8_3 = i;
                    }
                }

                // Counts sizes of every aspect ratio. The strict < keeps the first, and so larger,
                // of sizes at equal distance. For example, 12 MP and 4 MP are both 4 away from 8,
                // and the 12 MP size is kept.
                if (Math.abs(s.getWidth()*s.getHeight()/1000000 - 8) < nRem)
                {
                    idRem=i;
                    nRem=Math.abs(s.getWidth()*s.getHeight()/1000000 - 8);

                }
                ++i;
            }

            // Order of preference: exactly 8 MP at screen ratio, then 7 or 9, then 5 to 11, then
            // the closest size of any ratio. With an empty list every id stays -1, and -1 is
            // returned.
            if (pictureIndex < 0)
            {if (id8_1 >= 0)
                pictureIndex = id8_1;
            else if (id8_2 >= 0)
                pictureIndex = id8_2;
            else if (id8_3 >= 0)
                pictureIndex = id8_3;
            else
                pictureIndex = idRem;
            }

        }
        return pictureIndex;
    }

    // sorts sizes by area, largest first
    static Comparator<Size> _descSize = new Comparator<Size>()
    {
        @Override
        public int compare(Size a, Size b) {
            return Integer.compare(b.getWidth()*b.getHeight(), a.getWidth()*a.getHeight());
        }
    };

    /**
     * Builds one radio button per size, checks the one at idxHi and shows that size's megapixel
     * count on the scale label. It runs on the UI thread from the startup selector's post.
     */
    private void UpdateCameraResolution(List<Size> picSizeList, int idxHi)
    {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroupResolution);
        // The list is built anew on each camera start, so the buttons of an earlier start go.
        radioGroup.removeAllViews();
       // Radio circles are dark gray while unchecked and white while checked.
       final ColorStateList colorState = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        Color.DKGRAY,
                        Color.rgb(255,255,255)
                }
        );

        int i = 0;
        for (Size s : picSizeList)
        {
           final RadioButton rb = new RadioButton(this);
            // The label starts with the 1-based position and a space, which the radio listener
            // parses back into an index. The first number shown is the height, marked W, and the
            // second is the width, marked H.
            rb.setText((i+1) + " : " + s.getHeight() + "W X " + s.getWidth() + "H");
            rb.setTextColor(Color.WHITE);
            rb.setButtonTintList(colorState);
            // A click on a button also reaches onClick, which hides the list. The group's
            // checked-change listener still handles the selection.
            rb.setOnClickListener(this);

            // add to radioGroup
            radioGroup.addView(rb);
            // check() runs after addView, so child i exists. RadioGroup gives children without ids
            // generated ones, which getId() returns. The group starts empty, so child i is button
            // i. Checking notifies the listener set in onCreate, which saves the index and
            // resizes the preview.
            if (i == idxHi)                 // set selected button
                radioGroup.check(radioGroup.getChildAt(i).getId());
            ++i;
        }
        TextView textView=(TextView) findViewById(R.id.textViewImageScale);
        textView.setText((int)(((picSizeList.get(idxHi).getWidth()*picSizeList.get(idxHi).getHeight())/1E06)+0.5)+"M\u22EE");

        radioGroup.setOnClickListener(this);
    }
    /**
     * Every click first hides the resolution list. The scale button then shows it again, so that
     * button only opens the list and never closes it.
     */
    @Override
    public void onClick(View v) {

        // if selection is made or click on anywhere else in the view, then hide radio group
        RadioGroup radioGroupTemp=(RadioGroup) findViewById(R.id.radioGroupResolution);
        radioGroupTemp.setVisibility(View.GONE);
        switch(v.getId()) {
            case R.id.fabCapture:
                mPreview.capturePicture();
                break;
            case R.id.fabGallery:
                Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                // The picked image comes back through onActivityResult under RESULT_LOAD_IMAGE.
                startActivityForResult(Intent.createChooser(galleryIntent,"Select File"),RESULT_LOAD_IMAGE);
                break;
            case R.id.fabImageScale:
                radioGroupTemp.setVisibility(View.VISIBLE);
                break;
            case R.id.flash:
                FloatingActionButton flash= (FloatingActionButton) findViewById(R.id.flash);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // Each press moves to the next mode in the cycle auto, torch, off, on, auto. It
                // updates the icon, the field, the preference and the camera together, and the
                // icon shows the new mode.
                switch(flashID){
                    case AppConstants.FLASH_AUTO:
                        flash.setImageResource(R.drawable.flash_torch);
                        flashID = AppConstants.FLASH_TORCH;
                        editor.putInt(AppConstants.FlashSetting, AppConstants.FLASH_TORCH);
                        UpdateFlash(AppConstants.FLASH_TORCH);
                        break;
                    case AppConstants.FLASH_ON:
                        flash.setImageResource(R.drawable.flash_auto);
                        flashID = AppConstants.FLASH_AUTO;
                        editor.putInt(AppConstants.FlashSetting, AppConstants.FLASH_AUTO);
                        UpdateFlash(AppConstants.FLASH_AUTO);
                        break;
                    case AppConstants.FLASH_OFF:
                        flash.setImageResource(R.drawable.flash_on);
                        flashID = AppConstants.FLASH_ON;
                        editor.putInt(AppConstants.FlashSetting, AppConstants.FLASH_ON);
                        UpdateFlash(AppConstants.FLASH_ON);
                        break;
                    case AppConstants.FLASH_TORCH:
                        flash.setImageResource(R.drawable.flash_off);
                        flashID = AppConstants.FLASH_OFF;
                        editor.putInt(AppConstants.FlashSetting, AppConstants.FLASH_OFF);
                        UpdateFlash(AppConstants.FLASH_OFF);
                        break;
                }
                // commit writes synchronously, so the mode is stored before the click handler
                // returns.
                editor.commit();
                break;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
        }

    }

    @Override protected void onPause() {
        super.onPause();
        // Stops the camera while paused. onResume starts it again, which makes the size selector
        // run again.
        mPreview.stop();
    }
    @Override
    protected void onResume() {
        super.onResume();
        mPreview.start();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPreview.destroy();
    }
    /** Create a file Uri for saving an image */
    private Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /** Create a File for saving an image */
    private File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "XYScan");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // mkdirs also creates missing parents, and only its failure returns null.
            if (! mediaStorageDir.mkdirs()){
                Log.d("XYScan", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
            filePath = mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg";
        } else {
            return null;
        }

        return mediaFile;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on the gallery request when the user confirmed and an intent came back.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
             String picturePath;
            if (Build.VERSION.SDK_INT < 11)
                 picturePath = RealPathUtil.getRealPathFromURI_BelowAPI11(this, data.getData());

                // SDK >= 11 && SDK < 19
            else if (Build.VERSION.SDK_INT < 19)
                 picturePath = RealPathUtil.getRealPathFromURI_API11to18(this, data.getData());

                // SDK >= 19 (Android 4.4)
            else
                 picturePath = RealPathUtil.getRealPathFromURI_API19(this, data.getData());
            // A picked image without a file path (from a provider that gives none) can't be opened.
            if (picturePath == null) {
                Toast.makeText(this, "Unable to open the image", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent main_page_intent = new Intent(CameraPreview.this, MainActivity.class);
            // Uses the same extra key as a camera capture, so MainActivity receives a file path
            // either way.
            main_page_intent.putExtra("CapturedImage",picturePath);
            startActivity(main_page_intent);
        }
    }
}
