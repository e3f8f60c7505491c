package com.jalvolia.zoom.sdk;

import android.app.Activity;

/**
 * The activity that shows the preview and is told of camera errors.
 */
abstract class CameraListener extends Activity {
    abstract void onCameraError(String message);
}
