// Stand-in for the camera library's CameraView (1.x API): a camera is a device, not rebuilt here.
// The stand-in "sees" the image file named by the system property xyscan.camera.picture, or a dark
// grey frame when it is unset or unreadable.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraView extends View {
    // System property naming the image file the camera sees.
    private static final String PICTURE_PROPERTY = "xyscan.camera.picture";
    private static final int DARK_GREY = Color.rgb(40, 40, 40);

    // Picture sizes of a typical phone's back camera in the order it lists them: the 4:3 ones,
    // then the 16:9 ones, each largest first.
    private static final List<Size> PICTURE_SIZES = Arrays.asList(
            new Size(4000, 3000), new Size(3264, 2448), new Size(2592, 1944), new Size(2048, 1536),
            new Size(1600, 1200), new Size(640, 480), new Size(4000, 2250), new Size(3264, 1836),
            new Size(1920, 1080), new Size(1280, 720));

    private final List<CameraListener> listeners = new ArrayList<CameraListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SizeSelector pictureSizeSelector;
    private Size pictureSize;
    private Flash flash = Flash.OFF;
    private boolean open;
    // Counts selections, so that a selection started from inside another one wins over it.
    private int selections;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCameraListener(CameraListener listener) {
        if (listener != null) listeners.add(listener);
    }

    /** Sets how the picture size is chosen; while the camera is open the choice is made again. */
    public void setPictureSize(SizeSelector selector) {
        pictureSizeSelector = selector;
        if (open) selectPictureSize();
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    /** Opens the camera: chooses the picture size, then tells the listeners. */
    public void start() {
        if (open) return;
        open = true;
        selectPictureSize();
        CameraOptions options = new CameraOptions();
        for (CameraListener l : new ArrayList<CameraListener>(listeners)) l.onCameraOpened(options);
    }

    public void stop() {
        if (!open) return;
        open = false;
        for (CameraListener l : new ArrayList<CameraListener>(listeners)) l.onCameraClosed();
    }

    /** Closes the camera and forgets the listeners. */
    public void destroy() {
        stop();
        listeners.clear();
    }

    /**
     * Takes a JPEG picture at the chosen picture size and hands it to every listener's
     * onPictureTaken, posted to the main thread. Does nothing while the camera is closed.
     */
    public void capturePicture() {
        if (!open) return;
        int w = pictureSize.getWidth(), h = pictureSize.getHeight();
        String path = System.getProperty(PICTURE_PROPERTY);
        Bitmap seen = path == null ? null : BitmapFactory.decodeFile(path);
        Bitmap picture;
        if (seen != null) {
            // Scale to fill w x h, then crop the overflow evenly from both sides.
            float scale = Math.max(w / (float) seen.getWidth(), h / (float) seen.getHeight());
            int sw = Math.max(w, Math.round(seen.getWidth() * scale));
            int sh = Math.max(h, Math.round(seen.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(seen, sw, sh, true);
            picture = Bitmap.createBitmap(scaled, (sw - w) / 2, (sh - h) / 2, w, h);
        } else {
            picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            picture.eraseColor(DARK_GREY);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final byte[] jpeg = out.toByteArray();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener l : new ArrayList<CameraListener>(listeners)) l.onPictureTaken(jpeg);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No preview: a plain dark fill.
        canvas.drawColor(DARK_GREY);
    }

    /**
     * Offers the sizes to the selector and keeps the first one it returns (the previous choice, or
     * else the largest size, when it returns none). The selector may call setPictureSize again; the
     * selection started last wins.
     */
    private void selectPictureSize() {
        int selection = ++selections;
        List<Size> chosen = pictureSizeSelector == null ? null
                : pictureSizeSelector.select(new ArrayList<Size>(PICTURE_SIZES));
        if (selection != selections) return;
        if (chosen != null && !chosen.isEmpty()) {
            pictureSize = chosen.get(0);
        } else if (pictureSize == null) {
            pictureSize = PICTURE_SIZES.get(0); // 4000x3000, the largest
        }
    }
}
