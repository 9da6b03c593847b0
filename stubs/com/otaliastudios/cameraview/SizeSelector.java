// Stand-in for the camera library's SizeSelector (1.x API).
package com.otaliastudios.cameraview;

import java.util.List;

public interface SizeSelector {
    /** Given the sizes the camera offers, returns the acceptable ones, best first. */
    List<Size> select(List<Size> source);
}
