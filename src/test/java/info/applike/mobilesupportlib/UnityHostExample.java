/*
 * Robolectric launches MainActivity from the package's launch intent, and the method then does
 * what the game's scripts would do: it queries MobileSupportLibrary, builds a BelriZaSdk on
 * UnityPlayer.currentActivity, and runs attribution, one event and an affiliate link on a single
 * worker thread. The local AttributionBackend receives every request. After the SDK is destroyed,
 * the method prints what the backend recorded.
 */
package info.applike.mobilesupportlib;

import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import backend.AttributionBackend;
import io.belriza.AttributionResponse;
import io.belriza.BelriZaSdk;
import io.belriza.BelriZaSdkBuilder;
import io.belriza.UserEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start example: Robolectric plays Android and this class plays the Unity game's scripts.
 * Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void runGameScripts() throws Exception {
        AttributionBackend backend = new AttributionBackend();
        // The property must point at the local server before the SDK is built, so that every route
        // the SDK calls reaches this process rather than a public host.
        System.setProperty("belriza.api.url", backend.url());

        // Android launches the app from its launcher entry.
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup drives the activity through create, start and resume; it comes before the SDK is
        // built because the builder takes UnityPlayer.currentActivity as its context.
        Robolectric.buildActivity(MainActivity.class, launch).setup();

        // What the game's scripts ask the plugin.
        System.out.println("Android version:        " + MobileSupportLibrary.getAndroidVersion());
        System.out.println("Version code:           " + MobileSupportLibrary.getVersionCode());
        System.out.println("Usage permission:       " + MobileSupportLibrary.hasUsagePermissionGranted());

        // The scripts build the attribution SDK and call it off the main thread.
        BelriZaSdk sdk = new BelriZaSdkBuilder(UnityPlayer.currentActivity, "sandbox-example-token")
                .setCurrentActivity(UnityPlayer.currentActivity)
                .build();
        ExecutorService scripts = Executors.newSingleThreadExecutor();
        // The TaskFuture's get blocks on the worker thread, while the outer get waits on a plain
        // executor future, which may block the test's main thread.
        AttributionResponse attribution = scripts.submit(() -> sdk.attributeUser().get()).get();
        System.out.println("Attributed user:        " + attribution.getUuid() + ", campaign " + attribution.getCampaign().getName()
                + ", type " + attribution.getType() + ", channel " + attribution.getChannel().getName()
                + ", network " + attribution.getNetwork().getName() + ", at " + attribution.getCreatedAt());
        // setLevel(3) gives the event the value 3 under the unit "level", as the SDK tests check.
        scripts.submit(() -> sdk.publishEvent(new UserEvent(UserEvent.PROGRESSION_LEVEL_FINISHED, "world1", "level3").setLevel(3).build()).get()).get();
        System.out.println("Affiliate link:         " + scripts.submit(() -> sdk.getAffiliateLink("friends").get()).get());

        sdk.onDestroy();
        scripts.shutdown();
        // The half-second wait lets posts still in flight, such as log lines, land before the
        // backend's list is copied.
        Thread.sleep(500);
        int logLines = 0;
        System.out.println("The backend stand-in received:");
        // Requests under /v1/logs/ are only counted, so that the printout shows the attribution,
        // event and link traffic.
        for (AttributionBackend.Received received : backend.received()) {
            if (received.path.startsWith("/v1/logs/")) {
                logLines++;
            } else {
                System.out.println("  " + received);
            }
        }
        System.out.println("  and " + logLines + " log lines");
        backend.stop();
    }
}
