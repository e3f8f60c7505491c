package io.belriza;

import androidx.annotation.NonNull;

import java.util.concurrent.Future;

/**
 * Default shortener: no shortening service is configured, so the link stays as it is.
 */
class DefaultUrlShortener implements UrlShortener {
    @NonNull
    @Override
    public Future<String> shorten(@NonNull String url) {
        return new ValueFuture<>(url);
    }
}
