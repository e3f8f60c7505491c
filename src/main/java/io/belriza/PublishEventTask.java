/*
 * Publishes one user event as a task. It waits for the advertiser id and the attribution result,
 * builds the event payload with device details, and posts it through NetworkRequest. The given
 * promise resolves with the original event after a successful post, or rejects with the first
 * failure met along the way.
 */
package io.belriza;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONObject;

class PublishEventTask implements Task<PublishableUserEvent, java.lang.Exception> {
    @NonNull
    private final Context context;
    @NonNull
    private final Logger logger;
    @NonNull
    private final PublishableUserEvent event;
    @NonNull
    private final Future<String> advertiserId;
    @NonNull
    private final Future<AttributionResponse> attributionResponse;
    @NonNull
    private final BundleVersionListener bundleVersionListener;
    @NonNull
    private final Environment environment;
    @NonNull
    private final HttpClient httpClient;
    @NonNull
    private final String apiToken;

    PublishEventTask(
            @NonNull final Context context,
            @NonNull final Logger logger,
            @NonNull final PublishableUserEvent event,
            @NonNull final Future<String> advertiserId,
            @NonNull final Future<AttributionResponse> attributionResponse,
            @NonNull final BundleVersionListener bundleVersionListener,
            @NonNull final Environment environment,
            @NonNull final HttpClient httpClient,
            @NonNull final String apiToken)
    {
        this.context = context;
        this.logger = logger;
        this.event = event;
        this.advertiserId = advertiserId;
        this.attributionResponse = attributionResponse;
        this.bundleVersionListener = bundleVersionListener;
        this.environment = environment;
        this.httpClient = httpClient;
        this.apiToken = apiToken;
    }

    @RequiresPermission(allOf = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE})
    public void execute(@NonNull final Promise<PublishableUserEvent, java.lang.Exception> promise) {
        try {
            // Future.get blocks the calling thread until the advertiser id is available.
            String advertiserId = this.advertiserId.get();
            if (advertiserId == null) {
                // A null id ends the task before the attribution result is awaited.
                promise.reject(new RuntimeException("Failed to acquire advertiser id"));
                return;
            }

            // Second blocking wait. The user id sent in both the body and the X-USER-ID header
            // comes from the attribution result.
            UUID userId = this.attributionResponse.get().getUuid();

            logger.debug("Publishing event", event.toFields());

            JSONEncodable body = event.build(context, DeviceInfo.getInstance(), advertiserId, userId, bundleVersionListener);
            // A new NetworkRequest is built for each execution from the stored environment, token
            // and client.
            new NetworkRequest(environment, apiToken, httpClient).postEvent(context, body, advertiserId, userId.toString(), new Promise<JSONObject, java.lang.Exception>() {
                @Override
                public void resolve(final JSONObject value) {
                    // The server's JSON is discarded; callers receive the event they submitted.
                    promise.resolve(event);
                }

                @Override
                public void reject(@NonNull final java.lang.Exception exception) {
                    promise.reject(new RuntimeException("Publish post request failed", exception));
                }
            });
        } catch (final Exception e) {
            // Catches failures of either Future, a JSONException from postEvent, and errors while
            // building the body.
            promise.reject(e);
        }
    }
}
