// Stand-in for the camera library's CameraListener (1.x API): every callback is a no-op until
// overridden. onCameraOpened/onCameraClosed come on the thread that called start/stop/destroy,
// onPictureTaken is posted to the main thread.
package com.otaliastudios.cameraview;

import android.graphics.PointF;

import java.io.File;

public abstract class CameraListener {
    public void onCameraOpened(CameraOptions options) { }
    public void onCameraClosed() { }
    public void onCameraError(CameraException exception) { }
    /** JPEG bytes of the picture. */
    public void onPictureTaken(byte[] jpeg) { }
    public void onVideoTaken(File video) { }
    public void onOrientationChanged(int orientation) { }
    public void onFocusStart(PointF point) { }
    public void onFocusEnd(boolean successful, PointF point) { }
    public void onZoomChanged(float newValue, float[] bounds, PointF[] fingers) { }
    public void onExposureCorrectionChanged(float newValue, float[] bounds, PointF[] fingers) { }
}
