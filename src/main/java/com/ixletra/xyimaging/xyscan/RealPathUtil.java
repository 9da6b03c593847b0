package com.ixletra.xyimaging.xyscan;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Paths of the app's folders and files, and the file path behind a picked image's Uri.
 */
public class RealPathUtil {

    /**
     * The folder on external storage that holds the document folders.
     */
    public static String getOutputMediaDir() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "XYScan";
    }

    /**
     * name when dir has no entry of that name, else name followed by the first free number, e.g.
     * "MyDocuments2".
     */
    public static String GetNewFolderName(String dir, String name) {
        String newName = name;
        for (int i = 1; new File(dir, newName).exists(); i++) {
            newName = name + i;
        }
        return newName;
    }

    /**
     * Like GetNewFolderName, with the number put before the extension: "XYScan_Doc.pdf" gives
     * "XYScan_Doc1.pdf". Dots in the base are dropped, since callers split the name on ".".
     */
    public static String GetNewFileName(String dir, String name) {
        int dot = name.lastIndexOf('.');
        String base = (dot < 0 ? name : name.substring(0, dot)).replace(".", "");
        String extension = dot < 0 ? "" : name.substring(dot);
        String newName = base + extension;
        for (int i = 1; new File(dir, newName).exists(); i++) {
            newName = base + i + extension;
        }
        return newName;
    }

    /**
     * Handles document Uris (external storage and media documents) as well as plain
     * content and file Uris.
     */
    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            String[] split = documentId.split(":");
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    if ("primary".equalsIgnoreCase(split[0])) {
                        return Environment.getExternalStorageDirectory() + File.separator + split[1];
                    }
                    return null;
                case "com.android.providers.media.documents":
                    Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    if ("video".equals(split[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(split[0])) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                default:
                    return null;
            }
        }
        return getRealPathFromURI_API11to18(context, uri);
    }

    public static String getRealPathFromURI_API11to18(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return getDataColumn(context, uri, null, null);
    }

    public static String getRealPathFromURI_BelowAPI11(Context context, Uri uri) {
        return getRealPathFromURI_API11to18(context, uri);
    }

    // The _data column of the first row that the content resolver gives, or null.
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
        } finally {
            cursor.close();
        }
    }
}
