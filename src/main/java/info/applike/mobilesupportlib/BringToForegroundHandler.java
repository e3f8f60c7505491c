/*
 * Finishes the current Unity activity and starts the app's own launch intent so the app comes back
 * to the front. Behaviour depends on API level: nothing happens on 29 and up, and 28 launches
 * once. Older versions launch three times, 300 ms apart, from a shared timer. The static timer and
 * counter are shared by every call, and launch does the intent work for both launching paths.
 */
package info.applike.mobilesupportlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Handler class used to bring the app back from background
 * to foreground after the main activity has been finished.
 */
public class BringToForegroundHandler {
    /**
     * Single timer shared by all calls; each call schedules a new task on it, and the task cancels
     * only itself, so the timer stays usable for later calls.
     */
    private static Timer TIMER = new Timer();
    private static int RETRY_COUNTER = 0;
    private static int MAX_RETRIES = 3;
    
    /**
     * Bring the app back to foreground
     */
    public static void bringToForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            /*
             * Not done on API level 29+.
             */
        } else {
            final Activity curActivity = UnityPlayer.currentActivity;
            // The activity is finished first, and the captured reference is still used afterwards
            // as the context that starts the launch intent.
            curActivity.finish();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                /*
                 * On API level 28+ launch once, without retries.
                 */
                launch(curActivity);
            } else {
                // Reset before scheduling because the counter is static; left at 3 from an earlier
                // call, it would cancel the new task after its first launch.
                RETRY_COUNTER = 0;
                Log.d(MobileSupportLibrary.LOG_TAG, "Trying to send the app `" + curActivity.getPackageName() + "` to foreground from background.");
                try {
                    TIMER.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            launch(curActivity);
                            RETRY_COUNTER++;
                            // Trace: runs at 0, 300 and 600 ms bring the counter to 1, 2 and 3,
                            // and the third run cancels the task.
                            if (RETRY_COUNTER >= MAX_RETRIES) {
                                cancel();
                            }
                        }
                    }, 0, 300);
                } catch (Exception ex) {
                    // Scheduling errors are only logged, so the activity stays finished with no
                    // relaunch.
                    Log.e(MobileSupportLibrary.LOG_TAG, "Error trying to send the app `" + curActivity.getPackageName() + "` to foreground from background, error: " + ex.getMessage());
                }
            }
        }
    }
    
    /**
     * Launch the activity by sending an intent
     * @param ctx the current activity
     */
    private static void launch(Activity ctx) {
        String packageName = ctx.getPackageName();
        Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        // Without a launch intent for the package there is nothing to start, and the failure is
        // only logged.
        if (launchIntent == null) {
            Log.e(MobileSupportLibrary.LOG_TAG, "couldn't find intent for package: " + packageName);
            return;
        }

        // addFlags keeps the flags already set on the returned launch intent and adds these two.
        launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Log.d(MobileSupportLibrary.LOG_TAG, "starting launch intent for `" + packageName + "`");
        ctx.startActivity(launchIntent);
    }
}
