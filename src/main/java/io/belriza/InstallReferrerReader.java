package io.belriza;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Reads the Play install referrer as a Task. It connects an InstallReferrerClient and settles the
 * promise from the connection callback, so execute returns before any result exists. A null result
 * means no referrer data, whether from a non-OK setup code or from a disconnect. Only an exception
 * from getInstallReferrer rejects the promise.
 */
class InstallReferrerReader implements Task<ReferrerDetails, Exception> {

    @NonNull
    private final Context context;

    InstallReferrerReader(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void execute(@NonNull Promise<ReferrerDetails, Exception> promise) {
        // A new client is built for each execute call; BelriZaSdkImpl runs this task at most once
        // per instance.
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                ReferrerDetails result = null; // A null result means that we failed to acquire a response from Google.

                // On any response code other than OK the promise resolves with null. The connection
                // is ended on every path.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        result = referrerClient.getInstallReferrer();
                    } catch (Exception e) {
                        referrerClient.endConnection();
                        promise.reject(e);
                        return;
                    }
                }

                referrerClient.endConnection();
                promise.resolve(result);
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // A disconnect resolves with null instead of rejecting, so waiters get an empty
                // result rather than an exception.
                promise.resolve(null);
            }
        });
    }
}
