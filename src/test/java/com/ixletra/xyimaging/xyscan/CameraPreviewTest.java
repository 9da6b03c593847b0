/*
 * Robolectric tests of CameraPreview covering the resolution list, the flash button, capture, and
 * picks from the gallery chooser. start() builds and fully sets up a new activity. prefs() reads
 * the "XYScanSetting" preferences, which outlive each activity within a test, so a second start()
 * shows what the first one saved. started() checks that the next launched screen is MainActivity
 * and returns its "CapturedImage" path. The "xyscan.camera.picture" system property supplies the
 * captured picture in one test and is cleared after every test.
 */
package com.ixletra.xyimaging.xyscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    private static CameraPreview start() {
        return Robolectric.buildActivity(CameraPreview.class).setup().get();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("XYScanSetting", 0);
    }

    /**
     * Gives one line per resolution button, with "*" in front of the checked one, and ends with
     * the scale label's text, so one string comparison checks the whole list and the label.
     */
    private static String radioList(CameraPreview camera) {
        RadioGroup group = camera.findViewById(R.id.radioGroupResolution);
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton b = (RadioButton) group.getChildAt(i);
            list.append(b.isChecked() ? "*" : "").append(b.getText()).append('\n');
        }
        return list + ((TextView) camera.findViewById(R.id.textViewImageScale)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each call reads the next
     * launch.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("CapturedImage");
    }

    @After
    public void clearPicture() {
        // Without this, a picture path set in one test would be used by the capture in a later
        // test.
        System.clearProperty("xyscan.camera.picture");
    }

    // Job 8: the size near 8 MP in the 320x470 screen's aspect (4:3, 3264x2448) is chosen from the list; a chosen one is what the camera takes, and is kept.
    @Test
    public void resolutionListChoosesNearEightMegapixelsAndKeepsTheUsersChoice() {
        CameraPreview camera = start();
        // The first two %s mark row 3 or row 8 as checked with "*", and the third fills in the
        // scale label.
        String sizes = "1 : 3000W X 4000H\n2 : 2250W X 4000H\n%s3 : 2448W X 3264H\n4 : 1836W X 3264H\n"
                + "5 : 1944W X 2592H\n6 : 1536W X 2048H\n7 : 1080W X 1920H\n%s8 : 1200W X 1600H\n%s";
        assertEquals(String.format(sizes, "*", "", "8M\u22EE"), radioList(camera));

        camera.findViewById(R.id.fabImageScale).performClick();
        RadioGroup group = camera.findViewById(R.id.radioGroupResolution);
        // Child 7 is the eighth row (1200W X 1600H); the saved pictureID is that child index, 7.
        group.getChildAt(7).performClick();
        // Runs the work posted to the main looper before the preference and the capture are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, prefs().getInt("pictureID", -1));
        camera.findViewById(R.id.fabCapture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row lists the size as 1200W X 1600H, but the saved JPEG is expected to decode as
        // 1600x1200.
        assertEquals("image/jpeg 1600x1200", picture(started(camera)));
        // A new activity reads pictureID back, so row 8 is checked and the label changes.
        assertEquals(String.format(sizes, "", "*", "2M\u22EE"), radioList(start()));
    }

    /**
     * Decodes only the header, so no pixels are allocated; the result is "mime WxH", and an
     * unreadable file gives a null type with -1 sizes.
     */
    private static String picture(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return bounds.outMimeType + " " + bounds.outWidth + "x" + bounds.outHeight;
    }

    // Job 8: flash cycles AUTO, TORCH, OFF, ON, AUTO with its icon; the mode is saved and the next start goes on from it.
    // A turn to landscape keeps the screen and its flash and tells the new orientation.
    @Test
    public void flashCyclesAndIsRestored() {
        // The controller is kept so the same activity can be given a configuration change.
        ActivityController<CameraPreview> turned = Robolectric.buildActivity(CameraPreview.class).setup();
        Configuration land = new Configuration(turned.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Swapping the width and height in dp makes the new configuration look like the device was
        // turned.
        land.screenWidthDp = land.screenHeightDp;
        land.screenHeightDp = turned.get().getResources().getConfiguration().screenWidthDp;
        // Getting the same instance back means the activity handled the change itself rather than
        // being recreated.
        assertSame(turned.get(), turned.configurationChange(land).get());
        assertEquals("landscape", ShadowToast.getTextOfLatestToast());
        View flash = turned.get().findViewById(R.id.flash);
        // Six clicks from the starting mode end on OFF, and each step is checked against both the
        // saved flashID and the button's icon.
        int[][] modes = {{AppConstants.FLASH_TORCH, R.drawable.flash_torch}, {AppConstants.FLASH_OFF, R.drawable.flash_off},
                {AppConstants.FLASH_ON, R.drawable.flash_on}, {AppConstants.FLASH_AUTO, R.drawable.flash_auto},
                {AppConstants.FLASH_TORCH, R.drawable.flash_torch}, {AppConstants.FLASH_OFF, R.drawable.flash_off}};
        for (int[] mode : modes) {
            flash.performClick();
            assertEquals(mode[0], prefs().getInt("flashID", -1));
            assertEquals(mode[1], icon(flash));
        }
        // A new activity shows the saved OFF icon, and its next click goes on to ON, so the cycle
        // resumes from the stored mode.
        flash = start().findViewById(R.id.flash);
        assertEquals(R.drawable.flash_off, icon(flash));
        flash.performClick();
        assertEquals(AppConstants.FLASH_ON, prefs().getInt("flashID", -1));
    }

    /**
     * Robolectric records which drawable resource the button's image came from, so icons compare
     * by resource id.
     */
    private static int icon(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    // Job 9: capture writes a JPEG of the chosen size into Pictures/XYScan and opens the corner screen on it.
    @Test
    public void captureSavesJpegAndOpensCornerScreen() throws Exception {
        // The document photo is written as a JPEG into the cache, and its path, passed through the
        // system property, is what the capture returns.
        File seen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.jpg");
        System.setProperty("xyscan.camera.picture", TestImages.saveJpeg(TestImages.documentPhoto(), seen));
        CameraPreview camera = start();
        camera.findViewById(R.id.fabCapture).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File picture = new File(started(camera));
        // The saved file must sit directly in Pictures/XYScan in public external storage.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "XYScan"),
                picture.getParentFile());
        // With no choice stored, the default row 3 gives 3264x2448.
        assertEquals("image/jpeg 3264x2448", picture(picture.getPath()));
    }

    // Job 10: the gallery chooser asks for image/*; file and external-storage document Uris open the corner screen; a pick
    // with no file path says so, and it and cancel open nothing.
    @Test
    public void galleryPickOpensCornerScreenWithFilePath() {
        // Registers an external-storage documents provider with the documents-provider intent
        // filter so the second pick's Uri resolves to a known provider.
        ProviderInfo storage = new ProviderInfo();
        storage.packageName = "com.android.externalstorage";
        storage.name = "ExternalStorageProvider";
        storage.authority = "com.android.externalstorage.documents";
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addOrUpdateProvider(storage);
        pm.addIntentFilterForProvider(new ComponentName(storage.packageName, storage.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        CameraPreview camera = start();
        File external = Environment.getExternalStorageDirectory();
        // The picks cover a file Uri, an external-storage document whose id encodes
        // primary:Pictures/scan.jpg, and a downloads document that has no path here.
        Uri[] picks = {Uri.fromFile(new File(external, "DCIM/page.jpg")),
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2Fscan.jpg"),
                Uri.parse("content://com.android.providers.downloads.documents/document/12")};
        String[] paths = {external + "/DCIM/page.jpg", external + "/Pictures/scan.jpg", null};
        // The loop runs one step past the picks; that last step cancels the chooser instead of
        // picking.
        for (int i = 0; i <= picks.length; i++) {
            camera.findViewById(R.id.fabGallery).performClick();
            ShadowActivity.IntentForResult chooser = shadowOf(camera).getNextStartedActivityForResult();
            Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_GET_CONTENT + " image/*",
                    chooser.intent.getAction() + " " + get.getAction() + " " + get.getType());
            if (i < picks.length) {
                // Delivers the pick to the activity as the result of the chooser request just
                // started.
                shadowOf(camera).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picks[i]));
                if (paths[i] != null) {
                    assertEquals(paths[i], started(camera));
                } else {
                    // With no file path, MainActivity must not open; the next started activity is
                    // a chooser, and a toast reports the failure.
                    assertEquals(Intent.ACTION_CHOOSER, shadowOf(camera).getNextStartedActivity().getAction());
                    assertEquals("Unable to open the image", ShadowToast.getTextOfLatestToast());
                }
            } else {
                shadowOf(camera).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
                assertEquals(Intent.ACTION_CHOOSER, shadowOf(camera).getNextStartedActivity().getAction());
            }
        }
    }
}
