/*
 * Contract returning, as a Future, the shortened form of a URL.
 */
package io.belriza;

import androidx.annotation.NonNull;

import java.util.concurrent.Future;

public interface UrlShortener {
    @NonNull
    Future<String> shorten(@NonNull String url);
}
