/*
 * Static helpers that fetch the window manager from a context and log errors under the SDK's tag.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

class DisplayUtil {
    static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    static void logError(String message) {
        // String.valueOf turns a null message into "null".
        Log.e("ZoomSDK", String.valueOf(message));
    }
}
