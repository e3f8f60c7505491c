/*
 * Runs one attribution exchange for a promise. execute waits on the advertiser id and referrer
 * futures, builds the request body from them and from DeviceInfo, and posts it through a
 * NetworkRequest. The reply is parsed with the same Formatter into an AttributionResponseImpl.
 * That response is stored through Store, and its uuid goes to the HttpLogger, before the promise
 * resolves. Each failure the code catches ends in promise.reject rather than an escaping
 * exception: a missing advertiser id, an error while building, a failed post, or a parse error.
 */
package io.belriza;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.ReferrerDetails;

import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Posts the device's attribution request and stores the attribution the backend answers with.
 */
class AttributionTask implements Task<AttributionResponse, Exception> {
    /**
     * All collaborators are given at construction and are final; the task keeps no other state.
     */
    @NonNull
    private final Context context;
    @NonNull
    private final Future<String> advertiserId;
    @NonNull
    private final Future<ReferrerDetails> referrerDetails;
    @NonNull
    private final Environment environment;
    @NonNull
    private final String apiToken;
    @NonNull
    private final HttpClient httpClient;
    @NonNull
    private final HttpLogger logger;

    AttributionTask(
            @NonNull final Context context,
            @NonNull final Future<String> advertiserId,
            @NonNull final Future<ReferrerDetails> referrerDetails,
            @NonNull final Environment environment,
            @NonNull final String apiToken,
            @NonNull final HttpClient httpClient,
            @NonNull final HttpLogger logger)
    {
        this.context = context;
        this.advertiserId = advertiserId;
        this.referrerDetails = referrerDetails;
        this.environment = environment;
        this.apiToken = apiToken;
        this.httpClient = httpClient;
        this.logger = logger;
    }

    @Override
    public void execute(@NonNull final Promise<AttributionResponse, Exception> promise) {
        try {
            // Future.get blocks the calling thread until the id is ready. An InterruptedException
            // or ExecutionException it throws reaches the outer catch and rejects the promise.
            String advertiserId = this.advertiserId.get();
            // Without an advertiser id, no request is sent at all.
            if (advertiserId == null) {
                promise.reject(new RuntimeException("Failed to acquire advertiser id"));
                return;
            }
            // A null referrer means the Play Store gave none; the request is sent without it.
            ReferrerDetails referrer = this.referrerDetails.get();

            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            Version appVersion = new VersionImpl(deviceInfo.getAppVersion(context));
            // This single Formatter instance encodes the request body and later parses the reply.
            Formatter formatter = new Formatter();
            String body = new DTOAttributionInput(
                    new DTOInputVersion(appVersion.getMajor(), appVersion.getMinor()),
                    new DTOAttributionInputUser(deviceInfo.getAndroidId(context), advertiserId, deviceInfo.getCountryIso(context)),
                    new DTOAttributionInputDevice(
                            deviceInfo.getConnectionType(context),
                            new DTOUserEventDeviceOS(deviceInfo.getOSVersion(), deviceInfo.getOSLevel())
                    ),
                    referrer != null ? new DTOAttributionInputReferrer(referrer) : null
            ).toJSON(formatter).toString();

            // The advertiser id is passed again beside the body, which already contains it.
            new NetworkRequest(environment, apiToken, httpClient).postAttribution(context, body, advertiserId, new Promise<JSONObject, Exception>() {
                @Override
                public void resolve(final JSONObject value) {
                    // An exception while reading the reply, such as a JSONException for a missing
                    // required key, rejects the promise here instead of escaping the callback.
                    try {
                        DTOAttributionOutput output = new DTOAttributionOutput(value, formatter);
                        DTOAttributionOutputAttribution attribution = output.getAttribution();
                        DTOAttributionOutputRecruiter recruiter = output.getRecruiter();
                        // The nested attribution, channel and network objects are flattened into
                        // IdStringImpl id and name pairs. The recruiter becomes null when the
                        // reply has none.
                        AttributionResponse response = new AttributionResponseImpl(
                                output.getUser().getId(),
                                new AttributionResponseImpl.IdStringImpl(attribution.getId(), attribution.getName()),
                                attribution.getType(),
                                new AttributionResponseImpl.IdStringImpl(attribution.getChannel().getId(), attribution.getChannel().getName()),
                                new AttributionResponseImpl.IdStringImpl(attribution.getNetwork().getId(), attribution.getNetwork().getName()),
                                attribution.getSubId(),
                                attribution.getSubAppId(),
                                attribution.getAdSetId(),
                                recruiter != null ? new AttributionResponseImpl.RecruiterImpl(recruiter.getAdvertiserId(), recruiter.getClientId()) : null,
                                attribution.getAttributedAt()
                        );
                        // The response is stored and the logger gets its uuid before resolve, so
                        // both steps have already run when the promise's receiver is called.
                        Store.setAttributionFinished(context, response);
                        logger.setUuid(response.getUuid());
                        promise.resolve(response);
                    } catch (Exception e) {
                        promise.reject(e);
                    }
                }

                @Override
                public void reject(@NonNull final Exception exception) {
                    // The transport error is kept as the cause under a fixed message.
                    promise.reject(new RuntimeException("Attribution post request failed", exception));
                }
            });
        } catch (Exception e) {
            // This catch covers every failure thrown synchronously inside execute, including
            // errors from building the request body.
            promise.reject(e);
        }
    }
}
