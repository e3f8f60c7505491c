package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Future;

/**
 * Public entry point of the SDK; an instance is made only through BelriZaSdkBuilder.build.
 */
public interface BelriZaSdk {

    /**
     * Attribute the current user and acquire attribution details.
     *
     * @return a Future with the attribution details
     */
    @NonNull
    Future<AttributionResponse> attributeUser();

    /**
     * Get the currently cached attribution, if it exists. This is a blocking operation, make sure
     * to execute it off the main thread!
     *
     * @return the currently cached attribution, or null if it does not exist
     */
    @Nullable
    AttributionResponse getCachedAttribution();

    /**
     * Publish a new event.
     *
     * @param event the event to publish
     *
     * @return a Future that resolves when the event has been published
     */
    @NonNull
    Future<?> publishEvent(@NonNull PublishableUserEvent event);

    /**
     * Acquire the stored/installed version of the current app.
     *
     * @return the stored app version
     */
    @NonNull
    Version getAppVersionAtInstall();

    /**
     * Immediately destroy this Sdk.
     */
    void onDestroy();

    /**
     * Get an affiliate link for sharing.
     *
     * @param channel the channel to add to the link, or null
     *
     * @return a future that resolves to an affiliate sharing link.
     **/
    @NonNull
    Future<String> getAffiliateLink(@Nullable String channel);

    /**
     * Utility method to wait for a Future and receive its result within a Promise.
     * Automatically handles execution errors.
     *
     * @param future the future to wait
     * @param promise the promise to resolve
     *
     * @param <V> the result type
     */
    <V> void toPromise(@NonNull Future<V> future, @NonNull Promise<V, Exception> promise);

    /**
     * Publishes a new Firebase Instance Id.
     *
     * @param firebaseInstanceId the new firebase instance id
     *
     * @return a future that resolves when the new instance id has been published
     */
    Future<?> publishFirebaseInstanceId(@NonNull String firebaseInstanceId);

    /**
     * Acquire the current version of the SDK.
     *
     * @return the current sdk version
     */
    @NonNull
    Version getSdkVersion();
}
