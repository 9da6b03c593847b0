// Stand-in for the camera library's CameraException (1.x API). The stand-in camera never fails,
// so nothing throws it; it only types CameraListener.onCameraError.
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {
}
