/*
 * Holds the app's shared settings as static fields: fixed values such as preference keys,
 * picture-size limits, page sizes, pixel-format codes and mode codes, plus mutable defaults (DPI,
 * author, save folder, page-size index, quality) that the change methods overwrite. The change
 * methods only assign the field, with no range check. Nothing here persists the mutable values, so
 * they last only as long as the process. CameraPreview stores the FLASH_ codes in preferences and
 * switches on them.
 */
package com.ixletra.xyimaging.xyscan;

public class AppConstants {
    public static final String appID = "ca-app-pub-0000000000000000~0000000000";
    public static final String MyDocBanner = "ca-app-pub-0000000000000000/0000000001";
    public static final String MyFileViewBanner = "ca-app-pub-0000000000000000/0000000002";
    public static final boolean showAds = true;
    /**
     * Pixel area that a camera picture size must exceed to be offered. 1600 x 1200 = 1,920,000
     * passes, and 1280 x 960 = 1,228,800 is dropped.
     */
    public static final int MIN_RESOLUTION = 1800000;
    public static final int MAX_QUALITY_FACTOR = 100;
    public static final int MIN_QUALITY_FACTOR = 10;
    public static int QUALITY_FACTOR_INDEX = 7;
    public static final CharSequence[] fileFormats = {"PDF", "JPEG", "PNG"};
    public static String folderName = "MyDocuments";
    public static String directoryToSave ="";
    public static final String bundleKeyX ="keyForXArray" ;
    public static final String bundleKeyY ="keyForYArray" ;
    /**
     * Name of the shared-preferences file that holds the picture-size index and the flash mode
     * under the two keys below.
     */
    public static final String mypreference = "XYScanSetting";
    public static final String PictureSetting="pictureID";
    public static final String FlashSetting="flashID";
    public final static int STICKER_BTN_HALF_SIZE=30;
    public static final int MIN_THUMBNAIL_X=150;
    public static final int MIN_THUMBNAIL_Y=150;
    public static String share_title="Scanned by XYScanner";
    public static final String userAddedPageSize = "newPageConfig";

    /**
     * Each entry is a name and its dimensions joined by '|'. "Auto" has only a blank after the
     * bar. defaultPageSizeIndex points into this array, and 0 selects Auto.
     */
    public static final String pageSizes[]={"Auto| ","A3|11.7 inches x 16.5 inches","A4|8.3 inches x 11.7 inches","A5|5.8 inches x 8.3 inches","B4|9.8 inches x 13.9 inches","B5|6.9 inches x 9.8 inches","Letter|8.5 inches x 11 inches","Legal|8.5 inches x 14 inches","Postcard|5.8 inches x 4.1 inches"};
    public static int defaultPageSizeIndex=0;

    public static int xDPI=72;
    public static int yDPI=72;
    public static String documentName="XYScan_Doc";
    public static String authorName="XYScanner";
    public static int qualityFactor=72;
    public static final int   PIX_FMT_BW = 1;
    public static final int   PIX_FMT_GRAY8 = 2;
    public static final int   PIX_FMT_RGBA32 = 3;

    public static void changeAuthorName(String authorNameTemp) {
        authorName=authorNameTemp;
    }
    public static void changeDPI(int xDPITemp,int yDPITemp){
        xDPI=xDPITemp;
        yDPI=yDPITemp;
    }
    public static void changeSaveLocation(String directoryTemp){
        directoryToSave=directoryTemp;
    }
    public static void changePageSizeIndex(int index){ defaultPageSizeIndex=index;}

    public static final int MODE_TEXT = 0;
    public static final int MODE_PAINT = 1;
    public static final int MODE_WRITE = 2;
    /**
     * CameraPreview's flash button cycles these in the order auto, torch, off, on and back to
     * auto.
     */
    public static final int FLASH_AUTO = 0;
    public static final int FLASH_OFF = 1;
    public static final int FLASH_ON = 2;
    public static final int FLASH_TORCH = 3;

    public static void changeQualityFactor(int qualityFactorTemp){ qualityFactor=qualityFactorTemp;}
}
