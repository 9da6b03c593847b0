/*
 * Shows the selectable page sizes: the built-in AppConstants.pageSizes first, then the sizes the
 * user added, which are kept in shared preferences as a single '^'-separated string. The button
 * opens a dialog for a name, width and height. On Done, a formatted entry is appended to the
 * stored string, to its in-memory copy and to the row list, and the list gets a new adapter.
 * Keeping userAddedPageSizes equal to the saved value lets each new entry be appended to
 * everything saved so far.
 */
package com.ixletra.xyimaging.xyscan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PageSizeActivity extends AppCompatActivity {

    ListView list_pagesize;
    SharedPreferences sharedpreferences;
    List<String> rowItem = new ArrayList<>();
    /**
     * In-memory copy of the saved user sizes string; stays "" when nothing has been saved yet.
     */
    String userAddedPageSizes = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_size);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle("Select Page Size");
        setSupportActionBar(toolbar);

        rowItem.addAll(Arrays.asList(AppConstants.pageSizes));

        sharedpreferences = getSharedPreferences(AppConstants.mypreference, Context.MODE_PRIVATE);

        if (sharedpreferences.contains(AppConstants.userAddedPageSize)) {
            // The contains check and the "" default give the same result when the key is absent.
            userAddedPageSizes = sharedpreferences.getString(AppConstants.userAddedPageSize, "");
        }

        if (userAddedPageSizes != "") {
            // '^' is escaped because split takes a regex. Trailing empty pieces from the final '^'
            // are dropped by split, and the length check skips empty or single-character pieces.
            // For example, "Card|3.5 inches x 2 inches^" yields one entry.
            String[] allSizes = userAddedPageSizes.split("\\^");
            for (String tempSize : allSizes) {
                if (tempSize.length() > 1)
                    rowItem.add(tempSize);
            }
        }

        list_pagesize = (ListView) findViewById(R.id.list_pagesize);
        CustomListPageSize adapter = new CustomListPageSize(this, rowItem);
        list_pagesize.setAdapter(adapter);

        Button button_newpage_size = (Button) findViewById(R.id.button_newpage_size);

        button_newpage_size.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater layoutInflater = getLayoutInflater();
                // Inflated without a parent because the AlertDialog supplies the container through
                // setView.
                final View alertLayout = layoutInflater.inflate(R.layout.layout_custom_dialog_page_size, null);

                final EditText etPageName = (EditText) alertLayout.findViewById(R.id.et_pagename);
                final EditText etWidth = (EditText) alertLayout.findViewById(R.id.width_inches);
                final EditText etHeight = (EditText) alertLayout.findViewById(R.id.height_inches);

                ContextThemeWrapper themedContext;
                themedContext = new ContextThemeWrapper(PageSizeActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

                AlertDialog.Builder alert = new AlertDialog.Builder(themedContext);
                alert.setTitle("Add Page Name & Size");
                // this is set the view from XML inside AlertDialog
                alert.setView(alertLayout);
                // disallow cancel of AlertDialog on click of back button and outside touch
                alert.setCancelable(false);
                // Cancel does nothing more; the dialog closes itself on any button.
                alert.setNegativeButton("Cancel", new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                alert.setPositiveButton("Done", new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String pageName = etPageName.getText().toString();
                                String width_Inches = etWidth.getText().toString();
                                String height_Inches = etHeight.getText().toString();
                                SharedPreferences.Editor editor = sharedpreferences.edit();
                                // "#.#" keeps at most one decimal digit and drops a zero fraction,
                                // so 8.27 becomes "8.3" and 11.0 becomes "11".
                                DecimalFormat df = new DecimalFormat("#.#");
                                // Both size fields must parse as floats, else nothing is added. An
                                // entry reads "name|W inches x H inches", for example "Card|3.5
                                // inches x 2 inches".
                                String newStringToBeAdded;
                                try {
                                    newStringToBeAdded = pageName + "|" + df.format(Float.parseFloat(width_Inches))
                                            + " inches x "
                                            + df.format(Float.parseFloat(height_Inches)) + " inches";
                                } catch (NumberFormatException e) {
                                    CommonErrors.ShowMessage(PageSizeActivity.this, "Add Page Name & Size", "Enter the width and height in inches");
                                    return;
                                }
                                // entries are stored separated by '^'
                                String finalString = userAddedPageSizes + newStringToBeAdded + "^";
                                // commit writes synchronously. The in-memory copy is updated only
                                // after a successful format, so a failed parse leaves both the
                                // stored and in-memory values unchanged.
                                editor.putString(AppConstants.userAddedPageSize, finalString);
                                editor.commit();
                                userAddedPageSizes = finalString;

                                rowItem.add(newStringToBeAdded);
                                // A new adapter is built over rowItem rather than notifying the
                                // existing one.
                                CustomListPageSize adapter = new CustomListPageSize(PageSizeActivity.this, rowItem);
                                list_pagesize.setAdapter(adapter);
                            }
                        });
                AlertDialog dialog = alert.create();
                dialog.show();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_page_size, menu);
        return true;
    }

    @Override

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

        }

        // Home also falls through to the superclass, as do all other items.
        return super.onOptionsItemSelected(item);

    }

}
