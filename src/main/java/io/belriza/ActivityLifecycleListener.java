/*
 * Forwards each activity resume and pause to the SDK instance the listener was built with, so the
 * SDK can track sessions. The other lifecycle callbacks are left empty.
 */
package io.belriza;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Hands activity resumes and pauses to the SDK for session tracking.
 */
class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    /**
     * This SDK instance receives every forwarded event for as long as the listener stays
     * registered.
     */
    @NonNull
    private final BelriZaSdkImpl sdk;

    ActivityLifecycleListener(@NonNull BelriZaSdkImpl sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        sdk.onResume(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        sdk.onPause(activity);
    }

    /**
     * Only resume and pause are used; the remaining callbacks exist only because the interface
     * requires them.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
