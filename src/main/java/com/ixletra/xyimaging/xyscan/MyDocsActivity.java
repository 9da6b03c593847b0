/*
 * Lists the subfolders of the app's output media directory, each with a preview image, and lets
 * the user open, delete, create or search them. onCreate scans the directory into two
 * index-aligned lists, one of folder names and one of bitmaps, and hands them to
 * CustomListAdapter. Every later change updates both lists at the same position and then sets a
 * new adapter. A tap stores the folder as the save location and starts FileViewActivity. A long
 * press asks before deleting. The toolbar home button and the back key both go through
 * onBackPressed, which asks before finishing.
 */
package com.ixletra.xyimaging.xyscan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyDocsActivity extends AppCompatActivity {

    ListView list;
    /**
     * Parallel to listPreviewBitmaps: entry i here is the name shown with bitmap i there, so every
     * add or remove must touch both lists at the same index.
     */
    List<String> listOfSubDir = new ArrayList<>();
    List<Bitmap> listPreviewBitmaps = new ArrayList<>();
    CustomListAdapter adapter;
    // MobileAds: Used to load Ads
    private AdView AD_TOP_BANNER = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_docs);
        // The SDK is initialized before LoadAds builds and requests the banner, and both run after
        // setContentView because LoadAds looks up its container view.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        LoadAds();
        Toolbar toolbar = (Toolbar) findViewById(R.id.mydocs_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle("My Folders");
        setSupportActionBar(toolbar);
        // Counts only subdirectories. Plain files at the top level are ignored, so a directory
        // holding only files counts as empty.
        int count = 0;
        File f = new File(RealPathUtil.getOutputMediaDir());
        File[] files = f.listFiles();

        // listFiles returns null when the path is not a readable directory; the scan is then
        // skipped and count stays 0.
        if (files != null) {
            for (File inFile : files) {
                if (inFile.isDirectory()) {
                    count++;
                    listOfSubDir.add(inFile.getName());

                    // Uses the first file in the folder that yields a thumbnail, and falls back to
                    // the yellow folder icon when none does.
                    Bitmap temp = extractThumbnailOfFirstFile(inFile.getPath());

                    if (temp == null) {
                        temp = FileOperations.getBitmapFromVectorDrawable(this, R.drawable.ic_folder_yellow_24dp);
                    }
                    listPreviewBitmaps.add(temp);
                }
            }
        }

        // With no subfolders, the main folder and a default "MyDocs" subfolder are created, and
        // that one entry is listed. If either mkdirs fails, onCreate returns early, so no adapter
        // or list listeners are ever set.
        if (count == 0) // if there is no directory
        {
            // Create a new folder for XYScan
            File fMainFolder = new File(RealPathUtil.getOutputMediaDir());

            // The exists check comes first because mkdirs returns false for a directory that is
            // already there, which must not count as a failure.
            if (!fMainFolder.exists() && !fMainFolder.mkdirs()) {
                Log.d("XYScan", "failed to create main directory");
                return;
            }

            // Create the default sub folder
            File fSubFolder = new File(RealPathUtil.getOutputMediaDir()
                    + File.separator + "MyDocs");
            if (!fSubFolder.exists() && !fSubFolder.mkdirs()) {
                Log.d("XYScan", "failed to create sub directory");
                return;
            }

            listOfSubDir.add(fSubFolder.getName());

            Bitmap temp = FileOperations.getBitmapFromVectorDrawable(this, R.drawable.ic_folder_yellow_24dp);
            listPreviewBitmaps.add(temp);
        }

        adapter = new CustomListAdapter(this, listOfSubDir, listPreviewBitmaps);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Take the selected folder for operations
                String dirPath = RealPathUtil.getOutputMediaDir() + File.separator + listOfSubDir.get(position);
                // The global save location is switched before the launch. Only the bare folder
                // name travels in the "folderName" extra.
                AppConstants.changeSaveLocation(dirPath);

                Intent intent = new Intent(MyDocsActivity.this, FileViewActivity.class);
                intent.putExtra("folderName", listOfSubDir.get(position));
                startActivity(intent);
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, int position, long id) {
                ContextThemeWrapper themedContext;
                themedContext = new ContextThemeWrapper(MyDocsActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
                // Copied into a final local so the YES handler can reach it after this method has
                // returned.
                final int folderPosition = position;
                builder.setTitle("Delete Folder");
                builder.setMessage("Are you sure to permanently delete this folder?");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The folder is deleted on disk first, then the same index is removed from
                        // both lists. The bitmap is recycled before removal to free its pixel
                        // memory, unless it is already recycled.
                        FileOperations.DeleteFolder(RealPathUtil.getOutputMediaDir() + File.separator + listOfSubDir.get(folderPosition));
                        listOfSubDir.remove(folderPosition);
                        if(!listPreviewBitmaps.get(folderPosition).isRecycled())
                        {
                            listPreviewBitmaps.get(folderPosition).recycle();
                        }

                        listPreviewBitmaps.remove(folderPosition);
                        // A new adapter is built over the updated lists instead of notifying the
                        // existing one.
                        adapter = new CustomListAdapter(MyDocsActivity.this, listOfSubDir, listPreviewBitmaps);
                        list.setAdapter(adapter);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });
    }

    /**
     * Creates a smart banner, adds it to the main_adTopBanner LinearLayout and requests an ad with
     * a default AdRequest.
     */
    public void LoadAds()
    {
        // Ads objects
        AD_TOP_BANNER = new AdView(this);
        AD_TOP_BANNER.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
        AD_TOP_BANNER.setAdSize(AdSize.SMART_BANNER);
        LinearLayout layout = (LinearLayout)findViewById(R.id.main_adTopBanner);
        layout.addView(AD_TOP_BANNER);
        AdRequest adRequest = new AdRequest.Builder().build();
        AD_TOP_BANNER.loadAd(adRequest);
    }

    /**
     * Walks the folder's entries in the order listFiles returns them and returns the first
     * non-null thumbnail at the minimum thumbnail size. Returns null when no entry produces one,
     * for example in an empty folder, and onCreate then shows the folder icon.
     */
    private Bitmap extractThumbnailOfFirstFile(String folderPath) {
        Bitmap bitmap;
        File directory = new File(folderPath);
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            bitmap = FileOperations.CreateThumbnailFromFile(files[i].getPath(), AppConstants.MIN_THUMBNAIL_X, AppConstants.MIN_THUMBNAIL_Y);
            if (bitmap != null)
            {
                return bitmap;
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mydocview_menu, menu);

        MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour;
                // filtering happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query resets the adapter filter with "" and clears the list's own text
                // filter. Any other text goes straight to adapter.filter.
                if (TextUtils.isEmpty(newText)) {
                    adapter.filter("");
                    list.clearTextFilter();
                } else {
                    adapter.filter(newText);
                }
                return true;
            }
        });
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through the exit confirmation dialog instead of finishing at once.
                onBackPressed();
                break;
            case R.id.action_newdir:
                ContextThemeWrapper themedContext;
                themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);

                builder.setTitle("Folder Name");
                builder.setMessage("Folder Name");

                // Set an EditText view to get user input
                final EditText input = new EditText(this);
                // Prefilled with a suggested name built by RealPathUtil.GetNewFolderName from the
                // output directory and AppConstants.folderName.
                input.setText(RealPathUtil.GetNewFolderName(RealPathUtil.getOutputMediaDir(), AppConstants.folderName));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                builder.setView(input);

                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newFileName = input.getText().toString();
                        //Create new folder
                        File fSubFolder = new File(RealPathUtil.getOutputMediaDir()
                                + File.separator + newFileName);

                        // A folder is made only if the name is not taken; an existing name shows
                        // the same error as a failed mkdirs. On success a directory of the same
                        // name is also created in internal storage, then the name and the folder
                        // icon are appended to both lists and the adapter is rebuilt.
                        if (!fSubFolder.exists()) {
                            if (!fSubFolder.mkdirs()) {
                                CommonErrors.ShowMessage(MyDocsActivity.this, "Create Folder", "Unale to create folder");
                                Log.d("XYScan", "failed to create new folder");
                                return;
                            } else {
                                FileOperations.CreateDirectory_InternalStorage(MyDocsActivity.this, newFileName);
                                listOfSubDir.add(fSubFolder.getName());
                                Bitmap temp = FileOperations.getBitmapFromVectorDrawable(getApplicationContext(), R.drawable.ic_folder_yellow_24dp);
                                listPreviewBitmaps.add(temp);
                                adapter = new CustomListAdapter(MyDocsActivity.this, listOfSubDir, listPreviewBitmaps);
                                list.setAdapter(adapter);
                            }
                        } else {
                            CommonErrors.ShowMessage(MyDocsActivity.this, "Create Folder", "Unale to create folder");
                        }
                    }
                });
                builder.show();
                break;
        }
        // Reports every item as handled, including IDs not matched above.
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first press of the back key (repeat count 0) is sent to the exit confirmation.
        // Held-key repeats and other keys fall through to the default handling.
        if (Integer.parseInt(Build.VERSION.SDK) > 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            this.onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onBackPressed() {
        // Not cancelable, so the user must pick Yes, which finishes the activity, or No, which
        // only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Are you sure you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                MyDocsActivity.this.finish();
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
