/*
 * Robolectric tests for the static methods of MobileSupportLibrary, run against a MainActivity
 * started before each test. They check the one-pixel webview container added to the content view,
 * and the usage-access permission through the app-op modes. They also cover the settings monitor's
 * success and its timeout, the bring-to-foreground relaunch at each API level, and the reported
 * versions. Some tests lower Build.VERSION.SDK_INT through reflection, and an @After method puts
 * it back.
 */
package info.applike.mobilesupportlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MobileSupportLibraryTest {
    /**
     * The app-op name whose mode setUsageMode writes for this app's uid and package.
     */
    private static final String USAGE_STATS_OP = "android:get_usage_stats";

    private MainActivity activity;

    /** Android starts the app through the launcher intent of its package, as here. */
    @Before
    public void launchMainActivity() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        // setup() takes the activity through create, start and resume, so its content view and
        // container already exist.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @After
    public void resetSdkLevel() {
        // SDK_INT is a static field that outlives each test, and several tests lower it, so it is
        // reset to API 35 after each test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }

    @Test
    public void mainActivityAddsOnePixelContainerOverUnityView() {
        // Creating MainActivity registers it as the player's current activity.
        assertSame(activity, UnityPlayer.currentActivity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Two children are expected: the player's view and the container. The container is at
        // index 1, added last, so it is drawn on top.
        assertEquals(2, content.getChildCount());
        assertSame(activity.adjoeWebViewContainer, content.getChildAt(1));
        assertEquals(1, activity.adjoeWebViewContainer.getLayoutParams().width);
        assertEquals(1, activity.adjoeWebViewContainer.getLayoutParams().height);
    }

    @Test
    public void usagePermissionFollowsAppOpModeAndFallsBackToPermission() {
        // The app-op mode decides on its own: ALLOWED grants, while IGNORED and ERRORED deny.
        setUsageMode(AppOpsManager.MODE_ALLOWED);
        assertTrue(MobileSupportLibrary.hasUsagePermissionGranted());
        setUsageMode(AppOpsManager.MODE_IGNORED);
        assertFalse(MobileSupportLibrary.hasUsagePermissionGranted());
        setUsageMode(AppOpsManager.MODE_ERRORED);
        assertFalse(MobileSupportLibrary.hasUsagePermissionGranted());

        // Under MODE_DEFAULT, the answer follows the PACKAGE_USAGE_STATS permission instead.
        setUsageMode(AppOpsManager.MODE_DEFAULT);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        assertFalse(MobileSupportLibrary.hasUsagePermissionGranted());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        assertTrue(MobileSupportLibrary.hasUsagePermissionGranted());
    }

    @Test
    public void grantedUsagePermissionSucceedsAtOnceWithoutSettings() {
        // With no mode set here, the check passes. Success is then reported synchronously, so poll
        // needs no wait, and no settings screen is opened.
        RecordingCallback callback = new RecordingCallback();
        MobileSupportLibrary.showUsagePermissionSettings(callback);
        assertEquals("success", callback.results.poll());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void usageSettingsMonitorReportsGrantOnceAndBringsAppBack() throws Exception {
        setUsageMode(AppOpsManager.MODE_IGNORED);
        // Lowered to API 28, the level at which bringing the app back finishes the activity and
        // relaunches it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        RecordingCallback first = new RecordingCallback();
        RecordingCallback second = new RecordingCallback();
        MobileSupportLibrary.showUsagePermissionSettings(first);
        MobileSupportLibrary.showUsagePermissionSettings(second);
        // Only one settings intent is started for the two calls.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Granting the op lets the monitor report success from its own thread, so the test waits
        // up to 5 seconds.
        setUsageMode(AppOpsManager.MODE_ALLOWED);
        assertEquals("success", first.results.poll(5, TimeUnit.SECONDS));
        // Then the monitor brings the app back: on API 28 the activity finishes and its launcher
        // restarts it.
        Intent relaunch = null;
        // The loop polls up to 100 times at 20 ms each, about 2 seconds in all, for the relaunch
        // intent.
        for (int i = 0; i < 100 && relaunch == null; i++) {
            Thread.sleep(20);
            relaunch = shadowOf(activity).getNextStartedActivity();
        }
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The second call found the first monitor running and scheduled none of its own.
        assertNull(second.results.poll(1500, TimeUnit.MILLISECONDS));
    }

    /** Instrumenting the plugin makes its System.currentTimeMillis read Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = "info.applike.mobilesupportlib")
    public void usageSettingsMonitorFailsAfterSixtySecondsOnTheSystemClock() throws Exception {
        // The op stays denied, so the monitor keeps waiting.
        setUsageMode(AppOpsManager.MODE_IGNORED);
        RecordingCallback callback = new RecordingCallback();
        MobileSupportLibrary.showUsagePermissionSettings(callback);
        // No result arrives within 1.5 seconds of real time.
        assertNull(callback.results.poll(1500, TimeUnit.MILLISECONDS));
        // Robolectric's clock is moved 61 seconds ahead, past the 60-second limit, with no real
        // waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertEquals("failure: User did not grant permissions in time", callback.results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void bringToForegroundDoesNothingFromApi29() {
        // SDK_INT is still at API 35 from the reset, so nothing is finished or started.
        MobileSupportLibrary.bringToForeground();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bringToForegroundRelaunchesOnceOnApi28() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        MobileSupportLibrary.bringToForeground();
        assertTrue(activity.isFinishing());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The flags are masked, so the test checks that REORDER_TO_FRONT and CLEAR_TASK are both
        // set while other flags are ignored.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                relaunch.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // On API 28 exactly one relaunch is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bringToForegroundRelaunchesThreeTimesBelowApi28() throws Exception {
        // API 27, below the single-relaunch level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        MobileSupportLibrary.bringToForeground();
        assertTrue(activity.isFinishing());
        // The test waits 1.5 seconds so the delayed retries have time to start their activities.
        Thread.sleep(1500);
        assertEquals(3, startedActivities().size());
        // The static retry counter is cleared so that later tests begin from zero.
        ReflectionHelpers.setStaticField(BringToForegroundHandler.class, "RETRY_COUNTER", 0);
    }

    @Test
    public void versionsComeFromPlatformAndManifest() {
        assertEquals(Build.VERSION.RELEASE, MobileSupportLibrary.getAndroidVersion());
        // Version code 3 is the value this test app's manifest is expected to declare.
        assertEquals(3L, MobileSupportLibrary.getVersionCode());
    }

    @Test
    public void webviewContainerIsAddedFromMainThread() {
        FrameLayout container = MobileSupportLibrary.createWebviewContainer(activity);
        assertOnePixelChildOfContent(container);
    }

    @Test
    public void webviewContainerIsAddedFromAnotherThreadOnceMainThreadRuns() throws Exception {
        FrameLayout[] result = new FrameLayout[1];
        // The container is requested from a worker thread, with its result captured through a
        // one-element array.
        Thread caller = new Thread(() -> result[0] = MobileSupportLibrary.createWebviewContainer(activity));
        caller.start();
        // The main looper is idled repeatedly so that work posted from the worker runs. This
        // continues, joining 10 ms at a time, until the worker returns.
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(10);
        }
        assertOnePixelChildOfContent(result[0]);
    }

    private void assertOnePixelChildOfContent(FrameLayout container) {
        assertSame(activity.findViewById(android.R.id.content), container.getParent());
        assertEquals(1, container.getLayoutParams().width);
        assertEquals(1, container.getLayoutParams().height);
    }

    private void setUsageMode(int mode) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(USAGE_STATS_OP, activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }

    private List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        // The started-activity queue is drained; each call to getNextStartedActivity removes the
        // intent it returns.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    /**
     * Results are recorded as strings in a blocking queue, so tests can wait for callbacks made on
     * other threads by using poll with a timeout.
     */
    private static class RecordingCallback implements UsagePermissionHandler.UsagePermissionCallback {
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();

        @Override
        public void onFailure(String description) {
            results.add("failure: " + description);
        }

        @Override
        public void onSuccess() {
            results.add("success");
        }
    }
}
