package info.applike.mobilesupportlib;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class UsagePermissionHandler {
    private static final int SETTINGS_ACTIVITY_CODE = 1337;
    
    /**
     * Non-null exactly while a monitor task is running; it is used to keep from starting a second
     * monitor.
     */
    private static Timer TIMER;
    
    /**
     * Finds out if app has usage permissions.
     *
     * @return true if app has usage permission
     */
    public static boolean hasUsagePermissionGranted() {
        // API 21 and below are treated as always granted, without any check.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        
        final Activity curActivity = UnityPlayer.currentActivity;
        try {
            ApplicationInfo ai = curActivity.getPackageManager().getApplicationInfo(curActivity.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) curActivity.getSystemService(Context.APP_OPS_SERVICE);
            // Starts as MODE_DEFAULT, so a missing AppOpsManager falls back to the permission check
            // below.
            int mode = AppOpsManager.MODE_DEFAULT;
            if (appOpsManager != null) {
                mode = appOpsManager.checkOpNoThrow(
                        "android:get_usage_stats",
                        ai.uid,
                        ai.packageName);
            }
            
            // With MODE_DEFAULT, fall back to checking the permission itself
            if (mode == AppOpsManager.MODE_DEFAULT) {
                mode = curActivity.checkCallingOrSelfPermission(
                        Manifest.permission.PACKAGE_USAGE_STATS
                );
                return (mode == PackageManager.PERMISSION_GRANTED);
            } else {
                // Any other mode, such as ignored or errored, counts as not granted.
                return (mode == AppOpsManager.MODE_ALLOWED);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Tries to start the settings activity
     * after it has been determined that the
     * app has no usage permission. It tracks
     * the user for a predetermined timeout
     * and invokes the callback once the permission
     * state changes (or the timeout has passed)
     *
     * @param callback the callback to notify
     */
    public static void showUsagePermissionSettings(UsagePermissionCallback callback) {
        
        // Already granted: the callback fires immediately and no settings screen or monitor is
        // started.
        if (hasUsagePermissionGranted()) {
            callback.onSuccess();
            return;
        }
        
        final Activity act = UnityPlayer.currentActivity;
        
        // Three fallbacks are tried in turn: usage access settings, the settings SubSettings
        // component, then security settings.
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The monitor is scheduled before starting the activity, so if the start throws, a
            // later fallback sees TIMER set and doesn't schedule twice.
            if (TIMER == null) {
                scheduleSettingsMonitorTask(callback);
            }
            act.startActivity(intent);
            
        } catch (Exception intentException1) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.SubSettings"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (TIMER == null) {
                    scheduleSettingsMonitorTask(callback);
                }
                act.startActivity(intent);
            } catch (Exception intentException2) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$SecuritySettingsActivity"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (TIMER == null) {
                        scheduleSettingsMonitorTask(callback);
                    }
                    // If this last attempt fails too, only a log remains; the monitor already
                    // started will still report success or time out after 60 s.
                    act.startActivityFromChild(act, intent, SETTINGS_ACTIVITY_CODE);
                } catch (Exception intentException3) {
                    Log.e(MobileSupportLibrary.LOG_TAG, intentException3.toString());
                }
            }
        }
    }
    
    /**
     * Starts the settings monitor task with an initial delay of 1s and a period of 500ms.
     * A timeout will be issued if the user does not grant permissions in 60sec.
     *
     * @param callback the callback which will be called once the settings monitor tracks a change or a timeout
     */
    private static void scheduleSettingsMonitorTask(UsagePermissionCallback callback) {
        // The first check is after 1 s, then every 500 ms, so the 60 s timeout allows about 118
        // checks.
        TIMER = new Timer();
        TIMER.scheduleAtFixedRate(new SettingsMonitorTask(callback), 1000L, 500L);
    }
    
    /**
     * UsagePermissionCallback: used to deliver usage permission result
     * to the unity app.
     */
    public interface UsagePermissionCallback {
        void onFailure(String description);
        
        void onSuccess();
    }
    
    /**
     * Task used to periodically check whether the usage permission has been granted.
     * It also handles the timeout of 60 seconds in which the user needs to accept
     * the usage permissions.
     */
    private static class SettingsMonitorTask extends TimerTask {
        /**
         * Set at construction, so the 60 s window counts from scheduling, not from the first run.
         */
        private long startTime = System.currentTimeMillis();
        private UsagePermissionCallback callback;
        
        /**
         * Creates the task
         *
         * @param callback the callback to call back after usage access settings have changed or on timeout
         */
        SettingsMonitorTask(UsagePermissionCallback callback) {
            this.callback = callback;
        }
        
        @Override
        public void run() {
            // On success the app is brought back to the foreground after the callback, since the
            // user is in the settings screen.
            if (hasUsagePermissionGranted()) {
                stopTimer();
                callback.onSuccess();
                BringToForegroundHandler.bringToForeground();
            } else if (System.currentTimeMillis() - startTime > 60000L) {
                stopTimer();
                callback.onFailure("User did not grant permissions in time");
            }
        }
        
        private void stopTimer() {
            // TIMER is cleared so a later showUsagePermissionSettings call can schedule a new
            // monitor.
            if (TIMER != null) {
                TIMER.cancel();
                TIMER.purge();
                TIMER = null;
            }
            
            // Also cancels this task, which covers the case where TIMER was already cleared.
            this.cancel();
        }
    }
}
