package io.belriza;

import androidx.annotation.NonNull;

import okhttp3.OkHttpClient;

/**
 * One OkHttp client per SDK instance, pinned to the environment's certificates.
 */
class HttpClient {
    @NonNull
    private final OkHttpClient client;

    HttpClient(@NonNull Environment environment) {
        CertificateHelper certificateHelper = new CertificateHelper(environment);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (certificateHelper.shouldPin()) {
            builder.certificatePinner(certificateHelper.getCertificatePinner());
        }
        client = builder.build();
    }

    @NonNull
    OkHttpClient getClient() {
        return client;
    }

    /**
     * Frees the idle connections. The dispatcher's threads end on their own once idle, so the
     * requests of work the SDK queued before (such as a session's end) still go out.
     */
    void shutdown() {
        client.connectionPool().evictAll();
    }
}
