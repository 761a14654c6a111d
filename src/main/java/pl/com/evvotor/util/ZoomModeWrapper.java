/*
 * Sets zoom to step 0 only when supported; the parameters still have to be applied to the camera.
 */
package pl.com.evvotor.util;

import android.annotation.SuppressLint;
import android.hardware.Camera;

public class ZoomModeWrapper {
    @SuppressLint("NewApi")
    public static void zoomMin(Camera.Parameters parameters) {
        if (parameters.isZoomSupported()) {
            parameters.setZoom(0);
        }
    }
}
