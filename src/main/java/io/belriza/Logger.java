package io.belriza;

import androidx.annotation.NonNull;

/**
 * Logging sink for the SDK; the varargs fields may be empty and are appended to the message by the
 * default implementation.
 */
public interface Logger {

    /**
     * Debugging information.
     *
     * @param message the message to print
     * 
     * @param fields additional fields for this message to be tracked
     */
    void debug(@NonNull String message, LoggerFields... fields);

    /**
     * Informational messages.
     *
     * @param message the message to print
     *
     * @param fields additional fields for this message to be tracked
     */
    void info(@NonNull String message, LoggerFields... fields);

    /**
     * Warning messages, according to documentation.
     *
     * @param message the message to print
     *
     * @param fields additional fields for this message to be tracked
     */
    void warn(@NonNull String message, LoggerFields... fields);

    /**
     * Error messages, according to documentation.
     *
     * @param message the message to print
     *
     * @param fields additional fields for this message to be tracked
     */
    void error(@NonNull String message, LoggerFields... fields);

    /**
     * Error message with an exception. Should be used to show exceptions that occurred during
     * background tasks or otherwise unexpected behaviour.
     *
     * @param message the message to print.
     * @param exception the exception to print.
     *
     * @param fields additional fields for this message to be tracked
     */
    void error(@NonNull String message, @NonNull Exception exception, LoggerFields... fields);

}
