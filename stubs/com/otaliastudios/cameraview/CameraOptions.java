// Stand-in for the camera library's CameraOptions (1.x API), handed to onCameraOpened. Nothing
// in the app reads it.
package com.otaliastudios.cameraview;

public class CameraOptions {
    CameraOptions() {
    }
}
