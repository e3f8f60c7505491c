/*
 * Static entry points for the Unity side. Permission and foreground calls pass straight to their
 * handlers, and version details come from Build and the package manager. createWebviewContainer
 * builds a 1-by-1 view container. doOnMainThread runs view work on the main thread; when called
 * from another thread, it blocks the caller until the posted work stores its result.
 */
package info.applike.mobilesupportlib;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class MobileSupportLibrary {
    public static final String LOG_TAG = "MobileSupportLibrary";
    
    public static boolean hasUsagePermissionGranted() {
        return UsagePermissionHandler.hasUsagePermissionGranted();
    }
    
    public static void bringToForeground() {
        BringToForegroundHandler.bringToForeground();
    }
    
    /**
     * Tries to start the settings activity
     * after it has been determined that the
     * app has no usage permission. It tracks
     * the user for a predetermined timeout
     * and invokes the callback once the permission
     * state changes (or the timeout has passed)
     * @param callback the callback to notify
     */
    public static void showUsagePermissionSettings(UsagePermissionHandler.UsagePermissionCallback callback) {
        UsagePermissionHandler.showUsagePermissionSettings(callback);
    }
    
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
    
    public static long getVersionCode() {
        final Activity curActivity = UnityPlayer.currentActivity;
        try {
            PackageInfo info = curActivity.getPackageManager().getPackageInfo(curActivity.getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older devices use the int versionCode,
            // widened to long.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // -1 marks a failed package lookup, so callers must not treat it as a real version.
            return -1;
        }
    }
    
    public static FrameLayout createWebviewContainer(Activity act) {
        return doOnMainThread(new Producer<FrameLayout>() {
            @Override
            public FrameLayout produce() {
                Activity activity = UnityPlayer.currentActivity;
                // Runs on the main thread because views may only be created and attached there;
                // the 1-by-1 layout params keep the container nearly invisible.
                FrameLayout layout = new FrameLayout(activity);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(1, 1);
                activity.addContentView(layout, layoutParams);
                return layout;
            }
        });
    }
    
    private static <T> T doOnMainThread(final Producer<T> producer) {
        // On the main thread the producer runs directly, because posting and then waiting would
        // block the very thread that must run the task.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return producer.produce();
        } else {
            // The one-element array is both result holder and lock, since the anonymous Runnable
            // can only capture final locals.
            final Object[] result = new Object[1];
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (result) {
                        result[0] = producer.produce();
                        result.notify();
                    }
                }
            });
            
            try {
                synchronized (result) {
                    // Looping on null covers spurious wakeups and a notify that comes before this
                    // thread waits; a result already stored is seen without waiting.
                    while (result[0] == null) {
                        result.wait();
                    }
                }
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, so the caller gets no result.
                throw new RuntimeException(e);
            }
            @SuppressWarnings("unchecked") T receivedResult = (T) result[0];
            return receivedResult;
        }
    }
    
    /**
     * Small generic supplier so doOnMainThread can return a typed value built on the main thread.
     */
    private interface Producer<T> {
        T produce();
    }
}
