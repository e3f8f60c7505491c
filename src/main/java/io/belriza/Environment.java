package io.belriza;

import androidx.annotation.NonNull;

/**
 * Backend environment, picked by the API token's prefix. The system property API_URL_PROPERTY,
 * when set (for example "http://127.0.0.1:8080"), replaces the API's scheme and host.
 */
enum Environment {
    PRODUCTION("api.belriza.io", "https://link.belriza.io"),
    SANDBOX("sandbox.api.belriza.io", "https://sandbox.link.belriza.io");

    static final String API_URL_PROPERTY = "belriza.api.url";

    enum Route {
        ATTRIBUTION("/v1/attribution"),
        TRACK_EVENT("/v1/events"),
        PUBLISH_FIREBASE_INSTANCE_ID("/v1/firebase-instance-id"),
        LOG("/v1/logs");

        @NonNull
        private final String path;

        Route(@NonNull String path) {
            this.path = path;
        }
    }

    @NonNull
    private final String apiHost;
    @NonNull
    private final String affiliateDomain;

    Environment(@NonNull String apiHost, @NonNull String affiliateDomain) {
        this.apiHost = apiHost;
        this.affiliateDomain = affiliateDomain;
    }

    @NonNull
    String getUrl(@NonNull Route route) {
        return System.getProperty(API_URL_PROPERTY, "https://" + apiHost) + route.path;
    }

    /**
     * The argument is appended as one more path segment, as the log level is for the LOG route.
     */
    @NonNull
    String getUrl(@NonNull Route route, @NonNull String argument) {
        return getUrl(route) + "/" + argument;
    }

    @NonNull
    String[] getDomains() {
        return new String[]{apiHost};
    }

    @NonNull
    String getPin() {
        return "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=";
    }

    @NonNull
    String getAffiliateDomain() {
        return affiliateDomain;
    }
}
