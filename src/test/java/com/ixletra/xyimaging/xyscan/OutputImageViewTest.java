/*
 * Runs the output screen end to end under Robolectric: each test builds the corner screen on a
 * saved test photo, presses OK and starts OutputImageView with the intent that produced, so the
 * page arrives through the real corner hand-off. setUp resets the static state in AppConstants and
 * OutputImageView that tests change, since it lives on from test to test. Filters finish behind a
 * progress dialog, so press polls until that dialog is closed and the view shows the displayed
 * image. Pixel helpers (luma, darkRuns, colours, count, seen) turn bitmaps into numbers for the
 * assertions, and saved files are read back from disk as JPEG bytes, PNG bytes or through
 * PdfReader.
 */
package com.ixletra.xyimaging.xyscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import com.lowagie.text.pdf.PdfReader;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import uz.shift.colorpicker.LineColorPicker;

@RunWith(RobolectricTestRunner.class)
public class OutputImageViewTest {
    /**
     * Docs under the output media directory, made the save folder in setUp; saved files and their
     * names are checked here.
     */
    private File docs;

    @Before
    public void setUp() {
        docs = new File(RealPathUtil.getOutputMediaDir(), "Docs");
        docs.mkdirs();
        AppConstants.directoryToSave = docs.getPath();
        // Page number 1 makes the next save start a new document; the PDF tests move it to 2,
        // after which a save appends to the earlier PDF.
        OutputImageView.changePageNo(1);
        AppConstants.changePageSizeIndex(0);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The corner screen on the test photo, its OK (after "full image" when full) into the output screen. */
    private OutputImageView open(boolean full) throws Exception {
        String photo = TestImages.saveJpeg(TestImages.documentPhoto(), new File(Environment.getExternalStorageDirectory(), "photo.jpg"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("CapturedImage", photo);
        MainActivity corners = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        idle();
        // Full screen first makes the corners the whole photo, so the output shows the photo as it
        // is.
        if (full) click(corners, R.id.fullScreenButton);
        click(corners, R.id.okButton);
        // The intent MainActivity started carries the photo path and the corners, so the output
        // screen is built from exactly what the corner screen handed on.
        return Robolectric.buildActivity(OutputImageView.class, shadowOf(corners).getNextStartedActivity()).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static Bitmap shown(OutputImageView out) {
        return ((BitmapDrawable) out.view.getDrawable()).getBitmap();
    }

    /**
     * Clicks a tool button and waits (bounded) until the worker has shown its page and closed its dialog; meanwhile
     * the page on screen is never a recycled one.
     */
    private static Bitmap press(OutputImageView out, int id) throws InterruptedException {
        out.findViewById(id).performClick();
        // At most 500 rounds of 10 ms plus looper idling, about five seconds; the loop ends once
        // no dialog shows and the view's bitmap is the one getDisplayedImage returns.
        for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog().isShowing() || out.getDisplayedImage() != shown(out)); i++) {
            assertFalse(shown(out).isRecycled());
            Thread.sleep(10);
            idle();
        }
        // If the bound runs out with the dialog still up, the test fails here instead of going on
        // with an unfinished filter.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return shown(out);
    }

    private static String title(OutputImageView out) {
        return out.getSupportActionBar().getTitle().toString();
    }

    private static int luma(int c) {
        // Integer luma from 0 to 255 with the ITU-R BT.601 weights 0.299, 0.587 and 0.114; e.g.
        // pure red gives 299 * 255 / 1000 = 76.
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    /** Dark runs (text lines) down the column x. */
    private static int darkRuns(Bitmap b, int x) {
        int runs = 0;
        // A run starts where a pixel is dark (luma below 100) and the one above it is not; rows
        // within 6 px of the top and bottom are skipped, so page edges don't count.
        for (int y = 6; y < b.getHeight() - 6; y++) if (luma(b.getPixel(x, y)) < 100 && luma(b.getPixel(x, y - 1)) >= 100) runs++;
        return runs;
    }

    private static Set<Integer> colours(Bitmap b) {
        Set<Integer> s = new HashSet<>();
        // Samples every 7th pixel in both directions and drops alpha, which keeps the set small
        // and lets black and white compare as 0 and 0xFFFFFF.
        for (int y = 0; y < b.getHeight(); y += 7) for (int x = 0; x < b.getWidth(); x += 7) s.add(b.getPixel(x, y) & 0xFFFFFF);
        return s;
    }

    /** {pixels matching p inside r (outset by 3), pixels matching p in all}. */
    private static int[] count(Bitmap b, IntPredicate p, RectF r) {
        int[] n = new int[2];
        // A negative inset grows r by 3 on each side, and the caller's rectangle changes with it.
        r.inset(-3, -3);
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) {
            if (p.test(b.getPixel(x, y))) {
                n[1]++;
                // Equal counts mean every matching pixel lies inside r.
                if (r.contains(x, y)) n[0]++;
            }
        }
        return n;
    }

    private static RectF toBitmap(OutputImageView out, RectF r) {
        Matrix m = new Matrix();
        // The inverse of the view's image matrix maps view coordinates to page bitmap pixels;
        // mapRect writes the result back into r.
        out.view.getImageMatrix().invert(m);
        m.mapRect(r);
        return r;
    }

    /** A grey level as the page view shows it through its colour filter. */
    private static int seen(OutputImageView out, int grey) {
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setColor(Color.rgb(grey, grey, grey));
        p.setColorFilter(out.view.getColorFilter());
        // One grey pixel is drawn through the view's own colour filter, so the result is what the
        // view would show for that level; only red is read, as the input is grey.
        new Canvas(b).drawRect(0, 0, 1, 1, p);
        return Color.red(b.getPixel(0, 0));
    }

    private static AlertDialog chooseFormat(OutputImageView out, int menu, int format) {
        shadowOf(out).clickMenuItem(menu);
        assertEquals("Select Format", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Format item 0 is PDF, 1 JPEG and 2 PNG, as the share test's extensions show; the dialog
        // returned is whatever the choice opened next, the File Name dialog on a fresh save.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static int density(byte[] jpeg, int at) {
        // Reads two bytes as an unsigned big-endian 16-bit number; e.g. 0x01, 0x2C gives 256 + 44
        // = 300.
        return (jpeg[at] & 255) << 8 | jpeg[at + 1] & 255;
    }

    @Test // job 12: OK on the corner screen shows the page straightened; full-image corners show the photo as it is
    public void showsPerspectiveCorrectedPage() throws Exception {
        Bitmap page = shown(open(false));
        assertEquals(762, page.getWidth(), 8);
        assertEquals(1041, page.getHeight(), 8);
        int w = page.getWidth() - 1, h = page.getHeight() - 1;
        // All four points 6 px inside the corners must be light, so the straightened page fills
        // the bitmap with paper up to its edges.
        for (int[] p : new int[][] {{6, 6}, {w - 6, 6}, {w - 6, h - 6}, {6, h - 6}}) assertTrue(luma(page.getPixel(p[0], p[1])) > 180);
        // Nine dark runs down the middle column are the test page's text lines, so the content
        // survived straightening.
        assertEquals(9, darkRuns(page, w / 2));
        Bitmap photo = shown(open(true));
        assertEquals(1000, photo.getWidth());
        assertEquals(1300, photo.getHeight());
        int green = photo.getPixel(5, 5);
        // Full-image corners leave the photo at 1000x1300, with its dark green background at the
        // corner.
        assertTrue(Color.green(green) > Color.red(green) + 20 && luma(green) < 80);
    }

    @Test // job 13: each filter shows a new page and its title; noise clean builds on the current result, B&W/gray/background start from the source; original brings the source back; rotate turns by 90°
    public void filtersReplaceThePage() throws Exception {
        OutputImageView out = open(false);
        Bitmap source = shown(out);
        Bitmap bw = press(out, R.id.bwconversion);
        assertEquals("B&W", title(out));
        // B&W leaves only black and white among the sampled pixels.
        assertEquals(Set.of(0, 0xFFFFFF), colours(bw));
        Bitmap clean = press(out, R.id.noiseclean);
        assertEquals("Noise Clean", title(out));
        // Noise clean makes a new bitmap instead of changing the B&W one.
        assertNotSame(bw, clean);
        assertEquals(Set.of(0, 0xFFFFFF), colours(clean));
        Set<Integer> grey = colours(press(out, R.id.grayconversion));
        assertEquals("Gray", title(out));
        assertTrue(grey.size() > 10);
        for (int c : grey) assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
        Bitmap white = press(out, R.id.cleanbackground);
        assertEquals("Clean Background", title(out));
        assertTrue(luma(source.getPixel(20, 20)) < 240 && luma(white.getPixel(20, 20)) > 248);
        // Original gives back the very source bitmap object, not a copy.
        assertSame(source, press(out, R.id.originalimage));
        assertEquals("Home", title(out));
        Bitmap turned = press(out, R.id.rotateimage);
        assertEquals("Rotate", title(out));
        assertEquals(source.getHeight(), turned.getWidth());
        assertEquals(source.getWidth(), turned.getHeight());
        int h = source.getHeight();
        // A clockwise quarter turn puts source (x, y) at (h - 1 - y, x), with h the source height;
        // e.g. source (20, 20) is read at (h - 21, 20).
        for (int[] p : new int[][] {{20, 20}, {400, 1}, {400, 220}, {30, 1000}})
            assertEquals(luma(source.getPixel(p[0], p[1])), luma(turned.getPixel(h - 1 - p[1], p[0])), 3);
    }

    @Test // job 14: colour correction: sliders show, a slider filters the page view, cancel resets them to 50 and hides them, OK keeps them
    public void colourCorrectionSliders() throws Exception {
        OutputImageView out = open(false);
        View sliders = out.findViewById(R.id.seekbarlinlay);
        SeekBar brightness = out.findViewById(R.id.seekBar1);
        press(out, R.id.colorcorrection);
        assertEquals(View.VISIBLE, sliders.getVisibility());
        assertEquals("Color Correction", title(out));
        brightness.setProgress(80);
        // Brightness at 80 shows grey 100 as 176, while at 50 the view shows 100 unchanged, so 50
        // is the neutral setting.
        assertEquals(176, seen(out, 100));
        // editno is cancel: it hides the sliders, returns brightness to 50 and restores the
        // neutral view.
        press(out, R.id.editno);
        assertEquals(View.GONE, sliders.getVisibility());
        assertEquals(50, brightness.getProgress());
        assertEquals(100, seen(out, 100));
        press(out, R.id.colorcorrection);
        brightness.setProgress(80);
        // edityes is OK: the sliders hide, the tool strip shows again and the brighter filter
        // stays.
        press(out, R.id.edityes);
        assertEquals(View.GONE, sliders.getVisibility());
        assertEquals(View.VISIBLE, out.findViewById(R.id.imagingScrollOption).getVisibility());
        assertEquals(176, seen(out, 100));
    }

    @Test // job 15: after a filter, text and paint go into the page where they show on screen; cancel leaves the page as it was
    public void textAndPaintAreDrawnWhereShown() throws Exception {
        OutputImageView out = open(false);
        // The page cleaned twice: the second filter runs warm and ends after the screen was laid out, as on a real photo.
        press(out, R.id.noiseclean);
        press(out, R.id.noiseclean);
        press(out, R.id.writeTextPaint);
        click(out, R.id.two_item_text);
        assertEquals("Add Text", title(out));
        ((EditText) out.findViewById(R.id.add_text_input)).setText("HELLO");
        ((LineColorPicker) out.findViewById(R.id.add_text_color_picker)).setSelectedColorPosition(2);
        idle();
        // The sticker's text rectangle is in view pixels; mapping it to page pixels lets the test
        // check that the applied text lands where it was shown.
        RectF text = toBitmap(out, ((TextStickerView) out.findViewById(R.id.textStickView)).getTextRect());
        assertTrue(new RectF(0, 0, shown(out).getWidth(), shown(out).getHeight()).contains(text));
        click(out, R.id.add_text_apply);
        // Colour picker position 2 is the red counted here.
        int[] red = count(shown(out), c -> Color.red(c) > 150 && Color.green(c) < 100 && Color.blue(c) < 100, text);
        assertTrue(red[0] > 100);
        // More than 100 red pixels, with every one of them inside the text rectangle grown by 3.
        assertEquals(red[0], red[1]);
        assertEquals("Home", title(out));

        press(out, R.id.writeTextPaint);
        click(out, R.id.two_item_paint);
        ((LineColorPicker) out.findViewById(R.id.paint_color_picker)).setSelectedColorPosition(4);
        int[] action = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Three events from (80, 120) through (160, 125) to (240, 130), x growing by 80 and y by
        // 5, at event times 0, 1 and 2; picker position 4 is the blue counted below.
        for (int i = 0; i < 3; i++) out.mPaintView.dispatchTouchEvent(MotionEvent.obtain(0, i, action[i], 80 + 80 * i, 120 + 5 * i, 0));
        // stroke bounds the line in view pixels and mid is its middle touch point; both are mapped
        // to page pixels before the paint is applied.
        RectF stroke = toBitmap(out, new RectF(80, 120, 240, 130)), mid = toBitmap(out, new RectF(160, 125, 160, 125));
        click(out, R.id.paint_apply);
        Bitmap painted = shown(out);
        // 10 px here and 3 more in count leave room for the stroke's thickness around the touched
        // line.
        stroke.inset(-10, -10);
        int[] blue = count(painted, c -> Color.blue(c) > 150 && Color.red(c) < 100 && Color.green(c) < 100, stroke);
        assertTrue(blue[0] > 1000);
        assertEquals(blue[0], blue[1]);
        // The middle touch point must be exactly blue in the page.
        assertEquals(Color.BLUE, painted.getPixel((int) mid.left, (int) mid.top));

        press(out, R.id.writeTextPaint);
        click(out, R.id.two_item_text);
        ((EditText) out.findViewById(R.id.add_text_input)).setText("GONE");
        click(out, R.id.add_text_cancel);
        // Cancel keeps the same bitmap object, so nothing was drawn into the page.
        assertSame(painted, shown(out));
    }

    @Test // job 16 (+19): JPEG/PNG saved under the next free name, renamed by the "File Name" dialog with a thumbnail for the folder grid,
    // never onto another file; the JPEG carries the chosen page size's DPI, built-in or the user's
    public void savesImagesWithNameThumbnailAndDpi() throws Exception {
        // Index 2 is A4, as the settings test's label shows, 8.3 by 11.7 inches, the size the DPI
        // below is computed from.
        AppConstants.changePageSizeIndex(2);
        // An existing XYScan_Doc.jpg makes the default name taken, so the save goes to
        // XYScan_Doc1.
        new File(docs, "XYScan_Doc.jpg").createNewFile();
        OutputImageView out = open(false);
        Bitmap page = out.getDisplayedImage();
        AlertDialog name = chooseFormat(out, R.id.action_save, 1);
        assertEquals("File Name", shadowOf(name).getTitle());
        EditText input = (EditText) shadowOf(name).getView();
        assertEquals("XYScan_Doc1", input.getText().toString());
        // The file is written before the File Name dialog is answered, under the free name;
        // renaming then moves it.
        assertTrue(new File(docs, "XYScan_Doc1.jpg").exists());
        input.setText("Invoice");
        name.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        File jpg = new File(docs, "Invoice.jpg");
        assertFalse(new File(docs, "XYScan_Doc1.jpg").exists());
        byte[] data = Files.readAllBytes(jpg.toPath());
        // In a JFIF header byte 13 is the density unit, 1 meaning dots per inch, and bytes 14 and
        // 16 start the X and Y densities; e.g. a page 762 px wide on A4 gives 762 / 8.3 = 91.8,
        // stored as 92.
        assertEquals(1, data[13]);
        assertEquals(Math.round(page.getWidth() / 8.3f), density(data, 14));
        assertEquals(Math.round(page.getHeight() / 11.7f), density(data, 16));
        assertEquals(page.getWidth(), BitmapFactory.decodeFile(jpg.getPath()).getWidth());
        // The thumbnail goes to the app-private directory named after the save folder, at 150x150.
        Bitmap thumb = BitmapFactory.decodeFile(new File(out.getDir("Docs", 0), "Invoice.jpg").getPath());
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());

        out.getSharedPreferences("XYScanSetting", 0).edit()
                .putString("newPageConfig", "Card|3.5 inches x 2 inches^Wide|10 inches x 5 inches^").commit();
        // The user's entries follow the built-in sizes, Card at 9 and Wide at 10, so this save
        // uses 10 by 5 inches.
        AppConstants.changePageSizeIndex(10);
        name = chooseFormat(out, R.id.action_save, 1);
        ((EditText) shadowOf(name).getView()).setText("Invoice");
        name.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // Invoice.jpg already exists, so the rename is refused, Invoice.jpg keeps its bytes and
        // the new save stays as XYScan_Doc1.jpg.
        assertEquals("Unable to rename file", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertArrayEquals(data, Files.readAllBytes(jpg.toPath()));
        data = Files.readAllBytes(new File(docs, "XYScan_Doc1.jpg").toPath());
        // Wide page: width over 10 and height over 5 inches; e.g. a page 1041 px high gives 208.2,
        // stored as 208.
        assertEquals(Math.round(page.getWidth() / 10f), density(data, 14));
        assertEquals(Math.round(page.getHeight() / 5f), density(data, 16));

        name = chooseFormat(out, R.id.action_save, 2);
        // No XYScan_Doc.png exists yet, so the default name is free without a number: names are
        // taken per extension.
        assertEquals("XYScan_Doc", ((EditText) shadowOf(name).getView()).getText().toString());
        name.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        byte[] png = Files.readAllBytes(new File(docs, "XYScan_Doc.png").toPath());
        // Bytes 1 to 3 of the PNG signature spell PNG.
        assertEquals("PNG", new String(png, 1, 3));
        assertEquals(page.getHeight(), BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
        assertTrue(new File(out.getDir("Docs", 0), "XYScan_Doc.png").exists());
    }

    @Test // job 16 (+17): PDF named by the user; "add more page?" Yes goes to the camera for page 2, which the next run of the screen appends
    // to the same file, a turned page as it is; that PDF is what the second page's share sends
    public void pdfCollectsPagesIntoOneFile() throws Exception {
        // The author set here must appear in the PDF's Author info field.
        AppConstants.changeAuthorName("Ann");
        OutputImageView out = open(false);
        AlertDialog name = chooseFormat(out, R.id.action_save, 0);
        ((EditText) shadowOf(name).getView()).setText("Report");
        name.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        File pdf = new File(docs, "Report.pdf");
        PdfReader first = new PdfReader(pdf.getPath());
        assertEquals(1, first.getNumberOfPages());
        assertEquals("Ann", first.getInfo().get("Author"));
        assertTrue(new File(out.getDir("Docs", 0), "Report.pdf").exists());
        // Yes to "add more page?" starts the camera with CLEAR_TOP and raises the page number to
        // 2.
        moreYes();
        Intent camera = shadowOf(out).getNextStartedActivity();
        assertEquals(CameraPreview.class.getName(), camera.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, camera.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals(2, OutputImageView.pageno);

        // With the page number at 2, this save asks for no format or name, appends to Report.pdf
        // and asks again about more pages.
        OutputImageView second = open(false);
        press(second, R.id.rotateimage);
        shadowOf(second).clickMenuItem(R.id.action_save);
        assertEquals("Do you want to add more page?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        PdfReader merged = new PdfReader(pdf.getPath());
        assertEquals(2, merged.getNumberOfPages());
        // Page 1 is 595x842 points, A4 portrait, and the rotated page 2 is landscape 842x595, so a
        // turned page keeps its orientation.
        assertEquals("595x842 842x595", size(merged, 1) + " " + size(merged, 2));
        // No second file appears in the folder; the page went into Report.pdf.
        assertArrayEquals(new String[] {"Report.pdf"}, docs.list());

        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // FileProvider keeps its path strategies in a static cache per authority; the clear above
        // keeps one built in an earlier test, against other storage directories, from being used.
        shadowOf(second).clickMenuItem(R.id.action_share);
        Uri uri = shadowOf(second).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        // The share of page 2 points at the merged Report.pdf through the provider's
        // external_files path.
        assertEquals("content://com.ixletra.xyimaging.xyscan.provider/external_files/XYScan/Docs/Report.pdf", uri.toString());
    }

    /** Answers Yes to "add more page?". */
    private static void moreYes() {
        AlertDialog more = null;
        // The prompt need not be the latest dialog, so every shown dialog is searched by its
        // message.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && "Do you want to add more page?".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) more = (AlertDialog) d;
        more.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test // job 16: a PDF whose File Name dialog is dismissed keeps its first name, and the next page goes into it
    public void pdfKeepsPagesWhenNotRenamed() throws Exception {
        // previousPdfFile is static; clearing it keeps a PDF from an earlier test from taking this
        // test's pages.
        OutputImageView.previousPdfFile = null;
        // Cancelling the File Name dialog leaves the PDF under its default name, XYScan_Doc.pdf.
        chooseFormat(open(false), R.id.action_save, 0).cancel();
        idle();
        moreYes();
        shadowOf(open(false)).clickMenuItem(R.id.action_save);
        // The second screen's save appends, so the unrenamed file ends with two pages.
        assertEquals(2, new PdfReader(new File(docs, "XYScan_Doc.pdf").getPath()).getNumberOfPages());
    }

    private static String size(PdfReader pdf, int page) {
        // Page size in PDF points, each side rounded, as width x height.
        return Math.round(pdf.getPageSize(page).getWidth()) + "x" + Math.round(pdf.getPageSize(page).getHeight());
    }

    @Test // job 16: the name rules saving rests on: a free name is kept, a taken one gets the next free number, no dots besides the extension's
    public void newFileNameRules() throws Exception {
        String dir = docs.getPath();
        assertEquals("XYScan_Doc.pdf", RealPathUtil.GetNewFileName(dir, "XYScan_Doc.pdf"));
        new File(docs, "XYScan_Doc.pdf").createNewFile();
        new File(docs, "XYScan_Doc1.pdf").createNewFile();
        // Both XYScan_Doc.pdf and XYScan_Doc1.pdf are taken, so the first free number is 2.
        assertEquals("XYScan_Doc2.pdf", RealPathUtil.GetNewFileName(dir, "XYScan_Doc.pdf"));
        assertEquals("XYScan_Doc.png", RealPathUtil.GetNewFileName(dir, "XYScan_Doc.png"));
        // Dots in the base name are dropped, so Scan.2024.pdf becomes Scan2024.pdf.
        assertEquals("Scan2024.pdf", RealPathUtil.GetNewFileName(dir, "Scan.2024.pdf"));
    }

    @Test // job 17: share writes the chosen format and sends it through the FileProvider with its type
    public void shareSendsFileThroughProvider() throws Exception {
        // The same FileProvider cache clear as in the PDF test, done through plain reflection.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        OutputImageView out = open(false);
        // Item i of the format dialog pairs with the extension and MIME type at the same index.
        String[] ext = {"pdf", "jpg", "png"}, type = {"application/pdf", "application/jpeg", "application/png"};
        for (int i = 0; i < 3; i++) {
            chooseFormat(out, R.id.action_share, i);
            Intent send = shadowOf(out).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(type[i], send.getType());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://com.ixletra.xyimaging.xyscan.provider/external_files/XYScan/Docs/XYScan_Doc." + ext[i], uri.toString());
            // Each share writes its file into the save folder under the default name, with more
            // than 100 bytes of content.
            assertTrue(new File(docs, "XYScan_Doc." + ext[i]).length() > 100);
        }
    }

    @Test // job 18: settings apply quality and author on OK (an empty author keeps the old one); the page-size label names the default and opens the page-size screen
    public void settingsApplyQualityAuthorAndPageSize() throws Exception {
        AppConstants.changePageSizeIndex(2);
        OutputImageView out = open(false);
        shadowOf(out).clickMenuItem(R.id.action_settings);
        idle();
        TextView label = out.findViewById(R.id.textView_pagesize);
        // Index 2 shows its name, A4, between arrow marks.
        assertEquals("<   A4   >", label.getText().toString());
        label.performClick();
        assertEquals(PageSizeActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        ViewGroup quality = (ViewGroup) ((ViewGroup) out.findViewById(R.id.quality_container)).getChildAt(0);
        ((SeekBar) quality.getChildAt(1)).setProgress(4);
        // Quality seekbar progress 4 reads as quality 50; the row's first child is its label and
        // the second the bar.
        assertEquals("Quality: 50", ((TextView) quality.getChildAt(0)).getText().toString());
        ((EditText) out.findViewById(R.id.simpleEditText)).setText("Ann");
        click(out, R.id.fragement_ok);
        assertEquals(50, AppConstants.qualityFactor);
        assertEquals("Ann", AppConstants.authorName);
        // After OK the settings view holding this button is gone.
        assertNull(out.findViewById(R.id.fragement_ok));

        out.getSharedPreferences("XYScanSetting", 0).edit().putString("newPageConfig", "Card|3.5 inches x 2 inches^").commit();
        // With one user entry, Card sits at index 9, after the built-in sizes.
        AppConstants.changePageSizeIndex(9);
        shadowOf(out).clickMenuItem(R.id.action_settings);
        idle();
        assertEquals("<   Card   >", ((TextView) out.findViewById(R.id.textView_pagesize)).getText().toString());
        click(out, R.id.fragement_ok);
        // This second OK changes no field, and the author stays Ann.
        assertEquals("Ann", AppConstants.authorName);
    }
}
