/*
 * Exercises the folder-list screen under Robolectric against real directories under RealPathUtil's
 * output media directory. Tests build folders on disk with folder, launch the screen, then read
 * the list through rows and row, which idle the main looper first so that list updates posted by
 * the screen have run. Dialogs are driven through the latest AlertDialog: settings opens a row's
 * option dialog and picks an item by index (0 deletes, 1 renames), and click presses a dialog
 * button and idles. Results are checked both on disk and in the shown rows, and searches are typed
 * into the toolbar's search action view.
 */
package com.ixletra.xyimaging.xyscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyDocsActivityTest {
    /**
     * Every folder the screen lists is a subdirectory of this root; a plain file directly in it
     * gets no row.
     */
    private final File root = new File(RealPathUtil.getOutputMediaDir());

    private MyDocsActivity launch() {
        MyDocsActivity a = Robolectric.buildActivity(MyDocsActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(MyDocsActivity a) {
        return a.findViewById(R.id.list);
    }

    static List<String> rows(MyDocsActivity a) {
        idle();
        List<String> names = new ArrayList<>();
        ListView l = list(a);
        // Only the ListView's current child views are read, so the result holds the laid-out rows
        // in list order, each name taken from the row's item TextView.
        for (int i = 0; i < l.getChildCount(); i++) {
            names.add(((TextView) l.getChildAt(i).findViewById(R.id.item)).getText().toString());
        }
        return names;
    }

    static View row(MyDocsActivity a, String name) {
        // A name not in the list gives index -1, for which getChildAt returns null, so the
        // caller's next call on the row fails.
        return list(a).getChildAt(rows(a).indexOf(name));
    }

    private static Bitmap thumb(MyDocsActivity a, String name) {
        return ((BitmapDrawable) ((ImageView) row(a, name).findViewById(R.id.icon)).getDrawable()).getBitmap();
    }

    private static void assertPhotoThumb(Bitmap b) {
        assertFalse(b.isRecycled());
        assertEquals(150, b.getWidth());
        assertEquals(150, b.getHeight());
        int c = b.getPixel(2, 2);
        // The document photo's corner is dark green, so a thumbnail made from it has green above
        // red by more than 15 and green below 110; a white bitmap or a black one fails this.
        assertTrue("dark green corner " + Integer.toHexString(c), Color.green(c) > Color.red(c) + 15 && Color.green(c) < 110);
    }

    private File folder(String name) throws Exception {
        File dir = new File(root, name);
        // page.jpg is the only image saved in the folder, which makes it the one a thumbnail can
        // be made from.
        TestImages.saveJpeg(TestImages.documentPhoto(), new File(dir, "page.jpg"));
        return dir;
    }

    private void search(MyDocsActivity a, String query) {
        Toolbar bar = a.findViewById(R.id.mydocs_toolbar);
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private void settings(MyDocsActivity a, String name, int option) {
        // The row's own settings button opens the "Select Option" dialog, and the item index picks
        // the action.
        row(a, name).findViewById(R.id.fabFolderSetting).performClick();
        idle();
        assertEquals("Select Option", shadowOf(dialog()).getTitle());
        shadowOf(dialog()).clickOnItem(option);
        idle();
    }

    // Job 1: folders listed with the thumbnail of their first readable file or the folder icon; "MyDocs" when none.
    @Test
    public void launcherListsFolders() throws Exception {
        MyDocsActivity first = launch();
        // On an empty root the screen creates MyDocs on disk and lists it alone.
        assertEquals(List.of("MyDocs"), rows(first));
        assertTrue(new File(root, "MyDocs").isDirectory());

        File receipts = folder("Receipts");
        // A non-image file beside page.jpg, so the Receipts thumbnail shows that an unreadable
        // file is passed over for a readable one.
        Files.write(new File(receipts, "a-notes.txt").toPath(), "not an image".getBytes());
        // A plain file at the root must not become a row.
        new File(root, "loose.jpg").createNewFile();
        MyDocsActivity a = launch();

        System.out.println("Title: " + ((Toolbar) a.findViewById(R.id.mydocs_toolbar)).getTitle());
        for (String name : rows(a)) System.out.println("Folder: " + name);
        assertEquals("My Folders", ((Toolbar) a.findViewById(R.id.mydocs_toolbar)).getTitle());
        // Sorted, since the row order is not part of what is checked.
        assertEquals(List.of("MyDocs", "Receipts"), rows(a).stream().sorted().toList());
        assertPhotoThumb(thumb(a, "Receipts"));
        Bitmap icon = FileOperations.getBitmapFromVectorDrawable(a, R.drawable.ic_folder_yellow_24dp);
        // MyDocs holds no files, so its thumbnail must equal, pixel for pixel and in size, the
        // yellow folder icon.
        assertTrue(icon.sameAs(thumb(a, "MyDocs")));
    }

    // Job 2: new folder from the menu, name prefilled; an existing name is refused with a message.
    @Test
    public void newFolderFromMenu() {
        // folderName is static state the dialog takes its suggestion from; since MyDocuments
        // already exists on disk, the suggestion gets the number 1.
        AppConstants.folderName = "MyDocuments";
        new File(root, "MyDocuments").mkdirs();
        MyDocsActivity a = launch();
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_newdir));
        idle();
        EditText name = (EditText) shadowOf(dialog()).getView();
        assertEquals("MyDocuments1", name.getText().toString());
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(new File(root, "MyDocuments1").isDirectory());
        assertTrue(rows(a).contains("MyDocuments1"));

        shadowOf(a).clickMenuItem(R.id.action_newdir);
        idle();
        ((EditText) shadowOf(dialog()).getView()).setText("MyDocuments");
        click(AlertDialog.BUTTON_NEUTRAL);
        // A taken name opens a separate "Create Folder" message dialog, and the list still holds
        // only MyDocuments and MyDocuments1.
        assertEquals("Create Folder", shadowOf(dialog()).getTitle());
        assertEquals("Unale to create folder", shadowOf(dialog()).getMessage());
        assertEquals(2, rows(a).size());
    }

    // Job 3: the toolbar search narrows the list (ignoring case) and clearing it restores all rows with thumbnails,
    // also a thumbnail-sized page's, which is the decoded (immutable) page itself.
    @Test
    public void searchNarrowsAndRestores() throws Exception {
        folder("Receipts");
        // The Letters page is saved already at 150x150, the thumbnail size, so its thumbnail can
        // be the decoded page without scaling.
        TestImages.saveJpeg(Bitmap.createScaledBitmap(TestImages.documentPhoto(), 150, 150, true), new File(root, "Letters/page.jpg"));
        MyDocsActivity a = launch();
        // Upper-case REC matches Receipts, so matching ignores case.
        search(a, "REC");
        assertEquals(List.of("Receipts"), rows(a));
        assertPhotoThumb(thumb(a, "Receipts"));
        search(a, "");
        assertEquals(List.of("Letters", "Receipts"), rows(a).stream().sorted().toList());
        assertPhotoThumb(thumb(a, "Letters"));
        assertPhotoThumb(thumb(a, "Receipts"));
    }

    // Job 4: delete by long press (YES) and by the row's settings > Delete, on disk, in the list and in search.
    @Test
    public void deleteFolders() throws Exception {
        folder("Receipts");
        folder("Letters");
        new File(root, "Keep").mkdirs();
        MyDocsActivity a = launch();

        row(a, "Receipts").performLongClick();
        idle();
        assertEquals("Delete Folder", shadowOf(dialog()).getTitle());
        // NEGATIVE answers No, and the folder stays on disk.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(root, "Receipts").exists());
        row(a, "Receipts").performLongClick();
        idle();
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(root, "Receipts").exists());
        assertFalse(rows(a).contains("Receipts"));

        // The app-private directory with the folder's name holds its thumbnails, and deleting the
        // folder must remove it too.
        File thumbs = a.getDir("Letters", Context.MODE_PRIVATE);
        new File(thumbs, "page.jpg").createNewFile();
        settings(a, "Letters", 0);
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(root, "Letters").exists());
        assertFalse(thumbs.exists());
        assertEquals(List.of("Keep"), rows(a));
        search(a, "let");
        // A deleted folder must not come back when the list is filtered again.
        assertEquals(List.of(), rows(a));
    }

    // Job 5: rename through settings > Rename; the thumbnail folder follows; a taken name is refused.
    @Test
    public void renameFolder() throws Exception {
        folder("Receipts");
        folder("Letters");
        // The thumbnail directory for Receipts is made before launch, so the rename must carry it
        // over to Invoices.
        new File(RuntimeEnvironment.getApplication().getDir("Receipts", Context.MODE_PRIVATE), "page.jpg").createNewFile();
        MyDocsActivity a = launch();

        settings(a, "Receipts", 1);
        ((EditText) shadowOf(dialog()).getView()).setText("Invoices");
        click(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(new File(root, "Receipts").exists());
        assertTrue(new File(root, "Invoices/page.jpg").isFile());
        assertTrue(new File(a.getDir("Invoices", Context.MODE_PRIVATE), "page.jpg").isFile());
        assertTrue(rows(a).contains("Invoices"));
        search(a, "inv");
        assertEquals(List.of("Invoices"), rows(a));
        // Clearing the search restores every row before the next settings click, since row can
        // only find shown rows.
        search(a, "");

        settings(a, "Invoices", 1);
        ((EditText) shadowOf(dialog()).getView()).setText("Letters");
        click(AlertDialog.BUTTON_NEUTRAL);
        // Renaming onto an existing folder shows a "Rename Folder" message and leaves Invoices and
        // its file as they were.
        assertEquals("Rename Folder", shadowOf(dialog()).getTitle());
        assertTrue(new File(root, "Invoices/page.jpg").isFile());
        assertTrue(rows(a).contains("Invoices"));
    }

    // Launcher back: "Are you sure you want to exit?", "No" stays, "Yes" finishes.
    @Test
    public void backAsksBeforeExit() {
        MyDocsActivity a = launch();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("Are you sure you want to exit?", shadowOf(dialog()).getMessage());
        click(AlertDialog.BUTTON_NEGATIVE);
        // No leaves the activity running, so a second back press must ask again.
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
