/*
 * Extends LoggerFields with chained with overloads for strings, exceptions and each primitive
 * type. Each overload returns a builder, so fields can be added in one expression, as in new
 * LoggerFieldsImpl().with("attributionAge", attributionAge).
 */
package io.belriza;

import androidx.annotation.NonNull;

public interface LoggerFieldsBuilder extends LoggerFields {

    LoggerFieldsBuilder with(@NonNull String key, @NonNull String value);

    LoggerFieldsBuilder with(@NonNull String key, @NonNull Exception exception);

    LoggerFieldsBuilder with(@NonNull String key, char value);

    LoggerFieldsBuilder with(@NonNull String key, byte value);

    LoggerFieldsBuilder with(@NonNull String key, short value);

    LoggerFieldsBuilder with(@NonNull String key, int value);

    LoggerFieldsBuilder with(@NonNull String key, long value);

    LoggerFieldsBuilder with(@NonNull String key, boolean value);

    LoggerFieldsBuilder with(@NonNull String key, float value);

    LoggerFieldsBuilder with(@NonNull String key, double value);
}
