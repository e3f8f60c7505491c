package io.belriza;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Pattern;

/**
 * Class for building {@link PublishableUserEvent} objects.
 */
class UserEventBase implements UserEventBuilder {

    /*
     * Event names have the form `namespace_event_action`: three lower case words separated
     * by underscores.
     */
    private static final Pattern VALID_NAME = Pattern.compile("[a-z]+_[a-z]+_[a-z]+");

    @NonNull
    private final String name;

    @NonNull
    private String dimension1;

    @NonNull
    private String dimension2;

    @NonNull
    private String dimension3;

    private double value;

    @Nullable
    private Unit unit;

    /**
     * Creates a new {@link UserEventBase} with the given {@code #name}.
     */
    public UserEventBase(@NonNull String name) {
        // The shorter constructors fill every omitted dimension with an empty string, so no
        // dimension field is ever left null by construction.
        this(name, "");
    }

    /**
     * Creates a new {@link UserEventBase} with the given {@code #name}.
     */
    public UserEventBase(@NonNull String name, double value, @NonNull Unit unit) {
        // Dimensions default to empty strings while the given value and unit are kept as passed.
        this(name, "", "", "", value, unit);
    }

    /**
     * Creates a new {@link UserEventBase} with the given {@code #name}.
     */
    public UserEventBase(@NonNull String name, @NonNull String dimension1) {
        this(name, dimension1, "");
    }

    /**
     * Creates a new {@link UserEventBase} with the given {@code #name}.
     */
    public UserEventBase(@NonNull String name, @NonNull String dimension1, @NonNull String dimension2) {
        this(name, dimension1, dimension2, "");
    }

    /**
     * Creates a new {@link UserEventBase} with the given {@code #name}.
     */
    public UserEventBase(@NonNull String name, @NonNull String dimension1, @NonNull String dimension2, @NonNull String dimension3) {
        // Only null or empty names are rejected here; a name that breaks the
        // namespace_event_action form is accepted and only warned about in build().
        if (TextUtils.isEmpty(name)) throw new IllegalArgumentException("Event name must not be empty");

        this.name = name;
        this.dimension1 = dimension1;
        this.dimension2 = dimension2;
        this.dimension3 = dimension3;
        // Without an explicit value the event counts as a single occurrence with no unit, so unit
        // stays null until a setter assigns one.
        this.value = 1;
        this.unit = null;
    }

    /**
     * Creates a new {@link UserEventBase} with the given {@code #name}.
     */
    public UserEventBase(@NonNull String name, @NonNull String dimension1, @NonNull String dimension2, @NonNull String dimension3, double value, @NonNull Unit unit) {
        if (TextUtils.isEmpty(name)) throw new IllegalArgumentException("Event name must not be empty");

        this.name = name;
        this.dimension1 = dimension1;
        this.dimension2 = dimension2;
        this.dimension3 = dimension3;
        this.value = value;
        this.unit = unit;
    }

    @NonNull
    String getName() {
        return name;
    }

    @Override
    public UserEventBuilder setDimension1(@NonNull String dimension) {
        this.dimension1 = dimension;
        return this;
    }

    @Override
    public UserEventBuilder setDimension2(@NonNull String dimension) {
        this.dimension2 = dimension;
        return this;
    }

    @Override
    public UserEventBuilder setDimension3(@NonNull String dimension) {
        this.dimension3 = dimension;
        return this;
    }

    @Override
    public UserEventBuilder setValue(double value, @NonNull Unit unit) {
        // Value and unit are always replaced together; the convenience setters below only pick the
        // unit.
        this.value = value;
        this.unit = unit;
        return this;
    }

    @Override
    public UserEventBuilder setCount(double count) {
        // Each later call to a unit setter overwrites both value and unit from earlier calls, so
        // the last one wins.
        setValue(count, Unit.COUNT);
        return this;
    }

    @Override
    public UserEventBuilder setAverageCount(double count) {
        setValue(count, Unit.COUNT_AVERAGE);
        return this;
    }

    @Override
    public UserEventBuilder setSeconds(double seconds) {
        setValue(seconds, Unit.SECONDS);
        return this;
    }

    @Override
    public UserEventBuilder setMilliseconds(double mSeconds) {
        setValue(mSeconds, Unit.MILLISECONDS);
        return this;
    }

    @Override
    public UserEventBuilder setLevel(double level) {
        setValue(level, Unit.LEVEL);
        return this;
    }

    @Override
    public UserEventBuilder setCurrency(double currency) {
        setValue(currency, Unit.CURRENCY);
        return this;
    }

    /**
     * Producing an immutable {@link PublishableUserEvent}.
     */
    @Override
    public PublishableUserEvent build() {
        // A malformed name is logged with a stack trace but never blocks building, so the event is
        // still published under the name as given.
        if (!VALID_NAME.matcher(name).matches()) {
            Log.w(LoggerImpl.TAG, new RuntimeException("Invalid event name, should be 'namespace_event_action': " + name));
        }

        // Dimensions, value and unit are read at this moment, so setters called after build() do
        // not affect the returned event.
        return new PublishableUserEvent(name, dimension1, dimension2, dimension3, value, unit);
    }
}
