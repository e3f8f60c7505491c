/*
 * Collects SDK settings through chained setters, then hands the whole builder to BelriZaSdkImpl in
 * build, which reads its package-private fields directly. The constructor fills the defaults: the
 * LoggerImpl logger, the DefaultUrlShortener, broadcast receiver and activity tracking both on,
 * and no current activity or Firebase instance id. build decides whether lifecycle tracking gets
 * an Application, constructs the SDK, and then publishes any Firebase id that was set.
 */
package io.belriza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BelriZaSdkBuilder implements SdkBuilder {

    @NonNull
    final Context context;

    @NonNull
    final String apiToken;

    @NonNull
    Logger logger;

    @NonNull
    UrlShortener urlShortener;

    boolean enableBroadcastReceiver;

    boolean enableActivityTracking;

    @Nullable
    Activity currentActivity;

    @Nullable String firebaseInstanceId;

    public BelriZaSdkBuilder(@NonNull Context context, @NonNull String apiToken) {
        // Only the application context is kept, so neither the builder nor the SDK made from it
        // holds a short-lived Activity context.
        this.context = context.getApplicationContext();
        this.apiToken = apiToken;

        this.logger = new LoggerImpl();
        this.urlShortener = new DefaultUrlShortener();
        this.enableBroadcastReceiver = true;
        this.enableActivityTracking = true;
        this.currentActivity = null;
    }

    @NonNull
    @Override
    public SdkBuilder setLogger(@NonNull Logger logger) {
        this.logger = logger;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setUrlShortener(@NonNull UrlShortener shortener) {
        this.urlShortener = shortener;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setEnableBroadcastReceiver(boolean enableBroadcastReceiver) {
        this.enableBroadcastReceiver = enableBroadcastReceiver;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setEnableActivityTracking(boolean enableActivityTracking) {
        this.enableActivityTracking = enableActivityTracking;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setCurrentActivity(@NonNull Activity activity) {
        this.currentActivity = activity;
        return this;
    }

    @NonNull
    @Override
    public SdkBuilder setFirebaseInstanceId(@NonNull String firebaseInstanceId) {
        this.firebaseInstanceId = firebaseInstanceId;
        return this;
    }

    @NonNull
    @Override
    public BelriZaSdk build() {
        Application app = null;
        // Lifecycle callbacks need an Application. When tracking is off, or the context is not an
        // Application, app stays null and the SDK skips registering them.
        if (enableActivityTracking) {
            if (context instanceof Application) {
                app = (Application) context;
            } else {
                logger.warn("(Application-)Context is not an instance of Application, session tracking will not be available");
            }
        }

        // The constructor throws IllegalArgumentException when the API token starts with neither
        // 'prod-' nor 'sandbox-'.
        BelriZaSdkImpl sdk = new BelriZaSdkImpl(this, app, currentActivity);
        String firebaseInstanceId = this.firebaseInstanceId;
        // Publishing runs on the finished SDK's executor, so it can only start after construction.
        // The returned Future is dropped, so build does not wait for it.
        if (firebaseInstanceId != null) {
            sdk.publishFirebaseInstanceId(firebaseInstanceId);
        }

        return sdk;
    }
}
