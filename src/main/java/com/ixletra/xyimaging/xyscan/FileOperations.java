/*
 * Writes scanned bitmaps to PDF, JPEG or PNG files, builds preview thumbnails, and manages folders
 * in app-private storage obtained through getDir. A multi-page PDF grows by one page per PdfWriter
 * call. For any page after the first, the existing file is renamed aside, the new page is written
 * as a one-page document, and doMerge joins the two back under the original path. Thumbnails
 * stored by saveToInternalStorage are read back as raw bytes through
 * GetJpegDataFromInternalStorage. Folder deletion in public and private storage runs through the
 * same recursive delete.
 */
package com.ixletra.xyimaging.xyscan;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileOperations {
    ///function to write to PDF file
    public static Boolean PdfWriter(Bitmap bm, int xDPI, int yDPI, int qualityFactor, int pageno, String fpath){
        // The result is true once the page is written and, from page 2 on, merged. It is false
        // when an IOException or DocumentException is caught, after the stack trace is printed.
        Boolean b;
        try {
            File file = new File(fpath);
            // For page 1 an existing file is deleted and recreated, so the document starts over
            // instead of growing.
            if (file.exists() && pageno == 1) {
                file.delete();
                file.createNewFile();
            }
            String tempFile1 = "", tempFile2 = "";
            File newFile2 = null;
            File newFile1 = null;
            if (pageno > 1) {
                // Temp names keep the text before the extension's dot, e.g. "/x.y/scan.pdf" gives
                // "/x.y/scan_temp1.pdf" and "/x.y/scan_temp2.pdf".
                tempFile1 = fpath.substring(0, fpath.lastIndexOf(".")) + "_temp1" + ".pdf";
                tempFile2 = fpath.substring(0, fpath.lastIndexOf(".")) + "_temp2" + ".pdf";
                newFile1 = new File(tempFile1);
                // The pages written so far become the first merge input. If this rename fails,
                // nothing is written and false is returned.
                boolean success = file.renameTo(newFile1);
                if (!success) return false;
                newFile2 = new File(tempFile2);
            }

            // Pages are A4 portrait and are swapped to landscape when the bitmap is wider than it
            // is tall. Example: a 2000x1000 bitmap gives an 842x595 point page in place of
            // 595x842.
            float width = PageSize.A4.getWidth();
            float height = PageSize.A4.getHeight();
            if(bm.getWidth() > bm.getHeight())
            {
                float temp = width;
                width = height;
                height = temp;
            }

            Rectangle pagesize = new Rectangle(width, height);

            Document document = new Document(pagesize);
            FileOutputStream stream;
            // From page 2 on, the new page goes to the second temp file, so the earlier pages, now
            // held in the first temp file, are not overwritten.
            if (pageno > 1)
                stream = new FileOutputStream(newFile2.getAbsoluteFile());
            else
                stream = new FileOutputStream(file.getAbsoluteFile());
            PdfWriter.getInstance(document, stream);
            document.open();

            ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
            // The bitmap is embedded as a JPEG at qualityFactor, so the page carries lossy
            // compression just like a JPEG export.
            bm.compress(Bitmap.CompressFormat.JPEG, qualityFactor, stream2);

            Image image = Image.getInstance(stream2.toByteArray());

            // scaleToFit keeps the aspect ratio. The 2000x1000 bitmap on an 842x595 page scales by
            // min(842/2000, 595/1000) = 0.421 to about 842x421.
            image.scaleToFit(width, height);
            image.setAlignment(Image.ALIGN_CENTER);
            document.setPageSize(image);

            // PDF y coordinates run up from the bottom, so this puts the image's top edge at the
            // top of the page. For the example above that is 595 - 421 = 174.
            image.setAbsolutePosition(0, height - image.getScaledHeight());
            document.addAuthor(AppConstants.authorName);

            document.add(image);
            document.close();

            if(pageno > 1)
            {
                // Old pages go first and the new page last, so page order follows capture order.
                // doMerge closes out, and the temp files are deleted only after the merge returns.
                List<InputStream> list = new ArrayList<InputStream>();
                list.add(new FileInputStream(new File(tempFile1)));
                list.add(new FileInputStream(new File(tempFile2)));
                OutputStream out = new FileOutputStream(new File(fpath));
                doMerge(list, out);
                if (newFile1 != null && newFile1.exists())
                    newFile1.delete();
                if (newFile2 != null && newFile2.exists())
                    newFile2.delete();
            }
            b = true;
        } catch (IOException e) {
            e.printStackTrace();
            b = false;
        } catch (DocumentException e) {
            e.printStackTrace();
            b = false;
        }
        return b;
    }

    /**
     * Copies every page of each input, in list order, into one document written to outputStream,
     * and closes outputStream. Each imported page is drawn at the origin on a page of its own
     * size.
     */
    public static void doMerge(List<InputStream> list, OutputStream outputStream) throws DocumentException, IOException {
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, outputStream);
        document.open();
        PdfContentByte cb = writer.getDirectContent();
        PdfImportedPage page;
        for (InputStream in : list) {
            PdfReader reader = new PdfReader(in);
            // PdfReader numbers pages from 1, so the loop runs from 1 to getNumberOfPages
            // inclusive.
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                // The size is set before newPage, so each output page takes the size of the page
                // imported onto it. This keeps mixed portrait and landscape scans as they were.
                document.setPageSize(reader.getPageSize(reader.getPageN(i)));
                document.newPage();
                //import the page from source pdf
                page = writer.getImportedPage(reader, i);
                //add the page to the destination pdf
                cb.addTemplate(page, 0, 0);
            }
        }
        outputStream.flush();
        document.close();
        outputStream.close();
    }

    /**
     * Patches fixed offsets of the JPEG bytes produced by Bitmap.compress, storing each density as
     * two bytes, high byte first. For example, 300 becomes 1 and 44, since 1*256 + 44 = 300. Only
     * the low 16 bits of each value survive.
     */
    private static void setDPIForJpegData(byte[] imageData, int xdpi, int ydpi) {
        imageData[13] = 1;
        //for x
        imageData[14] = (byte) (xdpi >> 8);
        imageData[15] = (byte) (xdpi & 0xff);
        //for y
        imageData[16] = (byte) (ydpi >> 8);
        imageData[17] = (byte) (ydpi & 0xff);
    }

    ///Function to write to jpeg file
    public static Boolean JPEGWriter(Bitmap bm, int xDPI, int yDPI, int qualityFactor, String fpath){
        // The result is true once the patched bytes reach fpath and false when an IOException is
        // caught. The JPEG is built fully in memory because its header must be changed before
        // anything is written.
        Boolean b;
        try {
            File file = new File(fpath);
            if (file.exists()) {file.delete(); }
            //Need to compress bitmap to get the byte array
            ByteArrayOutputStream imageByteArray = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, qualityFactor, imageByteArray);
            //Update the DPI based upon the user's choice
            //Bytes 13-17 of the JFIF header hold the density unit and the x/y density
            byte[] imageData = imageByteArray.toByteArray();
            setDPIForJpegData(imageData, xDPI, yDPI);
            //Create a file to store the jpeg image
            FileOutputStream fileOutputStream = new FileOutputStream(fpath);
            //write to file
            fileOutputStream.write(imageData);
            //flush and close file
            fileOutputStream.flush();
            fileOutputStream.close();
            b= true;
        } catch (IOException e) {
            e.printStackTrace();
            b=false;
        }
        return b;
    }

    ///Function to write to png file
    public static Boolean PNGWriter(Bitmap bm, int qualityFactor, String fpath){
        // PNG is lossless, so Bitmap.compress ignores qualityFactor here, and no density is
        // written, unlike in JPEGWriter. The result is true once written and false on an
        // IOException.
        Boolean b;
        try {
            File file = new File(fpath);
            if (file.exists()) {file.delete(); }
            FileOutputStream fileOutputStream = new FileOutputStream(fpath);
            bm.compress(Bitmap.CompressFormat.PNG, qualityFactor, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            b= true;
        } catch (IOException e) {
            e.printStackTrace();
            b=false;
        }
        return b;
    }

    /**
     * Prefers the thumbnail embedded in the file's EXIF data and returns it at its stored size,
     * ignoring width and height. Only when there is none is the whole image decoded and
     * center-cropped to width x height. The result is null when an IOException or OutOfMemoryError
     * is caught.
     */
    public static Bitmap CreateThumbnailFromFile(String filePath, int width, int height)
    {
        Bitmap bitmap = null;

        try {
            ExifInterface exif = new ExifInterface(filePath);
            byte[] imageData = exif.getThumbnail();

            if(imageData != null) {
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            }
            else {
                Bitmap bm = BitmapFactory.decodeFile(filePath);
                bitmap = ThumbnailUtils.extractThumbnail(bm, width, height);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            Log.e("IO exceptions", "exceptions" + e);
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            Log.e("Memory exceptions", "exceptions" + e);
        }

        return bitmap;
    }

    /**
     * Rasterizes a drawable resource at its intrinsic size into an ARGB_8888 bitmap. Below API 21
     * the drawable is first wrapped and mutated through DrawableCompat.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (Build.VERSION.SDK_INT < 21) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole canvas, so the drawable fills the bitmap exactly.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Deletes the path and, if it is a directory, everything under it.
     */
    public static void DeleteFolder(String folderPath)
    {
        File dir = new File(folderPath);
        deleteRecursive(dir);
    }

    /**
     * Works depth-first: children go first because File.delete removes only empty directories. A
     * failed deletion is not reported to the caller.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) for (File child : fileOrDirectory.listFiles())
            deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Only page 1 of a document produces a thumbnail; later pages do nothing. The thumbnail is
     * center-cropped to MIN_THUMBNAIL_X by MIN_THUMBNAIL_Y and written as a JPEG at quality 100
     * under fileName. The gallery screen later uses that same name to find the full document.
     */
    public static void saveToInternalStorage(Activity activity, Bitmap bitmapImage, String foldername, String fileName, int pageno) {
        if (pageno==1) {
            Bitmap temp = ThumbnailUtils.extractThumbnail(bitmapImage, AppConstants.MIN_THUMBNAIL_X, AppConstants.MIN_THUMBNAIL_Y);
            ContextWrapper cw = new ContextWrapper(activity.getApplicationContext());
            // getDir returns the app-private directory for foldername and creates it if needed.
            File directory = cw.getDir(foldername, Context.MODE_PRIVATE);
            File mypath = new File(directory, fileName);

            FileOutputStream fos;
            try {
                fos = new FileOutputStream(mypath);
                // Use the compress method on the BitMap object to write image to the OutputStream
                temp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            temp.recycle();
        }
    }

    public static void CreateDirectory_InternalStorage(Activity activity, String foldername)
    {
        ContextWrapper cw = new ContextWrapper(activity.getApplicationContext());
        File directory = cw.getDir(foldername, Context.MODE_PRIVATE);
        if(!directory.exists()) { directory.mkdir(); }
    }

    /**
     * Both names are resolved with getDir, and the rename runs only when the old one is a
     * directory. A failed rename is only logged.
     */
    public static void RenameDirectory_InternalStorage(Activity activity, String oldName, String newName)
    {
        ContextWrapper cw = new ContextWrapper(activity.getApplicationContext());
        File oldDirectory = cw.getDir(oldName, Context.MODE_PRIVATE);
        File newDirectory = cw.getDir(newName, Context.MODE_PRIVATE);
        if(oldDirectory.isDirectory()) {
            boolean success = oldDirectory.renameTo(newDirectory);
            if (!success) {
                // File was not successfully renamed
                Log.d("XYScan", "failed to create new folder");
            }
        }
    }

    /**
     * Removes the private folder together with all of its contents.
     */
    public static void DeleteDirectory_InternalStorage(Activity activity, String foldername)
    {
        ContextWrapper cw = new ContextWrapper(activity.getApplicationContext());
        File directory = cw.getDir(foldername, Context.MODE_PRIVATE);
        DeleteFolder(directory.getPath());
    }

    /**
     * Reads any file at the given absolute path as raw bytes. The result is null whenever
     * readBytesArrayFromFile gives up.
     */
    public static byte[] GetJpegDataFromInternalStorage(String fileName)
    {
        ///This function will get the bytearray directly
        File mypath = new File(fileName);
        return readBytesArrayFromFile(mypath);
    }

    private static byte[] readBytesArrayFromFile(File file) {
        byte[] buffer = null;

        // Files over 50,000,000 bytes yield null, which also keeps the int cast below from
        // overflowing.
        if(file.length() > 50000000)
            return null;

        buffer =new byte[(int)file.length()];
        InputStream ios = null;
        try {
            ios = new FileInputStream(file);
            // The result is null when read reports end of stream or throws an IOException. An
            // empty file gives a zero-length array, since reading into it returns 0, not -1.
            if ( ios.read(buffer) == -1 ) {
                return null;
            }
        }
        catch ( IOException e) {
            return null;
        }
        finally {
            // Close errors are swallowed so they never replace the result already decided.
            try {
                if ( ios != null )
                    ios.close();
            }
            catch ( IOException e) {
            }
        }
        return buffer;
    }

}
