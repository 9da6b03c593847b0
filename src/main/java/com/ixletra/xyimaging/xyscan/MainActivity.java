/*
 * Lets the user adjust four corners on a captured photo before it is processed further. onCreate
 * reads the image path from the intent, rotates the decoded bitmap by its EXIF orientation, and
 * passes xArray and yArray to NativeJNI.GetCorners. After the first layout it maps those
 * bitmap-pixel corners into view coordinates for drawcorners. ActualPointsToDisplayPoints and
 * DisplayPointsToActualPoints convert between bitmap pixels and on-screen points under the current
 * zoom; the second undoes the first, and both rely on the shared margin array and bitmap size. The
 * buttons reset to the stored or full-image corners, or convert the shown corners back to pixels
 * and send them with the file path to OutputImageView.
 */
package com.ixletra.xyimaging.xyscan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Corner positions in view coordinates, in the same order as xArray and yArray.
     */
    PointF [] pointArray = new PointF [4];
    /**
     * Corner x positions in rotated-bitmap pixels, filled by GetCorners or by the full-image
     * fallback; the cornerButton resets to these.
     */
    final int [] xArray = new int [4];
    final int [] yArray = new int [4];
    /**
     * Layout of the fitted, unzoomed image inside the view: [0] left offset, [1] top offset, [2]
     * shown width, [3] shown height. It is only valid once the layout listener has run.
     */
    int [] margin = new int[4];
    int bmpWidth = 0;
    int bmpHeight = 0;
    Bitmap bitmapRotated = null;
    public static final int MAX_DIM = 1200;
    String filePath;
    /**
     * Static handle to the current instance, set in onCreate.
     */
    public static MainActivity mainActivityObject;
    MediaPlayer media;
    DrawView drawcorners;
    ZoomableImageView viewCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Ends the screen referenced by SingleMediaActivity.context, if there is one, so it is not
        // left under this one.
        if(SingleMediaActivity.context != null)
            SingleMediaActivity.context.finish();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle("Adjust Corners");
        setSupportActionBar(toolbar);

        mainActivityObject = this;

        //Get the file path of the captured image
        Intent MainActivityIntent = getIntent();
        filePath = MainActivityIntent.getStringExtra("CapturedImage");

        ExifInterface exif = null;
        try{
            exif = new ExifInterface(filePath);
        }catch(IOException e){
            e.printStackTrace();
        }

        // EXIF orientation is read before decoding so rotateBitmap can turn the pixels upright;
        // all corner coordinates refer to this rotated bitmap.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Bitmap selectedphoto = BitmapFactory.decodeFile(filePath);
        bitmapRotated = AndroidImageProcessor.rotateBitmap(selectedphoto, orientation);

        final ZoomableImageView view = (ZoomableImageView) findViewById(R.id.imageView1);
        view.setImageBitmap(bitmapRotated);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);

        NativeJNI nativejni = new NativeJNI();
        // The return value is checked after layout: any value other than 1 replaces the arrays
        // with the full-image corners.
        final int jniReturn = nativejni.GetCorners(bitmapRotated, xArray, yArray);
        bmpWidth = bitmapRotated.getWidth();
        bmpHeight = bitmapRotated.getHeight();

        viewCopy = view;

        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {

                        // Removed first so the mapping runs once, on the first layout, when the
                        // view size and image matrix are known.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        float[] f = new float[9];
                        view.getImageMatrix().getValues(f);

                        // Image related parameters of Image inside the ImageView
                        final float scaleX = f[Matrix.MSCALE_X];
                        final float scaleY = f[Matrix.MSCALE_Y];

                        // Get the drawable (could also get the bitmap behind the drawable and getWidth/getHeight)
                        Drawable d = view.getDrawable();
                        final int origW = d.getIntrinsicWidth();
                        final int origH = d.getIntrinsicHeight();

                        // Calculate the actual dimensions of Image with respect to the zoom
                        final int actW = Math.round(origW * scaleX);
                        // With FIT_CENTER and a 1200x900 bitmap in a 1080x1920 view, the scale is
                        // 0.9, giving actW 1080 and actH 810.
                        final int actH = Math.round(origH * scaleY);
                        margin [2] = actW;
                        margin [3] = actH;

                        final int imgViewW = view.getWidth();
                        final int imgViewH = view.getHeight();

                        // Centering offsets: for the example above, top = (1920 - 810) / 2 = 555
                        // and left = 0.
                        int top = (imgViewH - actH)/2;
                        int left = (imgViewW - actW)/2;
                        margin [0] = left;
                        margin [1] = top;

                        float a, b;
                        // Fallback corners run clockwise from top-left: 0 top-left, 1 top-right, 2
                        // bottom-right, 3 bottom-left, on the last pixel row and column.
                        if (jniReturn != 1) {
                            xArray[0] = 0;
                            xArray[3] = 0;
                            xArray[1] = (bmpWidth - 1);
                            xArray[2] = (bmpWidth - 1);
                            yArray[0] = 0;
                            yArray[1] = 0;
                            yArray[2] =(bmpHeight - 1);
                            yArray[3] =(bmpHeight - 1);
                        }

                        for (int i = 0; i < 4; i++) {
                            // Scales bitmap pixels to shown pixels and shifts by the margin: x 600
                            // of 1200 gives 600 * 1080 / 1200 + 0 = 540.
                            a = (float) (xArray[i] * margin[2]) / (float) bmpWidth + margin [0];
                            b = (float) (yArray[i] * margin[3]) / (float) bmpHeight + margin [1];
                            pointArray[i] = new PointF(a, b);
                        }

                        //set the data in drawcorners
                        drawcorners = findViewById(R.id.drawView1);
                        drawcorners.SetCorners(pointArray[0], pointArray[1], pointArray[2], pointArray[3]);
                        // The right and bottom edges passed are inclusive, hence the minus one.
                        drawcorners.SetRegion(margin[0], margin[1], margin[0] + margin[2] - 1, margin[1] + margin[3] -1);
                        // The full unit rectangle and factor 1 mark the unzoomed state, which
                        // DisplayPointsToActualPoints reads back.
                        drawcorners.SetZoomRegion(new RectF(0, 0, 1, 1));
                        drawcorners.SetZoomFactor(1, 1);
                        view.passAnotherView(drawcorners);

                        // Now Bind it with a touch listener
                        view.setOnTouchImageViewListener(new ZoomableImageView.OnTouchImageViewListener() {
                            @Override
                            public void onMove() {

                                RectF rect = view.getZoomedRect();
                                float currentZoom = view.getCurrentZoom();
                                PointF[] newPointArray = new PointF[4];
                                int[] newMargin = new int[4];
                                int[] xNew = new int[4];
                                int[] yNew = new int[4];
                                // When drawcorners reports that the corners were moved, the shown
                                // points are first taken back to bitmap pixels, so a zoom or pan
                                // keeps the user's edits instead of the stored corners.
                                if (drawcorners.cornerChanged) {
                                    DisplayPointsToActualPoints(xNew, yNew);
                                    ActualPointsToDisplayPoints(rect, currentZoom, xNew, yNew, newPointArray, newMargin);
                                } else {
                                    ActualPointsToDisplayPoints(rect, currentZoom, xArray, yArray, newPointArray, newMargin);
                                }

                                drawcorners.SetCorners(newPointArray[0], newPointArray[1], newPointArray[2], newPointArray[3]);
                                drawcorners.SetRegion(newMargin[0], newMargin[1], newMargin[0] + newMargin[2] - 1, newMargin[1] + newMargin[3] -1);
                                // The region is updated before redrawing so it matches the zoomed
                                // image size.
                                drawcorners.ReDraw(newPointArray[0], newPointArray[1], newPointArray[2], newPointArray[3]);
                            }
                        });
                    }
                });

        media = MediaPlayer.create(this, R.raw.scanaudio);
        ImageButton backButton = (ImageButton) findViewById(R.id.returnButton);
        backButton.setOnClickListener(this);
        ImageButton fullScreenButton = (ImageButton) findViewById(R.id.fullScreenButton);
        fullScreenButton.setOnClickListener(this);
        ImageButton cornerButton = (ImageButton) findViewById(R.id.cornerButton);
        cornerButton.setOnClickListener(this);
        ImageButton okButton = (ImageButton) findViewById(R.id.okButton);
        okButton.setOnClickListener(this);
    }

    /**
     * Fills pointArray and marginArray with the shown corners for the given zoom and zoomed
     * rectangle, and stores the zoom factors and rectangle in drawcorners so the inverse can use
     * them.
     */
    private void ActualPointsToDisplayPoints(RectF rect, float currentZoom, int [] x, int[] y, PointF [] pointArray, int [] marginArray){
        // Rebuilds the view size from the margins as the image size plus two equal offsets.
        int fullWidth = margin[2] + margin[0] * 2;
        int fullHeight = margin[3] + margin[1] * 2;

        // Adding 0.5 before the cast rounds to the nearest pixel; the result is capped at the full
        // size, because past it the image fills the view on that axis.
        int afterZoomWidth = (int)(margin[2] * currentZoom + 0.5);
        int afterZoomHeight = (int)(margin[3] * currentZoom + 0.5);
        if(afterZoomWidth > fullWidth)
            afterZoomWidth = fullWidth;
        if(afterZoomHeight > fullHeight)
            afterZoomHeight = fullHeight;

        // A non-zero offset means the zoomed image still fits on this axis, so it stays centred
        // and no panning is applied.
        int newLeft = (fullWidth - afterZoomWidth) / 2;
        int newTop = (fullHeight - afterZoomHeight) / 2;
        marginArray[0] = newLeft;
        marginArray[1] = newTop;
        marginArray[2] = afterZoomWidth;
        marginArray[3] = afterZoomHeight;

        float recalculatedZoomForX;
        if (newLeft != 0) {
            // Zero marks the axis as unpanned; DisplayPointsToActualPoints skips the zoom step
            // when the factor is not above zero.
            recalculatedZoomForX = 0;
        }
        else {
            // Example: shown width 1080, zoom 2, full width 1080 gives factor 2.
            recalculatedZoomForX = (float) (margin[2] * currentZoom) / (float)fullWidth;
        }
        float recalculatedZoomForY;
        if (newTop != 0) {
            recalculatedZoomForY = 0;
        }
        else {
            recalculatedZoomForY = (float) (margin[3] * currentZoom) / (float)fullHeight;
        }

        for (int i = 0; i < 4; i++) {
            pointArray[i] = new PointF(0, 0);
            pointArray[i].x = (float) (x[i] * marginArray[2]) / (float) bmpWidth + marginArray[0];
            if(newLeft == 0){
                float width = fullWidth * recalculatedZoomForX;
                // rect.left is multiplied by the scaled full width, so it acts as a fraction. With
                // factor 2 and rect.left 0.25, a point at 540 becomes 540 * 2 - 0.25 * 2160 = 540.
                pointArray[i].x = pointArray[i].x * recalculatedZoomForX - (rect.left * width);
            }
            pointArray[i].y = (float) (y[i] * marginArray[3]) / (float) bmpHeight + marginArray[1];
            if(newTop == 0){
                float height = fullHeight * recalculatedZoomForY;
                pointArray[i].y = pointArray[i].y * recalculatedZoomForY - (rect.top * height);
            }
        }
        drawcorners.SetZoomFactor(recalculatedZoomForX, recalculatedZoomForY);
        drawcorners.SetZoomRegion(rect);
    }

    /**
     * Reads the current corners, margins, zoom factors and zoom rectangle back from drawcorners
     * and fills x and y with rounded bitmap-pixel positions.
     */
    private void DisplayPointsToActualPoints(int [] x, int[] y){
        PointF [] pointArray = new PointF [4];
        for (int i = 0; i < pointArray.length; i++) {
            pointArray[i] = new PointF(0, 0);
        }
        drawcorners.GetCorners(pointArray);
        int [] marginArray = new int[4];
        drawcorners.GetMargin(marginArray);
        float zoomFactor[] = drawcorners.GetZoomFactor();
        RectF rect = new RectF(0, 0, 0, 0);
        drawcorners.GetZoomRegion(rect);

        float ZoomForX = zoomFactor[0];
        float ZoomForY = zoomFactor[1];
        int fullWidth = margin[2] + margin[0] * 2;
        int fullHeight = margin[3] + margin[1] * 2;
        float temp;
        for(int i = 0; i < 4; i++) {
            temp = pointArray[i].x;
            if(ZoomForX > 0) {
                float width = fullWidth * ZoomForX;
                // Inverse of the panned mapping: (540 + 0.25 * 2160) / 2 = 540.
                temp = (pointArray[i].x + rect.left * width) / ZoomForX;
            }
            // Removes the offset and rescales to bitmap pixels: (540 - 0) * 1200 / 1080 gives 600.
            x[i] = (int)(((temp - marginArray[0]) * bmpWidth)/ marginArray[2] + 0.5);

            temp = pointArray[i].y;
            if(ZoomForY > 0) {
                float height = fullHeight * ZoomForY;
                temp = (pointArray[i].y + rect.top * height) / ZoomForY;
            }
            y[i] = (int)(((temp - marginArray[1]) * bmpHeight)/ marginArray[3] + 0.5);
        }
    }

    @Override
    public void onClick(View v) {
        // Every button first plays the click sound from media.
        switch (v.getId()) {
            case R.id.cornerButton:
                media.start();
                // The zoom is reset before the corners are placed with the unzoomed margins and
                // factor 1.
                viewCopy.resetZoom();
                for (int i = 0; i < 4; i++) {
                    float a = (float) (xArray[i] * margin[2]) / (float) bmpWidth + margin[0];
                    float b = (float) (yArray[i] * margin[3]) / (float) bmpHeight + margin[1];
                    pointArray[i] = new PointF(a, b);
                }
                drawcorners.ReDraw(pointArray[0], pointArray[1], pointArray[2], pointArray[3]);
                drawcorners.SetRegion(margin[0], margin[1], margin[0] + margin[2] - 1, margin[1] + margin[3] - 1);
                drawcorners.SetZoomFactor(1, 1);
                drawcorners.SetZoomRegion(new RectF(0, 0, 1, 1));
                // Cleared so later zooms map from xArray and yArray again.
                drawcorners.cornerChanged = false;
                break;
            case R.id.fullScreenButton:
                media.start();
                viewCopy.resetZoom();
                // Full-image corners are built in temporary arrays, so xArray and yArray keep the
                // values that the cornerButton restores.
                int[] xTempArray = new int[4];
                int[] yTempArray = new int[4];
                xTempArray[0] = 0;
                xTempArray[3] = 0;
                xTempArray[1] = (bmpWidth - 1);
                xTempArray[2] = (bmpWidth - 1);
                yTempArray[0] = 0;
                yTempArray[1] = 0;
                yTempArray[2] =(bmpHeight - 1);
                yTempArray[3] =(bmpHeight - 1);
                for (int i = 0; i < 4; i++) {
                    float a = (float) (xTempArray[i] * margin[2]) / (float) bmpWidth + margin[0];
                    float b = (float) (yTempArray[i] * margin[3]) / (float) bmpHeight + margin[1];
                    pointArray[i] = new PointF(a, b);
                }
                drawcorners.ReDraw(pointArray[0], pointArray[1], pointArray[2], pointArray[3]);
                drawcorners.SetRegion(margin[0], margin[1], margin[0] + margin[2] - 1, margin[1] + margin[3] - 1);
                drawcorners.SetZoomFactor(1, 1);
                drawcorners.SetZoomRegion(new RectF(0, 0, 1, 1));
                // Set so later zooms read these on-screen corners back rather than reverting to
                // xArray and yArray.
                drawcorners.cornerChanged = true;
                break;
            case R.id.okButton:
                media.start();
                int[] xNew = new int[4];
                int[] yNew = new int[4];
                // The corners currently shown, under whatever zoom is active, are converted to
                // bitmap pixels.
                DisplayPointsToActualPoints(xNew, yNew);
                // The next screen receives only the file path and corner arrays, not this bitmap.
                bitmapRotated.recycle();
                Bundle b = new Bundle();
                b.putIntArray(AppConstants.bundleKeyX, xNew);
                b.putIntArray(AppConstants.bundleKeyY, yNew);
                Intent intent = new Intent(this, OutputImageView.class);
                intent.putExtras(b);
                intent.putExtra("InputFilePath", filePath);
                startActivity(intent);
                break;
            case R.id.returnButton:
                media.start();
                // Calls the superclass back handling directly.
                super.onBackPressed();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The click sound's player is freed with the screen.
        media.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's navigation arrow acts as back; the item is then still passed to
                // the superclass.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
