package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds the SDK instance that was built last, until it is destroyed.
 */
class InstanceManager {
    @Nullable
    private static BelriZaSdkImpl instance = null;

    @Nullable
    static synchronized BelriZaSdkImpl getInstance() {
        return instance;
    }

    static synchronized void setInstance(@NonNull BelriZaSdkImpl sdk) {
        instance = sdk;
    }

    /**
     * Forgets the held instance only when it is the given one.
     */
    static synchronized void clearInstance(@NonNull BelriZaSdkImpl sdk) {
        if (instance == sdk) {
            instance = null;
        }
    }
}
