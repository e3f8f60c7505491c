/*
 * Extends Logger with setters for the advertiser id and user UUID that an HTTP-backed logger
 * attaches to outgoing log records.
 */
package io.belriza;

import androidx.annotation.NonNull;

import java.util.UUID;

interface HttpLogger extends Logger {
    void setAdvertiserId(@NonNull String advertiserId);
    void setUuid(@NonNull UUID uuid);
}
