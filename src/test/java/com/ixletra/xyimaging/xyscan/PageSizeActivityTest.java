/*
 * Drives the page-size screen under Robolectric, with two pieces of shared state seeded before the
 * activity is built: the "XYScanSetting" preferences holding the user's sizes and the default
 * index in AppConstants. Setup must see them, because the list already shows the stored size. The
 * test then adds a size through the dialog and checks both the stored string and the list, then
 * checks that an incomplete size is refused, then taps a row to make it the default.
 */
package com.ixletra.xyimaging.xyscan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PageSizeActivityTest {

    /** "name | dimensions | marked" of a list row as the list shows it. */
    private static String row(ListView list, int i) {
        // A null convertView makes the adapter build a fresh row, so each call reflects the
        // adapter's current state.
        View v = list.getAdapter().getView(i, null, list);
        return ((TextView) v.findViewById(R.id.page_size_name)).getText() + " | "
                + ((TextView) v.findViewById(R.id.page_size_dimensions)).getText() + " | "
                + ((RadioButton) v.findViewById(R.id.page_size_default)).isChecked();
    }

    @Test // job 19: built-in sizes then the user's with the default marked; a new size is stored and listed, one without a number is refused; a tapped row becomes the default
    public void listsAddsAndChoosesPageSizes() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("XYScanSetting", 0);
        // Each stored entry is "name|dimensions" followed by a '^' terminator.
        prefs.edit().putString("newPageConfig", "Card|3.5 inches x 2 inches^").commit();
        // Index 2 is the A4 row, which is why that row is marked below.
        AppConstants.changePageSizeIndex(2);
        PageSizeActivity screen = Robolectric.buildActivity(PageSizeActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list_pagesize);
        // There are nine built-in rows (Auto at 0 through Postcard at 8), plus Card from the
        // preferences at 9.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Auto |  | false", row(list, 0));
        assertEquals("A4 | 8.3 inches x 11.7 inches | true", row(list, 2));
        assertEquals("Postcard | 5.8 inches x 4.1 inches | false", row(list, 8));
        assertEquals("Card | 3.5 inches x 2 inches | false", row(list, 9));

        screen.findViewById(R.id.button_newpage_size).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add Page Name & Size", shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.et_pagename)).setText("Poster");
        ((EditText) dialog.findViewById(R.id.width_inches)).setText("12.5");
        ((EditText) dialog.findViewById(R.id.height_inches)).setText("18");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets queued main-thread work run before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The new entry is appended after Card with the same terminator, and "18" is kept as
        // typed.
        assertEquals("Card|3.5 inches x 2 inches^Poster|12.5 inches x 18 inches^", prefs.getString("newPageConfig", ""));
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Poster | 12.5 inches x 18 inches | false", row(list, 10));
        // A size left empty adds nothing and says so.
        screen.findViewById(R.id.button_newpage_size).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.width_inches)).setText("12.5");
        // Only the width was filled in this fresh dialog, so the height is empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal appears as a new alert dialog, so its message is read from the latest
        // dialog.
        assertEquals("Enter the width and height in inches", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(11, list.getAdapter().getCount());

        // Tapping the row itself, not its radio button, changes the default. The radio marks then
        // move from row 2 to row 10.
        list.getAdapter().getView(10, null, list).performClick();
        assertEquals(10, AppConstants.defaultPageSizeIndex);
        assertEquals("Poster | 12.5 inches x 18 inches | true", row(list, 10));
        assertEquals("A4 | 8.3 inches x 11.7 inches | false", row(list, 2));
    }
}
