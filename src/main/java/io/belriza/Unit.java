/*
 * Measurement units for event values. toString returns the wire name, so COUNT_AVERAGE gives
 * countAverage. DEFAULT_UNIT is a plain string, not a constant.
 */
package io.belriza;

import androidx.annotation.NonNull;

public enum Unit {
    COUNT("count"),
    COUNT_AVERAGE("countAverage"),
    MILLISECONDS("milliseconds"),
    SECONDS("seconds"),
    LEVEL("level"),
    CURRENCY("currency");

    static final String DEFAULT_UNIT = "event";

    @NonNull
    private final String unit;

    Unit(@NonNull final String unit) {
        this.unit = unit;
    }

    @Override
    @NonNull
    public String toString() {
        return unit;
    }
}
