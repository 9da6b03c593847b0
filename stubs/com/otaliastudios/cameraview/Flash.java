// Stand-in for the camera library's flash modes (1.x API): a camera is a device, not rebuilt here.
package com.otaliastudios.cameraview;

public enum Flash {
    OFF, ON, AUTO, TORCH
}
