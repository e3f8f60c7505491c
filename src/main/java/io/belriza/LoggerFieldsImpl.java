package io.belriza;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores log fields as strings in a HashMap. Each typed with overload turns its value into text
 * and passes it to the String overload, and adding a key again overwrites the earlier value.
 */
class LoggerFieldsImpl implements LoggerFieldsBuilder {

    @NonNull
    private final Map<String, String> fields;

    LoggerFieldsImpl() {
        this.fields = new HashMap<>();
    }

    @NonNull
    @Override
    public Map<String, String> getFields() {
        // The map is wrapped, not copied, so the unmodifiable view also shows fields added by
        // later with calls on this builder.
        return Collections.unmodifiableMap(fields);
    }

    @Override
    public LoggerFieldsBuilder with(@NonNull String key, @NonNull String value) {
        fields.put(key, value);

        return this;
    }

    @Override
    public LoggerFieldsBuilder with(@NonNull String key, @NonNull Exception exception) {
        // For key "err" this writes "err" (the message, possibly null) and "err_stacktrace", then
        // recurses for each Exception in the cause chain: "err_cause", "err_cause_stacktrace",
        // "err_cause_cause" and so on. A cause that is an Error ends the chain.
        fields.put(key, exception.getMessage());
        fields.put(key+"_stacktrace", Arrays.toString(exception.getStackTrace()));

        Throwable cause = exception.getCause();
        if (cause instanceof Exception) {
            with(key+"_cause", (Exception) cause);
        }

        return this;
    }

    @Override
    public LoggerFieldsBuilder with(@NonNull String key, char value) {
        // The quotes make a char stand out in the log: 'x' rather than x.
        return with(key, "'"+value+"'");
    }

    @Override
    public LoggerFieldsBuilder with(@NonNull String key, byte value) {
        return with(key, Byte.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(@NonNull String key, short value) {
        return with(key, Short.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(@NonNull String key, int value) {
        return with(key, Integer.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(@NonNull String key, long value) {
        return with(key, Long.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(@NonNull String key, boolean value) {
        return with(key, Boolean.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(@NonNull String key, float value) {
        return with(key, Float.toString(value));
    }

    @Override
    public LoggerFieldsBuilder with(@NonNull String key, double value) {
        return with(key, Double.toString(value));
    }
}
