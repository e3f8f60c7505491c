/*
 * Reports whether the current thread is the main looper's thread.
 */
package io.belriza;

import android.os.Looper;

class ThreadUtils {

    static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
