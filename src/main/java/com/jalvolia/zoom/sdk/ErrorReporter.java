/*
 * Logs a throwable, with its stack trace, under the SDK's log tag.
 */
package com.jalvolia.zoom.sdk;

import android.util.Log;

class ErrorReporter {
    static void report(Throwable t) {
        Log.e("ZoomSDK", "Camera error", t);
    }
}
