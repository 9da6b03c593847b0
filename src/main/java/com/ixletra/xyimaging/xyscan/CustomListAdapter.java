/*
 * Shows one list row per scanned-document folder, with its name and thumbnail, and handles adding
 * pages to a folder, deleting it, renaming it and filtering the list by name. Two pairs of
 * parallel lists are kept: the shown names and bitmaps, and a full search set with its own bitmap
 * copies in the same order. Delete and rename change the disk first, then find the folder's name
 * in the search set and update it, then update the shown lists and call notifyDataSetChanged().
 * filter() rebuilds the shown pair from the search pair, handing out fresh bitmap copies each
 * time.
 */
package com.ixletra.xyimaging.xyscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomListAdapter extends ArrayAdapter<String> {

    /**
     * Names of the folders now shown; index i pairs with index i of bitmap. This same list object
     * goes to ArrayAdapter's constructor, so clearing or editing it here changes what the adapter
     * holds.
     */
    private final List<String> itemname;
    private final List<Bitmap> bitmap;
    private final Activity context;

    /**
     * Full, unfiltered names and bitmaps in matching order; filter() only reads them, while delete
     * and rename edit them by locating the folder's name.
     */
    private List<String> itemname_search;
    private List<Bitmap> bitmap_search;

    public CustomListAdapter(Activity context, List<String> itemname, List<Bitmap> bitmapsArray) {
        super(context, R.layout.folder_list, itemname);

        this.context = context;
        this.itemname = itemname;
        this.bitmap = bitmapsArray;

        this.itemname_search = new ArrayList<>();
        this.itemname_search.addAll(this.itemname);
        this.bitmap_search = new ArrayList<>();
        // Each shown bitmap gets its own copy here, so the search list keeps its own references
        // when filter() recycles the shown ones. (createBitmap of a whole immutable bitmap would
        // return the same one.)
        for (Bitmap tempBitmap : this.bitmap) {
            this.bitmap_search.add(tempBitmap.copy(tempBitmap.getConfig(), false));
        }
    }

    @Override
    public int getCount() {
        // Counts only the shown list, so after filter("inv") just the matching folders produce
        // rows.
        return this.itemname.size();
    }

    /**
     * Inflates a fresh row for this position and binds its name and thumbnail by the same index;
     * the two buttons open the camera for the folder or offer delete and rename.
     */
    public View getView(final int position, View view, ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();
        final View rowView = inflater.inflate(R.layout.folder_list, null, true);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.item);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

        txtTitle.setText(itemname.get(position));

        imageView.setImageBitmap(bitmap.get(position));

        // Captured by the click listeners below, which read itemname and bitmap again at click
        // time rather than keeping the name shown when the row was built.
        final int index = position;

        FloatingActionButton fabAddDoc = (FloatingActionButton) rowView.findViewById(R.id.fabAddDoc);

        fabAddDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String dirPath;
                // The folder's disk path is the output media directory joined with the shown name,
                // for example "<media dir>/Receipts".
                dirPath = RealPathUtil.getOutputMediaDir() + File.separator + itemname.get(index);

                // Page numbering restarts at 1 and the save location points at this folder before
                // CameraPreview is started.
                OutputImageView.changePageNo(1);
                AppConstants.changeSaveLocation(dirPath);
                Intent intent = new Intent(context, CameraPreview.class);

                context.startActivity(intent);
            }
        });

        FloatingActionButton fabFolderSetting = (FloatingActionButton) rowView.findViewById(R.id.fabFolderSetting);

        fabFolderSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both the option list and the dialogs it opens use this themed context so they
                // share the light Holo dialog style.
                final ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

                AlertDialog.Builder builderForOptions = new AlertDialog.Builder(themedContext);

                builderForOptions.setTitle("Select Option");
                // Positions in this array are the "which" values the switch below tests: 0
                // deletes, 1 renames.
                final CharSequence[] options = {"Delete", "Rename"};

                builderForOptions.setItems(options, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case 0:
                                AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
                                builder.setTitle("Delete Folder");
                                builder.setMessage("Are you sure to permanently delete this folder?");

                                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The folder is removed from external storage and from
                                        // internal storage before any list is touched.
                                        FileOperations.DeleteFolder(RealPathUtil.getOutputMediaDir() + File.separator + itemname.get(index));
                                        FileOperations.DeleteDirectory_InternalStorage(context, itemname.get(index));

                                        int count = 0;
                                        // Finds the first search entry with this name; its
                                        // position is also the position of its bitmap copy, so
                                        // both are removed together and the copy is recycled
                                        // first.
                                        for (String tempName : itemname_search) {
                                            if (tempName.equals(itemname.get(index))) {
                                                itemname_search.remove(count);
                                                if (!bitmap_search.get(count).isRecycled()) {
                                                    bitmap_search.get(count).recycle();
                                                }
                                                bitmap_search.remove(count);
                                                // The loop stops right after removing, because
                                                // continuing a for-each over a list just changed
                                                // would throw ConcurrentModificationException.
                                                break;
                                            }
                                            count++;
                                        }
                                        // The shown name and bitmap are removed last, so the name
                                        // lookup above still sees the folder at index.
                                        itemname.remove(index);

                                        if (!bitmap.get(index).isRecycled()) {
                                            bitmap.get(index).recycle();
                                        }
                                        bitmap.remove(index);
                                        notifyDataSetChanged();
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
                                break;
                            case 1: /* Rename fileName */
                                AlertDialog.Builder builderForname = new AlertDialog.Builder(themedContext);
                                builderForname.setTitle("Folder Name");
                                builderForname.setMessage("Folder Name");

                                final EditText input = new EditText(context);
                                // The edit box starts with the name RealPathUtil.GetNewFolderName
                                // gives for the output directory and AppConstants.folderName; the
                                // user may overwrite it.
                                input.setText(RealPathUtil.GetNewFolderName(RealPathUtil.getOutputMediaDir(), AppConstants.folderName));

                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.MATCH_PARENT);
                                input.setLayoutParams(lp);
                                builderForname.setView(input);

                                // OK is a neutral button; the dialog has no cancel button, so
                                // closing it without OK leaves the folder as it was.
                                builderForname.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String newFileName = input.getText().toString();
                                        String oldFileName;
                                        File fNewDir;
                                        File fOldDir;

                                        oldFileName = itemname.get(index);

                                        fNewDir = new File(RealPathUtil.getOutputMediaDir() + File.separator + newFileName);
                                        fOldDir = new File(RealPathUtil.getOutputMediaDir() + File.separator + oldFileName);

                                        // A rename is only tried when the old path is an existing
                                        // directory; otherwise, or when renameTo returns false, a
                                        // message is shown and nothing is updated.
                                        if(fOldDir.isDirectory()) {
                                            if (fOldDir.renameTo(fNewDir)) {
                                                FileOperations.RenameDirectory_InternalStorage(context, oldFileName, newFileName);
                                                int count = 0;
                                                for (String tempName : itemname_search) {
                                                    // This compares against itemname.get(index) while it
                                                    // still holds the old name; itemname.set comes after
                                                    // the loop, so the search entry that matches is the
                                                    // old one.
                                                    if (tempName.equals(itemname.get(index))) {
                                                        itemname_search.set(count, newFileName);
                                                        break;
                                                    }
                                                    count++;
                                                }
                                                itemname.set(index, newFileName);

                                                notifyDataSetChanged();
                                                // Returning here skips the failure message below.
                                                return;
                                            }

                                            CommonErrors.ShowMessage(context, "Rename Folder", "Unale to Rename folder");
                                            Log.d("XYScan", "failed to create new folder");
                                        }else{
                                            CommonErrors.ShowMessage(context, "Rename Folder", "Unale to Rename folder");
                                        }
                                    }
                                });
                                builderForname.show();
                                break;
                            default:
                                break;
                        }
                    }
                });

                AlertDialog dialog = builderForOptions.create();
                dialog.show();
            }
        });


        return rowView;
    }

    // Filters the shown folders by name, case-insensitive
    public void filter(String charText) {
        // Both the query and each name are lower-cased with the default locale, so "REC" matches
        // "Receipts" and "old receipts".
        charText = charText.toLowerCase(Locale.getDefault());

        // Clearing the shown names also empties the adapter's data, since it is the same list.
        this.itemname.clear();

        // Shown bitmaps are recycled before the list is rebuilt. Every entry is replaced by a new
        // copy of the search copies, which keeps the next filter() call free to recycle again.
        for (Bitmap tempBitmap : this.bitmap) {
            if (!tempBitmap.isRecycled()) {
                tempBitmap.recycle();
            }
        }
        this.bitmap.clear();

        if (charText.length() == 0) {
            // An empty query restores every folder in search order, each with a fresh bitmap copy.
            this.itemname.addAll(this.itemname_search);
            for (Bitmap tempBitmap : this.bitmap_search) {
                this.bitmap.add(tempBitmap.copy(tempBitmap.getConfig(), false));
            }
        } else {
            // count walks the search names and so also indexes the matching bitmap copy, keeping
            // the rebuilt pair aligned.
            int count = 0;
            for (String s : this.itemname_search) {
                if (s.toLowerCase(Locale.getDefault()).contains(charText)) {
                    this.itemname.add(s);
                    this.bitmap.add(this.bitmap_search.get(count).copy(this.bitmap_search.get(count).getConfig(), false));
                }
                count++;
            }
        }
        // Redraws the rows from the rebuilt lists.
        notifyDataSetChanged();
    }
}
