/*
 * Formats and parses dates in one fixed pattern with a literal trailing Z, always in UTC and with
 * the US locale, so the text does not depend on device settings.
 */
package io.belriza;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class Formatter {
    private final SimpleDateFormat backendDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    Formatter() {
        backendDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @NonNull
    synchronized String formatDate(@NonNull Date date) {
        return backendDateFormat.format(date);
    }

    @NonNull
    synchronized Date parseDate(@NonNull String string) throws ParseException {
        final Date date = backendDateFormat.parse(string);
        // Guards against a null result, so callers always receive either a non-null Date or a
        // ParseException.
        if(date == null)
            throw new ParseException("failed to parse date '" + string + "'", 0);
        return date;
    }
}
