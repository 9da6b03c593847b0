/*
 * Shows the documents of one app-private folder, named by the "folderName" intent extra, as a
 * searchable grid of previews. Each non-directory file in that folder is decoded as an image, and
 * its bitmap and name are added together to two parallel lists that back a CustomGalleryAdapter.
 * The full document with the same name lives in AppConstants.directoryToSave. Tapping a preview
 * opens that document, and the multi-select action mode shares it or deletes it together with its
 * preview. The lists are rebuilt in onResume, so files added or removed on other screens show on
 * return.
 */
package com.ixletra.xyimaging.xyscan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileViewActivity extends AppCompatActivity {

    GridView simpleList;
    /**
     * Holds the names of the preview files that were read and decoded, in listFiles order.
     */
    List<String> listOfFileNames = new ArrayList<String>();
    /**
     * Holds one decoded preview per entry of listOfFileNames, at the same index. Each one is
     * recycled before every reload and on delete.
     */
    List<Bitmap> listPreviewBitmaps = new ArrayList<Bitmap>();
    CustomGalleryAdapter myAdapter;
    private AdView AD_TOP_BANNER = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_view);

        // The Mobile Ads SDK is initialized before LoadAds builds and requests the banner.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        LoadAds();

        Toolbar toolbar = (Toolbar) findViewById(R.id.fileview_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        // The folder name both titles the toolbar and selects the private directory whose previews
        // are listed. The intent must carry extras, or getExtras returns null here.
        String dirName = getIntent().getExtras().getString("folderName");
        toolbar.setTitle(dirName);
        setSupportActionBar(toolbar);
        simpleList = (GridView) findViewById(R.id.thumbnailsGridView);

        // The empty view shows whenever the adapter holds no items.
        simpleList.setEmptyView(findViewById(R.id.empty_list_item));

        ///Multiple selection mode
        simpleList.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        simpleList.setMultiChoiceModeListener(new MultiChoiceModeListener());

        // getDir creates the directory if it is absent, so listFiles below runs on an existing
        // folder.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);

        // Previews from an earlier load are recycled before the lists are emptied, so their pixel
        // memory is freed.
        listOfFileNames.clear();
        for(Bitmap tempBitmap: listPreviewBitmaps)
        {
            if(!tempBitmap.isRecycled()) tempBitmap.recycle();
        }
        listPreviewBitmaps.clear();

        // A file is skipped when its bytes cannot be read, including files over 50,000,000 bytes,
        // or when they do not decode. A name is added only together with its bitmap, which keeps
        // the two lists aligned.
        for (File inFile : directory.listFiles()) {
            if (!inFile.isDirectory()) {
                byte[] imagedata = FileOperations.GetJpegDataFromInternalStorage(inFile.getAbsolutePath());
                if (imagedata != null) {
                    Bitmap tempBitmap = BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
                    if (tempBitmap != null) {
                        listPreviewBitmaps.add(tempBitmap);
                        listOfFileNames.add(inFile.getName());
                    }
                }
            }
        }

        myAdapter = new CustomGalleryAdapter(FileViewActivity.this, R.layout.grid_view_thumbnail, listOfFileNames, listPreviewBitmaps);
        simpleList.setAdapter(myAdapter);

        FloatingActionButton fabAddDoc = (FloatingActionButton) findViewById(R.id.fabCapture_fileview);

        fabAddDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FileViewActivity.this, CameraPreview.class);
                // Capture starts after passing 1 to OutputImageView.changePageNo.
                OutputImageView.changePageNo(1);
                startActivity(intent);
            }
        });

        simpleList.setOnItemClickListener(myOnItemClickListener);
    }

    public void LoadAds()
    {
        // The banner is created in code and added to its layout container before the ad request is
        // sent.
        AD_TOP_BANNER = new AdView(this);
        AD_TOP_BANNER.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AD_TOP_BANNER.setAdSize(AdSize.SMART_BANNER);
        LinearLayout layout = (LinearLayout)findViewById(R.id.main_adBanner_FileView);
        layout.addView(AD_TOP_BANNER);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        AD_TOP_BANNER.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fileview_menu, menu);
        // The search box filters the grid through the adapter as the text changes.
        MenuItem myActionMenuItem = menu.findItem( R.id.action_search);
        SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling;
                // filtering happens in onQueryTextChange instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                FloatingActionButton fabAddDoc = (FloatingActionButton) findViewById(R.id.fabCapture_fileview);
                // An empty query restores the full list and shows the capture button again. Any
                // other text filters the grid and hides the button.
                if (TextUtils.isEmpty(newText)) {
                    myAdapter.filter("");
                    simpleList.clearTextFilter();
                    fabAddDoc.show();
                } else {
                    myAdapter.filter(newText);
                    fabAddDoc.hide();
                }
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {  //Menu listener
        // Only the toolbar's navigation icon is acted on, yet every item returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
            {
                onBackPressed();
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: // Back key pressed
                // Only the first back event is acted on. Auto-repeat events from a held key fall
                // through to super.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR
                        && event.getRepeatCount() == 0) {
                    onBackPressed();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeats the load done in onCreate, which runs just before this on first launch. The grid
        // then reflects files added or deleted while another activity was in front.
        listOfFileNames.clear();
        for(Bitmap tempBitmap: listPreviewBitmaps)
        {
            if(!tempBitmap.isRecycled()) tempBitmap.recycle();
        }
        listPreviewBitmaps.clear();

        String dirName = getIntent().getExtras().getString("folderName");
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);

        for (File inFile : directory.listFiles()) {
            if (!inFile.isDirectory()) {
                byte[] imagedata = FileOperations.GetJpegDataFromInternalStorage(inFile.getAbsolutePath());
                if (imagedata != null) {
                    Bitmap tempBitmap = BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
                    if (tempBitmap != null) {
                        listPreviewBitmaps.add(tempBitmap);
                        listOfFileNames.add(inFile.getName());
                    }
                }
            }
        }

        myAdapter = new CustomGalleryAdapter(FileViewActivity.this, R.layout.grid_view_thumbnail, listOfFileNames, listPreviewBitmaps);
        simpleList.setAdapter(myAdapter);
    }

    ///Function to handle item click: PDFs open in an external viewer, other files in SingleMediaActivity.
    AdapterView.OnItemClickListener myOnItemClickListener  = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The page number is set to 1 before leaving for either viewer.
            OutputImageView.changePageNo(1);
            String fileName = listOfFileNames.get(position);
            // The tapped preview maps by name to the full document in directoryToSave. The
            // extension check ignores case, so "SCAN.PDF" counts, and a name with no dot is
            // compared whole.
            String pdfPath = AppConstants.directoryToSave + File.separator + fileName;
            // The extension is the text after the last dot, e.g. "scan.v2.pdf" gives "pdf".
            if(fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase().equals("pdf")) {
                File file = new File(pdfPath);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The content Uri comes from the FileProvider registered under the package name
                // plus ".provider". The read grant lets the external viewer open it.
                Uri fileURI = FileProvider.getUriForFile(FileViewActivity.this, getApplicationContext().getPackageName() + ".provider", file);
                intent.setDataAndType(fileURI, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // Without an installed PDF viewer, the user only sees a toast.
                    Toast.makeText(getApplicationContext(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                // Other files open in SingleMediaActivity, which receives the full path in the
                // "path" extra.
                String filepath = AppConstants.directoryToSave + File.separator + fileName;
                Intent intent = new Intent(FileViewActivity.this, SingleMediaActivity.class);
                intent.putExtra("path", filepath);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Drives the contextual action bar of the grid's multi-choice modal mode. The support action
     * bar is hidden while this bar is shown and restored when it closes.
     */
    public class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle("Select Items");
            // The mode starts with the first checked item, so the subtitle begins at one. Later
            // counts come from onItemCheckedStateChanged.
            mode.setSubtitle("One item selected");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_gallerymulti_select, menu);
            FileViewActivity.this.getSupportActionBar().hide();
            return true;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.multi_selection__share:
                    // Shares the full documents, not the previews: each checked name is resolved
                    // in directoryToSave.
                    List<String> selectedFiles = GetAllCheckedFiles(simpleList);
                    List<String> listOfselectedFilePaths = new ArrayList<String>();
                    for (String fileName : selectedFiles)
                    {
                        String filePath = AppConstants.directoryToSave + File.separator + fileName;
                        listOfselectedFilePaths.add(filePath);
                    }
                    shareMultiple(listOfselectedFilePaths, FileViewActivity.this);
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.multi_selection_delete:
                    List<String> selectedFileNames = GetAllCheckedFiles(simpleList);
                    // The names are removed with their bitmaps by index in the whole lists, so a
                    // search in force is lifted while deleting and put back after.
                    String query = ((SearchView) ((Toolbar) findViewById(R.id.fileview_toolbar)).getMenu().findItem(R.id.action_search).getActionView()).getQuery().toString();
                    myAdapter.filter("");
                    String dirName = getIntent().getExtras().getString("folderName");
                    ContextWrapper cw = new ContextWrapper(getApplicationContext());
                    File directory = cw.getDir(dirName, Context.MODE_PRIVATE);

                    // For each name, the full document and then its preview file are deleted. The
                    // name and bitmap are then removed at the same index from both lists, with the
                    // bitmap recycled first.
                    for (String fileName : selectedFileNames) {
                        String filePath = AppConstants.directoryToSave + File.separator + fileName;
                        File file = new File(filePath);
                        boolean deleted = file.delete();
                        Log.w("Delete Check", "File deleted: " + filePath + "Status: " + deleted);

                        String thumbnailPath = directory + File.separator + fileName;
                        File thumbnailFile = new File(thumbnailPath);
                        deleted = thumbnailFile.delete();
                        Log.w("Delete Check", "File deleted: " + thumbnailPath + "Status: " + deleted);

                        // indexOf finds the first match. A name that is no longer listed gives -1
                        // and leaves both lists untouched.
                        int i = listOfFileNames.indexOf(fileName);
                        if (i >= 0) {
                            listOfFileNames.remove(i);
                            if(!listPreviewBitmaps.get(i).isRecycled()) listPreviewBitmaps.get(i).recycle();
                            listPreviewBitmaps.remove(i);
                        }

                        // The adapter is rebuilt after each removal, so the grid is bound to the
                        // shortened lists.
                        myAdapter = new CustomGalleryAdapter(FileViewActivity.this, R.layout.grid_view_thumbnail, listOfFileNames, listPreviewBitmaps);
                        simpleList.setAdapter(myAdapter);
                    }
                    // Reapplies the search text, read before deletion began, to the final adapter.
                    myAdapter.filter(query);
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            FileViewActivity.this.getSupportActionBar().show();
        }
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Zero selections fall to the default case and read "0 items selected"; three checks
            // read "3 items selected".
            int selectCount = simpleList.getCheckedItemCount();

            switch (selectCount) {
                case 1:
                    mode.setSubtitle("One item selected");
                    break;
                default:
                    mode.setSubtitle("" + selectCount + " items selected");
                    break;
            }
        }

        /**
         * Walks every grid position from 0 to getCount() - 1 and keeps the name at each checked
         * position, in grid order.
         */
        public List<String> GetAllCheckedFiles(GridView simpleList)
        {
            List<String> tempFileNames = new ArrayList<String>();
            SparseBooleanArray checked = simpleList.getCheckedItemPositions();
            for (int i = 0; i < simpleList.getCount(); i++) {
                if (checked.get(i)) {
                    tempFileNames.add(listOfFileNames.get(i));
                }
            }
            return tempFileNames;
        }

        /**
         * Sends all files in one ACTION_SEND_MULTIPLE intent with a wildcard type, since the
         * selection can mix PDFs with other files.
         */
        public void shareMultiple(List<String> multiplefiles, Context context) {
            ArrayList<Uri> uris = new ArrayList<>();

            for (String singleFilePath : multiplefiles) {
                File file = new File(singleFilePath);
                // Content Uris through the FileProvider, as a file:// Uri may not leave the app.
                uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Sharing File...");
            sendIntent.setType("*/*");
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The chooser opens only if some activity can take the intent; otherwise nothing
            // happens.
            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(sendIntent, AppConstants.share_title));
            }
        }
    }
}
