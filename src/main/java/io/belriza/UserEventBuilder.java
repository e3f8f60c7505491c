package io.belriza;

import androidx.annotation.NonNull;

/**
 * Builder for user events triggered by actions in the application.
 */
public interface UserEventBuilder {

    /**
     * @param value The value must represent a meaningful numeric value.
     */
    UserEventBuilder setValue(double value, @NonNull Unit unit);

    /**
     * @param count A numeric value representing a count.
     */
    UserEventBuilder setCount(double count);

    /**
     * @param count A numeric value representing an average count.
     */
    UserEventBuilder setAverageCount(double count);

    /**
     * @param seconds A numeric value representing seconds.
     */
    UserEventBuilder setSeconds(double seconds);

    /**
     * @param milliSeconds A numeric value representing milliseconds.
     */
    UserEventBuilder setMilliseconds(double milliSeconds);

    /**
     * @param level A numeric value representing someone/something's level.
     */
    UserEventBuilder setLevel(double level);

    /**
     * @param currency A numeric value representing an amount of money.
     */
    UserEventBuilder setCurrency(double currency);

    /**
     * Optional: Set this to a value relevant to the event.
     */
    UserEventBuilder setDimension1(@NonNull String dimension);

    /**
     * Optional: Set this to a value relevant to the event.
     */
    UserEventBuilder setDimension2(@NonNull String dimension);

    /**
     * Optional: Set this to a value relevant to the event.
     */
    UserEventBuilder setDimension3(@NonNull String dimension);

    /**
     * Producing an immutable {@link PublishableUserEvent}.
     */
    PublishableUserEvent build();
}
