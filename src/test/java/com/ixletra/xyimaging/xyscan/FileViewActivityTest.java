/*
 * Robolectric tests of FileViewActivity, reached the way a user gets there: from a folder row in
 * MyDocsActivity. Before each test, the "Scans" folder gets two JPEGs and a minimal PDF, and
 * FileOperations.saveToInternalStorage stores a thumbnail for each file in the app's private
 * "Scans" directory. That directory also gets junk.bin, which matches no file. open() clicks the
 * launcher row, checks the intent it produced, and builds FileViewActivity with that intent.
 * cells() reads the names of the grid's laid-out cells after idling the main looper. The tests
 * cover thumbnails, search, opening a PDF or an image, and sharing and deleting several files at
 * once.
 */
package com.ixletra.xyimaging.xyscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileViewActivityTest {
    /**
     * open() asserts that AppConstants.directoryToSave equals this path after the launcher click.
     */
    private final File dir = new File(RealPathUtil.getOutputMediaDir(), "Scans");
    private final Bitmap photo = TestImages.documentPhoto();

    @Before
    public void folderWithFiles() throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The launcher instance serves as the Context for saving thumbnails and for getDir below.
        MyDocsActivity launcher = Robolectric.buildActivity(MyDocsActivity.class).setup().get();
        TestImages.saveJpeg(photo, new File(dir, "page.jpg"));
        // A bare PDF header and end marker, enough to be listed as doc.pdf.
        Files.write(new File(dir, "doc.pdf").toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        TestImages.saveJpeg(photo, new File(dir, "cover.jpg"));
        // One thumbnail per file name in the folder, under the same name.
        for (String name : dir.list()) FileOperations.saveToInternalStorage(launcher, photo, "Scans", name, 1);
        // A stray file in the thumbnail directory; the delete test shows it survives because no
        // file in the folder has its name.
        Files.write(new File(launcher.getDir("Scans", Context.MODE_PRIVATE), "junk.bin").toPath(), new byte[]{1, 2});
    }

    private FileViewActivity open() {
        MyDocsActivity launcher = Robolectric.buildActivity(MyDocsActivity.class).setup().get();
        MyDocsActivityTest.idle();
        ListView list = launcher.findViewById(R.id.list);
        // The row position comes from the launcher's listed names, and it is used as the position
        // and the id of the click.
        int pos = MyDocsActivityTest.rows(launcher).indexOf("Scans");
        list.performItemClick(list.getChildAt(pos), pos, pos);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FileViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Scans", intent.getStringExtra("folderName"));
        assertEquals(dir.getPath(), AppConstants.directoryToSave);
        FileViewActivity a = Robolectric.buildActivity(FileViewActivity.class, intent).setup().get();
        MyDocsActivityTest.idle();
        return a;
    }

    private static GridView grid(Activity a) {
        return a.findViewById(R.id.thumbnailsGridView);
    }

    private static SearchView search(Activity a) {
        return (SearchView) ((Toolbar) a.findViewById(R.id.fileview_toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    /**
     * Only child views that are laid out are read, so the result reflects what the grid currently
     * shows.
     */
    private static List<String> cells(Activity a) {
        MyDocsActivityTest.idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid(a).getChildCount(); i++) {
            names.add(((TextView) grid(a).getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }
        return names;
    }

    /**
     * Returns null when the tap started no activity.
     */
    private static Intent tap(Activity a, String name) {
        int pos = cells(a).indexOf(name);
        grid(a).performItemClick(grid(a).getChildAt(pos), pos, pos);
        MyDocsActivityTest.idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * A pixel passes when green exceeds red by more than 15 and stays below 110, for example green
     * 90 with red 32; the failure message shows it in hex.
     */
    private static void assertDarkGreen(int c) {
        assertTrue(Integer.toHexString(c), Color.green(c) > Color.red(c) + 15 && Color.green(c) < 110);
    }

    // Job 6: a launcher row opens the folder's grid of decodable thumbnails; search narrows it.
    @Test
    public void openFolderShowsThumbnailsAndSearch() {
        FileViewActivity a = open();
        assertEquals("Scans", ((Toolbar) a.findViewById(R.id.fileview_toolbar)).getTitle());
        // Sorted because the grid order is not fixed by the test.
        assertEquals(List.of("cover.jpg", "doc.pdf", "page.jpg"), cells(a).stream().sorted().toList());
        Bitmap thumb = ((BitmapDrawable) ((ImageView) grid(a).getChildAt(0).findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // Thumbnails are 150 px wide, unlike the full-width image in tapImageShowsIt.
        assertEquals(150, thumb.getWidth());
        assertDarkGreen(thumb.getPixel(2, 2));

        // The upper-case query still finds page.jpg, so matching ignores case; false means the
        // query is set without being submitted.
        search(a).setQuery("PAG", false);
        assertEquals(List.of("page.jpg"), cells(a));
        // The capture button is hidden while the search is active.
        assertEquals(View.GONE, a.findViewById(R.id.fabCapture_fileview).getVisibility());
        search(a).setQuery("", false);
        assertEquals(3, cells(a).size());
    }

    // Job 6: a PDF opens in a viewer through the FileProvider, or a toast says there is none.
    @Test
    public void tapPdfOpensViewerOrToast() {
        FileViewActivity a = open();
        Intent view = tap(a, "doc.pdf");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The content Uri is built from the provider authority, its external_files root and the
        // file's path below external storage.
        assertEquals("content://com.ixletra.xyimaging.xyscan.provider/external_files/XYScan/Scans/doc.pdf", view.getData().toString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // From here Robolectric resolves only registered activities, and no PDF viewer is
        // registered, so the second tap starts nothing and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(tap(a, "doc.pdf"));
        assertEquals("No Application Available to View PDF", ShadowToast.getTextOfLatestToast());
    }

    // Job 20: an image opens SingleMediaActivity, which shows it.
    @Test
    public void tapImageShowsIt() {
        Intent intent = tap(open(), "page.jpg");
        assertEquals(SingleMediaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(dir, "page.jpg").getPath(), intent.getStringExtra("path"));
        SingleMediaActivity single = Robolectric.buildActivity(SingleMediaActivity.class, intent).setup().get();
        MyDocsActivityTest.idle();
        // The activity keeps itself in a static context field.
        assertSame(single, SingleMediaActivity.context);
        Bitmap shown = ((BitmapDrawable) ((ImageView) single.findViewById(R.id.single_media_image)).getDrawable()).getBitmap();
        // The page is shown at its full width, not as a 150 px thumbnail.
        assertEquals(TestImages.PAGE_W, shown.getWidth());
        assertDarkGreen(shown.getPixel(5, 5));
    }

    // Job 7: multi-select shares the checked files (ACTION_SEND_MULTIPLE in a chooser, through the FileProvider), then deletes files, thumbnails and cells for good.
    @Test
    public void multiSelectShareAndDelete() throws Exception {
        FileViewActivity a = open();
        // A share target that accepts ACTION_SEND_MULTIPLE for any type, so the send intent has an
        // activity to resolve to.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName sharer = new ComponentName("org.example.share", "org.example.share.Send");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(sharer);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(sharer, filter);

        selectAndClick(a, R.id.multi_selection__share, "doc.pdf", "page.jpg");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String provider = "content://com.ixletra.xyimaging.xyscan.provider/external_files/XYScan/Scans/";
        // Sorted because the Uri order follows the checked positions, not the names.
        assertEquals(List.of(provider + "doc.pdf", provider + "page.jpg"), uris.stream().map(Uri::toString).sorted().toList());

        selectAndClick(a, R.id.multi_selection_delete, "doc.pdf", "page.jpg");
        // Only cover.jpg is left in the folder.
        assertArrayEquals(new String[]{"cover.jpg"}, dir.list());
        // Both thumbnails went with their files, and junk.bin stays.
        assertEquals(List.of("cover.jpg", "junk.bin"), Arrays.stream(a.getDir("Scans", Context.MODE_PRIVATE).list()).sorted().toList());
        assertEquals(List.of("cover.jpg"), cells(a));
        // A query that matched doc.pdf before now finds nothing, so the deleted file is gone from
        // the list the search filters too.
        search(a).setQuery("doc", false);
        assertEquals(List.of(), cells(a));
    }

    // Job 7 under a search: deleting a found file keeps the others, which show again when the search is cleared.
    @Test
    public void deleteWhileSearching() {
        FileViewActivity a = open();
        search(a).setQuery("pag", false);
        selectAndClick(a, R.id.multi_selection_delete, "page.jpg");
        // The only match was deleted, so the filtered grid is empty.
        assertEquals(List.of(), cells(a));
        search(a).setQuery("", false);
        // Clearing the search shows the undeleted files again.
        assertEquals(List.of("cover.jpg", "doc.pdf"), cells(a).stream().sorted().toList());
    }

    /**
     * Checking items in the grid starts the multi-choice action mode; its menu is reached through
     * the list's private mChoiceActionMode field, and the assertion requires that the menu handles
     * the item.
     */
    private static void selectAndClick(FileViewActivity a, int item, String... names) {
        for (String name : names) grid(a).setItemChecked(cells(a).indexOf(name), true);
        MyDocsActivityTest.idle();
        ActionMode mode = ReflectionHelpers.getField(grid(a), "mChoiceActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(item, 0));
        MyDocsActivityTest.idle();
    }
}
