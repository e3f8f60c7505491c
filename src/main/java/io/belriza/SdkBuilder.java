package io.belriza;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Interface that defines method for setting up sdk instance.
 */
public interface SdkBuilder {
    /**
     * Sets logger implementation, that is used by SDK in order to expose its internal logs to the registered callback.
     * 
     * @param logger Instance of callback.
     * @return Reference to current builder object.
     */
    @NonNull
    SdkBuilder setLogger(@NonNull final Logger logger);

    /**
     * Sets URL shortener service that is used by SDK.
     * 
     * @param urlShortener URL shortening service implementation.
     * @return Reference to current builder object.
     */
    @NonNull
    SdkBuilder setUrlShortener(@NonNull final UrlShortener urlShortener);

    /**
     * Sets the firebase instance id.
     *
     * @param firebaseInstanceId Firebase instance id.
     * @return Reference to current builder object.
     */
    @NonNull
    SdkBuilder setFirebaseInstanceId(@NonNull final String firebaseInstanceId);

    /**
     * Enables the SDK to retrieve activities from the OS so that it can track activity changes. These actions are
     * used for session tracking.
     *
     * @param enable The flag that determines whether the activity tracking is enabled.
     *
     * @return Reference to current builder object.
     */
    @NonNull
    SdkBuilder setEnableActivityTracking(boolean enable);

    /**
     * Sets whether a broadcast receiver should be enabled.
     *
     * @param enable Whether the broadcast receiver is enabled.
     *
     * @return Reference to current builder object.
     */
    @NonNull
    SdkBuilder setEnableBroadcastReceiver(boolean enable);

    /**
     * Sets the current activity for session tracking.
     *
     * @param activity The activity for which the session is tracked.
     *
     * @return Reference to current builder object.
     */
    @NonNull
    SdkBuilder setCurrentActivity(@NonNull final Activity activity);

    /**
     * Initializes SDK instance.
     *
     * @return Instance of initialized SDK.
     */
    @NonNull
    BelriZaSdk build();
}
