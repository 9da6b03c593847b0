/*
 * Drives the corner-adjust screen under Robolectric on a saved test photo and checks the page
 * corners it finds, shows and hands on. Each test writes a photo with photo and opens the screen
 * with start, which also runs pending main-looper work so detection has finished. Corners are then
 * read through shown or shownInImage, and OK is pressed through ok, which checks the next screen's
 * intent and returns its corner arrays. touch builds multi-pointer events by hand so that drag and
 * pinch can play finger gestures onto the image view, and assertNear compares all eight
 * coordinates within a tolerance.
 */
package com.ixletra.xyimaging.xyscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Writes the bitmap as DCIM/page.jpg under external storage and returns the path saveJpeg
     * reports, which is what start puts in the intent and ok expects back.
     */
    private static String photo(Bitmap bitmap) throws Exception {
        return TestImages.saveJpeg(bitmap, new File(Environment.getExternalStorageDirectory(), "DCIM/page.jpg"));
    }

    private static MainActivity start(String path) {
        // Robolectric's media-player shadow needs info for each data source it prepares; this
        // provider answers any source with a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("CapturedImage", path);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // setup runs create, start and resume; idling the main looper afterwards runs any work
        // posted during them, so the corners read next are the ones finally shown.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ZoomableImageView image(MainActivity a) {
        return a.findViewById(R.id.imageView1);
    }

    /** The corners shown, in view pixels: x0, y0, ... x3, y3. */
    private static float[] shown(MainActivity a) {
        PointF[] c = new PointF[4];
        ((DrawView) a.findViewById(R.id.drawView1)).GetCorners(c);
        return new float[] {c[0].x, c[0].y, c[1].x, c[1].y, c[2].x, c[2].y, c[3].x, c[3].y};
    }

    /** The corners shown, mapped through the image view's matrix into image pixels. */
    private static float[] shownInImage(MainActivity a) {
        float[] p = shown(a);
        Matrix inverse = new Matrix();
        // The image matrix maps bitmap pixels to view pixels, so its inverse takes the shown
        // corners back to image pixels, the units detection and OK work in.
        image(a).getImageMatrix().invert(inverse);
        inverse.mapPoints(p);
        return p;
    }

    private static float[] ok(MainActivity a, String path) {
        a.findViewById(R.id.okButton).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OutputImageView.class.getName(), next.getComponent().getClassName());
        assertEquals(path, next.getStringExtra("InputFilePath"));
        // The next screen gets x and y as separate int arrays; corners interleaves them into the
        // x0, y0 ... x3, y3 order that shown uses, so both can go through assertNear.
        return corners(next.getIntArrayExtra("keyForXArray"), next.getIntArrayExtra("keyForYArray"));
    }

    private static float[] corners(int[] x, int[] y) {
        return new float[] {x[0], y[0], x[1], y[1], x[2], y[2], x[3], y[3]};
    }

    private static void touch(View v, int action, float... xy) {
        // Each x, y pair is one pointer, with pointer ids 0 to n-1 in order; e.g. touch(v,
        // ACTION_MOVE, 1, 2, 3, 4) moves pointer 0 to (1, 2) and pointer 1 to (3, 4).
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, meta and button state are 0, x and y precision are
        // 1, and device, edge flags, source and flags are 0, so only the action and positions
        // differ between calls.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void drag(View v, float fromX, float fromY, float toX, float toY) {
        // One move straight to the target: the view sees a down, a single move and an up, with no
        // points in between.
        touch(v, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(v, MotionEvent.ACTION_MOVE, toX, toY);
        touch(v, MotionEvent.ACTION_UP, toX, toY);
    }

    /** Two fingers through the centre, spread from 80 to 300 px apart. */
    private static void pinch(View v) {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        // The pointer index shifted into the action marks pointer 1 as the finger going down; the
        // span then grows from 80 to 190 to 300 px over the two moves, 3.75 times in all.
        touch(v, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x, y - 80);
        touch(v, MotionEvent.ACTION_MOVE, x, y + 95, x, y - 95);
        touch(v, MotionEvent.ACTION_MOVE, x, y + 150, x, y - 150);
        // Pointer 1 lifts first and the remaining finger goes up alone, so the gesture ends as a
        // two-finger pinch does.
        touch(v, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y + 150, x, y - 150);
        touch(v, MotionEvent.ACTION_UP, x, y + 150);
    }

    private static void assertNear(float[] expected, float[] actual, float tolerance) {
        for (int i = 0; i < 8; i++) {
            assertEquals("coordinate " + i, expected[i], actual[i], tolerance);
        }
    }

    // Job 11: the page's corners are found and shown on it; OK hands them in image pixels to the output screen.
    @Test
    public void cornerScreenShowsPageCornersAndOkOpensOutput() throws Exception {
        String path = photo(TestImages.documentPhoto());
        MainActivity a = start(path);
        assertEquals("Adjust Corners", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        float[] page = corners(TestImages.PAGE_X, TestImages.PAGE_Y);
        // The found corners must lie within 3 image pixels of the page drawn into the test photo,
        // both as shown on screen and as passed on by OK.
        assertNear(page, shownInImage(a), 3);
        assertNear(page, ok(a, path), 3);
    }

    // Rotation: an EXIF-rotated photo is shown upright and the rotated page's corners are found.
    @Test
    public void exifRotatedPhotoIsShownUpright() throws Exception {
        String path = photo(TestImages.documentPhoto());
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        MainActivity a = start(path);
        Drawable shownImage = image(a).getDrawable();
        // The stored photo is 1000x1300 (the full-image corners in the drag test end at 999,
        // 1299), so after the quarter turn the displayed drawable is 1300 wide and 1000 high.
        assertEquals("1300x1000", shownImage.getIntrinsicWidth() + "x" + shownImage.getIntrinsicHeight());
        float[] rotated = new float[8];
        for (int i = 0; i < 4; i++) {
            // A clockwise quarter turn takes a point (x, y) to (PAGE_H - 1 - y, x), and the old
            // corner before each one in the ring becomes it: new corner i is old corner (i + 3) %
            // 4, e.g. new corner 0 comes from old corner 3.
            rotated[2 * i] = TestImages.PAGE_H - 1 - TestImages.PAGE_Y[(i + 3) % 4];
            rotated[2 * i + 1] = TestImages.PAGE_X[(i + 3) % 4];
        }
        assertNear(rotated, ok(a, path), 3);
    }

    // Fallback: when no page is found the corners are those of the whole image.
    @Test
    public void uniformPhotoFallsBackToWholeImage() throws Exception {
        Bitmap plain = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.GRAY);
        String path = photo(plain);
        // Corners are inclusive pixel positions: a 600x800 image has 599 and 799 as its last
        // column and row, and tolerance 0 requires exactly those.
        assertArrayEquals(new float[] {0, 0, 599, 0, 599, 799, 0, 799}, ok(start(path), path), 0);
    }

    // Dragging a ball (taken at or near its centre) moves its corner, a tap the diagonal rule refuses moves none; "corner" restores the found corners, "full screen" takes the whole image, back finishes.
    @Test
    public void dragAndCornerButtons() throws Exception {
        MainActivity a = start(photo(TestImages.documentPhoto()));
        ZoomableImageView v = image(a);
        float[] found = shown(a);
        // Drags from the found top-left corner's centre to (90, 60); only x0 and y0 may change,
        // within half a view pixel.
        drag(v, found[0], found[1], 90, 60);
        float[] moved = found.clone();
        moved[0] = 90;
        moved[1] = 60;
        assertArrayEquals(moved, shown(a), 0.5f);

        a.findViewById(R.id.cornerButton).performClick();
        assertArrayEquals(found, shown(a), 0.01f);
        // A zero-length drag at (170, 120); the corners must stay exactly as restored.
        drag(v, 170, 120, 170, 120);
        assertArrayEquals(found, shown(a), 0.01f);
        // A touch at the upper left of the drawn ball takes it as well.
        float half = ((DrawView) a.findViewById(R.id.drawView1)).colorballs.get(0).getWidthOfBall() / 2f;
        // The same end point as the first drag, so the result must equal that drag's result.
        drag(v, found[0] - half, found[1] - half, 90, 60);
        assertArrayEquals(moved, shown(a), 0.5f);

        a.findViewById(R.id.fullScreenButton).performClick();
        // Full screen puts the corners on the photo's outer pixels of its 1000x1300 area, checked
        // in image pixels because the view scales the photo.
        assertNear(new float[] {0, 0, 999, 0, 999, 1299, 0, 1299}, shownInImage(a), 2);
        a.findViewById(R.id.returnButton).performClick();
        assertTrue(a.isFinishing());
    }

    // Zoom: a pinch keeps the corners on the same image points, for found and for dragged corners.
    @Test
    public void pinchZoomKeepsCornersOnTheImage() throws Exception {
        String path = photo(TestImages.documentPhoto());
        MainActivity a = start(path);
        ZoomableImageView v = image(a);
        float[] before = shownInImage(a);
        pinch(v);
        // A zoom above 1.5 shows the pinch took effect, so corners still matching in image pixels
        // means the drawn corners moved with the image.
        assertTrue(v.getCurrentZoom() > 1.5f);
        assertNear(before, shownInImage(a), 2);

        a.findViewById(R.id.cornerButton).performClick();
        float[] found = shown(a);
        // found[4], found[5] is corner 2, dragged to (240, 300) so the second pinch checks a
        // user-placed corner rather than a found one.
        drag(v, found[4], found[5], 240, 300);
        before = shownInImage(a);
        pinch(v);
        assertTrue(v.getCurrentZoom() > 1.5f);
        assertNear(before, shownInImage(a), 2);
        // OK after zooming must hand over the dragged corners in image pixels, not in zoomed view
        // positions.
        assertNear(before, ok(a, path), 2);
    }
}
