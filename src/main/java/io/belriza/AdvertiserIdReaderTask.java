/*
 * Reads the device's advertising id at most until one read succeeds, caches it in a static field
 * shared by all instances, passes it to the logger and resolves the promise with it. A failed read
 * is logged, and the promise then resolves with null instead of rejecting.
 */
package io.belriza;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class AdvertiserIdReaderTask implements Task<String, Exception> {
    @NonNull
    private final Context context;
    @NonNull
    private final HttpLogger logger;
    @Nullable
    private static String advertiserId = null;

    AdvertiserIdReaderTask(@NonNull Context context, @NonNull HttpLogger logger) {
        this.context = context;
        this.logger = logger;
    }

    @Override
    public void execute(@NonNull Promise<String, Exception> promise) {
        if(advertiserId == null) {
            try {
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
                advertiserId = advertisingIdInfo.getId();
            }
            catch (Exception e) {
                logger.error("Failed to read advertiser id", e);
            }
        }
        // Every instance's logger learns the id, the cached one as well as a fresh read.
        if(advertiserId != null) {
            logger.setAdvertiserId(advertiserId);
        }
        promise.resolve(advertiserId);
    }
}
