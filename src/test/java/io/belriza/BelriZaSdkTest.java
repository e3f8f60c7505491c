/*
 * Each test builds a BelriZaSdk through BelriZaSdkBuilder against a fresh AttributionBackend, with
 * Environment.API_URL_PROPERTY pointed at it, and then checks the requests that server recorded.
 * SDK jobs are awaited through offMain, because TaskFuture.get refuses the test's own thread. The
 * SDK posts in the background, so posts, awaitPosts, awaitPost and awaitEvent poll the recorded
 * list every 20 ms for up to 500 rounds, about ten seconds. Teardown destroys only the instance
 * left in the sdk field. A test that replaces that instance must destroy the earlier one itself,
 * or the old instance keeps sending requests.
 */
package io.belriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import backend.AttributionBackend;
import info.applike.mobilesupportlib.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Each SDK job through the SDK as the builder joins it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BelriZaSdkTest {
    /**
     * The application package as Robolectric runs it. It is expected as X-CLIENT-ID and as a
     * segment of affiliate links.
     */
    private static final String PACKAGE = "info.applike.mobilesupportlib";
    /**
     * This pool is shared by all tests, and a cached pool lets overlapping offMain calls each get
     * a thread.
     */
    private static final ExecutorService OFF_MAIN = Executors.newCachedThreadPool();

    private AttributionBackend backend;
    private Application app;
    /**
     * Teardown destroys only the instance in this field. It stays null in tests that keep their
     * SDK in a local variable.
     */
    private BelriZaSdk sdk;

    @Before
    public void startBackend() throws Exception {
        backend = new AttributionBackend();
        // Set before each test so that every SDK built in the test sends to this test's server.
        // Some tests override it with a "/down" suffix.
        System.setProperty(Environment.API_URL_PROPERTY, backend.url());
        app = RuntimeEnvironment.getApplication();
    }

    /** The property stays on the stopped backend, so work the SDK still has queued stays local. */
    @After
    public void stopBackend() {
        if (sdk != null) {
            sdk.onDestroy();
        }
        backend.stop();
    }

    @Test
    public void tokenPrefixPicksEnvironmentAndIsStripped() throws Exception {
        // The "prod-" prefix selects the production link host, and the rest, "live", becomes the
        // client token. The attribution post still reaches the local server, because the URL
        // property overrides the host for every environment.
        sdk = new BelriZaSdkBuilder(app, "prod-live").build();
        // The link needs an attribution first, which is why exactly one attribution post is
        // awaited on the next line.
        assertTrue(offMain(() -> sdk.getAffiliateLink(null).get()).startsWith("https://link.belriza.io/android/"));
        assertEquals("live", awaitPosts("/v1/attribution", 1).get(0).header("X-CLIENT-TOKEN"));
        // Destroyed by hand, because the field is about to be overwritten and teardown would only
        // destroy the second SDK.
        sdk.onDestroy();

        sdk = new BelriZaSdkBuilder(app, "sandbox-test").build();
        assertTrue(offMain(() -> sdk.getAffiliateLink(null).get()).startsWith("https://sandbox.link.belriza.io/android/"));

        // A token without a recognised environment prefix fails at build time.
        assertThrows(IllegalArgumentException.class, () -> new BelriZaSdkBuilder(app, "live").build());
    }

    @Test
    public void existingBuilderReusesInstanceUntilDestroyed() {
        BelriZaSdk first = new BelriZaSdkBuilder(app, "sandbox-a").build();
        // While an SDK is alive, ExistingBelriZaSdkBuilder returns that instance even for a
        // different token.
        assertSame(first, new ExistingBelriZaSdkBuilder(app, "sandbox-b").build());
        first.onDestroy();
        // After onDestroy, the same builder has to create a new instance.
        sdk = new ExistingBelriZaSdkBuilder(app, "sandbox-b").build();
        assertNotSame(first, sdk);
    }

    @Test
    public void attributeUserPostsDeviceAndStoresResponse() throws Exception {
        sdk = new BelriZaSdkBuilder(app, "sandbox-secret").build();
        // Robolectric gives each test fresh shared preferences, so nothing is cached before the
        // first attribution.
        assertNull(sdk.getCachedAttribution());
        AttributionResponse response = offMain(() -> sdk.attributeUser().get());

        AttributionBackend.Received request = awaitPosts("/v1/attribution", 1).get(0);
        assertEquals(PACKAGE, request.header("X-CLIENT-ID"));
        assertEquals("secret", request.header("X-CLIENT-TOKEN"));
        JSONObject body = new JSONObject(request.body);
        // The advertiser id is sent twice, in the header and in the body's user object, and the
        // two must match.
        assertEquals(request.header("X-ADVERTISER-ID"), body.getJSONObject("user").getString("advertiserId"));
        assertEquals(3, body.getJSONObject("appVersion").getInt("minor"));
        assertEquals(35, body.getJSONObject("device").getJSONObject("os").getInt("level"));
        // The referrer is posted as a JSON null when none is available.
        assertTrue(body.isNull("referrer"));

        // The backend answers every attribution with the "organic" campaign.
        assertEquals("organic", response.getCampaign().getName());
        // A successful attribution is also what getCachedAttribution returns afterwards.
        assertEquals(response, sdk.getCachedAttribution());
    }

    @Test
    public void failedAttributionIsRetriedThenFails() throws Exception {
        // With "/down" prepended, every path misses the backend's exact "/v1/..." routes, so each
        // request gets status 404.
        System.setProperty(Environment.API_URL_PROPERTY, backend.url() + "/down");
        sdk = new BelriZaSdkBuilder(app, "sandbox-secret").build();
        // The TaskFuture's ExecutionException passes through offMain unwrapped once. Its cause is
        // the SDK's own failure.
        ExecutionException failure = assertThrows(ExecutionException.class, () -> offMain(() -> sdk.attributeUser().get()));
        assertTrue(failure.getCause().getMessage().startsWith("Attribution post request failed"));
        // Four posts are one attempt plus three retries, since RetryingTask runs retries + 1
        // times.
        assertEquals(4, posts("/down/v1/attribution").size());
        assertNull(sdk.getCachedAttribution());
    }

    @Test
    public void errorStatusRejectsAndFreesTheConnection() throws Exception {
        System.setProperty(Environment.API_URL_PROPERTY, backend.url() + "/down");
        // Built directly, without an SDK, so that this test can inspect the HttpClient's
        // connection pool.
        HttpClient httpClient = new HttpClient(Environment.SANDBOX);
        TaskFuture<JSONObject> request = new TaskFuture<>(promise ->
                new NetworkRequest(Environment.SANDBOX, "secret", httpClient).postAttribution(app, "{}", "ad-1", promise));
        // run and get both happen on a pool thread, because get refuses the main thread.
        ExecutionException failure = assertThrows(ExecutionException.class, () -> offMain(() -> {
            request.run();
            return request.get();
        }));
        assertEquals("Error status 404 was returned", failure.getCause().getMessage());
        // One idle pooled connection shows that the 404 response was closed and its connection was
        // returned to the pool.
        assertEquals(1, httpClient.getClient().connectionPool().idleConnectionCount());
    }

    @Test
    public void attributionIsFetchedAgainUntilFirstAndLastAreFifteenMinutesApart() throws Exception {
        sdk = new BelriZaSdkBuilder(app, "sandbox-secret").build();
        AttributionResponse first = offMain(() -> sdk.attributeUser().get());
        // The second SDK finds the stored response, but it still posts again, because the first
        // attribution is less than fifteen minutes old.
        sdk.onDestroy();
        sdk = new BelriZaSdkBuilder(app, "sandbox-secret").build();
        offMain(() -> sdk.attributeUser().get());
        assertEquals(2, posts("/v1/attribution").size());
        sdk.onDestroy();

        // These are the preference file and key that Store keeps the first attribution time in.
        // commit writes synchronously, so the next SDK reads the new value.
        app.getSharedPreferences("belriza-attribution", Context.MODE_PRIVATE).edit()
                .putLong("first_attribution_at", System.currentTimeMillis() - 16 * 60 * 1000).commit();
        sdk = new BelriZaSdkBuilder(app, "sandbox-secret").build();
        assertEquals(first.getUuid(), offMain(() -> sdk.attributeUser().get()).getUuid());
        // The count stays at 2, so the third SDK used the stored response instead of posting.
        assertEquals(2, posts("/v1/attribution").size());
    }

    @Test
    public void publishEventPostsEventWithVersionsUserAndDevice() throws Exception {
        sdk = new BelriZaSdkBuilder(app, "sandbox-secret").build();
        // Three dimensions fill dimension1 to dimension3, and setLevel(3) gives value 3.0 with
        // unit "level".
        PublishableUserEvent event = new UserEvent("progression_level_finished", "world", "castle", "hard").setLevel(3).build();
        // publishEvent resolves with the same event object it was given.
        assertEquals(event, offMain(() -> sdk.publishEvent(event).get()));
        offMain(() -> sdk.publishEvent(new UserEvent("session_screen_shown").build()).get());

        // Both events share /v1/events and may arrive in either order, so each is found by its
        // name.
        JSONObject body = awaitEvent("progression_level_finished");
        JSONObject posted = body.getJSONObject("event");
        assertEquals("world", posted.getString("dimension1"));
        assertEquals("castle", posted.getString("dimension2"));
        assertEquals("hard", posted.getString("dimension3"));
        assertEquals(3.0, posted.getDouble("value"), 0.0);
        assertEquals("level", posted.getString("unit"));
        assertEquals(3, body.getJSONObject("appVersion").getInt("minor"));
        assertEquals(33, body.getJSONObject("sdkVersion").getInt("minor"));
        // -1 is posted while no bundle loader version is stored (see the broadcast test, where 42
        // is stored).
        assertEquals(-1, body.getInt("bundleVersion"));
        // The event carries the cached attribution's user id, so publishing an event attributes
        // the user first when needed.
        assertEquals(sdk.getCachedAttribution().getUuid().toString(), body.getJSONObject("user").getString("userId"));
        assertEquals("mobile", body.getJSONObject("device").getString("connectionType"));
        // An event without a level gets the unit "event".
        assertEquals("event", awaitEvent("session_screen_shown").getJSONObject("event").getString("unit"));
    }

    @Test
    public void eventNameMustNotBeEmptyAndOnlyWarnsWhenMalformed() {
        assertThrows(IllegalArgumentException.class, () -> new UserEvent(""));
        // "LevelDone" lacks the namespace_event_action form, yet it still builds. The SDK only
        // logs a warning.
        assertNotNull(new UserEvent("LevelDone").build());
        // The warning is logged under the tag "AlAttLib" with an exception that carries the
        // message. ShadowLog keeps it for this check.
        assertTrue(ShadowLog.getLogsForTag("AlAttLib").stream().anyMatch(log -> log.throwable != null
                && log.throwable.getMessage().contains("Invalid event name, should be 'namespace_event_action': LevelDone")));
    }

    @Test
    public void resumesAndPausesGiveSessionEvents() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Passing the current activity starts session tracking, which posts session_tracking_start
        // and then session_app_open.
        sdk = new BelriZaSdkBuilder(main.get(), "sandbox-secret").setCurrentActivity(main.get()).build();
        // dimension1 holds the session id, which the switch and end events must repeat.
        String sessionId = awaitEvent("session_tracking_start").getJSONObject("event").getString("dimension1");
        awaitEvent("session_app_open");

        // Main pauses before the other activity resumes, as Android orders a switch. The SDK then
        // reports it as a switch from MainActivity to OtherActivity.
        main.pause();
        ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class).setup();
        JSONObject switched = awaitEvent("session_tracking_switch").getJSONObject("event");
        assertEquals(sessionId, switched.getString("dimension1"));
        assertEquals(MainActivity.class.getName(), switched.getString("dimension2"));
        assertEquals(OtherActivity.class.getName(), switched.getString("dimension3"));

        // Pausing with no next activity ends the session, and the SDK posts session_tracking_end
        // and then its duration in milliseconds.
        other.pause();
        assertEquals(sessionId, awaitEvent("session_tracking_end").getJSONObject("event").getString("dimension1"));
        JSONObject duration = awaitEvent("session_tracking_duration").getJSONObject("event");
        assertEquals("milliseconds", duration.getString("unit"));
        assertTrue(duration.getDouble("value") >= 3000);
    }

    @Test
    public void affiliateLinkHoldsPackageUserAndEncodedChannel() throws Exception {
        sdk = new BelriZaSdkBuilder(app, "sandbox-secret").build();
        // Form encoding turns the space into "+" and "&" into "%26", giving "summer+sale%26more".
        String link = offMain(() -> sdk.getAffiliateLink("summer sale&more").get());
        // The link is the sandbox host, "android", the package, the user's uuid and then the
        // channel parameter.
        assertEquals("https://sandbox.link.belriza.io/android/" + PACKAGE + "/"
                + sdk.getCachedAttribution().getUuid() + "?channel=summer+sale%26more", link);
    }

    @Test
    public void firebaseInstanceIdIsPostedWithUser() throws Exception {
        // The id given to the builder is posted on its own, and publishFirebaseInstanceId posts a
        // second one. Two posts are therefore awaited.
        sdk = new BelriZaSdkBuilder(app, "sandbox-secret").setFirebaseInstanceId("fid-1").build();
        offMain(() -> sdk.publishFirebaseInstanceId("fid-2").get());
        List<AttributionBackend.Received> posts = awaitPosts("/v1/firebase-instance-id", 2);
        String userId = sdk.getCachedAttribution().getUuid().toString();
        List<String> ids = new ArrayList<>();
        // The two posts can arrive in either order, so the ids are collected and checked for
        // presence.
        for (AttributionBackend.Received post : posts) {
            JSONObject body = new JSONObject(post.body);
            assertEquals(userId, body.getString("userId"));
            // The user id appears in the body and in the X-USER-ID header alike.
            assertEquals(userId, post.header("X-USER-ID"));
            ids.add(body.getString("firebaseInstanceId"));
        }
        assertTrue(ids.contains("fid-1") && ids.contains("fid-2"));
    }

    @Test
    public void toPromiseResolvesWithValueAndRejectsWithTaskException() throws Exception {
        sdk = new BelriZaSdkBuilder(app, "sandbox-secret").build();
        // The promise is called on another thread, so outcomes go through a blocking queue and are
        // polled with a 10-second limit.
        LinkedBlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();
        Promise<AttributionResponse, Exception> promise = new Promise<AttributionResponse, Exception>() {
            @Override
            public void resolve(AttributionResponse value) {
                outcomes.add(value);
            }

            @Override
            public void reject(Exception exception) {
                outcomes.add(exception);
            }
        };
        // toPromise hands the TaskFuture's value to resolve, or its exception to reject.
        sdk.toPromise(sdk.attributeUser(), promise);
        assertTrue(outcomes.poll(10, TimeUnit.SECONDS) instanceof AttributionResponse);
        sdk.onDestroy();

        // With the failing URL, the second SDK's attribution exhausts its retries, and reject
        // receives the RuntimeException.
        System.setProperty(Environment.API_URL_PROPERTY, backend.url() + "/down");
        sdk = new BelriZaSdkBuilder(app, "sandbox-secret").build();
        sdk.toPromise(sdk.attributeUser(), promise);
        Object rejected = outcomes.poll(10, TimeUnit.SECONDS);
        assertTrue(rejected instanceof RuntimeException);
        assertTrue(((Exception) rejected).getMessage().startsWith("Attribution post request failed"));
    }

    @Test
    public void appVersionAtInstallIsKeptAcrossUpdates() {
        sdk = new BelriZaSdkBuilder(app, "sandbox-secret").build();
        // The first SDK stores the running app version as the version at install.
        assertEquals(3, sdk.getAppVersionAtInstall().getMinor());
        sdk.onDestroy();

        // Raising versionCode to 4 stands for an update. The next SDK still reports the install
        // version stored by the first one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).versionCode = 4;
        sdk = new BelriZaSdkBuilder(app, "sandbox-secret").build();
        assertEquals(0, sdk.getAppVersionAtInstall().getMajor());
        assertEquals(3, sdk.getAppVersionAtInstall().getMinor());
        // The SDK's own version is 2.33, which matches sdkVersion minor 33 in posted events.
        assertEquals(2, sdk.getSdkVersion().getMajor());
        assertEquals(33, sdk.getSdkVersion().getMinor());
    }

    @Test
    public void logLinesArePostedUnderTheirLevelWithIdsOnceKnown() throws Exception {
        BelriZaSdk first = new BelriZaSdkBuilder(app, "sandbox-secret").build();
        // "Loaded bundle version" is logged at build time, before any attribution.
        AttributionBackend.Received early = awaitPosts("/v1/logs/debug", 1).get(0);
        assertEquals("Loaded bundle version", new JSONObject(early.body).getString("message"));
        // The advertiser id is not yet known at that point, so the header reads "missing" and
        // X-USER-ID is absent.
        assertEquals("missing", early.header("X-ADVERTISER-ID"));
        assertNull(early.header("X-USER-ID"));
        offMain(() -> first.attributeUser().get());
        first.onDestroy();

        // A later SDK in the same process, as after a game reloads, tags its lines the same way.
        sdk = new BelriZaSdkBuilder(app, "sandbox-secret").build();
        AttributionResponse response = offMain(() -> sdk.attributeUser().get());
        // Many info lines are posted, so the one wanted is picked by its message prefix.
        AttributionBackend.Received late = awaitPost("/v1/logs/info", body -> body.optString("message").startsWith("Attribution was fetched again"));
        // Index 1 is the later SDK's attribution post. Its advertiser id must tag that SDK's log
        // lines.
        assertEquals(awaitPosts("/v1/attribution", 2).get(1).header("X-ADVERTISER-ID"), late.header("X-ADVERTISER-ID"));
        assertEquals(response.getUuid().toString(), late.header("X-USER-ID"));
    }

    @Test
    public void bundleUpdateBroadcastChangesEventsBundleVersion() throws Exception {
        sdk = new BelriZaSdkBuilder(app, "sandbox-secret").build();
        // The bundle loader's preference holds the version that the broadcast makes the SDK read.
        app.getSharedPreferences("applike-bundleloader", Context.MODE_PRIVATE).edit().putInt("version", 42).commit();
        app.sendBroadcast(new Intent("info.applike.applikebundleloader.BUNDLE_UPDATED")
                .addCategory("info.applike.applikebundleloader.STATUS"));
        // Robolectric delivers the broadcast on the main looper, which only runs when idled here.
        shadowOf(Looper.getMainLooper()).idle();
        offMain(() -> sdk.publishEvent(new UserEvent("session_screen_shown").build()).get());
        // Events posted after the broadcast carry the new bundle version, 42, instead of -1.
        assertEquals(42, awaitEvent("session_screen_shown").getInt("bundleVersion"));
    }

    @Test
    public void onDestroyEndsSessionAndStopsListeningAndWorking() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Kept in a local variable, not in the field, because the test destroys it itself and then
        // checks it from outside.
        BelriZaSdk destroyed = new BelriZaSdkBuilder(main.get(), "sandbox-secret").setCurrentActivity(main.get()).build();
        String sessionId = awaitEvent("session_tracking_start").getJSONObject("event").getString("dimension1");
        destroyed.onDestroy();
        // onDestroy ends the running session with the same session id.
        assertEquals(sessionId, awaitEvent("session_tracking_end").getJSONObject("event").getString("dimension1"));

        // The bundle-update receiver is unregistered by onDestroy.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("info.applike.applikebundleloader.BUNDLE_UPDATED")
                .addCategory("info.applike.applikebundleloader.STATUS")));
        // At least four event posts must arrive before the baseline count is taken, so that late
        // session posts are not mistaken for new ones.
        int before = awaitPosts("/v1/events", 4).size();
        main.pause();
        Robolectric.buildActivity(OtherActivity.class).setup();
        // The wait gives any activity-change event from the destroyed SDK time to reach the
        // backend.
        Thread.sleep(500);
        assertEquals(before, posts("/v1/events").size());
        // A destroyed SDK rejects new work with RejectedExecutionException.
        assertThrows(RejectedExecutionException.class, () -> destroyed.publishEvent(new UserEvent("session_screen_shown").build()));
    }

    /**
     * A second, plain activity to switch to, so that switch events name two distinct classes.
     */
    public static class OtherActivity extends Activity {
    }

    /**
     * Matches the exact path against a snapshot copy, so a post arriving during the loop cannot
     * disturb it.
     */
    private List<AttributionBackend.Received> posts(String path) {
        List<AttributionBackend.Received> found = new ArrayList<>();
        for (AttributionBackend.Received received : backend.received()) {
            if (received.path.equals(path)) {
                found.add(received);
            }
        }
        return found;
    }

    /**
     * Polls up to 500 × 20 ms = 10 s. The list it returns may hold more than count posts.
     */
    private List<AttributionBackend.Received> awaitPosts(String path, int count) throws InterruptedException {
        for (int i = 0; i < 500 && posts(path).size() < count; i++) {
            Thread.sleep(20);
        }
        assertTrue("expected " + count + " posts to " + path, posts(path).size() >= count);
        return posts(path);
    }

    /**
     * Returns the first recorded post whose JSON body matches. On timeout, the error lists every
     * request received.
     */
    private AttributionBackend.Received awaitPost(String path, Predicate<JSONObject> matches) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (AttributionBackend.Received post : posts(path)) {
                if (matches.test(new JSONObject(post.body))) {
                    return post;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no matching post to " + path + " in " + backend.received());
    }

    /**
     * Finds a post to /v1/events whose event object has the given name.
     */
    private JSONObject awaitEvent(String name) throws Exception {
        return new JSONObject(awaitPost("/v1/events", body -> name.equals(body.optJSONObject("event").optString("name"))).body);
    }

    /** TaskFuture.get refuses the main thread, which is the test's own under Robolectric. */
    static <T> T offMain(Callable<T> call) throws Exception {
        try {
            return OFF_MAIN.submit(call).get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the pool's ExecutionException once, so that callers see the job's own
            // exception. A failing TaskFuture.get surfaces as its ExecutionException. Errors stay
            // wrapped.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
