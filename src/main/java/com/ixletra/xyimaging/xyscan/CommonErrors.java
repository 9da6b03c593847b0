package com.ixletra.xyimaging.xyscan;

import android.app.AlertDialog;
import android.content.Context;

public class CommonErrors {

    // Shows the message in a dialog that the OK button closes.
    public static void ShowMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }
}
