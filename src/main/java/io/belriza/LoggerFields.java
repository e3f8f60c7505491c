package io.belriza;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Represents additional fields / metadata for a log line. Allows custom logging behaviour to track
 * fields and forward them to external log aggregation services.
 */
public interface LoggerFields {

    /**
     * Return all metadata.
     *
     * @return an unmodifiable map of all fields and their values
     */
    @NonNull
    Map<String, String> getFields();
}
