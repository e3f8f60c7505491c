package io.belriza;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Default Logger that writes each level to Android's Log under one tag, with any fields appended
 * to the message text. The exception variant also passes the exception, so Log prints its stack
 * trace.
 */
class LoggerImpl implements Logger {

    @NonNull
    static final String TAG = "AlAttLib";

    @Override
    public void debug(@NonNull String message, LoggerFields... fields) {
        Log.d(TAG, encodeMessage(message, fields));
    }

    @Override
    public void info(@NonNull String message, LoggerFields... fields) {
        Log.i(TAG, encodeMessage(message, fields));
    }

    @Override
    public void warn(@NonNull String message, LoggerFields... fields) {
        Log.w(TAG, encodeMessage(message, fields));
    }

    @Override
    public void error(@NonNull String message, LoggerFields... fields) {
        Log.e(TAG, encodeMessage(message, fields));
    }

    @Override
    public void error(@NonNull String message, @NonNull Exception exception, LoggerFields... fields) {
        Log.e(TAG, encodeMessage(message, fields), exception);
    }

    @NonNull
    private String encodeMessage(@NonNull String message, @Nullable LoggerFields[] fields) {
        // Without fields the message is returned unchanged. A null array and null elements are
        // both tolerated.
        if (fields == null || fields.length == 0) {
            return message;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(message);

        // Each entry appends ", key = value", so "Sent" with the field count=3 becomes "Sent,
        // count = 3". With LoggerFieldsImpl, the entry order within one LoggerFields follows
        // HashMap iteration and is not fixed.
        for (LoggerFields f : fields) {
            if (f == null) {
                continue;
            }

            for (Map.Entry<String, String> entry : f.getFields().entrySet()) {
                builder.append(", ");
                builder.append(entry.getKey());
                builder.append(" = ");
                builder.append(entry.getValue());
            }
        }

        return builder.toString();
    }
}
