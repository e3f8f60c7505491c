/*
 * Unit tests call Environment, Store, DTOAttributionOutput, RetryingTask, PromiseImpl and
 * TaskFuture directly, with no SDK and no server. Outcomes that reach a promise are recorded as
 * "resolved: ..." or "rejected: ..." strings, so that their count and order can be compared as a
 * list. Store tests reach the preference file directly to backdate or tag stored values.
 */
package io.belriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the SDK's jobs rest on, each through the SDK's own classes. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @Test
    public void environmentKeepsItsHostUnlessThePropertyPointsElsewhere() {
        // The property is saved and restored, so that later tests in the same JVM see the value
        // they had.
        String setting = System.getProperty(Environment.API_URL_PROPERTY);
        try {
            System.clearProperty(Environment.API_URL_PROPERTY);
            assertEquals("https://api.belriza.io/v1/attribution", Environment.PRODUCTION.getUrl(Environment.Route.ATTRIBUTION));
            // The LOG route appends the level as its last path segment.
            assertEquals("https://sandbox.api.belriza.io/v1/logs/warn", Environment.SANDBOX.getUrl(Environment.Route.LOG, "warn"));
            System.setProperty(Environment.API_URL_PROPERTY, "http://127.0.0.1:9");
            // The property replaces the scheme, host and port for any environment, and the route
            // path is kept.
            assertEquals("http://127.0.0.1:9/v1/events", Environment.PRODUCTION.getUrl(Environment.Route.TRACK_EVENT));
        } finally {
            if (setting != null) {
                System.setProperty(Environment.API_URL_PROPERTY, setting);
            } else {
                System.clearProperty(Environment.API_URL_PROPERTY);
            }
        }
    }

    @Test
    public void storeKeepsInstallVersionAndFirstAttributionAndDropsStaleOptionals() {
        Context context = RuntimeEnvironment.getApplication();
        // -1 means that no first attribution has been recorded.
        assertEquals(-1, Store.attributionAge(context));
        // With nothing stored, the offered version is stored and returned.
        assertEquals(7, Store.getAppVersionAtInstall(context, 7));

        Store.setAttributionFinished(context, response("sub-1"));
        assertEquals(0, Store.attributionAge(context));
        context.getSharedPreferences("belriza-attribution", Context.MODE_PRIVATE).edit()
                .putLong("first_attribution_at", System.currentTimeMillis() - 60000).commit();
        // A second finish replaces the stored response, but it keeps the first attribution time,
        // so the age stays near the backdated 60000 ms.
        Store.setAttributionFinished(context, response(null));

        long age = Store.attributionAge(context);
        assertEquals(60000, age, 1000);
        // The install version stays 7, even though 8 is offered.
        assertEquals(7, Store.getAppVersionAtInstall(context, 8));
        assertNull(Store.getStoredResponse(context).getSubId());

        // A stored "version" of 3 makes getStoredResponse return null.
        context.getSharedPreferences("belriza-attribution", Context.MODE_PRIVATE).edit().putInt("version", 3).commit();
        assertNull(Store.getStoredResponse(context));
    }

    @Test
    public void attributionOutputTreatsJsonNullAsAbsentAndNeedsUser() throws Exception {
        JSONObject json = new JSONObject("{\"user\":{\"id\":\"" + UUID.randomUUID() + "\"},\"attribution\":{\"id\":4,"
                + "\"name\":\"spring\",\"type\":\"paid\",\"channel\":{\"id\":1,\"name\":\"social\"},"
                + "\"network\":{\"id\":2,\"name\":\"ads\"},\"subId\":null,\"attributedAt\":\"2026-03-04T05:06:07Z\"},"
                + "\"recruiter\":null}");
        DTOAttributionOutput output = new DTOAttributionOutput(json, new Formatter());
        // JSON null for recruiter and for subId is read as a Java null.
        assertNull(output.getRecruiter());
        assertNull(output.getAttribution().getSubId());
        assertEquals("ads", output.getAttribution().getNetwork().getName());

        json.remove("user");
        // The user object is required, so parsing without it throws JSONException.
        assertThrows(JSONException.class, () -> new DTOAttributionOutput(json, new Formatter()));
    }

    @Test
    public void retryingTaskRunsRetriesPlusOneTimesAndPassesTheLastError() {
        List<String> outcomes = new ArrayList<>();
        // A one-element array lets the lambdas count their runs.
        int[] runs = {0};
        Task<String, Exception> failing = promise -> promise.reject(new RuntimeException("run " + ++runs[0]));
        // Two retries give 3 runs, and only the last rejection reaches the promise.
        new RetryingTask<>(failing, new LoggerImpl(), 2).execute(recording(outcomes));
        assertEquals(3, runs[0]);
        assertEquals(List.of("rejected: run 3"), outcomes);

        Task<String, Exception> succeedsSecond = promise -> {
            // The count continues from 3, so run 4 rejects and run 5 resolves. With three retries
            // allowed, the task stops at the success.
            if (++runs[0] == 5) {
                promise.resolve("done");
            } else {
                promise.reject(new RuntimeException("run " + runs[0]));
            }
        };
        new RetryingTask<>(succeedsSecond, new LoggerImpl(), 3).execute(recording(outcomes));
        assertEquals(List.of("rejected: run 3", "resolved: done"), outcomes);
    }

    @Test
    public void onlyTheFirstOutcomeReachesAPromiseAndFuturesRefuseTheMainThread() {
        List<String> outcomes = new ArrayList<>();
        Promise<String, Exception> promise = new PromiseImpl<>(recording(outcomes));
        promise.resolve("first");
        // PromiseImpl forwards only the first outcome, and later calls are dropped.
        promise.reject(new RuntimeException("late"));
        promise.resolve("second");
        assertEquals(List.of("resolved: first"), outcomes);

        TaskFuture<String> future = new TaskFuture<>(p -> p.resolve("value"));
        future.run();
        // The test's thread is Robolectric's main thread, so get throws even though the task has
        // already resolved.
        assertThrows(IllegalArgumentException.class, future::get);
    }

    private static AttributionResponse response(String subId) {
        // One organic id-and-name pair serves as campaign, channel and network. Only subId varies
        // between the responses.
        AttributionResponseImpl.IdStringImpl organic = new AttributionResponseImpl.IdStringImpl(1, "organic");
        return new AttributionResponseImpl(UUID.randomUUID(), organic, "organic", organic, organic, subId, null, null, null, new Date());
    }

    private static Promise<String, Exception> recording(List<String> outcomes) {
        return new Promise<String, Exception>() {
            @Override
            public void resolve(String value) {
                outcomes.add("resolved: " + value);
            }

            @Override
            public void reject(Exception exception) {
                outcomes.add("rejected: " + exception.getMessage());
            }
        };
    }
}
